import comms.SRRMessage;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import menus.InstrumentPanel;

/**
 * The DataCollectionServer starts a service that receives instrument identification requests from 
 * SRRMessage classes.  Each accepted connection is handled by its own input thread,
 * and the derived class is responsible for registering the instrument with the system.
 * @see SRRMessage
 */
public abstract class DataCollectionServer {
	
	/**
	 * Register the instrument on the given connection with the system.
	 * 
	 * @param omess
	 *            instrument connection
	 * @return Instrument panel for the instrument
	 */
	public abstract InstrumentPanel registerInstrument(SRRMessage omess);


	/**
	 * Set when the instrument is registered (so far)
	 */
	boolean registered;
	
	/**
	 * Returns true if instrument has been registered
	 */
	public synchronized boolean isRegistered() {
			return registered;
	}
	
	/**
	 * Specify that no instruments have been registered
	 */
	public synchronized void clearRegistered() {
		registered = false;					
	}
	/**
	 * Wait for main registration thread to acknowledge that
	 * instrument is registered
	 */
	public synchronized void waitForRegister() {
		try {
		wait();
		} catch (InterruptedException e) {}
	}
	
	/**
	 * Wait for next client
	 */
	public synchronized void waitToContinue() {
		try {
			wait();
		} catch (InterruptedException e) {}
	}
	/**
	 * Notify a waiting thread to continue 
	 */
	public synchronized void continueRunning() {
		notify();
	}

	
	public class AcceptThread extends Thread {
		public boolean running;
		@Override
		public void run() {
			running = true;
			setName("DataConnectionAcceptThread");
			while (running) {
			try {
				message.serverAccept();
				// run the connection off another thread and continue to accept more connections
				InputThread ithread = new InputThread((SRRMessage) message.clone());
				ithread.setPriority(Thread.MAX_PRIORITY);
				inputThreads.add(ithread);
				message.clear();
				ithread.start();
			} catch (SocketTimeoutException e) {
				continue;
			} catch (EOFException e) {
				continue;
			} catch (Exception e) {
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
	 * Message to store incoming connections
	 */
	SRRMessage message = new SRRMessage();
	
	/**
	 * Input threads.  There is currently one active thread per
	 * instrument.
	 */
	ArrayList<InputThread> inputThreads = new ArrayList<InputThread>();

	AcceptThread acceptThread;
	
	/**
	 * Start a new server on port for queue connections
	 * @param port Port to start (if available)
	 * @param queue Maximum queue length
	 * @exception IOException IO error from system
	 */
	public void createServer(int port, int queue) throws IOException {
		message.serverCreate(port,queue);
		acceptThread = new AcceptThread();
		acceptThread.start();
	}
	
	/**
	 * Close the DataCollectionServer server
	 */
	public void close() {
		if (acceptThread != null)
			acceptThread.running = false;
		continueRunning();
		try {
			message.serverClose();
		} catch (IOException e) {
		}
		System.out.println("Input threads closed");
		// close all the connected objects
		for (int i = 0; i < inputThreads.size(); i++) {
			inputThreads.get(i).running = false;
			inputThreads.get(i).close();
		}
		
			
		
	}
	
	public class InputThread extends Thread {
		/**
		 * Unique instrument message to talk to this instrument
		 */
		SRRMessage message;
		
		/**
		 * Instrument panel 
		 */
		InstrumentPanel panel;
		
		/**
		 * Instrument identifier
		 */
		int id;
		
		/**
		 * True while the thread is active
		 */
		public boolean running;
	

		/**
		 * Create an input thread to receive incoming packets from
		 * the instrument.
		 *  
		 * @param omess Instrument communications interface
		 */
		public InputThread(SRRMessage omess) {
			id = omess.getInstrumentID();
			message = omess;
			panel = null;
		}
		
		/**
		 * Disconnect the instrument connection from the thread
		 */
		public void close() {
			try {
			message.close();
			} catch (IOException e) {}
		}

		/**
		 * Get the instrument identifier
		 * @return Internal identifier
		 */
		public int getID() {
			return id;
		}
		
		/**
		 * Run the input thread and collect incoming data from the instrument.  The data
		 * is forwarded to the instrument panel where it is written and displayed.
		 */
		@Override
		public synchronized void run() {
			// register the instrument 
			try {
				// receive registration request from client
				message.receive();
				message.reply(12);
			} catch (IOException e2) {
				return;
			}
			// we can now continue running as there is a live unique message
			running = true;
			// register the connection so our panel is marked correctly
			if (panel == null) {
				panel = registerInstrument(message);
			}
			// we continue once we are registered
			waitToContinue();
			// setup our environment and then start the data collection thread if there is a valid configuration
			if (panel != null && panel.config != null) {
				// skip messages until command 1 arrives
				while (running && message.getCommand() != 1) {
					try {
						message.receive();
					} catch (IOException e) {
						running = false;
					}
				}
				this.setName("DataInputThread"+panel.config.getName());
				// forward the first message to the data scope
				if (!running || !panel.dataScope.messageProcess(message)) {
					running = false;
				}
				// clear receiver for all other messages
				message.clear();
				while (running) {
					try {
						// keep looking for new messages
						message.receive();
					} catch (SocketTimeoutException e) {
						System.out.println("Socket Timeout Exception in Panel Thread "+panel.config.getName());
						continue;
					} catch (IOException e) {
						if (e instanceof EOFException)  {
							System.out.println("Socket EOF Exception in Panel Thread "+panel.config.getName());
							running = false;
						} else {
							if (e.getMessage() != null)
								System.out.println("Socket IO Exception in Panel Thread "+panel.config.getName()+" : "+e.getMessage());
							else 
								System.out.println("Socket IO Exception in Panel Thread "+panel.config.getName());
							// a reset or closed connection fails every later receive too
							if (e instanceof SocketException)
								running = false;
						}
						continue;
					}
					// run the appropriate routine depending on what type of message arrived
					if (panel != null)
						switch (message.getCommand()) {
						case 22:
							// panel has received a status message.  Forward to panel to set status and redisplay
							panel.statusUpdate(message);
							break;
						case 7:
							// data collection has stopped for some reason.  Forward to panel and let them deal with it.
							panel.collectionStopped();
							break;
						// we have some data that has arrived
						case 17:
							// run that data through
							panel.dataScope.messageProcess(message);
							break;
						default:
							// run that data through
							if (!panel.dataScope.messageProcess(message)) {
								System.out.println("Unknown message received in input thread");
							}
							break;
						}
					else
						System.out.println("Null panel in input thread");
				}
				// we are exiting so close the panels
				panel.dataScope.close();
				try {
					message.close();
				} catch (IOException e) {
				}
				System.out.println("Panel Thread "+panel.config.getName()+" terminated");
				// remove myself from the input threads array
				inputThreads.remove(this);
				
			} else {
				try {
					message.close();
				} catch (IOException e) {
				}
			}
		}

	}

}
