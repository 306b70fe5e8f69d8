/*
 * Describes a single-device instrument configuration whose device entry carries the settings
 * record, the product and probe-head descriptors, the profile calibration and the capabilities.
 * The device constructor fills in working defaults. read and write exchange the device as one
 * length-prefixed block, and read parses the fields in the same order that write emits them.
 * export flattens the nested parts under name prefixes, and the firmware getters read the product
 * descriptor of devices[0], which must hold a VectrinoIIDeviceConfig.
 */
package client.VectrinoII;

import comms.TypeIO;

import data.Export;
import data.InstrumentConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VectrinoIIInstrumentConfig  extends InstrumentConfig {

	/**
	 * Shared with the inner device config, which uses it for the primitive fields it reads and
	 * writes directly.
	 */
	TypeIO		typeIO = new TypeIO();
	/**
	 * Values for axisOrientation, which is sent as an unsigned byte.
	 */
	public static final short AXIS_UP = 0;
	public static final short AXIS_DOWN = 1;
	public static final short AXIS_SIDE = 2;
	
	/**
	 * A non-static inner class, so each instance needs an enclosing VectrinoIIInstrumentConfig and
	 * uses that object's typeIO.
	 */
	public class VectrinoIIDeviceConfig extends DeviceConfig {
    public VectrinoII.tVectrinoIIConfig	cfg;
    public VectrinoII.tPdProdConf		prodConf;
		public VectrinoII.tPdHeadConf		headConf;
		public ProfileCalibration profileCalibration;
		public VectrinoII.tCapabilities	capabilities = new VectrinoII.tCapabilities();
		public boolean			basicMenu;
		public short			dataAcks;
		private boolean		res3;
		public int				interfaceSpeed;
		public int				interfacePort;
		public boolean			dBAmplitudes;
		public short			axisOrientation;

		public VectrinoIIDeviceConfig() {

			capabilities.beamCheck = 1;
      capabilities.bottomCheck = 1;
      capabilities.dualPRF = 1;
      capabilities.maxCellSize = 40;
      capabilities.maxFreqs = 1;
      capabilities.maxNumberCells = 100;
      capabilities.maxSamplingRate = 100.0f;
      capabilities.maxVelocity = 3.0f;
      capabilities.minCellSize = 10;
      capabilities.minRange = 40;
      capabilities.maxRange = 80;
      capabilities.name = "PROFILER";
      capabilities.sync = 1;
      capabilities.version = 2;

			// A calibration with no cells: nCells 0 makes readMatrices skip the cell block and
			// makes write append nothing after the header, and scaleFactor 4096 is the divisor
			// that export applies to matrix entries.
			profileCalibration = new ProfileCalibration();
			profileCalibration.cellSize=0;
			profileCalibration.endRange=50;
			profileCalibration.cellElemSize=0;
			profileCalibration.nCells=0;
			profileCalibration.scaleFactor=4096;
			profileCalibration.startRange=50;
			profileCalibration.version=1;
			
			prodConf = new VectrinoII.tPdProdConf();
			prodConf.acSerialNo = "N/C";
			prodConf.cFWdate = "N/A";
      prodConf.cFWversion = "NNNN";
      prodConf.hPICversion = 0;

      headConf = new VectrinoII.tPdHeadConf();
      headConf.acSerialNo = "N/C";
      headConf.nBeams= 4;

			cfg = new VectrinoII.tVectrinoIIConfig();
      cfg.version = 6;
      cfg.amp[0] = 100;
      cfg.amp[1] = 0;
      cfg.amp[2] = 0;
      cfg.amp[3] = 0;
      cfg.cellSize = 10;
      cfg.cellStart = 400;
      cfg.blankingInterval = 50;
      cfg.calcSpeedOfSound = 0;
      cfg.coordSystem = 1;  // XYZ
			cfg.ensemblePingPairs = 10;
      cfg.freq[0] = 10000;
      cfg.freq[1] = 0;
      cfg.freq[2] = 0;
      cfg.freq[3] = 0;
      cfg.nCells = 32;
      cfg.nFrequencies = 1; // 1 frequency
      cfg.nTransducers = 4; // 4 transducers
      cfg.pingInterval = 600;
      cfg.pulseLength[0] = 10;
      cfg.pulseLength[1] = 10;
      cfg.pulseLength[2] = 10;
      cfg.pulseLength[3] = 10;
      cfg.salinity = 40; // 4.0 psu
      cfg.sampleRate = 25;
      cfg.speedOfSound = 1500; // 1500.0 m/s
      cfg.syncType = 0;
      cfg.calcPingInterval = 1;
      cfg.velocityRange = 100;
      cfg.horizontalVelocityRange = 400;
      cfg.verticalVelocityRange = 100;
      cfg.calcSampleRate = 0;
      cfg.extendedPingInterval = 0;
      cfg.coordSystem = 1;

			// sizes of tVectrinoIIConfig, tPdProdConf and tPdHeadConf
			cfgSize = 184 + 104 + 72;

      interfaceSpeed = 1250000;
			axisOrientation = AXIS_DOWN;

			cfg.bottom.enable = 0; // disabled
			cfg.bottom.supported = 1; // supported
			cfg.bottom.rangeCompensateAmp = 0; // no amplitude compensation
			cfg.bottom.maxRange = 100;
			cfg.bottom.minRange = 40;
			cfg.bottom.nCells = 60;
			cfg.bottom.sampleRate = 1.0f;
      cfg.bottom.version = 3;

      cfg.beam.enable = 0;
      cfg.beam.version= 3;
      cfg.beam.supported = 0; // not supported
			cfg.beam.rangeCompensateAmp = 0; // no amplitude compensation
			cfg.beam.maxRange = 500;
      cfg.beam.version = 3;
      cfg.beam.minRange = 40;
      cfg.beam.nCells = 450;
      cfg.beam.sampleRate = 0.1f;

			dBAmplitudes = true;
			cfg.powerLevel = 4; // normal
			interfacePort = 1; // port 1
			basicMenu = true;
		}

		/**
		 * Reads a 16-bit length, rejects 0 or a length above devReader's capacity, then buffers
		 * that many bytes and parses every field from the buffered copy. The order must match
		 * write exactly, and readMatrices must directly follow profileCalibration.read because it
		 * depends on the header just read. A failed capabilities read is swallowed only while
		 * capabilities.size is 0; otherwise the exception propagates.
		 */
		public void read(DataInput instream) throws IOException {
			int fullSize = typeIO.readInt16_t(instream);
			if ((fullSize == 0)||(fullSize > devReader.getSize())) throw new IOException("Unrecognized descriptor format (size out of bounds)");
			devReader.readIn(instream,fullSize);
			instream = devReader.getInput();
			super.read(instream);
			cfg.read(instream);
			profileCalibration.read(instream);
			profileCalibration.readMatrices(instream);
      interfaceSpeed = typeIO.readInt32_t(instream);
      dBAmplitudes = typeIO.readBoolean(instream);
			axisOrientation = typeIO.readUint8_t(instream);
			basicMenu = typeIO.readBoolean(instream);
			dataAcks = typeIO.readShort(instream);
			res3 = typeIO.readBoolean(instream);
      prodConf.read(instream);
      headConf.read(instream);
			//Try reading the capabilities otherwise keep the defaults
			try {capabilities.read(instream);} catch (IOException e){if (capabilities.size!=0) throw e;}


		}

		/**
		 * Serialises the body into bufOut through dOut first, because the 16-bit length prefix
		 * written to outstream is known only afterwards. bufOut is reset so that bytes from a
		 * previous call are not sent again. profileCalibration.write updates nCells and
		 * cellsChecksum before its header goes out.
		 */
		public void write(DataOutput outstream) throws IOException {
			bufOut.reset();
			super.write(dOut);
			cfg.write(dOut);
			profileCalibration.write(dOut);
			typeIO.writeInt32_t(this.interfaceSpeed,dOut);
      typeIO.writeBoolean(this.dBAmplitudes,dOut);
      typeIO.writeUint8_t(axisOrientation,dOut);
			typeIO.writeBoolean(basicMenu,dOut);
			typeIO.writeShort(dataAcks,dOut);
			typeIO.writeBoolean(res3,dOut);
			prodConf.write(dOut);
			headConf.write(dOut);
			capabilities.write(dOut);
			typeIO.writeInt16_t((short) bufOut.size(),outstream);
			outstream.write(bufOut.toByteArray());
		}

		/**
		 * Each part writes under its own prefix, so with base "" the calibration matrix ends up
		 * named "ProbeCalibration_calibrationMatrix".
		 */
		public void export(String base, Export exp) {
			cfg.export(base,exp);
			prodConf.export(base+"MainBoard_",exp);
			headConf.export(base+"Probe_",exp);
			profileCalibration.export(base+"ProbeCalibration_",exp);
		}
	}

	public void export(Export exp) {export("",exp);}

	/**
	 * devices[0] is filled here with a device config carrying all defaults, which the firmware
	 * getters and VectrinoIIRemoteConfiguration cast back to VectrinoIIDeviceConfig.
	 */
	public VectrinoIIInstrumentConfig() {
		super(1);
		instrument.type = 1;
		instrument.name = "Vectrino-II";
		instrument.typeName = "Doppler Velocimeter";
		devices[0] = new VectrinoIIDeviceConfig();
		devices[0].name = "Doppler Velocimeter";
		devices[0].version = InstrumentConfig.DEVICE_VERSION;
		devices[0].type = 1;
	}

	/**
	 * Reads nothing from instream. Only when instrument.version is 0x100 does it replace
	 * devices[0] with an MFDopDeviceConfigV100, built through a VectrinoIIInstrumentConfigV100
	 * instance because that type is an inner class of it. Other versions keep the current device.
	 */
	public void readInstrument(DataInput instream) throws IOException {
		if (instrument.version==0x100){
			VectrinoIIInstrumentConfigV100 cfgV100 = new VectrinoIIInstrumentConfigV100();
			devices[0] = cfgV100.new MFDopDeviceConfigV100();
		}
	}

	
/**
 * @return firmware date formatted as yy-MM-dd-HH, or null if it cannot be parsed
 */
	public String getFirmwareDate(){
		
	// Parses cFWdate with an English month-name pattern and then reformats it; a string that does
	// not match, such as the default "N/A", is caught, and null is returned.
	String dateString = null;
    try {
    	DateFormat formatter = new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.ENGLISH);
    	Date date = formatter.parse(((VectrinoIIDeviceConfig)devices[0]).prodConf.cFWdate);
    	DateFormat format2 = new SimpleDateFormat("yy-MM-dd-HH");
         dateString = format2.format(date);
         } catch (ParseException e){}
	return (dateString);
	}

/**
 * @return string with version of firmware
 */
	public String getFirmwareVersion(){
		// Returns the stored string as it is; before any read it holds the default "NNNN".
		return(((VectrinoIIDeviceConfig)devices[0]).prodConf.cFWversion);
	}


}
