/*
 * Three fixed-layout binary descriptors, each parsed from and written to a data stream through
 * TypeIO. Every read takes a leading byte count first and rejects counts larger than the
 * SizeReader's capacity. It then has the reader take in the rest of the record and parses the
 * fields from the reader's input, so any trailing bytes beyond the known layout can be skipped.
 * Every write sets size to sizeOf and emits the fields in the same order read uses. The file I/O
 * descriptor embeds a tTime, and each class can send a subset of its fields to an Export under an
 * optional name prefix.
 */
package data;

import comms.SizeReader;
import comms.TypeIO;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Has no state of its own; it only groups the static nested descriptor classes.
 */
public class InstrumentDescriptor {
	
    /**
     * Layout is a 2-byte count, three 16-bit fields and a 64-byte name: 2+2+2+2+64 = 72 bytes,
     * matching sizeOf.
     */
    public static class tDeviceDescriptorHdr implements Cloneable { //A raw data-stream header

		//A data-stream header (header size=72 bytes)
		public final int sizeOf = 72;

		/**
		 * Each instance owns its TypeIO and SizeReader, and clone gives the copy fresh ones so the
		 * original and the copy do not share them.
		 */
		public TypeIO typeIO = new TypeIO();
		/**
		 * When false, a count below 2 is tolerated instead of throwing; a count that is too large
		 * throws regardless.
		 */
		public boolean throwSizeError = true;

		//Class to stream in bytes
		public SizeReader reader = new SizeReader();

		/**
		 * Byte count read from the stream, including its own 2 bytes; write overwrites it with
		 * sizeOf.
		 */
		public int size;
		public int cfgSize;
		public int version;
		public int type;
		public String name = new String();

		//Ensure that cloning is deep cloning
		public Object clone() {

			try {
				// super.clone copies the int fields; the following lines replace the helper
				// objects and the name.
				tDeviceDescriptorHdr hdr = (tDeviceDescriptorHdr) super.clone();
				hdr.typeIO = new TypeIO();
				hdr.reader = new SizeReader();
				hdr.name = new String(this.name);
				return hdr;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			// Reached only if super.clone throws, in which case the caller gets null.
			return null;
		}

		public void read(DataInput instream) throws IOException {
			size = typeIO.readUint16_t(instream); //bytesTotal
			// With throwSizeError false, a count below 2 skips readIn, and parsing below still
			// reads from reader.getInput().
			if (size < 2){
				if (throwSizeError)
					throw new IOException("Unrecognized descriptor format (size too small)");
			} else if (size > reader.getSize()) {
				throw new IOException("Unrecognized descriptor format (size too large)");
			} else {
				// The count includes its own 2 bytes, so only size - 2 bytes remain for the
				// reader.
				reader.readIn(instream, size - 2);
			}
			// Fields below are parsed from the reader's input rather than from the caller's
			// stream.
			instream = reader.getInput();
			cfgSize = typeIO.readUint16_t(instream); 	//bytesCfg
			version = typeIO.readUint16_t(instream);	//unsigned int
			type = typeIO.readUint16_t(instream);		//WORD
			// For a count of 80, the reader takes 78 bytes, these fields use 70, and the 8 extra
			// bytes are skipped after the name.
			name = typeIO.readString(64, instream);
			//unused here
			if (size > sizeOf)
				instream.skipBytes(size - sizeOf);
		}

		public void write(DataOutput outstream) throws IOException {
			// The fixed size is stamped even if read saw a larger count, so extra bytes skipped
			// during read are not written back.
			size = sizeOf;
			typeIO.writeUint16_t(size, outstream); 
			typeIO.writeUint16_t(cfgSize, outstream); 
			typeIO.writeUint16_t(version, outstream);
			typeIO.writeUint16_t(type, outstream);
			typeIO.writeString(name, 64, outstream);
		}
		
		/**
		 * Delegates with an empty prefix, so field names go out unprefixed.
		 */
		public void export(Export exp){
			export("", exp);
		}
		
		/**
		 * Only type and name are exported; size, cfgSize and version are not.
		 */
		public void export(String baseName, Export exp){
			exp.write(type,   baseName + "type",    "", "Device type");
			exp.write(name, 64, baseName + "name",    "", "Device name");
		}
	}


	/**
	 * Layout is a 4-byte count, three 16-bit fields, six single bytes, a 32-bit runTime and two
	 * 64-byte strings: 4+6+6+4+128 = 148 bytes.
	 */
	public static class tInstrumentDescriptor implements Cloneable { //Instrument header
		//A data-stream header (header size=148 bytes)
		public final int sizeOf = 148;

		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;

		//Class to stream in bytes
		public SizeReader reader = new SizeReader();
		
		/**
		 * Held as a long because the count is read as an unsigned 32-bit value.
		 */
		public long size;
		public int version;
		public int type;
		public int id;
		public short selfStarts;
		public short enabled;
		public short nDevices;
		public short pad1;
		public short pad2;
		public short pad3;
		public long runTime;
		public String name = new String();
		public String typeName = new String();
		
		//Ensure that cloning is deep cloning
		public Object clone() {
			
			try {
				tInstrumentDescriptor hdr = (tInstrumentDescriptor) super.clone();
				hdr.typeIO = new TypeIO();
				hdr.reader = new SizeReader();
				hdr.name = new String(this.name);
				hdr.typeName = new String(this.typeName);
				return hdr;
				} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				}
			return null;
		}

		 public void read(DataInput instream) throws IOException {
			size = typeIO.readUint32_t(instream); //bytesTotal
			// The minimum is 4 here because the count itself is 32 bits.
			if (size < 4) {
				if (throwSizeError)
					throw new IOException("Unrecognized descriptor format (size too small)");
			} else if (size > reader.getSize()) {
				throw new IOException("Unrecognized descriptor format (size too large)");
			} else {
				reader.readIn(instream, (int) (size - 4));
			}	
			instream = reader.getInput();
						
			version = typeIO.readUint16_t(instream);		//unsigned int
	        type = typeIO.readUint16_t(instream);			//WORD
	        id = typeIO.readUint16_t(instream); 			//Identifier
	        selfStarts = typeIO.readUint8_t(instream);		//BYTE
	        enabled = typeIO.readUint8_t(instream);			//BYTE
	        nDevices = typeIO.readUint8_t(instream);		//BYTE
	        pad1 = typeIO.readUint8_t(instream);			//BYTE
	        pad2 = typeIO.readUint8_t(instream);			//BYTE
	        pad3 = typeIO.readUint8_t(instream);			//BYTE
	        runTime = typeIO.readUint32_t(instream);		//DWORD
	        name = typeIO.readString(64, instream);
	        // A count of 148 leaves 144 bytes for the reader, exactly the fields parsed here, so
	        // nothing is skipped.
	        typeName = typeIO.readString(64, instream);
	        //unused here
	        if (size > sizeOf)
	        	instream.skipBytes((int) (size - sizeOf));
			
		}
		
		public void write(DataOutput outstream) throws IOException {
			size = sizeOf;
			// size is a long but goes out as an unsigned 32-bit count.
			typeIO.writeUint32_t(size, outstream); 
			typeIO.writeUint16_t(version,outstream);
	        typeIO.writeUint16_t(type,outstream);
	        typeIO.writeUint16_t(id,outstream);
	        typeIO.writeUint8_t(selfStarts,outstream); 
	        typeIO.writeUint8_t(enabled,outstream);
	        typeIO.writeUint8_t(nDevices, outstream);
	        typeIO.writeUint8_t(pad1,outstream);
	        typeIO.writeUint8_t(pad2,outstream);
	        typeIO.writeUint8_t(pad3,outstream);
	        typeIO.writeUint32_t(runTime,outstream);
	        typeIO.writeString(name,64,outstream);
	        typeIO.writeString(typeName,64,outstream);
		}
		
		public void export(Export exp){
			export("", exp);
		}
		
		public void export(String name, Export exp){
			// Only runTime and the two strings are exported; the ids, flags and padding are not.
			exp.write(runTime,  name + "runTime",  "ms", "Length of time data was collected");
			// The parameter name shadows the name field, so the field has to be reached as
			// this.name.
			exp.write(this.name, 64, name + "name",     "", "Name of instrument"); 
			exp.write(typeName, 64, name + "typeName", "", "Type of instrument");
		}
    }

    /**
     * Layout is a 4-byte count, two 16-bit fields, 128- and 256-byte strings, an 8-byte tTime,
     * eight single bytes and three 32-bit values: 4+4+384+8+8+12 = 420 bytes.
     */
    public static class tInstrumentFileIODescriptor implements Cloneable {
		public final int sizeOf = 420;

		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;

		//Class to stream in bytes
		public SizeReader reader = new SizeReader();
		
		public long size;
		public int version;
		public int filenum;    		//file number to start at
		public String prefix = new String();				// file prefix
		public String directory = new String();            // file directory
		/**
		 * Read and written in place inside this descriptor rather than as a separate record.
		 */
		public tTime startTime = new tTime();
		public short transferMode;
		public short overWrite;
		public short newExtension;
		public short endCondition;        // EndFileType
		public short endAction;      	//EndFileAction
		public short pad1, pad2, pad3;    		//BYTE align  
		public long endTime;     	//seconds
		public long endSize;    
		public long endSets;
		
		//Ensure that cloning is deep cloning
		public Object clone() {
			
			try {
				tInstrumentFileIODescriptor hdr = (tInstrumentFileIODescriptor) super.clone();
				hdr.typeIO = new TypeIO();
				hdr.reader = new SizeReader();
				hdr.prefix = new String(this.prefix);
				hdr.directory = new String(this.directory);
				// startTime is a mutable object, so it is cloned too; sharing it would let a read
				// on one copy change the other.
				hdr.startTime = (tTime) this.startTime.clone();
				return hdr;
				} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				}
			return null;
		}
		 public void read(DataInput instream) throws IOException {
				
			 size = typeIO.readUint32_t(instream); //bytesTotal
				if (size < 4) {
					if (throwSizeError)
						throw new IOException("Unrecognized descriptor format (size too small)");
				} else if (size > reader.getSize()) {
					throw new IOException("Unrecognized descriptor format (size too large)");
				} else {
					reader.readIn(instream, (int) (size - 4));
				}
				instream = reader.getInput();
				 
				version = typeIO.readUint16_t(instream);		//unsigned int
				filenum = typeIO.readUint16_t(instream);
		        prefix = typeIO.readString(128, instream);
		        directory = typeIO.readString(256, instream);
		        startTime.throwSizeError = false;
		        // startTime takes its 8 bytes from the reader's input, which keeps the fields
		        // after it aligned.
		        startTime.read(instream);
		        transferMode = typeIO.readUint8_t(instream);
		        overWrite = typeIO.readUint8_t(instream);
		        newExtension = typeIO.readUint8_t(instream); 
		        endCondition = typeIO.readUint8_t(instream);
		        endAction = typeIO.readUint8_t(instream);
		        pad1 = typeIO.readUint8_t(instream);
		        pad2 = typeIO.readUint8_t(instream);
		        pad3 = typeIO.readUint8_t(instream);
		        // The three end values are unsigned 32-bit numbers held in longs.
		        endTime = typeIO.readUint32_t(instream);
		        endSize = typeIO.readUint32_t(instream);
		        endSets = typeIO.readUint32_t(instream);
		        //unused here
		        if (size > sizeOf)
		        	instream.skipBytes((int) (size - sizeOf));
		}
		 
		 public void write(DataOutput outstream) throws IOException {
			 size = sizeOf;
			 typeIO.writeUint32_t(size, outstream); 
			 typeIO.writeUint16_t(version,outstream);
			 typeIO.writeUint16_t(filenum,outstream);
		     typeIO.writeString(prefix,128,outstream);
		     typeIO.writeString(directory,256,outstream);
		     
		     // The two 32-bit time values sit between the directory string and the byte fields,
		     // the same position read uses.
		     startTime.write(outstream);
		     
		     typeIO.writeUint8_t(transferMode,outstream); 
		     typeIO.writeUint8_t(overWrite,outstream);
		     typeIO.writeUint8_t(newExtension,outstream);
		     typeIO.writeUint8_t(endCondition, outstream);
		     typeIO.writeUint8_t(endAction,outstream);
		     typeIO.writeUint8_t(pad1,outstream);
		     typeIO.writeUint8_t(pad2,outstream);
		     typeIO.writeUint8_t(pad3,outstream);
		     typeIO.writeUint32_t(endTime,outstream);
		     typeIO.writeUint32_t(endSize,outstream);
		     typeIO.writeUint32_t(endSets,outstream);
		}
		
		public void export(Export exp){
			export("", exp);
		}
		
		/**
		 * version, startTime, the transfer flags and the padding are not exported.
		 */
		public void export(String name, Export exp){
			exp.write(filenum,          name + "filenum",      "", "File extension number");
			exp.write(prefix, 128,      name + "prefix",       "", "Data file prefix");
			exp.write(directory, 256,   name + "directory",    "", "Data file directory");
			exp.write(endCondition,     name + "endCondition", "", "File closed manually (0) or based on time(1), size(2) or number of records(4)");
			exp.write(endAction,        name + "endAction",    "", "On completion, stop recording (0), create new file(1), close file(2), create new file with instrument restart(4)");
			exp.write(endTime,          name + "endTime",      "s", "Length of time that collection should run for");
			exp.write(endSize,          name + "endSize",      "KB", "Size of data file to collect");
			exp.write(endSets,          name + "endSets",       "", "Number of records to collect");
		}
	}
}
