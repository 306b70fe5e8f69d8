/*
 * Maps drawing in world coordinates onto a device through a world window, a normalized viewport
 * and the screen limits, and passes the device-pixel results to abstract raw primitives that
 * subclasses implement. updateViewport turns the viewport fractions into a pixel rectangle inside
 * the screen limits, and updateConversions derives the linear X and Y scales from that rectangle
 * and the window. Overloads taking doubles go through those scales, while int overloads treat
 * values as device pixels. The graph cursor, text cursor, hair cursor, clip region and clipping
 * flag are shared mutable state. Screen limits should be set before setViewport or setWindow,
 * which read them when rebuilding the scales.
 */
package alriRex;

public abstract class Draw implements Cloneable {

    @Override
    public Object clone() {
        try {
            // Draw implements Cloneable, so super.clone succeeds; Object.clone is shallow, so the
            // copy shares the cursor, extent and scale objects with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public abstract void dispose();

    public abstract void rawDrawBoxEmpty(int x1, int y1, int x2, int y2);

    public abstract void fillBoxGradient(int x1, int y1, int x2, int y2);

    public abstract void rawDrawBoxSolid(int x1, int y1, int x2, int y2);

    public abstract void rawDrawLine(int xstart, int ystart, int xend, int yend);

    public abstract void rawDrawText(String string, int x, int y);

    public abstract void rawDrawEllipse(int x, int y, int rx, int ry);

    public abstract void rawDrawPolyline(int[] points);

    /**
     * Write mode of drawing primitives.
     */
    public static class WriteModeC {
        WriteModeC() {
            ord++;
        }

        /**
         * Instance initializers run before the constructor body, so mode reads ord before it is
         * incremented; with ord initialized first, XOR gets mode 0 and DIRECT gets mode 1.
         */
        int mode = ord;
        static int ord = 0;
        public static final WriteModeC XOR = new WriteModeC();
        public static final WriteModeC DIRECT = new WriteModeC();
    }

    /**
     * Text direction.
     */
    public static class TextDirectionC {
        TextDirectionC(String v) {
            val = v;
        }

        String val;
        public static final TextDirectionC HORIZONTAL = new TextDirectionC(
                "horizontal");
        public static final TextDirectionC VERTICAL = new TextDirectionC(
                "vertical");
    }

    /**
     * Text justification.
     */
    public static class TextJustC {
        TextJustC(String v) {
            val = v;
        }

        String val;
        public static final TextJustC CENTER = new TextJustC("center");
        public static final TextJustC RIGHT = new TextJustC("right");
        public static final TextJustC LEFT = new TextJustC("left");
        public static final TextJustC TOP = new TextJustC("top");
        public static final TextJustC MIDDLE = new TextJustC("middle");
        public static final TextJustC BOTTOM = new TextJustC("bottom");
    }


    public Extent getScreenLimits() {
        return (Extent) screenLimits.clone();
    }

    /**
     * Stores the caller's Extent itself, not a copy, and does not rebuild the viewport or scales;
     * call updateViewport afterwards for the new limits to take effect.
     */
    public void setScreenLimits(Extent ext) {
        screenLimits = ext;
    }

    public void setScreenLimits(int x1, int y1, int x2, int y2) {
        screenLimits = new Extent(new PointInt(x1, y1), new PointInt(x2, y2));
    }

    /**
     * Defaults: a 200x200 screen, white on black, and a minimum line step of 2 pixels per axis;
     * norm (0..1) and window (0..100) come from their field initializers.
     */
    public Draw() {
        view = new Extent(0, 0, 100, 100);
        convertX = new WinScale(1, 0);
        convertY = new WinScale(1, 0);
        clipping = false;
        clipRegion = new Extent();
        graphCursor = new PointInt(0, 0);
        textCursor = new PointInt(0, 0);
        hair = new HairCursor();
        presentColour = Colour.WHITE;
        lineType = 1;
        background = Colour.BLACK;
        screenLimits = new Extent(new PointInt(0, 0), new PointInt(200, 200));
        numColours = 15;
        minPxDelta = new PointInt(2, 2);
    }
    /**
     * Solid box between the graph cursor and (x, y) in device pixels; the cursor itself is not
     * moved.
     */
    public void drawBox(int x, int y) {
        rawDrawBoxSolid(graphCursor.getXi(), graphCursor.getYi(), x, y);
    }
    public void drawBox(Point p) {
        // A PointDouble is treated as window coordinates and converted; any other Point is taken
        // as device pixels.
        if (p instanceof PointDouble) {
            PointInt p2 = windowToDevice((PointDouble) p);
            drawBox(p2.getXi(), p2.getYi());
        } else
            drawBox(p.getXi(), p.getYi());
    }
    public void drawBox(double x, double y) {
        PointInt p = windowToDevice(x, y);
        drawBox(p.getXi(), p.getYi());
    }
    public void clearGraphics() {
        // The cursor is cloned because moveAbs below writes into the graphCursor object in place.
        PointInt x = (PointInt) graphCursor.clone();
        setColour(background);
        moveAbs(getScreenLimits().start);
        drawBox(getScreenLimits().end.getXi(), getScreenLimits().end.getYi());
        moveAbs(x);
        // setColour(Colour) only calls rawSetColour and leaves presentColour alone, so
        // presentColour still holds the drawing colour to restore here.
        setColour( presentColour);
    } /* ClearGraphics */
    public void clearViewport() {
        PointInt x = (PointInt) graphCursor.clone();
        setColour(background);
        // turnAllClippingOff keeps the clipping flag true, which lets the check after drawing
        // restore the viewport clip.
        if (clipping)
            turnAllClippingOff();
        moveAbs(view.start.getXi(), view.start.getYi());
        drawBox(view.end.getXi(), view.end.getYi());
        moveAbs(x);
        if (clipping)
            turnClippingOn();
        setColour(presentColour);
    } /* ClearViewport */
    /**
     * Fill viewport with gradient
     */
    public void fillViewportGradient( ) {

        PointInt x = (PointInt) graphCursor.clone();
        int x1 = view.getStart().getXi();
        int x2 = view.getEnd().getXi();
        int y1 = view.getStart().getYi();
        int y2 = view.getEnd().getYi();
        fillBoxGradient(x1, y1, x2, y2);
        moveAbs(x);
    }
    public abstract void closeGraphics();
    /**
     * Reverses windowToDevice through the same two scale objects, giving window coordinates for a
     * device point.
     */
    public PointDouble deviceToWindow(PointInt a) {
        PointDouble b = new PointDouble(convertX.convert(a.getXi()),
                convertY.convert(a.getYi()));
        return b;
    }

    public abstract PointInt getTextSize(String str);

    /**
     * Get pixel's extent.
     
     * @return PointInt (x extent of pixel, y extent of pixel)
     */
    public abstract PointInt getMinPixelChange();
    public abstract void setDefaultFont();

    public abstract void setFontSize(int size);
    /**
     * Base devices have square pixels; drawEllipse multiplies the Y semiaxis by this value, so a
     * subclass returning another ratio stretches ellipses vertically.
     */
    public double getAspect() {
        return 1;
    }
    /**
     * Draw ellipse at (x, y)
     * @param a X semiaxis in window coordinates
     * @param b Y semiaxis in window coordinates
     */
    public void drawEllipse(float x, float y, float a, float b) {
        // The centre is mapped as a position and the semiaxes are scaled as lengths. With aspect 1
        // and a scaled Y semiaxis of 10, bs = (int)(10 + 0.5) = 10. Unlike the int overload, this
        // one leaves the graph cursor where it was.
        PointInt p = windowToDevice(x, y);
        int as = convertX.scale(a);
        int bs = (int) (convertY.scale(b) * getAspect() + 0.5);
        rawDrawEllipse( p.getXi(), p.getYi(), as, bs);
    }
    /**
     * Device-pixel version; it also moves the graph cursor to the ellipse centre.
     */
    public void drawEllipse(int x, int y, int a, int b) {
        graphCursor.setXi( x);
        graphCursor.setYi(y);
        rawDrawEllipse( x, y, a, b);
    }
    
    public void graphicsString(String strng) {
        drawStringPR(strng);
    }

    public void hairCursorOff() {
        // Drawing the crosshair a second time before clearing active removes it when the write
        // mode is XOR; the move methods use the same erase-then-redraw pairing.
        drawHair();
        hair.active = false;
    }

    public void hairCursorOn(float x, float y, short colour, float x_length,
            float y_length) {
        PointInt p1 = new PointInt();
        PointInt p2 = new PointInt();
        Extent scr = getScreenLimits();
        hair.pos = windowToDevice(x, y);
        // Lengths come from the difference of two mapped points so the scale intercept cancels;
        // with an X slope of 2, x_length 10 gives XLength 20.
        p1 = windowToDevice(0, 0);
        p2 = windowToDevice(x_length, y_length);
        hair.XLength = p2.getXi() - p1.getXi();
        // device Y axis points opposite to window Y axis
        hair.YLength = p1.getYi() - p2.getYi();
        // Each length is capped at the far screen coordinate so the crosshair cannot be longer
        // than the screen.
        if (hair.XLength > scr.end.getXi()) {
            hair.XLength = scr.end.getXi();
        }
        if (hair.YLength > scr.end.getYi()) {
            hair.YLength = scr.end.getYi();
        }
        hair.active = true;
        hair.Colour_2 = new Colour(colour);
        drawHair();
    }
    public void hairCursorOn(int x, int y, int colour, int x_length,
            int y_length) {
        Extent scr = getScreenLimits();
        hair.pos = new PointInt(x, y);
        // The lengths are already device pixels here, so they are only capped, not converted.
        if (x_length > scr.end.getXi()) {
            x_length = scr.end.getXi();
        }
        if (y_length > scr.end.getYi()) {
            y_length = scr.end.getYi();
        }
        hair.XLength = x_length;
        hair.YLength = y_length;
        hair.Colour_2 = new Colour(colour);
        hair.active = true;

        drawHair();
    }
    public abstract void flush();
    public void frameViewport() {
        PointInt x = new PointInt();
        // The current line type is saved so the frame is always drawn solid (type 1) and the
        // caller's type is restored after.
        short i = lineType;
        setLineType(1);
        x = (PointInt) graphCursor.clone();
        moveAbs(view.start.getXi(), view.start.getYi());
        boolean c;
        // Clipping is suspended so edges lying on the viewport boundary are not cut away; c
        // remembers whether to turn it back on.
        if (clipping) {
            c = true;
            turnAllClippingOff();
        } else {
            c = false;
        }
        // Starting from view.start, the four drawLinePR calls walk round the rectangle and close
        // it; an edge shorter than minPxDelta on both axes is skipped.
        drawLinePR(view.start.getXi(), view.end.getYi());
        drawLinePR(view.end.getXi(), view.end.getYi());
        drawLinePR(view.end.getXi(), view.start.getYi());
        drawLinePR(view.start.getXi(), view.start.getYi());
        // Restores the saved cursor object, since each drawLinePR moved graphCursor to the end of
        // its edge.
        graphCursor = x;
        setLineType(i);
        if (c) {
            turnClippingOn();
        }
    }
    public double inqAspect() {
        return getAspect();
    }/* InqAspect */
    public PointDouble inqGraphCursorW() {
        return deviceToWindow(graphCursor);
    }

    public PointInt inqGraphCursor() {
        return (PointInt) graphCursor.clone();
    }
    public PointDouble inqHairCursorW() {
        return deviceToWindow(hair.pos);
    }/* InqHairCursorW */
    public void inqPoint(int x, int y, int colour) {
        colour=0; y=0; x=0;
    }/* InqPoint */
    public PointDouble inqTextCursor() {
        return deviceToWindow(textCursor);
    } /* InqTextCursor */
    /**
     * cur and size are output parameters filled in place; the size measures lastString, which only
     * drawStringPR sets, so it reflects the most recent graphicsString call.
     */
    public void inqTextDimensions(PointInt cur, PointInt size) {
        cur.setXi( textCursor.getXi());
        cur.setYi( textCursor.getYi());
        PointInt p = getTextSize(lastString);
        size.setXi(p.getXi());
        size.setYi(p.getYi());
    } /* InqTextDimensions */
    /**
     * Returns the viewport as fractions of the screen (0..1), whereas getDeviceViewport returns it
     * in pixels.
     */
    public Extent getNormalizedViewport() {
        return new Extent(norm);
    }
    public Extent getDeviceViewport() {
        return (Extent) view.clone();
    }
    public Extent inqWindow() {
        return new Extent(window);
    } /* InqWindow */
    public void lineAbs(double x, double y) {
        // Maps the end point to pixels; drawLinePR then draws from the graph cursor and moves the
        // cursor to the end.
        PointInt p = windowToDevice(x, y);
        drawLinePR(p);
    }
    public void lineAbs(int x, int y) {
        drawLinePR(x, y);
    }
    public void lineAbs(Point p) {
        if (p instanceof PointDouble)
            lineAbs(p.getXd(), p.getYd());
        else {
            lineAbs(p.getXi(), p.getYi());
        }

    }
    /**
     * Draw polyline at integer coordinates
     * 
     * @param points
     *            x1,y1,x2,y2,...,xn,yn integer coordinates
     */
    public void polyline(int[] points) {
        rawDrawPolyline(points);
    }
    /**
     * Draw polyline at coordinates
     * 
     * @param points
     *            x1,y1,x2,y2,...,xn,yn
     */
    public void polyline(double[] points) {
        int[] dpts = windowToDevice(points);
        rawDrawPolyline(dpts);
    }
    
    public void lineRel(double x, double y) {
        // The offset goes through scale, a length conversion, rather than convert, so the window
        // intercept is not added to a relative step.
        PointInt p = new PointInt(graphCursor);
        p.add(convertX.scale(x), convertY.scale(y));
        drawLinePR(p);
    }
    public void lineRel(int x, int y) {
        PointInt p = new PointInt(graphCursor);
        p.add(x, y);
        drawLinePR(p);
    }
    public void moveAbs(double x, double y) {
        moveAbs(windowToDevice(x, y));
    }
    public void moveAbs(int x, int y) {
        PointInt a = new PointInt(x, y);
        moveAbs(a);
    }
    public void moveAbs(Point p) {
        if (p instanceof PointDouble)
            moveAbs(p.getXd(), p.getYd());
        else {
            // Device points are copied into the existing cursor object rather than replacing it.
            graphCursor.setXi(p.getXi());
            graphCursor.setYi(p.getYi());

        }
    }
    public void moveHairAbs(double x, double y) {
        drawHair();
        // Each hair move erases the old crosshair, changes its position, then draws it at the new
        // place.
        hair.pos = windowToDevice(x, y);
        drawHair();
    }
    public void moveHairAbs(int x, int y) {
        drawHair();
        hair.pos = new PointInt(x, y);
        drawHair();
    }
    public void moveHairRel(double x, double y) {
        drawHair();
        // Adds to hair.pos in place; drawHair may then pull the position back inside the screen.
        hair.pos.add(new PointInt(convertX.scale(x), convertY.scale(y)));
        drawHair();
    }
    public void moveHairRel(int x, int y) {
        drawHair();
        hair.pos.add(new PointInt(x, y));
        drawHair();
    }
    public void moveRel(double x, double y) {
        graphCursor.add(new PointInt(convertX.scale(x), convertY.scale(y)));
    }
    public void moveRel(int x, int y) {
        graphCursor.add(new PointInt(x, y));
    }
    public void moveTextAbs(double x, double y) {
        textCursor = windowToDevice(x, y);
    }
    public void moveTextGraph() {
        // Copies the values so the text cursor and graph cursor stay separate objects.
        textCursor.setXi(graphCursor.getXi());
        textCursor.setYi(graphCursor.getYi());
    }
    public void moveTextAbs(int x, int y) {
        textCursor = new PointInt(x, y);
    }
    public void moveTextRel(double x, double y) {
        textCursor.add(new PointInt(convertX.scale(x), convertY.scale(y)));
    }
    public void moveTextRel(int x, int y) {
        PointInt p = new PointInt(x, y);
        textCursor.add(p);
    }
    public void point(float x, float y) {
        // Replaces graphCursor with a new object instead of mutating it, so earlier clones and
        // references are not changed.
        graphCursor = windowToDevice(x, y);
    }
    public void point(int x, int y) {
        graphCursor = new PointInt(x, y);
    }
    public Colour inqPoint(PointInt p) {
        return Colour.WHITE;
    }

    public abstract void setBackground(Colour color);

    public void setColourBackground() {
        setColour(background);
    }

    public Colour getBackground() {
        return background;
    }
    
    
    /**
     * Set color of drawing primitives
     * 
     * @param c
     *            colour to set
     */
    public abstract void rawSetColour(int c);
    public abstract void rawSetColour(Colour c);
    /**
     * Unlike setColour(Colour), this overload records the colour in presentColour, which
     * clearGraphics and clearViewport restore.
     */
    public void setColour(int c){
        presentColour=new Colour(c);
        rawSetColour(c);
    }
    
    public void setClipRegion(float a, float b, float c, float d) {
        // Clipping is turned on at once. updateViewport later overwrites clipRegion with the
        // viewport rectangle, so a region set here lasts only until the next viewport update.
        clipRegion.start = windowToDevice(a, b);
        clipRegion.end = windowToDevice(c, d);
        turnClippingOn();
    }
    public void setClipRegion(int a, int b, int c, int d) {
        clipRegion.start = new PointInt(a, b);
        clipRegion.end = new PointInt(c, d);
        turnClippingOn();
    }
    public void setColour(Colour c) {
        rawSetColour( c);
    }
    public void setDisplayWindow(int row1, int col1, int row2, int col2) {

        // Reversed limits are swapped after recording a message through error.set; processing
        // continues with the corrected values.
        if (row1 > row2) {
            error
                    .set("Row maximum and minimum limits switched in SetDisplayWindow");
            int temp = row1;
            row1 = row2;
            row2 = temp;
        }
        if (col1 > col2) {
            error
                    .set("Column maximum and minimum limits switched in SetDisplayWindow");
            int temp = col1;
            col1 = col2;
            col2 = temp;
        }
        if (row1 == row2 || col1 == col2) {
            error.set("Maximum and minimum values identical in SetDisplayWindow");
        } else {
            // Works on the Extent from getScreenLimits, moved inward by one pixel extent on each
            // side; with limits 0..200 and a pixel change of (1,1) the cursor goes to (1,1), then
            // the viewport is reset to the full screen.
            Extent scr = getScreenLimits();
            ((PointInt) scr.start).add(getMinPixelChange());
            ((PointInt) scr.end).subtract(getMinPixelChange());
            graphCursor.setXi(scr.start.getXi());
            graphCursor.setYi( scr.start.getYi());
            setViewport(0.0, 0.0, 1.0, 1.0);
        }
    }
    /**
     * Set line type
     * 
     * @param type
     *            line type value
     */
    public abstract void setLineType(int type);
    public abstract void setLineWidth( int width);
    public abstract void setText(int font, int precision,
            TextDirectionC textDir);
    /**
     * Set alignment of text
     * 
     * @param horiz horizontal justification
     * @param vert vertical justification
     */
    public void setTextJustification(TextJustC horiz, TextJustC vert) {
        horizontalText = horiz;
        verticalText = vert;
    }
    private void updateConversions() {

        // X slope is pixels per window unit and the intercept anchors window.start.x at
        // view.start.x; view 0..100 and window 0..100 give slope 1 and intercept 0.
        float s = ((float) view.end.getXi() - view.start.getXi())
                / ((float) window.end.getXd() - (float) window.start.getXd());
        float i = (float) view.start.getXi() - (float) (s * window.start.getXd());
        convertX.set(s, i);

        // The Y slope is negative and window.end.y is anchored at view.start.y, so the top of the
        // window meets the top device row. For view 0..100 and window 0..100, slope is -1 and
        // intercept 100, mapping y=100 to 0 and y=0 to 100.
        s = ((float) view.start.getYi() - view.end.getYi())
                / ((float) window.end.getYd() - (float) window.start.getYd());
        i = (float) view.start.getYi() - (float) (s * window.end.getYd());
        convertY.set(s, i);
    }
    public void updateViewport() {
        Extent scr = getScreenLimits();

        // Scales the normalized viewport into screen pixels, rounding by adding 0.5 and flipping Y
        // so norm.end.y gives the smaller device row. For a 0..200 screen and norm (0,0)-(0.5,1),
        // start is (0,0) and end is (100,200).
        clipRegion.start = new PointInt(
                (int) (norm.start.getXd()
                        * (scr.end.getXi() - scr.start.getXi())
                        + scr.start.getXi() + 0.5),
                (int) ((scr.end.getYi() - scr.start.getYi())
                        * (1 - norm.end.getYd()) + scr.start.getYi() + 0.5));

        clipRegion.end = new PointInt(
                (int) (norm.end.getXd()
                        * (scr.end.getXi() - scr.start.getXi())
                        + scr.start.getXi() + 0.5),
                (int) ((scr.end.getYi() - scr.start.getYi())
                        * (1 - norm.start.getYd()) + scr.start.getYi() + 0.5));
        // The viewport and the clip region both get the same rectangle, and the scales are rebuilt
        // from it last, because updateConversions reads view.
        view = new Extent(clipRegion);
        if (clipping) {
            turnClippingOn();
        }
        updateConversions();
    }

    public void setViewport(double xmin, double ymin, double xmax, double ymax) {
        // Reversed bounds are swapped and then clamped to 0..1; (0.8, -0.2, 0.2, 1.5) becomes
        // (0.2, 0, 0.8, 1). Each correction is recorded through error.set without stopping.
        if (xmin > xmax) {
            error.set("XMIN and XMAX values switched in SetViewport routine");
            double temp = xmin;
            xmin = xmax;
            xmax = temp;
        }

        if (ymin > ymax) {
            error.set("YMIN and YMAX values switched in SetViewport");
            double temp = ymin;
            ymin = ymax;
            ymax = temp;
        }
        if (xmin < 0) {
            error.set("XMIN value negative in SetViewport:  Re-set to 0");
            xmin = 0;
        }
        if (xmax > 1) {
            error.set("XMAX value > 1.0 in SetViewport:  Re-set to 1.0");
            xmax = 1;
        }
        if (ymin < 0) {
            error.set("YMIN value negative in SetViewport:  Re-set to 0");
            ymin = 0;
        }
        if (ymax > 1) {
            error.set("YMAX value > 1.0 in SetViewport:  Re-set to 1.0");
            ymax = 1;
        }
        norm.set(xmin, ymin, xmax, ymax);
        if ((xmin == xmax) || (ymin == ymax)) {
            error.set("Maximum and Minimum values identical in SetViewport");
        }
        updateViewport();
        // Clipping is always left on after a viewport change, clipped to the new viewport.
        turnClippingOn();
    }
    public void setViewport(Extent view) {
        // The parameter shadows the view field; its values are read as normalized doubles, not
        // pixels.
        setViewport(view.start.getXd(), view.start.getYd(), view.end
                .getXd(), view.end.getYd());
    }
    /*
     * Window extent converted to device coordinates.
     */
    public Extent windowDeviceCoords() {

        // Because Y is flipped, the window start comes out at the lower device row and the end at
        // the upper one.
        PointInt start = windowToDevice(window.getStart().getXd(), window
                .getStart().getYd());
        PointInt end = windowToDevice(window.getEnd().getXd(), window.getEnd()
                .getYd());
        return new Extent(start, end);
    }
    public void setWindow(double xmin, double ymin, double xmax, double ymax) {
        // The window is stored first because updateConversions reads it; an equal pair of limits
        // is reported but the scales are still rebuilt.
        window.set(xmin, ymin, xmax, ymax);

        if ((xmin == xmax) || (ymin == ymax)) {
            error.set("Maximum and minimum values identical in SetWindow");
        }
        updateConversions();
    }
    public abstract void setWriteMode(WriteModeC writeMode);
    /**
     * Turn off all clipping: default clipping and that set up by setClipRegion
     *
     */
    public void turnAllClippingOff() {
        // Only the device clip is removed; the clipping flag stays true so callers such as
        // clearViewport can restore the clip afterwards.
        rawTurnClippingOff();
    }
    protected abstract void rawTurnClippingOn(int x1, int y1, int x2, int y2);
    protected abstract void rawTurnClippingOff();
    
    
    /**
     * Turn off clipping set by setClipRegion
     *
     */
    public void turnClippingOff() {
        // Clears the flag as well, so updateViewport will not turn clipping back on.
        clipping = false;
        rawTurnClippingOff();
    }
    /**
     * Applies clipRegion, which updateViewport sets to the current viewport unless setClipRegion
     * has set it since.
     */
    public void turnClippingOn() {
        clipping = true;
        rawTurnClippingOn( clipRegion.start.getXi(), clipRegion.start.getYi(),
        		clipRegion.end.getXi(), clipRegion.end.getYi());
    }
    
    public abstract void updateScreenLimits();
    

    public void getError(char error_mesg, boolean reset) {

    }

    private PointInt windowToDevice(PointDouble a) {
        PointInt b = new PointInt(convertX.convert(a.getXd()), convertY
                .convert(a.getYd()));
        return b;
    }
   
    public PointInt windowToDevice(double x, double y) {
        PointInt b = new PointInt(convertX.convert(x), convertY.convert(y));
        return b;
    }
   
    public int windowToDeviceX(double x ) {
        return convertX.convert(x);
    }
    public int windowToDeviceY( double y) {
        return  convertY.convert(y );
    }
    /**
     * Copies the current slopes and intercepts into the caller's objects instead of exposing the
     * private scales.
     */
    public void getDeviceScales(WinScale x, WinScale y) {
        x.set(convertX.slope, convertX.intercept);
        y.set(convertY.slope, convertY.intercept);
    }
    
    private int[] windowToDevice(double[] points) {
        int[] ret = new int[points.length];
        // Values are taken in x,y pairs; with an odd length such as 5 the loop runs for i = 0 and
        // 1, and ret[4] stays 0.
        for (int i = 0; i < points.length / 2; i++) {
            ret[2 * i] = convertX.convert(points[2 * i]);
            ret[2 * i + 1] = convertY.convert(points[2 * i + 1]);
        }
        return ret;
    }
    private void drawLinePR(int x,int y) {
        PointInt e = new PointInt(x, y);
        // skip segments shorter than the minimum pixel delta
        if (Math.abs(graphCursor.getXi()-  x) < minPxDelta.getXi()
                && Math.abs(graphCursor.getYi()-  y) < minPxDelta.getYi()) {
            return;
        }
        rawDrawLine(graphCursor.getXi(), graphCursor.getYi(), x, y);
        graphCursor = e;
    }
    
    private void drawHair() {

        // The line type is saved because the crosshair is drawn solid; the caller's type is put
        // back at the end.
        short lt = lineType;
        if (hair.IsOn()) {
            setColour(hair.Colour_2);
            setLineType(1);
            // Pulls the centre back so the arms stay inside the screen: with screen end x 200 and
            // XLength 30, a centre at x 190 moves to 170, and one at x 10 moves to 30.
            if (hair.pos.getXi() + hair.XLength > screenLimits.end.getXi()) {
                hair.pos.setXi(screenLimits.end.getXi() - hair.XLength);
            }
            if ((hair.pos.getXi() - hair.XLength) < 0) {
                hair.pos.setXi( hair.XLength);
            }
            if (hair.pos.getYi() +  hair.YLength > screenLimits.end.getYi()) {
                hair.pos.setYi( screenLimits.end.getYi() - hair.YLength);
            }
            if ((hair.pos.getYi() -hair.YLength ) < 0) {
                hair.pos.setYi( hair.YLength);
            }
            // Coordinates are taken relative to the screen-limits start; the first line runs from
            // XLength left of the centre to XLength right of it.
            PointInt a = new PointInt(hair.pos.getXi() - getScreenLimits().start.getXi()
                    - hair.XLength, hair.pos.getYi() - getScreenLimits().start.getYi());
            PointInt b = new PointInt(a);
            b.add(2 * hair.XLength, 0);
            rawDrawLine( a.getXi(), a.getYi(), b.getXi(), b.getYi());
            a.add(hair.XLength, hair.YLength);
            b.add(0, hair.YLength);
            rawDrawLine( a.getXi(), a.getYi(), b.getXi(), b.getYi());
            setLineType( lt);
        }

    } /* DrawHair */
    private void drawLinePR(PointInt p) {
        drawLinePR( p.getXi(), p.getYi());
    }
    private void drawStringPR(String c) {
        // Keeps a copy of the text for inqTextDimensions; the text cursor is not advanced after
        // drawing.
        lastString=new String( c );
        rawDrawText( c, textCursor.getXi(), textCursor.getYi());
    }

    /**
     * Device-pixel rectangle given to rawTurnClippingOn; updateViewport resets it to the viewport.
     */
    protected Extent clipRegion;
    protected PointInt graphCursor;
    private String lastString;
    
    protected TextJustC horizontalText;

    protected TextJustC verticalText;

    /**
     * Viewport as fractions of the screen limits, kept within 0..1 by setViewport.
     */
    private Extent norm = new Extent((double) 0, (double) 0, (double) 1,
            (double) 1);

    /**
     * Linear window-to-device mappings rebuilt by updateConversions; until that runs they hold the
     * constructor values.
     */
    private WinScale convertX, convertY;

    private short lineType;

    /**
     * Whether the viewport clip should be active; checked by updateViewport, clearViewport and
     * frameViewport to reapply it.
     */
    private boolean clipping;

    private Colour presentColour;

    private Colour background;
    private PointInt  textCursor;
    
    Error error = new Error();
    /**
     * Per-axis pixel distance below which drawLinePR skips a segment; both axes must be under it
     * for the skip.
     */
    protected PointInt minPxDelta;
    protected Extent screenLimits;
    HairCursor hair;
    protected Extent view;
    protected int numColours;
    /**
     * World coordinate range mapped onto the viewport; its Y axis runs opposite to device Y.
     */
    private Extent window = new Extent((double) 0, (double) 0, (double) 100,
            (double) 100);
    
    /**
     * The base class returns null, which makes DrawDoubleBufferedViewport.allocNew leave its image
     * and offscreen Draw unset.
     */
    public Object copyViewport( ) {
    	 return null;
    } /* copyViewport */

    /**
     * No-op in the base class; DrawDoubleBufferedViewport.flush calls it with the buffered image
     * after restoring the viewport.
     */
    public void drawViewport(Object obj) {

    }
    public void dispose(Object obj) {
    }
}
