/*
 * Runs an instrument's command server and its data collection. The static run loop accepts a
 * client on a command port, gates and dispatches numbered commands, and answers through
 * replyToCommand with 12, or 11 while an error string is pending. Each DeviceManager drives a
 * RawDataThread that calls readData while acquisition is on and signals every read through a
 * semaphore, with filled buffers passed through a circular queue. A CollectDataThread, released by
 * startCollection, pulls buffers, packs them into the shared SetBuffer, writes them to file and
 * streams them on the data channel, handling end conditions and file rollover until stopCollection
 * clears its flag.
 */
package client;

import comms.SRRMessage;
import comms.TypeIO;

import data.AttachDescriptor;
import data.DataBlock;
import data.FileIO;
import data.InstrumentConfig;
import data.StatusData;
import data.tTime;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply processData, setup and the firmware hooks, and must fill the devices array,
 * which the constructor only sizes; every loop over devices dereferences each slot, so a slot left
 * null fails on the first such call.
 */
public abstract class InstrumentManager
{
    final boolean printSetTime = false;

    /**
     * A buffer of this type ends collection, or with end action 4 marks the run as ended so the
     * devices are restarted.
     */
    public static final short STOP_TYPE = -1;
    /**
     * Buffers of this type are released without being processed, counted or written.
     */
    public static final short IGNORE_TYPE = -2;

    /**
     * Set from command 25, where any nonzero subcommand turns it on; the shown methods only store
     * it.
     */
    protected boolean enhancedMode;

    /**
     * Null means no error is pending. The value "DEVICE" means the real text is held by one of the
     * devices and getError looks it up there.
     */
    protected String errString;
    /**
     * Passed to waitForData, which treats it as microseconds; the int default of zero makes the
     * collection thread wait with no limit.
     */
    public int dataTimeout;
    /**
     * Firmware chunk buffer, reused between chunks while their size stays the same.
     */
    byte[] firmwareImage;
    /**
     * Bytes of firmware handled so far; zero means the next chunk starts a new transfer and
     * carries the length prefix.
     */
    int firmwarePos;
    /**
     * Total firmware size read from the first chunk's four-byte prefix; once firmwarePos reaches
     * it, the next chunk is the digest.
     */
    int firmwareLength;
    /**
     * Created on first use and reset at the start of each transfer, so one instance serves every
     * upgrade.
     */
    MessageDigest digest;
    StatusData statusData;

    /**
     * The recording state the collection thread acts on; it is changed mid-run only by the thread
     * itself after comparing it with updateWriteData.
     */
    boolean writeData;
    /**
     * The recording state requested by startCollection; a difference from writeData during
     * collection rolls to a new file or closes the current one.
     */
    boolean updateWriteData;
    boolean streamData;
    int     dataPort;

    protected DataBlock dataBlock;
    protected InstrumentConfig config;
    protected DeviceManager[] devices;
    /**
     * One set record reused for every buffer: the collection thread resets its payload, refills
     * the header and writes it out before taking the next buffer.
     */
    SetBuffer setBuffer;

    protected CollectDataThread collectThread;
    protected FileIO file;
    protected boolean streamDataConnected = false;
    /**
     * Shared by the command thread, the collection thread and sendStatusMessage, so each use is
     * bracketed by take and give.
     */
    SRRMessage dataMessage;   // For transferring things like data blocks and live data
    SRRMessage message;       // For communications

    /**
     * Contract for the raw device data a DeviceBuffer can hold in rawData; the shown code stores
     * the reference but calls none of these methods.
     */
    public interface RawBufferInterface
    {
        void write(DataOutputStream out) throws IOException;
        void read() throws IOException;
        void process();
        double getTimestamp();
    }

    /**
     * One record as written to file or stream: a set header, an optional conversion block, then
     * the payload bytes that processData writes through dOut.
     */
    public class SetBuffer implements Cloneable
    {
        CloneableByteArrayOutputStream bufOut;
        DataOutputStream dOut;
        public DataBlock.SetHeader setHeader;
        public DataBlock.Convert convert;

        /**
         * Subclassing gives access to the protected buf and count fields, which the deep copy and
         * the direct write below both need.
         */
        public class CloneableByteArrayOutputStream extends ByteArrayOutputStream implements Cloneable
        {
            public CloneableByteArrayOutputStream()
            {
                super();
            }

            public CloneableByteArrayOutputStream(int size)
            {
                super(size);
            }

            /**
             * super.clone copies the fields, so without the array copy both streams would share
             * one buffer and writes to either would change the other's bytes.
             */
            public Object clone()
            {
                try
                {
                    CloneableByteArrayOutputStream copy = (CloneableByteArrayOutputStream)super.clone();
                    copy.count = count;
                    copy.buf = buf.clone();
                    return copy;
                }
                catch(CloneNotSupportedException e)
                {
                    e.printStackTrace();
                    return null;
                }
            }

            /**
             * Writes only the first count bytes straight from the internal array, sparing the copy
             * that toByteArray would make.
             */
            public void writeOut(DataOutput out) throws IOException
            {
                out.write(buf, 0, count);
            }
        }

        /**
         * Only this constructor creates a set header; the sized constructor below leaves setHeader
         * null.
         */
        public SetBuffer()
        {
            bufOut = new CloneableByteArrayOutputStream();
            dOut = new DataOutputStream(bufOut);
            setHeader = new DataBlock.SetHeader();
        }

        /**
         * Leaves setHeader and convert null, so both must be assigned before write or clone is
         * called on a buffer built this way.
         */
        public SetBuffer(int buf_size)
        {
            bufOut = new CloneableByteArrayOutputStream(buf_size);
            dOut = new DataOutputStream(bufOut);
        }

        /**
         * Order of output is header, then the conversion block only when conversionHeaders is 1,
         * then the payload; convert must be non-null whenever that flag is 1.
         */
        public void write(DataOutput outstream) throws IOException
        {
            setHeader.write(outstream);
            if(setHeader.conversionHeaders == 1)
                convert.write(outstream);
            bufOut.writeOut(outstream);
        }

        public DataOutputStream getDataOutputStream()
        {
            return dOut;
        }

        /**
         * The copy gets its own byte stream and a new DataOutputStream bound to it, so writes
         * through the copy do not land in the original; convert is copied by reference only, so
         * both share that object.
         */
        public Object clone()
        {
            try
            {
                SetBuffer copy = (SetBuffer)super.clone();
                copy.bufOut = (CloneableByteArrayOutputStream)bufOut.clone();
                copy.dOut = new DataOutputStream(copy.bufOut);
                copy.setHeader = (DataBlock.SetHeader)setHeader.clone();
                return copy;
            }
            catch(CloneNotSupportedException e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * One slot a device fills and the collection thread consumes; the single-permit semaphore acts
     * as a lock held from filling until the consumer releases it.
     */
    public class DeviceBuffer
    {
        private Semaphore writeSem;

        public tTime startTime;
        public tTime endTime;
        public short type;
        public boolean newConvert;
        public DataBlock.Convert convert;
        public RawBufferInterface rawData;
        public tTime deviceTime;
        public boolean readError;  // A read error occurred
        public int dropped;        // How many sets have been dropped due to timing issues

        public DeviceBuffer()
        {
            writeSem = new Semaphore(1);
        }

        public void getWriteLock()
        {
            // Blocks until the permit is free and ignores interrupts while waiting.
            writeSem.acquireUninterruptibly();
        }

        /**
         * Timeout is in milliseconds; returns false both on timeout and when the waiting thread is
         * interrupted.
         */
        public boolean tryWriteLock(long mstimeout)
        {
            try
            {
                return writeSem.tryAcquire(mstimeout, TimeUnit.MILLISECONDS);
            }
            catch(InterruptedException ie)
            {
                return false;
            }
        }

        /**
         * Releases only when no permit is free, so extra calls cannot raise the count above one;
         * any thread may release, not just the one that acquired.
         */
        public void releaseWriteLock()
        {
            if(writeSem.availablePermits() == 0)
                writeSem.release();
        }
    }

    /**
     * Per-device driver: subclasses implement setup, readData, getConfiguration and getInfo, and
     * hand filled buffers to the collection thread through queueBuffer and getBuffer.
     */
    public abstract class DeviceManager
    {
        protected String errString = null;
        protected InstrumentConfig.DeviceConfig config = null;
        protected DataBlock.SetHeader setHeader;
        protected DeviceBuffer[] buffers;
        protected boolean testNoHardware = false;
        /**
         * Passed to readData by the device thread; it stays zero unless a subclass sets it.
         */
        int dataTimeout;
        /**
         * Keeps the device thread's outer loop alive; close clears it before waking the thread so
         * the loop exits.
         */
        boolean running;
        int priority;
        RawDataThread dataThread;
        StatusData statusData;

        /**
         * True until start is called, so the device thread does no reads before a run and falls
         * straight through when woken otherwise.
         */
        protected boolean acquisitionComplete = true;
        /**
         * Circular queue with one slot per buffer; drqh equal to drqt means empty unless qfull is
         * set, in which case it means full.
         */
        private DeviceBuffer[] dataReadyQueue; /* Queue of buffers with data ready */
        private int drqh;                    /* Index into dataReadyQueue of next available free slot */
        private int drqt;                    /* Index into dataReadyQueue of next buffer with data */
        boolean qfull;                       /* The dataReadyQueue is full */

        /**
         * Default of zero lights; the instrument adds each device's count to its own two.
         */
        public short getStatusLightCount()
        {
            return 0;
        }

        public void initStatus()
        {
        }

        /**
         * High-priority worker that performs the blocking reads, so the collection thread only
         * waits on dataSem and takes finished buffers.
         */
        public class RawDataThread extends Thread
        {
            protected Semaphore dataSem;        // Buffer data is ready
            protected Semaphore runSem;         // Start a block of acquisition
            /**
             * Released each time an acquisition block ends and once more when the thread exits;
             * stop and interrupt wait on it.
             */
            protected Semaphore completeSem;

            public RawDataThread()
            {
                runSem = new Semaphore(0);
                dataSem = new Semaphore(0);
                completeSem = new Semaphore(0);
            }

            /**
             * Each pass waits for start, then calls readData until the flag is set or a read
             * returns false, releasing dataSem after every call, the failing one included, so a
             * waiter wakes once per read attempt.
             */
            public void run()
            {
                while(running)
                {
                    try
                    {
                        // An interrupt from close or interrupt ends this wait early; with
                        // acquisitionComplete already true the inner loop is skipped and
                        // completeSem is released straight away.
                        runSem.acquire();
                    }
                    catch(InterruptedException e) {}
                    while(!acquisitionComplete)
                    {
                        // A false return ends the block from inside the thread, the same as a
                        // stop.
                        if(!readData(dataTimeout))
                            acquisitionComplete = true;
                        dataSem.release();
                    }
                    completeSem.release();   // Indicate that we have terminated
                }
                // Without this release a close made before the thread ever waited for start would
                // leave interrupt blocked on completeSem.
                completeSem.release();   // Also when closed before the loop was entered
            }
        }

        /**
         * The thread is built here but only started by open, so configure can name it first.
         */
        public DeviceManager()
        {
            dataThread = new RawDataThread();
            dataThread.setPriority(Thread.MAX_PRIORITY);
            running = true;
            statusData = new StatusData();
        }

        /**
         * Returns true at once if the device thread is not running; otherwise it interrupts the
         * thread, waits for its completion signal, empties the queue and wakes any waiter on
         * dataSem. The result is that of clearAll.
         */
        public boolean interrupt()
        {
            acquisitionComplete = true;
            if(!dataThread.isAlive())
                return true;
            dataThread.interrupt();
            /* Wait for the run thread to terminate */
            try
            {
                dataThread.completeSem.acquire();
            }
            catch(InterruptedException e) {}
            boolean res = clearAll();

            dataThread.dataSem.release(); // In case anyone is waiting for data
            return res;
        }

        /**
         * Returns null with no error; otherwise prefixes the device name when known, e.g. "probe:
         * timeout", and clears the stored error only after composing the text when reset is true.
         */
        public String getError(boolean reset)
        {
            String description = null;

            if(errString == null)
                return null;
            if(config != null && config.name != null)
                description = new String(config.name + ": " + errString);
            else
                description = new String(errString);
            if(reset)
                errString = null;
            return description;
        }

        /**
         * Thread.start may run only once per thread object, so open must be called once per
         * manager; a second call throws IllegalThreadStateException.
         */
        public boolean open(AttachDescriptor.tAttachDescriptor desc)
        {
            /* Start up the operation thread.  This thread will handle setting up the device and starting and stopping reads */
            dataThread.start();
            return true;
        }

        /**
         * running is cleared before interrupt so that the woken device thread leaves its outer
         * loop instead of waiting for another start.
         */
        public void close()
        {
            acquisitionComplete = true;
            running = false;
            interrupt();
        }

        /**
         * cfg must be non-null because its name is read; the thread name only changes what thread
         * dumps show.
         */
        public boolean configure(InstrumentConfig.DeviceConfig cfg)
        {
            config = cfg;
            if(config.name != null)
                dataThread.setName(config.name + "_DeviceThread");
            else
                dataThread.setName("DeviceThread");
            return true;
        }

        /* Set the config paramter to the current device settings */
        public abstract boolean getConfiguration(InstrumentConfig.DeviceConfig cfg);

        /* Get all info about the device and store in the config parameter */
        public abstract boolean getInfo(InstrumentConfig.DeviceConfig cfg);

        /* Clear all buffers and reset queue */
        public boolean clearAll()
        {
            acquisitionComplete = true;
            clearBufferQueue();
            return true;
        }

        /**
         * Reads the permit count without taking a permit, so it does not disturb a later
         * waitForData.
         */
        public boolean dataReady()
        {
            if(dataThread.dataSem.availablePermits() > 0)
                return true;
            return false;
        }

        /**
         * The flag is cleared before runSem is released; the other order could let the device
         * thread wake, still see the block as complete and skip reading.
         */
        public boolean start()
        {
            /* Start reading data from the device; drop wake-ups left from the last stop here, not in clearAll,
             * which stop runs while the collection thread may still be waiting for the wake-up stop gave */
            dataThread.dataSem.drainPermits();
            acquisitionComplete = false;
            dataThread.runSem.release();
            return true;
        }

        public boolean stop()
        {
            // With acquisition already over there is no block to wait for, and waiting here would
            // block on a completion signal that may never come.
            if(acquisitionComplete)
                return true;
            acquisitionComplete = true;

            /* Wait for the run thread to terminate */
            try
            {
                dataThread.completeSem.acquire();
            }
            catch(InterruptedException e) {}
            /* Indicate that data is ready now.  Not sure if we can
             * guarantee the calling thread wont' wait for data forever
             * because the events happened at the same time, so make sure. */
            dataThread.dataSem.release();
            return true;
        }

        public abstract boolean setup();
        public abstract boolean readData(int dataTimeout);

        /**
         * Timeout is in microseconds and zero waits with no limit. With a timeout the result is
         * only whether a permit arrived; without one the flag is checked again after waking,
         * because stop releases a permit just to wake this wait.
         */
        public boolean waitForData(int timeout)
        {
            if(acquisitionComplete)
                return false;
            try
            {
                if(timeout != 0)
                    return dataThread.dataSem.tryAcquire(timeout, TimeUnit.MICROSECONDS);
                dataThread.dataSem.acquire();
            }
            catch(InterruptedException e)
            {
                return false;
            }
            return !acquisitionComplete;
        }

        /**
         * Sizes the queue to the buffer count so every buffer can be queued at once without loss,
         * and resets the queue to empty; must run before clearBufferQueue, which walks buffers.
         */
        public void allocateBuffers(int nbuffs)
        {
            buffers = new DeviceBuffer[nbuffs];
            for(int i = 0; i < nbuffs; ++i)
            {
                buffers[i] = new DeviceBuffer();
                buffers[i].endTime = new tTime();
                buffers[i].startTime = new tTime();
                buffers[i].deviceTime = new tTime(0.);
                buffers[i].convert = null;
            }
            dataReadyQueue = new DeviceBuffer[nbuffs];
            drqh = 0;
            drqt = 0;
            qfull = false;
        }

        /* Release any buffers that are undergoing I/O,
         * then unqueue their pointers completely.
         * This call is synchronous for acquisition.
         * Please call while acquisition is stopped.
         */

        public void clearBufferQueue()
        {
            for(int i = 0; i < buffers.length; ++i)
                if(buffers[i].writeSem.availablePermits() == 0)
                    buffers[i].releaseWriteLock();
            drqh = 0;
            drqt = 0;
            qfull = false;
        }

        // Treat as a FIFO queue
        protected synchronized void queueBuffer(DeviceBuffer buff)
        {
            if(buff == null)
                return;
            if(!qfull)
            {
                dataReadyQueue[drqh++] = buff;
                drqh %= dataReadyQueue.length;
                if(drqh == drqt)
                    qfull = true;
            }
        }

        /* Get a pointer to a buffer that isn't complete but its header has been read */
        public synchronized DeviceBuffer getHeaderBuffer()
        {
            return null;
        }

        /* Get a buffer to process, or null if none is queued. */
        public synchronized DeviceBuffer getBuffer()
        {
            if(qfull)
                qfull = false;
            else if(drqh == drqt && !qfull)
                return null;
            DeviceBuffer d = dataReadyQueue[drqt++];
            drqt %= dataReadyQueue.length;
            return d;
        }

        public void testMode(boolean mode)
        {
            testNoHardware = mode;
        }

        public boolean isTestMode()
        {
            return testNoHardware;
        }

        /**
         * Default accepts every chunk and does nothing with it.
         */
        public boolean updateFirmware(byte[] buff, int pos, int fullLength) throws IOException
        {
            return true;
        }
    }

    void setEnhancedMode(boolean mode)
    {
        enhancedMode =  mode;
    }

    /**
     * For "DEVICE" it reports the first device with an error, so only that device's error is
     * cleared on reset and later ones remain. Example: instrument "rig" with device text "probe:
     * timeout" gives "rig: probe: timeout".
     */
    protected String getError(boolean reset)
    {
        String description = null;

        if(errString == null)
            return null;
        if(errString.equals("DEVICE"))
        {
            String device_error = null;
            for(int i = 0; i < devices.length; ++i)
                if((device_error = devices[i].getError(reset)) != null)
                    break;
            if(device_error == null)
                description = new String(config.getName() + ": unrecognized device error");
            else
                description = new String(config.getName() + ": " + device_error);
        }
        else
            description = new String(config.getName() + ": " + errString);
        if(reset)
            errString = null;
        return description;
    }

    /**
     * Besides answering, it records "DEVICE" when a device holds an error, so a following getError
     * reports the device text.
     */
    boolean isError()
    {
        if(errString != null)
            return true;
        for(int i = 0; i < devices.length; ++i)
            if(devices[i].errString != null)
            {
                errString = "DEVICE";
                return true;
            }
        return false;
    }

    /**
     * The parameter hides the config field; only the collection thread name is set here, and
     * subclasses pass on the rest.
     */
    protected boolean configure(InstrumentConfig config)
    {
        /* Pass on any configuration parameters that are required */
        collectThread.setName(config.getName()+"_CollectionThread");
        return true;
    }

    /**
     * config.devices must line up index for index with devices; a device that fails marks the
     * instrument error as "DEVICE".
     */
    protected void getConfiguration(InstrumentConfig config)
    {
        for(int i = 0; i < devices.length; ++i)
            if(!devices[i].getConfiguration(config.devices[i]))
                errString = "DEVICE";
    }

    protected void getInfo(InstrumentConfig config)
    {
        for(int i = 0; i < devices.length; ++i)
            if(!devices[i].getInfo(config.devices[i]))
                errString = "DEVICE";
    }

    protected abstract boolean processData(DeviceBuffer buff, SetBuffer setBuf);

    protected abstract boolean setup();

    protected abstract boolean updateFirmware(byte[] buff, int pos, int fullLength);
    protected abstract int updateFirmwarePercentComplete();

    /**
     * A negative percentage is reported as subcommand 100 with the error set, so the client sees
     * the end of the update together with an error reply.
     */
    protected boolean firmwareUpdateStatus() throws IOException
    {
        int ret = updateFirmwarePercentComplete();

        if(ret < 0)
        {
            errString = "DEVICE";
            message.setSubCommand(100);
            return false;
        }
        else
        {
            message.setSubCommand(ret);
            return true;
        }
    }

    /**
     * Chunk protocol: the first chunk holds a four-byte length and data, later chunks hold data,
     * and once firmwarePos reaches that length the next chunk is the MD5 digest. Example: length
     * 1000 sent as 404, 400 and 200 bytes moves firmwarePos to 400, 800 and 1000, and a 16-byte
     * chunk then holds the digest.
     */
    protected boolean buildFirmware() throws IOException
    {
        int length = (int)message.getRxLength();
        TypeIO t = new TypeIO();

        try
        {
            // Lookup failure abandons the transfer and resets the position, so the next chunk is
            // taken as a first chunk.
            if(digest == null)
                digest = MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException e)
        {
            firmwarePos = 0;
            return false;
        }

        // Reset here so digest data from an abandoned transfer does not mix into this one; the
        // four-byte length prefix is left out of the data size.
        if(firmwarePos == 0)
        {
            digest.reset();
            length -= 4;
        }
        // The array matches the chunk size exactly because the whole array is read and digested;
        // equal-sized chunks reuse it.
        if(firmwareImage == null || firmwareImage.length != length)
            firmwareImage = new byte[length];
        if(firmwarePos == 0)
        {
            // The total length precedes the data in the first chunk and decides when the digest
            // chunk is expected.
            firmwareLength = t.readInt32_t(message.getInputStream());
            message.getInputStream().read(firmwareImage);
            if(updateFirmware(firmwareImage, firmwarePos, firmwareLength))
            {
                firmwarePos += length;
                digest.update(firmwareImage);
                return true;
            }
            else
            {
                firmwarePos = 0;
                errString = "Upgrade failed ";
                return false;
            }
        }
        else if(firmwarePos < firmwareLength)
        {
            message.getInputStream().read(firmwareImage);
            if(updateFirmware(firmwareImage, firmwarePos, firmwareLength))
            {
                // Here the received length equals the array length, since only the first chunk has
                // its prefix removed.
                firmwarePos += message.getRxLength();
                digest.update(firmwareImage);
                return true;
            }
            else
            {
                firmwarePos = 0;
                return false;
            }
        }
        else /* The buffer we just got is the digest */
        {
            // MD5 yields 16 bytes, so a digest chunk of any other length fails the length check
            // below.
            byte[] sent_digest = new byte[length];
            message.getInputStream().read(sent_digest, 0, length);
            byte[] calc_digest = digest.digest();

            if(calc_digest.length != sent_digest.length)
            {
                firmwarePos = 0;
                errString = new String("File transfer to instrument corrupted");
                return false;
            }
            for(int i = 0; i < sent_digest.length; ++i)
                if(sent_digest[i] != calc_digest[i])
                {
                    firmwarePos = 0;
                    errString = "File transfer to instrument corrupted";
                    return false;
                }
            // The null buffer reaches updateFirmware only after the digest matched every byte; the
            // position is reset either way, ready for the next transfer.
            if(updateFirmware(null, firmwarePos, firmwareLength))
            {
                firmwarePos = 0;
                return true;
            }
            else
            {
                firmwarePos = 0;
                return false;
            }
        }
    }

    /**
     * Default does nothing; it is called with collecting false from setupAll and true when
     * collection rolls to a new file.
     */
    protected boolean setFileName(String name, boolean collecting) throws IOException
    {
        return true;
    }

    /**
     * Subcommand 0 records only, 2 records and streams, and any other value only streams. The
     * result is false when any error string is pending, including one set before this call, since
     * nothing here clears it.
     */
    protected boolean setupAll(int subcmd)
    {
        switch(subcmd)
        {
            case 0:
                writeData = true;
                streamData = false;
                break;
            case 2:
                writeData = true;
                streamData = true;
                break;
            default:
                writeData = false;
                streamData = true;
        }
        try
        {
            tTime now = new tTime();
            now.setTimeNow();
            if(writeData)
            {
                // With newExtension set to 1 a new file number is taken before the name is made.
                if(config.fileCfg.newExtension == 1)
                    file.newFileNum(now);
                file.makeFileName(now);
                File f = new File(file.header.fileName);
                // An existing file is refused unless overWrite is 1.
                if(f.exists() && config.fileCfg.overWrite != 1)
                {
                    errString = new String("File " + file.header.fileName + " already exists");
                    return false;
                }
                setFileName(file.header.fileName, false);
                file.openWrite();
           }
        }
        catch(IOException e)
        {
            errString = new String("Couldn't open file " + file.header.fileName + ": " + e.getMessage());
            return false;
        }
        // Devices are set up in array order and the first failure stops the rest, before the
        // instrument's own setup runs.
        for(int i = 0; i < devices.length; ++i)
            if(!devices[i].setup())
                return false;
        if(!setup())
            return false;
        return errString == null ? true : false;

    }

    /**
     * Stops every device first, returning false at the first failure, then restarts each in turn.
     * An error blocks the restart unless its text holds "checksum" in any case, e.g. "Checksum
     * mismatch"; a device that reports an error after starting makes the result false while the
     * others still restart.
     */
    public boolean deviceRestart()
    {
        boolean ret = true;
        /* Stop all devices */
        for(int i = 0; i < devices.length; ++i)
            if(!devices[i].stop())
                return false;
        /* Then restart */
        for(int i = 0; i < devices.length; ++i)
        {
            devices[i].clearBufferQueue();
            String err = devices[i].getError(false);
            if(err != null)
            {
                /* Errors can be any number of things but checksum errors are the only
                 * one that we accept when we try to restart the instruments
                 */
                if(!err.toLowerCase().contains("checksum"))
                    return false;
            }
            // Reading with reset discards the accepted checksum error before the device starts
            // again.
            err = devices[i].getError(true);  // Clear errors
            devices[i].start();
            if(devices[i].getError(false) != null)
                ret = false;
        }
        return ret;
    }

    int getType()
    {
        return config.getType();
    }

    String getName()
    {
        return config.getName();
    }

    /**
     * Lights 0 and 1 belong to the instrument, so 2 is the first id left for device lights.
     */
    public short getNextStatusID()
    {
        return 2;
    }

    /**
     * Waits for a start signal, starts every device, then loops over the buffers they deliver
     * until collecting is cleared, after which it finalises the file, notifies the client and
     * signals completeSem before waiting again.
     */
    public class CollectDataThread extends Thread
    {
        /**
         * Released by startCollection when a run begins.
         */
        public Semaphore startSem = new Semaphore(0);
        /**
         * Released once per finished run and taken by waitForCompletion.
         */
        public Semaphore completeSem = new Semaphore(0);
        /**
         * Set by open before the thread starts and cleared by close.
         */
        boolean running = false;
        /**
         * Cleared by stopCollection, interrupt and the thread's own error paths; ends the inner
         * loop after the current pass.
         */
        boolean collecting = false;
        boolean started = false;     // A collection was started and has not been waited for

        /**
         * Runs inside the InstrumentManager constructor, so it sets the outer statusData field.
         */
        public CollectDataThread()
        {
            statusData = new StatusData();
        }

        public void run()
        {
            startSem = new Semaphore(0);
            boolean new_set = true;
            // Local clock reference, used for the time end condition when buffers carry no device
            // time.
            long startTime = System.currentTimeMillis();
            // Stays zero when the first buffer's device time is zero, which switches the time end
            // condition to the local clock.
            tTime instrumentStartTime = new tTime(0.);
            setName(config.getName()+"_CollectionThread");
            /* Might really want to make some of these subclass specific */
            while(running)
            {
                DeviceBuffer buff = null;
                long nsets = 0, errSets = 0;

                try
                {
                    boolean err = false;
                    // An interrupt from close ends this wait; collecting is then false, so the
                    // inner loop is skipped, the cleanup runs, and the outer loop exits because
                    // running was cleared.
                    startSem.acquire();   // Wait for start signal from the main thread
                    // Queues are emptied before each device starts so no buffer left from an
                    // earlier run is processed.
                    for(int i = 0; i < devices.length; ++i)
                    {
                        /* Clear any buffers */
                        devices[i].clearBufferQueue();
                        /* Set the device thread running */
                        if(!devices[i].start())
                            err = true;
                    }
                    // stopCollection clears collecting, so the inner loop below never runs for
                    // this start.
                    if(err)  // Something has gone wrong
                        stopCollection();
                }
                catch(InterruptedException e) {}
                boolean ended = false;  // Set this to true when we decide to stop collecting
                int action = 0;
                statusData.id = 0;
                statusData.type = 1;
                // Light 0 shows what is being collected and light 1 is cleared before the first
                // buffer arrives.
                if(writeData)
                {
                    statusData.colour = 4;
                    statusData.text = new String("Collecting file " + file.header.fileName);
                }
                else
                {
                    statusData.colour = 5;
                    statusData.text = new String("Not recording data");
                }
                sendStatusMessage(statusData);
                String statusMessage = "";
                sendLightStatusMessage(1, statusMessage, (short)4, (short)0);
                // A zero start time marks that no buffer has reached the current file yet; the
                // first buffer sets it.
                file.header.startCollectionTime.tv_sec = 0;
                // insRunTime is instrument time in ms since the first buffer; lastMessageTime is
                // the instrument time at which the next progress message is due.
                long insRunTime = 0, lastMessageTime = 0;
                while(collecting)
                {
                    /* Read from each device in turn */
                    for(int i = 0; i < devices.length; ++i)
                    {
                        devices[i].dataReady();
                        /* Block until the device thread tells us some data is (probably) here. */
                        DeviceBuffer dbuff;
                        // A buffer can be queued even when the wait fails, for example when stop
                        // released the semaphore, so the queue is checked in both cases.
                        if(devices[i].waitForData(dataTimeout))
                            dbuff = devices[i].getBuffer(); // Get a pointer to the buffer
                        else
                        {
                            dbuff = devices[i].getBuffer();
                            // stopCollection clears collecting, and break leaves only this device
                            // loop, so the while loop ends after this pass.
                            if(dbuff == null)  // Something must have gone very wrong here
                            {
                                stopCollection();
                                break;
                            }
                        }
                        if(dbuff != null && dbuff == buff)
                            System.out.println("Same buffer");
                        buff = dbuff;
                    }
                    // A stop buffer with a read error ends collection with an error light; with
                    // end action 4 it is dropped and the run is marked ended so the restart logic
                    // below runs; any other case ends collection.
                    if(buff != null && buff.type == STOP_TYPE)
                    {
                        if(buff.readError)
                        {
                            errString = new String("Buffer read error");
                            stopCollection();
                            sendLightStatusMessage(0, errString, (short)1, (short)2);
                            break;
                        }
                        else if(config.fileCfg.endAction == 4)
                        {
                            ended = true;
                            buff = null;
                        }
                        else
                        {
                            stopCollection();
                            break;
                        }
                    }
                    if(buff != null)
                    {
                        // Collection was stopped while this thread waited, so the buffer is handed
                        // back unprocessed.
                        if(!collecting)
                        {
                            buff.releaseWriteLock();
                            break;
                        }
                        else if(buff.type == IGNORE_TYPE)
                        {
                            buff.releaseWriteLock();
                            continue;
                        }
                        // errSets sums dropped and failed sets across the file; each buffer adds
                        // its dropped count and one more for a read error.
                        if(buff.dropped != 0)
                        {
                            errSets += buff.dropped;
                            if(buff.dropped == 1)
                                System.out.println("Set dropped because of timeout.");
                            else
                                System.out.println(buff.dropped + " sets dropped because of timeout.");
                        }
                        if(buff.readError)
                        {
                            System.out.println("Set dropped because of read error.");
                            errSets++;
                        }
                        // Sets light 1 to an error state with a count, e.g. "3 data records
                        // dropped", and bumps the dropped count of that set type in the data
                        // block.
                        if(buff.readError || buff.dropped != 0)
                        {
                            statusData.colour = 2;
                            statusData.level = 1;
                            if(errSets == 1)
                                errString = new String(errSets + " data record dropped");
                            else
                                errString = new String(errSets + " data records dropped");
                            // Guards the index into the data block's set list before counting the
                            // drop.
                            if(buff.type < file.dataBlock.sets.length && buff.type < file.dataBlock.sets.length)
                                file.dataBlock.sets[buff.type].droppedSets++;
                            sendLightStatusMessage(1, statusMessage + errString, (short)1, (short)2);
                            // A buffer with a read error is released and skipped, so it is neither
                            // written nor streamed.
                            if(buff.readError)
                            {
                                buff.releaseWriteLock();   // No point in sending these sets
                                continue;
                            }
                        }
                        /* Sanity checks before we store this buffer */
                        if(buff.deviceTime == null)
                            buff.deviceTime = new tTime(0.);
                        /* Calculate the current time */
                        if(file.header.startCollectionTime.tv_sec == 0) /* First collected buffer */
                        {
                            startTime = System.currentTimeMillis();
                            file.header.startCollectionTime = (tTime)buff.startTime.clone();
                            if(writeData)
                                sendLightStatusMessage(0, new String("File " + file.header.fileName + " started collection " + buff.startTime.longString()), (short)4, (short)0);
                            else
                                sendLightStatusMessage(0, new String("Started collection at " + buff.startTime.longString()), (short)5, (short)0);
                            /* Setup offset times */
                            file.header.instrumentOffsetTime = buff.startTime.diff(buff.deviceTime);
                            // Device time of the first buffer; later buffers measure instrument
                            // run time from it.
                            instrumentStartTime = (tTime)buff.deviceTime.clone();
                        }
                        // The start time comes from the first buffer of a set; if processData
                        // rejects a buffer, new_set stays false and the next accepted set keeps
                        // that earlier start time.
                        if(new_set)
                        {
                            setBuffer.setHeader.startTime = (tTime)buff.startTime.clone();
                            new_set = false;
                        }
                        file.header.endCollectionTime = (tTime)buff.endTime.clone();
                        /* Package the data into the set buffer */
                        setBuffer.bufOut.reset();
                        // A rejected buffer is released and skipped without touching the header
                        // fields or counts.
                        if(!processData(buff, setBuffer)) // This should be a memcpy from the buffer to the setBuffer
                        {
                            buff.releaseWriteLock();
                            continue;
                       }
                        /* Check for new conversion headers */
                        if(buff.newConvert)
                        {
                            setBuffer.setHeader.conversionHeaders = 1;
                            setBuffer.convert = (DataBlock.Convert)buff.convert.clone();
                        }
                        else
                            setBuffer.setHeader.conversionHeaders = 0;
                        setBuffer.setHeader.endTime = (tTime)buff.endTime.clone();
                        setBuffer.setHeader.instrumentTime = (tTime)buff.deviceTime.clone();
                        // blockSize is the payload length in bytes as processData left it.
                        setBuffer.setHeader.blockSize = setBuffer.bufOut.size();
                        setBuffer.setHeader.setType = buff.type;
                        new_set = true;
                        if(!buff.readError)
                        {
                            nsets++;
                            file.dataBlock.sets[buff.type].nSets++;
                        }
                        boolean readError = buff.readError;
                        // Run time is device time since the first buffer, in ms, and drives both
                        // the progress message and the time end condition.
                        if(!readError)  // Don't bother telling anyone about bad records, just drop them
                            insRunTime = buff.deviceTime.getMillis() - instrumentStartTime.getMillis();
                        // Released before writing because setBuffer already holds a copy, so the
                        // device can refill this buffer while the file and stream writes go on.
                        buff.releaseWriteLock(); // We have finished with this buffer, make it available again
                        // Example: insRunTime 3725000 ms gives 3725 s, which is 1 hour, 2 minutes
                        // and 5 seconds, shown as "Collected N records in 1 hours 2 minutes 5
                        // seconds".
                        if(lastMessageTime < insRunTime)
                        {
                            long seconds, minutes, hours;
                            seconds = insRunTime/1000;
                            hours = seconds/3600;
                            minutes = seconds % 3600 / 60;
                            seconds = seconds % 3600 % 60;
                            statusMessage = "Collected " + nsets + " records in ";
                            if(hours > 0)
                                statusMessage += hours + " hours ";
                            if(minutes > 0)
                                statusMessage += minutes + " minutes ";
                            statusMessage += seconds + " seconds " + "\n";
                            if(errString == null)
                                sendLightStatusMessage(1, statusMessage, (short)4, (short)0);
                            else
                                sendLightStatusMessage(1, statusMessage + errString, (short)1, (short)2);
                            // The next message is due two seconds of instrument time later.
                            lastMessageTime = insRunTime + 2000; // Send an update every two seconds
                        }
                        try
                        {
                            // Bit 1 of endCondition ends the file on size: getPosition over 1024
                            // is compared with endSize in KiB, so endSize 1024 ends it at 1 MiB.
                            if(writeData && !readError)
                            {
                                if(file.getOutput() != null)
                                {
                                    setBuffer.write(file.getOutput());
                                    /* Check for end of file */
                                    if(file.getPosition()/1024L >= config.fileCfg.endSize && (config.fileCfg.endCondition & 1) != 0)
                                         ended = true;
                                }
                            }
                        }
                        catch(IOException e)
                        {
                            errString = new String("Couldn't write data to file " + file.header.fileName + ": " + e.getMessage());
                            stopCollection();
                            sendLightStatusMessage(0, errString, (short)1, (short)2);
                            break;
                        }
                        // Lock taken before the try so give is reached on every path out of the
                        // write.
                        dataMessage.take();
                        try
                        {
                            if(streamDataConnected && streamData)
                            {
                                if(!readError)
                                {
                                    dataMessage.clear();
                                    setBuffer.write(dataMessage.getOutputStream());
                                    // A streaming failure marks the data channel down but
                                    // collection and file writing go on.
                                    dataMessage.reply(17);
                                }
                            }
                        }
                        catch(IOException e)
                        {
                            /* Might want to restart the data socket at some point */
                            errString = new String("Data streaming connection broken: " + e.getMessage());
                            streamDataConnected = false;
                            System.out.println(errString);
                        }
                        dataMessage.give();
                    }
                    // Bit 4 of endCondition ends the file once nsets reaches endSets.
                    if(nsets >= config.fileCfg.endSets && (config.fileCfg.endCondition & 4) != 0)
                           ended = true;
                    // Bit 2 of endCondition ends on time: endTime in seconds is checked against
                    // local run time when there is no device time, otherwise against instrument
                    // run time; endTime 60 ends after 60 s.
                    if(instrumentStartTime.tv_sec == 0 && instrumentStartTime.tv_usec == 0) // Use the local system time to stop
                    {
                        long runTime = System.currentTimeMillis() - startTime;
                        /* We measured this time from the start of collection and the user requested stop times are local clock based */
                        if(runTime/1000 >= config.fileCfg.endTime && (config.fileCfg.endCondition & 2) != 0)
                            ended = true;
                    }
                    else if(insRunTime/1000 >= config.fileCfg.endTime && (config.fileCfg.endCondition & 2) != 0)
                            ended = true;
                    boolean done = false;
                    action = 0;
                    // startCollection during a run changes only updateWriteData; turning recording
                    // on resets the counters and opens a new file with repeated headers, turning
                    // it off closes the file.
                    if(updateWriteData != writeData)
                    {
                        done = true;
                        if(updateWriteData)
                        {
                            writeData = true;
                            nsets = 0;
                            file.header.startCollectionTime.tv_sec = 0; // Reset the collect start time
                            lastMessageTime = 0;
                            errSets = 0;
                            action = 1;
                        }
                        else
                        {
                            /* Turn off writing data */
                            writeData = false;
                            action = 2;
                        }
                    }
                    // While recording, the configured end action decides what happens; while not
                    // recording only end action 4 acts, restarting the devices without touching
                    // any file.
                    if(ended)
                    {
                        lastMessageTime = 0;  // reset the messaging time for the next file or for when stopped later on
                        if(writeData)
                        {
                            done = true;
                            action = config.fileCfg.endAction;
                        }
                        else if(config.fileCfg.endAction == 4)
                        {
                            file.header.startCollectionTime.tv_sec = 0; // Reset the collect start time
                            if(!deviceRestart())
                            {
                                stopCollection();
                                break;
                            }
                            ended = false;
                        }
                    }
                    if(done)
                    {
                        // Actions 1 and 4 close the current file when it received sets and open
                        // the next numbered one; 2 closes the file; any other action ends
                        // collection.
                        switch(action)
                        {
                            case 1:
                            case 4:
                                try
                                {
                                    // The header is rewritten with the final set and error counts
                                    // only when the file received at least one set.
                                    if(writeData && nsets > 0)
                                    {
                                        file.instrument.instrument.runTime = insRunTime;
                                        file.reWriteHeader(nsets, errSets);
                                        file.close();
                                    }
                                    tTime now = new tTime();
                                    now.setTimeNow();
                                    file.newFileNum(now);
                                    file.makeFileName(now);
                                    setFileName(file.header.fileName, true);
                                    file.openWrite();
                                    nsets = 0;
                                    file.header.startCollectionTime.tv_sec = 0; // Reset the collect start time
                                    lastMessageTime = 0;
                                    errSets = 0;
                                    errString = null;  // Clear errors
                                    // Action 1 copies each device's header set into the new file
                                    // first; continue here moves on to the next device.
                                    if(action == 1)  // Repeat all headers
                                        for(int i = 0; i < devices.length; ++i)
                                        {
                                            buff = devices[i].getHeaderBuffer();
                                            if(buff != null && !buff.readError)
                                            {
                                                nsets++;
                                                file.dataBlock.sets[buff.type].nSets++;  // Count the sets
                                                setBuffer.setHeader.startTime = (tTime)buff.startTime.clone();
                                                setBuffer.bufOut.reset();
                                                /* This should be a memcpy from the buffer to the setBuffer */
                                                if(!processData(buff, setBuffer))
                                                {
                                                    buff.releaseWriteLock();
                                                    continue;
                                                }
                                                /* Check for new conversion headers */
                                                if(buff.newConvert)
                                                {
                                                    setBuffer.setHeader.conversionHeaders = 1;
                                                    setBuffer.convert = (DataBlock.Convert)buff.convert.clone();
                                                }
                                                else
                                                    setBuffer.setHeader.conversionHeaders = 0;
                                                setBuffer.setHeader.endTime = (tTime)buff.endTime.clone();
                                                setBuffer.setHeader.instrumentTime = (tTime)buff.deviceTime.clone();
                                                setBuffer.setHeader.blockSize = setBuffer.bufOut.size();
                                                setBuffer.setHeader.setType = buff.type;
                                                buff.releaseWriteLock();
                                                setBuffer.write(file.getOutput());
                                            }
                                        }
                                    sendLightStatusMessage(0, new String("Collecting file " + file.header.fileName), (short)4, (short)0);
                                    errSets = 0;
                                    sendLightStatusMessage(1, "No collection errors", (short)4, (short)0);
                                }
                                catch(IOException i)
                                {
                                    errString = new String("Couldn't create file " + file.header.fileName + ": " + i.getMessage());
                                    stopCollection();
                                    sendLightStatusMessage(0, errString, (short)1, (short)2);
                                }
                                // Action 4 restarts the devices after the new file is open, unless
                                // an error above already stopped collection.
                                if(action == 4)
                                    if(collecting && !deviceRestart())
                                    {
                                        stopCollection();
                                        break;
                                    }
                                /* Grab the system time again in case a break for restart program took a while. */
                                startTime = System.currentTimeMillis();
                                ended = false;
                                break;
                            case 2:
                                try
                                {
                                    file.instrument.instrument.runTime = insRunTime;
                                    file.reWriteHeader(nsets, errSets);
                                    file.close();
                                    sendLightStatusMessage(0, "Not recording data", (short)5, (short)0);
                                }
                                catch(IOException i)
                                {
                                    errString = new String("Couldn't close file " + file.header.fileName + ": " + i.getMessage());
                                    stopCollection();
                                    sendLightStatusMessage(0, errString, (short)1, (short)2);
                                }
                                break;
                            // Any other end action, 0 included, ends collection.
                            default:
                                stopCollection();
                        }
                    }
                }
                /* We need to clean up after we have tried to stop the devices etc */
                try
                {
                    // Finalises the file with the counts gathered so far whenever the run stops
                    // while recording.
                    if(writeData && file != null)
                    {
                        file.instrument.instrument.runTime = insRunTime;
                        file.reWriteHeader(nsets, errSets);
                        file.close();
                    }
                }
                catch(IOException i) {}
                dataMessage.take();
                try
                {
                    // The client gets end-of-collection command 7 on the data channel, with
                    // subcommand 11 when an error is pending and 12 otherwise.
                    if(dataMessage.isConnected())
                    {
                        dataMessage.clear();
                        if(isError())
                            dataMessage.setSubCommand(11);
                        else
                            dataMessage.setSubCommand(12);
                        dataMessage.reply(7);
                    }
                }
                catch(IOException i)
                {
                    errString = new String("Data streaming connection broken: " + i.getMessage());
                    System.out.println(errString);
                    streamDataConnected = false;
                }
                dataMessage.give();
                sendLightStatusMessage(0, "Data collection completed", (short)0, (short)0);
                // waitForCompletion takes this permit, so each run releases exactly one.
                completeSem.release();   // Indicate that we have terminated
            }
        }
    }

    /**
     * Builds a type 1 status whose id picks the light: 0 for the run state and 1 for collection
     * errors in the calls shown.
     */
    public void sendLightStatusMessage(int id, String text, short colour, short level)
    {
        StatusData status = new StatusData();

        status.colour = colour;
        status.level = level;
        status.text = text;
        status.id = (short)id;
        status.type = 1;
        sendStatusMessage(status);
    }

    /**
     * Messages go out only while the data channel is connected; a write failure marks it
     * disconnected and records the error.
     */
    public void sendStatusMessage(StatusData desc)
    {
        if(streamDataConnected)
        {
            dataMessage.take();
            try
            {
                desc.write(dataMessage.getOutputStream());
                dataMessage.reply(22);
            }
            catch(IOException e)
            {
                errString = new String("Data streaming connection broken: " + e.getMessage());
                System.out.println(errString);
                streamDataConnected = false;
            }
            dataMessage.give();
        }
    }

    /**
     * The collection thread is started only once per manager; devices are opened in order and the
     * first failure returns false with "DEVICE" pending.
     */
    public boolean open(AttachDescriptor.tAttachDescriptor desc)
    {
        if(!collectThread.running)
        {
            /* Start the collection thread.  This thread handles signalling and initiating start of data collection BUT NOT configuration */
            collectThread.running = true;  // Set here, not in run(), so that a close() straight after this open ends it
            collectThread.start();
         }
        for(int i = 0; i < devices.length; ++i)
            if(!devices[i].open(desc))
            {
                errString = "DEVICE";
                return false;
            }
        return true;
    }

    /**
     * running is cleared first and the devices closed, so the interrupt wakes the collection
     * thread into one cleanup pass after which it exits.
     */
    public void close()
    {
        collectThread.running = false;
        for(int i = 0; i < devices.length; ++i)
            devices[i].close();
        collectThread.interrupt();
    }

    /**
     * Uses started rather than collecting because collecting can be cleared before the thread
     * finishes its cleanup; only one completion permit is taken per start.
     */
    public void waitForCompletion()
    {
        if(collectThread.started)  // collecting is cleared by the thread itself before it has finished
        {
            try
            {
                collectThread.completeSem.acquire();
            }
            catch(InterruptedException e) {}
            collectThread.started = false;
        }
    }

    /* Default instrument configuration, probably not terribly useful if there are other devices to be configured */
    public InstrumentConfig getDefaultConfiguration()
    {
        return null;
    }

    /**
     * Subcommand 0 records only, 2 records and streams, 6 does neither, and any other value only
     * streams. A pending instrument or device error refuses the start. During a run only the
     * requested recording state changes, which the collection thread applies on its next pass.
     */
    public boolean startCollection(int subcmd)
    {
        switch(subcmd)
        {
            case 0:
                streamData = false;
                updateWriteData = true;
                break;
            case 2:
                streamData = true;
                updateWriteData = true;
                break;
            case 6:
                streamData = false;
                updateWriteData = false;
                break;
            default:
                streamData = true;
                updateWriteData = false;
        }
        if(errString != null)
            return false;
        for(int i = 0; i < devices.length; ++i)
            if(devices[i].errString != null)
            {
                errString = "DEVICE";
                return false;
            }
        /* Set the start time of this header block */
        tTime now = new tTime();
        now.setTimeNow();
        file.header.date = now.longString();
        if(!collectThread.collecting)
        {
            /* Signal the collection thread to start collecting now */
            writeData = updateWriteData;
            collectThread.collecting = true;
            collectThread.started = true;
            collectThread.startSem.release();
        }
        return true;
    }

    /**
     * collecting is cleared first so the collection loop ends after its current pass; each device
     * stop then waits for its read block to end and wakes any waiting consumer.
     */
    public void stopCollection()
    {
        if(collectThread.collecting)
        {
            collectThread.collecting = false;
            for(int i = 0; i < devices.length; ++i)
            {
                devices[i].stop();
                if(devices[i].errString != null)
                    errString = "DEVICE";
            }
        }
    }

    /**
     * Unlike stopCollection it runs regardless of the collecting flag and uses each device's
     * interrupt, which also empties the queues.
     */
    public void interrupt()
    {
        collectThread.collecting = false;
        for(int i = 0; i < devices.length; ++i)
            if(!devices[i].interrupt())
       			errString = "DEVICE";
    }

    /**
     * Two instrument lights plus whatever each device adds.
     */
    public short getStatusLightCount()
    {
        short lights = 2;
        for(int i = 0; i < devices.length; ++i)
            lights += devices[i].getStatusLightCount();
        return lights;
    }

    public void initStatus()
    {
        // Sent with id equal to the total light count and empty text before lights 0 and 1 are
        // reset to their idle messages.
        sendLightStatusMessage(getStatusLightCount(), "", (short)4, (short)4);
        sendLightStatusMessage(0, "Not running", (short)0, (short)0);
        sendLightStatusMessage(1, "No collection errors", (short)4, (short)0);
        for(int i = 0; i < devices.length; ++i)
            devices[i].initStatus();
    }

    public boolean isCollecting()
    {
        return collectThread.collecting;
    }

    /**
     * Only checks that the target directory exists, returning the error text it also stores, or
     * null.
     */
    public String checkFileConfig(InstrumentConfig config)
    {
        File f = new File(config.fileCfg.directory);
        if(!f.exists())
        {
            errString = new String("Directory " + config.fileCfg.directory + " does not exist");
            return errString;
        }
        return null;
    }

    public void testMode(boolean mode)
    {
        for(int i = 0; i < devices.length; ++i)
            devices[i].testMode(mode);
    }

    /**
     * The pending error is read but not cleared, so every reply stays 11 until command 4 or
     * another reset clears it.
     */
    public void replyToCommand() throws IOException
    {
        String error = getError(false);

        if(error == null)
            message.reply(12);
        else
            message.reply(11);
    }

    /**
     * Zero picks the same default data port the constructor uses.
     */
    void setDataPort(int port)
    {
        if(port == 0)
            dataPort = 32415;
        else
            dataPort = port;
    }

    /**
     * Drops any old data connection and connects back to the command client's address on dataPort.
     * With no error pending it sends the data block as command 1 and counts the link up only when
     * the answer is 12; with an error pending it marks the link up without sending the block.
     */
    boolean dataMessageConnect(int id)
    {
        try
        {
            dataMessage.setInstrumentID(id);
            dataMessage.close();
            streamDataConnected = false;
            dataMessage.take();
            dataMessage.clear();   // Reset everything
            dataMessage.clientConnect(message.getClientIP(), dataPort, 60);
            dataMessage.setNoDelay(true);   // Try and ensure the low latency
            if(!isError())
            {
                dataBlock.write(dataMessage.getOutputStream());
                dataMessage.sendNoErrCheck(1);
                if(dataMessage.getCommand() == 12)
                    streamDataConnected = true;
                else
                {
                    streamDataConnected = false;
                    dataMessage.close();
                }
            }
            else
                streamDataConnected = true;
        }
        catch(UnknownHostException e){ errString = new String("Couldn't create data server: host unknown");}
        catch(IOException e) { errString = new String("Couldn't create data server: " + e.getMessage()); }
        dataMessage.give();
        return streamDataConnected;
    }

    /**
     * Default accepts every opaque command without reading or writing anything.
     */
    public boolean opaqueCommand(int command, DataInputStream dIn, int inSize, DataOutputStream dOut)
    {
        return true;
    }

    /**
     * dataBlock is created before FileIO, which receives it. Devices are only sized here and the
     * collection thread is created but not started until open.
     */
    public InstrumentManager(int ndev, InstrumentConfig cfg)
    {
        streamData = true;
        writeData = false;
        config = cfg;
        dataBlock = new DataBlock();
        devices = new DeviceManager[ndev];
        setBuffer = new SetBuffer();
        collectThread = new CollectDataThread();
        collectThread.setPriority(Thread.MAX_PRIORITY);
        file = new FileIO(dataBlock, config);
        dataMessage = new SRRMessage(102400, 102400);
        dataPort = 32415;
        message = new SRRMessage();  // Initialise the main control message system
    }

    /**
     * Parses -port, then tries ports from the given or default one upward while the message says
     * the port is in use; any other failure gives up. Example: with the default port busy, the
     * next one is tried.
     */
    public static void run(InstrumentManager instrument, String args[])
    {
        TypeIO t = new TypeIO();
        boolean running = true,  attached = false, connected;
        int port = 0, id = 0, i;

        if(args != null)
            for(i = 0; i < args.length; ++i)
                if(args[i] != null)
                    if(args[i].equals("-port"))
                        if(args.length > i+1)
                            port = Integer.parseInt(args[i+1]);
        if(port == 0)
            port = 31415;   // Use default command port numbers
        // Loop through the possible port addresses until one is available
        connected = false;
        while(!connected && port < 31515)
        {
            connected = true;
            try
            {
                instrument.message.serverCreate(port, 1);
            }
            catch(IOException e)
            {
                connected = false;
                port++;
                if(e.getMessage().contains("already in use"))
                    continue;
                break;
            }
        }
        if(!connected)
        {
                System.out.println("Unable to create communications channel for command and control interface");
                return;
        }
        // One client at a time: a failed accept is retried, and after a client leaves the loop
        // waits for the next unless a shutdown ended running.
        while(true) // Create a connection loop
        {
            boolean connectRun = true;

            try
            {
                instrument.message.serverAccept();
                System.out.println("Connection received from " + instrument.message.getClientIP());
            }
            catch(IOException e) { continue; }
            do // Run commands in the connection loop
            {
                try
                {
                    instrument.message.receive();
                    // Switch on a valid incoming command
                    if(!attached)  // If it isn't attached do we expect any of these commands?
                    {
                        boolean accept = false;
                        switch(instrument.message.getCommand())
                        {
                            case 3:
                            case 4:
                            case 15:
                            case 16:
                            case 255:
                                accept = true;
                        }
                        if(!accept)
                        {
                            instrument.errString = new String("Invalid commands received before hardware was attached");
                            instrument.message.reply(11);
                            continue;
                        }
                    }
                    // During collection only status, stop, interrupt, start, attach, test mode,
                    // disconnect and shutdown are accepted, so configuration cannot change
                    // mid-run.
                    if(instrument.isCollecting())
                    {
                        boolean accept = false;
                        switch(instrument.message.getCommand())
                        {
                            case 3:
                            case 4:
                            case 6:
                            case 7:
                            case 10:
                            case 15:
                            case 16:
                            case 19:
                            case 255:
                                accept = true;
                        }
                        if(!accept)
                        {
                            instrument.errString = new String("Invalid command received during data collection");
                            instrument.message.reply(11);
                            continue;
                        }
                    }
                    switch(instrument.message.getCommand())
                    {
                        case 25:
                            // Any nonzero subcommand turns enhanced mode on.
                            instrument.setEnhancedMode(instrument.message.getSubCommand() == 0 ? false : true);
                            instrument.replyToCommand();
                            break;
                        case 20:
                            instrument.firmwareUpdateStatus();
                            instrument.replyToCommand();
                            break;
                        case 24:
                            // A false return from an opaque command becomes "DEVICE" only when no
                            // more specific error is already pending.
                            if(!instrument.opaqueCommand(instrument.message.getSubCommand(), instrument.message.getInputStream(), (int)instrument.message.getRxLength(), instrument.message.getOutputStream()) && instrument.errString == null)
                                instrument.errString = "DEVICE";
                            instrument.replyToCommand();
                            break;
                        case 18:
                            instrument.buildFirmware();
                            instrument.replyToCommand();
                            break;
                        case 2:
                            // A configuration request also brings up the data channel if it is
                            // down.
                            if(!instrument.streamDataConnected)
                                instrument.dataMessageConnect(id);
                            instrument.getConfiguration(instrument.config);
                            instrument.config.write(instrument.message.getOutputStream());
                            instrument.replyToCommand();
                            break;
                        case 21:
                            instrument.getInfo(instrument.config);  // Get full info on the instrument
                            instrument.config.write(instrument.message.getOutputStream());
                            instrument.replyToCommand();
                            break;
                        case 23:
                            instrument.file.header.read(instrument.message.getInputStream());
                            instrument.message.clear();
                            instrument.replyToCommand();
                            break;
                        case 1:
                            // The new configuration is applied and written back, and with no error
                            // the file directory is checked; a connected data channel then
                            // receives the refreshed data block as command 1.
                            instrument.config.read(instrument.message.getInputStream());
                            instrument.configure(instrument.config);
                            // At this stage write back default setup options for a re-load
                            instrument.config.write(instrument.message.getOutputStream());
                            if(!instrument.isError())
                                instrument.checkFileConfig(instrument.config);
                            instrument.replyToCommand();
                            if(instrument.streamDataConnected)
                            {
                                instrument.dataMessage.take();
                                try
                                {
                                    instrument.dataMessage.clear();   // Reset everything
                                    instrument.dataBlock.write(instrument.dataMessage.getOutputStream());
                                    instrument.dataMessage.reply(1);
                                }
                                catch(IOException e)
                                {
                                    instrument.streamDataConnected = false;
                                    instrument.errString = new String("Data streaming connection broken: " + e.getMessage());
                                    System.out.println(instrument.errString);
                                }
                                instrument.dataMessage.give();
                            }
                            break;
                        case 5:
                            instrument.setupAll(instrument.message.getSubCommand());
                            instrument.replyToCommand();
                            break;
                        case 6:
                            instrument.startCollection(instrument.message.getSubCommand());
                            instrument.replyToCommand();
                            break;
                        case 7:
                            instrument.stopCollection();
                            instrument.replyToCommand();
                            break;
                        // Command 8 sends no reply.
                        case 8:
                            break;
                        case 10:
                            instrument.interrupt();
                            instrument.replyToCommand();
                            break;
                        case 4:
                            // Command 4 returns the error text and clears it; the subcommand
                            // carries 11 or 12 while the reply itself is 12.
                            if(instrument.isError())
                                instrument.message.setSubCommand(11);
                            else
                                instrument.message.setSubCommand(12);
                            t.writeString(instrument.getError(true), instrument.message.getOutputStream());
                            instrument.message.reply(12);
                            break;
                        // Same as command 4 but leaves the error pending.
                        case 3:
                            if(instrument.isError())
                                instrument.message.setSubCommand(11);
                            else
                                instrument.message.setSubCommand(12);
                            t.writeString(instrument.getError(false), instrument.message.getOutputStream());
                            instrument.message.reply(12);
                            break;
                        case 16:
                            instrument.testMode(true);
                            instrument.replyToCommand();
                            break;
                        // Shutdown: stops collection, replies, closes both channels and leaves
                        // both loops, after which the server and manager close.
                        case 255:
                            instrument.stopCollection();
                            instrument.replyToCommand();
                            running = false;
                            connectRun = false;
                            instrument.dataMessage.close();
                            instrument.message.close();
                            instrument.streamDataConnected = false;
                            break;
                        // Unlike shutdown, this leaves running set so the server waits for the
                        // next client.
                        case 19:  /* Drop the client but keep the main server open */
                            instrument.replyToCommand();
                            connectRun = false; /* However, also exit the connection loop */
                            instrument.dataMessage.close();
                            instrument.message.close();
                            instrument.streamDataConnected = false;
                            break;
                        case 15:
                            // A second attach is refused with an error, but its descriptor still
                            // updates the data port and instrument id.
                            if(attached) /* can only get here if we are replying with an error */
                            {
                                AttachDescriptor.tAttachDescriptor desc = new AttachDescriptor.tAttachDescriptor();
                                desc.read(instrument.message.getInputStream());
                                instrument.errString = new String("Instrument already attached");
                                instrument.setDataPort((int)desc.dataPort);
                                id = instrument.message.getInstrumentID();
                                instrument.replyToCommand();
                            }
                            else
                            {
                                /* Attach the hardware */
                                AttachDescriptor.tAttachDescriptor desc = new AttachDescriptor.tAttachDescriptor();
                                // The data channel is closed first so a fresh one is made for this
                                // attach.
                                instrument.dataMessage.close();
                                instrument.streamDataConnected = false;
                                try
                                {
                                    desc.read(instrument.message.getInputStream());
                                    instrument.setDataPort((int)desc.dataPort);
                                    id = instrument.message.getInstrumentID();
                                    if(instrument.open(desc))
                                    {
                                        /* At this point start looking for data from the instrument even if we don't write it to file */
                                        attached = true;
                                        instrument.config.setName(desc.name);
                                        instrument.config.setID(id);
                                    }
                                    else
                                    {
                                        instrument.replyToCommand();
                                        break;
                                    }
                                }
                                catch(IOException e) { instrument.replyToCommand(); break; }
                                System.out.println("Instrument opened");
                                try
                                {
                                    // Subcommand 12 is assumed at first and replaced by 7 when
                                    // reading the device configuration fails, or by 11 when
                                    // configuring fails.
                                    int subCom = instrument.message.getSubCommand();
                                    instrument.message.setSubCommand(12);   // Assume we are ok here
                                    instrument.stopCollection(); // Make sure we have stopped collection on all devices
                                    if(subCom == 9)System.out.println("Stopped collection");
                                    /* Now try and get the configuration file for this instrument */
                                    instrument.getConfiguration(instrument.config);
                                    if(subCom == 9)System.out.println("Got configuration");
                                    if(instrument.isError()) // Some error getting terminal configurations
                                    {
                                        instrument.message.setSubCommand(7);
                                        String err = instrument.getError(true);
                                        t.writeString(err, instrument.message.getOutputStream());
                                        if(subCom == 9)System.out.println("Error after get config:" + err);
                                    }
                                    else
                                    {
                                        /* Get the default config lines for this instrument */
                                        if(subCom == 9)
                                        {
                                            InstrumentConfig cfg = instrument.getDefaultConfiguration();
                                            if(cfg != null)
                                                instrument.configure(cfg);
                                        }
                                        else
                                        {
                                            instrument.getInfo(instrument.config);
                                            instrument.configure(instrument.config);
                                            if(subCom == 9)System.out.println("Configured");
                                        }
                                        if(instrument.isError()) // Some error getting configurations
                                        {
                                            instrument.message.setSubCommand(11);
                                            String err = instrument.getError(true);
                                            t.writeString(err, instrument.message.getOutputStream());
                                            if(subCom == 9)System.out.println("Configuration error: " + err);
                                        }
                                    }
                                    /* Make sure that the client has a connection on the fast server port also */
                                    instrument.dataMessageConnect(id);
                                }
                                catch(IOException e)
                                {
                                    instrument.message.setSubCommand(11);
                                    t.writeString("IO Exception error during attach: " + e.getMessage(), instrument.message.getOutputStream());
                                    System.out.println("IO Exception " + e.getMessage());
                                }
                                instrument.replyToCommand();
                                // Status lights are reset after the reply so the client sees them
                                // start from their idle state.
                                instrument.initStatus();  // Assume something will be attached with datatransfer
                           }
                           break;
                        default:
                            instrument.errString = new String("Command number " + instrument.message.getCommand() + " unrecognized");
                            instrument.replyToCommand();
                    }
                }
                catch(IOException le) // If this happens we have an unexpected disconnect on the instrument command line
                {
                    // End of stream or a reset connection drops only this client; any other I/O
                    // error also stops the server.
                    if(le instanceof EOFException || le.getMessage().contains("reset"))
                    {
                        System.out.println("EOF or reset on instrument command socket");
                        connectRun = false;  /* Force reconnect of the socket */
                    }
                    else
                        running = false;
                    instrument.errString = new String("IO error on instrument command socket (" + instrument.message.getCommand() + ") : " + le.getMessage());
                    System.out.println(instrument.errString);
                    // An error reply is attempted and both channels closed; failures here are
                    // ignored because the link is already broken.
                    try { instrument.message.clear(); instrument.replyToCommand(); } catch(IOException e) {} // Try to send something
                    try
                    {
                        instrument.dataMessage.close();
                        instrument.message.close();
                        instrument.streamDataConnected = false;
                    }
                    catch(IOException e) {}
                    connectRun = false;
                }
            } while(connectRun);
            // Leaving here closes the server socket and then the manager, which stops the
            // collection and device threads.
            if(!running)
                break;
        }
        try {instrument.message.serverClose();}
        catch(IOException e) {}
        instrument.close();  // Clean up communications at this stage
    }
}
