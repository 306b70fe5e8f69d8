package image;

import alriRex.DrawSwtComposite;
import alriRex.DrawSwtGC;
import alriRex.Extent;

import java.util.ArrayList;

import menus.LUTParametersMenu;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public abstract class DataImage {
	protected ArrayList<ImageElement> elementArray;
	/** Palette data. */
	PaletteData paletteData;
	/** Colour look-up table. */
	int[] lut;
	/** Color table */
	Color[] colorTable;
	/** RGB color table */
	RGB[] rgbTable;
	/** No.colours. */
	int nColours;
	/** White.  */
	int foreground = 255;
	/** Black.  */
	int background = 0;
	
	/** X size */
	int xSize;
	/** Y size */
	int ySize;
	/** Drawing surface */
	DrawSwtGC drawScreen;

	boolean active;
	private boolean disposed;
	/** LUT parameters */
	private LUTParameters lutParameters = new LUTParameters(0, 100);
	
	public DataImage() {
		elementArray = new ArrayList<ImageElement>();
		disposed = false;
	}
	
	public void setDraw(DrawSwtGC draw) {
		drawScreen = draw;
	};
	
	public void setComposite(Composite comp)  {
		drawScreen = new DrawSwtComposite(comp);
	}
	
	PaletteData getPaletteData() {
		return paletteData;
	}

	public abstract int getColorDepth();

	public Point getSize() {
		Extent ext = drawScreen.getScreenLimits();
		
		return new Point(ext.end.getXi()-ext.start.getXi(),ext.end.getYi()-ext.start.getYi());
	}

	/** Returns an RGBColor for a given 0-255 greyscale intensity */
	protected abstract int setGreyScale(int colour);
	
	public synchronized void setColour(int colour) {
		Color col;
		if (colour < 0) {
			col = colorTable[colorTable.length - 1];
		} else if (colour >= nColours) {
			col = colorTable[0];
		} else {
			col = colorTable[colour];
		}
		drawScreen.setColour(col);
	}

	/** Updates color table according to the LUT values */
	protected void updateColors() {
		if (colorTable  != null) {
			for (int i = 0; i < colorTable.length; i++) {
				colorTable[i].dispose();	
			}
		}
		if ((colorTable == null) || (colorTable.length != lut.length)) {
			colorTable = new Color[lut.length];
		}
		for (int i = 0; i < lut.length; i++) {
			colorTable[i] = getColor(lut[i]);
		}
	}
	
	/** Returns the colour table */
	public Color[] getColorMap() {
		return colorTable;
	}
	
	public int[] getLUT() {
		return lut;
	}
	
	public int getForegroundColour() {
		return foreground;
	}
	
	public int getBackgroundColour() {
		return background;
	}
	
	/** Returns an SWT RGBColor for an RGBColor value. */
	public abstract Color getColor(int rbgColor);

	/** Sets a grey scale LUT of rgb values. */
	public void greyScaleLUT(boolean reverse_video) {
		int colour;
		if (reverse_video) {
			for (int i=0; i<nColours; i++) {
				colour = (nColours-1-i) * (foreground - background) / (nColours -1) +
					background;
				lut[i] = setGreyScale(colour);
			}
		} else {	
			for (int i=0; i<nColours; i++) {
				colour = i * (foreground - background) / (nColours -1) +
					background;
				lut[i] = setGreyScale(colour);
			}
		}
		updateColors();
	}

	/** Sets a logarithmic grey scale LUT of rgb values. */
	public void logScaleLUT(boolean reverse_video) {
		int colour;
		double fac = 10; //Pseudo factor
		if (reverse_video) {
			for (int i=0; i<nColours; i++) {
				colour = (int) (foreground - (foreground - background) *
						Math.log((i/fac)+1) / Math.log(((nColours-1.)/fac)+1));
				lut[i] = setGreyScale(colour);
			}
		} else {	
			for (int i=0; i<nColours; i++) {
				colour = (int) ((foreground - background) * Math.log((i/fac)+1) /
						Math.log(((nColours-1.)/fac)+1)) + background;
				lut[i] = setGreyScale(colour);
			}
		}
		updateColors();
	}

	/** Sets a RGBColour scale LUT, starting at start percent ending at end percent
	 * @param start  start percentage (0-100).
	 * @param end   end percentage (0-100).
	 * */
	public void  colourScaleLUT(int start, int end) {
		updateColors();
	}

	/** Sets a jet colour scale LUT */
	public void  jetScaleLUT() {
		updateColors();
	}
	
	
	/** Adds an element to the image */
	public void addElement(ImageElement element) {
		elementArray.add(element);
	}
	
	/** Removes all elements from the image */
	public void clearElements() {
		while (elementArray.size() != 0) {
			elementArray.remove(0);
		}
	}
	
	/** Clears the drawing viewport. */
	public synchronized void clean() {
	 	if (drawScreen != null) {
	 		drawScreen.clearViewport();
	 	}
	}
	
	/** Updates the image with only the changed values drawn. */
	public synchronized void update() {
		if (!active) {
			return;
		}
		// Use this for refreshing on setting data
		for (int i = 0; i < elementArray.size(); i++) {
			elementArray.get(i).update();
			elementArray.get(i).drawData(drawScreen);
		}
	}
	
	/** Redraws the image in its current state */
	public synchronized void redraw() {
		for (int i = 0; i < elementArray.size(); i++) {
			elementArray.get(i).update();
			elementArray.get(i).draw(drawScreen);
			elementArray.get(i).drawData(drawScreen);
		}
	}
	
	public synchronized void redraw(DrawSwtGC draw) {
		// Redraw the entire image from a given Graphics context
		// Draw each element
		for (int i = 0; i < elementArray.size(); i++) {
			elementArray.get(i).draw(draw);
			elementArray.get(i).drawData(draw);
		}
	}
	
	public void setActive(boolean b) {
		active = b;
	}
	
	/** Arranges the elements in rows nx wide, auto calculates the height */
	public void arrangeElements(int nx) {
		int xs,ys;
		int height = 0, width = 0;
		int w1 = 0, h1 = 0;
		ImageElement el;
		Rectangle r;
		xs=0;ys=0;
		for (int i = 0; i< elementArray.size(); i++) {
			el = elementArray.get(i);
			r = el.getSize();
			/** Check if new row is needed */
			if (i%nx == 0) {
				height += h1;
				ys = height;
				xs = 0;
				if (w1 > width) {
					width = w1;
				}
				w1 = 0;
				h1 = 0;
			}
			
			if (r.height > h1) {
				h1 = r.height;
			}
			el.setLocation(xs, ys);
			w1 += r.width;
			xs += r.width;
		}
		height += h1;
		if (w1 > width) {
			width = w1;
		}
	}
	
	/** Closes the image and disposes of drawables */
	public synchronized void close() {
		dispose();
	}

	protected abstract void openConfigMenu();
	
	protected abstract void closeConfigMenu();

	public synchronized void dispose() {
		clearElements();
		for (int i = 0; i < colorTable.length; i++) {
			colorTable[i].dispose();
		}
		if (drawScreen != null) {
			drawScreen.dispose();
			drawScreen = null;
		}
		disposed = true;
	}
	
	public boolean isDisposed() {
		return disposed;
	}
	
	/** Class to contain all data image LUT parameters
	 */
	public class LUTParameters {
		int[] currLUT;
		public ElementParameters[] eParams;
		/** Parameters for each element */
		public class ElementParameters {
			public double min, max;
			public String name, units;
			public String unitsPrefix;
			public int unitsMult;
			public boolean override;
		}
		
		/** Updates the parameters (LUT function, override min/max, element name, units) */
		public void update() {
			currLUT = lut.clone(); //Duplicate lut
			for (int i = 0; i < elementArray.size(); i++) {
				ImageElement el = elementArray.get(i);
				if ((eParams != null) && (eParams.length > i)) {
					el.setOverrideMax(eParams[i].max);
					el.setOverrideMin(eParams[i].min);
					el.setOverride(eParams[i].override);
					eParams[i].unitsPrefix = el.unitsPrefix;
					eParams[i].unitsMult = el.mult;
					el.update();
				}
			}
		}
		
		/** Reads the parameters from the elements */
		public void init() {
			if ((eParams == null) || (eParams.length != elementArray.size()))
			{
				eParams = new ElementParameters[elementArray.size()];
			}
			for (int i = 0; i < elementArray.size(); i++) {
				eParams[i] = new ElementParameters();
				ImageElement el = elementArray.get(i);
				eParams[i].min = el.getMinData();
				eParams[i].max = el.getMaxData();
				eParams[i].override = el.getOverride();
				eParams[i].name = el.getName();
				eParams[i].units = el.getUnits();
				eParams[i].unitsPrefix = el.unitsPrefix;
				eParams[i].unitsMult = el.mult;
			}
		}

		LUTParameters(int low, int high) {
		}
	}
	/** Reads in the LUT parameters, sets the DataImage and the ImageElements*/
	public void setLUTParameters(LUTParameters param) {
		lut = param.currLUT.clone();
		updateColors();
		for (int i = 0; i < elementArray.size(); i++) {
			ImageElement el = elementArray.get(i);
			el.setOverride(param.eParams[i].override);
			el.setOverrideMax(param.eParams[i].max);
			el.setOverrideMin(param.eParams[i].min);
			el.update();
		}
		lutParameters = param;
	}
	
	/** Returns the current set of LUT parameters */
	public LUTParameters getLUTParameters() {
		return lutParameters;
	}
	
	/** Creates and returns the LUT menu using the bar as a parent */
	public Menu createLUTMenu(Menu bar) {
		Menu menu;
		MenuItem item;
		menu = new Menu (bar);
		// LUT menu
		item = new MenuItem(menu, SWT.CASCADE);
		item.setText("Properties");
	    item.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent e) {
	    		lutParameters.init();
				LUTParametersMenu lpm = 
					new LUTParametersMenu(true, lutParameters);
				lpm.open();
				lpm.block();
				if (!lpm.wasCancelled()) {
					lutParameters.update();
					redraw();
				}
	    	}
	    });
	    	    
	    item = new MenuItem(menu, SWT.CASCADE);
		item.setText("Jet Colour Scale");
	    item.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent e) {
	    		lutParameters.init();
				jetScaleLUT();
				lutParameters.update();
				redraw();
	    	}
	    });
	    
	    item = new MenuItem(menu, SWT.CASCADE);
		item.setText("Grey Scale");
	    item.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent e) {
				greyScaleLUT(false);
				lutParameters.update();
				redraw();
	    	}
	    });
	    
	    item = new MenuItem(menu, SWT.CASCADE);
		item.setText("Grey Scale Reverse");
	    item.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent e) {
	    		lutParameters.init();
				
				greyScaleLUT(true);
				lutParameters.update();
				redraw();
	    	}
	    });
	    
	    item = new MenuItem(menu, SWT.CASCADE);
		item.setText("Log Scale");
	    item.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent e) {
	    		lutParameters.init();
				logScaleLUT(false);
				lutParameters.update();
				redraw();
	    	}
	    });
	    
	    item = new MenuItem(menu, SWT.CASCADE);
		item.setText("Log Scale Reverse");
	    item.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent e) {
	    		lutParameters.init();
				logScaleLUT(true);
				lutParameters.update();
				redraw();

	    	}
	    });
	    
	    item = new MenuItem(menu, SWT.CASCADE);
		item.setText("RGB Colour Scale");
	    item.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent e) {
	    		lutParameters.init();
				colourScaleLUT(0, 100);
				lutParameters.update();
				redraw();
	    	}
	    });
	    return menu;
	}
	
	/** Returns number of colours */
	public int getNColours() {
		return nColours;
	}
}
