package client.ad2cp;

import client.FileReader.FileReaderInstrumentConfig;
import client.FileReader.FileReaderInstrumentConfig.FileReaderDeviceConfig;
import client.InstrumentManager;
import client.InstrumentManager.DeviceBuffer;
import client.InstrumentManager.SetBuffer;
import client.ad2cp.AD2CPInstrument.AD2CPDevice.DeviceComms.BottomTrackFormat1;
import client.ad2cp.AD2CPInstrument.AD2CPDevice.DeviceComms.DataFormat2;
import client.ad2cp.AD2CPInstrument.AD2CPDevice.DeviceComms.DataFormat3;
import client.ad2cp.AD2CPInstrument.AD2CPDevice.DeviceComms.DataFormatUoE;
import client.ad2cp.AD2CPInstrument.AD2CPDevice.DeviceComms.PTPStatusFormat;

import comms.TypeIO;

import data.AttachDescriptor.tAttachDescriptor;
import data.DataBlock;
import data.FileIO;
import data.InstrumentConfig;
import data.InstrumentConfig.DeviceConfig;
import data.tTime;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;

import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Read raw AD2CP data from file, and convert into
 * set buffers that can be stored to file.
 * Allows export of raw files to non-raw format data for
 * storage or plotting.
 */
public class AD2CPRawFileReader extends AD2CPInstrument {
	
	FileIO dataFile;
	FileReaderDeviceConfig devCfg;
	
	/**
	 * Buffer queued in place of data that is to be skipped
	 * (file loopback, checksum errors, data before the start time).
	 */
	DeviceBuffer ignoreBuffer;
	
	public class AD2CPFileReaderDevice extends AD2CPDevice {
		FileInputStream dataFile;
		DeviceComms fileComms;
		DataInputStream dIn;
		FileReaderDeviceConfig cfg;
	    long fileSize;
	    FileChannel channel;
	    
	    /**
	     * Time that this file begins at.
	     */
	    long startTime;
	    
	    public AD2CPFileReaderDevice(){
	        super();
	        
	        //Add input streams directly to AD2CP device
	        fileComms = new DeviceComms();
	        for (int i = 0; i < burst1Buffers.length; i++){
	            burst1Buffers[i].rawData = fileComms.new DataFormatUoE();
	        }
	        for (int i = 0; i < cp1Buffers.length; i++){
	            cp1Buffers[i].rawData = fileComms.new DataFormatUoE();
	        }
	        for (int i = 0; i < burst2Buffers.length; i++){
	            burst2Buffers[i].rawData = fileComms.new DataFormat2();
	        }
	        for (int i = 0; i < cp2Buffers.length; i++){
	            cp2Buffers[i].rawData = fileComms.new DataFormat2();
	        }
	        for (int i = 0; i < burst3Buffers.length; i++){
	            burst3Buffers[i].rawData = fileComms.new DataFormat3();
	        }
	        for (int i = 0; i < cp3Buffers.length; i++){
	            cp3Buffers[i].rawData = fileComms.new DataFormat3();
	        }
	        for (int i = 0; i < cp3Buffers.length; i++){
	            bt1Buffers[i].rawData = fileComms.new BottomTrackFormat1();
	        }
	        for (int i = 0; i < bt1Buffers.length; i++){
	            ptpBuffers[i].rawData = fileComms.new PTPStatusFormat();
	        }
	    }

	    @Override
	    public short getStatusLightCount(){ return 2; }
	    
	    /**
	     * Always succeeds; the file is opened later.
	     */
	    @Override
	    public boolean open(tAttachDescriptor desc) {
	        //Dummy up a file reader
	        desc.hostName = null;
	        super.open(desc);
	        return true;
	    }
	    
	    @Override
	    public void close(){
	        super.close();
	        try {
	            if (dataFile!=null) dataFile.close();
	        } catch (IOException e) { /* ignore if can't close datafile */}
	    }
	    
	    /**
	     * Open the data file and attach it to the comms streams.
	     * @throws IOException
	     */
	    private boolean openFile() throws IOException {
	        
	        //Open file
            String fname = cfg.directory + File.separator + cfg.fileName;

            File file = new File(fname);
            if (dataFile != null) dataFile.close();
            
            fileSize = file.length();
            dataFile = new FileInputStream(file);
            channel = dataFile.getChannel();
            dIn = new DataInputStream(dataFile); 
            fileComms.setHWStreams(dIn, null);
            return true;
	    }

	    /**
	     * Get the instrument configuration for the file
	     */
	    AD2CPInstrumentConfig ad2cpInstrumentCfg = new AD2CPInstrumentConfig();
	    long startPosition;
	    
		@Override
	    public boolean configure(DeviceConfig devcfg) {
	        FileReaderDeviceConfig frcfg = (FileReaderDeviceConfig)devcfg;
	        cfg = frcfg;
	        maxBeams = 4;
	        if (frcfg.directory == null || frcfg.fileName == null
	                        || frcfg.fileName.length() == 0) {
	            //No file name to get config for, so turn off all data
	            AD2CPData.AD2CP_config_t ad2cpCfg = ((AD2CPInstrumentConfig.AD2CPDeviceConfig)
	                    ad2cpInstrumentCfg.devices[0]).cfg;
	            ad2cpCfg.burst_enabled = 0;
	            ad2cpCfg.cp_enabled = 0;
	            return true;
	        }
	        try {
            	
                initConfig(); //Initialize all config settings to beginning with no info of our own.
                
                cfg.fileInstrument = ad2cpInstrumentCfg;

                AD2CPRawFileReader.this.sendLightStatusMessage(AD2CPRawFileReader.this.getNextStatusID(),
                                "Connected to: " + frcfg.fileName,
                                        (short)4, (short)0);
                
                //Open the file.
                openFile();
                
                //Read data records so that the configuration is picked up
                //from the data in the file.
                
                AD2CPData.AD2CP_config_t ad2cpCfg = ((AD2CPInstrumentConfig.AD2CPDeviceConfig)
                        ad2cpInstrumentCfg.devices[0]).cfg;
                AD2CPData.AD2CP_bbpInfo_t bbpInfo = ((AD2CPInstrumentConfig.AD2CPDeviceConfig)
                        ad2cpInstrumentCfg.devices[0]).bbpInfo;
                
                //Clear out the config until we find what's in the file later.
                ad2cpCfg.burst_enabled = 0;
                ad2cpCfg.cp_enabled = 0;
                ad2cpCfg.cp_bottomTrack = 0;
                ad2cpCfg.ptpEnable = 0;
                
                if (dataFile != null){
                	float playspeed = cfg.playSpeed;
                	startTime = 0L;
                	cfg.playSpeed = 1000000;  ///Speed up reads to allow highly compressed data files to be read.
	                //Read until 50 buffers of data are seen; a read failure
                	//is an error only if fewer than 25 were seen
	                clearBufferQueue();
	                int nbuffs = 0;
	                while (nbuffs < 50) {
	                	if (readData(0)){
		                    DeviceBuffer buf = getBuffer();
		                    if (buf != null){
		                    	if (startTime == 0L) startTime = buf.deviceTime.getMillis();
		                    	if (buf == stopBuffer && nbuffs == 0) {
		                    		errString = "Invalid file format";
		                    		cfg.playSpeed = playspeed;
		                    		return false; //Don't release the lock!
		                    	}
		                    	if (buf != AD2CPRawFileReader.this.ignoreBuffer) nbuffs++;
		                        buf.releaseWriteLock();
		                    }
	                	} else {
	                		//Failure in read probably means that we hit
	                		//the end of the file due to a bunch of ignore buffers.
	                		//Return success as long as there are 25 buffers out
	                		if (nbuffs < 25){
		                    	if (errString==null) errString = "Error occurred while reading file";
		                    	cfg.playSpeed = playspeed;
		                        return false;
		                	}
	                		break;
	                	}
	                }
	                cfg.playSpeed = playspeed;
                }

                //Compute beam counts for burst and CP
                burstBeams = (short)ad2cpCfg.burst_nBeams;
                if (ad2cpCfg.burst_nBeams == 0){
                    //Determine burst beams automatically
                    if (ad2cpCfg.plan_verticalDirection == 1
                            || ad2cpCfg.plan_verticalDirection == 2) {
                        //Vertical directions 1 and 2 use 3 beams
                        burstBeams = 3;
                    }
                    else {
                        burstBeams = (short)4;
                    }
                    if (burstBeams > maxBeams) burstBeams = maxBeams;
                }

                cpBeams = ad2cpCfg.cp_nBeams;
                if (cpBeams == 0){
                    //Determine CP beams automatically
                    if (ad2cpCfg.plan_verticalDirection == 1
                            || ad2cpCfg.plan_verticalDirection == 2) {
                        //Vertical directions 1 and 2 use 3 beams
                        cpBeams = (short)3;
                    }
                    else {
                        cpBeams = (short)4;
                    }
                }
                
                bbpInfo.maxBeams = (cpBeams>burstBeams)?(short)cpBeams:(short)burstBeams;
                
                if (cpBeams > maxBeams) cpBeams = maxBeams;

                 for (int i=0; i < burst1Buffers.length; i++){
                    ((DataFormatUoE)(burst1Buffers[i].rawData)).allocate(burstBeams,ad2cpCfg.burst_nCells);
                    ((DataFormatUoE)(cp1Buffers[i].rawData)).allocate(cpBeams, ad2cpCfg.cp_nCells);
                    ((DataFormat2)(burst2Buffers[i].rawData)).allocate(burstBeams,ad2cpCfg.burst_nCells);
                    ((DataFormat2)(cp2Buffers[i].rawData)).allocate(cpBeams, ad2cpCfg.cp_nCells);
                    ((DataFormat3)(burst3Buffers[i].rawData)).allocate(burstBeams,ad2cpCfg.burst_nCells);
                    ((DataFormat3)(cp3Buffers[i].rawData)).allocate(cpBeams, ad2cpCfg.cp_nCells);
                    ((BottomTrackFormat1)(bt1Buffers[i].rawData)).allocate(cpBeams, 1);
                 }
                 
                 //Allocate the readers as well
                 ((DataFormatUoE)(burst1Reader)).allocate(burstBeams, ad2cpCfg.burst_nCells);
                 ((DataFormatUoE)(cp1Reader)).allocate(cpBeams, ad2cpCfg.cp_nCells);
                 ((DataFormat2)(burst2Reader)).allocate(burstBeams, ad2cpCfg.burst_nCells);
                 ((DataFormat2)(cp2Reader)).allocate(cpBeams, ad2cpCfg.cp_nCells);
                 ((DataFormat3)(burst3Reader)).allocate(burstBeams, ad2cpCfg.burst_nCells);
                 ((DataFormat3)(cp3Reader)).allocate(cpBeams, ad2cpCfg.cp_nCells);
                 ((BottomTrackFormat1)(bt1Reader)).allocate(cpBeams, 1);
                
	        } catch (IOException e) {
	        	errString = "Couldn't open file for read: " + e.getMessage();
	        	AD2CPRawFileReader.this.sendLightStatusMessage(AD2CPRawFileReader.this.getNextStatusID(), 
	        			errString,
	        			(short)1, (short)0);
	            return false;
	        }
	        return true;
	    }
	    
	    /**
	     * This is used to get the current configuration for this instrument
	     * so that it can be shown for editing.
	     */
	    @Override
	    public boolean getConfiguration(DeviceConfig dcfg) {
	        FileReaderDeviceConfig devcfg = (FileReaderDeviceConfig)dcfg;
	        
	        devcfg.fileInstrument = ad2cpInstrumentCfg;
	        
	        if (cfg != null){
	            devcfg.playSpeed = cfg.playSpeed;
	            devcfg.endTimeMillis = cfg.endTimeMillis;
	            devcfg.startTimeMillis = cfg.startTimeMillis;
	            devcfg.fileName = cfg.fileName;
	            devcfg.directory = cfg.directory;
	        }
	        
	        return true;
	    }
	    
	    @Override
	    public void testMode(boolean mode){
	        super.testMode(mode);
	        errString = null;
	    }

	    @Override
	    public boolean setup(){
	        return true;
	    }

	    @Override
	    public boolean getInfo(DeviceConfig cfg) {
	        return true;
	    }

	    @Override
	    public void clearConnectStatus(){
	        if (dataFile != null){
	            AD2CPRawFileReader.this.sendLightStatusMessage(AD2CPRawFileReader.this.getNextStatusID(), 
	                    cfg.fileName, (short)4, (short)0);
	        }
	    }

	    @Override
	    public void initStatus(){
	        AD2CPRawFileReader.this.sendLightStatusMessage(AD2CPRawFileReader.this.getNextStatusID() + 1,
	                "No errors", (short)4, (short)0);
	        clearConnectStatus();
	    }
	    
	    @Override
	    public boolean start(){
	        try {
	            openFile();
	        } catch (IOException e) {
	            errString = "IO Exception during start: " + e.getMessage();
	            return false;
	        }
	        return super.start();
	    }
	    
	    @Override
	    public boolean stop() {
	        super.stop();
	        clearAll();
	        return true;
	    }
	    
	    @Override
	    public boolean clearAll() {
	        return true;
	    }
	    
	    @Override
	    public boolean updateFirmware(byte[] buff, int pos, int totalLength) throws IOException {
	        return true;
	    }
	    
	    /**
	     * These are used for updating the
	     * progress bar.  This needs to override whatever class
	     * is doing the read, so define the base class here
	     * so that subclasses can derive from this.
	     *
	     */
	    abstract class UpdateProgress {
	        /**
	         * Change the percent of the progress bar.  Typically
	         * this is based on the current position in the file.
	         */
	        abstract void update();
	        
	        /**
	         * Close the bar
	         */
	        abstract void close();
	        
	        /**
	         * Open the bar
	         */
	        abstract void open();

	        int getPercent(){
	            int perc = (int)(100.0*currentFilePosition / fileSize);
	            return perc;
	        }
	    }
	    
	    /**
	     * This can be set by subclasses with a progress indicator object so
	     * that it can be updated from the file read in other classes.
	     */
	    UpdateProgress progress = null;

	    //State used to check that the configuration stays the same
	    //for the entire file.
	    long lastTime;
	    double lastTimeBurst;
	    double lastTimeCP;
	    double lastTimeBT;
	    double lastTimePTP;
	    long currentFilePosition;
	    long lastEnsembleCP;
	    long lastEnsembleBurst;
	    long lastEnsembleBT;
	    long failedTime;
	    String currentFileName;
	    boolean stringOpened = false;
	    boolean fileNameSet = false;
	    
	    AD2CPData.AD2CP_config_t compareConfig;
	    
	    private void initConfig(){
        	lastTime = 0;
            lastTimeBurst = 0;
            lastTimeCP = 0;
            lastTimeBT = 0;
            lastTimePTP = 0;
            lastEnsembleBT = -1;
            lastEnsembleBurst = -1;
            lastEnsembleCP = -1;
            failedTime = 0;
            currentFileName = "";
            fileNameSet = false;
	    }
	    
	    private boolean checkConfig(double last,
	    		long millis,
	    		AD2CPData.AD2CP_config_t raw){
	    	long curtime = millis - startTime;
	    	
	    	if (last == 0 || 
	    			(curtime <= cfg.startTimeMillis && cfg.startTimeMillis != 0)){
	    		//Starting or seeking before start time
	    		compareConfig = (AD2CPData.AD2CP_config_t)raw.clone();
	    	}
	    	else {
	    		compareConfig.burst_sampleRate = raw.burst_sampleRate; //Won't match due to round-off
	    		compareConfig.soundVelocity = raw.soundVelocity; //Won't match due to round-off
	    		compareConfig.cp_averagingInterval = raw.cp_averagingInterval; //Won't match due to round-off
	    		if (!raw.equiv(compareConfig)){
	    	        UpdateProgress progress = this.progress; //Read once: runProgress clears it
	    	        failedTime = curtime;
	    	        double seconds = failedTime/1000.0;
	    	        int hours  = (int)(seconds/3600); seconds -= hours*3600;
	    	        int minutes = (int)(seconds/60); seconds -= minutes*60;
	    	        errString = "Configuration changed during read at time " +
	    	            hours + ":" + minutes + ":" + seconds + " !";
	                stopBuffer.startTime.setTimeNow();
	                queueBuffer(stopBuffer);
	                if (progress != null) progress.close();
	                return false;
	    		}
	    	}
	    	return true;
	    }
	    
	    /**
	     * Set the file name so that we can generate an append of STR files
	     * by encountering the first data
	     */
	    public void setFileName(String name){
	    	currentFileName = name;
	    	fileNameSet = true;
	    	stringOpened = false;
	    }
	    
	    /**
	     * Read data from file.
	     */
	    @Override
	    public boolean readData(int timeout) {
	        UpdateProgress progress = this.progress; //Read once: runProgress clears it
	        DeviceBuffer devBuffer = null;
	        AD2CPData.AD2CP_config_t rawCfg = ((AD2CPInstrumentConfig.AD2CPDeviceConfig)
	                ad2cpInstrumentCfg.devices[0]).cfg;
	        
	        double playfact;
	        //Compute time for play
	        if (this.cfg.playSpeed == 0) {    
	            playfact = 0;
	        }
	        else {
	            playfact = (1.0/this.cfg.playSpeed);
	        }
	        boolean valid = true;
	        int dataID = 0;
	        
	        //Data read loop
	        while(true){
	        	devBuffer = null;
	            try {
	                dataID = 0;
	                dataID = fileComms.dataStream.readBlock();
	                if (dataID!=0 || acquisitionComplete) break;
	            }
	            catch (IOException e) {
	                //If we get EOF, do a loopback if flagged to, otherwise drop through
	                //to make a stop buffer.
	                if (e instanceof EOFException){
	                    if (AD2CPRawFileReader.this.devCfg.loopback){ //Reloop if flagged
	                        try {
	                            channel.position(0);
	                            devBuffer = AD2CPRawFileReader.this.ignoreBuffer;
	                        } catch (IOException e1) {
	                            devBuffer = stopBuffer;
	                        }
	                    }
	                    else {
	                        devBuffer = stopBuffer;
	                    }
	                    
	                    devBuffer.startTime.setTimeNow();
	                    queueBuffer(devBuffer);
	                    if (progress != null) {
	                        if (devBuffer == stopBuffer) {
	                            progress.close();
	                        }
	                    }
	                    
	                    return true; //Successful return  
	                }
	                else {
	                    if (e.getMessage().contains("Checksum mismatch on data")) {
	                        //Just ignore that one and continue
	                        devBuffer = AD2CPRawFileReader.this.ignoreBuffer;
	                        devBuffer.dropped = 1;
	                    	System.out.println("IO Error " + e.getMessage());
	                    }
	                    else {
	                        errString = "IO Error " + e.getMessage();
	                        devBuffer = stopBuffer;
	                    }
                        devBuffer.startTime.setTimeNow();
                        queueBuffer(devBuffer);
                        if (progress != null && devBuffer == stopBuffer) {
                            progress.close();
                            return false;
                        }
                        return true;
	                }
	            }
	        }
	        try {
	            currentFilePosition = channel.position();
	            if (progress != null) progress.update();
	        } catch (IOException e1) {
	            //Ignore
	        }
	        
	        //The record version selects the data format.
	        byte version = fileComms.getRecordVersion();
	        int blength;
	        
	        switch (dataID){
	        case ID_BURST: //Burst data
	            if (version==3){
	                devBuffer = burst3Buffers[currBurstBuffer];
	                blength = burst3Buffers.length;
	            }
	            else if(version==2){
	                devBuffer = burst2Buffers[currBurstBuffer];
	                blength = burst2Buffers.length;
	            }
	            else {
	                devBuffer = burst1Buffers[currBurstBuffer];
	                blength = burst1Buffers.length;
	            }
	            currBurstBuffer++;
	            if (currBurstBuffer >= blength)
	                currBurstBuffer = 0;
	            devBuffer.getWriteLock();
	            devBuffer.dropped = droppedCount;
	            droppedCount = 0;
	            if (version == 3){
	                devBuffer.type = burstType3;
	            }
	            else if (version==2){
	                devBuffer.type = burstType2;
	            }
	            else {
	                devBuffer.type = burstType1;
	            }
	            devBuffer.readError = !valid;
                devBuffer.startTime.setTimeNow();
	        try {
	            devBuffer.rawData.read();
	        } catch (IOException e) {
	            System.out.println("IOException on burst data: " + e.getMessage());
	            devBuffer.readError = true;
	        }
	        devBuffer.endTime.setTimeNow();
	        //Burst buffer read.  Set the raw config information while we're
            //reading it.  This is a low-level construct only used here.
	        devBuffer.deviceTime = new tTime(devBuffer.rawData.getTimestamp());
	        if (version == 3){
	            if (rawCfg != null) {
	                DataFormat3 df3 = (DataFormat3)devBuffer.rawData;
	                rawCfg.burst_enabled = 1;
	                rawCfg.burst_version = 3;
	                rawCfg.burst_blankingDistance = df3.blanking/1000.0f; //Units are mm
	                rawCfg.burst_ampDataEnable = (short)(df3.ampPresent?1:0);
	                rawCfg.burst_velDataEnable = (short)(df3.velPresent?1:0);
	                rawCfg.burst_corrDataEnable = (short)(df3.corrPresent?1:0);
	                rawCfg.pressure = (short)(df3.pressureSensor?1:0);
	                rawCfg.tilt = (short)(df3.tiltSensor?1:0);
	                rawCfg.compass = (short)(df3.compass?1:0);
	                rawCfg.soundVelocity = (float)(df3.soundSpeed/10.0); //Units are dm/s
	                rawCfg.temperature = (short)(df3.temperatureSensor?1:0);
	                rawCfg.storeDataFiles = 0;  //This is never stored in raw data
	                rawCfg.burst_cellSize = df3.cellSize/1000.0f; //Units are mm
	                
	                if (df3.dataCoord == 2) rawCfg.burst_coordSystem = "ENU";
	                else if (df3.dataCoord == 1) rawCfg.burst_coordSystem = "XYZ";
	                else rawCfg.burst_coordSystem = "BEAM";
	                
	                rawCfg.burst_nBeams = df3.dataBeams;
	                rawCfg.burst_nCells = df3.dataCells;
	                rawCfg.burst_powerLevel = df3.powerLevel;
	                rawCfg.burst_channelMapping = 
	                    df3.physicalBeam[3]*1000 + 
	                    df3.physicalBeam[2]*100 +
	                    df3.physicalBeam[1]*10 +
	                    df3.physicalBeam[0]*1;
	                rawCfg.burst_depthInterval = 0; //No information
	                rawCfg.burst_measurementInterval = 0; //No information
	                rawCfg.burst_nPings = 0; //No information
	                rawCfg.burst_nSamples = 0; //No information
	                rawCfg.burst_sampleRate = (float)(1.0/(df3.getTimestamp()-lastTimeBurst));
	                rawCfg.burst_velocityPrecision = 0; //No information
	                rawCfg.burst_velocityRange = df3.velocityRange/1000.0f; //Units are mm/s
	                if (lastEnsembleBurst == -1)
	                    lastEnsembleBurst = df3.ensembleCounter;
	                else
	                    lastEnsembleBurst = df3.ensembleCounter;
                    long millis = (long)(devBuffer.rawData.getTimestamp()*1000.0);
                    if (!checkConfig(lastTimeBurst, millis, rawCfg)) return false;
	                
                    lastTimeBurst = df3.getTimestamp();
	            }
	        }
	        else if (version == 2){
	            if (rawCfg != null) {
	                DataFormat2 df2 = (DataFormat2)devBuffer.rawData;
	                rawCfg.burst_enabled = 1;
	                rawCfg.burst_version = 2;
	                rawCfg.burst_blankingDistance = df2.blanking/1000.0f; //Units are mm
	                rawCfg.burst_ampDataEnable = (short)(df2.ampPresent?1:0);
	                rawCfg.burst_velDataEnable = (short)(df2.velPresent?1:0);
	                rawCfg.burst_corrDataEnable = (short)(df2.corrPresent?1:0);
	                rawCfg.pressure = (short)(df2.pressureSensor?1:0);
	                rawCfg.tilt = (short)(df2.tiltSensor?1:0);
	                rawCfg.compass = (short)(df2.compass?1:0);
	                rawCfg.soundVelocity = (float)(df2.soundSpeed/10.0); //Units are dm/s
	                rawCfg.temperature = (short)(df2.temperatureSensor?1:0);
	                rawCfg.storeDataFiles = 0;  //This is never stored in raw data
	                rawCfg.burst_cellSize = df2.cellSize/1000.0f; //Units are mm
	                
	                if (df2.dataCoord == 2) rawCfg.burst_coordSystem = "ENU";
	                else if (df2.dataCoord == 1) rawCfg.burst_coordSystem = "XYZ";
	                else rawCfg.burst_coordSystem = "BEAM";
	                
	                rawCfg.burst_nBeams = df2.dataBeams;
	                rawCfg.burst_nCells = df2.dataCells;
	                rawCfg.burst_powerLevel = df2.powerLevel;
	                rawCfg.burst_channelMapping = 
	                    df2.physicalBeam[4]*10000 + 
	                    df2.physicalBeam[3]*1000 + 
	                    df2.physicalBeam[2]*100 +
	                    df2.physicalBeam[1]*10 +
	                    df2.physicalBeam[0];
	                rawCfg.burst_depthInterval = 0; //No information
	                rawCfg.burst_measurementInterval = 0; //No information
	                rawCfg.burst_nPings = 0; //No information
	                rawCfg.burst_nSamples = 0; //No information
	                rawCfg.burst_sampleRate = (float)(1.0/(df2.getTimestamp()-lastTimeBurst));
	                rawCfg.burst_velocityPrecision = 0; //No information
	                rawCfg.burst_velocityRange = df2.velocityRange/1000.0f; //Units are mm/s
                    long millis = (long)(devBuffer.rawData.getTimestamp()*1000.0);
                    if (!checkConfig(lastTimeBurst, millis, rawCfg)) return false;
	                
                    lastTimeBurst = df2.getTimestamp();
	            }
	        }
	        else {
	            if (rawCfg != null) {
	                DataFormatUoE df0 = (DataFormatUoE)devBuffer.rawData;
	                rawCfg.burst_enabled = 1;
	                rawCfg.burst_version = 0;
	                rawCfg.burst_blankingDistance = df0.blanking/1000.0f; //Units are mm
	                rawCfg.burst_ampDataEnable = (short)(1);
	                rawCfg.burst_velDataEnable = (short)(1);
	                rawCfg.burst_corrDataEnable = (short)(1);
	                rawCfg.pressure = (short)(df0.pressureSensor?1:0);
	                rawCfg.tilt = (short)(df0.tiltSensor?1:0);
	                rawCfg.compass = (short)(df0.compass?1:0);
	                rawCfg.soundVelocity = (float)(df0.soundSpeed/10.0); //Units are dm/s
	                rawCfg.temperature = (short)(df0.temperatureSensor?1:0);
	                rawCfg.storeDataFiles = 0;  //This is never comes in Format UoE
	                rawCfg.burst_cellSize = df0.cellSize/1000.0f; //Units are mm
	                
	                if (df0.dataCoord == 2) rawCfg.burst_coordSystem = "ENU";
	                else if (df0.dataCoord == 1) rawCfg.burst_coordSystem = "XYZ";
	                else rawCfg.burst_coordSystem = "BEAM";
	                
	                rawCfg.burst_nBeams = df0.dataBeams;
	                rawCfg.burst_nCells = df0.dataCells;
	                rawCfg.burst_powerLevel = 0; //No information
	                rawCfg.burst_channelMapping = 0;  //No information
	                rawCfg.burst_depthInterval = 0; //No information
	                rawCfg.burst_measurementInterval = 0; //No information
	                rawCfg.burst_nPings = 0; //No information
	                rawCfg.burst_nSamples = 0; //No information
	                rawCfg.burst_sampleRate = (float)(1.0/(df0.getTimestamp()-lastTimeBurst));
	                rawCfg.burst_velocityPrecision = 0; //No information
	                rawCfg.burst_velocityRange = df0.velocityRange/1000.0f; //Units are mm/s
                    long millis = (long)(devBuffer.rawData.getTimestamp()*1000.0);
                    if (!checkConfig(lastTimeBurst, millis, rawCfg)) return false;
	                
                    lastTimeBurst = df0.getTimestamp();
	            }
	        }

	            break;
	        
	        case ID_CP: //Current profile data
               if (version==3){
                    devBuffer = cp3Buffers[currCPBuffer];
                    blength = cp3Buffers.length;
                }
                else if(version==2){
                    devBuffer = cp2Buffers[currCPBuffer];
                    blength = cp2Buffers.length;
                }
                else {
                    devBuffer = cp1Buffers[currCPBuffer];
                    blength = cp1Buffers.length;
                }
	        	currCPBuffer++;
	        	if (currCPBuffer >= blength) currCPBuffer = 0;
		        devBuffer.getWriteLock();
		        devBuffer.dropped = droppedCount;
		        droppedCount = 0;
                if (version == 3){
                    devBuffer.type = cpType3;
                }
                else if (version==2){
                    devBuffer.type = cpType2;
                }
                else {
                    devBuffer.type = cpType1;
                }
	            devBuffer.readError = !valid;
                devBuffer.startTime.setTimeNow();
	            try {
                    devBuffer.rawData.read();
                } catch (IOException e) {
                    System.out.println("IOException on CP data: " + e.getMessage());
                    devBuffer.readError = true;
                }
                devBuffer.endTime.setTimeNow();
		         //CP buffer read.  Set the raw config information while we're
                //reading it.  This is a low-level construct only used here.
                devBuffer.deviceTime = new tTime(devBuffer.rawData.getTimestamp());
                if (version == 3){
                    if (rawCfg != null) {
                        DataFormat3 df3 = (DataFormat3)devBuffer.rawData;
                        rawCfg.cp_enabled = 1;
                        rawCfg.cp_version = 3;
                        rawCfg.cp_blankingDistance = df3.blanking/1000.0f; //Units are mm
                        rawCfg.cp_ampDataEnable = (short)(df3.ampPresent?1:0);
                        rawCfg.cp_velDataEnable = (short)(df3.velPresent?1:0);
                        rawCfg.cp_corrDataEnable = (short)(df3.corrPresent?1:0);
                        rawCfg.pressure = (short)(df3.pressureSensor?1:0);
                        rawCfg.tilt = (short)(df3.tiltSensor?1:0);
                        rawCfg.compass = (short)(df3.compass?1:0);
                        rawCfg.soundVelocity = (float)(df3.soundSpeed/10.0); //Units are dm/s
                        rawCfg.temperature = (short)(df3.temperatureSensor?1:0);
                        rawCfg.storeDataFiles = 0;  //This is never stored in raw data
                        rawCfg.cp_cellSize = df3.cellSize/1000.0f; //Units are mm
                        
                        if (df3.dataCoord == 2) rawCfg.cp_coordSystem = "ENU";
                        else if (df3.dataCoord == 1) rawCfg.cp_coordSystem = "XYZ";
                        else rawCfg.cp_coordSystem = "BEAM";
                        
                        rawCfg.cp_nBeams = df3.dataBeams;
                        rawCfg.cp_nCells = df3.dataCells;
                        rawCfg.cp_powerLevel = df3.powerLevel;
                        rawCfg.cp_channelMapping = 
                            df3.physicalBeam[3]*1000 + 
                            df3.physicalBeam[2]*100 +
                            df3.physicalBeam[1]*10 +
                            df3.physicalBeam[0]*1;
                        rawCfg.cp_depthInterval = 0; //No information
                        rawCfg.cp_measurementInterval = 0; //No information
                        rawCfg.cp_nPings = 1; //No information
                        rawCfg.cp_averagingInterval = (int)Math.floor(df3.getTimestamp()-lastTimeCP);
                        rawCfg.cp_bandwidth = "UNKNOWN";
                        rawCfg.cp_mux = 0;
                        rawCfg.cp_velocityPrecision = 0; //No information
                        rawCfg.cp_velocityRange = df3.velocityRange/1000.0f; //Units are mm/s
                        if (lastEnsembleCP == -1)
                            lastEnsembleCP = df3.ensembleCounter;
                        else
                            lastEnsembleCP = df3.ensembleCounter;
                        long millis = (long)(devBuffer.rawData.getTimestamp()*1000.0);
                        if (!checkConfig(lastTimeCP, millis, rawCfg)) return false;
                        lastTimeCP = df3.getTimestamp();
                    }
                }
                else if (version == 2){
                    if (rawCfg != null) {
                        DataFormat2 df2 = (DataFormat2)devBuffer.rawData;
                        rawCfg.cp_enabled = 1;
                        rawCfg.cp_version = 2;
                        rawCfg.cp_blankingDistance = df2.blanking/1000.0f; //Units are mm
                        rawCfg.cp_ampDataEnable = (short)(df2.ampPresent?1:0);
                        rawCfg.cp_velDataEnable = (short)(df2.velPresent?1:0);
                        rawCfg.cp_corrDataEnable = (short)(df2.corrPresent?1:0);
                        rawCfg.pressure = (short)(df2.pressureSensor?1:0);
                        rawCfg.tilt = (short)(df2.tiltSensor?1:0);
                        rawCfg.compass = (short)(df2.compass?1:0);
                        rawCfg.soundVelocity = (float)(df2.soundSpeed/10.0); //Units are dm/s
                        rawCfg.temperature = (short)(df2.temperatureSensor?1:0);
                        rawCfg.storeDataFiles = 0;  //This is never stored in raw data
                        rawCfg.cp_cellSize = df2.cellSize/1000.0f; //Units are mm
                        
                        if (df2.dataCoord == 2) rawCfg.cp_coordSystem = "ENU";
                        else if (df2.dataCoord == 1) rawCfg.cp_coordSystem = "XYZ";
                        else rawCfg.cp_coordSystem = "BEAM";
                        
                        rawCfg.cp_nBeams = df2.dataBeams;
                        rawCfg.cp_nCells = df2.dataCells;
                        rawCfg.cp_powerLevel = df2.powerLevel;
                        rawCfg.cp_channelMapping = 
                            df2.physicalBeam[4]*10000 + 
                            df2.physicalBeam[3]*1000 + 
                            df2.physicalBeam[2]*100 +
                            df2.physicalBeam[1]*10 +
                            df2.physicalBeam[0];
                        rawCfg.cp_depthInterval = 0; //No information
                        rawCfg.cp_measurementInterval = 0; //No information
                        rawCfg.cp_nPings = 1; //No information
                        rawCfg.cp_averagingInterval = (int)Math.floor(df2.getTimestamp()-lastTimeCP);
                        rawCfg.cp_bandwidth = "UNKNOWN";
                        rawCfg.cp_mux = 0;
                        rawCfg.cp_velocityPrecision = 0; //No information
                        rawCfg.cp_velocityRange = df2.velocityRange/1000.0f; //Units are mm/s
                        long millis = (long)(devBuffer.rawData.getTimestamp()*1000.0);
                        if (!checkConfig(lastTimeCP, millis, rawCfg)) return false;
                        lastTimeCP = df2.getTimestamp();
                    }
                }
                else {
                    if (rawCfg != null) {
                        DataFormatUoE df0 = (DataFormatUoE)devBuffer.rawData;
                        rawCfg.cp_enabled = 1;
                        rawCfg.cp_version = 0;
                        rawCfg.cp_blankingDistance = df0.blanking/1000.0f; //Units are mm
                        rawCfg.cp_ampDataEnable = (short)(1);
                        rawCfg.cp_velDataEnable = (short)(1);
                        rawCfg.cp_corrDataEnable = (short)(1);
                        rawCfg.pressure = (short)(df0.pressureSensor?1:0);
                        rawCfg.tilt = (short)(df0.tiltSensor?1:0);
                        rawCfg.compass = (short)(df0.compass?1:0);
                        rawCfg.soundVelocity = (float)(df0.soundSpeed/10.0); //Units are dm/s
                        rawCfg.temperature = (short)(df0.temperatureSensor?1:0);
                        rawCfg.storeDataFiles = 0;  //This is never stored in raw data
                        rawCfg.cp_cellSize = df0.cellSize/1000.0f; //Units are mm
                        
                        if (df0.dataCoord == 2) rawCfg.cp_coordSystem = "ENU";
                        else if (df0.dataCoord == 1) rawCfg.cp_coordSystem = "XYZ";
                        else rawCfg.cp_coordSystem = "BEAM";
                        
                        rawCfg.cp_nBeams = df0.dataBeams;
                        rawCfg.cp_nCells = df0.dataCells;
                        rawCfg.cp_powerLevel = 0; //No information
                        rawCfg.cp_channelMapping = 0;  //No information
                        rawCfg.cp_depthInterval = 0; //No information
                        rawCfg.cp_measurementInterval = 0; //No information
                        rawCfg.cp_nPings = 1; //No information
                        rawCfg.cp_averagingInterval = (int)Math.floor(df0.getTimestamp()-lastTimeCP);
                        rawCfg.cp_bandwidth = "UNKNOWN";
                        rawCfg.cp_mux = 0;
                        rawCfg.cp_velocityPrecision = 0; //No information
                        rawCfg.cp_velocityRange = df0.velocityRange/1000.0f; //Units are mm/s
                        long millis = (long)(devBuffer.rawData.getTimestamp()*1000.0);
                        if (!checkConfig(lastTimeCP, millis, rawCfg)) return false;
                        lastTimeCP = df0.getTimestamp();
                    }
                }
	            break;
	            
	        case ID_BOTTOMTRACK: //Bottom track data
                devBuffer = bt1Buffers[currBTBuffer];
                blength = bt1Buffers.length;
	            
                currBTBuffer++;
                if (currBTBuffer >= blength) currBTBuffer = 0;
                devBuffer.getWriteLock();
                devBuffer.dropped = droppedCount;
                droppedCount = 0;
                devBuffer.type = btType1;
                devBuffer.readError = !valid;
                devBuffer.startTime.setTimeNow();
                try {
                    devBuffer.rawData.read();
                } catch (IOException e) {
                    System.out.println("IOException on Bottom Track data: " + e.getMessage());
                    devBuffer.readError = true;
                }
                devBuffer.endTime.setTimeNow();
                //Bottom Track buffer read.  Set the raw config information while we're
                //reading it.  This is a low-level construct only used here.
                devBuffer.deviceTime = new tTime(devBuffer.rawData.getTimestamp());
                if (rawCfg != null) {
                    BottomTrackFormat1 bt1 = (BottomTrackFormat1)devBuffer.rawData;
                    rawCfg.cp_enabled = 1;
                    rawCfg.cp_bottomTrack = 1;
                    rawCfg.cp_bottomTrackVersion = 1;
                    rawCfg.cp_blankingDistance = bt1.blanking/1000.0f; //Units are mm
                    rawCfg.cp_ampDataEnable = (short)(bt1.ampPresent?1:0);
                    rawCfg.cp_velDataEnable = (short)(bt1.velPresent?1:0);
                    rawCfg.cp_corrDataEnable = (short)(bt1.corrPresent?1:0);
                    rawCfg.pressure = (short)(bt1.pressureSensor?1:0);
                    rawCfg.tilt = (short)(bt1.tiltSensor?1:0);
                    rawCfg.compass = (short)(bt1.compass?1:0);
                    rawCfg.soundVelocity = (float)(bt1.soundSpeed/10.0); //Units are dm/s
                    rawCfg.temperature = (short)(bt1.temperatureSensor?1:0);
                    rawCfg.storeDataFiles = 0;  //This is never stored in raw data
                    rawCfg.cp_cellSize = bt1.cellSize/1000.0f; //Units are mm
                    
                    if (bt1.dataCoord == 2) rawCfg.cp_coordSystem = "ENU";
                    else if (bt1.dataCoord == 1) rawCfg.cp_coordSystem = "XYZ";
                    else rawCfg.cp_coordSystem = "BEAM";
                    
                    rawCfg.cp_nBeams = bt1.dataBeams;
                    rawCfg.cp_powerLevel = bt1.powerLevel;
                    rawCfg.cp_channelMapping = 
                        bt1.physicalBeam[3]*1000 + 
                        bt1.physicalBeam[2]*100 +
                        bt1.physicalBeam[1]*10 +
                        bt1.physicalBeam[0]*1;
                    rawCfg.cp_depthInterval = 0; //No information
                    rawCfg.cp_measurementInterval = 0; //No information
                    rawCfg.cp_nPings = 1; //No information
                    rawCfg.cp_averagingInterval = (int)Math.floor(bt1.getTimestamp()-lastTimeBT);
                    rawCfg.cp_bandwidth = "UNKNOWN";
                    rawCfg.cp_mux = 0;
                    rawCfg.cp_velocityPrecision = 0; //No information
                    rawCfg.cp_velocityRange = bt1.velocityRange/1000.0f; //Units are mm/s
                    if (lastEnsembleBT == -1)
                        lastEnsembleBT = bt1.ensembleCounter;
                    else
                        lastEnsembleBT = bt1.ensembleCounter;
                    long millis = (long)(devBuffer.rawData.getTimestamp()*1000.0);
                    if (!checkConfig(lastTimeBT, millis, rawCfg)) return false;
                    lastTimeBT = bt1.getTimestamp();
                }
	            
	            break;
	        	
	        case ID_STRING: //String record
	            //Append the string to the STR file next to the output file
	            TypeIO tio = new TypeIO();
	            try {
	                short id = tio.readUint8_t(fileComms.dataStream.dIn);
	                String s = tio.readString(fileComms.dataStream.dIn);
	                if (fileNameSet) {
		                String name = currentFileName.substring(0, currentFileName.length()-3);
		                
	                    FileWriter fstream = new FileWriter(name + "STR",stringOpened);
	                    stringOpened = true;
	                    BufferedWriter out = new BufferedWriter(fstream);
	                    PrintWriter pWriter = new PrintWriter(out,true);
	                    pWriter.println("ID:" + id + " STR: " + s);
	                    pWriter.close();
	                    out.close();
	                    fstream.close();
		                
	                }
                } catch (IOException e) {
                    //Write failed
                }
              break;
	        	
	        case ID_PTPSTATUS: //PTP status data
	        	
                devBuffer = ptpBuffers[currPTPBuffer];
                blength = ptpBuffers.length;
               
                currPTPBuffer++;
                if (currPTPBuffer >= blength) currPTPBuffer = 0;
	            //Drop the record if the buffer can't be locked quickly
	            if (!devBuffer.tryWriteLock(6)){
	                try {
	                	ptpReader.read(); //Read the data and drop if the buffer is full
	                	droppedCount++;
	                } catch (IOException e) {
	                	System.out.println("IOException on PTP data: " +
	                        e.getMessage());
	                }
	                updateRunStatus();
	                return true;
	            }
                devBuffer.dropped = droppedCount;
                droppedCount = 0;
                devBuffer.type = ptpType;
                devBuffer.readError = !valid;
                devBuffer.startTime.setTimeNow();
                try {
                    devBuffer.rawData.read();
                } catch (IOException e) {
                    System.out.println("IOException on PTP status data: " + e.getMessage());
                    devBuffer.readError = true;
                }
                devBuffer.endTime.setTimeNow();
                //PTP status buffer read.  Set the raw config information while we're
                //reading it.  This is a low-level construct only used here.
                devBuffer.deviceTime = new tTime(devBuffer.rawData.getTimestamp());
                if (rawCfg != null) {
                    PTPStatusFormat ptp = (PTPStatusFormat)devBuffer.rawData;
                    rawCfg.ptpEnable = 1;
                    lastTimePTP = ptp.getTimestamp();
                }
	            break;

	        default:
	        	devBuffer = null;
	        	System.out.println("Unknown data ID " + dataID);
	        	droppedCount++;
	        	break;
	        }
	        
	        updateRunStatus();
	        
	        //Skip data before the start time; otherwise sleep according to
	        //the data timestamps and play speed before queueing the buffer.
	        	
	        if (devBuffer != null) {
	            long sleeptime;
	            long millis = (long)(devBuffer.rawData.getTimestamp()*1000.0);
	            sleeptime = millis - lastTime;
	            lastTime = millis;
	            if (lastTime < cfg.startTimeMillis+startTime && cfg.startTimeMillis != 0) {
	                devBuffer.releaseWriteLock();
	                this.queueBuffer(AD2CPRawFileReader.this.ignoreBuffer);
	            }
	            else {
		            if (sleeptime < 0) sleeptime = 0;
		            if (sleeptime > 3000) sleeptime = 3000;
		            try {
		            	//Compute time for play
		            	if (lastTime == 0 || sleeptime*playfact <= 1.0){
		            		Thread.sleep(1);  //Give other threads a chance
		            	} else {
		            		Thread.sleep((long)(sleeptime*playfact));
		            	}
		            	
		            } catch (InterruptedException e) {
		                
		            }
		            this.queueBuffer(devBuffer);
	            }
	        }
	        
	        if (errString == null){
	            return true;
	        }
	        else {
	            if (progress != null) progress.close();
	            return false;
	        }
	    }

	    @Override
	    public synchronized DeviceBuffer getHeaderBuffer() {
	        return null;
	    }
	}

	public AD2CPRawFileReader() {
		super(new FileReaderInstrumentConfig(6));

		devices[0] = new AD2CPFileReaderDevice();
		dataFile = new FileIO();
		
		ignoreBuffer = new DeviceBuffer();
		ignoreBuffer.rawData = null;
		ignoreBuffer.type = -2; //Ignore even loop back config changes
		ignoreBuffer.startTime = new tTime();
	}

	@Override
	protected boolean setup() {
		return true;
	}


	/**
	 * Configure the file reader device from the file, then create the
	 * data sets for the data types found in the file.
	 */
	@Override 
	protected boolean configure(InstrumentConfig config) {
	    boolean ret = true;
	    
        if (!(config instanceof FileReaderInstrumentConfig)) {
            errString = "Mismatched instrument configuration received by configure";
            return false;
        }
        
        devCfg = (FileReaderDeviceConfig)config.devices[0];
        
        FileReaderInstrumentConfig inscfg = (FileReaderInstrumentConfig)config;
        FileReaderDeviceConfig devcfg = (FileReaderDeviceConfig)inscfg.devices[0];
        AD2CPFileReaderDevice ad2cp = (AD2CPFileReaderDevice)devices[0];

        AD2CPData.AD2CP_config_t ad2cpCfg  = 
            ((AD2CPInstrumentConfig.AD2CPDeviceConfig)ad2cp.ad2cpInstrumentCfg.devices[0]).cfg;
        
        //Get file instrument configuration
        if (!ad2cp.configure(devcfg)){
            errString = "DEVICE";
            return false;
        }

        //Get updated configuration
        if (!ad2cp.getConfiguration(devcfg)){
        	errString = "DEVICE";
        	return false;
        }

	    //Create data buffers
	    short nsets = 0;
	    if (ad2cpCfg.burst_enabled == 1) nsets++;
	    if (ad2cpCfg.cp_enabled == 1) nsets++;
	    if (ad2cpCfg.cp_bottomTrack == 1) nsets++;
	    if (ad2cpCfg.ptpEnable == 1) nsets++;
	
        dataBlock.nSetTypes = nsets;
        dataBlock.display = 1;
        dataBlock.instrumentName = "AD2CP";
        dataBlock.sets = new DataBlock.Set[dataBlock.nSetTypes];
        short set = 0;
        if (ad2cpCfg.burst_enabled == 1) {
            if (ad2cpCfg.burst_version == 3){
                createFormat3Set(burst3Set, ad2cpCfg, false, (short)ad2cp.burstBeams);
                ad2cp.burstType3 = set;
                dataBlock.sets[set++] = burst3Set;
            }
            else if (ad2cpCfg.burst_version == 2 || ad2cpCfg.burst_version == 3){
                createFormat2Set(burst2Set, ad2cpCfg, false, (short)ad2cp.burstBeams);
                ad2cp.burstType2 = set;
                dataBlock.sets[set++] = burst2Set;
            }
            else {
                createFormat1Set(burst1Set, ad2cpCfg, false, (short)ad2cp.burstBeams);
                ad2cp.burstType1 = set;
                dataBlock.sets[set++] = burst1Set;
            }
        }
        if (ad2cpCfg.cp_enabled == 1) {
            if (ad2cpCfg.cp_version == 3){
                createFormat3Set(cp3Set, ad2cpCfg, true, (short)ad2cp.cpBeams);
                ad2cp.cpType3 = set;
                dataBlock.sets[set++] = cp3Set;
            }
            else if (ad2cpCfg.cp_version == 2){
                createFormat2Set(cp2Set, ad2cpCfg, true, (short)ad2cp.cpBeams);
                ad2cp.cpType2 = set;
                dataBlock.sets[set++] = cp2Set;
            }
            else {
                createFormat1Set(cp1Set, ad2cpCfg, true, (short)ad2cp.cpBeams);
                ad2cp.cpType1 = set;
                dataBlock.sets[set++] = cp1Set;
            }
            if (ad2cpCfg.cp_bottomTrack == 1){
                if (ad2cpCfg.cp_bottomTrackVersion == 1){
                    createBottomTrackFormat1Set(bt1Set, ad2cpCfg, true, (short)ad2cp.cpBeams);
                    ad2cp.btType1 = set;
                    dataBlock.sets[set++] = bt1Set;
                }
                else
                    System.out.println("Unknown bottom track version");
            }
        }
        if (ad2cpCfg.ptpEnable == 1) {
        	createPTPStatusFormat(ptpSet);
        	ad2cp.ptpType = set;
        	dataBlock.sets[set++] = ptpSet;
        }

        //Configuration now has been set
	    if (errString == null){
	        initStatus();
	    }
 
		return ret;
	}
	
    /**
     * Handle an opaque user command.  No opaque user commands are
     * allowed!
     * @param command
     * @param dIn
     * @param inSize
     * @param dOut
     * @return
     */
    @Override
    public boolean opaqueCommand(int command, DataInputStream dIn, int inSize, DataOutputStream dOut) {
        boolean ret = true;
        ret = false;
        errString = "Unrecognized command " + command;
        
        return ret;
    }

	@Override
	/**
	 * Process data is called by the buffer queue once data has been read.
	 * Process the data here into the set buffer and queue it on the set
	 * buffer queue.
	 */
	protected boolean processData(DeviceBuffer dataBuff, SetBuffer set) {
		if (dataBuff == null) return false;
		try {
			synchronized(dataBuff){
		    	dataBuff.rawData.process();
		    	dataBuff.rawData.write(set.getDataOutputStream());
			}
		} catch (IOException e) {
			errString = "Couldn't transfer raw data into set buffer: " + e.getMessage();
			return false;
		}

		return true;
	}

	@Override
	protected boolean updateFirmware(byte[] buff, int pos, int fullLength) {
	    return true;
	}

	@Override
	protected int updateFirmwarePercentComplete() { return 100; }
	
	static String lastDirectory = null;
	/**
	 * Get the file name(s) to convert.
	 * @return
	 */
	static String[] getFileNames(String ext, Shell shell){
	    FileDialog fileDialog = null;
	    
	    String[] fileNames;
	    
	    /* Create a search file dialog */
	    if (fileDialog == null) {
	      fileDialog = new FileDialog (shell, SWT.MULTI);
	    }
	    if (lastDirectory != null) fileDialog.setFilterPath(lastDirectory);
	    String exts[] = new String[1];
	    exts[0] = ext;
	    fileDialog.setFilterExtensions(exts); 

	    /* Open the dialog and search for a file */
	    fileDialog.open ();

	    /* Transfer names from the dialog. */
	    fileNames = fileDialog.getFileNames ();
	    lastDirectory = fileDialog.getFilterPath();
	    return fileNames;
	}
	
    /**
     * Override for collector files, since there is no recording with the
     * File Reader.  When not collecting, the name is passed to the device
     * so that string records can be written next to it.
     * @param name File name with full path
     * @param collecting True if called while collecting
     * @return True if file is available for output
     */
    @Override
    protected boolean setFileName(String name, boolean collecting) throws IOException {
        if (!collecting){
            AD2CPFileReaderDevice dev = (AD2CPFileReaderDevice)devices[0];
            dev.setFileName(name);
        }
        return true;
    }
	
	/**
	 * Run the progress bar for a file or list of files
	 * @param display Display used to dispatch events when the bar is cancelled
	 * @param directory Directory holding the files
	 * @param files File names to read
	 * @return An error string if error, otherwise null
	 */
	static public String runProgress(Display display, String directory, String[] files){
	    AD2CPRawFileReader fileReader = new AD2CPRawFileReader();
	    tAttachDescriptor desc = new tAttachDescriptor();
	    if (fileReader.open(desc)){
            desc.name = "AD2CPRaw";
            fileReader.config.setName(desc.name);
            fileReader.config.setID(0);
            FileReaderInstrumentConfig inscfg = (FileReaderInstrumentConfig)fileReader.config;
            FileReaderDeviceConfig devcfg = (FileReaderDeviceConfig)inscfg.devices[0];
            
            AD2CPFileReaderDevice dev = (AD2CPFileReaderDevice)fileReader.devices[0];
            
            int fstart = 0;
            String fname;
	        do {
	            fname = directory + File.separator + files[fstart++];
    	        File file = new File(fname);
	            if (!file.exists()) {
	                fileReader.close();
	                return "File " + fname + " doesn't exist.";
	            }

	            devcfg.fileName = file.getName();
	            devcfg.directory = file.getParent();
	            devcfg.startTimeMillis = 0;
	            
	            fileReader.config.fileCfg.directory = devcfg.directory;
	            fileReader.config.fileCfg.filenum = 0;
	            fileReader.config.fileCfg.newExtension = 0;
	            fileReader.config.fileCfg.overWrite = 1;
	            fileReader.config.fileCfg.prefix = devcfg.fileName;
	            ((FileReaderDeviceConfig)fileReader.config.devices[0]).playSpeed = 0;

	            fileReader.configure(fileReader.config);
	            String error = fileReader.getError(true);
	            if (error != null) {
	                fileReader.close();
	                return fname + " ERROR: " + error;
	            }
	            fileReader.setupAll(0);
	            
	            //Progress bar hooked into the device's file read
	            class SWTProgress extends AD2CPFileReaderDevice.UpdateProgress {
	                final UIWidgets.ProgressIndicator pbar = new UIWidgets.ProgressIndicator(0,100);
	                AD2CPFileReaderDevice dev;
	                public SWTProgress(AD2CPFileReaderDevice dev, String title){
	                    dev.super();
	                    this.dev = dev;
	                    pbar.setTitle(title);
	                    pbar.setSize(400, 25);
	                }
	                @Override
	                void update() {
	                    pbar.update(getPercent());
	                }
	                @Override
	                void close() {
	                    pbar.close();
	                }
	                @Override
	                void open() {
	                    if (!pbar.open()){
	                        dev.progress = null;
	                        while (display.readAndDispatch());
	                        fileReader.interrupt();
	                    }
	                }
	            }
	            
	      	    SWTProgress progress = new SWTProgress(dev, devcfg.fileName + "->" +
	      	            fileReader.file.header.fileName);
	      	    
	      	    dev.progress = progress;
	            fileReader.startCollection(0);
	            progress.open();
	            dev.progress = null;
	            fileReader.waitForCompletion();
	            
	            //On a configuration change, continue from the time of the
	            //change into the next output file.
	    	    error = fileReader.getError(true);
	    	    while (true){
	    	        if (error != null && error.contains("Configuration changed")){
	    	            UIWidgets.displayError("Configuration changed detected.  Opening new data file...");
	    	            
	    	            //Get the configuration change time and start there in the new
	    	            //file.
	    	            devcfg.startTimeMillis = (int)dev.failedTime;
	    	            
	    	            fileReader.config.fileCfg.filenum++;
	    	            fileReader.configure(fileReader.config);
	    	            error = fileReader.getError(true);
	    	            if (error != null) {
	    	                fileReader.close();
	    	                return fname + " ERROR: " + error;
	    	            }
	    	            fileReader.setupAll(0);

	    	      	    progress = new SWTProgress(dev, devcfg.fileName + "->" +
	    	      	            fileReader.file.header.fileName);
	    	      	    dev.progress = progress;
	    	            fileReader.startCollection(0);
	    	            progress.open();
	    	            dev.progress = null;
	    	            fileReader.waitForCompletion();
	        	        error = fileReader.getError(true);
	    	        }
	    	        else {
	    	            break;
	    	        }
	    	    }
	            
	            if (error != null) {
	                fileReader.close();
	                return fname + " ERROR: " + error;
	            }
	        } while (fstart < files.length);
	        fileReader.close();
	    }
	    return null;
	}
	
	/**
	 * Run from command line.
	 * Without a "-f" argument this runs in manager mode.  With "-f", the
	 * files that follow it on the command line are read one after another,
	 * and the result or error for each file is reported.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
	    int fstart = -1;
	    
	    AD2CPRawFileReader fileReader = new AD2CPRawFileReader();

	    //Search the args for a -f.  If one is found, read files from the -f onward until we
	    //reach the last file.
	    for (int i = 0; i < args.length; i++){
	        if (args[i].contentEquals("-f")){
	            if (i+1 < args.length){
	                fstart = i+1;
	            }
	            else {
	                //Second argument not found
	                fstart = -2;
	            }
	            break;
	        }
	    }

	    if (fstart == -1) {
	        //Run in manager mode
	        InstrumentManager.run(fileReader, args);
	    }
	    else {
	        //Run reading files from the argument list
	        tAttachDescriptor desc = new tAttachDescriptor();
	        if (fileReader.open(desc)){
	            desc.name = "AD2CPRaw";
	            fileReader.config.setName(desc.name);
	            fileReader.config.setID(0);
	            FileReaderInstrumentConfig inscfg = (FileReaderInstrumentConfig)fileReader.config;
	            FileReaderDeviceConfig devcfg = (FileReaderDeviceConfig)inscfg.devices[0];
	            
	            do {
	                File file = new File(args[fstart++]).getAbsoluteFile();
	                if (!file.exists()) {
	                    System.out.println("File " + args[fstart-1] + " doesn't exist.");
	                }
	                else {
	                	devcfg.fileName = file.getName();
	                	devcfg.directory = file.getParent();
	                	devcfg.playSpeed = 10000000; //Ten million times play speed in batch mode.
	                	
	                	fileReader.config.fileCfg.directory = devcfg.directory;
	                	fileReader.config.fileCfg.filenum = 0;
	                	fileReader.config.fileCfg.newExtension = 0;
	                	fileReader.config.fileCfg.overWrite = 1;
	                	fileReader.config.fileCfg.prefix = devcfg.fileName;

	                	fileReader.configure(fileReader.config);
	                	fileReader.setupAll(0);
	                	fileReader.startCollection(0);
	                	
	                	fileReader.waitForCompletion();

	                	String error = fileReader.getError(true);
	                	String newline = System.getProperty("line.separator");

	                	if (error != null) {
	                		System.out.println(newline + " ERROR: " + error + newline + newline);
	                	}
	                	else {
	                	    System.out.println(newline + "File " + args[fstart-1] +
	                	            " exported to " + fileReader.file.header.fileName +
	                	            newline + newline);
	                	}
	                }
	            } while (fstart < args.length);
	            fileReader.close();
	        }
	    }
	}

}
