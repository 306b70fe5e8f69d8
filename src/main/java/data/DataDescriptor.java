/*
 * Nested classes each model one fixed-layout binary record, with read and write methods built on
 * the primitive helpers of TypeIO. Each read takes a size prefix, checks it against the
 * SizeReader's capacity, buffers the rest of the record into that SizeReader, and parses the
 * fields from the buffer, skipping any bytes beyond the layout the class knows. The prefix is one
 * byte for line, conversion, axis and input records, and two bytes for frame, set, data block and
 * data set header records. Each write resets size to the class's sizeOf and emits the fields in
 * the same order the read consumes them. Every instance owns its TypeIO and SizeReader, and clone
 * gives the copy new ones plus copied strings and arrays.
 */
package data;

import comms.SizeReader;
import comms.TypeIO;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Holds no state of its own; it only groups the static record classes.
 */
public class DataDescriptor {

// tLineDescriptor - line attributes
    public static class tLineDescriptor implements Cloneable {
        /**
         * The value 36 matches the size byte, three one-byte fields and a 32-character name
         * (1+1+1+1+32), provided each uint8 field takes one byte and the name takes 32.
         */
        public final int sizeOf = 36;
        public TypeIO typeIO;
        public SizeReader reader;
        /**
         * When false, a size prefix of zero is accepted without an exception, but the too-large
         * check still applies.
         */
        public boolean throwSizeError;

        public tLineDescriptor() {
            typeIO = new TypeIO();
            throwSizeError = true;
            reader = new SizeReader();
            // The name starts as an empty string, so clone and write can run before the first read
            // without meeting a null.
            name = new String();
        }
        
        // Description:
        //  Creates a clone of the current instance.
        @Override
        public Object clone() {
            tLineDescriptor clone = null;
            try {
              // Object.clone copies every field value, including references, so the lines below
              // replace the helpers and the name so that the copy shares no buffer with the
              // original.
              clone = (tLineDescriptor) super.clone();
              clone.typeIO = new TypeIO();
              clone.reader = new SizeReader();
              clone.name = new String(name);
            } catch (CloneNotSupportedException e) {
              // The class implements Cloneable, so Object.clone does not throw here; if it ever
              // did, the method would print the trace and return null.
              e.printStackTrace();
            }
            return clone;
        }
        
        // read() - reads from input stream.
        public void read(DataInput instream) throws IOException {
        	// The one-byte prefix is unsigned and is held in a short, so it ranges from 0 to 255
        	// and counts the prefix byte itself.
        	size = typeIO.readUint8_t(instream);
            // A valid size is buffered minus the one prefix byte already consumed. A size of zero
            // with throwSizeError false skips the buffering step, and the fields are still parsed
            // from reader.getInput().
            if (size < 1) {
            	if (throwSizeError)
            		throw new IOException("Unrecognized descriptor format (size too small)");
            } else if (size > reader.getSize() )
        		throw new IOException("Unrecognized descriptor format (size too large)");
            else
            	reader.readIn(instream, (int)size - 1);
            
            // Reassigning the parameter means every later read, including the final skip, comes
            // from the buffered record rather than the caller's stream. This keeps the outer
            // stream positioned exactly at the end of the record.
            instream = reader.getInput();
      		options = typeIO.readUint8_t(instream);
      		pad2 = typeIO.readUint8_t(instream);
      		pad3 = typeIO.readUint8_t(instream);
      		name = typeIO.readString(32, instream);
      		// For example, a prefix of 40 buffers 39 bytes, the fields use 35 of them, and 4
      		// trailing bytes are skipped.
      		if (size > sizeOf)
      			instream.skipBytes(size - sizeOf);
        }
        
        // write() - writes the data to the ouput stream.
        public void write(DataOutput outstream) throws IOException {
        	// This overwrites any size taken from a previous read, so a record read with extra
        	// trailing bytes is written back in the 36-byte layout only.
        	size = sizeOf;
        	typeIO.writeUint8_t(size, outstream);
       		typeIO.writeUint8_t(options, outstream);
       		typeIO.writeUint8_t(pad2, outstream);
       		typeIO.writeUint8_t(pad3, outstream);
       		typeIO.writeString(name, 32, outstream);
        }

        // Data
        public short size, options, pad2, pad3;
        /**
         * Holds the string as returned by readString with a length of 32; write pads or cuts it to
         * the same width through writeString.
         */
        public String name;
    }

// tConvert - conversion coefficients
    public static class tConvert implements Cloneable{
            /**
             * The value 72 matches the size byte, order, type, five pad bytes and eight doubles
             * (1+1+1+5+64).
             */
            public final int sizeOf = 72;
            public TypeIO typeIO;
            public SizeReader reader;
            public boolean throwSizeError;

            public tConvert() {
                typeIO = new TypeIO();
                throwSizeError = true;
                reader = new SizeReader();
                // The array lengths fix how many values the array overloads of TypeIO read and
                // write, so resizing them changes the record layout.
                pad = new short[5];
                coeff = new double[8];
            }
            
            // Description:
            //  Creates a clone of the current instance.
            @Override
            public Object clone() {
                tConvert clone = null;
                try {
                  clone = (tConvert) super.clone();
                  clone.typeIO = new TypeIO();
                  clone.reader = new SizeReader();
                  // The arrays are cloned because Object.clone would leave both objects pointing
                  // at the same pad and coeff arrays.
                  clone.pad =  pad.clone();
                  clone.coeff =  coeff.clone();
                } catch (CloneNotSupportedException e) {
                  e.printStackTrace();
                }
                return clone;
            }
        
			// read() - reads from input stream.
			public void read(DataInput instream) throws IOException {
				// The size logic is the same as in tLineDescriptor: a one-byte prefix, with the
				// remaining size-1 bytes buffered.
				size = typeIO.readUint8_t(instream);
				if (size < 1) {
	            	if (throwSizeError)
	            		throw new IOException("Unrecognized descriptor format (size too small)");
	            } else if (size > reader.getSize() )
	        		throw new IOException("Unrecognized descriptor format (size too large)");
	            else
	            	reader.readIn(instream, (int)size - 1);
	            
				instream = reader.getInput();
				order = typeIO.readUint8_t(instream);
				type = typeIO.readUint8_t(instream);
				// These calls fill the existing arrays in place rather than returning new ones, so
				// pad and coeff must already be allocated, as the constructor ensures.
				typeIO.readUint8_t(pad, instream);
				typeIO.readDouble(coeff, instream);
				if (size > sizeOf)
					instream.skipBytes(size - sizeOf);
			}
        
			// write() - writes the data to the ouput stream.
			public void write(DataOutput outstream) throws IOException {
				// Writing always emits the 72-byte layout with all eight coefficients, whatever
				// size was read.
				size = sizeOf;
				typeIO.writeUint8_t(size, outstream);
				typeIO.writeUint8_t(order, outstream);
				typeIO.writeUint8_t(type, outstream);
				typeIO.writeUint8_t(pad, outstream);
				typeIO.writeDouble(coeff, outstream);
			}
        
			public short size;
			public short order, type;
			public short[] pad;
			public double[] coeff;
    }

// tAxis - axis attributes
    public static class tAxis implements Cloneable {
        /**
         * The value 88 matches the size byte, seven pad bytes, two doubles and two 32-character
         * strings (1+7+8+8+32+32).
         */
        public final int sizeOf = 88;
        public TypeIO typeIO;
        public SizeReader reader;
        public boolean throwSizeError;

        public tAxis() {
            typeIO = new TypeIO();
            throwSizeError = true;
            reader = new SizeReader();
            // Seven pad bytes come right after the size byte, ahead of the doubles.
            pad = new short[7];
            title = new String();
            units = new String();
        }

        // Description:
        //  Creates a clone of the current instance.
        @Override
        public Object clone() {
            tAxis clone = null;
            try {
              clone = (tAxis) super.clone();
              clone.typeIO = new TypeIO();
              clone.reader = new SizeReader();
              clone.pad =  pad.clone();
              // Title and units are copied separately so that the clone holds its own strings.
              clone.title = new String(title);
              clone.units = new String(units);
            } catch (CloneNotSupportedException e) {
              e.printStackTrace();
            }
            return clone;
        }
                
		    // read() - reads from input stream.
		    public void read(DataInput instream) throws IOException {
		    	size = typeIO.readUint8_t(instream);
		    	if (size < 1) {
	            	if (throwSizeError)
	            		throw new IOException("Unrecognized descriptor format (size too small)");
	            } else if (size > reader.getSize() )
	        		throw new IOException("Unrecognized descriptor format (size too large)");
	            else
	            	reader.readIn(instream, (int)size - 1);
		    	
		        instream = reader.getInput();
		        // The field order is pad, max, min, title, units, and write must keep that same
		        // order.
		        typeIO.readUint8_t(pad, instream);
		        // Max is stored before min in the record.
		        max = typeIO.readDouble(instream);
		        min = typeIO.readDouble(instream);
		        title = typeIO.readString(32, instream);
		        units = typeIO.readString(32, instream);
		        if (size > sizeOf)
		        	instream.skipBytes(size - sizeOf);
		    }
        
		    // write() - writes the data to the ouput stream.
		    public void write(DataOutput outstream) throws IOException {
		        size = sizeOf;
		        typeIO.writeUint8_t(size, outstream);
		        typeIO.writeUint8_t(pad, outstream);
		        typeIO.writeDouble(max, outstream);
		        typeIO.writeDouble(min, outstream);
		        typeIO.writeString(title, 32, outstream);
		        typeIO.writeString(units, 32, outstream);
		    }

        // Data
        public short size;
        public short[] pad;
        public double max, min;
        public String title;
        public String units;
    };

// tInput - input attributes
    public static class tInput implements Cloneable {
        /**
         * The value 44 matches the size byte, seven one-byte fields, a four-byte count and a
         * 32-character name (1+7+4+32).
         */
        public final int sizeOf = 44;
        public TypeIO typeIO;
        public SizeReader reader;
        public boolean throwSizeError;
		
        public tInput() {
            typeIO = new TypeIO();
            throwSizeError = true;
            reader = new SizeReader();
            name = new String();
        }
        
        // Description:
        //  Creates a clone of the current instance.
        @Override
        public Object clone() {
            tInput clone = null;
            try {
              clone = (tInput) super.clone();
              clone.typeIO = new TypeIO();
              clone.reader = new SizeReader();
              clone.name = new String(name);
            } catch (CloneNotSupportedException e) {
              e.printStackTrace();
            }
            return clone;
        }
                
		// read() - reads from input stream.
		public void read(DataInput instream) throws IOException {
		    size = typeIO.readUint8_t(instream);
		    if (size < 1) {
            	if (throwSizeError)
            		throw new IOException("Unrecognized descriptor format (size too small)");
            } else if (size > reader.getSize() )
        		throw new IOException("Unrecognized descriptor format (size too large)");
            else
            	reader.readIn(instream, (int)size - 1);
		    
		    instream = reader.getInput();
		    // The seven one-byte fields are read back to back before the 32-bit point count.
		    xType = typeIO.readUint8_t(instream);
		    yType = typeIO.readUint8_t(instream);
		    nLines = typeIO.readUint8_t(instream);
		    orient = typeIO.readUint8_t(instream);
		    processing = typeIO.readUint8_t(instream);
		    pad2 = typeIO.readUint8_t(instream);
		    pad3 = typeIO.readUint8_t(instream);
		    // The unsigned 32-bit count is held in a long because a Java int cannot hold values
		    // above 2147483647.
		    nPoints = typeIO.readUint32_t(instream);
		    name = typeIO.readString(32, instream);
		    if (size > sizeOf)
		    	instream.skipBytes(size - sizeOf);
		}
        
		// write() - writes the data to the ouput stream.
		public void write(DataOutput outstream) throws IOException {
		    size = sizeOf;
		    typeIO.writeUint8_t(size, outstream);
		    typeIO.writeUint8_t(xType, outstream);
		    typeIO.writeUint8_t(yType, outstream);
		    typeIO.writeUint8_t(nLines, outstream);
		    typeIO.writeUint8_t(orient, outstream);
		    typeIO.writeUint8_t(processing, outstream);
		    typeIO.writeUint8_t(pad2, outstream);
		    typeIO.writeUint8_t(pad3, outstream);
		    typeIO.writeUint32_t(nPoints, outstream);
		    typeIO.writeString(name, 32, outstream);
		}

		// Data
        public short size, xType, yType, nLines, orient, processing, pad2, pad3;
        /**
         * Range 0 to 4294967295 when it comes from readUint32_t.
         */
        public long nPoints;
        public String name;
    };

// tFrameDescriptor - frame type attributes
    public static class tFrameDescriptor implements Cloneable {
        /**
         * The value 136 matches a two-byte size, two one-byte fields, a 32-character name, a
         * 96-character comment and four one-byte fields (2+1+1+32+96+4).
         */
        public final int sizeOf = 136;
        public TypeIO typeIO;
        public SizeReader reader;
        public boolean throwSizeError;

        public tFrameDescriptor() {
            typeIO = new TypeIO();
            throwSizeError = true;
            reader = new SizeReader();
            name = new String();
            comment = new String();
        }

        // Description:
        //  Creates a clone of the current instance.
        @Override
        public Object clone() {
            tFrameDescriptor clone = null;
            try {
              clone = (tFrameDescriptor) super.clone();
              clone.typeIO = new TypeIO();
              clone.reader = new SizeReader();
              clone.name = new String(name);
              clone.comment = new String(comment);
            } catch (CloneNotSupportedException e) {
              e.printStackTrace();
            }
            return clone;
        }
                
        // read() - reads from input stream.
        public void read(DataInput instream) throws IOException {
        	// From this class on, the prefix is a two-byte unsigned value held in an int, and it
        	// counts both of its own bytes.
        	size = typeIO.readUint16_t(instream);
        	// The minimum valid size is 2, and the buffered length is size-2. For example, a
        	// prefix of 136 buffers the 134 bytes that follow it.
        	if (size < 2) {
            	if (throwSizeError)
            		throw new IOException("Unrecognized descriptor format (size too small)");
            } else if (size > reader.getSize())
        		throw new IOException("Unrecognized descriptor format (size too large)");
            else
            	reader.readIn(instream, size - 2);
        	
        	instream = reader.getInput();
        	nInputs = typeIO.readUint8_t(instream);
        	display = typeIO.readUint8_t(instream);
        	name = typeIO.readString(32, instream);
        	// The comment field is 96 characters wide, so it is three times the width of name.
        	comment = typeIO.readString(96, instream);
        	// The trailing four one-byte fields come after both strings, so both string widths
        	// must stay fixed for these offsets to hold.
        	processing = typeIO.readUint8_t(instream);
        	displayParameter = typeIO.readUint8_t(instream);
        	pad2 = typeIO.readUint8_t(instream);
        	pad3 = typeIO.readUint8_t(instream);
        	// Any bytes past the 136 known ones are skipped inside the buffered block only.
        	if (size > sizeOf)
        		instream.skipBytes(size - sizeOf);
        }
        
        // write() - writes the data to the ouput stream.
        public void write(DataOutput outstream) throws IOException {
        	size = sizeOf;
        	typeIO.writeUint16_t(size, outstream);
        	typeIO.writeUint8_t(nInputs, outstream);
        	typeIO.writeUint8_t(display, outstream);
        	typeIO.writeString(name, 32, outstream);
        	typeIO.writeString(comment, 96, outstream);
        	typeIO.writeUint8_t(processing, outstream);
        	typeIO.writeUint8_t(displayParameter, outstream);
        	typeIO.writeUint8_t(pad2, outstream);
        	typeIO.writeUint8_t(pad3, outstream);
        }
        
        // Data
        public int size;
        public short nInputs, display;
        public String name;
        public String comment;
        public short processing;
        public short displayParameter;
        public short pad2, pad3;
    };

// tSetParameters - data set attributes
    public static class tSetParameters implements Cloneable {
        /**
         * The value 48 matches a two-byte size, two one-byte fields, a 32-bit set count, a float,
         * a 32-character name and a 32-bit dropped count (2+1+1+4+4+32+4).
         */
        public final int sizeOf = 48;
        public TypeIO typeIO;
        public SizeReader reader;
        public boolean throwSizeError;

        public tSetParameters() {
            typeIO = new TypeIO();
            throwSizeError = true;
            reader = new SizeReader();
            name = new String();
        }
        
        // Description:
        //  Creates a clone of the current instance.
        @Override
        public Object clone() {
            tSetParameters clone = null;
            try {
              clone = (tSetParameters) super.clone();
              clone.typeIO = new TypeIO();
              clone.reader = new SizeReader();
              clone.name = new String(name);
            } catch (CloneNotSupportedException e) {
              e.printStackTrace();
            }
            return clone;
        }
                
        // read() - reads from input stream.
        public void read(DataInput instream) throws IOException {
            size = typeIO.readUint16_t(instream);
            if (size < 2) {
            	if (throwSizeError)
            		throw new IOException("Unrecognized descriptor format (size too small)");
            } else if (size > reader.getSize())
        		throw new IOException("Unrecognized descriptor format (size too large)");
            else
            	reader.readIn(instream, size - 2);
            
            instream = reader.getInput();
            nFrameTypes = typeIO.readUint8_t(instream);
            display = typeIO.readUint8_t(instream);
            nSets = typeIO.readUint32_t(instream);
            // The rate is read as a float, so it uses the width TypeIO gives readFloat and keeps
            // single precision in the field.
            rate = typeIO.readFloat(instream);
            name = typeIO.readString(32, instream);
            // The dropped-set count sits after the name, at the end of the known layout.
            droppedSets = typeIO.readUint32_t(instream);
            if (size > sizeOf)
            	instream.skipBytes(size - sizeOf);
        }
        
        // write() - writes the data to the ouput stream.
        public void write(DataOutput outstream) throws IOException {
        	size = sizeOf;
        	typeIO.writeUint16_t(size, outstream);
        	typeIO.writeUint8_t(nFrameTypes, outstream);
        	typeIO.writeUint8_t(display, outstream);
        	typeIO.writeUint32_t(nSets, outstream);
        	typeIO.writeFloat(rate, outstream);
        	typeIO.writeString(name, 32, outstream);
        	typeIO.writeUint32_t(droppedSets, outstream);
        }
        
        // Data
        public int size;
        public short nFrameTypes, display;
        /**
         * Unsigned 32-bit counts are held in longs for the same range reason as nPoints.
         */
        public long nSets;
        public float rate;
        public String name;
        public long droppedSets;
    };

// tDataBlock - Instrument data information
    public static class tDataBlock implements Cloneable {
        /**
         * The value 38 matches a two-byte size, a two-byte version, two one-byte fields and a
         * 32-character instrument name (2+2+1+1+32).
         */
        public final int sizeOf = 38;
        public TypeIO typeIO;
        public SizeReader reader;
        public boolean throwSizeError;

        public tDataBlock() {
            typeIO = new TypeIO();
            throwSizeError = true;
            reader = new SizeReader();
            instrumentName = new String();
        }
        
        // Description:
        //  Creates a clone of the current instance.
        @Override
        public Object clone() {
            tDataBlock clone = null;
            try {
              clone = (tDataBlock) super.clone();
              clone.typeIO = new TypeIO();
              clone.reader = new SizeReader();
              clone.instrumentName = new String(instrumentName);
            } catch (CloneNotSupportedException e) {
              e.printStackTrace();
            }
            return clone;
        }
                
        // read() - reads from input stream.
        public void read(DataInput instream) throws IOException {
            size = typeIO.readUint16_t(instream);
            if (size < 2) {
            	if (throwSizeError)
            		throw new IOException("Unrecognized descriptor format (size too small)");
            } else if (size > reader.getSize())
        		throw new IOException("Unrecognized descriptor format (size too large)");
            else
            	reader.readIn(instream, size - 2);
            
            instream = reader.getInput();
            // The unsigned 16-bit version is held in an int, so it ranges from 0 to 65535.
            version = typeIO.readUint16_t(instream);
            nSetTypes = typeIO.readUint8_t(instream);
            display = typeIO.readUint8_t(instream);
            instrumentName = typeIO.readString(32, instream);
            
            // A larger size than 38 is tolerated by skipping the extra bytes inside the buffer.
            if (size > sizeOf)
            	instream.skipBytes(size - sizeOf);
        }
        
        // write() - writes the data to the ouput stream.
        public void write(DataOutput outstream) throws IOException {
        	size = sizeOf;
        	typeIO.writeUint16_t(size, outstream);
	        typeIO.writeUint16_t(version, outstream);
	        typeIO.writeUint8_t(nSetTypes, outstream);
	        typeIO.writeUint8_t(display, outstream);
	        typeIO.writeString(instrumentName, 32, outstream);
		}
        
        // Data
        public int size;
        public int version;
        public short nSetTypes, display;
        public String instrumentName;
    };

// tDataSetHdr - frame: Data Set header information
    public static class tDataSetHdr implements Cloneable {
        /**
         * Size, setType, conversionHeaders and blockSize take 2+1+1+4 = 8 bytes, which leaves 24
         * of the 32 for the three nested time values.
         */
        public final int sizeOf = 32;
        public TypeIO typeIO;
        public SizeReader reader;
        public boolean throwSizeError;

        public tDataSetHdr() {
            typeIO = new TypeIO();
            throwSizeError = true;
            reader = new SizeReader();
            // The three time objects are created up front because read calls methods on them
            // directly instead of assigning new ones.
            startTime = new tTime();
            endTime = new tTime();
            instrumentTime = new tTime();
        }
        
        // Description:
        //  Creates a clone of the current instance.
        @Override
        public Object clone() {
            tDataSetHdr clone = null;
            try {
              clone = (tDataSetHdr) super.clone();
              clone.typeIO = new TypeIO();
              clone.reader = new SizeReader();
              // Each time value is copied through its own clone, so the new header does not share
              // time objects with the original.
              clone.startTime = (tTime) startTime.clone();
              clone.endTime = (tTime) endTime.clone();
              clone.instrumentTime = (tTime) instrumentTime.clone();
            } catch (CloneNotSupportedException e) {
              e.printStackTrace();
            }
            return clone;
        }
                
        // read() - reads from input stream.
        public void read(DataInput instream) throws IOException {
        	size = typeIO.readUint16_t(instream);
        	if (size < 2) {
            	if (throwSizeError)
            		throw new IOException("Unrecognized descriptor format (size too small)");
            } else if (size > reader.getSize())
        		throw new IOException("Unrecognized descriptor format (size too large)");
            else
            	reader.readIn(instream, size - 2);
        	
        	instream = reader.getInput();
        	setType = typeIO.readUint8_t(instream);
        	conversionHeaders = typeIO.readUint8_t(instream);
        	// The unsigned 32-bit block size is held in a long.
        	blockSize = typeIO.readUint32_t(instream);
        	// Each nested time has its throwSizeError flag cleared just before it is read. The
        	// nested times are read from this record's buffer, so they consume bytes inside the
        	// size given by this header's prefix.
        	startTime.throwSizeError = false;
        	startTime.read(instream);
        	endTime.throwSizeError = false;
        	endTime.read(instream);
        	instrumentTime.throwSizeError = false;
        	instrumentTime.read(instream);
        	
        	// The skip runs after the three nested reads, so any bytes left over past 32 are
        	// discarded only from this header's buffer.
        	if (size > sizeOf)
        		instream.skipBytes(size - sizeOf);
        }
        
        // write() - writes the data to the ouput stream.
        public void write(DataOutput outstream) throws IOException {
        	// Writing resets size to 32 before the nested times are written. The times are written
        	// in the same start, end, instrument order that read consumes them.
        	size = sizeOf;
        	typeIO.writeUint16_t(size, outstream);
        	typeIO.writeUint8_t(setType, outstream);
    	    typeIO.writeUint8_t(conversionHeaders, outstream);
    	    typeIO.writeUint32_t(blockSize, outstream);
    	    startTime.write(outstream);
    	    endTime.write(outstream);
    	    instrumentTime.write(outstream);
		}
        
        // Data
        public int size;
        public short setType, conversionHeaders;
        public long blockSize;
        /**
         * The three fields always refer to separate objects, both after construction and after
         * clone.
         */
        public tTime startTime, endTime, instrumentTime;
    };


}
