/*
 * Thin ImageMenu subclass that holds a sound-speed config, hands displayImage to a caller-supplied
 * Runnable, and preselects menu item 1.
 */
package menus;

import image.DataImage;

public class LinearImageMenu extends ImageMenu {
	
	public LinearImageConfig config;
	Runnable imageDisplay;

	public static class LinearImageConfig {
		public double soundSpeed;
	}
	
	public LinearImageMenu(DataImage dataImage, LinearImageConfig config, Config imageConfig, Runnable display) {
		super(dataImage, imageConfig, false);
		imageDisplay = display;
		this.config = config;
		menu.setSelection(1);
	}
	
	public void displayImage() {
		imageDisplay.run();
	}
}
