import static org.junit.Assert.assertEquals;

import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Test;

public class FTDILatencyTimerTest {

	// where the registry stand-in keeps HKEY_LOCAL_MACHINE\SYSTEM\CurrentControlSet\Enum\FTDIBus
	Preferences bus = Preferences.userRoot().node("com/ice/jni/registry/HKEY_LOCAL_MACHINE/SYSTEM/CurrentControlSet/Enum/FTDIBus");

	@After
	public void removeKeys() throws Exception {
		bus.removeNode();
		bus.flush();
	}

	/** The latency check reads the timer of the named port from the registry and sets it. */
	@Test
	public void readsAndSetsLatency() throws Exception {
		Preferences other = bus.node("VID_0403+PID_6001+A1\\0000\\Device Parameters".replace('\\', '/'));
		other.put("PortName", "COM3");
		other.putByteArray("LatencyTimer", new byte[] { 0, 0, 0, 2 });
		Preferences dev = bus.node("VID_0403+PID_6001+B2/0000/Device Parameters");
		dev.put("PortName", "COM7");
		dev.putByteArray("LatencyTimer", new byte[] { 0, 0, 0, 16 });

		FTDILatencyTimer ftdi = new FTDILatencyTimer();
		assertEquals(16, ftdi.getLatencyTimer("COM7"));
		assertEquals(-1, ftdi.getLatencyTimer("COM9"));

		assertEquals(true, ftdi.setLatencyTimer("COM7", (byte) 5));
		assertEquals(5, ftdi.getLatencyTimer("COM7"));
		assertEquals(5, dev.getByteArray("LatencyTimer", null)[3]);
		assertEquals(2, ftdi.getLatencyTimer("COM3"));

		// timers above 127 ms are read back as set, not as a negative byte
		assertEquals(true, ftdi.setLatencyTimer("COM7", (byte) 200));
		assertEquals(200, ftdi.getLatencyTimer("COM7"));
	}
}
