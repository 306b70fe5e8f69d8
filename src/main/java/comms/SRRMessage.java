/*
 * Runs a request/reply exchange of IPCMessages over one TCP socket, opened either as a client with
 * clientConnect or through serverCreate then serverAccept. One IPCMessage is kept for sending and
 * one for receiving. Callers write a payload into getOutputStream, call send, which transmits and
 * then blocks for the reply, and read that reply through getInputStream. Header values set on the
 * outgoing message persist across calls. take and give add a reentrant per-thread ownership lock
 * on the same monitor as the synchronized methods.
 */
package comms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * A class to streamline the exchange of IPCMessages(including en/decoding from raw IO data, and allowing the user friendly
 * send/reply protocol while handling errors, exceptions, timeouts, socket open/close, etc
 *
 */

public class SRRMessage implements Cloneable {
	//constants
	public static final int instrumentPortStart=0x7AB7;//31415
	public static final int instrumentPortEnd=0x7B1B;//31515
	public static final int dataPortStart=0x7E9F; 	//32415
	//connection
	private DataInputStream dIn;
	private DataOutputStream dOut;

	private Socket clientSocket;
	private ServerSocket serverSocket;
	private IPCMessage rxBuffer;
	private IPCMessage txBuffer;
	private boolean noProxy;
	private boolean connected;
	/**
	 * Default socket buffer size of 102400 bytes, replaced when the two-argument constructor is
	 * used.
	 */
	private int rxSocketBufferSize=100*1024;
	private int txSocketBufferSize=100*1024;
	private int port;
	private String server;
	
	public class MessageException extends Exception {

		private static final long serialVersionUID = -5561935584264023054L;
		public MessageException() {
			super();
		}
		
		public MessageException(String message) {
			super(message);
		}
		
		public MessageException(String message, Throwable cause) {
			super(message, cause);
		}
		
		public MessageException(Throwable cause) {
			super(cause);
		}
	}
	
	/**
	 * The copy gets its own message buffers but shares the socket, streams and connected flag with
	 * this instance.
	 */
	public Object clone(){
		try {
			SRRMessage copy=(SRRMessage)super.clone();
			copy.noProxy=this.noProxy;
			copy.rxBuffer=(IPCMessage)rxBuffer.clone();
			copy.txBuffer=(IPCMessage)txBuffer.clone();
			copy.txBuffer.identifier=IPCMessage.NORTEK_ID;
			
			copy.clientSocket=this.clientSocket; //reference
			copy.dIn=this.dIn;
			copy.dOut=this.dOut;
			copy.serverSocket=this.serverSocket;
			copy.connected=this.connected;
			
			
			return copy;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	private void init(){
		connected=false;
		String javaVersion=System.getProperty("java.version");
		// Compares the version strings lexically: "1.4.2" sorts before "1.5", so plain sockets are
		// used, while "1.8.0" and "11" sort after it and select the Proxy.NO_PROXY constructor,
		// which exists from Java 1.5 on.
		int versionComparison=javaVersion.compareTo("1.5");
		if(versionComparison<0)noProxy=false;
		else noProxy=true;
		rxBuffer=new IPCMessage();
		txBuffer=new IPCMessage();
		txBuffer.identifier=IPCMessage.NORTEK_ID;
	}
	
	public SRRMessage(int rxBufferSize,int txBufferSize)
	{
		rxSocketBufferSize=rxBufferSize;
		txSocketBufferSize=txBufferSize;
		init();
	}
	
	public SRRMessage(){
		init();
	}
	
	public boolean isConnected(){
		return connected;
	}
	
	/**
	 * Requires a connected or accepted socket, since clientSocket is only created by clientConnect
	 * or serverAccept. A SocketException is printed, not thrown.
	 */
	public void setTimeout(int ms){
		try {
			clientSocket.setSoTimeout(ms);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	public void setNoDelay(boolean on){
		try {
			clientSocket.setTcpNoDelay(on);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces any earlier socket. connected becomes true only after connect succeeds and both
	 * streams exist.
	 */
	public synchronized void clientConnect(InetSocketAddress saddr, int timeout)
				throws UnknownHostException, IOException
	{
		clientSocket=null;
		if (!noProxy)
		{
			clientSocket=new Socket();
		}
		else
		{
			clientSocket=new Socket(Proxy.NO_PROXY);
		}
		// The buffer sizes are applied before connect because receive buffers above 64K must be
		// requested before the connection is made.
		clientSocket.setReceiveBufferSize(rxSocketBufferSize);
		clientSocket.setSendBufferSize(txSocketBufferSize); 
		clientSocket.connect(saddr, timeout);
		dIn=new DataInputStream( clientSocket.getInputStream()); 
		dOut=new DataOutputStream( clientSocket.getOutputStream()); 
		connected=true;
	}
	public synchronized void clientConnect(String server,int port, int timeout)
			 throws UnknownHostException, IOException
	{
		this.server=server;
		this.port=port;
		InetSocketAddress saddr=new InetSocketAddress(this.server, this.port);
		clientConnect(saddr,timeout);
	}
	
	public synchronized void clientConnect(InetAddress server,int port, int timeout)
			 throws UnknownHostException, IOException
	{
		this.port=port;
		InetSocketAddress saddr=new InetSocketAddress(server, port);
		clientConnect(saddr,timeout);
	}
	
	/**
	 * Returns false, instead of throwing, only when the exception's cause carries the message
	 * "Already bound". Every other failure propagates.
	 */
	public synchronized boolean serverCreate(int port, int queue, InetAddress bindaddr) throws IOException{
		try{
			ServerSocket s=new ServerSocket();
			// Setting the receive buffer on the listening socket before bind and accept lets accepted
			// sockets inherit it.
			s.setReceiveBufferSize(rxSocketBufferSize);
			try{s.bind(new InetSocketAddress(bindaddr, port), queue);}
			catch(IOException e){s.close(); throw e;}
			serverSocket=s;
			this.port=port;
			return true;
		} catch(IOException e){
			if(e.getCause()!=null && "Already bound".equals(e.getCause().getMessage()))
			{
				return false;
			} else {
				throw e;
			}
		}
	}
	
	public synchronized void serverCreate(int port, int queue) throws IOException{
		serverCreate(port, queue, null);
	}
	
	public void setServerTimeout(int ms) throws SocketException{
		serverSocket.setSoTimeout(ms);
		//throws exception
	}

	/**
	 * Blocks until a client connects, or until the timeout set with setServerTimeout expires. Only
	 * one accepted connection is held at a time.
	 */
	public synchronized void serverAccept() throws IOException {
		clientSocket= serverSocket.accept();
		clientSocket.setSendBufferSize(txSocketBufferSize); 
		dIn=new DataInputStream( clientSocket.getInputStream()); 
		dOut=new DataOutputStream( clientSocket.getOutputStream()); 
		connected=true;
	}
	
	public void serverClose() throws IOException {
		serverSocket.close();
	}
	
	public InetAddress getClientIP(){
		return clientSocket.getInetAddress();
	}
	public int getClientPort(){
		return clientSocket.getPort();
	}
	
	public DataInputStream getInputStream(){return rxBuffer.getInputStream();}
	public DataOutputStream getOutputStream(){return txBuffer.getOutputStream();}
	
	//transmit data
	private synchronized void txData() throws IOException{
		txBuffer.write(dOut);
	}
	//receive response
	private synchronized void rxData() throws IOException{
		rxBuffer.read(dIn);
	}
	
	/**
	 * Performs the same exchange as send, but never inspects the reply for COMMAND_ERROR.
	 */
	public synchronized void sendNoErrCheck(int command) throws IOException{
		txBuffer.command=command;
		txData();
		rxData();
	}
	
	/**
	 * Sends with whatever command, subCommand and instrumentID are currently set on the outgoing
	 * message, then blocks for the reply. A COMMAND_ERROR reply is turned into a MessageException
	 * carrying the error text.
	 */
	public synchronized void send() throws IOException, MessageException{
		txData();
		rxData();
		if(rxBuffer.command==IPCMessage.COMMAND_ERROR){
			TypeIO t=new TypeIO();
			//make sure they are properly synchronized
			String s;
			// An error payload is expected to start with a printable ASCII byte (32 to 126). An
			// empty payload, or a first byte outside that range, is taken to mean the streams are
			// out of step.
			if(rxBuffer.messageSize==0||rxBuffer.inputBuffer[0]<32||rxBuffer.inputBuffer[0]>126)
			{
				clear();
				// Resynchronises with a reset exchange, which overwrites the received message, so
				// the string read next comes from the reset reply. This nested send can itself
				// throw.
				send(IPCMessage.COMMAND_GET_ERROR_RESET);
			}
			
			// Decodes the error text with TypeIO.readString, the counterpart of the writeString
			// call in replyError.
			s=t.readString(getInputStream());
			MessageException e=new MessageException(s);
			throw e;
		}
	}
	
	/*
	 * send a command
	 */
	public synchronized void send(int command) throws IOException, MessageException{
		txBuffer.command=command;
		send();
	}
	
	/**
	 * The instrument ID stays on the outgoing message, so later sends that omit it still address
	 * this instrument.
	 */
	public synchronized void send(int command, int instrument_id) throws IOException, MessageException{
		txBuffer.instrumentID=instrument_id;
		send(command);
	}
	
	public synchronized void send(int command,int instrument_id, int sub) throws IOException,MessageException{
		txBuffer.instrumentID=instrument_id;
		txBuffer.subCommand=sub;
		send(command);
	}
	
	//rx only
	public synchronized void receive() throws IOException{
		rxData();
	}
	
	/**
	 * Returns the number of unread bytes available to be read
	 */
	public synchronized int rxAvailable()
	{
		// An IOException is reported as 0 available bytes.
		try {
			return dIn.available();
		} catch (IOException e) {
			return 0;
		}
	}
	
	/**
	 * Skips any unread bytes in the current rx stream to flush
	 * out the buffer
	 */
	public void flushRx()
	{
		int n;
		// Drains only bytes that have already arrived. It repeats because skipBytes may skip fewer
		// bytes than requested.
		while((n=rxAvailable())>0)
		{
			try {
			dIn.skipBytes(n);
			} catch(IOException e){}
		}
	}
	
	//tx only
	public synchronized void reply() throws IOException{
		txData();
	}
	
	/**
	 * The payload is whatever has been written to getOutputStream since the last transmission,
	 * because write recomputes messageSize from the buffer.
	 */
	public synchronized void reply(int command) throws IOException{
		txBuffer.command=command;
		txBuffer.messageSize=0;
		reply();
	}
	
	/**
	 * Appends the error string to the pending payload and sends it with COMMAND_ERROR, which the
	 * peer's send turns into a MessageException.
	 */
	public synchronized void replyError(String err) throws IOException{
		TypeIO t=new TypeIO();
		txBuffer.command=IPCMessage.COMMAND_ERROR;
		t.writeString(err,txBuffer.getOutputStream());
		reply();
	}
	
	public synchronized void replyNoError() throws IOException{
		txBuffer.command=IPCMessage.COMMAND_NO_ERROR;
		txBuffer.messageSize=0;
		reply();
	}
	
	/**
	 * Leaves any server socket open; serverClose closes that separately.
	 */
	public void close() throws IOException{
		connected=false;
		if(dIn!=null) dIn.close();
		if(dOut!=null) dOut.close();
		if(clientSocket!=null)clientSocket.close();
	}
	
	public synchronized long getRxLength(){
		return rxBuffer.messageSize;
	}
	
	public synchronized int getCommand(){
		return rxBuffer.command;
	}
	
	public synchronized int getSubCommand(){
		return rxBuffer.subCommand;
	}
	
	public synchronized void setSubCommand(int cmd){
		txBuffer.subCommand=cmd;
	}
	
	public synchronized void setInstrumentID(int id){
		txBuffer.instrumentID=id;
	}
	
	public synchronized int getInstrumentID(){
		return rxBuffer.instrumentID;
	}
	
	/**
	 * The number of payload bytes buffered for the next transmission.
	 */
	public int getTxSize()	{
		return txBuffer.bufOut.size();
	}
	
	/**
	 * Discards any unsent payload and rewinds the received one.
	 */
	public synchronized void clear(){
		rxBuffer.resetIO();
		txBuffer.resetIO();
	}

	//management of class reference
	private Thread taken=null;
	String takenName=null;
	/**
	 * The owner's nesting depth; 0 means that no thread holds ownership.
	 */
	private int count=0;
	
	/**
	 * Blocks while another thread holds ownership, and lets the owner take it again, raising count
	 * each time. If interrupted while waiting, it returns without taking ownership.
	 */
	public synchronized void take(){
		try{
			Thread curr = Thread.currentThread();
			while ((taken != curr) && (count != 0))
					wait();
			taken = Thread.currentThread();
			takenName=taken.getName();
			count++;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls from threads other than the owner are ignored. Ownership is released when count
	 * reaches 0, so each take needs a matching give.
	 */
	public synchronized void give(){
		if (Thread.currentThread() != taken)
			return;
        count--;
        if (count < 0) {
            count = 0;
        }
        if (count == 0) 
            taken = null;
        // Wakes one waiting thread, which re-checks the ownership condition in take before
        // proceeding.
        notify();
	}
	
}
