/*
 * Connects to a networked AD2CP instrument and decodes its bottom-track records, with a synthetic
 * data generator for running without hardware. NetworkComms.openPort stores the connection
 * settings, opens the main socket, handles the optional user/password prompt, then opens a second
 * socket at port + 2 for the SEC channel. Once the streams are attached, BottomTrackFormat1.read
 * parses one record from dataStream into the header fields and per-beam arrays, and write re-emits
 * them in a fixed binary layout. allocate must run before read or write, because both index the
 * arrays using its beam and cell counts.
 */
package client.ad2cp;

import client.InstrumentManager;

import comms.TypeIO;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;

public class AD2CPInstrument extends InstrumentManager {

	/**
	 * Animation counter for the synthetic data. Both fields belong to the outer instrument, so
	 * every device's reader in test mode advances and shares the same phase.
	 */
	int timeMove = 0;
	double ampMult = 1.0;

	public class AD2CPDevice extends InstrumentManager.DeviceManager {

		NetworkComms comms;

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
		 * Per-device state shared by the readers: the test-mode flag, the binary codec, the input
		 * stream, and the latest status and error words.
		 */
		public class DeviceComms {

			boolean testNoHardware;
			TypeIO typeIO;
			BinaryDataStream dataStream;

			public long status = 0;
			public long error = 0;

			int dCount = 0;
			int oldSensors = 0;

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
					// Correlation is written before amplitude, which is the reverse of the order
					// read uses.
					if (corrPresent)
						for (int b = 0; b < cfgBeams; ++b)
							typeIO.writeUint8_t(correlationData[b], out);
					if (ampPresent)
						for (int b = 0; b < cfgBeams; ++b)
							typeIO.writeUint8_t(amplitudeData[b], out);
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

		int maxBeams = 4;
		int headFrequency = 1000;
		int currBurstBuffer;
		int currCPBuffer;
		int currBTBuffer;
		int currPTPBuffer;

		InstrumentManager.RawBufferInterface burst1Reader;
		InstrumentManager.RawBufferInterface cp1Reader;
		InstrumentManager.RawBufferInterface burst2Reader;
		InstrumentManager.RawBufferInterface cp2Reader;
		InstrumentManager.RawBufferInterface burst3Reader;
		InstrumentManager.RawBufferInterface cp3Reader;
		InstrumentManager.RawBufferInterface bt1Reader;
		InstrumentManager.RawBufferInterface ptpReader;

		InstrumentManager.DeviceBuffer stopBuffer;

		// Buffer types: three burst/CP pairs, bottom track and PTP
		short burstType1 = 0;
		short cpType1 = 1;
		short burstType2 = 2;
		short cpType2 = 3;
		short burstType3 = 4;
		short cpType3 = 5;
		short btType1 = 6;
		short ptpType = 7;

		int nBuffersType = 32;
		/**
		 * Eight buffer types of 32 buffers each, plus one, gives 257.
		 */
		int nBuffers = 8 * nBuffersType + 1;

		int burstBeams;
		int cpBeams;

		long oldStatus;
		long oldError;
	}
}
