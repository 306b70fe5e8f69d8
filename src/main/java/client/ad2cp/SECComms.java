package client.ad2cp;

import comms.TypeIO;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 This class implements the AD2CP protocol via SEC (system executive layer).
 This implementation only sends commands to SEC.
 */

public class SECComms {
	
	static int commandValue(String command)
	{
	    return (byte) command.charAt(1) + ((byte) command.charAt(0) << 8);
	}

    public static final int COMMAND_SET_CFG = commandValue("CC");
    public static final int COMMAND_GET_CFG = commandValue("GC");
    public static final int COMMAND_GET_ALLCFG = commandValue("GE");
    public static final int COMMAND_SET_NETWORKCFG = commandValue("SN");
    public static final int COMMAND_GET_NETWORKCFG = commandValue("GN");
    public static final int COMMAND_GET_PTPSTATUS = commandValue("GP");
    public static final int COMMAND_SET_PTPENABLE = commandValue("SP");
    public static final int COMMAND_GET_BOARDINFO = commandValue("GB");
    public static final int COMMAND_MODE_COMMAND = commandValue("MC");
    public static final int COMMAND_UPGRADE = commandValue("UG");
    public static final int COMMAND_GET_ID = commandValue("ID");
    public static final int COMMAND_GET_FILE = commandValue("GF");
    public static final int COMMAND_RESET = commandValue("PR");
    public static final int COMMAND_SET_PICTURE = commandValue("sp");
    public static final int COMMAND_GET_PICTURE = commandValue("gp");
    
    public static final short UPGRADE_META_START = 1;
    public static final short UPGRADE_META_END = 2;
    public static final short UPGRADE_META_BUFF = 3;
    public static final short UPGRADE_META_STATUS = 4;
  
    public static final int CONTROL_GET_SYSLOG = 1;
    public static final int CONTROL_SYNC_TIME_PC = 2;
    public static final int CONTROL_SET_DATE_SEC = 3;
    public static final int CONTROL_DISK_GET_ALL = 4;
    public static final int CONTROL_DISK_GET_ALL_PROG = 5;
    public static final int CONTROL_DISK_DELETE_ALL = 6;
    public static final int CONTROL_SET_PICTURE = 7;
    public static final int CONTROL_GET_PICTURE = 8;
    
    public static short ID_ERR = (short)0x1515; // magic number
	public static short ID_SUCCESS = (short)0x0606; 

    
    public boolean logging = false;
    public BinaryDataStream dataStream;
    
    TypeIO typeIO = new TypeIO();
  
    static final int CHUNK_SIZE = 2048;
    /** Number of chunks sent during the firmware upgrade. */
    private int upgradeSent;
    
    int timeout;
    
    public String errString;
    public boolean testNoHardware;
 
    /** Enables or disables test mode, in which no hardware is accessed. */
    public void testMode(boolean mode)
    {
    	testNoHardware = mode;
    	dataStream.testNoHardware = mode;
    }
    
    public SECComms()
    {
    	dataStream = new BinaryDataStream();
    }

    /*******************/
    /* Basic functions */
    /*******************/

    /** Sets the communication streams for the interface to use to talk to the
        device */
    public void setHWStreams(DataInputStream in, DataOutputStream out)
    {
        dataStream.setHWStreams(in, out);
    }

    /** Queries the device for its current firmware upgrade progress,
        returning this as a percentage between 0 and 100. Returns -1 if
        something goes wrong.*/
    public int updateFirmwarePercentComplete()
    {
        try
        {
            // Write the control code to request the upgrade status.
            int dtag = 4;
            typeIO.writeUint16_t(dtag, dataStream.dOut);

            // Send the request.
            dataStream.writeBlock(COMMAND_UPGRADE);

            // Receive response.  Will get progress values, status codes and messages.
            int tag = dataStream.readBlock();
            
            int bbpProgress = typeIO.readUint16_t(dataStream.dIn);
            int bbpStatus = typeIO.readUint16_t(dataStream.dIn);
            String bbpMessage = typeIO.readString(64, dataStream.dIn);
            int secProgress = typeIO.readUint16_t(dataStream.dIn);
            int secStatus = typeIO.readUint16_t(dataStream.dIn);
            String secMessage = typeIO.readString(64, dataStream.dIn);
            
            int progress = 25;
            
            if (secMessage.contains("upload")) progress = secProgress/4;
            
            if (bbpMessage.contains("upload")) progress += 25 + bbpProgress / 2; 
            else if (bbpMessage.contains("firmware read")) progress += bbpProgress / 4;
            else progress += 25;
            
            if (tag == ID_SUCCESS) return progress; 
            
            if (tag != ID_SUCCESS)
            {
            	errString = "Error during firmware update: ";
            	if (bbpStatus != 0) errString += "Doppler Processor : " + bbpMessage;
            	if (secStatus != 0) errString += "Network Processor : " + secMessage;
            }
            return -1; // error
        } catch (IOException e)
        {
            errString = "";
            return -1;
        }
    }

    /** Sends firmware for upgrading. Pass pos 0 to begin the upgrade, later
     * positions for the following buffers, and a null buffer to end the upgrade.
     * Buffers are sent in chunks of at most CHUNK_SIZE bytes.
     */
    public boolean upgradeFirmware(byte[] buff, int pos, int totalLength)
        throws IOException
    {
        TypeIO typeIO = new TypeIO();
        if (buff != null)   // Must be clipped to CHUNK_SIZE.
        {
            int sent = 0;
            while (sent < buff.length)
            {
                // Find the size of the chunk to be sent.
                int send_bytes = buff.length - sent;
                if (send_bytes > CHUNK_SIZE)
                {
                    send_bytes = CHUNK_SIZE;
                }

                // Write a meta code and the chunk counter to describe this portion.
                if (pos == 0)
                {
                    typeIO.writeUint16_t(UPGRADE_META_START, dataStream.dOut);
                    upgradeSent = 0; // Reset the upgrade progress meter.
                }
                else
                {
                    typeIO.writeUint16_t(UPGRADE_META_BUFF, dataStream.dOut);
                }
                typeIO.writeUint16_t(upgradeSent, dataStream.dOut);

                // Send the buffer.
                dataStream.dOut.write(buff, sent, send_bytes);
                dataStream.writeBlock(COMMAND_UPGRADE);
                
                // Receive and process the reply.
                if (dataStream.readBlock() != ID_SUCCESS)
                {
                	errString = dataStream.readString();
                    return false;
                }

                // Increment counters.
                sent += send_bytes;
                pos += sent;
                upgradeSent++;
            }
            return true;
        }

        else // End upgrade.
        {
            typeIO.writeUint16_t(UPGRADE_META_END, dataStream.dOut);
            typeIO.writeUint16_t(0, dataStream.dOut);
            
            dataStream.writeBlock(COMMAND_UPGRADE);

            if (dataStream.readBlock() != ID_SUCCESS)
            {
                errString = dataStream.readString();
                System.out.println("Upgrade failed: " + errString);
                return false;
            }
            else
            {
                System.out.print("Upgrade download succeeded");
                return true;
            }
        }

    }

    /** Gets a portion of the next log record from the /var/log/messages file. */
    public boolean getLog(byte start, byte[][] log)
        throws IOException
    {
		if (testNoHardware) return true;
		dataStream.dOut.write(start);
        typeIO.writeString("/var/log/messages", dataStream.dOut);    

        
        dataStream.writeBlock(COMMAND_GET_FILE); // "GF"
        
        if (dataStream.readBlock() == ID_SUCCESS)
        {
            byte[] fileBuff;
            
        	if (dataStream.header.dataSize > 0)
        	{
        		fileBuff = new byte[dataStream.header.dataSize];
        		dataStream.dIn.read(fileBuff);
        	}
        	else fileBuff = null;
        	log[0] = fileBuff;
        	return true;
        }
        errString = new String(dataStream.readString());
        return false;
    }

    /** Sends picture data to the device. */
    public boolean setPicture(byte start, byte[] data)
        throws IOException
    {
		if (testNoHardware) return true;
        dataStream.dOut.write(start);

        // Send data across
        if (data != null) dataStream.dOut.write(data);
        
        dataStream.writeBlock(COMMAND_SET_PICTURE); // "sp"
        
        if (dataStream.readBlock() == ID_SUCCESS) return true;
        
        errString = new String(dataStream.readString());
        return false;
    }

    /** Gets picture data from the device. */
    public boolean getPicture(byte start, byte[][] data)
            throws IOException
        {
    		if (testNoHardware) return true;
        dataStream.dOut.write(start);
            dataStream.writeBlock(COMMAND_GET_PICTURE); // "gp"
            
            if (dataStream.readBlock() == ID_SUCCESS)
            {
                byte[] pictureBuff;
                
            	if (dataStream.header.dataSize > 0)
            	{
            		pictureBuff = new byte[dataStream.header.dataSize];
            		dataStream.dIn.read(pictureBuff);
            	}
            	else pictureBuff = null;
            	data[0] = pictureBuff;
            	return true;
            }
            errString = new String(dataStream.readString());
            return false;
        }

    /*************************/
    /* Device configurations */
    /*************************/

     /** Reads the board info and full configuration records from the device. */
    boolean getFullConfig(configSEC.configSEC_t config,
            boardInfo.boardInfo_t info)
        throws IOException
    {
		if (testNoHardware) return true;
        dataStream.writeBlock(COMMAND_GET_ALLCFG); // "GE"
        
        if (dataStream.readBlock() == ID_SUCCESS)
        {
            info.read(dataStream.dIn);
            config.read(dataStream.dIn);
            return true;
        }
        errString = new String(dataStream.readString());
        return false;
    }

    /** Sets the PTP enable or disable. */
    boolean setPTPEnable(boolean en)
        throws IOException
    {
		if (testNoHardware) return true;
        byte b = (byte)(en ? 1 : 0);
        typeIO.writeChar(b, dataStream.dOut);
        dataStream.writeBlock(COMMAND_SET_PTPENABLE); // "SP"
        
        if (dataStream.readBlock() == ID_SUCCESS) return true;
        errString = new String(dataStream.readString());
        return false;
    }

    boolean getNetworkConfig(configSEC.configSEC_t config)
        throws IOException
    {
		if (testNoHardware) return true;
        dataStream.writeBlock(COMMAND_GET_NETWORKCFG); // "GN"
        
        if (dataStream.readBlock() == ID_SUCCESS)
        {
            config.read(dataStream.dIn);
            return true;
        }
        errString = new String(dataStream.readString());
        return false;
    }

    boolean setNetworkConfig(configSEC.configSEC_t config)
        throws IOException
    {
		if (testNoHardware) return true;
        config.write(dataStream.dOut);
        dataStream.writeBlock(COMMAND_SET_NETWORKCFG); // "SN"
        
        if (dataStream.readBlock() == ID_SUCCESS) return true;
        errString = new String(dataStream.readString());
        return false;
    }

    /** Gets the PTP status. */
    boolean getPTPStatus(configSEC.configSEC_ptpStatus_t ptpStatus)
        throws IOException
    {
		if (testNoHardware) return true;
        dataStream.writeBlock(COMMAND_GET_PTPSTATUS); // "GP"
        
        if (dataStream.readBlock() == ID_SUCCESS)
        {
            ptpStatus.read(dataStream.dIn);
            return true;
        }
        errString = new String(dataStream.readString());
        return false;
    }

    boolean getBoardInfo(boardInfo.boardInfo_t info)
        throws IOException
    {
		if (testNoHardware) return true;
        dataStream.writeBlock(COMMAND_GET_BOARDINFO); // "GB"
        
        if (dataStream.readBlock() == ID_SUCCESS)
        {
            info.read(dataStream.dIn);
            return true;
        }
        errString = new String(dataStream.readString());
        return false;
    }

 }
