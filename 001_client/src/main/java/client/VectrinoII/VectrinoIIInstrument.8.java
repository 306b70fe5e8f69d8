package client.VectrinoII;

import client.InstrumentManager;
import data.DataBlock;
import data.InstrumentConfig;
import java.io.IOException;

public class VectrinoIIInstrument extends InstrumentManager
{
	DataBlock.Set velBlock;
	DataBlock.Set bottomBlock;
	DataBlock.Set headerBlock;
	DataBlock.Set beamCheckBlock;
	DataBlock.Set probeCheckBlock;
	
	boolean bcEnabled;
	boolean pcEnabled;

	// Reads the instrument configuration and sets up the data sets and their frames
	@Override
	protected boolean configure(InstrumentConfig config)
	{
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

		if(!mfdop.getConfiguration(devcfg))
		{
			errString = "DEVICE";
			return false;
		}

        // Tell communications module what needs to be set
        mfdop.comms.ping1 = mfcfg.pingInterval;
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
			errString = e1.getMessage();
			return false;
		}

		// Test mode always uses four transducers
		if(devices[0].isTestMode())
			mfcfg.nTransducers = 4;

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
			probeCheckBlock.rate = (float)mfcfg.beam.sampleRate;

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
			coeff[0] = mfcfg.beam.minRangeSelected / 1000.0;		// Offset in m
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

			return true;
		}

		// Set up orientation
		int orient;
		orient = 0;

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
		headerBlock.display = 0;
		// Our header data looks like a ping
		if(adaptiveEnabled)
			headerBlock.set("VelocityHeader", 11, true);
		else
			headerBlock.set("VelocityHeader", 10, true);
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
		if(devcfg.cfg.nCells == 1)
			displayType = 4;
		else
			displayType = 6;

		velBlock.rate = (float)mfcfg.sampleRate;
		velBlock.set("Profiles", 10, true);
		velBlock.frames[0].setFrame("Velocity", (short)1, nin, displayType);
		// Beam velocities
		if(mfcfg.coordSystem == 2)
		{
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
			if(mfcfg.extendedPingInterval==0)
				gain=1;
			else
				gain=(int)(mfcfg.pingInterval/mfcfg.extendedPingInterval);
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
}
