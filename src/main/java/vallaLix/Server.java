package vallaLix;

import comms.SRRMessage;
import comms.TypeIO;

import data.AttachDescriptor;
import data.StatusData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import menus.InstrumentPanel;
import menus.Monitor;

import org.eclipse.swt.widgets.Display;

public abstract class Server {
	final static int controlPort = 10203;			//Port on which server listens for control requests, attempts
													//up to 5 ports on failure
	
	int portUsed;
	SRRMessage message = new SRRMessage();			//message used to accept incoming connections
	
	//list of control threads (one for each connection), sorted by time started: the first is the oldest
	ArrayList <ControlThread> controlThreads;			
	protected ArrayList <InstrumentPanel> panels;
	Display display;
	AcceptThread acceptThread;
	

	public abstract void getPanels();
	
	public int getPortUsed(){
		return portUsed;
	}
	
	/**
	 * Subclass of Monitor for an instrument panel, needed to always remove
	 * the InstrumentPanel from the server's list of instrument panels
	 *
	 */
	public class InstrumentMonitor extends Monitor{
		public InstrumentMonitor(InstrumentPanel panel){
			super(panel);
		}
		
		public void delete(){
			super.delete();
			panels.remove(panel);
		}
		
		@Override
		public void updateStatus(StatusData statusData){
		}
		
		@Override
		public void stopped(String err){
		}
		
	}
	
	/**
	 * Thread to handle a single control interface connection: there will
	 * be one of these threads alive for each control connection to this server.
	 * When this thread stops a control connection is terminated.
	 */
	public class ControlThread extends Thread{
		String name;
		SRRMessage message;									//Message for this connection
		public boolean running;								//Is thread running
		String errString;	
		
		
		public ControlThread(SRRMessage omess)
		{
			message=omess;
			errString=null;
		}
		
		public void close(){
			try {
				message.close();
			} catch (IOException e) {
			}
		}
		
		public synchronized void run(){
			try {						
				message.receive();
				message.reply(12);				//acknowledge the connection
			} catch (IOException e2){
				//Ignore it: this is thrown when we close the connections
				return;			
			}	
			
			//persistent connection: we keep reading messages
			running=true;
			name="ControlInterfaceThread"+message.getClientIP();
			setName(name);
			message.clear();			
			while(running){
				TypeIO tio=new TypeIO();
				DataOutput dOut = message.getOutputStream();
				DataInput dIn = message.getInputStream();
				try{
					message.receive();		//get a new message
				}catch(SocketTimeoutException e){
					System.out.println("Socket Timeout Exception in Control Interface Thread " + name);
					continue;
				}catch(IOException e){
					if(e instanceof EOFException)
						System.out.println("Socket EOF Exception in Control Interface Thread " + name);					
					else if(e.getMessage() != null)
						System.out.println("Socket IO Exception in Control Interface Thread " + name + " : " + e.getMessage());
					else
						System.out.println("Socket IO Exception in Control Interface Thread " + name);
					running=false;
					continue;
				}
				try {
					InstrumentPanel panel = null;
					boolean resetErr=false;
					if(message.getInstrumentID() > 0){
						for(int i=0;i<panels.size();i++){
							if(message.getInstrumentID() == panels.get(i).getID()){
								panel=panels.get(i);
								break;
							}
						}
					}else{
						panel=null;
					}						
						switch(message.getCommand()){	
							case 1:				//set config
								if(panel == null){
									errString="Unknown instrument (ID =  "+message.getInstrumentID()+")";
									message.replyError(errString);
									continue;
								}
								panel.config.read(dIn);
								panel.displayErrorUI(false);
								errString=panel.setConfiguration();
								panel.displayErrorUI(true);
								if(errString == null){
									message.replyNoError();
								}else{
									message.replyError(errString);
								}
								continue;
							case 2:				//get config
								if(panel == null){
									errString="Unknown instrument (ID =  "+message.getInstrumentID()+")";
									message.replyError(errString);
									continue;
								}
								panel.config.write(dOut);
								message.replyNoError();
								continue;
							case 19:			//shutdown
								if(message.getInstrumentID() > 0){
									if(panel == null){
										errString="Unknown instrument (ID =  "+message.getInstrumentID()+")";
										message.replyError(errString);
										continue;
									}
									InstrumentPanel p2 = panel;
									display.syncExec(new Runnable(){
										public void run(){
											p2.disconnect();
											getPanels();
										}
									});	
									message.replyNoError();
								}else{
									running=false;
								}
								continue;
							case 4:				//clear
								resetErr=true;
								//and fall through to the get to reply with the current error status
							case 3:				//get status
								break;
							case 5:				//execute
								if(panel != null){
									InstrumentPanel p2 = panel;
									display.syncExec(new Runnable(){
										public void run(){
											p2.displayErrorUI(false);
											p2.doRecordData(true);
											p2.setupCollection();
											p2.displayErrorUI(true);
										}
									});
									String err=panel.getError(true);
									if(err == null){
										message.replyNoError();
									}else{
										message.replyError(err);
									}
								}else{
									errString="Unknown instrument (ID =  "+message.getInstrumentID()+")";
									message.replyError(errString);
								}
								continue;
							case 7:				//stop
								if(panel != null){
									InstrumentPanel p2=panel;
									display.syncExec(new Runnable(){
										public void run(){
											p2.displayErrorUI(false);
											p2.stopCollection();
											p2.displayErrorUI(true);
										}
									});
									String err=panel.getError(true);
									if(err == null){
										message.replyNoError();
									}else{
										message.replyError(err);
									}
								}else{
									errString="Unknown instrument (ID =  "+message.getInstrumentID()+")";
									message.replyError(errString);
								}
								continue;
							case 6:				//start, recording when the sub command is 5
								if(panel != null){
									InstrumentPanel p2=panel;
									display.syncExec(new Runnable(){
										public void run(){
											p2.displayErrorUI(false);
											p2.doRecordData(true);
											if(message.getSubCommand() == 5)
												p2.doStartAcquisition(true);
											else
												p2.doStartAcquisition(false);
											p2.displayErrorUI(true);
										}
									});
									String err=panel.getError(true);
									if(err == null){
										message.replyNoError();
									}else{
										message.replyError(err);
									}
								}else{
									errString="Unknown instrument (ID =  "+message.getInstrumentID()+")";
									message.replyError(errString);
								}
								continue;
							case 21:			//list instruments
								display.syncExec(new Runnable(){
									public void run(){
										getPanels();
									}
								});
								tio.writeInt(panels.size(), dOut);
								for(int i=0;i<panels.size();i++){
									tio.writeInt(panels.get(i).getID(), dOut);
									tio.writeString(panels.get(i).getAttachDescriptor().name, dOut);
									tio.writeString(panels.get(i).type(), dOut);
									tio.writeString(panels.get(i).config.getTypeName(), dOut);
								}
								message.replyNoError();
								continue;
							case 15:			//attach instrument
							if(message.getInstrumentID() > 0){
								AttachDescriptor.tAttachDescriptor instrument=new AttachDescriptor.tAttachDescriptor();
								instrument.read(message.getInputStream());
								String err=attachInstrument(instrument);
								if(err == null)
									message.replyNoError();
								else
									message.replyError(err);								
								//refresh the list of panels
								display.syncExec(new Runnable(){
									public void run(){
										getPanels();
									}
								});
							}else{
								message.replyError("Invalid instrument ID");
							}
							continue;
							case 8:				//get current status
								if(panel != null){
									InstrumentPanel p2=panel;
									display.syncExec(new Runnable(){
										public void run(){
											try{
												tio.writeBoolean(p2.isCollectionStarted(), dOut);
												tio.writeInt(p2.statusGroup.getNLights(), dOut);
												for(int j=0;j<p2.statusGroup.getNLights();j++){
													int col=p2.statusGroup.getLightColorInt(j);
													String text=p2.statusGroup.getLightText(j);
													tio.writeInt(col, dOut);
													tio.writeInt(p2.statusGroup.getLightLevel(j), dOut);
													tio.writeString(text, dOut);										
												}
											}catch(IOException e){
												
											}
										}
									});
									message.replyNoError();
								}else{
									errString="Unknown instrument (ID =  "+message.getInstrumentID()+")";
									message.replyError(errString);
								}
								continue;
							default:			//invalid command
								message.replyError("Invalid command");
								continue;
						}
						if(errString != null){							//error exists: return it with status
							tio.writeString(errString, dOut);
						}							
						message.replyNoError();
						if(resetErr){
							errString=null;
							resetErr=false;
						}
				}catch(IOException e){
					try {
						message.replyError(e.getMessage());
					} catch (IOException e1) {
						running=false;
					}
				}
			}			
			try {
				message.close();
			} catch (IOException e) {
			}
			System.out.println("Control Interface Thread "+name+" terminated");	
			controlThreads.remove(this);
		}
	}
	
	/**
	 * Thread to perform server accept
	 *
	 */
	public class AcceptThread extends Thread{
		public boolean running;

		public void run(){
			running=true;
			setName("ControlInterfaceAcceptThread");
			while(running){
				try {
					message.serverAccept();									//wait until a connection arrives
					ControlThread ithread=new ControlThread((SRRMessage)message.clone());
					ithread.setPriority(Thread.MAX_PRIORITY);				//Run these threads at a higher priority 
					controlThreads.add(ithread);							//Add to collection of running threads
					message.clear();										//clear message for future connections
					ithread.start();								//Start the thread to handle this command
				} catch (SocketTimeoutException e) {
				} catch (EOFException e) {
				}catch(Exception e){
					try {
						message.close();
					} catch (IOException e1) {
					}
					return;
				}
			}
		}
	}

	
	/**
	 * Create a server
	 * @param display Display on which UI commands are run
	 */
	public Server(Display display){
		this.display=display;
		controlThreads=new ArrayList <ControlThread>();			
		panels=new ArrayList <InstrumentPanel> ();
	}
	
	/**
	 * Create the server, listening on a default port
	 * @param q Maximum queue depth
	 * @param bind Process only requests to this address (or null for any)
	 * @throws IOException if the server could not be created
	 */
	public void createServer(int q, InetAddress bind) throws IOException{
		portUsed=controlPort;
		IOException ex=null;
		//Try to create the control interface server on controlPort
		//If this fails, increment the port and try again until 5 attempts have been made
		//try with ports controlPort, controlPort+1, controlPort+2, etc.
		for(int i=0;i<5;i++){
			portUsed=controlPort+i;
			try {
				if(bind==null){
					message.serverCreate(portUsed,q);
				}else{
					message.serverCreate(portUsed, q, bind);
				}
				acceptThread=new AcceptThread();					//create the server and start accept thread
				acceptThread.start();
				return;
			} catch (IOException e) {
				ex=e;
			}
		}
		throw(ex);
	}

	/**
	 * Create the server, listening on a default port on all network interfaces
	 * @param queue Maximum queue depth
	 * @throws IOException if the server could not be created
	 */
	public void createServer(int queue) throws IOException{
		createServer(queue,null);
	}
	

	/**
	 * Wake up a thread waiting on this server
	 */
	public synchronized void continueRunning(){
		notify();
	}
	
	
	/**
	 * Stop accepting connections and close all control connections
	 */
	public void close(){
		acceptThread.running=false;
		continueRunning();
		try {
			message.serverClose();
		} catch (IOException e) {
		}
		System.out.println("Control Interface threads closed");		
		for(int i=0;i<controlThreads.size();i++){
			controlThreads.get(i).running=false;
			controlThreads.get(i).close();
		}
		
		controlThreads.clear();
	}
	
	/**
	 * Attempt to attach an instrument
	 * @param desc Instrument description
	 * @return Error string (or null for success)
	 */
	public String attachInstrument(AttachDescriptor.tAttachDescriptor desc){
		return("Instrument creation disabled");
    }
}
