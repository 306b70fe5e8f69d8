/*
 * Drives a single AD2CP-style instrument: it reads records from a network data stream, sorts them
 * by record ID and version into rotating sets of device buffers, and queues them for consumers.
 * readData is the core loop. It retries reads until a record ID arrives, routes the record to the
 * matching buffer ring, and reads the payload into that buffer, or discards it when no buffer can
 * be locked. droppedCount is shared across all record types and carries the number of lost records
 * into the next buffer that is filled. The outer class also builds the PTP status display format
 * and turns a file name into a short .MDS name for the device.
 */
package client.ad2cp;

import client.InstrumentManager;
import data.DataBlock;
import data.InstrumentConfig;
import data.tTime;
import java.io.EOFException;
import java.io.IOException;

/**
 * Exactly one device is managed, created as devices[0] in the constructor, so the casts of
 * devices[0] to AD2CPDevice elsewhere depend on that.
 */
public class AD2CPInstrument extends InstrumentManager
{


    // Data block sets, one per record type and version
    DataBlock.Set burst1Set;
    DataBlock.Set burst2Set;
    DataBlock.Set burst3Set;
    DataBlock.Set cp1Set;
    DataBlock.Set cp2Set;
    DataBlock.Set cp3Set;
    DataBlock.Set bt1Set;
    DataBlock.Set ptpSet;


    /**
     * A class to manage devices
     * This class manages everything for the device.
     * Communication, configuration, data reading, etc
     */
    public class AD2CPDevice extends DeviceManager
    {

        /**
         * Owns both the data stream and the secondary comms used for firmware upgrade; readData
         * and the firmware methods all go through it.
         */
        NetworkComms comms;

        /**
         * Each array is a ring of reusable buffers for one record type and version, walked in
         * order by the matching curr index below.
         */
        DeviceBuffer burst1Buffers[];
        DeviceBuffer cp1Buffers[];
        DeviceBuffer burst2Buffers[];
        DeviceBuffer cp2Buffers[];
        DeviceBuffer burst3Buffers[];
        DeviceBuffer cp3Buffers[];
        DeviceBuffer bt1Buffers[];
        DeviceBuffer ptpBuffers[];
        /**
         * The burst index is shared by all three burst versions and the CP index by all three CP
         * versions; each is wrapped to zero against the length of the array chosen for the current
         * record.
         */
        int currBurstBuffer;
        int currCPBuffer;
        int currBTBuffer;
        int currPTPBuffer;

        /**
         * Used only when no buffer can be write-locked: the record is read through the reader and
         * thrown away, so the stream stays aligned on record boundaries.
         */
        RawBufferInterface burst1Reader;
        RawBufferInterface  cp1Reader;
        RawBufferInterface  burst2Reader;
        RawBufferInterface  cp2Reader;
        RawBufferInterface  burst3Reader;
        RawBufferInterface  cp3Reader;
        RawBufferInterface  bt1Reader;
        RawBufferInterface  ptpReader;

        /**
         * Queued with readError set when the remote end closes the socket, so consumers learn that
         * acquisition stopped.
         */
        DeviceBuffer stopBuffer;

        /**
         * Type codes stamped onto each filled buffer so consumers can tell the eight record kinds
         * apart; the constructor sets them to 0 through 7.
         */
        short burstType1;
        short cpType1;
        short burstType2;
        short cpType2;
        short burstType3;
        short cpType3;
        short btType1;
        short ptpType;

        int rcount;     // Read counter used to simulate records without hardware
        /**
         * Counts records lost since the last buffer was filled, from timeouts, lock failures and
         * unknown IDs; it is stored in the next filled buffer and then reset.
         */
        int droppedCount;

        public AD2CPDevice()
        {
            burstType1 = 0;
            cpType1 = 1;
            burstType2 = 2;
            cpType2 = 3;
            burstType3 = 4;
            cpType3 = 5;
            btType1 = 6;
            ptpType = 7;

            rcount = 0;
        }

        /**
         * Polled for upgrade progress: it returns the percentage from the secondary comms, with -1
         * meaning failure and 100 meaning done.
         */
        public int firmwareUpdateStatus()
        {
            int perc = comms.sec.updateFirmwarePercentComplete();

            // When the upgrade is complete, a reset is sent and the code waits 8 seconds. The port
            // is then closed and reopened so later communication starts on a fresh connection. A
            // failure to send the reset is ignored.
            if (perc == 100)
            {
                // If we have completed firmware upgrade, restart the instrument and close the sec comms
               try
               {
                   comms.sec.dataStream.writeBlock(SECComms.COMMAND_RESET);
               }
               catch (IOException e)
               {
               }
               try
               {
                   Thread.sleep(8000);
               }
               catch (InterruptedException e)
               {
               }
               comms.close();
               comms.reOpenPort();

            }

            // On failure the secondary comms error text is copied up, so the caller sees why
            // through errString.
            if (perc == -1)
                errString = comms.sec.errString;

            return perc;
        }


        @Override
        public boolean updateFirmware(byte [] buff, int pos, int totalLength) throws IOException
        {
            // When the upgrade call fails, the secondary comms error takes precedence over any
            // existing errString. The generic message is used only when neither has text.
            if (comms.sec.upgradeFirmware(buff, pos, totalLength))
                return true;

            if (comms.sec.errString != null)
                errString = "Firmware upgrade failed: " + comms.sec.errString;
            else if (errString == null)
                errString = "Firmware upgrade failed";
            return false;
        }

        /**
         * Retrieve the device capabilities into the given device configuration.
         */
        @Override
        public boolean getInfo(InstrumentConfig.DeviceConfig cfg)
        {
            AD2CPInstrumentConfig.AD2CPDeviceConfig devcfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) cfg;
            try
            {
                // On a false result the comms result text becomes the error. On an IOException the
                // message depends on the kind: an EOFException is reported as a port timeout, and
                // anything else as a communications error with its message.
                if (comms.getCapabilities(devcfg.capabilities))
                    return true;
                errString = comms.resultString;
                return false;
            }
            catch (IOException e)
            {
                if (e instanceof EOFException)
                    errString = "Port timeout while retrieving device information";
                else
                    errString = "Communications error while retrieving device information: " + e.getMessage();
                return false;
            }
        }


        @Override
        public synchronized InstrumentManager.DeviceBuffer getHeaderBuffer()
        {
            // There are no header buffers for this device, so callers always get null.
            return null;
        }


        @Override
        public boolean readData(int timeout)
        {
            DeviceBuffer devBuffer = null;
            int dataID = 0;
            int blength;
            boolean valid = true;
            byte version;

            // Repeats until a non-zero record ID is read or acquisition ends. A timeout counts a
            // dropped record and sends a status message, then retries. A checksum error, or an
            // error with no message, leaves dataID at 0 and retries silently. EOF ends the read at
            // once. Any other error sets errString and exits the loop with -1.
            do
            {
                devBuffer = null;

                long tnow = System.currentTimeMillis();
                try
                {
                    // Reset before each attempt so that a failed read leaves 0, which keeps the
                    // loop going.
                    dataID = 0;
                    dataID = comms.dataStream.readBlock();
                }
                catch (IOException e)
                {
                    long tnow2 = System.currentTimeMillis();
                    String err = currentTime()+" Data read error from " + comms.ipAddress + ": " + e.getMessage() + " after " + ((tnow2 - tnow) / 1000.0) + " seconds  ";
                    System.out.println(err);

                    if (e.getMessage() != null && e.getMessage().contains("timed out"))
                    {
                        droppedCount++;
                        AD2CPInstrument.this.sendLightStatusMessage(AD2CPInstrument.this.getNextStatusID()+1, "Data read timed out", (short) 1, (short) 0);
                    }
                    else
                    {
                        // EOF means the socket has closed. The stop buffer is queued and false is
                        // returned without touching any data buffer.
                        if (e instanceof EOFException)
                        {
                            errString = "EOF Exception.  Remote socket closed";
                            stopBuffer.readError = true;
                            stopBuffer.startTime.setTimeNow();
                            queueBuffer(stopBuffer);
                            System.out.println("EOF exception");
                            return false;
                        }
                        if (e.getMessage() != null)
                        {
                            if (!e.getMessage().contains("Checksum"))
                            {
                                errString = "Port read error: " + e.getMessage();
                                dataID = -1;
                            }
                        }
                    }
                }
            }
            while (dataID == 0 && !acquisitionComplete);

            // Clear any outstanding socket timeout
            comms.clearIgnoreTimeout();

            // Get data record version
            version = comms.getRecordVersion();
            AD2CPInstrumentConfig.AD2CPDeviceConfig devcfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) config;
            // Simulates record IDs when no hardware is present. With burst and CP both enabled,
            // every tenth call yields a CP or bottom-track record and the rest yield burst: rcount
            // 10 gives CP, while rcount 11 to 19 give burst. With only one kind enabled, that kind
            // is produced on every call.
            if (testNoHardware)
            {
                rcount++;
                if (devcfg.cfg.cp_enabled == 1 && devcfg.cfg.burst_enabled == 1)
                {
                    if (rcount % 10 == 0)
                    {
                        if (devcfg.cfg.cp_bottomTrack == 0)
                        {
                            dataID = 0x1016;
                            version = (byte) devcfg.cfg.cp_version;
                        }
                        else
                        {
                            dataID = 0x1017;
                            version = (byte) devcfg.cfg.cp_bottomTrackVersion;
                        }
                        version = (byte) devcfg.cfg.cp_version;
                    }
                    else
                    {
                        dataID = 0x1015;
                        version = (byte) devcfg.cfg.burst_version;
                    }
                }
                else if (devcfg.cfg.cp_enabled == 1)
                {
                    if (devcfg.cfg.cp_bottomTrack == 0)
                        dataID = 0x1016;
                    else
                        dataID = 0x1017;
                    version = (byte) devcfg.cfg.cp_version;
                }
                else if (devcfg.cfg.burst_enabled == 1)
                {
                    dataID = 0x1015;
                    version = (byte) devcfg.cfg.burst_version;
                }
            }

            // Each known ID follows the same pattern. It picks the version's buffer ring, advances
            // the ring index before locking, and tries to lock the buffer. If the lock fails, the
            // record is discarded and the method returns. If the lock succeeds, the buffer is
            // stamped with the drop count, type and times, and the payload is read into it.
            switch (dataID)
            {
                case 0x1015:
                {
                    // Version 3 and 2 each have their own ring, and any other version falls back
                    // to the version 1 ring.
                    if (version == 3)
                    {
                        devBuffer = burst3Buffers[currBurstBuffer];
                        blength = burst3Buffers.length;
                    }
                    else if (version == 2)
                    {
                        devBuffer = burst2Buffers[currBurstBuffer];
                        blength = burst2Buffers.length;
                    }
                    else
                    {
                        devBuffer = burst1Buffers[currBurstBuffer];
                        blength = burst1Buffers.length;
                    }
                    // The index advances even when the lock below fails, so the next record tries
                    // the following buffer rather than waiting on the busy one.
                    currBurstBuffer++;
                    if (currBurstBuffer >= blength)
                        currBurstBuffer = 0;

                    // Failing to get the write lock means every consumer still holds this buffer.
                    // The payload must still be read off the stream through the matching discard
                    // reader, so the next readBlock starts at a record boundary.
                    if (!devBuffer.tryWriteLock(6))
                    {
                        try
                        {
                            // Read data to 'empty' buffer
                            if (version == 3)
                                burst3Reader.read();
                            else if (version == 2)
                                burst2Reader.read();
                            else
                                burst1Reader.read();
                            droppedCount++;
                        }
                        catch (IOException e)
                        {
                            System.out.println("IOException on burst data: " + e.getMessage());
                        }
                        updateRunStatus();
                        // A discarded record still counts as a successful read, so the caller
                        // keeps acquiring.
                        return true;
                    }
                    // The buffer records how many records were lost before it, and the count
                    // restarts at zero.
                    devBuffer.dropped = droppedCount;
                    droppedCount = 0;
                    if (version == 3)
                        devBuffer.type = burstType3;
                    else if (version == 2)
                        devBuffer.type = burstType2;
                    else
                        devBuffer.type = burstType1;
                    devBuffer.readError = !valid;
                    // Start and end times bracket the payload read. The device's own timestamp is
                    // taken from the raw data after reading, so it reflects the record just read.
                    devBuffer.startTime.setTimeNow();
                    try
                    {
                        devBuffer.rawData.read();
                    }
                    catch (IOException e)
                    {
                        System.out.println("IOException on burst data: " + e.getMessage());
                        // The buffer is still queued after a payload error, flagged so consumers
                        // can skip or report it.
                        devBuffer.readError = true;
                    }
                    devBuffer.endTime.setTimeNow();
                    devBuffer.deviceTime = new tTime(devBuffer.rawData.getTimestamp());
                    break;
                }

                case 0x1016:
                {
                    if (version == 3)
                    {
                        devBuffer = cp3Buffers[currCPBuffer];
                        blength = cp3Buffers.length;
                    }
                    else if (version == 2)
                    {
                        devBuffer = cp2Buffers[currCPBuffer];
                        blength = cp2Buffers.length;
                    }
                    else
                    {
                        devBuffer = cp1Buffers[currCPBuffer];
                        blength = cp1Buffers.length;
                    }
                    currCPBuffer++;
                    if (currCPBuffer >= blength)
                        currCPBuffer = 0;

                    if (!devBuffer.tryWriteLock(6))
                    {
                        try
                        {
                            // Read data to 'empty' buffer
                            if (version == 3)
                                cp3Reader.read();
                            else if (version == 2)
                                cp2Reader.read();
                            else
                                cp1Reader.read();
                            droppedCount++;
                        }
                        catch (IOException e)
                        {
                            System.out.println("IOException on CP data: " + e.getMessage());
                        }
                        updateRunStatus();
                        return true;
                    }
                    devBuffer.dropped = droppedCount;
                    droppedCount = 0;

                    if (version == 3)
                        devBuffer.type = cpType3;
                    else if (version == 2)
                        devBuffer.type = cpType2;
                    else
                        devBuffer.type = cpType1;
                    devBuffer.readError = !valid;
                    devBuffer.startTime.setTimeNow();
                    try
                    {
                        devBuffer.rawData.read();
                    }
                    catch (IOException e)
                    {
                        System.out.println("IOException on CP data: " + e.getMessage());
                        devBuffer.readError = true;
                    }
                    devBuffer.endTime.setTimeNow();
                    devBuffer.deviceTime = new tTime(devBuffer.rawData.getTimestamp());
                    break;
                }

                case 0x1017:
                {
                    // Bottom-track and PTP records have a single version each, so they use one
                    // ring without a version check.
                    devBuffer = bt1Buffers[currBTBuffer];
                    blength = bt1Buffers.length;
                    currBTBuffer++;
                    if (currBTBuffer >= blength)
                        currBTBuffer = 0;

                    if (!devBuffer.tryWriteLock(6))
                    {
                        try
                        {
                            // Read data to 'empty' buffer
                            bt1Reader.read();
                            droppedCount++;
                        }
                        catch (IOException e)
                        {
                            System.out.println("IOException on Bottom Track data: " + e.getMessage());
                        }
                        updateRunStatus();
                        return true;
                    }
                    devBuffer.dropped = droppedCount;
                    droppedCount = 0;

                    devBuffer.type = btType1;
                    devBuffer.readError = !valid;
                    devBuffer.startTime.setTimeNow();
                    try
                    {
                        devBuffer.rawData.read();
                    }
                    catch (IOException e)
                    {
                        System.out.println("IOException on Bottom Track data: " + e.getMessage());
                        devBuffer.readError = true;
                    }
                    devBuffer.endTime.setTimeNow();
                    devBuffer.deviceTime = new tTime(devBuffer.rawData.getTimestamp());
                    break;
                }

                case 0x10B0:
                {
                    devBuffer = ptpBuffers[currPTPBuffer];
                    blength = ptpBuffers.length;
                    currPTPBuffer++;
                    if (currPTPBuffer >= blength)
                        currPTPBuffer = 0;

                    if (!devBuffer.tryWriteLock(6))
                    {
                        try
                        {
                            // Read data to 'empty' buffer
                            ptpReader.read();
                            droppedCount++;
                        }
                        catch (IOException e)
                        {
                            System.out.println("IOException on PTP data: " + e.getMessage());
                        }
                        updateRunStatus();
                        return true;
                    }
                    devBuffer.dropped = droppedCount;
                    droppedCount = 0;

                    devBuffer.type = ptpType;
                    devBuffer.readError = !valid;
                    devBuffer.startTime.setTimeNow();
                    try
                    {
                        devBuffer.rawData.read();
                    }
                    catch (IOException e)
                    {
                        System.out.println("IOException on PTP status data: " + e.getMessage());
                        devBuffer.readError = true;
                    }
                    devBuffer.endTime.setTimeNow();
                    devBuffer.deviceTime = new tTime(devBuffer.rawData.getTimestamp());
                    break;
                }


                // An unknown ID, or the -1 left by a port error, fills no buffer. It only
                // increments the drop count.
                default:
                {
                    // Unrecognized record: count it as dropped
                    droppedCount++;
                    break;
                }
            }

            updateRunStatus();

            // The buffer is queued once it is filled. The result then reflects errString, so an
            // error set during the read loop turns an otherwise completed read into false.
            queueBuffer(devBuffer);

            if (errString == null)
                return true;

            return false;
        }

    }

    public AD2CPInstrument(InstrumentConfig config)
    {
        // One device slot is requested from the base class, and the only device is placed in it.
        super(1, config);
        devices[0] = new AD2CPDevice();

        // Each Set is created as an inner instance of the shared dataBlock, one per record type
        // and version, matching the device buffer rings.
        burst1Set = dataBlock.new Set();
        burst2Set = dataBlock.new Set();
        burst3Set = dataBlock.new Set();
        cp1Set = dataBlock.new Set();
        cp2Set = dataBlock.new Set();
        cp3Set = dataBlock.new Set();
        bt1Set = dataBlock.new Set();
        ptpSet = dataBlock.new Set();
    }

    @Override
    protected boolean setFileName(String name, boolean collecting) throws IOException
    {
        // The name is changed only outside collection, and is passed to the device's comms as the
        // file it stores.
        if (!collecting)
        {
            AD2CPDevice ad2cp = (AD2CPDevice) devices[0];

            // Any Windows path is stripped to the last component.
            if (name.contains("\\"))
                name = name.substring(name.lastIndexOf("\\") + 1);

            // Dots are turned into colons so both dots and colons split components. For example,
            // "Sample01.a.b.c.d.e" splits into six parts; the first part, longer than six
            // characters, is cut to "Sampl", giving "Sampl.a.d.MDS".
            name = name.replace(".", ":");
            String comp[] = name.split(":");
            // Shorten a long first name component to 5 characters
            if (comp[0].length() > 6)
                comp[0] = comp[0].substring(0, 5);
            // With six or more components, the first, second and fifth are kept. Otherwise only
            // the first is used.
            if (comp.length >= 6)
            {
                name = comp[0] + "." + comp[1] + "." + comp[4] + ".MDS";
            }
            else
                name = comp[0] + ".MDS";

            // An empty name is sent when the device is not set to store data files.
            if (ad2cp.comms.storeDataFiles)
                ad2cp.comms.setFilename(name);
            else
                ad2cp.comms.setFilename("");

        }

        return true;
    }

    /**
     * Builds the five-frame layout used to display PTP status records, one frame per value, with
     * currBlock stepping through frames in the order the values are defined.
     */
    protected boolean createPTPStatusFormat(DataBlock.Set set)
    {
        // The set is declared with five frames, so exactly five blocks below may be filled.
        set.rate = (float) 0.1;
        set.set("PTP Status", 5, true);

        int currBlock = 0;
        // The time frame uses coefficients 0 and 1 with units of days. The four timing frames that
        // follow use 0.000001 with units of seconds.
        double[] coeff = new double [2];
        coeff [0] = 0.0;
        coeff[1] = 1.0;
        set.frames[currBlock].setFrame("MatTime", (short)1, (short)1, 0);
        set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
        set.frames[currBlock].setYAxes("", "days", 0.0, 0.0, (short)10, coeff);
        set.frames[currBlock].inputs[0].set("Matlab Time", 1, 0);
        set.frames[currBlock].comment = "";

        currBlock++;
        coeff = new double [2];
        coeff [0] = 0.0;
        coeff[1] = 0.000001;
        // Offset and Drift get a fixed display range of plus or minus 0.0005 s. The two path-delay
        // frames leave their range at 0.0 to 0.0.
        set.frames[currBlock].setFrame("Offset From Master", (short)1, (short)1, 8);
        set.frames[currBlock].setDisplayParameter(8);
        set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
        set.frames[currBlock].setYAxes("", "s", -0.0005, 0.0005, (short)9, coeff);
        set.frames[currBlock].inputs[0].set("Offset", 1, 0);
        set.frames[currBlock].comment = "";

        currBlock++;
        coeff = new double [2];
        coeff [0] = 0.0;
        coeff[1] = 0.000001;
        set.frames[currBlock].setFrame("SlaveToMaster", (short)1, (short)1, 0);
        set.frames[currBlock].setDisplayParameter(8);
        set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
        set.frames[currBlock].setYAxes("", "s", 0.0, 0.0, (short)9, coeff);
        set.frames[currBlock].inputs[0].set("SlaveToMaster", 1, 0);
        set.frames[currBlock].comment = "";


        currBlock++;
        coeff = new double [2];
        coeff [0] = 0.0;
        coeff[1] = 0.000001;
        set.frames[currBlock].setFrame("MasterToSlave", (short)1, (short)1, 0);
        set.frames[currBlock].setDisplayParameter(8);
        set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
        set.frames[currBlock].setYAxes("", "s", 0.0, 0.0, (short)9, coeff);
        set.frames[currBlock].inputs[0].set("MasterToSlave", 1, 0);
        set.frames[currBlock].comment = "";

        currBlock++;
        coeff = new double [2];
        coeff [0] = 0.0;
        coeff[1] = 0.000001;
        set.frames[currBlock].setFrame("Drift", (short)1, (short)1, 8);
        set.frames[currBlock].setDisplayParameter(8);
        set.frames[currBlock].setXAxes("", "", 0.0, 0.0, (short)0, coeff);
        set.frames[currBlock].setYAxes("", "s", -0.0005, 0.0005, (short)9, coeff);
        set.frames[currBlock].inputs[0].set("Drift", 1, 0);
        set.frames[currBlock].comment = "";

        // After this step currBlock equals 5, matching the frame count given to set.set above.
        currBlock++;


        return true;
    }

}
