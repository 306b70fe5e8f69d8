/*
 * Shows a DataImage on an SWT canvas and turns mouse input on its plots into panning and zooming.
 * setupComposite creates the canvas, sends paint and resize events to the image, and disposes the
 * image along with the canvas. It also builds a pop-up menu for saving, printing, choosing the
 * look up table and configuring. The mouse listener finds the plot under the pointer and shifts or
 * scales that plot's Axis limits, then redraws the axes and updates the image. Saving and printing
 * both draw the image again, at canvas size, into an offscreen SWT Image through DrawSwtImage.
 */
package image;

import alriRex.DrawSwtImage;
import alriRex.PointDouble;

import java.io.File;

import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;

import plot.Axis;
import plot.PlotPort;

public class ImageComposite {
	
	Composite parent;
	Menu popUp;
	//image displayed in composite
	DataImage dImage;
	//canvas which displays image
	private Canvas canvas;
	//the canvas, or another composite containing a canvas
	protected Composite composite;

	//do nothing for now.
	public synchronized void drawAll(){
	 };
	 
	 /**
	  * Scales the requested axis window about its centre to pct percent, then clamps it to the
	  * data limits. Example: requested 0..10 with pct 80 gives centre 5 and width 8, so 1..9. A
	  * pct above 100 widens the window. The axis is changed only if a limit actually moved.
	  */
	 public void changeLimitsZoom(PlotPort p, Axis axis, int pct){
		 
		  double min   = axis.requestedAxisLimits.min;
		  double max   = axis.requestedAxisLimits.max;
		  double delta = max - min;
		  double center = min + delta/2.0;
		  delta *= pct;
		  delta /= 100.0;
		  min = center - delta/2.0;
		  max = center + delta/2.0;
	  
		  // Each end is clamped on its own, so a window wider than the data range is cut back to
		  // the data range.
		  if(min < axis.dataLimits.min)
			min = axis.dataLimits.min;
		  if(max > axis.dataLimits.max)
			max = axis.dataLimits.max;
	  
		  if(min != axis.requestedAxisLimits.min || max != axis.requestedAxisLimits.max){
			axis.setAxisLimits(min,max);
		  }
	  }
	 
	 /**
	  * Shifts the selected window by amt. The shift is applied only if the whole window stays
	  * inside the data limits, so a pan stops at the edge instead of shrinking the window.
	  * Example: selected 2..6, data 0..10, amt 5 gives 7..11, which is rejected and returns false.
	  */
	 public boolean changeLimitsAbsolute(Axis axis, double amt){
		 
		  if(amt == 0)
		  	return false;	  
		  
		  double min = axis.selectedAxisLimits.min;
		  double max = axis.selectedAxisLimits.max;
		  min += amt;
		  max += amt;

		  if(min >= axis.dataLimits.min && max <= axis.dataLimits.max){
			axis.setAxisLimits(min,max);
			return true;
		  }
		  return false;
	  }

	 public void changePlotLimitsAbsolute(PlotPort p, double x, double y){
		  // Because of short-circuit evaluation, y is not tried when the x shift succeeds. Callers
		  // in this class pass only one nonzero offset at a time.
		  if(changeLimitsAbsolute(p.xAxis,x) || changeLimitsAbsolute(p.yAxis,y)){
			p.drawAxes();
			this.dImage.update();
		  }
	  }
	 
	 //Listener for resizing, moving, and rescaling plots	 
	 Listener mouseListener = new Listener(){
		
		// Drag state: point is the last anchor pixel, plot is the plot being dragged, and the
		// flags say which axes a drag pans.
		Point point          = null;
		PlotPort plot        = null;
		boolean xChange      = false;
		boolean yChange      = false;
		// Scales are data units per screen pixel. The move thresholds are half a minor grid
		// interval.
		double xScale,yScale;
		double xmove,ymove;
		int zoomFactor;
		
		public void handleEvent(Event event){
			switch(event.type){
			case SWT.MouseDown:
				// The first element whose x axis area, y axis area or graph interior holds the
				// pointer wins. The loop returns at once if it meets an element that is not
				// ImageElementWithGraphics or has no plot. If nothing is hit, plot keeps the last
				// element's plot with both flags false, so later moves pan nothing.
				for(int i=0;i<dImage.elementArray.size();i++){
				    if(!(dImage.elementArray.get(i) instanceof ImageElementWithGraphics))
							return;
						plot = ((ImageElementWithGraphics)dImage.elementArray.get(i)).plotPort;
					    if(plot==null)								
							return;
					// Called before hit testing so that the plot's coordinate tests and
					// conversions use the image's screen drawing.
					plot.changeDraw(dImage.drawScreen);
					if(plot.xAxis.getChangeLimitsArea().contains(event.x,event.y)){
						point         = new Point(event.x,event.y);
						PointDouble p1 = plot.windowCoords(event.x,event.y);
	    				PointDouble p2 = plot.windowCoords(event.x+1,event.y+1);
	    			     
				    	// Data units per pixel are found by converting two pixels one step apart.
				    	// The y scale is negated on an inverted axis so a drag moves the data the
				    	// same way on screen.
				    	xScale        = p2.getXd() - p1.getXd();
				    	yScale        = p2.getYd() - p1.getYd();
				    	if(plot.yAxis.isInverted())
							yScale = -yScale;
						
						xChange       = true;
						yChange       = false; 	
				    	xmove         = plot.xAxis.minorGrid.interval/2.0;
						break;
					}
					else if(plot.yAxis.getChangeLimitsArea().contains(event.x,event.y)){
						point         = new Point(event.x,event.y);
						PointDouble p1 = plot.windowCoords(event.x,event.y);
	    				PointDouble p2 = plot.windowCoords(event.x+1,event.y+1);
	    			     
				    	xScale        = p2.getXd() - p1.getXd();
				    	yScale        = p2.getYd() - p1.getYd();
				    	if(plot.yAxis.isInverted())
							yScale = -yScale;
						
						xChange       = false;
						yChange       = true; 	
						ymove         = plot.yAxis.minorGrid.interval/2.0;
				
						break;
					}
					else if(plot.pointOnGraph(event.x,event.y)){
						point         = new Point(event.x,event.y);
						PointDouble p1 = plot.windowCoords(event.x,event.y);
	    				PointDouble p2 = plot.windowCoords(event.x+1,event.y+1);
	    			     
				    	xScale        = p2.getXd() - p1.getXd();
				    	yScale        = p2.getYd() - p1.getYd();
				    	if(plot.yAxis.isInverted())
							yScale = -yScale;
						
						xChange       = true;
						yChange       = true; 	
						ymove         = plot.yAxis.minorGrid.interval/2.0;
						xmove         = plot.xAxis.minorGrid.interval/2.0;
				
						break;
					}				
				}
				break;
			case SWT.MouseUp:
				for(int i=0;i<dImage.elementArray.size();i++){
					if(!(dImage.elementArray.get(i) instanceof ImageElementWithGraphics))
						return;
					plot = ((ImageElementWithGraphics)dImage.elementArray.get(i)).plotPort;
					if(plot==null)								
						return;
					plot.changeDraw(dImage.drawScreen);			
				}
				// Ends any drag whatever was pressed, so the next move does nothing until a new
				// MouseDown.
				point    = null;
				plot     = null;
				xChange  = false;
				yChange  = false;
				break;
			case SWT.MouseMove:
				if(plot==null)
					break;
				// Moves outside the graph and the axis areas are ignored, and the anchor is left where it was.
				if(!plot.pointOnGraph(event.x,event.y) && !plot.xAxis.getChangeLimitsArea().contains(event.x,event.y)
						&& !plot.yAxis.getChangeLimitsArea().contains(event.x,event.y))
					return;
    			plot.changeDraw(dImage.drawScreen);
	    		
	    		if(xChange)
	    			if(plot.xAxis.getChangeLimitsArea().contains(event.x,event.y) || plot.pointOnGraph(event.x,event.y)){
	    				// The anchor minus the pointer makes the content follow the cursor.
	    				// Example: xScale 0.1 and a minor grid of 1.0 give xmove 0.5, so the
	    				// limits shift once the pointer has moved 5 pixels. The anchor is then
	    				// reset, so panning goes in steps.
	    				int dx = point.x - event.x;    				
	    				if(Math.abs(xScale*dx) >= xmove){
	    					double x = xScale*dx;
    						double y = 0;	    					
    						changePlotLimitsAbsolute(plot, x, y);
    						point = new Point(event.x,event.y);    				
	    				}
	    			}
	    		if(yChange)
	    			if(plot.yAxis.getChangeLimitsArea().contains(event.x,event.y) || plot.pointOnGraph(event.x,event.y)){
	    				int dy = point.y - event.y;    				
	    				if(Math.abs(yScale*dy) >= ymove){
	    					double x = 0;
    						double y = yScale*dy;	    						
    						changePlotLimitsAbsolute(plot, x, y);
    						point = new Point(event.x,event.y);    				
	    				}
	    			}
	    		break;
	    	case SWT.MouseDoubleClick:
	    		for(int i=0;i<dImage.elementArray.size();i++){
					if(!(dImage.elementArray.get(i) instanceof ImageElementWithGraphics)){
						return;}
					plot = ((ImageElementWithGraphics)dImage.elementArray.get(i)).plotPort;
					if(plot == null)								
							return;
					plot.changeDraw(dImage.drawScreen);
					// A double click on either axis area stops the search, but the drag state is
					// cleared in every case.
					if(plot.xAxis.getChangeLimitsArea().contains(event.x,event.y) || plot.yAxis.getChangeLimitsArea().contains(event.x,event.y)){
	    				 break;
					}
				}
	    		point    = null;
	    		plot     = null;
	    		xChange  = false;
	    		yChange  = false;
	    		break;	    	    		
	    	case SWT.FocusIn:
	    		for(int i = 0; i < dImage.elementArray.size(); i++){
    			}
	    		break;
			case SWT.MouseWheel:
				// Each wheel notch changes the zoom by 5 percent. Example: count 3 gives 85, which
				// narrows the window and zooms in. Count -3 gives 115, which zooms out. The value
				// is floored at 0.
				zoomFactor = Math.max(0,100 - event.count * 5);
	    		for(int i = 0; i < dImage.elementArray.size(); i++){
					if(!(dImage.elementArray.get(i) instanceof ImageElementWithGraphics))
						return;
					plot = ((ImageElementWithGraphics)dImage.elementArray.get(i)).plotPort;
					if(plot == null)								
						return;
					plot.changeDraw(dImage.drawScreen);
					
					// Over an axis area only that axis zooms. Over the graph interior both axes
					// zoom. Plots not under the pointer are skipped.
					if(plot.xAxis.getChangeLimitsArea().contains(event.x,event.y)){
							changeLimitsZoom(plot,plot.xAxis,zoomFactor);							
						    plot.drawAxes();
					        dImage.update();
						    break;							    		
					}
					
					if(plot.yAxis.getChangeLimitsArea().contains(event.x,event.y)){
				    		changeLimitsZoom(plot,plot.yAxis,zoomFactor);				    		
						    plot.drawAxes();
					        dImage.update();
						    break;					    		
					}	
					
					if(!plot.pointOnGraph(event.x,event.y)){ 
						continue;
					}
					changeLimitsZoom(plot,plot.xAxis,zoomFactor);				    		
				    changeLimitsZoom(plot,plot.yAxis,zoomFactor);
				    plot.drawAxes();
			        dImage.update();
	    		}
	    		point    = null;
				plot     = null;
				xChange  = false;
				yChange  = false;
	    		break;
			default:
				break;
			}
		}
	};

	//listener that ignores all events
	Listener listener = new Listener(){
		public void handleEvent(Event event){
		}
	};
	 
	/**
	 * Only checks for disposal. activate and deactivate call this and removeListeners.
	 */
	protected void addListeners(){
		if(composite.isDisposed()) return;
	}
	
		
	protected void removeListeners(){
		if(composite.isDisposed()) return;
	}
	
	/**
	 * Canvas creation is guarded so an existing canvas is reused. NO_BACKGROUND stops SWT from
	 * clearing the canvas before dImage.redraw paints it.
	 */
	public void setupComposite(Composite parent){
		this.parent = parent;
		if(canvas == null){
			canvas = new Canvas(parent,SWT.NO_BACKGROUND);
			// The image is told its canvas before the menus are built, since createLUTMenu and the
			// paint listener depend on dImage.
			dImage.setComposite(canvas);
			canvas.addPaintListener(new PaintListener(){
				public void paintControl(PaintEvent event) {
					// On GTK 3 what the image's own GC draws inside a paint event is painted over, so
					// the drawing is done just after the event, as PlotComposite does (a disposed image
					// has no elements left to draw).
					event.display.asyncExec(new Runnable(){
						public void run(){
							dImage.redraw();
						}
					});
				}
			});				
		}		
		 popUp = new Menu(canvas.getShell(), SWT.POP_UP);
		 canvas.setMenu(popUp);
		 createMenuBar();
		 
		 canvas.addListener(SWT.Resize, new Listener(){
				public void handleEvent(Event e) {
					// Screen limits are updated before the redraw so the image is laid out for the
					// new canvas size.
					dImage.drawScreen.updateScreenLimits();
					dImage.redraw();
				}
			});
		 
		 canvas.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent event) {
				// Disposes the image when the canvas goes away. Clearing canvas makes a later
				// setupComposite create a new one.
				dispose();
				canvas = null;
			}			 
		});
	}
	
	/**
	 * dImage must be set before setupComposite, which uses it at once. composite is only known
	 * once the canvas exists.
	 */
	public ImageComposite(DataImage image, Composite comp){
		dImage = image;
		setupComposite(comp);
		composite = canvas;		
	}
	
	public Composite getComposite(){
		return composite;
	}
	
	public DataImage getImage(){
		return dImage;
	}
	
	public void activate(){
		dImage.setActive(true);
		addListeners();
	}
	
	public void deactivate(){
		// Also closes the image's configuration menu so it does not stay open for an inactive
		// image.
		dImage.setActive(false);
		dImage.closeConfigMenu();
		removeListeners();
	}
	
	public synchronized void dispose(){
		dImage.dispose();
	}
	
	public void update(){
		dImage.update();
	}
	
	/**
	 * Kept between saves so the dialog reopens in the last folder with the last saved name.
	 */
	private String lastPath;
	private String fileName;
	
	private static String findExtension(String filename){
		// Only text after the last path separator counts, so a dot in a folder name is ignored.
		// Example: a path ending in plot.PNG yields PNG. A name with no dot yields the empty
		// string.
		String fstart = filename.substring(filename.lastIndexOf(java.io.File.separatorChar)+1);
		if(fstart.indexOf('.') == -1) return "";
		return fstart.substring(fstart.lastIndexOf('.')+1);
	}
	
	/**
	 * Matching ignores case. Both jpg and jpeg map to JPEG. Any other extension returns -1, which
	 * saveImage treats as unsupported.
	 */
	private static int determineFileType(String filename){
		String ext = findExtension(filename);
		if(ext.equalsIgnoreCase("bmp"))
			return SWT.IMAGE_BMP;
		else if(ext.equalsIgnoreCase("gif"))
			return SWT.IMAGE_GIF;
		else if(ext.equalsIgnoreCase("ico"))
			return SWT.IMAGE_ICO;
		else if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
			return SWT.IMAGE_JPEG;
		else if(ext.equalsIgnoreCase("png"))
			return SWT.IMAGE_PNG;
		return -1;
	}
		
	private void saveImage()
	{
		// Create a file save dialog to locate the file to write to
		FileDialog fileChooser = new FileDialog(parent.getShell(), SWT.SAVE);
		// Set the initial filter path according to anything we might have saved
		// last
		fileChooser.setFilterPath(lastPath);
		if(fileName != null) fileChooser.setFileName(fileName);
		fileChooser.setFilterExtensions(new String[] { "*.bmp", "*.gif", "*.ico", "*.jpg", "*.png" });
		fileChooser.setFilterNames(new String[] { "BMP (*.bmp)", "GIF (*.gif)", "ICO (*.ico)", "JPEG (*.jpg)", "PNG (*.png)" });

		// Open the file save dialog
		String filename = fileChooser.open();
		// Save path
		lastPath = fileChooser.getFilterPath();

		// Did the user select a file?
		if (filename == null)
		{
			return;
		}
		// The file type comes from the typed extension, not from the selected filter, so a name
		// without a supported extension is refused with a message.
		int filetype = determineFileType(filename);
		if(filetype == -1){
			MessageBox box = new MessageBox(parent.getShell(), SWT.ICON_ERROR);
			String ext = findExtension(filename);
			if(ext.length() == 0) box.setMessage("Extension must be included in file name.");
			else box.setMessage("Unknown extension: " + ext);
			box.open();
			return;
		}
		
		// Check for possible overwrite
		File target = new File(filename);
		if (target.exists())
		{
			if (UIWidgets.getResponse("Overwrite" + filename, parent.getShell()) == SWT.CANCEL)
			{
				return;
			}
		}
		// Set the cursor corresponding to the request (undo in finally block)
		Cursor waitCursor = new Cursor(Display.getCurrent(), SWT.CURSOR_WAIT);
		// The finally block restores the cursor and disposes it on every path, including errors
		// and early returns in the try.
		canvas.setCursor(waitCursor);
		try
		{
			ImageLoader loader = new ImageLoader();
			// Get the image
			Image swtImage = new Image(Display.getCurrent(),canvas.getSize().x,canvas.getSize().y);
   		    DrawSwtImage draw = new DrawSwtImage(swtImage);
   		    dImage.redraw(draw);
			
		    ImageData curImage = swtImage.getImageData();
			restoreScreenDraw();
			swtImage.dispose();
			loader.data = new ImageData[] { curImage };
			// Save the image to file
			loader.save(filename, filetype);
			// Set only after a successful save, so a failed save leaves the previous default name.
			fileName = filename;
		}
		catch (SWTException e)
		{
			UIWidgets.displayError("Saving file " + filename, parent.getShell(), e);
			return;
		}
		finally
		{
			// Reset the cursor
			canvas.setCursor(null);
			waitCursor.dispose();
		}
	}
	
	
	

	private Menu createFileMenu()
	{
		Menu bar = popUp;
		
		// create the file menu
		Menu menu = new Menu(bar);
		MenuItem item = new MenuItem(menu, SWT.CASCADE);
		item.setText("&Save...\tCtrl+S");
		// MOD1 is Ctrl on most platforms and Command on macOS. The text after the tab is only the
		// label.
		item.setAccelerator(SWT.MOD1 + 'S');
		item.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				saveImage();
			}
		});
		
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("P&rint");
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				menuPrint();
			}
		});
		return menu;
	}
	
	

	/** Create the items of the pop-up menu. */
	private void createMenuBar(){		
		// Create the top level menu bar
		Menu bar = popUp;
		// File menu
		MenuItem fileItem = new MenuItem(bar, SWT.CASCADE);
		fileItem.setText("&File");
		fileItem.setMenu(createFileMenu());
		// LUT menu
		MenuItem item = new MenuItem(bar, SWT.CASCADE);
		item.setText("&Look Up Table");
		// The look up table submenu is built by the image itself, which owns the colour mapping.
		item.setMenu(dImage.createLUTMenu(bar));
		
		MenuItem configItem = new MenuItem(bar, SWT.CASCADE);
		configItem.setText("&Configure");
		configItem.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){					
					dImage.openConfigMenu();
				}			
		});			

		
	}
	
	/** The elements' plots drew on the off-screen image; they go back to the screen before it is disposed. */
	private void restoreScreenDraw() {
		for (int i = 0; i < dImage.elementArray.size(); i++)
			if (dImage.elementArray.get(i) instanceof ImageElementWithGraphics
					&& ((ImageElementWithGraphics)dImage.elementArray.get(i)).plotPort != null)
				((ImageElementWithGraphics)dImage.elementArray.get(i)).plotPort.changeDraw(dImage.drawScreen);
	}

	void menuPrint() {
		Display display = Display.getCurrent();

		try{
			// The image is drawn before the dialog opens, so printing captures the canvas as it
			// was when Print was chosen.
			Image swtImage = new Image(Display.getCurrent(),canvas.getSize().x,canvas.getSize().y);
   		    DrawSwtImage draw = new DrawSwtImage(swtImage);
   		    dImage.redraw(draw);			
		    ImageData curImage = swtImage.getImageData();		
		
		
			restoreScreenDraw();
			swtImage.dispose();
			PrintDialog dialog = new PrintDialog(parent.getShell(), SWT.NULL);
			PrinterData printerData = dialog.open();
			
			// A null result means the user cancelled printing.
			if (printerData == null) return;
			Printer printer = new Printer(printerData);
			Point screenDPI = display.getDPI();
			Point printerDPI = printer.getDPI();
			// Integer division makes each screen pixel a whole number of printer dots. Example:
			// 600 and 96 DPI give 6, not 6.25.
			int scaleFactor = printerDPI.x / screenDPI.x;
			Rectangle trim = printer.computeTrim(0, 0, 0, 0);
			if (printer.startJob("Example Viewer Image")){ 
				if(printer.startPage()){
					GC gc = new GC(printer);					
					// No pixel is treated as transparent, so every pixel is printed.
					curImage.transparentPixel = -1;
					Image printerImage = new Image(printer, curImage);
					// Offsetting by the negative trim lines the image's origin up with the page's
					// top-left corner.
					gc.drawImage(printerImage, 0, 0, curImage.width, curImage.height, -trim.x, -trim.y, scaleFactor*curImage.width, scaleFactor*curImage.height);
					printerImage.dispose();
					gc.dispose();
					printer.endPage();
				}
				printer.endJob();
			}
			printer.dispose();
		}catch(SWTError e){
			MessageBox box = new MessageBox(parent.getShell(), SWT.ICON_ERROR);
			box.setMessage("Printing error "+e.getMessage());
			box.open();
		}
	}		
	
}
