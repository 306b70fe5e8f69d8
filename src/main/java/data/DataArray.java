/*
 * Holds samples in a fixed-capacity circular buffer: each value is passed through a polynomial (or
 * type 1) conversion as it is added, and the oldest value is dropped once the buffer is full.
 * Values come one at a time through add, or in bulk from a DataInput under a semaphore lock.
 * Readers either walk a shared cursor (dataIndex) with rewind/get/getNext, or take flat copies
 * that may be averaged or subsampled by the compression factor. Zero-relative mode reports values
 * minus the oldest stored value and restarts the buffer whenever a new value is lower than the
 * previous one. The find and stats methods scan the same window from dataStart for numPoints
 * values.
 */
package data;

import comms.TypeIO;

import java.io.DataInput;
import java.io.IOException;
import java.util.concurrent.Semaphore;

public class DataArray
{
	
	/**
	 * Ring storage; its length is the capacity, and values stored here are already converted by
	 * scale.
	 */
	public double[] data;
	/**
	 * dataStart is the oldest stored value and dataEnd the slot the next add writes; when the
	 * buffer is full the two are equal.
	 */
	public int dataStart, dataEnd;
	/**
	 * Shared read cursor, moved by rewind, get*, the find methods and the copy methods, so those
	 * calls disturb each other's position.
	 */
	protected int dataIndex;
	protected boolean zeroRelative;
	/**
	 * Subtracted from reads in zero-relative mode; add and the copy methods reset it to the value
	 * at dataStart.
	 */
	public double offset;
	TypeIO typeIO = new TypeIO();
	/**
	 * Number of raw values merged into one entry of a compressed copy; must be positive, since
	 * several methods divide by it.
	 */
	int compressFactor;
	private Semaphore lock;

	/**
	 * maxNumPoints is the allocated capacity; numPoints counts valid values from dataStart and
	 * never exceeds data.length.
	 */
	protected int maxNumPoints, numPoints;
	public data.DataArray.Convert scale;
	
	/**
	 * Wire formats the stream methods can decode; NORAW and UINT64 make them throw IOException.
	 */
	public static enum eDataType {INT8,UINT8,INT16,UINT16,INT32,UINT32,INT64,UINT64,
		FLOAT,DOUBLE, NORAW};
		
	public eDataType dataType;
	private double[] copyDataCompressed;
	private double[] copyDataUncompressed;
	
	
	/**
	 * maxRelative of 0 turns off the range check in add; maxExceeded makes add slide the window
	 * instead of growing it; lastData is the previous converted value, used to detect a drop in
	 * zero-relative mode.
	 */
	double maxRelative=0.;
	boolean maxExceeded = false;
	double lastData;
	  
	/**
	 * Restores the identity conversion, clears zero-relative mode and the offset, empties the
	 * buffer, and creates a new one-permit semaphore.
	 */
	private void init(int npoints)
	{
		scale = this.new Convert();
		dataIndex=0;
		dataStart=0;
		dataEnd=0;
		numPoints=0;
		zeroRelative=false;
		offset=0.0;
		this.resize(npoints);
		lock = new Semaphore(1);
	}
	
	/**
	 * If interrupted while waiting, the interrupt flag is restored and the permit is still taken,
	 * so callers always hold the lock on return and must pair this with unlock.
	 */
	public void lock()
	{
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			lock.acquireUninterruptibly();
		}
	}
	
	public void unlock()
	{
		lock.release();
	}

	/**
	 * 
	 * @param npoints maximum number of points
	 * 				zero displayed points
	 */
	public DataArray(int npoints)
	{
		// NORAW leaves the stream methods unusable until a real type is set.
		dataType=eDataType.NORAW;
		compressFactor=1;
		init(npoints);
	}
	
	public int getCompressionFactor()
	{
		return compressFactor;
	}
	
	/**
	 * Goes through init, so stored data, the conversion and zero-relative mode are all reset.
	 */
	public void setCompressionFactor(int compress)
	{
		compressFactor=compress;
		init(maxNumPoints);
	}

	/**
	 * 	@param npoints maximum number of points to collect
	 * 	@param type type that will be read by the read method
	 * 	
	 * 
	 */
	public DataArray(int npoints, eDataType type)
	{
		dataType =type;
		compressFactor=1;
		init(npoints);
			
	}
	
	/**
	 * 	@param npoints maximum number of points to collect
	 *	@param compressPoints number points to put in copy out array
	 * 	@param type type that will be read by the read method
	 * 	
	 * 
	 */
	public DataArray(int npoints, int compressPoints, eDataType type)
	{
		dataType =type;
		// Adding one keeps the copy within compressPoints: 1000 points with compressPoints 300
		// gives 1000/300+1 = 4, so 250 compressed entries.
		if (compressPoints<npoints && compressPoints!=0)
			compressFactor= npoints/compressPoints+1;
		else
			compressFactor=1;
		init(npoints);
			
	}
	
	public void setConversion(double[] coeff)
	{
		scale.set(coeff);	
	}
	
	public void setConversion(double[] coeff, int order)
	{
		scale.set(coeff, order);	
	}
	public void setConversion(double[] coeff, int order, short type)
	{
		scale.set(coeff,order,type);	
	}
	
	/**
	 * Linear conversion: converted value = c1*raw + c0.
	 */
	public void setConversion(double c0, double c1)
	{
		double[] coeff = new double[2];
		coeff[0]=c0;
		coeff[1]=c1;
		scale.set(coeff);	
	}
	
	/**
	 * Returns the live coefficient array, so editing it changes later conversions.
	 */
	public double[] getConversion()
	{
		return scale.coeff;
	}
	
	/**
	 * 
	 * @return
	 * 
	 * make a copy of the data array for further
	 * manipulatuion
	 */
	public double[] getArrayCopy(boolean compress)
	{
		// Each output entry is the mean of incr consecutive stored values, read from dataStart and
		// wrapping at the end of data; the copy methods leave dataIndex past the last value read.
		int incr; // compression increment
		double[] copyData;
		if (compress)
		{
			incr=compressFactor;
			copyData=copyDataCompressed;
		}
		else
		{
			incr=1;
			copyData=copyDataUncompressed;
		}
		// The array is sized to full capacity, not to the valid count; only the first
		// numPoints/incr entries are filled.
		if ( copyData ==null || 
				copyData.length != maxNumPoints/incr)
		{
			copyData = new double[maxNumPoints/incr];
		}
		
		// Trailing values that do not fill a whole group are left out: 10 points with incr 4 give
		// 2 entries.
		int length=numPoints/incr;
		double t;
		// With no storage, entries come from converting the running index itself, averaged through
		// convert(val, factor).
		if (data==null)
		{
			dataIndex = 0;
			for (int i=0; i<length; i++)
			{ 
				t = scale.convert(dataIndex++, incr);
				copyData[i] = t;
			}
			
		}
		else
		{
			dataIndex=dataStart;
			if (zeroRelative)
			{
				// The oldest stored value becomes the offset, so the first output is 0 when incr
				// is 1.
				offset = data[dataStart];
				for (int i=0; i<length; i++)
				{
					t = (data[dataIndex++]-offset);
					dataIndex %= data.length;
					for (int j = 1; j<incr; j++)
					{
						t+=((data[dataIndex++]-offset));
						dataIndex %= data.length;
					}
					copyData[i]=t/incr;
				}
				
			}
			else
			{
				for (int i=0; i<length; i++)
				{ 
					t = data[dataIndex++];
					dataIndex %= data.length;
					for (int j = 1; j<incr; j++)
					{
						t+=data[dataIndex++];
						dataIndex %= data.length;
					}
					copyData[i]=t/incr;
				}
				
			}
		}
		return copyData;
	}
	/**
	 * Unlike getArrayCopy, this takes every incr-th value instead of averaging, and always
	 * allocates a new float array.
	 */
	public float[] getNewFloatArrayCopy(boolean compress)
	{
		int incr; // compression increment
		if (compress)
			incr=compressFactor;
		else
			incr=1;
		
		int length=numPoints/incr;
		float[] copyFloatData =  new float[maxNumPoints/incr];
		if (data==null)
		{
			dataIndex = 0;
			for (int i=0; i<length; i++)
			{ 
				copyFloatData[i] = (float)scale.convert(dataIndex);
				dataIndex+=incr;
			}
			
		}
		else
		{
			dataIndex=dataStart;
			if (zeroRelative)
			{
				offset = data[dataStart];
				for (int i=0; i<length; i++)
				{ 
					copyFloatData[i]= (float)(data[dataIndex]-offset);
					dataIndex+=incr;
					dataIndex %= data.length;
				}
				
			}
			else
			{
				for (int i=0; i<length; i++)
				{ 
					copyFloatData[i]= (float)data[dataIndex];
					dataIndex+=incr;
					dataIndex %= data.length;
				}
				
			}
		}
		return copyFloatData;
	}
	
	
	public void setIndex( int index)
	{
		dataIndex = index;
	}
	
	/**
	 * Reads the value at the cursor without moving it; no bounds check against numPoints.
	 */
	public double get()
	{
		if (zeroRelative)
			return data[dataIndex]-offset;
		else
			return data[dataIndex];
	}
	
	public int getIndex()
	{
		return dataIndex;
	}
	
	/**
	 * Returns the value at the cursor, then advances it one slot with wraparound.
	 */
	public double getNext()
	{
		double ret;
		if (zeroRelative)
			ret = data[dataIndex]-offset;
		else
			ret = data[dataIndex];
		dataIndex++;
		dataIndex%=data.length;
		return ret;
	}
	
	public int getNextIndex()
	{
		int ret=dataIndex;
		dataIndex++;
		dataIndex%=data.length;
		return ret;
	}
	
	public double getNext(int incr)
	{
		double ret;
		if (zeroRelative)
			ret = data[dataIndex]-offset;
		else
			ret = data[dataIndex];
		dataIndex+=incr;
		dataIndex%=data.length;
		return ret;
	}
	
	/**
	 * Returns the cursor position before advancing it by incr, wrapping modulo data.length.
	 */
	public double getNextIndex(int incr)
	{
		int ret=dataIndex;
		dataIndex+=incr;
		dataIndex%=data.length;
		return ret;
	}
	
	public void rewind()
	{
		dataIndex=dataStart;
	}
	
	/**
	 * Returns 1.0 for an empty buffer, so callers can divide by the result.
	 */
	public double findMaxGtZero()
	{
		double max;
		if(zeroRelative)
		{
			// Zero-relative values never decrease (add restarts on a drop), so the newest value,
			// just before dataEnd, is the largest.
			int i=dataEnd-1;
			if (i<0) i=data.length-1;
			if (data[i]-offset > 0.)
				return (data[i]-offset);
			else
				return (1.0);
		}
		else
		{
			if (numPoints != 0)
			{
				rewind();
				max=getNext();
				for (int i=1; i<numPoints; i++)
				{
					// A running max at or below zero is always replaced: values -2, 3, 1 give -2,
					// then 3, then 3 is kept; if all are negative, the last one wins.
					if (max < get() || max <=0.0)
						max = getNext();
					else
						getNext();
				}
			}
			 else
				max=1.0;
			return max;
		}
	}
	
	public double findMax()
	{
		double max;
		// Same newest-value shortcut as findMaxGtZero, without the positivity fallback.
		if(zeroRelative)
		{
			int i=dataEnd-1;
			if (i<0) i=data.length-1;
			return (data[i]-offset);
		}
		else
		{
			if (numPoints != 0)
			{
				rewind();
				max=getNext();
				for (int i=1; i<numPoints; i++)
				{
					if (max < get()) 
						max = getNext();
					else
						getNext();
				}
			}
			else
				max=0.0;
			return max;
		}
	}
	
	/**
	 * In zero-relative mode the smallest value is the offset itself, which would read as 0, so 1.0
	 * is returned instead.
	 */
	public double findMinGtZero()
	{
		double min;
		if(zeroRelative)
			return 1.0;
		else
		{
			if (numPoints != 0)
			{
				
				rewind();		
				min=getNext();
				for (int i=1; i<numPoints; i++)
				{
					if (min > get() || min <= 0.0)
						min = getNext();
					else
						getNext();
				}
			}
			else
				min=1.0;
			return min;
		}
	}
	
	/**
	 * The oldest value minus the offset is 0 in zero-relative mode.
	 */
	public double findMin()
	{
		double min;
		if(zeroRelative)
			return 0.0;
		else
		{
			if (numPoints != 0)
			{
				
				rewind();		
				min=getNext();
				for (int i=1; i<numPoints; i++)
				{
					if (min > get())
						min = getNext();
					else
						getNext();
				}
			}
			else
				min = 0.;
			return min;
		}
	}
	
	public void dispose()
	{

	}
	
	public void setNumPoints(int n)
	{
		//could free extra memory here on decrease
		if (n <= maxNumPoints)
		{
			numPoints=n;
			// Indices past the new count cannot lie inside the window, so the cursor and bounds
			// restart at 0.
			if (dataStart> numPoints || dataEnd > numPoints)
			{
				dataIndex=0;
				dataStart=0;
				dataEnd=0;
			}
		}
		else
		{
			// resize sets numPoints to 0, so the assignment after it is needed to report the whole
			// new capacity as valid.
			resize(n); // previous data array is lost
			numPoints=maxNumPoints;
		}
	}
	
	/**
	 * Also empties the buffer and drops cached copies, even when the array is reused.
	 */
	void resize(int npoints)
	{
		// we currently dont free a previous data array before allocating
		try
		{
			// An existing array of the requested length is reused without clearing its contents.
			if ( data ==null || data.length!=npoints)
				data = new double[npoints];
		}
		catch (OutOfMemoryError e)
		{
		    System.out.println("Attempt to allocate "+npoints+" for a data array failed");
		    e.printStackTrace();
		    // On allocation failure the previous array and its length remain the capacity, or 0 if
		    // there was none.
		    npoints = (data == null) ? 0 : data.length;
		}
		maxNumPoints=npoints;
		numPoints=0;
		dataStart=0;
		dataEnd=0;
		dataIndex=0;
		maxExceeded = false;
		copyDataCompressed=null;
		copyDataUncompressed=null;

		 
	}
	
	/**
	 * Moves both bounds to slot 0 but leaves numPoints and offset unchanged.
	 */
	protected void clear()
	{
		dataEnd=0;
		dataStart=0;
		maxExceeded = false;
	}
	
	/**
	 * 
	 * @return the total number of points currently stored in the array
	 */
	public int getNumPoints()
	{
		return numPoints;
	}

	/**
	 * 
	 * @return the total number of compressed points currently stored in the array
	 */
	
	public int getNumPointsCompressed()
	{
		// Integer division drops a partial group: 10 points with factor 4 give 2.
		return numPoints/compressFactor;
	}
	
	
	/**
	 * @return returns maximum possible points to stored
	 */
	public long getMaxNumPoints()
	{
		return maxNumPoints;
	}

	/**
	 * 
	 * @param v Set data array to zero-relative mode if true
	 * otherwise false. In zero-relative mode
	 * the first data point collected is subtracted 
     * from all other points
	 */
	public void setZeroRelative(boolean v)
	{
		zeroRelative=v;
		// The offset is taken from the oldest stored value at the moment the mode is switched on.
		if (zeroRelative && data != null)
			offset=data[dataStart];
	}
	
	public boolean isZeroRelative()
	{
		return zeroRelative;
	}
	
	
	/**
	 * Stored as an absolute value, so negative limits behave like positive ones.
	 */
	public void setMaxRelative(double max)
	{
		// maximum number of units off the o relative offset
		// before new values discarded
		maxRelative=Math.abs(max);
	}
	
	public boolean getMaxExceeded()
	{
		return maxExceeded;
	}
	
	/**
	 * In zero-relative mode add overwrites the flag; otherwise true makes the value replace the
	 * oldest one without raising numPoints.
	 */
	public void add(double n, boolean maxexc)
	{
		//used with setMaxRelative above to bypass the filter in the add method using raw data
		maxExceeded=maxexc;
		add(n);
	}

	/**
	 * With capacity 3, adding a, b, c fills slots 0-2 and wraps dataEnd to 0; adding d then writes
	 * slot 0, moves dataStart to 1, and the window reads b, c, d with numPoints held at 3.
	 */
	public void add(double n)
	{
		double val = scale.convert(n);

		
		if (zeroRelative)
		{
			// A value lower than the previous one restarts the buffer, so this value is written to
			// slot 0 and becomes the new offset.
			if ( (val < lastData) && (numPoints > 0))
			{
				numPoints=0;  // reset
				dataStart=0;
				dataEnd=0;
				maxExceeded=false;
			}
			else if ((maxRelative!=0) && ( Math.abs(val-offset)>maxRelative))
				maxExceeded = true;
			else
				maxExceeded = false;
		}
		data[dataEnd]=val;
		lastData=val;
		// The first value of an empty buffer sets the zero-relative offset.
		if (numPoints==0)
		{
			if (zeroRelative)
				offset=val;
		}
		else if (dataEnd==dataStart || maxExceeded)// either buffer is full or maxRelative exceeded
		{
			// Dropping the oldest value moves the zero-relative base forward to the new oldest
			// value.
			dataStart++;
			dataStart %= data.length;
			if (zeroRelative)
				offset=data[dataStart];// new index for offset;
		}
			
		dataEnd++;
		dataEnd %= data.length;
		// Values that exceeded the range are still written, but the count does not grow, so the
		// window slides by one.
		if (!maxExceeded)
		{
			numPoints++;
			if (numPoints>data.length)
				numPoints=data.length;
		}
		
	}
	
	/**
	 * Cached results of calcStats; getMean and getStandardDeviation return them without
	 * recomputing.
	 */
	double average, stdDev;
	/**
	 * Population statistics over the stored values, ignoring the zero-relative offset: 1, 2, 3
	 * give mean 2 and stdDev sqrt(2/3), about 0.816.
	 */
	public void calcStats()
	{
		double sumsqr, sum;
		int index;
		index=dataStart;
		if (numPoints==0)
		{
			average=0.0;
			stdDev=0.0;
			return;
		}
		sum=0;
		for (int j=0; j<numPoints; j++)
		{
			if (index>=data.length) index = 0;
			sum+=data[index++];
		} ;
		average=sum/numPoints;
		index=dataStart;
		sumsqr=0.0;
		for (int j=0; j<numPoints; j++)
		{
			if (index>=data.length) index = 0;
			double diff=data[index++]-average;
			sumsqr+=diff*diff;
		}
		stdDev=Math.sqrt(sumsqr/numPoints);
	}
	
	public double getMean()
	{
		return average;
	}
	public double getStandardDeviation()
	{
		return stdDev;
	}
	
	/** 
	 * reads npts points from an input stream, uses add to store points
	 * in the buffer. Note that add converts the input value into a 
	 * scaled value based of the objects scale attribute. User can calculate
	 * the incoming data as volts by setting the scale attribute appropriately.
	 * @param dIn the data input stream to read from
	 * @param npts the number of data points to read
	 * @throws IOException
	 */
	public void add(DataInput dIn, int npts) throws IOException
	{
		// The lock covers the whole batch, so no other locked reader sees a half-read block.
		lock();
		try {
		switch(dataType)
		{
		case INT8:
			for(int j = 0; j<npts; j++)
				this.add((double) typeIO.readInt8_t(dIn));
			break;
		case UINT8:
			for(int j = 0; j<npts; j++)
				this.add((double) typeIO.readUint8_t(dIn));
			break;
		case INT16:
			for(int j = 0; j<npts; j++)
				this.add((double) typeIO.readInt16_t(dIn));
			break;
		case UINT16:
			for(int j = 0; j<npts; j++)
				this.add((double) typeIO.readUint16_t(dIn));
			break;
		case INT32:
			for(int j = 0; j<npts; j++)
				this.add((double) typeIO.readInt32_t(dIn));
			break;
		case UINT32:
			for(int j = 0; j<npts; j++)
				this.add( (double) typeIO.readUint32_t(dIn));
			break;
		case INT64:
				for(int j = 0; j<npts; j++)
					this.add( (double) typeIO.readInt64_t(dIn));
				break;
		case UINT64:
			// UINT64 is rejected before any value is consumed from the stream.
			throw(new IOException("unsigned 64 bit not supported in DataArray"));
		case FLOAT:
			for(int j = 0; j<npts; j++)
				this.add((double) typeIO.readFloat(dIn));
			break;
		case DOUBLE:
			for(int j = 0; j<npts; j++)
				this.add( typeIO.readDouble(dIn));
			break;
		// Reached by NORAW, which has no wire format.
		default:
			throw(new IOException("Unrecognized data type in DataArray"));
		}
		} finally {
			unlock();
		}
	}

	
	/**
	 * Overwrites slots 0 to numPoints-1 directly, skipping add's zero-relative and range checks;
	 * numPoints must already be set, for example through setNumPoints.
	 */
	public void read(DataInput dIn) throws IOException
	{
		lock();
		try {
		switch(dataType)
		{
		case INT8:
			for(int j = 0; j<numPoints; j++)
				data[j] = scale.convert(typeIO.readInt8_t(dIn));
			break;
		case UINT8:
			for(int j = 0; j<numPoints; j++)
				data[j] = scale.convert(typeIO.readUint8_t(dIn));
			break;
		case INT16:
			for(int j = 0; j<numPoints; j++)
				data[j] = scale.convert(typeIO.readInt16_t(dIn));
			break;
		case UINT16:
			for(int j = 0; j<numPoints; j++)
				data[j] = scale.convert(typeIO.readUint16_t(dIn));
			break;
		case INT32:
			for(int j = 0; j<numPoints; j++)
				data[j] = scale.convert(typeIO.readInt32_t(dIn));
			break;
		case UINT32:
			for(int j = 0; j<numPoints; j++)
				data[j] = scale.convert(typeIO.readUint32_t(dIn));
			break;
		case INT64:
				for(int j = 0; j<numPoints; j++)
					data[j] = scale.convert(typeIO.readInt64_t(dIn));
				break;
		case UINT64:
			throw(new IOException("unsigned 64 bit not supported in DataArray"));
		case FLOAT:
			for(int j = 0; j<numPoints; j++)
				data[j] = scale.convert(typeIO.readFloat(dIn));
			break;
		case DOUBLE:
			for(int j = 0; j<numPoints; j++)
				data[j] = scale.convert(typeIO.readDouble(dIn));
			break;
		default:
			throw(new IOException("Unrecognized data type in DataArray"));
		}
		dataStart = 0;
		// When numPoints fills the whole array, the next write slot wraps to 0.
		dataEnd = numPoints < data.length ? numPoints : 0;
		} finally {
			unlock();
		}
	}
	
	
	/**
	 * Per-value conversion owned by its enclosing DataArray; coeff[i] multiplies raw^i.
	 */
	public class Convert
	{
		double[] coeff;
		int order;
		short type;
		
		/**
		 * Identity conversion: coeff {0, 1} with order 0 goes through the general loop and returns
		 * 0 + 1*val.
		 */
		public Convert()
		{
			coeff=new double[2];
			coeff[0]=0.;
			coeff[1]=1.;
			type=0;
		}

		/**
		 * Copies the first cnv.order+1 coefficients and the conversion type.
		 */
		public Convert(DataDescriptor.tConvert cnv)
		{
			if (coeff == null || coeff.length != cnv.order+1)
				coeff = new double[cnv.order+1];
			for (int i=0; i<cnv.order+1; i++)
				coeff[i] = cnv.coeff[i];
			type=cnv.type;
		}
		
		/**
		 * The order follows the array length: three coefficients give a quadratic.
		 */
		public void set(double[] scoeff)
		{
			if (coeff.length != scoeff.length)
				coeff = new double[scoeff.length];
			for (int i=0; i<scoeff.length; i++)
				coeff[i] = scoeff[i];
			order = scoeff.length-1;
		}
		
		/**
		 * scoeff must hold at least order+1 entries; extra entries are ignored.
		 */
		public void set(double[] scoeff,  int order)
		{
			if (coeff.length != order+1)
				coeff = new double[order+1];
			for (int i=0; i<order+1; i++)
				coeff[i] = scoeff[i];
			this.order=order;
		}
		
		public void set(double[] scoeff, int order, short type)
		{
			set(scoeff,order);
			this.type=type;
		}
		
		/**
		 * Type 0 evaluates the polynomial, with fast paths for orders 1 and 2; any other type
		 * returns 0.
		 */
		public double convert(double val)
		{
			if (type==0)
			{
				if (order==1)
					return coeff[1]*val + coeff[0];
				
				if (order==2)
					return  coeff[2]*val*val + coeff[1]*val + coeff[0]; 
	
				// Powers are built up as it goes: ord holds val^i at step i.
				double t=coeff[0];
				double ord=val;
				for (int i=1; i<coeff.length; i++)
				{
					t+=coeff[i]*ord;
					ord*=val;
				}
				return t;
			}
			else if(type==1)
			{
					// an infrared distance sensor with voltage conversion specified
					double dist2 = 2000.*(coeff[1]*val+coeff[0]);
					double  distance = (dist2*dist2 - 622.98)/(2.*(dist2-5.7));
					return distance/1000.;	
			}
			return 0.;
		}
		
		
		/**
		 * For order 1, converting a sum of factor raw values equals converting their mean: coeff
		 * {1, 2}, sum 12, factor 4 gives 2*12/4 + 1 = 7, the same as convert(3).
		 */
		public double convert(double val, int factor)
		{
			// perform data compression at the same time as conversion 
			// to reduce rounding errors
			// save number of factor which is typically the compression factor
			if (type==0)
			{
				if (order==1)
					return coeff[1]*val/factor + coeff[0];
				if (order==2)
					return  coeff[2]/factor*val*val + coeff[1]/factor*val + coeff[0]; 
	
				double t=coeff[0];
				double ord=val;
				for (int i=1; i<coeff.length; i++)
				{
					t+=coeff[i]/factor*ord;
					ord*=val;
				}
				return t;
			}
			else if(type==1)
			{
					// an infrared distance sensor with voltage conversion specified
					double dist2 = 2000.*(coeff[1]*val/factor+coeff[0]);
					// The type 1 path uses only coeff[0] and coeff[1] for its linear step before
					// this fixed formula.
					double  distance = (dist2*dist2 - 622.98)/(2.*(dist2-5.7));
					return distance/1000.;	
			}
			return 0.;
		}
	}
}
