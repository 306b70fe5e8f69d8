package alriRex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * Class to draw in offscreen through Draw Primitives, and then draw this image in the viewport of other Graphics Primitives object
    usage:
    
new DrawDoubleBufferedViewport of the Draw you want to queue only viewport to.
drawDoubleBufferedViewport moves following drawing inside the object to offscreen primitive. 
Call flush method of DrawDoubleBufferedViewport to draw from offscreen to the primitive object
 */
public class DrawDoubleBufferedViewport {
	Image backgroundImage;
	Image fullImage;
	Draw draw;    
	DrawSwtImage drawSWTImage;
	Extent viewport;
	boolean disposed;
	
	/**
	 * Create buffered Viewport. This object usually assigned to
	 * a variable in a viewport.
	 * @param draw Viewport to operate with 
	 */
	public void allocNew(Draw draw){
		backgroundImage=(Image)draw.copyViewport();
		if (backgroundImage==null) {
			viewport=null;
			fullImage=null;
			drawSWTImage=null;
			return;
		}
		viewport =draw.getNormalizedViewport();
		fullImage= new Image(backgroundImage.getDevice(),backgroundImage,SWT.IMAGE_COPY);
		this.draw =draw;
		drawSWTImage=new DrawSwtImage(fullImage);
		drawSWTImage.setViewport(0,0,1,1);
		disposed=false;
    }
	/**
	 * Create buffered Viewport. This object usually assigned to
	 * a variable in a viewport.
	 * @param draw Viewport to operate with 
	 */
	public DrawDoubleBufferedViewport(Draw draw){
		allocNew(  draw );
	}
	/**
	 * Release all resources. Should be called when draw storing his object
	 * is disposed. 
	 */
	public void dispose() {
		if(drawSWTImage!=null && !drawSWTImage.disposed) {
			drawSWTImage.dispose();
			drawSWTImage=null;
			fullImage=null;
		}
    	if(backgroundImage!=null && !backgroundImage.isDisposed()) {
    		backgroundImage.dispose();
    		backgroundImage=null;
    	}
    	disposed=true;
    }
    public boolean isDisposed() {
    	return disposed;
    }
	public void drawBackground() {
    	if(!disposed && backgroundImage!=null)
    		drawSWTImage.drawViewport(backgroundImage);
    }
    public Draw getDraw() {
    	return drawSWTImage;
    }
	/**
	 * Draw previously buffered graphics objects in the viewport.
	 */
	public void flush() {
		if(disposed || draw==null) return;
		draw.setViewport(viewport);
		if(fullImage!=null) draw.drawViewport(fullImage);
	}
}
