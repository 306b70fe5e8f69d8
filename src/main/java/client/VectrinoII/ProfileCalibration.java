/*
 * Holds a probe's per-cell calibration records alongside the inherited profile calibration header,
 * and moves both to and from a binary stream. Reading takes two steps: read fills the header, then
 * readMatrices uses its nCells, cellElemSize and cellsChecksum to load and verify the cell block.
 * write runs the other way, serialising the cells first so that the header it emits carries their
 * count and checksum. export turns the integer matrices into doubles divided by scaleFactor.
 */
package client.VectrinoII;

import comms.TypeIO;

import data.Export;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProfileCalibration extends VectrinoII.tProbeProfileCalibration {

	public VectrinoII.tProbeCellCalibration[] cellCalibrations = null;
	
	public Object clone() {
		// Deep copy: the array and each record are cloned, and the copy gets its own TypeIO, so
		// editing a clone's cells leaves this object's cells untouched.
		ProfileCalibration copy = (ProfileCalibration)super.clone();
	
		copy.typeIO = new TypeIO();
		copy.cellCalibrations = (this.cellCalibrations == null) ? null : this.cellCalibrations.clone();
		if (copy.cellCalibrations != null)
			for (int i=0;i<copy.cellCalibrations.length;i++) copy.cellCalibrations[i] = (VectrinoII.tProbeCellCalibration)this.cellCalibrations[i].clone();
		return copy;
	}


	public void read(DataInput instream) throws IOException
	{
		super.read(instream);
	}
	
	public short checksum(byte[] buff, int n)
	{
		int check_sum = 0xB58C;
        // Adds the bytes as 16-bit little-endian words onto a fixed seed, so bytes 0x01,0x02 add
        // 0x0201, and keeps only the low 16 bits of the sum.
        for (int i = 0; i < n; i+=2)  check_sum += (buff[i] & 0xFF) + ((buff[i+1] & 0xFF) <<8);
        return(short)(check_sum & 0xFFFF);
	}
	
	public void readMatrices(DataInput instream) throws IOException {
		
		if (nCells>0){
			// Block size is record size times count, e.g. 40 × 32 = 1280 bytes; a size of zero, or
			// one larger than the reader's buffer holds, is rejected before any bytes are read.
			int size = (int) (cellElemSize*nCells);
			if ((size==0)||(size>reader.getSize())) throw new IOException("Profile calibration data size out of bounds");
			reader.readIn(instream, size);
			if (cellsChecksum!=checksum(reader.getBuffer(),size)) throw new IOException("Profile calibration data checksum error");
			cellCalibrations = new VectrinoII.tProbeCellCalibration[(int)nCells];
			for (int i=0;i<nCells;i++){
				cellCalibrations[i] = new VectrinoII.tProbeCellCalibration();
				cellCalibrations[i].read(reader.getInput());
			}
		} else cellCalibrations = null;
		
		
	}
	
	public void write(DataOutput outstream) throws IOException {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// With no cells, cellElemSize and cellsChecksum keep their old values and nothing is
		// appended after the header.
		if (cellCalibrations==null) this.nCells=0;
		else {
			this.cellElemSize = 40; // size of one tProbeCellCalibration record
			DataOutputStream dos = new DataOutputStream(bos);
			for (int i=0;i<cellCalibrations.length;i++)
				cellCalibrations[i].write(dos);
			dos.flush();
			this.nCells = cellCalibrations.length;
			this.cellsChecksum = checksum(bos.toByteArray(), bos.size());
		}
		
		super.write(outstream);
		
		outstream.write(bos.toByteArray());	// the cells, as serialised for the checksum
	}
	
	public void export(Export exp)	{ export("", exp); }

	public void export(String base, Export exp) {
		
		super.export(base,exp);
		
		if (cellCalibrations!=null){
			// Rows follow nCells rather than the array length, so the two must agree; with
			// scaleFactor 4096, a raw entry of 2048 exports as 0.5.
			double calibMatrix[][] = new double[(int) nCells][16];
			for (int i=0; i<this.nCells; i++){
				for (int j=0; j<16; j++)
					calibMatrix[i][j] = (double)cellCalibrations[i].matrix[j]/(double)scaleFactor;
			}
			exp.write(calibMatrix,base+"calibrationMatrix","XYZ Transformation matrix (per cell)","");
		}
		
	}
	
	
	
	
}
