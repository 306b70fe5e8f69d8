/*
 * Shows the frames of one or more data sets as plots in a tabbed PlotTabFolder, with an optional
 * scrolled text panel beside it, and a toolbar and drop-down menu that control layout, statistics,
 * tiling and time-series processing (imaging, spectrum or histogram). display() sends work to
 * displayByFrame or displayByInput according to displayMode; each builds the folder when it is
 * null and then fills every PlotPort through makeProfilePlot, makeTimeSeriesPlot or
 * makeTimeSeriesImage. Each plot carries a PlotObj recording its input, set, kind and selected
 * cell. Most setting changes run disposeFolder, then display(title, scope), then updateAll, so
 * tabs are rebuilt from the current flags. Settings persist as "Key: value" lines in a
 * "<name>.dis" file whose name is fixed by readDisplaySettings.
 */
package viewer;

import data.DataArray;
import data.DataBlock;
import data.DataSet;

import alriRex.Colour;

import image.ImageElementWithGraphics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import plot.Axis;
import plot.Line;
import plot.PlotPort;
import plot.PlotTabFolder;

import processing.Histogram;
import processing.ProcessSpectrum;
import processing.ProcessVelocityMagnitude;
import processing.TurbulenceReference;

/***************************************************************************
 *
 *   Class:       SetPlot
 *
 *   Description: A SetViewer based on plot.
 *
 **************************************************************************/

public class SetPlot extends SetViewer
	{
	// Dropdown menus
	
	private MenuItem				timeSeriesCfgItem;
	private MenuItem				imagingItem;
	private MenuItem				spectrumItem;
	private MenuItem				histogramItem;
	private MenuItem				timeSeriesEnableItem;
	private MenuItem				tilePreferenceItem;
	/**
	 * profilesDisplayed is recomputed on every display pass and decides whether the time-series
	 * and imaging menu items are enabled.
	 */
	private boolean					timeSeriesEnabled, profilesDisplayed;
	/**
	 * Interval in seconds handed to spectrum and histogram processors through setUpdateRate; the
	 * configuration dialog will not accept less than 0.5.
	 */
	private double					processingUpdateRate;
	private boolean					spectrumEnabled;
	private boolean					histogramEnabled;
	/**
	 * enableTimeSeries keeps these three exclusive. Imaging clears the other two, and histogram
	 * clears spectrum.
	 */
	private boolean					imagingEnabled;
	
	// Configuration variables
	
	private	double 					seriesTime;
	/**
	 * Base name of the settings file. It is set only by readDisplaySettings, and save, restore and
	 * clear all reuse it.
	 */
	private String					defaultCfgName;
	/**
	 * True once a settings file was read. addSets then keeps the file's seriesTime instead of
	 * taking the data set's value.
	 */
	private boolean					defaultsRead;

	/**
	 * DATA lays out one tab per frame through displayByFrame. COORD goes through displayByInput,
	 * which puts all of a set's frames under one tab named after the set.
	 */
	private enum DisplayMode { DATA, COORD };
	/**
	 * Selected range position in data units, taken from the configuration dialog or the settings
	 * file. Zero or below means no preference, and the middle cell is used.
	 */
	private double 					profileRange = -1.0;

	// Plot layout
	
	private DisplayMode				displayMode;
	private	PlotTabFolder			plotFolder;
	private	String 					title;
	/**
	 * title and scope remember the last display() arguments so that toolbar and menu handlers can
	 * rebuild with the same values.
	 */
	private	boolean					scope;
	private CoolBar					coolBar;
	private CoolItem				coolBarItem;
	private ToolBar					toolBar;
	private ToolItem				statsDisplayItem;
	private ToolItem				displayModeItem;
	private ToolItem				textDisplayItem;
	private boolean					statsOn;
	/**
	 * Either viewComp itself (no text panel) or a child composite to the right of the text panel.
	 * Disposal code compares it with viewComp so that it never disposes the view through this
	 * field.
	 */
	Composite						plotComposite;
	Composite						textComposite;
	ScrolledComposite 				scrolledTextComposite;
	/**
	 * Toggled by the toolbar text button and saved to the settings file. setupTextDisplay only
	 * builds the split layout when it is true.
	 */
	boolean							displayText;
	TextDataDisplay					textDisplay;
	/**
	 * Holds the character 'h' or 'v' as an int and is passed to every addTab call. It is saved as
	 * that character and read back from the first character after its key.
	 */
	private int						tilePreference;

	// Information associated with each plot
	protected class PlotObj
		{
		public DataBlock.Input 		inp;
		public int					set;
		/**
		 * 2 marks a profile plot and 4 marks a time-series or image plot; updateTimeSeries tests
		 * the 4 bit to tell them apart.
		 */
		public int					type;
		public boolean				statsAllowed;
		/**
		 * mark is true when the profile carries a movable cell marker. markX puts that marker on
		 * the x axis, which happens when the x data is NORAW, and otherwise on the y axis.
		 */
		public boolean				mark;
		public boolean				markX;
		/**
		 * A single-element array holding the selected cell. The value -1 means none has been
		 * chosen yet, and the plot builders then replace it with a computed cell.
		 */
		public int[]				whichCells = new int[1];
		
		public PlotObj() 
			{
			whichCells[0] = -1;
			}
		}

	/**
	 * Drops the first s.length() characters and tests the remainder for "ON". For example, "Stats:
	 * ON" gives true and "Stats: OFF" gives false, so the key must start the line, as
	 * saveDisplaySettings writes it.
	 */
	boolean readConfigBool(String line, String s)
		{
		String l2 = line.substring(s.length());
		return l2.contains("ON");
		}
	
	/**
	 * Scans every line for each known key, so a later line for the same key overwrites an earlier
	 * one. Returns false on any IOException, including a missing file, and the fields read before
	 * the failure keep their new values. Returns true even when some numbers failed to parse.
	 */
	public boolean readDisplaySettings(String name)
		{
		// The name is stored before opening, so saving or clearing later targets this same file
		// even when the read fails.
		defaultCfgName = name;
		File file = new File(name + ".dis");

		// Open the file and read the contents
		BufferedReader reader = null;

		try
			{
			reader = new BufferedReader(new FileReader(file));
			String line;

			while ((line = reader.readLine()) != null)
				{
				if (line.contains("Stats: "))
					statsOn = readConfigBool(line, "Stats: ");
				if (line.contains("Profiles: "))
					profilesDisplayed = readConfigBool(line, "Profiles: ");
				if (line.contains("TimeSeries: "))
					timeSeriesEnabled = readConfigBool(line, "TimeSeries: ");
				if (line.contains("Imaging: "))
					imagingEnabled = readConfigBool(line, "Imaging: ");
				if (line.contains("Spectrum: "))
					spectrumEnabled = readConfigBool(line, "Spectrum: ");
				if (line.contains("Histogram: "))
					histogramEnabled = readConfigBool(line, "Histogram: ");
				if (line.contains("DisplayText: "))
					displayText = readConfigBool(line, "DisplayText: ");

				// Number parsing is guarded for each line. A bad value is printed and skipped, and
				// reading continues with the next line.
				try
					{
					String s = "ProcessingUpdate: ";
					if (line.contains(s))
						processingUpdateRate = Double.parseDouble(line.substring(s.length()));
	
					s = "TimeSpan: ";
					if (line.contains(s))
						seriesTime = Double.parseDouble(line.substring(s.length()));
	
					s = "DisplayMode: ";
					if (line.contains(s))
						{
						// Any value without "DATA" selects COORD, so an unknown value falls back
						// to the input layout.
						if (line.substring(s.length()).contains("DATA"))
							displayMode = DisplayMode.DATA;
						else
							displayMode = DisplayMode.COORD;
						}
					s = "RangeSelection: ";
					if (line.contains(s))
						profileRange = Double.parseDouble(line.substring(s.length()));
	
					s = "TilePreference: ";
					if (line.contains(s))
						{
						// Stores the character code of the first character after the key; for
						// example, "TilePreference: v" sets 'v'.
						tilePreference = line.substring(s.length()).charAt(0);
						}
					}
				catch (NumberFormatException e)
					{
					System.out.println("Format exception during display defaults read: " + line);
					}
				}

			// Closed here on the normal path; the catch block closes it on the failure path.
			reader.close();
			}
		catch (IOException e)
			{
			// Exception. Stop trying to read props
			if (reader != null)
				{
				try
					{
					reader.close();
					} 
				catch (IOException e1)
					{
					}
				}
			return false;
			}	
		return true;
		}
	
	private String boolToString(boolean b)
		{
		if (b)
			return "ON";
		return "OFF";
		}
	
	/**
	 * Overwrites the file with every setting, one per line, using the same keys that
	 * readDisplaySettings looks for, so a saved file reads back to the same state. Returns false
	 * if opening or writing fails.
	 */
	public boolean saveDisplaySettings()
		{
		File file = new File(defaultCfgName + ".dis");
		BufferedWriter writer = null;

		// Open the file and write the contents

		try
			{
			writer = new BufferedWriter(new FileWriter(file));

			writer.write("Stats: " + boolToString(statsOn) + System.getProperty("line.separator"));
			writer.write("Profiles: " + boolToString(profilesDisplayed) + System.getProperty("line.separator"));
			writer.write("TimeSeries: " + boolToString(timeSeriesEnabled) + System.getProperty("line.separator"));
			writer.write("Imaging: " + boolToString(imagingEnabled) + System.getProperty("line.separator"));
			writer.write("Spectrum: " + boolToString(spectrumEnabled) + System.getProperty("line.separator"));
			writer.write("Histogram: " + boolToString(histogramEnabled) + System.getProperty("line.separator"));
			writer.write("DisplayText: " + boolToString(displayText) + System.getProperty("line.separator"));
			writer.write("ProcessingUpdate: " + processingUpdateRate + System.getProperty("line.separator"));
			writer.write("TimeSpan: " + seriesTime + System.getProperty("line.separator"));
			// The enum prints its constant name, DATA or COORD, which is exactly what the reader
			// tests for.
			writer.write("DisplayMode: " + displayMode + System.getProperty("line.separator"));
			writer.write("RangeSelection: " + profileRange + System.getProperty("line.separator"));
			// The cast writes the character itself; for example, 'v' is written as "v" and not as
			// the number 118.
			writer.write("TilePreference: " + (char)tilePreference + System.getProperty("line.separator"));

			writer.close();
			return true;
			}
		catch (IOException e)
			{
			// Exception. Stop trying to write props
			if (writer != null)
				{
				try
					{
					writer.close();
					}
				catch (IOException e1)
					{
					}
				}
			return false;
			}
		}

	/**
	 * Deletes the file only when it exists and is writable, and ignores the result of delete. The
	 * in-memory settings are left as they are.
	 */
	private void clearDisplaySettings()
		{
		File file = new File(defaultCfgName + ".dis");
		if (file.exists() && file.canWrite()) 
			file.delete();
		}
	
	/**
	 * Reads the named settings and refreshes the menu state. The toolbar null check covers the
	 * case where no CoolBar was given, so the toolbar items were never created.
	 */
	@Override
	public void loadDefaults(String name)
		{
		defaultsRead = readDisplaySettings(name);
		updateButtons();
		if (defaultsRead && toolBar != null)
			{
			textDisplayItem.setSelection(displayText);
			statsDisplayItem.setSelection(statsOn);
			}
		}
	
	/**
	 * Derives the toolbar and menu state from the flags. The time-series toggle is enabled only
	 * while profiles are shown, imaging additionally needs time series on, and spectrum, histogram
	 * and configuration need time series on. It returns at once without a toolbar, because the
	 * menu items exist only when a CoolBar was supplied.
	 */
	public void updateButtons()
		{
		if (toolBar == null)
			return;
		statsDisplayItem.setSelection(statsOn);
		if (profilesDisplayed)
			{
			timeSeriesEnableItem.setEnabled(true);
			timeSeriesEnableItem.setSelection(timeSeriesEnabled);
			}
		else
			{
			timeSeriesEnableItem.setEnabled(false);
			}
		if (profilesDisplayed)
			{
			imagingItem.setSelection(imagingEnabled);
			imagingItem.setEnabled(timeSeriesEnabled);
			}
		else
			{
			imagingItem.setEnabled(false);
			}
		spectrumItem.setEnabled(timeSeriesEnabled);
		spectrumItem.setSelection(spectrumEnabled);
		histogramItem.setEnabled(timeSeriesEnabled);
		histogramItem.setSelection(histogramEnabled);
		timeSeriesCfgItem.setEnabled(timeSeriesEnabled);
		tilePreferenceItem.setSelection(tilePreference == 'v');
		}
	
	/**
	 * @param   	sets 		Initial data sets.
	 * @param		bar			CoolBar to which the display toolbar is added, or null.
	 */
	public SetPlot(DataSet sets[], CoolBar bar)
		{
		super(sets);
		// Defaults: horizontal tiling, statistics and text shown, frame layout, 1 s processing
		// rate, and no time series, imaging, spectrum or histogram.
		tilePreference = 'h';
		statsOn = true;
		// No window yet; getShell creates one on demand.
		viewComp = null;
		plotFolder = null;
		displayMode = DisplayMode.DATA;
		displayText = true;
		timeSeriesEnabled = false;
		processingUpdateRate = 1.0;
		spectrumEnabled = false;
		histogramEnabled = false;
		imagingEnabled = false;

		// Time series start enabled if any initial set has them enabled, and seriesTime comes from
		// the first such set.
		if (sets != null)
			{
			for (int i = 0; i < sets.length; i++)
				{
				if (sets[i].getTimeSeriesEnabled())
					{
					seriesTime = sets[i].getSeriesTime();
					timeSeriesEnabled = true;
					break;
					}
				}
			}

		coolBar = bar;
		// With a null bar, no toolbar or menu is built, the item fields stay null, and
		// updateButtons and loadDefaults skip their work.
		if (coolBar != null)
			{
			coolBarItem = new CoolItem(coolBar, SWT.NONE);
			toolBar = new ToolBar(coolBar, SWT.FLAT);
			coolBar.setLocked(false);
			coolBarItem.setControl(toolBar);

			displayModeItem = new ToolItem(toolBar, SWT.PUSH);
			displayModeItem.setToolTipText("Switch Display Layout");
			displayModeItem.setImage(UIWidgets.getTransparentImage("layout.png"));
			// Both callbacks flip the layout mode and rebuild. Disposing first makes display see a
			// null folder and lay out fresh tabs for the new mode with new axis limits.
			displayModeItem.addSelectionListener(new SelectionListener()
				{
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0)
					{
					if (displayMode == DisplayMode.DATA)
						displayMode = DisplayMode.COORD;
					else
						displayMode = DisplayMode.DATA;
					
					disposeFolder();
					display(title, scope);
					updateAll();
					}

				@Override
				public void widgetSelected(SelectionEvent arg0)
					{
					if (displayMode == DisplayMode.DATA)
						displayMode = DisplayMode.COORD;
					else
						displayMode = DisplayMode.DATA;
					
					disposeFolder();
					display(title, scope);
					updateAll();
					}
				});
			
			new ToolItem(toolBar, SWT.SEPARATOR);

			textDisplayItem = new ToolItem(toolBar, SWT.CHECK);
			textDisplayItem.setToolTipText("Display Text Data");
			textDisplayItem.setImage(UIWidgets.getTransparentImage("text.png"));
			textDisplayItem.setSelection(displayText);
			// The flag is flipped, not read from the item, so it stays in step with the check
			// state only as long as each click toggles once.
			textDisplayItem.addSelectionListener(new SelectionListener()
				{
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0)
					{
					displayText = !displayText;
					disposeFolder();
					display(title, scope);
					updateAll();
					}

				@Override
				public void widgetSelected(SelectionEvent arg0)
					{
					displayText = !displayText;
					disposeFolder();
					display(title, scope);
					updateAll();
					}
				});
			
			statsDisplayItem = new ToolItem(toolBar, SWT.CHECK);
			statsDisplayItem.setToolTipText("Display statistics");
			statsDisplayItem.setImage(UIWidgets.getTransparentImage("statistics.png"));
			statsDisplayItem.setSelection(statsOn);
			// Both callbacks go through updateStatisticsDisplay, which flips statsOn and applies
			// it to every plot.
			statsDisplayItem.addSelectionListener(new SelectionListener()
				{
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0)
					{
					updateStatisticsDisplay();
					}

				@Override
				public void widgetSelected(SelectionEvent arg0)
					{
					updateStatisticsDisplay();
					}
				});

			new ToolItem(toolBar, SWT.SEPARATOR);
			// The pop-up menu belongs to the CoolBar's shell and is only positioned and shown by
			// the drop-down item's handlers.
			Menu menu = new Menu(coolBar.getShell(), SWT.POP_UP);
			setupDropDownMenu(menu);
			ToolItem item = new ToolItem(toolBar, SWT.DROP_DOWN);
			item.setToolTipText("Display time series data");
			item.setImage(UIWidgets.getTransparentImage("timeseries.png"));
			item.addListener(SWT.Selection, new Listener()
				{
				@Override
				public void handleEvent(Event event)
					{
					// SWT.ARROW in the detail field means the arrow part of the drop-down item was
					// pressed.
					if (event.detail == SWT.ARROW)
						{
						Rectangle rect = item.getBounds();
						// The bottom-left corner of the item is converted from toolbar coordinates
						// to display coordinates, because Menu.setLocation expects display
						// coordinates; the menu then opens just under the button.
						Point pt = new Point(rect.x, rect.y + rect.height);
						pt = toolBar.toDisplay(pt);
						menu.setLocation(pt.x, pt.y);
						menu.setVisible(true);
						}
					}
				});
			// This listener opens the same menu on any selection, so pressing the button body
			// shows it as well.
			item.addSelectionListener(new SelectionListener()
				{

				@Override
				public void widgetDefaultSelected(SelectionEvent arg0)
					{
					Rectangle rect = item.getBounds();
					Point pt = new Point(rect.x, rect.y + rect.height);
					pt = toolBar.toDisplay(pt);
					menu.setLocation(pt.x, pt.y);
					menu.setVisible(true);
					}

				@Override
				public void widgetSelected(SelectionEvent arg0)
					{
					Rectangle rect = item.getBounds();
					Point pt = new Point(rect.x, rect.y + rect.height);
					pt = toolBar.toDisplay(pt);
					menu.setLocation(pt.x, pt.y);
					menu.setVisible(true);
					}
				});

			// Compute toolbar size and set its size in the CoolBar
			toolBar.pack();
			Point size = toolBar.getSize();
			coolBarItem.setSize(coolBarItem.computeSize(size.x, size.y));
			coolBarItem.setMinimumSize(size);
			}
		else
			{
			coolBarItem = null;
			toolBar = null;
			}
		}

	/**
	 * Creates the menu items and stores them in the fields that updateButtons reads, so it must
	 * run before any updateButtons call that finds a toolbar.
	 */
	void setupDropDownMenu(Menu menu)
		{
		timeSeriesEnableItem = new MenuItem(menu, SWT.CHECK);
		timeSeriesEnableItem.setText("Enable Time Series");
		timeSeriesEnableItem.addSelectionListener(new SelectionListener()
			{
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0)
				{
				// Passes the current values of every other setting, so only the enable state
				// changes. enableTimeSeries rebuilds the folder when that state differs.
				enableTimeSeries(timeSeriesEnableItem.getSelection(), seriesTime, imagingEnabled, processingUpdateRate, spectrumEnabled, histogramEnabled);
				updateButtons();
				}

			@Override
			public void widgetSelected(SelectionEvent arg0)
				{
				enableTimeSeries(timeSeriesEnableItem.getSelection(), seriesTime, imagingEnabled, processingUpdateRate, spectrumEnabled, histogramEnabled);
				updateButtons();
				}
			});

		// Opens a TimeSeriesMenu for the time span, processing rate and range selection, and calls
		// block() on it.
		timeSeriesCfgItem = new MenuItem(menu, SWT.CASCADE);
		timeSeriesCfgItem.setText("Configure Time Series");
		timeSeriesCfgItem.addSelectionListener(new SelectionListener()
			{
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0)
				{
				TimeSeriesMenu	menu = new TimeSeriesMenu();
				menu.open();
				menu.block();
				menu = null;
				}

			@Override
			public void widgetSelected(SelectionEvent arg0)
				{
				TimeSeriesMenu	menu = new TimeSeriesMenu();
				menu.open();
				menu.block();
				menu = null;
				}
			});

		imagingItem = new MenuItem(menu, SWT.CHECK);
		imagingItem.setText("Enable Imaging");
		imagingItem.addSelectionListener(new SelectionListener()
			{
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0)
				{
				// Imaging clears spectrum and histogram first, so at most one processing mode is
				// requested. enableTimeSeries then sees the imaging change and rebuilds the
				// folder.
				spectrumEnabled = false;
				histogramEnabled = false;
				enableTimeSeries(timeSeriesEnabled, seriesTime, imagingItem.getSelection(), processingUpdateRate, spectrumEnabled, histogramEnabled);
				updateButtons();
				}

			@Override
			public void widgetSelected(SelectionEvent arg0)
				{
				spectrumEnabled = false;
				histogramEnabled = false;
				enableTimeSeries(timeSeriesEnabled, seriesTime, imagingItem.getSelection(), processingUpdateRate, spectrumEnabled, histogramEnabled);
				updateButtons();
				}
			});

		spectrumItem = new MenuItem(menu, SWT.CHECK);
		spectrumItem.setText("Enable Spectrum");
		spectrumItem.addSelectionListener(new SelectionListener()
			{
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0)
				{
				// Spectrum clears imaging and histogram before applying the check state; the
				// histogram handler below does the same in turn.
				imagingEnabled = false;
				histogramEnabled = false;
				enableTimeSeries(timeSeriesEnabled, seriesTime, imagingEnabled, processingUpdateRate, spectrumItem.getSelection(), histogramEnabled);
				updateButtons();
				}

			@Override
			public void widgetSelected(SelectionEvent arg0)
				{
				imagingEnabled = false;
				histogramEnabled = false;
				enableTimeSeries(timeSeriesEnabled, seriesTime, imagingEnabled, processingUpdateRate, spectrumItem.getSelection(), histogramEnabled);
				updateButtons();
				}
			});
		
		histogramItem = new MenuItem(menu, SWT.CHECK);
		histogramItem.setText("Enable Histogram");
		histogramItem.addSelectionListener(new SelectionListener()
			{
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0)
				{
				imagingEnabled = false;
				spectrumEnabled = false;
				enableTimeSeries(timeSeriesEnabled, seriesTime, imagingEnabled, processingUpdateRate, spectrumEnabled, histogramItem.getSelection());
				updateButtons();
				}

			@Override
			public void widgetSelected(SelectionEvent arg0)
				{
				imagingEnabled = false;
				spectrumEnabled = false;
				enableTimeSeries(timeSeriesEnabled, seriesTime, imagingEnabled, processingUpdateRate, spectrumEnabled, histogramItem.getSelection());
				updateButtons();
				}
			});
		
		tilePreferenceItem = new MenuItem(menu, SWT.CHECK);
		tilePreferenceItem.setText("Vertical Tiling");
		tilePreferenceItem.addSelectionListener(new SelectionListener()
			{
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0)
				{
				// A checked item means vertical tiling. Tiling is applied when tabs are created,
				// so the folder is disposed and rebuilt.
				if (tilePreferenceItem.getSelection())
					tilePreference = 'v';
				else
					tilePreference = 'h';
				disposeFolder();
				display(title, scope);
				updateAll();
				}

			@Override
			public void widgetSelected(SelectionEvent arg0)
				{
				if (tilePreferenceItem.getSelection())
					tilePreference = 'v';
				else
					tilePreference = 'h';
				disposeFolder();
				display(title, scope);
				updateAll();
				}
			});
		
		MenuItem saveSettings = new MenuItem(menu, SWT.PUSH);
		saveSettings.setText("Save Default Settings");
		saveSettings.addSelectionListener(new SelectionListener()
			{
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0)
				{
				widgetSelected(arg0);
				}

			@Override
			public void widgetSelected(SelectionEvent arg0)
				{
				// Writes to the file named by the last readDisplaySettings call and reports
				// success or failure to the user.
				if (saveDisplaySettings())
					UIWidgets.displayMessage("Default display settings saved for \"" + defaultCfgName + "\".  These settings will be used to set up the display when \""
						+ defaultCfgName + "\" is next connected.", SWT.ICON_INFORMATION);
				else
					UIWidgets.displayMessage("Default display settings could not be saved for \"" + defaultCfgName + "\".", SWT.ICON_ERROR);
				}
			});

		MenuItem restoreSettings = new MenuItem(menu, SWT.PUSH);
		restoreSettings.setText("Restore Default Settings");
		restoreSettings.addSelectionListener(new SelectionListener()
			{
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0)
				{
				// The fields already hold the values just read, so enableTimeSeries's own
				// comparison would find no change. Disposing the folder first forces the rebuild
				// that its final display call performs.
				if (readDisplaySettings(defaultCfgName))
					{
					updateButtons();
					disposeFolder();
					enableTimeSeries(timeSeriesEnabled, seriesTime, imagingEnabled, processingUpdateRate, spectrumEnabled, histogramEnabled);
					}
				else
					{
					UIWidgets.displayMessage("No default display settings available for \"" + defaultCfgName + "\".", SWT.ICON_INFORMATION);
					}
				}

			@Override
			public void widgetSelected(SelectionEvent arg0)
				{
				if (readDisplaySettings(defaultCfgName))
					{
					updateButtons();
					disposeFolder();
					enableTimeSeries(timeSeriesEnabled, seriesTime, imagingEnabled, processingUpdateRate, spectrumEnabled, histogramEnabled);
					}
				else
					{
					UIWidgets.displayMessage("No default display settings available for \"" + defaultCfgName + "\".", SWT.ICON_INFORMATION);
					}
				}
			});

		MenuItem clearSettings = new MenuItem(menu, SWT.PUSH);
		clearSettings.setText("Clear Default Settings");
		clearSettings.addSelectionListener(new SelectionListener()
			{
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0)
				{
				// Deletes the file and reports it; the display keeps its current settings.
				clearDisplaySettings(); 
				UIWidgets.displayMessage("Default display settings cleared for " + defaultCfgName, SWT.ICON_INFORMATION);
				}

			@Override
			public void widgetSelected(SelectionEvent arg0)
				{
				clearDisplaySettings(); 
				UIWidgets.displayMessage("Default display settings cleared for " + defaultCfgName, SWT.ICON_INFORMATION);
				}
			});
		}
	
	/**
	 * Moves the selected cell on every plot in every tab. Unless imaging is on, each PlotObj gets
	 * the cell (negative becomes 0). Time-series plots are rebuilt with newDisplay false, so axis
	 * limits stay. Profile plots with a marked axis get the cell clamped to the x data's point
	 * count and their mark moved to that cell's value; only the active tab is redrawn, and only
	 * when redisplay is true.
	 */
	private void updateTimeSeries(int cell, boolean redisplay)
		{
		int tcell;
		
		for (int n = 0; n < plotFolder.getNumTabs(); n++)
			{
			for (int p = 0; p < plotFolder.getPlots(n).size(); p++)
				{
				PlotPort plot = plotFolder.getPlots(n).get(p);
				PlotObj pobj = (PlotObj)plot.getAssociated(); 
				if (pobj != null)
					{
					DataBlock.Input inp = pobj.inp;
					if (!imagingEnabled)
						{
						pobj.whichCells[0] = cell;
						if (pobj.whichCells[0] < 0)
							pobj.whichCells[0] = 0;
						}
					if ((pobj.type & 4) != 0)
						{
						// The first line's processor type is passed as proc, so a spectrum or
						// histogram plot keeps its mode. A plot without a processor is rebuilt as
						// a plain time plot.
						if (plot.getLine(0) != null && plot.getLine(0).processor != null)
							makeTimeSeriesPlot(plot, null, inp, true, plot.getLine(0).processor.getType(), pobj.set, false);
						else
							makeTimeSeriesPlot(plot, null, inp, true, 0, pobj.set, false);
						}
					else
						{
						if (plot.xAxis.isMarked())
							{
							// Clamps to the valid index range; for example, with 50 x points a
							// cell of 60 becomes 49 and a cell of -2 becomes 0.
							if (cell < 0)
								tcell = 0;
							else if (cell >= inp.lines[0].xData.getNumPoints())
								tcell = inp.lines[0].xData.getNumPoints() - 1;
							else
								tcell = cell;
							pobj.whichCells[0] = tcell;
							// The mark is placed at the data value of the cell, computed by
							// getRangeValue as the minimum plus cell times step.
							plot.xAxis.addMark((float)getRangeValue(inp.lines[0].xData, tcell));
							if (n ==  plotFolder.getActiveEntry() && redisplay)
								{
								plot.drawAxes();
								plot.drawAllData();
								}
							}
						if (plot.yAxis.isMarked())
							{
							if (cell < 0)
								tcell = 0;
							else if (cell >= inp.lines[0].xData.getNumPoints())
								tcell = inp.lines[0].xData.getNumPoints() - 1;
							else
								tcell = cell;
							pobj.whichCells[0] = tcell;
							// The y mark uses the y data for its value, but the cell was clamped
							// against the x data's point count.
							plot.yAxis.addMark((float)getRangeValue(inp.lines[0].yData, tcell));
							if (n ==  plotFolder.getActiveEntry() && redisplay)
								{
								plot.drawAxes();
								plot.drawAllData();
								}
							}
						}
					}
				}
			}
		}
	
	/***************************************************************************
	 *
	 *   Class:       TimeSeriesMenu
	 *
	 *   Description: User modifications to time series parameters
	 *
	 **************************************************************************/
	
	private class TimeSeriesMenu extends UIWidgets.ShellMenu
		{
		// UI Elements
		
		UIWidgets.LabelledReal		timeSpan;
		UIWidgets.LabelledReal		timeSeriesProcessingRate;
		UIWidgets.LabelledSpinner 	profileRangeSpinner;
		/**
		 * Range of the marked data and its sample step, all scaled by mult into the units shown in
		 * the spinner.
		 */
		double	max, min, incr;
		float mult;
		boolean modified = false;
		/**
		 * Cell selected when the dialog opened; changed() compares the spinner's current cell
		 * against it.
		 */
		int newCell;
		
		/**
		 *	Time Series configuration menu. 
		 */
		
		public TimeSeriesMenu()
			{
			super(true);
			
			GridLayout mgg = new GridLayout();
			menuComp.setLayout(mgg);
			
			shell.setText("Time Series Configuration");

			// Time series modifiable parameters
			
			timeSpan				= new UIWidgets.LabelledReal(menuComp, "Time Span (s):", seriesTime);
			timeSpan.labelPack();
			timeSpan.setLabelSize(14);
			timeSpan.setSize(6);
			// Takes the first plot of the whole folder and its PlotObj. The dialog therefore needs
			// a built folder whose first plot has a PlotObj attached.
			ArrayList<PlotPort> plots = plotFolder.getPlots();
			PlotPort plot = plots.get(0);
			PlotObj pobj = (PlotObj)plot.getAssociated();
			DataBlock.Input inp = pobj.inp;
			DataArray d;
			String units = null;
			if (pobj.markX)
				{
				d = inp.lines[0].xData;
				units = plot.xAxis.getUnits();
				}
			else
				{
				d = inp.lines[0].yData;
				units = plot.yAxis.getUnits();
				}
			// After rewind, the step is the difference between the first two samples, so the data
			// must be evenly spaced for cells to map onto values.
			d.rewind();
			max = d.findMax();
			min = d.findMin();
			incr = d.getNext();
			incr = d.getNext() - incr;

			String label;
			// Chooses a display scale from the maximum. For example, with units "m" and a maximum
			// of 0.008, the label becomes "Range Selection (mm):" and values are multiplied by
			// 1000; a maximum of 0.5 gives centimetres and 100.
			mult = 1.0F;
			if (max < 0.01)
				{
				label = "Range Selection (m" + units + "):";
				mult = 1000.0F;
				}
			else if (max < 1.0)
				{
				label = "Range Selection (c" + units + "):";
				mult = 100.0F;
				}
			else
				{
				label = "Range Selection (" + units + "):";
				mult = 1.0F;
				}
			incr *= mult;
			max *= mult;
			min *= mult;
			// Value of the current cell, capped at the maximum; for example, min 0, step 2 and
			// cell 3 give 6.
			double curr =  min + pobj.whichCells[0] * incr;
			if (curr > max)
				curr = max;
			if (pobj.mark)
				{
				profileRangeSpinner = new UIWidgets.LabelledSpinner(menuComp, label, curr, 100);
				profileRangeSpinner.setMaximum(max);
				profileRangeSpinner.setMinimum(min);
				profileRangeSpinner.setIncrement(incr);
				profileRangeSpinner.setSize(4);
				profileRangeSpinner.setLabelSize(14);
				profileRangeSpinner.setDigits(2);				
				// Rounds to the nearest cell: value 7.1, min 0 and step 2 give 3.55 + 0.5, which
				// truncates to 4, while 6.9 gives 3.
				newCell = (int)((profileRangeSpinner.getValue() - min) / incr + 0.5);
				profileRangeSpinner.setValue(curr);
				// Each spinner change moves the cell on every plot immediately and redraws.
				// modified makes apply rebuild even if the spinner is later set back to its
				// starting cell.
				profileRangeSpinner.addModifyListener(new ModifyListener()
					{
					@Override
					public void modifyText(ModifyEvent arg0)
						{
						int cell = (int)((profileRangeSpinner.getValue() - min) / incr + 0.5);
						if (cell < 0)
							cell = 0;
						modified = true;
						updateTimeSeries(cell, true);
						}
					});
				}
			else
				{
				profileRangeSpinner = null;
				}
			timeSeriesProcessingRate = new UIWidgets.LabelledReal(menuComp, "Real-time Processing Rate (seconds)", processingUpdateRate);
			// Processing rates below half a second are not accepted.
			timeSeriesProcessingRate.setMin(0.5F);
			timeSeriesProcessingRate.setSize(4);
			// The spinner is disabled while imaging, because updateTimeSeries leaves the cells
			// alone in imaging mode.
			if (profileRangeSpinner != null)
				profileRangeSpinner.enable(!imagingEnabled);
			}

		/**
		 * Re-applies time-series settings only when something changed. The range is stored back in
		 * data units, so 6 in millimetre mode saves 0.006. The dialog closes afterwards.
		 */
		@Override
		public void apply()
			{
			if (changed() || modified)
				enableTimeSeries(timeSeriesEnabled, timeSpan.getValue(), imagingEnabled, timeSeriesProcessingRate.getValue(), spectrumEnabled, histogramEnabled);
			if (profileRangeSpinner != null)
				profileRange = profileRangeSpinner.getValue() / mult;
			super.apply();
			close();
			}
		
		/**
		 * Reports a change when the spinner's cell, the time span or the processing rate differs
		 * from its value when the dialog opened.
		 */
		@Override
		public boolean changed()
			{
			if (profileRangeSpinner != null)
				{
				int cell = (int)((profileRangeSpinner.getValue() - min) / incr + 0.5);
				if (cell != newCell)
					return true;
				}
			if (seriesTime != timeSpan.getValue())
				return true;
			if (timeSeriesProcessingRate.getValue() != processingUpdateRate)
				return true;
			return false;
			}
		}
	
	/**
	 * Clear the current dataset(s)
	 */
	
	@Override
	public void clearSets()
		{
		// Folder disposal runs through syncExec, so it happens on the display's thread and this
		// call waits for it.
		super.clearSets();

		// Update display
		
		display.syncExec(new Runnable()
			{
			@Override
			public void run()
				{
				disposeFolder();			
				}
			});
		}
	
	/**
	 * Add a set of data to the dataset list.
	 * 
	 * @param sets		DataSet array to add.
	 */
	
	@Override
	public void addSets(DataSet[] sets)
		{
		// An empty array is ignored, which also keeps sets[0] below in range.
		if (sets.length == 0)
			return;
		super.addSets(sets);
		
		// Assign time-series settings according to the first set of data added.
		
		if (!defaultsRead)
			seriesTime = sets[0].getSeriesTime();
		// The enable state always follows the first new set, even when a settings file was read;
		// only the time span is taken from the file.
		timeSeriesEnabled = sets[0].getTimeSeriesEnabled();

		// Button refresh is posted to the UI thread without waiting, since this method may run on
		// another thread.
		display.asyncExec(new Runnable()
			{
			@Override
			public void run()
				{
				updateButtons();			
				}
			});
		// Reconfigure the time series so it collects time series data
		
		for (int i = 0; i < sets.length; i++)
			sets[i].collectTimeSeries(timeSeriesEnabled, seriesTime);		
		}

	/**
	 * Creates a window for this viewer only when it has no view composite yet; otherwise returns
	 * null.
	 */
	public Shell getShell()
		{
		if (viewComp == null)
			{
			viewComp = new Shell(Display.getCurrent());
			UIWidgets.setIcon((Shell)viewComp);
			return (Shell)viewComp;
			}
		return null;
		}
	
	/**
	 * Returns min + step × cell, with the step taken from the first two samples. For example,
	 * samples 10 and 10.5 with cell 4 give 12. A cell greater than the point count becomes 0, and
	 * if reading the step throws, the step is 0 and every cell maps to the minimum.
	 */
	private double getRangeValue(DataArray d, int cell)
		{
		d.rewind();
		if (cell > d.getNumPoints())
			cell = 0;
		double min = d.findMin();
		double incr;
		try
			{
			incr = d.getNext();
			incr = d.getNext() - incr;
			}
		catch (Exception e)
			{
			incr = 0;
			}
		return min + incr * cell; 
		}
	
	/**
	 * Mark listener for a profile axis. It turns a mark position into a cell using min and delta,
	 * which makeProfilePlot sets right after creating it.
	 */
	class ProcessMark extends Axis.MarkEvent
		{
		double min;
		
		public ProcessMark(Axis axis)
			{
			// Qualified superclass constructor call, needed because MarkEvent is an inner class
			// bound to the given Axis.
			axis.super();
			}

		@Override
		public void processEvent(double markValue)
			{
			// Ignored while imaging. Otherwise the cells are updated without redrawing, and
			// display then refreshes the existing folder with the new cell.
			if (!imagingEnabled)
				{
				updateTimeSeries(getCell(markValue), false);
				display(title, scope);
				}
			}

		private int getCell(double val)
			{
			// Nearest cell, clamped at 0; for example, min 0, delta 0.5 and a mark at 1.3 give 2.6
			// + 0.5, which truncates to 3.
			int cell = (int)((val - min) / delta + 0.5);
			if (cell < 0)
				cell = 0;
			return cell;
			}
		}
	
	/**
	 * Set up one plot for the given input
	 * @param	plot		The PlotPort on to which the data is plotted. 
	 * @param	name		Name of the set to use in the plot title.
	 * @param	inp			Configuration for this plot.
	 * @param	scope		Scope (vs strip-chart) display
	 * @param	profileOnly Plotting only profiles, so no lock cursor allowed
	 * @param 	newDisplay	If true, set limits according to current data, otherwise use existing limits.
	 */
	
	private void makeProfilePlot(PlotPort plot, String name, DataBlock.Input inp, boolean scope, boolean profileOnly, boolean newDisplay)
		{
		// Set up x-axis and y-axis
		
		plot.xAxis.setColour(Colour.BLACK, Colour.BLACK, true);
		// Major grid on with 5 divisions; the style gives major lines in black and minor lines in
		// red.
		plot.xAxis.setGrid(true, 5, false, 5);
		plot.xAxis.setGridStyle(3, Colour.BLACK, 1, Colour.RED);
		
		plot.yAxis.setColour(Colour.BLACK, Colour.BLACK, true);
		plot.yAxis.setGrid(true, 5, false, 5);
		plot.yAxis.setGridStyle(3, Colour.BLACK, 1, Colour.RED);
		
		plot.xAxis.setType(Axis.Type.LINEAR);
		// Orientation bit 2 moves the x axis to the top and bit 4 inverts the y axis.
		plot.xAxis.drawOnBottom((inp.orient & 2) == 0);
		plot.xAxis.setLabel(inp.xAxis.title, inp.xAxis.units, 1);
		// Limits are reset only for a new display or new frame contents, so user zoom survives
		// ordinary refreshes.
		if (newDisplay)
			plot.xAxis.setDataLimits(inp.xAxis.min, inp.xAxis.max);
		
		plot.yAxis.setType(Axis.Type.LINEAR);
		plot.yAxis.setLabel(inp.yAxis.title, inp.yAxis.units, 1);
		plot.yAxis.invertAxis((inp.orient & 4) != 0);

		if (newDisplay)
			plot.yAxis.setDataLimits(inp.yAxis.min, inp.yAxis.max);

		// Associate information with this plot
		
		PlotObj pobj;
		
		// An existing PlotObj is reused, so the selected cell survives when the same plot is
		// rebuilt.
		if (plot.getAssociated() == null)
			pobj = new PlotObj();
		else
			pobj = (PlotObj)plot.getAssociated();
		pobj.type = 2;
		pobj.set = 0;
		pobj.inp = inp;			
		pobj.statsAllowed = true;
		// A movable mark is offered only when time series are collected, the frame is not
		// profile-only, and imaging is off.
		pobj.mark = timeSeriesEnabled && !profileOnly && !imagingEnabled;
		if (inp.lines[0].xData.dataType == DataArray.eDataType.NORAW)
			pobj.markX = true;
		else
			pobj.markX = false;
		
		plot.associate(pobj);
		
		// Configure the plot's appearance
		
		plot.setXAutoScale(false);
		plot.setYAutoScale(false);
		plot.setTitle(name);
		plot.setTitleColour(Colour.BLACK);
		plot.setPrintLabels(true);
		plot.setGraphColours(Colour.BLACK, Colour.DARK_WHITE, Colour.DARK_GRAY, Colour.LIGHT_GRAY);
		plot.setScopeDraw(scope);
		// Existing marks are removed so that the mark added below reflects the current cell.
		plot.xAxis.removeMark();		
		plot.yAxis.removeMark();
		
		if (pobj.mark)
			{
			// A new cell is picked when none is set or it is beyond the time-data length. For
			// example, profileRange 0.5 on an axis from 0 to 2 with 21 y points gives ceil(20 ×
			// 0.25) = 5. A result outside 0..nCells-1, or no range preference, gives the middle
			// cell, (21 - 1) / 2 = 10.
			if (pobj.whichCells[0] < 0 || (inp.lines[0].timeData != null && inp.lines[0].timeData.length < pobj.whichCells[0]))
				{
				int nCells = (inp.lines[0].timeData != null) ? inp.lines[0].timeData.length : inp.lines[0].yData.getNumPoints();
				if (profileRange > 0.0)
					{
					// The range is on the axis that carries the mark
					DataBlock.Axis rangeAxis = pobj.markX ? inp.xAxis : inp.yAxis;
					pobj.whichCells[0] = (int)Math.ceil((inp.lines[0].yData.getNumPoints() - 1) *
								((profileRange - rangeAxis.min) / (rangeAxis.max - rangeAxis.min)));
					if (pobj.whichCells[0] >= nCells  ||
								pobj.whichCells[0] < 0)
						pobj.whichCells[0] = (nCells - 1) / 2;
					}
				else
					pobj.whichCells[0] = (nCells - 1) / 2;
				}
			if (pobj.markX)
				{	
				plot.xAxis.addMark((float)getRangeValue(inp.lines[0].xData, pobj.whichCells[0]));
				// The mark listener is created once per axis and kept on later calls. Its delta is
				// the sample step and its min the data minimum, matching getRangeValue.
				if (plot.xAxis.getMarkEvent() == null)
					{
					ProcessMark pm = new ProcessMark(plot.xAxis);
					plot.xAxis.setMarkEvent(pm);
					pm.delta = getRangeValue(inp.lines[0].xData, 1) - getRangeValue(inp.lines[0].xData,  0);
					pm.min = inp.lines[0].xData.findMin();
					}				
				}
			else
				{		
				plot.yAxis.addMark((float)getRangeValue(inp.lines[0].yData, pobj.whichCells[0]));
				if (plot.yAxis.getMarkEvent() == null)
					{
					ProcessMark pm = new ProcessMark(plot.yAxis);
					plot.yAxis.setMarkEvent(pm);
					pm.delta = getRangeValue(inp.lines[0].yData, 1) - getRangeValue(inp.lines[0].yData,  0);
					pm.min = inp.lines[0].yData.findMin();
					}
				}
			}
		
		// Set up line(s) for the plot

		int nlines = inp.nLines;
		
		// A nonzero processing value adds one extra line after the input's own lines. Only value 2
		// fills it, with velocity magnitude built from the first four lines' x data, so that case
		// needs at least four lines.
		if (inp.processing != 0)
			nlines++;
		
		for (int line = 0; line < nlines; line++)
			{
			Line lineData = plot.getLine(line);
			if (lineData == null)
				lineData = plot.addLine();
			if (line >= inp.nLines)
				{
				if (inp.processing == 2)
					{
					// Velocity magnitude
					DataArray yData[] = new DataArray[1];
					DataArray xData[] = new DataArray[4];
					yData[0] = inp.lines[0].yData;
					xData[0] = inp.lines[0].xData;
					xData[1] = inp.lines[1].xData;
					xData[2] = inp.lines[2].xData;
					xData[3] = inp.lines[3].xData;
					ProcessVelocityMagnitude vmag = new ProcessVelocityMagnitude(xData, yData);
					lineData.openExternal("Vmag", vmag);
					lineData.setCompress((inp.lines[0].options & DataBlock.NO_PLOT_COMPRESSION) == 0);
					}
				}
			else
				{
				lineData.openExternal(inp.lines[line].name, inp.lines[line].xData, inp.lines[line].yData);
				lineData.setCompress((inp.lines[line].options & DataBlock.NO_PLOT_COMPRESSION) == 0);
				}
			lineData.setStatistics(statsOn);
			lineData.setLineWidth(1);
			// Colour depends on the line index; every index from 8 onwards is white.
			switch (line)
				{
				case 0:		lineData.setStyle(1, Colour.YELLOW, true); break;
				case 1:		lineData.setStyle(1, Colour.RED, true); break;
				case 2:		lineData.setStyle(1, Colour.GREEN, true); break;
				case 3:		lineData.setStyle(1, Colour.BLUE, true); break;
				case 4:		lineData.setStyle(1, Colour.CYAN, true); break;
				case 5:		lineData.setStyle(1, Colour.MAGENTA, true); break;
				case 6:		lineData.setStyle(1, Colour.DARK_GREEN, true); break;
				case 7:		lineData.setStyle(1, Colour.DARK_GRAY, true); break;
				default:	lineData.setStyle(1, Colour.WHITE, true); break;
				}
			}
		
		// The legend is shown only when the input has more than one line.
		if (inp.nLines > 1)
			plot.setLegendVisible(true);
		}

	/**
	 * Individual plot format
	 * 
	 * @param plot		PlotPort used to display the data
	 * @param name		Name of this plot
	 * @param prefix	If true, preface any name in the data with the input name
	 * @param inp		Input description
	 * @param config	Imaging configuration
	 * @param line		Which line in the input array to plot
	 * @param set		Which data set in the list to plot
	 * @param newDisplay True to configure axes according to current data 
	 */
	
	private void makeTimeSeriesImage(PlotPort plot, String name, boolean prefix, DataBlock.Input inp, ImageElementWithGraphics.Config config, int line, int set, boolean newDisplay)
		{
		plot.xAxis.setColour(Colour.BLACK, Colour.BLACK, true);
		plot.xAxis.setGrid(false, 5, false, 5);
		plot.xAxis.setGridStyle(3, Colour.BLACK, 1, Colour.RED);
		
		plot.yAxis.setColour(Colour.BLACK, Colour.BLACK, true);
		plot.yAxis.setGrid(false, 5, false, 5);
		plot.yAxis.setGridStyle(3, Colour.BLACK, 1, Colour.RED);
		
		plot.xAxis.setType(Axis.Type.LINEAR);
		plot.xAxis.setLabel("Time Span", "s", 1);
		// Time runs along x from 0 to the set's series time in seconds.
		if (newDisplay)
			plot.xAxis.setDataLimits(0.0, dataSet.get(set).getSeriesTime());

		plot.yAxis.invertAxis((inp.orient & 4) != 0);
		plot.setXAutoScale(false);
		
		DataBlock.Axis zAxis;
		DataArray data;
		
		plot.xAxis.drawOnBottom(true);
		// When yType is 0, the image's vertical axis is the input's y axis and the image values
		// are the line's y data, scaled on the x axis. Otherwise the roles of the two axes swap.
		if (inp.yType == 0)
			{
			plot.yAxis.setType(Axis.Type.LINEAR);
			plot.yAxis.setLabel(inp.yAxis.title, inp.yAxis.units, 2);
			if (newDisplay)
				plot.yAxis.setDataLimits(inp.yAxis.min, inp.yAxis.max);
			zAxis	= inp.xAxis;
			data = inp.lines[line].yData;
			}
		else
			{
			plot.yAxis.setType(Axis.Type.LINEAR);
			plot.yAxis.setLabel(inp.xAxis.title, inp.xAxis.units, 2);
			if (newDisplay)
				plot.yAxis.setDataLimits(inp.xAxis.min, inp.xAxis.max);
			zAxis	= inp.yAxis;
			data = inp.lines[line].xData;
			}

		config.plotConfig.name = name;			
		plot.setYAutoScale(false);

		// A fresh PlotObj every call: type 4, no statistics, no mark, so updateTimeSeries treats
		// it as a time plot.
		PlotObj pobj = new PlotObj();
		pobj.type = 4;
		pobj.set = set;
		pobj.inp = inp;			
		pobj.statsAllowed = false;
		pobj.mark = false;
		plot.associate(pobj);

		String plotName;
		if (prefix)
			plotName = name + " : " + inp.lines[line].name;
		else
			plotName = inp.lines[line].name;

		plot.setTitle(plotName);
		plot.setTitleColour(Colour.BLACK);
		plot.setPrintLabels(true);
		plot.setGraphColours(Colour.BLACK, Colour.DARK_WHITE, Colour.DARK_GRAY, Colour.LIGHT_GRAY);
		// Uses the scope field from the last display call, since this method has no scope
		// parameter.
		plot.setScopeDraw(scope);
		
		// Image data is added only when the line has collected time data; otherwise only the axes
		// are configured.
		if (inp.lines[line].timeData != null)
			plot.addImageData(inp.lines[line].timeData, dataSet.get(set).timeStamps, data, config, zAxis);
		}

	/**
	 * An individual plot
	 * @param plot		PlotPort used to display the data
	 * @param name		Name of this plot
	 * @param inp		Input description
	 * @param scope		True to clear traces between repeats
	 * @param proc					Processing  - 0: none, 1: Spectrum, 4: Histogram
	 * @param set					Associated data set from list
	 * @param newDisplay True to configure axes according to current data
	 */
	
	private void makeTimeSeriesPlot(PlotPort plot, String name, DataBlock.Input inp, boolean scope, int proc, int set, boolean newDisplay)
		{
		// proc is a bit set: 1 means spectrum and 4 means histogram. When both are clear, a plain
		// time trace is plotted.
		boolean spect = (proc & 1) != 0;
		boolean hist = (proc & 4) != 0;
		
		// Set up x-axis and y-axis
		
		plot.xAxis.setColour(Colour.BLACK, Colour.BLACK, true);
		plot.xAxis.setGrid(true, 5, false, 5);
		plot.xAxis.setGridStyle(3, Colour.BLACK, 1, Colour.RED);
		
		plot.yAxis.setColour(Colour.BLACK, Colour.BLACK, true);
		plot.yAxis.setGrid(true, 5, false, 5);
		plot.yAxis.setGridStyle(3, Colour.BLACK, 1, Colour.RED);
		
		ProcessSpectrum spectData = null;
		Histogram histData = null;

		// Without time data there is nothing to process, so the plot falls back to plain mode.
		if (inp.lines[0].timeData == null)
			{
			spect = false;
			hist = false;
			}
		
		// If spectrum, x-axis is log frequency
		
		if (spect)
			{
			spectData = new ProcessSpectrum(dataSet.get(set).timeStamps, inp.lines[0].timeData[0], dataSet.get(set).dataHeader.getSets(1.0));
			plot.xAxis.setLabel("Frequency", "Hz", 1);
			if (newDisplay)
				plot.xAxis.setDataLimits(spectData.getXMin(), spectData.getXMax());
			plot.xAxis.setType(Axis.Type.LOG);
			}
		else
			{
			plot.xAxis.setLabel("Time Span", "s", 1);
			if (newDisplay)
				plot.xAxis.setDataLimits(0.0, dataSet.get(set).getSeriesTime());
			plot.xAxis.setType(Axis.Type.LINEAR);
			}
		plot.setXAutoScale(false);
		// Orientation bit 8 decides whether bits 2 (x axis on top) and 4 (inverted y) apply to
		// time plots at all.
		if ((inp.orient & 8) != 0)
			{
			plot.xAxis.drawOnBottom((inp.orient & 2) == 0);
			plot.yAxis.invertAxis((inp.orient & 4) != 0);
			}
			
		// Y Axis limits
		
		if (spect)
			{
			plot.yAxis.setType(Axis.Type.LOG);
			// Power units come from the data axis; for example, units "m/s" give the label
			// "(m/s)^2/Hz".
			if (inp.xType == 0)
				{
				if (newDisplay)
					spectData.setYLim(inp.yAxis.min, inp.yAxis.max);
				plot.yAxis.setLabel(inp.yAxis.title + "^2", "(" + inp.yAxis.units + ")^2/Hz", 2);
				}
			else
				{
				if (newDisplay)
					spectData.setYLim(inp.xAxis.min, inp.xAxis.max);
				plot.yAxis.setLabel(inp.xAxis.title + "^2", "(" + inp.xAxis.units + ")^2/Hz", 2);
				}
			if (newDisplay)
				plot.yAxis.setDataLimits(spectData.getYMin(), spectData.getYMax());
			
			if (name != null)
				plot.setTitle("Power Spectrum " + name);			
			}
		else if (hist)
			{
			DataBlock.Axis axis;
			if (inp.xType == 0)
				{
				axis = inp.yAxis;
				}
			else
				{
				axis = inp.xAxis;
				}
			// The histogram uses 100 bins over the axis limits. Its x limits are set whether or
			// not this is a new display.
			histData = new Histogram(inp.lines[0].timeData[0], 100, axis.min, axis.max, dataSet.get(set).dataHeader.getSets(1.0));
			plot.xAxis.setLabel(axis.title, axis.units, 2);
			plot.xAxis.setDataLimits(axis.min, axis.max);
			plot.xAxis.setType(Axis.Type.LINEAR);
			plot.yAxis.setType(Axis.Type.LINEAR);
			plot.yAxis.setLabel("Normalized Count", "", 1);
			plot.xAxis.setDataLimits(axis.min, axis.max);
			plot.setTitle(axis.title + " Histogram");
			
			}
		else
			{
			plot.yAxis.setType(Axis.Type.LINEAR);
			if (inp.xType == 0)
				{
				plot.yAxis.setLabel(inp.yAxis.title, inp.yAxis.units, 2);
				if (newDisplay)
					plot.yAxis.setDataLimits(inp.yAxis.min, inp.yAxis.max);
				}
			else
				{
				plot.yAxis.setLabel(inp.xAxis.title, inp.xAxis.units, 2);
				if (newDisplay)
					plot.yAxis.setDataLimits(inp.xAxis.min, inp.xAxis.max);
				}
			
			if (name != null)
				plot.setTitle(name);			
			}
		plot.setYAutoScale(false);

		// An object to record information about this plot

		PlotObj pobj = (PlotObj)plot.getAssociated();
		if (pobj == null)
			pobj = new PlotObj();
		pobj.type = 4;
		pobj.set = set;
		pobj.inp = inp;			
		pobj.mark = false;
		plot.associate(pobj);

		// Statistics are allowed only on plain time traces; updateStatisticsDisplay honours this
		// flag.
		if (!spect && !hist)
			pobj.statsAllowed = true;
		else
			pobj.statsAllowed = false;
			
		plot.setTitleColour(Colour.BLACK);
		plot.setPrintLabels(true);
		plot.setGraphColours(Colour.BLACK, Colour.DARK_WHITE, Colour.DARK_GRAY, Colour.LIGHT_GRAY);
		plot.setScopeDraw(scope);
		
		// Set up line(s) for the plot
		
		int line = 0;
		// Lines without time data are skipped. The counter `line` numbers only the traces actually
		// drawn and sets their colours, while the Line slot is fetched by the input line index.
		for (int i = 0; i < inp.nLines; i++)
			{
			if (inp.lines[i].timeData == null)
				continue;
			for (int l = 0; l < pobj.whichCells.length; l++)
				{
				int cell;
				Line lineData = null;
				// Same cell choice as in makeProfilePlot, bounded here by this line's time-data
				// length. The range is read on the x axis when the x data is NORAW, so the trace
				// matches the profile's mark.
				if (pobj.whichCells[l] < 0 || inp.lines[i].timeData.length - 1 < pobj.whichCells[l])
					{
					if (profileRange > 0.0)
						{
						// Same cell as the profile's mark: range on x when x is not raw data
						DataBlock.Axis rangeAxis = (inp.lines[i].xData.dataType == DataArray.eDataType.NORAW) ? inp.xAxis : inp.yAxis;
						pobj.whichCells[l] = (int)Math.ceil((inp.lines[i].yData.getNumPoints() - 1) *
								((profileRange - rangeAxis.min) / (rangeAxis.max - rangeAxis.min)));
						if (pobj.whichCells[l] >= inp.lines[i].timeData.length  ||
								pobj.whichCells[l] < 0)
							pobj.whichCells[l] = (inp.lines[i].timeData.length - 1) / 2;
						cell = pobj.whichCells[l]; 
						}
					else
						cell = ((inp.lines[i].timeData.length - 1) / 2); 
					}
				else
					cell = pobj.whichCells[l];
	
				String leg = inp.lines[i].name;
				lineData = plot.getLine(i);
				if (lineData == null)
					lineData = plot.addLine();
				if (!spect && !hist)
					{
					lineData.openExternal(leg, dataSet.get(set).timeStamps, inp.lines[i].timeData[cell]);
					lineData.setStatistics(statsOn && pobj.statsAllowed);
					}
				else
					{
					// An existing spectrum or histogram processor is fed the new cell's data in
					// place instead of being replaced.
					if (lineData.processor != null)
						{
						if (lineData.processor instanceof ProcessSpectrum)
							{
							spectData = (ProcessSpectrum)lineData.processor;
							spectData.setData(dataSet.get(set).timeStamps, inp.lines[i].timeData[cell], dataSet.get(set).dataHeader.getSets(1.0));
							}
						else if (lineData.processor instanceof Histogram)
							{
							DataBlock.Axis axis;
							if (inp.xType == 0)
								{
								axis = inp.yAxis;
								}
							else
								{
								axis = inp.xAxis;
								}
							histData = (Histogram)lineData.processor;
							histData.setData(inp.lines[i].timeData[cell], dataSet.get(set).dataHeader.getSets(1.0));
							histData.setLimits(axis.min, axis.max);
							}
						}
					else
						{
						if (spect)
							{
							spectData = new ProcessSpectrum(dataSet.get(set).timeStamps, inp.lines[i].timeData[cell], dataSet.get(set).dataHeader.getSets(1.0));
							spectData.setYLim(inp.yAxis.min, inp.yAxis.max);
							}
						else if (hist)
							{
							DataBlock.Axis axis;
							if (inp.xType == 0)
								{
								axis = inp.yAxis;
								}
							else
								{
								axis = inp.xAxis;
								}
							histData = new Histogram(inp.lines[i].timeData[cell], 100, axis.min, axis.max, dataSet.get(set).dataHeader.getSets(1.0));
							}
						}
					// The processor's refresh interval follows the configured processing rate.
					if (spect)
						{
						lineData.openExternal(leg, spectData);
						spectData.setUpdateRate(processingUpdateRate);
						}
					else if (hist)
						{
						lineData.openExternal(leg, histData);
						histData.setUpdateRate(processingUpdateRate);
						}
					lineData.setStatistics(statsOn && pobj.statsAllowed);
					}
				lineData.setLineWidth(1);
				switch (line)
					{
					case 0:		lineData.setStyle(1, Colour.YELLOW, true); break;
					case 1:		lineData.setStyle(1, Colour.RED, true); break;
					case 2:		lineData.setStyle(1, Colour.GREEN, true); break;
					case 3:		lineData.setStyle(1, Colour.BLUE, true); break;
					case 4:		lineData.setStyle(1, Colour.CYAN, true); break;
					case 5:		lineData.setStyle(1, Colour.DARK_GREEN, true); break;
					case 6:		lineData.setStyle(1, Colour.MAGENTA, true); break;
					case 7:		lineData.setStyle(1, Colour.DARK_GRAY, true); break;
					default:	lineData.setStyle(1, Colour.WHITE, true); break;
					}
				line++;
				}
			}
		
		// If spectrum, need to add the line representing turbulence reference
		
		if (spect)
			{
			String leg = "-5/3";
			Line lineData = plot.getLine(line);
			if (lineData == null)
				lineData = plot.addLine();

			TurbulenceReference tref;
			
			if (lineData.processor != null && lineData.processor instanceof TurbulenceReference)
				{
				tref = (TurbulenceReference)lineData.processor;
				tref.setData(dataSet.get(set).timeStamps, inp.lines[0].timeData[0], dataSet.get(set).dataHeader.getSets(1.0));
				}
			else
				{
				tref = new TurbulenceReference(dataSet.get(set).timeStamps, inp.lines[0].timeData[0], dataSet.get(set).dataHeader.getSets(1.0));
				tref.setYLim(inp.yAxis.min, inp.yAxis.max);
				}
			lineData.openExternal(leg, tref);				
			// Tied to the plot's y axis, which is presumably used to lay out the reference line
			// against the spectrum scale.
			tref.setYAxis(plot.yAxis);
			lineData.setStatistics(statsOn && pobj.statsAllowed);
			lineData.setLineWidth(1);
			lineData.setStyle(1, Colour.MAGENTA, true);
			}

		plot.setLegendVisible(true);
		}
	
	private void enableTimeSeries(boolean enable, double time, boolean imaging, double processRate, boolean spectrum, boolean hist)
		{
		// Compared before any field is updated, so only a change of enable state or processing
		// mode tears down the folder; a new span or rate alone keeps the existing tabs.
		if (timeSeriesEnabled != enable || imaging != imagingEnabled || spectrum != spectrumEnabled || hist != histogramEnabled)
			{
			disposeFolder();
			}
		
		// Imaging wins over the others, and histogram wins over spectrum; for example, imaging
		// false with spectrum and histogram both requested leaves only the histogram on.
		imagingEnabled = imaging;
		if (imaging)
			{
			spectrumEnabled = false;
			histogramEnabled = false;
			}
		else
			{
			histogramEnabled = hist;
			if (histogramEnabled)
				spectrumEnabled = false;
			else
				spectrumEnabled = spectrum;
			}
		processingUpdateRate = processRate;
		
		// Data sets are told to recollect only when the span or the enable state actually changes.
		if (seriesTime != time || timeSeriesEnabled != enable)
			{
			seriesTime = time;
			timeSeriesEnabled = enable;			
			if (dataSet != null)
				for (int set = 0; set < dataSet.size(); set++)
					dataSet.get(set).collectTimeSeries(enable, seriesTime);
			}
		// Always redisplays, building a new folder if one was disposed above.
		display(title, scope);
		}

	/** 
	 * Change statistics display on/off in toolbar.
	 */

	void updateStatisticsDisplay()
		{
		// Flips the setting and applies it to every plot. Needs a built folder with a PlotObj on
		// each plot, and a toolbar, since statsDisplayItem is updated.
		statsOn = !statsOn;
		statsDisplayItem.setSelection(statsOn);
		for (int n = 0; n < plotFolder.getNumTabs(); n++)
			{
			// Every tab, not only the one shown, follows the toolbar button
			ArrayList<PlotPort> p = plotFolder.getPlots(n);
			for (int i = 0; i < p.size(); i++)
				{
				PlotPort plot = p.get(i);
				PlotObj pobj = (PlotObj)plot.getAssociated();
				plot.displayStatistics(statsOn && pobj.statsAllowed);
				}
			}
		updateAll();
		}
	
	/**
	 * Opens the view when it is a Shell and restores the previously active tab. Listeners are
	 * attached only once per composite, tracked through listenedComp.
	 */
	private void setupComposite(int activeEntry)
		{
		Composite comp = getComposite();
		if (comp instanceof Shell)
			((Shell)comp).open();
		plotFolder.activateEntry(activeEntry);
		if (comp == listenedComp)
			return;
		listenedComp = comp;
						
		if (comp instanceof Shell)
			{
			((Shell)comp).addShellListener(new ShellAdapter()
				{
				// Closing the window drops the folder and detaches the composite, so the next
				// display starts from scratch.
				public void shellClosed(ShellEvent e)
					{
					if (plotFolder != null)
						{
						plotFolder.dispose();
						plotFolder = null;
						}
					setComposite(null);
					}
				});
			}
		else
			{
			// For an embedded composite, its disposal also disposes the text panel and any
			// separate plot composite, but never viewComp itself.
			comp.addDisposeListener(new DisposeListener()
				{
				@Override
				public void widgetDisposed(DisposeEvent arg0)
					{
					if (plotFolder != null)
						{
						plotFolder.dispose();
						plotFolder = null;
						}
					setComposite(null);
					if (textComposite != null && !textComposite.isDisposed())
						{
						textComposite.dispose();
						textComposite = null;
						scrolledTextComposite.dispose();
						scrolledTextComposite = null;
						}
					if (plotComposite != null && (plotComposite != viewComp) && ! plotComposite.isDisposed()) 
						{
						plotComposite.dispose();
						plotComposite = null;
						}
					}
				});
			}
		}

	/**
	 * Removes any previous text panel, then builds a two-column grid: a scrolled text canvas on
	 * the left, and on the right a plot composite that takes the remaining width. Without
	 * displayText the plots fill viewComp directly. It does nothing more when there is no view
	 * composite.
	 */
	private void setupTextDisplay()
		{
		// Set up text display if required
		
		if (textDisplay != null)
			{
			textDisplay.dispose();
			textDisplay = null;
			}
		if (textComposite != null)
			{
			textComposite.dispose();
			textComposite = null;
			scrolledTextComposite.dispose();
			scrolledTextComposite = null;
			}
		if (viewComp == null)
			return;
				
		if (displayText)
			{
			if (plotComposite != null && viewComp != plotComposite)
				{
				plotComposite.dispose();
				plotComposite = null;
				}
			GridLayout grid = new GridLayout();
			grid.numColumns = 2;
			viewComp.setLayout(grid); 
			Composite baseComp = viewComp;
			GridData gridData = new GridData();
			gridData.horizontalAlignment = GridData.FILL;
			gridData.verticalAlignment = GridData.FILL;
			gridData.grabExcessVerticalSpace = true;

			// Expanding in both directions, together with the minimum size set after packing in
			// displayByFrame and displayByInput, lets the text canvas scroll vertically.
			scrolledTextComposite = new ScrolledComposite(baseComp, SWT.V_SCROLL);
			scrolledTextComposite.setLayout(new FillLayout());
			scrolledTextComposite.setLayoutData(gridData);
			scrolledTextComposite.setExpandHorizontal(true);
	    	scrolledTextComposite.setExpandVertical(true);
	    	textComposite = new Canvas(scrolledTextComposite, SWT.BORDER);
			scrolledTextComposite.setContent(textComposite);

			
			textDisplay = new TextDataDisplay(textComposite, display);

			plotComposite = new Composite(baseComp, SWT.NONE);
			GridData gridData2 = new GridData();
			gridData2.verticalAlignment = GridData.FILL;
			gridData2.grabExcessVerticalSpace = true;
			gridData2.grabExcessHorizontalSpace = false;
			gridData2.horizontalAlignment = 32;
			textComposite.setLayoutData(gridData2);

			GridData gridData3 = new GridData();
			gridData3.verticalAlignment = GridData.FILL;
			gridData3.grabExcessVerticalSpace = true;
			gridData3.grabExcessHorizontalSpace = true;
			gridData3.horizontalAlignment = GridData.FILL;
			plotComposite.setLayoutData(gridData3);
			plotComposite.setBackground(Colour.BLUE.getColor());
			plotComposite.setLayout(new FillLayout());
			}
		else
			{
			if (plotComposite != viewComp)
				{
				plotComposite = viewComp;
				plotComposite.setLayout(new FillLayout());
				}
			}
		}
	
	boolean imagePointsLast = false;
	private Composite listenedComp;
	
	/**
	 * Finds whether any displayed frame shows both profile and time series with more than three
	 * points in its first input. When that answer differs from the previous call, the folder is
	 * discarded so the next pass lays out new tabs.
	 */
	private void checkPointsChanged()
		{
		boolean imagePoints = false;
		for (int set = 0; set < dataSet.size(); set++)
			{
			DataSet cset = dataSet.get(set);
			for (int f = 0; f < cset.frames.size(); f++)
				{
				DataSet.Frame fr = cset.frames.get(f);
				DataBlock.FrameContents params = fr.contents;
				if (!fr.contents.displayNone())
					{
					if (timeSeriesEnabled && params.displayProfile() && params.displayTimeSeries())
						if (cset.dataHeader.frames[f].inputs[0].nPoints > 3)
							imagePoints = true;
					}
				}		
			}
		if (imagePoints != imagePointsLast)
			{
			if (plotFolder != null)
				{
				plotFolder.dispose();
				plotFolder = null;
				}
			imagePointsLast = imagePoints;
			}
		}
	
	/**
	 * Builds or refreshes one tab per displayed frame. The number of plots requested for each tab
	 * must equal the number of make* calls below, because plots are taken by position: profiles
	 * first, then for each input a time trace followed by an optional spectrum or histogram, or
	 * one image per line.
	 */
	private void displayByFrame(String title, boolean scope)
		{
		boolean newDisplay = false;
		int activeEntry = 0;
	
		checkPointsChanged();
		
		if (viewComp instanceof Shell && title != null)
			((Shell)viewComp).setText(title);

		// Check to see whether there is any textual data to display
		
		boolean textToDisplay = false;
		// Any frame that shows text makes the text panel appear beside the plots.
		for (int set = 0; set < dataSet.size(); set++)
			{
			DataSet cset = dataSet.get(set);
			for (int f = 0; f < cset.frames.size(); f++)
				{
				DataSet.Frame fr = cset.frames.get(f);
				DataBlock.FrameContents params = fr.contents;
				if (!fr.contents.displayNone())
					{
					if (params.displayText())
						textToDisplay = true;
					}
				}
			}
		if (plotFolder == null)
			{
			if (textToDisplay)
				{
				setupTextDisplay();				
				}
			else
				{
				if (textDisplay != null)
					{
					textDisplay.dispose();
					textDisplay = null;
					}
				if (plotComposite != viewComp)
					{
					plotComposite = viewComp;
					plotComposite.setLayout(new FillLayout());
					}
				}
					
			// Initialize the PlotTabFolder
			
			plotFolder = new PlotTabFolder(plotComposite);
			// A new folder means fresh tabs and axis limits taken from the current data.
			newDisplay = true;
			}
		else
			activeEntry = plotFolder.getActiveEntry();
		
		profilesDisplayed = false;
		for (int set = 0; set < dataSet.size(); set++)
			{
			DataSet cset = dataSet.get(set);
			for (int f = 0; f < cset.frames.size(); f++)
				{
				DataSet.Frame fr = cset.frames.get(f);
				DataBlock.FrameContents params = fr.contents;
				if (!fr.contents.displayNone())
					{
					// Set up tab(s) and plots if required
					
					if (newDisplay)
						{
						if (params.displayText() && textDisplay != null)
							textDisplay.addValueToGroup(cset.dataHeader.name, fr);
		
						int plotDir = SWT.HORIZONTAL;
						if ((params.getDisplayParameter() & DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL) != 0)
							plotDir = SWT.VERTICAL;

						if (timeSeriesEnabled && params.displayProfile() && params.displayTimeSeries())
							{
							// Time series tab with profile and time series sub-tabs
							
							String[] cnames = new String[2];
							cnames[0] = "Profiles";
							cnames[1] = "Time Series"; 
							int[] nplts = new int[2];
							nplts[0] = cset.dataHeader.frames[f].nInputs;
							// In imaging mode each line gets its own image, so the time slots
							// equal the total line count. Otherwise there is one per input, and
							// spectrum or histogram doubles it; for example, 3 inputs with
							// spectrum give 6. Only one of the two can be on.
							if (imagingEnabled && cset.dataHeader.frames[f].inputs[0].nPoints > 3)
								{
								nplts[1] = 0;
								for (int i = 0; i < cset.dataHeader.frames[f].nInputs; i++)
									nplts[1] += cset.dataHeader.frames[f].inputs[i].nLines;
								}
							else
								nplts[1] = cset.dataHeader.frames[f].nInputs;
							if (spectrumEnabled && (cset.dataHeader.frames[f].processing & 1) != 0)
								nplts[1] *= 2;
							if (histogramEnabled && (cset.dataHeader.frames[f].processing & 4) != 0)
								nplts[1] *= 2;
							// With a single input the profile and time sections are weighted 35:65
							// when side by side and evenly when stacked.
							if (nplts[0] == 1)
								{
								int[] weights = new int[2];
								if (plotDir == SWT.HORIZONTAL)
									{
									weights[0] = 35;
									weights[1] = 65;
									}
								else
									{
									weights[0] = 50;
									weights[1] = 50;
									}
								plotFolder.addTab(cset.dataHeader.frames[f].name, nplts, cnames, weights, 
										plotDir, !imagingEnabled, tilePreference);
								}
							else
								{
								plotFolder.addTab(cset.dataHeader.frames[f].name, nplts, cnames, plotDir, !imagingEnabled, tilePreference);
								}
							}
						else if (timeSeriesEnabled && params.displayTimeSeries())
							{
							// Display time series tab with time series sub-tabs
							
							String[] cnames = new String[1];
							int[] nplts = new int[1];
							cnames[0] = "Time Series"; 
							nplts[0] = cset.dataHeader.frames[f].nInputs;
							if (spectrumEnabled && (cset.dataHeader.frames[f].processing & 1) != 0)
								nplts[0] *= 2;
							if (histogramEnabled && (cset.dataHeader.frames[f].processing & 4) != 0)
								nplts[0] *= 2;
							plotFolder.addTab(cset.dataHeader.frames[f].name, nplts, cnames, plotDir, false, tilePreference);
							}
						else if (params.displayProfile())
							{
							// Display just profile
							
							String[] cnames = new String[1];
							int[] nplts = new int[1];
							cnames[0] = "Profiles"; 
							nplts[0] = cset.dataHeader.frames[f].nInputs;
							plotFolder.addTab(cset.dataHeader.frames[f].name, nplts, cnames, plotDir, false, tilePreference);
							}
						}
		
					ArrayList<PlotPort> plots = plotFolder.getPlots(cset.dataHeader.frames[f].name);
					int plotNum = 0;
		
					if (params.displayProfile())
						profilesDisplayed = true;
					
					if (params.displayProfile())
						{
						for (int i = 0; i < fr.contents.nInputs; i++)
							{
							DataBlock.Input inp = params.inputs[i];
							// A display value of 2 marks a profile-only frame, which gets no
							// movable mark. Limits are reset for a new folder or new frame
							// contents.
							makeProfilePlot(plots.get(plotNum), inp.name, inp, scope, fr.contents.display == 2, newDisplay || fr.contents.newContents);
							plotNum++;
							}		
						}
					if (timeSeriesEnabled && params.displayTimeSeries())
						{
						for (int i = 0; i < fr.contents.nInputs; i++)
							{
							DataBlock.Input inp = params.inputs[i];
							if (imagingEnabled && inp.nPoints > 3)
								{
								ImageElementWithGraphics.Config config = new ImageElementWithGraphics.Config();
								config.colourBar = true;
								config.drawPlot = false;
								config.transpose = true;
								for (int l = 0; l < inp.nLines; l++)
									{
									makeTimeSeriesImage(plots.get(plotNum), inp.name, false, inp, config, l, set, newDisplay || fr.contents.newContents);
									plotNum++;
									}
								}
							else
								{
								makeTimeSeriesPlot(plots.get(plotNum), inp.name, inp, scope, 0, set, newDisplay || fr.contents.newContents);
								plotNum++;
								if (spectrumEnabled && (params.processing & 1) != 0)
									{
									makeTimeSeriesPlot(plots.get(plotNum), inp.name, inp, scope, 1,  set, newDisplay || fr.contents.newContents);
									plotNum++;
									}
								if (histogramEnabled && (params.processing & 4) != 0)
									{
									makeTimeSeriesPlot(plots.get(plotNum), inp.name, inp, scope, 4,  set, newDisplay || fr.contents.newContents);
									plotNum++;
									}
								}
							}		
						}
					// Cleared after use, so later refreshes keep the current axis limits.
					fr.contents.newContents = false;
					}
				}
			}
		updateButtons();
		setupComposite(activeEntry);
		// Packing happens only for a new layout; after that the text canvas's preferred size
		// becomes the scroll minimum.
		if (newDisplay)
			{
			viewComp.pack();
			if (scrolledTextComposite != null)
				scrolledTextComposite.setMinSize(textComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
		}
	
	/**
	 * Groups (frame, input) index pairs under one name; entry k of frame pairs with entry k of
	 * input.
	 */
	private class NameList
		{
		String name;
		ArrayList<Integer> frame;
		ArrayList<Integer> input;
		
		public NameList(String name, int f, int i)
			{
			this.name = name;
			frame = new ArrayList<Integer>();
			frame.add(f);
			input = new ArrayList<Integer>();
			input.add(i);
			}
		
		public void add(int f, int i)
			{
			frame.add(f);
			input.add(i);
			}
		}
	
	/**
	 * Groups inputs by name across frames that show profiles or time series; for example, frame 0
	 * with inputs U and V and frame 1 with U give U:[(0,0),(1,0)] and V:[(0,1)].
	 */
	private ArrayList<NameList> findInputs(int set)
		{
		ArrayList<NameList> inputNames = new ArrayList<NameList>();
		// Find inputs by name to put them on the same plot or set of plots
		
		for (int i = 0; i < dataSet.get(set).frames.size(); i++)
			{
			if (dataSet.get(set).frames.get(i).contents.displayProfile() || dataSet.get(set).frames.get(i).contents.displayTimeSeries())
				{
				for (int j = 0; j < dataSet.get(set).frames.get(i).contents.nInputs; j++)
					{
					String name = dataSet.get(set).frames.get(i).contents.inputs[j].name;
					int size = inputNames.size();
					int n;
					for (n = 0; n < size; n++)
						{
						if (name.equals(inputNames.get(n).name))
							{
							inputNames.get(n).add(i, j);
							break;
							}
						}
					if (n >= size)
						{
						// Input does not already exist in list, add it.
						NameList nl = new NameList(name, i, j);
						inputNames.add(nl);
						}
					}
				}
			}
		return inputNames;
		}
	
	/**
	 * Returns at most one group, named after the set's header and holding every input of every
	 * frame that shows profiles or time series; the list is empty when there are none.
	 */
	private ArrayList<NameList> findFrames(int set)
		{
		ArrayList<NameList> inputNames = new ArrayList<NameList>();
		boolean added  = false;
		NameList nl;
		String name = dataSet.get(set).dataHeader.name;
		
		// Find inputs by frame containing them
		
		for (int i = 0; i < dataSet.get(set).frames.size(); i++)
			{
			if (dataSet.get(set).frames.get(i).contents.displayProfile() || dataSet.get(set).frames.get(i).contents.displayTimeSeries())
				{
				for (int j = 0; j < dataSet.get(set).frames.get(i).contents.nInputs; j++)
					{
					if (!added)
						{
						added = true;
						nl = new NameList(name, i, j);
						inputNames.add(nl);
						}
					else
						inputNames.get(0).add(i, j);
					}
				}
			}
		return inputNames;
		}
	
	/**
	 * Builds one tab per data set from findFrames. It counts profile plots (pplts), time-series
	 * slots (tplts) and time-series inputs (tports), creates the tab, then fills profiles from the
	 * first pplts pairs and time plots from the first tports pairs. Text values are added in a
	 * separate pass at the end.
	 */
	private void displayByInput(String title, boolean scope)
		{
		boolean newDisplay = false;
		int activeEntry = 0;
	
		checkPointsChanged();
		
		if (viewComp instanceof Shell && title != null)
			((Shell)viewComp).setText(title);

		// Check to see whether there is any textual data to display
		
		boolean textToDisplay = false;
		for (int set = 0; set < dataSet.size(); set++)
			{
			DataSet cset = dataSet.get(set);
			for (int f = 0; f < cset.frames.size(); f++)
				{
				DataSet.Frame fr = cset.frames.get(f);
				DataBlock.FrameContents params = fr.contents;
				if (!fr.contents.displayNone())
					{
					if (params.displayText())
						textToDisplay = true;
					}
				}
			}
		if (plotFolder == null)
			{
			if (textToDisplay)
				{
				setupTextDisplay();				
				}
			else
				{
				if (textDisplay != null)
					{
					textDisplay.dispose();
					textDisplay = null;
					}
				if (plotComposite != viewComp)
					{
					plotComposite = viewComp;
					plotComposite.setLayout(new FillLayout());
					}
				}
					
			// Initialize the PlotTabFolder
			
			plotFolder = new PlotTabFolder(plotComposite);
			newDisplay = true;
			}
		else
			activeEntry = plotFolder.getActiveEntry();

		ArrayList<NameList> nl;
		profilesDisplayed = false;
		for (int set = 0; set < dataSet.size(); set++)
			{
			// Find all inputs grouped by frame
			
			nl = findFrames(set);
			DataSet cset = dataSet.get(set);
			
			int plotNum;
			int tplts;
			int pplts;
			for (int n = 0; n < nl.size(); n++)
				{
				int np = nl.get(n).frame.size();
				tplts = 0;
				int tports = 0;
				pplts = 0;
				for (int i = 0; i < np; i++)
					{
					int fnum = nl.get(n).frame.get(i);
					DataSet.Frame fr = cset.frames.get(fnum);
					int inum = nl.get(n).input.get(i);
					DataBlock.FrameContents params = fr.contents;
					if (fr.contents.displayTimeSeries())
						{
						// Imaging gives one slot per line, while a plain input gives one slot plus
						// one for spectrum or histogram when its frame supports it.
						if (imagingEnabled && params.inputs[inum].nPoints > 3)
							tplts += params.inputs[inum].nLines;
						else
							{
							tplts++;
							if (spectrumEnabled && (params.processing & 1) != 0)
								tplts++;				
							if (histogramEnabled && (params.processing & 4) != 0)
								tplts++;				
							}
						tports++;
						}
					if (fr.contents.displayProfile())
						{
						profilesDisplayed = true;
						pplts++;
						}
					}
				
				if (tplts + pplts != 0)
					{
					
					// Set up tab(s) and plots if required

					if (newDisplay)
						{
						// With only profiles or only time plots, a plain tab is created with that
						// count; with both, two stacked sections are created.
						if (timeSeriesEnabled)
							{
							// Time series tab with profile and time series sub-tabs

							if (pplts == 0)
								plotFolder.addTab(nl.get(n).name, tplts, true, tilePreference);
							else if (tplts == 0)
								plotFolder.addTab(nl.get(n).name, pplts, true, tilePreference);
							else
								{
								int[] nplts = new int[2];
								String[] cnames = new String[2];
								nplts[0] = pplts;
								nplts[1] = tplts;
								cnames[0] = "Profiles";
								cnames[1] = "Time Series"; 
								plotFolder.addTab(nl.get(n).name, nplts, cnames, SWT.VERTICAL, true, tilePreference);
								}
							}
						else 
							{
							// Display just profile
							
							String[] cnames = new String[1];
							int[] nplts = new int[1];
							cnames[0] = "Profiles"; 
							nplts[0] = pplts;
							plotFolder.addTab(nl.get(n).name, nplts, cnames, SWT.VERTICAL, true, tilePreference);
							}
						}

					// Put appropriate input data on the appropriate plot
					
					ArrayList<PlotPort> plots = plotFolder.getPlots(nl.get(n).name);
					plotNum = 0;
					for (int p = 0; p < pplts; p++)
						{
						int fnum = nl.get(n).frame.get(p);
						int inum = nl.get(n).input.get(p);
						DataSet.Frame fr = cset.frames.get(fnum);
						DataBlock.FrameContents params = fr.contents;

						if (fr.contents.displayProfile())
							{
							DataBlock.Input inp = params.inputs[inum];
							makeProfilePlot(plots.get(plotNum), fr.contents.name, inp, scope, fr.contents.display == 2, newDisplay || fr.contents.newContents);
							plotNum++;
							}		
						}
					if (timeSeriesEnabled)
						{
						for (int p = 0; p < tports; p++)
							{
							int fnum = nl.get(n).frame.get(p);
							int inum = nl.get(n).input.get(p);
							DataSet.Frame fr = cset.frames.get(fnum);
							DataBlock.FrameContents params = fr.contents;

							if (fr.contents.displayTimeSeries())
								{
								DataBlock.Input inp = params.inputs[inum];
								if (imagingEnabled && inp.nPoints > 3)
									{
									ImageElementWithGraphics.Config config = new ImageElementWithGraphics.Config();
									config.colourBar = true;
									config.drawPlot = false;
									config.transpose = true;
									for (int l = 0; l < inp.nLines; l++)
										makeTimeSeriesImage(plots.get(plotNum + pplts * l), fr.contents.name, true, inp, config, l, set, newDisplay || fr.contents.newContents);
									plotNum++;
									}
								else
									{
									makeTimeSeriesPlot(plots.get(plotNum), fr.contents.name, inp, scope, 0, set, newDisplay || fr.contents.newContents);
									plotNum++;
									if (spectrumEnabled && (fr.contents.processing & 1) != 0)
										{
										makeTimeSeriesPlot(plots.get(plotNum), fr.contents.name, inp, scope, 1, set, newDisplay || fr.contents.newContents);
										plotNum++;
										}
									if (histogramEnabled && (fr.contents.processing & 4) != 0)
										{
										makeTimeSeriesPlot(plots.get(plotNum), fr.contents.name, inp, scope, 4, set, newDisplay || fr.contents.newContents);
										plotNum++;
										}
									}
								}
							}
						}
					}
				}
			}
			
		// Text data
		
		for (int set = 0; set < dataSet.size(); set++)
			{
			DataSet cset = dataSet.get(set);
			for (int f = 0; f < cset.frames.size(); f++)
				{
				DataSet.Frame fr = cset.frames.get(f);
				// Text values are registered only when a new folder was built; each frame's
				// new-contents flag is cleared either way.
				if (newDisplay)
					{
					if (fr.contents.displayText() && textDisplay != null)
						textDisplay.addValueToGroup(cset.dataHeader.name, fr);
					}
				if (fr.contents.newContents)
					fr.contents.newContents = false;
				}
			}

		updateButtons();
		setupComposite(activeEntry);
		if (newDisplay)
			{
			viewComp.pack();
			if (scrolledTextComposite != null)
				scrolledTextComposite.setMinSize(textComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
		}

	/**
	 * Activate this display. Graphical operations enabled.
	 */
	
	public void activate()
		{
		if (plotFolder != null)
			plotFolder.activate();
		}
	
	/**
	 * Deactivate this display. Graphical operations disabled.
	 */
	
	public void deactivate()
		{
		if (plotFolder != null)
			plotFolder.deactivate();
		}
	
	/**
	 * Dispose this display. Don't return without disposing
	 * anything left over from it.
	 */
	
	@Override
	public synchronized void dispose()
		{
		// Deactivates the folder before disposing it, and disposes the plot composite only when it
		// is separate from the view.
		if (plotFolder != null)
			{
			plotFolder.deactivate();
			plotFolder.dispose();
			plotFolder = null;
			if (viewComp != plotComposite)
				{
				plotComposite.dispose();
				plotComposite = null;
				}
			}
		if (textDisplay != null)
			{
			textDisplay.dispose();
			textDisplay = null;
			}
		if (textComposite != null)
			{
			textComposite.dispose();
			textComposite = null;
			scrolledTextComposite.dispose();
			scrolledTextComposite = null;
			}
		// Only a view that is a Shell, and so was created by getShell, is disposed here; an
		// embedded composite is left to its owner.
		if (viewComp != null && viewComp instanceof Shell && !viewComp.isDisposed())
			{
			viewComp.dispose();
			viewComp = null;
			}
		}
	
	/**
	 * Display the contents of the current data sets.
	 * 
	 * @param title		Title to use for the window.
	 * @param scope		True for scope display, false for strip-chart.
	 */

	@Override
	public synchronized void display(String title, boolean scope)
		{
		// Remembered so the toolbar and menu handlers can rebuild with the same title and scope.
		this.title = title;
		this.scope = scope;
		if (displayMode == DisplayMode.DATA)
			displayByFrame(title, scope);
		else
			displayByInput(title, scope);
		}	
	
	/**
	 * Update all displayed data.
	 */
	
	@Override
	public synchronized void updateAll()
		{
		if (plotFolder != null)
			{
			// Redraws axes and decorations as well as data, unlike update(), which adds only the
			// latest data.
			plotFolder.drawAll();
			plotFolder.drawAllData();
			}
		if (textDisplay != null)
			textDisplay.update();
		}
	
	/**
	 * Pause plot data on/off.
	 * 
	 * 		@param	on					True to pause, false to release
	 */
	
	@Override
	public synchronized void pauseData(boolean on)
		{
		if (plotFolder != null)
			plotFolder.pauseData(on);
		}
	
	/**
	 * Add latest data to all open plots
	 */

	@Override
	public synchronized void update()
		{
		if (plotFolder != null)
			plotFolder.drawAllData();
		if (textDisplay != null)
			textDisplay.update();
		}
	
	/**
	 * Get rid of the shell etc. used for any current displays.
	 */
	
	public void disposeFolder()
		{
		// Leaves viewComp in place; the next display call builds a new folder and text panel
		// inside it.
		if (plotFolder != null)
			{
			plotFolder.dispose();
			plotFolder = null;
			if (viewComp != plotComposite)
				{
				plotComposite.dispose();
				plotComposite = null;
				}
			}
		if (textDisplay != null)
			{
			textDisplay.dispose();
			textDisplay = null;
			}
		if (textComposite != null)
			{
			textComposite.dispose();
			textComposite = null;
			scrolledTextComposite.dispose();
			scrolledTextComposite = null;
			}
		}

	/**
	 * On process reconfiguration, get rid of current display. It will be
	 * updated as soon as data arrives.
	 */
	
	@Override
	public void reconfigure()
		{
		// Drops the current layout; the next display call builds it again for the new
		// configuration.
		disposeFolder();
		}
	}
