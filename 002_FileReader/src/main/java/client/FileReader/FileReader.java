/*
 * Plays back a recorded instrument data file as if it were a live device. The outer manager
 * creates one FileReaderDevice, and both share the outer dataFile field. configure hands the file
 * settings to the device, which opens the file, checks the start and end times, and copies its
 * settings back; the manager then adopts the file's data block. start seeks to the first set at or
 * after the start time. Each readData call reads one set into a ring of FileData buffers, sleeps
 * to reproduce the recorded spacing scaled by play speed, and queues the buffer, and processData
 * copies its raw bytes into the outgoing set stream.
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

public class FileReader extends InstrumentManager {
    
    /**
     * Shared by the outer manager and the inner device: the device reads sets through it, and
     * configure takes its data block.
     */
    FileIO dataFile;
    FileReaderInstrumentConfig.FileReaderDeviceConfig devCfg;
    
    
    /**
     * Device that replays one recorded set per readData call, using the special stop and ignore
     * buffers for end-of-data cases.
     */
    public class FileReaderDevice extends InstrumentManager.DeviceManager{
        // The standard device buffers for return of status, stop and data
        DeviceBuffer lastHeaderBuffer;
        /**
         * Type -1 buffer queued when playback must end because of a read failure, the end time, or
         * a failed rewind.
         */
        DeviceBuffer stopBuffer;
        /**
         * Type -2 buffer queued after a loop-back rewind, so that call delivers no data and the
         * next read resumes from the start position.
         */
        DeviceBuffer ignoreBuffer;
        /**
         * Ring of data buffers cycled by currentBuffer; each one wraps its own FileData.
         */
        DeviceBuffer[] dataBuffers;
        
        /**
         * Raw bytes of one set plus the header returned by readSet; header stays null until read()
         * runs, so getTimestamp and write are only valid after a read.
         */
        public class FileData implements RawBufferInterface{
            byte[] setData=null;
            public DataBlock.SetHeader header;
            public void allocate(int nbytes){
                setData = new byte[nbytes];
            }
            @Override
            public synchronized void read() throws IOException{
                header = dataFile.readSet(setData);
            }
            @Override
            public synchronized void process(){}
            @Override
            public double getTimestamp(){return(((double) header.instrumentTime.getMillis())/1000.0);}
            @Override
            public synchronized void write(DataOutputStream out) throws IOException{
                // Writes only the header's blockSize bytes, not the whole 10240-byte array.
                out.write(setData,0,(int) header.blockSize);
            }
        }
        

        /**
         * 32 buffers in total: the first 2 are special and the other 30 hold data.
         */
        int nbuffs=32;
        int currentBuffer;
        int nDataBuffs;
        
        FileReaderInstrumentConfig.FileReaderDeviceConfig cfg;
        
        long startPosition;
        /**
         * Instrument time in ms of the previously read set; 0 means there is no previous set, so
         * readData skips the sleep.
         */
        long lastTime;
        
        public short getStatusLightCount(){return 2;}
        
        // Constructor
        public FileReaderDevice(){
            super();
            dataFile = new FileIO();
            currentBuffer = 0;
            
            // The index steps below assume allocateBuffers filled buffers with at least nbuffs
            // entries.
            super.allocateBuffers(nbuffs);
            
            // Special, device-specific buffers come first
            int cbf=0;
            buffers[cbf].rawData = null;
            buffers[cbf].type = -1;
            stopBuffer = buffers[cbf];
            cbf++;
            
            buffers[cbf].rawData = null;
            buffers[cbf].type = -2;
            ignoreBuffer = buffers[cbf];
            cbf++;
            
            // Data buffers come next
            nDataBuffs = nbuffs - cbf;
            dataBuffers = new DeviceBuffer[nDataBuffs];
            for(int i=0; i<dataBuffers.length; i++){
                FileData fdat = new FileData();
                fdat.allocate(10240);
                buffers[cbf].rawData = fdat;
                dataBuffers[i] = buffers[cbf];
                buffers[cbf].newConvert = false;
                cbf++;
            }
            
            // Basic Initialization of the DataBlock
            dataBlock.nSetTypes = 0;
            dataBlock.sets = new DataBlock.Set[0];
        }
        
        // Open the device connection
        @Override
        public boolean open(AttachDescriptor.tAttachDescriptor desc){
            return super.open(desc);
        }
        
        @Override
        public void close(){
            super.close();
            try{
                dataFile.close();
            }catch(IOException e){
                // Errors on close are ignored
            }
        }
        
        @Override
        public boolean configure(InstrumentConfig.DeviceConfig devcfg){
            FileReaderInstrumentConfig.FileReaderDeviceConfig frcfg = (FileReaderInstrumentConfig.FileReaderDeviceConfig) devcfg;
            // A missing directory or file name is accepted without opening anything, and cfg is
            // left as it was.
            if(frcfg.directory==null || frcfg.fileName==null)return true;
            try{
                // Closes any previously opened file before opening the new one.
                dataFile.close();
                dataFile.openRead(frcfg.directory + "\\"+frcfg.fileName);    
                // Reads the first set so its header time and the file's instrument description are
                // available.
                dataFile.readSet();
                lastTime = dataFile.setHeader.instrumentTime.getMillis();
                frcfg.fileInstrument = dataFile.instrument;
                sendLightStatusMessage(getNextStatusID(),"Connected to: "+frcfg.fileName,(short) 4,(short) 0);  
                // cfg is set only after the file opened, and start, readData and getConfiguration
                // read their settings from it.
                this.cfg = frcfg;
                
                // Position at the data start and check to see if the instrument
                // run time is not as long as the requested start time
                dataFile.positionDataStart();
                // A start beyond the run time is reset to half the run time so the next attempt
                // has a usable value. Example: runTime 60000 ms and start 90000 report "60
                // seconds" and set the start to 30000.
                if(cfg.startTimeMillis > dataFile.instrument.instrument.runTime){
                    int rtime = (int) (dataFile.instrument.instrument.runTime / 1000.);
                    errString = "Start time exceeds instrument run time of "+rtime+" seconds";
                    cfg.startTimeMillis = (int) (dataFile.instrument.instrument.runTime / 2);
                    return false;
                }
                
                // Check that the end time is at least greater than the start time
                if((cfg.endTimeMillis != 0) && (cfg.endTimeMillis < cfg.startTimeMillis)){
                    errString = "End time is less than start time";
                    cfg.endTimeMillis = cfg.startTimeMillis + 2000;
                    return false;
                }
                
            }catch(IOException e){
                // Any I/O failure while opening or reading reports the message on a status light
                // and rejects the configuration.
                errString ="Couldn't open file for read: "+e.getMessage();
                sendLightStatusMessage(getNextStatusID(),errString,(short) 1,(short) 0);    
                return false;
            }
            return true;
        }
        
        public boolean getConfiguration(InstrumentConfig.DeviceConfig cfg){
            FileReaderInstrumentConfig.FileReaderDeviceConfig devcfg = (FileReaderInstrumentConfig.FileReaderDeviceConfig) cfg;
            // With no file open, reports an empty instrument config of type 0; otherwise copies
            // the active settings back into the caller's config.
            if((dataFile == null) || (dataFile.instrument == null) ){
                devcfg.fileInstrument = new InstrumentConfig(0);
            }else{
                devcfg.fileInstrument = dataFile.instrument;
                devcfg.playSpeed = this.cfg.playSpeed;
                devcfg.endTimeMillis = this.cfg.endTimeMillis;
                devcfg.startTimeMillis = this.cfg.startTimeMillis;
                devcfg.fileName = this.cfg.fileName;
                devcfg.directory = this.cfg.directory;
            }
            return true;
        }
        
        public boolean getInfo(InstrumentConfig.DeviceConfig cfg){
            return true;
        }
        
        
        @Override
        public boolean updateFirmware(byte[] buff, int pos, int totalLength) throws IOException{
            return true;
        }

        
        @Override
        public void testMode(boolean mode){
            super.testMode(mode);
            errString = null;
        }
        
        public boolean setup(){
            return true;   // I'am a fake device
        }
        
        /**
         * Re-shows the open file's name on the status light.
         */
        public void clearConnectStatus(){
            if(dataFile != null)
                sendLightStatusMessage(getNextStatusID(),dataFile.header.fileName,(short) 4,(short) 0);  
        }  
        
        public void initStatus(){
            // Shows "No errors" on one status light, then restores the connection message.
            sendLightStatusMessage(getNextStatusID()+1,"No errors",(short) 4,(short) 0);  
            clearConnectStatus();
        }
        
        @Override
        public boolean start(){
           // Position the file to start at the correct time
           try{
               // Rewinds, then reads forward while recording the offset before each set, and seeks
               // back to the first set whose time is at least the start. Example: sets at 0, 1000
               // and 2000 with start 1500 end positioned at the 2000 set. A start of 0 skips the
               // loop.
               dataFile.positionDataStart();

                // Read in data until the requested start
                startPosition = dataFile.getPosition();
                lastTime = 0;
                while(lastTime < cfg.startTimeMillis){
                    startPosition = dataFile.getPosition();
                    dataFile.readSet();
                    lastTime = (int) dataFile.setHeader.instrumentTime.getMillis();
                }
                dataFile.setPosition(startPosition);
               
           }catch(IOException e){
               // Any I/O error while scanning fails the start without calling super.start.
               return false;
           }
            return super.start();  
        }
        
        @Override
        public boolean stop(){
            super.stop(); 
            // clearAll does nothing in this device, so stopping only runs the inherited stop.
            clearAll();
            return true;   
        }
        
        @Override
        public boolean clearAll(){
            return true;
        }
        
        public boolean readData(int timeout){
            DeviceBuffer devBuffer = null;
            // Sleep multiplier: speed 2 gives 0.5, halving waits; speed 0.1 gives 10, stretching
            // them.
            double playfact = 1. / cfg.playSpeed;
            
            FileReaderInstrumentConfig.FileReaderDeviceConfig devcfg = (FileReaderInstrumentConfig.FileReaderDeviceConfig) cfg;
            try{
                
                // Reads the next set into the current ring slot.
                dataBuffers[currentBuffer].rawData.read();
                devBuffer = dataBuffers[currentBuffer];
                
                // Check for the end of the data time if we set one; the handler below
                // loops back to the start or stops the playback
                if((cfg.endTimeMillis > 0) && ((devBuffer.rawData.getTimestamp()*1000.) > (cfg.endTimeMillis))){
                    throw new IOException("End time reached");
                }
                
                FileData fdat = (FileData) devBuffer.rawData;
                
                //  Set the buffer set type from the data record
                devBuffer.type = fdat.header.setType;
                
                //  Set the device time from the record header
                devBuffer.deviceTime = fdat.header.instrumentTime;

       
                devBuffer.readError = false;

                //  Update the buffer index
                currentBuffer++;
                // Wraps the ring index, e.g. 29 + 1 becomes 0 with 30 data buffers.
                currentBuffer %= nDataBuffs ;
                
                // Add an entry for the number of dropped buffers.  For the file version, NEVER drop buffers
                devBuffer.dropped = 0;
                
                // Set the set start and end times
                devBuffer.startTime = fdat.header.startTime;
                devBuffer.endTime = fdat.header.endTime;
                
                // Compute how long to sleep from the record timestamps, at most 2 seconds
                int millis = (int) fdat.header.instrumentTime.getMillis();
                long sleeptime = millis - lastTime;
                if(sleeptime<0)sleeptime = 0;
                if(sleeptime > 2000)sleeptime = 2000;
                try{
                    if(lastTime != 0)Thread.sleep((long) (sleeptime*playfact));
                }catch(InterruptedException e){} // Ignore an interruption (probably a stop)
                // After a loop-back rewind the next set's time is below lastTime, so that gap
                // clamps to 0 and playback restarts without waiting.
                lastTime = millis;

            }catch(IOException e){
                // With loopback on, rewinds to the start position and queues the ignore buffer;
                // otherwise, or if the rewind fails, queues the stop buffer.
                if(devcfg.loopback){ 
                    try{
                        dataFile.setPosition(startPosition);
                        devBuffer = ignoreBuffer;   // Pretend we read nothing, and wait until the next read
                    }catch(IOException e2){
                        devBuffer = stopBuffer;
                    }
                }else devBuffer = stopBuffer;
            }
            queueBuffer(devBuffer);
            // Reports success unless errString holds a message; the read and end-time paths above
            // do not set it.
            return (errString == null);   // Return false if an error has been recorded
        }
        
        // Return an object array of the most recent values
        public synchronized DeviceBuffer getHeaderBuffer(){
            // Returns null when a header buffer exists but its write lock can't be taken within
            // 10.
            if((lastHeaderBuffer != null) && !lastHeaderBuffer.tryWriteLock(10)){
                return null;
            }
            return lastHeaderBuffer;
        }
        

        
    }

    //****************************************************************************
    //******************** FileReader Class **************************
    //****************************************************************************
    
    public FileReader(){
        
        // One device, with an instrument configuration of type 3; the menu uses the same type to
        // filter for .ntk files.
        super(1, new FileReaderInstrumentConfig(3));          
        devices[0] = new FileReaderDevice();
        // Replaces the FileIO the device constructor assigned to this field, so the device works
        // with this instance.
        dataFile = new FileIO();
    }
    
    // Overrides the InstrumentManager.configure() method
    @Override
    protected boolean configure(InstrumentConfig config){
        boolean ret=true;
        // The inherited configure runs before the type check, even for a mismatched config.
        super.configure(config);
        if(!(config instanceof FileReaderInstrumentConfig)){
            errString = "Mismatched instrument configuration received by configure";
            return false;
        }
        
        // Configure the reader device.  If it fails, return false
        devCfg = (FileReaderInstrumentConfig.FileReaderDeviceConfig) config.devices[0];
        FileReaderDevice reader;
        // On success, copies the device's settings back into devCfg and adopts the file's data
        // block, using an empty block when the file has none.
        if((reader = (FileReaderDevice) devices[0]).configure(devCfg)){
            reader.getConfiguration(devCfg);
            dataBlock = dataFile.dataBlock;
            if(dataBlock == null){
                dataBlock = new DataBlock();
                dataBlock.sets = new DataBlock.Set[0];
            }
            // Gives the inherited file object the same data block.
            file.dataBlock = dataBlock;
        }else{
            // Any device configuration failure is reported to the caller as "DEVICE".
            errString = "DEVICE";
            return false;
        }
        
        return ret;         
    }

    // Standard opaque commands received from the server
    public boolean opaqueCommand(int command, DataInputStream dIn, int inSize, DataOutputStream dOut){
        // No opaque commands are supported; every command is rejected with its number in
        // errString.
        boolean ret=true;
        ret=false;
        errString = "Unrecognized command "+(command);
        return ret;
    }

    
    // Process data read from the file
    protected boolean processData(DeviceBuffer dataBuff, SetBuffer set){
        // A null buffer fails without setting errString.
        if(dataBuff == null)return false;
        try{
            // Holds the buffer's monitor while processing it and copying its raw bytes into the
            // set's output stream.
            synchronized(dataBuff){
                dataBuff.rawData.process();
                dataBuff.rawData.write(set.getDataOutputStream());
            }
        }catch(IOException e){
            errString = "Couldn't transfer raw data into set buffer: "+e.getMessage();
            return false;
        }
        return true;
    }
    
    public static void main(String[] args)     
    {
        FileReader fileReader = new FileReader();
        run(fileReader, args);             
    }

    protected boolean setup() {
        return true;
    }

    protected boolean updateFirmware(byte[] buff, int pos, int fullLength){
        return true;
    }
    
    /**
     * Firmware updates do nothing here, so progress is always reported as complete.
     */
    protected int updateFirmwarePercentComplete(){
        return 100;
    }
}
