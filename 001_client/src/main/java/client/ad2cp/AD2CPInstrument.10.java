/*
 * Builds the display and decoding layout for an AD2CP bottom-track data set. It draws its settings
 * from either the current-profile part or the burst part of the configuration. A single method
 * picks the blanking distance, cell size, rate, velocity range and coordinate system from the
 * chosen part, names the set, and passes it a frame count. It then fills set.frames in a fixed
 * order through a running frame index, giving each frame a name, axes with scaling coefficients,
 * an input description and a comment. The frame count given to set.set must equal the number of
 * frames filled, which depends on which optional sensors the configuration enables.
 */
package client.ad2cp;

import client.InstrumentManager;
import data.DataBlock;

/**
 * Adds only the bottom-track layout builder; errString, which it sets on failure, comes from
 * InstrumentManager.
 */
public class AD2CPInstrument extends InstrumentManager {

   /**
    * Builds the frame layout for a bottom-track data set.
    *
    * @param set - the current Set
    * @return true if the frames were created, false if the configuration is invalid
    */
   protected boolean createBottomTrackFormat1Set(DataBlock.Set set, AD2CPData.AD2CP_config_t ad2cpCfg, boolean currentProfile, int nLines) {
	  float blankingDistance, cellSize, sampleRate,  velocityRange;
	  // Counts the 21 frames that are always filled below, from velocity through ensemble count;
	  // each enabled sensor then adds its own frames, so the total equals the final value of fr.
	  // For example, with temperature and tilt on and the rest off, this gives 21 + 1 + 2 = 24.
	  int nblocks = 21;
	  int nCells, nBeams;
	  String coords;
	  String mode;
	  // Passed as the third argument of every inputs[0].set call for the beam-based frames; it is
	  // never changed here.
	  int orient = 0;

	  if (ad2cpCfg.pressure != 0)
		 nblocks+=1;
	  if (ad2cpCfg.temperature != 0)
		 nblocks+=1;
	  if (ad2cpCfg.compass != 0)
		 nblocks+=1;
	  if (ad2cpCfg.tilt != 0)
		 nblocks+=2;


	  // Both branches fix nCells at 1, so only one range cell is described, whichever part of the
	  // configuration is used.
	  if (currentProfile) {
		 blankingDistance = ad2cpCfg.cp_blankingDistance;
		 cellSize = ad2cpCfg.cp_cellSize;
		 nCells = 1;
		 // Pings per averaging interval, with 1 as the floor: 4 pings over an interval of 2 gives
		 // a rate of 2, and any ratio below 1 gives 1.
		 sampleRate = (float) Math.max(1.0,ad2cpCfg.cp_nPings/ad2cpCfg.cp_averagingInterval);
		 // Names the set and passes nblocks as its frame count before any frame is filled, so this
		 // count and the frames filled below have to stay in step.
		 set.set("CP Bottom Track", nblocks, true);
		 nBeams = nLines;
		 velocityRange = ad2cpCfg.cp_velocityRange;
		 mode = "BT";
		 // Upper-casing lets the coordinate tests below match BEAM and ENU whatever case the
		 // configuration uses.
		 coords = ad2cpCfg.cp_coordSystem.toUpperCase();
	  } else {
		 blankingDistance = ad2cpCfg.burst_blankingDistance;
		 cellSize = ad2cpCfg.burst_cellSize;
		 nCells = 1;
		 // A zero burst rate is replaced by 0.5 in the configuration object itself, so later
		 // readers of ad2cpCfg see 0.5 rather than 0.
		 if (ad2cpCfg.burst_sampleRate == 0)
			ad2cpCfg.burst_sampleRate = .5f;
		 sampleRate = ad2cpCfg.burst_sampleRate;
		 set.set("Burst Bottom Track", nblocks, true);
		 nBeams = nLines;
		 velocityRange = ad2cpCfg.burst_velocityRange;
		 mode = "BT";
		 coords = ad2cpCfg.burst_coordSystem.toUpperCase();
	  }

	  // Reached after set.set, so when this returns false the set has already been named and given
	  // nblocks; the caller gets false and the message in errString.
	  if (nLines == 0) {
		 errString = "Invalid configuration detected.";
		 return false;
	  }

	  double range_coeff[] = new double[2];
	  double coeff[] = new double[2];

	  // Set the coefficients
	  range_coeff[0] = blankingDistance;
	  range_coeff[1] = cellSize;

	  // The plotted range starts at the blanking distance and spans nCells cells; with a blanking
	  // distance of 0.5 m and a cell size of 2 m, this gives 0.5 to 2.5 m.
	  double range_min = range_coeff[0];
	  double range_max = range_min + (range_coeff[1]*nCells);

	  // Set the display type
	  int displayType;
	  // Since nCells is 1 in both branches, display type 4 is the one chosen here.
	  if (nCells == 1) displayType = 4;
	  else displayType = 6;

	  set.rate = sampleRate;

	  // Running index into set.frames; each block fills frames[fr] and then advances it, so the
	  // order of the blocks fixes each frame's position.
	  int fr = 0; // Frame number

	  // Bottom track velocity
	  set.frames[fr].setFrame((new String(mode + " Velocity")), (short) 1, (short) nLines,
			displayType);
	  set.frames[fr].setProcessing((short) 1);
	  set.frames[fr].addProcessing((short) 4);

	  // Set the input description
	  if (coords.equals("BEAM") || nLines == 1 || (nLines < 4 && coords.equals("ENU"))) {
		 // Beam naming is used for BEAM, for a single line, and for ENU with fewer than four
		 // lines, since the ENU names below need four lines; for example, ENU with 3 lines gives
		 // Beam 1 to Beam 3.
		 set.frames[fr].inputs[0].set((new String(mode + " Beam")), nCells, orient);
		 for (int i = 0; i < nBeams; i++) {
			set.frames[fr].inputs[0].lines[i].name = ("Beam " + (i + 1));
		 }
	  } else if (coords.equals("ENU")) {
		 // Only the first four lines are named here, even if nLines is larger.
		 set.frames[fr].inputs[0].set((new String(mode + " ENU")), nCells, orient);
		 set.frames[fr].inputs[0].lines[0].name = "Earth";
		 set.frames[fr].inputs[0].lines[1].name = "North";
		 set.frames[fr].inputs[0].lines[2].name = "Up1";
		 set.frames[fr].inputs[0].lines[3].name = "Up2";
	  } else {
		 // Any coordinate system other than BEAM or ENU lands here: X and Y are always named, then
		 // Z for three lines, or Z1 and Z2 for four or more; with two lines only X and Y are
		 // named.
		 set.frames[fr].inputs[0].set((new String(mode + " XYZ")), nCells, orient);
		 set.frames[fr].inputs[0].lines[0].name = "X";
		 set.frames[fr].inputs[0].lines[1].name = "Y";
		 if (nLines == 3)
			set.frames[fr].inputs[0].lines[2].name = "Z";
		 if (nLines >= 4) {
			set.frames[fr].inputs[0].lines[2].name = "Z1";
			set.frames[fr].inputs[0].lines[3].name = "Z2";
		 }
	  }

	  // A new array is made for each frame, so arrays already passed to earlier frames are not
	  // overwritten by the next frame's values.
	  coeff = new double[2];
	  coeff[0] = 0;
	  coeff[1] = 1.;

	  // X uses the range coefficients and limits from above; Y spans twice the configured velocity
	  // range each way, so a range of 5 gives -10 to 10 m/s.
	  set.frames[fr].setXAxes("Range", "m", range_min, range_max, (short) 0, range_coeff);
	  set.frames[fr].setYAxes("Velocity", "m/s", -2 * velocityRange, 2 * velocityRange, (short) 9,
			coeff);

	  set.frames[fr].comment = "";
	  set.frames[fr].setDisplayParameter( DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);
	  ++fr;

	  // -------- Bottom track distance -----------------------------//
	  set.frames[fr].setFrame((new String(mode + " Distance")), (short) 1, (short) nLines,
                              displayType);

	  // Set up the x-axis
	  set.frames[fr].setXAxes("Range", "m", range_min, range_max, (short) 0, range_coeff);

	  // Y-axis
	  coeff = new double[2];
	  coeff[0] = 0;
	  coeff[1] = 0.001;

	  set.frames[fr].setYAxes("Bottom Distance", "m", -100.0, 100, (short) 5, coeff);
	  set.frames[fr].comment = "";

	  // -------------------- Input description -----------------------//
	  // Set the input description
	   set.frames[fr].inputs[0].set((new String(mode + " Beam")), nCells, orient);
	   // The distance frame names its lines by beam whatever the coordinate system, unlike the
	   // velocity frame above.
	   for (int i = 0; i < nBeams; i++) {
		  set.frames[fr].inputs[0].lines[i].name = ("Beam " + (i + 1));
	   }

	  set.frames[fr].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);
	  ++fr;

	  // -------- AD2CP time of measurement -----------------------------//
	  // coeffs
	  coeff = new double[2];
	  coeff[0] = 0.0;
	  coeff[1] = 0.0001; // 1/10000 sec

	  set.frames[fr].setFrame("TimeStamp", (short) 1, (short) 1, 8);
      set.frames[fr].setDisplayParameter( DataBlock.DISPLAY_OPTION_HMS);
	  set.frames[fr].setXAxes("TimeStamp", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("Time", "s", 10, 10, (short) 7, coeff);
	  set.frames[fr].inputs[0].set("Time", 1, 0);
	  set.frames[fr].comment = "Instrument timestamp (UTC seconds since January 1, 1970)";
	  ++fr;

	   // ------------MATLAB time of measurement---------------
	   // coeffs
	   coeff = new double[2];
	   coeff[0] = 0.0;
	   coeff[1] = 1.0;

	   set.frames[fr].setFrame("MatlabTimeStamp", (short) 1, (short) 1, 0);
	   set.frames[fr].setXAxes("MatlabTimeStamp", "", 0, 0, (short) 0, coeff);
	   set.frames[fr].setYAxes("Time", "days", 10, 10, (short) 10, coeff);
	   set.frames[fr].inputs[0].set("Time", 1, 0);
	   set.frames[fr].comment = "Instrument timestamp (Matlab serial date number)";
	   ++fr;

	  // ------------Serial number---------------
	   // coeffs
	  coeff = new double[2];
	  coeff[0] = 0.0;
	  coeff[1] = 1.0;

	  set.frames[fr].setFrame("SerialNumber", (short) 1, (short) 1, 0);
      set.frames[fr].setDisplayParameter( DataBlock.DISPLAY_OPTION_HMS);
	  set.frames[fr].setXAxes("SerialNumber", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("SerialNumber", "", 0, -1, (short) 6, coeff);
	  set.frames[fr].inputs[0].set("Serial Number", 1, 0);
	  set.frames[fr].comment = "Instrument serial number";
	  ++fr;

	  // -------- Speed of sound -----------------------------//
	  // coeffs
	  coeff = new double[2];
	  coeff[0] = 0.0;
	  // The float literal is widened to double, so coeff[1] holds the float's nearest value to 0.1
	  // rather than the double 0.1; the same holds wherever an f literal is stored below.
	  coeff[1] = 0.1f;

	  set.frames[fr].setFrame("SpeedOfSound", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(6);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "m/s", 0, 2000, (short) 4, coeff);
	  set.frames[fr].inputs[0].set("Speed Of Sound", 1, 0);
	  set.frames[fr].comment = "";
	  ++fr;

	  // -------- Data Error -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.0;
	  coeff[1] = 1.0;

	  set.frames[fr].setFrame("Error", (short) 1, (short) 1, 0);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  // The upper limit is the factor times 0xFFFF, so with a factor of 1 it is 65535, the full
	  // unsigned 16-bit span.
	  set.frames[fr].setYAxes("", "", 0, coeff[1] * 0xFFFF, (short) 6, coeff);
	  set.frames[fr].inputs[0].set("Error", 1, 0);
	  set.frames[fr].comment = "Bits 8-15: Beam error for beams 0-3 (2 bits each), Bit 4 = Measurement not finished, " +
			 "Bit 2 = Retrieval Underrun, Bit 1 = Retrieval Overflow";
	  ++fr;

	  // -------- Status -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.0;
	  coeff[1] = 1.0;

	  set.frames[fr].setFrame("Status", (short) 1, (short) 1, 0);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "", 0, coeff[1] * 0xFFFF, (short) 6, coeff);
	  set.frames[fr].inputs[0].set("Error", 1, 0);
	  set.frames[fr].comment = "Bits 0 - 7: Power level (0 = high - 3 = low), Bits 4-5: Wakeup state";
	  ++fr;

	  // -------- Cell size -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 0.001f;

	  set.frames[fr].setFrame("Cell Size", (short) 1, (short) 1, 0);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  // With a factor of 0.001, the upper limit is 0.001 × 65535 = 65.535 m; the Blanking and
	  // Velocity Range frames below use the same scaling.
	  set.frames[fr].setYAxes("", "m", 0., coeff[1] * 0xFFFF, (short) 4, coeff);
	  set.frames[fr].inputs[0].set("Cell size", 1, 0);
	  set.frames[fr].comment = "Cell Size";
	  ++fr;

	  // -------- Blanking distance -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 0.001f;

	  set.frames[fr].setFrame("Blanking", (short) 1, (short) 1, 0);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "m", 0., coeff[1] * 0xFFFF, (short) 4, coeff);
	  set.frames[fr].inputs[0].set("Blanking", 1, 0);
	  set.frames[fr].comment = "Blanking";
	  ++fr;

	  // -------- Velocity range -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 0.001f;

	  set.frames[fr].setFrame("Velocity Range", (short) 1, (short) 1, 0);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "m", 0., coeff[1] * 0xFFFF, (short) 4, coeff);
	  set.frames[fr].inputs[0].set("Velocity Range", 1, 0);
	  set.frames[fr].comment = "Velocity Range";
	  ++fr;

	  // -------- Voltage/Battery -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 0.1f;

	  set.frames[fr].setFrame("Battery", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "V", 0., 1000, (short) 3, coeff);
	  set.frames[fr].inputs[0].set("Battery", 1, 0);
	  set.frames[fr].comment = "Battery status";
	  ++fr;

	  // -------- Magnetic Field Sensor -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 1.0;

	  set.frames[fr].setFrame("Magnetometer", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "", -10, 20, (short) 3, coeff);
	  // Takes three values per record, one per axis, where the surrounding scalar frames take one.
	  set.frames[fr].inputs[0].set("Magnetometer (X:Y:Z)", 3, 0);
	  set.frames[fr].comment = "Magnetometer reading in last measurement interval (X:Y:Z)";
	  ++fr;

	  // -------- Accelaration -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  // Raw counts are scaled by 1/16384 here; like the magnetometer, this frame takes X, Y and Z.
	  coeff[1] = 1 / 16384.;

	  set.frames[fr].setFrame("Accelerometer", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "", -10, 20, (short) 3, coeff);
	  set.frames[fr].inputs[0].set("Accelerometer (X:Y:Z)", 3, 0);
	  set.frames[fr].comment = "Accelerometer reading in last measurement interval (X:Y:Z)";
	  ++fr;

	  // -------- Ambigugity  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 0.0001f;

	  set.frames[fr].setFrame("Ambiguity Velocity", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "m/s", 0, 10, (short) 4, coeff);
	  set.frames[fr].inputs[0].set("Ambiguity velocity", 1, 0);
	  set.frames[fr].comment = "Ambiguity velocity for HR (pulse coherent) measurements, corrected for sound velocity";
	  ++fr;

	  // -------- Transmit Energy  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 1.;

	  set.frames[fr].setFrame("Transmit Energy", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "", 0, 100, (short) 4, coeff);
	  set.frames[fr].inputs[0].set("Transmit Energy", 1, 0);
	  set.frames[fr].comment = "Transmit Energy";
	  ++fr;

	  // -------- Power LevelRange  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 1.;

	  set.frames[fr].setFrame("Power Level", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "dB", 0, 100, (short) 1, coeff);
	  set.frames[fr].inputs[0].set("Power Level", 1, 0);
	  set.frames[fr].comment = "Transmit Power Level";
	  ++fr;

	  // -------- physical beam  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 1.;

	  set.frames[fr].setFrame("Physical beam", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(2);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "", 0, 6, (short) 1, coeff);
	  // Takes four values per record, one per physical beam slot, where the other scalar frames
	  // take one.
	  set.frames[fr].inputs[0].set("Physical Beam ", 4, 0);
	  set.frames[fr].comment = "Physical beam corresponding to each data set";
	  ++fr;

	  // -------- Magnetometer Temperature  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = .001;

	  set.frames[fr].setFrame("Magnetometer Temperature", (short) 1, (short) 1, 0);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "C", -10, 50, (short) 3, coeff);
	  set.frames[fr].inputs[0].set("Magnetometer Temperature", 1, 0);
	  set.frames[fr].comment = "";
	  ++fr;

	  // -------- Real time clock Temperature  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 0.01;

	  set.frames[fr].setFrame("RTC Temperature", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "C", -10, 50, (short) 3, coeff);
	  set.frames[fr].inputs[0].set("RTC Temperature", 1, 0);
	  set.frames[fr].comment = "Real time clock temperature";
	  ++fr;

	  // -------- Ensemble Count  -----------------------------//
	  coeff = new double[2];
	  coeff[0] = 0.;
	  coeff[1] = 1.0;

	  set.frames[fr].setFrame("Ensemble Count", (short) 1, (short) 1, 8);
	  set.frames[fr].setDisplayParameter(5);
	  set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
	  set.frames[fr].setYAxes("", "", 0, 4000000000.0, (short) 6, coeff);
	  set.frames[fr].inputs[0].set("Ensemble Count", 1, 0);
	  set.frames[fr].comment = "";
	  ++fr;

	  // Optional frames follow in the order temperature, pressure, compass, tilt, each only when
	  // its flag is nonzero, so their indices shift: with temperature off, Pressure is frame 21
	  // instead of 22.
	  if (ad2cpCfg.temperature != 0) {
		 // -------- Water Temperature  -----------------------------//
		 coeff = new double[2];
		 coeff[0] = 0.;
		 coeff[1] = 0.01f;

		 set.frames[fr].setFrame("Water Temperature", (short) 1, (short) 1, 8);
		 set.frames[fr].setDisplayParameter(5);
		 set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
		 set.frames[fr].setYAxes("", "C", -10, 50, (short) 3, coeff);
		 set.frames[fr].inputs[0].set("Water Temperature", 1, 0);
		 set.frames[fr].comment = "";
		 ++fr;
	  }

	  if (ad2cpCfg.pressure != 0) {
		 // -------- Pressure  -----------------------------//
		 coeff = new double[2];
		 coeff[0] = 0.;
		 coeff[1] = 0.001f;

		 set.frames[fr].setFrame("Pressure", (short) 1, (short) 1, 8);
		 set.frames[fr].setDisplayParameter(9);
		 set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
		 // The upper limit is 2^24 × 0.001 = 16777.216 dBar.
		 set.frames[fr].setYAxes("", "dBar", 0, (1 << 24) * coeff[1], (short) 6, coeff);
		 set.frames[fr].inputs[0].set("Pressure", 1, 0);
		 set.frames[fr].comment = "";
		 ++fr;
	  }

	  if (ad2cpCfg.compass != 0) {
		 // -------- Heading  -----------------------------//
		 coeff = new double[2];
		 coeff[0] = 0.;
		 coeff[1] = 0.01f;

		 set.frames[fr].setFrame("Heading", (short) 1, (short) 1, 8);
		 set.frames[fr].setDisplayParameter(6);
		 set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
		 set.frames[fr].setYAxes("", "Degrees", 0, 360, (short) 4, coeff);
		 set.frames[fr].inputs[0].set("Heading", 1, 0);
		 set.frames[fr].comment = "";
		 ++fr;
	  }

	  // Tilt adds two frames, Pitch then Roll, which matches the 2 added to nblocks for it.
	  if (ad2cpCfg.tilt != 0) {
		 // -------- Pitch  -----------------------------//
		 coeff = new double[2];
		 coeff[0] = 0.;
		 coeff[1] = 0.01f;

		 set.frames[fr].setFrame("Pitch", (short) 1, (short) 1, 8);
		 set.frames[fr].setDisplayParameter(5);
		 set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
		 set.frames[fr].setYAxes("", "Degrees", 0, 180, (short) 3, coeff);
		 set.frames[fr].inputs[0].set("Pitch", 1, 0);
		 set.frames[fr].comment = "";
		 ++fr;

		 // -------- Roll  -----------------------------//
		 coeff = new double[2];
		 coeff[0] = 0.;
		 coeff[1] = 0.01f;

		 set.frames[fr].setFrame("Roll", (short) 1, (short) 1, 8);
		 set.frames[fr].setDisplayParameter(5);
		 set.frames[fr].setXAxes("", "", 0, 0, (short) 0, coeff);
		 set.frames[fr].setYAxes("", "Degrees", 0, 180, (short) 3, coeff);
		 set.frames[fr].inputs[0].set("Roll", 1, 0);
		 set.frames[fr].comment = "";
		 ++fr;
	  }

	  // At this point fr equals nblocks, since every frame counted at the top has been filled.
	  return true;
   }
}
