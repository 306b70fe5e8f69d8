/*
 * Builds the SWT panel for one connected instrument: a top row holding the acquisition toolbar, a
 * cool bar handed to an optional DataScope, and a status group of coloured lights, above a
 * scrolling area for plots. Toolbar buttons, the pop-up menu and the configuration dialog drive a
 * shared SRRMessage. Methods that send commands bracket each exchange with take() and give(),
 * writing commands and reading replies into config, statusData and error strings. The flags
 * recordData and collectionStarted hold acquisition state, and updateButtons redraws the toolbar
 * from them. Callers must supply setMessage, setInstrument, setHeader and setAttachDescriptor
 * before the methods that use those objects, and status records passed to statusUpdate feed both
 * the lights and any registered Monitor.
 */
package menus;

import comms.SRRMessage;
import comms.TypeIO;

import data.AttachDescriptor;
import data.FileHeaderDescriptor;
import data.FileIO;
import data.InstrumentConfig;
import data.StatusData;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import viewer.DataScope;

public class InstrumentPanel extends Composite {

	private ToolBar toolBar = null;
	
	/**
	 * The Display current at construction; code that may run off the UI thread goes through it
	 * with syncExec or asyncExec.
	 */
	Display display;
	Shell shell;
	/**
	 * Passed to InstrumentConfigurationMenu.newConfigurationMenu; the constructor sets it from its
	 * basicMenu argument.
	 */
	boolean basicConfig=true;
	public StatusLayout statusGroup;
	/**
	 * Eight colours indexed by the status colour code 0 to 7 and filled in the constructor; a code
	 * outside that range throws ArrayIndexOutOfBoundsException wherever it is looked up.
	 */
	Color [] colorTable;
	/**
	 * Receivers of status records and collection-stop texts; addMonitor skips one already present,
	 * and disconnect empties the list.
	 */
	protected ArrayList<Monitor> monitors;
	CoolBar scopeCoolBar;
	
	/**
	 * Last error text passed to displayError. It is stored even when errDisplay suppresses the
	 * dialog, so callers can still fetch it with getError.
	 */
	String errString;
	
	public String type() {return "Panel";}
	
	boolean errDisplay = true;
	Menu topMenu;
	MenuItem upgradeItem;
	MenuItem readConfigItem;
	
	/**
	 * Returns the last error, or null if there is none. With reset true the stored text is
	 * cleared, so the next call returns null until a new error arrives.
	 */
	public String getError(boolean reset){
		String s = errString;
		if(reset) errString = null;
		return s;
	}
	
	public void displayErrorUI(boolean enabled){errDisplay = enabled;}
	public boolean getDisplayErrorUI(){return errDisplay;}
	
	/**
	 * Always records the error, but shows a dialog on the given shell only while errDisplay is
	 * true.
	 */
	public void displayError(String error, Shell shell){
		errString=error;
		if(errDisplay){
			UIWidgets.displayError(error, shell);
		}
	}
	public void displayError(String error){
		errString=error;
		if(errDisplay){
			UIWidgets.displayError(error);
		}
	}
	
	public void addMonitor(Monitor monitor){
		if(!monitors.contains(monitor)){
			monitors.add(monitor);
		}
	}
	public void deleteMonitor(Monitor monitor){
		monitors.remove(monitor);
	}
	
	/**
	 * Group in the top row showing the instrument name and a row of coloured lights, one Status
	 * composite per light. Lights are created on demand by update and are addressed by the status
	 * record's id.
	 */
	public class StatusLayout
	{		
		Group group;
		Composite lightsComp;
		Label instrumentLabel;
		protected ArrayList<Status> statusLights;
		public int getNLights(){return statusLights.size();}
		/**
		 * The index getters check only the upper bound. An index at or past the light count gives
		 * null or -1, while a negative index reaches ArrayList.get and throws.
		 */
		public Color getLightColor(int index){
			if(index<statusLights.size()){
				return statusLights.get(index).getBackground();
			}else{
				return null;
			}
		}
		public int getLightColorInt(int index){
			if(index<statusLights.size()){
				return statusLights.get(index).data.colour;
			}else{
				return -1;
			}
		}
		public String getLightText(int index){
			if(index<statusLights.size()){
				return statusLights.get(index).getToolTipText();
			}else{
				return null;
			}
		}
		public int getLightLevel(int index){
			if(index<statusLights.size()){
				return statusLights.get(index).data.level;
			}else{
				return -1;
			}
		}
		
		/**
		 * One light: its background shows the colour, and data holds the last status record
		 * applied to it.
		 */
		public class Status extends Composite{
			public StatusData data = new StatusData();
			public Status (Composite parent, int style){
				super(parent,style);
			}
		}
		
		/**
		 * The group is right-aligned in its grid cell and has two columns, the label first and the
		 * lights second.
		 */
		public StatusLayout(Composite comp){
			GridData gridData2 = new GridData();
		      gridData2.horizontalAlignment = GridData.END;
		      gridData2.grabExcessHorizontalSpace = true;
		      gridData2.verticalAlignment = GridData.CENTER;

			  group = new Group(comp,SWT.NONE);
			  GridLayout grid = new GridLayout(); grid.numColumns=2;
			  
			  group.setLayout(grid);
			  group.setLayoutData(gridData2);
			  
			  statusLights = new ArrayList<Status>();
			  instrumentLabel = new Label(group,SWT.NONE);  
			  // The trailing spaces make the initial pack give the label room beyond this short
			  // placeholder text.
			  this.instrumentLabel.setText("Instrument:                                                  "); 
			  this.instrumentLabel.pack();
			  
			  lightsComp = new Composite(group,SWT.NONE);	
			  // Lights sit in one horizontal row that never wraps, 6 pixels apart and vertically
			  // centred.
			  RowLayout rowLayout1 = new RowLayout();
			  rowLayout1.fill = true;
			  rowLayout1.wrap = false;
			  rowLayout1.pack = true;
			  rowLayout1.type = SWT.HORIZONTAL;
			  rowLayout1.justify = true;
			  rowLayout1.spacing=6;
			  rowLayout1.center = true;
			  
			  lightsComp.setLayout(rowLayout1);
			  this.group.pack();
		}
		/**
		 * Looks the colour code up in colorTable and adds a light with no tooltip text.
		 */
		void addStatusLight(short colour){
			addStatusLight(colorTable[colour],"");
		}
		/**
		 * syncExec blocks the caller until the UI thread has added the light to statusLights, so a
		 * status record that follows can already address it by index. Both the group and the whole
		 * top row are re-laid out to fit it. Once the display is disposed, no light is added.
		 */
		void addStatusLight(Color colour, String text){
			if(!display.isDisposed()){
				display.syncExec(new Runnable(){
					public void run(){ 
						final Status comp = new Status(lightsComp,SWT.BORDER);
						statusLights.add(comp);
						comp.setLayout(new GridLayout());
						comp.setBackground(colour);
						comp.setToolTipText(text);
						group.layout(true);
						topComposite.layout(true);
					}
				});
			}
		}
		/**
		 * A record with level 4 and type 1 declares how many lights exist: id is the count, and
		 * missing lights are appended in that record's colour. For example, with 2 lights and id
		 * 5, three are added. Level 4 with any other type is ignored. Any other level recolours
		 * light number id, and is ignored when id is not below the current count.
		 */
		public void update(StatusData statusData){
			if(statusData.level==4){
				if(statusData.type==1){
					if(statusLights.size()<statusData.id){
						int count = statusData.id - statusLights.size();
						for(int i=0; i<count; i++){
							addStatusLight(statusData.colour);
						}
					}
				}
			}else{
				if(statusData.id < statusLights.size() && !display.isDisposed()){ 				
					// Values are captured here because statusData is the panel's single buffer,
					// which the next statusUpdate overwrites before the asynchronous run executes.
					// For the same reason the light's data field gets the result of clone() rather
					// than the shared object.
					final int id = (int)statusData.id;
					final int colour = statusData.colour;
					final String text = new String(statusData.text);
					statusLights.get(id).data = (StatusData)statusData.clone();
					// asyncExec does not wait, so the reading thread continues at once; the
					// isDisposed check covers a light destroyed before the run executes.
					display.asyncExec(new Runnable() { 
						public void run() {
							if(!statusLights.get(id).isDisposed()){
								statusLights.get(id).setBackground(colorTable[colour]);
								statusLights.get(id).setToolTipText(text);
							}
						}
					});
				}
			}
		}

		void pack(){
			group.pack();
		}
		void setText(String text){
			instrumentLabel.setText(text);
		}
	}

	/**
	 * Display.getCurrent() ties construction to the UI thread; elsewhere it yields null and the
	 * next line throws. initialize must run before the DataScope is built because it creates
	 * scopeCoolBar and plotComposite.
	 */
	public InstrumentPanel(Composite parent, int style, boolean basicMenu, boolean scope) {
		super(parent, style);
		this.display=Display.getCurrent();
		colorTable = new Color[8];
		this.colorTable[7]=this.display.getSystemColor(SWT.COLOR_BLACK);
		this.colorTable[1]=this.display.getSystemColor(SWT.COLOR_RED);
		this.colorTable[2]=this.display.getSystemColor(SWT.COLOR_DARK_YELLOW);
		this.colorTable[3]=this.display.getSystemColor(SWT.COLOR_YELLOW);
		this.colorTable[4]=this.display.getSystemColor(SWT.COLOR_GREEN);
		this.colorTable[5]=this.display.getSystemColor(SWT.COLOR_BLUE);
		this.colorTable[6]=this.display.getSystemColor(SWT.COLOR_MAGENTA);
		this.colorTable[0]=this.display.getSystemColor(SWT.COLOR_WHITE);
		initialize();
		
		// With scope false dataScope stays null; pauseDisplay, doPauseData and startCollection
		// check for that before using it.
		if(scope){
			dataScope = new DataScope(scopeCoolBar);
			dataScope.setComposite(plotComposite);
			dataScope.setDisplay(display);
		} else {
			dataScope = null;
		}
		
		this.shell = this.getShell();
		this.basicConfig=basicMenu;
		statusData = new StatusData();
		this.monitors = new ArrayList<Monitor>();
	}

	/**
	 * The panel size follows the screen height: below 500 gives 500x300, 500 to 800 gives 800x500,
	 * and anything taller gives 1000x800. A 768-pixel-high screen therefore gets 800x500.
	 */
	protected void initialize() {
		this.setLayout(new GridLayout());
		this.createTopComposite();
		this.createScrolledComposite();
		Rectangle rect = display.getBounds();
		if (rect.height<500){
			this.setSize(500, 300);
		}else if (rect.height<=800){
			this.setSize(800, 500);
		}else{
			this.setSize(1000, 800);
		}
		
	}
	
	/**
	 * Top row of three grid columns filled in creation order: the toolbar's cool bar, then the
	 * scope cool bar, then the status group. The same pop-up menu is attached to the panel and to
	 * the top row.
	 */
	private void createTopComposite() {
	    GridData gridData4 = new GridData();
	      gridData4.grabExcessHorizontalSpace = true;
	      gridData4.verticalAlignment = GridData.BEGINNING;
	      gridData4.horizontalAlignment = GridData.FILL;
	      GridLayout gridLayout = new GridLayout();
	      gridLayout.numColumns = 3;
	      gridLayout.makeColumnsEqualWidth = false;
	      topComposite = new Composite(this, SWT.NONE);
	      
	      topMenu = new Menu(topComposite.getShell(),SWT.POP_UP);
	      setMenu(topMenu);
	      topComposite.setMenu(topMenu);
	      
	      final MenuItem disconnectItem = new MenuItem(topMenu,SWT.PUSH);
	      disconnectItem.setText("Disconnect");
	      // Selection and default selection run the same action, a pattern repeated for every menu
	      // and tool item here.
	      disconnectItem.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				disconnect();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				disconnect();
			}
	    	  
	      });
	      
	      // upgradeItem and readConfigItem are kept as fields so setInstrument can enable them
	      // according to what the instrument's config supports.
	      upgradeItem = new MenuItem(topMenu,SWT.PUSH);
	      upgradeItem.setText("Upgrade firmware");
	      upgradeItem.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				upgrade();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				upgrade();
			}	    	  
	      });
	      
	      
	      readConfigItem = new MenuItem(topMenu,SWT.PUSH);
	      readConfigItem.setText("Read configuration from data file");
	      readConfigItem.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				readConfigurationFromDataFile();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				readConfigurationFromDataFile();
			}	    	  
	      });	      

	      topComposite.setLayout(gridLayout);
	      topComposite.setLayoutData(gridData4);
	      createToolBar(topComposite);
	      scopeCoolBar = new CoolBar(topComposite, SWT.FLAT | SWT.BORDER);
	      this.statusGroup= new StatusLayout(topComposite);
	  }
	
	/**
	 * plotComposite is the scrolled content handed to the DataScope. With expansion on and a
	 * 700x400 minimum, scroll bars appear only when the visible area is smaller than that.
	 */
	private void createScrolledComposite() {
	      GridData gridData1 = new GridData();
	      gridData1.horizontalAlignment = GridData.FILL;
	      gridData1.verticalAlignment = GridData.FILL;
	      gridData1.grabExcessVerticalSpace = true;
	      gridData1.grabExcessHorizontalSpace = true;
	      scrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
	      scrolledComposite.setLayout(new RowLayout());
	      scrolledComposite.setLayoutData(gridData1);
	      scrolledComposite.setMinSize(700, 400);
	      scrolledComposite.setExpandHorizontal(true);
	      scrolledComposite.setExpandVertical(true);

	      plotComposite = new Composite(scrolledComposite, SWT.NONE);
	      scrolledComposite.setContent(plotComposite);
	  }
	
	 /**
	  * Loads an image from the classpath under /images and returns null when the resource is
	  * absent. The finally block closes the stream whether or not the Image constructor succeeds.
	  */
	 private Image getImage(String name) {
		  String loc = "/images/" + name;
		  InputStream stream = UIWidgets.class.getResourceAsStream(loc);
		  if (stream == null)
			  return null;
		  
		  try {return new Image(Display.getCurrent(), stream);} finally {UIWidgets.closeStream(stream);}
	  }

	public boolean isDataPaused(){
		return this.pauseDataButton.getSelection();
	}
	/**
	 * The resource is a horizontal strip of square icons whose side equals the strip height, so
	 * the count is width divided by height. A 384x32 strip yields 12 icons at x = 0, 32, up to
	 * 352. Indices up to 11 are used below, so a strip of fewer than 12 icons throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setIcons(String name) {
		Image allIcons = getImage(name);
		if (allIcons == null) return;
		Rectangle bounds = allIcons.getBounds();
		
		Image[] icons = new Image[bounds.width/bounds.height];
		GC gc = new GC(allIcons);
		for (int i = 0; i < icons.length; i++) {
			icons[i] = new Image(Display.getCurrent(), bounds.height, bounds.height);
			// Copies the square at x = i*height from the strip into the new image. That copy is
			// then made transparent and the intermediate image disposed.
			gc.copyArea(icons[i], i * bounds.height, 0);
			Image oldIcon = icons[i];
			icons[i] = UIWidgets.getTransparentImage(oldIcon.getImageData());
			oldIcon.dispose();
		}
		  
		/* Retrieve the appropriate icons */
		startImage = icons[6];
		stopImage = icons[8];
		recordImage = icons[10];
		noRecordImage = icons[11];
		
		// updateButtons needs startImage and stopImage, so it can run only once they are set
		// above.
		updateButtons();
		this.resetItem.setImage(icons[4]);
		configureItem.setImage(icons[5]);
		recordDataButton.setImage(recordImage);
		noRecordDataButton.setImage(noRecordImage);
		gc.dispose();
		allIcons.dispose();	
		pauseDataButton.setImage(UIWidgets.getTransparentImage("pause.png"));
		
		/* Pack cool items layout */
		toolBar.pack();
		// The toolbar is packed only after every image is set, because its size depends on them.
		// The cool item then takes that size as both its preferred and its minimum size.
		Point size = toolBar.getSize();
		toolBarItem.setControl(toolBar);
		toolBarItem.setSize(toolBarItem.computeSize(size.x, size.y));
		toolBarItem.setMinimumSize(size);
	}
	
	/**
	 * Needs a panel built with scope true; otherwise dataScope is null and this call throws.
	 */
	public void loadDefaults(String name){
		dataScope.loadDefaults(name);		
	}
	
	/**
	 * Redraws the toolbar from state. The start item shows the stop image and tooltip while
	 * collectionStarted is true. The record and no-record items act as a pair: the one matching
	 * recordData is selected and disabled, the other unselected and enabled. Every item is checked
	 * for disposal because this also runs inside syncExec after the panel may have gone.
	 */
	protected void updateButtons() {
		if (!startAcquisition.isDisposed()) {
			if (collectionStarted) {
				startAcquisition.setImage(stopImage);
				startAcquisition.setToolTipText("Stop Collecting Data");
			} else {
				startAcquisition.setImage(startImage);
				startAcquisition.setToolTipText("Start Collecting Data");
			}
		}
		
		if(!recordDataButton.isDisposed()){
			recordDataButton.setEnabled(!recordData);
			recordDataButton.setSelection(recordData);
		}
		
		if(!noRecordDataButton.isDisposed()){
			noRecordDataButton.setEnabled(recordData);
			noRecordDataButton.setSelection(!recordData);
		}

		if(!pauseDataButton.isDisposed()){
			if(pauseDataButton.getSelection()){
				pauseDataButton.setToolTipText("Pause data display");
			} else {
				pauseDataButton.setToolTipText("Display data");
			}
		}
	}
	
 /**
  * While collecting, startCollection is called again so the instrument receives the new record
  * mode as the sub-command of command 6.
  */
 public void doRecordData(boolean record){
	 recordData = record;
	 if(collectionStarted){
		 this.startCollection();
	 }
	 updateButtons();
 }
 
 public boolean isCollectionStarted(){return collectionStarted;}
 
 /**
  * Toggles acquisition. On stop, collectionStarted is left for collectionStopped or reset to
  * clear. On start with setup true, setupCollection must return null first; an error string leaves
  * collection off. Items are disabled only while the commands run, since updateButtons at the end
  * recomputes them from recordData.
  */
 public void doStartAcquisition(boolean setup){
	 
	 if(collectionStarted){
		 startAcquisition.setEnabled(false);
		 stopCollection();
		 recordDataButton.setEnabled(true);
		 startAcquisition.setEnabled(true);
	 }else{
		String err = null;
		if(setup)err=this.setupCollection();
		if(err==null){
			startAcquisition.setEnabled(false);
			recordDataButton.setEnabled(false);
			startCollection();
			startAcquisition.setEnabled(true);
		}
	 }
	 updateButtons();
 }
 
 /**
  * Pauses only the plot; unlike doPauseData, it leaves the pause tool item as it is.
  */
 public void pauseDisplay(boolean enable){
	 if(dataScope!=null){
		 dataScope.pauseData(enable);
	 }
 }
 
/**
 * Keeps the pause check item, the DataScope and the tooltip in step; the item's own listener calls
 * this with the item's new selection.
 */
public void doPauseData(boolean pause) {

	this.pauseDataButton.setSelection(pause);
	if(dataScope!= null){
		dataScope.pauseData(pause);
	}
	updateButtons();
}
	  
  /**
   * Items are created in display order: start, separator, configure, record, no-record, pause,
   * separator, reset. setIcons runs last because it sets images on these items and sizes the cool
   * item created here.
   */
  private void createToolBar(Composite comp) {
	  CoolBar coolBar;
	  
	  /* Create CoolBar */
	  coolBar = new CoolBar(comp, SWT.FLAT | SWT.BORDER);
	  toolBarItem = new CoolItem (coolBar, SWT.NONE);
	  
	  /* Create toolbar */
	  toolBar = new ToolBar(coolBar, SWT.FLAT);
	  coolBar.setLocked(false);
	  startAcquisition = new ToolItem(toolBar, SWT.PUSH);
	  new ToolItem(toolBar, SWT.SEPARATOR);
	  configureItem = new ToolItem(toolBar, SWT.PUSH);
	  configureItem.setToolTipText("Configure instrument and disk storage parameters");
	  
	  recordDataButton = new ToolItem(toolBar, SWT.CHECK);
	  recordDataButton.setSelection(this.recordData);
	  recordDataButton.addSelectionListener(new SelectionListener() { 
		public void widgetSelected(SelectionEvent e) {
			doRecordData(true);
		}
		public void widgetDefaultSelected(SelectionEvent e) {
			doRecordData(true);
		}
	  });
	  recordDataButton.setToolTipText("Save collected data to disk");

	  noRecordDataButton = new ToolItem(toolBar, SWT.CHECK);
	  noRecordDataButton.setSelection(this.recordData);
	  noRecordDataButton.addSelectionListener(new SelectionListener() { 
		public void widgetSelected(SelectionEvent e) {
			doRecordData(false);
		}
		public void widgetDefaultSelected(SelectionEvent e) {
			doRecordData(false);
		}
	  });
	  noRecordDataButton.setToolTipText("Do not save collected data to disk");
	  // This second setSelection replaces the one made at creation, so the no-record item starts
	  // selected whenever recordData is false.
	  noRecordDataButton.setSelection(!this.recordData);
	  
	  // buttons for pausing display of data;
	  pauseDataButton = new ToolItem(toolBar, SWT.CHECK);
	  pauseDataButton.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				doPauseData(pauseDataButton.getSelection());
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				doPauseData(pauseDataButton.getSelection());
			}
		  
	  });
	  
	  new ToolItem(toolBar, SWT.SEPARATOR);
	  resetItem = new ToolItem(toolBar, SWT.PUSH);
	  resetItem.setToolTipText("Re-connect to the instrument using existing connection parameters");
	  
	  configureItem.addSelectionListener(new SelectionListener() { 
		public void widgetSelected(SelectionEvent e) {
			configure();
		}
		public void widgetDefaultSelected(SelectionEvent e) {
			configure();
		}
	  });
	  
	  startAcquisition.addSelectionListener(new SelectionListener() { 
		public void widgetSelected(SelectionEvent e) {
			doStartAcquisition(true);
		}
		public void widgetDefaultSelected(SelectionEvent e) {
			doStartAcquisition(true);
		}
	  });
	  
	  resetItem.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				reset();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				reset();
			}
		  
	  });
	  
	  setIcons("Vectrino.bmp");
	  
}
  
  
	/**
	 * Reads strings from the message streams for error and stop texts, and writes the 32-bit
	 * length at the start of a firmware upgrade.
	 */
	TypeIO typeIO = new TypeIO();
	/**
	 * Single status buffer reread by every statusUpdate; StatusLayout.update copies whatever it
	 * keeps.
	 */
	StatusData statusData;
	int instrumentID;
	AttachDescriptor.tAttachDescriptor attachDescriptor;
	InstrumentConfigurationMenu instrumentConfigurationMenu;
	
  private ProcessedTabbedMenu tabMenu;
  
  public void setAttachDescriptor(AttachDescriptor.tAttachDescriptor desc){
	  attachDescriptor = desc;
  }
  public AttachDescriptor.tAttachDescriptor getAttachDescriptor(){
	  return attachDescriptor;
  }
  /**
   * Needs setMessage first, because the instrument ID is also given to message. The data-file and
   * upgrade menu items follow the config's supportsConfig and supportsUpgrade flags.
   */
  public void setInstrument(InstrumentConfig cfg){
		  instrumentID = cfg.getID();  
		  statusGroup.setText(cfg.getName()+" ("+cfg.getTypeName()+") : ");
		  statusGroup.pack();
		  config=cfg;
		  readConfigItem.setEnabled(cfg.supportsConfig);
		  upgradeItem.setEnabled(cfg.supportsUpgrade);
		  this.message.setInstrumentID(instrumentID);
  }
  public int getID(){return instrumentID;}
	
	/**
	 * Configuration dialog that also applies changes to the instrument. Each way of closing it
	 * nulls instrumentConfigurationMenu, so configure opens a fresh menu next time.
	 */
	private class ProcessedTabbedMenu extends TabbedMenu
	{
		/**
		 * When collecting and the user confirms, collection is stopped, set up with the new config
		 * and restarted; if the user declines, nothing is sent. When not collecting, config is
		 * written with command 1 and the reply read back into the same object. A reply command of
		 * 11 marks an error: command 4 fetches its text, which is shown and sets errored.
		 */
		public int processApply()
		{
			int ret = super.processApply();
			
			if (collectionStarted)
			{
				if (SWT.OK == UIWidgets.getResponse("Do you want to stop collection, reconfigure and then re-start?", getShell()))
				{
					this.focus();
					stopCollection();
					setupCollection();
					startCollection();
				}
			} else
			{
					message.take();
					try {
						message.clear();
						config.write(message.getOutputStream());
						message.sendNoErrCheck(1);
						config.read(message.getInputStream());
						this.errored = false;
						if(message.getCommand()== 11){
							message.sendNoErrCheck(4);
							String s = typeIO.readString(message.getInputStream());
							displayError(s);
							errored = true;
						}
					} catch (IOException e) {
						errored = true;
					} 
					message.give();
				}
			// Both paths copy the notification choice from the menu into stoppedNotification,
			// which collectionStopped reads.
			instrumentConfigurationMenu.setAll();
			stoppedNotification = instrumentConfigurationMenu.getNotification();	
			return ret;
		}
		public void processOK()
		{
			super.processOK();
			instrumentConfigurationMenu.setAll();
			stoppedNotification = instrumentConfigurationMenu.getNotification();	
			instrumentConfigurationMenu = null;
		}
		public void processCancel()
		{
			super.processCancel();
			instrumentConfigurationMenu = null;
		}
		public void close()
		{
			super.close();
			instrumentConfigurationMenu = null;
		}
	}

  
  // protected variable declarations
  protected ScrolledComposite scrolledComposite = null;
  protected Composite plotComposite = null;
  
  protected Composite topComposite = null;
  
  
  FileDialog fileDialog;
  String lastDirectory;
  String [] upgradeStringMatches;
  // opens the instrument configuration menu, or brings it to the front if already open
  public void configure(){
	  // A menu already open is brought to the front rather than duplicated. A new one gets the
	  // shared message and the current stoppedNotification setting.
	  tabMenu = new ProcessedTabbedMenu();
	  if(instrumentConfigurationMenu==null){
		  instrumentConfigurationMenu = InstrumentConfigurationMenu.newConfigurationMenu(config, tabMenu, basicConfig);
		  instrumentConfigurationMenu.setMessage(this.message);
		  instrumentConfigurationMenu.setNotification(stoppedNotification);
		  instrumentConfigurationMenu.open();
	  }else{
		 instrumentConfigurationMenu.bringToFront();
	  }
  }
  /**
   * Requests the configuration with command 2 and parses the reply into a new object, leaving
   * config untouched. Returns null, after showing the error, when the exchange fails.
   */
  protected InstrumentConfig getConfigurationCopy(){
	  InstrumentConfig ret = null;
	  
	  message.take();
	  message.clear();
	  try{
		  this.message.send(2);
		  ret = InstrumentConfig.readUnknown(message.getInputStream());		  
	  } catch (IOException e) {
	    	displayError("Communications error to device: "+e.getMessage());
		} catch (SRRMessage.MessageException e) {
			displayError(e.getMessage());
		}
	  
	  message.give();
	  return ret;
  }
  /**
   * Builds a menu only to render the config as text, then closes it and its tab menu.
   */
  public String getConfigurationPrintString(){
	  ProcessedTabbedMenu tMenu = new ProcessedTabbedMenu();
	  InstrumentConfigurationMenu menu = InstrumentConfigurationMenu.newConfigurationMenu(config, tMenu, this.basicConfig);
	  String out = menu.getPrintString();
	  
	  menu.close();
	  tMenu.close();
	  
	  return out;
  }
	
	boolean rebootAfterUpgrade = true;
	boolean stoppedNotification;
	public void setUpgradeMatch(String [] match){upgradeStringMatches=match;}
	public void setUpgradeReboot(boolean reboot){this.rebootAfterUpgrade=reboot;}
	
	/**
	 * Lets the user pick a firmware file, starting in the last directory used or, the first time,
	 * in the Firmware folder under the working directory. Extensions come from setUpgradeMatch or
	 * default to four types. Cancelling returns false with nothing sent. After a transfer, success
	 * with rebootAfterUpgrade set tells the user to power cycle and disconnects the panel; any
	 * other outcome calls reset to re-read the instrument's state.
	 */
	public boolean upgrade() {
	
		if(fileDialog==null){
			
			fileDialog = new FileDialog(getShell(), SWT.OPEN);
		}
		/* Load last data directory, if necessary resolve relative paths */
		if (lastDirectory == null) {
			// If the path cannot be resolved, lastDirectory stays null and no filter path is set.
			try {
				lastDirectory = new File(".//Firmware").getCanonicalPath();
			} catch (IOException e) {}
		}
		if (lastDirectory != null) {
			fileDialog.setFilterPath(lastDirectory);		
		}
		String [] exts;
		if(upgradeStringMatches != null){
			exts = upgradeStringMatches;
		}else{
			exts = new String[4];
			exts[0] = "*.upg";
			exts[1] = "*.ad2";
			exts[2] = "*.ldr";
			exts[3] = "*.bin";
		}
		fileDialog.setFilterExtensions(exts);
		
		    String fileName;
			fileDialog.open();
			/* Retrieve the fileName */
			fileName = fileDialog.getFileName();
			/* Check if dialog was canceled. */
			if (fileName == null || fileName.length() == 0) {
				return  false;
			}

			lastDirectory = fileDialog.getFilterPath();
			
			boolean ret = upgradeFirmware( fileDialog.getFilterPath(), fileName);
			if(ret && rebootAfterUpgrade){
				UIWidgets.displayMessage( "Upgrade succeeded.  Please power cycle instrument and re-connect.", shell, SWT.ICON_INFORMATION);
				disconnect();
			} else {
				reset();
			}
			
				// After any completed transfer the dialog is rebuilt on the next call; after a
				// cancel the same dialog is reused.
				fileDialog = null;
				return ret;
	}
		
	/**
	 * Does nothing and reports success when there is no connected message. Otherwise sends
	 * commands 4 and 10, then reads config twice, from the replies to 21 and 2; a reply command of
	 * 11 is handled as an error, as elsewhere. Whatever the outcome, collection is marked stopped
	 * and the buttons redrawn, and the result is false on any error.
	 */
	public boolean reset(){
		if(message == null || !message.isConnected()){
			return true;
		}
		boolean ret = true;
		message.take();
		message.clear();
		try{
		    message.send(4);
		    message.send(10);		    
		    message.sendNoErrCheck(21);
		    config.read(message.getInputStream());
		    message.sendNoErrCheck(2);
		    config.read(message.getInputStream());
		    if(message.getCommand()== 11){
		    	message.sendNoErrCheck(4);
		    	String err=typeIO.readString(message.getInputStream());
		    	displayError(err);
		    	ret = false;
		    }

		} catch (IOException e) {
	    	displayError("Communications error to device: "+e.getMessage());
	    	ret = false;
		} catch (SRRMessage.MessageException e) {
			displayError(e.getMessage());
			ret = false;
		}	
		message.give();
		collectionStarted = false;
		recordDataButton.setEnabled(true);
		updateButtons();
		return ret;
	}
	
	/**
	 * startCollection sets collectionStarted, and collectionStopped and reset clear it. recordData
	 * chooses the sub-command sent with commands 5 and 6.
	 */
	boolean recordData, collectionStarted;
	SRRMessage message;
	FileHeaderDescriptor.tFileHeader header;
	public InstrumentConfig config;
	public DataScope dataScope;
	private ToolItem startAcquisition, recordDataButton, noRecordDataButton, pauseDataButton, resetItem,configureItem;
	private Image startImage, stopImage, recordImage,noRecordImage;
	private CoolItem toolBarItem;
	
	  
	/**
	 * Prepares acquisition: sends the file header with command 23, then the config with command 1,
	 * reading the reply back into config; setHeader must come first. Returns null on success, the
	 * error text otherwise, or a fixed message when not connected. After a reply of 11 the error
	 * text is fetched and command 5 is not sent.
	 */
	public String setupCollection(){
		if(message!=null && message.isConnected()){
			message.take();
			String ret = null;
			try{
				boolean stream = true;
				
	       		message.clear();
		        header.write(message.getOutputStream());
		        message.send(23);
			    message.clear();
			    config.write(message.getOutputStream());
			    message.sendNoErrCheck(1);
			 
			    config.read(message.getInputStream());
			    if(message.getCommand()== 11){
			    	message.sendNoErrCheck(4);
			    	ret = typeIO.readString(message.getInputStream());
			    	displayError(ret);
			    }else{
			    	// select where the collected data goes
			    	message.setSubCommand(6);
					if (recordData && stream) message.setSubCommand(2);
					else{
						if (recordData) message.setSubCommand(0);
						if (stream) message.setSubCommand(1);
					}
			        message.send(5);
			    }
			} catch (IOException e) {
		    	ret="Command error: "+e.getMessage();
		    	displayError(ret,shell);
			} catch (SRRMessage.MessageException e) {
				ret=e.getMessage();
				displayError(ret,shell);
			}	
			message.give();
			return ret;
		}
		return "Instrument not connected";
	}
	/**
	 * A paused display is unpaused first, so a restarted collection is visible. Command 6 carries
	 * the same record-mode sub-command as setupCollection, and collectionStarted follows whether
	 * an error string was produced.
	 */
	public String startCollection() {
		String ret = null;
		if(pauseDataButton.getSelection()){ // start collection after stopping, so turn off pause button
			pauseDataButton.setSelection(false);
			if(dataScope!= null){
				dataScope.pauseData(pauseDataButton.getSelection());				
			}
			updateButtons();
		}
		
		if(message!=null && message.isConnected()){
			message.take();
			try{
				boolean stream = true;
				if (recordData && stream) message.setSubCommand(2);
				else{
					if (recordData) message.setSubCommand(0);
					if (stream) message.setSubCommand(1);
				}
		        message.send(6);
		        
			} catch (IOException e) {
		    	ret="Command error: "+e.getMessage();
		    	displayError(ret,shell);
			} catch (SRRMessage.MessageException e) {
				ret=e.getMessage();
				displayError(ret,shell);
			}	
			message.give();
		}
		collectionStarted = (ret==null);
		updateButtons();
		return ret;
	}
	/**
	 * Handles the end of a collection: clears collectionStarted, fetches the stop text with
	 * command 4 and passes it to each monitor, then updates the UI through syncExec. A non-empty
	 * text is shown as a message; otherwise the completion message appears only when
	 * stoppedNotification is set. An IOException leaves the text null, so only that optional
	 * completion message can follow.
	 */
	public void collectionStopped(){
		collectionStarted = false;
		String err=null;
		message.take();
		try {
			message.send(4);
			String s =  typeIO.readString(message.getInputStream());
			err = s;
			for(int i=0;i<monitors.size();i++){
				monitors.get(i).stopped(s);
			}
		} catch (IOException e1) {
			
		} catch (SRRMessage.MessageException e) {
			err = e.getMessage();
		}
		message.give();
		final String err2 = err;
		if(!display.isDisposed()){
			display.syncExec(new Runnable() { 
				public void run() { 
					// The panel may be gone by the time this runs, so a disposed record item ends
					// the update.
					if(recordDataButton.isDisposed())return;
					recordDataButton.setEnabled(true);
					if(!startAcquisition.isDisposed()){
						InstrumentPanel.this.updateButtons();
						if(!(err2 == null || err2.isEmpty())){
							UIWidgets.displayMessage(err2, shell, SWT.ICON_INFORMATION);
						} else {
							if(stoppedNotification){
								UIWidgets.displayMessage("Data collection complete", shell, SWT.ICON_INFORMATION);
							}
						}
					}
				}
			});
		}
		
	}
	/**
	 * Reads one status record from the given message into the shared buffer and hands it to the
	 * lights and then every monitor. A read failure drops the record without reporting it.
	 */
	public void statusUpdate(SRRMessage message) {
		try {
			statusData.read(message.getInputStream());
			this.statusGroup.update(statusData);
			for(int i=0;i<monitors.size();i++){
				monitors.get(i).updateStatus(statusData);
			}
			
		} catch (IOException e) {
			return;
		}	
		return;
	}
	
	/**
	 * Writes config with command 1 and reads the reply back into it. Returns the instrument's
	 * error text after a reply of 11, null on success or after an IOException, and a fixed message
	 * when not connected.
	 */
	public String setConfiguration(){
		String ret = null;
		if(message!=null && message.isConnected()){
			message.take();
			try{
				message.clear();
			    config.write(message.getOutputStream());
			    message.sendNoErrCheck(1);
			    config.read(message.getInputStream());
			    if(message.getCommand()== 11){
			    	message.sendNoErrCheck(4);
			    	ret = typeIO.readString(message.getInputStream());
			    	displayError(ret);
			    }
			}catch(IOException e){
				
			}
			message.give();
			return ret;
		}
		return "Instrument not connected";
	}
	/**
	 * Sends command 7 and returns the error text, or null; collectionStarted is not changed here,
	 * and message must already be set.
	 */
	public String stopCollection() {
		
		String ret = null;
		message.take();
		try{
    		message.send(7);
		} catch (IOException e) {
		} catch (SRRMessage.MessageException e) {
			displayError(ret=e.getMessage());
		}
		message.give();
		return ret;
	}
	public void setMessage(SRRMessage msg){
		message=msg;
	}
	public void setHeader(FileHeaderDescriptor.tFileHeader header){
		this.header=header;
	}
	/**
	 * volatile so a result written by the worker thread, or a cancel written by the UI thread, is
	 * seen by the other thread.
	 */
	private class ThreadResponse{volatile boolean resp;}
	/**
	 * Reads the whole file into memory; a worker thread then sends it in 64 KiB blocks followed by
	 * its MD5 digest and polls for completion, while the UI thread runs the progress dialog.
	 * Returns true only if nothing failed and the dialog was not cancelled. setAttachDescriptor
	 * must come first, since its name is in the dialog title.
	 */
	public boolean upgradeFirmware(String path, String fname){
		final int BLOCK_SIZE = 65536;
		MessageDigest digest = null;
		RandomAccessFile file=null;
		int fileSize = 0;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
		
	    try {
			file = new RandomAccessFile(path+File.separator+fname, "r");
			// The length is cast to int and sizes one in-memory buffer, so the whole file must fit
			// in a single array.
			fileSize = (int)file.length();
		} catch (IOException e) {
			Display.getCurrent().syncExec(new Runnable() { 
				public void run() { 
			        displayError("File access error"+e.getMessage()+" on update");
				}
			});
	        return false;

		}
	    	    
	    final int lSize = fileSize;
	    final byte[] buff = new byte[lSize];
	    
	    //read file contents
	    try {
			file.readFully(buff);
	    } catch (IOException e1) {
			displayError("File access error"+e1.getMessage()+" on update");
			try {
				file.close();
			} catch (IOException e) {
			}
			return false;
		}
	    
	    final UIWidgets.ProgressIndicator pbar = new UIWidgets.ProgressIndicator(0,100);
		pbar.setTitle("Upgrading "+attachDescriptor.name+" with "+fname);
		pbar.getShell().pack();
		
	    //create thread and message variables
		final MessageDigest finaldigest = digest;
		final ThreadResponse resp=new ThreadResponse();
		resp.resp = true;
		// The message is taken here on the UI thread and given back only after the worker
		// finishes, so the whole transfer stays inside one take/give pair.
		this.message.take();

		 Thread inthread = new Thread(){  
			 public void run()
			 {
				// Blocks are 65536 bytes with a shorter last one. A 150000-byte file goes out as
				// 65536, 65536 and 18928 bytes, with progress 43, 87 and 100. The length written
				// first travels in the same message as the first block, since nothing is sent
				// between them.
				int pos = 0;
				int length=BLOCK_SIZE;
				finaldigest.update(buff);
				byte[] calc_digest= finaldigest.digest();
				
				//mark the transfer as a firmware upgrade
            	message.setSubCommand(12);
				try {
					//send length
					typeIO.writeInt32_t(lSize, message.getOutputStream());
					
					while(pos<lSize){
						
						if(pos+length > lSize)length=lSize-pos;
						
						message.getOutputStream().write(buff, pos, length);
						message.send(18);
						
						pos += length;
						
						pbar.update(100*pos/lSize);
					}
					
					//send digest
					message.getOutputStream().write(calc_digest);
					// The 16-byte MD5 digest of the whole file goes out in a message of its own.
					message.send(18);
					
					// wait for upgrades to happen, poll for completion
					int complete=0;
					// Each second, command 20 is sent and its reply's sub-command read as percent
					// complete. The loop ends at 100, or when resp turns false after a cancel.
					do{
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {}
				       	 message.send(20);
				       	 complete=message.getSubCommand();
						
						pbar.update(complete);
					}while(complete!=100 && resp.resp);
			    } catch (final IOException e) {
	       			// Errors are shown on the UI thread through syncExec, which returns only
	       			// because the UI thread keeps dispatching events while it waits for this
	       			// thread.
	       			Display.getDefault().syncExec(new Runnable() { 
	       				public void run() { 
			    	            displayError("Upgrade error:  "+ e.getMessage(), pbar.getShell());
			    	            resp.resp=false;
	       				}
	       			});
	       		} catch (final SRRMessage.MessageException e) {
	       			Display.getDefault().syncExec(new Runnable() { 
	       				public void run() { 
			    	            displayError(e.getMessage(), pbar.getShell());
			    	            resp.resp=false;
	       				}
	       			});
		    	}
				// The progress dialog is closed whether the transfer succeeded or failed.
				pbar.close();
				
			 }
		  };
	  
	  inthread.setName("FileReadThread");
	  inthread.start();
	  // A false result from open counts as a cancel: resp turns false, which also stops the
	  // polling loop at its next check.
	  if (!pbar.open()) {
		  resp.resp = false;
		  displayError("Operation cancelled", pbar.getOriginalShell());
	  }
	  // the connection stays taken until the transfer thread has stopped using it
	  while (inthread.isAlive())
		  if (!Display.getCurrent().readAndDispatch())
			  try { inthread.join(50); } catch (InterruptedException e) {}
	  this.message.give();
	  try {
		  file.close();
	  } catch (IOException e) {}
	  
	  return resp.resp;
	}
	
	public Composite getPlotComposite(){return plotComposite;}
	

	/**
	 * Sends command 255 without checking the reply, then closes the message; it does nothing when
	 * not connected. Send failures are ignored, so the close still happens.
	 */
	public void terminate()
	{
		if(message==null || !message.isConnected())return;
		message.take();
		message.clear();
		try {
			message.sendNoErrCheck(255);
		} catch (IOException e) {

		}
		message.give();
		try {
		      message.close();
		    } catch (IOException e1) {
		      ;
		    }
	
	}
	
	/**
	 * Tears the panel down: closes any open configuration menu, removes each monitor from the list
	 * before calling its delete, ends the connection and disposes this widget. The panel cannot be
	 * used afterwards.
	 */
	public void disconnect()
	{
		if(instrumentConfigurationMenu!=null){
			instrumentConfigurationMenu.close();
			instrumentConfigurationMenu = null;
		}
		
		while(!monitors.isEmpty()){
			Monitor m = monitors.get(0);
			monitors.remove(m);
			m.delete();
		}
		terminate();
		dispose();
	}
	
	/**
	 * Unlike terminate, sends command 19, requires message to be set and leaves the panel
	 * undisposed; the message is closed before it is given back.
	 */
	public void close(){
		
		if(instrumentConfigurationMenu!=null)instrumentConfigurationMenu.close();
		
		if(!message.isConnected())return;
		
		message.take();
		message.clear();
		try {
			message.sendNoErrCheck(19);
		} catch (IOException e) {

		}
		try {
		      message.close();
		    } catch (IOException e1) {
		      ;
		    }
		message.give();
	}

	public InstrumentConfig getConfig(){return config;}
	
	/**
	 * Loads a configuration from a .ntk data file and applies it only when its type and version
	 * match the current config. The current name and ID are kept so the panel still names the
	 * connected instrument. setConfiguration then sends it, and reset reads the instrument's state
	 * back. An EOFException gets its own message naming the file.
	 */
	void readConfigurationFromDataFile(){
		
		FileDialog dlg = new FileDialog(shell, SWT.OPEN);		
		String [] exts = new String[1];
		exts[0] = "*.ntk";
		dlg.setFilterExtensions(exts);
		String fname = dlg.open();
		if(fname == null)return;
		
		FileIO file = new FileIO();
		try {
			file.openRead(fname);
			InstrumentConfig cfg = file.instrument;
			String name = config.getName();
			int id = config.getID();
			if(config.getType() == cfg.getType() && config.getVersion() == cfg.getVersion()){
				config = cfg;
				config.setName(name);
				config.setID(id);
				setConfiguration();
				reset();				
			} else {
				displayError("Incompatible data file "+cfg.getName());
			}
		} catch (IOException e) {
			if(e instanceof EOFException){
				displayError("End of file encountered in "+fname);
			} else {
				displayError(new String(e.getMessage()));
			}
		}
		try {
			file.close();
		} catch (IOException e) {
			
		}
	}
}
