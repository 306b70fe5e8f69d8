/*
 * Turns a set of DataArray rows into a colour-index image. scaleData copies every array into a
 * reusable 2D buffer (unless paused), maps each value linearly onto 0 to colourMax-1 as shorts,
 * optionally transposed, and sets the element size and data viewport from the xData and yData
 * ranges. getValue maps a position on those axis ranges back to one stored sample and adds a unit
 * prefix. The five-argument constructor sets colourMax before its first scaleData, which the scale
 * depends on.
 */
package image;

import data.DataArray;

import alriRex.Extent;

import org.eclipse.swt.graphics.Rectangle;

public class DataArrayImageElement extends ImageElementWithGraphics {
	DataArray[] dataArrays;
	double[][] data;
	boolean pauseData = false;
	private int nsets, npoints;
	
	// Axis arrays
	DataArray xData, yData;
	
	/** Locks the data arrays to prevent updating. The links are maintained, but the data isn't copied
	 * @param on True stops updates of data
	 */
	public void pauseData(boolean on) {
		// While paused, scaleData rescales the last copied buffer; it still copies once if no
		// buffer exists yet.
		pauseData = on;
	}
	
	@Override
	public void scaleData(boolean transpose) {
		// Check if data has been copied
		boolean refresh = !pauseData || (data == null);
		
		// Call existing code for getting max and min values
		super.scaleData(transpose);

		// Equal limits would divide by zero, so scale falls back to 1; e.g. min 0, max 10,
		// colourMax 256 gives scale 25.5, so 10 maps to 255.
		double scale;
		if (getMaxData() == getMinData()) {
			scale = 1.0;
		} else {
			scale = (colourMax -1) / (getMaxData() - getMinData());
		}

		// Getting and copying data if necessary
		if (refresh) {
			nsets = dataArrays.length;
			npoints = dataArrays[0].getNumPoints();
			if ((data == null) || (data.length != nsets) || (data[0].length != npoints)) {
				data = new double[nsets][npoints];
			}
			// With fewer than two sets or points the element shrinks to 1x1 and returns before
			// copying, leaving scaledData as it was.
			if (nsets < 2 || npoints < 2)
			{
				setDimensions(1,1);
				return;
			}
			// All arrays are locked before the first copy and unlocked only after the last one.
			for(int i = 0; i < dataArrays.length; i++){
				dataArrays[i].lock();
			}
			for(int i = 0; i < dataArrays.length; i++){
				data[i] = dataArrays[i].getArrayCopy(false);	
			}
			for(int i = 0; i < dataArrays.length; i++){
				dataArrays[i].unlock();
			}
		}
		
		// Transposed, rows are sets and columns are points; untransposed, scaledData is indexed
		// [point][set].
		if (transpose) {
			int height = nsets;
			int width = npoints;
	
			if ((scaledData == null) || (scaledData.length != height) ||
					(scaledData[0].length != width))
			{
				scaledData = new short[height][width];
			}

			if ((plotPort != null) && refresh) {
				xData.lock();
				double xmin = xData.findMin();
				double xmax = xData.findMax();
				xData.unlock();
				yData.lock();
				double ymin = yData.findMin();
				double ymax = yData.findMax();
				yData.unlock();
				
				Extent dv2 = plotPort.dataLimitViewport(xmin, ymin, xmax, ymax);
				dataView = new Rectangle(dv2.start.getXi(), dv2.start.getYi(),
						dv2.getWidthI(), dv2.getHeightI());
			}

			// Normal operation
			setDimensions(width, height);
			
			try {
				for (int y = 0; y < nsets; y++) {
					for (int x = 0; x < npoints; x++) {
						// Clamping keeps values outside the current limits in range; e.g. with min
						// 0 and scale 25.5, a value of 12 gives 306, stored as 255.
						scaledData[y][x] = (short) Math.max(0, Math.min(colourMax - 1, (data[y][x] - getMinData()) * scale));
					}
				}
			} catch( ArrayIndexOutOfBoundsException e) {
				System.out.println("Out of bounds in DataArrayImageElement: npoints " + npoints + " y " + scaledData.length + " x "+ scaledData[0].length);
			}	
			
		} else 
		{ // Untransposed operation
			int height = npoints;
			int width = nsets;
			
			if ((scaledData == null) || (scaledData.length != height) ||
					(scaledData[0].length != width))
			{
				scaledData = new short[height][width];
			}	
			if ((plotPort != null) && refresh) {
				xData.lock();
				double xmin = xData.findMin();
				double xmax = xData.findMax();
				xData.unlock();
				yData.lock();
				double ymin = yData.findMin();
				double ymax = yData.findMax();
				yData.unlock();
						
				Extent dv2 = plotPort.dataLimitViewport(ymin, xmin, ymax, xmax);
				dv2 = plotPort.dataLimitViewport();
				dataView = new Rectangle(dv2.start.getXi(), dv2.start.getYi(),
						dv2.getWidthI(), dv2.getHeightI());
			}
			// Normal operation
			setDimensions(width, height);
			
			try {
				for (int y = 0; y < nsets; y++) {
					for (int x = 0; x < npoints; x++) {
						scaledData[x][y] = (short) Math.max(0, Math.min(colourMax - 1, (data[y][x] - getMinData()) * scale));
					}
				}
			} catch( ArrayIndexOutOfBoundsException e) {
				System.out.println("Out of bounds in DataArrayImageElement: npoints " + npoints + " y " + scaledData.length + " x "+ scaledData[0].length);
			}
		}
		
		super.scaleData(transpose);
	}

	public double getValue(double x, double y, StringBuilder units) {
		// Limits
		xData.lock();
		double xmin = xData.findMin();
		double xmax = xData.findMax();
		xData.unlock();
		yData.lock();
		double ymin = yData.findMin();
		double ymax = yData.findMax();
		yData.unlock();
		
		double d;
		
		if ((data.length == 0)||(data[0].length== 0)) {
			d= 0;
		} else {
		//Find the datapoints
			
			int dx = (int) ((x-xmin)/(xmax-xmin) * data[0].length);
			// Each index is the position's fraction of the axis range times the array length; e.g.
			// x halfway across 100 points gives 50, and out-of-range results are clamped to the
			// edges.
			int dy = (int) ((y-ymin)/(ymax-ymin) * data.length);
			// Limit to avoid index out of bounds
			if (dy < 0) {dy = 0;} else if (dy >= data.length) {dy = (data.length)-1;}
			if (dx < 0) {dx = 0;} else if (dx >= data[0].length) {dx = (data[0].length)-1;}
				
			d = data[dy][dx];
		}
		
		// Small values get a prefix and are scaled up; e.g. 0.005 becomes 5 with "m", and 0.5
		// becomes 50 with "c". The prefix and units go at the front of the caller's builder.
		if (Math.abs(d)<0.01) {
			d *= 1000;
			units.insert(0,"m"+getUnits());
		} else if (Math.abs(d)<1.00001)	{
			d *= 100;
			units.insert(0,"c"+getUnits());
		} else {
			units.insert(0,getUnits());
		}	
		return d;
	}
	

	public DataArrayImageElement(DataImage dImage, DataArray[] data,
			DataArray xData, DataArray yData)
	{
		super(dImage);
		dataArrays = data;
		this.xData = xData;
		this.yData = yData;
	}
	
	public void setData(DataArray[] data, DataArray xData, DataArray yData) {
		dataArrays = data;
		this.xData = xData;
		this.yData = yData;
	}
	
	public DataArrayImageElement(DataImage dImage, DataArray[] data,
			DataArray xData, DataArray yData, boolean transpose)
	{
		super(dImage);
		dataArrays = data;
		this.xData = xData;
		this.yData = yData;
		// Scale data to the range of the image colour table
		colourMax =  (short) dImage.getNColours();
		scaleData(transpose);
	}
}
