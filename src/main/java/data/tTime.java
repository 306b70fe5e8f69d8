/*
 * Time value held as whole seconds and microseconds, read and written as two signed 32-bit values.
 * The double constructor, setTimeNow and read fill the two fields. get, getMillis, diff and
 * longString derive other forms from those fields, and longString first pushes the value into the
 * Calendar.
 */
package data;

import comms.TypeIO;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Class to represent time in the stream object and header field
 */
public class tTime implements Cloneable {
	public final int sizeOf = 8;      // seconds, microseconds

	public boolean throwSizeError = true;
	public int tv_sec;           // seconds
	public int tv_usec;           // microseconds
	
	Calendar date;
	SimpleDateFormat dateFormat;
	TypeIO typeIO = new TypeIO(); 
	
	public tTime(){
		date = Calendar.getInstance();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'.msec' zzz");
	}
	
	public tTime(double time){
		tv_sec = (int)time;
		// The fraction is truncated to whole microseconds, so 12.25 gives tv_sec 12 and tv_usec
		// 250000.
		tv_usec = (int)((time - tv_sec) * 1000000.0);
		date = Calendar.getInstance();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'.msec' zzz");
		this.set();
	}
	
	/**
	 * Object.clone already copies both ints; the date and dateFormat references are shared with
	 * the copy.
	 */
	public Object clone(){
		try{
			tTime t = (tTime)super.clone();
			t.tv_sec = this.tv_sec;
			t.tv_usec = this.tv_usec;
			return t;
		}catch(CloneNotSupportedException e){
			return null;
		}
	}
	private void set(){
		// The long literal keeps tv_sec * 1000 from overflowing int.
		long totalMillis = (tv_sec * 1000l) + (tv_usec / 1000l);
		date.setTimeInMillis(totalMillis);
	}
	
	public String longString(){
		this.set();
		String time = dateFormat.format(date.getTime());
		// The quoted .msec literal in the pattern is replaced by three-digit milliseconds, so
		// tv_usec 250000 becomes .250.
		String sub = "." + String.format("%03d", tv_usec / 1000);
		String ret = time.replace(".msec", sub);
		return ret;
	}
	 
	//Support IO on data streams
	public void read(DataInput instream) throws IOException {
		//Read in the time value
		tv_sec = typeIO.readInt32_t(instream);
		tv_usec = typeIO.readInt32_t(instream);
	}

	public void write(DataOutput outstream ) throws IOException {
		//Write out the time value
		typeIO.writeInt32_t(tv_sec,outstream);
		typeIO.writeInt32_t(tv_usec,outstream);
	}
	
	public void setTimeNow(){
		long msec = System.currentTimeMillis();
		tv_sec = (int)(msec / 1000);
		// Only millisecond resolution is available, so tv_usec is always a multiple of 1000.
		tv_usec = (int)(msec % 1000) * 1000;
	}
	
	public double diff(tTime t2){
		double seconds = this.tv_sec - t2.tv_sec;
		double usec = this.tv_usec - t2.tv_usec;
		// A negative microsecond difference still works: 5.2 minus 3.9 gives 2 s and -700000 us,
		// which is 1.3.
		return seconds + (usec * 0.000001);
	}
	
	public double get(){
		return tv_sec 
				+ (tv_usec / 1000000.0);
	}
	
	public long getMillis(){
		return tv_sec * 1000L 
				+ (tv_usec / 1000);
	}
	
	public void export(String name, Export exp){
		exp.write(tv_sec, name + "seconds",   "s", "Seconds since Jan 1, 1970 00:00:00 GMT");
		exp.write( tv_usec * 0.000001, name + "subseconds", "s", "Fractional seconds");
	}
}
