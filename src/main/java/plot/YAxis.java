/*
 * Draws a vertical plot axis: major tics with labels and optional grid lines, minor tics between
 * them, a vertical title, an optional zero line and the axis line itself. draw() sets a window
 * whose y range is 0..majorGrid.tics, so each major tic lands on an integer y. For each tic it
 * calls drawMajorTic and then reads the text extent back, to find the leftmost label edge. That
 * edge places the title and the left side of changeLimitsArea. It relies on inherited Axis state
 * (grids, type, startValue, limits, multiplier) and hands over to super.draw at the end.
 */
package plot;

import alriRex.Draw;
import alriRex.Extent;
import alriRex.Point;
import alriRex.PointInt;

import java.text.DecimalFormat;

public class YAxis extends Axis {

    /**
     * Read by draw to choose which way the y window runs.
     */
    private boolean inverted = false;
    
    /** Sets the inverted status for the axis.
     *
     * Inverted means that the high value are at the bottom and the low 
     * values at the top.
     * When it isn't inverted high values are at the top and low values are 
     *  at the bottom.
     *  
     * @param b true == inverted, false == not inverted.
     */
    public void invertAxis(boolean b){
        inverted = b;
    }
    
    /** Returns the inverted status of the axis.
     * 
     * @return true == Inverted, false == not
     */
    public boolean isInverted(){
        return inverted;
    }
    
    /**
     * Draws one major tic at y = position in the current window. A grid line runs across x 0..1,
     * and the tic runs to the left of x = 0 with clipping off, so it can leave the graph viewport.
     * When form is null no label is drawn and clipping is left off.
     */
    private void drawMajorTic(Draw draw, DecimalFormat form, double position, 
            double val, int tic_length, double pix){
        draw.moveAbs(0, (float)position);
        
        // The length used comes from ticLength scaled by pix; for example, ticLength 5 and pix 2
        // give 10 pixels.
        tic_length = (int)(majorGrid.ticLength*pix);
        
        draw.setLineType(1);
        // The baseline at position 0 gets its grid line even when the major grid is off.
        if (majorGrid.on || position == 0){
            draw.setLineType(majorGrid.style);
            draw.setColour(majorGrid.colour);
            draw.lineAbs(1, (float)position);
            // Resets to a solid line and returns to x = 0, so the tic starts at the axis.
            draw.setLineType(1); 
            draw.moveAbs(0, (float)position);
        }

        draw.setColour(axisColour);
        draw.turnClippingOff();
        draw.lineRel(-tic_length,0);

        if (form != null){
            String tic_titles = new String();
            // HMS axes show values as time strings rather than plain numbers.
            if (type == Type.HMS){
                tic_titles = ConvertTimeToString((float)val, form);
            }
            else if (type == Type.LOG){
                tic_titles = form.format(val);
            }
            else {
                tic_titles = form.format(val);
            }

            draw.moveTextGraph();
            draw.setColour(textColour);
            draw.graphicsString(tic_titles);
            draw.turnClippingOn();
        }
    }
    
    public void draw(Draw draw, Extent fullView, Extent graphView){
        
        configureTicLabelling();
        String main_titles = makeTitle(title, units, exponent);
        
        double val = startValue;		

        draw.setLineWidth(1);
        draw.setTextJustification(Draw.TextJustC.LEFT, Draw.TextJustC.MIDDLE);
        // Swapping the window's y ends puts high values at the bottom. The loop index then still
        // equals each major tic's y coordinate.
        if (inverted) //high values at bottom
            draw.setWindow(0, majorGrid.tics , 1, 0);
        else         //low values at bottom
            draw.setWindow(0, 0, 1, majorGrid.tics);
        double aspect = draw.inqAspect();
        //  draw MAJOR tix and numbers
        
        DecimalFormat form;
        // LOG labels use scientific form, such as 1E2. Other types show up to two decimals, so 2.5
        // prints as "2.5" and 3 as "3".
        if (type == Axis.Type.LOG)
            form = new DecimalFormat("0E0");
        else
            form = new DecimalFormat("0.##");
        
        draw.setViewport(graphView);
        // The y pixel step times the aspect ratio converts ticLength into tic lengths.
        Point minp = draw.getMinPixelChange();
        int tic_length = 0;
        
        // Holds the smallest left edge of the labels (text x minus text width). The loop
        // overwrites it at loop 0.
        int min_x = 999999;
        
            //draw major gridlines
            for (int loop = 0; loop <= majorGrid.tics; loop++){
                if (labelOn) {
                    drawMajorTic(draw, form, loop, val, tic_length, 
                            minp.getYi()*aspect);
                }//have to do this to get back text dimensions
                else {
                    drawMajorTic(draw, null, loop, val, tic_length, 
                            minp.getYi()*aspect);                    
                }

                
                PointInt pos = new PointInt();
                PointInt size = new PointInt();
                draw.inqTextDimensions(pos, size);
                // For example, a label at x 40 with width 25 gives an edge of 15.
                if (loop == 0 || min_x > pos.getXi()-size.getXi()){
                    min_x = pos.getXi()-size.getXi();
                }
                
                //calculate next interval
                if (type != Axis.Type.LINEAR && type != Axis.Type.HMS) {
                    // LINEAR and HMS add the interval, and LINEAR_REVERSE subtracts it. Any other
                    // type, such as LOG, multiplies, so the interval acts as a ratio: start 1 with
                    // interval 10 gives 1, 10, 100.
                    if (type == Axis.Type.LINEAR_REVERSE)
                        val -= majorGrid.interval;
                    else
                        val = val * majorGrid.interval;
                }
                else {
                    val += majorGrid.interval;
                }

                // draw minor tix
                if (loop != majorGrid.tics) {
                    // Minor tics fill only the gaps between major tics, so none follow the last
                    // one.
                    for (int loop1 = 0; loop1 < minorGrid.tics; loop1++) {
                        // For LOG, log10(10·f) spaces the tics within a decade. With 10 minor
                        // tics, f = 0.2 gives 0.301, the position of 2× the decade start, and f =
                        // 1 lands on the next major tic.
                        double tempd = (loop1+1) / (float) minorGrid.tics;
                        if (type == Axis.Type.LOG) //LOG
                            tempd = Math.log(10.0 * tempd) / Math.log(10.0);
                        tempd += (float) loop;
                        // Minor tics are half the major length.
                        tic_length = (int)(majorGrid.ticLength*aspect / 2.0*minp.getYi());
                        draw.moveAbs(0, (float)tempd);
                        if (minorGrid.on) {
                            draw.setColour(minorGrid.colour);
                            draw.setLineType(minorGrid.style);
                            draw.lineAbs(1, (float)tempd);
                            draw.setLineType(1); 
                            draw.moveAbs(0, (float)tempd);

                        }
                        draw.setColour(axisColour);
                        draw.turnClippingOff();
                        draw.lineRel(-tic_length,0);
                    }
                }
            }
            
        
        //draw main title
        draw.setText(1, 1, Draw.TextDirectionC.VERTICAL);
        // A unit window with the cursor at mid-height centres the title vertically.
        draw.setWindow(0.0, 0.0, 1.0, 1.0);
        draw.moveAbs(0, 0.5);
        draw.setTextJustification(Draw.TextJustC.LEFT, Draw.TextJustC.MIDDLE);
        PointInt p = draw.inqGraphCursor();
        // The title starts just left of the widest label.
        draw.moveTextAbs(min_x-1, p.getYi());
        // The viewport spans fullView horizontally, so the title outside the graph area still
        // shows.
        draw.setViewport(fullView.start.getXd(), 
                graphView.start.getYd(), fullView.end.getXd(), 
                graphView.end.getYd());
        draw.graphicsString(main_titles);
        
        
        draw.setViewport(graphView);
        draw.turnClippingOff();//turn off clipping - in case labels go off area
        
        // Runs only when the limits straddle zero. The window is reset to the real limits so that
        // y = 0 is data zero, and an unlabelled tic is drawn there.
        if (selectedAxisLimits.max > 0 && 
                selectedAxisLimits.min < 0){
            //show zero value
            draw.setWindow(0, selectedAxisLimits.min, 1,
                   selectedAxisLimits.max);
            draw.setText(1, 1, Draw.TextDirectionC.HORIZONTAL);
            drawMajorTic(draw, null, 0, 0, tic_length, minp.getYi()*aspect);

            if(drawZeroCrossing){              
                draw.setLineWidth(2);
                draw.setColour(axisColour);
                draw.moveAbs(0, 0);
                draw.lineAbs(1, 0);
            }
        }

        //draw axis line
        draw.setLineWidth(2);
        draw.setColour(axisColour);
        
        //draw axis in clicking area
        
        draw.setWindow(0, 0, 1, 1);
        // Draws the axis from the bottom to the top of the unit window and records the pixel end
        // points.
        draw.moveAbs(0,0);
        PointInt st = draw.inqGraphCursor();
        draw.lineAbs(0,1);
        PointInt en = draw.inqGraphCursor();
        draw.turnClippingOn();
        // The clickable area runs from the leftmost label edge to ticLength pixels to the right of
        // the axis top.
        st.setXi(min_x);
        en.add(majorGrid.ticLength, 0);

        changeLimitsArea.start = new PointInt(st);
        changeLimitsArea.end = new PointInt(en);  
        
        // Only LINEAR axes have their limits and intervals scaled by multiplier, and this happens
        // after the drawing above.
        if (type == Axis.Type.LINEAR){
            selectedAxisLimits.min *= multiplier;
            selectedAxisLimits.max *= multiplier;
            
            requestedAxisLimits.min *= multiplier;
            requestedAxisLimits.max *= multiplier;
            
            majorGrid.interval *= multiplier;
            minorGrid.interval *= multiplier;           
        }
        super.draw(draw, fullView);
    }
    
}
