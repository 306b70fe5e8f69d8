/*
 * Starts a socat pty pair linked as COM7 and ttyV0 in the working directory, names both to RXTX
 * through the gnu.io.rxtx.SerialPorts property, and opens Communication ▸ Connect ▸ Vectrino
 * Profiler. A timer reads the first Combo of the Serial Port Parameters window and cancels it;
 * only COM7 and Test may be offered.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** Communication ▸ Connect ▸ Vectrino Profiler on a machine with a serial port not named COMn (a socat pty pair). */
public class SerialConnectMenuTest {

	/** The dialog opens and offers the ports the instrument can open: COM7 and Test, not ttyV0. */
	@Test(timeout = 60000)
	public void connectDialogOffersComPortsOnly() throws Exception {
		// Old links are removed so the wait below sees only the new pair.
		new File("COM7").delete();
		new File("ttyV0").delete();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM7", "pty,raw,echo=0,link=ttyV0").start();
		try {
			// Waits up to five seconds for socat to create both links.
			for (int i = 0; i < 50 && !(new File("COM7").exists() && new File("ttyV0").exists()); i++) Thread.sleep(100);
			System.setProperty("gnu.io.rxtx.SerialPorts", "COM7" + File.pathSeparator + "ttyV0");
			AcquisitionSystem sys = new AcquisitionSystem();
			sys.setupShellMenu(sys.shell);
			sys.shell.open();
			List<String> offered = new ArrayList<>();
			// Armed before the menu item is fired so it runs while the dialog is open.
			sys.display.timerExec(500, () -> {
				for (Shell s : sys.display.getShells()) {
					if (!"Serial Port Parameters".equals(s.getText())) continue;
					offered.addAll(Arrays.asList(MenusTestSupport.find(s, Combo.class, new ArrayList<>()).get(0).getItems()));
					for (Button b : MenusTestSupport.find(s, Button.class, new ArrayList<>()))
						if (b.getText().equals("Cancel")) b.notifyListeners(SWT.Selection, new Event());
				}
			});
			MenuItem connect = MenusTestSupport.item(MenusTestSupport.item(sys.shell.getMenuBar().getItems(), "Communication").getMenu().getItems(), "Connect");
			MenusTestSupport.item(connect.getMenu().getItems(), "Vectrino Profiler").notifyListeners(SWT.Selection, new Event());
			assertEquals(Arrays.asList("COM7", "Test"), offered);
			sys.shell.dispose();
		} finally {
			// The socat process is stopped and awaited even when an assertion fails.
			socat.destroy();
			socat.waitFor();
		}
	}
}
