package alriRex;

/**
 * <code>HairCursor</code> implements a hair shape cursor on the
 * screen.
 *
 * Routines for hair cursers are not in use !
 */
public class HairCursor {

  /** Current position of the cursor */
  PointInt pos = new PointInt(0, 0);

  /** An <code>int</code> variable for X Length */
  int XLength = 10;

  /** An <code>int</code> variable for Y Length*/
  int YLength = 10;

  /** Colour of the cursor */
  Colour Colour_2 = new Colour();

  /** An <code>boolean</code> variable for active status */
  boolean active;

  /** Constructor HairCursor(). */
  HairCursor() {
    Colour_2 = Colour.WHITE;
    active = false;
  }

  /** Returns <code>Point</code> value of current position */
  public Point getPosition() { 
    return pos; 
  }

  /**
   * SetPosition() method.  *
   * @param a is the <code>PointInt</code> new position of the cursor.  */
  public void setPosition(PointInt a) { 
    pos = a; 
  }

  /** Returns <code>boolean</code> value for active */
  public boolean IsOn() { 
    return active; 
  }
}
