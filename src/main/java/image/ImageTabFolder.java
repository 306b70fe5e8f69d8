/*
 * Lays out a TabFolder holding one ImageTab per added image and tracks which tab is active, so
 * only that tab is activated and drawn. A selection event is matched back to its tab index by
 * comparing TabItems and passed to activateEntry, which deactivates the old tab before activating
 * the new one. The first tab added becomes active; until then activate, deactivate and
 * activateEntry do nothing. The Display constructor builds its own Shell, which dispose then also
 * disposes.
 */
package image;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/** A tab folder with an ImageComposite for each tab **/


public class ImageTabFolder  {
	
	private Composite composite;
	private TabFolder folder;
	private ArrayList<ImageTab> tabs;
	private ImageTab activeTab;
	private int activeEntry;
	private boolean ownsShell;
	
	public int getActiveEntry() {return(activeEntry);}
	
	/**
	 * An index past the end falls back to the first tab, so with three tabs a request for 5
	 * selects tab 0.
	 */
	public void activateEntry(int i) {
		if(activeTab == null) return;
		if (i>=tabs.size()) i=0;
		activeTab.deactivate();
		folder.setSelection(i);
		activeTab = tabs.get(i);
		activeTab.activate();
		activeEntry=i;
	}
	
	/**
	 * Both callbacks find the tab whose TabItem is the event item, by identity, and activate it.
	 */
	SelectionListener selection = new SelectionListener() {

		@Override
		public void widgetDefaultSelected(SelectionEvent event) {
			/* The event item is the selected tab */
			int i;
			for(i=0; i<tabs.size(); i++) {
				if(tabs.get(i).getItem() == event.item) {
					activateEntry(i);
				}
			}
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			int i;
			for(i=0; i<tabs.size(); i++) {
				if(tabs.get(i).getItem() == event.item) {
					activateEntry(i);
				}
			}
		}			
	};
	
	/**
	 * Must run before anything touches composite or tabs; the folder fills the parent's grid cell
	 * and each tab fills the folder.
	 */
	private void init(Composite comp) {
		this.composite = comp;
		this.composite.setLayout(new GridLayout());
		this.folder = new TabFolder(composite, SWT.BORDER);
		tabs= new ArrayList<ImageTab>();
		folder.setSize(composite.getClientArea().width, composite.getClientArea().height);
		//Always want to fill the whole area of the folder, as image size may be flexible
		FillLayout fl = new FillLayout();
		folder.setLayout(fl);
		GridData data = new GridData(GridData.FILL_BOTH);
		folder.setLayoutData(data);	
		folder.addSelectionListener(selection);
	}

	public ImageTabFolder(Composite comp, int x, int y)  {
		init(comp);
	    composite.setSize(x,y);
	}
	
	public ImageTabFolder(Display d, int x, int y)  {
		init(new Shell(d));
		ownsShell = true;
		activeEntry=0;
		composite.setSize(x,y);
	}
	
	public ImageTabFolder(Shell s, int x, int y)  {
		init(s);
	    composite.setSize(x, y);
	}
	
	public ImageTabFolder(Composite comp)  {
		init(comp);
	}

	public void activate() {
		if(activeTab == null || folder == null) return;
		activeTab.activate();
		folder.addSelectionListener(selection);
	}
	
	/**
	 * The listener is removed while inactive, so tab clicks no longer change the active tab until
	 * activate adds it back.
	 */
	public void deactivate() {
		if(activeTab == null || folder == null) return;
		activeTab.deactivate();
		if (!folder.isDisposed()) folder.removeSelectionListener(selection);
	}
	
	public Composite getComposite() { return(composite);}
	
	public void addTab(String name, DataImage image) {
		ImageTab tab = new ImageTab(folder, name, image);
		if(activeTab == null)  activeTab=tab;
		tabs.add(tab);
	}
	
	/**
	 * Returns the image of the first tab with a matching name, or null; name must not be null.
	 */
	public DataImage getImage(String name) {

		for(int i=0; i<tabs.size(); i++) {
			if(name.equals(tabs.get(i).getName())) return(tabs.get(i).getImage());
		}
		return(null);
	}
	
	public DataImage getImage() {
		return(tabs.get(activeEntry).getImage());
	}
	
	
	public int getNumTabs() {return(tabs.size());}
	
	
	public void drawAll() {
		if(activeTab != null) activeTab.drawAll();
	}
	
	/**
	 * Always disposes and removes the front tab, so the list empties in order.
	 */
	public void dispose() {
		if (!folder.isDisposed()) {
			int count = tabs.size();
			for(int i=0; i<count; i++) {
				tabs.get(0).dispose();
				tabs.remove(0);
			}
			folder.dispose();
		}
		if (ownsShell && !composite.isDisposed()) composite.dispose();
		activeTab = null;
	}
}
