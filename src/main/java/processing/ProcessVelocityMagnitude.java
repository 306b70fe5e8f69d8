/*
 * Computes velocity magnitude, sqrt(x² + y² + z²), where z is the mean of the third and fourth
 * component arrays. The constructor decides which axis holds the four components: the side that
 * gave one array shares it with every component, and the other side's magnitude goes into a new
 * array. process() copies the four inputs under their locks and fills that array; the min/max
 * getters scan the processed arrays.
 */
package processing;

import data.DataArray;
import data.DataBlock;

public class ProcessVelocityMagnitude extends DataProcess{
    
    int maxPoints;
    int nPoints;
    
    /**
     * With one y array, xData[0..3] are the components and yData[0] is paired with each of them;
     * otherwise the roles swap. With fewer than four components it returns early, leaving the
     * processed arrays unset.
     */
    public ProcessVelocityMagnitude(DataArray[] xData, DataArray[] yData){
        super(2, xData[0], yData[0]);
        
        //check if x input or y input
        if (yData.length == 1){
            if (xData.length < 4) return; //need x,y,z
            addData(xData[1], yData[0]);
            addData(xData[2], yData[0]);
            addData(xData[3], yData[0]);
            maxPoints = (int)yData[0].getMaxNumPoints();
            nPoints = yData[0].getNumPoints();
            compression = yData[0].getCompressionFactor();
            if (processedX == null){
                processedY = yData[0];
                // Capacity is the max points divided by compression; for example, 10000 and 4 give
                // 2500.
                processedX = new DataArray(nPoints, maxPoints/compression, DataBlock.toType(DataBlock.DATA_DOUBLE));
            }   
            
        }
        else {
            if (yData.length < 4) return; //need x,y,z
            addData(xData[0], yData[1]);
            addData(xData[0], yData[2]);
            addData(xData[0], yData[3]);
            maxPoints = (int)yData[0].getMaxNumPoints();
            nPoints = yData[0].getNumPoints();
            compression = yData[0].getCompressionFactor();
            if (processedX == null){
                processedX = xData[0];
                processedY = new DataArray(nPoints, maxPoints/compression, DataBlock.toType(DataBlock.DATA_DOUBLE));
            }   
        }
        
    }
    
    @Override
    public double getXMin() {
        return processedX.findMin();
    }

    @Override
    public double getYMin() {
        return processedY.findMin();
    }
 

    @Override
    public double getXMax() {
        return processedX.findMax();
    }

    @Override
    public double getYMax() {
        return processedY.findMax();
    }

    @Override
    public void process() {
                 
        // In the y-component layout, rawX holds xData[0] for every entry, so entries 0 and 1 are
        // the same array.
        if (rawX.size() == 1 || rawX.get(0) == rawX.get(1)){
            //Y values are magnitude
            rawY.get(0).lock();
            double[] x = rawY.get(0).getArrayCopy(false);
            rawY.get(1).lock();
            double[] y = rawY.get(1).getArrayCopy(false);
            rawY.get(2).lock();
            double[] z1 = rawY.get(2).getArrayCopy(false);
            rawY.get(3).lock();
            double[] z2 = rawY.get(3).getArrayCopy(false);
            rawY.get(0).unlock();
            rawY.get(1).unlock();
            rawY.get(2).unlock();
            rawY.get(3).unlock();
            
            double z;
            //make velocity magnitude
            processedY.setNumPoints(rawX.get(0).getNumPoints());
            for (int i = 0; i < rawX.get(0).getNumPoints(); i++){
                // For example, x = 2, y = 2, z1 = 0 and z2 = 2 give z = 1 and a magnitude of
                // sqrt(4 + 4 + 1) = 3.
                z = (z1[i] + z2[i])/2.0;
                processedY.data[i] = Math.sqrt(x[i]*x[i] + y[i]*y[i] + z*z);
            }
        }
        else{
            rawX.get(0).lock();
            double[] x = rawX.get(0).getArrayCopy(false);
            rawX.get(1).lock();
            double[] y = rawX.get(1).getArrayCopy(false);
            rawX.get(2).lock();
            double[] z1 = rawX.get(2).getArrayCopy(false);
            rawX.get(3).lock();
            double[] z2 = rawX.get(3).getArrayCopy(false);
            rawX.get(0).unlock();
            rawX.get(1).unlock();
            rawX.get(2).unlock();
            rawX.get(3).unlock();
            
            double z;
            //make velocity magnitude
            processedX.setNumPoints(rawY.get(0).getNumPoints());
            for (int i = 0; i < rawY.get(0).getNumPoints(); i++){
                z = (z1[i] + z2[i])/2.0;
                // Same calculation, written into the x output.
                processedX.data[i] = Math.sqrt(x[i]*x[i] + y[i]*y[i] + z*z);
            }
        }

    }

    
    
}
