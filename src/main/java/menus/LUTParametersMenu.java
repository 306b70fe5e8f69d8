/*
 * Dialog that edits colour lookup limits held in DataImage.LUTParameters, grouped by parameter
 * name: each distinct name gets one box with an override flag, a minimum and a maximum. Values are
 * shown in display units (stored value times unitsMult) and apply divides them back, writing to
 * every entry with that name. Editing either limit ticks the override box.
 */
package menus;

import image.DataImage;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;

/**
 * Menu to control the parameters used for the colour lookup table
 * 
 */

public class LUTParametersMenu extends UIWidgets.ShellMenu {

	/**
	 * These arrays are indexed by position in namesList, not in eParams.
	 */
	UIWidgets.LabelledReal[] dataMin;
	UIWidgets.LabelledReal[] dataMax;
	UIWidgets.LabelledBoolean[] overrideLimits;
	DataImage.LUTParameters lutParameters;
	
	ArrayList<String> namesList;

	/**
	 * Constructor.
	 * @param modal
	 * @param lutp
	 */
	public LUTParametersMenu(boolean modal, DataImage.LUTParameters lutp) {
		super(modal);
		lutParameters = lutp;

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		menuComp.setLayout(layout);
		
		shell.setText("Colour Map Parameters");

		// Collects distinct names in first-seen order; e.g. names X, Y, X give namesList [X, Y].
		namesList = new ArrayList<String>();
		for (int i=0; i<lutp.eParams.length; i++) {
			boolean found = false;
			for (int j=0; j<namesList.size(); j++) {
				if (lutp.eParams[i].name.contentEquals(namesList.get(j))) {
					found = true;
					break;
				}
			}
			if (!found) {
				namesList.add(lutp.eParams[i].name);
			}
		}
		overrideLimits = new UIWidgets.LabelledBoolean[namesList.size()];
		dataMin = new UIWidgets.LabelledReal[namesList.size()];
		dataMax = new UIWidgets.LabelledReal[namesList.size()];

		for (int u=0; u<namesList.size(); u++) {
			Group dGroup = new Group(menuComp, SWT.NONE);
			GridLayout grid = new GridLayout();
			grid.numColumns = 3;				
			dGroup.setLayout(grid);			
			dGroup.setText(namesList.get(u));
			// Widgets are initialised from the first entry with this name; break skips later
			// entries sharing it.
			for (int k=0; k<lutp.eParams.length; k++) {
				if (namesList.get(u).contentEquals(lutp.eParams[k].name)) {
					// Copied into a final local so the listeners capture this box's index.
					final int ufinal = u;
					overrideLimits[u] = new UIWidgets.LabelledBoolean(dGroup, "Override default ", lutParameters.eParams[k].override);
					// E.g. a stored min of 0.002 with unitsMult 1000 shows as 2.00.
					dataMin[u] = new UIWidgets.LabelledReal(dGroup, "Minimum ("+lutParameters.eParams[k].unitsPrefix+lutParameters.eParams[k].units+"): ", lutParameters.eParams[k].min*lutParameters.eParams[k].unitsMult);
					dataMin[u].setNumDecimals(2);
					dataMin[u].setSize(4);
					dataMin[u].addExtendedModifyListener(new ExtendedModifyListener() {
						public void modifyText(ExtendedModifyEvent arg0) {
							overrideLimits[ufinal].setValue(true);
						}
					});
					dataMax[u] = new UIWidgets.LabelledReal(dGroup, "Maximum ("+lutParameters.eParams[k].unitsPrefix+lutParameters.eParams[k].units+"): ", lutParameters.eParams[k].max*lutParameters.eParams[k].unitsMult);
					dataMax[u].setNumDecimals(2);
					dataMax[u].setSize(4);
					dataMax[u].addExtendedModifyListener(new ExtendedModifyListener() {
						public void modifyText(ExtendedModifyEvent arg0) {
							overrideLimits[ufinal].setValue(true);
						}
					});
					break;					
				}
			}
		}
		shell.pack();
		shell.open();			
	}

	/**
	 * Always reports no change.
	 */
	public boolean changed() {
		return false;
	}
	
	public void apply() {
		for (int u=0; u<namesList.size(); u++) {
			for (int i=0; i<lutParameters.eParams.length; i++) {
				if (namesList.get(u).contentEquals(lutParameters.eParams[i].name)) {
					// Dividing converts back: 2.00 entered with unitsMult 1000 stores 0.002. Every
					// entry sharing the name gets the same limits and override flag.
					lutParameters.eParams[i].max = dataMax[u].getValue() / lutParameters.eParams[i].unitsMult;	
					lutParameters.eParams[i].min = dataMin[u].getValue() / lutParameters.eParams[i].unitsMult;	
					lutParameters.eParams[i].override = overrideLimits[u].getValue();
				}
			}
		}

		super.close();
	}
}
