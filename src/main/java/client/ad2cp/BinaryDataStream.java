package client.ad2cp;

import comms.TypeIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A generic class for managing a binary data stream that manages header
 * information including checksum and sync byte.  
 *
 */
public class BinaryDataStream 
{
	static final byte SYNC_BYTE = (byte)0xA5;

	public static short ID_ERR = 0x1515; 	// Error response
	public static short ID_SUCCESS = 0x0606;  // OK response - no additional data is expected
	
	AD2CPData.AD2CP_commandHeader_t header;								// class used locally for the header
	ByteArrayInputStream bufIn;									// So the user of this function (host or client) can read a buffer of data once it has been fully received
	ChecksumByteArrayOutputStream bufOut;						// So the user of this function (host or client) can write a buffer of data that is received into the output stream when ready to send it
	ChecksumByteArrayOutputStream bufHdrOut;  					// Special protected buffer generator for writing the header		
	byte[] inputBuffer;			    					  			// The big buffer that will be used to store incoming messages
	DataInputStream dIn;		   								// Use to read objects from the buffer
	DataOutputStream dOut;										// User to write objects to the buffer
	DataOutputStream hdrOut;									// Separate path used to write the header

	public boolean logging = false;       
		
	static final int bufSize = 40960;
	public boolean testNoHardware = false;
	
	public byte[] getInputBuffer()
	{
		return inputBuffer;
	}
	
	/** 
	 * Function to return the checksum of the input buffer
	 * @param buff
	 * @param n
	 * @return
	 */
	public int checkSum(byte[] buff, int n)
	{
		int check_sum = 46476;
		int i;
		int b = 0;
		
		for (i = 0; i < (n/2); i++, b += 2) 
		{
			check_sum += (buff[b] & 0xFF) + ((buff[b + 1] & 0xFF) << 8);
		}
		if ((n & 1) == 1) 
		{
			check_sum += (buff[n - 1] << 8);
		}
		return check_sum & 0xffff;
	}

	public int checkSum(byte[] buff,int offset, int n)
	{
		int check_sum = 46476;
		int i;
		int b = 0;
		
		for (i = 0; i < (n/2); i++, b += 2) 
		{
			check_sum += (buff[b+offset] & 0xFF) + ((buff[b + 1 + offset] & 0xFF) << 8);
		}
		if ((n & 1) == 1) 
		{
			check_sum += (buff[n - 1 + offset] << 8);
		}
		return check_sum & 0xffff;
	}

	private class ChecksumByteArrayOutputStream extends ByteArrayOutputStream
	{
		public ChecksumByteArrayOutputStream(int size)
		{
			super(size);
		}
		
		public void addCheckSum()
		{
			int csum = checkSum(buf,count-2);
			buf[count-2] = (byte)(csum & 0xff);
			buf[count-1] = (byte)((csum >> 8) & 0xff);
		}

		public int getCheckSum()
		{
			return checkSum(buf, count);
		}
	}
	
	// hwIn, hwOut: hardware input and output.
	DataInputStream hwIn;
	DataOutputStream hwOut;

	public BinaryDataStream()
	{
		header = new AD2CPData.AD2CP_commandHeader_t();
		inputBuffer = new byte[bufSize];
		
		bufIn = new ByteArrayInputStream(inputBuffer);
		bufOut = new ChecksumByteArrayOutputStream(bufSize);
		bufHdrOut = new ChecksumByteArrayOutputStream(10);   // Header size in bytes
		hdrOut = new DataOutputStream(bufHdrOut);
		
		dIn = new DataInputStream(bufIn);     // The connections to the streams will be done at the time of the actual streaming (since it can vary)
		dOut = new DataOutputStream(bufOut);
		typeIO = new TypeIO();
	}

	TypeIO typeIO;  // An object for reading strings

	public void setHWStreams(DataInputStream in, DataOutputStream out)
	{
		hwIn = in;
		hwOut = out;
	}
	
	public void resetIO()
	{
		bufIn.reset();
		bufOut.reset();
	}
	
	// Remove residual items in input buffer
	public void flushInput()
	{
		try
		{
			while (hwIn.available() != 0)
			{
				hwIn.skip(hwIn.available());
			}
		}
		catch (IOException e){}
	}


	/**
	 * This function writes the contents of the output buffer to the hardware stream.
	 * It appends the header, generates the required checksum and then sends it all out
	 * onto the stream
	 * @param id
	 * @throws IOException
	 */
	public synchronized void writeBlock(int id) throws IOException
	{
		if (testNoHardware)
		{
			bufOut.reset();
			return;
		}
		
		header.sync = (byte)0xA5;
		header.hdrSize = 10;   // Header size in bytes
		header.ID = id;
		header.dataSize = bufOut.size();
		header.dataChecksum = (bufOut.getCheckSum() & 0xffff);
		bufHdrOut.reset();
		header.write(hdrOut);
		bufHdrOut.addCheckSum();
		
		// These just stream directly so no need for intermediate buffer
		bufHdrOut.writeTo(hwOut); 
		
		if (header.dataSize > 0)
		{
			bufOut.writeTo(hwOut);
			bufOut.reset();  // Make sure there is nothing in the buffer for the next attempts
		}
		if (logging)
		{
			System.out.println("Wrote message with command " + header.ID + " of length " + header.dataSize);
		}
			
	}
	
	/**
	 *	This function reads data from the input stream and returns the instruction contained in the header
	 *  The data fields left in the inputBuffer can be queried 
	 * @return command Id
	 * @throws IOException
	 */
	public synchronized int readBlock() throws IOException
	{
		if (testNoHardware) return ID_SUCCESS;
		dIn.reset();
		long curr_time = System.currentTimeMillis();

		int rd,currpos = 0;
		
		// Read a byte at a time until a synchronization byte is found, then
		// read in the rest of the header
		while(((rd = hwIn.read(inputBuffer,0,1)) > 0) && ((System.currentTimeMillis()-curr_time) < 5000 && inputBuffer[0] != SYNC_BYTE));

		if (rd <= 0)
		{
				throw new EOFException("Read time out");
		}
		
		if (inputBuffer[0] != SYNC_BYTE)
		{
			if (logging)
			{
				System.out.println("Sync failure");
	
			}
			throw new IOException("Failed to sync to input stream");
		}

		// Have a synch - now read the rest of the header (10 bytes)
		for (currpos = 1; currpos < 10; )
		{
			rd = hwIn.read(inputBuffer, currpos, 10-currpos);
			if (rd > 0) currpos += rd;
			else
			{
				if (logging)
				{
						System.out.println("Received message with command " + header.ID + " of length " +
							header.dataSize + ". Timeout on reading header");
				}
				throw new EOFException("Read time out on header");
			}
		}
		int checksum; 
		header.read(dIn);
		
		if (header.hdrChecksum != (checksum = checkSum(inputBuffer, 10-2)))
		{
			//flush read buffer if residual messages in it
			flushInput();
			throw new IOException("Checksum mismatch on header");
		}
		
		// Read the message based on the header
		if (header.dataSize > 0) 
		{
			if (header.dataSize > inputBuffer.length) 
			{
				//flush read buffer if residual messages in it
				flushInput();
				throw new IOException("Incoming message exceeds available buffer size");
			}
			
			for (currpos = 0, bufIn.reset(); currpos < header.dataSize; )
			{
			  rd = hwIn.read(inputBuffer, currpos, header.dataSize-currpos);
				if (rd > 0) currpos += rd;
				else
				{
						if (logging)
						{
							System.out.println("Received message with command " + header.ID + " of length " +
							header.dataSize + ". Timeout on reading data");
						}
						throw new EOFException("Read time out (expected " + header.dataSize + " received " + currpos + ")");
				}
			}
			
			checksum = checkSum(inputBuffer, header.dataSize);
			
			if (checksum != header.dataChecksum) throw new IOException("Checksum mismatch on data");
		}
		
		if (logging)
		{
			System.out.println("Received message with command " + header.ID + " of length " +
					header.dataSize);
		}
		
		return header.ID;
	

	}
	
	/**
	 * Reads the next field from the input buffer as a string and returns it
	 * @return The string
	 * @throws IOException
	 */
	public String readString() throws IOException
	{
		TypeIO t = new TypeIO();
		String rets = t.readString(dIn);
		bufIn.reset();
		return rets;
	}
}
