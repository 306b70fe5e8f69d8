/*
 * Lays out a set of PlotPort viewports on one SWT composite, in rows of tiles or as a vertical
 * stack, and routes mouse, paint and resize events to them. Data redraws are handed to a
 * background ViewThread, which waits on a semaphore and then runs drawAllData for every live plot
 * through Display.syncExec; axis redraws run directly on the caller's thread. Drags pan an axis,
 * Ctrl-drags zoom to a rubber-band rectangle, wheel steps zoom, double-clicks open a limits dialog
 * and hovering shows a value tooltip, each by changing Axis limits and redrawing. The File menu
 * renders every plot into an off-screen image to save or print it. A constructor that calls init
 * must run before anything is drawn, because init creates the plot list and starts the update
 * thread.
 */
package plot;

import data.DataArray;

import alriRex.Colour;
import alriRex.Draw;
import alriRex.DrawSwtComposite;
import alriRex.DrawSwtGC;
import alriRex.DrawSwtImage;
import alriRex.Extent;
import alriRex.PointDouble;
import alriRex.PointInt;

import image.DataArrayImageElement;
import image.DataImage;
import image.DataImage24bpp;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tracker;

public class PlotComposite
{
	// The dialog box in which axis limits
	// can be set.
	
	private Shell limitsShell;

	// Title of composite

	String title;

	// Thread which redraws the data of all plots on the display thread.

	private class ViewThread extends Thread {

		// A semaphore for the thread.

		private Semaphore runSem = new Semaphore(0);

		// True if the thread is running.
		// If set to false the thread will stop.

		private boolean running = true;
		
		// True if thread is performing an update.

		private boolean busy = false;

		/**
		 * Display whose UI thread carries out the redraw; syncExec blocks this worker until each
		 * pass over the plots has finished.
		 */
		Display display;

		// Constructor...

		public ViewThread(Display dis) {
			display = dis;
		}

		// Stops the display.

		public void terminate() {
			// Clearing running before releasing the permit lets the woken loop see the flag and
			// break, instead of drawing once more.
			running = false;
			runSem.release();
		}

		// This method is called when a new display is ready
		// to be displayed. This activates the thread.

		public void displayNew() {
			// Each release adds one permit, so every request made while a pass runs would produce
			// a further pass; drawAllData avoids piling these up by checking isBusy first.
			runSem.release();
		}
		
		/**
		 * True from the moment a permit is taken until the loop returns to wait, which covers the
		 * whole synchronous draw.
		 */
		public boolean isBusy() {
			return busy;
		}


		// This method runs the display of the 2D view.

		public void run() {

			// Priority and name are set here, inside run, so they apply to the started worker and
			// not to the thread that built this object.
			Thread thd = Thread.currentThread();
			thd.setPriority(Thread.MAX_PRIORITY - 1);
			thd.setName("viewThread");

			while (running) {

				// Cleared just before blocking, so a drawAllData call made from now on releases a
				// permit that this loop will pick up.
				busy = false;

				// An interrupt is swallowed, so an interrupted wait falls through to one extra
				// redraw pass whenever running is still true.
				try {
					// Wait for a display to happen...
					runSem.acquire();
				} catch (InterruptedException e) {

				}
				
				// Return if not active...

				if (!running) {
					break;
				}
				
				busy = true;

				// Check if display has been disposed
				// and execute the draw on the workbench
				// thread.

				if (display.isDisposed() == false & running) {

					// The drawing must happen on the display thread, because SWT only allows
					// widget drawing there; plots is read inside the runnable, so the pass sees
					// the list as it is at draw time.
					display.syncExec(new Runnable() {
						public void run() {							

							for (int i = 0; i < plots.size(); i++) {
								
								// Plots marked disposed are skipped, and running is checked again
								// so that terminate can stop a pass partway through the list.
								if (plots.get(i).disposed ==false & running) {
								
									plots.get(i).drawAllData();
								}
							}							
						}

					});
				}
			}
		}
	}

	/**
	 * Created and started by init; drawAllData calls it without a null check, so the no-argument
	 * constructor leaves an object that cannot request redraws.
	 */
	private ViewThread updateThread;

	/**
	 * The title labels the File cascade item in setMenu, and addImage finds that item again by
	 * searching for this text, so set it before either call.
	 */
	public void setTitle(String t){
		title = t;
	}

	// Draw/refresh axes and data

	public synchronized void drawAllAxes() {
		// Runs synchronously on the caller's thread, unlike drawAllData, which only queues work.
		for (int i = 0; i < plots.size(); i++) {
			plots.get(i).drawAxes();
		}
	}

	/**
	 * Draws nothing itself: it wakes the update thread. While a pass is in progress the request is
	 * dropped, so a change made during that pass shows only at the next request.
	 */
	public synchronized void drawAllData() {
			
		// Create new display request for the work bench thread.
		if (updateThread.isBusy() == false) {
			updateThread.displayNew();
		}
	}
	
	/**
	 * Passes the same pause flag to every plot; what pausing means is left to PlotPort.
	 */
	public synchronized void pauseData(boolean on) {
		for (int i = 0; i < plots.size(); i++)
			plots.get(i).pauseData(on);
	}

	/**
	 * Draws axes and then data for each plot, one plot at a time, on the calling thread; the paint
	 * listener, the limits dialog and line toggling all use it.
	 */
	public synchronized void drawAll() {
		for (int i = 0; i < plots.size(); i++) {
			plots.get(i).drawAxes();
			plots.get(i).drawAllData();
		}
	}

	// Check that log limits are not going to cause an
	// exception to be thrown.

	UIWidgets.ButtonSelectionExclusive scaleType; 
	/**
	 * Number fields of the most recently built limits dialog; changeLimits replaces them each time
	 * it builds a dialog.
	 */
	UIWidgets.LabelledReal min , max;
	/**
	 * Plot whose axis the open limits dialog edits; the dialog's button listeners read it when
	 * they fire.
	 */
	PlotPort limitPlot;

	/**
	 * Acts only when a scale selector exists and index 1 is chosen, the value Apply treats as log.
	 * A negative limit then shows an error, resets the selector to index 0 and returns false.
	 * changeLimits always leaves scaleType null, so from there this returns true.
	 */
	public boolean checkLogLims() {

		// Log limits must be greater than 0.

		if (scaleType != null)
			if (scaleType.getValue() == 1) {
				if (min.getValue() < 0 || max.getValue() < 0) {
					UIWidgets.displayError("Both limits must be greater "
							+ "than 0 to create a log scale", limitsShell);
					scaleType.setValue(0);
					return false;
				}
			}
		return true;
	}


	// Change limits at (x,y) screen coords for graph p.
	// If xaxis is true then modify the X-axis otherwise
	// the Y axis.

	public void changeLimits(int x, int y, PlotPort p, final boolean xaxis) {

		// If limitsShell is displayed close / dispose before
		// creating another.

		limitPlot = p;

		// Only one limits dialog exists at a time, so an open one is closed before another is
		// built.
		if (limitsShell != null) {
			if (!limitsShell.isDisposed()) {
				limitsShell.close();

			}
			// Closing fires the shellClosed listener, which sets limitsShell to null, so the field
			// is checked again before dispose.
			if (limitsShell != null)
				if (!limitsShell.isDisposed()) {
					limitsShell.dispose();

				}
		}

		// The dialog belongs to the current thread's display, so changeLimits must run on the UI
		// thread.
		limitsShell = UIWidgets.getNewShell(Display.getCurrent(), SWT.TITLE
				| SWT.CLOSE | SWT.MIN | SWT.MAX);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		limitsShell.setLayout(layout);
		Composite lcomp = new Composite(limitsShell, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		lcomp.setLayout(layout);

		double mult;

		if (xaxis) {
			StringBuffer title = new StringBuffer();
			title.append(limitPlot.getTitle() + " ");
			// limitsMult receives the title buffer, and whatever the buffer then holds becomes the
			// dialog title; its return value converts between axis units and the values shown in
			// the fields.
			mult = limitPlot.xAxis.limitsMult(title);
			limitsShell.setText("Set X Limits " + title);

			// On a log axis the fields hold decade exponents, widened outward to whole decades:
			// data limits 0.5 and 200 give floor(log10 0.5) = -1 and ceil(log10 200) = 3.
			if (limitPlot.xAxis.type == Axis.Type.LOG) {
				min = new UIWidgets.LabelledReal(lcomp, "X minimum (10^): ",
						Math.floor(Math
								.log10(limitPlot.xAxis.dataLimits.min)));
				max = new UIWidgets.LabelledReal(lcomp, "X maximum (10^): ",
						Math.ceil(Math.log10(limitPlot.xAxis.dataLimits.max)));

			} else {
				// Linear fields show the limit divided by mult; for example a maximum of 2500 with
				// mult 1000 shows 2.5.
				min = new UIWidgets.LabelledReal(lcomp, "X minimum: ",
						limitPlot.xAxis.dataLimits.min / mult);
				max = new UIWidgets.LabelledReal(lcomp, "X maximum: ",
						limitPlot.xAxis.dataLimits.max / mult);
			}

			scaleType = null;
		} else {
			
			StringBuffer title = new StringBuffer();
			title.append(limitPlot.getTitle() + " ");
			mult = limitPlot.yAxis.limitsMult(title);		
			limitsShell.setText("Set Y Limits " + title);
			
			// The Y dialog starts from the requested axis limits, while the X dialog starts from
			// the data limits.
			if (limitPlot.yAxis.type == Axis.Type.LOG) {
				min = new UIWidgets.LabelledReal(lcomp, "Y minimum (10^): ",
						Math.floor(Math
								.log10(limitPlot.yAxis.requestedAxisLimits.min)));
				max = new UIWidgets.LabelledReal(lcomp, "Y maximum (10^): ",
						Math.ceil(Math
								.log10(limitPlot.yAxis.requestedAxisLimits.max)));

			} else {
				min = new UIWidgets.LabelledReal(lcomp, "Y minimum :",
						limitPlot.yAxis.requestedAxisLimits.min / mult);
				max = new UIWidgets.LabelledReal(lcomp, "Y maximum :",
						limitPlot.yAxis.requestedAxisLimits.max / mult);
			}

			scaleType = null; 
		}

		// Fields are five characters wide and show three decimals.
		min.setSize(5);
		max.setSize(5);
		min.setNumDecimals(3);
		max.setNumDecimals(3);

		// Setting the field to null when the user closes the dialog is how changeLimits and
		// deactivate tell that no dialog is open.
		limitsShell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				limitsShell = null;
			}
		});

		Composite bcomp = new Composite(limitsShell, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		bcomp.setLayout(layout);

		Button b1 = new Button(bcomp, SWT.PUSH);
		b1.setText("Apply");

		b1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {

				DataArray.eDataType dType;
				Axis axis;

				if (xaxis) {
					// Apply switches the chosen axis to manual scaling before it sets the limits.
					limitPlot.setXAutoScale(false);
					dType = limitPlot.getXDataType();
					axis = limitPlot.xAxis;
				} else {
					limitPlot.setYAutoScale(false);
					axis = limitPlot.yAxis;
					dType = limitPlot.getYDataType();
				}

				// The axis type changes only when a scale selector exists; with scaleType null the
				// axis keeps its current type.
				if (scaleType != null)
					if (scaleType.getValue() == 1) {
						if (checkLogLims() == true) {
							axis.type = Axis.Type.LOG;
						} else
							axis.type = Axis.Type.LINEAR;
					} else
						axis.type = Axis.Type.LINEAR;

				double t;
				// Reversed entries are swapped in the fields themselves, so the dialog shows the
				// order that is then applied.
				if (min.getValue() > max.getValue()) {
					t = min.getValue();
					min.setValue(max.getValue());
					max.setValue(t);
				}

				// Log exponents are pulled back inside the data decades. With data 0.5..200 and
				// fields -3..5, 10^-3 < 0.5 resets min to floor(log10 0.5) = -1 and 10^5 > 200
				// resets max to floor(log10 200) = 2, so the limits become 0.1..100.
				if (axis.type == Axis.Type.LOG && scaleType == null) {
					if ((Math.pow(10, Math.floor(min.getValue())) >= axis.dataLimits.max)) {
						min.setValue(Math.floor(Math
								.log10(axis.dataLimits.min)));
					}
					if ((Math.pow(10, Math.ceil(max.getValue())) <= axis.dataLimits.min)) {
						max.setValue(Math.floor(Math
								.log10(axis.dataLimits.max)));
					}

					if ((Math.pow(10, Math.floor(min.getValue())) < axis.dataLimits.min)) {
						min.setValue(Math.floor(Math
								.log10(axis.dataLimits.min)));
					}
					if ((Math.pow(10, Math.ceil(max.getValue())) > axis.dataLimits.max)) {
						max.setValue(Math.floor(Math
								.log10(axis.dataLimits.max)));
					}

					axis.setAxisLimits(Math.pow(10, Math.floor(min.getValue())),
							Math.pow(10, Math.ceil(max.getValue())));
				} else {

					// Fields are compared in axis units by multiplying back by mult; a minimum at
					// or above the data maximum, or a maximum at or below the data minimum, is
					// reset to the data limit.
					if ((min.getValue() * mult) >= axis.dataLimits.max) {
						min.setValue(axis.dataLimits.min / mult);
					}
					if ((max.getValue() * mult) <= axis.dataLimits.min) {
						max.setValue(axis.dataLimits.max / mult);
					}
					
					// Only NORAW data is also clamped inside its data range. With data 0..10, mult
					// 1 and fields -5..20, NORAW gives 0..10, while other types keep -5..20.
					if (dType == DataArray.eDataType.NORAW){
						
						if ((min.getValue() * mult) < axis.dataLimits.min) {
							min.setValue(axis.dataLimits.min / mult);
						}
						if ((max.getValue()*mult) > axis.dataLimits.max) {
							max.setValue(axis.dataLimits.max / mult);
						}					
					}

					axis.setAxisLimits(min.getValue() * mult, max.getValue()
							* mult);
				}

				// Redraws every plot, not only limitPlot.
				drawAll();
			}

		});

		Button b2 = new Button(bcomp, SWT.PUSH);
		b2.setText("Auto Limits");
		b2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {

				Axis axis;

				if (xaxis) {
					// Autoscale is turned back on and the plots are redrawn first; the fields then
					// read dataLimits as they stand after that redraw.
					limitPlot.setXAutoScale(true);
					axis = limitPlot.xAxis;
				} else {
					limitPlot.setYAutoScale(true);
					axis = limitPlot.yAxis;
				}
				// The redraw sets the data limits only when the data extent has changed, so the
				// limits typed before are dropped here.
				axis.revertAxisLimits();

				drawAll();
				// The fields are refilled with the same mapping used when the dialog opened,
				// including the mult captured at that time.
				if (axis.type == Axis.Type.LOG && scaleType == null) {
					min.setValue(Math.floor(Math.log10(axis.dataLimits.min)));
					max.setValue(Math.ceil(Math.log10(axis.dataLimits.max)));

				} else {
					min.setValue(axis.dataLimits.min / mult);
					max.setValue(axis.dataLimits.max / mult);
				}

			}
		});

		limitsShell.pack();

		// The dialog is placed at the click point offset by the parent's location; with no parent
		// it keeps its default position.
		if (composite.getParent() != null) {

			Point pt = composite.getParent().getLocation();

			pt.x += x;
			pt.y += y;

			limitsShell.setLocation(pt);
		}

		limitsShell.open();
	}

	/**
	 * Sets an axis to an explicit range, as the Ctrl-drag rectangle does: the ends are put in
	 * order and clamped to the data limits, and the plot is redrawn only when the result differs
	 * from the requested limits. For example, with data 0..100 the call (80, -10) gives 0..80.
	 */
	public void changeLimitsZoom(PlotPort p, Axis axis, double min, double max) {
		if (min > max) {
			double t = min;
			min = max;
			max = t;
		}

		if (min < axis.dataLimits.min) {
			min = axis.dataLimits.min;
		}
		if (max > axis.dataLimits.max) {

			max = axis.dataLimits.max;
		}

		// Identical limits cause no redraw, so a zero-size drag does no work.
		if (min != axis.requestedAxisLimits.min
				|| max != axis.requestedAxisLimits.max) {

			axis.setAxisLimits(min, max);

			p.drawAxes();
			p.drawAllData();
		}

	}

	/**
	 * Zooms one axis about a point: pct below 100 zooms in and pct above 100 zooms out, as the
	 * mouse wheel sends. A center outside the current view, or any zoom-out, uses the middle of
	 * the view.
	 */
	public void changeLimitsZoom(PlotPort p, Axis axis, int pct, double center) {
		double min, max;

		// A log axis works from the selected limits and moves by whole decades rather than by pct:
		// zooming in drops one decade from the end farther from the center, and zooming out adds
		// one decade at each end.
		if (axis.type == Axis.Type.LOG) {
			min = axis.selectedAxisLimits.min;
			max = axis.selectedAxisLimits.max;

			double lmin = Math.log10(min);
			double lmax = Math.log10(max);
			double lcenter = Math.log10(center);
			double delta = (lmax - lmin) / 2;

			if (lcenter < lmin || lcenter > lmax || pct > 100) {
				lcenter = lmin + delta;
			}

			// View 1..1000 gives lmin 0, lmax 3 and delta 1.5. Center 500 (log 2.7) lies above
			// 1.5, so the bottom decade goes and the view becomes 10..1000. Center 2 (log 0.3)
			// drops the top decade, giving 1..100. A view only one decade wide is left unchanged.
			if (pct < 100) {
				if (lcenter < lmax - delta) {
					lmax -= 1;
					if (lmax <= lmin)
						lmax += 1;
				} else {
					lmin += 1;
					if (lmax <= lmin)
						lmin -= 1;
				}
			} else {
				lmax += 1;
				lmin -= 1;
			}
			min = Math.pow(10, lmin);
			max = Math.pow(10, lmax);
		} else {
			// A linear axis works from the requested limits and scales the width about the center.
			min = axis.requestedAxisLimits.min;
			max = axis.requestedAxisLimits.max;
			double delta = max - min;
			if (center < min || center > max || pct > 100) {
				center = min + delta / 2;
			}
			// The width shrinks only while the view spans more than 1% of the data range, or when
			// zooming out; past that point a wheel step only re-centres. For example, view 0..100
			// at pct 93 centred on 40 becomes -6.5..86.5, which the clamp below turns into 0..86.5
			// if the data starts at 0.
			if (delta / (axis.dataLimits.max - axis.dataLimits.min) > 0.01
					|| pct > 100)
				delta = delta * pct / 100;
			min = center - delta / 2;
			max = center + delta / 2;
		}

		if (min < axis.dataLimits.min) {
			min = axis.dataLimits.min;
		}
		if (max > axis.dataLimits.max) {

			max = axis.dataLimits.max;
		}

		// The result is dropped if either end is NaN, as log10 of a non-positive limit would give,
		// or if the span is under 1% of |max|+|min|: 0.995..1.005 gives 0.01/2 = 0.005, so nothing
		// changes.
		if (Double.isNaN(min) || Double.isNaN(max)
				|| Math.abs((max - min) / (Math.abs(max) + Math.abs(min))) < 0.01)
			return;

		if (min != axis.requestedAxisLimits.min
				|| max != axis.requestedAxisLimits.max) {

			axis.setAxisLimits(min, max);

			p.drawAxes();
			p.drawAllData();
		}

	}

	/**
	 * Shifts an axis without changing its width and reports whether the caller should redraw; a
	 * zero amount returns false at once. On a log axis only the sign of amt is used, moving one
	 * decade, and the limits are set only if both ends stay inside the data limits. On a linear
	 * axis the limits move by amt, and a range that would leave the data limits returns false. For
	 * example, view 20..50 in data 0..100 with amt -25 gives -5..25, which is refused.
	 */
	public boolean changeLimitsAbsolute(Axis axis, double amt) {

		if (amt == 0)
			return false;

		double min = axis.selectedAxisLimits.min;
		double max = axis.selectedAxisLimits.max;

		if (axis.type == Axis.Type.LOG) {
			min = axis.selectedAxisLimits.min;
			max = axis.selectedAxisLimits.max;

			// A negative amount moves down a decade, so 10..1000 becomes 1..100.
			if (amt < 0) {
				max /= 10;
				min /= 10;
			} else {
				max *= 10;
				min *= 10;
			}

			boolean set = true;

			if (min < axis.dataLimits.min || min > axis.dataLimits.max) {
				set = false;
			}

			if (max > axis.dataLimits.max || max < axis.dataLimits.min) {
				set = false;
			}

			if (set) {
				axis.setAxisLimits(min, max);
			}

		} else {
			min += amt;
			max += amt;

			if (min < axis.dataLimits.min || max > axis.dataLimits.max) {
				return false;
			}

			axis.setAxisLimits(min, max);
		}
		// A log axis returns true even when its shift was refused, so the caller redraws anyway.
		return true;
	}

	public void changePlotLimitsAbsolute(PlotPort p, double x, double y) {

		// for Y need to account if axis is inverted or not.
		// if inverted then change sign of y.

		if (p.yAxis.isInverted())
			y = -y;

		// The || short-circuits, so when the X shift returns true the Y axis is not shifted in
		// this call; mouse moves always pass 0 for the axis they do not move, and that axis
		// returns false at once.
		if (changeLimitsAbsolute(p.xAxis, x)
				|| changeLimitsAbsolute(p.yAxis, y)) {
			p.drawAxes();
			p.drawAllData();
		}
	}

	/**
	 * The hover tooltip is static, so only one exists across all PlotComposite instances;
	 * dataHoverPlot records the plot it was last shown for.
	 */
	static Shell dataHover = null;
	static Label dataHoverLabel = null;
	static PlotPort dataHoverPlot = null;

	/**
	 * If a tooltip exists, only its text is replaced and the shell re-packed. Otherwise a new
	 * on-top shell is built, holding one label in the system tooltip colours.
	 */
	void createDataHover(String text) {

		if (dataHover != null) {

			dataHoverLabel.setText(text);

			dataHover.layout(true);
			dataHover.pack(true);

			return;
		}

		Display display = Display.getCurrent();
		dataHover = UIWidgets.getNewShell(Display.getCurrent(), SWT.ON_TOP);
		dataHover.setLayout(new FillLayout());

		dataHoverLabel = new Label(dataHover, SWT.NONE);
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				// When the pointer leaves the label, the tooltip disposes itself and clears the
				// static fields, so the next call builds a fresh shell.
				dataHover.dispose();
				dataHover = null;
				dataHoverLabel = null;
			}
		};

		dataHoverLabel.addListener(SWT.MouseExit, listener);
		Color foreground = display.getSystemColor(SWT.COLOR_INFO_FOREGROUND);
		dataHoverLabel.setForeground(foreground);
		Color background = display.getSystemColor(SWT.COLOR_INFO_BACKGROUND);
		dataHoverLabel.setBackground(background);
		dataHoverLabel.setText(text);
		dataHover.pack(true);

	}

	/**
	 * Does nothing when no tooltip is open, which lets every mouse event call it first.
	 */
	void dontDataHover() {

		if (dataHover != null) {
			dataHoverLabel.dispose();
			dataHover.dispose();
			dataHoverLabel = null;
			dataHover = null;

		}
	}

	/**
	 * Finds the first plot under the pointer, reads the image value at that point and shows the
	 * depth and the value next to the cursor.
	 */
	void doDataHover(Event event) {

		int i = 0;

		for (i = 0; i < plots.size(); i++) {

			if (plots.get(i).pointOnGraph(event.x, event.y)) {
				break;
			}

		}

		// The pointer is over no plot, so the tooltip is removed.
		if (i >= plots.size()) {
			dontDataHover();
			return;
		}

		// Moving onto a different plot removes the old tooltip before any new one is shown.
		if (dataHoverPlot != plots.get(i)) {
			dontDataHover();
			dataHoverPlot = plots.get(i);
		}

		// A plot with no image element shows no tooltip.
		if (plots.get(i).arrayImageElement == null)
			return;

		// At most two decimal places are shown.
		DecimalFormat df = new DecimalFormat("#.##");

		PlotPort plot = plots.get(i);

		PointDouble window = plot.windowCoords(event.x, event.y);

		DataArrayImageElement image = plot.arrayImageElement;

		StringBuilder units = new StringBuilder();

		double val = image.getValue(window.getXd(), window.getYd(), units);

		// The Y window coordinate is shown as depth with a unit prefix: 0.005 becomes 5 with "m"
		// before the axis units, 0.5 or 1.0 becomes 50 or 100 with "c", and larger values keep the
		// plain units.
		double depth = window.getYd();

		String depthUnits = plot.yAxis.getUnits();

		if (Math.abs(depth) < 0.01) {
			depth *= 1000;
			depthUnits = "m" + plot.yAxis.getUnits();
		} else if (Math.abs(depth) < 1.00001) {
			depth *= 100;
			depthUnits = "c" + plot.yAxis.getUnits();
		} else
			depthUnits = plot.yAxis.getUnits();

		createDataHover(df.format(depth) + " " + depthUnits + " "
				+ df.format(val) + " " + units);

		// Placed at the pointer and 22 pixels below it; the bounds are in composite coordinates,
		// so map(comp, null, ...) converts them to display coordinates for the shell.
		Rectangle bounds = dataHover.getBounds();
		bounds.x = event.x;
		bounds.y = event.y + 22;
		Composite comp = dataHoverPlot.getPlotComposite().getComposite();
		dataHover.setBounds(Display.getCurrent().map(comp, null, bounds));
		dataHover.setVisible(true);

	}

	/*
	 * Handle mouse events
	 */

	Listener mouseListener = new Listener() {

		// Last mouse down location...

		Point point = null;
		// Drag state, set by setup on mouse down and cleared on mouse up, double-click and wheel.
		// point is moved to the pointer each time a change is applied, so every move is measured
		// from the last applied step, not from the press.
		PlotPort activePlot = null;
		boolean xChange = false;
		boolean yChange = false;
		boolean xMark = false;
		boolean yMark = false;
		// xScale and yScale are axis units per pixel; xmove and ymove are the pixel distance a
		// drag must exceed before the axis moves.
		double xScale, yScale;
		int xmove, ymove;
		int zoomFactor;
		// Set from the Ctrl key state on every mouse down.
		boolean trackerOn;

		// Scale for X-axis changes in device coordinates.

		public void setup(int i, int x, int y, boolean trackerOn) {

			// setup records the plot and the press point and derives the per-pixel scales and drag
			// thresholds; when trackerOn is set it also runs the rubber-band zoom.
			activePlot = plots.get(i);

			point = new Point(x, y);

			PointDouble p1 = activePlot.windowCoords(x, y);
			PointDouble p2 = activePlot.windowCoords(x + 1, y + 1);

			// The window-coordinate change across one pixel; with 0.5 units per pixel, a 10-pixel
			// drag later becomes a 5-unit shift.
			xScale = p2.getXd() - p1.getXd();
			yScale = p2.getYd() - p1.getYd();

			// Need to reverse Y axis scale if axis
			// is inverted.

			if (activePlot.yAxis.isInverted()) {
				// An inverted Y axis gets its scale negated here; changePlotLimitsAbsolute negates
				// the shift again for inverted axes.
				yScale = -yScale;
			}

			// Calculate movement required
			// for changing axis limits in
			// device coordinates.

			PointInt p1d = activePlot.deviceCoords(0, 0);
			// The linear drag threshold is the pixel length of one minor grid interval, so panning
			// steps roughly one grid line at a time.
			PointInt p2d = activePlot.deviceCoords(activePlot.xAxis.minorGrid.interval,
					activePlot.yAxis.minorGrid.interval);

			xmove = Math.abs(p2d.getXi() - p1d.getXi());
			ymove = Math.abs(p2d.getYi() - p1d.getYi());

			// On a log axis the threshold is instead half the pixel distance between 1 and 10,
			// that is half a decade on screen.
			p1d = activePlot.deviceCoords(1, 1);
			p2d = activePlot.deviceCoords(10, 10);

			if (activePlot.xAxis.type == Axis.Type.LOG) {
				xmove = Math.abs(p2d.getXi() - p1d.getXi()) / 2;
			}
			if (activePlot.yAxis.type == Axis.Type.LOG) {
				ymove = Math.abs(p2d.getYi() - p1d.getYi()) / 2;
			}

			if (trackerOn) {

				Tracker tracker = new org.eclipse.swt.widgets.Tracker(composite,
						SWT.RESIZE);
				tracker.setRectangles(new Rectangle[] { new Rectangle(x, y, 0,
						0) });

				// SWT's Tracker.open blocks until the user finishes the rectangle and returns true
				// only if it was completed; the rectangle's corners are converted to window
				// coordinates and each axis is zoomed to its span.
				if (tracker.open()) {
					Rectangle rect[] = tracker.getRectangles();

					PointDouble pmin = activePlot.windowCoords(rect[0].x,
							rect[0].y);
					PointDouble pmax = activePlot.windowCoords(rect[0].x
							+ rect[0].width, rect[0].y + rect[0].height);
					changeLimitsZoom(activePlot, activePlot.xAxis,
							pmin.getXd(), pmax.getXd());
					changeLimitsZoom(activePlot, activePlot.yAxis,
							pmin.getYd(), pmax.getYd());

					tracker.close();
					tracker.dispose();
					trackerOn = false;
				}
			}
		}

		public void handleEvent(Event event) {

			// Every mouse event removes the hover tooltip first, so the tooltip only stays while
			// the pointer rests.
			dontDataHover();

			switch (event.type) {

			case SWT.MouseDown:

				trackerOn = ((event.stateMask & SWT.CTRL) == SWT.CTRL);

				// Plots are tested in list order and the first hit wins. Within a plot the order
				// is marked X area, marked Y area, X limits area, Y limits area and then the plot
				// interior, so a point inside several areas counts as the first.
				for (int i = 0; i < plots.size(); i++) {

					if (plots.get(i).xAxis.getMarkArea().contains(event.x,
							event.y)
							&& plots.get(i).xAxis.isMarked()) {
						setup(i, event.x, event.y, trackerOn);
						xMark = true;
						yMark = false;
						// A yellow mark shows that marking is in progress; on mouse up, every axis
						// whose mark is still yellow gets its default colour back.
						plots.get(i).xAxis.setMarkColour(Colour.YELLOW);
						plots.get(i).drawAxes();
						plots.get(i).drawAllData();
						break;
					} else if (plots.get(i).yAxis.getMarkArea().contains(
							event.x, event.y)
							&& plots.get(i).yAxis.isMarked()) {
						setup(i, event.x, event.y, trackerOn);
						yMark = true;
						xMark = false;
						plots.get(i).yAxis.setMarkColour(Colour.YELLOW);
						plots.get(i).drawAxes();
						plots.get(i).drawAllData();
						break;
					}

					else if (plots.get(i).xAxis.getChangeLimitsArea().contains(
							event.x, event.y)) {
						setup(i, event.x, event.y, trackerOn);
						xChange = true;
						yChange = false;

						break;
					} else if (plots.get(i).yAxis.getChangeLimitsArea()
							.contains(event.x, event.y)) {
						setup(i, event.x, event.y, trackerOn);
						xChange = false;
						yChange = true;
						break;
					} else if (plots.get(i).pointOnGraph(event.x, event.y)) {
						setup(i, event.x, event.y, trackerOn);
						xChange = true;
						yChange = true;
						break;
					}
				}

				// A Ctrl press has already finished its rubber-band zoom inside setup, so the drag
				// state is cleared to keep the following moves from panning.
				if (trackerOn) {
					point = null;
					activePlot = null;
					xChange = false;
					yChange = false;
				}
				break;

			case SWT.MouseUp:

				// clean up ...

				for (int i = 0; i < plots.size(); i++) {

					if (xMark) {

						if (plots.get(i).xAxis.getMarkColour() == Colour.YELLOW) {
							plots.get(i).xAxis.setDefaultMarkColour();
							plots.get(i).drawAxes();
							plots.get(i).drawAllData();
						}
					}

					if (yMark) {

						if (plots.get(i).yAxis.getMarkColour() == Colour.YELLOW) {
							plots.get(i).yAxis.setDefaultMarkColour();
							plots.get(i).drawAxes();
							plots.get(i).drawAllData();
						}
					}

					// Check if selected a line

					Line line = plots.get(i).lineSelected(event.x, event.y);

					if (line != null) {
						line.setLineVisible(!line.IsVisible());
						drawAll();
					}
				}

				point = null;
				activePlot = null;
				xChange = false;
				yChange = false;
				xMark = false;
				yMark = false;

				break;

			// A double-click on an axis limits area opens the limits dialog for that axis.
			case SWT.MouseDoubleClick:

				// Select the axis limits changing events...

				for (int i = 0; i < plots.size(); i++) {

					if (plots.get(i).xAxis.getChangeLimitsArea().contains(
							event.x, event.y)) {
						changeLimits(event.x, event.y, plots.get(i), true);
						break;
					} else if (plots.get(i).yAxis.getChangeLimitsArea()
							.contains(event.x, event.y)) {
						changeLimits(event.x, event.y, plots.get(i), false);
						break;
					}
				}

				point = null;
				activePlot = null;
				xChange = false;
				yChange = false;
				break;

			case SWT.MouseMove:

				// Y marking: once the pointer has moved further than the threshold, a mark is
				// added at its Y value and the reference point reset, so marks are at least a
				// threshold apart.
				if (activePlot != null && yMark) {

					if (activePlot.pointOnGraph(event.x, event.y)) {

						int dy = (point.y - event.y);
						int ym = ymove;

						Axis.MarkEvent m = activePlot.yAxis.getMarkEvent();

						// With a MarkEvent, the threshold becomes the pixel distance between delta
						// and 2*delta, which on a linear axis is the screen length of delta; the
						// event is then given each new value.
						if (m != null) {
							ym = Math.abs(activePlot.deviceCoords(0, 2 * m.delta)
									.getYi()
									- activePlot.deviceCoords(0, m.delta)
											.getYi());
						}

						if (Math.abs(dy) > ym) {
							PointDouble p1 = activePlot.windowCoords(event.x,
									event.y);
							activePlot.yAxis.addMark((float) p1.getYd());
							if (m != null)
								m.processEvent(p1.getYd());
							activePlot.drawAxes();
							activePlot.drawAllData();
							point = new Point(event.x, event.y);
						}
					}
				}

				// X marking follows the same rules as Y marking, using horizontal distance.
				if (activePlot != null && xMark) {

					if (activePlot.pointOnGraph(event.x, event.y)) {

						int dx = (point.x - event.x);
						int xm = xmove;

						Axis.MarkEvent m = activePlot.xAxis.getMarkEvent();

						if (m != null) {

							xm = activePlot.deviceCoords(2 * m.delta, 0)
									.getXi()
									- activePlot.deviceCoords(m.delta, 0)
											.getXi();
						}

						if (Math.abs(dx) > xm) {
							
							PointDouble p1 = activePlot.windowCoords(event.x,
									event.y);
							activePlot.xAxis.addMark((float) p1.getXd());
							if (m != null)
								m.processEvent(p1.getXd());							
							activePlot.drawAxes();
							activePlot.drawAllData();
							point = new Point(event.x, event.y);
						}
					}
				}

				// X panning continues while the pointer stays over the X limits area or inside the
				// plot.
				if (activePlot != null
						&& xChange
						&& (activePlot.xAxis.getChangeLimitsArea().contains(
								event.x, event.y) || activePlot.pointOnGraph(
								event.x, event.y))) {

					// Calculate the change in the limits

					int dx = (point.x - event.x);
					// dx is the previous X minus the current X; with xScale 0.5, a move of 20
					// pixels to the left gives dx 20 and shifts both limits by 10.
					double x = xScale * dx;

					if (Math.abs(dx) > xmove) {

						// Make sure new limits are within data ...

						if (activePlot.xAxis.type == Axis.Type.LOG) {

							// A log axis receives the pixel count only for its sign, because
							// changeLimitsAbsolute moves one decade per step.
							changePlotLimitsAbsolute(activePlot, dx, 0);
							point = new Point(event.x, event.y);
						} else {

							changePlotLimitsAbsolute(activePlot, x, 0);
							point = new Point(event.x, event.y);
						}
					}
				}

				if (activePlot != null
						&& yChange
						&& (activePlot.yAxis.getChangeLimitsArea().contains(
								event.x, event.y) || activePlot.pointOnGraph(
								event.x, event.y))) {

					// Calculate the change in the limits

					int dy = (point.y - event.y);
					double y = dy * yScale;

					if (Math.abs(dy) > ymove) {

						// Make sure new limits are within data ...

						if (activePlot.yAxis.type == Axis.Type.LOG) {
							// Together with the inversion flip in changePlotLimitsAbsolute, the
							// amount that reaches a log axis is always -dy, whether or not the
							// axis is inverted.
							if (!activePlot.yAxis.isInverted())
								dy = -dy;
							changePlotLimitsAbsolute(activePlot, 0, dy);
							point = new Point(event.x, event.y);
						} else {
							// yScale was negated in setup for an inverted axis and is negated
							// again downstream, so the linear shift is dy times the unflipped
							// per-pixel scale in both cases.
							changePlotLimitsAbsolute(activePlot, 0, y);
							point = new Point(event.x, event.y);
						}

					}
				}
				break;

			case SWT.MouseHover:

				doDataHover(event);

				break;

			case SWT.MouseVerticalWheel:

				// A wheel count c gives pct = 100 - 7c, floored at 0: count 1 gives 93, a zoom in,
				// and count -1 gives 107, a zoom out.
				zoomFactor = Math.max(0, 100 - (event.count * 7));

				// Over an axis limits area only that axis zooms and the loop stops; inside a plot
				// both axes zoom and the loop goes on to later plots.
				for (int i = 0; i < plots.size(); i++) {

					PlotPort pt = plots.get(i);

					PointDouble p = pt.windowCoords(event.x, event.y);

					if (pt.xAxis.getChangeLimitsArea().contains(event.x,
							event.y)) {

						changeLimitsZoom(pt, pt.xAxis, zoomFactor, p.getXd());
						break;
					}

					else if (pt.yAxis.getChangeLimitsArea().contains(event.x,
							event.y)) {
						changeLimitsZoom(pt, pt.yAxis, zoomFactor, p.getYd());
						break;
					}

					else if (pt.pointOnGraph(event.x, event.y)) {
						changeLimitsZoom(pt, pt.xAxis, zoomFactor, p.getXd());
						changeLimitsZoom(pt, pt.yAxis, zoomFactor, p.getYd());
					}
				}

				point = null;
				activePlot = null;
				xChange = false;
				yChange = false;

				break;

			}

		}
	};

	/**
	 * PaintListener to draw the graph.
	 */

	protected final PaintListener painter = new PaintListener() {
		public void paintControl(PaintEvent e) {
			// Inactive composites ignore paint requests.
			if (!active)
				return;
			Extent screen = draw.getScreenLimits();
			int xs = e.x, xe = e.x + e.width;
			int ys = e.y, ye = e.y + e.height;

			int xsd = screen.start.getXi(), ysd = screen.start.getYi();
			int xed = screen.end.getXi(), yed = screen.end.getYi();
			// Check that this is within the screen bounds
			if (xe >= xsd & xs <= xed & ye >= ysd & ys <= yed) {
				// On GTK 3 what the Draw's own GC draws inside a paint event is painted over, so
				// the drawing is done just after the event.
				e.display.asyncExec(new Runnable() {
					public void run() {
						if (active && !composite.isDisposed())
							drawAll();
					}
				});
			}
		}
	};

	/**
	 * Registered for KeyDown; it handles nothing, so key presses do nothing here.
	 */
	Listener listener = new Listener() {
		public void handleEvent(Event event) {
		}
	};

	/**
	 * ControlAdapter to handle resize events.
	 */
	protected final ControlAdapter resizer = new ControlAdapter() {
		public void controlResized(ControlEvent e) {
			// Refreshes the Draw's screen extent, which the paint listener tests against.
			updateScreenLimits();
		}
	};

	/** The Swt Composite driven by this class. */
	protected Composite composite;

	/** The Draw object on which the graphics are drawn. */

	protected Draw draw;

	/** An array holding the plots. */
	protected ArrayList<PlotPort> plots;

	/** true iff listeners are currently added. */
	boolean listenersAdded;

	/** true iff the composite is active. */
	boolean active;

	/**
	 * Adds listeners to the composite to handle paint and resize events, if
	 * they have not already been added.
	 */

	protected void addListeners() {
		if (!composite.isDisposed() && !listenersAdded) {

			composite.addListener(SWT.MouseDown, mouseListener);
			composite.addListener(SWT.MouseUp, mouseListener);
			composite.addListener(SWT.MouseDoubleClick, mouseListener);
			composite.addListener(SWT.MouseMove, mouseListener);
			composite.addListener(SWT.MouseHover, mouseListener);
			composite.addListener(SWT.MouseVerticalWheel, mouseListener);

			
			// FocusIn and FocusOut also go to mouseListener; its switch has no case for them, so
			// they only remove the hover tooltip.
			composite.addListener(SWT.FocusIn, mouseListener);
			composite.addListener(SWT.FocusOut, mouseListener);
						
			composite.addPaintListener(painter);
			composite.addControlListener(resizer);
			composite.addListener(SWT.KeyDown, listener);
			listenersAdded = true;
		}
	}

	/**
	 * Removes listeners to the composite to handle paint and resize events, if
	 * they have not already been removed.
	 */
	protected void removeListeners() {
		if (!composite.isDisposed() && listenersAdded) {
			composite.removeControlListener(resizer);
			composite.removePaintListener(painter);
			composite.removeListener(SWT.KeyDown, listener);

			composite.removeListener(SWT.MouseDoubleClick, mouseListener);
			composite.removeListener(SWT.MouseUp, mouseListener);
			composite.removeListener(SWT.MouseDown, mouseListener);
			composite.removeListener(SWT.MouseMove, mouseListener);
			composite.removeListener(SWT.MouseVerticalWheel, mouseListener);
			composite.removeListener(SWT.FocusIn, mouseListener);
			composite.removeListener(SWT.FocusOut, mouseListener);

			listenersAdded = false;
		}
	}

	/**
	 * Arranges the plots on the composite. Creates the plots and sets their
	 * viewports.
	 * 
	 * @param n_plots
	 *            number of plots
	 * @param tile_layout
	 *            true iff the tiled layout is to be used
	 */

	private void arrangePlots(int n_plots, boolean tile_layout, int[] order, int pref) {

		// Without an explicit order, a table turns the plot count into tiles per row; a pref of
		// 104 puts 2 to 4 plots in one row, and counts over 16 use a single row.
		if (tile_layout) {

			if (order == null) {

				// A pref of 104 places up to 4 plots side by side in one row.

				switch (n_plots) {
				case 1:
					order = new int[1];
					order[0] = 1;
					break;
				case 2:
					if (pref == 104) {
						order = new int[1];
						order[0] = 2;
					} else {
						order = new int[2];
						order[0] = 1;
						order[1] = 1;
					}
					break;
				case 3:
					if (pref == 104) {
						order = new int[1];
						order[0] = 3;
					} else {
						order = new int[3];
						order[0] = 1;
						order[1] = 1;
						order[2] = 1;
					}
					break;
				case 4:
					if (pref == 104) {
						order = new int[1];
						order[0] = 4;
					} else {
						order = new int[4];
						order[0] = 1;
						order[1] = 1;
						order[2] = 1;
						order[3] = 1;
					}
					break;
				case 5:
					order = new int[2];
					order[0] = 3;
					order[1] = 2;
					break;

				case 6:
					order = new int[2];
					order[0] = 3;
					order[1] = 3;
					break;

				case 7:
					order = new int[2];
					order[0] = 4;
					order[1] = 3;
					break;

				case 8:
					order = new int[4];
					order[0] = 2;
					order[1] = 2;
					order[2] = 2;
					order[3] = 2;
					break;

				case 9:
					order = new int[3];
					order[0] = 3;
					order[1] = 3;
					order[2] = 3;
					break;

				case 10:
					order = new int[2];
					order[0] = 5;
					order[1] = 5;
					break;

				case 11:
					order = new int[3];
					order[0] = 4;
					order[1] = 4;
					order[2] = 3;
					break;

				case 12:
					order = new int[4];
					order[0] = 3;
					order[1] = 3;
					order[2] = 3;
					order[3] = 3;
					break;

				case 13:
					order = new int[3];
					order[0] = 4;
					order[1] = 4;
					order[2] = 5;
					break;

				case 14:
					order = new int[3];
					order[0] = 5;
					order[1] = 5;
					order[2] = 4;
					break;

				case 15:
					order = new int[5];

					for (int i = 0; i < 5; i++)
						order[i] = 3;
					break;

				case 16:
					order = new int[4];

					for (int i = 0; i < 4; i++)
						order[i] = 4;
					break;

				default:
					order = new int[1];
					order[0] = n_plots;
					break;
				}
			}

			// Rows are filled from the last entry of order to the first, and row r sits at y =
			// r/rowCount. For example, order {3,2} first adds two plots of width 1/2 at y 0.5..1,
			// then three plots of width 1/3 at y 0..0.5.
			int rowCount = order.length;
			double rowHeight = 1.0 / rowCount;

			for (int rowIndex = rowCount - 1; rowIndex >= 0; rowIndex--) {

				int tilesInRow = order[rowIndex];

				for (int tileIndex = 0; tileIndex < tilesInRow; tileIndex++) {

					PlotPort p;
					plots.add(p = new PlotPort(draw));

					double x = ((double) (tileIndex % tilesInRow)) / tilesInRow;
					double y = ((double) (rowIndex % rowCount)) / rowCount;
					double tileWidth = 1.0 / tilesInRow;

					p.setViewport(x, y, x + tileWidth, y + rowHeight);
					p.setPlotComposite(this);
				}
			}

		} else {
			// Plot 0 takes the band with the highest y; with 4 plots it spans 0.75..1 and plot 3
			// spans 0..0.25.
			double view_size = 1.0 / n_plots;

			for (int graph = 0; graph < n_plots; graph++) {

				plots.add(new PlotPort(draw));
				plots.get(graph).setViewport(0.0, (n_plots - graph - 1)
						* view_size, 1.0, (n_plots - graph) * view_size);
				plots.get(graph).setPlotComposite(this);
			}
		}
	}

	/**
	 * Initialise the composite with the number of plots etc. Creates the draw
	 * object, allocates the plots.
	 * 
	 * @param nplots
	 *            number of plots
	 * @param tile_layout
	 *            true iff using the tiled layout
	 */

	protected void init(int nplots, boolean tile_layout, int pref) {

		// Listeners are added later by activate, not here.
		listenersAdded = false;

		// A Draw is created only if the constructor has not already made one.
		if (draw == null) {
			draw = new DrawSwtComposite(composite);
		}

		plots = new ArrayList<PlotPort>();
		arrangePlots(nplots, tile_layout, null, pref);

		// Start the update thread....

		updateThread = new ViewThread(Display.getDefault());
		updateThread.start();

	}

	/**
	 * Constructs a PlotComposite object to display the number of plots on a
	 * shell of Swt.
	 * 
	 * @param d
	 *            Display to use.
	 * @param nplots
	 *            number of plots.
	 */

	public PlotComposite(Display d, int nplots, int pref) {
		// Builds its own top-level shell and Draw; init then keeps this Draw.
		composite = new Shell(d);
		draw = new DrawSwtComposite(composite);
		init(nplots, true, pref);
	}

	/**
	 * Constructs a PlotComposite object to display the number of plots on a
	 * shell of Swt.
	 * 
	 * @param d
	 *            Display to use.
	 * @param nplots
	 *            number of plots.
	 * @param width
	 *            shell width in pixels.
	 * @param height
	 *            in shell height in pixels.
	 */
	public PlotComposite(Display d, int nplots, int pref, int width, int height) {
		// draw is still null here, so init creates the Draw for this shell.
		composite = new Shell(d);
		init(nplots, true, pref);
		composite.setSize(width, height);		
	}

	/**
	 * Constructs a PlotComposite object to display data in the given
	 * composite using the tiled layout.
	 * 
	 * @param comp
	 *            Composite to use.
	 * @param nplots
	 *            number of plots.
	 */

	public PlotComposite(Composite comp, int nplots, int pref) {
		composite = comp;
		init(nplots, true, pref);
	}

	/**
	 * Constructs a PlotComposite object to display data in the given
	 * composite.
	 * 
	 * @param comp
	 *            Composite to use.
	 * @param nplots
	 *            number of plots.
	 * @param tile_layout
	 *            true iff the tiled layout format required.
	 */

	public PlotComposite(Composite comp, int nplots, boolean tile_layout, int pref) {
		composite = comp;
		init(nplots, tile_layout, pref);
	}

	/**
	 * Constructs an empty PlotComposite.
	 */
	public PlotComposite() {
	}

	/**
	 * Get the SWT Composite in which this class draws.
	 * 
	 * @return the Composite
	 */
	public Composite getComposite() {
		return composite;
	}

	/**
	 * Updates the draw object with the current screen limits.
	 */
	public void updateScreenLimits() {
		draw.updateScreenLimits();
	}

	/**
	 * Gets the ith plot.
	 * 
	 * @param i
	 *            number of plot required.
	 * @return the plot.
	 */
	public PlotPort getPlot(int i) {
		// An index outside the list returns null.
		if (i >= 0 && i < plots.size())
			return plots.get(i);
		else
			return null;
	}

	/**
	 * Get the array of plots
	 * 
	 * @return the plots
	 */

	public ArrayList<PlotPort> getPlots() {
		// The live list is returned, so changes to it also change what the update thread and the
		// mouse handler walk through.
		return plots;
	}

	/**
	 * Allows the composite to be actively updated and responsive to user
	 * interaction.
	 */
	public void activate() {
		// Calling it again has no effect. Resize events are not received while inactive, so the
		// screen limits are refreshed here to match the composite's current size.
		if (active)
			return;
		active = true;
		if (dImage != null)
			dImage.setActive(true);
		addListeners();
		updateScreenLimits();
	}

	/**
	 * Causes the composite to stop updating and responding to user interaction.
	 * This is mainly useful when the composite's tab is not active
	 */
	public void deactivate() {
		// Besides removing the listeners, an open limits dialog is closed.
		if (!active)
			return;
		active = false;
		if (dImage != null)
			dImage.setActive(false);
		removeListeners();

		if (limitsShell != null && !limitsShell.isDisposed()) {
			// close fires shellClosed, which sets limitsShell to null, so the field is checked
			// again before dispose.
			limitsShell.close();
			if (limitsShell != null) {
				if (!limitsShell.isDisposed())
					limitsShell.dispose();
				limitsShell = null;
			}
		}
	}

	/**
	 * To dispose off the memory associated with this class.
	 */
	public synchronized void dispose() {

		// Releases the Draw, the dialog, the composite, the update thread and the image, in that
		// order; terminate only signals the thread to leave its loop.
		draw.dispose();

		if (limitsShell != null) {
			limitsShell.close();
		}

		if (!composite.isDisposed()) {
			composite.dispose();
		}

		if (updateThread != null) {
			updateThread.terminate();
		}

		if (dImage != null) {
			dImage.dispose();
		}

	}

	/**
	 * Renders every plot into an off-screen image the size of the composite by swapping each
	 * plot's Draw for a DrawSwtImage and then restoring it, so the screen drawing is left
	 * untouched.
	 */
	void menuPrint() {
		Display display = Display.getCurrent();
		try {
			Image image = new Image(Display.getCurrent(), composite.getSize().x,
					composite.getSize().y);
			DrawSwtImage draw = new DrawSwtImage(image);

			for (int i = 0; i < plots.size(); i++) {

				PlotPort p = plots.get(i);

				Draw oldDraw = p.getDraw();
				p.changeDraw(draw);
				p.drawAxes();
				p.drawAllData();
				p.changeDraw(oldDraw);
			}

			ImageData curImage = image.getImageData();

			PrintDialog dialog = new PrintDialog(composite.getShell(),
					SWT.NONE);
			PrinterData printerData = dialog.open();
			// Cancelling the print dialog ends the method without printing.
			if (printerData == null)
				return;
			Printer printer = new Printer(printerData);
			Point screenDPI = display.getDPI();
			Point printerDPI = printer.getDPI();
			// Integer division: a 600 dpi printer with a 96 dpi screen gives a factor of 6.
			int scaleFactor = printerDPI.x / screenDPI.x;
			Rectangle trim = printer.computeTrim(0, 0, 0, 0);

			if (printer.startJob("Plot Image")) {
				if (printer.startPage()) {
					GC gc = new GC(printer);

					// -1 means no pixel value is treated as transparent when the image is printed.
					curImage.transparentPixel = -1;
					Image printerImage = new Image(printer, curImage);
					gc.drawImage(printerImage, 0, 0,
							curImage.width,
							curImage.height, -trim.x,
							-trim.y, scaleFactor
									* curImage.width, scaleFactor
									* curImage.height);
					printerImage.dispose();
					gc.dispose();
					printer.endPage();
				}
				printer.endJob();
			}
			printer.dispose();
		} catch (SWTError e) {
			MessageBox box = new MessageBox(composite.getShell(), SWT.ICON_ERROR);
			box.setMessage("Printing error " + e.getMessage());
			box.open();
		}
	}

	/**
	 * Creates the File drop menu by attaching it to the given menu.
	 * 
	 * @param topMenu
	 *            the top menu to which the pulldown is added.
	 * @return the created pulldown.
	 */

	private Menu createFileMenu(Menu topMenu) {
		Menu menu = new Menu(topMenu);
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("&Save...\tCtrl+S");
		// MOD1 is Ctrl on most platforms and Command on macOS.
		item.setAccelerator(SWT.MOD1 + 'S');
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				menuSaveImage();
			}
		});
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("P&rint");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				menuPrint();
			}
		});
		
		return menu;
	}

	public void setMenu(Menu menu) {
		// Adds a cascade item labelled with title, holding Save and Print, and makes the menu the
		// composite's pop-up menu.
		MenuItem fileItem = new MenuItem(menu, SWT.CASCADE);
		fileItem.setText(title);
		fileItem.setMenu(createFileMenu(menu));
		composite.setMenu(menu);
	}

	/**
	 * Finds just the extension of a file.
	 * 
	 * @return the extension.
	 */

	private static String findExtension(String filename) {
		// Only the text after the last path separator is examined, and the extension is whatever
		// follows its last dot: plot.v2.png gives png, and plot gives the empty string.
		String fstart = filename.substring(filename.lastIndexOf(File.separatorChar) + 1);
		if (fstart.indexOf('.') == -1)
			return "";

		return fstart.substring(fstart.lastIndexOf('.') + 1);
	}

	/**
	 * Find the file type from the extension.
	 * 
	 * @param filename
	 *            name of file.
	 * @return type of file.
	 */

	private static int determineFileType(String filename) {
		// Returns the SWT image format constant for the extension, matched without regard to case,
		// or -1 if the extension is not supported.
		String ext = findExtension(filename);
		if (ext.equalsIgnoreCase("bmp")) {
			return SWT.IMAGE_BMP;
		} else if (ext.equalsIgnoreCase("gif")) {
			return SWT.IMAGE_GIF;
		} else if (ext.equalsIgnoreCase("ico")) {
			return SWT.IMAGE_ICO;
		} else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
			return SWT.IMAGE_JPEG;
		} else if (ext.equalsIgnoreCase("png")) {
			return SWT.IMAGE_PNG;
		} else {
			return -1;
		}
	}

	/** Name of last path used for saving. */
	private String lastPath;

	/** Name of last file used for saving. */
	private String fileName;

	/**
	 * Brings up a dialog to choose a file. The image is then saved to the file.
	 * 
	 */
	void menuSaveImage() {

		String filename;

		FileDialog fileChooser = new FileDialog(composite.getShell(),
				SWT.SAVE);
		// Starts in the folder used last; the folder is stored even when the dialog is cancelled.
		fileChooser.setFilterPath(lastPath);

		if (fileName != null)
			fileChooser.setFileName(fileName);

		fileChooser.setFilterExtensions(new String[] { "*.bmp", "*.gif",
				"*.ico", "*.jpg", "*.png" });
		fileChooser.setFilterNames(new String[] { "BMP (*.bmp)",
				"GIF (*.gif)", "ICO (*.ico)", "JPEG (*.jpg)", "PNG (*.png)", });
		filename = fileChooser.open();
		lastPath = fileChooser.getFilterPath();
		if (filename == null)
			return;

		int filetype = determineFileType(filename);
		// An unknown or missing extension is reported, and nothing is saved.
		if (filetype == -1) {
			MessageBox box = new MessageBox(composite.getShell(), SWT.ICON_ERROR);
			String ext = findExtension(filename);
			if (ext.length() == 0) {
				box.setMessage("Extension must be included in file name.");
			} else {
				box.setMessage("Unknown extension: " + ext);
			}
			box.open();

			return;
		}

		// An existing file is overwritten only after the user confirms.
		if (new File(filename).exists()) {
			if (UIWidgets.getResponse("Overwrite" + filename, composite.getShell()) == SWT.CANCEL)
				return;
		}

		// A wait cursor shows while the image is rendered and saved, and the finally block removes
		// and disposes it.
		Cursor waitCursor = new Cursor(Display.getCurrent(), SWT.CURSOR_WAIT);
		composite.setCursor(waitCursor);

		try {
			ImageLoader loader = new ImageLoader();

			Image image = new Image(Display.getCurrent(), composite.getSize().x,
					composite.getSize().y);
			DrawSwtImage draw = new DrawSwtImage(image);

			for (int i = 0; i < plots.size(); i++) {

				PlotPort p = plots.get(i);

				Draw oldDraw = p.getDraw();
				p.changeDraw(draw);
				p.drawAxes();
				p.drawAllData();
				p.changeDraw(oldDraw);
			}

			ImageData curImage = image.getImageData();

			// The image is saved as a single frame in the format chosen from the extension.
			loader.data = new ImageData[] { curImage };
			loader.save(filename, filetype);
			// GTK's image writer leaves an empty file, without an exception, for a format it
			// cannot write (GIF, ICO wider or taller than 256 pixels).
			if (new File(filename).length() == 0) {
				new File(filename).delete();
				throw new SWTException(SWT.ERROR_UNSUPPORTED_FORMAT);
			}

			// The file name is remembered only after a successful save, to pre-fill the next
			// dialog.
			fileName = filename;

		} catch (SWTException e) {
			// SWT exceptions while saving are shown to the user instead of being thrown.
			UIWidgets.displayError("Saving file " + filename, composite
					.getShell(), e);
		} finally {
			composite.setCursor(null);
			waitCursor.dispose();
		}

	}

	/**
	 * Creates the image once. Draw must be a DrawSwtGC and the composite must already have a menu
	 * set through setMenu, because an Image Palette submenu is added under every item whose text
	 * contains title.
	 */
	public void addImage() {

		if (dImage == null){

			dImage = new DataImage24bpp();
			dImage.setDraw((DrawSwtGC) draw);

			Menu menu = composite.getMenu();

			for (int i = 0; i < menu.getItemCount(); i++) {

				MenuItem item = menu.getItem(i);

				if (item.getText().contains(title)) {

					Menu menu2 = item.getMenu();

					MenuItem lutItem = new MenuItem(menu2, SWT.CASCADE);
					lutItem.setText("Image Palette");
					lutItem.setMenu(dImage.createLUTMenu(menu2));

				}

			}	
		}
	}

	/**
	 * Image shared with activate, deactivate and dispose; it stays null until addImage or getImage
	 * creates it.
	 */
	private DataImage dImage ;

	public DataImage getImage() {

		// Created on first request, so callers never get null unless addImage fails.
		if (dImage == null) {
			addImage();
		}	
		return dImage;
	}

}
