/*
 * Drives two test-mode network instruments and a group tab holding both inside one
 * AcquisitionSystem built once for the class. The tests share that state and run in name order (a_
 * to e_): b_ records files into the temporary directory, c_ disconnects and rebuilds the tabs from
 * the saved connection file, d_ upgrades panel 0 of the rebuilt set, and e_ uses the data server's
 * first input thread. Message boxes are captured into shown and hidden, so a test checks what was
 * shown instead of waiting for a click.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import data.AttachDescriptor;
import data.FileIO;
import data.InstrumentConfig;
import menus.InstrumentGroup;
import menus.InstrumentPanel;

/**
 * Two test-mode network instruments (address TEST) in the acquisition program, grouped as a user groups them:
 * the group's record/start/stop/pause reach both members, the project entered in Project is in both recordings,
 * and the connection and configuration files hold what Read Connection File / Read Configurations expect.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstrumentGroupTest {

	static AcquisitionSystem sys;
	static Display display;
	static File dir;
	static InstrumentPanel a, b;
	static InstrumentGroup group;
	/**
	 * Texts of message boxes captured by MenusTestSupport.captureMessages; shared by every test.
	 */
	static final java.util.List<String> shown = new java.util.ArrayList<>();

	/**
	 * Runs the event loop for ms milliseconds, sleeping 10 ms whenever no event is pending, so
	 * timers and async work can run on this thread.
	 */
	static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Connects an instrument from a hand-built descriptor and returns its panel, which is taken to
	 * be the last tab added.
	 */
	static InstrumentPanel connect(String name) {
		AttachDescriptor.tAttachDescriptor desc = new AttachDescriptor.tAttachDescriptor();
		desc.name = name;
		desc.hostName = "TEST";	// what the Network Instrument dialog sets for address TEST
		desc.port = -1;
		desc.flag = 1L;
		desc.instrumentType = 4;
		desc.timeout = 2;
		// A null result is what this test treats as a successful connection.
		assertNull(sys.connectGeneric(desc, false));
		return sys.panelFolder.getPanel(sys.panelFolder.getCount() - 1);
	}

	/**
	 * A top-level item with no menu of its own (such as Project) is returned itself and text is
	 * ignored; otherwise the named item of its menu is returned.
	 */
	static MenuItem item(String menu, String text) {
		MenuItem m = MenusTestSupport.item(sys.shell.getMenuBar().getItems(), menu);
		return m.getMenu() == null ? m : MenusTestSupport.item(m.getMenu().getItems(), text);
	}

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("group").toFile();
		sys = new AcquisitionSystem();
		display = sys.display;
		sys.setupShellMenu(sys.shell);
		sys.ipmsg.createServer(32415, 30);
		sys.setBasePortOffset(0);
		sys.defaultDataDirectory = dir.getPath();
		sys.shell.open();
		MenusTestSupport.captureMessages(display, shown);
		a = connect("NetA");
		b = connect("NetB");
		// Tabs 0 and 1 are NetA and NetB, so the new group becomes tab 2.
		sys.panelFolder.addGroupTab("G1", true, AcquisitionSystem.iid++);
		group = (InstrumentGroup) sys.panelFolder.getPanel(2);
		group.addInstrument(a);
		group.addInstrument(b);
	}

	@AfterClass
	public static void stop() {
		sys.panelFolder.terminate();
		sys.ipmsg.close();
	}

	/** Configure, change a value, Cancel: nothing is asked and nothing applied. */
	@Test
	public void a_configureCancelAsksNothing() throws Exception {
		a.configure();
		Button cancel = null;
		// Finds the configuration window by its Salinity label, edits the StyledText beside it and
		// remembers that window's Cancel button; cancel stays null if no such label is open.
		for (Shell s : display.getShells())
			for (Label l : MenusTestSupport.find(s, Label.class, new java.util.ArrayList<Label>()))
				if (l.getText().equals("Salinity (ppt):")) {
					MenusTestSupport.find(l.getParent(), StyledText.class, new java.util.ArrayList<StyledText>()).get(0).setText("30.0");
					for (Button bt : MenusTestSupport.find(s, Button.class, new java.util.ArrayList<Button>()))
						if (bt.getText().equals("Cancel")) cancel = bt;
				}
		cancel.notifyListeners(SWT.Selection, new Event());
		// Gives any message box time to appear and be captured before the list is checked; "[]" is
		// the text of an empty list.
		pump(300);
		assertEquals("[]", shown.toString());
	}

	/** Project ▸ name/location/comment, then the group records: both recordings carry the project. */
	@Test
	public void b_groupRecordsStartsStopsPausesMembersWithTheProject() throws Exception {
		// Armed before the Project item is fired so it runs while that selection is still being
		// handled; the first three Text fields are name, location and comment, in that order.
		display.timerExec(300, () -> {
			for (Shell s : display.getShells()) {
				if (!"Project Information".equals(s.getText())) continue;
				java.util.List<Text> texts = MenusTestSupport.find(s, Text.class, new java.util.ArrayList<>());
				texts.get(0).setText("Harbour survey");
				texts.get(1).setText("North pier");
				texts.get(2).setText("Run one");
				for (Button bt : MenusTestSupport.find(s, Button.class, new java.util.ArrayList<>()))
					if (bt.getText().equals("Apply")) bt.notifyListeners(SWT.Selection, new Event());
			}
		});
		item("Project", null).notifyListeners(SWT.Selection, new Event());
		assertEquals("Harbour survey", sys.header.projectName);

		group.doRecordData(true);
		// doStartAcquisition(true) toggles: this call starts both members and the second call
		// below stops them, as the later assertFalse checks.
		group.doStartAcquisition(true);
		assertTrue(a.isCollectionStarted() && b.isCollectionStarted());
		pump(1500);
		group.doPauseData(true);
		assertTrue(a.isDataPaused() && b.isDataPaused());
		group.doPauseData(false);
		group.doStartAcquisition(true);
		pump(1500);
		assertFalse(a.isCollectionStarted() || b.isCollectionStarted());

		// One recording per member, each expected to carry the project fields in its header.
		File[] files = dir.listFiles((d, n) -> n.endsWith(".ntk"));
		assertEquals(2, files.length);
		for (File f : files) {
			FileIO io = new FileIO();
			io.openRead(f.getPath());
			assertEquals("Harbour survey", io.header.projectName);
			assertEquals("North pier", io.header.projectLocation);
			assertEquals("Run one", io.header.comment);
			io.close();
		}
	}

	/**
	 * Save Configurations and Save Connection File over longer files leave no stale bytes; the connection file
	 * rebuilds the group with its own name and both members; Disconnect All removes every tab.
	 */
	@Test
	public void c_connectionAndConfigurationFilesRebuildTheGroup() throws Exception {
		File nts = new File(dir, "c.nts"), ntc = new File(dir, "c.ntc");
		// Both files start as 100000 zero bytes, so a write that did not shorten them would leave
		// bytes after the last record.
		Files.write(nts.toPath(), new byte[100000]);
		Files.write(ntc.toPath(), new byte[100000]);
		sys.configurationFile = nts.getPath();
		sys.writeConfigurations(sys.configurationFile);	// File > Save Configurations
		sys.communicationsFile = ntc.getPath();
		sys.writeCommunications(sys.communicationsFile);

		try (RandomAccessFile f = new RandomAccessFile(nts, "r")) {
			sys.header.read(f);
			assertEquals("NetA", InstrumentConfig.readUnknown(f).getName());
			assertEquals("NetB", InstrumentConfig.readUnknown(f).getName());
			// The header and exactly two configurations must end the file.
			assertEquals(f.length(), f.getFilePointer());
		}

		item("Communication", "Disconnect All").notifyListeners(SWT.Selection, new Event());
		pump(500);
		assertEquals(0, sys.panelFolder.getCount());

		// what Read Connection File does with each descriptor
		try (RandomAccessFile f = new RandomAccessFile(ntc, "r")) {
			// Type 4 descriptors are instruments; any other must be type 5, a group, whose member
			// data follows the descriptor in the file and is read by the new group tab.
			while (f.getFilePointer() < f.length()) {
				AttachDescriptor.tAttachDescriptor desc = new AttachDescriptor.tAttachDescriptor();
				desc.read(f);
				if (desc.instrumentType == 4) {
					assertNull(sys.connectGeneric(desc, false));
				} else {
					assertEquals(5, desc.instrumentType);
					sys.panelFolder.addGroupTab(desc.name, true, AcquisitionSystem.iid++);
					((InstrumentGroup) sys.panelFolder.getPanel(sys.panelFolder.getCount() - 1)).read(f);
				}
			}
		}
		// Two reconnected instruments plus the rebuilt group.
		assertEquals(3, sys.panelFolder.getCount());
		InstrumentGroup g = (InstrumentGroup) sys.panelFolder.getPanel(2);
		InstrumentGroup.DeleteInstrumentMenu remove = g.new DeleteInstrumentMenu();	// the group's remove button
		assertEquals("Remove an instrument from G1", remove.getShell().getText());
		remove.getShell().dispose();
		// Started and then stopped again through the rebuilt group, with a pump to let the stop
		// settle before the next test.
		g.doStartAcquisition(true);
		assertTrue(sys.panelFolder.getPanel(0).isCollectionStarted() && sys.panelFolder.getPanel(1).isCollectionStarted());
		g.doStartAcquisition(true);
		pump(1000);
	}

	/** Upgrade, then Cancel while the instrument reports progress short of 100: the transfer stops before the call returns. */
	@Test
	public void d_cancelledUpgradeStopsSending() throws Exception {
		Files.write(new File(dir, "fw.ad2").toPath(), new byte[100000]);
		// Presses Cancel on the Upgrading window three seconds into the transfer of the
		// 100000-byte file.
		display.timerExec(3000, () -> {
			for (Shell s : display.getShells())
				if (s.getText().startsWith("Upgrading"))
					for (Button bt : MenusTestSupport.find(s, Button.class, new java.util.ArrayList<>()))
						if (bt.getText().equals("Cancel")) bt.notifyListeners(SWT.Selection, new Event());
		});
		// A cancelled upgrade returns false, and no FileReadThread may still be alive once it has
		// returned.
		assertFalse(sys.panelFolder.getPanel(0).upgradeFirmware(dir.getPath(), "fw.ad2"));
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t.getName().equals("FileReadThread") && t.isAlive());
	}

	/** A data link that fails other than at end of file (its socket closed under it) ends its input thread. */
	@Test
	public void e_brokenDataLinkEndsItsInputThread() throws Exception {
		DataCollectionServer.InputThread t = sys.ipmsg.inputThreads.get(0);
		assertTrue(t.isAlive());
		t.close();
		// Waits at most about five seconds (50 pumps of 100 ms) for the closed thread to end.
		for (int i = 0; i < 50 && t.isAlive(); i++) pump(100);
		assertFalse(t.isAlive());
	}
}
