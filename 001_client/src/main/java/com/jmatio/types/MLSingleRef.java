/*
 * Wraps a MATLAB single matrix whose values live in the parent's realRefFloat two-dimensional
 * array, not in boxed Float cells. The one-dimensional constructor stores its values as a single
 * row.
 */
package com.jmatio.types;

/**
 * Represents a float matlab variable held by reference
 *
 */
public class MLSingleRef extends MLNumericArray<Float>  {

	public MLSingleRef(String name, int[] dims, int type, int attributes)
	{
		super(name, dims, type, attributes);
	}
	
	public MLSingleRef(String name, int dims[])
	{
		super(name, dims, 18, 0);
	}
	
	public MLSingleRef(String name, float[][] vals)
	{
		super(name, 19, vals);
	}
	
	public MLSingleRef(String name, float[] vals)
	{
		super(name, 19, new float[][] { vals });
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
	@Override
	public long getApproximateMemorySize()
	{
		if(realRefFloat == null || realRefFloat[0] == null)
			return 0;
		return realRefFloat.length * realRefFloat[0].length * 4;
	}
}
