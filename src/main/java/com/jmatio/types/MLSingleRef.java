/*
 * Wraps a MATLAB single matrix made from a two-dimensional array, kept in realRefFloat; as an
 * MLSingle of the served library its values are also copied for MatFileWriter. The
 * one-dimensional constructor stores its values as a single row.
 */
package com.jmatio.types;

/**
 * Represents a float matlab variable held by reference
 *
 */
public class MLSingleRef extends MLSingle  {

	float[][] realRefFloat;

	public MLSingleRef(String name, int[] dims, int type, int attributes)
	{
		super(name, dims, type, attributes);
	}
	
	public MLSingleRef(String name, int dims[])
	{
		super(name, dims, mxSINGLE_CLASS, 0);
	}
	
	public MLSingleRef(String name, float[][] vals)
	{
		super(name, new int[] { vals.length, vals[0].length }, mxSINGLE_CLASS, 0);
		realRefFloat = vals;
		for (int m = 0; m < vals.length; m++)
			for (int n = 0; n < vals[0].length; n++)
				set(vals[m][n], m, n);
	}
	
	public MLSingleRef(String name, float[] vals)
	{
		this(name, new float[][] { vals });
	}
	
	@Override
	public int getFlags() 
	{		
		// reported as class 7 (single), keeping the upper attribute bits
		return 7 | attributes&~0xFF;
	}
	
	@Override
	public Float[] createArray(int rows, int cols) 
	{
		return null;
	}
	
	public float[][] getReference()
	{
		return realRefFloat;
	}
	
	/**
	 * Counts 4 bytes per element as the row count times the first row's length, so 3 rows of 4
	 * give 48. Returns 0 when the reference array or its first row is not set.
	 */
	public long getApproximateMemorySize()
	{
		if(realRefFloat == null || realRefFloat[0] == null)
			return 0;
		return realRefFloat.length * realRefFloat[0].length * 4;
	}
}
