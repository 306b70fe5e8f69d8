package client;

import static org.junit.Assert.assertEquals;

import client.FileReader.FileReader;
import client.FileReader.FileReaderInstrumentConfig.FileReaderDeviceConfig;

import data.AttachDescriptor.tAttachDescriptor;
import data.FileIO;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** NTK file playback (client.FileReader) of a recording the program wrote, with start and end times. */
public class FileReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Playing seconds 1 to 3 of a 5 s recording at 10x replays just the sets of that span, the first included. */
	@Test
	public void playsChosenSpanOfRecording() throws Exception {
		File dir = tmp.newFolder("rec");
		// 40 sets, 125 ms apart, recorded by the raw-file converter
		AD2CPRawFileReaderTest.batch(AD2CPRawFileReaderTest.writeRaw(dir, "rec.ad2cp", 40).getPath());
		File recording = dir.listFiles((d, n) -> n.endsWith(".ntk"))[0];
		File out = tmp.newFolder("out");

		FileReader reader = new FileReader();
		reader.open(new tAttachDescriptor());
		reader.config.setName("NTK");
		FileReaderDeviceConfig devcfg = (FileReaderDeviceConfig) reader.config.devices[0];
		devcfg.directory = dir.getPath();
		devcfg.fileName = recording.getName();
		devcfg.playSpeed = 10;
		devcfg.startTimeMillis = 1000;
		devcfg.endTimeMillis = 3000;
		reader.config.fileCfg.directory = out.getPath();
		reader.config.fileCfg.prefix = "play";
		((InstrumentManager) reader).configure(reader.config);
		reader.setupAll(0);
		reader.startCollection(0);
		reader.waitForCompletion();
		reader.close();

		FileIO file = new FileIO();
		file.openRead(out.listFiles()[0].getPath());
		assertEquals(17, file.header.nSets);
		file.readSet(0);
		assertEquals(0.009, file.sets[0].frames.get(0).contents.inputs[0].lines[0].yData.getArrayCopy(false)[0], 1e-6);
		file.close();
	}
}
