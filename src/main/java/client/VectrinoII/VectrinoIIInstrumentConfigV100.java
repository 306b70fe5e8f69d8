/*
 * Defines the byte layout and default values of a device configuration record: the inner device
 * class reads and writes, in a fixed order, a measurement block (with a nested bottom-check
 * block), a product block and a head block, then an interface speed and two flag bytes. Each block
 * reads and writes its own fields through TypeIO in one fixed sequence, so bytes written by
 * write() parse back through read(). The device constructor must run before read, write or export,
 * since it creates headConf and cfg, which those methods use. Clone methods make deep copies of
 * arrays and nested blocks, and the export methods send named, unit-tagged values to an Export
 * sink, with prefixes that keep the blocks' names apart.
 */
package client.VectrinoII;

import comms.SizeReader;
import comms.TypeIO;

import data.Export;
import data.InstrumentConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Top-level wrapper whose constructor only passes 1 to InstrumentConfig; the device record lives
 * in the inner class below, and each instance of that class needs an instance of this class to be
 * created.
 */
public class VectrinoIIInstrumentConfigV100 extends InstrumentConfig {

	public VectrinoIIInstrumentConfigV100() {
		super(1);
	}

	/**
	 * A non-static inner class, so each instance is created through an enclosing
	 * VectrinoIIInstrumentConfigV100 (outer.new MFDopDeviceConfigV100()) and keeps a hidden
	 * reference to it; the block classes below are inner classes of this one in turn.
	 */
	public class MFDopDeviceConfigV100 extends DeviceConfig {

		/**
		 * Fills every block with usable defaults so a fresh object can be written or exported
		 * before any read. prodConf already exists here because field initializers run right after
		 * super(), while headConf and cfg stay null until this body assigns them.
		 */
		public MFDopDeviceConfigV100() {
			super();

			// Placeholder strings for a product block that has not yet been read from a device.
			prodConf.acSerialNo = "N/C";
			prodConf.cFWdate = "N/A";
			prodConf.cFWversion = "NNNN";
			prodConf.hPICversion = 0;

			headConf = new tPdHeadConf();
			headConf.acSerialNo = "N/C";
			headConf.nBeams = 4;

			cfg = new tMfConfig();
			// version 0x6 is the first byte write() emits for this block; read() replaces it with
			// whatever the stream carries.
			cfg.version = 0x6;

			// Only the first of the four frequency slots is active by default, in line with
			// nFrequencies = 1 below; slots 1 to 3 are zero for both amp and freq.
			cfg.amp[0] = 100;
			cfg.amp[1] = 0;
			cfg.amp[2] = 0;
			cfg.amp[3] = 0;


			// Units as on the field declarations: cellSize 20 is 2.0 mm, cellStart 300 is 30.0 mm,
			// blankingInterval is 50 us.
			cfg.cellSize = 20;
			cfg.cellStart = 300;
			cfg.blankingInterval = 50;
			cfg.calcSpeedOfSound = 1;
			cfg.coordSystem = 1;
			cfg.ensemblePingPairs = 10;


			// 10000 kHz, that is 10 MHz, in the only active slot.
			cfg.freq[0] = 10000;
			cfg.freq[1] = 0;
			cfg.freq[2] = 0;
			cfg.freq[3] = 0;


			// 100 cells, one frequency and four transducers, the same count as headConf.nBeams;
			// the ping pair interval is 600 us.
			cfg.nCells = 100;
			cfg.nFrequencies = 1;
			cfg.nTransducers = 4;
			cfg.pingInterval = 600;


			cfg.pulseLength[0] = 20;
			cfg.pulseLength[1] = 20;
			cfg.pulseLength[2] = 20;
			cfg.pulseLength[3] = 20;


			// salinity 40 in 0.1 ppt units is 4.0 ppt; the sample rate is 25 Hz and the fixed
			// speed of sound 1500 m/s.
			cfg.salinity = 40;
			cfg.sampleRate = 25;
			cfg.speedOfSound = 1500;
			cfg.syncType = 0;
			cfg.calcPingInterval = 1;
			cfg.velocityRange = 100;

			cfg.horizontalVelocityRange = 400;
			cfg.verticalVelocityRange = 100; 

			cfg.calcSampleRate = 0;
			cfg.dualPRFInterval = 0;

			cfg.coordSystem = 1;

			// 102 (cfg.sizeOf) + 104 (prodConf.sizeOf) + 72 = 278. The sizeOf values are
			// constants, so changing a block's layout means updating its sizeOf and therefore this
			// sum.
			cfgSize = cfg.sizeOf + prodConf.sizeOf + 72;

			// interfaceSpeed and axisOrientation are serialized after the three blocks;
			// interfacePort, set at the end, is neither read nor written by this class.
			interfaceSpeed = 1250000;
			axisOrientation = 1;
			// Bottom check is supported but disabled by default, with a range window of 20 to 400
			// mm (the export labels these mm), 32 cells and a 1 Hz rate.
			cfg.bottom.enable = 0;
			cfg.bottom.supported = 1;
			cfg.bottom.rangeCompensateAmp = 1;
			cfg.bottom.maxRange = 400;
			cfg.bottom.minRange	= 20;
			cfg.bottom.nCells = 32;
			cfg.bottom.sampleRate = (float) 1.0;
			dBAmplitudes = true;

			cfg.powerLevel = 4;

			interfacePort = 1;
		}

		/**
		 * Trailer values: interfaceSpeed goes out as a 32-bit int, dBAmplitudes and
		 * axisOrientation as one byte each, and interfacePort has no place in the byte stream.
		 */
		public int interfaceSpeed;
		public short axisOrientation;
		public int interfacePort;
		public boolean dBAmplitudes;

		/**
		 * Measurement block of 102 bytes. Counting uint8 as one byte, uint16 and int16 as two and
		 * float as four, the read order sums to 12 + 4 + 8 + 4 + 8 + 4 + 22 + 14 + 24 (bottom) + 2
		 * = 102. Unsigned bytes are held in Java shorts and unsigned 16-bit values in ints, so
		 * their full ranges fit without turning negative.
		 */
		public class tMfConfig implements Cloneable {
			public TypeIO typeIO = new TypeIO();
			public SizeReader reader = new SizeReader();
			
			/**
			 * Byte count of this block as laid out by read and write; the device constructor adds
			 * it into cfgSize, so it must change whenever fields are added or removed.
			 */
			public final int sizeOf = 102;
			//@formatter:off
			/**
			 * 0x06
			 */
			public short version; 	
			public short coordSystem;
			public short calcSpeedOfSound; 
			public short syncType; 			// 0=none, 1=on_start, 2=on_measurement, 3=master, 4=vectrinoMaster			
			public short nTransducers;
			public short nFrequencies;
			public short calcSampleRate;
			public short calcPingInterval;
			public short powerLevel; 		
			public short internalBufferMemory; 		// in MB
			public short pad1, pad2;
			public float speedOfSound; 				// in meters-per-second
			public int [] freq = new int[4]; 	// in kHz
			public short [] amp = new short[4]; 	// in percent
			public int [] pulseLength = new int[4];		// uom 0.1mm
			public float sampleRate; 		// in Hz (measurements per second)
			public int blankingInterval; 	// in us
			public int pingInterval; 		// in us
			public int ensemblePingPairs;
			public int cellSize; 						// uom 0.1mm
			public int nCells;
			public int cellStart; 						// uom 0.1mm
			public int salinity; 						// uom 0.1ppt
			public int velocityRange; 			// in mm/s
			public int horizontalVelocityRange; 	// in mm/s
			public int verticalVelocityRange; 	// in mm/s
			public int dualPRFInterval; 				// in us 0 is disabled
			/**
			 * Seven reserved 16-bit words that are read and written but not exported; leaving them
			 * out of read or write would shift bottom and checksum by 14 bytes.
			 */
			public int [] pad = new int[7];
			public tBottomCheckConfig bottom = new tBottomCheckConfig();
			/**
			 * Kept as read: write() emits the stored value, and nothing in this class recomputes
			 * it after other fields change.
			 */
			public short checksum;
			//@formatter:on

			@Override
			public Object clone() {
				// Object.clone copies fields shallowly, so each array and the nested bottom block
				// are cloned again, letting the copy be edited without touching the original, and
				// the copy gets its own TypeIO and SizeReader. The hidden reference to the
				// enclosing device object is copied as is and stays shared. Object.clone does not
				// throw here because the class implements Cloneable, so the null return is not
				// reached.
				try {
					tMfConfig obj = (tMfConfig) super.clone();
					obj.typeIO = new TypeIO();
					obj.reader = new SizeReader();
					obj.freq = freq.clone();
					obj.amp = amp.clone();
					obj.pulseLength = pulseLength.clone();
					obj.pad = pad.clone();
					obj.bottom = (tBottomCheckConfig) bottom.clone();
					return obj;

				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
					return null;
				}
			}

			/**
			 * Consumes the fields in declaration order. write() must mirror this sequence field
			 * for field, since the stream carries no tags and any reordering misaligns everything
			 * after it. The array forms fill the existing arrays, so their lengths (4, 4, 4 and 7)
			 * set how many values are taken.
			 */
			public void read(DataInput instream) throws IOException {
				version = typeIO.readUint8_t(instream);
				coordSystem = typeIO.readUint8_t(instream);
				calcSpeedOfSound = typeIO.readUint8_t(instream);
				syncType = typeIO.readUint8_t(instream);
				nTransducers = typeIO.readUint8_t(instream);
				nFrequencies = typeIO.readUint8_t(instream);				
				calcSampleRate = typeIO.readUint8_t(instream);
				calcPingInterval = typeIO.readUint8_t(instream);
				powerLevel = typeIO.readUint8_t(instream);
				internalBufferMemory = typeIO.readUint8_t(instream);
				pad1 = typeIO.readUint8_t(instream);
				pad2 = typeIO.readUint8_t(instream);
				// The speed of sound follows the twelve single-byte fields, starting at byte
				// offset 12.
				speedOfSound = typeIO.readFloat(instream);
				// freq and pulseLength travel as 16-bit words and amp as bytes: 8 + 4 + 8 bytes
				// for the four slots.
				typeIO.readUint16_t(freq, instream);
				typeIO.readUint8_t(amp, instream);
				typeIO.readUint16_t(pulseLength, instream);
				sampleRate = typeIO.readFloat(instream);
				blankingInterval = typeIO.readUint16_t(instream);
				pingInterval = typeIO.readUint16_t(instream);
				ensemblePingPairs = typeIO.readUint16_t(instream);
				cellSize = typeIO.readUint16_t(instream);
				nCells = typeIO.readUint16_t(instream);
				cellStart = typeIO.readUint16_t(instream);
				salinity = typeIO.readUint16_t(instream);
				velocityRange = typeIO.readUint16_t(instream);
				horizontalVelocityRange = typeIO.readUint16_t(instream);
				verticalVelocityRange = typeIO.readUint16_t(instream);
				dualPRFInterval = typeIO.readUint16_t(instream);
				typeIO.readUint16_t(pad, instream);
				// The 24-byte bottom block sits at offset 76, between the pad words and the
				// trailing checksum.
				bottom.read(instream);
				checksum = typeIO.readInt16_t(instream);
			}

			/**
			 * Emits the 102 bytes in the order read() consumes them, so writing and then reading
			 * those bytes restores every field, including version, pads and checksum.
			 */
			public void write(DataOutput outstream) throws IOException {
				typeIO.writeUint8_t(version, outstream);
				typeIO.writeUint8_t(coordSystem, outstream);
				typeIO.writeUint8_t(calcSpeedOfSound, outstream);
				typeIO.writeUint8_t(syncType, outstream);
				typeIO.writeUint8_t(nTransducers, outstream);
				typeIO.writeUint8_t(nFrequencies, outstream);
				typeIO.writeUint8_t(calcSampleRate, outstream);
				typeIO.writeUint8_t(calcPingInterval, outstream);				
				typeIO.writeUint8_t(powerLevel, outstream);
				typeIO.writeUint8_t(internalBufferMemory, outstream);
				typeIO.writeUint8_t(pad1, outstream);
				typeIO.writeUint8_t(pad2, outstream);
				typeIO.writeFloat(speedOfSound, outstream);
				typeIO.writeUint16_t(freq, outstream);
				typeIO.writeUint8_t(amp, outstream);
				typeIO.writeUint16_t(pulseLength, outstream);
				typeIO.writeFloat(sampleRate, outstream);
				typeIO.writeUint16_t(blankingInterval, outstream);
				typeIO.writeUint16_t(pingInterval, outstream);
				typeIO.writeUint16_t(ensemblePingPairs, outstream);
				typeIO.writeUint16_t(cellSize, outstream);
				typeIO.writeUint16_t(nCells, outstream);
				typeIO.writeUint16_t(cellStart, outstream);
				typeIO.writeUint16_t(salinity, outstream);
				typeIO.writeUint16_t(velocityRange, outstream);
				typeIO.writeUint16_t(horizontalVelocityRange, outstream);
				typeIO.writeUint16_t(verticalVelocityRange, outstream);
				typeIO.writeUint16_t(dualPRFInterval, outstream);
				typeIO.writeUint16_t(pad, outstream);
				bottom.write(outstream);
				typeIO.writeInt16_t(checksum, outstream);
			}
			
			/**
			 * Exports with no prefix; the device export uses this form, so measurement fields
			 * appear under bare names such as coordSystem.
			 */
			public void export(Export exp) {
				export("", exp);
			}
			
			/**
			 * Leaves out version, calcSampleRate, calcPingInterval, the pad fields and checksum.
			 * The bottom block gets prefix + "bottom_", so with an empty prefix its enable flag is
			 * exported as bottom_enable.
			 */
			public void export(String prefix, Export exp) {
				exp.write(coordSystem, prefix + "coordSystem", "", "0=Earth 1=XYZ 2=Beam 3=Phase");
				exp.write(calcSpeedOfSound, prefix + "calcSpeedOfSound", "", "Speed of sound (0=fixed, 1=calculated)");
				exp.write(syncType, prefix + "syncType", "",
						"0=None 1=On start 2=On measure 3=Master (Vectrino) 4=Master (Other)");
				exp.write(nTransducers, prefix + "nTransducers", "", "Number of receive transducers in instrument");
				exp.write(nFrequencies, prefix + "nFrequencies", "", "Number of simulataneous frequencies transmitted");
				exp.write(powerLevel, prefix + "powerLevel", "", "1=Low- 2=Low 3=High- 4=High"); 
				exp.write(internalBufferMemory, prefix + "internalBufferMemory", "MB", "Available internal memory for buffering data");
				exp.write(speedOfSound, prefix + "speedOfSound", "m/s", "Speed of sound");
				exp.write(freq, prefix + "freq", "kHz", "Transmit frequencies");
				exp.write(amp, prefix + "amp", "%",	"Amplitude of each pulse");
				exp.write(pulseLength, prefix + "pulseLength", "0.1mm", "Transmit pulse length");
				exp.write(sampleRate, prefix + "sampleRate", "Hz", "Ensemble sample rate");
				exp.write(blankingInterval, prefix + "blankingInterval", "us", "");
				exp.write(pingInterval, prefix + "pingInterval", "us", "Ping pair separation interval");
				exp.write(ensemblePingPairs, prefix + "ensemblePingPairs", "",	"Number of ping pairs to average together to produce a measurement");
				exp.write(cellSize, prefix + "cellSize", "0.1mm", "Cell sample length");				
				exp.write(nCells, prefix + "nCells", "", "Number of cells to collect");				
				exp.write(cellStart, prefix + "cellStart", "0.1mm", "Range to first cell");
				exp.write(salinity, prefix + "salinity", "0.1ppt", "");
				exp.write(velocityRange, prefix + "velocityRange", "mm/s", "Velocity ranges from + to - this value");
				exp.write(horizontalVelocityRange, prefix + "horizontalVelocityRange", "mm/s", "");
				exp.write(verticalVelocityRange, prefix + "verticalVelocityRange", "mm/s", "");
				exp.write(dualPRFInterval, prefix + "dualPRFInterval", "us", "Dual Pulse repetition frequency time interval (0 is disabled)");
				bottom.export(prefix + "bottom" + "_", exp);
			}			
		}

		/**
		 * Bottom-check block of 24 bytes: four single bytes, a float, four 16-bit range and count
		 * fields, and four reserved 16-bit words (4 + 4 + 8 + 8).
		 */
		public class tBottomCheckConfig implements Cloneable {
			public TypeIO typeIO = new TypeIO();
			public SizeReader reader = new SizeReader();
			
			public final int sizeOf = 24;
			//@formatter:off
			public short version;
			public short supported;
			public short enable;
			public short rangeCompensateAmp;
			public float sampleRate;
			public int minRange;
			public int maxRange;
			public int nCells;
			public int cellSize;
			public int [] pad = new int[4];
			//@formatter:on

			@Override
			public Object clone() {
				// Only pad needs its own copy here; every other data field is a primitive, which
				// the shallow copy already separates.
				try {
					tBottomCheckConfig obj = (tBottomCheckConfig) super.clone();
					obj.typeIO = new TypeIO();
					obj.reader = new SizeReader();
					obj.pad = pad.clone();
					return obj;

				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
					return null;
				}
			}

			/**
			 * tMfConfig calls this at a fixed offset inside its own layout, so any change in width
			 * here also changes the parent's sizeOf and the device's cfgSize.
			 */
			public void read(DataInput instream) throws IOException {
				version = typeIO.readUint8_t(instream);
				supported = typeIO.readUint8_t(instream);
				enable = typeIO.readUint8_t(instream);
				rangeCompensateAmp = typeIO.readUint8_t(instream);
				sampleRate = typeIO.readFloat(instream);
				minRange = typeIO.readUint16_t(instream);
				maxRange = typeIO.readUint16_t(instream);
				nCells = typeIO.readUint16_t(instream);
				cellSize = typeIO.readUint16_t(instream);
				typeIO.readUint16_t(pad, instream);
			}

			public void write(DataOutput outstream) throws IOException {
				typeIO.writeUint8_t(version, outstream);
				typeIO.writeUint8_t(supported, outstream);
				typeIO.writeUint8_t(enable, outstream);
				typeIO.writeUint8_t(rangeCompensateAmp, outstream);
				typeIO.writeFloat(sampleRate, outstream);
				typeIO.writeUint16_t(minRange, outstream);
				typeIO.writeUint16_t(maxRange, outstream);
				typeIO.writeUint16_t(nCells, outstream);
				typeIO.writeUint16_t(cellSize, outstream);
				typeIO.writeUint16_t(pad, outstream);
			}

			public void export(Export exp) {
				export("", exp);
			}
			
			/**
			 * Leaves out version and pad; minRange and maxRange are labelled mm, while cellSize is
			 * labelled 0.1mm.
			 */
			public void export(String prefix, Export exp) {
				exp.write(supported, prefix + "supported", "", "1 = Firmware supports bottom check");
				exp.write(enable, prefix + "enable", "", "1 = Bottom check enabled"); 
				exp.write(rangeCompensateAmp, prefix + "rangeCompensateAmp", "", "1 = Compensate for range dependent attenuation in  amplitude");
				exp.write(sampleRate, prefix + "sampleRate", "Hz", "Bottom check sample rate");
				exp.write(minRange, prefix + "minRange", "mm", "Minimum range to check for bottom");
				exp.write(maxRange, prefix + "maxRange", "mm", "Maximum range to check for bottom");
				exp.write(nCells, prefix + "nCells", "", "Number of cells to collect");				
				exp.write(cellSize, prefix + "cellSize", "0.1mm", "Cell sample length");				
			}
		}

	
		/**
		 * Head block of 224 bytes. Summing the widths in read order (2 + 8 + 12 + 8 + 32 + 4 + 36
		 * + 16 + 8 + 8 + 16 + 32 + 8 + 2 + 12 + 14 + 6) gives 224, matching sizeOf.
		 */
		public class tPdHeadConf implements Cloneable {
			public TypeIO typeIO = new TypeIO();
			public SizeReader reader = new SizeReader();
			
			public final int sizeOf = 224;
			//@formatter:off
			public short cSync; 	
			public short cId;
			public int hSize; 		
			public int hConfig; 	
			public int hFrequency; 	
			public int hType; 		
			public String acSerialNo = new String();
			/**
			 * read() fills these arrays in place, so each length fixes how many values it takes
			 * from the stream; for example, hBeamToXYZ takes 16 shorts, which is 32 bytes.
			 */
			public short [] hBeamAngles = new short[4];
			public short [] hBeamToXYZ = new short[16];
			public short hSpare0; 	
			public int hSpare1; 		
			public short [] hCompAlignUp = new short[9];
			public short [] hCompAlignDown = new short[9];
			public short [] hTiltAlignUp = new short[4];
			public short [] hTiltAlignDown = new short[4];
			public int [] hPressCalib = new int[4];
			public short []hTempCalib = new short[4];
			public short [] hTiltCalibUp = new short[8];
			public short [] hCompCalib = new short[16];
			public short [] hDatum = new short[4];
			public short hTiltRange; 	
			public int hTiltScale; 	
			public int hCompScale; 	
			public int hTempScale; 	
			public int hSampPos; 	
			public int hProbeType;	
			public int hDistOffset; 	
			public int [] hSpare2 = new int[7];
			public int hProbeScale; 
			public int nBeams;
			public short hChecksum; 	
			//@formatter:on

			@Override
			public Object clone() {
				// Strings are immutable, so copying acSerialNo only makes a separate but equal
				// object; the arrays are what must be cloned for an independent copy.
				try {
					tPdHeadConf obj = (tPdHeadConf) super.clone();
					obj.typeIO = new TypeIO();
					obj.reader = new SizeReader();
					obj.acSerialNo = new String(acSerialNo);
					obj.hBeamAngles = hBeamAngles.clone();
					obj.hBeamToXYZ = hBeamToXYZ.clone();
					obj.hCompAlignUp = hCompAlignUp.clone();
					obj.hCompAlignDown = hCompAlignDown.clone();
					obj.hTiltAlignUp = hTiltAlignUp.clone();
					obj.hTiltAlignDown = hTiltAlignDown.clone();
					obj.hPressCalib = hPressCalib.clone();
					obj.hTempCalib = hTempCalib.clone();
					obj.hTiltCalibUp = hTiltCalibUp.clone();
					obj.hCompCalib = hCompCalib.clone();
					obj.hDatum = hDatum.clone();
					obj.hSpare2 = hSpare2.clone();
					return obj;

				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
					return null;
				}
			}

			public void read(DataInput instream) throws IOException {
				cSync = typeIO.readUchar(instream);
				cId = typeIO.readUchar(instream);
				hSize = typeIO.readUshort(instream);
				hConfig = typeIO.readUshort(instream);
				hFrequency = typeIO.readUshort(instream);
				hType = typeIO.readUshort(instream);
				// The serial number takes a fixed 12 bytes whatever its text length, and write()
				// passes the same 12, so the bytes after it keep their offsets.
				acSerialNo = typeIO.readString(12, instream);
				typeIO.readShort(hBeamAngles, instream);
				typeIO.readShort(hBeamToXYZ , instream);
				hSpare0 = typeIO.readShort(instream);
				hSpare1 = typeIO.readUshort(instream);
				typeIO.readShort(hCompAlignUp, instream);
				typeIO.readShort(hCompAlignDown, instream);
				typeIO.readShort(hTiltAlignUp, instream);
				typeIO.readShort(hTiltAlignDown, instream);
				typeIO.readUshort(hPressCalib, instream);
				typeIO.readShort(hTempCalib, instream);
				typeIO.readShort(hTiltCalibUp, instream);
				typeIO.readShort(hCompCalib, instream);
				typeIO.readShort(hDatum, instream);
				hTiltRange = typeIO.readShort(instream);
				hTiltScale = typeIO.readUshort(instream);
				hCompScale = typeIO.readUshort(instream);
				hTempScale = typeIO.readUshort(instream);
				hSampPos = typeIO.readUshort(instream);
				hProbeType = typeIO.readUshort(instream);
				hDistOffset = typeIO.readUshort(instream);
				typeIO.readUshort(hSpare2, instream);
				hProbeScale =  typeIO.readUshort(instream);
				nBeams =  typeIO.readUshort(instream);
				hChecksum = typeIO.readShort(instream);
			}

			public void write(DataOutput outstream) throws IOException {
				typeIO.writeUchar(cSync , outstream);
				typeIO.writeUchar(cId , outstream);
				typeIO.writeUshort(hSize , outstream);
				typeIO.writeUshort(hConfig, outstream);
				typeIO.writeUshort(hFrequency , outstream);
				typeIO.writeUshort(hType, outstream);
				typeIO.writeString(acSerialNo, 12,  outstream);
				typeIO.writeShort(hBeamAngles , outstream);
				typeIO.writeShort(hBeamToXYZ, outstream);
				typeIO.writeShort(hSpare0 , outstream);
				typeIO.writeUshort(hSpare1, outstream);
				typeIO.writeShort(hCompAlignUp, outstream);
				typeIO.writeShort(hCompAlignDown, outstream);
				typeIO.writeShort(hTiltAlignUp, outstream);
				typeIO.writeShort(hTiltAlignDown, outstream);
				typeIO.writeUshort(hPressCalib, outstream);
				typeIO.writeShort(hTempCalib, outstream);
				typeIO.writeShort(hTiltCalibUp, outstream);
				typeIO.writeShort(hCompCalib, outstream);
				typeIO.writeShort(hDatum, outstream);
				typeIO.writeShort(hTiltRange, outstream);
				typeIO.writeUshort(hTiltScale, outstream);
				typeIO.writeUshort(hCompScale, outstream);
				typeIO.writeUshort(hTempScale, outstream);
				typeIO.writeUshort(hSampPos, outstream);
				typeIO.writeUshort(hProbeType, outstream);
				typeIO.writeUshort(hDistOffset, outstream);
				typeIO.writeUshort(hSpare2, outstream);
				typeIO.writeUshort(hProbeScale, outstream);
				typeIO.writeUshort(nBeams, outstream);
				typeIO.writeShort(hChecksum, outstream);
			}
			
			public void export(Export exp) {
				export("", exp);
			}
			
			/**
			 * Exports calibration and geometry only; cSync, cId, hSize, the spare fields and
			 * hChecksum are left out. The device passes the prefix Probe_, which gives keys such
			 * as Probe_nBeams.
			 */
			public void export(String prefix, Export exp) {
				exp.write(hConfig, prefix + "hConfig", "", "");
				exp.write(hFrequency, prefix + "hFrequency", "kHz", "Transducer Frequency");
				exp.write(hType, prefix + "hType", "", "");
				exp.write(acSerialNo, 12, prefix + "acSerialNo", "", "");
				exp.write(hBeamAngles, prefix + "hBeamAngles", "", "");
				exp.write(hBeamToXYZ, prefix + "hBeamToXYZ", "", "Beam to XYZ transformation matrix (scaled by 4096)");
				exp.write(hCompAlignUp, prefix + "hCompAlignUp", "", "");
				exp.write(hCompAlignDown, prefix + "hCompAlignDown", "", "");
				exp.write(hTiltAlignUp, prefix + "hTiltAlignUp", "", "");
				exp.write(hTiltAlignDown, prefix + "hTiltAlignDown", "", "");
				exp.write(hPressCalib, prefix + "hPressCalib", "", "");
				exp.write(hTempCalib, prefix + "hTempCalib", "", "");
				exp.write(hTiltCalibUp, prefix + "hTiltCalibUp", "", "");
				exp.write(hCompCalib, prefix + "hCompCalib", "", "");
				exp.write(hDatum, prefix + "hDatum", "", "");
				exp.write(hTiltRange, prefix + "hTiltRange", "", "");
				exp.write(hTiltScale, prefix + "hTiltScale", "", "");
				exp.write(hCompScale, prefix + "hCompScale", "", "");
				exp.write(hTempScale, prefix + "hTempScale", "", "");
				exp.write(hSampPos, prefix + "hSampPos", "", "");
				exp.write(hProbeType, prefix + "hProbeType", "", "");
				exp.write(hDistOffset, prefix + "hDistOffset", "", "");
				exp.write(hProbeScale, prefix + "hProbeScale", "", "");
				exp.write(nBeams, prefix + "nBeams", "", "");
			}
		}

		/**
		 * Product block of 104 bytes: a 14-byte serial, five 16-bit words, seven spare words, then
		 * 16-, 16- and 32-byte strings and a checksum (14 + 10 + 14 + 64 + 2).
		 */
		public class tPdProdConf implements Cloneable {
			public TypeIO typeIO = new TypeIO();
			public SizeReader reader = new SizeReader();
			
			public final int sizeOf = 104;
			//@formatter:off
			public String acSerialNo = new String(); // device number
			public int hConfig; //configuration word;
			public int hFrequency; //transmit frequency
			public int hPICversion;
			public int hHWrevision;
			public int hRecSize;
			public int[] hSpare = new int[7];
			public String cFWversion = new String();
			public String cFWRepoVersion = new String();
			public String cFWdate = new String();
			public short hChecksum;
			//@formatter:on			

			@Override
			public Object clone() {
				try {
					tPdProdConf obj = (tPdProdConf) super.clone();
					obj.typeIO = new TypeIO();
					obj.reader = new SizeReader();
					obj.acSerialNo = new String(acSerialNo);
					obj.hSpare = hSpare.clone();
					obj.cFWversion = new String(cFWversion);
					obj.cFWRepoVersion = new String(cFWRepoVersion);
					obj.cFWdate = new String(cFWdate);
					return obj;

				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
					return null;
				}
			}

			/**
			 * Strings are read at fixed widths of 14, 16, 16 and 32 bytes, the same widths that
			 * write() and export() use, so all three must change together.
			 */
			public void read(DataInput instream) throws IOException {
					
				acSerialNo = typeIO.readString(14, instream);
				hConfig = typeIO.readUshort(instream);
				hFrequency = typeIO.readUshort(instream);
				hPICversion = typeIO.readUshort(instream);
				hHWrevision = typeIO.readUshort(instream);
				hRecSize = typeIO.readUshort(instream);
				typeIO.readUshort(hSpare, instream);
				cFWversion = typeIO.readString(16, instream);
				cFWRepoVersion = typeIO.readString(16, instream);
				cFWdate = typeIO.readString(32, instream);
				hChecksum = typeIO.readShort(instream);
			}

			public void write(DataOutput outstream) throws IOException {
					typeIO.writeString(acSerialNo, 14, outstream);
					typeIO.writeUshort(hConfig, outstream);
					typeIO.writeUshort(hFrequency, outstream);
					typeIO.writeUshort(hPICversion, outstream);
					typeIO.writeUshort(hHWrevision, outstream);
					typeIO.writeUshort(hRecSize, outstream);
					typeIO.writeUshort(hSpare, outstream);
					typeIO.writeString(cFWversion, 16, outstream);
					typeIO.writeString(cFWRepoVersion, 16, outstream);
					typeIO.writeString(cFWdate, 32, outstream);
					typeIO.writeShort(hChecksum, outstream);
			}
			
			public void export(Export exp) {
				export("", exp);
			}
			
			/**
			 * The device passes MainBoard_, so the serial appears as MainBoard_acSerialNo; the
			 * spare words and checksum are not exported.
			 */
			public void export(String prefix, Export exp) {
				exp.write(acSerialNo, 14, prefix + "acSerialNo", "", "");
				exp.write(hConfig, prefix + "hConfig", "", "Board configuration: Bit 0 - Recorder installed " + " Bit 1 - Compass Installed Bit 2 - Compass Installed");
				exp.write(hFrequency, prefix + "hFrequency", "kHz", "Board transmit frequency");
				exp.write(hPICversion, prefix + "hPICversion", "", "");
				exp.write(hHWrevision, prefix + "hHWrevision", "", "");
				exp.write(hRecSize, prefix + "hRecSize", "64K Bytes", "Internal Recorder Size");
				exp.write(cFWversion, 16, prefix + "cFWversion", "", "Firmware Version");
				exp.write(cFWRepoVersion, 16, prefix + "cFWRepoVersion", "", "Repository Revision");
				exp.write(cFWdate, 32, prefix + "cFWdate", "", "Date firmware was built");
			}
		}

		/**
		 * prodConf is built at its declaration, while headConf and cfg are assigned in the
		 * constructor; read() fills these existing objects rather than replacing them.
		 */
		public tPdProdConf prodConf = new tPdProdConf();
		public tPdHeadConf headConf;
		public tMfConfig cfg;
		public ProfileCalibration profileCalibration;
		
		/**
		 * Parses the whole record in the order cfg (102), prodConf (104), headConf (224), a 32-bit
		 * interface speed and two flag bytes, which comes to 436 bytes if TypeIO widths match
		 * their names. A block left null would fail here.
		 */
		@Override
		public void read(DataInput instream) throws IOException {
			cfg.read(instream);			
			prodConf.read(instream);
			headConf.read(instream);
			interfaceSpeed = typeIO.readInt32_t(instream);
			// Any nonzero byte counts as true; write() sends back exactly 1 or 0, so a stored 2
			// reads as true and is written back as 1.
			dBAmplitudes = typeIO.readUint8_t(instream) != 0;
			axisOrientation = typeIO.readUint8_t(instream);			
		}

		/**
		 * Same order as read(), so the bytes written here parse back into equal blocks and trailer
		 * values.
		 */
		@Override
		public void write(DataOutput outstream) throws IOException {
			cfg.write(outstream);
			prodConf.write(outstream);
			headConf.write(outstream);
			typeIO.writeInt32_t(interfaceSpeed, outstream);
			
			if (dBAmplitudes)
				typeIO.writeUint8_t((short) 1, outstream);
			else
				typeIO.writeUint8_t((short) 0, outstream);
			
			typeIO.writeUint8_t(axisOrientation, outstream);
		}
		
		/**
		 * Measurement fields go out unprefixed, while the two boards get MainBoard_ and Probe_;
		 * both boards have hConfig and hFrequency, which the prefixes keep apart. The trailer
		 * values interfaceSpeed, dBAmplitudes and axisOrientation are not exported.
		 */
		@Override
		public void export(Export exp) {
			cfg.export(exp);
			prodConf.export("MainBoard_", exp);
			headConf.export("Probe_", exp);
		}
	}
}
