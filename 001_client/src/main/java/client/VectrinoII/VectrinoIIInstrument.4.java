package client.VectrinoII;

import client.InstrumentManager;

import comms.TypeIO;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VectrinoIIInstrument extends InstrumentManager
{
	public static short VECTRINOII_ID_ERR = 0x0606; 
    public static short VECTRINOII_ID_SUCCESS =  0x1515;

	/************************************************************
	 * * Comms commands
	 ***********************************************************/
	// Get and Set commands
	public static final short VECTRINOII_COMMAND_GET_HEADCONF = commandValue("GH");
	public static final short VECTRINOII_COMMAND_GET_PROFCALIB = commandValue("GR");
	public static final short VECTRINOII_COMMAND_GET_LOG = commandValue("GG");
	public static final short VECTRINOII_COMMAND_SET_LICENSE = commandValue("SL");
	public static final short VECTRINOII_COMMAND_GET_LICENSE = commandValue("GL");
	public static final short VECTRINOII_COMMAND_GET_LICENSEDCAP = commandValue("GF");

	public static final short VECTRINOII_COMMAND_SET_PRODCONF = commandValue("SP");
	public static final short VECTRINOII_COMMAND_SET_HEADCONF = commandValue("SH");
	public static final short VECTRINOII_COMMAND_SET_PROFCALIB = commandValue("SR");
	public static final short VECTRINOII_COMMAND_SET_BAUDRATE = commandValue("BR");
	// Debugging options to test data
		int timeMove = 0;
		double ampMult=1.0;
    /********************************************************************
	 * Class for the Vectrino II device
	 ********************************************************************/
	public class VectrinoIIDevice extends DeviceManager
	{
		SerialComms comms;

		/**
		 * Communications meta class
		 */
		public class DeviceComms
		{
			/**
			 * Result string and header
			 */
			String resultString;
			VectrinoII.tCommandHeader header;
			/**
			 * Internal buffer streams and input buffer
			 */
			ByteArrayInputStream bufIn;
			ChecksumByteArrayOutputStream bufOut;
			byte[] inputBuffer;
			/**
			 * Data streams
			 */
			DataInputStream dIn;
			DataOutputStream dOut;
			/**
			 * Class options
			 */
			boolean dBAmplitudes;
			boolean firmwareCompatible;
			boolean testNoHardware;

			short acksRequired;

    /*************************************************************
     * Device meta methods
     *************************************************************/
		public boolean setProdConf(VectrinoII.tPdProdConf config) throws IOException
		{

			if  (testNoHardware) {
				return true;
			}

			if (!firmwareCompatible)
			{
				errString="Incompatible firmware load";
				return false;
			}

			// Write command
			config.write(dOut);
			addCheckSum();
			writeBlock(VECTRINOII_COMMAND_SET_PRODCONF);

			int devResponse = readBlock();
			if (devResponse == VECTRINOII_ID_SUCCESS)
			{
				return true;
			}
			else if (devResponse == VECTRINOII_ID_ERR)
			{
				resultString = readString();
				errString=new String(resultString);
			}
			else
			{
				errString = "Instrument is still in measurement mode";
			}

			return false;
		}

		public boolean getHeadConf(VectrinoII.tPdHeadConf config) throws IOException
		{

			if (testNoHardware)
				return true;
			
			writeBlock(VECTRINOII_COMMAND_GET_HEADCONF);

			if (readBlock()==VECTRINOII_ID_SUCCESS)
			{
				short csum=checkSum(inputBuffer,224-2);//Last two chars of record is cn word
				config.read(dIn);
				
				if (224!=header.dataSize)
				{
					errString="Incompatible firmware load";
					System.out.println("Incompatible firmware load in getHeadConf");
					return false;
				}				
				bufIn.reset();
				if (csum!=config.hChecksum)
					throw new IOException("Checksum failure on headconf");
				
			}

			else 
				config.acSerialNo="UNREAD";
				
			return true;
		}

		public boolean setHeadConf(VectrinoII.tPdHeadConf config) throws IOException
		{

			if  (testNoHardware)
				return true;
				
			if (!firmwareCompatible)
			{
				errString="Incompatible firmware load";
				return false;
			}
			
			// Write command
			config.write(dOut);
			addCheckSum();
			writeBlock(VECTRINOII_COMMAND_SET_HEADCONF);

			int devResponse = readBlock();
			if (devResponse == VECTRINOII_ID_SUCCESS)
			{
				return true;
			}
			else if (devResponse == VECTRINOII_ID_ERR)
			{
				resultString = readString();
				errString=new String(resultString);
			}
			else
			{
				errString = "Instrument is still in measurement mode";
			}
			return false;
		}

		public boolean getCapabilities(VectrinoII.tCapabilities config) throws IOException
		{

			if  (testNoHardware) {
				return true;
			}

			// Write command
			writeBlock(VECTRINOII_COMMAND_GET_LICENSEDCAP);

			if (readBlock()==VECTRINOII_ID_SUCCESS)
			{
				short csum=checkSum(inputBuffer,98-2);//Last two chars of record is cn word
				config.read(dIn);
				
				// Note we DO NOT require firmware compatibility in
				// this case
				if (csum!=config.checksum && (config.checksum != 0 || config.version>1))
					throw new IOException("Checksum failure on capabilities record read");
				if (config.version!=2 || config.size!=98)
				{
					firmwareCompatible=false;
					errString="Incompatible firmware load";
                    System.out.println("Incompatible firmware load in getLicensedCap. Version "+config.version+" ("+2+") Size "+config.size+" ("+98+")");
				}

			}
			return true;
		}
		
		public boolean setLicense(String license, VectrinoII.tCapabilities cap) throws IOException {

			if  (testNoHardware)
				return true;
				
			if (!firmwareCompatible)
			{
				errString="Incompatible firmware load";
				return false;
			}
			
			TypeIO t=new TypeIO();
			t.writeString(license, dOut);
			writeBlock(VECTRINOII_COMMAND_SET_LICENSE);

			int devResponse=readBlock();
			if (devResponse==VECTRINOII_ID_SUCCESS) {
				cap.read(dIn);
				return true;   
			}
			else if (devResponse == VECTRINOII_ID_ERR)
			{
				resultString = readString();
				errString=new String(resultString);
			}
			else
			{
				errString = "Instrument is still in measurement mode";
			}

			return false;
		}
		
		public String getLicense() throws IOException {
			TypeIO t=new TypeIO();

			if  (testNoHardware)
				return null;
				
			if (!firmwareCompatible) {
				errString="Incompatible firmware load";
				System.out.println("Incompatible firimware in getLicense");
				return null;
			}

			// Write command			
			writeBlock(VECTRINOII_COMMAND_GET_LICENSE);

			int devResponse=readBlock();
			if (devResponse==VECTRINOII_ID_SUCCESS) {
				return t.readString(dIn);
			}
			else if (devResponse == VECTRINOII_ID_ERR) {
				resultString = readString();
				errString=new String(resultString);
			}
			else {
				errString = "Instrument is still in measurement mode";
			}

			return null;
		}
		
		public boolean getProfileCalibration(ProfileCalibration config, boolean full) throws IOException
		{

			if  (testNoHardware)
				return true;

			if (full)
				dOut.writeByte(1);
			else
				dOut.writeByte(0);

			// Write command
			writeBlock(VECTRINOII_COMMAND_GET_PROFCALIB);

			int devResponse = readBlock();

			if (devResponse == VECTRINOII_ID_SUCCESS)
			{
				short csum=checkSum(inputBuffer,2,72-2);
				config.read(dIn);
				if (csum==config.hdrChecksum)
				{
					long elemSize=72L+config.cellElemSize*config.nCells;
					if (elemSize!=header.dataSize) {
						config.nCells=0;
						bufIn.reset();
                        System.out.println("Incompatible probe calibration record length detected");
						throw new IOException("Incompatible probe calibration record length detected");
					}
					if (config.version!=1){
						config.nCells=0;
						bufIn.reset();
                        System.out.println("Incompatible probe calibration version detected");
						throw new IOException("Incompatible probe calibration version detected");
					}
					
					config.readMatrices(dIn);
				
					
				}
				else
					config.nCells=0; // Cue for alert
			}
			else{
				config.nCells=0;
			}
			return true;
		}

		public boolean setProfileCalibration(ProfileCalibration config) throws IOException
		{

			if  (testNoHardware)
				return true;
				
			if (!firmwareCompatible)
			{
				errString="Incompatible firmware load";
				return false;
			}

			// Send a command along the bus
			config.write(dOut);

			writeBlock(VECTRINOII_COMMAND_SET_PROFCALIB);

			int devResponse = readBlock();

			if (devResponse == VECTRINOII_ID_SUCCESS)
			{
				return true;
			}
			else if (devResponse == VECTRINOII_ID_ERR)
			{
				resultString = readString();
				errString=new String(resultString);
			}
			else
			{
				errString = "Instrument is still in measurement mode";
			}

			return false;
		}

    
   /** Command to read the log
    * @param start The index of the first record to be read
    * @param priority The type of data wanted
    * @param log The returned log. log[0] receives the log bytes
    * @param complete Receives the leading bytes of the reply
    * @return True if success
    * @throws java.io.IOException
    */
        public boolean getLog(byte start, byte priority, byte[][] log,byte[] complete) throws IOException {

            if  (testNoHardware) {
                return true;
            }

		    dOut.write(start);
		    dOut.write(priority);

		    // Write command
		    writeBlock(VECTRINOII_COMMAND_GET_LOG);

		    if (readBlock() == VECTRINOII_ID_SUCCESS) {
			    dIn.read(complete);
			    byte[] s;
			    if (header.dataSize>=1) {
				    s=new byte[header.dataSize-1];
				    dIn.read(s);
			    }
				else {
					s=new byte[1];
					s[0]=0;
				}
			    log[0]=s;

			    return true;
		    }
		    else {
			    resultString = readString();
			    errString=new String(resultString);
		    }

		    return false;
        }
        /**
        * Command to change the baudrate of this device 
        * @param rate the baudrate setting (bauds)
        * @return True if success
        * @throws java.io.IOException
        */
        public boolean changeBaudRate(int rate) throws IOException {
        
		    TypeIO t=new TypeIO();
		    t.writeUint32_t(rate,dOut);
		    writeBlock(VECTRINOII_COMMAND_SET_BAUDRATE);
		    if (readBlock()==VECTRINOII_ID_SUCCESS) {
			    try {
				    Thread.sleep(250);
			    } catch (InterruptedException e) {} // Some time for the change to happen and clear input buffer
			    comms.flushInput();
			    return true;
		    }
		    else {
			    errString=readString();
			    return false;
		    }
        }
        
		int timeout;
		
		/**
		 * Return the current timeout
		 * @return the timeout
		 */
		public int getTimeout() {
			return timeout;
		}
		
		/**
		 * Set the timeout for comms and writes
		 * @param timeout the new timeout, ignored when zero
		 */
		public void setTimeout(int timeout) {
			if (timeout!=0)
				this.timeout=timeout;
		}

		public synchronized void generateAcknowledgement(boolean pass,int refer) {
			try {
				if (acksRequired>0 && (refer % acksRequired)==0) {
					bufOut.reset();
					header.refer=(short)refer;
					if (pass)
						writeBlock(VECTRINOII_ID_SUCCESS);
					else
						writeBlock(VECTRINOII_ID_ERR);
				}
			} catch (IOException e) {}
		}

		short status=0;
		/**
		 * Return the device status
		 * @return the last run status
		 */
		public short getStatus() {
			return status;
		}
		
		public void updateRunStatus(short status){
			this.status = status;
		}
		
		int dCount=0;
		int timeMoveBC;
		int timeMoveBeam;
		int[][] noiseAmplitudeData;
		int[][] noiseAmplitudeDatadB;
		public int ping1;
		public int ping2;
		public double ssound;

		int convertdB(int a) {
            // Convert to +/- 100dB, then to counts
			int res=(int)(20.0*Math.log10((a+1.0)/11313.68)*32768.0/100.0);
			return (res);
		}

		/** The Vectrino II profiler data packet
		 * 
		 */
		public class VelData extends VectrinoII.tVectrinoIIVelData implements RawBufferInterface
		{
			/**
			 * Construct a vector of velocities
			 */
			short velData[][];
			int amplitudeData[][];
			int snrData[][];
			short correlationData[][];
			short qualityData[][]; // quality flags
			int nChannels;
			TypeIO typeIO=new TypeIO();

			public VelData() {
				super();
				velData=null;
				amplitudeData=null;
				correlationData=null;
			}

			public void allocate(int chans,int bins) {
				nChannels=chans;
				if (velData==null || velData.length!=chans || velData[0].length!=bins) {
					velData = new short[chans][bins];
					amplitudeData = new int[chans][bins];
					snrData = new int[chans][bins];
					correlationData = new short[chans][bins];
					qualityData = new short[chans][bins];
				}
			}

			/**
			 * Read in the values of the raw data buffer
			 * @throws java.io.IOException
			 */
			@Override
			synchronized public void read() throws IOException
            {
				
				VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig devcfg=(VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)VectrinoIIDevice.this.config;
				VectrinoII.tVectrinoIIConfig mfcfg= devcfg.cfg;

				if (DeviceComms.this.testNoHardware)
				{
					// Simulate a reading:
					nCells=(short) mfcfg.nCells;

					timeStamp=System.currentTimeMillis()*10;
					timeStamp=(long)(dCount*10e3/mfcfg.sampleRate);
					dCount++;
					status=(short)(0xF0+mfcfg.nTransducers);
					nChannels = status & 0x0007;
					short csum = checksum;
					
					temperature = 2100; // = 21 deg
					soundSpeed=15123;

					for (int c = 0; c < nChannels; c++)
					{
						for (int b = 0; b < nCells; b++)
						{
                            double amp;
                            if (mfcfg.coordSystem==2) {
								if (mfcfg.extendedPingInterval>0)
									amp=(int)(mfcfg.speedOfSound*250e3f/(mfcfg.freq[0]*mfcfg.extendedPingInterval));
								else
									amp=(int)(mfcfg.speedOfSound*250e3f/(mfcfg.freq[0]*mfcfg.pingInterval));
							}
							else {
								amp = mfcfg.velocityRange;
							}
							int i =timeMove%250;
							if ((timeMove%500)==0)
								ampMult=1.0;
								amp = amp*ampMult;
							velData[c][b] = (short) ((c+1.0)/nChannels*amp* Math.sin(16*Math.PI*b/nCells +Math.PI*((timeMove)%2000)/(20)));
							amplitudeData[c][b] = (int)(11586.0*Math.abs(Math.sin(4*Math.PI*b/nCells)));
							correlationData[c][b] = (short)(255*c/4);
							qualityData[c][b] = 0;
						}

                    }

                    timeMove++;
					try
					{
						Thread.sleep((long)(1000.0/mfcfg.sampleRate));
					}
					catch (InterruptedException e)
					{
					}
				}
				else
                {
                    short csum=DeviceComms.this.checkSum(inputBuffer, 2, header.dataSize - 2); // exclude crc and syncword
					super.read(dIn);

					if (csum != checksum)
						throw new IOException("Checksum failure on data");
					
					if (nCells!=mfcfg.nCells)
					{
						nCells=mfcfg.nCells;
						System.out.println("Cell count mismatch while reading velocity");
					}
					
					int chans = status & 0x0007;
					if (velData == null || chans > velData.length)
						throw new IOException("Channel count mismatch while reading velocity");
					nChannels = chans;
					updateRunStatus(status);
					
					for (int c=0; c<nChannels; c++)
						typeIO.readInt16_t(velData[c],dIn);
					for (int c=0; c<nChannels; c++)
						typeIO.readUint16_t(amplitudeData[c],dIn);
					for (int c=0; c<nChannels; c++)
						typeIO.readUint8_t(correlationData[c],dIn);
					// Quality flags are packed four 2-bit values per byte
					short d=0;short shift=0;
					for (int c=0; c<nChannels; c++)
						for (int b=0; b<nCells; b++)
						{
							if (b%4 == 0) {
								d=typeIO.readUint8_t(dIn);
								shift=0;
							}
							qualityData[c][b]=(short)((d>>shift)&0x0003);
							shift+=2;
						}
				}
				
			}

			@Override
			synchronized public void process()
			{
                VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig devcfg=(VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)VectrinoIIDevice.this.config;

                if (dBAmplitudes) {
					for(int c=0; c<nChannels; c++)
                        for (int b=0; b<devcfg.cfg.nCells; b++)
							amplitudeData[c][b]=convertdB(amplitudeData[c][b]);
					for(int c=0; c<nChannels; c++)
                        for (int b=0; b<devcfg.cfg.nCells; b++) {
							snrData[c][b]= amplitudeData[c][b]-noiseAmplitudeDatadB[c][b];
							if (snrData[c][b]<0)
								snrData[c][b]=0;
                        }
				}
				else {
					for(int c=0; c<nChannels; c++)
                        for (int b=0; b<devcfg.cfg.nCells; b++) {
							snrData[c][b]=convertdB(amplitudeData[c][b])-noiseAmplitudeDatadB[c][b];
							if (snrData[c][b]<0)
								snrData[c][b]=0;
                        }
				}
			}

			@Override
			public double getTimestamp()
			{
				return (double)timeStamp*1e-4;
			}

			@Override
			synchronized public void write(DataOutputStream out) throws IOException
			{
				for (int c = 0; c < nChannels; c++)
					typeIO.writeInt16_t(velData[c], out);
				for (int c = 0; c < nChannels; c++)
					typeIO.writeUint8_t(correlationData[c], out);
				for (int c = 0; c < nChannels; c++)
					typeIO.writeInt16_t(amplitudeData[c], out);
				for (int c = 0; c < nChannels; c++)
					typeIO.writeInt16_t(snrData[c], out);
				for (int c = 0; c < nChannels; c++)
					typeIO.writeUint8_t(qualityData[c], out);
				typeIO.writeUint32_t(timeStamp, out);
				typeIO.writeUint8_t(status,out);
				typeIO.writeUint16_t(soundSpeed,out);
				typeIO.writeInt16_t(temperature,out);
				typeIO.writeUint16_t(pingPairs,out);
			}

		}
		}
	}

}
