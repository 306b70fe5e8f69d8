/*
 * Holds the binary records exchanged with the instrument as nested static classes. Each record
 * decodes itself from a DataInput in read, encodes itself to a DataOutput in write, and hands its
 * fields to an Export under a name prefix in export. Records that carry a two-byte size field near
 * their start first pull the announced block into their SizeReader, parse from that block, and
 * skip any bytes beyond the layout they know. The other records parse field by field straight from
 * the caller's stream. The instrument configuration record embeds two bottom-check configuration
 * records and drives their read, write and export in turn, and clone gives every copy fresh TypeIO
 * and SizeReader helpers along with copies of its arrays and nested records.
 */
package client.VectrinoII;

import comms.SizeReader;
import comms.TypeIO;

import data.Export;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * <p>
 * This class encapsulates all of the custom data structures used by the
 * VectrinoII instrument.
 * 
 */
public class VectrinoII {

	/**
	 * The tCommandHeader is used to store the header fields that are added to outgoing commands.
	 */
	@SuppressWarnings("hiding")
	public static class tCommandHeader implements Cloneable {

		/**
		 * Size of the announced structure.
		 */
		public final int sizeOf = 8;

		/**
		 * Helper through which every typed field of this record is read and written; clone
		 * replaces it, so a copy never shares this instance with the original.
		 */
		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

	 	/**
	 	 * Unsigned 8-bit wire fields are held in a short and unsigned 16-bit fields in an int.
	 	 * Java has no unsigned types, so 255 or 65535 would not fit in a byte or a short; the
	 	 * checksum is read signed and stays a short.
	 	 */
	 	public short sync; 
	 	public short refer; 
	 	public int ID; 
	 	public int dataSize; 
	 	public short checksum;

		/**
		 * Object.clone copies every field, including the typeIO and reader references. Replacing
		 * both gives the copy its own helpers, so the two objects never decode through one shared
		 * buffer.
		 */
		@Override
		public Object clone() {
			try {
				tCommandHeader duplicate = (tCommandHeader) super.clone();
				duplicate.typeIO = new TypeIO();
				duplicate.reader = new SizeReader();
				return duplicate;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

	 	/**
	 	 * Decodes the fixed header in wire order: sync, refer, ID, dataSize and checksum. The
	 	 * widths named by the calls, 1+1+2+2+2, add up to the declared sizeOf of 8. No size prefix
	 	 * is read, so nothing is checked or skipped, and the caller must hand over a stream
	 	 * positioned at the first header byte.
	 	 */
	 	public void read(DataInput instream) throws IOException{
		 	this.sync = this.typeIO.readUint8_t(instream);
		 	this.refer = this.typeIO.readUint8_t(instream);
		 	this.ID = this.typeIO.readUint16_t(instream);
		 	this.dataSize = this.typeIO.readUint16_t(instream);
		 	this.checksum = this.typeIO.readInt16_t(instream);
		}

	 	/**
	 	 * Mirrors read field for field, so a header written here and read back yields the same
	 	 * five values; the checksum goes out exactly as held and is not computed from the other
	 	 * fields.
	 	 */
	 	public void write(DataOutput outstream) throws IOException{
		 	this.typeIO.writeUint8_t(this.sync, outstream);
		 	this.typeIO.writeUint8_t(this.refer, outstream);
		 	this.typeIO.writeUint16_t(this.ID, outstream);
		 	this.typeIO.writeUint16_t(this.dataSize, outstream);
		 	this.typeIO.writeInt16_t(this.checksum, outstream);
		}

		/**
		 * Uses an empty prefix, so the exported names come out bare, for example sync or dataSize.
		 */
		public void export(Export exp){
			this.export("", exp);
		}

		/**
		 * Passes sync, refer, ID and dataSize with empty unit and description strings; checksum is
		 * not exported. The prefix is prepended verbatim, so a caller passing hdr_ gets hdr_ID.
		 */
		public void export(String strPrefix, Export exp){
			 	exp.write(this.sync, strPrefix+"sync", "", "");
			 	exp.write(this.refer, strPrefix+"refer", "", "");
			 	exp.write(this.ID, strPrefix+"ID", "", "");
			 	exp.write(this.dataSize, strPrefix+"dataSize", "", "");
		}

	}

	/**
	 * The tCapabilities is used to store the capabilities of the instrument.
	 */
	static public class tCapabilities implements Cloneable {

		/**
		 * Size of the announced structure.
		 */
		public final int sizeOf = 98;

		public TypeIO typeIO = new TypeIO();
		/**
		 * When false, a size below the minimum no longer throws and no block is read into reader;
		 * the configuration record clears this on its nested records. A size above the reader's
		 * capacity throws whatever this flag says.
		 */
		public boolean throwSizeError = true;
		/**
		 * Holds the block announced by the size field; read switches to parsing from its input
		 * instead of from the caller's stream.
		 */
		public SizeReader reader = new SizeReader();

	 	/**
	 	 * Announced block length in bytes, counting the two size bytes themselves; write
	 	 * overwrites it with 98 before sending.
	 	 */
	 	public int size; 
	 	public short version; 
		
		// Bottom track support levels 
	 	public short bottomCheck; 
	 	public short beamCheck; 
	 	public short sync; 
	 	public short dualPRF; 
	 	public short maxFreqs; 
	 	public short maxNumberCells; 
	 	public int minCellSize; 
	 	public int maxCellSize; 
	 	public int minRange; 
	 	public int maxRange; 
	 	public int minPingPairInterval; 
		/**
		 * Two 16-bit words read and written between minPingPairInterval and maxSamplingRate so the
		 * floats keep their offsets; export leaves them out.
		 */
		public int [] pad = new int[2]; 
	 	public float maxSamplingRate; 
	 	public float maxVelocity; 
	 	/**
	 	 * Travels as a fixed 64-byte text field; the same width is passed to readString,
	 	 * writeString and export.
	 	 */
	 	public String name = new  String(); 
	 	public short checksum;

		@Override
		public Object clone() {
			try {
				tCapabilities duplicate = (tCapabilities) super.clone();
				duplicate.typeIO = new TypeIO();
				duplicate.reader = new SizeReader();
				duplicate.pad = this.pad.clone();
				duplicate.name = new String(this.name);
				return duplicate;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Reads the 2-byte size, buffers the remaining size-2 bytes, then decodes 96 bytes of
		 * fields from that buffer. These are 6 single bytes, 2 for maxNumberCells, 10 for the five
		 * 16-bit limits, 4 for pad, 8 for the two floats, 64 for name and 2 for checksum. With the
		 * size field they make the sizeOf of 98.
		 */
		public void read(DataInput instream) throws IOException{
			this.size = this.typeIO.readUint16_t(instream); 
			// A size under 2 cannot even cover the size field itself; with throwSizeError set the
			// read stops here with an IOException and no fields change after size.
			if (this.size < 2){ 
				if (this.throwSizeError){
					throw new IOException("Unrecognized descriptor format (size too small)");
				}
			} else if (this.size > this.reader.getSize()){ 
				throw new IOException("Unrecognized descriptor format (size too large)"); 
			} else { 
				// The two size bytes were already taken from the stream, so only size-2 remain in
				// the block; for example size 98 buffers 96 bytes.
				this.reader.readIn(instream, this.size-2); 
			}

			// Rebinding the parameter makes every following read, including the skip at the end,
			// come from the buffered block; the caller's stream is not read again by this method.
			instream = this.reader.getInput(); 
		 	this.version = this.typeIO.readUint8_t(instream);
		 	this.bottomCheck = this.typeIO.readUint8_t(instream);
		 	this.beamCheck = this.typeIO.readUint8_t(instream);
		 	this.sync = this.typeIO.readUint8_t(instream);
		 	this.dualPRF = this.typeIO.readUint8_t(instream);
		 	this.maxFreqs = this.typeIO.readUint8_t(instream);
		 	// Read signed, unlike the surrounding unsigned fields, so a wire value above 32767
		 	// comes back negative.
		 	this.maxNumberCells = this.typeIO.readInt16_t(instream);
		 	this.minCellSize = this.typeIO.readUint16_t(instream);
		 	this.maxCellSize = this.typeIO.readUint16_t(instream);
		 	this.minRange = this.typeIO.readUint16_t(instream);
		 	this.maxRange = this.typeIO.readUint16_t(instream);
		 	this.minPingPairInterval = this.typeIO.readUint16_t(instream);
			this.typeIO.readUint16_t(this.pad, instream);
		 	this.maxSamplingRate = this.typeIO.readFloat(instream);
		 	this.maxVelocity = this.typeIO.readFloat(instream);
		 	this.name = this.typeIO.readString(64, instream);
		 	this.checksum = this.typeIO.readInt16_t(instream);
			// A larger block from a newer layout leaves unread bytes after the known fields. For
			// example, size 110 buffers 108 bytes, the fields use 96, and the remaining 12 are
			// skipped; a size of 98 skips nothing.
			if (this.size > 98){
				instream.skipBytes(this.size - 98);
			}
		}

		public void write(DataOutput outstream) throws IOException{
			// The outgoing size is set to the known layout length. A size read from a longer block
			// is therefore replaced, and the extra bytes that read skipped are not reproduced.
			this.size = 98; 
			this.typeIO.writeUint16_t(this.size, outstream); 
		 	this.typeIO.writeUint8_t(this.version, outstream);
		 	this.typeIO.writeUint8_t(this.bottomCheck, outstream);
		 	this.typeIO.writeUint8_t(this.beamCheck, outstream);
		 	this.typeIO.writeUint8_t(this.sync, outstream);
		 	this.typeIO.writeUint8_t(this.dualPRF, outstream);
		 	this.typeIO.writeUint8_t(this.maxFreqs, outstream);
		 	this.typeIO.writeInt16_t(this.maxNumberCells, outstream);
		 	this.typeIO.writeUint16_t(this.minCellSize, outstream);
		 	this.typeIO.writeUint16_t(this.maxCellSize, outstream);
		 	this.typeIO.writeUint16_t(this.minRange, outstream);
		 	this.typeIO.writeUint16_t(this.maxRange, outstream);
		 	this.typeIO.writeUint16_t(this.minPingPairInterval, outstream);
			this.typeIO.writeUint16_t(this.pad, outstream);
		 	this.typeIO.writeFloat(this.maxSamplingRate, outstream);
		 	this.typeIO.writeFloat(this.maxVelocity, outstream);
		 	this.typeIO.writeString(this.name, 64, outstream);
		 	this.typeIO.writeInt16_t(this.checksum, outstream);
		}

		public void export(Export exp){
			this.export("", exp);
		}

		/**
		 * Exports the capability limits with their units and value meanings; size, version, pad
		 * and checksum are left out, and name goes with its 64-byte width.
		 */
		public void export(String strPrefix, Export exp){
			 	exp.write(this.bottomCheck, strPrefix+"bottomCheck", "", "0 = No bottom check 1 = Bottom check + profile 2 = Bottom check only");
			 	exp.write(this.beamCheck, strPrefix+"beamCheck", "", "0 = Beam check only support 1 = dynamic adaptive support 2 = static adaptive support");
			 	exp.write(this.sync, strPrefix+"sync", "", "Undefined");
			 	exp.write(this.dualPRF, strPrefix+"dualPRF", "", "0 = No Dual Pulse Repetition Frequency support 1 = Dual PRF supported 2=Unwrap PRF supported 3=both supported");
			 	exp.write(this.maxFreqs, strPrefix+"maxFreqs", "", "Maximum number of transmit frequencies allowed");
			 	exp.write(this.maxNumberCells, strPrefix+"maxNumberCells", "", "Maximum number of cells allowed");
			 	exp.write(this.minCellSize, strPrefix+"minCellSize", "0.1mm", "Minimum supported cell size");
			 	exp.write(this.maxCellSize, strPrefix+"maxCellSize", "0.1mm", "Maximum supported cell size");
			 	exp.write(this.minRange, strPrefix+"minRange", "0.1mm", "Minimum range to first cell");
			 	exp.write(this.maxRange, strPrefix+"maxRange", "0.1mm", "Maximum range to last cell");
			 	exp.write(this.minPingPairInterval, strPrefix+"minPingPairInterval", "us", "Minimum time interval between ping pairs");
			 	exp.write(this.maxSamplingRate, strPrefix+"maxSamplingRate", "Hz", "Maximum supported sampling range");
			 	exp.write(this.maxVelocity, strPrefix+"maxVelocity", "m/s", "Maximum supported velocity range");
			 	exp.write(this.name, 64, strPrefix+"name", "", "");
		}

	}

	/**
	 * The tBottomCheckConfig is used to store the configuration of the bottom checking subsystem.
	 */
	static public class tBottomCheckConfig implements Cloneable {

		/**
		 * Size of the announced structure.
		 */
		public final int sizeOf = 44;

		public TypeIO typeIO = new TypeIO();
		/**
		 * The configuration record sets this to false before reading its nested bottom and beam
		 * blocks, so a nested size below 2 does not throw there.
		 */
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

	 	public int size; 
	 	public short version; 
	 	public short supported; 
	 	public short enable; 
	 	public short rangeCompensateAmp; 
	 	public short probeCheck; 
	 	public short pad1; 
	 	public float sampleRate; 
	 	public int minRange; 
	 	public int maxRange; 
	 	public int nCells; 
		public int cellSize; //!< Sampling length (0.1mm)
	 	public float cellSizeSelected; 
	 	public float minRangeSelected; 
	 	public float maxRangeSelected; 
	 	public int gainReductiondB; 
		/**
		 * Five trailing 16-bit words; with them the layout reaches 44 bytes, and unlike the outer
		 * records this one carries no checksum.
		 */
		public int [] pad2 = new int[5]; 

		@Override
		public Object clone() {
			try {
				tBottomCheckConfig duplicate = (tBottomCheckConfig) super.clone();
				duplicate.typeIO = new TypeIO();
				duplicate.reader = new SizeReader();
				duplicate.pad2 = this.pad2.clone();
				return duplicate;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Uses the same size-prefixed scheme as the capabilities record but a 44-byte layout. That
		 * is 2 size bytes, 6 single bytes, a 4-byte float, four 16-bit values (8), three floats
		 * (12), the 2-byte gain reduction and 10 bytes of pad2. When nested, the stream passed in
		 * is the parent's buffered block, and this record buffers its own slice of it into its own
		 * reader.
		 */
		public void read(DataInput instream) throws IOException{
			this.size = this.typeIO.readUint16_t(instream); 
			// With throwSizeError false no exception is raised and nothing is read into reader;
			// parsing then carries on from whatever reader.getInput() supplies.
			if (this.size < 2){ 
				if (this.throwSizeError){
					throw new IOException("Unrecognized descriptor format (size too small)");
				}
			} else if (this.size > this.reader.getSize()){ 
				throw new IOException("Unrecognized descriptor format (size too large)"); 
			} else { 
				// For example, size 44 buffers 42 bytes, exactly what the fields below consume.
				this.reader.readIn(instream, this.size-2); 
			}

			instream = this.reader.getInput(); 
		 	this.version = this.typeIO.readUint8_t(instream);
		 	this.supported = this.typeIO.readUint8_t(instream);
		 	this.enable = this.typeIO.readUint8_t(instream);
		 	this.rangeCompensateAmp = this.typeIO.readUint8_t(instream);
		 	this.probeCheck = this.typeIO.readUint8_t(instream);
		 	this.pad1 = this.typeIO.readUint8_t(instream);
		 	this.sampleRate = this.typeIO.readFloat(instream);
		 	this.minRange = this.typeIO.readUint16_t(instream);
		 	this.maxRange = this.typeIO.readUint16_t(instream);
		 	this.nCells = this.typeIO.readUint16_t(instream);
			this.cellSize = this.typeIO.readUint16_t(instream);
		 	this.cellSizeSelected = this.typeIO.readFloat(instream);
		 	this.minRangeSelected = this.typeIO.readFloat(instream);
		 	this.maxRangeSelected = this.typeIO.readFloat(instream);
		 	this.gainReductiondB = this.typeIO.readUint16_t(instream);
			this.typeIO.readUint16_t(this.pad2, instream);
			// For example, size 50 buffers 48 bytes, the fields use 42, and the last 6 are skipped
			// inside this record's own buffer.
			if (this.size > 44){
				instream.skipBytes(this.size - 44);
			}
		}

		public void write(DataOutput outstream) throws IOException{
			// Fixed at 44, so a copy written inside the configuration record announces the same
			// length that this method emits.
			this.size = 44; 
			this.typeIO.writeUint16_t(this.size, outstream); 
		 	this.typeIO.writeUint8_t(this.version, outstream);
		 	this.typeIO.writeUint8_t(this.supported, outstream);
		 	this.typeIO.writeUint8_t(this.enable, outstream);
		 	this.typeIO.writeUint8_t(this.rangeCompensateAmp, outstream);
		 	this.typeIO.writeUint8_t(this.probeCheck, outstream);
		 	this.typeIO.writeUint8_t(this.pad1, outstream);
		 	this.typeIO.writeFloat(this.sampleRate, outstream);
		 	this.typeIO.writeUint16_t(this.minRange, outstream);
		 	this.typeIO.writeUint16_t(this.maxRange, outstream);
		 	this.typeIO.writeUint16_t(this.nCells, outstream);
			this.typeIO.writeUint16_t(this.cellSize, outstream);
		 	this.typeIO.writeFloat(this.cellSizeSelected, outstream);
		 	this.typeIO.writeFloat(this.minRangeSelected, outstream);
		 	this.typeIO.writeFloat(this.maxRangeSelected, outstream);
		 	this.typeIO.writeUint16_t(this.gainReductiondB, outstream);
			this.typeIO.writeUint16_t(this.pad2, outstream);
		}

		public void export(Export exp){
			this.export("", exp);
		}

		/**
		 * Exports the configuration fields with units. Size, version, probeCheck and both pads are
		 * not exported, and minRange and maxRange carry an mm label while cellSize carries 0.1mm.
		 */
		public void export(String strPrefix, Export exp){
			 	exp.write(this.supported, strPrefix+"supported", "", "1 = Profiled bottom check / Dynamic adaptive check 2 = Bottom check / Static adaptive check");
			 	exp.write(this.enable, strPrefix+"enable", "", "1 = Check enabled");
			 	exp.write(this.rangeCompensateAmp, strPrefix+"rangeCompensateAmp", "", "1 = Compensate for range dependent attenuation in amplitude");
			 	exp.write(this.sampleRate, strPrefix+"sampleRate", "Hz", "Bottom check sample rate");
			 	exp.write(this.minRange, strPrefix+"minRange", "mm", "Requested minimum range");
			 	exp.write(this.maxRange, strPrefix+"maxRange", "mm", "Requested maximum range");
			 	exp.write(this.nCells, strPrefix+"nCells", "", "Number of cells to collect");
			 	exp.write(this.cellSize, strPrefix+"cellSize", "0.1mm", "Requested cell sample length");
			 	exp.write(this.cellSizeSelected, strPrefix+"cellSizeSelected", "mm", "Selected cell sample length");
			 	exp.write(this.minRangeSelected, strPrefix+"minRangeSelected", "mm", "Selected range to first cell");
			 	exp.write(this.maxRangeSelected, strPrefix+"maxRangeSelected", "mm", "Selected range to last cell");
			 	exp.write(this.gainReductiondB, strPrefix+"gainReductiondB", "dB", "Amplifier gain reduction");
		}

	}

	/**
	 * The tVectrinoIIConfig is used to store the configuration of the instrument.
	 */
	static public class tVectrinoIIConfig implements Cloneable {

		/**
		 * Size of the announced structure.
		 */
		public final int sizeOf = 184;

		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

	 	public int size; 
	 	public short version; 
	 	public short coordSystem; 
	 	public short calcSpeedOfSound; 
	 	public short syncType; 
	 	public short nTransducers; 
	 	public short nFrequencies; 
	 	public short calcSampleRate; 
	 	public short calcPingInterval; 
	 	public short powerLevel; 
	 	public short internalBufferMemory; 
		/**
		 * Four single-byte values read and written as one block right after the ten 8-bit
		 * settings.
		 */
		public short [] pad1 = new short[4]; 
	 	public float speedOfSound; 
	 	public float sampleRate; 
		/**
		 * Per-frequency arrays of length 4: freq and pulseLength use 16 bits per entry on the wire
		 * and amp uses 8, giving 8, 4 and 8 bytes.
		 */
		public int [] freq = new int[4]; 
		public short [] amp = new short[4]; 
		public int [] pulseLength = new int[4]; 
	 	public int blankingInterval; 
	 	public int pingInterval; 
	 	public int ensemblePingPairs; 
		public int cellSize; // Cell size (0.1mm)
	 	public int nCells; 
	  	public int cellStart; 
	 	public float cellSizeSelected; 
	 	public float cellStartSelected; 
	 	public int salinity; 
	 	public int velocityRange; 
	 	public int horizontalVelocityRange; 
	 	public int verticalVelocityRange; 
	 	public int extendedPingInterval; 
	 	public int minCalibratedRange; 
	 	public int maxCalibratedRange; 
		public int rawSampleSeparation; 
		public int ADCEnableDistance; 
	 	public int nCoarseCells; 
	 	public int coarseCellStart; 
	 	/**
	 	 * Signed 16-bit. The exported description maps -3 to mm/s and -4 to 0.1mm/s, so raw
	 	 * velocities are in units of ten to this power metres per second.
	 	 */
	 	public short velocityExponent; 
		public int [] pad3 = new int[2]; 
		/**
		 * Two embedded blocks of the same 44-byte layout, each with its own size prefix, placed
		 * between pad3 and pad4 on the wire.
		 */
		public tBottomCheckConfig bottom = new tBottomCheckConfig(); 
		public tBottomCheckConfig beam = new tBottomCheckConfig(); 
		public int pad4; 
	 	public short checksum;

		@Override
		public Object clone() {
			try {
				// The nested records go through their own clone, so the copy gets separate pad2
				// arrays and helpers for bottom and beam as well.
				tVectrinoIIConfig duplicate = (tVectrinoIIConfig) super.clone();
				duplicate.typeIO = new TypeIO();
				duplicate.reader = new SizeReader();
				duplicate.pad1 = this.pad1.clone();
				duplicate.freq = this.freq.clone();
				duplicate.amp = this.amp.clone();
				duplicate.pulseLength = this.pulseLength.clone();
				duplicate.pad3 = this.pad3.clone();
				duplicate.bottom = (tBottomCheckConfig) this.bottom.clone();
				duplicate.beam = (tBottomCheckConfig) this.beam.clone();
				return duplicate;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The layout totals 184 bytes: 2 size, 10 single-byte settings, 4 pad1, 8 for two floats,
		 * 8 freq, 4 amp and 8 pulseLength. Then come 12 for six 16-bit values, 8 for two more
		 * floats, 22 for eleven 16-bit values, 2 velocityExponent, 4 pad3, 44 each for bottom and
		 * beam, 2 pad4 and 2 checksum.
		 */
		public void read(DataInput instream) throws IOException{
			this.size = this.typeIO.readUint16_t(instream); 
			if (this.size < 2){ 
				if (this.throwSizeError){
					throw new IOException("Unrecognized descriptor format (size too small)");
				}
			} else if (this.size > this.reader.getSize()){ 
				throw new IOException("Unrecognized descriptor format (size too large)"); 
			} else { 
				this.reader.readIn(instream, this.size-2); 
			}

			// From here on, every field, including both nested records, is decoded from this
			// buffered block, so the nested reads consume bytes of it rather than of the caller's
			// stream.
			instream = this.reader.getInput(); 
		 	this.version = this.typeIO.readUint8_t(instream);
		 	this.coordSystem = this.typeIO.readUint8_t(instream);
		 	this.calcSpeedOfSound = this.typeIO.readUint8_t(instream);
		 	this.syncType = this.typeIO.readUint8_t(instream);
		 	this.nTransducers = this.typeIO.readUint8_t(instream);
		 	this.nFrequencies = this.typeIO.readUint8_t(instream);
		 	this.calcSampleRate = this.typeIO.readUint8_t(instream);
		 	this.calcPingInterval = this.typeIO.readUint8_t(instream);
		 	this.powerLevel = this.typeIO.readUint8_t(instream);
		 	this.internalBufferMemory = this.typeIO.readUint8_t(instream);
			this.typeIO.readUint8_t(this.pad1, instream);
		 	this.speedOfSound = this.typeIO.readFloat(instream);
		 	this.sampleRate = this.typeIO.readFloat(instream);
			this.typeIO.readUint16_t(this.freq, instream);
			this.typeIO.readUint8_t(this.amp, instream);
			this.typeIO.readUint16_t(this.pulseLength, instream);
		 	this.blankingInterval = this.typeIO.readUint16_t(instream);
		 	this.pingInterval = this.typeIO.readUint16_t(instream);
		 	this.ensemblePingPairs = this.typeIO.readUint16_t(instream);
			this.cellSize = this.typeIO.readUint16_t(instream);
		 	this.nCells = this.typeIO.readUint16_t(instream);
		 	this.cellStart = this.typeIO.readUint16_t(instream);
		 	this.cellSizeSelected = this.typeIO.readFloat(instream);
		 	this.cellStartSelected = this.typeIO.readFloat(instream);
		 	this.salinity = this.typeIO.readUint16_t(instream);
		 	this.velocityRange = this.typeIO.readUint16_t(instream);
		 	this.horizontalVelocityRange = this.typeIO.readUint16_t(instream);
		 	this.verticalVelocityRange = this.typeIO.readUint16_t(instream);
		 	this.extendedPingInterval = this.typeIO.readUint16_t(instream);
		 	this.minCalibratedRange = this.typeIO.readUint16_t(instream);
		 	this.maxCalibratedRange = this.typeIO.readUint16_t(instream);
			this.rawSampleSeparation = this.typeIO.readUint16_t(instream);
			this.ADCEnableDistance = this.typeIO.readUint16_t(instream);
		 	this.nCoarseCells = this.typeIO.readUint16_t(instream);
		 	this.coarseCellStart = this.typeIO.readUint16_t(instream);
		 	this.velocityExponent = this.typeIO.readInt16_t(instream);
			this.typeIO.readUint16_t(this.pad3, instream);
			// Relaxing the check before each nested read means a nested size below 2 does not
			// abort the whole configuration. The flag stays false on these instances after read
			// returns.
			this.bottom.throwSizeError = false; 
			// Bottom is read before beam, matching the order in write; both share one layout, so
			// only their position tells them apart.
			this.bottom.read(instream);
			this.beam.throwSizeError = false; 
			this.beam.read(instream);
		 	this.pad4 = this.typeIO.readUint16_t(instream);
		 	this.checksum = this.typeIO.readInt16_t(instream);
			// For example, size 200 buffers 198 bytes, the fields up to checksum use 182, and 16
			// are skipped.
			if (this.size > 184){
				instream.skipBytes(this.size - 184);
			}
		}

		public void write(DataOutput outstream) throws IOException{
			// Each nested write also forces its own size to 44, so the 184 announced here matches
			// the bytes emitted.
			this.size = 184; 
			this.typeIO.writeUint16_t(this.size, outstream); 
		 	this.typeIO.writeUint8_t(this.version, outstream);
		 	this.typeIO.writeUint8_t(this.coordSystem, outstream);
		 	this.typeIO.writeUint8_t(this.calcSpeedOfSound, outstream);
		 	this.typeIO.writeUint8_t(this.syncType, outstream);
		 	this.typeIO.writeUint8_t(this.nTransducers, outstream);
		 	this.typeIO.writeUint8_t(this.nFrequencies, outstream);
		 	this.typeIO.writeUint8_t(this.calcSampleRate, outstream);
		 	this.typeIO.writeUint8_t(this.calcPingInterval, outstream);
		 	this.typeIO.writeUint8_t(this.powerLevel, outstream);
		 	this.typeIO.writeUint8_t(this.internalBufferMemory, outstream);
			this.typeIO.writeUint8_t(this.pad1, outstream);
		 	this.typeIO.writeFloat(this.speedOfSound, outstream);
		 	this.typeIO.writeFloat(this.sampleRate, outstream);
			this.typeIO.writeUint16_t(this.freq, outstream);
			this.typeIO.writeUint8_t(this.amp, outstream);
			this.typeIO.writeUint16_t(this.pulseLength, outstream);
		 	this.typeIO.writeUint16_t(this.blankingInterval, outstream);
		 	this.typeIO.writeUint16_t(this.pingInterval, outstream);
		 	this.typeIO.writeUint16_t(this.ensemblePingPairs, outstream);
			this.typeIO.writeUint16_t(this.cellSize, outstream);
		 	this.typeIO.writeUint16_t(this.nCells, outstream);
		 	this.typeIO.writeUint16_t(this.cellStart, outstream);
		 	this.typeIO.writeFloat(this.cellSizeSelected, outstream);
		 	this.typeIO.writeFloat(this.cellStartSelected, outstream);
		 	this.typeIO.writeUint16_t(this.salinity, outstream);
		 	this.typeIO.writeUint16_t(this.velocityRange, outstream);
		 	this.typeIO.writeUint16_t(this.horizontalVelocityRange, outstream);
		 	this.typeIO.writeUint16_t(this.verticalVelocityRange, outstream);
		 	this.typeIO.writeUint16_t(this.extendedPingInterval, outstream);
		 	this.typeIO.writeUint16_t(this.minCalibratedRange, outstream);
		 	this.typeIO.writeUint16_t(this.maxCalibratedRange, outstream);
			this.typeIO.writeUint16_t(this.rawSampleSeparation, outstream);
			this.typeIO.writeUint16_t(this.ADCEnableDistance, outstream);
		 	this.typeIO.writeUint16_t(this.nCoarseCells, outstream);
		 	this.typeIO.writeUint16_t(this.coarseCellStart, outstream);
		 	this.typeIO.writeInt16_t(this.velocityExponent, outstream);
			this.typeIO.writeUint16_t(this.pad3, outstream);
			this.bottom.write(outstream);
			this.beam.write(outstream);
		 	this.typeIO.writeUint16_t(this.pad4, outstream);
		 	this.typeIO.writeInt16_t(this.checksum, outstream);
		}

		public void export(Export exp){
			this.export("", exp);
		}

		/**
		 * Nested records are exported under prefixes built from this one, so an empty prefix gives
		 * bottom_minRange and beam_minRange. Version, calcSampleRate, ADCEnableDistance, the pads
		 * and checksum are not exported.
		 */
		public void export(String strPrefix, Export exp){
			 	exp.write(this.coordSystem, strPrefix+"coordSystem", "", "0=Earth 1=XYZ 2=Beam 3=Phase");
			 	exp.write(this.calcSpeedOfSound, strPrefix+"calcSpeedOfSound", "", "Speed of sound (0=fixed, 1=calculated)");
			 	exp.write(this.syncType, strPrefix+"syncType", "", "0=None 1=On start 2=On measure 3=Master (Vectrino) 4=Master (Other)");
			 	exp.write(this.nTransducers, strPrefix+"nTransducers", "", "Number of receive transducers in instrument");
			 	exp.write(this.nFrequencies, strPrefix+"nFrequencies", "", "Number of simultaneous frequencies transmitted");
			 	exp.write(this.calcPingInterval, strPrefix+"calcPingInterval", "", "1:Minimum 2:maximum 3:adaptive. Extended mode unwrap if bit 4=1, dual PRF otherwise");
			 	exp.write(this.powerLevel, strPrefix+"powerLevel", "", "1:Low- 2:Low 3:High- 4:High");
			 	exp.write(this.internalBufferMemory, strPrefix+"internalBufferMemory", "MB", "Internal memory available for buffering data");
			 	exp.write(this.speedOfSound, strPrefix+"speedOfSound", "m/s", "Speed of sound");
			 	exp.write(this.sampleRate, strPrefix+"sampleRate", "Hz", "Ensemble sample rate");
			 	exp.write(this.freq, strPrefix+"freq", "kHz", "Transmit frequencies");
				exp.write(this.amp, strPrefix+"amp", "%", "Amplitude of each pulse");
				exp.write(this.pulseLength, strPrefix+"pulseLength", "0.1mm", "Transmit pulse length");
			 	exp.write(this.blankingInterval, strPrefix+"blankingInterval", "us", "");
			 	exp.write(this.pingInterval, strPrefix+"pingInterval", "us", "Time interval between pings");
			 	exp.write(this.ensemblePingPairs, strPrefix+"ensemblePingPairs", "", "Number of ping pairs to average together to produce a measurement");
			 	exp.write(this.cellSize, strPrefix+"cellSize", "0.1mm", "Requested cell sample length");
			 	exp.write(this.nCells, strPrefix+"nCells", "", "Number of cells to collect");
			 	exp.write(this.cellStart, strPrefix+"cellStart", "0.1mm", "Range to first cell");
			 	exp.write(this.cellSizeSelected, strPrefix+"cellSizeSelected", "mm", "Selected cell sample length");
			 	exp.write(this.cellStartSelected, strPrefix+"cellStartSelected", "mm", "Selected range to first cell");
			 	exp.write(this.salinity, strPrefix+"salinity", "0.1ppt", "");
			 	exp.write(this.velocityRange, strPrefix+"velocityRange", "mm/s", "Velocity ranges from + to - this value");
			 	exp.write(this.horizontalVelocityRange, strPrefix+"horizontalVelocityRange", "mm/s", "");
			 	exp.write(this.verticalVelocityRange, strPrefix+"verticalVelocityRange", "mm/s", "");
			 	exp.write(this.extendedPingInterval, strPrefix+"extendedPingInterval", "us", "Extended velocity range ping interval (0 is disabled)");
			 	exp.write(this.minCalibratedRange, strPrefix+"minCalibratedRange", "0.1mm", "Minimum supported XYZ calibrated range");
			 	exp.write(this.maxCalibratedRange, strPrefix+"maxCalibratedRange", "0.1mm", "Maximum supported XYZ calibrated range");
			 	exp.write(this.rawSampleSeparation, strPrefix+"rawSampleSeparation", "us", "Separation time between ping pairs within an ensemble (first ping to first ping). 0 for continuous pinging.");
			 	exp.write(this.nCoarseCells, strPrefix+"nCoarseCells", "", "Number of cells in the coarse lag measurement");
			 	exp.write(this.coarseCellStart, strPrefix+"coarseCellStart", "0.1mm", "Start range to first cell in coarse lag measurement");
			 	exp.write(this.velocityExponent, strPrefix+"velocityExponent", "", "Raw velocity exponent (-3 = mm/s, -4 = 0.1mm/s)");
			// A caller prefix such as cfg_ yields names like cfg_bottom_enable for the first
			// nested block.
			this.bottom.export(strPrefix+"bottom"+"_", exp);
			this.beam.export(strPrefix+"beam"+"_", exp);
		}

	}

	/**
	 * The tVectrinoIIVelHeader is used to store the header of velocity data
	 * messages issued from the instrument.
	 */
	@SuppressWarnings("hiding")
	public static class tVectrinoIIVelHeader implements Cloneable {

		/**
		 * Size of the announced structure.
		 */
		public final int sizeOf = 24;

		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

	 	/**
	 	 * Fixed 24-byte header with no size prefix: checksum 2, status 1, headerOnly 1, timeStamp
	 	 * 4, nCells 2, four 16-bit intervals and ranges 8, temperature 2, soundSpeed 2 and
	 	 * adaptiveStatus 2.
	 	 */
	 	public short checksum; 
	 	public short status; 
	 	public short headerOnly; 
	 	/**
	 	 * Unsigned 32-bit on the wire, held in a long, so values above 2147483647 stay positive.
	 	 */
	 	public long timeStamp; 
	 	public int nCells; 
		public int pingInterval1; // First ping in a ping pair
		public int pingInterval2; // Second ping in a ping pair
		public int horizontalVelocityRange; // mm/s
		public int verticalVelocityRange; // mm/s
	  	/**
	  	 * Read as signed 16-bit, so it can carry values below zero; no scaling is applied here.
	  	 */
	  	public short temperature;
		public int soundSpeed;
		public int adaptiveStatus;

		@Override
		public Object clone() {
			try {
				tVectrinoIIVelHeader duplicate = (tVectrinoIIVelHeader) super.clone();
				duplicate.typeIO = new TypeIO();
				duplicate.reader = new SizeReader();
				return duplicate;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

	 	/**
	 	 * The checksum comes first in this layout, whereas the configuration records keep it last;
	 	 * the caller must supply a stream positioned at it.
	 	 */
	 	public void read(DataInput instream) throws IOException{
		 	this.checksum = this.typeIO.readInt16_t(instream);
		 	this.status = this.typeIO.readUint8_t(instream);
		 	this.headerOnly = this.typeIO.readUint8_t(instream);
		 	this.timeStamp = this.typeIO.readUint32_t(instream);
		 	this.nCells = this.typeIO.readUint16_t(instream);
		 	this.pingInterval1 = this.typeIO.readUint16_t(instream);
		 	this.pingInterval2 = this.typeIO.readUint16_t(instream);
		 	this.horizontalVelocityRange = this.typeIO.readUint16_t(instream);
		 	this.verticalVelocityRange = this.typeIO.readUint16_t(instream);
			this.temperature = this.typeIO.readInt16_t(instream);
		 	this.soundSpeed = this.typeIO.readUint16_t(instream);
		 	this.adaptiveStatus = this.typeIO.readUint16_t(instream);
		}

	 	public void write(DataOutput outstream) throws IOException{
		 	this.typeIO.writeInt16_t(this.checksum, outstream);
		 	this.typeIO.writeUint8_t(this.status, outstream);
		 	this.typeIO.writeUint8_t(this.headerOnly, outstream);
		 	this.typeIO.writeUint32_t(this.timeStamp, outstream);
		 	this.typeIO.writeUint16_t(this.nCells, outstream);
		 	this.typeIO.writeUint16_t(this.pingInterval1, outstream);
		 	this.typeIO.writeUint16_t(this.pingInterval2, outstream);
		 	this.typeIO.writeUint16_t(this.horizontalVelocityRange, outstream);
		 	this.typeIO.writeUint16_t(this.verticalVelocityRange, outstream);
			this.typeIO.writeInt16_t(this.temperature, outstream);
		 	this.typeIO.writeUint16_t(this.soundSpeed, outstream);
		 	this.typeIO.writeUint16_t(this.adaptiveStatus, outstream);
		}

		public void export(Export exp){
			this.export("", exp);
		}

		/**
		 * Exports every field except checksum, all with empty unit and description strings.
		 */
		public void export(String strPrefix, Export exp){
			 	exp.write(this.status, strPrefix+"status", "", "");
			 	exp.write(this.headerOnly, strPrefix+"headerOnly", "", "");
			 	exp.write(this.timeStamp, strPrefix+"timeStamp", "", "");
			 	exp.write(this.nCells, strPrefix+"nCells", "", "");
			 	exp.write(this.pingInterval1, strPrefix+"pingInterval1", "", "");
			 	exp.write(this.pingInterval2, strPrefix+"pingInterval2", "", "");
			 	exp.write(this.horizontalVelocityRange, strPrefix+"horizontalVelocityRange", "", "");
			 	exp.write(this.verticalVelocityRange, strPrefix+"verticalVelocityRange", "", "");
			 	exp.write(this.temperature, strPrefix+"temperature", "", "");
			 	exp.write(this.soundSpeed, strPrefix+"soundSpeed", "", "");
			 	exp.write(this.adaptiveStatus, strPrefix+"adaptiveStatus", "", "");
		}

	}

	/**
	 * The tVectrinoIIVelData is used to store the velocity data messages issued
	 * from the instrument.
	 */
	@SuppressWarnings("hiding")
	public static class tVectrinoIIVelData implements Cloneable {

		/**
		 * Size of the announced structure.
		 */
		public final int sizeOf = 16;

		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

	 	/**
	 	 * Fixed 16-byte layout: checksum 2, status 1, exponent 1, timeStamp 4, nCells 2,
	 	 * temperature 2, soundSpeed 2 and pingPairs 2.
	 	 */
	 	public short checksum; 
	 	public short status; 
	 	/**
	 	 * The one signed 8-bit field, held in a byte and read with readInt8_t, so a negative
	 	 * exponent comes through as such.
	 	 */
	 	public byte exponent; 
	 	public long timeStamp; 
	 	public int nCells; 
	  	public short temperature;
		public int soundSpeed;
	 	public int pingPairs; 

		@Override
		public Object clone() {
			try {
				tVectrinoIIVelData duplicate = (tVectrinoIIVelData) super.clone();
				duplicate.typeIO = new TypeIO();
				duplicate.reader = new SizeReader();
				return duplicate;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

	 	/**
	 	 * Shares the first four fields with the velocity header, but after nCells it goes straight
	 	 * to temperature, with no ping intervals or velocity ranges, and ends with pingPairs.
	 	 */
	 	public void read(DataInput instream) throws IOException{
		 	this.checksum = this.typeIO.readInt16_t(instream);
		 	this.status = this.typeIO.readUint8_t(instream);
		 	this.exponent = this.typeIO.readInt8_t(instream);
		 	this.timeStamp = this.typeIO.readUint32_t(instream);
		 	this.nCells = this.typeIO.readUint16_t(instream);
			this.temperature = this.typeIO.readInt16_t(instream);
		 	this.soundSpeed = this.typeIO.readUint16_t(instream);
		 	this.pingPairs = this.typeIO.readUint16_t(instream);
		}

	 	public void write(DataOutput outstream) throws IOException{
		 	this.typeIO.writeInt16_t(this.checksum, outstream);
		 	this.typeIO.writeUint8_t(this.status, outstream);
		 	this.typeIO.writeInt8_t(this.exponent, outstream);
		 	this.typeIO.writeUint32_t(this.timeStamp, outstream);
		 	this.typeIO.writeUint16_t(this.nCells, outstream);
			this.typeIO.writeInt16_t(this.temperature, outstream);
		 	this.typeIO.writeUint16_t(this.soundSpeed, outstream);
		 	this.typeIO.writeUint16_t(this.pingPairs, outstream);
		}

		public void export(Export exp){
			this.export("", exp);
		}

		/**
		 * Every field except checksum is exported, with empty units and descriptions.
		 */
		public void export(String strPrefix, Export exp){
			 	exp.write(this.status, strPrefix+"status", "", "");
			 	exp.write(this.exponent, strPrefix+"exponent", "", "");
			 	exp.write(this.timeStamp, strPrefix+"timeStamp", "", "");
			 	exp.write(this.nCells, strPrefix+"nCells", "", "");
			 	exp.write(this.temperature, strPrefix+"temperature", "", "");
			 	exp.write(this.soundSpeed, strPrefix+"soundSpeed", "", "");
			 	exp.write(this.pingPairs, strPrefix+"pingPairs", "", "");
		}

	}

	/**
	 * The tBottomCheckData is used to store the bottom check data messages
	 * issued from the instrument.
	 */
	@SuppressWarnings("hiding")
	public static class tBottomCheckData implements Cloneable {

		/**
		 * Size of the announced structure.
		 */
		public final int sizeOf = 22;

		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

	 	/**
	 	 * Fixed 22-byte layout: checksum 2, status 1, pad 1, timeStamp 4, nCells 2 and three
	 	 * 4-byte floats.
	 	 */
	 	public short checksum; 
	 	public short status; 
	 	public short pad; 
	 	public long timeStamp; 
	 	public int nCells; 
	 	public float distanceToBottom; 
	 	public float rangeStart; 
	 	public float binResolution; 

		@Override
		public Object clone() {
			try {
				tBottomCheckData duplicate = (tBottomCheckData) super.clone();
				duplicate.typeIO = new TypeIO();
				duplicate.reader = new SizeReader();
				return duplicate;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

	 	/**
	 	 * Reads straight from the caller's stream with no size prefix or surplus skip, so the
	 	 * stream advances by just the fields below.
	 	 */
	 	public void read(DataInput instream) throws IOException{
		 	this.checksum = this.typeIO.readInt16_t(instream);
		 	this.status = this.typeIO.readUint8_t(instream);
		 	this.pad = this.typeIO.readUint8_t(instream);
		 	this.timeStamp = this.typeIO.readUint32_t(instream);
		 	this.nCells = this.typeIO.readUint16_t(instream);
		 	this.distanceToBottom = this.typeIO.readFloat(instream);
		 	this.rangeStart = this.typeIO.readFloat(instream);
		 	this.binResolution = this.typeIO.readFloat(instream);
		}

	 	public void write(DataOutput outstream) throws IOException{
		 	this.typeIO.writeInt16_t(this.checksum, outstream);
		 	this.typeIO.writeUint8_t(this.status, outstream);
		 	this.typeIO.writeUint8_t(this.pad, outstream);
		 	this.typeIO.writeUint32_t(this.timeStamp, outstream);
		 	this.typeIO.writeUint16_t(this.nCells, outstream);
		 	this.typeIO.writeFloat(this.distanceToBottom, outstream);
		 	this.typeIO.writeFloat(this.rangeStart, outstream);
		 	this.typeIO.writeFloat(this.binResolution, outstream);
		}

		public void export(Export exp){
			this.export("", exp);
		}

		/**
		 * pad and checksum are left out; the distance and range floats go out with empty unit
		 * strings.
		 */
		public void export(String strPrefix, Export exp){
			 	exp.write(this.status, strPrefix+"status", "", "");
			 	exp.write(this.timeStamp, strPrefix+"timeStamp", "", "");
			 	exp.write(this.nCells, strPrefix+"nCells", "", "");
			 	exp.write(this.distanceToBottom, strPrefix+"distanceToBottom", "", "");
			 	exp.write(this.rangeStart, strPrefix+"rangeStart", "", "");
			 	exp.write(this.binResolution, strPrefix+"binResolution", "", "");
		}

	}

	/**
	 * The tBeamCheckData is used to store the beam check data messages issued
	 * from the instrument.
	 */
	@SuppressWarnings("hiding")
	public static class tBeamCheckData implements Cloneable {

		/**
		 * Size of the announced structure.
		 */
		public final int sizeOf = 18;

		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

	 	/**
	 	 * Fixed 18-byte layout: checksum 2, status 1, nBeams 1, timeStamp 4, nCells 2 and two
	 	 * floats. It matches the bottom check data without distanceToBottom, with nBeams where
	 	 * that record has pad.
	 	 */
	 	public short checksum; 
	 	public short status; 
	 	public short nBeams; 
	 	public long timeStamp; 
	 	public int nCells; 
	 	public float rangeStart; 
	 	public float binResolution; 

		@Override
		public Object clone() {
			try {
				tBeamCheckData duplicate = (tBeamCheckData) super.clone();
				duplicate.typeIO = new TypeIO();
				duplicate.reader = new SizeReader();
				return duplicate;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

	 	public void read(DataInput instream) throws IOException{
		 	this.checksum = this.typeIO.readInt16_t(instream);
		 	this.status = this.typeIO.readUint8_t(instream);
		 	this.nBeams = this.typeIO.readUint8_t(instream);
		 	this.timeStamp = this.typeIO.readUint32_t(instream);
		 	this.nCells = this.typeIO.readUint16_t(instream);
		 	this.rangeStart = this.typeIO.readFloat(instream);
		 	this.binResolution = this.typeIO.readFloat(instream);
		}

	 	public void write(DataOutput outstream) throws IOException{
		 	this.typeIO.writeInt16_t(this.checksum, outstream);
		 	this.typeIO.writeUint8_t(this.status, outstream);
		 	this.typeIO.writeUint8_t(this.nBeams, outstream);
		 	this.typeIO.writeUint32_t(this.timeStamp, outstream);
		 	this.typeIO.writeUint16_t(this.nCells, outstream);
		 	this.typeIO.writeFloat(this.rangeStart, outstream);
		 	this.typeIO.writeFloat(this.binResolution, outstream);
		}

		public void export(Export exp){
			this.export("", exp);
		}

		/**
		 * Exports all fields except checksum.
		 */
		public void export(String strPrefix, Export exp){
			 	exp.write(this.status, strPrefix+"status", "", "");
			 	exp.write(this.nBeams, strPrefix+"nBeams", "", "");
			 	exp.write(this.timeStamp, strPrefix+"timeStamp", "", "");
			 	exp.write(this.nCells, strPrefix+"nCells", "", "");
			 	exp.write(this.rangeStart, strPrefix+"rangeStart", "", "");
			 	exp.write(this.binResolution, strPrefix+"binResolution", "", "");
		}

	}

	/**
	 * The tProbeCellCalibration is used to store the calibration informations of the probe.
	 */
	@SuppressWarnings("hiding")
	public static class tProbeCellCalibration implements Cloneable {

		/**
		 * Size of the announced structure.
		 */
		public final int sizeOf = 40;

		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

	 	/**
	 	 * Announced length including the two size bytes; write sets it to 40.
	 	 */
	 	public int size; 
	 	public int startRange; 
	 	public int cellSize; 
		public int pad; 
		/**
		 * Sixteen signed 16-bit values, 32 bytes; with size, startRange, cellSize and pad they
		 * make up the 40-byte layout.
		 */
		public short [] matrix = new short[16]; 

		@Override
		public Object clone() {
			try {
				tProbeCellCalibration duplicate = (tProbeCellCalibration) super.clone();
				duplicate.typeIO = new TypeIO();
				duplicate.reader = new SizeReader();
				duplicate.matrix = this.matrix.clone();
				return duplicate;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Size-prefixed like the configuration records, but with no checksum. After the 2 size
		 * bytes it decodes 38 bytes from the buffered block and skips any surplus; for example
		 * size 48 buffers 46 bytes and skips the last 8.
		 */
		public void read(DataInput instream) throws IOException{
			this.size = this.typeIO.readUint16_t(instream); 
			if (this.size < 2){ 
				if (this.throwSizeError){
					throw new IOException("Unrecognized descriptor format (size too small)");
				}
			} else if (this.size > this.reader.getSize()){ 
				throw new IOException("Unrecognized descriptor format (size too large)"); 
			} else { 
				this.reader.readIn(instream, this.size-2); 
			}

			instream = this.reader.getInput(); 
			this.startRange = this.typeIO.readUint16_t(instream);
			this.cellSize = this.typeIO.readUint16_t(instream);
			this.pad = this.typeIO.readUint16_t(instream);
			this.typeIO.readInt16_t(this.matrix, instream);
			if (this.size > 40){
				instream.skipBytes(this.size - 40);
			}
		}

		public void write(DataOutput outstream) throws IOException{
			this.size = 40; 
			this.typeIO.writeUint16_t(this.size, outstream); 
			this.typeIO.writeUint16_t(this.startRange, outstream);
			this.typeIO.writeUint16_t(this.cellSize, outstream);
			this.typeIO.writeUint16_t(this.pad, outstream);
			this.typeIO.writeInt16_t(this.matrix, outstream);
		}

		public void export(Export exp){
			this.export("", exp);
		}

		/**
		 * Size and pad are not exported; matrix goes out as one array.
		 */
		public void export(String strPrefix, Export exp){
			 	exp.write(this.startRange, strPrefix+"startRange", "0.1mm", "Applicable start range for this cell");
			 	exp.write(this.cellSize, strPrefix+"cellSize", "0.1mm", "Cell size ");
			 	exp.write(this.matrix, strPrefix+"matrix", "", "Calibration matrix");
		}

	}

	/**
	 * The tProbeProfileCalibration is used to store the calibration informations of the probe.
	 */
	@SuppressWarnings("hiding")
	public static class tProbeProfileCalibration implements Cloneable {

		/**
		 * Size of the announced structure.
		 */
		public final int sizeOf = 72;

		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

	 	/**
	 	 * Unlike the other size-prefixed records, a 16-bit checksum comes before the size, so the
	 	 * fixed header is 4 bytes.
	 	 */
	 	public short hdrChecksum; 
	 	public int size; 
		
	 	// Profile Information 
	 	public short version; 
	 	public short probeType; 
	 	/**
	 	 * Two single-byte pads kept in a short array and read with the 8-bit array reader.
	 	 */
	 	public short [] pad = new short[2]; 
	 	public long startRange; // [0.1mm]
	 	public long endRange; // [0.1mm]
	 	public long cellSize; // [0.1mm]
	 	/**
	 	 * Unsigned 32-bit on the wire like the three ranges above, held in a long so the full
	 	 * range stays positive.
	 	 */
	 	public long nCells; 
	 	public int scaleFactor; // Scale factor for the Tran/Rot matrices
		
	 	// Cell matrices information 
	 	public short cellsChecksum; // Checksum of all cells
	 	public int cellElemSize; // Size in bytes of each cell element
		
	 	// Probe serial number 
	 	public String serialNo = new String();
	 	/**
	 	 * Fifteen 16-bit words, 30 bytes, that close the 72-byte layout.
	 	 */
	 	public int [] reserved = new int[15]; 

		@Override
		public Object clone() {
			try {
				tProbeProfileCalibration duplicate = (tProbeProfileCalibration) super.clone();
				duplicate.typeIO = new TypeIO();
				duplicate.reader = new SizeReader();
				duplicate.pad = this.pad.clone();
				duplicate.serialNo = new String(this.serialNo);
				duplicate.reserved = this.reserved.clone();
				return duplicate;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The layout is 72 bytes in all. That is 2 hdrChecksum, 2 size, 1 version, 1 probeType, 2
		 * pad, 16 for four 32-bit values, 2 scaleFactor, 2 cellsChecksum, 2 cellElemSize, 12
		 * serialNo and 30 reserved.
		 */
		public void read(DataInput instream) throws IOException{
			this.hdrChecksum = this.typeIO.readInt16_t(instream);
			this.size = this.typeIO.readUint16_t(instream); 
			// The floor is 4 rather than 2 because both hdrChecksum and size come before the block
			// being announced.
			if (this.size < 4){ 
				if (this.throwSizeError){
					throw new IOException("Unrecognized descriptor format (size too small)");
				}
			} else if (this.size > this.reader.getSize()){ 
				throw new IOException("Unrecognized descriptor format (size too large)"); 
			} else { 
				// Size-4 because the checksum and size bytes are already read; for example size 72
				// buffers 68 bytes.
				this.reader.readIn(instream, this.size-4); 
			}

			instream = this.reader.getInput(); 
		 	this.version = this.typeIO.readUint8_t(instream);
		 	this.probeType = this.typeIO.readUint8_t(instream);
			this.typeIO.readUint8_t(this.pad, instream);
		 	this.startRange = this.typeIO.readUint32_t(instream);
		 	this.endRange = this.typeIO.readUint32_t(instream);
		 	this.cellSize = this.typeIO.readUint32_t(instream);
		 	this.nCells = this.typeIO.readUint32_t(instream);
		 	this.scaleFactor = this.typeIO.readUint16_t(instream);
		 	this.cellsChecksum = this.typeIO.readInt16_t(instream);
			this.cellElemSize = this.typeIO.readUint16_t(instream);
		 	this.serialNo = this.typeIO.readString(12, instream);
			this.typeIO.readUint16_t(this.reserved, instream);
			// For example, size 80 buffers 76 bytes, the fields use 68, and 8 are skipped.
			if (this.size > 72){
				instream.skipBytes(this.size - 72);
			}
		}

		public void write(DataOutput outstream) throws IOException{
		 	// hdrChecksum is written as held, before size, matching the order in read; it is not
		 	// recomputed for the size written next.
		 	this.typeIO.writeInt16_t(this.hdrChecksum, outstream);
			this.size = 72; 
			this.typeIO.writeUint16_t(this.size, outstream); 
		 	this.typeIO.writeUint8_t(this.version, outstream);
		 	this.typeIO.writeUint8_t(this.probeType, outstream);
			this.typeIO.writeUint8_t(this.pad, outstream);
		 	this.typeIO.writeUint32_t(this.startRange, outstream);
		 	this.typeIO.writeUint32_t(this.endRange, outstream);
		 	this.typeIO.writeUint32_t(this.cellSize, outstream);
		 	this.typeIO.writeUint32_t(this.nCells, outstream);
		 	this.typeIO.writeUint16_t(this.scaleFactor, outstream);
		 	this.typeIO.writeInt16_t(this.cellsChecksum, outstream);
			this.typeIO.writeUint16_t(this.cellElemSize, outstream);
		 	this.typeIO.writeString(this.serialNo, 12, outstream);
			this.typeIO.writeUint16_t(this.reserved, outstream);
		}

		public void export(Export exp){
			this.export("", exp);
		}

		/**
		 * Only the probe type, calibrated range, cell size, cell count and serial number are
		 * exported.
		 */
		public void export(String strPrefix, Export exp){
			 	exp.write(this.probeType, strPrefix+"probeType", "", "");
			 	exp.write(this.startRange, strPrefix+"startRange", "0.1mm", "Start of calibrated range");
			 	exp.write(this.endRange, strPrefix+"endRange", "0.1mm", "End of calibrated range");
			 	exp.write(this.cellSize, strPrefix+"cellSize", "0.1mm", "Sampling length per cell");
			 	exp.write(this.nCells, strPrefix+"nCells", "", "Number of transform matrices (one per cell)");
			 	exp.write(this.serialNo, 12, strPrefix+"serialNo", "", "Probe Serial Number");
		}

	}

	/**
	 * The tPdHeadConf is used to store the information contained in the probe
	 * config header.
	 */
	static public class tPdHeadConf implements Cloneable {

		/**
		 * Size of the announced structure.
		 */
		public final int sizeOf = 224;

		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

	 	/**
	 	 * Fixed 224-byte probe header read with no size check; hSize is decoded as an ordinary
	 	 * field and does not bound or extend the read.
	 	 */
	 	public short cSync; 
	 	public short cId; 
	 	public int hSize; 
	 	public int hConfig; 
	 	public int hFrequency; 
	 	public int hType; 
	 	public String acSerialNo = new  String(); 
		/**
		 * Array lengths fix the layout, each element using the signed or unsigned 16-bit reader
		 * named in read; for example hBeamToXYZ holds 16 values, 32 bytes.
		 */
		public short [] hBeamAngles = new short[4]; 
		public short [] hBeamToXYZ = new short[16]; //!< Scale 4096 
	 	public short hSpare0; 
	 	public int hSpare1; 
		public short [] hCompAlignUp = new short[9]; 
		public short [] hCompAlignDown = new short[9]; 
		public short [] hTiltAlignUp = new short[4]; 
		public short [] hTiltAlignDown = new short[4]; 
		public int [] hPressCalib = new int[4]; 
		public short [] hTempCalib = new short[4]; 
		public short [] hTiltCalibUp = new short[8]; 
		public short [] hCompCalib = new short[16]; 
		public short [] hDatum = new short[4]; 
	 	public short hTiltRange; 
	 	public int hTiltScale; 
	 	public int hCompScale; 
	 	public int hTempScale; 
	 	public int hSampPos; // Position along beams of sample point 
	 	public int hProbeType; 
	 	public int hDistOffset; 
		public int [] hSpare2 = new int[7]; 
		public int hProbeScale; 
		public int nBeams; 
	 	public short hChecksum;

		@Override
		public Object clone() {
			try {
				tPdHeadConf duplicate = (tPdHeadConf) super.clone();
				duplicate.typeIO = new TypeIO();
				duplicate.reader = new SizeReader();
				duplicate.acSerialNo = new String(this.acSerialNo);
				duplicate.hBeamAngles = this.hBeamAngles.clone();
				duplicate.hBeamToXYZ = this.hBeamToXYZ.clone();
				duplicate.hCompAlignUp = this.hCompAlignUp.clone();
				duplicate.hCompAlignDown = this.hCompAlignDown.clone();
				duplicate.hTiltAlignUp = this.hTiltAlignUp.clone();
				duplicate.hTiltAlignDown = this.hTiltAlignDown.clone();
				duplicate.hPressCalib = this.hPressCalib.clone();
				duplicate.hTempCalib = this.hTempCalib.clone();
				duplicate.hTiltCalibUp = this.hTiltCalibUp.clone();
				duplicate.hCompCalib = this.hCompCalib.clone();
				duplicate.hDatum = this.hDatum.clone();
				duplicate.hSpare2 = this.hSpare2.clone();
				return duplicate;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The byte count is 10 for the two chars and four ushorts, 12 serial, 8 beam angles, 32
		 * beam-to-XYZ and 4 for the two spares. Then come 36 for the compass alignments, 16 for
		 * the tilt alignments, 8 pressure, 8 temperature, 16 tilt calibration, 32 compass
		 * calibration and 8 datum. Last are 2 tilt range, 12 for six ushorts, 14 hSpare2, 2 probe
		 * scale, 2 nBeams and 2 checksum, which totals 224.
		 */
		public void read(DataInput instream) throws IOException{
		 	this.cSync = this.typeIO.readUchar(instream);
		 	this.cId = this.typeIO.readUchar(instream);
		 	this.hSize = this.typeIO.readUshort(instream);
		 	this.hConfig = this.typeIO.readUshort(instream);
		 	this.hFrequency = this.typeIO.readUshort(instream);
		 	this.hType = this.typeIO.readUshort(instream);
		 	this.acSerialNo = this.typeIO.readString(12, instream);
			this.typeIO.readShort(this.hBeamAngles, instream);
			this.typeIO.readShort(this.hBeamToXYZ, instream);
		 	this.hSpare0 = this.typeIO.readShort(instream);
		 	this.hSpare1 = this.typeIO.readUshort(instream);
			this.typeIO.readShort(this.hCompAlignUp, instream);
			this.typeIO.readShort(this.hCompAlignDown, instream);
			this.typeIO.readShort(this.hTiltAlignUp, instream);
			this.typeIO.readShort(this.hTiltAlignDown, instream);
			// The only array read unsigned, which is why it is an int array while its neighbours
			// are short arrays.
			this.typeIO.readUshort(this.hPressCalib, instream);
			this.typeIO.readShort(this.hTempCalib, instream);
			this.typeIO.readShort(this.hTiltCalibUp, instream);
			this.typeIO.readShort(this.hCompCalib, instream);
			this.typeIO.readShort(this.hDatum, instream);
		 	this.hTiltRange = this.typeIO.readShort(instream);
		 	this.hTiltScale = this.typeIO.readUshort(instream);
		 	this.hCompScale = this.typeIO.readUshort(instream);
		 	this.hTempScale = this.typeIO.readUshort(instream);
		 	this.hSampPos = this.typeIO.readUshort(instream);
		 	this.hProbeType = this.typeIO.readUshort(instream);
		 	this.hDistOffset = this.typeIO.readUshort(instream);
			this.typeIO.readUshort(this.hSpare2, instream);
		 	this.hProbeScale = this.typeIO.readUshort(instream);
		 	this.nBeams = this.typeIO.readUshort(instream);
		 	this.hChecksum = this.typeIO.readShort(instream);
		}

		/**
		 * Mirrors read in the same order, writing hSize and hChecksum as held rather than deriving
		 * them.
		 */
		public void write(DataOutput outstream) throws IOException{
		 	this.typeIO.writeUchar(this.cSync, outstream);
		 	this.typeIO.writeUchar(this.cId, outstream);
		 	this.typeIO.writeUshort(this.hSize, outstream);
		 	this.typeIO.writeUshort(this.hConfig, outstream);
		 	this.typeIO.writeUshort(this.hFrequency, outstream);
		 	this.typeIO.writeUshort(this.hType, outstream);
		 	this.typeIO.writeString(this.acSerialNo, 12, outstream);
			this.typeIO.writeShort(this.hBeamAngles, outstream);
			this.typeIO.writeShort(this.hBeamToXYZ, outstream);
		 	this.typeIO.writeShort(this.hSpare0, outstream);
		 	this.typeIO.writeUshort(this.hSpare1, outstream);
			this.typeIO.writeShort(this.hCompAlignUp, outstream);
			this.typeIO.writeShort(this.hCompAlignDown, outstream);
			this.typeIO.writeShort(this.hTiltAlignUp, outstream);
			this.typeIO.writeShort(this.hTiltAlignDown, outstream);
			this.typeIO.writeUshort(this.hPressCalib, outstream);
			this.typeIO.writeShort(this.hTempCalib, outstream);
			this.typeIO.writeShort(this.hTiltCalibUp, outstream);
			this.typeIO.writeShort(this.hCompCalib, outstream);
			this.typeIO.writeShort(this.hDatum, outstream);
		 	this.typeIO.writeShort(this.hTiltRange, outstream);
		 	this.typeIO.writeUshort(this.hTiltScale, outstream);
		 	this.typeIO.writeUshort(this.hCompScale, outstream);
		 	this.typeIO.writeUshort(this.hTempScale, outstream);
		 	this.typeIO.writeUshort(this.hSampPos, outstream);
		 	this.typeIO.writeUshort(this.hProbeType, outstream);
		 	this.typeIO.writeUshort(this.hDistOffset, outstream);
			this.typeIO.writeUshort(this.hSpare2, outstream);
		 	this.typeIO.writeUshort(this.hProbeScale, outstream);
		 	this.typeIO.writeUshort(this.nBeams, outstream);
		 	this.typeIO.writeShort(this.hChecksum, outstream);
		}

		public void export(Export exp){
			this.export("", exp);
		}

		/**
		 * cSync, cId, hSize, the spares and hChecksum are not exported. hBeamToXYZ goes out still
		 * scaled by 4096, so a stored 4096 stands for 1.0 and 2048 for 0.5.
		 */
		public void export(String strPrefix, Export exp){
			 	exp.write(this.hConfig, strPrefix+"hConfig", "", "");
			 	exp.write(this.hFrequency, strPrefix+"hFrequency", "kHz", "Transducer Frequency");
			 	exp.write(this.hType, strPrefix+"hType", "", "");
			 	exp.write(this.acSerialNo, 12, strPrefix+"acSerialNo", "", "");
				exp.write(this.hBeamAngles, strPrefix+"hBeamAngles", "", "");
				exp.write(this.hBeamToXYZ, strPrefix+"hBeamToXYZ", "", "Beam to XYZ transformation matrix (scaled by 4096)");
				exp.write(this.hCompAlignUp, strPrefix+"hCompAlignUp", "", "");
				exp.write(this.hCompAlignDown, strPrefix+"hCompAlignDown", "", "");
				exp.write(this.hTiltAlignUp, strPrefix+"hTiltAlignUp", "", "");
				exp.write(this.hTiltAlignDown, strPrefix+"hTiltAlignDown", "", "");
				exp.write(this.hPressCalib, strPrefix+"hPressCalib", "", "");
				exp.write(this.hTempCalib, strPrefix+"hTempCalib", "", "");
				exp.write(this.hTiltCalibUp, strPrefix+"hTiltCalibUp", "", "");
				exp.write(this.hCompCalib, strPrefix+"hCompCalib", "", "");
				exp.write(this.hDatum, strPrefix+"hDatum", "", "");
			 	exp.write(this.hTiltRange, strPrefix+"hTiltRange", "", "");
			 	exp.write(this.hTiltScale, strPrefix+"hTiltScale", "", "");
			 	exp.write(this.hCompScale, strPrefix+"hCompScale", "", "");
			 	exp.write(this.hTempScale, strPrefix+"hTempScale", "", "");
			 	exp.write(this.hSampPos, strPrefix+"hSampPos", "", "");
			 	exp.write(this.hProbeType, strPrefix+"hProbeType", "", "");
			 	exp.write(this.hDistOffset, strPrefix+"hDistOffset", "", "");
			 	exp.write(this.hProbeScale, strPrefix+"hProbeScale", "", "");
			 	exp.write(this.nBeams, strPrefix+"nBeams", "", "");
		}

	}

	/**
	 * The tPdProdConf is used to store the information contained in the probe production
	 * information header.
	 */
	static public class tPdProdConf implements Cloneable {

		/**
		 * Size of the announced structure.
		 */
		public final int sizeOf = 104;

		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

		/**
		 * Fixed 104-byte record with no size prefix that starts directly with the 14-byte serial
		 * number.
		 */
		public String acSerialNo = new  String(); //!< Probe Serial Number 
		public int hConfig; //!< Board configuration bits 
		public int hFrequency; //!< Board Frequency 
		public int hPICversion; //!< Code Version 
		public int hHWrevision; 
		public int hRecSize; //!< Internal Recorder size [64K Bytes] 
		/**
		 * Seven 16-bit spare words, 14 bytes, between hRecSize and the firmware strings.
		 */
		public int [] hSpare = new int[7]; 
		public String cFWversion = new  String(); //!< Code Version 
		public String cFWRepoVersion = new  String(); //!< Repository revision 
		public String cFWdate = new  String(); //!< Date firmware was built 
		public short hChecksum;

		@Override
		public Object clone() {
			try {
				tPdProdConf duplicate = (tPdProdConf) super.clone();
				duplicate.typeIO = new TypeIO();
				duplicate.reader = new SizeReader();
				duplicate.acSerialNo = new String(this.acSerialNo);
				duplicate.hSpare = this.hSpare.clone();
				duplicate.cFWversion = new String(this.cFWversion);
				duplicate.cFWRepoVersion = new String(this.cFWRepoVersion);
				duplicate.cFWdate = new String(this.cFWdate);
				return duplicate;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The byte count is 14 serial, 10 for five ushorts, 14 spares, 16 + 16 + 32 for the three
		 * firmware strings and 2 for the checksum, 104 in all.
		 */
		public void read(DataInput instream) throws IOException{
		 	this.acSerialNo = this.typeIO.readString(14, instream);
		 	this.hConfig = this.typeIO.readUshort(instream);
		 	this.hFrequency = this.typeIO.readUshort(instream);
		 	this.hPICversion = this.typeIO.readUshort(instream);
		 	this.hHWrevision = this.typeIO.readUshort(instream);
		 	this.hRecSize = this.typeIO.readUshort(instream);
			this.typeIO.readUshort(this.hSpare, instream);
		 	this.cFWversion = this.typeIO.readString(16, instream);
		 	this.cFWRepoVersion = this.typeIO.readString(16, instream);
		 	this.cFWdate = this.typeIO.readString(32, instream);
		 	this.hChecksum = this.typeIO.readShort(instream);
		}

		/**
		 * Writes the strings with the same widths read uses, 14, 16, 16 and 32, in the same field
		 * order.
		 */
		public void write(DataOutput outstream) throws IOException{
		 	this.typeIO.writeString(this.acSerialNo, 14, outstream);
		 	this.typeIO.writeUshort(this.hConfig, outstream);
		 	this.typeIO.writeUshort(this.hFrequency, outstream);
		 	this.typeIO.writeUshort(this.hPICversion, outstream);
		 	this.typeIO.writeUshort(this.hHWrevision, outstream);
		 	this.typeIO.writeUshort(this.hRecSize, outstream);
			this.typeIO.writeUshort(this.hSpare, outstream);
		 	this.typeIO.writeString(this.cFWversion, 16, outstream);
		 	this.typeIO.writeString(this.cFWRepoVersion, 16, outstream);
		 	this.typeIO.writeString(this.cFWdate, 32, outstream);
		 	this.typeIO.writeShort(this.hChecksum, outstream);
		}

		public void export(Export exp){
			this.export("", exp);
		}

		/**
		 * hSpare and hChecksum are not exported. hRecSize is labelled in units of 64K bytes, so a
		 * value of 4 means 256K bytes.
		 */
		public void export(String strPrefix, Export exp){
			 	exp.write(this.acSerialNo, 14, strPrefix+"acSerialNo", "", "");
			 	exp.write(this.hConfig, strPrefix+"hConfig", "", "Board configuration: Bit 0 - Recorder installed  Bit 1 - Compass Installed Bit 2 - Compass Installed");
			 	exp.write(this.hFrequency, strPrefix+"hFrequency", "kHz", "Board transmit frequency");
			 	exp.write(this.hPICversion, strPrefix+"hPICversion", "", "FPGA code version");
			 	exp.write(this.hHWrevision, strPrefix+"hHWrevision", "", "");
			 	exp.write(this.hRecSize, strPrefix+"hRecSize", "64K Bytes", "Internal Recorder Size");
			 	exp.write(this.cFWversion, 16, strPrefix+"cFWversion", "", "Firmware Version");
			 	exp.write(this.cFWRepoVersion, 16, strPrefix+"cFWRepoVersion", "", "Repository Revision");
			 	exp.write(this.cFWdate, 32, strPrefix+"cFWdate", "", "Date firmware was built");
		}

	}

}
