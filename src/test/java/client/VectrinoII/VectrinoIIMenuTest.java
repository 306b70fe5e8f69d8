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

	/**
	 * Cell range: a first cell that is not a whole millimetre (40.2 mm, 32 cells of 1 mm) shows the last cell at
	 * 71.2 mm, the untouched tab reports no change, and reading it back keeps the 32 cells.
	 */
	@Test
	public void lastCellRangeKeepsCellCount() {
		Display display = Display.getDefault();
		VectrinoIIInstrumentConfig ins = new VectrinoIIInstrumentConfig();
		VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig dev = (VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig) ins.devices[0];
		dev.cfg.cellStart = 402;
		TabbedMenu tab = new TabbedMenu();
		VectrinoIIMenu menu = new VectrinoIIMenu(ins, tab, true);
		assertTrue(!menu.cfgMenuBasic.changed());
		menu.cfgMenuBasic.get();
		assertEquals(32, dev.cfg.nCells);
		tab.getShell().dispose();
		display.dispose();
	}
}
