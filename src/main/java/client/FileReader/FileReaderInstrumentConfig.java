/*
 * Configures the playback pseudo-instrument: one device named "File" whose FileReaderDeviceConfig
 * holds the recorded file's location, a play window in ms, a speed, a loop flag and the recorded
 * instrument's own configuration. write serializes the fields into a buffer, then emits a 16-bit
 * size followed by those bytes. read takes the size, rejects it if zero or larger than the
 * reader's buffer, loads exactly that many bytes and parses the fields back in the same order, so
 * the two methods must change together. basicMenu is neither written nor read.
 */
package client.FileReader;

import data.Export;
import data.InstrumentConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FileReaderInstrumentConfig extends InstrumentConfig
{
	public FileReaderInstrumentConfig(int type)
	{
		super(1);
		instrument.type = type;
		instrument.name = "Playback";
		instrument.typeName = "File Reader";
		devices[0] = new FileReaderDeviceConfig();
		devices[0].name = "File";
		devices[0].version = InstrumentConfig.DEVICE_VERSION;
		devices[0].type = type;
	}
	
	public void readInstrument(DataInput instream) throws IOException
	{
	}
	
	public class FileReaderDeviceConfig extends InstrumentConfig.DeviceConfig
	{
		/** Directory of the data file */
		public String directory;
		/** Data file name. */
		public String fileName;
		/** Data file number */
		public int fileNumber;
		/** Start time */
		public int startTimeMillis;
		/** End time */
		public int endTimeMillis;
		/** Instrument from original file */
		public InstrumentConfig fileInstrument = new InstrumentConfig(0);
		/** Play speed factor */
		public float playSpeed;
		/** Show basic menu */
		public boolean basicMenu;
		/** Restart at beginning when file finishes */
		public boolean loopback;
		
		public void read(DataInput instream) throws IOException
		{
			int fullSize = typeIO.readInt16_t(instream);
			// A zero size, or one exceeding devReader's capacity, fails before any field is
			// assigned.
			if ((fullSize == 0) || (fullSize > devReader.getSize())) throw new IOException("Unrecognized descriptor format (size out of bounds)");
			devReader.readIn(instream, fullSize);
			instream = devReader.getInput();
			
			super.read(instream);
			directory = typeIO.readString(256, instream);
			fileName = typeIO.readString(256, instream);
			fileNumber = typeIO.readInt32_t(instream);
			// Times are stored as unsigned 32-bit values but held in int fields.
			startTimeMillis = (int)typeIO.readUint32_t(instream);
			endTimeMillis = (int)typeIO.readUint32_t(instream);
			playSpeed = typeIO.readFloat(instream);
			fileInstrument = InstrumentConfig.readUnknown(instream);
			loopback = typeIO.readBoolean(instream);
			return;
		}
	
		
		public void write(DataOutput outstream) throws IOException
		{
			// Cleared first so that the size written below counts only this record's bytes.
			bufOut.reset();
			
			super.write(dOut);
			typeIO.writeString(directory, 256, dOut);
			typeIO.writeString(fileName, 256, dOut);
			typeIO.writeInt32_t(fileNumber, dOut);
			typeIO.writeUint32_t(startTimeMillis, dOut);
			typeIO.writeUint32_t(endTimeMillis, dOut);
			typeIO.writeFloat(playSpeed, dOut);
			fileInstrument.write(dOut);
			typeIO.writeBoolean(loopback, dOut);

			typeIO.writeInt16_t((short)(bufOut.size()), outstream); 	// Size
			outstream.write(bufOut.toByteArray());								// Data
			
			return;
		}
		
		/**
		* Export configuration
		*/
		public void export(Export exp)
		{
			fileInstrument.export("Original_", exp);
			exp.write(directory, "Original_directory", "", "Original data file directory");
			exp.write(fileName,"Original_file Name", "", "Original data file name");
			// Times are exported in seconds and only when positive; e.g. 2500 ms exports as 2.5 s.
			if (startTimeMillis > 0) exp.write(startTimeMillis/1000.0, "Start Time", "s", "First record timestamp");
			if (endTimeMillis > 0) exp.write(endTimeMillis/1000.0, "End Time","s", "Last record timestamp");
		}
	}
}
