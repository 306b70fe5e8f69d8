package vallaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import client.VectrinoII.VectrinoIIRemoteConfiguration;
import client.ad2cp.AD2CPRemoteConfiguration;
import comms.IPCMessage;
import comms.TypeIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * External Control: the acquisition program (started here as its main does) with the control server started
 * as Communication ▸ External Control ▸ Allow Local does (startControlInterface: the menu itself stays behind
 * the licence check), driven through vallaLix.Client. The instruments are the stand-ins in stubs/: the network
 * instrument on 127.0.0.1:9001 and the serial instrument on a socat pty pair linked as ./COM7.
 */
public class ExternalControlTest {

	static Class<?> as;
	static Object sys;
	static Display display;
	static Process socat;
	static final List<String> shown = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		new File("COM7").delete();
		new File("COM7.dev").delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM7", "pty,raw,echo=0,link=COM7.dev").start();
		for (int i = 0; i < 50 && !new File("COM7.dev").exists(); i++) Thread.sleep(100);
		System.setProperty("gnu.io.rxtx.SerialPorts", "COM7");
		daemon(() -> Class.forName("SerialInstrumentStandIn").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] { "COM7.dev" }));
		File ftp = new File("network-instrument");
		daemon(() -> Class.forName("NetworkInstrumentStandIn").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] { "-port", "9001", "-ftpdir", ftp.getAbsolutePath() }));

		as = Class.forName("AcquisitionSystem");
		Thread main = new Thread(() -> {
			try {
				as.getMethod("main", String[].class).invoke(null, (Object) new String[] { "-c" });
			} catch (Exception e) {
			}
		});
		main.start();
		Field f = as.getDeclaredField("sys");
		f.setAccessible(true);
		for (int i = 0; i < 300 && (display == null || sys == null); i++) {
			Thread.sleep(100);
			display = Display.findDisplay(main);
			sys = f.get(null);
		}
		// Collects and closes each message box the program opens
		Field modal = Display.class.getDeclaredField("modalDialog");
		Field handle = MessageBox.class.getDeclaredField("handle");
		modal.setAccessible(true);
		handle.setAccessible(true);
		Object[] last = new Object[1];
		display.syncExec(() -> display.timerExec(100, new Runnable() {
			public void run() {
				try {
					Object d = modal.get(display);
					if (d instanceof MessageBox && d != last[0]) {
						last[0] = d;
						shown.add(((MessageBox) d).getMessage());
						GTK3.gtk_widget_hide((long) handle.get(d));
					}
				} catch (IllegalAccessException e) {
				}
				display.timerExec(100, this);
			}
		}));
		assertEquals(Integer.valueOf(10203), control(true));
	}

	@AfterClass
	public static void stop() throws Exception {
		socat.destroy();
		socat.waitFor();
		new File("COM7").delete();
		new File("COM7.dev").delete();
	}

	interface Body {
		void run() throws Exception;
	}

	static void daemon(Body b) {
		Thread t = new Thread(() -> {
			try {
				b.run();
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** startControlInterface(local) on the display thread, as the menu item runs it; gives the port or null. */
	static Integer control(boolean local) throws Exception {
		Object[] port = new Object[1];
		display.syncExec(() -> {
			try {
				as.getMethod("startControlInterface", boolean.class).invoke(sys, local);
				Field f = as.getDeclaredField("controlInterface");
				f.setAccessible(true);
				Object server = f.get(sys);
				port[0] = server == null ? null : ((Server) server).getPortUsed();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return (Integer) port[0];
	}

	static void disable() {
		display.syncExec(() -> {
			try {
				as.getMethod("stopControlInterface").invoke(sys);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * A client attaches the network instrument and the serial instrument (COM7 at 460800 baud), gets and
	 * sets their configurations, reads status, prepares, starts and stops each, prints a configuration, removes
	 * both and disconnects.
	 */
	@Test(timeout = 120000)
	public void clientDrivesNetworkAndSerialInstruments() throws Exception {
		shown.clear();
		Client c = new Client();
		assertNull(c.connect("127.0.0.1"));
		assertNull(c.attachAD2CP("127.0.0.1", "Net", 2.0));
		assertNull(c.attachVectrinoII(7, 460800, "Ser", 2.0));
		assertEquals(2, c.getNumberPanels());
		Client.Panel net = c.getPanel("Net"), ser = c.getPanel("Ser");

		File data = new File("external-control-data");
		data.mkdirs();
		AD2CPRemoteConfiguration ad = net.retrieveAD2CPConfiguration();
		assertNull(ad.setVelocityBurst(3.0));
		assertNull(ad.setCellStartBurst(0.5));
		ad.setFileDirectory(data.getAbsolutePath());
		assertNull(net.setConfiguration());
		ad = net.retrieveAD2CPConfiguration();
		assertEquals(3.0, ad.getVelocityBurst(), 1e-6);
		assertEquals(0.5, ad.getCellStartBurst(), 1e-6);
		VectrinoIIRemoteConfiguration ve = ser.retrieveVectrinoIIConfiguration();
		assertNull(ve.setSampleRate(50f));
		ve.setFileDirectory(data.getAbsolutePath());
		assertNull(ser.setConfiguration());
		assertEquals(50f, ser.retrieveVectrinoIIConfiguration().getSampleRate(), 1e-6);

		for (Client.Panel p : new Client.Panel[] { net, ser }) {
			assertNull(p.updateStatus());
			assertTrue(p.statusString(), p.getStatusBlock(1).getText().contains("Not running"));
			assertNull(p.prepareStart());
			assertNull(p.start());
			assertNull(p.updateStatus());
			assertTrue(p.isCollecting());
			assertNull(p.stop());
		}
		assertTrue(ser.statusString(), ser.statusString().contains("COM7-460800"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			net.printConfiguration();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("burst_velocityRange"));

		assertNull(ser.remove());
		assertNotNull(ser.stop());	// gone: the server answers with an error
		assertNull(net.remove());
		assertNull(c.getSystemInformation());
		assertEquals(0, c.getNumberPanels());
		c.disconnect();
		assertTrue(shown.toString(), shown.isEmpty());
	}

	/** A prepare the server refuses (no data directory) is not taken as done: start prepares again, fails, collects nothing. */
	/** A message whose header says its descriptor is longer than the 20 bytes read keeps its payload. */
	@Test
	public void longerDescriptorKeepsPayload() throws Exception {
		TypeIO t = new TypeIO();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		t.writeUint32_t(IPCMessage.NORTEK_ID, d);
		t.writeUint16_t(24, d);
		t.writeUint16_t(IPCMessage.IPCMESSAGE_VERSION, d);
		t.writeUint32_t(4, d);
		t.writeUint16_t(IPCMessage.COMMAND_GET_DATA, d);
		t.writeUint32_t(0, d);
		t.writeUint16_t(0, d);
		d.writeInt(0);	// the descriptor's 4 further bytes
		d.writeInt(0x11223344);
		IPCMessage m = new IPCMessage();
		m.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		assertEquals(0x11223344, m.getInputStream().readInt());
	}

	@Test(timeout = 60000)
	public void refusedPrepareIsNotStarted() throws Exception {
		Client c = new Client();
		assertNull(c.connect("127.0.0.1"));
		assertNull(c.attachAD2CP("", "Tst", 2.0));	// no address: test mode
		Client.Panel p = c.getPanel("Tst");
		p.retrieveAD2CPConfiguration().setFileDirectory(new File("no-such-directory").getAbsolutePath());
		assertNotNull(p.setConfiguration());	// the server's refusal reaches the client
		assertNotNull(p.prepareStart());
		assertNotNull(p.start());
		assertNull(p.updateStatus());
		assertFalse(p.isCollecting());
		assertNull(p.remove());
		c.disconnect();
	}

	/**
	 * The same through the SSH tunnel: connect("user@127.0.0.1:20022", password) to Debian's openssh-server, run here
	 * for a throwaway user on 127.0.0.1:20022 (a port above 16384). The client's tunnel takes local port 10203,
	 * the port of this program's own server, so the client runs as a second JVM in a network namespace of its
	 * own (as on another computer), its 127.0.0.1:20022 relayed to sshd's by socat through a unix socket.
	 */
	@Test(timeout = 90000)
	public void clientConnectsThroughSshTunnel() throws Exception {
		File dir = Files.createTempDirectory("vlxssh").toFile();
		String user = "vlxssh", password = "Pw-" + System.nanoTime(), ns = "vlxssh";
		String cfg = "ListenAddress 127.0.0.1\nPort 20022\nHostKey " + dir + "/hostkey\nPidFile " + dir
				+ "/sshd.pid\nPasswordAuthentication yes\nKbdInteractiveAuthentication no\nUsePAM yes\nAllowUsers "
				+ user + "\n";
		Files.write(new File(dir, "sshd_config").toPath(), cfg.getBytes());
		List<Process> run = new ArrayList<>();
		try {
			sh("ssh-keygen -q -t ecdsa -N '' -f " + dir + "/hostkey && mkdir -p /run/sshd && useradd -M -s /bin/sh "
					+ user + " && echo '" + user + ":" + password + "' | chpasswd && ip netns add " + ns
					+ " && ip netns exec " + ns + " ip link set lo up");
			run.add(new ProcessBuilder("/usr/sbin/sshd", "-D", "-f", dir + "/sshd_config").inheritIO().start());
			run.add(new ProcessBuilder("socat", "UNIX-LISTEN:" + dir + "/ssh.sock,fork", "TCP:127.0.0.1:20022").start());
			for (int i = 0; i < 50 && !listening(20022); i++) Thread.sleep(100);
			for (int i = 0; i < 50 && !new File(dir, "ssh.sock").exists(); i++) Thread.sleep(100);
			run.add(new ProcessBuilder("ip", "netns", "exec", ns, "socat", "TCP-LISTEN:20022,bind=127.0.0.1,fork,reuseaddr",
					"UNIX-CONNECT:" + dir + "/ssh.sock").start());
			Thread.sleep(500);
			Process client = new ProcessBuilder("ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java",
					"-cp", System.getProperty("java.class.path"), ExternalControlTest.class.getName(),
					user + "@127.0.0.1:20022", password).directory(dir).redirectErrorStream(true).start();
			run.add(client);
			String out = new String(client.getInputStream().readAllBytes());
			assertTrue(out, out.contains("connect: null"));
			assertTrue(out, new String(Files.readAllBytes(new File(dir, "KnownHostsSSH").toPath())).contains("[127.0.0.1]:20022"));
		} finally {
			for (Process p : run) p.destroy();
			new ProcessBuilder("sh", "-c", "ip netns del " + ns + "; userdel " + user + "; rm -rf " + dir).inheritIO()
					.start().waitFor();
		}
	}

	static void sh(String cmd) throws Exception {
		assertEquals(cmd, 0, new ProcessBuilder("sh", "-c", cmd).inheritIO().start().waitFor());
	}

	static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The client side of clientConnectsThroughSshTunnel (args: user@host:port, password). */
	public static void main(String[] args) {
		Client c = new Client();
		System.out.println("connect: " + c.connect(args[0], args[1]));
		c.disconnect();
	}

	/**
	 * Disable External Control drops the server; when no port of 10203..10207 can be had the program
	 * says so and keeps no server, and a later Allow Local starts one.
	 */
	@Test(timeout = 60000)
	public void disableAndFailedStart() throws Exception {
		disable();
		assertTrue(new Client().connect("127.0.0.1").startsWith("IO error"));
		List<ServerSocket> taken = new ArrayList<>();
		for (int p = 10203; p <= 10207; p++)
			taken.add(new ServerSocket(p, 1, InetAddress.getByName("127.0.0.1")));
		shown.clear();
		assertNull(control(true));
		assertTrue(shown.toString(), shown.get(0).startsWith("Unable to create control server"));
		for (ServerSocket s : taken) s.close();
		assertEquals(Integer.valueOf(10203), control(true));
		Client c = new Client();
		assertNull(c.connect("127.0.0.1"));
		c.disconnect();
	}
}
