/*
 * Finds networked instruments over UDP multicast, then reads and changes their IP, admin, picture,
 * function and syslog settings. setupSocket must run first: it creates the shared buffer streams,
 * joins the multicast group on each suitable interface and derives this host's ident from a
 * hardware address. Every request builds a 24-byte header, plus any payload, into bufOut through
 * writeHeader and sends it on the unit's interface. The caller then loops on receive, which parses
 * one datagram from the shared 64 KB buffer, creates or updates entries in units and returns a
 * typed object that the caller filters. Because buf, bufOut and header are reused by every
 * exchange, exchanges run one after another.
 */
package discovery;

import comms.TypeIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

public class Discover {
	
	/**
	 * Each request code pairs with a response code one higher (IDENTIFY 1 and 2, GET_IP_CONFIG 3
	 * and 4, up to GET_ADMIN 0x10 and 0x11); receive switches only on the response codes.
	 */
	static final int COMMAND_IDENTIFY               = 0x0001;
	static final int COMMAND_IDENTIFY_RESPONSE      = 0x0002;
	
	static final int COMMAND_GET_IP_CONFIG  		= 0x0003;
	static final int COMMAND_GET_IP_RESPONSE		= 0x0004;
	static final int COMMAND_SET_IP_CONFIG     		= 0x0005;
	
	static final int COMMAND_GET_PICTURE            = 0x0006;
	static final int COMMAND_GET_PICTURE_RESPONSE   = 0x0007;
	static final int COMMAND_SET_PICTURE            = 0x0008;
	
	static final int COMMAND_GET_FUNCTIONS          = 0x0009;
	static final int COMMAND_GET_FUNCTION_RESPONSE  = 0x000a;
	static final int COMMAND_EXEC_FUNCTION          = 0x000b;
	
	
	static final int COMMAND_GET_SYSLOG             = 0x000c;
	static final int COMMAND_GET_SYSLOG_RESPONSE    = 0x000d;

	static final int COMMAND_GET_ADMIN              = 0x0010;
	static final int COMMAND_GET_ADMIN_RESPONSE     = 0x0011;
	static final int COMMAND_SET_ADMIN              = 0x0012;
	
	/**
	 * Versions are written into outgoing headers and payloads; on incoming replies receive only
	 * prints a mismatch and still parses with the current layout.
	 */
	static final int HEADER_VERSION         = 2;
	static final int IDENTIFY_VERSION       = 2;
	static final int ADMIN_VERSION          = 1;
	static final int IPCFG_VERSION          = 1;
	static final int PICTURE_VERSION        = 1;
	
	/**
	 * Reply command values for set and exec requests; receive turns both into a Response carrying
	 * the sender's ident.
	 */
	static final int COMMAND_OK             = 0x0000;
	static final int COMMAND_ERROR          = 0x00ff;
	
	/**
	 * Marker every valid header must carry; receive reports packets without it and returns just
	 * their header.
	 */
	static final String NORTEK_ID = "NORTEK";
	
	boolean log = false;
	/**
	 * Port and group address used both to bind the socket and as the destination of every request.
	 */
	int discoverPort = 20043;
	String discoverAddress = "225.78.84.75";
	/**
	 * bufIn wraps buf so receive can rewind it and parse each new datagram from byte 0; bufOut
	 * gathers outgoing bytes and is cleared by writeHeader.
	 */
	ByteArrayInputStream bufIn;
    ByteArrayOutputStream bufOut;
    DataInput dIn;
	DataOutput dOut;
	/**
	 * The six hardware-address bytes stored as unsigned values 0..255, so getIdent shifts no sign
	 * bits.
	 */
	short [] mac;
	/**
	 * 65536 bytes is large enough for any UDP datagram; the socket receives into it and bufIn
	 * reads back from it.
	 */
	byte [] buf;
	MulticastSocket socket = null;
	InetAddress address = null;
	/**
	 * Reused for every outgoing message; receive parses into a local header instead, so a reply
	 * never overwrites this one.
	 */
	discoverData.msgHeader_t header;
	
	/**
	 * Milliseconds per receive: timeout for queries, the longer cfgTimeout for set and exec
	 * commands that wait for an OK or ERROR reply.
	 */
	int timeout = 1500;
	int cfgTimeout = 10000;
	
	long startTime;
	/**
	 * This host's ident, which replies must carry in toIdent; it stays 0 if setupSocket found no
	 * hardware address.
	 */
	long ident;
	
	/**
	 * Filled by receive from replies; find locates a unit by ident, and the identify case matches
	 * by MAC address.
	 */
	public ArrayList<Unit> units = new ArrayList<Unit> ();
	
	public Discover () {
		header = new discoverData.msgHeader_t ();
		mac = new short [6];
		buf = new byte [65536]; 
		startTime = System.currentTimeMillis();
	}
	
	public boolean isValidAddress (InetAddress iaddr) {
		byte [] addr = iaddr.getAddress();
		if ( addr.length != 4 ) return false;
		short first = (short) ((short) addr[0] & 0xff);
		if ( first < 224 ) return true;
		return false;
	}
	
	/**
	 * Called each time receive adds a new Unit; it does nothing here, so a subclass can override
	 * it to react to new units.
	 */
	public void updateAction () {}
	
	/**
	 * Packs the last four MAC bytes big-endian into one value and ignores the first two. For
	 * 00:11:22:33:44:55 the result is 0x22334455. Since each entry is 0..255, the result is never
	 * negative.
	 */
	static long getIdent(short[] mac) {
		return 	(long)(mac[5])+((long)(mac[4]) << 8) + ((long) (mac[3]) << 16) + ((long)(mac[2]) << 24);
	}
	
	/**
	 * Timestamps are seconds since construction, e.g. 1.25 for 1250 ms; nothing is printed unless
	 * log is true.
	 */
	public void logMessage (String message) {
		if ( log ) {
		    System.out.println ("" + ((double)(System.currentTimeMillis() - startTime) / 1000.) + ": " + message);
		}
	}
	
	/**
	 * Pairs an interface with the address chosen for it; the pair's index in iface is sent as
	 * header.param so a reply can be traced back to it.
	 */
	private class NetIface {
	    NetworkInterface iface;
	    InetAddress iaddr;
	    public NetIface (NetworkInterface netIface, InetAddress addr) {
	        iface = netIface;
	        iaddr = addr;
	    }
	}
	
	// Store the network information
	ArrayList <NetIface> iface = new ArrayList <NetIface> ();
	
	/**
	 * Last error text set by receive, or null after an OK reply; read through getError.
	 */
	String errString;
	
	/**
	 * Returns false on any exception during setup and true otherwise, even when no interface
	 * qualified or no hardware address was found. It must run before any other network method,
	 * because it creates the streams and the socket they use.
	 */
	public boolean setupSocket () {
		
	    // bufIn reads the same array the socket fills, so after a receive the bytes can be parsed
	    // without copying.
	    bufIn = new ByteArrayInputStream(buf);
		bufOut = new ByteArrayOutputStream(buf.length);
		dIn = new DataInputStream (bufIn);
		dOut = new DataOutputStream (bufOut);
		byte [] maca = null;
			
		logMessage ("Starting setup");
		try{
			socket = new MulticastSocket(discoverPort);
			address = InetAddress.getByName(discoverAddress);
			InetSocketAddress addrs = new InetSocketAddress (discoverAddress, discoverPort);
			Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
			while ( ifs.hasMoreElements() ) {
				// Check to make sure we can do this
				NetworkInterface xface = ifs.nextElement();
				Enumeration<InetAddress> addres = xface.getInetAddresses();
				// Only interfaces that have an address, are up, support multicast and are not
				// loopback, virtual or point-to-point are used.
				if ( addres.hasMoreElements() &&
				        !xface.isLoopback() && 
				        xface.supportsMulticast() && 
				        xface.isUp() &&
				        !xface.isVirtual() &&
				        !xface.isPointToPoint()
				  ) {
					// An IOException for one interface, for example from joinGroup, skips only
					// that interface, since the catch sits inside the loop.
					InetAddress addr;
					try {
						// There can be more than one address, take the first one
						// whose first byte is below the multicast range
						addr = addres.nextElement();
						// Skips to the first IPv4 address below 224; if none exists, the last
						// address is kept and rejected by the check below.
						while ( !isValidAddress(addr) && addres.hasMoreElements() ) {
							addr = addres.nextElement();		
						}
					
						if ( isValidAddress(addr) ) {
							// Add it and join the group
							logMessage ("Multicast adding " + ipAddr (addr.getAddress()));
							NetIface nif = new NetIface (xface, addr);
							// Joining per interface means group traffic arrives on every usable
							// network, not only on the default route.
							socket.joinGroup (addrs, xface);
							iface.add (nif);
							// Overwritten for each accepted interface, so the host ident comes
							// from the last one accepted.
							maca = xface.getHardwareAddress ();
						}
					}
					catch ( IOException exc ) {}
				}
			}
			
			// Set up socket
			socket.setSoTimeout(timeout);
			// Passing true requests that multicast loopback be disabled
			socket.setLoopbackMode(true);
			// A TTL of 2 lets requests cross at most one router.
			socket.setTimeToLive(2);
		
			// Get mac address for the sending computer, which is just the mac address
			// of the last network interface we found (it is arbitrary)
			header.nortek = NORTEK_ID;
			// Defaults for the shared header; writeHeader overwrites every field before each send.
			header.command = COMMAND_IDENTIFY;
			header.size = 0;
			header.toIdent = -1;
			
			if ( maca != null ) {
    			// Assumes the hardware address has at least six bytes; & 0xff stores each one
    			// unsigned.
    			for ( int i = 0; i < 6; i++ ) {
    			    mac[i] = (short) ((short)maca[i] & 0xff);
    			}
    			
    		    ident = getIdent(mac);
    		    header.fromIdent = ident;
    		    return true;	
		    }
			return true;
		}
		catch ( Exception exc ) {
		    return false;
		}
	}
	
	/**
	 * Shorthand that sends a param of 0.
	 */
	void writeHeader (int command, long toident, int dataSize) throws IOException {
	    writeHeader (command, toident, 0, dataSize);
	}
	
	/**
	 * Fills every field of the shared header and serializes it to a cleared bufOut, so any payload
	 * a caller writes next follows the header at byte 24. size is the fixed header length 24,
	 * while dataSize counts only the payload; callers with no payload send exactly 24 bytes.
	 */
	void writeHeader (int command, long toident, int param, int dataSize) throws IOException {
		header.version = HEADER_VERSION;
		header.param = param;
		header.fromIdent=ident;
		header.toIdent=toident;
		header.nortek = NORTEK_ID;
	    header.command = command;
		header.size = 24;
		header.dataSize = dataSize;
		bufOut.reset();
		header.write(dOut);
	}
	
	/**
	 * Formats the first four bytes as dotted decimal; & 0xff keeps bytes above 127 from printing
	 * as negatives.
	 */
	String ipAddr (byte [] bytes) {
	    return (0xff & bytes[0]) + "." + (0xff & bytes[1]) + "." +
	    (0xff & bytes[2]) + "." + (0xff & bytes[3]);
	}
	
	public void discover () {
	    discover (timeout, null);
	}
	
	/**
	 * With no unit, or one without a known address, it sends IDENTIFY on every interface and
	 * collects all replies; otherwise it sends on the unit's own interface and waits for that
	 * unit's MAC. An IOException ends the exchange silently.
	 */
	public void discover (int timeout, Unit ins) {
	    try {
	        if ( ins == null || ins.netAddress == null ) {
	            for ( int i = 0; i < iface.size(); i++ ) {
	                bufOut.reset();
	                // The interface index goes in param so receive can attach each reply to
	                // iface.get(header.param).
	                writeHeader (COMMAND_IDENTIFY, -1, i, 0);
	                // toByteArray hands the packet its own copy, so rewriting bufOut in the next
	                // lines does not change what is sent.
	                DatagramPacket packet = new DatagramPacket (bufOut.toByteArray(), 24, address, discoverPort);
	                socket.setInterface (iface.get(i).iaddr);
	                logMessage ("Sending IDENTIFY out (" + i + ") : " + ipAddr (iface.get(i).iaddr.getAddress()));
                    bufOut.reset();
                    writeHeader (COMMAND_IDENTIFY, -1, 0);
                    socket.send(packet);
                    logMessage ("Sent packet");
	            }
	            Object obj;
	            // Reads until a timeout; each reply updates units inside receive, so the returned
	            // objects are not needed here.
	            while ( (obj = receive (timeout)) != null ) {}
	        }
	        else { // We need to discover just one unit
	            socket.setInterface (ins.netAddress);
	            logMessage ("Sent IDENTIFY out " + ipAddr (ins.netAddress.getAddress()) + " waiting for " + ins.identify.name);
	            bufOut.reset();
                
	            // Find the appropriate interface number
	            int ifc;
	            // ins.netAddress must be one of the addresses in iface; otherwise the index runs
	            // past the end and the IndexOutOfBoundsException is not caught here.
	            for ( ifc = 0; !iface.get(ifc).iaddr.equals(ins.netAddress); ifc++ ) {}
	            
                writeHeader (COMMAND_IDENTIFY, -1, ifc, 0);
                DatagramPacket packet = new DatagramPacket (bufOut.toByteArray(), 24, address, discoverPort);
                socket.send (packet);
	            
                boolean found = false;
	            Object obj;
	            // Stops at the first identify reply with a matching MAC or at a timeout; other
	            // replies are still applied to units by receive.
	            while ( !found && (obj = receive (timeout)) != null ) {
	                if ( obj instanceof discoverData.identifyResponse_t ) {
	                    discoverData.identifyResponse_t ident = (discoverData.identifyResponse_t) obj;
	                    if ( Arrays.equals(ins.identify.macAddress, ident.macAddress) ) {
	                        logMessage ("Unit " + ins.identify.name + " discovered");
	                        found = true;
	                    }
	                }
	            }
	            
	        }
	    }
	    catch ( IOException exc ) {}
	}
	
	/**
	 * For each unit it sends GET_PICTURE up to three times, each time reading until a picture
	 * header or a timeout. receive stores the image on the unit, so nothing is returned; an
	 * IOException skips only that unit.
	 */
	public void getPictures () {
	    Unit el = null;
	    for ( int i = 0; i < units.size(); i++ ) {
	        el = units.get(i);
	        try {
    	        writeHeader (COMMAND_GET_PICTURE, el.ident, 0);
    	        DatagramPacket packet = new DatagramPacket (bufOut.toByteArray(), 24, address, discoverPort);
    	        socket.setInterface (el.netAddress);
    	        logMessage ("Sent GET_PICTURE out " + ipAddr (el.netAddress.getAddress()) + " to " + Long.toHexString(el.ident));
    	            
                int retries = 3;
                Object obj = null;
                
                // A null obj means a timeout, or a picture from an unknown unit, for which receive
                // returns null; either case triggers a resend until retries reaches 0.
                while ( obj == null && retries-- > 0 ) {
                    socket.send(packet);
                    // Keep trying to get just the one response
                    do {
                        obj = receive (timeout);
                    } while ( obj != null && !(obj instanceof discoverData.pictureHdr_t) );
                }
                
            }
            catch ( IOException exc ) {}
	    }
	}
	
    /**
     * Returns true once any configIP_t arrives before a timeout; the sender is not checked here,
     * and receive has already stored the configuration on the matching Unit.
     */
    public boolean getIPConfig (Unit ins) {
	    try {
	        writeHeader (COMMAND_GET_IP_CONFIG, ins.ident, 0);
		    DatagramPacket packet = new DatagramPacket (bufOut.toByteArray(), 24, address, discoverPort);
		    socket.setInterface (ins.netAddress);
		    logMessage ("Sent GET_IP_CONFIG out " + ipAddr (ins.netAddress.getAddress()) + " to " + Long.toHexString(ins.ident));
		        
            socket.send(packet);
                
            Object obj;
            do {
                obj = receive (timeout);
            } while ( obj != null && !(obj instanceof discoverData.configIP_t) );
            
            if ( obj == null || !(obj instanceof discoverData.configIP_t) ) return false;
            return true;
        }
        catch ( IOException exc ) {}
	    return false;
	}
    
    /**
     * Same pattern as getIPConfig, ending on the first admin_t; receive stores it on the Unit.
     */
    public boolean getAdmin (Unit ins) {
        try {
            writeHeader (COMMAND_GET_ADMIN, ins.ident, 0);
            DatagramPacket packet = new DatagramPacket (bufOut.toByteArray(), 24, address, discoverPort);
            socket.setInterface (ins.netAddress);
            logMessage ("Sent GET_ADMIN out " + ipAddr (ins.netAddress.getAddress()) + " to " + Long.toHexString(ins.ident));
                
            socket.send(packet);
                
            Object obj;
            do {
                obj = receive (timeout);
            } while ( obj != null && !(obj instanceof discoverData.admin_t) );
            
            if ( obj == null || !(obj instanceof discoverData.admin_t) ) return false;
            return true;
        }
        catch ( IOException exc ) {}
        return false;
    }
	
	/**
	 * Result of an OK or ERROR reply: error is null for OK and holds the unit's message for ERROR,
	 * and ident lets set and exec calls ignore replies from other units.
	 */
	protected class Response {
	    public String error;
	    public long ident;
	    
	    public Response () {
	        error = null;
	        ident = 0;
	    }
	    
	    public Response (long i, String e) {
	        error = e;
	        ident = i;
	    }
        
	}
	
	/**
	 * Returns null when the unit answers OK, the unit's error text on ERROR, or a local message on
	 * timeout or IOException. The message is the 24-byte header plus 96 bytes of configuration, so
	 * the packet uses bufOut.size() instead of 24.
	 */
	public String setIPConfig(Unit ins) {
	    String result = null;
	    try {
	        // Issue a set IP command
		    writeHeader (COMMAND_SET_IP_CONFIG, ins.ident, 96);
		    ins.ipcfg.version = IPCFG_VERSION;
		    ins.ipcfg.size = 96;
		    ins.ipcfg.write(dOut);
		    
		    DatagramPacket packet = new DatagramPacket (bufOut.toByteArray(), bufOut.size(), address, discoverPort);
		    socket.setInterface (ins.netAddress);
		    logMessage ("Sent SET_IP out " + ipAddr (ins.netAddress.getAddress()) + " to " + Long.toHexString(ins.ident));
		    		        
            socket.send(packet);
                
            Object obj;
            do {
                obj = receive (cfgTimeout);
            } while ( obj != null && (!(obj instanceof Response) || ((Response)obj).ident != ins.ident) );
            
            if ( obj instanceof Response ) {
                result = ((Response)obj).error;
            }
            else{
                result = "No response received";
            }
	    }
	    catch ( IOException exc ) {
	        result =  "IO error while setting the IP configuration: " + exc.getMessage();
	    }
	    return result;
	}
	
	/**
	 * Same protocol as setIPConfig with a 16-byte admin payload; version and size are set before
	 * writing because admin.write serializes them.
	 */
	public String setAdmin(Unit ins) {
        String result = null;
        try {
            ins.admin.version = ADMIN_VERSION;
            ins.admin.size = 16;
            writeHeader (COMMAND_SET_ADMIN, ins.ident, 16);
            ins.admin.write(dOut);
            
            DatagramPacket packet = new DatagramPacket (bufOut.toByteArray(), bufOut.size(), address, discoverPort);
            socket.setInterface (ins.netAddress);
            logMessage ("Sent SET_ADMIN out " + ipAddr (ins.netAddress.getAddress()) + " to " + Long.toHexString(ins.ident));
                        
            socket.send(packet);
                
            Object obj;
            do {
                obj = receive (cfgTimeout);
            } while ( obj != null && (!(obj instanceof Response) || ((Response)obj).ident != ins.ident) );
            
            if ( obj instanceof Response ) {
                result = ((Response)obj).error;
            }
            else{
                result = "No response received";
            }
        }
        catch ( IOException exc ) {
            result =  "IO error while setting the Admin configuration: " + exc.getMessage();
        }
        return result;
    }
	
	/**
	 * Reads the whole file into memory and sends it in one datagram after a 72-byte picture
	 * header. The 63 KB limit keeps the message within one datagram and the receive buffer: 24 +
	 * 72 + 64512 = 64608 bytes, below 65535. It returns null on OK, otherwise an error text.
	 */
	public String setPicture (Unit ins, String filename) {
	    discoverData.pictureHdr_t pictHdr = new discoverData.pictureHdr_t();
        String result = null;
        
	    try { 
	        File file = new File (filename);
	        if ( !file.exists() ) {
	            return "File " + filename + " does not exist";
	        }
	        // The file is closed in finally, so it is released even when the size check throws.
	        RandomAccessFile raf = new RandomAccessFile (file, "r");
            long longLength;
            byte [] data;
            
            try {
                longLength = raf.length();
                if ( longLength > 63*1024 ) { // 63 KB limit
                    throw (new java.io.IOException ("File size > 63KB"));
                }
                data = new byte [(int) longLength];
                raf.readFully(data);                
            } finally {
                raf.close();
            }
	        TypeIO tio = new TypeIO();
	        
            pictHdr.version = PICTURE_VERSION;
            pictHdr.size = 72;
            pictHdr.pictureSize = (int) longLength;
            pictHdr.fileName = file.getName();
            // dataSize covers the picture header plus the image, e.g. 72 + 10000 = 10072 for a
            // 10000-byte file.
            writeHeader (COMMAND_SET_PICTURE, ins.ident, pictHdr.size + (int) pictHdr.pictureSize);
            pictHdr.write(dOut);
            // The raw image bytes follow the picture header directly in bufOut.
            tio.writeInt8_t (data, dOut);
            
            DatagramPacket packet = new DatagramPacket (bufOut.toByteArray(), bufOut.size(), address, discoverPort);
            socket.setInterface (ins.netAddress);
            logMessage ("Sent SET_ADMIN out " + ipAddr (ins.netAddress.getAddress()) + " to " + Long.toHexString(ins.ident));
                        
            socket.send(packet);
                
            Object obj;
            do {
                obj = receive (cfgTimeout);
            } while ( obj != null && (!(obj instanceof Response) || ((Response)obj).ident != ins.ident) );
            
            if ( obj instanceof Response ) {
                result = ((Response)obj).error;
            }
            else{
                result = "No response received";
            }	        
	    }
	    catch ( IOException exc ) {
	        result = "Error while updating the instrument picture: " + exc.getMessage();
	    }
	    return result;
	}
	
	/**
	 * Returns false only when an IOException occurs, since the loop exits only on a timeout or a
	 * functionDescription_t; a timeout still yields true. Functions that arrive are added to the
	 * Unit by receive.
	 */
	public boolean getRemoteFunctions (Unit ins) {
	    try {
	        writeHeader (COMMAND_GET_FUNCTIONS, ins.ident, 0);
	        DatagramPacket packet = new DatagramPacket (bufOut.toByteArray(), 24, address, discoverPort);
	        socket.setInterface (ins.netAddress);
	        logMessage ("Sent GET_ADMIN out " + ipAddr (ins.netAddress.getAddress()) + " to " + Long.toHexString(ins.ident));
	            
	        socket.send(packet);
                    
            // Keep reading until either no response 
            // or we receive a functionDescription_t
            Object obj;
            do {
                obj = receive (timeout);
            } while ( obj != null && !(obj instanceof discoverData.functionDescription_t) );
            
            if ( obj != null && !(obj instanceof discoverData.functionDescription_t)) {
                return false;
            }
        }
        catch ( IOException exc ) {
            return false;
        }
	    return true;
	}
	
	/**
	 * The payload length comes from function.execSize() and the bytes from function.writeExec, so
	 * both must describe the same layout. It returns null on OK, otherwise an error text.
	 */
	public String execRemoteFunction (RemoteFunction function, Unit ins) {
	    String result = null;
        try {
            writeHeader (COMMAND_EXEC_FUNCTION, ins.ident, function.execSize());
            function.writeExec (dOut);
		    
		    DatagramPacket packet = new DatagramPacket (bufOut.toByteArray(), bufOut.size(), address, discoverPort);
		    socket.setInterface (ins.netAddress);
		    logMessage ("Sent EXEC_FUNCTION out " + ipAddr (ins.netAddress.getAddress()) + " to " + Long.toHexString(ins.ident));
		        
            socket.send(packet);
                
            Object obj;
            do {
                obj = receive (cfgTimeout);
            } while ( obj != null && (!(obj instanceof Response) || ((Response)obj).ident != ins.ident) );
            
            if ( obj instanceof Response ) {
                result = ((Response)obj).error;
            }
            else{
                result = "No response received";
            }
        }
        catch ( IOException exc ) {
            result =  "IO error while executing " + function.desc.functionName + ": " + exc.getMessage();
        }
        return result;
	}
	
	/**
	 * Reads a single reply: true only if it is a syslog for a known unit, which receive stores in
	 * Unit.sysLog. Any other reply, or a timeout, gives false.
	 */
	public boolean getSyslog (Unit ins) {
	    try {
	        writeHeader (COMMAND_GET_SYSLOG, ins.ident, 0);
	        DatagramPacket packet = new DatagramPacket (bufOut.toByteArray(), 24, address, discoverPort);
	        socket.setInterface (ins.netAddress);
	        logMessage ("Sent GET_SYSLOG out " + ipAddr (ins.netAddress.getAddress()) + " to " + Long.toHexString(ins.ident));
	            
	        socket.send(packet);
                    
            Object obj = receive (timeout);
            
            if ( obj != null && obj instanceof byte[]) {
                return true;
            }
        }
        catch ( IOException exc ) {
            return false;
	    }
	    return false;
	}
	
	/**
	 * A failure to leave the group is ignored so the socket is always closed.
	 */
	public void close () {
        try {
            socket.leaveGroup(address);
        }
        catch ( IOException exc ) {}
        socket.close();
	}
	
	public String getError () {
	    return errString;
	}

	/**
	 * Linear search that returns the first unit with this ident, or null if none matches.
	 */
	public Unit find (long fromIdent) {
	    Unit el;
	    for ( int i = 0; i < units.size(); i++ ) {
            el = units.get(i);
            if ( fromIdent == el.ident ) return el;
        }
	    return null;
	}
	
	/**
	 * Waits up to timeout ms for one datagram and returns a typed object: a payload class, a
	 * Response or an error string. It returns the bare header for foreign packets, packets
	 * addressed elsewhere or unknown commands. It returns null on a timeout, on a failed header
	 * read, or for a picture or syslog from an unknown unit. Known units are updated in place and
	 * unknown ones are created.
	 */
	Object receive (int timeout) {
        discoverData.msgHeader_t header = new discoverData.msgHeader_t ();
	    // Receives into the shared buf, overwriting the previous datagram, so earlier results must
	    // already be parsed.
	    DatagramPacket packetrx = new DatagramPacket (buf, buf.length);
		Object obj = null;
		TypeIO typeIO = new TypeIO ();
		discoverData.identifyResponse_t identify;
		discoverData.configIP_t ipCfg;
		discoverData.admin_t admin;
		discoverData.pictureHdr_t pictHdr;
		RemoteFunction fct;
		byte [] syslog;
	    try {	
            socket.setSoTimeout(timeout);
            socket.receive(packetrx);
            // Rewinds bufIn to position 0 so parsing starts at the new datagram.
            bufIn.reset();
            header.read(dIn);
            obj = header; // Default return value is the header
            
            if ( !header.nortek.equals(NORTEK_ID) ) {
                errString = "Received non-Nortek packet " + header.nortek;
                logMessage (errString);
            }
            else {
            	logMessage ("Received NORTEK packet on " + ipAddr (socket.getInterface().getAddress()) + " from " + Long.toHexString(header.fromIdent) + " Command " + header.command + " Size " + header.dataSize);
                boolean found = false;
                Unit el = null;
            	// Only replies addressed to this host's ident are parsed; others return their
            	// header unparsed.
            	if ( header.toIdent == ident ) {
            		switch ( header.command ) {
            		case COMMAND_IDENTIFY_RESPONSE:
            			identify = new discoverData.identifyResponse_t ();
            			// A size mismatch is only logged; identify.read still uses its fixed
            			// layout.
            			if ( header.dataSize != 404 ) {
            				logMessage ("Identify size mismatch (" + header.dataSize + " vs. " + 404 + ")");
            	        }
            			identify.read(dIn);
            			if ( identify.version != Discover.IDENTIFY_VERSION ) {
            				System.out.println ("IDENTIFYT version mismatch.");
            	        }
            			logMessage ("Identify read");
            	        
            			// First find an instrument with this MAC address
            			found = false;
            			boolean dupMac = false;
            			obj = identify;
            			Iterator<Unit> itr;
            			// The loop stops as soon as a MAC and name match; on a duplicate it keeps
            			// scanning.
            			for (itr = units.iterator(); itr.hasNext() & !found; ) {
            			    el = itr.next();
            			    
            			    if ( el.identify != null && Arrays.equals(identify.macAddress, el.identify.macAddress) ) {
            			        // Make sure it is actually the one, if not then flag a duplicate key error
            			        if ( !identify.name.equals(el.identify.name) ) {
            			            el.duplicateMacAddress = true;
            			            errString ="Duplicate MAC addresses for instruments named " + identify.name + " and " + el.identify.name + " found."; 
            			            System.out.println (errString);
            			            obj = errString;
            			            dupMac = true;
            			            found = false;
            			        }
            			        else {
            			            // Must be the same instrument so save the identity info
            			            // and the network interface/address it answered on
            			            found = true;
            			            el.identify = identify;
            	                    // param echoes the interface index sent by discover; the range
            	                    // check ignores values that name no interface.
            	                    if ( header.param >= 0 && header.param < iface.size() ) {
            	                        el.netInterface = iface.get(header.param).iface;
            	                        el.netAddress = iface.get(header.param).iaddr;
            	                    }
            			        }
            			    }
            			}
            			// A new unit is keyed by the sender's ident, which also serves find for
            			// later replies.
            			if ( !found ) {
            				// Did not find one, create a new Unit
            			    Unit ins = new Unit ();
            			    ins.duplicateMacAddress = dupMac;
            			    
            			    ins.ident = header.fromIdent;
            				ins.identify = identify;
            				// Need to get the network interface and network address here
    	                    if ( header.param >= 0 && header.param < iface.size() ) {
    	                        ins.netInterface = iface.get(header.param).iface;
    	                        ins.netAddress = iface.get(header.param).iaddr;
    	                    }
    	                    
                            units.add(ins);
                            updateAction ();
            			}
            			break;
            	        
            		case COMMAND_GET_IP_RESPONSE:
            	        ipCfg = new discoverData.configIP_t ();
            	        if ( header.dataSize != 96 ) {
                    		logMessage ("Get_IP size mismatch (" + header.dataSize + " vs. " + 96 + ")");
            	        }
            	        ipCfg.read(dIn);
            	        if ( ipCfg.version != Discover.IPCFG_VERSION ) {
            	        	System.out.println ("IP Config version mismatch");
            	        }
            	        logMessage ("IP Config read");
            	        
            	        // Set the return value
            	        obj = ipCfg;
            	        
            	        // First find an instrument with this identity
            	        el = find (header.fromIdent);
            	        
            	        // A reply from an unknown ident creates a unit that has only its IP
            	        // configuration.
            	        if ( el == null ) {
            	            // Did not find one, create a new Unit
            	            el = new Unit ();
            	            units.add(el);
                            el.ident = header.fromIdent;
                            el.ipcfg = ipCfg;
                            updateAction ();
            	        }
            	        else {
            	            el.ipcfg = ipCfg;
            	        }
            	        break;
            	        
            		case COMMAND_ERROR:
            		    // The error text follows the header as a string in the payload.
            		    errString = typeIO.readString(dIn);
            			logMessage ("Command error " + errString);
            			obj = new Response (header.fromIdent, errString); 
            	        break;
            	        
            		case COMMAND_OK:
            		    errString = null;
            			logMessage ("Command OK");
            			obj = new Response (header.fromIdent, errString); 
            	        break;

            		case COMMAND_GET_PICTURE_RESPONSE:
            		    pictHdr = new discoverData.pictureHdr_t ();
            		    if ( header.dataSize < 72 ) {
                    		logMessage ("Get_Picture size mismatch (" + header.dataSize + " vs. " + 72 + ")");
            			}
            		    pictHdr.read(dIn);
            		    if ( pictHdr.version != Discover.PICTURE_VERSION ) {
            			    System.out.println ("Picture version mismatch");
            			}
            			// Stays null when no unit has this ident; the image bytes are then not
            			// read.
            			obj = null;
            		    // Find the instrument and update the information
            		    el = find (header.fromIdent);
            		    if ( el != null ) {
            		        el.pictHdr = pictHdr;
            		        // readImage continues from bufIn just after the picture header, where
            		        // the image bytes begin.
            		        el.readImage(bufIn);
            		        obj = pictHdr;
            		    }
            			
            			break;
            
            		case COMMAND_GET_FUNCTION_RESPONSE:
            		    // param carries the number of function records, which are read back to
            		    // back from the payload.
            		    int num_functs = header.param;
            		    logMessage ("Remote Function Response");
            		    // Need to create a function. 
                        el = find (header.fromIdent);
                        fct = null;
                        
                        if ( el == null ) {
                            // Did not find one so create a new Unit
                            el = new Unit ();
                            units.add(el);
                            el.ident = header.fromIdent;
                            for ( int i = 0; i < num_functs; i++ ) {
                                // Read the data
                                fct = new RemoteFunction ();
                                fct.read(dIn);
                                el.addFunction(fct);
                            }
                            updateAction ();
                        }
                        else {
                            for ( int i = 0; i < num_functs; i++ ) {
                                // Read the data
                                fct = new RemoteFunction ();
                                fct.read(dIn);
                                el.addFunction(fct);
                            }
                        }
                        // The last function read is returned, or null when the count is 0 or
                        // negative.
                        obj = fct;
                        break;
                        
            		case COMMAND_GET_SYSLOG_RESPONSE:
            		    obj = null;
            		    // available() counts to the end of the 65536-byte buffer rather than the
            		    // datagram, so after the 24-byte header it allows up to 65512 bytes.
            		    if ( header.dataSize < 0 || header.dataSize > bufIn.available() ) {
            		        throw new IOException ("Syslog size " + header.dataSize + " exceeds received data");
            		    }
            		    syslog  = new byte [header.dataSize];
            		    dIn.readFully(syslog);
            		    // Find the instrument and update the information
            		    el = find (header.fromIdent);
            		    if ( el != null ) {
            		        el.sysLog = syslog;
            		        obj = syslog;
            		    }
            			
            			break;
            			
            			case COMMAND_GET_ADMIN_RESPONSE:
            			
            			admin = new discoverData.admin_t ();
            			if ( header.dataSize != 16 ) {
            				logMessage ("Get_Admin size mismatch (" + header.dataSize + " vs. " + 16 + ")");
            	        }
            			admin.read(dIn);
            			if ( admin.version != Discover.ADMIN_VERSION ) {
            				System.out.println ("Admin version mismatch");
            	        }
            			logMessage ("Admin read");
            	        
            			// First find an instrument with this identity
            			el = find (header.fromIdent);
            			obj = admin;
            			
            			if ( el == null ) {
            				// Did not find one, create a new Unit
            			    el = new Unit ();
            			    units.add(el);
            				el.ident = header.fromIdent;
            				el.admin = admin;
                            updateAction ();
            			}
            			else {
            				el.admin = admin;
            			}
            			break;
            			
            		// An unknown command leaves the header as the return value.
            		default:
            		    errString = "Received unknown command" + header.command;
            		    logMessage (errString);
            			break;
            		}
            	}
            }   
		} catch (IOException exc) { 
		    // Timeouts arrive here too, since SocketTimeoutException is an IOException, so
		    // errString also records them.
		    errString = "Error : " + exc.getMessage();
			logMessage (errString);
	    }
		return obj;
	}
}
