/*
 * Abstract monitor that registers itself with the given InstrumentPanel when constructed and
 * unregisters through delete; subclasses supply the status-update and stop handling.
 */
package menus;

import data.StatusData;

public abstract class Monitor 
{
	protected InstrumentPanel panel;
	
	public Monitor(InstrumentPanel panel)
	{
		panel.addMonitor(this);
		this.panel = panel;
	}
    
	public abstract void updateStatus(StatusData status);
    
    public abstract void stopped(String msg);
	
    public void delete()
    {
    	panel.deleteMonitor(this);
    }
}
