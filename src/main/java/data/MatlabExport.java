/*
 * Collects values as JMatIO arrays and assembles them into a single MATLAB structure. Each write
 * stores the value under its name in dataList, and stores non-empty units and comment strings as
 * char arrays under the same name in separate lists. Scalar integers and floats widen to double
 * and go through write(double). Integer arrays are copied into double arrays, while float arrays
 * keep single precision. getStruct nests the units and comments as Units and Comments structures
 * inside a 1x1 structure named at construction.
 */
package data;

import com.jmatio.types.MLArray;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLDoubleRef;
import com.jmatio.types.MLSingleRef;
import com.jmatio.types.MLStructure;

import java.util.ArrayList;

/**
 * Subclass to generate and provide a Matlab structure object
 * Implements all the write features from the Export superclass
 */
public class MatlabExport extends Export{
	
	/**
	 * One array per write call, in call order; getStruct turns each one into a field named after
	 * that array.
	 */
	ArrayList<MLArray> dataList;
	ArrayList<MLArray> commentsList;
	ArrayList<MLArray> unitsList;
	/**
	 * Holds the structures built by getStruct; each call appends one more.
	 */
	ArrayList<MLArray> structList;
	/**
	 * Name of the top-level MATLAB structure, not of any field.
	 */
	String name;
	
	public MatlabExport(String name) {
		this.name = name;
		dataList = new ArrayList<MLArray>();
		commentsList = new ArrayList<MLArray>();
		unitsList = new ArrayList<MLArray>();
		structList = new ArrayList<MLArray>();
	}
	
	public void write(double data, String name, String units, String comment){
		double[][] in = new double[1][1];
		in[0][0] = data;
		// A scalar becomes a 1x1 double matrix.
		dataList.add(new MLDouble(name, in));
		// Empty units or comment strings add nothing, so such a field has no entry under Units or
		// Comments.
		if (units.length() > 0)		unitsList.add(new MLChar(name, units));
		if (comment.length() > 0)	commentsList.add(new MLChar(name, comment));
	}
	
	public void write(double data[], String name, String units, String comment){
		dataList.add(new MLDoubleRef(name, data));
		if (units.length() > 0)		unitsList.add(new MLChar(name, units));
		if (comment.length() > 0)	commentsList.add(new MLChar(name, comment));
	}
	
	public void write(double data[][], String name, String units, String comment){
		dataList.add(new MLDoubleRef(name, data));
		if (units.length() > 0)		unitsList.add(new MLChar(name, units));
		if (comment.length() > 0)	commentsList.add(new MLChar(name, comment));
	}
	
	public void write(float data[][], String name, String units, String comment){
		dataList.add(new MLSingleRef(name, data));
		if (units.length() > 0)		unitsList.add(new MLChar(name, units));
		if (comment.length() > 0)	commentsList.add(new MLChar(name, comment));
	}
	
	public void write(byte data, String name, String units, String comment){
		this.write((double) data, name, units, comment);
	}
	
	public void write(byte data[], String name, String units, String comment){
		// Each byte is copied as its signed value, so (byte)0xFF becomes -1.0.
		double temp[] = new double[data.length];
		for(int i=0;i<data.length;i++){
			temp[i] = (double) data[i];
		}
		this.write(temp, name, units, comment);
	}
	
	public void write(short data, String name, String units, String comment){
		this.write((double) data, name, units, comment);
	}
	
	public void write(short data[], String name, String units, String comment){
		double temp[] = new double[data.length];
		for(int i=0;i<data.length;i++){
			temp[i] = (double) data[i];
		}
		this.write(temp, name, units, comment);
	}
	
	public void write(float data, String name, String units, String comment){
		this.write((double) data, name, units, comment);
	}
	
	public void write(float data[], String name, String units, String comment){
		dataList.add(new MLSingleRef(name, data));
		if (units.length() > 0)		unitsList.add(new MLChar(name, units));
		if (comment.length() > 0)	commentsList.add(new MLChar(name, comment));		
	}

	public void write(int data, String name, String units, String comment){
		this.write((double) data, name, units, comment);
	}
	
	public void write(int data[], String name, String units, String comment){
		double temp[] = new double[data.length];
		for(int i=0;i<data.length;i++){
			temp[i] = (double) data[i];
		}
		this.write(temp, name, units, comment);
	}
	
	public void write(String data, int n, String name, String units, String comment){
		// A null or empty name or data returns before anything is added, so no units or comment
		// are recorded either.
		if (name == null || name.length() == 0 ){
			return;
		}
		if (data == null || data.length() == 0){
			return;
		}
		dataList.add(new MLChar(name, data));
		if (units.length() > 0)		unitsList.add(new MLChar(name, units));
		if (comment.length() > 0)	commentsList.add(new MLChar(name, comment));
	}
	
	public void write(String data, String name, String units, String comment){
		// Unlike the overload with a length, this one has no null or empty checks.
		dataList.add(new MLChar(name, data));
		if (units.length() > 0)		unitsList.add(new MLChar(name, units));
		if (comment.length() > 0)	commentsList.add(new MLChar(name, comment));
	}
	
	public void write(long data, String name, String units, String comment){
		// Values beyond 2^53 in magnitude lose precision when widened to double.
		this.write((double) data, name, units, comment);
	}

	public void write(long data[], String name, String units, String comment){
		double temp[] = new double[data.length];
		for(int i=0;i<data.length;i++){
			temp[i] = (double) data[i];
		}
		this.write(temp, name, units, comment);
	}
	
	/**
	 * Appends ready-made arrays; they become fields alongside the written values, under their own
	 * array names.
	 */
	public void addList(ArrayList<MLArray> data){
		for(int i=0;i<data.size();i++){
			dataList.add(data.get(i));
		}
	}
	
	/**
	 * Each call appends Units and Comments to dataList again and adds another structure to
	 * structList, so calling it once after all writes yields a single structure.
	 */
	public ArrayList<MLArray> getStruct(){
		int[] dims = new int[2];
		dims[0] = 1;
		dims[1] = 1;
		MLStructure units = new MLStructure("Units", dims);
		for(int i=0;i<this.unitsList.size();i++){
			units.setField(unitsList.get(i).name, unitsList.get(i));
		}
		MLStructure comments = new MLStructure("Comments", dims);
		for(int i=0;i<this.commentsList.size();i++){
			comments.setField(commentsList.get(i).name, commentsList.get(i));
		}
		// Units and Comments go into dataList before the loop so they become fields of the
		// top-level structure.
		dataList.add(units);
		dataList.add(comments);
		MLStructure data = new MLStructure(this.name, dims);
		for(int i=0;i<this.dataList.size();i++){
			data.setField(dataList.get(i).name, dataList.get(i));
		}
		structList.add(data);	
		return structList;
	}

}
