import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Selection listener for the read serial attach menu; both handlers do nothing.
 */
class AcquisitionSystemReadSerialAttachMenuClosure implements SelectionListener  {

	final AcquisitionSystem.ReadSerialAttachMenu menu;
	/**
	 * Initialize the listener
	 * @param menu Menu class to use
	 */
	AcquisitionSystemReadSerialAttachMenuClosure(AcquisitionSystem.ReadSerialAttachMenu menu) {
		this.menu = menu;
	}
	
	public void widgetDefaultSelected(SelectionEvent arg0) {
	}

	public void widgetSelected(SelectionEvent arg0) {
	}
	
	
}
