package plot;

import data.DataArray;
import data.DataBlock;

import alriRex.Colour;
import alriRex.Draw;
import alriRex.DrawDoubleBufferedViewport;
import alriRex.DrawSwtGC;
import alriRex.Extent;
import alriRex.Point;
import alriRex.PointDouble;
import alriRex.PointInt;

import image.DataArrayImageElement;
import image.ImageElementWithGraphics;

import java.util.ArrayList;

public class PlotPort {
    
    // data
	alriRex.Error err;
    private Draw draw;          // draw-object
    private boolean scopeDraw;  // updated drawing for quick scoping?
    private boolean legendVisible = false;  // Show a legend.
    private boolean printLabels = true;     // Print viewport labels.

    private ArrayList<Line> lineData;
    public XAxis xAxis;
    public YAxis yAxis;
    private Colour frameColour; // viewport colour
    private Colour backColour;  // view background colour.  Also axis labels color...
    private Colour graphBackColour; // Colour of graph, i.e. not axes, title, or labels.
    private Colour graphForeColour; // Colour of main foreground...
    private String mainTitle;   // title string
    private Colour titleColour;
    private Extent fullView;    // full viewport
    private boolean clearViewport;
    private Extent graphView;   // graph viewport
    DrawDoubleBufferedViewport drawView;
    private Object associatedObject;
    PlotComposite pComp;        // The plot composite this is associated with.

    /**
     * Associate an object to this plot port.  Occasionally handy to have a plot port associated with an Object.
     * @param obj   Object to associate this plot port with.
     */
    public void associate(Object obj) {
        associatedObject = obj;
    }
    /**
     * Return the associated object if one exists.
     * @return  The associated object.
     */
    public Object getAssociated() {
        return associatedObject;
    }
    /**
     * Return the PlotComposite that contains this PlotPort.
     * @return  Gets the plot composite for this plot port.
     */
    public PlotComposite getPlotComposite() {
    	return pComp;
    }
    /**
     * Set the plot composite associated with this plot port.
     * @param pComp The plot composite associated with this plot port.
     */
    public void setPlotComposite(PlotComposite pComp) {
    	this.pComp = pComp;
    }
    /**
     * Update the full viewport, i.e. area for PlotPort, from the draw object's normalized viewport.
     */
    public void updateViewport() {
         fullView = draw.getNormalizedViewport();
    }
    /**
     * Set the viewport within an existing PlotComposite.  All values should be between (0,1.0).  x2 > x1 must follow; same for y2 and y1.
     * @param x1  X location of start of viewport, lower left corner.
     * @param y1  Y location of start of viewport, lower left corner.
     * @param x2  X location of end of viewport, top right corner.
     * @param y2  Y location of end of viewport, top right corner.
     */
    public void setViewport(double x1, double y1, double x2, double y2) {
    	if(x1 >= 0 && x1 <= 1.0 && x2 >= 0 && x2 <= 1.0 && y1 >= 0 && y1 <= 1.0 && y2 >= 0 && y2 <= 1.0) {
    	    fullView = new Extent(new PointDouble(x1,y1), new PointDouble(x2,y2));
    	}
    }
    /**
     * Create a new PlotPort with specified Draw.
     * @param d device 
     */
    public PlotPort (Draw d) {
        draw = d;
        disposed = false;
        lineData = new ArrayList<Line>();
        err =  new alriRex.Error();
        xAxis = new XAxis();
        yAxis = new YAxis();
        frameColour = Colour.YELLOW;
        backColour = Colour.WHITE;
        graphBackColour = Colour.DARK_GRAY;
        graphForeColour = Colour.WHITE;
        mainTitle = "";
        titleColour = Colour.BLUE;
        graphView = new Extent (0.0,0.0,1.0,1.0);  // start off with something...
        updateViewport();
        xAxis.setAutoScale(true);
        yAxis.setAutoScale(true);
        clearViewport = true;
        drawView = null;
    }
    /**
     * Set the title colour.
     * @param colour  Colour for title.
     */
    public void setTitleColour(Colour colour) {
    	titleColour = colour;
    }
    /**
     * Changes draw.
     * @param d new device
     */
    public void changeDraw(Draw d) {
        draw = d;
    }
    /**
     * Set the draw window to the active window size.
     * @return success
     */
    public boolean setActiveWindow() {
        draw.setViewport (graphView);
        double xmin = xAxis.getGraphMin ();
        double xmax = xAxis.getGraphMax ();
        double ymin = yAxis.getGraphMin ();
        double ymax = yAxis.getGraphMax ();
        if (yAxis.isInverted()) {
            draw.setWindow (xmin, ymax, xmax, ymin);
        }
        else {
            draw.setWindow (xmin, ymin, xmax, ymax);
        }
        return true;
    }
    /**
     * Set title.
     * @param title  String containing title.
     */
    public void setTitle (String title) {
        mainTitle = title;
    }
    /**
     * Get the title string.
     * @return The main plot title.
     */
    public String getTitle() {
    	return mainTitle;
    }
    /**
     * Set the colours for the graph frame the view background and the graph background.
     * @param FrameColour Colour of the frame.
     * @param BackColour Colour of the view background.
     * @param graphBackColour Background colour of the graph area.
     * @param graphForeColour Foreground colour of the graph area.
     */
    public void setGraphColours (Colour FrameColour, Colour BackColour, Colour graphBackColour, Colour graphForeColour) {
        frameColour = FrameColour;
        backColour = BackColour;
        this.graphBackColour = graphBackColour;
        this.graphForeColour = graphForeColour;
    }
    /**
     * Calculate full viewport to graph viewport offsets.  This depends on the size of the fonts, axes labels, etc.
     * @return  An Extent containing the total offsets; offsets from fullViewport edges coordinates.
     */
    public Extent dataViewportOffset() {
        Point ch_size = draw.getTextSize ("W");
        Point minp = draw.getMinPixelChange();
        int x_tic = xAxis.majorGrid.ticLength / 2;
        int y_tic = yAxis.majorGrid.ticLength / 2;
        int num_dec = yAxis.numDecimals;
        int dy1, dy2, dx1, dx2;
        if (xAxis.isOnBottom()) {
            if (legendVisible) {
                dy1 = (int) ((x_tic + 8) * minp.getYi() + 3.25 * ch_size.getYi());
                dy2 = 2 + ch_size.getYi();
            }
            else {
                dy1 = (int) ((x_tic + 8) * minp.getYi() + 1.5 * ch_size.getYi() + 1.0);
                dy2 = 2 + ch_size.getYi(); 
            }
        }
        else {
            if (legendVisible) {
                dy1 = (int) (0.75 * ch_size.getYi());
                dy2 = (int) (ch_size.getYi() + (x_tic + 8) * minp.getYi() + 3.25 * ch_size.getYi());
            }
            else {
                dy1 = (int) (0.75 * ch_size.getYi());
                dy2 = ch_size.getYi() + (x_tic + 8) * minp.getYi() + ch_size.getYi();
            }
        }
        dx1 = (int) ((y_tic + 2) * minp.getXi() + (num_dec + 1.5) * ch_size.getXi()+ch_size.getYi());
        dx2 = (num_dec + 3) * ch_size.getXi() / 2;
        return new Extent (dx1, dy1, dx2, dy2);
    }
    /**
     * Find the device coordinates of the viewport.  This is the active window of the plot area.
     * @return  An Extent giving the active window of the plot area in device coordinates.
     */
    public Extent dataLimitViewport() {
        setActiveWindow ();
        PointInt ps = draw.windowToDevice (xAxis.dataLimits.min, yAxis.dataLimits.min);
        PointInt pe = draw.windowToDevice (xAxis.dataLimits.max, yAxis.dataLimits.max);
        return new Extent (ps.getXi (), ps.getYi (), pe.getXi (), pe.getYi ());
    }
    /**
     * Find the device coordinates of a region of the viewport.  This is the active window of the plot area.
     * @param xmin Minimum x value to find.
     * @param ymin Minimum y value to find.
     * @param xmax Maximum x value to find.
     * @param ymax Maximum y value to find.
     * @return  An Extent giving the requested region of the plot area in device coordinates.
     */
    public Extent dataLimitViewport(double xmin, double ymin, double xmax, double ymax) {
        setActiveWindow ();
        PointInt ps = draw.windowToDevice (xmin, ymin);
        PointInt pe = draw.windowToDevice (xmax, ymax);
        return new Extent (ps.getXi (), ps.getYi (), pe.getXi (), pe.getYi ());
    }
    /**
     * Return the full viewport for this PlotPort in normalized these coordintes, i.e. (0-1,0-1)
     * @return full viewport for this PlotPort.
     */
    public Extent getFullViewport() {
    	return fullView;
    }
    /**
     * Return the graph viewport for this PlotPort.  This is the window in which the data lines and labels are plotted.
     * @return graph viewport
     */
    public Extent getGraphViewport() {
    	return graphView;
    }
    public Extent getGraphViewportDevice() {
    	setActiveWindow();
    	return draw.getDeviceViewport();
    }
    public void clearAxesViewport(boolean clear_view) {
        clearViewport = clear_view;
    }
    public void setScopeDraw (boolean scope) {
        scopeDraw = scope;
    }
    private void setGraphViewport() {
        draw.setViewport (fullView);
        draw.setBackground (backColour);
        Extent vd = draw.getDeviceViewport ();
        if (clearViewport) {
            draw.clearViewport();
        }
        Extent dv = dataViewportOffset ();
        if ((2 * dv.end.getXi ()) > (vd.end.getXi () - vd.start.getXi ()) || (2 * dv.start.getXi ()) > (vd.end.getXi () - vd.start.getXi ())) {
        	err.set("X viewport dimensions too small to display graph.", alriRex.Error.Type.WARNING);
        }
        if ((2 * dv.end.getYi ()) > (vd.end.getYi () - vd.start.getYi ()) || (2 * dv.start.getYi ()) > (vd.end.getYi () - vd.start.getYi ())) {
        	err.set("Y viewport dimensions too small to display graph.", alriRex.Error.Type.WARNING);
        }
        double x1 = fullView.start.getXd () + (float)dv.start.getXi () * (fullView.end.getXd () - 
        		fullView.start.getXd ()) / (float)(vd.end.getXi () - vd.start.getXi ());
        double x2 = fullView.end.getXd () - (float)dv.end.getXi () * (fullView.end.getXd () - 
        		fullView.start.getXd ()) / (float)(vd.end.getXi () - vd.start.getXi ());
        double y1 = fullView.start.getYd () + dv.start.getYi () * (fullView.end.getYd () - 
        		fullView.start.getYd ()) / (float)(vd.end.getYi () - vd.start.getYi ());
        double y2 = fullView.end.getYd () - dv.end.getYi () * (fullView.end.getYd () - 
        		fullView.start.getYd ()) / (float)(vd.end.getYi () - vd.start.getYi ());
        graphView.set (x1, y1, x2, y2);
        draw.setViewport (graphView);
        if (clearViewport) { 
        	draw.setBackground (graphBackColour);
        	draw.setColour(graphForeColour);
        	draw.fillViewportGradient();
        }
        draw.setBackground (backColour);
        if (!scopeDraw) {
            for (int i = 0; i < lineData.size(); i++) {
                lineData.get(i).clearScopeLine ();
            }
        }
    }
    /**
     * Check if a passed in value is on the graph area.
     * @param x  Graph area device x coordinate to check.
     * @param y  Graph area device y coordinate to check.
     * @return   True if that coordinate is on the graph area.
     */
    public boolean pointOnGraph(int x, int y) {
    	if(graphDeviceArea != null) {
            return graphDeviceArea.contains(x, y);
        }
    	else {
    		return false;
    	}
    }
    /**
     * Find window coordinates of the plot area coordinate.
     * @param x  Xd coordinate.
     * @param y  Yd coordinate.
     * @return Window coordinate of the plot area coordinate.
     */
    public PointDouble windowCoords(int x, int y) {
    	setActiveWindow();
        draw.setViewport(graphView);
        PointDouble p = draw.deviceToWindow(new PointInt(x,y));
        if(xAxis.type == Axis.Type.LOG) {
        	p.setXd(Math.pow(xAxis.getLogBase(),p.getXd()));
        }
        if(yAxis.type == Axis.Type.LOG) {
        	p.setYd(Math.pow(yAxis.getLogBase(),p.getYd()));
        }
        return p;
    }
    /**
     * Find device coordinates for the given plot area coordinate.
     * @param x  Plot window to be found x coordinate.
     * @param y  Plot window to be found y coordinate.
     * @return device coordinate of the given plot area coordinate.
     */
    public PointInt deviceCoords(double x, double y) {
    	setActiveWindow();
        draw.setViewport(graphView);
        if (xAxis.type == Axis.Type.LOG) {
            x = xAxis.log(x);
        }
        if (yAxis.type == Axis.Type.LOG) {
            y = yAxis.log(y);
        }
        return draw.windowToDevice(x,y);
    }
    
    /**
     * Set if the x axis should be auto-scaled.
     * @param b True if the x-axis should be auto-scaled.
     */
    public void setXAutoScale(boolean b) {
        xAxis.setAutoScale(b);
    }
    /**
     * Set if the y axis should be auto-scaled.
     * @param b True if the y-axis should be auto-scaled.
     */
    public void setYAutoScale(boolean b) {
    	yAxis.setAutoScale(b);
    }
    /**
     * Get the data type associated with the x axis.
     * @return  Data type associated with the x axis.
     */
    public DataArray.eDataType getXDataType() {
    	if(lineData.size() > 0) {
    		return lineData.get(0).xData.dataType;
    	}    	
    	else {
    		return null;
    	}
    }
    /**
     * Get the data type associated with the y axis.
     * @return  Data type associated with the y axis.
     */
    public DataArray.eDataType getYDataType() {
    	if(lineData.size() > 0) {
    		return lineData.get(0).yData.dataType;
    	}    	
    	else {
    		return null;
    	}
    }
    private void findLimits () {
        double x2, x1, y1, y2;
        double xmax = 0, xmin= 0, ymax = 0, ymin = 0;
        if (lineData.size() == 0) return;
        if (xAxis.type == Axis.Type.LOG) {
            xmax = lineData.get(0).xData.findMaxGtZero();
            xmin = lineData.get(0).xData.findMinGtZero();
        }
        else {
            xmax = lineData.get(0).xData.findMax();
            xmin = lineData.get(0).xData.findMin();
        }
        if (yAxis.type == Axis.Type.LOG) {
            ymax = lineData.get(0).yData.findMaxGtZero();
            ymin = lineData.get(0).yData.findMinGtZero();
        }
        else {
            ymax = lineData.get(0).yData.findMax();
            ymin = lineData.get(0).yData.findMin();
        }
        for (int i = 1; i < lineData.size(); i++) {
            if (lineData.get(i).IsVisible () == true && lineData.get(i).IsOpen () == true) {
                if (xAxis.getAutoScale ()) {
                    if (xAxis.type == Axis.Type.LOG) {
                        x2 = lineData.get(i).xData.findMaxGtZero();
                        x1 = lineData.get(i).xData.findMinGtZero();
                    } 
                    else {
                        x2 = lineData.get(i).xData.findMax();
                        x1 = lineData.get(i).xData.findMin();
                    }
                    
                    if (x2 > xmax) xmax = x2;
                    if (x1 < xmin) xmin = x1;
                }
                
                if (yAxis.getAutoScale ()) {
                    if (yAxis.type == Axis.Type.LOG) {
                        y2 = lineData.get(i).yData.findMaxGtZero();
                        y1 = lineData.get(i).yData.findMinGtZero();
                    } 
                    else {
                        y2 = lineData.get(i).yData.findMax();
                        y1 = lineData.get(i).yData.findMin();
                    }
                    if (y2 > ymax) ymax = y2;
                    if (y1 < ymin) ymin = y1;
                }
            }
        }
        if (xAxis.getAutoScale()) {
        	if(xAxis.type == Axis.Type.LOG) {
        		if(xmax <= 0.0) {
        			xmax = 1.0;
        		}
                if(xmin <= 0.0) {
                	xmin = xmax * 1.0e-16;
                }
        	}
            xAxis.setDataLimits(xmin, xmax);
        }
        if (yAxis.getAutoScale()) {
        	if(yAxis.type == Axis.Type.LOG) {
        		if(ymax <= 0.0) {
        			ymax = 1.0;
        		}
                if(ymin <= 0.0) {
                	ymin = ymax * 1.0e-16;
                }
        	}
            yAxis.setDataLimits(ymin,ymax);
        }
    }
    
    public void setLimits(double xmin, double xmax, double ymin, double ymax) {
        xAxis.setDataLimits(xmin,xmax);
        yAxis.setDataLimits(ymin,ymax);
    }
    private boolean frameGraph = true;
    private boolean frameView = true;
    public void setFrame(boolean graph, boolean view) {
    	frameGraph = graph;
    	frameView = view;
    }
    /**
     * Draw the axes and labels.
     */
    public void drawAxes() {
        if (xAxis.getAutoScale() || yAxis.getAutoScale()) findLimits ();
        if (drawView!=null) { drawView.dispose(); drawView = null; }
        setGraphViewport ();
        draw.setViewport (fullView);
        draw.setLineWidth (2);
        if(frameGraph) {
        	draw.setColour (frameColour);
        	draw.frameViewport ();
        }
        if (legendVisible == true) {
            draw.setViewport (fullView);
            draw.setWindow (0.0, 0.0, 1.0, 1.0);
            if (yAxis.isInverted ()) draw.moveAbs (0.0, 1.0);
            else draw.moveAbs (0.0, 0.0);
            PointInt pc = draw.inqGraphCursor ();
            PointInt p = new PointInt (0, 0);
            pc.setXi (pc.getXi() -3);
            for (int l = 0; l < lineData.size(); l = l + 1) {
                if (l % 2 == 0) {
                    pc.setXi(pc.getXi() + p.getXi() + 5);
                }
                p = draw.getTextSize (lineData.get(l).label);
                draw.moveAbs (pc);
                if (yAxis.isInverted ()) {
                    draw.moveRel (0, (int)((l % 2 + 1.25) * (0.8 * p.getYi()) + 6));
                }
                else {
                    draw.moveRel (0, (int)((l % 2 - 2) * (0.8 * p.getYi()) + 4));
                }
                draw.setBackground (backColour);
                lineData.get(l).setNumber(l);
                lineData.get(l).drawLegend (draw);
            }
        }
        draw.setBackground (backColour);
        xAxis.draw(draw,fullView,graphView);
        yAxis.draw(draw,fullView,graphView);
        draw.setViewport (fullView);
        draw.turnClippingOff ();
        if(frameView) { 
        	draw.setLineWidth (2);
        	draw.setColour(frameColour);
        	draw.frameViewport();
        }
        if(printLabels) {
        	PointInt text = new PointInt();
        	PointInt text_size = new PointInt();
        	draw.inqTextDimensions (text, text_size);
        	draw.setText (1, 1, Draw.TextDirectionC.HORIZONTAL);
        	draw.setTextJustification (Draw.TextJustC.CENTER, Draw.TextJustC.BOTTOM);
        	draw.setViewport (graphView.start.getXd(), fullView.start.getYd(), graphView.end.getXd(), fullView.end.getYd());
        	draw.moveAbs (0.5, 1.0);
        	draw.moveTextGraph();
        	draw.moveTextRel (0, (text_size.getYi() + 2));
        	draw.turnClippingOff ();
        	draw.setColour (titleColour);
        	draw.graphicsString(mainTitle);
        }
        draw.setViewport (graphView);
        if (yAxis.isInverted ()) {
            draw.setWindow (xAxis.getGraphMin (), yAxis.getGraphMax (), xAxis.getGraphMax (), yAxis.getGraphMin ());
        }
        else {
        	draw.setWindow (xAxis.getGraphMin (), yAxis.getGraphMin (), xAxis.getGraphMax (), yAxis.getGraphMax ());
        }
        draw.setLineType (3);
        if (yAxis.isMark) {
            draw.setColour (yAxis.getMarkColour());
            draw.moveAbs (xAxis.getGraphMin(), yAxis.markValue);
            yAxis.markArea.start = draw.inqGraphCursor ();
            ((PointInt) yAxis.markArea.start).add(0,10);
            draw.lineAbs (xAxis.getGraphMax(), yAxis.markValue);
            yAxis.markArea.end = draw.inqGraphCursor ();
            ((PointInt) yAxis.markArea.end).add(0,-10);
        }
        if (xAxis.isMark) {
        	draw.setColour (xAxis.getMarkColour());
        	draw.moveAbs (xAxis.markValue, yAxis.getGraphMin());
            xAxis.markArea.start = draw.inqGraphCursor ();
            ((PointInt) xAxis.markArea.start).add(-10,0);
        	draw.lineAbs (xAxis.markValue, yAxis.getGraphMax());
            xAxis.markArea.end = draw.inqGraphCursor ();
            ((PointInt) xAxis.markArea.end).add(10,0);
        }
        draw.flush();
        draw.setViewport(graphView);
        graphDeviceArea = draw.windowDeviceCoords(); // Just the graph area in device.  Not including axes, labels, etc.
        if (scopeDraw) { 
        	drawView = new DrawDoubleBufferedViewport (draw);
        }
        if(arrayImageElement != null) {
            arrayImageElement.update();
        	arrayImageElement.drawData((DrawSwtGC)draw);
        	arrayImageElement.draw((DrawSwtGC)draw);
        }
    }
    /**
     * This is for determining if just the graph area is in focus...
     */
    private Extent graphDeviceArea;
    /**
     * Turn printing the axes labels on.  This is useful if the axes are fixed. 
     * @param on If the labels should be printed.
     */
    public void setPrintLabels(boolean on) {
    	printLabels = on;
    	xAxis.printLabels = on;
    	yAxis.printLabels = on;
    }
    /**
     * Draw a specific data line
     * @param line  Index of line to draw.
     * @param draw  Draw object used for the plotting window.
     */
    public void drawLine (int line, Draw draw) {
        if (line < 0 || line >= lineData.size()) return;
        if (draw == null) return;
        if (yAxis.isInverted ()) {
            draw.setWindow (xAxis.getGraphMin (), yAxis.getGraphMax (), xAxis.getGraphMax (), yAxis.getGraphMin ());
        }
        else {
        	draw.setWindow (xAxis.getGraphMin (), yAxis.getGraphMin (), xAxis.getGraphMax (), yAxis.getGraphMax ());
        }
        lineData.get(line).draw(draw,xAxis,yAxis,pauseData);
    }
    private boolean pauseData = false;
    public void pauseData(boolean on) {
    	pauseData = on;
    	if(arrayImageElement != null) {
    	  arrayImageElement.pauseData(on);
    	}
    }
    /**
     * Plot all the data.
     */
    public void drawAllData () {
        draw.setViewport (graphView);
        if(arrayImageElement != null) {
        	if(!pauseData) {
                arrayImageElement.update();
        	}
        	arrayImageElement.drawData((DrawSwtGC)draw);
        }
        if (lineData.size() > 0) {
            if (drawView != null) {
                drawView.drawBackground ();  
                for (int i = 0; i < lineData.size(); i++) {
                    drawLine (i, drawView.getDraw ());
                }
                drawView.flush ();
            }
            else {
                for (int i = 0; i < lineData.size(); i++) {
                    drawLine (i, draw);
                }
            }
        }
    }
    /**
     * Turn the data line labels and symbols on or off.
     * @param b True if the labels and symbols should be drawn.
     */
    public void setLegendVisible(boolean b) {
        legendVisible = b;
        for(int i = 0; i < lineData.size(); i++) {
            lineData.get(i).setLegendVisible(b);
        }    
    }
    /**
     * Turn data line statistics on or off.
     * @param b True if the statistics should be printed.
     */
    public void displayStatistics(boolean b) {
        for(int i = 0; i < lineData.size(); i++) {
            lineData.get(i).setStatistics(b);
        }
    }
    /**
     * For a given index, get the reference to the Line object of that index.
     * @param l Index to find reference to the Line object for.
     * @return The Line object reference.
     */
    public Line getLine(int l) {
    	if(l < 0 || l >= lineData.size()) {
    		return null;
    	}
        return lineData.get(l);
    }
    /**
     * Check if any of the lines are selected at the given device coordinate.  The first selected line is returned.
     * @param x Device x-coordinate to check for.
     * @param y Device y-coordinate to check for.
     * @return The Line object of the line that is selected.
     */
    public Line lineSelected(int x, int y) {
        for(int l = 0; l < lineData.size(); l++) {
            if(lineData.get(l).isSelected(x,y)) {
                return lineData.get(l);
            }
        }
        return null;
    }
    /**
     * Add a line to the plot port.
     * @return  Line object added.
     */
    public Line addLine() {
    	Line line = new Line();
        lineData.add(line);
        line.setLegendVisible(legendVisible); 
        return line;
    }
    public void dispose() {
        if (drawView != null) {
            drawView.dispose();
            drawView = null;
            disposed = true;
        }
    }
    boolean disposed; 
    public boolean isDisposed() { return disposed;}
    public Draw getDraw() {return draw;}
    public DataArrayImageElement arrayImageElement;
    /**
     * Add 3-D image data to the plot port.  Very simple implementation.
     * @param data  Images in z axis plane.  Must be same size as the of x and y axes.
     * @param xData Can be null if plain index 0 to n-1.
     * @param yData Can be null if plain index 0 to m-1.
     * @param cfg Image configuration.
     * @param zAxis Z axis with constants such as min/max, etc.
     */
    public void addImageData(DataArray[] data, DataArray xData, DataArray yData, ImageElementWithGraphics.Config cfg, DataBlock.Axis zAxis) {
    	if(arrayImageElement == null) {
            DataArrayImageElement el = new DataArrayImageElement(pComp.getImage(),data,xData,yData);
            arrayImageElement = el;
            pComp.getImage().addElement(arrayImageElement);
            arrayImageElement.setPlotPort(this);
    	}
    	else {
            arrayImageElement.setData(data,xData,yData);
    	}
    	arrayImageElement.setConfig(cfg);
        arrayImageElement.setMax(zAxis.max);
        arrayImageElement.setMin(zAxis.min);
     	arrayImageElement.setName(cfg.plotConfig.name);
     	arrayImageElement.setUnits(zAxis.units);
    }
}
