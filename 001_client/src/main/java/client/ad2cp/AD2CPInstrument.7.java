/*
 * Builds the frame layout of a DataBlock.Set for AD2CP current-profile or burst records, based on
 * an AD2CP configuration and a beam count. Eight fixed frames always come first: velocity,
 * correlation, amplitude, time stamp, sound speed, error, status and battery. Optional sensor
 * frames are then appended in a fixed order, and the set is sized for all of them before any frame
 * is filled. The result is false only when no beams are given.
 */
package client.ad2cp;

import client.InstrumentManager;
import data.DataBlock;

/**
 * Instrument manager for AD2CP devices; it inherits errString, which carries the failure text back
 * to the caller.
 */
public class AD2CPInstrument extends InstrumentManager {

    /**
     * Builds the data set layout for current profile or burst data: velocity,
     * correlation, amplitude, time, sound speed, error, status and battery
     * frames, plus a frame for each sensor enabled in the configuration.
     */
    protected boolean createFormat1Set(DataBlock.Set set, AD2CPData.AD2CP_config_t ad2cpCfg, boolean currentProfile, int nLines) {

        // All of these are overwritten by whichever branch below runs, so the zero starting values
        // are never used for the frames.
        float blankingDistance = 0;
        float cellSize = 0;
        int nCells = 0;
        float sampleRate = 0;
        int bID, nBeams = 0;
        float velocityRange = 0;

        /* add a frame for each active sensor */
        int nblocks = 8;
        if (ad2cpCfg.pressure != 0) {
            nblocks++;
        }
        if (ad2cpCfg.temperature != 0) {
            nblocks++;
        }
        if (ad2cpCfg.compass != 0) {
            nblocks++;
        }
        if (ad2cpCfg.tilt != 0) {
            nblocks += 2;
        }

        String mode;
        if (currentProfile) {
            blankingDistance = ad2cpCfg.cp_blankingDistance;
            cellSize = ad2cpCfg.cp_cellSize;
            nCells = ad2cpCfg.cp_nCells;
            // The rate is the reciprocal of the averaging interval, so an interval of 60 gives
            // about 0.0167.
            sampleRate = 1.0F / ad2cpCfg.cp_averagingInterval;
            // set.set is called here, before any frames[i] is touched, so the frame array exists
            // with nblocks entries for the code below.
            set.set("CP", nblocks, true);
            // The beam count comes from nLines, not from the configuration, and it drives the
            // line-naming loops.
            nBeams = nLines;
            velocityRange = ad2cpCfg.cp_velocityRange;
            mode = "CP";
        } else {
            blankingDistance = ad2cpCfg.burst_blankingDistance;
            cellSize = ad2cpCfg.burst_cellSize;
            nCells = ad2cpCfg.burst_nCells;
            // A zero burst sample rate is replaced with 0.5, and this is written back into the
            // caller's configuration, so later readers of burst_sampleRate also see 0.5.
            if (ad2cpCfg.burst_sampleRate == 0.0) {
                ad2cpCfg.burst_sampleRate = (float) 0.5;
            }
            sampleRate = ad2cpCfg.burst_sampleRate;
            set.set("Burst", nblocks, true);
            nBeams = nLines;
            velocityRange = ad2cpCfg.burst_velocityRange;
            mode = "Burst";
        }

        // This check runs after set.set, so on failure the set has already been named and sized;
        // the reason is left in errString.
        if (nLines == 0) {
            errString = "Invalid configuration detected.";
            return false;
        }

        // Orientation 0 is passed to the velocity, correlation and amplitude beam inputs alike.
        int orient = 0;

        /* setup data frames */
        double[] coeff = new double[2];
        // The range axis coefficients are the blanking distance and the cell size, the same values
        // used to compute the axis bounds below.
        double[] range_coeff = new double[2];
        range_coeff[0] = blankingDistance;
        range_coeff[1] = cellSize;

        double range_min = range_coeff[0];
        // For example, a blanking distance of 0.5 m, a 1.0 m cell and 20 cells give a range axis
        // from 0.5 m to 20.5 m.
        double range_max = range_min + range_coeff[1] * nCells;

        // A single-cell profile gets a different frame type than a multi-cell profile; correlation
        // and amplitude use the same choice.
        int type = (nCells == 1 ? 4 : 6);

        set.rate = sampleRate;

        set.frames[0].setFrame(mode + " Velocity", (short) 1, (short) nLines, type);
        // Velocity is the only frame given processing 1, and it also adds 4; correlation adds only
        // 4, and amplitude adds none.
        set.frames[0].setProcessing((short) 1);
        set.frames[0].addProcessing((short) 4);
        set.frames[0].inputs[0].set("Beam", nCells, orient);

        // Lines are named from 1, so beam index 0 becomes "Beam 1"; one name is set for each of
        // the nLines beams.
        for (bID = 0; bID < nBeams; bID++) {
            set.frames[0].inputs[0].lines[bID].name = "Beam " + (bID + 1);
        }

        // A new coefficient array is allocated before each axis set, so no two frames are handed
        // the same array instance.
        coeff = new double[2];
        coeff[0] = 0.0;
        coeff[1] = 1.0;
        set.frames[0].setXAxes("Range", "m", range_min, range_max, (short) 0, range_coeff);
        // The velocity axis is symmetric about zero; a velocity range of 5 gives limits of -5 and
        // +5 m/s.
        set.frames[0].setYAxes("Velocity", "m/s", -velocityRange, velocityRange, (short) 9, coeff);
        set.frames[0].comment = "";

        set.frames[0].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

        /* correlation */
        set.frames[1].setFrame(mode + " Correlation", (short) 1, (short) nLines, type);
        set.frames[1].setXAxes("Range", "m", range_min, range_max, (short) 0, range_coeff);
        set.frames[1].addProcessing((short) 4);
        coeff = new double[2];
        coeff[0] = 0.0;
        coeff[1] = 1.0;
        set.frames[1].setYAxes("Cor", "%", 0.0, 100.0, (short) 2, coeff);
        set.frames[1].inputs[0].set("Beam", nCells, orient);

        for (bID = 0; bID < nBeams; bID++) {
            set.frames[1].inputs[0].lines[bID].name = "Beam " + (bID + 1);
        }

        set.frames[1].comment = "Percent (100 = full scale)";
        set.frames[1].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

        /* amplitude */
        set.frames[2].setFrame(mode + " Amplitude", (short) 1, (short) nLines, type);
        set.frames[2].setXAxes("Range", "m", range_min, range_max, (short) 0, range_coeff);
        coeff = new double[2];
        coeff[0] = 0.0;
        // Amplitude uses the coefficient pair (0, 0.5) with an axis of 0 to 96 dB.
        coeff[1] = 0.5;
        set.frames[2].setYAxes("Amp", "dB", 0.0, 96.0, (short) 3, coeff);
        set.frames[2].comment = "";
        set.frames[2].inputs[0].set("Beam", nCells, orient);
        for (bID = 0; bID < nBeams; bID++) {
            set.frames[2].inputs[0].lines[bID].name = "Beam " + (bID + 1);
        }
        set.frames[2].setDisplayParameter(DataBlock.DISPLAY_OPTION_PLOTS_VERTICAL);

        /* setup time frame */
        coeff = new double[2];
        coeff[0] = 0.0;
        // The time stamp frame uses a 1e-4 coefficient on its single value.
        coeff[1] = 1.0e-4;
        set.frames[3].setFrame("TimeStamp", (short) 1, (short) 1, 8);
        set.frames[3].setDisplayParameter(DataBlock.DISPLAY_OPTION_HMS);
        set.frames[3].setXAxes("TimeStamp", "", 0.0, 0.0, (short) 0, coeff);
        set.frames[3].setYAxes("Time", "s", 10.0, 10.0, (short) 7, coeff);
        set.frames[3].inputs[0].set("Time", 1, 0);
        set.frames[3].comment = "Instrument record time stamp (UTC seconds since January 1, 1970)";

        /* sound speed frame */
        coeff = new double[2];
        coeff[0] = 0.0;
        // Sound speed uses a 0.1 coefficient with an axis of 0 to 2000 m/s.
        coeff[1] = 0.1f;
        set.frames[4].setFrame("SpeedOfSound", (short) 1, (short) 1, 8);
        set.frames[4].setDisplayParameter(6);
        set.frames[4].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
        set.frames[4].setYAxes("", "m/s", 0.0, 2.0e3, (short) 4, coeff);
        set.frames[4].inputs[0].set("Speed Of Sound", 1, 0);
        set.frames[4].comment = "";

        /* error frame */
        coeff = new double[2];
        coeff[0] = 0.0;
        coeff[1] = 1.0;
        set.frames[5].setFrame("Error", (short) 1, (short) 1, 0);
        set.frames[5].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
        set.frames[5].setYAxes("", "", 0.0, 255.0, (short) 4, coeff);
        set.frames[5].inputs[0].set("Error", 1, 0);
        // This text is stored as the frame's comment and describes the bits of the error word.
        set.frames[5].comment = "Bits 8-15: Beam error for beams 0-3 (2 bits each), "
                + "Bit 4 = Measurement not finished, "
                + "Bit 2 = Retrieval Underrun, "
                + "Bit 1 = Retrieval Overflow";

        /* status frame */
        coeff = new double[2];
        coeff[0] = 0.0;
        coeff[1] = 1.0;
        set.frames[6].setFrame("Status", (short) 1, (short) 1, 0);
        set.frames[6].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
        set.frames[6].setYAxes("", "", 0.0, 255.0, (short) 4, coeff);
        set.frames[6].inputs[0].set("Error", 1, 0);
        set.frames[6].comment = "Bits 0 - 7: Power level (0 = high - 3 = low), "
                + "Bits 4-5: Wakeup state";

        /* battery frame */
        coeff = new double[2];
        coeff[0] = 0.0;
        // Battery uses a 0.1 coefficient and is plotted from -10 to 20 V.
        coeff[1] = 0.1f;
        set.frames[7].setFrame("Battery", (short) 1, (short) 1, 8);
        set.frames[7].setDisplayParameter(5);

        set.frames[7].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
        set.frames[7].setYAxes("", "V", -10.0, 20.0, (short) 3, coeff);
        set.frames[7].inputs[0].set("Battery", 1, 0);
        set.frames[7].comment = "Battery status";

        // Optional frames start right after the eight fixed ones, and each enabled sensor advances
        // currBlock by one.
        int currBlock = 8;

        /* temperature */
        if (ad2cpCfg.temperature != 0) {
            coeff = new double[2];
            coeff[0] = 0.0;
            coeff[1] = 0.01f;

            set.frames[currBlock].setFrame("Water Temperature",
                    (short) 1,
                    (short) 1,
                    8);

            set.frames[currBlock].setDisplayParameter(5);
            set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
            set.frames[currBlock].setYAxes("", "C", -10.0, 20.0, (short) 3, coeff);
            set.frames[currBlock].inputs[0].set("Water Temperature", 1, 0);
            set.frames[currBlock].comment = "";
            currBlock++;
        }

        /* pressure */
        if (ad2cpCfg.pressure != 0) {
            coeff = new double[2];
            coeff[0] = 0.0;
            // Pressure uses a 1e-4 coefficient over an axis of 0 to 16777216 Bar.
            coeff[1] = 1.0e-4f;
            set.frames[currBlock].setFrame("Pressure", (short) 1, (short) 1, 8);
            set.frames[currBlock].setDisplayParameter(6);
            set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
            set.frames[currBlock].setYAxes("", "Bar", 0.0, 16777216.0, (short) 6, coeff);
            set.frames[currBlock].inputs[0].set("Pressure", 1, 0);
            set.frames[currBlock].comment = "";
            currBlock++;
        }

        /* Heading */
        if (ad2cpCfg.compass != 0) {
            coeff = new double[2];
            coeff[0] = 0.0;
            // Heading uses a 0.1 coefficient over 0 to 360 degrees.
            coeff[1] = 0.1f;
            set.frames[currBlock].setFrame("Heading", (short) 1, (short) 1, 8);
            set.frames[currBlock].setDisplayParameter(6);
            set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
            set.frames[currBlock].setYAxes("", "Degrees", 0.0, 360.0, (short) 4, coeff);
            set.frames[currBlock].inputs[0].set("Heading", 1, 0);
            set.frames[currBlock].comment = "";
            currBlock++;
        }

        /* Pitch and Roll */
        if (ad2cpCfg.tilt != 0) {
            coeff = new double[2];
            coeff[0] = 0.0;
            coeff[1] = 0.1f;
            set.frames[currBlock].setFrame("Pitch", (short) 1, (short) 1, 8);
            set.frames[currBlock].setDisplayParameter(5);
            set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
            set.frames[currBlock].setYAxes("", "Degrees", 0.0, 180.0, (short) 3, coeff);
            set.frames[currBlock].inputs[0].set("Pitch", 1, 0);
            set.frames[currBlock].comment = "";
            currBlock++;

            coeff = new double[2];
            coeff[0] = 0.0;
            coeff[1] = 0.1f;
            set.frames[currBlock].setFrame("Roll", (short) 1, (short) 1, 8);
            set.frames[currBlock].setDisplayParameter(5);
            set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short) 0, coeff);
            set.frames[currBlock].setYAxes("", "Degrees", 0.0, 180.0, (short) 3, coeff);
            set.frames[currBlock].inputs[0].set("Roll", 1, 0);
            set.frames[currBlock].comment = "";
            currBlock++;
        }

        // By this point currBlock equals nblocks, so every frame sized by set.set has been filled.
        return true;
    }

}
