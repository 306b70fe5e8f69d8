package processing;

import data.DataArray;
import data.DataBlock;

/** Class to produce histogram data.
 * 
 * An example of a DataProcess generating line plots
 */
public class Histogram extends DataProcess {
  
    int nBins;
    double sampleRate;
    double minFactor = 1E-6; //how small should min factor be
    
    long updateRate;
    long lastUpdate;
    
    int maxpoints;
    
    
    
    double histScale; // How much to scale the data for histogram calculation
    double hMax; // The maximum value of the histogram
    double hMin; // The minimum value of the histogram
    
    /** Converts a value into a bin
     * 
     * @param val value to convert
     * @return bin index
     */
    int toBin(double val){
        return (int)((val - hMin) * histScale);  
    }
    public void init(int bins, double min, double max, double rate){
        if (bins > maxpoints){
            //this is new data arrays
            maxpoints = bins;
            processedX = new DataArray(4*bins, 4*maxpoints, DataBlock.toType(DataBlock.DATA_DOUBLE));
            processedY = new DataArray(4*bins, 4*maxpoints, DataBlock.toType(DataBlock.DATA_DOUBLE));
            
            lastUpdate = 0; //means next process also does a process update
        }
        sampleRate = rate;
        nBins = bins;
        
        processedX.setNumPoints(4*nBins);
        processedY.setNumPoints(4*nBins);
        
        //ensure values are stored in a 1 for 1 correspondence
        processedY.setConversion(0.0, 1.0);
        processedX.setConversion(0.0, 1.0);
        
        //set num points
        processedY.setNumPoints(4*nBins);
        processedX.setNumPoints(4*nBins);
        
        hMin = min;
        hMax = max;
        histScale = nBins/(hMax - hMin);
        
        //set up x data
        int b = 0;
        double xincr = (hMax - hMin)/(double)nBins;
        double xval = hMin;
        for (int i = 0; i < nBins; i++) {
            //two points for each bar
            processedX.data[b++] = xval;
            processedX.data[b++] = xval;           
            xval += xincr;
            processedX.data[b++] = xval;
            processedX.data[b++] = xval;
        }
    }
    
    public void setLimits(double min, double max){
        init(nBins, min, max, sampleRate);
    }
    
    public void setData(DataArray data, int bins, double min, double max, double rate){
        super.setData(null, data);
        init(bins, min, max, rate);
        compressPlot = false;
    }
    
    /** Sets data but min and max are existing limits
     * 
     * @param data data to build the histogram from
     * @param rate sample rate
     */
    public void setData(DataArray data, double rate){
        super.setData(null, data);
        init(nBins, hMin, hMax, rate);
        compressPlot = false;
    }
    
    public Histogram(DataArray data, int bins, double min, double max, double sampleRate){
        super(4, null, data);
        init(bins, min, max, sampleRate);
        compressPlot = false;
    }
    
    public void setUpdateRate(double sec){
        lastUpdate = 0;
        updateRate = (long)(sec*1000);
    }
    
    @Override
    public double getXMax() {
       return hMax;
    }

    @Override
    public double getXMin() {
        return hMin;
    }

    @Override
    public double getYMax() {
        return 1;
    }
    
    @Override
    public double getYMin() {
        return 0;
    }
    @Override
    public void process() {
        if (System.currentTimeMillis() - lastUpdate < updateRate) return; //already done update
        lastUpdate = System.currentTimeMillis();
        
        //y is set up
        processedY.setNumPoints(4*nBins);
        
        rawY.get(0).lock();
        double[] yArray = rawY.get(0).getArrayCopy(false);
        int bins = rawY.get(0).getNumPoints();
        rawY.get(0).unlock();
              
        int max = 1;
                
        //clear bins
        for (int i = 0; i < processedY.data.length; i++)
            processedY.data[i] = 0.0;
        int bin;
        for (int i = 0; i < bins; i++){
            bin = toBin(yArray[i]);
            
            //this is an error state - values outside histogram limits
            if (bin < 0) bin = 0;
            if (bin >= nBins) bin = nBins -1;
            
            bin *= 4;
            //increase
            processedY.data[bin + 1] = processedY.data[bin + 1] + 1;
            processedY.data[bin + 2] = processedY.data[bin + 1];
            
            if (processedY.data[bin + 1] > max) max = (int)processedY.data[bin + 1];
        }
        
        double scale = (1.0/bins);
        for (int i = 0; i < processedY.data.length; i++)
            processedY.data[i] *= scale;
        
    }
}
