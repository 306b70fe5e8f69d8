/*
 * Single-tab variant built directly on PlotComposite. It adds a TabItem to the folder, draws into
 * the folder itself through a DrawSwtComposite, and sets a pop-up menu on the folder. init runs
 * last, after composite, draw and menu are set.
 */
package plot;

import alriRex.DrawSwtComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class PlotTab extends PlotComposite { 

	private String name;
	private TabItem item;
	Menu menu;

	public PlotTab(TabFolder t, String name, int nplots, int pref) {
		super();

		item = new TabItem(t, SWT.NONE);
		item.setText(name);
		this.name = name;
		this.composite = t;
		draw = new DrawSwtComposite(t);
		menu = new Menu(t.getShell(), SWT.POP_UP);
		t.setMenu(menu);
		init(nplots,true,pref);
	}
	
	public Menu getPopupMenu() { return menu; }

	public TabItem getItem() { return item; }
	public String getName() { return name; }
	/**
	 * Listeners are removed first, then the tab item and menu, then each plot, and the drawing
	 * surface last; the folder itself stays alive.
	 */
	public void dispose() {
		removeListeners();
		if (!item.isDisposed()) item.dispose();
		if (!menu.isDisposed()) menu.dispose();
		for (int i=0; i<plots.size(); i++) { plots.get(i).dispose(); }
		draw.dispose();
	}

}
