/*
 * Exposes the settings record of the first device as individual getters and setters, grouped into
 * general, velocity, bottom and beam sections, for a file-based configuration. The constructor
 * captures the device's tVectrinoIIConfig by reference, so every setter edits the instrument
 * configuration in place. Several lengths and ranges are kept as integers in tenths: their getters
 * divide by 10.0, and their setters multiply by 10 and truncate to int. Each setter stores its
 * value and returns null.
 */
package client.VectrinoII;

import vallaLix.FileConfiguration;

public class VectrinoIIRemoteConfiguration extends FileConfiguration {

	/**
	 * Reference into devices[0].cfg taken at construction; if devices[0] or its cfg is later
	 * replaced, this object keeps editing the earlier record.
	 */
	VectrinoII.tVectrinoIIConfig tVectrinoIIConfigCfg;

	/**
	 * Requires devices[0] to be a VectrinoIIDeviceConfig, or the cast throws ClassCastException;
	 * inscfg is also kept in the inherited config field.
	 */
	public VectrinoIIRemoteConfiguration(VectrinoIIInstrumentConfig inscfg) {

		this.tVectrinoIIConfigCfg = ((VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig) inscfg.devices[0]).cfg;
		this.config = (data.InstrumentConfig)inscfg;

	}

	public short getCoordSystem() { return tVectrinoIIConfigCfg.coordSystem; }
	public String setCoordSystem(short val)	{
		String err = null;
		// err is never set before this test, so val is always stored and null returned; every
		// setter below follows the same pattern.
		if (err==null) tVectrinoIIConfigCfg.coordSystem = val;
		return err;
	}

	public short getCalcSpeedOfSound() { return tVectrinoIIConfigCfg.calcSpeedOfSound; }
	public String setCalcSpeedOfSound(short val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.calcSpeedOfSound = val;
		return err;
	}

	public short getSyncType() { return tVectrinoIIConfigCfg.syncType; }
	public String setSyncType(short val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.syncType = val;
		return err;
	}

	/**
	 * Read-only: the transducer and frequency counts have no setters here.
	 */
	public short getNTransducers() { return tVectrinoIIConfigCfg.nTransducers; }

	public short getNFrequencies() { return tVectrinoIIConfigCfg.nFrequencies; }

	public short getCalcPingInterval() { return tVectrinoIIConfigCfg.calcPingInterval; }
	public String setCalcPingInterval(short val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.calcPingInterval = val;
		return err;
	}

	public short getPowerLevel() { return tVectrinoIIConfigCfg.powerLevel; }
	public String setPowerLevel(short val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.powerLevel = val;
		return err;
	}

	public short getInternalBufferMemory() { return tVectrinoIIConfigCfg.internalBufferMemory; }

	/**
	 * Stored and returned as it is, with no tenths scaling, unlike salinity and the cell sizes.
	 */
	public float getSpeedOfSound() { return tVectrinoIIConfigCfg.speedOfSound; }
	public String setSpeedOfSound(float val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.speedOfSound = val;
		return err;
	}

	public float getSampleRate() { return tVectrinoIIConfigCfg.sampleRate; }
	public String setSampleRate(float val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.sampleRate = val;
		return err;
	}

    /**
     * Only pulseLength[0] is read and written, and the other three entries are left untouched; it
     * is stored in tenths, so a stored 10 reads as 1.0.
     */
    public double getPulseLength() {
    	return tVectrinoIIConfigCfg.pulseLength[0]/10.0;
    }

	public String setPulseLength(double val) {
		String err = null;
		// Truncates toward zero: 1.25 becomes (int)12.5 = 12 and reads back as 1.2, while -1.25
		// becomes -12.
		if (err == null)  tVectrinoIIConfigCfg.pulseLength[0] = (int)(val*10.0);
		return err;
	}

	/**
	 * The ping interval and the ping-pair count are read-only here, as is the internal buffer
	 * memory above.
	 */
	public int getPingInterval() { return tVectrinoIIConfigCfg.pingInterval; }

	public int getEnsemblePingPairs() { return tVectrinoIIConfigCfg.ensemblePingPairs; }


	/*
	 * Velocity configuration properties
	 */
	public double getCellSize() {
		   // Stored in tenths, so the default cellSize of 10 reads as 1.0.
		   return tVectrinoIIConfigCfg.cellSize/10.0;
	}

	public String setCellSize(double val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.cellSize = (int)(val*10.0);
		return err;
	}

	public int getNCells() { return tVectrinoIIConfigCfg.nCells; }
	/**
	 * Stored without scaling; the device default is 32.
	 */
	public String setNCells(int val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.nCells = val;
		return err;
	}

	public double getCellStart() {
    	return tVectrinoIIConfigCfg.cellStart/10.0;
    }

	/**
	 * Uses the same tenths scaling as the cell size, so the default cellStart of 400 reads as
	 * 40.0.
	 */
	public String setCellStart(double val) {
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.cellStart = (int)(val*10.0);
		return err;
	}

	/**
	 * The Selected values are floats returned unscaled, unlike cellSize and cellStart.
	 */
	public float getCellSizeSelected() { return tVectrinoIIConfigCfg.cellSizeSelected; }
	public float getCellStartSelected() { return tVectrinoIIConfigCfg.cellStartSelected; }

	public double getSalinity() {
    	return tVectrinoIIConfigCfg.salinity/10.0;
    }

	/**
	 * Also in tenths: setSalinity(4.0) stores 40, which matches the default, and getSalinity then
	 * returns 4.0.
	 */
	public String setSalinity(double val) {
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.salinity = (int)(val*10.0);
		return err;
	}

	public int getVelocityRange() { return tVectrinoIIConfigCfg.velocityRange; }
	public String setVelocityRange(int val) {
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.velocityRange = val;
		return err;
	}

	/**
	 * The horizontal and vertical ranges are read-only; only velocityRange has a setter.
	 */
	public int getHorizontalVelocityRange() { return tVectrinoIIConfigCfg.horizontalVelocityRange; }

	public int getVerticalVelocityRange() { return tVectrinoIIConfigCfg.verticalVelocityRange; }

	/**
	 * Returns extendedPingInterval directly.
	 */
	public int getDualPRFInterval() { return tVectrinoIIConfigCfg.extendedPingInterval; }

	/**
	 * The calibrated range limits come back divided by 10.0, like the other tenths fields.
	 */
	public double getMinCalibratedRange() { return tVectrinoIIConfigCfg.minCalibratedRange/10.0; }

	public double getMaxCalibratedRange() { return tVectrinoIIConfigCfg.maxCalibratedRange/10.0; }

	/**
	 * The coarse-cell fields and the velocity exponent are returned unscaled.
	 */
	public int getNCoarseCells () { return tVectrinoIIConfigCfg.nCoarseCells; }

	public int getCoarseCellStart () { return tVectrinoIIConfigCfg.coarseCellStart; }

	public short getVelocityExponent () { return tVectrinoIIConfigCfg.velocityExponent; }

	/*
	 * Bottom Configuration
	 */

	public short getBottomSupported() { return tVectrinoIIConfigCfg.bottom.supported; }

    /**
     * Bottom settings live in the nested cfg.bottom record, which is shared with the instrument
     * config in the same way as the top-level fields.
     */
    public short getBottomEnable() { return tVectrinoIIConfigCfg.bottom.enable; }
    public String setBottomEnable(short val) {
		String err = null;
		if (err == null)  tVectrinoIIConfigCfg.bottom.enable = val;
		return err;
	}

    public short getBottomRangeCompensateAmp() { return tVectrinoIIConfigCfg.bottom.rangeCompensateAmp; }
    public String setBottomRangeCompensateAmp(short val) {
		String err = null;
		if (err == null)  tVectrinoIIConfigCfg.bottom.rangeCompensateAmp = val;
		return err;
	}

    public float getBottomSampleRate() { return tVectrinoIIConfigCfg.bottom.sampleRate; }
    public String setBottomSampleRate(float val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.bottom.sampleRate = val;
		return err;
	}

    public int getBottomMinRange() { return tVectrinoIIConfigCfg.bottom.minRange; }
    public String setBottomMinRange(int val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.bottom.minRange = val;
		return err;
	}

    public int getBottomMaxRange() { return tVectrinoIIConfigCfg.bottom.maxRange; }
    public String setBottomMaxRange(int val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.bottom.maxRange = val;
		return err;
	}

    public int getBottomNCells() { return tVectrinoIIConfigCfg.bottom.nCells; }
    public String setBottomNCells(int val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.bottom.nCells = val;
		return err;
	}

    /**
     * The bottom cell size uses the same tenths scaling and truncation as setCellSize.
     */
    public double getBottomCellSize() {	return tVectrinoIIConfigCfg.bottom.cellSize/10.0; }
    public String setBottomCellSize(double val)	{
		String err = null;
		if (err == null) tVectrinoIIConfigCfg.bottom.cellSize = (int)(val*10.0);
		return err;
	}

    /**
     * The bottom Selected values are read-only floats passed through unscaled.
     */
    public float getBottomCellSizeSelected() {return tVectrinoIIConfigCfg.bottom.cellSizeSelected;}

    public float getBottomMinRangeSelected() {return tVectrinoIIConfigCfg.bottom.minRangeSelected;}

    public float getBottomMaxRangeSelected() {return tVectrinoIIConfigCfg.bottom.maxRangeSelected;}

    /**
     * Gain reduction is a plain int with no scaling.
     */
    public int getBottomGainReductiondB() {
		return tVectrinoIIConfigCfg.bottom.gainReductiondB;
	}
	public String setBottomGainReductiondB(int val) {
		String err = null;
		if (err == null) tVectrinoIIConfigCfg.bottom.gainReductiondB = val;
		return err;
	}

	/*
	 * Beam Configuration
	 */
	public short getBeamSupported() { return tVectrinoIIConfigCfg.beam.supported; }

	/**
	 * Beam settings mirror the bottom ones but act on cfg.beam; the device defaults mark beam as
	 * not supported.
	 */
	public short getBeamEnable() { return tVectrinoIIConfigCfg.beam.enable; }
    public String setBeamEnable(short val) {
		String err = null;
		if (err == null)  tVectrinoIIConfigCfg.beam.enable = val;
		return err;
	}

    public float getBeamSampleRate() { return tVectrinoIIConfigCfg.beam.sampleRate; }
    public String setBeamSampleRate(float val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.beam.sampleRate = val;
		return err;
	}

    public int getBeamMinRange() { return tVectrinoIIConfigCfg.beam.minRange; }
    public String setBeamMinRange(int val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.beam.minRange = val;
		return err;
	}

    public int getBeamMaxRange() { return tVectrinoIIConfigCfg.beam.maxRange; }
    public String setBeamMaxRange(int val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.beam.maxRange = val;
		return err;
	}

    public int getBeamNCells() { return tVectrinoIIConfigCfg.beam.nCells; }
    public String setBeamNCells(int val)	{
		String err = null;
		if (err==null) tVectrinoIIConfigCfg.beam.nCells = val;
		return err;
	}

    /**
     * The beam cell size uses the same tenths scaling and truncation.
     */
    public double getBeamCellSize() {	return tVectrinoIIConfigCfg.beam.cellSize/10.0; }
    public String setBeamCellSize(double val)	{
		String err = null;
		if (err == null) tVectrinoIIConfigCfg.beam.cellSize = (int)(val*10.0);
		return err;
	}
    /**
     * Read-only floats passed through unscaled, as for bottom.
     */
    public float getBeamCellSizeSelected() {return tVectrinoIIConfigCfg.beam.cellSizeSelected;}

    public float getBeamMinRangeSelected() {return tVectrinoIIConfigCfg.beam.minRangeSelected;}

    public float getBeamMaxRangeSelected() {return tVectrinoIIConfigCfg.beam.maxRangeSelected;}

    public int getBeamGainReductiondB() {
		return tVectrinoIIConfigCfg.beam.gainReductiondB;
	}
	/**
	 * Stores val unchanged in cfg.beam.gainReductiondB and returns null.
	 */
	public String setBeamGainReductiondB(int val) {
		String err = null;
		if (err == null) tVectrinoIIConfigCfg.beam.gainReductiondB = val;
		return err;
	}

}
