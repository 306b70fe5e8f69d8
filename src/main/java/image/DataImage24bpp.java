package image;

import data.ChannelData;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * DataImage24bpp class for displaying 24-bit colour RGB images.
 */
public class DataImage24bpp extends DataImage {

	/** Init RGBColour constructor. */
	public DataImage24bpp() {
		nColours = 256;
		lut = new int[nColours];
		greyScaleLUT(false);
		paletteData = new PaletteData(0xFF << 16, 0xFF << 8, 0xFF);
		jetScaleLUT();
		updateColors();
	}
	
	public DataImage24bpp(int xsize, int ysize)
	{
		nColours = 256;
		lut = new int[nColours];
		greyScaleLUT(false);
		paletteData = new PaletteData(0xFF << 16, 0xFF << 8, 0xFF);
		greyScaleLUT(false);
		updateColors();
	}

	public DataImage24bpp(ChannelData channel) {
		// No support for channels yet
		nColours = 256;
		lut = new int[nColours];
		greyScaleLUT(false);
		paletteData = new PaletteData(0xFF << 16, 0xFF << 8, 0xFF);
		updateColors();
	}

	/** Returns an RGBColor for a given 0-255 greyscale intensity */
	protected int setGreyScale(int colour) {
		return ((colour&0xFF) << 16) + ((colour&0xFF) << 8) + colour;
	}
	
	public int getColorDepth() {
		return 24;
	}

	int getColour(int red, int green, int blue)
	{
		if (red < 0)
		{
			red = 0;
		} else if (red > 255) {
			red = 255;
		}
		if (green < 0) {
			green = 0;
		} else if (green > 255) {
			green = 255;
		}
		if (blue < 0) {
			blue = 0;
		} else if (blue > 255) {
			blue = 255;
		}
		return ((red&0xFF) << 16) + ((green&0xFF) << 8) + (blue&0xFF);
	}

	/** Sets a jet colour scale LUT */
	public void  jetScaleLUT() {
		int red = 0, green = 0, blue = 0;
		int colincr = 4;
		
		int index = 0;

		// Ramp blue up
		blue = 127;
		for (int i=0; i<nColours/8; i++) {
			blue += colincr;
			lut[index++] = getColour(red, green, blue);
		}

		// Ramp green up
		blue = 255;
		for (int i=0; i<nColours/4; i++) {
			green += colincr;

			lut[index++] = getColour(red, green, blue);
		}

		// Ramp red up, blue down
		green = 255;
		for (int i=0; i<nColours/4; i++) {
			red += colincr;
			blue -= colincr;

			lut[index++] = getColour(red, green, blue);
		}

		// Ramp green down
		red = 255;
		blue = 0;
		for (int i=0; i<nColours/4; i++) {
			green -= colincr;
			lut[index++] = getColour(red, green, blue);
		}

		// Ramp red down
		green = 0;
		for (int i=0; i<nColours/8; i++) {
			red -= colincr;
			lut[index++] = getColour(red, green, blue);
		}
		updateColors();
	}

	/** Sets a RGB colour scale LUT, starting at start percent going to end percent.
	 * @param start start percentage (0-100).
	 * @param end   end percentage (0-100)
	 * */
	public void  colourScaleLUT(int start, int end) {
		int i, col, ncol = nColours * (end - start) / 100,
			c_low = nColours * start / 100;

		// Force even colour range
		if ((ncol % 2) != 0) {
			ncol++;
		}

		int col2 = ncol/2;

		for (i=0; i<c_low; i++) {
			lut[i] = 0xFF0000;
		}
		
		for (i=0; i<col2; i++) {
			col = ((255 * i/(col2)) & 0xff);
			lut[i + c_low] = ((255 * (col2 - 1 - i)/(col2)) & 0xff) << 16;
			lut[i + c_low] |= col << 8;
			lut[i + col2 + c_low] = ((255 * (col2 - 1 - i)/(col2)) & 0xff) << 8;
			lut[i + col2 + c_low] |= col;
		}

		for (i=ncol + c_low - 1; i<nColours; i++) {
			lut[i] = 0xFF;
		}
		updateColors();
	}

	public void openConfigMenu() {
	}

	@Override
	public Color getColor(int rgb) {
		int red = (rgb>>16)&0xFF;
		int green = (rgb>>8)&0xFF;
		int blue = rgb&0xFF;
		return new Color(Display.getCurrent(), red, green, blue);
	}

	@Override
	protected void closeConfigMenu() {
	}
}
