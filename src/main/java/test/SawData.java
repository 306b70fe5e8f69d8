package test;

import data.DataArray;

/**
 * Example dummy data array for analysis and display
 *
 */
public class SawData extends DataArray {
	public SawData(int npoints, int height, double cycles)
	{
		super(npoints,eDataType.INT32);
		int inc = 1;
		data[0] = 0.0;
		for(int i = 1; i < npoints; i++)
		{
			data[i] = data[i-1] + inc;
			if(Math.abs(data[i]) >= height) inc = -inc;
		}
	}

}
