/*
 * Encodes and decodes fixed-layout binary records for an instrument link. Each nested class holds
 * one record as public fields, and read() fills them from a DataInput in wire order. write() emits
 * them in the same order, equiv() compares a chosen subset, and export() hands a subset to an
 * Export sink under a name prefix. The capabilities, config and board-info descriptors start with
 * a version byte and a 16-bit size; they check that size, pull the rest of the descriptor through
 * their own SizeReader, and skip bytes beyond the fields they know. The other records read and
 * write a fixed byte count with no size field. The field order shared by read() and write() is the
 * wire layout, so the two must stay identical.
 */
package client.ad2cp;

import comms.SizeReader;
import comms.TypeIO;

import data.Export;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Binary descriptor structures of the AD2CP protocol; each one reads, writes, exports and compares itself.
 */
public class AD2CPData {
	
	/**
	* capabilities descriptor
	*/
	public static class AD2CP_capabilities_t implements Cloneable {
		/**
		* size in bytes of AD2CPData.AD2CP_capabilities_t
		*/
		public final int sizeOf = 3;
		
		/**
		 * Per-instance TypeIO through which every primitive read and write goes; clone() gives the
		 * copy a new one so the two objects do not share it.
		 */
		public TypeIO typeIO = new TypeIO();
		
		/**
		 * Only affects a size below the 3-byte header: when false that case does not throw. A size
		 * larger than reader.getSize() still throws whatever this flag holds.
		 */
		public boolean throwSizeError = true;
		/**
		 * Takes the descriptor bytes that follow the header during read(); getSize() is the
		 * largest size accepted, and getInput() becomes the stream the rest of read() uses.
		 */
		public SizeReader reader = new SizeReader();
		
		/**
		 * The unsigned wire byte is kept in a short, so values 128..255 stay positive instead of
		 * wrapping negative as a Java byte would.
		 */
		public short version;
		/**
		 * Set from the wire by read() and overwritten with 3 by write(), so after a write it no
		 * longer reports a longer descriptor that was read earlier.
		 */
		public int size;	//  descriptor size in bytes  
		/**
		* copy the entire structure
		*/
		public Object clone() {
			// super.clone() copies the primitive fields; the copy then gets its own TypeIO and
			// SizeReader so buffered read state is not shared. If cloning throws, the trace is
			// printed and null is returned, so callers must be ready for null.
			try {
				AD2CP_capabilities_t copy =(AD2CP_capabilities_t) super.clone();
				copy.typeIO = new TypeIO();
				copy.reader = new SizeReader();
				return copy;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		* Be able to read in that many bytes
		* @exception IOException for access and size errors, and if not enough data-fields
		*/
		public void read( DataInput instream ) throws IOException {
			
			
		// Header layout is one version byte then the 16-bit size, 3 bytes in all. No known fields
		// follow, so everything after the header is discarded further down.
		version = typeIO.readUint8_t(instream);
		
			
		
		
			// A size under 3 cannot even cover the header already consumed. The else-if chain
			// means readIn is reached only when 3 <= size <= reader.getSize(); a too-large size
			// throws before any body byte is taken.
			size = typeIO.readUint16_t( instream );
			if ( size < 3 ) {
			if ( throwSizeError )
			throw new java.io.IOException("Unrecognized descriptor format (size too small)");
			} else if ( size > reader.getSize())
			throw new IOException("Unrecognized descriptor format (size too large)");
			else
			reader.readIn(instream, size - 3);
			// instream is rebound to reader's buffer, so the rest of this method draws only from
			// the bytes handed to reader and never touches the caller's stream again.
			instream = reader.getInput();

			// With no body fields, all size - 3 buffered bytes are dropped. For example size 10
			// gives readIn(instream, 7) then skipBytes(7); size exactly 3 skips nothing.
			if ( size > 3) instream.skipBytes( size - 3 ); /* skip the last remaining data */
			
		}
		/**
		* Be able to write out that many bytes
		* @exception IOException for access errors
		*/
		public void write( final DataOutput outstream ) throws IOException {
			
			
			// Always emits exactly sizeOf = 3 bytes: the version byte as stored, then a size field
			// fixed at 3.
			typeIO.writeUint8_t(version, outstream);
		
			
			// The size is forced, not taken from the last read, and stored back into the field. A
			// descriptor read with size 10 is therefore written as a 3-byte descriptor and its
			// extra 7 bytes are lost.
			size = 3;
			typeIO.writeUint16_t( size, outstream );
			
		}
		
		/**
		* determine if comp has the same values as this structure
		* @param comp the structure to compare against
		* @return true/false for equality
		*/
		public boolean equiv(AD2CP_capabilities_t comp) {
			
			// No field is compared, so any two capabilities descriptors count as equivalent, even
			// with different version or size values.
			return true;
		}
		/**
		 * Delegates with an empty prefix, so any exported names would be the bare field names.
		 */
		public void export( Export exp ) { export("", exp); }
		/**
		 * Passes nothing to exp for any prefix, so exporting this descriptor adds no entries.
		 */
		public void export( String baseName, Export exp ) {
		
		} /* void export() */
		
		
	}
	/**
	* instrument configuration descriptor
	*/
	public static class AD2CP_config_t implements Cloneable {
		/**
		* size in bytes of AD2CPData.AD2CP_config_t
		*/
		public final int sizeOf = 250;
		
		/**
		 * Same role as in the other descriptors: all primitive reads and writes go through it, and
		 * a clone gets a fresh instance.
		 */
		public TypeIO typeIO = new TypeIO();
		
		/**
		 * Applies only when size is below the 4-byte header; an oversize value still throws.
		 */
		public boolean throwSizeError = true;
		/**
		 * Receives the size - 4 body bytes, and every field after the header is decoded from its
		 * buffer; getSize() caps the size accepted.
		 */
		public SizeReader reader = new SizeReader();
		
		/**
		 * This header is version byte, pad byte and 16-bit size, 4 bytes in all. That is why
		 * read() uses 4 both as the minimum size and in the readIn count.
		 */
		public short version;
		public short pad;
		/**
		 * Read from the wire; write() replaces it with 250, the fixed length of the layout below.
		 */
		public int size;	//  descriptor size in bytes  
		/**
		 * Unsigned 16-bit on the wire, held in an int so the full 0..65535 range keeps its value.
		 */
		public int burst_nCells;	//  number of bins in burst data profiles  
		public int burst_nBeams;	//  number of beams enabled 0:=all beams 
		public int pad1;
		public int burst_nSamples;	//  number of burst samples 
		public float burst_cellSize;	//  cell size in meters. 
		public float burst_blankingDistance;	//  meters  
		public float burst_sampleRate;	//  sampling rate in Hz  
		public float burst_powerLevel;	//  dB (-100 ... 0) 
		public float burst_velocityRange;	//  vel range along beam m/s 
		public float burst_velocityPrecision;	//  vel precision cm/s 
		/**
		 * Occupies a fixed 8-byte slot on the wire; read() replaces this empty default with the
		 * decoded string.
		 */
		public String burst_coordSystem = new String();
		public int burst_nPings;	//  number of pings per ensemble 
		public short pressure;	//  yes flag (1) / no flag (0)  
		public short temperature;	//  yes flag (1) / no flag (0)  
		public short compass;	//  yes flag (1) / no flag (0)  
		public short tilt;	//  yes flag (1) / no flag (0)  
		public short storeDataFiles;	//  1=store  
		public short ptpEnable;	//  time synch (true/false) 
		/**
		 * The only signed 32-bit field here; read and written with the Int32 routines so negative
		 * offsets keep their sign.
		 */
		public int txOffset;	//  microseconds, signed 
		public float soundVelocity;	//  m/s 0=sensor computation 
		public short burst_enabled;	//  TRUE/ FALSE 
		public short burst_version;
		public short burst_velDataEnable;	//  yes flag (1) / no flag (0)  
		public short burst_corrDataEnable;	//  yes flag (1) / no flag (0)  
		public short burst_ampDataEnable;	//  yes flag (1) / no flag (0)  
		public short plan_verticalDirection;	//  0:=horz., 1:=descending, 2:=ascending 
		public short plan_maxVelocity;	//  cm/s  
		public short pad2;
		public short cp_enabled;	//  TRUE/ FALSE 
		public short cp_version;
		public short cp_velDataEnable;	//  yes flag (1) / no flag (0)  
		public short cp_corrDataEnable;	//  yes flag (1) / no flag (0)  
		public short cp_ampDataEnable;	//  yes flag (1) / no flag (0)  
		/**
		 * Three single bytes handled as one group by the array overloads; they count for 3 of the
		 * 250 layout bytes and are neither compared nor exported.
		 */
		public short[] pad3 = new short[3];
		public int cp_averagingInterval;	//  averaging period, seconds 
		public int cp_nPings;	//  number of pings in average 
		public int cp_nCells;	//  number of bins in profile 
		/**
		 * Second 8-byte coordinate-system slot, the same width as burst_coordSystem.
		 */
		public String cp_coordSystem = new String();
		public float cp_cellSize;	//  cell size in meters 
		public float cp_blankingDistance;	//  meters  
		public float cp_powerLevel;	//  dB (-100 ... 0) 
		public float cp_velocityRange;	//  vel range along beam m/s 
		public float cp_velocityPrecision;
		public float salinity;	// float ( 0.0 to 50.0 ppt ) 
		public int cp_nBeams;	//  number of beams enabled 0:=all beams 
		public int cp_channelMapping;	//  enabled beams, e.g. 124 = beam 1 - 2 - 4 
		public int cp_measurementInterval;	//  CP measurement intv(s) 
		public int cp_depthInterval;	//  CP depth interval 
		public int burst_measurementInterval;
		public int burst_depthInterval;
		public int burst_channelMapping;	//  enabled beams, e.g. 123 = beam 1 - 2 - 3 
		public short cp_mux;	//  multiplexer, yes(1)/no(0)  
		/**
		 * Fixed 15-byte slot, the widest string in this descriptor; read, write and export all use
		 * 15.
		 */
		public String cp_bandwidth = new String();	//  "Narrow", "Broad"  
		public int plan_frequency;	//  transmit frequency when licensed, system dependent 
		public short cp_bottomTrack;	//  Enable (1) / Disable (0) CP bottom tracking  
		public short cp_bottomTrackVersion;	//  bottom track data format version 
		public short startMode;
		public short pad4;
		/**
		 * 100 trailing bytes that close the 250-byte layout. They are read and written, so they
		 * survive a round trip, but equiv() and export() ignore them.
		 */
		public short[] expansion = new short[ 100 ];
		/**
		* copy the entire structure
		*/
		public Object clone() {
			// Beyond fresh TypeIO and SizeReader, pad3 and expansion are cloned so edits to the
			// copy's arrays do not reach the original; the three strings are rebuilt from the
			// source values.
			try {
				AD2CP_config_t copy =(AD2CP_config_t) super.clone();
				copy.typeIO = new TypeIO();
				copy.reader = new SizeReader();
				copy.burst_coordSystem = new String( this.burst_coordSystem );
				copy.pad3 = this.pad3.clone();
				copy.cp_coordSystem = new String( this.cp_coordSystem );
				copy.cp_bandwidth = new String( this.cp_bandwidth );
				copy.expansion = this.expansion.clone();
				return copy;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		* Be able to read in that many bytes
		* @exception IOException for access and size errors, and if not enough data-fields
		*/
		public void read( DataInput instream ) throws IOException {
			
			
		// First header byte; the pad byte and the size field follow before any body field.
		version = typeIO.readUint8_t(instream);
		
			
		
		
			
		pad = typeIO.readUint8_t(instream);
		
			
		
		
			// Minimum 4 because version, pad and the size field itself have already used 4 bytes.
			// readIn runs only when 4 <= size <= reader.getSize(). An undersized size with
			// throwSizeError false skips both the throw and readIn.
			size = typeIO.readUint16_t( instream );
			if ( size < 4 ) {
			if ( throwSizeError )
			throw new java.io.IOException("Unrecognized descriptor format (size too small)");
			} else if ( size > reader.getSize())
			throw new IOException("Unrecognized descriptor format (size too large)");
			else
			reader.readIn(instream, size - 4);
			// From here on instream is reader's buffer, so the 246 known body bytes and any extra
			// bytes come from there, not from the caller's stream.
			instream = reader.getInput();
			
		
		
			
		// Body starts here. Each read below must match write() one for one in order and width, or
		// every later field is misaligned.
		burst_nCells = typeIO.readUint16_t(instream);
		
			
		
		
			
		// burst_nBeams and pad1 are read and written like the others, but equiv() and export()
		// leave them out.
		burst_nBeams = typeIO.readUint16_t(instream);
		
			
		
		
			
		pad1 = typeIO.readUint16_t(instream);
		
			
		
		
			
		burst_nSamples = typeIO.readUint16_t(instream);
		
			
		
		
			
		// First of six consecutive 4-byte floats (24 bytes) for burst geometry and power settings.
		burst_cellSize = typeIO.readFloat(instream);
		
			
		
		
			
		burst_blankingDistance = typeIO.readFloat(instream);
		
			
		
		
			
		burst_sampleRate = typeIO.readFloat(instream);
		
			
		
		
			
		burst_powerLevel = typeIO.readFloat(instream);
		
			
		
		
			
		burst_velocityRange = typeIO.readFloat(instream);
		
			
		
		
			
		burst_velocityPrecision = typeIO.readFloat(instream);
		
			
		
		
		
		// Fixed 8-byte string; write() and export() pass the same width 8.
		burst_coordSystem = typeIO.readString(
				8,
				instream);
		
		
		
			
		// Unsigned 16-bit ping count, the last field before the run of one-byte flags.
		burst_nPings = typeIO.readUint16_t(instream);
		
			
		
		
			
		// First of six one-byte sensor and option flags, each widened into a short.
		pressure = typeIO.readUint8_t(instream);
		
			
		
		
			
		temperature = typeIO.readUint8_t(instream);
		
			
		
		
			
		compass = typeIO.readUint8_t(instream);
		
			
		
		
			
		tilt = typeIO.readUint8_t(instream);
		
			
		
		
			
		storeDataFiles = typeIO.readUint8_t(instream);
		
			
		
		
			
		ptpEnable = typeIO.readUint8_t(instream);
		
			
		
		
		
		// Read with readInt32_t rather than an unsigned routine, so the sign of the offset is
		// preserved.
		txOffset = typeIO.readInt32_t( instream );
		
			
		
		
			
		// Four-byte float; a stored 0 is carried like any other value, with no substitution in
		// this code.
		soundVelocity = typeIO.readFloat(instream);
		
			
		
		
			
		// Eight single bytes from burst_enabled through pad2 close the burst and plan group.
		burst_enabled = typeIO.readUint8_t(instream);
		
			
		
		
			
		burst_version = typeIO.readUint8_t(instream);
		
			
		
		
			
		burst_velDataEnable = typeIO.readUint8_t(instream);
		
			
		
		
			
		burst_corrDataEnable = typeIO.readUint8_t(instream);
		
			
		
		
			
		burst_ampDataEnable = typeIO.readUint8_t(instream);
		
			
		
		
			
		plan_verticalDirection = typeIO.readUint8_t(instream);
		
			
		
		
			
		plan_maxVelocity = typeIO.readUint8_t(instream);
		
			
		
		
			
		pad2 = typeIO.readUint8_t(instream);
		
			
		
		
			
		// The CP group starts with five one-byte settings, followed by the 3-byte pad3 array.
		cp_enabled = typeIO.readUint8_t(instream);
		
			
		
		
			
		cp_version = typeIO.readUint8_t(instream);
		
			
		
		
			
		cp_velDataEnable = typeIO.readUint8_t(instream);
		
			
		
		
			
		cp_corrDataEnable = typeIO.readUint8_t(instream);
		
			
		
		
			
		cp_ampDataEnable = typeIO.readUint8_t(instream);
		
			
		
		
		// The array overload fills pad3 in place rather than returning a value, so the field keeps
		// the same array object.
		typeIO.readUint8_t(pad3, instream);
		
		
			
		// Three unsigned 16-bit CP counts, 6 bytes together.
		cp_averagingInterval = typeIO.readUint16_t(instream);
		
			
		
		
			
		cp_nPings = typeIO.readUint16_t(instream);
		
			
		
		
			
		cp_nCells = typeIO.readUint16_t(instream);
		
			
		
		
		
		// Same 8-byte width as the burst coordinate string; the two slots are separate fields.
		cp_coordSystem = typeIO.readString(
				8,
				instream);
		
		
		
			
		// Five CP floats follow, then salinity as a sixth float, 24 bytes in all.
		cp_cellSize = typeIO.readFloat(instream);
		
			
		
		
			
		cp_blankingDistance = typeIO.readFloat(instream);
		
			
		
		
			
		cp_powerLevel = typeIO.readFloat(instream);
		
			
		
		
			
		cp_velocityRange = typeIO.readFloat(instream);
		
			
		
		
			
		cp_velocityPrecision = typeIO.readFloat(instream);
		
			
		
		
			
		salinity = typeIO.readFloat(instream);
		
			
		
		
		
		// Seven unsigned 16-bit values from cp_nBeams through burst_channelMapping, 14 bytes
		// together.
		cp_nBeams = typeIO.readUint16_t( instream );
		
			
		
		
		
		cp_channelMapping = typeIO.readUint16_t( instream );
		
			
		
		
		
		cp_measurementInterval = typeIO.readUint16_t( instream );
		
			
		
		
		
		cp_depthInterval = typeIO.readUint16_t( instream );
		
			
		
		
		
		burst_measurementInterval = typeIO.readUint16_t( instream );
		
			
		
		
		
		burst_depthInterval = typeIO.readUint16_t( instream );
		
			
		
		
		
		burst_channelMapping = typeIO.readUint16_t( instream );
		
			
		
		
			
		// Single byte for the multiplexer flag, just before the 15-byte bandwidth string.
		cp_mux = typeIO.readUint8_t(instream);
		
			
		
		
		
		// Fixed 15-byte slot matching the width used by write() and export().
		cp_bandwidth = typeIO.readString(
				15,
				instream);
		
		
		
			
		// Unsigned 16-bit, passed to export unchanged and tagged with the unit kHz.
		plan_frequency = typeIO.readUint16_t(instream);
		
			
		
		
			
		// Four single bytes from cp_bottomTrack through pad4 precede the expansion block.
		cp_bottomTrack = typeIO.readUint8_t(instream);
		
			
		
		
			
		cp_bottomTrackVersion = typeIO.readUint8_t(instream);
		
			
		
		
			
		startMode = typeIO.readUint8_t(instream);
		
			
		
		
			
		pad4 = typeIO.readUint8_t(instream);
		
			
		
		
		// Expansion completes the body: 8+24+8+2+6+4+4+8+5+3+6+8+24+14+1+15+2+4+100 = 246 bytes,
		// and 4 header bytes + 246 = 250 = sizeOf.
		typeIO.readUint8_t(expansion, instream);
		
		

			// Bytes beyond the known 250 are discarded from reader's buffer. For example size 260
			// hands 256 bytes to reader, the fields consume 246, and skipBytes drops the last 10.
			// A size of 250 or less skips nothing.
			if ( size > 250) instream.skipBytes( size - 250 ); /* skip the last remaining data */
			
		}
		/**
		* Be able to write out that many bytes
		* @exception IOException for access errors
		*/
		public void write( final DataOutput outstream ) throws IOException {
			
			
			// Emits exactly 250 bytes in read order. Version and pad go out as stored.
			typeIO.writeUint8_t(version, outstream);
		
			
			
			typeIO.writeUint8_t(pad, outstream);
		
			
			// write() uses the literal 250 rather than sizeOf and stores it into size first, so
			// bytes skipped during read() are not reproduced. Changing the layout means changing
			// this literal, the read() literals and sizeOf together.
			size = 250;
			typeIO.writeUint16_t( size, outstream );
			
			
			// Body fields are written in the sequence read() uses; any reordering breaks a
			// read/write round trip.
			typeIO.writeUint16_t(burst_nCells, outstream);
		
			
			
			typeIO.writeUint16_t(burst_nBeams, outstream);
		
			
			
			typeIO.writeUint16_t(pad1, outstream);
		
			
			
			typeIO.writeUint16_t(burst_nSamples, outstream);
		
			
			
			// Six floats in the same order read() decodes them.
			typeIO.writeFloat(burst_cellSize, outstream);
		
			
			
			typeIO.writeFloat(burst_blankingDistance, outstream);
		
			
			
			typeIO.writeFloat(burst_sampleRate, outstream);
		
			
			
			typeIO.writeFloat(burst_powerLevel, outstream);
		
			
			
			typeIO.writeFloat(burst_velocityRange, outstream);
		
			
			
			typeIO.writeFloat(burst_velocityPrecision, outstream);
		
			
			
			// Width 8 matches the readString call in read(), so the string fills the same fixed
			// slot.
			typeIO.writeString(burst_coordSystem, 8, outstream);
		
			
			
			typeIO.writeUint16_t(burst_nPings, outstream);
		
			
			
			typeIO.writeUint8_t(pressure, outstream);
		
			
			
			typeIO.writeUint8_t(temperature, outstream);
		
			
			
			typeIO.writeUint8_t(compass, outstream);
		
			
			
			typeIO.writeUint8_t(tilt, outstream);
		
			
			
			typeIO.writeUint8_t(storeDataFiles, outstream);
		
			
			
			typeIO.writeUint8_t(ptpEnable, outstream);
		
			
			
			// Signed 32-bit, paired with readInt32_t in read().
			typeIO.writeInt32_t( txOffset, outstream );
		
			
			
			typeIO.writeFloat(soundVelocity, outstream);
		
			
			
			// Per-mode version and data-enable bytes are written even though equiv() and export()
			// skip them, so they survive a round trip.
			typeIO.writeUint8_t(burst_enabled, outstream);
		
			
			
			typeIO.writeUint8_t(burst_version, outstream);
		
			
			
			typeIO.writeUint8_t(burst_velDataEnable, outstream);
		
			
			
			typeIO.writeUint8_t(burst_corrDataEnable, outstream);
		
			
			
			typeIO.writeUint8_t(burst_ampDataEnable, outstream);
		
			
			
			typeIO.writeUint8_t(plan_verticalDirection, outstream);
		
			
			
			typeIO.writeUint8_t(plan_maxVelocity, outstream);
		
			
			
			typeIO.writeUint8_t(pad2, outstream);
		
			
			
			typeIO.writeUint8_t(cp_enabled, outstream);
		
			
			
			typeIO.writeUint8_t(cp_version, outstream);
		
			
			
			typeIO.writeUint8_t(cp_velDataEnable, outstream);
		
			
			
			typeIO.writeUint8_t(cp_corrDataEnable, outstream);
		
			
			
			typeIO.writeUint8_t(cp_ampDataEnable, outstream);
		
			
			
			// pad3 goes out through the array overload just as it came in, keeping the 3 bytes
			// counted in the layout.
			typeIO.writeUint8_t(pad3, outstream);
		
			
			
			typeIO.writeUint16_t(cp_averagingInterval, outstream);
		
			
			
			typeIO.writeUint16_t(cp_nPings, outstream);
		
			
			
			typeIO.writeUint16_t(cp_nCells, outstream);
		
			
			
			typeIO.writeString(cp_coordSystem, 8, outstream);
		
			
			
			typeIO.writeFloat(cp_cellSize, outstream);
		
			
			
			typeIO.writeFloat(cp_blankingDistance, outstream);
		
			
			
			typeIO.writeFloat(cp_powerLevel, outstream);
		
			
			
			typeIO.writeFloat(cp_velocityRange, outstream);
		
			
			
			typeIO.writeFloat(cp_velocityPrecision, outstream);
		
			
			
			typeIO.writeFloat(salinity, outstream);
		
			
			
			typeIO.writeUint16_t(cp_nBeams, outstream);
		
			
			
			typeIO.writeUint16_t(cp_channelMapping, outstream);
		
			
			
			typeIO.writeUint16_t(cp_measurementInterval, outstream);
		
			
			
			typeIO.writeUint16_t(cp_depthInterval, outstream);
		
			
			
			typeIO.writeUint16_t(burst_measurementInterval, outstream);
		
			
			
			typeIO.writeUint16_t(burst_depthInterval, outstream);
		
			
			
			typeIO.writeUint16_t(burst_channelMapping, outstream);
		
			
			
			typeIO.writeUint8_t(cp_mux, outstream);
		
			
			
			// Width 15 mirrors the bandwidth read, keeping the following fields at their fixed
			// offsets.
			typeIO.writeString(cp_bandwidth, 15, outstream);
		
			
			
			typeIO.writeUint16_t(plan_frequency, outstream);
		
			
			
			typeIO.writeUint8_t(cp_bottomTrack, outstream);
		
			
			
			typeIO.writeUint8_t(cp_bottomTrackVersion, outstream);
		
			
			
			typeIO.writeUint8_t(startMode, outstream);
		
			
			
			typeIO.writeUint8_t(pad4, outstream);
		
			
			
			// Expansion is written last; without it the output would fall 100 bytes short of the
			// 250 announced in the size field.
			typeIO.writeUint8_t(expansion, outstream);
		
		
			
		}
		
		/**
		* determine if comp has the same values as this structure
		* @param comp the structure to compare against
		* @return true/false for equality
		*/
		public boolean equiv(AD2CP_config_t comp) {
			
			// Only configuration values are compared. Version, size, pad bytes, burst_nBeams,
			// per-mode version and data-enable bytes, the depth intervals,
			// burst_measurementInterval, startMode and expansion are not checked, so records
			// differing only there are equivalent. Floats use !=, so NaN never matches itself and
			// 0.0 equals -0.0; comp must be non-null.
			if ( this.burst_nCells != comp.burst_nCells ) return false;
			if ( this.burst_nSamples != comp.burst_nSamples ) return false;
			if ( this.burst_cellSize != comp.burst_cellSize ) return false;
			if ( this.burst_blankingDistance != comp.burst_blankingDistance ) return false;
			if ( this.burst_sampleRate != comp.burst_sampleRate ) return false;
			if ( this.burst_powerLevel != comp.burst_powerLevel ) return false;
			if ( this.burst_velocityRange != comp.burst_velocityRange ) return false;
			if ( this.burst_velocityPrecision != comp.burst_velocityPrecision ) return false;
			// Strings are compared with equals(), so a null burst_coordSystem on this side would
			// throw rather than return false.
			if ( !this.burst_coordSystem.equals( comp.burst_coordSystem ) ) return false;
			if ( this.burst_nPings != comp.burst_nPings ) return false;
			if ( this.pressure != comp.pressure ) return false;
			if ( this.temperature != comp.temperature ) return false;
			if ( this.compass != comp.compass ) return false;
			if ( this.tilt != comp.tilt ) return false;
			if ( this.storeDataFiles != comp.storeDataFiles ) return false;
			if ( this.ptpEnable != comp.ptpEnable ) return false;
			// Signed offsets compare as plain ints, so -5 and 65531 are different values.
			if ( this.txOffset != comp.txOffset ) return false;
			if ( this.soundVelocity != comp.soundVelocity ) return false;
			if ( this.burst_enabled != comp.burst_enabled ) return false;
			if ( this.plan_verticalDirection != comp.plan_verticalDirection ) return false;
			if ( this.plan_maxVelocity != comp.plan_maxVelocity ) return false;
			if ( this.cp_enabled != comp.cp_enabled ) return false;
			if ( this.cp_averagingInterval != comp.cp_averagingInterval ) return false;
			if ( this.cp_nPings != comp.cp_nPings ) return false;
			if ( this.cp_nCells != comp.cp_nCells ) return false;
			if ( !this.cp_coordSystem.equals( comp.cp_coordSystem ) ) return false;
			if ( this.cp_cellSize != comp.cp_cellSize ) return false;
			if ( this.cp_blankingDistance != comp.cp_blankingDistance ) return false;
			if ( this.cp_powerLevel != comp.cp_powerLevel ) return false;
			if ( this.cp_velocityRange != comp.cp_velocityRange ) return false;
			if ( this.cp_velocityPrecision != comp.cp_velocityPrecision ) return false;
			// Salinity is compared as an exact float; no tolerance is applied.
			if ( this.salinity != comp.salinity ) return false;
			if ( this.cp_nBeams != comp.cp_nBeams ) return false;
			if ( this.cp_channelMapping != comp.cp_channelMapping ) return false;
			if ( this.cp_measurementInterval != comp.cp_measurementInterval ) return false;
			if ( this.burst_channelMapping != comp.burst_channelMapping ) return false;
			if ( this.cp_mux != comp.cp_mux ) return false;
			if ( !this.cp_bandwidth.equals( comp.cp_bandwidth ) ) return false;
			if ( this.plan_frequency != comp.plan_frequency ) return false;
			if ( this.cp_bottomTrack != comp.cp_bottomTrack ) return false;
			if ( this.cp_bottomTrackVersion != comp.cp_bottomTrackVersion ) return false;
			// Reached only when every compared field matched.
			return true;
		}
		/**
		 * An empty prefix yields names such as burst_nCells.
		 */
		public void export( Export exp ) { export("", exp); }
		public void export( String baseName, Export exp ) {
		
			// Each call passes the value, the prefixed name, a unit and a description. For example
			// baseName "cfg." gives the name cfg.burst_nCells with an empty unit.
			exp.write( this.burst_nCells, baseName+"burst_nCells", "", "Number of cells in the burst profile" );
			exp.write( this.burst_nSamples, baseName+"burst_nSamples", "", "Number of burst samples" );
			exp.write( this.burst_cellSize, baseName+"burst_cellSize", "m", "Burst cell Size" );
			exp.write( this.burst_blankingDistance, baseName+"burst_blankingDistance", "m", "Burst distance to first cell" );
			exp.write( this.burst_sampleRate, baseName+"burst_sampleRate", "Hz", "Burst sampling rate" );
			exp.write( this.burst_powerLevel, baseName+"burst_powerLevel", "dB", "Burst power Level (-100 to 0)" );
			exp.write( this.burst_velocityRange, baseName+"burst_velocityRange", "m/s", "Burst velocity range along beam" );
			exp.write( this.burst_velocityPrecision, baseName+"burst_velocityPrecision", "cm/s", "Burst velocity precision" );
			// String fields also pass their wire width (8 here) as an extra argument.
			exp.write( this.burst_coordSystem, 8, baseName+"burst_coordSystem", "", "Burst coordinate system" );
			exp.write( this.burst_nPings, baseName+"burst_nPings", "", "Burst number of pings per ensemble" );
			exp.write( this.pressure, baseName+"pressure", "", "Pressure sensor installed" );
			exp.write( this.temperature, baseName+"temperature", "", "Temperature sensor installed" );
			exp.write( this.compass, baseName+"compass", "", "Compass installed" );
			exp.write( this.tilt, baseName+"tilt", "", "Tilt sensor installed" );
			exp.write( this.storeDataFiles, baseName+"storeDataFiles", "", "Save data to instrument SD card" );
			exp.write( this.ptpEnable, baseName+"ptpEnable", "", "PTP time tracking enabled" );
			// Units are labels only; no value is converted before it reaches exp.
			exp.write( this.txOffset, baseName+"txOffset", "us", "Transmit offset time" );
			exp.write( this.soundVelocity, baseName+"soundVelocity", "m/s", "Velocity of sound (1300-1700, 0 = calculated by sensor)" );
			exp.write( this.burst_enabled, baseName+"burst_enabled", "", "Burst mode enabled (1) or disabled (0)" );
			exp.write( this.plan_verticalDirection, baseName+"plan_verticalDirection", "", "Vertical Direction: 0=horizontal (4 beams), 1=descending(3 beams) 2=ascending (3 beams)" );
			exp.write( this.plan_maxVelocity, baseName+"plan_maxVelocity", "cm/s", "Absolute maximum vertical velocity" );
			exp.write( this.cp_enabled, baseName+"cp_enabled", "", "Current profile mode enabled (1) or disabled (0)" );
			exp.write( this.cp_averagingInterval, baseName+"cp_averagingInterval", "s", "Current profile averaging interval" );
			exp.write( this.cp_nPings, baseName+"cp_nPings", "", "Current profile number of pings per ensemble" );
			// Exports the same field set that equiv() compares, in the same order.
			exp.write( this.cp_nCells, baseName+"cp_nCells", "", "Number of cells in the burst profile)" );
			exp.write( this.cp_coordSystem, 8, baseName+"cp_coordSystem", "", "Current profile coordinate system" );
			exp.write( this.cp_cellSize, baseName+"cp_cellSize", "m", "Current profile cell Size" );
			exp.write( this.cp_blankingDistance, baseName+"cp_blankingDistance", "m", "Current profile distance to first cell" );
			exp.write( this.cp_powerLevel, baseName+"cp_powerLevel", "dB", "Current profile power level (-100 to 0)" );
			exp.write( this.cp_velocityRange, baseName+"cp_velocityRange", "m/s", "Current profile velocity range along beam" );
			exp.write( this.cp_velocityPrecision, baseName+"cp_velocityPrecision", "", "Current profile velocity precision" );
			exp.write( this.salinity, baseName+"salinity", "ppt", "Salinity (0.0-50.0)" );
			exp.write( this.cp_nBeams, baseName+"cp_nBeams", "", "Number of beams enabled (0 = all beams)" );
			exp.write( this.cp_channelMapping, baseName+"cp_channelMapping", "", "Enabled beams in CP mode (e.g. 124 = beam 1 - 2 - 4)" );
			exp.write( this.cp_measurementInterval, baseName+"cp_measurementInterval", "s", "CP measurement interval" );
			exp.write( this.burst_channelMapping, baseName+"burst_channelMapping", "", "Enabled beams in burst mode (e.g. 123 = beam 1 - 2 - 3" );
			exp.write( this.cp_mux, baseName+"cp_mux", "", "Current profile multiplexor enable (0/1)" );
			// Bandwidth is exported with its 15-byte wire width.
			exp.write( this.cp_bandwidth, 15, baseName+"cp_bandwidth", "", "Current profile bandwidth (NARROW or BROAD)" );
			exp.write( this.plan_frequency, baseName+"plan_frequency", "kHz", "Transmit frequency when licensed (system dependent)" );
			exp.write( this.cp_bottomTrack, baseName+"cp_bottomTrack", "", "Enable (1) / disable (0) CP bottom tracking" );
			// Export ends with the bottom-track fields; startMode, the pad bytes and expansion are
			// never exported.
			exp.write( this.cp_bottomTrackVersion, baseName+"cp_bottomTrackVersion", "", "Bottom track data format version" );
		} /* void export() */
		
		
	}
	/**
	* instrument board and firmware information
	*/
	public static class AD2CP_bbpInfo_t implements Cloneable {
		/**
		* size in bytes of AD2CPData.AD2CP_bbpInfo_t
		*/
		public final int sizeOf = 128;
		
		/**
		 * Per-instance TypeIO; a clone gets its own.
		 */
		public TypeIO typeIO = new TypeIO();
		
		/**
		 * Only the below-4 size case depends on this flag; the too-large case always throws.
		 */
		public boolean throwSizeError = true;
		/**
		 * Buffers the size - 4 body bytes; getSize() sets the largest size accepted.
		 */
		public SizeReader reader = new SizeReader();
		
		/**
		 * Header is version and pad bytes then the 16-bit size, 4 bytes in all, as in the config
		 * descriptor.
		 */
		public short version;	//  version of this structure 
		public short pad;
		public int size;	//  descriptor size in bytes  
		/**
		 * Unsigned 16-bit version codes held in ints so values above 32767 stay positive.
		 */
		public int fwVersion;	//  Doppler FW version code 
		public int fpgaVersion;	//  Doppler FPGA version code 
		/**
		 * Each board string occupies a fixed 16-byte slot on the wire.
		 */
		public String digitalBoard = new String();	//  Digital board version 
		public String ifaceBoard = new String();	//  Interface board version 
		public String analogBoard = new String();	//  Analog board version 
		public String sensorBoard = new String();	//  sensor board version 
		/**
		 * Unsigned 32-bit on the wire, kept in a long so values above 2147483647 stay positive.
		 */
		public long serialNumber;
		/**
		 * Fixed 32-byte slot on the wire.
		 */
		public String instrumentName = new String();	//  instrument name 
		/**
		 * Single unsigned byte widened into a short.
		 */
		public short maxBeams;	//  maximum number of transducers 
		/**
		 * 19 trailing bytes that pad the layout to 128; round-tripped but never compared or
		 * exported.
		 */
		public short[] expansion = new short[ 19 ];
		/**
		* copy the entire structure
		*/
		public Object clone() {
			// The copy gets a fresh TypeIO and SizeReader, rebuilt strings and its own expansion
			// array; on CloneNotSupportedException null is returned after printing the trace.
			try {
				AD2CP_bbpInfo_t copy =(AD2CP_bbpInfo_t) super.clone();
				copy.typeIO = new TypeIO();
				copy.reader = new SizeReader();
				copy.digitalBoard = new String( this.digitalBoard );
				copy.ifaceBoard = new String( this.ifaceBoard );
				copy.analogBoard = new String( this.analogBoard );
				copy.sensorBoard = new String( this.sensorBoard );
				copy.instrumentName = new String( this.instrumentName );
				copy.expansion = this.expansion.clone();
				return copy;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		* Be able to read in that many bytes
		* @exception IOException for access and size errors, and if not enough data-fields
		*/
		public void read( DataInput instream ) throws IOException {
			
			
		// First of the two header bytes; the size field follows.
		version = typeIO.readUint8_t(instream);
		
			
		
		
			
		pad = typeIO.readUint8_t(instream);
		
			
		
		
			// size must be at least 4 (the header) and at most reader.getSize(). Only the below-4
			// case can pass without throwing, and only when throwSizeError is false.
			size = typeIO.readUint16_t( instream );
			if ( size < 4 ) {
			if ( throwSizeError )
			throw new java.io.IOException("Unrecognized descriptor format (size too small)");
			} else if ( size > reader.getSize())
			throw new IOException("Unrecognized descriptor format (size too large)");
			else
			reader.readIn(instream, size - 4);
			// Later field reads come from reader's buffer instead of the caller's stream.
			instream = reader.getInput();
			
		
		
			
		// Body starts with two unsigned 16-bit version codes.
		fwVersion = typeIO.readUint16_t(instream);
		
			
		
		
			
		fpgaVersion = typeIO.readUint16_t(instream);
		
			
		
		
		
		// Four 16-byte board strings are read back to back, 64 bytes together.
		digitalBoard = typeIO.readString(
				16,
				instream);
		
		
		
		
		ifaceBoard = typeIO.readString(
				16,
				instream);
		
		
		
		
		analogBoard = typeIO.readString(
				16,
				instream);
		
		
		
		
		sensorBoard = typeIO.readString(
				16,
				instream);
		
		
		
		
			
		// Read as unsigned 32-bit into a long.
		serialNumber = typeIO.readUint32_t(instream);
		
			
		
		
		
		// 32-byte name slot, the widest field before maxBeams and expansion.
		instrumentName = typeIO.readString(
				32,
				instream);
		
		
		
			
		maxBeams = typeIO.readUint8_t(instream);
		
			
		
		
		// Expansion closes the body: 2+2+64+4+32+1+19 = 124 bytes, and 4 header bytes + 124 = 128
		// = sizeOf.
		typeIO.readUint8_t(expansion, instream);
		
		

			// Extra bytes are dropped from reader's buffer. For example size 140 hands 136 bytes
			// to reader, the fields use 124, and 12 are skipped.
			if ( size > 128) instream.skipBytes( size - 128 ); /* skip the last remaining data */
			
		}
		/**
		* Be able to write out that many bytes
		* @exception IOException for access errors
		*/
		public void write( final DataOutput outstream ) throws IOException {
			
			
			// Emits exactly 128 bytes in read order.
			typeIO.writeUint8_t(version, outstream);
		
			
			
			typeIO.writeUint8_t(pad, outstream);
		
			
			// Forced to 128 and stored in the field, so extra bytes seen during read() are not
			// written back.
			size = 128;
			typeIO.writeUint16_t( size, outstream );
			
			
			// Body fields follow in the same order and widths as read().
			typeIO.writeUint16_t(fwVersion, outstream);
		
			
			
			typeIO.writeUint16_t(fpgaVersion, outstream);
		
			
			
			// Each board string is written into its 16-byte slot, mirroring readString.
			typeIO.writeString(digitalBoard, 16, outstream);
		
			
			
			typeIO.writeString(ifaceBoard, 16, outstream);
		
			
			
			typeIO.writeString(analogBoard, 16, outstream);
		
			
			
			typeIO.writeString(sensorBoard, 16, outstream);
		
			
			
			// Unsigned 32-bit write of the long value.
			typeIO.writeUint32_t(serialNumber, outstream);
		
			
			
			// 32-byte width matches the name slot in read().
			typeIO.writeString(instrumentName, 32, outstream);
		
			
			
			typeIO.writeUint8_t(maxBeams, outstream);
		
			
			
			// Expansion is written to complete the 128 bytes.
			typeIO.writeUint8_t(expansion, outstream);
		
		
			
		}
		
		/**
		* determine if comp has the same values as this structure
		* @param comp the structure to compare against
		* @return true/false for equality
		*/
		public boolean equiv(AD2CP_bbpInfo_t comp) {
			
			// Compares the nine identifying fields; version, pad, size and expansion are ignored.
			// Strings use equals(), so a null string on this side would throw.
			if ( this.fwVersion != comp.fwVersion ) return false;
			if ( this.fpgaVersion != comp.fpgaVersion ) return false;
			if ( !this.digitalBoard.equals( comp.digitalBoard ) ) return false;
			if ( !this.ifaceBoard.equals( comp.ifaceBoard ) ) return false;
			if ( !this.analogBoard.equals( comp.analogBoard ) ) return false;
			if ( !this.sensorBoard.equals( comp.sensorBoard ) ) return false;
			if ( this.serialNumber != comp.serialNumber ) return false;
			if ( !this.instrumentName.equals( comp.instrumentName ) ) return false;
			if ( this.maxBeams != comp.maxBeams ) return false;
			return true;
		}
		public void export( Export exp ) { export("", exp); }
		public void export( String baseName, Export exp ) {
		
			// Exports the same nine fields equiv() compares; serialNumber and instrumentName carry
			// empty unit and description.
			exp.write( this.fwVersion, baseName+"fwVersion", "", "Doppler FW version" );
			exp.write( this.fpgaVersion, baseName+"fpgaVersion", "", "Doppler FPGA version" );
			exp.write( this.digitalBoard, 16, baseName+"digitalBoard", "", "Digital board version" );
			exp.write( this.ifaceBoard, 16, baseName+"ifaceBoard", "", "Interface board version" );
			exp.write( this.analogBoard, 16, baseName+"analogBoard", "", "Analog board version" );
			exp.write( this.sensorBoard, 16, baseName+"sensorBoard", "", "Sensor board version" );
			exp.write( this.serialNumber, baseName+"serialNumber", "", "" );
			exp.write( this.instrumentName, 32, baseName+"instrumentName", "", "" );
			exp.write( this.maxBeams, baseName+"maxBeams", "", "Number of transducers" );
		} /* void export() */
		
		
	}
	/**
	* command header
	*/
	public static class AD2CP_commandHeader_t implements Cloneable {
		/**
		* size in bytes of AD2CPData.AD2CP_commandHeader_t
		*/
		public final int sizeOf = 10;
		
		/**
		 * TypeIO used by read() and write(); a clone gets its own.
		 */
		public TypeIO typeIO = new TypeIO();
		
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();
		
		/**
		 * Ten-byte header with no size field of its own: two single bytes, then four unsigned
		 * 16-bit values.
		 */
		public short sync;	//  sync pattern  
		public short hdrSize;	//  header size  
		/**
		 * Unsigned 16-bit values held in ints so 0..65535 stays positive.
		 */
		public int ID;	//  descriptor ID  
		public int dataSize;	//  data size  
		public int dataChecksum;	//  data checksum  
		public int hdrChecksum;	//  header checksum  
		/**
		* copy the entire structure
		*/
		public Object clone() {
			// Only TypeIO and SizeReader need replacing in the copy, since every other field is
			// primitive.
			try {
				AD2CP_commandHeader_t copy =(AD2CP_commandHeader_t) super.clone();
				copy.typeIO = new TypeIO();
				copy.reader = new SizeReader();
				return copy;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		* Be able to read in that many bytes
		* @exception IOException for access and size errors, and if not enough data-fields
		*/
		public void read( DataInput instream ) throws IOException {
			
			
		// Reads exactly 10 bytes straight from the caller's stream, with no size validation and no
		// buffering.
		sync = typeIO.readUint8_t(instream);
		
			
		
		
			
		hdrSize = typeIO.readUint8_t(instream);
		
			
		
		
			
		// 16-bit value held in an int.
		ID = typeIO.readUint16_t(instream);
		
			
		
		
			
		dataSize = typeIO.readUint16_t(instream);
		
			
		
		
			
		// Checksums are stored as read; this class neither computes nor checks them.
		dataChecksum = typeIO.readUint16_t(instream);
		
			
		
		
			
		hdrChecksum = typeIO.readUint16_t(instream);
		
			
		
		
			
		}
		/**
		* Be able to write out that many bytes
		* @exception IOException for access errors
		*/
		public void write( final DataOutput outstream ) throws IOException {
			
			
			// Emits the stored values unchanged. dataSize and both checksums go out as they are;
			// nothing here computes them.
			typeIO.writeUint8_t(sync, outstream);
		
			
			
			typeIO.writeUint8_t(hdrSize, outstream);
		
			
			
			typeIO.writeUint16_t(ID, outstream);
		
			
			
			typeIO.writeUint16_t(dataSize, outstream);
		
			
			
			typeIO.writeUint16_t(dataChecksum, outstream);
		
			
			
			typeIO.writeUint16_t(hdrChecksum, outstream);
		
			
			
		}
		
		/**
		* determine if comp has the same values as this structure
		* @param comp the structure to compare against
		* @return true/false for equality
		*/
		public boolean equiv(AD2CP_commandHeader_t comp) {
			
			// Every one of the six fields is compared, so this equivalence is full field equality.
			if ( this.sync != comp.sync ) return false;
			if ( this.hdrSize != comp.hdrSize ) return false;
			if ( this.ID != comp.ID ) return false;
			if ( this.dataSize != comp.dataSize ) return false;
			if ( this.dataChecksum != comp.dataChecksum ) return false;
			if ( this.hdrChecksum != comp.hdrChecksum ) return false;
			return true;
		}
		public void export( Export exp ) { export("", exp); }
		public void export( String baseName, Export exp ) {
		
			// Exports all six fields, each with empty unit and description.
			exp.write( this.sync, baseName+"sync", "", "" );
			exp.write( this.hdrSize, baseName+"hdrSize", "", "" );
			exp.write( this.ID, baseName+"ID", "", "" );
			exp.write( this.dataSize, baseName+"dataSize", "", "" );
			exp.write( this.dataChecksum, baseName+"dataChecksum", "", "" );
			exp.write( this.hdrChecksum, baseName+"hdrChecksum", "", "" );
		} /* void export() */
		
		
	}
	/**
	* current profile data record
	*/
	public static class AD2CP_currentProfileData_t implements Cloneable {
		/**
		* size in bytes of AD2CPData.AD2CP_currentProfileData_t
		*/
		public final int sizeOf = 50;
		
		/**
		 * TypeIO used by read() and write(); a clone gets its own.
		 */
		public TypeIO typeIO = new TypeIO();
		
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();
		
		/**
		 * Timestamp bytes arrive as minute, second, day, hour, year, month, not in calendar order,
		 * and read() and write() must keep that order.
		 */
		public short minute;	//  minute  
		public short second;	//  second  
		public short day;	//  day of month  
		public short hour;	//  hours  
		public short year;
		public short month;
		/**
		 * Unsigned 16-bit values held in ints from here through heading.
		 */
		public int milliseconds;
		public int error;
		public int battery;
		public int soundspeed;	//  sound speed  
		public int heading;
		/**
		 * Signed 16-bit value, read with readInt16_t into a short.
		 */
		public short pitch;	//  signed  
		public short roll;	//  signed  
		/**
		 * pressureMSB and pressureLSW are separate wire fields with status between them; they are
		 * stored and exported separately, never combined here.
		 */
		public short pressureMSB;
		public short status;
		public int pressureLSW;
		/**
		 * Signed 16-bit, read with readInt16_t.
		 */
		public short temperature;	//  signed  
		public int anaIn1;	//  analog input 1  
		public int anaIn2;	//  analog input 2  
		/**
		 * Single unsigned bytes widened into shorts.
		 */
		public short beams;	//  number of beams  
		public short cells;	//  number of cells  
		/**
		 * velLag2 holds signed 16-bit elements, while ampLag2 and corrLag2 hold single unsigned
		 * bytes; each array has 3 entries.
		 */
		public short[] velLag2 = new short[ 3 ];
		public short[] ampLag2 = new short[ 3 ];
		public short[] corrLag2 = new short[ 3 ];
		/**
		 * Three signed 16-bit elements that close the 50-byte record; round-tripped but not
		 * compared or exported.
		 */
		public short[] spare = new short[ 3 ];	//  reserved for future  
		/**
		* copy the entire structure
		*/
		public Object clone() {
			// All four arrays are cloned so the copy's profile values do not alias the original's.
			try {
				AD2CP_currentProfileData_t copy =(AD2CP_currentProfileData_t) super.clone();
				copy.typeIO = new TypeIO();
				copy.reader = new SizeReader();
				copy.velLag2 = this.velLag2.clone();
				copy.ampLag2 = this.ampLag2.clone();
				copy.corrLag2 = this.corrLag2.clone();
				copy.spare = this.spare.clone();
				return copy;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		* Be able to read in that many bytes
		* @exception IOException for access and size errors, and if not enough data-fields
		*/
		public void read( DataInput instream ) throws IOException {
			
			
		// Fixed 50-byte record read directly from the caller's stream; no size field is read or
		// checked.
		minute = typeIO.readUint8_t(instream);
		
			
		
		
			
		second = typeIO.readUint8_t(instream);
		
			
		
		
			
		day = typeIO.readUint8_t(instream);
		
			
		
		
			
		hour = typeIO.readUint8_t(instream);
		
			
		
		
			
		year = typeIO.readUint8_t(instream);
		
			
		
		
			
		month = typeIO.readUint8_t(instream);
		
			
		
		
			
		milliseconds = typeIO.readUint16_t(instream);
		
			
		
		
			
		error = typeIO.readUint16_t(instream);
		
			
		
		
			
		battery = typeIO.readUint16_t(instream);
		
			
		
		
			
		soundspeed = typeIO.readUint16_t(instream);
		
			
		
		
			
		heading = typeIO.readUint16_t(instream);
		
			
		
		
			
		// Pitch and roll are signed 16-bit, read with readInt16_t.
		pitch = typeIO.readInt16_t(instream);
		
			
		
		
			
		roll = typeIO.readInt16_t(instream);
		
			
		
		
			
		pressureMSB = typeIO.readUint8_t(instream);
		
			
		
		
			
		status = typeIO.readUint8_t(instream);
		
			
		
		
			
		// Unsigned 16-bit, separate from the one-byte pressureMSB read earlier.
		pressureLSW = typeIO.readUint16_t(instream);
		
			
		
		
			
		temperature = typeIO.readInt16_t(instream);
		
			
		
		
			
		anaIn1 = typeIO.readUint16_t(instream);
		
			
		
		
			
		anaIn2 = typeIO.readUint16_t(instream);
		
			
		
		
			
		beams = typeIO.readUint8_t(instream);
		
			
		
		
			
		cells = typeIO.readUint8_t(instream);
		
			
		
		
		// The arrays are filled in place. Element widths of 2, 1, 1 and 2 bytes over 3 entries
		// each give 6+3+3+6 = 18 bytes, completing 32 + 18 = 50.
		typeIO.readInt16_t(velLag2, instream);
		
		
			
		typeIO.readUint8_t(ampLag2, instream);
		
			
		
		
			
		typeIO.readUint8_t(corrLag2, instream);
		
			
		
		
		typeIO.readInt16_t(spare, instream);
		
		
			
		}
		/**
		* Be able to write out that many bytes
		* @exception IOException for access errors
		*/
		public void write( final DataOutput outstream ) throws IOException {
			
			
			// Writes the same 50 bytes in read order, starting with the six timestamp bytes.
			typeIO.writeUint8_t(minute, outstream);
		
			
			
			typeIO.writeUint8_t(second, outstream);
		
			
			
			typeIO.writeUint8_t(day, outstream);
		
			
			
			typeIO.writeUint8_t(hour, outstream);
		
			
			
			typeIO.writeUint8_t(year, outstream);
		
			
			
			typeIO.writeUint8_t(month, outstream);
		
			
			
			typeIO.writeUint16_t(milliseconds, outstream);
		
			
			
			typeIO.writeUint16_t(error, outstream);
		
			
			
			typeIO.writeUint16_t(battery, outstream);
		
			
			
			typeIO.writeUint16_t(soundspeed, outstream);
		
			
			
			typeIO.writeUint16_t(heading, outstream);
		
			
			
			typeIO.writeInt16_t(pitch, outstream);
		
			
			
			typeIO.writeInt16_t(roll, outstream);
		
			
			
			typeIO.writeUint8_t(pressureMSB, outstream);
		
			
			
			typeIO.writeUint8_t(status, outstream);
		
			
			
			typeIO.writeUint16_t(pressureLSW, outstream);
		
			
			
			typeIO.writeInt16_t(temperature, outstream);
		
			
			
			typeIO.writeUint16_t(anaIn1, outstream);
		
			
			
			typeIO.writeUint16_t(anaIn2, outstream);
		
			
			
			typeIO.writeUint8_t(beams, outstream);
		
			
			
			typeIO.writeUint8_t(cells, outstream);
		
			
			
			// Array writes mirror the array reads: signed 16-bit for velLag2 and spare, single
			// bytes for ampLag2 and corrLag2.
			typeIO.writeInt16_t(velLag2, outstream);
		
			
			
			typeIO.writeUint8_t(ampLag2, outstream);
		
			
			
			typeIO.writeUint8_t(corrLag2, outstream);
		
			
			
			typeIO.writeInt16_t(spare, outstream);
		
		
			
		}
		
		/**
		* determine if comp has the same values as this structure
		* @param comp the structure to compare against
		* @return true/false for equality
		*/
		public boolean equiv(AD2CP_currentProfileData_t comp) {
			
			// Compares every field except spare. Arrays use Arrays.equals, which requires equal
			// length and equal elements in order.
			if ( this.minute != comp.minute ) return false;
			if ( this.second != comp.second ) return false;
			if ( this.day != comp.day ) return false;
			if ( this.hour != comp.hour ) return false;
			if ( this.year != comp.year ) return false;
			if ( this.month != comp.month ) return false;
			if ( this.milliseconds != comp.milliseconds ) return false;
			if ( this.error != comp.error ) return false;
			if ( this.battery != comp.battery ) return false;
			if ( this.soundspeed != comp.soundspeed ) return false;
			if ( this.heading != comp.heading ) return false;
			if ( this.pitch != comp.pitch ) return false;
			if ( this.roll != comp.roll ) return false;
			if ( this.pressureMSB != comp.pressureMSB ) return false;
			if ( this.status != comp.status ) return false;
			if ( this.pressureLSW != comp.pressureLSW ) return false;
			if ( this.temperature != comp.temperature ) return false;
			if ( this.anaIn1 != comp.anaIn1 ) return false;
			if ( this.anaIn2 != comp.anaIn2 ) return false;
			if ( this.beams != comp.beams ) return false;
			if ( this.cells != comp.cells ) return false;
			if ( !Arrays.equals( this.velLag2, comp.velLag2 ) ) return false;
			if ( !Arrays.equals( this.ampLag2, comp.ampLag2 ) ) return false;
			if ( !Arrays.equals( this.corrLag2, comp.corrLag2 ) ) return false;
			return true;
		}
		public void export( Export exp ) { export("", exp); }
		public void export( String baseName, Export exp ) {
		
			// Exports the same fields equiv() compares, all with empty unit and description;
			// arrays are passed whole.
			exp.write( this.minute, baseName+"minute", "", "" );
			exp.write( this.second, baseName+"second", "", "" );
			exp.write( this.day, baseName+"day", "", "" );
			exp.write( this.hour, baseName+"hour", "", "" );
			exp.write( this.year, baseName+"year", "", "" );
			exp.write( this.month, baseName+"month", "", "" );
			exp.write( this.milliseconds, baseName+"milliseconds", "", "" );
			exp.write( this.error, baseName+"error", "", "" );
			exp.write( this.battery, baseName+"battery", "", "" );
			exp.write( this.soundspeed, baseName+"soundspeed", "", "" );
			exp.write( this.heading, baseName+"heading", "", "" );
			exp.write( this.pitch, baseName+"pitch", "", "" );
			exp.write( this.roll, baseName+"roll", "", "" );
			exp.write( this.pressureMSB, baseName+"pressureMSB", "", "" );
			exp.write( this.status, baseName+"status", "", "" );
			exp.write( this.pressureLSW, baseName+"pressureLSW", "", "" );
			exp.write( this.temperature, baseName+"temperature", "", "" );
			exp.write( this.anaIn1, baseName+"anaIn1", "", "" );
			exp.write( this.anaIn2, baseName+"anaIn2", "", "" );
			exp.write( this.beams, baseName+"beams", "", "" );
			exp.write( this.cells, baseName+"cells", "", "" );
			exp.write( this.velLag2, baseName+"velLag2", "", "" );
			exp.write( this.ampLag2, baseName+"ampLag2", "", "" );
			exp.write( this.corrLag2, baseName+"corrLag2", "", "" );
		} /* void export() */
		
		
	}
	/**
	* UoE data record header
	*/
	public static class AD2CP_DataFormatUoE_t implements Cloneable {
		/**
		* size in bytes of AD2CPData.AD2CP_DataFormatUoE_t
		*/
		public final int sizeOf = 40;
		
		/**
		 * TypeIO used by read() and write(); a clone gets its own.
		 */
		public TypeIO typeIO = new TypeIO();
		
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();
		
		/**
		 * Eight single bytes open the record: version, sensors, then six date and time bytes.
		 */
		public short version;
		public short sensors;
		public short year;
		public short month;
		public short day;
		public short hour;
		public short minute;
		public short seconds;
		/**
		 * Unsigned 16-bit held in an int.
		 */
		public int microSeconds100;
		public int soundSpeed;
		public short temperature;
		/**
		 * Unsigned 32-bit held in a long.
		 */
		public long pressure;
		public int heading;
		public short pitch;
		public short roll;
		public int error;
		public int status;
		/**
		 * A single unsigned 16-bit value; nothing here splits it into parts.
		 */
		public int beams_cy_cells;
		public int cellSize;
		public int blanking;
		public int velocityRange;
		/**
		 * Signed byte read with readInt8_t, so negative values keep their sign.
		 */
		public byte velocityScaling;
		public int battery;
		/**
		 * Closing pad byte; round-tripped but never compared or exported.
		 */
		public short pad;
		/**
		* copy the entire structure
		*/
		public Object clone() {
			// Only TypeIO and SizeReader are replaced, since this record has no arrays or strings.
			try {
				AD2CP_DataFormatUoE_t copy =(AD2CP_DataFormatUoE_t) super.clone();
				copy.typeIO = new TypeIO();
				copy.reader = new SizeReader();
				return copy;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		* Be able to read in that many bytes
		* @exception IOException for access and size errors, and if not enough data-fields
		*/
		public void read( DataInput instream ) throws IOException {
			
			
		// Fixed 40-byte record read straight from the caller's stream: 8 single bytes, then 16-
		// and 32-bit values, a signed scaling byte, battery and one pad byte.
		version = typeIO.readUint8_t(instream);
		
			
		
		
			
		sensors = typeIO.readUint8_t(instream);
		
			
		
		
			
		year = typeIO.readUint8_t(instream);
		
			
		
		
			
		month = typeIO.readUint8_t(instream);
		
			
		
		
			
		day = typeIO.readUint8_t(instream);
		
			
		
		
			
		hour = typeIO.readUint8_t(instream);
		
			
		
		
			
		minute = typeIO.readUint8_t(instream);
		
			
		
		
			
		seconds = typeIO.readUint8_t(instream);
		
			
		
		
		
		// Unsigned 16-bit values; bytes 8 to 11 of the record.
		microSeconds100 = typeIO.readUint16_t( instream );
		
			
		
		
		
		soundSpeed = typeIO.readUint16_t( instream );
		
			
		
		
			
		// Signed 16-bit temperature, read with readInt16_t.
		temperature = typeIO.readInt16_t(instream);
		
			
		
		
			
		// Four-byte unsigned pressure, bytes 14 to 17.
		pressure = typeIO.readUint32_t(instream);
		
			
		
		
			
		heading = typeIO.readUint16_t(instream);
		
			
		
		
			
		// Pitch and roll are signed 16-bit.
		pitch = typeIO.readInt16_t(instream);
		
			
		
		
			
		roll = typeIO.readInt16_t(instream);
		
			
		
		
			
		// Error and status are 16 bits wide in this record.
		error = typeIO.readUint16_t(instream);
		
			
		
		
			
		status = typeIO.readUint16_t(instream);
		
			
		
		
			
		beams_cy_cells = typeIO.readUint16_t(instream);
		
			
		
		
		
		// Three unsigned 16-bit geometry values, bytes 30 to 35.
		cellSize = typeIO.readUint16_t( instream );
		
			
		
		
		
		blanking = typeIO.readUint16_t( instream );
		
			
		
		
		
		velocityRange = typeIO.readUint16_t( instream );
		
			
		
		
			
		// The only signed single byte here; widened to byte without losing its sign.
		velocityScaling = typeIO.readInt8_t(instream);
		
			
		
		
			
		battery = typeIO.readUint16_t(instream);
		
			
		
		
			
		// Final pad byte brings the count to sizeOf 40.
		pad = typeIO.readUint8_t(instream);
		
			
		
		
			
		}
		/**
		* Be able to write out that many bytes
		* @exception IOException for access errors
		*/
		public void write( final DataOutput outstream ) throws IOException {
			
			
			// Writes the 40 bytes in read order, pad included.
			typeIO.writeUint8_t(version, outstream);
		
			
			
			typeIO.writeUint8_t(sensors, outstream);
		
			
			
			typeIO.writeUint8_t(year, outstream);
		
			
			
			typeIO.writeUint8_t(month, outstream);
		
			
			
			typeIO.writeUint8_t(day, outstream);
		
			
			
			typeIO.writeUint8_t(hour, outstream);
		
			
			
			typeIO.writeUint8_t(minute, outstream);
		
			
			
			typeIO.writeUint8_t(seconds, outstream);
		
			
			
			typeIO.writeUint16_t( microSeconds100, outstream );
		
			
			
			typeIO.writeUint16_t( soundSpeed, outstream );
		
			
			
			// Signed 16-bit, paired with readInt16_t.
			typeIO.writeInt16_t(temperature, outstream);
		
			
			
			typeIO.writeUint32_t(pressure, outstream);
		
			
			
			typeIO.writeUint16_t(heading, outstream);
		
			
			
			typeIO.writeInt16_t(pitch, outstream);
		
			
			
			typeIO.writeInt16_t(roll, outstream);
		
			
			
			typeIO.writeUint16_t(error, outstream);
		
			
			
			typeIO.writeUint16_t(status, outstream);
		
			
			
			typeIO.writeUint16_t(beams_cy_cells, outstream);
		
			
			
			typeIO.writeUint16_t( cellSize, outstream );
		
			
			
			typeIO.writeUint16_t( blanking, outstream );
		
			
			
			typeIO.writeUint16_t( velocityRange, outstream );
		
			
			
			// Signed byte, paired with readInt8_t.
			typeIO.writeInt8_t(velocityScaling, outstream);
		
			
			
			typeIO.writeUint16_t(battery, outstream);
		
			
			
			typeIO.writeUint8_t(pad, outstream);
		
			
			
		}
		
		/**
		* determine if comp has the same values as this structure
		* @param comp the structure to compare against
		* @return true/false for equality
		*/
		public boolean equiv(AD2CP_DataFormatUoE_t comp) {
			
			// Compares everything except version and pad.
			if ( this.sensors != comp.sensors ) return false;
			if ( this.year != comp.year ) return false;
			if ( this.month != comp.month ) return false;
			if ( this.day != comp.day ) return false;
			if ( this.hour != comp.hour ) return false;
			if ( this.minute != comp.minute ) return false;
			if ( this.seconds != comp.seconds ) return false;
			if ( this.microSeconds100 != comp.microSeconds100 ) return false;
			if ( this.soundSpeed != comp.soundSpeed ) return false;
			if ( this.temperature != comp.temperature ) return false;
			if ( this.pressure != comp.pressure ) return false;
			if ( this.heading != comp.heading ) return false;
			if ( this.pitch != comp.pitch ) return false;
			if ( this.roll != comp.roll ) return false;
			if ( this.error != comp.error ) return false;
			if ( this.status != comp.status ) return false;
			if ( this.beams_cy_cells != comp.beams_cy_cells ) return false;
			if ( this.cellSize != comp.cellSize ) return false;
			if ( this.blanking != comp.blanking ) return false;
			if ( this.velocityRange != comp.velocityRange ) return false;
			if ( this.velocityScaling != comp.velocityScaling ) return false;
			if ( this.battery != comp.battery ) return false;
			return true;
		}
		public void export( Export exp ) { export("", exp); }
		public void export( String baseName, Export exp ) {
		
			// Exports the same fields equiv() compares, all with empty unit and description.
			exp.write( this.sensors, baseName+"sensors", "", "" );
			exp.write( this.year, baseName+"year", "", "" );
			exp.write( this.month, baseName+"month", "", "" );
			exp.write( this.day, baseName+"day", "", "" );
			exp.write( this.hour, baseName+"hour", "", "" );
			exp.write( this.minute, baseName+"minute", "", "" );
			exp.write( this.seconds, baseName+"seconds", "", "" );
			exp.write( this.microSeconds100, baseName+"microSeconds100", "", "" );
			exp.write( this.soundSpeed, baseName+"soundSpeed", "", "" );
			exp.write( this.temperature, baseName+"temperature", "", "" );
			exp.write( this.pressure, baseName+"pressure", "", "" );
			exp.write( this.heading, baseName+"heading", "", "" );
			exp.write( this.pitch, baseName+"pitch", "", "" );
			exp.write( this.roll, baseName+"roll", "", "" );
			exp.write( this.error, baseName+"error", "", "" );
			exp.write( this.status, baseName+"status", "", "" );
			exp.write( this.beams_cy_cells, baseName+"beams_cy_cells", "", "" );
			exp.write( this.cellSize, baseName+"cellSize", "", "" );
			exp.write( this.blanking, baseName+"blanking", "", "" );
			exp.write( this.velocityRange, baseName+"velocityRange", "", "" );
			exp.write( this.velocityScaling, baseName+"velocityScaling", "", "" );
			exp.write( this.battery, baseName+"battery", "", "" );
		} /* void export() */
		
		
	}
	/**
	* The DataFormat family = velocity/amp/corr data (ADCP/ADV) 
	*/
	public static class AD2CP_DataFormat2_t implements Cloneable {
		/**
		* size in bytes of AD2CPData.AD2CP_DataFormat2_t
		*/
		public final int sizeOf = 68;
		
		/**
		 * TypeIO used by read() and write(); a clone gets its own.
		 */
		public TypeIO typeIO = new TypeIO();
		
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();
		
		/**
		 * Single unsigned byte; not compared or exported.
		 */
		public short version;
		/**
		 * Stored, compared and exported, but this class does not use it to move to the data.
		 */
		public short offsetOfData;	//  from start of the di to start of the data 
		/**
		 * In this layout serialNumber comes before headconfig. DataFormat3 and BottomTrackFormat1
		 * swap the two, so the layouts are not interchangeable.
		 */
		public long serialNumber;
		public int headconfig;
		public short year;
		public short month;
		public short day;
		public short hour;
		public short minute;
		public short seconds;
		public int microSeconds100;
		public int soundSpeed;
		public short temperature;
		public long pressure;
		public int heading;
		public short pitch;
		public short roll;
		/**
		 * Error and status are 16-bit here, while the 76-byte layouts carry them as 32-bit at the
		 * end.
		 */
		public int error;
		public int status;
		public int beams_cy_cells;
		public int cellSize;
		public int blanking;
		public int velocityRange;
		public int battery;
		/**
		 * Both triples are signed 16-bit on the wire, 6 bytes each.
		 */
		public short[] magnHxHyHz = new short[ 3 ];	//  HxHyHz magnetometer 
		public short[] accl3D = new short[ 3 ];	//  x,y,z accelerometer components 
		public int ambVelocity;
		public int DataSetDescription;
		public int transmitEnergy;	//  power output 
		public byte velocityScaling;
		public byte powerLevel;
		/**
		 * The closing 4 bytes are held as a string; round-tripped but never compared or exported.
		 */
		public String pad = new String();
		/**
		* copy the entire structure
		*/
		public Object clone() {
			// Clones both triples and rebuilds pad so the copy's vectors are independent.
			try {
				AD2CP_DataFormat2_t copy =(AD2CP_DataFormat2_t) super.clone();
				copy.typeIO = new TypeIO();
				copy.reader = new SizeReader();
				copy.magnHxHyHz = this.magnHxHyHz.clone();
				copy.accl3D = this.accl3D.clone();
				copy.pad = new String( this.pad );
				return copy;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		* Be able to read in that many bytes
		* @exception IOException for access and size errors, and if not enough data-fields
		*/
		public void read( DataInput instream ) throws IOException {
			
			
		// Fixed 68-byte record read directly from the caller's stream with no size check.
		version = typeIO.readUint8_t(instream);
		
			
		
		
			
		offsetOfData = typeIO.readUint8_t(instream);
		
			
		
		
			
		// Unsigned 32-bit serial, read before headconfig in this format.
		serialNumber = typeIO.readUint32_t(instream);
		
			
		
		
			
		headconfig = typeIO.readUint16_t(instream);
		
			
		
		
			
		year = typeIO.readUint8_t(instream);
		
			
		
		
			
		month = typeIO.readUint8_t(instream);
		
			
		
		
			
		day = typeIO.readUint8_t(instream);
		
			
		
		
			
		hour = typeIO.readUint8_t(instream);
		
			
		
		
			
		minute = typeIO.readUint8_t(instream);
		
			
		
		
			
		seconds = typeIO.readUint8_t(instream);
		
			
		
		
		
		// Unsigned 16-bit values, bytes 14 to 17 of the record.
		microSeconds100 = typeIO.readUint16_t( instream );
		
			
		
		
		
		soundSpeed = typeIO.readUint16_t( instream );
		
			
		
		
			
		temperature = typeIO.readInt16_t(instream);
		
			
		
		
			
		// Four-byte unsigned pressure into a long.
		pressure = typeIO.readUint32_t(instream);
		
			
		
		
			
		heading = typeIO.readUint16_t(instream);
		
			
		
		
			
		pitch = typeIO.readInt16_t(instream);
		
			
		
		
			
		roll = typeIO.readInt16_t(instream);
		
			
		
		
			
		// Two unsigned 16-bit words, bytes 30 to 33.
		error = typeIO.readUint16_t(instream);
		
			
		
		
			
		status = typeIO.readUint16_t(instream);
		
			
		
		
			
		beams_cy_cells = typeIO.readUint16_t(instream);
		
			
		
		
		
		cellSize = typeIO.readUint16_t( instream );
		
			
		
		
		
		blanking = typeIO.readUint16_t( instream );
		
			
		
		
		
		velocityRange = typeIO.readUint16_t( instream );
		
			
		
		
			
		battery = typeIO.readUint16_t(instream);
		
			
		
		
		// Magnetometer then accelerometer, signed 16-bit each, 12 bytes together, bytes 44 to 55.
		typeIO.readInt16_t(magnHxHyHz, instream);
		
		
		typeIO.readInt16_t(accl3D, instream);
		
		
			
		ambVelocity = typeIO.readUint16_t(instream);
		
			
		
		
			
		// DataSetDescription is stored as an unsigned 16-bit value and not interpreted here.
		DataSetDescription = typeIO.readUint16_t(instream);
		
			
		
		
			
		transmitEnergy = typeIO.readUint16_t(instream);
		
			
		
		
			
		// Two signed bytes, velocityScaling then powerLevel.
		velocityScaling = typeIO.readInt8_t(instream);
		
			
		
		
			
		powerLevel = typeIO.readInt8_t(instream);
		
			
		
		
		
		// Last 4 bytes, read as a string: 64 + 4 = 68 = sizeOf.
		pad = typeIO.readString(
				4,
				instream);
		
		
		
			
		}
		/**
		* Be able to write out that many bytes
		* @exception IOException for access errors
		*/
		public void write( final DataOutput outstream ) throws IOException {
			
			
			// Writes the 68 bytes in read order; the serial number comes before headconfig.
			typeIO.writeUint8_t(version, outstream);
		
			
			
			typeIO.writeUint8_t(offsetOfData, outstream);
		
			
			
			typeIO.writeUint32_t(serialNumber, outstream);
		
			
			
			typeIO.writeUint16_t(headconfig, outstream);
		
			
			
			typeIO.writeUint8_t(year, outstream);
		
			
			
			typeIO.writeUint8_t(month, outstream);
		
			
			
			typeIO.writeUint8_t(day, outstream);
		
			
			
			typeIO.writeUint8_t(hour, outstream);
		
			
			
			typeIO.writeUint8_t(minute, outstream);
		
			
			
			typeIO.writeUint8_t(seconds, outstream);
		
			
			
			typeIO.writeUint16_t( microSeconds100, outstream );
		
			
			
			typeIO.writeUint16_t( soundSpeed, outstream );
		
			
			
			typeIO.writeInt16_t(temperature, outstream);
		
			
			
			typeIO.writeUint32_t(pressure, outstream);
		
			
			
			typeIO.writeUint16_t(heading, outstream);
		
			
			
			typeIO.writeInt16_t(pitch, outstream);
		
			
			
			typeIO.writeInt16_t(roll, outstream);
		
			
			
			typeIO.writeUint16_t(error, outstream);
		
			
			
			typeIO.writeUint16_t(status, outstream);
		
			
			
			typeIO.writeUint16_t(beams_cy_cells, outstream);
		
			
			
			typeIO.writeUint16_t( cellSize, outstream );
		
			
			
			typeIO.writeUint16_t( blanking, outstream );
		
			
			
			typeIO.writeUint16_t( velocityRange, outstream );
		
			
			
			typeIO.writeUint16_t(battery, outstream);
		
			
			
			// Signed 16-bit triples, mirroring readInt16_t.
			typeIO.writeInt16_t(magnHxHyHz, outstream);
		
			
			
			typeIO.writeInt16_t(accl3D, outstream);
		
			
			
			typeIO.writeUint16_t(ambVelocity, outstream);
		
			
			
			typeIO.writeUint16_t(DataSetDescription, outstream);
		
			
			
			typeIO.writeUint16_t(transmitEnergy, outstream);
		
			
			
			typeIO.writeInt8_t(velocityScaling, outstream);
		
			
			
			typeIO.writeInt8_t(powerLevel, outstream);
		
			
			
			// Width 4 keeps the record at 68 bytes.
			typeIO.writeString(pad, 4, outstream);
		
			
			
		}
		
		/**
		* determine if comp has the same values as this structure
		* @param comp the structure to compare against
		* @return true/false for equality
		*/
		public boolean equiv(AD2CP_DataFormat2_t comp) {
			
			// Compares every field except version and pad.
			if ( this.offsetOfData != comp.offsetOfData ) return false;
			if ( this.serialNumber != comp.serialNumber ) return false;
			if ( this.headconfig != comp.headconfig ) return false;
			if ( this.year != comp.year ) return false;
			if ( this.month != comp.month ) return false;
			if ( this.day != comp.day ) return false;
			if ( this.hour != comp.hour ) return false;
			if ( this.minute != comp.minute ) return false;
			if ( this.seconds != comp.seconds ) return false;
			if ( this.microSeconds100 != comp.microSeconds100 ) return false;
			if ( this.soundSpeed != comp.soundSpeed ) return false;
			if ( this.temperature != comp.temperature ) return false;
			if ( this.pressure != comp.pressure ) return false;
			if ( this.heading != comp.heading ) return false;
			if ( this.pitch != comp.pitch ) return false;
			if ( this.roll != comp.roll ) return false;
			if ( this.error != comp.error ) return false;
			if ( this.status != comp.status ) return false;
			if ( this.beams_cy_cells != comp.beams_cy_cells ) return false;
			if ( this.cellSize != comp.cellSize ) return false;
			if ( this.blanking != comp.blanking ) return false;
			if ( this.velocityRange != comp.velocityRange ) return false;
			if ( this.battery != comp.battery ) return false;
			if ( !Arrays.equals( this.magnHxHyHz, comp.magnHxHyHz ) ) return false;
			if ( !Arrays.equals( this.accl3D, comp.accl3D ) ) return false;
			if ( this.ambVelocity != comp.ambVelocity ) return false;
			if ( this.DataSetDescription != comp.DataSetDescription ) return false;
			if ( this.transmitEnergy != comp.transmitEnergy ) return false;
			if ( this.velocityScaling != comp.velocityScaling ) return false;
			if ( this.powerLevel != comp.powerLevel ) return false;
			return true;
		}
		public void export( Export exp ) { export("", exp); }
		public void export( String baseName, Export exp ) {
		
			// Exports the same fields equiv() compares, all with empty unit and description.
			exp.write( this.offsetOfData, baseName+"offsetOfData", "", "" );
			exp.write( this.serialNumber, baseName+"serialNumber", "", "" );
			exp.write( this.headconfig, baseName+"headconfig", "", "" );
			exp.write( this.year, baseName+"year", "", "" );
			exp.write( this.month, baseName+"month", "", "" );
			exp.write( this.day, baseName+"day", "", "" );
			exp.write( this.hour, baseName+"hour", "", "" );
			exp.write( this.minute, baseName+"minute", "", "" );
			exp.write( this.seconds, baseName+"seconds", "", "" );
			exp.write( this.microSeconds100, baseName+"microSeconds100", "", "" );
			exp.write( this.soundSpeed, baseName+"soundSpeed", "", "" );
			exp.write( this.temperature, baseName+"temperature", "", "" );
			exp.write( this.pressure, baseName+"pressure", "", "" );
			exp.write( this.heading, baseName+"heading", "", "" );
			exp.write( this.pitch, baseName+"pitch", "", "" );
			exp.write( this.roll, baseName+"roll", "", "" );
			exp.write( this.error, baseName+"error", "", "" );
			exp.write( this.status, baseName+"status", "", "" );
			exp.write( this.beams_cy_cells, baseName+"beams_cy_cells", "", "" );
			exp.write( this.cellSize, baseName+"cellSize", "", "" );
			exp.write( this.blanking, baseName+"blanking", "", "" );
			exp.write( this.velocityRange, baseName+"velocityRange", "", "" );
			exp.write( this.battery, baseName+"battery", "", "" );
			exp.write( this.magnHxHyHz, baseName+"magnHxHyHz", "", "" );
			exp.write( this.accl3D, baseName+"accl3D", "", "" );
			exp.write( this.ambVelocity, baseName+"ambVelocity", "", "" );
			exp.write( this.DataSetDescription, baseName+"DataSetDescription", "", "" );
			exp.write( this.transmitEnergy, baseName+"transmitEnergy", "", "" );
			exp.write( this.velocityScaling, baseName+"velocityScaling", "", "" );
			exp.write( this.powerLevel, baseName+"powerLevel", "", "" );
		} /* void export() */
		
		
	}
	/**
	* The DataFormat family = velocity/amp/corr data (ADCP/ADV) 
	*/
	public static class AD2CP_DataFormat3_t implements Cloneable {
		/**
		* size in bytes of AD2CPData.AD2CP_DataFormat3_t
		*/
		public final int sizeOf = 76;
		
		/**
		 * TypeIO used by read() and write(); a clone gets its own.
		 */
		public TypeIO typeIO = new TypeIO();
		
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();
		
		/**
		 * Single unsigned byte; not compared or exported.
		 */
		public short version;
		public short offsetOfData;	//  from start of the di to start of the data 
		/**
		 * headconfig comes before serialNumber here, the reverse of DataFormat2.
		 */
		public int headconfig;
		public long serialNumber;
		public short year;
		public short month;
		public short day;
		public short hour;
		public short minute;
		public short seconds;
		public int microSeconds100;
		public int soundSpeed;
		public short temperature;
		public long pressure;
		public int heading;
		public short pitch;
		public short roll;
		/**
		 * Unlike DataFormat2, no 16-bit error or status sits before this field; both appear at the
		 * end as 32-bit values.
		 */
		public int beams_cy_cells;
		public int cellSize;
		public int blanking;
		public int velocityRange;
		public int battery;
		public short[] magnHxHyHz = new short[ 3 ];	//  HxHyHz magnetometer 
		public short[] accl3D = new short[ 3 ];	//  x,y,z accelerometer components 
		public int ambVelocity;
		public int DataSetDescription;
		public int transmitEnergy;	//  power output 
		public byte velocityScaling;
		public byte powerLevel;
		/**
		 * Two signed 16-bit temperatures appended after powerLevel.
		 */
		public short magnTemperature;	//  magnetometer temperature 
		public short rtcTemperature;	//  RTC temperature 
		/**
		 * Unsigned 32-bit values held in longs so the top bit does not make them negative.
		 */
		public long error;	//  error flags 
		public long status;	//  status flags 
		public long ensembleCounter;	//  ensemble counter 
		/**
		* copy the entire structure
		*/
		public Object clone() {
			// Clones both triples; all other fields are primitive.
			try {
				AD2CP_DataFormat3_t copy =(AD2CP_DataFormat3_t) super.clone();
				copy.typeIO = new TypeIO();
				copy.reader = new SizeReader();
				copy.magnHxHyHz = this.magnHxHyHz.clone();
				copy.accl3D = this.accl3D.clone();
				return copy;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		* Be able to read in that many bytes
		* @exception IOException for access and size errors, and if not enough data-fields
		*/
		public void read( DataInput instream ) throws IOException {
			
			
		// Fixed 76-byte record read directly from the caller's stream. 60 bytes match
		// DataFormat2's fields minus error, status and pad, then 4 bytes of temperatures and 12
		// bytes of 32-bit words follow.
		version = typeIO.readUint8_t(instream);
		
			
		
		
			
		offsetOfData = typeIO.readUint8_t(instream);
		
			
		
		
			
		// headconfig is read before serialNumber in this format.
		headconfig = typeIO.readUint16_t(instream);
		
			
		
		
			
		serialNumber = typeIO.readUint32_t(instream);
		
			
		
		
			
		year = typeIO.readUint8_t(instream);
		
			
		
		
			
		month = typeIO.readUint8_t(instream);
		
			
		
		
			
		day = typeIO.readUint8_t(instream);
		
			
		
		
			
		hour = typeIO.readUint8_t(instream);
		
			
		
		
			
		minute = typeIO.readUint8_t(instream);
		
			
		
		
			
		seconds = typeIO.readUint8_t(instream);
		
			
		
		
		
		microSeconds100 = typeIO.readUint16_t( instream );
		
			
		
		
		
		soundSpeed = typeIO.readUint16_t( instream );
		
			
		
		
			
		// Signed 16-bit temperature.
		temperature = typeIO.readInt16_t(instream);
		
			
		
		
			
		pressure = typeIO.readUint32_t(instream);
		
			
		
		
			
		heading = typeIO.readUint16_t(instream);
		
			
		
		
			
		pitch = typeIO.readInt16_t(instream);
		
			
		
		
			
		roll = typeIO.readInt16_t(instream);
		
			
		
		
			
		// Without the 16-bit error and status words, beams_cy_cells follows roll directly.
		beams_cy_cells = typeIO.readUint16_t(instream);
		
			
		
		
		
		cellSize = typeIO.readUint16_t( instream );
		
			
		
		
		
		blanking = typeIO.readUint16_t( instream );
		
			
		
		
		
		velocityRange = typeIO.readUint16_t( instream );
		
			
		
		
			
		battery = typeIO.readUint16_t(instream);
		
			
		
		
		// Signed 16-bit magnetometer and accelerometer triples, 12 bytes.
		typeIO.readInt16_t(magnHxHyHz, instream);
		
		
		typeIO.readInt16_t(accl3D, instream);
		
		
			
		ambVelocity = typeIO.readUint16_t(instream);
		
			
		
		
			
		DataSetDescription = typeIO.readUint16_t(instream);
		
			
		
		
			
		transmitEnergy = typeIO.readUint16_t(instream);
		
			
		
		
			
		// Two signed bytes, velocityScaling then powerLevel.
		velocityScaling = typeIO.readInt8_t(instream);
		
			
		
		
			
		powerLevel = typeIO.readInt8_t(instream);
		
			
		
		
			
		// Two signed 16-bit temperatures, bytes 60 to 63.
		magnTemperature = typeIO.readInt16_t(instream);
		
			
		
		
			
		rtcTemperature = typeIO.readInt16_t(instream);
		
			
		
		
			
		// Three unsigned 32-bit words close the record: 64 + 12 = 76.
		error = typeIO.readUint32_t(instream);
		
			
		
		
			
		status = typeIO.readUint32_t(instream);
		
			
		
		
			
		ensembleCounter = typeIO.readUint32_t(instream);
		
			
		
		
			
		}
		/**
		* Be able to write out that many bytes
		* @exception IOException for access errors
		*/
		public void write( final DataOutput outstream ) throws IOException {
			
			
			// Writes the 76 bytes in read order; headconfig comes before serialNumber.
			typeIO.writeUint8_t(version, outstream);
		
			
			
			typeIO.writeUint8_t(offsetOfData, outstream);
		
			
			
			typeIO.writeUint16_t(headconfig, outstream);
		
			
			
			typeIO.writeUint32_t(serialNumber, outstream);
		
			
			
			typeIO.writeUint8_t(year, outstream);
		
			
			
			typeIO.writeUint8_t(month, outstream);
		
			
			
			typeIO.writeUint8_t(day, outstream);
		
			
			
			typeIO.writeUint8_t(hour, outstream);
		
			
			
			typeIO.writeUint8_t(minute, outstream);
		
			
			
			typeIO.writeUint8_t(seconds, outstream);
		
			
			
			typeIO.writeUint16_t( microSeconds100, outstream );
		
			
			
			typeIO.writeUint16_t( soundSpeed, outstream );
		
			
			
			typeIO.writeInt16_t(temperature, outstream);
		
			
			
			typeIO.writeUint32_t(pressure, outstream);
		
			
			
			typeIO.writeUint16_t(heading, outstream);
		
			
			
			typeIO.writeInt16_t(pitch, outstream);
		
			
			
			typeIO.writeInt16_t(roll, outstream);
		
			
			
			typeIO.writeUint16_t(beams_cy_cells, outstream);
		
			
			
			typeIO.writeUint16_t( cellSize, outstream );
		
			
			
			typeIO.writeUint16_t( blanking, outstream );
		
			
			
			typeIO.writeUint16_t( velocityRange, outstream );
		
			
			
			typeIO.writeUint16_t(battery, outstream);
		
			
			
			typeIO.writeInt16_t(magnHxHyHz, outstream);
		
			
			
			typeIO.writeInt16_t(accl3D, outstream);
		
			
			
			typeIO.writeUint16_t(ambVelocity, outstream);
		
			
			
			typeIO.writeUint16_t(DataSetDescription, outstream);
		
			
			
			typeIO.writeUint16_t(transmitEnergy, outstream);
		
			
			
			typeIO.writeInt8_t(velocityScaling, outstream);
		
			
			
			typeIO.writeInt8_t(powerLevel, outstream);
		
			
			
			typeIO.writeInt16_t(magnTemperature, outstream);
		
			
			
			typeIO.writeInt16_t(rtcTemperature, outstream);
		
			
			
			// 32-bit writes for error, status and ensembleCounter, mirroring read().
			typeIO.writeUint32_t(error, outstream);
		
			
			
			typeIO.writeUint32_t(status, outstream);
		
			
			
			typeIO.writeUint32_t(ensembleCounter, outstream);
		
			
			
		}
		
		/**
		* determine if comp has the same values as this structure
		* @param comp the structure to compare against
		* @return true/false for equality
		*/
		public boolean equiv(AD2CP_DataFormat3_t comp) {
			
			// Compares every field except version.
			if ( this.offsetOfData != comp.offsetOfData ) return false;
			if ( this.headconfig != comp.headconfig ) return false;
			if ( this.serialNumber != comp.serialNumber ) return false;
			if ( this.year != comp.year ) return false;
			if ( this.month != comp.month ) return false;
			if ( this.day != comp.day ) return false;
			if ( this.hour != comp.hour ) return false;
			if ( this.minute != comp.minute ) return false;
			if ( this.seconds != comp.seconds ) return false;
			if ( this.microSeconds100 != comp.microSeconds100 ) return false;
			if ( this.soundSpeed != comp.soundSpeed ) return false;
			if ( this.temperature != comp.temperature ) return false;
			if ( this.pressure != comp.pressure ) return false;
			if ( this.heading != comp.heading ) return false;
			if ( this.pitch != comp.pitch ) return false;
			if ( this.roll != comp.roll ) return false;
			if ( this.beams_cy_cells != comp.beams_cy_cells ) return false;
			if ( this.cellSize != comp.cellSize ) return false;
			if ( this.blanking != comp.blanking ) return false;
			if ( this.velocityRange != comp.velocityRange ) return false;
			if ( this.battery != comp.battery ) return false;
			if ( !Arrays.equals( this.magnHxHyHz, comp.magnHxHyHz ) ) return false;
			if ( !Arrays.equals( this.accl3D, comp.accl3D ) ) return false;
			if ( this.ambVelocity != comp.ambVelocity ) return false;
			if ( this.DataSetDescription != comp.DataSetDescription ) return false;
			if ( this.transmitEnergy != comp.transmitEnergy ) return false;
			if ( this.velocityScaling != comp.velocityScaling ) return false;
			if ( this.powerLevel != comp.powerLevel ) return false;
			if ( this.magnTemperature != comp.magnTemperature ) return false;
			if ( this.rtcTemperature != comp.rtcTemperature ) return false;
			if ( this.error != comp.error ) return false;
			if ( this.status != comp.status ) return false;
			if ( this.ensembleCounter != comp.ensembleCounter ) return false;
			return true;
		}
		public void export( Export exp ) { export("", exp); }
		public void export( String baseName, Export exp ) {
		
			// Exports the same fields equiv() compares, all with empty unit and description.
			exp.write( this.offsetOfData, baseName+"offsetOfData", "", "" );
			exp.write( this.headconfig, baseName+"headconfig", "", "" );
			exp.write( this.serialNumber, baseName+"serialNumber", "", "" );
			exp.write( this.year, baseName+"year", "", "" );
			exp.write( this.month, baseName+"month", "", "" );
			exp.write( this.day, baseName+"day", "", "" );
			exp.write( this.hour, baseName+"hour", "", "" );
			exp.write( this.minute, baseName+"minute", "", "" );
			exp.write( this.seconds, baseName+"seconds", "", "" );
			exp.write( this.microSeconds100, baseName+"microSeconds100", "", "" );
			exp.write( this.soundSpeed, baseName+"soundSpeed", "", "" );
			exp.write( this.temperature, baseName+"temperature", "", "" );
			exp.write( this.pressure, baseName+"pressure", "", "" );
			exp.write( this.heading, baseName+"heading", "", "" );
			exp.write( this.pitch, baseName+"pitch", "", "" );
			exp.write( this.roll, baseName+"roll", "", "" );
			exp.write( this.beams_cy_cells, baseName+"beams_cy_cells", "", "" );
			exp.write( this.cellSize, baseName+"cellSize", "", "" );
			exp.write( this.blanking, baseName+"blanking", "", "" );
			exp.write( this.velocityRange, baseName+"velocityRange", "", "" );
			exp.write( this.battery, baseName+"battery", "", "" );
			exp.write( this.magnHxHyHz, baseName+"magnHxHyHz", "", "" );
			exp.write( this.accl3D, baseName+"accl3D", "", "" );
			exp.write( this.ambVelocity, baseName+"ambVelocity", "", "" );
			exp.write( this.DataSetDescription, baseName+"DataSetDescription", "", "" );
			exp.write( this.transmitEnergy, baseName+"transmitEnergy", "", "" );
			exp.write( this.velocityScaling, baseName+"velocityScaling", "", "" );
			exp.write( this.powerLevel, baseName+"powerLevel", "", "" );
			exp.write( this.magnTemperature, baseName+"magnTemperature", "", "" );
			exp.write( this.rtcTemperature, baseName+"rtcTemperature", "", "" );
			exp.write( this.error, baseName+"error", "", "" );
			exp.write( this.status, baseName+"status", "", "" );
			exp.write( this.ensembleCounter, baseName+"ensembleCounter", "", "" );
		} /* void export() */
		
		
	}
	/**
	* bottom track data record header
	*/
	public static class AD2CP_BottomTrackFormat1_t implements Cloneable {
		/**
		* size in bytes of AD2CPData.AD2CP_BottomTrackFormat1_t
		*/
		public final int sizeOf = 76;
		
		/**
		 * TypeIO used by read() and write(); a clone gets its own.
		 */
		public TypeIO typeIO = new TypeIO();
		
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();
		
		/**
		 * Field for field, this layout, its types and its 76-byte length match DataFormat3.
		 */
		public short version;
		public short offsetOfData;	//  from start of the di to start of the data 
		public int headconfig;
		public long serialNumber;
		public short year;
		public short month;
		public short day;
		public short hour;
		public short minute;
		public short seconds;
		public int microSeconds100;
		public int soundSpeed;
		public short temperature;
		public long pressure;
		public int heading;
		public short pitch;
		public short roll;
		public int beams_cy_cells;
		public int cellSize;
		public int blanking;
		public int velocityRange;
		public int battery;
		public short[] magnHxHyHz = new short[ 3 ];	//  HxHyHz magnetometer 
		public short[] accl3D = new short[ 3 ];	//  x,y,z accelerometer components 
		public int ambVelocity;
		public int DataSetDescription;
		public int transmitEnergy;	//  power output 
		public byte velocityScaling;
		public byte powerLevel;
		public short magnTemperature;	//  magnetometer temperature 
		public short rtcTemperature;	//  RTC temperature 
		public long error;	//  error flags 
		public long status;	//  status flags 
		public long ensembleCounter;	//  ensemble counter 
		/**
		* copy the entire structure
		*/
		public Object clone() {
			// Clones both triples; all other fields are primitive.
			try {
				AD2CP_BottomTrackFormat1_t copy =(AD2CP_BottomTrackFormat1_t) super.clone();
				copy.typeIO = new TypeIO();
				copy.reader = new SizeReader();
				copy.magnHxHyHz = this.magnHxHyHz.clone();
				copy.accl3D = this.accl3D.clone();
				return copy;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		* Be able to read in that many bytes
		* @exception IOException for access and size errors, and if not enough data-fields
		*/
		public void read( DataInput instream ) throws IOException {
			
			
		// Fixed 76-byte read in the same order as DataFormat3, straight from the caller's stream.
		version = typeIO.readUint8_t(instream);
		
			
		
		
			
		offsetOfData = typeIO.readUint8_t(instream);
		
			
		
		
			
		// headconfig precedes serialNumber, as in DataFormat3.
		headconfig = typeIO.readUint16_t(instream);
		
			
		
		
			
		serialNumber = typeIO.readUint32_t(instream);
		
			
		
		
			
		year = typeIO.readUint8_t(instream);
		
			
		
		
			
		month = typeIO.readUint8_t(instream);
		
			
		
		
			
		day = typeIO.readUint8_t(instream);
		
			
		
		
			
		hour = typeIO.readUint8_t(instream);
		
			
		
		
			
		minute = typeIO.readUint8_t(instream);
		
			
		
		
			
		seconds = typeIO.readUint8_t(instream);
		
			
		
		
		
		microSeconds100 = typeIO.readUint16_t( instream );
		
			
		
		
		
		soundSpeed = typeIO.readUint16_t( instream );
		
			
		
		
			
		// Signed 16-bit temperature.
		temperature = typeIO.readInt16_t(instream);
		
			
		
		
			
		pressure = typeIO.readUint32_t(instream);
		
			
		
		
			
		heading = typeIO.readUint16_t(instream);
		
			
		
		
			
		pitch = typeIO.readInt16_t(instream);
		
			
		
		
			
		roll = typeIO.readInt16_t(instream);
		
			
		
		
			
		beams_cy_cells = typeIO.readUint16_t(instream);
		
			
		
		
		
		cellSize = typeIO.readUint16_t( instream );
		
			
		
		
		
		blanking = typeIO.readUint16_t( instream );
		
			
		
		
		
		velocityRange = typeIO.readUint16_t( instream );
		
			
		
		
			
		battery = typeIO.readUint16_t(instream);
		
			
		
		
		// Signed 16-bit triples, 12 bytes.
		typeIO.readInt16_t(magnHxHyHz, instream);
		
		
		typeIO.readInt16_t(accl3D, instream);
		
		
			
		ambVelocity = typeIO.readUint16_t(instream);
		
			
		
		
			
		DataSetDescription = typeIO.readUint16_t(instream);
		
			
		
		
			
		transmitEnergy = typeIO.readUint16_t(instream);
		
			
		
		
			
		velocityScaling = typeIO.readInt8_t(instream);
		
			
		
		
			
		powerLevel = typeIO.readInt8_t(instream);
		
			
		
		
			
		// Signed 16-bit temperatures, then three unsigned 32-bit words.
		magnTemperature = typeIO.readInt16_t(instream);
		
			
		
		
			
		rtcTemperature = typeIO.readInt16_t(instream);
		
			
		
		
			
		error = typeIO.readUint32_t(instream);
		
			
		
		
			
		status = typeIO.readUint32_t(instream);
		
			
		
		
			
		// Last 4 bytes; the record ends at 76.
		ensembleCounter = typeIO.readUint32_t(instream);
		
			
		
		
			
		}
		/**
		* Be able to write out that many bytes
		* @exception IOException for access errors
		*/
		public void write( final DataOutput outstream ) throws IOException {
			
			
			// Writes the 76 bytes in read order.
			typeIO.writeUint8_t(version, outstream);
		
			
			
			typeIO.writeUint8_t(offsetOfData, outstream);
		
			
			
			typeIO.writeUint16_t(headconfig, outstream);
		
			
			
			typeIO.writeUint32_t(serialNumber, outstream);
		
			
			
			typeIO.writeUint8_t(year, outstream);
		
			
			
			typeIO.writeUint8_t(month, outstream);
		
			
			
			typeIO.writeUint8_t(day, outstream);
		
			
			
			typeIO.writeUint8_t(hour, outstream);
		
			
			
			typeIO.writeUint8_t(minute, outstream);
		
			
			
			typeIO.writeUint8_t(seconds, outstream);
		
			
			
			typeIO.writeUint16_t( microSeconds100, outstream );
		
			
			
			typeIO.writeUint16_t( soundSpeed, outstream );
		
			
			
			typeIO.writeInt16_t(temperature, outstream);
		
			
			
			typeIO.writeUint32_t(pressure, outstream);
		
			
			
			typeIO.writeUint16_t(heading, outstream);
		
			
			
			typeIO.writeInt16_t(pitch, outstream);
		
			
			
			typeIO.writeInt16_t(roll, outstream);
		
			
			
			typeIO.writeUint16_t(beams_cy_cells, outstream);
		
			
			
			typeIO.writeUint16_t( cellSize, outstream );
		
			
			
			typeIO.writeUint16_t( blanking, outstream );
		
			
			
			typeIO.writeUint16_t( velocityRange, outstream );
		
			
			
			typeIO.writeUint16_t(battery, outstream);
		
			
			
			typeIO.writeInt16_t(magnHxHyHz, outstream);
		
			
			
			typeIO.writeInt16_t(accl3D, outstream);
		
			
			
			typeIO.writeUint16_t(ambVelocity, outstream);
		
			
			
			typeIO.writeUint16_t(DataSetDescription, outstream);
		
			
			
			typeIO.writeUint16_t(transmitEnergy, outstream);
		
			
			
			typeIO.writeInt8_t(velocityScaling, outstream);
		
			
			
			typeIO.writeInt8_t(powerLevel, outstream);
		
			
			
			typeIO.writeInt16_t(magnTemperature, outstream);
		
			
			
			typeIO.writeInt16_t(rtcTemperature, outstream);
		
			
			
			// 32-bit writes for the closing error, status and counter words.
			typeIO.writeUint32_t(error, outstream);
		
			
			
			typeIO.writeUint32_t(status, outstream);
		
			
			
			typeIO.writeUint32_t(ensembleCounter, outstream);
		
			
			
		}
		
		/**
		* determine if comp has the same values as this structure
		* @param comp the structure to compare against
		* @return true/false for equality
		*/
		public boolean equiv(AD2CP_BottomTrackFormat1_t comp) {
			
			// Compares every field except version.
			if ( this.offsetOfData != comp.offsetOfData ) return false;
			if ( this.headconfig != comp.headconfig ) return false;
			if ( this.serialNumber != comp.serialNumber ) return false;
			if ( this.year != comp.year ) return false;
			if ( this.month != comp.month ) return false;
			if ( this.day != comp.day ) return false;
			if ( this.hour != comp.hour ) return false;
			if ( this.minute != comp.minute ) return false;
			if ( this.seconds != comp.seconds ) return false;
			if ( this.microSeconds100 != comp.microSeconds100 ) return false;
			if ( this.soundSpeed != comp.soundSpeed ) return false;
			if ( this.temperature != comp.temperature ) return false;
			if ( this.pressure != comp.pressure ) return false;
			if ( this.heading != comp.heading ) return false;
			if ( this.pitch != comp.pitch ) return false;
			if ( this.roll != comp.roll ) return false;
			if ( this.beams_cy_cells != comp.beams_cy_cells ) return false;
			if ( this.cellSize != comp.cellSize ) return false;
			if ( this.blanking != comp.blanking ) return false;
			if ( this.velocityRange != comp.velocityRange ) return false;
			if ( this.battery != comp.battery ) return false;
			if ( !Arrays.equals( this.magnHxHyHz, comp.magnHxHyHz ) ) return false;
			if ( !Arrays.equals( this.accl3D, comp.accl3D ) ) return false;
			if ( this.ambVelocity != comp.ambVelocity ) return false;
			if ( this.DataSetDescription != comp.DataSetDescription ) return false;
			if ( this.transmitEnergy != comp.transmitEnergy ) return false;
			if ( this.velocityScaling != comp.velocityScaling ) return false;
			if ( this.powerLevel != comp.powerLevel ) return false;
			if ( this.magnTemperature != comp.magnTemperature ) return false;
			if ( this.rtcTemperature != comp.rtcTemperature ) return false;
			if ( this.error != comp.error ) return false;
			if ( this.status != comp.status ) return false;
			if ( this.ensembleCounter != comp.ensembleCounter ) return false;
			return true;
		}
		public void export( Export exp ) { export("", exp); }
		public void export( String baseName, Export exp ) {
		
			// Exports the same fields equiv() compares, all with empty unit and description.
			exp.write( this.offsetOfData, baseName+"offsetOfData", "", "" );
			exp.write( this.headconfig, baseName+"headconfig", "", "" );
			exp.write( this.serialNumber, baseName+"serialNumber", "", "" );
			exp.write( this.year, baseName+"year", "", "" );
			exp.write( this.month, baseName+"month", "", "" );
			exp.write( this.day, baseName+"day", "", "" );
			exp.write( this.hour, baseName+"hour", "", "" );
			exp.write( this.minute, baseName+"minute", "", "" );
			exp.write( this.seconds, baseName+"seconds", "", "" );
			exp.write( this.microSeconds100, baseName+"microSeconds100", "", "" );
			exp.write( this.soundSpeed, baseName+"soundSpeed", "", "" );
			exp.write( this.temperature, baseName+"temperature", "", "" );
			exp.write( this.pressure, baseName+"pressure", "", "" );
			exp.write( this.heading, baseName+"heading", "", "" );
			exp.write( this.pitch, baseName+"pitch", "", "" );
			exp.write( this.roll, baseName+"roll", "", "" );
			exp.write( this.beams_cy_cells, baseName+"beams_cy_cells", "", "" );
			exp.write( this.cellSize, baseName+"cellSize", "", "" );
			exp.write( this.blanking, baseName+"blanking", "", "" );
			exp.write( this.velocityRange, baseName+"velocityRange", "", "" );
			exp.write( this.battery, baseName+"battery", "", "" );
			exp.write( this.magnHxHyHz, baseName+"magnHxHyHz", "", "" );
			exp.write( this.accl3D, baseName+"accl3D", "", "" );
			exp.write( this.ambVelocity, baseName+"ambVelocity", "", "" );
			exp.write( this.DataSetDescription, baseName+"DataSetDescription", "", "" );
			exp.write( this.transmitEnergy, baseName+"transmitEnergy", "", "" );
			exp.write( this.velocityScaling, baseName+"velocityScaling", "", "" );
			exp.write( this.powerLevel, baseName+"powerLevel", "", "" );
			exp.write( this.magnTemperature, baseName+"magnTemperature", "", "" );
			exp.write( this.rtcTemperature, baseName+"rtcTemperature", "", "" );
			exp.write( this.error, baseName+"error", "", "" );
			exp.write( this.status, baseName+"status", "", "" );
			exp.write( this.ensembleCounter, baseName+"ensembleCounter", "", "" );
		} /* void export() */
		
		
	}
	/**
	* format as a string 
	*/
	public static class AD2CP_StringFormat_t implements Cloneable {
		/**
		* size in bytes of AD2CPData.AD2CP_StringFormat_t
		*/
		public final int sizeOf = 201;
		
		/**
		 * TypeIO used by read() and write(); a clone gets its own.
		 */
		public TypeIO typeIO = new TypeIO();
		
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();
		
		/**
		 * Single unsigned byte widened into a short.
		 */
		public short id;
		/**
		 * Fixed 200-byte slot on the wire.
		 */
		public String str = new String();
		/**
		* copy the entire structure
		*/
		public Object clone() {
			// The copy gets fresh TypeIO and SizeReader and a rebuilt string.
			try {
				AD2CP_StringFormat_t copy =(AD2CP_StringFormat_t) super.clone();
				copy.typeIO = new TypeIO();
				copy.reader = new SizeReader();
				copy.str = new String( this.str );
				return copy;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		* Be able to read in that many bytes
		* @exception IOException for access and size errors, and if not enough data-fields
		*/
		public void read( DataInput instream ) throws IOException {
			
			
		// 201 bytes straight from the caller's stream: one byte, then the 200-byte string slot.
		id = typeIO.readUint8_t(instream);
		
			
		
		
		
		// Width 200 must match write() and export().
		str = typeIO.readString(
				200,
				instream);
		
		
		
			
		}
		/**
		* Be able to write out that many bytes
		* @exception IOException for access errors
		*/
		public void write( final DataOutput outstream ) throws IOException {
			
			
			// Writes the single byte, then the string into its 200-byte slot.
			typeIO.writeUint8_t(id, outstream);
		
			
			
			// Width 200 keeps the record at sizeOf 201.
			typeIO.writeString(str, 200, outstream);
		
		
			
		}
		
		/**
		* determine if comp has the same values as this structure
		* @param comp the structure to compare against
		* @return true/false for equality
		*/
		public boolean equiv(AD2CP_StringFormat_t comp) {
			
			// Both fields are compared; a null str on this side would throw in equals().
			if ( this.id != comp.id ) return false;
			if ( !this.str.equals( comp.str ) ) return false;
			return true;
		}
		public void export( Export exp ) { export("", exp); }
		public void export( String baseName, Export exp ) {
		
			// Exports both fields, the string with its 200-byte wire width.
			exp.write( this.id, baseName+"id", "", "" );
			exp.write( this.str, 200, baseName+"str", "", "" );
		} /* void export() */
		
		
	}
}
