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
		data_2[0] = 0.0;
		for(int i = 1; i < npoints; i++)
		{
			data_2[i] = data_2[i-1] + inc;
			if(Math.abs(data_2[i]) >= height) inc = -inc;
		}
	}

}
