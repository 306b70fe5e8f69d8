import menus.InstrumentGroup;
import menus.InstrumentPanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * InstrumentGroupTab wraps a menus.InstrumentGroup in a tab item and provides methods
 * to dispose of the group, etc.
 */
public class InstrumentGroupTab  {
	/**
	 * Instrument group plot
	 */
	InstrumentGroup group;
	/**
	 * Tab item for group
	 */
	TabItem item;

	/**
	 * DisposableInstrumentGroup disposes the tab item along with the group
	 */
	private class DisposableInstrumentGroup extends InstrumentGroup {
		TabItem item;
		/**
		 * Set up the group
		 * @param parent parent tabfolder
		 * @param style style for composite creation
		 * @param name Name of the group
		 * @param basicMenu true if we want just basic menu functions
		 * @param iid Instrument ID
		 * @param item Parent tab
		 */
		public DisposableInstrumentGroup(TabFolder parent, int style, String name, boolean basicMenu,int iid,TabItem item) {
			super(parent, style, name, basicMenu,iid);
			this.item = item;
		}
		/**
		 * Dispose the group and its tab item
		 */
		@Override
		public void dispose() {
			super.dispose();
			item.dispose();
		}
	}

	/**
	 * Set up an instrument group tab in a folder
	 * @param folder Parent folder
	 * @param name Name of this panel
	 * @param basic Use basic accelerators
	 * @param iid Instrument ID to use
	 */
	public InstrumentGroupTab(TabFolder folder,String name, boolean basic,int iid) {
        item = new TabItem(folder,SWT.NONE);
    	group = new DisposableInstrumentGroup(folder,SWT.BORDER,name,basic,iid,item);
        item.setControl(group);
        folder.setSelection(item); 
        item.setData(group);
        item.setText(name);
        item.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent arg0) {
				dispose();
			}
        });
	}
	
	/**
	 * Add a disposal listener to the tab item
	 * @param disp DisposeListener to listen for dispose events
	 */
	public void addDisposeListener(DisposeListener disp) {
		item.addDisposeListener(disp);
	}
	
	/**
	 * get the instrument panel for this tab
	 * @return Instrument panel
	 */
	public InstrumentPanel getPanel() {
		return group;
		
	}
	
	/**
	 * Disconnect the instrument group and cancel all resources and threads
	 */
	public void dispose() {
		if (group != null) {
			group.disconnect();
			group = null;
		}
	}

	/**
	 * Update the name of the tab item
	 */
	public void updateName() {
		if (group != null && group.config != null)
			item.setText(group.config.getName());
	}
	
	/**
	 * Return the tab item for this panel
	 * @return tab item used 
	 */
	public TabItem getItem() {
		return item;
	}

	/**
	 * Activate code (does nothing)
	 */
	public void activate() {
	}

	/**
	 * Deactivate code (does nothing)
	 */
	public void deactivate() {
	}
}
