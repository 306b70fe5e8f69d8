/*
 * Implements the manager for a single AD2CP device: it configures the device, builds the data
 * block's set list and answers numbered client commands. configure either programs the device or,
 * in start mode 240, only reads back the running deployment's file name, then sizes and fills
 * dataBlock.sets in a fixed order and records each set's index on the device. opaqueCommand shares
 * deployName and ftp across calls: a deploy or configure sets the name that a later deployment
 * download uses, and a download opens the transfer that later progress polls report on and
 * release.
 */
package client.ad2cp;

import client.InstrumentManager;

import comms.TypeIO;
import data.DataBlock;
import data.InstrumentConfig;

import fileTransfer.FTPTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public class AD2CPInstrument extends InstrumentManager
{
	DataBlock.Set burst1Set;
	DataBlock.Set burst2Set;
	DataBlock.Set burst3Set;
	DataBlock.Set cp1Set;
	DataBlock.Set cp2Set;
	DataBlock.Set cp3Set;
	DataBlock.Set bt1Set;
	DataBlock.Set ptpSet;	
	/**
	 * Supplies the host name used to build local download directory names.
	 */
	private configSEC.configSEC_t secConfig;
	/**
	 * Filled by configure in start mode 240 or by the deploy command; the deployment download
	 * refuses to run while it is null or empty.
	 */
	String deployName;
	/**
	 * Held between commands so progress polls (command 5) can query and cancel the transfer a
	 * download command started; it is cleared again once the transfer completes or fails.
	 */
	FTPTransfer ftp;

	protected boolean configure(InstrumentConfig config)
	{
		boolean ret = true;
		super.configure(config);

		if(!(config instanceof AD2CPInstrumentConfig))
		{
			errString = "Mismatched instrument configuration received by MFDop checkConfig";
			return false;
		}

		AD2CPInstrumentConfig inscfg = (AD2CPInstrumentConfig)config;;
		AD2CPInstrumentConfig.AD2CPDeviceConfig devcfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig)inscfg.devices[0];
		secConfig = devcfg.configSEC;
		AD2CPData.AD2CP_config_t ad2cpCfg = devcfg.cfg;
		AD2CPDevice ad2cp = (AD2CPDevice)devices[0];

		// Start mode 240: the instrument is already deployed, so only read back its file name
		if(ad2cpCfg.startMode == 240)
		{
			try
			{
				// Cleared first so that if the device cannot be reached the name stays empty, and
				// a later deployment download fails with a blank-name error.
				deployName = "";
				ad2cp.comms.switchCommandMode();
				deployName = ad2cp.comms.getFilename();
			}
			catch(IOException e) {
			}
		} else
			if(!ad2cp.configure(devcfg))
			{
				errString = "DEVICE";
				ret = false;
			}

		// Runs even when configure failed above, so the device configuration is read back in both
		// branches.
		if(!ad2cp.getConfiguration(devcfg))	{
			errString = "DEVICE";
			return false;
		}

		// The count must follow the same conditions as the set assignments below, or the array
		// would overflow or keep null slots; bottom track is only counted when current profile is
		// enabled.
		short nsets = 0;
		if(ad2cpCfg.burst_enabled == 1) nsets++;
		if(ad2cpCfg.cp_enabled == 1)
		{
			nsets++;
			if(ad2cpCfg.cp_bottomTrack == 1) nsets++;
		}
		if(ad2cpCfg.ptpEnable == 1) nsets++;

		//setup the data block
		dataBlock.nSetTypes = nsets;
		dataBlock.display = 1;
		dataBlock.instrumentName = "AD2CP";
		dataBlock.sets = new DataBlock.Set[dataBlock.nSetTypes];
		
		// Indexes are handed out in a fixed order (burst, current profile, bottom track, PTP
		// status), e.g. with all four enabled burst gets 0, current profile 1, bottom track 2 and
		// PTP 3; with burst off the current profile becomes 0.
		short set = 0;
		if(ad2cpCfg.burst_enabled == 1){
			if(ad2cpCfg.burst_version == 3){
				createFormat3Set(burst3Set, devcfg.cfg, false, ad2cp.burstBeams);
				ad2cp.burstType3 = set;
				dataBlock.sets[set++] = burst3Set;
			} else if(ad2cpCfg.burst_version == 2){
				createFormat2Set(burst2Set, devcfg.cfg, false, ad2cp.burstBeams);							
				ad2cp.burstType2 = set;
				dataBlock.sets[set++] = burst2Set;											
			} else {				
				createFormat1Set(burst1Set, devcfg.cfg, false, ad2cp.burstBeams);							
				ad2cp.burstType1 = set;					
				dataBlock.sets[set++] = burst1Set;
			}
		}

		if(ad2cpCfg.cp_enabled == 1){
			if(ad2cpCfg.cp_version == 3){
				createFormat3Set(cp3Set, devcfg.cfg, true, ad2cp.cpBeams);							
				ad2cp.cpType3 = set;					
				dataBlock.sets[set++] = cp3Set;										
			} else if(ad2cpCfg.cp_version == 2){
				createFormat2Set(cp2Set, devcfg.cfg, true, ad2cp.cpBeams);							
				ad2cp.cpType2 = set;					
				dataBlock.sets[set++] = cp2Set;					
			} else {				
				createFormat1Set(cp1Set, devcfg.cfg, true, ad2cp.cpBeams);							
				ad2cp.cpType1 = set;					
				dataBlock.sets[set++] = cp1Set;
			}			
			
			if(ad2cpCfg.cp_bottomTrack == 1){
				ad2cpCfg.cp_bottomTrackVersion = 1;	// There is only one version				
				
				if(ad2cpCfg.cp_bottomTrackVersion == 1){				
					createBottomTrackFormat1Set(bt1Set, devcfg.cfg, true, ad2cp.cpBeams);
					ad2cp.btType1 = set;
					dataBlock.sets[set++] = bt1Set;
				} else
					System.out.println("Unknown bottom track version");
			}
		}			
		
		if(ad2cpCfg.ptpEnable == 1){
			createPTPStatusFormat(ptpSet);
			ad2cp.ptpType = set;
			dataBlock.sets[set++] = ptpSet;				
		}
		
		// Status is initialised only when no error string was set; a failed device configure
		// leaves ret false and skips it.
		if(errString == null){
			ad2cp.initStatus();
			initStatus();
		}
		
		return ret;
	}

	/**
	 * Reads arguments from dIn and writes replies to dOut; returns false with errString set on
	 * failure.
	 */
	public boolean opaqueCommand(int command, DataInputStream dIn, int inSize, DataOutputStream dOut)
	{
		AD2CPDevice ad2cp = (AD2CPDevice)devices[0];
		boolean ret = true;
		TypeIO tio = new TypeIO();

		switch(command)
		{
		case 4097:	// ASCII text commands, read until an empty string
			try
			{
				// Each string is sent on its own; a null or empty string ends the list and is not
				// sent.
				for(;;)
				{
					String strCommand = tio.readString(dIn);
					if(strCommand != null && strCommand.length() > 0)
					{
						// Ensures every command ends in CRLF, e.g. "SAVE,ALL" is sent as
						// "SAVE,ALL\r\n".
						if(!strCommand.contains("\r\n")) strCommand = strCommand + "\r\n";
						ad2cp.comms.sendTextCommand(strCommand);
					}
					if(strCommand == null || strCommand.length() <= 0) break;
				}
			}
			catch(IOException e)
			{
				errString = e.getMessage();
				ret = false;
			}
			break;
		case 4100:	// restore device defaults
			try
			{		
				ad2cp.comms.sendTextCommand("SETDEFAULT,ALL\r\n");
				ad2cp.comms.sendTextCommand("SAVE,ALL\r\n");
				ad2cp.comms.sec.setPTPEnable(false);	// Disable PTP
			}
			catch(IOException e)
			{
				errString = e.getMessage();
				ret = false;	
			}
			break;
		case 2:	// set the instrument time from the PC
			ret = ad2cp.comms.setTimePC();
			break;
		case 4098:	// deploy
			try {
				String date = tio.readString(dIn);
				deployName = tio.readString(dIn).toUpperCase();
				// A negative result means the deploy failed and the device's error text is
				// reported; otherwise the value is returned to the client.
				int deptime = ad2cp.comms.deploy(date, deployName);
				if(deptime < 0){
					errString = ad2cp.comms.getError(false);
					ret = false;
				} else tio.writeInt(deptime, dOut);
			} catch(IOException e) {
				errString = e.getMessage();
				ret = false;
			}
			break;
		case 4099:	// download the files of the current deployment
			try
			{ 		
				if(deployName == null || deployName.length() == 0){
					errString = "Deployment name is blank";
					ret = false;
					break;
				}			
					
				String fname = deployName;				
				// Gives a sibling of the host directory, e.g. directory "D:\data", host "sig1" and
				// name "RUN1" give "D:\data\sig1_RUN1".
				String dirName = config.fileCfg.directory + "\\" + secConfig.hostName + "_" + fname;
				File directory = new File(dirName);
				// Both canonical parents must match, so a name holding separators is refused:
				// "..\X" gives "D:\data\sig1_..\X", whose parent "D:\data\sig1_.." differs from
				// "D:\data".
				File baseDir = new File(config.fileCfg.directory + "\\" + secConfig.hostName).getCanonicalFile().getParentFile();
				File parentDir = directory.getCanonicalFile().getParentFile();
				if(parentDir == null || !parentDir.equals(baseDir)){
					errString = "Invalid deployment name " + fname;
					ret = false;
					break;
				}
				if(!directory.exists() && !directory.mkdir()){
					errString = "Could not create directory " + dirName + " for file transfer";
					ret = false;
					break;
				}
				if(!directory.isDirectory()){
					errString = "File transfer directory " + dirName + " is not a directory";
					ret = false;
					break;
				}
				// The log file names start with the same upper-case deployment name that
				// transferMatch is given below.
				ad2cp.comms.sendTextCommand("savelog,name=\"deployment\",fn=\"" + (fname.toUpperCase()) + "_deploy.log\"\r\n");
				ad2cp.comms.sendTextCommand("savelog,name=\"sys\",fn=\"" + (fname.toUpperCase()) + "_sys.log\"\r\n");				

				ftp = new FTPTransfer();
				ftp.openForTransfer(ad2cp.comms.ipAddress, "ftp", "");								
				fname = fname.toUpperCase();
				
				ftp.transferMatch(fname);
				// The reply is the file count, then the name and the local directory; the transfer
				// thread starts only when there is something to copy, otherwise the connection is
				// closed at once.
				tio.writeInt(ftp.getTotal(), dOut);			
				tio.writeString(fname, dOut);
				tio.writeString(dirName, dOut);			
				if(ftp.getTotal() > 0) ftp.createTransferThread(dirName);
				else ftp.close();								
			}
			catch(IOException e)
			{
				// Closes any connection opened before the failure and drops it so progress polls
				// report zeros.
				if(ftp != null) ftp.close();
				ftp = null;
				errString = e.getMessage();
				ret = false;				
			}	
			break;				
		case 4:	// download all files
			try
			{
				String dirName = config.fileCfg.directory + "\\" + secConfig.hostName;
				File directory = new File(dirName);
				if(!directory.exists() && !directory.mkdir()){
					errString = "Could not create directory " + dirName + " for file transfer";
					ret = false;
					break;
				}
				if(!directory.isDirectory()){
					errString = "File transfer directory " + dirName + " is not a directory";
					ret = false;
					break;
				}
				ftp = new FTPTransfer();
				ftp.openForTransfer(ad2cp.comms.ipAddress, "ftp", "");
				// An empty match pattern is passed so the transfer is not limited to one
				// deployment name.
				ftp.transferMatch("");
				tio.writeInt(ftp.getTotal(), dOut);			
				if(ftp.getTotal() > 0) ftp.createTransferThread(dirName);
				else ftp.close();
			} catch(IOException e)
			{
				if(ftp != null) ftp.close();
				ftp = null;
				errString = e.getMessage();
				ret = false;
			} break;
		case 5:	// file transfer progress
			try
			{
				// The cancel flag is always read, even when no transfer exists, so the request
				// stream stays in step.
				boolean cancel = tio.readInt(dIn) == 1;
				if(ftp == null)
				{
					tio.writeLong(0, dOut);
					tio.writeLong(0, dOut);
				} else
				{
					tio.writeLong(ftp.getTotal(), dOut);
					tio.writeLong(ftp.getTotalTransferred(), dOut);
					if(cancel) ftp.cancelTransfer();
					// On completion the transfer's error (possibly none) becomes errString and the
					// transfer is released, so later polls return 0 and 0.
					if(ftp.transferComplete())
					{
						errString = ftp.transferError();
						ftp.close();
						ftp = null;
					}
				}
			}
			catch(IOException e) { errString = "Error during progress update: " + e.getMessage(); ret = false; }
			break;
		case 6:	// delete data files
			ftp = new FTPTransfer();
			String [] fs = new String[1];
			fs[0] = "*.MDS";
			try { errString = ftp.deleteDataFiles(ad2cp.comms.ipAddress, fs); }			
			catch(IOException e){
				errString = "FTP Delete file error: " + e.getMessage();
			}
			// Success depends only on errString being null after the delete call or its exception
			// handler.
			ret = (errString == null);
			break;
		case 8:	// get picture
			byte[][] data1 = new byte[1][];
			try
			{
				byte start = tio.readInt8_t(dIn);
				if(ad2cp.comms.sec.getPicture(start, data1))
				{
					if(data1[0] != null) dOut.write(data1[0]);
				} else
				{
					errString = ad2cp.comms.sec.errString;
					// Returns at once so nothing is written to dOut when the device refuses the
					// request.
					return false;
				}
			} catch(IOException e)
			{
				errString = "IO error during get picture: " + e.getMessage();
				ret = false;
			}
			break;
		case 7:	// set picture
			try
			{
				byte start = tio.readInt8_t(dIn);
				byte[] data2;
				if(inSize > 1)
				{
					// The first byte of the request was the start value, so the payload is the
					// rest, e.g. inSize 513 gives 512 bytes; inSize 1 sends null.
					data2 = new byte[inSize - 1];
					dIn.readFully(data2);
				} else data2 = null;
				if(ad2cp.comms.sec.setPicture(start, data2)) ret = true;
				else
				{
					errString = ad2cp.comms.sec.errString;
					ret = false;
				}
			} catch(IOException e)
			{
				errString = "IO error during set picture: " + e.getMessage();
				ret = false;;
			}
			break;
		case 1:	// read system log
			byte[][] log = new byte[1][];
			try
			{
				byte start = tio.readInt8_t(dIn);
				if(ad2cp.comms.sec.getLog(start, log))
				{
					if(log[0] != null) dOut.write(log[0]);
				} else
				{
					errString = ad2cp.comms.sec.errString;
					// As with the picture read, a device failure returns before any log data is
					// written.
					return false;
				}
			} catch(IOException e)
			{
				errString = "IO error during system log read: " + e.getMessage();
				ret = false;
			} 
			break;
		default:
			errString = "Unrecognized instrument command " + command;
			ret = false;
		}
		return ret;
	}
		
	protected boolean processData(DeviceBuffer dataBuff, SetBuffer set)
	{
		if(dataBuff == null) return false;
		try
		{
			// Processing and copying into the set stream happen under the buffer's lock so another
			// holder of the same lock cannot run between them.
			synchronized(dataBuff)
			{
				dataBuff.rawData.process();
				dataBuff.rawData.write(set.getDataOutputStream());
			}
			return true;
		} catch(IOException e)
		{
			errString = "Couldn't transfer raw data into set buffer: " + e.getMessage();
			return false;
		}
	}
	
	public static void main(String args[])
	{
		AD2CPInstrument ad2cp = new AD2CPInstrument(new AD2CPInstrumentConfig());
		run(ad2cp, args);
	}

	protected boolean setup()
	{
		return true;
	}

	protected int updateFirmwarePercentComplete()
	{
		AD2CPDevice dev = (AD2CPDevice)devices[0];
		return dev.firmwareUpdateStatus();
	}

	protected boolean updateFirmware(byte[] buff, int pos, int fullLength)
	{
		AD2CPDevice dev = (AD2CPDevice)devices[0];
		// Saved before any change so every exit path below can put it back.
		int timeout = dev.comms.getTimeout();
		try
		{
			// A null buffer raises the port timeout to 30000 ms for this call only; each branch
			// restores the saved value when buff is null.
			if(buff == null) dev.comms.setTimeout(30000);
			if(!devices[0].updateFirmware(buff, pos, fullLength))
			{
				errString = "DEVICE";
				if(buff == null) dev.comms.setTimeout(timeout);
				return false;
			} else
			{
				if(buff == null) dev.comms.setTimeout(timeout);
				return true;
			}
		} catch(IOException e) {
			// An EOFException is reported as a port timeout rather than a general communications
			// error.
			if(e instanceof EOFException) errString = "Port timeout waiting for response";
			else errString = "Communications error during upgrade : " + e.getMessage();
			if(buff == null) dev.comms.setTimeout(timeout);
			return false;
		}
	}
}
