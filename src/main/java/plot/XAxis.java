/*
 * Draws a horizontal plot axis along the bottom of the graph area, or along the top when flipped.
 * It first sets a window whose x runs in major-tic units and draws major tics, optional grid
 * lines, labels and minor tics. It then switches to a unit window for the centred title, a
 * zero-crossing tic placed in data units, and the heavy base line. The base line's pixel end
 * points, padded by tic length and text height, are stored in changeLimitsArea. For linear axes
 * the limits and grid intervals are then scaled by the multiplier before super.draw runs.
 */
package plot;

import alriRex.Draw;
import alriRex.Extent;
import alriRex.Point;
import alriRex.PointInt;

import java.text.DecimalFormat;

public class XAxis extends Axis  {

	private boolean drawBottom = true;

	public void drawOnBottom(boolean bottom) { drawBottom = bottom; }
	public boolean isOnBottom() { return drawBottom; }

	/**
	 * Draws one major tic at x = position in the current window, a grid line to y = 1 when the
	 * major grid is on, and a label when form is non-null. The passed tic_length is replaced by
	 * majorGrid.ticLength times pix.
	 */
	private void drawMajorTic(Draw draw, DecimalFormat form, double position, double val, int tic_length, int pix) {

		draw.moveAbs(position,0.0);
		tic_length = majorGrid.ticLength * pix;

		draw.setLineType(1);
		if (majorGrid.on) {
			draw.setColour(majorGrid.colour);
			draw.setLineType(majorGrid.style);
			draw.lineAbs(position, 1.0);
			draw.setLineType(1);
			draw.moveAbs(position, 0.0);
		}
		draw.setColour(axisColour);
		// Clipping is switched off so tics and labels can extend outside the graph viewport.
		draw.turnClippingOff();
		if (drawBottom) draw.lineRel(0,tic_length);
		else draw.lineRel(0,-tic_length);
		if (form != null) {
			String tic_titles = new String();
			// HMS values become time strings through ConvertTimeToString; log and other types use
			// the DecimalFormat.
			if (type == Type.HMS) {
				tic_titles = ConvertTimeToString((float)val, form);
			} else if (type == Type.LOG) {
				tic_titles = form.format(val);
			} else {
				tic_titles = form.format(val);
			}
		
			// Below the axis the label moves down pix pixels. Above it, the label also rises by
			// its own text height, since text is top-justified.
			if (drawBottom) draw.moveRel(0,pix);
			else {
				PointInt text_size = new PointInt();
				text_size = draw.getTextSize(tic_titles);
				draw.moveRel(0, -(pix + text_size.getYi()));
			}
			draw.moveTextGraph();
			draw.setColour(textColour);
			draw.graphicsString(tic_titles);
			draw.turnClippingOn();
		}
	}

	public void draw(Draw draw, Extent fullView, Extent graphView) {

		int loop;
		double val;

		draw.setViewport(graphView);
		draw.setLineWidth(1);

	  	// Calculate the tic positions and their titles
		configureTicLabelling();

		// Generate the main title, eg. Time (secs) etc
		String main_title = makeTitle(title, units, exponent);

		// Start at the minimum value and increase to the maximum.

		val = startValue;

		Point minp = draw.getMinPixelChange();

		draw.setTextJustification(Draw.TextJustC.CENTER, Draw.TextJustC.TOP);

		// format used in drawing the axis values.
		DecimalFormat form;
		// "0E0" writes log labels in scientific form, so 1000 becomes "1E3"; "0.##" keeps at most
		// two decimals, so 2.5 stays "2.5".
		if (type == Type.LOG) form = new DecimalFormat("0E0");
		else form = new DecimalFormat("0.##");
 
	 	// x spans 0 to tics, so major tic k lies at x = k. For the top placement y is flipped, so
	 	// a grid line drawn to y = 1 always reaches the edge opposite the axis.
	 	if (drawBottom) draw.setWindow(0.0,0.0,(float)majorGrid.tics,1.0);
	 	else draw.setWindow(0.0,1.0,(float)majorGrid.tics,0.0);

	 	draw.setText(1,1,Draw.TextDirectionC.HORIZONTAL);

	 	int tic_length = 0;

	 	// draw the main tics with values.
	 	for (loop=0; loop<=majorGrid.tics; loop++) {

	 		// draw labels if requested.
	 		if (labelOn) drawMajorTic(draw,form,loop,val, tic_length, minp.getXi());
	 		else drawMajorTic(draw,null,loop,val, tic_length, minp.getXi());

			// LINEAR and HMS add the interval at each step, LINEAR_REVERSE subtracts it, and other
			// types multiply by it; a start of 1 with interval 10 gives labels 1, 10, 100.
			if (type == Type.LINEAR  || type == Type.HMS) {
				val += majorGrid.interval;
			} else if (type == Type.LINEAR_REVERSE) {
				val -= majorGrid.interval;
			} else {
				val *= majorGrid.interval;
			}

			// Minor tics fill the gap after each major tic, so none follow the last major tic.
			if (loop != majorGrid.tics) {
		 		for (int loop1 = 0; loop1<minorGrid.tics; loop1++) {
					double tempd;

			   		// tic_length keeps this minor length after the loops and later spaces the
			   		// title from the axis; with no minor tics, or zero major tics, it stays 0.
			   		tic_length = minorGrid.ticLength * minp.getXi();
					// Gives evenly spaced fractions of the gap, so 4 minor tics land at 0.25, 0.5,
					// 0.75 and 1.0. Log axes use log10(10·f) instead, so f = 0.5 lands near 0.70;
					// each major gap spans one decade.
					tempd = (double)((loop1+1.0F)/minorGrid.tics);

					if (type == Type.LOG) {
						tempd = (Math.log(10.0*tempd)/Math.log(10.0));
					}
					tempd = tempd + (float)loop;

					draw.moveAbs((float)tempd,0.0);
			   		if (minorGrid.on) {
				   		draw.setColour(minorGrid.colour);
						draw.setLineType(minorGrid.style);
				 		draw.lineAbs((float)tempd, 1.0);
				 		draw.setLineType(1);
				 	}
				 	draw.moveAbs((float)tempd,0.0);
					draw.setColour(axisColour);
					draw.turnClippingOff();
					if (drawBottom) draw.lineRel(0,tic_length);
					else draw.lineRel(0,-tic_length);
		 		}
			}
	   	}

		draw.setViewport(graphView);

		if (drawBottom) draw.setWindow(0.0,0.0,1.0,1.0);
		else draw.setWindow(0.0,1.0,1.0,0.0);

		draw.moveAbs(0.5,0.0);

		PointInt text = new PointInt();
		PointInt text_size = new PointInt();
		// The y component of text_size serves as a line height, both for placing the title and for
		// sizing the changeLimitsArea zone.
		draw.inqTextDimensions(text,text_size);
		if (drawBottom) {
			// Below the axis the title goes down by the tic length, one text line and a pixel.
			// Above the axis it rises by two lines, because the text is top-justified.
			draw.moveRel(0,tic_length + text_size.getYi() + 1);
		} else {
			draw.moveRel(0,-(tic_length + 2*text_size.getYi() + 1));
		}
		draw.moveTextGraph();
		draw.turnClippingOff();
		draw.graphicsString(main_title);

 		draw.turnClippingOff();

 		// draw the zero crossing if appropriate via double tic.
		if (selectedAxisLimits.max > 0.0 && selectedAxisLimits.min < 0.0) {
			if (drawBottom) draw.setWindow((float)selectedAxisLimits.min,0.0,(float)selectedAxisLimits.max,1.0);
			else draw.setWindow((float)selectedAxisLimits.min,1.0,(float)selectedAxisLimits.max,0.0);
			drawMajorTic(draw,null, 0.0, 0.0, tic_length, minp.getXi());
			if (drawZeroCrossing) {
				draw.setLineWidth(2);
 				draw.setColour(axisColour);
				draw.moveAbs(0.0,0.0);
				draw.lineAbs(0.0,1.0);
			}
	   }
	   // draw the heavy line down the base of the axes
		draw.setLineWidth(2);
	   	draw.setColour(axisColour);
		if (drawBottom) draw.setWindow(0.0,0.0,1.0,1.0);
		else draw.setWindow(0.0,1.0,1.0,0.0);
		draw.moveAbs(0.0,0.0);
		// These are pixel positions of the base line's ends. They are padded vertically by
		// majorGrid.ticLength on one side and by that plus the text height on the other, with the
		// sides swapped when the axis is on top.
		PointInt st = draw.inqGraphCursor();
		draw.lineAbs(1.0, 0.0);
		PointInt en = draw.inqGraphCursor();
		if (drawBottom)  {
			st.add(0,-majorGrid.ticLength);
			en.add(0,majorGrid.ticLength + text_size.getYi()); // uses text_size rather than pix to bound the sensitive zone.
		}
		else {
			en.add(0,majorGrid.ticLength);
			st.add(0,-(majorGrid.ticLength + text_size.getYi()));
		}
		changeLimitsArea.start = new PointInt(st);
		changeLimitsArea.end = new PointInt(en);
		

		// Time scale - use correct SI prefix to multipy. Works by multiplying the Axis limits and grid spacing
		// rather than the values produced from the device.
		if (type == Type.LINEAR) {

			// The scaled values are written back into the limit and grid fields, which later tic
			// configuration reads; multiplier 1000 turns limits 0 to 2 into 0 to 2000.
			selectedAxisLimits.min *= multiplier; selectedAxisLimits.max *= multiplier;
			requestedAxisLimits.min *= multiplier; requestedAxisLimits.max *= multiplier;
			majorGrid.interval *= multiplier; minorGrid.interval *= multiplier;
		}
		
		// draw outline, etc then draw cursor and limits buttons.
		super.draw(draw, graphView);
	}
}
