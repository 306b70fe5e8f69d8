/*
 * Builds a firmware upgrade file from two user-chosen inputs, a loader file and an FPGA program
 * file. The "Build File" menu item clears both content buffers, runs readLDR and then readFPGA,
 * and calls writeUpgrade only when both buffers were filled. These methods pass data only through
 * the shared fields. The written file holds the identifier, the padded loader length and the FPGA
 * length, followed by the loader bytes and then the FPGA bytes. main builds the shell and menu,
 * then runs the SWT event loop until the shell is disposed.
 */
import comms.TypeIO;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * BuildUpgradeFile creates a firmware upgrade file.  It reads two files: a
 * firmware loader file with a .ldr extension, and an FPGA program file with a
 * .bin extension.  It combines them together into a single .upg file.
 */
public class BuildUpgradeFile {
	/**
	 * upgrade file identifier
	 */
	static final int FILE_IDENTIFIER = 0xfeedb0bb;
	
	
	String ldrFile;
	byte []ldrFileContents;
	String fpgaFile;
	byte [] fpgaFileContents;
	String upgradeFile;
	
	void readLDR() {
		RandomAccessFile file = null;
		FileDialog dlg = new FileDialog(shell,SWT.OPEN);
		String [] exts = new String[1];
		exts[0] = "*.ldr";
		dlg.setFilterExtensions(exts);
		String fname = dlg.open();
		if (fname == null) {
			return;
		}
		ldrFile = fname;
		try {
			file = new RandomAccessFile(ldrFile,"r");
			int sz = (int)file.length();
			// pad the buffer length to a multiple of four
			if ((sz & 3) != 0) {
				// Rounds up to the next multiple of four; for example, sz=10 gives (10&~3)+4 = 8+4
				// = 12, leaving two zero bytes of padding after the file data.
				int sz2 = (sz & ~3)+4;
				ldrFileContents = new byte[sz2];
			} else {
				ldrFileContents = new byte[sz];
			}
			// Only sz bytes are read, so any padding bytes stay zero.
			file.read(ldrFileContents,0,sz);
		} catch (FileNotFoundException e) {
			UIWidgets.displayError("File "+ldrFile+" could not be opened.");
		} catch (IOException e) {
			if (e instanceof EOFException)
				UIWidgets.displayError("End of file "+ldrFile+
					" occurred before all instrument configurations were read.");
			else
				UIWidgets.displayError("File "+ldrFile+" could not be opened.");
		}
		// Runs after both success and failure so the file handle is released either way.
		try {
		if (file != null)
			file.close();
		} catch (IOException e) {
		}
	}
	
	void readFPGA() {
		RandomAccessFile file = null;
		FileDialog dlg = new FileDialog(shell,SWT.OPEN);
		String [] exts = new String[1];
		exts[0] = "*.bin";
		dlg.setFilterExtensions(exts);
		String fname = dlg.open();
		if (fname == null) {
			return;
		}
		// Unlike the loader buffer, this buffer is not padded, so its length is the exact file
		// size.
		fpgaFile = fname;
		try {
			file = new RandomAccessFile(fpgaFile,"r");
			int sz = (int)file.length();
			fpgaFileContents = new byte [sz];
			file.read(fpgaFileContents,0,sz);
		} catch (FileNotFoundException e) {
			UIWidgets.displayError("File "+fpgaFile+" could not be opened.");
		} catch (IOException e) {
			if (e instanceof EOFException)
				UIWidgets.displayError("End of file "+fpgaFile+
					" occurred before all instrument configurations were read.");
			else
				UIWidgets.displayError("File "+fpgaFile+" could not be opened.");
		}
		try {
			if (file != null)
				file.close();
		} catch (IOException e) {
		}
	}
	
	void writeUpgrade() {
		FileDialog dlg = new FileDialog(shell,SWT.SAVE);
		String [] exts = new String[1];
		exts[0] = "*.upg";
		dlg.setFilterExtensions(exts);
		String fname = dlg.open();
		if (fname == null) {
			return;
		}
		File f = new File(fname);
		if (f.exists()) {
			int res = UIWidgets.getResponse("File already exists.  Overwrite?",Display.getCurrent().getActiveShell());
			// Any response other than SWT.OK cancels, and no file is touched.
			if (res != SWT.OK) return;
		}
		upgradeFile = fname;
		RandomAccessFile file = null;
		
		try {
			TypeIO t = new TypeIO();
			file = new RandomAccessFile(upgradeFile,"rw");
			// Truncation is needed because "rw" mode keeps existing bytes, so overwriting a longer
			// file would otherwise leave stale bytes after the new contents.
			file.setLength(0);
			t.writeInt(FILE_IDENTIFIER, file);
			// This records the padded buffer length, which can be up to three bytes more than the
			// loader file's size.
			t.writeInt(ldrFileContents.length,file);
			t.writeInt(fpgaFileContents.length,file);
			file.write(ldrFileContents);
			file.write(fpgaFileContents);
			file.close();
		} catch (FileNotFoundException e) {
			UIWidgets.displayError("Could not open file for writing");
		} catch (IOException e) {
			UIWidgets.displayError("Could not write to file");
		}
		try {
			if (file != null)
				file.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * 	Initialize the shell
	 */
	Display display = new Display();
	/**
	 * Field initializers run at construction, so the display and shell exist before any dialog
	 * method uses shell as its parent.
	 */
	Shell shell = new Shell(display);
	
	
	/**
	 * Create the file menu
	 * @param shell the main shell
	 * @return The file menu
	 */
	Menu createFileMenu(Shell shell) {
		// Depends on setupShellMenu having installed the menu bar first; the new menu becomes the
		// bar's drop-down.
		Menu bar = shell.getMenuBar();
		Menu menu = new Menu(bar);
		MenuItem item = new MenuItem(menu,SWT.PUSH);
		item.setText("Build File");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Clearing first means a cancelled dialog leaves null from this run rather than a
				// buffer from an earlier build, which blocks the write. The FPGA dialog still
				// opens even if the loader dialog was cancelled.
				ldrFileContents = null;
				fpgaFileContents = null;
				readLDR();
				readFPGA();
				if (ldrFileContents != null && fpgaFileContents != null)
					writeUpgrade();
			}
		});
		item = new MenuItem(menu,SWT.PUSH);
		item.setText("E&xit");
		
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		return menu;
	}

	/**
	 * Setup the shell menu
	 * @param shell main shell
	 */
	public void setupShellMenu(Shell shell) {
		// setup the menu bar
		Menu bar = new Menu(shell,SWT.BAR);
		shell.setMenuBar(bar);
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				// Allowing the close disposes the shell, which ends the event loop in main.
				e.doit = true;
			}
		});
		MenuItem fileItem = new MenuItem(bar,SWT.CASCADE);
		fileItem.setText("&File");

		fileItem.setMenu(createFileMenu(shell));
		
	}
	
	
	/**
	 * Run the build file engine
	 * @param args Command line args (not used)
	 */
	public static void main(String [] args) {
		// set a reasonable priority
		Thread thd = Thread.currentThread();
		thd.setPriority(Thread.NORM_PRIORITY+1);
		thd.setName("ProfLogMain");
		
		BuildUpgradeFile builder = new BuildUpgradeFile();
		builder.shell.setText("Example Doppler Acquisition System");
		FillLayout layout = new FillLayout(SWT.VERTICAL);
		builder.shell.setLayout(layout);
		
		UIWidgets.setIcon(builder.shell);
		
		builder.setupShellMenu(builder.shell);
		
		builder.shell.setSize(600, 400);
		builder.shell.open();
		
		// Dispatches events until the shell is disposed; the display is disposed only after that.
		while (!builder.shell.isDisposed()) {
			if (!builder.display.readAndDispatch()) builder.display.sleep();
		}
		builder.display.dispose();
	
	}				

}
