/*
 * Base for views of a list of data sets. It holds the sets and the composite to draw in, and keeps
 * the display in step with that composite. Subclasses supply drawing, updates, reconfiguration,
 * pausing and disposal, which callers such as DataScope invoke on the UI thread.
 */
package viewer;

import data.DataSet;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Dataset viewer in which raw data is displayed
 *
 */
abstract public class SetViewer {
		/**
		 * Data set collected
		 */
		protected ArrayList<DataSet> dataSet = new ArrayList<DataSet>();

		/**
		 * Viewing composite
		 */
		protected Composite viewComp;

		/**
		 * Display 
		 */
		Display display;

		public void setComposite(Composite cmp)
		{
			viewComp = cmp;
			// Passing null clears the display as well, so subclasses can test either one.
			if(viewComp == null) display = null;
			else
			   display = cmp.getDisplay();
		}
		
		public Composite getComposite(){return viewComp;}

		public SetViewer(DataSet set)
		{
		   dataSet.add(set);
		}


		/**
		 * A null array leaves the list empty; DataScope passes null here and fills the list later
		 * through clearSets and addSets.
		 */
		public SetViewer(DataSet[] set)
		{
		  if (set != null)
		  {
		     for(int i = 0; i < set.length; i++) dataSet.add(set[i]);
		  }
		}

		public void clearSets()
		{
			while(dataSet.size() != 0) dataSet.remove(0);
		}
		/**
		 * Add sets
		 * @param set  Sets to be added
		 */
		public void addSets(DataSet[] set)
		{
			// Unlike the constructor, this needs a non-null array; calling clearSets first
			// replaces the sets instead of appending to them.
			for(int i = 0; i < set.length; i++) dataSet.add(set[i]);
		}


		/**
		 * Re-configuration of the plot
		 *
		 */
		public abstract void display(String name, boolean scopePresentation);


		public abstract void update();


		public abstract void updateAll();


		public abstract void reconfigure();

		public abstract void dispose();

		public abstract void pauseData(boolean enable);

		public boolean wasRedrawn(){return false; };

		public abstract void loadDefaults(String viewerNode);
	}
