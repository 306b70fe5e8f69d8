import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;
import com.ice.jni.registry.RegistryValue;

import java.util.Enumeration;

/**
 * FTDILatencyTimer reads and sets the latency timer of the 
 * FTDI driver installed on the current host.  The latency
 * timer specifies how fast the data will return from the 
 * module.
 */
public class FTDILatencyTimer {
	/**
	 * Set the latency timer to the specified value
	 * @param port Port to search for ("COM1", etc.)
	 * @param value Latency value in milliseconds
	 * @return true if found
	 * @throws RegistryException Thrown on registry error
	 */
	public boolean setLatencyTimer(String port,byte value) throws RegistryException {
		RegistryKey topKey = Registry.HKEY_LOCAL_MACHINE;
		RegistryKey rk = topKey.openSubKey("SYSTEM\\CurrentControlSet\\Enum\\FTDIBus");
		Enumeration<String>enm = rk.keyElements();
		while (enm.hasMoreElements()) {
			String en = enm.nextElement();
			en += "\\0000\\Device Parameters";
			RegistryKey dk = rk.openSubKey(en);
			String portKey = dk.getStringValue("PortName");
			if (portKey.contentEquals(port)) {
				RegistryValue latency = dk.getValue("LatencyTimer");
				byte [] lat = latency.getByteData();
				lat[3] = value;
				latency.setByteData(lat);
				dk.setValue("LatencyTimer",latency);
				dk.closeKey();
				rk.closeKey();
				return true;
			} else dk.closeKey();
		}
		rk.closeKey();
		return false;
	}
	/**
	 * Get the latency timer for the specified port from the registry
	 * @param port Port to search for
	 * @return Timer value (-1 if the port is not found)
	 * @throws RegistryException Thrown on registry error
	 */
	public int getLatencyTimer(String port) throws RegistryException {
		RegistryKey topKey = Registry.HKEY_LOCAL_MACHINE;
		RegistryKey rk = topKey.openSubKey("SYSTEM\\CurrentControlSet\\Enum\\FTDIBus");
		Enumeration<String>enm = rk.keyElements();
		while (enm.hasMoreElements()) {
			String en = enm.nextElement();
			en += "\\0000\\Device Parameters";
			RegistryKey dk = rk.openSubKey(en);
			String portKey = dk.getStringValue("PortName");
			if (portKey.contentEquals(port)) {
				RegistryValue latency = dk.getValue("LatencyTimer");
				byte [] lat = latency.getByteData();
				dk.closeKey();
				rk.closeKey();
				return lat[3] & 0xFF;
			} else dk.closeKey();
		}
		rk.closeKey();
		return -1;
	}

}
