package client.VectrinoII;

import client.InstrumentManager;

import comms.TypeIO;
import data.InstrumentConfig;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class VectrinoIIInstrument extends InstrumentManager {
	
	@Override
	public boolean opaqueCommand(int command, DataInputStream dIn, int inSize,
			DataOutputStream dOut) 
	{
		VectrinoIIDevice mfdop = (VectrinoIIDevice)devices[0];
	
		boolean ret = true;
		TypeIO t;
		switch(command) {
		//Calibration read/write commands
		case 1: //Writing the profile to instrument
			try {
				ProfileCalibration prof = new ProfileCalibration ();
				prof.read (dIn);
				prof.readMatrices (dIn);
				if (!(((VectrinoIIDevice)devices[0]).
						comms.setProfileCalibration (prof))) {
					errString = "DEVICE";
					ret = false;
					break;
				}
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during write "+
								e.getMessage ();
				return false;			
			}
			break;
		case 2: //Reading the profile from instrument
			try {
				ProfileCalibration prof = new ProfileCalibration ();
				if (!((VectrinoIIDevice)devices[0]).comms.getProfileCalibration 
					 (prof, true)) {

					errString = "DEVICE";
					ret = false;
				}
				prof.write (dOut);
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during read "+
								e.getMessage ();
				return false;			
			}
			break;
		//Probe head configuration read/write
		case 3: //Writing head configuration to instrument
			try {
				VectrinoII.tPdHeadConf headConf = new VectrinoII.tPdHeadConf();
				headConf.read(dIn);
				//Write it down
				if(!mfdop.comms.setHeadConf(headConf)) {
					errString = "DEVICE";
					ret = false;
					break;
				}
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during write "+
						e.getMessage ();
				return false;						
			}
			break;
		//Probe head configuration read/write
		case 4:	   //Reading head configuration 
										//from the instrument
			try {
				 VectrinoII.tPdHeadConf headConf = new VectrinoII.tPdHeadConf();
				 if(!mfdop.comms.getHeadConf(headConf)) {
					 errString = "DEVICE";
					 ret = false;
				 }
				 headConf.write(dOut);
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during read "+
						e.getMessage ();
				return false;						
			}			 							
			break;
		//Probe configuration commands
		case 5:
			try {
				VectrinoII.tPdProdConf prodConf = new VectrinoII.tPdProdConf();
				prodConf.read(dIn);
				//Write it down
				if(!mfdop.comms.setProdConf(prodConf)) {
					errString = "DEVICE";
					ret = false;
					break;
				}
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during write "+
						e.getMessage ();
				return false;						
			}
			break;
		//Probe configuration commands
		case 6:
			try 
			  {
				 VectrinoII.tPdProdConf prodConf = new VectrinoII.tPdProdConf();
				 if(!mfdop.comms.getProdConf(prodConf)) {
					 errString = "DEVICE";
					 ret = false;
				 }
				 prodConf.write(dOut);
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during read "+
						e.getMessage ();
				return false;						
			}			 							
			break;
		//Log read: copies log chunks to the output until complete or the size limit is hit
		case 7:
			byte [][] log = new byte [1][];
			byte [] complete = new byte [1];
			complete[0] = 0;
			byte priority = -1;
			byte start = 1, st = 0;
			try {
				int length = 0;
				 while ((complete [0] == 0) &&
					 mfdop.comms.getLog (start, priority, log, 
						complete)) {
					start = st;
					length += log [0].length;
					if (length >= 16384) 
						break;
					else	
						dOut.write (log[0]);
				 }
				//Now, purge anything we may have left
				 mfdop.comms.getLog ((byte)10, priority, log, complete);
			} catch (IOException e) {
				//Log read errors are ignored
			}
			break;	
		case 8:   
			try {
				VectrinoII.tCapabilities cap = new VectrinoII.tCapabilities ();
				t = new TypeIO();
				//Get the string from the stream
				String license = t.readString(dIn);
				if (!mfdop.comms.setLicense (license, cap)) {
					errString = "DEVICE";
					ret = false;
					break;
				}
				cap.write(dOut);					
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during " +
						"license update " + e.getMessage ();
				return false;	
			}
		break;
		case 9:
			try {
				t = new TypeIO();	
				String license = mfdop.comms.getLicense ();
				//If null, return error
				if (license == null) {
					errString = "DEVICE";
					ret = false;
					break;
				}
				//Else write out the string to client
				t.writeString(license, dOut);					
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during " +
					"license read " + e.getMessage ();
				return false;
			}
		  break;	
		case 10:
			try {
				 t = new TypeIO();
				 byte dack = t.readInt8_t (dIn);
				 if (!(((VectrinoIIDevice)devices[0]).comms.setDataAcks (dack))) {
						errString = "DEVICE";
						ret = false;
						break;
					}
			} catch (IOException e) {
				if (e instanceof EOFException) 
						errString =	"Serial port timeout waiting for response";
					else
						errString = "Communications error during " +
						"data ack update " + e.getMessage ();			
						return false;
			 }
			break;
		case 11:
			try {
				 byte [] dack = new byte [1];
				
				 t = new TypeIO();
				 if (mfdop.comms.getDataAcks (dack)) 
					t.writeInt8_t (dack[0], dOut);
				 else {
					errString = "DEVICE";
					ret = false;
				  }
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during " +
						"data ack update " + e.getMessage ();			
						return false;
			}
			break;
		default:
			ret = false;
			errString = "Unrecognized instrument command "+command;
			break;
		}
		return ret;
	}
	
	
	
	/** The data in dataBuff have already been transformed into instrument data by
	the DeviceManager. Here, process them and save the instrument data in 
	the data set buffer. */
	@Override
	protected boolean processData (DeviceBuffer dataBuff,
								   SetBuffer set){
		//Have we forgotton to allocate it? 
		if (dataBuff == null) return false;
		try {
			synchronized (dataBuff) {
				//Does any data processing
				dataBuff.rawData.process (); 
									
				dataBuff.rawData.write (set.getDataOutputStream ());
			}
		} catch (IOException e) {
			this.errString = "Couldn't transfer raw data into set buffer: "+
							e.getMessage ();
			return false;
		}			
		return true;
	}
	
	/** Returns a new VectrinoIIInstrumentConfig with the default 
	configuration parameters for a VectrinoII instrument. */
	@Override
	public InstrumentConfig getDefaultConfiguration(){
		return new VectrinoIIInstrumentConfig ();	
	}

	public static void main(String[] args) {
		//Create the instrument
		VectrinoIIInstrument mfDop = new VectrinoIIInstrument();
		//Run it
		InstrumentManager.run(mfDop,args);
	}
	
	/** Per-device setup: clears the header-received flag of the device. */
	@Override
	protected boolean setup ()  {
		//There is really only one.
		VectrinoIIDevice dev = ((VectrinoIIDevice)devices[0]);
		dev.headerReceived = false;
		return true;
	}

	/** Returns the % complete for firmware upgrades. 0 means starting, 100 means
	complete. */
	@Override
	protected int updateFirmwarePercentComplete () {
		return 100;
	}
	
	/** Passes the firmware update to the device. Returns true on success, false otherwise. */
	@Override
	protected boolean updateFirmware (byte [] buff, int pos, int fullLength) {
		int timeout;
		VectrinoIIDevice dev = (VectrinoIIDevice)devices[0];
		timeout = dev.comms.getTimeout ();
		try {
			//Use a long timeout when no buffer is given
			if (buff == null)
				dev.comms.setTimeout (30000);	
			
			if (!devices[0].updateFirmware (buff, pos, fullLength)) {
				errString = "DEVICE";
				if (buff == null)
					dev.comms.setTimeout (timeout);
				return false;	
			}
			//Reset timeout to what it was
			if (buff == null)
				dev.comms.setTimeout (timeout);
		} catch (IOException e) {
			if (e instanceof EOFException)
				errString = "Serial port timeout waiting for response";
			else
				errString = "Communications error during upgrade "+
					e.getMessage ();
			if (buff == null)
				dev.comms.setTimeout (timeout);
			return false;
		}	
		return true;
	}
}
