import menus.InstrumentPanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * InstrumentPanelTab wraps a menus.InstrumentPanel in a tab item
 * to provide methods to dispose of panel, etc.
 */
public class InstrumentPanelTab {
	/**
	 * Instrument panel
	 */
	InstrumentPanel panel;
	/**
	 * Tab item for panel
	 */
	TabItem item;
	
	/**
	 * DisposableInstrumentPanel disposes the tab item along with the panel
	 */
	private class DisposableInstrumentPanel extends InstrumentPanel {
		TabItem item;
		public DisposableInstrumentPanel(Composite parent, int style, boolean basicMenu,TabItem item) {
			super(parent, style, basicMenu,true);
			this.item = item;
		}
		/**
		 * Dispose the panel 
		 */
		@Override
		public void dispose() {
			super.dispose();
			item.dispose();
		}
	}
	
	/**
	 * Set up an instrument panel tab in a folder
	 * @param folder Parent folder
	 * @param basic Use basic accelerators
	 */
	public InstrumentPanelTab(TabFolder folder, boolean basic) {
        item = new TabItem(folder,SWT.NONE);
    	panel = new DisposableInstrumentPanel(folder,SWT.BORDER,basic,item);
        item.setControl(panel);
        folder.setSelection(item); 
        item.setData(panel);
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
		return panel;
		
	}

	/**
	 * Disconnect the instrument panel and cancel all resources and threads
	 */
	public void dispose() {
		if (panel != null) {
			panel.disconnect();
			panel = null;
		}
	}

	/**
	 * Update the name of the tab item
	 */
	public void updateName() {
		if (panel != null && panel.config != null)
			item.setText(panel.config.getName());
	}
	
	/**
	 * Return the tab item for this panel
	 * @return tab item used 
	 */
	public TabItem getItem() {
		return item;
	}
	
	/**
	 * Activate instrument panel
	 */
	public void activate() {
		// resume display unless data is paused
		if (panel != null) {
			if (!panel.isDataPaused())
				panel.pauseDisplay(false);
		}
	}
	
	/**
	 * Deactivate instrument panel
	 */
	public void deactivate() {
		// pause the display
		if (panel != null) {
			panel.pauseDisplay(true);
		}
	}
}
