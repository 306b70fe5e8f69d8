/*
 * Implements Export by printing each exported value to standard output. Scalars and strings print
 * on one fixed-width line: the name padded to 32 columns, the value right-aligned in 12, the units
 * in 5, then the comment. Arrays print a heading of name, units in parentheses and comment, then
 * an indented line of elements. A two-dimensional array prints one indented line per row.
 */
package vallaLix;

import data.Export;

public class ExportConsole extends Export{

	@Override
	public void write(byte value, String name, String units, String comment) 
	{System.out.format("%-32s %12d %-5s    %s",name,value,units,comment);		
		System.out.println();
	}

	@Override
	public void write(short[] data, String name, String units, String comment) 
	{if(units==null) units="";
	 else if(units.length()>0) units = "("+units+")";
	 System.out.println(name+" "+units+"   "+comment);
	 System.out.print("        ");
	 // Each element is preceded by two spaces, after the 8-space indent.
	 for(int i=0; i<data.length; i++)
		System.out.print("  "+data[i]);
	 System.out.println();
	}

	@Override
	public void write(byte[] data, String name, String units, String comment) 
	{if(units==null) units="";
	 else if(units.length()>0) units = "("+units+")";
	 System.out.println(name+" "+units+"    "+comment);
	 System.out.print("        ");
	 for(int i=0; i<data.length; i++)
		System.out.print("  "+data[i]);
	 System.out.println();
	}

	@Override
	public void write(short value, String name, String units, String comment) 
	{System.out.format("%-32s %12d %-5s    %s",name,value,units,comment);		
		System.out.println();
	}

	@Override
	public void write(int value, String name, String units, String comment) 
	{System.out.format("%-32s %12d %-5s    %s",name,value,units,comment);		
		System.out.println();
	}

	@Override
	public void write(int[] data, String name, String units, String comment) 
	{if(units==null) units="";
	 else if(units.length()>0) units = "("+units+")";
	 System.out.println(name+" "+units+"   "+comment);
	 System.out.print("        ");
	 for(int i=0; i<data.length; i++)
		System.out.print("  "+data[i]);
	 System.out.println();
	}

	@Override
	public void write(long value, String name, String units, String comment) 
	{System.out.format("%-32s %12d %-5s    %s",name,value,units,comment);		
		System.out.println();
	}

	@Override
	public void write(long[] data, String name, String units, String comment) 
	{if(units==null) units="";
	 else if(units.length()>0) units = "("+units+")";
	 System.out.println(name+" "+units+"    "+comment);
	 System.out.print("        ");
	 for(int i=0; i<data.length; i++)
		System.out.print("  "+data[i]);
	 System.out.println();
	}

	@Override
	public void write(double value, String name, String units, String comment) 
	{System.out.format("%-32s %12f %-5s    %s",name,value,units,comment);		
		System.out.println();
	}

	@Override
	public void write(double[] data, String name, String units, String comment) 
	{if(units==null) units="";
	 else if(units.length()>0) units = "("+units+")";
	 System.out.println(name+" "+units+" "+"   "+comment);
	 System.out.print("        ");
	 for(int i=0; i<data.length; i++)
		System.out.print("  "+data[i]);
	 System.out.println();
	}

	@Override
	public void write(double[][] data, String name, String units, String comment) 
	{if(units==null) units="";
	 else if(units.length()>0) units = "("+units+")";
	 System.out.println(name+" "+units+"    "+comment);
	 // Each row gets its own indented line, and an extra blank line ends the whole matrix.
	 for(int i=0; i<data.length; i++)
	 {System.out.print("        ");
	  for(int j=0; j<data[i].length; j++)
		System.out.print("  "+data[i][j]);
	  System.out.println();
	 }
	 System.out.println();
	}

	@Override
	public void write(float value, String name, String units, String comment) 
	{System.out.format("%-32s %12f %-5s    %s",name,value,units,comment);		
		System.out.println();
	}

	@Override
	public void write(float[] data, String name, String units, String comment) {
		if(units==null) units="";
		 else if(units.length()>0) units = "("+units+")";
		 System.out.println(name+" "+units+"    "+comment);
		 System.out.print("        ");
		 for(int i=0; i<data.length; i++)
			System.out.print("  "+data[i]);
		 System.out.println();
		}

	@Override
	public void write(String s, int nchars, String name, String units, String comment) 
	{System.out.format("%-32s %12s %-5s    %s",name,s,units,comment);		
		System.out.println();
	}
	
	@Override
	public void write(String s, String name, String units, String comment) 
	{System.out.format("%-32s %12s %-5s    %s",name,s,units,comment);		
		System.out.println();
	}

}
