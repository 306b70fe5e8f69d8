/*
 * Drives an AD2CP instrument from the client side. Text commands configure it, switch it between
 * command and measurement mode, set its clock and deploy it, while record classes decode binary
 * data records into arrays and re-encode them for output. setConfig refuses to work unless the
 * instrument reports mode 2, so switchCommandMode is expected to run first, and START or DEPLOY
 * ends the command session. Replies are kept in resultString and failures in errString, and the
 * read timeout is raised to cover slow sample rates. With testNoHardware set, commands succeed
 * without I/O and read() produces synthetic records.
 */
package client.ad2cp;

import client.InstrumentManager;

import comms.TypeIO;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class AD2CPInstrument extends InstrumentManager  {

	// string to send break from measuring mode
	public static final String BREAK_STRING = new String("K1W%!Q");
	/**
	 * Step counter for the simulated waveform; it is held by the outer instrument, so every
	 * simulated record built through this instance advances the same phase.
	 */
	int timeMove = 0;
	/**
	 * Simulation scale factor, rewritten on every cell: 1.0 on steps that are multiples of 500,
	 * otherwise 0.5.
	 */
	double ampMult = 1.0;

	public class AD2CPDevice extends DeviceManager {

		NetworkComms comms;
		

		public class DeviceComms {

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
								velocityData[c][b] = (short)((((double)(c + 1.0)/cfgBeams) * amp) * Math.sin((Math.PI * 16 * b)/(double)cfgCells + (((double)(timeMove % 2000) * Math.PI) / 20.0)));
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
						allocate(cfgBeams, (int)cfgCells);
						if(ad2cpCfg != null) {
							ad2cpCfg.burst_nCells = (int)cfgCells;
							ad2cpCfg.burst_nBeams = (int)dataBeams;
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


			boolean testNoHardware;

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

			TypeIO typeIO;
			BinaryDataStream dataStream;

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

			boolean init = false;
			private boolean ignoreReadTimeout;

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


			String resultString;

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

			int timeout;
			public int getTimeout() {
				return timeout;
			}

			public void setTimeout(int i) {
				// Ignores zero, so a timeout can never be cleared to zero through this setter.
				if(i != 0) {
					timeout = i;
				}
			}


			public long status = 0;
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
			int dCount = 0;
			int timeMoveBC;
			public boolean storeDataFiles;
			int oldSensors = 0;


			public byte getRecordVersion() {
				// Reads the first byte of the current input buffer, so the result depends on which
				// record was read last.
				return dataStream.getInputBuffer()[0];
			}


		}

	}

}
