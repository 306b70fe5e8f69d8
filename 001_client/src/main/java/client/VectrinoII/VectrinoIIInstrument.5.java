package client.VectrinoII;

import client.InstrumentManager;

import comms.TypeIO;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class VectrinoIIInstrument extends InstrumentManager{
    public class VectrinoIIDevice extends DeviceManager
    {
        /**
         * Management class for communication with the Vectrino.
         * This class holds the buffers and stream used to read data
         * from the Vectrino instrument.
         */
        public class DeviceComms {
            VectrinoII.tCommandHeader header;  // Input or output header.
            byte[] inputBuffer;     // input data buffer
            DataInputStream dIn;
            boolean dBAmplitudes;
            boolean testNoHardware;
            short status=0;
            int timeMoveBC;
            int [][] noiseAmplitudeData;  // Data buffer for the noise amplitude data.
            int [][] noiseAmplitudeDatadB;  // Data buffer for the noise amplitude data in dB.
            public int ping1;            // first ping value
            public int ping2;            // second ping value
            public double ssound;
            /**
             * Buffer to hold the bottom check data
             */
            public class BottomCheckData extends VectrinoII.tBottomCheckData implements RawBufferInterface
            {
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
                    csum=checkSum(inputBuffer,2,header.dataSize-2);
                    super.read(dIn);
                    if (csum!=checksum)
                        throw new java.io.IOException("Checksum failure on data");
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
                    if (amplitudeData==null || amplitudeData.length!=bins)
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
                    if (mfcfg.beam.supported==0 && dataID!=0x0062)
                    {
                        nCells=0;
                    }
                    else
                    {
                        if (nCells==mfcfg.beam.nCells && nBeams==mfcfg.nTransducers)
                        {
                            for (int i=0 ; i<nBeams ; i++)
                                typeIO.readUint16_t(amplitudeData[i],dIn);
                            if (dataID==0x0062)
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
                        if (dataID==0x0062)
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
                public synchronized void write(DataOutputStream out) throws java.io.IOException
                {
                    if (nCells>0)
                    {
                        for (int t=0 ; t<nBeams ; t++)
                            typeIO.writeUint16_t(amplitudeData[t],out);
                        if (dataID==0x0062)
                        {
                            typeIO.writeUint16_t(detectedPeaks,out);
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
                boolean processed;
                public VelocityHeaderData()
                {
                    noiseAmplitudeData=null;
                    noiseCorrData=null;
                }
                public void allocate(int chans,int bins)
                {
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
                public synchronized void read() throws java.io.IOException
                {
                    VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig devcfg=(VectrinoIIInstrumentConfig.VectrinoIIDeviceConfig)config;
                    VectrinoII.tVectrinoIIConfig mfcfg=devcfg.cfg;
                    short csum;
                    int b,c;
                    processed=false;
                    if (testNoHardware)
                    {
                        nCells=(short)mfcfg.bottom.nCells;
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
    }
}
