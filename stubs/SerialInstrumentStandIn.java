// Stand-in for the serial profiler instrument (client.VectrinoII), not the real thing: a plain device simulator
// that sits on one end of a socat pty pair and answers the commands the client sends, as read off the client code
// (shared/SERIAL-INSTRUMENT.md). It keeps the configuration it was sent, sizes its records from it and streams a
// simple synthetic signal. It has no firmware, no licensing (every licence string is refused) and ignores baud rate.
// Run: java stubs/SerialInstrumentStandIn.java <pty path>   (stubs/serial-instrument.sh sets up the pty pair)

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

public class SerialInstrumentStandIn {

	static final int SYNC = 0xA5;
	static final int SUCCESS = 0x1515, ERR = 0x0606;
	static final String BREAK = "K1W%!Q";
	static final int MAX_PAYLOAD = 40960;	// the client's receive buffer

	// Command IDs: first character in the high byte (sent little-endian)
	static final int MC = 'M' << 8 | 'C', ST = 'S' << 8 | 'T', GC = 'G' << 8 | 'C', CC = 'C' << 8 | 'C';
	static final int GA = 'G' << 8 | 'A', SA = 'S' << 8 | 'A', BR = 'B' << 8 | 'R', SB = 'S' << 8 | 'B';
	static final int GP = 'G' << 8 | 'P', SP = 'S' << 8 | 'P', GH = 'G' << 8 | 'H', SH = 'S' << 8 | 'H';
	static final int GR = 'G' << 8 | 'R', SR = 'S' << 8 | 'R', GF = 'G' << 8 | 'F', GG = 'G' << 8 | 'G';
	static final int SL = 'S' << 8 | 'L', GL = 'G' << 8 | 'L', UG = 'U' << 8 | 'G', PR = 'P' << 8 | 'R';

	// tVectrinoIIConfig offsets (184 bytes); BOTTOM/BEAM are tBottomCheckConfig sub-records (44 bytes)
	static final int CFG_SIZE = 184, BOTTOM = 92, BEAM = 136;
	static final int PROD_SIZE = 104, HEAD_SIZE = 224, CAP_SIZE = 98, PCAL_HDR = 72, PCAL_CELL = 40;

	final InputStream in;
	final OutputStream out;
	final Object writeLock = new Object();
	/**
	 * The fixed seed makes the simulated noise come out the same on every run, which measurements
	 * from a real instrument would not.
	 */
	final Random random = new Random(7);
	final long startTime = System.currentTimeMillis();

	byte[] config = defaultConfig();
	byte[] prodConf = defaultProdConf();
	byte[] headConf = defaultHeadConf();
	byte[] profCal = defaultProfileCalibration();
	byte[] capabilities = capabilities();
	int dataAcks;
	int baudRate = 460800;
	int refer;
	StringBuilder log = new StringBuilder();
	int logPos;
	MessageDigest upgrade;
	long upgradeBytes;
	volatile boolean streaming;
	Thread streamer;
	final Object ackLock = new Object();
	boolean ackPending;

	SerialInstrumentStandIn(String path) throws IOException {
		in = new FileInputStream(path);
		out = new FileOutputStream(path);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java SerialInstrumentStandIn.java <pty path>");
			System.exit(2);
		}
		SerialInstrumentStandIn dev = new SerialInstrumentStandIn(args[0]);
		dev.log("Stand-in started on " + args[0]);
		dev.run();
	}

	// ---------------------------------------------------------------- helpers

	static ByteBuffer le(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	// Sum of little-endian 16-bit words seeded with 0xB58C (n is even)
	static int checksum(byte[] b, int off, int n) {
		int sum = 0xB58C;
		for (int i = 0; i < n; i += 2) {
			sum += (b[off + i] & 0xff) + ((b[off + i + 1] & 0xff) << 8);
		}
		return sum & 0xffff;
	}

	// Configuration-style blocks carry the checksum of the preceding bytes in their last two bytes
	static byte[] withTrailingChecksum(byte[] b) {
		le(b).putShort(b.length - 2, (short) checksum(b, 0, b.length - 2));
		return b;
	}

	static boolean trailingChecksumOk(byte[] b) {
		return (le(b).getShort(b.length - 2) & 0xffff) == checksum(b, 0, b.length - 2);
	}

	static void putString(byte[] b, int off, int len, String s) {
		byte[] sb = s.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(sb, 0, b, off, Math.min(sb.length, len - 1));
	}

	static byte[] text(String s) {
		byte[] t = (s + "\0").getBytes(StandardCharsets.ISO_8859_1);
		return t.length % 2 == 0 ? t : Arrays.copyOf(t, t.length + 1);
	}

	void log(String s) {
		String line = String.format("%9.3f %s%n", (System.currentTimeMillis() - startTime) / 1000.0, s);
		synchronized (log) {
			log.append(line);
		}
		System.out.print("[serial stand-in] " + line);
	}

	void send(int id, byte[] payload) throws IOException {
		int n = payload == null ? 0 : payload.length;
		byte[] f = new byte[8 + n];
		ByteBuffer b = le(f);
		f[0] = (byte) SYNC;
		f[1] = (byte) refer;
		b.putShort(2, (short) id);
		b.putShort(4, (short) n);
		b.putShort(6, (short) checksum(f, 0, 6));
		if (n > 0) {
			System.arraycopy(payload, 0, f, 8, n);
		}
		out.write(f);
		out.flush();
	}

	void reply(int id, byte[] payload) throws IOException {
		synchronized (writeLock) {
			send(id, payload);
		}
	}

	void error(String s) throws IOException {
		log("ERR: " + s);
		reply(ERR, text(s));
	}

	// ---------------------------------------------------------------- default records

	byte[] defaultConfig() {
		// Mirrors the client's default configuration (VectrinoIIInstrumentConfig)
		byte[] c = new byte[CFG_SIZE];
		ByteBuffer b = le(c);
		c[3] = 1;		// XYZ
		c[6] = 4;		// transducers
		c[7] = 1;		// frequencies
		c[9] = 1;		// calcPingInterval
		c[10] = 4;		// power level
		b.putFloat(16, 1500f);
		b.putFloat(20, 25f);
		b.putShort(24, (short) 10000);
		c[32] = 100;
		for (int i = 0; i < 4; i++) {
			b.putShort(36 + 2 * i, (short) 10);
		}
		b.putShort(44, (short) 50);
		b.putShort(46, (short) 600);
		b.putShort(48, (short) 10);
		b.putShort(50, (short) 10);
		b.putShort(52, (short) 32);
		b.putShort(54, (short) 400);
		b.putShort(64, (short) 40);
		b.putShort(66, (short) 100);
		b.putShort(68, (short) 400);
		b.putShort(70, (short) 100);
		b.putFloat(BOTTOM + 8, 1f);
		b.putShort(BOTTOM + 12, (short) 40);
		b.putShort(BOTTOM + 14, (short) 100);
		b.putShort(BOTTOM + 16, (short) 60);
		b.putShort(BOTTOM + 18, (short) 10);
		b.putFloat(BEAM + 8, 0.1f);
		b.putShort(BEAM + 12, (short) 40);
		b.putShort(BEAM + 14, (short) 500);
		b.putShort(BEAM + 16, (short) 450);
		b.putShort(BEAM + 18, (short) 10);
		return completeConfig(c);
	}

	// Fills in what the instrument reports back with GC: versions, sizes, selected values, checksum
	byte[] completeConfig(byte[] c) {
		ByteBuffer b = le(c);
		b.putShort(0, (short) CFG_SIZE);
		c[2] = 6;
		b.putFloat(56, (b.getShort(50) & 0xffff) / 10f);
		b.putFloat(60, (b.getShort(54) & 0xffff) / 10f);
		ByteBuffer p = le(profCal == null ? defaultProfileCalibration() : profCal);
		b.putShort(74, (short) p.getInt(8));
		b.putShort(76, (short) p.getInt(12));
		for (int sub : new int[] { BOTTOM, BEAM }) {
			b.putShort(sub, (short) 44);
			c[sub + 2] = 3;
			c[sub + 3] = 1;		// supported, as in the capabilities
			b.putFloat(sub + 20, (b.getShort(sub + 18) & 0xffff) / 10f);
			b.putFloat(sub + 24, b.getShort(sub + 12) & 0xffff);
			b.putFloat(sub + 28, b.getShort(sub + 14) & 0xffff);
		}
		return withTrailingChecksum(c);
	}

	static byte[] defaultProdConf() {
		byte[] p = new byte[PROD_SIZE];
		ByteBuffer b = le(p);
		putString(p, 0, 14, "SI-0000001");
		b.putShort(16, (short) 10000);	// kHz
		b.putShort(18, (short) 1);
		b.putShort(20, (short) 1);
		putString(p, 38, 16, "1.00");
		putString(p, 54, 16, "stand-in");
		putString(p, 70, 32, "Jan 01 2020 00:00:00");
		return withTrailingChecksum(p);
	}

	static byte[] defaultHeadConf() {
		byte[] h = new byte[HEAD_SIZE];
		ByteBuffer b = le(h);
		h[0] = (byte) SYNC;
		h[1] = 4;
		b.putShort(2, (short) (HEAD_SIZE / 2));
		b.putShort(6, (short) 10000);
		putString(h, 10, 12, "P-0000001");
		// Beam to XYZ matrix scaled by 4096 (rows X, Y, Z1, Z2)
		short[] m = { 2896, 0, -2896, 0, 0, 2896, 0, -2896, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024 };
		for (int i = 0; i < 16; i++) {
			b.putShort(30 + 2 * i, m[i]);
		}
		b.putShort(220, (short) 4);
		return withTrailingChecksum(h);
	}

	static byte[] defaultProfileCalibration() {
		int n = 40;
		byte[] p = new byte[PCAL_HDR + n * PCAL_CELL];
		ByteBuffer b = le(p);
		b.putShort(2, (short) PCAL_HDR);
		p[4] = 1;		// version
		p[5] = 1;		// probe type
		b.putInt(8, 400);	// 0.1 mm
		b.putInt(12, 800);
		b.putInt(16, 10);
		b.putInt(20, n);
		b.putShort(24, (short) 4096);
		b.putShort(28, (short) PCAL_CELL);
		putString(p, 30, 12, "P-0000001");
		short[] m = { 2896, 0, -2896, 0, 0, 2896, 0, -2896, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024 };
		for (int i = 0; i < n; i++) {
			int o = PCAL_HDR + i * PCAL_CELL;
			b.putShort(o, (short) PCAL_CELL);
			b.putShort(o + 2, (short) (400 + 10 * i));
			b.putShort(o + 4, (short) 10);
			for (int j = 0; j < 16; j++) {
				b.putShort(o + 8 + 2 * j, m[j]);
			}
		}
		b.putShort(26, (short) checksum(p, PCAL_HDR, n * PCAL_CELL));
		return p;
	}

	static byte[] capabilities() {
		byte[] c = new byte[CAP_SIZE];
		ByteBuffer b = le(c);
		b.putShort(0, (short) CAP_SIZE);
		c[2] = 2;		// version
		c[3] = 1;		// bottom check with profile
		c[4] = 1;		// dynamic adaptive beam check
		c[5] = 1;		// sync
		c[6] = 1;		// dual PRF
		c[7] = 1;		// frequencies
		b.putShort(8, (short) 100);
		b.putShort(10, (short) 10);
		b.putShort(12, (short) 40);
		b.putShort(14, (short) 400);
		b.putShort(16, (short) 800);
		b.putShort(18, (short) 200);
		b.putFloat(24, 100f);
		b.putFloat(28, 3f);
		putString(c, 32, 64, "Stand-in");
		return withTrailingChecksum(c);
	}

	// ---------------------------------------------------------------- input

	void run() throws IOException {
		byte[] buf = new byte[65536 + 8];
		int count = 0;
		while (true) {
			int rd = in.read(buf, count, buf.length - count);
			if (rd < 0) {
				log("Port closed, exiting");
				stopStreaming();
				return;
			}
			count += rd;
			int pos = 0;
			while (pos < count) {
				int b = buf[pos] & 0xff;
				if (b == SYNC) {
					if (count - pos < 8) {
						break;
					}
					ByteBuffer h = le(buf);
					if ((h.getShort(pos + 6) & 0xffff) != checksum(buf, pos, 6)) {
						pos++;
						continue;
					}
					int size = h.getShort(pos + 4) & 0xffff;
					if (count - pos < 8 + size) {
						break;
					}
					handle(h.getShort(pos + 2) & 0xffff, Arrays.copyOfRange(buf, pos + 8, pos + 8 + size));
					pos += 8 + size;
				} else if (b == BREAK.charAt(0)) {
					int n = Math.min(BREAK.length(), count - pos);
					if (!new String(buf, pos, n, StandardCharsets.ISO_8859_1).equals(BREAK.substring(0, n))) {
						pos++;
					} else if (n < BREAK.length()) {
						break;
					} else {
						if (stopStreaming()) {
							log("Break received, measurement stopped");
						}
						pos += n;
					}
				} else {
					pos++;
				}
			}
			System.arraycopy(buf, pos, buf, 0, count - pos);
			count -= pos;
		}
	}

	void handle(int id, byte[] p) throws IOException {
		if (id == SUCCESS || id == ERR) {
			synchronized (ackLock) {	// data acknowledgement
				ackPending = false;
				ackLock.notifyAll();
			}
			return;
		}
		if (streaming) {
			if (id != MC) {
				return;	// only the break or MC leave measurement mode
			}
			stopStreaming();
			log("MC received, measurement stopped");
		}
		ByteBuffer b = le(p);
		switch (id) {
		case MC:
			reply(SUCCESS, text("Vectrino-II stand-in (simulated instrument, not real hardware)"));
			break;
		case GA:
			reply(SUCCESS, new byte[] { (byte) dataAcks });
			break;
		case SA:
			dataAcks = p.length > 0 ? p[0] & 0xff : 0;
			log("Data acks every " + dataAcks + " records");
			reply(SUCCESS, null);
			break;
		case BR:
			baudRate = p.length >= 4 ? b.getInt(0) : baudRate;
			log("Baud rate " + baudRate + " (a pty ignores it)");
			reply(SUCCESS, null);
			break;
		case SB:
			log("Baud rate " + baudRate + " saved");
			reply(SUCCESS, null);
			break;
		case GC:
			reply(SUCCESS, config);
			break;
		case CC:
			setConfig(p);
			break;
		case GP:
			reply(SUCCESS, prodConf);
			break;
		case SP:
			if (p.length != PROD_SIZE || !trailingChecksumOk(p)) {
				error("Invalid production configuration");
				break;
			}
			prodConf = p;
			log("Production configuration set");
			reply(SUCCESS, null);
			break;
		case GH:
			reply(SUCCESS, headConf);
			break;
		case SH:
			if (p.length != HEAD_SIZE || !trailingChecksumOk(p)) {
				error("Invalid head configuration");
				break;
			}
			headConf = p;
			log("Head configuration set");
			reply(SUCCESS, null);
			break;
		case GR:
			getProfileCalibration(p.length > 0 && p[0] != 0);
			break;
		case SR:
			setProfileCalibration(p);
			break;
		case GF:
			reply(SUCCESS, capabilities);
			break;
		case SL:
			error("License refused by the stand-in");
			break;
		case GL:
			reply(SUCCESS, text("No license (stand-in)"));
			break;
		case GG:
			getLog(p.length > 0 ? p[0] : 0);
			break;
		case UG:
			upgrade(b, p);
			break;
		case PR:
			log("Reset");
			dataAcks = 0;
			break;
		case ST:
			startStreaming();
			break;
		default:
			error("Unknown command " + (char) (id >> 8) + (char) (id & 0xff));
			break;
		}
	}

	void setConfig(byte[] p) throws IOException {
		if (p.length != CFG_SIZE || !trailingChecksumOk(p)) {
			error("Configuration checksum error");
			return;
		}
		ByteBuffer b = le(p);
		int nT = p[6] & 0xff, nCells = b.getShort(52) & 0xffff;
		float rate = b.getFloat(20);
		if (p[2] != 6 || p[BOTTOM + 2] != 3) {
			error("Configuration version not supported");
		} else if (nT < 1 || nT > 4) {
			error("Invalid number of transducers " + nT);
		} else if (nCells < 1 || nCells > 100) {
			error("Invalid number of cells " + nCells);
		} else if (!(rate > 0 && rate <= 100)) {
			error("Invalid sampling rate " + rate);
		} else if (18 + 10 * (b.getShort(BEAM + 16) & 0xffff) > MAX_PAYLOAD
				|| 22 + 4 * (b.getShort(BOTTOM + 16) & 0xffff) > MAX_PAYLOAD) {
			error("Too many bottom or beam check cells");
		} else {
			config = completeConfig(p);
			log("Configuration set: " + nT + " beams, " + nCells + " cells, " + rate + " Hz, coordinates "
					+ p[3] + ", bottom check " + p[BOTTOM + 4] + ", beam check " + p[BEAM + 4] + ", probe check "
					+ p[BEAM + 6]);
			reply(SUCCESS, null);
		}
	}

	void getProfileCalibration(boolean full) throws IOException {
		byte[] p = full ? profCal.clone() : Arrays.copyOf(profCal, PCAL_HDR);
		ByteBuffer b = le(p);
		if (!full) {
			b.putInt(20, 0);	// header only: no cells follow
		}
		b.putShort(0, (short) checksum(p, 2, PCAL_HDR - 2));
		reply(SUCCESS, p);
	}

	void setProfileCalibration(byte[] p) throws IOException {
		ByteBuffer b = le(p);
		if (p.length < PCAL_HDR || p.length != PCAL_HDR + (b.getShort(28) & 0xffff) * (long) b.getInt(20)) {
			error("Invalid profile calibration length");
		} else if (p.length > PCAL_HDR
				&& (b.getShort(26) & 0xffff) != checksum(p, PCAL_HDR, p.length - PCAL_HDR)) {
			error("Profile calibration checksum error");
		} else {
			profCal = p;
			config = completeConfig(config);
			log("Profile calibration set: " + b.getInt(20) + " cells");
			reply(SUCCESS, null);
		}
	}

	void getLog(int start) throws IOException {
		byte[] all;
		synchronized (log) {
			all = log.toString().getBytes(StandardCharsets.ISO_8859_1);
		}
		if (start == 1) {
			logPos = 0;
		} else if (start != 0) {
			logPos = all.length;	// purge
		}
		int n = Math.min(512, all.length - logPos);
		byte[] r = new byte[1 + n];
		System.arraycopy(all, logPos, r, 1, n);
		logPos += n;
		r[0] = (byte) (logPos >= all.length ? 1 : 0);
		reply(SUCCESS, r);
	}

	void upgrade(ByteBuffer b, byte[] p) throws IOException {
		int meta = p.length >= 4 ? b.getShort(0) & 0xffff : 0;
		try {
			if (meta == 1 && (b.getShort(2) & 0xffff) == 0 || upgrade == null) {
				upgrade = MessageDigest.getInstance("MD5");
				upgradeBytes = 0;
			}
		} catch (Exception e) {
			error("No MD5");
			return;
		}
		if (meta == 1 || meta == 3) {
			upgrade.update(p, 4, p.length - 4);
			upgradeBytes += p.length - 4;
			reply(SUCCESS, null);
		} else if (meta == 2 && p.length >= 20) {
			boolean ok = Arrays.equals(upgrade.digest(), Arrays.copyOfRange(p, 4, 20));
			upgrade = null;
			if (ok) {
				log("Firmware image of " + upgradeBytes + " bytes received (MD5 ok, not installed)");
				reply(SUCCESS, null);
			} else {
				error("Firmware MD5 mismatch");
			}
		} else {
			error("Invalid upgrade message");
		}
	}

	// ---------------------------------------------------------------- measurement mode

	void startStreaming() throws IOException {
		synchronized (writeLock) {
			send(SUCCESS, null);
			streaming = true;
		}
		final byte[] cfg = config.clone();
		log("Measurement started");
		streamer = new Thread(new Runnable() {
			public void run() {
				try {
					stream(cfg);
				} catch (IOException e) {
					log("Stream error: " + e.getMessage());
				} catch (InterruptedException e) {
				}
			}
		}, "stream");
		streamer.setDaemon(true);
		streamer.start();
	}

	boolean stopStreaming() {
		synchronized (writeLock) {
			if (!streaming) {
				return false;
			}
			streaming = false;
		}
		streamer.interrupt();
		try {
			streamer.join(1000);
		} catch (InterruptedException e) {
		}
		return true;
	}

	// Sends one record unless measurement mode was left; records carry the checksum of bytes [2, end).
	// With data acks on, the records the client acknowledges (refer % n == 0) are paced: the next one waits
	// for the ack (at most a second), as the client flushes its input before it writes an ack.
	boolean record(int id, ByteBuffer r) throws IOException, InterruptedException {
		byte[] p = r.array();
		r.putShort(0, (short) checksum(p, 2, p.length - 2));
		synchronized (writeLock) {
			if (!streaming) {
				return false;
			}
			refer = (refer + 1) & 0xff;
			synchronized (ackLock) {
				ackPending = dataAcks > 0 && refer % dataAcks == 0;
			}
			send(id, p);
		}
		synchronized (ackLock) {
			long end = System.currentTimeMillis() + 1000;
			while (ackPending && streaming && System.currentTimeMillis() < end) {
				ackLock.wait(50);
			}
		}
		return true;
	}

	static ByteBuffer newRecord(int size) {
		return ByteBuffer.allocate(size + (size & 1)).order(ByteOrder.LITTLE_ENDIAN);	// even sizes only
	}

	void stream(byte[] cfgBytes) throws IOException, InterruptedException {
		ByteBuffer c = le(cfgBytes);
		boolean probeCheck = cfgBytes[BEAM + 6] != 0;
		boolean bottom = cfgBytes[BOTTOM + 4] != 0;
		boolean beam = cfgBytes[BEAM + 4] != 0;
		double velPeriod = 1.0 / c.getFloat(20);
		double bottomPeriod = period(c.getFloat(BOTTOM + 8));
		double beamPeriod = period(c.getFloat(BEAM + 8));
		long t0 = System.nanoTime();
		double nextVel = 0, nextBottom = 0, nextBeam = 0;
		if (!probeCheck && !record(0x50, velocityHeader(c, 0))) {
			return;
		}
		while (streaming) {
			double t = (System.nanoTime() - t0) / 1e9;
			boolean sent = false;
			if (probeCheck) {
				if (t >= nextBeam) {
					record(0x63, beamCheck(c, t, false));
					nextBeam += beamPeriod;
					sent = true;
				}
			} else {
				if (t >= nextVel) {
					record(0x51, velocity(c, t));
					nextVel += velPeriod;
					sent = true;
				}
				if (bottom && t >= nextBottom) {
					record(0x61, bottomCheck(c, t));
					nextBottom += bottomPeriod;
					sent = true;
				}
				if (beam && t >= nextBeam) {
					record(0x62, beamCheck(c, t, true));
					nextBeam += beamPeriod;
					sent = true;
				}
			}
			if (!sent) {
				double next = probeCheck ? nextBeam : Math.min(nextVel, Math.min(bottom ? nextBottom : 1e9,
						beam ? nextBeam : 1e9));
				long ms = (long) ((next - t) * 1000);
				Thread.sleep(Math.max(1, Math.min(ms, 100)));
			}
		}
	}

	static double period(float rate) {
		return rate > 0 ? 1.0 / rate : 1.0;
	}

	static long timeStamp(double t) {
		return (long) (t * 10000) & 0xffffffffL;	// 0.1 ms
	}

	short temperature(double t) {
		return (short) (2000 + 50 * Math.sin(2 * Math.PI * t / 600));	// 0.01 degC
	}

	static short soundSpeed(ByteBuffer c) {
		return (short) Math.round(c.getFloat(16) * 10);	// 0.1 m/s
	}

	static int range(ByteBuffer c, int off) {
		int v = c.getShort(off) & 0xffff;
		return v != 0 ? v : c.getShort(66) & 0xffff;
	}

	ByteBuffer velocityHeader(ByteBuffer c, double t) {
		int nT = c.get(6), n = c.getShort(52) & 0xffff;
		ByteBuffer r = newRecord(24 + nT * n * 3);
		r.put(2, (byte) nT);
		r.put(3, (byte) 0);		// noise profile follows
		r.putInt(4, (int) timeStamp(t));
		r.putShort(8, (short) n);
		r.putShort(10, c.getShort(46));
		r.putShort(12, (short) ((c.getShort(46) & 0xffff) + (c.getShort(72) & 0xffff)));
		r.putShort(14, (short) range(c, 68));
		r.putShort(16, (short) range(c, 70));
		r.putShort(18, temperature(t));
		r.putShort(20, soundSpeed(c));
		int o = 24;
		for (int i = 0; i < nT * n; i++, o += 2) {
			r.putShort(o, (short) (60 + random.nextInt(20)));
		}
		for (int i = 0; i < nT * n; i++, o++) {
			r.put(o, (byte) (3 + random.nextInt(5)));
		}
		return r;
	}

	// A slowly varying flow: mostly along X, profile growing with range, a little noise
	ByteBuffer velocity(ByteBuffer c, double t) {
		int nT = c.get(6), n = c.getShort(52) & 0xffff, coords = c.get(3), exponent = c.getShort(86);
		double vr = (c.getShort(66) & 0xffff) / 1000.0;
		if (vr <= 0) {
			vr = 1;
		}
		double scale = exponent == -4 ? 1e-4 : 1e-3;
		int q = (n + 3) / 4;
		ByteBuffer r = newRecord(16 + nT * n * 5 + nT * q);
		r.put(2, (byte) nT);
		r.put(3, (byte) (exponent == -4 ? -4 : -3));
		r.putInt(4, (int) timeStamp(t));
		r.putShort(8, (short) n);
		r.putShort(10, temperature(t));
		r.putShort(12, soundSpeed(c));
		int pairs = c.getShort(48) & 0xffff;
		r.putShort(14, (short) (pairs != 0 ? pairs : 10));
		double u = 0.4 * vr * Math.sin(2 * Math.PI * t / 20);
		double w = 0.05 * vr * Math.sin(2 * Math.PI * t / 7);
		int o = 16;
		for (int ch = 0; ch < nT; ch++) {
			for (int b = 0; b < n; b++, o += 2) {
				double shape = 0.6 + 0.4 * (b + 1) / n;
				double v = (ch == 0 ? u : ch == 1 ? -0.3 * u : w) * shape + 0.01 * vr * random.nextGaussian();
				double counts = coords == 3 ? v / vr * 16000 : v / scale;
				r.putShort(o, (short) Math.max(-32767, Math.min(32767, Math.round(counts))));
			}
		}
		for (int ch = 0; ch < nT; ch++) {
			for (int b = 0; b < n; b++, o += 2) {
				r.putShort(o, (short) (5500 * Math.exp(-1.5 * b / n) + 200 * random.nextDouble()));
			}
		}
		for (int ch = 0; ch < nT; ch++) {
			for (int b = 0; b < n; b++, o++) {
				r.put(o, (byte) (230 - 40 * b / n - random.nextInt(15)));
			}
		}
		return r;	// quality flags (nT * q bytes) stay 0: good

	}

	// Amplitude profile of the centre beam with a bottom echo moving slowly between min and max range (mm)
	ByteBuffer bottomCheck(ByteBuffer c, double t) {
		int n = c.getShort(BOTTOM + 16) & 0xffff;
		float start = c.getShort(BOTTOM + 12) & 0xffff, end = c.getShort(BOTTOM + 14) & 0xffff;
		float res = (c.getShort(BOTTOM + 18) & 0xffff) / 10f;
		if (res <= 0 && n > 0) {
			res = (end - start) / n;
		}
		float dist = (float) (start + (end - start) * (0.5 + 0.3 * Math.sin(2 * Math.PI * t / 60)));
		ByteBuffer r = newRecord(22 + 4 * n);
		r.put(2, c.get(6));
		r.putInt(4, (int) timeStamp(t));
		r.putShort(8, (short) n);
		r.putFloat(10, dist);
		r.putFloat(14, start);
		r.putFloat(18, res);
		for (int b = 0; b < n; b++) {
			double x = (start + b * res - dist) / 3.0;
			double fit = 8000 * Math.exp(-x * x);
			r.putShort(22 + 2 * b, (short) (150 + fit + 100 * random.nextDouble()));
			r.putShort(22 + 2 * n + 2 * b, (short) (150 + fit));
		}
		return r;
	}

	// Per-beam amplitude over range: transmit ringing, the sampling volume and (beam check) a boundary echo
	ByteBuffer beamCheck(ByteBuffer c, double t, boolean peaks) {
		int nB = c.get(6), n = c.getShort(BEAM + 16) & 0xffff;
		float start = c.getShort(BEAM + 12) & 0xffff, end = c.getShort(BEAM + 14) & 0xffff;
		float res = (c.getShort(BEAM + 18) & 0xffff) / 10f;
		if (res <= 0 && n > 0) {
			res = (end - start) / n;
		}
		double volume = (c.getShort(54) & 0xffff) / 10.0 + 5;
		double boundary = start + (end - start) * (0.6 + 0.1 * Math.sin(2 * Math.PI * t / 60));
		ByteBuffer r = newRecord(18 + 2 * nB * n + (peaks ? 2 * n : 0));
		r.put(2, (byte) nB);
		r.put(3, (byte) nB);
		r.putInt(4, (int) timeStamp(t));
		r.putShort(8, (short) n);
		r.putFloat(10, start);
		r.putFloat(14, res);
		int o = 18, peak = -1;
		for (int beam = 0; beam < nB; beam++) {
			for (int b = 0; b < n; b++, o += 2) {
				double x = start + b * res;
				double v = 9000 * Math.exp(-(x - start) / 4) + 3000 * Math.exp(-Math.pow((x - volume) / 5, 2));
				if (peaks) {
					v += 7000 * Math.exp(-Math.pow((x - boundary) / 2, 2));
				}
				r.putShort(o, (short) Math.min(11000, 100 + v + 80 * random.nextDouble()));
			}
		}
		if (peaks) {
			peak = (int) Math.round((boundary - start) / res);
			for (int b = 0; b < n; b++, o += 2) {
				r.putShort(o, (short) (b == peak ? 7100 : 0));
			}
		}
		return r;
	}
}
