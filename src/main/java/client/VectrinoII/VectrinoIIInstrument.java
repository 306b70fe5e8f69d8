/*
 * Drives one serial-attached velocity profiler and turns its binary output into display data sets.
 * DeviceComms frames each command as an 8-byte header (sync byte, ID, size, checksum) plus payload
 * and keeps one shared input buffer, so every reply must be parsed through dIn or readString
 * before the next readBlock; SerialComms adds port opening, reopening and baud changes on top. The
 * instrument-level configure pushes the configuration, reads back what was accepted and lays out
 * the velocity, header, bottom-check and beam/probe-check sets. readData then routes each received
 * block by ID into ring buffers of reader objects, whose process and write methods fill those sets
 * through processData.
 */
package client.VectrinoII;

import client.InstrumentManager;

import comms.TypeIO;
import data.AttachDescriptor;
import data.DataBlock;
import data.InstrumentConfig;
import data.tTime;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.TooManyListenersException;

// Command constants, the device wrapper and the serial-communication routines that read and write
// blocks, configuration, data acknowledgements and firmware upgrades.
public class VectrinoIIInstrument extends InstrumentManager {

    /**
     * getConfig accepts a configuration reply only when its version is 6 and its bottom version is
     * 3, and setConfig stamps those numbers before sending; both use the literals rather than
     * these constants, so a change here must be repeated there.
     */
    static final int VECTRINOII_CONFIG_VERSION = 6;
    static final int VECTRINOII_BOTTOMCONFIG_VERSION = 3;
    /**
     * getProfileCalibration rejects a calibration record whose version is not 1, comparing with
     * the literal rather than this constant.
     */
    static final short VECTRINOII_VERSION_PROBE_PROFILE_CALIBRATION = 0x01;
    /**
     * getCapabilities clears firmwareCompatible when the record version is not 2 or its size is
     * not 98 bytes; the comparison there uses literals, not this constant.
     */
    static final short VECTRINOII_CAPABILITIES_VERSION = 0x02;

    /**
     * readBlock discards incoming bytes until it sees this value, and writeBlock places it in the
     * sync field of every outgoing header.
     */
    static final byte VECTRINOII_SYNC_BYTE = (byte)0xA5;

    // Packs a two-character command into a short, first character in the high byte.
    static short commandValue(String s) {
        // Only the first two characters count. For ASCII letters the low byte stays positive, so
        // "ST" gives 0x5300 + 0x54 = 0x5354; the second character must stay below 0x80, or its
        // sign extension borrows from the high byte.
        return (short) ((byte) s.charAt(1) + (((byte) s.charAt(0)) << 8));
    }

    /**
     * Not final: switchCommandMode rewrites both to whichever of 0x1515 and 0x0606 the instrument
     * returned with its identifying text, so every success or error test in this class is relative
     * to the last successful switch into command mode.
     */
    public static short VECTRINOII_ID_ERR = 0x0606, VECTRINOII_ID_SUCCESS = 0x1515;

    /**
     * readData treats this ID and VECTRINOII_ID_STOPPED as the end of collection: both queue the
     * stop buffer with an error text set, which makes readData return false.
     */
    public static final short VECTRINOII_ID_BUFFER_FULL = 0x0100;
    public static final short VECTRINOII_ID_STOPPED = 0x0101;

    /**
     * IDs of the data blocks readData dispatches on; a velocity header is expected before velocity
     * blocks, and beam check and probe check blocks share one ring of buffers.
     */
    public static final short VECTRINOII_ID_VELHEADER = 0x0050;
    public static final short VECTRINOII_ID_VEL = 0x0051;
    public static final short VECTRINOII_ID_BOTTOMCHECK = 0x0061;
    public static final short VECTRINOII_ID_BEAMCHECK = 0x0062;
    public static final short VECTRINOII_ID_PROBECHECK = 0x0063;

	/************************************************************
	 * * Comms commands
	 ***********************************************************/
    static final public short VECTRINOII_COMMAND_MODE_MEASURE = commandValue("ST");  // Switch to measurement mode
    static final public short VECTRINOII_COMMAND_SET_CFG = commandValue("CC");       // Set configuration
    static final public short VECTRINOII_COMMAND_GET_CFG = commandValue("GC");       // Get configuration
    static final public short VECTRINOII_COMMAND_MODE_COMMAND = commandValue("MC"); // Switch to command mode

    /**
     * Every firmware chunk and the closing MD5 block are sent under this one command;
     * upgradeFirmware tells them apart by the leading meta value.
     */
    static final public short VECTRINOII_COMMAND_UPGRADE = commandValue("UG");      // Upgrade firmware

	// Get and Set commands
    public static final short VECTRINOII_COMMAND_GET_ID = commandValue("ID");
    /**
     * getProdConf accepts the reply to this command only when it carries exactly 104 bytes.
     */
    static final public short VECTRINOII_COMMAND_GET_PRODCONF = commandValue("GP"); // Get production configuration
    /**
     * getHeadConf parses the reply to this command as a 224-byte record.
     */
    public static final short VECTRINOII_COMMAND_GET_HEADCONF = commandValue("GH");
    /**
     * Sent with one byte: 1 when the full calibration is requested, otherwise 0; getInfo and the
     * instrument's configure pass false, opaqueCommand passes true.
     */
    public static final short VECTRINOII_COMMAND_GET_PROFCALIB = commandValue("GR");
    /**
     * getLog sends it with two bytes, the start index and the priority, and reads a flag byte
     * followed by the log bytes from the reply.
     */
    public static final short VECTRINOII_COMMAND_GET_LOG = commandValue("GG");
    public static final short VECTRINOII_COMMAND_SET_LICENSE = commandValue("SL");
    public static final short VECTRINOII_COMMAND_GET_LICENSE = commandValue("GL");
    /**
     * The capabilities record returned here is read without requiring firmware compatibility, and
     * a record other than version 2 and 98 bytes clears firmwareCompatible.
     */
    public static final short VECTRINOII_COMMAND_GET_LICENSEDCAP = commandValue("GF");
    public static final short VECTRINOII_COMMAND_SET_PRODCONF = commandValue("SP");
    public static final short VECTRINOII_COMMAND_SET_HEADCONF = commandValue("SH");
    public static final short VECTRINOII_COMMAND_SET_PROFCALIB = commandValue("SR");

    /**
     * Sent by upgradeFirmware after a verified upgrade; no reply is read, only a 300 ms pause
     * follows.
     */
    static final public short VECTRINOII_COMMAND_RESET = commandValue("PR");        // Reset Vectrino II
    /**
     * Carries the new rate as a uint32; DeviceComms.changeBaudRate waits 250 ms after success and
     * flushes the input before the host side switches speed.
     */
    public static final short VECTRINOII_COMMAND_SET_BAUDRATE = commandValue("BR");
    /**
     * Sent by SerialComms.changeBaudRate only after the host port runs at the new speed and
     * command mode has been re-entered, so the save travels over the new link.
     */
    public static final short VECTRINOII_COMMAND_SAVE_BAUDRATE = commandValue("SB");

    /**
     * Payload is one uint8 giving the acknowledgement period kept in acksRequired; GET_DATAACK
     * expects exactly one byte back.
     */
    static final public short VECTRINOII_COMMAND_SET_DATAACK = commandValue("SA");        // Set Data Acks
    static final public short VECTRINOII_COMMAND_GET_DATAACK = commandValue("GA");        // Get Data Acks

    /**
     * upgradeFirmware writes these values as literals: 1 heads the first chunk of a transfer
     * started at pos 0, 3 every later chunk, and 2 the closing block that carries the MD5 digest.
     */
    public static final short VECTRINOII_UPGRADE_META_START = 1;
    public static final short VECTRINOII_UPGRADE_META_END = 2;
    public static final short VECTRINOII_UPGRADE_META_BUFF = 3;

    /**
     * switchCommandMode writes this text raw, outside any framed header, before asking for command
     * mode.
     */
    public static final String VECTRINOII_BREAK_STRING = new String("K1W%!Q");

    /**
     * The code compares coordSystem with literals: configure draws beam velocities for 2, XYZ
     * velocities for 1 and a frequency axis for any other value, and verifyConfig copies the
     * ambiguity velocity into velocityRange only when coordSystem is not 1.
     */
    public static final int VECTRINOII_COORDS_EARTH = 0;
    public static final int VECTRINOII_COORDS_XYZ = 1;
    public static final int VECTRINOII_COORDS_BEAM = 2;
    public static final int VECTRINOII_COORDS_PHASE = 3;

    /**
     * verifyConfig fixes the sample interval at 100000 us when syncType is 2, and
     * switchMeasurementMode sets ignoreReadTimeout for syncType 1 and 2 so readData keeps waiting
     * through read timeouts.
     */
    public static final int VECTRINOII_SYNC_NONE = 0;
    public static final int VECTRINOII_SYNC_START = 1;
    public static final int VECTRINOII_SYNC_MEASURE = 2;
    public static final int VECTRINOII_SYNC_MASTER_VECTRINO = 3;
    public static final int VECTRINOII_SYNC_MASTER_OTHER = 4;

    /**
     * Same bits that updateRunStatus tests by literal value: 0x08 raises the low buffer warning,
     * 0x10 the sticky processing overrun and 0x20 the data rate warning.
     */
    public static final int VECTRINOII_STATUS_MEM_FLAG = 0x08;
    public static final int VECTRINOII_STATUS_DR_FLAG = 0x10;
    public static final int VECTRINOII_STATUS_BUFFERING_FLAG = 0x20;

    /**
     * verifyConfig switches on calcSampleRate with these values: 1 derives the sample interval
     * from ensemblePingPairs, 2 only clamps ensemblePingPairs, and anything else derives
     * ensemblePingPairs from the requested sample rate.
     */
    public static final int VECTRINOII_SAMPLERATE_MAXAVERAGE = 0;
    public static final int VECTRINOII_SAMPLERATE_MAXRATE = 1;
    public static final int VECTRINOII_SAMPLERATE_INDEPENDENT = 2;

    /**
     * In verifyConfig 1 selects ParamProgram_GetMinPingRates, 3 turns beam check on and then takes
     * the same path as every other nonzero value, ParamProgram_GetMaxPingRates; 0 keeps the user's
     * pingInterval.
     */
    public static final int VECTRINOII_CALC_PING_MIN = 1;
    public static final int VECTRINOII_CALC_PING_MAX = 2;
    public static final int VECTRINOII_CALC_PING_ADAPTIVE = 3;
    public static final int VECTRINOII_CALC_PING_VECTI = 7;

    /**
     * verifyConfig enforces the same limits with literals: at most 100 cells and 1024 ping pairs.
     */
    public static final int VECTRINOII_MAX_BINS = 100;
    public static final int VECTRINOII_MAX_PINGPAIRS = 1024;

    public static final int VECTRINOII_POWER_LOW_MINUS = 1;
    public static final int VECTRINOII_POWER_LOW = 2;
    public static final int VECTRINOII_POWER_HIGH_MINUS = 3;
    public static final int VECTRINOII_POWER_HIGH = 4;

    /**
     * opaqueCommand's case labels 1 to 11 use these same values as literals, so the two must stay
     * in step.
     */
    public static final int VECTRINOII_CONTROL_SET_PROBEPROFILE = 1;
    public static final int VECTRINOII_CONTROL_GET_PROBEPROFILE = 2;
    public static final int VECTRINOII_CONTROL_SET_HEADCONF = 3;
    public static final int VECTRINOII_CONTROL_GET_HEADCONF = 4;
    public static final int VECTRINOII_CONTROL_SET_PRODCONF = 5;
    public static final int VECTRINOII_CONTROL_GET_PRODCONF = 6;
    public static final int VECTRINOII_CONTROL_GET_SYSLOG = 7;
    public static final int VECTRINOII_CONTROL_SET_LICENSE = 8;
    public static final int VECTRINOII_CONTROL_GET_LICENSE = 9;
    public static final int VECTRINOII_CONTROL_SET_DATAACKS = 10;
    public static final int VECTRINOII_CONTROL_GET_DATAACKS = 11;

    public static final int VECTRINOII_MAX_IQ = 8000;

    public static final int VECTRINOII_BOTTOM_OFF = 0;
    public static final int VECTRINOII_BOTTOM_PROFILE = 1;
    public static final int VECTRINOII_BOTTOM_ONLY = 2;

    public static final int VECTRINOII_BEAMCHECK_OFF = 0;
    public static final int VECTRINOII_BEAMCHECK_ADAPTIVE_DYNAMIC = 1;
    public static final int VECTRINOII_BEAMCHECK_ADAPTIVE_STATIC = 2;
    public static final int VECTRINOII_BEAMCHECK_ONLY = 3;

	// Debugging options to test data
		int timeMove = 0;
		/**
		 * Multiplies the simulated velocity amplitude; VelData.read resets it to 1.0 every 500
		 * simulated samples.
		 */
		double ampMult=1.0;

  //Data sets for the received data
  DataBlock.Set velBlock;
  /**
   * Set objects created once in the constructor and kept for the life of the instrument; configure
   * rebuilds dataBlock.sets around them according to what is enabled.
   */
  DataBlock.Set bottomBlock;
  DataBlock.Set headerBlock;
  DataBlock.Set beamCheckBlock;
  DataBlock.Set probeCheckBlock;
	/**
	 * Set by configure; in test mode readData uses them to choose which kind of block to simulate.
	 */
	boolean bcEnabled;
	boolean pcEnabled;

    /**
     * Starts with one device and a default four-set layout (velocity, header, bottom, beam check),
     * which matches the buffer types the device constructor assigns; configure replaces the layout
     * once the real configuration is known.
     */
    public VectrinoIIInstrument() {
        super(1, new VectrinoIIInstrumentConfig());
        devices[0] = new VectrinoIIDevice();
        // nSetTypes must equal the length of the sets array, so both are assigned together here
        // and again in configure.
        dataBlock.nSetTypes = 4;
        dataBlock.sets = new DataBlock.Set[dataBlock.nSetTypes];
        velBlock = dataBlock.sets[0] = dataBlock.new Set();
        headerBlock = dataBlock.sets[1] = dataBlock.new Set();
        bottomBlock = dataBlock.sets[2] = dataBlock.new Set();
        beamCheckBlock = dataBlock.sets[3] = dataBlock.new Set();
        // Created from the same dataBlock but left out of sets; configure makes it the only set
        // when probe check is enabled.
        probeCheckBlock = dataBlock.new Set();
    }

  /**
   * Recomputes the instrument's sampling timing in software. ParamProgram_SamplingParams must run
   * first to fill the cell timing fields, after which the ping rate calculators and the read-back
   * getters use them; verifyConfig chains these, clamps the configuration in place and leaves the
   * last error text in errString. setConfig calls it only when no hardware is attached.
   */
  public class InstrumentConfigCheckTest {

        // Configuration for the instruments sampling-interval control
        double FIR_DEC_FACT = 5.0;
        double SIGPROC_DELAY_SAMPLES = 3.0;
        double sigProcDelayTime;
        /**
         * Quantized start produced by ProgramSampleWindow_Start, in accumulator counts rather than
         * microseconds.
         */
        double SampleWindowStart;
        double SampleWindowStartPeriod;             // Timer period
        double SampleWindowStartAccum;                              // Timer max accum value
        int decFact8;

        /**
         * Number of cells written per ping, set to NumCells + 2 by ParamProgram_SamplingParams; it
         * drives both the DSP read time and the FPGA end time.
         */
        int fifofullparam;
        double ADCSamplingRate_MHZ = 40;

        /**
         * Cell duration after rounding to a whole decimation factor; every mm read-back derives
         * from this rather than from the requested cell size.
         */
        float RealCellSize_us;
        float SampleWindowStart_us;
        /**
         * Time from the ping to the first FIFO write: signal processing delay plus sample window
         * start.
         */
        float FifoWriteEnable_us;
        float SigProcDelayTime;
        float RangeToFirstCell_mm;
        int   NumCells;
        float CellSize_mm;
        public String errString;

        /**
         * Turns a start time into a count of a MaxAccum-wide accumulator over one main period,
         * truncating. With start 30 us, period 1000 us and MaxAccum 2^31 the fraction is 0.03,
         * giving 64424509.44, stored as 64424509.
         */
        void ProgramSampleWindow_Start(double start_us, double main_period_us, double MaxAccum) {
          double fQuantizerVal = start_us/main_period_us*MaxAccum;
          int QuantizerVal = (int)(fQuantizerVal);
          SampleWindowStart = (float)QuantizerVal;
          SampleWindowStartPeriod = main_period_us;
          SampleWindowStartAccum = MaxAccum;
        }

        /**
         * Rounds the ratio of ADC rate to five times one cell's output rate and never goes below
         * 4. With 40 MHz and an output rate of 0.1487 MHz (1487 m/s, 5 mm cells) the ratio is 40 /
         * 0.7435 = 53.8, rounded to 54, so a cell lasts 54 × 5 / 40 = 6.75 us.
         */
        int ProgramCICDecFact(double SamplingRate_mhz,double OutputRate_mhz){
           double DecFactor = SamplingRate_mhz/(OutputRate_mhz*FIR_DEC_FACT);
           int dec=(int)(DecFactor+0.5);
           if(dec<4) dec=4;
           decFact8=dec;

           return dec;
        }

        /**
         * Piecewise linear in fifofullparam with steeper slopes for larger cell counts. For 30
         * cells fifofullparam is 32, so the result is 4 + 0.51 × 37 = 22.87 us.
         */
        float ParamProgram_GetDSPReadTime(){
          float DSPReadTime=0;
          if(fifofullparam<100){
            DSPReadTime = (float) (4.0 + 0.51*(fifofullparam+5.0f));
          }else if(fifofullparam<500){
            DSPReadTime = (float) (4.0 + 0.75*(fifofullparam+5));
          }else{
             DSPReadTime = (float) (4.0 + 1.1*(fifofullparam+5));
          }
           return DSPReadTime;
        }

        /**
         * Sound speed in m/s equals mm per ms; dividing by 1000 gives mm per us of round trip, and
         * halving gives one way. A 6.75 us cell at 1487 m/s reads back as 6.75 × 1487 / 2000 =
         * 5.02 mm.
         */
        float ParamProgram_GetFPGACellSize_mm(float sound){
           float realCellSize_mm = RealCellSize_us*sound/2000.0f;  // Convert microseconds to mm
           return realCellSize_mm;
        }

        /**
         * SampleWindowStart_us was computed as RangeToFirstCell_mm × 1000 / (sound / 2), so with
         * the same sound speed this returns RangeToFirstCell_mm again, apart from float rounding.
         */
        float ParamProgram_GetFPGAProfileStart_mm(float sound){
           float ProfileStart_mm = SampleWindowStart_us*sound/2000.0f;
           return ProfileStart_mm;
        }

        /**
         * Time from the ping until the last of fifofullparam cells has been written.
         */
        float ParamProgram_GetFPGAProfileEndTime_us(){
           float FPGATime = RealCellSize_us * fifofullparam + FifoWriteEnable_us;   // Time to write completion
           return  FPGATime;
        }

        /**
         * Finds the shortest ping interval the timing allows and, if its ambiguity velocity sound
         * / (40 × interval) is too small, splits it by a ratio of 2 to 5 into a dual interval.
         * PingRatesCalc[0] receives the base interval and [1] the dual interval, 0 when none.
         * Returns 0 when no ratio up to 5 suffices or the profile would end past the reachable
         * distance, otherwise that distance in mm. Example: base 100 us at 1500 m/s gives 0.375;
         * for a desired 0.5 the 1:2 case applies, dual 50 us, base 100 us.
         */
        float ParamProgram_GetMinPingRates( float sound, float vamb_desired, float[] PingRatesCalc ) {
           float MinPingRateBase_us = 0.0f;
           float maxdist_des, maxdist_mm;
           float vamb_calc;
           float FPGAtime = ParamProgram_GetFPGAProfileEndTime_us();
           float DSPReadTime = ParamProgram_GetDSPReadTime();
           // A fixed 5 us is added to the write and read times, and the base is capped at 950 us
           // before the velocity test.
           MinPingRateBase_us = FPGAtime + DSPReadTime + 5.0f;
           if(MinPingRateBase_us >=950.0f) MinPingRateBase_us = 950.0f;
           vamb_calc = sound/(40.0f*MinPingRateBase_us);
           float MinPingRateDual_us;
           if(vamb_calc>vamb_desired){                                             // No Dual Mode Needed
              MinPingRateDual_us = 0.0f;
              PingRatesCalc[0] = (float) Math.ceil(MinPingRateBase_us);
              PingRatesCalc[1] = MinPingRateDual_us;
           }else if(2.0f*vamb_calc>vamb_desired){                                  // Dual Mode 1:2
              MinPingRateDual_us = (float) Math.ceil(MinPingRateBase_us/2.0f);
              // The base is rebuilt from the rounded dual interval so it is always an exact
              // multiple: base 101 gives dual ceil(50.5) = 51 and base 102.
              MinPingRateBase_us = 2.0f*MinPingRateDual_us;
              PingRatesCalc[0] = MinPingRateBase_us;
              PingRatesCalc[1] = MinPingRateDual_us;
           }else if(3.0f*vamb_calc>vamb_desired){                                  // Dual Mode 1:3
              MinPingRateDual_us = (float) Math.ceil(MinPingRateBase_us/3.0f);
              MinPingRateBase_us = 3.0f*MinPingRateDual_us;
              PingRatesCalc[0] = MinPingRateBase_us;
              PingRatesCalc[1] = MinPingRateDual_us;
           }else if(4.0f*vamb_calc>vamb_desired){                                  // Dual Mode 1:4
              MinPingRateDual_us = (float) Math.ceil(MinPingRateBase_us/4.0f);
              MinPingRateBase_us = 4.0f*MinPingRateDual_us;
              PingRatesCalc[0] = MinPingRateBase_us;
              PingRatesCalc[1] = MinPingRateDual_us;
           }else if(5.0f*vamb_calc>vamb_desired){                                  // Dual Mode 1:5
              MinPingRateDual_us = (float) Math.ceil(MinPingRateBase_us/5.0f);
              MinPingRateBase_us = 5.0f*MinPingRateDual_us;
              PingRatesCalc[0] = MinPingRateBase_us;
              PingRatesCalc[1] = MinPingRateDual_us;
           }else{
              return 0.0f; // Cannot achieve the desired velocity range in dual mode
           }
           // Reachable distance in mm: the time left in the base interval after DSP read and
           // processing delay, converted one way at sound / 2 and reduced by 3 mm.
           maxdist_mm = (float) (-3.0 + 0.5 * sound * (-DSPReadTime + MinPingRateBase_us - SigProcDelayTime)/1000.0f);
           // Compared with the end of the requested profile; exceeding it yields 0, which
           // verifyConfig reports as a range error.
           maxdist_des = RangeToFirstCell_mm + (NumCells*CellSize_mm);
           if(maxdist_des> maxdist_mm){
             return 0.0f; // Desired range larger than achievable
           }
           return maxdist_mm;
        }

        /**
         * Starts from the interval whose ambiguity velocity equals the request, sound / (40 ×
         * vamb), capped at 950 us. If that is shorter than the timing minimum, the dual interval
         * becomes the truncated requested interval and the base becomes ratio × dual with ratio =
         * ceil(minimum / requested), which is then at least 2; ratios above 5 fail with 0. Example
         * at 1500 m/s: vamb 1.0 gives 37.5 us; against a 100 us minimum the ratio is 3, dual 37
         * and base 111.
         */
        float ParamProgram_GetMaxPingRates( float sound, float vamb_desired, float[] PingRatesCalc ) {
           float MinPingRateBase_us = 0.0f;
           float maxdist_des, maxdist_mm;
           float FPGAtime = ParamProgram_GetFPGAProfileEndTime_us();
           float DSPReadTime = ParamProgram_GetDSPReadTime();
           MinPingRateBase_us = FPGAtime + DSPReadTime + 5.0f;
           if(MinPingRateBase_us >=950.0f)
             MinPingRateBase_us = 950.0f;
           int ratio;

           PingRatesCalc[0] = sound/(40.0f * vamb_desired);
           PingRatesCalc[1] = 0.0f;
           if (PingRatesCalc[0] > 950.0f)
             PingRatesCalc[0] = 950.0f;
           if (PingRatesCalc[0] < MinPingRateBase_us){
             ratio = (int) Math.ceil(MinPingRateBase_us / PingRatesCalc[0]);
             if(ratio>5) return 0.0f;
             PingRatesCalc[1] = (int) PingRatesCalc[0];
             PingRatesCalc[0] = PingRatesCalc[1] * ratio;
           }
           // Same distance limit as the minimum-rate calculation, measured against the chosen base
           // interval.
           maxdist_mm = (float) (-3.0 + 0.5 * sound * (-DSPReadTime + PingRatesCalc[0] - SigProcDelayTime)/1000.0f);
           maxdist_des = RangeToFirstCell_mm + (NumCells*CellSize_mm);
           if(maxdist_des> maxdist_mm){
             return 0.0f;          // Desired range larger than achievable
           }
           return maxdist_mm;
        }

        // Params from user with range in millimeters
        void ParamProgram_SamplingParams( int num_cells, float first_cell_start,float cell_size,float pulse_length_mm, float sound ){
          // Loads the timing model from user values in mm and must run before any getter. The
          // order matters: ProgramCICDecFact sets decFact8, which RealCellSize_us, the processing
          // delay and the write-enable time depend on. Cell size and pulse length are clamped to 5
          // mm.
          float sound_2 = sound/2.0f; // m/s for single direction.
          float ResetTime_us;
          float BBSamplingRate_MHZ;
          // 2^31, the accumulator width passed to ProgramSampleWindow_Start.
          long  CarrierAccumMax = 2147483648L;

          NumCells = num_cells;
          RangeToFirstCell_mm = first_cell_start;
          if(cell_size> 5.0){
            cell_size= 5.0f;
          }
          CellSize_mm = cell_size;
          if(pulse_length_mm> 5.0){
            pulse_length_mm= 5.0f;
          }
          // Output rate in MHz for one cell per sample: one-way sound speed in mm per us divided
          // by cell size in mm; 743.5 m/s and 5 mm give 0.1487.
          BBSamplingRate_MHZ = sound_2 / (CellSize_mm*1000.0f);
          ProgramCICDecFact(ADCSamplingRate_MHZ,BBSamplingRate_MHZ);
          RealCellSize_us = (float) ((float)decFact8*FIR_DEC_FACT/ADCSamplingRate_MHZ);
          SampleWindowStart_us = RangeToFirstCell_mm*1000.0f/sound_2;
          // Three output cells of processing delay, following the rounded cell duration.
          SigProcDelayTime = (float) (3.0*RealCellSize_us);
          FifoWriteEnable_us = SigProcDelayTime + SampleWindowStart_us;
          ResetTime_us = 1000.0f;         // Always 1ms
          fifofullparam = NumCells+2;
          ProgramSampleWindow_Start(FifoWriteEnable_us,ResetTime_us,CarrierAccumMax);
          }

        // Return true if parameters are valid, false if there are configuration problems
        boolean verifyConfig(VectrinoII.tVectrinoIIConfig cfg) {
            // Overwrites nTransducers, nFrequencies, freq[0] and blankingInterval before checking.
            // Each violation found is corrected in cfg, makes the result false and overwrites
            // errString, so only the last problem found is reported while every correction
            // remains.
            boolean ret = true;
            int DOPPLER_MAXBINS=100;
            cfg.nTransducers=4;
            cfg.nFrequencies=1;
            cfg.blankingInterval= (int) (cfg.cellStart*200/cfg.speedOfSound);



            // frequencies
            cfg.freq[0] = 10000;


            // Clamped before the timing model is loaded, so everything below works with at most
            // 100 cells.
            if (cfg.nCells > 100) {
              cfg.nCells = 100;
              errString = "Maximum of 100  cells exceeded.";
              ret = false;
            }

            //Call configuration-calculator methods
            int scalex = (int) (1024.0 / Math.sin(Math.PI/12));
            int scalez = 1024;

            float[] ping_ints = new float[2];
            float mult = (float) (1024.0/scalex);

            //Params from user
            ParamProgram_SamplingParams(cfg.nCells,(float)(cfg.cellStart/10.0),(float)(cfg.cellSize/10.0),(float)(cfg.pulseLength[0]/10.0),cfg.speedOfSound);

            // Only case 1 uses the minimum-rate calculator; case 3 first sets beam.enable and
            // falls through, with no break, into the default maximum-rate path taken by every
            // other nonzero value. Both store the base and dual intervals in pingInterval and
            // extendedPingInterval when the calculation succeeds.
            if(cfg.calcPingInterval!=0){
              switch(cfg.calcPingInterval){
              case 1:
                if (ParamProgram_GetMinPingRates(cfg.speedOfSound,(float)(0.001 * mult * cfg.velocityRange),ping_ints)==0) {
                  errString = "Profile range is too large. Lower cell size / cell count or reduce the velocity range.";
                  ret = false;
                  break;
                }else{
                cfg.pingInterval = (int) ping_ints[0];
                cfg.extendedPingInterval = (int) ping_ints[1];
                }
                  break;
              case 3:
                cfg.beam.enable=1;
              default:
                if (ParamProgram_GetMaxPingRates(cfg.speedOfSound,(float)(0.001 * mult * cfg.velocityRange),ping_ints)==0) {
                  errString = "Profile range is too large. Lower cell size / cell count or reduce the velocity range.";
                  ret = false;
                }else{
                  cfg.pingInterval = (int) ping_ints[0];
                  cfg.extendedPingInterval = (int) ping_ints[1];
                }
                  break;
              }

            }

            // Check full range against the allowed limits
            int fullRange = cfg.cellStart + cfg.cellSize * (cfg.nCells-1);  // First cell center to last cell center.

            // Minimum
            int MIN_RANGE_BEAM = 200;         // mm
            int MAX_RANGE_BEAM = 3000;        // mm
            // Ranges here are in tenths of mm, as the /10 in the message shows. With cellStart
            // 150, cellSize 10 and 20 cells fullRange is 340; raising cellStart to 200 keeps the
            // far end by cutting to (340 - 200) / 10 + 1 = 15 cells.
            if (cfg.cellStart < MIN_RANGE_BEAM) {
              cfg.cellStart = MIN_RANGE_BEAM;

              cfg.nCells = (fullRange - cfg.cellStart)/cfg.cellSize + 1;
              errString = "Minimum allowed cell start range is "+(MIN_RANGE_BEAM/10)+"mm";
              ret = false;

              fullRange = cfg.cellStart + cfg.cellSize * (cfg.nCells-1);
            }

            // Maximum
            if (fullRange > MAX_RANGE_BEAM) {
              // The cell count is cut to what fits before 3000; when that integer division plus
              // one gives 0, which needs cellStart of at least 3000 + cellSize, the start moves to
              // 3000 - 5 × cellSize with 3 cells.
              errString = "Maximum allowed cell end range is "+(MAX_RANGE_BEAM/10)+"mm";
              cfg.nCells = (MAX_RANGE_BEAM - cfg.cellStart)/cfg.cellSize + 1;

              if (cfg.nCells == 0) {
                cfg.cellStart = MAX_RANGE_BEAM - 5*cfg.cellSize;
                cfg.nCells = 3;
              }

              ret = false;
            }

            // With a user-set interval: below 75 us it is raised to 75, then the loop tries the
            // configured cell count and one fewer each pass until the FPGA end time plus DSP read
            // time fits the interval.
            if (cfg.calcPingInterval == 0) {
              if (cfg.pingInterval < 75) {
                cfg.pingInterval = 75;
                errString = "Minimum ping interval is 75 us";
                ret = false;
              }

            // Reduce the cell count until the profile fits in the ping interval
            int ncells=cfg.nCells;
            double total_time;
           // The body runs at least once and decrements after each test, so ncells ends one below
           // the last count tried; ncells equal to nCells - 1 means the full count fitted.
           // cfg.nCells itself is not changed, and the model is reloaded with it afterwards so the
           // read-back below uses the configured count.
           do {
             ParamProgram_SamplingParams(ncells, (float)(cfg.cellStart/10.0),(float)(cfg.cellSize/10.0),(float)(cfg.pulseLength[0]/10.0),cfg.speedOfSound);
             total_time = ParamProgram_GetFPGAProfileEndTime_us() + ParamProgram_GetDSPReadTime();

             ncells--;
            }while(total_time > cfg.pingInterval);

             ParamProgram_SamplingParams(cfg.nCells, (float)(cfg.cellStart/10.0),(float)(cfg.cellSize/10.0),(float)(cfg.pulseLength[0]/10.0),cfg.speedOfSound);
             if (ncells != cfg.nCells-1) {
               errString = "A maximum of " + (ncells + 1) + " cells can be collected with the given timing critera";
               ret = false;
             }
            }

          // Read back the values given by the FPGA settings
          cfg.cellStart = (int) (ParamProgram_GetFPGAProfileStart_mm(cfg.speedOfSound) * 10 + 0.5);  // Convert back to integer
          // Rounded read-back from the quantized model, in tenths of mm: a 5.0186 mm cell becomes
          // (int)(50.186 + 0.5) = 50.
          cfg.cellSize = (int) (ParamProgram_GetFPGACellSize_mm(cfg.speedOfSound) * 10  + 0.5); // Convert back to integer

          cfg.cellSizeSelected = ParamProgram_GetFPGACellSize_mm(cfg.speedOfSound);
          cfg.cellStartSelected = ParamProgram_GetFPGAProfileStart_mm(cfg.speedOfSound);   // mm

          int pingInterval = cfg.pingInterval;
          // From speedOfSound and freq[0] over the ping interval: 1500 × 250000 / (10000 × 100) =
          // 375 for a 100 us interval. With dual intervals the shorter extended interval is used,
          // giving a larger value.
          int ambiguityVelocity = (int) (cfg.speedOfSound * 250000.0f / (cfg.freq[0] * cfg.pingInterval));
          if (cfg.extendedPingInterval > 0) {
            ambiguityVelocity = (int) (cfg.speedOfSound * 250000.0f / (cfg.freq[0] * cfg.extendedPingInterval));
            // The main-to-extended ratio, negated and later taken as an absolute value. For 100
            // and 33 it is 3, but 3 × 33 = 99 is not 100, so the check fails and the extended
            // interval is reset to 100 / 3 = 33.
            final int dualPRFGain2 = -cfg.pingInterval/cfg.extendedPingInterval;

            if (Math.abs(dualPRFGain2) * cfg.extendedPingInterval != cfg.pingInterval) {
              cfg.extendedPingInterval = cfg.pingInterval / Math.abs(dualPRFGain2);
              errString = "Dual PRF interval must be an integral fraction of the ping interval";
              ret = false;
            }

            switch(Math.abs(dualPRFGain2)) {
            case 2:
            case 3:
            case 4:
            case 5:
              break;
            default:
              ret = false;
              errString = "Only ratios of 2, 3, 4 and 5 are supported for dual PRF";
            }

            // With dual intervals one cycle counts as two main intervals plus one extended; this
            // local pingInterval feeds the sample interval arithmetic below while cfg.pingInterval
            // stays unchanged.
            pingInterval = 2 * cfg.pingInterval + cfg.extendedPingInterval;
          }

            // Both ranges are in the ambiguity velocity's units: 375 × 3956 >> 10 = 1448
            // horizontally, while 375 × 1024 >> 10 leaves the vertical range at 375.
            cfg.horizontalVelocityRange=(ambiguityVelocity * scalex) >> 10;
            cfg.verticalVelocityRange=(ambiguityVelocity * scalez) >> 10;

            // Only for a user-set interval outside coordSystem 1 does velocityRange follow the
            // computed ambiguity velocity; otherwise the requested range stays.
            if (cfg.calcPingInterval == 0  && cfg.coordSystem!=1) {
              cfg.velocityRange = ambiguityVelocity;
            }

            // A nonzero syncType together with bottom check is resolved by turning sync off.
            if (cfg.syncType != 0 && cfg.bottom.enable != 0) {
              errString = "Instrument sync with bottom check enabled is not supported.";
              cfg.syncType = 0;
              ret = false;
            }

            // Sample interval in microseconds
            long sampleInterval = (long) (1E06 / cfg.sampleRate);
            // The requested rate as whole microseconds, e.g. 100 Hz gives 10000. Mode 1 rebuilds
            // it from ping pairs, 100 × (9 + 1) = 1000 for 9 pairs at 100 us; the default mode
            // derives pairs from it, 10000 / 100 = 100, then drops to 99 because 100 × 101 exceeds
            // 10000. Under syncType 2 it is fixed at 100000.
            if (cfg.syncType != 2) {
              switch (cfg.calcSampleRate) {
              case 1:
                if (cfg.ensemblePingPairs > 1024) {
                  errString = "Maximum of 1024 ping pair averages supported";
                  cfg.ensemblePingPairs = 1024;
                  ret = false;
                }
                if (cfg.ensemblePingPairs < 2) {
                  errString = "Minimum of 2 ping pair averages supported";
                  cfg.ensemblePingPairs = 2;
                  ret = false;
                }
                sampleInterval = pingInterval * (cfg.ensemblePingPairs + 1);
                break;
              case 2:
                if (cfg.ensemblePingPairs > 1024) {
                  errString = "Maximum of 1024 ping pair averages supported";
                  cfg.ensemblePingPairs = 1024;
                  ret = false;
                }
                if (cfg.ensemblePingPairs < 1) {
                  errString = "Minimum of 2 ping pair averages supported";
                  cfg.ensemblePingPairs = 1;
                  ret = false;
                }
                break;
              default:
                cfg.ensemblePingPairs = (int) (sampleInterval / pingInterval);
                int samp = pingInterval * (cfg.ensemblePingPairs + 1);
                if (samp > sampleInterval) {
                  cfg.ensemblePingPairs--;
                }
                if (cfg.ensemblePingPairs > 1024) {
                  errString = "Maximum of 1024 ping pair averages supported";
                  cfg.ensemblePingPairs = 1024;
                  ret = false;
                }
                if (cfg.ensemblePingPairs < 2) {
                  errString = "Minimum of 2 ping pair averages supported";
                  cfg.ensemblePingPairs = 2;
                  ret = false;
                }
                break;
              }
            } else {
              sampleInterval = 100000L;
            }
            // Recomputed from the possibly rebuilt integer interval, so the stored rate reflects
            // it: 1000 us gives exactly 1000 Hz.
            cfg.sampleRate = (float) (1E06 / sampleInterval);

            // Bottom check
            cfg.bottom.supported = 1;
            // Bottom check is always marked supported here; the checks that follow cap cells and
            // rate, hold its rate to 0.3 of the velocity rate when it is enabled and faster than a
            // third of it, and swap a reversed min and max.
            if (cfg.bottom.nCells > 1000) {
              cfg.bottom.nCells = 1000;
              errString = "Maximum of 100 bottom check cells exceeded.";
              ret = false;
            }
            if (cfg.bottom.sampleRate > 10.0f) {
              cfg.bottom.sampleRate = 10.0f;
              errString = "Bottom check sample Rate must be less than 10Hz.";
              ret = false;
            }
            if (3.0f * cfg.bottom.sampleRate > cfg.sampleRate && cfg.bottom.enable != 0) {
              cfg.bottom.sampleRate = (float) (0.3 * cfg.sampleRate);
              errString = "Bottom check sample rate must be less than one third the velocity sample rate.";
              ret = false;
            }
            if (cfg.bottom.minRange > cfg.bottom.maxRange) {
              int temp = cfg.bottom.minRange;
              cfg.bottom.minRange = cfg.bottom.maxRange;
              cfg.bottom.maxRange = temp;
            }
            // maxRange is in mm while cellSize is in tenths: minRange 100 with 50 cells of 20 ends
            // at 100 + 50 × 20 / 10 = 200.
            cfg.bottom.maxRange = (int) (cfg.bottom.minRange + cfg.bottom.nCells * cfg.bottom.cellSize / 10.0);

            // Beyond 1000 mm the start is held at or below 950 and the cell count recomputed in
            // tenths: minRange 900 with cellSize 20 gives 10 × 100 / 20 = 50 cells, then kept
            // between 1 and DOPPLER_MAXBINS.
            int MAX_RANGE_BOTTOM = 1000;      // mm
            if (cfg.bottom.maxRange > MAX_RANGE_BOTTOM) {
              if (cfg.bottom.minRange > MAX_RANGE_BOTTOM - 50) {
                cfg.bottom.minRange = MAX_RANGE_BOTTOM - 50;
              }
              cfg.bottom.nCells = 10 * (MAX_RANGE_BOTTOM - cfg.bottom.minRange) / cfg.bottom.cellSize;
              if (cfg.bottom.nCells == 0) {
                cfg.bottom.nCells = 1;
              }
              if (cfg.bottom.nCells > DOPPLER_MAXBINS) {
                cfg.bottom.nCells = DOPPLER_MAXBINS;
              }
              errString = "Maximum allowed range is "+MAX_RANGE_BOTTOM+"mm";
              ret = false;
            }

            // These read-backs use the timing model state left by the last
            // ParamProgram_SamplingParams call, which was loaded with the velocity cellStart,
            // cellSize and cell count, not with the bottom settings.
            cfg.bottom.minRange = (int) (ParamProgram_GetFPGAProfileStart_mm(cfg.speedOfSound) + 0.5);
            cfg.bottom.cellSize = (int) (ParamProgram_GetFPGACellSize_mm(cfg.speedOfSound) * 10 + 0.5);
            cfg.bottom.maxRange = (int) (cfg.bottom.minRange + cfg.bottom.nCells * cfg.bottom.cellSize / 10.0);
            cfg.bottom.cellSizeSelected = ParamProgram_GetFPGACellSize_mm(cfg.speedOfSound);
            cfg.bottom.minRangeSelected = cfg.bottom.minRange;

            // Derived size per bottom cell in tenths of mm, plus one; below 10 it is forced to 10
            // and maxRange extended. minRange 50, maxRange 60 and 20 cells give 100 / 20 + 1 = 6,
            // so maxRange becomes 50 + 20 × 10 / 10 = 70. The local size is not written back to
            // cfg.
            int cellSize = (cfg.bottom.maxRange - cfg.bottom.minRange) * 10 / cfg.bottom.nCells + 1;
            if (cellSize < 10) {
              cellSize = 10;
              cfg.bottom.maxRange = cfg.bottom.minRange + cfg.bottom.nCells * cellSize / 10;
            }

          return ret;
        }

    }

    /********************************************************************
	 * Class for the Vectrino II device
	 ********************************************************************/
	public class VectrinoIIDevice extends DeviceManager {
		
		/*
		 * Serial communications class.  Responsible for serial port handling
		 * and creating device readers (RawBufferInterfaces).
		 */
		
		public class SerialComms extends DeviceComms {
			/**
			 * Identifier of the port last looked up by openPort; serialPort is opened from it.
			 */
			CommPortIdentifier portId;
			/**
			 * null while closed; clearAll reopens the port instead of talking to it when it finds
			 * null here.
			 */
			SerialPort serialPort;
			/**
			 * Port name and speed are recorded only after a command mode reply and are reused by
			 * reOpenPort as both connect and desired speed, so a reopen never changes baud rate.
			 */
			String currPort;
			int portNumber;
			int connectedSpeed; // baudrate of connections
			/**
			 * Seconds; converted to ms for the port's receive timeout while the instrument is
			 * being contacted.
			 */
			float connectTimeout;// num sec for timeout on open and change speed
			/**
			 * Seconds; the receive timeout installed once the instrument has answered, and also
			 * the wait for port ownership in openPort.
			 */
			float timeout; // num sec for zero queue timeout
			
			/*
			 * Constructor
			 * Note that creating the comms object doesn't mean it's ready to use
			 */
			
			public SerialComms() {

			}

			/*
			 * close
			 * Close serial port
			 */	
			
			public void close() {
				// Clearing the field lets clearAll detect a closed port; the status light message
				// is sent even when no port was open.
				if (serialPort != null) {
					serialPort.close();
					serialPort = null;
				}
				sendLightStatusMessage(getNextStatusID(), "Port closed", (short)1, (short)0);
			}

			/*
			 * setTimeout
			 * set receive timeout period on serial port
			 */	
			
			public void setTimeout(int t) {
				// t is in ms. The superclass keeps it only when nonzero, while the port switches
				// its receive timeout off for 0; an unsupported operation is ignored and leaves
				// the previous port setting.
				super.setTimeout(t);
				if (testNoHardware) return;
				try {
					if (t == 0) serialPort.disableReceiveTimeout();
					else serialPort.enableReceiveTimeout(t);
				} catch (UnsupportedCommOperationException ex) { }
			}


			/* 
			 * registerListeners
			 * 
			 * Subscribe to some events, mostly so we don't put out error messages
			 * that have to be handled elsewhere
			 */

			private void registerListeners() {
				// gnu.io allows one event listener per port, so a second registration raises
				// TooManyListenersException, which is ignored here. A break interrupt triggers a
				// 10 ms pause and a full reopen with the saved settings; framing and overrun
				// events are only printed.
				try {
					serialPort.addEventListener(new SerialPortEventListener() {
						public void serialEvent(SerialPortEvent event) {
							if (event.getEventType() == SerialPortEvent.FE) {
								System.out.println("Serial port framing error");
							} else if (event.getEventType() == SerialPortEvent.OE) {
								System.out.println("Serial port overrun");
							} else if (event.getEventType() == SerialPortEvent.BI) {
								System.out.println("Serial port Break Interrupt");
								// Wait a little
								try {Thread.sleep(10);} catch (InterruptedException ex) { ex.printStackTrace(); } 
								reOpenPort();
							}
						}
					});

			} catch (TooManyListenersException t) { }
		
				// The port delivers overrun and break events to the listener only after these
				// calls.
				serialPort.notifyOnOverrunError(true);				
				serialPort.notifyOnBreakInterrupt(true);
			}
			
			
			/*
			 * reOpenPort
			 * 
			 * Re-open the port with previous parameter settings
			 */
			
			public boolean reOpenPort() {
				// Closes, enumerates the ports again and reopens with the saved port, speed and
				// timeouts; connectedSpeed is passed as both speeds, so openPort skips the baud
				// rate change.
				System.out.println("Serial port re-opening...");
				close();
				CommPortIdentifier.getPortIdentifiers();
				if (openPort(currPort, connectedSpeed, connectedSpeed, connectTimeout, timeout)) {
					return true;
				}
				return false;
			}

			/*
			 * openPort
			 *
			 * Open a serial port
			 * Parameters are in seconds, so have to multiply by 1000 for low level
			 * routines
			 */

			public boolean openPort(String defaultPort, int connectSpeed, int desiredSpeed, float connectTimeout, float timeout) {

				// Sequence: look up the port, close any open one, open it, set the line at
				// connectSpeed, install the connect timeout and streams, then switch to command
				// mode. After a command mode reply the operating timeout, port and desiredSpeed
				// are recorded; only when the reply carries the identifying text are the status
				// lights reset, the acknowledgement period read and the baud rate changed if
				// desiredSpeed differs. Each failure sends a status message with its errString,
				// and failures reaching the end also close the port.
				DataInputStream iStream = null;
				DataOutputStream oStream = null;
				boolean connected = false;
				errString = null;

				// Test mode records the requested settings without touching any port and reports
				// success.
				if (testNoHardware) {
					connectedSpeed = desiredSpeed;
					this.connectTimeout = connectTimeout;
					currPort = "Test";
					this.timeout = timeout;
					sendLightStatusMessage(getNextStatusID(), comms.currPort + "-" +
							comms.connectedSpeed, (short)4, (short)0);
					return true;
				}

				try {
					portId = CommPortIdentifier.getPortIdentifier(defaultPort);
				} catch (NoSuchPortException e2) {
					errString = defaultPort + " does not exist.  Check connection.";
					System.out.println(errString);
					sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
					return false;
				}
				if (serialPort != null) { 
					serialPort.close();
					serialPort = null;
				}
				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					try {
						// The wait for ownership uses the operating timeout converted from seconds
						// to ms.
						serialPort = (SerialPort) portId.open("VectrinoII", (int)(timeout * 1000));
					} catch (PortInUseException e1) {
						errString = "Could not open " + defaultPort + ". Port failure or port in-use by another application";
						System.out.println(errString);
						sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
						return false;
					}
					try {
						// In gnu.io 8, 1 and 0 mean 8 data bits, 1 stop bit and no parity; flow
						// control mode 0 is none.
						serialPort.setSerialPortParams(connectSpeed, 8, 1, 0);
						serialPort.setFlowControlMode(0);
						this.connectTimeout = connectTimeout;
						// The connect timeout applies only until the instrument answers; the
						// operating timeout replaces it below.
						setTimeout((int)(connectTimeout * 1000));
						connected = false;
						try {
							oStream = new DataOutputStream(serialPort.getOutputStream());			 
							iStream = new DataInputStream(serialPort.getInputStream());
							setHWStreams(iStream, oStream);
						} catch (IOException e) {
							close();
							errString = "Error initializing serial port I/O streams";
							System.out.println(errString);
							sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
							return false;
						}
						// Assignment inside the condition: connected records the command mode
						// result.
						if (connected = switchCommandMode(true)) {
							registerListeners();
							setTimeout((int)(timeout * 1000));
							this.currPort = defaultPort;
							this.connectedSpeed = desiredSpeed;
							this.timeout = timeout;
							// resultString was filled by switchCommandMode from the reply text; a
							// reply without the identifying text is treated as no instrument.
							if (resultString != null && resultString.contains("Vectrino-II")) {
								initStatus();
								System.out.println("Connected to VectrinoII on port " + defaultPort + ": " +
										resultString);
								// Do this to clear instrument settings so data acks off
								// Otherwise get extra data
								if (!getDataAcks(null)) {
									// if we are here, probably a bad open, but should be ok
									errString = null;
								}
								// See if port is opening at last used speed
								if (connectSpeed == desiredSpeed) return true;
								else {
									// The port was opened at connectSpeed; the instrument and port
									// are moved to desiredSpeed and that change's result becomes
									// the result of the open.
									return changeBaudRate(desiredSpeed);
								}
							} else {
								errString = "No instrument detected on port " + defaultPort;
								System.out.println(errString);
							}
						}
					} catch (UnsupportedCommOperationException e) {
						errString = "Unsupported setup operation on serial port " + defaultPort;
					}
					catch (IOException e) {
						errString = "No instrument detected on port " + defaultPort;
					}
				} 
				else
					errString = "No serial ports found";

				// Reached after unsupported port settings, I/O errors, an unidentified reply or a
				// non-serial port; each closes the port and reports errString.
				close();
				sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
				return false;
			}

			/*
			 * changeBaudRate
			 *
			 * change baud rate, 
			 * sends a 'save config' command to assure that baudrates is saved. This means
			 * that baudrate changes are not dynamically alterable, but at least you are
			 * assured that the config is stored 
			 */

			public boolean changeBaudRate(int baudRate) {

				// Order: pause 100 ms, ask the instrument to change speed at the old rate (the
				// superclass waits for success, pauses 250 ms and flushes), then set the host port
				// to the new rate, pause 10 ms, re-enter command mode and save the rate, which
				// must be answered with success. Test mode only records the rate.
				if (testNoHardware) {
					connectedSpeed = baudRate;
					return true;
				}
				// Wait a little before changing baudrate
				try {Thread.sleep(100);} catch (InterruptedException ex) {}
				try {
					if (super.changeBaudRate(baudRate)) {
						// Set the port for new baud rate
						serialPort.setSerialPortParams(baudRate, 8, 1, 0);
						serialPort.setFlowControlMode(0);	
						// Wait for change to take effect
						try {Thread.sleep(10);} catch (InterruptedException ex) {}
						// Recorded as soon as the host side has switched, before the save is
						// confirmed, so a later reopen uses the new rate even if saving fails.
						connectedSpeed = baudRate;
					} else {
						errString = "Baud rate change failed";
						return false;
					}
					// store baudrate
					switchCommandMode(true);
					// Sent only after switchCommandMode has re-established contact at the new
					// rate.
					writeBlock(VECTRINOII_COMMAND_SAVE_BAUDRATE);
					if (readBlock() == VECTRINOII_ID_SUCCESS) return true;
					else errString = "Baud rate save failed";
				} catch (IOException ex) {
					// this is survivable, but need to notify user
					errString = ex.getMessage() + " during baud rate change";
				} catch (UnsupportedCommOperationException e) {
					errString = "Baud rate of " + baudRate + "not supported";
				}
				return false;
			}


		}

		/**
		 * The one communications object, created in the device constructor; it also owns every raw
		 * data reader class and record format used below.
		 */
		SerialComms comms;
		
		/*
		 * Buffer rings and readers
		 */
		
    //Velocity, bottom, header and beam check buffers
		int currVelBuffer;
		/**
		 * Rings of buffers filled in turn by readData, each with its current index; the velocity
		 * ring gets every buffer left after the stop, header, bottom and beam check buffers, 57 -
		 * 1 - 2 - 4 - 4 = 46.
		 */
		DeviceBuffer[] velBuffers;
		int currBottomBuffer;
		DeviceBuffer[] bottomBuffers;
		int currBeamCheckBuffer;
		DeviceBuffer[] beamCheckBuffers;
		int currHeaderBuffer;
		DeviceBuffer[] headerBuffers;
		/**
		 * Scratch readers outside the rings: when readData cannot lock the current ring slot, the
		 * block is parsed into one of these, acknowledged and counted as dropped.
		 */
		RawBufferInterface velReader;
		RawBufferInterface velHeaderReader;
		RawBufferInterface bottomReader;
		RawBufferInterface beamCheckReader;
		/**
		 * buffers[0], with no raw data and type -1; readData queues it to signal the end of
		 * collection after a timeout, a full instrument buffer or a stop message.
		 */
		DeviceBuffer stopBuffer;
		/**
		 * Most recent header buffer readData filled; start clears it and getHeaderBuffer returns
		 * it locked.
		 */
		DeviceBuffer lastHeaderBuffer;

		/**
		 * Blocks discarded since the last stored one; the count is copied into the next stored
		 * buffer's dropped field and reset.
		 */
		int droppedCount; // for tracking number of drops

		/**
		 * Status last shown by updateRunStatus; a new light message is sent only when the masked
		 * status differs from it.
		 */
		short oldStatus;  // for recording instrument error codes

		/**
		 * Values written into DeviceBuffer.type for these blocks; configure sets the bottom and
		 * beam check values to the index their set receives in dataBlock.sets, and probe check
		 * uses 0 because its set is then the only one.
		 */
		short probeCheckBufferType = 0;
		short beamCheckBufferType = 4;
		short bottomCheckBufferType = 3;
        /**
         * Counts simulated blocks in test mode; every 20th becomes a bottom check block when
         * bottom check is enabled.
         */
        int rcount = 0;
        /**
         * Cleared by the instrument's setup; readData sets it on a header and warns once if a
         * velocity block arrives before any header.
         */
        boolean headerReceived;

        /**
         * Communications meta class
         * Management class for communication with the Vectrino.
         * This class holds the buffers and stream used to read data
         * from the Vectrino instrument.
         */
        public class DeviceComms {
			/**
			 * Result string and header
			 */
			String resultString;
            /**
             * Shared by readBlock and writeBlock: after a read it holds the received ID, size and
             * refer, which callers inspect; writeBlock overwrites sync, ID and size but keeps
             * refer, which generateAcknowledgement sets before sending.
             */
            VectrinoII.tCommandHeader header;  // Input or output header.
			/**
			 * Internal buffer streams and input buffer
			 */
			ByteArrayInputStream bufIn;
			/**
			 * Payload staging: callers write a record through dOut, and writeBlock sends and
			 * resets it. A record sent after addCheckSum must already contain its two checksum
			 * bytes, because addCheckSum overwrites the last two bytes written.
			 */
			ChecksumByteArrayOutputStream bufOut;
            /**
             * Holds one 8-byte header, whose last two bytes receive the checksum of the first six.
             */
            ChecksumByteArrayOutputStream bufHdrOut;
            /**
             * readBlock reads the header into the start of this array and then overwrites it with
             * the payload from offset 0, so payload parsing through dIn or readString always
             * starts at position 0.
             */
            byte[] inputBuffer;     // input data buffer
			/**
			 * Data streams
			 */
			DataInputStream dIn;
			DataOutputStream dOut;
            DataOutputStream hdrOut;
            DataInputStream hwIn;
            DataOutputStream hwOut;
			/**
			 * Class options
			 */
			boolean dBAmplitudes;
			/**
			 * Set by getConfig when the configuration reply has the expected size and versions,
			 * cleared on a mismatch and by an unexpected capabilities record; setters refuse to
			 * write while it is false.
			 */
			boolean firmwareCompatible;
			boolean testNoHardware;

			/**
			 * 0 disables acknowledgements; N requests one for every block whose refer is a
			 * multiple of N.
			 */
			short acksRequired;
            InstrumentConfigCheckTest testConfig;
            public boolean logging = false;
            /**
             * Largest payload readBlock accepts; bigger messages are flushed and rejected.
             */
            static final int bufSize = 40960;
            /**
             * Copied from the configuration by getConfig and used by switchMeasurementMode.
             */
            int syncType;
            /**
             * Set when measurement starts under syncType 1 or 2; readData then keeps waiting
             * through read timeouts and shows a waiting message until the first block other than
             * beam check clears it.
             */
            private boolean ignoreReadTimeout;
            static final int MAX_FILE_SIZE = 262144;
            /**
             * Largest firmware payload per UPGRADE block, not counting the two 16-bit fields in
             * front of it.
             */
            static final int CHUNK_SIZE = 2048;
            /**
             * Created on the first upgrade call and reset whenever a transfer restarts at pos 0;
             * it covers every byte sent since then.
             */
            MessageDigest digest;
            /**
             * Sequence number written in front of each chunk; reset only when pos is 0.
             */
            int upgradeSent;
            /**
             * Animation step shared by the simulated bottom check and beam check readers.
             */
            int timeMoveBC;
            /**
             * Shared by every VelocityHeaderData, which allocates and fills them; VelData.process
             * subtracts the dB copy to get SNR, so its values are only as current as the last
             * processed header.
             */
            int [][] noiseAmplitudeData;  // Data buffer for the noise amplitude data.
            int [][] noiseAmplitudeDatadB;  // Data buffer for the noise amplitude data in dB.
            /**
             * Set by the instrument's configure from the configuration and then overwritten by
             * each header read; BeamCheckData.process uses them with ssound in m/s to place
             * sampling windows.
             */
            public int ping1;            // first ping value
            public int ping2;            // second ping value
            public double ssound;

            public void testMode(boolean mode) {
                // Besides switching test mode, marks the firmware compatible so setters that check
                // it do not refuse.
                VectrinoIIDevice.this.errString = null;
                testNoHardware = mode;
                firmwareCompatible = true;
            }

            public boolean testMode() {
                return testNoHardware;
            }

            // Output buffer whose last two bytes receive the checksum of the preceding data
            private class ChecksumByteArrayOutputStream extends ByteArrayOutputStream {
                public ChecksumByteArrayOutputStream(int size) {
                    super(size);
                }

                /**
                 * Checksums everything but the last two bytes and stores the result there low byte
                 * first, so the caller must have written a two-byte placeholder as the final
                 * field. For an 8-byte header the sum covers bytes 0 to 5.
                 */
                public void addCheckSum() {
                    int csum = DeviceComms.this.checkSum(buf, count - 2);
                    buf[count - 2] = (byte) (csum & 0xff);
                    buf[count - 1] = (byte) (csum >> 8 & 0xff);
                }
            }

            public DeviceComms() {
                // Each stream works on one fixed buffer: dIn reads inputBuffer, dOut fills bufOut
                // and hdrOut fills bufHdrOut.
                header = new VectrinoII.tCommandHeader();
                inputBuffer = new byte[bufSize];
                bufIn = new ByteArrayInputStream(inputBuffer);
                bufOut = new ChecksumByteArrayOutputStream(bufSize);
                // 8 bytes: size of a command header
                bufHdrOut = new ChecksumByteArrayOutputStream(8);
                hdrOut = new DataOutputStream(bufHdrOut);
                dIn = new DataInputStream(bufIn);
                dOut = new DataOutputStream(bufOut);
                status = 0;
                firmwareCompatible = false;
                testConfig = new InstrumentConfigCheckTest();
                acksRequired = 0;
            }

            /**
             * Port streams installed by openPort; every framed read and write goes through them.
             */
            public void setHWStreams(DataInputStream in, DataOutputStream out) {
                hwIn = in;
                hwOut = out;
            }

            /**
             * Rewinds the input view and empties any staged payload.
             */
            public void resetIO() {
                bufIn.reset();
                bufOut.reset();
            }

            // Sums little-endian 16-bit words, seeded with 0xB58C
            public short checkSum(byte[] buff, int n) {
                // Keeps only the low 16 bits of the running sum, and n is expected to be even.
                // Bytes 01 02 add 0x0201, giving 0xB58C + 0x0201 = 0xB78D.
                int check_sum = 46476;
                for (int i = 0; i < n; i += 2) {
                    check_sum += (buff[i] & 0xff) + ((buff[i + 1] & 0xff) << 8);
                }
                return (short) (check_sum & 0xffff);
            }

            /**
             * Same sum starting at offset; data records are checked with offset 2, so their first
             * two bytes stay out of the sum.
             */
            public short checkSum(byte[] buff, int offset, int n) {
                int check_sum = 46476;
                for (int i = 0; i < n; i += 2) {
                    check_sum += (buff[i + offset] & 0xff) + ((buff[i + 1 + offset] & 0xff) << 8);
                }
                return (short) (check_sum & 0xffff);
            }

            public void addCheckSum() {
                bufOut.addCheckSum();
            }

            /**
             * Skips whatever is buffered and repeats while more has arrived; it returns once
             * nothing is available at that moment, and read errors are ignored.
             */
            public void flushInput() {
                try {
                    while (hwIn.available() != 0) {
                        hwIn.skip(hwIn.available());
                    }
                } catch (IOException e) {}
            }

            /**
             * Reads one framed message: hunt for the sync byte one byte at a time, gather the rest
             * of the 8-byte header, verify its checksum, then read dataSize payload bytes into
             * inputBuffer from offset 0. Returns the header ID; timeouts raise EOFException and
             * protocol errors IOException. Synchronized with writeBlock so reads and writes on the
             * shared buffers do not run at once.
             */
            public synchronized int readBlock() throws IOException {
                if (testNoHardware) {
                    return VectrinoIIInstrument.VECTRINOII_ID_SUCCESS;
                }
                dIn.reset();
                long curr_time = System.currentTimeMillis();
                int rd;
                // Wait up to 5 seconds for the sync byte (0xA5)
                do {
                    // A zero-byte read is taken as the port's receive timeout expiring with
                    // nothing received.
                    rd = hwIn.read(inputBuffer, 0, 1);
                    if (rd == 0) {
                        throw new EOFException("Read time out");
                    }
                } while (System.currentTimeMillis() - curr_time < 5000L && inputBuffer[0] != VECTRINOII_SYNC_BYTE);
                if (inputBuffer[0] != VECTRINOII_SYNC_BYTE) {
                    if (logging) {
                        System.out.println("Sync failure");
                    }
                    throw new IOException("Failed to sync to input stream");
                }
                // Read the rest of the 8-byte header
                int currpos = 1;
                while (currpos < 8) {
                    // The port may return fewer bytes than asked, so the header is gathered in a
                    // loop.
                    rd = hwIn.read(inputBuffer, currpos, 8 - currpos);
                    if (rd <= 0) {
                        if (logging) {
                            System.out.println("Received message with command " + header.ID + " of length "
                                    + header.dataSize + ". Timeout on reading header");
                        }
                        throw new EOFException("Read time out on header");
                    }
                    currpos += rd;
                }
                short csum = checkSum(inputBuffer, 8 - 2);
                header.read(dIn);
                // The payload is about to overwrite inputBuffer from 0, so the view is rewound now
                // and callers parse the payload from its first byte.
                bufIn.reset();
                if (csum != header.checksum) {
                    // Flushing discards the rest of the corrupted message so the next hunt starts
                    // on fresh data.
                    flushInput();
                    if (logging) {
                        System.out.println("Received message with command " + header.ID + " of length "
                                + header.dataSize + ". Header checksum failed (0x"
                                + Integer.toHexString(csum & 0xffff) + "!=0x"
                                + Integer.toHexString(header.checksum & 0xffff) + ")");
                    }
                    throw new IOException("Checksum failure on header");
                }
                if (header.dataSize > 0) {
                    // Oversized messages are discarded rather than truncated.
                    if (header.dataSize > bufSize) {
                        flushInput();
                        throw new IOException("Incoming message exceeds available buffer size");
                    }
                    currpos = 0;
                    while (currpos < header.dataSize) {
                        rd = hwIn.read(inputBuffer, currpos, header.dataSize - currpos);
                        if (rd > 0) {
                            currpos += rd;
                            continue;
                        }
                        if (logging) {
                            System.out.println("Received message with command " + header.ID + " of length "
                                    + header.dataSize + ". Timeout on reading data");
                        }
                        flushInput();
                        throw new EOFException("Read time out (expected " + header.dataSize + " received "
                                + currpos + ")");
                    }
                }
                if (logging) {
                    System.out.println("Received message with command " + header.ID + " of length "
                            + header.dataSize);
                }
                // The payload stays in inputBuffer only until the next readBlock, so callers must
                // finish parsing it before then.
                return header.ID;
            }

            public String readString() throws IOException {
                // Decodes the whole payload with the platform default charset, regardless of any
                // position already reached through dIn.
                String rets = new String(inputBuffer, 0, header.dataSize);
                bufIn.reset();
                return rets;
            }

            /**
             * Flushes pending input first so stale bytes are not taken as the reply, then sends
             * the header with its checksum followed by the staged payload. dataSize is the staged
             * byte count, so an empty payload sends a bare header; refer is not touched here.
             */
            public synchronized void writeBlock(short id) throws IOException {
                if (testNoHardware) {
                    return;
                }
                flushInput();
                header.sync = VECTRINOII_SYNC_BYTE;
                header.ID = id;
                header.dataSize = bufOut.size();
                bufHdrOut.reset();
                header.write(hdrOut);
                bufHdrOut.addCheckSum();
                bufHdrOut.writeTo(hwOut);
                if (header.dataSize > 0) {
                    bufOut.writeTo(hwOut);
                    bufOut.reset();
                }
                if (logging) {
                    System.out.println("Wrote message with command " + header.ID + " of length " + header.dataSize);
                }
            }

            /**
             * Expects a success reply of exactly one byte, stored in acksRequired and, when acks
             * is given, in acks[0]. An error reply puts the instrument's text in errString; any
             * other ID is reported as still measuring.
             */
            public boolean getDataAcks(byte[] acks) throws IOException {
                if (testNoHardware) {
                    return true;
                }
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_GET_DATAACK);
                if (readBlock() == VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                    TypeIO typeIO = new TypeIO();
                    if (header.dataSize == 1) {
                        acksRequired = typeIO.readInt8_t(dIn);
                        if (acks != null) {
                            acks[0] = (byte) acksRequired;
                        }
                        return true;
                    }
                    VectrinoIIDevice.this.errString = "Data size invalid in GET DATAACK";
                    return false;
                }
                if (header.ID == VectrinoIIInstrument.VECTRINOII_ID_ERR) {
                    resultString = readString();
                    VectrinoIIDevice.this.errString = new String(resultString);
                    return false;
                }
                VectrinoIIDevice.this.errString = "Instrument is still in measurement mode";
                return false;
            }

            /**
             * The value goes out as a uint8 payload; acksRequired changes only after the
             * instrument confirms.
             */
            public boolean setDataAcks(short acks) throws IOException {
                if (testNoHardware) {
                    return true;
                }
                TypeIO typeIO = new TypeIO();
                bufOut.reset();
                typeIO.writeUint8_t(acks, dOut);
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_SET_DATAACK);
                if (readBlock() == VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                    acksRequired = acks;
                    return true;
                }
                if (header.ID == VectrinoIIInstrument.VECTRINOII_ID_ERR) {
                    resultString = readString();
                    VectrinoIIDevice.this.errString = new String(resultString);
                    return false;
                }
                VectrinoIIDevice.this.errString = "Instrument is still in measurement mode";
                return false;
            }

            /**
             * Test mode copies the stored settings into the Selected fields, converting tenths of
             * mm to mm. Otherwise the reply must be 184 bytes with configuration version 6 and
             * bottom version 3; a mismatch flushes input, clears firmwareCompatible and returns
             * false, and a checksum mismatch on a valid version throws.
             */
            public boolean getConfig(VectrinoII.tVectrinoIIConfig config) throws IOException {
                if (testNoHardware) {
                    config.beam.cellSizeSelected = config.beam.cellSize / 10.0F;
                    config.beam.maxRangeSelected = config.beam.maxRange;
                    config.beam.minRangeSelected = config.beam.minRange;
                    config.bottom.cellSizeSelected = config.bottom.cellSize / 10.0F;
                    config.bottom.maxRangeSelected = config.bottom.maxRange;
                    config.bottom.minRangeSelected = config.bottom.minRange;
                    config.cellSizeSelected = config.cellSize / 10.0F;
                    config.cellStartSelected = config.cellStart / 10.0F;
                    return true;
                }
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_GET_CFG);
                if (readBlock() == VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                    // 184 bytes: size of a configuration block
                    if (184 != header.dataSize) {
                        VectrinoIIDevice.this.errString = "Incompatible firmware load";
                        int b = hwIn.available();
                        System.out.println("Config size mismatch.  Flushing " + b + " bytes");
                        VectrinoIIDevice.this.comms.flushInput();
                        firmwareCompatible = false;
                        return false;
                    }
                    firmwareCompatible = true;
                    // Computed on the raw bytes before parsing: the first 182 bytes, checked
                    // against the checksum field at the end of the record.
                    short csum = checkSum(inputBuffer, 184 - 2);
                    config.read(dIn);
                    if (config.version == 6 && config.bottom.version == 3) {
                        bufIn.reset();
                        if (csum != config.checksum) {
                            throw new IOException("Checksum failure on configuration");
                        }
                        // Remembered for switchMeasurementMode, which decides from it whether read
                        // timeouts are expected.
                        syncType = config.syncType;
                        return true;
                    }
                    VectrinoIIDevice.this.errString = "Incompatible firmware load";
                    int b = hwIn.available();
                    System.out.println("Config version mismatch.  Flushing " + b + " bytes");
                    VectrinoIIDevice.this.comms.flushInput();
                    firmwareCompatible = false;
                    return false;
                }
                if (header.ID == VectrinoIIInstrument.VECTRINOII_ID_ERR) {
                    resultString = readString();
                    VectrinoIIDevice.this.errString = new String(resultString);
                    return false;
                }
                VectrinoIIDevice.this.errString = "Instrument is still in measurement mode";
                return false;
            }

            /**
             * Versions are stamped before the test branch, so verifyConfig also sees them. With
             * hardware the record is serialized, its last two bytes replaced by the checksum and
             * sent; only a success reply returns true.
             */
            public boolean setConfig(VectrinoII.tVectrinoIIConfig config) throws IOException {
                config.version = 6;
                config.bottom.version = 3;
                config.beam.version = 3;
                if (testNoHardware) {
                    // In test mode verifyConfig corrects the configuration in place and its error
                    // text becomes the device's.
                    if (!testConfig.verifyConfig(config)) {
                        VectrinoIIDevice.this.errString = testConfig.errString;
                        return false;
                    }
                    return true;
                }
                if (!firmwareCompatible) {
                    VectrinoIIDevice.this.errString = "Incompatible firmware load";
                    System.out.println("Incompatible firmware load in SetConfig");
                    return false;
                }
                config.write(dOut);
                addCheckSum();
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_SET_CFG);
                int status = readBlock();
                if (status == VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                    return true;
                }
                if (status == VectrinoIIInstrument.VECTRINOII_ID_ERR) {
                    resultString = readString();
                    VectrinoIIDevice.this.errString = new String(resultString);
                } else {
                    VectrinoIIDevice.this.errString = "Instrument is still in measurement mode";
                }
                return false;
            }

            /**
             * Sends six '@' characters when asked, then the break text, flushes, sends
             * MODE_COMMAND, waits 50 ms and flushes again, so any reply to the first request is
             * discarded and the reply to the second is read. Either 0x1515 or 0x0606 is accepted,
             * and when the text identifies the instrument the received ID is adopted as success
             * and the other as error. Any other ID or text returns false.
             */
            public boolean switchCommandMode(boolean sw_break) throws IOException {
                if (testNoHardware) {
                    return true;
                }
                if (sw_break) {
                    hwOut.writeBytes("@@@@@@");
                }
                hwOut.writeBytes(VectrinoIIInstrument.VECTRINOII_BREAK_STRING);
                flushInput();
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_MODE_COMMAND);
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {}
                flushInput();
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_MODE_COMMAND);
                int result = readBlock();
                // Cleared before the reply is checked, so a failed switch leaves no old text for
                // openPort to match.
                resultString = null;
                if (result != VectrinoIIInstrument.VECTRINOII_ID_SUCCESS
                        && result != VectrinoIIInstrument.VECTRINOII_ID_ERR) {
                    return false;
                }
                resultString = readString();
                bufIn.reset();
                if (resultString != null && resultString.contains("Vectrino-II")) {
                    // Adopt the success/error IDs the instrument answered with
                    if (result == 0x1515) {
                        VectrinoIIInstrument.VECTRINOII_ID_SUCCESS = 0x1515;
                        VectrinoIIInstrument.VECTRINOII_ID_ERR = 0x0606;
                    } else {
                        VectrinoIIInstrument.VECTRINOII_ID_SUCCESS = 0x0606;
                        VectrinoIIInstrument.VECTRINOII_ID_ERR = 0x1515;
                    }
                    return true;
                }
                return false;
            }

            public boolean ignoreTimeout() {
                return ignoreReadTimeout;
            }

            public void clearIgnoreTimeout() {
                ignoreReadTimeout = false;
            }

            /**
             * Returns whether the instrument confirmed; for syncType 1 or 2 readData is told to
             * tolerate timeouts while waiting for the external signal.
             */
            public boolean switchMeasurementMode() throws IOException {
                if (testNoHardware) {
                    System.out.println("Switching to measurement mode");
                    return true;
                }
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_MODE_MEASURE);
                boolean result = readBlock() == VectrinoIIInstrument.VECTRINOII_ID_SUCCESS;
                if (!result) {
                    VectrinoIIDevice.this.errString = "Failed to enter measurement mode";
                } else if (syncType == 2 || syncType == 1) {
                    ignoreReadTimeout = true;
                }
                return result;
            }

            public String getResultString() {
                return new String(resultString);
            }

            // Sends buff in chunks; a null buff finishes the upgrade with the MD5 of all data sent
            public boolean upgradeFirmware(byte[] buff, int pos, int totalLength) throws IOException {
                // Each call with data adds all of buff to the digest and sends it in chunks of at
                // most 2048 bytes, each prefixed by the meta value (1 while pos is 0, otherwise 3)
                // and the running sequence number; the first refused chunk stops with the reply
                // text. Because pos grows after each chunk, one 5000-byte call at pos 0 sends
                // 2048, 2048 and 904 bytes with meta 1, 3, 3 and sequence 0, 1, 2. The closing
                // block carries meta 2, sequence 0 and the digest, and success is followed by a
                // reset.
                TypeIO typeIO = new TypeIO();
                if (digest == null) {
                    try {
                        digest = MessageDigest.getInstance("MD5");
                    } catch (NoSuchAlgorithmException e) {
                        VectrinoIIDevice.this.errString = "No MD5 algorithm available for use";
                        return false;
                    }
                }
                if (buff != null) {
                    int sent = 0;
                    if (pos == 0) {
                        // Starting over at pos 0 drops any earlier partial transfer from the
                        // digest and the sequence count.
                        digest.reset();
                        upgradeSent = 0;
                    }
                    digest.update(buff);
                    while (sent < buff.length) {
                        int send_bytes = buff.length - sent;
                        if (send_bytes > CHUNK_SIZE) {
                            send_bytes = CHUNK_SIZE;
                        }
                        if (pos == 0) {
                            typeIO.writeUint16_t(1, dOut);
                        } else {
                            typeIO.writeUint16_t(3, dOut);
                        }
                        typeIO.writeUint16_t(upgradeSent, dOut);
                        dOut.write(buff, sent, send_bytes);
                        writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_UPGRADE);
                        if (readBlock() != VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                            VectrinoIIDevice.this.errString = readString();
                            return false;
                        }
                        sent += send_bytes;
                        pos += sent;
                        upgradeSent++;
                    }
                    return true;
                }
                typeIO.writeUint16_t(2, dOut);
                typeIO.writeUint16_t(0, dOut);
                // digest() also resets the digest, so the next transfer starts from an empty
                // digest.
                byte[] md5 = digest.digest();
                // The 16-byte digest follows the two 16-bit fields written through dOut, since
                // both writes fill bufOut.
                bufOut.write(md5);
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_UPGRADE);
                if (readBlock() != VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                    VectrinoIIDevice.this.errString = readString();
                    System.out.println("Upgrade failed: " + VectrinoIIDevice.this.errString);
                    return false;
                }
                System.out.print("Upgrade succeeded: MD5 ");
                for (int i = 0; i < md5.length; i++) {
                    String bstr = Integer.toHexString(md5[i] & 0xff);
                    System.out.print(bstr);
                }
                System.out.println("");
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_RESET);
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {}
                return true;
            }

            /**
             * Requires a 104-byte success reply and verifies the checksum of its first 102 bytes
             * against the record's own field; any non-success reply is read as text into
             * errString.
             */
            public boolean getProdConf(VectrinoII.tPdProdConf config) throws IOException {
                if (testNoHardware) {
                    return true;
                }
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_GET_PRODCONF);
                if (readBlock() == VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                    // 104 bytes: size of a production configuration block
                    if (104 != header.dataSize) {
                        VectrinoIIDevice.this.errString = "Incompatible firmware load";
                        System.out.println("Incompatible firmware load in getProdConf");
                        return false;
                    }
                    short csum = checkSum(inputBuffer, 104 - 2);
                    config.read(dIn);
                    bufIn.reset();
                    if (csum != config.hChecksum) {
                        throw new IOException("Checksum failure on prodconf");
                    }
                    return true;
                }
                resultString = readString();
                VectrinoIIDevice.this.errString = new String(resultString);
                return false;
            }

    /*************************************************************
     * Device meta methods
     *************************************************************/
		public boolean setProdConf(VectrinoII.tPdProdConf config) throws IOException
		{

			// Writes the production record with a freshly computed checksum in its last two bytes,
			// refusing while the firmware is marked incompatible; an error reply carries text, and
			// any other ID means the instrument is still measuring.
			if  (testNoHardware) {
				return true;
			}

			if (!firmwareCompatible)
			{
				errString="Incompatible firmware load";
				return false;
			}

			// Write command
			config.write(dOut);
			addCheckSum();
			writeBlock(VECTRINOII_COMMAND_SET_PRODCONF);

			int devResponse = readBlock();
			if (devResponse == VECTRINOII_ID_SUCCESS)
			{
				return true;
			}
			else if (devResponse == VECTRINOII_ID_ERR)
			{
				resultString = readString();
				errString=new String(resultString);
			}
			else
			{
				errString = "Instrument is still in measurement mode";
			}

			return false;
		}

		public boolean getHeadConf(VectrinoII.tPdHeadConf config) throws IOException
		{

			// Parses a success reply as a 224-byte record and verifies its checksum over the first
			// 222 bytes; a wrong size returns false. Any other reply returns true with acSerialNo
			// set to UNREAD, which is the only sign the record was not read.
			if (testNoHardware)
				return true;
			
			writeBlock(VECTRINOII_COMMAND_GET_HEADCONF);

			if (readBlock()==VECTRINOII_ID_SUCCESS)
			{
				short csum=checkSum(inputBuffer,224-2);//Last two chars of record is cn word
				config.read(dIn);
				
				if (224!=header.dataSize)
				{
					errString="Incompatible firmware load";
					System.out.println("Incompatible firmware load in getHeadConf");
					return false;
				}				
				bufIn.reset();
				if (csum!=config.hChecksum)
					throw new IOException("Checksum failure on headconf");
				
			}

			else 
				config.acSerialNo="UNREAD";
				
			return true;
		}

		public boolean setHeadConf(VectrinoII.tPdHeadConf config) throws IOException
		{

			// Same flow as setProdConf, with the head record and SET_HEADCONF.
			if  (testNoHardware)
				return true;
				
			if (!firmwareCompatible)
			{
				errString="Incompatible firmware load";
				return false;
			}
			
			// Write command
			config.write(dOut);
			addCheckSum();
			writeBlock(VECTRINOII_COMMAND_SET_HEADCONF);

			int devResponse = readBlock();
			if (devResponse == VECTRINOII_ID_SUCCESS)
			{
				return true;
			}
			else if (devResponse == VECTRINOII_ID_ERR)
			{
				resultString = readString();
				errString=new String(resultString);
			}
			else
			{
				errString = "Instrument is still in measurement mode";
			}
			return false;
		}

		public boolean getCapabilities(VectrinoII.tCapabilities config) throws IOException
		{

			// Reads the capabilities record without requiring firmware compatibility. A checksum
			// mismatch throws unless the stored checksum is 0 and the version is 1 or lower; a
			// version other than 2 or a size other than 98 clears firmwareCompatible. Every case
			// that does not throw returns true, including a non-success reply.
			if  (testNoHardware) {
				return true;
			}

			// Write command
			writeBlock(VECTRINOII_COMMAND_GET_LICENSEDCAP);

			if (readBlock()==VECTRINOII_ID_SUCCESS)
			{
				short csum=checkSum(inputBuffer,98-2);//Last two chars of record is cn word
				config.read(dIn);
				
				// Note we DO NOT require firmware compatibility in
				// this case
				if (csum!=config.checksum && (config.checksum != 0 || config.version>1))
					throw new IOException("Checksum failure on capabilities record read");
				if (config.version!=2 || config.size!=98)
				{
					firmwareCompatible=false;
					errString="Incompatible firmware load";
                    System.out.println("Incompatible firmware load in getLicensedCap. Version "+config.version+" ("+2+") Size "+config.size+" ("+98+")");
				}

			}
			return true;
		}
		
		public boolean setLicense(String license, VectrinoII.tCapabilities cap) throws IOException {

			// The license goes out as a TypeIO string; a success reply carries the resulting
			// capabilities record, parsed into cap.
			if  (testNoHardware)
				return true;
				
			if (!firmwareCompatible)
			{
				errString="Incompatible firmware load";
				return false;
			}
			
			TypeIO t=new TypeIO();
			t.writeString(license, dOut);
			writeBlock(VECTRINOII_COMMAND_SET_LICENSE);

			int devResponse=readBlock();
			if (devResponse==VECTRINOII_ID_SUCCESS) {
				cap.read(dIn);
				return true;   
			}
			else if (devResponse == VECTRINOII_ID_ERR)
			{
				resultString = readString();
				errString=new String(resultString);
			}
			else
			{
				errString = "Instrument is still in measurement mode";
			}

			return false;
		}
		
		public String getLicense() throws IOException {
			TypeIO t=new TypeIO();

			// null means test mode, incompatible firmware or a refused request; the last two leave
			// their reason in errString.
			if  (testNoHardware)
				return null;
				
			if (!firmwareCompatible) {
				errString="Incompatible firmware load";
				System.out.println("Incompatible firimware in getLicense");
				return null;
			}

			// Write command			
			writeBlock(VECTRINOII_COMMAND_GET_LICENSE);

			int devResponse=readBlock();
			if (devResponse==VECTRINOII_ID_SUCCESS) {
				return t.readString(dIn);
			}
			else if (devResponse == VECTRINOII_ID_ERR) {
				resultString = readString();
				errString=new String(resultString);
			}
			else {
				errString = "Instrument is still in measurement mode";
			}

			return null;
		}
		
		public boolean getProfileCalibration(ProfileCalibration config, boolean full) throws IOException
		{

			// On success the 70 bytes after the first two are checked against hdrChecksum; then
			// the reply length must equal 72 plus cellElemSize × nCells and the version must be 1,
			// or it throws, before the matrices are read. A header checksum mismatch or a
			// non-success reply only sets nCells to 0 and still returns true, so callers must test
			// nCells.
			if  (testNoHardware)
				return true;

			if (full)
				dOut.writeByte(1);
			else
				dOut.writeByte(0);

			// Write command
			writeBlock(VECTRINOII_COMMAND_GET_PROFCALIB);

			int devResponse = readBlock();

			if (devResponse == VECTRINOII_ID_SUCCESS)
			{
				short csum=checkSum(inputBuffer,2,72-2);
				config.read(dIn);
				if (csum==config.hdrChecksum)
				{
					// Long arithmetic for the product. For example 30 cells of 64 bytes give 72 +
					// 1920 = 1992 bytes, which must equal dataSize.
					long elemSize=72L+config.cellElemSize*config.nCells;
					if (elemSize!=header.dataSize) {
						config.nCells=0;
						bufIn.reset();
                        System.out.println("Incompatible probe calibration record length detected");
						throw new IOException("Incompatible probe calibration record length detected");
					}
					if (config.version!=1){
						config.nCells=0;
						bufIn.reset();
                        System.out.println("Incompatible probe calibration version detected");
						throw new IOException("Incompatible probe calibration version detected");
					}
					
					config.readMatrices(dIn);
				
					
				}
				else
					config.nCells=0; // Cue for alert
			}
			else{
				config.nCells=0;
			}
			return true;
		}

		public boolean setProfileCalibration(ProfileCalibration config) throws IOException
		{

			// Unlike the other setters no checksum is added here; the record is sent exactly as
			// written.
			if  (testNoHardware)
				return true;
				
			if (!firmwareCompatible)
			{
				errString="Incompatible firmware load";
				return false;
			}

			// Send a command along the bus
			config.write(dOut);

			writeBlock(VECTRINOII_COMMAND_SET_PROFCALIB);

			int devResponse = readBlock();

			if (devResponse == VECTRINOII_ID_SUCCESS)
			{
				return true;
			}
			else if (devResponse == VECTRINOII_ID_ERR)
			{
				resultString = readString();
				errString=new String(resultString);
			}
			else
			{
				errString = "Instrument is still in measurement mode";
			}

			return false;
		}

    
   /** Command to read the log
    * @param start The index of the first record to be read
    * @param priority The type of data wanted
    * @param log The returned log. log[0] receives the log bytes
    * @param complete Receives the leading bytes of the reply
    * @return True if success
    * @throws java.io.IOException
    */
        public boolean getLog(byte start, byte priority, byte[][] log,byte[] complete) throws IOException {

            // Sends start and priority, then reads complete.length bytes into complete (one byte
            // from opaqueCommand) and dataSize - 1 further bytes into a new array stored in
            // log[0]. An empty payload yields a single zero byte. A failure reply is read as text
            // into errString.
            if  (testNoHardware) {
                return true;
            }

		    dOut.write(start);
		    dOut.write(priority);

		    // Write command
		    writeBlock(VECTRINOII_COMMAND_GET_LOG);

		    if (readBlock() == VECTRINOII_ID_SUCCESS) {
			    dIn.read(complete);
			    byte[] s;
			    if (header.dataSize>=1) {
				    s=new byte[header.dataSize-1];
				    dIn.read(s);
			    }
				else {
					s=new byte[1];
					s[0]=0;
				}
			    log[0]=s;

			    return true;
		    }
		    else {
			    resultString = readString();
			    errString=new String(resultString);
		    }

		    return false;
        }
        /**
        * Command to change the baudrate of this device 
        * @param rate the baudrate setting (bauds)
        * @return True if success
        * @throws java.io.IOException
        */
        public boolean changeBaudRate(int rate) throws IOException {
        
		    // Sends the rate as a uint32 at the current speed. On success it pauses 250 ms and
		    // flushes input, leaving the host port speed for the caller to change.
		    TypeIO t=new TypeIO();
		    t.writeUint32_t(rate,dOut);
		    writeBlock(VECTRINOII_COMMAND_SET_BAUDRATE);
		    if (readBlock()==VECTRINOII_ID_SUCCESS) {
			    try {
				    Thread.sleep(250);
			    } catch (InterruptedException e) {} // Some time for the change to happen and clear input buffer
			    comms.flushInput();
			    return true;
		    }
		    else {
			    errString=readString();
			    return false;
		    }
        }
        
		/**
		 * Receive timeout in ms as last set through setTimeout; 0 is never stored.
		 */
		int timeout;
		
		/**
		 * Return the current timeout
		 * @return the timeout
		 */
		public int getTimeout() {
			return timeout;
		}
		
		/**
		 * Set the timeout for comms and writes
		 * @param timeout the new timeout, ignored when zero
		 */
		public void setTimeout(int timeout) {
			if (timeout!=0)
				this.timeout=timeout;
		}

		/**
		 * Sends an acknowledgement only when acknowledgements are on and refer is a multiple of
		 * acksRequired: with acksRequired 4, refer 8 is answered and refer 9 is not. The payload
		 * is emptied and header.refer set before writeBlock, which keeps refer, so the ack carries
		 * the block's reference; pass chooses the current success or error ID. Write errors are
		 * ignored.
		 */
		public synchronized void generateAcknowledgement(boolean pass,int refer) {
			try {
				if (acksRequired>0 && (refer % acksRequired)==0) {
					bufOut.reset();
					header.refer=(short)refer;
					if (pass)
						writeBlock(VECTRINOII_ID_SUCCESS);
					else
						writeBlock(VECTRINOII_ID_ERR);
				}
			} catch (IOException e) {}
		}

		/**
		 * Last status byte received in a data record, stored by updateRunStatus(short) and read by
		 * the device's updateRunStatus().
		 */
		short status=0;
		/**
		 * Return the device status
		 * @return the last run status
		 */
		public short getStatus() {
			return status;
		}
		
		public void updateRunStatus(short status){
			this.status = status;
		}
		
		/**
		 * Simulated sample counter from which the simulated timestamp is computed.
		 */
		int dCount=0;
		int timeMoveBeam;

		/**
		 * Maps amplitude counts to signed dB counts at 32768 counts per 100 dB, with 0 at an input
		 * of about 11313; the + 1 keeps log10 defined for 0. An input of 1130 gives about -20 dB,
		 * i.e. -6554 counts after truncation.
		 */
		int convertdB(int a) {
            // Convert to +/- 100dB, then to counts
			int res=(int)(20.0*Math.log10((a+1.0)/11313.68)*32768.0/100.0);
			return (res);
		}

		/** The Vectrino II profiler data packet
		 * 
		 */
		public class VelData extends VectrinoII.tVectrinoIIVelData implements RawBufferInterface
		{
			/**
			 * Construct a vector of velocities
			 */
			short velData[][];
			/**
			 * Raw counts after read; process replaces them with dB counts when dBAmplitudes is
			 * set.
			 */
			int amplitudeData[][];
			/**
			 * Filled only by process, as dB amplitude minus dB noise, clipped at 0.
			 */
			int snrData[][];
			short correlationData[][];
			short qualityData[][]; // quality flags
			/**
			 * Taken from the low three bits of the status byte on every read, and bounds every
			 * per-channel loop.
			 */
			int nChannels;
			TypeIO typeIO=new TypeIO();

			public VelData() {
				super();
				velData=null;
				amplitudeData=null;
				correlationData=null;
			}

			/**
			 * Reallocates only when the channel or cell count changes, so a same-shape
			 * reconfiguration keeps the arrays; chans must be at least 1 for the shape test.
			 */
			public void allocate(int chans,int bins) {
				nChannels=chans;
				if (velData==null || velData.length!=chans || velData[0].length!=bins) {
					velData = new short[chans][bins];
					amplitudeData = new int[chans][bins];
					snrData = new int[chans][bins];
					correlationData = new short[chans][bins];
					qualityData = new short[chans][bins];
				}
			}

			/**
			 * Read in the values of the raw data buffer
			 * @throws java.io.IOException
			 */
			@Override
			synchronized public void read() throws IOException
            {
				
				VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig devcfg=(VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)VectrinoIIDevice.this.config;
				VectrinoII.tVectrinoIIConfig mfcfg= devcfg.cfg;

				// Test mode builds a record from the configuration instead of reading: status 0xF0
				// plus nTransducers gives the channel count in the low bits, the timestamp
				// advances 10000 / sampleRate ticks of 0.1 ms per sample (100 ticks, 10 ms, at 100
				// Hz), and the thread sleeps one sample period to pace the output.
				if (DeviceComms.this.testNoHardware)
				{
					// Simulate a reading:
					nCells=(short) mfcfg.nCells;

					timeStamp=System.currentTimeMillis()*10;
					timeStamp=(long)(dCount*10e3/mfcfg.sampleRate);
					dCount++;
					status=(short)(0xF0+mfcfg.nTransducers);
					nChannels = status & 0x0007;
					short csum = checksum;
					
					temperature = 2100; // = 21 deg
					soundSpeed=15123;

					for (int c = 0; c < nChannels; c++)
					{
						for (int b = 0; b < nCells; b++)
						{
                            double amp;
                            // The simulated peak follows the ambiguity velocity in beam
                            // coordinates and velocityRange otherwise, the same limits configure
                            // uses for the velocity axis.
                            if (mfcfg.coordSystem==2) {
								if (mfcfg.extendedPingInterval>0)
									amp=(int)(mfcfg.speedOfSound*250e3f/(mfcfg.freq[0]*mfcfg.extendedPingInterval));
								else
									amp=(int)(mfcfg.speedOfSound*250e3f/(mfcfg.freq[0]*mfcfg.pingInterval));
							}
							else {
								amp = mfcfg.velocityRange;
							}
							int i =timeMove%250;
							if ((timeMove%500)==0)
								ampMult=1.0;
								amp = amp*ampMult;
							// A sine across the cells whose phase moves with timeMove; channel c
							// is scaled by (c + 1) / nChannels, so with four channels the first
							// reaches a quarter of the peak and the last the full peak.
							velData[c][b] = (short) ((c+1.0)/nChannels*amp* Math.sin(16*Math.PI*b/nCells +Math.PI*((timeMove)%2000)/(20)));
							amplitudeData[c][b] = (int)(11586.0*Math.abs(Math.sin(4*Math.PI*b/nCells)));
							correlationData[c][b] = (short)(255*c/4);
							qualityData[c][b] = 0;
						}

                    }

                    timeMove++;
					try
					{
						Thread.sleep((long)(1000.0/mfcfg.sampleRate));
					}
					catch (InterruptedException e)
					{
					}
				}
				else
                {
                    // Covers the payload after its first two bytes, dataSize - 2 bytes, and is
                    // compared with the checksum field super.read parses; a 200-byte payload sums
                    // bytes 2 to 199.
                    short csum=DeviceComms.this.checkSum(inputBuffer, 2, header.dataSize - 2); // exclude crc and syncword
					super.read(dIn);

					if (csum != checksum)
						throw new IOException("Checksum failure on data");
					
					// A cell count differing from the configuration is only logged; nCells is
					// forced to the configured count, the size the arrays were allocated for.
					if (nCells!=mfcfg.nCells)
					{
						nCells=mfcfg.nCells;
						System.out.println("Cell count mismatch while reading velocity");
					}
					
					// More channels than allocated would overrun the arrays, so the read fails;
					// fewer are accepted.
					int chans = status & 0x0007;
					if (velData == null || chans > velData.length)
						throw new IOException("Channel count mismatch while reading velocity");
					nChannels = chans;
					// Hands the status to DeviceComms so the device's updateRunStatus can update
					// the status light.
					updateRunStatus(status);
					
					// Payload order after the fixed fields: int16 velocities, uint16 amplitudes
					// and uint8 correlations, one array per channel, then packed quality flags.
					for (int c=0; c<nChannels; c++)
						typeIO.readInt16_t(velData[c],dIn);
					for (int c=0; c<nChannels; c++)
						typeIO.readUint16_t(amplitudeData[c],dIn);
					for (int c=0; c<nChannels; c++)
						typeIO.readUint8_t(correlationData[c],dIn);
					// Quality flags are packed four 2-bit values per byte
					short d=0;short shift=0;
					// b % 4 is 0 at the start of every channel, so each channel begins on a new
					// byte and cells take two bits each from the low end: cell 0 bits 0-1, cell 1
					// bits 2-3. With 6 cells every channel uses 2 bytes and the top 4 bits of the
					// second go unused.
					for (int c=0; c<nChannels; c++)
						for (int b=0; b<nCells; b++)
						{
							if (b%4 == 0) {
								d=typeIO.readUint8_t(dIn);
								shift=0;
							}
							qualityData[c][b]=(short)((d>>shift)&0x0003);
							shift+=2;
						}
				}
				
			}

			/**
			 * In dB mode the amplitudes are converted in place and SNR is the difference to the
			 * header's dB noise, clipped at 0; otherwise raw amplitudes are kept and SNR uses a
			 * converted copy. Both use noiseAmplitudeDatadB, so SNR is only as current as the last
			 * processed header.
			 */
			@Override
			synchronized public void process()
			{
                VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig devcfg=(VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)VectrinoIIDevice.this.config;

                if (dBAmplitudes) {
					for(int c=0; c<nChannels; c++)
                        for (int b=0; b<devcfg.cfg.nCells; b++)
							amplitudeData[c][b]=convertdB(amplitudeData[c][b]);
					for(int c=0; c<nChannels; c++)
                        for (int b=0; b<devcfg.cfg.nCells; b++) {
							snrData[c][b]= amplitudeData[c][b]-noiseAmplitudeDatadB[c][b];
							if (snrData[c][b]<0)
								snrData[c][b]=0;
                        }
				}
				else {
					for(int c=0; c<nChannels; c++)
                        for (int b=0; b<devcfg.cfg.nCells; b++) {
							snrData[c][b]=convertdB(amplitudeData[c][b])-noiseAmplitudeDatadB[c][b];
							if (snrData[c][b]<0)
								snrData[c][b]=0;
                        }
				}
			}

			@Override
			public double getTimestamp()
			{
				// The instrument timestamp counts tenths of ms, hence 1e-4 to get seconds.
				return (double)timeStamp*1e-4;
			}

			@Override
			synchronized public void write(DataOutputStream out) throws IOException
			{
				// Output order must match velBlock frames 0 to 9 as configure lays them out:
				// velocity, correlation, amplitude, SNR, quality, timestamp, status, sound speed,
				// temperature, ping pairs.
				for (int c = 0; c < nChannels; c++)
					typeIO.writeInt16_t(velData[c], out);
				for (int c = 0; c < nChannels; c++)
					typeIO.writeUint8_t(correlationData[c], out);
				for (int c = 0; c < nChannels; c++)
					typeIO.writeInt16_t(amplitudeData[c], out);
				for (int c = 0; c < nChannels; c++)
					typeIO.writeInt16_t(snrData[c], out);
				for (int c = 0; c < nChannels; c++)
					typeIO.writeUint8_t(qualityData[c], out);
				typeIO.writeUint32_t(timeStamp, out);
				typeIO.writeUint8_t(status,out);
				typeIO.writeUint16_t(soundSpeed,out);
				typeIO.writeInt16_t(temperature,out);
				typeIO.writeUint16_t(pingPairs,out);
			}

		}
            /**
             * Buffer to hold the bottom check data
             */
            public class BottomCheckData extends VectrinoII.tBottomCheckData implements RawBufferInterface
            {
                /**
                 * amplitudeData and curveFit always have the same length, set together by
                 * allocate.
                 */
                int [] amplitudeData;  // Data buffer for the bottom check data.
                int [] curveFit;  // Data buffer for the curve fit data.
                TypeIO typeIO=new TypeIO();
                /**
                 * Construct the bottom check class without allocating the data buffer space
                 */
                public BottomCheckData()
                {
                    amplitudeData=null;
                    curveFit=null;
                }
                /**
                 * Allocate space for the data buffer
                 * @param bins The number of bins in the dataset.
                 */
                public void allocate(int bins)
                {
                    // Reallocates both arrays only when the cell count changes.
                    if (amplitudeData==null || amplitudeData.length!=bins)
                    {
                        amplitudeData=new int[bins];
                        curveFit=new int[bins];
                    }
                }
                public synchronized void read() throws java.io.IOException
                {
                    VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig devcfg=(VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)config;
                    VectrinoII.tVectrinoIIConfig mfcfg=devcfg.cfg;
                    int b;
                    short csum;
                    // Test mode: the distance to bottom swings between minRange and maxRange with
                    // |sin| of a step counter, both arrays carry the same moving sine, and the
                    // thread sleeps one velocity sample period.
                    if (testNoHardware)
                    {
                        nCells=(short)mfcfg.bottom.nCells;
                        timeStamp=System.currentTimeMillis()*10;
                        status=0x00f0;
                        binResolution=mfcfg.bottom.cellSize;
                        rangeStart=mfcfg.bottom.minRange;
                        distanceToBottom=(float)(mfcfg.bottom.minRange+(mfcfg.bottom.maxRange-mfcfg.bottom.minRange)*Math.abs(Math.sin((timeMoveBC%256)*Math.PI/128)));
                        csum=checksum;
                        for (b=0 ; b<nCells ; b++)
                        {
                            amplitudeData[b]=curveFit[b]=(int)(5790*(1+Math.sin(2*Math.PI*b/nCells+(timeMoveBC%256)*Math.PI/128)));
                        }
                        timeMoveBC++;
                        try {
                            Thread.sleep((long)(1000.0/mfcfg.sampleRate));
                        } catch (InterruptedException e) {
                        }
                        return;
                    }
                    // Same payload checksum rule as velocity data, skipping the first two bytes.
                    csum=checkSum(inputBuffer,2,header.dataSize-2);
                    super.read(dIn);
                    if (csum!=checksum)
                        throw new java.io.IOException("Checksum failure on data");
                    // Arrays are read only when bottom check is supported and the record's cell
                    // count matches the configuration; on a mismatch nCells is reset and the
                    // arrays keep their previous contents, and when unsupported nCells becomes 0
                    // so write emits no arrays.
                    if (mfcfg.bottom.supported==1)
                    {
                        if (nCells==mfcfg.bottom.nCells)
                        {
                            typeIO.readUint16_t(amplitudeData,dIn);
                            typeIO.readUint16_t(curveFit,dIn);
                        }
                        else
                        {
                            // Data size does not match the configuration, so skip reading it.
                            nCells=(short)mfcfg.bottom.nCells;
                        }
                    }
                    else
                    {
                        nCells=0;
                    }
                    updateRunStatus(status);
                }
                /**
                 * Converts both arrays to dB counts when dB mode is on and there are cells.
                 */
                public synchronized void process()
                {
                    if (dBAmplitudes && nCells>0)
                    {
                        for (int b=0 ; b<nCells ; b++)
                        {
                            amplitudeData[b]=convertdB(amplitudeData[b]);
                            curveFit[b]=convertdB(curveFit[b]);
                        }
                    }
                }
                public double getTimestamp()
                {
                    return timeStamp*0.0001;
                }
                /**
                 * Writes the amplitude and curve fit lines, then a third line that holds zero or a
                 * fixed filler value everywhere except the bottom bin, which gets the curve fit
                 * value; then timestamp, distance and status, matching bottomBlock's frames. The
                 * bottom bin is the rounded distance from rangeStart in bins: distance 123,
                 * rangeStart 100 and binResolution 5 give (int)(4.6 + 0.5) = 5.
                 */
                public synchronized void write(DataOutputStream out) throws java.io.IOException
                {
                    if (nCells>0)
                    {
                        typeIO.writeUint16_t(amplitudeData,out);
                        typeIO.writeUint16_t(curveFit,out);
                        int bottomBin=(int)((double)(distanceToBottom-rangeStart)/binResolution+0.5);
                        if (dBAmplitudes)
                        {
                            for (int i=0 ; i<amplitudeData.length ; i++)
                            {
                                if (i==bottomBin)
                                {
                                    typeIO.writeUint16_t(curveFit[i],out);
                                }
                                else
                                {
                                    typeIO.writeUint16_t(0,out);
                                }
                            }
                        }
                        else
                        {
                            for (int i=0 ; i<amplitudeData.length ; i++)
                            {
                                if (i==bottomBin)
                                {
                                    typeIO.writeUint16_t(curveFit[i],out);
                                }
                                else
                                {
                                    typeIO.writeUint16_t(0x2c31,out);
                                }
                            }
                        }
                    }
                    typeIO.writeUint32_t(timeStamp,out);
                    typeIO.writeFloat(distanceToBottom,out);
                    typeIO.writeUint8_t(status,out);
                }
            }
            /**
             * Class to hold and retrieve beam check data.
             */
            public class BeamCheckData extends VectrinoII.tBeamCheckData implements RawBufferInterface
            {
                int [][] amplitudeData;  // Data buffer for the beam check data.
                int [] detectedPeaks;  // Data buffer for the peak samples.
                int [] samplingWindows;  // Data buffer for sampling windows (Used for enhanced mode).
                TypeIO typeIO=new TypeIO();
                /**
                 * ID of the block last read into this object; it decides whether detected peaks
                 * are read, processed and written.
                 */
                int dataID;
                /**
                 * Construct the beam check data buffer
                 */
                public BeamCheckData()
                {
                    amplitudeData=null;
                    detectedPeaks=null;
                }
                /**
                 * Allocate space for the buffer
                 * @param chans The number of beams
                 * @param bins The number of cells in the output
                 */
                public void allocate(int chans, int bins)
                {
                    nBeams=(short)chans;
                    // Reallocates all three arrays when the beam or cell count changes;
                    // detectedPeaks is only examined once amplitudeData exists.
                    if (amplitudeData==null || amplitudeData.length!=chans || detectedPeaks.length!=bins)
                    {
                        amplitudeData=new int[chans][bins];
                        detectedPeaks=new int[bins];
                        samplingWindows=new int[bins];
                    }
                }
                /**
                 * Set the data ID associated with the data.
                 * @param dataID The data ID
                 */
                public synchronized void setType(int dataID)
                {
                    this.dataID=dataID;
                }
                public synchronized void read() throws java.io.IOException
                {
                    VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig devcfg=(VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)config;
                    VectrinoII.tVectrinoIIConfig mfcfg=devcfg.cfg;
                    int b,t;
                    short csum;
                    // Test mode fills every beam with a moving sine and copies it into
                    // detectedPeaks, then sleeps one velocity sample period.
                    if (testNoHardware)
                    {
                        nCells=(short)mfcfg.beam.nCells;
                        timeStamp=System.currentTimeMillis()*10;
                        status=0x00f0;
                        binResolution=mfcfg.beam.cellSize/10;
                        rangeStart=mfcfg.beam.minRange;
                        csum=checksum;
                        for (t=0 ; t<nBeams ; t++)
                        {
                            for (b=0 ; b<nCells ; b++)
                            {
                               detectedPeaks[b]=amplitudeData[t][b]=(int)(5790*(1+Math.sin(2*Math.PI*b/nCells+(timeMoveBC%256)*Math.PI/128)));
                            }
                        }
                        timeMoveBC++;
                        try {
                            Thread.sleep((long)(1000.0/mfcfg.sampleRate));
                        } catch (InterruptedException e) {
                        }
                        return;
                    }
                    csum=checkSum(inputBuffer,2,header.dataSize-2);
                    super.read(dIn);
                    if (csum!=checksum)
                        throw new java.io.IOException("Checksum failure on data");
                    // A probe check record on an instrument without beam check support yields no
                    // cells. Otherwise beam amplitudes are read only when cells and beams match
                    // the configuration, plus detected peaks for beam check records; on a mismatch
                    // the counts are reset and nothing is read.
                    if (mfcfg.beam.supported==0 && dataID!=VECTRINOII_ID_BEAMCHECK)
                    {
                        nCells=0;
                    }
                    else
                    {
                        if (nCells==mfcfg.beam.nCells && nBeams==mfcfg.nTransducers)
                        {
                            for (int i=0 ; i<nBeams ; i++)
                                typeIO.readUint16_t(amplitudeData[i],dIn);
                            if (dataID==VECTRINOII_ID_BEAMCHECK)
                                typeIO.readUint16_t(detectedPeaks,dIn);
                        }
                        else
                        {
                            // Data size does not match the configuration, so skip reading it.
                            nCells=(short)mfcfg.beam.nCells;
                            nBeams=mfcfg.nTransducers;
                        }
                    }
                    updateRunStatus(status);
                }
                /**
                 * In dB mode converts the beam amplitudes and, for beam check, the peaks. In
                 * enhanced mode it then marks sampling windows cell by cell: a cell inside the
                 * current window gets 10000 plus detectedPeaks[0], any other cell
                 * detectedPeaks[0]. When the range walk passes a window's end, the window start
                 * moves on by one ping's distance in rotation.
                 */
                public synchronized void process()
                {
                    if (dBAmplitudes && nCells>0)
                    {
                        for (int t=0 ; t<nBeams ; t++)
                        {
                            for (int b=0 ; b<nCells ; b++)
                            {
                                amplitudeData[t][b]=convertdB(amplitudeData[t][b]);
                            }
                        }
                        if (dataID==VECTRINOII_ID_BEAMCHECK)
                        {
                            for (int b=0 ; b<nCells ; b++)
                            {
                                detectedPeaks[b]=convertdB(detectedPeaks[b]);
                            }
                            // Set up sampling windows for enhanced mode
                            if (enhancedMode)
                            {
                                VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig devcfg=(VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)config;
                                VectrinoII.tVectrinoIIConfig mfcfg=devcfg.cfg;
                                int b,ping=1;
                                double sampleStart=(double)mfcfg.cellStartSelected;
                                double sampleWidth=mfcfg.cellSizeSelected*mfcfg.nCells;
                                double currRange=rangeStart;
                                // Calculate range equivalent for each ping period
                                double sep2=ping1*(ssound/2.0)/1000.0;
                                // Interval in us times one-way sound speed over 1000 gives mm: 100
                                // us at 1500 m/s is 75 mm. sep2 uses ping1 and sep1 uses ping2,
                                // and sep3 is what remains of rawSampleSeparation after those
                                // pings.
                                double sep1=ping2*(ssound/2.0)/1000.0;
                                double sep3;
                                if (ping1==ping2)       // equal ping periods
                                    sep3=(mfcfg.rawSampleSeparation-ping1)*(ssound/2.0)/1000.0;
                                else                    // Unequal ping periods
                                    sep3=(mfcfg.rawSampleSeparation-(ping1+ping2))*(ssound/2.0)/1000.0;
                                for (b=0 ; b<nCells ; b++)
                                {
                                    if (sampleStart<=currRange)
                                    {
                                        if (sampleStart+sampleWidth>=currRange)
                                        {
                                            samplingWindows[b]=10000+detectedPeaks[0];
                                        }
                                        else
                                        {
                                            // Rotation of window moves: with no raw separation
                                            // sep1 and sep2 alternate; with equal pings sep1 and
                                            // sep3 alternate; with unequal pings it cycles sep1,
                                            // sep2, sep3. The start moves at most once per cell.
                                            if (mfcfg.rawSampleSeparation==0)    // Sample separation is zero, using two ping periods.
                                            {
                                                if (ping==1)
                                                {
                                                    ping=2;
                                                    sampleStart+=sep1;
                                                }
                                                else
                                                {
                                                    ping=1;
                                                    sampleStart+=sep2;
                                                }
                                            }
                                            else
                                            {
                                                if (ping1==ping2)
                                                {
                                                    if (ping==1)
                                                    {
                                                        ping=2;
                                                        sampleStart+=sep1;
                                                    }
                                                    else if (ping==2)
                                                    {
                                                        ping=1;
                                                        sampleStart+=sep3;
                                                    }
                                                }
                                                else
                                                {
                                                    if (ping==1)
                                                    {
                                                        ping=2;
                                                        sampleStart+=sep1;
                                                    }
                                                    else if (ping==2)
                                                    {
                                                        ping=3;
                                                        sampleStart+=sep2;
                                                    }
                                                    else
                                                    {
                                                        ping=1;
                                                        sampleStart+=sep3;
                                                    }
                                                }
                                            }
                                            samplingWindows[b]=detectedPeaks[0];
                                        }
                                    }
                                    else
                                    {
                                        samplingWindows[b]=detectedPeaks[0];
                                    }
                                    // currRange walks the cells from rangeStart in steps of
                                    // binResolution.
                                    currRange+=binResolution;
                                }
                            }
                        }
                    }
                }
                public double getTimestamp()
                {
                    return timeStamp*0.0001;
                }
                /**
                 * Beam lines, then for beam check records detected peaks and, in enhanced mode,
                 * sampling windows, then timestamp and status, matching the frames configure sets
                 * up for beam check or probe check.
                 */
                public synchronized void write(DataOutputStream out) throws java.io.IOException
                {
                    if (nCells>0)
                    {
                        for (int t=0 ; t<nBeams ; t++)
                            typeIO.writeUint16_t(amplitudeData[t],out);
                        if (dataID==VECTRINOII_ID_BEAMCHECK)
                        {
                            typeIO.writeUint16_t(detectedPeaks,out);
                            if (enhancedMode)
                                typeIO.writeUint16_t(samplingWindows,out);
                        }
                    }
                    typeIO.writeUint32_t(timeStamp,out);
                    typeIO.writeUint8_t(status,out);
                }
            }
            /**
             * Object containing velocity display header data.
             */
            public class VelocityHeaderData extends VectrinoII.tVectrinoIIVelHeader implements RawBufferInterface
            {
                TypeIO typeIO = new TypeIO();
                int chans;
                short [][] noiseCorrData;   // Noise correlation data, one array per channel.
                /**
                 * Guards process against converting the shared noise arrays twice for one record;
                 * read clears it.
                 */
                boolean processed;
                public VelocityHeaderData()
                {
                    noiseAmplitudeData=null;
                    noiseCorrData=null;
                }
                public void allocate(int chans,int bins)
                {
                    // The noise amplitude arrays are shared by every header object, so each
                    // allocate replaces or clears them for all; noiseCorrData belongs to this
                    // object. Clearing leaves zero noise until a header with noise data is read.
                    if (noiseAmplitudeData==null || noiseAmplitudeData.length!=chans || noiseAmplitudeData[0].length!=bins)
                    {
                        noiseAmplitudeData=new int[chans][bins];
                        noiseAmplitudeDatadB=new int[chans][bins];
                    }
                    if (noiseCorrData==null || noiseCorrData.length!=chans || noiseCorrData[0].length!=bins)
                        noiseCorrData=new short[chans][bins];
                    // Clear all buffers.
                    for (int i=0 ; i<chans ; i++)
                    {
                        for (int j=0 ; j<bins ; j++)
                        {
                            noiseAmplitudeDatadB[i][j]=0;
                            noiseAmplitudeData[i][j]=0;
                            noiseCorrData[i][j]=0;
                        }
                    }
                    this.chans=chans;
                }
                /**
                 * Besides the noise profile, a hardware read refreshes ping1, ping2 and ssound
                 * (soundSpeed is in tenths of m/s) for beam check processing, before the checksum
                 * test. Noise arrays follow only when headerOnly is 0.
                 */
                public synchronized void read() throws java.io.IOException
                {
                    VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig devcfg=(VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)config;
                    VectrinoII.tVectrinoIIConfig mfcfg=devcfg.cfg;
                    short csum;
                    int b,c;
                    processed=false;
                    if (testNoHardware)
                    {
                        nCells=(short)mfcfg.nCells;
                        timeStamp=System.currentTimeMillis()*10;
                        status=0x00f0;
                        csum=checksum;
                        for (c=0 ; c<chans ; c++)
                        {
                            for (b=0 ; b<nCells ; b++)
                            {
                                noiseAmplitudeData[c][b]=1;
                                noiseCorrData[c][b]=0;
                            }
                        }
                        return;
                    }
                    csum=checkSum(inputBuffer,2,header.dataSize-2);
                    super.read(dIn);
                    ping1=pingInterval1;
                    ping2=pingInterval2;
                    ssound=soundSpeed/10.0;
                    if (csum!=checksum)
                        throw new java.io.IOException("Checksum failure on data");
                    if (headerOnly==0)
                    {
                        for (c=0 ; c<chans ; c++)
                           typeIO.readUint16_t(noiseAmplitudeData[c],dIn);
                        for (c=0 ; c<chans ; c++)
                           typeIO.readUint8_t(noiseCorrData[c],dIn);
                    }
                    updateRunStatus(status);
                }
                /**
                 * In dB mode both noise arrays end up holding dB counts; otherwise the raw array
                 * stays raw and only the dB copy is converted. Either way VelData.process can
                 * subtract noiseAmplitudeDatadB.
                 */
                public synchronized void process()
                {
                    if (!processed && headerOnly==0)
                    {
                        int c,b;
                        if (dBAmplitudes)
                        {
                            for(c=0 ; c<chans ; c++)
                            {
                               for(b=0 ; b<nCells ; b++)
                               {
                                   noiseAmplitudeDatadB[c][b]=noiseAmplitudeData[c][b]=convertdB(noiseAmplitudeData[c][b]);
                               }
                            }
                        }
                        else    // Finish building the noise buffer.
                        {
                            for (c=0 ; c<chans ; c++)
                            {
                                for (b=0 ; b<nCells ; b++)
                                {
                                    noiseAmplitudeDatadB[c][b]=convertdB(noiseAmplitudeData[c][b]);
                                }
                            }
                        }
                        processed=true;
                    }
                }
                public double getTimestamp()
                {
                    return timeStamp*0.0001;
                }
                /**
                 * Order must match headerBlock frames: correlation, amplitude, timestamp, status,
                 * temperature, sound speed, two ping intervals, two velocity ranges, and the
                 * adaptive status only under the same condition configure uses to add the eleventh
                 * frame.
                 */
                public synchronized void write(DataOutputStream out) throws java.io.IOException
                {
                    VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig devcfg=(VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)config;
                    VectrinoII.tVectrinoIIConfig mfcfg=devcfg.cfg;
                    for (int c=0 ; c<chans ; c++)
                          typeIO.writeUint8_t(noiseCorrData[c],out);
                    for (int c=0 ; c<chans ; c++)
                          typeIO.writeUint16_t(noiseAmplitudeData[c],out);
                    typeIO.writeUint32_t(timeStamp,out);
                    typeIO.writeUint8_t(status,out);
                    typeIO.writeInt16_t(temperature,out);
                    typeIO.writeUint16_t(soundSpeed,out);
                    typeIO.writeUint16_t(pingInterval1,out);
                    typeIO.writeUint16_t(pingInterval2,out);
                    typeIO.writeUint16_t(horizontalVelocityRange,out);
                    typeIO.writeUint16_t(verticalVelocityRange,out);
                    // Only write the adaptive status if the record is adaptive.
                    if (mfcfg.beam.enable!=0 && mfcfg.calcPingInterval==3)
                       typeIO.writeUint16_t(adaptiveStatus,out);
                }
            }
        }

		/**
		 * Lays out the 57 buffers: 0 is the stop buffer, 1-2 the header ring, 3-6 bottom check,
		 * 7-10 beam check and 11-56 velocity. Types 1, 2, 3 and 0 match the instrument
		 * constructor's default set order, and each ring also gets one scratch reader.
		 */
		public VectrinoIIDevice() {
			// set up the buffers (stop + velheader + bottom + beamcheck + data buffers)
			int bufferIndex = 0;
			comms = new SerialComms();
			super.allocateBuffers(57);
			// Make a pointer to header, which has to be set while collecting data
			lastHeaderBuffer = null;
			buffers[bufferIndex].rawData = null;				
			buffers[bufferIndex].type = -1;
			stopBuffer = buffers[bufferIndex++]; // 0
			headerBuffers = new DeviceBuffer[2];
			velHeaderReader = comms.new VelocityHeaderData();
			for (int i = 0; i < headerBuffers.length; i++) {						
				buffers[bufferIndex].rawData = comms.new VelocityHeaderData();
				headerBuffers[i] = buffers[bufferIndex];
				buffers[bufferIndex++].type = 1;
				buffers[bufferIndex-1].newConvert = false;						
			}
			currHeaderBuffer = 0;
           bottomBuffers = new DeviceBuffer[4];   
           bottomReader = comms.new BottomCheckData();   
           for (int i = 0; i < bottomBuffers.length; i++) {				           
				buffers[bufferIndex].rawData = comms.new BottomCheckData();
				bottomBuffers[i] = buffers[bufferIndex];
				buffers[bufferIndex++].type = 2;
				buffers[bufferIndex-1].newConvert = false;						
           }				
           currBottomBuffer = 0;
           beamCheckBuffers = new DeviceBuffer[4];		       
		    beamCheckReader = comms.new BeamCheckData();  
		    for (int i = 0; i < beamCheckBuffers.length; i++) {		            	
				buffers[bufferIndex].rawData = comms.new BeamCheckData();
				beamCheckBuffers[i] = buffers[bufferIndex];
				buffers[bufferIndex++].type = 3;
				buffers[bufferIndex-1].newConvert = false;							
			}          	            
			currBeamCheckBuffer = 0;

			velBuffers = new DeviceBuffer[buffers.length - bufferIndex];
			velReader = comms.new VelData(); 			
			for (int i = 0; i < velBuffers.length; i++) {            								
				buffers[bufferIndex].rawData = comms.new VelData();
				velBuffers[i] = buffers[bufferIndex];
				buffers[bufferIndex++].type = 0;
				buffers[bufferIndex-1].newConvert = false;							
            }
			currVelBuffer = 0;
		}
		
		/* 
		 * Override for getting status light count
		 */

		public short getStatusLightCount() { return 2; }
		
		/*
		 * Open the serial port, etc
		 */		
		
		public boolean open(AttachDescriptor.tAttachDescriptor attachInfo) {
			// The attach descriptor's port number becomes a COM name; openPort handles speeds and
			// timeouts, and only after it succeeds does the superclass open run.
			String portName = "COM"+ attachInfo.port;
			if (comms.openPort(portName, (int)attachInfo.connectSpeed, (int)attachInfo.desiredSpeed, attachInfo.connectTimeout, attachInfo.timeout) == true) {
				comms.portNumber = attachInfo.port;
				return super.open(attachInfo);
			}
			else {
				if (errString == null)
					errString = "No instrument detected on serial port " + attachInfo.port;
				return false;
			}
		}
		
		/*
		 * Close the device and its serial port
		 */
		
		
		public void close() {
			// The device is closed before its port.
			super.close();
			comms.close();
		}
		

		/*
		 * Tell the device whether to convert amplitudes
		 * to dB
		 */

		public void convertAmplitudesTodB(boolean convert) {
			comms.dBAmplitudes = convert;
		}	

		/*
		 * Override to send configuration information onto the instrument and
		 * readjust buffers according to novel data format.
		 */

		public boolean configure(InstrumentConfig.DeviceConfig newCfg) {
			// The configuration goes to the instrument first, or through verifyConfig in test
			// mode; only when it is accepted are all buffers and scratch readers resized to the
			// new beam and cell counts. An EOFException is reported as a timeout and any other
			// IOException with its message.
			super.configure(newCfg);
			VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig deviceConfig = (VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)newCfg;
			VectrinoII.tVectrinoIIConfig newVCfg = deviceConfig.cfg;
			try {
				if (comms.setConfig(newVCfg)) {
					// Resize all the buffers 
					int beams = newVCfg.nTransducers;
					for (int i = 0; i < headerBuffers.length; i++) {
						((DeviceComms.VelocityHeaderData)headerBuffers[i].rawData).allocate(beams, newVCfg.nCells);
					}
					((DeviceComms.VelocityHeaderData)velHeaderReader).allocate(beams, newVCfg.nCells);
					for (int i = 0; i < velBuffers.length; i++) {
						((DeviceComms.VelData)velBuffers[i].rawData).allocate(beams, newVCfg.nCells);
					}
					((DeviceComms.VelData)velReader).allocate(beams, newVCfg.nCells);
					for (int i = 0; i < bottomBuffers.length; i++) {
						((DeviceComms.BottomCheckData)bottomBuffers[i].rawData).allocate(newVCfg.bottom.nCells);
					}
					((DeviceComms.BottomCheckData)bottomReader).allocate(newVCfg.bottom.nCells);
					for (int i = 0; i < beamCheckBuffers.length; i++) {
						((DeviceComms.BeamCheckData)beamCheckBuffers[i].rawData).allocate(newVCfg.nTransducers, newVCfg.beam.nCells);
					}
					((DeviceComms.BeamCheckData)beamCheckReader).allocate(newVCfg.nTransducers, newVCfg.beam.nCells);
					return true;
				} 
				return false;
			} catch (IOException ex) {
				if (ex instanceof EOFException) errString = "Serial port timeout waiting for configuration response";
				else errString = "Communications error setting configuration: " + ex.getMessage();
				sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
				return false;
			}
		}

		/*
		 * Fill out a VectrinoII config structure from VectrinoII configuration
		 * data
		 */

		public boolean getConfiguration(InstrumentConfig.DeviceConfig cfg) {
			VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig deviceConfig = (VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)cfg;
			VectrinoII.tVectrinoIIConfig devCfg = deviceConfig.cfg;
			// The clone is restored only when reading throws; a false result from getConfig leaves
			// the partly filled record in place.
			VectrinoII.tVectrinoIIConfig currCfg = (VectrinoII.tVectrinoIIConfig)devCfg.clone();
			deviceConfig.interfaceSpeed = comms.connectedSpeed;
			deviceConfig.interfacePort = comms.portNumber;
			try {
				
				if(!comms.getConfig(devCfg)) return false;
				return true;
			} catch (IOException ex) {
				if (ex instanceof EOFException) errString = "Serial port timeout while retrieving configuration";
				else if (ex.getMessage() == null)
					errString = "Communications error while retrieving configuration";
				else
					errString = "Communications error while retrieving configuration: " + ex.getMessage();
				sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
				// Revert to old cfg on failure
				deviceConfig.cfg = currCfg;
				return false;
			}
		}
		
		/*
		 * Override method to put device into test mode.  
		 */
		
		public void testMode(boolean onOff) {
			// Switches both the manager and the communications object, and clears any earlier
			// error.
			super.testMode(onOff);
			comms.testMode(onOff);
			errString = null;

		}

		/*
		 * Note this is for error messages during execution, not so much for initial setup
		 */
		
		public boolean setup() {
			return true;
		}

		public void clearConnectStatus() {
			// The timeout is shown in whole seconds after the port and speed.
			DecimalFormat df = new DecimalFormat("#");
			sendLightStatusMessage(getNextStatusID(), comms.currPort + "-" +
					comms.connectedSpeed + "-" +
					df.format(comms.timeout), (short)4, (short)0);
		}

		public void initStatus() {
			// Uses the next status ID plus one for the instrument error light and the plain next
			// ID, through clearConnectStatus, for the connection light.
			sendLightStatusMessage(getNextStatusID() + 1, "No instrument errors", 
					(short)4, (short)0);
			clearConnectStatus();
		}
		
		/*
		 * start
		 *
		 * if  on command link, switch to measurement mode
		 */
		
		public boolean start() {
			// On success the instrument error light is reset and lastHeaderBuffer cleared, so
			// getHeaderBuffer returns null until a header arrives.
			try {
				if (comms.switchMeasurementMode()) {
					// Clear old device status
					initStatus();
					super.start();
					lastHeaderBuffer = null;
					return true;
				}  
				else 
					errString = "Failed to switch into measurement mode";
			} catch (IOException ex) {
				if (ex instanceof EOFException) errString = "Serial port timeout while starting data collection";
				else if (ex.getMessage() == null)
					errString = "Communications error while starting data collection";
				else 
					errString = "Communications error while starting data collection: " + ex.getMessage();
			}
			sendLightStatusMessage(getNextStatusID(), errString, (short)1, (short)0);
			return false;
		}
		
		/*
		 * stop
		 */
		
		public boolean stop() {
			// try the mode change up to twice
			int retries = 2;
			// At most two attempts, each stopping the manager again and then calling clearAll,
			// with 250 ms between them.
			while (retries > 0) {
				retries--;
				super.stop();
				if (clearAll()) return true;
				// give things a little time before a retry
				try { Thread.sleep(250); } catch (InterruptedException ix) { }
			}
			return false;
		}
		

		/*
		 * Reset the receive timeout, then switch into command mode
		 */
		
		public boolean clearAll() {
			// Restores the stored receive timeout, reopens the port if it is closed, and otherwise
			// switches the instrument back to command mode. An IOException whose message mentions
			// Checksum counts as success after a flush; other I/O errors trigger a reopen whose
			// outcome is appended to errString.
			droppedCount=0;
			// Reset timeout
			if (!testNoHardware) {
				int toutMs = comms.getTimeout();
				if (comms.serialPort != null) {
					try { comms.serialPort.enableReceiveTimeout(toutMs); }
					catch (Exception ex) { }
				}
			}
			try {
				if (comms.serialPort == null) {
					return comms.reOpenPort();
				}
				super.clearAll();
				boolean ok = comms.switchCommandMode(true);
				if (ok) initStatus();
				else return false;
			} catch (IOException ex) {
				comms.flushInput();
				if (ex instanceof EOFException) {
					// An existing errString is kept so the first reported cause survives.
					if (errString == null)
						if (ex.getMessage() == null)
							errString = "Serial port timeout error";
						else
							errString = "Serial port timeout error: " + ex.getMessage();
					return false;
				} 
				if (ex.getMessage() != null && ex.getMessage().contains("Checksum")) {
					comms.flushInput();
					return true;
				}
				if (ex.getMessage() == null)
					errString = "IO error while stopping data collection";
				else
					errString = "IO error while stopping data collection: " + ex.getMessage();				
				if (!comms.reOpenPort()) {
					errString +=  ". Port could not be re-opened.";
				}
				else
					errString += ". Port re-opened successfully.";
				return false;
			}
			return true;
		}

        /**
         * Drops the beam count bits and keeps bit 0x10 once seen. A message is sent only on
         * change; texts accumulate while the colour follows the last matching flag, so 0x18 shows
         * both the overrun and low buffer texts in colour 3. A status of 0 shows the no-error
         * text.
         */
        public void updateRunStatus() {
            short status = (short)(comms.getStatus() & ~7);
            /* Once an overrun has been reported it stays in the status */
            if ((oldStatus & 0x10) != 0) {
                status |= 0x10;
            }
            if (oldStatus != status) {
                short color = 4, level = 0;
                String text = "";
                if ((status & 0x10) != 0 || (oldStatus & 0x10) != 0) {
                    text += "Internal Processing Overrun";
                    color = 1;
                }
                if ((status & 8) != 0) {
                    text += " Low Instrument Data Buffer";
                    color = 3;
                }
                if ((status & 0x20) != 0) {
                    text += " Maximum data rate exceeded\nData is time delayed";
                    color = 5;
                }

                if (status == 0) {
                    text = "No instrument errors";
                }
                sendLightStatusMessage(getNextStatusID()+1, text, color, level);
                oldStatus = status;
            }
        }
        /**
         * Reads blocks until one with a nonzero ID arrives or collection ends: checksum failures
         * retry, timeouts under external sync keep waiting, other timeouts queue the stop buffer
         * and return false, and other errors set errString and end with ID -1. The block is then
         * read into the current slot of its ring and acknowledged; when the slot cannot be locked
         * it goes to a scratch reader and is counted as dropped. Returns true only while errString
         * is null.
         */
        @Override
        public boolean readData(int timeout) {
            int dataID = 0;
            DeviceBuffer devBuffer = null;
            boolean valid = true;
            int refer = 0;

            do {
                try {
                    dataID = 0;
                    // Preset before each attempt; a successful readBlock replaces it with the
                    // instrument's reference.
                    comms.header.refer = 0x12c;
                    dataID = comms.readBlock();
                    refer = comms.header.refer;
                }
                catch (IOException e) {
                    if (comms.ignoreTimeout()) {
                        sendLightStatusMessage(getNextStatusID()+1, "Waiting for external SYNC signal", (short)3, (short)0);
                    }
                    System.out.println("IOException on readblock: "+e.getMessage());
                    if (comms.header.sync == 0xA5) {
                        comms.generateAcknowledgement(false, comms.header.refer);
                    }
                    if (e instanceof EOFException) {
                        if (!comms.ignoreTimeout()) {
                            errString = "Serial port timeout while reading data";
                            stopBuffer.readError = true;
                            stopBuffer.startTime.setTimeNow();
                            queueBuffer(stopBuffer);
                            return false;
                        }
                    }
                    else if (e.getMessage() != null && !e.getMessage().contains("Checksum")) {
                        errString = "Serial port read error: "+ e.getMessage();
                        dataID = -1;
                    }
                }
            } while (dataID == 0 && !acquisitionComplete);

            // Any arrival except beam check ends the wait for external sync and resets the
            // instrument error light.
            if (dataID != VECTRINOII_ID_BEAMCHECK) {
                comms.clearIgnoreTimeout();
                sendLightStatusMessage(getNextStatusID()+1, "No instrument errors", (short)4, (short)0);
            }

            // Test mode ignores the read result and picks the block type: velocity normally,
            // bottom check every 20th call when enabled, and probe check always when enabled.
            if (testNoHardware) {
                rcount++;
                dataID = VECTRINOII_ID_VEL;
                if (rcount % 20 == 0) {
                    if (bcEnabled) {
                        dataID = VECTRINOII_ID_BOTTOMCHECK;
                    }
                }
                if (pcEnabled) {
                    dataID = VECTRINOII_ID_PROBECHECK;
                }
            }
            switch (dataID) {
                case VECTRINOII_ID_VELHEADER:
                    headerReceived = true;
                    devBuffer = headerBuffers[currHeaderBuffer];

                    // When tryWriteLock(6) fails the block is still parsed into the scratch reader
                    // and acknowledged, counted as dropped, and the method returns without
                    // queueing anything.
                    if (!devBuffer.tryWriteLock(6)) {
                        try {
                            velHeaderReader.read();
                            comms.generateAcknowledgement(true, refer);
                            droppedCount++;
                        }
                        catch (IOException e) {
                            comms.generateAcknowledgement(false, refer);
                            System.out.println("IOException on header data: "+e.getMessage());
                        }
                        updateRunStatus();
                        return true;
                    }
                    // The drops since the last stored block are attached to this one and the count
                    // restarts.
                    devBuffer.dropped = droppedCount;
                    droppedCount = 0;

                    devBuffer.startTime.setTimeNow();
                    devBuffer.readError = ! valid;
                    try {
                        headerBuffers[currHeaderBuffer].rawData.read();
                        comms.generateAcknowledgement(true, refer);
                    }
                    catch (IOException e) {
                        comms.generateAcknowledgement(false, refer);
                        System.out.println("IOException on header data: "+e.getMessage());
                        devBuffer.readError = true;
                    }
                    devBuffer.endTime.setTimeNow();
                    devBuffer.deviceTime = new tTime(headerBuffers[currHeaderBuffer].rawData.getTimestamp());
                    // Updated even after a read error, so getHeaderBuffer can return a buffer
                    // marked readError.
                    lastHeaderBuffer = headerBuffers[currHeaderBuffer];
                    currHeaderBuffer ++;
                    if (currHeaderBuffer >= headerBuffers.length) {
                        currHeaderBuffer = 0;
                    }
                    break;
                case VECTRINOII_ID_VEL:
                    // Warns once per collection when velocity data arrives before any header; the
                    // flag is then set so it does not repeat.
                    if (!headerReceived) {
                        sendLightStatusMessage(getNextStatusID(), "Velocity header not received (possibly dropped)", (short)1, (short)1);
                        headerReceived = true;
                    }
                    devBuffer = velBuffers[currVelBuffer];

                    if (!devBuffer.tryWriteLock(6)) {
                        try {
                            velReader.read();
                            comms.generateAcknowledgement(true, refer);
                            droppedCount++;
                        }
                        catch (IOException e) {
                            comms.generateAcknowledgement(false, refer);
                            System.out.println("IOException on velocity data: "+e.getMessage());
                        }
                        updateRunStatus();
                        return true;
                    }
                    devBuffer.dropped = droppedCount;
                    droppedCount = 0;

                    devBuffer.readError = ! valid;
                    devBuffer.startTime.setTimeNow();
                    try {
                        velBuffers[currVelBuffer].rawData.read();
                        comms.generateAcknowledgement(true, refer);
                    }
                    catch (IOException e) {
                        comms.generateAcknowledgement(false, refer);
                        System.out.println("IOException on velocity data: "+e.getMessage());
                        devBuffer.readError = true;
                    }
                    devBuffer.endTime.setTimeNow();
                    devBuffer.deviceTime = new tTime(velBuffers[currVelBuffer].rawData.getTimestamp());
                    currVelBuffer ++;
                    if (currVelBuffer >= velBuffers.length) {
                        currVelBuffer = 0;
                    }
                    break;
                case VECTRINOII_ID_BEAMCHECK:
                case VECTRINOII_ID_PROBECHECK:
                    /* Beam check and probe check share the same buffers */
                    devBuffer = beamCheckBuffers[currBeamCheckBuffer];
                    // Beam and probe check records share this ring; the reader's type and the
                    // buffer's type are set from the ID before reading.
                    DeviceComms.BeamCheckData beamCheckData = (DeviceComms.BeamCheckData) devBuffer.rawData;
                    beamCheckData.setType(dataID);
                    if (dataID == VECTRINOII_ID_BEAMCHECK) {
                        devBuffer.type = beamCheckBufferType;
                    }
                    else {
                        devBuffer.type = probeCheckBufferType;
                    }

                    if (!devBuffer.tryWriteLock(6)) {
                        try {
                            beamCheckReader.read();
                            comms.generateAcknowledgement(true, refer);
                            droppedCount++;
                        }
                        catch (IOException e) {
                            comms.generateAcknowledgement(false, refer);
                            System.out.println("IOException on bottom data: "+e.getMessage());
                        }
                        updateRunStatus();
                        return true;
                    }
                    devBuffer.dropped = droppedCount;
                    droppedCount = 0;
                    devBuffer.startTime.setTimeNow();
                    devBuffer.readError = ! valid;
                    try {
                        beamCheckBuffers[currBeamCheckBuffer].rawData.read();
                        comms.generateAcknowledgement(true, refer);
                    }
                    catch (IOException e) {
                        comms.generateAcknowledgement(false, refer);
                        System.out.println("IOException on beam check data: "+e.getMessage());
                        devBuffer.readError = true;
                    }
                    devBuffer.endTime.setTimeNow();
                    devBuffer.deviceTime = new tTime(beamCheckBuffers[currBeamCheckBuffer].rawData.getTimestamp());
                    currBeamCheckBuffer++;
                    if (currBeamCheckBuffer >= beamCheckBuffers.length) {
                        currBeamCheckBuffer = 0;
                    }
                    break;

                case VECTRINOII_ID_BOTTOMCHECK:
                    devBuffer = bottomBuffers[currBottomBuffer];

                    if (!devBuffer.tryWriteLock(6)) {
                        try {
                            bottomReader.read();
                            comms.generateAcknowledgement(true, refer);
                            droppedCount++;
                        }
                        catch (IOException e) {
                            comms.generateAcknowledgement(false, refer);
                            System.out.println("IOException on bottom data: "+e.getMessage());
                        }
                        updateRunStatus();
                        return true;
                    }
                    devBuffer.dropped = droppedCount;
                    droppedCount = 0;
                    devBuffer.startTime.setTimeNow();
                    devBuffer.readError = ! valid;
                    devBuffer.type = bottomCheckBufferType;
                    try {
                        bottomBuffers[currBottomBuffer].rawData.read();
                        comms.generateAcknowledgement(true, refer);
                    }
                    catch (IOException e) {
                        comms.generateAcknowledgement(false, refer);
                        System.out.println("IOException on bottom data: "+e.getMessage());
                        devBuffer.readError = true;
                    }
                    devBuffer.endTime.setTimeNow();
                    devBuffer.deviceTime = new tTime(bottomBuffers[currBottomBuffer].rawData.getTimestamp());
                    currBottomBuffer++;
                    if (currBottomBuffer >= bottomBuffers.length) {
                        currBottomBuffer = 0;
                    }
                    break;

                // All done, check why stopping
                case VECTRINOII_ID_BUFFER_FULL:
                    // errString is set, so readData returns false after queueing the stop buffer.
                    errString = "Instrument memory buffer filled.  Data collection terminated.";
                    stopBuffer.readError = false;
                    stopBuffer.startTime.setTimeNow();
                    devBuffer = stopBuffer;
                    break;
                // The payload text becomes errString, which also makes readData return false; the
                // record is acknowledged first.
                case VECTRINOII_ID_STOPPED:
                    TypeIO t = new TypeIO();
                    try {
                        errString = t.readString(comms.dIn);
                    }
                    catch (IOException e) {}
                    comms.generateAcknowledgement(true, refer);
                    stopBuffer.readError = false;
                    stopBuffer.startTime.setTimeNow();
                    devBuffer = stopBuffer;
                    break;

                // Unknown IDs, and the -1 left by a read error, are acknowledged positively and
                // counted as dropped.
                default:
                    comms.generateAcknowledgement(true, refer);
                    droppedCount++;
                    break;
            }
            updateRunStatus();
            queueBuffer(devBuffer);
            // errString is not cleared on entry, so an earlier error also makes this false.
            return errString == null;
        }

        @Override
        public synchronized DeviceBuffer getHeaderBuffer() {
            // Returns the most recent header buffer after taking its write lock with 10, or null
            // when there is none yet or the lock cannot be taken.
            if (lastHeaderBuffer != null) {
                if (!lastHeaderBuffer.tryWriteLock(10)) {
                    return null;
                }
            }
            return lastHeaderBuffer;
        }

        @Override
        public boolean updateFirmware(byte[] buff, int pos, int totalLength) throws IOException {
            // Passes every call straight to upgradeFirmware, including the closing call with a
            // null buffer.
            if (comms.upgradeFirmware(buff, pos, totalLength)) {
                return true;
            }
            return false;
        }

        @Override
        public boolean getInfo(InstrumentConfig.DeviceConfig cfg) {
            // Reads production, head, calibration and capability records in that order, stopping
            // at the first false result with comms.resultString as errString; a timeout or other
            // I/O error is reported with its own text.
            VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig devcfg = (VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig) cfg;
            VectrinoII.tPdProdConf prod = devcfg.prodConf;
            VectrinoII.tPdHeadConf head = devcfg.headConf;
            ProfileCalibration profCalib = devcfg.profileCalibration;

            try {
                if (!comms.getProdConf(prod)) {
                    errString = comms.resultString;
                    return false;
                }
                System.out.println("Serial No: "+prod.acSerialNo+" Firmware: "+prod.cFWversion+" Repo: "+prod.cFWRepoVersion +" : "+prod.cFWdate);
                if (!comms.getHeadConf(head)) {
                    errString = comms.resultString;
                    return false;
                }
                if (!comms.getProfileCalibration(profCalib, false)) {
                    errString = comms.resultString;
                    return false;
                }
                if (comms.getCapabilities(devcfg.capabilities)) {
                    return true;
                }
                errString = comms.resultString;
            }
            catch (IOException e) {
                if (e instanceof EOFException) {
                    errString = "Serial port timeout while retrieving device information";
                }
                else {
                    errString = "Communications error while retrieving device information: "+ e.getMessage();
                }
            }
            return false;
        }
	}

    double correctRange(double dist) {
        dist = dist*2000;
        double distance = (dist*dist - 622.98)/(2*(dist-5.7));
        return distance/1000;
    }

	// Reads the instrument configuration and sets up the data sets and their frames
	@Override
	protected boolean configure(InstrumentConfig config)
	{
		// Pushes the configuration to the device, reads back what it accepted and builds the
		// display sets from that. A rejected configuration sets ret false but building continues;
		// a failed read-back, an exception while fetching calibration or a transducer count of 0
		// aborts. With probe check on, its set replaces all others and the method returns early;
		// otherwise velocity and header sets come first, then bottom and beam check when enabled.
		int i, frame;
		double coeff[];
		double range_coeff[];
		short range_type = 0;
		double ambVel;
		boolean ret = true;

		// Call the Instrument superclass preparser
		super.configure(config);

		// Invalid configuration?
		if(!(config instanceof VectrinoIIInstrumentConfig))
		{
			errString = "Mismatched instrument configuration received by MFDop checkConfig";
			return false;
		}

		// Convert to correct type of config
		VectrinoIIInstrumentConfig inscfg = (VectrinoIIInstrumentConfig)config;
		VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig devcfg;
		devcfg = (VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)inscfg.devices[0];
		VectrinoII.tVectrinoIIConfig mfcfg;
		mfcfg = devcfg.cfg;
		VectrinoIIDevice mfdop = (VectrinoIIDevice)devices[0];

		// Configure the device
		if(!mfdop.configure(devcfg))
		{
			errString = "DEVICE";
			ret = false;
		}

		// With hardware, devcfg.cfg now holds the values the instrument accepted, and everything
		// below is built from them.
		if(!mfdop.getConfiguration(devcfg))
		{
			errString = "DEVICE";
			return false;
		}

        // Tell communications module what needs to be set
        mfdop.comms.ping1 = mfcfg.pingInterval;
        // ping2 is the sum of both intervals here; the next header read replaces both with the
        // instrument's own values.
        mfdop.comms.ping2 = mfcfg.pingInterval + mfcfg.extendedPingInterval;
        mfdop.comms.ssound = mfcfg.speedOfSound;

		// Grab profiling calibration
		try
		{
			if(mfdop.comms.getProfileCalibration(devcfg.profileCalibration, false) || mfcfg.coordSystem != 1)
			{
			}
			else
			{
				// Failed to grab profile calibration data
				errString = "DEVICE";
				return false;
			}
		}
		catch(IOException e1)
		{
			// Any I/O failure while fetching calibration aborts configuration with the exception
			// text.
			errString = e1.getMessage();
			return false;
		}

		// Test mode always uses four transducers
		if(devices[0].isTestMode())
			mfcfg.nTransducers = 4;

		// Number of lines in every per-beam frame below; 0 aborts.
		short nin;
		nin = mfcfg.nTransducers;
		if(nin == 0)
		{
			errString = "Invalid configuration detected.";
			return false;
		}

		mfdop.convertAmplitudesTodB(devcfg.dBAmplitudes);

		// Probe check mode?
		pcEnabled = mfcfg.beam.probeCheck != 0;

		// Probe check replaces the layout with a single set whose buffer type is 0 and three
		// frames, matching what BeamCheckData.write emits for a probe check record: four beam
		// amplitude lines, a timestamp and a status; the method then returns without the velocity
		// sets.
		if(mfcfg.beam.probeCheck != 0)
		{
			// Add sample buffering data structure
			dataBlock.nSetTypes = 1;
			dataBlock.sets = new DataBlock.Set[dataBlock.nSetTypes];

			dataBlock.sets[0] = probeCheckBlock;

			// Update buffer control based on configuration
			mfdop.probeCheckBufferType = 0;

			// Set data structure for profiles
			frame = 0;
			// Rate of the probe check set; the receive timeout is then raised to 1500 / rate ms
			// when shorter, e.g. 750 ms at 2 Hz.
			probeCheckBlock.rate = mfcfg.beam.sampleRate;

			// Extend timeout
			if(mfdop.comms.getTimeout() < 1500 / probeCheckBlock.rate)
				mfdop.comms.setTimeout((int)(1500 / probeCheckBlock.rate));

			// Set up dataset
			// Timestamp and status accompany probe check samples
			probeCheckBlock.set("ProbeCheck", 3, pcEnabled);

			// Amplitude profile frame setup
			probeCheckBlock.frames[frame].setFrame("Probe Check", (short)1, (short)4, 2);

			// Range axis setup for probe check data
			coeff = new double[2];
			// Range axis offset and step in metres from the mm Selected values.
			coeff[0] = mfcfg.beam.minRangeSelected / 1000.0;		// Offset in m
			// A cell count of 0 is replaced by 2 so the frame input gets a nonzero length.
			if(mfcfg.beam.nCells == 0)
				mfcfg.beam.nCells = 2;
			coeff[1] = mfcfg.beam.cellSizeSelected / 1000.0;	// Cell size in m
			
			double range_min, range_max;

			// Convert to depth?
			range_min = mfcfg.beam.minRangeSelected * 0.001;
			range_max = mfcfg.beam.maxRangeSelected * 0.001;
			if(range_type == 1)
			{
				range_min = correctRange(range_min);
				range_max = correctRange(range_max);
			}
			probeCheckBlock.frames[frame].setXAxes("Range", "m", range_min, range_max, (short)0, coeff, range_type);

			// Amplitude axis setup
			coeff = new double[2];
			coeff[0] = 0.0;

			if(devcfg.dBAmplitudes)
			{
				// 100 / 32768 undoes convertdB's scaling of 32768 counts per 100 dB.
				coeff[1] = 100.0 / 32768.0;
				probeCheckBlock.frames[frame].setYAxes("Amp", "dB", -85.0, 0.0, (short)3, coeff);
				probeCheckBlock.frames[frame].comment = "dB (0dB is full scale)";
			}
			else
			{
				coeff[1] = 0.008838857029719772;
				probeCheckBlock.frames[frame].setYAxes("Amp", "%", 0.0, 100.0, (short)3, coeff);
				probeCheckBlock.frames[frame].comment = "Percent (100 is full scale)";
			}
			probeCheckBlock.frames[frame].inputs[0].set("Amplitudes", mfcfg.beam.nCells, 0);
			probeCheckBlock.frames[frame].inputs[0].lines[0].name = "Beam 1 ";
			probeCheckBlock.frames[frame].inputs[0].lines[0].setOptions(DataBlock.NO_PLOT_COMPRESSION);
			probeCheckBlock.frames[frame].inputs[0].lines[1].name = "Beam 2 ";
			probeCheckBlock.frames[frame].inputs[0].lines[1].setOptions(DataBlock.NO_PLOT_COMPRESSION);
			probeCheckBlock.frames[frame].inputs[0].lines[2].name = "Beam 3 ";
			probeCheckBlock.frames[frame].inputs[0].lines[2].setOptions(DataBlock.NO_PLOT_COMPRESSION);
			probeCheckBlock.frames[frame].inputs[0].lines[3].name = "Beam 4 ";
			probeCheckBlock.frames[frame].inputs[0].lines[3].setOptions(DataBlock.NO_PLOT_COMPRESSION);

			coeff = new double[2];
			coeff[0] = 0.0;
			coeff[1] = 0.0001;			// Tenths of milliseconds

			// Timestamp setup for probe check data
			frame++;
			probeCheckBlock.frames[frame].setFrame("TimeStamp", (short)1, (short)1, 0);
			probeCheckBlock.frames[frame].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);
			probeCheckBlock.frames[frame].setXAxes("TimeStamp", "", 0.0, 0.0, (short)0, coeff);
			probeCheckBlock.frames[frame].setYAxes("Time", "s", 10.0, 10.0, (short)6, coeff);
			probeCheckBlock.frames[frame].inputs[0].set("Time", 1, 0);
			probeCheckBlock.frames[frame].comment = "Beam Check timestamp";

			// Probe check status
			coeff = new double[2];
			coeff[0] = 0.0;
			coeff[1] = 1.0;
			frame++;
			probeCheckBlock.frames[frame].setFrame("Status", (short)1, (short)1, 0);
			probeCheckBlock.frames[frame].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
			probeCheckBlock.frames[frame].setYAxes("", "", 0.0, 255.0, (short)2, coeff);
			probeCheckBlock.frames[frame].inputs[0].set("BeamCheckStatus", 1, 0);
			probeCheckBlock.frames[frame].comment = "Beam Check status bit field: Please consult user manual for more details";

			return ret;
		}

		// Set up orientation
		int orient;
		orient = 0;

		// axisOrientation 2 maps to 1, 0 to 0 and anything else to 6; the value is passed as the
		// third argument of every per-beam input.
		if(devcfg.axisOrientation == 2)
			orient = 1;
		else if(devcfg.axisOrientation == 0)
			orient = 0;
		else
			orient = 6;
		// Always two sets in this buffer.
		// First is just velocity/sonar data buffer
		// Second is header data buffer
		dataBlock.nSetTypes = 2;

		// Is there a bottom check component in this instrument?
		if(mfcfg.bottom.enable != 0 && devcfg.capabilities.bottomCheck != 0)
			dataBlock.nSetTypes++;

		// Is there a beam check component in this instrument?
		if(mfcfg.beam.enable != 0)
			dataBlock.nSetTypes++;

		// Next free set index: bottom check takes 2 when present and beam check the following one,
		// and each buffer type is set to that index so readData tags buffers for the right set.
		i = 2;

		dataBlock.sets = new DataBlock.Set[dataBlock.nSetTypes];

		dataBlock.sets[0] = velBlock;
		dataBlock.sets[1] = headerBlock;

		if(mfcfg.bottom.enable != 0 && devcfg.capabilities.bottomCheck != 0)
		{
			// Add to the buffer control data
			mfdop.bottomCheckBufferType = (short)i;
			dataBlock.sets[i++] = bottomBlock;
		}

		boolean adaptiveEnabled=false;
		
		if(mfcfg.beam.enable != 0)
		{
			// Add to the buffer control
			mfdop.beamCheckBufferType = (short)i;
			dataBlock.sets[i] = beamCheckBlock;
			if(mfcfg.beam.enable!=0 && mfcfg.calcPingInterval==3)
				adaptiveEnabled=true;
		}

		range_coeff = new double[2];
		// Cell start and size in metres from the mm Selected values; the range runs to the end of
		// the last cell, e.g. 40 mm start, 1 mm cells and 30 cells give 0.040 to 0.070 m.
		range_coeff[0] = mfcfg.cellStartSelected / 1000.0f;			// Offset in m
		range_coeff[1] = mfcfg.cellSizeSelected / 1000.0f;		// Cell size in m
		double range_min, range_max;
		range_min = range_coeff[0];		// Start
		range_max = range_min + range_coeff[1] * mfcfg.nCells;		// End

		if(range_type == 1)
			{
				range_min = correctRange(range_min);
				range_max = correctRange(range_max);
			}

		dataBlock.display = 1;
		dataBlock.instrumentName = "Vectrino-II";
		
		headerBlock.rate = 1f/1000f;
		// Eleven header frames only when beam check is on with calcPingInterval 3, the same
		// condition under which VelocityHeaderData.write adds the adaptive status.
		headerBlock.display = 0;
		// Our header data looks like a ping
		if(adaptiveEnabled)
			headerBlock.set("VelocityHeader", 11, true);
		else
			headerBlock.set("VelocityHeader", 10, true);
		// Frame 0 is correlation and frame 1 amplitude because the header record writes the noise
		// correlation first.
		headerBlock.frames[0].setFrame("Correlation", (short)1, nin, 0);

		headerBlock.frames[0].setYAxes("Range", "m", range_min, range_max, (short)0, range_coeff, range_type);
		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 100.0f / 255.0f;
		headerBlock.frames[0].setXAxes("Cor", "%", 0.0, 100.0, (short)2, coeff);
		headerBlock.frames[0].inputs[0].set("Beam", mfcfg.nCells, orient);
		for(i=0; i<mfcfg.nTransducers; i++)
			headerBlock.frames[0].inputs[0].lines[i].name = "Beam " + (i + 1);
		headerBlock.frames[0].comment = "Percent (100 = full scale)";

		headerBlock.frames[1].setFrame("Amplitude", (short)1, nin, 0);
		headerBlock.frames[1].setYAxes("Range", "m", range_min, range_max, (short)0, range_coeff, range_type);
		coeff = new double[2];
		coeff[0] = 0.0;
		if(devcfg.dBAmplitudes)
		{
			coeff[1] = 100.0 / 32768.0;
			headerBlock.frames[1].setXAxes("Amp", "dB", -85.0, 0.0, (short)3, coeff);
			headerBlock.frames[1].comment = "dB (0dB is full scale)";
		}
		else
		{
			coeff[1] = 0.008838857029719772;
			headerBlock.frames[1].setXAxes("Amp", "%", 0.0, 100.0, (short)3, coeff);
			headerBlock.frames[1].comment = "Percent (100 is full scale)";
		}
		headerBlock.frames[1].inputs[0].set("Beam", mfcfg.nCells, orient);
		for(i=0; i<mfcfg.nTransducers; i++)
			headerBlock.frames[1].inputs[0].lines[i].name = "Beam " + (i + 1);

		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 0.0001;			// Tenths of milliseconds

		headerBlock.frames[2].setFrame("TimeStamp", (short)1, (short)1, 8);
		headerBlock.frames[2].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);
		headerBlock.frames[2].setXAxes("TimeStamp", "", 0.0, 0.0, (short)0, coeff);
		headerBlock.frames[2].setYAxes("Time", "s", 10.0, 10.0, (short)6, coeff);
		headerBlock.frames[2].inputs[0].set("Time", 1, 0);
		headerBlock.frames[2].comment = "Internal Instrument timestamp";

		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 1.0;

		headerBlock.frames[3].setFrame("Status", (short)1, (short)1, 0);
		headerBlock.frames[3].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
		headerBlock.frames[3].setYAxes("", "", 0.0, 255.0, (short)2, coeff);
		headerBlock.frames[3].inputs[0].set("Status", 1, 0);
		headerBlock.frames[3].comment = "Bit field: Please consult user manual for more details";

		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 0.01f;

		headerBlock.frames[4].setFrame("Temperature", (short)1, (short)1, 0);
						  
		headerBlock.frames[4].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
		headerBlock.frames[4].setYAxes("", "C", -100.0, 100.0, (short)3, coeff);
		headerBlock.frames[4].inputs[0].set("Temperature", 1, 0);
		headerBlock.frames[4].comment = "";

		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 0.1f;

		headerBlock.frames[5].setFrame("SpeedOfSound", (short)1, (short)1, 0);
		headerBlock.frames[5].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
		headerBlock.frames[5].setYAxes("", "m/s", 0.0, 2000.0, (short)4, coeff);
		headerBlock.frames[5].inputs[0].set("SpeedOfSound", 1, 0);
		headerBlock.frames[5].comment = "";

		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 1.0;

		headerBlock.frames[6].setFrame("FirstPingInterval", (short)1, (short)1, 8);				  
		headerBlock.frames[6].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
		headerBlock.frames[6].setYAxes("", "us", 0.0, 1000.0, (short)4, coeff);
		headerBlock.frames[6].inputs[0].set("First Ping Interval", 1, 0);
		headerBlock.frames[6].comment = "";
		headerBlock.frames[6].setDisplayParameter(5);

		headerBlock.frames[7].setFrame("SecondPingInterval", (short)1, (short)1, 8);
		headerBlock.frames[7].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
		headerBlock.frames[7].setYAxes("", "us", 0.0, 1000.0, (short)4, coeff);
		headerBlock.frames[7].inputs[0].set("Second Ping Interval", 1, 0);
		headerBlock.frames[7].comment = "";
		headerBlock.frames[7].setDisplayParameter(5);

		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 1.0 / 1000.0;			// Millimeters per second to meters per second

		headerBlock.frames[8].setFrame("HorizontalVelocity Range", (short)1, (short)1, 8);				  
		headerBlock.frames[8].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
		headerBlock.frames[8].setYAxes("", "m/s", 0.0, 3000.0, (short)4, coeff);
		headerBlock.frames[8].inputs[0].set("Horizontal Velocity Range", 1, 0);
		headerBlock.frames[8].comment = "";
		headerBlock.frames[8].setDisplayParameter(5);

		headerBlock.frames[9].setFrame("VerticalVelocityRange", (short)1, (short)1, 8);				  
		headerBlock.frames[9].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
		headerBlock.frames[9].setYAxes("", "m/s", 0.0, 1000.0, (short)4, coeff);
		headerBlock.frames[9].inputs[0].set("Vertical Velocity Range", 1, 0);
		headerBlock.frames[9].comment = "";
		headerBlock.frames[9].setDisplayParameter(5);

		if(adaptiveEnabled)
		{
			coeff = new double[2];
			coeff[0] = 0.0;
			coeff[1] = 1.0;
			headerBlock.frames[10].setFrame("AdaptiveStatus", (short)1, (short)1, 8);				  
			headerBlock.frames[10].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
			headerBlock.frames[10].setYAxes("", "", 0.0, 255.0, (short)4, coeff);
			headerBlock.frames[10].inputs[0].set("Adaptive Status", 1, 0);
			headerBlock.frames[10].setDisplayParameter(DataBlock.DISPLAY_OPTION_ERROR+2);
			headerBlock.frames[10].comment = "Status of adaptive calculation (0 = OK)";		
		}
		
		// Velocity data
		int displayType;
		// One cell uses display type 4, a profile of several cells type 6.
		if(devcfg.cfg.nCells == 1)
			displayType = 4;
		else
			displayType = 6;

		// Ten frames, in the order VelData.write emits them.
		velBlock.rate = mfcfg.sampleRate;
		velBlock.set("Profiles", 10, true);
		velBlock.frames[0].setFrame("Velocity", (short)1, nin, displayType);
		// Beam velocities
		if(mfcfg.coordSystem == 2)
		{
			// Same ambiguity velocity as verifyConfig: taken from the extended interval when dual
			// intervals are in use.
			if(mfcfg.extendedPingInterval>0)
				ambVel=(int)(mfcfg.speedOfSound*250000.0f/(mfcfg.freq[0]*mfcfg.extendedPingInterval));
			else			
				ambVel=(int)(mfcfg.speedOfSound*250000.0f/(mfcfg.freq[0]*mfcfg.pingInterval));

			velBlock.frames[0].setFrame("Velocity", (short)1, nin, displayType);
			velBlock.frames[0].setProcessing((short)1);
			velBlock.frames[0].addProcessing((short)4);
			velBlock.frames[0].inputs[0].set("Beam", mfcfg.nCells, orient);
			for(i=0; i<mfcfg.nTransducers; i++)
				velBlock.frames[0].inputs[0].lines[i].name = "Beam " + (i + 1);
			coeff = new double[2];
			coeff[0] = 0.0;
			// A velocityExponent of -4 gives 0.0001 m/s per count, i.e. 0.1 mm/s, otherwise 1
			// mm/s.
			if(mfcfg.velocityExponent == -4)
				coeff[1] = 0.0001f;
			else
				coeff[1] = 0.001f;

			velBlock.frames[0].setXAxes("Vel", "m/s", -0.001f * ambVel, 0.001f * ambVel, (short)3, coeff);
			velBlock.frames[0].comment = "";
		}
		// Phase data
		else if(mfcfg.coordSystem != 1)
		{
			velBlock.frames[0].setFrame("Phase", (short)1, nin, displayType);
			velBlock.frames[0].inputs[0].set("Beam", mfcfg.nCells, orient);
			for(i=0;i<mfcfg.nTransducers;i++)
				velBlock.frames[0].inputs[0].lines[i].name = "Beam " + (i+1);
			coeff=new double[2];
			coeff[0]=0.0;
			int gain;
			// gain is the main-to-extended interval ratio, 1 without dual intervals; pscale is
			// about 32767 divided by it (16383 for 2, 10922 for 3, 6553 for 5).
			if(mfcfg.extendedPingInterval==0)
				gain=1;
			else
				gain=(mfcfg.pingInterval/mfcfg.extendedPingInterval);
			int pscale;
			switch(gain)
			{
			case 2:	pscale=16383; break;
			case 3: pscale=10922; break;
			case 4: pscale=8189; break;
			case 5: pscale=6553; break;
			default: pscale=32767; break;				
			}
			boolean phaseSelected;
			phaseSelected=false;
			if(phaseSelected)
			{
				coeff[1]=(Math.PI)/pscale;
				velBlock.frames[0].setXAxes("Phase", "rad", -gain*Math.PI, gain*Math.PI, (short)3, coeff);
			}
			else
			{
				coeff[0]=0.0f;
 				// Hz per count: 1e6 / (pscale × 2 × pingInterval). At 100 us and gain 1 that is
 				// about 0.1526 Hz, and the axis spans ±gain × 5000 Hz since coeff × pscale = 1e6 /
 				// 200.
 				coeff[1]=1.0/(pscale*2.0*devcfg.cfg.pingInterval)*1e6;
 				velBlock.frames[0].setXAxes("Frequency", "Hz", -gain*coeff[1]*pscale+coeff[0], gain*coeff[1]*pscale+coeff[0], (short)3, coeff);
			}
			velBlock.frames[0].comment = "";
		}

		// XYZ
		else
		{
			velBlock.frames[0].setFrame("Velocity", (short)1, nin, displayType);
			velBlock.frames[0].setProcessing((short)1);
			velBlock.frames[0].addProcessing((short)4);
			velBlock.frames[0].inputs[0].set("XYZ", mfcfg.nCells, orient);
			velBlock.frames[0].inputs[0].lines[0].name = "X";
			velBlock.frames[0].inputs[0].lines[1].name = "Y";
			velBlock.frames[0].inputs[0].lines[2].name = "Z1";
			velBlock.frames[0].inputs[0].lines[3].name = "Z2";

			velBlock.frames[0].inputs[0].setProcessing((short)2);

			coeff = new double[2];
			coeff[0] = 0.0;			// Offset in m/s
			if(mfcfg.velocityExponent == -4)
				coeff[1] = 0.0001f;		// Scaling
			else
				coeff[1] = 0.001f;		// Scaling
			// With a user-set interval the axis uses the horizontal range derived from the
			// ambiguity velocity, otherwise the requested velocityRange.
			if(mfcfg.calcPingInterval==0)
				velBlock.frames[0].setXAxes("Vel", "m/s", -0.001f * mfcfg.horizontalVelocityRange, 0.001f * mfcfg.horizontalVelocityRange, (short)3, coeff);
			else
				velBlock.frames[0].setXAxes("Vel", "m/s", -0.001f * mfcfg.velocityRange, 0.001f * mfcfg.velocityRange, (short)3, coeff);

			velBlock.frames[0].comment = "";
		}
		
		velBlock.frames[0].setYAxes("Range", "m", range_min, range_max, (short)0, range_coeff, range_type);

		// Correlation data
		velBlock.frames[1].setFrame("Correlation", (short)1, nin, displayType);
		velBlock.frames[1].setYAxes("Range", "m", range_min, range_max, (short)0, range_coeff, range_type);
		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 100.0f / 255.0f;
		velBlock.frames[1].setXAxes("Cor", "%", 0.0, 100.0, (short)2, coeff);
		velBlock.frames[1].setProcessing((short)4);
		velBlock.frames[1].inputs[0].set("Beam", mfcfg.nCells, orient);
		for(i=0; i<mfcfg.nTransducers; i++)
			velBlock.frames[1].inputs[0].lines[i].name = "Beam " + (i + 1);
		velBlock.frames[1].comment = "Percent (100 = full scale)";

		// Amplitude Data
		velBlock.frames[2].setFrame("Amplitude", (short)1, nin, displayType);
		velBlock.frames[2].setYAxes("Range", "m", range_min, range_max, (short)0, range_coeff, range_type);
		coeff = new double[2];
		coeff[0] = 0.0;
		if(devcfg.dBAmplitudes)
		{
			coeff[1] = 100.0 / 32768.0;
			// Evaluates to about -81.1 dB, the lower end of the dB amplitude axis.
			double ap = 20.0 * Math.log10(8.84016973125884e-05);
			velBlock.frames[2].setXAxes("Amp", "dB", ap, 0.0, (short)3, coeff);
			velBlock.frames[2].comment = "dB (0dB is full scale)";
		}
		else
		{
			coeff[1] = 0.008838857029719772;
			velBlock.frames[2].setXAxes("Amp", "%", 0.0, 100.0, (short)3, coeff);
			velBlock.frames[2].comment = "Percent (100 is full scale)";
		}

		// Set the amplitude conversion
		mfdop.convertAmplitudesTodB(devcfg.dBAmplitudes);
		
		velBlock.frames[2].inputs[0].set("Beam", mfcfg.nCells, orient);
		for(i=0; i<mfcfg.nTransducers; i++)
			velBlock.frames[2].inputs[0].lines[i].name = "Beam " + (i + 1);

		// SNR Data
		velBlock.frames[3].setFrame("SNR", (short)1, nin, displayType);
		velBlock.frames[3].setYAxes("Range", "m", range_min, range_max, (short)0, range_coeff, range_type);

		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 100.0 / 32768.0;
		velBlock.frames[3].setXAxes("SNR", "dB", 0.0, 85.0, (short)3, coeff);
		velBlock.frames[3].comment = "dB (0dB is full scale)";
		velBlock.frames[3].inputs[0].set("Beam", mfcfg.nCells, orient);
		for(i=0; i<mfcfg.nTransducers; i++)
			velBlock.frames[3].inputs[0].lines[i].name = "Beam " + (i + 1);

		// Quality Data
		velBlock.frames[4].setFrame("Data Quality", (short)1, nin, 0);
		velBlock.frames[4].setYAxes("Range", "m", range_min, range_max, (short)0, range_coeff, range_type);
		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 1.0;
		velBlock.frames[4].setXAxes("Quality", "", 0.0, 3.0, (short)2, coeff);
		velBlock.frames[4].comment = "0:Good data 1:Possible weak spot 2:TBD 3:TBD";
		velBlock.frames[4].inputs[0].set("Beam", mfcfg.nCells, orient);
		for(i=0; i<mfcfg.nTransducers; i++)
			velBlock.frames[4].inputs[0].lines[i].name = "Beam " + (i + 1);

		// Timestamp data
		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 0.0001;			// Tenths of milliseconds

		velBlock.frames[5].setFrame("TimeStamp", (short)1, (short)1, 8);
		velBlock.frames[5].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);
		velBlock.frames[5].setXAxes("TimeStamp", "", 0.0, 0.0, (short)0, coeff);
		velBlock.frames[5].setYAxes("Time", "s", 10.0, 10.0, (short)6, coeff);
		velBlock.frames[5].inputs[0].set("Time", 1, 0);
		velBlock.frames[5].comment = "Internal Instrument timestamp";

		// Velocity instrument status
		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 1.0;
		velBlock.frames[6].setFrame("Status", (short)1, (short)1, 0);
		velBlock.frames[6].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
		velBlock.frames[6].setYAxes("", "", 0.0, 255.0, (short)2, coeff);
		velBlock.frames[6].inputs[0].set("Status", 1, 0);
		velBlock.frames[6].comment = "Bits 0,1,2 = nBeams. Bit 3 = Memory low, Bit 4 = Processing error, Bit 5 = Buffering occurring";

		// Speed of sound data
		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 0.1f;

		velBlock.frames[7].setFrame("SpeedOfSound", (short)1, (short)1, 8);
		velBlock.frames[7].setDisplayParameter(6);
		velBlock.frames[7].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
		velBlock.frames[7].setYAxes("", "m/s", 0.0, 2000.0, (short)4, coeff);
		velBlock.frames[7].inputs[0].set("Speed Of Sound", 1, 0);
		velBlock.frames[7].comment = "";

		// Temperature data
		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 0.01f;

		velBlock.frames[8].setFrame("Temperature", (short)1, (short)1, 8);
		velBlock.frames[8].setDisplayParameter(5);
		velBlock.frames[8].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
		velBlock.frames[8].setYAxes("", "C", -10.0, 20.0, (short)3, coeff);
		velBlock.frames[8].inputs[0].set("Temperature", 1, 0);
		velBlock.frames[8].comment = "";

		// Number of ping pairs data
		coeff = new double[2];
		coeff[0] = 0.0;
		coeff[1] = 1.0;

		velBlock.frames[9].setFrame("AveragedPingPairs", (short)1, (short)1, 8);
		velBlock.frames[9].setDisplayParameter(3);
		velBlock.frames[9].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
		velBlock.frames[9].setYAxes("", "", 3.0, 2048.0, (short)4, coeff);
		velBlock.frames[9].inputs[0].set("Averaged Ping Pairs", 1, 0);
		velBlock.frames[9].comment = "Number of ping pairs averaged together to produce this sample";

		// Without bottom check capability the feature is switched off in the configuration;
		// bcEnabled also drives the simulated bottom check blocks.
		if(devcfg.capabilities.bottomCheck == 0)
		{
			bcEnabled = false;
			mfcfg.bottom.enable = 0;
		}
		else
			bcEnabled = mfcfg.bottom.enable != 0;
		// Bottom check configuration
		if(bcEnabled)
		{
			double setupSampleRate = mfcfg.bottom.sampleRate;
			bottomBlock.rate = (float)setupSampleRate;
			frame = 0;
			// Capability value 1 adds a centre beam frame with amplitude, curve fit and bottom
			// peak lines, giving four frames; otherwise only timestamp, distance and status.
			if(devcfg.capabilities.bottomCheck == 1)
			{
				bottomBlock.set("BottomCheck", 4, bcEnabled);
				// Center beam amplitude frame setup
				bottomBlock.frames[frame].setFrame("Center Beam", (short)1, (short)3, 6);

				// Y-axis setup for bottom check data
				coeff = new double[2];
				coeff[0] = mfcfg.bottom.minRangeSelected / 1000.0;		// Offset in m
				if(mfcfg.bottom.nCells == 0)
					mfcfg.bottom.nCells = 2;
				coeff[1] = mfcfg.bottom.cellSizeSelected / 1000.0;	// Cell size in m

				range_min = mfcfg.bottom.minRangeSelected * 0.001;
				range_max = mfcfg.bottom.maxRangeSelected * 0.001;
				bottomBlock.frames[frame].setYAxes("Range", "m", range_min, range_max, (short)0, coeff, (short)0);
				coeff = new double[2];
				coeff[0] = 0.0;
				if(devcfg.dBAmplitudes)
				{
					coeff[1] = 100.0 / 32768.0;
					bottomBlock.frames[frame].setXAxes("Amp", "dB", -85.0, 0.0, (short)3, coeff);
					bottomBlock.frames[frame].comment = "dB (0dB is full scale)";
				}
				else
				{
					coeff[1] = 0.008838857029719772;
					bottomBlock.frames[frame].setXAxes("Amp", "%", 0.0, 100.0, (short)3, coeff);
					bottomBlock.frames[frame].comment = "Percent (100 is full scale)";
				}
				bottomBlock.frames[frame].inputs[0].set("Center Beam", mfcfg.bottom.nCells, orient);
				bottomBlock.frames[frame].inputs[0].lines[0].name = "Amplitude   ";
				bottomBlock.frames[frame].inputs[0].lines[0].setOptions(DataBlock.NO_PLOT_COMPRESSION);
				bottomBlock.frames[frame].inputs[0].lines[1].name = "Curve Fit  ";
				bottomBlock.frames[frame].inputs[0].lines[1].setOptions(DataBlock.NO_PLOT_COMPRESSION);
				bottomBlock.frames[frame].inputs[0].lines[2].name = "Bottom Peak";
				bottomBlock.frames[frame].inputs[0].lines[2].setOptions(DataBlock.NO_PLOT_COMPRESSION);
				frame++;
			} else
			{
				bottomBlock.set("BottomCheck", 3, bcEnabled);
			}
			coeff = new double[2];
			coeff[0] = 0.0;
			coeff[1] = 0.0001;			// Tenths of milliseconds

			// Timestamp setup for bottom check data
			bottomBlock.frames[frame].setFrame("TimeStamp", (short)1, (short)1, 8);
			bottomBlock.frames[frame].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);
			bottomBlock.frames[frame].setXAxes("TimeStamp", "", 0.0, 0.0, (short)0, coeff);
			bottomBlock.frames[frame].setYAxes("Time", "s", 10.0, 10.0, (short)6, coeff);
			bottomBlock.frames[frame].inputs[0].set("Time", 1, 0);
			bottomBlock.frames[frame].comment = "Bottom Check timestamp";
			frame++;
			bottomBlock.frames[frame].setFrame("Bottom Distance", (short)1, (short)1, 12);
			bottomBlock.frames[frame].setDisplayParameter(5);
			coeff = new double[2];
			coeff[0] = 0.0;
			coeff[1] = 1.0;
			bottomBlock.frames[frame].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
			coeff = new double[2];
			coeff[0] = 0.0;
			coeff[1] = 1.0 / 1000.0;			// Millimeters to meters
			// The distance axis spans the bottom check range converted from mm to metres.
			bottomBlock.frames[frame].setYAxes("Distance", "m", mfcfg.bottom.minRangeSelected * 0.001, mfcfg.bottom.maxRangeSelected * 0.001, (short)9, coeff);
			bottomBlock.frames[frame].inputs[0].set("Bottom Distance", 1, 8);
			bottomBlock.frames[frame].comment = "Distance to bottom";
			frame++;
			// Bottom check status
			coeff = new double[2];
			coeff[0] = 0.0;
			coeff[1] = 1.0;
			bottomBlock.frames[frame].setFrame("Status", (short)1, (short)1, 0);
			bottomBlock.frames[frame].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
			bottomBlock.frames[frame].setYAxes("", "", 0.0, 255.0, (short)2, coeff);
			bottomBlock.frames[frame].inputs[0].set("BCStatus", 1, 0);
			bottomBlock.frames[frame].comment = "Bits 0,1,2 = number of beams. Bit 3 = Running short on internal memory, Bit 4 = Internal processing error, Bit 5 = Internal buffering occurrings";
		}

		boolean beamCheckEnabled;
		beamCheckEnabled=false;
		// Without beam check capability the feature is switched off; when beam check ends up
		// disabled its sample rate is cleared.
		if(devcfg.capabilities.beamCheck == 0)
		{
			beamCheckEnabled = false;
			mfcfg.beam.enable = 0;
		}
		else
			beamCheckEnabled = mfcfg.beam.enable != 0;

		/** Beam check configuration **/
		if(beamCheckEnabled)
		{
			frame = 0;
			double setupSampleRate = mfcfg.beam.sampleRate;
			beamCheckBlock.rate = (float)setupSampleRate;
			// Three frames: amplitudes with four beam lines, detected peaks and, in enhanced mode,
			// sampling windows; then timestamp and status, matching BeamCheckData.write.
			beamCheckBlock.set("BeamCheck", 3, beamCheckEnabled);

			// Amplitude profile frame setup
			if(enhancedMode)
				beamCheckBlock.frames[frame].setFrame("Beam Check", (short)1, (short)6, 2);
			else
				beamCheckBlock.frames[frame].setFrame("Beam Check", (short)1, (short)5, 2);

			// Y-axis setup for beam check data
			coeff = new double[2];
			coeff[0] = mfcfg.beam.minRangeSelected / 1000.0;		// Offset in m
			if(mfcfg.beam.nCells == 0)
				mfcfg.beam.nCells = 2;
			coeff[1] = mfcfg.beam.cellSizeSelected / 1000.0;	// Cell size in m

			// Convert to depth?
			range_min = mfcfg.beam.minRangeSelected * 0.001;
			range_max = mfcfg.beam.maxRangeSelected * 0.001;
			if(range_type == 1)
			{
				range_min = correctRange(range_min);
				range_max = correctRange(range_max);
			}
			beamCheckBlock.frames[frame].setYAxes("Range", "m", range_min, range_max, (short)0, coeff, range_type);

			// X-axis setup for amplitude data
			coeff = new double[2];
			coeff[0] = 0.0;
			if(devcfg.dBAmplitudes)
			{
				coeff[1] = 100.0 / 32768.0;
				beamCheckBlock.frames[frame].setXAxes("Amp", "dB", -85.0, 0.0, (short)3, coeff);
				beamCheckBlock.frames[frame].comment = "dB (0dB is full scale)";
			}
			else
			{
				coeff[1] = 0.008838857029719772;
				beamCheckBlock.frames[frame].setXAxes("Amp", "%", 0.0, 100.0, (short)3, coeff);
				beamCheckBlock.frames[frame].comment = "Percent (100 is full scale)";
			}
			beamCheckBlock.frames[frame].inputs[0].set("Amplitudes", mfcfg.beam.nCells, orient);
			beamCheckBlock.frames[frame].inputs[0].lines[0].name = "Beam 1 ";
			beamCheckBlock.frames[frame].inputs[0].lines[0].setOptions(DataBlock.NO_PLOT_COMPRESSION);
			beamCheckBlock.frames[frame].inputs[0].lines[1].name = "Beam 2 ";
			beamCheckBlock.frames[frame].inputs[0].lines[1].setOptions(DataBlock.NO_PLOT_COMPRESSION);
			beamCheckBlock.frames[frame].inputs[0].lines[2].name = "Beam 3 ";
			beamCheckBlock.frames[frame].inputs[0].lines[2].setOptions(DataBlock.NO_PLOT_COMPRESSION);
			beamCheckBlock.frames[frame].inputs[0].lines[3].name = "Beam 4 ";
			beamCheckBlock.frames[frame].inputs[0].lines[3].setOptions(DataBlock.NO_PLOT_COMPRESSION);
			beamCheckBlock.frames[frame].inputs[0].lines[4].name = "Detected Peaks";
			beamCheckBlock.frames[frame].inputs[0].lines[4].setOptions(DataBlock.NO_PLOT_COMPRESSION);
			if(enhancedMode) {
				beamCheckBlock.frames[frame].inputs[0].lines[5].name = "Sample Windows";
				beamCheckBlock.frames[frame].inputs[0].lines[5].setOptions(DataBlock.NO_PLOT_COMPRESSION);
			}

			coeff = new double[2];
			coeff[0] = 0.0;
			coeff[1] = 0.0001;			// Tenths of milliseconds
			
			// Timestamp setup for beam check data
			frame++;
			beamCheckBlock.frames[frame].setFrame("TimeStamp", (short)1, (short)1, 0);
			beamCheckBlock.frames[frame].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);
			beamCheckBlock.frames[frame].setXAxes("TimeStamp", "", 0.0, 0.0, (short)0, coeff);
			beamCheckBlock.frames[frame].setYAxes("Time", "s", 10.0, 10.0, (short)6, coeff);
			beamCheckBlock.frames[frame].inputs[0].set("Time", 1, 0);
			beamCheckBlock.frames[frame].comment = "Beam Check timestamp";

			// Beam check status
			coeff = new double[2];
			coeff[0] = 0.0;
			coeff[1] = 1.0;
			frame++;
			beamCheckBlock.frames[frame].setFrame("Status", (short)1, (short)1, 0);
			beamCheckBlock.frames[frame].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
			beamCheckBlock.frames[frame].setYAxes("", "", 0.0, 255.0, (short)2, coeff);
			beamCheckBlock.frames[frame].inputs[0].set("BeamCheckStatus", 1, 0);
			beamCheckBlock.frames[frame].comment = "Bits 0,1,2 = number of beams. Bit 3 = Running short on internal memory, Bit 4 = Internal processing error, Bit 5 = Internal buffering occurring";
		}
		else
			mfcfg.beam.sampleRate = 0;

		return ret;
	}
	
	@Override
	public boolean opaqueCommand(int command, DataInputStream dIn, int inSize,
			DataOutputStream dOut) 
	{
		// Carries out client requests whose codes match the CONTROL constants; payloads come from
		// dIn and answers go to dOut. A refusal by the instrument sets errString to DEVICE and
		// returns false, an I/O error returns false with a timeout or communications message, and
		// an unknown code is rejected.
		VectrinoIIDevice mfdop = (VectrinoIIDevice)devices[0];
	
		boolean ret = true;
		TypeIO t;
		switch(command) {
		//Calibration read/write commands
		case 1: //Writing the profile to instrument
			try {
				// The calibration record and its matrices arrive from the client and go to the
				// instrument as they are.
				ProfileCalibration prof = new ProfileCalibration ();
				prof.read (dIn);
				prof.readMatrices (dIn);
				if (!(((VectrinoIIDevice)devices[0]).
						comms.setProfileCalibration (prof))) {
					errString = "DEVICE";
					ret = false;
					break;
				}
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during write "+
								e.getMessage ();
				return false;			
			}
			break;
		case 2: //Reading the profile from instrument
			try {
				ProfileCalibration prof = new ProfileCalibration ();
				// The full calibration is requested and written to the client even after a
				// refusal, in which case nCells is 0.
				if (!((VectrinoIIDevice)devices[0]).comms.getProfileCalibration 
					 (prof, true)) {

					errString = "DEVICE";
					ret = false;
				}
				prof.write (dOut);
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during read "+
								e.getMessage ();
				return false;			
			}
			break;
		//Probe head configuration read/write
		case 3: //Writing head configuration to instrument
			try {
				VectrinoII.tPdHeadConf headConf = new VectrinoII.tPdHeadConf();
				headConf.read(dIn);
				//Write it down
				if(!mfdop.comms.setHeadConf(headConf)) {
					errString = "DEVICE";
					ret = false;
					break;
				}
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during write "+
						e.getMessage ();
				return false;						
			}
			break;
		//Probe head configuration read/write
		case 4:	   //Reading head configuration 
										//from the instrument
			try {
				 // The head record is written to the client even after a refusal; a non-success
				 // reply leaves acSerialNo as UNREAD.
				 VectrinoII.tPdHeadConf headConf = new VectrinoII.tPdHeadConf();
				 if(!mfdop.comms.getHeadConf(headConf)) {
					 errString = "DEVICE";
					 ret = false;
				 }
				 headConf.write(dOut);
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during read "+
						e.getMessage ();
				return false;						
			}			 							
			break;
		//Probe configuration commands
		case 5:
			try {
				VectrinoII.tPdProdConf prodConf = new VectrinoII.tPdProdConf();
				prodConf.read(dIn);
				//Write it down
				if(!mfdop.comms.setProdConf(prodConf)) {
					errString = "DEVICE";
					ret = false;
					break;
				}
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during write "+
						e.getMessage ();
				return false;						
			}
			break;
		//Probe configuration commands
		case 6:
			try 
			  {
				 // The production record is written to the client even when reading failed.
				 VectrinoII.tPdProdConf prodConf = new VectrinoII.tPdProdConf();
				 if(!mfdop.comms.getProdConf(prodConf)) {
					 errString = "DEVICE";
					 ret = false;
				 }
				 prodConf.write(dOut);
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during read "+
						e.getMessage ();
				return false;						
			}			 							
			break;
		//Log read: copies log chunks to the output until complete or the size limit is hit
		case 7:
			// Reads the log in pieces: the first request uses start 1 and later ones start 0,
			// until complete[0] becomes nonzero, getLog fails or the total reaches 16384 bytes;
			// the piece that crosses the limit is not written. A final request with start 10
			// follows, and I/O errors are ignored. With 6000-byte pieces, two are written and the
			// third ends the loop.
			byte [][] log = new byte [1][];
			byte [] complete = new byte [1];
			complete[0] = 0;
			byte priority = -1;
			byte start = 1, st = 0;
			try {
				int length = 0;
				 while ((complete [0] == 0) &&
					 mfdop.comms.getLog (start, priority, log, 
						complete)) {
					start = st;
					length += log [0].length;
					if (length >= 16384) 
						break;
					else	
						dOut.write (log[0]);
				 }
				//Now, purge anything we may have left
				 mfdop.comms.getLog ((byte)10, priority, log, complete);
			} catch (IOException e) {
				//Log read errors are ignored
			}
			break;	
		// A license string from the client goes to the instrument, and the resulting capabilities
		// record is returned to the client.
		case 8:   
			try {
				VectrinoII.tCapabilities cap = new VectrinoII.tCapabilities ();
				t = new TypeIO();
				//Get the string from the stream
				String license = t.readString(dIn);
				if (!mfdop.comms.setLicense (license, cap)) {
					errString = "DEVICE";
					ret = false;
					break;
				}
				cap.write(dOut);					
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during " +
						"license update " + e.getMessage ();
				return false;	
			}
		break;
		case 9:
			try {
				t = new TypeIO();	
				String license = mfdop.comms.getLicense ();
				//If null, return error
				if (license == null) {
					errString = "DEVICE";
					ret = false;
					break;
				}
				//Else write out the string to client
				t.writeString(license, dOut);					
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during " +
					"license read " + e.getMessage ();
				return false;
			}
		  break;	
		// The client sends one signed byte, widened for setDataAcks.
		case 10:
			try {
				 t = new TypeIO();
				 byte dack = t.readInt8_t (dIn);
				 if (!(((VectrinoIIDevice)devices[0]).comms.setDataAcks (dack))) {
						errString = "DEVICE";
						ret = false;
						break;
					}
			} catch (IOException e) {
				if (e instanceof EOFException) 
						errString =	"Serial port timeout waiting for response";
					else
						errString = "Communications error during " +
						"data ack update " + e.getMessage ();			
						return false;
			 }
			break;
		// The current acknowledgement period is returned to the client as one byte.
		case 11:
			try {
				 byte [] dack = new byte [1];
				
				 t = new TypeIO();
				 if (mfdop.comms.getDataAcks (dack)) 
					t.writeInt8_t (dack[0], dOut);
				 else {
					errString = "DEVICE";
					ret = false;
				  }
			} catch (IOException e) {
				if (e instanceof EOFException) 
					errString =	"Serial port timeout waiting for response";
				else
					errString = "Communications error during " +
						"data ack update " + e.getMessage ();			
						return false;
			}
			break;
		default:
			ret = false;
			errString = "Unrecognized instrument command "+command;
			break;
		}
		return ret;
	}
	
	
	
	/** The data in dataBuff have already been transformed into instrument data by
	the DeviceManager. Here, process them and save the instrument data in 
	the data set buffer. */
	@Override
	protected boolean processData (DeviceBuffer dataBuff,
								   SetBuffer set){
		//Have we forgotton to allocate it? 
		if (dataBuff == null) return false;
		// Runs under the buffer's lock: process first, so dB conversion and SNR are done before
		// write serializes the record into the set.
		try {
			synchronized (dataBuff) {
				//Does any data processing
				dataBuff.rawData.process (); 
									
				dataBuff.rawData.write (set.getDataOutputStream ());
			}
		} catch (IOException e) {
			this.errString = "Couldn't transfer raw data into set buffer: "+
							e.getMessage ();
			return false;
		}			
		return true;
	}
	
	/** Returns a new VectrinoIIInstrumentConfig with the default 
	configuration parameters for a VectrinoII instrument. */
	@Override
	public InstrumentConfig getDefaultConfiguration(){
		return new VectrinoIIInstrumentConfig ();	
	}

	public static void main(String[] args) {
		//Create the instrument
		VectrinoIIInstrument mfDop = new VectrinoIIInstrument();
		//Run it
		InstrumentManager.run(mfDop,args);
	}
	
	/** Per-device setup: clears the header-received flag of the device. */
	@Override
	protected boolean setup ()  {
		//There is really only one.
		VectrinoIIDevice dev = ((VectrinoIIDevice)devices[0]);
		// With the flag cleared, readData warns once if velocity data arrives before the first
		// header.
		dev.headerReceived = false;
		return true;
	}

	/** Returns the % complete for firmware upgrades. 0 means starting, 100 means
	complete. */
	@Override
	protected int updateFirmwarePercentComplete () {
		return 100;
	}
	
	/** Passes the firmware update to the device. Returns true on success, false otherwise. */
	@Override
	protected boolean updateFirmware (byte [] buff, int pos, int fullLength) {
		// The closing call with a null buffer sends the MD5 block, so it runs with a 30000 ms
		// receive timeout; the previous timeout is restored on every exit path of that call.
		int timeout;
		VectrinoIIDevice dev = (VectrinoIIDevice)devices[0];
		timeout = dev.comms.getTimeout ();
		try {
			//Use a long timeout when no buffer is given
			if (buff == null)
				dev.comms.setTimeout (30000);	
			
			if (!devices[0].updateFirmware (buff, pos, fullLength)) {
				errString = "DEVICE";
				if (buff == null)
					dev.comms.setTimeout (timeout);
				return false;	
			}
			//Reset timeout to what it was
			if (buff == null)
				dev.comms.setTimeout (timeout);
		} catch (IOException e) {
			if (e instanceof EOFException)
				errString = "Serial port timeout waiting for response";
			else
				errString = "Communications error during upgrade "+
					e.getMessage ();
			if (buff == null)
				dev.comms.setTimeout (timeout);
			return false;
		}	
		return true;
	}
}
