package client.ad2cp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import comms.SRRMessage;
import comms.TypeIO;
import data.AttachDescriptor;
import data.DataBlock;
import data.FileHeaderDescriptor;
import fileTransfer.FTPTransfer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The network profiler's jobs as the acquisition program drives them: AD2CPInstrument runs as its
 * instrument server (InstrumentManager.run), the test sends what AD2CPMenu and InstrumentPanel send
 * (IPC 1, 2, 5-7, 18/20, 24 opaque), and stubs/NetworkInstrumentStandIn is the device, with Debian's
 * pyftpdlib on 127.0.0.1:21 over its folder (FTPTransfer always uses port 21; binding it needs root).
 * The jobs share one attached instrument and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AD2CPJobsTest {

	static final int PORT = 31490, DATA_PORT = 32490;	// InstrumentManager.run takes ports below 31515
	static File ftpDir, dataDir;
	static Process ftpServer;
	static SRRMessage ctl;
	static final TypeIO tio = new TypeIO();
	static final DataBlock block = new DataBlock();
	// set name -> sets received whose size matched the set's layout (-1 once one did not)
	static final Map<String, Integer> sets = new HashMap<String, Integer>();

	@BeforeClass
	public static void attach() throws Exception {
		ftpDir = Files.createTempDirectory("ad2cp-ftp").toFile();
		dataDir = Files.createTempDirectory("ad2cp-data").toFile();
		ftpServer = new ProcessBuilder("/usr/bin/python3", "-c",
				"import sys\n"
				+ "from pyftpdlib.authorizers import DummyAuthorizer\n"
				+ "from pyftpdlib.handlers import FTPHandler\n"
				+ "from pyftpdlib.servers import FTPServer\n"
				+ "a = DummyAuthorizer()\n"
				+ "a.add_user('ftp', '', sys.argv[1], perm='elradfmwMT')\n"
				+ "FTPHandler.authorizer = a\n"
				+ "FTPServer(('127.0.0.1', 21), FTPHandler).serve_forever()\n", ftpDir.getPath())
				.redirectErrorStream(true).redirectOutput(new File(ftpDir.getParentFile(), "ad2cp-ftp.log")).start();
		waitForPort(21);

		int device = freePortPair();
		Class.forName("NetworkInstrumentStandIn").getMethod("main", String[].class).invoke(null, (Object) new String[] {
				"-address", "127.0.0.1", "-port", "" + device, "-ftpdir", ftpDir.getPath() });

		final SRRMessage data = new SRRMessage(102400, 102400);
		data.serverCreate(DATA_PORT, 1);
		Thread sink = new Thread() {	// what DataCollectionServer does with the data link
			public void run() {
				try {
					data.serverAccept();
					data.receive();
					block.read(data.getInputStream());
					data.reply(12);
					for (;;) {
						data.receive();
						if (data.getCommand() == 1) {
							synchronized (sets) {
								block.read(data.getInputStream());
							}
						} else if (data.getCommand() == 17) {
							DataBlock.SetHeader h = new DataBlock.SetHeader();
							h.read(data.getInputStream());
							synchronized (sets) {
								DataBlock.Set set = block.sets[h.setType];
								Integer n = sets.get(set.name);
								if (n == null) n = 0;
								sets.put(set.name, n < 0 || h.blockSize != set.getDataSize() ? -1 : n + 1);
							}
						}
					}
				} catch (IOException e) {
				}
			}
		};
		sink.setDaemon(true);
		sink.start();
		Thread ins = new Thread() {
			public void run() {
				AD2CPInstrument.main(new String[] { "-port", "" + PORT });
			}
		};
		ins.setDaemon(true);
		ins.start();

		// Connect ▸ Network Instrument: the attach (IPC 15), then the configuration read (IPC 2)
		ctl = new SRRMessage();
		for (int i = 0; !ctl.isConnected(); i++) {
			try {
				ctl.clientConnect("127.0.0.1", PORT, 2000);
			} catch (IOException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
		AttachDescriptor.tAttachDescriptor desc = new AttachDescriptor.tAttachDescriptor();
		desc.name = "Doppler";
		desc.hostName = "127.0.0.1";
		desc.port = device;
		desc.instrumentType = 4;
		desc.timeout = 2;
		desc.connectTimeout = 0.5f;
		desc.dataPort = DATA_PORT;
		desc.write(ctl.getOutputStream());
		ctl.setSubCommand(12);
		ctl.send(15);
		assertEquals(12, ctl.getSubCommand());
	}

	@AfterClass
	public static void detach() throws Exception {
		try {
			ctl.send(255);
		} catch (Exception e) {
		}
		if (ftpServer != null) ftpServer.destroy();
	}

	// ------------------------------------------------------------------ jobs

	/** Current Profile, Burst and System tabs ▸ Apply: configure sends the new settings. */
	@Test(timeout = 30000)
	public void a1_applyTabs() throws Exception {
		AD2CPInstrumentConfig cfg = readConfig();
		cfg.fileCfg.directory = dataDir.getPath();	// the File Parameters tab
		dev(cfg).cfg.burst_nCells = 25;
		dev(cfg).cfg.cp_nCells = 12;
		dev(cfg).cfg.salinity = 30;
		apply(cfg);
		cfg = readConfig();
		assertEquals(25, dev(cfg).cfg.burst_nCells);
		assertEquals(12, dev(cfg).cfg.cp_nCells);
		assertEquals(30, dev(cfg).cfg.salinity, 0.01);
	}

	/**
	 * Start / Stop, streaming only and then with Record to disk: every set (bottom track too)
	 * arrives sized as its layout says, the .ntk is written, and the instrument records into a
	 * short .MDS name made from the file name (not from the whole path).
	 */
	@Test(timeout = 60000)
	public void a2_startStopAndRecord() throws Exception {
		AD2CPInstrumentConfig cfg = readConfig();
		dev(cfg).cfg.storeDataFiles = 1;
		for (int sub : new int[] { 1, 2 }) {	// 1 stream, 2 stream and record (InstrumentPanel.setupCollection)
			synchronized (sets) {
				sets.clear();
			}
			ctl.clear();
			new FileHeaderDescriptor.tFileHeader().write(ctl.getOutputStream());
			ctl.send(23);
			apply(cfg);
			ctl.send(5, 0, sub);
			ctl.send(6, 0, sub);
			String wrong = null;
			for (boolean all = false; !all && wrong == null; Thread.sleep(200)) {
				synchronized (sets) {
					all = sets.size() == 4;
					for (Map.Entry<String, Integer> e : sets.entrySet()) {
						if (e.getValue() < 0) wrong = e.getKey();
						all &= e.getValue() >= 2;
					}
				}
			}
			ctl.send(7);
			assertEquals("set whose size differs from its layout", null, wrong);
			assertEquals(sub == 2, dataDir.list((d, n) -> n.endsWith(".ntk")).length == 1);
		}
		assertTrue(dataDir.listFiles((d, n) -> n.endsWith(".ntk"))[0].length() > 1000);
		assertEquals(1, ftpDir.list((d, n) -> n.startsWith("AD2CP.") && n.endsWith(".MDS")).length);
	}

	/** Sync time to PC (opaque 2 → SETCLOCK). */
	@Test(timeout = 20000)
	public void a3_syncTime() throws Exception {
		ctl.clear();
		opaque(2);
		assertEquals(12, ctl.getCommand());
	}

	/** Get system log (opaque 1 → SEC GF, read in chunks until an empty one). */
	@Test(timeout = 20000)
	public void a4_systemLog() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		ctl.clear();
		tio.writeInt8_t((byte) 1, ctl.getOutputStream());
		do {
			opaque(1);
			byte[] b = new byte[(int) ctl.getRxLength()];
			ctl.getInputStream().readFully(b);
			log.write(b);
			ctl.clear();
			tio.writeInt8_t((byte) 0, ctl.getOutputStream());
		} while (ctl.getRxLength() > 0);
		assertTrue(log.toString("ISO-8859-1").contains("clock set"));
	}

	/** Upload instrument picture (opaque 7 in chunks), then the System tab reads it back (opaque 8). */
	@Test(timeout = 20000)
	public void a5_picture() throws Exception {
		byte[] png = new byte[5000];
		for (int i = 0; i < png.length; i++) png[i] = (byte) (i * 7);
		ctl.clear();
		ctl.getOutputStream().write(1);
		tio.writeString("pic.png", ctl.getOutputStream());
		opaque(7);
		for (int pos = 0; pos < png.length; pos += 4096) {
			ctl.getOutputStream().write(0);
			ctl.getOutputStream().write(png, pos, Math.min(4096, png.length - pos));
			opaque(7);
		}
		ctl.getOutputStream().write(0);
		opaque(7);

		ctl.clear();
		tio.writeInt8_t((byte) 1, ctl.getOutputStream());
		opaque(8);
		assertEquals("pic.png", tio.readString((int) ctl.getRxLength(), ctl.getInputStream()).trim());
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		do {
			ctl.clear();
			tio.writeInt8_t((byte) 0, ctl.getOutputStream());
			opaque(8);
			byte[] b = new byte[(int) ctl.getRxLength()];
			ctl.getInputStream().readFully(b);
			back.write(b);
		} while (ctl.getRxLength() > 0);
		assertArrayEquals(png, back.toByteArray());
	}

	/** Upload command file (opaque 4097: the lines, then an empty one), then the reload. */
	@Test(timeout = 20000)
	public void a6_commandFile() throws Exception {
		ctl.clear();
		tio.writeString("SETBURST,NC=15", ctl.getOutputStream());
		tio.writeString("", ctl.getOutputStream());
		opaque(4097);
		assertEquals(15, dev(readConfig()).cfg.burst_nCells);
	}

	/** Set default configuration (opaque 4100 → SETDEFAULT,ALL, SAVE,ALL, SEC SP), then the reload. */
	@Test(timeout = 20000)
	public void a7_defaults() throws Exception {
		ctl.clear();
		opaque(4100);
		assertEquals(20, dev(readConfig()).cfg.burst_nCells);
	}

	/**
	 * Deploy, then Retrieve deployment data: refused while deployed; after "Switch To Command Mode"
	 * ▸ Apply (start mode 240), which must not fail on that refusal's stale text, the files of the
	 * deployment are fetched by FTP into <data dir>/<host>_<NAME>.
	 */
	@Test(timeout = 60000)
	public void a8_deployAndRetrieveDeployment() throws Exception {
		AD2CPInstrumentConfig cfg = readConfig();
		ctl.clear();
		tio.writeString("", ctl.getOutputStream());
		tio.writeString("dep2", ctl.getOutputStream());
		opaque(4098);
		assertEquals(0, tio.readInt(ctl.getInputStream()));	// seconds until it starts
		Thread.sleep(1500);	// something recorded

		ctl.clear();
		try {
			opaque(4099);
			fail("download while deployed");
		} catch (SRRMessage.MessageException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("savelog"));
		}
		dev(cfg).cfg.startMode = 240;
		apply(cfg);

		ctl.clear();
		opaque(4099);
		assertTrue(tio.readInt(ctl.getInputStream()) > 0);	// bytes to fetch
		assertEquals("DEP2", tio.readString(ctl.getInputStream()));
		File dir = new File(tio.readString(ctl.getInputStream()));
		assertEquals(new File(dataDir, "ad2cp-standin_DEP2"), dir);
		waitForTransfer();
		assertTrue(new File(dir, "DEP2.ad2cp").length() > 0);
		assertTrue(new File(dir, "DEP2_deploy.log").exists());
		assertTrue(new File(dir, "DEP2_sys.log").exists());
	}

	/** Retrieve all files (opaque 4, then progress polls, opaque 5) into <data dir>/<host>. */
	@Test(timeout = 60000)
	public void a9_retrieveAllFiles() throws Exception {
		ctl.clear();
		opaque(4);
		long bytes = 0;
		for (File f : ftpDir.listFiles()) bytes += f.length();
		assertEquals(bytes, tio.readInt(ctl.getInputStream()));
		waitForTransfer();
		for (String n : ftpDir.list())
			assertEquals(n, new File(ftpDir, n).length(), new File(dataDir, "ad2cp-standin" + File.separator + n).length());
	}

	/** Delete data files (opaque 6 → FTP DELE of the .MDS files). */
	@Test(timeout = 30000)
	public void b1_deleteDataFiles() throws Exception {
		assertTrue(ftpDir.list((d, n) -> n.endsWith(".MDS")).length > 0);
		ctl.clear();
		opaque(6);
		assertEquals(0, ftpDir.list((d, n) -> n.endsWith(".MDS")).length);
		assertTrue(new File(ftpDir, "DEP2.ad2cp").exists());
	}

	/** Firmware upgrade with an .ad2 file (InstrumentPanel.upgradeFirmware: IPC 18 chunks, digest, 20 polls). */
	@Test(timeout = 90000)
	public void b2_firmwareUpgrade() throws Exception {
		byte[] image = new byte[100000];
		for (int i = 0; i < image.length; i++) image[i] = (byte) (i % 251);
		ctl.clear();
		ctl.setSubCommand(12);
		tio.writeInt32_t(image.length, ctl.getOutputStream());
		for (int pos = 0; pos < image.length; pos += 65536) {
			ctl.getOutputStream().write(image, pos, Math.min(65536, image.length - pos));
			ctl.send(18);
		}
		ctl.getOutputStream().write(MessageDigest.getInstance("MD5").digest(image));
		ctl.send(18);
		int complete;
		do {
			Thread.sleep(1000);
			ctl.send(20);
			complete = ctl.getSubCommand();
		} while (complete != 100);
		assertEquals(20, dev(readConfig()).cfg.burst_nCells);	// reconnected and answering
	}

	/** Download lists a recorder file over 2 GB (a sparse one here) at its size, so it is transferred. */
	@Test(timeout = 30000)
	public void b3_fileOver2GBIsListed() throws Exception {
		File big = new File(ftpDir, "BIG.ad2cp");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			f.setLength(3L << 30);
		}
		FTPTransfer ftp = new FTPTransfer();
		ftp.openForTransfer("127.0.0.1", "ftp", "");
		ftp.transferMatch("BIG");
		ftp.close();
		big.delete();
		assertEquals(3L << 30, ftp.getTotal());
	}

	// ------------------------------------------------------------------ helpers

	static AD2CPInstrumentConfig.AD2CPDeviceConfig dev(AD2CPInstrumentConfig cfg) {
		return (AD2CPInstrumentConfig.AD2CPDeviceConfig) cfg.devices[0];
	}

	static AD2CPInstrumentConfig readConfig() throws Exception {
		ctl.clear();
		ctl.send(2);
		AD2CPInstrumentConfig cfg = new AD2CPInstrumentConfig();
		cfg.read(ctl.getInputStream());
		return cfg;
	}

	static void apply(AD2CPInstrumentConfig cfg) throws Exception {
		ctl.clear();
		cfg.write(ctl.getOutputStream());
		ctl.send(1);
		cfg.read(ctl.getInputStream());
	}

	static void opaque(int sub) throws Exception {
		ctl.setSubCommand(sub);
		ctl.send(24);
	}

	static void waitForTransfer() throws Exception {
		int total, done;
		do {
			Thread.sleep(300);
			ctl.clear();
			tio.writeInt(0, ctl.getOutputStream());
			opaque(5);
			total = tio.readLong(ctl.getInputStream());
			done = tio.readLong(ctl.getInputStream());
		} while (total != done);
	}

	static int freePortPair() throws IOException {
		for (;;) {
			int p;
			try (ServerSocket s = new ServerSocket(0)) {
				p = s.getLocalPort();
			}
			if (p + 2 > 65535) continue;
			try (ServerSocket s = new ServerSocket(p + 2)) {
				return p;
			} catch (IOException e) {
			}
		}
	}

	static void waitForPort(int port) throws Exception {
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (i > 100) throw new IOException("FTP server (python3-pyftpdlib) did not start on 127.0.0.1:" + port);
				Thread.sleep(100);
			}
		}
	}
}
