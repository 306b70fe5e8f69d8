/*
 * Serializes two fixed-layout binary records to and from DataInput/DataOutput streams and copies
 * selected fields to an Export sink: a 2048-byte configuration block and a 28-byte PTP status
 * block. Each record starts with a 16-bit version and a 16-bit size. read() pulls the remaining
 * size-4 bytes into its SizeReader and decodes every field from that buffer in declaration order.
 * write() emits the same fields in the same order, with size forced to the record's fixed length.
 * Because only position identifies a field, read() and write() must keep identical order and
 * widths.
 */
package client.ad2cp;

import comms.SizeReader;
import comms.TypeIO;

import data.Export;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class configSEC
{
  public static class configSEC_t implements Cloneable
  {
    /**
     * Fixed record length in bytes, and the widths read below add up to it: 4 header + 256 + 128 +
     * 20 for five uint32 + 12 single-byte fields + 32 + 2 + 1 + 3 + 256 for the five strings from
     * rootPassword to ftpUserName + 1330 + 3 + 1 = 2048.
     */
    public final int sizeOf = 2048;
    public TypeIO typeIO = new TypeIO();
    /**
     * When false, a header size below 4 is tolerated instead of raising IOException.
     */
    public boolean throwSizeError = true;
    public SizeReader reader = new SizeReader();

    /**
     * Unsigned values are held one Java type wider so their full range stays non-negative: uint16
     * in int (0..65535), uint32 in long and uint8 in short.
     */
    public int version;
    public int size;
    public String bootCmd = new String();
    public String hostName = new String();
    public long bootAddr;
    public long ip4Addr;
    public long ip4Netmask;
    public long ip4Gateway;
    public long ip4Server;
    public short flashBank;
    public short bootDelay;
    public short enableBootNetworkConsole;
    public short enableBootSerialConsole;
    public short enablePTP;
    public short dhcpEnable;
    public short spare;
    public short etherSpeed;
    public short etherDuplex;
    public short enableTelnet;
    public short enableFTPWrite;
    public short pad1;
    public String timeZone = new String();
    public short timeZoneOffset;
    public short enablePassword;
    public short[] pad2 = new short[3];
    public String rootPassword = new String();
    public String userPassword = new String();
    public String userName = new String();
    public String ftpUserPassword = new String();
    public String ftpUserName = new String();
    public short[] expansion = new short[1330];
    public short[] pad = new short[3];
    public short valid;

    public Object clone()
    {
      try
      {
        // super.clone() copies references shallowly, so the copy is given its own arrays; array
        // reads fill arrays in place, and shared arrays would let a later read() on one object
        // change the other. Fresh TypeIO and SizeReader keep the two objects from sharing buffered
        // read state.
        configSEC_t o = (configSEC_t)super.clone();
        o.typeIO = new TypeIO();
        o.reader = new SizeReader();
        o.bootCmd = new String(this.bootCmd);
        o.hostName = new String(this.hostName);
        o.timeZone = new String(this.timeZone);
        o.pad2 = this.pad2.clone();
        o.rootPassword = new String(this.rootPassword);
        o.userPassword = new String(this.userPassword);
        o.userName = new String(this.userName);
        o.ftpUserPassword = new String(this.ftpUserPassword);
        o.ftpUserName = new String(this.ftpUserName);
        o.expansion = this.expansion.clone();
        o.pad = this.pad.clone();
        return o;
      }
      catch (CloneNotSupportedException e)
      {
        // Only reachable if super.clone() refuses, which the Cloneable declaration prevents; the
        // method then returns null.
        e.printStackTrace();
      }return null;
    }

    public void read(DataInput instream)
      throws IOException
    {
      // The two header fields come straight from the caller's stream; everything after them is
      // read through the reader.
      this.version = this.typeIO.readUint16_t(instream);
      this.size = this.typeIO.readUint16_t(instream);
      // A declared size below 4 cannot even cover its own header, so it is rejected unless
      // throwSizeError is off.
      if (this.size < 4)
      {
        if (this.throwSizeError)
          throw new IOException("Unrecognized descriptor format (size too small)");
      }
      else
      {
        // The size is checked against the reader's capacity before any body byte is consumed.
        // readIn then takes size-4 bytes because the header is already read, e.g. size 2048 leaves
        // 2044 body bytes.
        if (this.size > this.reader.getSize())
          throw new IOException("Unrecognized descriptor format (size too large)");
        this.reader.readIn(instream, this.size - 4);
      }
      // Reassigning instream means every read below, including the final skipBytes, works on the
      // buffered body rather than the caller's stream.
      instream = this.reader.getInput();
      this.bootCmd = this.typeIO.readString(256, instream);
      this.hostName = this.typeIO.readString(128, instream);
      this.bootAddr = this.typeIO.readUint32_t(instream);
      this.ip4Addr = this.typeIO.readUint32_t(instream);
      this.ip4Netmask = this.typeIO.readUint32_t(instream);
      this.ip4Gateway = this.typeIO.readUint32_t(instream);
      this.ip4Server = this.typeIO.readUint32_t(instream);
      this.flashBank = this.typeIO.readUint8_t(instream);
      this.bootDelay = this.typeIO.readUint8_t(instream);
      this.enableBootNetworkConsole = this.typeIO.readUint8_t(instream);
      this.enableBootSerialConsole = this.typeIO.readUint8_t(instream);
      this.enablePTP = this.typeIO.readUint8_t(instream);
      this.dhcpEnable = this.typeIO.readUint8_t(instream);
      this.spare = this.typeIO.readUint8_t(instream);
      this.etherSpeed = this.typeIO.readUint8_t(instream);
      this.etherDuplex = this.typeIO.readUint8_t(instream);
      this.enableTelnet = this.typeIO.readUint8_t(instream);
      this.enableFTPWrite = this.typeIO.readUint8_t(instream);
      this.pad1 = this.typeIO.readUint8_t(instream);
      this.timeZone = this.typeIO.readString(32, instream);
      this.timeZoneOffset = this.typeIO.readInt16_t(instream);
      this.enablePassword = this.typeIO.readUint8_t(instream);
      // The preallocated length of each array (3, 1330 and 3 here) decides how many bytes are
      // consumed; a different length would shift every later field.
      this.typeIO.readUint8_t(this.pad2, instream);
      this.rootPassword = this.typeIO.readString(64, instream);
      this.userPassword = this.typeIO.readString(64, instream);
      this.userName = this.typeIO.readString(32, instream);
      this.ftpUserPassword = this.typeIO.readString(64, instream);
      this.ftpUserName = this.typeIO.readString(32, instream);
      this.typeIO.readUint8_t(this.expansion, instream);
      this.typeIO.readUint8_t(this.pad, instream);
      this.valid = this.typeIO.readUint8_t(instream);
      // Bytes beyond the 2048 this layout covers are skipped, e.g. size 2100 leaves 52 trailing
      // bytes.
      if (this.size > 2048)
        instream.skipBytes(this.size - 2048);
    }

    public void write(DataOutput outstream)
      throws IOException
    {
      this.typeIO.writeUint16_t(this.version, outstream);
      // size is overwritten with 2048 whatever read() found, so a record read with a larger size
      // is written back at the fixed length without its trailing bytes.
      this.size = 2048;
      this.typeIO.writeUint16_t(this.size, outstream);
      // Order and widths mirror read(); a change on one side must be made on the other.
      this.typeIO.writeString(this.bootCmd, 256, outstream);
      this.typeIO.writeString(this.hostName, 128, outstream);
      this.typeIO.writeUint32_t(this.bootAddr, outstream);
      this.typeIO.writeUint32_t(this.ip4Addr, outstream);
      this.typeIO.writeUint32_t(this.ip4Netmask, outstream);
      this.typeIO.writeUint32_t(this.ip4Gateway, outstream);
      this.typeIO.writeUint32_t(this.ip4Server, outstream);
      this.typeIO.writeUint8_t(this.flashBank, outstream);
      this.typeIO.writeUint8_t(this.bootDelay, outstream);
      this.typeIO.writeUint8_t(this.enableBootNetworkConsole, outstream);
      this.typeIO.writeUint8_t(this.enableBootSerialConsole, outstream);
      this.typeIO.writeUint8_t(this.enablePTP, outstream);
      this.typeIO.writeUint8_t(this.dhcpEnable, outstream);
      this.typeIO.writeUint8_t(this.spare, outstream);
      this.typeIO.writeUint8_t(this.etherSpeed, outstream);
      this.typeIO.writeUint8_t(this.etherDuplex, outstream);
      this.typeIO.writeUint8_t(this.enableTelnet, outstream);
      this.typeIO.writeUint8_t(this.enableFTPWrite, outstream);
      this.typeIO.writeUint8_t(this.pad1, outstream);
      this.typeIO.writeString(this.timeZone, 32, outstream);
      this.typeIO.writeInt16_t(this.timeZoneOffset, outstream);
      this.typeIO.writeUint8_t(this.enablePassword, outstream);
      this.typeIO.writeUint8_t(this.pad2, outstream);
      this.typeIO.writeString(this.rootPassword, 64, outstream);
      this.typeIO.writeString(this.userPassword, 64, outstream);
      this.typeIO.writeString(this.userName, 32, outstream);
      this.typeIO.writeString(this.ftpUserPassword, 64, outstream);
      this.typeIO.writeString(this.ftpUserName, 32, outstream);
      this.typeIO.writeUint8_t(this.expansion, outstream);
      this.typeIO.writeUint8_t(this.pad, outstream);
      this.typeIO.writeUint8_t(this.valid, outstream);
    }

    public void export(Export exp)
    {
      // Delegates with an empty prefix, so names appear bare, e.g. "hostName".
      export("", exp);
    }

    public void export(String baseName, Export exp)
    {
      // Only these five fields are exported. Each name is baseName followed by the field name,
      // e.g. baseName "sec." gives "sec.hostName", and string fields pass their fixed width along.
      exp.write(this.hostName, 128, baseName + "hostName", "", "");
      exp.write(this.enablePTP, baseName + "enablePTP", "", "");
      exp.write(this.timeZone, 32, baseName + "timeZone", "", "");
      exp.write(this.timeZoneOffset, baseName + "timeZoneOffset", "", "");
      exp.write(this.valid, baseName + "valid", "", "");
    }
  }

  public static class configSEC_ptpStatus_t implements Cloneable
  {
    /**
     * 4 header bytes + three 4-byte floats + one 8-byte double + one 4-byte float = 28.
     */
    public final int sizeOf = 28;
    public TypeIO typeIO = new TypeIO();
    public boolean throwSizeError = true;
    public SizeReader reader = new SizeReader();

    public int version;
    public int size;
    public float offsetFromMaster;
    public float slaveToMaster;
    public float masterToSlave;
    public double currentTime;
    public float drift;

    public Object clone()
    {
      try
      {
        // With no arrays or strings, the shallow copy only needs its own TypeIO and SizeReader.
        configSEC_ptpStatus_t o = (configSEC_ptpStatus_t)super.clone();
        o.typeIO = new TypeIO();
        o.reader = new SizeReader();
        return o;
      }
      catch (CloneNotSupportedException e)
      {
        e.printStackTrace();
      }return null;
    }

    public void read(DataInput instream)
      throws IOException
    {
      // The header check is the same as in configSEC_t.read: below 4 is rejected unless
      // throwSizeError is off, and above the reader's capacity always throws.
      this.version = this.typeIO.readUint16_t(instream);
      this.size = this.typeIO.readUint16_t(instream);
      if (this.size < 4)
      {
        if (this.throwSizeError)
          throw new IOException("Unrecognized descriptor format (size too small)");
      }
      else
      {
        if (this.size > this.reader.getSize())
          throw new IOException("Unrecognized descriptor format (size too large)");
        this.reader.readIn(instream, this.size - 4);
      }
      instream = this.reader.getInput();
      this.offsetFromMaster = this.typeIO.readFloat(instream);
      this.slaveToMaster = this.typeIO.readFloat(instream);
      this.masterToSlave = this.typeIO.readFloat(instream);
      this.currentTime = this.typeIO.readDouble(instream);
      this.drift = this.typeIO.readFloat(instream);
      // Trailing bytes past the 28 known ones are skipped, e.g. size 32 skips 4.
      if (this.size > 28)
        instream.skipBytes(this.size - 28);
    }

    public void write(DataOutput outstream)
      throws IOException
    {
      this.typeIO.writeUint16_t(this.version, outstream);
      // Always written as 28, whatever size was read.
      this.size = 28;
      this.typeIO.writeUint16_t(this.size, outstream);
      this.typeIO.writeFloat(this.offsetFromMaster, outstream);
      this.typeIO.writeFloat(this.slaveToMaster, outstream);
      this.typeIO.writeFloat(this.masterToSlave, outstream);
      this.typeIO.writeDouble(this.currentTime, outstream);
      this.typeIO.writeFloat(this.drift, outstream);
    }

    public void export(Export exp)
    {
      export("", exp);
    }

    public void export(String baseName, Export exp)
    {
      // All five values are exported with the unit label "us".
      exp.write(this.offsetFromMaster, baseName + "offsetFromMaster", "us", "");
      exp.write(this.slaveToMaster, baseName + "slaveToMaster", "us", "");
      exp.write(this.masterToSlave, baseName + "masterToSlave", "us", "");
      exp.write(this.currentTime, baseName + "currentTime", "us", "");
      exp.write(this.drift, baseName + "drift", "us", "");
    }
  }
}
