package menus;

import data.FileIO;

import org.eclipse.swt.layout.GridLayout;

public class ReadFileMenu extends UIWidgets.ShellMenu 
{
	private UIWidgets.LabelledInt startSet;
	private UIWidgets.LabelledInt endSet;
	private UIWidgets.ArrowedInt setStep;
	
	private FileIO file;
	
	//Menu for reading a range of sets from the file
	//File object is passed as FileIO
	public ReadFileMenu(FileIO file, boolean modal, boolean post_proc)
	{
		super(modal);
		this.file = file;
        
		//Destroy the old data-set set -
		//This is going to reload the data anyway
		file.fileData.dispose();
		
		//Use grid layout for menu display
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		menuComp.setLayout(layout);
		
		startSet = new UIWidgets.LabelledInt(menuComp,"Start Set",1);
		startSet.setMin(1);
		startSet.setSize(6);
		
		endSet = new UIWidgets.LabelledInt(menuComp,"End Set",(int)file.dataBlock.sets[0].nSets);
		endSet.setMin(2);
		endSet.setMax((int)file.dataBlock.sets[0].nSets);
		endSet.setSize(6);
		
		setStep = new UIWidgets.ArrowedInt(menuComp,"Step size",1);
		setStep.setIncrement(1);
		setStep.setMax(100);
		setStep.setMin(1);
		setStep.setSize(3);
		
		setName(file.header.fileName);
	}
	
	public boolean changed()
	{
		return false;
	}
	
	public void apply()
	{
		super.close();
		shell.setVisible(false);
		
		//Make the file read the chosen sets of the file
		file.fileData.startSet=startSet.getValue()-1;
		file.fileData.endSet=endSet.getValue();
		file.fileData.setStep=setStep.getValue();
		file.fileData.read(-1,true,1);
	}
}
