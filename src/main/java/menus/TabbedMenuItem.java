package menus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public abstract class TabbedMenuItem 
{
	protected Composite comp;
	protected TabItem item;
	protected TabFolder folder;
	protected int itemPos;
	
	SelectionAdapter trav;
	
	public TabbedMenuItem(TabbedMenu menu)
	{	
		folder = menu.getFolder();
		item = new TabItem(folder,SWT.NONE);
		
		comp = new Composite(folder,SWT.NONE);
		item.setControl(comp);
		item.setData(this);
	}
	
	public TabbedMenuItem(TabbedMenu menu, int index)
	{	
		folder = menu.getFolder();
		item = new TabItem(folder,SWT.NONE,index);
		
		comp = new Composite(folder,SWT.NONE);
		item.setControl(comp);
		item.setData(this);
	}
	
	public void setup(String text)
	{
		item.setText(text);
		
		int i;
		for (i=0;folder.getItem(i) != item; i++);
		itemPos = i;
	}

	//Method to get the data	
	public abstract void get();
	
	//Method to set the data
	public abstract void set();
	
	//Method returning whether the data values have changed
	public abstract boolean changed();
	
	//Method to revert data values
	public abstract void revert();

	//Method to set whether a data value is read-only or not
	public abstract void setReadOnly(boolean readOnly);
	
	//Method to redraw menu
	public void redraw()
	{
		folder.getShell().pack(true);
		folder.getShell().redraw();
	}
	
	//Method that locks up the traversal functionality of the menu
	public void lockTraverse(boolean b)
	{
		if (b)
		{
			//Lock tab traversal - register a listener
			if (trav == null)
			{
				folder.addSelectionListener(trav = new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						if (e.item != item) folder.setSelection(itemPos);   				  
					}
				});
			}
		} else {
			
			//Deregister the tab traversal listener
			if (trav != null)
			{
				folder.removeSelectionListener(trav);
				trav = null;			
			}
		}
	}	
}
