import client.FileReader.FileReaderInstrumentConfig;
import client.VectrinoII.VectrinoIIInstrument;
import client.ad2cp.AD2CPInstrument;
import client.ad2cp.AD2CPRawFileReader;

import com.ice.jni.registry.RegistryException;
import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;

import comms.SRRMessage;
import comms.TypeIO;

import vallaLix.Server;

import data.ASCIIExport;
import data.AttachDescriptor;
import data.ChannelData;
import data.FileHeaderDescriptor;
import data.FileIO;
import data.InstrumentConfig;
import data.MatlabExport;
import data.tTime;

import discovery.ConfigMenu;
import discovery.Discover;
import discovery.DiscoveryDisplay;
import discovery.Unit;

import gnu.io.CommPortIdentifier;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import menus.InstrumentGroup;
import menus.InstrumentPanel;
import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Owns the one Display and main Shell, the folder of instrument panels, the shared file header and
 * the port numbers used by every connection. Nearly every method runs on the UI thread. Worker
 * threads reach the widgets only through display.syncExec or asyncExec.
 */
public class AcquisitionSystem {

	/**
	 * Set by the -D argument. ClientConnection.connect uses it to send subcommand 9 instead of 12
	 * with the attach command.
	 */
	boolean debug = false;
	/**
	 * Filled by getFileNames from the dialog's filter path. The export methods join it with each
	 * returned name, because the dialog returns names without their directory.
	 */
	String lastDirectory;
	String svnRevision;
	String impBuildDate;
	String impVersion;
	String buildNum;
	String builtBy;
	String vendor;
	/**
	 * Manifest build stamp. connect compares it with the instrument's firmware date, and the
	 * connect methods put it into the first upgrade file pattern.
	 */
	String fileDateStamp;

	/**
	 * Writes a resource from the jar into the working directory, under toLib or the same name when
	 * toLib is null, and loads it as a native library when loadLib is set. A missing resource is
	 * tolerated only if a copy already exists on disk. Every failure is reported as
	 * UnsatisfiedLinkError, so main can handle libraries and documents with one kind of catch.
	 */
	private static void copyFileFromJar(String lib, String toLib, boolean loadLib) throws UnsatisfiedLinkError {
		if (toLib == null) {
			toLib = lib;
		}
		File tempDir = new File(System.getProperty("user.dir"));

		File libFile = new File(tempDir, toLib);
		InputStream in = AcquisitionSystem.class.getResourceAsStream("/" + lib);
		if (in == null) {
			if (!libFile.exists()) {
				throw new UnsatisfiedLinkError(libFile.toString());
			}
		} else {
			// Deleting first forces a fresh copy from the jar on every start. A file that cannot
			// be written is not deleted, so the copy step is skipped and the existing file is used
			// unchanged.
			if (libFile.exists() && libFile.canWrite()) {
				libFile.delete();
			}
			if (!libFile.exists()) {
				byte[] buffer = new byte[1024];
				BufferedOutputStream out = null;
				try {
					try {
						out = new BufferedOutputStream(new FileOutputStream(libFile));
						int read;
						// Copies in 1 KB chunks until read returns -1 at the end of the resource.
						while ((read = in.read(buffer)) > -1) {
							out.write(buffer, 0, read);
						}
					} finally {
						if (out != null) {
							out.close();
						}
					}
				} catch (IOException e) {
					throw new UnsatisfiedLinkError("Couldn't write native library " + libFile);
				}
			}
		}
		// Documents are copied with loadLib false, so only the serial and registry libraries reach
		// System.load.
		if (loadLib) {
			System.load(libFile.toString());
		}
	}

	/**
	 * Taken from the manifest's Implementation-Instrument attribute. It stays empty when there is
	 * no readable jar, and the menus, help files and update check all branch on contains() tests
	 * against it.
	 */
	String instrument = "";

	/**
	 * Shared file header. ProjectMenu edits it, each new panel receives it through setHeader, and
	 * the configuration files write it ahead of the instrument configurations.
	 */
	FileHeaderDescriptor.tFileHeader header;

	/**
	 * Local data server that instrument programs register with. main creates its socket, and
	 * connect sets its panel field to mark an attach in progress.
	 */
	RegDataCollectionServer ipmsg;
	
	/**
	 * Reads the manifest of the jar named by java.class.path, so it only works when the class path
	 * is a single jar. Any failure returns silently and leaves the fields unset. It stores the raw
	 * attributes, adds label prefixes, and prints the summary to standard output. main calls it
	 * before and after the log redirect, so both start.log and the per-instance log carry the
	 * build information.
	 */
	void printBuildInfo() {
	
		String classpath = System.getProperty("java.class.path");
		Manifest manifest = null;
		try {
			JarFile jf = new JarFile(classpath);
			manifest = jf.getManifest();
			jf.close();
		} catch (IOException e1) {
			return;
		}
		InputStream stream = AcquisitionSystem.class.getResourceAsStream("/META-INF/MANIFEST.MF");
		if (stream == null) {
			return;
		}
		try { stream.close(); } catch (IOException e2) { }
		Attributes attributes = manifest.getMainAttributes();
		svnRevision = attributes.getValue("SVN-Revision");
		impBuildDate = attributes.getValue("Build-Date");
		impVersion = attributes.getValue("Implementation-Version");
		buildNum = attributes.getValue("Implementation-Build");
		builtBy = attributes.getValue("Built-By");
		vendor = attributes.getValue("Implementation-Vendor");
		fileDateStamp = attributes.getValue("File-Stamp");
		instrument = attributes.getValue("Implementation-Instrument");
		// Defaulting to an empty string means the many instrument.contains() checks never see
		// null.
		if (instrument == null) instrument = "";

		String versionString;
		if (impVersion != null) {
			versionString = "Version: " + impVersion;
		} else {
			versionString = "";
		}
		// Example: an Implementation-Version of 2.1 with revision 345 prints as "Version:
		// 2.1.345". With no version attribute, the string starts with just ".345".
		if (svnRevision != null) {
			versionString += "." + svnRevision;
		}
		if (impBuildDate != null) {
			impBuildDate = "Build Date: " + impBuildDate;
		} else {
			impBuildDate = "";
		}
		if (buildNum == null) {
			buildNum = "";
		}
		if (builtBy != null) {
			builtBy = "Built by: " + builtBy;
		} else {
			builtBy = "";
		}
		if (vendor == null) {
			vendor = "";
		}

		System.out.println(vendor);
		System.out.println(versionString);
		System.out.println(impBuildDate + " " + buildNum);
		System.out.println(builtBy);
		System.out.println("Copyright " + Character.toString((char) 0xa9)
				+ " Acme Sonar \nInstruments Ltd.  All Rights Reserved.");
	}
	
	/**
	 * About dialog built on the shared ShellMenu base. It shows the application name, an image
	 * chosen by the instrument string, and version and build labels. It also hosts the checkbox
	 * that turns the automatic update check on or off.
	 */
	private class AboutMenu extends UIWidgets.ShellMenu {
		
		UIWidgets.LabelledBoolean swUpdatesCheck;
		
		/**
		 * Records the checkbox state in swUpdates and in UpdateCheck.txt, using the two-line
		 * ON/OFF plus milliseconds layout that checkForNewSoftware reads. The time written is the
		 * present moment, not one day ahead, so turning the check on lets the next start-up check
		 * straight away. Write errors are ignored.
		 */
		private void updateFile() {
			long millis = System.currentTimeMillis();
			String onoff;
			if(swUpdatesCheck.getValue()) {
				onoff="ON";
				swUpdates=true;
			} else {
				onoff="OFF";
				swUpdates=false;
			}
			try {
				BufferedWriter file = new BufferedWriter(new FileWriter("UpdateCheck.txt"));
				file.write(onoff.toCharArray());
				file.newLine();
				file.write(String.valueOf(millis));
				file.newLine();
				file.close();
			} catch (FileNotFoundException e) {
			} catch (Exception e) {
			}
		}
		
		public AboutMenu(){
			super(true);
			// Only the cancel button remains. It is relabelled OK, and cancel() below just closes
			// the shell.
			applyButton.dispose();
			cancelButton.setText("OK");
			GridLayout gridLayout = new GridLayout();   
			gridLayout.numColumns = 1;
		    menuComp.setLayout(gridLayout);
			shell.setText("Acme Multi-Instrument Data Acquisition System");
			swUpdatesCheck = new UIWidgets.LabelledBoolean(menuComp, "Check for updates automatically:", swUpdates);
			swUpdatesCheck.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent arg0) {
					updateFile();
				}
				public void widgetSelected(SelectionEvent arg0) {
					updateFile();
				}
			});
			
			Image img;
			if (instrument.contains("Vectrino")) {
				img = UIWidgets.getTransparentImage("VectrinoII.png");
			} else {
				img = UIWidgets.getTransparentImage("midas.png");
			}
			if (img != null) {
				Label vecImage = new Label(menuComp, SWT.NONE);
				vecImage.setImage(img);
			}
			Label appInfo = new Label(menuComp, SWT.NONE);
			appInfo.setText("Acme Multi-Instrument Data Acquisition System");
			String classpath = System.getProperty("java.class.path");
			Manifest manifest = null;
			// Re-reads the manifest on its own rather than reusing printBuildInfo. If the jar
			// cannot be opened, the constructor returns early and the dialog shows only the image,
			// name and checkbox.
			try(JarFile jf = new JarFile(classpath)){
				manifest = jf.getManifest();
			}catch(IOException e1){
				return;
			}
			InputStream stream =  AcquisitionSystem.class.getResourceAsStream("/META-INF/MANIFEST.MF");
			if (stream == null) {
				return;
			}
			try { stream.close(); } catch (IOException e2) { }
			Label version = new Label(menuComp, SWT.NONE);
			Label buildDate = new Label(menuComp, SWT.NONE);
			Label copyright = new Label(menuComp, SWT.NONE);
			copyright.setText("Copyright " + Character.toString((char) 0xa9)
					+ " Acme Sonar \nInstruments " +
					"Ltd.  All Rights Reserved.");
			// These assignments overwrite the outer fields set by printBuildInfo with the raw
			// attribute values, without the label prefixes.
			Attributes attributes = manifest.getMainAttributes();
			svnRevision = attributes.getValue("SVN-Revision");
			impBuildDate = attributes.getValue("Build-Date");
			impVersion = attributes.getValue("Implementation-Version");
			String versionString;
			// Unlike printBuildInfo, a missing version shows "..." here. Example: version 2.1 with
			// revision 345 gives "Version  2.1.345".
			if (impVersion != null) {
				versionString ="Version  " + impVersion;
			} else {
				versionString = "...";
			}
			if (svnRevision != null) {
				versionString += "." + svnRevision;
			}
			version.setText(versionString);
			if (impBuildDate != null) {
				buildDate.setText("Build Date  " + impBuildDate);
			} else {
				buildDate.setText("...");
			}
			version.pack();
		}
		
		public void cancel(){
			shell.close();
		}
		/**
		 * The dialog has nothing to apply, so it never reports changes.
		 */
		public boolean changed(){
			return false;
		}
	}
	
	/**
	 * Exports each selected .ntk file to a .hdr text file holding the header and instrument
	 * configuration, and a .dat file holding every data set. The data loop runs in a background
	 * thread while a modal progress bar keeps the UI alive. Files that cannot be opened are
	 * reported and skipped, and the loop moves on to the next file.
	 */
	void exportASCII(){
		String fileNames[] = getFileNames("*.ntk");
		String directory = lastDirectory;
		if(fileNames==null || fileNames.length==0){
			return;
		}

		for(int fn=0;fn<fileNames.length;fn++){
			ASCIIExport dataExport = new ASCIIExport();
			ASCIIExport configExport = new ASCIIExport();
			
			FileIO file = new FileIO();

			String fqFileName = directory + "/" + fileNames[fn];
			try {
				file.openRead(fqFileName);
				// readSet(0) loads the header and instrument description needed for the .hdr file.
				// An EOF here means the file ends before its first set.
				file.readSet(0);
			} catch (IOException e) {	
				if(e instanceof EOFException){
					UIWidgets.displayError
					(new String("End of file encountered in " + fqFileName));
				}else{
					UIWidgets.displayError(new String(e.getMessage()));
				}
				try {
					file.close();
				} catch (IOException e3) {}	
				continue;
			}

			
			configExport.open(lastDirectory,fileNames[fn],".hdr");

			file.header.export(configExport);
			file.instrument.export(configExport);

			configExport.writeComments();
			configExport.close();
			// Releases the data loaded by readSet(0) before the whole file is streamed again from
			// positionDataStart.
			file.fileData.dispose();

			dataExport.open(lastDirectory,fileNames[fn],".dat");
			dataExport.setFormat("#.####");
			// The progress bar has at most 20 steps, with one update every pUpdate sets. Example:
			// 1000 sets gives pMax 20 and pUpdate 50, so the bar updates at sets 0, 50, ..., 950.
			// With 7 sets, pMax becomes 7 and pUpdate 1.
			int nSets = (int)file.header.nSets;
			int pMax = 20;
			if(pMax > nSets){
				pMax = nSets;
			}
			final int pUpdate = nSets / pMax;
			final UIWidgets.ProgressIndicator pbar =
				new UIWidgets.ProgressIndicator(0,pMax);
			pbar.setTitle("Converting " + fileNames[fn]);
			pbar.setSize(350,25);
			// Reads and exports each set in order. On OutOfMemoryError it frees the file data and
			// sets file.sets to null, which the UI thread checks after the bar closes.
			// pbar.close() at the end is what lets pbar.open() return.
			Thread inthread = new Thread() {
				public void run() {
					int ctr=0;
					try{
						file.positionDataStart();
						for(int i=0;i<file.header.nSets;i++){
							file.readSet().export(dataExport);
							if(i % pUpdate == 0){
								ctr++;
								pbar.update(ctr);
							}
						}
					}
					catch (IOException e)
					{
					}
					catch(OutOfMemoryError oom){
						file.fileData.dispose();
						file.sets = null;
					}
					pbar.close();
				}
			};
			inthread.setName("ConvertASCIIThread");
			inthread.start();
			// open() blocks until the bar closes. A false return is reported as a cancellation.
			if(!pbar.open())
			{
				UIWidgets.displayError("Operation cancelled", pbar.getOriginalShell());
			}
			// A null sets array is the signal left by the worker's out-of-memory handler.
			if(file.sets == null){
				UIWidgets.displayError("Out of memory during file read.  " +
				"Please increase the amount of memory passed to the JVM" +
						" to export this file.", shell);
			
			}
			dataExport.close();
			try {
				file.close();
			} catch (IOException e3) {	
			}

			// Force Java to release memory.
			System.gc();
			// Collects garbage, waits a second, then collects again, so memory from one file is
			// released before the next is loaded.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e3) {}
			System.gc();
		}
	}
	
	/**
	 * Shows a multi-select open dialog filtered to one pattern and starting in lastDirectory. It
	 * records the chosen directory for the next call and returns the bare file names. Callers
	 * treat null or an empty array as "nothing chosen".
	 */
	String[] getFileNames(String ext){
		FileDialog fileDialog = null;
		if ( fileDialog == null ) {
			fileDialog = new FileDialog (shell, SWT.MULTI);
		}
		if (lastDirectory != null) {
			fileDialog.setFilterPath (lastDirectory);
		}
		String [] exts = new String [1];
		exts[0] = ext;
		fileDialog.setFilterExtensions (exts);

		fileDialog.open();
		String [] fileNames = fileDialog.getFileNames ();
		lastDirectory = fileDialog.getFilterPath ();
		return fileNames;
	}
	
	/**
	 * Converts each selected .ntk file into one or more MAT files. It first exports the
	 * configuration, then estimates how much of the file fits in free heap and splits the data
	 * into that many parts. Each part is read, written as named variables with the configuration
	 * struct attached, and saved while a busy cursor shows. An out-of-memory error ends the whole
	 * export. A read error or a cancel ends only the current file.
	 */
	void exportMatlab(){
		FileIO file;
		int fn;
		int fpart;
		
		String fileNames[] = getFileNames("*.ntk");
		if(fileNames==null || fileNames.length==0){
			return;
		}
		String directory = lastDirectory;
		for(fn=0;fn<fileNames.length;fn++){
			MatlabExport configExport = new MatlabExport("Config");
			
			file = new FileIO();

			String fqFileName = directory + "/" + fileNames[fn];
			long length;
			try {
				File f1 = new File(fqFileName);
				length = f1.length();
				file.openRead(fqFileName);
				file.readSet(0);
			
			} catch (IOException e) {	
				if(e instanceof EOFException){
					UIWidgets.displayError(new String
							("End of file encountered in " + fqFileName));
				}else{
					UIWidgets.displayError(new String(e.getMessage()));
				}
				try {
					file.close();
				} catch (IOException e3) {}
				continue;
			}
			// Only the header and instrument description from readSet(0) are kept. Data is read
			// part by part in the loop below.
			file.fileData.dispose();
			
			file.instrument.export(configExport);
			file.header.export(configExport);
			int fpartsNeeded;
			// Check the amount of memory needed
			// Find out how much memory we have available
			System.gc();
			System.gc();
			
			// Free heap is estimated as the maximum heap minus the heap currently in use, and one
			// tenth of that is taken as the largest file size handled in one pass. Example: a 1024
			// MB maximum with 100 MB in use gives 924 MB available and a limit of about 92 MB.
			long fullHeap = Runtime.getRuntime().maxMemory();
			long totalHeap = Runtime.getRuntime().totalMemory();
			long freeHeap = Runtime.getRuntime().freeMemory();
			long usedHeap = totalHeap - freeHeap;
			long totalAvail = fullHeap - usedHeap;
			
			long fileSize = totalAvail/10;
			System.out.println("Maximum file size of " + fileSize/1024/1024 + "MB supported");
			
			// The part count is the ceiling of length divided by fileSize. Example: a 250 MB file
			// with a 92 MB limit gives 2 whole parts plus a remainder, so 3 parts.
			if(length > fileSize){
				fpartsNeeded = (int) (length/fileSize);
				if(length % fileSize != 0){
					fpartsNeeded++;
				}
				System.out.println("Breaking file into " + fpartsNeeded + " smaller files.");
			}
			else{
				fpartsNeeded = 1;
			}
			
			fpart=0;
			tTime fileStart[] = null;
			while(fpart < fpartsNeeded){

				MatlabExport dataExport = new MatlabExport("Data");

				try {
					String title;
					if(fpartsNeeded == 1){
						title = "Reading " + fileNames[fn];
					}
					else{
						title = " Reading " + (fpart+1) + "/" + fpartsNeeded + " of " + fileNames[fn];
					}
					file.fileData.setTitle(title);
					// The second argument tells the reader that this is the first part, and the
					// third gives the part count. A return of 0 raises an IOException with an
					// empty message, which the catch below ends without showing a dialog.
					if(file.fileData.read(-1,fpart==0,fpartsNeeded) == 0){
						throw new IOException("");
					}
					if(fpart==0){
						// Start times are captured from the first part only and reused for every
						// part, so each MAT file records the first record time of the whole file.
						fileStart = file.fileData.firstSetStartTime.clone();
					}
					fpart++;

					int s;
					for(s=0;s<file.sets.length;s++){
						FileIO.FileData.FrameArray fa=null;
						String sid = "";
						// Variable names get a set prefix only when the file holds more than one
						// set. Example: a set named "Burst Data" gives the prefix "BurstData_".
						if(file.sets.length>1){
							sid = file.sets[s].dataHeader.name+ "_";
							sid = sid.replace(" ","");
						}
						if(file.fileData.setCount[s] == 0){
							// Don't write sets that have no data
							continue;
						}

						int f;
						for(f=0;f<file.fileData.frameList[s].size();f++){
							fa = file.fileData.frameList[s].get(f);

							// Each frame writes its host timestamps and channels under the same
							// variable names. How repeated names combine is up to MatlabExport.
							dataExport.write
							(fa.setData.startTimes, sid + "HostTime", "s", 
							"Application timestamp (relative to January 1, 1970, 00:00:00 GMT) ");

							for(int i=0;i<fa.setData.input.size();i++){
								ChannelData channel = fa.setData.input.get(i);
								// Spaces are removed before the words are shortened. Example:
								// "Velocity Beam 1" becomes "VelocityBeam1" and then "VelBeam1".
								String name = channel.name.replace(" ", "");
								name = name.replace("Amplitude", "Amp");
								name = name.replace("Velocity","Vel");
								name = name.replace("Correlation","Cor");
								name = name.replace(" ","");

								// Float data wins when present. Double data is used only when the
								// float array is null. Arrays that are empty or start with null
								// are skipped.
								if(channel.dataFloat != null){
									if(channel.dataFloat.length >0 && channel.dataFloat[0] != null){
										dataExport.write(channel.dataFloat,sid + name,channel.units,channel.comment);
									}
								}else if(channel.dataDouble.length >0 && channel.dataDouble[0] != null){
									dataExport.write(channel.dataDouble,sid + name,channel.units,channel.comment);
								}
							}
						}
						// Axis values come from the first channel of the first frame and are
						// written once per set.
						fa = file.fileData.frameList[s].get(0);
						if(fa.setData.input.get(0).axisName != null){
							dataExport.write(fa.setData.input.get(0).axisData,sid + fa.setData.input.get(0).axisName,
									fa.setData.input.get(0).axisUnits,"");
						}					
						if(fileStart[s] != null){
							dataExport.write(fileStart[s].get(),sid + "firstRecord","s",
							"First record application time (relative to January 1, 1970, 00:00:00 GMT)");
							dataExport.write(fileStart[s].longString(),sid + "startDate","","");
						}
						
					}
				} catch (IOException e) {
					// Errors with empty messages, such as the zero-read case above, end the file
					// without a dialog.
					if(e!=null && e.getMessage().length()>0){
						UIWidgets.displayError("Read error " + e.getMessage() +
								" in file " + fileNames[fn],shell);
					}
					file.fileData.dispose();
					// Setting fpart to fpartsNeeded and continuing ends the while loop. The file
					// is then closed and the next selected file is processed.
					fpart = fpartsNeeded;
					continue;
				}
				catch(OutOfMemoryError oom){
					file.fileData.dispose();
					UIWidgets.displayError("Out of memory during file read.  " +
					"Please increase the amount of memory passed to the JVM" +
							" to export this file.", shell);
					try {
						file.close();
					} catch (IOException e3) {}	
					// An out-of-memory error returns from the whole export, so the files after
					// this one are not processed.
					return;
				}	
				final ArrayList<MLArray> clist = configExport.getStruct();
				final ArrayList<MLArray> slist = dataExport.getStruct();
				// The first element of the configuration export is added to the data list, so
				// every MAT file carries the configuration next to the data.
				slist.add(clist.get(0));

				final String fname;
				String fnm;
				// fpart has already been incremented, so part numbers start at 1. Example:
				// "run.ntk" becomes "run.mat", or "run_1.mat", "run_2.mat" and so on when the file
				// is split.
				if(fpartsNeeded == 1){
					fnm = fqFileName.replace(".ntk", ".mat");
				}
				else{
					fnm = fqFileName.replace(".ntk", "_" + fpart + ".mat");
				}
				fnm = fnm.replace("\\","/");
				fname = fnm;

				// Show a busy cursor while the MAT file is written
				//
				final UIWidgets.TextMessage t = new UIWidgets.TextMessage("Exporting " + fname);
				// showWhile runs the writer on the UI thread under a busy cursor. On success the
				// message is disposed. On any failure an error is shown and the message is
				// cancelled, which stops the remaining parts.
				BusyIndicator.showWhile(display, new Runnable() {
					public void run() {
						try{
							new MatFileWriter( fname, slist );
							t.dispose();
						}catch(IOException e){
							UIWidgets.displayError("IO error while creating MAT file: " + 
									e.getMessage(),shell);
							t.cancel();
						}catch(OutOfMemoryError oom){
							UIWidgets.displayError("Out of memory during MAT file creation.  " +
							"Please increase the amount of memory passed to the JVM" +
									" to export this file.", shell);
							t.cancel();
						}catch(Exception e){
							UIWidgets.displayError("Exception while creating MAT file " + 
									e.getMessage(),shell);
							t.cancel();
						}
					}
				});
				t.block();

				file.fileData.dispose();

				int ssize;
				dataExport = null;
				ssize = slist.size();
				// Removing every list element drops the references to the exported arrays before
				// the forced garbage collection.
				for(int i=0;i<ssize;i++){
					slist.remove(0);
				}
				// Force Java to release memory.
				System.gc();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e3) {}
				System.gc();
				// A cancelled message stops further parts of this file. The file is still closed
				// and the loop continues with the next selected file.
				if(t.isCancelled()){
					break;
				}
			}
			try {
				file.close();
			} catch (IOException e3) {}
		}
	}
	
	/**
	 * Dialog for the project name, location and comment stored in the shared header. Input is
	 * limited to 120, 120 and 250 characters. apply copies the fields back and closes, and changed
	 * reports whether any field differs from the header.
	 */
	private class ProjectMenu extends UIWidgets.ShellMenu {

		UIWidgets.LabelledString location;
		UIWidgets.LabelledString name;
		UIWidgets.LabelledString comment;
		

		public ProjectMenu() {
			super(true);

			GridLayout gridLayout = new GridLayout();   
		    menuComp.setLayout(gridLayout); 
			shell.setText("Project Information");

			int labelSize = 15;
			name = new UIWidgets.LabelledString(menuComp,"Project name: ",header.projectName);
			name.setLabelSize(labelSize);
			name.setSize(32);
			name.restrictLength(120);
			
			location = new UIWidgets.LabelledString
				(menuComp,"Project location: ",header.projectLocation);
			location.setLabelSize(labelSize);
			location.setSize(32);
			location.restrictLength(120);
			
			comment = new UIWidgets.LabelledString(menuComp,"Comment: ",header.comment);
			comment.setLabelSize(labelSize);
			comment.setSize(64);
			comment.restrictLength(250);
		}

		public void apply() {
			header.comment = comment.getValue();
			header.projectLocation = location.getValue();
			header.projectName = name.getValue();
			super.apply();
			close();
		}

		public boolean changed() {
			if(!header.comment.equals(comment.getValue())){
				return true;
			}
			if(!header.projectLocation.equals(location.getValue())){
				return true;
			}
			if(!header.projectName.equals(name.getValue())){
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Asks for confirmation. When the user agrees, it optionally terminates every panel's
	 * instrument, disposes the panel folder and then the shell. The return value is used as doit
	 * in shellClosed, so a refusal keeps the window open.
	 */
	private boolean endProgram(Shell shell,boolean terminate){

		int response = UIWidgets.getResponse("Exiting...  Confirm?",shell);
		if(response == SWT.OK)
		{
			if(terminate){
				panelFolder.terminate();
			}
			panelFolder.dispose();
			// Handles pending events until the queue is empty, so disposal work queued by the
			// panels finishes before the shell goes away.
			while (!display.isDisposed() && display.readAndDispatch()){}
			if (!shell.isDisposed()) {
				shell.dispose();
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Builds the Data menu: MAT and ASCII export for .ntk files, plus a raw-file conversion item
	 * for builds whose instrument string lacks the first instrument name tested here.
	 */
	Menu createDataMenu(Shell shell){
		Menu bar = shell.getMenuBar();
		Menu menu = new Menu(bar);
		
		MenuItem item = new MenuItem(menu,SWT.PUSH);
			
		item.setText("Export &Matlab");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				exportMatlab();
			}
		});
		
		item = new MenuItem(menu,SWT.PUSH);
		
		item.setText ("Export &ASCII");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				exportASCII();
			}
		});
		
		if (!instrument.contains("Vectrino")) {
			item = new MenuItem(menu,SWT.PUSH);
			item.setText ("Convert AD2CP to &NTK");
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					String[] fileNames = getFileNames("*");
					String directory = lastDirectory;
					if (fileNames == null || fileNames.length == 0) {
						return;
					}
					// runProgress converts the selected files from the chosen directory and
					// returns an error message, or null when it succeeds.
					String err = AD2CPRawFileReader.runProgress(display, directory, fileNames);
					if (err != null) {
						UIWidgets.displayError(err,shell);
					}	
				}
			});
		}
		
		return menu;

	}
	/**
	 * Adds an Upgrade menu entry for one tab. The entry disposes itself with the tab, and both
	 * selection events start the panel's upgrade. connect calls this only for configurations that
	 * support upgrades.
	 */
	void addUpgrade(final InstrumentPanelTab tabPanel) {
		final MenuItem item = new MenuItem(upgradeMenu,SWT.PUSH);
		item.setText("Upgrade " + tabPanel.getPanel().config.getName());
		
		tabPanel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0) {
				item.dispose();
			}
		});
		
		item.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
				tabPanel.getPanel().upgrade();
			}
			public void widgetSelected(SelectionEvent arg0) {
				tabPanel.getPanel().upgrade();
			}
		});

	}

	/**
	 * Builds the Help menu. Each entry launches a document by name from the working directory,
	 * which is where main copies the documents out of the jar. Which entries appear depends on the
	 * instrument string.
	 */
	Menu createHelpMenu(Shell shell){
		Menu bar = shell.getMenuBar();
		Menu menu = new Menu(bar);
	
		if(instrument.contains("Vectrino")){
			MenuItem item = new MenuItem(menu,SWT.PUSH);
			item.setText ("&Quick Guide (PDF)");
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if(instrument.contains("Vectrino")){
						Program.launch( new File(".").getAbsolutePath() + File.separator + "NQG_VECTRINOPRO.pdf" );
					}
				}
			});
		
			item = new MenuItem(menu,SWT.PUSH);
			item.setText ("&Manual (PDF)");
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if(instrument.contains("Vectrino")){
						Program.launch( new File(".").getAbsolutePath() + File.separator + "Vectrino Profiler User Guide.pdf" );
					}
				}
			});
		}
		
		MenuItem item = new MenuItem(menu,SWT.PUSH);
		item.setText ("&SW Manual (PDF)");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Program.launch(new File(".").getAbsolutePath() + File.separator + "SW User Guide.pdf" );
			}
		});
		
		if(instrument.contains("Vectrino")){
			item = new MenuItem(menu,SWT.PUSH);
			item.setText ("&Integrators Manual (PDF)");
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if(instrument.contains("Vectrino")){
						Program.launch( new File(".").getAbsolutePath() + File.separator + "vectrino-Profiler-integrator-manual.pdf" );
					}

				}
			});
		}
		item = new MenuItem(menu,SWT.PUSH);
		item.setText ("&Release Notes");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Picks release notes by instrument string. When neither name matches, the item
				// does nothing.
				if(instrument.contains("Vectrino")){
					Program.launch( new File(".").getAbsolutePath() + File.separator + "ReleaseNotes.txt" );
				} else if(instrument.contains("MIDAS")) {
					Program.launch( new File(".").getAbsolutePath() + File.separator + "ReleaseNotesDAS.txt" );
				}
			}
		});
		
		item = new MenuItem(menu,SWT.PUSH);
		item.setText ("&About");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				AboutMenu aboutMenu = new AboutMenu();
				aboutMenu.open();
			}
		});
				
		return menu;
	}

	/**
	 * Next instrument ID and port offset. Each new instrument program listens on basePort + iid.
	 * It rises after every successful attach and every new group, and Disconnect All resets it to
	 * 1.
	 */
	static int iid = 1;
	/**
	 * Null whenever external control is stopped. The menu handlers test this after
	 * startControlInterface to see whether the server was created.
	 */
	Server controlInterface;
	/**
	 * True unless -x is given. It is passed to every new tab, and connect sends it as subcommand 0
	 * or 1 with command 25.
	 */
	boolean configMenuBasic;

	/**
	 * Menu item for .ntk playback. It is disabled while a playback tab is open and re-enabled when
	 * that tab is disposed or by Disconnect All.
	 */
	MenuItem fileReaderItem;
	
	MenuItem ad2cpFileReaderItem;
	
	MenuItem controlInterfaceItem;
	

	/**
	 * Data server that works in two modes, keyed on the panel field. With panel null, a
	 * registration is matched by instrument ID against the open panels on the UI thread. With
	 * panel set by ClientConnection.connect, the attaching panel's scope is initialised,
	 * registered is set and the thread in waitForRegister is woken. The method is synchronized
	 * because notify() needs the monitor.
	 */
	class RegDataCollectionServer extends DataCollectionServer {

		InstrumentPanel panel;

		public synchronized InstrumentPanel registerInstrument(SRRMessage message) {

			if (panel == null) {

				// Locate the panel that matches this message

				display.syncExec(new Runnable() {
					public void run() {

						for (int i = 0; i < panelFolder.getCount(); i++) {
							InstrumentPanel cpan = panelFolder.getPanel(i);
							if (cpan.getID() == message.getInstrumentID()) {
								cpan.dataScope.init();
								panel = cpan;
								break;
							}
						}

					}
				});
				// The search borrows the panel field to carry its result out of the Runnable. The
				// field is cleared before returning, so it again means "no attach in progress".
				if (panel != null){
					InstrumentPanel cpan = panel;
					panel = null;
					return cpan;
				}
				else
				{
					return null;
				}
			} else {
				panel.dataScope.init();
				registered = true;
				notify();
			}
			return panel;
		}

		/**
		 * Blocks only while an attach is in progress. Otherwise it returns at once.
		 */
		public void waitToContinue() {
			if (panel != null) {
				super.waitToContinue();
			}
		}
	}
	
	/**
	 * Control server bound to the application's display. getPanels refreshes its panel list from
	 * the folder. attachInstrument lets a remote client attach instruments on the UI thread
	 * without error dialogs.
	 */
	class PanelledControlInterfaceServer extends Server {

		public void getPanels() {
			panels.clear();
			for (int i = 0; i < panelFolder.getCount(); i++) {
				panels.add(panelFolder.getPanel(i));
			}
		}

		public PanelledControlInterfaceServer(){
			super(AcquisitionSystem.this.display);
		}
		
		/**
		 * The holder class exists because the Runnable cannot assign a local variable. Any type
		 * other than 1 or 4 returns the preset unknown-type message. For serial instruments the
		 * attach menu is built but never opened, only to get its rate table and the speed index
		 * selected from desc.desiredSpeed.
		 */
		public String attachInstrument(final AttachDescriptor.tAttachDescriptor desc) {
			class ErrResp{
				String err;
			}
			final ErrResp resp = new ErrResp();
			resp.err = "Could not attach unknown instrument type " +
				desc.instrumentType + ".";
			desc.dataPort=dataPort;
			
			display.syncExec(new Runnable() {
				public void run() {
					switch(desc.instrumentType){
					case 1: // Vectrino Profiler
						ReadSerialAttachMenu descMenu =
							new ReadSerialAttachMenu
							(desc,"Vectrino Profiler","Serial Port Parameters");
						resp.err= 
						connectVectrinoII
							(desc,descMenu.vRates,descMenu.speed.getIndex(),true);
						break;

					case 4: // Network instrument
						resp.err= 
							connectGeneric(desc,true);
						break;}
				}
			});
						
			return resp.err;
		}
	}
	
	/**
	 * Does nothing if a server already exists. With local set, the server binds to 127.0.0.1.
	 * Otherwise createServer picks its own binding. On failure the field is reset to null and an
	 * error is shown.
	 */
	public void startControlInterface(boolean local) {
		if (controlInterface == null) {
			controlInterface = new PanelledControlInterfaceServer();
			try {
				if(local){
					controlInterface.createServer(5, InetAddress.getByName("127.0.0.1"));
				} else {
					controlInterface.createServer(5);
				}
			} catch (IOException e) {
				controlInterface = null;
				UIWidgets.
				displayError("Unable to create control server "+
						e.getMessage());
			}
		}
	}

	public void stopControlInterface() {
		if (controlInterface != null) {
			controlInterface.close();
			controlInterface = null;
		}
	}

	/**
	 * Socket connection from the UI to one local instrument program. The constructor attaches the
	 * message channel and header to the panel and connects with a 2000 timeout. connect performs
	 * the whole attach handshake, and terminate asks the program to stop.
	 */
	public class ClientConnection {

		private SRRMessage message;
		private InstrumentPanel panel;
		private InstrumentPanelTab tab;
		
		String context;
		int pnum;
		String err;

		public ClientConnection(String address, int port, InstrumentPanelTab panelTab) 
		throws UnknownHostException, IOException {
			tab = panelTab;
			panel = tab.getPanel();
			message = new SRRMessage();
			panel.setMessage(message);
			panel.setHeader(header);
			message.setInstrumentID(iid);

			System.out.println("Connecting...");
			message.clientConnect(address, port, 2000);
			System.out.println("Connected");
			context = new String();

			// Connections to the loopback address get no label prefix. Others are labelled with
			// the address.
			if (address.equals("127.0.0.1")) {
				context = "";
			} else {
				context = address + ": ";
			}
			// Example: with basePort 31415, iid 2 connects to port 31417, which gives pnum 1.
			pnum = port - 31415 - 1;
		}

		/**
		 * Carries a choice made inside display.syncExec back to the calling worker thread.
		 */
		private class ThreadResponse{
			int resp;
		}
		
		/**
		 * Runs on a worker thread. It sends the descriptor and attach command, handles error and
		 * firmware replies, waits for the program's data registration, then fetches the
		 * configuration and offers an upgrade for older firmware. Next it sends the menu level,
		 * names the configuration uniquely and installs it in the panel, releases the instrument
		 * and advances iid. It returns null on success or an error message. In test mode, message
		 * errors are swallowed and the method returns null.
		 */
		public String connect(final AttachDescriptor.tAttachDescriptor desc, 
				boolean testmode,final Shell shell) {

			try {
				System.out.println("Attaching...");
				if(testmode){
					message.send(16);
				}
				desc.write(message.getOutputStream());
				// ipmsg.panel must be set and the registered flag cleared before the attach
				// command goes out, so the program's registration takes the waiting branch in
				// registerInstrument.
				ipmsg.panel = panel;
				ipmsg.clearRegistered();

				message.setInstrumentID(iid);
				if(debug){
					message.setSubCommand(9);
				}else{
					message.setSubCommand(12);
				}
				message.send(15);

				// After send, a subcommand other than 12 means the reply carries an error string,
				// which is read next.
				if (message.getSubCommand() != 12) {
					TypeIO t = new TypeIO();
					String err = t.readString(message.getInputStream());
					final ThreadResponse resp = new ThreadResponse();
					// Within this method, 12 means the upgrade succeeded, 11 that it failed and 19
					// that the user declined. All three throw. Success throws an empty message, so
					// the connect methods dispose the tab without an error dialog.
					if (err.contains("firmware")) {
						display.syncExec(new Runnable() {
							public void run() {
								if(UIWidgets.getResponse(err + ": Upgrade firmware?", shell)== SWT.OK){
									panel.setAttachDescriptor((AttachDescriptor.tAttachDescriptor) desc.clone());
									if(panel.upgrade()){
										resp.resp = 12;
									}else{
										resp.resp = 11;
									}
								}
								else{
									resp.resp = 19;
								}
							}
						});
						if(resp.resp == 19){
							throw message.new MessageException(err);
						}else if(resp.resp == 11){
							throw message.new MessageException("Upgrade failed");
						}else if(resp.resp == 12){
							throw message.new MessageException("");
						}
					}else{
						display.syncExec(new Runnable() {
							public void run() {
								UIWidgets.displayError(err,shell);
							}
						});
					}
				}
				// Waits unless the registration already arrived while the reply was being handled.
				if (!ipmsg.isRegistered()) {
					ipmsg.waitForRegister();
				}

				InstrumentConfig config = null;
				// A reply subcommand of 7 skips the configuration request. The config then stays
				// null and the placeholder below is used.
				if (message.getSubCommand() != 7) {
					
					message.send(2);
					try{
						config = InstrumentConfig.readUnknown(message.getInputStream());
					}catch(IOException e2){
						final String err = e2.getMessage();
						display.syncExec(new Runnable() {
							public void run() {
								UIWidgets.displayError(err,shell);
							}
						});
					}
					String fwDate = null;
					if(config != null){
						fwDate = config.getFirmwareDate();
					}
					// The stamps are compared as strings. A firmware stamp that sorts before the
					// bundled fileDateStamp offers an upgrade.
					if(fwDate != null && fileDateStamp != null){
						if(fwDate.compareTo(fileDateStamp) < 0){
							final ThreadResponse resp = new ThreadResponse();
							display.syncExec(new Runnable() {
								public void run() {
									if(UIWidgets.getResponse("New firmware available (" +
											fileDateStamp +") available: " +
											"Upgrade firmware?", shell)== SWT.OK){
										panel.setAttachDescriptor((AttachDescriptor.tAttachDescriptor) desc.clone());
										if(panel.upgrade()){
											resp.resp = 12;
										}else{
											resp.resp = 11;
										}
									}
									else{
										// Declining sets 6, which matches none of the checks
										// below, so the attach continues with the current
										// firmware.
										resp.resp = 6;
									}
								}
							});
							if(resp.resp == 19){
								throw message.new MessageException(this.err);
							}else if(resp.resp == 11){
								throw message.new MessageException("Upgrade failed");
							}else if(resp.resp == 12){
								throw message.new MessageException("");
							}
						}
					}
				}

				if(configMenuBasic){
					message.setSubCommand(0);
				} else {
					message.setSubCommand(1);
				}
				message.send(25);

				// Without a configuration the panel still gets a placeholder. this.err records the
				// warning, but the method still returns null.
				if (config == null) {
					config = new InstrumentConfig(0);
					config.setTypeName("Unrecognized Instrument Configuration");
					this.err = "Connected to an unrecognized instrument";
				}

				config.setName(desc.name);
				config.instrument.id = iid;
				final InstrumentConfig cfg = config;
				cfg.setDataDirectory(defaultDataDirectory);
				System.out.println("Connect received configuration for " + 
						config.getName() + " (" + config.getTypeName() + ")");
				

				desc.instrumentType =  config.getType();
				panel.setAttachDescriptor((AttachDescriptor.tAttachDescriptor) desc.clone());
				
				display.syncExec(new Runnable() {
					public void run() {
						// Adds "1" for each existing panel whose name matches the current name.
						// Example: "Probe" next to an existing "Probe" becomes "Probe1". A later
						// panel named "Probe1" would turn it into "Probe11".
						for(int i = 0; i< panelFolder.getCount(); i++) {
							InstrumentPanel panel = panelFolder.getPanel(i);
							if (panel.config != null) {
								if (cfg.getName().contentEquals(panel.config.getName())) {
									cfg.setName(cfg.getName() + "1");
								}
							}
						}
						ClientConnection.this.panel.setInstrument(cfg);
						// If this is a file reader, disallow more than one of it's type
						if(ClientConnection.this.panel.config.supportsUpgrade){
							addUpgrade(ClientConnection.this.tab);
						}else if(ClientConnection.this.panel.config
								instanceof FileReaderInstrumentConfig){
							ClientConnection.this.tab.addDisposeListener(new DisposeListener() {
								public void widgetDisposed(DisposeEvent arg0) {
									if(ClientConnection.this.panel.config.instrument.type == 3){
										fileReaderItem.setEnabled(true);
									}else if(ClientConnection.this.panel.config.instrument.type == 6){
										if(ad2cpFileReaderItem != null){
											ad2cpFileReaderItem.setEnabled(true);
										}
									}
								}
							});
	
						}

					}
				});

				
				// Releases the instrument to start sending. iid then advances so the next
				// connection uses a new port and ID, and clearing ipmsg.panel returns the server
				// to lookup mode.
				ipmsg.continueRunning();

				iid++;
				ipmsg.panel = null;
			} catch (IOException e1) {
				return e1.getMessage();
			} catch (SRRMessage.MessageException e) {
				// In test mode the error is dropped and the message state is reset, so the caller
				// sees success.
				if(!testmode){
					return e.getMessage();
				}
				message.clear();
			}
			
			return null;
		}

		/**
		 * Sends the stop command and ignores all errors, because it is also used when the
		 * connection has already failed.
		 */
		public void terminate() {
			try {
				message.send(255);
			} catch (IOException ex2) {

			} catch (SRRMessage.MessageException ex2) {
			}
		}
	}

	/**
	 * Modal progress dialog used while connecting. updateProgress and setText do nothing after the
	 * shell is disposed. cancel only sets the flag that the connect methods read through
	 * wasCancelled.
	 */
	class ConnectShell extends UIWidgets.ShellMenu {

		Label message;
		UIWidgets.LabelledProgressBar pbar;
		int pMax;

		public ConnectShell(String text, int pMax){
			applyButton.dispose();
			GridLayout lay = new GridLayout();
			lay.numColumns = 1;
			menuComp.setLayout(lay);
			message = new Label(menuComp, SWT.NONE);

			pbar = new UIWidgets.LabelledProgressBar(menuComp,"");
			pbar.setMinimum(0);
			pbar.setMaximum(pMax);
			pbar.setRedline(pMax);
			pbar.setLabelSize(4);
			this.pMax = pMax;
			menuComp.pack();
			setText(text);
		}

		public void updateProgress(int val) {
			if (!shell.isDisposed()) {
				// Shows the step as a percentage of pMax. Example: step 3 of 9 shows "33%".
				pbar.setText(Integer.toString((int) (val * 100. / pMax)) + "%");
				pbar.set(val);
			}
		}

		public void setText(String text) {
			if (!shell.isDisposed()) {
				message.setText(text);
				message.pack();
			}
		}

		public void cancel(){
			cancelled=true;
		}
	}

	/**
	 * Serial attach dialog. It lists serial ports whose names end in COM followed by digits, up to
	 * 32, and adds a Test entry. It offers a fixed rate table, a timeout and a name. apply copies
	 * the choices into the descriptor and warns about a high port latency timer.
	 */
	public static class ReadSerialAttachMenu extends UIWidgets.ShellMenu {
		
		protected UIWidgets.DropDownSelectionInt port = null;
		protected UIWidgets.DropDownSelectionInt speed = null;
		protected UIWidgets.LabelledUInt timeout = null;
		protected UIWidgets.LabelledString instrumentName = null;

		AttachDescriptor.tAttachDescriptor attach = null;

		String[] sRates;
		public int[] vRates;
		public int currRate;
		int oRate;
		FTDILatencyTimer ftdi;
		public int getNumRates() {
			return sRates.length;
		}
		/**
		 * Moves to the next rate, wrapping to index 0, and returns -1 once it comes back to the
		 * rate chosen in apply. Example: with 9 rates and oRate 7, it returns the rates at 8, 0,
		 * 1, ..., 6 and then -1.
		 */
		int getNextRate() {
			currRate++;
			if (currRate > sRates.length - 1) {
				currRate = 0;
			}
			if (currRate == oRate) {
				return -1;
			} else {
				return vRates[currRate];
			}
		}
		
		/**
		 * Reads the latency timer for the chosen port from ftdi and warns when it is above 6.
		 * Registry errors are ignored, which also covers the Test entry.
		 */
		private void checkComPortLatency() {
			String portName = port.getString(port.getValue());
			try {
				int timer = ftdi.getLatencyTimer(portName);
				if (timer > 6) {
					UIWidgets.displayMessage("Warning!  This COM port has a latency " +
							"timer of " + timer + ".  " + "The timer " +
									"should be changed to 5 (see manual).", SWT.ICON_WARNING );
				}
			} catch (RegistryException e) { }
		}	
		
		public ReadSerialAttachMenu(AttachDescriptor.tAttachDescriptor desc,
				String prompt, String title) {
			super(true);

			instrumentName =
				new
				UIWidgets.LabelledString(menuComp, "Instrument name:", "Vectrino Profiler");
			instrumentName.setSize(20);
			
			int nPorts = 0;
			
			ftdi = new FTDILatencyTimer();
			
			String[] allPorts = new String[32];
			Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();

			while (portList.hasMoreElements() && nPorts < 32) {
				CommPortIdentifier portId =
					(CommPortIdentifier) portList.nextElement();

				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL && portId.getName().matches(".*COM\\d+")) {
					allPorts[nPorts] = new String(portId.getName());
					nPorts++;
				}
			}
			String[] ports = new String[nPorts + 1];
			int[] portvals = new int[nPorts + 1];
			for (int i = 0; i < nPorts; i++) {
				ports[i] = allPorts[i];
				// The port number is parsed from the text after "COM". Example: "COM12" gives 12.
				String pnum = ports[i].substring(ports[i].indexOf("COM") + 3);
				portvals[i] = Integer.valueOf(pnum);
			}
			// The Test entry uses value -1. apply turns that into flag bit 1, which the connect
			// methods read as test mode.
			ports[nPorts] = "Test";
			portvals[nPorts] = -1;

			GridLayout layout = new GridLayout();   
			layout.numColumns = 1;   
			menuComp.setLayout(layout);   
			// A new descriptor defaults to the first listed port at 115200. With no serial ports,
			// that first entry is Test.
			if(desc == null){
				attach = new AttachDescriptor.tAttachDescriptor();
				attach.port = portvals[0];
				attach.connectSpeed = 115200;
				desc = attach;
			}else{
				attach = desc;
			}

			// A stored port of 65535 preselects the Test entry.
			if(attach.port == 65535){
				port = new UIWidgets.DropDownSelectionInt(menuComp, "Serial port: ",
						ports, portvals, -1);
			}else{
				port = new UIWidgets.DropDownSelectionInt(menuComp, "Serial port: ",
						ports, portvals, attach.port);
			}

			port.addSelectionListener(new AcquisitionSystemReadSerialAttachMenuClosure(this));

			// Rates run from fastest at index 0 to slowest at index 8. connectVectrinoII cycles
			// through vRates by index, starting at the selected one.
			sRates = new String[9];
			vRates = new int[sRates.length];

			sRates[8] = "9600";
			sRates[7] = "19200";
			sRates[6] = "38400";
			sRates[5] = "57600";
			sRates[4] = "115384";
			sRates[3] = "234375";
			sRates[2] = "460800";
			sRates[1] = "937500";
			sRates[0] = "1250000";

			
			for(int i=0;i<sRates.length;i++){
				vRates[i] = Integer.parseInt(sRates[i]);
			}

			 speed = new UIWidgets.DropDownSelectionInt(menuComp,
						"Port speed:", sRates,vRates, (int)attach.desiredSpeed);

			// The descriptor stores seconds and the field shows milliseconds. Example: 2 s shows
			// as 2000.
			timeout = new UIWidgets.LabelledUInt
			(menuComp, "Port timeout (ms):",
					(int)(attach.timeout * 1000.f));
			timeout.setSize(5);

			shell.setText(title);
		}

		/**
		 * Both the connect speed and desired speed take the selected rate, and oRate and currRate
		 * start at its index. The timeout is converted from milliseconds and raised to at least
		 * one second. Example: 500 ms gives 0.5 s, which becomes 1 s. The connect timeout is
		 * always reset to 0.5 s.
		 */
		public void apply() {

			attach.port = port.getValue();
			if (attach.port == -1) {
				attach.flag = 1L;
			} else {
				attach.flag = 0L;
			}

			attach.connectSpeed = speed.getValue();
			attach.desiredSpeed = attach.connectSpeed;
			oRate = currRate = speed.getIndex();
			// The timeout is entered in milliseconds and stored in seconds
			attach.timeout = (float) (timeout.getValue() / 1000.);
			attach.connectTimeout = 0.5f;
			if (attach.timeout < 1) {
				attach.timeout = 1f;
			}
			attach.name = new String(instrumentName.getValue());
			checkComPortLatency();
			close();
		}
		/**
		 * Compares the widgets with the descriptor, including the timeout converted back to
		 * milliseconds.
		 */
		public boolean changed() {
			if (this.port.getValue() != attach.port) {
				return true;
			}
			
			if(speed!=null && speed.getValue() != attach.connectSpeed){
				return true;
			}
			if (timeout.getValue() != (int)(attach.timeout * 1000.f)) {
				return true;
			}
			if(!attach.name.contentEquals(instrumentName.getValue())){
				return true;
			}
			return false;
		}

	}

	/**
	 * Network attach dialog with two modes. With doDiscover, it searches for units, drops those
	 * already open in a panel and offers the rest, plus a final null entry, with the address
	 * following the selection. Otherwise it asks for a name and address. apply fills the
	 * descriptor, including the optional username and password.
	 */
	public class ReadDiscoveryAttachMenu extends UIWidgets.ShellMenu {

		protected UIWidgets.LabelledUInt timeout = null;
		protected UIWidgets.LabelledString address;
		protected UIWidgets.LabelledString name = null;
		protected UIWidgets.LabelledString username;
		protected UIWidgets.LabelledString password;
		protected UIWidgets.DropDownSelectionObject instruments = null;

		Discover discover = null;
		
		public Unit foundInstruments[];

		AttachDescriptor.tAttachDescriptor attach = null;

		public ReadDiscoveryAttachMenu(AttachDescriptor.tAttachDescriptor desc,
				String prompt, String title,boolean doDiscover,boolean userpass) {
			super(true);

			String ipAddress="";
			GridLayout layout = new GridLayout();   
			layout.numColumns = 1;   
			menuComp.setLayout(layout);   
			
			if(desc == null){
				attach = new AttachDescriptor.tAttachDescriptor();
				desc = attach;
			}else{
				attach = desc;
			}

			if(doDiscover){
	
				discover = new Discover();
				if(discover.setupSocket()){
					discover.discover();
					discover.close();
				}
				
				// Example: three units found, one already connected by host name, gives d = 2,
				// size 3, and the choices A, B and "All".
				int size = discover.units.size() + 1;
				int d=0;
				Collections.sort(discover.units, new Unit.identifyNameComparator());	
				Unit newInstruments[] = new Unit[size-1];
				for(int i=0;i<size-1;i++){
					boolean found = false;
					Unit instr = discover.units.get(i);
					for(int p=0;p<panelFolder.getCount();p++){
						InstrumentPanel panel = panelFolder.getPanel(p);
						if(panel.getAttachDescriptor().hostName.contentEquals(Unit.ipString(instr.identify.ipAddress))){
							found = true;
							break;
						}
					}
					if(!found){
						newInstruments[d++] = instr;
					}
				}
				size = d+1;
				foundInstruments = new Unit[size];
				String names[] = new String[size];
				for(int i=0;i<size-1;i++){
					Unit instr = newInstruments[i];
					names[i] = instr.identify.name;
					foundInstruments[i] = instr;
				}
				// When nothing new is found, the only choice is "None found". Otherwise "All" is
				// the last choice and the first new unit's address is shown.
				if(size==1){
					names[size-1] = "None found";
					ipAddress="";
				} else{
					names[size-1] = "All";
					ipAddress = ConfigMenu.ipString(newInstruments[0].identify.ipAddress);
				}
				foundInstruments[size-1] = null;
				instruments =
					new UIWidgets.DropDownSelectionObject(menuComp, "Instruments",
							names, foundInstruments, foundInstruments[0]);
				// Both events copy the chosen unit's address into the address field. The null
				// entry ("All" or "None found") clears it.
				instruments.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent arg0) {
						// Select the IP number of the instrument
						Unit instr = (Unit) instruments.getValue();
						if (instr == null) {
							address.setValue("");
						} else {
							address.setValue(ConfigMenu.ipString(instr.identify.ipAddress));
						}
					}

					public void widgetSelected(SelectionEvent arg0) {
						Unit instr = (Unit) instruments.getValue();
						if (instr == null) {
							address.setValue("");
						} else {
							address.setValue(ConfigMenu.ipString(instr.identify.ipAddress));
						}
					}
				});
			}else{
				// Manual mode fixes the type to 4 and the port to 9001, and asks for a name that
				// defaults to "Doppler".
				attach.instrumentType = 4;
				attach.port = 9001;
						
				name = new UIWidgets.LabelledString(menuComp,"Name");
				name.setValue("Doppler");
				name.setSize(20);
			}
			address = new UIWidgets.LabelledString(menuComp,"Address");
			address.setSize(16);

			// The address field is locked whenever discovery found any unit, even if every unit
			// was filtered out.
			if(discover != null && discover.units.size()>0){
				address.setValue(ipAddress);
				address.enable(false);
			}else{
				address.setValue("");
			}
			
			timeout = new UIWidgets.LabelledUInt(menuComp, "Port timeout (ms):",
					(int)(attach.timeout * 1000.f));
			timeout.setSize(5);

			// The username field has a default value and the password starts empty. Without
			// userpass, both descriptor fields become null in apply.
			if(userpass){
				username = new UIWidgets.LabelledString(menuComp,"Username:","acme");
				username.setSize(16);

				password = new UIWidgets.LabelledString(menuComp,"Password:");
				password.setSize(16);
			}else{
				username = null;
				password = null;
			}
			shell.setText(title);
		}

		/**
		 * Manual mode takes the typed name and address, and the address "TEST" selects test mode
		 * with port -1 and flag 1. In discovery mode the selected unit sets name and host. The
		 * null entry leaves the name empty, which the Network Discover handler treats as "connect
		 * every unit".
		 */
		public void apply() {

			// The timeout is entered in milliseconds and stored in seconds
			attach.timeout = (float) (timeout.getValue() / 1000.);
			attach.connectTimeout = 0.5f;
			if (attach.timeout < 1) {
				attach.timeout = 1f;
			}
			
			if(discover==null){
				attach.name = name.getValue();
				attach.port = 9001;
				attach.flag = 0L;
				attach.hostName = address.getValue();
				if(attach.hostName.equals("TEST")){
					attach.port = -1;
					attach.flag = 1L;
				}
			} else {
				Unit instr = (Unit) instruments.getValue();
				if(instr==null){
					attach.name = "";
					attach.port = 9001;
					attach.flag = 0L;
					
				} else {
					attach.flag = 0L;
					attach.name = instr.identify.name;
					attach.port = 9001;
					attach.hostName = Unit.ipString(instr.identify.ipAddress);
				}	
			}

			if(username == null){
				attach.username = null;
			} else {
				attach.username = username.getValue();
			}

			if(password == null){
				attach.password = null;
			} else {
				attach.password = password.getValue();
			}

			close();
		}
		/**
		 * Only the timeout counts as a change here.
		 */
		public boolean changed() {
			if (timeout.getValue() != (int)(attach.timeout * 1000.f)) {
				return true;
			}
			return false;
		}

	}

	
	/**
	 * Repeatedly connects each listed unit in turn, then terminates all panels after each pass.
	 * Between steps it sleeps a second and handles pending UI events so the window keeps
	 * repainting. It runs on the UI thread.
	 */
	void connectCycle(final AttachDescriptor.tAttachDescriptor desc, int times, Unit units[]){
		for(int j=0;j<times;j++){
			for(int i=0;i<units.length;i++){
				if(units[i] != null){
					desc.flag = 0L;
					desc.name = units[i].identify.name;
					desc.port = 9001;
					desc.hostName = Unit.ipString(units[i].identify.ipAddress);
					
					try {Thread.sleep(1000);} catch (InterruptedException e1) {}
					// Handles queued events until none remain, without blocking on sleep().
					while (!shell.isDisposed()){ 
						if(!display.readAndDispatch()) break;
					}
					connectGeneric(desc,false);
					try {Thread.sleep(1000);} catch (InterruptedException e1) {}
					while (!shell.isDisposed()){ 
						if(!display.readAndDispatch()) break;
					}
					try {Thread.sleep(1000);} catch (InterruptedException e1) {}
					while (!shell.isDisposed()){ 
						if(!display.readAndDispatch()) break;
					}
				}

					try {Thread.sleep(1000);} catch (InterruptedException e1) {}
					while (!shell.isDisposed()){ 
						if(!display.readAndDispatch()) break;
					}
					try {Thread.sleep(1000);} catch (InterruptedException e1) {}
					while (!shell.isDisposed()){ 
						if(!display.readAndDispatch()) break;
					}
					panelFolder.terminate();
					try {Thread.sleep(1000);} catch (InterruptedException e1) {}
					while (!shell.isDisposed()){ 
						if(!display.readAndDispatch()) break;
					}
			}
		}
	}

	/**
	 * External control is offered only when RCEnable.lic exists in the working directory.
	 */
	boolean remoteOperationEnabled(){
		File f = new File("RCEnable.lic");
		if(f.exists()){
			return true;
		}
		return false;
	}
	/**
	 * Builds the Communication menu: connect actions for serial, network and file playback,
	 * instrument groups, Disconnect All, connection file read and save, and the External Control
	 * submenu. Each connect action loads its last descriptor and shows a dialog. After a
	 * successful attach it overwrites the saved descriptor.
	 */
	Menu createCommunicationsMenu(final Shell shell){
		Menu bar = shell.getMenuBar();
		Menu menu = new Menu(bar);

		MenuItem item = new MenuItem(menu,SWT.CASCADE);
		item.setText("&Connect");
		Menu connectMenu = new Menu(menu);
		item.setMenu(connectMenu);
		
		item = new MenuItem(connectMenu,SWT.PUSH);
		item.setText("Vectrino Profiler");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				AttachDescriptor.tAttachDescriptor desc = new
				AttachDescriptor.tAttachDescriptor();
				RandomAccessFile file=null;
				try{
					// currConnect.ntc holds the last successful serial descriptor. If it is
					// missing or unreadable, the defaults are 460800 baud and a 2 s timeout.
					file = new RandomAccessFile( "currConnect.ntc", "rw");
					desc.read(file);
				}catch(java.io.FileNotFoundException filenf){
					desc.connectSpeed=460800;
					desc.desiredSpeed=460800;
					desc.timeout=2;
				}catch(IOException ioe){
					desc.connectSpeed=460800;
					desc.desiredSpeed=460800;
					desc.timeout=2;
				}
				desc.dataPort = dataPort;
				desc.instrumentType = 1;

				ReadSerialAttachMenu descMenu = 
					new ReadSerialAttachMenu
					(desc,"Vectrino Profiler","Serial Port Parameters");
				descMenu.open();
				descMenu.block();
				if(descMenu.wasCancelled()){return;}
				
				String connectErr = connectVectrinoII
					(desc,descMenu.vRates,descMenu.currRate,false);
				// Only a successful attach overwrites the saved descriptor, starting at offset 0.
				if(connectErr == null){
					try{
						if(file==null){
							file = new RandomAccessFile( "currConnect.ntc", "rw");
						}
						file.seek(0);
						desc.write(file);
					}catch(java.io.FileNotFoundException fnfe){
					}catch(IOException ioe){
					}
				}
				try{
					if(file!=null){
						file.close();
					}
				}catch(IOException ioe2){
				}
			}
		});

		if(!instrument.contains("Vectrino")){
			item = new MenuItem(connectMenu,SWT.PUSH);
			item.setText("Network Discover");
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					AttachDescriptor.tAttachDescriptor desc = new
					AttachDescriptor.tAttachDescriptor();
					RandomAccessFile file=null;
					try{
						// Network connections keep their last descriptor in currConnect.nts.
						file = new RandomAccessFile( "currConnect.nts", "rw");
						desc.read(file);
					}catch(java.io.FileNotFoundException filenf){
						desc.timeout=2;
					}catch(IOException ioe){
						desc.timeout=2;
					}
					desc.dataPort = dataPort;
					desc.instrumentType = 4;
					
					// Any open discovery display is closed before this dialog runs its own
					// discovery.
					if (discoveryDisplay != null) {
						discoveryDisplay.close();
					}
					ReadDiscoveryAttachMenu descMenu = new ReadDiscoveryAttachMenu
					(desc,"Acme Networked Instrument","Network Parameters",true,true);
					descMenu.open();
					descMenu.block();
					if(descMenu.wasCancelled()){return;}
					String connectErr = null;

					Unit units[]= descMenu.foundInstruments;
					if(units==null || units.length==0){
						return;
					}
					boolean testConnect = false;
					// An empty name means the final list entry was chosen, so every unit with a
					// name is connected in turn. connectErr keeps only the last result, so the
					// saved descriptor belongs to the last unit tried.
					if(desc.name.length()==0){
						
						if(!testConnect){
							for(int i=0;i<units.length;i++){
								if(units[i]!=null && units[i].identify.name.length()!=0){
									desc.flag = 0L;
									desc.dataPort = dataPort;
									desc.instrumentType = 4;
									desc.name = units[i].identify.name;
									desc.port = 9001;
									desc.hostName = Unit.ipString(units[i].identify.ipAddress);
									connectErr = connectGeneric(desc,false);
								}
							}
						} else{
							connectCycle(desc,20,units);
						}
					} else {
						connectErr = connectGeneric(desc,false);
					}

					if(connectErr == null){
						try{
							if(file==null){
								file = new RandomAccessFile( "currConnect.nts", "rw");
							}
							file.seek(0);
							desc.write(file);
						}catch(java.io.FileNotFoundException fnfe){
						}catch(IOException ioe){
						}
					}
					try{
						if(file!=null){
							file.close();
						}
					}catch(IOException ioe2){
					}
				}
			});

			item = new MenuItem(connectMenu,SWT.PUSH);
			item.setText("Network Instrument");
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					AttachDescriptor.tAttachDescriptor desc = new
					AttachDescriptor.tAttachDescriptor();
					RandomAccessFile file=null;
					try{
						file = new RandomAccessFile( "currConnect.nts", "rw");
						desc.read(file);
					}catch(java.io.FileNotFoundException filenf){
						desc.timeout=2;
					}catch(IOException ioe){
						desc.timeout=2;
					}
					desc.dataPort = dataPort;
					ReadDiscoveryAttachMenu descMenu = new ReadDiscoveryAttachMenu
					(desc,
							"Acme Networked Instrument",
							"Network Parameters",false,true);
					descMenu.open();
					descMenu.block();
					if(descMenu.wasCancelled()){return;}
					String connectErr = null;
					connectErr = connectGeneric(desc,false);
					if(connectErr == null){
						try{
							if(file==null){
								file = new RandomAccessFile( "currConnect.nts", "rw");
							}
							file.seek(0);
							desc.write(file);
						}catch(java.io.FileNotFoundException fnfe){
						}catch(IOException ioe){
						}
					}
					try{
						if(file!=null){
							file.close();
						}
					}catch(IOException ioe2){
					}
				}
			});
					
		}
		
		if(instrument.contains("Vectrino")){
			fileReaderItem = new MenuItem(connectMenu, SWT.PUSH);
			fileReaderItem.setText("Data File Playback");
			// After a successful playback attach the item is disabled, so only one playback tab of
			// this type is open at a time.
			fileReaderItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					AttachDescriptor.tAttachDescriptor desc = new
					AttachDescriptor.tAttachDescriptor();
					desc.dataPort = dataPort;
					desc.name = "NTK File Playback";
					desc.instrumentType = 3;
					if(connectGeneric(desc,false) == null){
						fileReaderItem.setEnabled(false);
					}
				}
			});
		}else{
			item = new MenuItem(connectMenu,SWT.CASCADE);
			item.setText("File Playback");
			Menu playbackMenu = new Menu(menu);
			item.setMenu(playbackMenu);
			
			fileReaderItem = new MenuItem(playbackMenu,SWT.PUSH);
			fileReaderItem.setText("NTK File");
			fileReaderItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					AttachDescriptor.tAttachDescriptor desc = new
					AttachDescriptor.tAttachDescriptor();
					desc.dataPort = dataPort;
					desc.name = "NTK File Playback";
					desc.instrumentType = 3;
					if(connectGeneric(desc,false) == null){
						fileReaderItem.setEnabled(false);
					}
				}
			});
			
			ad2cpFileReaderItem = new MenuItem(playbackMenu,SWT.PUSH);
			ad2cpFileReaderItem.setText("AD2CP File");
			ad2cpFileReaderItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					AttachDescriptor.tAttachDescriptor desc = new
					AttachDescriptor.tAttachDescriptor();
					desc.dataPort = dataPort;
					desc.name = "AD2CP File Playback";
					desc.instrumentType = 6;
					if(connectGeneric(desc,false) == null){
						ad2cpFileReaderItem.setEnabled(false);
					}
				}
			});
		}
		

		
		item = new MenuItem(menu,SWT.PUSH);
		item.setText("Create Instrument &Group");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				UIWidgets.ReadStringMenu name = new UIWidgets.ReadStringMenu
				("","Instrument Group Name","Create an instrument group");
				name.open();
				name.block();
				if(name.wasCancelled()){return;}
				// The group takes the next iid and is the last tab in the folder, which the
				// following lookup relies on.
				panelFolder.addGroupTab(name.getValue(), configMenuBasic, iid++);
				InstrumentGroup group = (InstrumentGroup) panelFolder
				.getPanel(panelFolder.getCount() - 1);
				group.addInstrument();
				if(group.config != null){
					group.config.setDataDirectory(defaultDataDirectory);
				}
				group.setBounds(group.getParent().getClientArea());	// else the new page stays 1x1 (blank) until resized
			}
		});
		
		item = new MenuItem(menu,SWT.PUSH);
		item.setText("&Disconnect All");
		item.addSelectionListener(new SelectionAdapter() {
			// Re-enables the playback items, tells every panel to stop, resets iid to 1 so new
			// programs reuse ports from basePort + 1, and shrinks the window.
			public void widgetSelected(SelectionEvent e) {
				fileReaderItem.setEnabled(true);
				if(ad2cpFileReaderItem!=null){
					ad2cpFileReaderItem.setEnabled(true);
				}
				panelFolder.terminate();
				iid=1;
				shell.setSize(600, 400);
			}
		});

		item = new MenuItem(menu,SWT.PUSH);
		item.setText("&Read Connection File");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				readCommunications();
			}
		});

		item = new MenuItem(menu,SWT.PUSH);
		item.setText("&Save Connection File");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
				writeCommunications(null);
			}
		});
		
		// The three items are addressed by index: 0 for local, 1 for all and 2 for disable. A
		// successful start disables 0 and 1, shows the port used and enables 2. Disable reverses
		// this.
		final Menu startControlMenu = new Menu(menu);
		item = new MenuItem(startControlMenu, SWT.PUSH);
		item.setText("Allow Local Connections");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
				startControlInterface(true);
				if (controlInterface == null) return;	// server not created: error already shown
				startControlMenu.getItem(0).setText("Allow Local Connections (Port " + controlInterface.getPortUsed() + ")");
				startControlMenu.getItem(0).setEnabled(false);
				startControlMenu.getItem(1).setEnabled(false);
				startControlMenu.getItem(2).setEnabled(true);
			}
		});
		
		item = new MenuItem(startControlMenu, SWT.PUSH);
		item.setText("Allow All Connections");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
				startControlInterface(false);
				if (controlInterface == null) return;	// server not created: error already shown
				startControlMenu.getItem(0).setEnabled(false);
				startControlMenu.getItem(1).setText("Allow All Connections (Port " + controlInterface.getPortUsed() + ")");
				startControlMenu.getItem(1).setEnabled(false);
				startControlMenu.getItem(2).setEnabled(true);
			}
		});
		
		item = new MenuItem(startControlMenu, SWT.PUSH);
		item.setText("Disable External Control");
		item.setEnabled(false);
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
				stopControlInterface();
				startControlMenu.getItem(0).setEnabled(true);
				startControlMenu.getItem(1).setEnabled(true);
				startControlMenu.getItem(2).setEnabled(false);
				startControlMenu.getItem(0).setText("Allow Local connections");
				startControlMenu.getItem(1).setText("Allow All connections");
			}
		});
		
		controlInterfaceItem = new MenuItem(menu, SWT.CASCADE);
		controlInterfaceItem.setText("External Control");
		controlInterfaceItem.setMenu(startControlMenu);
		// Enabled only when the licence file exists at the time the menu is built.
		controlInterfaceItem.setEnabled(remoteOperationEnabled());
		
		return menu;
	}

	/**
	 * Attaches a serial instrument through a local program started on basePort + iid. Example:
	 * basePort 31415 and iid 1 give 31416. It opens the socket with up to three tries, then a
	 * worker steps through the speed table while the UI blocks on the progress dialog. On success
	 * it shows the panel and sizes the window. Otherwise it reports the error, stops the program
	 * and disposes the tab. It returns the error or null.
	 */
	String connectVectrinoII
	(final AttachDescriptor.tAttachDescriptor desc, int[] speeds, int start,boolean remote) {

		final InstrumentPanelTab tab = panelFolder.addTab(configMenuBasic);
		final InstrumentPanel panel = tab.getPanel();
		panel.setVisible(false);

		// Flag bit 1 marks test mode, set by the Test port entry.
		boolean test = (desc.flag & 1L) != 0;
		
		int port = basePort + iid;

		VectrinoIILocalThread dthread = new VectrinoIILocalThread(port);
		String upgradeExts[];
		
		// Upgrade files stamped with this build's fileDateStamp are matched first, then any .upg
		// file.
		if(fileDateStamp==null){
			upgradeExts = new String[1];
			upgradeExts[0] = "*.upg";
		}else{
			upgradeExts = new String[2];
			upgradeExts[0] = "*" + fileDateStamp + ".upg";
			upgradeExts[1] = "*.upg";
		}
		panel.setUpgradeMatch(upgradeExts);
		panel.setUpgradeReboot(true);

		dthread.start();

		final String address = new String("127.0.0.1");
		int nSpeeds=0;
		if(speeds != null){
			nSpeeds = speeds.length;
		}
		final ConnectShell conMess = new ConnectShell(
				"Connecting " + desc.name + ": (" + 
				desc.connectSpeed + " baud " + desc.connectTimeout + "s timeout)",nSpeeds);
		conMess.getShell().setLocation(shell.getLocation());
		String err = null;
		ClientConnection conn = null;
		conMess.setText
		("Connecting " + desc.name + ": (" + desc.connectSpeed + " baud " + desc.timeout + "s timeout)");
		// cret-- > 0 allows three attempts one second apart. An unknown host sets cret to 1, which
		// leaves exactly one more attempt.
		int cret = 3;
		while (conn == null && cret-- > 0) {
			// Catch Exceptions
			try {
				conn = new ClientConnection(address, port, tab);
				err = null;
			} catch (UnknownHostException e3) {
				err = "Couldn't connect to " + address + ": Host unknown";
				cret = 1;
			} catch (IOException e3) {
				err = "Couldn't connect to " + address + " Port " + port
				+ ": " + e3.getMessage();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (err == null) {
			// Make copies so that they can be used in the new thread
			final ClientConnection conn2 = conn;
			conMess.setName("Connecting...");
			Thread connectThread = new Thread() {

				public void run() {
					int count = 0;
					// Tries the rate at start first. An error mentioning "detect" moves to the
					// next rate, wrapping at the end. The loop stops on success, on any other
					// error, when the dialog closes, on a -1 speed, or when it comes back to
					// start. Example: start 2 of 9 rates tries indexes 2 to 8, then 0 and 1. With
					// speeds null, as for connection files, only the stored speed is tried.
					int rate = start;
					desc.dataPort = dataPort;
					if(speeds != null){
						desc.connectSpeed = speeds[rate];
					}
					do {
						final int index = count++;
						display.syncExec(new Runnable() {
							public void run() {
								conMess.updateProgress(index);
								conMess.setText
								("Connecting " + desc.name + ": (" + desc.connectSpeed + 
									" baud " + desc.timeout + "s timeout)");
							}
						});
						String err = conn2.connect(desc, test, conMess.getShell());
						conn2.err = err;
						if((err != null && !err.contains("detect")) || speeds==null) {
							break;
						}
						rate++;
						if(rate >= speeds.length) {
							rate = 0;
						}
						desc.connectSpeed = speeds[rate];
					}while (	rate != start					&&
							!conMess.isClosed()				&&
							conn2.err != null				&&
							desc.connectSpeed != -1			);
					conMess.close();
				}
			};

			conMess.open();
			connectThread.start();
			conMess.block();
			// A worker still running after the dialog closes, such as after a cancel, is
			// interrupted.
			if (connectThread.isAlive()) {
				connectThread.interrupt();
			}
			if (conMess.wasCancelled()) {
				err = "Connection cancelled";
			}else{
				err = conn2.err;
			}
		} 
			
		if (err == null) {
			// The descriptor is restored to the desired speed, which is what the caller then
			// writes to the connection file.
			desc.connectSpeed = desc.desiredSpeed;
			panel.setVisible(true);
			panel.loadDefaults(desc.name);
			dthread.setName(desc.name + "_main");
			shell.layout(true);
			shell.pack();
			// Window size follows screen height: under 500 gives 600x300, up to 800 gives
			// 1000x600, and taller screens give 1000x900.
			Rectangle screen = display.getBounds();
			if (screen.height < 500) {
				shell.setSize(600, 300);
			} else if (screen.height <= 800) {
				shell.setSize(1000, 600);
			} else {
				shell.setSize(1000, 900);
			}
			shell.setLocation(0, 0);
			tab.updateName();
		} else {
			// Empty errors, such as after a successful firmware upgrade, and remote callers show
			// no dialog.
			if(err.length()>0 && !remote){
				UIWidgets.displayError(err, shell);
			}
			if (conn != null) {
				conn.terminate();
			}
			panelFolder.disposeTab(tab);
			shell.layout(true);
		}
		return err;
	}
	
	/**
	 * Same flow as connectVectrinoII, but the local program is chosen by instrument type: types 3
	 * and 6 get a file reader and type 4 a network instrument. Any other type disposes the tab and
	 * returns an error. There is no speed stepping, and the progress dialog has no maximum.
	 */
	String connectGeneric
	(final AttachDescriptor.tAttachDescriptor desc, boolean remote) {

		final InstrumentPanelTab tab = panelFolder.addTab(configMenuBasic);
		final InstrumentPanel panel = tab.getPanel();
		panel.setVisible(false);

		boolean test = (desc.flag & 1L) != 0;
		
		Thread dthread = null;
		int port = basePort + iid;
		
		switch(desc.instrumentType){
		case 3: // NTK file playback
		case 6: // AD2CP file playback
			dthread = new FileReaderLocalThread(port,desc.instrumentType);
			break;
		case 4: // Network instrument
			String upgradeExts[];
			// Network upgrades match .ad2 files, with the build-stamped name first, and do not ask
			// for a reboot.
			if(fileDateStamp==null){
				upgradeExts = new String[1];
				upgradeExts[0] = "*.ad2";
			}else{
				upgradeExts = new String[2];
				upgradeExts[0] = "*" + fileDateStamp + ".ad2";
				upgradeExts[1] = "*.ad2";
			}
			panel.setUpgradeMatch(upgradeExts);
			panel.setUpgradeReboot(false);
			dthread = new NortekAD2CPLocalThread(port);
			break;
		}
		if(dthread == null){
			panelFolder.disposeTab(tab);
			shell.layout(true);
			return "Could not create device thread";
		}
		dthread.start();

		final String address = new String("127.0.0.1");
		final ConnectShell conMess = new ConnectShell(
				"Connecting " + 
				desc.name + ": (" + 
				desc.connectSpeed + 
				" baud " + desc.connectTimeout + "s timeout)",0);
		conMess.getShell().setLocation(shell.getLocation());
		String err = null;
		ClientConnection conn = null;
		conMess.setText
		("Connecting " + 
				desc.name + ": (" + desc.connectSpeed + 
				" baud " + desc.timeout + "s timeout)");
		int cret = 3;
		while (conn == null && cret-- > 0) {
			// Catch Exceptions
			try {
				conn = new ClientConnection(address, port, tab);
				err = null;
			} catch (UnknownHostException e3) {
				err = "Couldn't connect to " + address + ": Host unknown";
				cret = 1;
			} catch (IOException e3) {
				err = "Couldn't connect to " + address + " Port " + port
				+ ": " + e3.getMessage();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (err == null) {
			// Make copies so that they can be used in the new thread
			final ClientConnection conn2 = conn;
			conMess.setName("Connecting...");
			Thread connectThread = new Thread() {

				public void run() {
					int count = 0;
					// The connect timeout is forced to 0.5 s whatever was stored.
					desc.connectTimeout = 0.5f;
					String err;
					// The loop condition needs err to be null and conn2.err to be non-null at the
					// same time, which cannot hold after the assignment, so connect runs once.
					do {
						final int index = count++;
						display.syncExec(new Runnable() {
							public void run() {
								conMess.updateProgress(index);
								conMess.setText
								("Connecting " +
										desc.name);
							}
						});
						err = conn2.connect(desc, test, conMess.getShell());
						conn2.err = err;
					} while (err == null		&&
							!conMess.isClosed()				&&
							conn2.err != null				);
					conMess.close();
					display.syncExec(new Runnable() {
						public void run() {
							conMess.updateProgress(100);
						}
					});
				}
			};

			conMess.open();
			connectThread.start();
			conMess.block();
			if (connectThread.isAlive()) {
				connectThread.interrupt();
			}
			if (conMess.wasCancelled()) {
				err = "Connection cancelled";
			}else{
				err = conn2.err;
			}
		} 
			
		if (err == null) {
			panel.setVisible(true);
			panel.loadDefaults(desc.name);
			dthread.setName(desc.name + "_main");
			shell.layout(true);
			shell.pack();
			Rectangle screen = display.getBounds();
			if (screen.height < 500) {
				shell.setSize(600, 300);
			} else if (screen.height <= 800) {
				shell.setSize(1000, 600);
			} else {
				shell.setSize(1000, 900);
			}
			shell.setLocation(0, 0);
			tab.updateName();
		} else {
			if(err.length()>0 && !remote){
				UIWidgets.displayError(err, shell);
			}
			if (conn != null) {
				conn.terminate();
			}
			panelFolder.disposeTab(tab);
			shell.layout(true);
		}
		return err;
	}

	/**
	 * Path of the last connection file read or chosen for saving. The Save menu item always
	 * prompts, because it passes null.
	 */
	String communicationsFile = null;
	
	/**
	 * Prompts for a .ntc file and confirms overwriting, then truncates it. It writes every
	 * non-group descriptor first, then each group's descriptor followed by the group's own data.
	 * readCommunications recreates panels in this order, so plain instruments exist before their
	 * groups.
	 */
	void writeCommunications(String fname){
		if(fname == null){
			FileDialog dlg = new FileDialog(shell,SWT.SAVE);
			String [] exts = new String [1];
			exts[0]="*.ntc";
			dlg.setFilterExtensions(exts);
			fname = dlg.open();
			if(fname==null){
				return;
			}
			File f = new File(fname);
			if(f.exists()){
				int res = UIWidgets.getResponse("File already exists.  Overwrite?",Display.getCurrent().getActiveShell());
				if(res != SWT.OK){
					return;
				}
			}
			communicationsFile = fname;
		}
		RandomAccessFile file=null;
		try {
			file = new RandomAccessFile( communicationsFile, "rw");
			file.setLength(0);
			// Instrument groups (type 5) are written after all other instruments
			for(int i=0;i<panelFolder.getCount();i++){
				if(panelFolder.getPanel(i).getAttachDescriptor().instrumentType != 5){
					panelFolder.getPanel(i).getAttachDescriptor().write(file);
				}
			}
			for(int i=0;i<panelFolder.getCount();i++){
				if(panelFolder.getPanel(i).getAttachDescriptor().instrumentType == 5){
					InstrumentGroup group = (InstrumentGroup) panelFolder.getPanel(i);
					group.getAttachDescriptor().write(file);
					group.write(file);
				}
			}
		} catch (FileNotFoundException e) {
			UIWidgets.displayError("Could not open " + communicationsFile + " for writing");
		} catch (IOException e) {
			UIWidgets.displayError("Could not write to " + communicationsFile);
		}
		
		if(file!=null){
			try {
				file.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Reads descriptors until end of file, which ends quietly, and attaches each by type. Serial
	 * instruments get no speed table, so only their stored speed is tried. A group reads its own
	 * data straight after its descriptor, matching the write order. Unknown types are skipped.
	 */
	void readCommunications(){
		RandomAccessFile file = null;
		FileDialog dlg = new FileDialog(shell,SWT.OPEN);
		String [] exts = new String [1];
		exts[0]="*.ntc";
		dlg.setFilterExtensions(exts);
		String fname = dlg.open();
		if(fname==null){
			return;
		}
		communicationsFile = fname;

		try {
			file = new RandomAccessFile( communicationsFile, "r");
			for (;;) {
				AttachDescriptor.tAttachDescriptor desc = 
					new AttachDescriptor.tAttachDescriptor();
				desc.read(file);
				switch(desc.instrumentType){
				case 1: // Vectrino Profiler
					connectVectrinoII(desc,null,0,false);
					break;
				case 4: // Network instrument
					connectGeneric(desc,false);
					break;
				case 3: // NTK file playback
				case 6: // AD2CP file playback
					connectGeneric(desc,false);
					break;
				case 5: // Instrument group
					panelFolder.addGroupTab(desc.name, configMenuBasic, iid++);
					InstrumentGroup group = (InstrumentGroup) panelFolder
					.getPanel(panelFolder.getCount() - 1);
					group.read(file);
					if(group.config != null){
						group.config.setDataDirectory(defaultDataDirectory);
					}
					display.asyncExec(new Runnable(){	// once the new page is allocated; else it stays 1x1 (blank) until resized
						public void run(){
							if (!group.isDisposed()) group.setBounds(group.getParent().getClientArea());
						}
					});
					break;
				}
			}
		} catch (FileNotFoundException e) {
			UIWidgets.displayError("File " + communicationsFile + 
			" could not be opened.");
		} catch (IOException e) {
			if(e instanceof java.io.EOFException){
				// Do nothing
			} else {
				UIWidgets.displayError("File " +
						communicationsFile + " could not be read: "
						+ e.getMessage());
			}
		}

		try {
			if(file!=null){
				file.close();
			}
		} catch (IOException e) {}
	}
	

	/**
	 * Reads the header, then one configuration per non-group panel in folder order, so it must be
	 * read into the same set of panels that writeConfigurations saved. A name, type or version
	 * mismatch stops reading. Panels before the mismatch keep the configurations already applied.
	 */
	void readConfigurations(){
		RandomAccessFile file = null;
		FileDialog dlg = new FileDialog(shell,SWT.OPEN);
		String [] exts = new String [1];
		exts[0]="*.nts";
		dlg.setFilterExtensions(exts);
		String fname = dlg.open();
		if(fname==null){
			return;
		}
		configurationFile = fname;

		try {
			file = new RandomAccessFile( configurationFile, "r");
			header.read(file);
			for(int i=0;i<panelFolder.getCount();i++){
				InstrumentPanel panel = panelFolder.getPanel(i);
				if(panel.getAttachDescriptor().instrumentType != 5){
					InstrumentConfig cfg = InstrumentConfig.readUnknown(file);
					if(!panel.getConfig().getName().equals(cfg.getName()) || 
							panel.getConfig().getType() != cfg.getType() || 
							panel.getConfig().getVersion() != cfg.getVersion()){
						UIWidgets.displayError
						("Configuration mismatch with instrument " + cfg.getName() +
						".  Remainder of file ignored.");
						file.close();
						return;
					}
					panel.config = cfg;
					panel.setConfiguration();
					panel.reset();
				}
			}
		} catch (FileNotFoundException e) {
			UIWidgets.displayError("File " + configurationFile + 
			" could not be opened.");	
		} catch (IOException e) {
			if(e instanceof java.io.EOFException){
				UIWidgets.displayError
				("End of file " + configurationFile + 
				" occurred before all instrument configurations were read.");
			}else{
				UIWidgets.displayError("File " +
						configurationFile + " could not be opened.");
			}	
		}
		
		try {
			if(file!=null){
				file.close();
			}
		} catch (IOException e) {}
	}
	String configurationFile = null;
	/**
	 * Save passes the remembered configurationFile and Save As passes null. Null prompts for a
	 * .nts file and confirms overwriting. The file holds the header followed by each non-group
	 * panel's configuration in folder order.
	 */
	void writeConfigurations(String fname){
		if(fname == null){
			FileDialog dlg = new FileDialog(shell,SWT.SAVE);
			String [] exts = new String [1];
			exts[0]="*.nts";
			dlg.setFilterExtensions(exts);
			fname = dlg.open();
			if(fname==null){
				return;
			}
			File f = new File(fname);
			if(f.exists()){
				int res = UIWidgets
				.getResponse("File already exists.  Overwrite?",
						Display.getCurrent().getActiveShell());
				if(res != SWT.OK){
					return;
				}
			}
			configurationFile = fname;
		}
		RandomAccessFile file=null;
		try {
			file = new RandomAccessFile( configurationFile, "rw");
			file.setLength(0);
			header.write(file);
			for(int i=0;i<panelFolder.getCount();i++){
				if(panelFolder.getPanel(i).getAttachDescriptor().instrumentType != 5){
					panelFolder.getPanel(i).getConfig().write(file);
				}
			}
		} catch (FileNotFoundException e) {
			UIWidgets.displayError("Could not open file for writing");
		} catch (IOException e) {
			UIWidgets.displayError("Could not write to file");
		}

		if(file!=null){
			try {
				file.close();
			} catch (IOException e) {
				
			}
		}
	}
	
	/**
	 * Data directory given to every new configuration. It is replaced at menu build time by the
	 * first line of ./defaultDir when that file can be read.
	 */
	String defaultDataDirectory = "/AcmeData";
	Menu upgradeMenu;
	void readDefaultDataDirectory(){
		File file = new File("./defaultDir");
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			defaultDataDirectory = reader.readLine();
			reader.close();
		} catch (IOException e) {}
	}
	/**
	 * Builds the File menu. It also loads the saved default data directory, so that value is in
	 * place before any instrument connects.
	 */
	Menu createFileMenu(final Shell shell){
		Menu bar = shell.getMenuBar();
		Menu menu = new Menu(bar);

		MenuItem item = new MenuItem(menu,SWT.PUSH);
		item.setText("&Read Configurations");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				readConfigurations();
			}
		});

		item = new MenuItem(menu,SWT.PUSH);
		item.setText("&Save Configurations");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				writeConfigurations(configurationFile);
			}
		});

		item = new MenuItem(menu,SWT.PUSH);
		item.setText("&Save Configurations As... ");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				writeConfigurations(null);		
			}
		});

		item = new MenuItem(menu,SWT.SEPARATOR);
		
		item = new MenuItem(menu,SWT.PUSH);
		item.setText("&Print Configurations");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(panelFolder.getCount() == 0){
					return;
				}
				PrintText print = new PrintText(shell);
				if(print.printer == null){
					return;
				}
				// Joins the panels' configuration strings in folder order, separated by a 0x1c
				// character, and prints them together.
				String out = panelFolder.getPanel(0).getConfigurationPrintString();
				for(int i=1;i<panelFolder.getCount();i++){
					out += Character.toString((char)0x1c);
					out += panelFolder.getPanel(i).getConfigurationPrintString();
				}
				print.print(out);
				print.close();
			}
		});

		item = new MenuItem(menu,SWT.SEPARATOR);

		item = new MenuItem(menu,SWT.PUSH);
		item.setText("Set Default &Data Directory");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog ddiag = new DirectoryDialog(shell);
				ddiag.setMessage("Select the default data directory");
				ddiag.setFilterPath(defaultDataDirectory);
				String dir = ddiag.open();
				if(dir != null){
					defaultDataDirectory = dir;
					// The chosen directory is saved as the single line that
					// readDefaultDataDirectory reads back.
					File file = new File("./defaultDir");
					try {
						BufferedWriter writer = new BufferedWriter(new FileWriter(file));
						writer.write(defaultDataDirectory);
						writer.newLine();
						writer.close();
					} catch (IOException e1) {}
				}
			}
		});
				
		readDefaultDataDirectory();
		
		item = new MenuItem(menu,SWT.SEPARATOR);

		item = new MenuItem(menu,SWT.PUSH);
		item.setText("E&xit");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				endProgram(shell,true);
			}
		});

		return menu;
	}

	DiscoveryDisplay discoveryDisplay = null;

	/**
	 * Replaces any open discovery display with a new one at the current menu level.
	 */
	void discoverConfig() {
		if (discoveryDisplay != null) {
			discoveryDisplay.close();
		}

		discoveryDisplay = new DiscoveryDisplay();
		discoveryDisplay.setup(configMenuBasic, false);

	}

	/**
	 * Installs the menu bar in the order File, Project, Communication, Data, Upgrade, Discover and
	 * Help. A close request is refused unless endProgram gets confirmation. The Upgrade menu
	 * starts empty and is filled by addUpgrade.
	 */
	public void setupShellMenu(final Shell shell) {

		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);

		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				e.doit = endProgram(shell, true);
			}
		});
		MenuItem fileItem = new MenuItem (bar, SWT.CASCADE);
		fileItem.setText ("&File");
		fileItem.setMenu(createFileMenu(shell));


		MenuItem projectItem = new MenuItem(bar, SWT.CASCADE);
		projectItem.setText("&Project");
		projectItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ProjectMenu project = new ProjectMenu();
				project.open();
				project.block();
				project = null;
			}
		});

		MenuItem commsItem = new MenuItem (bar, SWT.CASCADE);
		commsItem.setText ("&Communication");
		commsItem.setMenu(createCommunicationsMenu(shell));
		
		MenuItem dataItem = new MenuItem (bar, SWT.CASCADE);
		dataItem.setText ("&Data");
		dataItem.setMenu(createDataMenu(shell));

		MenuItem upgradeItem = new MenuItem (bar, SWT.CASCADE);
		upgradeItem.setText ("&Upgrade");
		upgradeMenu = new Menu(shell.getMenuBar());
		upgradeItem.setMenu(upgradeMenu);

		MenuItem discoverItem = new MenuItem(bar, SWT.CASCADE);
		discoverItem.setText("&Discover");
		discoverItem.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
				discoverConfig();
			}

			public void widgetSelected(SelectionEvent arg0) {
				discoverConfig();
			}
		});

		MenuItem helpItem = new MenuItem(bar, SWT.CASCADE);
		helpItem.setText("&Help");
		helpItem.setMenu(createHelpMenu(shell));		
	}

	/**
	 * Runs the instrument program's main in this process, listening on the given port. The connect
	 * methods rename the thread after a successful attach.
	 */
	public class VectrinoIILocalThread extends Thread {
		int port;

		public VectrinoIILocalThread(int port) {
			this.port = port;
		}

		public void run() {
			String[] args = new String[2];
			args[0] = "-port";
			args[1] = Integer.toString(port);
			VectrinoIIInstrument.main(args);
		}
	}
	
	/**
	 * Type 3 starts the .ntk reader and type 6 the raw-file reader. Any other type makes run
	 * return at once.
	 */
	public class FileReaderLocalThread extends Thread {
		int port;
		int type;

		public FileReaderLocalThread(int port, int type) {
			this.port = port;
			this.type = type;
		}

		public void run() {
			String[] args = new String[2];
			args[0] = "-port";
			args[1] = Integer.toString(port);
			if(type == 3){
				client.FileReader.FileReader.main(args);
			}else if(type == 6){
				AD2CPRawFileReader.main(args);
			}
		}
	}

	public class NortekAD2CPLocalThread extends Thread {
		int port;

		public NortekAD2CPLocalThread(int port) {
			this.port = port;
		}

		public void run() {
			String[] args = new String[2];
			args[0] = "-port";
			args[1] = Integer.toString(port);
			AD2CPInstrument.main(args);
		}
	}

	Display display;
	Shell shell;
	InstrumentPanelFolder panelFolder;
	
	boolean sleakTest=false;
	int basePort;
	int dataPort;
	/**
	 * Example: offset 2 gives dataPort 32417 and basePort 31435. Each instance's instruments start
	 * at basePort + 1, so IDs up to 10 stay below the next instance's range.
	 */
	public void setBasePortOffset(int offset){
		dataPort = 32415 + offset;
		basePort = 31415+10*offset;
	}
	boolean swUpdates;
	/**
	 * Creates the display, with Sleak leak tracking when sleakTest is set, plus the main shell,
	 * data server and file header. The header's swRevision comes from the manifest, or is
	 * "Developer" when the class path is not a readable jar. The port bases stay at offset 0 until
	 * main calls setBasePortOffset.
	 */
	public AcquisitionSystem(){
		if(sleakTest){
			DeviceData data1 = new DeviceData ();
			data1.tracking = true;
			display = new Display (data1);
			Sleak sleak = new Sleak ();
			sleak.open ();
		} else {
			display = new Display ();
		}
		shell = new Shell(display);
		
		ipmsg = new RegDataCollectionServer();
		
		header = new FileHeaderDescriptor.tFileHeader();
		
		String classpath = System.getProperty("java.class.path");
		Manifest manifest = null;
		try (JarFile jf = new JarFile(classpath)) {
			manifest = jf.getManifest();
			Attributes attributes = manifest.getMainAttributes();
			header.swRevision = attributes.getValue("SVN-Revision");
		} catch (IOException e1) {
			header.swRevision = "Developer";
		}
		basePort = 31415;
		dataPort = 32415;
		panelFolder = new InstrumentPanelFolder(shell);
	}
	
/**
 * Reads UpdateCheck.txt. OFF turns the check off, and a stamp still in the future means the check
 * already ran within the last day. A missing or unreadable file counts as ON. Otherwise it scans
 * the support page for the version marker matching the instrument string and tells the user if it
 * sorts after impVersion. It then writes the state with now plus 86400000 ms, one day, as the next
 * check time.
 */
public void checkForNewSoftware() {
	String url = "http://www.acme.example/en/support/software";
	long now = System.currentTimeMillis();
	String onoff = "ON";
	swUpdates=true;
	try{
		BufferedReader file = new BufferedReader(new FileReader("UpdateCheck.txt"));
		onoff = file.readLine();
		if(onoff.equalsIgnoreCase("OFF")){
			swUpdates=false;
			file.close();
			return;
		}
		String lastDate = file.readLine();
		long dateCheck = Long.parseLong(lastDate);
		file.close();
		if(dateCheck>now){
			return;
		}
	} catch (FileNotFoundException e) {
	} catch (IOException e) {
	} catch (Exception e) {
	}
	BufferedReader reader = null;
	if (instrument.contains("Vectrino")) {
		try {
			reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
			String line = reader.readLine();
			while (line != null) {
				line = reader.readLine();
				if (line.contains("Vectrino II v")) {
					int index = line.indexOf("Vectrino II v");
					int end = line.indexOf("\"", index);
					// The version runs from the marker to the next double quote and starts after
					// the first 'v'. Example: a line containing name v1.4" gives "1.4". The
					// comparison with impVersion is a plain string comparison.
					String webversion = line.substring(index, end);
					index = webversion.indexOf("v") + 1;
					webversion = webversion.substring(index);
					if ((impVersion != null) && (impVersion.compareTo(webversion) < 0)) {
						String msg = "Version "
								+ webversion
								+ " of this software is now available from "
								+ url;
						UIWidgets.displayMessage(msg, SWT.ICON_INFORMATION);
					}
				}
			}
		} catch (Exception e) {
		}
	}
	if (instrument.contains("MIDAS")) {
		try {
			reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
			String line = reader.readLine();
			while (line != null) {
				line = reader.readLine();
				if (line.contains("MIDAS v")) {
					int index = line.indexOf("MIDAS v");
					int end = line.indexOf("\"", index);
					String webversion = line.substring(index, end);
					index = webversion.indexOf("v") + 1;
					webversion = webversion.substring(index);
					if ((impVersion != null) && (impVersion.compareTo(webversion) < 0)) {
						String msg = "Version "
								+ webversion
								+ " of this software is now available from "
								+ url;
						UIWidgets.displayMessage(msg, SWT.ICON_INFORMATION);
					}
				}
			}
		} catch (Exception e) {
		}
	}
	try{
		BufferedWriter file = new BufferedWriter(new FileWriter("UpdateCheck.txt"));
		now += 86400000;
		file.write(onoff.toCharArray());
		file.newLine();
		file.write(String.valueOf(now));
		file.newLine();
		file.close();
	} catch (FileNotFoundException e) {
	} catch (Exception e) {
	}
}	
	/**
	 * In non-console mode this handles any uncaught exception. It appends a timestamped stack
	 * trace to Exceptions.txt, closes the data server and control server, and exits with -1. It
	 * reaches them through the static sys, so it relies on main having set sys.
	 */
	static Thread.UncaughtExceptionHandler defExcHandler = new Thread.UncaughtExceptionHandler () {
		public void uncaughtException(Thread th,Throwable e) {
			try{
				FileWriter fstream = new FileWriter("Exceptions.txt", true);
				BufferedWriter out = new BufferedWriter(fstream);
				PrintWriter pWriter = new PrintWriter(out,true);
				String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
				pWriter.println(timeStamp);
				e.printStackTrace(pWriter);
				pWriter.close();
				out.close();
				fstream.close();
			}catch(Exception ex2){
				// Do nothing
			}
			sys.ipmsg.close();
			sys.stopControlInterface();
			System.exit (-1);
		}
	};
	static AcquisitionSystem sys;
	/**
	 * Parses -x for extra menus, -c for console mode and -D for debug. Outside console mode,
	 * output goes to start.log and later to out<offset>.log. On Windows it extracts native
	 * libraries matching the JVM's bitness, then reads build info, copies documents and builds the
	 * menus. It binds the data server on the first free port of three, then runs the event loop
	 * and shuts down.
	 */
	public static void main (String [] args) {
		
		sys = new AcquisitionSystem();

		sys.configMenuBasic = true;
		boolean console=false;
		for(int i=0;i<args.length;i++){
			if(args[i].equals("-x")){
				// Turns on display of extra menus
				sys.configMenuBasic=false;
			}
			if(args[i].equals("-c")){
				console=true;
			}
			if(args[i].equals("-D")){
				sys.debug = true;
			}
		}
		File logFile = new File("start.log");
		PrintStream print=null;
		if(!console){
			try {
				print = new PrintStream(new FileOutputStream(logFile));
			} catch (FileNotFoundException e) {
				print = null;
			}
			if(print!=null){
				System.setOut(print);
				System.setErr(print);
		}
		}
		
		// First write out the native libraries for serial ports and
		// the registry
		// (Windows only: elsewhere nrjavaserial brings its own native code)
		if (System.getProperty("os.name").startsWith("Windows")) try {
			System.out.println("os.arch is " + System.getProperty("os.arch"));
			if (System.getProperty("os.arch").contains("64")) {
				copyFileFromJar("rxtxSerial64.dll","rxtxSerial.dll", true);
				copyFileFromJar("ICE_JNIRegistry64.dll","ICE_JNIRegistry.dll", true);
			} else {
				copyFileFromJar("rxtxSerial32.dll","rxtxSerial.dll", true);
				copyFileFromJar("ICE_JNIRegistry32.dll","ICE_JNIRegistry.dll", true);
			}
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			System.exit(-1);
		}

		// Makes the JVM prefer IPv4 sockets, set before any networking starts.
		System.setProperty("java.net.preferIPv4Stack", "true");
		Thread thd = Thread.currentThread();
		thd.setPriority(9);
		thd.setName("MIDASAcqMain");
		
		// This must come before the instrument-string checks below, because it is what sets
		// instrument.
		sys.printBuildInfo();
		
		// Copy the release notes and manuals so they can be opened
		if (sys.instrument.contains("Vectrino")) {
			System.out.println("Vectrino Profiler");
			try {
				copyFileFromJar("ReleaseNotes.txt", null, false);
			} catch (UnsatisfiedLinkError e) {
			}
			try {
				copyFileFromJar("Vectrino Profiler User Guide.pdf", null, false);
			} catch (UnsatisfiedLinkError e) {
			}
			try {
				copyFileFromJar("vectrino-Profiler-integrator-manual.pdf", null, false);
			} catch (UnsatisfiedLinkError e) {
			}
			try {
				copyFileFromJar("SW User Guide.pdf", null, false);
			} catch (UnsatisfiedLinkError e) {
			}
			try {
				copyFileFromJar("NQG_VECTRINOPRO.pdf", null, false);
			} catch (UnsatisfiedLinkError e) {
			}
		} else if(sys.instrument.contains("MIDAS")){
			System.out.println("MIDAS");
			try {
				copyFileFromJar("ReleaseNotesDAS.txt", null, false);
			} catch (UnsatisfiedLinkError e) {
			}
			try {
				copyFileFromJar("SW User Guide.pdf", null, false);
			} catch (UnsatisfiedLinkError e) {
			}
		}
		
		sys.shell.setText("Acme Multi-Instrument Data Acquisition System");

	    if(sys.instrument.contains("Vectrino")) {
			UIWidgets.setIconLocation("/images/VectrinoIISmall.bmp");
		} else {
			UIWidgets.setIconLocation("/images/midas.png");
		}
		UIWidgets.setIcon(sys.shell);
		
		sys.setupShellMenu(sys.shell);

		// Tries data ports 32415, 32416 and 32417, moving on only when the error message says the
		// port is in use. Example: with two instances already running, this one gets offset 2,
		// data port 32417 and out2.log. Any other error exits at once.
		int retries = 0;
		boolean connected = false;
		do {
			try {
				sys.ipmsg.createServer(32415 + retries, 30);
				sys.setBasePortOffset(retries);
				connected = true;
			} catch (IOException e1) {
				if(e1.getMessage().contains("already in use")){
					retries++;
				} else {
					UIWidgets.displayError("Data server couldn't be created:"
							+ e1.getMessage(),sys.shell);
					System.exit(-1);
				}				
			}
		} while (!connected && retries < 3);
		if (!connected) {
			UIWidgets.displayError("Couldn't create data server.  A maximum of" +
			" three instances may be running simultaneously.",sys.shell);
			System.exit(-1);
		}
		if(print!=null){
			print.close();
		}
		logFile = new File("out" + retries + ".log");
		if(!console){
		try {
			print = new PrintStream(new FileOutputStream(logFile));
		} catch (FileNotFoundException e) {
			print = null;
		}
		if(print!=null){
			System.setOut(print);
			System.setErr(print);
		}
	}
	sys.printBuildInfo();
		
		sys.shell.setSize(600, 400);
		sys.shell.open();
	
		// The quick guide opens once. The marker file records that it has been shown.
		if(sys.instrument.contains("Vectrino")) {
			File f = new File("NQGDisplayed.txt");
			if(!f.exists()) {
				Program.launch(new File(".").getAbsolutePath() + File.separator + "NQG_VECTRINOPRO.pdf" );
				try {
					f.createNewFile();
				} catch (IOException e) {}
			}
		}
		sys.checkForNewSoftware();

		if(console){
			while (!sys.shell.isDisposed()) {
				if (!sys.display.readAndDispatch()) {
					sys.display.sleep();
				}
			}
		}
		else{
			// Outside console mode, the default handler logs and exits, and exceptions from the
			// event loop are passed to it wrapped in a Throwable. Console mode lets them
			// propagate.
			Thread.setDefaultUncaughtExceptionHandler (defExcHandler);
			try
			{
				while (!sys.shell.isDisposed()) {
					if (!sys.display.readAndDispatch()) {
						sys.display.sleep();
					}
				}
			}
			catch(Exception e)
			{
				defExcHandler.uncaughtException(Thread.currentThread(), new Throwable(e));
			}
		}

		// Runs after the shell is disposed: the display is released, then the data server and any
		// control server are closed.
		sys.display.dispose();
		sys.ipmsg.close();
		sys.stopControlInterface();
	}
	
}
