import menus.InstrumentPanel;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.SWT;

/**
 * InstrumentPanelFolder is a TabFolder of InstrumentPanel objects. 
 * InstrumentPanels can be added and disposed as necessary.
 */
public class InstrumentPanelFolder {
	/**
	 * Composite to allow a stackable layout for the tab folder and any other controls we want.
	 */
	private Composite composite;
	/**
	 * Tab folder
	 */
	private TabFolder folder;
	/**
	 * SelectionListener for tab folder changes
	 */
	SelectionListener selection = new SelectionListener() {

		public void widgetSelected(SelectionEvent e) {
            // resume the display of the selected panel and pause the others
            for (int i = 0; i < folder.getItemCount();i++) {
            	InstrumentPanel panel = (InstrumentPanel) folder.getItem(i).getData();
            	if (panel != null) {
            		if (folder.getItem(i) == e.item) {
            			// resume display unless data is paused
            			if (!panel.isDataPaused())
            				panel.pauseDisplay(false);
            		} else
            			// pause display of hidden panels
            			panel.pauseDisplay(true);
            	}
            }

		}

		public void widgetDefaultSelected(SelectionEvent e) {
            // resume the display of the selected panel and pause the others
            for (int i = 0; i < folder.getItemCount();i++) {
            	InstrumentPanel panel = (InstrumentPanel) folder.getItem(i).getData();
            	if (panel != null) {
            		if (folder.getItem(i) == e.item) {
            			// resume display unless data is paused
            			if (!panel.isDataPaused())
            				panel.pauseDisplay(false);
            		} else
            			// pause display of hidden panels
            			panel.pauseDisplay(true);
            	}
            }

		}
		
	};
	
	/**
	 * Initialize the instrument panel folder
	 * @param comp Parent composite for folder
	 */
	private void init(Composite comp) {
		composite = comp;
        composite.setLayout(new GridLayout());

		folder = new TabFolder(composite,SWT.BORDER);
        folder.setLayout(new FillLayout());
     	folder.setLayoutData(new GridData(GridData.FILL_BOTH));
		folder.addSelectionListener(selection);
	}
	
	/**
	 * Construct an instrument panel folder within the given composite 
	 * @param comp Parent composite for folder
	 * @param x X size 
	 * @param y Y size
	 */
	public InstrumentPanelFolder(Composite comp,int x, int y) {
		init(comp);
 		composite.setSize(x,y);
	}
	
	/**
	 * Construct an instrument panel folder within the given composite 
	 * @param comp Parent composite for folder
	 */
	public InstrumentPanelFolder(Composite comp) {
		init(comp);
	}
	
	/**
	 * Add a tab for an instrument panel
	 * @param basic true if we want the basic menu
	 * @return new InstrumentPanelTab
	 */
	public InstrumentPanelTab addTab(boolean basic) {
		InstrumentPanelTab tab = new InstrumentPanelTab(folder,basic);
		return tab;
	}

	/**
	 * Add a tab for an instrument group panel
	 * @param name Name of the group
	 * @param basic true if we want the basic menu
	 * @param iid Instrument ID
	 * @return new InstrumentGroupTab
	 */
	public InstrumentGroupTab addGroupTab(String name,boolean basic,int iid) {
		InstrumentGroupTab tab = new InstrumentGroupTab(folder,name,basic,iid);
		return tab;
	}
	
	/**
	 * Dispose the indicated instrument panel tab
	 * @param tab Tab item to dispose
	 */
	public void disposeTab(Object tab) {
		if (tab instanceof InstrumentPanelTab) 
			((InstrumentPanelTab)tab).dispose();
		else 
			((InstrumentGroupTab)tab).dispose();
	}

	/**
	 * Return an instrument panel from folder
	 * @param i Item number for data
	 * @return Instrument panel for item (null if none)
	 */
	public InstrumentPanel getPanel(int i) {
		if (i < folder.getItemCount())
			return (InstrumentPanel) folder.getItem(i).getData();

		return null;
	}
	
	/**
	 * Return number of items in the folder
	 * @return number of tab items in folder
	 */
	public int getCount() {
		return folder.getItemCount();
	}
	
	/**
	 * Dispose all items in the instrument panel 
	 */
	public void dispose() {
		if (!folder.isDisposed()) {
	        while (folder.getItemCount() != 0) {
	        	folder.getItem(0).dispose();
	        }
	        folder.dispose();
		}

	}
	
	/**
	 * Terminate all instruments and dispose their tab items
	 */
	public void terminate() {
		if (!folder.isDisposed()) {
	        while (folder.getItemCount() != 0) {
	        	InstrumentPanel panel = (InstrumentPanel) folder.getItem(0).getData();
	        	panel.terminate();
	        	folder.getItem(0).dispose();
	        }
		}
		
		
	}

}
