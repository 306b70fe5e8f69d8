package processing;

import data.CountData;
import data.DataArray;
import data.DataBlock;

import plot.Axis;

public class TurbulenceReference extends DataProcess{
    
    //number of points
    int npoints;
    double sampleRate;
    
    long updateRate;
    long lastUpdate;
    
    int maxPoints;

    DataArray lineFiveThirds;
    Axis yAxis;
    double yMin;
    double yMax;

    public void init(double rate){
        if (this.maxPoints != rawX.get(0).getMaxNumPoints()){
            //recalculate number of points
            maxPoints = (int)rawX.get(0).getMaxNumPoints();

            //npoints is power of two
            int length = 2;
            while (2*length < maxPoints)
            {
                    length *= 2;
            }
            npoints = length;
                
            if (processedX == null){
                processedX = new CountData(npoints/2 - 2, maxPoints/compression);
                processedY = new DataArray(npoints/2 - 2, maxPoints/compression, DataBlock.toType(DataBlock.DATA_DOUBLE));
            }
            
            processedY.setConversion(0.0, 1.0);
            processedX.setNumPoints(npoints/2 - 2);
        }
        sampleRate = rate;
        processedX.setConversion((sampleRate/(double)(npoints))*4, 
                sampleRate/(double)npoints);
    }
    
    
    public void setData(DataArray xData, DataArray yData, double rate){
        super.setData(xData, yData);
        init(rate);
    }
    
    public TurbulenceReference(DataArray xData, DataArray yData, double sampleRate){
        super(8, xData, yData);
        this.sampleRate = sampleRate;
        maxPoints = 1;//initial status - just to ensure fired first time
        init(sampleRate);
    }
    
    public void setUpdateRate(double sec){
        lastUpdate = 0;
        updateRate = (long)(sec*1000);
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
    
    /** Updates the limits set for this reference line.
     * Because the reference line is a fixed slope we don't need to continually
     * process it, just make the limits high enough to encompass the data
     * 
     * @param min lower limit of the data
     * @param max upper limit of the data
     */
    public void setYLim(double min, double max){
        lastUpdate = 0;
        
        if (Math.abs(min) > Math.abs(max)) yMax = Math.abs(min);
        else yMax = Math.abs(max);
        
        yMin = yMax * 1E-6;
        
        double x[] = processedX.getArrayCopy(false);
        for (int i = 0; i < npoints/2 - 2; i++)
            processedY.data[i] = yMax * Math.pow(10, (-5.0/3.0) * Math.log10(x[i]));

        processedX.setNumPoints(npoints/2 - 2);
        processedY.setNumPoints(npoints/2 - 2);

    }
    
    public void setYAxis(Axis y){
        yAxis = y;
    }
    
    @Override
    public void process() {
        double[] x = processedX.getArrayCopy(false);
        
        double max;
        if (yAxis != null) max = Math.pow(10, yAxis.getGraphMax() - 1.5);
        else max = yMax;
        
        processedX.setNumPoints(npoints/2 - 2);
        processedY.setNumPoints(npoints/2 - 2);
        
        for (int i = 0; i < npoints/2 - 2; i++)
            processedY.data[i] = max * Math.pow(10, (-5.0/3.0) * Math.log10(x[i]));

    }
    
}
