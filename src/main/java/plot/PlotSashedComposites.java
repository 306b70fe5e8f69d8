/*
 * Builds a row or column of bordered canvases inside a parent composite, each hosting one
 * PlotComposite, and exposes all their plots as one flat list. With a single entry in nplots the
 * canvas sits directly in the parent. With more entries the canvases are children of a SashForm,
 * so the user can drag dividers between them. The remaining methods pass each call on to every
 * PlotComposite in creation order. Plot numbering in getPlot therefore runs through the first
 * pane's plots before the second pane's.
 */
package plot;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PlotSashedComposites { 

	ArrayList<PlotComposite> plotComposites;
	SashForm sash = null;
	Composite composite;
	ArrayList<PlotPort> plots;
	Control control;

	/**
	 * Attached to every canvas. On any canvas resize it refits the top control (canvas or sash
	 * form) to the parent's client area and reapplies the sash's current weights so the panes lay
	 * out again. The cast relies on control being a Canvas or a SashForm, both of which are
	 * Composites.
	 */
	protected final ControlAdapter resizer = new ControlAdapter() {
		public void controlResized(ControlEvent e) {
			Rectangle area = composite.getClientArea();
			((Composite)control).setBounds( area);
			if (sash != null) sash.setWeights(sash.getWeights());
		}
	};

	/**
	 * nplots has one entry per pane, and each entry is the plot count handed to that pane's
	 * PlotComposite; tile and pref pass through unchanged. direction is used only when there is
	 * more than one pane. An empty array takes the sash branch and creates a sash form with no
	 * panes.
	 */
	PlotSashedComposites(Composite comp, int[] nplots, int direction, boolean tile, int pref) {
		super();

		composite = comp;

		comp.setLayout(new FillLayout());
		plotComposites = new ArrayList<PlotComposite>();
		plots = new ArrayList<PlotPort>();
		
		
		// if just one, don't bother with using sashes.
		if (nplots.length == 1) {
			Canvas canvas = new Canvas(composite, SWT.BORDER | SWT.NO_BACKGROUND);
			canvas.addControlListener(resizer);
			canvas.setLayout(new FillLayout());
			control = canvas;
			plotComposites.add( new PlotComposite(canvas, nplots[0], tile, pref));
			// Plots are appended right after each composite is created, so index order here
			// matches pane order.
			plots.addAll(plotComposites.get(0).getPlots());
		} else {
			sash = new SashForm(comp, direction);
			control = sash;
			// SASH_WIDTH is a public SashForm field that sets the divider thickness in pixels.
			sash.SASH_WIDTH = 4;
			sash.setLayout(new FillLayout(direction));
			for (int i=0; i<nplots.length; i++) {
				Canvas canvas = new Canvas(sash, SWT.BORDER | SWT.NO_BACKGROUND);
				canvas.addControlListener(resizer);
				canvas.setLayout(new FillLayout());
				plotComposites.add( new PlotComposite(canvas, nplots[i], tile, pref));
				plots.addAll(plotComposites.get(i).getPlots());
			}
		}
	}
	
	/**
	 * Has no effect with a single pane, because no sash exists then; otherwise SashForm expects
	 * one weight per pane.
	 */
	public void setWeights(int[] weights) {
		if (sash != null) sash.setWeights(weights);
	}
	public Composite getComposite() { return composite; }

	public void updateScreenLimits() {
		for (int i=0; i<plotComposites.size(); i++) plotComposites.get(i).updateScreenLimits();
	}
	public void drawAllAxes() {
		for (int i=0; i<plotComposites.size(); i++) plotComposites.get(i).drawAllAxes();
	}
	public void drawAllData() {
		for (int i=0; i<plotComposites.size(); i++) plotComposites.get(i).drawAllData();
	}
	public void pauseData(boolean on) {
		for (int i=0; i<plotComposites.size(); i++) plotComposites.get(i).pauseData(on);
	}
	public void drawAll() {
		for (int i=0; i<plotComposites.size(); i++) plotComposites.get(i).drawAll();
	}
	/**
	 * Returns null instead of throwing for an out-of-range index, for example i = 3 when three
	 * plots exist in total.
	 */
	public PlotPort getPlot(int i) {
		if (i>=0 && i<plots.size()) {
			return plots.get(i);
		} else return null;
	}
	public ArrayList<PlotPort> getPlots() { return plots; }
	public void activate() {
		for (int i=0; i<plotComposites.size(); i++) plotComposites.get(i).activate();
	}
	public void deactivate() {
		for (int i=0; i<plotComposites.size(); i++) plotComposites.get(i).deactivate();
	}
	/**
	 * Plots are disposed before the composites that created them; the canvases and sash form are
	 * not disposed here.
	 */
	public void dispose() {
		for (int i=0; i<plots.size(); i++) { plots.get(i).dispose(); }
		for (int i=0; i<plotComposites.size(); i++) plotComposites.get(i).dispose();
	}
	public void removeListeners() {
		for (int i=0; i<plotComposites.size(); i++) plotComposites.get(i).removeListeners();
	}
	public void addListeners() {
		for (int i=0; i<plotComposites.size(); i++) plotComposites.get(i).addListeners();
	}
}
