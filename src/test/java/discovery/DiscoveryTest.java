/*
 * Starts an emulated network instrument in its own network namespace through a shell script, then
 * runs each scenario in a child JVM inside a second namespace and checks that JVM's output. The
 * child JVM re-enters this class through main, drives the real discovery and acquisition windows
 * by firing SWT selection events, and prints each observation as a line starting with "= ". The
 * parent only compares strings, so every assertion passes the child's whole output as its message.
 * Setup must succeed before any test and is skipped, not failed, without root or iproute2;
 * teardown stops the namespaces and deletes the temp folder.
 */
package discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Discovery with the network-instrument stand-in answering. Discover joins the multicast group on every
 * non-loopback interface, so neither it nor the stand-in may run in this JVM's namespace: stubs/instrument-netns.sh
 * puts the stand-in in a namespace of its own and joins it by a veth pair to a second one, where each test runs the
 * client in a child JVM (main below) through the program's own classes, and reports what it saw ("= ..." lines).
 * Needs root and iproute2; all traffic stays on the pair and loopback.
 */
public class DiscoveryTest {

	/**
	 * Namespace base name. It stays null when the assumption skips setup, and teardown checks it;
	 * the client runs in ns + "-pc" and the instrument is expected on interface ns + "1".
	 */
	static String ns;
	static File dir, script;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Checks the usual install locations of the ip tool.
		boolean ip = new File("/usr/sbin/ip").exists() || new File("/sbin/ip").exists() || new File("/usr/bin/ip").exists();
		// A false assumption skips the whole class instead of failing it.
		Assume.assumeTrue("needs root and iproute2", ip && "root".equals(System.getProperty("user.name")));
		// The pid suffix keeps the namespace names of separate test JVMs from colliding.
		ns = "dt" + ProcessHandle.current().pid();
		dir = Files.createTempDirectory("discovery").toFile();
		script = new File(System.getProperty("basedir", "."), "stubs/instrument-netns.sh");
		// The script's combined output goes to netns.out, and that text is the message if the
		// start exits non-zero.
		int started = netns("start", new File(dir, "instrument").getPath());
		assertEquals(read(new File(dir, "netns.out")), 0, started);
		File log = new File(dir, "instrument-netns.log");
		// Polls the log every 100 ms for up to 60 s; exists() is checked first because reading a
		// missing file would throw.
		for(int i = 0; i < 600 && !(log.exists() && read(log).contains("Network instrument stand-in on")); i++)
			Thread.sleep(100);
		// Beyond being ready, the instrument must have bound discovery to the namespace's
		// interface, ns + "1".
		assertTrue(read(log), read(log).contains("discovery on " + ns + "1"));
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		if(ns == null) return;
		netns("stop");
		// Reverse path order deletes each file before its folder, so every directory is empty when
		// it is deleted.
		try(java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
			files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	/** Acquisition program: Discover lists the stand-in; Connect > Network Discover lists it and opens its tab. */
	@Test(timeout = 180000)
	public void acquisitionDiscoverAndNetworkDiscover() throws Exception {
		String out = client("acquisition");
		// Each message is the child's full output, so a failure shows what the client printed
		// instead.
		assertTrue(out, out.contains("= window ad2cp-standin : AD2CP AD2CP stand-in SN: 100432"));
		assertTrue(out, out.contains("= listed [ad2cp-standin, All]"));
		assertTrue(out, out.contains("Connected to 10.254.75.2:9001"));
		assertTrue(out, out.contains("= tab ad2cp-standin"));
	}

	/** DiscoverInstruments -xadmin: Clear, Search, Network Configuration Apply on both tabs, a new search shows it. */
	@Test(timeout = 180000)
	public void discoverInstrumentsApplyShowsInNewSearch() throws Exception {
		String out = client("search");
		assertTrue(out, out.contains("= cleared 0"));
		assertTrue(out, out.contains("= searched 1 ad2cp-standin : AD2CP AD2CP stand-in SN: 100432"));
		assertTrue(out, out.contains("= tabs [IP Configuration (10.254.75.2), Administration]"));
		assertTrue(out, out.contains("= new search host probe-7 telnet true"));
		assertTrue(out, out.contains("= about open"));
	}

	/** The configuration window's pop-up: system log, picture and the instrument's remote functions. */
	@Test(timeout = 180000)
	public void configurationPopUpMenu() throws Exception {
		String out = client("popup");
		assertTrue(out, out.contains("= menu [Get system log, Change instrument picture, Restore defaults, Clear system log]"));
		assertTrue(out, out.contains("= log true true"));
		assertTrue(out, out.contains("= cleared null 0"));
		assertTrue(out, out.contains("= picture null probe.png"));
	}

	/**
	 * Runs the script with bash and passes the namespace name in NS. Each call overwrites
	 * netns.out, and the script's exit code is returned.
	 */
	static int netns(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of("bash", script.getPath()));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "netns.out"));
		pb.environment().put("NS", ns);
		return pb.start().waitFor();
	}

	static String read(File f) throws Exception {
		// ISO-8859-1 maps every byte to a character, so any output can be decoded.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Runs main(job) in a JVM in the client namespace and returns what it printed. */
	static String client(String job) throws Exception {
		File out = new File(dir, job + ".out");
		// Starts the same Java binary and class path inside the client namespace and runs this
		// class's main with the job name and the temp folder.
		ProcessBuilder pb = new ProcessBuilder("ip", "netns", "exec", ns + "-pc", System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), DiscoveryTest.class.getName(), job, dir.getPath());
		Process p = pb.directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		// The 150 s wait is shorter than the 180 s test timeout, so a hung child is killed and its
		// partial output is still returned and asserted on.
		if(!p.waitFor(150, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		return read(out);
	}

	// ---------------------------------------------------------------- the client side (child JVM)

	public static void main(String[] args) {
		try {
			if(args[0].equals("acquisition")) acquisition();
			else if(args[0].equals("search")) search();
			else popup(new File(args[1]));
		} catch(Throwable t) {
			// Failures go to stdout, which is the captured output, so the parent's assertion
			// message shows the stack trace.
			t.printStackTrace(System.out);
		}
		System.out.flush();
		// halt ends the JVM at once, even while UI or network threads started by the program are
		// still running.
		Runtime.getRuntime().halt(0);
	}

	static void result(String s) {
		// The "= " prefix separates results from the program's own console output.
		System.out.println("= " + s);
	}

	static void select(Widget w) {
		// Fires the selection listeners directly with an empty event, so the handlers run at once
		// on the calling thread without a real click.
		w.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	static MenuItem item(Menu menu, String text) {
		for(MenuItem i : menu.getItems())
			if(i.getText().replace("&", "").equals(text)) return i;
		throw new AssertionError("no menu item " + text);
	}

	/**
	 * Depth-first and parents first, so controls nested in composites at any depth are collected.
	 */
	static List<Control> controls(Composite c, List<Control> all) {
		for(Control k : c.getChildren()) {
			all.add(k);
			if(k instanceof Composite) controls((Composite) k, all);
		}
		return all;
	}

	static Button button(Shell shell, String text) {
		for(Control c : controls(shell, new ArrayList<Control>()))
			if(c instanceof Button && ((Button) c).getText().trim().equals(text)) return (Button) c;
		throw new AssertionError("no button " + text);
	}

	static Shell shell(Display display, String title) {
		for(Shell s : display.getShells())
			if(!s.isDisposed() && s.isVisible() && title.equals(s.getText())) return s;
		return null;
	}

	static void acquisition() throws Exception {
		// The program's main runs its own event loop on this thread, so its Display belongs to it
		// and is reached only through syncExec and asyncExec.
		Thread main = new Thread(() -> {
			try {
				// Called by name through reflection because a class in the unnamed package cannot
				// be imported from a named package.
				Class.forName("AcquisitionSystem").getMethod("main", String[].class).invoke(null, (Object) new String[] { "-c" });
			} catch(Exception e) {
				e.printStackTrace(System.out);
			}
		});
		main.start();
		final Shell[] sys = new Shell[1];
		Display display = null;
		// Waits up to 30 s for the display to exist and show a visible shell with a menu bar.
		for(int i = 0; i < 300 && sys[0] == null; i++) {
			Thread.sleep(100);
			display = Display.findDisplay(main);
			try {
				if(display != null) display.syncExec(() -> {
					for(Shell s : Display.getCurrent().getShells())
						if(s.isVisible() && s.getMenuBar() != null) sys[0] = s;
				});
			} catch(NullPointerException e) {	// the display is still being made
			}
		}
		final Display d = display;
		// Discover (menu bar): the DiscoveryDisplay window of the instruments found
		d.syncExec(() -> {
			// Opening Discover must leave the Network Instruments window visible before the select
			// returns, or shell returns null and the walk fails.
			select(item(sys[0].getMenuBar(), "Discover"));
			for(Control c : controls(shell(d, "Network Instruments"), new ArrayList<Control>()))
				if(c instanceof Button) result("window " + ((Button) c).getText());
		});
		// Connect > Network Discover: the instrument list, Apply, and the tab that opens
		d.syncExec(() -> d.timerExec(200, new Runnable() {
			public void run() {
				Shell s = shell(d, "Network Parameters");
				if(s == null) {
					d.timerExec(200, this);
					return;
				}
				for(Control c : controls(s, new ArrayList<Control>()))
					if(c instanceof Combo) result("listed " + List.of(((Combo) c).getItems()));
				select(button(s, "Apply"));
			}
		}));
		// asyncExec lets this thread go on polling for the tab instead of waiting for the selected
		// menu action to finish.
		d.asyncExec(() -> select(item(item(item(sys[0].getMenuBar(), "Communication").getMenu(), "Connect").getMenu(), "Network Discover")));
		final String[] tab = new String[1];
		// Polls up to 30 s for a tab of that name in any tab folder of the main window.
		for(int i = 0; i < 300 && tab[0] == null; i++) {
			Thread.sleep(100);
			d.syncExec(() -> {
				for(Control c : controls(sys[0], new ArrayList<Control>()))
					if(c instanceof TabFolder)
						for(TabItem t : ((TabFolder) c).getItems())
							if(t.getText().equals("ad2cp-standin")) tab[0] = t.getText();
			});
		}
		// If the tab never appeared this prints null, and the parent's assertion fails.
		result("tab " + tab[0]);
	}

	static void search() throws Exception {
		DiscoverInstruments di = new DiscoverInstruments(false, true);	// as with -xadmin
		DiscoveryDisplay d = di.discover;
		Menu menu = item(di.shell.getMenuBar(), "Discover").getMenu();
		select(item(menu, "Clear"));
		// Clear must empty the unit list, so the count is 0.
		result("cleared " + d.units.size());
		select(item(menu, "Search"));
		// get(0) throws if the search found nothing; main prints that trace for the parent to see.
		result("searched " + d.units.size() + " " + d.units.get(0).button.getText());

		// Selecting a unit's button opens its configuration window, reachable through configMenu.
		select(d.units.get(0).button);
		ConfigMenu cm = d.configMenu;
		List<String> tabs = new ArrayList<String>();
		for(Control c : controls(cm.menu.getShell(), new ArrayList<Control>()))
			if(c instanceof TabFolder)
				for(TabItem t : ((TabFolder) c).getItems())
					tabs.add(t.getText());
		result("tabs " + tabs);
		cm.ipTab.hostName.setValue("probe-7");
		// The host name is applied on the first tab, before switching to the second.
		select(button(cm.menu.getShell(), "Apply"));
		cm.menu.setSelection(1);
		// Inverts the current setting, so a change shows whatever state the instrument started in.
		boolean telnet = !cm.adminTab.enableTelnet.getValue();
		cm.adminTab.enableTelnet.setValue(telnet);
		select(button(cm.menu.getShell(), "Apply"));
		select(button(cm.menu.getShell(), "OK"));

		// A new search rebuilds the units, so the values are read from a freshly opened
		// configuration window.
		select(item(menu, "Search"));
		select(d.units.get(0).button);
		cm = d.configMenu;
		result("new search host " + cm.ipTab.hostName.getValue() + " telnet " + (cm.adminTab.enableTelnet.getValue() == telnet ? "true" : "false"));

		select(item(item(di.shell.getMenuBar(), "Help").getMenu(), "About"));
		// The About window is found by its exact title; null is printed as missing.
		Shell about = shell(di.display, "Seacrest Networked Instrument Discovery");
		result("about " + (about != null ? "open" : "missing"));
	}

	static void popup(File dir) throws Exception {
		DiscoveryDisplay d = new DiscoveryDisplay();
		d.setup(true, true);
		select(d.units.get(0).button);
		ConfigMenu cm = d.configMenu;
		Unit u = cm.ins;
		// Prints the items of every control that has a pop-up menu.
		for(Control c : controls(cm.menu.getShell(), new ArrayList<Control>()))
			if(c.getMenu() != null) {
				List<String> items = new ArrayList<String>();
				for(MenuItem i : c.getMenu().getItems())
					items.add(i.getText());
				result("menu " + items);
			}
		// What the items run: the system log, a remote function (clearing that log), a new picture
		result("log " + d.getSyslog(u) + " " + (u.sysLog.length > 0));
		RemoteFunction clear = null;
		for(RemoteFunction f : u.functions)
			if(f.desc.functionName.equals("Clear system log")) clear = f;
		String res = d.execRemoteFunction(clear, u);
		// The log is fetched again so its length shows the state after clearing.
		d.getSyslog(u);
		result("cleared " + res + " " + u.sysLog.length);
		ImageLoader png = new ImageLoader();
		// An 8-by-8, 24-bit direct-palette image is enough to produce a valid PNG file for the
		// upload.
		png.data = new ImageData[] { new ImageData(8, 8, 24, new PaletteData(0xff0000, 0xff00, 0xff)) };
		File pic = new File(dir, "probe.png");
		png.save(pic.getPath(), SWT.IMAGE_PNG);
		res = d.setPicture(u, pic.getPath());
		// The headers are re-read so that fileName shows what the instrument now holds; the
		// assertion expects a null result and probe.png.
		d.getPictures();
		result("picture " + res + " " + u.pictHdr.fileName);
	}
}
