/*
 * Base class for one colour-mapped scalar field drawn inside a DataImage. Subclasses fill
 * scaledData with colour indices through the scaleData hook, which update calls, and draw
 * themselves in draw. drawData turns those indices into pixels through the image's look up table,
 * scales the buffer and draws it to the GC. The data range is either the real min and max or the
 * override pair. A display multiplier and unit prefix for labels follow that range.
 */
package image;

import alriRex.DrawSwtGC;
import alriRex.Extent;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

//this class represents a scalar field with a color mapping.
public abstract class ImageElement{
	/**
	 * Location and pixel size of the data buffer. The requested size sets how large it is drawn.
	 */
	protected Rectangle extent;
	protected Color foreground;
	protected Color background;
	protected Color[] colourMap;
	protected int[] lut;	
	
	//name and units
	String name;
	String units;
	//factor to use to scale display units.
	String unitsPrefix;
	int mult; 
	//DataImage containing element
	DataImage dImage;
	//map of data scaled to colour map
	protected short[][] scaledData;
	//invert low end of y axis
	boolean invertY;
	//part of the viewport to draw data into
	Extent viewPort;
	//max and min and over-ride versions of max and min
	double max;
	double min;
	double overrideMax;
	double overrideMin;
	//override or not...
	boolean override;
	//required size of data
	protected int reqDataWidth;
	protected int reqDataHeight;
	//used to draw image to comp
	int[] pData;
	//pixel buffer of the element
	private ImageData imageData;
	protected Rectangle dataView;

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getUnits(){
		return units;
	}

	public void setUnits(String units){
		this.units = units;
	}

	public ImageElement(DataImage dImage)
	{
		// The colour map and look up table are read once here and shared with the DataImage, not
		// copied here.
		colourMap = dImage.getColorMap();
		lut = dImage.getLUT();
		this.dImage = dImage;
		extent = new Rectangle(0,0,0,0);
		invertY = false;
		viewPort = new Extent(0.0,0.0, 1.0,1.0);
		name = "";
		units = "";
	}

	double getMaxData(){
		if(override) return overrideMax;
		return max;
	}

	double getMinData(){
		if(override) return overrideMin;
		return min;
	}

	/**
	 * Picks a label scale from the larger absolute bound. Example: 0.005 gives 1000 and m. 0.5
	 * gives 100 and c. 1.00001 is the cut-off, so a range up to exactly 1 still gets c.
	 * setOverrideMax and setOverrideMin do not call this, so the prefix changes only when setMax,
	 * setMin or setOverride is called.
	 */
	private void setMult(){
		double tmin = Math.abs(getMinData());
		double tmax = Math.abs(getMaxData());
		if(tmin > tmax) tmax = tmin;
		if(tmax < 0.01){ 
			mult = 1000;
			unitsPrefix = "m";
		}else if(tmax < 1.00001){
			mult = 100;
			unitsPrefix = "c";
		}else{
			mult = 1;
			unitsPrefix = "";
		}
	}
	
	//get multiplies maximum/minimum data by mult
	double getLabelMin(){
		return getMinData() * mult;
	}
	double getLabelMax(){
		return getMaxData() * mult;
	}
	String getLabelUnits(){
		return unitsPrefix + units;
	}

	public void setMax(double max){
		this.max = max;
		setMult();
	}
	public void setMin(double min){
		this.min = min;
		setMult();
	}
	public void setOverrideMax(double max){
		overrideMax = max;
	}
	public void setOverrideMin(double min){
		overrideMin = min;
	}
	public void setOverride(boolean b){
		override = b;
		setMult();
	}
	public boolean getOverride(){
		return override;
	}


	public void setInvertY(boolean b){
		invertY = b;
	}
	
	public void setDimensions(int width, int height){
		extent.height = height;
		extent.width = width;
	}
	
	/**
	 * A request of zero falls back to the extent and is stored, so a later setDimensions does not
	 * change the returned size unless requestSize is called again.
	 */
	public Rectangle getSize(){
		if(reqDataWidth == 0){
			reqDataWidth  = extent.width;
		}
		if(reqDataHeight == 0){
			reqDataHeight = extent.height;
		}
		Rectangle r = new Rectangle(extent.x,extent.y,reqDataWidth,reqDataHeight);
		return r; 
	}
	
	public void requestSize(int width, int height){
		reqDataWidth  = width;
		reqDataHeight = height;
	}
	
	public void setLocation(int x, int y){
		extent.x = x;
		extent.y = y;
	}
	
	//scale data; does nothing here
	void scaleData(){
	}
	
	public abstract void draw(DrawSwtGC draw);
	
	public void drawData(DrawSwtGC draw){
		// Anything smaller than 2 pixels in either direction is skipped.
		if((extent.width < 2) || (extent.height < 2)) return;
		// The pixel buffer and row array are reallocated only when the extent changes size.
		if((imageData == null) || (imageData.width != extent.width) || (imageData.height != extent.height))
			imageData = new ImageData(extent.width,extent.height,dImage.getColorDepth(),dImage.getPaletteData());
		if((pData == null) || (pData.length != extent.width))
			pData = new int[extent.width];
		// Masking wraps each index into the map. This works only when the map length is a power of
		// two. Example: length 256 gives mask 255, so index 300 becomes 44.
		int mask = colourMap.length - 1;
		for(int y = 0; y < extent.height; y++){
			for(int x = 0; x < extent.width; x++){
				pData[x] = lut[scaledData[y][x] & mask];
			}
			imageData.setPixels(0,y,extent.width,pData,0);
		}
		
		if(dataView == null){
			Image swtImage;
			if(invertY){
				// scaledTo flips rows when a size is negative. Without invertY the height is
				// negated so that row 0 ends up at the bottom.
				swtImage = new Image(Display.getCurrent(),imageData.scaledTo(reqDataWidth,reqDataHeight)); 
			}
			else
			  swtImage = new Image(Display.getCurrent(),imageData.scaledTo(reqDataWidth,-reqDataHeight)); 
   		    draw.gc.drawImage(swtImage,extent.x,extent.y);
   		    swtImage.dispose();
		}else if(Math.abs(dataView.width) > 5 && Math.abs(dataView.height) > 5 && 
				 Math.abs(dataView.width) < 2000 && Math.abs(dataView.height) < 2000){
			int x,y;
			Extent e = draw.getDeviceViewport();
			// g is the device viewport. x and y become the offset into the scaled image that lands
			// on the viewport's corner. Example: viewport x 50 and view x 20 give source x 30.
			Rectangle g = new Rectangle(e.getStart().getXi(),e.getStart().getYi(),e.getWidthI(),e.getHeightI());
			Image swtImage = new Image(Display.getCurrent(),imageData.scaledTo(dataView.width,dataView.height));
            if(dataView.height < 0)
              y = g.y - (dataView.y+dataView.height);
            else
              y = g.y - dataView.y;			
            if(dataView.width < 0)
              x = g.x - (dataView.x+dataView.width);
            else
              x = g.x - dataView.x;
            int height = Math.abs(dataView.height); 
            int width  = Math.abs(dataView.width);
            // A view that starts inside the viewport moves the destination inward and reads from
            // the image's edge.
            if(x < 0)
              {g.x -= x;x = 0;}
            if(y < 0)
              {g.y -= y;y = 0;}
            if(width > g.width)
            {width = g.width;}
            if(height > g.height)
            {height = g.height;}
            
            // Clips the copied region to the scaled image so the source rectangle stays inside it.
            if((x+width) > Math.abs(dataView.width))
              width = Math.abs(dataView.width) - x;
            if((y+height) > Math.abs(dataView.height))
              height = Math.abs(dataView.height) - y;
            try{
              draw.gc.drawImage(swtImage,x,y,width,height,g.x,g.y,width,height);
            }catch(IllegalArgumentException e1){
              System.out.println("Image out of bounds");
            }
			swtImage.dispose();
		}
	}
	
	public void update(){
		// Just calls the subclass's scaling hook, which this class leaves empty.
		scaleData();
	}
}
