package alriRex;

/**
 * A <code>Point</code> is a class that wraps up an x and a y coordinate
 * primitive.
 */
public class PointInt extends Point {

  /** An integer value for x */
  private int x;
  /** An integer value for y */
  private int y;

  /** default constructor */
  public PointInt() {
    x= 0;
    y= 0;
  }

  /** copy constructor */
  public PointInt(PointInt a) {
    x= a.x;
    y= a.y;
  }

  public PointInt(int x1, int y1) {
    x = x1;
    y = y1;
  }

  public void set(int x1, int y1) {
    x = x1;
    y = y1;
  }

  public int getXi() {
    return x;
  }
  public void setXi(int x2) {
          x = x2;
        }
  public int getYi() {
    return y;
  }
  public void setYi(int y2) { 
    y = y2;
  }

  /**
   * <code>add(x, y)</code> adds two <code>PointInt</code>'s components to other
   * components without creating a new object handle.
   */
  public PointInt add(int x1, int y1) {
    x += x1;
    y += y1;
    return this;
  }

  /**
   * <code>subtract (x, y)</code> subtracts two <code>PointInt</code>'s components from others
   * components without creating a new object handle.
   */
  public PointInt subtract(int x1, int y1) {
    x -= x1;
    y -= y1;
    return this;
  }

  /**
   * <code>add(a)</code> adds two <code>PointInt</code>'s components to other
   * components without creating a new object handle.
   */
  public PointInt add(PointInt a) {
    x += a.x;
    y += a.y;
    return this;
  }

  /**
   * <code>subtract (a)</code> subtracts two <code>PointInt</code>'s components from others
   * components without creating a new object handle.
   */
  public PointInt subtract(PointInt a) {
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
