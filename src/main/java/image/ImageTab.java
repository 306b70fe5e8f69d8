/*
 * One tab page: the image composite built by the superclass becomes the control of a new TabItem
 * in the given folder.
 */
package image;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class ImageTab extends ImageComposite  {
	
	private String name;
	private TabItem item;
	
	public ImageTab(TabFolder t, String name, DataImage image) {
		super (image,t);
		item = new TabItem(t,SWT.NONE);
		item.setText(name);
		this.name = name;
		item.setControl(getComposite());
	}


	public TabItem getItem() {
		return item;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * The tab item is disposed only when it still exists, so a repeated call leaves it alone.
	 */
	@Override
	public void dispose()  {
		super.dispose();
		removeListeners();
		if (!item.isDisposed()) item.dispose();
	}
}
