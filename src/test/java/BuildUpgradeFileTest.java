import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;

public class BuildUpgradeFileTest {

	/**
	 * Answers each file dialog the program opens with the next path: the path is set in GTK's chooser
	 * (the toplevel window other than the program's shell), then its default button (Open / Save) is pressed.
	 */
	static void answerFileDialogs(Shell shell, List<String> paths) throws Exception {
		Field shellHandle = Shell.class.getDeclaredField("shellHandle");
		shellHandle.setAccessible(true);
		long main = shellHandle.getLong(shell);
		Display display = shell.getDisplay();
		display.timerExec(300, new Runnable() {
			public void run() {
				long dialog = 0;
				for (long l = GTK.gtk_window_list_toplevels(); l != 0; l = OS.g_list_next(l)) {
					long w = OS.g_list_data(l);
					if (w != main && GTK.gtk_widget_get_visible(w)) dialog = w;
				}
				if (dialog == 0 || paths.isEmpty()) {
					display.timerExec(300, this);
					return;
				}
				final long d = dialog;
				File f = new File(paths.remove(0));
				GTK3.gtk_file_chooser_set_uri(d, (f.toURI().toString() + "\0").getBytes());
				if (!f.exists())	// a save dialog: the name to save under
					GTK.gtk_file_chooser_set_current_name(d, (f.getName() + "\0").getBytes());
				display.timerExec(700, () -> {
					GTK3.gtk_window_activate_default(d);
					display.timerExec(700, this);
				});
			}
		});
	}

	/**
	 * File ▸ Build File: the .ldr (padded to a multiple of four) and the .bin chosen in the two open
	 * dialogs are written behind the identifier and both lengths into the .upg chosen in the save dialog.
	 */
	@Test(timeout = 30000)
	public void buildFileWritesUpgrade() throws Exception {
		File dir = Files.createTempDirectory("upg").toFile();
		File ldr = new File(dir, "loader.ldr"), bin = new File(dir, "fpga.bin"), upg = new File(dir, "new.upg");
		Files.write(ldr.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		Files.write(bin.toPath(), new byte[] { 9, 8, 7 });

		BuildUpgradeFile builder = new BuildUpgradeFile();
		builder.setupShellMenu(builder.shell);
		builder.shell.open();
		List<String> paths = new ArrayList<>(Arrays.asList(ldr.getPath(), bin.getPath(), upg.getPath()));
		answerFileDialogs(builder.shell, paths);
		builder.shell.getMenuBar().getItem(0).getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(upg.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(12 + 8 + 3, b.capacity());
		assertEquals(0xfeedb0bb, b.getInt());
		assertEquals(8, b.getInt());
		assertEquals(3, b.getInt());
		byte[] body = new byte[11];
		b.get(body);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 0, 0, 0, 9, 8, 7 }, body);
		builder.display.dispose();
	}
}
