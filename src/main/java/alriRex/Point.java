package alriRex;

/**
 * Container class for any kind of point, may be used polymorphously
 */
public class Point implements Cloneable {

  public Object clone() {
    try {
      Point point = (Point) super.clone();
      return point;
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * Integer coordinate accessors; overridden by <code>PointInt</code>
   */
  public int getXi() {
    return 0;
  }
  public int getYi() {
    return 0;
  }

  public void setXi() {
  }
  public void setYi() {
  }

  /**
   * Double coordinate accessors; overridden by <code>PointDouble</code>
   */
  public double getXd() {
    return 0;
  }
  public double getYd() {
    return 0;
  }

  public void setXd() {
  }
  public void setYd() {
  }

  public String toString() {
    return new String("()");
  }

}
