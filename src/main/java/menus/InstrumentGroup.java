/*
 * Groups several instrument panels of one configuration type, all taken from the same TabFolder,
 * and drives them as one tab. Each member is wrapped in an InstrumentMonitor, which adds a status
 * strip to the group's two-column plot area. instrumentList holds these wrappers, and the
 * toolbar's add and remove buttons open small dialogs that edit it. The first member supplies a
 * copy of its configuration for the group's configuration dialog; applying that dialog stops any
 * collecting members, writes the shared configuration to each, then restarts them. Record, pause,
 * reset and firmware calls reach every member, and write/read persist the group as a count plus
 * member names.
 */
package menus;

import comms.SRRMessage;
import comms.TypeIO;

import data.AttachDescriptor;
import data.InstrumentConfig;
import data.StatusData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Instrument Group
 * 
 */

public class InstrumentGroup extends InstrumentPanel {

	/**
	 * Wrappers of the grouped panels in the order they were added; index 0's config type decides
	 * which further panels may join, and DeleteInstrumentMenu uses list positions as its selection
	 * values.
	 */
	ArrayList<InstrumentMonitor> instrumentList;
	private CoolItem coolBarItem;
	private ToolBar toolBar;
	private ToolItem addInstrumentItem;
	private ToolItem deleteInstrumentItem;
	TabFolder folder;
	String name;
	/**
	 * Shared by every monitor: the first InstrumentMonitor creates it, and the toolbar's dispose
	 * listener disposes it and resets it to null, so a later monitor makes a new one.
	 */
	Font labelFont = null;
	GroupTabbedMenu tabMenu;

	@Override
	public String type() {
		return "Group";
	}
	
	/**
	 * Member wrapper that shows the member's name and a copy of its status lights in a strip
	 * inside the plot area; its stopped() checks whether the whole group has finished collecting.
	 */
	public class InstrumentMonitor extends Monitor {
		InstrumentPanel.StatusLayout status;
		
		public InstrumentMonitor(InstrumentPanel panel) {
			super(panel);
			
			status = new StatusLayout(plotComposite);
			if (labelFont == null)
				labelFont = new Font(display, "Arial", 16, SWT.BOLD);
			GridData gridData2 = new GridData();        
			gridData2.horizontalAlignment = GridData.FILL;
			gridData2.grabExcessHorizontalSpace = true;
			status.group.setLayoutData(gridData2);
			status.group.setBackground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
			status.group.setForeground(display.getSystemColor(SWT.COLOR_DARK_BLUE));
			status.instrumentLabel.setBackground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
			status.instrumentLabel.setForeground(display.getSystemColor(SWT.COLOR_DARK_BLUE));
			status.instrumentLabel.setFont(labelFont);
			status.lightsComp.setBackground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
			GridData gridData = new GridData();
			gridData.horizontalAlignment = GridData.END;
			gridData.grabExcessHorizontalSpace = true;
			status.lightsComp.setLayoutData(gridData);
			status.setText(panel.config.getName());
	    	// Copies each light colour and label from the member panel's own status group, so the
	    	// strip starts with the same lights.
	    	for (int i=0; i< panel.statusGroup.getNLights(); i++) {
	    		status.addStatusLight(panel.statusGroup.getLightColor(i), panel.statusGroup.getLightText(i));
	    	}	
	    	plotComposite.layout(true);
		}
		
		/**
		 * Removes the wrapper from instrumentList before disposing its widgets, then lays out the
		 * plot area again so the remaining strips close the gap; the disposed checks let this run
		 * after the window has already gone.
		 */
		public void delete() {
			if (instrumentList.contains(this))
				instrumentList.remove(this);
			if (! status.group.isDisposed())
				status.group.dispose();
			if (! status.instrumentLabel.isDisposed())
				status.instrumentLabel.dispose();
			if (! plotComposite.isDisposed())
				plotComposite.layout(true);
			super.delete();
		}
		
		public void updateStatus(StatusData statusData) {
			status.update(statusData);
		}
		
		public void stopped(String err) {
			// j ends equal to the list size only if no member is collecting; e.g. with three
			// members and the second still running, the loop stops at j = 1 and the group stays
			// started. An empty list also counts as stopped.
			int j = 0;
			// The group is stopped once none of its instruments is still collecting
			for (j=0; j<instrumentList.size() && !instrumentList.get(j).panel.collectionStarted; j++);
			if (j == instrumentList.size()) {
				collectionStarted = false;
				collectionStopped();
			}
		}
	}

	/**
	 * Sets up an attach descriptor carrying the group name and id, a cool-bar toolbar with add and
	 * remove buttons, and a two-column equal-width grid in the plot area so member strips sit two
	 * per row.
	 */
	public InstrumentGroup(TabFolder parent, int style, String name, boolean basicMenu, int id) {
		super(parent, style, basicMenu, false);
		statusGroup.setText("Instrument Group: "+name);
		attachDescriptor = new AttachDescriptor.tAttachDescriptor();
		instrumentID = id;
		attachDescriptor.instrumentType = 5;
		attachDescriptor.name = name;
		this.name = name;
		instrumentList = new ArrayList<InstrumentMonitor>();
		folder = parent;
		coolBarItem = new CoolItem(scopeCoolBar, SWT.NONE);
		toolBar = new ToolBar(scopeCoolBar, SWT.FLAT);
		// This font and the shared label font are disposed in the listener below, so their
		// lifetime ends with the toolbar's.
		final Font toolBarFont = new Font(display, "Arial", 18, SWT.BOLD);
		toolBar.setFont(toolBarFont);
		toolBar.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				toolBarFont.dispose();
				if (labelFont != null) {
					labelFont.dispose();
					labelFont = null;
				}
			}
		});
		scopeCoolBar.setLocked(false);
		coolBarItem.setControl(toolBar);
		addInstrumentItem = new ToolItem(toolBar, SWT.PUSH);
		addInstrumentItem.setImage(UIWidgets.getTransparentImage("BallotCheck.png"));
		addInstrumentItem.setToolTipText("Add an instrument to this group");
		// Default and normal selection both open the add dialog.
		addInstrumentItem.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
				addInstrument();				
			}
			public void widgetSelected(SelectionEvent arg0) {
				addInstrument();
			}		
		});
		deleteInstrumentItem = new ToolItem(toolBar, SWT.PUSH);
		deleteInstrumentItem.setImage(UIWidgets.getTransparentImage("BallotX.png"));
		deleteInstrumentItem.setToolTipText("Remove an instrument from this group");
		deleteInstrumentItem.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
				deleteInstrument();				
			}
			public void widgetSelected(SelectionEvent arg0) {
				deleteInstrument();
			}		
		});
		// Packing first gives the toolbar its natural size, which is then used for the cool item's
		// size and minimum so it cannot be shrunk below its buttons.
		toolBar.pack();
		Point size = toolBar.getSize();
		coolBarItem.setSize(coolBarItem.computeSize(size.x, size.y));
		coolBarItem.setMinimumSize(size);
		topComposite.layout(true);
		GridLayout grid = new GridLayout();
		grid.numColumns = 2;
		grid.makeColumnsEqualWidth = true;
		plotComposite.setLayout(grid);
		plotComposite.setBackground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
	}
	
	/**
	 * Dialog listing members by name, each mapped to its instrumentList index; apply deletes the
	 * chosen wrapper.
	 */
	public class DeleteInstrumentMenu extends UIWidgets.ShellMenu {

		protected UIWidgets.DropDownSelectionInt instruments = null;
		
		public DeleteInstrumentMenu() {
			super(true);

			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			menuComp.setLayout(layout);

			int size = 0;
			size = instrumentList.size();
			String[] inames = new String[size];
			int[] iinstr = new int[size];
			for (int i=0; i<size; i++) {
				inames[i] = instrumentList.get(i).panel.config.getName();
				iinstr[i] = i;
			}
			// With no members no drop-down is built and instruments stays null, so
			// deleteInstrument does not open the dialog.
			if (size > 0) {
				instruments = new UIWidgets.DropDownSelectionInt(menuComp, "Grouped Instruments: ", inames, iinstr, iinstr[0]);
			} else {
				displayError("Group contains no instruments");
			}
			shell.setText("Remove an instrument from "+name);
		}
		
		public void apply() {
			// The index refers to the list as it was when the dialog was built.
			int r = instruments.getValue();

			instrumentList.get(r).delete();
			shell.close();
			cancelled = false;
		}
	}
	
	/**
	 * Dialog offering panels from the same TabFolder that may join: not groups, with a config, not
	 * already members and, once the group has a member, of the first member's config type.
	 */
	public class AddInstrumentMenu extends UIWidgets.ShellMenu {

		public UIWidgets.DropDownSelectionObject instruments = null;
		Object[] availInstr;
		
		public AddInstrumentMenu() {
			super(true);

			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			menuComp.setLayout(layout);

			int size = 0;
			// The tab count is the upper bound for both arrays; size is then reused as the number
			// of candidates filled in.
			size = folder.getItemCount();
			String[] names = new String[size];
			Object[] instr = new Object[size];
			size = 0;
			for (int i=0; i<folder.getItemCount(); i++) {
				InstrumentPanel panel = (InstrumentPanel)folder.getItem(i).getData();
				if (!(panel instanceof InstrumentGroup)) {
					if (instrumentList.size() > 0) {
						if ((panel != null) && (panel.config != null) && instrumentList.get(0).panel.config.getType() == panel.config.getType()) {
							int m=0;
							// m reaches the list size only when the panel is not already a member.
							for (m=0; m<instrumentList.size() && instrumentList.get(m).panel != panel; m++);
							if (m >= instrumentList.size()) {
								names[size] = panel.config.getName();
								instr[size] = panel;
								size++;
							}
						}
					} else {
						if ((panel != null) && (panel.config != null)) {
							names[size] = panel.config.getName();
							instr[size] = panel;
							size++;
						}
					}
				}
			}
			// E.g. candidates A and B give entries "A", "B", "Add all" mapped to panel A, panel B
			// and null, with A selected by default.
			if (size > 0) {
				String[] inames = new String[size+1];
				availInstr = new Object[size+1];
				for (int i=0; i<size; i++) {
					inames[i] = names[i];
					availInstr[i] = instr[i];
				}
				// A null entry selects all available instruments
				inames[size] = "Add all";
				availInstr[size] = null;
				instruments = new UIWidgets.DropDownSelectionObject(menuComp, "Available Instruments: ", inames, availInstr, availInstr[0]);
			} else {
				displayError("No remaining instruments of same type available to add to group");
			}
			shell.setText("Add an instrument to "+name);
		}
		
		public void apply() {
			// Null means "Add all": every entry except the trailing null is added, each still
			// passing addInstrument's duplicate and type checks, and instr ends as the last
			// candidate, whose upgradeStringMatches is passed on.
			InstrumentPanel instr = (InstrumentPanel) instruments.getValue();
			if (instr == null) {
				for (int i=0; i<availInstr.length-1; i++) {
					instr = (InstrumentPanel)availInstr[i];
					addInstrument(instr);
				}
			} else {
				addInstrument(instr);
			}
			setUpgradeMatch(instr.upgradeStringMatches);

			shell.close();
			cancelled = false;
		}
	}
	
	/**
	 * Writes the member count as an unsigned 16-bit value followed by each member name; read
	 * reverses this and rejoins members by name.
	 */
	public void write(DataOutput dout) throws IOException {
		TypeIO type = new TypeIO();

		type.writeUint16_t(instrumentList.size(), dout);
		for (int i=0; i<instrumentList.size(); i++) {
			InstrumentPanel panel = instrumentList.get(i).panel;
			type.writeString(panel.config.getName(), dout);
		}
	}

	public void read(DataInput din) throws IOException {
		TypeIO type = new TypeIO();

		int nins = type.readUint16_t(din);
		for (int i=0; i<nins; i++) {
			String name = type.readString(din);
			// A name with no matching tab is skipped by addInstrument(String).
			addInstrument(name);
		}
	}

	/**
	 * Adds the first tab whose panel config name equals name exactly; does nothing if none
	 * matches.
	 */
	public void addInstrument(String name) {
		for (int i=0; i<folder.getItemCount(); i++) {
			InstrumentPanel panel = (InstrumentPanel)folder.getItem(i).getData();
			if ((panel != null) && (panel.config != null) && panel.config.getName().contentEquals(name)) {
				addInstrument(panel);
				return;
			}
		}
	}

	public void addInstrument() {
		AddInstrumentMenu menu = new AddInstrumentMenu();
		// instruments is null when no candidate was found, so the dialog is only opened and waited
		// on when there is something to add.
		if (menu.instruments != null) {
			menu.open();
			menu.block();
		}
	}
	
	/**
	 * A panel already present is ignored. The first member must not be collecting because its
	 * configuration is copied into the group's config; later members only need the same config
	 * type as the first.
	 */
	public void addInstrument(InstrumentPanel instr) {
		for (int m=0; m<instrumentList.size(); m++) {
			if (instrumentList.get(m).panel == instr)
				return;
		}
		if (instrumentList.size() == 0) {
			if (instr.collectionStarted) {
				displayError("Data collection must be stopped in order to allow the configuration to be read");
			} else {
				config = instr.getConfigurationCopy();
				statusGroup.setText("Group "+attachDescriptor.name+" : "+config.getTypeName());
				InstrumentMonitor mtr = new InstrumentMonitor(instr);
				instrumentList.add(mtr);
			}
		} else {
			if (instr.config.getType() == instrumentList.get(0).panel.config.getType()) {
				InstrumentMonitor mtr = new InstrumentMonitor(instr);
				instrumentList.add(mtr);
			} else {
				displayError("Instruments must be of same type to allow them to be grouped together");
			}
		}
	}
	
	public void deleteInstrument() {
		DeleteInstrumentMenu menu = new DeleteInstrumentMenu();
		if (menu.instruments != null) {
			menu.open();
			menu.block();
		}
	}
	
	public void doRecordData(boolean record) {
		// The group's own state changes first, then every member gets the same record flag.
		super.doRecordData(record);
		for (int i=0; i<instrumentList.size(); i++) {
			InstrumentPanel panel = instrumentList.get(i).panel;
			panel.doRecordData(record);
		}
	}
	
	/**
	 * Two passes: first every stopped member whose state differs from the group's is set up, then
	 * each member whose state still differs is started, so all setup happens before any member
	 * starts.
	 */
	public void doStartAcquisition(boolean setup) {
		super.doStartAcquisition(setup);
		for (int i=0; i<instrumentList.size(); i++) {
			InstrumentPanel panel = instrumentList.get(i).panel;
			if (panel.collectionStarted != collectionStarted) {
				if (! panel.collectionStarted) {
					panel.setupCollection();
				}
			}
		}
		for (int i=0; i<instrumentList.size(); i++) {
			InstrumentPanel panel = instrumentList.get(i).panel;
			if (panel.collectionStarted != collectionStarted) {
				panel.doStartAcquisition(false);
			}
		}
	}

	public void doPauseData(boolean pause) {
		super.doPauseData(pause);
		for (int i=0; i<instrumentList.size(); i++) {
			InstrumentPanel panel = instrumentList.get(i).panel;
			panel.doPauseData(pause);
		}
	}
	
	private class GroupTabbedMenu extends TabbedMenu {
		
		public GroupTabbedMenu() {
		}
		
		/**
		 * Applies the group's configuration to every member. If any member is collecting, the user
		 * must answer so that UIWidgets.getResponse returns 32; any other answer leaves the
		 * members unchanged.
		 */
		public int processApply() {
			int i = super.processApply();
			boolean oneRunning = false;
			for (int j=0; j<instrumentList.size(); j++) {
				InstrumentPanel panel = instrumentList.get(j).panel;
				if (panel.collectionStarted)
					oneRunning = true;
			}
			if (oneRunning && (32 != UIWidgets.getResponse("Do you want to stop, reconfigure and then re-start instruments which are collecting?", getShell()))) {
				displayError("Configuration not applied");
				return i;
			}
			// Records which members were collecting so only they are set up again and restarted.
			boolean[] started = new boolean[instrumentList.size()];
			for (int k=0; k<instrumentList.size(); k++) {
				InstrumentPanel panel = instrumentList.get(k).panel;
				InstrumentConfig insConfig = panel.config;
				SRRMessage message = panel.message;
				if (panel.isCollectionStarted()) {
					panel.stopCollection();
					started[k] = true;
				} else {
					started[k] = false;
				}
				// Under each member's message lock the group config, with the member's own
				// instrument field copied in, is sent as command 1 and the reply read into the
				// member's config; a reply command of 11 leads to a command 4 request whose string
				// is shown with the member's name.
				message.take();
				try {
					message.clear();
					config.instrument = panel.config.instrument;
					config.write(message.getOutputStream());
					message.sendNoErrCheck(1);
					insConfig.read(message.getInputStream());
					errored = false;
					if (message.getCommand() == 11) {
						message.sendNoErrCheck(4);
						String s = typeIO.readString(message.getInputStream());
						displayError(panel.config.getName()+" : "+s);
						errored = true;
					}
					if (started[k])
						panel.setupCollection();
				} catch (IOException e) {
	        		displayError(panel.config.getName()+" : "+e.getMessage());
					errored = true;
				}
				// Released after the try block, so an IOException still frees the message for
				// other users.
				message.give();
			}
			// Restarts happen in a separate loop once every member has been reconfigured.
			for (int k=0; k<instrumentList.size(); k++) {
				InstrumentPanel panel = instrumentList.get(k).panel;
				if (started[k])
					panel.startCollection();
			}
			instrumentConfigurationMenu.setAll();
			stoppedNotification = instrumentConfigurationMenu.getNotification();
			return i;
		}
		
		/**
		 * OK, cancel and close all clear instrumentConfigurationMenu so the next configure()
		 * builds a new dialog.
		 */
		public void processOK() {
			super.processOK();	
			instrumentConfigurationMenu.setAll();
			stoppedNotification = instrumentConfigurationMenu.getNotification();
			instrumentConfigurationMenu = null;
		}
		
		public void processCancel() {
			super.processCancel();	
			instrumentConfigurationMenu = null;
		}
		
		public void close() {
			super.close();	
			instrumentConfigurationMenu = null;
		}
		
	}
		
	/**
	 * A dialog that is still open is brought to the front instead of being recreated.
	 */
	public void configure() {
		tabMenu = new GroupTabbedMenu();
		if (instrumentConfigurationMenu == null) {
			instrumentConfigurationMenu = InstrumentConfigurationMenu.newConfigurationMenu(config, tabMenu, basicConfig);
			instrumentConfigurationMenu.setMessage(message);
			instrumentConfigurationMenu.setNotification(stoppedNotification);
			instrumentConfigurationMenu.open();
		} else
			instrumentConfigurationMenu.bringToFront();
	}

	public void setInstrument(InstrumentConfig cfg) {
	}
	
	/**
	 * Every member is tried even after a failure; the result is true only if all succeeded, and
	 * true for an empty group.
	 */
	public boolean upgradeFirmware(String path, String fname) {
		boolean ok = true;
		for (int i=0; i<instrumentList.size(); i++) {
			InstrumentPanel panel = instrumentList.get(i).panel;
			if (!panel.upgradeFirmware(path, fname))
				ok = false;
		}
		return ok;
	}
	
	public boolean reset() {
		for (int i=0; i<instrumentList.size(); i++) {
			InstrumentPanel panel = instrumentList.get(i).panel;
			panel.reset();
		}
		return true;
	}

	/**
	 * The group's own setup, start and stop only touch its collectionStarted flag; members are
	 * driven through doStartAcquisition and the other forwarding methods.
	 */
	public String setupCollection() {
		return null;
	}
	
	public String startCollection() {
		collectionStarted = true;
		return null;
	}
	
	/**
	 * syncExec runs the button update and message on the display thread and blocks the caller
	 * until they finish; skipped once the display is disposed.
	 */
	public void collectionStopped() {
		if (!display.isDisposed()) {
			display.syncExec(new Runnable() {
				public void run() {
					updateButtons();	
					if (stoppedNotification ) {
			    		UIWidgets.displayMessage("Data collection complete", shell, SWT.ICON_INFORMATION);
					}
				}
			});
		}
	}
	
	/**
	 * Concatenates the members' non-null messages; null when none returned text, including an
	 * empty group.
	 */
	public String setConfiguration() {
		String ret = "";
		for (int i=0; i<instrumentList.size(); i++) {
			InstrumentPanel panel = instrumentList.get(i).panel;
			String s;
			if ((s = panel.setConfiguration()) != null)
				ret += s;
		}
		if (ret.length() == 0)
			return null;
		return ret;
	}
	
	public String stopCollection() {
		String ret = null;
		collectionStarted = false;
		return ret;
	}
	
	public void terminate() {
	}
	
	public void disconnect() {
		if (instrumentConfigurationMenu != null) {
			instrumentConfigurationMenu.close();
			instrumentConfigurationMenu = null;
		}
		// Deletes from last to first because each delete removes its wrapper from instrumentList,
		// which would shift later entries under a forward index.
		for (int i=instrumentList.size()-1; i>=0; i--)
			instrumentList.get(i).delete();
		terminate();
		dispose();
	}
	
	public void close() {
		if (instrumentConfigurationMenu != null)
			instrumentConfigurationMenu.close();
	}

}
