package test;

import data.DataArray;

/**
 * Example dummy data array for analysis and display
 *
 */
public class SineData extends DataArray {
	private double phase = 0.0;
	private double nCycles;
	public SineData(int npoints, double height, double cycles)
	{
		super(npoints,eDataType.INT32);
		nCycles = cycles;
		for(int i = 0; i < npoints; i++)
		{
			data[i] = (int)(100000.0*Math.sin((2.0*Math.PI)*i*cycles/(npoints-1)));
		}
		double[] coeff = new double[2];
        coeff[0] = (float)(height/100000.) ;
        coeff[1] = 0.0;
        setConversion(coeff);
	}

	/**
	 * Shift initial phase
	 * @param cycle  Shift to make in cycles
	 */
	public void shift(double cycle) {
		phase += cycle * 2.0 * Math.PI;
		for(int i = 0; i < numPoints; i++)
		{
			data[i] = (int)(100000.0*Math.sin((2.0*Math.PI)*i*nCycles/(numPoints-1)+phase));
		}

	}

}
