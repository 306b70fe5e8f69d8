/*
 * Builds the configuration screen for an AD2CP instrument and runs the instrument commands reached
 * from its buttons and pop-up menus. The constructor creates three tabs: current profile, an
 * optional burst tab, and a system tab. Each tab copies values between its widgets and the shared
 * AD2CP_config_t in set() and get(). changed() reports edits, and only while startMode is 2; any
 * other startMode makes the tabs read-only. Every command method follows the same pattern:
 * message.take(), clear, set a subcommand, send, read the reply, then clear and message.give().
 * Most of them then call setAll() to redraw every tab from the refreshed configuration.
 */
package client.ad2cp;

import comms.SRRMessage;
import comms.TypeIO;

import data.InstrumentConfig;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

import menus.InstrumentConfigurationMenu;
import menus.TabbedMenu;
import menus.TabbedMenuItem;
import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * Configuration menu for one AD2CP device. It holds the instrument link (the inherited message),
 * the three tab objects and the state shared by the deploy dialog and the command-file upload.
 */
public class AD2CPMenu extends InstrumentConfigurationMenu
{
  /**
   * Full path of the command file last chosen by the user. It is read back from ./ad2cpConfig.txt
   * in the system tab's setup and rewritten by getConfigFilename.
   */
  protected String                    configFilename;
  /**
   * Read-only field on the system tab that shows the chosen command file's name. It stays null in
   * basic mode, so every write to it is null-guarded.
   */
  protected UIWidgets.LabelledString  commandFileName;
  /**
   * Start time chosen in the deploy dialog. The literal "Now" means start immediately; otherwise
   * it holds a "yyyy-MM-dd HH:mm:ss" string built by the calendar dialog.
   */
  String                              deployTime;
  /**
   * File name typed in the deploy dialog. It is set to null on Cancel, and deploy() treats null or
   * empty as a failed deployment.
   */
  String                              deployFilename;


  /* Methods */

  private boolean getConfigFilename(Composite comp)
    {
    FileDialog fileDialog = null;
    
    fileDialog =  new FileDialog(comp.getShell(), SWT.OPEN);
    
    if(configFilename != null)
      {
      File cfgfile = new File(configFilename);
      
      if(cfgfile.exists())
        {
        cfgfile.getParent();
        
        // The dialog starts in the previous file's folder; a stale path that no longer exists
        // leaves the dialog at its default location.
        fileDialog.setFilterPath(cfgfile.getParent());
        }
      }

    String exts[] = new String[1];
    exts[0] = "*.txt";
    fileDialog.setFilterExtensions(exts);
    String fname = fileDialog.open();

    if(fname == null)
      return false;

    // The path is rebuilt from the filter path plus the file name, which gives the folder and file
    // the user picked in the dialog.
    configFilename = fileDialog.getFilterPath() + File.separator + fileDialog.getFileName();
    
    // The path is persisted relative to the working directory so that the system tab's setup can
    // restore it. A write failure is swallowed; the selection still holds for this session.
    File cf = new File("./ad2cpConfig.txt");
    try
      {
      BufferedWriter writer = new BufferedWriter(new FileWriter(cf));
      writer.write(configFilename);
      writer.newLine();
      writer.close();
      }
    catch (IOException e)
      {}
    
    // commandFileName exists only when the system tab was built outside basic mode.
    if(commandFileName != null)
      commandFileName.setValue((new File(configFilename)).getName());
    
    return true;
    }

  
  
  /**
   * Set while the deploy dialog or its request is running, so a second DEPLOY click returns at
   * once instead of opening a second dialog. It is cleared on every exit path after the guard,
   * including the no-filename failure.
   */
  boolean                   deployUp = false;
  /**
   * The configuration cast to its AD2CP type. The constructor leaves it null when it is given a
   * different InstrumentConfig.
   */
  AD2CPInstrumentConfig     ad2cp;
  /**
   * System tab; setMessage hands it the instrument picture.
   */
  BasicDopConfigTab         cfgMenuBasic;
  /**
   * Burst tab. It stays null when burst_enabled held a value other than 0 or 1 at construction,
   * and getPrintString checks for that.
   */
  DopBurstTab               cfgMenuBurst;
  DopCPTab                  cfgMenuCP;
  /**
   * Same object as ad2cp, kept under its base type. read() refreshes it from the instrument after
   * the default-configuration and command-file commands.
   */
  InstrumentConfig          insCfg;
  /**
   * Basic menu flag copied from the constructor. It hides the command-file controls, clamps burst
   * cell ranges and disables several burst widgets.
   */
  boolean                   basicMode;
  /**
   * First device of the configuration. All three tabs edit its cfg.
   */
  AD2CPInstrumentConfig.AD2CPDeviceConfig devCfg; 
  
  /**
   * Shows a deployment dialog asking for a file name and a start time, and waits in a local event
   * loop until OK or Cancel disposes it. It then sends the start time (empty for "Now") and the
   * file name. The instrument replies with the number of seconds until the deployment starts,
   * which is shown as days, hours, minutes and seconds. On success startMode is set to 1 and
   * setAll() redraws the tabs, which locks them read-only.
   */
  void deploy(final TabFolder folder, final AD2CPInstrumentConfig.AD2CPDeviceConfig fullCfg)
    {
    if(message == null)
      return;

    if(deployUp == true)
      return;

    deployUp = true;
    
    final Shell shell = new Shell(folder.getDisplay());
    shell.setText("Deployment");
    GridLayout grid = new GridLayout();
    grid.numColumns = 1;
    shell.setLayout(grid);
    
    final UIWidgets.LabelledString filenameWidget = new UIWidgets.LabelledString(shell, "File name: ");
    filenameWidget.setSize(22);
    filenameWidget.setLabelSize(12);
    // Both selection paths copy the text, so a value confirmed with Enter is captured as well. OK
    // reads the widget again before closing.
    filenameWidget.addSelectionListener(new SelectionListener()
      {
      @Override 
      public void widgetSelected(SelectionEvent event)
        {
        deployFilename = filenameWidget.getValue();
        }
      @Override 
      public void widgetDefaultSelected(SelectionEvent event)
        {
        deployFilename = filenameWidget.getValue();
        }
      });
    
    Composite comp  = new Composite(shell, SWT.NONE);
    GridLayout g = new GridLayout();
    g.numColumns = 2;
    comp.setLayout(g);
    
    Button datePicker = new Button(comp,SWT.PUSH);
    // Each time the dialog opens the start time resets to "Now"; the widget is disabled so only
    // the picker can change it.
    deployTime = "Now";
    final UIWidgets.LabelledString currTime  = new UIWidgets.LabelledString(comp, "", deployTime);
    currTime.enable(false);
    currTime.setSize(22);
    datePicker.setText("Start time");
    datePicker.addSelectionListener(new SelectionAdapter() 
      {
      // Opens a small calendar-and-clock dialog. Its OK button formats the chosen moment into
      // deployTime and into the displayed field; closing without OK keeps the earlier value.
      public void widgetSelected(SelectionEvent e) 
        {
        final Shell dialog = new Shell(shell, SWT.DIALOG_TRIM);
        dialog.setLayout(new GridLayout(3, false));
        
        dialog.setText("Deployment Start Time");

        final DateTime calendar = new DateTime(dialog, SWT.CALENDAR| SWT.BORDER);
        final DateTime time = new DateTime(dialog, SWT.TIME);

        // The two empty labels fill the rest of the three-column grid row, so the OK button lands
        // in the first column of the next row.
        new Label(dialog, SWT.NONE);
        new Label(dialog, SWT.NONE);

        Button ok = new Button(dialog, SWT.PUSH);
        ok.setText("OK");
        ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        ok.addSelectionListener(new SelectionAdapter() 
            {
            public void widgetSelected(SelectionEvent e) 
              {
              DecimalFormat form = new DecimalFormat("00");
              // SWT's DateTime months run from 0 to 11, hence the +1. DecimalFormat("00")
              // zero-pads, so month 3, day 5 at 7:04:09 becomes "-03-05 07:04:09".
              deployTime = ""+calendar.getYear()+"-"+form.format(calendar.getMonth()+1)+"-"+form.format(calendar.getDay())+
                           " "+form.format(time.getHours())+":"+form.format(time.getMinutes())+":"+form.format(time.getSeconds());
              
              currTime.setValue(deployTime);
              dialog.close();
              }
            });
        dialog.setDefaultButton(ok);
        dialog.pack();
        dialog.open();
        }
      });
    
    Composite sepComp  = new Composite(shell, SWT.NONE);
    GridLayout gridl = new GridLayout();
    gridl.numColumns = 1;
    sepComp.setLayout(gridl);
    sepComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Label sep = new Label(sepComp, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.SHADOW_OUT);
    sep.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // Three-column row: a label that grabs the spare width, then OK and Cancel, which pushes both
    // buttons to the right edge.
    Composite okComp  = new Composite(shell, SWT.NONE);
    GridLayout grid2 = new GridLayout();
    grid2.numColumns = 3;
    okComp.setLayout(grid2);
    okComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Label lab2 = new Label(okComp, SWT.NONE);
    lab2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Button okButton = new Button(okComp,SWT.PUSH);
    Button cancelButton = new Button(okComp,SWT.PUSH);
    
    okButton.setText("  OK  ");
    okButton.addSelectionListener(new SelectionAdapter()
      {
      public void widgetSelected(SelectionEvent e)
        {
        deployFilename = filenameWidget.getValue();
        shell.dispose();
        }
      });
    
    cancelButton.setText("Cancel");
    cancelButton.addSelectionListener(new SelectionAdapter() 
      {
      public void widgetSelected(SelectionEvent e) 
        {
        // Cancel nulls the name, which the check after the event loop reports as a failed
        // deployment.
        deployFilename = null;
        shell.dispose();
        }
      });
    
    shell.pack();
    shell.open();

    // Local event loop. It blocks the caller until OK or Cancel disposes the shell, while still
    // dispatching events for the rest of the display.
    while(!shell.isDisposed())
      {
      if(!shell.getDisplay().readAndDispatch())
        shell.getDisplay().sleep();
      }

    if(deployFilename == null || deployFilename.length() == 0)
      {
      deployUp = false;
      UIWidgets.displayError("Deployment failed: No filename provided");
      return;
      }

    // The link is taken only after the dialog closes, so an abandoned dialog never holds the
    // message.
    message.take();
    message.clear();
    message.setSubCommand(4098);
    
    try
      {
      TypeIO tio = new TypeIO();

      // "Now" goes to the instrument as an empty string; any other value goes as the formatted
      // date-time text.
      if(deployTime.contains("Now"))
        tio.writeString("", message.getOutputStream());
      else
        tio.writeString(deployTime, message.getOutputStream());
      
      tio.writeString(deployFilename, message.getOutputStream());
      
      message.send(24);
      
      // The reply holds the delay until the start, in seconds, as an int.
      int depseconds = tio.readInt(message.getInputStream());
      
      // Splits the delay into days, hours, minutes and seconds. For example, 90061 gives 1 day
      // (86400), then 3661 left gives 1 hour, 61 left gives 1 minute and 1 second.
      int days = depseconds / 86400;
      int hours = (depseconds - days*3600*24) / 3600;
      int minutes = (depseconds - days*3600*24 - hours*3600) / 60;
      int seconds = (depseconds - days*3600*24 - hours*3600 - minutes*60);

      String startString = "";
      
      // A delay of zero or less adds no "( in ... )" suffix. Within the suffix, units that are
      // zero are left out and a count of exactly 1 uses the singular word.
      if(depseconds > 0)
        {
        startString = System.getProperty("line.separator") + "( in ";
        if(days > 0)
          {
          if(days > 1)
            startString += days+" days ";
          else
            startString += days+" day ";
          }
        
        if(hours > 0)
          {
          if(hours > 1)
            startString += hours+" hours ";
          else
            startString += hours+" hour ";
          }
        
        if(minutes > 0)
          {
          if(minutes > 1)
            startString += minutes+" minutes ";
          else
            startString += minutes+" minute ";
          }
        
        if(seconds > 0)
          {
          if(seconds > 1)
            startString += seconds+" seconds ";
          else
            startString += seconds+" second ";
          }
        
        startString += ")";
        }
      
      // The local configuration is marked as deployed so that setAll() redraws the tabs read-only;
      // every changed() then returns false.
      fullCfg.cfg.startMode = 1;
      UIWidgets.displayMessage("Deployment \""+deployFilename+"\""+System.getProperty("line.separator")+"Starting: "+deployTime + startString, SWT.ICON_INFORMATION | SWT.OK);
      setAll();
      }
    catch(SRRMessage.MessageException e)
      { 
      UIWidgets.displayError("Deployment failed "+e.getMessage());
      }
    catch(IOException e)
      { 
      UIWidgets.displayError("Deployment failed "+e.getMessage());
      }
    
    // Reached after success or after either caught failure, so the link is always released and the
    // guard cleared.
    message.clear();
    message.give();
    deployUp = false;
    }
  
  
  
  
  /**
   * Asks the instrument to load its default configuration. It then sends again without an error
   * check, reads the returned configuration into insCfg and redraws every tab with setAll(). A
   * failure in either send skips the read and shows an error.
   */
  void setDefaultAll(final TabFolder folder, final AD2CPInstrumentConfig.AD2CPDeviceConfig fullCfg)
    {
    if(message == null)
      return;

    message.take();
    message.clear();
    message.setSubCommand(4100);
    
    try
      {
      message.send(24);
      // This second exchange fetches the configuration now active on the instrument; its reply
      // stream feeds insCfg.read.
      message.sendNoErrCheck(2);
      insCfg.read(message.getInputStream());
      setAll();
      UIWidgets.displayMessage("Default configuration has been set", SWT.ICON_INFORMATION | SWT.OK);
      }
    catch(SRRMessage.MessageException e)
      {
      UIWidgets.displayError("Default configuration setting failed: "+e.getMessage());
      }
    catch(IOException e)
      {
      UIWidgets.displayError("Default configuration setting failed "+e.getMessage());
      }
    
    message.clear();
    message.give();
    }

  
  
  /**
   * Sends a single request with no payload to set the instrument clock from this PC. It reports
   * success when the send returns without an exception.
   */
  void syncTimePC(TabFolder folder, AD2CPInstrumentConfig.AD2CPDeviceConfig fullCfg)
    {
    if(message == null)
      return;

    message.take();
    message.clear();
    message.setSubCommand(2);
    
    try
      {
      message.send(24);
      UIWidgets.displayMessage("Time successfully synchronized", SWT.ICON_INFORMATION | SWT.OK);
      }
    catch(SRRMessage.MessageException e)
      {
      UIWidgets.displayError("Time sync to PC failed: "+e.getMessage());
      }
    catch(IOException e)
      {
      UIWidgets.displayError("Time sync to PC failed "+e.getMessage());
      }
    
    message.clear();
    message.give();
    }

  
  
  
  
  /**
   * Saves the instrument's system log to a *.log file chosen by the user, asking before it
   * overwrites an existing file. The first request carries a byte 1 and each later one a byte 0.
   * Every non-empty reply is appended to the file, and the loop stops at the first empty reply.
   * Afterwards it tries to open the saved file in an external editor through Runtime.exec.
   */
  void getSyslog(TabFolder folder, AD2CPInstrumentConfig.AD2CPDeviceConfig fullCfg)
    {
    if(message == null)
      return;

    FileDialog dlg =  new FileDialog(folder.getShell(), SWT.SAVE);
    String exts[] = new String[1];
    exts[0] = "*.log";
    dlg.setFilterExtensions(exts);
    
    String fname = dlg.open();
    
    if(fname == null)
      return;
    
    File f = new File(fname);
    if(f.exists())
      {
      int res = UIWidgets.getResponse("File already exists.  Overwrite?", Display.getCurrent().getActiveShell());
      if(res != SWT.OK)
        return;
      // The old file is deleted so that the "rw" RandomAccessFile below starts empty rather than
      // overwriting only the head of the previous log.
      f.delete();
      }

    RandomAccessFile file = null;

    message.take();
    message.clear();
    
    try
      {
      TypeIO tio = new TypeIO();
      file = new RandomAccessFile(fname, "rw");
      
      // The leading 1 marks the first request of the transfer; after each chunk is written the
      // payload is reset to 0, which asks for the next chunk.
      tio.writeInt8_t((byte)1, message.getOutputStream());
      do
        {
        message.setSubCommand(1);
        message.send(24);
        if(message.getRxLength() > 0)
          {
          // The reply length sizes the buffer, so each chunk is read in a single call.
          byte[] log = new byte[(int) message.getRxLength()];
          message.getInputStream().read(log);
          file.write(log);
          message.clear();
          tio.writeInt8_t((byte)0, message.getOutputStream());
          }

        } while(message.getRxLength() > 0);
      
      UIWidgets.displayMessage(fname+" successfully written", SWT.ICON_INFORMATION | SWT.OK);
      }
    catch(SRRMessage.MessageException e)
      {
      UIWidgets.displayError("System log read failed: "+e.getMessage());
      }
    catch (FileNotFoundException e)
      {
      UIWidgets.displayError("Could not open "+fname+" for writing");
      }
    catch (IOException e)
      {
      UIWidgets.displayError("Could not write to "+fname);
      }
    
    // The file is closed outside the main try so that a protocol error partway through still
    // releases it; close errors are ignored.
    try
      {
      if(file != null)
        file.close();
      }
    catch (IOException e)
      {}

    message.clear();
    message.give();

    // Launches the editor on the log path, quoted to allow spaces. If the launch fails, the
    // IOException is ignored and nothing more is shown.
    Runtime run = Runtime.getRuntime();
    String command = "\\Program Files\\Windows NT\\Accessories\\wordpad.exe \""+fname+"\"";
    try
      {
      run.exec(command);
      }
    catch (IOException e)
      {}
    }
  
  
  
  
  /**
   * Uploads a .bmp or .png file as the instrument picture and returns true only when every message
   * was sent. The file is limited to 64512 bytes (63 × 1024), which the error text calls 63KB. The
   * transfer is an opening message with byte 1 and the file name, then chunks of at most 4096
   * bytes each prefixed by byte 0, then a closing message holding only byte 0. For example, a
   * 10000-byte file goes as 4096, 4096 and 1808 bytes, then the terminator.
   */
  boolean setPicture(TabFolder folder, AD2CPInstrumentConfig.AD2CPDeviceConfig fullCfg)
    {
    boolean ret = false;
    
    if(message == null)
      return false;
    
    FileDialog dlg =  new FileDialog(folder.getShell(), SWT.OPEN);
    String exts[] = new String[2];
    exts[0] = "*.bmp";
    exts[1] = "*.png";
    dlg.setFilterExtensions(exts);

    String fname = dlg.open();

    if(fname == null)
      return false;

    RandomAccessFile file = null;

    try
      {
      TypeIO tio = new TypeIO();
      file = new RandomAccessFile(fname, "r");
      File f = new File(fname);

      long longlength = file.length();

      // The size is checked before the buffer is allocated and before the link is taken, so an
      // oversize file never reaches the instrument.
      if(longlength > 64512)
        {
        UIWidgets.displayError("File must be < 63KB in length");
        file.close();
        return false;
        }

      byte[] data = new byte[(int) longlength];

      file.readFully(data);

      message.take();
      message.clear();
      message.getOutputStream().write(1);
      tio.writeString(f.getName(), message.getOutputStream());  //File name

      message.setSubCommand(7);
      message.send(24);

      int pos = 0;

      do
        {
        int chunk;

        // The last chunk is whatever remains. Because the loop body runs once, an empty file still
        // sends a single zero-length chunk.
        if ((longlength - pos) > 4096)
          chunk = 4096;
        else chunk = (int) (longlength - pos);

        message.getOutputStream().write(0);

        message.getOutputStream().write(data, pos, chunk);

        pos += chunk;

        message.setSubCommand(7);
        message.send(24);
        // Clearing after each send leaves the output stream empty for the next chunk's prefix
        // byte.
        message.clear();

        } while(pos < longlength);

      message.getOutputStream().write(0);

      message.setSubCommand(7);
      message.send(24);

      UIWidgets.displayMessage(fname+" successfully written", SWT.ICON_INFORMATION | SWT.OK);
      ret = true;
      }
    catch (SRRMessage.MessageException e)
      {
      UIWidgets.displayError("Instrument picture write failed: "+e.getMessage());
      }
    catch (FileNotFoundException e)
      {
      UIWidgets.displayError("Could not open file "+fname);
      }
    catch (IOException e)
      {
      UIWidgets.displayError("Picture write failed: "+e.getMessage());
      }

    try
      {
      if(file != null)
        file.close();
      }
    catch (IOException e)
      {}

    // The link is released here on every path. If the file failed to open, take() was never
    // called, because take sits after the file reads.
    message.clear();
    message.give();
    return ret;
    }

  
  
  
  
  /**
   * Downloads the instrument picture and returns it as an SWT Image, or null when there is no link
   * or any step throws. The first reply holds the picture's file name. Later non-empty replies are
   * appended into a 65536-byte buffer until an empty reply ends the loop. The buffer is then
   * decoded with ImageLoader and the first frame is used.
   */
  Image getPicture()
    {
    if(message == null)
      return null;

    String fname = null;
    
    message.take();
    message.clear();

    try
      {
      byte buf[] = new byte[65536];
      // The streams wrap the buffer before it is filled. ByteArrayInputStream reads the array by
      // reference, so bytes added later are visible once reading starts from position 0.
      ByteArrayInputStream  bufIn = new ByteArrayInputStream(buf);
      DataInputStream       dIn = new DataInputStream(bufIn);
      TypeIO tio = new TypeIO();

      tio.writeInt8_t((byte)1, message.getOutputStream());
      int length = 0;
      do
        {
        message.setSubCommand(8);
        message.send(24);
        // fname is null only for the first reply, which marks that reply as the name rather than
        // image data.
        if(fname == null)
          {
          fname = tio.readString((int) message.getRxLength(), message.getInputStream());
          message.clear();
          tio.writeInt8_t((byte)0, message.getOutputStream());
          }
        else
          if(message.getRxLength() > 0)
          {
          // length is the running offset, so each chunk lands right after the previous one. For
          // example, replies of 4096 and 1000 bytes fill positions 0 to 5095.
          message.getInputStream().read(buf, length, (int) message.getRxLength());
          length += message.getRxLength();
          message.clear();
          tio.writeInt8_t((byte)0, message.getOutputStream());
          }

      } while(message.getRxLength() > 0);

      // Moves the stream back to its start before decoding. Nothing has been read from it yet, so
      // reading begins at byte 0.
      bufIn.reset();

      ImageLoader loader = new ImageLoader();
      ImageData[] data = loader.load(dIn);

      ImageData source = data[0];
      
      message.clear();
      message.give();
      
      // The image is created on the current thread's Display, so this must run on the UI thread.
      return new Image(Display.getCurrent(), source);
      }
    catch (Exception e)
      {
      message.clear();
      message.give();
      return null;
      }
    }

  

  
  
  
  /**
   * After the user confirms, sends one request with no payload that deletes the data files on the
   * instrument; cancelling the prompt sends nothing.
   */
  void deleteDataFiles(TabFolder folder, AD2CPInstrumentConfig.AD2CPDeviceConfig fullCfg)
    {
    if(message == null)
      return;
    
    int resp = UIWidgets.getResponse("Confirm deletion of MIDAS data files on instrument?", folder.getShell());
    
    if(resp != SWT.OK)
      return;
    
    message.take();
    message.clear();
    message.setSubCommand(6);
    
    try
      {
      message.send(24);
      UIWidgets.displayMessage("MIDAS files successfully deleted", SWT.ICON_INFORMATION | SWT.OK);
      }
    catch(SRRMessage.MessageException e)
      {
      UIWidgets.displayError("Deletion failed: "+e.getMessage());
      }
    catch(IOException e)
      {
      UIWidgets.displayError("Deletion failed: "+e.getMessage());
      }
    
    message.clear();
    message.give();
    }

  
  
  /**
   * Starts a transfer of all data files from the instrument and shows progress. The first request
   * returns the total size; zero means there is nothing to fetch. A background thread then polls
   * once a second with a payload of 0. Each poll reads total and transferred counts and feeds the
   * progress bar until the two are equal. Closing the progress window without finishing sends a
   * payload of 1, which the code uses to end the transfer, and then reports the cancellation.
   */
  void retrieveDataFiles(TabFolder folder, AD2CPInstrumentConfig.AD2CPDeviceConfig fullCfg)
    {
    final TypeIO tio = new TypeIO();

    if(message == null)
      return;

    message.take();
    message.clear();
    message.setSubCommand(4);
    int totalSize;
    
    try
      {
      message.send(24);
      
      totalSize = tio.readInt(message.getInputStream());

      // With no files there is no progress window, and the link is handed back before returning.
      if(totalSize == 0)
        {
        UIWidgets.displayMessage("File system contains no files", SWT.ICON_INFORMATION | SWT.OK);
        message.give();
        return;
        }
      }
    catch(SRRMessage.MessageException e)
      {
      UIWidgets.displayError("Data file read failed: "+e.getMessage());
      message.give();
      return;
      }
    catch(IOException e)
      {
      UIWidgets.displayError("File transfer failed: "+e.getMessage());
      message.give();
      return;
      }
    
    // The progress range runs from 0 to the reported total, so the size values from each poll map
    // straight onto the bar.
    final UIWidgets.ProgressIndicator pbar = new UIWidgets.ProgressIndicator(0, totalSize);
    pbar.setTitle("Data File Download");
    pbar.getShell().pack();

    message.clear();
    
    // Polling runs off the UI thread so that pbar.open() below can run its own event loop. Errors
    // are shown through syncExec because dialogs must be created on the display thread.
    Thread inthread = new Thread()
      {
      public void run()
        {
        message.setSubCommand(5);
        try
          {
          // Written once before the loop. Each poll resends the same payload of 0.
          tio.writeInt(0, message.getOutputStream());
          int total;
          int size;
          
          do
            {
            try
              {
              Thread.sleep(1000);
              }
            catch(InterruptedException interrupted)
              {}

            // Each poll returns two values read with readLong into ints: the total first, then the
            // amount transferred so far.
            message.send(24);
            total = tio.readLong(message.getInputStream());
            size = tio.readLong(message.getInputStream());
            pbar.update(size);
            } while(size != total);
          }
        catch(final IOException e)
          {
          pbar.getShell().getDisplay().syncExec(
              new Runnable()
              {
              public void run()
                {
                UIWidgets.displayError("Transfer error:  "+e.getMessage(), pbar.getShell());
                }
              });
          }
          catch(final SRRMessage.MessageException e)
            {
            pbar.getShell().getDisplay().syncExec(
                new Runnable()
                {
                public void run()
                  {
                  UIWidgets.displayError(e.getMessage(), pbar.getShell());
                  }
                });
            }
        // Reached after completion or after either error, so the progress window always closes and
        // pbar.open() returns.
        pbar.close();
        }
      };
    
    inthread.setName("FileReadThread");
    inthread.start();
    message.give();
    
    // open() blocks while the window is shown. true means the transfer completed; otherwise the
    // cancel request is sent.
    if(pbar.open() == true)
      UIWidgets.displayMessage("Burst files successfully written to "+insCfg.fileCfg.directory, pbar.getOriginalShell(), SWT.ICON_INFORMATION | SWT.OK);
    else
      {
      message.setSubCommand(5);
      try
        {
        // A payload of 1 on the same subcommand 5 ends the transfer. The reply's two counts are
        // read and discarded, and failures are ignored because the operation is being abandoned
        // anyway.
        tio.writeInt(1, message.getOutputStream());
        message.send(24);
        tio.readLong(message.getInputStream());
        tio.readLong(message.getInputStream());
        }
      catch(IOException e)
        {}
      catch(SRRMessage.MessageException f)
        {}
      UIWidgets.displayError("Operation cancelled", pbar.getOriginalShell());
      }
    }

  
  
  /**
   * Works like retrieveDataFiles but for the current deployment only. The first reply also carries
   * the deployment name and the destination folder, which title the progress window and the
   * success message. The polling thread, its completion test and the cancel payload of 1 are the
   * same as in retrieveDataFiles.
   */
  void retrieveDeploymentFiles(TabFolder folder, final AD2CPInstrumentConfig.AD2CPDeviceConfig fullCfg)
    {
    final TypeIO tio = new TypeIO();

    if(message == null)
      return;

    message.take();
    message.clear();
    message.setSubCommand(4099);
    int totalSize;
    String deployname = "";
    String dirname = "";
    
    try
      {
      message.send(24);
      
      // The reply fields come in a fixed order: size, then deployment name, then folder. They are
      // read even when the size is zero.
      totalSize = tio.readInt(message.getInputStream());
      deployname = tio.readString(message.getInputStream());
      dirname = tio.readString(message.getInputStream());

      if(totalSize == 0)
        {
        UIWidgets.displayMessage("File system contains no files", SWT.ICON_INFORMATION | SWT.OK);
        message.give();
        return;
        }
      }
    catch(SRRMessage.MessageException e)
      {
      UIWidgets.displayError("Data file read failed: "+e.getMessage());
      message.give();
      return;
      }
    catch(IOException e)
      {
      UIWidgets.displayError("File transfer failed: "+e.getMessage());
      message.give();
      return;
      }
    
    final UIWidgets.ProgressIndicator pbar = new UIWidgets.ProgressIndicator(0, totalSize);
    pbar.setTitle(deployname + " download to " + dirname);
    pbar.getShell().pack();

    message.clear();
    
    Thread inthread = new Thread()
      {
      public void run()
        {
        message.setSubCommand(5);
        try
          {
          tio.writeInt(0, message.getOutputStream());
          int total;
          int size;
          
          do
            {
            try
              {
              Thread.sleep(1000);
              }
            catch(InterruptedException interrupted)
              {}

            message.send(24);
            total = tio.readLong(message.getInputStream());
            size = tio.readLong(message.getInputStream());
            pbar.update(size);
            } while(size != total);
          }
        catch(final IOException e)
          {
          pbar.getShell().getDisplay().syncExec(
              new Runnable()
              {
              public void run()
                {
                UIWidgets.displayError("Transfer error:  "+e.getMessage(), pbar.getShell());
                }
              });
          }
          catch(final SRRMessage.MessageException e)
            {
            pbar.getShell().getDisplay().syncExec(
                new Runnable()
                {
                public void run()
                  {
                  UIWidgets.displayError(e.getMessage(), pbar.getShell());
                  }
                });
            }
        pbar.close();
        }
      };
    
    inthread.setName("FileReadThread");
    inthread.start();
    message.give();
    
    if(pbar.open() == true)
      UIWidgets.displayMessage(deployname+" files successfully written to "+dirname, pbar.getOriginalShell(), SWT.ICON_INFORMATION | SWT.OK);
    else
      {
      message.setSubCommand(5);
      try
        {
        tio.writeInt(1, message.getOutputStream());
        message.send(24);
        tio.readLong(message.getInputStream());
        tio.readLong(message.getInputStream());
        }
      catch(IOException e)
        {}
      catch(SRRMessage.MessageException f)
        {}
      UIWidgets.displayError("Operation cancelled", pbar.getOriginalShell());
      }
    }

  
  
  

  /**
   * Sends a text command file to the instrument, then reloads the configuration the instrument
   * reports. When fname is null the user picks a *.txt file first. Every line longer than two
   * characters goes as one string, and an empty string ends the list. An error on the upload
   * request is kept and reported only after the configuration has been read back, so the tabs
   * reflect the instrument's state even after a partial failure. It finishes by calling
   * menu.processApply().
   */
  void uploadCommandFile(TabFolder folder, AD2CPInstrumentConfig.AD2CPDeviceConfig fullCfg, String fname)
    {
    if(message == null)
      return;

    TypeIO tio = new TypeIO();
      
    if(fname == null)
      {
      //Get the name of the local file to read
      FileDialog dlg =  new FileDialog(folder.getShell(), SWT.OPEN);
      String exts[] = new String[1];
      exts[0] = "*.txt";
      dlg.setFilterExtensions(exts);
      fname = dlg.open();
      if(fname == null)
        return;
      
      File f = new File(fname);
      
      if(!f.exists())
        {
        UIWidgets.displayError(fname + " doesn't exist.");
        return;
        }
      }
    
    RandomAccessFile file = null;
    String command;
    int nCommands = 0;
    
    message.take();
    
    try
      {
      file = new RandomAccessFile(fname, "r");
      
      message.clear();
      DataOutputStream dout = message.getOutputStream();

      try
        {
        do
          {
          command = file.readLine();

          // Lines of two characters or fewer, such as blank lines or a lone CR/LF pair, are
          // skipped. A 3-character line is the shortest one sent.
          if (command != null && command.length() > 2)
            {
            tio.writeString(command, dout);
            nCommands++;
            }
          } while (command != null);

        // The empty string marks the end of the command list for the receiving side.
        tio.writeString("", dout);               //Write final 0 length 
        }
      catch (IOException e)
        {
        // A read error partway through still sends the commands collected so far; an error appears
        // only when nothing was read.
        if(nCommands == 0)
          UIWidgets.displayError("Could not read from " + fname);
        }
      
      message.setSubCommand(4097);
      String failMessage = null;
      
      try
        {
        message.send(24);
        }
      catch(SRRMessage.MessageException e)
        {
        // The failure is held back rather than returned, so the read-back below still runs and
        // refreshes the tabs.
        failMessage = e.getMessage();
        }
      
      message.clear();

      try
        {
        // A separate exchange fetches the resulting configuration, whose reply feeds insCfg.read
        // before setAll() redraws the tabs.
        message.send(2);
        insCfg.read(message.getInputStream());
        setAll();
        
        if(failMessage == null)
          UIWidgets.displayMessage("Command file "+fname+" successfully loaded", SWT.ICON_INFORMATION | SWT.OK);
        else
          UIWidgets.displayError("Upload failed: "+failMessage);
        }
      catch(SRRMessage.MessageException e)
        {
        if(e.getMessage() == null)
          UIWidgets.displayError("Could not read from " + fname);
        else
          UIWidgets.displayError("Error reading from  "+fname+": "+e.getMessage());
        }
      }
    catch (FileNotFoundException e)
      {
      UIWidgets.displayError("Could not open " + fname);
      }
    catch (IOException e)
      {
      if(e.getMessage() == null)
        UIWidgets.displayError("Could not read from " + fname);
      else
        UIWidgets.displayError("Error reading from  "+fname+": "+e.getMessage());
      }
    catch(Exception unexpected)
      {
      if(unexpected.getMessage() == null)
        UIWidgets.displayError("Could not read from " + fname);
      else
        UIWidgets.displayError("Error reading from  "+fname+": "+unexpected.getMessage());
      }
    
    if(file != null)
      {
      try
        {
        file.close();
        }
      catch (IOException e)
        {}
      }
    
    // The link is released before processApply so that anything it triggers can take the message
    // again.
    message.give();
    menu.processApply();
    }

  
  
  
  /**
   * Attaches a pop-up menu of instrument commands to a composite. The tabs call it for each of
   * their groups, so a right-click anywhere on a tab offers the same actions. Each item calls its
   * command on both default and normal selection.
   */
  private void setupPopUpMenu(Composite comp, final TabFolder folder, final AD2CPInstrumentConfig.AD2CPDeviceConfig fullCfg)
    {
      final Menu menu = new Menu(comp.getShell(), SWT.POP_UP);
      comp.setMenu(menu);

      MenuItem readSyslog = new MenuItem(menu, SWT.PUSH);
      readSyslog.setText("Get system log");
      readSyslog.addSelectionListener(new SelectionListener()
        {
        public void widgetDefaultSelected(SelectionEvent event)
          {
          getSyslog(folder, fullCfg);
          }

        public void widgetSelected(SelectionEvent event)
          {
          getSyslog(folder, fullCfg);
          }
        });

      MenuItem setPCTime = new MenuItem(menu, SWT.PUSH);
      setPCTime.setText("Sync time to PC");
      setPCTime.addSelectionListener(new SelectionListener()
        {
        public void widgetDefaultSelected(SelectionEvent event)
          {
          syncTimePC(folder, fullCfg);
          }

        public void widgetSelected(SelectionEvent event)
          {
          syncTimePC(folder, fullCfg);
          }
        });
      
      MenuItem deployData = new MenuItem(menu, SWT.PUSH);
      deployData.setText("Retrieve deployment data");
      deployData.addSelectionListener(new SelectionListener()
        {
        public void widgetDefaultSelected(SelectionEvent event)
          {
          retrieveDeploymentFiles(folder, fullCfg);
          }

        public void widgetSelected(SelectionEvent event)
          {
          retrieveDeploymentFiles(folder, fullCfg);
          }
        });

      MenuItem getDataFiles = new MenuItem(menu, SWT.PUSH);
      getDataFiles.setText("Retrieve all files");
      getDataFiles.addSelectionListener(new SelectionListener()
        {
        public void widgetDefaultSelected(SelectionEvent event)
          {
          retrieveDataFiles(folder, fullCfg);
          }

        public void widgetSelected(SelectionEvent event)
          {
          retrieveDataFiles(folder, fullCfg);
          }
        });

      MenuItem deleteFiles = new MenuItem(menu, SWT.PUSH);
      deleteFiles.setText("Delete data files");
      deleteFiles.addSelectionListener(new SelectionListener()
        {
        public void widgetDefaultSelected(SelectionEvent event)
          {
          deleteDataFiles(folder, fullCfg);
          }

        public void widgetSelected(SelectionEvent event)
          {
          deleteDataFiles(folder, fullCfg);
          }
        });

      MenuItem setPicture = new MenuItem(menu, SWT.PUSH);
      setPicture.setText("Upload instrument picture");
      setPicture.addSelectionListener(new SelectionListener()
        {
        public void widgetDefaultSelected(SelectionEvent event)
          {
          // A new picture is read back from the instrument only after a successful upload, and it
          // replaces the cached image. The system tab's label is not updated here.
          if(setPicture(folder, fullCfg))
            ad2cp.image = getPicture();
          }

        public void widgetSelected(SelectionEvent event)
          {
          if(setPicture(folder, fullCfg))
            ad2cp.image = getPicture();
          }
        });

      MenuItem uploadCommands = new MenuItem(menu, SWT.PUSH);
      uploadCommands.setText("Upload Command File");
      uploadCommands.addSelectionListener(new SelectionListener()
      {
      public void widgetDefaultSelected(SelectionEvent event)
        {
        // The upload runs only when the user actually picked a file, using the path
        // getConfigFilename just stored.
        if(getConfigFilename(folder))
          uploadCommandFile(folder, fullCfg, configFilename);
        }

      public void widgetSelected(SelectionEvent event)
        {
        if(getConfigFilename(folder))
          uploadCommandFile(folder, fullCfg, configFilename);
        }
      });

      MenuItem setDefault = new MenuItem(menu, SWT.PUSH);
      setDefault.setText("Set default configuration");
      setDefault.addSelectionListener(new SelectionListener()
      {
      public void widgetDefaultSelected(SelectionEvent event)
        {
        setDefaultAll(folder, fullCfg);
        }

      public void widgetSelected(SelectionEvent event)
        {
        setDefaultAll(folder, fullCfg);
        }
      });
  }
  
  
  /* Classes */
  
  
  

  public class DopCPTab extends TabbedMenuItem
    {
    protected AD2CPData.AD2CP_config_t cfg;
    protected UIWidgets.LabelledBoolean           enable, enableBottomTrack;
    protected UIWidgets.LabelledReal              cellSize;
    protected UIWidgets.LabelledSpinner           velocityRange;
    protected UIWidgets.LabelledInt               averagingInterval, nCells, nPings;
    protected UIWidgets.LabelledReal              cellStart, cellEnd, powerLevel;
    protected UIWidgets.DropDownSelectionString   coordSystem;
    protected UIWidgets.DropDownSelectionInt      recordFormat;
    protected UIWidgets.DropDownSelectionInt      nBeams;
    protected UIWidgets.LabelledInt               channelMapping;
    protected UIWidgets.DropDownSelectionString   bandwidth;
    protected UIWidgets.DropDownSelectionInt      mux;
    protected UIWidgets.LabelledInt               measurementInterval;
    AD2CPInstrumentConfig.AD2CPDeviceConfig fullCfg;
    
    /**
     * Keeps both the raw configuration and its device wrapper, because the beam limit comes from
     * fullCfg.bbpInfo.maxBeams.
     */
    public DopCPTab(TabbedMenu tabbedMenu, AD2CPInstrumentConfig.AD2CPDeviceConfig par)
      {
      super(tabbedMenu, SWT.NONE);
      tabbedMenu.setSelection(0);
      cfg = par.cfg;
      fullCfg = par;
      }

    /**
     * Compares each widget with the stored configuration and reports the first difference. It
     * always returns false unless startMode is 2, the only mode in which the tab is editable. The
     * velocity range uses a tolerance of 0.1, so 1.25 against 1.3 counts as unchanged.
     */
    public boolean changed()
      {
      if(cfg.startMode != 2)
        return false;

      // Bottom track counts only when the stored value is 0 or 1; other values mean the widget is
      // disabled and is left out of the comparison.
      if((cfg.cp_bottomTrack == 1 || cfg.cp_bottomTrack == 0) && cfg.cp_bottomTrack != enableBottomTrack.getInt())
        return true;
      
      if(cfg.cp_mux != mux.getValue())
        return true;
      
      if(cfg.cp_bandwidth.contentEquals(bandwidth.getValue()) == false)
        return true;
      
      if(cfg.cp_coordSystem.contentEquals(coordSystem.getValue()) == false)
        return true;

      if(cfg.cp_nPings != nPings.getValue())
        return true;

      if(cfg.cp_measurementInterval != measurementInterval.getValue())
        return true;

      if(cfg.cp_nBeams != nBeams.getValue())
        return true;

      if(cfg.cp_channelMapping != channelMapping.getValue())
        return true;

      if(cfg.cp_powerLevel != powerLevel.getValue())
        return true;

      if(cfg.cp_cellSize != cellSize.getValue())
        return true;
      
      if(cfg.cp_averagingInterval != averagingInterval.getValue())
        return true;
      
      // The expected end range is blankingDistance + nCells × cellSize. For example, 0.5 + 10 ×
      // 1.0 = 10.5 must equal the last-cell field.
      if (nCells != null && cellEnd != null &&
          cfg.cp_blankingDistance + (cfg.cp_nCells*cfg.cp_cellSize) != cellEnd.getValue())
        return true;
      
      if(cellStart != null && cfg.cp_blankingDistance != cellStart.getValue())
        return true;
      
      if(Math.abs(cfg.cp_velocityRange - velocityRange.getValue()) > 0.1)
        return true;
      
      if(cfg.cp_enabled != enable.getInt())
        return true;
      
      if(recordFormat != null && cfg.cp_version != recordFormat.getValue())
        return true;
      
      return false;
      }
    
    /**
     * Copies the widgets into cfg. It normalises the cell range first: start and end are swapped
     * when end is not greater than start. It then takes the blanking distance from the first-cell
     * field and recomputes the cell count before storing it.
     */
    public void get()
      {
      cfg.cp_mux = (short) mux.getValue();
      cfg.cp_bandwidth = bandwidth.getValue();

      // A stored bottom-track value other than 0 or 1 is preserved as-is, and the checkbox is
      // forced off and disabled instead of being written back.
      if(cfg.cp_bottomTrack == 0 || cfg.cp_bottomTrack == 1)
        cfg.cp_bottomTrack = (short) (enableBottomTrack.getValue()?1:0);
      else
        {
        enableBottomTrack.enable(false);
        enableBottomTrack.setValue(false);
        }

      cfg.cp_measurementInterval = measurementInterval.getValue();
      
      if(recordFormat != null)
        cfg.cp_version = (short) recordFormat.getValue();
        
      cfg.cp_channelMapping =  channelMapping.getValue();
      cfg.cp_nBeams = nBeams.getValue(); 
      cfg.cp_enabled = enable.getInt();

      // Swapping on ≤ means equal ranges also end up in start ≤ end order, and updateNCells then
      // floors the count at 1.
      if (cellEnd.getValue() <= cellStart.getValue())
        {
        float t = cellStart.getValue();
        cellStart.setValue((double)cellEnd.getValue());
        cellEnd.setValue((double)t);
        updateNCells();
        }

      cfg.cp_nPings = nPings.getValue();
      cfg.cp_powerLevel = (short) powerLevel.getValue();
      cfg.cp_coordSystem = coordSystem.getValue();
      cfg.cp_averagingInterval = averagingInterval.getValue();
      cfg.cp_cellSize = cellSize.getValue();
      
      if(cellEnd != null && cellStart != null && cellEnd.getValue() < cellStart.getValue())
        {
        double temp = cellStart.getValue();
        cellStart.setValue((double)cellEnd.getValue());
        cellEnd.setValue(temp);
        }
      
      if(cellStart != null)
        cfg.cp_blankingDistance = cellStart.getValue(); 
      
      updateNCells();

      // Without a cell-count widget the configuration always gets a single cell.
      if(nCells == null)
        cfg.cp_nCells = 1;
      else
        cfg.cp_nCells = nCells.getValue();    

      cfg.cp_velocityRange = (float) velocityRange.getValue();
      }

    public void revert()
      {
      set();
      }
    
    /**
     * Derives the cell count as (end − start) / size rounded to nearest, with a floor of 1. For
     * example, start 1.0, end 5.0 and size 0.5 give 8.0 + 0.5, which is 8 cells. An end at or
     * below the start gives 1. It runs from each geometry field's modify listener, so the
     * read-only count tracks the user's typing.
     */
    public void updateNCells()
      {
      if (nCells != null && cellEnd != null && cellStart != null)
        {
        int ncells = (int) ((cellEnd.getValue() - cellStart.getValue()) / cellSize.getValue() + 0.5);

        if (ncells <= 0)
          ncells = 1;

        nCells.setValue(ncells);
        }
      else
        cfg.cp_nCells = 1;
      }
    
    
    /**
     * Rebuilds the beam drop-down as "0" through the usable maximum, which is the instrument's
     * maxBeams capped at 4. A stored beam count above that is lowered to match. For example,
     * maxBeams 5 gives options 0 to 4.
     */
    private void updateNBeams()
      {
      int nb = fullCfg.bbpInfo.maxBeams;
      
      if (nb > 4)
        nb = 4;
      
      if (cfg.cp_nBeams > nb)
        cfg.cp_nBeams = nb;

      String[] vals = new String[nb + 1];

      for (int i = 0; i <= nb; i++)
          vals[i] = new String("" + i);

      nBeams.changeSettings(vals);
      
      }
    
    
    /**
     * Loads every widget from cfg and then sets read-only unless startMode is 2. The beam options
     * are rebuilt before the beam value is set, so the stored count is always one of the choices.
     */
    public void set()
      {
      if(recordFormat != null)
        recordFormat.setValue(cfg.cp_version);
      
      mux.setValue(cfg.cp_mux);      
      bandwidth.setValue(cfg.cp_bandwidth);
      measurementInterval.setValue(cfg.cp_measurementInterval);
      channelMapping.setValue(cfg.cp_channelMapping);
      updateNBeams();
      nBeams.setValue(cfg.cp_nBeams);
      enable.setValue(cfg.cp_enabled == 1);
      nPings.setValue(cfg.cp_nPings);
      powerLevel.setValue(cfg.cp_powerLevel);
      coordSystem.setValue(cfg.cp_coordSystem);
      cellSize.setValue(cfg.cp_cellSize);
      averagingInterval.setValue(cfg.cp_averagingInterval);
      
      if(cellStart != null)
        cellStart.setValue(cfg.cp_blankingDistance);
      
      if(nCells != null && cellEnd != null)
        {
        // The last-cell field is set to blankingDistance + nCells × cellSize, which matches the
        // test in changed().
        cellEnd.setValue(cfg.cp_blankingDistance + (cfg.cp_nCells*cfg.cp_cellSize));
        nCells.setValue(cfg.cp_nCells);
        }
      else
        cfg.cp_nCells = 1;
      
      velocityRange.setValue(cfg.cp_velocityRange);
      
      setReadOnly(cfg.startMode != 2);
      
      // Bottom track is shown only for stored values 0 and 1; any other value disables the
      // checkbox and leaves it at its prior state.
      if(cfg.cp_bottomTrack == 0 || cfg.cp_bottomTrack == 1)
        enableBottomTrack.setValue(cfg.cp_bottomTrack != 0);
      else
        enableBottomTrack.enable(false);
      }

    /**
     * Builds the text printout for this tab. The title is the instrument name and type, followed
     * by a dashed underline of (int)(title length × 1.25) dashes, for example 50 dashes for a
     * 40-character title. The range to the last cell is printed as blanking + (nCells − 1) ×
     * cellSize.
     */
    public String getPrintString()
      {
      String out = ad2cp.getName() + " (" + ad2cp.getTypeName() + ") Configuration \n";

      StringBuffer lineBuffer = new StringBuffer((int)((out.length()*1.25)));

      // The loop bound is the buffer's initial capacity, which stays fixed because the appends
      // never exceed it.
      for(int i = 0; i < lineBuffer.capacity(); i++)
        lineBuffer.append('-');
      
      out += lineBuffer.toString()+"\n";
      
      out += "\tCurrent profiling enabled:\t\t"+cfg.cp_enabled;
      out += "\tBottom track enabled:\t\t"+cfg.cp_bottomTrack;
      out += "\tVelocity Range:\t\t"+cfg.cp_velocityRange+"\n";
      out += "\n";
      out += "\tAveraging interval: \t\t\t"+cfg.cp_averagingInterval+" s\n";
      out += "\n";
      out += "\tRange to First Cell: \t"+cfg.cp_blankingDistance+" mm\n";
      out += "\tRange to Last Cell: \t"+(cfg.cp_blankingDistance + (cfg.cp_nCells-1)*cfg.cp_cellSize) +" mm (" + cfg.cp_nCells + " cells)\n";
      out += "\tCell Size: \t\t\t\t"+cfg.cp_cellSize+" mm\n";
      out += "\tPower Level: \t\t\t"+cfg.cp_powerLevel+"\n";
      out += "\tNumber of pings: \t\t\t\t"+cfg.cp_nPings+"\n";
      out += "\tNumber of beams: \t\t\t\t"+cfg.cp_nBeams+"\n";
      out += "\tChannel mapping: \t\t\t\t"+cfg.cp_channelMapping+"\n";
      out += "\tMeasurement interval: \t\t\t"+cfg.cp_measurementInterval+"s\n";
      out += "\tMultiplexor: \t\t\t\t\t"+cfg.cp_mux+"\n";
      out += "\tBandwidth:   \t\t\t\t\t"+cfg.cp_bandwidth+"\n";

      out += "\n";
      out += "\n";
      out += "\tCo-ordinates:    \t\t"+coordSystem.getString(cfg.cp_coordSystem) +"\n";
      out += "\n";
      return out;
      }

    
    
    /**
     * Builds the tab's widgets in four groups plus a profile group, initialised from cfg. It wires
     * beam selection to lock the coordinate system at BEAM below 3 beams and wires the geometry
     * fields to updateNCells. It attaches the pop-up command menu to every group, then calls set()
     * to apply the read-only state.
     */
    public void setup()
      {
        super.setup("Current Profile Mode");
        int labelSize = 12;
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.numColumns = 1;
        comp.setLayout(gl);
        GridData gdata = new GridData(SWT.FILL, SWT.FILL, false, false);
        comp.setLayoutData(gdata);

        Group sampcomp1 = new Group(comp, SWT.NONE);
        GridLayout sampl = new GridLayout();
        sampl.numColumns = 2;
        sampl.verticalSpacing = 0;
        gl.marginTop = 0;
        gl.marginBottom = 0;
        sampcomp1.setLayout(sampl);
        sampcomp1.setLayoutData(gdata);

        enable = new UIWidgets.LabelledBoolean(sampcomp1, "Enable:", cfg.cp_enabled == 1);
        enable.setLabelSize(labelSize);

        // The spinner holds the velocity range with two decimals, from 0.01 to 30.0 m/s, stepping
        // by 0.01.
        velocityRange = new UIWidgets.LabelledSpinner(sampcomp1, "Velocity range (m/s):", cfg.cp_velocityRange, 100);
        velocityRange.setMaximum(30.0);
        velocityRange.setMinimum(0.01);
        velocityRange.setIncrement(0.01);
        velocityRange.setSize(4);
        velocityRange.setDigits(2);
        
        // The display labels map to stored version numbers 0, 2 and 3.
        recordFormat = new UIWidgets.DropDownSelectionInt(sampcomp1, "Data Format:", new String[]{"UOE","V2","V3"},
                                                new int[]{0,2,3},cfg.cp_version);
        enableBottomTrack = new UIWidgets.LabelledBoolean(sampcomp1, "Bottom Track:", false);
        enableBottomTrack.setLabelSize(19);
        
        
        Group sampcomp2 = new Group(comp, SWT.NONE);
        sampl = new GridLayout();
        sampl.numColumns = 2;
        sampl.verticalSpacing = 0;
        sampl.marginHeight = 0;
        sampcomp2.setLayout(sampl);
        sampcomp2.setLayoutData(gdata);

        averagingInterval = new UIWidgets.LabelledInt(sampcomp2, "Averaging Interval (s): ", cfg.cp_averagingInterval);
        averagingInterval.setLabelSize(20);
        averagingInterval.setSize(4);

        measurementInterval = new UIWidgets.LabelledInt(sampcomp2, "Measurement Interval (s): ", cfg.cp_measurementInterval);
        measurementInterval.setLabelSize(20);
        measurementInterval.setSize(4);
        nPings = new UIWidgets.LabelledInt(sampcomp2, "Number of pings: ", cfg.cp_nPings);
        nPings.setLabelSize(20);
        nPings.setSize(4);
        labelSize = 20;
        
        Group sampcomp3 = new Group(comp, SWT.NONE);
        sampl = new GridLayout();
        sampl.numColumns = 2;
        sampl.verticalSpacing = 0;
        sampl.marginHeight = 0;
        sampcomp3.setLayout(sampl);
        sampcomp3.setLayoutData(gdata);
        labelSize = 17;

        powerLevel = new UIWidgets.LabelledReal(sampcomp3, "Power level (dB): ", (int) cfg.cp_powerLevel);
        powerLevel.setLabelSize(labelSize);
        // The power level is capped at 0.0, so only zero or negative dB values can be entered.
        powerLevel.setMax(0.0F);
        powerLevel.setSize(5);
        
        coordSystem = new UIWidgets.DropDownSelectionString(sampcomp3, "Co-ordinate system: ", new String[]{"BEAM", "XYZ", "ENU"}, cfg.cp_coordSystem);

        // Builds the same capped option list as updateNBeams, before the widget exists, and lowers
        // a stored count that exceeds the cap.
        int nb = fullCfg.bbpInfo.maxBeams;
        
        if(nb > 4)
          nb = 4;

        if(cfg.cp_nBeams > nb)
          cfg.cp_nBeams = nb;

        String[] vals = new String[nb + 1];

        for(int i = 0; i <= nb; i++)
          vals[i] = new String("" + i);

        nBeams = new UIWidgets.DropDownSelectionInt(sampcomp3, "Number of beams:", vals, cfg.cp_nBeams);
        nBeams.setLabelSize(labelSize);
        
        nBeams.addSelectionListener(new SelectionListener()
          {
          public void widgetDefaultSelected(SelectionEvent event)
            {
            // With fewer than 3 beams only BEAM coordinates are allowed, so the choice is forced
            // and the drop-down is locked. Three or more beams unlock it again.
            if(nBeams.getValue() < 3)
              {
              coordSystem.setValue("BEAM");
              coordSystem.enable(false);
              }
            else
              coordSystem.enable(true);
            }

          public void widgetSelected(SelectionEvent event)
            {
            if(nBeams.getValue() < 3)
              {
              coordSystem.setValue("BEAM");
              coordSystem.enable(false);
              }
            else
              coordSystem.enable(true);
            }
          });
        
        // A single-beam instrument has only the options 0 and 1, so the drop-down is disabled.
        if(fullCfg.bbpInfo.maxBeams == 1)
          nBeams.enable(false);

        channelMapping = new UIWidgets.LabelledInt(sampcomp3, "Channel Mapping: ", cfg.cp_channelMapping);
        channelMapping.setLabelSize(18);
        channelMapping.setSize(6);
        
        Group profileGroup = new Group(comp, SWT.SHADOW_ETCHED_OUT);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.verticalSpacing = 0;
        profileGroup.setLayout(layout);
        profileGroup.setLayoutData(gdata);
        labelSize = 20;
        
        cellSize = new UIWidgets.LabelledReal(profileGroup, "Cell size (m):", cfg.cp_cellSize);
        cellSize.setSize(5);
        cellSize.setLabelSize(labelSize);
        
        cellSize.addExtendedModifyListener(new ExtendedModifyListener()
          {
          public void modifyText(ExtendedModifyEvent event)
            {
              updateNCells();
            }
          });
        
        nCells = new UIWidgets.LabelledInt(profileGroup, "Number of cells: ", cfg.cp_nCells);
        nCells.setLabelSize(labelSize);
        nCells.setSize(5);
        // The cell count is derived, never typed; it is recomputed whenever size, first range or
        // last range change.
        nCells.setReadOnly(true);
        nCells.enable(false);
        
        cellStart = new UIWidgets.LabelledReal(profileGroup, "Range to first cell (m): ", cfg.cp_blankingDistance);
        cellStart.setLabelSize(labelSize);
        cellStart.setSize(5);
        cellStart.addExtendedModifyListener(new ExtendedModifyListener()
          {
          public void modifyText(ExtendedModifyEvent event)
          {
            updateNCells();
          }
        });

        // The initial last-cell range is blanking + (nCells − 1) × cellSize. set() at the end of
        // setup overwrites it with the nCells × cellSize form.
        cellEnd = new UIWidgets.LabelledReal(profileGroup, "Range to last cell (m): ", cfg.cp_blankingDistance + ((cfg.cp_nCells-1)*cfg.cp_cellSize));
        cellEnd.setLabelSize(labelSize);
        cellEnd.setSize(5);
        cellEnd.addExtendedModifyListener(new ExtendedModifyListener()
        {
        public void modifyText(ExtendedModifyEvent event)
        {
          updateNCells();
        }
      });
        updateNCells();

        
        
        Group sampcomp4 = new Group(comp, SWT.NONE);
        sampl = new GridLayout();
        sampl.numColumns = 2;
        sampl.verticalSpacing = 0;
        sampl.marginHeight = 0;
        sampcomp4.setLayout(sampl);

        bandwidth = new UIWidgets.DropDownSelectionString(sampcomp4, "Bandwidth:", new String[]{"NARROW", "BROAD"}, cfg.cp_bandwidth);
        // The labels map to stored values 1 for Enabled and 0 for Disabled.
        mux = new UIWidgets.DropDownSelectionInt(sampcomp4, "Mux: ", new String[]{"Enabled", "Disabled"}, new int[]{1, 0}, cfg.cp_mux);
        
        setupPopUpMenu(comp, folder, fullCfg);
        setupPopUpMenu(sampcomp1, folder, fullCfg);
        setupPopUpMenu(sampcomp2, folder, fullCfg);
        setupPopUpMenu(sampcomp3, folder, fullCfg);
        setupPopUpMenu(sampcomp4, folder, fullCfg);
        setupPopUpMenu(profileGroup, folder, fullCfg);

        nCells.enable(false);
        
        set();
      }

    /**
     * Toggles both the read-only flag and the enabled state of each widget. Passing true locks the
     * tab when the instrument is not in the editable start mode.
     */
    public void setReadOnly(boolean r)
      {
      nPings.setReadOnly(r);
      nPings.enable(!r);
      recordFormat.setReadOnly(r);
      recordFormat.enable(!r);
      enable.setReadOnly(r);
      enable.enable(!r);
      enableBottomTrack.setReadOnly(r);
      enableBottomTrack.enable(!r);
      measurementInterval.setReadOnly(r);
      measurementInterval.enable(!r);
      measurementInterval.setReadOnly(r);
      nBeams.setReadOnly(r);
      nBeams.enable(!r);
      bandwidth.setReadOnly(r);
      bandwidth.enable(!r);
      mux.setReadOnly(r);
      mux.enable(!r);
      channelMapping.setReadOnly(r);
      channelMapping.enable(!r);
      velocityRange.setReadOnly(r);
      velocityRange.enable(!r);
      nCells.setReadOnly(r);
      nCells.enable(!r);
      powerLevel.setReadOnly(r);
      powerLevel.enable(!r);
      coordSystem.setReadOnly(r);
      coordSystem.enable(!r);
      cellSize.setReadOnly(r);
      cellSize.enable(!r);
      averagingInterval.setReadOnly(r);
      averagingInterval.enable(!r);
      
      if(cellEnd != null)
        {
        cellEnd.setReadOnly(r);
        cellEnd.enable(!r);
        }
      if(cellStart != null)
        {
        cellStart.setReadOnly(r);
        cellStart.enable(!r);
        }
      }
    }

  
  
  
  
  
  /**
   * Burst tab. It mirrors the current-profile tab for the burst_* fields, adds a sampling rate and
   * a sample count, and has no bottom-track, bandwidth or mux controls. Basic mode also locks
   * several fields and enforces a 0.1 minimum on the cell ranges.
   */
  public class DopBurstTab extends TabbedMenuItem
    {
    protected AD2CPData.AD2CP_config_t cfg;
    protected UIWidgets.LabelledBoolean           enable;
    protected UIWidgets.LabelledReal              cellSize;
    protected UIWidgets.LabelledSpinner           velocityRange;
    protected UIWidgets.LabelledInt               sampleRate, nSamples, nCells, nPings;
    protected UIWidgets.LabelledReal              cellStart, cellEnd, powerLevel;
    protected UIWidgets.DropDownSelectionString   coordSystem;
    protected UIWidgets.DropDownSelectionInt      numBeams, recordFormat;
    protected UIWidgets.LabelledInt               channelMapping;
    protected UIWidgets.LabelledInt               measurementInterval;
    AD2CPInstrumentConfig.AD2CPDeviceConfig fullCfg;
    
    public DopBurstTab(TabbedMenu tabbedMenu, AD2CPInstrumentConfig.AD2CPDeviceConfig par)
      {
      super(tabbedMenu, SWT.NONE);
      tabbedMenu.setSelection(0);
      cfg = par.cfg;
      fullCfg = par;
      }

    /**
     * Reports a widget that differs from cfg, and only when startMode is 2. The sampling rate uses
     * a 0.01 tolerance and the velocity range 0.1. The expected end range is blanking + nCells ×
     * cellSize, as set() writes it.
     */
    public boolean changed()
      {
      if(cfg.startMode != 2)
        return false;
      
      if(cfg.burst_measurementInterval != measurementInterval.getValue())
        return true;
      
      if(cfg.burst_channelMapping != channelMapping.getValue())
        return true;

      if(cfg.burst_nBeams != numBeams.getValue())
        return true;
      
      if(cfg.burst_nSamples != nSamples.getValue())
        return true;
      
      if(cfg.burst_nPings != nPings.getValue())
        return true;

      if(cfg.burst_powerLevel != powerLevel.getValue())
        return true;

      if(cfg.burst_cellSize != cellSize.getValue())
        return true;
      
      if(Math.abs(cfg.burst_sampleRate - sampleRate.getValue()) > .01)
        return true;
      
      if (nCells != null && cellEnd != null &&
          cfg.burst_blankingDistance + (cfg.burst_nCells*cfg.burst_cellSize) != cellEnd.getValue())
        return true;
      
      if(cellStart != null && cfg.burst_blankingDistance != cellStart.getValue())
        return true;
      
      if(Math.abs(cfg.burst_velocityRange - velocityRange.getValue()) > 0.1)
        return true;
      
      if(cfg.burst_enabled != enable.getInt())
        return true;
      
      if(recordFormat != null && recordFormat.getValue() != cfg.burst_version)
        return true;
      
      return false;
      }
    
    /**
     * Rebuilds the beam choices as "0" through the instrument's maxBeams with no cap. For example,
     * maxBeams 3 gives "0", "1", "2", "3".
     */
    private void updateNumBeams()
      {
      String[] vals = new String[fullCfg.bbpInfo.maxBeams + 1];

      for (int i = 0; i <= fullCfg.bbpInfo.maxBeams; i++)
          vals[i] = new String("" + i);

      numBeams.changeSettings(vals);
      }

    /**
     * Copies the widgets into the burst fields. In basic mode each cell range below 0.1 is raised
     * to 0.1 first. Start and end are then swapped if end ≤ start, and the blanking distance and
     * cell count come from the normalised fields.
     */
    public void get()
      {
      cfg.burst_measurementInterval = measurementInterval.getValue();
      cfg.burst_channelMapping =  channelMapping.getValue();

      if(recordFormat != null)
        cfg.burst_version = (short) recordFormat.getValue();
      cfg.burst_enabled = enable.getInt();      
      cfg.burst_nBeams = numBeams.getValue();
      cfg.burst_nSamples = nSamples.getValue();
      
      if(basicMode)
        {
        // For example, a start of 0.05 and an end of 0.02 are both raised to 0.1; the swap below
        // then leaves them equal, and the count floors at 1.
        if(cellStart.getValue() < 0.1)
          {
          cellStart.setValue(0.1);
          updateNCells();
          }
        
        if(cellEnd.getValue() < 0.1)
          {
          cellEnd.setValue(0.1);
          updateNCells();
          }
        }

      if (cellEnd.getValue() <= cellStart.getValue())
          {
          float t = cellStart.getValue();
          cellStart.setValue((double)cellEnd.getValue());
          cellEnd.setValue((double)t);
          updateNCells();
          }

      cfg.burst_nPings = nPings.getValue();
      cfg.burst_powerLevel = (short) powerLevel.getValue();
      cfg.burst_coordSystem = coordSystem.getValue();
      // The sampling rate is entered as an int but stored as a float.
      cfg.burst_sampleRate = (float) sampleRate.getValue();
      cfg.burst_cellSize = cellSize.getValue();
      
      if(cellEnd != null && cellStart != null && cellEnd.getValue() < cellStart.getValue())
        {
        double temp = cellStart.getValue();
        cellStart.setValue((double)cellEnd.getValue());
        cellEnd.setValue(temp);
        }
      
      if(cellStart != null)
        cfg.burst_blankingDistance = cellStart.getValue(); 
      
      updateNCells();

      if(nCells == null)
        cfg.burst_nCells = 1;
      else
        cfg.burst_nCells = nCells.getValue();    

      cfg.burst_velocityRange = (float) velocityRange.getValue();
      }

    public void revert()
      {
      set();
      }
    
    /**
     * Same derivation as the profile tab's updateNCells: round((end − start) / size) with a
     * minimum of 1, written into the burst fields.
     */
    public void updateNCells()
      {
      if (nCells != null && cellEnd != null && cellStart != null)
        {
        int ncells = (int) ((cellEnd.getValue() - cellStart.getValue()) / cellSize.getValue() + 0.5);

        if (ncells <= 0)
          ncells = 1;

        nCells.setValue(ncells);
        }
      else
        cfg.burst_nCells = 1;
      }
    
    /**
     * Loads the burst widgets from cfg. The beam options are rebuilt before the value is set, and
     * the sampling rate is truncated to an int for the integer field. The tab ends read-only
     * unless startMode is 2.
     */
    public void set()
      {
      measurementInterval.setValue(cfg.burst_measurementInterval);
      channelMapping.setValue(cfg.burst_channelMapping);
      
      if(recordFormat != null)
        recordFormat.setValue(cfg.burst_version);
      
      enable.setValue(cfg.burst_enabled == 1);
      updateNumBeams();
      numBeams.setValue(cfg.burst_nBeams);
      nSamples.setValue(cfg.burst_nSamples);
      nPings.setValue(cfg.burst_nPings);
      powerLevel.setValue(cfg.burst_powerLevel);
      coordSystem.setValue(cfg.burst_coordSystem);
      cellSize.setValue(cfg.burst_cellSize);
      sampleRate.setValue((int)cfg.burst_sampleRate);
      
      if(cellStart != null)
        cellStart.setValue(cfg.burst_blankingDistance);
      
      if(nCells != null && cellEnd != null)
        {
        cellEnd.setValue(cfg.burst_blankingDistance + (cfg.burst_nCells*cfg.burst_cellSize));
        nCells.setValue(cfg.burst_nCells);
        }
      else
        cfg.burst_nCells = 1;
      
      velocityRange.setValue(cfg.burst_velocityRange);
      
      setReadOnly(cfg.startMode != 2);
      }

    /**
     * Builds the burst section of the printout with the same title and dashed-underline scheme as
     * the other tabs. The power level comes from the widget rather than from cfg.
     */
    public String getPrintString()
      {
      String out = ad2cp.getName() + " (" + ad2cp.getTypeName() + ") Configuration \n";

      StringBuffer lineBuffer = new StringBuffer((int)((out.length()*1.25)));

      for(int i = 0; i < lineBuffer.capacity(); i++)
        lineBuffer.append('-');
      
      out += lineBuffer.toString()+"\n";
      
      out += "\tBurst enabled:\t\t"+cfg.burst_enabled;
      out += "\tBurst velocity Range:\t\t"+cfg.burst_velocityRange+"\n";
      out += "\n";
      out += "\tBurst sampling rate: \t\t\t"+cfg.burst_sampleRate+" Hz\n";
      out += "\n";
      out += "\tBurst range to First Cell: \t"+cfg.burst_blankingDistance+" mm\n";
      out += "\tBurst range to Last Cell: \t"+(cfg.burst_blankingDistance + (cfg.burst_nCells-1)*cfg.burst_cellSize)+" mm (" + cfg.burst_nCells + " cells)\n";
      out += "\tBurst cell Size: \t\t\t\t"+cfg.burst_cellSize+" mm\n";
      out += "\tBurst power Level: \t\t\t"+powerLevel.getValue()+"\n";
      out += "\tBurst number of beams: \t\t"+cfg.burst_nBeams+"\n";
      out += "\tBurst number of pings: \t\t\t\t"+cfg.burst_nPings+"\n";
      out += "\tBurst number of samples: \t\t\t\t"+cfg.burst_nSamples+"\n";
      out += "\tBurst channel mapping: \t\t\t\t"+cfg.burst_channelMapping+"\n";
      out += "\tBurst measurement interval: \t\t\t\t"+cfg.burst_measurementInterval+" s\n";
      out += "\n";
      out += "\n";
      out += "\tCo-ordinates:    \t\t"+coordSystem.getString(cfg.burst_coordSystem) +"\n";
      out += "\n";
      return out;
      }

    
    
    /**
     * Builds the burst widgets from cfg in the same layout as the profile tab. The cell fields get
     * three decimals, the coordinate system is locked below 3 beams, and the pop-up menu is
     * attached to each group. In basic mode pings, coordinates, sampling rate, cell size, velocity
     * range and beam count are disabled before set() runs.
     */
    public void setup()
      {
      super.setup("Burst Mode");
      int labelSize = 12;
      GridLayout gl = new GridLayout();
      gl.marginWidth = 0;
      gl.numColumns = 1;
      comp.setLayout(gl);
      GridData gdata = new GridData(SWT.FILL, SWT.FILL, false, false);
      comp.setLayoutData(gdata);

      Group sampcomp1 = new Group(comp, SWT.NONE);
      GridLayout sampl = new GridLayout();
      sampl.numColumns = 2;
      sampl.verticalSpacing = 0;
      sampcomp1.setLayout(sampl);
      sampcomp1.setLayoutData(gdata);

      enable = new UIWidgets.LabelledBoolean(sampcomp1, "Enable:", cfg.burst_enabled == 1);
      enable.setLabelSize(labelSize);
      velocityRange = new UIWidgets.LabelledSpinner(sampcomp1, "Velocity range (m/s):", cfg.burst_velocityRange, 100);
      velocityRange.setMinimum(0.01);
      velocityRange.setMaximum(30.0);
      velocityRange.setIncrement(0.01);
      velocityRange.setSize(4);
      velocityRange.setDigits(2);
      
      recordFormat = new UIWidgets.DropDownSelectionInt(sampcomp1, "Data Format:", new String[]{"UOE","V2","V3"},
                                              new int[]{0,2,3},cfg.burst_version);
      
      Group sampcomp2 = new Group(comp, SWT.NONE);
      sampl = new GridLayout();
      sampl.numColumns = 2;
      sampl.verticalSpacing = 0;
      sampl.marginHeight = 0;
      sampcomp2.setLayout(sampl);
      sampcomp2.setLayoutData(gdata);

      sampleRate = new UIWidgets.LabelledInt(sampcomp2, "Sampling rate (Hz): ", (int) cfg.burst_sampleRate);
      sampleRate.setLabelSize(20);
      sampleRate.setSize(4);

      measurementInterval = new UIWidgets.LabelledInt(sampcomp2, "Measurement Interval (s): ", cfg.burst_measurementInterval);
      measurementInterval.setLabelSize(20);
      measurementInterval.setSize(4);
      nPings = new UIWidgets.LabelledInt(sampcomp2, "Number of pings: ", cfg.burst_nPings);
      nPings.setLabelSize(20);
      nPings.setSize(4);
      nSamples = new UIWidgets.LabelledInt(sampcomp2, "Number of samples: ", cfg.burst_nSamples);
      nSamples.setLabelSize(23);
      nSamples.setSize(4);
      labelSize = 20;
      
      Group sampcomp3 = new Group(comp, SWT.NONE);
      sampl = new GridLayout();
      sampl.numColumns = 2;
      sampl.verticalSpacing = 0;
      sampl.marginHeight = 0;
      sampcomp3.setLayout(sampl);
      sampcomp3.setLayoutData(gdata);
      labelSize = 17;

      powerLevel = new UIWidgets.LabelledReal(sampcomp3, "Power level (dB): ", (int) cfg.burst_powerLevel);
      powerLevel.setLabelSize(labelSize);
      powerLevel.setMax(0.0F);
      powerLevel.setSize(5);
      coordSystem = new UIWidgets.DropDownSelectionString(sampcomp3, "Co-ordinate system: ", new String[]{"BEAM", "XYZ", "ENU"}, cfg.burst_coordSystem);

      // Applies the under-3-beams lock at start-up as well, since the listener below only reacts
      // to later selections.
      if(cfg.burst_nBeams < 3)
        coordSystem.enable(false);

      String[] vals = new String[fullCfg.bbpInfo.maxBeams + 1];

      for (int i = 0; i <= fullCfg.bbpInfo.maxBeams; i++)
          vals[i] = new String("" + i);

      numBeams = new UIWidgets.DropDownSelectionInt(sampcomp3, "Number of beams:", vals, cfg.burst_nBeams);
      numBeams.setLabelSize(labelSize);
      
      numBeams.addSelectionListener(new SelectionListener()
        {
        public void widgetDefaultSelected(SelectionEvent event)
          {
          if(numBeams.getValue() < 3)
            {
            coordSystem.setValue("BEAM");
            coordSystem.enable(false);
            }
          else
            coordSystem.enable(true);
          }

        public void widgetSelected(SelectionEvent event)
          {
          if(numBeams.getValue() < 3)
            {
            coordSystem.setValue("BEAM");
            coordSystem.enable(false);
            }
          else
            coordSystem.enable(true);
          }
        });
      
      if(fullCfg.bbpInfo.maxBeams == 1)
        numBeams.enable(false);

      channelMapping = new UIWidgets.LabelledInt(sampcomp3, "Channel Mapping: ", cfg.burst_channelMapping);
      channelMapping.setLabelSize(18);
      channelMapping.setSize(6);
      
      Group profileGroup = new Group(comp, SWT.SHADOW_ETCHED_OUT);
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      layout.verticalSpacing = 0;
      profileGroup.setLayout(layout);
      profileGroup.setLayoutData(gdata);
      labelSize = 20;
      
      cellSize = new UIWidgets.LabelledReal(profileGroup, "Cell size (m):", cfg.burst_cellSize);
      cellSize.setSize(5);
      cellSize.setNumDecimals(3);
      cellSize.setLabelSize(labelSize);
      
      cellSize.addExtendedModifyListener(new ExtendedModifyListener()
        {
        public void modifyText(ExtendedModifyEvent event)
          {
            updateNCells();
          }
        });
      
      nCells = new UIWidgets.LabelledInt(profileGroup, "Number of cells: ", cfg.burst_nCells);
      nCells.setLabelSize(labelSize);
      nCells.setSize(5);
      nCells.setReadOnly(true);
      nCells.enable(false);
      
      cellStart = new UIWidgets.LabelledReal(profileGroup, "Range to first cell (m): ", cfg.burst_blankingDistance);
      cellStart.setLabelSize(labelSize);
      cellStart.setSize(5);
      cellStart.setNumDecimals(3);
      cellStart.addExtendedModifyListener(new ExtendedModifyListener()
        {
        public void modifyText(ExtendedModifyEvent event)
        {
          updateNCells();
        }
      });

      cellEnd = new UIWidgets.LabelledReal(profileGroup, "Range to last cell (m): ", cfg.burst_blankingDistance + ((cfg.burst_nCells-1)*cfg.burst_cellSize));
      cellEnd.setLabelSize(labelSize);
      cellEnd.setSize(5);
      cellEnd.setNumDecimals(3);
      cellEnd.addExtendedModifyListener(new ExtendedModifyListener()
      {
      public void modifyText(ExtendedModifyEvent event)
      {
        updateNCells();
      }
    });
      updateNCells();
      
      setupPopUpMenu(comp, folder, fullCfg);
      setupPopUpMenu(sampcomp1, folder, fullCfg);
      setupPopUpMenu(sampcomp2, folder, fullCfg);
      setupPopUpMenu(sampcomp3, folder, fullCfg);
      setupPopUpMenu(profileGroup, folder, fullCfg);

      nCells.enable(false);

      if(basicMode)
        {
        nPings.enable(false);
        coordSystem.enable(false);
        sampleRate.enable(false);
        cellSize.enable(false);
        velocityRange.enable(false);
        numBeams.enable(false);
        }

      set();
      }

    /**
     * Locks or unlocks the burst widgets. For measurement interval and channel mapping only the
     * read-only flag changes; their enabled state is left as it is.
     */
    public void setReadOnly(boolean r)
      {
      enable.setReadOnly(r);
      enable.enable(!r);
      measurementInterval.setReadOnly(r);
      channelMapping.setReadOnly(r);
      nPings.setReadOnly(r);
      nPings.enable(!r);
      nSamples.setReadOnly(r);
      nSamples.enable(!r);
      velocityRange.setReadOnly(r);
      velocityRange.enable(!r);
      nCells.setReadOnly(r);
      nCells.enable(!r);
      powerLevel.setReadOnly(r);
      powerLevel.enable(!r);
      coordSystem.setReadOnly(r);
      coordSystem.enable(!r);
      cellSize.setReadOnly(r);
      cellSize.enable(!r);
      sampleRate.setReadOnly(r);
      sampleRate.enable(!r);
      
      if(cellEnd != null)
        {
        cellEnd.setReadOnly(r);
        cellEnd.enable(!r);
        }
      if(cellStart != null)
        {
        cellStart.setReadOnly(r);
        cellStart.enable(!r);
        }
      recordFormat.setReadOnly(r);
      recordFormat.enable(!r);
      numBeams.enable(!r);
      numBeams.setReadOnly(r);
      }
    }

  
  
  
  
  /**
   * System tab. It holds frequency, sound speed (or automatic calculation), salinity, PTP transmit
   * offset and internal data storage. It also shows read-only instrument identity fields, the
   * instrument picture and a command-mode prompt. Outside basic mode it adds the command-file
   * picker. Its DEPLOY button starts AD2CPMenu.deploy.
   */
  public class BasicDopConfigTab extends TabbedMenuItem
    {
    protected AD2CPData.AD2CP_config_t cfg;
    protected UIWidgets.LabelledReal              salinity;
    protected UIWidgets.LabelledInt               txOffset;
    protected UIWidgets.LabelledBoolean           soundVelocitySet;
    protected UIWidgets.LabelledReal              soundVelocity;
    protected UIWidgets.LabelledBoolean           calcSoundVelocity;
    protected UIWidgets.LabelledString            instrumentType, fwVersion, fwDate, picVersion, dopSerial;
    protected UIWidgets.DropDownSelectionInt      frequency;
    Label                                   configLabel;
    Button                                  loadConfig;
    UIWidgets.LabelledBoolean                     commandMode;
    Group                                   ccomp;
    Button                                  deploy;
    protected UIWidgets.LabelledBoolean           storeInstrumentData;
    Label                                   imageLabel;
    AD2CPInstrumentConfig.AD2CPDeviceConfig fullCfg;
    
    public BasicDopConfigTab(TabbedMenu tabbedMenu, AD2CPInstrumentConfig.AD2CPDeviceConfig par)
      {
      super(tabbedMenu, SWT.NONE);
      tabbedMenu.setSelection(0);
      cfg = par.cfg;
      fullCfg = par;
      }

    /**
     * Compares the system widgets with cfg, and only when startMode is 2; every other start mode
     * reports no changes.
     */
    public boolean changed()
      {
      if(cfg.startMode != 2)
        return false;
      
      if(frequency.getValue() != cfg.plan_frequency)
        return true;
      
      if(soundVelocity.getValue() != cfg.soundVelocity)
        return true;
      
      if(txOffset.getValue() != cfg.txOffset)
        return true;
      
      if(storeInstrumentData.getInt() != cfg.storeDataFiles)
        return true;
      
      if(cfg.salinity != salinity.getValue())
        return true;
      
      return false;
      }

    
    /**
     * Copies the system widgets into cfg. Ticking "Switch To Command Mode" sets startMode to 240;
     * leaving it unticked keeps the current mode.
     */
    public void get()
      {
      cfg.plan_frequency = frequency.getValue();
      cfg.soundVelocity = soundVelocity.getValue();
      cfg.txOffset = txOffset.getValue();
      cfg.storeDataFiles = storeInstrumentData.getInt();
      cfg.salinity = salinity.getValue();
      
      if(commandMode.getValue())
        cfg.startMode = 240;
      }

    
    public void revert()
      {
      set();
      }
    
    
    /**
     * Loads the system widgets from cfg. A stored sound speed of 0 means "calculate", so the speed
     * field is disabled and the calculate box ticked. The transmit offset is editable only when
     * ptpEnable is non-zero. In startMode 2 the command-mode prompt is hidden and the tab
     * unlocked; in any other mode the prompt is shown and the tab locked.
     */
    public void set()
      {
      frequency.setValue(cfg.plan_frequency);
      soundVelocity.setValue(cfg.soundVelocity);
      
      if(cfg.soundVelocity == 0)
        {
        soundVelocity.enable(false);
        calcSoundVelocity.setValue(true);
        }
      else
        {
        soundVelocity.enable(true);
        calcSoundVelocity.setValue(false);
        }
        
      txOffset.setValue(cfg.txOffset);
      
      txOffset.enable(cfg.ptpEnable != 0);
      
      storeInstrumentData.setValue(cfg.storeDataFiles != 0);
      salinity.setValue(cfg.salinity);
      
      if(cfg.startMode == 2)
        {
        commandMode.setValue(false);
        setReadOnly(false);
        ccomp.setVisible(false);
        lockTraverse(false);
        }
      else
        {
        ccomp.setVisible(true);
        setReadOnly(true);
        lockTraverse(true);
        }
      }

    /**
     * Builds the system section of the printout. The coordinate line prints the burst coordinate
     * system as stored text.
     */
    public String getPrintString()
      {
      String out = ad2cp.getName() + " (" + ad2cp.getTypeName() + ") Configuration \n";

      StringBuffer lineBuffer = new StringBuffer((int)((out.length()*1.25)));

      for(int i = 0; i < lineBuffer.capacity(); i++)
        lineBuffer.append('-');
      
      out += lineBuffer.toString()+"\n";
      
      out += "\tFrequency: \t\t\t\t"+cfg.plan_frequency+" kHz\n";
      out += "\tSalinity: \t\t\t\t"+cfg.salinity+" ppt\n";
      out += "\tSpeed of sound: \t\t"+cfg.soundVelocity+" m/s\n";
      out += "\tPTP Tx Offset: \t\t\t"+cfg.txOffset+" us\n";
      out += "\tInstrument Data Files:\t"+cfg.storeDataFiles;
      out += "\n";
      out += "\n";
      out += "\tCo-ordinates:    \t\t"+cfg.burst_coordSystem +"\n";
      out += "\n";
      return out;
      }

    
    
    /**
     * Lays out the system tab: picture label beside the command-mode prompt, sound and salinity
     * group, offset, storage and frequency group, read-only instrument identity group, then the
     * optional command-file row and the DEPLOY button. It restores configFilename from
     * ./ad2cpConfig.txt and finishes with set().
     */
    public void setup()
      {
        super.setup("System");
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.numColumns = 1;
        comp.setLayout(gl);
        GridData gData = new GridData(SWT.LEFT, SWT.FILL, true, true);
        comp.setLayoutData(gData);
        Composite imageComp  = new Composite(comp, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 0;
        imageComp.setLayout(layout);

        imageLabel = new Label(imageComp, SWT.NONE);
        ccomp = new Group(imageComp, SWT.NONE);
        GridLayout ccgrid = new GridLayout();
        ccgrid.numColumns = 1;
        ccomp.setLayout(ccgrid);

        configLabel = new Label(ccomp, SWT.NONE);
        FontData fontData = configLabel.getFont().getFontData()[0];
        // A bold copy of the label's own font is used for the yellow warning, which is shown while
        // the instrument is outside the editable start mode.
        final Font font = new Font(folder.getDisplay(), new FontData(fontData.getName(), fontData.getHeight(), SWT.BOLD));
        configLabel.setFont(font);
        configLabel.setBackground(folder.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
        configLabel.setText("CONFIGURATION DISABLED"+System.getProperty("line.separator")+"Not in command mode");
        
        commandMode = new UIWidgets.LabelledBoolean(ccomp, "Switch To Command Mode: ", false);
        
        Group sampcomp1 = new Group(comp, SWT.NONE);
        GridLayout sampl = new GridLayout();
        sampl.numColumns = 2;
        sampl.verticalSpacing = 0;
        sampl.marginHeight = 0;
        sampcomp1.setLayout(sampl);
        int label1Size = 20;

        calcSoundVelocity = new UIWidgets.LabelledBoolean(sampcomp1, "Calculate sound speed:", false);
        
        calcSoundVelocity.addSelectionListener(new SelectionListener()
          {
          public void widgetDefaultSelected(SelectionEvent event)
            {
            // Ticking the box stores 0, the value set() reads as "calculate". Unticking restores
            // 1500 m/s when the field holds 0, so the speed is never left at 0 while it is entered
            // by hand.
            if(calcSoundVelocity.getValue())
              {
              soundVelocity.enable(false);
              soundVelocity.setValue(0.0);
              }
            else
              {
              if(soundVelocity.getValue() == 0)
                soundVelocity.setValue(1500.0);
              soundVelocity.enable(true);
              }
            }

          public void widgetSelected(SelectionEvent event)
            {
            if(calcSoundVelocity.getValue())
              {
              soundVelocity.enable(false);
              soundVelocity.setValue(0.0);
              }
            else
              {
              if(soundVelocity.getValue() == 0)
                soundVelocity.setValue(1500.0);
              soundVelocity.enable(true);
              }
            }
          });
        
        
        calcSoundVelocity.setLabelSize(label1Size);
        soundVelocity = new UIWidgets.LabelledReal(sampcomp1, "Sound speed (m/s):", cfg.soundVelocity);
        soundVelocity.setSize(7);

        salinity = new UIWidgets.LabelledReal(sampcomp1, "Salinity (ppt):", cfg.salinity);
        salinity.setLabelSize(17);
        salinity.setSize(4);
        
        Group sampcomp2 = new Group(comp, SWT.NONE);
        sampl = new GridLayout();
        sampl.numColumns = 2;
        sampl.verticalSpacing = 0;
        sampl.marginHeight = 0;
        sampcomp2.setLayout(sampl);

        txOffset = new UIWidgets.LabelledInt(sampcomp2, "PTP Tx Offset (us): ", cfg.txOffset);
        txOffset.setLabelSize(label1Size);
        txOffset.setSize(5);

        storeInstrumentData = new UIWidgets.LabelledBoolean(sampcomp2, "Store data internally", cfg.storeDataFiles != 0);
        storeInstrumentData.setLabelSize(label1Size);
        
        // The drop-down shows kHz labels that map one-to-one onto the stored integer frequencies.
        int[] vals = {60, 75, 500, 1000};
        String[] list = {"60", "75", "500", "1000"};
        frequency = new UIWidgets.DropDownSelectionInt(sampcomp2, "Tx frequency (kHz):", list, vals, cfg.plan_frequency);
        frequency.setLabelSize(18);
        

        Group insGroup = new Group(comp, SWT.SHADOW_ETCHED_OUT);
        layout = new GridLayout();
        layout.numColumns = 2;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        insGroup.setLayout(layout);

        
        instrumentType = new UIWidgets.LabelledString(insGroup, "Instrument:");
        instrumentType.setValue(fullCfg.bbpInfo.instrumentName);
        instrumentType.setReadOnly(true);
        instrumentType.setLabelSize(label1Size);
        instrumentType.enable(false);
        
        dopSerial = new UIWidgets.LabelledString(insGroup, "Serial Number:");
        dopSerial.setValue(""+fullCfg.bbpInfo.serialNumber);
        dopSerial.setReadOnly(true);
        dopSerial.enable(false);
        dopSerial.setLabelSize(15);
        
        fwVersion = new UIWidgets.LabelledString(insGroup, "Firmware:");
        // The firmware string combines the board version, the baseband firmware version and the
        // FPGA version.
        fwVersion.setValue(""+fullCfg.boardInfo.fwVersion+"."+fullCfg.bbpInfo.fwVersion+"/"+fullCfg.bbpInfo.fpgaVersion);
        fwVersion.setLabelSize(12);
        fwVersion.setReadOnly(true);
        fwVersion.enable(false);
        final File file = new File("./ad2cpConfig.txt");

        if(!basicMode)
          {
          final Group cfgcomp = new Group(comp, SWT.NONE);
          GridLayout cfgl = new GridLayout();
          cfgl.numColumns = 2;
          cfgl.verticalSpacing = 0;
          cfgl.marginHeight = 0;
          cfgcomp.setLayout(cfgl);
          String content = "";

          // Reads the whole saved path file into a char array sized by the file's length. A
          // missing file leaves content empty, so configFilename becomes "" and the name field
          // stays blank.
          try
            {
            FileReader reader = new FileReader(file);
            char[] chars = new char[(int) file.length()];
            reader.read(chars);
            content = new String(chars);
            reader.close();
            }
          catch (IOException e)
            {}

          // CR/LF pairs are stripped so the single line written by getConfigFilename yields a bare
          // path.
          configFilename = content.replace("\r\n", "");
          commandFileName = new UIWidgets.LabelledString(cfgcomp, "");
          commandFileName.setReadOnly(true);
          commandFileName.enable(false);
          commandFileName.setSize(41);

          File cfgfile = new File(configFilename);

          if(cfgfile.exists())
            commandFileName.setValue(cfgfile.getName());

          Button browse = new Button(cfgcomp, SWT.PUSH);
          browse.setText("Browse...");
          browse.addSelectionListener(new SelectionAdapter()
            {
            public void widgetSelected(SelectionEvent event)
            {
              getConfigFilename(cfgcomp);
            }
          });

          loadConfig = new Button(cfgcomp, SWT.PUSH);
          loadConfig.setText("Upload command file");
          loadConfig.addSelectionListener(new SelectionAdapter()
            {
            public void widgetSelected(SelectionEvent event)
            {
              // Uploads the remembered file without a dialog; when configFilename is empty,
              // uploadCommandFile reports that it could not open the file.
              uploadCommandFile(folder, fullCfg, configFilename);
            }
          });
          }
        
        Composite dComp  = new Composite(comp, SWT.NONE);
        RowLayout rl = new RowLayout();
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.CENTER;
        dComp.setLayout(rl);
        dComp.setLayoutData(gd);
        deploy = new Button(dComp, SWT.PUSH);
        deploy.setText("DEPLOY");
        final Font font2 = new Font(folder.getDisplay(), new FontData(fontData.getName(), fontData.getHeight(), SWT.BOLD));
        deploy.setFont(font2);

        deploy.addSelectionListener(new SelectionAdapter()
          {
          public void widgetSelected(SelectionEvent event)
          {
            // Qualified with AD2CPMenu.this because this tab's deploy field, a Button, hides the
            // outer method's name.
            AD2CPMenu.this.deploy(folder, fullCfg);
          }
        });
        
        insGroup.setLayoutData(gData);
        sampcomp2.setLayoutData(gData);
        sampcomp1.setLayoutData(gData);
        
        setupPopUpMenu(comp, folder, fullCfg);
        setupPopUpMenu(sampcomp1, folder, fullCfg);
        setupPopUpMenu(sampcomp2, folder, fullCfg);
        setupPopUpMenu(insGroup, folder, fullCfg);

        set();
      }

    /**
     * Shows the instrument picture next to the command-mode prompt; setMessage calls it once a
     * picture is available.
     */
    void addImage(Image image)
      {
      imageLabel.setImage(image);
      }
    
    
    /**
     * Locks or unlocks the editable system widgets and the DEPLOY and upload buttons. The transmit
     * offset is left alone, because set() enables it from ptpEnable.
     */
    public void setReadOnly(boolean r)
      {
      calcSoundVelocity.enable(!r);
      calcSoundVelocity.setReadOnly(r);
      soundVelocity.setReadOnly(r);
      soundVelocity.enable(!r);
      salinity.setReadOnly(r);
      salinity.enable(!r);
      frequency.enable(!r);
      frequency.setReadOnly(r);
      storeInstrumentData.setReadOnly(r);
      storeInstrumentData.enable(!r);
      if(loadConfig != null)
        loadConfig.setEnabled(!r);
      
      deploy.setEnabled(!r);
      }
    }

  
 
  
  /* Methods */

  @Override
  public void setMessage(SRRMessage message)
    {
    super.setMessage(message);
    
    if(ad2cp.image == null)
      {
      ad2cp.image = getPicture();
      }

    if(ad2cp.image != null)
      cfgMenuBasic.addImage(ad2cp.image);
    }

  
  /**
   * Creates the tabs for an AD2CP configuration. Any other configuration type returns right after
   * the superclass constructor with no tabs and null fields. The profile tab is set up before
   * basicMode is assigned, so only the burst and system tabs see the basic flag during their
   * setup. The burst tab exists only when burst_enabled is 0 or 1.
   */
  public AD2CPMenu(InstrumentConfig ins, TabbedMenu tab, boolean basic)
    {
    super(ins, true, tab);
    
    if((ins instanceof AD2CPInstrumentConfig) == false)
      return;
    
    ad2cp = (AD2CPInstrumentConfig) ins;
    insCfg = ins;
    devCfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) ins.devices[0];
    
    //Profiling Menu
    cfgMenuCP = new DopCPTab(menu, devCfg);
    cfgMenuCP.setup();
    basicMode = basic;
    // The basic flag is also stored on the device configuration so that other code holding the
    // device can see which menu variant is in use.
    devCfg.basicMenu = basicMode;
    
    //Burst Menu
    if(devCfg.cfg.burst_enabled == 0 || devCfg.cfg.burst_enabled == 1)
      {
      cfgMenuBurst = new DopBurstTab(menu, devCfg);
      cfgMenuBurst.setup();
      }
    //Basic Menu
    cfgMenuBasic = new BasicDopConfigTab(menu, devCfg);
    cfgMenuBasic.setup();
    }
  
  /**
   * Joins the printouts of the system, burst (when present), profile and file tabs, separated by
   * blank lines.
   */
  @Override
  public String getPrintString()
    {
    String out = cfgMenuBasic.getPrintString();
    out += "\n\n";
    if(cfgMenuBurst != null)
      out += cfgMenuBurst.getPrintString();
    out += "\n\n";
    out += cfgMenuCP.getPrintString();
    out += "\n\n";
    out += fileTab.getPrintString();
    return out;
    }

  }//End of outer class
