/*
 * Builds a text panel of named groups, each showing the current values of a frame's data lines as
 * labelled read-only fields. addValueToGroup creates the fields, with unit prefixes and scale
 * chosen from the axis range, or a clock format for time values. update only wakes a background
 * thread, which then refreshes every group on the UI thread through syncExec. Disposing the
 * panel's composite empties the groups and stops that thread.
 */
package viewer;

import data.DataArray;
import data.DataBlock;
import data.DataSet;

import alriRex.Colour;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Semaphore;

import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;

public class TextDataDisplay 
{
	ArrayList<DisplayGroup> groupList = new ArrayList<DisplayGroup>();
	Composite textComp;
	Display display;
	private ViewThread updateThread;

	public class DisplayValue
	{
		DataArray data;
		UIWidgets.LabelledMultiString value;
		int mult;
		boolean hms;
		boolean error;
		DecimalFormat form;
		public DisplayValue(DataArray d, int mult,String name,String units,String comment,
				Composite comp,long nDisp, int options)
		{
			data = d;
			this.mult = mult;
			// For time values the options are replaced by a field size of 14; otherwise the error
			// bit is removed, so the remaining options value is used as the field size.
			if((options & DataBlock.DISPLAY_OPTION_HMS) != 0)
			{
			  hms = true;
			  form = new DecimalFormat("00.000");
			  options = 14; // Default for HH:MM:SS plus extra
			  mult = 1;
			}
			else
			{
			  hms = false;
			  if((options & DataBlock.DISPLAY_OPTION_ERROR) != 0)
			  {
				  error = true;
				  options -= DataBlock.DISPLAY_OPTION_ERROR;
			  }
			  form = new DecimalFormat("0.###");
			}
			// The initial strings are read from the start of the array under its lock, one for
			// each of the nDisp fields.
			data.lock();
			d.rewind();
			String[] v = new String[(int)nDisp];
			for(int i = 0; i < nDisp; i++)
			{
			  v[i] = form.format(data.get()*mult);
			}
			data.unlock();
			value = new UIWidgets.LabelledMultiString(comp,name,v,false);
		    if(comment != null) value.setToolTipText(comment);
		    value.setColour(Colour.LIGHT_GRAY.getColor());
		    if(error) value.setTextBackground(Colour.GREEN.getColor());
		    if(options != 0)
		    {
		    	value.setSize(options);
		    }
		    value.setReadOnly(true);
		    update();
		}
		
		public synchronized void update()
		{
			double v;
			data.lock();
			data.rewind();
			// Each field takes the next value from the start of the array; when the array runs
			// out, the remaining fields show "-".
			for(int i = 0; i < value.getLength(); i++)
			{
				try {
					v = data.getNext()*mult;
				}
				catch(ArrayIndexOutOfBoundsException ex) {
					value.setValue(i,"-"); 
					continue;
				}
				String vs;
				if(hms)
				{
					long s = (long)(v*1000);
					Calendar cal = null;
					// Check this is not a delta time
				    Calendar cal2 = Calendar.getInstance();
				    cal2.set(2000, 0, 1);  // months start from 0
				
					int day;
					int hours;
					int minutes;
					double seconds;
					// Values later than the start of 2000 are treated as absolute times; smaller
					// ones are durations. For example, v = 3725.5 gives 1 hour, 125 s left, 2
					// minutes and 5.5 s, shown as "01:02:05.500".
					if(s > cal2.getTimeInMillis())
					{
						cal = Calendar.getInstance( );
						cal.setTimeInMillis(s);
						
						// A day-of-year prefix is added only when day is above zero, which is
						// always the case for absolute times.
						day = cal.get(Calendar.DAY_OF_YEAR);
						
						hours = cal.get(Calendar.HOUR_OF_DAY);
						minutes = cal.get(Calendar.MINUTE);
						seconds = cal.get(Calendar.SECOND) +
								cal.get(Calendar.MILLISECOND)/1000.0;
					}
					else
					{
						day = 0;
						long allsec = (long) v;
						double ms = v - allsec;
						allsec = allsec % (24*3600);
						hours = (int)(allsec / 3600); 
						                        
						int remainingSec = (int) (allsec%(3600));
						minutes =  remainingSec / 60;
						int secInMinute = remainingSec % 60;
						seconds = secInMinute + ms;
					}
					String time = "";
					if(day > 0) time += day + ":";
					if(hours <10)time += "0"+hours+":";
					else
						time += hours + ":";
					if(minutes <10)time += "0"+minutes+":";
					else
						time += minutes + ":";
					time += form.format(seconds);
					vs = time;
				}
				else
					vs = form.format(v);
				// Only changed strings are written, and the error colour is set again only then:
				// green for zero, red for anything else.
				if(!vs.contentEquals(value.getValue(i)))
				{
				   value.setValue(i, vs);
				   if(error)
				   {
					   if(v == 0)
						   value.setTextBackground(Colour.GREEN.getColor());
					   else
						   value.setTextBackground(Colour.RED.getColor());
				   }
				}
			}
			data.unlock();
		}
	}

	
	public class DisplayGroup
	{
		String gName;
		Group group;
		ArrayList<DisplayValue> valueList = new ArrayList<DisplayValue>();
		public DisplayGroup(String name, Composite comp)
		{
			gName = name;
			group = new Group(comp,SWT.NULL);
			GridLayout grid = new GridLayout();
		    grid.numColumns = 2;
		    group.setLayout(grid);
		    group.setText(name);
		}
		
		public void addValue(DataSet.Frame fr)
		{
			Composite comp = group;
			String comment = fr.contents.comment;
			// With several inputs, the group title becomes the frame name and the values go into a
			// nested bordered group that carries the frame's comment as its tooltip instead of
			// each value.
			if(fr.contents.nInputs > 1)
			{
				// Need to handle multiple inputs in a single set
				group.setText(fr.contents.name);
				comp = new Group(group,SWT.BORDER);
				comp.setLayout(new GridLayout());
				comp.setToolTipText(fr.contents.comment);
				comment = null;
			}
			for(int i=0; i < fr.contents.nInputs; i++)
			{
			  DataBlock.Input inp = fr.contents.inputs[i];
			  for(int l=0; l < inp.nLines; l++)
			  {
				  String units,name;
				  DataArray d;
				  double max;
				  // An xType of 0 shows the y data and y axis; any other value shows the x data
				  // and x axis.
				  if(inp.xType == 0)
				  {
					  units = inp.yAxis.units;
					  name = inp.name + " " + inp.lines[l].name;
					  d = inp.lines[l].yData;
					  max = inp.yAxis.max;
				  }
				  else
				  {
					  units = inp.xAxis.units;
					  name = inp.name + " " + inp.lines[l].name;
					  d = inp.lines[l].xData;
					  max = inp.xAxis.max;
				  }
				  int mult = 1;
				  // The prefix and scale come from the axis maximum: max 0.005 gives "m" and
				  // ×1000, so 0.0042 is shown as 4.2. Null or empty units get no scaling and no
				  // suffix.
				  if((fr.contents.getDisplayParameter() &
					  DataBlock.DISPLAY_OPTION_HMS) == 0)
				  {
					  if((units != null) &&  !(units.contentEquals("")))
					  {
						  if(max <= 0.001){ units = "u"+units; mult = 1000000;}
					      else if(max < 0.01){ units = "m"+units; mult = 1000;}
					      else if(max < 1.00001){ units = "c"+units; mult = 100;}
					      else{ mult = 1;}
					      name += " ("+units+")";
					  }
				  }
				  DisplayValue disp =  new DisplayValue(d,mult, name, units, comment,
						  comp,fr.contents.inputs[i].nPoints,fr.contents.getDisplayParameter());
				  valueList.add(disp);
			  }
			}
			group.setBackground(Colour.LIGHT_GRAY.getColor());
		}
		
		public void update()
		{
			for(int i = 0; i < valueList.size(); i++)
			{
			  valueList.get(i).update();
			}
		}
		public void dispose()
		{
			// Only empties the list; the widgets remain part of the composite.
			int s = valueList.size();
			for(int i = 0; i < s; i++){
				valueList.remove(0);
			}
		}
		
	}
	public TextDataDisplay(Composite comp, Display disp)
	{
		textComp = comp;
		textComp.setLayout(new GridLayout());
		display = disp;
		// The thread uses the default display, not the disp argument.
		updateThread = new ViewThread(Display.getDefault());
		updateThread.start();
		comp.addDisposeListener(new DisposeListener()
				{
                  public void widgetDisposed(DisposeEvent event)
                  {
                	  dispose();
                  }
				});
	}
	
	public DisplayGroup createGroup(String name)
	{
		DisplayGroup group = new DisplayGroup(name, textComp);
		groupList.add(group);
		return group;
	}
	
	public void addValueToGroup(String groupName, DataSet.Frame fr)
	{
	    // The first group whose name matches exactly receives the frame; if none does, a new group
	    // is added at the end of the panel.
	    DisplayGroup group = null;
	    textComp.setBackground(Colour.GRAY.getColor());
		for(int i=0; i < groupList.size(); i++)
		{
			String n2 = groupList.get(i).gName;
			if(groupName.contentEquals(n2))
			{
			   group = groupList.get(i);
			   group.addValue(fr);
			   break;
			}
		}
		if(group == null)
			createGroup(groupName).addValue(fr);
	}
	
	

	public void update()
	{
		// Requests made while a refresh is running are dropped instead of queued.
		if(!updateThread.isBusy()) updateThread.displayNew();
	}


	public void dispose()
	{
		int s = groupList.size();
		for(int i = 0; i < s; i++)
		{
			groupList.get(0).dispose();
			groupList.remove(0);
		}
		if(updateThread != null)
		{
			updateThread.terminate();
			updateThread = null;
		}
	}


	private class ViewThread extends Thread
	{
		/**
		 * Each permit is one pending refresh; terminate also releases one so a waiting thread
		 * wakes and exits.
		 */
		private Semaphore runSem = new Semaphore(0);
		private boolean running = true;
		private boolean busy = false;
		Display display;

		public ViewThread(Display display)
		{
			this.display = display;
		}
			
		public void terminate()
		{
			running = false;
			runSem.release();
		}
			
		public void displayNew()
		{
			runSem.release();
		}

		public boolean isBusy(){ return busy; }
			
	    public void run()
	    {
	    	Thread thd = Thread.currentThread();
	    	thd.setPriority(9);
	    	thd.setName("viewTextThread");
	    	while(running)
	    	{
	    		busy = false;
	    		try {
					runSem.acquire();
				} catch (InterruptedException e) { }
	    		// Checked after waking, so terminate ends the thread without a last refresh.
	    		if(!running) break;
	    		busy = true;
				if (!display.isDisposed()&running)
				{
					// syncExec blocks until the UI thread finishes the refresh, so busy stays true
					// for its whole duration.
					display.syncExec(new Runnable()
					{
	    				public void run()
	    		    	{
	    				   for(int i = 0; i < groupList.size(); i++)
	    				   {
	    				     groupList.get(i).update();
	    				   }
	    		    	}
	    			});
				}
	    	}
	    }
	}

}
