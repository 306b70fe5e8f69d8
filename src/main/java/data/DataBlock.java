/*
 * Models a nested binary descriptor tree: a block holds sets, each set holds frames, each frame
 * holds inputs, and each input holds an x and a y axis (each with a coefficient conversion) plus
 * an array of lines. Every read and write handles the inherited header fields first and then
 * recurses into the children in array order, so the two must walk the tree identically. On write,
 * each level first resets its count field from its array length so the header matches what
 * follows. On read, existing child objects are reused only when the array length equals the count
 * just read; otherwise fresh ones are allocated. getSize sums fixed per-level byte sizes, while
 * getDataSize multiplies sample byte widths by points and lines.
 */
package data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DataBlock extends DataDescriptor.tDataBlock{
	
	/**
	 * Raw sample type codes stored in Input.xType and Input.yType; toType maps them to DataArray
	 * types and Input.getDataSize maps them to byte widths.
	 */
	public static final short
	DATA_NONE = 0,
	DATA_INT8 =  1,
	DATA_UINT8 = 2,
	DATA_INT16 = 3,
	DATA_UINT16 = 4, 
	DATA_INT32 = 5,
	DATA_UINT32 = 6,
	DATA_INT64 = 7,
	DATA_UINT64 = 8,
	DATA_FLOAT = 9,
	DATA_DOUBLE = 10;
	
	public static final short
	DATA_CONVERT_TYPE_POLY = 0, // polynomial
	DATA_CONVERT_TYPE_VECTRINO = 1; // Vectrino preliminary format
	
	/**
	 * Bit flags that can be OR-combined into Input.orient.
	 */
	public static final short
	DATA_AXIS_ORIENT_SWAPXY = 1,
	DATA_AXIS_ORIENT_XONTOP = 2,
	DATA_AXIS_ORIENT_YINVERT = 4,
	DATA_AXIS_ORIENT_TIMESERIES = 8;
	
	/**
	 * Bit flags tested by the FrameContents display methods, where a display value of exactly 1
	 * counts as both profile and time series.
	 */
	public static final short
	DATA_DISPLAY_NONE = 0,
	DATA_DISPLAY_PROFILE = 2,
	DATA_DISPLAY_TIMESERIES = 4,
	DATA_DISPLAY_TEXT = 8;
	
	/**
	 * Unlike the other flag groups, these are not final and can be reassigned at run time.
	 */
	public static short
	NO_PLOT_COMPRESSION = 1,
	DISPLAY_OPTION_PLOTS_VERTICAL = 2,
	DISPLAY_OPTION_HMS = 32,
	DISPLAY_OPTION_ERROR = 64;
	
	
	/**
	 * Processing bit flags; addProcessing ORs them together, so POWERSPECTRUM plus HISTOGRAM gives
	 * 5.
	 */
	public static final short
	DATA_PROCESS_NONE = 0,
	DATA_PROCESS_POWERSPECTRUM = 1,
	DATA_PROCESS_VMAGNITUDE = 2,
	DATA_PROCESS_HISTOGRAM = 4,
	DATA_PROCESS_TURBULENCEREFERENCE = 8;
	
	/**
	 * Any code not listed, including DATA_NONE (0), falls to the default and yields NORAW; for
	 * example, 9 yields FLOAT.
	 */
	public static DataArray.eDataType toType(short val){
		DataArray.eDataType type;
		switch (val)
		{
		case DataBlock.DATA_INT8:
			type = DataArray.eDataType.INT8;
			break;
		case DataBlock.DATA_UINT8:
			type = DataArray.eDataType.UINT8;
			break;
		case DataBlock.DATA_INT16:
			type = DataArray.eDataType.INT16;
			break;
		case DataBlock.DATA_UINT16:
			type = DataArray.eDataType.UINT16;
			break;
		case DataBlock.DATA_INT32:
			type = DataArray.eDataType.INT32;
			break;
		case DataBlock.DATA_UINT32:
			type = DataArray.eDataType.UINT32;
			break;
		case DataBlock.DATA_INT64:
			type = DataArray.eDataType.INT64;
			break;
		case DataBlock.DATA_UINT64:
			type = DataArray.eDataType.UINT64;
			break;
		case DataBlock.DATA_FLOAT:
			type = DataArray.eDataType.FLOAT;
			break;
		case DataBlock.DATA_DOUBLE:
			type = DataArray.eDataType.DOUBLE;
			break;
		default:
			type = DataArray.eDataType.NORAW;
		}
		return type;
	}
	
	/**
	 * Per-line descriptor; only the inherited fields are serialized, and the arrays below are
	 * attached at run time.
	 */
	public class Line extends DataDescriptor.tLineDescriptor{
		
		// not read/saved with the descriptor
		public DataArray xData = null;
		public DataArray yData = null;
		public DataArray timeData[] = null;
		
		/**
		 * The name is copied with new String, which throws a NullPointerException if the name was
		 * never set.
		 */
		public Object clone()
		{
			Line copy = (Line)super.clone();
			copy.name = new String(this.name);
			return copy;
		}
		
		int nsets;
		public Line(){
			options = 0;
		}
		
		public void set(String sname){		
			name =  sname;			
		}
		public void setOptions(short opt){
			options = opt;
		}
		/**
		 * Fixed serialized byte size of one line, which Input.getSize multiplies by the line
		 * count.
		 */
		int getSize(){
			return 36;
		}
	}
	
	public class Convert extends DataDescriptor.tConvert{
		
		public Object clone()
		{
			Convert copy = (Convert)super.clone();
			copy.coeff = this.coeff.clone();
			return copy;
		}
		
		/**
		 * Coefficients are copied only when they fit into the existing array, and order becomes
		 * count minus one, so three coefficients give order 2. An oversized array leaves the
		 * coefficients and order untouched, but the type is still assigned.
		 */
		public void setCoefficients(double[] scoeff, short type){
			if(scoeff.length <= coeff.length){
				for(int i=0;i<scoeff.length;i++)
					coeff[i] = scoeff[i];
				order = (short)(scoeff.length -1);
			}
			this.type = type;
		}
		/**
		 * Fixed serialized size, which Axis.getSize adds to its own 88 bytes.
		 */
		int getSize(){
			return 72;
		}
	}
	
	public class Axis extends DataDescriptor.tAxis{
		
		/**
		 * Owned by this axis, created in the constructor and serialized directly after the axis
		 * fields.
		 */
		Convert convert;
		
		public Object clone()
		{
			Axis copy = (Axis)super.clone();
			copy.convert = (Convert) convert.clone();
			copy.title = new String (title);
			copy.units = new String (units);
			return copy;
		}
		
		public Axis(){
			convert = new Convert();
		}
		
		public void set(String sname, String sunits, double smin, double smax, double[] coeff, short type){
			title = sname;
			units = new String(sunits);
			min = smin;
			max = smax;
			convert.setCoefficients(coeff,type);
		}
		
		/**
		 * The conversion follows the axis fields on the stream, in the same order that write uses.
		 */
		public void read(DataInput instream) throws IOException { 
			super.read(instream);
			convert.read(instream);
		}
		
		public void write(DataOutput outstream) throws IOException { 
			super.write(outstream);
			convert.write(outstream);
		}
		
		/**
		 * With the current conversion size this is 88 + 72 = 160 bytes.
		 */
		public int getSize(){
			return 88 + convert.getSize();
		}
	}
	
	public class Input extends DataDescriptor.tInput{
		
		/**
		 * The length is expected to match nLines; write overwrites nLines from this length.
		 */
		public Line[] lines;
		
		public Axis xAxis;
		
		public Axis yAxis;
		
		public Object clone()
		{
			Input copy = (Input)super.clone();
			copy.lines =  new Line[lines.length];
			copy.xAxis = (Axis)xAxis.clone();
			copy.yAxis = (Axis)yAxis.clone();
			for(int i=0;i<lines.length;i++)
			{
				copy.lines[i] = (Line)lines[i].clone();
			}
			copy.name = new String(name);
			return copy;
		}
		
		public Input(short n_lines){
			nLines = n_lines;
			xAxis = new Axis();
			yAxis = new Axis();
			lines = new Line[n_lines];
			for(int i=0;i<n_lines;i++){
				lines[i] = new Line();
			}
		}
		
		public void orientAxes(short orient){
			this.orient = orient;
		}
		
		/**
		 * Acts as a compatibility check before copying: it returns false and changes nothing if
		 * the name, line count, orientation, axis units, sample types or any line name differ. On
		 * success it replaces both axes with clones and takes the point count, while lines and
		 * processing stay as they were.
		 */
		public boolean copy(Input inp){
			
			if(!this.name.equals(inp.name))
				return false;
			if(this.lines.length != inp.lines.length)
				return false;
			if(this.orient != inp.orient)
				return false;
			if( !this.xAxis.units.equals(inp.xAxis.units))
				return false;
			if( !this.yAxis.units.equals(inp.yAxis.units))
				return false;
			if(this.xType != inp.xType)
				return false;
			if(this.yType != inp.yType)
				return false;
			for(int i=0;i<this.lines.length;i++){
				if(!this.lines[i].name.equals(inp.lines[i].name))
					return false;
			}
			this.xAxis = (Axis)inp.xAxis.clone();
			this.yAxis = (Axis)inp.yAxis.clone();
			this.nPoints = inp.nPoints;
			this.xType = inp.xType;
			this.yType = inp.yType;
			this.orient = inp.orient;
			return true;			
		}
		
		/**
		 * Leaves lines null so that read allocates them from the serialized nLines.
		 */
		public Input(){
			processing = 0;
			xAxis = new Axis();
			yAxis = new Axis();
		}
		
		public void set(String sname, int npoints, int orient){
			
			name = sname;
			nPoints = npoints;
			this.orient = (short)orient;
			
		}
		public void setProcessing(short pc){
			processing = pc;
		}
		public void addProcessing(short pc){
			processing |= pc;
		}
		
		/**
		 * nLines is only known after super.read, so the lines array can be sized only at this
		 * point.
		 */
		public void read(DataInput instream) throws IOException { 
			super.read(instream);
			xAxis.read(instream);
			yAxis.read(instream);
			
			if((lines == null) || (lines.length != nLines)){
				lines = new Line[nLines];
				for(int i=0;i<lines.length;i++){
					lines[i] = new Line();
					lines[i].read(instream);	
				}
			}else{
				for(int i=0;i<lines.length;i++){
					lines[i].read(instream);	
				}				
			}
		} 
		public void write(DataOutput outstream) throws IOException { 
			// The count is refreshed before the header is written so that a reader allocates
			// exactly as many lines as follow.
			nLines = (short)lines.length;
			super.write(outstream);
			xAxis.write(outstream);
			yAxis.write(outstream);
			for(int i=0;i<nLines;i++){
				lines[i].write(outstream);
			}
		}
		
		public int getSize(){
			// Assumes at least one line, since an empty array makes lines[0] throw. For example,
			// with two lines: 160 + 160 + 44 + 36*2 = 436.
			int size = xAxis.getSize() + yAxis.getSize() + 44 + lines[0].getSize()*lines.length;
			return size;
		}
		
		
		/**
		 * Byte width per sample is taken from each type code, and an unrecognised code contributes
		 * 0. For example, INT16 x (2) and FLOAT y (4) with 100 points and 3 lines give (2+4)*100*3
		 * = 1800.
		 */
		public long getDataSize(){
			long xsize=0, ysize=0;
			switch(xType){
			case DataBlock.DATA_INT8:
				xsize = 1;
				break;
			case DataBlock.DATA_UINT8:
				xsize = 1;
				break;
			case DataBlock.DATA_INT16:
				xsize = 2;
				break;
			case DataBlock.DATA_UINT16:
				xsize = 2;
				break;
			case DataBlock.DATA_INT32:
				xsize = 4;
				break;
			case DataBlock.DATA_UINT32:
				xsize = 4;
				break;
			case DataBlock.DATA_INT64:
				xsize = 8;
				break;
			case DataBlock.DATA_UINT64:
				xsize = 8;
				break;
			case DataBlock.DATA_FLOAT:
				xsize = 4;
				break;
			case DataBlock.DATA_DOUBLE:
				xsize = 8;
				break;
			case DataBlock.DATA_NONE:
				xsize = 0;
				break;			
			}
			switch(yType){
			case DataBlock.DATA_INT8:
				ysize = 1;
				break;
			case DataBlock.DATA_UINT8:
				ysize = 1;
				break;
			case DataBlock.DATA_INT16:
				ysize = 2;
				break;
			case DataBlock.DATA_UINT16:
				ysize = 2;
				break;
			case DataBlock.DATA_INT32:
				ysize = 4;
				break;
			case DataBlock.DATA_UINT32:
				ysize = 4;
				break;
			case DataBlock.DATA_INT64:
				ysize = 8;
				break;
			case DataBlock.DATA_UINT64:
				ysize = 8;
				break;
			case DataBlock.DATA_FLOAT:
				ysize = 4;
				break;
			case DataBlock.DATA_DOUBLE:
				ysize = 8;
				break;
			case DataBlock.DATA_NONE:
				ysize = 0;
				break;			
			}
			return (xsize+ysize)*nPoints*lines.length;
		}
		
	}
	
	// changeable information about the frame available to the user.
	public class FrameContents extends DataDescriptor.tFrameDescriptor implements Cloneable{
		
		/**
		 * Not part of the serialized descriptor; setFrame clears it and clone carries it over.
		 */
		public boolean newContents;
		public Object clone()
		{
			FrameContents copy = (FrameContents)super.clone();
			copy.inputs = new Input[this.inputs.length];
			for(int i=0;i<this.inputs.length;i++){
				copy.inputs[i] = (Input)inputs[i].clone();
			}
			copy.comment = new String(this.comment);
			copy.name = new String(this.name);
			copy.newContents = newContents;
			return copy;
		}
		
		public Input[] inputs;
		
		public void setProcessing(short pc){
			processing = pc;
		}
		public void addProcessing(short pc){
			processing |= pc;
		}
		/**
		 * Every input is created with the same number of lines, n_lines.
		 */
		public void setFrame(String sname, short n_inpts, short n_lines, int sdisplay){
			inputs = new Input[n_inpts];			
			for(int i=0;i<n_inpts;i++){		
				inputs[i] = new Input(n_lines);
			}
			nInputs = n_inpts;			
			name =  sname;
			display = (short)sdisplay;
			newContents = false;
		}
		
		public void setDisplayParameter(int par){
			// Only the low 8 bits are kept, so 300 becomes 44.
			displayParameter = (short)(par & 0xFF);
		}
		
		public int getDisplayParameter(){
			return displayParameter;
		}
		
		/**
		 * A display value of exactly 1 turns on both profile and time series, even though bit 1 is
		 * not one of the DATA_DISPLAY flags.
		 */
		public boolean displayProfile(){
			if(((display & DATA_DISPLAY_PROFILE) != 0)||(display == 1))
				return true;
			return false;
		}
		public boolean displayText(){
			if((display & DATA_DISPLAY_TEXT) != 0)
				return true;
			return false;
		}
		public boolean displayTimeSeries(){
			if(((display & DATA_DISPLAY_TIMESERIES)!= 0)||(display == 1))
				return true;
			return false;
		}
		public boolean displayNone(){
			if(display == DATA_DISPLAY_NONE)
				return true;
			return false;
		}
		/**
		 * Applies the same axis settings to every input; setFrame must run first, otherwise inputs
		 * is null.
		 */
		public void setXAxes(String sname, String sunits, double smin, double smax, short dtype, double[] coeff, short type){
			for(int i=0;i<inputs.length;i++){
				inputs[i].xType = dtype;
				inputs[i].xAxis.set(sname,sunits,smin,smax,coeff,type);
			}
		}
		/**
		 * Passes conversion type 0, which is DATA_CONVERT_TYPE_POLY.
		 */
		public void setXAxes(String sname, String sunits, double smin, double smax, short dtype,  double[] coeff){
			this.setXAxes(sname, sunits, smin, smax, dtype, coeff, (short)0);
		}
		
		public void setYAxes(String sname, String sunits, double smin, double smax, short dtype,  double[] coeff, short type){
			for(int i=0;i<inputs.length;i++){
				inputs[i].yType = dtype;
				inputs[i].yAxis.set(sname,sunits,smin,smax,coeff,type);				
			}
		}
		public void setYAxes(String sname, String sunits, double smin, double smax, short dtype,  double[] coeff){
			this.setYAxes(sname, sunits, smin, smax, dtype, coeff, (short)0);
		}
		/**
		 * Reuses the existing inputs when their count matches nInputs; otherwise it creates
		 * default Inputs whose lines are allocated during their own read.
		 */
		public void read(DataInput instream) throws IOException { 
			super.read(instream);
			if((inputs != null) && (inputs.length == nInputs)){
				for(int i=0;i<inputs.length ;i++){
					inputs[i].read(instream);
				}
			}else{
				inputs = new Input[nInputs];
				for(int i=0;i<inputs.length ;i++){
					inputs[i] = new Input();
					inputs[i].read(instream);
				}
			}	
		}
		public void write(DataOutput outstream) throws IOException { 
			nInputs = (inputs != null) ? (short)inputs.length : 0; // Never assume the correct number.
			super.write(outstream);
			if(inputs != null){
				for(int i=0;i<inputs.length;i++){
					inputs[i].write(outstream);
				}
			}else{
				nInputs = 0;
			}
		}
		
		/**
		 * 136 bytes of frame header plus the size of each input.
		 */
		public int getSize(){
			int size = 136;
			for(int i=0;i<inputs.length;i++){
				size += inputs[i].getSize();
			}
			return size;
		}
		/**
		 * Loops to nInputs rather than inputs.length, so it relies on the two agreeing, which
		 * setFrame, read and write maintain.
		 */
		public long getDataSize(){
			long dsize=0;
			for(int i=0;i<nInputs;i++){
				dsize += inputs[i].getDataSize();
			}
			return dsize;
		}	
	}
	
	public class Set extends DataDescriptor.tSetParameters{
		
		public FrameContents[] frames;
		
		/**
		 * A display value of 1 marks the set as shown by default, and 0 marks it as hidden.
		 */
		public void set(String sname, int n_frames, boolean sdisplay){
			
			frames = new FrameContents[n_frames];
			
			for(int i=0;i<n_frames;i++)
				frames[i] = new FrameContents();
			
			nFrameTypes = (short)n_frames;
			name =  sname;
			if(sdisplay)
				display = 1; //Display default
			else
				display = 0;
		}
		/**
		 * Truncates time times rate toward zero; at rate 8, 2.5 gives 20 and 0.3 gives 2.
		 */
		public int getSets(double time){
			int nsets = (int)(time*rate);
			return nsets;
		}
		/**
		 * The frame count comes from the header just read, and the frames array is rebuilt when it
		 * does not match.
		 */
		public void read(DataInput instream) throws IOException { 
			super.read(instream);
			
			if((frames != null) && (frames.length == nFrameTypes)){
				for(int i=0;i<frames.length;i++){
					frames[i].read(instream);
				}
			}else{
				frames = new FrameContents[nFrameTypes];
				for(int i=0;i<frames.length;i++){
					frames[i] = new FrameContents();
					frames[i].read(instream);					
				}
			}
		}
		/**
		 * The count is synced only when frames exist; with a null array the header keeps whatever
		 * count it already held.
		 */
		public void write(DataOutput outstream) throws IOException { 
			if(frames != null)
				nFrameTypes = (short)frames.length;
			super.write(outstream);
			if(frames != null){
				for(int i=0;i<frames.length;i++){
					frames[i].write(outstream);					
				}
			}
		}
		
		/**
		 * 48 bytes of set header plus each frame's size.
		 */
		public int getSize(){
			int size = 48;
			if(frames != null){
				for(int i=0;i<frames.length;i++){
					size += frames[i].getSize();
				}
				return size;
			}else{
				return size;
			}
		}
		public long getDataSize(){
			long dsize=0;
			if(frames != null){
				for(int i=0;i<frames.length;i++){
					dsize += frames[i].getDataSize();
				}
				return dsize;
			}else{
				return dsize;
			}
		}	
	}
	
	/**
	 * Fixed-size header of 32 bytes, kept outside the block's read/write tree.
	 */
	public static class SetHeader extends DataDescriptor.tDataSetHdr{
		public int getSize(){
			return 32;
		}
	}
	
	
	/**
	 * One entry per set type; write resets nSetTypes from this length.
	 */
	public Set[] sets;
	
	public void read(DataInput instream) throws IOException { 
		
		super.read(instream);
		
		// Reuses the existing sets when their count matches; otherwise it allocates new Sets, each
		// of which builds its frames while reading.
		if((sets != null)&&(sets.length == nSetTypes)){
			for(int i=0 ; i<sets.length ; i++){
				sets[i].read(instream);
			}
		}else{
			sets = new Set[nSetTypes];
			for(int i=0 ; i<sets.length ; i++){
				sets[i] = new Set();
				sets[i].read(instream);
			}
		}
	}
	public void write(DataOutput outstream) throws IOException { 
		// A null array is written as zero sets, so the loop below writes nothing.
		if(sets == null){
			nSetTypes = 0;
		}else{
			nSetTypes = (short)sets.length;
		}
		super.write(outstream);
		for(int i=0 ; i<nSetTypes ; i++){
			sets[i].write(outstream);
		}
	}
	
	/**
	 * 38 bytes of block header plus every set; assumes sets is not null.
	 */
	public int getSize(){
		int size = 38; 
		for(int i=0 ; i<sets.length ; i++){
			size += sets[i].getSize();
		}
		return size;
	}
	
	/**
	 * Total raw sample bytes across every set, frame, input and line.
	 */
	public long getDataSize(){
		long dsize=0;
		for(int i=0 ; i<sets.length ; i++){
			dsize += sets[i].getDataSize();
		}
		return dsize;
	}
	
}
