/*
 * Provides a data array whose values are computed from the point index through the scale instead
 * of being stored from measurements. Each resize and each coefficient change recomputes data[i] as
 * scale.convert(i), and clear does nothing so those computed values are kept.
 */
package data;

// data array whose values are the scaled point indices
public class CountData extends DataArray {

    public CountData(int npoints) {
        super(npoints, DataArray.eDataType.NORAW);
    }

    public CountData(int npoints, int maxpoints) {
        super(npoints, maxpoints, DataArray.eDataType.NORAW);
    }

    @Override
    protected void resize(int npoints) {
        // After resizing, the valid window runs from index 0 to npoints - 1 with no offset, so 5
        // points hold scale.convert(0) through scale.convert(4).
        super.resize(npoints);
        dataStart = 0;
        dataEnd = npoints - 1;
        zeroRelative = false;
        offset = 0;
        for (int i = 0; i < npoints; i++) {
            data[i] = scale.convert(i);
        }
    }

    @Override
    protected void clear() {
        // skip clear
    }

    @Override
    public void setNumPoints(int npoints) {
        resize(npoints);
        numPoints = maxNumPoints;
    }

    @Override
    public void setConversion(double[] coeff) {
        scale.set(coeff);
        // New coefficients take effect at once because every current point is recomputed.
        for (int i = 0; i < numPoints; i++) {
            data[i] = scale.convert(i);
        }
    }

    @Override
    public void setConversion(double c0, double c1) {
        double[] coeff = new double[2];
        coeff[0] = c0;
        coeff[1] = c1;
        setConversion(coeff);
    }

    @Override
    public void setConversion(double coeff[], int order) {
        scale.set(coeff, order);
        for (int i = 0; i < numPoints; i++) {
            data[i] = scale.convert(i);
        }
    }

    @Override
    public void setConversion(double coeff[], int order, short type) {
        scale.set(coeff, order, type);
        for (int i = 0; i < numPoints; i++) {
            data[i] = scale.convert(i);
        }
    }
}
