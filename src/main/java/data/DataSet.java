/*
 * Keeps the decoded contents of one data set: a header describing its frame types, and one Frame
 * per type, where each line of each input owns an x and a y DataArray. reconfigure compares a new
 * header with the current frames and then resets their arrays in place, reallocates them, or
 * rebuilds the frame, and it reports whether the structure changed. read fills every frame from a
 * binary stream in header order. When time series are on, read also appends the set's instrument
 * time to timeStamps and each line's current values to per-point rolling arrays. setupTimeSeries
 * must have run before read while timeSeriesEnabled is true, because updateTimeSeries uses
 * timeStamps.
 */
package data;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;

public class DataSet {
	// Public data
	public DataBlock.Set                dataHeader;
	public DataBlock.SetHeader          setHeader;
	public ArrayList <Frame>            frames;
	
	/**
	 * Starts true; init, setupTimeSeries and collectTimeSeries clear it when the header has
	 * display 0 or rate 0.
	 */
	boolean                      timeSeriesEnabled=true;
	/**
	 * Window length of the rolling series; init derives it from the sample rate, and
	 * setupTimeSeries stores the value it was last given.
	 */
	double                       seriesTime=5.0;  // In seconds
	/**
	 * Point limit passed to every DataArray this set allocates; it stays 0 unless the two-argument
	 * constructor sets it.
	 */
	private int                  maxDisplayedPoints;
	/**
	 * One stamp in seconds per collected set, with room for nsets entries; null until
	 * setupTimeSeries creates it.
	 */
	public DataArray             timeStamps;
	/**
	 * Set count that timeStamps was last built for, so setupTimeSeries recreates it only when the
	 * count changes.
	 */
	private int                  timesets;
	
	/**
	 * Working copy of one frame type's contents; it owns the arrays hung off each line, and its
	 * synchronized methods share this Frame's monitor.
	 */
	public class Frame {
		public DataBlock.FrameContents contents;
		
		/**
		 * Type 0 gets a CountData whose conversion also takes conv.type; every other type maps
		 * through DataBlock.toType. Both are sized to nPoints narrowed to int and capped by
		 * maxDisplayedPoints.
		 */
		public DataArray allocateArray(long nPoints, short type, DataBlock.Convert conv) {
			DataArray array;
			if (type == 0) {
				array = new CountData((int)nPoints, maxDisplayedPoints);
				array.setConversion(conv.coeff, conv.order, conv.type);
				array.setNumPoints((int)nPoints);		
			} else {
				array = new DataArray((int)nPoints, maxDisplayedPoints, DataBlock.toType(type));
				array.setNumPoints((int)nPoints);	
				array.setConversion(conv.coeff, conv.order);
			}
	    	return array;
		}
		
		/**
		 * Works on the source's clone, then gives every line of every input new x and y arrays
		 * sized to that input's nPoints.
		 */
		public Frame(DataBlock.FrameContents source) {
			contents = (DataBlock.FrameContents)source.clone();
			for (int in=0; in<contents.nInputs; in++) {
				for (int l=0; l<contents.inputs[in].nLines; l++) {
					contents.inputs[in].lines[l].xData = allocateArray(contents.inputs[in].nPoints, 
							contents.inputs[in].xType, contents.inputs[in].xAxis.convert);
					contents.inputs[in].lines[l].yData = allocateArray(contents.inputs[in].nPoints, 
							contents.inputs[in].yType, contents.inputs[in].yAxis.convert);
				}
			}	
		}
		
		/**
		 * Gives each line one rolling array per point, each holding up to nsets values. The arrays
		 * are rebuilt, and newContents raised, only when they are missing, when their count no
		 * longer matches nPoints, or when nsets changed; otherwise they are just emptied. For
		 * example, an input with 64 points and nsets 50 gets 64 arrays of 50 values per line.
		 */
		public synchronized void setupTimeSeries(int nsets) {
			for (int in=0; in < contents.nInputs; in++) {
				for (int l=0; l < contents.inputs[in].nLines; l++) {
					DataBlock.Line line = contents.inputs[in].lines[l];
					int nPoints = (int)contents.inputs[in].nPoints;
					if (line.timeData == null || line.timeData.length != nPoints || line.nsets != nsets) {
						line.timeData = new DataArray[nPoints];
						contents.newContents = true;
						// Create a series of arrays
						for (int i=0; i < line.timeData.length; i++) {
							line.timeData[i] = new DataArray(nsets, maxDisplayedPoints, 
									DataArray.eDataType.DOUBLE);
							line.timeData[i].resize(nsets);
							line.timeData[i].setConversion(0.0, 1.0);
						}
					} else {
						for (int i=0; i < line.timeData.length; i++)
							line.timeData[i].setNumPoints(0);
					}
					line.nsets = nsets;
				}
			}
		}
		
		public synchronized void stopTimeSeries() {
			for (int in=0; in < contents.nInputs; in++) {
				for (int l=0; l < contents.inputs[in].nLines; l++) {
					DataBlock.Line line = contents.inputs[in].lines[l];
					if (line.timeData == null)
						return;
				}
			}
		}
		
		/**
		 * Appends each line's current values to its per-point series. The first line with no
		 * series ends the whole method, so later lines and inputs are skipped too. The source is
		 * xData unless it is NORAW, then yData; if both are NORAW the line is left alone.
		 */
		public synchronized void updateTimeSeries() {
			for (int in=0; in < contents.nInputs; in++) {
				for (int l=0; l < contents.inputs[in].nLines; l++) {
					DataBlock.Line line = contents.inputs[in].lines[l];
					if (line.timeData == null)
						return;
					DataArray d;
					if (line.xData.dataType != DataArray.eDataType.NORAW)
						d = line.xData;
					else if (line.yData.dataType != DataArray.eDataType.NORAW)
						d = line.yData;
					else
						d=null;	
					if (d != null) {
						d.lock();
						// When the stamp just added is the only one in timeStamps, the rolling
						// arrays are emptied first so they start in step with it.
						if (timeStamps.getNumPoints() == 1) {
							for (int i=0; i < line.timeData.length; i++) {
								// Clear the rolling arrays
								line.timeData[i].lock();
								line.timeData[i].setNumPoints(0);
								line.timeData[i].unlock();
							}
						}
						// Rewinding lets getNextIndex walk the source from its first value. The
						// source stays locked for the whole walk, while each series is locked only
						// around its own add.
						d.rewind();
						double[] data = d.data;
						// Add the data to the time series
						for (int i=0; i < data.length; i++) {
							line.timeData[i].lock();
							line.timeData[i].add(data[d.getNextIndex()], timeStamps.getMaxExceeded());
							line.timeData[i].unlock();
						}
						d.unlock();
					}
				}
			}
		}
		
		/**
		 * Returns true when the frame had to be replaced by a clone of frp. Replacement is forced
		 * by any of these: a different input count or name, display, line count or input name; a
		 * point-count change on a text display; a failed copy; or a missing x or y array. A
		 * point-count change on other displays only reallocates arrays, and otherwise arrays are
		 * reset in place. A changed axis range just adopts frp's axis object and raises
		 * newContents.
		 */
		public boolean checkReconfigure(DataBlock.FrameContents frp) {
			boolean newFrame = false;
			boolean realloc = false;
			
			// Check to see if we have exactly the same reference structure
			if (frp.nInputs != contents.nInputs || !frp.name.equals(contents.name))
				newFrame = true;
			else {
				// Check the numbers of inputs, then the axis range, etc (ie what has changed)
				for (int in=0; in<contents.nInputs; in++) {
					 if (frp.inputs[in].xAxis.min != contents.inputs[in].xAxis.min ||
			    			frp.inputs[in].xAxis.max  != contents.inputs[in].xAxis.max) {
						 contents.newContents = true;
						 contents.inputs[in].xAxis = frp.inputs[in].xAxis;
			    	 }	
			    	 if (frp.inputs[in].yAxis.min != contents.inputs[in].yAxis.min ||
			    			 frp.inputs[in].yAxis.max != contents.inputs[in].yAxis.max) {
			    		 contents.newContents = true;
			    		 contents.inputs[in].yAxis = frp.inputs[in].yAxis;
			    	 }
					// The display test sits inside the input loop, so a frame with zero inputs
					// never compares display.
					if (frp.display != contents.display)
						newFrame = true;
					if (frp.inputs[in].nLines != contents.inputs[in].nLines ||
							!frp.inputs[in].name.equals(contents.inputs[in].name)) {
						newFrame = true;	// Always create a new frame when this changes
						break;
					} else if (contents.inputs[in].nPoints != frp.inputs[in].nPoints) {
						if (frp.displayText())
							newFrame = true;	// Force this on text display frames
						else 
							realloc = true;
					}
					
					// A false return from copy is treated like a structural mismatch and ends the
					// comparison.
					if (!contents.inputs[in].copy(frp.inputs[in])) {
						newFrame = true;		// Force it on copy failure
						break;
					}					
				}
			}
			if (newFrame)  {
				contents = (DataBlock.FrameContents)frp.clone();
				contents.newContents = true;
			}
			
			// Reallocate the line arrays, or reset them in place
			for (int in=0; in<contents.nInputs; in++) {
				for (int l=0; l<contents.inputs[in].nLines; l++) {
					if (contents.inputs[in].lines[l].xData == null) {
						realloc = true;
						newFrame = true;		// Force it on missing data
					}
					if (realloc) {
						contents.inputs[in].lines[l].xData = 
							allocateArray(contents.inputs[in].nPoints, 
								contents.inputs[in].xType,
								contents.inputs[in].xAxis.convert);	
					} else {
						// The in-place path keeps the array but re-applies the point count and the
						// axis's two-argument conversion before clearing it.
						DataArray x = contents.inputs[in].lines[l].xData;
						x.setNumPoints((int)contents.inputs[in].nPoints);
						x.setConversion(contents.inputs[in].xAxis.convert.coeff, 
								contents.inputs[in].xAxis.convert.order);
						x.clear();
					}
					if (contents.inputs[in].lines[l].yData == null) {
						newFrame = true;	// Force it on missing data
						realloc = true;
					}
					if (realloc) {
						contents.inputs[in].lines[l].yData =
							allocateArray(contents.inputs[in].nPoints, 
								contents.inputs[in].yType,
								contents.inputs[in].yAxis.convert);	
					} else {
						DataArray y = contents.inputs[in].lines[l].yData;
						y.setNumPoints((int)contents.inputs[in].nPoints);
						y.setConversion(contents.inputs[in].yAxis.convert.coeff, 
								contents.inputs[in].yAxis.convert.order);
						y.clear();
					}
				}
				if (realloc || newFrame)
					contents.newContents = true;
			}
			return newFrame;
		}
		
		/**
		 * Reads every input's x arrays first and then every y array, so the stream must hold them
		 * in that order. Type 0 means the stream holds nothing for that axis, but the array's
		 * conversion is still refreshed.
		 */
		public synchronized void read(DataInput dIn) throws IOException {
			DataArray d = null;
			
			// Read in the time data for all line-runs
			for (int in=0; in<contents.nInputs; in++) {
				for (int l=0; l<contents.inputs[in].nLines; l++) {
					d = contents.inputs[in].lines[l].xData;
					d.setConversion(contents.inputs[in].xAxis.convert.coeff, 
							contents.inputs[in].xAxis.convert.order);
					if (contents.inputs[in].xType != 0)		// 0 = No data
						d.read(dIn);
				}
			}
			// Read in the channel data for all line-runs
			for (int in=0; in<contents.nInputs; in++) {
				for (int l=0; l<contents.inputs[in].nLines; l++) {
					d = contents.inputs[in].lines[l].yData;
					d.setConversion(contents.inputs[in].yAxis.convert.coeff, 
							contents.inputs[in].yAxis.convert.order);
					if (contents.inputs[in].yType != 0)		// 0 = No data
						d.read(dIn);
				}
			}
		}
			
		/**
		 * Each name is dataHeader.name, then contents.name, then the line name when it is
		 * non-empty, all joined with underscores; set "S", frame "F" and line "a" give "S_F_a".
		 * Axes of type 0 are skipped, and the units come from the matching axis.
		 */
		public void export(Export exp) {
	    	DataArray d = null;
	    	String prefix = dataHeader.name+"_";
	    	String postfix;
	    	// Export the time data for all line-runs
			for (int in=0; in<contents.nInputs; in++) {
				for (int l=0; l<contents.inputs[in].nLines; l++) {
					d = contents.inputs[in].lines[l].xData;
					if (contents.inputs[in].xType != 0) {	// 0 = No data
						postfix = contents.inputs[in].lines[l].name.length() > 0 ?
								"_"+contents.inputs[in].lines[l].name : "";
						exp.write(d.getArrayCopy(false), prefix+contents.name+postfix, 
								contents.inputs[in].xAxis.units, "");
					}
				}
			}
			// Export the channel data for all line-runs
			for (int in=0; in<contents.nInputs; in++) {
				for (int l=0; l<contents.inputs[in].nLines; l++) {
					d = contents.inputs[in].lines[l].yData;
					if (contents.inputs[in].yType != 0) {
						postfix = contents.inputs[in].lines[l].name.length() > 0 ?
								"_"+contents.inputs[in].lines[l].name : "";
						exp.write(d.getArrayCopy(false), prefix+contents.name+postfix, 
								contents.inputs[in].yAxis.units, "");
					}
				}
			}			
		}
	}
	
	/**
	 * Leaves dataHeader null, so a header must arrive through reconfigure(Set) before reading or
	 * reconfiguring.
	 */
	public DataSet() {
		setHeader = new DataBlock.SetHeader();
		frames = new ArrayList <Frame>();
		maxDisplayedPoints = 0;
	}
	
	private void init(DataBlock.Set d) {
		dataHeader = d;
		// Choose a window time from the expected sample rate
		if (d.rate > 5.0f) {
			// The window shrinks as the rate rises and is rounded up to whole five-second steps,
			// never below 5. For rate 30: -5.01 + 21.7 = 16.69, ceil(16.69/5) = 4, giving 20 s.
			// Rate 120 gives 1.66, which rounds up to 5 s. Rates of 5 or less use 60 s.
			seriesTime = -0.167 * d.rate + 21.7;
			seriesTime = Math.max(5.0, (int)Math.ceil(seriesTime/5.0) * 5.0);	// Round up to a multiple of five seconds
		} else {
			seriesTime = 60.0;
		}
		setHeader = new DataBlock.SetHeader();
		frames =  new ArrayList <Frame>();
		maxDisplayedPoints = 0;
		for (int i=0; i < dataHeader.nFrameTypes; i++) {
			Frame fr = new Frame(dataHeader.frames[i]);
			frames.add(fr);
		}
		if (d.display == 0 || d.rate == 0.0)
			timeSeriesEnabled = false;
	}
	
	public DataSet(DataBlock.Set d) { 
		init(d); 
	}
	
	/**
	 * The frames init built used a point limit of 0, so they are dropped and rebuilt by
	 * reconfigure with maxStoredPoints.
	 */
	public DataSet(DataBlock.Set d, int maxStoredPoints) {
		init(d);
		maxDisplayedPoints = maxStoredPoints;
		frames.clear();
		reconfigure();
	}
	
	public int getMaxDisplayedPoints() {
		return maxDisplayedPoints;
	}
	
	/**
	 * A change in the frame-type count discards every frame; otherwise each existing frame is
	 * checked against its header entry by index. Returns true when any frame was created or
	 * replaced.
	 */
	public synchronized boolean reconfigure() {
		boolean result = false;
		if (dataHeader.nFrameTypes != frames.size()) {
			frames.clear();
		}
		for (int i=0; i < dataHeader.nFrameTypes; i++) {
			if (i < frames.size()) {
				Frame fr = frames.get(i);
				if (fr.checkReconfigure(dataHeader.frames[i]))
					result = true;
			} else {
				Frame fr = new Frame(dataHeader.frames[i]);
				frames.add(fr);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Installs the new header, reconciles the frames, then rebuilds the time series if they are
	 * on; returns true if either step reported a change.
	 */
	public synchronized boolean reconfigure(DataBlock.Set d) {
		boolean newtime = false;
		dataHeader = d;
		boolean newset = reconfigure();
		if (timeSeriesEnabled)
			newtime = setupTimeSeries(seriesTime);
		if (newset || newtime)
			return true;
		else
			return false;	
	}
	
	public synchronized void read(DataInput dIn) throws IOException {
		double set_time = 0.0;
		// Read in the data frames from the file
		for (int i=0; i < dataHeader.nFrameTypes; i++) {
			Frame fr = frames.get(i);
			fr.read(dIn);
		}
		if (timeSeriesEnabled) {
			// Converts setHeader's instrument time from milliseconds to seconds, e.g. 12500
			// becomes 12.5.
			set_time =  setHeader.instrumentTime.getMillis() / 1000.0;
			updateTimeSeries(set_time);
		}
	}
	
	public double getSeriesTime() {
		return seriesTime;
	}
	
	public boolean getTimeSeriesEnabled() {
		return timeSeriesEnabled;
	}
	
	public int getNumberTimeSets() {
		// Unlike setupTimeSeries, this returns a count of 0 unchanged.
		return dataHeader.getSets(seriesTime);
	}
	
	/**
	 * Disables time series and returns false when the header has no display or a zero rate. A set
	 * count of 0 is raised to 1. timeStamps is recreated only when the count changes or it does
	 * not exist yet, but it is always emptied and given the new window as its relative maximum.
	 * The result is that of the closing reconfigure.
	 */
	public synchronized boolean setupTimeSeries(double seriesTime) {
		if (dataHeader.display == 0 || dataHeader.rate == 0.0) {
			timeSeriesEnabled = false;
			return false;
		}
		int nsets = dataHeader.getSets(seriesTime);
		if (nsets == 0)
			nsets = 1;
		if (timesets != nsets || timeStamps == null) {
			timeStamps = new DataArray(nsets, maxDisplayedPoints, DataArray.eDataType.DOUBLE);
			timeStamps.setZeroRelative(true);
		}
		for (int i=0; i < frames.size(); i++) {
			Frame fr = frames.get(i);
			fr.setupTimeSeries(nsets);
		}
		timesets = nsets;
		this.seriesTime = seriesTime;
		timeStamps.setConversion(0.0, 1.0);
		timeStamps.setMaxRelative(seriesTime);
		timeStamps.setNumPoints(0);
		return reconfigure();
	}
	
	/**
	 * Starts or stops collection, records the flag, then reconciles the frames; the header check
	 * disables time series even when en is true.
	 */
	public void collectTimeSeries(boolean en, double seriesTime) {
		if (dataHeader.display == 0 || dataHeader.rate == 0.0) {
			timeSeriesEnabled = false;
			return;
		}
		if (en) {
			setupTimeSeries(seriesTime);
		} else {
			stopTimeSeries();
		}
		timeSeriesEnabled = en;
		reconfigure();
	}
	
	public synchronized void updateTimeSeries(double time) {
		timeStamps.lock();
		// Adding the stamp before any frame update is what lets a frame see a count of 1 on the
		// first set of a window.
		timeStamps.add(time);
		timeStamps.unlock();
		for (int i=0; i < frames.size(); i++) {
			Frame fr = frames.get(i);
			fr.updateTimeSeries();
		}
	}
	
	public synchronized void stopTimeSeries() {
		for (int i=0; i < frames.size(); i++) {
			Frame fr = frames.get(i);
			fr.stopTimeSeries();
		}
	}
	
	/**
	 * Frames export in list order, each writing all of its x arrays before its y arrays.
	 */
	public void export(Export exp) {
		for (int i=0; i < frames.size(); i++) {
			Frame fr = frames.get(i);
			fr.export(exp);
		}
	}
		
}
