package fileTransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Used to transfer files from an FTP server.
 *
 */

public class FTPTransfer {
	
    private FTPClient ftp;
	private ArrayList<ServerFiles> files;
	
	// Information about the files to be transferred.
	
	long totalSize;			// Total size of files to be transferred
	long totalTransferred;	// Total transferred
	
    public FTPTransfer(){
    	ftp  = new FTPClient();
    	FTPClientConfig conf = new FTPClientConfig( FTPClientConfig.SYST_UNIX);
    	ftp.configure( conf );
    }
    
    /**
     * Structure for all files on the FTP server (apart from any directories).
     */
    
    protected class ServerFiles {
    	/**
		 * Name of the file as transferred.
		 */
		String name;
		/**
		 * Size of the file prior to transfer.
		 */
		long size;
		/**
		 * Percentage of file transferred.
		 */
		int percentTransferred;
		/**
		 * Flag to indicate this file should be transferred.
		 */
		boolean transfer;
		/**
		 * Constructor.
		 * @param name Name of the file
		 * @param size Size of the file in bytes.
		 */
		public ServerFiles( String name, long size){
    		this.name = name;
    		this.size = size;
    		transfer = true;
    		percentTransferred = 0;
    	}
    }
    
    /**
     * Connect to remote ftp server and perform the login operation.
     * @param server Name of server
     * @param name Login name.
     * @param password Password.
     * @return Error message is not OK otherwise NULL.
     * @throws IOException Thrown if a comms error occurs.
     * @throws SocketException Thrown if there is a socket error on transfer.
     */
    private  String  connectToServer( String server, String name, String  password) throws IOException, SocketException {
    	try	{
	        ftp.connect( server );
	        int reply= ftp.getReplyCode();
	        if (!FTPReply.isPositiveCompletion(reply))  {
	        	if ( ftp.isConnected() )
	        		try { ftp.disconnect(); } catch ( IOException ioe ) {}
	            return "FTP server refused connection.";
	        }
		} catch(SocketException se){
			throw se;
		} catch ( IOException ioe )  {
	      if ( ftp.isConnected() ) {
	        try  {
	          ftp.disconnect();
	        } catch ( IOException f )  {
	        }
	      }
	      throw ioe;
	    }


	    try  {
	      ftp.enterLocalPassiveMode();
	      if (!ftp.login( name, password ) ) {
	        ftp.logout();
	        if ( ftp.isConnected() )
	        	try { ftp.disconnect(); } catch ( IOException ioe ) {}
	        return "Log in failed";
	      }
	      ftp.setFileType(FTP.BINARY_FILE_TYPE);
	      return null;
	    } catch ( FTPConnectionClosedException  e )  {
	      throw new IOException( "Server closed connection." );
	    } catch ( IOException  e )	    {
	      throw e;
	    }
    }
    
    /**
     * Delete the named files. File names may contain wild cards.
     * @param ipaddr
     * @param fileNames
     * @throws IOException
     */
    
    public String deleteDataFiles( String ipaddr, String[] fileNames ) throws IOException {
    	String res = connectToServer( ipaddr, "ftp","" );		// anonymous login
    	if ( res != null )
    		throw new IOException( res );
    	
    	try  {
    		for ( int j=0; j<fileNames.length; j++ ) {
    			if ( fileNames[j].contains("*")) {
    				String fname = fileNames[j].replace("*", "");
    				String[] names = ftp.listNames();
    				if ( names == null )
    					throw new IOException( "FTP Reply code "+ ftp.getReplyCode() );
    				for ( int i=0; i<names.length; i++ ) {
    					if ( names[i].contains( fname )|| fname.length()==0) {
    						ftp.deleteFile( names[i] );
    						int reply = ftp.getReplyCode();
    						System.out.println("Reply code for delete "+reply);
    					}
    				}
    			} else {
    				ftp.deleteFile( fileNames[j] );
    			}
    		}
    		ftp.logout();
    		return null;
    	} catch ( FTPConnectionClosedException  e )  {
    		throw new IOException( "Server closed connection." );
    	} catch ( IOException  e ) {
    		throw e;
    	} finally  {
    		if ( ftp.isConnected() )
    			try { ftp.disconnect(); } catch ( IOException  f ) {}
    	}
    }
    
	/**
	 * Mark only the files whose names contain the match string for transfer.
	 * @param match String used to indicate files to transfer.
	 */
	public synchronized void transferMatch( String match ) {
		totalSize = 0;
		if ( files == null)
			return;
		ServerFiles fs;
		for ( int i=0; i<files.size(); i++ ) {
			fs = files.get( i );
			fs.transfer = fs.name.contains( match );
			if ( fs.transfer )
				totalSize+= fs.size;
		}
	}
    
    /**
     * Return total number of bytes to transfer
     * @return number of bytes.
     */
    
    public synchronized long getTotal() {
    	return totalSize;
    }

    /**
     * Return total number of bytes transferred
     * @return number of bytes.
     */
    
    public synchronized long getTotalTransferred() {
    	return totalTransferred;
    }
    
    public synchronized void setTotal( long s ) {
    	totalSize = s;
    }
    
    public synchronized void setTotalTransferred( long s ) {
    	totalTransferred = s;
    }
     
    /**
     * Gets the information about the files on the FTP Server.
     * @return Total size in bytes of all files to be transferred.
     * @throws IOException Thrown if a comms error occurs.
     */
    public synchronized long getFileInformation() throws IOException {
    	FTPFile[] ftpfiles = ftp.listFiles();
    	if ( files == null )
    		files = new ArrayList<ServerFiles>();
    	else if ( files.size()>0 )
    		files.clear();
    	totalSize = 0;
    	for ( int i=0; i<ftpfiles.length; i++  ) {
    		if ( ftpfiles[i].isFile() ) {
    			ServerFiles f = new ServerFiles( ftpfiles[i].getName(),ftpfiles[i].getSize());
    			files.add( f );
    			totalSize += ftpfiles[i].getSize();
    		}
    	}
    	return totalSize;
    }

      private byte[]  buffer = new byte[ 80*1024];

      volatile boolean  cancel;
      
      public TransferThread thread;   
      
      /**
       * 
       * @param server Name of the server
       * @param name user name to login with
       * @param password password to use.
       * @return null or error message.
       * @throws IOException
       */
      public  String  openForTransfer( String  server, String  name, String password) throws IOException {
    	String res = connectToServer( server, name, password );
    	if ( res != null )
    		throw new IOException("FTP Open Transfer Error :"+res);
    	getFileInformation();
    	return null;
      }
    
      public void  close() {
    	try  {
    		if ( ftp != null )
    			ftp.logout();
        } catch ( FTPConnectionClosedException  e )  {
        	if ( ftp.isConnected() )  {
        		try  {
        			ftp.disconnect();
        		} catch ( IOException  f )  {}
        	}
      	} catch ( IOException  e )  {
      		if ( ftp.isConnected() )  {
      			try  {
      				ftp.disconnect();
      			} catch ( IOException  f )  {}
      		}
      	} finally	{
      		if ( ftp.isConnected() )  	      {
	        	try  {
	          		ftp.disconnect();
	        	} catch ( IOException  f ) {}
      		}
      	}
      }
      
      public void cancelTransfer() {
    	  cancel = true;
    	  if (thread!=null) {
    		  while ( !thread.complete ) {
    			  try { Thread.sleep(100); 
    			  } catch ( InterruptedException ignore ) {}
    		  }
    	  }
      }
      
      public String  getAllFiles ( String  toDir ) {
    	String  ftpFile = null;
        String  fname = null;
        setTotalTransferred( 0 );
        cancel = false;
        for ( int i=0; i<files.size(); i++) {
       		ServerFiles fs = files.get(i);
        	ftpFile = fs.name;
          FileOutputStream out = null;
          InputStream in = null;
          if ( ftpFile.length() > 1 && fs.size>0 && fs.transfer ) {
	          try  {
		            fname = toDir + File.separator+ftpFile;
		            if ( !isPlainFileName( ftpFile ) )
		            	throw new IOException( "Invalid file name from server" );
		            
		            in = ftp.retrieveFileStream( ftpFile );
		            if(in == null) {
		        	    int reply = ftp.getReplyCode();
		                IOException ex = new IOException( "FTP Reply code "+ reply);
		               throw ex;
		            }
		            out = new FileOutputStream(fname);
		        	int bytes;
		        	while (( bytes = in.read(buffer) ) >= 0   && !cancel ) {
		        		out.write(buffer, 0, bytes);
		        		setTotalTransferred( getTotalTransferred() + bytes );
	                
		        	}
	                out.close();
	                in.close();
	                // a server that ends the transfer early says so only in its reply
	                if ( !ftp.completePendingCommand() && !cancel )
	                	throw new IOException( "FTP Reply code "+ ftp.getReplyCode() );
	          } catch ( Exception  e )  {
	        		try {
	        			if ( out != null )
	        				out.close();
	        			if ( in != null)
	        				in.close();
	        		} catch (IOException ior) {}
	        		close();
	        		return "Error during file transfer of "+ftpFile+" to "+fname+" : "+e.getMessage();
	          }
	          if ( cancel ) 
	        	  break;
          }
        }
        if (ftp != null)
        	close(); 		// finish and make sure files are closed
        if ( cancel )
        	return "File transfer cancelled";
        return null;
      }
      
      private static boolean isPlainFileName( String name ) {
    	  return !( name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
    			  || name.indexOf(':') >= 0 || name.equals(".") || name.equals("..") );
      }
      
      // Run file transfer in a thread.
      
      public class TransferThread extends Thread {
    	  String 	dir;
    	  String	err;
    	  volatile boolean	complete;
    	  public TransferThread( String toDir ) {
    		  dir = toDir;
    		  setName("FTPTransfer");
    	  }
    	  
    	  public boolean isComplete() { 
    		  return complete; 
    	  }
    	  
    	  public void run() {
    		  complete = false;
    		  err = getAllFiles( dir );
    		  complete = true;
    	  }
    	  
      }
      
      public void createTransferThread( String dir ) {
    	  thread = new TransferThread( dir );
    	  thread.start();
      }
      
      public boolean transferComplete() {
    	  if ( thread == null )
    		  return true;
    	  return thread.complete;
      }

      public String transferError() {
    	  if ( thread == null )
    		  return null;
    	  return thread.err;
      }
}
