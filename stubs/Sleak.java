/*
 * A stand-in for SWT's Sleak leak monitor (an SWT tools example no registry serves), not the real
 * thing: open() shows a window listing the objects the tracked Display holds
 * (Display.getDeviceData().objects, so the Display must be made with DeviceData.tracking set),
 * with a Refresh button.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class Sleak {
	Display display;
	Shell shell;
	List list;

	public void open() {
		display = Display.getCurrent();
		shell = new Shell(display);
		shell.setLayout(new GridLayout());
		list = new List(shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		list.setLayoutData(new GridData(GridData.FILL_BOTH));
		Button refresh = new Button(shell, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				refresh();
			}
		});
		refresh();
		shell.setSize(400, 400);
		shell.open();
	}

	void refresh() {
		DeviceData info = display.getDeviceData();
		list.removeAll();
		for (Object o : info.objects)
			list.add(o.toString());
		shell.setText("Sleak: " + info.objects.length + " objects");
	}
}
