import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import client.AD2CPRawFileReaderTest;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLSingle;

import data.FileIO;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.stream.Collectors;

import menus.ReadFileMenu;
import menus.UIWidgets;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import viewer.SetPlot;

/** The Viewer on a recording the program wrote: plot, First Set / Next, Read of a set range, Image, Export. */
public class ViewerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static double firstVelocity(FileIO file) {
		return file.sets[0].frames.get(0).contents.inputs[0].lines[0].yData.getArrayCopy(false)[0];
	}

	static int centrePixel(Canvas canvas) {
		return centreRow(canvas)[canvas.getSize().x / 2];
	}

	/** The pixels of the canvas's middle row. */
	static int[] centreRow(Canvas canvas) {
		Image shot = new Image(canvas.getDisplay(), canvas.getSize().x, 1);
		GC gc = new GC(canvas);
		gc.copyArea(shot, 0, canvas.getSize().y / 2);
		gc.dispose();
		ImageData d = shot.getImageData();
		shot.dispose();
		int[] row = new int[d.width];
		for (int x = 0; x < d.width; x++) {
			RGB c = d.palette.getRGB(d.getPixel(x, 0));
			row[x] = (c.red << 16) | (c.green << 8) | c.blue;
		}
		return row;
	}

	@Test
	public void plotsReadsImagesAndExportsRecording() throws Exception {
		File dir = tmp.newFolder("rec");
		// 40 sets whose velocities are set number / 1000 m/s, recorded by the raw-file converter
		AD2CPRawFileReaderTest.batch(AD2CPRawFileReaderTest.writeRaw(dir, "rec.ad2cp", 40).getPath());
		File recording = dir.listFiles((d, n) -> n.endsWith(".ntk"))[0];

		Display display = Display.getDefault();
		Viewer view = new Viewer();
		view.createShell(display);
		view.mainScreen = view.new MainScreen();
		view.shellOpen();
		// what File > Open does once the dialog has given the file
		view.fileName = recording.getName();
		view.fqFileName = recording.getPath();
		view.file = new FileIO();
		view.file.openRead(view.fqFileName);
		view.file.readSet(0);
		view.plotter = new SetPlot(view.file.sets, view.plotCoolBar);
		view.mainScreen.updateContents(view.file.header);

		// Display > Plot twice keeps one Time / First Set / Next
		view.openPlot();
		view.openPlot();
		assertEquals(6, view.shellBar.getItemCount());
		view.nextItem.notifyListeners(org.eclipse.swt.SWT.Selection, null);
		view.nextItem.notifyListeners(org.eclipse.swt.SWT.Selection, null);
		assertEquals(0.003, firstVelocity(view.file), 1e-6);
		view.previousItem.notifyListeners(org.eclipse.swt.SWT.Selection, null);
		assertEquals(0.001, firstVelocity(view.file), 1e-6);

		// File > Read: sets 3 to 20, every second one
		ReadFileMenu read = new ReadFileMenu(view.file, false, false);
		((UIWidgets.LabelledInt) field(read, "startSet")).setValue(3);
		((UIWidgets.LabelledInt) field(read, "endSet")).setValue(20);
		((UIWidgets.ArrowedInt) field(read, "setStep")).setValue(2);
		read.apply();
		data.ChannelData velocity = view.file.fileData.frameList[0].get(0).setData.input.get(0);
		assertEquals(9, view.file.fileData.setCount[0]);
		assertEquals(0.003, velocity.dataFloat[0][0], 1e-6);
		assertEquals(0.019, velocity.dataFloat[8][0], 1e-6);

		// Display > Image of the sets read
		view.openImage();
		assertTrue(view.dataImage != null && !view.dataImage.isDisposed());
		for (int i = 0; i < 20; i++) display.readAndDispatch();
		// with its settings window closed, the window's centre shows the image (a colour of its table)
		view.imageMenu.close();
		Canvas canvas = (Canvas) Arrays.stream(view.shell.getShells()).map(s -> s.getChildren()[0]).filter(c -> c instanceof Canvas).findFirst().get();
		java.util.List<Integer> lut = Arrays.stream(view.dataImage.getLUT()).boxed().collect(Collectors.toList());
		long end = System.currentTimeMillis() + 3000;
		while (!lut.contains(centrePixel(canvas)) && System.currentTimeMillis() < end) display.readAndDispatch();
		assertTrue(lut.contains(centrePixel(canvas)));
		// Axes and Colour bar applied: right of the image, past a gap, the bar shows the table's colours
		view.imageMenu.imageConfig.element.drawPlot = view.imageMenu.imageConfig.element.colourBar = true;
		view.dataImage.redraw();
		int[] row = centreRow(canvas);
		int x = 0;
		while (!lut.contains(row[x])) x++;
		while (lut.contains(row[x])) x++;
		while (x < row.length - 1 && !lut.contains(row[x])) x++;
		assertTrue(lut.contains(row[x]));
		view.dataImage.redraw();	// and redraws again with axes (the image's x/y data)
		// Properties with limits overridden below the data, as the menu applies them: the image takes the top colour
		image.DataImage.LUTParameters limits = view.dataImage.getLUTParameters();
		limits.init();
		limits.eParams[0].override = true;
		limits.eParams[0].min = -2;
		limits.eParams[0].max = -1;
		limits.update();
		view.dataImage.redraw();
		assertEquals(lut.get(lut.size() - 1).intValue(), centrePixel(canvas));

		// File > Export writes the sets read into the .mat
		view.exportFile();
		File mat = new File(view.fqFileName.replace(".ntk", ".mat"));
		MLSingle v = (MLSingle) new MatFileReader(mat).getMLArray(velocity.name.replace(" ", ""));
		assertEquals(9, v.getM());
		assertEquals(0.019f, v.get(8, 0), 1e-6f);
		display.dispose();
	}
}
