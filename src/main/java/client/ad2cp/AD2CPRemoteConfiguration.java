package client.ad2cp;

import vallaLix.FileConfiguration;

/**
 *	Defines the user interface for the instrument configuration.
 */
public class AD2CPRemoteConfiguration extends FileConfiguration
{
	private AD2CPInstrumentConfig ad2cp;
	private AD2CPData.AD2CP_config_t ad2cpConfig;			
	private double cellEndBurst;		// End of the cell computed from setting the start and the size
	private double cellEndCP;			// End of the cell for CP
		
	public AD2CPRemoteConfiguration(AD2CPInstrumentConfig cfg)
	{
		ad2cp = cfg;
		ad2cpConfig = ((AD2CPInstrumentConfig.AD2CPDeviceConfig)ad2cp.devices[0]).cfg; 
		config = ad2cp;
	}

	public String setVelocityBurst(double velocity)
	{
		final double maxVel = 5.0;
		if (velocity > 0 && velocity <= maxVel)
		{
			ad2cpConfig.burst_velocityRange = (float)velocity;
			return null;
		}
		errString = "Velocity out of range";
		return errString;
	}
	
	public double getVelocityBurst()
	{
		return this.ad2cpConfig.burst_velocityRange;
	}
	
	private void updateNCellsBurst()
	{
		int ncells = (int)((cellEndBurst - ad2cpConfig.burst_blankingDistance)/ad2cpConfig.burst_cellSize + 0.5);
		ad2cpConfig.burst_nCells = ncells;		
	}
	
	private void calcEndCellBurst()
	{
		cellEndBurst = ad2cpConfig.burst_blankingDistance + ad2cpConfig.burst_cellSize * ad2cpConfig.burst_nCells;
	}
	
	/**
	 * Apply a cell size to the configuration and trigger updates to the number of cells
	 * Returns error string if the size is out of bounds (0.4 to 2.0)
	 * @param cellSize
	 * @return
	 */
	public String setCellSizeBurst( double cellSize) 
	{
		this.calcEndCellBurst();
		if (cellSize < 0.4 || cellSize> 2.0) 
		{
			errString = "Cell size out of range";
			return errString;
		}
		ad2cpConfig.burst_cellSize = (float)cellSize;
		updateNCellsBurst();
		return null; 
	}

	/**
	 * Apply an end cell to the configuration and trigger updates to the number of cells
	 * Returns error string if the end is before the start cell
	 * @param end
	 * @return
	 */
	public String setEndCellBurst( double end) 
	{ 
		if (end < ad2cpConfig.burst_blankingDistance) return "End cell is less than start cell";
		this.cellEndBurst = end;	
		updateNCellsBurst();		
		return null; 
	}
	
	public String setCellStartBurst( double start) 
	{
		calcEndCellBurst();
		if (start > cellEndBurst)
		{
			errString = "Start cell is greater then end cell";
			return errString;
		}
		if (start < 0.2)
		{
			errString = "Start cell must be >= 0.2 m";
			return errString;	
		}
		ad2cpConfig.burst_blankingDistance = (float)start;
		updateNCellsBurst();		
		return null;		
	}
	
	/**
	 * Get the start cell
	 */
	public double getCellStartBurst() { return ad2cpConfig.burst_blankingDistance; }
		
	/**
	 * Get the end cell
	 */
	public double getCellEndBurst()  
	{ 
		calcEndCellBurst();
		return cellEndBurst; 
	}
			
	/**
	 * Get the number of cells
	 */
	public double getNumberCellsBurst()  
	{ 
		return ad2cpConfig.burst_nCells; 
	}
		
	/**
	 * Get the cell size
	 */
	public double getCellSizeBurst()  
	{ 
		return ad2cpConfig.burst_cellSize; 
	}
	

	/**
	 * Set the power level in dB.  Returns error if > 0
	 */
	public String setPowerLevelBurst(float powerLevel) 
	{ 
		if (powerLevel <= 0.0)
		{
			ad2cpConfig.burst_powerLevel = powerLevel;
			return null;
		}
		errString = "Power level out of range";
		return errString;
	}

	/**
	 * Get the power level in dB
	 */
	public double getPowerLevelBurst() 
	{ 
		return ad2cpConfig.burst_powerLevel; 
	}
	

	

	public void setSaveInstrumentFiles(short save){ ad2cpConfig.storeDataFiles = save;}
	public short getSaveInstrumentFiles(){ return ad2cpConfig.storeDataFiles;}

	/**
	 * Set the sound velocity in >= 1300 and <= 1700
	 * Zero is also accepted
	 * @param vel
	 * @return
	 */
	public String setSoundVelocity(float vel)
	{ 
		if ((vel < 1300.f && vel!= 0) || vel > 1700.f) return "Velocity out of range"; 
		
		ad2cpConfig.soundVelocity = vel; 
		return null;				
	}
	
	public double getSoundVelocity() { return ad2cpConfig.soundVelocity; }
	
	/**
	 * Set the salinity (0 to 50)
	 * @param sal
	 * @return
	 */
	public String setSalinity(double sal)
	{
		if (sal < 0 || sal > 50) return "Salinity is out of range 0-50"; 
		ad2cpConfig.salinity = (int )sal;
		return null;
	}
	
	public double getSalinity() { return ad2cpConfig.salinity; }

	/**
	 * Set the PTP transmit offset
	 * @param tm
	 * @return
	 */
	public String setPTPTxOffset(double tm){ ad2cpConfig.txOffset = (int)tm; return null;}
	public double getPTPTxOffset(){ return ad2cpConfig.txOffset; }

	public String getCoordSystemBurst() { return new String(ad2cpConfig.burst_coordSystem); }
	public String setCoordSystemBurst(String coord)
	{
		if (!coord.contentEquals("ENU") && !coord.contentEquals("BEAM") && !coord.contentEquals("XYZ")) return "Invalid coordinate description";
		ad2cpConfig.burst_coordSystem = new String(coord);
		return null;
	}
		
	//-----------------------------------------------------------------------------------------
	public short getBurstEnabled()
	{
		return ad2cpConfig.burst_enabled;
	}
	
	public String setBurstEnabled(short val)
	{
		String err = null;
		if (err == null)
		{
			ad2cpConfig.burst_enabled = val;				
		}
		return err;
	}

	//-----------------------------------------------------------------------------------------
	public short getCPEnabled()
	{
		return ad2cpConfig.cp_enabled;
	}
	
	public String setCPEnabled(short val)
	{
	  	String err = null;
		if (err == null)
		{	
				ad2cpConfig.cp_enabled = val;				
		}
		return err;
	}
	
	public String getCoordSystemCP()
	{
		return new String(ad2cpConfig.cp_coordSystem);	
	}
	
	public String setCoordSystemCP(String coord)
	{
	  	String err = null;
		if (err == null)
		{
			if (!coord.contentEquals("ENU") && !coord.contentEquals("BEAM") && !coord.contentEquals("XYZ"))
			{
				err = "Invalid coordinate description";
			}
			else
			{
				ad2cpConfig.cp_coordSystem = new String(coord);
			}
		}		
		return err;
	}

	//-----------------------------------------------------------------------------------------
	public int getAveragingIntervalCP()
	{
		return ad2cpConfig.cp_averagingInterval;
	}
	
	public String setAveragingIntervalCP(int val)
	{
	  	String err = null;
		if (err == null)
		{	
			ad2cpConfig.cp_averagingInterval = val;
		}
		return err;
	} 
	
	/**
	 * Get the number of pings
	 * @return
	 */
	public int getNPingsCP()
	{
		return ad2cpConfig.cp_nPings;		
	}
	
	/**
	 * Get the cell size
	 */
	public double getCellSizeCP() 
	{ 
		return ad2cpConfig.cp_cellSize; 
	}
	
	private void updateNCellsCP()
	{
		int ncells = (int)((cellEndCP - ad2cpConfig.cp_blankingDistance)/ad2cpConfig.cp_cellSize + 0.5);
		ad2cpConfig.cp_nCells = ncells;		
	}
	
	private void calcEndCellCP()
	{
		cellEndCP = ad2cpConfig.cp_blankingDistance + ad2cpConfig.cp_cellSize * ad2cpConfig.cp_nCells;
	}
	
	//NEW RULE: CELL SIZE MUST BE >= 0.5m and <= 2.0m
	/**
	 * Apply a cell size to the configuration and trigger updates to the number of cells
	 * Returns error string if the size is out of bounds (0.5 to 2.0)
	 * @param cellSize
	 * @return
	 */
	public String setCellSizeCP( double cellSize) 
	{ 
		this.calcEndCellCP();
		if (cellSize < 0.5 || cellSize > 2.0)
		{
			errString = "Cell size out of range (0.5m - 2.0m)";
			return errString;
		}
		ad2cpConfig.cp_cellSize = (float)cellSize;
		updateNCellsCP();
		return null; 
	}

	/**
	 * Apply an end cell to the configuration and set the number of cells
	 * 
	 * @param end
	 * @return
	 */
	public String setEndCellCP( double end) 
	{ 
		if (end < ad2cpConfig.cp_blankingDistance) return "End cell is less than start cell";
		cellEndCP  = end;
		updateNCellsCP();
		return null;
	}
	
	/**
	 * Set the start cell, update the number of cells based on cell end
	 */
	public String setCellStartCP(double start)
	{
		calcEndCellCP();
		if (start > cellEndCP)
		{
			errString = "Start cell is greater then end cell";
			return errString;
		}
		ad2cpConfig.cp_blankingDistance = (float)start;
		updateNCellsCP();		
		return null;		
	}
	
	/**
	 * Get the start cell
	 */
	public double getCellStartCP() { return ad2cpConfig.cp_blankingDistance; }

	/**
	 * Get the end cell
	 */
	public double getCellEndCP()  
	{ 
		calcEndCellCP();
		return cellEndCP; 
	}
		
	/**
	 * Get the power level
	 * @return
	 */
	public float getPowerLevelCP()
	{
		return ad2cpConfig.cp_powerLevel;		
	}

	/**
	 * Set the power level
	 * @param val
	 * @return
	 */
	public String setPowerLevelCP(float val)
	{
	  	String err = null;
		if (err == null)
		{	
			ad2cpConfig.cp_powerLevel = val;
		}
		return err;
	}
	
	public double getVelocityRangeCP()
	{
		return ad2cpConfig.cp_velocityRange;
	}
	
	public double getVelocityPrecisionCP()
	{
		return ad2cpConfig.cp_velocityPrecision;
	}
	
}
