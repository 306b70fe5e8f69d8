/*
 * Starts the program's main on its own thread, waits until a loopback TCP connection to port 32415
 * succeeds, then reads the menu bar titles on the display's thread and disposes the shell. The
 * titles are compared only after syncExec has returned, and the final join waits for main's thread
 * to end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.Test;

public class AcquisitionSystemStartTest {

	/** The program's start opens the main window with its menus and the data server on 32415. */
	@Test(timeout = 60000)
	public void startOpensWindowAndDataServer() throws Exception {
		Thread main = new Thread(() -> AcquisitionSystem.main(new String[] { "-c" }));
		main.start();
		boolean listening = false;
		// Up to 200 attempts 100 ms apart, so the server has about 20 seconds to start listening.
		for (int i = 0; i < 200 && !listening; i++) {
			try (Socket s = new Socket("127.0.0.1", 32415)) {
				listening = true;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		assertTrue("data server listening on 32415", listening);
		String[][] menus = new String[1][];
		// SWT widgets may only be touched on their display's thread; findDisplay gives the display
		// that main's thread created.
		Display.findDisplay(main).syncExec(() -> {
			MenuItem[] items = AcquisitionSystem.sys.shell.getMenuBar().getItems();
			menus[0] = new String[items.length];
			for (int i = 0; i < items.length; i++)
				menus[0][i] = items[i].getText().replace("&", "");
			AcquisitionSystem.sys.shell.dispose();
		});
		assertArrayEquals(new String[] { "File", "Project", "Communication", "Data", "Upgrade", "Discover", "Help" }, menus[0]);
		main.join(20000);
	}
}
