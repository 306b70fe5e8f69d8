package client.ad2cp;

import comms.TypeIO;

import data.Export;
import data.InstrumentConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.eclipse.swt.graphics.Image;

public class AD2CPInstrumentConfig extends InstrumentConfig 
{

	// Device specific configuration for AD2CP
	public class AD2CPDeviceConfig extends DeviceConfig
	{
		public boardInfo.boardInfo_t  boardInfo = new boardInfo.boardInfo_t();
		public AD2CPData.AD2CP_capabilities_t    capabilities;  // Set by instrument - used to determine capabilities
		public AD2CPData.AD2CP_config_t     cfg;  				  // AD2CP specific configuration parameters
		public configSEC.configSEC_t configSEC; 		  // Set by instrument
		public AD2CPData.AD2CP_bbpInfo_t bbpInfo;
		
		// Connections options
		public boolean basicMenu;		// Whether basic menu is to be used or not
		public int port;				// Port number for remote instrument connections
		public String ipAddress;		// ip address for remote instrument connections
		public long interfaceSpeed;
		
		public AD2CPDeviceConfig()
		{
			super();
			boardInfo.bootRepoVersion = "";
			boardInfo.fwDate = "";
			boardInfo.fwVersion = "";
			boardInfo.instrumentType = "Test";
			
			bbpInfo = new AD2CPData.AD2CP_bbpInfo_t();
			bbpInfo.version = 1;
			bbpInfo.size = 128;		// Size of the bbpInfo block
			bbpInfo.analogBoard = "??";
			bbpInfo.digitalBoard = "??";
			bbpInfo.sensorBoard = "??";
			bbpInfo.fpgaVersion = 0;
			bbpInfo.fwVersion = 0;
			bbpInfo.maxBeams = 5;
			
			
			configSEC = new configSEC.configSEC_t();
			capabilities = new AD2CPData.AD2CP_capabilities_t();
			capabilities.version = 0;
			
			cfg = new AD2CPData.AD2CP_config_t();
			cfg.version = 2;
			
			cfg.burst_enabled = 1;
			cfg.burst_nBeams = 1;
			
			cfg.burst_blankingDistance = 0.2f;
			cfg.burst_nCells = 30;
			cfg.burst_nPings = 1;
			cfg.burst_cellSize = 0.4f;
			cfg.burst_coordSystem = "BEAM";
			cfg.burst_powerLevel = 0f;
			
			cfg.salinity = 35f;
			cfg.burst_sampleRate = 2f;
			cfg.burst_nSamples = 2048;
			cfg.burst_velocityRange = 1f;
			cfg.burst_velocityPrecision = 0f;
			cfg.soundVelocity = 1500.f;
			
			cfg.cp_blankingDistance = 0.2f;
			cfg.cp_nCells = 30;
			cfg.cp_cellSize = 0.4f;
			cfg.cp_coordSystem = "BEAM";
			cfg.cp_powerLevel = 0f;
			cfg.cp_averagingInterval = 1;
			cfg.cp_velocityRange = 1f;
			cfg.cp_velocityPrecision = 0f;
			cfg.cp_enabled = 1;
			
			cfg.burst_version = 2;
			cfg.cp_version = 2;
			cfg.cp_nPings = 1;
			cfg.cp_channelMapping = 12345;
			cfg.cp_measurementInterval = 600;
			cfg.cp_depthInterval = 0;  // derived
			cfg.burst_measurementInterval = 120;
			cfg.burst_depthInterval = 0; // derived
			
			cfg.burst_channelMapping = 0;
			

			cfg.cp_mux = 0;
			cfg.cp_bandwidth = "BROAD";
			cfg.cp_bottomTrack = 0;
			cfg.cp_bottomTrackVersion = 1;
			cfg.startMode = 2;

			port = AD2CPInstrumentConfig.BBPBinaryPort;
			ipAddress = new String();
			basicMenu = true;				
		} // AD2CPDeviceConfig
		
		public void read(DataInput instream) throws IOException
		{
			// Check header size to ensure it is meeting expectations
			int fullSize = typeIO.readInt16_t(instream);
			if (fullSize == 0 || fullSize > devReader.getSize()) throw new IOException("Unrecognized descriptor format (size out of bounds)");
			devReader.readIn(instream, fullSize);
			instream = devReader.getInput();
			
			super.read(instream);

	        cfg.read(instream);
	        ipAddress = typeIO.readString(64, instream);
	   		port = typeIO.readInt32_t(instream);
	   		interfaceSpeed = typeIO.readUint32_t(instream);
	   		basicMenu = typeIO.readBoolean(instream);
	   		try
	   		{
	   			capabilities.read(instream);
	   			configSEC.read(instream);
	   			boardInfo.read(instream);	
	   		}
	   		catch (IOException e)
	   		{
	   			// re-throw
	   			throw e;
	   		}
	   		try
	   		{
	   			bbpInfo.read(instream);	
	   		}
	   		catch(IOException e)
	   		{
	   			if (bbpInfo.size != 0) throw e;
	   			// Otherwise just leave it with the default values
	   		}
	   		
		} // read


		public void write(DataOutput outstream) throws IOException
		{
			bufOut.reset();
			super.write(dOut);     

			cfg.write(dOut);
			typeIO.writeString(ipAddress, 64, dOut);
			typeIO.writeInt32_t(port, dOut);
			typeIO.writeUint32_t(interfaceSpeed,dOut);
			typeIO.writeBoolean(basicMenu, dOut);
			// Note these are read only values for instrument - should not be written back - but need to keep place holders
			capabilities.write(dOut);
			configSEC.write(dOut);
	  		boardInfo.write(dOut);
	   		bbpInfo.write(dOut);
			
			typeIO.writeInt16_t((short) bufOut.size(), outstream);    // Size of the device block
			outstream.write(bufOut.toByteArray());                             // Push buffer to output

									
		} // write
		
		//-------------------------------------------------------------------------------------------
		public void export(String base, Export exp)
		{
			cfg.export(base, exp);
			configSEC.export(base, exp);
			boardInfo.export(base, exp);
			bbpInfo.export(base, exp);
			
		}
		
	} // AD2CPDeviceConfig
	


	public void export(Export exp)
	{
		export("", exp);
	}
	
	TypeIO typeIO = new TypeIO();
	
	public AD2CPInstrumentConfig()
	{
		super(1);

		instrument.type = 4;
		instrument.name = "AD2CP";
      	instrument.typeName = "AD2CP";
      	devices[0] = new AD2CPDeviceConfig();
		
		devices[0].name = "AD2CP";
  		devices[0].version = DEVICE_VERSION;
		devices[0].type = 4;
		
		fileCfg.prefix = "AD2CPData";
		
	} // AD2CPInstrument
	
	public void readInstrument(DataInput instream) throws IOException
	{
		// Nothing to do here
	} // read
	
	// This is just the icon
	Image image;
  	public static final int BBPASCIIPort = 9000;
	public static final int BBPBinaryPort = 9001;
	public static final int SECPort = 9003;

	
	public static final short   AXIS_UP = 0;			// Constants to define axis choices
	public static final short   AXIS_DOWN = 1;
	public static final short   AXIS_SIDE = 2;
}
