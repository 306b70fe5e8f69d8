/*
 * Holds the scaling state of one plot axis and turns requested limits into tick spacing and a unit
 * prefix for labels. Data limits are set through setAxis or setDataLimits, which also copy them
 * into the requested limits; setAxisLimits overrides only the requested ones.
 * configureTicLabelling then reads the requested limits and, depending on the axis type, picks
 * linear or logarithmic spacing, writing the selected limits, grid intervals, exponent, multiplier
 * and start value into shared fields. makeTitle and makeUnits turn that exponent into a prefix,
 * and the mark members keep a single marked value, its colour and a callback.
 */
package plot;

import alriRex.Colour;
import alriRex.Draw;
import alriRex.Extent;

import java.text.DecimalFormat;

public class Axis {
    /**
     * Collects the error messages raised by the limit setters and by configureTicLabelling.
     */
    alriRex.Error err;


//--------------------------------------------------------------
// AXIS OBJECT
// This object contains the information needed to scale an axis.
//--------------------------------------------------------------

    public static class Type {
        /**
         * The constants act as an enumeration and the code compares them with ==, so only these
         * four instances are meaningful; the stored name plays no part in those comparisons.
         */
        String s;

        Type(String name) {
            s = name;
        }

        public static final Type LOG = new Type("log");
        public static final Type LINEAR = new Type("linear");
        public static final Type HMS = new Type("hms");
        public static final Type LINEAR_REVERSE = new Type("linear_reverse");
    }

    /**
     * One set of tick settings, held once in majorGrid and once in minorGrid; the spacing methods
     * overwrite interval, and for the major grid also tics, from the spacing they choose.
     */
    public class GridC {
        public int style;               // dots, lines etc
        public boolean on;              // true = on
        public Colour colour;           // grid colour
        public double interval;         // interval between ticks
        public int tics;                // number of divisions between labels
        public int ticLength;           // length of ticks (pixels)
    }

    /**
     * Min/max pair used for all three limit sets below; setLimits assigns both without ordering or
     * checking them.
     */
    public class Limits {
        public void setLimits(double minp, double maxp) {
            max = maxp;
            min = minp;
        }

        public double max = 1.0;     // axis limits; default = [0.0,1.0]
        public double min = 0.0;
        boolean fixed = true;        // true if limits fixed, false if dynamic
    }

    /**
     * The data limits come from the plotted values, the requested limits start as a copy of them
     * and can be overridden, and the selected limits are what ChooseLinearSpace or ChooseLogSpace
     * derive from the requested ones.
     */
    public Limits selectedAxisLimits;       // best fit axis limits
    public Limits dataLimits;               // data limits
    public Limits requestedAxisLimits;      // requested axis limits

    protected boolean autoScale;  // auto scaling of axis
    Type type;        // type of axis; linear, log
    protected Colour axisColour;     // default = green
    protected Colour textColour;     // default = green
    protected int logBase;
    protected String title;       // axis title
    protected String units;       // axis units
    protected boolean labelOn;
    protected int numDecimals;    // number of decimal places
    protected Extent changeLimitsArea;   // graph position used to change axis limits
    protected static int limitsArea = 10;       // graph size used to change axis limits
    protected Extent markArea;   // graph position used to add axis marks
    public GridC majorGrid;    // instances of tick information
    public GridC minorGrid;
    boolean drawZeroCrossing;


    /**
     * Defaults give a linear base-10 axis with both grids on, five divisions per grid and all
     * three limit sets at [0,1]; exponent and multiplier keep Java's zero defaults until
     * configureTicLabelling sets them.
     */
    public Axis() {
        autoScale = false;
        type = Type.LINEAR;
        axisColour = Colour.GREEN;
        textColour = Colour.GREEN;
        logBase = 10;
        title = new String("");
        units = new String("");
        labelOn = true;
        numDecimals = 2;

//--------
// Create new Grid objects.
// Set the default properties for the axis.
//--------
        majorGrid = new GridC();
        minorGrid = new GridC();
        majorGrid.ticLength = 5;
        majorGrid.style = 1;
        majorGrid.tics = 5;
        minorGrid.style = 1;
        majorGrid.ticLength = 6;
        minorGrid.tics = 5;
        minorGrid.ticLength = 3;

        majorGrid.colour = Colour.RED;
        minorGrid.colour = Colour.DARK_RED;
        majorGrid.on = true;
        minorGrid.on = true;
        majorGrid.interval = 0.1;
        minorGrid.interval = 0.02;
        printLabels = true;     // print ticmark labels
        changeLimitsArea = new Extent();   // graph position used to change axis limits
        markArea = new Extent();          // graph position used to add axis marks
        selectedAxisLimits = new Limits();
        requestedAxisLimits = new Limits();
        dataLimits = new Limits();
        err = new alriRex.Error();
        drawZeroCrossing = false;
    }    // end of Axis Constructor


    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public Extent getChangeLimitsArea() {
        return new Extent(changeLimitsArea);
    }

    public Extent getMarkArea() {
        return new Extent(markArea);
    }


//--------------------------------------------------------------
// AXIS METHODS
//--------------------------------------------------------------

//--------------------------------------------------------------
// setColour
//--------------------------------------------------------------
    public void setColour(Colour colour,
                          Colour LabelColour, boolean label) {
        this.axisColour = colour;
        textColour = LabelColour;
        labelOn = label;
    }


//--------------------------------------------------------------
// setAxis
//--------------------------------------------------------------
    public void setAxis(double min, double max, Type AxisType) {
        // Equal limits are reported but stored unchanged, unlike setDataLimits which widens them;
        // reversed limits are swapped after reporting, so [5,2] is stored as [2,5].
        if (max == min) {
            err.set("X Axis maximum and minimum limits are the same.");
        } else if (min > max) {
            err.set("X Axis maximum and minimum values have been reversed.");
            double temp = min;
            min = max;
            max = temp;
        }
        // The log check runs after any swap, so it tests the smaller limit, and the limits are
        // stored even when it fails.
        if (min <= 0.0 && AxisType == Axis.Type.LOG) {
            err.set("X Axis limits set to invalid region for logarithmic plot.");
        }
        dataLimits.max = max;
        dataLimits.min = min;
        requestedAxisLimits.max = dataLimits.max;
        requestedAxisLimits.min = dataLimits.min;
        type = AxisType;
    }


//--------------------------------------------------------------
// setLabel
//--------------------------------------------------------------
    public void setLabel(String title, String units, int num_dec) {
        this.title = title;
        this.units = units;
        numDecimals = num_dec;
    }

    public String getTitle() {
        return title;
    }

    public String getUnits() {
        return units;
    }

//--------------------------------------------------------------
// getMin
// Find minimum x value to plot.
//--------------------------------------------------------------
    public double getMin() {
        // On a log axis this returns the exponent rather than the value, e.g. a minimum of 1000 in
        // base 10 gives 3.
        if (type == Axis.Type.LOG)
            return logtobase(dataLimits.min, logBase);
        else
            return dataLimits.min;
    }

    /**
     * Same conversion as getMin, applied to the limits chosen by the spacing step, which hold
     * their defaults until configureTicLabelling has run.
     */
    public double getGraphMin() {
        if (type == Axis.Type.LOG)
            return logtobase(selectedAxisLimits.min, logBase);
        else
            return selectedAxisLimits.min;
    }

//--------------------------------------------------------------
// getMax
// Find maximum x value to plot
//--------------------------------------------------------------
    public double getMax() {
        if (type == Axis.Type.LOG)
            return logtobase(dataLimits.max, logBase);
        else
            return dataLimits.max;
    }

    public double getGraphMax() {
        if (type == Axis.Type.LOG)
            return logtobase(selectedAxisLimits.max, logBase);
        else
            return selectedAxisLimits.max;
    }

//--------------------------------------------------------------
// setDataLimits
//--------------------------------------------------------------
    public void setDataLimits(double mn, double mx) {
        // Returning early when nothing changed leaves any limits set through setAxisLimits in
        // place; otherwise the requested limits are reset below.
        if (dataLimits.min == mn && (dataLimits.max == mx)) return;
        if (type == Type.LOG) {
            // Values at or below zero cannot be logged, so such a maximum becomes 1 and such a
            // minimum is placed sixteen decades below the maximum, e.g. [0,100] becomes
            // [1e-14,100].
            if (mx <= 0.0) mx = 1;
            if (mn <= 0.0) mn = mx * 1e-16;
        }
        // A zero-width range is widened by 1 plus 10% of the value on each side, so 5 gives
        // [3.5,6.5] and 0 gives [-1,1]; this keeps the span used by the spacing step above zero.
        if (mn == mx) {
            dataLimits.max = mx + 1.0 + 0.1 * Math.abs(mx);
            dataLimits.min = mn - 1.0 - 0.1 * Math.abs(mn);
        } else {
            dataLimits.min = mn;
            dataLimits.max = mx;
        }
        requestedAxisLimits.max = dataLimits.max;
        requestedAxisLimits.min = dataLimits.min;
    }

    /**
     * Changes only the requested limits, leaving the data limits available to revertAxisLimits;
     * equal limits are widened the same way as in setDataLimits.
     */
    public void setAxisLimits(double mn, double mx) {
        if (type == Type.LOG && mn <= 0.0)
            err.set("Axis scaling invalid for logarithmic plot.",
                    alriRex.Error.Type.FATAL);
        if (mn == mx) {
            requestedAxisLimits.max = mx + 1.0 + 0.1 * Math.abs(mx);
            requestedAxisLimits.min = mn - 1.0 - 0.1 * Math.abs(mn);
        } else {
            requestedAxisLimits.min = mn;
            requestedAxisLimits.max = mx;
        }
    }

    /**
     * Bases of 1 or less are ignored and the previous base, 10 by default, is kept.
     */
    public void setLogBase(int base) {
        if (base > 1) {
            this.logBase = base;
        }
    }

    public int getLogBase() {
        return logBase;
    }

//--------------------------------------------------------------
// log
// Find log of x, adjusted for the current base
//--------------------------------------------------------------
    public double log(double val) {
        return logtobase(val, logBase);
    }


    public void setGrid(boolean MajorGrid, int MajorTics,
                        boolean MinorGrid, int MinorTics) {
        majorGrid.on = MajorGrid;
        majorGrid.tics = MajorTics;
        minorGrid.on = MinorGrid;
        minorGrid.tics = MinorTics;
    }

    public void setGridStyle(int major_style, Colour major_colour,
                             int minor_style, Colour minor_colour) {
        majorGrid.style = major_style;
        majorGrid.colour = major_colour;
        minorGrid.style = minor_style;
        minorGrid.colour = minor_colour;
    }

    public String makeUnits(String units) {
        String fullUnits = "";

        // Reads the exponent left by configureTicLabelling and picks the prefix for the band it
        // falls in without changing the exponent, e.g. -4 gives "u" and 7 gives "M"; -1 and -2
        // give "c", and exponents outside -15 to 11 become "10^" followed by the number.
        switch (exponent) {
            case -15:
            case -14:
            case -13:
                fullUnits += "f";
                break;
            case -12:
            case -11:
            case -10:
                fullUnits += "p";
                break;
            case -9:
            case -8:
            case -7:
                fullUnits += "n";
                break;
            case -6:
            case -5:
            case -4:
                fullUnits += "u";
                break;
            case -3:
                fullUnits += "m";
                break;
            case -2:
            case -1:
                fullUnits += "c";
                break;
            case 0:
            case 1:
            case 2:
                break;
            case 3:
            case 4:
            case 5:
                fullUnits += "k";
                break;
            case 6:
            case 7:
            case 8:
                fullUnits += "M";
                break;
            case 9:
            case 10:
            case 11:
                fullUnits += "G";
                break;
            default:
                fullUnits += "10^";
                fullUnits += exponent;
                fullUnits += " ";
                break;
        }
        fullUnits += units;
        return fullUnits;
    }

    /**
     * Power of ten that configureTicLabelling divided the requested limits by, e.g. 1000 when
     * labels are shown in thousands.
     */
    double getMultiplier() {
        return multiplier;
    }

    // Builds the title with a unit prefix; the exponent is snapped down to
    // the prefix's exponent and stored in newExponent.
    protected String makeTitle(String title, String units, int xpon) {
        String fullTitle = new String();
        fullTitle = title;
        int length = units.length();
        if ((length != 0) || (xpon != 0))
            fullTitle += " (";
        if (length != 0) {
            // The fall-through decrements move xpon down to the prefix's own exponent, e.g. -4
            // runs through -5 to -6 and appends "u", 5 ends at 3 with "k", and 1 or 2 end at 0
            // with no prefix; with units "V" and xpon 3 the title gains " (kV)".
            switch (xpon) {
                case -3:
                    fullTitle += "m";
                    break;
                case -4:
                    xpon--;
                case -5:
                    xpon--;
                case -6:
                    fullTitle += "u";
                    break;
                case -7:
                    xpon--;
                case -8:
                    xpon--;
                case -9:
                    fullTitle += "n";
                    break;
                case -10:
                    xpon--;
                case -11:
                    xpon--;
                case -12:
                    fullTitle += "p";
                    break;
                case -13:
                    xpon--;
                case -14:
                    xpon--;
                case -15:
                    fullTitle += "f";
                    break;
                case 0:
                    break;
                case -1:
                    xpon--;
                case -2:
                    fullTitle += "c";
                    break;
                case 2:
                    xpon--;
                case 1:
                    xpon--;
                    break;
                case 5:
                    xpon--;
                case 4:
                    xpon--;
                case 3:
                    fullTitle += "k";
                    break;
                case 8:
                    xpon--;
                case 7:
                    xpon--;
                case 6:
                    fullTitle += "M";
                    break;
                case 11:
                    xpon--;
                case 10:
                    xpon--;
                case 9:
                    fullTitle += "G";
                    break;
                default:
                    fullTitle += "10^";
                    fullTitle += xpon;
                    fullTitle += " ";
                    break;
            }
        } else if (xpon != 0) {
            fullTitle += "10^";
            if (length != 0) fullTitle += " ";
            fullTitle += xpon;
            if (length != 0) fullTitle += " ";
        }
        if (length != 0) fullTitle += units;
        if ((length != 0) || (xpon != 0))
            fullTitle += ")";
        newExponent = xpon;
        return fullTitle;
    }

    /**
     * Snapped exponent from the latest makeTitle call; configureTicLabelling reads it straight
     * after calling makeTitle.
     */
    private int newExponent;

    /**
     * Appends the unit suffix for the current exponent, e.g. " (kV)" for units "V" and exponent 3,
     * and returns the factor the axis values were divided by; both come from the last
     * configureTicLabelling call.
     */
    public double limitsMult(StringBuffer funits) {
        funits.append(makeTitle("", units, exponent));
        return multiplier;
    }


//--------------------------------------------------------------
// logtobase
// Find log of number to the given base
//--------------------------------------------------------------
    private double logtobase(double num, double base) {
        // Base 10 uses Math.log10 directly; other bases use the change-of-base ratio, so 8 in base
        // 2 gives 3.
        if (base == 10.0)
            return Math.log10(num);
        else
            return Math.log(num) / Math.log(base);
    }

//--------------------------------------------------------------
// truncate toward zero
//--------------------------------------------------------------
    private int RoundInt(double x) {
        // Drops the fraction toward zero by working on the magnitude and restoring the sign, e.g.
        // -2.7 gives -2 and 2.7 gives 2.
        int sgn;
        if (x < 0) sgn = -1;
        else sgn = 1;

        x *= sgn;
        int res = (int) x;
        return (sgn * res);
    }


    //--------------------------------------------------------------
// ChooseLinearSpace
// Tries 3 to 10 major tics with a 1/2/3/5/10 step and keeps the
// tightest range.
//--------------------------------------------------------------
    private void ChooseLinearSpace() {
        double SpaceVal = 0.0;
        int i, tic_min = 3;
        double space_min = 0.0, range_min = 0.0, step;
        // Trace for a requested span of 2.5: with 3 tics the raw step 0.833 rounds up to 1.0
        // (range 3.0, excess 0.5); with 5 tics the step is exactly 0.5 (excess 0); no later count
        // beats that, so 5 tics of 0.5 are kept.
        double org_range = requestedAxisLimits.max - requestedAxisLimits.min;

        for (i = 3; i <= 10; i++) {
            SpaceVal = org_range / i;
            // mag is the decade of the raw step, and the leading value left after dividing by
            // magPow is rounded up to one of 1, 2, 3, 5 or 10, so the step never shrinks and the
            // range is never less than the requested span.
            double mag = Math.floor(Math.log10(SpaceVal));
            double magPow = Math.pow(10.0, mag);
            step = Math.ceil(SpaceVal / magPow);

            if (step > 5) step = 10;
            else if (step > 3) step = 5;
            else if (step > 2) step = 3;
            else if (step > 1) step = 2;

            SpaceVal = step * magPow;
            double range = SpaceVal * i;
            // The strict comparison keeps the smallest tic count among equal excesses, and i == 3
            // seeds the best values on the first pass.
            if ((range - org_range < range_min) || (i == 3)) {
                range_min = range - org_range;
                space_min = SpaceVal;
                tic_min = i;
            }
        }//end of for

        SpaceVal = space_min;
        majorGrid.tics = tic_min;
        double range = SpaceVal * majorGrid.tics;
        majorGrid.interval = SpaceVal;
        // The minor interval divides the major one by minorGrid.tics, 0.5/5 = 0.1 in the trace.
        minorGrid.interval = majorGrid.interval / minorGrid.tics;
        // The minimum is snapped down to a multiple of the minor interval and the maximum is that
        // minimum plus the chosen range, e.g. a minimum of 0.23 with interval 0.1 becomes 0.2 and
        // the maximum becomes 2.7.
        selectedAxisLimits.min = Math.floor(requestedAxisLimits.min / minorGrid.interval) * minorGrid.interval;
        selectedAxisLimits.max = selectedAxisLimits.min + range;
    }   // ChooseLinearSpace

    //--------------------------------------------------------------
// ChooseLogSpace
// Calculates the best fit log scaling parameters.
//--------------------------------------------------------------
    private boolean ChooseLogSpace() {
        // A negative minimum returns false with nothing changed; a zero minimum is replaced by 1
        // in the requested limits themselves.
        if (requestedAxisLimits.min < 0) return false; // invalid region
        if (requestedAxisLimits.min == 0) requestedAxisLimits.min = 1;
        // Limits are widened outward to whole powers of the base, at least one decade apart, e.g.
        // base 10 with [3,2000] gives logmin 0 and logmax 4.
        int logmax = (int) Math.ceil(logtobase(requestedAxisLimits.max, logBase));
        int logmin = (int) Math.floor(logtobase(requestedAxisLimits.min, logBase));
        if (logmax - logmin <= 1) logmax = logmin + 1;
        majorGrid.tics = logmax - logmin;
        // tics equals the decade count here, so the integer division gives 1 and each major
        // interval spans one power; for [3,2000] the major interval is 10, the minor interval 10/5
        // = 2, and the selected limits become [1,10000].
        int SpaceVal = (int) Math.ceil((logmax - logmin) / majorGrid.tics);
        if (SpaceVal < 1) SpaceVal = 1;
        majorGrid.interval = (float) RoundInt((float) Math.pow(logBase, SpaceVal));
        minorGrid.interval = majorGrid.interval / minorGrid.tics;
        selectedAxisLimits.min = Math.pow(logBase, logmin);
        selectedAxisLimits.max = Math.pow(logBase, logmin + (SpaceVal * majorGrid.tics));
        return true;
    }   // ChooseLogSpace


//--------------------------------------------------------------
// displayLabels
//--------------------------------------------------------------
    public void displayLabels(boolean enable) {
        printLabels = enable;
    }


    //--------------------------------------------------------------
// configureTicLabelling
//--------------------------------------------------------------
    protected void configureTicLabelling() {
        // Resets the scale before each run; exponent stays 0 for HMS and log axes, whose labels
        // are not scaled.
        multiplier = 1;
        exponent = 0;
        if (type == Axis.Type.HMS) {
            // HMS values are spaced as plain numbers, without any power-of-ten scaling.
            ChooseLinearSpace();
            startValue = selectedAxisLimits.min;
        } else if (type == Axis.Type.LOG) {
            exponent = 0;
            // On failure the selected limits keep their previous values, and startValue is taken
            // from them.
            if (!ChooseLogSpace()) {
                err.set("Axis limits set to invalid range for logarithmic plot.");
            }
            startValue = selectedAxisLimits.min;
        } else //normal
        {
            //Calculate exponent and reduce range to within [-100,100]
            exponent =
                    (int) Math.floor(Math.log(Math.abs(requestedAxisLimits.max - requestedAxisLimits.min))
                            / Math.log(10.0));
            // exponent is the decade of the requested span, e.g. 2500 gives 3 and a multiplier of
            // 1000, so [0,2500] becomes [0,2.5]; the limits are rescaled in place, so calling this
            // again without restoring them derives exponent 0 from [0,2.5] and the thousands scale
            // is lost.
            multiplier = Math.pow(10.0, exponent);
            requestedAxisLimits.min /= multiplier;
            requestedAxisLimits.max /= multiplier;
            // Both limits under 1 in magnitude happen for spans centred near zero, e.g. [-50,50]
            // scales to [-0.5,0.5] and is lifted to [-5,5] with exponent 1.
            if ((Math.abs(requestedAxisLimits.min) < 1.0) && (Math.abs(requestedAxisLimits.max) < 1.0)) {
                requestedAxisLimits.min *= 10.0;
                requestedAxisLimits.max *= 10.0;
                --exponent;
            }

            // Offsets far larger than the span, as in [1000,1001] whose exponent is 0, leave large
            // scaled limits, so they are divided down by further decades.
            while ((Math.abs(requestedAxisLimits.min) > 100.0) || (Math.abs(requestedAxisLimits.max) > 100.0)) {
                requestedAxisLimits.min /= 10.0;
                requestedAxisLimits.max /= 10.0;
                ++exponent;
            }

            // snap the exponent to the one used for the unit prefix
            makeTitle("", " ", exponent);
            // makeTitle is called only for its newExponent side effect, with a one-character units
            // string so the prefix switch runs; the limits are then shifted a decade at a time to
            // match, e.g. [-5,5] with exponent 1 snaps to 0 and returns to [-50,50].
            if (exponent != newExponent) {
                if (exponent < newExponent) {
                    while (exponent != newExponent) {
                        requestedAxisLimits.min /= 10.0;
                        requestedAxisLimits.max /= 10.0;
                        ++exponent;
                    }
                } else {
                    while (exponent != newExponent) {
                        requestedAxisLimits.min *= 10.0;
                        requestedAxisLimits.max *= 10.0;
                        --exponent;
                    }
                }
            }
            // Recomputed because exponent may have moved since the first multiplier was taken.
            multiplier = Math.pow(10.0, exponent);  // correct multiplier
            ChooseLinearSpace();
            // A reversed linear axis starts its labels at the selected maximum instead of the
            // minimum.
            if (type == Type.LINEAR_REVERSE) {
                startValue = selectedAxisLimits.max;
            } else {
                startValue = selectedAxisLimits.min;
            }
        }
    }   // configureTicLabelling


    protected boolean printLabels;
    protected double multiplier;
    /**
     * Power of ten of the label scale, turned into a prefix by makeUnits and by makeTitle through
     * limitsMult.
     */
    protected int exponent;
    protected double startValue;  // first ideal tic value


//--------------------------------------------------------------
// ConvertTimeToString
//--------------------------------------------------------------
    protected String ConvertTimeToString(float value,
                                         DecimalFormat form) {
        int hour, min;
        String time_string = new String();

        DecimalFormat form2 = new DecimalFormat("00");          // create format

        // value is taken as seconds and split into hours, minutes and remaining seconds, e.g.
        // 3725.5 gives hour 1, min 2 and 5.5 seconds, printed as "1:02:" followed by form's
        // rendering of 5.5; hours are not zero-padded while form2 gives minutes two digits.
        if (value < 60) {
            time_string = "00:00:" + form.format(value);
        } else if (value < 3600) {
            min = (int) (value / 60.0);
            value -= min * 60;
            time_string = "00:" + form2.format(min) + ":" + form.format(value);
        } else {
            hour = (int) (value / 3600.0);
            value -= hour * 3600;
            min = (int) (value / 60.0);
            value -= min * 60;
            time_string = hour + ":" + form2.format(min) + ":" + form.format(value);
        }
        return time_string;
    }  // ConvertTimeToString

    public void draw(Draw d, Extent view) {
    }

    /**
     * Unlike setDataLimits(double, double) this copies the limits as given, with no early return,
     * widening or log adjustment.
     */
    public void setDataLimits(Limits lim) {
        dataLimits.min = lim.min;
        dataLimits.max = lim.max;
        requestedAxisLimits.max = lim.max;
        requestedAxisLimits.min = lim.min;
    }

    /**
     * Fills the caller's object field by field, so the internal Limits instance is not handed out.
     */
    public void getDataLimits(Limits lim) {
        lim.max = dataLimits.max;
        lim.min = dataLimits.min;
    }

    public void setAxisLimits(Limits lim) {
        requestedAxisLimits.max = lim.max;
        requestedAxisLimits.min = lim.min;
    }

    public void getAxisLimits(Limits lim) {
        lim.max = requestedAxisLimits.max;
        lim.min = requestedAxisLimits.min;
    }

    /**
     * Discards any setAxisLimits override; limits rescaled by configureTicLabelling are also
     * replaced by the unscaled data limits.
     */
    public void revertAxisLimits() {
        requestedAxisLimits.max = dataLimits.max;
        requestedAxisLimits.min = dataLimits.min;
    }

    public void setAutoScale(boolean on) {
        autoScale = on;
    }

    public boolean getAutoScale() {
        return autoScale;
    }


//--------------------------------------------------------------
// MARKING POINTS ON AXIS
//--------------------------------------------------------------

    boolean isMark = false;
    /**
     * Only one mark is held: addMark overwrites markValue, and removeMark clears the flag but
     * leaves the old value in place.
     */
    double markValue;
    Colour defaultMarkColour = Colour.MAGENTA;
    Colour markColour = Colour.MAGENTA;

    /**
     * Callback whose processEvent receives a value; being an inner class, each instance is created
     * against an Axis instance.
     */
    public abstract class MarkEvent {
        public double delta;

        abstract public void processEvent(double value);
    }

    protected MarkEvent markEvent = null;


    public void setMarkEvent(MarkEvent m) {
        markEvent = m;
    }


    public void removeMarkEvent() {
        markEvent = null;
    }


    public MarkEvent getMarkEvent() {
        return markEvent;
    }


    public void setMarkColour(Colour c) {
        markColour = c;
    }


    /**
     * Restores the magenta colour held in defaultMarkColour.
     */
    public void setDefaultMarkColour() {
        markColour = defaultMarkColour;
    }


    public Colour getMarkColour() {
        return markColour;
    }


//--------------------------------------------------------------
// addMark
//--------------------------------------------------------------
    public void addMark(float value) {
        // The float argument is widened to double when stored.
        isMark = true;
        markValue = value;
    }


//--------------------------------------------------------------
// removeMark
//--------------------------------------------------------------
    public void removeMark() {
        isMark = false;
    }


//--------------------------------------------------------------
// isMarked
//--------------------------------------------------------------
    public boolean isMarked() {
        return isMark;
    }
}
