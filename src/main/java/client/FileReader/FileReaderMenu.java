/*
 * Builds the SWT settings screen for file playback. FileReaderMenu takes the instrument
 * configuration, records the basic-menu choice in the device config and adds one "Playback" tab,
 * ReaderConfigTab, which edits that device config directly. set() copies the config into the
 * widgets, get() copies widget values back, changed() reports any difference, and revert()
 * reapplies set(). The directory and file-name fields are read-only and are filled only by the
 * Browse dialog. A second button opens the recorded instrument's configuration in a read-only
 * menu.
 */
package client.FileReader;

import data.InstrumentConfig;

import menus.InstrumentConfigurationMenu;
import menus.TabbedMenu;
import menus.TabbedMenuItem;
import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;

public class FileReaderMenu extends InstrumentConfigurationMenu
{
	ReaderConfigTab cfgMenuBasic;
	InstrumentConfig insCfg;
	boolean basicMode;
	FileReaderInstrumentConfig.FileReaderDeviceConfig devCfg;
	
	public FileReaderMenu(InstrumentConfig ins, TabbedMenu tab, boolean basic)
	{
		super(ins, true, tab);
		insCfg = ins;
		// The playback instrument has one device, so device 0 holds all playback settings.
		devCfg = (FileReaderInstrumentConfig.FileReaderDeviceConfig)ins.devices[0];
		basicMode = basic;
		devCfg.basicMenu = basicMode;
		cfgMenuBasic = new ReaderConfigTab(menu, devCfg);
		cfgMenuBasic.setup();
	}
	
	public String getPrintString()
	{
		// Joins the playback tab's text, which is only a newline, with the inherited fileTab text.
		String out = cfgMenuBasic.getPrintString();
		out += "\n\n";
		
		out += fileTab.getPrintString();
		
		return out;
	}

	public class ReaderConfigTab extends TabbedMenuItem
	{
		protected UIWidgets.LabelledString directory;
		protected UIWidgets.LabelledString fileName;
		protected UIWidgets.DropDownSelectionDouble playSpeed;
		protected UIWidgets.LabelledTime startTime;
		protected UIWidgets.LabelledTime endTime;
		protected UIWidgets.LabelledBoolean loopback;
		FileReaderInstrumentConfig.FileReaderDeviceConfig fullCfg;
		Group g1;
		
		public ReaderConfigTab(TabbedMenu menu, FileReaderInstrumentConfig.FileReaderDeviceConfig par)
		{
			super(menu, SWT.NONE);
			menu.setSelection(0);
			fullCfg = par;
		}
		
		public boolean changed()
		{
			// Strings are compared by content. The float playSpeed is widened to double before it
			// is compared with the drop-down value.
			if (!(fullCfg.directory.contentEquals(directory.getValue()))) return true;
			if (!(fullCfg.fileName.contentEquals(fileName.getValue()))) return true;
			if (startTime.getValue() != fullCfg.startTimeMillis) return true;
			if (endTime.getValue() != fullCfg.endTimeMillis) return true;
			if (playSpeed.getValue() != fullCfg.playSpeed) return true;
			if (loopback.getValue() != fullCfg.loopback) return true;
			return false;
		}
		
		public void get()
		{
			fullCfg.directory = directory.getValue();
			fullCfg.fileName = fileName.getValue();
			// Widget values are narrowed to the config's types: times to int ms, speed to float.
			fullCfg.startTimeMillis = (int)startTime.getValue();
			fullCfg.endTimeMillis = (int)endTime.getValue();
			fullCfg.playSpeed = (float)playSpeed.getValue();
			fullCfg.loopback = loopback.getValue();
		}
		
		/** Revert all fields to the stored configuration */
		public void revert()
		{
			set();
		}
		
		public void set()
		{
			directory.setValue(fullCfg.directory);
			fileName.setValue(fullCfg.fileName);
			startTime.setValue(fullCfg.startTimeMillis);
			endTime.setValue(fullCfg.endTimeMillis);
			playSpeed.setValue(fullCfg.playSpeed);
			loopback.setValue(fullCfg.loopback);
		}

		public void setReadOnly(boolean r)
		{
		}
		
		public String getPrintString()
		{
			String out = new String();

			out += "\n";
			
			return out;
		}

		public void setup()
		{
			super.setup("Playback");
			GridLayout layout = new GridLayout();
			layout.verticalSpacing=0;
			layout.horizontalSpacing=0;
			layout.marginTop=-5;
			layout.marginBottom=-5;
			layout.numColumns=1;
			comp.setLayout(layout);
			int labelSize1 = 7;
			int labelSize = 15;
			
			g1 = new Group(comp, SWT.NONE);
			layout = new GridLayout();
			layout.numColumns=1;
			g1.setLayout(layout);
			Button browse = new Button(g1, SWT.PUSH);
			browse.setText("Browse...");
			browse.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent arg0)
				{
					FileDialog fileDialog = null;
					fileDialog = new FileDialog(comp.getShell(), SWT.OPEN);
					// The dialog opens in the configured directory when one is set.
					if (fullCfg.directory != null) fileDialog.setFilterPath(fullCfg.directory);
					String[] exts = new String[1];
					// Instrument type 3 limits the dialog to .ntk files; any other type shows all
					// files.
					if (insCfg.getType() == 3) 
					{
						exts[0] = "*.ntk";
					}
					else
					{
						exts[0] = "*";
					}
					fileDialog.setFilterExtensions(exts);
					// Cancelling the dialog leaves both fields unchanged.
					if (fileDialog.open() == null) return;
					String file = fileDialog.getFileName();
					fileName.setValue(file);
					// The chosen file's directory comes from the dialog's filter path, and the
					// widgets are repacked to fit the new text.
					directory.setValue(fileDialog.getFilterPath());
					
					directory.pack();
					fileName.pack();
					g1.pack();
				}
			});
			directory = new UIWidgets.LabelledString(g1, "Directory: ");
			directory.labelPack();
			directory.setValue(fullCfg.directory);
			directory.setReadOnly(true);
			directory.enable(false);
			directory.pack();
			fileName = new UIWidgets.LabelledString(g1, "File Name:");
			fileName.setValue(fullCfg.fileName);
			fileName.setLabelSize(labelSize1);
			fileName.setReadOnly(true);
			fileName.enable(false);
			
			Group g2 = new Group(comp, SWT.NONE);
			layout = new GridLayout();
			layout.numColumns=1;
			layout.marginBottom=-5;
			layout.marginTop=-5;
			layout.verticalSpacing=0;
			layout.horizontalSpacing=0;
			layout.makeColumnsEqualWidth=true;
			g2.setLayout(layout);
			
			Button inscfg = new Button(g2, SWT.PUSH);
			inscfg.setText("Instrument Configuration");
			inscfg.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent arg0)
				{
					InstrumentConfigurationMenu instrumentConfigurationMenu = null;
					TabbedMenu tabMenu = new TabbedMenu();
					if (instrumentConfigurationMenu == null)
					{
						// Shows the instrument configuration read from the recorded file,
						// read-only. Each click builds a new TabbedMenu and a new menu.
						instrumentConfigurationMenu = InstrumentConfigurationMenu.newConfigurationMenu(fullCfg.fileInstrument, tabMenu, basicMode);
						instrumentConfigurationMenu.setReadOnly(true);
						instrumentConfigurationMenu.open();
					}
				}
			});
								
			// The time widgets start from the config's ms values.
			startTime = new UIWidgets.LabelledTime(g2,"Start time", fullCfg.startTimeMillis);
			startTime.setLabelSize(labelSize);
			endTime = new UIWidgets.LabelledTime(g2,"End time ", fullCfg.endTimeMillis);
			endTime.setLabelSize(labelSize);
			
			// Labels and multipliers share indices. readData divides each pacing gap by the chosen
			// value, so "10x" sleeps a tenth of the recorded gap and "1/10x" ten times it.
			String[] svals = new String[7];
			double[] vals = new double[7];
			svals[0] = "1x";
			vals[0] = 1.0;

			svals[1] = "2x";
			vals[1] = 2.0;

			svals[2] = "5x";
			vals[2] = 5.0;

			svals[3] = "10x";
			vals[3] = 10.0;

			svals[4] = "1/2x";
			vals[4] = 0.5;

			svals[5] = "1/5x";
			vals[5] = 0.2;

			svals[6] = "1/10x";
			vals[6] = 0.10;
			
			playSpeed = new UIWidgets.DropDownSelectionDouble(g2,"Playback speed:", svals, vals, fullCfg.playSpeed);
			
			loopback = new UIWidgets.LabelledBoolean(g2,"Loop playback:", fullCfg.loopback);
			
			set();
		}
	}
}
