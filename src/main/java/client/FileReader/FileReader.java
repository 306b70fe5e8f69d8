/*
 * Replays a recorded data file as if it were a live instrument with one device. The constructor
 * builds a FileReaderDevice, and configure hands the incoming device configuration to it. The
 * device opens the file, reads the first set to learn the recorded instrument and its first
 * timestamp, and checks the requested start and end times. After start() positions the file at the
 * first set inside the time window, each readData call reads one set into a ring of buffers,
 * sleeps to match the recorded pacing scaled by playSpeed, and queues the buffer. processData
 * later copies that buffer's bytes into a set buffer.
 */
package client.FileReader;

import client.InstrumentManager;

import data.AttachDescriptor;
import data.DataBlock;
import data.FileIO;
import data.InstrumentConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FileReader extends InstrumentManager
{
	FileIO dataFile;
	
	FileReaderInstrumentConfig.FileReaderDeviceConfig devCfg;
	
	/**
	* Create a data reader.
	*/
	public FileReader()
	{
		super(1, (InstrumentConfig)new FileReaderInstrumentConfig(3));
		devices[0] = new FileReaderDevice();
		dataFile = new FileIO();
	}
	
	/**
	* Configure the file reader.
	*/
	protected boolean configure(InstrumentConfig config)
	{
		boolean ret = true;
		super.configure(config);
		if (!(config instanceof FileReaderInstrumentConfig))
		{
			errString = "Mismatched instrument configuration received by configure";
			return false;
		}
		
		// The device keeps this same object as its cfg. So when it rejects a start or end time,
		// the corrected time it writes is already in devCfg when this method returns false.
		devCfg = (FileReaderInstrumentConfig.FileReaderDeviceConfig)config.devices[0];
		FileReaderDevice reader = (FileReaderDevice)devices[0];
		if (reader.configure(devCfg))
		{
			reader.getConfiguration(devCfg);
		}
		else
		{
			errString = "DEVICE";
			return false;
		}
		
		// Use the file's data block when it has one; otherwise use a new block whose sets array is
		// empty rather than null.
		dataBlock = dataFile.dataBlock;
		if (dataBlock == null)
		{
			dataBlock = new DataBlock();
			dataBlock.sets = new DataBlock.Set[0];
		}
		file.dataBlock = dataBlock;
		
		return ret;
	}

	/**
	 * Playback accepts no device-specific commands: every command number fails and is named in
	 * errString.
	 */
	public boolean opaqueCommand(int command, DataInputStream dIn, int inSize, DataOutputStream dOut)
	{
		boolean ret = true;
		ret = false;
		errString = "Unrecognized command "+command;
		return ret;
	}
	
	/**
	* Copy the raw set data into the set buffer.
	*/
	protected boolean processData(InstrumentManager.DeviceBuffer dataBuff, InstrumentManager.SetBuffer set)
	{
		if (dataBuff == null) return false;
		
		try
		{
			// Holding the buffer's lock keeps this copy from overlapping other code that
			// synchronizes on the same buffer. For FileData, process() does nothing and write
			// copies header.blockSize bytes of the set.
			synchronized(dataBuff)
			{
				dataBuff.rawData.process();
				dataBuff.rawData.write(set.getDataOutputStream());
			}
		}
		catch(IOException e2)
		{
			errString = "Couldn't transfer raw data into set buffer: " +e2.getMessage();
			return false;
		}
		return true;
	}
	
	/**
	* Generic main.
	*/
	public static void main(String[] args)
	{
		FileReader fileReader = new FileReader();
		run(fileReader, args);
	}
	
	protected boolean setup()
	{
		return true;
	}

	protected boolean updateFirmware(byte[] buff, int pos, int fullLength)
	{
		return true;
	}

	protected int updateFirmwarePercentComplete()
	{
		return 100;
	}
	
	public class FileReaderDevice extends InstrumentManager.DeviceManager
	{
		DeviceBuffer lastHeaderBuffer, stopBuffer, ignoreBuffer;
		int nbuffs = 32;
		DeviceBuffer[] dataBuffers;
		int currentBuffer, nDataBuffs;
		FileReaderInstrumentConfig.FileReaderDeviceConfig cfg;
		/**
		 * File position of the first set to play; start() sets it, and readData rewinds here when
		 * looping.
		 */
		long startPosition;
		/**
		 * Instrument time in ms of the previous set played, used to pace playback; 0 means there
		 * is no previous set, so there is no sleep.
		 */
		long lastTime;
		// Instrument time of the first set; start and end times count from it
		long fileStart;
		
		/**
		 * Raw buffer holding one set as read from the file: read() fills setData and keeps the
		 * set's header, and write() emits the header's blockSize bytes of it.
		 */
		public class FileData implements RawBufferInterface
		{
			byte[] setData = null;
			public DataBlock.SetHeader header;

			public FileData()
			{
			}
			
			public void allocate(int nbytes)
			{
				setData = new byte[nbytes];
			}

			public synchronized void read() throws IOException
			{
				header = dataFile.readSet(setData);
			}

			public synchronized void process()
			{
			}

			/**
			 * Instrument time in seconds, e.g. 1500 ms gives 1.5.
			 */
			public double getTimestamp()
			{
				return (double)header.instrumentTime.getMillis()/1000;
			}

			public synchronized void write(DataOutputStream out)
			throws IOException
			{
				out.write(setData, 0, (int)(header.blockSize));
			}
		}

		/** Initialize data buffers for data reader device */
		public FileReaderDevice()
		{
			super();
			dataFile = new FileIO();

			currentBuffer = 0;
			allocateBuffers( nbuffs );

			// Slot 0 becomes the stop marker (type -1) and slot 1 the ignore marker (type -2),
			// both without raw data. The remaining 32 - 2 = 30 slots become data buffers, each
			// with a 10240-byte FileData.
			int cbf = 0;
			buffers[cbf].rawData = null;
			buffers[cbf].type = -1;
			stopBuffer = buffers[cbf];

			cbf++;
			buffers[cbf].rawData = null;
			buffers[cbf].type = -2;
			ignoreBuffer = buffers[cbf];
			
			cbf++;
			nDataBuffs = nbuffs - cbf;
			dataBuffers = new DeviceBuffer[nDataBuffs];
			for (int i=0; i<dataBuffers.length; i++)
			{
				FileData fdat = new FileData();
				fdat.allocate(10240);
				buffers[cbf].rawData = fdat;
				dataBuffers[i] = buffers[cbf];
				buffers[cbf].newConvert = false;
				cbf++;
			}
			dataBlock.nSetTypes = 0;
			dataBlock.sets = new DataBlock.Set[0];
		}

		public short getStatusLightCount()
		{
			return 2;
		}

		public boolean open(AttachDescriptor.tAttachDescriptor desc)
		{
			return super.open(desc);
		}

		public void close()
		{
			super.close();
			try
			{
				dataFile.close();
			}
			catch (IOException e)
			{
			}
		}

		public boolean configure(InstrumentConfig.DeviceConfig devcfg)
		{
			FileReaderInstrumentConfig.FileReaderDeviceConfig frcfg = (FileReaderInstrumentConfig.FileReaderDeviceConfig)devcfg;
			
			// Without both a directory and a file name, nothing is opened and configuration
			// succeeds with cfg unchanged.
			if ((frcfg.directory != null) && (frcfg.fileName != null))
			{
				try
				{
					// Get an instrument configuration and start time from the first record.
					dataFile.close();
					dataFile.openRead(frcfg.directory+java.io.File.separator+frcfg.fileName);
					dataFile.readSet();
					fileStart = lastTime = dataFile.setHeader.instrumentTime.getMillis();
					frcfg.fileInstrument = dataFile.instrument;
					cfg = frcfg;
					sendLightStatusMessage(getNextStatusID(), "Connected to: "+frcfg.fileName, (short)4, (short)0);
					// Rewind past the set just read so playback can begin with the first set of
					// data.
					dataFile.positionDataStart();
					
					// Times are in ms. E.g. a runTime of 60000 and a start of 90000 report "60
					// seconds" and reset the start to 30000, half the run time, before failing.
					if (cfg.startTimeMillis > dataFile.instrument.instrument.runTime)
					{
						int rtime = (int)(dataFile.instrument.instrument.runTime/1000.0); 
						errString = "Start time exceeds instrument run time of "+rtime+" seconds";
						cfg.startTimeMillis = (int)(dataFile.instrument.instrument.runTime/2);
						return false;
					}
					else if ((cfg.endTimeMillis != 0) && (cfg.endTimeMillis < cfg.startTimeMillis))
					{
						// An end time of 0 means no limit; otherwise an end before the start is
						// moved to 2000 ms after it and configuration fails.
						errString = "End time is less than start time";
						cfg.endTimeMillis = cfg.startTimeMillis + 2000;
						return false;
					}
				}
				catch (IOException e)
				{
					errString = "Couldn't open file for read: "+e.getMessage();
					sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
					return false;
				}
			}
			return true;
		}

		public boolean getConfiguration(InstrumentConfig.DeviceConfig cfg)
		{
			FileReaderInstrumentConfig.FileReaderDeviceConfig devcfg = (FileReaderInstrumentConfig.FileReaderDeviceConfig)cfg;
			// With no file loaded, only an empty recorded-instrument config is reported, and the
			// caller's other fields stay as they were.
			if ((dataFile == null) || (dataFile.instrument == null))
			{
				devcfg.fileInstrument = new InstrumentConfig(0);
			}
			else
			{
				devcfg.fileInstrument = dataFile.instrument;
				devcfg.playSpeed = this.cfg.playSpeed;
				devcfg.endTimeMillis = this.cfg.endTimeMillis;
				devcfg.startTimeMillis = this.cfg.startTimeMillis;
				devcfg.fileName = this.cfg.fileName;
				devcfg.directory = this.cfg.directory;
			}
			return true;
		}
		
		/** Switch test mode and clear any pending error. */
		public void testMode(boolean mode)
		{
			super.testMode(mode);
			errString = null;
		}
	
		public boolean setup()
		{
			return true;
		}

		public void clearConnectStatus()
		{
			if (dataFile != null)
			{
				sendLightStatusMessage(getNextStatusID(), dataFile.header.fileName, (short)4,
				(short)0);
			}
		}
		
		public void initStatus()
		{
			sendLightStatusMessage(getNextStatusID()+1, "No errors", (short)4, (short)0);
			clearConnectStatus();
		}
		
		public boolean start()
		{
			try
			{
				// Scan forward, remembering the position before each read, until a set's time
				// reaches fileStart + startTimeMillis, then rewind to that set. E.g. with
				// fileStart 1000, a start of 5000 and sets at 1000, 3000 and 5000, the scan stops
				// after reading 5000 and positions before it. lastTime ends at that set's time, so
				// the first readData sleeps 0.
				dataFile.positionDataStart();
				startPosition = dataFile.getPosition();
				lastTime = 0;
				while (lastTime < fileStart + cfg.startTimeMillis)
				{
					startPosition = dataFile.getPosition();
					dataFile.readSet();
					lastTime = dataFile.setHeader.instrumentTime.getMillis();
				}
				dataFile.setPosition(startPosition);
			}
			catch (IOException e)
			{
				// An IOException while scanning fails the start without calling super.start().
				return false;
			}
			return super.start();
		}
		
		public boolean stop()
		{
			super.stop();
			clearAll();
			return true;
		}
		
		public boolean clearAll()
		{
			return true;
		}

		/**
		* Read the next set from the file, pace playback by the record
		* timestamps and queue the buffer. Return true if no error is pending.
		*/
		public boolean readData(int timeout)
		{
			DeviceBuffer devBuffer = null;
			double playfact = 1.0/cfg.playSpeed;
			FileReaderInstrumentConfig.FileReaderDeviceConfig devcfg = cfg;

			try
			{
				// The set is read into the current ring slot before the end-time check, so a set
				// past the end is read but never played and the slot is not advanced.
				dataBuffers[currentBuffer].rawData.read();
				devBuffer = dataBuffers[currentBuffer];
				// The timestamp in ms is compared with the window end; e.g. with fileStart 1000
				// and an end of 10000, a set at 11.5 s gives 11500 > 11000.
				if ((cfg.endTimeMillis > 0 ) && ((devBuffer.rawData.getTimestamp()*1000) > fileStart + cfg.endTimeMillis))
				{
					if (devcfg.loopback)
					{
						dataFile.setPosition(startPosition);
						// The ignore buffer carries no set data.
						queueBuffer(ignoreBuffer);
						return errString == null;
					}
					else
					{
						// Ending without loopback goes through the catch below, which queues the
						// stop buffer.
						throw new IOException("End time reached");
					}
				}
				FileData fdat = (FileData)devBuffer.rawData;
				devBuffer.type = fdat.header.setType;
				devBuffer.deviceTime = fdat.header.instrumentTime;
				devBuffer.readError = false;
				currentBuffer++;
				// Ring of 30 data buffers: slot 29 wraps to 0, so each buffer is reused after 30
				// more reads.
				currentBuffer = currentBuffer%nDataBuffs;
				devBuffer.dropped = 0;
				devBuffer.startTime = fdat.header.startTime;
				devBuffer.endTime = fdat.header.endTime;
				
				// Compute sleep time based on timestamp difference.
				long millis = fdat.header.instrumentTime.getMillis();
				long sleeptime = millis - lastTime;
				// Out-of-order timestamps produce no sleep.
				if (sleeptime < 0) sleeptime = 0;
				// Cap sleep time at 2 seconds.
				if (sleeptime > 2000) sleeptime = 2000;
				// No sleep on first record.
				try
				{
					if (lastTime != 0)
					{
						// The clamped gap is divided by playSpeed: a 400 ms gap sleeps 200 ms at
						// 2x and 800 ms at 0.5x. An interrupt only ends the sleep early.
						Thread.sleep((long)(sleeptime*playfact));
					}
				}
				catch (InterruptedException ie)
				{
				}
				lastTime = millis;
			}
			catch (IOException e)
			{
				// Any read error lands here, as does the end time without loopback. With loopback
				// the file rewinds to startPosition and the ignore buffer is queued; otherwise, or
				// if the rewind fails, the stop buffer is queued.
				if (devcfg.loopback)
				{
					try
					{
						dataFile.setPosition(startPosition);
						devBuffer = ignoreBuffer;
					}
					catch (IOException e2)
					{
						devBuffer = stopBuffer;
					}
				}
				else
				{
					devBuffer = stopBuffer;
				}
			}

			queueBuffer(devBuffer);

			if (errString == null) return true;
			else return false;
		}
		
		/** Return the last header buffer, or null if it can't be write-locked. */
		public synchronized DeviceBuffer getHeaderBuffer()
		{
			if ((lastHeaderBuffer == null) || (lastHeaderBuffer.tryWriteLock(10))) return lastHeaderBuffer;
			else return null;
		}

		public boolean updateFirmware(byte[] buff, int pos, int totalLength) 
		throws IOException
		{
			return true;
		}
		
		/**
		* Report device info 
		*/
		public boolean getInfo(InstrumentConfig.DeviceConfig cfg)
		{
			return true;
		}
	}
}
