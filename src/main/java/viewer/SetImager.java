/*
 * Shows each time-series frame whose first input has at least two points as a tab of images. Every
 * call to display throws away the old tab folder and builds a new one, restoring the tab index
 * that was active before. Updates and redraws act only on the folder's current image, and do
 * nothing before the first display.
 */
package viewer;

import data.DataSet;

import image.ImageTabFolder;
import image.LinearDataImage;

public class SetImager extends SetViewer
{
	ImageTabFolder folder;
	int activeEntry = 0;
	public SetImager(DataSet[] sets)
	{
	   super(sets);
	}

	/**
	 * Add sets
	 * @param set  Sets to be added
	 */
	public void addSets(DataSet[] set)
	{
	   super.addSets(set);
	}

	public void disposeFolder()
	{
		if(folder != null)
		{
		  // The remembered index is reused by the next display, so the same tab position stays
		  // selected after a rebuild.
		  activeEntry = folder.getActiveEntry();
		  folder.dispose();
		  folder = null;
		}
	}

	/**
	 * Display one or more sets as a 2-d image
	 * @param title  Window title
	 *
	 */
	public void display(String title, boolean scope)
	{
		disposeFolder();


		folder = new ImageTabFolder(viewComp);
		for(int s = 0; s < dataSet.size(); s++)
		{
			DataSet set = dataSet.get(s);
			for(int f = 0; f < set.frames.size(); f++)
			{
				DataSet.Frame frame = set.frames.get(f);
				// Frames that fail this test get no tab, so tab indexes count only the accepted
				// frames.
				if(frame.contents.displayTimeSeries() &&
						   (frame.contents.inputs[0].nPoints >= 2))
				{
				   LinearDataImage image = new LinearDataImage(frame,set.getSeriesTime());
				   folder.addTab(frame.contents.name,image);
				}
			}
		}
		folder.activateEntry(activeEntry);

	}

	public void dispose()
	{
		disposeFolder();
	}

	public void reconfigure()
	{
		if(folder != null)
		{
			if(folder.getImage() != null)
	           folder.getImage().redraw();
		}
	}
	public void pauseData(boolean on){};

	public void update()
	{

		if(folder != null)
		{
			if(folder.getImage() != null)
	           folder.getImage().update();
		}
	}

	public void updateAll()
	{

		if(folder != null)
		{
			if(folder.getImage() != null)
	           folder.getImage().redraw();
		}
	}
	@Override
	public void loadDefaults(String viewerNode) {
	}
}
