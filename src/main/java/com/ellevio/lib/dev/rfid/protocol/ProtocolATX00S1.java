/*
 * Drives an RFID reader module over a serial port. Register reads and writes go out as 8-byte host
 * packets, and the module's replies come back as headers plus payloads that are parsed into
 * command-begin, inventory, tag-access, OEM-config and command-end packets. Synchronous methods
 * write a command and then read reply packets on the calling thread until a command-end packet
 * arrives. beginCommand instead starts a parse thread, which starts a receive thread: the receive
 * thread queues packets into a PacketQueue and pauses or resumes the module based on queue and
 * buffer levels, and the parse thread pops packets and calls the IProtocolEventListener. init()
 * must run before any I/O so the serial port is set, and start() supplies the listener. The
 * threads share the header buffer, the queue and a set of volatile pause, cancel and execution
 * flags.
 */
package com.ellevio.lib.dev.rfid.protocol;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.device.Device;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.PacketChecker;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.PacketQueue;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketCommandBegin;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketCommandEnd;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketInventory;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketOemCfgRead;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketTagAccess;
import com.ellevio.lib.dev.rfid.protocol.type.HostPacketType;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacError;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.jcomm.JSerialPort;
import com.ellevio.lib.util.BitConvert;
import com.ellevio.lib.diagnostics.Dump;
import com.ellevio.lib.util.StringUtil;
import com.ellevio.lib.util.SysUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * One instance wraps one Device. readMemory6cEx, readMemory6cSync, writeCommand, the OEM methods
 * and readMacRegister all read the serial port on the calling thread, so none of them should run
 * while a receive thread started by beginCommand is also reading.
 */
public class ProtocolATX00S1 {

    private static final String TAG = ProtocolATX00S1.class.getSimpleName();

    // //////////////////////////////////////////////////////////////////////////
    // Constants
    // //////////////////////////////////////////////////////////////////////////

    private static final int DEV_LEVEL = 4;
    /**
     * DEV_LEVEL gates the raw SEND/RECV hex dumps in writeData and receiveData, and this level
     * gates every other info and debug message.
     */
    private static final int LEVEL = 3;

    /**
     * Header reads wait up to 5 s and payload reads up to 1 s. receiveData measures each limit
     * from its own start and returns whatever it has counted once the limit passes.
     */
    private static final int TIMEOUT_HEADER = 5000; // milli-seconds
    private static final int TIMEOUT_PACKET = 1000; // milli-seconds

    /**
     * These form a hysteresis band for the receive thread. It pauses the module once more than 100
     * packets are queued and resumes only after the queue falls below 40, so it does not toggle on
     * every packet.
     */
    private static final int MAX_QUEUE_SIZE = 100;
    private static final int MIN_QUEUE_SIZE = 40;

    /**
     * A second hysteresis band on the bytes waiting in the serial port. The module is paused above
     * 2048 bytes and resumed below 1024, unless the pause came from the queue check.
     */
    private static final int MAX_READ_BUFFER_SIZE = 2048; // bytes
    private static final int MIN_READ_BUFFER_SIZE = 1024; // bytes

    /**
     * Chunk size the receive thread's endCommand uses when it drains leftover bytes from the port.
     */
    private static final int MAX_PACK_SIZE = 256;
    /**
     * Every packet starts with an 8-byte header, and byte 1 is passed to the packet classes as
     * their flags. checkHeader returns the payload length in 4-byte units, so a result of 3 means
     * 12 payload bytes follow.
     */
    private static final int HEADER_PACKET_LEN = 8; // 8 bytes
    private static final int MIN_BYTES = HEADER_PACKET_LEN;
    /**
     * Multiplier that turns checkHeader's unit count into a byte count.
     */
    private static final int PACK_UNIT = 4; // 4 bytes
    /**
     * Size of the buffer that getSerialNo receives the serial-number descriptor into.
     */
    private static final int MAX_SERIAL_NO_BUFFER = 255;

    /** 기동 요청 패킷 Checker */
    private static final byte RES_SUCCESS = (byte) 0xBF; // 수신 패킷 포맷 OK
    /**
     * First byte of the 8-byte control requests. The second byte is one of the REQ_ codes below,
     * and the abort and reset replies must echo both bytes back.
     */
    private static final byte REQ_CMD_WRITE = 0x40;
    private static final byte REQ_CMD_READ = (byte)0xC0;

    /** 기동 응답 패킷 Checker */
    private static final byte ABORT_RES_CHECK = (byte) 0xFC;
    /**
     * Check bytes expected at reply positions 3, 5 and 7 after an abort, soft reset or hard reset.
     * Positions 2 and 4 must equal RES_SUCCESS, and position 6 alone decides whether the operation
     * succeeded.
     */
    private static final byte SOFTRESET_RES_CHECK = (byte) 0xFD;
    private static final byte HARDRESET_RES_CHECK = (byte) 0xF8;

    /** 요청 명령 패킷 */
    private static final byte REQ_CANCEL = 0x01;
    private static final byte REQ_SOFT_RESET = 0x02;
    private static final byte REQ_ABORT = 0x03;
    private static final byte REQ_PAUSE = 0x04;
    private static final byte REQ_RESUME = 0x05;
    /**
     * Unlike the other codes, this one is sent behind REQ_CMD_READ, and its reply is a string
     * descriptor rather than the fixed 8-byte echo.
     */
    private static final byte REQ_GET_SERIAL_NO = 0x06;
    private static final byte REQ_HARD_RESET = 0x07;

    /**
     * getSerialNo scans the reply for this descriptor-type byte and takes the byte just before it
     * as the descriptor's total length.
     */
    private static final byte STRING_DESCRIPTOR = 3;

    /**
     * Static, so it is shared by every instance. The parse thread sets it to false for each 18K6C
     * inventory packet and to true for each 18K6B or rail inventory packet, and it keeps the last
     * value set.
     */
    public static boolean isTagType6B = false;

    // //////////////////////////////////////////////////////////////////////////
    // Implement PacketType
    // //////////////////////////////////////////////////////////////////////////

    private static final short RFID_PACKET_TYPE_COMMAND_END = 0x01;

    /**
     * Bytes 0 and 1 of a register-access packet select a read or a write. Bytes 2 and 3 carry the
     * register and bytes 4 to 7 the value.
     */
    private static final short HOST_REG_REQ_ACCESS_READ = 0x0000;
    private static final short HOST_REG_REQ_ACCESS_WRITE = 0x0001;

    // //////////////////////////////////////////////////////////////////////////
    // Definition
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Protocol Event Listener
     */
    public interface IProtocolEventListener {

        /**
         * Called on the parse thread for each command-begin packet. readMemory6cEx also calls it
         * on the caller's thread, once per sensor-read session.
         */
        void onCommandBegin(RfidPacketCommandBegin command);

        /**
         * bTagAccessResult is the most recent value returned by onTagAccess. The parse thread
         * resets it to false at each command-begin packet, so it stays false when no tag-access
         * packet was delivered.
         */
        void onCommandEnd(RfidPacketCommandEnd end, boolean bTagAccessResult);

        /**
         * Called for 18K6C, 18K6B and rail inventory packets alike; isTagType6B tells them apart.
         */
        void onInventory(RfidPacketInventory inventory);

        /**
         * The boolean returned here is stored and later passed to onCommandEnd. It is not called
         * for tag-access packets that carry a backscatter or MAC error in readMemory6cEx, nor for
         * packets suppressed by the N-EPC-match mode in the parse thread.
         */
        boolean onTagAccess(RfidPacketTagAccess access);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Variable
    // //////////////////////////////////////////////////////////////////////////

    private Device mDevice;

    /**
     * Fetched from the Device by init(). getAvailableSize dereferences it directly, so the receive
     * thread must not start before init() has set it.
     */
    private JSerialPort m_SerialPort;

    /**
     * The receive thread is created by the parse thread. Its loop flag is cleared when a
     * command-end packet is queued, by the receive thread's endCommand, by the parse thread after
     * delivering an end packet, and by beginCommand.
     */
    private volatile Thread mRecvThread;
    private volatile boolean mIsAliveRecv;

    /**
     * The parse thread sets mIsAliveParse to true itself, only after its receive thread is alive.
     * beginCommand spins on that flag before writing the command.
     */
    private volatile Thread mParseThread;
    private volatile boolean mIsAliveParse;
    /**
     * True from beginCommand or a command-begin packet until a command-end packet is handled.
     * readMemory6cEx also updates it.
     */
    private volatile boolean mIsExecuting;

    /**
     * Set together by setAccessMode. The parse thread uses them to decide whether tag-access
     * packets after the first one in a command still reach onTagAccess.
     */
    private volatile boolean mIsAccessNEpcMatch;
    private volatile boolean mIsAccessContinuousMode;
    private volatile boolean mIsAccessDataResponse;

    private IProtocolEventListener mListener;

    /**
     * Mirrors whether a pause request has been sent without a later resume. Every method that
     * writes to the module calls sendResume first when this is set.
     */
    private volatile boolean mIsPaused;
    /**
     * Set by sendCancel and sendDummy, and cleared only by start, init and beginCommand. While it
     * is set, the receive thread queues only command-end packets and stops issuing pause requests.
     */
    private volatile boolean mIsCanceled;

    /**
     * Flags for the readMemory6cEx session. startReadMemory6cEx clears all four: the loop runs
     * while mIsReadSensor is true, onCommandBegin fires once per session guarded by
     * mIsStartSensorTag, stopReadMemory6cEx sets mIsStopSensorTag, and mIsCompleteStopSensorTag
     * reports that the stop was delivered.
     */
    private volatile boolean mIsReadSensor;
    private volatile boolean mIsStartSensorTag;
    private volatile boolean mIsStopSensorTag;
    private volatile boolean mIsCompleteStopSensorTag;

    /**
     * The checker validates 8-byte headers and returns the payload length in 4-byte units, or a
     * negative value when a header is invalid. The queue carries packets from the receive thread
     * to the parse thread.
     */
    private PacketChecker mPackChecker;
    private PacketQueue mQueue;

    /**
     * Shared 8-byte header buffer, reused by every synchronous read loop and by the receive
     * thread, so their reads must never overlap.
     */
    private byte[] mHeader;

    /**
     * Starts true, so a readMemory6cEx stop that arrives before any error-free tag access reports
     * true to onCommandEnd. The parse thread sets it to false at each command-begin packet.
     */
    private volatile boolean mIsAccessResult;

    // //////////////////////////////////////////////////////////////////////////
    // Constructor
    // //////////////////////////////////////////////////////////////////////////

    public ProtocolATX00S1(Device device) {
        // The constructor only allocates state. The serial port is fetched later by init(), and no
        // thread starts until beginCommand.
        mDevice = device;

        m_SerialPort = null;

        mRecvThread = null;
        mIsAliveRecv = false;

        mParseThread = null;
        mIsAliveParse = false;
        mIsExecuting = false;

        mIsAccessNEpcMatch = false;
        mIsAccessContinuousMode = false;
        mIsAccessDataResponse = false;

        mListener = null;

        mIsPaused = false;
        mIsCanceled = false;

        mIsReadSensor = false;
        mIsStartSensorTag = false;
        mIsStopSensorTag = false;
        mIsCompleteStopSensorTag = false;

        mPackChecker = new PacketChecker();
        mQueue = new PacketQueue();

        mHeader = new byte[HEADER_PACKET_LEN];

        // This true start value is overwritten by each onTagAccess result and by each
        // command-begin packet handled in the parse thread.
        mIsAccessResult = true;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public Methods
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Start Protocol Module
     */
    public synchronized void start(IProtocolEventListener listener) {

        // Only records the listener and clears the pause and cancel flags. Threads are started per
        // command in beginCommand, not here.
        mListener = listener;
        mIsPaused = false;
        mIsCanceled = false;

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. start()");
        }
    }

    /**
     * Stop Protocol Module
     */
    @SuppressWarnings("ConstantConditions")
    public void stop() {
        // With no parse thread, this returns early, leaving the listener and any queued packets in
        // place.
        if (mParseThread == null) {
            return;
        }

        // Clearing the flag ends the parse loop. The parse thread then joins its own receive
        // thread before exiting, so the join below waits for both threads.
        mIsAliveParse = false;

        try {
            mParseThread.join();
        } catch (InterruptedException e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to join", ATLog.getMethodName());
        }
        mParseThread = null;

        // Dropped only after the join, so no callback can fire once stop returns.
        mListener = null;

        // Flushes the serial port and empties the queue, so a later beginCommand starts with no
        // leftover packets.
        clear();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. stop()");
        }
    }

    public void init() {
        // Must precede every read and write, because all I/O goes through this port reference.
        m_SerialPort = mDevice.getSerialPort();
        mIsPaused = false;
        mIsCanceled = false;

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. init()");
        }
    }

    public void clear() {
        // Discards unread bytes in the port as well as all packets still queued for the parse
        // thread.
        if (m_SerialPort != null) {
            m_SerialPort.flush();
        }

        mQueue.clear();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. %s()", ATLog.getMethodName());
        }
    }

    /**
     * Start Command
     */
    public synchronized void beginCommand(MacCommand cmd) {
        // Clearing both loop flags before the join below makes a still-running thread pair from an
        // earlier command exit. The parse thread's exit path stops and joins its receive thread.
        mIsPaused = false;
        mIsCanceled = false;
        mIsAliveRecv = false;
        mIsAliveParse = false;
        mIsExecuting = true;

        // Waits for the previous parse thread, which has joined its receive thread by the time it
        // ends, so only one thread pair ever reads the port.
        if (mParseThread != null && mParseThread.isAlive()) {
            mIsAliveParse = false;
            try {
                mParseThread.join();
            } catch (InterruptedException e) {
                ATLog.e(TAG, e, "ERROR. %s() - Failed to join", ATLog.getMethodName());
            }
            mParseThread = null;
        }
        // Stale bytes and packets from the previous command are discarded so they cannot reach the
        // new listener.
        if (m_SerialPort != null) {
            m_SerialPort.flush();
        }
        mQueue.clear();

        // The spin waits until the new parse thread has started its receive thread and set
        // mIsAliveParse. Only then is the command written below, so the first reply packets
        // already have a reader.
        mParseThread = new Thread(mParseProc);
        mParseThread.start();
        while (!mIsAliveParse) {
            SysUtil.sleep(10);
        }

        // Writing the command code to the HST_CMD register is what starts the operation on the
        // module. Its replies are then handled by the two threads.
        writeMacRegister(MacRegister.HST_CMD, cmd.getValue());

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. beginCommand(%s)", cmd);
        }
    }

    public synchronized void retryCommand(MacCommand cmd) {
        // Rewrites the command without flushing the port, clearing the queue or restarting
        // threads, so it relies on the thread pair left by an earlier beginCommand.
        writeMacRegister(MacRegister.HST_CMD, cmd.getValue());

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. retryCommand(%s)", cmd);
        }
    }

    /**
     * Cancel Command
     */
    @SuppressWarnings("ConstantConditions")
    public synchronized void endCommand(boolean bAbort) {

        // Acts only while a thread from beginCommand exists. Abort waits for and checks an 8-byte
        // reply, while cancel only writes and marks the session canceled. Neither stops the
        // threads directly; they end when the command-end packet is handled.
        if (mRecvThread != null || mParseThread != null) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. $endCommand - mIsExecuting(%s)", mIsExecuting);
            }
            if (bAbort) {
                sendAbort();
            } else {
                sendCancel();
            }
        } else {
            return;
        }


        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. endCommand()");
        }
    }

    /**
     * Reflects the execution flag that beginCommand and command-begin packets set and command-end
     * packets clear.
     */
    public boolean isExecuteModule() {
        return mIsExecuting;
    }

    /**
     * Read only by the parse thread's tag-access handling, so changes apply to the packets it
     * handles afterwards.
     */
    public void setAccessMode(boolean bAccessContinuousMode, boolean bAccessNEpcMatch) {
        mIsAccessContinuousMode = bAccessContinuousMode;
        mIsAccessNEpcMatch = bAccessNEpcMatch;
    }

    /**
     * Runs one round of a sensor-read session on the caller's thread. It writes cmd, then reads
     * and dispatches packets until a command-end packet arrives or startReadMemory6cEx clears
     * mIsReadSensor. It returns false and flushes the port on a header timeout, an invalid header,
     * an unconvertible type or a short payload. Otherwise it returns true.
     */
    public boolean readMemory6cEx(MacCommand cmd) {

        HostPacketType type = HostPacketType.RFID_PACKET_TYPE_UNKNOWN;

        try {
            // The header buffer is zeroed before the command is written. Each receiveData call
            // below then overwrites all 8 bytes when it succeeds.
            Arrays.fill(mHeader, 0, HEADER_PACKET_LEN, (byte) 0);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s(0x%08X) - Failed to initialize buffer", ATLog.getMethodName(), cmd.getValue());
        }

        writeMacRegister(MacRegister.HST_CMD, cmd.getValue());

        byte[] pData = null;


        boolean bLoop = true;
        // Set here so that startReadMemory6cEx, which clears it, can end a running loop after the
        // packet currently being read.
        mIsReadSensor = true;
        while (mIsReadSensor && bLoop) {
            // Each header must arrive whole within 5 s, otherwise the round ends with false.
            if (receiveData(mHeader, TIMEOUT_HEADER) != HEADER_PACKET_LEN) {
                ATLog.e(TAG, "ERROR. %s(0x%08X) - timeout", ATLog.getMethodName(), cmd.getValue());
                resetBuffer();
                return false;
            }

            /** Check Header Packet */
            int nRet = mPackChecker.checkHeader(mHeader);
            if (nRet < 0) {
                ATLog.e(TAG, "ERROR. %s(0x%08X) - Failed to check packet [%d]", ATLog.getMethodName(), cmd.getValue(), nRet);
                resetBuffer();
                return false;
            }

            int nSize = 0;
            try {
                /** 1. Check Packet Type */
                type = HostPacketType.valueOf(BitConvert.toShort(mHeader, 2));
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. %s(0x%08X) - Failed to convert data", ATLog.getMethodName(), cmd.getValue());
                resetBuffer();
                return false;
            }

            /** 3. Check Packet Size */
            nSize = nRet * PACK_UNIT;
            // The payload is read only when the header announces one. For example, a checker
            // result of 5 means 20 bytes that must arrive within 1 s.
            if (0 < nSize) {
                pData = new byte[nSize];
                if (receiveData(pData, nSize, TIMEOUT_PACKET) != nSize) {
                    ATLog.e(TAG, "ERROR. %s(0x%08X) - timeout 2", ATLog.getMethodName(), cmd.getValue());
                    resetBuffer();
                    return false;
                }
            }

            switch (type) {
                case RFID_PACKET_TYPE_COMMAND_BEGIN: {
                    try {
                        RfidPacketCommandBegin data = new RfidPacketCommandBegin(mHeader[1], pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "", cmd.getValue(), type, data);
                        }
                        // Only the first command-begin of a session reaches the listener. Later
                        // rounds in the same session skip it until startReadMemory6cEx resets the
                        // flag.
                        if (!mIsStartSensorTag) {
                            mListener.onCommandBegin(data);
                            mIsStartSensorTag = true;
                        }
                        mIsExecuting = true;
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X) - [%s]", ATLog.getMethodName(), cmd.getValue(), type);
                    }
                }
                break;
                case RFID_PACKET_TYPE_COMMAND_END: {
                    try {
                        RfidPacketCommandEnd data = new RfidPacketCommandEnd(pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "", cmd.getValue(), type, data);
                        }

                        // After stopReadMemory6cEx, the next command-end packet is delivered to
                        // the listener with the last access result and marks the stop complete.
                        // Without a stop request, the end packet only closes this round, and a
                        // nonzero status sends CMD_CLRERR to clear the module's error.
                        if (mIsStopSensorTag) {
                            mListener.onCommandEnd(data, mIsAccessResult);
                            mIsStopSensorTag = false;
                            mIsCompleteStopSensorTag = true;
                            resetBuffer();
                        } else {
                            if (data.getStatus() != 0) {
                                sendCommand(MacCommand.CMD_CLRERR);
                            }
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X) - [%s]", ATLog.getMethodName(), cmd.getValue(), type);
                    }
                    // Every command-end packet ends the round, whether or not its contents parsed.
                    mIsExecuting = false;
                    bLoop = false;
                }
                break;
                case RFID_PACKET_TYPE_18K6C_INVENTORY: {
                    try {
                        RfidPacketInventory data = new RfidPacketInventory(mHeader[1], pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "", cmd.getValue(), mHeader[1], data);
                        }
                        mListener.onInventory(data);
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X) - [%s]", ATLog.getMethodName(), cmd.getValue(), type);
                    }
                }
                break;
                case RFID_PACKET_TYPE_18K6C_TAG_ACCESS: {
                    try {
                        RfidPacketTagAccess data = new RfidPacketTagAccess(mHeader[1], pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "", cmd.getValue(), mHeader[1], data);
                        }
                        // Packets carrying either error code are logged and not passed on, so
                        // mIsAccessResult keeps its earlier value.
                        if (data.getBackscatterErrorCode() != 0 || data.getMacAccessErrorCode() != 0) {
                            ATLog.e(TAG, "ERROR. %s()- Access error [x%x , x%x]", ATLog.getMethodName(), data.getBackscatterErrorCode(), data.getMacAccessErrorCode());
                        } else {
                            mIsAccessResult = mListener.onTagAccess(data);
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X) - [%s]", ATLog.getMethodName(), cmd.getValue(), type);
                    }
                }
                break;
                // Any other packet type is only logged, with its payload dumped when one was read.
                default:
                    if (pData != null) {
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "", cmd.getValue(), type, Dump.toString(pData));
                        }
                    } else {
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "", cmd.getValue(), type);
                        }
                    }
                    break;
            }
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "", cmd.getValue());
        }

        // True means the round saw a command-end packet or was ended by startReadMemory6cEx. It
        // does not mean any tag access succeeded.
        return true;
    }

    /**
     * Same packet loop as readMemory6cEx but with no listener calls. It returns the data of the
     * last error-free tag-access packet, or "" when none arrived before the command-end packet. It
     * returns null on a timeout, an invalid header, an unconvertible type or a short payload, so
     * callers must tell null from "".
     */
    public String readMemory6cSync(MacCommand cmd) {

        String strData = "";
        HostPacketType type = HostPacketType.RFID_PACKET_TYPE_UNKNOWN;

        try {
            Arrays.fill(mHeader, 0, HEADER_PACKET_LEN, (byte) 0);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s(0x%08X) - Failed to initialize buffer ", ATLog.getMethodName(), cmd.getValue());
        }

        writeMacRegister(MacRegister.HST_CMD, cmd.getValue());

        byte[] pData = null;
        boolean bLoop = true;
        mIsReadSensor = true;
        while (mIsReadSensor && bLoop) {
            if (receiveData(mHeader, TIMEOUT_HEADER) != HEADER_PACKET_LEN) {
                ATLog.e(TAG, "ERROR. %s(0x%08X) -  timeout", ATLog.getMethodName(), cmd.getValue());
                resetBuffer();
                return null;
            }

            /** Check Header Packet */
            int nRet = mPackChecker.checkHeader(mHeader);
            if (nRet < 0) {
                ATLog.e(TAG, "ERROR. %s(0x%08X) - Failed to check packet [%d]", ATLog.getMethodName(), cmd.getValue(), nRet);
                resetBuffer();
                return null;
            }

            int nSize = 0;
            try {
                /** 1. Check Packet Type */
                type = HostPacketType.valueOf(BitConvert.toShort(mHeader, 2));
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. %s(0x%08X) - Failed to convert data", ATLog.getMethodName(), cmd.getValue());
                resetBuffer();
                return null;
            }

            /** 3. Check Packet Size */
            nSize = nRet * PACK_UNIT;
            if (0 < nSize) {
                pData = new byte[nSize];
                if (receiveData(pData, nSize, TIMEOUT_PACKET) != nSize) {
                    ATLog.e(TAG, "ERROR. %s(0x%08X) - timeout", ATLog.getMethodName(), cmd.getValue());
                    resetBuffer();
                    return null;
                }
            }

            switch (type) {
                case RFID_PACKET_TYPE_COMMAND_BEGIN: {
                    try {
                        RfidPacketCommandBegin data = new RfidPacketCommandBegin(mHeader[1], pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. readMemory6cSync(0x%08X) - [%s] [%s]", cmd.getValue(), type, data);
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X) - [%s]", ATLog.getMethodName(), cmd.getValue(), type);
                    }
                }
                break;
                case RFID_PACKET_TYPE_COMMAND_END: {
                    try {
                        RfidPacketCommandEnd data = new RfidPacketCommandEnd(pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. readMemory6cSync(0x%08X) - [%s] [%s]", cmd.getValue(), type, data);
                        }
                        // A failed status is cleared with CMD_CLRERR, but any data already
                        // collected is still returned.
                        if (data.getStatus() != 0) {
                            sendCommand(MacCommand.CMD_CLRERR);
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X) - [%s]", ATLog.getMethodName(), cmd.getValue(), type);
                    }
                    bLoop = false;
                }
                break;
                case RFID_PACKET_TYPE_18K6C_INVENTORY: {
                    try {
                        RfidPacketInventory data = new RfidPacketInventory(mHeader[1], pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. readMemory6cSync(0x%08X) - [%s] [%s]", cmd.getValue(), mHeader[1], data);
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X) - [%s]", ATLog.getMethodName(), cmd.getValue(), type);
                    }
                }
                break;
                case RFID_PACKET_TYPE_18K6C_TAG_ACCESS: {
                    try {
                        RfidPacketTagAccess data = new RfidPacketTagAccess(mHeader[1], pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. readMemory6cSync(0x%08X) - [%s] [%s]", cmd.getValue(), mHeader[1], data);
                        }

                        if (data.getBackscatterErrorCode() != 0 || data.getMacAccessErrorCode() != 0) {
                            ATLog.e(TAG, "ERROR. %s() - Access error [x%x , x%x]", ATLog.getMethodName(), data.getBackscatterErrorCode(), data.getMacAccessErrorCode());
                        } else {
                            // A later error-free tag-access packet overwrites an earlier one, so
                            // the last one wins.
                            strData = data.getData();
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X) - [%s]", ATLog.getMethodName(), cmd.getValue(), type);
                    }
                }
                break;
                default:
                    if (pData != null) {
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. readMemory6cSync(0x%08X) - [%s] [%s]", cmd.getValue(), type,
                                    Dump.toString(pData));
                        }
                    } else {
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. readMemory6cSync(0x%08X) - [%s]", cmd.getValue(), type);
                        }
                    }
                    break;
            }
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. readMemory6cSync(0x%08X) - result[%s]", cmd.getValue(), strData);
        }

        return strData;
    }

    /**
     * Begins a new session. Clearing mIsReadSensor also ends a readMemory6cEx loop already
     * running, and resetting the other flags makes the next readMemory6cEx call onCommandBegin
     * again. The expected order is this method, then readMemory6cEx rounds, then
     * stopReadMemory6cEx, then polling isStopReadMemory6cExDone.
     */
    public void startReadMemory6cEx() {
        mIsReadSensor = false;
        mIsStartSensorTag = false;
        mIsStopSensorTag = false;
        mIsCompleteStopSensorTag = false;
    }

    /**
     * Only requests the stop. It takes effect at the next command-end packet that a readMemory6cEx
     * round reads.
     */
    public void stopReadMemory6cEx() {
        mIsStopSensorTag = true;
    }

    /**
     * Becomes true once readMemory6cEx has delivered onCommandEnd for the stop request, and stays
     * true until startReadMemory6cEx.
     */
    public boolean isStopReadMemory6cExDone() {
        return mIsCompleteStopSensorTag;
    }

    /**
     * Write MAC Register
     */
    public boolean writeMacRegister(MacRegister reg, int data) {
        // A paused module is resumed before any register write.
        if (mIsPaused) sendResume();

        // The write packet is built from the access type, then the register, then the 32-bit
        // value, using BitConvert's byte order. No reply is read, so success only means the bytes
        // were handed to the port.
        byte[] data8b = new byte[HEADER_PACKET_LEN];
        try {
            BitConvert.fromShort(HOST_REG_REQ_ACCESS_WRITE, data8b, 0);
            BitConvert.fromShort(reg.getValue(), data8b, 2);
            BitConvert.fromInteger(data, data8b, 4);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s(%s, %d) - Failed to convert data", ATLog.getMethodName(), reg, data);
            return false;
        }

        /** Execute Command */
        if (!writeData(data8b)) {
            ATLog.e(TAG, "ERROR. %s(%s, %d) - Failed to execute", ATLog.getMethodName(), reg, data);
            return false;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. writeMacRegister(%s, %d)", reg, data);
        }

        // Keeps consecutive register writes at least 1 ms apart; the validated variant below has
        // no such delay.
        SysUtil.sleep(1);
        return true;
    }

    /**
     * Writes the same 8-byte packet as writeMacRegister, then reads the MAC_ERROR register to
     * confirm it. Any nonzero result counts as failure, including the -1 that readMacRegister
     * returns when its own exchange fails. In that case the module's error is cleared with
     * CMD_CLRERR and false is returned.
     */
    public boolean writeMacRegisterValid(MacRegister reg, int data) {
        if (mIsPaused) sendResume();

        byte[] data8b = new byte[HEADER_PACKET_LEN];
        try {
            BitConvert.fromShort(HOST_REG_REQ_ACCESS_WRITE, data8b, 0);
            BitConvert.fromShort(reg.getValue(), data8b, 2);
            BitConvert.fromInteger(data, data8b, 4);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s(%s, %d) - Failed to convert data", ATLog.getMethodName(), reg, data);
            return false;
        }

        /** Execute Command */
        if (!writeData(data8b)) {
            ATLog.e(TAG, "ERROR. %s(%s, %d) - Failed to execute", ATLog.getMethodName(), reg, data);
            return false;
        }

        {
            int nRet = readMacRegister(MacRegister.MAC_ERROR);
            if (nRet != 0) {
                ATLog.e(TAG, "ERROR. %s(%s, %d) - verify error [x%X]", ATLog.getMethodName(), reg, data, nRet);
                sendCommand(MacCommand.CMD_CLRERR);
                return false;
            }
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. writeMacRegister(%s, %d)", reg, data);
        }

        return true;
    }

    /**
     * Read MAC Register
     */
    public int readMacRegister(MacRegister reg) {
        if (mIsPaused) sendResume();

        // The read request carries the register and a zero value. The 8-byte reply is received
        // into the same array and must have bytes 0 and 1 zero, bytes 2 and 3 equal to the
        // register, and the value in bytes 4 to 7. Every failure returns -1, and callers such as
        // getOemString treat a negative result as failure.
        byte[] data8b = new byte[HEADER_PACKET_LEN];
        try {
            BitConvert.fromShort(HOST_REG_REQ_ACCESS_READ, data8b, 0);
            BitConvert.fromShort(reg.getValue(), data8b, 2);
            BitConvert.fromInteger(0, data8b, 4);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s(%s) - Failed to convert data", ATLog.getMethodName(), reg);
            return -1;
        }

        /** Execute Command */
        if (!writeData(data8b)) {
            ATLog.e(TAG, "ERROR. %s(%s) - Failed to execute", ATLog.getMethodName(), reg);
            return -1;
        }

        if (receiveData(data8b, TIMEOUT_PACKET) != 8) {
            ATLog.e(TAG, "ERROR. %s(%s) - invalid length", ATLog.getMethodName(), reg);
            return -1;
        }

        // A reply whose first two bytes are not both zero is rejected before it is decoded.
        if (data8b[0] != 0x00 || data8b[1] != 0x00) {
            ATLog.e(TAG, "ERROR. %s(%s) - unknown ", ATLog.getMethodName(), reg);
            return -1;
        }

        short nType = 0;
        int nValue = 0;
        try {
            nType = BitConvert.toShort(data8b, 2);
            nValue = BitConvert.toInteger(data8b, 4);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s(%s) - Failed to convert data", ATLog.getMethodName(), reg);
            return -1;
        }
        // A register echo that differs from the one requested means the reply is not for this
        // read.
        if (nType != reg.getValue()) {
            ATLog.e(TAG, "ERROR. %s(%s) - miss match", ATLog.getMethodName(), reg);
            return -1;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. readMacRegister(%s) - [%d]", reg, nValue);
        }
        return nValue;
    }

    /**
     * Writes the OEM address, then the data, then CMD_WROEM, in that order, then reads reply
     * packets until the command-end packet. It returns false only on a timeout, an invalid header,
     * an unconvertible type or a short payload. Once the end packet arrives it returns true; a
     * nonzero status only triggers CMD_CLRERR.
     */
    public boolean writeOemData(int nAddress, int nData) {

        writeMacRegister(MacRegister.HST_OEM_ADDR, nAddress);
        writeMacRegister(MacRegister.HST_OEM_DATA, nData);
        writeMacRegister(MacRegister.HST_CMD, MacCommand.CMD_WROEM.getValue());
        RfidPacketCommandEnd packetEnd = null;

        HostPacketType type = HostPacketType.RFID_PACKET_TYPE_UNKNOWN;

        byte[] pData = null;
        boolean bLoop = true;
        while (bLoop) {
            if (receiveData(mHeader, TIMEOUT_HEADER) != HEADER_PACKET_LEN) {
                ATLog.e(TAG, "ERROR. %s(0x%08X, %d) -  timeout", ATLog.getMethodName(), nAddress, nData);
                return false;
            }

            /** Check Header Packet */
            int nRet = mPackChecker.checkHeader(mHeader);
            if (nRet < 0) {
                ATLog.e(TAG, "ERROR. %s(0x%08X, %d) - Failed to check packet[%d]", ATLog.getMethodName(), nAddress, nData, nRet);
                return false;
            }

            int nSize = 0;
            try {
                /** 1. Check Packet Type */
                type = HostPacketType.valueOf(BitConvert.toShort(mHeader, 2));
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. %s(0x%08X, %d) - Failed to convert data", ATLog.getMethodName(), nAddress, nData);
                return false;
            }

            /** 3. Check Packet Size */
            nSize = nRet * PACK_UNIT;
            if (0 < nSize) {
                pData = new byte[nSize];
                if (receiveData(pData, nSize, TIMEOUT_PACKET) != nSize) {
                    ATLog.e(TAG, "ERROR. %s(0x%08X, %d) - timeout ", ATLog.getMethodName(), nAddress, nData);
                    return false;
                }
            }
            switch (type) {
                case RFID_PACKET_TYPE_COMMAND_BEGIN: {
                    try {
                        RfidPacketCommandBegin packet = new RfidPacketCommandBegin(mHeader[1], pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. writeOemData(0x%08X, %d) - [%s] [%s]", nAddress, nData, type, packet);
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X, %d) - [%s]", ATLog.getMethodName(), nAddress, nData, type);
                    }
                }
                break;
                case RFID_PACKET_TYPE_COMMAND_END: {
                    try {
                        packetEnd = new RfidPacketCommandEnd(pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. writeOemData(0x%08X, %d) - [%s] [%s]", nAddress, nData, type, packetEnd);
                        }
                        if (packetEnd.getStatus() != 0) {
                            sendCommand(MacCommand.CMD_CLRERR);
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X, %d) - [%s]", ATLog.getMethodName(), nAddress, nData, type);
                    }
                    bLoop = false;
                }
                break;
                default:
                    if (pData != null) {
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. writeOemData(0x%08X, %d) - [%s] [%s]", nAddress, nData, type,
                                    Dump.toString(pData));
                        }
                    } else {
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. writeOemData(0x%08X, %d) - [%s]", nAddress, nData, type);
                        }
                    }
                    break;
            }
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. writeOemData(0x%08X, x%x)", nAddress, nData);
        }

        return true;
    }

    /**
     * Writes the values to consecutive OEM addresses starting at nAddress and stops with false at
     * the first write that fails. A null array is rejected up front, and an empty array writes
     * nothing and returns true.
     */
    public boolean writeOemData(int nAddress, int[] nData) {
        if (nData == null) {
            ATLog.e(TAG, "ERROR. %s(0x%08X, [NULL]) - parameter is null", ATLog.getMethodName(), nAddress);
            return false;
        }

        int nAddr = nAddress;
        for (int i = 0; i < nData.length; i++) {
            if (!writeOemData(nAddr, nData[i])) {
                ATLog.e(TAG, "ERROR. %s(0x%08X, [%s]) - Failed to execute [%d, 0x%08X, %d]", ATLog.getMethodName(),
                        nAddress, StringUtil.getIntArray(nData), i, nAddr, nData[i]);
                return false;
            }
            nAddr++;
            // The loop stops with false once the next address becomes 0xFFFFFFFF. For example, a
            // start of 0xFFFFFFFE writes its first value and then stops.
            if (nAddr == -1) {
                ATLog.e(TAG, "ERROR. %s(0x%08X, [%s]) - unknown [%d, 0x%08X, %d]", ATLog.getMethodName(), nAddress,
                        StringUtil.getIntArray(nData), i + 1, nAddr, nData[i]);
                return false;
            }
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. writeOemData(0x%08X, [%s])", nAddress, StringUtil.getIntArray(nData));
        }

        return true;
    }

    /**
     * Writes the address and CMD_RDOEM, then reads packets until the command-end packet. The value
     * of an OEMCFG_READ packet is kept only when its address matches the request, so the result is
     * 0 if no matching packet came before the end. It is -1 on a timeout, an invalid header, an
     * unconvertible type or a short payload.
     */
    public int readOemData(int nAddress) {

        writeMacRegister(MacRegister.HST_OEM_ADDR, nAddress);
        writeMacRegister(MacRegister.HST_CMD, MacCommand.CMD_RDOEM.getValue());

        RfidPacketCommandEnd packetEnd = null;
        RfidPacketOemCfgRead packetData = null;
        int nValue = 0;

        HostPacketType type = HostPacketType.RFID_PACKET_TYPE_UNKNOWN;
        byte[] pData = null;
        boolean bLoop = true;
        while (bLoop) {
            if (receiveData(mHeader, TIMEOUT_HEADER) != HEADER_PACKET_LEN) {
                ATLog.e(TAG, "ERROR. %s(0x%08X) - timeout", ATLog.getMethodName(), nAddress);
                return -1;
            }

            /** Check Header Packet */
            int nRet = mPackChecker.checkHeader(mHeader);
            if (nRet < 0) {
                ATLog.e(TAG, "ERROR. %s(0x%08X) - Failed to check packet[%d]", ATLog.getMethodName(), nAddress, nRet);
                return -1;
            }

            int nSize = 0;
            try {
                /** 1. Check Packet Type */
                type = HostPacketType.valueOf(BitConvert.toShort(mHeader, 2));
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. %s(0x%08X) - Failed to convert data", ATLog.getMethodName(), nAddress);
                return -1;
            }

            /** 3. Check Packet Size */
            nSize = nRet * PACK_UNIT;
            if (0 < nSize) {
                pData = new byte[nSize];
                if (receiveData(pData, nSize, TIMEOUT_PACKET) != nSize) {
                    ATLog.e(TAG, "ERROR. %s(0x%08X) - timeout", ATLog.getMethodName(), nAddress);
                    return -1;
                }
            }
            switch (type) {
                case RFID_PACKET_TYPE_COMMAND_BEGIN: {
                    try {
                        RfidPacketCommandBegin packet = new RfidPacketCommandBegin(mHeader[1], pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. readOemData(0x%08X) - [%s] [%s]", nAddress, type, packet);
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X) - [%s]", ATLog.getMethodName(), nAddress, type);
                    }
                }
                break;
                case RFID_PACKET_TYPE_COMMAND_END: {
                    try {
                        packetEnd = new RfidPacketCommandEnd(pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. readOemData(0x%08X) - [%s] [%s]", nAddress, type, packetEnd);
                        }
                        if (packetEnd.getStatus() != 0) {
                            sendCommand(MacCommand.CMD_CLRERR);
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X) - [%s]", ATLog.getMethodName(), nAddress, type);
                    }
                    bLoop = false;
                }
                break;
                case RFID_PACKET_TYPE_OEMCFG_READ: {
                    try {
                        packetData = new RfidPacketOemCfgRead(pData);
                        // A response for a different address is logged and ignored, leaving the
                        // result at its previous value.
                        if (packetData.getAddress() != nAddress) {
                            ATLog.e(TAG, "ERROR. %s(0x%08X) - Failed to unknown response address [%s] [%s]", ATLog.getMethodName(), nAddress, type, packetData);
                        } else {
                            nValue = packetData.getValue();
                            if (GlobalData.isLog(LEVEL)) {
                                ATLog.d(TAG, "DEBUG. readOemData(0x%08X) - [%s] [%s]", nAddress, type, packetData);
                            }
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X) - [%s]", ATLog.getMethodName(), nAddress, type);
                    }
                }
                break;
                default:
                    if (pData != null) {
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. readOemData(0x%08X) - [%s] [%s]", nAddress, type, Dump.toString(pData));
                        }
                    } else {
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. readOemData(0x%08X) - [%s]", nAddress, type);
                        }
                    }
                    break;
            }
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. readOemData(0x%08X) - [%d]", nAddress, nValue);
        }

        return nValue;
    }

    /**
     * Reads nLength consecutive addresses with the single-address readOemData and stops at the
     * first -1. Elements after the failing one stay 0, and a stored value of -1 is also treated as
     * failure. A negative nLength makes the array allocation throw.
     */
    public int[] readOemData(int nAddress, int nLength) {

        int[] result = new int[nLength];

        for (int i = 0; i < nLength; i++) {
            int nAddr = nAddress + i;
            result[i] = readOemData(nAddr);
            if (result[i] == -1) {
                ATLog.e(TAG, "ERROR. %s(0x%08X) - unknown  [%d]", ATLog.getMethodName(), nAddress, i + 1);
                return result;
            }
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. readOemData(0x%08X) - [%s]", nAddress, StringUtil.getIntArray(result));
        }

        return result;
    }

    /**
     * Writes the command and then reads reply packets until the command-end packet. It returns
     * false on a timeout, an invalid header, an unconvertible type or a short payload, and true
     * once the end packet arrives, clearing a nonzero status with CMD_CLRERR.
     */
    public boolean writeCommand(MacCommand cmd) {

        writeMacRegister(MacRegister.HST_CMD, cmd.getValue());
        RfidPacketCommandEnd packetEnd = null;

        HostPacketType type = HostPacketType.RFID_PACKET_TYPE_UNKNOWN;
        try {
            Arrays.fill(mHeader, 0, HEADER_PACKET_LEN, (byte) 0);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s(0x%08X) - Failed to initialize buffer", ATLog.getMethodName(), cmd.getValue());
        }

        byte[] pData = null;
        boolean bLoop = true;
        while (bLoop) {
            if (receiveData(mHeader, TIMEOUT_HEADER) != HEADER_PACKET_LEN) {
                ATLog.e(TAG, "ERROR. %s(0x%08X) - timeout", ATLog.getMethodName(), cmd.getValue());
                return false;
            }

            /** Check Header Packet */
            int nRet = mPackChecker.checkHeader(mHeader);
            if (nRet < 0) {
                ATLog.e(TAG, "ERROR. %s(0x%08X) - Failed to check packet [%d]", ATLog.getMethodName(), cmd.getValue(), nRet);
                return false;
            }

            int nSize = 0;
            try {
                /** 1. Check Packet Type */
                type = HostPacketType.valueOf(BitConvert.toShort(mHeader, 2));
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. %s(0x%08X) - Failed to convert data", ATLog.getMethodName(), cmd.getValue());
                return false;
            }

            /** 3. Check Packet Size */
            nSize = nRet * PACK_UNIT;
            if (0 < nSize) {
                pData = new byte[nSize];
                if (receiveData(pData, nSize, TIMEOUT_PACKET) != nSize) {
                    ATLog.e(TAG, "ERROR. %s(0x%08X) - timeout 2", ATLog.getMethodName(), cmd.getValue());
                    return false;
                }
            }
            switch (type) {
                case RFID_PACKET_TYPE_COMMAND_BEGIN: {
                    try {
                        RfidPacketCommandBegin packet = new RfidPacketCommandBegin(mHeader[1], pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. writeCommand(0x%08X) - [%s] [%s]", cmd.getValue(), type, packet);
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X) - [%s]", ATLog.getMethodName(), cmd.getValue(), type);
                    }
                }
                break;
                case RFID_PACKET_TYPE_COMMAND_END: {
                    try {
                        packetEnd = new RfidPacketCommandEnd(pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. writeCommand(0x%08X) - [%s] [%s]", cmd.getValue(), type, packetEnd);
                        }
                        if (packetEnd.getStatus() != 0) {
                            sendCommand(MacCommand.CMD_CLRERR);
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(0x%08X) - [%s]", ATLog.getMethodName(), cmd.getValue(), type);
                    }
                    bLoop = false;
                }
                break;
                default:
                    if (pData != null) {
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. writeCommand(0x%08X) - [%s] [%s]", cmd.getValue(), type, Dump.toString(pData));
                        }
                    } else {
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. writeCommand(0x%08X) - [%s]", cmd.getValue(), type);
                        }
                    }
                    break;
            }
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. writeCommand(0x%08X)", cmd.getValue());
        }

        return true;
    }

    /**
     * Writes the command without reading any reply. The read loops use it to send CMD_CLRERR after
     * a command-end packet with a nonzero status.
     */
    public void sendCommand(MacCommand cmd) {
        if (mIsPaused) sendResume();

        if (!writeMacRegister(MacRegister.HST_CMD, cmd.getValue())) {
            ATLog.e(TAG, "ERROR. %s()- Failed to set command[%s] !!", ATLog.getMethodName(), cmd);
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. sendCommand(0x%08X)", cmd.getValue());
        }
    }

    /**
     * Marks the session canceled, so the receive thread queues only command-end packets from now
     * on, then writes an empty array.
     */
    public synchronized void sendDummy() {
        if (mIsPaused) sendResume();

        mIsCanceled = true;

        if (!writeData(new byte[]{})) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());
            return;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. sendDummy()");
        }
    }

    /**
     * The cancel flag is set before the request is written, so the receive thread stops queuing
     * data packets even if the write fails. No reply is read here; the module's command-end packet
     * is expected to arrive through the normal packet path.
     */
    public synchronized void sendCancel() {
        if (mIsPaused) sendResume();

        mIsCanceled = true;

        if (!writeData(new byte[]{REQ_CMD_WRITE, REQ_CANCEL, 0, 0, 0, 0, 0, 0})) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());
            return;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. sendCancel()");
        }
    }

    /**
     * Writes the abort request and reads its 8-byte reply into the same array. The reply must echo
     * the request bytes and carry RES_SUCCESS and ABORT_RES_CHECK in the fixed positions, and byte
     * 6 alone decides the result. Unlike sendCancel, this does not set the cancel flag.
     */
    public synchronized boolean sendAbort() {
        if (mIsPaused) sendResume();

        byte[] pData = new byte[] {REQ_CMD_WRITE, REQ_ABORT, 0, 0, 0, 0, 0, 0};
        int nSize = 8;


        /** Execute Command */
        if (!writeData(pData)) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());
            return false;
        }
        if (receiveData(pData, TIMEOUT_PACKET) != nSize) {
            ATLog.e(TAG, "ERROR. %s() - invalid size", ATLog.getMethodName());
            return false;
        }

        if (pData[0] != REQ_CMD_WRITE
                || pData[1] != REQ_ABORT
                || pData[2] != RES_SUCCESS
                || pData[3] != ABORT_RES_CHECK
                || pData[4] != RES_SUCCESS
                || pData[5] != ABORT_RES_CHECK
                || pData[7] != ABORT_RES_CHECK) {
            ATLog.e(TAG, "ERROR. %s() - invalid response ", ATLog.getMethodName());
            return false;
        }

        boolean bStatus = false;
        if (pData[6] == RES_SUCCESS) {
            bStatus = true;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. sendAbort() - [%s]", bStatus);
        }

        return bStatus;
    }

    /**
     * Same exchange as sendAbort, using the soft-reset code and SOFTRESET_RES_CHECK; false covers
     * a write failure, a short reply, a malformed reply or byte 6 not equal to RES_SUCCESS.
     */
    public synchronized boolean sendSoftReset() {
        if (mIsPaused) sendResume();

        byte[] pData = new byte[] {REQ_CMD_WRITE, REQ_SOFT_RESET, 0, 0, 0, 0, 0, 0};
        int nSize = 8;

        /** Execute Command */
        if (!writeData(pData)) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());
            return false;
        }

        if (receiveData(pData, TIMEOUT_PACKET) != nSize) {
            ATLog.e(TAG, "ERROR. %s() - invalid size", ATLog.getMethodName());
            return false;
        }

        if (pData[0] != REQ_CMD_WRITE
                || pData[1] != REQ_SOFT_RESET
                || pData[2] != RES_SUCCESS
                || pData[3] != SOFTRESET_RES_CHECK
                || pData[4] != RES_SUCCESS
                || pData[5] != SOFTRESET_RES_CHECK
                || pData[7] != SOFTRESET_RES_CHECK) {
            ATLog.e(TAG, "ERROR. %s() - invalid format", ATLog.getMethodName());
            return false;
        }

        boolean bStatus = false;
        if (pData[6] == RES_SUCCESS) {
            bStatus = true;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. sendSoftReset() - [%s]", bStatus);
        }

        return bStatus;
    }

    /**
     * Same exchange as sendAbort, using the hard-reset code and HARDRESET_RES_CHECK.
     */
    public synchronized boolean sendHardReset() {
        if (mIsPaused) sendResume();

        byte[] pData = new byte[] {REQ_CMD_WRITE, REQ_HARD_RESET, 0, 0, 0, 0, 0, 0};

        /** Execute Command */
        if (!writeData(pData)) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());
            return false;
        }

        if (receiveData(pData, TIMEOUT_PACKET) != HEADER_PACKET_LEN) {
            ATLog.e(TAG, "ERROR. %s() - invalid  size", ATLog.getMethodName());
            return false;
        }

        if (pData[0] != REQ_CMD_WRITE
                || pData[1] != REQ_HARD_RESET
                || pData[2] != RES_SUCCESS
                || pData[3] != HARDRESET_RES_CHECK
                || pData[4] != RES_SUCCESS
                || pData[5] != HARDRESET_RES_CHECK
                || pData[7] != HARDRESET_RES_CHECK) {
            ATLog.e(TAG, "ERROR. %s() - invalid format", ATLog.getMethodName());
            return false;
        }

        boolean bStatus = false;
        if (pData[6] == RES_SUCCESS) {
            bStatus = true;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. sendHardReset() - [%s]", bStatus);
        }

        return bStatus;
    }

    public synchronized void sendPause() {
        // The guard makes repeated pause calls send only one request. The flag is set before the
        // write, so a failed write still leaves the state marked as paused.
        if (mIsPaused) return;

        mIsPaused = true;

        if (!writeData(new byte[]{REQ_CMD_WRITE, REQ_PAUSE, 0, 0, 0, 0, 0, 0})) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());
            return;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. sendPause()");
        }
    }

    public synchronized void sendResume() {
        // The flag is cleared only after a successful write, so a failed resume is retried by the
        // next method that checks mIsPaused.
        if (!mIsPaused) return;

        if (!writeData(new byte[]{REQ_CMD_WRITE, REQ_RESUME, 0, 0, 0, 0, 0, 0})) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());
            return;
        }

        mIsPaused = false;

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. sendResume()");
        }
    }

    /**
     * Flushes the port, sends the read request, then receives up to 8 bytes. It looks for the
     * descriptor-type byte at index 1 or later and takes the byte before it as the total length,
     * covering the length byte, the type byte and UTF-16LE characters. It returns "" when the
     * write fails, when the descriptor is missing, or when the rest does not arrive in time.
     */
    public synchronized String getSerialNo() {
        String result = "";

        byte[] pData = new byte[] {REQ_CMD_READ, REQ_GET_SERIAL_NO, 0, 0, 0, 0, 0, 0};
        byte[] pBuffer = new byte[MAX_SERIAL_NO_BUFFER];

        resetBuffer();

        /** Execute Command */
        if (!writeData(pData)) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());
            return "";
        }


        byte nLen = 0;
        int nStart = 0;

        int nRecvSize = receiveData(pBuffer, 8, TIMEOUT_PACKET);
        if (nRecvSize >= 2) {
            for (int i = 0; i < nRecvSize; i++) {
                if (pBuffer[i] == STRING_DESCRIPTOR && i > 0) {
                    nStart = i;
                    nLen = pBuffer[i - 1];
                    break;
                }
            }

            if (nLen > 0) {
                // When the descriptor is longer than what arrived, the remaining bytes are read
                // after the first 8. For example, 8 bytes starting with length 10 and the type at
                // index 1 give 10 - (8 - 0) = 2 more bytes at offset 8. The text is then taken
                // from the 8 bytes at offsets 2 to 9.
                if (nRecvSize >= 2 && nRecvSize < nLen) {
                    // The length byte sits just before the descriptor type
                    int nSize = nLen - (nRecvSize - (nStart - 1));
                    int nRet = receiveData(pBuffer, nRecvSize, nSize, TIMEOUT_PACKET);
                    if (nRet < nSize) {
                        ATLog.e(TAG, "ERROR. %s() - timeout", ATLog.getMethodName());
                        return "";
                    }
                }

                try {
                    result = new String(pBuffer, nStart + 1, nLen - 2, "utf-16le").trim();
                } catch (UnsupportedEncodingException e) {
                    ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data", ATLog.getMethodName());
                    return "";
                }
            }
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getSerialNo() - [%s]", result);
        }

        return result;
    }

    /**
     * These accessors forward to getOemString and setOemString with a fixed type code; being
     * synchronized, they do not overlap other synchronized calls on this instance.
     */
    public synchronized String getOemStringMFG() {
        return getOemString(OEM_STRING_TYPE_MFG);
    }

    public synchronized boolean setOemStringMFG(String s) {
        return setOemString(OEM_STRING_TYPE_MFG, s);
    }

    public synchronized String getOemStringProduct() {
        return getOemString(OEM_STRING_TYPE_PRODUCT);
    }

    public synchronized boolean setOemStringProduct(String s) {
        return setOemString(OEM_STRING_TYPE_PRODUCT, s);
    }

    public synchronized String getOemStringSerial() {
        return getOemString(OEM_STRING_TYPE_SERIAL);
    }

    public synchronized boolean setOemStringSerial(String s) {
        return setOemString(OEM_STRING_TYPE_SERIAL, s);
    }

    /**
     * Type codes written to HST_OEM_STRING_TYPE to choose which stored string is read or written.
     */
    private static final byte OEM_STRING_TYPE_MFG = 0x01;
    private static final byte OEM_STRING_TYPE_PRODUCT = 0x02;
    private static final byte OEM_STRING_TYPE_SERIAL = 0x03;

    /**
     * Selects the string type and issues CMD_OEM_STRING_READ, then waits for the command-end
     * packet and returns "" if its status is nonzero. Next it reads the length register, in
     * characters, and for each index selects the character with a validated write and reads it
     * back. The characters are assembled as UTF-16LE, decoded and trimmed.
     */
    private synchronized String getOemString(int nType) {

        String result = "";
        RfidPacketCommandEnd packetEnd = null;

        resetBuffer();

        writeMacRegister(MacRegister.HST_OEM_STRING_TYPE, nType);
        writeMacRegister(MacRegister.HST_CMD, MacCommand.CMD_OEM_STRING_READ.getValue());


        HostPacketType type = HostPacketType.RFID_PACKET_TYPE_UNKNOWN;
        int nSize = 0;
        byte[] pData = null;
        boolean bLoop = true;

        while (bLoop) {
            if (receiveData(mHeader, TIMEOUT_HEADER) != HEADER_PACKET_LEN) {
                ATLog.e(TAG, "ERROR. %s(%d) - timeout", ATLog.getMethodName(), nType);
                return "";
            }

            /** Check Header Packet */
            int nRet = mPackChecker.checkHeader(mHeader);
            if (nRet < 0) {
                ATLog.e(TAG, "ERROR. %s(%d) - Failed to check packet[%d]", ATLog.getMethodName(), nType, nRet);
                return "";
            }

            try {
                /** 1. Check Packet Type */
                type = HostPacketType.valueOf(BitConvert.toShort(mHeader, 2));
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. %s(%d) - Failed to convert data", ATLog.getMethodName(), nType);
                return "";
            }

            nSize = nRet * PACK_UNIT;
            if (0 < nSize) {
                pData = new byte[nSize];
                if (receiveData(pData, nSize, TIMEOUT_PACKET) != nSize) {
                    ATLog.e(TAG, "ERROR. %s(%d) - timeout", ATLog.getMethodName(), nType);
                    return "";
                }
            }

            switch (type) {
                case RFID_PACKET_TYPE_COMMAND_BEGIN: {
                    try {
                        RfidPacketCommandBegin packet = new RfidPacketCommandBegin(mHeader[1], pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. %s(%d) - [%s][%s]", ATLog.getMethodName(), nType, type, packet);
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(%d) - [%s]", ATLog.getMethodName(), nType, type);
                    }
                }
                break;
                case RFID_PACKET_TYPE_COMMAND_END: {
                    try {
                        packetEnd = new RfidPacketCommandEnd(pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. %s(%d) - [%s][%s]", ATLog.getMethodName(), nType, type, packetEnd);
                        }

                        if (packetEnd.getStatus() != 0) {
                            sendCommand(MacCommand.CMD_CLRERR);
                            // An error status is cleared and the method returns at once, without
                            // reading any characters.
                            return "";
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(%d) - [%s]", ATLog.getMethodName(), nType, type);
                    }
                    bLoop = false;
                }
                break;

                // Other packet types are only logged, and only when they carried a payload.
                default:
                    if (pData != null) {
                        ATLog.e(TAG, "ERROR. %s(%d) - [%s]", ATLog.getMethodName(), nType, type);
                    }
                    break;
            }
        }

        int nLen = readMacRegister(MacRegister.HST_OEM_STRING_LENGTH);
        if (nLen < 0) {
            return "";
        }
        // Each character takes two bytes, so a length of 5 gives a 10-byte array.
        byte[] strData = new byte[nLen * 2];

        for (int i = 0; i < nLen; i++) {
            writeMacRegisterValid(MacRegister.HST_OEM_STRING_CHAR_SEL, i);
            int nChar = readMacRegister(MacRegister.HST_OEM_STRING_CHAR);

            try {
                // The low byte goes first, to match UTF-16LE, so a register value of 0x1234 is
                // stored as 0x34 followed by 0x12.
                strData[i * 2] = (byte) (nChar & 0xff);
                strData[i * 2 + 1] = (byte) ((nChar >> 8) & 0xff);
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. %s(%d) - Failed to get string ", ATLog.getMethodName(), nType);
                continue;
            }
        }

        // A length of 0 leaves the result as "".
        if (nLen > 0) {
            try {
                result = new String(strData, 0, strData.length, "utf-16le").trim();
            } catch (UnsupportedEncodingException e) {
                ATLog.e(TAG, e, "ERROR. %s(%d) - Failed to convert data", ATLog.getMethodName(), nType);
                return "";
            }
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. %s(%d) - [%s]", ATLog.getMethodName(), nType, result);
        }
        return result;
    }

    /**
     * Rejects null or empty input, then writes the length in UTF-16 code units. For each character
     * it writes the index with a validated write and the value with a plain write. Only after that
     * does it write the type and CMD_OEM_STRING_WRITE, so the module has the whole string before
     * the command. It returns true only when the command-end packet reports status 0.
     */
    private synchronized boolean setOemString(int nType, String s) {

        boolean result = false;
        RfidPacketCommandEnd packetEnd = null;

        resetBuffer();

        if (StringUtil.isNullOrEmpty(s)) {
            ATLog.e(TAG, "ERROR. %s(%d, Null or Empty) - Invalid parameter ", ATLog.getMethodName(), nType);
            return false;
        }

        int nLen = s.length();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.d(TAG, "DEBUG. %s(%d, %s) - Length [%d]", ATLog.getMethodName(), nType, s, nLen);
        }

        if (!writeMacRegister(MacRegister.HST_OEM_STRING_LENGTH, nLen)) {
            ATLog.e(TAG, "ERROR. %s(%d, %s) - Failed to set length ", ATLog.getMethodName(), nType, s);
            return false;
        }

        Charset charset = Charset.forName("UTF-16LE");
        // Java's UTF-16LE encoding writes no byte-order mark and gives two bytes per char, so the
        // array holds exactly twice s.length() bytes and index i*2+1 stays in range.
        byte[] strData = s.getBytes(charset);
        for (int i = 0; i < nLen; i++) {
            int nChar = 0;

            try {
                // Both bytes are masked to stop sign extension. For example, bytes 0x34 and 0x92
                // combine to 0x9234 rather than a negative value.
                nChar = (strData[i * 2 + 1] << 8) & 0xff00 | strData[i * 2] & 0xff;

                if (GlobalData.isLog(LEVEL)) {
                    ATLog.d(TAG, "DEBUG. %s(%d, %s) - [%d][x%08X]", ATLog.getMethodName(), nType, s, i, nChar);
                }

                // A failed character write is logged and the loop goes on to the next character;
                // only the final status decides the result.
                if (!writeMacRegisterValid(MacRegister.HST_OEM_STRING_CHAR_SEL, i)) {
                    ATLog.e(TAG, "ERROR. %s(%d, %s) - Failed to set data ", ATLog.getMethodName(), nType, s);
                }
                if (!writeMacRegister(MacRegister.HST_OEM_STRING_CHAR, nChar)) {
                    ATLog.e(TAG, "ERROR. %s(%d, %s) - Failed to set data ", ATLog.getMethodName(), nType, s);
                }
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. %s(%d, %s) - Failed to set sting ", ATLog.getMethodName(), nType, s);
            }
        }

        writeMacRegister(MacRegister.HST_OEM_STRING_TYPE, nType);
        writeMacRegister(MacRegister.HST_CMD, MacCommand.CMD_OEM_STRING_WRITE.getValue());

        HostPacketType type = HostPacketType.RFID_PACKET_TYPE_UNKNOWN;
        int nSize = 0;
        byte[] pData = null;
        boolean bLoop = true;

        while (bLoop) {
            if (receiveData(mHeader, TIMEOUT_HEADER) != HEADER_PACKET_LEN) {
                ATLog.e(TAG, "ERROR. %s(%d, %s) - timeout", ATLog.getMethodName(), nType, s);
                return false;
            }

            /** Check Header Packet */
            int nRet = mPackChecker.checkHeader(mHeader);
            if (nRet < 0) {
                ATLog.e(TAG, "ERROR. %s(%d, %s) - Failed to check packet[%d]", ATLog.getMethodName(), nType, s, nRet);
                return false;
            }

            try {
                /** 1. Check Packet Type */
                type = HostPacketType.valueOf(BitConvert.toShort(mHeader, 2));
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. %s(%d, %s) - Failed to convert data", ATLog.getMethodName(), nType, s);
                return false;
            }

            nSize = nRet * PACK_UNIT;
            if (0 < nSize) {
                pData = new byte[nSize];
                if (receiveData(pData, nSize, TIMEOUT_PACKET) != nSize) {
                    ATLog.e(TAG, "ERROR. %s(%d, %s) - timeout", ATLog.getMethodName(), nType, s);
                    return false;
                }
            }

            switch (type) {
                case RFID_PACKET_TYPE_COMMAND_BEGIN: {
                    try {
                        RfidPacketCommandBegin packet = new RfidPacketCommandBegin(mHeader[1], pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. %s(%d, %s) - [%s][%s]", ATLog.getMethodName(), nType, s, type, packet);
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(%d, %s) - [%s]", ATLog.getMethodName(), nType, s, type);
                    }
                }
                break;
                case RFID_PACKET_TYPE_COMMAND_END: {
                    try {
                        packetEnd = new RfidPacketCommandEnd(pData);
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. %s(%d, %s) - [%s][%s]", ATLog.getMethodName(), nType, s, type, packetEnd);
                        }

                        if (packetEnd.getStatus() != 0) {
                            sendCommand(MacCommand.CMD_CLRERR);
                        } else {
                            // Only a command-end status of 0 counts as success.
                            result = true;
                        }
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. %s(%d, %s) - [%s]", ATLog.getMethodName(), nType, s, type);
                    }
                    bLoop = false;
                }
                break;
                default:
                    if (pData != null) {
                        ATLog.e(TAG, "ERROR. %s(%d, %s) - [%s]", ATLog.getMethodName(), nType, s, type);
                    }
                    break;
            }
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. %s(%d, %s) - [%s]", ATLog.getMethodName(), nType, s, result);
        }

        return result;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Private Methods
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Write Data
     */
    private boolean writeData(byte[] pData) {
        // Sends the whole array. The empty array from sendDummy becomes a zero-length write.
        if (pData == null) {
            ATLog.e(TAG, "ERROR. %s() - invalid parameter", ATLog.getMethodName());
            return false;
        }
        return writeData(pData, 0, pData.length);
    }

    /**
     * Write Data
     */
    private boolean writeData(byte[] pData, int nOffset, int nLength) {
        if (pData == null) {
            ATLog.e(TAG, "ERROR. %s(%d, %d) - invalid parameter", ATLog.getMethodName(), nOffset, nLength);
            return false;
        }

        try {
            // ByteBuffer.wrap shares the caller's array rather than copying it, and the port is
            // given the offset and length explicitly.
            ByteBuffer bEndpointIn = ByteBuffer.wrap(pData);
            if (m_SerialPort != null)
                m_SerialPort.write(bEndpointIn, nOffset, nLength);
        } catch (IOException e) {
            ATLog.e(TAG, e, "ERROR. %s([%s], %d, %d) - Failed to execute", ATLog.getMethodName(), Dump.toString(pData, nOffset, nLength), nOffset, nLength);
            return false;
        }

        if (GlobalData.isLog(DEV_LEVEL)) {
            ATLog.d(TAG, "SEND. [%4d] [%s]", nLength, Dump.toString(pData, nOffset, nLength));
        }

        return true;
    }

    /**
     * Clear buffer
     */
    private void resetBuffer() {
        // Discards unread bytes in the serial port. The synchronous loops call this on failure so
        // a partial packet is not taken as the next header.
        if (m_SerialPort != null)
            m_SerialPort.flush();
    }

    /**
     * The receive thread treats a negative result as an error and responds by cancelling and
     * draining the port.
     */
    private int getAvailableSize() {
        return m_SerialPort.available();
    }

    /**
     * Receive Data
     */
    private int receiveData(byte[] pData, int nTimeout) {
        // Fills the whole array and returns the number of bytes counted, which is 0 for a null
        // buffer.
        if (pData == null) {
            ATLog.e(TAG, "ERROR. %s(%d) - invalid parameter", ATLog.getMethodName(), nTimeout);
            return 0;
        }
        return receiveData(pData, 0, pData.length, nTimeout);
    }

    /**
     * Receive Data
     */
    private int receiveData(byte[] pData, int nLength, int nTimeout) {
        // Reads into the start of the buffer, so only the first nLength bytes are filled.
        return receiveData(pData, 0, nLength, nTimeout);
    }

    /**
     * Receive Data
     */
    private int receiveData(byte[] pData, int nOffset, int nLength, int nTimeout) {
        // Polls the port until nLength bytes are counted or the timeout elapses, then returns the
        // count. The count can be lower than requested, and callers compare it with the size they
        // asked for. An IOException returns 0.
        int nReceived = 0;

        if (pData == null) {
            ATLog.e(TAG, "ERROR. %s(%d, %d, %d) - invalid parameter", ATLog.getMethodName(), nOffset, nLength,
                    nTimeout);
            return nReceived;
        }

        int nCount = 0;
        int nPacketSize = nLength;

        long lstart = System.currentTimeMillis();
        long lend;
        try {
            ByteBuffer bEndpointOut = ByteBuffer.wrap(pData);
            bEndpointOut.clear();
            while (true) {

                lend = System.currentTimeMillis();
                // The timeout runs from the method's start rather than from the last byte
                // received, so a slow trickle still ends at the limit.
                if ((lstart + nTimeout) <= lend) {
                    ATLog.e(TAG, "ERROR. %s([%s]) - timeout", ATLog.getMethodName(), Dump.toString(pData));
                    break;
                }

                if (m_SerialPort != null) {
                    nReceived = m_SerialPort.read(bEndpointOut, nOffset, nPacketSize);

                    if (nReceived > 0) {
                        // A read that returns a single byte, when more than one was requested, is
                        // logged as skipped and not counted.
                        if (nReceived < 2 && nLength > 1) {
                            ATLog.d(TAG, "DEBUG. receiveData(%d, %d, %d) - Skip data [0x%02X]", nOffset, nLength, nTimeout,
                                    pData[nOffset]);
                        } else {
                            nPacketSize -= nReceived;
                            nCount += nReceived;
                            if (nCount >= nLength) {
                                break;
                            }
                        }
                    } else {
                        // An empty read sleeps 5 ms before polling again, so the wait does not
                        // spin the CPU.
                        SysUtil.sleep(5);
                    }
                }
            }
        } catch (IOException e) {
            ATLog.e(TAG, e, "ERROR. %s(%d, %d, %d) - Exception Error", ATLog.getMethodName(), nOffset, nLength,
                    nTimeout);
            return 0;
        }

        if (GlobalData.isLog(DEV_LEVEL)) {
            ATLog.i(TAG, "RECV. [%4d] [%s]", nCount, Dump.toString(pData, nOffset, nCount));
        }

        return nCount;
    }

    /**
     * Receive thread body. Each pass applies flow control, waits until a full header is buffered,
     * reads and realigns it, validates it, waits for and reads the payload, and queues the packet.
     * It exits after queuing a command-end packet, or when its own endCommand or another thread
     * clears mIsAliveRecv.
     */
    private Runnable mRecvProc = new Runnable() {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void run() {
            // Scratch buffer used to shift a misaligned header.
            byte[] pComBuff = new byte[HEADER_PACKET_LEN];
            int nQueueSize;
            // Tracks only pauses caused by queue size. mIsPaused covers every pause, so the
            // byte-count resume, which requires this to be false, never lifts a queue-driven
            // pause; only the queue draining below 40 does.
            boolean isPaused = false;
            short nPacketType = 0;
            int nPackRawLen = 0;

            mIsAliveRecv = true;

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "+++ INFO. $mRecvProc.run()");
            }

            byte[] pData = null;

            while (mIsAliveRecv) {

                nQueueSize = mQueue.size();
                // For example, 101 queued packets trigger a pause, and the module stays paused
                // until fewer than 40 remain. No pause is issued once the command is canceled.
                if (MAX_QUEUE_SIZE < nQueueSize && !isPaused && !mIsCanceled) {
                    sendPause();
                    isPaused = true;
                    if (GlobalData.isLog(LEVEL)) {
                        ATLog.d(TAG, "### DEBUG. $mRecvProc.run() - Paused queue [%d]", nQueueSize);
                    }
                } else if (MIN_QUEUE_SIZE > nQueueSize && isPaused) {
                    sendResume();
                    isPaused = false;
                    if (GlobalData.isLog(LEVEL)) {
                        ATLog.d(TAG, "### DEBUG. $mRecvProc.run() - Resume queue [%d]", nQueueSize);
                    }
                }

                int nAvailable = getAvailableSize();
                // A negative size cancels and drains through endCommand, which clears the loop
                // flag so the loop ends.
                if (nAvailable < 0) {
                    ATLog.e(TAG, "ERROR. %s() - invalid size", ATLog.getMethodName());
                    endCommand(0);
                    continue;
                }

                if (nAvailable > MAX_READ_BUFFER_SIZE && !mIsPaused && !mIsCanceled) {
                    sendPause();
                    if (GlobalData.isLog(LEVEL)) {
                        ATLog.d(TAG, "### DEBUG. $mRecvProc.run() - Paused header [%d]", nAvailable);
                    }
                } else if (nAvailable < MIN_READ_BUFFER_SIZE && mIsPaused && !isPaused) {
                    sendResume();
                    if (GlobalData.isLog(LEVEL)) {
                        ATLog.d(TAG, "### DEBUG. $mRecvProc.run() - Resume header [%d]", nAvailable);
                    }
                }

                // Waits in 100 ms steps until a whole header is buffered, so the header read below
                // usually completes at once.
                if (nAvailable < HEADER_PACKET_LEN) {
                    SysUtil.sleep(100);
                    continue;
                }
                if (receiveData(mHeader, TIMEOUT_HEADER) != HEADER_PACKET_LEN) {
                    ATLog.e(TAG, "ERROR. %s() - timeout", ATLog.getMethodName());
                    endCommand(0);
                    continue;
                }

                /**
                 * Check packet checksum & size & format
                 */
                int nRet = mPackChecker.checkFirstHeader(mHeader);
                // A positive result from checkFirstHeader is used as the number of leading bytes
                // to drop. For example, with 3, bytes 3 to 7 move to 0 to 4 and three fresh bytes
                // are read into positions 5 to 7.
                if (nRet > 0) {
                    System.arraycopy(mHeader, nRet, pComBuff, 0, HEADER_PACKET_LEN - nRet);
                    receiveData(pComBuff, HEADER_PACKET_LEN - nRet, nRet, TIMEOUT_HEADER);
                    System.arraycopy(pComBuff, 0, mHeader, 0, HEADER_PACKET_LEN);
                }

                // The realigned header is validated again, and the result gives the payload length
                // in 4-byte units.
                nRet = mPackChecker.checkHeader(mHeader);
                if (nRet < 0) {
                    ATLog.e(TAG, "ERROR. %s() - Failed to check packet [%d]", ATLog.getMethodName(), nRet);
                    endCommand(0);
                    continue;
                }

                try {
                    /**
                     * 1. Check Packet Type
                     */
                    nPacketType = BitConvert.toShort(mHeader, 2);
                } catch (Exception e) {
                    ATLog.e(TAG, e, "ERROR. %s() - Failed to check type", ATLog.getMethodName());
                    endCommand(0);
                    continue;
                }
                nPackRawLen = nRet * PACK_UNIT;

                if (0 < nPackRawLen) {
                    pData = new byte[nPackRawLen];
                    // Waits until the whole payload is buffered, applying the same byte-count flow
                    // control. The loop ends only when the payload is read or the loop flag is
                    // cleared.
                    while (mIsAliveRecv) {

                        /**
                         * Check queue size
                         */
                        nAvailable = getAvailableSize();
                        if (nAvailable < 0) {
                            ATLog.e(TAG, "ERROR. %s() - Invalid size 2", ATLog.getMethodName());
                            endCommand(0);
                            continue;
                        }

                        if (nAvailable > MAX_READ_BUFFER_SIZE && !mIsPaused && !mIsCanceled) {
                            sendPause();
                            if (GlobalData.isLog(LEVEL)) {
                                ATLog.d(TAG, "### DEBUG. $mRecvProc.run() - Paused packet [%d]", nAvailable);
                            }
                        } else if (nAvailable < MIN_READ_BUFFER_SIZE && mIsPaused && !isPaused) {
                            sendResume();
                            if (GlobalData.isLog(LEVEL)) {
                                ATLog.d(TAG, "### DEBUG. $mRecvProc.run() - Resume packet [%d]", nAvailable);
                            }
                        }

                        if (nAvailable < nPackRawLen) {
                            if (GlobalData.isLog(LEVEL)) {
                                ATLog.d(TAG, "### DEBUG. $mRecvProc.run() -  Less Packet 2 [%d, %d]", nAvailable,
                                        nPackRawLen);
                            }
                            SysUtil.sleep(100);
                            continue;
                        }

                        // On a short read, endCommand drains the port and clears the loop flag, so
                        // both loops end without queuing the packet.
                        if (receiveData(pData, nPackRawLen, TIMEOUT_PACKET) != nPackRawLen) {
                            ATLog.e(TAG, "ERROR. %s() -  timeout 2", ATLog.getMethodName());
                            endCommand(0);
                            continue;
                        } else {
                            break;
                        }
                    }
                }

                // A stop during the payload wait leaves without queuing a partial packet.
                if (!mIsAliveRecv) {
                    break;
                }

                // Once canceled, only command-end packets reach the parse thread, so the listener
                // still receives onCommandEnd.
                if (!mIsCanceled || nPacketType == RFID_PACKET_TYPE_COMMAND_END) {
                    mQueue.pushPacket(nPacketType, mHeader[1], pData);
                }

                // The thread stops only after queuing the end packet, so the parse thread still
                // sees it.
                if (nPacketType == RFID_PACKET_TYPE_COMMAND_END) {
                    mIsAliveRecv = false;
                }

                SysUtil.sleep(2);
            }

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "--- INFO. $mRecvProc.run()");
            }
        }

        // Sends a cancel request, then reads and discards buffered bytes in chunks of up to 256
        // until none remain. It queues a packet built from nStatus, which is 0 at every call site,
        // and stops the receive loop.
        private void endCommand(int nStatus) {

            byte[] pData = new byte[MAX_PACK_SIZE];

            if (GlobalData.isLog(LEVEL)) {
                ATLog.d(TAG, "+++ DEBUG. endCommand()");
            }

            sendCancel();

            int nAvailable = 0;
            while (true) {
                nAvailable = getAvailableSize();

                if (nAvailable > 0) {
                    if (nAvailable > MAX_PACK_SIZE) {
                        nAvailable = MAX_PACK_SIZE;
                    }
                    // Each chunk is read with the 1 s payload timeout, and draining continues
                    // until the port reports nothing available.
                    receiveData(pData, nAvailable, TIMEOUT_PACKET);
                    continue;
                } else {
                    break;
                }
            }

            mQueue.pushPacket(nStatus);
            mIsAliveRecv = false;

            if (GlobalData.isLog(LEVEL)) {
                ATLog.d(TAG, "--- DEBUG. endCommand()");
            }
        }
    };

    /**
     * Parse thread body. It starts the receive thread and waits for it to be alive before setting
     * mIsAliveParse, which beginCommand is waiting on. It then pops packets and turns each type
     * into a listener call. The loop ends after a command-end packet or when mIsAliveParse is
     * cleared, and the thread then joins the receive thread.
     */
    private Runnable mParseProc = new Runnable() {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void run() {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "+++ INFO. $mParseProc.run()");
            }

            mRecvThread = new Thread(mRecvProc);
            mRecvThread.start();
            while (!mRecvThread.isAlive()) {
                SysUtil.sleep(10);
            }

            PacketQueue.PacketData data = null;
            mIsAliveParse = true;
            while (mIsAliveParse) {

                if (mQueue.size() <= 0) {
                    SysUtil.sleep(100);
                    continue;
                }

                data = mQueue.popPacket();
                if (data == null) {
                    ATLog.e(TAG, "ERROR. %s() - Data is NULL !!!!!!!", ATLog.getMethodName());
                    SysUtil.sleep(2);
                    continue;
                }

                // The packet has already been popped, so anything popped while no listener is set
                // is never delivered.
                if (mListener == null) {
                    SysUtil.sleep(5);
                    continue;
                }

                switch (data.getType()) {
                    case RFID_PACKET_TYPE_COMMAND_BEGIN:
                        // Each command-begin resets the tag-access state, so suppression and the
                        // access result apply per command.
                        mIsAccessDataResponse = false;
                        mIsAccessResult = false;
                        mIsExecuting = true;
                        try {
                            RfidPacketCommandBegin packet = new RfidPacketCommandBegin(data.getFlags(), data.getData());
                            if (GlobalData.isLog(LEVEL)) {
                                ATLog.d(TAG, "DEBUG. $mParseProc.run() - RFID_PACKET_TYPE_COMMAND_BEGIN [%s] [%s]", data.getType(), packet);
                            }
                            mListener.onCommandBegin(packet);
                        } catch (Exception e) {
                            ATLog.e(TAG, e, "ERROR. %s() - [%s]", ATLog.getMethodName(), data);
                        }
                        break;
                    case RFID_PACKET_TYPE_COMMAND_END:
                        // After the end packet is delivered, both loop flags are cleared so the
                        // two threads finish this command.
                        mIsExecuting = false;
                        try {
                            RfidPacketCommandEnd packet = new RfidPacketCommandEnd(data.getData());
                            if (GlobalData.isLog(LEVEL)) {
                                ATLog.d(TAG, "DEBUG. $mParseProc.run() - RFID_PACKET_TYPE_COMMAND_END [%s] [%s]", data.getType(), packet);
                            }

                            if (packet.getStatus() != 0) {
                                ATLog.e(TAG, "ERROR. %s() - RFID_PACKET_TYPE_COMMAND_END[%s]", ATLog.getMethodName(), MacError.toString(packet.getStatus()));
                            }

                            mListener.onCommandEnd(packet, mIsAccessResult);
                        } catch (Exception e) {
                            ATLog.e(TAG, e, "ERROR. %s() - [%s]", ATLog.getMethodName(), data);
                        }
                        mIsAliveParse = false;
                        mIsAliveRecv = false;
                        break;

                    case RFID_PACKET_TYPE_18K6C_INVENTORY:
                        isTagType6B = false;
                        try {
                            RfidPacketInventory packet = new RfidPacketInventory(data.getFlags(), data.getData());
                            if (GlobalData.isLog(LEVEL)) {
                                ATLog.d(TAG, "DEBUG. $mParseProc.run() - RFID_PACKET_TYPE_18K6C_INVENTORY[%s] [%s]", data.getType(), packet);
                            }
                            mListener.onInventory(packet);
                        } catch (Exception e) {
                            ATLog.e(TAG, e, "ERROR. %s() - [%s]", ATLog.getMethodName(), data);
                        }
                        break;

                    case RFID_PACKET_TYPE_18K6B_INVENTORY:
                    case RFID_PACKET_TYPE_RAIL_INVENTORY: {
                        isTagType6B = true;
                        try {
                            RfidPacketInventory packet = new RfidPacketInventory(data.getFlags(), data.getData());
                            if (GlobalData.isLog(LEVEL)) {
                                ATLog.d(TAG, "DEBUG. $mParseProc.run() - RFID_PACKET_TYPE_18K6B_RAIL_INVENTORY[%s] [%s]", data.getType(), packet);
                            }
                            mListener.onInventory(packet);
                        } catch (Exception e) {
                            ATLog.e(TAG, e, "ERROR. %s() - [%s]", ATLog.getMethodName(), data);
                        }
                        break;
                    }
                    // Antenna-cycle, antenna and carrier-info packets are only logged and never
                    // reach the listener.
                    case RFID_PACKET_TYPE_ANTENNA_CYCLE_BEGIN:
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.e(TAG, "ERROR. %s() - RFID_PACKET_TYPE_ANTENNA_CYCLE_BEGIN", ATLog.getMethodName());
                        }
                        break;
                    case RFID_PACKET_TYPE_ANTENNA_BEGIN:
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.e(TAG, "ERROR. %s() - RFID_PACKET_TYPE_ANTENNA_BEGIN", ATLog.getMethodName());
                        }
                        break;
                    case RFID_PACKET_TYPE_ANTENNA_CYCLE_END:
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.e(TAG, "ERROR. %s() - RFID_PACKET_TYPE_ANTENNA_CYCLE_END", ATLog.getMethodName());
                        }
                        break;
                    case RFID_PACKET_TYPE_ANTENNA_END:
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.e(TAG, "ERROR. %s() - RFID_PACKET_TYPE_ANTENNA_END", ATLog.getMethodName());
                        }
                        break;
                    case RFID_PACKET_TYPE_CARRIER_INFO:
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.e(TAG, "ERROR. %s() - RFID_PACKET_TYPE_CARRIER_INFO", ATLog.getMethodName());
                        }
                        break;
                    case RFID_PACKET_TYPE_18K6C_TAG_ACCESS:
                        try {
                            RfidPacketTagAccess packet = new RfidPacketTagAccess(data.getFlags(), data.getData());
                            if (GlobalData.isLog(LEVEL)) {
                                ATLog.d(TAG, "DEBUG. $mParseProc.run() - [%s] [%s]", data.getType(), packet);
                            }

                            // In non-continuous mode with N-EPC match on, only the first
                            // tag-access packet after a command-begin reaches onTagAccess, and
                            // later ones are skipped until the next begin. With continuous mode on
                            // or N-EPC match off, every tag-access packet is delivered.
                            if (!mIsAccessDataResponse) {
                                mIsAccessResult = mListener.onTagAccess(packet);
                            }

                            if (mIsAccessContinuousMode || !mIsAccessNEpcMatch) {
                                mIsAccessDataResponse = false;
                            } else {
                                mIsAccessDataResponse = true;
                            }
                        } catch (Exception e) {
                            ATLog.e(TAG, e, "ERROR. %s() - [%s]", ATLog.getMethodName(), data);
                        }
                        break;
                    // Unlisted packet types are logged, with a 5 ms pause before the next pop.
                    default:
                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.i(TAG, "EVENT. $mParseProc.run() - [%s]", data);
                        }
                        SysUtil.sleep(5);
                        break;
                }
            }

            // Joining here means that when beginCommand or stop joins this thread, the receive
            // thread has also finished.
            if (mRecvThread != null && mRecvThread.isAlive()) {
                mIsAliveRecv = false;
                try {
                    mRecvThread.join();
                } catch (InterruptedException e) {
                    ATLog.e(TAG, e, "ERROR. %s() - Failed to join", ATLog.getMethodName());
                }
                mRecvThread = null;
            }

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "--- INFO. $mParseProc.run()");
            }
        }
    };
}
