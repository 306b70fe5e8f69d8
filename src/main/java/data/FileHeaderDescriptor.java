/*
 * Reads, writes, clones and exports two fixed-layout binary records: a 744-byte file header and a
 * 40-byte time-sync descriptor. Each read takes the declared size from the stream, buffers the
 * rest of the record through its SizeReader and decodes the fields from that buffer in layout
 * order. Any bytes past the known layout are skipped, so longer records still parse. Each write
 * emits only the known layout and resets size to match it.
 */
package data;

import comms.SizeReader;
import comms.TypeIO;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FileHeaderDescriptor {
	public static class tFileHeader implements Cloneable {
		/**
		 * Sum of the field widths in read, from the 16-byte identifier to the 8-byte offset time.
		 */
		public final int           sizeOf = 744;
		public TypeIO              typeIO = new TypeIO();
		/**
		 * When false, a declared size below 20 is not an error; a size above the reader's capacity
		 * always throws.
		 */
		public boolean             throwSizeError = true;
		public SizeReader          reader = new SizeReader(); 
		
		public String              identifier = new String();
		public long                size;
		public int                 version;
		public int                 pad;
		public String              fileName = new String();
		public String              date = new String();
		public String              projectName = new String();
		public String              projectLocation = new String();	
		public String              comment = new String();
		public tTime               startCollectionTime = new tTime();
		public tTime               endCollectionTime = new tTime();
		public long                nSets;
		public long                droppedSets;
		public String              swRevision = new String();
		public double              instrumentOffsetTime;
		
		@Override
		public Object clone() {
			try {
				tFileHeader copy = (tFileHeader)super.clone();
				copy.typeIO = new TypeIO();
				copy.reader = new SizeReader();
				copy.identifier = new String(identifier);	
				copy.fileName = new String(fileName);
				copy.date = new String(date);
				copy.projectName = new String(projectName);
				copy.projectLocation = new String(projectLocation);	
				copy.comment = new String(comment);
				copy.startCollectionTime = (tTime)startCollectionTime.clone();
				copy.endCollectionTime = (tTime)endCollectionTime.clone();
				copy.swRevision = new String(swRevision);
				return (Object)copy;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		 * The identifier and size come straight from the stream and account for the first 20
		 * bytes; all other fields come from the buffered size - 20 bytes. For size 760, 740 bytes
		 * are buffered, the fields use 724 of them, and the last 16 are skipped.
		 */
		public void read(DataInput instream) throws IOException {
			// 16 bytes
			identifier = typeIO.readString(16, instream);	
			// 4 bytes
			size = typeIO.readUint32_t(instream);
			if (size < 20) {
				// Minimum size to hold the identifier and the length
				if (throwSizeError)
					throw new IOException("Unrecognized descriptor format (size too small)");
			}
			else if (size > reader.getSize())
				throw new IOException("Unrecognized descriptor format (size too large)");
			else
				// May read zero bytes, if the size is equal
				reader.readIn(instream, (int)(size - 20));
			// From here on, the field reads and the closing skip use the buffer instead of the
			// caller's stream.
			instream = reader.getInput();
			// 2 bytes
			version = typeIO.readUint16_t(instream);
			// 2 bytes
			pad = typeIO.readUint16_t(instream);	
			// 128 bytes
			fileName = typeIO.readString(128, instream);	
			// 32 bytes
			date = typeIO.readString(32, instream);	
			// 128 bytes
			projectName = typeIO.readString(128, instream);	
			// 128 bytes
			projectLocation = typeIO.readString(128, instream);	
			// 256 bytes
			comment = typeIO.readString(256, instream);	
			// 8 bytes
			startCollectionTime.throwSizeError = false;
			startCollectionTime.read(instream);
			// 8 bytes
			endCollectionTime.throwSizeError = false;
			endCollectionTime.read(instream);
			// 4 bytes
			nSets = typeIO.readUint32_t(instream);
			// 4 bytes
			droppedSets = typeIO.readUint32_t(instream);
			// 16 bytes
			swRevision = typeIO.readString(16, instream);
			// 8 bytes
			instrumentOffsetTime = typeIO.readDouble(instream);
			if (size > sizeOf)
				instream.skipBytes((int)(size - sizeOf));
		}
		
		/**
		 * The size field is overwritten with sizeOf before it is written, and no bytes beyond the
		 * known layout are emitted.
		 */
		public void write(DataOutput outstream) throws IOException {
			// 16 bytes
			typeIO.writeString(identifier, 16, outstream);	
			// 4 bytes
			size = sizeOf;
			typeIO.writeUint32_t(size, outstream);
			// 2 bytes
			typeIO.writeUint16_t(version, outstream);
			// 2 bytes
			typeIO.writeUint16_t(pad, outstream);	
			// 128 bytes
			typeIO.writeString(fileName, 128, outstream);	
			// 32 bytes
			typeIO.writeString(date, 32, outstream);	
			// 128 bytes
			typeIO.writeString(projectName, 128, outstream);	
			// 128 bytes
			typeIO.writeString(projectLocation, 128, outstream);	
			// 256 bytes
			typeIO.writeString(comment, 256, outstream);	
			// 8 bytes
			startCollectionTime.write(outstream);
			// 8 bytes
			endCollectionTime.write(outstream);
			// 4 bytes
			typeIO.writeUint32_t(nSets, outstream);
			// 4 bytes
			typeIO.writeUint32_t(droppedSets, outstream);
			// 16 bytes
			typeIO.writeString(swRevision, 16, outstream);
			// 8 bytes
			typeIO.writeDouble(instrumentOffsetTime, outstream);
		}
		
	    public void export(Export exp) {
	    	export("", exp);
	    }
	    
		/**
		 * Identifier, size, version and pad are not exported. Each name is baseName plus the field
		 * name, and nested times get a further underscore, e.g. baseName "h_" gives the prefix
		 * "h_startCollectionTime_".
		 */
		public void export(String baseName, Export exp) {
			// 128 bytes
			exp.write(fileName, 128, baseName+"fileName", "", "Original filename");	
			// 32 bytes
			exp.write(date, 32, baseName+"date", "", "Date of collection");	
			// 128 bytes
			exp.write(projectName, 128, baseName+"projectName", "", "");	
			// 128 bytes
			exp.write(projectLocation, 128, baseName+"projectLocation", "", "");	
			// 256 bytes
			exp.write(comment, 256, baseName+"comment", "", "");	
			// 8 bytes
			startCollectionTime.export(baseName+"startCollectionTime"+"_",exp);
			// 8 bytes
			endCollectionTime.export(baseName+"endCollectionTime"+"_",exp);
			// 4 bytes
			exp.write(nSets, baseName+"nSets", "", "Total number of data records in this file");
			// 4 bytes
			exp.write(droppedSets, baseName+"droppedSets", "", "Number of data records dropped due to read errors");
			// 16 bytes
			exp.write(swRevision, 16, baseName+"swRevision", "", "Software revision");
			// 8 bytes
			exp.write(instrumentOffsetTime, baseName+"instrumentOffsetTime", "s", 
					"Offset from instrument time to platform time (relative to January 1, 1970, 00:00:00 GMT)");
		}
	}
	
	/**
	 * Follows the same read and write pattern as tFileHeader, with only the 4-byte size outside
	 * the buffer; sizeOf is 4 + 2 + 2 + 4 × 8.
	 */
	public static class tTimeSyncDescriptor implements Cloneable {
		public final int           sizeOf = 40;
		public TypeIO              typeIO = new TypeIO();
		public boolean             throwSizeError=true;	
		public SizeReader          reader = new SizeReader(); 
		
		public long                size;
		public int                 version;
		public int                 pad;
		public tTime               startSystemTime = new tTime();
		public tTime               startSyncTime = new tTime();
		public tTime               endSystemTime = new tTime();
		public tTime               endSyncTime = new tTime();
		
		@Override
		public Object clone() {
			try {
				tTimeSyncDescriptor copy = (tTimeSyncDescriptor)super.clone();
				copy.typeIO = new TypeIO();
				copy.reader = new SizeReader();
				copy.startSystemTime = (tTime)startSystemTime.clone();
				copy.startSyncTime = (tTime)startSyncTime.clone();
				copy.endSystemTime = (tTime)endSystemTime.clone();
				copy.endSyncTime = (tTime)endSyncTime.clone();
				return (Object)copy;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		 * For size 48, 44 bytes are buffered, the fields use 36 of them, and 8 are skipped. A size
		 * under 4 is an error only while throwSizeError is true.
		 */
		public void read(DataInput instream) throws IOException {
			// 4 bytes
			size = typeIO.readUint32_t(instream);
			if (size < 4) {
				// Minimum size to hold the length
				if (throwSizeError)
					throw new IOException("Unrecognized descriptor format (size too small)");
			}
			else if (size > reader.getSize())
				throw new IOException("Unrecognized descriptor format (size too large)");
			else
				// May read zero bytes, if the size is equal
				reader.readIn(instream, (int)(size - 4));
			instream = reader.getInput();
			// 2 bytes
			version = typeIO.readUint16_t(instream);
			// 2 bytes
			pad = typeIO.readUint16_t(instream);	
			// 8 bytes
			startSystemTime.throwSizeError = false;
			startSystemTime.read(instream);
			// 8 bytes
			startSyncTime.throwSizeError = false;
			startSyncTime.read(instream);
			// 8 bytes
			endSystemTime.throwSizeError = false;
			endSystemTime.read(instream);
			// 8 bytes
			endSyncTime.throwSizeError = false;
			endSyncTime.read(instream);
			if (size > sizeOf)
				instream.skipBytes((int)(size - sizeOf));
		}	
		
		/**
		 * Writes the 40-byte layout, with size reset to sizeOf.
		 */
		public void write(DataOutput outstream) throws IOException {
			// 4 bytes
			size = sizeOf;
			typeIO.writeUint32_t(size, outstream);
			// 2 bytes
			typeIO.writeUint16_t(version, outstream);
			// 2 bytes
			typeIO.writeUint16_t(pad, outstream);	
			// 8 bytes
			startSystemTime.write(outstream);
			// 8 bytes
			startSyncTime.write(outstream);
			// 8 bytes
			endSystemTime.write(outstream);
			// 8 bytes
			endSyncTime.write(outstream);
		}
		
	    public void export(Export exp) {
	    	export("", exp);
	    }
	    
		/**
		 * Only the four times are exported; size, version and pad are left out.
		 */
		public void export(String baseName, Export exp) {
			// 8 bytes
			startSystemTime.export(baseName+"startSystemTime"+"_",exp);
			// 8 bytes
			startSyncTime.export(baseName+"startSyncTime"+"_",exp);
			// 8 bytes
			endSystemTime.export(baseName+"endSystemTime"+"_",exp);
			// 8 bytes
			endSyncTime.export(baseName+"endSyncTime"+"_",exp);
		}
	}
	
}
