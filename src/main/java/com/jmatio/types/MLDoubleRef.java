/*
 * Wraps a MATLAB double matrix made from a two-dimensional array, kept in realRefDouble; as an
 * MLDouble of the served library its values are also copied for MatFileWriter. The
 * one-dimensional constructor stores its values as a single row.
 */
package com.jmatio.types;

/**
 * Represents a double matlab variable held by reference
 *
 */
public class MLDoubleRef extends MLDouble  {

	double[][] realRefDouble;

	public MLDoubleRef(String name, int[] dims, int type, int attributes)
	{
		super(name, dims, type, attributes);
	}
	
	public MLDoubleRef(String name, int dims[])
	{
		super(name, dims, mxDOUBLE_CLASS, 0);
	}
	
	public MLDoubleRef(String name, double[][] vals)
	{
		super(name, vals);
		realRefDouble = vals;
	}
	
	public MLDoubleRef(String name, double[] vals)
	{
		this(name, new double[][] { vals });
	}
	
	@Override
	public int getFlags() 
	{		
		// reported as class 6 (double), keeping the upper attribute bits
		return 6 | attributes&~0xFF;
	}
	
	@Override
	public Double[] createArray(int rows, int cols) 
	{
		return null;
	}
	
	public double[][] getReference()
	{
		return realRefDouble;
	}
	
	/**
	 * Counts 8 bytes per element as the row count times the first row's length, so 3 rows of 4
	 * give 96. Returns 0 when the reference array or its first row is not set.
	 */
	public long getApproximateMemorySize()
	{
		if(realRefDouble == null || realRefDouble[0] == null)
			return 0;
		return realRefDouble.length * realRefDouble[0].length * 8;
	}
	
}
