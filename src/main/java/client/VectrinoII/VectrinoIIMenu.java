/*
 * Builds the configuration tabs for one instrument device and keeps their SWT widgets in step with
 * the device configuration object taken from the instrument config. The outer constructor creates
 * the tabs: a basic Doppler tab in every case, plus a bottom-check tab when the device supports
 * it, and, outside basic mode, a beam-check tab and an advanced Doppler tab. Each tab copies
 * stored values into its widgets with set(), writes them back with get(), and reports edits
 * through changed(). All tabs share references to the same device configuration, so a get() on one
 * tab is seen by updateRate and by the other tabs. A pop-up menu runs probe maintenance actions
 * that move calibration, head, board, license, pacing and log data between the instrument and
 * disk. Those actions send command 24 with a sub-command on the inherited message object, and each
 * exchange sits between take() and give().
 */
package client.VectrinoII;

import comms.SRRMessage;
import comms.TypeIO;

import data.InstrumentConfig;

import alriRex.Colour;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import menus.InstrumentConfigurationMenu;
import menus.TabbedMenu;
import menus.TabbedMenuItem;
import menus.UIWidgets;
import menus.UIWidgets.DropDownSelectionInt;
import menus.UIWidgets.LabelledBoolean;
import menus.UIWidgets.LabelledInt;
import menus.UIWidgets.LabelledProgressBar;
import menus.UIWidgets.LabelledReal;
import menus.UIWidgets.LabelledSpinner;
import menus.UIWidgets.LabelledString;
import menus.UIWidgets.LabelledUInt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;

/**
 * Instrument configuration menus.
 * 
 */
public class VectrinoIIMenu extends InstrumentConfigurationMenu {

    /**
     * Stored instrument configurations.
     */
    VectrinoIIInstrumentConfig mfdop;
    
    /**
     * Tab menu for instrument configuration.
     */
    DopConfigTab cfgMenu;
    
    /**
     * Tab menu for basic instrument configuration.
     */
    BasicDopConfigTab cfgMenuBasic;
    
    /**
     * Tab menu for bottom configuration.
     */
    BottomCheckConfigTab bottomMenu;
    
    /**
     * Tab menu for beam check configuration.
     */
    BottomCheckConfigTab beamMenu;
    
    /**
     * Recorded instrument configuration.
     */
    InstrumentConfig insCfg;
    
    /**
     * Basic menu flag.
     */
    boolean basicMode;
    
    /**
     * Stored instrument config.
     */
    VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig devCfg;

    /**
     * Update the estimated data rate display.
     * @param dataRateBar Data rate bar widget.
     * @param rateMessage Storage and transfer time message label.
     */
    private void updateRate(LabelledProgressBar dataRateBar, Label rateMessage) {
        // Reads the shared device configuration, so the estimate reflects whatever the latest
        // get() or set() left in devCfg.cfg rather than the widgets themselves.
        VectrinoII.tVectrinoIIConfig cfg = devCfg.cfg;
        // The bar's scale is one tenth of interfaceSpeed. For example, an interfaceSpeed of 460800
        // gives a maximum of 46080 and a redline at 95%, which is 43776.
        dataRateBar.setMaximum(devCfg.interfaceSpeed/10);
        dataRateBar.setMinimum(0);
        // The cast comes after the multiplication, so the redline is truncated toward zero.
        dataRateBar.setRedline((int) (devCfg.interfaceSpeed/10 * 0.95));

        // Estimated bytes per sample for the velocity profile data
        int bytes = 24 + cfg.nCells * 5 * cfg.nTransducers;
        // Adds one extra byte per four cells, rounded up, for each transducer. With 10 cells and 4
        // transducers, the first term is 24 + 10*5*4 = 224, this adds (13/4)*4 = 12, giving 236
        // bytes per sample. At 100 Hz that is 23600 bytes/s.
        bytes += (cfg.nCells + 3) / 4 * cfg.nTransducers;
        // Casts the product to an integer, so fractional bytes per second are dropped.
        int dataRate = (int) (bytes * cfg.sampleRate);
        // Bottom-check traffic is counted only when the bottom check is enabled. Its size then
        // depends on whether the device reports bottom profiling support.
        if (cfg.bottom.enable != 0) {
            if (cfg.bottom.supported == 1) {
                // A supported bottom check costs 30 bytes plus 4 bytes per bottom cell for each
                // bottom sample. For example, 180 cells at 2 Hz add (30 + 720) * 2 = 1500 bytes/s.
                dataRate += (int) ((30 + 2 * cfg.bottom.nCells * 2) * cfg.bottom.sampleRate);
            } else {
                // Without that support, each bottom sample is counted as a fixed 30 bytes.
                dataRate = (int) (dataRate + 30.0f * cfg.bottom.sampleRate);
            }
        }
        // Beam-check traffic is added only when it is enabled and the device's beamCheck
        // capability is exactly 1.
        if (cfg.beam.enable != 0 && devCfg.capabilities.beamCheck == 1) {
            // Each beam sample costs 50 bytes plus 2 bytes per cell for every transducer plus one
            // more. For example, 180 cells with 4 transducers at 1 Hz add 26 + 1800 + 24 = 1850
            // bytes/s.
            dataRate = (int) (dataRate + (26 + cfg.beam.nCells * 2 * (cfg.nTransducers + 1) + 24) * cfg.beam.sampleRate);
        }
        // The bar is updated before the zero-speed substitution below, so it uses the scale set
        // above.
        dataRateBar.set(dataRate);
        // A zero interface speed is replaced by 1000 before any division uses it as a divisor. The
        // substitute is written back into the shared device configuration.
        if (devCfg.interfaceSpeed == 0) {
            devCfg.interfaceSpeed = 1000;
        }
        // The percentage is relative to the bar's maximum of interfaceSpeed/10. For example, 23600
        // * 1000 / 460800 shows 51%.
        String text = dataRate + " bytes/s ( " + (dataRate * 1000 / devCfg.interfaceSpeed) + "%)";
        dataRateBar.writeBar(text, Colour.BLACK);

        // Time until the internal buffer fills, and time to transfer it
        int excess = dataRate - devCfg.interfaceSpeed/10;
        // The excess is negative when the data rate fits within the bar maximum. A negative
        // buftime fails the buftime > 0 test below, so no storage warning appears in that case.
        int buftime = excess == 0 ? 0 : cfg.internalBufferMemory * 1000000 / excess;
        String bufunits = " s";
        // Converts to minutes by truncation. For example, a 4-unit buffer with an excess of 10000
        // gives 4000000 / 10000 = 400 s, which shows as 6 min.
        if (buftime >= 60) {
            buftime /= 60;
            bufunits = " min";
        }
        // The transfer time is the buffer size scaled by 1000000 and divided by the bar maximum.
        // For example, 4 * 1000000 / 46080 = 86 s.
        int txtime = cfg.internalBufferMemory * 1000000 / (devCfg.interfaceSpeed/10);
        String txunits = " s";
        // At 60 s or more the value is converted to minutes with one added after the integer
        // division. So 86 s shows as 2 min, and exactly 120 s shows as 3 min.
        if (txtime >= 60) {
            txtime /= 60;
            txtime++;
            txunits = " min";
        }
        // The red storage and transfer message appears only when the bar reports state 1 and the
        // buffer time is positive; otherwise the label is emptied.
        if (dataRateBar.getState() == 1 && buftime > 0) {
            rateMessage.setText("  ~" + buftime + bufunits + " storage : ~" + txtime + txunits + " to transfer");
            rateMessage.setForeground(rateMessage.getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
        } else {
            rateMessage.setText("");
        }
        // Re-packs the label so its size fits the new text, including when the text becomes empty.
        rateMessage.pack();
    }
    
    /**
     * Bottom check configuration tab.
     */
    public class BottomCheckConfigTab extends TabbedMenuItem {

		/**
		 * Bottom check config structure.
		 */
        protected VectrinoII.tBottomCheckConfig bottomCheckConfig;

        // Controls
        /**
         * Enable bottom checking.
         */
        protected LabelledBoolean enable;
        
        /**
         * Range compensate amplitudes.
         */
        protected LabelledBoolean rangeCompensateAmp;
        
        /**
         * Sample rate.
         */
        protected LabelledReal sampleRate;
        
        /**
         * Minimum depth.
         */
        protected LabelledInt minDepth;
        
        /**
         * Maximum depth.
         */
        protected LabelledInt maxDepth;
        
        /**
         * Number of cells.
         */
        protected LabelledInt nCells;
        
        /**
         * Gain reduction.
         */
        protected LabelledInt gainReduction;
        
        /**
         * Cell size.
         */
        protected DropDownSelectionInt cellSize;
        
        /**
         * Beam check interleave.
         */
        protected LabelledInt beamInterleave;
        
        /**
         * Name of tab.
         */
        String name;
        
        /**
         * Flag for beam check or bottom check.
         */
        boolean beamCheck;

        /**
         * Check if configuration has changed.
         * @return True if changed.
         */                
        @Override
		public boolean changed() {
            // Compares the stored struct with the widgets field by field and returns at the first
            // difference. nCells is not compared because it is derived from the depth range and
            // cell size.
            if (bottomCheckConfig.enable != enable.getInt()) {
                return true;
            }
            // Gain reduction is an integer, so any difference counts as a change.
            if (bottomCheckConfig.gainReductiondB != gainReduction
                    .getValue()) {
                return true;
            }
            // Beam-check tabs never create the range compensation widget, so this test is skipped
            // for them to avoid touching a null field.
            if (!beamCheck
                    && bottomCheckConfig.rangeCompensateAmp != rangeCompensateAmp
                            .getInt()) {
                return true;
            }
            // The tolerance of 0.01 absorbs float rounding from the two-decimal display, so 2.004
            // against 2.0 is not reported as a change.
            if (Math.abs(bottomCheckConfig.sampleRate - sampleRate.getValue()) > 0.01) {
                return true;
            }
            if (bottomCheckConfig.minRange != minDepth.getValue()) {
                return true;
            }
            // Maximum depth counts as changed only when it differs by at least one cell size. With
            // cellSize 10, a stored 200 against a widget value of 205 differs by 5 and is treated
            // as unchanged.
            if (Math.abs(bottomCheckConfig.maxRange - maxDepth.getValue()) >= bottomCheckConfig.cellSize) {
                return true;
            }
            if (bottomCheckConfig.cellSize != cellSize.getValue()) {
                return true;
            }
            return false;
        }

        /**
         * Read controls into configuration.
         */
        @Override
		public void get() {
            // Beam-check tabs have no range compensation control, so the stored flag is forced to
            // zero for them.
            if (beamCheck) {
                bottomCheckConfig.rangeCompensateAmp = 0;
            } else {
                bottomCheckConfig.rangeCompensateAmp = rangeCompensateAmp
                        .getInt();
            }
            // Copies every editable widget into the struct; nCells is then recomputed from the new
            // range and cell size.
            bottomCheckConfig.sampleRate = sampleRate.getValue();
            bottomCheckConfig.gainReductiondB = gainReduction.getValue();
            bottomCheckConfig.minRange = minDepth.getValue();
            bottomCheckConfig.maxRange = maxDepth.getValue();
            bottomCheckConfig.cellSize = cellSize.getValue();
            // The cell count uses integer division. With a minimum depth of 20, a maximum of 200
            // and a cell size of 10 (the "1.0" entry), it is 10*180/10 = 180 cells.
            bottomCheckConfig.nCells = 10*(maxDepth.getValue() - minDepth
                    .getValue())/cellSize.getValue();
            bottomCheckConfig.enable = enable.getInt();
        }
        
        /**
         * Update number of cells to sample.
         */
        public void updateNCells() {
            // Unlike get(), this writes the derived count straight into the struct, so editing a
            // depth or the cell size changes the stored nCells before get() runs.
            bottomCheckConfig.nCells = 10*(maxDepth.getValue() - minDepth
                    .getValue())/cellSize.getValue();
            // Mirrors the derived count into the read-only display widget.
            nCells.setValue(bottomCheckConfig.nCells);
        }

        /**
         * Get current configuration as string.
         * @return String describing the current config.
         */        
        String getPrintString() {
            // Builds an indented text block for the summary printout; a disabled check produces a
            // single line.
            String out;
            if (bottomCheckConfig.enable == 0) {
                out = "\t" + name + " disabled\n";
            } else {
                out = "\t" + name + " enabled\n";
                // The range compensation line is printed for beam-check tabs too, where get()
                // always stores zero, so there it reads "disabled".
                if (bottomCheckConfig.rangeCompensateAmp == 0) {
                    out += "\t\tRange Compensation disabled\n";
                } else {
                    out += "\t\tRange Compensation enabled\n";
                }

                out += "\t\tGain Reduction:\t\t" + bottomCheckConfig.gainReductiondB + "dB\n";
                out += "\t\tSample Rate: \t\t" + bottomCheckConfig.sampleRate + " Hz\n";

                out += "\t\tMinimum Depth: \t" + bottomCheckConfig.minRange + " mm\n";
                out += "\t\tMaximum Depth: \t" + bottomCheckConfig.maxRange + " mm (" + bottomCheckConfig.nCells + " cells)\n";
                // getString maps the stored code back to its dropdown label, so a stored 20 prints
                // as "2.0".
                out += "\t\tCell size: \t\t\t" + cellSize.getString(bottomCheckConfig.cellSize) + " mm\n";
            }

            return out;
        }
       
        /**
         * Revert configuration.
         */
        @Override
		public void revert() {
            set();
        }

        /**
         * Set configuration controls.
         */
        @Override
		public void set() {
        	// Pushes the stored struct into the widgets. These widgets exist only after setup(),
        	// so set(), get() and changed() must not run before it.
        	enable.setValue(bottomCheckConfig.enable != 0);
            // The range compensation widget exists only for bottom-check tabs, so it is refreshed
            // only in that case.
            if (!beamCheck) {
            	rangeCompensateAmp.setValue(bottomCheckConfig.rangeCompensateAmp != 0);
            }
            sampleRate.setValue(bottomCheckConfig.sampleRate);
            gainReduction.setValue(bottomCheckConfig.gainReductiondB);
            cellSize.setValue(bottomCheckConfig.cellSize);
            nCells.setValue(bottomCheckConfig.nCells);
            minDepth.setValue(bottomCheckConfig.minRange);
            maxDepth.setValue(bottomCheckConfig.maxRange);
        }

        /**
         * Construct bottom check configuration menu.
         * @param tabMenu Tabbed menu.
         * @param par Bottom check config structure.
         * @param name Menu name.
         */        
        public BottomCheckConfigTab(TabbedMenu tabMenu,
                VectrinoII.tBottomCheckConfig par, String name) {
            // The constructor only stores the struct reference and the name; all widgets are
            // created later by setup().
            super(tabMenu, SWT.NONE);
            this.bottomCheckConfig = par;
            this.name = name;
            // Any name containing "Adaptive" or "Beam" marks a beam-check tab. The outer
            // constructor passes "Beam Check" and "Adaptive Ping Intervals", which both set the
            // flag, and "Bottom Check", which clears it.
            beamCheck = name.contains("Adaptive") || name.contains("Beam");
        }

        /**
         * Setup menu.
         */        
        public void setup() {
            // super.setup supplies the tab's composite, comp, that every widget below is created
            // in.
            super.setup(name);
            final int labelSize = 28;
            GridLayout layout = new GridLayout();
            layout.numColumns = 1;
            comp.setLayout(layout);

            // Initial widget states come from the struct; set() can refresh them later from the
            // same struct.
            enable = new LabelledBoolean(comp, "Enable: ",bottomCheckConfig.enable != 0);
            enable.setLabelSize(labelSize - 4);
            // Range compensation is offered only on the bottom-check tab.
            if (!beamCheck) {
            	rangeCompensateAmp = new LabelledBoolean(comp,"Range compensation: ",
                                        bottomCheckConfig.rangeCompensateAmp != 0);
            	rangeCompensateAmp.setLabelSize(labelSize - 4);
            }
            final int labelSize2 = 22;
            gainReduction = new LabelledInt(comp,"Gain reduction (dB): ",
            		bottomCheckConfig.gainReductiondB);
            gainReduction.setLabelSize(labelSize2);
            gainReduction.setSize(3);

            sampleRate = new LabelledReal(comp, "Sample rate (Hz): ",
                                                    bottomCheckConfig.sampleRate);
            sampleRate.setLabelSize(labelSize2);
            sampleRate.setSize(4);
            sampleRate.setNumDecimals(2);

            minDepth = new LabelledInt(comp, "Minimum depth (mm): ",
            		bottomCheckConfig.minRange);
            minDepth.setLabelSize(labelSize2);
            minDepth.setSize(5);
            // Any edit to the minimum depth recomputes the cell count at once; the maximum-depth
            // listener below does the same.
            minDepth.addExtendedModifyListener(new ExtendedModifyListener() {
                public void modifyText(ExtendedModifyEvent event) {
                    updateNCells();
                }
            });
            
            maxDepth = new LabelledInt(comp, "Maximum depth (mm): ",
            		bottomCheckConfig.maxRange);
            maxDepth.setLabelSize(labelSize2);
            maxDepth.setSize(5);
            maxDepth.addExtendedModifyListener(new ExtendedModifyListener() {
                public void modifyText(ExtendedModifyEvent event) {
                    updateNCells();
                }
            });

            // The labels and codes are paired by index. Each label is in millimetres and its code
            // is ten times larger, so "2.0" pairs with 20.
            String[] ssize = new String[4];
            int[] isize = new int[4];

            ssize[0] = "1.0";
            ssize[1] = "2.0";
            ssize[2] = "3.0";
            ssize[3] = "4.0";

            // These codes are what the struct stores as cellSize and what the cell-count formula
            // divides by.
            isize[0] = 10;
            isize[1] = 20;
            isize[2] = 30;
            isize[3] = 40;

            final int labelSize3 = 23;
            // The dropdown is preselected with the stored cellSize code.
            cellSize = new DropDownSelectionInt(comp,
                    "Cell size (mm): ", ssize, isize,
                    bottomCheckConfig.cellSize);
            cellSize.setLabelSize(labelSize3 - 1);
            // Both the default-selection event and the normal selection event recompute the cell
            // count.
            cellSize.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent event) {
                    updateNCells();
                }

                public void widgetSelected(SelectionEvent event) {
                    updateNCells();
                }
            });

            // The cell count is display-only. It is made read-only and disabled, and it is filled
            // only by updateNCells and set().
            nCells = new LabelledInt(comp, "Number of cells: ",
            		bottomCheckConfig.nCells);
            nCells.setLabelSize(labelSize3 - 1);
            nCells.setSize(5);
            // Made read-only so a user cannot type a count that contradicts the range and cell
            // size it is derived from.
            nCells.setReadOnly(true);
            nCells.enable(false);
        }

        /**
         * Set read only controls.
         * @param readOnly Whether readonly.
         */        
        public void setReadOnly(boolean readOnly) {
        	// On beam-check tabs, the sample rate and range compensation are not toggled here, and
        	// the interleave control is touched only if it has been assigned.
        	enable.setReadOnly(readOnly);
            if (beamCheck) {
            	if (beamInterleave != null) {
            		beamInterleave.setReadOnly(readOnly);
            	}
            } else {
            	// This branch runs only on bottom-check tabs, where rangeCompensateAmp has been
            	// created.
            	rangeCompensateAmp.setReadOnly(readOnly);
            	sampleRate.setReadOnly(readOnly);
            }
            // The cell size dropdown is left out and keeps its current state.
            gainReduction.setReadOnly(readOnly);
            minDepth.setReadOnly(readOnly);
            maxDepth.setReadOnly(readOnly);
        }
    }

   /**
    * Doppler instrument specific tab.
    */
    public class DopConfigTab extends TabbedMenuItem {

    	/**
    	 * Instrument configuration.
    	 */
        protected VectrinoII.tVectrinoIIConfig cfg;
        
        /**
		 * Product configuration.
		 */
        protected VectrinoII.tPdProdConf prod;
        
		/**
		 * Head configuration.
		 */
        protected VectrinoII.tPdHeadConf head;

        /**
         * Profile calibration.
         */
        protected ProfileCalibration profileCalibration;

        /**
         * Instrument data rate.
         */        
        int dataRate;

        // Controls
        /**
         * Ensemble desample parameter.
         */
        protected LabelledUInt ensemblePingPairs;

        /**
         * Sample rate calculation method.
         */
        protected DropDownSelectionInt calcSampleRate;
        
        /**
         * Ping interval calculation method.
         */
        protected DropDownSelectionInt calcPingInterval;
        
        /**
         * Raw sample separation parameter.
         */
        protected LabelledUInt rawSampleSeparation;
        
        /**
         * Number of transducers.
         */
        protected LabelledUInt nTransducers;

        /**
         * Number of frequency channels.
         */
        protected LabelledUInt nFrequencies;

        /**
         * Ping interval.
         */
        protected LabelledInt pingInterval;
        
        /**
         * Extended ping interval
         */
        protected LabelledInt dualPRFInterval;
        
        /**
         * Sample rate.
         */
        protected LabelledReal sampleRate;
        
        /**
         * Velocity range.
         */
        protected LabelledReal velocityRange;
        
        /**
         * Horizontal velocity range.
         */
        protected LabelledReal horizontalVelocityRange;
        
        /**
         * Vertical velocity range.
         */
        protected LabelledReal verticalVelocityRange;
        
        /**
         * Firmware version
         */
        protected LabelledString fwVersion;
        
        /**
         * Repo version
         */
        protected LabelledString fwRepoVersion;

        /**
         * Firmware date
         */
        protected LabelledString fwDate;

        /**
         * FPGA version
         */
        protected LabelledString picVersion;
        
        /**
         * Instrument serial
         */
        protected LabelledString insSerial;

        /**
         * Probe serial
         */
        protected LabelledString probeSerial;

        /**
         * Estimated data rate.
         */
        protected LabelledProgressBar dataRateBar;

        /**
         * Written out data info.
         */
        protected Label rateMessage;

        /**
         * Distance for enabling the techncial ADC feature.
         */
        protected LabelledReal ADCEnableDistance;
        
        /**
         * Coarse distance start
         */
        protected LabelledReal coarseSampleRange;
        
        /**
         * Full cfg
         */
        VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig fullCfg;

        /**
         * Check if the configuration has changed.
         * @return True if changed.
         */        
        @Override
		public boolean changed() {
            // Compares the stored configuration with the widgets and returns at the first
            // difference. The coarse sample start is not checked because it is display-only.
            if (cfg.rawSampleSeparation != rawSampleSeparation.getValue()) { 
                return true; 
            }
            if (cfg.ensemblePingPairs != ensemblePingPairs.getValue()) {
                return true;
            }
            // Redundant controls
            if (cfg.nTransducers != nTransducers.getValue()) {
                return true;
            }
            // The transducer and frequency counts are read-only widgets, yet they still take part
            // in the comparison and in get().
            if (cfg.nFrequencies != nFrequencies.getValue()) {
                return true;
            }
            if (cfg.extendedPingInterval != dualPRFInterval.getValue()) {
                return true;
            }
            if (cfg.pingInterval != pingInterval.getValue()) {
                return true;
            }
            if (cfg.calcSampleRate != calcSampleRate.getValue()) {
                return true;
            }
            if (cfg.calcPingInterval != calcPingInterval.getValue()) {
                return true;
            }
            // Sample rate differences of 0.1 Hz or less are ignored.
            if (Math.abs(cfg.sampleRate - sampleRate.getValue()) > 0.1) {
                return true;
            }
            // The widget shows m/s while the config holds the value times 1000, so 1.5 m/s matches
            // a stored 1500.
            if (Math.abs(cfg.velocityRange - velocityRange.getValue()*1000.0f) > 0.001) {
                return true;
            }
            // ADC enable distance is stored in tenths of the displayed millimetres. The same
            // truncating conversion is used in get(), so 12.3 mm becomes 123 in both places.
            if (cfg.ADCEnableDistance != (int) (ADCEnableDistance.getValue() * 10)) {
                return true;
            }
            return false;
        }

        /**
         * Read controls into configuration.
         */
        @Override
		public void get() {
            // Writes every editable field back into the shared config, then refreshes the rate
            // estimate and the enabled state of the ping fields.
            cfg.ADCEnableDistance = (int) (ADCEnableDistance.getValue() * 10);
            // The narrow fields are cast to short, so a value above 32767 wraps on the cast.
            cfg.ensemblePingPairs = (short) ensemblePingPairs.getValue();
            // Redundant controls
            cfg.nTransducers = (short) nTransducers.getValue();
            cfg.nFrequencies = (short) nFrequencies.getValue();
            cfg.extendedPingInterval = dualPRFInterval.getValue();
            cfg.pingInterval = pingInterval.getValue();
            cfg.calcSampleRate = (short) calcSampleRate.getValue();
            cfg.calcPingInterval = (short) calcPingInterval.getValue();
            cfg.sampleRate = sampleRate.getValue();
            // The cast truncates, so 2.5 m/s is stored as 2500.
            cfg.velocityRange = (int) (1000.0f * velocityRange.getValue());
            cfg.rawSampleSeparation = (int) rawSampleSeparation.getValue();
            // The estimate is recomputed only after cfg has been updated, because updateRate reads
            // the same shared struct through devCfg.
            updateRate(dataRateBar, rateMessage);
            setupVelocity();
        }
        
        /**
         * Revert configuration.
         */
        @Override
		public void revert() {
            set();
        }

        /**
         * Set configuration controls.
         */
        @Override
		public void set() {
        	// Converts stored units back to the displayed ones: 123 shows as 12.3 mm and a
        	// velocity range of 1500 shows as 1.5 m/s.
        	ADCEnableDistance.setValue(cfg.ADCEnableDistance/10.0);
        	rawSampleSeparation.setValue(cfg.rawSampleSeparation);
            ensemblePingPairs.setValue(cfg.ensemblePingPairs);
            // Redundant controls
            nTransducers.setValue(cfg.nTransducers);
            nFrequencies.setValue(cfg.nFrequencies);
            dualPRFInterval.setValue(cfg.extendedPingInterval);
            pingInterval.setValue(cfg.pingInterval);
            calcSampleRate.setValue(cfg.calcSampleRate);
            calcPingInterval.setValue(cfg.calcPingInterval);
            sampleRate.setValue(cfg.sampleRate);
            // This conversion replaces the raw, unscaled value the velocity widget was built with
            // in setup().
            velocityRange.setValue(cfg.velocityRange/1000.0);
            horizontalVelocityRange.setValue(cfg.horizontalVelocityRange/1000.0);
            verticalVelocityRange.setValue(cfg.verticalVelocityRange/1000.0);
            fwDate.setValue(prod.cFWdate);
            fwVersion.setValue(new String(prod.cFWversion));
            fwRepoVersion.setValue(new String(prod.cFWRepoVersion));
            insSerial.setValue(prod.acSerialNo);
            // The coarse start is shown only for ping algorithm 7, which the dropdown labels
            // "Vectrino I".
            coarseSampleRange.setVisible(cfg.calcPingInterval == 7);
            coarseSampleRange.setValue(cfg.coarseCellStart/10.0);
            // Ends by refreshing the rate display and the enabled states so they agree with the
            // values just loaded.
            updateRate(dataRateBar, rateMessage);
            setupRate();
            setupVelocity();
        }

        /**
		 * Setup the rate box
		 */
        private void setupRate() {
            // If we're synchronized, we can't meaningfully calc our rate...
            if (cfg.syncType == 2) {
                // Sync type 2, which the basic tab's sync dropdown labels "Measure on SYNC",
                // disables every rate control because the rate is then not chosen here.
                ensemblePingPairs.enable(false);
                sampleRate.enable(false);
                calcSampleRate.enable(false);
            } else {
                calcSampleRate.enable(true);
                // Code 1 is "Maximize Rate", code 2 is "Independent", and any other code,
                // including 0 "Maximize Averaging", takes the last branch.
                int val = calcSampleRate.getValue();
                if (val == 1) { //If we're trying to maximize sampling rate...
                    ensemblePingPairs.enable(true); //We need to be able to desample
                    sampleRate.enable(false);
                }else if (val == 2) { //If we're fully independent...
                	ensemblePingPairs.enable(true); //Enable desample...
                	sampleRate.enable(true); //Enable burst rate as well
                } else { //If we're trying to maximize ensemble averaging
                    ensemblePingPairs.enable(false); //...there is no desample
                    sampleRate.enable(true);
                }
            }
        }

        /**
		 * Setup the velocity box
		 */
        private void setupVelocity() {
        	
            //Only the manual ping algorithm lets us choose our ping interval:
            if (calcPingInterval.getValue() != 0) {
                // Any algorithm other than 0 ("Manual") computes the ping interval itself, so the
                // interval fields are locked and the velocity range becomes the input; "Manual"
                // reverses both.
                pingInterval.enable(false);
                velocityRange.enable(true);
                dualPRFInterval.enable(false);
            } else {
                pingInterval.enable(true);
                velocityRange.enable(false);
                dualPRFInterval.enable(true);
            }
        }

        /**
		 * Construct Doppler config menu.
		 * @param tabMenu Tabbed menu.
		 * @param par Instrument config.
		 */
        public DopConfigTab(TabbedMenu tabMenu,
                VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig par) {
            // Only references are stored here; widgets are built by setup().
            super(tabMenu, SWT.NONE);
            tabMenu.setSelection(0);
            // These are references into the device config, not copies, so get() writes into the
            // same struct that updateRate and the basic tab read.
            cfg = par.cfg;
            prod = par.prodConf;
            head = par.headConf;
            profileCalibration = par.profileCalibration;
            fullCfg = par;
        }

        /**
         * Setup menu.
         */                
        public void setup() {
            // The tab uses a two-column grid; the ping, sample rate and instrument information
            // groups flow through it in creation order.
            super.setup("Advanced Doppler");

            final int labelSize = 23;

            GridLayout layout = new GridLayout();
            layout.numColumns = 2;
            layout.makeColumnsEqualWidth = false;
            comp.setLayout(layout);

            // The ping group holds the velocity range, derived ranges, interval fields, algorithm
            // choice and coarse start.
            Group pGroup = new Group(comp, SWT.SHADOW_ETCHED_OUT);
            layout = new GridLayout();
            layout.numColumns = 1;
            pGroup.setLayout(layout);
            
            Composite pintcomp = new Composite(pGroup, SWT.NONE);
            GridLayout pintl = new GridLayout();
            pintl.numColumns = 1;
            pintcomp.setLayout(pintl);

            // This widget starts with the raw stored value; the set() call at the end of setup()
            // replaces it with the value divided by 1000.
            velocityRange = new LabelledReal(pintcomp, "Velocity Range (m/s): ", cfg.velocityRange);
            velocityRange.setLabelSize(labelSize);
            velocityRange.setSize(4);
            
            // The vertical and horizontal ranges are disabled read-outs, filled only from the
            // config.
            verticalVelocityRange = new LabelledReal(pintcomp, "Vertical Range (m/s): ", cfg.verticalVelocityRange/1000.0);
            verticalVelocityRange.setLabelSize(labelSize);
            verticalVelocityRange.setSize(5);
            verticalVelocityRange.enable(false);
            
            horizontalVelocityRange = new LabelledReal(pintcomp, "Horizontal Range (m/s): ", cfg.horizontalVelocityRange/1000.0);
            horizontalVelocityRange.setLabelSize(labelSize);
            horizontalVelocityRange.setSize(5);
            horizontalVelocityRange.enable(false);

            pingInterval = new LabelledInt(pintcomp, "Ping Interval (us): ", cfg.pingInterval);
            pingInterval.setLabelSize(labelSize);
            pingInterval.setSize(4);

            dualPRFInterval = new LabelledInt(pintcomp, "Extended Range Interval (us): ", cfg.extendedPingInterval);
            dualPRFInterval.setLabelSize(labelSize);
            dualPRFInterval.setSize(4);
            
            // Labels and codes are paired by index; the codes jump from 3 to 7 for the "Vectrino
            // I" entry.
            String[] svals = new String[5]; 
        	svals[0] = "Manual"; 
        	svals[1] = "Minimum Ping"; 
        	svals[2] = "Match Ambiguity"; 
        	svals[3] = "Adaptive"; 
        	svals[4] = "Vectrino I";        	
        	// These codes are what cfg.calcPingInterval stores and what setupVelocity and set()
        	// test against.
        	int[] vals = new int[5];
        	vals[0] = 0; 
        	vals[1] = 1; 
        	vals[2] = 2; 
        	vals[3] = 3; 
        	vals[4] = 7;        	
      
            // The dropdown is preselected with the stored algorithm code.
            calcPingInterval = new DropDownSelectionInt(pintcomp, "Ping algorithm:", svals, vals, cfg.calcPingInterval);
            calcPingInterval.setLabelSize(labelSize);
            
            // Applies the same enabling rules as setupVelocity once at construction; the listener
            // below keeps them in step afterwards.
            if (calcPingInterval.getValue() != 0) {
                pingInterval.enable(false);
                velocityRange.enable(true);
                dualPRFInterval.enable(false);
            } else {
                pingInterval.enable(true);
                velocityRange.enable(false);
                dualPRFInterval.enable(true);
            }

            // Changing the algorithm only toggles which fields can be edited; nothing is written
            // to the config until get().
            calcPingInterval.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent event) {
                    setupVelocity();
                }

                public void widgetSelected(SelectionEvent event) {
                    setupVelocity();
                }
            });
  
            // The coarse sample start is display-only; its visibility follows algorithm 7 both
            // here and in set().
            coarseSampleRange = new LabelledReal(pintcomp, "Coarse Sample Start (mm)", cfg.coarseCellStart/10.0);
            // This uses the stored algorithm, not the dropdown, so the field does not appear or
            // disappear while the user is choosing.
            coarseSampleRange.setVisible(cfg.calcPingInterval == 7);
            coarseSampleRange.setReadOnly(true);
            coarseSampleRange.setSize(5);
          
        	// -- Sample Rate Group
            Group sampcomp = new Group(comp, SWT.NONE);
            GridLayout sampl = new GridLayout();
            sampl.numColumns = 1;
            sampcomp.setLayout(sampl);
            
        	// Drop down
        	svals = new String[3];
        	// Labels and codes are paired by index and match the cases in setupRate.
        	svals[0] = "Maximize Averaging";
        	svals[1] = "Maximize Rate";
        	svals[2] = "Independent";
        	vals = new int[3];
        	vals[0] = 0;
        	vals[1] = 1;
        	vals[2] = 2;
        	
            // Any change of the calculation mode re-runs setupRate to enable or disable the
            // desample and rate fields.
            calcSampleRate = new DropDownSelectionInt(sampcomp, "Sample Rate Calculation: ", svals, vals, cfg.calcSampleRate);
            calcSampleRate.packLabel();
            calcSampleRate.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent event) {
                    setupRate();
                }

                public void widgetSelected(SelectionEvent event) {
                    setupRate();
                }
            });
            // --
            
            Composite psComp = new Composite(sampcomp, SWT.NONE);
            GridLayout psGrid = new GridLayout();
            psGrid.numColumns = 1;
            psComp.setLayout(psGrid);

            final int labelSize2 = 25;

            // The sample rate is shown with two decimals, matching the tolerance used in
            // changed().
            sampleRate = new LabelledReal(psComp,
                    "Sample Rate (Hz): ", cfg.sampleRate);
            sampleRate.setLabelSize(labelSize2);
            sampleRate.setSize(4);
            sampleRate.setNumDecimals(2);

            rawSampleSeparation = new LabelledUInt(psComp,
                    "Raw sample separation (us):", cfg.rawSampleSeparation);
            rawSampleSeparation.setLabelSize(labelSize2);
            rawSampleSeparation.setSize(5);
            
            // The stored tenths are divided by 10 for display, and get() converts them back.
            ADCEnableDistance = new LabelledReal(psComp,
                    "ADC Enable Distance (mm):", cfg.ADCEnableDistance/10.0);
            ADCEnableDistance.setLabelSize(labelSize2);
            ADCEnableDistance.setSize(5);
                       
            // The ping-pair count is enabled or disabled by setupRate according to the calculation
            // mode.
            ensemblePingPairs = new LabelledUInt(psComp,
                    "Ensemble Ping Pairs: ", cfg.ensemblePingPairs);
            ensemblePingPairs.setLabelSize(labelSize2);
            ensemblePingPairs.setSize(4);
            
            Composite rateComp = new Composite(sampcomp, SWT.NONE);
            GridLayout rateGrid = new GridLayout();
            rateGrid.numColumns = 1;
            rateComp.setLayout(rateGrid);

            // The bar is scaled the same way updateRate scales it, so the first estimate draws
            // correctly.
            dataRateBar = new LabelledProgressBar(rateComp, "Transfer Rate:");
            dataRateBar.setMaximum(fullCfg.interfaceSpeed/10);
            dataRateBar.setMinimum(0);
            dataRateBar.setRedline((int) (fullCfg.interfaceSpeed/10 * 0.95));

            // updateRate fills this label with the storage and transfer warning, or clears it.
            rateMessage = new Label(rateComp, SWT.NONE);


            // -- Instrument info
        	Group insGroup;
            // The instrument information group has zero spacing so its read-only fields sit
            // compactly.
            insGroup = new Group(comp, SWT.SHADOW_ETCHED_OUT);
            layout = new GridLayout();
            layout.numColumns = 1;
            layout.horizontalSpacing = 0;
            layout.verticalSpacing = 0;
            
            insGroup.setLayout(layout);

            final int labelSize3 = 20;
            
            Composite c1 = new Composite(insGroup, SWT.NONE);
            layout = new GridLayout();
            layout.numColumns = 3;
            layout.makeColumnsEqualWidth = false;
            layout.verticalSpacing = 0;
            layout.horizontalSpacing = 0;
            c1.setLayout(layout);

            final int labelSize1 = 13;
            final int labelSize4 = 15;
            // The transducer and frequency counts cannot be edited here but are still written by
            // get().
            nTransducers = new LabelledUInt(c1, "Transducers: ", cfg.nTransducers);
            nTransducers.setLabelSize(labelSize1);
            nTransducers.setReadOnly(true);
            nFrequencies = new LabelledUInt(c1, "Frequencies: ", cfg.nFrequencies);
            nFrequencies.setLabelSize(labelSize4-2);
            nFrequencies.setReadOnly(true);
            // The FPGA version is formatted once at setup and is not refreshed by set().
            picVersion = new LabelledString(c1, "FPGA version:");
            String ver = Integer.toString(prod.hPICversion);
            // Values above 0x7fff are shown as 0x10000 minus the value with an "M" suffix, so
            // 0xFFFE shows as "2M".
            if (prod.hPICversion > 0x7fff) { 
                ver = Integer.toString(0x10000 - prod.hPICversion)+"M";
            }
            picVersion.setValue(ver);
            picVersion.setReadOnly(true);
            picVersion.setLabelSize(labelSize1);
            

            Composite c3 = new Composite(insGroup, SWT.NONE);
            layout = new GridLayout();
            layout.numColumns = 2;
            c3.setLayout(layout);
            insSerial = new LabelledString(c3, "Serial Number:");
            insSerial.setValue(prod.acSerialNo);
            insSerial.setReadOnly(true);
            insSerial.setLabelSize(labelSize1);
            probeSerial = new LabelledString(c3, "Probe:");
            probeSerial.setValue(head.acSerialNo);
            probeSerial.setLabelSize(labelSize4-3);
            probeSerial.setReadOnly(true);
            
            Composite c4 = new Composite(insGroup, SWT.NONE);
            layout = new GridLayout();
            layout.numColumns = 2;
            layout.makeColumnsEqualWidth = false;
            layout.verticalSpacing = 0;
            layout.horizontalSpacing = 0;
            c4.setLayout(layout);

            fwVersion = new LabelledString(c4, "FW type:");
            // Firmware strings are filled here and refreshed again in set().
            fwVersion.setValue(prod.cFWversion);
            fwVersion.setReadOnly(true);
            fwVersion.setLabelSize(labelSize1-2);
            fwRepoVersion = new LabelledString(c4, "FW version:");
            fwRepoVersion.setValue(prod.cFWRepoVersion);
            fwRepoVersion.setReadOnly(true);
            fwRepoVersion.setLabelSize(labelSize4-3);
            
            Composite c2 = new Composite(insGroup, SWT.NONE);
            layout = new GridLayout();
            layout.numColumns = 1;
            c2.setLayout(layout);
            fwDate = new LabelledString(c2, "FW date:");
            fwDate.setValue(prod.cFWdate);
            fwDate.setReadOnly(true);
            fwDate.setLabelSize(6);
        
            // Attaches the probe maintenance pop-up menu to this tab's composite.
            setupPopUpMenu(comp,folder,fullCfg);

            set();
            // set() runs before pack() so the layout is sized to the final widget contents.
            comp.pack();
        }

        /**
         * Set read only controls.
         * @param readOnly Whether readonly.
         */                
        public void setReadOnly(boolean readOnly) {
            // Only these four controls are toggled; the other editable fields keep their current
            // state.
            ensemblePingPairs.setReadOnly(readOnly);
            pingInterval.setReadOnly(readOnly);
            sampleRate.setReadOnly(readOnly);
            velocityRange.setReadOnly(readOnly);
        }
    }

    /**
     * Get profile calibration from instrument and write to disk.
     * @param folder Tab folder.
     * @param cfg Instrument config.
     */
    void getProfileCalibration(TabFolder folder,
            VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig cfg) {

        // Opens a save dialog filtered to *.pcal; cancelling returns null and ends the action.
        FileDialog dlg = new FileDialog(folder.getShell(), SWT.SAVE);
        String[] exts = new String[1];
        exts[0] = "*.pcal";
        dlg.setFilterExtensions(exts);
        String fname = dlg.open();
        if (fname == null) {
            return;
        }
        File f = new File(fname);
        // Overwriting needs confirmation. The old file is then deleted because a RandomAccessFile
        // opened in "rw" mode keeps any existing bytes beyond what is written.
        if (f.exists()) {
            int res = UIWidgets.getResponse(
                    "File already exists.  Overwrite?", Display.getCurrent()
                            .getActiveShell());
            if (res != SWT.OK) {
                return;
            }
            // The deletion result is not checked; a failure would surface later when the file is
            // opened.
            f.delete();
        }
        // A null message means there is no instrument link. The calibration already held in memory
        // is saved instead, and nothing happens if there is none.
        if (VectrinoIIMenu.this.message == null) {
            // if no message interface and we have config available then use that
            if (cfg.profileCalibration != null) {
                RandomAccessFile file;
                try {
                    file = new RandomAccessFile(fname, "rw");
                    // The inner finally closes the file even when write throws; the outer catches
                    // then report the failure.
                    try {
                        cfg.profileCalibration.write(file);
                    } finally {
                        file.close();
                    }
                    UIWidgets.displayMessage(fname + " successfully written",
                            SWT.ICON_INFORMATION | SWT.OK);
                } catch (FileNotFoundException e) {
                    UIWidgets.displayError("Could not open " + fname);
                } catch (IOException e) {
                    UIWidgets.displayError("Could not write to " + fname);
                }
            }
        } else {
            // otherwise get it directly from instrument and write to disk
            VectrinoIIMenu.this.message.take();
            // The message is cleared, sub-command 2 is set, and command 24 is sent. The reply
            // holds one structure followed by the matrices, read in that order from the same
            // stream.
            VectrinoIIMenu.this.message.clear();
            VectrinoIIMenu.this.message.setSubCommand(2);
            try {
                VectrinoIIMenu.this.message.send(24);
                // read single structure and read matrix data
                cfg.profileCalibration.read(VectrinoIIMenu.this.message.getInputStream());
                // Reading into cfg.profileCalibration replaces the copy held in memory with the
                // instrument's data before the file is written.
                cfg.profileCalibration.readMatrices(VectrinoIIMenu.this.message.getInputStream());
                // The file is written only after both reads succeed, so a failed exchange leaves
                // no new file behind.
                RandomAccessFile file = new RandomAccessFile(fname, "rw");
                cfg.profileCalibration.write(file);
                file.close();
                UIWidgets.displayMessage(fname + " successfully written",
                        SWT.ICON_INFORMATION | SWT.OK);
            } catch (FileNotFoundException e) {
                UIWidgets.displayError("Could not open " + fname);
            } catch (IOException e) {
                UIWidgets.displayError("Could not write to " + fname);
            } catch (SRRMessage.MessageException e) {
                UIWidgets.displayError("Calibration profile read failed: "
                        + e.getMessage());
            }
            // give() follows the catch blocks, so every caught failure still reaches it.
            VectrinoIIMenu.this.message.give();
        }
    }

    /**
     * Read profile calibration from disk and send to instrument.
     * @param folder Tab folder.
     * @param cfg Instrument config.
     */
    void setProfileCalibration(TabFolder folder,
            VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig cfg) {

        // Uploading needs an instrument link, so without one the action returns before any dialog
        // opens.
        if (VectrinoIIMenu.this.message == null) {
            return;
        }
        FileDialog dlg = new FileDialog(folder.getShell(), SWT.OPEN);
        String[] exts = new String[1];
        exts[0] = "*.pcal";
        dlg.setFilterExtensions(exts);
        String fname = dlg.open();
        if (fname == null) {
            return;
        }
        File f = new File(fname);
        if (!f.exists()) {
            UIWidgets.displayError(fname + " doesn't exist.");
            return;
        }
        // take() comes before the file is read, so the whole load-and-send runs inside one
        // take()/give() bracket.
        VectrinoIIMenu.this.message.take();
        try {
            // The file is opened in "rw" mode even though it is only read here.
            RandomAccessFile file = new RandomAccessFile(fname, "rw");
            try {
                // Loading replaces cfg.profileCalibration in memory even if the send below fails.
                cfg.profileCalibration.read(file);
                cfg.profileCalibration.readMatrices(file);
            } finally {
                file.close();
            }
            // The message is cleared after the file is read and before the payload is written to
            // its output stream.
            VectrinoIIMenu.this.message.clear();
            DataOutputStream dout = VectrinoIIMenu.this.message.getOutputStream();
            // The calibration just loaded from disk is serialised as the outgoing payload.
            cfg.profileCalibration.write(dout);

            // Sub-command 1 with command 24 carries the upload; the success message appears only
            // if send returns without a MessageException.
            VectrinoIIMenu.this.message.setSubCommand(1);
            try {
                VectrinoIIMenu.this.message.send(24);
                UIWidgets.displayMessage("Calibration profile from " + fname
                        + " successfully updated in probe",
                        SWT.ICON_INFORMATION | SWT.OK);

            } catch (SRRMessage.MessageException e) {
                UIWidgets.displayError("Calibration profile from " + fname
                        + " failed: " + e.getMessage());
            }
        } catch (FileNotFoundException e) {
            UIWidgets.displayError("Could not open " + fname);

        } catch (IOException e) {
            // An IOException without a message gets a generic text; otherwise its message is shown
            // after the file name.
            if (e.getMessage() == null) {
                UIWidgets.displayError("Could not read from " + fname);
            } else {
                UIWidgets.displayError("Error reading from  " + fname + ": "
                        + e.getMessage());
            }
        }
        // Runs after every caught failure as well as after success.
        VectrinoIIMenu.this.message.give();
    }

    /**
     * Read head config from disk and send to instrument.
     * @param folder Tab folder.
     * @param cfg Instrument config.
     */
    void setHeadConfig(TabFolder folder,
            VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig cfg) {

        // Uploading a head configuration needs an instrument link; without one the action returns
        // at once.
        if (VectrinoIIMenu.this.message == null) {
            return;
        }

        FileDialog dlg = new FileDialog(folder.getShell(), SWT.OPEN);
        String[] exts = new String[1];
        exts[0] = "*.phd";
        dlg.setFilterExtensions(exts);
        String fname = dlg.open();
        if (fname == null) {
            return;
        }
        File f = new File(fname);
        if (!f.exists()) {
            UIWidgets.displayError(fname + " doesn't exist.");
            return;
        }
        // The message is cleared right after take(), before the *.phd file is parsed.
        VectrinoIIMenu.this.message.take();
        VectrinoIIMenu.this.message.clear();
        try {
            RandomAccessFile file = new RandomAccessFile(fname, "rw");
            try {
                // The file contents replace cfg.headConf in memory even if the send fails later.
                cfg.headConf.read(file);
            } finally {
                file.close();
            }
            DataOutputStream dout = VectrinoIIMenu.this.message.getOutputStream();
            // The head configuration just loaded is serialised into the outgoing payload.
            cfg.headConf.write(dout);

            // Sub-command 3 with command 24 carries the head configuration upload.
            VectrinoIIMenu.this.message.setSubCommand(3);
            try {
                VectrinoIIMenu.this.message.send(24);
                UIWidgets.displayMessage("Head configuration from " + fname
                        + " successfully updated in probe",
                        SWT.ICON_INFORMATION | SWT.OK);

            } catch (SRRMessage.MessageException e) {
                UIWidgets.displayError("Head configuration from " + fname
                        + " failed: " + e.getMessage());
            }
        } catch (FileNotFoundException e) {
            UIWidgets.displayError("Could not open " + fname);

        } catch (IOException e) {
            UIWidgets.displayError("Could not read from " + fname);
        }
        // The message is cleared again before give(), so no payload or reply is left for the next
        // user of the message object.
        VectrinoIIMenu.this.message.clear();
        VectrinoIIMenu.this.message.give();
    }

    /**
     * Get head config from instrument and write to disk.
     * @param folder Tab folder.
     * @param cfg Instrument config.
     */
    void getHeadConfig(TabFolder folder,
            VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig cfg) {
        // Opens a save dialog filtered to *.phd; cancelling ends the action.
        FileDialog dlg = new FileDialog(folder.getShell(), SWT.SAVE);
        String[] exts = new String[1];
        exts[0] = "*.phd";
        dlg.setFilterExtensions(exts);
        String fname = dlg.open();
        if (fname == null) {
            return;
        }
        File f = new File(fname);
        if (f.exists()) {
            int res = UIWidgets.getResponse(
                    "File already exists.  Overwrite?", Display.getCurrent()
                            .getActiveShell());
            if (res != SWT.OK) {
                return;
            }
            // The old file is removed so the "rw" file below holds only the newly written bytes.
            f.delete();
        }
        // Without a link, the head configuration held in memory is written instead of one fetched
        // from the probe.
        if (VectrinoIIMenu.this.message == null) {
            RandomAccessFile file;
            try {
                file = new RandomAccessFile(fname, "rw");
                cfg.headConf.write(file);
                file.close();
                UIWidgets.displayMessage(fname + " successfully written",
                        SWT.ICON_INFORMATION | SWT.OK);
            } catch (FileNotFoundException e) {
                UIWidgets.displayError("Could not open " + fname);
            } catch (IOException e) {
                UIWidgets.displayError("Could not write to " + fname);
            }
        } else {
            // With a link, the message is taken and cleared before the request is built.
            VectrinoIIMenu.this.message.take();
            VectrinoIIMenu.this.message.clear();
            // Sub-command 4 with command 24 requests the head configuration; the reply replaces
            // cfg.headConf before it is saved.
            VectrinoIIMenu.this.message.setSubCommand(4);
            try {
                VectrinoIIMenu.this.message.send(24);

                // The reply is parsed before the file is opened, so a read failure leaves no new
                // file.
                cfg.headConf.read(VectrinoIIMenu.this.message.getInputStream());
                RandomAccessFile file = new RandomAccessFile(fname, "rw");
                cfg.headConf.write(file);
                file.close();
                UIWidgets.displayMessage(fname + " successfully written",
                        SWT.ICON_INFORMATION | SWT.OK);
            } catch (FileNotFoundException e) {
                UIWidgets.displayError("Could not open " + fname);
            } catch (IOException e) {
                UIWidgets.displayError("Could not write to " + fname);
            } catch (SRRMessage.MessageException e) {
                UIWidgets.displayError("Head configuration read failed: "
                        + e.getMessage());
            }
            // Cleared before give() so no reply data remains for later exchanges.
            VectrinoIIMenu.this.message.clear();
            VectrinoIIMenu.this.message.give();
        }
    }

    /**
     * Read product config from disk and send to instrument.
     * @param folder Tab folder.
     * @param cfg Instrument config.
     */
    void setProdConfig(TabFolder folder,
            VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig cfg) {

        // Uploading a board configuration needs an instrument link; the file type is *.ppd.
        if (VectrinoIIMenu.this.message == null) {
            return;
        }
        FileDialog dlg = new FileDialog(folder.getShell(), SWT.OPEN);
        String[] exts = new String[1];
        exts[0] = "*.ppd";
        dlg.setFilterExtensions(exts);
        String fname = dlg.open();
        if (fname == null) {
            return;
        }
        File f = new File(fname);
        if (!f.exists()) {
            UIWidgets.displayError(fname + " doesn't exist.");
            return;
        }
        VectrinoIIMenu.this.message.take();
        VectrinoIIMenu.this.message.clear();
        try {
            RandomAccessFile file = new RandomAccessFile(fname, "rw");
            try {
                // The file contents replace cfg.prodConf in memory even if the send fails later.
                cfg.prodConf.read(file);
            } finally {
                file.close();
            }
            DataOutputStream dout = VectrinoIIMenu.this.message.getOutputStream();
            cfg.prodConf.write(dout);

            // Sub-command 5 with command 24 carries the board configuration upload.
            VectrinoIIMenu.this.message.setSubCommand(5);
            try {
                VectrinoIIMenu.this.message.send(24);
                UIWidgets.displayMessage("Product configuration from " + fname
                        + " successfully updated in probe",
                        SWT.ICON_INFORMATION | SWT.OK);

            } catch (SRRMessage.MessageException e) {
                UIWidgets.displayError("Product configuration from " + fname
                        + " failed: " + e.getMessage());
            }
        } catch (FileNotFoundException e) {
            UIWidgets.displayError("Could not open ");

        } catch (IOException e) {
            UIWidgets.displayError("Could not read from " + fname);
        }
        // Cleared before give() so no payload remains.
        VectrinoIIMenu.this.message.clear();
        VectrinoIIMenu.this.message.give();
    }

    /**
     * Get product config from instrument and write to disk.
     * @param folder Tab folder.
     * @param cfg Instrument config.
     */
    void getProdConfig(TabFolder folder,
            VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig cfg) {
        // Opens a save dialog filtered to *.ppd; cancelling ends the action.
        FileDialog dlg = new FileDialog(folder.getShell(), SWT.SAVE);
        String[] exts = new String[1];
        exts[0] = "*.ppd";
        dlg.setFilterExtensions(exts);
        String fname = dlg.open();
        if (fname == null) {
            return;
        }
        File f = new File(fname);
        if (f.exists()) {
            int res = UIWidgets.getResponse(
                    "File already exists.  Overwrite?", Display.getCurrent()
                            .getActiveShell());
            if (res != SWT.OK) {
                return;
            }
            f.delete();
        }
        // Without a link, the board configuration held in memory is written to disk.
        if (VectrinoIIMenu.this.message == null) {
            // no message interface, so write the stored config
            try {
                // The file is created afresh because any existing file was deleted after
                // confirmation.
                RandomAccessFile file = new RandomAccessFile(fname, "rw");
                cfg.prodConf.write(file);
                file.close();
                UIWidgets.displayMessage(fname + " successfully written",
                        SWT.ICON_INFORMATION | SWT.OK);
            } catch (FileNotFoundException e) {
                UIWidgets.displayError("Could not open " + fname + " for writing");
            } catch (IOException e) {
                UIWidgets.displayError("Could not write to " + fname);
            }
        } else {
            // With a link, the message is taken and cleared before the request is built.
            VectrinoIIMenu.this.message.take();
            VectrinoIIMenu.this.message.clear();
            // Sub-command 6 with command 24 requests the board configuration; setLicense uses the
            // same request to refresh it.
            VectrinoIIMenu.this.message.setSubCommand(6);
            try {
                VectrinoIIMenu.this.message.send(24);
                // The reply replaces cfg.prodConf, so the firmware fields shown on the tabs can
                // change after this action.
                cfg.prodConf.read(VectrinoIIMenu.this.message.getInputStream());
                RandomAccessFile file = new RandomAccessFile(fname, "rw");
                cfg.prodConf.write(file);
                file.close();
                UIWidgets.displayMessage(fname + " successfully written",
                        SWT.ICON_INFORMATION | SWT.OK);
            } catch (SRRMessage.MessageException e) {
                UIWidgets.displayError("Product configuration read failed: "
                        + e.getMessage());
            } catch (FileNotFoundException e) {
                UIWidgets.displayError("Could not open " + fname + " for writing");
            } catch (IOException e) {
                UIWidgets.displayError("Could not write to " + fname);
            }
            VectrinoIIMenu.this.message.clear();
            VectrinoIIMenu.this.message.give();
        }
    }

    /**
     * Get system log from instrument and write to disk.
     * @param folder Tab folder.
     * @param cfg Instrument config.
     */
    void getSyslog(TabFolder folder,
            VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig cfg) {

        // Reading the system log needs an instrument link.
        if (VectrinoIIMenu.this.message == null) {
            return;
        }

        FileDialog dlg = new FileDialog(folder.getShell(), SWT.SAVE);
        String[] exts = new String[1];
        exts[0] = "*.log";
        dlg.setFilterExtensions(exts);
        String fname = dlg.open();
        if (fname == null) {
            return;
        }
        File f = new File(fname);
        if (f.exists()) {
            int res = UIWidgets.getResponse(
                    "File already exists.  Overwrite?", Display.getCurrent()
                            .getActiveShell());
            if (res != SWT.OK) {
                return;
            }
            f.delete();
        }
        // The message is taken and cleared only after the file name has been confirmed, so a
        // cancelled dialog does not touch the message.
        VectrinoIIMenu.this.message.take();
        VectrinoIIMenu.this.message.clear();

        // Sub-command 7 with command 24 requests the log.
        VectrinoIIMenu.this.message.setSubCommand(7);
        try {
            VectrinoIIMenu.this.message.send(24);
            // The buffer is sized from the reported reply length.
            byte[] log = new byte[(int) VectrinoIIMenu.this.message.getRxLength()];
            // A single read call fills the buffer from the reply stream, and the buffer is written
            // to disk as is.
            VectrinoIIMenu.this.message.getInputStream().read(log);
            RandomAccessFile file = new RandomAccessFile(fname, "rw");
            file.write(log);
            file.close();
            UIWidgets.displayMessage(fname + " successfully written",
                    SWT.ICON_INFORMATION | SWT.OK);
        } catch (SRRMessage.MessageException e) {
            UIWidgets.displayError("System log read failed: " + e.getMessage());
        } catch (FileNotFoundException e) {
            UIWidgets.displayError("Could not open " + fname
                    + " for writing");
        } catch (IOException e) {
            UIWidgets.displayError("Could not write to " + fname);
        }
        // The message is cleared and released before the viewer is launched.
        VectrinoIIMenu.this.message.clear();
        VectrinoIIMenu.this.message.give();
        // After the message is released, WordPad is started from a fixed Windows path with the
        // file name quoted. This runs whatever the outcome above.
        Runtime run = Runtime.getRuntime();
        String command = "\\Program Files\\Windows NT\\Accessories\\wordpad.exe \""
                + fname + "\"";
        try {
            // If the program cannot be started, the IOException is caught and nothing is shown.
            run.exec(command);
        } catch (IOException e) {
        }
    }

    /**
     * Set license for instrument.
     * @param folder Tab folder.
     * @param cfg Instrument config.
     */
    void setLicense(TabFolder folder,
            VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig cfg) {

        // Updating a license needs an instrument link.
        if (VectrinoIIMenu.this.message == null) {
            return;
        }

        // Becomes true only after every exchange below has completed; it decides whether the
        // settings are applied and the menu closed.
        boolean success = false;

        // block() waits for the dialog to close; a cancel returns before the message is taken.
        UIWidgets.ReadStringMenu stringRead = new UIWidgets.ReadStringMenu("",
                "License: ", "VectrinoII License Update");
        stringRead.open();
        stringRead.block();
        if (stringRead.wasCancelled()) {
            return;
        }
        String license = stringRead.getValue();

        // From here until give(), the license exchange and the three follow-up reads run inside
        // one take()/give() bracket.
        VectrinoIIMenu.this.message.take();
        VectrinoIIMenu.this.message.clear();

        try {
            DataOutputStream dout = VectrinoIIMenu.this.message.getOutputStream();
            // TypeIO encodes the license string into the outgoing payload.
            TypeIO t = new TypeIO();

            // The sub-command is set before the payload is written; both are used by the send
            // below.
            VectrinoIIMenu.this.message.setSubCommand(8);

            t.writeString(license, dout);

            try {
                // The reply to the license upload is read as the device's capability record.
                VectrinoIIMenu.this.message.send(24);

                // The new capabilities replace those in the device config, which later decide
                // which tabs and options are built.
                cfg.capabilities.read(VectrinoIIMenu.this.message
                        .getInputStream());

                // Command 21 is then sent and its reply read into the shared instrument config.
                VectrinoIIMenu.this.message.send(21);
                VectrinoIIMenu.this.insCfg.read(VectrinoIIMenu.this.message
                        .getInputStream());
                
                // Command 2 follows, and its reply is also read into insCfg, after the reply to
                // command 21.
                VectrinoIIMenu.this.message.send(2);
                VectrinoIIMenu.this.insCfg.read(VectrinoIIMenu.this.message
                        .getInputStream());
                
                // The board configuration is re-read with sub-command 6 so the success message
                // shows the freshly read firmware version.
                VectrinoIIMenu.this.message.setSubCommand(6);
                VectrinoIIMenu.this.message.send(24);
                cfg.prodConf.read(VectrinoIIMenu.this.message.getInputStream());

                // The message is shown over the menu's shell.
                UIWidgets.displayMessage("License string " + license
                        + " accepted by instrument\nVersion: "
                        + cfg.prodConf.cFWversion,
                        VectrinoIIMenu.this.menu.getShell(),
                        SWT.ICON_INFORMATION | SWT.OK);
                // Reached only when all four exchanges succeed; any MessageException skips it.
                success = true;
            } catch (SRRMessage.MessageException e) {
                UIWidgets.displayError("License string " + license + " failed: "
                        + e.getMessage(), VectrinoIIMenu.this.menu.getShell());
            }
        } catch (IOException e) {
            UIWidgets.displayError(e.getMessage());
        }
        // Cleared and released before the apply step, so processApply and close run without
        // holding the message.
        VectrinoIIMenu.this.message.clear();
        VectrinoIIMenu.this.message.give();
        // On success, the new settings are applied and this menu is closed.
        if (success) {
            VectrinoIIMenu.this.menu.processApply();
            VectrinoIIMenu.this.close();
        }
    }

    /**
     * Get license string from instrument and display it.
     * @param folder Tab folder.
     * @param cfg Instrument config.
     */
    void getLicense(TabFolder folder,
            VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig cfg) {

        // Reading the license needs an instrument link.
        if (VectrinoIIMenu.this.message == null) {
            return;
        }

        // TypeIO decodes the string reply.
        TypeIO t = new TypeIO();
        VectrinoIIMenu.this.message.take();
        VectrinoIIMenu.this.message.clear();

        try {
            VectrinoIIMenu.this.message.setSubCommand(9);

            try {
                // Sub-command 9 with command 24 requests the license string.
                VectrinoIIMenu.this.message.send(24);
                String license;
                // The model name appended comes from the capability record held in memory, not
                // from this reply.
                license = t.readString(VectrinoIIMenu.this.message
                        .getInputStream());
                // print model
                license = license + " : " + cfg.capabilities.name;
                // Shows the license text followed by the capability name, separated by " : ".
                UIWidgets.displayMessage("Licensed variant: " + license,
                        SWT.ICON_INFORMATION | SWT.OK);
            } catch (SRRMessage.MessageException e) {
                UIWidgets.displayError("License string read failed: "
                        + e.getMessage());
            }
        } catch (IOException e) {
            UIWidgets.displayError(e.getMessage());
        }
        VectrinoIIMenu.this.message.clear();
        VectrinoIIMenu.this.message.give();
    }

    /**
     * Set data acknowledgement rate.
     * @param folder Tab folder.
     * @param cfg Instrument config.
     */
    void setDataAcks(TabFolder folder, 
            VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig cfg) {

        // Changing data pacing needs an instrument link.
        if (VectrinoIIMenu.this.message == null) {
            return;
        }

        // The message is taken and cleared here; getDataAcks below also takes and gives it.
        VectrinoIIMenu.this.message.take();
        VectrinoIIMenu.this.message.clear();

        try {
            DataOutputStream dout = VectrinoIIMenu.this.message.getOutputStream();
            TypeIO t = new TypeIO();

            try {
                // The current value is read first so the prompt starts at the instrument's
                // setting. If that read fails, getDataAcks has already reported it, and this
                // method clears, releases and returns.
                if (!getDataAcks(folder, cfg)) {
                        VectrinoIIMenu.this.message.clear();
                        VectrinoIIMenu.this.message.give();
                        return;
                }
                	
                // The prompt offers 0 to 10, starting from the value just read; 0 disables pacing.
                UIWidgets.ReadIntMenu intRead = new UIWidgets.ReadIntMenu(
                        "Data pacing value (0 to disable): ", "Data Pacing",
                        cfg.dataAcks, 0, 10);
                intRead.open();
                intRead.block();

                // Nothing is sent when the prompt is cancelled.
                if (!intRead.wasCancelled()) {
                    int value = intRead.getValue();
                    cfg.dataAcks = (short) value;
                    // The new value is stored in the device config and sent as one signed byte.
                    t.writeInt8_t((byte) cfg.dataAcks, dout);

                    String msg;
                    // Sub-command 10 with command 24 sends the new pacing value.
                    VectrinoIIMenu.this.message.setSubCommand(10);
                    VectrinoIIMenu.this.message.send(24);
                    // The value is read back, so the message reports what the instrument now holds
                    // rather than what was typed.
                    getDataAcks(folder,cfg);
                    // Any value above zero gets the longer message with the driver latency note.
                    if (cfg.dataAcks > 0) {
                        msg = "Data pacing set to " + cfg.dataAcks
                                + "\n (Ensure Serial-USB Driver has latency timer set to 5 msec or less)";
                    } else {
                        msg = "Data pacing disabled";
                    }

                    UIWidgets.displayMessage(msg,
                            VectrinoIIMenu.this.menu.getShell(), SWT.ICON_INFORMATION | SWT.OK);
                }
            } catch (SRRMessage.MessageException e) {
                UIWidgets.displayError("Data pacing update failed: "
                        + e.getMessage(), VectrinoIIMenu.this.menu.getShell());
            }
        } catch (IOException e) {
            UIWidgets.displayError(e.getMessage());
        }
        // Reached after success, cancel and every caught failure.
        VectrinoIIMenu.this.message.clear();
        VectrinoIIMenu.this.message.give();
    }
    
    /**
     * Get data acknowledgement rate.
     * @param folder Tab folder.
     * @param cfg Instrument config.
     * @return True if the rate was read.
     */    
    boolean getDataAcks(TabFolder folder, 
            VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig cfg) {
        // Returns false at once when there is no link; callers treat false as "nothing read".
        if (VectrinoIIMenu.this.message == null) return false;
        TypeIO t = new TypeIO();
    	// Calls setSubCommand with 11 and sends command 24.
    	VectrinoIIMenu.this.message.take();
    	VectrinoIIMenu.this.message.clear();

    	try { 
	        VectrinoIIMenu.this.message.setSubCommand(11);
	        try {
	            VectrinoIIMenu.this.message.send(24);
	            // The reply is one signed byte, stored directly in cfg.dataAcks.
	            cfg.dataAcks = t.readInt8_t(VectrinoIIMenu.this.message.getInputStream());
	        } catch (SRRMessage.MessageException e) {
	            // The failure paths call give() without clearing the message and then return
	            // false.
	            UIWidgets.displayError("Dack pacing read failed: "+e.getMessage());
	            VectrinoIIMenu.this.message.give();
	            return false;
	        }
        } catch (IOException e) { 
            UIWidgets.displayError(e.getMessage());
            VectrinoIIMenu.this.message.give();
            return false;
        }
        // On success the message is cleared before give().
        VectrinoIIMenu.this.message.clear();
        VectrinoIIMenu.this.message.give();
        return true;
    }

    /**
	 * Setup a pop-up menu for configuration menu readbacks.
	 * @param comp Parent composite.
	 * @param folder Tab folder.
	 * @param cfg Instrument config.
	 */	
	private void setupPopUpMenu(Composite comp, final TabFolder folder, 
			final VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig cfg) {
		
        // The pop-up menu belongs to the composite's shell and is attached to the composite, so it
        // opens on a right click within that tab.
        Menu probeMenu = new Menu(comp.getShell(), SWT.POP_UP);
        // Each tab that calls this method gets its own menu instance.
        comp.setMenu(probeMenu);

        // Every item below calls its action from both the default-selection and the normal
        // selection event, using the folder and config captured as final parameters.
        MenuItem licenseMenu = new MenuItem(probeMenu,SWT.PUSH);
        licenseMenu.setText("Update license");
        licenseMenu.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent event) {
                setLicense(folder,cfg);
            }
            public void widgetSelected(SelectionEvent event) {
                setLicense(folder,cfg);
            }
        });

        MenuItem getLicenseMenu = new MenuItem(probeMenu,SWT.PUSH);
        getLicenseMenu.setText("Get current license");
        getLicenseMenu.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent event) {
                getLicense(folder,cfg);
            }
            public void widgetSelected(SelectionEvent event) {
                getLicense(folder,cfg);
            }
        });

        // Saving actions are offered in every mode.
        MenuItem writeHeadConfig = new MenuItem(probeMenu, SWT.PUSH);
        writeHeadConfig.setText("Save probe head configuration to disk");
        writeHeadConfig.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent event) {
            	getHeadConfig(folder,cfg);
            }
            public void widgetSelected(SelectionEvent event) {
            	getHeadConfig(folder,cfg);
            }
        });
        
        // Basic mode hides the actions that write to the instrument: head configuration, profile
        // calibration, board configuration and data pacing.
        if (!basicMode) {
	        MenuItem readHeadConfig = new MenuItem(probeMenu,SWT.PUSH);
	        readHeadConfig.setText("Set probe head configuration");
	        readHeadConfig.addSelectionListener(new SelectionListener() {
	            public void widgetDefaultSelected(SelectionEvent event) {
	            	setHeadConfig(folder,cfg);
	            }
	            public void widgetSelected(SelectionEvent event) {
	            	setHeadConfig(folder,cfg);
	            }
	        });
        }
        
        // The calibration save item is available in every mode and works offline from the copy
        // held in memory.
        MenuItem writeProfileCalibration = new MenuItem(probeMenu, SWT.PUSH);
        writeProfileCalibration.setText("Save probe profile calibration to disk");
        writeProfileCalibration.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent event) {
            	getProfileCalibration(folder,cfg);
            }
            public void widgetSelected(SelectionEvent event) {
            	getProfileCalibration(folder,cfg);
            }
        });

        if (!basicMode) {
	        MenuItem readProfileCalibration = new MenuItem(probeMenu,SWT.PUSH);
	        readProfileCalibration.setText("Set probe profile calibration");
	        readProfileCalibration.addSelectionListener(new SelectionListener() {
	            public void widgetDefaultSelected(SelectionEvent event) {
	            	setProfileCalibration(folder,cfg);
	            }
	            public void widgetSelected(SelectionEvent event) {
	            	setProfileCalibration(folder,cfg);
	            }
	        });
        }
        
        MenuItem writeProdConfig = new MenuItem(probeMenu, SWT.PUSH);
        writeProdConfig.setText("Save board configuration to disk");
        writeProdConfig.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent event) {
            	getProdConfig(folder,cfg);
            }
            public void widgetSelected(SelectionEvent event) {
            	getProdConfig(folder,cfg);
            }
        });
        
        if (!basicMode) {
	        MenuItem readProdConfig = new MenuItem(probeMenu,SWT.PUSH);
	        readProdConfig.setText("Set board configuration");
	        readProdConfig.addSelectionListener(new SelectionListener() {
	            public void widgetDefaultSelected(SelectionEvent event) {
	            	setProdConfig(folder,cfg);
	            }
	            public void widgetSelected(SelectionEvent event) {
	            	setProdConfig(folder,cfg);
	            }
	        });
        }
        
        // The system log item is present in every mode but does nothing without a link.
        MenuItem readSyslog = new MenuItem(probeMenu,SWT.PUSH);
        readSyslog.setText("Get system log");
        readSyslog.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent event) {
            	getSyslog(folder,cfg);
            }
            public void widgetSelected(SelectionEvent event) {
            	getSyslog(folder,cfg);
            }
        });
        
        // Data pacing is an advanced-only action.
        if (!basicMode) {
	        MenuItem dataAcks = new MenuItem(probeMenu,SWT.PUSH);
	        dataAcks.setText("Data pacing");
	        dataAcks.addSelectionListener(new SelectionListener() {        
	            public void widgetDefaultSelected(SelectionEvent event) {
	            	setDataAcks(folder,cfg);
	            }
	            public void widgetSelected(SelectionEvent event) {
	            	setDataAcks(folder,cfg);
	            }
	        });
        }
    }

    /**
     * Basic instrument configuration menu.
     */        
    public class BasicDopConfigTab extends TabbedMenuItem {

        /**
		 * Instrument config.
		 */
        protected VectrinoII.tVectrinoIIConfig cfg;
        
        /**
         * Product config
         */
        protected VectrinoII.tPdProdConf prod;
        
        /**
		 * Head config
		 */
        protected VectrinoII.tPdHeadConf head;

        /**
         * Data rate.
         */        
        int dataRate;
        
        // dropdown controls
        /**
         * Coordinate system.
         */
        protected DropDownSelectionInt coordSystem;
        
        /**
         * Calculate speed of sound.
         */
        protected LabelledBoolean calcSpeedOfSound;
        
        /**
         * Cell size.
         */
        protected DropDownSelectionInt cellSize;
        
        /**
         * Sync type.
         */        
        protected DropDownSelectionInt syncType;
        
        /**
         * Velocity range.
         */
        protected LabelledSpinner velocityRange;
        
        /**
         * Adaptive beam check rate.
         */
        protected DropDownSelectionInt adaptiveRate;
        
        /**
         * Ping interval selection.
         */
        protected DropDownSelectionInt pingSelection;
        
        /**
         * Enable extended velocity range.
         */
        protected LabelledBoolean extendedRangeEnabled;
        
        /**
         * Speed of sound.
         */
        protected LabelledReal speedOfSound;
        
        /**
         * Pulse length.
         */
        protected DropDownSelectionInt pulseLength;
        
        /**
         * Sample rate.
         */
        protected LabelledReal sampleRate;
        
        /**
         * Number of cells.
         */
        protected LabelledInt nCells;
        
        /**
         * Range to cell start.
         */
        protected LabelledReal cellStart;
        
        /**
         * Range to last cell.
         */
        protected LabelledReal cellEnd;
        
        /**
         * Salinity setting.
         */
        protected LabelledReal salinity;
    
        /**
         * Horizontal velocity range estimate.
         */
        protected LabelledReal horizontalVelocityRange;
        
        /**
         * Vertical velocity range estimate.
         */
        protected LabelledReal verticalVelocityRange;

        /**
         * Data rate bar widget.
         */
        protected LabelledProgressBar dataRateBar;
        
        /**
         * Data rate message widget.
         */
        protected Label rateMessage;

        /**
         * Calibrated range readout.
         */
        protected LabelledString calibratedRange;
        
        /**
         * Amplitude display select.
         */
        protected LabelledBoolean displayAmplitudesdB;
        
        /**
         * Power level setting.
         */
        protected DropDownSelectionInt powerLevel;
 
        /**
         * Firmware version
         */
        protected LabelledString fwVersion;
        
        /**
         * Repo version
         */
        protected LabelledString fwRepoVersion;
        
        /**
         * Firmware date
         */
        protected LabelledString fwDate;
        
        /**
         * Hardware version
         */
        protected LabelledString picVersion;
        
        /**
         * Instrument serial
         */
        protected LabelledString insSerial;
        
        /**
         * Probe serial
         */
        protected LabelledString probeSerial;
        
        /**
         * Probe check flag
         */
        protected LabelledBoolean probeCheck;
        
        /**
         * Full cfg
         */        
        VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig fullCfg;
        
        /**
         * Check if configuration has changed.
         * @return True if changed.
         */                
        @Override
		public boolean changed() {
            // Compares the stored configuration with the basic widgets and returns at the first
            // difference.
            if (cfg.beam.probeCheck != probeCheck.getInt()) {
                return true;
            }
            if (cfg.powerLevel != powerLevel.getValue()) {
                return true;
            }
            if (cfg.coordSystem != coordSystem.getValue()) {
                return true;
            }
            if (cfg.calcSpeedOfSound != calcSpeedOfSound.getInt()) {
                return true;
            }
            // The adaptive rate is checked only when its widget exists, probe check is off and the
            // stored algorithm is 3 (adaptive).
            if (adaptiveRate != null && cfg.beam.probeCheck == 0) {
            	if (cfg.calcPingInterval == 3) {
                    // The dropdown code divided by 10000 times the stored rate gives a ratio, and
                    // only a ratio outside 0.1 to 10 counts as a change. A code of 166 against a
                    // stored 1 Hz gives 0.0166, which is reported; a code of 10000 against 1 Hz
                    // gives 1.0, which is not.
                    float val = adaptiveRate.getValue()/(10000.0f*cfg.beam.sampleRate);
                    if (val > 10.0f || val < 0.1) return true;
            	}
            }
 
            // The ping algorithm is compared exactly.
            if (pingSelection.getValue() != cfg.calcPingInterval) {
                return true;
            }
            
            if (cfg.cellSize != cellSize.getValue()) {
                return true;
            }
            if (cfg.syncType != syncType.getValue()) {
                return true;
            }
            // Speed of sound is compared exactly, with no tolerance.
            if (cfg.speedOfSound != speedOfSound.getValue()) {
                return true;
            }
            // Pulse length differences of 0.1 or less are ignored.
            if (Math.abs(cfg.pulseLength[0] - pulseLength.getValue()) > 0.1) {
                return true;
            }

            if (Math.abs(cfg.sampleRate - sampleRate.getValue()) > 0.1) {
                return true;
            }
            
            // The stored last-cell range is rebuilt from start, count and size. A start of 400
            // with 20 cells of size 10 gives (400 + 190) / 10 = 59.0 mm.
            if (nCells != null && cellEnd != null && ((cfg.cellStart + (cfg.nCells - 1)*cfg.cellSize)/10.0f) != cellEnd.getValue()) {
                return true;
            }
            // The stored start is in tenths of the displayed millimetres.
            if (cellStart != null && cfg.cellStart != 10.0f * cellStart.getValue()) {
                return true;
            }
            
            // Salinity is stored in tenths of the displayed ppt.
            if (cfg.salinity != 10.0f * salinity.getValue()) {
                return true;
            }
            
            // The velocity range is stored as m/s times 1000, with a tolerance of 0.1.
            if (Math.abs(cfg.velocityRange - 1000.0*velocityRange.getValue()) > 0.1) {
                return true;
            }

            return false;
        }

        /**
         * Read controls into configuration.
         */
        @Override
		public void get() {

        	// The probe-check flag is read first because the beam settings chosen below depend on
        	// it.
        	cfg.rawSampleSeparation = 0;
        	cfg.beam.probeCheck = probeCheck.getInt();
            // The advanced tab is read first, so basic values then override the shared fields.
            // rawSampleSeparation, just set by the advanced tab, is zeroed again below.
            if (cfgMenu != null) cfgMenu.get();
            
            // Basic mode always overrides the calculation mode chosen on the advanced tab.
            cfg.calcSampleRate = 0; // Basic mode always uses Maximize Averaging

            // The ping algorithm comes from the basic dropdown, overriding the advanced tab's
            // choice.
            cfg.calcPingInterval = (short) pingSelection.getValue();
            
            //Basic functionality doesn't include raw samples yet.
            cfg.rawSampleSeparation=0;
            
        	// Probe check uses fixed beam settings, giving 10*(200-20)/10 = 180 cells at 1 Hz;
        	// beam.enable is left as stored in this branch.
        	if (probeCheck.getValue()) {
                cfg.beam.cellSize = 10;
                cfg.beam.minRange = 20;
                cfg.beam.maxRange = 200;
                cfg.beam.sampleRate = 1;
                cfg.beam.gainReductiondB = 0;
        	} else if (cfg.calcPingInterval == 3) {
                // The adaptive algorithm enables the beam check with a fixed geometry, giving
                // 10*970/40 = 242 cells by integer division.
                cfg.beam.enable = 1;
                //Adaptive ping defaults
                cfg.beam.cellSize = 40;
                cfg.beam.minRange = 30;
                cfg.beam.maxRange = 1000;
                cfg.beam.gainReductiondB = 0;
                // grab the value from the dropdown selection
                
                if (adaptiveRate != null) {
                    // The rate comes from the dropdown code divided by 10000: 166 gives 0.0166 Hz,
                    // and "Once" (code 0) gives 0.
                    cfg.beam.sampleRate = (float)(adaptiveRate.getValue()/(10000.0));
                }
            	} else {
        		// Any other algorithm turns the beam check off while keeping its stored geometry.
        		cfg.beam.enable = 0;
        	}
            // A zero cell size is replaced by 10 before it is used as a divisor.
            if (cfg.beam.cellSize == 0) cfg.beam.cellSize = 10;
            // The beam cell count is derived the same way BottomCheckConfigTab derives it.
            cfg.beam.nCells = (10*(cfg.beam.maxRange - cfg.beam.minRange)/cfg.beam.cellSize);
            
            // The dropdown codes fit in short, so these casts keep their values.
            cfg.powerLevel = (short) powerLevel.getValue();
         
            cfg.coordSystem = (short) coordSystem.getValue();
            
            cfg.calcSpeedOfSound = calcSpeedOfSound.getInt();

            cfg.cellSize = (short) cellSize.getValue();
            
            cfg.syncType = (short) syncType.getValue();

            cfg.speedOfSound = speedOfSound.getValue();

            // Only the first pulse length entry is edited here.
            cfg.pulseLength[0] = pulseLength.getValue();
            
            cfg.sampleRate = sampleRate.getValue();
            
            // keep the cell range ordered
            if (cellEnd != null && cellStart != null && cellEnd.getValue() < cellStart.getValue()) {
                // An end range below the start range swaps both widgets, so 60 and 40 become 40
                // and 60 before the count is derived.
                double temp = cellStart.getValue();
                cellStart.setValue(cellEnd.getValue());
                cellEnd.setValue(temp);
            }

            // The start is stored in tenths of the displayed millimetres. Without a start widget,
            // the device's minimum range is used instead.
            if (cellStart != null) {
            	cfg.cellStart = (int) (10 * cellStart.getValue());
            } else {            
                // The stored minimum range is used as is, with no scaling.
                cfg.cellStart = fullCfg.capabilities.minRange;
            }

            if (cellEnd != null && cellStart != null) {
                // The cell count includes both ends, and 0.001 absorbs float error. From 40.0 to
                // 59.0 mm with size 10, 10*19/10 = 19.0, and adding one gives 20 cells.
                cfg.nCells = (int)(10*(cellEnd.getValue()-cellStart.getValue())/cellSize.getValue() + 0.001) + 1; 
            } else {            
                cfg.nCells = 1;
            }
         
            // The cast truncates, so 35.05 ppt becomes 350.
            cfg.salinity = (int) (10.0f * salinity.getValue());
            
            cfg.velocityRange = (int) (1000.0 * velocityRange.getValue());
            

            // Axis orientation is fixed at 1 here and again in setup().
            fullCfg.axisOrientation = 1;
            fullCfg.dBAmplitudes = displayAmplitudesdB.getValue();
            
            insSerial.setValue(prod.acSerialNo);
            probeSerial.setValue(head.acSerialNo);
            fwVersion.setValue(prod.cFWversion);
            fwRepoVersion.setValue(prod.cFWRepoVersion);
            // A date string longer than 12 characters is cut to its first 11; one of exactly 12 is
            // shown whole.
            if (prod.cFWdate.length() > 12) {
                fwDate.setValue(prod.cFWdate.substring(0,11));
            } else {
                fwDate.setValue(prod.cFWdate);
            }
            
            // Uses the same "M" formatting as setup, so 0xFFFE shows as "2M".
            String ver = Integer.toString(prod.hPICversion);
            if (prod.hPICversion > 0x7fff) {
                ver = Integer.toString(0x10000 - prod.hPICversion)+"M";
            }
            picVersion.setValue(ver);
            
            // Integer division by 10 turns a stored 305 into 30 in the calibrated range text.
            if (calibratedRange != null) {
                calibratedRange.setValue((cfg.minCalibratedRange/10)+" - "+(cfg.maxCalibratedRange/10));
            }
            // The estimate uses the values just written, since updateRate reads the same shared
            // struct.
            updateRate(dataRateBar, rateMessage);
            setupSpeedOfSound();
            
            // On a device without bottom-check capability, the bottom check is disabled and marked
            // unsupported whatever was stored.
            if (fullCfg.capabilities.bottomCheck == 0) {
                cfg.bottom.enable = 0;
                cfg.bottom.supported = 0;
            }
        }

      
        /**
         * Revert configuration.
         */
        @Override
		public void revert() {
            set();
            // Restores both the basic and the advanced widgets from the stored config.
            if (cfgMenu != null) {
                cfgMenu.set();
            }
        }

        /**
         * Update number of cells to sample.
         */
        public void updateNCells() {
            // Only the displayed count changes here; cfg.nCells is written in get(). Without the
            // range widgets, the stored count is forced to 1.
            if (nCells != null && cellEnd != null && cellStart != null) {
                int ncells = (int)(10*(cellEnd.getValue()-cellStart.getValue())/cellSize.getValue() + 0.001) + 1; 
                nCells.setValue(ncells);
            } else {            
                cfg.nCells = 1;
            }
        }

		/**
		 * Snaps a stored adaptive rate to one of the preset codes, choosing the largest preset
		 * whose threshold it exceeds. For example, 0.02 Hz selects 166 ("1/min"), and a rate of
		 * 0.0001 or less is zeroed in the config without changing the dropdown.
		 */
		private void setAdaptiveRate() {
        	// Clip selection to range of regular options
            if (adaptiveRate != null && cfg.beam.probeCheck == 0) {
                // Thresholds are tested from fastest to slowest, so each rate falls into exactly
                // one band.
                if (cfg.beam.sampleRate > 0.5) {
                    adaptiveRate.setValue(10000.0);
                } else if (cfg.beam.sampleRate > 0.05) {
                    adaptiveRate.setValue(1000.0);
                } else if (cfg.beam.sampleRate > 0.01) {
                    adaptiveRate.setValue(166.0);
                } else if (cfg.beam.sampleRate > 0.001) {
                    adaptiveRate.setValue(16.0);
                } else if (cfg.beam.sampleRate > 0.0001) {
                    adaptiveRate.setValue(2.0);
                } else {
                    // The zeroed rate matches the "Once" entry, whose code is 0.
                    cfg.beam.sampleRate = 0;
                }


            }
        }
        /**
         * Set configuration controls.
         */        
        @Override
		public void set() {
        	// Fills the basic widgets from the stored config, converting stored units back to
        	// display units.
        	probeCheck.setValue(cfg.beam.probeCheck != 0);
            powerLevel.setValue(cfg.powerLevel);
            coordSystem.setValue(cfg.coordSystem);
            calcSpeedOfSound.setValue(cfg.calcSpeedOfSound != 0);
            cellSize.setValue(cfg.cellSize);
            syncType.setValue(cfg.syncType);
            speedOfSound.setValue(cfg.speedOfSound);
            pulseLength.setValue(cfg.pulseLength[0]);
            sampleRate.setValue(cfg.sampleRate);
            // Snaps the adaptive dropdown to a preset matching the stored beam rate.
            setAdaptiveRate();
            // The extended-velocity flag exists only for devices offered that read-out, so it is
            // null-guarded.
            if (extendedRangeEnabled != null) {
                extendedRangeEnabled.setValue(cfg.extendedPingInterval != 0);
            }
            // The last-cell range is derived from the stored start, count and size, in the same
            // way as in changed().
            if (nCells != null && cellEnd != null) {
            	nCells.setValue(cfg.nCells);
                cellEnd.setValue(((cfg.cellStart+ (cfg.nCells - 1)*cfg.cellSize))/10.0);
            } else {            
                // In the single-cell layout the stored count is forced to 1.
                cfg.nCells = 1;
            }
            if (cellStart != null) {
                cellStart.setValue(cfg.cellStart/10.0);
            }            
            // Salinity is stored in tenths and the velocity ranges in thousandths of the displayed
            // values.
            salinity.setValue(cfg.salinity/10.0);
            velocityRange.setValue(cfg.velocityRange/1000.0);
            horizontalVelocityRange.setValue(cfg.horizontalVelocityRange/1000.0);
            verticalVelocityRange.setValue(cfg.verticalVelocityRange/1000.0);
            displayAmplitudesdB.setValue(fullCfg.dBAmplitudes);
            fwRepoVersion.setValue(prod.cFWRepoVersion);
            // The rate and speed-of-sound states are refreshed before the advanced tab is updated.
            updateRate(dataRateBar, rateMessage);
            setupSpeedOfSound();
            // Keeps the advanced tab in step whenever the basic tab is reloaded.
            if (cfgMenu != null) {
                cfgMenu.set();
            }
        }
            
        /**
         * Construct Doppler config menu.
         * @param tabMenu Tabbed menu.
         * @param par Instrument config.
         */ 
        public BasicDopConfigTab(TabbedMenu tabMenu,
                VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig par) {
            // Only references are stored here; the outer constructor passes devCfg, so fullCfg is
            // the same object the outer methods use.
            super(tabMenu, SWT.NONE);
            // Widgets are built later by setup().
            tabMenu.setSelection(0);
            cfg = par.cfg;
            prod = par.prodConf;
            head = par.headConf;
            fullCfg = par;
        }

        /**
         * Get current configuration as string.
         * @return String describing the current config.
         */                
        public String getPrintString() {
            // The header combines the instrument name and type read from the stored instrument
            // config.
            String out = mfdop.getName() + " (" + mfdop.getTypeName() + ")"
                    + " Configuration \n";
            // The underline is 1.25 times the header length, so a 40-character header gets 50
            // dashes; the loop runs up to the buffer's initial capacity.
            StringBuffer lineBuffer = new StringBuffer((int) (out.length() * 1.25));
            // Appending stays within the initial capacity, so the capacity does not grow during
            // the loop.
            for (int i = 0; i < lineBuffer.capacity(); i++) {
                lineBuffer.append('-');
            }
            out += lineBuffer.toString() + "\n";
            // The velocity range is printed as stored, while the vertical and horizontal ranges
            // below are divided by 1000.
            out += "\tVelocity Range:\t\t" + cfg.velocityRange + "\n";
            out += "\tVertical Range:\t\t" + cfg.verticalVelocityRange /1000.0+ " m/s\n";
            out += "\tHorizontal Range:\t\t " + cfg.horizontalVelocityRange /1000.0+ " m/s\n";
            out += "\n";
            out += "\tSampling rate: \t\t\t" + cfg.sampleRate + " Hz\n";
            out += "\n";
            out += "\tRange to First Cell: \t" + cfg.cellStart/10.0 + " mm\n";
            out += "\tRange to Last Cell: \t" + ((cfg.cellStart + (cfg.nCells - 1)*cfg.cellSize)/10.0)+" mm ("+cfg.nCells+" cells)\n";
            out += "\tCell Size: \t\t\t\t" + cfg.cellSize/10.0 + " mm\n";
            out += "\tTx Pulse Length:\t\t" + cfg.pulseLength[0]/10.0 + " mm\n";
            out += "\tPower Level: \t\t\t" + powerLevel.getString(cfg.powerLevel) + "\n";
            out += "\n";
            if (cfg.calcSpeedOfSound != 0) {
                out += "\tMeasured speed of sound\n";
                out += "\t\tSalinity:\t\t\t " + cfg.salinity / 10.0 + " ppt\n";
                out += "\t\tSpeed of sound:\t" + cfg.speedOfSound + " m/s\n";

            } else {
                out += ("\tFixed speed of sound: \t" + cfg.speedOfSound + " m/s\n");
            }
            // The wording depends on the beamCheck capability: 3, 2 and 1 each give their own
            // line, and any other value prints no adaptive line.
            if (devCfg.capabilities.beamCheck == 3) {
                if (cfg.beam.enable == 0) {
                    out += "\tAdaptive ping interval selection disabled\n";
                } else {
                    out += "\tAdaptive ping interval selection enabled\n";
                }
            } else if (devCfg.capabilities.beamCheck == 2) {
                if (cfg.beam.enable == 0) {
                    out += "\tStatic adaptive ping interval selection disabled\n";
                } else {
                    out += "\tStatic adaptive ping interval selection enabled\n";
                }
            } else if (devCfg.capabilities.beamCheck == 1) {
                if (cfg.beam.enable == 0) {
                    out += "\tDynamic adaptive ping interval selection disabled\n";
                } else {
                    out += "\tDynamic adaptive ping interval selection enabled\n";
                }
            }
                        
            // The adaptive sampling rate is printed only when beamCheck is 1, and it has no line
            // break of its own.
            if (devCfg.capabilities.beamCheck==1) {
                out += "\tAdaptive sampling rate: " + (cfg.beam.sampleRate) + " Hz";
            }
            out += "\n";
            
            
            // Dropdown getString turns the stored codes back into their labels for the printout.
            out += "\tCo-ordinates:    \t\t" + coordSystem.getString(cfg.coordSystem) + "\n";
            out += "\tSynchronization: \t\t " + syncType.getString(cfg.syncType) + "\n";
            // The amplitude unit comes from the device config flag that get() copies from the dB
            // checkbox.
            if (fullCfg.dBAmplitudes) {
                out += "\tAmplitudes:\t\t\tdB\n";
            } else {
                out += "\tAmplitudes:\t\t\tPercent\n";
            }
            
            out += "\n";
            return out;
        }

        /**
         * Setup speed of sound selection.
         */
        private void setupSpeedOfSound() {
            // This reads the stored flag, not the checkbox, so callers update cfg.calcSpeedOfSound
            // first, as the checkbox listener does.
            if (cfg.calcSpeedOfSound == 0){
                salinity.enable(false);
                speedOfSound.enable(true);
            } else {
                salinity.enable(true);
                speedOfSound.enable(false);
            }
        }

        /**
         * Setup menu.
         */
        public void setup() {
            // Builds the basic tab. Later widgets depend on capability fields of the device
            // config, so the controls offered differ by device.
            super.setup("Doppler");
            final int labelSize = 20;

            // The RowLayout places the two column composites, comp1 and comp2, side by side.
            RowLayout rlayout = new RowLayout();
            comp.setLayout(rlayout);
            
            // A capability name of "Unlimited" unlocks the multi-cell, range and adaptive options
            // regardless of the other capability values.
            boolean unlimited = fullCfg.capabilities.name.equals("Unlimited");
            
            // The first column holds the sample rate, velocity and profile groups.
            Composite comp1 = new Composite(comp, SWT.NONE);
            GridLayout layout1 = new GridLayout();
            layout1.numColumns = 1;
            comp1.setLayout(layout1);
            
        	// first thing is the sample rate box, so it is always visible.
	        Group sampcomp = new Group(comp1, SWT.NONE);
	        GridLayout sampl = new GridLayout();
	        sampl.numColumns = 2;
	        sampl.verticalSpacing = 0;
	        sampl.marginHeight = 0;
	        sampcomp.setLayout(sampl);
        	
	        // The sample rate is capped at the device's maximum sampling rate.
	        sampleRate = new LabelledReal(sampcomp,
	                "Sampling rate (Hz): ", cfg.sampleRate);
	        sampleRate.setLabelSize(labelSize);
	        sampleRate.setSize(4);
	        sampleRate.setNumDecimals(2);
	        // The cap comes from the capability record, so a license update that changes
	        // capabilities changes the cap the next time the tab is built.
	        sampleRate.setMax(fullCfg.capabilities.maxSamplingRate);

        	// DataRate box
            Composite rateComp = new Composite(sampcomp, SWT.NONE);
            GridLayout rateGrid = new GridLayout();
            rateGrid.verticalSpacing = 2;
            rateGrid.numColumns = 1;
            rateComp.setLayout(rateGrid);
            
	            // The bar is scaled exactly as updateRate scales it.
	            dataRateBar = new LabelledProgressBar(rateComp,"Data rate:");
	            dataRateBar.setMaximum(fullCfg.interfaceSpeed/10);
	            dataRateBar.setMinimum(0);
	            dataRateBar.setRedline((int) (fullCfg.interfaceSpeed/10 * 0.95));
	            rateMessage = new Label(rateComp, SWT.NONE);

            // Second thing is the velocity controls
            Group velGroup = new Group(comp1, SWT.SHADOW_ETCHED_OUT);
            GridLayout layout = new GridLayout();
            layout.numColumns = 2;
            layout.verticalSpacing = 0;
            velGroup.setLayout(layout);
                
            final int labelSize2 = 22;
            // The spinner runs from 0.1 to the device's maximum velocity in steps of 0.1 with one
            // decimal; set() replaces its raw starting value with the value divided by 1000.
            velocityRange = new LabelledSpinner(velGroup, "Velocity range:", cfg.velocityRange,10);
        	velocityRange.setMinimum(0.1);
            velocityRange.setMaximum(fullCfg.capabilities.maxVelocity);
        	velocityRange.setIncrement(0.1);
        	velocityRange.setSize(3);
        	velocityRange.setDigits(1);
            velocityRange.setLabelSize(labelSize2);

            // These arrays are reused for each dropdown below, paired by index.
            String[] svals; 
            int[] vals;
        	// beamCheck values other than 0 and 3 add the "Adaptive" algorithm and an
        	// extended-velocity read-out. Otherwise bit 0x20 of dualPRF decides whether the
        	// read-out is shown with the two interval choices.
        	if (fullCfg.capabilities.beamCheck != 0 && fullCfg.capabilities.beamCheck != 3) {
        		// Adaptive ping interval available
        	   	extendedRangeEnabled = new LabelledBoolean(velGroup, "Extended Velocity Active:",
        	   			 cfg.extendedPingInterval != 0);
                extendedRangeEnabled.setReadOnly(true);
        		
        		// Codes 2, 1 and 3 pair with "Max interval", "Min interval" and "Adaptive".
        		vals = new int[3];
        		vals[0] = 2;
				vals[1] = 1;
            	vals[2] = 3;

            	svals = new String[3];
            	svals[0] = "Max interval"; 
            	svals[1] = "Min interval";
            	svals[2] = "Adaptive";
        	} else if ((fullCfg.capabilities.dualPRF & 0x20) == 0) {
        		// No extended velocity readout
                vals = new int[2];
                // Here only the two interval choices are offered, with no read-out.
                vals[0] = 2;
                vals[1] = 1;
                svals = new String[2];
                svals[0] = "Max interval"; 
                svals[1] = "Min interval";
        	} else {
    	        // Extended velocity readout
        	   	extendedRangeEnabled = new LabelledBoolean(velGroup, "Extended Velocity Active:",
        	   			 cfg.extendedPingInterval != 0);
                extendedRangeEnabled.setReadOnly(true);

        		// The two interval choices are offered together with the extended-velocity
        		// read-out.
        		vals = new int[2];
        		vals[0] = 2;
				vals[1] = 1;
        		
        		svals = new String[2];
        		svals[0] = "Max interval"; 
        		svals[1] = "Min interval";
        	}

        	// The dropdown starts at the stored algorithm code.
        	int intvl = cfg.calcPingInterval;  
            pingSelection = new DropDownSelectionInt(velGroup, "Ping algorithm:", svals, vals, intvl);
            pingSelection.setLabelSize(labelSize2-5);
       
            // Only the "Adaptive" code, 3, enables the adaptive rate dropdown; the listener
            // changes nothing in the config.
            pingSelection.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent event) {
                    if (adaptiveRate != null) {
                    	boolean enabled = (pingSelection.getValue() == 3);
                        adaptiveRate.enable(enabled);
                    }
                }
                public void widgetSelected(SelectionEvent event) {
                    if (adaptiveRate != null) {
                    	boolean enabled = (pingSelection.getValue() == 3);
                        adaptiveRate.enable(enabled);
                    }
                }
            });
            
            //Build "adaptive" widget only if we have dynamic adaption available
            if (fullCfg.capabilities.beamCheck==1 || unlimited) {
	            // vals[0] keeps Java's default of 0, which pairs "Once" with code 0.
	            vals = new int[6];
	        	// Each code is the check rate times 10000: 10000 is 1 Hz, 166 is about one per
	        	// minute, and 2 is about one per hour.
	        	vals[1] = 10000;
	        	vals[2] = 1000;
	        	vals[3] = 166;
	        	vals[4] = 16;
	        	vals[5] = 2;
	        	svals = new String[6];
	        	svals[0]       = "Once";
	        	svals[1] = "1/sec";
	        	svals[2] = "1/10 sec";
	        	svals[3]     = "1/min";
	        	svals[4]      = "1/10 min";
	        	svals[5]     = "1/hour";

	            // The starting code is the stored rate times 10000, so 0.1 Hz gives 1000, which is
	            // "1/10 sec".
	            adaptiveRate = new DropDownSelectionInt(velGroup,"Adaptive check:",svals,vals,(int)(cfg.beam.sampleRate*10000));
	            adaptiveRate.setLabelSize(labelSize2);
	            // The dropdown starts enabled only when the current algorithm is adaptive.
	            adaptiveRate.enable(pingSelection.getValue() == 3);
	            
	            // Pick the selected item
	            setAdaptiveRate();
            }
            // The horizontal and vertical ranges are disabled read-outs filled from the config.
            horizontalVelocityRange = new LabelledReal(velGroup, "Horizontal range (m/s): ", cfg.horizontalVelocityRange/1000.0);
            horizontalVelocityRange.setLabelSize(labelSize2);
            horizontalVelocityRange.setSize(5);
            horizontalVelocityRange.enable(false);
            
            verticalVelocityRange = new LabelledReal(velGroup, "Vertical range (m/s): ", cfg.verticalVelocityRange/1000.0);
            verticalVelocityRange.setLabelSize(labelSize2);
            verticalVelocityRange.setSize(5);
            verticalVelocityRange.enable(false);

            // Probe check is edited here; get() uses it to choose fixed beam settings.
            probeCheck = new LabelledBoolean(velGroup,"Probe Check:",cfg.beam.probeCheck!=0);
            probeCheck.setLabelSize(labelSize2);
            
            Group profileGroup = new Group(comp1, SWT.SHADOW_ETCHED_OUT);
            layout = new GridLayout();
            layout.numColumns = 2;
            layout.verticalSpacing = 0;
            profileGroup.setLayout(layout);

            final int labelSize1 = 18;
            // When the maximum range does not exceed the minimum and the device is not
            // "Unlimited", the range is fixed and the start is shown disabled.
            if (fullCfg.capabilities.maxRange <= fullCfg.capabilities.minRange && !unlimited) {
                cellStart = new LabelledReal(profileGroup,"Range to cell (mm): ",cfg.cellStart/10.0);
                cellStart.enable(false);
                cellStart.setLabelSize(labelSize1 + 5);
                cellStart.setSize(4);
                updateNCells();
            } else {                              
            	// The label says "first cell" only when more than one cell is allowed.
            	if (fullCfg.capabilities.maxNumberCells > 1) {
            		// Show "range to first cell" 
            		cellStart = new LabelledReal(profileGroup,
                                    "Range to first cell (mm): ",
                                    cfg.cellStart / 10.0);
            	} else {
            		// Show "range to cell"
                    cellStart = new LabelledReal(profileGroup,
                            "Range to cell (mm): ",
                            cfg.cellStart / 10.0);	
                }
                cellStart.setLabelSize(labelSize1 + 5);
                cellStart.setSize(4);
                // Editing the start recomputes the displayed cell count.
                cellStart.addExtendedModifyListener(new ExtendedModifyListener() {
                    public void modifyText(ExtendedModifyEvent event) {
                        updateNCells();
                    }
                });
            }

            // The end range exists only for multi-cell or "Unlimited" devices. Its starting value
            // uses integer division by 10, and set() later replaces it with the exact value.
            if (fullCfg.capabilities.maxNumberCells > 1 || unlimited) {                
                cellEnd = new LabelledReal(profileGroup,
                        "Range to last cell (mm): ",
                        (cfg.cellStart + (cfg.nCells - 1) * cfg.cellSize) / 10);
                cellEnd.setLabelSize(labelSize1 + 3);
                cellEnd.setSize(3);
                cellEnd.addExtendedModifyListener(new ExtendedModifyListener() {
                    public void modifyText(ExtendedModifyEvent event) {
                        updateNCells();
                    }
                });
            } else {
                // A null end range makes updateNCells and set() treat the profile as single-cell.
                cellEnd = null;               
            }

            String[] ssize;
            int[] isize;
            // nsize is fixed at 4, so the "0.5" entry and code 5 are skipped and the list is "1.0"
            // to "4.0" paired with 10 to 40.
            int nsize = 4;

            ssize = new String[nsize];
            isize = new int[nsize];
            int i = 0;
            // This test is false with nsize set to 4, so i starts at 0 for the "1.0" entry.
            if (nsize == 5) {
                ssize[i++] = "0.5";
            }
            ssize[i++] = "1.0";
            ssize[i++] = "2.0";
            ssize[i++] = "3.0";
            ssize[i++] = "4.0";

            i = 0;
            if (nsize == 5) {
                isize[i++] = 5;
            }
            isize[i++] = 10;
            isize[i++] = 20;
            isize[i++] = 30;
            isize[i++] = 40;

            // The cell size dropdown starts at the stored size code.
            cellSize = new DropDownSelectionInt(profileGroup,
                                                  "Cell size (mm): ",
                                                  ssize,
                                                  isize,
                                                  cfg.cellSize);
            cellSize.setLabelSize(labelSize1+5);
            // Choosing a cell size also sets the pulse size to the same code. pulseLength is
            // created later in this method, and the listener uses it only on user selections after
            // setup.
            cellSize.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent event) {
                    // The pulse is set before the cell count is recomputed.
                    pulseLength.setValue(cellSize.getValue());
                    updateNCells();
                }

                public void widgetSelected(SelectionEvent event) {
                    pulseLength.setValue(cellSize.getValue());
                    updateNCells();
                }
            });

            // The cell count widget is display-only and exists only for multi-cell or "Unlimited"
            // devices.
            if ((fullCfg.capabilities.maxNumberCells > 1) || unlimited) {
            	nCells = new LabelledInt(profileGroup,"Number of cells: ",
                                            cfg.nCells);
            	nCells.setLabelSize(labelSize1+3);
                nCells.setSize(3);
                nCells.setReadOnly(true);
                nCells.enable(false);
            } else {
                // In the single-cell layout, the calibrated range is also dropped and the stored
                // count is set to 1.
                nCells = null;
                calibratedRange = null;
                cfg.nCells = 1;
            }
   
            // The pulse size offers the same labels and codes as the cell size.
            pulseLength = new DropDownSelectionInt(profileGroup,
                    "Transmit pulse size (mm): ", ssize, isize, cfg.pulseLength[0]);
            pulseLength.setLabelSize(labelSize1+5);
            
            // The calibrated range is shown in whole millimetres, by integer division of the
            // stored values by 10.
            if (fullCfg.capabilities.maxNumberCells > 1 || unlimited) {
                calibratedRange = new LabelledString(profileGroup,"Calibrated range (mm): ");
                calibratedRange.setValue((cfg.minCalibratedRange/10)+" - "+(cfg.maxCalibratedRange/10));
                calibratedRange.enable(false);
                calibratedRange.setLabelSize(labelSize1+3);
            }
            
            // Codes 1 to 4 pair with "Low-", "Low", "High-" and "High".
            svals = new String[4];
            svals[0] = "Low-";
            svals[1] = "Low";
            svals[2] = "High-";
            svals[3] = "High";
        	vals = new int[4];
        	vals[0] = 1;
        	vals[1] = 2;
        	vals[2] = 3;
        	vals[3] = 4;

        	powerLevel = new DropDownSelectionInt(profileGroup,
                    "Power level: ", svals, vals, cfg.powerLevel);
			powerLevel.setLabelSize(labelSize1+5);

			// The second column holds the sound, output and instrument information groups.
			Composite comp2 = new Composite(comp, SWT.NONE);
            GridLayout layout2 = new GridLayout();
            layout2.numColumns = 1;
            comp2.setLayout(layout2);
            
            Group soundGroup = new Group(comp2, SWT.SHADOW_ETCHED_OUT);
            layout = new GridLayout();
            layout.numColumns = 2;
            layout.verticalSpacing = 0;
            layout.horizontalSpacing = 0;
            layout.makeColumnsEqualWidth = false;
            soundGroup.setLayout(layout);
            final int labelSize3 = 17;
            // The speed-of-sound widgets are built before setupSpeedOfSound enables one of them.
            calcSpeedOfSound = new LabelledBoolean(soundGroup,
                    "Measure speed of sound: ",
                    cfg.calcSpeedOfSound != 0);
            calcSpeedOfSound.setLabelSize(labelSize3 + 5);

            salinity = new LabelledReal(soundGroup,
                    "     Salinity (ppt): ", cfg.salinity / 10.0);
            salinity.setLabelSize(labelSize3);
            salinity.setSize(5);

            speedOfSound = new LabelledReal(soundGroup,
                    "Speed of sound (m/s): ", cfg.speedOfSound);
            speedOfSound.setLabelSize(labelSize3 + 5);
            speedOfSound.setSize(6);
            speedOfSound.setNumDecimals(1);

            // Sets the initial enabled states from the stored flag.
            setupSpeedOfSound();

            // The listener writes the flag into cfg at once, because setupSpeedOfSound reads cfg
            // rather than the checkbox.
            calcSpeedOfSound.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent event) {
                    // So ticking the box enables salinity and locks speed of sound without waiting
                    // for get().
                    cfg.calcSpeedOfSound = calcSpeedOfSound.getInt();
                    setupSpeedOfSound();
                }

                public void widgetSelected(SelectionEvent event) {
                    cfg.calcSpeedOfSound = calcSpeedOfSound.getInt();
                    setupSpeedOfSound();
                }
            });

            // Holds the coordinate system, sync and amplitude unit controls.
            Group mGroup = new Group(comp2, SWT.SHADOW_ETCHED_OUT);
            layout = new GridLayout();
            layout.numColumns = 2;
            layout.verticalSpacing = 0;
            mGroup.setLayout(layout);

            // Basic mode offers only "Beam" (2) and "XYZ" (1).
            if (VectrinoIIMenu.this.basicMode) {
                svals = new String[2];
            	vals = new int[2];
            	svals[0] = "Beam";
            	svals[1] = "XYZ";
            	vals[0] = 2;
            	vals[1] = 1;
            	
                // A stored 3, which is "Phase", is rewritten to 1 in cfg itself before the
                // dropdown is built from it.
                if (cfg.coordSystem == 3)  cfg.coordSystem = 1; // Phase is not offered in basic mode
            } else {
                // Outside basic mode, "Phase" is added as code 3.
                svals = new String[3];
            	vals = new int[3];
            	svals[0] = "Beam";
            	svals[1] = "XYZ";
            	svals[2] = "Phase";
            	vals[0] = 2;
            	vals[1] = 1;
            	vals[2] = 3;
            }
            coordSystem = new DropDownSelectionInt(mGroup,
                    "Co-ordinate system: ", svals,vals, cfg.coordSystem);
            coordSystem.setLabelSize(labelSize2 - 4);
 
            // The listed order differs from the codes: "Measure on SYNC" is 2 and "Start on SYNC"
            // is 1.
            svals = new String[5];
            vals = new int[5];
        	svals[0] = "None";
        	svals[1] = "Measure on SYNC";
        	svals[2] = "Start on SYNC";
        	svals[3] = "Master (Vectrino)";
        	svals[4] = "Master (Other)";
        	vals[0] = 0;
        	// Code 2 is the sync type for which the advanced tab's setupRate disables the rate
        	// controls.
        	vals[1] = 2;
        	vals[2] = 1;
        	vals[3] = 3;
        	vals[4] = 4;

            final int labelSize1a = 11;
            // The dropdown starts at the stored sync type.
            syncType = new DropDownSelectionInt(mGroup,
                    "Sync: ", svals, vals, cfg.syncType);
            syncType.setLabelSize(labelSize1a - 5);
            
            // The checkbox starts from the device config flag that get() writes back.
            displayAmplitudesdB = new LabelledBoolean(mGroup,"Amplitudes in dB:",fullCfg.dBAmplitudes);
            displayAmplitudesdB.setLabelSize(18); 
            
            // Axis orientation is set here during setup as well as in get().
            fullCfg.axisOrientation = 1; 
            
            // Three columns with negative spacing and margins pack the read-only information
            // fields tightly.
            Group insGroup = new Group(comp2, SWT.SHADOW_ETCHED_OUT);
            layout = new GridLayout();
            layout.numColumns = 3;
            layout.verticalSpacing = -2;
            layout.horizontalSpacing = 0;
            layout.marginTop = -5;
            layout.marginBottom = -5;
            insGroup.setLayout(layout);

            final int labelSize3a = 13;
            final int labelSize4 = 7;
            // This second layout object is configured but not applied to any composite.
            layout = new GridLayout();
            layout.verticalSpacing = 0;
            layout.horizontalSpacing = 0;
            layout.marginTop = -5;
            layout.marginBottom = -5;
            layout.numColumns = 2;

            
            // Each information field is read-only and disabled; get() refreshes their texts from
            // the product and head records.
            insSerial = new LabelledString(insGroup, "Board:");
            insSerial.setValue(prod.acSerialNo);
            insSerial.setReadOnly(true);
            insSerial.setLabelSize(labelSize4);
            insSerial.enable(false);
            
            probeSerial = new LabelledString(insGroup,"Probe:"); 
            probeSerial.setValue(head.acSerialNo);
            probeSerial.setLabelSize(labelSize4);
            probeSerial.setReadOnly(true);
            probeSerial.enable(false);
           
            picVersion = new LabelledString(insGroup, "FPGA:");
            String ver = Integer.toString(prod.hPICversion);
            // Uses the same "M" formatting for values above 0x7fff as the other places.
            if (prod.hPICversion > 0x7fff) { 
                ver = Integer.toString(0x10000 - prod.hPICversion)+"M";
            }
            picVersion.setValue(ver);
            picVersion.setReadOnly(true);
            picVersion.setSize(6);
            picVersion.setLabelSize(labelSize4);
            picVersion.enable(false);
            
          	fwVersion =new LabelledString(insGroup,"Version:");
            fwVersion.setValue(prod.cFWversion);
            fwVersion.setReadOnly(true);
            fwVersion.setLabelSize(labelSize4);
            fwVersion.enable(false);
            
            fwRepoVersion = new LabelledString(insGroup,"Rev:");
            fwRepoVersion.setValue(prod.cFWRepoVersion);
            fwRepoVersion.setReadOnly(true);
            fwRepoVersion.setLabelSize(labelSize4);
            fwRepoVersion.enable(false);
 
            fwDate = new LabelledString(insGroup, "Date:");
            // The date is shortened to 11 characters only when it is longer than 12.
            if (prod.cFWdate.length() > 12) {
                fwDate.setValue(prod.cFWdate.substring(0,11));
            } else {                
                fwDate.setValue(prod.cFWdate);
            }
            fwDate.setReadOnly(true);
            fwDate.setLabelSize(labelSize4);
            fwDate.enable(false);
            
            // Attaches the maintenance pop-up menu, then set() loads every widget, including the
            // advanced tab when there is one.
            setupPopUpMenu(comp,folder,fullCfg);
            set();
        }

        /**
         * Set read only controls.
         * @param readOnly Whether readonly.
         */
        
        public void setReadOnly(boolean readOnly) {
            // Only the listed controls are toggled. Power level, probe check, ping algorithm,
            // adaptive rate and the extended-velocity flag keep their current state.
            coordSystem.setReadOnly(readOnly);
            calcSpeedOfSound.setReadOnly(readOnly);
            cellSize.setReadOnly(readOnly);
            syncType.setReadOnly(readOnly);
            speedOfSound.setReadOnly(readOnly);
            pulseLength.setReadOnly(readOnly);
            sampleRate.setReadOnly(readOnly);
            // The start and end range widgets can be null in some layouts, so both are guarded.
            if (cellEnd != null) {
                cellEnd.setReadOnly(readOnly);
            }
            if (cellStart != null) {
                cellStart.setReadOnly(readOnly);
            }
            salinity.setReadOnly(readOnly);
            velocityRange.setReadOnly(readOnly);
            displayAmplitudesdB.setReadOnly(readOnly);
        }
    }

    /**
     * Construct Doppler menus.
     * @param ins Instrument configuration.
     * @param tab Tabbed menu.
     * @param basic If true then configure basic setup menu only.
     */    
    public VectrinoIIMenu(InstrumentConfig ins, TabbedMenu tab, boolean basic) {
        // Tabs are built only when the config has the expected type and device, so the
        // configuration tab fields can be null afterwards.
        super(ins, true, tab);

        // Any other config type leaves every tab field null.
        if (ins instanceof VectrinoIIInstrumentConfig) {
            mfdop = (VectrinoIIInstrumentConfig) ins;
            insCfg = ins;
            // Only the first device is used; when it is not a device config of the expected type,
            // construction stops with no tabs built.
            if (ins.devices[0] instanceof VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig) {
                devCfg = (VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig) ins.devices[0];
            } else {
                // Returns before basicMode is assigned, so it keeps its default of false.
                return;
            }

            // Bottom support is copied from the capability record; when it is zero, the bottom
            // check is disabled and no tab is made.
            devCfg.cfg.bottom.supported = devCfg.capabilities.bottomCheck;
            // Code later tests bottomMenu against null to know whether this tab exists.
            if (devCfg.cfg.bottom.supported == 0) {
                devCfg.cfg.bottom.enable = 0;
                bottomMenu = null;
            } else {
                // The bottom tab is set up immediately after it is created.
                bottomMenu = new BottomCheckConfigTab(menu, devCfg.cfg.bottom,
                        "Bottom Check");
                bottomMenu.setup();
            }

            // Outside basic mode, the beam tab and the advanced Doppler tab are added.
            if (!basic) {
                // A beamCheck capability of 0 disables the beam check and leaves beamMenu null.
                if (devCfg.capabilities.beamCheck == 0) {
                    devCfg.cfg.beam.enable = 0;
                    beamMenu = null;
                } else {
                    // Capability 3 names the tab "Beam Check"; any other non-zero value uses
                    // "Adaptive Ping Intervals". Both names mark the tab as a beam-check tab.
                    if (devCfg.capabilities.beamCheck == 3) {
                    	beamMenu = new BottomCheckConfigTab(menu, devCfg.cfg.beam,
                                "Beam Check");
                    } else {
                    	// The beam tab edits the same beam struct that the basic tab's get() fills
                    	// for probe check and adaptive pings.
                    	beamMenu = new BottomCheckConfigTab(menu,
                                devCfg.cfg.beam, "Adaptive Ping Intervals");
                    }
                    beamMenu.setup();
                }
               
                // The advanced tab is built with the shared device config, so its get() writes to
                // the struct the basic tab reads.
                cfgMenu = new DopConfigTab(menu, devCfg);
                cfgMenu.setup();
               
                // Beam support is recorded from the capability only in advanced mode.
                devCfg.cfg.beam.supported = devCfg.capabilities.beamCheck;
            }
           
            // basicMode must be set before the basic tab is built, because its setup reads the
            // flag for the coordinate dropdown and the pop-up menu. The advanced tab, built
            // earlier, is created only when this flag ends up false.
            basicMode = basic;
            
            // The mode is also stored in the device config.
            devCfg.basicMenu = basicMode;
            // The basic tab is created after the optional tabs and set up immediately.
            cfgMenuBasic = new BasicDopConfigTab(menu, devCfg);
            cfgMenuBasic.setup();
        }
    }

    /**
     * Get current set up as string.
     * @return String describing instrument configuration.
     */            
    public String getPrintString() {
      
        // The summary is the basic tab's text, then the bottom and beam tabs when they exist; the
        // advanced tab adds nothing.
        String out = cfgMenuBasic.getPrintString();
        // A tab left null because of missing capability is skipped.
        if (bottomMenu != null) {
            out += bottomMenu.getPrintString();
        }
        if (beamMenu != null) { 
            out += beamMenu.getPrintString();
        }
        // Two blank lines separate the instrument section from the file settings.
        out += "\n\n";
        // The file settings text comes from fileTab.
        out += fileTab.getPrintString();
        return out;
    }
}
