/*
 * Defines the binary layouts of discovery messages and reads and writes them: a message header, an
 * identify reply, IP settings, admin settings, a picture header, and function description, call
 * and parameter records. Each nested class moves its fields in a fixed order through its own
 * TypeIO, and keeps unsigned 8-, 16- and 32-bit values in short, int and long so the full unsigned
 * range fits. All classes but functionParam_t start with a version byte and a size they declare
 * themselves. read passes the bytes after that prefix to the object's SizeReader and parses the
 * remaining fields from the reader's input, skipping trailing bytes past the known layout. write
 * always emits the layout's own length as the size.
 */
package discovery;

import comms.SizeReader;
import comms.TypeIO;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Has no state of its own; it only groups the record classes, which are static and so need no
 * outer instance.
 */
public class discoverData {

	/**
	 * Its size field is a single byte right after version, so the prefix is 2 bytes, while the
	 * other prefixed records use a pad byte and a two-byte size, giving a 4-byte prefix.
	 */
	public static class msgHeader_t implements Cloneable {
		/**
		 * 24 = 2-byte prefix + 8 string + 2 + 4 + 4 + 2 + 2. read and write use the literal 24
		 * rather than this field, so a change to the layout must update all three places.
		 */
		public final int sizeOf = 24;
		public short version;
		public short size;
		public String nortek = new String();
		public int param;
		public long toIdent;
		public long fromIdent;
		public int command;
		public int dataSize;
		public TypeIO typeIO = new TypeIO();
		/**
		 * When set to false, a declared size below the prefix length is accepted silently; in that
		 * case no bytes are passed to reader.readIn before the fields are parsed from
		 * reader.getInput().
		 */
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();
	
		/**
		 * super.clone copies fields shallowly, so the helpers get fresh instances and are not
		 * shared with the source object. Because Cloneable is implemented, the catch branch cannot
		 * run.
		 */
		public Object clone() {
			try {
				msgHeader_t msgHeader = (msgHeader_t)super.clone();
				msgHeader.typeIO = new TypeIO();
				msgHeader.reader = new SizeReader();
				msgHeader.nortek = new String(this.nortek);
				return msgHeader;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		public void read(DataInput instream) throws IOException {
			version = typeIO.readUint8_t(instream);
			size = typeIO.readUint8_t(instream);
			// Size counts the prefix bytes already consumed, so any value below 2 cannot describe
			// a valid record.
			if (size < 2) {
				if (throwSizeError) throw new IOException("Unrecognized descriptor format (size too small)");
			} else {
				// Rejects a declared body larger than what the reader reports as its size, before
				// any body bytes are taken from the stream.
				if (size > reader.getSize()) throw new IOException("Unrecognized descriptor format (size too large)");
				// The body is what remains after the 2 prefix bytes. For example, a declared size
				// of 30 passes 28 bytes to the reader.
				reader.readIn(instream, size - 2);
			}
			// From here on, fields come from the reader's input rather than the caller's stream.
			// The caller's stream has already been advanced past the whole record by readIn.
			instream = reader.getInput();
			nortek = typeIO.readString(8, instream);
			param = typeIO.readUint16_t(instream);
			toIdent = typeIO.readUint32_t(instream);
			fromIdent = typeIO.readUint32_t(instream);
			command = typeIO.readUint16_t(instream);
			dataSize = typeIO.readUint16_t(instream);
			// Tolerates longer records. With size 30, the fields use 22 of the 28 body bytes, and
			// the remaining 6 are skipped on the reader's input.
			if (size > 24) instream.skipBytes(size - 24);
		}
		
		public void write(DataOutput outstream) throws IOException {
			typeIO.writeUint8_t(version, outstream);
			// Overwrites any size that was read, so a record read with extra bytes is written back
			// at 24 bytes and loses the extras.
			size = 24;
			typeIO.writeUint8_t(size, outstream);
			typeIO.writeString(nortek, 8, outstream);
			typeIO.writeUint16_t(param, outstream);
			typeIO.writeUint32_t(toIdent, outstream);
			typeIO.writeUint32_t(fromIdent, outstream);
			typeIO.writeUint16_t(command, outstream);
			typeIO.writeUint16_t(dataSize, outstream);
		}
		
	}
	
	public static class identifyResponse_t implements Cloneable {
		/**
		 * 404 = 4 prefix + 4 + 6 + 2 + 64 + 64 + 32 + 64 + 4 + 16 + 16 + 64 + 64. The two arrays
		 * add one byte per element, so their lengths are part of the layout.
		 */
		public final int sizeOf = 404;
		public short version;
		public short pad;
		public int size;
		public long ipAddress;
		public short[] macAddress = new short[6];
		public short[] pad2 = new short[2];
		public String instrumentType = new String();
		public String firmwareVersion = new String();
		public String serialNo = new String();
		public String name = new String();
		public long netmask;
		public String bbpFirmwareVersion = new String();
		public String bbpFPGAVersion = new String();
		public String bbpSerialNo = new String();
		public String bbpName = new String();
		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

		/**
		 * The arrays are cloned and the strings copied, so the clone's arrays can change without
		 * affecting the source.
		 */
		public Object clone() {
			try {
				identifyResponse_t identifyResponse = (identifyResponse_t)super.clone();
				identifyResponse.typeIO = new TypeIO();
				identifyResponse.reader = new SizeReader();
				identifyResponse.macAddress = this.macAddress.clone();
				identifyResponse.pad2 = this.pad2.clone();
				identifyResponse.instrumentType = new String(this.instrumentType);
				identifyResponse.firmwareVersion = new String(this.firmwareVersion);
				identifyResponse.serialNo = new String(this.serialNo);
				identifyResponse.name = new String(this.name);
				identifyResponse.bbpFirmwareVersion = new String(this.bbpFirmwareVersion);
				identifyResponse.bbpFPGAVersion = new String(this.bbpFPGAVersion);
				identifyResponse.bbpSerialNo = new String(this.bbpSerialNo);
				identifyResponse.bbpName = new String(this.bbpName);
				return identifyResponse;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		public void read(DataInput instream) throws IOException {
			version = typeIO.readUint8_t(instream);
			pad = typeIO.readUint8_t(instream);
			// Two bytes wide here, so size can reach 65535. The check against reader.getSize() is
			// what bounds it.
			size = typeIO.readUint16_t(instream);
			if (size < 4) {
				if (throwSizeError) throw new IOException("Unrecognized descriptor format (size too small)");
			} else {
				if (size > reader.getSize()) throw new IOException("Unrecognized descriptor format (size too large)");
				// After the 4 prefix bytes, the remaining size - 4 bytes form the body. A size of
				// 404 passes 400 bytes.
				reader.readIn(instream, size - 4);
			}
			instream = reader.getInput();
			ipAddress = typeIO.readUint32_t(instream);
			// Fills all six elements in place, so the array must keep length 6 for the offsets
			// after it to line up.
			typeIO.readUint8_t(macAddress, instream);
			typeIO.readUint8_t(pad2, instream);
			instrumentType = typeIO.readString(64, instream);
			firmwareVersion = typeIO.readString(64, instream);
			serialNo = typeIO.readString(32, instream);
			name = typeIO.readString(64, instream);
			netmask = typeIO.readUint32_t(instream);
			bbpFirmwareVersion = typeIO.readString(16, instream);
			bbpFPGAVersion = typeIO.readString(16, instream);
			bbpSerialNo = typeIO.readString(64, instream);
			bbpName = typeIO.readString(64, instream);
			// A size of 410 leaves 6 bytes after the 400 parsed body bytes, and they are skipped.
			if (size > 404) instream.skipBytes(size - 404);
		}
		
		public void write(DataOutput outstream) throws IOException {
			typeIO.writeUint8_t(version, outstream);
			typeIO.writeUint8_t(pad, outstream);
			// Written as the constant no matter what was read, which matches the bytes this method
			// actually emits.
			size = 404;
			typeIO.writeUint16_t(size, outstream);
			typeIO.writeUint32_t(ipAddress, outstream);
			typeIO.writeUint8_t(macAddress, outstream);
			typeIO.writeUint8_t(pad2, outstream);
			typeIO.writeString(instrumentType, 64, outstream);
			typeIO.writeString(firmwareVersion, 64, outstream);
			typeIO.writeString(serialNo, 32, outstream);
			typeIO.writeString(name, 64, outstream);
			typeIO.writeUint32_t(netmask, outstream);
			typeIO.writeString(bbpFirmwareVersion, 16, outstream);
			typeIO.writeString(bbpFPGAVersion, 16, outstream);
			typeIO.writeString(bbpSerialNo, 64, outstream);
			typeIO.writeString(bbpName, 64, outstream);
		}
		
	}
	
	public static class configIP_t implements Cloneable {
		/**
		 * 96 = 4 prefix + six 4-byte values (24) + 64 + 1 + 1 + 2-element pad1.
		 */
		public final int sizeOf = 96;
		public short version;
		public short pad;
		public int size;
		public long addr;
		public long netmask;
		public long gateway;
		public long server;
		public long speed;
		public long duplex;
		public String hostName = new String();
		public short dhcp;
		public short spare;
		public short[] pad1 = new short[2];
		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

		public Object clone() {
			try {
				configIP_t configIP = (configIP_t)super.clone();
				configIP.typeIO = new TypeIO();
				configIP.reader = new SizeReader();
				configIP.hostName = new String(this.hostName);
				configIP.pad1 = this.pad1.clone();
				return configIP;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		 * Reads the same way as identifyResponse_t.read, with a 4-byte prefix and body size - 4.
		 */
		public void read(DataInput instream) throws IOException {
			version = typeIO.readUint8_t(instream);
			pad = typeIO.readUint8_t(instream);
			size = typeIO.readUint16_t(instream);
			if (size < 4) {
				if (throwSizeError) throw new IOException("Unrecognized descriptor format (size too small)");
			} else {
				if (size > reader.getSize()) throw new IOException("Unrecognized descriptor format (size too large)");
				reader.readIn(instream, size - 4);
			}
			instream = reader.getInput();
			addr = typeIO.readUint32_t(instream);
			netmask = typeIO.readUint32_t(instream);
			gateway = typeIO.readUint32_t(instream);
			server = typeIO.readUint32_t(instream);
			speed = typeIO.readUint32_t(instream);
			duplex = typeIO.readUint32_t(instream);
			hostName = typeIO.readString(64, instream);
			dhcp = typeIO.readUint8_t(instream);
			spare = typeIO.readUint8_t(instream);
			typeIO.readUint8_t(pad1, instream);
			// A shorter size still parses all 96 bytes' worth of fields from the reader's input.
			// Only a longer one triggers the skip.
			if (size > 96) instream.skipBytes(size - 96);
		}
		
		/**
		 * Writes exactly 96 bytes, in the same order read expects.
		 */
		public void write(DataOutput outstream) throws IOException {
			typeIO.writeUint8_t(version, outstream);
			typeIO.writeUint8_t(pad, outstream);
			size = 96;
			typeIO.writeUint16_t(size, outstream);
			typeIO.writeUint32_t(addr, outstream);
			typeIO.writeUint32_t(netmask, outstream);
			typeIO.writeUint32_t(gateway, outstream);
			typeIO.writeUint32_t(server, outstream);
			typeIO.writeUint32_t(speed, outstream);
			typeIO.writeUint32_t(duplex, outstream);
			typeIO.writeString(hostName, 64, outstream);
			typeIO.writeUint8_t(dhcp, outstream);
			typeIO.writeUint8_t(spare, outstream);
			typeIO.writeUint8_t(pad1, outstream);
		}
		
	}

	public static class admin_t implements Cloneable {
		/**
		 * 16 = 4 prefix + five one-byte settings + 7 bytes of pad1.
		 */
		public final int sizeOf = 16;
		public short version;
		public short pad;
		public int size;
		public short enableBootNetworkConsole;
		public short enableBootSerialConsole;
		public short bootDelay;
		public short enableFTPWrite;
		public short enableTelnet;
		public short[] pad1 = new short[7];
		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();
	
		/**
		 * pad1 is cloned so the two objects do not share one array.
		 */
		public Object clone() {
			try {
				admin_t admin = (admin_t)super.clone();
				admin.typeIO = new TypeIO();
				admin.reader = new SizeReader();
				admin.pad1 = this.pad1.clone();
				return admin;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		public void read(DataInput instream) throws IOException {
			version = typeIO.readUint8_t(instream);
			pad = typeIO.readUint8_t(instream);
			size = typeIO.readUint16_t(instream);
			if (size < 4) {
				if (throwSizeError) throw new IOException("Unrecognized descriptor format (size too small)");
			} else {
				if (size > reader.getSize()) throw new IOException("Unrecognized descriptor format (size too large)");
				reader.readIn(instream, size - 4);
			}
			instream = reader.getInput();
			enableBootNetworkConsole = typeIO.readUint8_t(instream);
			enableBootSerialConsole = typeIO.readUint8_t(instream);
			bootDelay = typeIO.readUint8_t(instream);
			enableFTPWrite = typeIO.readUint8_t(instream);
			enableTelnet = typeIO.readUint8_t(instream);
			// Consumes all seven pad1 bytes, which brings the record to 16.
			typeIO.readUint8_t(pad1, instream);
			if (size > 16) instream.skipBytes(size - 16);
		}
		
		public void write(DataOutput outstream) throws IOException {
			typeIO.writeUint8_t(version, outstream);
			typeIO.writeUint8_t(pad, outstream);
			// Overwrites size, so any extra bytes received on read are not written back out.
			size = 16;
			typeIO.writeUint16_t(size, outstream);
			typeIO.writeUint8_t(enableBootNetworkConsole, outstream);
			typeIO.writeUint8_t(enableBootSerialConsole, outstream);
			typeIO.writeUint8_t(bootDelay, outstream);
			typeIO.writeUint8_t(enableFTPWrite, outstream);
			typeIO.writeUint8_t(enableTelnet, outstream);
			typeIO.writeUint8_t(pad1, outstream);
		}
		
	}

	public static class pictureHdr_t implements Cloneable {
		/**
		 * 72 = 4 prefix + 4-byte pictureSize + 64-byte name.
		 */
		public final int sizeOf = 72;
		public short version;
		public short pad;
		public int size;
		public long pictureSize;
		public String fileName = new String();
		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

		public Object clone() {
			try {
				pictureHdr_t pictureHdr = (pictureHdr_t)super.clone();
				pictureHdr.typeIO = new TypeIO();
				pictureHdr.reader = new SizeReader();
				pictureHdr.fileName = new String(this.fileName);
				return pictureHdr;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		public void read(DataInput instream) throws IOException {
			version = typeIO.readUint8_t(instream);
			pad = typeIO.readUint8_t(instream);
			size = typeIO.readUint16_t(instream);
			if (size < 4) {
				if (throwSizeError) throw new IOException("Unrecognized descriptor format (size too small)");
			} else {
				if (size > reader.getSize()) throw new IOException("Unrecognized descriptor format (size too large)");
				reader.readIn(instream, size - 4);
			}
			instream = reader.getInput();
			pictureSize = typeIO.readUint32_t(instream);
			fileName = typeIO.readString(64, instream);
			// A size of 80 leaves 8 bytes to skip after the 68 body bytes that were parsed.
			if (size > 72) instream.skipBytes(size - 72);
		}
		
		public void write(DataOutput outstream) throws IOException {
			typeIO.writeUint8_t(version, outstream);
			typeIO.writeUint8_t(pad, outstream);
			size = 72;
			typeIO.writeUint16_t(size, outstream);
			typeIO.writeUint32_t(pictureSize, outstream);
			typeIO.writeString(fileName, 64, outstream);
		}
		
	}
	
	public static class functionDescription_t implements Cloneable {
		/**
		 * 168 = 4 prefix + 2 + 2 + 32 + 128. Unlike the other records, the second header byte is
		 * numParams rather than padding.
		 */
		public final int sizeOf = 168;
		public short version;
		public short numParams;
		public int size;
		public int functionNumber;
		public int pad;
		public String functionName = new String();
		public String functionDescription = new String();
		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

		public Object clone() {
			try {
				functionDescription_t functionDescription = (functionDescription_t)super.clone();
				functionDescription.typeIO = new TypeIO();
				functionDescription.reader = new SizeReader();
				functionDescription.functionName = new String(this.functionName);
				functionDescription.functionDescription = new String(this.functionDescription);
				return functionDescription;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		 * The byte that other records treat as padding is kept here as numParams, so it survives a
		 * round trip through read and write.
		 */
		public void read(DataInput instream) throws IOException {
			version = typeIO.readUint8_t(instream);
			numParams = typeIO.readUint8_t(instream);
			size = typeIO.readUint16_t(instream);
			if (size < 4) {
				if (throwSizeError) throw new IOException("Unrecognized descriptor format (size too small)");
			} else {
				if (size > reader.getSize()) throw new IOException("Unrecognized descriptor format (size too large)");
				reader.readIn(instream, size - 4);
			}
			instream = reader.getInput();
			functionNumber = typeIO.readUint16_t(instream);
			pad = typeIO.readUint16_t(instream);
			functionName = typeIO.readString(32, instream);
			functionDescription = typeIO.readString(128, instream);
			// For example, size 170 skips 2 trailing bytes after the 164 body bytes that were
			// parsed.
			if (size > 168) instream.skipBytes(size - 168);
		}
		
		public void write(DataOutput outstream) throws IOException {
			typeIO.writeUint8_t(version, outstream);
			typeIO.writeUint8_t(numParams, outstream);
			size = 168;
			typeIO.writeUint16_t(size, outstream);
			typeIO.writeUint16_t(functionNumber, outstream);
			typeIO.writeUint16_t(pad, outstream);
			typeIO.writeString(functionName, 32, outstream);
			typeIO.writeString(functionDescription, 128, outstream);
		}
		
	}

	public static class functionExec_t implements Cloneable {
		/**
		 * 6 = 4 prefix + the 2-byte functionNumber, the smallest prefixed record here.
		 */
		public final int sizeOf = 6;
		public short version;
		public short numParams;
		public int size;
		public int functionNumber;
		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

		public Object clone() {
			try {
				functionExec_t functionExec = (functionExec_t)super.clone();
				functionExec.typeIO = new TypeIO();
				functionExec.reader = new SizeReader();
				return functionExec;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		public void read(DataInput instream) throws IOException {
			version = typeIO.readUint8_t(instream);
			numParams = typeIO.readUint8_t(instream);
			size = typeIO.readUint16_t(instream);
			if (size < 4) {
				if (throwSizeError) throw new IOException("Unrecognized descriptor format (size too small)");
			} else {
				if (size > reader.getSize()) throw new IOException("Unrecognized descriptor format (size too large)");
				// With the minimum valid size of 4, readIn receives 0 bytes, yet functionNumber is
				// still read from the reader's input.
				reader.readIn(instream, size - 4);
			}
			instream = reader.getInput();
			functionNumber = typeIO.readUint16_t(instream);
			if (size > 6) instream.skipBytes(size - 6);
		}
		
		public void write(DataOutput outstream) throws IOException {
			typeIO.writeUint8_t(version, outstream);
			typeIO.writeUint8_t(numParams, outstream);
			// Written as 6, so a record read with extra trailing bytes loses them when written
			// back.
			size = 6;
			typeIO.writeUint16_t(size, outstream);
			typeIO.writeUint16_t(functionNumber, outstream);
		}
		
	}

	public static class functionParam_t implements Cloneable {
		/**
		 * 40 = 32 name + 4 + 2 + 2. This record has no version or size prefix.
		 */
		public final int sizeOf = 40;
		public String name = new String();
		public long paramSize;
		public int type;
		public int pad;
		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

		public Object clone() {
			try {
				functionParam_t functionParam = (functionParam_t)super.clone();
				functionParam.typeIO = new TypeIO();
				functionParam.reader = new SizeReader();
				functionParam.name = new String(this.name);
				return functionParam;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		 * Reads a fixed 40 bytes directly from the given stream, without the reader or a size
		 * check. The caller must position the stream at the record, and throwSizeError has no
		 * effect here.
		 */
		public void read(DataInput instream) throws IOException {
			name = typeIO.readString(32, instream);
			paramSize = typeIO.readUint32_t(instream);
			type = typeIO.readUint16_t(instream);
			pad = typeIO.readUint16_t(instream);
		}
		
		/**
		 * Writes the same 40 bytes in the order read consumes them, with no size field to update.
		 */
		public void write(DataOutput outstream) throws IOException {
			typeIO.writeString(name, 32, outstream);
			typeIO.writeUint32_t(paramSize, outstream);
			typeIO.writeUint16_t(type, outstream);
			typeIO.writeUint16_t(pad, outstream);
		}
		
	}
	
}
