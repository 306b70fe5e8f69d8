/*
 * Holds one remote function: its description record, its parameter records and the exec record
 * used to invoke it. read and write convert between these fields and a binary stream, and
 * writeExec builds the exec record from the description.
 */
package discovery;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class RemoteFunction {
	
	public static short FUNCTION_VERSION = 1;
	public static short EXEC_VERSION = 1;
	public ArrayList<discoverData.functionParam_t> params = new ArrayList<discoverData.functionParam_t>();	
	public discoverData.functionDescription_t desc = new discoverData.functionDescription_t();
	public discoverData.functionExec_t exec = new discoverData.functionExec_t();
	
	public RemoteFunction() {
	
	}
	public void read(DataInput instream) throws IOException {
			
		desc.read(instream);

		// On a version mismatch the parameters are not read. The list stays empty, and the stream
		// is left just after the description.
		if(desc.version!=FUNCTION_VERSION)
			return;
			
		for(int i=0;i<desc.numParams;i++) {
			discoverData.functionParam_t p = new discoverData.functionParam_t();
			p.read(instream);
			params.add(p);
		}
	}
	public void write(DataOutput outstream) throws IOException {
		
		desc.version = FUNCTION_VERSION;
		desc.size = 168;		// fixed size of the function description record
		// The count is taken from the list and cast to short, so the description always matches
		// the parameters written after it.
		desc.numParams = (short) params.size();
		desc.write(outstream);
		for(int i=0;i<desc.numParams;i++) {
			params.get(i).write(outstream);
		}
	}
	public void writeExec(DataOutput dout) throws IOException {

		// The function number and parameter count come from desc, so desc must be filled in before
		// an exec is written.
		exec.functionNumber = desc.functionNumber;
		exec.numParams = desc.numParams;
		exec.size = 6;		// fixed size of the exec record
		exec.version = EXEC_VERSION;
		exec.write(dout);
		
	}
	public int execSize() {
	
		// This matches the size stamped into the exec record in writeExec.
		return 6;
		
	}
	
}
