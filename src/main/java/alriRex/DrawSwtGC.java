package alriRex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * JWT : An implementation of the <code>Draw</code> class for SWT
 * with String fonts and other enhacments. 
 */
public abstract class DrawSwtGC extends Draw {

  /** The GC that is used for drawing */
  public GC gc;
  
  /** 
   * Check if GC is disposed 
   */
  protected boolean disposed;

  /** 
   * Reference to the Display
   */
  protected Display display;
  
  /**
   * Default Font Type is TimesNewRoman
   */
  String defaultFont = "TimesNewRoman";
  
  /** Default Font Size */
  int defaultFontSize = 9;

  /** Set Active Font */
  protected Font font;
  
  /** Array for all Fonts that are used in the applet */
  Font[] fonts = new Font[20];
  
  /**
   * Sets up the default font, the viewport, the window and the colours
   * on the current GC.
   */
  protected void init() {
    // clear all Font references
    for (int i = 0; i < fonts.length; i++) fonts[i] = null;
    // get the current display
    if (display==null) display = Display.getDefault();

    // create Medium Font
    font = new Font(display, defaultFont, defaultFontSize, SWT.BOLD);
    fonts[9] = font;
    gc.setFont(font);

    updateScreenLimits();
    setViewport(0.0, 0.0, 1.0, 1.0);
    setWindow(0.0, 0.0, 100.0, 100.0);
    rawSetColour(Colour.BLACK);
    setBackground(Colour.WHITE);

    disposed = false;
  }
  
  
  /**
   * Sets the FontSize
   * check if necessary to recreate the font
   */
  public void setFontSize(int size) {
    if (size>=fonts.length) return;
    if (fonts[size]==null)
      fonts[size] = new Font(display, defaultFont, size, SWT.BOLD);
    gc.setFont(fonts[size]);
  }

  /**
   * Reset the default Font
   * used to draw Axes
   */  
  public void setDefaultFont() {
    gc.setFont(font);
  }
  
  /**
   * Stub for closing graphics window in applications
   */
  public void closeGraphics() {
    dispose();
  }

  /**
   * Retrun the Minimum Pixel Change.
   * <code>Point</code> coordinate consists of one
   * pixel resolution in the horizontal direction and
   * one pixel resolution in the vertical direction.
   */
  public PointInt getMinPixelChange() {
    PointInt p = new PointInt(1, 1);
    return p;
  }
	
  /**
   * Dispose the <code>GC</code> and all underlying
   * system objects
   * @see org.eclipse.swt.graphics.GC
   */
  public void dispose() {
    if (font!=null && !font.isDisposed()) { 
      font.dispose();
      font = null;
    }
    for (int i = 0; i < fonts.length; i++) {
      if (fonts[i]!=null && !fonts[i].isDisposed()) fonts[i].dispose();
      fonts[i] = null;
    }
    if (gc!=null && !gc.isDisposed()) { 
      gc.dispose(); 
      gc = null;
    }
    disposed = true;
  }

  /**
   * Draw an empty box (only the border).
   */
  public void rawDrawBoxEmpty(int x1, int y1, int x2, int y2) {
    gc.drawRectangle(x1, y1, x2 - x1, y2 - y1);
  }

  /**
   * Draw a solid box (fill box with colour).
   */
  public void rawDrawBoxSolid(int x1, int y1, int x2, int y2) {
    gc.fillRectangle(x1, y1, x2 - x1, y2 - y1);
  }

  /** Draws EmptyEllipse */
  public void rawDrawEllipse(int x, int y, int a, int b) {
    gc.drawOval(x - a/2, y - b/2, a, b);  // x,y is the center !
  }

  /** Draw a line. */
  public void rawDrawLine(int x1, int y1, int x2, int y2) {
    gc.drawLine(x1, y1, x2, y2);
  }

  /**
   * Draw a polyline.
   *
   * @param points Array containing the x and y coordinates of each point
   * alternatively
   * <code>{xStart,yStart,xE1,yE1, ... ,xEn,yEn}</code>.
   */
  public void rawDrawPolyline(int[] points) {
    gc.drawPolyline(points);
  }

  /**
   * Draw a String (Text). 
   * For non-horizontal text the string is drawn on an Image,
   * the image data is rotated by 90 degrees and the rotated
   * image is then drawn to the GC.
   * This solution is very <b>slow</b>, thus it is not 
   * recommended. This draw routine does NOT support Tabs.
   */  
  public void rawDrawText(String c, int x, int y) {
    // check if HORIZONTAL Text
    if (textDirection != Draw.TextDirectionC.HORIZONTAL) {
      // do nothing if String is empty
      if (c.length()==0) return;
      org.eclipse.swt.graphics.Point p = gc.textExtent(c);

      int xs = p.x;     
      int ys = p.y;
      if (xs<=0 || ys<=0) return;
      
      Image image = new Image(display, xs, ys);
      GC gct = new GC(image);
      // set Font and Colors
      gct.setFont(gc.getFont());
      gct.setBackground(gc.getBackground());
      gct.setForeground(gc.getForeground());
      // Draw String transparent ?
      if (transparentBackground) gct.drawText(c,0,0,true);
      else gct.drawText(c, 0, 0);

      // get Image Data
      ImageData im1 = image.getImageData();
      // rotate Image Data -> swap width and height
      ImageData im2 = new ImageData(ys, xs, im1.depth, im1.palette);
      for (int x1 = 0; x1 < xs; x1++) 
	for (int y1 = 0; y1 < ys; y1++) {
	  int p1 = im1.getPixel(x1, y1);
	  im2.setPixel(y1, xs-1 - x1, p1);
        }
     
      // new Image with rotated Image Data
      Image image3 = new Image(display, im2);
      // Image and gct is no longer needed
      gct.dispose();
      image.dispose();
	  	    
      // set Text Alignment
      if (horizontalText==Draw.TextJustC.CENTER) x -= (p.y/2);
      else if (horizontalText==Draw.TextJustC.LEFT) x -= p.y;
      if (verticalText==Draw.TextJustC.BOTTOM) y -= p.x;
      else if (verticalText==Draw.TextJustC.MIDDLE) y -= (p.x/2);
      
      gc.drawImage(image3, x, y);
      // dispose Image
      image3.dispose();
      return;
    }

    // get text Size
    org.eclipse.swt.graphics.Point p = gc.textExtent(c);

    // set Text Alignment
    if (horizontalText==Draw.TextJustC.CENTER) x -= (p.x/2);
    else if (horizontalText==Draw.TextJustC.LEFT) x -= p.x;
      
    if (verticalText==Draw.TextJustC.BOTTOM) y -= p.y;
    else if (verticalText==Draw.TextJustC.MIDDLE) y -= (p.y/2);

    if (transparentBackground) gc.drawText(c,x,y,true);
    else gc.drawText(c, x, y, 0);
  }

  /**
   * Force contents of the current window to be written to the screen.
   * This method may do nothing on some graphics devices since they may 
   * update the screen in direct response to every command.
   */
  public void flush() {
    // Nothing to do here for SWT.
  }

  /**
   * Assign value to a pixel.
   */
  public void setPixel(int x, int y) {
    gc.drawPoint(x, y);
  }

  /**
   * This function returns the width and height of 
   * the specified string.
   */
  public PointInt getTextSize(String st) {
    org.eclipse.swt.graphics.Point p = gc.textExtent(st);
    return new PointInt(p.x, p.y);
  }



  // *********************************************************************
  //                    Methods for the colour manager.
  // *********************************************************************

  
  private Color background;
  private boolean transparentBackground = false;
  private Color foreground;
  private Draw.TextDirectionC textDirection;
  
  /** 
   * Set the current background colour in the GC.
   * This sets the variable "background" of the GC too.
   * This is the background colour used to clear
   * the window with.
   */
  public void setBackground(Colour colour) {
    if (colour == Colour.TRANSPARENT) { 
	transparentBackground=true;
    }
    else {
      transparentBackground=false;
      background = colour.getColor();
      gc.setBackground(background);
    }
  }
  
  public void setBackground(int colour) {
    background = display.getSystemColor(colour);
    gc.setBackground(background);
  }

  public void setBackground(Color color) {
    background = color;
    gc.setBackground(color);
  }


  public Colour getBackground() {
    return new Colour(background);
  }

  public void rawSetColour(Colour colour) {
    foreground = colour.getColor();
    gc.setForeground(foreground);
  }

  public void rawSetColour(int swtColor) {
    foreground = display.getSystemColor(swtColor);
    gc.setForeground(foreground);
  }

  // *********************************************************************
  //                      Methods from the line manager
  // *********************************************************************

  /**
   * Set the current line Type.
   */
  public void setLineType(short line_type) {
    switch(line_type) {
    case 1:
      gc.setLineStyle(SWT.LINE_SOLID);
      break;
    }    	
    gc.setLineStyle(line_type); 
  }

  /**
   * Sets the line width;
   */
  public void setLineWidth(int width) {
    gc.setLineWidth(width);
  }
  
  /**
   * Set the write mode of the GC (XOR or normal).
   */
  public void setWriteMode(Draw.WriteModeC action) {
    if (action == Draw.WriteModeC.XOR) {
      gc.setXORMode(true);
    }
    else {
      gc.setXORMode(false);
    }
  }

  /**
   * Gets the area of the GC canvas that
   * common performs the drawing.
   */
  public abstract org.eclipse.swt.graphics.Rectangle getArea();
  
  /**
   * Turn clipping off for this Draw object.
   */
  public void rawTurnClippingOff() {
    // A Rectangle internal to the system
    // maybe we should have it as a field ??
    org.eclipse.swt.graphics.Rectangle r = getArea();
    gc.setClipping(r); // this method needs an SWT Rectangle
  }

  /** Turn clipping on, and set new clip window. */
  public void rawTurnClippingOn(int x1, int y1, int x2, int y2) {
    gc.setClipping(x1, y1, (x2-x1), (y2-y1));
  }

  /**
   * Update all coordinates with help of the graphics primitive.
   * Abstract method implemented by extending class.
   */
  public abstract void updateScreenLimits();
  
  /** Set the current drawing colour with colour number = colour,
   * where colour is an SWT colour. */
  public void setColour(int colour) {
    foreground = display.getSystemColor(colour);
    gc.setForeground(foreground);
  }

  /** Set the current drawing colour directly */
  public void setColour(Color color) {
    foreground = color;
    gc.setForeground(color);	
  }

  
  /** Set the current drawing colour directly. */
  public void setColour(Colour color) {
    foreground = color.getColor();
    gc.setForeground(foreground);	
  }

  
  /** Set line type. */
  public void setLineType(int line_type) {
    gc.setLineStyle(line_type);
  }

  /**
   * Set the direction (and size) for drawing text. If the text direction
   * is horizontal, the height & width have no effect. By convention height is
   * the size for drawing text towards the top of the screen and width
   * towards the right hand side. Thus, x is to the right and y is down the screen.
   */
  public void setText(int height, int width, Draw.TextDirectionC direction) {
    textDirection = direction;
  }

  // ******************************************************************************
  //                           Graphics functions for zooming & panning
  // ******************************************************************************    

  /** 
   * Copies the area of the current viewport into a new Image.
   * Returns null if the viewport has zero width or height.
   */
  public Object copyViewport() {
    int x1, y1, y2, x2;
    x1 = view.getStart().getXi();
    x2 = view.getEnd().getXi();
    y1 = view.getStart().getYi();
    y2 = view.getEnd().getYi();
    
    Image image = null;
    if ((x2-x1) == 0 || (y2-y1) == 0) return null;
    image = new Image(display, (x2-x1), (y2-y1));
    gc.copyArea(image, x1, y1);
    return image;
  }  

  /** 
   * Draw the specified Object (Image) to the Viewport,
   * at the upper left corner of the viewport.
   */
  public void drawViewport(Object obj) { 
    Image image = (Image) obj;
    int x1, y1;
    x1 = view.getStart().getXi(); 
    y1 = view.getStart().getYi();

    gc.drawImage(image, x1, y1);
  }
}
