/*
 * Receives server messages and dispatches them by command number, feeding a single plot viewer. A
 * configuration message builds or reuses one DataSet per set type, hands the sets to the viewers
 * and redraws them on the UI thread. An error message shows a dialog. A data message fills the
 * matching set and refreshes the viewers unless data is paused. When processing must stop, the
 * viewers are disposed on the UI thread. A display must come from setDisplay or init before
 * messages arrive, since several paths use it.
 */
package viewer;

import comms.SRRMessage;
import comms.TypeIO;

import data.DataBlock;
import data.DataSet;
import data.InstrumentConfig;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;

import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Display;

/**
 * Dataset viewer in which raw data is displayed
 *
 */
public class DataScope{

	/**
	 * Data views being displayed
	 */
	private ArrayList<SetViewer> viewers;

	/**
	 * Latest set header used to read data
	 */
    private DataBlock.SetHeader setHeader;

	Display display;
	/**
	 * Data blocks received
	 */
	DataBlock dataBlock = new DataBlock();
	DataSet[] dataSet = null;
    private boolean pauseDataStatus;
    private String errString;
    Point location;

	/**
	 * The plot is created with dataSet still null; its sets are attached later, when a
	 * configuration message arrives.
	 */
	public DataScope(CoolBar menuBar)
	{
		setHeader = new DataBlock.SetHeader();
		viewers = new ArrayList<SetViewer>();
		viewers.add(new SetPlot(dataSet,menuBar));
		pauseDataStatus = false;
		location = new Point(0,0);
	}

	public void setComposite(Composite cmp)
	{
		// A single viewer gets the composite directly; with several, each gets its own child
		// composite, which the FillLayout places side by side.
		if(viewers.size() != 1)
		{
			cmp.setLayout(new FillLayout());
			for(int i=0;i<viewers.size(); i++)
			{
			   Composite c1 = new Composite(cmp,SWT.NONE);
			   viewers.get(i).setComposite(c1);

			}
		}
		else
		viewers.get(0).setComposite(cmp);
	}

	/**
	 * Set display associated with target
	 * @param display Set display
	 */
	public void setDisplay(Display display) {
		this.display = display;
	}

	/**
	 * Check suitability for viewing as an image
	 * @return  True if OK for viewing as an image
	 */
	public static boolean imageSupported(InstrumentConfig instrument)
	{
		return false;
	}

	/**
	 * Pause or resume incoming data
	 * @param en
	 */
    public void pauseData(boolean en)
    {
    	// The stored flag makes data messages skip viewer updates, and each viewer is also told.
    	pauseDataStatus = en;
    	for(int i = 0; i < viewers.size(); i++)
		    viewers.get(i).pauseData(en);
    }


    public void loadDefaults(String viewerNode)
    {
    	if(viewers != null)
    	{
    	    for(int i = 0; i < viewers.size(); i++)
		       viewers.get(i).loadDefaults(viewerNode);
    	}
    }

	/**
	 * Initial processing for this mode
	 * @return True if all viewer composites are usable
	 */
	public boolean init()
	{
		for(int i = 0; i < viewers.size(); i++)
		{
			// Returns at the first viewer without a live composite, so display stays unset in that
			// case.
			if(viewers.get(i).getComposite() == null) return false;
			if(viewers.get(i).getComposite().isDisposed()) return false;
		}
		// Falls back to the calling thread's display, which is null unless init runs on a UI
		// thread.
		if(display == null)  display = Display.getCurrent();
		return true;
	}

	/**
	 * Virtual function added to each viewer to process events
	 * @param command Command ID
	 * @return True if OK
	 */
	public boolean processEvent(int command){return true;};

	/**
	 * Display error message
	 * @param s
	 */
	public void displayError(String s)
	{
		// The text is kept in a field so the runnable on the UI thread can read it; with no
		// display set it is only stored.
		errString = s;
		if(display == null) return;
    	display.syncExec(new Runnable(){
        	public void run(){
        		// Only the first viewer's composite decides whether a dialog can be shown; once it
        		// is disposed the text goes to standard output.
        		if(viewers.get(0).getComposite().isDisposed())
        		{
        			System.out.println(errString);
        		}
        		else
    		       UIWidgets.displayError(errString);
        	}
        });
	}

    /**
     * Set location of data display on screen
     * @param x
     * @param y
     */
    public void setLocation(int x, int y)
    {
    	location.x = x;
    	location.y = y;
    }

    //	 *****  process SRR message
	public boolean messageProcess(SRRMessage message)
	{
		// Set false by a close command, an IO failure or a rejected processEvent; false both tells
		// the caller to stop and disposes the viewers below.
		boolean go = true;
		TypeIO typeIO = new TypeIO();
		try{
			int command = message.getCommand();
			switch(command){
			case 1:   // configuration
				dataBlock.read(message.getInputStream());

				// Sets are rebuilt only when none exist or the number of set types changes; for
				// example, 3 set types followed again by 3 keeps the same DataSet objects, which
				// are then only reconfigured.
				if( dataSet == null ||
					dataSet.length != dataBlock.nSetTypes
				  ){
					dataSet = new DataSet[dataBlock.nSetTypes];
					for(int i=0; i < dataSet.length; i++){
						dataSet[i] = new DataSet(dataBlock.sets[i],250);
				   	}
					for (int i = 0; i < viewers.size(); i++ )
					{
						viewers.get(i).clearSets();
						viewers.get(i).addSets(dataSet);
					}
				}
				if(!display.isDisposed())
				{
					boolean reconfigure = false;
					// Every set is reconfigured even after one reports a change; the flag records
					// whether any did.
					for(int i=0; i < dataSet.length; i++){
						if (dataSet[i].reconfigure(dataBlock.sets[i])) reconfigure = true;
   			        }

					for(int k = 0; k < viewers.size(); k++)
			        {
						// Final copies are captured by the runnable; syncExec waits for each
						// viewer to redraw before the next one starts.
						final boolean r = reconfigure;
				    	final SetViewer v = viewers.get(k);
				    	display.syncExec(new Runnable(){
				        	public void run(){
				        		if(r) v.reconfigure();
					    		v.display(dataBlock.instrumentName+" Data Display",true);
				        		v.updateAll();
				        	}
				        });
			        }
				}
				break;

			case 11:   // Error from server
				String s = null;
				// The whole received length of the message is read as the error text.
				s = typeIO.readString((int)message.getRxLength(), message.getInputStream());
				displayError(s);
                break;
            case 17:  //  data set
            	try{
       			 	setHeader.read(message.getInputStream());
       			 	// Headers arriving before any configuration, or naming a set type outside the
       			 	// array, are dropped without reading the data body.
       			 	if(dataSet == null || setHeader.setType < 0 ||
       			 	   setHeader.setType >= dataSet.length) break;
       			 	// A clone is stored because setHeader is reused for every later data message.
       			 	dataSet[setHeader.setType].setHeader = (DataBlock.SetHeader)setHeader.clone();
	       		 	dataSet[setHeader.setType].read(message.getInputStream());
				}
    	   		catch( java.io.IOException e ){
    	   			// A read failure skips the viewer refresh but leaves go true, so processing
    	   			// continues.
    	   			break;
    	   		}

				for(int i=0; i < viewers.size(); i++)
				{
					if(!pauseDataStatus) viewers.get(i).update();
				}
				break;
            case 255: //  close
                go = false;
            	break;
			}
			// Runs for every command, including unrecognised ones; here it always returns true.
			if(! processEvent(command) ) go = false;
		}
		catch(InterruptedIOException ste){
			displayError("Network timeout on data socket.");
			go = false;
		}
		catch(IOException ioe){
			displayError("Network IO error on data socket:  "+ioe.toString()+".");
			go = false;
		}


	   	if(!go && (display != null) && (!display.isDisposed()) )
    	{
       	    // The runnable disposes a copy of the list, so clearing that copy leaves the viewers
       	    // field intact.
       	    final ArrayList<SetViewer> vwr = new ArrayList<SetViewer>();
       	    for(int i = 0; i < viewers.size(); i++) vwr.add(viewers.get(i));
    		Runnable runner = new Runnable() {
    		    @Override
                public void run() {
                	for(int i = 0; i < vwr.size(); i++)
    		    	{
						if(vwr.get(i) != null) vwr.get(i).dispose();
    		    	}
                	vwr.clear();
                }
            };
    		display.syncExec(runner);
    	}
	   	return go;

     }

    public void close()
    {
    }

}
