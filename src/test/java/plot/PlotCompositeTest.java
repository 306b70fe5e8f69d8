package plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import data.DataArray;

import java.lang.reflect.Method;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** Plot pop-up and axis limits dialog on a PlotComposite laid out as SetPlot lays it out. */
public class PlotCompositeTest {

	static void pump(Display d, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			if (!d.readAndDispatch())
				try { Thread.sleep(10); } catch (InterruptedException e) { }
	}

	static Button findButton(Control c, String text) {
		if (c instanceof Button && text.equals(((Button) c).getText()))
			return (Button) c;
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren()) {
				Button b = findButton(k, text);
				if (b != null)
					return b;
			}
		return null;
	}

	@Test
	public void drawsAndLimitsDialogAppliesAndRestores() throws Exception {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		Canvas canvas = new Canvas(shell, SWT.BORDER | SWT.NO_BACKGROUND);
		canvas.setLayout(new FillLayout());
		// made before the canvas has a size, as PlotSashedComposites makes it
		PlotComposite pc = new PlotComposite(canvas, 1, true, 'h');
		PlotPort p = pc.getPlot(0);
		DataArray x = new DataArray(11, DataArray.eDataType.DOUBLE);
		DataArray y = new DataArray(11, DataArray.eDataType.DOUBLE);
		for (int i = 0; i <= 10; i++) {
			x.add(i);
			y.add(Math.sin(i));
		}
		p.addLine().openExternal("sine", x, y);
		p.xAxis.setDataLimits(0.0, 10.0);
		p.yAxis.setDataLimits(-1.0, 1.0);
		p.setXAutoScale(false);
		p.setYAutoScale(false);
		shell.setSize(500, 400);
		shell.open();
		pc.activate();
		pump(display, 1000);
		pc.drawAll();
		pump(display, 300);

		// what was drawn reaches the window (GTK 3 drops a GC's drawing made before layout)
		Image shot = new Image(display, canvas.getSize().x, canvas.getSize().y);
		GC gc = new GC(canvas);
		gc.copyArea(shot, 0, 0);
		gc.dispose();
		ImageData data = shot.getImageData();
		HashSet<Integer> colours = new HashSet<Integer>();
		for (int i = 0; i < data.width; i += 3)
			for (int j = 0; j < data.height; j += 3)
				colours.add(data.getPixel(i, j));
		shot.dispose();
		assertTrue("plot not on screen: " + colours.size() + " colours", colours.size() > 10);

		// double-click dialog: Apply sets the typed limits, Auto Limits goes back to the data
		pc.changeLimits(10, 10, p, true);
		Shell limits = null;
		for (Shell s : display.getShells())
			if (s.getText().startsWith("Set X Limits"))
				limits = s;
		assertNotNull(limits);
		pc.min.setValue(2.0);
		pc.max.setValue(8.0);
		findButton(limits, "Apply").notifyListeners(SWT.Selection, new Event());
		assertEquals(2.0, p.xAxis.getGraphMin(), 1e-9);
		assertEquals(8.0, p.xAxis.getGraphMax(), 1e-9);
		findButton(limits, "Auto Limits").notifyListeners(SWT.Selection, new Event());
		assertEquals(0.0, p.xAxis.getGraphMin(), 1e-9);
		assertEquals(10.0, p.xAxis.getGraphMax(), 1e-9);

		// Save image: the extension is read from the file name only, not from a folder name
		Method ext = PlotComposite.class.getDeclaredMethod("findExtension", String.class);
		ext.setAccessible(true);
		assertEquals("", ext.invoke(null, "/tmp/run.d/plot"));
		assertEquals("png", ext.invoke(null, "/tmp/run.d/plot.v2.png"));

		pc.dispose();
		display.dispose();
	}
}
