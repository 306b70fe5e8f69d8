/*
 * Holds a connection descriptor and moves it to and from a binary stream as a record that begins
 * with its own length. read takes a 16-bit size, buffers the rest of the record through the
 * SizeReader, and then parses the fixed fields from that buffer in a set order. write emits the
 * same fields in the same order, with the size set to sizeOf. Because both methods depend on one
 * field order, any added field must appear at the same place in both.
 */
package data;

import comms.SizeReader;
import comms.TypeIO;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AttachDescriptor {

    public static class tAttachDescriptor implements Cloneable {

        /**
         * Record size that write emits; if the strings take their given widths of 32 and 64 bytes,
         * the fields from size through password add up to exactly 260 bytes.
         */
        public final int sizeOf = 260;
        public TypeIO typeIO = new TypeIO();
        /**
         * When false, a size below 2 is not reported as an error.
         */
        public boolean throwSizeError = true;
        public SizeReader reader = new SizeReader();
        public int size, version, port, pad1;
        public long flag, connectSpeed, desiredSpeed;
        public float connectTimeout, timeout;
        public String name = new String();
        public long dataPort;
        public String hostName = new String();
        public int instrumentType;
        public String username = new String();
        public String password = new String();

        @Override
        public Object clone() {
            tAttachDescriptor attach;

            try {
                attach = (tAttachDescriptor) super.clone();
                attach.typeIO = new TypeIO();
                attach.reader = new SizeReader();
                attach.name = new String(name);
                attach.hostName = new String(hostName);
                attach.username = new String(username);
                attach.password = new String(password);
                return attach;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        public void read(DataInput instream) throws IOException {
            size = typeIO.readUint16_t(instream);
            // The size counts its own two bytes, so size - 2 bytes remain to be buffered; a size
            // above the reader's capacity is rejected before the body is read.
            if (size < 2) {
                if (throwSizeError) {
                    throw new IOException("Unrecognized descriptor format (size too small)");
                }
            } else if (size > reader.getSize()) {
                throw new IOException("Unrecognized descriptor format (size too large)");
            } else {
                reader.readIn(instream, size - 2);
            }

            // Every later field is parsed from the reader's buffered record instead of the
            // original stream.
            instream = reader.getInput();
            version = typeIO.readUint16_t(instream);
            port = typeIO.readUint16_t(instream);
            pad1 = typeIO.readUint16_t(instream);
            flag = typeIO.readUint32_t(instream);
            connectSpeed = typeIO.readUint32_t(instream);
            desiredSpeed = typeIO.readUint32_t(instream);
            connectTimeout = typeIO.readFloat(instream);
            timeout = typeIO.readFloat(instream);

            name = typeIO.readString(32, instream);
            dataPort = typeIO.readUint32_t(instream);
            hostName = typeIO.readString(64, instream);
            instrumentType = typeIO.readInt32_t(instream);

            username = typeIO.readString(64, instream);
            password = typeIO.readString(64, instream);

            // skip any additional data
            if (size > sizeOf) {
                instream.skipBytes(size - sizeOf);
            }
        }

        public void write(DataOutput outstream) throws IOException {
            // Always writes the current layout size and overwrites any size kept from an earlier
            // read.
            size = sizeOf;
            typeIO.writeUint16_t(size, outstream);
            typeIO.writeUint16_t(version, outstream);
            typeIO.writeUint16_t(port, outstream);
            typeIO.writeUint16_t(pad1, outstream);
            typeIO.writeUint32_t(flag, outstream);
            typeIO.writeUint32_t(connectSpeed, outstream);
            typeIO.writeUint32_t(desiredSpeed, outstream);
            typeIO.writeFloat(connectTimeout, outstream);
            typeIO.writeFloat(timeout, outstream);

            typeIO.writeString(name, 32, outstream);
            typeIO.writeUint32_t(dataPort, outstream);
            typeIO.writeString(hostName, 64, outstream);
            typeIO.writeInt32_t(instrumentType, outstream);

            typeIO.writeString(username, 64, outstream);
            typeIO.writeString(password, 64, outstream);
        }
    }
}
