package processing;

import static org.junit.Assert.assertEquals;

import data.DataArray;

import org.junit.Test;

public class ProcessSpectrumTest {

	/** A sine of known frequency and amplitude gives its peak at that frequency on the
	 * turbulence reference grid, and the density integrates to the variance. */
	@Test
	public void sinePeakAndParseval() {
		double fs = 64.0, f0 = 10.0, amp = 0.3;
		DataArray times = new DataArray(1024, DataArray.eDataType.DOUBLE);
		DataArray series = new DataArray(1024, DataArray.eDataType.DOUBLE);
		for (int i = 0; i < 1024; i++) {
			times.add(i / fs);
			series.add(1.5 + amp * Math.sin(2 * Math.PI * f0 * i / fs));
		}
		ProcessSpectrum spect = new ProcessSpectrum(times, series, fs);
		TurbulenceReference tref = new TurbulenceReference(times, series, fs);
		spect.process();

		assertEquals(tref.getXMin(), spect.getXMin(), 0.0);
		assertEquals(tref.getXMax(), spect.getXMax(), 0.0);

		double[] f = spect.getXData().getArrayCopy(false);
		double[] psd = spect.getYData().getArrayCopy(false);
		int n = spect.getYData().getNumPoints();
		int peak = 0;
		double integral = 0.0;
		for (int i = 0; i < n; i++) {
			if (psd[i] > psd[peak]) peak = i;
			integral += psd[i] * spect.getXMin();
		}
		assertEquals(f0, f[peak], 1e-9);

		// the same frequency is a point of the reference line's grid
		double[] fref = tref.getXData().getArrayCopy(false);
		boolean onGrid = false;
		for (int i = 0; i < tref.getXData().getNumPoints(); i++)
			onGrid |= Math.abs(fref[i] - f0) < 1e-9;
		assertEquals(true, onGrid);

		assertEquals(amp * amp / 2, integral, amp * amp / 2 * 0.01);
	}

	/** A histogram counts a value in the bin it lies in: 1.6, with bins of 1 from 0, goes to the bar from 1 to 2. */
	@Test
	public void histogramCountsValueInItsBin() {
		DataArray d = new DataArray(1, DataArray.eDataType.DOUBLE);
		d.add(1.6);
		Histogram h = new Histogram(d, 10, 0.0, 10.0, 1.0);
		h.process();
		double[] y = h.getYData().getArrayCopy(false);
		assertEquals(1.0, y[4 * 1 + 1], 0.0);
		assertEquals(0.0, y[4 * 2 + 1], 0.0);
	}
}
