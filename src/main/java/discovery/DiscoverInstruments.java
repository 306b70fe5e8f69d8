/*
 * Runs the desktop window for finding networked instruments and acting on them. The constructor
 * builds a DiscoveryDisplay, which opens the shell and runs a first search, and then fits that
 * shell with File, Discover and Help menus. The menu handlers call back into the shared
 * DiscoveryDisplay to search again, clear its unit list or exit. main parses the command-line
 * flag, runs the SWT event loop until the shell is disposed, and then closes the Display.
 */
package discovery;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class DiscoverInstruments {
	DiscoveryDisplay discover;
	Display display;
	Shell shell;

	/**
	 * The basic flag limits the configuration menus, and show keeps the window open even when
	 * nothing is found. The display and shell fields are copied from the DiscoveryDisplay only
	 * after setup has built its shell.
	 */
	public DiscoverInstruments(boolean basic,boolean show) {
		
		discover = new DiscoveryDisplay();
		discover.setup(basic,show);
		
		display = discover.shell.getDisplay();
		shell = discover.shell;
		
		setupShellMenu(shell);
	}
	
	/**
	 * Exits only after the user confirms. The caller learns the outcome from the return value,
	 * which the close-button handler uses to allow or veto the close.
	 */
	private boolean endProgram(final Shell shell,boolean terminate) {
		
		int response = UIWidgets.getResponse("Exiting...  Confirm?",shell);
		// Any response other than 32 is treated as a refusal, and the shell is left open.
		if(response!=32)
			return false;

		// Drains the events already queued before the shell is disposed. Disposing the shell is
		// what ends the loop in main.
		while (!display.isDisposed() && display.readAndDispatch()) {}
		if(!shell.isDisposed())	
			shell.dispose();

		return true;
	}
	
	public void setupShellMenu(final Shell shell) {
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);
		
		shell.setText("Seacrest Instrument Search");
		shell.setLocation(200, 200);
		UIWidgets.setIcon(shell);
	    
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) { // called when X is pressed
				// When the user declines, doit becomes false and SWT keeps the window open. When
				// the user confirms, endProgram has already disposed the shell.
				e.doit = endProgram(shell,true);
	        }
		});
				    
	    MenuItem fileItem = new MenuItem(bar, SWT.CASCADE);
	    fileItem.setText("&File");
	    fileItem.setMenu(createFileMenu(shell));
	    
	    MenuItem discoverItem = new MenuItem(bar, SWT.CASCADE);
	    discoverItem.setText("&Discover");
	    discoverItem.setMenu(createDiscoverMenu(shell));
	    
	    MenuItem helpItem = new MenuItem(bar, SWT.CASCADE);
	    helpItem.setText("&Help");
	    helpItem.setMenu(createHelpMenu(shell));
	}
	
    /**
     * The Search item runs the same sequence for both selection kinds: a fresh discovery, a
     * picture fetch for each unit, and then either an error or a rebuild of the buttons.
     */
    Menu createDiscoverMenu(final Shell shell) {
        Menu bar = shell.getMenuBar();

        Menu menu = new Menu(bar);
	    MenuItem discoverItem = new MenuItem(menu, SWT.PUSH);
	    discoverItem.setText("&Search");
	    discoverItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				discover.discover();
				discover.getPictures();
				if(discover.units.size()==0)
					UIWidgets.displayError("No Seacrest networked instruments found",shell);
				else
					discover.updateButtons();				
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				discover.discover();
				discover.getPictures();
				if(discover.units.size()==0)
					UIWidgets.displayError("No Seacrest networked instruments found",shell);
				else
					discover.updateButtons();
			}
	    });
	    
	    MenuItem item = new MenuItem(menu, SWT.PUSH);
	    item.setText("&Clear");
	    item.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			// Each pass removes index 0, so taking the count first makes the loop run exactly
    			// once for each unit present at the start, even as the list shrinks.
    			int nunits = discover.units.size();
    			for(int i=0;i<nunits;i++) {
    				Unit ins = discover.units.get(0);
    				ins.dispose();
    				discover.units.remove(0);
    			}
			    
    			// After the list is emptied, any open configuration menu is closed, because it
    			// refers to a unit that is now gone.
    			discover.updateAction();
			    discover.closeMenu();
    		}
	    });	    
	    
	    return menu;
    }
    Menu createFileMenu(final Shell shell) {
        Menu bar = shell.getMenuBar();
        Menu menu = new Menu(bar);
	    MenuItem item = new MenuItem(menu, SWT.PUSH);
	    item.setText("E&xit");
	    item.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			endProgram(shell,true);
    		}
	    });
	    return menu;
    }
    
    Menu createHelpMenu(final Shell shell) {
        Menu bar = shell.getMenuBar();
        Menu menu = new Menu(bar);
	    MenuItem item = new MenuItem(menu, SWT.PUSH);
	    item.setText("&About");
	    item.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			AboutMenu aboutMenu =  new AboutMenu();
    			aboutMenu.open();
    		}
	    });
	    return menu;
    }
  
    boolean swUpdates = true; 		// Set if software updates are allowed 
    private class AboutMenu extends UIWidgets.ShellMenu {
    	
    	public AboutMenu() {
    		// Reuses the generic menu shell with its apply button removed. The cancel button
    		// becomes a single OK that closes the dialog.
    		super(true);
    		applyButton.dispose();
    		
    		cancelButton.setText("OK");     		
    		
    		GridLayout layout = new GridLayout ();
    		layout.numColumns = 1;
    		menuComp.setLayout(layout);
    		
    		shell.setText("Seacrest Networked Instrument Discovery");
    		
    		Image img = UIWidgets.getTransparentImage("discover.png");
    		if(img!=null) {
    			Label vecImage = new Label(menuComp,SWT.NONE);
    			vecImage.setImage(img);
    		}
    		
    		String classpath = System.getProperty("java.class.path");
    		
    		Label appInfo = new Label(menuComp,SWT.NONE);
    		appInfo.setText("Seacrest Instrument Discovery");
    		
    		Label version = new Label(menuComp,SWT.NONE);

    		Label buildDate = new Label(menuComp,SWT.NONE);
    	
    		Label copyright = new Label(menuComp,SWT.NONE);
    		copyright.setText("Copyright "+Character.toString((char)0xa9)+" Seacrest Marine \nInstruments Ltd.  All Rights Reserved.");
    		
    		Manifest manifest = null;
			// Reads the manifest from the jar named by the class path. If the class path is not a
			// single readable jar, the constructor returns early and the version and build-date
			// labels stay empty.
			try (JarFile jf = new JarFile(classpath)) {
				manifest = jf.getManifest();
			} catch (IOException e1) {
				return;
			}

    		// The resource lookup only checks that a manifest is present. The stream is closed
    		// straight away, and the values come from the jar manifest read above.
    		InputStream stream = DiscoverInstruments.class.getResourceAsStream("/META-INF/MANIFEST.MF");
            if (stream == null) {
            	return;
            }
            try { stream.close(); } catch (IOException e2) { }
            
            Attributes attributes = manifest.getMainAttributes();
            String svnRevision = attributes.getValue("SVN-Revision");
            String impBuildDate = attributes.getValue("Build-Date");
            String impVersion = attributes.getValue("Implementation-Version");
            // For example, version "2.1" with revision "45" gives "Version  2.1 (Revision: 45)".
            // Without a version attribute the label starts with "..." instead.
            String versionString;
            if(impVersion!=null)
            	versionString = new String("Version  "+impVersion);
            else
            	versionString = "...";
            if(svnRevision!=null)
            	versionString += " (Revision: "+svnRevision+")";
            version.setText(versionString);
            
            if(impBuildDate!=null)
            	buildDate.setText("Build Date  "+impBuildDate);
            else
            	buildDate.setText("...");
            
            version.pack();
    	}
    	
    	/**
    	 * Closing the shell is the only thing the OK button does, because there is nothing to
    	 * apply.
    	 */
    	@Override
    	public void cancel() {  		
    		
    		shell.close();
       	}

    	@Override
		public boolean changed() {
			return false;
		}
    	
    };

	/**
	 * Runs after the event loop in main has ended. The field is set to null so that later calls
	 * see that the Display has been closed.
	 */
	public void close() {
		display.close();
		display = null;
	}
	
	public static void main (String[] args) {

		int i;
		// The "-xadmin" argument turns on the extended admin menus, which DiscoveryDisplay stores
		// as the inverse of basic.
		boolean basic = true;		
		for(i=0;i<args.length;i++) {
			if(args[i].equals("-xadmin"))		// Allow extended admin
				basic = false;
		}
		
		
		DiscoverInstruments disc = new DiscoverInstruments(basic,true);
		UIWidgets.setIconLocation("/images/discover.png");
		UIWidgets.setIcon(disc.shell);
		
		// The null check covers the case where DiscoveryDisplay has cleared its shell reference
		// during close.
		while (disc.shell!=null && !disc.shell.isDisposed()) {
			if (!disc.display.readAndDispatch())
				disc.display.sleep();
		}
		disc.close();
	}
}
