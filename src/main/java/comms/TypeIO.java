/*
 * Reads and writes values in a little-endian binary layout over Java's big-endian DataInput and
 * DataOutput streams. Each multi-byte value goes through the stream's own big-endian primitive,
 * and a swap call then reverses its bytes. Unsigned kinds are widened to the next larger Java type
 * so their full range stays positive. Strings use either a fixed-size zero-padded field or a
 * zero-terminated run. The class keeps no state, so the reader must ask for the same kinds, widths
 * and order that the writer used.
 */
package comms;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public class TypeIO {

	/**
	 * Names the numeric kinds that the read and write methods cover, plus NORAW.
	 */
	public enum DataType {
		INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64, FLOAT, DOUBLE, NORAW
	};

	/**
	 * A boolean takes two bytes on the wire, and any nonzero value reads as true, so a 2 reads as
	 * true.
	 */
	public boolean readBoolean(DataInput dis) throws IOException {
		short v = readInt16_t(dis);
		if (v != 0)
			return true;
		else
			return false;
	}

	/**
	 * Writes 1 or 0 as a two-byte little-endian value, the form that readBoolean expects.
	 */
	public void writeBoolean(boolean b, DataOutput dos) throws IOException {
		short v = b ? (short) 1 : (short) 0;
		writeInt16_t(v, dos);
	}

	public byte readChar(DataInput dis) throws IOException {
		return dis.readByte();
	}

	public byte readInt8_t(DataInput dis) throws IOException {
		return dis.readByte();
	}

	/**
	 * Each char gets one signed byte cast to char, and no charset decoding takes place.
	 */
	public void readChar(char[] v, DataInput dis) throws IOException {
		for (int i = 0; i < v.length; i++)
			v[i] = (char) dis.readByte();
	}

	public void readInt8_t(byte[] v, DataInput dis) throws IOException {
		for (int i = 0; i < v.length; i++)
			v[i] = dis.readByte();
	}

	/**
	 * readUnsignedByte keeps the value in 0..255, so a wire byte 0xFF returns 255 rather than -1.
	 */
	public short readUchar(DataInput dis) throws IOException {
		return (short) dis.readUnsignedByte();
	}

	public short readUint8_t(DataInput dis) throws IOException {
		return (short) dis.readUnsignedByte();
	}

	public void readUchar(short[] v, DataInput dis) throws IOException {
		for (int i = 0; i < v.length; i++)
			v[i] = readUchar(dis);
	}

	public void readUint8_t(short[] v, DataInput dis) throws IOException {
		for (int i = 0; i < v.length; i++)
			v[i] = readUint8_t((dis));
	}

	// Byte order reversal: DataInput/DataOutput are big-endian, the wire format is little-endian.
	public short swap(final short value) {
		// Swaps the two bytes, so 0x1234 becomes 0x3412, and the result is read back as a signed
		// short.
		short data = (short) (((value & 0xFF) << 8) | ((value >> 8) & 0xFF));
		return data;
	}

	/**
	 * Does the same swap as swap(short) but returns an int in 0..65535. For wire bytes FF 00,
	 * readShort gives 0xFF00 and this returns 0x00FF, which is 255.
	 */
	public int swapUnsigned(final short value) {
		int data = ((value & 0xFF) << 8) | ((value >> 8) & 0xFF);
		return data;
	}

	/**
	 * Reverses all four bytes, so 0x11223344 becomes 0x44332211.
	 */
	public int swap(final int value) {
		int b1 = (value & 0xff) << 24;
		int b2 = ((value >> 8) & 0xff) << 16;
		int b3 = ((value >> 16) & 0xff) << 8;
		int b4 = ((value >> 24) & 0xff) << 0;

		return b1 | b2 | b3 | b4;
	}

	public long swapUnsigned(final int value) {
		// The cast to long must come before the shift by 24. As an int shift, 0x80 << 24 would
		// turn negative and sign-extend, and the result would fall outside 0..4294967295.
		long b1 = (long) (value & 0xFF) << 24;
		// These shifts stay within 0x00FFFFFF as ints, so widening them to long cannot add sign
		// bits.
		long b2 = ((value >> 8) & 0xFF) << 16;
		long b3 = ((value >> 16) & 0xFF) << 8;
		long b4 = ((value >> 24) & 0xFF) << 0;

		return b1 | b2 | b3 | b4;
	}

	/**
	 * The masks work on a long, so each of the eight bytes moves to its mirrored place without
	 * sign spill.
	 */
	public long swap(final long value) {
		long b1 = (value & 0xff) << 56;
		long b2 = ((value >> 8) & 0xff) << 48;
		long b3 = ((value >> 16) & 0xff) << 40;
		long b4 = ((value >> 24) & 0xff) << 32;
		long b5 = ((value >> 32) & 0xff) << 24;
		long b6 = ((value >> 40) & 0xff) << 16;
		long b7 = ((value >> 48) & 0xff) << 8;
		long b8 = ((value >> 56) & 0xff) << 0;

		return b1 | b2 | b3 | b4 | b5 | b6 | b7 | b8;
	}

	/**
	 * Identical to readInt16_t: two bytes, signed, little-endian.
	 */
	public short readShort(DataInput dis) throws IOException {
		short s = dis.readShort();
		short v = swap(s);
		return v;
	}

	public short readInt16_t(DataInput dis) throws IOException {
		short s = dis.readShort();
		short v = swap(s);
		return v;
	}

	public void readShort(short[] v, DataInput dis) throws IOException {
		for (int i = 0; i < v.length; i++) {
			short s = dis.readShort();
			v[i] = swap(s);
		}
	}

	public void readInt16_t(short[] v, DataInput dis) throws IOException {
		for (int i = 0; i < v.length; i++) {
			short s = dis.readShort();
			v[i] = swap(s);
		}
	}

	/**
	 * Each signed 16-bit value is sign-extended into the int slot, so wire bytes FF FF store -1.
	 */
	public void readInt16_t(int[] v, DataInput dis) throws IOException {
		for (int i = 0; i < v.length; i++) {
			short s = dis.readShort();
			v[i] = swap(s);
		}
	}

	/**
	 * Returns 0..65535, the same as readUint16_t.
	 */
	public int readUshort(DataInput dis) throws IOException {
		short s = dis.readShort();
		int v = swapUnsigned(s);
		return v;
	}

	public int readUint16_t(DataInput dis) throws IOException {
		short s = dis.readShort();
		int v = swapUnsigned(s);
		return v;
	}

	public void readUshort(int[] v, DataInput dis) throws IOException {
		for (int i = 0; i < v.length; i++) {
			short s = dis.readShort();
			v[i] = swapUnsigned(s);
		}
	}

	public void readUint16_t(int[] v, DataInput dis) throws IOException {
		for (int i = 0; i < v.length; i++) {
			short s = dis.readShort();
			v[i] = swapUnsigned(s);
		}
	}

	public int readInt(DataInput dis) throws IOException {
		int i = dis.readInt();
		int v = swap(i);
		return v;
	}

	public int readInt32_t(DataInput dis) throws IOException {
		int i = dis.readInt();
		int v = swap(i);
		return v;
	}

	public void readInt(int[] v, DataInput dis) throws IOException {
		for (int j = 0; j < v.length; j++) {
			v[j] = swap(dis.readInt());
		}
	}

	public void readInt32_t(int[] v, DataInput dis) throws IOException {
		for (int j = 0; j < v.length; j++) {
			v[j] = swap(dis.readInt());
		}
	}

	/**
	 * Returns 0..4294967295. Wire bytes FF FF FF FF give 4294967295 rather than -1.
	 */
	public long readUint(DataInput dis) throws IOException {
		int i = dis.readInt();
		long v = swapUnsigned(i);
		return v;
	}

	public long readUint32_t(DataInput dis) throws IOException {
		int i = dis.readInt();
		long v = swapUnsigned(i);
		return v;
	}

	public void readUint(long[] v, DataInput dis) throws IOException {
		for (int j = 0; j < v.length; j++) {
			int i = dis.readInt();
			v[j] = swapUnsigned(i);
		}
	}

	public void readUint32_t(long[] v, DataInput dis) throws IOException {
		for (int j = 0; j < v.length; j++) {
			int i = dis.readInt();
			v[j] = swapUnsigned(i);
		}
	}

	/**
	 * This "long" is a four-byte field, so the call reads 4 bytes and returns a signed int.
	 */
	public int readLong(DataInput dis) throws IOException {
		int i = dis.readInt();
		return swap(i);
	}

	/**
	 * Reads 4 bytes as unsigned, the same as readUint.
	 */
	public long readUlong(DataInput dis) throws IOException {
		int i = dis.readInt();
		return swapUnsigned(i);
	}

	public long readInt64_t(DataInput dis) throws IOException {
		long v = dis.readLong();
		v = swap(v);
		return v;
	}

	/**
	 * The eight bytes are reordered before the bit pattern is turned into a double, because
	 * swapping after conversion would scramble the value.
	 */
	public double readDouble(DataInput dis) throws IOException {
		long v = dis.readLong();
		v = swap(v);
		return Double.longBitsToDouble(v);
	}

	public void readDouble(double[] v, DataInput dis) throws IOException {
		for (int i = 0; i < v.length; i++) {
			v[i] = readDouble(dis);
		}
	}

	public float readFloat(DataInput dis) throws IOException {
		int v = dis.readInt();
		v = swap(v);
		return Float.intBitsToFloat(v);
	}

	public void readFloat(float[] v, DataInput dis) throws IOException {
		for (int i = 0; i < v.length; i++) {
			v[i] = readFloat(dis);
		}
	}

	/**
	 * Always consumes exactly size bytes, and the text ends at the first zero byte, or at size if
	 * there is none. The bytes are decoded with the platform default charset. For example, 61 62
	 * 00 7A with size 4 gives "ab", and the 7A is still consumed.
	 */
	public String readString(int size, DataInput dis) throws IOException {
		byte[] bs = new byte[size];
		dis.readFully(bs);
		int sLength;

		for (sLength = 0; sLength < size; sLength++)
			if (bs[sLength] == 0)
				break;

		return new String(bs, 0, sLength);
	}

	/**
	 * Consumes bytes up to and including a zero, and stops after 512 bytes even if no zero came.
	 */
	public String readString(DataInput dis) throws IOException {
		byte[] bs = new byte[512];
		int i = 0;
		do {
			bs[i] = dis.readByte();
			i++;
		} while (bs[i - 1] != (byte) 0 && i < 512);
		// The i - 1 leaves out the last byte read, which is the zero terminator in the normal
		// case.
		return new String(bs, 0, i - 1);
	}

	/**
	 * An enum is a four-byte signed little-endian value.
	 */
	public int readEnum(DataInput dis) throws IOException {
		return readInt(dis);
	}

	public void skipBytes(DataInput dis, int size) throws IOException {
		dis.skipBytes(size);
	}

	public void writeChar(byte data, DataOutput dos) throws IOException {
		dos.write(data);
	}

	public void writeInt8_t(byte data, DataOutput dos) throws IOException {
		dos.write(data);
	}

	/**
	 * Writes only the low 8 bits of each short.
	 */
	public void writeChar(short[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++)
			dos.write((byte) data[i]);
	}

	public void writeInt8_t(byte[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++)
			dos.write(data[i]);
	}

	/**
	 * Produces the same two bytes as writeBoolean.
	 */
	public void writeBoolean_T(boolean data, DataOutput dos) throws IOException {
		short b;
		if (data)
			b = 1;
		else
			b = 0;

		dos.writeShort(swap(b));
	}

	public void writeUchar(short data, DataOutput dos) throws IOException {
		// DataOutput.write(int) keeps the low 8 bits, so 300 goes out as 44.
		dos.write(((byte) data) & 0xFF);
	}

	public void writeUint8_t(short data, DataOutput dos) throws IOException {
		dos.write(((byte) data) & 0xFF);
	}

	public void writeUchar(short[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++)
			writeUchar(data[i], dos);
	}

	public void writeUint8_t(short[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++)
			dos.write(((byte) data[i]) & 0xFF);
	}

	public void writeShort(short data, DataOutput dos) throws IOException {
		short d = swap(data);
		dos.writeShort((int) d);
	}

	public void writeInt16_t(short data, DataOutput dos) throws IOException {
		short d = swap(data);
		dos.writeShort((int) d);
	}

	public void writeShort(short[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++) {
			short d = swap(data[i]);
			dos.writeShort((int) d);
		}
	}

	public void writeInt16_t(short[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++) {
			short d = swap(data[i]);
			dos.writeShort((int) d);
		}
	}

	/**
	 * Only the low 16 bits of each int reach the wire, so 70000 is written as 4464.
	 */
	public void writeInt16_t(int[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++) {
			short d = swap((short) (data[i] & 0xFFFF));
			dos.writeShort((int) d);
		}
	}

	/**
	 * Unsigned values held in shorts keep their bit pattern, so -1 goes out as FF FF, which reads
	 * back as 65535.
	 */
	public void writeUint16_t(short[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++) {
			short d = swap(data[i]);
			dos.writeShort((int) d);
		}
	}

	public void writeUshort(int data, DataOutput dos) throws IOException {
		short d = swap((short) (data & 0xFFFF));
		dos.writeShort((int) d);
	}

	public void writeUint16_t(int data, DataOutput dos) throws IOException {
		short d = swap((short) (data & 0xFFFF));
		dos.writeShort((int) d);
	}

	public void writeUint16_t(int[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++) {
			short d = swap((short) (data[i] & 0xFFFF));
			dos.writeShort((int) d);
		}
	}

	public void writeUshort(int[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++) {
			short d = swap((short) (data[i] & 0xFFFF));
			dos.writeShort((int) d);
		}
	}

	public void writeInt(int data, DataOutput dos) throws IOException {
		int d = swap(data);
		dos.writeInt(d);
	}

	public void writeInt32_t(int data, DataOutput dos) throws IOException {
		int d = swap(data);
		dos.writeInt(d);
	}

	public void writeInt(int[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++) {
			int d = swap(data[i]);
			dos.writeInt(d);
		}
	}

	public void writeInt32_t(int[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++) {
			int d = swap(data[i]);
			dos.writeInt(d);
		}
	}

	/**
	 * The mask keeps the low 32 bits, so 4294967295 becomes int -1 and is written as FF FF FF FF.
	 */
	public void writeUint(long data, DataOutput dos) throws IOException {
		int d = swap((int) (data & 0xFFFFFFFFL));
		dos.writeInt(d);
	}

	public void writeUint32_t(long data, DataOutput dos) throws IOException {
		int d = swap((int) (data & 0xFFFFFFFFL));
		dos.writeInt(d);
	}

	public void writeUint(long[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++) {
			int d = swap((int) (data[i] & 0xFFFFFFFFL));
			dos.writeInt(d);
		}
	}

	public void writeUint32_t(long[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++) {
			int d = swap((int) (data[i] & 0xFFFFFFFFL));
			dos.writeInt(d);
		}
	}

	/**
	 * Writes a four-byte "long", the counterpart of readLong.
	 */
	public void writeLong(int data, DataOutput dos) throws IOException {
		int d = swap(data);
		dos.writeInt(d);
	}

	public void writeUlong(long data, DataOutput dos) throws IOException {
		int d = swap((int) (data & 0xFFFFFFFFL));
		dos.writeInt(d);
	}

	/**
	 * This overload needs a DataOutputStream, not the plain DataOutput that the others accept.
	 */
	public void writeInt64_t(long data, DataOutputStream dos)
			throws IOException {
		long d = swap(data);
		dos.writeLong(d);
	}

	public void writeInt64_t(long[] data, DataOutputStream dos)
			throws IOException {
		for (int i = 0; i < data.length; i++) {
			long d = swap(data[i]);
			dos.writeLong(d);
		}
	}

	public void writeDouble(double data, DataOutput dos) throws IOException {
		long b = Double.doubleToLongBits(data);
		long b2 = swap(b);
		dos.writeLong(b2);
	}

	public void writeDouble(double[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++)
			writeDouble(data[i], dos);
	}

	public void writeFloat(float data, DataOutput dos) throws IOException {
		int b = Float.floatToIntBits(data);
		int b2 = swap(b);
		dos.writeInt(b2);
	}

	public void writeFloat(float[] data, DataOutput dos) throws IOException {
		for (int i = 0; i < data.length; i++)
			writeFloat(data[i], dos);
	}

	/**
	 * Fills exactly size bytes and uses the platform default charset. A null string writes size
	 * zeros. A shorter string is followed by zeros up to size, so "abc" with size 5 gives 61 62 63
	 * 00 00. A string that is too long is cut to size - 1 bytes plus a zero, so "abc" with size 3
	 * gives 61 62 00.
	 */
	public void writeString(String data, int size, DataOutput dos) throws IOException {
		if (data == null) {
			for (int i = 0; i < size; i++)
				dos.write(0);
		} else {
			byte[] buffer = data.getBytes();
			if (buffer.length < size) {
				dos.write(buffer);
				for (int i = 0; i < size - buffer.length; i++)
					dos.write(0);
			} else {
				dos.write(buffer, 0, size - 1);
				dos.write(0);
			}
		}
	}

	/**
	 * Because the size is the byte length plus one, the short-string branch always runs and
	 * exactly one zero follows the text. A null string writes a single zero, which
	 * readString(DataInput) returns as an empty string.
	 */
	public void writeString(String data, DataOutput dos) throws IOException {
		int sLength;
		if (data == null)
			sLength = 1;
		else
			sLength = data.getBytes().length + 1;

		writeString(data, sLength, dos);
	}

	/**
	 * Written as a four-byte signed int, to match readEnum.
	 */
	public void writeEnum(int data, DataOutput dos) throws IOException {
		writeInt(data, dos);
	}

	/**
	 * Writes nBytes zero bytes, and nothing if nBytes is zero or negative. It is the writing
	 * counterpart of skipBytes.
	 */
	public void dumpBytes(DataOutput dos, int nBytes) throws IOException {
		byte pad = (byte) 0;

		for (int i = 0; i < nBytes; i++) {
			dos.write(pad);
		}
	}

}
