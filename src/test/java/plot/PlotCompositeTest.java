package plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import alriRex.Extent;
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

	/** A sine of 11 points on x 0..10, y -1..1 in a shown PlotComposite laid out as SetPlot lays it out. */
	static PlotComposite sinePlot(Display display) {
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
		return pc;
	}

	@Test
	public void drawsAndLimitsDialogAppliesAndRestores() throws Exception {
		Display display = new Display();
		PlotComposite pc = sinePlot(display);
		PlotPort p = pc.getPlot(0);
		Canvas canvas = (Canvas) pc.composite;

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

	/** Mouse wheel over a log axis and a drag of a Y mark, as the Viewer's spectra and profiles use them. */
	@Test
	public void logWheelZoomAndYMarkDrag() throws Exception {
		Display display = new Display();
		PlotComposite pc = sinePlot(display);
		PlotPort p = pc.getPlot(0);

		// zooming in about 500 on a 1..1000 log axis drops the decade away from it
		p.yAxis.setType(Axis.Type.LOG);
		p.yAxis.setDataLimits(1.0, 1000.0);
		pc.drawAll();
		pc.changeLimitsZoom(p, p.yAxis, 93, 500.0);
		assertEquals(1.0, p.yAxis.getGraphMin(), 1e-9);
		assertEquals(3.0, p.yAxis.getGraphMax(), 1e-9);

		// a Y mark moves on only once the pointer has gone one cell (delta) away
		p.yAxis.setType(Axis.Type.LINEAR);
		p.yAxis.setDataLimits(-1.0, 1.0);
		final int[] events = new int[1];
		p.yAxis.addMark(0f);
		p.yAxis.setMarkEvent(p.yAxis.new MarkEvent() {
			public void processEvent(double value) {
				events[0]++;
			}
		});
		p.yAxis.getMarkEvent().delta = 0.5;
		pc.drawAll();
		pump(display, 300);
		Extent area = p.yAxis.getMarkArea();
		int x = (area.start.getXi() + area.end.getXi()) / 2, y = (area.start.getYi() + area.end.getYi()) / 2;
		mouse(pc, SWT.MouseDown, x, y);
		mouse(pc, SWT.MouseMove, x, y - 3);
		assertEquals(0, events[0]);
		mouse(pc, SWT.MouseMove, x, y - Math.abs(p.deviceCoords(0, 1.0).getYi() - p.deviceCoords(0, 0.5).getYi()) - 2);
		assertEquals(1, events[0]);
		mouse(pc, SWT.MouseUp, x, y);

		pc.dispose();
		display.dispose();
	}

	static void mouse(PlotComposite pc, int type, int x, int y) {
		Event e = new Event();
		e.x = x;
		e.y = y;
		e.button = 1;
		pc.composite.notifyListeners(type, e);
	}
}
