/*
 * Runs an SWT desktop viewer for data files read through FileIO: it shows a file's header, plots
 * its sets one at a time, draws its first channel as an image, and exports channels to a MATLAB
 * .mat file. main creates the shell, then MainScreen (header fields, cool bar and plot area), then
 * the menu bar, and runs the event loop until the shell is disposed. Opening a file closes any
 * image and plot windows from the previous file, reads set 0, builds a SetPlot and enables the
 * menus. Display > Plot adds Time, First Set and Next menu items; these share currentSet and
 * re-read that set before redrawing the plot.
 */
import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDoubleRef;
import com.jmatio.types.MLSingleRef;

import data.ChannelData;
import data.DataArray;
import data.FileHeaderDescriptor;
import data.FileIO;
import data.tTime;

import image.DataArrayImageElement;
import image.DataImage24bpp;
import image.ImageComposite;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import menus.ImageMenu;
import menus.InstrumentConfigurationMenu;
import menus.ReadFileMenu;
import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import viewer.SetPlot;

public class Viewer
{
   Shell shell;
   Composite plotComp;
   StyledText text;
   FileDialog fileDialog;
   /**
    * Replaced by a new FileIO on every open attempt, and null until the first one.
    */
   FileIO file;
   /**
    * Created only after set 0 of a file has been read, so plot actions depend on a successful
    * open.
    */
   SetPlot plotter;
   String fileName;
   /**
    * Directory plus "/" plus file name; exportFile derives the .mat path from it.
    */
   String fqFileName;
   MainScreen mainScreen;
   org.eclipse.swt.widgets.CoolBar plotCoolBar;
   MenuItem readFileItem;
   MenuItem exportFileItem;
   MenuItem openImageItem;
   MenuItem plotItem;
   MenuItem instrumentItem;
   Menu shellBar;
   /**
    * Remembered so the next file dialog starts in the folder last used.
    */
   String lastDirectory;
   ImageMenu imageMenu;
   DataImage24bpp dataImage;
   /**
    * Time, First Set and Next are created by openPlot and disposed by closePlot.
    */
   MenuItem timeItem;
   MenuItem previousItem;
   MenuItem nextItem;
   /**
    * True only while those three menu items exist, so closePlot disposes them just once.
    */
   boolean opened;
   
   
   
    /**
     * Runs the read dialog and waits for it; openImage reads file.fileData, so Image is enabled
     * only when that dialog was not cancelled.
     */
    public void readFile()
    {
       ReadFileMenu readMenu = new ReadFileMenu(file,true,false);
       readMenu.open();
       readMenu.block();
       if(readMenu.wasCancelled())
       {
          openImageItem.setEnabled(false);
       }
       else
          openImageItem.setEnabled(true);
   }
   
   /**
    * Read and Export start disabled, and openFile enables them after a successful open; SWT.MOD1
    * maps to Ctrl, or Command on macOS.
    */
   Menu createFileMenu()
   {
      Menu bar = shell.getMenuBar();
      Menu menu = new Menu(bar);
      MenuItem item = new MenuItem(menu,SWT.PUSH);
      item.setText("&Open...\tCtrl+O");
      item.setAccelerator(SWT.MOD1 + 'O');
      item.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent event) { openFile(); }
      });
      item = new MenuItem(menu,SWT.PUSH);
      item.setText("&Read...\tCtrl+R");
      item.setAccelerator(SWT.MOD1 + 'R');
      item.setEnabled(false);
      item.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent event) { readFile(); }
      });
      readFileItem = item;
      item = new MenuItem(menu,SWT.PUSH);
      item.setText("&Export\tCtrl+P");
      item.setAccelerator(SWT.MOD1 + 'P');
      item.setEnabled(false);
      item.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent event) { exportFile(); }
      });
      exportFileItem = item;
      item = new MenuItem(menu,SWT.PUSH);
      item.setText("E&xit");
      item.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e) { menuFileExit(); }
      });
      return menu;
   }
   
   /**
    * Image stays disabled until readFile finishes without a cancel.
    */
   Menu createDisplayMenu()
   {
      Menu bar = shell.getMenuBar();
      Menu menu = new Menu(bar);
      MenuItem item = new MenuItem(menu,SWT.PUSH);
      item.setText("P&lot");
      item.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent event) { openPlot(); }         
      });
      item = new MenuItem(menu,SWT.PUSH);
      item.setText("I&mage");
      item.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e) { openImage(); }
      });
      item.setEnabled(false);
      openImageItem = item;
      return menu;
   }
   
   /**
    * Export the current file and channels to .mat format
    */
   void exportFile()
   {
      // fileData is cleared and read again before the channels are collected from frame list 0.
      file.fileData.dispose();
      file.fileData.read(-1,true,1);
      ArrayList<MLArray> list = new ArrayList<MLArray>();
      FileIO.FileData.FrameArray fa = null;
      // Each channel of each frame becomes one numeric array, single precision when dataFloat is
      // set and double otherwise, plus a char array of its comment; spaces are stripped, so "Air
      // Temp" gives "AirTemp" and "AirTempComment".
      for(int f=0;f<file.fileData.frameList[0].size();f++)
      {
         fa = file.fileData.frameList[0].get(f);
         
         for(int i=0;i<fa.setData.input.size();i++)
         {
            ChannelData channel = fa.setData.input.get(i);
            String name = channel.name.replace(" ","");
            if(channel.dataFloat != null)
            {
               MLSingleRef array = new MLSingleRef(name,channel.dataFloat);
               list.add(array);
            }
            else
            {
               MLDoubleRef array = new MLDoubleRef(name,channel.dataDouble);
               list.add(array);
            }
            MLChar units = new MLChar(name+"Comment",channel.comment);
            list.add(units);
         }
      }
      // The axis comes only from the first channel of the first frame and is written only when it
      // has a name.
      fa = file.fileData.frameList[0].get(0);
      if(fa.setData.input.get(0).axisName != null)
      {
         MLSingleRef axis = new MLSingleRef(fa.setData.input.get(0).axisName,fa.setData.input.get(0).axisData);
         list.add(axis);
      }
      try
      {
         // String.replace swaps each ".ntk", so "/data/run1.ntk" becomes "/data/run1.mat"; write
         // errors are only printed as a stack trace, not shown in the UI.
         String fname = fqFileName.replace(".ntk",".mat");
         new MatFileWriter(fname,list);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Display and Instrument start disabled; openFile enables both once a file has been read.
    */
   void createMenuBar()
   {
      shellBar = new Menu(shell,SWT.BAR);
      shell.setMenuBar(shellBar);
      MenuItem fileItem = new MenuItem(shellBar,SWT.CASCADE);
      fileItem.setText("&File");
      fileItem.setMenu(createFileMenu());
      plotItem = new MenuItem(shellBar,SWT.CASCADE);
      plotItem.setText("&Display");
      plotItem.setEnabled(false);
      plotItem.setMenu(createDisplayMenu());
      instrumentItem = new MenuItem(shellBar,SWT.CASCADE);
      instrumentItem.setText("&Instrument");
      instrumentItem.setEnabled(false);
      // Opens a read-only configuration view of the current file's instrument.
      instrumentItem.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            InstrumentConfigurationMenu insMenu = InstrumentConfigurationMenu.newConfigurationMenu(file.instrument,null,true);
            insMenu.setReadOnly(true);
            insMenu.open();
         }
      });
   }
   
   
   /**
    * Must run after createShell and after MainScreen is built, because pack lays out the widgets
    * that MainScreen adds to the shell.
    */
   public Shell shellOpen()
   {
      createMenuBar();
      shell.pack();
      shell.open();
      return shell;
   }
   
   void openFile()
   {
      // Read, Export and Image stay off until the new file has been opened and read.
      openImageItem.setEnabled(false);
      readFileItem.setEnabled(false);
      exportFileItem.setEnabled(false);
      if(fileDialog == null)
      {
         fileDialog = new FileDialog(shell,SWT.OPEN);
      }
      // The image windows and the plot belong to the previous file, so they are closed before
      // another file replaces it.
      if(imageMenu != null)
      {
         imageMenu.close();
         imageMenu = null;
      }
      if(dataImage != null)
      {
         dataImage.close();
         dataImage = null;
      }
      if(file != null && plotter != null)
      {
          plotter.deactivate();
          plotter.dispose();
          // closePlot removes the Time, First Set and Next items added by the previous openPlot.
          closePlot();
      }
      file = new FileIO();
     if(lastDirectory != null)
     {
        fileDialog.setFilterPath(lastDirectory);
     }
     fileDialog.open();
     fileName = fileDialog.getFileName();
     // An empty or missing name means the dialog was cancelled; returning here leaves Read, Export
     // and Image disabled.
     if(fileName == null || fileName.length() == 0)
     {
        return;
     }
     fqFileName = fileDialog.getFilterPath() + "/" + fileName;
     lastDirectory = fileDialog.getFilterPath();
     // Dropping the dialog makes the next open build a new one, which then starts at
     // lastDirectory.
     fileDialog = null;
     try
     {
        // Set 0 is read and currentSet is reset, so a later Plot begins at the first set.
        file.openRead(fqFileName);
        file.readSet(0);
        currentSet = 0;
        plotter = new SetPlot(file.sets,plotCoolBar);
        plotItem.setEnabled(true);
        instrumentItem.setEnabled(true);
        readFileItem.setEnabled(true);
        exportFileItem.setEnabled(true);
        mainScreen.updateContents(file.header);
     }
     catch (IOException e)
     {
        // An EOFException gets its own text, since its message may be empty.
        if(e instanceof EOFException)
           displayError(new String("End of file encountered"));
        else
           displayError(new String(e.getMessage()));
     }
   }
   
   void menuFileExit()
   {
     shell.close();
   }
   
   void createShell(Display display)
   {
      shell = new Shell(display);
      shell.setText("Datalog Viewer     ");
      shell.setLocation(200, 200);
      // The close handler does nothing, so closing the shell goes ahead and ends the loop in main.
      shell.addShellListener(new ShellAdapter()
      {
         public void shellClosed(ShellEvent e)
         {
         }
      });
      UIWidgets.setIcon(shell);
   }

   void displayError(String msg)
   {
      UIWidgets.displayError(msg, shell);
   }

   /**
    * Draws the first channel as an image with one column per set and one row per point; the colour
    * range spans every value in all sets.
    */
   public void openImage()
   {
     if(dataImage != null)
       dataImage.close();
     // Image of the first channel read: one column per set, one row per point
     ChannelData channel = file.fileData.frameList[0].get(0).setData.input.get(0);
     // The number of sets comes from setCount[0], and each column is indexed as [set][point].
     DataArray[] columns = new DataArray[file.fileData.setCount[0]];
     DataArray setIndex = new DataArray(columns.length), pointIndex = new DataArray(channel.nPoints);
     for(int p=0;p<channel.nPoints;p++) pointIndex.add(p);
     // min and max start at opposite extremes, so the first value sets both; values from -2 to 5
     // give min -2 and max 5.
     double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
     for(int i=0;i<columns.length;i++)
     {
        setIndex.add(i);
        columns[i] = new DataArray(channel.nPoints);
        for(int p=0;p<channel.nPoints;p++)
        {
           double v = channel.dataFloat != null ? channel.dataFloat[i][p] : channel.dataDouble[i][p];
           columns[i].add(v);
           min = Math.min(min, v);
           max = Math.max(max, v);
        }
     }
     // Child of the main shell, so it belongs to that window.
     Shell imageShell = new Shell(shell);
     imageShell.setText(channel.name + " (" + channel.units + ")");
     imageShell.setLayout(new FillLayout());
     dataImage = new DataImage24bpp();
     new ImageComposite(dataImage, imageShell).activate();
     imageMenu = new ImageMenu(dataImage, new ImageMenu.Config(), false);
     imageMenu.setName(fileName);
     DataArrayImageElement element = new DataArrayImageElement(dataImage, columns, setIndex, pointIndex);
     // The element takes its settings and column layout from the ImageMenu's config, and its 560 x
     // 320 size fits inside the 600 x 360 shell.
     element.setConfig(imageMenu.imageConfig.element);
     element.setMin(min);
     element.setMax(max);
     element.requestSize(560, 320);
     dataImage.addElement(element);
     dataImage.arrangeElements(imageMenu.imageConfig.nColumns);
     imageShell.setSize(600, 360);
     imageShell.open();
     imageMenu.open();
   }
   /**
    * Small window that shows the time of the loaded set compared with the first set shown and with
    * the previous one.
    */
   public class SetTimeDisplay
   {
      Shell timeShell;
      UIWidgets.LabelledString startTime;
      UIWidgets.LabelledReal duration;
      UIWidgets.LabelledReal timeFromStart;
      UIWidgets.LabelledReal timeFromLast;
      UIWidgets.LabelledUInt set;
      tTime startSetTime;
      tTime lastSetTime;
      
      public SetTimeDisplay(tTime start)
      {
         startSetTime = start;  // time of first set
         // A clone, so lastSetTime is a separate object from startSetTime at the start.
         lastSetTime = (tTime)startSetTime.clone();   // time of last set
      }
      
      public void open()
      {
         // Only one window at a time; shellClosed clears timeShell so the window can be opened
         // again later.
         if(timeShell!=null)return;
         final int labelSize = 12;
         timeShell = new Shell(Display.getCurrent());
         timeShell.addShellListener(new ShellAdapter()
         {
            public void shellClosed(ShellEvent e)
            {
              timeShell = null;
            }
         });
         GridLayout layout = new GridLayout();
         layout.numColumns = 1;
         timeShell.setLayout(layout);
         timeShell.setText("Set Times");
         startTime = new UIWidgets.LabelledString(timeShell,"Start Time:");
         startTime.setReadOnly(true);
         startTime.setLabelSize(labelSize);
         duration = new UIWidgets.LabelledReal(timeShell,"Duration (s):",0.);
         duration.setReadOnly(true);
         duration.setLabelSize(labelSize);
         duration.setSize(6);
         timeFromStart = new UIWidgets.LabelledReal(timeShell,"From start (s):",0.);
         timeFromStart.setReadOnly(true);
         timeFromStart.setLabelSize(labelSize);
         timeFromStart.setSize(6);
         timeFromLast = new UIWidgets.LabelledReal(timeShell,"From last (s):",0.);
         timeFromLast.setReadOnly(true);
         timeFromLast.setLabelSize(labelSize);
         timeFromLast.setSize(6);
         set = new UIWidgets.LabelledUInt(timeShell,"Set:",currentSet+1);
         set.setLabelSize(labelSize);
         set.setSize(5);
         update();
         timeShell.pack();
         timeShell.open();
      }
      
      /**
       * Does nothing while the window is closed; for a set that starts 30 s after the first set
       * and 10 s after the one shown before it, From start shows 30 and From last shows 10.
       */
      public void update()
      {
         if(timeShell != null)
         {
            startTime.setValue(file.sets[0].setHeader.startTime.longString());
            duration.setValue(file.sets[0].setHeader.endTime.diff(file.sets[0].setHeader.startTime),5);
            timeFromStart.setValue(file.sets[0].setHeader.startTime.diff(startSetTime),5);
            timeFromLast.setValue(file.sets[0].setHeader.startTime.diff(lastSetTime),5);
            // Updated after both differences are computed, so the next call measures from this
            // set.
            lastSetTime = file.sets[0].setHeader.startTime;
            set.setValue(currentSet +1);
         }
         
      }
      
      /**
       * Can be called when the window is already closed or disposed; it then just clears the
       * field.
       */
      public void close()
      {
         if(timeShell == null)
            return;
         if(!timeShell.isDisposed())
            timeShell.dispose();
         timeShell = null;
      }
      
   }
   
   void closePlot()
   {
     if(!opened)return;
     timeItem.dispose();
     previousItem.dispose();
     nextItem.dispose();
     opened = false;
   } 
   
   /**
    * Index of the loaded set, counted from 0; the screen shows it plus 1.
    */
   int currentSet = 0;
   
   public void openPlot()
   {
     // Removes the items from an earlier Plot so the menu bar does not get duplicate Time, First
     // Set and Next items.
     closePlot();
     opened = true;
     try
     {
       file.readSet(currentSet);
     }
     catch (IOException ex)
     {
       UIWidgets.displayError("IO error reading file ", shell, ex);
       return;
     } 
     // The time window measures against a clone of the start time of the set loaded here.
     final SetTimeDisplay timeDisplay = new SetTimeDisplay((tTime)file.sets[0].setHeader.startTime.clone());
     Point lc = shell.getLocation();
     Point sz = shell.getSize();
     lc.x += sz.x;
     String name = file.instrument.getName();
   
     plotter.setComposite(plotComp);
     // Closes the time window when the plot area is disposed.
     plotComp.addDisposeListener(new DisposeListener()
     {
         public void widgetDisposed(DisposeEvent event)
         {
           timeDisplay.close();
         }
     });
     timeItem = new MenuItem(shellBar,SWT.CASCADE);
     timeItem.setText("&Time");
     timeItem.addSelectionListener(new SelectionAdapter()
     {
      public void widgetSelected(SelectionEvent e)
      {
          timeDisplay.open(); 
      }
     });
     previousItem = new MenuItem(shellBar,SWT.CASCADE);
     previousItem.setText("&First Set");
     previousItem.addSelectionListener(new SelectionAdapter()
     {
       public void widgetSelected(SelectionEvent e)
       {
         // Jumps to set 0 only when another set is loaded, so selecting it on set 0 does nothing.
         if(currentSet > 0)
         {
           currentSet = 0;
           try
           {
             file.readSet(currentSet);
             plotter.updateAll();
           }
           catch (IOException ex)
           {
              UIWidgets.displayError("IO error reading file ", shell, ex);
           } 
           timeDisplay.update();
         }
       } 
     });
     nextItem = new MenuItem(shellBar,SWT.CASCADE);
     nextItem.setText("&Next");
     nextItem.addSelectionListener(new SelectionAdapter()
     {
       public void widgetSelected(SelectionEvent e)
       {
         // Stops at the last set; with nSets = 4, Next works from sets 0, 1 and 2, and does
         // nothing once currentSet is 3.
         if(currentSet < file.dataBlock.sets[0].nSets - 1)
           {
             currentSet++;
             try
             {
               file.readSet(currentSet);
               plotter.updateAll();
             }
             catch (IOException ex)
             {
                UIWidgets.displayError("IO error reading file ", shell, ex);
             } 
             timeDisplay.update();
          }
       } 
     });
     // The title shows the set number counted from 1.
     plotter.display(name + " Set: " + (currentSet+1),false);
   }
   
   
   /**
    * Builds the main window contents: a one-column grid with header fields and the plot cool bar
    * in a two-column panel at the top, and the scrollable plot area below it.
    */
   public class MainScreen
   {
     UIWidgets.LabelledString fileName;
     UIWidgets.LabelledString project;
     UIWidgets.LabelledString location;
     UIWidgets.LabelledString comment;
     UIWidgets.LabelledString startTime;
     UIWidgets.LabelledString endTime;
     UIWidgets.LabelledString instrument;
     UIWidgets.LabelledInt nSets;
     Composite infoComp;
     /**
      * Needs shell from createShell, and sets plotCoolBar and plotComp, which openFile and
      * openPlot use later.
      */
     public MainScreen()
     {
        int labelSize = 12;

      GridLayout gridLayout = new GridLayout();
      gridLayout.numColumns = 1;
      gridLayout.horizontalSpacing = 10;
      shell.setLayout(gridLayout);
      
      infoComp = new Composite(shell,SWT.NONE);
      
      
      GridLayout infoLayout = new GridLayout();
      infoLayout.numColumns = 2;
      infoLayout.makeColumnsEqualWidth = true;
      infoComp.setLayout(infoLayout);
      fileName = new UIWidgets.LabelledString(infoComp,"File:");
      fileName.setReadOnly(true);
      fileName.setLabelSize(labelSize);
      fileName.fill();
      project = new UIWidgets.LabelledString(infoComp,"Project:");
      project.setReadOnly(true);
      project.setLabelSize(labelSize);
      project.fill();
      location = new UIWidgets.LabelledString(infoComp,"Location:");
      location.setReadOnly(true);
      location.setLabelSize(labelSize);
      location.fill();
      comment = new UIWidgets.LabelledString(infoComp,"Comment:");
      comment.setReadOnly(true);
      comment.setLabelSize(labelSize);
      comment.fill();
      startTime = new UIWidgets.LabelledString(infoComp,"Start Time:");
      startTime.setReadOnly(true);
      startTime.setLabelSize(labelSize);
      endTime = new UIWidgets.LabelledString(infoComp,"End Time:");
      endTime.setReadOnly(true);
      endTime.setLabelSize(labelSize);
      instrument = new UIWidgets.LabelledString(infoComp,"Instrument:");
      instrument.setReadOnly(true);
      instrument.setLabelSize(labelSize);
      instrument.fill();
      nSets = new UIWidgets.LabelledInt(infoComp,"Sets:",0);
      nSets.setLabelSize(labelSize);
      nSets.setSize(5);
      nSets.setReadOnly(true);
      
      plotCoolBar = new CoolBar(infoComp,SWT.FLAT|SWT.BORDER);
      
      GridData gridData1 = new GridData();
      gridData1.horizontalAlignment = GridData.FILL;
      gridData1.verticalAlignment = GridData.FILL;
      gridData1.grabExcessVerticalSpace = true;
      gridData1.grabExcessHorizontalSpace = true;
      // The plot area grows with the shell, and scroll bars appear once it is smaller than 600 x
      // 350.
      ScrolledComposite scrolledComposite = new ScrolledComposite(shell,SWT.H_SCROLL|SWT.V_SCROLL);
      scrolledComposite.setLayout( new RowLayout());
      scrolledComposite.setLayoutData(gridData1);
      scrolledComposite.setMinSize(600,350);
      scrolledComposite.setExpandHorizontal(true);
      scrolledComposite.setExpandVertical(true);
      plotComp = new Composite(scrolledComposite,SWT.NONE);
      plotComp.setLayout(new FillLayout());
      scrolledComposite.setContent(plotComp);
      }
      
      /**
       * Fills the fields from the header and from the file's instrument and set count, then packs
       * so the window fits the new text.
       */
      public void updateContents(FileHeaderDescriptor.tFileHeader header)
      {
        fileName.setValue(header.fileName);
        project.setValue(header.projectName);
        location.setValue(header.projectLocation);
        comment.setValue(header.comment);
        startTime.setValue(header.startCollectionTime.longString());
        endTime.setValue(header.endCollectionTime.longString());
        instrument.setValue(file.instrument.getName());
        nSets.setValue((int)file.dataBlock.sets[0].nSets);
        infoComp.pack();
        shell.pack();
      }
   }

   
   /**
    * Runs createShell, then MainScreen, then shellOpen, because each step uses widgets made by the
    * one before.
    */
   public static void main(String[] args)
   {
      Display display = new Display();
      Viewer view = new Viewer();
      
      view.createShell(display);
      view.mainScreen = view.new MainScreen();
      
      Shell shell = view.shellOpen();
      
      // this loop ensures that disposing of the window disposes of the display
      shell.pack();
      while (!shell.isDisposed())
      {
         if (!display.readAndDispatch()) display.sleep();
      }
      display.dispose();
   }
 
   
}
