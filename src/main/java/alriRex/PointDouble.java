package alriRex;

/**
 * A <code>Point</code> is a class that wraps up an x and a y coordinate
 * that is a double.
 * primitive.
 */
public class PointDouble extends Point {

  /** default constructor */
  public PointDouble() {
    x= 0;
    y= 0;
  }

  /** copy constructor */
  public PointDouble(PointDouble a) {
    x= a.x;
    y= a.y;
  }

  /** constructor given a PointInt--slow and not very efficient */
  public PointDouble(PointInt a) {
    x= a.getXi();
    y= a.getYi();
  }

  public double getXd() {
    return x;
  }
  public void setXd(double x2) {
            x = x2;
          }
  public double getYd() {
    return y;
  }
  public void setYd(double y2) {
    y = y2;
  }

  private double x;
  private double y;

  public PointDouble(double x1, double y1) {
    x = x1;
    y = y1;
  }

  public void set (double x1, double y1) {
    x = x1;
    y = y1;
  }

  public void get(double[] x1, double[] y1) {
    x1[0] = x;
    y1[0] = y;
  }

  /**
   * <code>add(x, y)</code> adds the given components to this
   * <code>PointDouble</code>'s components without creating a new object handle.
   */
  public Point add(double x1, double y1) {
    x += x1;
    y += y1;
    return this;
  }

  /**
   * <code>subtract (x, y)</code> subtracts the given components from this
   * <code>PointDouble</code>'s components without creating a new object handle.
   */
  public Point subtract(double x1, double y1) {
    x -= x1;
    y -= y1;
    return this;
  }

  /**
   * <code>add(a)</code> adds two <code>PointDouble</code>'s components to other
   * components without creating a new object handle.
   */
  public Point add(PointDouble a) {
    x += a.x;
    y += a.y;
    return this;
  }

  /**
   * <code>subtract (a)</code> subtracts two <code>PointDouble</code>'s components from others
   * components without creating a new object handle.
   */
  public Point subtract(PointDouble a) {
    x -= a.x;
    y -= a.y;
    return this;
  }

  /**
   * Returns the point as a formatted string
   */
  public String toString () {
    return new String("(" + x + "," + y + ")");
  }

}
