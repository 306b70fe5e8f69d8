package alriRex;

/**
 * <code>WinScale</code> defines the scale factor used in converting
 * from the user's world coordinate system into the device coordinate
 * system.
 */

public class WinScale {
  /** A <code>double</code> slope*/
  double slope;
  /** A <code>double</code> intercept*/
  double intercept;

  /** Constructor WinScale() */
  public WinScale() {
    slope = 1;
    intercept = 0;
  }

  /**
   * Constructor WinScale() with values for slope and intercept
   * @param s is the slope
   * @param i is the intercept
   */ 
  public WinScale(double s, double i) {
    slope = s;
    intercept = i;
  }

  /**
   * set() method
   * @param s is the slope
   * @param i is the intercept
   */
  public void set(double s, double i) {
    slope = s;
    intercept = i;
  }

  /** convert() method */
  public int convert(double val) {
    return (int) (slope*val + intercept + 0.5);
  }

  /** convert() method*/
  public float convert(int val) {
    return (float) ((val - intercept)/slope);
  }
  /**
   * scale() method
   * @param x is the input <code>intercept</code>.
   */
  public int scale(double x) {
    return (int) (x*slope + 0.5);
  }

}
