/*
 * Talks to an AD2CP instrument over a line-based text protocol. The nested DeviceComms writes
 * CRLF-terminated ASCII commands to a hardware output stream and reads the reply until it sees
 * "OK\r\n" or "ERROR\r\n". It then splits the reply on commas or whitespace and parses the fields
 * into AD2CP data structures. setHWStreams must be called before any real command, because
 * flushInput, readUntil and sendTextCommand all use hwIn and hwOut. getHWInfo and getConfig first
 * ask for the mode with INQ and only send most queries in command mode. errString is shared state:
 * it is set on failures and getConfig reads it to decide its result.
 */
package client.ad2cp;

import client.InstrumentManager;

import comms.TypeIO;
import data.DataBlock;

import fileTransfer.FTPTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Holds the protocol constants, the mode numbers that getMode compares against, and one
 * DataBlock.Set per data stream (burst, current profile, bottom track, PTP).
 */
public class AD2CPInstrument extends InstrumentManager {

	static final int CONFIG_VERSION = 2;

	// config_t flags
	static final short PROBE_PROFILE_CALIBRATION = 1;

	static final short CAPABILITIES_VERSION = 2;

	// High level commands
	static final int COMMAND_UPLOAD_COMMAND_FILE = 1 + 0x1000;
	static final int COMMAND_DEPLOY = 2 + 0x1000;
	static final int COMMAND_DEPLOY_GET_DATA = 3 + 0x1000;
	static final int COMMAND_SET_DEFAULT = 4 + 0x1000;

	// Power level constants
	public static final int POWER_LOW_MINUS = 1;
	public static final int POWER_LOW = 2;
	public static final int POWER_HIGH_MINUS = 3;
	public static final int POWER_HIGH = 4;

	public static final int COORDS_BEAM = 2;
	public static final int COORDS_XYZ = 1;
	public static final int COORDS_ENU = 0;

	public static final int MAX_IQ = 32767;

	static final short ID_BURST = 0x1015;
	static final short ID_CP = 0x1016;
	static final short ID_BOTTOMTRACK = 0x1017;
	static final short ID_STRING = 0x10A0;
	static final short ID_PTPSTATUS = 0x10B0;

	/**
	 * Packs the first two characters into one int, with the first character in the high byte; for
	 * example "AB" gives (0x41 << 8) + 0x42 = 0x4142.
	 */
	static int commandValue(String command) {
		return (byte) command.charAt(1) + ((byte) command.charAt(0) << 8);
	}

	public static short ID_ERR = 0x1515;
	/**
	 * Evaluates to (6 << 8) + 6 = 0x0606.
	 */
	public static short ID_SUCCESS = ((byte) 0x06 << 8) + (byte) 0x06;
	public static final String BREAK_STRING = new String("K1W%!Q");

	public static final int MODE_FIRMWAREUPGRADE = 0;
	public static final int MODE_MEASUREMENT = 1;
	public static final int MODE_COMMAND = 2;
	/**
	 * These values are matched against the leading number of the INQ reply parsed by getMode.
	 */
	public static final int MODE_DATA_RETRIEVAL = 4;
	public static final int MODE_CONFIRMATION = 5;
	public static final int MODE_RSI = 6;
	public static final int MODE_SWITCH_COMMAND = 0xf0;

	int timeMove = 0;

	double ampMult = 1.0;

	DataBlock.Set burst1Set;
	DataBlock.Set burst2Set;
	DataBlock.Set burst3Set;
	DataBlock.Set cp1Set;
	DataBlock.Set cp2Set;
	DataBlock.Set cp3Set;
	DataBlock.Set bt1Set;
	DataBlock.Set ptpSet;
	boolean bcEnabled;

	private configSEC.configSEC_t secConfig;
	String deployName;

	FTPTransfer ftp;

	public class AD2CPDevice extends DeviceManager {

		/**
		 * Defaults to 4 until getHWInfo overwrites it, either from BOARDSENSGET,NB or with the
		 * fixed value 4 outside command mode.
		 */
		int maxBeams = 4;
		/**
		 * Keeps 1000 only until getHWInfo runs, which sets it from BOARDSENSGET,HF in command mode
		 * and to 0 otherwise.
		 */
		int headFrequency = 1000;

		NetworkComms comms;

		DeviceBuffer[] burst1Buffers;
		DeviceBuffer[] cp1Buffers;
		DeviceBuffer[] burst2Buffers;
		DeviceBuffer[] cp2Buffers;
		DeviceBuffer[] burst3Buffers;
		DeviceBuffer[] cp3Buffers;
		DeviceBuffer[] bt1Buffers;
		DeviceBuffer[] ptpBuffers;

		/**
		 * The send methods are synchronized on this instance, so a command and the read of its
		 * reply are not interleaved with another thread's send through the same instance.
		 */
		public class DeviceComms {

			public long status = 0;
			String resultString;

			DataInputStream hwIn;
			DataOutputStream hwOut;

			boolean testNoHardware;
			boolean firmwareCompatible;

			TypeIO typeIO;

			BinaryDataStream dataStream;

			public boolean logging = false;

			static final int bufSize = 40 * 1024;

			String stcom;
			String stres;
			public boolean storeDataFiles;

			/**
			 * Clears errString and marks the firmware compatible, so later checks do not fail in
			 * test mode; when mode is true, the query methods return fixed answers without any
			 * I/O.
			 */
			public void testMode(boolean mode) {
				errString = null;
				
				testNoHardware = mode;
				firmwareCompatible = true;
			}

			public boolean testMode() {

				return testNoHardware;
			}

			/**
			 * firmwareCompatible starts false here and is set true only through testMode.
			 */
			public DeviceComms() {
				dataStream = new BinaryDataStream();
				status = 0;
				firmwareCompatible = false;
				typeIO = new TypeIO();
			}

			/**
			 * The same pair of streams is handed to dataStream, so binary data and text commands
			 * share one link.
			 */
			public void setHWStreams(DataInputStream in, DataOutputStream out) {
				hwIn = in;
				hwOut = out;

				dataStream.setHWStreams(in, out);
			}

			/**
			 * Repeats skip-and-sleep until available() reports zero, so bytes still arriving
			 * during the 2 ms pauses are also dropped; IOException and interruption are swallowed.
			 */
			public void flushInput() {
				try {
					while (hwIn.available() != 0) {
						hwIn.skip(hwIn.available());
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
						}
					}
				} catch (IOException e) {
				}
			}

			/**
			 * Fills dataStream.inputBuffer from index 0 and keeps one match counter per
			 * terminator, advancing a counter on each matching byte and resetting it otherwise. It
			 * stops when either terminator is fully matched, when a read returns nothing, or when
			 * at least max bytes have arrived. A null terminator is never matched.
			 */
			public String readUntil(String e1, String e2, int max) throws IOException {

				int len;
				int bytesRead = 0;
				boolean done;

				byte[] b1 = null;
				byte[] b2 = null;
				int b1m = 0;
				int b2m = 0;

				int cpos = 0;
				boolean f1 = false;
				boolean f2 = false;

				if (e1 != null)
					b1 = e1.getBytes();
				if (e2 != null)
					b2 = e2.getBytes();

				do {
					len = hwIn.read(dataStream.inputBuffer, bytesRead, dataStream.inputBuffer.length - bytesRead);
					if (len > 0) {
						bytesRead += len;

						while (cpos < bytesRead) {
							if (b1 != null) {
								if (b1.length > b1m && dataStream.inputBuffer[cpos] == b1[b1m]) {
									b1m++;
									if (b1.length == b1m) {
										f1 = true;
									}
								} else {
									b1m = 0;
								}
							}
							if (b2 != null) {
								if (b2.length > b2m && dataStream.inputBuffer[cpos] == b2[b2m]) {
									b2m++;
									if (b2.length == b2m) {
										f2 = true;
									}
								} else {
									b2m = 0;
								}
							}
							cpos++;
						}
						// Either terminator ends the read, so "OK\r\n" and "ERROR\r\n" are both
						// complete replies.
						done = f1 | f2;
					} else {
						// A read returning 0 or -1 ends the loop, and the partial reply is
						// returned as it is.
						done = true;
					}
				} while (!done && bytesRead < max);

				// No bytes were scanned at all, so there is nothing to return.
				if (cpos == 0) {
					throw new EOFException();
				}

				// Walks back from the last byte while bytes are printable (0x1f to 0x7f) or CR/LF,
				// and stops at the first other byte or at index 0. Text then starts just after
				// that byte; for example, a binary 0x00 followed by "2\r\nOK\r\n" yields
				// "2\r\nOK\r\n". If every byte is printable, offset stops at 0 and the whole reply
				// is kept.
				int offset;

				// Strip verbose ascii output chars
				for (offset = cpos - 1; (dataStream.inputBuffer[offset] >= 0x1f
						&& dataStream.inputBuffer[offset] <= 0x7f || dataStream.inputBuffer[offset] == '\r'
						|| dataStream.inputBuffer[offset] == '\n') && offset > 0; offset--) {
				}

				// Copy the rest into str
				if (offset > 0)
					offset++;

				// Decodes with the platform default charset.
				String str = new String(dataStream.inputBuffer, offset, cpos - offset);

				return str;
			}

			/**
			 * Returns "OK" without I/O in test mode or when no input stream is set. Input is
			 * flushed first so that stale bytes are not read as this reply. On an ERROR reply
			 * without TIMEOUT, it sends GETERROR and reads the detailed reply. In every error case
			 * the message goes into errString and an IOException is thrown, so callers only ever
			 * see replies that contain no ERROR.
			 */
			public synchronized String sendTextCommand(String command, int max) throws IOException {
				byte[] b;

				if (testNoHardware) {
					return "OK";
				}

				if (hwIn == null) {
					return "OK";
				}

				stcom = command;

				flushInput();

				b = command.getBytes();
				hwOut.write(b);

				stres = readUntil("OK\r\n", "ERROR\r\n", max);

				if (stres.contains("ERROR")) {
					// Fetch the detailed error unless the command timed out,
					// otherwise we'll return what we got.
					if (!stres.contains("TIMEOUT")) {
						b = "GETERROR\r\n".getBytes();
						hwOut.write(b);

						stres = readUntil("OK\r\n", "ERROR\r\n", max);
						stres = stres.replaceFirst("OK\r\n", "");
					}
					stres = "Command: " + command.replace("\r\n", "") + " failed: " + stres;

					errString = stres;
					throw new IOException(stres);
				}
				return stres;
			}

			/**
			 * Uses a 2048-byte reply limit.
			 */
			public synchronized String sendTextCommand(String command) throws IOException {
				return sendTextCommand(command, 2048);
			}

			/**
			 * Writes the raw text without reading any reply; unlike sendTextCommand, it does not
			 * check whether hwIn is set.
			 */
			public synchronized void sendText(String command) throws IOException {

				if (testNoHardware) {

					return;
				}

				byte[] b;
				b = command.getBytes();
				hwOut.write(b);
			}

			/**
			 * Parses the first whitespace-delimited token of the INQ reply; "2\r\nOK\r\n" gives 2,
			 * which is MODE_COMMAND. Any reply without OK, or with a non-numeric first token,
			 * yields -1.
			 */
			public short getMode() throws IOException {
				String res;
				short mode = -1;

				if (testNoHardware)
					return MODE_COMMAND;

				res = sendTextCommand("INQ\r\n", 1024);

				if (res.contains("OK")) {
					try {
						// Parse mode
						mode = Short.parseShort(res.split("[\\s]")[0]);
					} catch (NumberFormatException e) {
						mode = -1;
					}
				} else {
					mode = -1;
				}
				return mode;
			}

			/**
			 * Fills bbp from GETHW and then from ID. It returns true once ID parses into exactly
			 * two comma fields, and false with errString set if either reply has the wrong field
			 * count. A NumberFormatException is rethrown as an IOException carrying the reply
			 * text.
			 */
			public boolean getHWInfo(AD2CPData.AD2CP_bbpInfo_t bbp) throws IOException {
				boolean commandMode = false;
				String[] parsed;
				if (testNoHardware)
					return true;

				commandMode = (getMode() == MODE_COMMAND) ? true : false;

				try {
					// GETHW
					resultString = sendTextCommand("GETHW\r\n");
					if (resultString.contains("OK")) {
						parsed = resultString.split(",");
						if (parsed.length >= 6) {
							bbp.fwVersion = Integer.parseInt(parsed[0]);
							bbp.fpgaVersion = Integer.parseInt(parsed[1]);
							bbp.digitalBoard = parsed[2].replace("\"", "");
							bbp.ifaceBoard = parsed[3].replace("\"", "");
							bbp.analogBoard = parsed[4].replace("\"", "");
							// The last field still carries "\r\nOK\r\n", so only its first
							// whitespace token is kept; '"S"\r\nOK' gives S.
							bbp.sensorBoard = parsed[5].split("[\\s]")[0].replace("\"", "");
						} else {
							errString = "Couldn't parse GETHW response: " + resultString;
							return false;
						}
					}

					// The board-sensor queries are sent only in command mode; otherwise fixed
					// defaults are used.
					if (commandMode) {
						// BOARDSENSGET
						resultString = sendTextCommand("BOARDSENSGET,NB\r\n");
						if (resultString.contains("OK")) {
							bbp.maxBeams = (short) Integer.parseInt(resultString.split("[\\s]")[0]);
							maxBeams = bbp.maxBeams;
						}
						resultString = sendTextCommand("BOARDSENSGET,HF\r\n");
						if (resultString.contains("OK")) {
							headFrequency = (short) Integer.parseInt(resultString.split("[\\s]")[0]);
						}
					} else {
						// Defaults when not in command mode
						bbp.maxBeams = 4;
						maxBeams = bbp.maxBeams;
						headFrequency = 0;
					}

					// ID
					resultString = sendTextCommand("ID\r\n");

					if (resultString.contains("OK")) {
						parsed = resultString.split(",");
						if (parsed.length == 2) {
							bbp.instrumentName = parsed[0].replace("\"", "");
							bbp.serialNumber = Integer.parseInt(parsed[1].split("[\\s]")[0]);
							return true;
						} else {
							errString = "Couldn't parse ID response " + resultString;
							return false;
						}
					}

				} catch (NumberFormatException e) {
					throw new IOException("Couldn't parse result " + resultString + " (Number format exception)");
				}

				// Reached when the GETHW or ID reply lacks OK, which still counts as success.
				return true;
			}

			/**
			 * Outside command mode it returns at once, with true unless errString is already set.
			 * In command mode each query runs in a fixed order. A field-count error only sets
			 * errString and moves on, so later fields are still filled. The method itself never
			 * clears errString, so any error text already present also makes it return false.
			 */
			public boolean getConfig(AD2CPData.AD2CP_config_t config) throws IOException {

				String[] parsed;
				byte sensors;
				String curname;

				if (testNoHardware) {
					config.burst_nBeams = 4;
					config.pressure = 1;
					config.temperature = 1;
					config.compass = 1;
					config.tilt = 1;
					return true;
				}

				config.startMode = getMode();
				if (config.startMode != MODE_COMMAND) {
					if (errString == null) {
						return true;
					} else {
						return false;
					}
				}

				// A non-empty plan filename is taken to mean data files are stored; an empty
				// quoted name reads as "" and counts as no storage.
				curname = getFilename();
				if (curname != null && curname.length() > 0) {
					config.storeDataFiles = 1;
					storeDataFiles = true;
				} else {
					config.storeDataFiles = 0;
					storeDataFiles = false;
				}

				try {
					// Get available sensors
					resultString = sendTextCommand("BOARDSENSGET,AV\r\n");
					if (resultString.contains("OK")) {
						parsed = resultString.split("[\\s]");
						if (parsed.length > 1) {

							// Reads the sensor bitmask: bit 0 is pressure, bit 1 temperature, bit
							// 2 compass and bit 4 tilt. For example, 23 (binary 10111) sets all
							// four flags.
							sensors = (byte) Integer.parseInt(parsed[0].split("[\\s]")[0]);

							config.pressure = (short) (((sensors & (1 << 0)) != 0) ? 1 : 0);
							config.temperature = (short) (((sensors & (1 << 1)) != 0) ? 1 : 0);
							config.compass = (short) (((sensors & (1 << 2)) != 0) ? 1 : 0);
							config.tilt = (short) (((sensors & (1 << 4)) != 0) ? 1 : 0);

						} else {
							errString = "Incompatible firmware load: BOARDSENSGET,AV command parsing error";
						}
					}

					resultString = sendTextCommand("PTPGET\r\n");
					if (resultString.contains("OK")) {
						parsed = resultString.split(",");
						// At least three fields are required, though only the first two are used.
						if (parsed.length >= 3) {
							config.ptpEnable = (short) Integer.parseInt(parsed[0]);
							config.txOffset = Integer.parseInt(parsed[1]);
						} else {
							errString = "Incompatible firmware load: PTPGET command parsing error";
						}
					}

					resultString = sendTextCommand("GETBURST\r\n");
					if (resultString.contains("OK")) {
						parsed = resultString.split(",");
						if (parsed.length >= 13) {
							config.burst_nCells = Integer.parseInt(parsed[0]);
							config.burst_nBeams = Integer.parseInt(parsed[1]);
							config.burst_cellSize = Float.parseFloat(parsed[2]);
							config.burst_blankingDistance = Float.parseFloat(parsed[3]);
							config.burst_coordSystem = parsed[4].replace("\"", "");
							config.burst_powerLevel = Float.parseFloat(parsed[5]);
							config.burst_sampleRate = Float.parseFloat(parsed[6]);
							config.burst_nSamples = Integer.parseInt(parsed[7]);
							config.burst_velocityRange = Float.parseFloat(parsed[8]);
							config.burst_velocityPrecision = Float.parseFloat(parsed[9]);
							config.burst_version = Short.parseShort(parsed[10]);
							config.burst_nPings = Integer.parseInt(parsed[11]);
							config.burst_channelMapping = Integer.parseInt(parsed[12].split("[\\s]")[0]);
						} else {
							errString = "Incompatible firmware load: GETBURST command parsing error";
						}
					}

					resultString = sendTextCommand("GETCP\r\n");
					if (resultString.contains("OK")) {
						parsed = resultString.split(",");
						if (parsed.length >= 15) {
							config.cp_nCells = Integer.parseInt(parsed[0]);
							config.cp_cellSize = Float.parseFloat(parsed[1]);
							config.cp_blankingDistance = Float.parseFloat(parsed[2]);
							config.cp_coordSystem = parsed[3].replace("\"", "");
							config.cp_powerLevel = Float.parseFloat(parsed[4]);
							config.cp_averagingInterval = Integer.parseInt(parsed[5]);
							config.cp_velocityPrecision = Float.parseFloat(parsed[6]);
							config.cp_velocityRange = Float.parseFloat(parsed[7]);
							config.cp_version = Short.parseShort(parsed[8]);
							config.cp_nPings = Integer.parseInt(parsed[9]);
							config.cp_nBeams = Integer.parseInt(parsed[10]);
							config.cp_channelMapping = Short.parseShort(parsed[11]);
							config.cp_mux = Short.parseShort(parsed[12]);
							config.cp_bandwidth = parsed[13].replace("\"", "");
							config.cp_bottomTrack = Short.parseShort(parsed[14].split("[\\s]")[0]);
							// The bottom-track version is fixed at 1 instead of being read from
							// the reply.
							config.cp_bottomTrackVersion = 1;
						} else {
							errString = "Incompatible firmware load: GETCP command parsing error: " + resultString;
						}
					}

					resultString = sendTextCommand("GETCPLIM,BT\r\n");

					// Any '1' character anywhere in the GETCPLIM,BT reply keeps the parsed value;
					// otherwise bottom track is marked -1.
					if (!resultString.contains("1")) {
						config.cp_bottomTrack = -1;
					}

					resultString = sendTextCommand("GETPLAN\r\n");
					if (resultString.contains("OK")) {
						parsed = resultString.split(",");

						// Fields 10 and 11 are skipped; the frequency comes from field 12 with its
						// trailing reply text and quotes removed.
						if (parsed.length >= 13) {
							config.cp_measurementInterval = Short.parseShort(parsed[0]);
							config.cp_enabled = Short.parseShort(parsed[1]);
							config.cp_depthInterval = Short.parseShort(parsed[2]);
							config.plan_verticalDirection = Short.parseShort(parsed[3]);
							config.plan_maxVelocity = Short.parseShort(parsed[4]);
							config.salinity = Float.parseFloat(parsed[5]);
							config.burst_enabled = Short.parseShort(parsed[6]);
							config.burst_measurementInterval = Short.parseShort(parsed[7]);
							config.burst_depthInterval = Short.parseShort(parsed[8]);
							config.soundVelocity = Float.parseFloat(parsed[9]);
							config.plan_frequency = Integer.parseInt(parsed[12].split("[\\s]")[0].replace("\"", ""));
						}
					} else {
						errString = "Incompatible GETPLAN response: " + resultString;
					}
				} catch (NumberFormatException e) {
					// A number error stops the remaining queries in the try block, but
					// GETPLANLIM,BURST below is still sent.
					errString = "Number format error occurred parsing " + resultString;
				}

				resultString = sendTextCommand("GETPLANLIM,BURST\r\n");

				// Burst is marked 255 when no '1' appears in the GETPLANLIM,BURST reply,
				// overriding the value parsed from GETPLAN.
				if (!(resultString.contains("1")))
					config.burst_enabled = 255;

				if (errString == null) {
					return true;
				}
				return false;
			}

			public boolean setFilename(String name) throws IOException {
				// The name is placed between quotes as given, with no escaping.
				resultString = sendTextCommand("SETPLAN,FN=\"" + name + "\"\r\n");
				return !resultString.contains("ERROR");
			}

			public String getFilename() throws IOException {
				String[] parsed;

				resultString = sendTextCommand("GETPLAN,FN\r\n");
				if (resultString.contains("OK")) {
					parsed = resultString.split("[\\s]");
					// Returns the first whitespace token with quotes removed, or null when the
					// reply lacks OK.
					return parsed[0].replace("\"", "");
				}
				return null;
			}

			/**
			 * Set to true by setInitialConfiguration.
			 */
			boolean init = false;
			private boolean ignoreReadTimeout;
			int timeout;

			/**
			 * Sends PTPSET with the configured enable flag and ignores the reply text; an ERROR
			 * reply still throws through sendTextCommand. If both current profile and burst are
			 * disabled (0), it enables the current profile; a burst_enabled of 255 is not 0 and
			 * leaves cp_enabled unchanged. The method always returns true.
			 */
			private boolean setInitialConfiguration(AD2CPData.AD2CP_config_t config) throws IOException {

				init = true;

				// Set PTP
				resultString = sendTextCommand("PTPSET,EN=" + config.ptpEnable + "\r\n");

				if (config.cp_enabled == 0 && config.burst_enabled == 0)
					config.cp_enabled = 1;

				return true;
			}
		}
	}
}
