/*
 * Carries one framed message: the inherited header fields plus a payload kept in private byte
 * buffers. Callers fill the outgoing payload through getOutputStream; write then sends the 20-byte
 * header, with messageSize set to the buffered byte count, follows it with those bytes and empties
 * the buffer. read parses a header, rejects a wrong identifier or an oversized payload, and copies
 * messageSize payload bytes into inputBuffer, which getInputStream reads from its start. The
 * constructor and clone both stamp the fixed version and identifier values.
 */
package comms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Defines the message packet (IPCMessage) which is used to
 * distribute command and data packets amongst applications
 *
 */
public class IPCMessage extends IPCMessageDescriptor.tIPCMessageHeader implements Cloneable{
	// message version & id
	// COMMAND parameters
	public static final int NORTEK_ID               = 0x4E4F5254;
	public static final int IPCMESSAGE_VERSION      = 0x0100;
	public static final int COMMAND_TERMINATE_PROCESS 		= 255;
	public static final int COMMAND_BUSY 					= 254;
	// packet commands
	public static final int COMMAND_SET_CONFIGURATION = 1;
	public static final int COMMAND_GET_CONFIGURATION = 2;
	public static final int COMMAND_GET_ERROR =   3;
	public static final int COMMAND_GET_ERROR_RESET = 4;
	public static final int COMMAND_PREPARE_START = 5;
	public static final int COMMAND_START =  6;
	public static final int COMMAND_START_SUB_FILE =  0;
	public static final int COMMAND_START_SUB_STREAM =  1;
	public static final int COMMAND_START_SUB_FILEANDSTREAM =  2;
	public static final int COMMAND_STOP  =    7;
	public static final int COMMAND_GET_STATUS =   8;
	public static final int COMMAND_RESET     =     9;
	public static final int COMMAND_PREEMPT = 10;
	public static final int COMMAND_ERROR =   11;
	public static final int COMMAND_NO_ERROR =  12;
	public static final int COMMAND_GET_COMPLETE =   13;
	public static final int COMMAND_TIME_SYNC =  14;
	public static final int COMMAND_ATTACH    =  15;
	public static final int COMMAND_TESTMODE  =  16;
	public static final int COMMAND_GET_DATA=	17;
	public static final int COMMAND_UPDATE_FIRMWARE = 18;
	public static final int COMMAND_DISCONNECT = 19;
	public static final int COMMAND_UPDATE_STATUS =  20;
	public static final int COMMAND_GET_INFO		=21;
	public static final int COMMAND_STATUS		=	22;
	public static final int COMMAND_SET_FILEHEADER=	23;
	public static final int COMMAND_OPAQUE	 	  =24;
	public static final int COMMAND_SET_ENHANCEDMODE =25;
	//debugging
	static final boolean logging=false;
	
	//I/O
	byte []inputBuffer=new byte[IPCMessage.bufSize];
	ByteArrayInputStream bufIn;
	ByteArrayOutputStream bufOut;
	DataInputStream dIn;
	DataOutputStream dOut;
	/**
	 * 16*1024*8 = 131072 bytes, the largest payload read accepts and the initial capacity of the
	 * outgoing buffer.
	 */
	static final int bufSize=16*1024*8;
	
	/**
	 * The header clone copies the fields shallowly, so the copy gets its own input buffer, streams
	 * and output buffer here. Without them, both messages would read and write the same payload
	 * bytes.
	 */
	public Object clone(){
		IPCMessage copy=(IPCMessage) super.clone();
		
		copy.inputBuffer=new byte[IPCMessage.bufSize];
		copy.bufIn=new ByteArrayInputStream(copy.inputBuffer);
		copy.bufIn.reset();
		copy.bufOut=new ByteArrayOutputStream(IPCMessage.bufSize);
		copy.dIn=new DataInputStream(copy.bufIn);
		copy.dOut=new DataOutputStream(copy.bufOut);
		copy.version=IPCMESSAGE_VERSION;
		copy.identifier=NORTEK_ID;
		copy.instrumentID=instrumentID;
		copy.pad1=0;
		return copy;
	}
	
	//CONSTRUCTOR
	public IPCMessage()
	{
		super();
		bufIn = new ByteArrayInputStream(inputBuffer);
		bufIn.reset();
		bufOut=new ByteArrayOutputStream(IPCMessage.bufSize);
		dIn=new DataInputStream(bufIn);
		dOut=new DataOutputStream(bufOut);
		version=IPCMESSAGE_VERSION;
		identifier=NORTEK_ID;
		instrumentID=0;
		pad1=0;
	}
   
	/**
	 * Throws IOException when the header cannot be parsed, when the identifier does not match, or
	 * when messageSize exceeds bufSize. It blocks until the full payload has arrived.
	 */
	public void read(DataInputStream instream) throws IOException
	{
		try{
			super.read(instream);
		}
		catch(IOException e)
		{
			// Discards whatever bytes have already arrived, so that the next read does not start
			// in the middle of the broken message.
			int am=instream.available();
			for(int i=0;i<am;i++) instream.readByte();
			throw(e);
		}
		//check if it's a corrupted message
		if(identifier!=NORTEK_ID)
		{
			int am=instream.available();
			for(int i=0;i<am;i++) instream.readByte();
			throw new IOException("Corrupted message header detected in IPCMessage Class");
		}
		if(messageSize>bufSize)
		{
			throw new IOException("Incoming message exceeds available buffer size");
		}
		// Rewinds the payload stream to offset 0, so that getInputStream reads the new message
		// from its first byte.
		bufIn.reset();
		instream.readFully(inputBuffer, 0, (int)messageSize);
	}

	/**
	 * A command of 0 is rejected before anything is written. All bytes written through
	 * getOutputStream since the last write or resetIO form the payload.
	 */
	public void write(DataOutputStream outstream) throws IOException
	{
		if(command==0)
		{
			throw new IOException("Unrecognized command being txed");
		}
		// Sizes the header from the bytes actually buffered: a caller who wrote one int and one
		// short sends messageSize 6.
		messageSize=bufOut.size();
		super.write(outstream);
		bufOut.writeTo(outstream);
		// Empties the outgoing buffer after sending, so the next message starts with no payload.
		bufOut.reset();
	}
	
	public DataInputStream getInputStream(){return dIn;}
	public DataOutputStream getOutputStream(){return dOut;}
	/**
	 * Drops any unsent payload and rewinds the incoming payload to its start.
	 */
	public void resetIO(){bufIn.reset();bufOut.reset();}
}
