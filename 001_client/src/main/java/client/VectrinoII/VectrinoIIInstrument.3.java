package client.VectrinoII;

import client.InstrumentManager;

import comms.TypeIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Command constants, the device wrapper and the serial-communication routines that read and write
// blocks, configuration, data acknowledgements and firmware upgrades.
public class VectrinoIIInstrument extends InstrumentManager {

    public class VectrinoIIDevice extends DeviceManager {
        SerialComms comms;
        int currBeamCheckBuffer;
        InstrumentManager.DeviceBuffer lastHeaderBuffer;
        int currHeaderBuffer;
        InstrumentManager.RawBufferInterface velReader;
        InstrumentManager.RawBufferInterface velHeaderReader;
        InstrumentManager.RawBufferInterface bottomReader;
        InstrumentManager.RawBufferInterface beamCheckReader;
        InstrumentManager.DeviceBuffer stopBuffer;

        public class DeviceComms {

            short status = 0;
            InstrumentConfigCheckTest testConfig;
            String resultString;
            VectrinoII.tCommandHeader header;
            ByteArrayInputStream bufIn;
            ChecksumByteArrayOutputStream bufOut;
            ChecksumByteArrayOutputStream bufHdrOut;
            byte[] inputBuffer;
            DataInputStream dIn;
            DataOutputStream dOut;
            DataOutputStream hdrOut;
            DataInputStream hwIn;
            DataOutputStream hwOut;
            boolean dBAmplitudes;
            boolean firmwareCompatible;
            boolean testNoHardware;
            short acksRequired;
            public boolean logging = false;
            static final int bufSize = 40960;
            int syncType;
            private boolean ignoreReadTimeout;
            static final int MAX_FILE_SIZE = 262144;
            static final int CHUNK_SIZE = 2048;
            MessageDigest digest;
            int upgradeSent;
            int timeout;

            public void testMode(boolean mode) {
                VectrinoIIDevice.this.errString = null;
                testNoHardware = mode;
                firmwareCompatible = true;
            }

            public boolean testMode() {
                return testNoHardware;
            }

            // Output buffer whose last two bytes receive the checksum of the preceding data
            private class ChecksumByteArrayOutputStream extends ByteArrayOutputStream {
                public ChecksumByteArrayOutputStream(int size) {
                    super(size);
                }

                public void addCheckSum() {
                    int csum = DeviceComms.this.checkSum(buf, count - 2);
                    buf[count - 2] = (byte) (csum & 0xff);
                    buf[count - 1] = (byte) (csum >> 8 & 0xff);
                }
            }

            public DeviceComms() {
                header = new VectrinoII.tCommandHeader();
                inputBuffer = new byte[bufSize];
                bufIn = new ByteArrayInputStream(inputBuffer);
                bufOut = new ChecksumByteArrayOutputStream(bufSize);
                // 8 bytes: size of a command header
                bufHdrOut = new ChecksumByteArrayOutputStream(8);
                hdrOut = new DataOutputStream(bufHdrOut);
                dIn = new DataInputStream(bufIn);
                dOut = new DataOutputStream(bufOut);
                status = 0;
                firmwareCompatible = false;
                testConfig = new InstrumentConfigCheckTest();
                acksRequired = 0;
            }

            public void setHWStreams(DataInputStream in, DataOutputStream out) {
                hwIn = in;
                hwOut = out;
            }

            public void resetIO() {
                bufIn.reset();
                bufOut.reset();
            }

            // Sums little-endian 16-bit words, seeded with 0xB58C
            public short checkSum(byte[] buff, int n) {
                int check_sum = 46476;
                for (int i = 0; i < n; i += 2) {
                    check_sum += (buff[i] & 0xff) + ((buff[i + 1] & 0xff) << 8);
                }
                return (short) (check_sum & 0xffff);
            }

            public short checkSum(byte[] buff, int offset, int n) {
                int check_sum = 46476;
                for (int i = 0; i < n; i += 2) {
                    check_sum += (buff[i + offset] & 0xff) + ((buff[i + 1 + offset] & 0xff) << 8);
                }
                return (short) (check_sum & 0xffff);
            }

            public void addCheckSum() {
                bufOut.addCheckSum();
            }

            public void flushInput() {
                try {
                    while (hwIn.available() != 0) {
                        hwIn.skip(hwIn.available());
                    }
                } catch (IOException e) {}
            }

            public synchronized int readBlock() throws IOException {
                if (testNoHardware) {
                    return VectrinoIIInstrument.VECTRINOII_ID_SUCCESS;
                }
                dIn.reset();
                long curr_time = System.currentTimeMillis();
                int rd;
                // Wait up to 5 seconds for the sync byte (0xA5)
                do {
                    rd = hwIn.read(inputBuffer, 0, 1);
                    if (rd == 0) {
                        throw new EOFException("Read time out");
                    }
                } while (System.currentTimeMillis() - curr_time < 5000L && inputBuffer[0] != -91);
                if (inputBuffer[0] != -91) {
                    if (logging) {
                        System.out.println("Sync failure");
                    }
                    throw new IOException("Failed to sync to input stream");
                }
                // Read the rest of the 8-byte header
                int currpos = 1;
                while (currpos < 8) {
                    rd = hwIn.read(inputBuffer, currpos, 8 - currpos);
                    if (rd <= 0) {
                        if (logging) {
                            System.out.println("Received message with command " + header.ID + " of length "
                                    + header.dataSize + ". Timeout on reading header");
                        }
                        throw new EOFException("Read time out on header");
                    }
                    currpos += rd;
                }
                short csum = checkSum(inputBuffer, 8 - 2);
                header.read(dIn);
                bufIn.reset();
                if (csum != header.checksum) {
                    flushInput();
                    if (logging) {
                        System.out.println("Received message with command " + header.ID + " of length "
                                + header.dataSize + ". Header checksum failed (0x"
                                + Integer.toHexString(csum & 0xffff) + "!=0x"
                                + Integer.toHexString(header.checksum & 0xffff) + ")");
                    }
                    throw new IOException("Checksum failure on header");
                }
                if (header.dataSize > 0) {
                    if (header.dataSize > bufSize) {
                        flushInput();
                        throw new IOException("Incoming message exceeds available buffer size");
                    }
                    currpos = 0;
                    while (currpos < header.dataSize) {
                        rd = hwIn.read(inputBuffer, currpos, header.dataSize - currpos);
                        if (rd > 0) {
                            currpos += rd;
                            continue;
                        }
                        if (logging) {
                            System.out.println("Received message with command " + header.ID + " of length "
                                    + header.dataSize + ". Timeout on reading data");
                        }
                        flushInput();
                        throw new EOFException("Read time out (expected " + header.dataSize + " received "
                                + currpos + ")");
                    }
                }
                if (logging) {
                    System.out.println("Received message with command " + header.ID + " of length "
                            + header.dataSize);
                }
                return header.ID;
            }

            public String readString() throws IOException {
                String rets = new String(inputBuffer);
                bufIn.reset();
                return rets;
            }

            public synchronized void writeBlock(short id) throws IOException {
                if (testNoHardware) {
                    return;
                }
                flushInput();
                header.sync = -91;
                header.ID = id;
                header.dataSize = bufOut.size();
                bufHdrOut.reset();
                header.write(hdrOut);
                bufHdrOut.addCheckSum();
                bufHdrOut.writeTo(hwOut);
                if (header.dataSize > 0) {
                    bufOut.writeTo(hwOut);
                    bufOut.reset();
                }
                if (logging) {
                    System.out.println("Wrote message with command " + header.ID + " of length " + header.dataSize);
                }
            }

            public boolean getDataAcks(byte[] acks) throws IOException {
                if (testNoHardware) {
                    return true;
                }
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_GET_DATAACK);
                if (readBlock() == VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                    TypeIO typeIO = new TypeIO();
                    if (header.dataSize == 1) {
                        acksRequired = typeIO.readInt8_t(dIn);
                        if (acks != null) {
                            acks[0] = (byte) acksRequired;
                        }
                        return true;
                    }
                    VectrinoIIDevice.this.errString = "Data size invalid in GET DATAACK";
                    return false;
                }
                if (header.ID == VectrinoIIInstrument.VECTRINOII_ID_ERR) {
                    resultString = readString();
                    VectrinoIIDevice.this.errString = new String(resultString);
                    return false;
                }
                VectrinoIIDevice.this.errString = "Instrument is still in measurement mode";
                return false;
            }

            public boolean setDataAcks(short acks) throws IOException {
                if (testNoHardware) {
                    return true;
                }
                TypeIO typeIO = new TypeIO();
                bufOut.reset();
                typeIO.writeUint8_t(acks, dOut);
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_SET_DATAACK);
                if (readBlock() == VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                    acksRequired = acks;
                    return true;
                }
                if (header.ID == VectrinoIIInstrument.VECTRINOII_ID_ERR) {
                    resultString = readString();
                    VectrinoIIDevice.this.errString = new String(resultString);
                    return false;
                }
                VectrinoIIDevice.this.errString = "Instrument is still in measurement mode";
                return false;
            }

            public boolean getConfig(VectrinoII.tVectrinoIIConfig config) throws IOException {
                if (testNoHardware) {
                    config.beam.cellSizeSelected = config.beam.cellSize / 10.0F;
                    config.beam.maxRangeSelected = config.beam.maxRange;
                    config.beam.minRangeSelected = config.beam.minRange;
                    config.bottom.cellSizeSelected = config.bottom.cellSize / 10.0F;
                    config.bottom.maxRangeSelected = config.bottom.maxRange;
                    config.bottom.minRangeSelected = config.bottom.minRange;
                    config.cellSizeSelected = config.cellSize / 10.0F;
                    config.cellStartSelected = config.cellStart / 10.0F;
                    return true;
                }
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_GET_CFG);
                if (readBlock() == VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                    // 184 bytes: size of a configuration block
                    if (184 != header.dataSize) {
                        VectrinoIIDevice.this.errString = "Incompatible firmware load";
                        int b = hwIn.available();
                        System.out.println("Config size mismatch.  Flushing " + b + " bytes");
                        VectrinoIIDevice.this.comms.flushInput();
                        firmwareCompatible = false;
                        return false;
                    }
                    firmwareCompatible = true;
                    short csum = checkSum(inputBuffer, 184 - 2);
                    config.read(dIn);
                    if (config.version == 6 && config.bottom.version == 3) {
                        bufIn.reset();
                        if (csum != config.checksum) {
                            throw new IOException("Checksum failure on configuration");
                        }
                        syncType = config.syncType;
                        return true;
                    }
                    VectrinoIIDevice.this.errString = "Incompatible firmware load";
                    int b = hwIn.available();
                    System.out.println("Config version mismatch.  Flushing " + b + " bytes");
                    VectrinoIIDevice.this.comms.flushInput();
                    firmwareCompatible = false;
                    return false;
                }
                if (header.ID == VectrinoIIInstrument.VECTRINOII_ID_ERR) {
                    resultString = readString();
                    VectrinoIIDevice.this.errString = new String(resultString);
                    return false;
                }
                VectrinoIIDevice.this.errString = "Instrument is still in measurement mode";
                return false;
            }

            public boolean setConfig(VectrinoII.tVectrinoIIConfig config) throws IOException {
                config.version = 6;
                config.bottom.version = 3;
                config.beam.version = 3;
                if (testNoHardware) {
                    if (!testConfig.verifyConfig(config)) {
                        VectrinoIIDevice.this.errString = testConfig.errString;
                        return false;
                    }
                    return true;
                }
                if (!firmwareCompatible) {
                    VectrinoIIDevice.this.errString = "Incompatible firmware load";
                    System.out.println("Incompatible firmware load in SetConfig");
                    return false;
                }
                config.write(dOut);
                addCheckSum();
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_SET_CFG);
                int status = readBlock();
                if (status == VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                    return true;
                }
                if (status == VectrinoIIInstrument.VECTRINOII_ID_ERR) {
                    resultString = readString();
                    VectrinoIIDevice.this.errString = new String(resultString);
                } else {
                    VectrinoIIDevice.this.errString = "Instrument is still in measurement mode";
                }
                return false;
            }

            public boolean switchCommandMode(boolean sw_break) throws IOException {
                if (testNoHardware) {
                    return true;
                }
                if (sw_break) {
                    hwOut.writeBytes("@@@@@@");
                }
                hwOut.writeBytes(VectrinoIIInstrument.VECTRINOII_BREAK_STRING);
                flushInput();
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_MODE_COMMAND);
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {}
                flushInput();
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_MODE_COMMAND);
                int result = readBlock();
                resultString = null;
                if (result != VectrinoIIInstrument.VECTRINOII_ID_SUCCESS
                        && result != VectrinoIIInstrument.VECTRINOII_ID_ERR) {
                    return false;
                }
                resultString = readString();
                bufIn.reset();
                if (resultString != null && resultString.contains("Vectrino-II")) {
                    // Adopt the success/error IDs the instrument answered with
                    if (result == 0x1515) {
                        VectrinoIIInstrument.VECTRINOII_ID_SUCCESS = 0x1515;
                        VectrinoIIInstrument.VECTRINOII_ID_ERR = 0x0606;
                    } else {
                        VectrinoIIInstrument.VECTRINOII_ID_SUCCESS = 0x0606;
                        VectrinoIIInstrument.VECTRINOII_ID_ERR = 0x1515;
                    }
                    return true;
                }
                return false;
            }

            public boolean ignoreTimeout() {
                return ignoreReadTimeout;
            }

            public void clearIgnoreTimeout() {
                ignoreReadTimeout = false;
            }

            public boolean switchMeasurementMode() throws IOException {
                if (testNoHardware) {
                    System.out.println("Switching to measurement mode");
                    return true;
                }
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_MODE_MEASURE);
                boolean result = readBlock() == VectrinoIIInstrument.VECTRINOII_ID_SUCCESS;
                if (!result) {
                    VectrinoIIDevice.this.errString = "Failed to enter measurement mode";
                } else if (syncType == 2 || syncType == 1) {
                    ignoreReadTimeout = true;
                }
                return result;
            }

            public String getResultString() {
                return new String(resultString);
            }

            // Sends buff in chunks; a null buff finishes the upgrade with the MD5 of all data sent
            public boolean upgradeFirmware(byte[] buff, int pos, int totalLength) throws IOException {
                TypeIO typeIO = new TypeIO();
                if (digest == null) {
                    try {
                        digest = MessageDigest.getInstance("MD5");
                    } catch (NoSuchAlgorithmException e) {
                        VectrinoIIDevice.this.errString = "No MD5 algorithm available for use";
                        return false;
                    }
                }
                if (buff != null) {
                    int sent = 0;
                    if (pos == 0) {
                        digest.reset();
                        upgradeSent = 0;
                    }
                    digest.update(buff);
                    while (sent < buff.length) {
                        int send_bytes = buff.length - sent;
                        if (send_bytes > CHUNK_SIZE) {
                            send_bytes = CHUNK_SIZE;
                        }
                        if (pos == 0) {
                            typeIO.writeUint16_t(1, dOut);
                        } else {
                            typeIO.writeUint16_t(3, dOut);
                        }
                        typeIO.writeUint16_t(upgradeSent, dOut);
                        dOut.write(buff, sent, send_bytes);
                        writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_UPGRADE);
                        if (readBlock() != VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                            VectrinoIIDevice.this.errString = readString();
                            return false;
                        }
                        sent += send_bytes;
                        pos += sent;
                        upgradeSent++;
                    }
                    return true;
                }
                typeIO.writeUint16_t(2, dOut);
                typeIO.writeUint16_t(0, dOut);
                byte[] md5 = digest.digest();
                bufOut.write(md5);
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_UPGRADE);
                if (readBlock() != VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                    VectrinoIIDevice.this.errString = readString();
                    System.out.println("Upgrade failed: " + VectrinoIIDevice.this.errString);
                    return false;
                }
                System.out.print("Upgrade succeeded: MD5 ");
                for (int i = 0; i < md5.length; i++) {
                    String bstr = Integer.toHexString(md5[i] & 0xff);
                    System.out.print(bstr);
                }
                System.out.println("");
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_RESET);
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {}
                return true;
            }

            public boolean getProdConf(VectrinoII.tPdProdConf config) throws IOException {
                if (testNoHardware) {
                    return true;
                }
                writeBlock(VectrinoIIInstrument.VECTRINOII_COMMAND_GET_PRODCONF);
                if (readBlock() == VectrinoIIInstrument.VECTRINOII_ID_SUCCESS) {
                    // 104 bytes: size of a production configuration block
                    if (104 != header.dataSize) {
                        VectrinoIIDevice.this.errString = "Incompatible firmware load";
                        System.out.println("Incompatible firmware load in getProdConf");
                        return false;
                    }
                    short csum = checkSum(inputBuffer, 104 - 2);
                    config.read(dIn);
                    bufIn.reset();
                    if (csum != config.hChecksum) {
                        throw new IOException("Checksum failure on prodconf");
                    }
                    return true;
                }
                resultString = readString();
                VectrinoIIDevice.this.errString = new String(resultString);
                return false;
            }
        }
    }

    static public short VECTRINOII_ID_ERR =  0x0606;
    static public short VECTRINOII_ID_SUCCESS = 0x1515;

    static final public short VECTRINOII_COMMAND_MODE_MEASURE = commandValue("ST");  // Switch to measurement mode
    static final public short VECTRINOII_COMMAND_SET_CFG = commandValue("CC");       // Set configuration
    static final public short VECTRINOII_COMMAND_GET_CFG = commandValue("GC");       // Get configuration
    static final public short VECTRINOII_COMMAND_MODE_COMMAND = commandValue("MC"); // Switch to command mode
    static final public short VECTRINOII_COMMAND_UPGRADE = commandValue("UG");      // Upgrade firmware
    static final public short VECTRINOII_COMMAND_GET_PRODCONF = commandValue("GP"); // Get production configuration
    static final public short VECTRINOII_COMMAND_RESET = commandValue("PR");        // Reset Vectrino II
    static final public short VECTRINOII_COMMAND_SET_DATAACK = commandValue("SA");        // Set Data Acks
    static final public short VECTRINOII_COMMAND_GET_DATAACK = commandValue("GA");        // Get Data Acks

    static final public String VECTRINOII_BREAK_STRING = new String("K1W%!Q");

}
