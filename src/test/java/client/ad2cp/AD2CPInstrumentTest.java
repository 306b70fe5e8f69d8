package client.ad2cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import comms.SRRMessage;
import data.AttachDescriptor;
import data.DataBlock;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class AD2CPInstrumentTest {

	/**
	 * The GUI's side of a test-mode attach (address TEST): IPC 16 then 15 on the command port,
	 * then 5/6 start collection and burst sets (IPC 17), sized as their set declares, arrive on
	 * the data link the instrument opens back to dataPort.
	 */
	@Test(timeout = 60000)
	public void testModeAttachStreamsBurstSets() throws Exception {
		final int port = 31480, dataPort = 32480;	// InstrumentManager.run takes command ports below 31515
		final SRRMessage data = new SRRMessage(102400, 102400);
		data.serverCreate(dataPort, 1);
		final DataBlock block = new DataBlock();
		final int[] bursts = new int[1];
		Thread server = new Thread() {	// what DataCollectionServer does
			public void run() {
				try {
					data.serverAccept();
					data.receive();
					block.read(data.getInputStream());
					data.reply(12);
					while (bursts[0] < 3) {
						data.receive();
						if (data.getCommand() != 17) continue;
						DataBlock.SetHeader h = new DataBlock.SetHeader();
						h.read(data.getInputStream());
						DataBlock.Set set = block.sets[h.setType];
						if (set.name.startsWith("Burst") && h.blockSize == set.getDataSize()) bursts[0]++;
					}
				} catch (IOException e) {
				}
			}
		};
		server.start();
		Thread ins = new Thread() {
			public void run() {
				AD2CPInstrument.main(new String[] { "-port", "" + port });
			}
		};
		ins.setDaemon(true);
		ins.start();

		SRRMessage ctl = new SRRMessage();
		for (int i = 0; !ctl.isConnected(); i++) {
			try {
				ctl.clientConnect("127.0.0.1", port, 2000);
			} catch (IOException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
		ctl.send(16);
		AttachDescriptor.tAttachDescriptor desc = new AttachDescriptor.tAttachDescriptor();
		desc.name = "Doppler";
		desc.hostName = "TEST";
		desc.port = -1;
		desc.flag = 1;
		desc.instrumentType = 4;
		desc.timeout = 1;
		desc.connectTimeout = 0.5f;
		desc.dataPort = dataPort;
		desc.write(ctl.getOutputStream());
		ctl.setSubCommand(12);
		ctl.send(15);
		assertEquals(12, ctl.getSubCommand());
		ctl.send(5, 0, 1);	// stream only, no recording
		ctl.send(6, 0, 1);
		server.join(30000);
		ctl.send(7);
		ctl.send(255);
		data.close();
		data.serverClose();
		assertEquals(3, bursts[0]);
	}

	/** A device block longer than the reader's buffer is refused as a format error. */
	@Test
	public void oversizedDeviceBlockIsRefused() throws Exception {
		byte[] b = new byte[2 + 30000];
		b[0] = (byte) (30000 & 0xff);	// little-endian int16 block size
		b[1] = (byte) (30000 >> 8);
		try {
			new AD2CPInstrumentConfig().devices[0].read(new DataInputStream(new ByteArrayInputStream(b)));
			fail("read a 30000-byte device block");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("size out of bounds"));
		}
	}
}
