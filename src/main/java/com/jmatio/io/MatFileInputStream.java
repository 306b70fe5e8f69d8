/*
 * Decodes numbers and characters from a ByteBuffer whose element encoding is fixed at construction
 * by a MatDataTypes type code, converting each element to the Java type the caller asks for. Every
 * read method switches on that code and consumes exactly one element of the stored width (1, 2, 4
 * or 8 bytes) in the buffer's current byte order, advancing its position. The requested return
 * type only changes the conversion, never how many bytes are taken. Calls must therefore follow
 * element order. An unsupported code throws IllegalArgumentException before any byte is consumed.
 */
package com.jmatio.io;

import com.jmatio.common.MatDataTypes;
import com.jmatio.types.ByteStorageSupport;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads values of a given MAT-file data type from a byte buffer and converts
 * them to the requested Java type.
 */
class MatFileInputStream {
  /** data type */
  private int type;

  /** source buffer */
  private ByteBuffer buf;

  /**
   * Creates input stream on byte buffer of specified datatype
   * 
   * @param buf
   *          source buffer
   * @param type
   *          data type
   */
  public MatFileInputStream(ByteBuffer buf, int type) {
    // The buffer reference is stored as given, so its position is shared with the caller and moves
    // with every read.
    this.type = type;
    this.buf = buf;
  }

  /**
   * Reads integer value from buffer and converts it to integer value
   * 
   * @return next integral value from buffer
   * @exception IOException
   *              if I/O error occurs
   */
  public int readInt() throws IOException {
    // Narrow types widen to int; signed ones keep their sign and unsigned ones are masked, e.g. a
    // Uint8 byte 0xFF comes from get() as -1 and & 0xff turns it into 255.
    switch (type) {
      case MatDataTypes.miINT8:
        return buf.get();
      case MatDataTypes.miUINT8:
        return (int) buf.get() & 0xff;
      case MatDataTypes.miINT16:
        return (int) buf.getShort();
      case MatDataTypes.miUINT16:
        return (int) buf.getShort() & 0xffff;
      case MatDataTypes.miINT32:
        return buf.getInt();
      case MatDataTypes.miUINT32:
        return buf.getInt() & 0xffffffff;
      // Floating-point elements are cast, which truncates toward zero: 2.7 gives 2 and -2.7 gives
      // -2, and values outside int range clamp to Integer.MAX_VALUE or MIN_VALUE.
      case MatDataTypes.miSINGLE:
        return (int) buf.getFloat();
      case MatDataTypes.miDOUBLE:
        return (int) buf.getDouble();
    }
    throw new IllegalArgumentException("Unknown data type: " + type);
  }

  /**
   * Reads next character from buffer and converts it to a character
   * 
   * @return next character from buffer
   * @exception IOException
   *              if I/O error occurs
   */
  public char readChar() throws IOException {
    // Each element is narrowed to a 16-bit char, so wider values keep only their low 16 bits, e.g.
    // an Int32 of 65601 (0x10041) becomes 'A'.
    switch (type) {
      case MatDataTypes.miINT8:
        return (char) (buf.get());
      case MatDataTypes.miUINT8:
        return (char) ((int) buf.get() & 0xff);
      case MatDataTypes.miINT16:
        return (char) ((int) buf.getShort());
      case MatDataTypes.miUINT16:
        return (char) ((int) buf.getShort() & 0xffff);
      case MatDataTypes.miINT32:
        return (char) buf.getInt();
      case MatDataTypes.miUINT32:
        return (char) (buf.getInt() & 0xffffffff);
      case MatDataTypes.miSINGLE:
        return (char) buf.getFloat();
      case MatDataTypes.miDOUBLE:
        return (char) buf.getDouble();
      case MatDataTypes.miUTF8:
        return (char) buf.get();
    }
    throw new IllegalArgumentException("Unknown data type: " + type);
  }

  /**
   * Reads next <code>double</code> number from buffer
   * 
   * @return <code>double</code> value read from buffer
   * @exception IOException
   *              if I/O error occurs
   */
  public double readDouble() throws IOException {
    switch (type) {
      case MatDataTypes.miINT8:
        return (double) buf.get();
      case MatDataTypes.miUINT8:
        return (double) (buf.get() & 0xff);
      case MatDataTypes.miINT16:
        return (double) buf.getShort();
      case MatDataTypes.miUINT16:
        return (double) (buf.getShort() & 0xffff);
      case MatDataTypes.miINT32:
        return (double) buf.getInt();
      case MatDataTypes.miUINT32:
        // The long mask 0xffffffffL keeps Uint32 unsigned, so bytes FF FF FF FF give 4294967295.0
        // rather than -1.0.
        return (double) (buf.getInt() & 0xffffffffL);
      case MatDataTypes.miSINGLE:
        return (double) buf.getFloat();
      case MatDataTypes.miDOUBLE:
        return buf.getDouble();
    }
    throw new IllegalArgumentException("Unknown data type: " + type);
  }

  /**
   * Reads single from buffer
   * 
   * @return double single
   * @throws IOException
   *           if I/O error occurs
   */
  public double readSingle() throws IOException {
    // Conversion matches readDouble; a Single element is widened from float and keeps float
    // precision, e.g. 0.1f reads as about 0.10000000149.
    switch (type) {
      case MatDataTypes.miINT8:
        return (double) buf.get();
      case MatDataTypes.miUINT8:
        return (double) (buf.get() & 0xff);
      case MatDataTypes.miINT16:
        return (double) buf.getShort();
      case MatDataTypes.miUINT16:
        return (double) (buf.getShort() & 0xffff);
      case MatDataTypes.miINT32:
        return (double) buf.getInt();
      case MatDataTypes.miUINT32:
        return (double) (buf.getInt() & 0xffffffffL);
      case MatDataTypes.miSINGLE:
        return buf.getFloat();
      case MatDataTypes.miDOUBLE:
        return buf.getDouble();
    }
    throw new IllegalArgumentException("Unknown data type: " + type);
  }

  // This class has the served library's name com.jmatio.io.MatFileInputStream and takes the place
  // of its own, so it also has the members the served MatFileReader calls.

  public byte readByte() throws IOException {
    return type == MatDataTypes.miUTF8 ? buf.get() : (byte) readInt();
  }

  public void skip(int n) {
    buf.position(buf.position() + n);
  }

  /**
   * Fills dest with elements converted to the storage's Java type and rewinds it
   */
  public ByteBuffer readToByteBuffer(ByteBuffer dest, int elements, ByteStorageSupport<?> storage) throws IOException {
    Class<?> clazz = storage.getStorageClazz();
    while (dest.remaining() > 0) {
      if (clazz.equals(Double.class)) dest.putDouble(readDouble());
      else if (clazz.equals(Float.class)) dest.putFloat((float) readSingle());
      else if (clazz.equals(Long.class)) dest.putLong((long) readDouble());
      else if (clazz.equals(Integer.class)) dest.putInt(readInt());
      else if (clazz.equals(Short.class)) dest.putShort((short) readInt());
      else dest.put(readByte());
    }
    dest.rewind();
    return dest;
  }
}
