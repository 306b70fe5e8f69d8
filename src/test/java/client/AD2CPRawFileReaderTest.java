package client;

import client.ad2cp.AD2CPRawFileReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.FileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Raw-file playback and batch conversion (AD2CPRawFileReader -f), on raw files in the AD2CP raw record format. */
public class AD2CPRawFileReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final int BEAMS = 4, CELLS = 20;

	static int checksum(byte[] b, int off, int n) {
		int s = 0xB58C;
		for (int i = 0; i + 1 < n; i += 2) s += (b[off + i] & 0xff) + ((b[off + i + 1] & 0xff) << 8);
		if ((n & 1) == 1) s += (b[off + n - 1] & 0xff) << 8;
		return s & 0xffff;
	}

	/** One A5 frame holding a format-3 burst record (id 0x1015) at time ms; velocity (mm/s) = set number. */
	static byte[] burst3(long ms, int ensemble) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(ms);
		ByteBuffer r = ByteBuffer.allocate(76 + 4 * BEAMS * CELLS).order(ByteOrder.LITTLE_ENDIAN);
		r.put((byte) 3).put((byte) 76).putShort((short) 0xEF).putInt(1234);
		r.put((byte) (cal.get(Calendar.YEAR) - 1900)).put((byte) cal.get(Calendar.MONTH)).put((byte) cal.get(Calendar.DAY_OF_MONTH));
		r.put((byte) cal.get(Calendar.HOUR_OF_DAY)).put((byte) cal.get(Calendar.MINUTE)).put((byte) cal.get(Calendar.SECOND));
		r.putShort((short) (cal.get(Calendar.MILLISECOND) * 10)).putShort((short) 15000).putShort((short) 1200);
		r.putInt(10000).putShort((short) 900).putShort((short) 0).putShort((short) 0);
		r.putShort((short) (BEAMS << 12 | CELLS)).putShort((short) 1000).putShort((short) 500).putShort((short) 2000);
		r.putShort((short) 150).putShort((short) 120).putShort((short) -40).putShort((short) 380).putShort((short) 0).putShort((short) 0).putShort((short) 16384);
		r.putShort((short) 0).putShort((short) 0x4321).putShort((short) 100).put((byte) -3).put((byte) 0);
		r.putShort((short) 1200).putShort((short) 1350).putInt(0).putInt(4 << 25).putInt(ensemble);
		for (int i = 0; i < BEAMS * CELLS; i++) r.putShort((short) ensemble);
		for (int i = 0; i < 2 * BEAMS * CELLS; i++) r.put((byte) 90);
		byte[] p = r.array();
		ByteBuffer f = ByteBuffer.allocate(10 + p.length).order(ByteOrder.LITTLE_ENDIAN);
		f.put((byte) 0xA5).put((byte) 10).putShort((short) 0x1015).putShort((short) p.length).putShort((short) checksum(p, 0, p.length));
		f.putShort((short) checksum(f.array(), 0, 8));
		f.put(p);
		return f.array();
	}

	public static File writeRaw(File dir, String name, int records) throws Exception {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (int i = 0; i < records; i++) out.write(burst3(1700000000000L + 125L * i, i + 1));
		}
		return f;
	}

	/** Runs main(-f files) and returns what it printed. */
	public static String batch(String... files) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			String[] args = new String[files.length + 1];
			args[0] = "-f";
			System.arraycopy(files, 0, args, 1, files.length);
			AD2CPRawFileReader.main(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	/** "-f" converts a raw file into an .ntk next to it, holding every record with its values and coordinates. */
	@Test
	public void batchConvertsRawFileToNtk() throws Exception {
		File dir = tmp.newFolder("play");
		File raw = writeRaw(dir, "rec.ad2cp", 40);
		String out = batch(raw.getPath());
		File[] ntk = dir.listFiles((d, n) -> n.startsWith("rec.ad2cp.") && n.endsWith(".AD2CPRaw.00000.ntk"));
		assertEquals(out, 1, ntk.length);

		FileIO file = new FileIO();
		file.openRead(ntk[0].getPath());
		assertEquals(40, file.header.nSets);
		file.readSet(39);
		assertEquals("Burst Beam", file.sets[0].frames.get(0).contents.inputs[0].name);	// recorded in BEAM
		assertEquals(0.040, file.sets[0].frames.get(0).contents.inputs[0].lines[0].yData.getArrayCopy(false)[0], 1e-6);
		file.close();
	}

	/** Loop playback starts the file again at its end instead of stopping there. */
	@Test
	public void loopbackReplaysFile() throws Exception {
		File dir = tmp.newFolder("loop");
		File raw = writeRaw(dir, "loop.ad2cp", 5);
		AD2CPRawFileReader reader = new AD2CPRawFileReader();
		assertTrue(reader.open(new data.AttachDescriptor.tAttachDescriptor()));
		reader.config.setName("AD2CPRaw");
		client.FileReader.FileReaderInstrumentConfig.FileReaderDeviceConfig devcfg =
				(client.FileReader.FileReaderInstrumentConfig.FileReaderDeviceConfig) reader.config.devices[0];
		devcfg.fileName = raw.getName();
		devcfg.directory = dir.getPath();
		devcfg.playSpeed = 1;
		devcfg.loopback = true;
		reader.config.fileCfg.directory = dir.getPath();
		reader.config.fileCfg.prefix = raw.getName();
		((InstrumentManager) reader).configure(reader.config);
		reader.setupAll(0);
		reader.startCollection(0);
		Thread.sleep(1500);
		reader.stopCollection();
		reader.waitForCompletion();
		reader.close();
		File[] ntk = dir.listFiles((d, n) -> n.endsWith(".ntk"));
		assertEquals(1, ntk.length);
		FileIO file = new FileIO();
		file.openRead(ntk[0].getPath());
		// 5 records 125 ms apart played for 1.5 s at 1x: more sets than the file holds
		assertTrue("sets " + file.header.nSets, file.header.nSets > 5);
		file.close();
	}

	/** A file without any record is reported as "Invalid file format", not converted. */
	@Test
	public void fileWithoutRecordsIsInvalid() throws Exception {
		File dir = tmp.newFolder("bad");
		File f = new File(dir, "junk.ad2cp");
		Files.write(f.toPath(), "no records in here".getBytes());
		String out = batch(f.getPath());
		assertTrue(out, out.contains("Invalid file format"));
	}

	/** A name that does not exist is reported each time, and the collection thread opened for it ends. */
	@Test
	public void missingFileEndsCollectionThread() throws Exception {
		File dir = tmp.newFolder("none");
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		for (int i = 0; i < 10; i++)
			assertEquals("File " + dir + File.separator + "nosuch.ad2cp doesn't exist.",
					AD2CPRawFileReader.runProgress(null, dir.getPath(), new String[] {"nosuch.ad2cp"}));
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof InstrumentManager.CollectDataThread && !before.contains(t)) {
				t.join(5000);
				assertTrue(t.getName() + " still waiting", !t.isAlive());
			}
	}

	/** A file that fails to configure leaves the chosen play speed, not the 1000000x used to scan the file. */
	@Test
	public void failedConfigureKeepsPlaySpeed() throws Exception {
		File dir = tmp.newFolder("speed");
		File f = new File(dir, "junk.ad2cp");
		Files.write(f.toPath(), "no records in here".getBytes());
		AD2CPRawFileReader reader = new AD2CPRawFileReader();
		assertTrue(reader.open(new data.AttachDescriptor.tAttachDescriptor()));
		client.FileReader.FileReaderInstrumentConfig.FileReaderDeviceConfig devcfg =
				(client.FileReader.FileReaderInstrumentConfig.FileReaderDeviceConfig) reader.config.devices[0];
		devcfg.fileName = f.getName();
		devcfg.directory = dir.getPath();
		devcfg.playSpeed = 1;
		((InstrumentManager) reader).configure(reader.config);
		reader.close();
		assertEquals(1f, devcfg.playSpeed, 0f);
	}
}
