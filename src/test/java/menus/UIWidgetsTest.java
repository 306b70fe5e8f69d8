/*
 * Each test opens a fresh SWT Display and builds a ReadSetMenu over a FileIO and a SetViewer whose
 * overrides only record readSet's argument and count updateAll calls. Button presses are queued on
 * the display and run once block spins the menu's event loop.
 */
package menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import data.DataSet;
import data.FileIO;
import viewer.SetViewer;

//Drives ReadSetMenu (a UIWidgets.ShellMenu with a LabelledUInt) through its Apply and Cancel buttons
public class UIWidgetsTest
{
	private Display display;
	/**
	 * -1 means readSet was never called.
	 */
	private int setRead = -1;
	private int updates;
	
	@Before
	public void setUp() {display = new Display();}
	
	@After
	public void tearDown() {display.dispose();}
	
	private ReadSetMenu newMenu()
	{
		FileIO file = new FileIO() {
			// Records the requested set instead of reading anything.
			public void readSet(int set) {setRead = set;}
		};
		SetViewer viewer = new SetViewer((DataSet)null) {
			public void display(String name, boolean scopePresentation) {}
			public void update() {}
			public void updateAll() {updates++;}
			public void reconfigure() {}
			public void dispose() {}
			public void pauseData(boolean enable) {}
			public void loadDefaults(String viewerNode) {}
		};
		return new ReadSetMenu(file, viewer, true, 3);
	}
	
	private static Control find(Composite comp, Class<?> type, String text)
	{
		for (Control c : comp.getChildren())
		{
			// A text filter is only given together with Button, so the cast holds.
			if (type.isInstance(c) && (text == null || text.equals(((Button)c).getText()))) return c;
			Control found = (c instanceof Composite) ? find((Composite)c, type, text) : null;
			if (found != null) return found;
		}
		return null;
	}
	
	//Presses a button of the menu from the menu's own event loop (block)
	private void press(final ReadSetMenu menu, final String text)
	{
		// Queued rather than run now, because it may only run inside block's event loop, after the
		// menu is open.
		display.asyncExec(new Runnable() {
			public void run() {find(menu.getShell(), Button.class, text).notifyListeners(SWT.Selection, new Event());}
		});
	}
	
	@Test
	public void applyReadsTheSetTyped()
	{
		ReadSetMenu menu = newMenu();
		menu.open();
		((Text)find(menu.getShell(), Text.class, null)).setText("5");
		press(menu, "Apply");
		menu.block();
		assertFalse(menu.wasCancelled());
		assertTrue(menu.isClosed());
		// Typing 5 reads set 4, so the entry is one-based and the index passed to readSet is
		// zero-based.
		assertEquals(4, setRead);
		// Apply refreshes the viewer exactly once.
		assertEquals(1, updates);
	}
	
	@Test
	public void cancelReadsNothing()
	{
		ReadSetMenu menu = newMenu();
		menu.open();
		press(menu, "Cancel");
		menu.block();
		assertTrue(menu.wasCancelled());
		// Cancel leaves the readSet value untouched.
		assertEquals(-1, setRead);
	}
	
	@Test
	public void toolbarImagesLoad()
	{
		// Both images must load as resources, one PNG and one BMP.
		assertNotNull(UIWidgets.getTransparentImage("pause.png"));
		assertNotNull(UIWidgets.getTransparentImage("Vectrino.bmp"));
	}
}
