package client.VectrinoII;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import menus.TabbedMenu;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

public class VectrinoIIMenuTest {

	/**
	 * Configure ▸ Doppler tab: with a calculated (measured) speed of sound the "Measure speed of sound" box is
	 * ticked, the printout says so, and reading the tab back (Apply / OK) keeps the setting; and the other way
	 * round for a fixed speed of sound.
	 */
	@Test
	public void speedOfSoundSettingShownAndKept() {
		Display display = Display.getDefault();
		for (short calc = 0; calc <= 1; calc++) {
			VectrinoIIInstrumentConfig ins = new VectrinoIIInstrumentConfig();
			VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig dev = (VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig) ins.devices[0];
			dev.cfg.calcSpeedOfSound = calc;
			TabbedMenu tab = new TabbedMenu();
			VectrinoIIMenu menu = new VectrinoIIMenu(ins, tab, true);
			assertEquals(calc != 0, menu.cfgMenuBasic.calcSpeedOfSound.getValue());
			assertEquals(calc != 0, menu.getPrintString().contains("Measured speed of sound"));
			menu.cfgMenuBasic.get();
			assertEquals(calc, dev.cfg.calcSpeedOfSound);
			assertTrue(!menu.cfgMenuBasic.changed());
			tab.getShell().dispose();
		}
		display.dispose();
	}
}
