package menus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

//Base class for tabbed menu windows

public class TabbedMenu
{
	protected TabFolder folder;
	private Composite applyComp;
	private Composite okComp;
	
	private Shell shell;
	
	//Method to return the menu shell object
	//(extenders should not reference the shell variable itself)
	public Shell getShell() {return shell;}
	
	//Method to return the composite the pop-up menu writes onto
	//The user cannot change the shell itself
	public Composite getComposite() {return menuComposite;}
	
	public boolean isDisposed() {return shell.isDisposed();}	
	
	public void focus() {shell.setFocus();}
	
	public TabbedMenu()
	{
		init(false);
	}
	
	public TabbedMenu(boolean modal)
	{
		init(modal);
	}

	private int lastSelection = -1;    
	private Composite menuComposite;
	private ScrolledComposite scrolledComposite;
	Rectangle minSize;
	
	protected boolean errored;
	
	//Method that checks for changes in all items
	private void checkAllForChanges()
	{
		boolean changes = false;

		if (folder.getItemCount() == 0) return;
		
		for (int i=0;i< folder.getItemCount();i++)
        {
			TabbedMenuItem t = (TabbedMenuItem)folder.getItem(i).getData();
			if (t.changed())
			{
				changes = true;
				break;
			}
        }
		
		if (changes)
		{
			int response = UIWidgets.getResponse("Menu contents have changed... Apply changes?", Display.getCurrent().getActiveShell());
			if (response == SWT.OK)
			{
				  Runnable runnable = new Runnable()
				  {
					  public void run()
					  {
						  get();
						  processApply();
					  }
				  };
			      BusyIndicator.showWhile(null, runnable);
			}
		}
	}
	
	//Check to see if changed before being set
	private void checkChanged(int i)
	{   
		if (folder.getItemCount() == 0) return;
		if (lastSelection == i) return;
		
		if (lastSelection != -1)
		{
			TabbedMenuItem t = (TabbedMenuItem)folder.getItem(lastSelection).getData();
        
			if (t.changed())
			{
				//Reset selection
				folder.setSelection(lastSelection);
			
				int response = UIWidgets.getResponse("Menu contents have changed... Apply changes?", Display.getCurrent().getActiveShell());
				if (response == SWT.OK)
				{
					  Runnable runnable = new Runnable()
					  {
						  public void run()
						  {
							  get(lastSelection);
							  processApply();
						  }
					  };
				      BusyIndicator.showWhile(null, runnable);
					  
					  folder.setSelection(i);
				}
			}
		}
	
		lastSelection = i;
	}		
	
	//Method to set the name of the menu
	//Parsed as a string to the title
	public void setName(String name)
	{
		if (name != null) shell.setText(name);
	}

	//Method to initialise the shell - this is always called whenever a new menu is created
	//Method will create the shell with the marked "modal" value - whether it's application modal or otherwise
	public void init(boolean modal)
	{
		if (modal)
			shell = new Shell(Display.getCurrent(),SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
		else 
			shell = new Shell(Display.getCurrent());
		
		UIWidgets.setIcon(shell);
		
		//Set the window layout to be a fill layout, i.e. full-size of the window
		shell.setLayout(new FillLayout());
		
		//Create a scrolled composite as the central display frame for the menu
		scrolledComposite = new ScrolledComposite(shell,SWT.H_SCROLL|SWT.V_SCROLL);
		scrolledComposite.setLayout(new FillLayout());
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		//Create a composite for the scrolled composite
		menuComposite = new Composite(scrolledComposite,SWT.NONE);       
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		menuComposite.setLayout(gl);
		
		//Parse the overall layout to the scrolled composite
		scrolledComposite.setContent(menuComposite); 
		
		//add a control listener to the scrolledComposite to keep its minimum size on resize
		scrolledComposite.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e)
			{
				if (minSize != null) scrolledComposite.setMinSize(minSize.width,minSize.height);
			}
		});	
		
		Composite comp = menuComposite;
		
		folder = new TabFolder(comp,SWT.BORDER);
		folder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		//The apply / reset buttons at the bottom
		applyComp = new Composite(comp,SWT.NONE);
		GridLayout grid = new GridLayout();
		grid.numColumns = 3;
		applyComp.setLayout(grid);
		applyComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lab = new Label(applyComp,SWT.NONE);
		lab.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button applyButton = new Button(applyComp,SWT.NONE);
		Button revertButton = new Button(applyComp,SWT.NONE);
		
		applyButton.setText("Apply");
		applyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				  Runnable runnable = new Runnable()
				  {
					  public void run()
					  {
						  get();
						  processApply();
					  }
				  };
			      BusyIndicator.showWhile(null, runnable);
			}
		});
		revertButton.setText("Revert");
		revertButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				  Runnable runnable = new Runnable()
				  {
					  public void run()
					  {
						  revert();
						  processRevert();
					  }
				  };
			      BusyIndicator.showWhile(null, runnable);
			}
		});
		
		Composite sepComp = new Composite(comp,SWT.NONE);
		GridLayout gridl = new GridLayout();
		gridl.numColumns = 1;
		sepComp.setLayout(gridl);
		sepComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label sep = new Label(sepComp,SWT.SEPARATOR|SWT.HORIZONTAL|SWT.SHADOW_OUT);
		sep.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
								
		okComp = new Composite(comp,SWT.NONE);
		GridLayout grid2 = new GridLayout();
		grid2.numColumns = 3;
		okComp.setLayout(grid2);
		okComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lab2 = new Label(okComp,SWT.NONE);
		lab2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button okButton = new Button(okComp,SWT.PUSH);
		Button cancelButton = new Button(okComp,SWT.PUSH);
		
		okButton.setText("  OK  ");
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				  Runnable runnable = new Runnable()
				  {
					  public void run()
					  {
						  processOK();
					  }
				  };
			      BusyIndicator.showWhile(null, runnable);
			      
				  shell.dispose();
			}
		});
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				  Runnable runnable = new Runnable()
				  {
					  public void run()
					  {
						  revert();
						  processCancel();
					  }
				  };
			      BusyIndicator.showWhile(null, runnable);
			      
				  shell.dispose();
			}
		});
		       
		shell.addShellListener(new ShellAdapter(){		
			public void shellClosed(ShellEvent e) 
			{
				close();
			}
		});
	}
	
	//Method to open the menu, setting its size to the min size of the client area
	public void open()
	{	
		//Pack the shell's components
		shell.pack();
		
		//Set the rectangle for rescaling
		minSize = menuComposite.getClientArea();
		
		//Ensure the menu is positioned within the defined screen 
		Rectangle screenSize = shell.getDisplay().getBounds(); // get screen size    	
    	Rectangle shellSize = shell.getBounds(); // get menu bounds
    	
    	if (screenSize.height < shellSize.height+shellSize.y)
    	{
    		shell.setLocation(shellSize.x, 0);
    	}
		
		shell.open();

		shellSize = shell.getBounds(); // get menu bounds

	}
	
	//Method to return the associated tab folder in the window
	TabFolder getFolder()
	{
		return folder;
	}
	
	//Method to get the whole contents of the menu
	public void getAll()
	{
		int numItems = folder.getItemCount();
		
		for (int i=0;i<numItems;i++)
        {
			TabbedMenuItem t = (TabbedMenuItem)folder.getItem(i).getData();
        	t.get();
        }	
	}
	
	//Method to set the contents of the menu to the current data values
	public void setAll()
	{
		int numItems = folder.getItemCount();
		
		for (int i=0;i<numItems;i++)
        {
			TabbedMenuItem t = (TabbedMenuItem)folder.getItem(i).getData();
        	t.set();
        }
	}
	
	//Method to revert the contents of the menu
	public void revertAll()
	{
		int numItems = folder.getItemCount();
		
		for(int i=0;i<numItems;i++)
        {
			TabbedMenuItem t = (TabbedMenuItem)folder.getItem(i).getData();
        	t.revert();
        }
	}
	
	//Method to return whether there's been an error processing the menu
	public boolean isError()
	{
		return errored;
	}
	
	//Method to carry out - extenders can overwrite this method to provide overwritten functionality
	public int processApply()
	{
		errored = false;
		
		int i = folder.getSelectionIndex();
		
		return i;
	}
	
	//Method carried out on revert - extenders can overwrite this method
	public int processRevert()
	{
		int i = folder.getSelectionIndex();

		return i;
	}
	
	//Method that gets the data if a file changes
	public void get()
	{
		int i;
		
		if (folder.getItemCount() == 0) return;
		
		for (i=0;i< folder.getItemCount();i++)
        {
			TabbedMenuItem t = (TabbedMenuItem)folder.getItem(i).getData();
        	t.get();
        }
        
        i = folder.getSelectionIndex();

        TabbedMenuItem t = (TabbedMenuItem)folder.getItem(i).getData();
        t.get();
		
	}
	
	//Method that gets the data if a file changes
	public void get(int i)
	{
		TabbedMenuItem t = (TabbedMenuItem)folder.getItem(i).getData();
	  	t.get();            			
	}
	
	public void set()
	{
		int i;
		
		if (folder.getItemCount() == 0) return;
		
		for (i=0;i< folder.getItemCount();i++)
        {
			TabbedMenuItem t = (TabbedMenuItem)folder.getItem(i).getData();
        	t.set();
        }
        
        i = folder.getSelectionIndex();

        TabbedMenuItem t = (TabbedMenuItem)folder.getItem(i).getData();
        t.set();
	}	
	
	public void revert()
	{
		int i;
		
		if (folder.getItemCount() == 0) return;
		
		for (i=0;i< folder.getItemCount();i++)
        {
			TabbedMenuItem t = (TabbedMenuItem)folder.getItem(i).getData();
        	t.revert();
        }
        
        i = folder.getSelectionIndex();

        TabbedMenuItem t = (TabbedMenuItem)folder.getItem(i).getData();
        t.revert();        		
	}
	
	//Method returning whether the menu's values have changed
	public boolean changed()
	{
		int numItems = folder.getItemCount();
		
		if (numItems == 0) return false;

		for(int i=0;i<numItems;i++)
        {
			TabbedMenuItem t = (TabbedMenuItem)folder.getItem(i).getData();
        	if (t.changed()) return true;
        }
        	
		return false;
	}
	
	//Method to carry out OK button functionality
	//Function visible by extenders
	public void processOK()
	{
		checkAllForChanges();
	}
	
	public void processCancel()
	{
		
	}

	public void setSelection(int i)
	{
		checkChanged(i);
		folder.setSelection(i);
	}
	
	public void close()
	{
		if (!shell.isDisposed()) shell.dispose();
	}
	
}
