/*
 * A stand-in for the network current profiler that client.ad2cp talks to, NOT the real instrument and not its
 * firmware: a plain program written from what the client sends and expects (shared/NETWORK-INSTRUMENT.md).
 *
 * - Main port P (default 9001): CRLF ASCII commands answered from the configuration held here (INQ, GETHW,
 *   BOARDSENSGET, ID, GETPLAN/SETPLAN, PTPGET/PTPSET, GETBURST/SETBURST, GETCP/SETCP, GETCPLIM, GETPLANLIM, SAVE,
 *   SETCLOCK, SETDEFAULT, DEPLOY, savelog, START, MC, the break string, GETERROR). After START it streams
 *   A5-framed burst (0x1015), current profile (0x1016), bottom track (0x1017) and PTP status (0x10B0) records
 *   in the data formats (DF) and sizes the configuration names, filled with a simple synthetic signal.
 * - Port P+2: the A5-framed SEC requests GE, SP, UG, PR, GF, gp and sp.
 * - Files: when the plan names a file (SETPLAN,FN=...), START and DEPLOY record the frames, as streamed, into
 *   that file in the FTP folder (a deployment name without extension gets ".ad2cp"); savelog writes the logs
 *   there. A real FTP server serves the folder (see stubs/network-instrument.sh).
 * - With -discover it also answers the UDP multicast discovery requests of discovery.Discover
 *   (225.78.84.75:20043) on the interface of the listen address, keeping what SET_* sent
 *   (see stubs/instrument-netns.sh: discovery skips loopback).
 *
 * Run: java stubs/NetworkInstrumentStandIn.java [-address A] [-port P] [-ftpdir DIR] [-discover]
 */

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class NetworkInstrumentStandIn {

	static final String BREAK_STRING = "K1W%!Q";
	static final int ID_SUCCESS = 0x0606;
	static final int ID_ERR = 0x1515;
	static final int ID_BURST = 0x1015;
	static final int ID_CP = 0x1016;
	static final int ID_BT = 0x1017;
	static final int ID_STRING = 0x10A0;
	static final int ID_PTP = 0x10B0;
	static final int MODE_MEASUREMENT = 1;
	static final int MODE_COMMAND = 2;
	static final int MODE_CONFIRMATION = 5;

	// What the hardware of this stand-in reports
	static final int MAX_BEAMS = 4;
	static final int HEAD_FREQUENCY = 1000;
	static final int SENSORS = 0x17;	// pressure, temperature, compass, tilt
	static final int SERIAL = 100432;
	static final String NAME = "AD2CP stand-in";
	static final String UNIT_NAME = "ad2cp-standin";	// discovery name; the client takes a changed name for a duplicate MAC
	static final int FW_VERSION = 2210;
	static final int FPGA_VERSION = 14;

	static final String DISCOVER_ADDRESS = "225.78.84.75";
	static final int DISCOVER_PORT = 20043;
	static final String DISCOVER_ID = "NORTEK";	// the magic text discovery.Discover checks

	InetAddress address;
	int port;
	File ftpDir;
	byte[] mac = { 2, 0, 0, 0x4e, 0x49, 0x01 };
	long ident;

	// The configuration, by command group; values are kept as sent (strings quoted)
	Map<String, String> plan, burst, cp, ptp;
	int mode = MODE_COMMAND;
	long clockOffset;		// instrument clock minus PC clock, ms (SETCLOCK)
	String lastError = "0,\"No error\"";
	StringBuilder sysLog = new StringBuilder();
	StringBuilder deployLog = new StringBuilder();
	Measurement measurement;

	final Object writeLock = new Object();
	OutputStream dataOut;		// the newest main connection, or the one that sent START: where records are streamed
	List<Socket> sockets = new ArrayList<Socket>();

	// Network and administration settings (SEC configuration and discovery)
	String hostName = UNIT_NAME;
	byte[] ipAddr, ipNetmask = { (byte) 255, 0, 0, 0 }, ipGateway = new byte[4], ipServer = new byte[4];
	int etherSpeed = 100, etherDuplex = 1, dhcp = 0;
	int[] admin = { 0, 0, 3, 1, 0 };	// boot network console, boot serial console, boot delay, FTP write, telnet
	byte[] picture;
	String pictureName = "standin.png";
	ByteArrayOutputStream firmware;
	int firmwareChunks;
	long upgradeEnd;

	public static void main(String[] args) throws IOException {
		NetworkInstrumentStandIn ins = new NetworkInstrumentStandIn();
		String addr = "127.0.0.1", dir = "/tmp/network-instrument";
		boolean discover = false;
		ins.port = 9001;
		for(int i = 0; i < args.length; i++) {
			if(args[i].equals("-address") && i + 1 < args.length) addr = args[++i];
			else if(args[i].equals("-port") && i + 1 < args.length) ins.port = Integer.parseInt(args[++i]);
			else if(args[i].equals("-ftpdir") && i + 1 < args.length) dir = args[++i];
			else if(args[i].equals("-discover")) discover = true;
			else {
				System.out.println("usage: java NetworkInstrumentStandIn.java [-address A] [-port P] [-ftpdir DIR] [-discover]");
				return;
			}
		}
		ins.address = InetAddress.getByName(addr);
		ins.ftpDir = new File(dir);
		ins.ftpDir.mkdirs();
		ins.start(discover);
	}

	void start(boolean discover) throws IOException {
		System.setProperty("java.awt.headless", "true");
		ipAddr = address.getAddress();
		NetworkInterface nif = NetworkInterface.getByInetAddress(address);
		if(nif != null) {
			if(nif.getHardwareAddress() != null && nif.getHardwareAddress().length == 6) mac = nif.getHardwareAddress();
			for(InterfaceAddress ia : nif.getInterfaceAddresses()) {
				if(ia.getAddress().equals(address)) {
					int bits = ia.getNetworkPrefixLength();
					ipNetmask = ByteBuffer.allocate(4).putInt(bits == 0 ? 0 : -1 << (32 - bits)).array();
				}
			}
		}
		ident = (mac[5] & 0xff) + ((mac[4] & 0xff) << 8) + ((mac[3] & 0xff) << 16) + ((long) (mac[2] & 0xff) << 24);
		setDefaults();
		picture = defaultPicture();
		log("stand-in started on " + address.getHostAddress() + ":" + port + " and :" + (port + 2) + ", files in " + ftpDir);
		listen(port, false);
		listen(port + 2, true);
		if(discover && nif == null) System.out.println("-discover needs the -address of a network interface; discovery is off");
		else if(discover) new Thread(() -> discovery(nif)).start();
		System.out.println("Network instrument stand-in on " + address.getHostAddress() + ":" + port + " (SEC " + (port + 2) + ")"
				+ (discover ? ", discovery on " + (nif == null ? "?" : nif.getName()) : "") + ", files in " + ftpDir);
	}

	void listen(int p, boolean sec) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(address, p));
		new Thread(() -> {
			for(;;) {
				try {
					Socket s = ss.accept();
					s.setTcpNoDelay(true);
					synchronized(sockets) {
						sockets.add(s);
					}
					new Thread(() -> serve(s, sec)).start();
				} catch(IOException e) {
					return;
				}
			}
		}).start();
	}

	void serve(Socket s, boolean sec) {
		log((sec ? "SEC" : "command") + " connection from " + s.getInetAddress().getHostAddress());
		try {
			if(sec) serveSec(s);
			else serveMain(s);
		} catch(IOException e) {
		}
		try {
			s.close();
		} catch(IOException e) {
		}
		synchronized(sockets) {
			sockets.remove(s);
		}
	}

	synchronized void log(String text) {
		SimpleDateFormat f = new SimpleDateFormat("MMM dd HH:mm:ss");
		sysLog.append(f.format(new Date(System.currentTimeMillis() + clockOffset))).append(" ").append(hostName).append(" standin: ").append(text).append("\n");
		if(sysLog.length() > 200000) sysLog.delete(0, sysLog.length() - 150000);
	}

	// ------------------------------------------------------------------ configuration

	synchronized void setDefaults() {
		plan = group("MICP=1,CP=1,DICP=0,VD=0,MV=0,SA=35.0,BURST=1,MIBURST=1,DIBURST=0,SV=0.0,SO=1,FN=\"\",FREQ=1000");
		burst = group("NC=20,NB=4,CS=0.5,BD=0.3,CY=\"BEAM\",PL=0,SR=4.0,NS=2400,VR=2.5,VP=0,DF=3,NPING=1,CH=0");
		cp = group("NC=30,CS=1.0,BD=0.5,CY=\"ENU\",PL=0,AI=1,VP=0,VR=2.5,DF=3,NPING=1,NB=4,CH=0,MUX=0,BW=\"BROAD\",BT=1");
		ptp = group("EN=1,OFFSET=0,STATE=\"SLAVE\"");
	}

	static Map<String, String> group(String keyValues) {
		Map<String, String> g = new LinkedHashMap<String, String>();
		for(String kv : fields(keyValues)) g.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		return g;
	}

	// Splits on commas outside quotes and trims each field
	static List<String> fields(String s) {
		List<String> out = new ArrayList<String>();
		StringBuilder f = new StringBuilder();
		boolean quoted = false;
		for(char c : s.toCharArray()) {
			if(c == '"') quoted = !quoted;
			if(c == ',' && !quoted) {
				out.add(f.toString().trim());
				f.setLength(0);
			} else f.append(c);
		}
		out.add(f.toString().trim());
		return out;
	}

	static String text(Map<String, String> g, String key) {
		return g.get(key).replace("\"", "");
	}

	static double num(Map<String, String> g, String key) {
		return Double.parseDouble(text(g, key));
	}

	// Beams as the client derives them when the count is 0 (vertical direction 1 or 2: 3 beams)
	int beams(Map<String, String> g) {
		int nb = (int) num(g, "NB");
		if(nb == 0) nb = (num(plan, "VD") == 1 || num(plan, "VD") == 2) ? 3 : 4;
		return Math.min(nb, MAX_BEAMS);
	}

	String get(Map<String, String> g, List<String> keys) {
		StringBuilder r = new StringBuilder();
		for(String k : keys.isEmpty() ? g.keySet() : keys) {
			if(!g.containsKey(k.toUpperCase())) return error(4, "Invalid parameter " + k);
			if(r.length() > 0) r.append(",");
			r.append(g.get(k.toUpperCase()));
		}
		return r.append("\r\nOK\r\n").toString();
	}

	String set(Map<String, String> g, List<String> keyValues, String command) {
		Map<String, String> n = new LinkedHashMap<String, String>(g);
		for(String kv : keyValues) {
			int eq = kv.indexOf('=');
			String k = (eq < 0 ? kv : kv.substring(0, eq)).trim().toUpperCase();
			String v = eq < 0 ? "" : kv.substring(eq + 1).trim();
			if(!g.containsKey(k)) return error(4, "Invalid parameter " + k);
			if(g.get(k).startsWith("\"")) {
				if(!v.startsWith("\"")) v = "\"" + v + "\"";
				if(k.equals("FN") && (v.contains(",") || v.contains("/"))) return error(5, "Invalid file name " + v);
			} else {
				try {
					Double.parseDouble(v);
				} catch(NumberFormatException e) {
					return error(5, "Invalid value " + kv);
				}
			}
			if((k.equals("NC") && (Double.parseDouble(v) < 0 || Double.parseDouble(v) > 1023))
					|| (k.equals("NB") && (Double.parseDouble(v) < 0 || Double.parseDouble(v) > MAX_BEAMS)))
				return error(5, "Value out of range " + kv);
			n.put(k, v);
		}
		g.putAll(n);
		log(command);
		return "OK\r\n";
	}

	String error(int code, String text) {
		lastError = code + ",\"" + text + "\"";
		return "ERROR\r\n";
	}

	// ------------------------------------------------------------------ ASCII commands (main port)

	void serveMain(Socket s) throws IOException {
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		synchronized(writeLock) {
			dataOut = out;
		}
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		try {
			while((c = in.read()) >= 0) {
				if(c == '\r') continue;
				if(c != '\n') {
					line.write(c);
					continue;
				}
				String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
				String reply = command(text);
				line.reset();
				synchronized(writeLock) {
					if(text.toUpperCase().startsWith("START")) dataOut = out;	// records go where START came from
					out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
			}
		} finally {
			synchronized(writeLock) {
				if(dataOut == out) dataOut = null;
			}
		}
	}

	synchronized String command(String line) {
		List<String> f = fields(line);
		String cmd = f.remove(0).toUpperCase();
		if(cmd.isEmpty()) return "OK\r\n";
		if(cmd.equals(BREAK_STRING)) {
			if(mode == MODE_MEASUREMENT) {
				stopMeasurement();
				mode = MODE_CONFIRMATION;
				return "\r\nCONFIRM\r\nOK\r\n";
			}
			return "\r\nOK\r\n";
		}
		if(cmd.equals("INQ")) return String.format("%04d\r\nOK\r\n", mode);
		if(cmd.equals("GETERROR")) return lastError + "\r\nOK\r\n";
		if(cmd.equals("MC")) {
			if(mode == MODE_MEASUREMENT) return error(2, "Send the break first");
			if(mode != MODE_COMMAND) log("command mode");
			mode = MODE_COMMAND;
			return "OK\r\n";
		}
		if(mode != MODE_COMMAND) return error(1, "Not in command mode");
		switch(cmd) {
		case "GETHW":
			return FW_VERSION + "," + FPGA_VERSION + ",\"DIG-SI1\",\"IF-SI1\",\"ANA-SI1\",\"SENS-SI1\"\r\nOK\r\n";
		case "BOARDSENSGET":
			if(f.isEmpty()) return error(3, "Missing argument");
			switch(f.get(0).toUpperCase()) {
			case "NB": return MAX_BEAMS + "\r\nOK\r\n";
			case "HF": return HEAD_FREQUENCY + "\r\nOK\r\n";
			case "AV": return SENSORS + "\r\nOK\r\n";
			}
			return error(4, "Invalid parameter " + f.get(0));
		case "ID":
			return "\"" + NAME + "\"," + SERIAL + "\r\nOK\r\n";
		case "GETPLAN": return get(plan, f);
		case "GETBURST": return get(burst, f);
		case "GETCP": return get(cp, f);
		case "PTPGET": return get(ptp, f);
		case "SETPLAN": return set(plan, f, line);
		case "SETBURST": return set(burst, f, line);
		case "SETCP": return set(cp, f, line);
		case "PTPSET": return set(ptp, f, line);
		case "GETPLANLIM":
		case "GETCPLIM":
			// Limits of the two switches the client asks about: bursts and bottom track are supported
			if(f.size() == 1 && (f.get(0).equalsIgnoreCase("BURST") || f.get(0).equalsIgnoreCase("BT"))) return "\"[0;1]\"\r\nOK\r\n";
			return error(4, "No limits for " + f);
		// SAVE only writes a log line in this stub. The configuration is held only in this
		// process's memory, so it is lost when the program exits. On the instrument, SAVE keeps
		// the configuration in its own storage across power cycles.
		case "SAVE":
			log("configuration saved");
			return "OK\r\n";
		case "SETDEFAULT":
			setDefaults();
			log("default configuration restored");
			return "OK\r\n";
		case "SETCLOCK":
			return setClock(f);
		case "SAVELOG":
			return saveLog(f);
		case "START":
			mode = MODE_MEASUREMENT;
			startMeasurement(System.currentTimeMillis() + 200, true);
			log("measurement started");
			return "OK\r\n";
		case "DEPLOY":
			return deploy(f);
		}
		return error(3, "Unknown command " + cmd);
	}

	String setClock(List<String> f) {
		Map<String, String> g = group("YEAR=0,MONTH=1,DAY=1,HOUR=0,MINUTE=0,SECOND=0");
		String r = set(g, f, "SETCLOCK");
		if(!r.startsWith("OK")) return r;
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set((int) num(g, "YEAR"), (int) num(g, "MONTH") - 1, (int) num(g, "DAY"), (int) num(g, "HOUR"), (int) num(g, "MINUTE"), (int) num(g, "SECOND"));
		clockOffset = cal.getTimeInMillis() - System.currentTimeMillis();
		log("clock set, offset " + clockOffset + " ms");
		return r;
	}

	String saveLog(List<String> f) {
		Map<String, String> g = group("NAME=\"\",FN=\"\"");
		String r = set(g, f, "savelog," + String.join(",", f));
		if(!r.startsWith("OK")) return r;
		String which = text(g, "NAME"), fn = new File(text(g, "FN")).getName();
		if(fn.isEmpty() || !(which.equals("deployment") || which.equals("sys"))) return error(5, "Invalid log " + which + " / " + fn);
		try(FileOutputStream out = new FileOutputStream(new File(ftpDir, fn))) {
			out.write((which.equals("sys") ? sysLog : deployLog).toString().getBytes(StandardCharsets.ISO_8859_1));
		} catch(IOException e) {
			return error(6, "Could not write " + fn + ": " + e.getMessage());
		}
		return r;
	}

	String deploy(List<String> f) {
		String fn = text(plan, "FN");
		if(fn.isEmpty()) return error(5, "No file name set for the deployment");
		long now = System.currentTimeMillis(), startAt = now;
		if(!f.isEmpty() && !f.get(0).replace("\"", "").isEmpty()) {
			try {
				startAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(f.get(0).replace("\"", "")).getTime() - clockOffset;
			} catch(ParseException e) {
				return error(5, "Invalid start time " + f.get(0));
			}
		}
		startAt = Math.max(now, startAt);
		deployLog.setLength(0);
		deployLog.append("Deployment ").append(fn).append(", deployed ").append(new Date(now + clockOffset)).append(", start ").append(new Date(startAt + clockOffset)).append("\n");
		deployLog.append("GETPLAN ").append(get(plan, new ArrayList<String>()).replace("\r\nOK\r\n", "\n"));
		deployLog.append("GETBURST ").append(get(burst, new ArrayList<String>()).replace("\r\nOK\r\n", "\n"));
		deployLog.append("GETCP ").append(get(cp, new ArrayList<String>()).replace("\r\nOK\r\n", "\n"));
		mode = MODE_MEASUREMENT;
		startMeasurement(startAt, false);
		log("deployed " + fn + ", start in " + (startAt - now) / 1000 + " s");
		return (startAt - now) / 1000 + "\r\nOK\r\n";
	}

	void startMeasurement(long startAt, boolean stream) {
		String fn = text(plan, "FN");
		File file = null;
		if(!fn.isEmpty()) file = new File(ftpDir, new File(fn.contains(".") ? fn : fn + ".ad2cp").getName());
		measurement = new Measurement(startAt, file, stream);
		measurement.start();
	}

	void stopMeasurement() {
		if(measurement == null) return;
		measurement.running = false;
		measurement.interrupt();
		try {
			measurement.join(2000);
		} catch(InterruptedException e) {
		}
		log("measurement stopped after " + measurement.records + " records");
		deployLog.append("Stopped ").append(new Date(System.currentTimeMillis() + clockOffset)).append(" after ").append(measurement.records).append(" records\n");
		measurement = null;
	}

	// ------------------------------------------------------------------ measurement and records

	class Measurement extends Thread {
		volatile boolean running = true;
		int records;
		final long startAt;
		final boolean stream;
		final File file;
		final Map<String, String> p = new LinkedHashMap<String, String>(plan), b = new LinkedHashMap<String, String>(burst),
				c = new LinkedHashMap<String, String>(cp), t = new LinkedHashMap<String, String>(ptp);
		final int burstBeams = beams(burst), cpBeams = beams(cp);
		OutputStream out;
		Random noise = new Random(1);
		int[] ensemble = new int[3];

		Measurement(long startAt, File file, boolean stream) {
			this.startAt = startAt;
			this.file = file;
			this.stream = stream;
		}

		public void run() {
			try {
				while(System.currentTimeMillis() < startAt) Thread.sleep(Math.min(1000, startAt - System.currentTimeMillis()));
				if(file != null) {
					out = new FileOutputStream(file, true);
					String s = "GETBURST," + String.join(",", b.values()) + " GETCP," + String.join(",", c.values());
					byte[] str = Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), Math.min(s.length(), 199) + 2);
					System.arraycopy(str, 0, str, 1, str.length - 2);
					str[0] = 0x10;
					str[str.length - 1] = 0;
					out.write(frame(ID_STRING, str));
				}
				boolean burstOn = num(p, "BURST") == 1, cpOn = num(p, "CP") == 1, btOn = cpOn && num(c, "BT") == 1, ptpOn = num(t, "EN") == 1;
				double burstDt = 1000.0 / Math.max(0.01, num(b, "SR")), cpDt = 1000.0 * Math.max(0.01, num(p, "MICP"));
				double nextBurst = startAt, nextCP = startAt, nextPTP = startAt;
				while(running) {
					// Order within one instant: PTP status, bottom track, current profile, burst. AD2CPRawFileReader
					// compares each record with the settings seen when the first record of its kind arrived,
					// so in a recording every kind must have appeared before a later record is compared.
					long now = System.currentTimeMillis();
					if(ptpOn && now >= nextPTP) {
						emit(ID_PTP, ptpStatus((long) nextPTP));
						nextPTP += 1000;
					}
					if(cpOn && now >= nextCP) {
						if(btOn) emit(ID_BT, profile(c, cpBeams, 2, (long) nextCP));
						emit(ID_CP, profile(c, cpBeams, 1, (long) nextCP));
						nextCP += cpDt;
					}
					if(burstOn && now >= nextBurst) {
						emit(ID_BURST, profile(b, burstBeams, 0, (long) nextBurst));
						nextBurst += burstDt;
					}
					double next = Math.min(burstOn ? nextBurst : Double.MAX_VALUE, Math.min(cpOn ? nextCP : Double.MAX_VALUE, ptpOn ? nextPTP : now + 1000));
					Thread.sleep(Math.max(1, Math.min(1000, (long) next - System.currentTimeMillis())));
				}
			} catch(InterruptedException e) {
			} catch(IOException e) {
				log("recording error: " + e.getMessage());
			}
			try {
				if(out != null) out.close();
			} catch(IOException e) {
			}
		}

		void emit(int id, byte[] payload) throws IOException {
			byte[] f = frame(id, payload);
			records++;
			if(out != null) out.write(f);
			if(stream) {
				synchronized(writeLock) {
					try {
						if(dataOut != null) dataOut.write(f);
					} catch(IOException e) {
						dataOut = null;
					}
				}
			}
		}

		// kind 0 burst, 1 current profile, 2 bottom track; ms is the PC time of the sample
		byte[] profile(Map<String, String> g, int beams, int kind, long ms) {
			int version = kind == 2 ? 3 : (int) num(g, "DF");
			int cells = kind == 2 ? 1 : (int) num(g, "NC");
			String cy = text(g, "CY").toUpperCase();
			int coord = cy.equals("ENU") ? 2 : cy.equals("XYZ") ? 1 : 0;
			int n = beams * cells;
			int header = (version == 3) ? 76 : (version == 2) ? 68 : 40;
			ByteBuffer r = ByteBuffer.allocate(header + 4 * n + (kind == 2 ? 4 * n : 0)).order(ByteOrder.LITTLE_ENDIAN);
			double t = (ms - startAt) / 1000.0;
			double vr = num(g, "VR");
			double temp = 12.0 + 0.5 * Math.sin(2 * Math.PI * t / 600);
			double sv = num(p, "SV");
			if(sv == 0) sv = 1449.2 + 4.6 * temp - 0.055 * temp * temp + 0.00029 * temp * temp * temp + (1.34 - 0.01 * temp) * (num(p, "SA") - 35) + 0.16;
			int headconfig = (SENSORS & 0x0f) | ((SENSORS & 0x10) != 0 ? 0x08 : 0) | 0xE0 | (kind == 2 ? 0x100 : 0);
			int bcc = (beams << 12) | (coord << 10) | cells;
			int dsd = 0;
			for(int i = beams - 1; i >= 0; i--) dsd = (dsd << (version == 2 ? 3 : 4)) | (i + 1);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(ms + clockOffset);
			int pitch = (int) (15 * Math.sin(2 * Math.PI * t / 7)), roll = (int) (-20 + 10 * Math.sin(2 * Math.PI * t / 5));
			int heading = (int) (900 + 20 * Math.sin(2 * Math.PI * t / 60));
			int pressure = (int) (10000 + 200 * Math.sin(2 * Math.PI * t / 8));
			int status = (4 << 25) | (1 << 22);		// Z up, automatic up/down
			if(version == 3 || version == 2) {
				r.put((byte) version).put((byte) header);
				if(version == 3) r.putShort((short) headconfig).putInt(SERIAL);
				else r.putInt(SERIAL).putShort((short) headconfig);
			} else r.put((byte) version).put((byte) (SENSORS & 0x0f | ((SENSORS & 0x10) != 0 ? 0x08 : 0)));
			r.put((byte) (cal.get(Calendar.YEAR) - 1900)).put((byte) cal.get(Calendar.MONTH)).put((byte) cal.get(Calendar.DAY_OF_MONTH));
			r.put((byte) cal.get(Calendar.HOUR_OF_DAY)).put((byte) cal.get(Calendar.MINUTE)).put((byte) cal.get(Calendar.SECOND));
			r.putShort((short) (cal.get(Calendar.MILLISECOND) * 10)).putShort((short) (sv * 10)).putShort((short) (temp * 100));
			r.putInt(pressure).putShort((short) heading).putShort((short) pitch).putShort((short) roll);
			if(version == 3) {
				r.putShort((short) bcc).putShort((short) (num(g, "CS") * 1000)).putShort((short) (num(g, "BD") * 1000)).putShort((short) (vr * 1000));
				r.putShort((short) 150).putShort((short) 120).putShort((short) -40).putShort((short) 380).putShort((short) 0).putShort((short) 0).putShort((short) 16384);
				r.putShort((short) 0).putShort((short) dsd).putShort((short) 100).put((byte) -3).put((byte) num(g, "PL"));
				r.putShort((short) (temp * 100)).putShort((short) (temp * 100 + 150)).putInt(0).putInt(status).putInt(ensemble[kind]++);
			} else if(version == 2) {
				r.putShort((short) 0).putShort((short) 0);		// error, status
				r.putShort((short) bcc).putShort((short) (num(g, "CS") * 1000)).putShort((short) (num(g, "BD") * 1000)).putShort((short) (vr * 1000));
				r.putShort((short) 150).putShort((short) 120).putShort((short) -40).putShort((short) 380).putShort((short) 0).putShort((short) 0).putShort((short) 16384);
				r.putShort((short) 0).putShort((short) dsd).putShort((short) 100).put((byte) -3).put((byte) num(g, "PL")).putInt(0);
			} else {
				r.putShort((short) 0).putShort((short) 0);		// error, status
				r.putShort((short) bcc).putShort((short) (num(g, "CS") * 1000)).putShort((short) (num(g, "BD") * 1000)).putShort((short) (vr * 1000));
				r.put((byte) -3).putShort((short) 150).put((byte) 0);
			}
			// Velocity (mm/s): a wave travelling up the profile, a quarter period apart on each beam
			for(int bm = 0; bm < beams; bm++) {
				for(int cl = 0; cl < cells; cl++) {
					double v = 0.6 * vr * Math.sin(2 * Math.PI * (t / (kind == 2 ? 60 : 20) - 0.5 * cl / cells) + bm * Math.PI / 2) + 0.02 * vr * noise.nextGaussian();
					r.putShort((short) Math.max(-32767, Math.min(32767, Math.round(v * 1000))));
				}
			}
			for(int bm = 0; bm < beams; bm++) {
				for(int cl = 0; cl < cells; cl++) r.put((byte) (kind == 2 ? 200 : 180 - 120 * cl / cells + noise.nextInt(6)));
			}
			for(int bm = 0; bm < beams; bm++) {
				for(int cl = 0; cl < cells; cl++) r.put((byte) (kind == 2 ? 98 : 95 - 35 * cl / cells + noise.nextInt(4)));
			}
			if(kind == 2) {
				for(int bm = 0; bm < beams; bm++) r.putInt((int) (1000 * (20 + 0.3 * Math.sin(2 * Math.PI * t / 30) + 0.05 * bm)));
			}
			return r.array();
		}

		byte[] ptpStatus(long ms) {
			double t = (ms - startAt) / 1000.0;
			ByteBuffer r = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
			r.putShort((short) 1).putShort((short) 28);
			r.putFloat((float) (2e-6 * Math.sin(2 * Math.PI * t / 30))).putFloat(51e-6f).putFloat(49e-6f);
			r.putDouble((ms + clockOffset) / 1000.0).putFloat((float) (0.1 * Math.sin(2 * Math.PI * t / 120)));
			return r.array();
		}
	}

	// ------------------------------------------------------------------ A5 framing

	static int checksum(byte[] b, int off, int n) {
		int s = 0xB58C;
		for(int i = 0; i + 1 < n; i += 2) s += (b[off + i] & 0xff) + ((b[off + i + 1] & 0xff) << 8);
		if((n & 1) == 1) s += (b[off + n - 1] & 0xff) << 8;
		return s & 0xffff;
	}

	static byte[] frame(int id, byte[] payload) {
		ByteBuffer f = ByteBuffer.allocate(10 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		f.put((byte) 0xA5).put((byte) 10).putShort((short) id).putShort((short) payload.length).putShort((short) checksum(payload, 0, payload.length));
		f.putShort((short) checksum(f.array(), 0, 8));
		f.put(payload);
		return f.array();
	}

	// Returns the request ID in [0][0..1] and its payload in [1], or null at end of stream
	static byte[][] readFrame(DataInputStream in) throws IOException {
		byte[] h = new byte[10];
		int c;
		while((c = in.read()) != 0xA5) {
			if(c < 0) return null;
		}
		h[0] = (byte) 0xA5;
		in.readFully(h, 1, 9);
		ByteBuffer bb = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
		byte[] payload = new byte[bb.getShort(4) & 0xffff];
		in.readFully(payload);
		if(checksum(h, 0, 8) != (bb.getShort(8) & 0xffff) || checksum(payload, 0, payload.length) != (bb.getShort(6) & 0xffff))
			return new byte[][] { { 0, 0 }, null };
		return new byte[][] { { h[2], h[3] }, payload };
	}

	// ------------------------------------------------------------------ SEC requests (port + 2)

	void serveSec(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		OutputStream out = s.getOutputStream();
		byte[] logCopy = new byte[0], pictureCopy = new byte[0];
		int logPos = 0, picturePos = 0;
		ByteArrayOutputStream newPicture = null;
		String newPictureName = null;
		byte[][] req;
		while((req = readFrame(in)) != null) {
			byte[] d = req[1], reply = new byte[0];
			String code = new String(new byte[] { req[0][1], req[0][0] }, StandardCharsets.ISO_8859_1);
			String err = null;
			if(d == null) err = "Checksum mismatch";
			else if(code.equals("GE")) reply = concat(boardInfo(), configSEC());
			else if(code.equals("SP") && d.length >= 1) {
				synchronized(this) {
					ptp.put("EN", "" + d[0]);
				}
				log("PTP " + (d[0] != 0 ? "enabled" : "disabled"));
			} else if(code.equals("UG") && d.length >= 2) {
				ByteBuffer bb = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
				int meta = bb.getShort(0), counter = d.length >= 4 ? bb.getShort(2) & 0xffff : 0;
				synchronized(this) {
					if(meta == 1) {
						firmware = new ByteArrayOutputStream();
						firmwareChunks = 0;
						upgradeEnd = 0;
						log("firmware upload started");
					}
					if(meta == 1 || meta == 3) {
						if(firmware == null || counter != firmwareChunks) err = "Firmware chunk " + counter + " out of sequence";
						else {
							firmware.write(d, 4, d.length - 4);
							firmwareChunks++;
						}
					} else if(meta == 2) {
						if(firmware == null || firmware.size() == 0) err = "No firmware image received";
						else {
							// The uploaded image is only gathered and counted here; nothing checks
							// it or installs it. The progress that meta 4 reports comes only from
							// the time elapsed since this point. The instrument, by contrast,
							// installs the image it receives.
							upgradeEnd = System.currentTimeMillis();
							log("firmware image of " + firmware.size() + " bytes received, installing");
						}
					} else if(meta == 4) {
						// Simulated installation: the network processor takes 3 s, the Doppler processor 5 s
						long el = upgradeEnd == 0 ? 0 : System.currentTimeMillis() - upgradeEnd;
						String msg = upgradeEnd == 0 ? "idle" : "upload";
						ByteBuffer st = ByteBuffer.allocate(136).order(ByteOrder.LITTLE_ENDIAN);
						st.putShort((short) Math.min(100, el / 50)).putShort((short) 0).put(Arrays.copyOf(msg.getBytes(StandardCharsets.ISO_8859_1), 64));
						st.putShort((short) Math.min(100, el / 30)).putShort((short) 0).put(Arrays.copyOf(msg.getBytes(StandardCharsets.ISO_8859_1), 64));
						reply = st.array();
					} else err = "Unknown upgrade request " + meta;
				}
			} else if(code.equals("PR")) {
				// PR restarts nothing here. reboot() stops any measurement, sets command mode and
				// closes the open sockets. The configuration, logs, picture and clock offset stay
				// as they were, and both listeners go on accepting connections at once. The
				// instrument instead restarts after this request and cannot be reached until it is
				// up again.
				reboot();
				return;
			} else if(code.equals("GF") && d.length >= 1) {
				if(!cString(d, 1).equals("/var/log/messages")) err = "No such file " + cString(d, 1);
				else {
					if(d[0] == 1) {
						synchronized(this) {
							logCopy = sysLog.toString().getBytes(StandardCharsets.ISO_8859_1);
						}
						logPos = 0;
					}
					reply = Arrays.copyOfRange(logCopy, logPos, Math.min(logCopy.length, logPos + 4096));
					logPos += reply.length;
				}
			} else if(code.equals("gp") && d.length >= 1) {
				synchronized(this) {
					if(d[0] == 1) {
						pictureCopy = picture == null ? new byte[0] : picture;
						picturePos = 0;
						reply = picture == null ? reply : (pictureName + "\0").getBytes(StandardCharsets.ISO_8859_1);
					} else {
						reply = Arrays.copyOfRange(pictureCopy, picturePos, Math.min(pictureCopy.length, picturePos + 4096));
						picturePos += reply.length;
					}
				}
			} else if(code.equals("sp") && d.length >= 1) {
				if(d[0] == 1) {
					newPicture = new ByteArrayOutputStream();
					newPictureName = cString(d, 1);
				} else if(newPicture == null) err = "Picture upload not started";
				else if(d.length > 1) newPicture.write(d, 1, d.length - 1);
				else {
					synchronized(this) {
						picture = newPicture.toByteArray();
						pictureName = newPictureName;
					}
					log("picture " + newPictureName + " stored (" + picture.length + " bytes)");
					newPicture = null;
				}
			} else err = "Unknown command " + code;
			out.write(err == null ? frame(ID_SUCCESS, reply) : frame(ID_ERR, (err + "\0").getBytes(StandardCharsets.ISO_8859_1)));
			out.flush();
		}
	}

	// Reset request after an upgrade: drops every connection and starts again in command mode
	void reboot() {
		synchronized(this) {
			stopMeasurement();
			mode = MODE_COMMAND;
			firmware = null;
			upgradeEnd = 0;
			log("restarting after firmware upgrade");
		}
		synchronized(sockets) {
			for(Socket s : sockets) {
				try {
					s.close();
				} catch(IOException e) {
				}
			}
		}
	}

	static String cString(byte[] b, int off) {
		int end = off;
		while(end < b.length && b[end] != 0) end++;
		return new String(b, Math.min(off, b.length), Math.max(0, end - off), StandardCharsets.ISO_8859_1);
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static ByteBuffer putString(ByteBuffer b, String s, int n) {
		byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
		return b.put(Arrays.copyOf(bytes, n - 1)).put((byte) 0);
	}

	synchronized byte[] boardInfo() {
		ByteBuffer b = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 1).putShort((short) 2048).put(mac).putShort((short) 0);
		putString(b, "" + SERIAL, 16);
		putString(b, "1.0.0", 16);
		putString(b, "standin-1", 16);
		putString(b, "2024-01-01", 32);
		putString(b, "2024-01-01", 32);
		putString(b, NAME, 64);
		putString(b, "boot-1", 16);
		b.position(2047);
		b.put((byte) 1);		// valid
		return b.array();
	}

	synchronized byte[] configSEC() {
		ByteBuffer b = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 1).putShort((short) 2048);
		putString(b, "", 256);
		putString(b, hostName, 128);
		b.put(new byte[4]).put(ipAddr).put(ipNetmask).put(ipGateway).put(ipServer);
		b.put((byte) 0).put((byte) admin[2]).put((byte) admin[0]).put((byte) admin[1]).put((byte) num(ptp, "EN")).put((byte) dhcp).put((byte) 0);
		b.put((byte) etherSpeed).put((byte) etherDuplex).put((byte) admin[4]).put((byte) admin[3]).put((byte) 0);
		putString(b, "UTC", 32);
		b.putShort((short) 0).put((byte) 0).put(new byte[3]);
		putString(b, "", 64);
		putString(b, "", 64);
		putString(b, "", 32);
		putString(b, "", 64);
		putString(b, "ftp", 32);
		b.position(2047);
		b.put((byte) 1);		// valid
		return b.array();
	}

	byte[] defaultPicture() {
		BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
		for(int y = 0; y < 64; y++) {
			for(int x = 0; x < 96; x++) {
				boolean body = Math.abs(x - 48) < 10 && y > 12 && y < 56, head = Math.hypot(x - 48, y - 12) < 13;
				img.setRGB(x, y, body || head ? 0xF0C020 : (30 << 16) | ((60 + y) << 8) | (120 + y * 2));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch(IOException e) {
			return null;
		}
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ discovery (UDP multicast)

	void discovery(NetworkInterface nif) {
		try(MulticastSocket ms = new MulticastSocket(DISCOVER_PORT)) {
			ms.joinGroup(new InetSocketAddress(DISCOVER_ADDRESS, DISCOVER_PORT), nif);
			byte[] buf = new byte[65536];
			for(;;) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ms.receive(p);
				if(p.getLength() < 24 || !cString(Arrays.copyOfRange(buf, 2, 10), 0).equals(DISCOVER_ID)) continue;
				ByteBuffer in = ByteBuffer.wrap(buf, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
				int size = buf[1] & 0xff, param = in.getShort(10) & 0xffff, command = in.getShort(20) & 0xffff;
				long to = in.getInt(12) & 0xffffffffL, from = in.getInt(16) & 0xffffffffL;
				if(from == ident || (to != ident && !(command == 1 && to == 0xffffffffL))) continue;
				in.position(size);
				byte[] reply = discoveryReply(command, param, from, in.slice().order(ByteOrder.LITTLE_ENDIAN));
				if(reply != null) ms.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			}
		} catch(IOException e) {
			System.out.println("Discovery stopped: " + e.getMessage());
		}
	}

	byte[] discoveryHeader(ByteBuffer b, int command, int param, long to) {
		b.put((byte) 2).put((byte) 24);
		putString(b, DISCOVER_ID, 8);
		b.putShort((short) param).putInt((int) to).putInt((int) ident).putShort((short) command).putShort((short) (b.capacity() - 24));
		return b.array();
	}

	synchronized byte[] discoveryReply(int command, int param, long to, ByteBuffer d) {
		ByteBuffer b;
		String err = null;
		switch(command) {
		case 0x01:	// identify
			b = ByteBuffer.allocate(24 + 404).order(ByteOrder.LITTLE_ENDIAN);
			discoveryHeader(b, 0x02, param, to);
			b.put((byte) 2).put((byte) 0).putShort((short) 404).put(address.getAddress()).put(mac).putShort((short) 0);
			putString(b, "AD2CP", 64);
			putString(b, "1.0.0", 64);
			putString(b, "" + SERIAL, 32);
			putString(b, UNIT_NAME, 64);
			b.put(ipNetmask);
			putString(b, "" + FW_VERSION, 16);
			putString(b, "" + FPGA_VERSION, 16);
			putString(b, "" + SERIAL, 64);
			putString(b, "\"" + NAME + "\"", 64);
			return b.array();
		case 0x03:	// get IP configuration
			b = ByteBuffer.allocate(24 + 96).order(ByteOrder.LITTLE_ENDIAN);
			discoveryHeader(b, 0x04, param, to);
			b.put((byte) 1).put((byte) 0).putShort((short) 96).put(ipAddr).put(ipNetmask).put(ipGateway).put(ipServer).putInt(etherSpeed).putInt(etherDuplex);
			putString(b, hostName, 64);
			b.put((byte) dhcp);
			return b.array();
		case 0x05:	// set IP configuration (kept; the stand-in goes on answering on its real address)
			if(d.remaining() < 96) err = "IP configuration too short";
			else {
				ipAddr = bytes(d, 4);
				ipNetmask = bytes(d, 8);
				ipGateway = bytes(d, 12);
				ipServer = bytes(d, 16);
				etherSpeed = d.getInt(20);
				etherDuplex = d.getInt(24);
				hostName = cString(bytes(d, 28, 64), 0);
				dhcp = d.get(92);
				log("IP configuration set: " + hostName + (dhcp != 0 ? " DHCP" : " " + (ipAddr[0] & 0xff) + "." + (ipAddr[1] & 0xff) + "." + (ipAddr[2] & 0xff) + "." + (ipAddr[3] & 0xff)));
			}
			break;
		case 0x06:	// get picture
			byte[] pic = picture == null ? new byte[0] : picture;
			b = ByteBuffer.allocate(24 + 72 + pic.length).order(ByteOrder.LITTLE_ENDIAN);
			discoveryHeader(b, 0x07, param, to);
			b.put((byte) 1).put((byte) 0).putShort((short) 72).putInt(pic.length);
			putString(b, pictureName, 64);
			return b.put(pic).array();
		case 0x08:	// set picture
			int hdr = d.remaining() >= 4 ? d.getShort(2) & 0xffff : 0;
			long length = d.remaining() >= 8 ? d.getInt(4) & 0xffffffffL : -1;
			if(hdr < 72 || d.remaining() < hdr + length) err = "Picture truncated";
			else {
				pictureName = cString(bytes(d, 8, 64), 0);
				picture = bytes(d, hdr, (int) length);
				log("picture " + pictureName + " stored (" + length + " bytes)");
			}
			break;
		case 0x09:	// get remote functions
			String[][] fns = { { "Restore defaults", "Restores the default measurement configuration" }, { "Clear system log", "Empties the system log" } };
			b = ByteBuffer.allocate(24 + 168 * fns.length).order(ByteOrder.LITTLE_ENDIAN);
			discoveryHeader(b, 0x0a, fns.length, to);
			for(int i = 0; i < fns.length; i++) {
				b.put((byte) 1).put((byte) 0).putShort((short) 168).putShort((short) (i + 1)).putShort((short) 0);
				putString(b, fns[i][0], 32);
				putString(b, fns[i][1], 128);
			}
			return b.array();
		case 0x0b:	// execute a remote function
			int fn = d.remaining() >= 6 ? d.getShort(4) : 0;
			if(fn == 1) {
				setDefaults();
				log("default configuration restored (remote function)");
			} else if(fn == 2) sysLog.setLength(0);
			else err = "Unknown function " + fn;
			break;
		case 0x0c:	// get system log
			byte[] lg = sysLog.toString().getBytes(StandardCharsets.ISO_8859_1);
			lg = Arrays.copyOfRange(lg, Math.max(0, lg.length - 60000), lg.length);
			b = ByteBuffer.allocate(24 + lg.length).order(ByteOrder.LITTLE_ENDIAN);
			discoveryHeader(b, 0x0d, param, to);
			return b.put(lg).array();
		case 0x10:	// get administration settings
			b = ByteBuffer.allocate(24 + 16).order(ByteOrder.LITTLE_ENDIAN);
			discoveryHeader(b, 0x11, param, to);
			b.put((byte) 1).put((byte) 0).putShort((short) 16);
			for(int a : admin) b.put((byte) a);
			return b.array();
		case 0x12:	// set administration settings
			if(d.remaining() < 9) err = "Administration settings too short";
			else {
				for(int i = 0; i < admin.length; i++) admin[i] = d.get(4 + i) & 0xff;
				log("administration settings set " + Arrays.toString(admin));
			}
			break;
		default:
			err = "Unknown command " + command;
		}
		byte[] e = err == null ? new byte[0] : (err + "\0").getBytes(StandardCharsets.ISO_8859_1);
		b = ByteBuffer.allocate(24 + e.length).order(ByteOrder.LITTLE_ENDIAN);
		discoveryHeader(b, err == null ? 0x00 : 0xff, param, to);
		return b.put(e).array();
	}

	static byte[] bytes(ByteBuffer d, int off) {
		return bytes(d, off, 4);
	}

	static byte[] bytes(ByteBuffer d, int off, int n) {
		byte[] r = new byte[n];
		for(int i = 0; i < n; i++) r[i] = d.get(off + i);
		return r;
	}
}
