package alriRex;

/**
 * <code>Extent</code> just wraps around two coordinates 
 * (start and end).
 */
public class Extent implements Cloneable {
	
  /** <code>Point</code> value of first position */
  public Point start;
  /** <code>Point</code> value of second position */
  public Point end;

  /** 
   * Extents clone method. 
   * Shallow clone: start and end are shared with the original. 
   */
  public Object clone(){
    try{
      Extent extent = (Extent) super.clone();
      return extent;
    } catch (CloneNotSupportedException e){
      return null;
    }
  }

  /**
   * Empty constructor (will create the start and end points)
   */
  public Extent() {
    start = new Point();
    end = new Point();
  }

  public Extent(Extent a) {
    start = (Point)a.start.clone();
    end = (Point)a.end.clone();
  }

  /** Constructor with integer coordinates */
  public Extent(int x, int y, int x1, int y1) {
    start = new PointInt(x, y);
    end = new PointInt(x1, y1);
  }

  /** Constructor with double coordinates */
  public Extent (double x, double y, double x1, double y1) {
    start = new PointDouble (x, y);
    end = new PointDouble (x1, y1);
  }

  /** Constructor with points */
  public Extent(Point s, Point e) {
    start = s;
    end = e;
  }
	
  /** Sets double coordinates; start and end must be <code>PointDouble</code>s */
  public void set(double x, double y, double x1, double y1) {
    ((PointDouble) this.start).set(x, y);
    ((PointDouble) this.end).set(x1, y1);
  }

  /** Returns the width for the extent. */
  public int getWidthI() { return end.getXi() - start.getXi(); }
  
  /** Returns the height for the extent. */
  public int getHeightI() { return end.getYi() - start.getYi(); }      

  /** Method for getting end */
  public Point getEnd() { return end; }
  /** Method for getting start */
  public Point getStart() { return start; }

  /** Method for setting end */
  public void setEnd(Point pt) { end = pt; }
  /** Method for setting start */
  public void setStart(Point pt) { start = pt; }

  /** Method for setting start and end */
  public void set(Point st, Point en){
    start = (Point) st.clone();
    end = (Point) en.clone();
  }

  public boolean contains(int x, int y){
    int xmin, xmax, ymin, ymax;
    if (start instanceof PointInt) {
      if (start.getXi() < end.getXi()) {
        xmin = start.getXi();
        xmax = end.getXi();
      } else {
        xmin = end.getXi();
        xmax = start.getXi();
      }
      if (start.getYi() < end.getYi()) {
        ymin = start.getYi();
        ymax = end.getYi();
      } else {
        ymin = end.getYi();
        ymax = start.getYi();
      }
      if ((xmin < x) && (xmax > x) && (ymin<y) && (ymax>y)) return true;
      else return false;
     } else { // for double case
      return false;
    }
  }

  public String toString(){
        return new String(start.toString()+"-"+end.toString());
  }



}
