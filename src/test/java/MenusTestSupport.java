import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;

/** Widget look-up and message-box capture shared by the menu tests (UpdateCheckTest, InstrumentGroupTest, SerialConnectMenuTest). */
class MenusTestSupport {

	/** Every control of the given type under c, in creation order. */
	static <T extends Control> List<T> find(Composite c, Class<T> type, List<T> out) {
		for (Control k : c.getChildren()) {
			if (type.isInstance(k)) out.add(type.cast(k));
			if (k instanceof Composite) find((Composite) k, type, out);
		}
		return out;
	}

	/** The item of a menu with this text (mnemonic marks left out). */
	static MenuItem item(MenuItem[] items, String text) {
		for (MenuItem m : items)
			if (m.getText().replace("&", "").trim().equals(text)) return m;
		throw new AssertionError(text);
	}

	/**
	 * Records the text of each message box the program opens on this display and closes it unanswered
	 * (GTK's dialog run ends when the dialog is hidden), so that no test waits on a click.
	 */
	static void captureMessages(Display display, List<String> shown) throws Exception {
		Field modal = Display.class.getDeclaredField("modalDialog");
		Field handle = MessageBox.class.getDeclaredField("handle");
		modal.setAccessible(true);
		handle.setAccessible(true);
		display.timerExec(100, new Runnable() {
			Object last;
			public void run() {
				try {
					Object d = modal.get(display);
					if (d instanceof MessageBox && d != last) {
						last = d;
						shown.add(((MessageBox) d).getMessage());
						GTK3.gtk_widget_hide(handle.getLong(d));
					}
				} catch (IllegalAccessException e) {
				}
				display.timerExec(100, this);
			}
		});
	}
}
