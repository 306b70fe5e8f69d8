/*
 * Manages a TabFolder of PlotSashedTab pages and tracks which page is active. Selecting a tab, or
 * calling activateEntry, deactivates the previous tab and activates the new one. The draw methods
 * then reach only the active tab, while pauseData refreshes every tab. The first tab added becomes
 * active. When built from a Display, the folder creates its own Shell and disposes it in dispose.
 */
package plot;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

public class PlotTabFolder  {
	
	private Composite composite;
	private TabFolder folder;
	private ArrayList<PlotSashedTab> tabs;
	private PlotSashedTab activeTab;
	/**
	 * Index of activeTab in tabs; it starts at 0 and changes only in activateEntry.
	 */
	private int activeEntry;
	private Shell ownedShell;

	public int getActiveEntry() { return activeEntry; }
	
	/**
	 * Does nothing until a tab exists. An index past the end wraps to 0, so i = 5 with three tabs
	 * selects tab 0.
	 */
	public void activateEntry(int i){
		if (activeTab == null) return;
		
		if (i>=tabs.size()){
			i=0;
		}
		
		activeTab.deactivate();
		
		(folder).setSelection(i);
		
		activeTab = tabs.get(i);
		activeTab.activate();
		activeEntry = i;
	}
	
	/**
	 * Finds the index by comparing the event's item with each tab's TabItem. Both normal and
	 * default selection go through activateEntry, so the previously active tab is deactivated
	 * first.
	 */
	SelectionListener selection = new SelectionListener(){

	public void widgetSelected(SelectionEvent e) {
				for (int i=0; i<tabs.size(); i++) {
					if (tabs.get(i).getItem() == e.item) {
						activateEntry(i);
					}
				}
			}
			
			public void widgetDefaultSelected(SelectionEvent e){
				for (int i=0; i<tabs.size(); i++) {
					if ( tabs.get(i).getItem() == e.item) {
						activateEntry(i);
					}
				}
			}

	};

	
	
	private void init(Composite comp) {
		composite = comp;
		folder = new TabFolder(composite, SWT.BORDER);
		tabs = new ArrayList<PlotSashedTab >();
		folder.setLayout(new FillLayout());
	    folder.addSelectionListener(selection);
	}
	
	/**
	 * The x and y sizes are applied to the parent composite, not to the folder.
	 */
	public PlotTabFolder(Composite comp, int x, int y) {
		init(comp);
		composite.setSize(x,y);
	}
	/**
	 * The new Shell is owned here and closed by dispose; it is not opened in this constructor.
	 */
	public PlotTabFolder(Display d, int x, int y) {
		ownedShell = new Shell(d);
		init(ownedShell);
		activeEntry = 0;
		composite.setSize(x,y);
	}

	public PlotTabFolder(Shell s, int x, int y) {
		init(s);
		composite.setSize(x,y);
	}
	public PlotTabFolder(Composite comp) {
		init(comp);
	}
	
	public void activate() {
		if (activeTab == null || folder == null) return;
		activeTab.activate();
	}
	public void deactivate() {
		if (activeTab == null || folder == null) return;
		activeTab.deactivate();
	}
	public Composite getComposite() {
		return composite;
	}		
	/**
	 * Single-pane shortcut that wraps nplots and name into one-element arrays. The pane title
	 * therefore repeats the name after a space, for example "Temp Temp".
	 */
	public void addTab(String name, int nplots, boolean tile, int pref) {
		int[] plts;
		String[] compname;
		plts = new int[1]; compname = new String[1];
		plts[0] = nplots; compname[0] = name;
		PlotSashedTab tab = new PlotSashedTab(folder, name, plts, compname, SWT.HORIZONTAL, tile, pref);
		if (activeTab == null) activeTab = tab;
		tabs.add(tab);
	}
	/**
	 * Weights are applied right after creation; with one entry in nplots the tab ignores them.
	 */
	public void addTab(String name, int[] nplots, String[] compnames, int[] weights, int direction, boolean tile, int pref) {
		PlotSashedTab tab = new PlotSashedTab(folder, name, nplots, compnames, direction, tile, pref);
		tab.setWeights(weights);
		if (activeTab == null) activeTab = tab;
		tabs.add(tab);
	}
	public void addTab(String name, int[] nplots, String[] compnames, int dir, boolean tile, int pref) {
		if (activeTab == null) {
			activeTab = new PlotSashedTab(folder, name, nplots, compnames, dir, tile, pref);
			tabs.add(activeTab);
		} else {
			tabs.add(new PlotSashedTab(folder, name, nplots, compnames, dir, tile, pref));
		}
	}
	public ArrayList<PlotPort> getPlots(String name) {
		for (int i=0; i<tabs.size(); i++) {
			if (name.equals(tabs.get(i).getName())) return (tabs.get(i).getPlots());
		}
		return null;
	}
	/**
	 * Throws for an out-of-range index, while the name lookup returns null for an unknown name.
	 */
	public ArrayList<PlotPort> getPlots(int i) { return tabs.get(i).getPlots(); }
	public ArrayList<PlotPort> getPlots() { return tabs.get(activeEntry).getPlots(); }
	public int getNumTabs() {
		return tabs.size();
	}
	public Menu getPopupMenu(String name) {
		for (int i=0; i<tabs.size(); i++) {
			if (name.equals(tabs.get(i).getName())) return (tabs.get(i).getPopupMenu());
		}
		return null;
	}

	public void drawAllData() {
		if(activeTab != null) activeTab.drawAllData(); // draw the selected tab into buffer.
	}
	
	/**
	 * Unlike the draw methods, this reaches every tab: each one recomputes its screen limits and
	 * redraws before its pause state is set.
	 */
	public void pauseData(boolean on) {
		if (!folder.isDisposed()) {
			for (int i=0; i<tabs.size(); i++) {
				tabs.get(i).updateScreenLimits();
				tabs.get(i).drawAll();
				tabs.get(i).pauseData(on); 
			}
		}
	}
	
	public void drawAllAxes() {
		if (activeTab == null) return;
		
		activeTab.drawAllAxes(); // draw the selected tab into buffer.
	}
	
	public void drawAll() {

		if (activeTab == null) return;
		activeTab.drawAll();
	}
	
	/**
	 * Each pass disposes and removes index 0, so the loop runs count times against a shrinking
	 * list. activeTab is cleared even when the folder was already disposed, so later draw calls
	 * return early.
	 */
	public void dispose(){
		
		if (!folder.isDisposed()){
			int count = tabs.size();
			for (int i=0; i<count; i++){
				tabs.get(0).dispose();
				tabs.remove(0);
			}
			folder.dispose();
		}
		activeTab = null;
		if (ownedShell != null && !ownedShell.isDisposed()) ownedShell.dispose();

	}

}
