package alriRex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * JWT : An implementation of the <code>Draw</code> class for SWT
 * with String fonts and other enhacments. 
 * Draws on an SWT Image.
 */
public class DrawSwtImage extends DrawSwtGC {

  /** The image that is used for drawing */
  private Image image;

  public DrawSwtImage(Image im) {
    if (im != null) {
      gc = new GC(im);
      image = im;
    }
    display = Display.getCurrent();

    init();
  }

  /////////////////////////////////////////////////////////
  // drawable methods
  /////////////////////////////////////////////////////////

  public void setImage(Image im) {
    if (gc!=null) gc.dispose();
    image = im;
    if (font != null && font != fonts[9] && !font.isDisposed()) font.dispose();
    font = new Font(display, "Terminal", 14, SWT.NORMAL);
    gc = new GC(image);
    gc.setFont(font);
    updateScreenLimits();
  }
  
  /**
   * Return the wrapped GC object.
   */
  public GC getGC() {
    return gc;
  }

  /**
   * Dispose the <code>GC</code> and all underlying
   * system objects
   * @see org.eclipse.swt.graphics.GC
   */
  public void dispose() {
    if (image!=null && !image.isDisposed() && !disposed) {
      super.dispose();
      image.dispose();
    }
  }
	
  /**
   * Gets the area of the image canvas that
   * common performs the drawing.
   */
  public org.eclipse.swt.graphics.Rectangle getArea() {
    // A Rectangle internal to the system
    // maybe we should have it as a field ??
    org.eclipse.swt.graphics.Rectangle r = image.getBounds();
    return r;
  }

  /**
   * Update all coordinates with help of the graphics primitive.
   */
  public void updateScreenLimits() {
    org.eclipse.swt.graphics.Rectangle reg = image.getBounds();
    screenLimits.start = new PointInt(reg.x, reg.y);
    screenLimits.end = new PointInt(reg.x + reg.width, reg.y + reg.height);
    updateViewport();
  }

  public void fillBoxGradient(int x1, int y1, int x2, int y2) {
    // A Rectangle internal to the system
    // maybe we should have it as a field ??
    org.eclipse.swt.graphics.Rectangle rect = new org.eclipse.swt.graphics.Rectangle(x1, y1,
                                   x2 - x1, y2 - y1);
    gc.fillGradientRectangle(rect.x,rect.y, rect.width, rect.height, false);
  
  }

  
}
