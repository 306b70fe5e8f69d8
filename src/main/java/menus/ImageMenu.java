/*
 * Builds an SWT settings tab for the display options of a DataImage and keeps it in step with a
 * shared Config object. The constructor builds the tab's widgets through ImageTab.setup, which
 * then loads them from the config. In the tab, get copies widget values back into that same
 * Config, set reloads the widgets from it, and changed compares the two field by field. Applying
 * from the menu runs the base apply step and then redraws the image. A nested helper does the same
 * get, set and changed work for one grid's settings.
 */
package menus;

import alriRex.Colour;

import image.DataImage;
import image.ImageElementWithGraphics;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class ImageMenu {
	
	/**
	 * Holds the settings the tab edits; the instance given to the constructor is changed in place
	 * by ImageTab.get rather than copied.
	 */
	public static class Config {
		public ImageElementWithGraphics.Config element = new ImageElementWithGraphics.Config();
		public int nColumns = 1;
	}
	
	public Config imageConfig;

	// Local objects
	protected ConfigMenu menu = new ConfigMenu(false);
	/**
	 * Must follow menu, because field initializers run in textual order and the ImageTab
	 * constructor passes menu to its base class.
	 */
	protected ImageTab imageTab = new ImageTab();
	protected DataImage image;

	protected class ConfigMenu extends TabbedMenu {

		public ConfigMenu() {
			super();
		}

		public ConfigMenu(boolean blocking) {
			super(blocking);
		}

		@Override
		public void processCancel() {
			super.processCancel();
		}

		@Override
		public void processOK() {
			super.processOK();
		}

		/**
		 * Runs the base apply first and then redraws, so the image shows the applied settings.
		 */
		@Override
		public int processApply() {
			int value = super.processApply();
			displayImage();
			return value;
		}

	}
	
	public void displayImage() {
		image.redraw();
	}

	/**
	 * imageConfig is assigned before setup is called, because setup builds widgets from it and
	 * loads their values from it.
	 */
	public ImageMenu(DataImage image, Config imageConfig, boolean hasRing) {
		this.imageConfig = imageConfig;
		if (hasRing) {
			imageTab.setup("Image", true);
		} else {
			imageTab.setup("Image", false);
		}
		this.image = image;
	}

	public void setName(String name) {
		menu.setName(name);
	}

	public boolean isDisposed() {
		return menu.isDisposed();
	}

	public void focus() {
		menu.focus();
	}

	public void open() {
		menu.open();
	}

	public void close() {
		menu.close();
	}

	public void setReadOnly(boolean b) {
	}

	public boolean changed() {
		boolean change = false;	
		return change;
	}


	public class ImageTab extends TabbedMenuItem {

		private ColourList colourList = new ColourList();

		private UIWidgets.LabelledBoolean axes;
		private UIWidgets.LabelledBoolean addBar;
		private GridItem majorGridItem;
		private GridItem minorGridItem;
		private UIWidgets.LabelledReal rings;
		private UIWidgets.DropDownSelectionInt rColour;
		private UIWidgets.DropDownSelectionInt aColour;
		private UIWidgets.ArrowedInt nColumns;

		// SWT system colour ids paired with their display names
		private class ColourList {
			/**
			 * Index-aligned with selections: entry i of values is stored when entry i of
			 * selections is chosen in a colour dropdown.
			 */
			int[] values = new int[] { 2, 1, 10, 9, 4, 3, 6, 5, 7, 12, 14, 15 };
			String[] selections = new String[] { "Black", "White", "Blue", "Light Blue", "Red", "Light Red", "Green", "Light Green", "Yellow", "Magenta", "Cyan", "Gray" };
		}		
		
		public ImageTab() {
			super(menu);
		}
		
		/**
		 * Binds one Group of widgets to a single Grid object and copies values between them.
		 */
		private class GridItem {
			private UIWidgets.LabelledBoolean enable;
			private UIWidgets.ArrowedInt nTics;
			private UIWidgets.DropDownSelectionInt colour;
			private ImageElementWithGraphics.Config.PlotConfig.Grid grid;
			
			/**
			 * Calls set at the end so the widgets show the grid's current values, not their
			 * built-in defaults; grid and its colour must be non-null.
			 */
			GridItem(Composite c, ImageElementWithGraphics.Config.PlotConfig.Grid grid, String title) {
				this.grid = grid;
				Group grp = new Group(c, SWT.NONE);
				grp.setText(title);
				GridLayout layout = new GridLayout();
				layout.numColumns = 1;
				grp.setLayout(layout);

				enable = new UIWidgets.LabelledBoolean(grp, "Enable", false);
				nTics = new UIWidgets.ArrowedInt(grp, "Tick marks", 5);
				nTics.setIncrement(1);
				nTics.setSize(3);
				nTics.setMin(1);
				nTics.setMax(10);
				colour = new UIWidgets.DropDownSelectionInt(grp, "Color", colourList.selections, colourList.values, 0);
				set();
			}
			
			public void get() {
				grid.enable = enable.getValue();
				grid.colour = new Colour(colour.getValue());
				grid.numTics = nTics.getValue();
			}
			
			public void set() {
				enable.setValue(grid.enable);
				colour.setValue(grid.colour.getColour());
				nTics.setValue(grid.numTics);			
			}
			
			/**
			 * Returns true at the first field that differs; colours are compared by their int
			 * value, not by object.
			 */
			public boolean changed() {
				if (grid.enable != enable.getValue()) {
					return true;
				}
				if (grid.colour.getColour() != colour.getValue()) {
					return true;
				}
				if (grid.numTics != nTics.getValue()) {
					return true;
				}
				return false;
			}
		}

		/**
		 * The range-ring group is built only when allowRing is true; otherwise rings and rColour
		 * stay null, which is why changed, get and set check rings before using either.
		 */
		public void setup(String title, boolean allowRing) {
			super.setup(title);
			
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			comp.setLayout(layout);
			
			majorGridItem = new GridItem(comp, imageConfig.element.plotConfig.majorGrid, "Major Grid");
			minorGridItem = new GridItem(comp, imageConfig.element.plotConfig.minorGrid, "Minor Grid");

			Group c0 = new Group(comp, SWT.NONE);
			c0.setText("Axes"); //$NON-NLS-1$
			GridLayout l0 = new GridLayout();
			l0.numColumns = 1;
			c0.setLayout(l0);
			
			axes = new UIWidgets.LabelledBoolean(c0, "Enable", false);
			aColour = new UIWidgets.DropDownSelectionInt(c0, "Color", colourList.selections, colourList.values, 0);
			
			if (allowRing) {
				Group c1 = new Group(comp, SWT.NONE);
				c1.setText("Range Rings"); //$NON-NLS-1$
				GridLayout l1 = new GridLayout();
				l1.numColumns = 1;
				c1.setLayout(l1);
				rings = new UIWidgets.LabelledReal(c1, "Separation (m)", 0.0);
				rings.setSize(3);		
				rColour = new UIWidgets.DropDownSelectionInt(c1, "Color", colourList.selections, colourList.values, 0);
			}

			addBar = new UIWidgets.LabelledBoolean(comp, "Colour bar", false);
			nColumns = new UIWidgets.ArrowedInt(comp, "Number of columns", 1);
			Composite comp2 = new Composite(comp, 0);
			comp2.setLayout(new GridLayout());
			
			set();
		}

		@Override
		public boolean changed() {

			// Tests end at the first difference, so later widgets are not read once a change is
			// found.
			if (axes.getValue() != imageConfig.element.drawPlot) {
				return true;
			}
			if (majorGridItem.changed()) {
				return true;
			}
			if (minorGridItem.changed()) {
				return true;
			}
			if (rings != null) {
				// Both fields are guarded by one null check on rings, because setup creates rings
				// and rColour together.
				if (imageConfig.element.rangeRings != rings.getValue()) {
					return true;
				}
				if (imageConfig.element.rangeRingColour != rColour.getValue()) {
					return true;
				}
			}
			if (imageConfig.element.colourBar != addBar.getValue()) {
				return true;
			}
			// The single axes dropdown is compared with both the x-axis colour and the plot
			// colour, since get writes it to both.
			if (imageConfig.element.plotConfig.xAxis.colour.getColour() != aColour.getValue()) {
				return true;
			}
			if (imageConfig.element.plotConfig.colour.getColour() != aColour.getValue()) {
				return true;
			}
			if (imageConfig.nColumns != nColumns.getValue()) {
				return true;
			}

			return false;
		}

		@Override
		public void get() {
			imageConfig.element.drawPlot = axes.getValue();

			majorGridItem.get();
			minorGridItem.get();
			
			if (rings != null) {
				imageConfig.element.rangeRings = rings.getValue();
				imageConfig.element.rangeRingColour = rColour.getValue();
			}
			imageConfig.element.colourBar = addBar.getValue();
			
			// One dropdown value feeds three colours, each as its own new Colour object: x axis, y
			// axis and plot.
			imageConfig.element.plotConfig.xAxis.colour = new Colour(aColour.getValue());
			imageConfig.element.plotConfig.yAxis.colour = new Colour(aColour.getValue());
			imageConfig.element.plotConfig.colour = new Colour(aColour.getValue());
			
			imageConfig.nColumns = nColumns.getValue();
		}

		@Override
		public void set() {
			axes.setValue(imageConfig.element.drawPlot);
			
			majorGridItem.set();
			minorGridItem.set();
			
			if (rings != null) {
				rings.setValue(imageConfig.element.rangeRings);
				rColour.setValue(imageConfig.element.rangeRingColour);
			}
			addBar.setValue(imageConfig.element.colourBar);
			// Only the plot colour is read back, because get stores the same value in the plot
			// colour and in both axis colours.
			aColour.setValue(imageConfig.element.plotConfig.colour.getColour());
			
			nColumns.setValue(imageConfig.nColumns);
		}

		@Override
		public void revert() {
			set();
		}

		@Override
		public void setReadOnly(boolean readOnly) {
		}
	}


}
