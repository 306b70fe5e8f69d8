/*
 * Holds a device's board and firmware descriptor and converts it to and from its binary form. The
 * read method takes a version and size header, buffers the rest of the record through a SizeReader
 * and parses the fields from that buffer. The write method emits the same field order with size
 * forced to sizeOf. The export methods pass the readable fields to an Export, and clone makes a
 * deep copy.
 */
package client.ad2cp;

import comms.SizeReader;
import comms.TypeIO;

import data.Export;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** 
 * boardInfo_t contains the board and firmware information of a device.
 */

public class boardInfo {

	/** The size field gives the number of bytes in the buffer. Data beyond
	    sizeOf bytes, as sent by a newer structure, is skipped when reading. */

	public static class boardInfo_t implements Cloneable {
		/**
		 * The fields after the 4-byte header add up to 2044 bytes (8 address and pad bytes, 192
		 * string bytes, 1840 expansion bytes, 3 pad bytes and 1 valid byte), so with the header
		 * the record is 2048 bytes.
		 */
		public final int sizeOf = 2048; // size of the structure in bytes
				
		public TypeIO typeIO = new TypeIO();
		public boolean throwSizeError = true;
		public SizeReader reader = new SizeReader();

		public boardInfo_t()
		{
			
		}
		
		@Override
		public Object clone()
		{
			boardInfo_t cloned;
			try {
				cloned = (boardInfo_t)super.clone();
				// super.clone is shallow, so the clone gets its own TypeIO and SizeReader and
				// copied arrays instead of sharing them with the original.
				cloned.typeIO = new TypeIO();
				cloned.reader = new SizeReader();
				cloned.macAddr = macAddr.clone();
				cloned.pad = pad.clone();
				cloned.serialNumber = new String(serialNumber);
				cloned.fwVersion = new String(fwVersion);
				cloned.fwRepoVersion = new String(fwRepoVersion);
				cloned.fwDate = new String(fwDate);
				cloned.productionDate = new String(productionDate);
				cloned.instrumentType = new String(instrumentType);
				cloned.bootRepoVersion = new String(bootRepoVersion);
				cloned.expansion = expansion.clone();
				cloned.pad2 = pad2.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
			return cloned;
		}

		/** version of structure */
		public short version;
		public short size;
		/** Board MAC address */
		public short [] macAddr = new short[6];
		public short [] pad = new short[2];

		// Device information
		public String serialNumber = new String();
		public String fwVersion = new String();
		public String fwRepoVersion = new String();
		public String fwDate = new String();
		public String productionDate = new String();
		public String instrumentType = new String();
		public String bootRepoVersion = new String();

		// reserved for expansion
		public int [] expansion = new int[460];
		public byte [] pad2 = new byte[3];
		public short valid;

		public void read(DataInput instream) throws IOException
		{
			version = typeIO.readInt16_t(instream);
			size = typeIO.readInt16_t(instream);
			// The size counts the 4 header bytes already read, so a smaller value cannot describe
			// a valid record.
			if (size < 4)
			{
				if (throwSizeError)
					throw new IOException("Unrecognized descriptor format (size too small)");
			}
			else if (size > reader.getSize())
			{
				throw new IOException("Unrecognized descriptor format (size too large)");
			}
			else reader.readIn(instream, size - 4);
			// From here on every field is parsed from the buffered copy, not from the caller's
			// stream.
			instream = reader.getInput();		    

			typeIO.readUint8_t(macAddr, instream);
			typeIO.readUint8_t(pad, instream);

			serialNumber = typeIO.readString(16, instream);
			fwVersion = typeIO.readString(16, instream);
			fwRepoVersion = typeIO.readString(16, instream);
			fwDate = typeIO.readString(32, instream);
			productionDate = typeIO.readString(32, instream);
			instrumentType = typeIO.readString(64, instream);
			bootRepoVersion = typeIO.readString(16, instream);
			typeIO.readInt32_t(expansion,  instream);
			typeIO.readInt8_t(pad2, instream);
			valid = typeIO.readUint8_t(instream);

			// A record from a larger structure carries extra trailing bytes beyond the 2048 parsed
			// here.
			if (size > sizeOf)
			{
				// skip some data
				instream.skipBytes(size - sizeOf);
			}
		}

		public void write(DataOutput outstream) throws IOException
		{
			typeIO.writeInt16_t(version, outstream);
			// Whatever size was read is replaced, so the output always declares the 2048-byte
			// layout this class writes.
			size = (short)sizeOf;
			typeIO.writeInt16_t(size, outstream);
			typeIO.writeUint8_t(macAddr, outstream);
			typeIO.writeUint8_t(pad, outstream);

			typeIO.writeString(serialNumber, 16, outstream);
			typeIO.writeString(fwVersion, 16, outstream);
			typeIO.writeString(fwRepoVersion, 16, outstream);
			typeIO.writeString(fwDate, 32, outstream);
			typeIO.writeString(productionDate, 32, outstream);
			typeIO.writeString(instrumentType, 64, outstream);
			typeIO.writeString(bootRepoVersion, 16, outstream);
			typeIO.writeInt32_t(expansion, outstream);
			typeIO.writeInt8_t(pad2, outstream);
			typeIO.writeUint8_t(valid, outstream);
		}

		/** Exports the members under their own names.
		@param name is prefixed to each member name. Empty string for the smallest scope.
		 */
		public void export(Export exporter) { export("", exporter); }

		public void export(String name, Export exporter)
		{
			// The version, size, pad, expansion and pad2 members are not exported.
			exporter.write(macAddr, name + "macAddr", "", "");
			exporter.write(serialNumber, 16, name + "serialNumber", "", "");
			exporter.write(fwVersion, 16, name + "fwVersion", "", "");
			exporter.write(fwRepoVersion, 16, name + "fwRepoVersion", "", "");
			exporter.write(fwDate, 32, name + "fwDate", "", "");
			exporter.write(productionDate, 32, name + "productionDate", "", "");
			exporter.write(instrumentType, 64, name + "instrumentType", "", "");
			exporter.write(bootRepoVersion, 16, name + "bootRepoVersion", "", "");
			exporter.write(valid, name + "valid", "", "");
		}
	}
}
