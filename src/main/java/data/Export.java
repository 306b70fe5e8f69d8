/*
 * Abstract sink for named values, each with units and a description, with one overload per
 * primitive, primitive array, two-dimensional double array and string shape. Subclasses decide the
 * output format, while DataSet and the header descriptors walk their fields and hand each one here
 * under a prefixed name.
 */
package data;

abstract public class Export {
	abstract public void write(byte value, String name, String units, String description);
	abstract public void write(short[] value, String name, String units, String description);
	abstract public void write(byte[] value, String name, String units, String description);
	abstract public void write(short value, String name, String units, String description);
	abstract public void write(int value, String name, String units, String description);
	abstract public void write(int[] value, String name, String units, String description);
	abstract public void write(long value, String name, String units, String description);
	abstract public void write(long[] value, String name, String units, String description);
	abstract public void write(double value, String name, String units, String description);
	abstract public void write(double[] value, String name, String units, String description);
	abstract public void write(double[][] value, String name, String units, String description);
	abstract public void write(float value, String name, String units, String description);
	abstract public void write(float[] value, String name, String units, String description);
	/**
	 * size is the fixed width of the string field, e.g. 128 for the header's fileName.
	 */
	abstract public void write(String value, int size, String name, String units, String description);
	abstract public void write(String value, String name, String units, String description);
}
