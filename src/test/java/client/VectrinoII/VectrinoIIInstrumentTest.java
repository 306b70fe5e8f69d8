package client.VectrinoII;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import comms.SRRMessage;
import data.AttachDescriptor;
import data.DataBlock;

import java.io.IOException;

import org.junit.Test;

public class VectrinoIIInstrumentTest {

	/**
	 * The GUI's side of a test-mode attach (port "Test"): IPC 16 then 15 on the command port,
	 * then 5/6 start collection and velocity sets (IPC 17, set type 0), sized as their set
	 * declares, arrive on the data link the instrument opens back to dataPort.
	 */
	@Test(timeout = 60000)
	public void testModeAttachStreamsVelocitySets() throws Exception {
		final int port = 31507, dataPort = 32507;	// InstrumentManager.run takes command ports below 31515
		final SRRMessage data = new SRRMessage(102400, 102400);
		data.serverCreate(dataPort, 1);
		final DataBlock block = new DataBlock();
		final int[] sets = new int[1];
		Thread server = new Thread() {	// what DataCollectionServer does
			public void run() {
				try {
					data.serverAccept();
					data.receive();
					block.read(data.getInputStream());
					data.reply(12);
					while (sets[0] < 3) {
						data.receive();
						if (data.getCommand() != 17) continue;
						DataBlock.SetHeader h = new DataBlock.SetHeader();
						h.read(data.getInputStream());
						if (h.setType == 0 && h.blockSize == block.sets[0].getDataSize()) sets[0]++;
					}
				} catch (IOException e) {
				}
			}
		};
		server.start();
		Thread ins = new Thread() {
			public void run() {
				VectrinoIIInstrument.main(new String[] { "-port", "" + port });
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
		desc.name = "Vectrino-II";
		desc.port = -1;
		desc.flag = 1;
		desc.instrumentType = 1;
		desc.connectSpeed = desc.desiredSpeed = 460800;
		desc.timeout = 2;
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
		ctl.clear();
		desc.write(ctl.getOutputStream());
		ctl.setSubCommand(12);
		try {	// attaching the attached instrument again is refused with a reply, not left waiting
			ctl.send(15);
			fail("second attach accepted");
		} catch (SRRMessage.MessageException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already attached"));
		}
		ctl.send(255);
		data.close();
		data.serverClose();
		assertEquals(3, sets[0]);
	}
}
