/*
 * Reads one chunk of an exact byte count from a stream into a fixed buffer of 10240 + 1024 bytes
 * and exposes it as a DataInput, so that header fields can be parsed from memory.
 */
package comms;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reads an SRRMessage chunk of data to a buffer
 *
 */
public class SizeReader {
	
	ByteArrayInputStream bufIn;
	byte []inputBuffer=new byte[SizeReader.bufSize+SizeReader.maxExpansion];
	DataInputStream dIn;
	static final int bufSize=16*640;
	static final int maxExpansion=1024;
	
	//CONSTRUCTOR
		public SizeReader()
		{
			bufIn = new ByteArrayInputStream(inputBuffer);
			bufIn.reset();
			dIn=new DataInputStream(bufIn);
		}
		
		public int getSize(){return bufSize;}
		
		public void readIn(DataInput instream, int size) throws IOException
		{
			//input size may exceed buffer size depending on transmission formatting
			bufIn.reset();
			instream.readFully(inputBuffer, 0, size);
			// Zeroes the 1024 bytes after the data, so that parsing past a short chunk yields
			// zeros rather than bytes left over from an earlier message.
			Arrays.fill(inputBuffer, size,size+SizeReader.maxExpansion, (byte) 0x00);
		}
		
		public DataInput getInput(){return dIn;}
		
		public byte[] getBuffer(){return inputBuffer;}
}
