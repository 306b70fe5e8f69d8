/*
 * Turns AD2CP instrument packets into per-beam velocity, amplitude and correlation arrays plus
 * header fields, and writes them back out in a fixed binary record layout. DataFormat2 and
 * DataFormat3 each take an inherited header, decode its packed fields, check the beam and cell
 * counts against the arrays set up by allocate, and then read the payload rows. allocate must run
 * before read or write, because the arrays start out null. When testNoHardware is set, read builds
 * a synthetic record instead of touching the stream. It also sleeps for one sample period, so a
 * caller that loops on read runs at about the configured rate.
 */
package client.ad2cp;

import client.InstrumentManager;

import comms.TypeIO;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Instrument manager whose two fields drive the synthetic pattern. They are shared by every device
 * and by both data formats, so test-mode calls on any of them advance the same pattern.
 */
public class AD2CPInstrument extends InstrumentManager {


    /**
     * Synthetic frame counter, raised once per test-mode read. It sets the sine phase (modulo
     * 2000) and picks the full-amplitude frames (modulo 500).
     */
    int timeMove = 0;
    /**
     * Amplitude factor for the synthetic velocity. It is 1 on frames where timeMove is a multiple
     * of 500 and 0.5 on all other frames, so one frame in 500 is twice as large.
     */
    double ampMult = 1;

    /**
     * Device whose config field the readers cast to AD2CPInstrumentConfig.AD2CPDeviceConfig to get
     * the user settings.
     */
    public class AD2CPDevice extends DeviceManager {

        /**
         * Holds the stream and decode helpers plus counters that both packet formats below share,
         * so their test-mode timestamps draw on one dCount sequence.
         */
        public class DeviceComms {

            /**
             * When true, both read methods make synthetic data and never touch dataStream.
             */
            boolean testNoHardware = false;
            /**
             * typeIO decodes and encodes the payload arrays and the record fields; dataStream.dIn
             * is the source that both super.read and the payload reads take bytes from.
             */
            TypeIO typeIO;
            BinaryDataStream dataStream;

            /**
             * Run status and error, filled by test mode and reported through updateRunStatus after
             * each hardware read.
             */
            public long status = 0;
            public long error = 0;

            /**
             * Count of synthetic records, used to build evenly spaced test timestamps.
             */
            int dCount = 0;
            /**
             * Last headconfig value seen. It starts at 0, so the first packet is recorded without
             * a log line and only later changes are printed.
             */
            int oldSensors = 0;

            /**
             * Decoder for format-2 packets. Flag bits in the inherited header fields decide which
             * payload arrays are read and which optional sensor fields write emits.
             */
            public class DataFormat2 extends AD2CPData.AD2CP_DataFormat2_t implements RawBufferInterface {

                /**
                 * Indexed as [beam][cell]. Amplitude and correlation are held as shorts so that
                 * unsigned 8-bit values fit without turning negative.
                 */
                short velocityData[][], amplitudeData[][];
                short correlationData[][];

                /**
                 * Shape requested through allocate; incoming packets must match it exactly, or
                 * read throws.
                 */
                int cfgBeams, cfgCells;
                /**
                 * Time in units of 100 microseconds, so 1.5 s is stored as 15000.
                 */
                long timeStamp;
                double matTime;

                boolean pressureSensor, temperatureSensor, tiltSensor, compass;
                int dataCells, dataBeams, dataCoord;
                boolean velPresent, ampPresent, corrPresent;
                /**
                 * Physical beam number for each logical beam. Its length becomes 5 or 4 depending
                 * on the path taken in read, and that changes how many bytes write emits.
                 */
                byte physicalBeam[] = new byte[5];

                public DataFormat2() {

                    velocityData = null;
                    amplitudeData = null;
                    correlationData = null;

                }

                /**
                 * Sets the expected shape and reuses the existing arrays when they already have
                 * that size. A shape change replaces all three arrays, so any earlier contents are
                 * lost.
                 */
                public void allocate(int beams, int bins) {

                    cfgBeams = beams;
                    cfgCells = bins;

                    // Only velocityData is checked, because the three arrays are always created
                    // together with the same size.
                    if (velocityData == null || velocityData.length != beams || velocityData[0].length != bins) {
                        velocityData = new short[beams][bins];
                        amplitudeData = new short[beams][bins];
                        correlationData = new short[beams][bins];
                    }
                }

                /**
                 * Fills this object from one packet, or with synthetic values in test mode. It
                 * holds the object lock, so it never overlaps write on the same record.
                 */
                @Override
                public synchronized void read() throws IOException {

                    AD2CPData.AD2CP_config_t ad2cpCfg = null;
                    // Casting a null config works in Java; ad2cpCfg stays null, and later steps
                    // fall back to defaults whenever it is null.
                    AD2CPInstrumentConfig.AD2CPDeviceConfig devcfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) AD2CPDevice.this.config;

                    if (AD2CPDevice.this.config != null) {
                        ad2cpCfg = devcfg.cfg;
                    }

                    // Test path: every header field, flag and array is set here, and the method
                    // returns before any stream access.
                    if (testNoHardware) {
                        pressureSensor = true;
                        temperatureSensor = true;
                        compass = true;
                        tiltSensor = true;

                        // Packs the beam count into bits 12–15 and the cell count into the low
                        // bits, the same layout the hardware path unpacks. For example, 4 beams
                        // and 20 cells give 0x4014.
                        beams_cy_cells = (short) ((cfgBeams << 12) | cfgCells);
                        // matTime is taken from the value timeStamp holds on entry, before the
                        // next line advances it.
                        matTime = convertToMatlab(timeStamp * 1000.0);

                        // Spaces records by the sample period in 100 µs units. With a rate of 2
                        // and dCount 3, this gives 10000·3/2 = 15000, which is 1.5 s.
                        timeStamp = (long) (10000 * (double) dCount / ad2cpCfg.burst_sampleRate);
                        dCount++;

                        status = (short) (0xf0 + cfgBeams);
                        temperature = 2100;
                        soundSpeed = 15123;
                        pitch = -234;
                        roll = -5678;
                        heading = 5;
                        pressure = 12345678L;

                        status = 1;
                        error = 0;

                        headconfig = 255;
                        velocityScaling = -3;
                        ambVelocity = 4000;
                        blanking = 200;

                        if (ad2cpCfg != null) {
                            // Scales the configured cell size by 1000 into the integer field; 0.5
                            // becomes 500.
                            cellSize = (int) (ad2cpCfg.cp_cellSize * 1000);
                        }

                        magnHxHyHz[0] = (short) (8000);
                        magnHxHyHz[1] = (short) (6000);
                        magnHxHyHz[2] = (short) (5000);

                        accl3D[0] = (byte) (-10);
                        accl3D[1] = (byte) (-15);
                        accl3D[2] = (byte) (-20);

                        powerLevel = (byte) 100;
                        transmitEnergy = 36;
                        serialNumber = 123456L;

                        DataSetDescription = 0x14e5;

                        // Version 2 gets five beam entries with the fifth repeating beam 4. Any
                        // other version gets four entries, and the array is reallocated whenever
                        // its length is wrong for the branch.
                        if (version == 2) {
                            if (physicalBeam.length == 4) {
                                physicalBeam = new byte[5];
                            }
                            physicalBeam[0] = 1;
                            physicalBeam[1] = 2;
                            physicalBeam[2] = 3;
                            physicalBeam[3] = 4;
                            physicalBeam[4] = 4;
                        } else {
                            if (physicalBeam.length == 5) {
                                physicalBeam = new byte[4];
                            }
                            physicalBeam[0] = 1;
                            physicalBeam[1] = 2;
                            physicalBeam[2] = 3;
                            physicalBeam[3] = 4;
                        }

                        velPresent = true;
                        ampPresent = true;
                        corrPresent = true;

                        // Synthetic test pattern
                        for (int c = 0; c < cfgBeams; c++) {
                            for (int b = 0; b < cfgCells; b++) {
                                // Base velocity amplitude is the configured burst velocity range,
                                // or 10 with no config. It is scaled by 1000 and by ampMult below,
                                // so a range of 2.5 on an ordinary frame gives 1250.
                                double amp = 10.0;
                                if (ad2cpCfg != null) {
                                    amp = ad2cpCfg.burst_velocityRange;
                                }
                                int i = timeMove % 250;
                                // Recomputed for every cell but depends only on timeMove, so all
                                // cells of one frame share the same factor.
                                if (timeMove % 500 == 0) {
                                    ampMult = 1;
                                } else {
                                    ampMult = 0.5;
                                }
                                amp = amp * 1000.0 * ampMult;
                                // Eight sine periods across the cells, scaled by (c+1)/cfgBeams so
                                // later beams are larger. The phase moves π/20 per frame, which
                                // repeats every 40 frames.
                                velocityData[c][b] = (short) (amp * ((double) (c + 1) / cfgBeams) * Math.sin(16 * Math.PI * b / cfgCells + (double) (timeMove % 2000) * Math.PI / 20));
                                // Two sine periods folded by abs, giving four humps that peak at
                                // 150 along the profile.
                                amplitudeData[c][b] = (short) (150.0 * Math.abs(Math.sin(4.0 * Math.PI * b / cfgCells)));
                                // Integer division gives a constant per beam: 25, 50, 75, 100 for
                                // beams 0 to 3.
                                correlationData[c][b] = (short) (100 * (c + 1) / 4);
                                // Zeroes the last four cells; with 20 cells, cells 16 to 19 become
                                // 0.
                                if (b > cfgCells - 5) {
                                    correlationData[c][b] = 0;
                                }
                            }

                        }

                        // Advanced after both loops, so every cell in the frame uses the same
                        // phase.
                        timeMove++;

                        try {
                            // Sleeps one sample period, for example 250 ms at a rate of 4. A
                            // missing config or a zero rate falls back to 500 ms, which also
                            // avoids dividing by zero. An interrupt just ends the sleep early.
                            if (ad2cpCfg != null && ad2cpCfg.burst_sampleRate != 0) {
                                Thread.sleep((long) (1000.0 / ad2cpCfg.burst_sampleRate));
                            } else {
                                Thread.sleep(500);
                            }

                        } catch (InterruptedException e) {
                        }
                        // Skips all decoding, so the sensor flags set above are not overridden by
                        // the config.
                        return;
                    }

                    // Reads the fixed header into the inherited fields; everything below depends
                    // on it.
                    super.read(dataStream.dIn);

                    Calendar cal = Calendar.getInstance();

                    // Splits the packed word: the low 10 bits are cells, bits 10–11 the coordinate
                    // code, bits 12–15 beams. 0x4014 gives 20 cells, code 0 and 4 beams. Masking
                    // after widening to int gives the same result for a negative short.
                    dataCells = beams_cy_cells & 0x3ff;
                    dataCoord = (beams_cy_cells & 0xc00) >> 10;
                    dataBeams = (beams_cy_cells & 0xf000) >> 12;

                    // Reports header-flag changes after the first packet so that a change in the
                    // instrument setup mid-run is visible.
                    if (oldSensors != headconfig) {
                        if (oldSensors != 0) {
                            System.out.println("Headconfig field changed from " + oldSensors + " to " + headconfig);
                        }
                        oldSensors = headconfig;
                    }

                    // The low four headconfig bits mark which optional sensor values exist.
                    pressureSensor = (headconfig & 0x1) != 0;
                    temperatureSensor = (headconfig & 0x2) != 0;
                    compass = (headconfig & 0x4) != 0;
                    tiltSensor = (headconfig & 0x8) != 0;

                    // Bits 0x20, 0x40 and 0x80 mark which payload arrays follow the header; clear
                    // bits mean those bytes are absent from the stream.
                    velPresent = (headconfig & 0x20) != 0;
                    ampPresent = (headconfig & 0x40) != 0;
                    corrPresent = (headconfig & 0x80) != 0;

                    // Unpack 3-bit physical beam numbers
                    int beams = DataSetDescription;
                    // Always five 3-bit fields here, because a test-mode run may have left four
                    // entries. The lowest bits come first, so 209 (binary 011 010 001) unpacks to
                    // 1, 2, 3, 0, 0.
                    if (physicalBeam.length != 5) {
                        physicalBeam = new byte[5];
                    }
                    for (int i = 0; i < 5; i++) {
                        physicalBeam[i] = (byte) (beams & 0x7);
                        beams = (beams >> 3);
                    }

                    // The config wins over the header bits for the four sensor flags, and those
                    // flags decide which sensor fields write emits. The payload presence flags are
                    // not overridden.
                    if (ad2cpCfg != null) {     // Force these to the user requested values
                        pressureSensor = ad2cpCfg.pressure != 0;
                        temperatureSensor = ad2cpCfg.temperature != 0;
                        compass = ad2cpCfg.compass != 0;
                        tiltSensor = ad2cpCfg.tilt != 0;
                    }

                    // Passes the header's run status on to the device manager after every hardware
                    // packet.
                    updateRunStatus(status, error);

                    // getInstance carries the current time including milliseconds; clear() zeroes
                    // the fields that set() does not touch, so sub-second time comes only from
                    // microSeconds100.
                    cal.clear();
                    cal.set(year + 1900,
                            month,
                            day,
                            hour,
                            minute,
                            seconds);

                    // Timestamp in units of 100 microseconds
                    timeStamp = cal.getTimeInMillis() * 10 + microSeconds100;
                    // getTimestamp and write both read the 100 µs value; matTime is the same
                    // instant passed through convertToMatlab.
                    matTime = convertToMatlab(timeStamp * 0.0001);

                    // Both checks throw before any payload is read, so the fixed-size arrays are
                    // never filled from a packet of a different shape.
                    if (dataBeams != cfgBeams) {
                        throw new IOException("Received data beam count " + dataBeams + " not equal to allocated beam count " + cfgBeams);
                    }
                    if (cfgCells != dataCells) {
                        throw new IOException("Received cell count " + dataCells + " not equal to allocated cell count " + cfgCells);
                    }

                    // The payload order on the wire is velocity, then amplitude, then correlation,
                    // with one call per beam row and each block present only when its flag is set.
                    if (velPresent) {
                        for (int c = 0; c < dataBeams; c++) {
                            typeIO.readInt16_t(velocityData[c], dataStream.dIn);
                        }
                    }
                    if (ampPresent) {
                        for (int c = 0; c < dataBeams; c++) {
                            typeIO.readUint8_t(amplitudeData[c], dataStream.dIn);
                        }
                    }
                    if (corrPresent) {
                        for (int c = 0; c < dataBeams; c++) {
                            typeIO.readUint8_t(correlationData[c], dataStream.dIn);
                        }
                    }

                }

                @Override
                public synchronized void process() {

                }

                /**
                 * Converts 100 µs units to seconds: 15003 becomes 1.5003.
                 */
                @Override
                public double getTimestamp() {
                    return timeStamp * 0.0001;
                }

                /**
                 * Writes one record in a fixed order. Velocity goes out as scaled floats, then
                 * correlation before amplitude, which differs from the read order, so consumers
                 * must follow this order. Then come the header fields and finally the sensor
                 * values selected by the flags.
                 */
                @Override
                public synchronized void write(DataOutputStream dOut) throws IOException {

                    // velocityScaling is a power-of-ten exponent: at -3 a raw 1234 is written as
                    // 1.234.
                    double vMult = Math.pow(10, velocityScaling);

                    if (velPresent) {
                        for (int b = 0; b < cfgBeams; b++) {
                            for (int c = 0; c < cfgCells; c++) {
                                typeIO.writeFloat((float) (velocityData[b][c] * vMult), dOut);
                            }
                        }
                    }
                    // Byte rows go out beam by beam in the same presence-gated way as velocity.
                    if (corrPresent) {
                        for (int b = 0; b < cfgBeams; b++) {
                            typeIO.writeUint8_t(correlationData[b], dOut);
                        }
                    }
                    if (ampPresent) {
                        for (int b = 0; b < cfgBeams; b++) {
                            typeIO.writeUint8_t(amplitudeData[b], dOut);
                        }
                    }
                    // The trailer always follows: time in 100 µs units, the converted matTime,
                    // then the serial number.
                    typeIO.writeInt64_t(timeStamp, dOut);
                    typeIO.writeDouble(matTime, dOut);
                    typeIO.writeUint32_t(serialNumber, dOut);

                    typeIO.writeUint16_t(soundSpeed, dOut);
                    // In this format error and status are each written as 16-bit values.
                    typeIO.writeUint16_t(error, dOut);
                    typeIO.writeUint16_t(status, dOut);

                    typeIO.writeUint16_t(cellSize, dOut);
                    typeIO.writeUint16_t(blanking, dOut);
                    typeIO.writeUint16_t(velocityRange, dOut);
                    typeIO.writeUint16_t(battery, dOut);
                    typeIO.writeInt16_t(magnHxHyHz, dOut);
                    typeIO.writeInt16_t(accl3D, dOut);

                    typeIO.writeUint16_t(ambVelocity, dOut);
                    typeIO.writeUint16_t(transmitEnergy, dOut);
                    typeIO.writeInt8_t(powerLevel, dOut);
                    // Emits one byte per entry, so the record holds four or five beam bytes
                    // depending on physicalBeam's current length.
                    typeIO.writeInt8_t(physicalBeam, dOut);

                    // Optional sensor fields appear in the order temperature, pressure, heading,
                    // pitch and roll, each only when its flag is set. Readers of the record must
                    // apply the same flags.
                    if (temperatureSensor) {
                        typeIO.writeInt16_t(temperature, dOut);
                    }
                    if (pressureSensor) {
                        typeIO.writeUint32_t(pressure, dOut);
                    }
                    if (compass) {
                        typeIO.writeUint16_t(heading, dOut);
                    }
                    if (tiltSensor) {
                        typeIO.writeInt16_t(pitch, dOut);
                        typeIO.writeInt16_t(roll, dOut);
                    }

                }
            }


            /**
             * Source of synthetic ensemble numbers for DataFormat3, starting at 0 and rising by
             * one per test record.
             */
            int ensembleCount = 0;

            /**
             * Decoder for format-3 packets. It follows DataFormat2, but beam numbers are unpacked
             * as four 4-bit fields and the record carries 32-bit status and error, two
             * temperatures and an ensemble counter.
             */
            public class DataFormat3 extends AD2CPData.AD2CP_DataFormat3_t implements RawBufferInterface {

                short velocityData[][], amplitudeData[][];
                short correlationData[][];

                int cfgBeams, cfgCells;
                long timeStamp;
                double matTime;

                boolean pressureSensor, temperatureSensor, tiltSensor, compass;
                int dataCells, dataBeams, dataCoord;
                boolean velPresent, ampPresent, corrPresent;
                byte physicalBeam[] = new byte[5];

                public DataFormat3() {

                    velocityData = null;
                    amplitudeData = null;
                    correlationData = null;

                }

                /**
                 * Same reuse rule as DataFormat2.allocate; the arrays are replaced only when the
                 * beam or cell count changes.
                 */
                public void allocate(int beams, int bins) {

                    cfgBeams = beams;
                    cfgCells = bins;


                    if (velocityData == null || velocityData.length != beams || velocityData[0].length != bins) {
                        velocityData = new short[beams][bins];
                        amplitudeData = new short[beams][bins];
                        correlationData = new short[beams][bins];
                    }
                }

                /**
                 * Same flow as DataFormat2.read: a synthetic record in test mode, otherwise
                 * header, flags, time, shape checks and payload.
                 */
                @Override
                public synchronized void read() throws IOException {

                    AD2CPData.AD2CP_config_t ad2cpCfg = null;
                    AD2CPInstrumentConfig.AD2CPDeviceConfig devcfg = (AD2CPInstrumentConfig.AD2CPDeviceConfig) AD2CPDevice.this.config;

                    if (AD2CPDevice.this.config != null) {
                        ad2cpCfg = devcfg.cfg;
                    }

                    if (testNoHardware) {
                        // Numbers synthetic ensembles 0, 1, 2, … in call order.
                        ensembleCounter = ensembleCount++;

                        pressureSensor = true;
                        temperatureSensor = true;
                        compass = true;
                        tiltSensor = true;

                        beams_cy_cells = (short) ((cfgBeams << 12) | cfgCells);

                        // matTime comes from wall-clock milliseconds. With a config, timeStamp is
                        // then replaced by the count-based value, in the same way as DataFormat2;
                        // for example, rate 4 and dCount 2 give 5000.
                        timeStamp = System.currentTimeMillis();
                        matTime = convertToMatlab(timeStamp * 1000.0);
                        if (ad2cpCfg != null) {
                            timeStamp = (long) (10000 * (double) dCount / ad2cpCfg.burst_sampleRate);
                        }
                        dCount++;

                        status = (short) (0xf0 + cfgBeams);
                        temperature = 2100;
                        soundSpeed = 15123;
                        pitch = -234;
                        roll = -5678;
                        heading = 5;
                        pressure = 12345678L;

                        status = 1;
                        error = 0;

                        headconfig = 255;
                        velocityScaling = -3;
                        ambVelocity = 4000;
                        blanking = 200;

                        cellSize = (int) (ad2cpCfg.cp_cellSize * 1000);

                        magnHxHyHz[0] = (short) (8000);
                        magnHxHyHz[1] = (short) (6000);
                        magnHxHyHz[2] = (short) (5000);

                        accl3D[0] = (byte) (-10);
                        accl3D[1] = (byte) (-15);
                        accl3D[2] = (byte) (-20);

                        powerLevel = (byte) 100;
                        transmitEnergy = 36;
                        serialNumber = 123456L;

                        DataSetDescription = 0x14e5;

                        if (version == 2) {
                            if (physicalBeam.length == 4) {
                                physicalBeam = new byte[5];
                            }
                            physicalBeam[0] = 1;
                            physicalBeam[1] = 2;
                            physicalBeam[2] = 3;
                            physicalBeam[3] = 4;
                            physicalBeam[4] = 4;
                        } else {
                            if (physicalBeam.length == 5) {
                                physicalBeam = new byte[4];
                            }
                            physicalBeam[0] = 1;
                            physicalBeam[1] = 2;
                            physicalBeam[2] = 3;
                            physicalBeam[3] = 4;
                        }

                        velPresent = true;
                        ampPresent = true;
                        corrPresent = true;

                        // Synthetic test pattern
                        for (int c = 0; c < cfgBeams; c++) {
                            for (int b = 0; b < cfgCells; b++) {
                                double amp = 10.0;
                                if (ad2cpCfg != null) {
                                    amp = ad2cpCfg.burst_velocityRange;
                                }
                                int i = timeMove % 250;
                                if (timeMove % 500 == 0) {
                                    ampMult = 1;
                                } else {
                                    ampMult = 0.5;
                                }
                                amp = amp * 1000.0 * ampMult;
                                velocityData[c][b] = (short) (amp * ((double) (c + 1) / cfgBeams) * Math.sin(16 * Math.PI * b / cfgCells + (double) (timeMove % 2000) * Math.PI / 20));
                                amplitudeData[c][b] = (short) (150.0 * Math.abs(Math.sin(4.0 * Math.PI * b / cfgCells)));
                                correlationData[c][b] = (short) (100 * (c + 1) / 4);
                                if (b > cfgCells - 5) {
                                    correlationData[c][b] = 0;
                                }
                            }

                        }

                        timeMove++;

                        try {
                            if (ad2cpCfg != null && ad2cpCfg.burst_sampleRate != 0) {
                                Thread.sleep((long) (1000.0 / ad2cpCfg.burst_sampleRate));
                            } else {
                                Thread.sleep(500);
                            }

                        } catch (InterruptedException e) {
                        }
                        return;
                    }

                    super.read(dataStream.dIn);

                    Calendar cal = Calendar.getInstance();

                    // Same packed layout as DataFormat2: 10 bits for cells, 2 for the coordinate
                    // code and 4 for beams.
                    dataCells = beams_cy_cells & 0x3ff;
                    dataCoord = (beams_cy_cells & 0xc00) >> 10;
                    dataBeams = (beams_cy_cells & 0xf000) >> 12;

                    // Logs header changes after the first packet, with the new value also shown in
                    // hex.
                    if (oldSensors != headconfig) {
                        if (oldSensors != 0) {
                            System.out.println("Headconfig field changed from " + oldSensors + " to " + headconfig + Long.toHexString(headconfig));
                        }
                        oldSensors = headconfig;
                    }

                    pressureSensor = (headconfig & 0x1) != 0;
                    temperatureSensor = (headconfig & 0x2) != 0;
                    compass = (headconfig & 0x4) != 0;
                    tiltSensor = (headconfig & 0x8) != 0;

                    velPresent = (headconfig & 0x20) != 0;
                    ampPresent = (headconfig & 0x40) != 0;
                    corrPresent = (headconfig & 0x80) != 0;

                    // Reformat beam/channel for later
                    int beams = DataSetDescription;
                    // Four 4-bit fields, lowest first, so 0x4321 unpacks to 1, 2, 3, 4. A
                    // five-entry array left by test mode is replaced first.
                    if (physicalBeam.length != 4) {
                        physicalBeam = new byte[4];
                    }
                    for (int i = 0; i < 4; i++) {
                        physicalBeam[i] = (byte) (beams & 0xf);
                        beams = (beams >> 4);
                    }

                    // As in DataFormat2, the config decides the sensor flags and therefore which
                    // optional fields write emits.
                    if (ad2cpCfg != null) {     // Force these to the user requested values
                        pressureSensor = ad2cpCfg.pressure != 0;
                        temperatureSensor = ad2cpCfg.temperature != 0;
                        compass = ad2cpCfg.compass != 0;
                        tiltSensor = ad2cpCfg.tilt != 0;
                    }

                    // Reports the header's run status after each hardware packet.
                    updateRunStatus(status, error);

                    // Clearing first keeps the calendar's current milliseconds out of the built
                    // time.
                    cal.clear();
                    cal.set(year + 1900,
                            month,
                            day,
                            hour,
                            minute,
                            seconds);

                    // Timestamp in units of 100 microseconds
                    timeStamp = cal.getTimeInMillis() * 10 + microSeconds100;
                    matTime = convertToMatlab(timeStamp * 0.0001);

                    // The shape must match allocate before any payload bytes are consumed.
                    if (dataBeams != cfgBeams) {
                        throw new IOException("Received data beam count " + dataBeams + " not equal to allocated beam count " + cfgBeams);
                    }
                    if (cfgCells != dataCells) {
                        throw new IOException("Received cell count " + dataCells + " not equal to allocated cell count " + cfgCells);
                    }

                    // Same wire order as DataFormat2: velocity, amplitude, correlation.
                    if (velPresent) {
                        for (int c = 0; c < dataBeams; c++) {
                            typeIO.readInt16_t(velocityData[c], dataStream.dIn);
                        }
                    }
                    if (ampPresent) {
                        for (int c = 0; c < dataBeams; c++) {
                            typeIO.readUint8_t(amplitudeData[c], dataStream.dIn);
                        }
                    }
                    if (corrPresent) {
                        for (int c = 0; c < dataBeams; c++) {
                            typeIO.readUint8_t(correlationData[c], dataStream.dIn);
                        }
                    }

                }

                @Override
                public synchronized void process() {

                }

                /**
                 * Converts 100 µs units to seconds.
                 */
                @Override
                public double getTimestamp() {
                    return timeStamp * 0.0001;
                }

                /**
                 * Record layout as in DataFormat2, except that error and status are 32-bit and
                 * three extra fields follow the beam bytes.
                 */
                @Override
                public synchronized void write(DataOutputStream dOut) throws IOException {

                    // Power-of-ten velocity scale, for example -3 turns 1234 into 1.234.
                    double vMult = Math.pow(10, velocityScaling);

                    if (velPresent) {
                        for (int b = 0; b < cfgBeams; b++) {
                            for (int c = 0; c < cfgCells; c++) {
                                typeIO.writeFloat((float) (velocityData[b][c] * vMult), dOut);
                            }
                        }
                    }
                    if (corrPresent) {
                        for (int b = 0; b < cfgBeams; b++) {
                            typeIO.writeUint8_t(correlationData[b], dOut);
                        }
                    }
                    if (ampPresent) {
                        for (int b = 0; b < cfgBeams; b++) {
                            typeIO.writeUint8_t(amplitudeData[b], dOut);
                        }
                    }
                    typeIO.writeInt64_t(timeStamp, dOut);
                    typeIO.writeDouble(matTime, dOut);
                    typeIO.writeUint32_t(serialNumber, dOut);

                    typeIO.writeUint16_t(soundSpeed, dOut);
                    // Here error and status are written as 32-bit values.
                    typeIO.writeUint32_t(error, dOut);
                    typeIO.writeUint32_t(status, dOut);

                    typeIO.writeUint16_t(cellSize, dOut);
                    typeIO.writeUint16_t(blanking, dOut);
                    typeIO.writeUint16_t(velocityRange, dOut);
                    typeIO.writeUint16_t(battery, dOut);
                    typeIO.writeInt16_t(magnHxHyHz, dOut);
                    typeIO.writeInt16_t(accl3D, dOut);

                    typeIO.writeUint16_t(ambVelocity, dOut);
                    typeIO.writeUint16_t(transmitEnergy, dOut);

                    typeIO.writeInt8_t(powerLevel, dOut);
                    typeIO.writeInt8_t(physicalBeam, dOut);

                    // The magnetometer and clock temperatures and the ensemble counter are always
                    // written, before the optional sensor fields.
                    typeIO.writeInt16_t(magnTemperature, dOut);
                    typeIO.writeInt16_t(rtcTemperature, dOut);
                    typeIO.writeUint32_t(ensembleCounter, dOut);

                    // The optional fields are gated by the same flags that read set, so the record
                    // length varies from packet to packet.
                    if (temperatureSensor) {
                        typeIO.writeInt16_t(temperature, dOut);
                    }
                    if (pressureSensor) {
                        typeIO.writeUint32_t(pressure, dOut);
                    }
                    if (compass) {
                        typeIO.writeUint16_t(heading, dOut);
                    }
                    if (tiltSensor) {
                        typeIO.writeInt16_t(pitch, dOut);
                        typeIO.writeInt16_t(roll, dOut);
                    }

                }
            }
        }

    }
}
