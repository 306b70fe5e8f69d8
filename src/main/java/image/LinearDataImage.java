/*
 * Rebuilds a grid of plotted DataArrayImageElements, one per line with time data, from the frame's
 * time-series inputs each time display runs. Elements from an earlier run are reused by position,
 * and new ones are added when more lines appear. Each element gets its own copy of the plot
 * settings in imageConfig.element. The config menu calls display through a Runnable, and only the
 * frame constructor sets the frame and stime that display reads.
 */
package image;

import data.ChannelData;
import data.DataBlock;
import data.DataSet;

import menus.ImageMenu;
import menus.LinearImageMenu;
import menus.UIWidgets;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

import plot.Axis;

/** This is the dynamic image for LINE data.
 */

public class LinearDataImage extends DataImage24bpp {

    LinearImageMenu.LinearImageConfig config;
    ImageMenu.Config imageConfig;
    private String name;
    DataSet.Frame frame;
    double stime;

    private LinearImageMenu configMenu;

    public synchronized void display(){
	try {
	    clean();
	    // Other content leaves the image cleared; when the first input holds a single point,
	    // display returns before arranging or redrawing.
	    if(frame.contents.displayTimeSeries()) {
	    	/** Each data display is separate */
	    	if (frame.contents.inputs[0].nPoints ==1) return;
	    	// Counts lines of multi-point inputs to size the grid cells. For an 800 by 600 image,
	    	// two columns and five lines, cells are 400 wide and 600 / max(1, 5 / 2) = 300 high.
	    	int nel=0;
	    	for(int i=0; i<frame.contents.nInputs; i++) {
	    		if(frame.contents.inputs[i].nPoints != 1)
	    			nel += frame.contents.inputs[i].nLines;
	    	}
	    	Point p = getSize();
	    	int reqWidth = p.x/imageConfig.nColumns;
	    	int reqHeight = p.y/Math.max(1, nel/imageConfig.nColumns);

	    	int elnm=0;
	    	for(int i=0; i<frame.contents.nInputs; i++) {
	    		if(frame.contents.inputs[i].nPoints != 1) {
	    			for(int l=0; l<frame.contents.inputs[i].nLines;l++) {
	    				DataBlock.Line line = frame.contents.inputs[i].lines[l];
	    				if(line.timeData != null) {
	    					DataArrayImageElement el;
	    					// Elements are matched to lines by running index, so a reused element
	    					// at that index is assumed to be a DataArrayImageElement.
	    					if (elementArray.size() <= elnm) {
	    						el = new DataArrayImageElement(this, line.timeData, line.xData, line.yData);
	    						addElement(el);
	    					} else {
	    						el = (DataArrayImageElement) elementArray.get(elnm);
	    					}
	    					elnm++;
	    					el.requestSize(reqWidth, reqHeight);
	    					// The shared template is rewritten per line and cloned when handed
	    					// over; without the clone every element would hold one Config, left
	    					// with the last line's titles.
	    					imageConfig.element.plotConfig.name=frame.contents.name+line.name;
	    					imageConfig.element.plotConfig.yAxis.name=frame.contents.inputs[i].yAxis.title;
	    					imageConfig.element.plotConfig.yAxis.units=frame.contents.inputs[i].yAxis.units;
	    					imageConfig.element.plotConfig.yAxis.max=frame.contents.inputs[i].yAxis.max;
	    					imageConfig.element.plotConfig.yAxis.min=frame.contents.inputs[i].yAxis.min;
	    					// The element's value range comes from the input's x axis, while the
	    					// plot's y axis takes the input's y axis and the x axis shows time
	    					// from 0 to stime seconds.
	    					el.setMax(frame.contents.inputs[i].xAxis.max);
	    					el.setMin(frame.contents.inputs[i].xAxis.min);
	    					imageConfig.element.plotConfig.yAxis.type = Axis.Type.LINEAR;
	    					imageConfig.element.plotConfig.invertYAxis=true;
	    					imageConfig.element.drawPlot = true;
	    					el.setInvertY(true);
	    					imageConfig.element.plotConfig.xAxis.name="Time";
	    					imageConfig.element.plotConfig.xAxis.units="s";
	    					imageConfig.element.plotConfig.xAxis.min=0.0;
	    					imageConfig.element.plotConfig.xAxis.max=stime;
	    					imageConfig.element.plotConfig.xAxis.type = Axis.Type.LINEAR;
	    					el.setConfig((ImageElementWithGraphics.Config) imageConfig.element.clone());
	    					// Must follow setConfig, because scaleData writes into the element's
	    					// config.
	    					el.scaleData(true);
	    				}
	    			}	
	    		}
	    	}
	    }
	} catch(OutOfMemoryError e) {
	    UIWidgets.displayError("Insufficient memory.\n  Please adjust scaling factor or size and retry", Display.getCurrent().getActiveShell());
	}
	// Reached even after an out-of-memory error, so whatever elements were built still get laid
	// out.
	arrangeElements(imageConfig.nColumns);
	try {
	    redraw();
	} catch(OutOfMemoryError  err) {
	    UIWidgets.displayError("Insufficient memory.\n  Please adjust scaling factor or size and retry", Display.getCurrent().getActiveShell());
	}
    }

    public LinearDataImage(DataSet.Frame frame, double time) {
        super();
    	this.stime = time;
		this.frame = frame;
		config = new LinearImageMenu.LinearImageConfig();
		imageConfig = new ImageMenu.Config();
    }

    public LinearDataImage(int x, int y) {
        super(x,y);
		config = new LinearImageMenu.LinearImageConfig();
		imageConfig = new ImageMenu.Config();
    }

    public LinearDataImage(ChannelData channel) {
        super(channel);
		config = new LinearImageMenu.LinearImageConfig();
		imageConfig = new ImageMenu.Config();
    }

    /**
     * Only one menu at a time: an open one is focused instead of a second being made.
     */
    @Override
    public void openConfigMenu() {
	if ((configMenu!= null) && !configMenu.isDisposed()) {
	    configMenu.focus();
	    return;
	}
	Runnable runDisplay = new Runnable() {
		@Override
		public void run() {
		    display();
		}
	    };
	configMenu = new LinearImageMenu(this, config, imageConfig, runDisplay);
	configMenu.setName(name);
	configMenu.open();
    }

    @Override
    public void closeConfigMenu() {
	if ((configMenu!= null) && !configMenu.isDisposed()) {
	    configMenu.close();
	    return;
	}
    }
    @Override
	public synchronized void dispose() {
    	if(configMenu != null) configMenu.close();
    	super.dispose();
    }
}
