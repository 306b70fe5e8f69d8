/*
 * Puts a PlotSashedComposites into a new TabItem of a TabFolder and makes the pane control the
 * tab's content. Each pane is titled from the tab name plus its comp_name entry, and all panes
 * share one pop-up menu. dispose tears down the tab item, the menu, the plots and the pane
 * control.
 */
package plot;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class PlotSashedTab extends PlotSashedComposites { 

	private String name;
	private TabItem item;
	Menu menu;

	public PlotSashedTab(TabFolder folder, String name, int[] nplots, String[] comp_name, int direction, boolean tile, int pref) {
		super(folder, nplots, direction, tile, pref);
		item = new TabItem(folder, SWT.NONE);
		item.setText(name);
		// control was set by the superclass constructor, so it already exists here; comp_name
		// needs at least as many entries as nplots.
		item.setControl(control);	
		this.name = name;
		this.composite = folder;
		
		menu = new Menu(folder.getShell(), SWT.POP_UP);

		for (int i=0; i<plotComposites.size(); i++) {
			PlotComposite pComp = plotComposites.get(i);
			pComp.setTitle(name + " " + comp_name[i]);
			pComp.setMenu(menu);
		}
	}
	
	public Menu getPopupMenu() { return menu; }

	public TabItem getItem() { return item; }
	public String getName() { return name; }
	/**
	 * Panes are deactivated first, then the tab item and menu go, then the plots and composites,
	 * and the top control goes last; each widget disposal is guarded by an isDisposed check.
	 */
	public void dispose() {
		super.deactivate();
		if (!item.isDisposed()) item.dispose();
		if (!menu.isDisposed()) menu.dispose();
		super.dispose();
		if (control != null && !control.isDisposed()) control.dispose();
	}

}
