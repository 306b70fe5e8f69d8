/*
 * Talks to an AD2CP instrument over a line-based text protocol. The nested DeviceComms writes
 * CRLF-terminated ASCII commands to a hardware output stream and reads the reply until it sees
 * "OK\r\n" or "ERROR\r\n". It then splits the reply on commas or whitespace and parses the fields
 * into AD2CP data structures. setHWStreams must be called before any real command, because
 * flushInput, readUntil and sendTextCommand all use hwIn and hwOut. getHWInfo and getConfig first
 * ask for the mode with INQ and only send most queries in command mode. errString is shared state:
 * it is set on failures and getConfig reads it to decide its result.
 */
/*
 * Drives an AD2CP instrument from the client side. Text commands configure it, switch it between
 * command and measurement mode, set its clock and deploy it, while record classes decode binary
 * data records into arrays and re-encode them for output. setConfig refuses to work unless the
 * instrument reports mode 2, so switchCommandMode is expected to run first, and START or DEPLOY
 * ends the command session. Replies are kept in resultString and failures in errString, and the
 * read timeout is raised to cover slow sample rates. With testNoHardware set, commands succeed
 * without I/O and read() produces synthetic records.
 */
/*
 * Turns AD2CP instrument packets into per-beam velocity, amplitude and correlation arrays plus
 * header fields, and writes them back out in a fixed binary record layout. DataFormat2 and
 * DataFormat3 each take an inherited header, decode its packed fields, check the beam and cell
 * counts against the arrays set up by allocate, and then read the payload rows. allocate must run
 * before read or write, because the arrays start out null. When testNoHardware is set, read builds
 * a synthetic record instead of touching the stream. It also sleeps for one sample period, so a
 * caller that loops on read runs at about the configured rate.
 */
/*
 * Connects to a networked AD2CP instrument and decodes its bottom-track records, with a synthetic
 * data generator for running without hardware. NetworkComms.openPort stores the connection
 * settings, opens the main socket, handles the optional user/password prompt, then opens a second
 * socket at port + 2 for the SEC channel. Once the streams are attached, BottomTrackFormat1.read
 * parses one record from dataStream into the header fields and per-beam arrays, and write re-emits
 * them in a fixed binary layout. allocate must run before read or write, because both index the
 * arrays using its beam and cell counts.
 */
/*
 * Wraps a networked AD2CP profiler as an InstrumentManager device, owning the network link, a
 * fixed pool of typed data buffers and two status lights. A constructed device is opened on a host
 * and port, then getConfiguration reads the instrument's settings and sizes every buffer from its
 * beam and cell counts. start switches the instrument into measurement mode, and stop or clearAll
 * return it to command mode, reopening the link when a socket is missing. Failures are recorded in
 * errString, usually only when it is still null, and are reported on a status light.
 */
/*
 * Drives a single AD2CP-style instrument: it reads records from a network data stream, sorts them
 * by record ID and version into rotating sets of device buffers, and queues them for consumers.
 * readData is the core loop. It retries reads until a record ID arrives, routes the record to the
 * matching buffer ring, and reads the payload into that buffer, or discards it when no buffer can
 * be locked. droppedCount is shared across all record types and carries the number of lost records
 * into the next buffer that is filled. The outer class also builds the PTP status display format
 * and turns a file name into a short .MDS name for the device.
 */
/*
 * Builds the frame layout of a DataBlock.Set for AD2CP current-profile or burst records, based on
 * an AD2CP configuration and a beam count. Eight fixed frames always come first: velocity,
 * correlation, amplitude, time stamp, sound speed, error, status and battery. Optional sensor
 * frames are then appended in a fixed order, and the set is sized for all of them before any frame
 * is filled. The result is false only when no beams are given.
 */
/*
 * Builds the frame layout of one current-profile or burst data set from an instrument
 * configuration. Each frame gets the name, axes, scale coefficients, inputs and display options of
 * one recorded quantity. Three per-cell profile frames come first, then sixteen single-value
 * frames, then up to five optional sensor frames chosen by the configuration flags. The frame
 * count computed at the start must match the number of frames filled afterwards, because the set
 * is sized by that count before any frame is touched. Failure is reported through the inherited
 * errString and a false return.
 */
/*
 * Builds the plot and channel layout for one ensemble type, either CP or Burst, inside a
 * DataBlock.Set, and returns false only when the beam count is zero. It first counts the frames it
 * will need and passes that count to set.set. It then fills the frames in a fixed order using a
 * shared index i: three range profiles (velocity, correlation, amplitude), then nineteen
 * single-value frames, then one frame for each optional sensor that the configuration turns on.
 * The frame count and the filling order must change together.
 */
/*
 * Builds the display and decoding layout for an AD2CP bottom-track data set. It draws its settings
 * from either the current-profile part or the burst part of the configuration. A single method
 * picks the blanking distance, cell size, rate, velocity range and coordinate system from the
 * chosen part, names the set, and passes it a frame count. It then fills set.frames in a fixed
 * order through a running frame index, giving each frame a name, axes with scaling coefficients,
 * an input description and a comment. The frame count given to set.set must equal the number of
 * frames filled, which depends on which optional sensors the configuration enables.
 */
/*
 * Implements the manager for a single AD2CP device: it configures the device, builds the data
 * block's set list and answers numbered client commands. configure either programs the device or,
 * in start mode 240, only reads back the running deployment's file name, then sizes and fills
 * dataBlock.sets in a fixed order and records each set's index on the device. opaqueCommand shares
 * deployName and ftp across calls: a deploy or configure sets the name that a later deployment
 * download uses, and a download opens the transfer that later progress polls report on and
 * release.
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
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

import data.AttachDescriptor;
import data.InstrumentConfig;
import data.tTime;

/**
 * Instrument manager whose two fields drive the synthetic pattern. They are shared by every device
 * and by both data formats, so test-mode calls on any of them advance the same pattern.
 */
/**
 * Outer manager whose only shown member is the inner device class; its sendLightStatusMessage and
 * getNextStatusID calls are reached through AD2CPInstrument.this.
 */
/**
 * Exactly one device is managed, created as devices[0] in the constructor, so the casts of
 * devices[0] to AD2CPDevice elsewhere depend on that.
 */
/**
 * Instrument manager for AD2CP devices; it inherits errString, which carries the failure text back
 * to the caller.
 */
/**
 * Adds the Format 3 set layout to the shared InstrumentManager behaviour; errString, set on
 * failure, is inherited from it.
 */
/**
 * Adds only the bottom-track layout builder; errString, which it sets on failure, comes from
 * InstrumentManager.
 */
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
	// string to send break from measuring mode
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

	/**
	 * Step counter for the simulated waveform; it is held by the outer instrument, so every
	 * simulated record built through this instance advances the same phase.
	 */
    /**
     * Synthetic frame counter, raised once per test-mode read. It sets the sine phase (modulo
     * 2000) and picks the full-amplitude frames (modulo 500).
     */
	/**
	 * Animation counter for the synthetic data. Both fields belong to the outer instrument, so
	 * every device's reader in test mode advances and shares the same phase.
	 */
	int timeMove = 0;

	/**
	 * Simulation scale factor, rewritten on every cell: 1.0 on steps that are multiples of 500,
	 * otherwise 0.5.
	 */
    /**
     * Amplitude factor for the synthetic velocity. It is 1 on frames where timeMove is a multiple
     * of 500 and 0.5 on all other frames, so one frame in 500 is twice as large.
     */
	double ampMult = 1.0;

    // Data block sets, one per record type and version
	DataBlock.Set burst1Set;
	DataBlock.Set burst2Set;
	DataBlock.Set burst3Set;
	DataBlock.Set cp1Set;
	DataBlock.Set cp2Set;
	DataBlock.Set cp3Set;
	DataBlock.Set bt1Set;
	DataBlock.Set ptpSet;
	boolean bcEnabled;

	/**
	 * Supplies the host name used to build local download directory names.
	 */
	private configSEC.configSEC_t secConfig;
	/**
	 * Filled by configure in start mode 240 or by the deploy command; the deployment download
	 * refuses to run while it is null or empty.
	 */
	String deployName;

	/**
	 * Held between commands so progress polls (command 5) can query and cancel the transfer a
	 * download command started; it is cleared again once the transfer completes or fails.
	 */
	FTPTransfer ftp;

    /**
     * Device whose config field the readers cast to AD2CPInstrumentConfig.AD2CPDeviceConfig to get
     * the user settings.
     */
    /**
     * Device that owns one NetworkComms link and the 257 buffers built in the constructor, and
     * that sends status light updates for this instrument.
     */
    /**
     * A class to manage devices
     * This class manages everything for the device.
     * Communication, configuration, data reading, etc
     */
	public class AD2CPDevice extends DeviceManager {

        /**
         * Upper bound applied to the derived beam counts before buffers are sized.
         */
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

        /**
         * Single link shared by every method here, for opening, configuring, switching modes and
         * run status; the buffer payloads are created as inner objects of it.
         */
        /**
         * Owns both the data stream and the secondary comms used for firmware upgrade; readData
         * and the firmware methods all go through it.
         */
		NetworkComms comms;

        /**
         * Each typed array is a view onto a slice of the superclass buffer pool, holding the same
         * DeviceBuffer objects, not copies.
         */
        /**
         * Each array is a ring of reusable buffers for one record type and version, walked in
         * order by the matching curr index below.
         */
		DeviceBuffer[] burst1Buffers;
		DeviceBuffer[] cp1Buffers;
		DeviceBuffer[] burst2Buffers;
		DeviceBuffer[] cp2Buffers;
		DeviceBuffer[] burst3Buffers;
		DeviceBuffer[] cp3Buffers;
		DeviceBuffer[] bt1Buffers;
		DeviceBuffer[] ptpBuffers;

        /**
         * Cursors into the typed buffer arrays; the constructor sets them to 0 and nothing else
         * shown changes them.
         */
        /**
         * The burst index is shared by all three burst versions and the CP index by all three CP
         * versions; each is wrapped to zero against the length of the array chosen for the current
         * record.
         */
		int currBurstBuffer;
		int currCPBuffer;
		int currBTBuffer;
		int currPTPBuffer;

        /**
         * One spare payload object per data type, sized alongside the pooled buffers in
         * getConfiguration.
         */
        /**
         * Used only when no buffer can be write-locked: the record is read through the reader and
         * thrown away, so the stream stays aligned on record boundaries.
         */
		InstrumentManager.RawBufferInterface burst1Reader;
		InstrumentManager.RawBufferInterface cp1Reader;
		InstrumentManager.RawBufferInterface burst2Reader;
		InstrumentManager.RawBufferInterface cp2Reader;
		InstrumentManager.RawBufferInterface burst3Reader;
		InstrumentManager.RawBufferInterface cp3Reader;
		InstrumentManager.RawBufferInterface bt1Reader;
		InstrumentManager.RawBufferInterface ptpReader;

        /**
         * Sentinel buffer at pool index 0, marked with null rawData and type -1 so it cannot be
         * taken for a data buffer.
         */
        /**
         * Queued with readError set when the remote end closes the socket, so consumers learn that
         * acquisition stopped.
         */
		InstrumentManager.DeviceBuffer stopBuffer;

		// Buffer types: three burst/CP pairs, bottom track and PTP
        /**
         * Type codes 0 to 7 are stored in each DeviceBuffer.type and name the payload format that
         * buffer holds.
         */
        /**
         * Type codes stamped onto each filled buffer so consumers can tell the eight record kinds
         * apart; the constructor sets them to 0 through 7.
         */
		short burstType1 = 0;
		short cpType1 = 1;
		short burstType2 = 2;
		short cpType2 = 3;
		short burstType3 = 4;
		short cpType3 = 5;
		short btType1 = 6;
		short ptpType = 7;

		int nBuffersType = 32;
        // One stop buffer plus nBuffersType buffers for each of the eight data types
		/**
		 * Eight buffer types of 32 buffers each, plus one, gives 257.
		 */
		int nBuffers = 8 * nBuffersType + 1;

        /**
         * Beam counts derived in getConfiguration; they decide how many beams each burst,
         * current-profile and bottom-track payload is sized for.
         */
		int burstBeams;
		int cpBeams;

        /**
         * Last status and error words that were reported; both start at 0, and updateRunStatus
         * sends a light only when one of them changes.
         */
		long oldStatus;
		long oldError;

        /**
         * Holds the stream and decode helpers plus counters that both packet formats below share,
         * so their test-mode timestamps draw on one dCount sequence.
         */
		/**
		 * Per-device state shared by the readers: the test-mode flag, the binary codec, the input
		 * stream, and the latest status and error words.
		 */
		/**
		 * The send methods are synchronized on this instance, so a command and the read of its
		 * reply are not interleaved with another thread's send through the same instance.
		 */
		public class DeviceComms {

			public long status = 0;
			String resultString;

			DataInputStream hwIn;
			DataOutputStream hwOut;

            /**
             * When true, both read methods make synthetic data and never touch dataStream.
             */
			boolean testNoHardware;
			boolean firmwareCompatible;

            /**
             * typeIO decodes and encodes the payload arrays and the record fields; dataStream.dIn
             * is the source that both super.read and the payload reads take bytes from.
             */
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

			public class DataFormatUoE extends AD2CPData.AD2CP_DataFormatUoE_t implements RawBufferInterface {

				boolean pressureSensor;
				boolean temperatureSensor;
				boolean tiltSensor;
				boolean compass;

				short [][] velocityData = null;
				short [][] amplitudeData = null;
				short [][] correlationData = null;

				int cfgBeams;
				int cfgCells;
				
				int dataCells;
				int dataBeams;
				int dataCoord;

				long timeStamp;


				/**
				 * Keeps the existing arrays when their shape already matches, so repeated calls
				 * with the same geometry cost nothing. read() and write() index every array as
				 * [beam][cell] and assume this has run.
				 */
				public void allocate(int beams, int bins) {
					cfgBeams = beams;
					cfgCells = bins;
					if(velocityData == null || velocityData.length != beams || velocityData[0].length != bins) {
						velocityData = new short[beams][bins];
						amplitudeData = new short[beams][bins];
						correlationData = new short[beams][bins];
					}
				}

				@Override
				public synchronized void read() throws IOException {

					AD2CPInstrumentConfig.AD2CPDeviceConfig devcfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig)AD2CPDevice.this.config;
					AD2CPData.AD2CP_config_t ad2cpCfg = null;
					if(AD2CPDevice.this.config != null) ad2cpCfg = devcfg.cfg;

					// simulated data when no hardware is attached
					if(testNoHardware) {
						pressureSensor = true;
						temperatureSensor = true;
						compass = true;
						tiltSensor = true;
						
						// Packs the geometry the same way real records do, so the unpacking
						// further down would give 4 beams and cfgCells cells.
						beams_cy_cells = (short)(0x4000 | cfgCells);

						timeStamp = System.currentTimeMillis();
						// Simulated timestamps count in the same 100 µs units as real ones. For
						// example, dCount 4 at a sample rate of 8 gives 4*10000/8 = 5000, which is
						// 0.5 s through getTimestamp.
						if(ad2cpCfg != null) timeStamp = (long)(((double)dCount * 10000.0)/ad2cpCfg.burst_sampleRate);
						dCount++;

						status = (short)(0x00F0 + cfgBeams);
						temperature = 2100;
						soundSpeed = 15123;
						pitch = -234;
						roll = -5678;
						heading = 5;
						pressure = 1000;
						status = (short)1;
						error = 0;
						sensors = 0xFF;
						battery = 1234;
						velocityScaling = -3;

						// fill data array
						for(int c=0; c<cfgBeams; c++) {
							for(int b=0; b<cfgCells; b++) {
								double amp = 10.0;
								if(ad2cpCfg != null) amp = ad2cpCfg.burst_velocityRange;
								int i = timeMove % 250;
								if((timeMove % 500) == 0)
									ampMult = 1.0;
								else
									ampMult = 0.5;
								amp *= 1000.0 * ampMult;
								// Builds a travelling sine, with peak (c+1)/cfgBeams*amp and 16π
								// across the profile, whose phase steps by π/20 per record and
								// wraps every 2000 records. For a burst velocity range of 10 with
								// 4 beams, beam 0 peaks at 0.25*5000 = 1250 in most steps.
								velocityData[c][b] = (short)((((c + 1.0)/cfgBeams) * amp) * Math.sin((Math.PI * 16 * b)/(double)cfgCells + (((double)(timeMove % 2000) * Math.PI) / 20.0)));
								amplitudeData[c][b] = (short)(150.0 * Math.abs(Math.sin((4 * Math.PI * b)/(double)cfgCells)));
								// Uses integer division, so beams 0 to 3 give 25, 50, 75 and 100.
								// The last four cells (b > cfgCells-5) are forced to 0.
								correlationData[c][b] = (short)(100 * (c + 1) / 4);
								if(b > cfgCells - 5)
									correlationData[c][b] = 0;
							}
						}

						timeMove++;

						try {
							if(ad2cpCfg != null && ad2cpCfg.burst_sampleRate != 0) {
								// Paces simulated records at the burst sample rate: a rate of 4
								// sleeps 250 ms, and a missing config or a zero rate sleeps 500
								// ms.
								Thread.sleep((long)(1000.0 / ad2cpCfg.burst_sampleRate));
							} else {
								Thread.sleep(500);
							}
						} catch (InterruptedException e) {
						}
						return;
					}

					super.read(dataStream.dIn);
					Calendar cal = Calendar.getInstance();

					// Unpacks the header word: the low 10 bits give cells, bits 10 and 11 give the
					// coordinate system, and the top 4 bits give beams. For example, 0x4032 gives
					// 50 cells, coord 0 and 4 beams.
					dataCells = beams_cy_cells & 0x03FF;
					dataCoord = (beams_cy_cells & 0x0C00) >> 10;
					dataBeams = (beams_cy_cells & 0xF000) >> 12;

					// The record geometry wins over the configuration. The arrays are resized
					// before the payload is read, and the new sizes are written back into the
					// config so later commands and readers see them.
					if(cfgCells != dataCells || cfgBeams != dataBeams) {
						cfgBeams = dataBeams;
						cfgCells = dataCells;
						allocate(cfgBeams, cfgCells);
						if(ad2cpCfg != null) {
							ad2cpCfg.burst_nCells = cfgCells;
							ad2cpCfg.burst_nBeams = dataBeams;
						}
					}

					// report if the sensors field changes
					if(oldSensors != sensors) {
						// Stays silent the first time, while oldSensors is still 0, so only later
						// changes are reported.
						if(oldSensors != 0) System.out.println("Sensors field changed from " + oldSensors + " to " + sensors);
						oldSensors = sensors;
					}

					pressureSensor = (sensors & 0x01) != 0;
					temperatureSensor = (sensors & 0x02) != 0;
					compass  = (sensors & 0x04) != 0;
					tiltSensor = (sensors & 0x08) != 0;

					// the configured sensors override the flags in the record
					if(ad2cpCfg != null) {
						pressureSensor = ad2cpCfg.pressure != 0;
						temperatureSensor = ad2cpCfg.temperature != 0;
						compass = ad2cpCfg.compass != 0;
						tiltSensor = ad2cpCfg.tilt != 0;
					}

					updateRunStatus(status, error);

					cal.clear();
					cal.set(year + 1900, month, day, hour, minute, seconds);
					// Counts in 100 µs ticks, matching getTimestamp's 0.0001 factor. For example,
					// 1000 ms plus microSeconds100 = 5 gives 10005, which is 1.0005 s. The year
					// field is offset from 1900.
					timeStamp = cal.getTimeInMillis() * 10L + microSeconds100;


					// read velocity data
					for(int c=0; c<cfgBeams; c++) {
						typeIO.readInt16_t(velocityData[c], dataStream.dIn);
					}

					// read amplitude data
					for(int c=0; c<cfgBeams; c++) {
						typeIO.readUint8_t(amplitudeData[c], dataStream.dIn);
					}

					// read correlation data
					for(int c=0; c<cfgBeams; c++) {
						typeIO.readUint8_t(correlationData[c], dataStream.dIn);
					}
				}

				@Override
				public synchronized void process() {
				}

				@Override
				public double getTimestamp() {
					return timeStamp * 0.0001;
				}

				@Override
				public synchronized void write(DataOutputStream out) throws IOException {

					// Converts raw velocity counts by the record's power-of-ten scaling. For
					// example, a scaling of -3 turns 1234 into 1.234.
					double vMult = Math.pow(10,velocityScaling);
					for(int b=0; b<cfgBeams; b++) {
						for(int c=0; c<cfgCells; c++) {
							typeIO.writeFloat((float)(velocityData[b][c] * vMult), out);
						}
					}


					// The output order differs from the input: correlation comes before amplitude,
					// and amplitude widens to int16. Consumers of this stream must follow this
					// layout.
					for(int b=0; b<cfgBeams; b++) {
						typeIO.writeUint8_t(correlationData[b], out);
					}

					for(int b=0; b<cfgBeams; b++) {
						typeIO.writeInt16_t(amplitudeData[b], out);
					}	
					typeIO.writeInt64_t(timeStamp, out);
					typeIO.writeUint16_t(soundSpeed, out);
					typeIO.writeUint16_t(error, out);
					typeIO.writeUint16_t(status, out);
					typeIO.writeUint16_t(battery, out);

					// Optional fields are written only for enabled sensors, so the record length
					// varies with the sensor flags decided in read().
					if(temperatureSensor) typeIO.writeInt16_t(temperature, out);
					if(pressureSensor) typeIO.writeUint32_t(pressure, out);
					if(compass) typeIO.writeUint16_t(heading, out);
					if(tiltSensor) {
						typeIO.writeInt16_t(pitch, out);
						typeIO.writeInt16_t(roll, out);
					}

				}

			}

			public class UserStringFormat extends AD2CPData.AD2CP_StringFormat_t implements RawBufferInterface {

				@Override
				public synchronized void process() {
				}

				long currentTime;

				@Override
				public synchronized void read() throws IOException {

					// The PC clock is sampled before the blocking read, so the timestamp marks
					// when waiting began, in seconds through getTimestamp.
					currentTime = System.currentTimeMillis();
					super.read(dataStream.dIn);
				}

				@Override
				public double getTimestamp() {
					return  (double)currentTime * 0.001;
				}

				@Override
				public synchronized void write(DataOutputStream out) throws IOException {
					typeIO.writeUint8_t(id, out);
					typeIO.writeString(str, out);
				}

			}


			public class PTPStatusFormat extends configSEC.configSEC_ptpStatus_t implements RawBufferInterface {

				@Override
				public synchronized void read() throws IOException {
					super.read(dataStream.dIn);
				}

				@Override
				public synchronized void process() {
				}

				@Override
				public double getTimestamp() {
					// Returns the record's own currentTime unchanged, with no unit conversion,
					// unlike the other record types.
					return currentTime;
				}

				@Override
				public synchronized void write(DataOutputStream out) throws IOException {

					// Only the time is converted for output. The PTP statistics pass through as
					// floats.
					double mat_time = convertToMatlab(currentTime);
					typeIO.writeDouble(mat_time, out);
					typeIO.writeFloat(offsetFromMaster, out);
					typeIO.writeFloat(slaveToMaster, out);
					typeIO.writeFloat(masterToSlave, out);
					typeIO.writeFloat(drift, out);

				}

			}


			// converts seconds since the epoch to a Matlab datenum in local time
			double convertToMatlab(double sec) {
				// Splits the time into whole milliseconds plus a sub-millisecond remainder, so
				// precision below 1 ms survives the Calendar round trip.
				long millis = (long)(sec * 1000.0);
				double rem = sec - (((double)millis)/1000.0);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(millis);
				// Shifts by the local zone offset in effect at that instant, so daylight saving is
				// applied per timestamp. The sum is then turned into days and the constant 719529
				// is added; with sec 0 in a zero-offset zone, the result is exactly 719529.
				double mat_time = ((double)(millis + cal.getTimeZone().getOffset(millis)))/1000.0 + rem;
				mat_time /= 86400.0;
				mat_time += 719529.0;
				return mat_time;
			}


			public boolean setConfig(AD2CPData.AD2CP_config_t config) throws IOException {

				// Forced on every call, including in simulation, before anything is sent.
				config.version = 2;

				if(testNoHardware) {
					return true;
				}

				int mode = getMode();

				if(mode != 2) {
					errString = new String("Instrument is not in command mode");
					return false;
				}

				// The initial configuration is applied at most as long as init stays false, and
				// never in enhanced mode.
				if(!init && !enhancedMode) {
					setInitialConfiguration(config);
				}

				// set up library filename
				if(config.storeDataFiles != 0) {
					setFilename("Data.MDS");
					storeDataFiles = true;
				} else {
					setFilename("");
					storeDataFiles = false;
				}

				String str;

				// Set plan parameters.
				str = "SETPLAN,CP=" + config.cp_enabled + ",SO=1,SA=" + config.salinity + ",SV=" + config.soundVelocity + ",MICP=" + config.cp_measurementInterval + ",MIBURST=" + config.burst_measurementInterval + ",FREQ=" + config.plan_frequency;
				if(config.burst_enabled == 1) {
					str += ",BURST=1";
				} else {
					str += ",BURST=0";
				}
				str += "\r\n";
				// Replies to the individual commands are stored but not checked, so this method
				// returns true whenever the instrument was in command mode. Only the last reply
				// remains in resultString.
				resultString = sendTextCommand(str);

				// Set transmit offset parameters.
				resultString = sendTextCommand("PTPSET,OFFSET=" + config.txOffset + "\r\n");

				// Set up burst data format
				str = "SETBURST,NC=" + config.burst_nCells + ",NB=" + config.burst_nBeams + ",CS=" + config.burst_cellSize + 
						",BD=" + config.burst_blankingDistance + ",CY=\"" + config.burst_coordSystem + "\",PL=" + (int)config.burst_powerLevel +
						",SR=" + config.burst_sampleRate + ",NS=" + config.burst_nSamples + ",VP=0,VR=" + config.burst_velocityRange + 
						",DF=" + config.burst_version + ",NPING=" + config.burst_nPings + ",CH=" + config.burst_channelMapping + "\r\n";
				resultString = sendTextCommand(str);
				// Raises the read timeout to four burst sample periods in ms; for example, a rate
				// of 2 gives 2000 ms. The timeout is only raised here, never lowered.
				if(config.burst_enabled == 1 && comms.getTimeout() < (4000.0f / config.burst_sampleRate)) {
					comms.setTimeout((int)(4000.0f /config.burst_sampleRate));
				}

				// short pause between commands
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				// Set up CP data format
				str = "SETCP,NC=" + config.cp_nCells + ",CS=" + config.cp_cellSize + 
						",BD=" + config.cp_blankingDistance + ",CY=\"" + config.cp_coordSystem + "\",PL=" + (int)config.cp_powerLevel +
						",AI=" + config.cp_averagingInterval + ",VP=0, VR=" + config.cp_velocityRange + 
						",DF=" + config.cp_version + ",NPING=" + config.cp_nPings + ",NB=" + config.cp_nBeams + 
						",CH=" + config.cp_channelMapping + ",MUX=" + config.cp_mux + ",BW=\"" + config.cp_bandwidth +"\"";
				if(config.cp_bottomTrack == 1) {
					str += ",BT=1\r\n";
				} else {
					str += ",BT=0\r\n";			
				}
				resultString = sendTextCommand(str);
				if(config.cp_enabled == 1) {
					// The CP rate is pings per averaging interval, floored at 1, so a slow setup
					// such as 60 pings over 60 still yields a 4000 ms timeout.
					float sampleRate = (float)Math.max(1.0, config.cp_nPings / config.cp_averagingInterval);
					if(comms.getTimeout() < (4000.0f / sampleRate)) {
						comms.setTimeout((int)(4000.0f / sampleRate));
					}
				}

				resultString = sendTextCommand("SAVE,ALL\r\n");

				return true;
			}


			public boolean switchCommandMode() throws IOException {
				int attempts = 3;

				if(testNoHardware) {
					return true;
				}

				flushInput();
				// An instrument that answers the break with CONFIRM is sent MC. An instrument that
				// already reports COMMAND MODE returns immediately, and any other reply falls
				// through to the status query loop.
				resultString = sendTextCommand(BREAK_STRING + "\r\n");
				if(resultString.contains("CONFIRM")) {
					resultString = sendTextCommand("MC\r\n");
				} else {
					if(resultString.contains("COMMAND MODE")) {
						return true;
					}
				}

				flushInput();
				resultString = sendTextCommand("INQ\r\n");
				// Makes at most three recovery rounds. Because of short-circuiting, attempts is
				// decremented only while the reply lacks "0002". A "0005" reply gets MC alone, and
				// any other reply gets a fresh break before MC.
				while(!resultString.contains("0002") && attempts-- > 0) {
					if(resultString.contains("0005")) {
						resultString = sendTextCommand("MC\r\n");
						if(resultString.contains("COMMAND MODE")) {
							return true;
						}
					} else {
						flushInput();
						sendTextCommand(BREAK_STRING + "\r\n");
						resultString = sendTextCommand("MC\r\n");
						if(resultString.contains("COMMAND MODE")) {
							return true;
						}
					}
					resultString = sendTextCommand("INQ\r\n");
				}
				if(resultString.contains("0002")) {
					return true;
				}
				errString = new String("Could not switch to command mode (" + resultString + ")");
				return false;
			}


			public boolean ignoreTimeout() {
				return ignoreReadTimeout;
			}

			public void clearIgnoreTimeout() {
				this.ignoreReadTimeout = false;
			}

			public boolean setTimePC() {
				Calendar cal = Calendar.getInstance();
				// Sends the PC's local time. Calendar months are zero-based, hence the +1.
				String timeCommand = "SETCLOCK" +  ",YEAR=" + cal.get(Calendar.YEAR) + ",MONTH=" + (cal.get(Calendar.MONTH) + 1) + ",DAY=" + cal.get(Calendar.DAY_OF_MONTH) + ",HOUR=" + cal.get(Calendar.HOUR_OF_DAY) + ",MINUTE=" + cal.get(Calendar.MINUTE) + ",SECOND=" + cal.get(Calendar.SECOND) + "\r\n";
				try {
					sendTextCommand(timeCommand);
					return true;
				} catch (IOException e) {
					errString = new String("Exception while setting clock: " + e.getMessage());
				}
				return false;
			}


			public boolean switchMeasurementMode() throws IOException {

				if(testNoHardware) {
					System.out.println("Switching to measurement mode");
					return true;
				}

				String result;
				result = sendTextCommand("START\r\n");
				// Returns false, not an exception, when the reply lacks OK.
				if(result.contains("OK")) return true;
				return false;

			}

			public int deploy(String date, String filename) throws IOException {

				if(testNoHardware) {
					System.out.println("Deploy " + date);
					return 0;
				}

				if(setFilename(filename) == false) {
					return -1;
				}

				String command;
				// An empty date sends a bare DEPLOY; otherwise the date is passed quoted.
				if(date.length() == 0) {
					command = "DEPLOY\r\n";
				} else {
					command =  "DEPLOY,\"" + date + "\"\r\n";
				}

				// Sends SO=0 and saves before deploying, so the deployment starts from a stored
				// plan.
				String result = sendTextCommand("SETPLAN,SO=0\r\n");
				result = sendTextCommand("SAVE,ALL\r\n");

				result = sendTextCommand(command);

				if(result.contains("OK")) {
					int deptime;
					// The deploy time is the reply's first whitespace-separated token. A
					// non-numeric token throws NumberFormatException instead of returning -1.
					String [] parts = result.split("[\\s]");
					deptime = Integer.parseInt(parts[0]);
					AD2CPInstrumentConfig.AD2CPDeviceConfig devcfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig)config;
					// Marks the configuration as started in deployed mode, but only when a
					// configuration is attached.
					if(config != null) devcfg.cfg.startMode = 1;
					return deptime;
				} 
				errString = new String("Deploy failed: " + result);
				return -1;
			}



			public String getResultString() {
				return new String(resultString);
			}

			public boolean getCapabilities(AD2CPData.AD2CP_capabilities_t config) throws IOException {
				if(testNoHardware) {
					return true;
				}

				return true;
			}
			
			public boolean setLicense(String license, AD2CPData.AD2CP_capabilities_t config) throws IOException {
				if(testNoHardware) {
					return true;
				}

				return true;
			}

			public String getLicense() throws IOException {

				if(testNoHardware) {
					return null;
				}

				return null;
			}

			public boolean changeBaudRate(int baud) throws IOException {
				return true;
			}

			public int getTimeout() {
				return timeout;
			}

			public void setTimeout(int i) {
				// Ignores zero, so a timeout can never be cleared to zero through this setter.
				if(i != 0) {
					timeout = i;
				}
			}


            /**
             * Run status and error, filled by test mode and reported through updateRunStatus after
             * each hardware read.
             */
			public long error = 0;


			/**
			 * Called from read() with each record's status and error, so these reflect the most
			 * recent data record.
			 */
			public void updateRunStatus(long status2, long error2) {
				status = status2;
				error = error2;
			}

			/**
			 * Counts simulated records and drives their timestamps. It is never reset here.
			 */
            /**
             * Count of synthetic records, used to build evenly spaced test timestamps.
             */
			int dCount = 0;
			int timeMoveBC;
            /**
             * Last headconfig value seen. It starts at 0, so the first packet is recorded without
             * a log line and only later changes are printed.
             */
			int oldSensors = 0;


			public byte getRecordVersion() {
				// Reads the first byte of the current input buffer, so the result depends on which
				// record was read last.
				return dataStream.getInputBuffer()[0];
			}



            /**
             * Decoder for format-2 packets. Flag bits in the inherited header fields decide which
             * payload arrays are read and which optional sensor fields write emits.
             */
            public class DataFormat2 extends AD2CPData.AD2CP_DataFormat2_t implements RawBufferInterface {

                /**
                 * Indexed as [beam][cell]. Amplitude and correlation are held as shorts so that
                 * unsigned 8-bit values fit without turning negative.
                 */
                short velocityData[][], amplitudeData[][];
                short correlationData[][];

                /**
                 * Shape requested through allocate; incoming packets must match it exactly, or
                 * read throws.
                 */
                int cfgBeams, cfgCells;
                /**
                 * Time in units of 100 microseconds, so 1.5 s is stored as 15000.
                 */
                long timeStamp;
                double matTime;

                boolean pressureSensor, temperatureSensor, tiltSensor, compass;
                int dataCells, dataBeams, dataCoord;
                boolean velPresent, ampPresent, corrPresent;
                /**
                 * Physical beam number for each logical beam. Its length becomes 5 or 4 depending
                 * on the path taken in read, and that changes how many bytes write emits.
                 */
                byte physicalBeam[] = new byte[5];

                public DataFormat2() {

                    velocityData = null;
                    amplitudeData = null;
                    correlationData = null;

                }

                /**
                 * Sets the expected shape and reuses the existing arrays when they already have
                 * that size. A shape change replaces all three arrays, so any earlier contents are
                 * lost.
                 */
                public void allocate(int beams, int bins) {

                    cfgBeams = beams;
                    cfgCells = bins;

                    // Only velocityData is checked, because the three arrays are always created
                    // together with the same size.
                    if (velocityData == null || velocityData.length != beams || velocityData[0].length != bins) {
                        velocityData = new short[beams][bins];
                        amplitudeData = new short[beams][bins];
                        correlationData = new short[beams][bins];
                    }
                }

                /**
                 * Fills this object from one packet, or with synthetic values in test mode. It
                 * holds the object lock, so it never overlaps write on the same record.
                 */
                @Override
                public synchronized void read() throws IOException {

                    AD2CPData.AD2CP_config_t ad2cpCfg = null;
                    // Casting a null config works in Java; ad2cpCfg stays null, and later steps
                    // fall back to defaults whenever it is null.
                    AD2CPInstrumentConfig.AD2CPDeviceConfig devcfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) AD2CPDevice.this.config;

                    if (AD2CPDevice.this.config != null) {
                        ad2cpCfg = devcfg.cfg;
                    }

                    // Test path: every header field, flag and array is set here, and the method
                    // returns before any stream access.
                    if (testNoHardware) {
                        pressureSensor = true;
                        temperatureSensor = true;
                        compass = true;
                        tiltSensor = true;

                        // Packs the beam count into bits 12–15 and the cell count into the low
                        // bits, the same layout the hardware path unpacks. For example, 4 beams
                        // and 20 cells give 0x4014.
                        beams_cy_cells = (short) ((cfgBeams << 12) | cfgCells);
                        // matTime is taken from the value timeStamp holds on entry, before the
                        // next line advances it.
                        matTime = convertToMatlab(timeStamp * 1000.0);

                        // Spaces records by the sample period in 100 µs units. With a rate of 2
                        // and dCount 3, this gives 10000·3/2 = 15000, which is 1.5 s.
                        timeStamp = (long) (10000 * (double) dCount / ad2cpCfg.burst_sampleRate);
                        dCount++;

                        status = (short) (0xf0 + cfgBeams);
                        temperature = 2100;
                        soundSpeed = 15123;
                        pitch = -234;
                        roll = -5678;
                        heading = 5;
                        pressure = 12345678L;

                        status = 1;
                        error = 0;

                        headconfig = 255;
                        velocityScaling = -3;
                        ambVelocity = 4000;
                        blanking = 200;

                        if (ad2cpCfg != null) {
                            // Scales the configured cell size by 1000 into the integer field; 0.5
                            // becomes 500.
                            cellSize = (int) (ad2cpCfg.cp_cellSize * 1000);
                        }

                        magnHxHyHz[0] = (short) (8000);
                        magnHxHyHz[1] = (short) (6000);
                        magnHxHyHz[2] = (short) (5000);

                        accl3D[0] = (byte) (-10);
                        accl3D[1] = (byte) (-15);
                        accl3D[2] = (byte) (-20);

                        powerLevel = (byte) 100;
                        transmitEnergy = 36;
                        serialNumber = 123456L;

                        DataSetDescription = 0x14e5;
                        version = 2;

                        // Version 2 gets five beam entries with the fifth repeating beam 4. Any
                        // other version gets four entries, and the array is reallocated whenever
                        // its length is wrong for the branch.
                        if (version == 2) {
                            if (physicalBeam.length == 4) {
                                physicalBeam = new byte[5];
                            }
                            physicalBeam[0] = 1;
                            physicalBeam[1] = 2;
                            physicalBeam[2] = 3;
                            physicalBeam[3] = 4;
                            physicalBeam[4] = 4;
                        } else {
                            if (physicalBeam.length == 5) {
                                physicalBeam = new byte[4];
                            }
                            physicalBeam[0] = 1;
                            physicalBeam[1] = 2;
                            physicalBeam[2] = 3;
                            physicalBeam[3] = 4;
                        }

                        velPresent = true;
                        ampPresent = true;
                        corrPresent = true;

                        // Synthetic test pattern
                        for (int c = 0; c < cfgBeams; c++) {
                            for (int b = 0; b < cfgCells; b++) {
                                // Base velocity amplitude is the configured burst velocity range,
                                // or 10 with no config. It is scaled by 1000 and by ampMult below,
                                // so a range of 2.5 on an ordinary frame gives 1250.
                                double amp = 10.0;
                                if (ad2cpCfg != null) {
                                    amp = ad2cpCfg.burst_velocityRange;
                                }
                                int i = timeMove % 250;
                                // Recomputed for every cell but depends only on timeMove, so all
                                // cells of one frame share the same factor.
                                if (timeMove % 500 == 0) {
                                    ampMult = 1;
                                } else {
                                    ampMult = 0.5;
                                }
                                amp = amp * 1000.0 * ampMult;
                                // Eight sine periods across the cells, scaled by (c+1)/cfgBeams so
                                // later beams are larger. The phase moves π/20 per frame, which
                                // repeats every 40 frames.
                                velocityData[c][b] = (short) (amp * ((double) (c + 1) / cfgBeams) * Math.sin(16 * Math.PI * b / cfgCells + (double) (timeMove % 2000) * Math.PI / 20));
                                // Two sine periods folded by abs, giving four humps that peak at
                                // 150 along the profile.
                                amplitudeData[c][b] = (short) (150.0 * Math.abs(Math.sin(4.0 * Math.PI * b / cfgCells)));
                                // Integer division gives a constant per beam: 25, 50, 75, 100 for
                                // beams 0 to 3.
                                correlationData[c][b] = (short) (100 * (c + 1) / 4);
                                // Zeroes the last four cells; with 20 cells, cells 16 to 19 become
                                // 0.
                                if (b > cfgCells - 5) {
                                    correlationData[c][b] = 0;
                                }
                            }

                        }

                        // Advanced after both loops, so every cell in the frame uses the same
                        // phase.
                        timeMove++;

                        try {
                            // Sleeps one sample period, for example 250 ms at a rate of 4. A
                            // missing config or a zero rate falls back to 500 ms, which also
                            // avoids dividing by zero. An interrupt just ends the sleep early.
                            if (ad2cpCfg != null && ad2cpCfg.burst_sampleRate != 0) {
                                Thread.sleep((long) (1000.0 / ad2cpCfg.burst_sampleRate));
                            } else {
                                Thread.sleep(500);
                            }

                        } catch (InterruptedException e) {
                        }
                        // Skips all decoding, so the sensor flags set above are not overridden by
                        // the config.
                        return;
                    }

                    // Reads the fixed header into the inherited fields; everything below depends
                    // on it.
                    super.read(dataStream.dIn);

                    Calendar cal = Calendar.getInstance();

                    // Splits the packed word: the low 10 bits are cells, bits 10–11 the coordinate
                    // code, bits 12–15 beams. 0x4014 gives 20 cells, code 0 and 4 beams. Masking
                    // after widening to int gives the same result for a negative short.
                    dataCells = beams_cy_cells & 0x3ff;
                    dataCoord = (beams_cy_cells & 0xc00) >> 10;
                    dataBeams = (beams_cy_cells & 0xf000) >> 12;

                    // Reports header-flag changes after the first packet so that a change in the
                    // instrument setup mid-run is visible.
                    if (oldSensors != headconfig) {
                        if (oldSensors != 0) {
                            System.out.println("Headconfig field changed from " + oldSensors + " to " + headconfig);
                        }
                        oldSensors = headconfig;
                    }

                    // The low four headconfig bits mark which optional sensor values exist.
                    pressureSensor = (headconfig & 0x1) != 0;
                    temperatureSensor = (headconfig & 0x2) != 0;
                    compass = (headconfig & 0x4) != 0;
                    tiltSensor = (headconfig & 0x8) != 0;

                    // Bits 0x20, 0x40 and 0x80 mark which payload arrays follow the header; clear
                    // bits mean those bytes are absent from the stream.
                    velPresent = (headconfig & 0x20) != 0;
                    ampPresent = (headconfig & 0x40) != 0;
                    corrPresent = (headconfig & 0x80) != 0;

                    // Unpack 3-bit physical beam numbers
                    int beams = DataSetDescription;
                    // Always five 3-bit fields here, because a test-mode run may have left four
                    // entries. The lowest bits come first, so 209 (binary 011 010 001) unpacks to
                    // 1, 2, 3, 0, 0.
                    if (physicalBeam.length != 5) {
                        physicalBeam = new byte[5];
                    }
                    for (int i = 0; i < 5; i++) {
                        physicalBeam[i] = (byte) (beams & 0x7);
                        beams = (beams >> 3);
                    }

                    // The config wins over the header bits for the four sensor flags, and those
                    // flags decide which sensor fields write emits. The payload presence flags are
                    // not overridden.
                    if (ad2cpCfg != null) {     // Force these to the user requested values
                        pressureSensor = ad2cpCfg.pressure != 0;
                        temperatureSensor = ad2cpCfg.temperature != 0;
                        compass = ad2cpCfg.compass != 0;
                        tiltSensor = ad2cpCfg.tilt != 0;
                    }

                    // Passes the header's run status on to the device manager after every hardware
                    // packet.
                    updateRunStatus(status, error);

                    // getInstance carries the current time including milliseconds; clear() zeroes
                    // the fields that set() does not touch, so sub-second time comes only from
                    // microSeconds100.
                    cal.clear();
                    cal.set(year + 1900,
                            month,
                            day,
                            hour,
                            minute,
                            seconds);

                    // Timestamp in units of 100 microseconds
                    timeStamp = cal.getTimeInMillis() * 10 + microSeconds100;
                    // getTimestamp and write both read the 100 µs value; matTime is the same
                    // instant passed through convertToMatlab.
                    matTime = convertToMatlab(timeStamp * 0.0001);

                    // Both checks throw before any payload is read, so the fixed-size arrays are
                    // never filled from a packet of a different shape.
                    if (dataBeams != cfgBeams) {
                        throw new IOException("Received data beam count " + dataBeams + " not equal to allocated beam count " + cfgBeams);
                    }
                    if (cfgCells != dataCells) {
                        throw new IOException("Received cell count " + dataCells + " not equal to allocated cell count " + cfgCells);
                    }

                    // The payload order on the wire is velocity, then amplitude, then correlation,
                    // with one call per beam row and each block present only when its flag is set.
                    if (velPresent) {
                        for (int c = 0; c < dataBeams; c++) {
                            typeIO.readInt16_t(velocityData[c], dataStream.dIn);
                        }
                    }
                    if (ampPresent) {
                        for (int c = 0; c < dataBeams; c++) {
                            typeIO.readUint8_t(amplitudeData[c], dataStream.dIn);
                        }
                    }
                    if (corrPresent) {
                        for (int c = 0; c < dataBeams; c++) {
                            typeIO.readUint8_t(correlationData[c], dataStream.dIn);
                        }
                    }

                }

                @Override
                public synchronized void process() {

                }

                /**
                 * Converts 100 µs units to seconds: 15003 becomes 1.5003.
                 */
                @Override
                public double getTimestamp() {
                    return timeStamp * 0.0001;
                }

                /**
                 * Writes one record in a fixed order. Velocity goes out as scaled floats, then
                 * correlation before amplitude, which differs from the read order, so consumers
                 * must follow this order. Then come the header fields and finally the sensor
                 * values selected by the flags.
                 */
                @Override
                public synchronized void write(DataOutputStream dOut) throws IOException {

                    // velocityScaling is a power-of-ten exponent: at -3 a raw 1234 is written as
                    // 1.234.
                    double vMult = Math.pow(10, velocityScaling);

                    if (velPresent) {
                        for (int b = 0; b < cfgBeams; b++) {
                            for (int c = 0; c < cfgCells; c++) {
                                typeIO.writeFloat((float) (velocityData[b][c] * vMult), dOut);
                            }
                        }
                    }
                    // Byte rows go out beam by beam in the same presence-gated way as velocity.
                    if (corrPresent) {
                        for (int b = 0; b < cfgBeams; b++) {
                            typeIO.writeUint8_t(correlationData[b], dOut);
                        }
                    }
                    if (ampPresent) {
                        for (int b = 0; b < cfgBeams; b++) {
                            typeIO.writeUint8_t(amplitudeData[b], dOut);
                        }
                    }
                    // The trailer always follows: time in 100 µs units, the converted matTime,
                    // then the serial number.
                    typeIO.writeInt64_t(timeStamp, dOut);
                    typeIO.writeDouble(matTime, dOut);
                    typeIO.writeUint32_t(serialNumber, dOut);

                    typeIO.writeUint16_t(soundSpeed, dOut);
                    // In this format error and status are each written as 16-bit values.
                    typeIO.writeUint16_t(error, dOut);
                    typeIO.writeUint16_t(status, dOut);

                    typeIO.writeUint16_t(cellSize, dOut);
                    typeIO.writeUint16_t(blanking, dOut);
                    typeIO.writeUint16_t(velocityRange, dOut);
                    typeIO.writeUint16_t(battery, dOut);
                    typeIO.writeInt16_t(magnHxHyHz, dOut);
                    typeIO.writeInt16_t(accl3D, dOut);

                    typeIO.writeUint16_t(ambVelocity, dOut);
                    typeIO.writeUint16_t(transmitEnergy, dOut);
                    typeIO.writeInt8_t(powerLevel, dOut);
                    // Emits one byte per entry, so the record holds four or five beam bytes
                    // depending on physicalBeam's current length.
                    typeIO.writeInt8_t(physicalBeam, dOut);

                    // Optional sensor fields appear in the order temperature, pressure, heading,
                    // pitch and roll, each only when its flag is set. Readers of the record must
                    // apply the same flags.
                    if (temperatureSensor) {
                        typeIO.writeInt16_t(temperature, dOut);
                    }
                    if (pressureSensor) {
                        typeIO.writeUint32_t(pressure, dOut);
                    }
                    if (compass) {
                        typeIO.writeUint16_t(heading, dOut);
                    }
                    if (tiltSensor) {
                        typeIO.writeInt16_t(pitch, dOut);
                        typeIO.writeInt16_t(roll, dOut);
                    }

                }
            }


            /**
             * Source of synthetic ensemble numbers for DataFormat3, starting at 0 and rising by
             * one per test record.
             */
            int ensembleCount = 0;

            /**
             * Decoder for format-3 packets. It follows DataFormat2, but beam numbers are unpacked
             * as four 4-bit fields and the record carries 32-bit status and error, two
             * temperatures and an ensemble counter.
             */
            public class DataFormat3 extends AD2CPData.AD2CP_DataFormat3_t implements RawBufferInterface {

                short velocityData[][], amplitudeData[][];
                short correlationData[][];

                int cfgBeams, cfgCells;
                long timeStamp;
                double matTime;

                boolean pressureSensor, temperatureSensor, tiltSensor, compass;
                int dataCells, dataBeams, dataCoord;
                boolean velPresent, ampPresent, corrPresent;
                byte physicalBeam[] = new byte[5];

                public DataFormat3() {

                    velocityData = null;
                    amplitudeData = null;
                    correlationData = null;

                }

                /**
                 * Same reuse rule as DataFormat2.allocate; the arrays are replaced only when the
                 * beam or cell count changes.
                 */
                public void allocate(int beams, int bins) {

                    cfgBeams = beams;
                    cfgCells = bins;


                    if (velocityData == null || velocityData.length != beams || velocityData[0].length != bins) {
                        velocityData = new short[beams][bins];
                        amplitudeData = new short[beams][bins];
                        correlationData = new short[beams][bins];
                    }
                }

                /**
                 * Same flow as DataFormat2.read: a synthetic record in test mode, otherwise
                 * header, flags, time, shape checks and payload.
                 */
                @Override
                public synchronized void read() throws IOException {

                    AD2CPData.AD2CP_config_t ad2cpCfg = null;
                    AD2CPInstrumentConfig.AD2CPDeviceConfig devcfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) AD2CPDevice.this.config;

                    if (AD2CPDevice.this.config != null) {
                        ad2cpCfg = devcfg.cfg;
                    }

                    if (testNoHardware) {
                        // Numbers synthetic ensembles 0, 1, 2, … in call order.
                        ensembleCounter = ensembleCount++;

                        pressureSensor = true;
                        temperatureSensor = true;
                        compass = true;
                        tiltSensor = true;

                        beams_cy_cells = (short) ((cfgBeams << 12) | cfgCells);

                        // matTime comes from wall-clock milliseconds. With a config, timeStamp is
                        // then replaced by the count-based value, in the same way as DataFormat2;
                        // for example, rate 4 and dCount 2 give 5000.
                        timeStamp = System.currentTimeMillis();
                        matTime = convertToMatlab(timeStamp * 1000.0);
                        if (ad2cpCfg != null) {
                            timeStamp = (long) (10000 * (double) dCount / ad2cpCfg.burst_sampleRate);
                        }
                        dCount++;

                        status = (short) (0xf0 + cfgBeams);
                        temperature = 2100;
                        soundSpeed = 15123;
                        pitch = -234;
                        roll = -5678;
                        heading = 5;
                        pressure = 12345678L;

                        status = 1;
                        error = 0;

                        headconfig = 255;
                        velocityScaling = -3;
                        ambVelocity = 4000;
                        blanking = 200;

                        cellSize = (int) (ad2cpCfg.cp_cellSize * 1000);

                        magnHxHyHz[0] = (short) (8000);
                        magnHxHyHz[1] = (short) (6000);
                        magnHxHyHz[2] = (short) (5000);

                        accl3D[0] = (byte) (-10);
                        accl3D[1] = (byte) (-15);
                        accl3D[2] = (byte) (-20);

                        powerLevel = (byte) 100;
                        transmitEnergy = 36;
                        serialNumber = 123456L;

                        DataSetDescription = 0x14e5;

                        if (version == 2) {
                            if (physicalBeam.length == 4) {
                                physicalBeam = new byte[5];
                            }
                            physicalBeam[0] = 1;
                            physicalBeam[1] = 2;
                            physicalBeam[2] = 3;
                            physicalBeam[3] = 4;
                            physicalBeam[4] = 4;
                        } else {
                            if (physicalBeam.length == 5) {
                                physicalBeam = new byte[4];
                            }
                            physicalBeam[0] = 1;
                            physicalBeam[1] = 2;
                            physicalBeam[2] = 3;
                            physicalBeam[3] = 4;
                        }

                        velPresent = true;
                        ampPresent = true;
                        corrPresent = true;

                        // Synthetic test pattern
                        for (int c = 0; c < cfgBeams; c++) {
                            for (int b = 0; b < cfgCells; b++) {
                                double amp = 10.0;
                                if (ad2cpCfg != null) {
                                    amp = ad2cpCfg.burst_velocityRange;
                                }
                                int i = timeMove % 250;
                                if (timeMove % 500 == 0) {
                                    ampMult = 1;
                                } else {
                                    ampMult = 0.5;
                                }
                                amp = amp * 1000.0 * ampMult;
                                velocityData[c][b] = (short) (amp * ((double) (c + 1) / cfgBeams) * Math.sin(16 * Math.PI * b / cfgCells + (double) (timeMove % 2000) * Math.PI / 20));
                                amplitudeData[c][b] = (short) (150.0 * Math.abs(Math.sin(4.0 * Math.PI * b / cfgCells)));
                                correlationData[c][b] = (short) (100 * (c + 1) / 4);
                                if (b > cfgCells - 5) {
                                    correlationData[c][b] = 0;
                                }
                            }

                        }

                        timeMove++;

                        try {
                            if (ad2cpCfg != null && ad2cpCfg.burst_sampleRate != 0) {
                                Thread.sleep((long) (1000.0 / ad2cpCfg.burst_sampleRate));
                            } else {
                                Thread.sleep(500);
                            }

                        } catch (InterruptedException e) {
                        }
                        return;
                    }

                    super.read(dataStream.dIn);

                    Calendar cal = Calendar.getInstance();

                    // Same packed layout as DataFormat2: 10 bits for cells, 2 for the coordinate
                    // code and 4 for beams.
                    dataCells = beams_cy_cells & 0x3ff;
                    dataCoord = (beams_cy_cells & 0xc00) >> 10;
                    dataBeams = (beams_cy_cells & 0xf000) >> 12;

                    // Logs header changes after the first packet, with the new value also shown in
                    // hex.
                    if (oldSensors != headconfig) {
                        if (oldSensors != 0) {
                            System.out.println("Headconfig field changed from " + oldSensors + " to " + headconfig + Long.toHexString(headconfig));
                        }
                        oldSensors = headconfig;
                    }

                    pressureSensor = (headconfig & 0x1) != 0;
                    temperatureSensor = (headconfig & 0x2) != 0;
                    compass = (headconfig & 0x4) != 0;
                    tiltSensor = (headconfig & 0x8) != 0;

                    velPresent = (headconfig & 0x20) != 0;
                    ampPresent = (headconfig & 0x40) != 0;
                    corrPresent = (headconfig & 0x80) != 0;

                    // Reformat beam/channel for later
                    int beams = DataSetDescription;
                    // Four 4-bit fields, lowest first, so 0x4321 unpacks to 1, 2, 3, 4. A
                    // five-entry array left by test mode is replaced first.
                    if (physicalBeam.length != 4) {
                        physicalBeam = new byte[4];
                    }
                    for (int i = 0; i < 4; i++) {
                        physicalBeam[i] = (byte) (beams & 0xf);
                        beams = (beams >> 4);
                    }

                    // As in DataFormat2, the config decides the sensor flags and therefore which
                    // optional fields write emits.
                    if (ad2cpCfg != null) {     // Force these to the user requested values
                        pressureSensor = ad2cpCfg.pressure != 0;
                        temperatureSensor = ad2cpCfg.temperature != 0;
                        compass = ad2cpCfg.compass != 0;
                        tiltSensor = ad2cpCfg.tilt != 0;
                    }

                    // Reports the header's run status after each hardware packet.
                    updateRunStatus(status, error);

                    // Clearing first keeps the calendar's current milliseconds out of the built
                    // time.
                    cal.clear();
                    cal.set(year + 1900,
                            month,
                            day,
                            hour,
                            minute,
                            seconds);

                    // Timestamp in units of 100 microseconds
                    timeStamp = cal.getTimeInMillis() * 10 + microSeconds100;
                    matTime = convertToMatlab(timeStamp * 0.0001);

                    // The shape must match allocate before any payload bytes are consumed.
                    if (dataBeams != cfgBeams) {
                        throw new IOException("Received data beam count " + dataBeams + " not equal to allocated beam count " + cfgBeams);
                    }
                    if (cfgCells != dataCells) {
                        throw new IOException("Received cell count " + dataCells + " not equal to allocated cell count " + cfgCells);
                    }

                    // Same wire order as DataFormat2: velocity, amplitude, correlation.
                    if (velPresent) {
                        for (int c = 0; c < dataBeams; c++) {
                            typeIO.readInt16_t(velocityData[c], dataStream.dIn);
                        }
                    }
                    if (ampPresent) {
                        for (int c = 0; c < dataBeams; c++) {
                            typeIO.readUint8_t(amplitudeData[c], dataStream.dIn);
                        }
                    }
                    if (corrPresent) {
                        for (int c = 0; c < dataBeams; c++) {
                            typeIO.readUint8_t(correlationData[c], dataStream.dIn);
                        }
                    }

                }

                @Override
                public synchronized void process() {

                }

                /**
                 * Converts 100 µs units to seconds.
                 */
                @Override
                public double getTimestamp() {
                    return timeStamp * 0.0001;
                }

                /**
                 * Record layout as in DataFormat2, except that error and status are 32-bit and
                 * three extra fields follow the beam bytes.
                 */
                @Override
                public synchronized void write(DataOutputStream dOut) throws IOException {

                    // Power-of-ten velocity scale, for example -3 turns 1234 into 1.234.
                    double vMult = Math.pow(10, velocityScaling);

                    if (velPresent) {
                        for (int b = 0; b < cfgBeams; b++) {
                            for (int c = 0; c < cfgCells; c++) {
                                typeIO.writeFloat((float) (velocityData[b][c] * vMult), dOut);
                            }
                        }
                    }
                    if (corrPresent) {
                        for (int b = 0; b < cfgBeams; b++) {
                            typeIO.writeUint8_t(correlationData[b], dOut);
                        }
                    }
                    if (ampPresent) {
                        for (int b = 0; b < cfgBeams; b++) {
                            typeIO.writeUint8_t(amplitudeData[b], dOut);
                        }
                    }
                    typeIO.writeInt64_t(timeStamp, dOut);
                    typeIO.writeDouble(matTime, dOut);
                    typeIO.writeUint32_t(serialNumber, dOut);

                    typeIO.writeUint16_t(soundSpeed, dOut);
                    // Here error and status are written as 32-bit values.
                    typeIO.writeUint32_t(error, dOut);
                    typeIO.writeUint32_t(status, dOut);

                    typeIO.writeUint16_t(cellSize, dOut);
                    typeIO.writeUint16_t(blanking, dOut);
                    typeIO.writeUint16_t(velocityRange, dOut);
                    typeIO.writeUint16_t(battery, dOut);
                    typeIO.writeInt16_t(magnHxHyHz, dOut);
                    typeIO.writeInt16_t(accl3D, dOut);

                    typeIO.writeUint16_t(ambVelocity, dOut);
                    typeIO.writeUint16_t(transmitEnergy, dOut);

                    typeIO.writeInt8_t(powerLevel, dOut);
                    typeIO.writeInt8_t(physicalBeam, dOut);

                    // The magnetometer and clock temperatures and the ensemble counter are always
                    // written, before the optional sensor fields.
                    typeIO.writeInt16_t(magnTemperature, dOut);
                    typeIO.writeInt16_t(rtcTemperature, dOut);
                    typeIO.writeUint32_t(ensembleCounter, dOut);

                    // The optional fields are gated by the same flags that read set, so the record
                    // length varies from packet to packet.
                    if (temperatureSensor) {
                        typeIO.writeInt16_t(temperature, dOut);
                    }
                    if (pressureSensor) {
                        typeIO.writeUint32_t(pressure, dOut);
                    }
                    if (compass) {
                        typeIO.writeUint16_t(heading, dOut);
                    }
                    if (tiltSensor) {
                        typeIO.writeInt16_t(pitch, dOut);
                        typeIO.writeInt16_t(roll, dOut);
                    }

                }
            }

			/**
			 * One bottom-track record, with header fields inherited from the data type and
			 * beam-by-cell arrays for velocity, amplitude, correlation and distance.
			 */
			public class BottomTrackFormat1 extends
					AD2CPData.AD2CP_BottomTrackFormat1_t implements
					RawBufferInterface {

				short velocityData[][];
				short amplitudeData[][];
				short correlationData[][];
				int distanceData[][];

				int cfgBeams;
				int cfgCells;
				long timeStamp;
				double matTime;
				boolean pressureSensor;
				boolean temperatureSensor;
				boolean tiltSensor;
				boolean compass;
				int dataCells;
				int dataBeams;
				int dataCoord;
				boolean velPresent;
				boolean ampPresent;
				boolean corrPresent;
				boolean distPresent;

				byte[] physicalBeam = new byte[5];

				public BottomTrackFormat1() {
					velocityData = null;
					amplitudeData = null;
					correlationData = null;
				}

				/**
				 * Reallocates only when the beam or cell count changes, so repeated calls with the
				 * same shape keep the existing arrays and their contents.
				 */
				public void allocate(int beams, int bins) {
					cfgBeams = beams;
					cfgCells = bins;
					if (velocityData == null
							|| velocityData.length != beams
							|| velocityData[0].length != bins) {
						velocityData = new short[beams][bins];
						amplitudeData = new short[beams][bins];
						correlationData = new short[beams][bins];
						distanceData = new int[beams][bins];
					}
				}

				@Override
				public synchronized void read() throws IOException {
					AD2CPInstrumentConfig.AD2CPDeviceConfig devcfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) (AD2CPDevice.this.config);
					AD2CPData.AD2CP_config_t ad2cpCfg = null;
					if (AD2CPDevice.this.config != null)
						ad2cpCfg = devcfg.cfg;
					if (testNoHardware) {
						pressureSensor = true;
						temperatureSensor = true;
						compass = true;
						tiltSensor = true;
						// Packs beams into bits 12-15 and cells into the low bits, the same layout
						// the real path decodes. For example, 4 beams and 20 cells give 0x4014.
						beams_cy_cells = (short) ((cfgBeams << 12) | cfgCells);
						timeStamp = System.currentTimeMillis();
						matTime = convertToMatlab(timeStamp * 1000.0);
						if (ad2cpCfg != null)
							timeStamp = (long) (((double) dCount * 10000.0) / ad2cpCfg.burst_sampleRate);
						++dCount;

						// Fill in average beam parameters
						status = (short) (0xF0 + cfgBeams);
						temperature = (int) (21.00 * 100);
						soundSpeed = (int) (1512.3 * 10);
						pitch = (int) (-23.4 * 10);
						roll = -5678;
						heading = (int) (0.5 * 10);
						pressure = 12345678;
						status = 1;
						error = 0;
						headconfig = 255;
						velocityScaling = -3;
						ambVelocity = 4000;
						blanking = 200;
						cellSize = (int) (ad2cpCfg.cp_cellSize * 1000.0F);
						magnHxHyHz[0] = 8000;
						magnHxHyHz[1] = 6000;
						magnHxHyHz[2] = 5000;
						accl3D[0] = -10;
						accl3D[1] = -15;
						accl3D[2] = -20;
						powerLevel = 100;
						transmitEnergy = 36;
						serialNumber = 123456;
						DataSetDescription = 0x14E5;
						// Version 2 carries five physical-beam entries and all other versions
						// carry four, reallocating only when the length is wrong.
						if (version == 2) {
							if (physicalBeam.length == 4)
								physicalBeam = new byte[5];
							physicalBeam[0] = 1;
							physicalBeam[1] = 2;
							physicalBeam[2] = 3;
							physicalBeam[3] = 4;
							physicalBeam[4] = 4;
						} else {
							if (physicalBeam.length == 5)
								physicalBeam = new byte[4];
							physicalBeam[0] = 1;
							physicalBeam[1] = 2;
							physicalBeam[2] = 3;
							physicalBeam[3] = 4;
						}
						// Build fake block of data
						velPresent = ampPresent = corrPresent = distPresent = true;
						for (int c = 0; c < cfgBeams; ++c) {
							for (int b = 0; b < cfgCells; ++b) {
								double amp = 10;
								if (ad2cpCfg != null)
									amp = ad2cpCfg.burst_velocityRange;
								int i = timeMove % 250;
								// Full amplitude applies only when the counter is a multiple of
								// 500, and half amplitude otherwise.
								if ((timeMove % 500) == 0)
									ampMult = 1.0;
								else
									ampMult = .5;
								amp *= 1000 * ampMult;
								// Each profile holds eight sine periods across the cells, scaled
								// by (c+1)/cfgBeams. Its phase advances π/20 per record and wraps
								// every 2000 records.
								velocityData[c][b] =
										(short) ((c + 1.0)
												/ cfgBeams
												* amp
												* Math.sin(16 * Math.PI * b
														/ cfgCells
														+ ((timeMove % 2000) * Math.PI) / 20));
								amplitudeData[c][b] =
										(short) (150.0 * Math
												.abs(Math.sin((4 * Math.PI * b)
														/ cfgCells)));
								// Integer arithmetic gives 25, 50, 75 and 100 for beams 0-3. The
								// condition below zeroes the last four cells, since b > cfgCells-5
								// means b ≥ cfgCells-4.
								correlationData[c][b] =
										(short) ((100 * (c + 1)) / 4);
								if(b > cfgCells-5)
									correlationData[c][b] = 0;
								distanceData[c][b] = 1000 * b;
							}
						}
						++timeMove;
						// Paces synthetic records at the configured sample rate, for example 125
						// ms at 8 Hz, falling back to 500 ms when the rate is zero or there is no
						// config.
						try {
							if (ad2cpCfg != null
									&& ad2cpCfg.burst_sampleRate != 0)
								Thread.sleep((long) (1000.0 / ad2cpCfg.burst_sampleRate));
							else
								Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						return;
					}
					super.read(dataStream.dIn);
					Calendar cal = Calendar.getInstance();
					// Low 10 bits give the cell count, bits 10-11 the coordinate system, and bits
					// 12-15 the beam count.
					dataCells = beams_cy_cells & 0x3FF;
					dataCoord = (beams_cy_cells & 0x0C00) >> 10;
					dataBeams = (beams_cy_cells & 0xF000) >> 12;
					// Logs only real changes. The first non-zero value is recorded silently
					// because oldSensors starts at 0.
					if (oldSensors != headconfig) {
						if (oldSensors != 0)
							System.out.println("Headconfig field changed from "
									+ oldSensors + " to " + headconfig
									+ Long.toHexString(headconfig));
						oldSensors = headconfig;
					}
					pressureSensor = (headconfig & 0x0001) != 0;
					temperatureSensor = (headconfig & 0x0002) != 0;
					compass = (headconfig & 0x0004) != 0;
					tiltSensor = (headconfig & 0x0008) != 0;
					velPresent = (headconfig & 0x0020) != 0;
					ampPresent = (headconfig & 0x0040) != 0;
					corrPresent = (headconfig & 0x0080) != 0;
					distPresent = (headconfig & 0x0100) != 0;
					int beams = DataSetDescription;
					if (physicalBeam.length != 4)
						physicalBeam = new byte[4];
					// Takes one nibble per beam, starting at the low nibble; for example 0x4321
					// gives 1, 2, 3, 4.
					for (int i = 0; i < 4; ++i) {
						physicalBeam[i] = (byte) (beams & 0xF);
						beams >>= 4;
					}
					// When a device config exists, its sensor settings override the four sensor
					// bits just taken from headconfig.
					if (ad2cpCfg != null) {
						pressureSensor = (ad2cpCfg.pressure != 0);
						temperatureSensor = (ad2cpCfg.temperature != 0);
						compass = (ad2cpCfg.compass != 0);
						tiltSensor = (ad2cpCfg.tilt != 0);
					}
					updateRunStatus(status, error);
					// Clears the calendar first so leftover milliseconds from getInstance do not
					// leak into the record time.
					cal.clear();
					// Month is 0-11 for calendar
					cal.set(year + 1900, month, day, hour, minute, seconds);
					// Whole-second milliseconds times 10 give 0.1 ms ticks, and the record's 100
					// µs field is then added to them.
					timeStamp = cal.getTimeInMillis() * 10
							+ microSeconds100;
					matTime = convertToMatlab(timeStamp * 0.0001);
					if (dataBeams != cfgBeams) {
						throw new IOException("Received data beam count "
								+ dataBeams
								+ " not equal to allocated beam count "
								+ cfgBeams);
					}
					if (cfgCells != dataCells) {
						throw new IOException("Received cell count "
								+ dataCells
								+ " not equal to allocated cell count "
								+ cfgCells);
					}
					// Each array present is read beam by beam, one row of cfgCells values per
					// beam: velocity as int16, amplitude and correlation as uint8, and distance as
					// int32.
					if (velPresent)
						for (int c = 0; c < dataBeams; ++c)
							typeIO.readInt16_t(velocityData[c],
									dataStream.dIn);
					if (ampPresent)
						for (int c = 0; c < dataBeams; ++c)
							typeIO.readUint8_t(amplitudeData[c],
									dataStream.dIn);
					if (corrPresent)
						for (int c = 0; c < dataBeams; ++c)
							typeIO.readUint8_t(correlationData[c],
									dataStream.dIn);
					if (distPresent)
						for (int c = 0; c < dataBeams; ++c)
							typeIO.readInt32_t(distanceData[c],
									dataStream.dIn);
				}

				@Override
				public synchronized void process() {

				}

				@Override
				public double getTimestamp() {
					// timeStamp counts 0.1 ms ticks, so this returns seconds.
					return 1.0E-4 * timeStamp;
				}

				@Override
				public synchronized void write(DataOutputStream out)
						throws IOException {
					// Velocity is written as a float in physical units: raw × 10^velocityScaling.
					// For example, 1234 with scaling -3 becomes 1.234.
					double vMult = Math.pow(10.0, velocityScaling);
					if (velPresent)
						for (int b = 0; b < cfgBeams; ++b) {
							for (int c = 0; c < cfgCells; ++c)
								typeIO.writeFloat(
										(float) (velocityData[b][c] * vMult),
										out);
						}
					// The bottom-track set has no amplitude or correlation frame, so only velocity
					// and distance are written.
					if (distPresent)
						for (int b = 0; b < cfgBeams; ++b)
							typeIO.writeInt32_t(distanceData[b], out);
					typeIO.writeInt64_t(timeStamp, out);
					typeIO.writeDouble(matTime, out);
					typeIO.writeUint32_t(serialNumber, out);
					typeIO.writeUint16_t(soundSpeed, out);
					typeIO.writeUint32_t(error, out);
					typeIO.writeUint32_t(status, out);
					typeIO.writeUint16_t(cellSize, out);
					typeIO.writeUint16_t(blanking, out);
					typeIO.writeUint16_t(velocityRange, out);
					typeIO.writeUint16_t(battery, out);
					typeIO.writeInt16_t(magnHxHyHz, out);
					typeIO.writeInt16_t(accl3D, out);
					typeIO.writeUint16_t(ambVelocity, out);
					typeIO.writeUint16_t(transmitEnergy, out);
					typeIO.writeInt8_t(powerLevel, out);
					typeIO.writeInt8_t(physicalBeam, out);
					typeIO.writeInt16_t(magnTemperature, out);
					typeIO.writeInt16_t(rtcTemperature, out);
					typeIO.writeUint32_t(ensembleCounter, out);
					// The trailing sensor fields appear only when their flags are set, so anything
					// parsing this output needs the same flags to know the record length.
					if (temperatureSensor)
						typeIO.writeInt16_t(temperature, out);
					if (pressureSensor)
						typeIO.writeUint32_t(pressure, out);
					if (compass)
						typeIO.writeUint16_t(heading, out);
					if (tiltSensor) {
						typeIO.writeInt16_t(pitch, out);
						typeIO.writeInt16_t(roll, out);
					}
				}
			}
		}

		public class NetworkComms extends DeviceComms {

			public SECComms sec = new SECComms();

			String user;
			String password;

			public NetworkComms() {
				super();
			}

			/**
			 * When this channel has no error of its own, the SEC channel's error is copied into
			 * errString, so a reset also clears that copied message. The result is prefixed with
			 * the configured device name when one exists.
			 */
			public String getError(boolean reset) {
				String str = null;
				if (errString == null)
					errString = sec.errString;
				if (errString == null)
					return null;
				if (config != null && config.name != null)
					str = new String(config.name + ": " + errString);
				else
					str = new String(errString);
				if (reset)
					errString = null;
				return str;
			}

			/**
			 * Closes and nulls both sockets, ignoring close failures. It then pauses 500 ms before
			 * reporting "Port closed", and every failed open path relies on this call.
			 */
			public void close() {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
					socket = null;
				}
				if (secSocket != null) {
					try {
						secSocket.close();
					} catch (IOException e) {
					}
					secSocket = null;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				sendLightStatusMessage(getNextStatusID(), "Port closed",
						(short) 1, (short) 0);
			}

			/**
			 * The new timeout always reaches the superclass, but it is applied to the sockets only
			 * when both are open. If either is null, the value only takes effect at the next
			 * openPort.
			 */
			@Override
			public void setTimeout(int timeout) {
				super.setTimeout(timeout);
				try {
					if (socket == null || secSocket == null)
						return;
					socket.setSoTimeout(timeout);
					secSocket.setSoTimeout(timeout);
				} catch (SocketException e) {
					System.out.println("SO Timeout exception "
							+ e.getMessage());
				}
			}

			Socket socket;
			Socket secSocket;

			String ipAddress;

			int port;

			/**
			 * Reuses the settings saved by the last openPort. The timeout is stored in ms and
			 * openPort takes seconds, so integer division truncates it; for example 2500 ms
			 * reopens with 2 s.
			 */
			public boolean reOpenPort() {
				System.out.println("Re-opening socket connection...");
				return openPort(ipAddress, port, timeout / 1000, user, password);
			}

			/**
			 * Returns true only after both sockets and their streams are ready, or at once in test
			 * mode. Every failure returns false with errString set.
			 */
			public boolean openPort(String ipAddress, int port, float timeout,
					String user, String password) {
				boolean connected = false;
				DataInputStream iStream = null;
				DataOutputStream oStream = null;
				errString = null;
				this.timeout = (int) (timeout * 1000);
				this.ipAddress = ipAddress;
				this.port = port;
				this.user = user;
				this.password = password;
				if (testNoHardware) {
					dataStream.testNoHardware = testNoHardware;
					sendLightStatusMessage(getNextStatusID(), ipAddress + ":"
							+ port, (short) 4, (short) 0);
					return true;
				}
				// Open the socket, the timeout is in mS for socket open and set
				// timeout
				try {
					// Releases any sockets from an earlier connection before replacing them.
					close();
					socket = new Socket();
					socket.connect(new InetSocketAddress(ipAddress, port),
							(int) (timeout * 1000));
					connected = false;
				} catch (SocketException e1) {
					errString = "Could not connect to "
							+ ipAddress
							+ ":"
							+ port
							+ ". "
							+ e1.getMessage()
							+ System.getProperty("line.separator")
							+ "Please check your network address configuration";
					System.out.println(errString);
					sendLightStatusMessage(getNextStatusID(), errString,
							(short) 1, (short) 0);
					return false;
				} catch (UnknownHostException e) {
					errString = "Could not connect to " + ipAddress + ":"
							+ port + ". Host " + ipAddress + " unknown";
					System.out.println(errString);
					sendLightStatusMessage(getNextStatusID(), errString,
							(short) 1, (short) 0);
					return false;
				} catch (IOException e) {
					socket = null;
					errString = "Connect failed: " + e.getMessage()
							+ System.getProperty("line.separator")
							+ "Please check your network address configuration";
					return false;
				}
				try {
					oStream = new DataOutputStream(socket.getOutputStream());
					iStream = new DataInputStream(socket.getInputStream());
					setHWStreams(iStream, oStream);
				} catch (IOException e) {
					close();
					errString = "Error initializing port I/O streams";
					System.out.println(errString);
					sendLightStatusMessage(getNextStatusID(), errString,
							(short) 1, (short) 0);
					return false;
				}
				// We expect User: (if password required) or Connection message
				// or message about device in use
				try {
					// A short 200 ms wait for a greeting. If the instrument sends nothing, the
					// timeout IOException is swallowed by the outer catch and the connection
					// proceeds without a login.
					socket.setSoTimeout(200);
					String str = readUntil("\n", ":", 128);
					if (str.contains("in use")) {
						errString = "Instrument is already in use";
						socket.close();
						return false;
					} else if (str.contains("User")) {
						try {
							if (user == null || password == null) {
								errString = "Username / password required";
								socket.close();
								return false;
							}
							if (user.length() == 0) {
								user = "defaultuser";
							}
							sendText(user + "\r\n");
							str = readUntil(":", null, 128);
							sendText(password + "\r\n");
							str = readUntil("\n", null, 128);
							if (str.contains("failed")) {
								errString = str;
								socket.close();
								return false;
							}
							// Discards whatever remains of the login exchange so the first data
							// read starts clean.
							flushInput();
						} catch (IOException ioe) {
							errString = "Password validation failed";
							socket.close();
							return false;
						}
					}
				} catch (IOException e) {
					// Timeout will get out of here
				}
				// Now try a connection test
				try {
					// Restores the full configured timeout, replacing the 200 ms greeting timeout.
					socket.setSoTimeout((int) (timeout * 1000));
					connected = true;
					if (connected) {
						initStatus();
						// The SEC channel always uses the port two above the main one and gets the
						// same timeout.
						secSocket = new Socket(ipAddress, port + 2);
						secSocket.setSoTimeout((int) (timeout * 1000));
						try {
							sec.setHWStreams(new DataInputStream(secSocket
									.getInputStream()), new DataOutputStream(
									secSocket.getOutputStream()));
						} catch (IOException e) {
							close();
							errString = "Error initializing SEC I/O streams";
							System.out.println(errString);
							sendLightStatusMessage(getNextStatusID(), errString,
									(short) 1, (short) 0);
							return false;
						}
						System.out.println("Connected to " + ipAddress + ":"
								+ port);
						return true;
					}
				} catch (Exception e) {
					// An errString set earlier keeps priority over the generic exception message.
					if (errString == null) {
						errString = "Connection error: " + e.getMessage();
						System.out.println(errString + ": Command "
								+ comms.stcom + "  Result: " + comms.stres);
					}
					return false;
				}
				close();
				if (errString == null)
					errString = "Connection failed";
				sendLightStatusMessage(getNextStatusID(), errString,
						(short) 1, (short) 0);
				return false;
			}

		}

        /**
         * Builds the link and carves the pool into consecutive slices in type order, giving each
         * buffer a payload of its type; payloads stay unsized until getConfiguration.
         */
        public AD2CPDevice () {
            super ();
            DeviceBuffer                buffers [];
            int                         cbf = 0;

            comms = new NetworkComms ();
            // Requests 8*32+1 = 257 buffers, then walks them with cbf: index 0 is the stop buffer,
            // burst1 takes 1-32, cp1 33-64, burst2 65-96, cp2 97-128, burst3 129-160, cp3 161-192,
            // bt1 193-224 and ptp 225-256.
            super.allocateBuffers (nBuffers);
            buffers = super.buffers;

            cbf = 0;

            buffers [cbf].rawData = null;
            buffers [cbf].type = -1;
            stopBuffer = buffers [cbf++];
            // Every slice follows the same pattern: a spare reader, then nBuffersType pool entries
            // tagged with the type code, with newConvert cleared.
            burst1Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            burst1Reader = comms.new DataFormatUoE ();
            for (int i = 0; i < burst1Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new DataFormatUoE ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = burstType1;
                burst1Buffers [i] = buffers [cbf];
                ++cbf;
            }
            cp1Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            cp1Reader = comms.new DataFormatUoE ();
            for (int i=0; i < cp1Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new DataFormatUoE ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = cpType1;
                cp1Buffers [i] = buffers [cbf];
                ++cbf;
            }
            burst2Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            burst2Reader = comms.new DataFormat2 ();
            for (int i = 0; i < burst2Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new DataFormat2 ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = burstType2;
                burst2Buffers [i] = buffers [cbf];
                ++cbf;
            }
            cp2Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            cp2Reader = comms.new DataFormat2 ();
            for (int i=0; i < cp2Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new DataFormat2 ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = cpType2;
                cp2Buffers [i] = buffers [cbf];
                ++cbf;
            }
            burst3Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            burst3Reader = comms.new DataFormat3 ();
            for (int i = 0; i < burst3Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new DataFormat3 ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = burstType3;
                burst3Buffers [i] = buffers [cbf];
                ++cbf;
            }
            cp3Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            cp3Reader = comms.new DataFormat3 ();
            for (int i=0; i < cp3Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new DataFormat3 ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = cpType3;
                cp3Buffers [i] = buffers [cbf];
                ++cbf;
            }
            bt1Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            bt1Reader = comms.new BottomTrackFormat1 ();
            for (int i=0; i < bt1Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new BottomTrackFormat1 ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = btType1;
                bt1Buffers [i] = buffers [cbf];
                ++cbf;
            }
            ptpBuffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            ptpReader = comms.new PTPStatusFormat ();
            for (int i=0; i < ptpBuffers.length; ++i) {
                buffers [cbf].rawData = comms.new PTPStatusFormat ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = ptpType;
                ptpBuffers [i] = buffers [cbf];
                ++cbf;
            }
            currCPBuffer = 0;
            currBurstBuffer = 0;
            currBTBuffer = 0;
            currPTPBuffer = 0;
            burstType1 = 0;
            cpType1 = 1;
            burstType2 = 2;
            cpType2 = 3;
            burstType3 = 4;
            cpType3 = 5;
            btType1 = 6;
            ptpType = 7;

            rcount = 0;
        }
        /**
         * Two lights are used: the connection and error light at getNextStatusID(), and the
         * run-status light at getNextStatusID() + 1.
         */
        public short getStatusLightCount () {
            return (2);
        }
        /**
         * Returns false with errString set when the network link cannot be opened; otherwise the
         * result of super.open decides.
         */
        public boolean open (AttachDescriptor.tAttachDescriptor desc) {
            // With no host name or a zero port, no network connection is tried and the superclass
            // decides the result alone.
            if (desc.hostName == null || desc.port == 0)
                return (super.open (desc));

            if (comms.openPort (desc.hostName, desc.port, desc.timeout, desc.username, desc.password)) {
                return (super.open (desc));
            }
            // A message already in errString is kept, so a more specific reason recorded earlier
            // is not overwritten by this generic one.
            if (errString == null)
                errString = ("No instrument detected on " + desc.hostName + ":" + desc.port);

            return (false);
        }
        public void close () {
            super.close ();
            comms.close ();
        }
        /**
         * Runs the superclass configure first, then sends the instrument's config block to the
         * device.
         */
        public boolean configure (InstrumentConfig.DeviceConfig c) {
            super.configure (c);
            // Casting throws ClassCastException for any config type other than AD2CPDeviceConfig.
            AD2CPInstrumentConfig.AD2CPDeviceConfig              cfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) c;
            AD2CPData.AD2CP_config_t                             ac = cfg.cfg;

            try {
                if (!comms.setConfig (ac)) {
                    if (errString == null)
                        errString = "setConfig failed";
                    return (false);
                }
            }
            catch (IOException ioex) {
                // Unlike the false-return path, an I/O failure always overwrites errString and is
                // also shown on the connection light.
                if (ioex instanceof EOFException) {
                    errString = "Port timeout waiting for configuration response";
                }
                else {
                    errString = "Communications error setting configuration: " + ioex.getMessage ();
                }
                AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID (), errString, (short) 1, (short) 0);
                return (false);
            }

            return (true);
        }
        /**
         * Reads the board configuration, then the instrument configuration, updates the run-status
         * light, sizes all buffers, and in command mode also reads hardware info.
         */
        public boolean getConfiguration (InstrumentConfig.DeviceConfig c) {
            AD2CPInstrumentConfig.AD2CPDeviceConfig              cfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) c;
            AD2CPData.AD2CP_config_t                             ac = cfg.cfg;
            // Snapshot taken before any read; on an I/O failure it replaces cfg.cfg, so the
            // caller's config holds the pre-call values instead of the object that getConfig was
            // filling.
            AD2CPData.AD2CP_config_t                             tempcfg = (AD2CPData.AD2CP_config_t) ac.clone ();

            cfg.port = comms.port;
            cfg.ipAddress = comms.ipAddress;
            try {
                if (!comms.sec.getFullConfig (cfg.configSEC, cfg.boardInfo)) {
                    if (errString == null)
                        errString = "GetConfiguration failed during SEC";
                    return (false);
                }

                if (!comms.getConfig (ac)) {
                    if (errString == null)
                        errString = "GetConfiguration failed";
                    return (false);
                }
                // A startMode of 2 is treated as command mode: the run-status light shows "No
                // errors" with color 4, or "Not in command mode" with color 3 and format 1.
                if (ac.startMode == 2) {
                    AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID () + 1, "No errors", (short) 4, (short) 0);
                }
                else {
                    AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID () + 1, "Not in command mode", (short) 3, (short) 1);
                }
                // A zero beam count means "derive it": vertical direction 1 or 2 gives 3 beams,
                // anything else 4. For example, nBeams 0 with direction 2 gives 3 beams.
                burstBeams = (short) ac.burst_nBeams;
                if (ac.burst_nBeams == 0) {
                    if (ac.plan_verticalDirection == 1 ||
                        ac.plan_verticalDirection == 2)
                        burstBeams = 3;
                    else
                        burstBeams = 4;

                    // Only the derived burst value passes through this cap; a nonzero burst_nBeams
                    // from the instrument is used as reported.
                    if (burstBeams > maxBeams)
                        burstBeams = maxBeams;
                }
                cpBeams = ac.cp_nBeams;
                if (cpBeams == 0) {
                    if (ac.plan_verticalDirection == 1 ||
                        ac.plan_verticalDirection == 2)
                        cpBeams = 3;
                    else
                        cpBeams = 4;
                }
                // The cp count is capped whether it was reported or derived, so a reported 5
                // becomes 4.
                if (cpBeams > maxBeams)
                    cpBeams = maxBeams;
                // Sizes all 32 pooled payloads of each type before the spare readers; bottom track
                // uses the cp beam count with a single cell. The PTP buffers are not sized here.
                for (int i = 0; i < nBuffersType; ++i) {
                    ((NetworkComms.DataFormatUoE) burst1Buffers [i].rawData).allocate (burstBeams, ac.burst_nCells);
                    ((NetworkComms.DataFormatUoE) cp1Buffers [i].rawData).allocate (cpBeams, ac.cp_nCells);

                    ((NetworkComms.DataFormat2) burst2Buffers [i].rawData).allocate (burstBeams, ac.burst_nCells);
                    ((NetworkComms.DataFormat2) cp2Buffers [i].rawData).allocate (cpBeams, ac.cp_nCells);

                    ((NetworkComms.DataFormat3) burst3Buffers [i].rawData).allocate (burstBeams, ac.burst_nCells);
                    ((NetworkComms.DataFormat3) cp3Buffers [i].rawData).allocate (cpBeams, ac.cp_nCells);

                    ((NetworkComms.BottomTrackFormat1) bt1Buffers [i].rawData).allocate (cpBeams, 1);
                }
                ((NetworkComms.DataFormatUoE) burst1Reader).allocate (burstBeams, ac.burst_nCells);
                ((NetworkComms.DataFormatUoE) cp1Reader).allocate (cpBeams, ac.cp_nCells);

                ((NetworkComms.DataFormat2) burst2Reader).allocate (burstBeams, ac.burst_nCells);
                ((NetworkComms.DataFormat2) cp2Reader).allocate (cpBeams, ac.cp_nCells);

                ((NetworkComms.DataFormat3) burst3Reader).allocate (burstBeams, ac.burst_nCells);
                ((NetworkComms.DataFormat3) cp3Reader).allocate (cpBeams, ac.cp_nCells);

                ((NetworkComms.BottomTrackFormat1) bt1Reader).allocate (cpBeams, 1);

                // Hardware info is read only in command mode; its failure returns false even
                // though the configuration was already read.
                if (ac.startMode == 2) {
                    if (!comms.getHWInfo (cfg.bbpInfo)) {
                        if (errString == null)
                            errString = "GetHWInfo failed";
                        return (false);
                    }
                }
                return (true);
            }
            catch (IOException ioex) {
                if (ioex instanceof EOFException) {
                    errString = "Port timeout while retrieving configuration ";
                }
                else if (ioex instanceof SocketException) {
                    // Only a socket error closes the link here; timeouts and other I/O errors
                    // leave it open.
                    comms.close ();
                    errString = "Communications error while retrieving configuration: " + ioex.getMessage ();
                }
                else {
                    if (ioex.getMessage () == null) {
                        errString = "Communications error while retrieving configuration";
                    }
                    else {
                        errString = "Communications error while retrieving configuration: " + ioex.getMessage ();
                    }
                }
                AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID (), errString, (short) 1, (short) 2);
                cfg.cfg = tempcfg;
                return (false);
            }
        }
        /**
         * Propagates the flag to the link and its SEC channel, then clears errString so the next
         * failure records its own message instead of keeping a stale one.
         */
        public void testMode (boolean t) {
            super.testMode (t);
            comms.testMode (t);
            comms.sec.testMode (t);
            errString = null;
        }
        public boolean setup () {
            return (true);
        }
        /**
         * Shows the connection on the first light as ip:port-timeout, with the timeout printed
         * without fraction digits, for example 10.0 as "10".
         */
        public void clearConnectStatus () {
            DecimalFormat            form = new DecimalFormat ("#");
            AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID (), comms.ipAddress + ":" + comms.port + "-" + form.format (comms.timeout), (short) 4, (short) 0);
        }
        /**
         * Resets the link's run status with -1 and 0, reports the resulting status, then repaints
         * the connection light; used after each successful mode switch.
         */
        public void initStatus () {
            comms.updateRunStatus (-1L, 0L);
            updateRunStatus ();
            clearConnectStatus ();
        }
        /**
         * Measurement mode is entered before super.start runs, so the superclass only starts once
         * the instrument has accepted the switch.
         */
        public boolean start () {
            try {
                if (comms.switchMeasurementMode ()) {
                    initStatus ();
                    super.start ();
                    return (true);
                }
                if (errString == null)
                    errString = "Failed to switch into measurement mode";
            }
            catch (IOException ioex) {
                if (ioex instanceof EOFException) {
                    errString = "Port timeout while starting data collection";
                }
                else if (ioex.getMessage () == null) {
                    errString = "Communications error while starting data collection";
                }
                else {
                    errString = "Communications error while starting data collection: " + ioex.getMessage ();
                }
            }
            // Every failure path, including an I/O exception, falls through to here and shows
            // errString on the connection light.
            AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID (), errString, (short) 1, (short) 0);
            return (false);
        }
        /**
         * Stops the superclass first, then returns the instrument to command mode through
         * clearAll, whose result is returned.
         */
        public boolean stop () {
            super.stop ();
            return (clearAll ());
        }
        /**
         * Brings the link back to a usable state and, when the stored config says command mode,
         * switches the instrument back; super.clearAll runs on every non-exception path.
         */
        public boolean clearAll () {
            // Resets the dropped-packet counter whenever the device is cleared.
            droppedCount = 0;
            try {
                // Either socket missing or closed closes the whole link, so both channels are then
                // reopened together.
                if (comms.secSocket == null || comms.secSocket.isClosed ())
                    comms.close ();
                if (comms.socket == null || comms.socket.isClosed ())
                    comms.close ();
                // Reopening depends only on the socket references being null, not on whether they
                // are closed.
                if (comms.secSocket == null || comms.socket == null) {
                    comms.reOpenPort ();
                }
                AD2CPInstrumentConfig.AD2CPDeviceConfig              cfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) config;
                // The mode switch is attempted only when a config has been stored and its
                // startMode is 2; otherwise clearing is reported as success.
                if (cfg != null && cfg.cfg != null && cfg.cfg.startMode == 2) {
                    if (comms.switchCommandMode ()) {
                        initStatus ();
                        super.clearAll ();
                        return (true);
                    }
                    // Superclass state is cleared even when the switch fails, so a false return
                    // still leaves the buffers reset.
                    super.clearAll ();
                    if (errString == null)
                        errString = "Switch to command mode failed";
                    return (false);
                }
                super.clearAll ();
                return (true);
            }
            catch (IOException ioex) {
                // Pending input is discarded before any recovery, so leftover bytes are not read
                // as the reply to the next command.
                comms.flushInput ();
                // After a timeout the link is closed and reopened, and clearAll returns whether
                // the reopen succeeded.
                if (ioex instanceof EOFException) {
                    if (errString == null) {
                        errString = "Port timeout";
                    }
                    else {
                        if (ioex.getMessage () == null)
                            errString = "Timeout error";
                        else
                            errString = "Timeout error: " + ioex.getMessage ();
                    }
                    comms.close ();
                    System.out.println ("Clear all timeout: Reopening port");
                    return (comms.reOpenPort ());
                }
                // An error whose message contains "Checksum" is treated as recoverable: input is
                // flushed again and true is returned without reopening.
                if (ioex.getMessage () != null && ioex.getMessage ().contains ("Checksum")) {
                    comms.flushInput ();
                    return (true);
                }
                else {
                    if (ioex.getMessage () == null) {
                        errString = "IO error while stopping data collection";
                    }
                    else {
                        errString = "IO error while stopping data collection: " + ioex.getMessage ();
                    }
                }
                // Any other I/O error also ends in a close and reopen, with the reopen result as
                // the return value.
                comms.close ();
                System.out.println ("Clear all IO Exception: Reopening port");
                return (comms.reOpenPort ());
            }
        }
        /**
         * Builds the run-status text from the link's status and error words and sends it to the
         * second light only when either word has changed.
         */
        public void updateRunStatus () {
            long                     status = comms.status,
                                        error = comms.error;
            String                   text = "";
            short                    color = 4,
                                         format = 0;

            // Because both old words start at 0, a first call with status and error both 0 sends
            // nothing.
            if (oldStatus != status || oldError != error) {
                text = "No instrument errors.  ";
                // Any nonzero error replaces the text with the hex error, for example error 0x10
                // gives "Error status 0x10", colors the light 2 and also prints it to the console.
                if (error != 0) {
                    color = 2;
                    text = "Error status 0x" + Long.toHexString (error);
                    System.out.println (comms.ipAddress + ":" + text);
                }
                // Orientation and auto-orientation are 3-bit fields of the status word
                int                      orientation = (int) ((status >> 25) & 0x7),
                                            autoOrient = (int) ((status >> 22) & 0x7);
                String                   orientationDescription = "",
                                             axes = "";

                // A value of 7 in either field suppresses the orientation text. For example,
                // orientation 5 with auto 1 gives "Z DOWN : Auto Z Up/Down".
                if (orientation != 7 && autoOrient != 7) {
                    switch (orientation) {
                        case 0: orientationDescription += "X UP";
                                axes = "X";
                                break;
                        case 1: orientationDescription += "X DOWN";
                                axes = "X";
                                break;
                        case 2: orientationDescription += "Y UP";
                                axes = "Y";
                                break;
                        case 3: orientationDescription += "Y DOWN";
                                axes = "Y";
                                break;
                        case 4: orientationDescription += "Z UP";
                                axes = "Z";
                                break;
                        case 5: orientationDescription += "Z DOWN";
                                axes = "Z";
                                break;
                        // Orientation 6 lands here, leaving axes empty, so an auto value of 1
                        // would then read "Auto  Up/Down".
                        default: orientationDescription += "UNKNOWN";
                                break;
                    }

                    // Any auto value other than 1 or 2 is reported as fixed orientation.
                    switch (autoOrient) {
                        case 1: orientationDescription += " : Auto " + axes + " Up/Down";
                                break;
                        case 2: orientationDescription += " : Auto 3D";
                                break;
                        default: orientationDescription += " : Fixed";
                                break;
                    }
                    text += orientationDescription;
                }
                // Remembering the words only after sending means an unchanged status never repeats
                // the same light message.
                AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID () + 1, text, color, format);
                oldStatus = status;
                oldError = error;
            }
        }

        /**
         * Current local date and time, formatted with a short date and a medium time style.
         */
        String                   currentTime () {
            Calendar                 cal = Calendar.getInstance ();
            DateFormat               df = DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.MEDIUM);
            return (df.format (cal.getTime ()));
        }

        // Read counter used to simulate records without hardware
        int                      rcount = 0;
        /**
         * Reset to 0 by clearAll.
         */
        /**
         * Counts records lost since the last buffer was filled, from timeouts, lock failures and
         * unknown IDs; it is stored in the next filled buffer and then reset.
         */
        int                      droppedCount;

        /**
         * Polled for upgrade progress: it returns the percentage from the secondary comms, with -1
         * meaning failure and 100 meaning done.
         */
        public int firmwareUpdateStatus()
        {
            int perc = comms.sec.updateFirmwarePercentComplete();

            // When the upgrade is complete, a reset is sent and the code waits 8 seconds. The port
            // is then closed and reopened so later communication starts on a fresh connection. A
            // failure to send the reset is ignored.
            if (perc == 100)
            {
                // If we have completed firmware upgrade, restart the instrument and close the sec comms
               try
               {
                   comms.sec.dataStream.writeBlock(SECComms.COMMAND_RESET);
               }
               catch (IOException e)
               {
               }
               try
               {
                   Thread.sleep(8000);
               }
               catch (InterruptedException e)
               {
               }
               comms.close();
               comms.reOpenPort();

            }

            // On failure the secondary comms error text is copied up, so the caller sees why
            // through errString.
            if (perc == -1)
                errString = comms.sec.errString;

            return perc;
        }


        @Override
        public boolean updateFirmware(byte [] buff, int pos, int totalLength) throws IOException
        {
            // When the upgrade call fails, the secondary comms error takes precedence over any
            // existing errString. The generic message is used only when neither has text.
            if (comms.sec.upgradeFirmware(buff, pos, totalLength))
                return true;

            if (comms.sec.errString != null)
                errString = "Firmware upgrade failed: " + comms.sec.errString;
            else if (errString == null)
                errString = "Firmware upgrade failed";
            return false;
        }

        /**
         * Retrieve the device capabilities into the given device configuration.
         */
        @Override
        public boolean getInfo(InstrumentConfig.DeviceConfig cfg)
        {
            AD2CPInstrumentConfig.AD2CPDeviceConfig devcfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) cfg;
            try
            {
                // On a false result the comms result text becomes the error. On an IOException the
                // message depends on the kind: an EOFException is reported as a port timeout, and
                // anything else as a communications error with its message.
                if (comms.getCapabilities(devcfg.capabilities))
                    return true;
                errString = comms.resultString;
                return false;
            }
            catch (IOException e)
            {
                if (e instanceof EOFException)
                    errString = "Port timeout while retrieving device information";
                else
                    errString = "Communications error while retrieving device information: " + e.getMessage();
                return false;
            }
        }


        @Override
        public synchronized InstrumentManager.DeviceBuffer getHeaderBuffer()
        {
            // There are no header buffers for this device, so callers always get null.
            return null;
        }


        @Override
        public boolean readData(int timeout)
        {
            DeviceBuffer devBuffer = null;
            int dataID = 0;
            int blength;
            boolean valid = true;
            byte version;

            // Repeats until a non-zero record ID is read or acquisition ends. A timeout counts a
            // dropped record and sends a status message, then retries. A checksum error, or an
            // error with no message, leaves dataID at 0 and retries silently. EOF ends the read at
            // once. Any other error sets errString and exits the loop with -1.
            do
            {
                devBuffer = null;

                long tnow = System.currentTimeMillis();
                try
                {
                    // Reset before each attempt so that a failed read leaves 0, which keeps the
                    // loop going.
                    dataID = 0;
                    dataID = comms.dataStream.readBlock();
                }
                catch (IOException e)
                {
                    long tnow2 = System.currentTimeMillis();
                    String err = currentTime()+" Data read error from " + comms.ipAddress + ": " + e.getMessage() + " after " + ((tnow2 - tnow) / 1000.0) + " seconds  ";
                    System.out.println(err);

                    if (e.getMessage() != null && e.getMessage().contains("timed out"))
                    {
                        droppedCount++;
                        AD2CPInstrument.this.sendLightStatusMessage(AD2CPInstrument.this.getNextStatusID()+1, "Data read timed out", (short) 1, (short) 0);
                    }
                    else
                    {
                        // EOF means the socket has closed. The stop buffer is queued and false is
                        // returned without touching any data buffer.
                        if (e instanceof EOFException)
                        {
                            errString = "EOF Exception.  Remote socket closed";
                            stopBuffer.readError = true;
                            stopBuffer.startTime.setTimeNow();
                            queueBuffer(stopBuffer);
                            System.out.println("EOF exception");
                            return false;
                        }
                        if (e.getMessage() != null)
                        {
                            if (!e.getMessage().contains("Checksum"))
                            {
                                errString = "Port read error: " + e.getMessage();
                                dataID = -1;
                            }
                        }
                    }
                }
            }
            while (dataID == 0 && !acquisitionComplete);

            // Clear any outstanding socket timeout
            comms.clearIgnoreTimeout();

            // Get data record version
            version = comms.getRecordVersion();
            AD2CPInstrumentConfig.AD2CPDeviceConfig devcfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) config;
            // Simulates record IDs when no hardware is present. With burst and CP both enabled,
            // every tenth call yields a CP or bottom-track record and the rest yield burst: rcount
            // 10 gives CP, while rcount 11 to 19 give burst. With only one kind enabled, that kind
            // is produced on every call.
            if (testNoHardware)
            {
                rcount++;
                if (devcfg.cfg.cp_enabled == 1 && devcfg.cfg.burst_enabled == 1)
                {
                    if (rcount % 10 == 0)
                    {
                        if (devcfg.cfg.cp_bottomTrack == 0)
                        {
                            dataID = ID_CP;
                            version = (byte) devcfg.cfg.cp_version;
                        }
                        else
                        {
                            dataID = ID_BOTTOMTRACK;
                            version = (byte) devcfg.cfg.cp_bottomTrackVersion;
                        }
                        version = (byte) devcfg.cfg.cp_version;
                    }
                    else
                    {
                        dataID = ID_BURST;
                        version = (byte) devcfg.cfg.burst_version;
                    }
                }
                else if (devcfg.cfg.cp_enabled == 1)
                {
                    if (devcfg.cfg.cp_bottomTrack == 0)
                        dataID = ID_CP;
                    else
                        dataID = ID_BOTTOMTRACK;
                    version = (byte) devcfg.cfg.cp_version;
                }
                else if (devcfg.cfg.burst_enabled == 1)
                {
                    dataID = ID_BURST;
                    version = (byte) devcfg.cfg.burst_version;
                }
            }

            // Each known ID follows the same pattern. It picks the version's buffer ring, advances
            // the ring index before locking, and tries to lock the buffer. If the lock fails, the
            // record is discarded and the method returns. If the lock succeeds, the buffer is
            // stamped with the drop count, type and times, and the payload is read into it.
            switch (dataID)
            {
                case ID_BURST:
                {
                    // Version 3 and 2 each have their own ring, and any other version falls back
                    // to the version 1 ring.
                    if (version == 3)
                    {
                        devBuffer = burst3Buffers[currBurstBuffer];
                        blength = burst3Buffers.length;
                    }
                    else if (version == 2)
                    {
                        devBuffer = burst2Buffers[currBurstBuffer];
                        blength = burst2Buffers.length;
                    }
                    else
                    {
                        devBuffer = burst1Buffers[currBurstBuffer];
                        blength = burst1Buffers.length;
                    }
                    // The index advances even when the lock below fails, so the next record tries
                    // the following buffer rather than waiting on the busy one.
                    currBurstBuffer++;
                    if (currBurstBuffer >= blength)
                        currBurstBuffer = 0;

                    // Failing to get the write lock means every consumer still holds this buffer.
                    // The payload must still be read off the stream through the matching discard
                    // reader, so the next readBlock starts at a record boundary.
                    if (!devBuffer.tryWriteLock(6))
                    {
                        try
                        {
                            // Read data to 'empty' buffer
                            if (version == 3)
                                burst3Reader.read();
                            else if (version == 2)
                                burst2Reader.read();
                            else
                                burst1Reader.read();
                            droppedCount++;
                        }
                        catch (IOException e)
                        {
                            System.out.println("IOException on burst data: " + e.getMessage());
                        }
                        updateRunStatus();
                        // A discarded record still counts as a successful read, so the caller
                        // keeps acquiring.
                        return true;
                    }
                    // The buffer records how many records were lost before it, and the count
                    // restarts at zero.
                    devBuffer.dropped = droppedCount;
                    droppedCount = 0;
                    if (version == 3)
                        devBuffer.type = burstType3;
                    else if (version == 2)
                        devBuffer.type = burstType2;
                    else
                        devBuffer.type = burstType1;
                    devBuffer.readError = !valid;
                    // Start and end times bracket the payload read. The device's own timestamp is
                    // taken from the raw data after reading, so it reflects the record just read.
                    devBuffer.startTime.setTimeNow();
                    try
                    {
                        devBuffer.rawData.read();
                    }
                    catch (IOException e)
                    {
                        System.out.println("IOException on burst data: " + e.getMessage());
                        // The buffer is still queued after a payload error, flagged so consumers
                        // can skip or report it.
                        devBuffer.readError = true;
                    }
                    devBuffer.endTime.setTimeNow();
                    devBuffer.deviceTime = new tTime(devBuffer.rawData.getTimestamp());
                    break;
                }

                case ID_CP:
                {
                    if (version == 3)
                    {
                        devBuffer = cp3Buffers[currCPBuffer];
                        blength = cp3Buffers.length;
                    }
                    else if (version == 2)
                    {
                        devBuffer = cp2Buffers[currCPBuffer];
                        blength = cp2Buffers.length;
                    }
                    else
                    {
                        devBuffer = cp1Buffers[currCPBuffer];
                        blength = cp1Buffers.length;
                    }
                    currCPBuffer++;
                    if (currCPBuffer >= blength)
                        currCPBuffer = 0;

                    if (!devBuffer.tryWriteLock(6))
                    {
                        try
                        {
                            // Read data to 'empty' buffer
                            if (version == 3)
                                cp3Reader.read();
                            else if (version == 2)
                                cp2Reader.read();
                            else
                                cp1Reader.read();
                            droppedCount++;
                        }
                        catch (IOException e)
                        {
                            System.out.println("IOException on CP data: " + e.getMessage());
                        }
                        updateRunStatus();
                        return true;
                    }
                    devBuffer.dropped = droppedCount;
                    droppedCount = 0;

                    if (version == 3)
                        devBuffer.type = cpType3;
                    else if (version == 2)
                        devBuffer.type = cpType2;
                    else
                        devBuffer.type = cpType1;
                    devBuffer.readError = !valid;
                    devBuffer.startTime.setTimeNow();
                    try
                    {
                        devBuffer.rawData.read();
                    }
                    catch (IOException e)
                    {
                        System.out.println("IOException on CP data: " + e.getMessage());
                        devBuffer.readError = true;
                    }
                    devBuffer.endTime.setTimeNow();
                    devBuffer.deviceTime = new tTime(devBuffer.rawData.getTimestamp());
                    break;
                }

                case ID_BOTTOMTRACK:
                {
                    // Bottom-track and PTP records have a single version each, so they use one
                    // ring without a version check.
                    devBuffer = bt1Buffers[currBTBuffer];
                    blength = bt1Buffers.length;
                    currBTBuffer++;
                    if (currBTBuffer >= blength)
                        currBTBuffer = 0;

                    if (!devBuffer.tryWriteLock(6))
                    {
                        try
                        {
                            // Read data to 'empty' buffer
                            bt1Reader.read();
                            droppedCount++;
                        }
                        catch (IOException e)
                        {
                            System.out.println("IOException on Bottom Track data: " + e.getMessage());
                        }
                        updateRunStatus();
                        return true;
                    }
                    devBuffer.dropped = droppedCount;
                    droppedCount = 0;

                    devBuffer.type = btType1;
                    devBuffer.readError = !valid;
                    devBuffer.startTime.setTimeNow();
                    try
                    {
                        devBuffer.rawData.read();
                    }
                    catch (IOException e)
                    {
                        System.out.println("IOException on Bottom Track data: " + e.getMessage());
                        devBuffer.readError = true;
                    }
                    devBuffer.endTime.setTimeNow();
                    devBuffer.deviceTime = new tTime(devBuffer.rawData.getTimestamp());
                    break;
                }

                case ID_PTPSTATUS:
                {
                    devBuffer = ptpBuffers[currPTPBuffer];
                    blength = ptpBuffers.length;
                    currPTPBuffer++;
                    if (currPTPBuffer >= blength)
                        currPTPBuffer = 0;

                    if (!devBuffer.tryWriteLock(6))
                    {
                        try
                        {
                            // Read data to 'empty' buffer
                            ptpReader.read();
                            droppedCount++;
                        }
                        catch (IOException e)
                        {
                            System.out.println("IOException on PTP data: " + e.getMessage());
                        }
                        updateRunStatus();
                        return true;
                    }
                    devBuffer.dropped = droppedCount;
                    droppedCount = 0;

                    devBuffer.type = ptpType;
                    devBuffer.readError = !valid;
                    devBuffer.startTime.setTimeNow();
                    try
                    {
                        devBuffer.rawData.read();
                    }
                    catch (IOException e)
                    {
                        System.out.println("IOException on PTP status data: " + e.getMessage());
                        devBuffer.readError = true;
                    }
                    devBuffer.endTime.setTimeNow();
                    devBuffer.deviceTime = new tTime(devBuffer.rawData.getTimestamp());
                    break;
                }


                // An unknown ID, or the -1 left by a port error, fills no buffer. It only
                // increments the drop count.
                default:
                {
                    // Unrecognized record: count it as dropped
                    droppedCount++;
                    break;
                }
            }

            updateRunStatus();

            // The buffer is queued once it is filled. The result then reflects errString, so an
            // error set during the read loop turns an otherwise completed read into false.
            queueBuffer(devBuffer);

            if (errString == null)
                return true;

            return false;
        }

    }

    public AD2CPInstrument(InstrumentConfig config)
    {
        // One device slot is requested from the base class, and the only device is placed in it.
        super(1, config);
        devices[0] = new AD2CPDevice();

        // Each Set is created as an inner instance of the shared dataBlock, one per record type
        // and version, matching the device buffer rings.
        burst1Set = dataBlock.new Set();
        burst2Set = dataBlock.new Set();
        burst3Set = dataBlock.new Set();
        cp1Set = dataBlock.new Set();
        cp2Set = dataBlock.new Set();
        cp3Set = dataBlock.new Set();
        bt1Set = dataBlock.new Set();
        ptpSet = dataBlock.new Set();
    }

    @Override
    protected boolean setFileName(String name, boolean collecting) throws IOException
    {
        // The name is changed only outside collection, and is passed to the device's comms as the
        // file it stores.
        if (!collecting)
        {
            AD2CPDevice ad2cp = (AD2CPDevice) devices[0];

            // Any path is stripped to the last component.
            if (name.contains(File.separator))
                name = name.substring(name.lastIndexOf(File.separator) + 1);

            // Dots are turned into colons so both dots and colons split components. For example,
            // "Sample01.a.b.c.d.e" splits into six parts; the first part, longer than six
            // characters, is cut to "Sampl", giving "Sampl.a.d.MDS".
            name = name.replace(".", ":");
            String comp[] = name.split(":");
            // Shorten a long first name component to 5 characters
            if (comp[0].length() > 6)
                comp[0] = comp[0].substring(0, 5);
            // With six or more components, the first, second and fifth are kept. Otherwise only
            // the first is used.
            if (comp.length >= 6)
            {
                name = comp[0] + "." + comp[1] + "." + comp[4] + ".MDS";
            }
            else
                name = comp[0] + ".MDS";

            // An empty name is sent when the device is not set to store data files.
            if (ad2cp.comms.storeDataFiles)
                ad2cp.comms.setFilename(name);
            else
                ad2cp.comms.setFilename("");

        }

        return true;
    }

    /**
     * Builds the five-frame layout used to display PTP status records, one frame per value, with
     * currBlock stepping through frames in the order the values are defined.
     */
    protected boolean createPTPStatusFormat(DataBlock.Set set)
    {
        // The set is declared with five frames, so exactly five blocks below may be filled.
        set.rate = (float) 0.1;
        set.set("PTP Status", 5, true);

        int currBlock = 0;
        // The time frame uses coefficients 0 and 1 with units of days. The four timing frames that
        // follow use 0.000001 with units of seconds.
        double[] coeff = new double [2];
        coeff [0] = 0.0;
        coeff[1] = 1.0;
        set.frames[currBlock].setFrame("MatTime", (short)1, (short)1, 0);
        set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
        set.frames[currBlock].setYAxes("", "days", 0.0, 0.0, (short)10, coeff);
        set.frames[currBlock].inputs[0].set("Matlab Time", 1, 0);
        set.frames[currBlock].comment = "";

        currBlock++;
        coeff = new double [2];
        coeff [0] = 0.0;
        coeff[1] = 0.000001;
        // Offset and Drift get a fixed display range of plus or minus 0.0005 s. The two path-delay
        // frames leave their range at 0.0 to 0.0.
        set.frames[currBlock].setFrame("Offset From Master", (short)1, (short)1, 8);
        set.frames[currBlock].setDisplayParameter(8);
        set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
        set.frames[currBlock].setYAxes("", "s", -0.0005, 0.0005, (short)9, coeff);
        set.frames[currBlock].inputs[0].set("Offset", 1, 0);
        set.frames[currBlock].comment = "";

        currBlock++;
        coeff = new double [2];
        coeff [0] = 0.0;
        coeff[1] = 0.000001;
        set.frames[currBlock].setFrame("SlaveToMaster", (short)1, (short)1, 0);
        set.frames[currBlock].setDisplayParameter(8);
        set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
        set.frames[currBlock].setYAxes("", "s", 0.0, 0.0, (short)9, coeff);
        set.frames[currBlock].inputs[0].set("SlaveToMaster", 1, 0);
        set.frames[currBlock].comment = "";


        currBlock++;
        coeff = new double [2];
        coeff [0] = 0.0;
        coeff[1] = 0.000001;
        set.frames[currBlock].setFrame("MasterToSlave", (short)1, (short)1, 0);
        set.frames[currBlock].setDisplayParameter(8);
        set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
        set.frames[currBlock].setYAxes("", "s", 0.0, 0.0, (short)9, coeff);
        set.frames[currBlock].inputs[0].set("MasterToSlave", 1, 0);
        set.frames[currBlock].comment = "";

        currBlock++;
        coeff = new double [2];
        coeff [0] = 0.0;
        coeff[1] = 0.000001;
        set.frames[currBlock].setFrame("Drift", (short)1, (short)1, 8);
        set.frames[currBlock].setDisplayParameter(8);
        set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
        set.frames[currBlock].setYAxes("", "s", -0.0005, 0.0005, (short)9, coeff);
        set.frames[currBlock].inputs[0].set("Drift", 1, 0);
        set.frames[currBlock].comment = "";

        // After this step currBlock equals 5, matching the frame count given to set.set above.
        currBlock++;


        return true;
    }


    /**
     * Builds the data set layout for current profile or burst data: velocity,
     * correlation, amplitude, time, sound speed, error, status and battery
     * frames, plus a frame for each sensor enabled in the configuration.
     */
    protected boolean createFormat1Set(DataBlock.Set set, AD2CPData.AD2CP_config_t ad2cpCfg, boolean currentProfile, int nLines) {

        // All of these are overwritten by whichever branch below runs, so the zero starting values
        // are never used for the frames.
        float blankingDistance = 0;
        float cellSize = 0;
        int nCells = 0;
        float sampleRate = 0;
        int bID, nBeams = 0;
        float velocityRange = 0;

        /* add a frame for each active sensor */
        int nblocks = 8;
        if (ad2cpCfg.pressure != 0) {
            nblocks++;
        }
        if (ad2cpCfg.temperature != 0) {
            nblocks++;
        }
        if (ad2cpCfg.compass != 0) {
            nblocks++;
        }
        if (ad2cpCfg.tilt != 0) {
            nblocks += 2;
        }

        String mode;
        if (currentProfile) {
            blankingDistance = ad2cpCfg.cp_blankingDistance;
            cellSize = ad2cpCfg.cp_cellSize;
            nCells = ad2cpCfg.cp_nCells;
            // The rate is the reciprocal of the averaging interval, so an interval of 60 gives
            // about 0.0167.
            sampleRate = 1.0F / ad2cpCfg.cp_averagingInterval;
            // set.set is called here, before any frames[i] is touched, so the frame array exists
            // with nblocks entries for the code below.
            set.set("CP", nblocks, true);
            // The beam count comes from nLines, not from the configuration, and it drives the
            // line-naming loops.
            nBeams = nLines;
            velocityRange = ad2cpCfg.cp_velocityRange;
            mode = "CP";
        } else {
            blankingDistance = ad2cpCfg.burst_blankingDistance;
            cellSize = ad2cpCfg.burst_cellSize;
            nCells = ad2cpCfg.burst_nCells;
            // A zero burst sample rate is replaced with 0.5, and this is written back into the
            // caller's configuration, so later readers of burst_sampleRate also see 0.5.
            if (ad2cpCfg.burst_sampleRate == 0.0) {
                ad2cpCfg.burst_sampleRate = (float) 0.5;
            }
            sampleRate = ad2cpCfg.burst_sampleRate;
            set.set("Burst", nblocks, true);
            nBeams = nLines;
            velocityRange = ad2cpCfg.burst_velocityRange;
            mode = "Burst";
        }

        // This check runs after set.set, so on failure the set has already been named and sized;
        // the reason is left in errString.
        if (nLines == 0) {
            errString = "Invalid configuration detected.";
            return false;
        }

        // Orientation 0 is passed to the velocity, correlation and amplitude beam inputs alike.
        int orient = 0;

        /* setup data frames */
        double[] coeff = new double[2];
        // The range axis coefficients are the blanking distance and the cell size, the same values
        // used to compute the axis bounds below.
        double[] range_coeff = new double[2];
        range_coeff[0] = blankingDistance;
        range_coeff[1] = cellSize;

        double range_min = range_coeff[0];
        // For example, a blanking distance of 0.5 m, a 1.0 m cell and 20 cells give a range axis
        // from 0.5 m to 20.5 m.
        double range_max = range_min + range_coeff[1] * nCells;

        // A single-cell profile gets a different frame type than a multi-cell profile; correlation
        // and amplitude use the same choice.
        int type = (nCells == 1 ? 4 : 6);

        set.rate = sampleRate;

        set.frames[0].setFrame(mode + " Velocity", (short) 1, (short) nLines, type);
        // Velocity is the only frame given processing 1, and it also adds 4; correlation adds only
        // 4, and amplitude adds none.
        set.frames[0].setProcessing((short) 1);
        set.frames[0].addProcessing((short) 4);
        set.frames[0].inputs[0].set("Beam", nCells, orient);

        // Lines are named from 1, so beam index 0 becomes "Beam 1"; one name is set for each of
        // the nLines beams.
        for (bID = 0; bID < nBeams; bID++) {
            set.frames[0].inputs[0].lines[bID].name = "Beam " + (bID + 1);
        }

        // A new coefficient array is allocated before each axis set, so no two frames are handed
        // the same array instance.
        coeff = new double[2];
        coeff[0] = 0.0;
        coeff[1] = 1.0;
        set.frames[0].setXAxes("Range", "m", range_min, range_max, (short) 0, range_coeff);
        // The velocity axis is symmetric about zero; a velocity range of 5 gives limits of -5 and
        // +5 m/s.
        set.frames[0].setYAxes("Velocity", "m/s", -velocityRange, velocityRange, (short) 9, coeff);
        set.frames[0].comment = "";

        set.frames[0].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

        /* correlation */
        set.frames[1].setFrame(mode + " Correlation", (short) 1, (short) nLines, type);
        set.frames[1].setXAxes("Range", "m", range_min, range_max, (short) 0, range_coeff);
        set.frames[1].addProcessing((short) 4);
        coeff = new double[2];
        coeff[0] = 0.0;
        coeff[1] = 1.0;
        set.frames[1].setYAxes("Cor", "%", 0.0, 100.0, (short) 2, coeff);
        set.frames[1].inputs[0].set("Beam", nCells, orient);

        for (bID = 0; bID < nBeams; bID++) {
            set.frames[1].inputs[0].lines[bID].name = "Beam " + (bID + 1);
        }

        set.frames[1].comment = "Percent (100 = full scale)";
        set.frames[1].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

        /* amplitude */
        set.frames[2].setFrame(mode + " Amplitude", (short) 1, (short) nLines, type);
        set.frames[2].setXAxes("Range", "m", range_min, range_max, (short) 0, range_coeff);
        coeff = new double[2];
        coeff[0] = 0.0;
        // Amplitude uses the coefficient pair (0, 0.5) with an axis of 0 to 96 dB.
        coeff[1] = 0.5;
        set.frames[2].setYAxes("Amp", "dB", 0.0, 96.0, (short) 3, coeff);
        set.frames[2].comment = "";
        set.frames[2].inputs[0].set("Beam", nCells, orient);
        for (bID = 0; bID < nBeams; bID++) {
            set.frames[2].inputs[0].lines[bID].name = "Beam " + (bID + 1);
        }
        set.frames[2].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

        /* setup time frame */
        coeff = new double[2];
        coeff[0] = 0.0;
        // The time stamp frame uses a 1e-4 coefficient on its single value.
        coeff[1] = 1.0e-4;
        set.frames[3].setFrame("TimeStamp", (short) 1, (short) 1, 8);
        set.frames[3].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);
        set.frames[3].setXAxes("TimeStamp", "", 0.0, 0.0, (short) 0, coeff);
        set.frames[3].setYAxes("Time", "s", 10.0, 10.0, (short) 7, coeff);
        set.frames[3].inputs[0].set("Time", 1, 0);
        set.frames[3].comment = "Instrument record time stamp (UTC seconds since January 1, 1970)";

        /* sound speed frame */
        coeff = new double[2];
        coeff[0] = 0.0;
        // Sound speed uses a 0.1 coefficient with an axis of 0 to 2000 m/s.
        coeff[1] = 0.1f;
        set.frames[4].setFrame("SpeedOfSound", (short) 1, (short) 1, 8);
        set.frames[4].setDisplayParameter(6);
        set.frames[4].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
        set.frames[4].setYAxes("", "m/s", 0.0, 2.0e3, (short) 4, coeff);
        set.frames[4].inputs[0].set("Speed Of Sound", 1, 0);
        set.frames[4].comment = "";

        /* error frame */
        coeff = new double[2];
        coeff[0] = 0.0;
        coeff[1] = 1.0;
        set.frames[5].setFrame("Error", (short) 1, (short) 1, 0);
        set.frames[5].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
        set.frames[5].setYAxes("", "", 0.0, 255.0, (short) 4, coeff);
        set.frames[5].inputs[0].set("Error", 1, 0);
        // This text is stored as the frame's comment and describes the bits of the error word.
        set.frames[5].comment = "Bits 8-15: Beam error for beams 0-3 (2 bits each), "
                + "Bit 4 = Measurement not finished, "
                + "Bit 2 = Retrieval Underrun, "
                + "Bit 1 = Retrieval Overflow";

        /* status frame */
        coeff = new double[2];
        coeff[0] = 0.0;
        coeff[1] = 1.0;
        set.frames[6].setFrame("Status", (short) 1, (short) 1, 0);
        set.frames[6].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
        set.frames[6].setYAxes("", "", 0.0, 255.0, (short) 4, coeff);
        set.frames[6].inputs[0].set("Error", 1, 0);
        set.frames[6].comment = "Bits 0 - 7: Power level (0 = high - 3 = low), "
                + "Bits 4-5: Wakeup state";

        /* battery frame */
        coeff = new double[2];
        coeff[0] = 0.0;
        // Battery uses a 0.1 coefficient and is plotted from -10 to 20 V.
        coeff[1] = 0.1f;
        set.frames[7].setFrame("Battery", (short) 1, (short) 1, 8);
        set.frames[7].setDisplayParameter(5);

        set.frames[7].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
        set.frames[7].setYAxes("", "V", -10.0, 20.0, (short) 3, coeff);
        set.frames[7].inputs[0].set("Battery", 1, 0);
        set.frames[7].comment = "Battery status";

        // Optional frames start right after the eight fixed ones, and each enabled sensor advances
        // currBlock by one.
        int currBlock = 8;

        /* temperature */
        if (ad2cpCfg.temperature != 0) {
            coeff = new double[2];
            coeff[0] = 0.0;
            coeff[1] = 0.01f;

            set.frames[currBlock].setFrame("Water Temperature",
                    (short) 1,
                    (short) 1,
                    8);

            set.frames[currBlock].setDisplayParameter(5);
            set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
            set.frames[currBlock].setYAxes("", "C", -10.0, 20.0, (short) 3, coeff);
            set.frames[currBlock].inputs[0].set("Water Temperature", 1, 0);
            set.frames[currBlock].comment = "";
            currBlock++;
        }

        /* pressure */
        if (ad2cpCfg.pressure != 0) {
            coeff = new double[2];
            coeff[0] = 0.0;
            // Pressure uses a 1e-4 coefficient over an axis of 0 to 16777216 Bar.
            coeff[1] = 1.0e-4f;
            set.frames[currBlock].setFrame("Pressure", (short) 1, (short) 1, 8);
            set.frames[currBlock].setDisplayParameter(6);
            set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
            set.frames[currBlock].setYAxes("", "Bar", 0.0, 16777216.0, (short) 6, coeff);
            set.frames[currBlock].inputs[0].set("Pressure", 1, 0);
            set.frames[currBlock].comment = "";
            currBlock++;
        }

        /* Heading */
        if (ad2cpCfg.compass != 0) {
            coeff = new double[2];
            coeff[0] = 0.0;
            // Heading uses a 0.1 coefficient over 0 to 360 degrees.
            coeff[1] = 0.1f;
            set.frames[currBlock].setFrame("Heading", (short) 1, (short) 1, 8);
            set.frames[currBlock].setDisplayParameter(6);
            set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
            set.frames[currBlock].setYAxes("", "Degrees", 0.0, 360.0, (short) 4, coeff);
            set.frames[currBlock].inputs[0].set("Heading", 1, 0);
            set.frames[currBlock].comment = "";
            currBlock++;
        }

        /* Pitch and Roll */
        if (ad2cpCfg.tilt != 0) {
            coeff = new double[2];
            coeff[0] = 0.0;
            coeff[1] = 0.1f;
            set.frames[currBlock].setFrame("Pitch", (short) 1, (short) 1, 8);
            set.frames[currBlock].setDisplayParameter(5);
            set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
            set.frames[currBlock].setYAxes("", "Degrees", 0.0, 180.0, (short) 3, coeff);
            set.frames[currBlock].inputs[0].set("Pitch", 1, 0);
            set.frames[currBlock].comment = "";
            currBlock++;

            coeff = new double[2];
            coeff[0] = 0.0;
            coeff[1] = 0.1f;
            set.frames[currBlock].setFrame("Roll", (short) 1, (short) 1, 8);
            set.frames[currBlock].setDisplayParameter(5);
            set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
            set.frames[currBlock].setYAxes("", "Degrees", 0.0, 180.0, (short) 3, coeff);
            set.frames[currBlock].inputs[0].set("Roll", 1, 0);
            set.frames[currBlock].comment = "";
            currBlock++;
        }

        // By this point currBlock equals nblocks, so every frame sized by set.set has been filled.
        return true;
    }

  /**
   * Builds the frame layout (frames, inputs and axes) of a format 2 data set,
   * either current profile or burst, from the instrument configuration.
   */
  protected boolean createFormat2Set(DataBlock.Set set,
    AD2CPData.AD2CP_config_t ad2cpCfg, boolean currentProfile, int nLines)
  {
    // Nineteen frames are always built: velocity, correlation and amplitude at indices 0 to 2,
    // plus sixteen single-value frames at indices 3 to 18. Each enabled sensor adds one frame and
    // tilt adds two (pitch and roll), so a fully equipped configuration needs 24.
    int nblocks = 16 + 3;
    if (ad2cpCfg.pressure != 0)
      ++nblocks;
    if (ad2cpCfg.temperature != 0)
      ++nblocks;
    if (ad2cpCfg.compass != 0)
      ++nblocks;
    if (ad2cpCfg.tilt != 0)
      nblocks += 2;

    float blankingDistance, cellSize, sampleRate, velocityRange;
    int nCells, nBeams;
    String mode;
    String coords;

    if (currentProfile) {
      blankingDistance = ad2cpCfg.cp_blankingDistance;
      cellSize = ad2cpCfg.cp_cellSize;
      nCells = ad2cpCfg.cp_nCells;
      // The rate is pings per averaging interval, floored at 1.0, so a ratio below one still gives
      // 1; for example 240 pings over 60 gives 4.0, and 60 over 120 gives 1.0.
      sampleRate = (float) Math.max(1.0, ad2cpCfg.cp_nPings
        / ad2cpCfg.cp_averagingInterval);
      // The set is named and sized to nblocks before the line count is checked, so a call that
      // later fails still leaves the set renamed and resized.
      set.set("CP", nblocks, true);
      // nBeams equals nLines in both modes, so every beam-naming loop below names exactly as many
      // lines as the frame was given.
      nBeams = nLines;
      velocityRange = ad2cpCfg.cp_velocityRange;
      mode = "CP";
      // Upper-casing makes the coordinate-system comparisons below case-insensitive.
      coords = ad2cpCfg.cp_coordSystem.toUpperCase();
    }
    else {
      blankingDistance = ad2cpCfg.burst_blankingDistance;
      cellSize = ad2cpCfg.burst_cellSize;
      nCells = ad2cpCfg.burst_nCells;
      // A zero burst sample rate is replaced by 0.5 and written back into the configuration
      // object, so the caller's configuration keeps this default after the call.
      if (ad2cpCfg.burst_sampleRate == 0.0)
        ad2cpCfg.burst_sampleRate = 0.5f;
      sampleRate = ad2cpCfg.burst_sampleRate;
      set.set("Burst", nblocks, true);
      nBeams = nLines;
      velocityRange = ad2cpCfg.burst_velocityRange;
      mode = "Burst";
      coords = ad2cpCfg.burst_coordSystem.toUpperCase();
    }

    // A configuration with no lines is rejected here, after the mode's fields were read and the
    // set was already sized.
    if (nLines == 0) {
      errString = "Invalid configuration detected.";
      return (false);
    }

    int fr, orient;
    fr = orient = 0;
    double range_coeff[] = new double[2];
    double coeff[] = new double[2];

    // The range coefficients are an offset of the blanking distance and a step of one cell size.
    // For example, a blanking of 0.5 m, cells of 1.0 m and 20 cells give a range axis from 0.5 m
    // to 20.5 m.
    range_coeff[0] = blankingDistance;
    range_coeff[1] = cellSize;
    double range_min, range_max;
    range_min = range_coeff[0];
    range_max = range_min + (range_coeff[1] * nCells);

    int displayType;
    // A single cell gets display type 4 and a multi-cell profile gets type 6.
    if (nCells == 1)
      displayType = 4;
    else
      displayType = 6;

    set.rate = sampleRate;

    set.frames[0].setFrame(mode + " Velocity", (short) 1, (short) nLines,
      displayType);
    set.frames[0].setProcessing((short) 1);
    set.frames[0].addProcessing((short) 4);
    // Beam labels are used for beam coordinates, for a single line, and for ENU data with fewer
    // than four lines, since the ENU branch writes four line names. For example, "enu" with 3
    // lines is labeled Beam 1 to Beam 3.
    if (coords.equals("BEAM") || nLines == 1 || (nLines < 4 && coords.equals("ENU"))) {
      set.frames[0].inputs[0].set(mode + " Beam", nCells, orient);
      for (int i = 0; i < nBeams; ++i)
        set.frames[0].inputs[0].lines[i].name = "Beam " + (i + 1);
    }
    else if (coords.equals("ENU")) {
      set.frames[0].inputs[0].set(mode + " ENU", nCells, orient);
      set.frames[0].inputs[0].lines[0].name = "East";
      set.frames[0].inputs[0].lines[1].name = "North";
      set.frames[0].inputs[0].lines[2].name = "Up1";
      set.frames[0].inputs[0].lines[3].name = "Up2";
    }
    else {
      // Any coordinate string other than BEAM or ENU lands here. Two lines get X and Y only, three
      // add Z, and four or more split the vertical into Z1 and Z2.
      set.frames[0].inputs[0].set(mode + " XYZ", nCells, orient);
      set.frames[0].inputs[0].lines[0].name = "X";
      set.frames[0].inputs[0].lines[1].name = "Y";
      if (nLines == 3)
        set.frames[0].inputs[0].lines[2].name = "Z";
      if (nLines >= 4) {
        set.frames[0].inputs[0].lines[2].name = "Z1";
        set.frames[0].inputs[0].lines[3].name = "Z2";
      }
    }
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[0].setXAxes("Range", "m", range_min, range_max,
      (short) 0, range_coeff);
    // The velocity axis spans twice the configured range on each side; a velocity range of 2.5 m/s
    // gives an axis from -5 to 5 m/s.
    set.frames[0].setYAxes("Velocity", "m/s", -2 * velocityRange,
      2 * velocityRange, (short) 9, coeff);
    set.frames[0].comment = "";
    set.frames[0].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

    set.frames[1].setFrame(mode + " Correlation", (short) 1, (short) nLines,
      displayType);
    set.frames[1].setXAxes("Range", "m", range_min, range_max,
      (short) 0, range_coeff);
    set.frames[1].addProcessing((short) 4);
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[1].setYAxes("Cor", "%", 0.0, 100.0,
      (short) 2, coeff);
    // Correlation and amplitude are always labeled per beam, whatever the coordinate system,
    // unlike the velocity frame.
    set.frames[1].inputs[0].set(mode + " Beam", nCells, orient);
    for (int i = 0; i < nBeams; ++i)
      set.frames[1].inputs[0].lines[i].name = "Beam " + (i + 1);
    set.frames[1].comment = "Percent (100 = full scale)";
    set.frames[1].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

    set.frames[2].setFrame(mode + " Amplitude", (short) 1, (short) nLines,
      displayType);
    set.frames[2].setXAxes("Range", "m", range_min, range_max,
      (short) 0, range_coeff);
    coeff = new double[2];
    coeff[0] = 0.0;
    // At 0.5 dB per count, a count of 192 maps to 96 dB, the top of the amplitude axis.
    coeff[1] = 0.5;
    set.frames[2].setYAxes("Amp", "dB", 0.0, 96.0,
      (short) 2, coeff);
    set.frames[2].comment = "";
    set.frames[2].inputs[0].set(mode + " Beam", nCells, orient);
    for (int i = 0; i < nBeams; ++i)
      set.frames[2].inputs[0].lines[i].name = "Beam " + (i + 1);
    set.frames[2].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

    // From here fr indexes frames in sequence. Each later block increments it before filling, so
    // the order of the blocks fixes each frame's index.
    fr = 3;
    coeff = new double[2];
    coeff[0] = 0.0;
    // A scale of 0.0001 per count means 12345 counts read as 1.2345 s.
    coeff[1] = .0001;
    set.frames[fr].setFrame("TimeStamp", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);
    set.frames[fr].setXAxes("TimeStamp", "", 0.0, 0.0,
      (short) 0, coeff);
    set.frames[fr].setYAxes("Time", "s", 10.0, 10.0,
      (short) 7, coeff);
    set.frames[fr].inputs[0].set("Time", 1, orient);
    set.frames[fr].comment = "Instrument timestamp (UTC seconds since January 1, 1970)";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("MatlabTimeStamp", (short) 1, (short) 1, 0);
    set.frames[fr].setXAxes("MatlabTimeStamp", "", 0.0, 0.0,
      (short) 0, coeff);
    set.frames[fr].setYAxes("Time", "days", 10.0, 10.0,
      (short) 10, coeff);
    set.frames[fr].inputs[0].set("Time", 1, orient);
    set.frames[fr].comment = "Instrument timestamp (Matlab serial date number)";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("SerialNumber", (short) 1, (short) 1, 0);
    set.frames[fr].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);
    set.frames[fr].setXAxes("SerialNumber", "", 0.0, 0.0,
      (short) 0, coeff);
    set.frames[fr].setYAxes("SerialNumber", "", 0.0, -1.0,
      (short) 6, coeff);
    set.frames[fr].inputs[0].set("Serial Number", 1, orient);
    set.frames[fr].comment = "Instrument serial number";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 0.1f;
    set.frames[fr].setFrame("SpeedOfSound", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(6);
    // At 0.1 m/s per count, the 2000 m/s axis top corresponds to 20000 counts.
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "m/s", 0.0, 2000.0,
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Speed Of Sound", 1, orient);
    set.frames[fr].comment = "";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("Error", (short) 1, (short) 1, 0);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    // The upper bound is the largest 16-bit count times the scale. With a scale of 1 it is 65535,
    // and for the 0.001 scales below it is about 65.535.
    set.frames[fr].setYAxes("", "", 0.0, 0xFFFF * coeff[1],
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Error", 1, orient);
    set.frames[fr].comment = "Bits 8-15: Beam error for beams 0-3 (2 bits each)"
      + ", Bit 4 = Measurement not finished"
      + ", Bit 2 = Retrieval Underrun"
      + ", Bit 1 = Retrieval Overflow";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("Status", (short) 1, (short) 1, 0);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "", 0.0, 0xFFFF * coeff[1],
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Error", 1, orient);
    set.frames[fr].comment = "Bits 0 - 7: Power level (0 = high - 3 = low)"
      + ", Bits 4-5: Wakeup state";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    // Cell size, blanking and velocity range share a 0.001 scale, so their axes top out near
    // 65.535 for a full 16-bit count.
    coeff[1] = 0.001f;
    set.frames[fr].setFrame("Cell Size", (short) 1, (short) 1, 0);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "m", 0.0, 0xFFFF * coeff[1],
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Cell size", 1, orient);
    set.frames[fr].comment = "Cell Size";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 0.001f;
    set.frames[fr].setFrame("Blanking", (short) 1, (short) 1, 0);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "m", 0.0, 0xFFFF * coeff[1],
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Blanking", 1, orient);
    set.frames[fr].comment = "Blanking";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 0.001f;
    set.frames[fr].setFrame("Velocity Range", (short) 1, (short) 1, 0);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "m", 0.0, 0xFFFF * coeff[1],
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Velocity Range", 1, orient);
    set.frames[fr].comment = "Velocity Range";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 0.1f;
    set.frames[fr].setFrame("Battery", (short) 1, (short) 1, 8);
    // At 0.1 V per count, the 1000 V axis top corresponds to 10000 counts.
    set.frames[fr].setDisplayParameter(5);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "V", 0.0, 1000.0,
      (short) 3, coeff);
    set.frames[fr].inputs[0].set("Battery", 1, orient);
    set.frames[fr].comment = "Battery status";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("Magnetometer", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(5);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "", -10.0, 20.0,
      (short) 3, coeff);
    // The magnetometer input carries three values, one per axis, as does the accelerometer below.
    set.frames[fr].inputs[0].set("Magnetometer (X:Y:Z)", 3, orient);
    set.frames[fr].comment = "Magnetometer reading in last measurement interval (X:Y:Z)";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0f / 16384.0f;      // 1 LSB = 1/16384 g
    set.frames[fr].setFrame("Accelerometer", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(5);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "g", -10.0, 10.0,
      (short) 3, coeff);
    set.frames[fr].inputs[0].set("Accelerometer (X:Y:Z)", 3, orient);
    set.frames[fr].comment = "Accelerometer reading in last measurement interval (X:Y:Z)";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    // At 1/10000 m/s per count, the 10 m/s axis top corresponds to 100000 counts.
    coeff[1] = 1.0f / 10000.0f;
    set.frames[fr].setFrame("Ambiguity Velocity", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(5);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "m/s", 0.0, 10.0,
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Ambiguity velocity", 1, orient);
    set.frames[fr].comment = "Ambiguity velocity for HR (pulse coherent) " +
      "measurements, corrected for sound velocity";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("Transmit Energy", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(5);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "", 0.0, 100.0,
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Transmit Energy", 1, orient);
    set.frames[fr].comment = "Transmit Energy";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("Power Level", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(5);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "dB", 0.0, 100.0,
      (short) 1, coeff);
    set.frames[fr].inputs[0].set("Power Level", 1, orient);
    set.frames[fr].comment = "Transmit Power Level";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("Physical beam", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(2);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "", 0.0, 6.0,
      (short) 1, coeff);
    // The physical beam input holds five values, each on a 0 to 6 axis.
    set.frames[fr].inputs[0].set("Physical Beam ", 5, orient);
    set.frames[fr].comment = "Physical beam corresponding to each data set";

    // Optional frames are appended after index 18 in a fixed order: temperature, pressure,
    // heading, pitch, roll. Their indices therefore depend on which flags are set; pressure alone
    // lands at 19, but with temperature also enabled it moves to 20. The nblocks sum at the top
    // must stay in step with these blocks.
    if (ad2cpCfg.temperature != 0) {
      ++fr;
      coeff = new double[2];
      coeff[0] = 0.0;
      // At 0.01 C per count, 2500 counts read as 25 C.
      coeff[1] = 0.01f;
      set.frames[fr].setFrame("Water Temperature", (short) 1, (short) 1, 8);
      set.frames[fr].setDisplayParameter(5);
      set.frames[fr].setXAxes("", "", 0.0, 0.0,
        (short) 0, coeff);
      set.frames[fr].setYAxes("", "C", -10.0, 50.0,
        (short) 3, coeff);
      set.frames[fr].inputs[0].set("Water Temperature", 1, orient);
      set.frames[fr].comment = "";
    }

    if (ad2cpCfg.pressure != 0) {
      ++fr;
      coeff = new double[2];
      coeff[0] = 0.0;
      coeff[1] = 0.001f;
      set.frames[fr].setFrame("Pressure", (short) 1, (short) 1, 8);
      set.frames[fr].setDisplayParameter(9);
      set.frames[fr].setXAxes("", "", 0.0, 0.0,
        (short) 0, coeff);
      // The pressure bound spans a 24-bit count: 0x1000000 times 0.001 gives about 16777 dBar.
      set.frames[fr].setYAxes("", "dBar", 0.0, 0x1000000 * coeff[1],
        (short) 6, coeff);
      set.frames[fr].inputs[0].set("Pressure", 1, orient);
      set.frames[fr].comment = "";
    }

    if (ad2cpCfg.compass != 0) {
      ++fr;
      coeff = new double[2];
      coeff[0] = 0.0;
      coeff[1] = 0.1f;
      set.frames[fr].setFrame("Heading", (short) 1, (short) 1, 8);
      set.frames[fr].setDisplayParameter(6);
      set.frames[fr].setXAxes("", "", 0.0, 0.0,
        (short) 0, coeff);
      set.frames[fr].setYAxes("", "Degrees", 0.0, 360.0,
        (short) 4, coeff);
      set.frames[fr].inputs[0].set("Heading", 1, orient);
      set.frames[fr].comment = "";
    }

    // Tilt fills two frames, pitch then roll, matching the two it added to nblocks.
    if (ad2cpCfg.tilt != 0) {
      ++fr;
      coeff = new double[2];
      coeff[0] = 0.0;
      coeff[1] = 0.1f;
      set.frames[fr].setFrame("Pitch", (short) 1, (short) 1, 8);
      set.frames[fr].setDisplayParameter(5);
      set.frames[fr].setXAxes("", "", 0.0, 0.0,
        (short) 0, coeff);
      set.frames[fr].setYAxes("", "Degrees", 0.0, 180.0,
        (short) 3, coeff);
      set.frames[fr].inputs[0].set("Pitch", 1, orient);
      set.frames[fr].comment = "";

      ++fr;
      coeff = new double[2];
      coeff[0] = 0.0;
      coeff[1] = 0.1f;
      set.frames[fr].setFrame("Roll", (short) 1, (short) 1, 8);
      set.frames[fr].setDisplayParameter(5);
      set.frames[fr].setXAxes("", "", 0.0, 0.0,
        (short) 0, coeff);
      set.frames[fr].setYAxes("", "Degrees", 0.0, 180.0,
        (short) 3, coeff);
      set.frames[fr].inputs[0].set("Roll", 1, orient);
      set.frames[fr].comment = "";
    }

    // On success, every frame from index 0 to nblocks - 1 has been filled.
    return (true);
  }


    /**
     * Create an empty set of data to hold the information for the new sets.
     *
     * @param set location to place the data
     * @param ad2cpCfg sensor set up information for the ensemble type
     * @param cp_enabled true if the cp data is enabled
     * @param nBeams number of beams reported in the current data set (1-4).
     * @return false if there was a configuration error
     */
    protected boolean createFormat3Set(DataBlock.Set set,
            AD2CPData.AD2CP_config_t ad2cpCfg, boolean cp_enabled, int nBeams) {
        int i, j;
        String mode;
        String coord_system;
        float blanking_distance;
        float cell_size;
        float velocity_range;
        int nCells;
        float sample_rate;
        // The 22 base frames are the three profile frames plus the nineteen scalar frames filled
        // below, from TimeStamp through Ensemble Count.
        int nblocks = 22;
        double[] coeff = new double[2];
        double[] range_coeff = new double[2];

        // Each optional sensor adds frames here. They must match the conditional blocks at the end
        // of the method, which write frames in the order temperature, pressure, compass, tilt.
        // With every option on, the count is 22 + 1 + 1 + 1 + 2 = 27.
        if (ad2cpCfg.pressure != 0) {
            nblocks++;
        }
        if (ad2cpCfg.temperature != 0) {
            nblocks++;
        }
        if (ad2cpCfg.compass != 0) {
            nblocks++;
        }
        // Tilt counts twice because it produces two frames, Pitch and Roll.
        if (ad2cpCfg.tilt != 0) {
            nblocks += 2;
        }

        if (cp_enabled){
            mode = "CP";
            blanking_distance = ad2cpCfg.cp_blankingDistance;
            cell_size = ad2cpCfg.cp_cellSize;
            velocity_range = ad2cpCfg.cp_velocityRange;
            nCells = ad2cpCfg.cp_nCells;

            // Both values must be non-zero, which prevents division by zero. For example, 8 pings
            // over an interval of 4 gives 2. Any ratio below 1 is raised to 1.
            if (ad2cpCfg.cp_averagingInterval != 0 && ad2cpCfg.cp_nPings != 0){
                sample_rate = (float)Math.max(1.0, ad2cpCfg.cp_nPings/ad2cpCfg.cp_averagingInterval);
            } else {
                sample_rate = 1f;
            }

            // The set is configured with its mode name and the frame count before any frame is
            // filled below.
            set.set("CP", nblocks, true);
            // The string is upper-cased so the "BEAM" and "ENU" comparisons below ignore the case
            // the configuration used.
            coord_system = ad2cpCfg.cp_coordSystem.toUpperCase();
        }else{
            mode = "Burst";
            blanking_distance = ad2cpCfg.burst_blankingDistance;
            cell_size = ad2cpCfg.burst_cellSize;
            velocity_range = ad2cpCfg.burst_velocityRange;
            nCells = ad2cpCfg.burst_nCells;
            // A zero burst rate is replaced by 0.5 in the configuration object itself. The
            // caller's configuration therefore keeps the new value, and later calls find it
            // non-zero.
            if (ad2cpCfg.burst_sampleRate == 0){
                ad2cpCfg.burst_sampleRate = .5f;
            }
            sample_rate = ad2cpCfg.burst_sampleRate;

            set.set("Burst", nblocks, true);
            coord_system = ad2cpCfg.burst_coordSystem.toUpperCase();
        }

        //Create 3 frames per burst  in this data set.  One for velocity, one
        //for correlation, and one for amplitude.
        if (nBeams == 0){
            // The check comes after set.set has already run, so on failure the set has its mode
            // and frame count but no frames are filled.
            errString = "Invalid configuration detected.";
            return false;
        }

        int orient = 0;
        orient = 0;

        // The range axis starts at the blanking distance and steps by one cell size per bin.
        range_coeff[0] = blanking_distance;

        range_coeff[1] = cell_size;

        double range_min = range_coeff[0];

        // For example, a blanking of 0.5 m, a cell size of 1.0 m and 20 cells give a range axis
        // from 0.5 m to 20.5 m.
        double range_max = range_min + (range_coeff[1] * nCells);

        int displayType = 6;
        // A single cell uses display type 4 instead of the profile display type 6.
        if (nCells == 1) {
            displayType = 4;
        }

        i = 0;
        set.rate = sample_rate;
        // The velocity frame carries one line per reported beam. The branch below only chooses the
        // names for those lines.
        set.frames[i].setFrame(mode + " Velocity", (short)1, (short)nBeams, displayType);
        set.frames[i].setProcessing((short) 1);
        set.frames[i].addProcessing((short) 4);
        // Beam names are used for BEAM coordinates, for a single beam, and for ENU with fewer than
        // four beams. For example, ENU with 3 beams gets Beam 1 to Beam 3.
        if ((coord_system.equals("BEAM")) || (nBeams == 1) ||
                ((nBeams < 4) && coord_system.equals("ENU"))) {
            set.frames[i].inputs[0].set(mode +
                    " Beam", nCells, orient);
            for (j = 0; j < nBeams; j++) {
                set.frames[i].inputs[0].lines[j].name = "Beam " + (j + 1);
            }
        } else if (coord_system.equals("ENU")) {
            // This branch is reached only for ENU with at least four beams, which is why all four
            // lines can be named safely.
            set.frames[i].inputs[0].set(mode +
                    " ENU", nCells, orient);
            set.frames[i].inputs[0].lines[0].name = "Earth";
            set.frames[i].inputs[0].lines[1].name = "North";
            set.frames[i].inputs[0].lines[2].name = "Up1";
            set.frames[i].inputs[0].lines[3].name = "Up2";
        } else {
            // Any coordinate string other than BEAM or ENU lands here. Two beams name only X and
            // Y, three add Z, and four or more name Z1 and Z2.
            set.frames[i].inputs[0].set(mode +
                    " XYZ", nCells, orient);
            set.frames[i].inputs[0].lines[0].name = "X";
            set.frames[i].inputs[0].lines[1].name = "Y";
            if (nBeams == 3){
                set.frames[i].inputs[0].lines[2].name = "Z";
            }
            if (nBeams >= 4){
                set.frames[i].inputs[0].lines[2].name = "Z1";
                set.frames[i].inputs[0].lines[3].name = "Z2";
            }
        }

        // A new two-element coefficient array is built for every frame. If a frame keeps the array
        // it is given, reusing one array would change the earlier frames too.
        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1.;

        // The three profile frames share range_coeff, the blanking distance and cell size pair,
        // and the same min/max range limits.
        set.frames[i].setXAxes("Range", "m", range_min, range_max,
                (short) 0, range_coeff);

        // The velocity axis spans twice the configured velocity range in each direction. For
        // example, a range of 2.5 m/s gives an axis from -5 m/s to 5 m/s.
        set.frames[i].setYAxes("Velocity", "m/s", -2f * velocity_range,
                 2f * velocity_range, (short) 9, coeff);

        set.frames[i].comment = "";

        set.frames[i].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);


        i++;
        // The correlation frame is always labelled per beam, whatever the coordinate system,
        // unlike the velocity frame.
        set.frames[i].setFrame(mode + " Correlation", (short) 1, (short) nBeams,
                displayType);
        set.frames[i].setXAxes("Range", "m", range_min, range_max,
                (short) 0, range_coeff);
        set.frames[i].addProcessing((short) 4);

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1.;

        set.frames[i].setYAxes("Cor", "%", 0.0, 100.0, (short) 2,
                coeff);

        // There are nBeams lines, one per beam, and nCells bins on each line.
        set.frames[i].inputs[0].set(mode + " Beam", nCells, orient);
        for (j = 0; j < nBeams; j++) {
            set.frames[i].inputs[0].lines[j].name = "Beam " + (j + 1);
        }

        set.frames[i].comment = "Percent (100 = full scale)";
        set.frames[i].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);


        i++;
        set.frames[i].setFrame(mode + " Amplitude", (short) 1, (short) nBeams,
                displayType);

        set.frames[i].setXAxes("Range", "m", range_min, range_max,
                (short) 0, range_coeff);

        coeff = new double[2];

        coeff[0] = 0.;

        // The second coefficient works as the per-count factor. Here each count is 0.5 dB, so the
        // 0 to 96 dB axis covers raw values 0 to 192.
        coeff[1] = .5;

        set.frames[i].setYAxes("Amp", "dB", 0.0, 96.0, (short) 2,
                coeff);

        set.frames[i].comment = "";

        set.frames[i].inputs[0].set(mode + " Beam", nCells, orient);
        for (j = 0; j < nBeams; j++) {
            set.frames[i].inputs[0].lines[j].name = "Beam " + (j + 1);
        }

        set.frames[i].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

        // time stamp
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // Each timestamp count is 0.0001 s under the same per-count pattern.
        coeff[1] = .0001;

        // The scalar frames from here on use one input with zero bins, so each holds a single
        // value per ensemble instead of a profile.
        set.frames[i].setFrame("TimeStamp", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);

        set.frames[i].setXAxes("TimeStamp", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("Time", "s",
                10.0, 10.0,
                (short) 7, coeff);

        set.frames[i].inputs[0].set("Time", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Instrument timestamp (UTC seconds since January 1, 1970)";


        // matlab time stamp
        i++;
        coeff = new double[2];
        coeff[0] = 0.;
        coeff[1] = 1.;
        // The Matlab time frame uses day units with a per-count factor of 1.
        set.frames[i].setFrame("MatlabTimeStamp", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setXAxes("MatlabTimeStamp", "", 0.0, 0.0,
                (short) 0, coeff);

        set.frames[i].setYAxes("Time", "days",
                10.0, 10.0,
                (short) 10, coeff);

        set.frames[i].inputs[0].set("Time", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Instrument timestamp (Matlab serial date number)";

        // load the serial number
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1.;

        set.frames[i].setFrame("SerialNumber", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);

        set.frames[i].setXAxes("SerialNumber", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("SerialNumber", "",
                0, -1f,
                (short) 6, coeff);

        set.frames[i].inputs[0].set("Serial Number", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Instrument serial number";
        
        //Speed of sound
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The speed of sound is 0.1 m/s per count, shown on an axis from 0 to 2000 m/s.
        coeff[1] = .1F;

        set.frames[i].setFrame("SpeedOfSound", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(6);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "m/s",
                0f, 2000f,
                (short) 4, coeff);

        set.frames[i].inputs[0].set("Speed Of Sound", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "";


        //Error flags
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1f;

        set.frames[i].setFrame("Error", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        // With a factor of 1, the axis spans every value of a 16-bit field, 0 to 65535.
        set.frames[i].setYAxes("", "",
                0f, coeff[1]*65535f, //highest integer value of the bits
                (short) 6, coeff);

        set.frames[i].inputs[0].set("Error", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Bits 8-15: Beam error for beams 0-3 (2 bits each), Bit 4 = Measurement not finished, Bit 2 = Retrieval Underrun, Bit 1 = Retrieval Overflow";


        //Status flags
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1f;

        set.frames[i].setFrame("Status", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        // The status frame copies the error frame's 16-bit axis layout.
        set.frames[i].setYAxes("", "",
                0f, coeff[1]*65535f, //highest integer value of the bits
                (short) 6, coeff);

        set.frames[i].inputs[0].set("Error", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Bits 0 - 7: Power level (0 = high - 3 = low), Bits 4-5: Wakeup state";

        //Cell size
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // With a factor of 0.001 m per count, the cell size axis ends at 65.535 m.
        coeff[1] = .001f;

        set.frames[i].setFrame("Cell Size", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "m",
                0f, coeff[1]*65535f, //highest integer value of 2 bytes
                (short) 4, coeff);

        set.frames[i].inputs[0].set("Cell size", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Cell Size";

        //Blanking
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The blanking frame uses the same 0.001-per-count scaling and 65.535 m ceiling as the
        // cell size frame.
        coeff[1] = .001f;

        set.frames[i].setFrame("Blanking", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "m",
                0f, coeff[1]*65535f, //highest integer value of 2 bytes
                (short) 4, coeff);

        set.frames[i].inputs[0].set("Blanking", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Blanking";


        //Velocity Range
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The velocity range frame repeats the 0.001-per-count, 16-bit scaling of the two frames
        // before it.
        coeff[1] = .001f;

        set.frames[i].setFrame("Velocity Range", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "m",
                0f, coeff[1]*65535f, //highest integer value of 2 bytes
                (short) 4, coeff);

        set.frames[i].inputs[0].set("Velocity Range", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Velocity Range";


        //Battery Voltage
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The battery reading is 0.1 V per count.
        coeff[1] = .1f;

        set.frames[i].setFrame("Battery", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "V",
                0f, 1000f,
                (short) 3, coeff);

        set.frames[i].inputs[0].set("Battery", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Battery status";

        //Magnetometer XYZ
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1;

        set.frames[i].setFrame("Magnetometer", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "",
                -10, 20f,
                (short) 3, coeff);

        // The input has three lines, one each for X, Y and Z, in a single frame.
        set.frames[i].inputs[0].set("Magnetometer (X:Y:Z)", 3, 0); //3 lines, zero bins

        set.frames[i].comment =
                "Magnetometer reading in last measurement interval (X:Y:Z)";

        //Accelerometer XYZ
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // With 1/16384 per count, a raw reading of 16384 maps to 1.0.
        coeff[1] = 6.103515625E-005f; //1/(2^14)

        set.frames[i].setFrame("Accelerometer", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "",
                -10, 20f,
                (short) 3, coeff);

        // The accelerometer frame keeps the magnetometer's three-line layout and axis limits,
        // changing only the per-count factor.
        set.frames[i].inputs[0].set("Accelerometer (X:Y:Z)", 3, 0); //3 lines, zero bins

        set.frames[i].comment =
                "Accelerometer reading in last measurement interval (X:Y:Z)";


        //Ambiguity Velocity
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The ambiguity velocity is 0.0001 m/s per count, shown from 0 to 10 m/s.
        coeff[1] = 1.0E-4f;

        set.frames[i].setFrame("Ambiguity Velocity", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "m/s",
                0f, 10f,
                (short) 4, coeff);

        set.frames[i].inputs[0].set("Ambiguity velocity", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Ambiguity velocity for HR (pulse coherent) measurements, corrected for sound velocity";

        //Transmit Energy
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // Transmit energy is left unscaled and shown from 0 to 100.
        coeff[1] = 1f;

        set.frames[i].setFrame("Transmit Energy", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "",
                0f, 100f,
                (short) 4, coeff);

        set.frames[i].inputs[0].set("Transmit Energy", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Transmit Energy";


        //Power Level
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The power level is also unscaled, shown in dB from 0 to 100.
        coeff[1] = 1f;

        set.frames[i].setFrame("Power Level", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "dB",
                0f, 100f,
                (short) 1, coeff);

        set.frames[i].inputs[0].set("Power Level", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Transmit Power Level";


        //Corresponding beams
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1f;

        set.frames[i].setFrame("Physical beam", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(2);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "",
                0f, 6f,
                (short) 1, coeff);

        // The input always has four lines, one per beam slot, even when nBeams is smaller.
        set.frames[i].inputs[0].set("Physical Beam ", 4, 0); //4 lines, zero bins

        set.frames[i].comment =
                "Physical beam corresponding to each data set";

        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The magnetometer temperature is 0.001 °C per count, while the RTC temperature below is
        // 0.01 °C per count. Both share the -10 to 50 °C axis.
        coeff[1] = .001;

        set.frames[i].setFrame("Magnetometer Temperature", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "C",
                -10f, 50f,
                (short) 3, coeff);

        set.frames[i].inputs[0].set("Magnetometer Temperature", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "";


        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = .01;

        set.frames[i].setFrame("RTC Temperature", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "C",
                -10f, 50f,
                (short) 3, coeff);

        set.frames[i].inputs[0].set("RTC Temperature", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Real time clock temperature";

        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1f;

        set.frames[i].setFrame("Ensemble Count", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        // The upper limit of 4e9 sits near the maximum of an unsigned 32-bit counter.
        set.frames[i].setYAxes("", "",
                0, 4e9,
                (short) 6, coeff);

        set.frames[i].inputs[0].set("Ensemble Count", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "";
        // At this point i is 22, matching the base count. Each optional block below advances i
        // only when its sensor is on, so the filled frames stay contiguous.
        i++;

        // The water temperature is 0.01 °C per count.
        if (ad2cpCfg.temperature != 0){
            coeff = new double[2];
            coeff[0] = 0f;
            coeff[1] = .01f;

            set.frames[i].setFrame("Water Temperature", (short) 1, (short) 1, 8); //1 line, 1 input

            set.frames[i].setDisplayParameter(5);

            set.frames[i].setXAxes("", "", 0.0, 0.0,
                    (short) 0, coeff);


            set.frames[i].setYAxes("", "C",
                    -10f, 50f,
                    (short) 3, coeff);

            set.frames[i].inputs[0].set("Water Temperature", 1, 0); //1 line, zero bins

            set.frames[i].comment =
                    "";
            i++;            
        }

        if (ad2cpCfg.pressure != 0){
            coeff = new double[2];
            coeff[0] = 0f;
            coeff[1] = .001f;

            set.frames[i].setFrame("Pressure", (short) 1, (short) 1, 8); //1 line, 1 input

            set.frames[i].setDisplayParameter(9);

            set.frames[i].setXAxes("", "", 0.0, 0.0,
                    (short) 0, coeff);


            // The axis ends at 16777216 × 0.001, which is 16777.216 dBar.
            set.frames[i].setYAxes("", "dBar",
                    0f, 16777216.0*coeff[1],
                    (short) 6, coeff); //range of a 24 bit integer

            set.frames[i].inputs[0].set("Pressure", 1, 0); //1 line, zero bins

            set.frames[i].comment =
                    "";
            i++;            
        }

        if (ad2cpCfg.compass != 0){
            coeff = new double[2];
            coeff[0] = 0f;
            coeff[1] = .01f;

            // The heading is 0.01 degrees per count, shown from 0 to 360.
            set.frames[i].setFrame("Heading", (short) 1, (short) 1, 8); //1 line, 1 input

            set.frames[i].setDisplayParameter(6);

            set.frames[i].setXAxes("", "", 0.0, 0.0,
                    (short) 0, coeff);


            set.frames[i].setYAxes("", "Degrees",
                    0f, 360f,
                    (short) 4, coeff);

            set.frames[i].inputs[0].set("Heading", 1, 0); //1 line, zero bins

            set.frames[i].comment =
                    "";
            i++;            
        }

        // This block writes two frames, which matches the +2 added to nblocks for tilt.
        if (ad2cpCfg.tilt != 0){
            coeff = new double[2];
            coeff[0] = 0f;
            coeff[1] = .01f;

            set.frames[i].setFrame("Pitch", (short) 1, (short) 1, 8); //1 line, 1 input

            set.frames[i].setDisplayParameter(5);

            set.frames[i].setXAxes("", "", 0.0, 0.0,
                    (short) 0, coeff);


            set.frames[i].setYAxes("", "Degrees",
                    0f, 180f,
                    (short) 3, coeff);

            set.frames[i].inputs[0].set("Pitch", 1, 0); //1 line, zero bins

            set.frames[i].comment =
                    "";
            i++;            
  
            coeff = new double[2];
            coeff[0] = 0f;
            coeff[1] = .01f;

            // The roll frame reuses the pitch scaling of 0.01 degrees per count over 0 to 180.
            set.frames[i].setFrame("Roll", (short) 1, (short) 1, 8); //1 line, 1 input

            set.frames[i].setDisplayParameter(5);

            set.frames[i].setXAxes("", "", 0.0, 0.0,
                    (short) 0, coeff);


            set.frames[i].setYAxes("", "Degrees",
                    0f, 180f,
                    (short) 3, coeff);

            set.frames[i].inputs[0].set("Roll", 1, 0); //1 line, zero bins

            set.frames[i].comment =
                    "";
            i++;            
        }
        // On success, i now equals nblocks, so every frame that set.set allowed for has been
        // filled.
        return true;
    }

   /**
    * Builds the frame layout for a bottom-track data set.
    *
    * @param set - the current Set
    * @return true if the frames were created, false if the configuration is invalid
    */
   protected boolean createBottomTrackFormat1Set(DataBlock.Set set, AD2CPData.AD2CP_config_t ad2cpCfg, boolean currentProfile, int nLines) {
	  float blankingDistance, cellSize, sampleRate,  velocityRange;
	  // Counts the 21 frames that are always filled below, from velocity through ensemble count;
	  // each enabled sensor then adds its own frames, so the total equals the final value of fr.
	  // For example, with temperature and tilt on and the rest off, this gives 21 + 1 + 2 = 24.
	  int nblocks = 21;
	  int nCells, nBeams;
	  String coords;
	  String mode;
	  // Passed as the third argument of every inputs[0].set call for the beam-based frames; it is
	  // never changed here.
	  int orient = 0;

	  if (ad2cpCfg.pressure != 0)
		 nblocks+=1;
	  if (ad2cpCfg.temperature != 0)
		 nblocks+=1;
	  if (ad2cpCfg.compass != 0)
		 nblocks+=1;
	  if (ad2cpCfg.tilt != 0)
		 nblocks+=2;


	  // Both branches fix nCells at 1, so only one range cell is described, whichever part of the
	  // configuration is used.
	  if (currentProfile) {
		 blankingDistance = ad2cpCfg.cp_blankingDistance;
		 cellSize = ad2cpCfg.cp_cellSize;
		 nCells = 1;
		 // Pings per averaging interval, with 1 as the floor: 4 pings over an interval of 2 gives
		 // a rate of 2, and any ratio below 1 gives 1.
		 sampleRate = (float) Math.max(1.0,ad2cpCfg.cp_nPings/ad2cpCfg.cp_averagingInterval);
		 // Names the set and passes nblocks as its frame count before any frame is filled, so this
		 // count and the frames filled below have to stay in step.
		 set.set("CP Bottom Track", nblocks, true);
		 nBeams = nLines;
		 velocityRange = ad2cpCfg.cp_velocityRange;
		 mode = "BT";
		 // Upper-casing lets the coordinate tests below match BEAM and ENU whatever case the
		 // configuration uses.
		 coords = ad2cpCfg.cp_coordSystem.toUpperCase();
	  } else {
		 blankingDistance = ad2cpCfg.burst_blankingDistance;
		 cellSize = ad2cpCfg.burst_cellSize;
		 nCells = 1;
		 // A zero burst rate is replaced by 0.5 in the configuration object itself, so later
		 // readers of ad2cpCfg see 0.5 rather than 0.
		 if (ad2cpCfg.burst_sampleRate == 0)
			ad2cpCfg.burst_sampleRate = .5f;
		 sampleRate = ad2cpCfg.burst_sampleRate;
		 set.set("Burst Bottom Track", nblocks, true);
		 nBeams = nLines;
		 velocityRange = ad2cpCfg.burst_velocityRange;
		 mode = "BT";
		 coords = ad2cpCfg.burst_coordSystem.toUpperCase();
	  }

	  // Reached after set.set, so when this returns false the set has already been named and given
	  // nblocks; the caller gets false and the message in errString.
	  if (nLines == 0) {
		 errString = "Invalid configuration detected.";
		 return false;
	  }

	  double range_coeff[] = new double[2];
	  double coeff[] = new double[2];

	  // Set the coefficients
	  range_coeff[0] = blankingDistance;
	  range_coeff[1] = cellSize;

	  // The plotted range starts at the blanking distance and spans nCells cells; with a blanking
	  // distance of 0.5 m and a cell size of 2 m, this gives 0.5 to 2.5 m.
	  double range_min = range_coeff[0];
	  double range_max = range_min + (range_coeff[1]*nCells);

	  // Set the display type
	  int displayType;
	  // Since nCells is 1 in both branches, display type 4 is the one chosen here.
	  if (nCells == 1) displayType = 4;
	  else displayType = 6;

	  set.rate = sampleRate;

	  // Running index into set.frames; each block fills frames[fr] and then advances it, so the
	  // order of the blocks fixes each frame's position.
	  int fr = 0; // Frame number

	  // Bottom track velocity
	  set.frames[fr].setFrame((new String(mode + " Velocity")), (short) 1, (short) nLines,
			displayType);
	  set.frames[fr].setProcessing((short) 1);
	  set.frames[fr].addProcessing((short) 4);

	  // Set the input description
	  if (coords.equals("BEAM") || nLines == 1 || (nLines < 4 && coords.equals("ENU"))) {
		 // Beam naming is used for BEAM, for a single line, and for ENU with fewer than four
		 // lines, since the ENU names below need four lines; for example, ENU with 3 lines gives
		 // Beam 1 to Beam 3.
		 set.frames[fr].inputs[0].set((new String(mode + " Beam")), nCells, orient);
		 for (int i = 0; i < nBeams; i++) {
			set.frames[fr].inputs[0].lines[i].name = ("Beam " + (i + 1));
		 }
	  } else if (coords.equals("ENU")) {
		 // Only the first four lines are named here, even if nLines is larger.
		 set.frames[fr].inputs[0].set((new String(mode + " ENU")), nCells, orient);
		 set.frames[fr].inputs[0].lines[0].name = "Earth";
		 set.frames[fr].inputs[0].lines[1].name = "North";
		 set.frames[fr].inputs[0].lines[2].name = "Up1";
		 set.frames[fr].inputs[0].lines[3].name = "Up2";
	  } else {
		 // Any coordinate system other than BEAM or ENU lands here: X and Y are always named, then
		 // Z for three lines, or Z1 and Z2 for four or more; with two lines only X and Y are
		 // named.
		 set.frames[fr].inputs[0].set((new String(mode + " XYZ")), nCells, orient);
		 set.frames[fr].inputs[0].lines[0].name = "X";
		 set.frames[fr].inputs[0].lines[1].name = "Y";
		 if (nLines == 3)
			set.frames[fr].inputs[0].lines[2].name = "Z";
		 if (nLines >= 4) {
			set.frames[fr].inputs[0].lines[2].name = "Z1";
			set.frames[fr].inputs[0].lines[3].name = "Z2";
		 }
	  }

	  // A new array is made for each frame, so arrays already passed to earlier frames are not
	  // overwritten by the next frame's values.
	  coeff = new double[2];
	  coeff[0] = 0;
	  coeff[1] = 1.;

	  // X uses the range coefficients and limits from above; Y spans twice the configured velocity
	  // range each way, so a range of 5 gives -10 to 10 m/s.
	  set.frames[fr].setXAxes("Range", "m", range_min, range_max, (short) 0, range_coeff);
	  set.frames[fr].setYAxes("Velocity", "m/s", -2 * velocityRange, 2 * velocityRange, (short) 9,
			coeff);

	  set.frames[fr].comment = "";
	  set.frames[fr].setDisplayParameter( DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);
	  ++fr;

	  // -------- Bottom track distance -----------------------------//
	  set.frames[fr].setFrame((new String(mode + " Distance")), (short) 1, (short) nLines,
                              displayType);

	  // Set up the x-axis
	  set.frames[fr].setXAxes("Range", "m", range_min, range_max, (short) 0, range_coeff);

	  // Y-axis
	  coeff = new double[2];
	  coeff[0] = 0;
	  coeff[1] = 0.001;

	  set.frames[fr].setYAxes("Bottom Distance", "m", -100.0, 100, (short) 5, coeff);
	  set.frames[fr].comment = "";

	  // -------------------- Input description -----------------------//
	  // Set the input description
	   set.frames[fr].inputs[0].set((new String(mode + " Beam")), nCells, orient);
	   // The distance frame names its lines by beam whatever the coordinate system, unlike the
	   // velocity frame above.
	   for (int i = 0; i < nBeams; i++) {
		  set.frames[fr].inputs[0].lines[i].name = ("Beam " + (i + 1));
	   }

	  set.frames[fr].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);
	  ++fr;

	  // -------- AD2CP time of measurement -----------------------------//
	  // coeffs
	  coeff = new double[2];
	  coeff[0] = 0.0;
	  coeff[1] = 0.0001; // 1/10000 sec

	  set.frames[fr].setFrame("TimeStamp", (short) 1, (short) 1, 8);
      set.frames[fr].setDisplayParameter( DataBlock.DISPLAY_OPTION_HMS);
	  set.frames[fr].setXAxes("TimeStamp", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("Time", "s", 10, 10, (short) 7, coeff);
	  set.frames[fr].inputs[0].set("Time", 1, 0);
	  set.frames[fr].comment = "Instrument timestamp (UTC seconds since January 1, 1970)";
	  ++fr;

	   // ------------MATLAB time of measurement---------------
	   // coeffs
	   coeff = new double[2];
	   coeff[0] = 0.0;
	   coeff[1] = 1.0;

	   set.frames[fr].setFrame("MatlabTimeStamp", (short) 1, (short) 1, 0);
	   set.frames[fr].setXAxes("MatlabTimeStamp", "", 0, 0, (short) 0, coeff);
	   set.frames[fr].setYAxes("Time", "days", 10, 10, (short) 10, coeff);
	   set.frames[fr].inputs[0].set("Time", 1, 0);
	   set.frames[fr].comment = "Instrument timestamp (Matlab serial date number)";
	   ++fr;

	  // ------------Serial number---------------
	   // coeffs
	  coeff = new double[2];
	  coeff[0] = 0.0;
	  coeff[1] = 1.0;

	  set.frames[fr].setFrame("SerialNumber", (short) 1, (short) 1, 0);
      set.frames[fr].setDisplayParameter( DataBlock.DISPLAY_OPTION_HMS);
	  set.frames[fr].setXAxes("SerialNumber", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("SerialNumber", "", 0, -1, (short) 6, coeff);
	  set.frames[fr].inputs[0].set("Serial Number", 1, 0);
	  set.frames[fr].comment = "Instrument serial number";
	  ++fr;

	  // -------- Speed of sound -----------------------------//
	  // coeffs
	  coeff = new double[2];
	  coeff[0] = 0.0;
	  // The float literal is widened to double, so coeff[1] holds the float's nearest value to 0.1
	  // rather than the double 0.1; the same holds wherever an f literal is stored below.
	  coeff[1] = 0.1f;

	  set.frames[fr].setFrame("SpeedOfSound", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(6);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "m/s", 0, 2000, (short) 4, coeff);
	  set.frames[fr].inputs[0].set("Speed Of Sound", 1, 0);
	  set.frames[fr].comment = "";
	  ++fr;

	  // -------- Data Error -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.0;
	  coeff[1] = 1.0;

	  set.frames[fr].setFrame("Error", (short) 1, (short) 1, 0);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  // The upper limit is the factor times 0xFFFF, so with a factor of 1 it is 65535, the full
	  // unsigned 16-bit span.
	  set.frames[fr].setYAxes("", "", 0, coeff[1] * 0xFFFF, (short) 6, coeff);
	  set.frames[fr].inputs[0].set("Error", 1, 0);
	  set.frames[fr].comment = "Bits 8-15: Beam error for beams 0-3 (2 bits each), Bit 4 = Measurement not finished, " +
			 "Bit 2 = Retrieval Underrun, Bit 1 = Retrieval Overflow";
	  ++fr;

	  // -------- Status -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.0;
	  coeff[1] = 1.0;

	  set.frames[fr].setFrame("Status", (short) 1, (short) 1, 0);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "", 0, coeff[1] * 0xFFFF, (short) 6, coeff);
	  set.frames[fr].inputs[0].set("Error", 1, 0);
	  set.frames[fr].comment = "Bits 0 - 7: Power level (0 = high - 3 = low), Bits 4-5: Wakeup state";
	  ++fr;

	  // -------- Cell size -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 0.001f;

	  set.frames[fr].setFrame("Cell Size", (short) 1, (short) 1, 0);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  // With a factor of 0.001, the upper limit is 0.001 × 65535 = 65.535 m; the Blanking and
	  // Velocity Range frames below use the same scaling.
	  set.frames[fr].setYAxes("", "m", 0., coeff[1] * 0xFFFF, (short) 4, coeff);
	  set.frames[fr].inputs[0].set("Cell size", 1, 0);
	  set.frames[fr].comment = "Cell Size";
	  ++fr;

	  // -------- Blanking distance -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 0.001f;

	  set.frames[fr].setFrame("Blanking", (short) 1, (short) 1, 0);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "m", 0., coeff[1] * 0xFFFF, (short) 4, coeff);
	  set.frames[fr].inputs[0].set("Blanking", 1, 0);
	  set.frames[fr].comment = "Blanking";
	  ++fr;

	  // -------- Velocity range -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 0.001f;

	  set.frames[fr].setFrame("Velocity Range", (short) 1, (short) 1, 0);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "m", 0., coeff[1] * 0xFFFF, (short) 4, coeff);
	  set.frames[fr].inputs[0].set("Velocity Range", 1, 0);
	  set.frames[fr].comment = "Velocity Range";
	  ++fr;

	  // -------- Voltage/Battery -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 0.1f;

	  set.frames[fr].setFrame("Battery", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "V", 0., 1000, (short) 3, coeff);
	  set.frames[fr].inputs[0].set("Battery", 1, 0);
	  set.frames[fr].comment = "Battery status";
	  ++fr;

	  // -------- Magnetic Field Sensor -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 1.0;

	  set.frames[fr].setFrame("Magnetometer", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "", -10, 20, (short) 3, coeff);
	  // Takes three values per record, one per axis, where the surrounding scalar frames take one.
	  set.frames[fr].inputs[0].set("Magnetometer (X:Y:Z)", 3, 0);
	  set.frames[fr].comment = "Magnetometer reading in last measurement interval (X:Y:Z)";
	  ++fr;

	  // -------- Accelaration -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  // Raw counts are scaled by 1/16384 here; like the magnetometer, this frame takes X, Y and Z.
	  coeff[1] = 1 / 16384.;

	  set.frames[fr].setFrame("Accelerometer", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "", -10, 20, (short) 3, coeff);
	  set.frames[fr].inputs[0].set("Accelerometer (X:Y:Z)", 3, 0);
	  set.frames[fr].comment = "Accelerometer reading in last measurement interval (X:Y:Z)";
	  ++fr;

	  // -------- Ambigugity  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 0.0001f;

	  set.frames[fr].setFrame("Ambiguity Velocity", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "m/s", 0, 10, (short) 4, coeff);
	  set.frames[fr].inputs[0].set("Ambiguity velocity", 1, 0);
	  set.frames[fr].comment = "Ambiguity velocity for HR (pulse coherent) measurements, corrected for sound velocity";
	  ++fr;

	  // -------- Transmit Energy  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 1.;

	  set.frames[fr].setFrame("Transmit Energy", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "", 0, 100, (short) 4, coeff);
	  set.frames[fr].inputs[0].set("Transmit Energy", 1, 0);
	  set.frames[fr].comment = "Transmit Energy";
	  ++fr;

	  // -------- Power LevelRange  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 1.;

	  set.frames[fr].setFrame("Power Level", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "dB", 0, 100, (short) 1, coeff);
	  set.frames[fr].inputs[0].set("Power Level", 1, 0);
	  set.frames[fr].comment = "Transmit Power Level";
	  ++fr;

	  // -------- physical beam  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 1.;

	  set.frames[fr].setFrame("Physical beam", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(2);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "", 0, 6, (short) 1, coeff);
	  // Takes four values per record, one per physical beam slot, where the other scalar frames
	  // take one.
	  set.frames[fr].inputs[0].set("Physical Beam ", 4, 0);
	  set.frames[fr].comment = "Physical beam corresponding to each data set";
	  ++fr;

	  // -------- Magnetometer Temperature  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = .001;

	  set.frames[fr].setFrame("Magnetometer Temperature", (short) 1, (short) 1, 0);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "C", -10, 50, (short) 3, coeff);
	  set.frames[fr].inputs[0].set("Magnetometer Temperature", 1, 0);
	  set.frames[fr].comment = "";
	  ++fr;

	  // -------- Real time clock Temperature  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 0.01;

	  set.frames[fr].setFrame("RTC Temperature", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "C", -10, 50, (short) 3, coeff);
	  set.frames[fr].inputs[0].set("RTC Temperature", 1, 0);
	  set.frames[fr].comment = "Real time clock temperature";
	  ++fr;

	  // -------- Ensemble Count  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 1.0;

	  set.frames[fr].setFrame("Ensemble Count", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "", 0, 4000000000.0, (short) 6, coeff);
	  set.frames[fr].inputs[0].set("Ensemble Count", 1, 0);
	  set.frames[fr].comment = "";
	  ++fr;

	  // Optional frames follow in the order temperature, pressure, compass, tilt, each only when
	  // its flag is nonzero, so their indices shift: with temperature off, Pressure is frame 21
	  // instead of 22.
	  if (ad2cpCfg.temperature != 0) {
		 // -------- Water Temperature  -----------------------------//
		 coeff = new double[2];
		 coeff[0] = 0.;
		 coeff[1] = 0.01f;

		 set.frames[fr].setFrame("Water Temperature", (short) 1, (short) 1, 8);
		 set.frames[fr].setDisplayParameter(5);
		 set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
		 set.frames[fr].setYAxes("", "C", -10, 50, (short) 3, coeff);
		 set.frames[fr].inputs[0].set("Water Temperature", 1, 0);
		 set.frames[fr].comment = "";
		 ++fr;
	  }

	  if (ad2cpCfg.pressure != 0) {
		 // -------- Pressure  -----------------------------//
		 coeff = new double[2];
		 coeff[0] = 0.;
		 coeff[1] = 0.001f;

		 set.frames[fr].setFrame("Pressure", (short) 1, (short) 1, 8);
		 set.frames[fr].setDisplayParameter(9);
		 set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
		 // The upper limit is 2^24 × 0.001 = 16777.216 dBar.
		 set.frames[fr].setYAxes("", "dBar", 0, (1 << 24) * coeff[1], (short) 6, coeff);
		 set.frames[fr].inputs[0].set("Pressure", 1, 0);
		 set.frames[fr].comment = "";
		 ++fr;
	  }

	  if (ad2cpCfg.compass != 0) {
		 // -------- Heading  -----------------------------//
		 coeff = new double[2];
		 coeff[0] = 0.;
		 coeff[1] = 0.01f;

		 set.frames[fr].setFrame("Heading", (short) 1, (short) 1, 8);
		 set.frames[fr].setDisplayParameter(6);
		 set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
		 set.frames[fr].setYAxes("", "Degrees", 0, 360, (short) 4, coeff);
		 set.frames[fr].inputs[0].set("Heading", 1, 0);
		 set.frames[fr].comment = "";
		 ++fr;
	  }

	  // Tilt adds two frames, Pitch then Roll, which matches the 2 added to nblocks for it.
	  if (ad2cpCfg.tilt != 0) {
		 // -------- Pitch  -----------------------------//
		 coeff = new double[2];
		 coeff[0] = 0.;
		 coeff[1] = 0.01f;

		 set.frames[fr].setFrame("Pitch", (short) 1, (short) 1, 8);
		 set.frames[fr].setDisplayParameter(5);
		 set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
		 set.frames[fr].setYAxes("", "Degrees", 0, 180, (short) 3, coeff);
		 set.frames[fr].inputs[0].set("Pitch", 1, 0);
		 set.frames[fr].comment = "";
		 ++fr;

		 // -------- Roll  -----------------------------//
		 coeff = new double[2];
		 coeff[0] = 0.;
		 coeff[1] = 0.01f;

		 set.frames[fr].setFrame("Roll", (short) 1, (short) 1, 8);
		 set.frames[fr].setDisplayParameter(5);
		 set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
		 set.frames[fr].setYAxes("", "Degrees", 0, 180, (short) 3, coeff);
		 set.frames[fr].inputs[0].set("Roll", 1, 0);
		 set.frames[fr].comment = "";
		 ++fr;
	  }

	  // At this point fr equals nblocks, since every frame counted at the top has been filled.
	  return true;
   }

	protected boolean configure(InstrumentConfig config)
	{
		boolean ret = true;
		super.configure(config);

		if(!(config instanceof AD2CPInstrumentConfig))
		{
			errString = "Mismatched instrument configuration received by MFDop checkConfig";
			return false;
		}

		AD2CPInstrumentConfig inscfg = (AD2CPInstrumentConfig)config;;
		AD2CPInstrumentConfig.AD2CPDeviceConfig devcfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig)inscfg.devices[0];
		secConfig = devcfg.configSEC;
		AD2CPData.AD2CP_config_t ad2cpCfg = devcfg.cfg;
		AD2CPDevice ad2cp = (AD2CPDevice)devices[0];

		// Start mode 240: the instrument is already deployed, so only read back its file name
		if(ad2cpCfg.startMode == 240)
		{
			try
			{
				// Cleared first so that if the device cannot be reached the name stays empty, and
				// a later deployment download fails with a blank-name error.
				deployName = "";
				ad2cp.comms.switchCommandMode();
				deployName = ad2cp.comms.getFilename();
			}
			catch(IOException e) {
			}
		} else
			if(!ad2cp.configure(devcfg))
			{
				errString = "DEVICE";
				ret = false;
			}

		// Runs even when configure failed above, so the device configuration is read back in both
		// branches.
		if(!ad2cp.getConfiguration(devcfg))	{
			errString = "DEVICE";
			return false;
		}

		// The count must follow the same conditions as the set assignments below, or the array
		// would overflow or keep null slots; bottom track is only counted when current profile is
		// enabled.
		short nsets = 0;
		if(ad2cpCfg.burst_enabled == 1) nsets++;
		if(ad2cpCfg.cp_enabled == 1)
		{
			nsets++;
			if(ad2cpCfg.cp_bottomTrack == 1) nsets++;
		}
		if(ad2cpCfg.ptpEnable == 1) nsets++;

		//setup the data block
		dataBlock.nSetTypes = nsets;
		dataBlock.display = 1;
		dataBlock.instrumentName = "AD2CP";
		dataBlock.sets = new DataBlock.Set[dataBlock.nSetTypes];
		
		// Indexes are handed out in a fixed order (burst, current profile, bottom track, PTP
		// status), e.g. with all four enabled burst gets 0, current profile 1, bottom track 2 and
		// PTP 3; with burst off the current profile becomes 0.
		short set = 0;
		if(ad2cpCfg.burst_enabled == 1){
			if(ad2cpCfg.burst_version == 3){
				createFormat3Set(burst3Set, devcfg.cfg, false, ad2cp.burstBeams);
				ad2cp.burstType3 = set;
				dataBlock.sets[set++] = burst3Set;
			} else if(ad2cpCfg.burst_version == 2){
				createFormat2Set(burst2Set, devcfg.cfg, false, ad2cp.burstBeams);							
				ad2cp.burstType2 = set;
				dataBlock.sets[set++] = burst2Set;											
			} else {				
				createFormat1Set(burst1Set, devcfg.cfg, false, ad2cp.burstBeams);							
				ad2cp.burstType1 = set;					
				dataBlock.sets[set++] = burst1Set;
			}
		}

		if(ad2cpCfg.cp_enabled == 1){
			if(ad2cpCfg.cp_version == 3){
				createFormat3Set(cp3Set, devcfg.cfg, true, ad2cp.cpBeams);							
				ad2cp.cpType3 = set;					
				dataBlock.sets[set++] = cp3Set;										
			} else if(ad2cpCfg.cp_version == 2){
				createFormat2Set(cp2Set, devcfg.cfg, true, ad2cp.cpBeams);							
				ad2cp.cpType2 = set;					
				dataBlock.sets[set++] = cp2Set;					
			} else {				
				createFormat1Set(cp1Set, devcfg.cfg, true, ad2cp.cpBeams);							
				ad2cp.cpType1 = set;					
				dataBlock.sets[set++] = cp1Set;
			}			
			
			if(ad2cpCfg.cp_bottomTrack == 1){
				ad2cpCfg.cp_bottomTrackVersion = 1;	// There is only one version				
				
				if(ad2cpCfg.cp_bottomTrackVersion == 1){				
					createBottomTrackFormat1Set(bt1Set, devcfg.cfg, true, ad2cp.cpBeams);
					ad2cp.btType1 = set;
					dataBlock.sets[set++] = bt1Set;
				} else
					System.out.println("Unknown bottom track version");
			}
		}			
		
		if(ad2cpCfg.ptpEnable == 1){
			createPTPStatusFormat(ptpSet);
			ad2cp.ptpType = set;
			dataBlock.sets[set++] = ptpSet;				
		}
		
		// Status is initialised only when no error string was set; a failed device configure
		// leaves ret false and skips it.
		if(errString == null){
			ad2cp.initStatus();
			initStatus();
		}
		
		return ret;
	}

	/**
	 * An opaque command reports a failed device command with its own text, so the reset also
	 * clears the device's copy, which would otherwise fail the next configuration read.
	 */
	@Override
	protected String getError(boolean reset)
	{
		String err = super.getError(reset);
		if(reset && err != null)
			for(int i = 0; i < devices.length; ++i)
				devices[i].getError(true);
		return err;
	}

	/**
	 * Reads arguments from dIn and writes replies to dOut; returns false with errString set on
	 * failure.
	 */
	public boolean opaqueCommand(int command, DataInputStream dIn, int inSize, DataOutputStream dOut)
	{
		AD2CPDevice ad2cp = (AD2CPDevice)devices[0];
		boolean ret = true;
		TypeIO tio = new TypeIO();

		switch(command)
		{
		case 4097:	// ASCII text commands, read until an empty string
			try
			{
				// Each string is sent on its own; a null or empty string ends the list and is not
				// sent.
				for(;;)
				{
					String strCommand = tio.readString(dIn);
					if(strCommand != null && strCommand.length() > 0)
					{
						// Ensures every command ends in CRLF, e.g. "SAVE,ALL" is sent as
						// "SAVE,ALL\r\n".
						if(!strCommand.contains("\r\n")) strCommand = strCommand + "\r\n";
						ad2cp.comms.sendTextCommand(strCommand);
					}
					if(strCommand == null || strCommand.length() <= 0) break;
				}
			}
			catch(IOException e)
			{
				errString = e.getMessage();
				ret = false;
			}
			break;
		case 4100:	// restore device defaults
			try
			{		
				ad2cp.comms.sendTextCommand("SETDEFAULT,ALL\r\n");
				ad2cp.comms.sendTextCommand("SAVE,ALL\r\n");
				ad2cp.comms.sec.setPTPEnable(false);	// Disable PTP
			}
			catch(IOException e)
			{
				errString = e.getMessage();
				ret = false;	
			}
			break;
		case 2:	// set the instrument time from the PC
			ret = ad2cp.comms.setTimePC();
			break;
		case 4098:	// deploy
			try {
				String date = tio.readString(dIn);
				deployName = tio.readString(dIn).toUpperCase();
				// A negative result means the deploy failed and the device's error text is
				// reported; otherwise the value is returned to the client.
				int deptime = ad2cp.comms.deploy(date, deployName);
				if(deptime < 0){
					errString = ad2cp.comms.getError(false);
					ret = false;
				} else tio.writeInt(deptime, dOut);
			} catch(IOException e) {
				errString = e.getMessage();
				ret = false;
			}
			break;
		case 4099:	// download the files of the current deployment
			try
			{ 		
				if(deployName == null || deployName.length() == 0){
					errString = "Deployment name is blank";
					ret = false;
					break;
				}			
					
				String fname = deployName;				
				// Gives a sibling of the host directory, e.g. directory "D:\data", host "sig1" and
				// name "RUN1" give "D:\data\sig1_RUN1".
				String dirName = config.fileCfg.directory + File.separator + secConfig.hostName + "_" + fname;
				File directory = new File(dirName);
				// Both canonical parents must match, so a name holding separators is refused:
				// "..\X" gives "D:\data\sig1_..\X", whose parent "D:\data\sig1_.." differs from
				// "D:\data".
				File baseDir = new File(config.fileCfg.directory + File.separator + secConfig.hostName).getCanonicalFile().getParentFile();
				File parentDir = directory.getCanonicalFile().getParentFile();
				if(parentDir == null || !parentDir.equals(baseDir)){
					errString = "Invalid deployment name " + fname;
					ret = false;
					break;
				}
				if(!directory.exists() && !directory.mkdir()){
					errString = "Could not create directory " + dirName + " for file transfer";
					ret = false;
					break;
				}
				if(!directory.isDirectory()){
					errString = "File transfer directory " + dirName + " is not a directory";
					ret = false;
					break;
				}
				// The log file names start with the same upper-case deployment name that
				// transferMatch is given below.
				ad2cp.comms.sendTextCommand("savelog,name=\"deployment\",fn=\"" + (fname.toUpperCase()) + "_deploy.log\"\r\n");
				ad2cp.comms.sendTextCommand("savelog,name=\"sys\",fn=\"" + (fname.toUpperCase()) + "_sys.log\"\r\n");				

				ftp = new FTPTransfer();
				ftp.openForTransfer(ad2cp.comms.ipAddress, "ftp", "");								
				fname = fname.toUpperCase();
				
				ftp.transferMatch(fname);
				// The reply is the total size, then the name and the local directory; the transfer
				// thread starts only when there is something to copy, otherwise the connection is
				// closed at once.
				tio.writeInt((int)ftp.getTotal(), dOut);			
				tio.writeString(fname, dOut);
				tio.writeString(dirName, dOut);			
				if(ftp.getTotal() > 0) ftp.createTransferThread(dirName);
				else ftp.close();								
			}
			catch(IOException e)
			{
				// Closes any connection opened before the failure and drops it so progress polls
				// report zeros.
				if(ftp != null) ftp.close();
				ftp = null;
				errString = e.getMessage();
				ret = false;				
			}	
			break;				
		case 4:	// download all files
			try
			{
				String dirName = config.fileCfg.directory + File.separator + secConfig.hostName;
				File directory = new File(dirName);
				if(!directory.exists() && !directory.mkdir()){
					errString = "Could not create directory " + dirName + " for file transfer";
					ret = false;
					break;
				}
				if(!directory.isDirectory()){
					errString = "File transfer directory " + dirName + " is not a directory";
					ret = false;
					break;
				}
				ftp = new FTPTransfer();
				ftp.openForTransfer(ad2cp.comms.ipAddress, "ftp", "");
				// An empty match pattern is passed so the transfer is not limited to one
				// deployment name.
				ftp.transferMatch("");
				tio.writeInt((int)ftp.getTotal(), dOut);			
				if(ftp.getTotal() > 0) ftp.createTransferThread(dirName);
				else ftp.close();
			} catch(IOException e)
			{
				if(ftp != null) ftp.close();
				ftp = null;
				errString = e.getMessage();
				ret = false;
			} break;
		case 5:	// file transfer progress
			try
			{
				// The cancel flag is always read, even when no transfer exists, so the request
				// stream stays in step.
				boolean cancel = tio.readInt(dIn) == 1;
				if(ftp == null)
				{
					tio.writeLong(0, dOut);
					tio.writeLong(0, dOut);
				} else
				{
					tio.writeLong((int)ftp.getTotal(), dOut);
					tio.writeLong((int)ftp.getTotalTransferred(), dOut);
					if(cancel) ftp.cancelTransfer();
					// On completion the transfer's error (possibly none) becomes errString and the
					// transfer is released, so later polls return 0 and 0.
					if(ftp.transferComplete())
					{
						errString = ftp.transferError();
						ftp.close();
						ftp = null;
					}
				}
			}
			catch(IOException e) { errString = "Error during progress update: " + e.getMessage(); ret = false; }
			break;
		case 6:	// delete data files
			FTPTransfer ftp = new FTPTransfer();
			String [] fs = new String[1];
			fs[0] = "*.MDS";
			try { errString = ftp.deleteDataFiles(ad2cp.comms.ipAddress, fs); }			
			catch(IOException e){
				errString = "FTP Delete file error: " + e.getMessage();
			}
			// Success depends only on errString being null after the delete call or its exception
			// handler.
			ret = (errString == null);
			break;
		case 8:	// get picture
			byte[][] data1 = new byte[1][];
			try
			{
				byte start = tio.readInt8_t(dIn);
				if(ad2cp.comms.sec.getPicture(start, data1))
				{
					if(data1[0] != null) dOut.write(data1[0]);
				} else
				{
					errString = ad2cp.comms.sec.errString;
					// Returns at once so nothing is written to dOut when the device refuses the
					// request.
					return false;
				}
			} catch(IOException e)
			{
				errString = "IO error during get picture: " + e.getMessage();
				ret = false;
			}
			break;
		case 7:	// set picture
			try
			{
				byte start = tio.readInt8_t(dIn);
				byte[] data2;
				if(inSize > 1)
				{
					// The first byte of the request was the start value, so the payload is the
					// rest, e.g. inSize 513 gives 512 bytes; inSize 1 sends null.
					data2 = new byte[inSize - 1];
					dIn.readFully(data2);
				} else data2 = null;
				if(ad2cp.comms.sec.setPicture(start, data2)) ret = true;
				else
				{
					errString = ad2cp.comms.sec.errString;
					ret = false;
				}
			} catch(IOException e)
			{
				errString = "IO error during set picture: " + e.getMessage();
				ret = false;;
			}
			break;
		case 1:	// read system log
			byte[][] log = new byte[1][];
			try
			{
				byte start = tio.readInt8_t(dIn);
				if(ad2cp.comms.sec.getLog(start, log))
				{
					if(log[0] != null) dOut.write(log[0]);
				} else
				{
					errString = ad2cp.comms.sec.errString;
					// As with the picture read, a device failure returns before any log data is
					// written.
					return false;
				}
			} catch(IOException e)
			{
				errString = "IO error during system log read: " + e.getMessage();
				ret = false;
			} 
			break;
		default:
			errString = "Unrecognized instrument command " + command;
			ret = false;
		}
		return ret;
	}
		
	protected boolean processData(DeviceBuffer dataBuff, SetBuffer set)
	{
		if(dataBuff == null) return false;
		try
		{
			// Processing and copying into the set stream happen under the buffer's lock so another
			// holder of the same lock cannot run between them.
			synchronized(dataBuff)
			{
				dataBuff.rawData.process();
				dataBuff.rawData.write(set.getDataOutputStream());
			}
			return true;
		} catch(IOException e)
		{
			errString = "Couldn't transfer raw data into set buffer: " + e.getMessage();
			return false;
		}
	}
	
	public static void main(String args[])
	{
		AD2CPInstrument ad2cp = new AD2CPInstrument(new AD2CPInstrumentConfig());
		run(ad2cp, args);
	}

	protected boolean setup()
	{
		return true;
	}

	protected int updateFirmwarePercentComplete()
	{
		AD2CPDevice dev = (AD2CPDevice)devices[0];
		return dev.firmwareUpdateStatus();
	}

	protected boolean updateFirmware(byte[] buff, int pos, int fullLength)
	{
		AD2CPDevice dev = (AD2CPDevice)devices[0];
		// Saved before any change so every exit path below can put it back.
		int timeout = dev.comms.getTimeout();
		try
		{
			// A null buffer raises the port timeout to 30000 ms for this call only; each branch
			// restores the saved value when buff is null.
			if(buff == null) dev.comms.setTimeout(30000);
			if(!devices[0].updateFirmware(buff, pos, fullLength))
			{
				errString = "DEVICE";
				if(buff == null) dev.comms.setTimeout(timeout);
				return false;
			} else
			{
				if(buff == null) dev.comms.setTimeout(timeout);
				return true;
			}
		} catch(IOException e) {
			// An EOFException is reported as a port timeout rather than a general communications
			// error.
			if(e instanceof EOFException) errString = "Port timeout waiting for response";
			else errString = "Communications error during upgrade : " + e.getMessage();
			if(buff == null) dev.comms.setTimeout(timeout);
			return false;
		}
	}
}
