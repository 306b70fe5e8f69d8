package alriRex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Colour class wrapping SWT colour settings.
 *
 */
public class Colour implements Cloneable {
	private int colour;
	private Color c;
	
	// Shallow clone.
	@Override
	public Object clone()	    {
		try {
	        return super.clone();
	    } catch (CloneNotSupportedException e) {
	        return null;
	    }
	}
	
	/**
	 * Default constructor; no SWT colour is set.
	 */
	public Colour() {
		colour = 0;
	}
	
	/**
	 * Constructor for existing colour
	 * @param col SWT predefined colour.
	 */
	public Colour( int col ) {
		colour = col;
		c = Display.getDefault().getSystemColor( col);
	}
	/**
	 * Constructor for existing colour
	 * @param c1 SWT colour.
	 */
	public Colour( Color c1 ) {
		c = c1;
	}
	/**
	 * Construct from rgb values
	 * @param r
	 * @param g
	 * @param b
	 */
	public Colour( int r, int g, int b ) {
        RGB rgb = new RGB(r,g,b);
        Display display = Display.getCurrent();
		c = new Color( display, rgb );
	}
	
	/**
	 * Must be disposed to release the SWT colour object.
	 */
	public void dispose() {
		if( c != null )
			c.dispose();
		c = null;
	}
	
	/**
	 * Return integer value of colour
	 * @return int.
	 */
	public int getColour() {
		return colour;
	}
	public void setColour( int i ) {
		colour = i;
	}
	/**
	 * Return colour object.
	 * @return Color
	 */
	public Color getColor() {
		return c;
	}
	
	// Predefined commonly used colours
	 public static final Colour  WHITE     = new  Colour( SWT.COLOR_WHITE );
	 public static final Colour  RED       = new  Colour( 220,0,0 );
	 public static final Colour  BLUE      = new  Colour( 0,0,255 );
	 public static final Colour  GREEN     = new  Colour( SWT.COLOR_GREEN );
	 public static final Colour  YELLOW    = new  Colour( SWT.COLOR_YELLOW );
	 public static final Colour  MAGENTA   = new  Colour( SWT.COLOR_MAGENTA );
	 public static final Colour  DARK_RED  = new  Colour( SWT.COLOR_DARK_RED );
	 public static final Colour  DARK_BLUE = new  Colour( SWT.COLOR_DARK_BLUE );
	 public static final Colour  DARK_GREEN = new  Colour( SWT.COLOR_DARK_GREEN );
	 public static final Colour  DARK_YELLOW = new  Colour( SWT.COLOR_DARK_YELLOW );
	 public static final Colour  DARK_MAGENTA = new  Colour( SWT.COLOR_DARK_MAGENTA );
	 public static final Colour  BLACK = new  Colour( SWT.COLOR_BLACK );
	 public static final Colour  CYAN = new  Colour( SWT.COLOR_CYAN );
	 public static final Colour  DARK_CYAN = new  Colour( SWT.COLOR_DARK_CYAN );

	 // Non SWT predefined colours
	 public static final Colour  GRAY       = new  Colour( 125,125,125 );
	 public static final Colour  DARK_GRAY  = new  Colour( 50,50,50 );
	 public static final Colour  LIGHT_GRAY = new  Colour( 175,175,175);
	 public static final Colour  DARK_WHITE = new  Colour( 200,200,200);
	 public static final Colour  TRANSPARENT= new  Colour( 0,0,0);
}
