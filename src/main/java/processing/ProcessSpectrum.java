package processing;

import data.DataArray;
import data.DataBlock;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/** Class to produce power spectral density data.
 * 
 * The spectrum of the latest npoints of the series (npoints is the power of two
 * TurbulenceReference uses), mean removed and Hann windowed, in (units)^2/Hz
 * at fs/npoints, 2*fs/npoints ... fs/2 Hz
 */
public class ProcessSpectrum extends DataProcess {

    //number of points in the transform
    int npoints;
    double sampleRate;
    
    long updateRate;
    long lastUpdate;
    
    double yMin;
    double yMax;
    
    FastFourierTransformer fft = new FastFourierTransformer(DftNormalization.STANDARD);

    public void init(double rate){
        //npoints is power of two, as for the reference line
        int maxPoints = (int)rawX.get(0).getMaxNumPoints();
        int length = 2;
        while (2*length < maxPoints)
        {
                length *= 2;
        }
        npoints = length;
        sampleRate = rate;
        
        if (processedX == null){
            processedX = new DataArray(npoints/2, DataBlock.toType(DataBlock.DATA_DOUBLE));
            processedY = new DataArray(npoints/2, DataBlock.toType(DataBlock.DATA_DOUBLE));
        }
        processedX.setNumPoints(npoints/2);
        for (int i = 0; i < npoints/2; i++)
            processedX.data[i] = (i + 1) * sampleRate/(double)npoints;
        processedY.setNumPoints(0); //nothing to draw until processed
        
        lastUpdate = 0; //means next process also does a process update
    }
    
    public void setData(DataArray xData, DataArray yData, double rate){
        super.setData(xData, yData);
        init(rate);
    }
    
    public ProcessSpectrum(DataArray xData, DataArray yData, double sampleRate){
        super(1, xData, yData);
        init(sampleRate);
        compressPlot = false;
    }
    
    public void setUpdateRate(double sec){
        lastUpdate = 0;
        updateRate = (long)(sec*1000);
    }
    
    /** Sets the density limits from the limits of the data
     * 
     * @param min lower limit of the data
     * @param max upper limit of the data
     */
    public void setYLim(double min, double max){
        lastUpdate = 0;
        
        if (Math.abs(min) > Math.abs(max)) yMax = min*min;
        else yMax = max*max;
        
        yMin = yMax * 1E-6;
    }
    
    @Override
    public double getXMax() {
       return sampleRate/2.0;
    }

    @Override
    public double getXMin() {
        return (sampleRate/(double)(npoints));
    }

    @Override
    public double getYMax() {
        return yMax;
    }
    
    @Override
    public double getYMin() {
        return yMin;
    }
    
    @Override
    public void process() {
        if (System.currentTimeMillis() - lastUpdate < updateRate) return; //already done update
        lastUpdate = System.currentTimeMillis();
        
        rawY.get(0).lock();
        double[] yArray = rawY.get(0).getArrayCopy(false);
        int total = rawY.get(0).getNumPoints();
        rawY.get(0).unlock();
        
        int n = Math.min(total, npoints);
        if (n < 2) return;
        
        double mean = 0.0;
        for (int i = total - n; i < total; i++)
            mean += yArray[i];
        mean /= n;
        
        //latest n points, windowed, zero padded to npoints
        double[] x = new double[npoints];
        double wsum = 0.0;
        for (int i = 0; i < n; i++){
            double w = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / n);
            x[i] = w * (yArray[total - n + i] - mean);
            wsum += w * w;
        }
        Complex[] c = fft.transform(x, TransformType.FORWARD);
        
        //one sided density: both halves of the transform, except at fs/2
        double scale = 2.0/(sampleRate * wsum);
        processedY.setNumPoints(npoints/2);
        for (int k = 1; k <= npoints/2; k++)
            processedY.data[k - 1] = scale * (c[k].getReal()*c[k].getReal() + c[k].getImaginary()*c[k].getImaginary());
        processedY.data[npoints/2 - 1] /= 2.0;
    }
}
