/*
 * Builds a two-frame DataSet the way DataScope does (makeSet, then feed) and joins a SetPlot to a
 * CoolBar and a Composite in a grid-laid shell (connect). Menu and tool items are driven by
 * reading SetPlot's private fields through reflection and firing Selection events by hand. The
 * test checks several things in turn: spectrum mode adds ProcessSpectrum and TurbulenceReference
 * lines, settings saved to the name plus ".dis" file come back on the next connect, and switching
 * statistics off reaches every tab. The display and shell fields are set by the test itself, and
 * connect uses them, so they must exist before connect is called.
 */
package viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import data.DataArray;
import data.DataBlock;
import data.DataSet;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.Test;

import plot.Axis;
import plot.Line;
import plot.PlotPort;
import plot.PlotTabFolder;
import processing.ProcessSpectrum;
import processing.TurbulenceReference;

/** SetPlot toolbar and default settings, joined to its composite and sets as DataScope does. */
public class SetPlotTest {

	Display display;
	Shell shell;

	/**
	 * Runs the event loop for ms milliseconds of wall time and sleeps 10 ms whenever no event is
	 * waiting, so queued layouts and paints are handled without a busy spin.
	 */
	static void pump(Display d, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			if (!d.readAndDispatch())
				try { Thread.sleep(10); } catch (InterruptedException e) { }
	}

	/**
	 * getDeclaredField finds only fields declared on SetPlot itself, not inherited ones.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = SetPlot.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * The check state is flipped first because notifyListeners only sends the event and does not
	 * toggle the item the way a user click would.
	 */
	static void choose(SetPlot sp, String item) throws Exception {
		MenuItem m = (MenuItem) field(sp, item);
		m.setSelection(!m.getSelection());
		m.notifyListeners(SWT.Selection, new Event());
	}

	/** Two profile + time-series frames of 4 beams, 9 cells from 0 to 4 m; velocity has spectrum and histogram. */
	static DataSet makeSet() {
		DataBlock block = new DataBlock();
		DataBlock.Set set = block.new Set();
		set.set("Doppler", 2, true);
		set.rate = 4.0f;
		for (int f = 0; f < 2; f++) {
			set.frames[f].setFrame(f == 0 ? "Velocity" : "Amplitude", (short) 1, (short) 4, 6);
			set.frames[f].inputs[0].set("Beam", 9, 0);
			for (int b = 0; b < 4; b++)
				set.frames[f].inputs[0].lines[b].name = "Beam " + (b + 1);
			set.frames[f].setXAxes("Range", "m", 0.0, 4.0, (short) 0, new double[] { 0.0, 0.5 });
			set.frames[f].setYAxes("Velocity", "m/s", -1.0, 1.0, (short) 9, new double[] { 0.0, 1.0 });
		}
		set.frames[0].setProcessing((short) 1);
		set.frames[0].addProcessing((short) 4);
		DataSet ds = new DataSet(set, 250);
		ds.reconfigure(set);
		return ds;
	}

	/** Sets of data as they arrive: profiles, then the time series at 4 Hz. */
	static void feed(DataSet ds, int from, int n) {
		// For set index s, every line of both frames gets 9 cells of 0.5*sin(0.7*s + c), so values
		// stay within -0.5..0.5. Time advances by s/4 seconds to match the 4 Hz rate; feed(ds, 0,
		// 40) covers 0 to 9.75 s.
		for (int s = from; s < from + n; s++) {
			for (DataSet.Frame fr : ds.frames)
				for (DataBlock.Line l : fr.contents.inputs[0].lines)
					for (int c = 0; c < 9; c++)
						l.yData.data[c] = 0.5 * Math.sin(0.7 * s + c);
			ds.updateTimeSeries(s / 4.0);
		}
	}

	SetPlot connect(String name, DataSet ds) {
		// FILL_BOTH lets the plot composite take the space of the grid-laid shell left over by the
		// CoolBar.
		GridData gd = new GridData(GridData.FILL_BOTH);
		CoolBar bar = new CoolBar(shell, SWT.NONE);
		Composite comp = new Composite(shell, SWT.NONE);
		comp.setLayoutData(gd);
		SetPlot sp = new SetPlot(null, bar);
		sp.setComposite(comp);
		sp.loadDefaults(name);
		sp.clearSets();
		sp.addSets(new DataSet[] { ds });
		sp.display("Doppler Data Display", true);
		sp.updateAll();
		// The shell is laid out again and events are pumped so the newly added composite gets a
		// size before anything is drawn or measured.
		shell.layout(true, true);
		pump(display, 300);
		return sp;
	}

	/**
	 * A plot's lines are read until getLine gives null, so a gap in the numbering would end that
	 * plot's list early.
	 */
	static ArrayList<Line> lines(PlotTabFolder folder, int tab) {
		ArrayList<Line> all = new ArrayList<Line>();
		for (PlotPort p : folder.getPlots(tab))
			for (int i = 0; p.getLine(i) != null; i++)
				all.add(p.getLine(i));
		return all;
	}

	@Test
	public void toolbarDisplaysAndDefaultsComeBackAtNextConnect() throws Exception {
		display = new Display();
		shell = new Shell(display);
		shell.setLayout(new GridLayout());
		shell.setSize(900, 700);
		shell.open();
		File dir = Files.createTempDirectory("setplot").toFile();
		// The settings file is written beside this path as Doppler.dis inside the temporary
		// folder, so other runs are not touched.
		String name = new File(dir, "Doppler").getPath();

		DataSet ds = makeSet();
		SetPlot sp = connect(name, ds);
		feed(ds, 0, 40);
		sp.update();
		pump(display, 300);

		// spectrum with its -5/3 reference line, histogram, imaging, then back
		choose(sp, "spectrumItem");
		PlotTabFolder folder = (PlotTabFolder) field(sp, "plotFolder");
		boolean spect = false, tref = false;
		for (Line l : lines(folder, 0)) {
			spect |= l.processor instanceof ProcessSpectrum;
			tref |= l.processor instanceof TurbulenceReference;
		}
		assertTrue(spect && tref);
		folder.drawAll();
		choose(sp, "histogramItem");
		choose(sp, "imagingItem");
		((PlotTabFolder) field(sp, "plotFolder")).drawAll();
		// Choosing imaging a second time flips it back to the state it had before 750.
		choose(sp, "imagingItem");
		choose(sp, "spectrumItem");
		choose(sp, "tilePreferenceItem");
		sp.saveDisplaySettings();
		String saved = new String(Files.readAllBytes(new File(name + ".dis").toPath()));
		assertTrue(saved, saved.contains("Spectrum: ON") && saved.contains("TilePreference: v"));
		// a range chosen in Configure Time Series
		FileWriter w = new FileWriter(name + ".dis", true);
		w.write("RangeSelection: 1.0\n");
		w.close();
		// The first SetPlot is disposed before the second connect uses the same settings name.
		sp.dispose();

		// next connect of "Doppler": display set up from Doppler.dis
		DataSet ds2 = makeSet();
		SetPlot sp2 = connect(name, ds2);
		feed(ds2, 0, 40);
		folder = (PlotTabFolder) field(sp2, "plotFolder");
		tref = false;
		for (Line l : lines(folder, 0))
			tref |= l.processor instanceof TurbulenceReference;
		assertTrue(tref);
		assertTrue(((MenuItem) field(sp2, "tilePreferenceItem")).getSelection());
		// the range mark is on the range (x) axis at the saved range
		Axis rangeAxis = folder.getPlots(0).get(0).xAxis;
		// markValue is private, so it is read by reflection; casting it to Number lets the
		// comparison work whatever numeric type the field has.
		Field mark = Axis.class.getDeclaredField("markValue");
		mark.setAccessible(true);
		assertTrue(rangeAxis.isMarked());
		assertEquals(1.0, ((Number) mark.get(rangeAxis)).doubleValue(), 1e-6);

		// statistics off on every tab, also the one not shown
		ToolItem stats = (ToolItem) field(sp2, "statsDisplayItem");
		// As with choose, the state is set first, because the fired event alone does not change
		// it.
		stats.setSelection(false);
		stats.notifyListeners(SWT.Selection, new Event());
		// Every tab index is checked, so a tab that is not on show must also have had statistics
		// switched off.
		for (int t = 0; t < folder.getNumTabs(); t++)
			for (Line l : lines(folder, t))
				assertFalse(l.getStatistics());

		sp2.dispose();
		display.dispose();
	}
}
