/*
 * Defines the fixed header that frames each message on a byte stream. The identifier and size are
 * read straight from the stream. The rest of the descriptor, size minus 6 bytes, is buffered
 * through a SizeReader, and the remaining fields are parsed from that buffer, so a shorter
 * descriptor yields zeros for its trailing fields. write always emits the full 20-byte form, with
 * size forced to sizeOf.
 */
package comms;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/*
 * Defines an IPCMessage Descriptor.  This class defines the data format to send the actual IPCMessage payload over any
 * given I/O source (network, pipe, etc)
 */

public class IPCMessageDescriptor {

	/**
	 * Defines header information for an IPCMessage.
	 */
	public static class tIPCMessageHeader implements Cloneable{
		/**
		 * Gives the copy its own TypeIO and SizeReader, so two headers never parse through the
		 * same buffer. CloneNotSupportedException cannot occur here because the class implements
		 * Cloneable.
		 */
		public Object clone(){
			try{
				tIPCMessageHeader copy=(tIPCMessageHeader)super.clone();
				copy.typeIO=new TypeIO();
				copy.reader=new SizeReader();
				return copy;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		/**
		 * 4 bytes of identifier, then 2 each for size and version, 4 for messageSize, and 2 each
		 * for command, subCommand, instrumentID and pad1: 20 in total.
		 */
		public final int sizeOf = 20;
		public long 	identifier;	// Fixed identifier to verify descriptor endianness ("NORT")
		public int size;		// Size of descriptor (this struct)
		public int 	version;	// Version of specific messaging format
		public long 	messageSize; 	// Size of descriptor entry (for variable length structures).  This is set at runtime when the message is parsed for transmission and does not represent the user's transmission buffer
		public int 	command;	// Command message sent over network (see IPCMessage for command codes) 
		public int	subCommand;	//subcommand for enhanced usage
		public int 	instrumentID;	//address to instrument to send command to. user can assign unlimited... defaults to 0x00
		public int	 pad1;		// padding
		
		//I/O
		public TypeIO typeIO=new TypeIO();
		public SizeReader reader=new SizeReader();
		public boolean throwSizeError=true;
		public tIPCMessageHeader(){}

		/**
		 * Sizes of at least 6 that exceed the reader's 10240-byte limit are rejected.
		 */
		public void read(DataInput instream) throws IOException
		{
			//read header
			identifier = typeIO.readUint32_t(instream);
			size = typeIO.readUint16_t(instream);
			
			if(size<6)
			{
				if(throwSizeError) throw new IOException("Unrecognized descriptor format (size too small)");
			}
			else
			{
				//read in complete header to buffer
				if(size>reader.getSize())
				{
					throw new IOException("Unrecognized descriptor format (size too large)");
				}
				// Consumes the whole rest of the descriptor from the real stream. For a size of
				// 12, only version and messageSize come from received bytes; the zero fill after
				// them makes command, subCommand, instrumentID and pad1 read as 0.
				reader.readIn(instream, size-6);
			}
			// From here on, every read comes from the buffered copy, not from the network stream.
			instream=reader.getInput();
			version = typeIO.readUint16_t(instream);
			messageSize = typeIO.readUint32_t(instream);
			command = typeIO.readUint16_t(instream);
			subCommand = typeIO.readUint16_t(instream);
			instrumentID= typeIO.readUint16_t(instream);
			pad1 = typeIO.readUint16_t(instream);
			
			//skip extra descriptor data
			if(size>20)
			{
				instream.skipBytes(size-20);
			}
		}
		
		/**
		 * Writes the fields in the same order read parses them.
		 */
		public void write(DataOutput outstream) throws IOException
		{
			typeIO.writeUint32_t(identifier,outstream);
			size=sizeOf;
			typeIO.writeUint16_t(size,outstream);
			typeIO.writeUint16_t(version,outstream);
			typeIO.writeUint32_t(messageSize,outstream);
			typeIO.writeUint16_t(command,outstream);
			typeIO.writeUint16_t(subCommand,outstream);
			typeIO.writeUint16_t(instrumentID,outstream);
			typeIO.writeUint16_t(pad1, outstream);
		}
	}
}
