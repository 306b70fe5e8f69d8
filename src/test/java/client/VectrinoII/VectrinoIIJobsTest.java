package client.VectrinoII;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import comms.SRRMessage;
import comms.TypeIO;
import data.AttachDescriptor;
import data.DataBlock;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The serial profiler's jobs as the acquisition program runs them (the IPC messages InstrumentPanel and
 * VectrinoIIMenu send), against the instrument server on a real serial port: a socat pty pair whose one
 * end is linked as ./COM7 in the working folder, with the serial stand-in (stubs/SerialInstrumentStandIn)
 * on the other end. Needs socat.
 */
public class VectrinoIIJobsTest {

	static final int PORT = 31506, DATA_PORT = 32506;
	static Process socat, standIn;
	static File dir, standInLog, dataDir;
	static SRRMessage ctl, data;
	static final AtomicInteger velocitySets = new AtomicInteger();

	@BeforeClass
	public static void attach() throws Exception {
		dir = new File(System.getProperty("user.dir"));	// the program runs from the folder holding COM7
		new File(dir, "COM7").delete();
		new File(dir, "COM7.dev").delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM7", "pty,raw,echo=0,link=COM7.dev")
				.directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 50 && !(new File(dir, "COM7").exists() && new File(dir, "COM7.dev").exists()); i++)
			Thread.sleep(100);
		standInLog = File.createTempFile("standin", ".log");
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "SerialInstrumentStandIn", "COM7.dev")
				.directory(dir).redirectErrorStream(true).redirectOutput(standInLog).start();
		System.setProperty("gnu.io.rxtx.SerialPorts", "COM7");	// before nrjavaserial first lists its ports
		dataDir = Files.createTempDirectory("vectrino").toFile();

		data = new SRRMessage(102400, 102400);
		data.serverCreate(DATA_PORT, 1);
		Thread server = new Thread() {	// what DataCollectionServer does with the data link
			public void run() {
				try {
					data.serverAccept();
					data.receive();
					DataBlock block = new DataBlock();
					block.read(data.getInputStream());
					data.reply(12);
					while (true) {
						data.receive();
						if (data.getCommand() != 17) continue;
						DataBlock.SetHeader h = new DataBlock.SetHeader();
						h.read(data.getInputStream());
						if (h.setType == 0) velocitySets.incrementAndGet();
					}
				} catch (IOException e) {
				}
			}
		};
		server.setDaemon(true);
		server.start();
		Thread ins = new Thread() {
			public void run() {
				VectrinoIIInstrument.main(new String[] { "-port", "" + PORT });
			}
		};
		ins.setDaemon(true);
		ins.start();

		ctl = new SRRMessage();
		for (int i = 0; !ctl.isConnected(); i++) {
			try {
				ctl.clientConnect("127.0.0.1", PORT, 2000);
			} catch (IOException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
		// Connect ▸ Vectrino Profiler: COM7, 460800 baud, 2000 ms (AcquisitionSystem.connectVectrinoII)
		AttachDescriptor.tAttachDescriptor desc = new AttachDescriptor.tAttachDescriptor();
		desc.name = "Vectrino Profiler";
		desc.port = 7;
		desc.instrumentType = 1;
		desc.connectSpeed = desc.desiredSpeed = 460800;
		desc.timeout = 2;
		desc.connectTimeout = 0.5f;
		desc.dataPort = DATA_PORT;
		desc.write(ctl.getOutputStream());
		ctl.setSubCommand(12);
		ctl.send(15);
	}

	@AfterClass
	public static void detach() throws Exception {
		try {
			ctl.send(255);
		} catch (Exception e) {
		}
		data.close();
		data.serverClose();
		standIn.destroy();
		socat.destroy();
		new File(dir, "COM7").delete();
		new File(dir, "COM7.dev").delete();
	}

	static VectrinoIIInstrumentConfig getConfiguration() throws Exception {
		VectrinoIIInstrumentConfig cfg = new VectrinoIIInstrumentConfig();
		ctl.clear();
		ctl.send(2);
		cfg.read(ctl.getInputStream());
		return cfg;
	}

	static void setConfiguration(VectrinoIIInstrumentConfig cfg) throws Exception {
		ctl.clear();
		cfg.write(ctl.getOutputStream());
		ctl.send(1);
	}

	static String standInLog() throws IOException {
		return new String(Files.readAllBytes(standInLog.toPath()));
	}

	/** Configure ▸ Apply: the instrument takes the new sampling rate and reports it back. */
	@Test(timeout = 30000)
	public void configureAppliesSettings() throws Exception {
		VectrinoIIInstrumentConfig cfg = getConfiguration();
		VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig dev = (VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig) cfg.devices[0];
		assertEquals("SI-0000001", dev.prodConf.acSerialNo.trim());
		dev.cfg.sampleRate = 10;
		cfg.fileCfg.directory = dataDir.getPath();
		setConfiguration(cfg);
		dev = (VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig) getConfiguration().devices[0];
		assertEquals(10f, dev.cfg.sampleRate, 0.01f);
		assertTrue(standInLog().contains("10.0 Hz"));
	}

	/**
	 * Start / Stop with Record to disk, over and over: each start brings velocity sets again (the collection
	 * thread must not miss the wake-up that stop gives it; it did about one stop in ten) and each run writes
	 * its .ntk file in the data directory.
	 */
	@Test(timeout = 60000)
	public void startStopRecordsEachRun() throws Exception {
		VectrinoIIInstrumentConfig cfg = getConfiguration();
		cfg.fileCfg.directory = dataDir.getPath();
		for (int run = 1; run <= 12; run++) {
			setConfiguration(cfg);	// InstrumentPanel sends the configuration before each start
			ctl.send(5, 0, 2);	// record and stream
			ctl.send(6, 0, 2);
			int start = velocitySets.get();
			for (int i = 0; i < 100 && velocitySets.get() < start + 1; i++)
				Thread.sleep(50);
			assertTrue("run " + run + " streams", velocitySets.get() >= start + 1);
			ctl.send(7);
			String[] files = dataDir.list((d, n) -> n.endsWith(".ntk"));
			assertEquals(run, files.length);
		}
	}

	/** Pop-up ▸ Data pacing: set (opaque 10) then get (opaque 11) gives the value back. */
	@Test(timeout = 30000)
	public void dataPacingSetAndGet() throws Exception {
		TypeIO t = new TypeIO();
		ctl.clear();
		t.writeInt8_t((byte) 4, ctl.getOutputStream());
		ctl.send(24, 0, 10);
		ctl.clear();
		ctl.send(24, 0, 11);
		assertEquals(4, t.readInt8_t(ctl.getInputStream()));
		ctl.clear();
		t.writeInt8_t((byte) 0, ctl.getOutputStream());
		ctl.send(24, 0, 10);
	}

	/** Pop-up ▸ Get system log (opaque 7): the instrument's log text. */
	@Test(timeout = 30000)
	public void systemLog() throws Exception {
		ctl.clear();
		ctl.send(24, 0, 7);
		byte[] log = new byte[(int) ctl.getRxLength()];
		ctl.getInputStream().readFully(log);
		assertTrue(new String(log).contains("Stand-in started"));
	}

	/** Pop-up ▸ Save probe head configuration to disk (opaque 4), then Set it from that file (opaque 3). */
	@Test(timeout = 30000)
	public void headConfigurationSaveAndSet() throws Exception {
		VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig dev = (VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig) getConfiguration().devices[0];
		ctl.clear();
		ctl.send(24, 0, 4);
		dev.headConf.read(ctl.getInputStream());
		File phd = new File(dataDir, "head.phd");
		try (RandomAccessFile f = new RandomAccessFile(phd, "rw")) {
			dev.headConf.write(f);
		}
		assertEquals(224, phd.length());
		try (RandomAccessFile f = new RandomAccessFile(phd, "r")) {
			dev.headConf.read(f);
		}
		ctl.clear();
		dev.headConf.write(ctl.getOutputStream());
		ctl.send(24, 0, 3);
		assertTrue(standInLog().contains("Head configuration set"));
	}

	/** Pop-up ▸ Update license (opaque 8) is refused by the instrument; Get current license (opaque 9) answers. */
	@Test(timeout = 30000)
	public void licenceRefusedAndRead() throws Exception {
		TypeIO t = new TypeIO();
		ctl.clear();
		t.writeString("ABCD-1234", ctl.getOutputStream());
		try {
			ctl.send(24, 0, 8);
			fail("licence accepted");
		} catch (SRRMessage.MessageException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("refused"));
		}
		ctl.clear();
		ctl.send(24, 0, 9);
		t.readString(ctl.getInputStream());
	}

	/**
	 * Upgrade: an image (the client does not look inside a .upg) is sent as InstrumentPanel.upgradeFirmware sends
	 * a file: IPC 18 blocks of 64 KiB, then its MD5, then IPC 20 polls; the instrument gets it whole (UG chunks, MD5).
	 */
	@Test(timeout = 60000)
	public void firmwareUpgrade() throws Exception {
		byte[] upg = new byte[70000];
		for (int i = 0; i < upg.length; i++) upg[i] = (byte) (i * 7);
		byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(upg);
		TypeIO t = new TypeIO();
		ctl.clear();
		ctl.setSubCommand(12);
		DataOutputStream out = ctl.getOutputStream();
		t.writeInt32_t(upg.length, out);
		for (int pos = 0; pos < upg.length; pos += 65536) {
			out.write(upg, pos, Math.min(65536, upg.length - pos));
			ctl.send(18);
		}
		out.write(md5);
		ctl.send(18);
		ctl.send(20);
		assertEquals(100, ctl.getSubCommand());
		assertTrue(standInLog().contains("Firmware image of " + upg.length + " bytes received (MD5 ok"));
	}
}
