import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The check for new software at start reads the software page (the stand-in in stubs/update-page, served here
 * on 127.0.0.1:80, its host name resolved through -Djdk.net.hosts.file or the test's own hosts file) with the
 * flavour and version the program reads from its jar's manifest; About shows them, and its check box turns the
 * check off through UpdateCheck.txt.
 */
public class UpdateCheckTest {

	static {
		try {
			File hosts = File.createTempFile("hosts", "");
			Files.write(hosts.toPath(), "127.0.0.1 www.acme.example\n".getBytes());
			if (System.getProperty("jdk.net.hosts.file") == null)
				System.setProperty("jdk.net.hosts.file", hosts.getPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static HttpServer page;
	static int requests;
	static String webVersion;
	static AcquisitionSystem sys;
	static final List<String> shown = new ArrayList<>();
	static final File check = new File("UpdateCheck.txt");

	@BeforeClass
	public static void start() throws Exception {
		String stub = new String(Files.readAllBytes(Paths.get(System.getProperty("basedir", "."),
				"stubs/update-page/en/support/software")));
		page = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		page.createContext("/en/support/software", x -> {
			requests++;
			byte[] body = stub.replace("MIDAS v1.1.0", "MIDAS v" + webVersion).getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		page.start();
		// the program reads its manifest from the jar named by java.class.path
		File jar = File.createTempFile("AcquisitionSystem", ".jar");
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Implementation-Instrument", "MIDAS");
		mf.getMainAttributes().putValue("Implementation-Version", "1.0.0");
		mf.getMainAttributes().putValue("Build-Date", "2026-01-02 03:04");
		new JarOutputStream(Files.newOutputStream(jar.toPath()), mf).close();
		System.setProperty("java.class.path", jar.getPath());
		sys = new AcquisitionSystem();
		sys.printBuildInfo();
		sys.setupShellMenu(sys.shell);
		MenusTestSupport.captureMessages(sys.display, shown);
	}

	@AfterClass
	public static void stop() {
		page.stop(0);
		check.delete();
	}

	/** A newer version on the page gives the message, the same version none; either way the next check is a day on. */
	@Test
	public void newerVersionGivesMessageSameVersionNone() throws Exception {
		assertEquals("MIDAS", sys.instrument);
		check.delete();
		shown.clear();
		webVersion = "1.3.0";
		long now = System.currentTimeMillis();
		sys.checkForNewSoftware();
		assertEquals(1, shown.size());
		assertEquals("Version 1.3.0 of this software is now available from http://www.acme.example/en/support/software",
				shown.get(0));
		List<String> lines = Files.readAllLines(check.toPath());
		assertEquals("ON", lines.get(0));
		assertTrue(Long.parseLong(lines.get(1)) >= now + 86400000L);

		check.delete();
		shown.clear();
		requests = 0;
		webVersion = "1.0.0";
		sys.checkForNewSoftware();
		assertEquals(1, requests);
		assertEquals(0, shown.size());
	}

	/** Help ▸ About shows the version and build date; clearing "Check for updates automatically" writes OFF, and the check then reads no page. */
	@Test
	public void aboutCheckBoxTurnsTheCheckOff() throws Exception {
		for (MenuItem help : sys.shell.getMenuBar().getItems())
			if (help.getText().equals("&Help"))
				for (MenuItem i : help.getMenu().getItems())
					if (i.getText().equals("&About")) i.notifyListeners(SWT.Selection, new Event());
		Shell about = null;
		for (Shell s : sys.display.getShells())
			if (s.isVisible() && s != sys.shell) about = s;
		List<String> labels = new ArrayList<>();
		for (Label l : MenusTestSupport.find(about, Label.class, new ArrayList<>()))
			labels.add(l.getText());
		assertTrue(labels.toString(), labels.contains("Version  1.0.0") && labels.contains("Build Date  2026-01-02 03:04"));
		Button box = MenusTestSupport.find(about, Button.class, new ArrayList<>()).stream()
				.filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().get();
		box.setSelection(false);
		box.notifyListeners(SWT.Selection, new Event());
		about.dispose();
		assertEquals("OFF", Files.readAllLines(check.toPath()).get(0));

		requests = 0;
		shown.clear();
		webVersion = "1.3.0";
		sys.checkForNewSoftware();
		assertEquals(0, requests);
		assertEquals(0, shown.size());
	}
}
