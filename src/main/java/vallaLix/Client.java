/*
 * Drives a remote instrument server over one shared SRRMessage channel. connect opens a TCP link,
 * optionally through an SSH port forward, and sends a greeting. getSystemInformation then rebuilds
 * the Panel list, refreshes each panel's status and reads its configuration. Each Panel sends
 * numbered commands tagged with its id to get status, read or write configuration, prepare, start,
 * stop or remove. Every exchange clears the message between take() and give(). Errors come back as
 * returned strings, and most are also kept in errString for getError.
 */
package vallaLix;

import client.VectrinoII.VectrinoIIRemoteConfiguration;
import client.ad2cp.AD2CPRemoteConfiguration;

import com.jcraft.jsch.JSchException;

import comms.SRRMessage;
import comms.TypeIO;

import data.AttachDescriptor;

import java.io.DataInput;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class Client {
	/**
	 * One channel shared by the Client and every Panel. Each exchange clears it, writes any
	 * payload, sends, then reads the reply from its input stream. take() is called again while
	 * already taken (connect, then getSystemInformation, then updateStatus), so any change to its
	 * locking must keep that nesting working.
	 */
	private SRRMessage message;
	private boolean connected;
	private TypeIO tio;
	/**
	 * Also written by Panel code: sendCommand, getConfiguration, setConfiguration and updateStatus
	 * assign this outer field. stop, prepareStart, start and remove return their result through a
	 * local variable of the same name.
	 */
	private String errString;
	private ExportConsole exp;
	/**
	 * In milliseconds. connect applies it to the channel only when it is above 1000.
	 */
	private int timeout=10000;
		
	/**
	 * Indexed by the status colour code: 0 gives WHITE, 7 gives BLACK.
	 */
	final String [] colourString={
		"WHITE",
		"RED",
		"ORANGE",
		"YELLOW",
		"GREEN",
		"BLUE",
		"VIOLET",
		"BLACK"};
	/**
	 * Indexed by the status level code, from 0 (Information) to 4.
	 */
	public final String [] levelString={
		"Information",
		"Warning",
		"Error",
		"Fatal",
		"Confguration"};

	// ---------Status ------------------------------
	public class Status 
	{	int colour;
	    String text;
	    int level;
	    /**
	     * Codes past the end of the table are shown as text, so colour 9 gives "Unknown 9".
	     */
	    public String getColour(){if(colour<colourString.length) return colourString[colour]; else return "Unknown "+colour;}
	    public String getText(){return text;}
	    public String getLevel(){if(level<levelString.length) return levelString[level]; else return "Unknown "+level;}
	    public String statusString(){
	    	// For example, level 1 with colour 2 and text "low battery" gives "Warning: ORANGE:
	    	// low battery".
	    	return getLevel()+": "+getColour()+": "+ text;
	    }
	}

	
	// ----------------Panel --------------
	public class Panel 
	{	
		private String name;
		private String panelType;
		private String type;
		/**
		 * Server-side panel number sent with every command. It stays -1 until getSystemInformation
		 * reads it.
		 */
		private int id;
		private Status[] statusBlocks=null;
		private boolean collecting;
		/**
		 * Created by the first successful getConfiguration and refilled in place afterwards, so
		 * objects already handed out by the retrieve methods see later reads.
		 */
		private BaseConfiguration remoteConfig=null;
		/**
		 * True only between a successful prepareStart and the next start.
		 */
		private boolean prepared;
		
		public Panel()
		{id=-1; collecting=false; panelType=null; name=null; type=null;
		}
		
		public String getName(){return name;}
		public boolean isCollecting(){return collecting;}
		public String getPanelType(){return panelType;}
		public String getType(){return type;}
		public Status getStatusBlock(int blk)
		{if(blk<=0 || statusBlocks==null || blk>statusBlocks.length) return null;
		 else
		 return statusBlocks[blk-1];
		}
		/**
		 * Sends a bare command for this panel. Returns null on success, or the exception message,
		 * which is also left in the Client's errString.
		 */
		private String sendCommand(int command)
		{
			errString=null;
			try {	message.send(command,id);} 
			catch (IOException e) {errString=e.getMessage();	} 
			catch (SRRMessage.MessageException e) {errString=e.getMessage();}
			return errString;
		}
		
		/**
		 * Returns null when no configuration has been read yet or the panel holds another
		 * instrument type.
		 */
		public AD2CPRemoteConfiguration retrieveAD2CPConfiguration()
		{if(remoteConfig instanceof AD2CPRemoteConfiguration)
			return (AD2CPRemoteConfiguration)remoteConfig;
		else
			return null;
		}
		public VectrinoIIRemoteConfiguration retrieveVectrinoIIConfiguration()
		{if(remoteConfig instanceof VectrinoIIRemoteConfiguration)
			return (VectrinoIIRemoteConfiguration)remoteConfig;
		else
			return null;
		}
		public String getConfiguration(){
			
			  message.take();  				
			  message.clear();
			  // The reply to the send is read from the message's input stream below. This only
			  // runs when the send reported no error.
			  errString=sendCommand( 2 );  // Get configuration
		      if(errString==null)
		      {try 
		         {if(this.remoteConfig==null)
		            remoteConfig=BaseConfiguration.readUnknown(message.getInputStream());
		          else 
		            remoteConfig.read(message.getInputStream());
		         } catch (IOException e) {errString="IO Error: "+e.getMessage();}
		      }
			message.give();
			return errString;
		}
		public String setConfiguration()
		{if(remoteConfig==null)
		    {errString="Configuration of this instrument type is not supported";
		      return errString;
		    }
		  message.take();  				    
		  try {
		      message.clear();
		      // The configuration is serialised into the message before the command goes out, so
		      // it travels as that command's payload.
		      remoteConfig.write(message.getOutputStream());
		      errString=sendCommand( 1 );  // Set configuration
		   } catch (IOException e) {errString="IO Error: "+e.getMessage();	} 
		   message.give();
		  
		  // getConfiguration overwrites errString, so the set error is saved first. A set failure
		  // therefore wins over a read-back failure, and a read-back failure is still reported
		  // when the set succeeded.
		  String setErr=errString;
		  // Runs after give(), taking the channel again itself. It refreshes remoteConfig even
		  // when the set failed.
		  getConfiguration();  // Read back configuration from instrument  
		  if(setErr!=null) errString=setErr;
		  return errString;
		}
		
		public String updateStatus(){
			int nb;
			message.take();  				
			message.clear();
			errString=null;
			try {
				
				message.send(8, id);  // Get status
				
				DataInput in = message.getInputStream();
				// Reply layout: a collecting flag, a block count, then colour, level and text for
				// each block.
				collecting=tio.readBoolean(in);
				nb = tio.readInt(in);
				if(nb<0)
					throw new IOException("Invalid status block count "+nb);
				// Objects are reused only when the count is unchanged (3 before, 3 now), so Status
				// references from getStatusBlock keep updating. With 2 before and 3 now, all three
				// are new objects.
				boolean reuse = statusBlocks!=null && statusBlocks.length==nb;
				ArrayList<Status> blocks = new ArrayList<Status>();
				
				for(int b=0; b<nb; b++)
				{Status blk = reuse ? statusBlocks[b] : null;
				 if(blk==null) 
				  	blk=new Status();
				 blk.colour=tio.readInt(in);
		         blk.level=tio.readInt(in);
		         blk.text= tio.readString(in);
		         blocks.add(blk);
				}
				// Assigned only after every block has been read, so an IO error partway through
				// keeps the previous array.
				statusBlocks=blocks.toArray(new Status[blocks.size()]);
				
			} catch (IOException e) {errString = "IO Error "+e.getMessage();}
			catch (SRRMessage.MessageException e) {errString = "Error "+e.getMessage();}
			message.give();
			return errString;
		}
		
		public String stop(){
			
			message.take();  				
			message.clear();
			String errString=sendCommand(7);
			message.give();
			return errString;
		}
		
		public String prepareStart(){
			
			message.take();  				
			message.clear();
			String errString=sendCommand(5);
			// Only a successful send marks the panel as prepared.
			prepared=errString==null;
			message.give();
			return errString;
		}
		
		public String start(){
			message.take();  				
			message.clear();
			// The subcommand is 5 (prepareStart's command number) unless prepareStart succeeded,
			// in which case it is 6.
			if(prepared==false)
				message.setSubCommand(5);
			else
				message.setSubCommand(6);
			String errString=sendCommand(6);
			message.give();
			// Cleared whatever the outcome, so each prepareStart serves at most one start.
			prepared=false;
			return errString;
		}
		
		public String statusString(){
			
			// Gives an empty string when no status has been read, otherwise one line per block.
			String s="";
			for(int i=0; statusBlocks!=null && i<statusBlocks.length; i++)
			{s+=statusBlocks[i].statusString();
			 s+=System.getProperty("line.separator");
			}
			return s;
		}
		
		/**
		 * Prints each exported field of the wrapped config to the console through ExportConsole.
		 */
		public void printConfiguration()
		{remoteConfig.config.export(exp);  // Print using export to console
		}

		public String remove(){
	    	message.take();  				
			message.clear();
			// Uses the same command number as disconnect, but tagged with this panel's id instead
			// of 0.
			String errString=sendCommand(19);
			message.give();
			return errString;
			
		}

	}
	
    public Panel getPanel(int id)  // Panels are numbered from 1
    {if(id<=0) return null;
     // Converts to a list index, so id 1 returns panels.get(0), and id 3 with two panels returns
     // null.
     id-=1;
     if(id<panels.size()) return panels.get(id);
     else return null;
    }
	
    public int getNumberPanels(){return panels.size();}
	private ArrayList<Panel> panels;

	public Client(){
		panels = new ArrayList<Panel>();
		tio = new TypeIO();
		this.connected=false;
		message = new SRRMessage();
		exp=new ExportConsole();
	}
		
	 /**
	  * Returns the first panel whose name matches exactly, or null.
	  */
	 public Panel getPanel(String name)
	 {for(int i=0; i<panels.size(); i++)
		 if(name.contentEquals(panels.get(i).name)) return panels.get(i);
	  return null;
	 }

		public String updateStatusAll(){
			
			String err=null;
			// Keeps going after a failure so every panel is refreshed. It returns the last error
			// seen: panel 1 failing with "A" and panel 3 with "B" gives "B".
			for(int i=0; i<panels.size(); i++)
				{Panel ins = panels.get(i);
				 
				 String e2=ins.updateStatus();
				 if(e2!=null) err=e2;
				}
			errString=err;
			return err;
		}
		
		public String getConfigurationAll(){
			
			String err=null;
			for(int i=0; i<panels.size(); i++)
				{Panel ins = panels.get(i);				 
				 String e2=ins.getConfiguration();
				 if(e2!=null) err=e2;
				}
			errString=err;
			return err;
		}
		
		public String connect( String host, String pwd ){
			
		 // A timeout of 0 keeps the current timeout.
		 return connect( host,pwd,0);
		}
		
		public String connect( String host ){
			
			 return connect( host,null,0);
			}

		PortForwardingSSH pfssh=null;
		
		/*
		 * Connect to instrument
		 * @param 
		 * 
		 * host- optional input, either a user@host as to connect to a remote computer via SSH or 
		 * simply host name or IP address. If an SSH connection is specified a password must be supplied too.
		 * pwd - if a user@host is supplied as the host this must contain the password for the user and the host name. Else null is fine.
		 * timeoutSec - timeout in seconds, values of 1 or less keep the current timeout
		 */
		public String connect( String host, String pwd, double timeoutSec ){
			errString=null;
		
			// Drops any earlier tunnel so a reconnect does not leave an old SSH session open.
			if(pfssh!=null)
			{
				if(pfssh.session.isConnected())  // Already open disconnect
					pfssh.session.disconnect();				
				pfssh=null;
			}
			String toconnect=host;
			
			if(host.contains("@"))	// If contains an @ assume its a user@host
			{if(pwd==null)
				{errString="A password string must be supplied when a user name is supplied";
				return errString; }
			 try {pfssh=new PortForwardingSSH(host);
				  toconnect="127.0.0.1";  // Instead connect to tunnelled port at 127.0.0.1
			     } catch(Exception e) {return errString="Couldn't create SSH connection"+e.getMessage();}
			}
			
			// For example, 2.5 seconds becomes 2500 ms.
			if(timeoutSec>1.0)
			 timeout=(int)(1000.0*timeoutSec);
				
			connected=false;
			try {
				
				// The old link is closed before reconnecting, with the channel held so no Panel
				// call can interleave.
				message.take();
				message.close();
				message.clear();
    		
	    		int tcpport=10203; // Default TCP port
	    		
	    		if(pfssh!=null)
	    		{
	    		 // Only a timeout above one second is passed to the SSH connect. Otherwise its own
	    		 // default applies.
	    		 if(this.timeout>1000)
	    		 {pfssh.connect(pwd, this.timeout);
	    		 }
	    		 else
	    		 {	
	    		   pfssh.connect(pwd);
	    		 }
	    		 pfssh.forwardSSHConnection(10203);
	    		}
				
				// Client-level messages use instrument ID 0, as disconnect and the panel listing
				// do.
				message.setInstrumentID(0);
				message.clientConnect(toconnect, tcpport, timeout);
				
				if(timeout>1000)
	    		{
				message.setTimeout(timeout);
	    		}
				message.setNoDelay(true);
				message.send(15);  // Hello
				// Set before the panel query, so a failure in getSystemInformation returns an
				// error but leaves isConnected() true.
				connected=true;
				errString=getSystemInformation();
				   
			} catch (UnknownHostException e) {errString="Host "+host+" unknown";} 
			catch (IOException e) {
			    errString="IO error "+e.getMessage();
			    // On failure the SSH session is closed, but pfssh stays set, and the next connect
			    // checks it again.
			    if(pfssh!=null)
			    if(pfssh.session.isConnected()) // If error close connection on Jsch SSH backstop				    	
			           pfssh.session.disconnect();
			} 
			catch (SRRMessage.MessageException e) {errString="Error " +e.getMessage();
			    if(pfssh!=null)
			    if(pfssh.session.isConnected()) // If error close connection on Jsch SSH backstop				    	
			           pfssh.session.disconnect();
			}
			catch (JSchException e) {errString="Error " +e.getMessage();
		    if(pfssh!=null)
		    if(pfssh.session.isConnected()) // If error close connection on Jsch SSH backstop		    	
		          pfssh.session.disconnect();
	       
		    }
			
			
			
			message.give();  
			return errString;
		}
		
		public void setTimeout(double sec){
			
			if(sec<1.0) sec=1.0;  // Minimum of 1 second
			// For example, 0.3 is raised to 1.0 and stored as 1000 ms.
			this.timeout=(int)(sec*1000.0);
			// A live link takes the new value at once. Otherwise it is used at the next connect.
			if(message.isConnected())
				message.setTimeout(timeout);
		}
		
		public double getTimeout(){return (double)timeout/1000.0;}
		
		public void disconnect(){				
			message.take();      
			message.clear();
			message.setInstrumentID( 0 );
			// Failures are ignored so the local state and any tunnel are always torn down, even
			// when the link is already gone.
			try {message.send(19);	
            }	catch (IOException e) { } catch (SRRMessage.MessageException e) {}
			message.give();
			connected=false;	
			// If we created a port fowarded SSH tunnel then 
			if(pfssh!=null)
			{if(pfssh.session.isConnected())  // If connected, disconnect connection
				pfssh.session.disconnect();
			 pfssh=null;  // and destroy object
			}
		}
		public boolean isConnected(){return connected;}
		
		public String getSystemInformation()
		{int i, nins=0;	  
		  
		  message.take();  				
		  message.clear();
		  
		  errString=null;
		  try {
			  DataInput dIn = message.getInputStream();
			  
			  message.send(21,0);  // List panels
			  // Reply layout: a panel count, then id, name, panel type and type for each panel.
			  nins = tio.readInt(dIn);
			  
			  // Replaces the whole list, so Panel objects held by callers no longer receive
			  // updates, and their cached status and configuration are not carried over.
			  panels.clear();
			  for(i=0; i<nins; i++)
				{Panel ins = new Panel();					 
				  ins.id=tio.readInt(dIn);
				  ins.name = tio.readString(dIn);
				  ins.panelType = tio.readString(dIn);
				  ins.type=tio.readString(dIn); 			  
				  panels.add(ins);
				}
			  // Having populated the panel information now update status
			  String statusErr=updateStatusAll();
			  // getConfigurationAll overwrites errString with its own result. The status error is
			  // used only when the configuration pass succeeded.
			  getConfigurationAll();
			  if(errString==null) errString=statusErr;
			} catch (IOException e) 
			 {errString=e.getMessage();
			 } catch (SRRMessage.MessageException e) 
			 {errString=e.getMessage();
			 }
			message.give();
			return errString;
		}
		
		public String attachAD2CP( String address, String name, double timeout ){
			AttachDescriptor.tAttachDescriptor attach = new AttachDescriptor.tAttachDescriptor();
			message.take();
			message.clear();
			message.setInstrumentID(4);  // AD2CP
			errString=null;

			// An empty address sends flag -1, any other address sends flag 0. The port is fixed at
			// 9001.
			if(address.length() == 0)
				attach.flag = -1L;
			else 
				attach.flag = 0L;			
			
			attach.instrumentType = 4;
			attach.name = name;
			attach.port = 9001;
			attach.hostName = address;

			// Checked after take(), so the channel is given back before the early return.
			if(timeout<1.0)
			{message.give();
				return "Minimum timeout is 1.0 seconds";
			}
			attach.timeout=(float)timeout;
			try {
				attach.write(this.message.getOutputStream());
				message.send(15);  // Attach instrument
				errString=getSystemInformation();
				
			} catch (IOException e) { errString=e.getMessage();
			} catch (SRRMessage.MessageException e) { errString=e.getMessage();}

			message.give();
			return errString;
		}
		
		
		public String attachVectrinoII( int port, int speed, String name, double timeout ){
			
			AttachDescriptor.tAttachDescriptor attach = new AttachDescriptor.tAttachDescriptor();
			message.take();
			message.clear();

			message.setInstrumentID(1);  // Vectrino II
			errString=null;

			// A negative port sends flag -1, and 0 or above sends flag 0.
			if(port < 0)
				attach.flag = -1L;
			else 
				attach.flag = 0L;	
			attach.name = name;
			
			// Rounds up to the next supported rate. For example, 100000 becomes 115384, anything
			// at or below 9600 (including negatives) becomes 9600, and anything above 937500
			// becomes 1250000.
			if    (speed <= 9600 )    speed =    9600;
			else if (speed <= 19200)   speed =    19200;
			else if (speed <= 38400)   speed =    38400;
			else if (speed <= 57600)   speed =    57600;
			else if (speed <= 115384)  speed =    115384;
			else if (speed <= 234375)  speed =    234375;
			else if (speed <= 460800)  speed =    460800;
			else if (speed <= 937500)  speed =    937500;
			else                      speed =    1250000;			

			
			attach.desiredSpeed = speed;
			attach.connectSpeed = speed;
			attach.instrumentType = 1;
			attach.timeout = (float)timeout;
			attach.port=port;

			try
			{
				attach.write(this.message.getOutputStream() );
				message.send(15);  // Attach instrument
				errString=getSystemInformation();
				
			} catch (IOException e) { errString=e.getMessage();
			} catch (SRRMessage.MessageException e) { errString=e.getMessage();}

			message.give();
			return errString;
		}
		
		
		public String getError( boolean reset ){			
			// Returns the last error. When reset is true it also clears the error, so the next
			// call returns null until a new failure occurs.
			String s = errString;
			if(reset) errString=null;
			return s;
		}

	}
