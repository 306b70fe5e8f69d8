package client.VectrinoII;

import client.InstrumentManager;
import data.DataBlock;

public class VectrinoIIInstrument extends InstrumentManager {

  public class InstrumentConfigCheckTest {

        // Configuration for the instruments sampling-interval control
        double FIR_DEC_FACT = 5.0;
        double SIGPROC_DELAY_SAMPLES = 3.0;
        double sigProcDelayTime;
        double SampleWindowStart;
        double SampleWindowStartPeriod;             // Timer period
        double SampleWindowStartAccum;                              // Timer max accum value
        int decFact8;

        int fifofullparam;
        double ADCSamplingRate_MHZ = 40;

        float RealCellSize_us;
        float SampleWindowStart_us;
        float FifoWriteEnable_us;
        float SigProcDelayTime;
        float RangeToFirstCell_mm;
        int   NumCells;
        float CellSize_mm;
        public String errString;

        void ProgramSampleWindow_Start(double start_us, double main_period_us, double MaxAccum) {
          double fQuantizerVal = start_us/main_period_us*MaxAccum;
          int QuantizerVal = (int)(fQuantizerVal);
          SampleWindowStart = (float)QuantizerVal;
          SampleWindowStartPeriod = main_period_us;
          SampleWindowStartAccum = MaxAccum;
        }

        int ProgramCICDecFact(double SamplingRate_mhz,double OutputRate_mhz){
           double DecFactor = SamplingRate_mhz/(OutputRate_mhz*FIR_DEC_FACT);
           int dec=(int)(DecFactor+0.5);
           if(dec<4) dec=4;
           decFact8=dec;

           return dec;
        }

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

        float ParamProgram_GetFPGACellSize_mm(float sound){
           float realCellSize_mm = RealCellSize_us*sound/2000.0f;  // Convert microseconds to mm
           return realCellSize_mm;
        }

        float ParamProgram_GetFPGAProfileStart_mm(float sound){
           float ProfileStart_mm = SampleWindowStart_us*sound/2000.0f;
           return ProfileStart_mm;
        }

        float ParamProgram_GetFPGAProfileEndTime_us(){
           float FPGATime = RealCellSize_us * fifofullparam + FifoWriteEnable_us;   // Time to write completion
           return  FPGATime;
        }

        float ParamProgram_GetMinPingRates( float sound, float vamb_desired, float[] PingRatesCalc ) {
           float MinPingRateBase_us = 0.0f;
           float maxdist_des, maxdist_mm;
           float vamb_calc;
           float FPGAtime = ParamProgram_GetFPGAProfileEndTime_us();
           float DSPReadTime = ParamProgram_GetDSPReadTime();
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
           maxdist_mm = (float) (-3.0 + 0.5 * sound * (-DSPReadTime + MinPingRateBase_us - SigProcDelayTime)/1000.0f);
           maxdist_des = RangeToFirstCell_mm + (NumCells*CellSize_mm);
           if(maxdist_des> maxdist_mm){
             return 0.0f; // Desired range larger than achievable
           }
           return maxdist_mm;
        }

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
           maxdist_mm = (float) (-3.0 + 0.5 * sound * (-DSPReadTime + PingRatesCalc[0] - SigProcDelayTime)/1000.0f);
           maxdist_des = RangeToFirstCell_mm + (NumCells*CellSize_mm);
           if(maxdist_des> maxdist_mm){
             return 0.0f;          // Desired range larger than achievable
           }
           return maxdist_mm;
        }

        // Params from user with range in millimeters
        void ParamProgram_SamplingParams( int num_cells, float first_cell_start,float cell_size,float pulse_length_mm, float sound ){
          float sound_2 = sound/2.0f; // m/s for single direction.
          float ResetTime_us;
          float BBSamplingRate_MHZ;
          long  CarrierAccumMax = 2147483648L;

          NumCells = num_cells;
          RangeToFirstCell_mm = first_cell_start;
          CellSize_mm = cell_size;
          if(cell_size> 5.0){
            cell_size= 5.0f;
          }
          if(pulse_length_mm> 5.0){
            pulse_length_mm= 5.0f;
          }
          BBSamplingRate_MHZ = sound_2 / (CellSize_mm*1000.0f);
          ProgramCICDecFact(ADCSamplingRate_MHZ,BBSamplingRate_MHZ);
          RealCellSize_us = (float) ((float)decFact8*FIR_DEC_FACT/ADCSamplingRate_MHZ);
          SampleWindowStart_us = RangeToFirstCell_mm*1000.0f/sound_2;
          SigProcDelayTime = (float) (3.0*RealCellSize_us);
          FifoWriteEnable_us = SigProcDelayTime + SampleWindowStart_us;
          ResetTime_us = 1000.0f;         // Always 1ms
          fifofullparam = NumCells+2;
          ProgramSampleWindow_Start(FifoWriteEnable_us,ResetTime_us,CarrierAccumMax);
          }

        // Return true if parameters are valid, false if there are configuration problems
        boolean verifyConfig(VectrinoII.tVectrinoIIConfig cfg) {
            boolean ret = true;
            int DOPPLER_MAXBINS=100;
            cfg.nTransducers=4;
            cfg.nFrequencies=1;
            cfg.blankingInterval= (int) (cfg.cellStart*200/cfg.speedOfSound);



            // frequencies
            cfg.freq[0] = 10000;


            if (cfg.nCells > 100) {
              cfg.nCells = 100;
              errString = "Maximum of 100  cells exceeded.";
            }

            //Call configuration-calculator methods
            int scalex = (int) (1024.0 / Math.sin(Math.PI/12));
            int scalez = 1024;

            float[] ping_ints = new float[2];
            float mult = (float) (1024.0/scalex);

            //Params from user
            ParamProgram_SamplingParams(cfg.nCells,(float)(cfg.cellStart/10.0),(float)(cfg.cellSize/10.0),(float)(cfg.pulseLength[0]/10.0),cfg.speedOfSound);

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
            if (cfg.cellStart < MIN_RANGE_BEAM) {
              cfg.cellStart = MIN_RANGE_BEAM;

              cfg.nCells = (fullRange - cfg.cellStart)/cfg.cellSize + 1;
              errString = "Minimum allowed cell start range is "+(MIN_RANGE_BEAM/10)+"mm";
              ret = false;

              fullRange = cfg.cellStart + cfg.cellSize * (cfg.nCells-1);
            }

            // Maximum
            if (fullRange > MAX_RANGE_BEAM) {
              errString = "Maximum allowed cell end range is "+(MAX_RANGE_BEAM/10)+"mm";
              cfg.nCells = (MAX_RANGE_BEAM - cfg.cellStart)/cfg.cellSize + 1;

              if (cfg.nCells == 0) {
                cfg.cellStart = MAX_RANGE_BEAM - 5*cfg.cellSize;
                cfg.nCells = 3;
              }

              ret = false;
            }

            if (cfg.calcPingInterval == 0) {
              if (cfg.pingInterval < 75) {
                cfg.pingInterval = 75;
                errString = "Minimum ping interval is 75 us";
                ret = false;
              }

            // Reduce the cell count until the profile fits in the ping interval
            int ncells=cfg.nCells;
            double total_time;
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
          cfg.cellSize = (int) (ParamProgram_GetFPGACellSize_mm(cfg.speedOfSound) * 10  + 0.5); // Convert back to integer

          cfg.cellSizeSelected = ParamProgram_GetFPGACellSize_mm(cfg.speedOfSound);
          cfg.cellStartSelected = ParamProgram_GetFPGAProfileStart_mm(cfg.speedOfSound);   // mm

          int pingInterval = cfg.pingInterval;
          int ambiguityVelocity = (int) (cfg.speedOfSound * 250000.0f / (cfg.freq[0] * cfg.pingInterval));
          if (cfg.extendedPingInterval > 0) {
            ambiguityVelocity = (int) (cfg.speedOfSound * 250000.0f / (cfg.freq[0] * cfg.extendedPingInterval));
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

            pingInterval = 2 * cfg.pingInterval + cfg.extendedPingInterval;
          }

            cfg.horizontalVelocityRange=(ambiguityVelocity * scalex) >> 10;
            cfg.verticalVelocityRange=(ambiguityVelocity * scalez) >> 10;

            if (cfg.calcPingInterval == 0  && cfg.coordSystem!=1) {
              cfg.velocityRange = ambiguityVelocity;
            }

            if (cfg.syncType != 0 && cfg.bottom.enable != 0) {
              errString = "Instrument sync with bottom check enabled is not supported.";
              cfg.syncType = 0;
              ret = false;
            }

            // Sample interval in microseconds
            long sampleInterval = (long) (1E06 / cfg.sampleRate);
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
            cfg.sampleRate = (float) (1E06 / sampleInterval);

            // Bottom check
            cfg.bottom.supported = 1;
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
            cfg.bottom.maxRange = (int) (cfg.bottom.minRange + cfg.bottom.nCells * cfg.bottom.cellSize / 10.0);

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

            cfg.bottom.minRange = (int) (ParamProgram_GetFPGAProfileStart_mm(cfg.speedOfSound) + 0.5);
            cfg.bottom.cellSize = (int) (ParamProgram_GetFPGACellSize_mm(cfg.speedOfSound) * 10 + 0.5);
            cfg.bottom.maxRange = (int) (cfg.bottom.minRange + cfg.bottom.nCells * cfg.bottom.cellSize / 10.0);
            cfg.bottom.cellSizeSelected = ParamProgram_GetFPGACellSize_mm(cfg.speedOfSound);
            cfg.bottom.minRangeSelected = cfg.bottom.minRange;

            int cellSize = (cfg.bottom.maxRange - cfg.bottom.minRange) * 10 / cfg.bottom.nCells + 1;
            if (cellSize < 10) {
              cellSize = 10;
              cfg.bottom.maxRange = cfg.bottom.minRange + cfg.bottom.nCells * cellSize / 10;
            }

          return ret;
        }

    }

  int timeMove=0;
  double ampMult = 1.0;

  //Data sets for the received data
  DataBlock.Set velBlock;
  DataBlock.Set bottomBlock;
  DataBlock.Set headerBlock;
  DataBlock.Set beamCheckBlock;
  DataBlock.Set probeCheckBlock;
  boolean bcEnabled,pcEnabled;

  public class VectrinoIIDevice extends DeviceManager {
    SerialComms comms;

    //Velocity, bottom, header and beam check buffers
    DeviceBuffer[] velBuffers;
    int currVelBuffer;
    DeviceBuffer[] bottomBuffers;
    int currBottomBuffer;
    DeviceBuffer[] headerBuffers;
    DeviceBuffer[] beamCheckBuffers;
  }

}
