/*
 * Builds the frame layout of one current-profile or burst data set from an instrument
 * configuration. Each frame gets the name, axes, scale coefficients, inputs and display options of
 * one recorded quantity. Three per-cell profile frames come first, then sixteen single-value
 * frames, then up to five optional sensor frames chosen by the configuration flags. The frame
 * count computed at the start must match the number of frames filled afterwards, because the set
 * is sized by that count before any frame is touched. Failure is reported through the inherited
 * errString and a false return.
 */
package client.ad2cp;

import client.InstrumentManager;
import data.DataBlock;

public class AD2CPInstrument extends InstrumentManager {
  /**
   * Builds the frame layout (frames, inputs and axes) of a format 2 data set,
   * either current profile or burst, from the instrument configuration.
   */
  protected boolean createFormat2Set(DataBlock.Set set,
    AD2CPData.AD2CP_config_t ad2cpCfg, boolean currentProfile, int nLines)
  {
    // Nineteen frames are always built: velocity, correlation and amplitude at indices 0 to 2,
    // plus sixteen single-value frames at indices 3 to 18. Each enabled sensor adds one frame and
    // tilt adds two (pitch and roll), so a fully equipped configuration needs 24.
    int nblocks = 16 + 3;
    if (ad2cpCfg.pressure != 0)
      ++nblocks;
    if (ad2cpCfg.temperature != 0)
      ++nblocks;
    if (ad2cpCfg.compass != 0)
      ++nblocks;
    if (ad2cpCfg.tilt != 0)
      nblocks += 2;

    float blankingDistance, cellSize, sampleRate, velocityRange;
    int nCells, nBeams;
    String mode;
    String coords;

    if (currentProfile) {
      blankingDistance = ad2cpCfg.cp_blankingDistance;
      cellSize = ad2cpCfg.cp_cellSize;
      nCells = ad2cpCfg.cp_nCells;
      // The rate is pings per averaging interval, floored at 1.0, so a ratio below one still gives
      // 1; for example 240 pings over 60 gives 4.0, and 60 over 120 gives 1.0.
      sampleRate = (float) Math.max(1.0, ad2cpCfg.cp_nPings
        / ad2cpCfg.cp_averagingInterval);
      // The set is named and sized to nblocks before the line count is checked, so a call that
      // later fails still leaves the set renamed and resized.
      set.set("CP", nblocks, true);
      // nBeams equals nLines in both modes, so every beam-naming loop below names exactly as many
      // lines as the frame was given.
      nBeams = nLines;
      velocityRange = ad2cpCfg.cp_velocityRange;
      mode = "CP";
      // Upper-casing makes the coordinate-system comparisons below case-insensitive.
      coords = ad2cpCfg.cp_coordSystem.toUpperCase();
    }
    else {
      blankingDistance = ad2cpCfg.burst_blankingDistance;
      cellSize = ad2cpCfg.burst_cellSize;
      nCells = ad2cpCfg.burst_nCells;
      // A zero burst sample rate is replaced by 0.5 and written back into the configuration
      // object, so the caller's configuration keeps this default after the call.
      if (ad2cpCfg.burst_sampleRate == 0.0)
        ad2cpCfg.burst_sampleRate = 0.5f;
      sampleRate = ad2cpCfg.burst_sampleRate;
      set.set("Burst", nblocks, true);
      nBeams = nLines;
      velocityRange = ad2cpCfg.burst_velocityRange;
      mode = "Burst";
      coords = ad2cpCfg.burst_coordSystem.toUpperCase();
    }

    // A configuration with no lines is rejected here, after the mode's fields were read and the
    // set was already sized.
    if (nLines == 0) {
      errString = "Invalid configuration detected.";
      return (false);
    }

    int fr, orient;
    fr = orient = 0;
    double range_coeff[] = new double[2];
    double coeff[] = new double[2];

    // The range coefficients are an offset of the blanking distance and a step of one cell size.
    // For example, a blanking of 0.5 m, cells of 1.0 m and 20 cells give a range axis from 0.5 m
    // to 20.5 m.
    range_coeff[0] = blankingDistance;
    range_coeff[1] = cellSize;
    double range_min, range_max;
    range_min = range_coeff[0];
    range_max = range_min + (range_coeff[1] * nCells);

    int displayType;
    // A single cell gets display type 4 and a multi-cell profile gets type 6.
    if (nCells == 1)
      displayType = 4;
    else
      displayType = 6;

    set.rate = sampleRate;

    set.frames[0].setFrame(mode + " Velocity", (short) 1, (short) nLines,
      displayType);
    set.frames[0].setProcessing((short) 1);
    set.frames[0].addProcessing((short) 4);
    // Beam labels are used for beam coordinates, for a single line, and for ENU data with fewer
    // than four lines, since the ENU branch writes four line names. For example, "enu" with 3
    // lines is labeled Beam 1 to Beam 3.
    if (coords.equals("BEAM") || nLines == 1 || (nLines < 4 && coords.equals("ENU"))) {
      set.frames[0].inputs[0].set(mode + " Beam", nCells, orient);
      for (int i = 0; i < nBeams; ++i)
        set.frames[0].inputs[0].lines[i].name = "Beam " + (i + 1);
    }
    else if (coords.equals("ENU")) {
      set.frames[0].inputs[0].set(mode + " ENU", nCells, orient);
      set.frames[0].inputs[0].lines[0].name = "East";
      set.frames[0].inputs[0].lines[1].name = "North";
      set.frames[0].inputs[0].lines[2].name = "Up1";
      set.frames[0].inputs[0].lines[3].name = "Up2";
    }
    else {
      // Any coordinate string other than BEAM or ENU lands here. Two lines get X and Y only, three
      // add Z, and four or more split the vertical into Z1 and Z2.
      set.frames[0].inputs[0].set(mode + " XYZ", nCells, orient);
      set.frames[0].inputs[0].lines[0].name = "X";
      set.frames[0].inputs[0].lines[1].name = "Y";
      if (nLines == 3)
        set.frames[0].inputs[0].lines[2].name = "Z";
      if (nLines >= 4) {
        set.frames[0].inputs[0].lines[2].name = "Z1";
        set.frames[0].inputs[0].lines[3].name = "Z2";
      }
    }
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[0].setXAxes("Range", "m", range_min, range_max,
      (short) 0, range_coeff);
    // The velocity axis spans twice the configured range on each side; a velocity range of 2.5 m/s
    // gives an axis from -5 to 5 m/s.
    set.frames[0].setYAxes("Velocity", "m/s", -2 * velocityRange,
      2 * velocityRange, (short) 9, coeff);
    set.frames[0].comment = "";
    set.frames[0].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

    set.frames[1].setFrame(mode + " Correlation", (short) 1, (short) nLines,
      displayType);
    set.frames[1].setXAxes("Range", "m", range_min, range_max,
      (short) 0, range_coeff);
    set.frames[1].addProcessing((short) 4);
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[1].setYAxes("Cor", "%", 0.0, 100.0,
      (short) 2, coeff);
    // Correlation and amplitude are always labeled per beam, whatever the coordinate system,
    // unlike the velocity frame.
    set.frames[1].inputs[0].set(mode + " Beam", nCells, orient);
    for (int i = 0; i < nBeams; ++i)
      set.frames[1].inputs[0].lines[i].name = "Beam " + (i + 1);
    set.frames[1].comment = "Percent (100 = full scale)";
    set.frames[1].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

    set.frames[2].setFrame(mode + " Amplitude", (short) 1, (short) nLines,
      displayType);
    set.frames[2].setXAxes("Range", "m", range_min, range_max,
      (short) 0, range_coeff);
    coeff = new double[2];
    coeff[0] = 0.0;
    // At 0.5 dB per count, a count of 192 maps to 96 dB, the top of the amplitude axis.
    coeff[1] = 0.5;
    set.frames[2].setYAxes("Amp", "dB", 0.0, 96.0,
      (short) 2, coeff);
    set.frames[2].comment = "";
    set.frames[2].inputs[0].set(mode + " Beam", nCells, orient);
    for (int i = 0; i < nBeams; ++i)
      set.frames[2].inputs[0].lines[i].name = "Beam " + (i + 1);
    set.frames[2].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

    // From here fr indexes frames in sequence. Each later block increments it before filling, so
    // the order of the blocks fixes each frame's index.
    fr = 3;
    coeff = new double[2];
    coeff[0] = 0.0;
    // A scale of 0.0001 per count means 12345 counts read as 1.2345 s.
    coeff[1] = .0001;
    set.frames[fr].setFrame("TimeStamp", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);
    set.frames[fr].setXAxes("TimeStamp", "", 0.0, 0.0,
      (short) 0, coeff);
    set.frames[fr].setYAxes("Time", "s", 10.0, 10.0,
      (short) 7, coeff);
    set.frames[fr].inputs[0].set("Time", 1, orient);
    set.frames[fr].comment = "Instrument timestamp (UTC seconds since January 1, 1970)";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("MatlabTimeStamp", (short) 1, (short) 1, 0);
    set.frames[fr].setXAxes("MatlabTimeStamp", "", 0.0, 0.0,
      (short) 0, coeff);
    set.frames[fr].setYAxes("Time", "days", 10.0, 10.0,
      (short) 10, coeff);
    set.frames[fr].inputs[0].set("Time", 1, orient);
    set.frames[fr].comment = "Instrument timestamp (Matlab serial date number)";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("SerialNumber", (short) 1, (short) 1, 0);
    set.frames[fr].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);
    set.frames[fr].setXAxes("SerialNumber", "", 0.0, 0.0,
      (short) 0, coeff);
    set.frames[fr].setYAxes("SerialNumber", "", 0.0, -1.0,
      (short) 6, coeff);
    set.frames[fr].inputs[0].set("Serial Number", 1, orient);
    set.frames[fr].comment = "Instrument serial number";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 0.1f;
    set.frames[fr].setFrame("SpeedOfSound", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(6);
    // At 0.1 m/s per count, the 2000 m/s axis top corresponds to 20000 counts.
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "m/s", 0.0, 2000.0,
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Speed Of Sound", 1, orient);
    set.frames[fr].comment = "";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("Error", (short) 1, (short) 1, 0);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    // The upper bound is the largest 16-bit count times the scale. With a scale of 1 it is 65535,
    // and for the 0.001 scales below it is about 65.535.
    set.frames[fr].setYAxes("", "", 0.0, 0xFFFF * coeff[1],
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Error", 1, orient);
    set.frames[fr].comment = "Bits 8-15: Beam error for beams 0-3 (2 bits each)"
      + ", Bit 4 = Measurement not finished"
      + ", Bit 2 = Retrieval Underrun"
      + ", Bit 1 = Retrieval Overflow";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("Status", (short) 1, (short) 1, 0);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "", 0.0, 0xFFFF * coeff[1],
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Error", 1, orient);
    set.frames[fr].comment = "Bits 0 - 7: Power level (0 = high - 3 = low)"
      + ", Bits 4-5: Wakeup state";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    // Cell size, blanking and velocity range share a 0.001 scale, so their axes top out near
    // 65.535 for a full 16-bit count.
    coeff[1] = 0.001f;
    set.frames[fr].setFrame("Cell Size", (short) 1, (short) 1, 0);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "m", 0.0, 0xFFFF * coeff[1],
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Cell size", 1, orient);
    set.frames[fr].comment = "Cell Size";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 0.001f;
    set.frames[fr].setFrame("Blanking", (short) 1, (short) 1, 0);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "m", 0.0, 0xFFFF * coeff[1],
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Blanking", 1, orient);
    set.frames[fr].comment = "Blanking";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 0.001f;
    set.frames[fr].setFrame("Velocity Range", (short) 1, (short) 1, 0);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "m", 0.0, 0xFFFF * coeff[1],
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Velocity Range", 1, orient);
    set.frames[fr].comment = "Velocity Range";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 0.1f;
    set.frames[fr].setFrame("Battery", (short) 1, (short) 1, 8);
    // At 0.1 V per count, the 1000 V axis top corresponds to 10000 counts.
    set.frames[fr].setDisplayParameter(5);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "V", 0.0, 1000.0,
      (short) 3, coeff);
    set.frames[fr].inputs[0].set("Battery", 1, orient);
    set.frames[fr].comment = "Battery status";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("Magnetometer", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(5);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "", -10.0, 20.0,
      (short) 3, coeff);
    // The magnetometer input carries three values, one per axis, as does the accelerometer below.
    set.frames[fr].inputs[0].set("Magnetometer (X:Y:Z)", 3, orient);
    set.frames[fr].comment = "Magnetometer reading in last measurement interval (X:Y:Z)";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0f / 16384.0f;      // 1 LSB = 1/16384 g
    set.frames[fr].setFrame("Accelerometer", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(5);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "g", -10.0, 10.0,
      (short) 3, coeff);
    set.frames[fr].inputs[0].set("Accelerometer (X:Y:Z)", 3, orient);
    set.frames[fr].comment = "Accelerometer reading in last measurement interval (X:Y:Z)";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    // At 1/10000 m/s per count, the 10 m/s axis top corresponds to 100000 counts.
    coeff[1] = 1.0f / 10000.0f;
    set.frames[fr].setFrame("Ambiguity Velocity", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(5);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "m/s", 0.0, 10.0,
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Ambiguity velocity", 1, orient);
    set.frames[fr].comment = "Ambiguity velocity for HR (pulse coherent) " +
      "measurements, corrected for sound velocity";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("Transmit Energy", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(5);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "", 0.0, 100.0,
      (short) 4, coeff);
    set.frames[fr].inputs[0].set("Transmit Energy", 1, orient);
    set.frames[fr].comment = "Transmit Energy";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("Power Level", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(5);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "dB", 0.0, 100.0,
      (short) 1, coeff);
    set.frames[fr].inputs[0].set("Power Level", 1, orient);
    set.frames[fr].comment = "Transmit Power Level";

    ++fr;
    coeff = new double[2];
    coeff[0] = 0.0;
    coeff[1] = 1.0;
    set.frames[fr].setFrame("Physical beam", (short) 1, (short) 1, 8);
    set.frames[fr].setDisplayParameter(2);
    set.frames[fr].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
    set.frames[fr].setYAxes("", "", 0.0, 6.0,
      (short) 1, coeff);
    // The physical beam input holds five values, each on a 0 to 6 axis.
    set.frames[fr].inputs[0].set("Physical Beam ", 5, orient);
    set.frames[fr].comment = "Physical beam corresponding to each data set";

    // Optional frames are appended after index 18 in a fixed order: temperature, pressure,
    // heading, pitch, roll. Their indices therefore depend on which flags are set; pressure alone
    // lands at 19, but with temperature also enabled it moves to 20. The nblocks sum at the top
    // must stay in step with these blocks.
    if (ad2cpCfg.temperature != 0) {
      ++fr;
      coeff = new double[2];
      coeff[0] = 0.0;
      // At 0.01 C per count, 2500 counts read as 25 C.
      coeff[1] = 0.01f;
      set.frames[fr].setFrame("Water Temperature", (short) 1, (short) 1, 8);
      set.frames[fr].setDisplayParameter(5);
      set.frames[fr].setXAxes("", "", 0.0, 0.0,
        (short) 0, coeff);
      set.frames[fr].setYAxes("", "C", -10.0, 50.0,
        (short) 3, coeff);
      set.frames[fr].inputs[0].set("Water Temperature", 1, orient);
      set.frames[fr].comment = "";
    }

    if (ad2cpCfg.pressure != 0) {
      ++fr;
      coeff = new double[2];
      coeff[0] = 0.0;
      coeff[1] = 0.001f;
      set.frames[fr].setFrame("Pressure", (short) 1, (short) 1, 8);
      set.frames[fr].setDisplayParameter(9);
      set.frames[fr].setXAxes("", "", 0.0, 0.0,
        (short) 0, coeff);
      // The pressure bound spans a 24-bit count: 0x1000000 times 0.001 gives about 16777 dBar.
      set.frames[fr].setYAxes("", "dBar", 0.0, 0x1000000 * coeff[1],
        (short) 6, coeff);
      set.frames[fr].inputs[0].set("Pressure", 1, orient);
      set.frames[fr].comment = "";
    }

    if (ad2cpCfg.compass != 0) {
      ++fr;
      coeff = new double[2];
      coeff[0] = 0.0;
      coeff[1] = 0.1f;
      set.frames[fr].setFrame("Heading", (short) 1, (short) 1, 8);
      set.frames[fr].setDisplayParameter(6);
      set.frames[fr].setXAxes("", "", 0.0, 0.0,
        (short) 0, coeff);
      set.frames[fr].setYAxes("", "Degrees", 0.0, 360.0,
        (short) 4, coeff);
      set.frames[fr].inputs[0].set("Heading", 1, orient);
      set.frames[fr].comment = "";
    }

    // Tilt fills two frames, pitch then roll, matching the two it added to nblocks.
    if (ad2cpCfg.tilt != 0) {
      ++fr;
      coeff = new double[2];
      coeff[0] = 0.0;
      coeff[1] = 0.1f;
      set.frames[fr].setFrame("Pitch", (short) 1, (short) 1, 8);
      set.frames[fr].setDisplayParameter(5);
      set.frames[fr].setXAxes("", "", 0.0, 0.0,
        (short) 0, coeff);
      set.frames[fr].setYAxes("", "Degrees", 0.0, 180.0,
        (short) 3, coeff);
      set.frames[fr].inputs[0].set("Pitch", 1, orient);
      set.frames[fr].comment = "";

      ++fr;
      coeff = new double[2];
      coeff[0] = 0.0;
      coeff[1] = 0.1f;
      set.frames[fr].setFrame("Roll", (short) 1, (short) 1, 8);
      set.frames[fr].setDisplayParameter(5);
      set.frames[fr].setXAxes("", "", 0.0, 0.0,
        (short) 0, coeff);
      set.frames[fr].setYAxes("", "Degrees", 0.0, 180.0,
        (short) 3, coeff);
      set.frames[fr].inputs[0].set("Roll", 1, orient);
      set.frames[fr].comment = "";
    }

    // On success, every frame from index 0 to nblocks - 1 has been filled.
    return (true);
  }

}
