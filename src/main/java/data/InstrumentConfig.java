package data;

import client.FileReader.FileReaderInstrumentConfig;
import client.VectrinoII.VectrinoIIInstrumentConfig;
import client.ad2cp.AD2CPInstrumentConfig;

import comms.SizeReader;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Configuration storage for to store device setup configuration from save to file to instrument configuration
 */
public class InstrumentConfig{

	static public int INSTRUMENT_VERSION=0x0102;
	static public int FILE_VERSION=0x0100;
	static public int DEVICE_VERSION=0x0102;

	public static final int TYPE_BASE=0;
	public static final int TYPE_VECTRINOII=1;
	public static final int TYPE_VECTRINO=2;
	public static final int TYPE_FILEREADER=3;
	public static final int TYPE_NORTEK_AD2CP=4;
	public static final int TYPE_GROUP=5;
	public static final int TYPE_FILEREADER_AD2CP=6;


	/**
	 * Transfer mode is the manner in which the data is transferred
	 */

	public static final int FILE_TRANSFER_NONE = 0;	// No transfer
	public static final int FILE_TRANSFER_FILE = 0; // Ready to transfer files to
	public static final int FILE_TRANSFER_SET  = 0;	// Ready to transfer samples to


	/**
	 * End mode is the action to take at the end of a download
	 */
	public static final int FILE_END_MANUAL = 0; 	//Manual end to file transfer (using end key)
	public static final int FILE_END_SIZE   = 1;	//Use File Size
	public static final int FILE_END_TIME   = 2;	//Use File Time
	public static final int FILE_END_SETS   = 4;	//Use number of sets


	/**
	 * Action is the type of action taken during the running of a download
	 */
	public static final int  FILE_ACTION_STOP= 0; // Stop file operation when running
	public static final int  FILE_ACTION_CREATE=1; // Create file when running
	public static final int  FILE_ACTION_CLOSE=2; // Close file when running
	public static final int  FILE_ACTION_APPEND=3; // Append to current file when running
	public static final int  FILE_ACTION_CREATE_WITH_RESTART=4; // Create file with restart when running

	public boolean supportsUpgrade,supportsConfig;

	/**
	 * Device configuration header with buffers for device data
	 */
	public class DeviceConfig extends InstrumentDescriptor.tDeviceDescriptorHdr {

		/**
		 * Data reader for file read info
		 */
		public SizeReader devReader=new SizeReader();

		protected ByteArrayOutputStream bufOut=new ByteArrayOutputStream(20480);

		protected DataOutputStream dOut=new DataOutputStream(bufOut);
		/**
		 * Constructor
		 */
		public DeviceConfig(){
			super();
			version=InstrumentConfig.DEVICE_VERSION;
		}

		public static final int bufSize=20480;

		public void read(DataInput instream) throws IOException{
			super.read(instream);
		}

		public void write(DataOutput outstream) throws IOException{
			super.write(outstream);
		}

		public void export(Export exp){
		}
	}




	public InstrumentDescriptor.tInstrumentDescriptor instrument;

	public DeviceConfig devices[];

	public InstrumentDescriptor.tInstrumentFileIODescriptor fileCfg;



	public void read(DataInput instream) throws IOException{
		fileCfg.read(instream);
		instrument.read(instream);
		for(int i=0;i<devices.length;i++){
			devices[i].read(instream);
		}
	}

	public void readInstrument(DataInput instream) throws IOException{
	
	}

	public static InstrumentConfig readUnknown(DataInput instream) throws IOException{
		InstrumentDescriptor.tInstrumentDescriptor ins=new InstrumentDescriptor.tInstrumentDescriptor();
		InstrumentDescriptor.tInstrumentFileIODescriptor fio=new InstrumentDescriptor.tInstrumentFileIODescriptor();
		fio.read(instream);
		ins.read(instream);
		switch(ins.type){
		case TYPE_VECTRINOII:
			InstrumentConfig cfg=new VectrinoIIInstrumentConfig();
			cfg.fileCfg=fio;cfg.instrument=ins;((VectrinoIIInstrumentConfig)cfg).readInstrument(instream);
			for(int i=0;i<cfg.devices.length;i++){
				cfg.devices[i].read(instream);
			}
			cfg.supportsUpgrade=true;
			cfg.supportsConfig=true;
			return cfg;
			
		case TYPE_NORTEK_AD2CP:
			InstrumentConfig cfgng=new AD2CPInstrumentConfig();
			cfgng.fileCfg=fio;cfgng.instrument=ins;((AD2CPInstrumentConfig)cfgng).readInstrument(instream);
			for(int i=0;i<cfgng.devices.length;i++){
				cfgng.devices[i].read(instream);
			}
			cfgng.supportsUpgrade=true;
			cfgng.supportsConfig=true;
			return cfgng;
			
		case TYPE_FILEREADER:
		case TYPE_FILEREADER_AD2CP:
			InstrumentConfig cfgfr=new FileReaderInstrumentConfig(ins.type);
			cfgfr.fileCfg=fio;cfgfr.instrument=ins;((FileReaderInstrumentConfig)cfgfr).readInstrument(instream);
			for(int i=0;i<cfgfr.devices.length;i++){
				cfgfr.devices[i].read(instream);
			}
			cfgfr.supportsUpgrade=false;
			cfgfr.supportsConfig=false;
			return cfgfr;
		default:
			InstrumentConfig cfgbase=new InstrumentConfig(0);
			cfgbase.fileCfg=fio;
			cfgbase.instrument=ins;
			cfgbase.readInstrument(instream);
			cfgbase.supportsUpgrade=false;
			cfgbase.supportsConfig=false;
			
			for(int i=0;i<cfgbase.devices.length;i++){
				cfgbase.devices[i].read(instream);
			}
			return cfgbase;
		}
	}

	public void write(DataOutput outstream) throws IOException{
		fileCfg.write(outstream);
		instrument.write(outstream);
		for(int i=0;i<devices.length;i++){
			devices[i].write(outstream);
		}
	}

	/**
	 * Export instrument information to file
	 * @param basename file name prefix for instrument
	 * @param exp Export class for writing export file
	 */
	public void export(String basename, Export exp){
		instrument.export(basename+"Ins_",exp);
		fileCfg.export(basename+"File_", exp);
		for(int i=0;i<instrument.nDevices;i++){
			devices[i].export(basename,exp);
		}
	}

	/**
	 * Export instrument information to file
	 * @param exp Export class for writing export file
	 */
	public void export(Export exp){
		instrument.export("ins_",exp);
		fileCfg.export("file_", exp);
		for(int i=0;i<instrument.nDevices;i++){
			devices[i].export(exp);
		}
	}

	public InstrumentConfig(int ndevices){
		instrument=new InstrumentDescriptor.tInstrumentDescriptor();
		instrument.type=0x0000;
		instrument.enabled=0x00;
		instrument.id=0;
		instrument.name="Unassigned";
		instrument.typeName="Base Instrument";
		instrument.nDevices=(short)ndevices;
		instrument.version=INSTRUMENT_VERSION;
		fileCfg=new InstrumentDescriptor.tInstrumentFileIODescriptor();
		fileCfg.directory="\\NortekData";
		fileCfg.filenum=0;
		fileCfg.overWrite=0x00;
		fileCfg.prefix="VectrinoData";
		fileCfg.transferMode=FILE_TRANSFER_NONE;
		fileCfg.newExtension=0x01;
		fileCfg.version=FILE_VERSION;

		devices=new DeviceConfig[ndevices];
	}

	public String getName(){
		return new String(instrument.name);
	}

	public void setName(String name){
		instrument.name=new String(name);
	}

	public int getType(){
		return instrument.type;
	}

	public void setType(int type){
		instrument.type=type;
	}

	public String getTypeName(){
		return new String(instrument.typeName);
	}

	public void setTypeName(String name){
		instrument.typeName=new String(name);
	}

	public int getID(){
		return instrument.id;
	}

	public void setID(int id){
		instrument.id=id;
	}

	public boolean getEnabled(){
		if(instrument.enabled!=0)
			return true;
		else
			return false;
	}
	
	public int getVersion(){
		return instrument.version;
	}
	
	public String getFirmwareVersion(){
		return null;
	}
	public String getFirmwareDate(){
		return null;
	}
	
	public void setEnabled(boolean en){
		if(en)instrument.enabled=1;
		else instrument.enabled=0;
	}

	public void setDataDirectory(String directory){
		fileCfg.directory=directory;
	}

}
