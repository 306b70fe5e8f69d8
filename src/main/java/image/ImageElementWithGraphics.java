/*
 * Wraps a data image element with optional plot decorations: axes and a title drawn through a
 * PlotPort, a vertical colour bar and concentric range rings. The constructor measures the axis
 * border once on a throwaway image. scaleData adds that border to the scaled data size to give the
 * total extent, while setLocation and requestSize take it off again to place and size the data
 * itself. setConfig has to be called before draw, scaleData or update, since all three read
 * config.
 */
package image;

import alriRex.Colour;
import alriRex.Draw;
import alriRex.DrawSwtGC;
import alriRex.DrawSwtImage;
import alriRex.Extent;

import java.text.DecimalFormat;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

import plot.PlotPort;

/** Image element that can draw axes, a colour bar and range rings around its data. **/

public abstract class ImageElementWithGraphics extends ImageElement
{
	public static class Config implements Cloneable  {
		public class PlotConfig implements Cloneable {
			public class Grid implements Cloneable {
				public boolean enable = false;
				public int numTics = 5;
				public Colour colour = new Colour(2); 

				Grid() {}

				@Override
				public Object clone() {
					Grid copy=null;
					try {
						copy = (Grid) super.clone();
					} catch (CloneNotSupportedException e ) {
						e.printStackTrace();
					}
					copy.enable = enable;
					copy.numTics = numTics;
					copy.colour = colour;
					return copy;
				}
			};
			public class Axis implements Cloneable {
				public plot.Axis.Type type=plot.Axis.Type.LINEAR;
				public String name = "Name";
				public String units = "units";
				public double min = -10.0;
				public double max = 10.0;
				public Colour colour = new Colour(2);
				@Override
				public Object clone() {
					Axis copy=null;
					try {
						copy = (Axis) super.clone();
					} catch (CloneNotSupportedException e ) {
						e.printStackTrace();
					}
					copy.name = name;
					copy.units = units;
					copy.min = min;
					copy.max = max;
					copy.colour = colour;
					copy.type = type;
					return copy;
				}
			};
			public Grid majorGrid = new Grid();
			public Grid minorGrid = new Grid();
			public String name;
			public Axis xAxis = new PlotConfig.Axis();
			public Axis yAxis = new PlotConfig.Axis();
			public Colour colour;
			public boolean invertYAxis;
			public PlotConfig() {
				name="PlotName";
				colour = new Colour(2);
			}

			/**
			 * The axes and both grids are cloned separately, so editing the copy's limits or grid
			 * flags leaves the original untouched; name and colour stay shared references.
			 */
			@Override
			public Object clone() {
				PlotConfig copy=null;
				try {
					copy = (PlotConfig) super.clone();
				} catch (CloneNotSupportedException e ) {
					e.printStackTrace();
				}
				copy.xAxis = (PlotConfig.Axis) xAxis.clone();
				copy.yAxis = (PlotConfig.Axis) yAxis.clone();
				copy.minorGrid = (PlotConfig.Grid) minorGrid.clone();
				copy.majorGrid = (PlotConfig.Grid) majorGrid.clone();
				copy.name = name;
				copy.colour = colour;
				return copy;
			}

		}

		public PlotConfig plotConfig = new PlotConfig();

		/** Spacing factor between range rings; zero disables them **/
		public double rangeRings=0.0;
		public int rangeRingColour=1;
		/**
		 * Multiplied by rangeRings to give the ring step in pixels, round(2 × rangeRings ×
		 * rangeToPoint).
		 */
		public double rangeToPoint;
		
		public boolean colourBar = false;
		
		/** When set, axes and title are drawn around the data. **/
		public boolean drawPlot=false;
		public boolean transpose=false;
		
		/**
		 * super.clone already copies every field, transpose included; only plotConfig is replaced
		 * by its own clone, so axis and grid edits on the copy stay separate.
		 */
		@Override
		public Object clone() {
			Config copy=new Config();

			try {
				copy = (Config) super.clone();
			} catch (CloneNotSupportedException e ) {
				e.printStackTrace();
			}
			copy.rangeRings = rangeRings;
			copy.rangeRingColour = rangeRingColour;
			copy.rangeToPoint = rangeToPoint;
			copy.colourBar = colourBar;
			copy.drawPlot = drawPlot;
			copy.plotConfig = (PlotConfig) plotConfig.clone();
			return copy;
		}
	}

	/**
	 * Pixel margins around the data: scaleData adds start and end to the data size, and
	 * setLocation offsets the data by start x and end y.
	 */
	private Extent border;
	private Rectangle extentG;


	PlotPort plotPort;
	protected Config config;
	/**
	 * Count of colour bar boxes, so colourMap needs at least this many entries.
	 */
	protected short colourMax;

	/**
	 * Builds a 5 by 5 image and a PlotPort on it only to read the border before any real drawing
	 * surface exists. It then disposes all three and clears plotPort so draw creates its own.
	 * Display.getCurrent is non-null only on the SWT user-interface thread, so construction must
	 * happen there.
	 */
	public ImageElementWithGraphics(DataImage dImage) {
		super(dImage);
		colourMax=(short) dImage.getNColours();
		Image image = new Image (Display.getCurrent(), 5, 5);

		DrawSwtImage drawImage = new DrawSwtImage(image);
		plotPort = new PlotPort(drawImage);
		/** Offset of the data area inside the plot, i.e. the space taken by axes and labels **/
		border = plotPort.dataViewportOffset();
		extentG = new Rectangle(0, 0, 0, 0);
		plotPort.dispose();
		drawImage.dispose();
		image.dispose();
		plotPort = null;
	}

	public void setPlotPort(PlotPort p) {
		plotPort = p;
		updatePlot();
	}

	/**
	 * Needs a non-null plotPort; the border is re-read because the space taken by axes and labels
	 * can change between draws.
	 */
	public void updatePlot() {
		border = plotPort.dataViewportOffset();
		viewPort=plotPort.getDraw().getNormalizedViewport();
	}

	public void setConfig(Config c){config = c;}


	/**
	 * Builds the bar upwards from the bottom edge y. The minimum label and units go below it,
	 * boxes from colour index 0 are stacked up, and the maximum label goes above. With y_s 256 and
	 * colourMax 64, each box is 4 pixels high.
	 */
	void drawColourBar(int x, int y, int x_s, int y_s, DrawSwtGC draw)
	{
		float y_step = y_s/(float)colourMax;

		draw.setViewport(0,0,1,1);
		//Convert y_s and direction to positive
		int step_size;
		// y_step is already fixed, so this only sets the stride: any height of 1 or more draws
		// every colour, while a lower height strides by its magnitude, with zero clamped to 1.
		if(y_s < 1)
		{
			step_size = 0 - y_s;
			y_s = 1;
		} else step_size =1;

		if(step_size < 1)step_size = 1;

		DecimalFormat form10 = new DecimalFormat("##");
		DecimalFormat form = new DecimalFormat("#.##");
		draw.setText(1, 1, Draw.TextDirectionC.HORIZONTAL);
		draw.setTextJustification(Draw.TextJustC.CENTER,Draw.TextJustC.TOP);

		draw.setColour(2);
		draw.setBackground(Colour.TRANSPARENT);
		draw.moveTextAbs(x+6,y+16);

		draw.graphicsString(getLabelUnits()); 
		draw.moveTextAbs(x+6,y+2);
		String label;
		// Magnitudes above 10 print without decimals and smaller ones with up to two, so 123.7
		// gives 124 and 3.14159 gives 3.14.
		if(Math.abs(getLabelMin()) > 10.) label = form10.format(getLabelMin());
		else label = form.format(getLabelMin());

		draw.graphicsString("      ");
		draw.graphicsString(label);

		draw.moveAbs(x,y);
		draw.drawBox(x + x_s, (int) (y+y_step+1));

		float p_y=y-y_step;
		Colour back = draw.getBackground();

		// Each box reaches one pixel past y_step, so neighbours overlap by a pixel instead of
		// leaving rounding gaps.
		for(int i=0; i<colourMax; i+=step_size)
		{
			draw.setColour(colourMap[i]);
			draw.setBackground(colourMap[i]);
			draw.moveAbs(x+2,(int) p_y);
			draw.drawBox(x+x_s, (int)(p_y+y_step+1));
			p_y -= y_step;
		}
		draw.setTextJustification(Draw.TextJustC.CENTER,Draw.TextJustC.BOTTOM);


		draw.moveTextAbs(x+6,(int)p_y);
		if(Math.abs(getLabelMax()) > 10.) label = form10.format(getLabelMax());
		else label = form.format(getLabelMax());

		draw.setColour(2);
		draw.setBackground(back);
		draw.graphicsString("      ");
		draw.graphicsString(label);
	}
	public void setColourBar(boolean enable){config.colourBar = enable;}

	@Override
	public void draw(DrawSwtGC draw)
	{
		Rectangle r=draw.getArea();

		Rectangle ib;
		if(dataView == null) ib = super.getSize();
		else ib=dataView;

		if(plotPort != null) {
			updatePlot();
		}
		if(config.drawPlot) {
			// Maps extentG from pixels to a 0 to 1 viewport with y flipped. For r 800 by 600 and
			// extentG at (100, 50) sized 400 by 300, x runs 0.125 to 0.625 and y about 0.417 to
			// 0.917.
			draw.setViewport( (double) extentG.x/r.width, 1-((double)( extentG.y+extentG.height))/r.height, (double) (extentG.x+extentG.width)/r.width, 1-(double) extentG.y/r.height);

			if(plotPort == null) {
				plotPort = new PlotPort(draw);
			} else plotPort.changeDraw(draw);
			plotPort.updateViewport();
			setupPlot(plotPort);
			plotPort.drawAxes();
			Extent e = plotPort.dataLimitViewport();
			// Later draws use this area inside the axes as ib for centring the rings.
			dataView = new Rectangle( e.start.getXi(), e.start.getYi(), e.end.getXi() - e.start.getXi(), e.end.getYi() -e.start.getYi());
			viewPort = draw.getNormalizedViewport();
		}

		// After the axes, which clear the plot area
		if(config.colourBar) {
			Rectangle ib2;
			if(plotPort != null) {
				Extent e = plotPort.getGraphViewportDevice();
				ib2 = new Rectangle(e.getStart().getXi(), e.getStart().getYi(), e.getWidthI(), e.getHeightI());
			} else {
				ib2 = ib;	
			}

			// The bar is 14 pixels wide and as tall as the area, placed 9 pixels to its right.
			// Since drawColourBar builds upwards, y is the bottom edge plus 2 for even heights:
			// height 200 at y 10 gives 212.
			int xSize = 14;
			int ySize = ib2.height;		
			drawColourBar(ib2.x+ib2.width+9, ib2.y + ib2.height/2+ySize/2 + 2, xSize, ySize, draw);
			draw.setViewport(viewPort);
		}


		// Rings are centred on the data rectangle with diameters d, 2d, 3d and so on, up to
		// ib.width + 1. For rangeRings 5 and rangeToPoint 3.2, d is 32. A product below 0.25
		// rounds d to 0, and the d > 0 test then skips the loop instead of spinning forever.
		if(config.rangeRings>0) {

			int x=ib.x + ib.width/2;
			int y=ib.y + ib.height/2;

			int d = (int) ((2.0*config.rangeRings*config.rangeToPoint)+0.5);
			int diameter = d;		

			draw.setLineWidth(1);		
			draw.setLineType(1);
			draw.setColour(config.rangeRingColour);
			while(d > 0 && diameter <= ib.width+1)
			{			
				draw.drawEllipse(x,y,diameter, diameter);
				diameter += d;
			}
		}

	}

	/** Returns the total size of the element including axes. Note that extentG is the size of the plot, not the data.
	 */
	@Override
	public Rectangle getSize() {
		Rectangle r = new Rectangle(extentG.x, extentG.y, extentG.width, extentG.height);
		return r;
	}


	/**
	 * @return Returns just the size of the image
	 */
	public Rectangle getImageSize() {
		Rectangle r = super.getSize();
		return r;
	}

	@Override
	public void setLocation(int x, int y)
	{
		extentG.x = x;
		extentG.y = y;
		super.setLocation(x + border.start.getXi(), y+border.end.getYi());
	}


	/**
	 * Runs on every plotted draw. Autoscaling is off, so the axes show the configured min and max
	 * whatever the data, and both axes take the same grid settings.
	 */
	private void setupPlot(PlotPort plot) {
		if(config.plotConfig == null) return;
		plot.xAxis.setGrid(config.plotConfig.majorGrid.enable, config.plotConfig.majorGrid.numTics, config.plotConfig.minorGrid.enable, config.plotConfig.minorGrid.numTics);
		plot.xAxis.setGridStyle(1, config.plotConfig.majorGrid.colour, 1, config.plotConfig.minorGrid.colour);
		plot.yAxis.setGrid(config.plotConfig.majorGrid.enable, config.plotConfig.majorGrid.numTics, config.plotConfig.minorGrid.enable, config.plotConfig.minorGrid.numTics);
		plot.yAxis.setGridStyle(1, config.plotConfig.majorGrid.colour, 1, config.plotConfig.minorGrid.colour);

		plot.xAxis.setLabel( config.plotConfig.xAxis.name, config.plotConfig.xAxis.units, 2);
		plot.yAxis.setLabel( config.plotConfig.yAxis.name, config.plotConfig.yAxis.units, 2);
		plot.setTitle(config.plotConfig.name);
		plot.setPrintLabels(true);
		plot.xAxis.setAxis(config.plotConfig.xAxis.min, config.plotConfig.xAxis.max, config.plotConfig.xAxis.type);
		plot.xAxis.setColour(config.plotConfig.xAxis.colour, config.plotConfig.xAxis.colour, true);
		plot.yAxis.setAxis(config.plotConfig.yAxis.min, config.plotConfig.yAxis.max, config.plotConfig.yAxis.type);
		plot.yAxis.setColour(config.plotConfig.yAxis.colour, config.plotConfig.yAxis.colour, true);
		plot.yAxis.invertAxis(config.plotConfig.invertYAxis);
		plot.setTitleColour(config.plotConfig.colour);
		plot.setXAutoScale(false);
		plot.setYAutoScale(false);
		plot.setFrame(false, false);
		plot.setGraphColours(config.plotConfig.colour, Colour.LIGHT_GRAY, Colour.WHITE, Colour.BLACK);
		plot.setGraphColours(config.plotConfig.colour, Colour.DARK_WHITE, Colour.BLACK, Colour.BLACK);
		plot.clearAxesViewport(true);

	}
	
	/** First call scaleData of ImageElement, then obtain the new size, and add the plot border to get the total extent. **/
	public void scaleData(boolean transpose) {
		super.scaleData();
		config.transpose = transpose;
		Rectangle ss = super.getSize();
		// Border start (60, 40) and end (20, 30) around 400 by 300 data give an extent of 480 by
		// 370.
		extentG.width = border.start.getXi() + border.end.getXi() + ss.width;
		extentG.height = border.start.getYi() + border.end.getYi() + ss.height;
	}

	@Override
	public void update() {
		scaleData(config.transpose);
	}

	@Override
	public void requestSize(int width, int height)
	{
		// Inverse of scaleData: with the border above, a request of 480 by 370 asks for 400 by 300
		// data; a request smaller than the border gives a negative size.
		reqDataWidth = width- border.start.getXi()-border.end.getXi() ;
		reqDataHeight = height - border.start.getYi()-border.end.getYi() ;
	}
}
