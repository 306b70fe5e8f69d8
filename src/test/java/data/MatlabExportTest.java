/*
 * Round-trips arrays, strings and scalars through MatlabExport and the jmatio writer and reader,
 * checking shapes, values and the nested units structure. It then reads a converted recording
 * through FileIO in parts and checks that the parts together cover each set once and in order, and
 * checks how tTime formats milliseconds.
 */
package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jmatio.io.MatFileReader;
import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLSingle;
import com.jmatio.types.MLStructure;

import client.AD2CPRawFileReaderTest;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MatlabExportTest {

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so the split files
	 * never outlive the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Export Matlab's path: Data and Config structures written by MatFileWriter, read back. */
	@Test
	public void writesReadableMatFile() throws Exception {
		// A one-dimensional double array comes back as a single 1-by-3 row, which is why the check
		// wraps hostTime in an outer array.
		double[] hostTime = { 1.0e9, 1.0e9 + 0.5, 1.0e9 + 1.0 };
		// Three rows of two floats are stored as single precision with M = 3 and N = 2, so the
		// first Java index is the MATLAB row.
		float[][] vel = { { 0.1f, -0.2f }, { 0.3f, 0.4f }, { -0.5f, 0.6f } };
		// Three one-element rows stay a 3-by-1 column and come back equal to the same nested
		// array.
		double[][] pressure = { { 10.25 }, { 10.5 }, { 10.75 } };
		// Like hostTime this becomes one row, so range[1] is read back at row 0, column 1.
		float[] range = { 0.04f, 0.05f };

		MatlabExport config = new MatlabExport("Config");
		// The int 64 is read back as a double 64.0 from the Config structure.
		config.write(64, "sampleRate", "Hz", "Sampling rate");
		MatlabExport data = new MatlabExport("Data");
		data.write(hostTime, "HostTime", "s", "Application timestamp");
		data.write(vel, "VelBeam1", "m/s", "");
		data.write(pressure, "Pressure", "dBar", "");
		data.write(range, "Range", "m", "");
		data.write("2024-01-02 03:04:05", "startDate", "", "");

		// The first entry of the Config list is appended to the Data list, so one write produces
		// both top-level variables in the same file.
		ArrayList<MLArray> clist = config.getStruct();
		ArrayList<MLArray> slist = data.getStruct();
		slist.add(clist.get(0));
		File file = File.createTempFile("export", ".mat");
		file.deleteOnExit();
		// The constructor writes the whole list to the path at once, with no separate save call.
		new MatFileWriter(file.getPath(), slist);

		MatFileReader reader = new MatFileReader(file);
		MLStructure d = (MLStructure) reader.getMLArray("Data");
		assertArrayEquals(new double[][] { hostTime }, ((MLDouble) d.getField("HostTime")).getArray());
		assertArrayEquals(pressure, ((MLDouble) d.getField("Pressure")).getArray());
		MLSingle v = (MLSingle) d.getField("VelBeam1");
		assertEquals(3, v.getM());
		assertEquals(2, v.getN());
		for (int m = 0; m < 3; m++)
			for (int n = 0; n < 2; n++)
				assertEquals(vel[m][n], v.get(m, n), 0.0f);
		MLSingle r = (MLSingle) d.getField("Range");
		assertEquals(range[1], r.get(0, 1), 0.0f);
		assertEquals("2024-01-02 03:04:05", ((MLChar) d.getField("startDate")).getString(0));
		// Units are not stored beside each value but in a nested Units structure whose field names
		// match the data fields.
		assertEquals("m/s", ((MLChar) ((MLStructure) d.getField("Units")).getField("VelBeam1")).getString(0));
		MLStructure c = (MLStructure) reader.getMLArray("Config");
		assertEquals(64.0, ((MLDouble) c.getField("sampleRate")).get(0, 0), 0.0);
	}

	/**
	 * Export Matlab of a file too large for one part: read in 4 parts as exportMatlab reads it, 10 sets (velocity =
	 * set number / 1000 m/s). Each part holds only the rows it read, and the parts together hold every set once.
	 */
	@Test
	public void splitExportHoldsEverySet() throws Exception {
		File dir = tmp.newFolder("split");
		// Writes a raw recording of 10 sets under the folder and converts it, leaving the .ntk
		// file that is opened next.
		AD2CPRawFileReaderTest.batch(AD2CPRawFileReaderTest.writeRaw(dir, "rec.ad2cp", 10).getPath());
		FileIO file = new FileIO();
		file.openRead(dir.listFiles((d, n) -> n.endsWith(".ntk"))[0].getPath());
		file.readSet(0);
		Display.getDefault();
		ArrayList<Double> read = new ArrayList<>();
		for (int part = 0; part < 4; part++) {
			// The flag is true only on the first call and 4 matches the part count, so each call
			// continues after the rows the previous part read.
			file.fileData.read(-1, part == 0, 4);
			FileIO.FileData.FrameArray fa = file.fileData.frameList[0].get(0);
			float[][] vel = fa.setData.input.get(0).dataFloat;
			// Each part holds exactly setCount[0] velocity rows, with one start time per row.
			assertEquals(file.fileData.setCount[0], vel.length);
			assertEquals(vel.length, fa.setData.startTimes.length);
			for (float[] row : vel)
				read.add(Math.rint(row[0] * 1000.0));
			// Each part must export on its own, with no rows carried over from earlier parts.
			new MatlabExport("Data").write(vel, "VelBeam1", "m/s", "");
		}
		// All ten sets in order and none twice, so the four parts neither overlap nor skip rows.
		assertEquals("[1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0]", read.toString());
		file.close();
	}

	/** The start date an export writes (startDate) gives the milliseconds in three digits: 5 ms is .005, not .5. */
	@Test
	public void startDateShowsMilliseconds() {
		tTime t = new tTime();
		t.tv_sec = 1000000000;
		t.tv_usec = 5000;
		// 1,000,000,000 s lies 40 s past a whole minute, and 5000 µs is 5 ms, so the seconds must
		// read 40.005; the full string is the failure message.
		assertTrue(t.longString(), t.longString().contains(":40.005 "));
	}
}
