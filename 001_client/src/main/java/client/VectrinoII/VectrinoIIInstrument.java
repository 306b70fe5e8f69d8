package client.VectrinoII;

import client.InstrumentManager;

public class VectrinoIIInstrument extends InstrumentManager {

    static final int VECTRINOII_CONFIG_VERSION = 6;
    static final int VECTRINOII_BOTTOMCONFIG_VERSION = 3;
    static final short VECTRINOII_VERSION_PROBE_PROFILE_CALIBRATION = 0x01;
    static final short VECTRINOII_CAPABILITIES_VERSION = 0x02;

    static final byte VECTRINOII_SYNC_BYTE = (byte)0xA5;

    // Packs a two-character command into a short, first character in the high byte.
    static short commandValue(String s) {
        return (short) ((byte) s.charAt(1) + (((byte) s.charAt(0)) << 8));
    }

    public static short VECTRINOII_ID_ERR = 0x0606, VECTRINOII_ID_SUCCESS = 0x1515;

    public static final short VECTRINOII_ID_BUFFER_FULL = 0x0100;
    public static final short VECTRINOII_ID_STOPPED = 0x0101;

    public static final short VECTRINOII_ID_VELHEADER = 0x0050;
    public static final short VECTRINOII_ID_VEL = 0x0051;
    public static final short VECTRINOII_ID_BOTTOMCHECK = 0x0061;
    public static final short VECTRINOII_ID_BEAMCHECK = 0x0062;
    public static final short VECTRINOII_ID_PROBECHECK = 0x0063;

    public static final short VECTRINOII_COMMAND_MODE_MEASURE = commandValue("ST");
    public static final short VECTRINOII_COMMAND_SET_CFG = commandValue("CC");
    public static final short VECTRINOII_COMMAND_GET_CFG = commandValue("GC");
    public static final short VECTRINOII_COMMAND_MODE_COMMAND = commandValue("MC");

    public static final short VECTRINOII_COMMAND_UPGRADE = commandValue("UG");

    public static final short VECTRINOII_COMMAND_GET_ID = commandValue("ID");
    public static final short VECTRINOII_COMMAND_GET_PRODCONF = commandValue("GP");
    public static final short VECTRINOII_COMMAND_GET_HEADCONF = commandValue("GH");
    public static final short VECTRINOII_COMMAND_GET_PROFCALIB = commandValue("GR");
    public static final short VECTRINOII_COMMAND_GET_LOG = commandValue("GG");
    public static final short VECTRINOII_COMMAND_SET_LICENSE = commandValue("SL");
    public static final short VECTRINOII_COMMAND_GET_LICENSE = commandValue("GL");
    public static final short VECTRINOII_COMMAND_GET_LICENSEDCAP = commandValue("GF");
    public static final short VECTRINOII_COMMAND_SET_PRODCONF = commandValue("SP");
    public static final short VECTRINOII_COMMAND_SET_HEADCONF = commandValue("SH");
    public static final short VECTRINOII_COMMAND_SET_PROFCALIB = commandValue("SR");

    public static final short VECTRINOII_COMMAND_RESET = commandValue("PR");
    public static final short VECTRINOII_COMMAND_SET_BAUDRATE = commandValue("BR");
    public static final short VECTRINOII_COMMAND_SAVE_BAUDRATE = commandValue("SB");

    public static final short VECTRINOII_COMMAND_SET_DATAACK = commandValue("SA");
    public static final short VECTRINOII_COMMAND_GET_DATAACK = commandValue("GA");

    public static final short VECTRINOII_UPGRADE_META_START = 1;
    public static final short VECTRINOII_UPGRADE_META_END = 2;
    public static final short VECTRINOII_UPGRADE_META_BUFF = 3;

    public static final String VECTRINOII_BREAK_STRING = new String("K1W%!Q");

    public static final int VECTRINOII_COORDS_EARTH = 0;
    public static final int VECTRINOII_COORDS_XYZ = 1;
    public static final int VECTRINOII_COORDS_BEAM = 2;
    public static final int VECTRINOII_COORDS_PHASE = 3;

    public static final int VECTRINOII_SYNC_NONE = 0;
    public static final int VECTRINOII_SYNC_START = 1;
    public static final int VECTRINOII_SYNC_MEASURE = 2;
    public static final int VECTRINOII_SYNC_MASTER_VECTRINO = 3;
    public static final int VECTRINOII_SYNC_MASTER_OTHER = 4;

    public static final int VECTRINOII_STATUS_MEM_FLAG = 0x08;
    public static final int VECTRINOII_STATUS_DR_FLAG = 0x10;
    public static final int VECTRINOII_STATUS_BUFFERING_FLAG = 0x20;

    public static final int VECTRINOII_SAMPLERATE_MAXAVERAGE = 0;
    public static final int VECTRINOII_SAMPLERATE_MAXRATE = 1;
    public static final int VECTRINOII_SAMPLERATE_INDEPENDENT = 2;

    public static final int VECTRINOII_CALC_PING_MIN = 1;
    public static final int VECTRINOII_CALC_PING_MAX = 2;
    public static final int VECTRINOII_CALC_PING_ADAPTIVE = 3;
    public static final int VECTRINOII_CALC_PING_VECTI = 7;

    public static final int VECTRINOII_MAX_BINS = 100;
    public static final int VECTRINOII_MAX_PINGPAIRS = 1024;

    public static final int VECTRINOII_POWER_LOW_MINUS = 1;
    public static final int VECTRINOII_POWER_LOW = 2;
    public static final int VECTRINOII_POWER_HIGH_MINUS = 3;
    public static final int VECTRINOII_POWER_HIGH = 4;

    public static final int VECTRINOII_CONTROL_SET_PROBEPROFILE = 1;
    public static final int VECTRINOII_CONTROL_GET_PROBEPROFILE = 2;
    public static final int VECTRINOII_CONTROL_SET_HEADCONF = 3;
    public static final int VECTRINOII_CONTROL_GET_HEADCONF = 4;
    public static final int VECTRINOII_CONTROL_SET_PRODCONF = 5;
    public static final int VECTRINOII_CONTROL_GET_PRODCONF = 6;
    public static final int VECTRINOII_CONTROL_GET_SYSLOG = 7;
    public static final int VECTRINOII_CONTROL_SET_LICENSE = 8;
    public static final int VECTRINOII_CONTROL_GET_LICENSE = 9;
    public static final int VECTRINOII_CONTROL_SET_DATAACKS = 10;
    public static final int VECTRINOII_CONTROL_GET_DATAACKS = 11;

    public static final int VECTRINOII_MAX_IQ = 8000;

    public static final int VECTRINOII_BOTTOM_OFF = 0;
    public static final int VECTRINOII_BOTTOM_PROFILE = 1;
    public static final int VECTRINOII_BOTTOM_ONLY = 2;

    public static final int VECTRINOII_BEAMCHECK_OFF = 0;
    public static final int VECTRINOII_BEAMCHECK_ADAPTIVE_DYNAMIC = 1;
    public static final int VECTRINOII_BEAMCHECK_ADAPTIVE_STATIC = 2;
    public static final int VECTRINOII_BEAMCHECK_ONLY = 3;

}
