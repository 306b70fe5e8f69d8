package data;

import comms.SizeReader;
import comms.TypeIO;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class StatusDescriptor {

	public static class tStatusDescriptor implements Cloneable { // tStatusDescriptor

        public final int sizeOf = 264;

		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;

		//Class to stream in bytes
		public SizeReader reader = new SizeReader();

		public int size;                      //Always the first value in the descriptor //
        public int version;                     //Version number //
        public short type;               //Type of message //
        public short id;
        public short colour;            //An integer indicating the colour of the message //
        public short level;             //An integer indicating the level of the message //
        public String text = new String();              //Message text //

		//Ensure that cloning is deep cloning
		public Object clone() {
			try {
				tStatusDescriptor out = (tStatusDescriptor) super.clone();
				out.typeIO = new TypeIO();
				out.reader = new SizeReader();
				out.text = new String(this.text);
				return out;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

		public void read(DataInput instream) throws IOException {
			size = typeIO.readUint16_t(instream); //bytesTotal
			if (size < 2){
				if (throwSizeError)
					throw new IOException("Unrecognized descriptor format (size too small)");
			} else if (size > reader.getSize()) {
				throw new IOException("Unrecognized descriptor format (size too large)");
			} else {
				reader.readIn(instream, size - 2);
			}
			instream = reader.getInput();

			version = typeIO.readUint16_t(instream);	//unsigned int
            type = typeIO.readUint8_t(instream);	    //BYTE
            id = typeIO.readUint8_t(instream);			//BYTE
            colour = typeIO.readUint8_t(instream);		//BYTE
            level = typeIO.readUint8_t(instream);		//BYTE
            text = typeIO.readString(256, instream);
			//unused here
			if (size > sizeOf)
				instream.skipBytes(size - sizeOf);
		}

		public void write(DataOutput outstream) throws IOException {
			size = sizeOf;
			typeIO.writeUint16_t(size, outstream);
            typeIO.writeUint16_t(version, outstream);
            typeIO.writeUint8_t(type, outstream);
            typeIO.writeUint8_t(id, outstream);
            typeIO.writeUint8_t(colour, outstream);
            typeIO.writeUint8_t(level, outstream);
            typeIO.writeString(text, 256, outstream);
		}


    }
}
