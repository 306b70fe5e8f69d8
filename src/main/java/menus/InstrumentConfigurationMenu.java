/*
 * Builds an SWT configuration window for one instrument on a TabbedMenu, which is either passed in
 * or created here. The window has a tab with an enable checkbox and, for instruments that acquire
 * data, a file tab for the file prefix, the directory and the file-completion rules. Each tab
 * keeps the same cycle: set copies the config object into its widgets, get copies the widgets
 * back, changed compares the two, and revert reloads. The factory picks a subclass menu by
 * instrument type code. The notifyOnCompletion flag is shared between the window and the file tab,
 * and it is cleared whenever the end action is anything other than stop sampling (value 0).
 */
package menus;

import client.FileReader.FileReaderMenu;
import client.VectrinoII.VectrinoIIMenu;
import client.ad2cp.AD2CPMenu;

import comms.SRRMessage;

import data.InstrumentConfig;
import data.InstrumentDescriptor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;

/**
 * Holds the window and up to two tabs; this class never assigns instrumentTab, and every aggregate
 * method skips a tab that is null.
 */
public class InstrumentConfigurationMenu
{
	public TabbedMenu	menu;
	public SRRMessage	message;

	protected InstrumentTab		instrumentTab;
	protected FileTab			fileTab;
	/**
	 * Written by each tab's setup rather than by the constructor; FileTab reads it to decide
	 * whether the completion widgets exist at all.
	 */
	boolean						acquiresData;
	/**
	 * Whether to notify when a file completes; FileTab.get copies the checkbox into it, and it is
	 * forced false when the end action is not stop sampling.
	 */
	boolean						notifyOnCompletion;

	/**
	 * The checkbox is only touched when a file tab exists, so this can be called on menus that do
	 * not acquire data.
	 */
	public void setNotification(final boolean on)
	{
		notifyOnCompletion = on;
		if (fileTab != null)
		{
			fileTab.setNotification(on);
		}
	}

	public boolean getNotification()
	{
		return notifyOnCompletion;
	}

	public SRRMessage getMessage()
	{
		return message;
	}

	public void setMessage(final SRRMessage mesg)
	{
		message = mesg;
	}

	public void setAll()
	{
		menu.setAll();
	}

	public void bringToFront()
	{
		// Activates the window's shell so it comes to the front.
		menu.getShell().setActive();
	}

	/** Shared between all instruments - currently only the enable option */

	public class InstrumentTab extends TabbedMenuItem
	{

		InstrumentConfig	instrument;
		Button				enabled;

		/**
		 * The superclass constructor reads the outer menu, so the enclosing object must have its
		 * menu assigned before this tab is built.
		 */
		public InstrumentTab(final InstrumentConfig device)
		{
			super(InstrumentConfigurationMenu.this.menu);
			instrument = device;
		}

		/**
		 * Builds a read-only device number inside a group, with the Enable checkbox placed below
		 * it, then calls set() so the checkbox matches the stored config.
		 */
		public void setup(final boolean acquires)
		{
			InstrumentConfigurationMenu.this.acquiresData = acquires;
			final int labelSize = 18;
			super.setup(instrument.getName() + " (" + instrument.getTypeName() + ")");

			/* Device Number and Enable */
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			comp.setLayout(layout);

			Group group = new Group(comp, SWT.NONE);
			GridLayout groupLayout = new GridLayout();
			groupLayout.numColumns = 1;
			group.setLayout(groupLayout);

			group.setText(instrument.getName());

			final UIWidgets.LabelledUInt number = new UIWidgets.LabelledUInt(group, "Device Number: ",
					instrument.getID());
			number.setReadOnly(true);
			number.setLabelSize(labelSize);
			enabled = new Button(comp, SWT.CHECK);
			enabled.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
			enabled.setText("Enable");
			set();
		}

		@Override
		public boolean changed()
		{
			// Compares the checkbox against the config, so an unsaved toggle counts as a change.
			if (instrument.getEnabled() != enabled.getSelection())
			{
				return true;
			}
			return false;
		}

		@Override
		public void get()
		{
			instrument.setEnabled(enabled.getSelection());
		}

		@Override
		public void set()
		{
			enabled.setSelection(instrument.getEnabled());
		}

		@Override
		public void revert()
		{
			set();
		}

		@Override
		public void setReadOnly(final boolean readOnly)
		{
			// Disabling the checkbox blocks edits; the config is left unchanged.
			enabled.setEnabled(!readOnly);
		}

	}

	/** Shared between all instruments */

	public class FileTab extends TabbedMenuItem
	{

		/**
		 * Edited in place: get writes the widget values into it, and updateEndMode writes
		 * endCondition into it as soon as the dropdown changes.
		 */
		InstrumentDescriptor.tInstrumentFileIODescriptor	fileCfg;
		private UIWidgets.LabelledString					prefix;
		private UIWidgets.LabelledString					directory;
		private UIWidgets.LabelledUInt						endSize;
		private UIWidgets.LabelledUInt						endTimeHours;
		private UIWidgets.LabelledUInt						endTimeMinutes;
		private UIWidgets.LabelledUInt						endTimeSeconds;
		private UIWidgets.LabelledUInt						endSets;
		private UIWidgets.ButtonSelectionExclusive			endAction;
		/**
		 * When true, updateEndMode snaps the dropdown back to the stored value and Browse ignores
		 * clicks.
		 */
		private boolean										readOnlyMode;

		public UIWidgets.LabelledBoolean					completionNotification;

		/**
		 * Maps dropdown entries to completion codes: 0 until stopped, 2 time, 4 sample count, 1
		 * file size.
		 */
		UIWidgets.DropDownSelectionInt stopMode;
		Group endGroup;
		Composite timeGroup;
		Composite sizeGroup;
		Composite setsGroup;

		public FileTab(final InstrumentDescriptor.tInstrumentFileIODescriptor storage)
		{
			super(InstrumentConfigurationMenu.this.menu);
			fileCfg = storage;
		}

		/**
		 * completionNotification is only created by setup when data is acquired, so this needs
		 * that setup to have run first.
		 */
		public void setNotification(final boolean on)
		{
			completionNotification.setValue(on);
		}

		/** Shows the limit fields for the selected completion mode and clears the others */
		private void updateEndMode()
		{
			// A dropdown change made in read-only mode is undone by restoring the stored
			// condition, so the layout below never changes.
			if (readOnlyMode)
			{
				stopMode.setValue(fileCfg.endCondition);
				return;
			}
			// Shows only the limit group for the chosen code and zeroes the limits of the other
			// modes. For example, switching from time to size zeroes hours, minutes and seconds,
			// so the next get stores an endTime of 0.
			switch (stopMode.getValue())
			{
				case 1:
					// Complete based on file size
					timeGroup.setVisible(false);
					sizeGroup.setVisible(true);
					setsGroup.setVisible(false);
					fileCfg.endCondition = 1;
					endSets.enable(false);
					endSize.enable(true);
					endTimeHours.enable(false);
					endTimeMinutes.enable(false);
					endTimeSeconds.enable(false);
					endGroup.setVisible(true);
					endSets.setValue(0);
					endTimeHours.setValue(0);
					endTimeMinutes.setValue(0);
					endTimeSeconds.setValue(0);
					// Notification can only be turned on when the end action is stop sampling
					// (value 0).
					completionNotification.enable(endAction.getValue() == 0);
					break;
				case 2:
					// Complete based on time
					timeGroup.setVisible(true);
					sizeGroup.setVisible(false);
					setsGroup.setVisible(false);
					endSets.enable(false);
					endSize.enable(false);
					endTimeHours.enable(true);
					fileCfg.endCondition = 2;
					endTimeMinutes.enable(true);
					endTimeSeconds.enable(true);
					endGroup.setVisible(true);
					endSets.setValue(0);
					endSize.setValue(0);
					completionNotification.enable(endAction.getValue() == 0);
					break;
				case 4:
					// Complete based on sample count
					timeGroup.setVisible(false);
					sizeGroup.setVisible(false);
					setsGroup.setVisible(true);
					fileCfg.endCondition = 4;
					endSets.enable(true);
					endSize.enable(false);
					endTimeHours.enable(false);
					endTimeMinutes.enable(false);
					endTimeSeconds.enable(false);
					endGroup.setVisible(true);
					endSize.setValue(0);
					endTimeHours.setValue(0);
					endTimeMinutes.setValue(0);
					endTimeSeconds.setValue(0);
					completionNotification.enable(endAction.getValue() == 0);
					break;

				// Any code other than 1, 2 or 4 means collect until stopped: the whole completion
				// group is hidden, every limit is zeroed and notification is disabled.
				default:
					fileCfg.endCondition = 0;
					endGroup.setVisible(false);
					endSets.enable(false);
					endSize.enable(false);
					endTimeHours.enable(false);
					endTimeMinutes.enable(false);
					endTimeSeconds.enable(false);
					endSets.setValue(0);
					endSize.setValue(0);
					endTimeHours.setValue(0);
					endTimeMinutes.setValue(0);
					endTimeSeconds.setValue(0);
					completionNotification.enable(false);
			}
		}

		/**
		 * Always builds the prefix and directory fields; the completion widgets are built only
		 * when the instrument acquires data.
		 */
		public void setup(final boolean acquires)
		{
			super.setup("File Parameters");
			InstrumentConfigurationMenu.this.acquiresData = acquires;

			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			layout.marginWidth = 0;
			comp.setLayout(layout);

			Group filegroup = new Group(comp, SWT.SHADOW_ETCHED_IN);
			GridLayout fileGroupLayout = new GridLayout();
			fileGroupLayout.numColumns = 1;
			filegroup.setLayout(fileGroupLayout);

			prefix = new UIWidgets.LabelledString(filegroup, "File prefix: ");
			prefix.setSize(25);
			prefix.labelPack();
			final Composite dircomp = new Composite(filegroup, SWT.NONE);
			GridLayout dirLayout = new GridLayout();
			dirLayout.numColumns = 2;
			dircomp.setLayout(dirLayout);
			directory = new UIWidgets.LabelledString(dircomp, "Directory: ");
			directory.setSize(25);
			directory.labelPack();
			directory.setValue(fileCfg.directory);
			final Button browse = new Button(dircomp, SWT.PUSH);
			browse.setText("Browse...");

			browse.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(final SelectionEvent event)
				{
					if (readOnlyMode)
					{
						return;
					}
					// The dialog starts at the stored directory rather than the text field's
					// current value; a cancelled dialog returns null and leaves the field
					// unchanged.
					final DirectoryDialog dirDialog = new DirectoryDialog(comp.getShell());
					dirDialog.setFilterPath(fileCfg.directory);
					dirDialog.setText("Data File Directory");
					dirDialog.setMessage("Choose a directory for data file storage");
					final String dir = dirDialog.open();
					if (dir != null)
					{
						directory.setValue(dir);
					}
				}
			});

			if (InstrumentConfigurationMenu.this.acquiresData)
			{
				// Labels and values are paired by index; for example, "Complete based on file
				// size" is at index 3 and maps to code 1.
				final String[] labels = new String[4];
				final int[] values = new int[4];

				labels[0] = "Collect until stopped";
				labels[1] = "Complete based on time";
				labels[2] = "Complete based on sample count";
				labels[3] = "Complete based on file size";
				values[0] = 0;
				values[1] = 2;
				values[2] = 4;
				values[3] = 1;
				stopMode = new UIWidgets.DropDownSelectionInt(comp, "File completion: ", labels, values,
						fileCfg.endCondition);
				stopMode.addSelectionListener(new SelectionListener()
				{
					public void widgetDefaultSelected(final SelectionEvent event)
					{
						updateEndMode();
					}

					public void widgetSelected(final SelectionEvent event)
					{
						updateEndMode();
					}
				});

				endGroup = new Group(comp, SWT.SHADOW_ETCHED_IN);

				endGroup.setText("File completion");
				GridLayout elayout = new GridLayout();
				elayout.numColumns = 1;
				endGroup.setLayout(elayout);

				// End actions: new file with continuous sampling is 1, new file with stop and
				// restart is 4, and stop sampling is 0.
				final String[] list = new String[3];
				final int[] endValues = new int[3];
				list[0] = "Create new file (continuous sampling)";
				list[1] = "Create new file (stop / restart sampling)";
				list[2] = "Stop sampling";
				endValues[0] = 1;
				endValues[1] = 4;
				endValues[2] = 0;
				endAction = new UIWidgets.ButtonSelectionExclusive(endGroup, "On completion: ", list, endValues,
						fileCfg.endAction, SWT.VERTICAL, SWT.SHADOW_ETCHED_IN);
				// Completion notification is only offered when sampling stops
				endAction.addSelectionListener(new SelectionListener()
				{
					public void widgetDefaultSelected(final SelectionEvent event)
					{
						if (endAction.getValue() == 0)
						{
							completionNotification.enable(true);
						}
						else
						{
							// Clearing the shared flag while the box may still be ticked makes
							// changed() report a difference until get or set runs.
							notifyOnCompletion = false;
							completionNotification.enable(false);
						}
					}

					public void widgetSelected(final SelectionEvent event)
					{
						if (endAction.getValue() == 0)
						{
							completionNotification.enable(true);
						}
						else
						{
							notifyOnCompletion = false;
							completionNotification.enable(false);
						}
					}
				});
				// Created before updateEndMode runs, because every branch of that method enables
				// or disables this box.
				completionNotification = new UIWidgets.LabelledBoolean(endGroup, "Notify on completion: ",
						notifyOnCompletion);

				timeGroup = new Composite(endGroup, SWT.NONE);
				GridLayout tlayout = new GridLayout();
				tlayout.numColumns = 4;
				timeGroup.setLayout(tlayout);
				// The stored endTime is in seconds and is split for display; for example, 3725
				// becomes 1 hour, 2 minutes and 5 seconds.
				endTimeHours = new UIWidgets.LabelledUInt(timeGroup, "Collection time (hh:mm:ss):",
						fileCfg.endTime / 3600);
				endTimeHours.setSize(2);
				endTimeHours.setToolTipText("Enter 0 to disable");
				endTimeMinutes = new UIWidgets.LabelledUInt(timeGroup, ":", fileCfg.endTime % 3600 / 60);
				endTimeMinutes.setSize(2);
				endTimeMinutes.setToolTipText("Enter 0 to disable");
				endTimeSeconds = new UIWidgets.LabelledUInt(timeGroup, ":", fileCfg.endTime % 3600 % 60);
				endTimeSeconds.setSize(2);
				endTimeSeconds.setToolTipText("Enter 0 to disable");

				setsGroup = new Composite(endGroup, SWT.NONE);
				tlayout = new GridLayout();
				tlayout.numColumns = 2;
				setsGroup.setLayout(tlayout);
				endSets = new UIWidgets.LabelledUInt(setsGroup, "Maximum number of data samples:", fileCfg.endSets);
				endSets.setSize(6);
				endSets.setToolTipText("Enter 0 to disable");

				sizeGroup = new Composite(endGroup, SWT.NONE);
				tlayout = new GridLayout();
				tlayout.numColumns = 2;
				sizeGroup.setLayout(tlayout);
				endSize = new UIWidgets.LabelledUInt(sizeGroup, "Maximum file size (KB):", fileCfg.endSize);
				endSize.setSize(6);
				endSize.setToolTipText("Enter 0 to disable");
				// Called last, because every branch touches all the limit fields; it shows only
				// the group for the stored condition.
				updateEndMode();
			}

			set();
		}

		@Override
		public boolean changed()
		{

			// The completion widgets are compared only when they exist, that is, when the
			// instrument acquires data.
			if (InstrumentConfigurationMenu.this.acquiresData)
			{
				if (endAction.getValue() != fileCfg.endAction)
				{
					return true;
				}
				// Compares the checkbox against the shared flag rather than against fileCfg.
				if (notifyOnCompletion != completionNotification.getValue())
				{
					return true;
				}
				if (endSize.getValue() != fileCfg.endSize)
				{
					return true;
				}
				if (endSets.getValue() != fileCfg.endSets)
				{
					return true;
				}
				// Recombines hh:mm:ss into seconds before comparing; for example, 0:01:30 gives
				// 90.
				if (endTimeHours.getValue() * 3600 + endTimeMinutes.getValue() * 60 + endTimeSeconds.getValue() != fileCfg.endTime)
				{
					return true;
				}
			}
			if (!fileCfg.prefix.equals(prefix.getValue()))
			{
				return true;
			}
			if (!fileCfg.directory.equals(directory.getValue()))
			{
				return true;
			}
			return false;
		}

		@Override
		public void get()
		{
			if (InstrumentConfigurationMenu.this.acquiresData)
			{
				// The dropdown and the end action are narrowed to short to fit the descriptor
				// fields.
				fileCfg.endCondition = (short) stopMode.getValue();
				notifyOnCompletion = completionNotification.getValue();
				fileCfg.endAction = (short) endAction.getValue();
				fileCfg.endTime = endTimeHours.getValue() * 3600 + endTimeMinutes.getValue() * 60
						+ endTimeSeconds.getValue();
				fileCfg.endSets = endSets.getValue();
				fileCfg.endSize = endSize.getValue();
			}
			fileCfg.prefix = prefix.getValue();
			fileCfg.directory = directory.getValue();
		}

		@Override
		public void set()
		{
			stopMode.setValue(fileCfg.endCondition);
			prefix.setValue(fileCfg.prefix);
			directory.setValue(fileCfg.directory);
			if (InstrumentConfigurationMenu.this.acquiresData)
			{
				// Fill in a default limit for the selected completion mode
				if ((fileCfg.endCondition == 4) && (fileCfg.endSets == 0))
				{
					fileCfg.endSets = 10;
				}
				if ((fileCfg.endCondition == 2) && (fileCfg.endTime == 0))
				{
					fileCfg.endTime = 30;
				}
				if ((fileCfg.endCondition == 1) && (fileCfg.endSize == 0))
				{
					fileCfg.endSize = 10;
				}
				endSets.setValue(fileCfg.endSets);
				endSize.setValue(fileCfg.endSize);

				endTimeHours.setValue(fileCfg.endTime / 3600);
				endTimeMinutes.setValue(fileCfg.endTime % 3600 / 60);
				endTimeSeconds.setValue(fileCfg.endTime % 3600 % 60);
				endAction.setValue(fileCfg.endAction);
				// Keeps the invariant that notification only applies when sampling stops.
				if (fileCfg.endAction != 0)
				{
					notifyOnCompletion = false;
				} // Notification only applies when sampling stops
				completionNotification.setValue(notifyOnCompletion);
			}
		}

		@Override
		public void revert()
		{
			set();
		}

		@Override
		public void setReadOnly(final boolean readOnly)
		{
			// The dropdown is not locked here; updateEndMode restores it instead, using
			// readOnlyMode.
			readOnlyMode = readOnly;
			prefix.setReadOnly(readOnly);
			if (InstrumentConfigurationMenu.this.acquiresData)
			{
				endSets.setReadOnly(readOnly);
				endTimeHours.setReadOnly(readOnly);
				endTimeMinutes.setReadOnly(readOnly);
				endTimeSeconds.setReadOnly(readOnly);
				endAction.setReadOnly(readOnly);
				endSize.setReadOnly(readOnly);
			}
		}

		/**
		 * Builds a plain-text summary from fileCfg, not from the widgets, so unsaved edits do not
		 * appear in it.
		 */
		public String getPrintString()
		{
			String out = new String();

			out += "File Parameters\n";
			// The underline is 1.25 times the heading length: "File Parameters\n" has 16
			// characters, which gives a capacity of 20 and so 20 dashes.
			final StringBuffer lineBuffer = new StringBuffer((int) (out.length() * 1.25));
			for (int i = 0; i < lineBuffer.capacity(); i++)
			{
				lineBuffer.append('-');
			}
			out += lineBuffer.toString() + "\n";

			out += "\tPrefix:\t\t\t\t" + fileCfg.prefix + "\n";
			out += "\tDirectory:\t\t\t" + fileCfg.directory + "\n";
			out += "\tFile Completion:\t" + stopMode.getString(fileCfg.endCondition) + "\n";

			// The end action is printed only when a completion limit is in force.
			if (fileCfg.endCondition != 0)
			{
				out += "\t\t\t\t\t\t + " + endAction.getString(fileCfg.endAction) + "\n";
			}

			if (fileCfg.endCondition == 4)
			{
				out += "\tEnd after:\t\t\t" + fileCfg.endSets + " records" + "\n";
			}

			if (fileCfg.endCondition == 2)
			{
				// Zero hours and zero minutes are omitted; for example, 90 seconds prints as "1
				// minutes 30 seconds".
				final long hours = fileCfg.endTime / 3600;
				final long minutes = fileCfg.endTime % 3600 / 60;
				final long seconds = fileCfg.endTime % 3600 % 60;
				out += "\tEnd after:\t\t\t";
				if (hours > 0)
				{
					out += hours + " hours ";
				}
				if (minutes > 0)
				{
					out += minutes + " minutes ";
				}
				out += seconds + " seconds " + "\n";
			}

			if (fileCfg.endCondition == 1)
			{
				out += "\tEnd after:\t\t\t" + fileCfg.endSize + "KB" + "\n";
			}
			out += "\n\n";
			return out;
		}

	}

	/**
	 * menu is assigned before any tab is built, because the tab constructors read it. The file tab
	 * is only created when the instrument acquires data.
	 */
	public InstrumentConfigurationMenu(final InstrumentConfig ins, final boolean acquires, final TabbedMenu tab)
	{
		if (tab == null)
		{
			menu = new TabbedMenu();
		}
		else
		{
			menu = tab;
		}
		menu.getShell().setText(ins.getName() + " Configuration");
		if (acquires)
		{
			fileTab = new FileTab(ins.fileCfg);
			fileTab.setup(acquires);
		}
	}

	public InstrumentConfigurationMenu(final InstrumentConfig ins, final boolean acquires)
	{
		this(ins, acquires, null);
	}

	/**
	 * Relies on acquiresData having been set by an earlier tab setup; it builds a fresh FileTab
	 * that replaces the field.
	 */
	public void setupStorage(final InstrumentConfig cfg)
	{
		if (acquiresData)
		{
			// Device acquires data
			fileTab = new FileTab(cfg.fileCfg);
			fileTab.setup(acquiresData);
		}

	}

	public void open()
	{
		menu.open();
	}

	public void close()
	{
		menu.close();
	}

	/**
	 * Type 1 gets the VectrinoII menu, types 3 and 6 the file reader menu, and type 4 the AD2CP
	 * menu. Type 0 and any unknown code get this base menu without a file tab.
	 */
	public static InstrumentConfigurationMenu newConfigurationMenu(final InstrumentConfig instrument, final TabbedMenu menu,
			final boolean basic)
	{
		boolean acquires=true;
		switch (instrument.getType())
		{

			case 1:
				return new VectrinoIIMenu(instrument, menu, basic);

			case 3:
			case 6:
				return new FileReaderMenu(instrument, menu, basic);

			case 4:
				return new AD2CPMenu(instrument, menu, basic);

			default:
			case 0:
				acquires=false;
				return new InstrumentConfigurationMenu(instrument, acquires, menu);
		}

	}

	/**
	 * Forwards the flag to whichever tabs exist.
	 */
	public void setReadOnly(final boolean readOnly)
	{
		if (instrumentTab != null)
		{
			instrumentTab.setReadOnly(readOnly);
		}
		if (fileTab != null)
		{
			fileTab.setReadOnly(readOnly);
		}
	}

	/**
	 * Reports true as soon as either existing tab differs from its config.
	 */
	public boolean changed()
	{
		if ((instrumentTab != null) && instrumentTab.changed())
		{
			return true;
		}
		if ((fileTab != null) && fileTab.changed())
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns an empty string when there is no file tab.
	 */
	public String getPrintString()
	{
		String out;
		if (fileTab != null)
		{
			out = fileTab.getPrintString();
		}
		else
		{
			out = "";
		}
		return out;
	}

}
