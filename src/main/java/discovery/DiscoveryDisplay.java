/*
 * Extends the inherited discovery logic with an SWT window that shows one push button for each
 * instrument found. setup builds the shell, opens the socket and runs the first search.
 * updateButtons rebuilds every button from the unit list, and a click fetches that unit's IP,
 * admin and function data before it opens a ConfigMenu. ProcessedTabbedMenu applies edits back to
 * the unit and refreshes the tab. The configMenu field holds the one open configuration menu, and
 * each of its close paths clears it.
 */
package discovery;

import java.util.Collections;
import java.util.Iterator;

import menus.TabbedMenu;
import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

public class DiscoveryDisplay extends Discover {
	
	Boolean extendedMenu;
	Shell shell;
	ProcessedTabbedMenu tabMenu;
	
	public void updateButtons() {
	
		// Units without identify data sort first and then get no button. The rest are ordered by
		// name.
		Collections.sort(units, new Unit.identifyNameComparator());
		
		Iterator<Unit> itr = units.iterator();
		Unit el = null;
	
		
		while(itr.hasNext()) {
			el = itr.next();
			
			// Each call first disposes the old button, so calling it repeatedly never stacks
			// duplicate buttons on the shell.
			if(el.button!=null) {
				el.button.dispose();
				el.button = null;
			}
			if(el.identify==null)
				continue;
			el.button = new Button(shell,SWT.PUSH|SWT.WRAP);
			if(el.image!=null)
				el.button.setImage(el.image);
			
			else {
				Image iconImage = UIWidgets.getTransparentImage("NortekLogo.bmp");
		    	if(iconImage!=null)
		    		el.button.setImage(iconImage);
			}
			// For example, name "U1", type "T", bbpName "\"B\"" and serial "9" give "U1 : T B SN:
			// 9". Empty fields and their separators are left out.
			String btext = el.identify.name;
			if(el.identify.instrumentType.length()>0)
				btext += " : "+el.identify.instrumentType;
			if(el.identify.bbpName.length()>0)
				btext += " "+el.identify.bbpName.replace("\"", "");
			if(el.identify.bbpSerialNo.length()>0)
				btext += " SN: "+el.identify.bbpSerialNo;
			el.button.setText(btext);
			
			final Unit ins = el;
			el.button.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					// The three fetches run in order and stop at the first failure, so configure
					// opens only when all three succeed. Otherwise the stored error is shown, or a
					// default text that is also saved in errString.
					if(getIPConfig(ins)&&getAdmin(ins)&&getRemoteFunctions(ins))
						configure(ins);
					else {
						String err = getError();
						if(err==null)
							err = errString="Get configuration failed";
						UIWidgets.displayError(err);
					}
				}
				
				public void widgetSelected(SelectionEvent event) {
					if(getIPConfig(ins)&&getAdmin(ins)&&getRemoteFunctions(ins))
						configure(ins);
					else {
						String err = getError();
						if(err==null)
							err = errString="Get configuration failed";
						UIWidgets.displayError(err);
					}
				}
			});
		}
		if(shell!=null)
			shell.layout(true);
	}

	public void setup(boolean basic,boolean open) {
		
		extendedMenu = !basic;
		
		shell = new Shell();
		RowLayout row = new RowLayout();
        row.wrap = false;    
        row.pack = true;   
        row.type = SWT.VERTICAL;
        shell.setLayout(row);
		shell.setText("Network Instruments");
        shell.setMinimumSize(300, 200);
		
		// Disposing the window by any route clears the shell and runs close, which frees every
		// unit's button and image.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				shell = null;
				close();
			}
		});
		
		// A socket failure is reported, but discovery still runs afterwards.
		if(!setupSocket()) {
			UIWidgets.displayError("Could not set up communications.  Please ensure that this is the only instance running.",
				shell);
		}
		
		discover();
		getPictures();

	    if(units.size()==0) {
			UIWidgets.displayError("No Seacrest networked instruments found",shell);
			// When nothing is found and the window is not meant to stay open, close clears the
			// shell. The later updateButtons then skips its layout, and the open condition below
			// is false.
			if(!open)
				close();
	    }

		updateButtons();			    

	    if(open||units.size()>0) {
	    	shell.pack();
	    	shell.open();
	    }
	}
	@Override
	public void close() {
		
		super.close();
		if(shell!=null&&!shell.isDisposed())
			shell.close();

		if(configMenu!=null) {
			configMenu.close();
			configMenu = null;
		}
		
		if(units!=null) {
			int nunits = units.size();
			// Removes from the front for the count taken first, disposing each button before its
			// unit.
			for(int i=0;i<nunits;i++) {
				if(units.get(0).button!=null) {
					units.get(0).button.dispose();
					units.get(0).button = null;
				}
				
				units.get(0).dispose();
				units.remove(0);
			}
		}
		
		shell = null;
	}
	
	private class ProcessedTabbedMenu extends TabbedMenu {
		@Override
		public int processApply(){
			
			// A result of 1 applies admin settings first, and IP settings only if that succeeded.
			// A null result means success, and any other result is an error text.
			int i = super.processApply();
			
			String res;
			if(i==1) {
				res = setAdmin(configMenu.ins);
				if(res==null)
					res = setIPConfig(configMenu.ins);
			}else
				res = setIPConfig(configMenu.ins);
			
			// A missing reply means the unit may have changed address. It is removed, and the menu
			// is closed so that a fresh search can find it.
			if(res!=null&&res.contains("No response")) {
				UIWidgets.displayError(res+". New search required.\nAllow up to 30 seconds for a new address to be assigned.");
				
				for(int j=0;j<units.size();j++) {
					Unit ins = units.get(j);
				
					if(ins==configMenu.ins) {
						ins.dispose();
						units.remove(j);
						break;
					}
				}
				
				if(configMenu!=null) {
					configMenu.close();
					configMenu = null;
				}
				return i;
			}
			if(res!=null)
				UIWidgets.displayError(res);

			// Searches again with 1000 for this unit, then refreshes whichever tab was applied so
			// that it shows the new values.
			discover(1000,configMenu.ins);
			if(i==1) {
				configMenu.adminTab.set();
			}
			else
				configMenu.ipTab.set();
			
			return i;
		}
		@Override
		public void processOK() {
			super.processOK();
			configMenu = null;
		}
		@Override
		public void processCancel() {
			super.processCancel();
			configMenu = null;
		}
		@Override
		public void close() {		
			super.close();
			configMenu = null;
		}
	}

	ConfigMenu configMenu;
	
	public void closeMenu() {
		
		if(configMenu!=null) {
			configMenu.close();
			configMenu = null;
		}	
	}
	
	/**
	 * Any menu already open is closed first, so only one configuration menu exists at a time. A
	 * new tabbed menu is built for each call.
	 */
	public void configure(Unit ins) {
			
		tabMenu = new ProcessedTabbedMenu();
		
		if(configMenu!=null) {
			configMenu.close();		
			configMenu = null;
		}
		
		configMenu = new ConfigMenu(tabMenu,ins,extendedMenu,this);
		configMenu.open();
		
	}
	
	
}
