package client.VectrinoII;

import client.InstrumentManager;

import comms.TypeIO;
import data.DataBlock;
import data.InstrumentConfig;
import data.tTime;
import java.io.EOFException;
import java.io.IOException;

public class VectrinoIIInstrument extends InstrumentManager
{

    public VectrinoIIInstrument() {
        super(1, new VectrinoIIInstrumentConfig());
        devices[0] = new VectrinoIIDevice();
        dataBlock.nSetTypes = 4;
        dataBlock.sets = new DataBlock.Set[dataBlock.nSetTypes];
        velBlock = dataBlock.sets[0] = dataBlock.new Set();
        headerBlock = dataBlock.sets[1] = dataBlock.new Set();
        bottomBlock = dataBlock.sets[2] = dataBlock.new Set();
        beamCheckBlock = dataBlock.sets[3] = dataBlock.new Set();
        probeCheckBlock = dataBlock.new Set();
    }

    public class VectrinoIIDevice extends InstrumentManager.DeviceManager
    {
        SerialComms comms;
        DeviceBuffer[] velBuffers;
        int currVelBuffer;
        DeviceBuffer[] bottomBuffers;
        int currBottomBuffer;
        DeviceBuffer[] headerBuffers;
        DeviceBuffer[] beamCheckBuffers;
        int currBeamCheckBuffer;
        short probeCheckBufferType = 0, beamCheckBufferType = 4, bottomCheckBufferType = 3;
        DeviceBuffer lastHeaderBuffer;
        int currHeaderBuffer;

        RawBufferInterface velReader, velHeaderReader, bottomReader, beamCheckReader;
        DeviceBuffer stopBuffer;

        short oldStatus;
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
        int rcount = 0;
        int droppedCount;
        boolean headerReceived;
        @Override
        public boolean readData(int timeout) {
            int dataID = 0;
            DeviceBuffer devBuffer = null;
            boolean valid = true;
            int refer = 0;

            do {
                try {
                    dataID = 0;
                    comms.header.refer = 0x12c;
                    dataID = comms.readBlock();
                    refer = comms.header.refer;
                }
                catch (IOException e) {
                    if (comms.ignoreTimeout()) {
                        sendLightStatusMessage(getNextStatusID()+1, "Waiting for external SYNC signal", (short)3, (short)0);
                    }
                    System.out.println("IOException on readblock: "+e.getMessage());
                    if (comms.header.sync == (byte)0xA5) {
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

            if (dataID != 0x62) {
                comms.clearIgnoreTimeout();
                sendLightStatusMessage(getNextStatusID()+1, "No instrument errors", (short)4, (short)0);
            }

            if (testNoHardware) {
                rcount++;
                dataID = 0x51;
                if (rcount % 20 == 0) {
                    if (bcEnabled) {
                        dataID = 0x61;
                    }
                }
                if (pcEnabled) {
                    dataID = 0x63;
                }
            }
            switch (dataID) {
                case 0x50:
                    headerReceived = true;
                    devBuffer = headerBuffers[currHeaderBuffer];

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
                    lastHeaderBuffer = headerBuffers[currHeaderBuffer];
                    currHeaderBuffer ++;
                    if (currHeaderBuffer >= headerBuffers.length) {
                        currHeaderBuffer = 0;
                    }
                    break;
                case 0x51:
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
                case 0x62:
                case 0x63:
                    /* Beam check and probe check share the same buffers */
                    devBuffer = beamCheckBuffers[currBeamCheckBuffer];
                    DeviceComms.BeamCheckData beamCheckData = (DeviceComms.BeamCheckData) devBuffer.rawData;
                    beamCheckData.setType(dataID);
                    if (dataID == 0x62) {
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

                case 0x61:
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
                case 0x100:
                    errString = "Instrument memory buffer filled.  Data collection terminated.";
                    stopBuffer.readError = false;
                    stopBuffer.startTime.setTimeNow();
                    devBuffer = stopBuffer;
                    break;
                case 0x101:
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

                default:
                    comms.generateAcknowledgement(true, refer);
                    droppedCount++;
                    break;
            }
            updateRunStatus();
            queueBuffer(devBuffer);
            return errString == null;
        }

        @Override
        public synchronized DeviceBuffer getHeaderBuffer() {
            if (lastHeaderBuffer != null) {
                if (!lastHeaderBuffer.tryWriteLock(10)) {
                    return null;
                }
            }
            return lastHeaderBuffer;
        }

        @Override
        public boolean updateFirmware(byte[] buff, int pos, int totalLength) throws IOException {
            if (comms.upgradeFirmware(buff, pos, totalLength)) {
                return true;
            }
            return false;
        }

        @Override
        public boolean getInfo(InstrumentConfig.DeviceConfig cfg) {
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

    boolean bcEnabled;
    boolean pcEnabled;

    DataBlock.Set velBlock, bottomBlock;
    DataBlock.Set headerBlock;
    DataBlock.Set beamCheckBlock;
    DataBlock.Set probeCheckBlock;

    double correctRange(double dist) {
        dist = dist*2000;
        double distance = (dist*dist - 622.98)/(2*(dist-5.7));
        return distance/1000;
    }
}
