/*
 * Wraps a networked AD2CP profiler as an InstrumentManager device, owning the network link, a
 * fixed pool of typed data buffers and two status lights. A constructed device is opened on a host
 * and port, then getConfiguration reads the instrument's settings and sizes every buffer from its
 * beam and cell counts. start switches the instrument into measurement mode, and stop or clearAll
 * return it to command mode, reopening the link when a socket is missing. Failures are recorded in
 * errString, usually only when it is still null, and are reported on a status light.
 */
package client.ad2cp;

import client.InstrumentManager;

import data.AttachDescriptor;
import data.InstrumentConfig;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Outer manager whose only shown member is the inner device class; its sendLightStatusMessage and
 * getNextStatusID calls are reached through AD2CPInstrument.this.
 */
public class AD2CPInstrument extends InstrumentManager {

    /**
     * Device that owns one NetworkComms link and the 257 buffers built in the constructor, and
     * that sends status light updates for this instrument.
     */
    public class AD2CPDevice extends InstrumentManager.DeviceManager {
        /**
         * Single link shared by every method here, for opening, configuring, switching modes and
         * run status; the buffer payloads are created as inner objects of it.
         */
        NetworkComms              comms;
        /**
         * Each typed array is a view onto a slice of the superclass buffer pool, holding the same
         * DeviceBuffer objects, not copies.
         */
        InstrumentManager.DeviceBuffer              [] burst1Buffers;
        InstrumentManager.DeviceBuffer              [] cp1Buffers;
        InstrumentManager.DeviceBuffer              [] burst2Buffers;
        InstrumentManager.DeviceBuffer              [] cp2Buffers;
        InstrumentManager.DeviceBuffer              [] burst3Buffers;
        InstrumentManager.DeviceBuffer              [] cp3Buffers;
        InstrumentManager.DeviceBuffer              [] bt1Buffers;
        InstrumentManager.DeviceBuffer              [] ptpBuffers;

        /**
         * Upper bound applied to the derived beam counts before buffers are sized.
         */
        int                               maxBeams = 4;
        /**
         * Cursors into the typed buffer arrays; the constructor sets them to 0 and nothing else
         * shown changes them.
         */
        int                               currBurstBuffer;
        int                               currCPBuffer;
        int                               currBTBuffer;
        int                               currPTPBuffer;
        /**
         * One spare payload object per data type, sized alongside the pooled buffers in
         * getConfiguration.
         */
        InstrumentManager.RawBufferInterface                      burst1Reader;
        InstrumentManager.RawBufferInterface                      cp1Reader;
        InstrumentManager.RawBufferInterface                      burst2Reader;
        InstrumentManager.RawBufferInterface                      cp2Reader;
        InstrumentManager.RawBufferInterface                      burst3Reader;
        InstrumentManager.RawBufferInterface                      cp3Reader;
        InstrumentManager.RawBufferInterface                      bt1Reader;
        InstrumentManager.RawBufferInterface                      ptpReader;
        /**
         * Sentinel buffer at pool index 0, marked with null rawData and type -1 so it cannot be
         * taken for a data buffer.
         */
        InstrumentManager.DeviceBuffer                            stopBuffer;
        /**
         * Type codes 0 to 7 are stored in each DeviceBuffer.type and name the payload format that
         * buffer holds.
         */
        short                             burstType1 = 0;
        short                             cpType1 = 1;
        short                             burstType2 = 2;
        short                             cpType2 = 3;
        short                             burstType3 = 4;
        short                             cpType3 = 5;
        short                             btType1 = 6;
        short                             ptpType = 7;
        int                               nBuffersType = 32;

        // One stop buffer plus nBuffersType buffers for each of the eight data types
        int                               nBuffers = (8*nBuffersType) + 1;
        /**
         * Beam counts derived in getConfiguration; they decide how many beams each burst,
         * current-profile and bottom-track payload is sized for.
         */
        int                               burstBeams,
                                            cpBeams;
        /**
         * Last status and error words that were reported; both start at 0, and updateRunStatus
         * sends a light only when one of them changes.
         */
        long                              oldStatus;
        long                              oldError;

        /**
         * Builds the link and carves the pool into consecutive slices in type order, giving each
         * buffer a payload of its type; payloads stay unsized until getConfiguration.
         */
        public AD2CPDevice () {
            super ();
            DeviceBuffer                buffers [];
            int                         cbf = 0;

            comms = new NetworkComms ();
            // Requests 8*32+1 = 257 buffers, then walks them with cbf: index 0 is the stop buffer,
            // burst1 takes 1-32, cp1 33-64, burst2 65-96, cp2 97-128, burst3 129-160, cp3 161-192,
            // bt1 193-224 and ptp 225-256.
            super.allocateBuffers (nBuffers);
            buffers = super.buffers;

            cbf = 0;

            buffers [cbf].rawData = null;
            buffers [cbf].type = -1;
            stopBuffer = buffers [cbf++];
            // Every slice follows the same pattern: a spare reader, then nBuffersType pool entries
            // tagged with the type code, with newConvert cleared.
            burst1Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            burst1Reader = comms.new DataFormatUoE ();
            for (int i = 0; i < burst1Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new DataFormatUoE ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = burstType1;
                burst1Buffers [i] = buffers [cbf];
                ++cbf;
            }
            cp1Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            cp1Reader = comms.new DataFormatUoE ();
            for (int i=0; i < cp1Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new DataFormatUoE ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = cpType1;
                cp1Buffers [i] = buffers [cbf];
                ++cbf;
            }
            burst2Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            burst2Reader = comms.new DataFormat2 ();
            for (int i = 0; i < burst2Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new DataFormat2 ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = burstType2;
                burst2Buffers [i] = buffers [cbf];
                ++cbf;
            }
            cp2Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            cp2Reader = comms.new DataFormat2 ();
            for (int i=0; i < cp2Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new DataFormat2 ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = cpType2;
                cp2Buffers [i] = buffers [cbf];
                ++cbf;
            }
            burst3Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            burst3Reader = comms.new DataFormat3 ();
            for (int i = 0; i < burst3Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new DataFormat3 ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = burstType3;
                burst3Buffers [i] = buffers [cbf];
                ++cbf;
            }
            cp3Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            cp3Reader = comms.new DataFormat3 ();
            for (int i=0; i < cp3Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new DataFormat3 ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = cpType3;
                cp3Buffers [i] = buffers [cbf];
                ++cbf;
            }
            bt1Buffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            bt1Reader = comms.new BottomTrackFormat1 ();
            for (int i=0; i < bt1Buffers.length; ++i) {
                buffers [cbf].rawData = comms.new BottomTrackFormat1 ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = btType1;
                bt1Buffers [i] = buffers [cbf];
                ++cbf;
            }
            ptpBuffers = new InstrumentManager.DeviceBuffer [nBuffersType];
            ptpReader = comms.new PTPStatusFormat ();
            for (int i=0; i < ptpBuffers.length; ++i) {
                buffers [cbf].rawData = comms.new PTPStatusFormat ();
                buffers [cbf].newConvert = false;
                buffers [cbf].type = ptpType;
                ptpBuffers [i] = buffers [cbf];
                ++cbf;
            }
            currCPBuffer = 0;
            currBurstBuffer = 0;
            currBTBuffer = 0;
            currPTPBuffer = 0;
        }
        /**
         * Two lights are used: the connection and error light at getNextStatusID(), and the
         * run-status light at getNextStatusID() + 1.
         */
        public short getStatusLightCount () {
            return (2);
        }
        /**
         * Returns false with errString set when the network link cannot be opened; otherwise the
         * result of super.open decides.
         */
        public boolean open (AttachDescriptor.tAttachDescriptor desc) {
            // With no host name or a zero port, no network connection is tried and the superclass
            // decides the result alone.
            if (desc.hostName == null || desc.port == 0)
                return (super.open (desc));

            if (comms.openPort (desc.hostName, desc.port, desc.timeout, desc.username, desc.password)) {
                return (super.open (desc));
            }
            // A message already in errString is kept, so a more specific reason recorded earlier
            // is not overwritten by this generic one.
            if (errString == null)
                errString = ("No instrument detected on " + desc.hostName + ":" + desc.port);

            return (false);
        }
        public void close () {
            super.close ();
            comms.close ();
        }
        /**
         * Runs the superclass configure first, then sends the instrument's config block to the
         * device.
         */
        public boolean configure (InstrumentConfig.DeviceConfig c) {
            super.configure (c);
            // Casting throws ClassCastException for any config type other than AD2CPDeviceConfig.
            AD2CPInstrumentConfig.AD2CPDeviceConfig              cfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) c;
            AD2CPData.AD2CP_config_t                             ac = cfg.cfg;

            try {
                if (!comms.setConfig (ac)) {
                    if (errString == null)
                        errString = "setConfig failed";
                    return (false);
                }
            }
            catch (IOException ioex) {
                // Unlike the false-return path, an I/O failure always overwrites errString and is
                // also shown on the connection light.
                if (ioex instanceof EOFException) {
                    errString = "Port timeout waiting for configuration response";
                }
                else {
                    errString = "Communications error setting configuration: " + ioex.getMessage ();
                }
                AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID (), errString, (short) 1, (short) 0);
                return (false);
            }

            return (true);
        }
        /**
         * Reads the board configuration, then the instrument configuration, updates the run-status
         * light, sizes all buffers, and in command mode also reads hardware info.
         */
        public boolean getConfiguration (InstrumentConfig.DeviceConfig c) {
            AD2CPInstrumentConfig.AD2CPDeviceConfig              cfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) c;
            AD2CPData.AD2CP_config_t                             ac = cfg.cfg;
            // Snapshot taken before any read; on an I/O failure it replaces cfg.cfg, so the
            // caller's config holds the pre-call values instead of the object that getConfig was
            // filling.
            AD2CPData.AD2CP_config_t                             tempcfg = (AD2CPData.AD2CP_config_t) ac.clone ();

            cfg.port = comms.port;
            cfg.ipAddress = comms.ipAddress;
            try {
                if (!comms.sec.getFullConfig (cfg.configSEC, cfg.boardInfo)) {
                    if (errString == null)
                        errString = "GetConfiguration failed during SEC";
                    return (false);
                }

                if (!comms.getConfig (ac)) {
                    if (errString == null)
                        errString = "GetConfiguration failed";
                    return (false);
                }
                // A startMode of 2 is treated as command mode: the run-status light shows "No
                // errors" with color 4, or "Not in command mode" with color 3 and format 1.
                if (ac.startMode == 2) {
                    AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID () + 1, "No errors", (short) 4, (short) 0);
                }
                else {
                    AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID () + 1, "Not in command mode", (short) 3, (short) 1);
                }
                // A zero beam count means "derive it": vertical direction 1 or 2 gives 3 beams,
                // anything else 4. For example, nBeams 0 with direction 2 gives 3 beams.
                burstBeams = (short) ac.burst_nBeams;
                if (ac.burst_nBeams == 0) {
                    if (ac.plan_verticalDirection == 1 ||
                        ac.plan_verticalDirection == 2)
                        burstBeams = 3;
                    else
                        burstBeams = 4;

                    // Only the derived burst value passes through this cap; a nonzero burst_nBeams
                    // from the instrument is used as reported.
                    if (burstBeams > maxBeams)
                        burstBeams = maxBeams;
                }
                cpBeams = ac.cp_nBeams;
                if (cpBeams == 0) {
                    if (ac.plan_verticalDirection == 1 ||
                        ac.plan_verticalDirection == 2)
                        cpBeams = 3;
                    else
                        cpBeams = 4;
                }
                // The cp count is capped whether it was reported or derived, so a reported 5
                // becomes 4.
                if (cpBeams > maxBeams)
                    cpBeams = maxBeams;
                // Sizes all 32 pooled payloads of each type before the spare readers; bottom track
                // uses the cp beam count with a single cell. The PTP buffers are not sized here.
                for (int i = 0; i < nBuffersType; ++i) {
                    ((NetworkComms.DataFormatUoE) burst1Buffers [i].rawData).allocate (burstBeams, ac.burst_nCells);
                    ((NetworkComms.DataFormatUoE) cp1Buffers [i].rawData).allocate (cpBeams, ac.cp_nCells);

                    ((NetworkComms.DataFormat2) burst2Buffers [i].rawData).allocate (burstBeams, ac.burst_nCells);
                    ((NetworkComms.DataFormat2) cp2Buffers [i].rawData).allocate (cpBeams, ac.cp_nCells);

                    ((NetworkComms.DataFormat3) burst3Buffers [i].rawData).allocate (burstBeams, ac.burst_nCells);
                    ((NetworkComms.DataFormat3) cp3Buffers [i].rawData).allocate (cpBeams, ac.cp_nCells);

                    ((NetworkComms.BottomTrackFormat1) bt1Buffers [i].rawData).allocate (cpBeams, 1);
                }
                ((NetworkComms.DataFormatUoE) burst1Reader).allocate (burstBeams, ac.burst_nCells);
                ((NetworkComms.DataFormatUoE) cp1Reader).allocate (cpBeams, ac.cp_nCells);

                ((NetworkComms.DataFormat2) burst2Reader).allocate (burstBeams, ac.burst_nCells);
                ((NetworkComms.DataFormat2) cp2Reader).allocate (cpBeams, ac.cp_nCells);

                ((NetworkComms.DataFormat3) burst3Reader).allocate (burstBeams, ac.burst_nCells);
                ((NetworkComms.DataFormat3) cp3Reader).allocate (cpBeams, ac.cp_nCells);

                ((NetworkComms.BottomTrackFormat1) bt1Reader).allocate (cpBeams, 1);

                // Hardware info is read only in command mode; its failure returns false even
                // though the configuration was already read.
                if (ac.startMode == 2) {
                    if (!comms.getHWInfo (cfg.bbpInfo)) {
                        if (errString == null)
                            errString = "GetHWInfo failed";
                        return (false);
                    }
                }
                return (true);
            }
            catch (IOException ioex) {
                if (ioex instanceof EOFException) {
                    errString = "Port timeout while retrieving configuration ";
                }
                else if (ioex instanceof SocketException) {
                    // Only a socket error closes the link here; timeouts and other I/O errors
                    // leave it open.
                    comms.close ();
                    errString = "Communications error while retrieving configuration: " + ioex.getMessage ();
                }
                else {
                    if (ioex.getMessage () == null) {
                        errString = "Communications error while retrieving configuration";
                    }
                    else {
                        errString = "Communications error while retrieving configuration: " + ioex.getMessage ();
                    }
                }
                AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID (), errString, (short) 1, (short) 2);
                cfg.cfg = tempcfg;
                return (false);
            }
        }
        /**
         * Propagates the flag to the link and its SEC channel, then clears errString so the next
         * failure records its own message instead of keeping a stale one.
         */
        public void testMode (boolean t) {
            super.testMode (t);
            comms.testMode (t);
            comms.sec.testMode (t);
            errString = null;
        }
        public boolean setup () {
            return (true);
        }
        /**
         * Shows the connection on the first light as ip:port-timeout, with the timeout printed
         * without fraction digits, for example 10.0 as "10".
         */
        public void clearConnectStatus () {
            DecimalFormat            form = new DecimalFormat ("#");
            AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID (), comms.ipAddress + ":" + comms.port + "-" + form.format (comms.timeout), (short) 4, (short) 0);
        }
        /**
         * Resets the link's run status with -1 and 0, reports the resulting status, then repaints
         * the connection light; used after each successful mode switch.
         */
        public void initStatus () {
            comms.updateRunStatus (-1L, 0L);
            updateRunStatus ();
            clearConnectStatus ();
        }
        /**
         * Measurement mode is entered before super.start runs, so the superclass only starts once
         * the instrument has accepted the switch.
         */
        public boolean start () {
            try {
                if (comms.switchMeasurementMode ()) {
                    initStatus ();
                    super.start ();
                    return (true);
                }
                if (errString == null)
                    errString = "Failed to switch into measurement mode";
            }
            catch (IOException ioex) {
                if (ioex instanceof EOFException) {
                    errString = "Port timeout while starting data collection";
                }
                else if (ioex.getMessage () == null) {
                    errString = "Communications error while starting data collection";
                }
                else {
                    errString = "Communications error while starting data collection: " + ioex.getMessage ();
                }
            }
            // Every failure path, including an I/O exception, falls through to here and shows
            // errString on the connection light.
            AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID (), errString, (short) 1, (short) 0);
            return (false);
        }
        /**
         * Stops the superclass first, then returns the instrument to command mode through
         * clearAll, whose result is returned.
         */
        public boolean stop () {
            super.stop ();
            return (clearAll ());
        }
        /**
         * Brings the link back to a usable state and, when the stored config says command mode,
         * switches the instrument back; super.clearAll runs on every non-exception path.
         */
        public boolean clearAll () {
            // Resets the dropped-packet counter whenever the device is cleared.
            droppedCount = 0;
            try {
                // Either socket missing or closed closes the whole link, so both channels are then
                // reopened together.
                if (comms.secSocket == null || comms.secSocket.isClosed ())
                    comms.close ();
                if (comms.socket == null || comms.socket.isClosed ())
                    comms.close ();
                // Reopening depends only on the socket references being null, not on whether they
                // are closed.
                if (comms.secSocket == null || comms.socket == null) {
                    comms.reOpenPort ();
                }
                AD2CPInstrumentConfig.AD2CPDeviceConfig              cfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) config;
                // The mode switch is attempted only when a config has been stored and its
                // startMode is 2; otherwise clearing is reported as success.
                if (cfg != null && cfg.cfg != null && cfg.cfg.startMode == 2) {
                    if (comms.switchCommandMode ()) {
                        initStatus ();
                        super.clearAll ();
                        return (true);
                    }
                    // Superclass state is cleared even when the switch fails, so a false return
                    // still leaves the buffers reset.
                    super.clearAll ();
                    if (errString == null)
                        errString = "Switch to command mode failed";
                    return (false);
                }
                super.clearAll ();
                return (true);
            }
            catch (IOException ioex) {
                // Pending input is discarded before any recovery, so leftover bytes are not read
                // as the reply to the next command.
                comms.flushInput ();
                // After a timeout the link is closed and reopened, and clearAll returns whether
                // the reopen succeeded.
                if (ioex instanceof EOFException) {
                    if (errString == null) {
                        errString = "Port timeout";
                    }
                    else {
                        if (ioex.getMessage () == null)
                            errString = "Timeout error";
                        else
                            errString = "Timeout error: " + ioex.getMessage ();
                    }
                    comms.close ();
                    System.out.println ("Clear all timeout: Reopening port");
                    return (comms.reOpenPort ());
                }
                // An error whose message contains "Checksum" is treated as recoverable: input is
                // flushed again and true is returned without reopening.
                if (ioex.getMessage () != null && ioex.getMessage ().contains ("Checksum")) {
                    comms.flushInput ();
                    return (true);
                }
                else {
                    if (ioex.getMessage () == null) {
                        errString = "IO error while stopping data collection";
                    }
                    else {
                        errString = "IO error while stopping data collection: " + ioex.getMessage ();
                    }
                }
                // Any other I/O error also ends in a close and reopen, with the reopen result as
                // the return value.
                comms.close ();
                System.out.println ("Clear all IO Exception: Reopening port");
                return (comms.reOpenPort ());
            }
        }
        /**
         * Builds the run-status text from the link's status and error words and sends it to the
         * second light only when either word has changed.
         */
        public void updateRunStatus () {
            long                     status = comms.status,
                                        error = comms.error;
            String                   text = "";
            short                    color = 4,
                                         format = 0;

            // Because both old words start at 0, a first call with status and error both 0 sends
            // nothing.
            if (oldStatus != status || oldError != error) {
                text = "No instrument errors.  ";
                // Any nonzero error replaces the text with the hex error, for example error 0x10
                // gives "Error status 0x10", colors the light 2 and also prints it to the console.
                if (error != 0) {
                    color = 2;
                    text = "Error status 0x" + Long.toHexString (error);
                    System.out.println (comms.ipAddress + ":" + text);
                }
                // Orientation and auto-orientation are 3-bit fields of the status word
                int                      orientation = (int) ((status >> 25) & 0x7),
                                            autoOrient = (int) ((status >> 22) & 0x7);
                String                   orientationDescription = "",
                                             axes = "";

                // A value of 7 in either field suppresses the orientation text. For example,
                // orientation 5 with auto 1 gives "Z DOWN : Auto Z Up/Down".
                if (orientation != 7 && autoOrient != 7) {
                    switch (orientation) {
                        case 0: orientationDescription += "X UP";
                                axes = "X";
                                break;
                        case 1: orientationDescription += "X DOWN";
                                axes = "X";
                                break;
                        case 2: orientationDescription += "Y UP";
                                axes = "Y";
                                break;
                        case 3: orientationDescription += "Y DOWN";
                                axes = "Y";
                                break;
                        case 4: orientationDescription += "Z UP";
                                axes = "Z";
                                break;
                        case 5: orientationDescription += "Z DOWN";
                                axes = "Z";
                                break;
                        // Orientation 6 lands here, leaving axes empty, so an auto value of 1
                        // would then read "Auto  Up/Down".
                        default: orientationDescription += "UNKNOWN";
                                break;
                    }

                    // Any auto value other than 1 or 2 is reported as fixed orientation.
                    switch (autoOrient) {
                        case 1: orientationDescription += " : Auto " + axes + " Up/Down";
                                break;
                        case 2: orientationDescription += " : Auto 3D";
                                break;
                        default: orientationDescription += " : Fixed";
                                break;
                    }
                    text += orientationDescription;
                }
                // Remembering the words only after sending means an unchanged status never repeats
                // the same light message.
                AD2CPInstrument.this.sendLightStatusMessage (AD2CPInstrument.this.getNextStatusID () + 1, text, color, format);
                oldStatus = status;
                oldError = error;
            }
        }

        /**
         * Current local date and time, formatted with a short date and a medium time style.
         */
        String                   currentTime () {
            Calendar                 cal = Calendar.getInstance ();
            DateFormat               df = DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.MEDIUM);
            return (df.format (cal.getTime ()));
        }

        int                      rcount = 0;
        /**
         * Reset to 0 by clearAll.
         */
        int                      droppedCount;
    }
}
