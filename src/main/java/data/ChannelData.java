/*
 * Collects one channel's values across several data sets, along with a shared axis taken from
 * whichever coordinate of the source line is a CountData. copySet is called once per set. The
 * first call that finds a CountData fills axisData, the axis title and units, and the channel
 * units and comment. Every call stores that set's values as float or double rows, following the
 * constructor flag.
 */
package data;

public class ChannelData {

    public String name;
    public String units, comment;
    public int nSets, nPoints;
    public float[][] dataFloat;
    public double[][] dataDouble;
    public float[] axisData;
    public String axisName, axisUnits;

    public ChannelData(int nSets, int nPoints, String name, boolean dbl) {
        this.nSets = nSets;
        this.nPoints = nPoints;
        units = "";
        comment = "";

        if (dbl) {
            // Only the outer array is created here; each row stays null until copySet fills that
            // set.
            dataDouble = new double[nSets][];
            dataFloat = null;
        } else {
            dataFloat = new float[nSets][];
            dataDouble = null;
        }

        axisData = new float[nPoints];
        this.name = name;
    }

    public void changeUnits(String units) {
        this.units = units;
    }

    public void setInfo(DataSet.Frame frame) {
        DataArray copyData = frame.contents.inputs[0].lines[0].yData;
        units = new String(frame.contents.inputs[0].yAxis.units);
        comment = new String(frame.contents.comment);
        if (copyData instanceof CountData) {
            units = new String(frame.contents.inputs[0].xAxis.units);
        }
    }

    public void dispose() {
        if (dataFloat != null) {
            for (int i = 0; i < dataFloat.length; i++) {
                dataFloat[i] = null;
            }
            dataFloat = null;
        }
        if (dataDouble != null) {
            for (int i = 0; i < dataDouble.length; i++) {
                dataDouble[i] = null;
            }
            dataDouble = null;
        }
        axisData = null;
    }

    public void copySet(int set, int input, int line, DataSet.Frame frame) {
        // If y is the counter, the values to store come from x and the y axis becomes the shared
        // axis; otherwise a counter on x supplies the axis and y holds the values.
        DataArray copyData = frame.contents.inputs[input].lines[line].yData;
        if (copyData instanceof CountData) {
            // A null axisName means the axis is not yet filled, so only the first qualifying set
            // reads the counter values.
            if (axisName == null) {
                axisName = frame.contents.inputs[input].yAxis.title;
                axisUnits = frame.contents.inputs[input].yAxis.units;
                for (int i = 0; i < nPoints; i++) {
                    axisData[i] = (float) copyData.getNext();
                }
                units = new String(frame.contents.inputs[input].xAxis.units);
                comment = new String(frame.contents.comment);
            }
            copyData = frame.contents.inputs[input].lines[line].xData;
            units = new String(frame.contents.inputs[input].xAxis.units);
        } else {
            DataArray countData = frame.contents.inputs[input].lines[line].xData;
            if (countData instanceof CountData) {
                if (axisName == null) {
                    axisName = frame.contents.inputs[input].xAxis.title;
                    axisUnits = frame.contents.inputs[input].xAxis.units;
                    for (int i = 0; i < nPoints; i++) {
                        axisData[i] = (float) countData.getNext();
                    }
                    units = new String(frame.contents.inputs[input].yAxis.units);
                    comment = new String(frame.contents.comment);
                }
            }
        }
        // set must be below nSets; the row type follows the dbl flag given to the constructor.
        if (dataFloat != null) {
            dataFloat[set] = copyData.getNewFloatArrayCopy(false);
        } else {
            dataDouble[set] = copyData.getArrayCopy(false);
        }
    }
}
