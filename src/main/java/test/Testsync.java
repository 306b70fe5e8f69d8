/*
 * Runs an SWT window while a background thread, every 50 ms, asks the UI thread to print messages
 * through syncExec, until the display is disposed. Each syncExec call blocks the worker until the
 * event loop in main dispatches it, so the loop must keep running for the worker to progress.
 */
package test;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Testsync {
	Display display;

	public class Syncer extends Thread
	{
		public void run()
		{
			count = 0;
			while(!display.isDisposed())
			{
		        // The display can be disposed between the loop test and this call, so each
		        // syncExec is checked again.
		        if(!display.isDisposed())
		        {
			        display.syncExec(new Runnable(){
		        	public void run(){ System.out.println("execed "); }
			        });
		        }
		        if(!display.isDisposed())
		        {
		        		        	display.syncExec(new Runnable(){
			        	public void run(){ System.out.println("execed "+ count++); }
			        });
		        }
		        try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
	    }
	}

	Syncer syncer = new Syncer();
	int count;

	public Testsync()
	{
         display = new Display();
	}

	public static void main(String[] args) {
		Testsync testsync = new Testsync();
		Shell shell = new Shell(testsync.display);
	    testsync.syncer.start();
		shell.setSize(500,500);
		shell.open();
		while(!shell.isDisposed()){
			if(!testsync.display.readAndDispatch())
			{
				testsync.display.sleep();
			}
		}
		// Disposing the display ends the worker's loop at its next check.
		testsync.display.dispose();

	}

}
