package menus;

import data.FileIO;

import java.io.IOException;

import org.eclipse.swt.layout.GridLayout;

import viewer.SetViewer;

//This class is a menu for selecting a set in the file when examining multiple data
public class ReadSetMenu extends UIWidgets.ShellMenu
{
	private UIWidgets.LabelledUInt set;
	private FileIO file;
	private SetViewer viewer;
	
	//File object passed as FileIO type
	public ReadSetMenu(FileIO file, SetViewer viewer, boolean modal, int curset)
	{
		super(modal);
		
		this.file = file;
		this.viewer = viewer;
		
		//Use grid layout
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		menuComp.setLayout(layout);

		set = new UIWidgets.LabelledUInt(menuComp,"Set",curset);
		set.setMin(1);
		set.setSize(6);
		setName(file.header.fileName);
		
		set.setValue(curset);
	}
	
	public boolean changed()
	{
		return false;
	}
	
	
	public void apply()
	{
		//Set the current set of the file
		try
		{
			file.readSet((int)set.getValue()-1);
			viewer.updateAll();
		}
		catch (IOException ioe)
		{
			UIWidgets.displayError("Error reading data file: " + ioe.getMessage(),shell);
		}
		
		super.close();
	}
}
