/*
 * Builds the plot and channel layout for one ensemble type, either CP or Burst, inside a
 * DataBlock.Set, and returns false only when the beam count is zero. It first counts the frames it
 * will need and passes that count to set.set. It then fills the frames in a fixed order using a
 * shared index i: three range profiles (velocity, correlation, amplitude), then nineteen
 * single-value frames, then one frame for each optional sensor that the configuration turns on.
 * The frame count and the filling order must change together.
 */
package client.ad2cp;

import client.InstrumentManager;
import data.DataBlock;

/**
 * Adds the Format 3 set layout to the shared InstrumentManager behaviour; errString, set on
 * failure, is inherited from it.
 */
public class AD2CPInstrument extends InstrumentManager{

    /**
     * Create an empty set of data to hold the information for the new sets.
     *
     * @param set location to place the data
     * @param ad2cpCfg sensor set up information for the ensemble type
     * @param cp_enabled true if the cp data is enabled
     * @param nBeams number of beams reported in the current data set (1-4).
     * @return false if there was a configuration error
     */
    protected boolean createFormat3Set(DataBlock.Set set,
            AD2CPData.AD2CP_config_t ad2cpCfg, boolean cp_enabled, int nBeams) {
        int i, j;
        String mode;
        String coord_system;
        float blanking_distance;
        float cell_size;
        float velocity_range;
        int nCells;
        float sample_rate;
        // The 22 base frames are the three profile frames plus the nineteen scalar frames filled
        // below, from TimeStamp through Ensemble Count.
        int nblocks = 22;
        double[] coeff = new double[2];
        double[] range_coeff = new double[2];

        // Each optional sensor adds frames here. They must match the conditional blocks at the end
        // of the method, which write frames in the order temperature, pressure, compass, tilt.
        // With every option on, the count is 22 + 1 + 1 + 1 + 2 = 27.
        if (ad2cpCfg.pressure != 0) {
            nblocks++;
        }
        if (ad2cpCfg.temperature != 0) {
            nblocks++;
        }
        if (ad2cpCfg.compass != 0) {
            nblocks++;
        }
        // Tilt counts twice because it produces two frames, Pitch and Roll.
        if (ad2cpCfg.tilt != 0) {
            nblocks += 2;
        }

        if (cp_enabled){
            mode = "CP";
            blanking_distance = ad2cpCfg.cp_blankingDistance;
            cell_size = ad2cpCfg.cp_cellSize;
            velocity_range = ad2cpCfg.cp_velocityRange;
            nCells = ad2cpCfg.cp_nCells;

            // Both values must be non-zero, which prevents division by zero. For example, 8 pings
            // over an interval of 4 gives 2. Any ratio below 1 is raised to 1.
            if (ad2cpCfg.cp_averagingInterval != 0 && ad2cpCfg.cp_nPings != 0){
                sample_rate = (float)Math.max(1.0, ad2cpCfg.cp_nPings/ad2cpCfg.cp_averagingInterval);
            } else {
                sample_rate = 1f;
            }

            // The set is configured with its mode name and the frame count before any frame is
            // filled below.
            set.set("CP", nblocks, true);
            // The string is upper-cased so the "BEAM" and "ENU" comparisons below ignore the case
            // the configuration used.
            coord_system = ad2cpCfg.cp_coordSystem.toUpperCase();
        }else{
            mode = "Burst";
            blanking_distance = ad2cpCfg.burst_blankingDistance;
            cell_size = ad2cpCfg.burst_cellSize;
            velocity_range = ad2cpCfg.burst_velocityRange;
            nCells = ad2cpCfg.burst_nCells;
            // A zero burst rate is replaced by 0.5 in the configuration object itself. The
            // caller's configuration therefore keeps the new value, and later calls find it
            // non-zero.
            if (ad2cpCfg.burst_sampleRate == 0){
                ad2cpCfg.burst_sampleRate = .5f;
            }
            sample_rate = ad2cpCfg.burst_sampleRate;

            set.set("Burst", nblocks, true);
            coord_system = ad2cpCfg.burst_coordSystem.toUpperCase();
        }

        //Create 3 frames per burst  in this data set.  One for velocity, one
        //for correlation, and one for amplitude.
        if (nBeams == 0){
            // The check comes after set.set has already run, so on failure the set has its mode
            // and frame count but no frames are filled.
            errString = "Invalid configuration detected.";
            return false;
        }

        int orient = 0;
        orient = 0;

        // The range axis starts at the blanking distance and steps by one cell size per bin.
        range_coeff[0] = blanking_distance;

        range_coeff[1] = cell_size;

        double range_min = range_coeff[0];

        // For example, a blanking of 0.5 m, a cell size of 1.0 m and 20 cells give a range axis
        // from 0.5 m to 20.5 m.
        double range_max = range_min + (range_coeff[1] * nCells);

        int displayType = 6;
        // A single cell uses display type 4 instead of the profile display type 6.
        if (nCells == 1) {
            displayType = 4;
        }

        i = 0;
        set.rate = sample_rate;
        // The velocity frame carries one line per reported beam. The branch below only chooses the
        // names for those lines.
        set.frames[i].setFrame(mode + " Velocity", (short)1, (short)nBeams, displayType);
        set.frames[i].setProcessing((short) 1);
        set.frames[i].addProcessing((short) 4);
        // Beam names are used for BEAM coordinates, for a single beam, and for ENU with fewer than
        // four beams. For example, ENU with 3 beams gets Beam 1 to Beam 3.
        if ((coord_system.equals("BEAM")) || (nBeams == 1) ||
                ((nBeams < 4) && coord_system.equals("ENU"))) {
            set.frames[i].inputs[0].set(mode +
                    " Beam", nCells, orient);
            for (j = 0; j < nBeams; j++) {
                set.frames[i].inputs[0].lines[j].name = "Beam " + (j + 1);
            }
        } else if (coord_system.equals("ENU")) {
            // This branch is reached only for ENU with at least four beams, which is why all four
            // lines can be named safely.
            set.frames[i].inputs[0].set(mode +
                    " ENU", nCells, orient);
            set.frames[i].inputs[0].lines[0].name = "Earth";
            set.frames[i].inputs[0].lines[1].name = "North";
            set.frames[i].inputs[0].lines[2].name = "Up1";
            set.frames[i].inputs[0].lines[3].name = "Up2";
        } else {
            // Any coordinate string other than BEAM or ENU lands here. Two beams name only X and
            // Y, three add Z, and four or more name Z1 and Z2.
            set.frames[i].inputs[0].set(mode +
                    " XYZ", nCells, orient);
            set.frames[i].inputs[0].lines[0].name = "X";
            set.frames[i].inputs[0].lines[1].name = "Y";
            if (nBeams == 3){
                set.frames[i].inputs[0].lines[2].name = "Z";
            }
            if (nBeams >= 4){
                set.frames[i].inputs[0].lines[2].name = "Z1";
                set.frames[i].inputs[0].lines[3].name = "Z2";
            }
        }

        // A new two-element coefficient array is built for every frame. If a frame keeps the array
        // it is given, reusing one array would change the earlier frames too.
        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1.;

        // The three profile frames share range_coeff, the blanking distance and cell size pair,
        // and the same min/max range limits.
        set.frames[i].setXAxes("Range", "m", range_min, range_max,
                (short) 0, range_coeff);

        // The velocity axis spans twice the configured velocity range in each direction. For
        // example, a range of 2.5 m/s gives an axis from -5 m/s to 5 m/s.
        set.frames[i].setYAxes("Velocity", "m/s", -2f * velocity_range,
                 2f * velocity_range, (short) 9, coeff);

        set.frames[i].comment = "";

        set.frames[i].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);


        i++;
        // The correlation frame is always labelled per beam, whatever the coordinate system,
        // unlike the velocity frame.
        set.frames[i].setFrame(mode + " Correlation", (short) 1, (short) nBeams,
                displayType);
        set.frames[i].setXAxes("Range", "m", range_min, range_max,
                (short) 0, range_coeff);
        set.frames[i].addProcessing((short) 4);

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1.;

        set.frames[i].setYAxes("Cor", "%", 0.0, 100.0, (short) 2,
                coeff);

        // There are nBeams lines, one per beam, and nCells bins on each line.
        set.frames[i].inputs[0].set(mode + " Beam", nCells, orient);
        for (j = 0; j < nBeams; j++) {
            set.frames[i].inputs[0].lines[j].name = "Beam " + (j + 1);
        }

        set.frames[i].comment = "Percent (100 = full scale)";
        set.frames[i].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);


        i++;
        set.frames[i].setFrame(mode + " Amplitude", (short) 1, (short) nBeams,
                displayType);

        set.frames[i].setXAxes("Range", "m", range_min, range_max,
                (short) 0, range_coeff);

        coeff = new double[2];

        coeff[0] = 0.;

        // The second coefficient works as the per-count factor. Here each count is 0.5 dB, so the
        // 0 to 96 dB axis covers raw values 0 to 192.
        coeff[1] = .5;

        set.frames[i].setYAxes("Amp", "dB", 0.0, 96.0, (short) 2,
                coeff);

        set.frames[i].comment = "";

        set.frames[i].inputs[0].set(mode + " Beam", nCells, orient);
        for (j = 0; j < nBeams; j++) {
            set.frames[i].inputs[0].lines[j].name = "Beam " + (j + 1);
        }

        set.frames[i].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

        // time stamp
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // Each timestamp count is 0.0001 s under the same per-count pattern.
        coeff[1] = .0001;

        // The scalar frames from here on use one input with zero bins, so each holds a single
        // value per ensemble instead of a profile.
        set.frames[i].setFrame("TimeStamp", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);

        set.frames[i].setXAxes("TimeStamp", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("Time", "s",
                10.0, 10.0,
                (short) 7, coeff);

        set.frames[i].inputs[0].set("Time", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Instrument timestamp (UTC seconds since January 1, 1970)";


        // matlab time stamp
        i++;
        coeff = new double[2];
        coeff[0] = 0.;
        coeff[1] = 1.;
        // The Matlab time frame uses day units with a per-count factor of 1.
        set.frames[i].setFrame("MatlabTimeStamp", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setXAxes("MatlabTimeStamp", "", 0.0, 0.0,
                (short) 0, coeff);

        set.frames[i].setYAxes("Time", "days",
                10.0, 10.0,
                (short) 10, coeff);

        set.frames[i].inputs[0].set("Time", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Instrument timestamp (Matlab serial date number)";

        // load the serial number
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1.;

        set.frames[i].setFrame("SerialNumber", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);

        set.frames[i].setXAxes("SerialNumber", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("SerialNumber", "",
                0, -1f,
                (short) 6, coeff);

        set.frames[i].inputs[0].set("Serial Number", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Instrument serial number";
        
        //Speed of sound
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The speed of sound is 0.1 m/s per count, shown on an axis from 0 to 2000 m/s.
        coeff[1] = .1F;

        set.frames[i].setFrame("SpeedOfSound", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(6);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "m/s",
                0f, 2000f,
                (short) 4, coeff);

        set.frames[i].inputs[0].set("Speed Of Sound", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "";


        //Error flags
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1f;

        set.frames[i].setFrame("Error", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        // With a factor of 1, the axis spans every value of a 16-bit field, 0 to 65535.
        set.frames[i].setYAxes("", "",
                0f, coeff[1]*65535f, //highest integer value of the bits
                (short) 6, coeff);

        set.frames[i].inputs[0].set("Error", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Bits 8-15: Beam error for beams 0-3 (2 bits each), Bit 4 = Measurement not finished, Bit 2 = Retrieval Underrun, Bit 1 = Retrieval Overflow";


        //Status flags
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1f;

        set.frames[i].setFrame("Status", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        // The status frame copies the error frame's 16-bit axis layout.
        set.frames[i].setYAxes("", "",
                0f, coeff[1]*65535f, //highest integer value of the bits
                (short) 6, coeff);

        set.frames[i].inputs[0].set("Error", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Bits 0 - 7: Power level (0 = high - 3 = low), Bits 4-5: Wakeup state";

        //Cell size
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // With a factor of 0.001 m per count, the cell size axis ends at 65.535 m.
        coeff[1] = .001f;

        set.frames[i].setFrame("Cell Size", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "m",
                0f, coeff[1]*65535f, //highest integer value of 2 bytes
                (short) 4, coeff);

        set.frames[i].inputs[0].set("Cell size", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Cell Size";

        //Blanking
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The blanking frame uses the same 0.001-per-count scaling and 65.535 m ceiling as the
        // cell size frame.
        coeff[1] = .001f;

        set.frames[i].setFrame("Blanking", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "m",
                0f, coeff[1]*65535f, //highest integer value of 2 bytes
                (short) 4, coeff);

        set.frames[i].inputs[0].set("Blanking", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Blanking";


        //Velocity Range
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The velocity range frame repeats the 0.001-per-count, 16-bit scaling of the two frames
        // before it.
        coeff[1] = .001f;

        set.frames[i].setFrame("Velocity Range", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "m",
                0f, coeff[1]*65535f, //highest integer value of 2 bytes
                (short) 4, coeff);

        set.frames[i].inputs[0].set("Velocity Range", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Velocity Range";


        //Battery Voltage
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The battery reading is 0.1 V per count.
        coeff[1] = .1f;

        set.frames[i].setFrame("Battery", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "V",
                0f, 1000f,
                (short) 3, coeff);

        set.frames[i].inputs[0].set("Battery", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Battery status";

        //Magnetometer XYZ
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1;

        set.frames[i].setFrame("Magnetometer", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "",
                -10, 20f,
                (short) 3, coeff);

        // The input has three lines, one each for X, Y and Z, in a single frame.
        set.frames[i].inputs[0].set("Magnetometer (X:Y:Z)", 3, 0); //3 lines, zero bins

        set.frames[i].comment =
                "Magnetometer reading in last measurement interval (X:Y:Z)";

        //Accelerometer XYZ
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // With 1/16384 per count, a raw reading of 16384 maps to 1.0.
        coeff[1] = 6.103515625E-005f; //1/(2^14)

        set.frames[i].setFrame("Accelerometer", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "",
                -10, 20f,
                (short) 3, coeff);

        // The accelerometer frame keeps the magnetometer's three-line layout and axis limits,
        // changing only the per-count factor.
        set.frames[i].inputs[0].set("Accelerometer (X:Y:Z)", 3, 0); //3 lines, zero bins

        set.frames[i].comment =
                "Accelerometer reading in last measurement interval (X:Y:Z)";


        //Ambiguity Velocity
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The ambiguity velocity is 0.0001 m/s per count, shown from 0 to 10 m/s.
        coeff[1] = 1.0E-4f;

        set.frames[i].setFrame("Ambiguity Velocity", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "m/s",
                0f, 10f,
                (short) 4, coeff);

        set.frames[i].inputs[0].set("Ambiguity velocity", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Ambiguity velocity for HR (pulse coherent) measurements, corrected for sound velocity";

        //Transmit Energy
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // Transmit energy is left unscaled and shown from 0 to 100.
        coeff[1] = 1f;

        set.frames[i].setFrame("Transmit Energy", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "",
                0f, 100f,
                (short) 4, coeff);

        set.frames[i].inputs[0].set("Transmit Energy", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Transmit Energy";


        //Power Level
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The power level is also unscaled, shown in dB from 0 to 100.
        coeff[1] = 1f;

        set.frames[i].setFrame("Power Level", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "dB",
                0f, 100f,
                (short) 1, coeff);

        set.frames[i].inputs[0].set("Power Level", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Transmit Power Level";


        //Corresponding beams
        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1f;

        set.frames[i].setFrame("Physical beam", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(2);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "",
                0f, 6f,
                (short) 1, coeff);

        // The input always has four lines, one per beam slot, even when nBeams is smaller.
        set.frames[i].inputs[0].set("Physical Beam ", 4, 0); //4 lines, zero bins

        set.frames[i].comment =
                "Physical beam corresponding to each data set";

        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        // The magnetometer temperature is 0.001 °C per count, while the RTC temperature below is
        // 0.01 °C per count. Both share the -10 to 50 °C axis.
        coeff[1] = .001;

        set.frames[i].setFrame("Magnetometer Temperature", (short) 1, (short) 1, 0); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "C",
                -10f, 50f,
                (short) 3, coeff);

        set.frames[i].inputs[0].set("Magnetometer Temperature", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "";


        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = .01;

        set.frames[i].setFrame("RTC Temperature", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        set.frames[i].setYAxes("", "C",
                -10f, 50f,
                (short) 3, coeff);

        set.frames[i].inputs[0].set("RTC Temperature", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "Real time clock temperature";

        i++;

        coeff = new double[2];

        coeff[0] = 0.;

        coeff[1] = 1f;

        set.frames[i].setFrame("Ensemble Count", (short) 1, (short) 1, 8); //1 line, 1 input

        set.frames[i].setDisplayParameter(5);

        set.frames[i].setXAxes("", "", 0.0, 0.0,
                (short) 0, coeff);


        // The upper limit of 4e9 sits near the maximum of an unsigned 32-bit counter.
        set.frames[i].setYAxes("", "",
                0, 4e9,
                (short) 6, coeff);

        set.frames[i].inputs[0].set("Ensemble Count", 1, 0); //1 line, zero bins

        set.frames[i].comment =
                "";
        // At this point i is 22, matching the base count. Each optional block below advances i
        // only when its sensor is on, so the filled frames stay contiguous.
        i++;

        // The water temperature is 0.01 °C per count.
        if (ad2cpCfg.temperature != 0){
            coeff = new double[2];
            coeff[0] = 0f;
            coeff[1] = .01f;

            set.frames[i].setFrame("Water Temperature", (short) 1, (short) 1, 8); //1 line, 1 input

            set.frames[i].setDisplayParameter(5);

            set.frames[i].setXAxes("", "", 0.0, 0.0,
                    (short) 0, coeff);


            set.frames[i].setYAxes("", "C",
                    -10f, 50f,
                    (short) 3, coeff);

            set.frames[i].inputs[0].set("Water Temperature", 1, 0); //1 line, zero bins

            set.frames[i].comment =
                    "";
            i++;            
        }

        if (ad2cpCfg.pressure != 0){
            coeff = new double[2];
            coeff[0] = 0f;
            coeff[1] = .001f;

            set.frames[i].setFrame("Pressure", (short) 1, (short) 1, 8); //1 line, 1 input

            set.frames[i].setDisplayParameter(9);

            set.frames[i].setXAxes("", "", 0.0, 0.0,
                    (short) 0, coeff);


            // The axis ends at 16777216 × 0.001, which is 16777.216 dBar.
            set.frames[i].setYAxes("", "dBar",
                    0f, 16777216.0*coeff[1],
                    (short) 6, coeff); //range of a 24 bit integer

            set.frames[i].inputs[0].set("Pressure", 1, 0); //1 line, zero bins

            set.frames[i].comment =
                    "";
            i++;            
        }

        if (ad2cpCfg.compass != 0){
            coeff = new double[2];
            coeff[0] = 0f;
            coeff[1] = .01f;

            // The heading is 0.01 degrees per count, shown from 0 to 360.
            set.frames[i].setFrame("Heading", (short) 1, (short) 1, 8); //1 line, 1 input

            set.frames[i].setDisplayParameter(6);

            set.frames[i].setXAxes("", "", 0.0, 0.0,
                    (short) 0, coeff);


            set.frames[i].setYAxes("", "Degrees",
                    0f, 360f,
                    (short) 4, coeff);

            set.frames[i].inputs[0].set("Heading", 1, 0); //1 line, zero bins

            set.frames[i].comment =
                    "";
            i++;            
        }

        // This block writes two frames, which matches the +2 added to nblocks for tilt.
        if (ad2cpCfg.tilt != 0){
            coeff = new double[2];
            coeff[0] = 0f;
            coeff[1] = .01f;

            set.frames[i].setFrame("Pitch", (short) 1, (short) 1, 8); //1 line, 1 input

            set.frames[i].setDisplayParameter(5);

            set.frames[i].setXAxes("", "", 0.0, 0.0,
                    (short) 0, coeff);


            set.frames[i].setYAxes("", "Degrees",
                    0f, 180f,
                    (short) 3, coeff);

            set.frames[i].inputs[0].set("Pitch", 1, 0); //1 line, zero bins

            set.frames[i].comment =
                    "";
            i++;            
  
            coeff = new double[2];
            coeff[0] = 0f;
            coeff[1] = .01f;

            // The roll frame reuses the pitch scaling of 0.01 degrees per count over 0 to 180.
            set.frames[i].setFrame("Roll", (short) 1, (short) 1, 8); //1 line, 1 input

            set.frames[i].setDisplayParameter(5);

            set.frames[i].setXAxes("", "", 0.0, 0.0,
                    (short) 0, coeff);


            set.frames[i].setYAxes("", "Degrees",
                    0f, 180f,
                    (short) 3, coeff);

            set.frames[i].inputs[0].set("Roll", 1, 0); //1 line, zero bins

            set.frames[i].comment =
                    "";
            i++;            
        }
        // On success, i now equals nblocks, so every frame that set.set allowed for has been
        // filled.
        return true;
    }
}
