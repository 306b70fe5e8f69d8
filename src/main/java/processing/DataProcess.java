package processing;

import data.DataArray;

import java.util.ArrayList;

public abstract class DataProcess {

    ArrayList<DataArray> rawX;
    ArrayList<DataArray> rawY;
    int type;
    
    DataArray processedX;
    DataArray processedY;
    
    boolean compressPlot;
    int compression;
    
    
    public int getType(){
        return type;
    }
    /** Applies the data to this processing element.
     * 
     * Data arrays ownership is passed to the dataprocess element
     * 
     * @param xData data for x axis
     * @param yData data for y axis
     */
    protected void init(DataArray xData, DataArray yData){
        if (xData != null) {
            rawX.add(xData);
            compression = rawX.get(0).getCompressionFactor();
        }
        if (yData != null) rawY.add(yData);
        if (xData == null) compression = 1;
    }
    
    /** Creates a new dataprocessing class
     * 
     * @param type type of process can be anything - really just for mapped process
     * @param xData data for x axis
     * @param yData data for y axis
     */
    DataProcess(int type, DataArray xData, DataArray yData){
        this.type = type;
        compressPlot = true;
        rawX = new ArrayList<>();
        rawY = new ArrayList<>();
        init(xData, yData);  
    }
    
    /** Applies new data to this processing element.
     * 
     * Data arrays ownership is passed to the dataprocess element
     * 
     * @param xData data for x axis
     * @param yData data for y axis
     */
    public void setData(DataArray xData, DataArray yData){
        rawX = new ArrayList<>();
        rawY = new ArrayList<>();
        init(xData, yData);        
    }
    
    /** Adds another set of data for this process
     * 
     * @param xData data for x axis
     * @param yData data for y axis
     * 
     */
    public void addData(DataArray xData, DataArray yData){
        rawX.add(xData);
        rawY.add(yData);
    }
    
    public abstract double getXMin();
    public abstract double getYMin();
    public abstract double getXMax();
    public abstract double getYMax();
    public abstract void process();
    public DataArray getXData(){return processedX;}
    public DataArray getYData(){return processedY;}
    public boolean getCompressPlot(){return compressPlot;}
}
