/*
 * Holds one plotted series as a pair of DataArray objects for x and y, together with its style,
 * legend and statistics settings, and renders it through a Draw object. A line is opened either
 * with arrays it allocates itself (open) or with arrays supplied by the caller or by a DataProcess
 * (openExternal), and close disposes whatever arrays it currently holds. draw runs the optional
 * processor, copies the data under lock, maps each point through the device scales (taking logs
 * for log axes), and draws symbols and a polyline. It then optionally calls drawStatistics, which
 * works on those same copies. The last point array drawn is kept in scopeLine, so that in scope
 * mode the previous trace can be XOR-drawn again to remove it before the new trace goes on.
 */
package plot;

import data.CountData;
import data.DataArray;

import alriRex.Colour;
import alriRex.Draw;
import alriRex.Extent;
import alriRex.PointInt;
import alriRex.WinScale;

import java.text.DecimalFormat;

import processing.DataProcess;

public class Line {

    /**
     * Gates the drawStatistics call at the end of draw, and is checked again inside drawStatistics
     * itself.
     */
    boolean          displayStats = true;

    public String    label;

    private boolean  visible;
    /**
     * Set by open and openExternal and cleared by close; setStyle, setSymbol and setLineVisible
     * refuse to act while it is false, and open uses it to decide whether existing arrays must be
     * disposed first.
     */
    private boolean  open;
    private boolean  legendVisible;
    private Colour   colour;
    private String   symbol;
    private Colour   symbolColour; // symbol colour.
    private boolean  plotSymbol; // draw a symbol at each point?
    private boolean  connectLines; // join the points?
    private int      lineWidth;

    /**
     * When non-null, draw calls process() on every frame and takes xData, yData and compress from
     * it, overriding any values set directly.
     */
    public DataProcess processor; // optional calculation of the lines data.
    public DataArray xData;
    private int              lineType;
    public DataArray         yData;

    /**
     * Count of points actually drawn; it is recomputed on each unpaused draw, clipped to the copy
     * lengths, and used by calcStats as its divisor.
     */
    private long             numPoints;
    /**
     * When true and not in scope mode, the line and its symbols are painted in the background
     * colour instead of their own colours.
     */
    private boolean          erase;
    /**
     * Scope mode draws with XOR, so redrawing the previous trace removes it before the new one is
     * drawn.
     */
    private boolean          scopeDraw;
    /**
     * Bounding box of the legend entry, filled in by drawLegend and tested by isSelected.
     */
    private Extent           selectArea;
    /**
     * Interleaved x,y device coordinates from the last draw; this array is reused as the buffer
     * for the next draw.
     */
    int[]                    scopeLine = null; // last line drawn

    /**
     * Row index for the statistics text; drawStatistics stacks rows by moving (number+1) text
     * heights (less 3) up from the axis corner.
     */
    int                      number; // for statistics;
    WinScale                 xDeviceScale;
    WinScale                 yDeviceScale;

    /**
     * Snapshots taken in draw; they are kept while data is paused so a paused frame redraws the
     * same values, and drawStatistics reads them too.
     */
    private double[]         xCopy; // copy of x data.
    private double[]         yCopy; // copy of the y data.
    DecimalFormat            statsDisplayFormat;

    boolean                  compress; // draw compressed data as 'envelope'

    private double           average;             // statistics - average 
    private double           stdDev;              // std deviation.

    /**
     * xData and yData stay null until open or openExternal is called, so setXConversion,
     * setYConversion and draw need one of those calls first.
     */
    public Line() {

        this.lineWidth = 1;
        this.scopeDraw = false;
        this.erase = false;
        this.label = "Empty";
        this.visible = true;
        this.legendVisible = false;
        this.open = false;
        this.colour = Colour.BLUE;
        this.lineType = 1;
        this.symbol = "X";
        this.symbolColour = Colour.WHITE;
        this.plotSymbol = false;
        this.connectLines = true;
        this.selectArea = new Extent();
        this.xDeviceScale = new WinScale();
        this.yDeviceScale = new WinScale();

        this.number = 0;
        // Two fixed decimal places, e.g. 3.14159 is shown as "3.14".
        this.statsDisplayFormat = new DecimalFormat("0.00");
        this.compress = true;

    }

    public void setNumber(int n) {
        number = n;
    }

    public long getNumberPoints() {

        return numPoints;
    }

    /*
     * Create a new line. ..............................................
     */

    public boolean open(
            int npoints,
            String label,
            DataArray.eDataType xdata_type,
            DataArray.eDataType ydata_type) {

        // Re-opening an open line disposes its old arrays before replacing them.
        if (open) {
            xData.dispose();
            yData.dispose();
        }

        // NORAW is served by a CountData instead of a stored DataArray.
        if (xdata_type == DataArray.eDataType.NORAW) {
            this.xData = new CountData(npoints);
        } else {
            this.xData = new DataArray(npoints, xdata_type);
        }

        if (ydata_type == DataArray.eDataType.NORAW) {
            this.yData = new CountData(npoints);
        } else {
            this.yData = new DataArray(npoints, ydata_type);
        }

        this.open = true;

        numPoints = npoints;

        // allocate arrays.

        xData.setNumPoints(npoints);
        yData.setNumPoints(npoints);

        this.label = label;
        // Any saved trace belongs to the old data, so it must not be XOR-erased or reused.
        scopeLine = null;

        return true;
    }

    /*
     * Open a line using an external set of data points. ...................
     */

    public boolean openExternal(String label, DataArray xdata, DataArray ydata) {

        // An array is disposed only if it is being replaced, so passing the current arrays back in
        // keeps them alive.
        if (open) {
            if (xData != xdata) {
                xData.dispose();
            }
            if (yData != ydata) {
                yData.dispose();
            }
        }
        this.open = true;

        xData = xdata;
        yData = ydata;
        scopeLine = null;
        // The point count comes from the x array only.
        numPoints = xdata.getNumPoints();
        this.label = label;
        processor = null;
        return true;
    }

    /*
     * uses external data ......................................................
     */

    public boolean openExternal(String label, DataProcess process) {

        // openExternal clears processor, so the process has to be assigned after this call.
        openExternal(label, process.getXData(), process.getYData());
        processor = process;
        return true;
    }

    /**
     * Swaps the arrays without disposing the old ones, changing open, or clearing scopeLine.
     */
    public void setData(DataArray xdata, DataArray ydata) {
        xData = xdata;
        yData = ydata;
        numPoints = xdata.getNumPoints();
    }

    public void setYData(DataArray ydata) {
        yData = ydata;
    }

    /**
     * Coefficients are stored intercept first, then slope, each narrowed to float precision; for
     * example, slope 0.1 is stored as 0.10000000149.
     */
    public void setXConversion(double slope, double intercept) {

        double[] coeff = new double[2];
        coeff[0] = (float) intercept;
        coeff[1] = (float) slope;
        xData.scale.set(coeff);

    }

    public void setYConversion(double slope, double intercept) {
        double[] coeff = new double[2];
        coeff[0] = (float) intercept;
        coeff[1] = (float) slope;
        yData.scale.set(coeff);
    }

    public void close() {
        if (open) {
            xData.dispose();
            yData.dispose();
            open = false;
        }
    }

    /*
     * Set the style for this line ...........................................
     */

    public boolean setStyle(int LineType, Colour colour, boolean connect) {

        // Style changes are refused before open; once set, they survive a later re-open because
        // open leaves them untouched.
        if (!open) {
            return false;
        }

        lineType = LineType;
        this.colour = colour;
        connectLines = connect;

        return true;
    }

    /*
     * Add point symbols. .....................................................
     */

    public boolean setSymbol(String symbol, Colour colour, boolean on) {
        if (!open) {
            return false;
        }

        this.symbol = symbol;
        this.symbolColour = colour;
        this.plotSymbol = on;

        return true;
    }

    /*
     * Visible / invisible ...........................................
     */

    public boolean setLineVisible(boolean visible) {

        if (!open) {
            return false;
        }

        this.visible = visible;

        return true;
    }

    /**
     * Unlike line visibility, the legend flag can be set whether or not the line is open.
     */
    public boolean setLegendVisible(boolean visible) {

        legendVisible = visible;

        return true;
    }

    public boolean IsOpen() {

        return open;
    }

    public boolean IsVisible() {

        return visible;
    }

    /*
     * drawLegend .........................................................
     */

    public boolean drawLegend(Draw d) {
        // Length of the sample segment drawn in front of the label.
        int length = 15;
        PointInt tsize;
        PointInt currpos;
        PointInt start;
        Colour backcolour;

        if (!legendVisible || !open) {
            return false;
        }
        if (label.length() <= 0) {
            return false;
        }
        backcolour = d.getBackground();

        // draw the legend in the graphics system rather than the user system.

        d.turnClippingOff();

        start = new PointInt(d.inqGraphCursor());

        d.setText(1, 1, Draw.TextDirectionC.HORIZONTAL);

        if (plotSymbol && (symbol.length() > 0)) {

            // Draws the sample segment from the cursor, then centres the symbol on it by stepping
            // back half its length.
            d.lineRel(length, 0);
            if (erase) {
                d.setColourBackground();
            } else {
                d.setColour(symbolColour);
            }

            d.setTextJustification(Draw.TextJustC.CENTER, Draw.TextJustC.MIDDLE);
            d.moveTextGraph();
            d.moveTextRel(-length / 2, 0);
            d.graphicsString(symbol);

            if (erase) {
                d.setColourBackground();
            } else {
                d.setColour(colour);
            }
        }

        // Measured after the symbol is drawn so that the cursor position below reflects any symbol
        // width.
        tsize = new PointInt(d.getTextSize(label)); // get size after drawing
                                                    // symbol in case of
                                                    // variable length symbols.

        currpos = new PointInt(d.inqGraphCursor());
        // The box reaches from the legend start to the cursor plus the label width, half a text
        // height above and below; e.g. start (100,50), height 10, cursor (115,50) and width 40
        // give (100,45) to (155,55).
        selectArea.start = new PointInt(start.getXi(), start.getYi()
                - tsize.getYi() / 2);
        selectArea.end = new PointInt(currpos.getXi() + tsize.getXi(),
                currpos.getYi() + tsize.getYi() / 2);

        d.setTextJustification(Draw.TextJustC.RIGHT, Draw.TextJustC.MIDDLE);
        d.moveTextGraph();
        d.moveTextRel(5, 0);

        d.setBackground(backcolour);

        // A hidden line still gets a legend entry, drawn in black.
        if (visible) {
            d.setColour(colour);
        } else {
            d.setColour(Colour.BLACK);
        }

        // Pads the stored label itself to at least three characters, e.g. "A" becomes "A  ".
        while (label.length() < 3) {
            label = label + ' ';
        }

        d.graphicsString(label);
        d.turnClippingOn();
        return true;
    }

    /*
     * Get the log to base b of a number accounting for problems ...........
     */

    private float logtobase(double num, double base) {
        // Zero maps to -30 so a log axis receives a finite value; as with Math.log, a negative
        // input gives NaN.
        if (num == 0.0) {
            return -30;
        }
        // Other bases use the change-of-base rule, e.g. num 8 with base 2 gives ln 8 / ln 2 = 3.
        if (base == 10.0) {
            return (float) Math.log10(num);
        }
        num = Math.log(num) / Math.log(base);
        return (float) num;
    }

    boolean isSelected(int x, int y) {

        if (selectArea.contains(x, y))
            return true;
        else
            return false;
    }

    public boolean isDisplayed() {

        if (open && visible) {
            return true;
        }
        return false;
    }

    public void setStatistics(boolean on) {
        displayStats = on;
    }

    public boolean getStatistics() {
        return displayStats;
    }

    /*
     * draw the line into part of the canvas -------------------------
     */

    public synchronized void draw(Draw d, XAxis xAxis, YAxis yAxis,
            boolean pauseData) {

        long loop;
        int[] points = null;

        int xPoints;

        // Colour, type and width are applied before the visibility check, so Draw state is updated
        // even when nothing is drawn.
        d.setColour(colour);
        d.setLineType(lineType);
        d.setLineWidth(lineWidth);

        if (!open || !visible) {
            return;
        }

        d.setLineWidth(lineWidth);

        // Under XOR, drawing the saved trace again erases it; its array is then reused as this
        // frame's buffer.
        if (scopeDraw) {
            d.setWriteMode(Draw.WriteModeC.XOR);
            if (scopeLine != null) {
                d.polyline(scopeLine);
                points = scopeLine;
                scopeLine = null;
            }
        } else if (scopeLine != null) {
            points = scopeLine;
            scopeLine = null;
        }

        if (erase && !scopeDraw) {
            d.setColourBackground();
        } else {
            d.setColour(colour);
        }

        // The processor's arrays replace the current ones on every frame.
        if (processor != null) {
            processor.process();
            xData = processor.getXData();
            yData = processor.getYData();
            compress = processor.getCompressPlot();

        }

        // update copies of data if available.

        if (xCopy == null || yCopy == null) {
            // A pause is honoured only once copies exist, so the first draw always fetches data.
            pauseData = false;
        }

        if (!pauseData) {
            if (compress) {
                numPoints = yData.getNumPointsCompressed();
            } else {
                numPoints = yData.getNumPoints();
            }
        }

        if (visible && open && numPoints > 0) {

            if (!pauseData) { // live update from data?

                // Both arrays are locked while copying; getArrayCopy may return compressed data,
                // matching the count chosen above.
                xData.lock(); // ensure data not modified during draw.
                yData.lock();

                xCopy = xData.getArrayCopy(compress); // take a copy of the data
                                                      // as it may get updated,
                                                      // possibly re-allocating
                                                      // it.
                yCopy = yData.getArrayCopy(compress);

                // ensure arrays within correct bounds.

                if (compress) {
                    xPoints = xData.getNumPointsCompressed();
                } else {
                    xPoints = xData.getNumPoints();
                }

                // A shorter x array limits the count, e.g. 1000 y points with 800 x points gives
                // 800.
                if (xPoints < numPoints) {
                    numPoints = xPoints;
                }

                xData.unlock();
                yData.unlock();

            }

            // Also needed when paused, since numPoints may exceed the lengths of the older copies.
            if (xCopy.length < numPoints) {
                numPoints = xCopy.length;
            }
            if (yCopy.length < numPoints) {
                numPoints = yCopy.length;
            }

            // The old buffer is reused only when it holds exactly two ints per point.
            if (points == null || points.length != (numPoints * 2)) {
                points = new int[(int) (2 * numPoints)];
            }

            d.getDeviceScales(xDeviceScale, yDeviceScale);

            for (loop = 0; loop < numPoints; loop++) {
                double x = xCopy[(int) loop];
                double y = yCopy[(int) loop];

                // calculate screen coordinates of the datam, handling log axes.

                if (xAxis.getType() == Axis.Type.LOG) {
                    x = logtobase(x, xAxis.getLogBase());
                }

                if (yAxis.getType() == Axis.Type.LOG) {
                    y = logtobase(y, yAxis.getLogBase());
                }

                points[(int) loop * 2] = xDeviceScale.convert(x);
                points[(int) loop * 2 + 1] = yDeviceScale.convert(y);

                if (plotSymbol && !scopeDraw) {
                    d.moveAbs(x, y);
                    d.setTextJustification(Draw.TextJustC.CENTER, Draw.TextJustC.MIDDLE);
                    if (erase) {
                        d.setColourBackground();
                    } else {
                        d.setColour(symbolColour);
                    }

                    d.moveTextGraph();
                    d.graphicsString(symbol);

                    if (erase) {
                        d.setColourBackground();
                    } else {
                        d.setColour(colour);
                    }

                }

            }

            if (connectLines) {
                d.polyline(points); // draw the points into the graph window.
            }

        }
        // Runs whether or not points were drawn; drawStatistics repeats the visibility and count
        // checks.
        if (displayStats) {
            drawStatistics(d, xAxis, yAxis);
        }

        // In scope mode, the next draw XORs this same array to remove the trace.
        scopeLine = points; // save for handling scope draw. This line.
        if (scopeDraw) {
            // Restores normal drawing for later callers.
            d.setWriteMode(Draw.WriteModeC.DIRECT);
        }

        return;

    } /* Line.draw */

    // Draw the statistics onto the grid

    public void drawStatistics(Draw d, XAxis xAxis, YAxis yAxis) {
        PointInt p;
        Colour back;
        String stats;
        String units = "";
        double mult = 1.0;
        double[] data1 = null;

        if (!(visible && open && numPoints > 0 && displayStats)) {
            return;
        }

        // most statistics are done on the non-count data
        // Assumes one or two data points are count data only.

        if (xData instanceof CountData) {
            data1 = yCopy;
            units = yAxis.makeUnits(yAxis.getUnits());
            mult = yAxis.getMultiplier();
        }
        if (yData instanceof CountData) {
            data1 = xCopy;
            units = xAxis.makeUnits(xAxis.getUnits());
            mult = xAxis.getMultiplier();

        }

        if (data1 == null) {
            // With neither axis counted, zero-relative x selects the y copy, otherwise the x copy
            // is used.
            if (xData.isZeroRelative()) {
                data1 = yCopy;
                units = yAxis.makeUnits(yAxis.getUnits());
                mult = yAxis.getMultiplier();
            } else {
                data1 = xCopy;
                units = xAxis.makeUnits(xAxis.getUnits());
                mult = xAxis.getMultiplier();
            }
        }

        d.setText(1, 1, Draw.TextDirectionC.HORIZONTAL);
        d.setFontSize(8);
        d.setTextJustification(Draw.TextJustC.LEFT, Draw.TextJustC.MIDDLE);
        // A sample string gives the text height used for row spacing.
        p = d.getTextSize("TEST");

        // Anchors at the right end of the x axis and the y end chosen by inversion, then moves up
        // by row; e.g. height 12 with number 0 moves -9, with number 2 moves -27.
        if (yAxis.isInverted()) {
            d.moveAbs(xAxis.getGraphMax(), yAxis.getGraphMax());
        } else {
            d.moveAbs(xAxis.getGraphMax(), yAxis.getGraphMin());
        }
        d.moveRel(-1, -(number + 1) * (p.getYi() - 3));

        d.setColour(colour);
        back = d.getBackground();
        d.moveTextGraph();
        d.setBackground(Colour.TRANSPARENT);

        calcStats(data1);

        stats = "";

        try {
            // A zero multiplier would divide the results to infinity or NaN, so 1.0 is used
            // instead.
            if (mult == 0.0) {
                System.out.println("0 mult in stats display");
                mult = 1.0;
            }
            // Mean and deviation are both divided by the axis multiplier, e.g. average 2500 with
            // multiplier 1000 shows "2.50" followed by the units.
            stats = statsDisplayFormat.format(average / mult) + units + " "
                    + Character.toString((char) 0x3C3) + "="
                    + statsDisplayFormat.format(stdDev / mult);
        } catch (Exception e) {
            System.out.println("Exception in stats display: " + e.getMessage());
        }
        d.graphicsString(stats);
        d.setBackground(back);
        d.setDefaultFont();

    }

    /**
     * Uses numPoints rather than the array length, so arr must hold at least that many values;
     * with zero points the divisions yield NaN.
     */
    public void calcStats(double[] arr) {
        int j;
        double sumsqr;

        average = 0.0;
        stdDev = 0.0;
        sumsqr = 0.0;

        if (arr == null) {
            return;
        }

        for (j = 0; j < numPoints; j++) {
            average = average + arr[j];
        }

        average = average / numPoints;

        for (j = 0; j < numPoints; j++) {
            double diff = (arr[j] - average);
            sumsqr += diff * diff;
        }

        // Population deviation, divided by n: {1,2,3} gives average 2, sumsqr 2 and stdDev
        // sqrt(2/3) ≈ 0.816.
        stdDev = Math.sqrt(sumsqr / numPoints);

    }

    public boolean isScopeDraw() {

        return scopeDraw;
    }

    public void clearScopeLine() {

        scopeLine = null;
    }

    /**
     * Dropping the saved trace stops a switch of mode from XOR-drawing a trace that was drawn
     * directly.
     */
    public void setScopeDraw(boolean b) {
        scopeDraw = b;
        scopeLine = null;
    }

    /**
     * Overwritten on every draw while a processor is attached.
     */
    public void setCompress(boolean b) {
        compress = b;
    }

    public void setLineWidth(int l) {
        lineWidth = l;
    }

} /* class Line */
