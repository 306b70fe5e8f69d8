package alriRex;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;

public class DrawSwtComposite extends DrawSwtGC {
	Composite composite;

	public DrawSwtComposite(Composite comp) {
		display = comp.getDisplay();
		if (comp != null) {
			gc = new GC(comp);
			composite = comp;
		}
		composite.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e){DrawSwtComposite.this.dispose();}});
		init();
		
	}
	@Override
	public void dispose() {
		if (composite != null && !composite.isDisposed() && !disposed)
			super.dispose();
	}

	@Override
	public Rectangle getArea() {
		return composite.getClientArea();
	}

	@Override
	public void updateScreenLimits() {
		// On GTK 3 a GC made on a control draws only inside the area the control had when the GC
		// was made (nothing if it was not yet laid out), so take a new one at each new size.
		if (gc != null && !gc.isDisposed() && !composite.isDisposed()) {
			GC old = gc;
			gc = new GC(composite);
			gc.setFont(old.getFont());
			gc.setForeground(old.getForeground());
			gc.setBackground(old.getBackground());
			old.dispose();
		}
		Rectangle reg = composite.getClientArea();
		if (composite instanceof TabFolder) {
			reg.y += 5;
			reg.height -= 6;
			reg.width--;
		}
		screenLimits.start = new PointInt(reg.x, reg.y);
		screenLimits.end = new PointInt(reg.x + reg.width, reg.y + reg.height);
		updateViewport();
		composite.redraw();
	}

	@Override
	public void fillBoxGradient( int x1, int y1,int x2, int y2) {
		gc.fillGradientRectangle( x1,  y1,  x2-x1,  y2-y1,  true);
	}

}
