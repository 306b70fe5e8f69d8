package image;

/**
 * BumpMap class 
 * Calculates normal vectors for bump mapping
 */
public class BumpMap {
	/** Raw data 	 */
	double[][] rawData;
	/** Normal vectors [y][x][3 (x,y,z)] */
	double[][][] normalVectors;
	/** Data normalisation max value 	 */
	double normMax;
	
	// Setup vectors
	/** Constructor, allocates memory space for the normal vectors
	 *  @param x Width of the image
	 *  @param y Height of the image
	 */
	public BumpMap(int x, int y) {
		normalVectors = new double[y][x][3];
	}
	
	/** Updates raw data and the normalisation maximum
	 * @param data New data set
	 * @param max Normalisation maximum
	 */
	public void setData(double[][] data, double max) {
		rawData = data;
		normMax = max;
		if((data != null) && ((data.length != normalVectors.length) ||
				(data[0].length != normalVectors[0].length)))
		{
			normalVectors = new double[data.length][data[0].length][3];
		}
	}

	public void calculateNormalizedVectors() {
		// Calculate normal for each vector
		int ly = rawData.length;
		int lx = rawData[0].length;
		double lengthnorm;
		for (int y = 0; y < rawData.length; y++) {
			for (int x = 0; x < rawData[0].length; x++) {
				// Differential along x-axis
				double xd;
				if (x == 0) {
					xd = rawData[y][x + 1] - rawData[y][x];
				} else if (x == lx-1) {
					xd = rawData[y][x] - rawData[y][x - 1];					
				} else {
					xd = rawData[y][x + 1] - rawData[y][x - 1];
				}
				double yd;
				if (y == 0) {
					yd = rawData[y + 1][x] - rawData[y][x];
				} else if (y == ly-1) { 
					yd = rawData[y][x] - rawData[y - 1][x];
				} else {
					yd = rawData[y + 1][x] - rawData[y - 1][x];
				}
				// Normalise the vector (xd, yd, 1) to unit length
				lengthnorm = 1 / (Math.sqrt(1 + xd * xd + yd * yd));
				normalVectors[y][x][0] = xd * lengthnorm;
				normalVectors[y][x][1] = yd * lengthnorm;
				normalVectors[y][x][2] = lengthnorm;
			}
		}
	}
	
	/** Returns the lighting intensity of a pixel for a given light source
	 * @param sourceX X co-rd of the light source
	 * @param sourceY Y co-rd of the light source
	 * @param sourceZ Z co-rd of the light source
	 * @param pixX X co-rd of the pixel
	 * @param pixY Y co-rd of the pixel
	 * @return dot product of the surface normal and the light vector, divided by the source distance
	 */
	public double intensity(int sourceX, int sourceY, int sourceZ, int pixX, int pixY) {
		double vX = sourceX-pixX;
		double vY = sourceY-pixY;
		double vZ = sourceZ;
		double length = Math.sqrt(vX*vX+vY*vY+vZ*vZ);

		double intensity = normalVectors[pixY][pixX][0]*vX + normalVectors[pixY][pixX][1]*vY + 
					normalVectors[pixY][pixX][2]*vZ;
		intensity /= length;
		return intensity;
	}
}
