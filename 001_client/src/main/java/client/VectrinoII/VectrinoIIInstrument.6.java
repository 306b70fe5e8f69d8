package client.VectrinoII;

import client.InstrumentManager;

import data.AttachDescriptor;
import data.InstrumentConfig;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.TooManyListenersException;

public class VectrinoIIInstrument extends InstrumentManager {
	public static short VECTRINOII_ID_SUCCESS = 5397;
	public static final short VECTRINOII_COMMAND_SAVE_BAUDRATE = commandValue("SB");

	public class VectrinoIIDevice extends DeviceManager {
		
		/*
		 * Serial communications class.  Responsible for serial port handling
		 * and creating device readers (RawBufferInterfaces).
		 */
		
		public class SerialComms extends DeviceComms {
			CommPortIdentifier portId;
			SerialPort serialPort;
			String currPort;
			int portNumber;
			int connectedSpeed; // baudrate of connections
			float connectTimeout;// num sec for timeout on open and change speed
			float timeout; // num sec for zero queue timeout
			
			/*
			 * Constructor
			 * Note that creating the comms object doesn't mean it's ready to use
			 */
			
			public SerialComms() {

			}

			/*
			 * close
			 * Close serial port
			 */	
			
			public void close() {
				if (serialPort != null) {
					serialPort.close();
					serialPort = null;
				}
				sendLightStatusMessage(getNextStatusID(), "Port closed", (short)1, (short)0);
			}

			/*
			 * setTimeout
			 * set receive timeout period on serial port
			 */	
			
			public void setTimeout(int t) {
				super.setTimeout(t);
				if (testNoHardware) return;
				try {
					if (t == 0) serialPort.disableReceiveTimeout();
					else serialPort.enableReceiveTimeout(t);
				} catch (UnsupportedCommOperationException ex) { }
			}


			/* 
			 * registerListeners
			 * 
			 * Subscribe to some events, mostly so we don't put out error messages
			 * that have to be handled elsewhere
			 */

			private void registerListeners() {
				try {
					serialPort.addEventListener(new SerialPortEventListener() {
						public void serialEvent(SerialPortEvent event) {
							if (event.getEventType() == SerialPortEvent.FE) {
								System.out.println("Serial port framing error");
							} else if (event.getEventType() == SerialPortEvent.OE) {
								System.out.println("Serial port overrun");
							} else if (event.getEventType() == SerialPortEvent.BI) {
								System.out.println("Serial port Break Interrupt");
								// Wait a little
								try {Thread.sleep(10);} catch (InterruptedException ex) { ex.printStackTrace(); } 
								reOpenPort();
							}
						}
					});

			} catch (TooManyListenersException t) { }
		
				serialPort.notifyOnOverrunError(true);				
				serialPort.notifyOnBreakInterrupt(true);
			}
			
			
			/*
			 * reOpenPort
			 * 
			 * Re-open the port with previous parameter settings
			 */
			
			public boolean reOpenPort() {
				System.out.println("Serial port re-opening...");
				close();
				CommPortIdentifier.getPortIdentifiers();
				if (openPort(currPort, connectedSpeed, connectedSpeed, connectTimeout, timeout)) {
					return true;
				}
				return false;
			}

			/*
			 * openPort
			 *
			 * Open a serial port
			 * Parameters are in seconds, so have to multiply by 1000 for low level
			 * routines
			 */

			public boolean openPort(String defaultPort, int connectSpeed, int desiredSpeed, float connectTimeout, float timeout) {

				DataInputStream iStream = null;
				DataOutputStream oStream = null;
				boolean connected = false;
				errString = null;

				if (testNoHardware) {
					connectedSpeed = desiredSpeed;
					this.connectTimeout = connectTimeout;
					currPort = "Test";
					this.timeout = timeout;
					sendLightStatusMessage(getNextStatusID(), comms.currPort + "-" +
							comms.connectedSpeed, (short)4, (short)0);
					return true;
				}

				try {
					portId = CommPortIdentifier.getPortIdentifier(defaultPort);
				} catch (NoSuchPortException e2) {
					errString = defaultPort + " does not exist.  Check connection.";
					System.out.println(errString);
					sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
					return false;
				}
				if (serialPort != null) { 
					serialPort.close();
					serialPort = null;
				}
				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					try {
						serialPort = (SerialPort) portId.open("VectrinoII", (int)(timeout * 1000));
					} catch (PortInUseException e1) {
						errString = "Could not open " + defaultPort + ". Port failure or port in-use by another application";
						System.out.println(errString);
						sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
						return false;
					}
					try {
						serialPort.setSerialPortParams(connectSpeed, 8, 1, 0);
						serialPort.setFlowControlMode(0);
						this.connectTimeout = connectTimeout;
						setTimeout((int)(connectTimeout * 1000));
						connected = false;
						try {
							oStream = new DataOutputStream(serialPort.getOutputStream());			 
							iStream = new DataInputStream(serialPort.getInputStream());
							setHWStreams(iStream, oStream);
						} catch (IOException e) {
							close();
							errString = "Error initializing serial port I/O streams";
							System.out.println(errString);
							sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
							return false;
						}
						if (connected = switchCommandMode(true)) {
							registerListeners();
							setTimeout((int)(timeout * 1000));
							this.currPort = defaultPort;
							this.connectedSpeed = desiredSpeed;
							this.timeout = timeout;
							if (resultString != null && resultString.contains("Vectrino-II")) {
								initStatus();
								System.out.println("Connected to VectrinoII on port " + defaultPort + ": " +
										resultString);
								// Do this to clear instrument settings so data acks off
								// Otherwise get extra data
								if (!getDataAcks(null)) {
									// if we are here, probably a bad open, but should be ok
									errString = null;
								}
								// See if port is opening at last used speed
								if (connectSpeed == desiredSpeed) return true;
								else {
									return changeBaudRate(desiredSpeed);
								}
							} else {
								errString = "No instrument detected on port " + defaultPort;
								System.out.println(errString);
							}
						}
					} catch (UnsupportedCommOperationException e) {
						errString = "Unsupported setup operation on serial port " + defaultPort;
					}
					catch (IOException e) {
						errString = "No instrument detected on port " + defaultPort;
					}
				} 
				else
					errString = "No serial ports found";

				close();
				sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
				return false;
			}

			/*
			 * changeBaudRate
			 *
			 * change baud rate, 
			 * sends a 'save config' command to assure that baudrates is saved. This means
			 * that baudrate changes are not dynamically alterable, but at least you are
			 * assured that the config is stored 
			 */

			public boolean changeBaudRate(int baudRate) {

				if (testNoHardware) {
					connectedSpeed = baudRate;
					return true;
				}
				// Wait a little before changing baudrate
				try {Thread.sleep(100);} catch (InterruptedException ex) {}
				try {
					if (super.changeBaudRate(baudRate)) {
						// Set the port for new baud rate
						serialPort.setSerialPortParams(baudRate, 8, 1, 0);
						serialPort.setFlowControlMode(0);	
						// Wait for change to take effect
						try {Thread.sleep(10);} catch (InterruptedException ex) {}
						connectedSpeed = baudRate;
					} else {
						errString = "Baud rate change failed";
						return false;
					}
					// store baudrate
					switchCommandMode(true);
					writeBlock(VECTRINOII_COMMAND_SAVE_BAUDRATE);
					if (readBlock() == VECTRINOII_ID_SUCCESS) return true;
					else errString = "Baud rate save failed";
				} catch (IOException ex) {
					// this is survivable, but need to notify user
					errString = ex.getMessage() + " during baud rate change";
				} catch (UnsupportedCommOperationException e) {
					errString = "Baud rate of " + baudRate + "not supported";
				}
				return false;
			}


		}

		SerialComms comms;
		
		/*
		 * Buffer rings and readers
		 */
		
		int currVelBuffer;
		DeviceBuffer[] velBuffers;
		int currBottomBuffer;
		DeviceBuffer[] bottomBuffers;
		int currBeamCheckBuffer;
		DeviceBuffer[] beamCheckBuffers;
		int currHeaderBuffer;
		DeviceBuffer[] headerBuffers;
		RawBufferInterface velReader;
		RawBufferInterface velHeaderReader;
		RawBufferInterface bottomReader;
		RawBufferInterface beamCheckReader;
		DeviceBuffer stopBuffer;
		DeviceBuffer lastHeaderBuffer;

		int droppedCount; // for tracking number of drops

		short oldStatus;  // for recording instrument error codes

		short probeCheckBufferType = 0;
		short beamCheckBufferType = 4;
		short bottomCheckBufferType = 3;


		public VectrinoIIDevice() {
			// set up the buffers (stop + velheader + bottom + beamcheck + data buffers)
			int bufferIndex = 0;
			comms = new SerialComms();
			super.allocateBuffers(57);
			// Make a pointer to header, which has to be set while collecting data
			lastHeaderBuffer = null;
			buffers[bufferIndex].rawData = null;				
			buffers[bufferIndex].type = -1;
			stopBuffer = buffers[bufferIndex++]; // 0
			headerBuffers = new DeviceBuffer[2];
			velHeaderReader = comms.new VelocityHeaderData();
			for (int i = 0; i < headerBuffers.length; i++) {						
				buffers[bufferIndex].rawData = comms.new VelocityHeaderData();
				headerBuffers[i] = buffers[bufferIndex];
				buffers[bufferIndex++].type = 1;
				buffers[bufferIndex-1].newConvert = false;						
			}
			currHeaderBuffer = 0;
           bottomBuffers = new DeviceBuffer[4];   
           bottomReader = comms.new BottomCheckData();   
           for (int i = 0; i < bottomBuffers.length; i++) {				           
				buffers[bufferIndex].rawData = comms.new BottomCheckData();
				bottomBuffers[i] = buffers[bufferIndex];
				buffers[bufferIndex++].type = 2;
				buffers[bufferIndex-1].newConvert = false;						
           }				
           currBottomBuffer = 0;
           beamCheckBuffers = new DeviceBuffer[4];		       
		    beamCheckReader = comms.new BeamCheckData();  
		    for (int i = 0; i < beamCheckBuffers.length; i++) {		            	
				buffers[bufferIndex].rawData = comms.new BeamCheckData();
				beamCheckBuffers[i] = buffers[bufferIndex];
				buffers[bufferIndex++].type = 3;
				buffers[bufferIndex-1].newConvert = false;							
			}          	            
			currBeamCheckBuffer = 0;

			velBuffers = new DeviceBuffer[buffers.length - bufferIndex];
			velReader = comms.new VelData(); 			
			for (int i = 0; i < velBuffers.length; i++) {            								
				buffers[bufferIndex].rawData = comms.new VelData();
				velBuffers[i] = buffers[bufferIndex];
				buffers[bufferIndex++].type = 0;
				buffers[bufferIndex-1].newConvert = false;							
            }
			currVelBuffer = 0;
		}
		
		/* 
		 * Override for getting status light count
		 */

		public short getStatusLightCount() { return 2; }
		
		/*
		 * Open the serial port, etc
		 */		
		
		public boolean open(AttachDescriptor.tAttachDescriptor attachInfo) {
			String portName = "COM"+ attachInfo.port;
			if (comms.openPort(portName, (int)attachInfo.connectSpeed, (int)attachInfo.desiredSpeed, attachInfo.connectTimeout, attachInfo.timeout) == true) {
				comms.portNumber = attachInfo.port;
				return super.open(attachInfo);
			}
			else {
				if (errString == null)
					errString = "No instrument detected on serial port " + attachInfo.port;
				return false;
			}
		}
		
		/*
		 * Close the device and its serial port
		 */
		
		
		public void close() {
			super.close();
			comms.close();
		}
		

		/*
		 * Tell the device whether to convert amplitudes
		 * to dB
		 */

		public void convertAmplitudesTodB(boolean convert) {
			((SerialComms)comms).dBAmplitudes = convert;
		}	

		/*
		 * Override to send configuration information onto the instrument and
		 * readjust buffers according to novel data format.
		 */

		public boolean configure(InstrumentConfig.DeviceConfig newCfg) {
			super.configure(newCfg);
			VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig deviceConfig = (VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)newCfg;
			VectrinoII.tVectrinoIIConfig newVCfg = deviceConfig.cfg;
			try {
				if (comms.setConfig(newVCfg)) {
					// Resize all the buffers 
					int beams = newVCfg.nTransducers;
					for (int i = 0; i < headerBuffers.length; i++) {
						((DeviceComms.VelocityHeaderData)headerBuffers[i].rawData).allocate(beams, newVCfg.nCells);
					}
					((DeviceComms.VelocityHeaderData)velHeaderReader).allocate(beams, newVCfg.nCells);
					for (int i = 0; i < velBuffers.length; i++) {
						((DeviceComms.VelData)velBuffers[i].rawData).allocate(beams, newVCfg.nCells);
					}
					((DeviceComms.VelData)velReader).allocate(beams, newVCfg.nCells);
					for (int i = 0; i < bottomBuffers.length; i++) {
						((DeviceComms.BottomCheckData)bottomBuffers[i].rawData).allocate(newVCfg.bottom.nCells);
					}
					((DeviceComms.BottomCheckData)bottomReader).allocate(newVCfg.bottom.nCells);
					for (int i = 0; i < beamCheckBuffers.length; i++) {
						((DeviceComms.BeamCheckData)beamCheckBuffers[i].rawData).allocate(newVCfg.nTransducers, newVCfg.beam.nCells);
					}
					((DeviceComms.BeamCheckData)beamCheckReader).allocate(newVCfg.nTransducers, newVCfg.beam.nCells);
					return true;
				} 
				return false;
			} catch (IOException ex) {
				if (ex instanceof EOFException) errString = "Serial port timeout waiting for configuration response";
				else errString = "Communications error setting configuration: " + ex.getMessage();
				sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
				return false;
			}
		}

		/*
		 * Fill out a VectrinoII config structure from VectrinoII configuration
		 * data
		 */

		public boolean getConfiguration(InstrumentConfig.DeviceConfig cfg) {
			VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig deviceConfig = (VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)cfg;
			VectrinoII.tVectrinoIIConfig devCfg = deviceConfig.cfg;
			VectrinoII.tVectrinoIIConfig currCfg = (VectrinoII.tVectrinoIIConfig)devCfg.clone();
			deviceConfig.interfaceSpeed = comms.connectedSpeed;
			deviceConfig.interfacePort = comms.portNumber;
			try {
				
				if(!comms.getConfig(devCfg)) return false;
				return true;
			} catch (IOException ex) {
				if (ex instanceof EOFException) errString = "Serial port timeout while retrieving configuration";
				else if (ex.getMessage() == null)
					errString = "Communications error while retrieving configuration";
				else
					errString = "Communications error while retrieving configuration: " + ex.getMessage();
				sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
				// Revert to old cfg on failure
				deviceConfig.cfg = currCfg;
				return false;
			}
		}
		
		/*
		 * Override method to put device into test mode.  
		 */
		
		public void testMode(boolean onOff) {
			super.testMode(onOff);
			comms.testMode(onOff);
			errString = null;

		}

		/*
		 * Note this is for error messages during execution, not so much for initial setup
		 */
		
		public boolean setup() {
			return true;
		}

		public void clearConnectStatus() {
			DecimalFormat df = new DecimalFormat("#");
			sendLightStatusMessage(getNextStatusID(), comms.currPort + "-" +
					comms.connectedSpeed + "-" +
					df.format(comms.timeout), (short)4, (short)0);
		}

		public void initStatus() {
			sendLightStatusMessage(getNextStatusID() + 1, "No instrument errors", 
					(short)4, (short)0);
			clearConnectStatus();
		}
		
		/*
		 * start
		 *
		 * if  on command link, switch to measurement mode
		 */
		
		public boolean start() {
			try {
				if (comms.switchMeasurementMode()) {
					// Clear old device status
					initStatus();
					super.start();
					lastHeaderBuffer = null;
					return true;
				}  
				else 
					errString = "Failed to switch into measurement mode";
			} catch (IOException ex) {
				if (ex instanceof EOFException) errString = "Serial port timeout while starting data collection";
				else if (ex.getMessage() == null)
					errString = "Communications error while starting data collection";
				else 
					errString = "Communications error while starting data collection: " + ex.getMessage();
			}
			sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
			return false;
		}
		
		/*
		 * stop
		 */
		
		public boolean stop() {
			// try the mode change up to twice
			int retries = 2;
			while (retries > 0) {
				retries--;
				super.stop();
				if (clearAll()) return true;
				// give things a little time before a retry
				try { Thread.sleep(250); } catch (InterruptedException ix) { }
			}
			return false;
		}
		

		/*
		 * Reset the receive timeout, then switch into command mode
		 */
		
		public boolean clearAll() {
			droppedCount=0;
			// Reset timeout
			if (!testNoHardware) {
				int toutMs = comms.getTimeout();
				if (comms.serialPort != null) {
					try { comms.serialPort.enableReceiveTimeout(toutMs); }
					catch (Exception ex) { }
				}
			}
			try {
				if (comms.serialPort == null) {
					return comms.reOpenPort();
				}
				super.clearAll();
				boolean ok = comms.switchCommandMode(true);
				if (ok) initStatus();
				else return false;
			} catch (IOException ex) {
				comms.flushInput();
				if (ex instanceof EOFException) {
					if (errString == null) errString = "Serial port timeout";
					else if (ex.getMessage() == null)
						errString = "Serial port timeout error";
					else
						errString = "Serial port timeout error: " + ex.getMessage();
					return false;
				} 
				if (ex.getMessage() != null && ex.getMessage().contains("Checksum")) {
					comms.flushInput();
					return true;
				}
				if (ex.getMessage() == null)
					errString = "IO error while stopping data collection";
				else
					errString = "IO error while stopping data collection: " + ex.getMessage();				
				if (!comms.reOpenPort()) {
					errString +=  ". Port could not be re-opened.";
				}
				else
					errString += ". Port re-opened successfully.";
				return false;
			}
			return true;
		}

	}
}
