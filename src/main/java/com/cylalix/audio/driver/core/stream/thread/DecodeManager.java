/*
 * Drives one request/response exchange over the audio link. transCommand frames and CRC-tags a
 * command, encodes it to PCM with WaveEncoder, hands it to the send thread and then blocks in
 * runDecodeLoop. receiveData takes a decoded reply, checks its CRC and, when filtering is on, its
 * id against sendId, and records the outcome in state. runDecodeLoop polls two shared int fields,
 * mode and state, which both hold the STATE_ constants, and turns timeouts and bad replies into
 * resends until retryCount runs out. The decoder thread comes from DecodeFactory, and
 * changeBaudrate rebuilds it after draining the old one with blank samples.
 */
package com.cylalix.audio.driver.core.stream.thread;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.device2.AudioUtils;
import com.cylalix.audio.driver.core.reflect2.ReflectFileUtils;
import com.cylalix.audio.driver.core.util3.AudioConstants;
import com.cylalix.audio.driver.core.util3.ByteUtils;
import com.cylalix.audio.driver.core.util3.Logger;

import java.util.LinkedList;

/**
 * 声音解析-交互管理器。
 */

public class DecodeManager {

    /**
     * Upper bound of resends per command. transCommand loads it into retryCount, and rebootAudio
     * acts only when retryCount equals this minus two.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static final String TAG = "DecodeManager";
    /**
     * state machine states
     */
    public static final int STATE_ERROR = -3;
    // 超时
    public static final int STATE_TIMEOUT = -1;
    public static final int STATE_IDLE = 0;
    // 接收完毕
    public static final int STATE_DONE = 1;
    /**
     * Set in state by retryOrFail when a bad reply still has retries left. runDecodeLoop then
     * waits for the receive thread to fail before sending an inverted preamble.
     */
    public static final int STATE_SENDING = 2;
    /**
     * Used as a mode: runDecodeLoop waits in it until the receive thread fails, then switches to
     * STATE_TIMEOUT and returns -3.
     */
    public static final int STATE_REBOOT = 3;
    /**
     * Mode after an automatic resend. Once the receive thread fails, runDecodeLoop returns to
     * STATE_IDLE and its timeout watch.
     */
    public static final int STATE_RESEND = 4;

    /**
     ******************************************************************
     * 声音解析-交互管理器相关变量<br/>
     *********************************************************************
     **/

    /**
     * 接收发送计数器
     */
    private static byte sendId = (byte) 0x00;

    public int sendCount = 0;
    /**
     * Resends left for the current command. It counts down from MAX_RETRY_COUNT in runDecodeLoop
     * on a timeout and in retryOrFail on a bad reply.
     */
    public int retryCount = 0;

    /**
     * 解析状态
     */
    public int state = STATE_IDLE;

    /**
     * 通道模式
     */
    public int mode = 0;
    public int pendingCount = 0;

    /**
     * 数据接收缓冲区
     */
    private byte[] buffer = new byte[2048];

    /**
     * 完成接受的长度
     */
    private int dataLength;

    /**
     * 声音解析-交互管理器的基本变量
     */
    public boolean ready = true;
    public Object lock = new Object();
    /**
     * Shared with the decoder created by DecodeFactory. changeBaudrate pushes blank arrays into it
     * and notifies under its monitor.
     */
    public LinkedList sampleQueue = new LinkedList();
    private SyncFindThread decodeThread = null;
    private SendThread sendThread = new SendThread(this);
    private ReceiveThread receiveThread = new ReceiveThread(this);
    private WaveEncoder waveEncoder = new WaveEncoder();
    /**
     * Never changed from 0 in this class, so sendZeroSamples and regenerateSamples pass mode 0
     * (MODE_ZERO) to WaveEncoder.
     */
    private int sampleCount = 0;
    /**
     * Last encoded command, kept so that runDecodeLoop can resend it on a timeout without
     * re-encoding.
     */
    private short[] pcmData = null;
    private byte[] commandBytes = null;
    /**
     * Rate used for encoding. It is set by the constructor and by changeSampleRate, separately
     * from the rate passed to startDecoding.
     */
    private int sampleRate;

    /**
     * Constructs a DecodeManager object for the given sample rate.
     *
     * @param sampleRate the sample rate used for encoding.
     */
    public DecodeManager(int sampleRate) {
        Logger.logError(TAG, "create DM!" + this);
        this.sampleRate = sampleRate;
    }

    /**
     * Restarts the timeout clock and clears state before queueing, so the STATE_IDLE timeout in
     * runDecodeLoop measures from this resend.
     */
    private void sendSamples(short[] samples) {
        AudioUtils.baseTime = SystemClock.elapsedRealtime();
        setState(STATE_IDLE);
        sendThread.submitFrame(samples);
    }

    /**
     * 运行主循环.
     *
     * @param outBuf 接收数据返回。
     *
     * @param start 开始数据索引。
     *
     * @return 接收成功时返回数据长度; 接收异常或超时返回 <b>-3</b>。
     */
    private int runDecodeLoop(byte[] outBuf, int start) {
        int ret = 0;
        // Only the STATE_IDLE branch sleeps. Each pass handles mode first, then the block below
        // reacts to state changes made by receiveData or by the timeout check.
        while (true) {
            switch (mode) {
                // Retries are used up: wait until the receive thread has given up, then report a
                // timeout.
                case STATE_REBOOT:
                    // 重发次数用尽
                    if (isReceiveFailed()) {
                        setMode(STATE_TIMEOUT);
                    }
                    break;
                case STATE_TIMEOUT:
                    // 超时
                    decodeThread.inputQueue.clear();
                    // 如果接收线程还在等待,通知解码线程超时
                    boolean isWaiting = isReceiveWaiting();
                    // The decoder is told of the timeout only while the receive thread sits in
                    // WAITING. sendId advances on this and every other return, so the next
                    // transCommand packs the next id.
                    if (isWaiting) {
                        decodeThread.setState(STATE_TIMEOUT);
                        Logger.logError(TAG, "Transcommand TimeOut!\r\n*************************************");
                    }
                    ret = -3;
                    // 接收计数器
                    sendId++;
                    return ret;
                case STATE_RESEND:
                    if (isReceiveFailed()) {
                        setMode(STATE_IDLE);
                    }
                    break;
                // start is 2 when filtering is on, which drops the first two reply bytes;
                // dataLength already excludes the 2 CRC bytes. Example: a 10-byte reply gives
                // dataLength 8, and with start 2 the six bytes buffer[2..8) go to outBuf.
                case STATE_DONE:
                    dataLength -= start;
                    System.arraycopy(buffer, start, outBuf, 0, dataLength);
                    ret = dataLength;
                    // 接收计数器
                    sendId++;
                    return ret;
                case STATE_ERROR:
                    // 接收异常
                    ret = -3;
                    // 接收计数器
                    sendId++;
                    return ret;
                // Waiting: once more than AudioConstants.writeTimeout ms have passed since
                // AudioUtils.baseTime, flag a timeout for the block below.
                case STATE_IDLE:
                    // 等待接收
                    if (SystemClock.elapsedRealtime() - AudioUtils.baseTime > AudioConstants.writeTimeout) {
                        setState(STATE_TIMEOUT);
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
            // With filtering on and retries left, a timeout resends the same pcmData and parks in
            // STATE_RESEND. Otherwise mode becomes STATE_REBOOT, which ends in -3 once the receive
            // thread fails.
            if (state == STATE_TIMEOUT) {
                // 超时
                if (AudioConstants.filterEnabled && (retryCount > 0)) {
                    rebootAudio();
                    Logger.logError(TAG, "通信超时   剩余重发次数:" + retryCount);
                    retryCount--;
                    // 标记正在发送新数据包
                    sendSamples(pcmData);
                    // 切换
                    setMode(STATE_RESEND);
                } else {
                    setMode(STATE_REBOOT);
                    setState(STATE_IDLE);
                    Logger.logError(TAG, "通讯超时");
                }
            } else if (state == STATE_SENDING) {
                // A bad reply flagged by retryOrFail waits for the receive thread to fail, then
                // sends an inverted preamble instead of the full command.
                if (isReceiveFailed()) {
                    setState(STATE_IDLE);
                    sendZeroSamples();
                }
            }
        }
    }

    /**
     * 解码线程是否结束.
     *
     * @return 如果解码线程已结束或不存在，返回<i>true</i>; 否则，返回
     *
     * <b>false</b>.
     */
    private boolean isDecodeThreadDone() {
        boolean isDone = true;
        if (decodeThread != null) {
            isDone = (decodeThread.getState() == Thread.State.TERMINATED);
        }
        return isDone;
    }

    private boolean isReceiveWaiting() {
        return (receiveThread.getState() == Thread.State.WAITING);
    }

    /**
     * Both must hold: the receive thread reports -1 and is parked in WAITING.
     */
    private boolean isReceiveFailed() {
        return (receiveThread.getReceiveState() == -1) && receiveThread.getState() == Thread.State.WAITING;
    }

    /**
     * Called from receiveData on a CRC or id mismatch. With retries left it marks STATE_SENDING
     * for runDecodeLoop; otherwise it moves mode to STATE_REBOOT.
     */
    private void retryOrFail() {
        rebootAudio();
        if (retryCount > 0) {
            Logger.logError(TAG, " 剩余重发次数:" + retryCount);
            retryCount--;
            setState(STATE_SENDING);
        } else {
            setMode(STATE_REBOOT);
            setState(STATE_IDLE);
            Logger.logError(TAG, "通讯失败");
        }
    }

    /**
     * Acts only when retryCount is 3. Callers decrement after this call, so this is the third
     * failure of a command (5, 4, then 3). The release/init pair runs while holding
     * AudioUtils.recordLock.
     */
    private void rebootAudio() {
        if (retryCount == MAX_RETRY_COUNT - 2) {
            synchronized (AudioUtils.recordLock) {
                try {
                    Logger.logError(TAG, "重启音频.....");
                    AudioUtils.releaseAll();
                    Logger.logError(TAG, "卸载完毕.....");
                    Thread.sleep(10);
                    Logger.logError(TAG, "准备启动.....");
                    AudioUtils.initAll();
                    Logger.logError(TAG, "启动完毕.....");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Start decoding thread.
     */
    public int startDecoding(int baudRate, int simpleRate) {
        // Returned unchanged unless waiting is interrupted, which gives -4. A missing decoder is
        // only logged.
        int result = AudioUtils.prepare(simpleRate);
        sendThread.start();
        sendThread.refreshTrack();

        receiveThread.start();
        // Returns null for unsupported rate pairs, and decodeThread then stays null.
        decodeThread = DecodeFactory.createDecoder(simpleRate, baudRate, sampleQueue, this);
        if (decodeThread != null) {
            decodeThread.start();
        } else {
            Logger.logDebug(TAG, "不支持当前波特率和采样率组合!");
        }
        // Waits up to three 10 ms periods on this monitor. Each wait is skipped if the send thread
        // is already TIMED_WAITING or the receive thread BLOCKED.
        synchronized (this) {
            try {
                if (sendThread.getState() != Thread.State.TIMED_WAITING) {
                    this.wait(10);
                }
                if (receiveThread.getState() != Thread.State.BLOCKED) {
                    this.wait(10);
                }
                if (receiveThread.getState() != Thread.State.BLOCKED) {
                    this.wait(10);
                }
            } catch (InterruptedException e) {
                result = -4;
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     ******************************************************************
     * 检查数据是否满足条件，并唤醒接收线程<br/>
     *
     * @param data 接收缓存.
     *
     * @param size 读取长度.<br/>
     *
     *********************************************************************
     **/
    public synchronized int receiveData(byte[] data, int size) {
        // Always returns 0; the outcome is reported only through state.
        int result = 0;
        if (data != null && size > 0) {
            StringBuffer tempData = new StringBuffer().append(data);
            Logger.logDebug(TAG, "接收到数据: length = " + size + ",data = " + ByteUtils.toHexString(data, size));
            // 确定是否正确传输
            if (!ByteUtils.verifyCrc(data, size)) {
                Logger.logDebug(TAG, "crc check false");
                retryOrFail();
            } else {
                // With filtering on, the reply must match the current sendId per
                // ByteUtils.checkType. With filtering off, any CRC-valid reply is accepted.
                boolean isRefuse = AudioConstants.filterEnabled && !ByteUtils.checkType(sendId, data);
                if (isRefuse) {
                    Logger.logDebug(TAG, "sendId check false");
                    retryOrFail();
                } else {
                    // buffer holds 2048 bytes, so size must not exceed that. dataLength drops the
                    // two trailing CRC bytes.
                    setState(STATE_DONE);
                    System.arraycopy(data, 0, buffer, 0, size);
                    // 去掉CRC验证位
                    dataLength = size - 2;
                }
            }
        } else {
            // Null data or a non-positive size sets STATE_ERROR.
            Logger.logDebug(TAG, "outBuf is null");
            result = 0;
            setState(STATE_ERROR);
        }

        return result;
    }

    /**
     * Sends a command to the attached reader.
     *
     * @param data A byte array containing the command.
     * @param dataLen The number of bytes of data to send.
     * @param recvBuf A byte array receiving the result data.
     * @param baudRate the transmit mode passed to the wave encoder.
     * @param reserved not used.
     * @return The number of bytes received as a response, or -3 on error or timeout.
     */
    public int transCommand(byte[] data, int dataLen, byte[] recvBuf, int baudRate, int reserved) {
        // Becomes the start offset that runDecodeLoop uses when copying the reply.
        int recvLen = 0;
        sendCount = 0;

        setMode(STATE_IDLE);

        setState(STATE_IDLE);
        byte[] sendData = null;
        boolean filterEnabled = AudioConstants.filterEnabled;
        // Each command starts with the full retry budget.
        this.retryCount = MAX_RETRY_COUNT;
        if (filterEnabled) {
            // Filtering wraps the payload with the current sendId via ByteUtils.packFrame, and the
            // reply then skips its first two bytes.
            sendData = ByteUtils.packFrame(data, dataLen, sendId);
            recvLen = 2;
        } else {
            sendData = new byte[dataLen];
            System.arraycopy(data, 0, sendData, 0, dataLen);
        }
        // 添加校验码
        sendData = ByteUtils.appendCrc(sendData, sendData.length);
        Logger.logDebug(TAG, "sendCommand:" + ByteUtils.toHexString(sendData, sendData.length));
        // Kept alongside pcmData so that a resend or regenerateSamples can reuse the command.
        this.commandBytes = sendData;
        // encodeData returns null for an unsupported mode and rate pair.
        pcmData = waveEncoder.encodeData(sendData, sampleRate, baudRate);
        // 重置时间
        Logger.logDebug(TAG, " transcommand : resetTime");
        // Resetting baseTime here starts the STATE_IDLE timeout from the moment of submission.
        AudioUtils.baseTime = SystemClock.elapsedRealtime();

        ReflectFileUtils.createUtilsInstance(dataLen, baudRate);
        // 标记正在发送新数据包
        sendThread.submitFrame(pcmData);

        // Blocks the caller until a reply is copied or -3 is returned.
        return runDecodeLoop(recvBuf, recvLen);
    }

    public void setState(int state) {
        this.state = state;
    }

    public synchronized int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Change the baud rate to the rate passed as a parameter. This method waits for the existing
     * decode thread to end and creates a new one for the new baud rate.
     *
     * @param baudRate the baud rate mode to change the reader to.
     * @param sampleRate 变化后的采样频率
     */
    public boolean changeBaudrate(int baudRate, int sampleRate) {
        // ready stays false if draining times out.
        ready = false;

        long startT = SystemClock.elapsedRealtime();

        // feed the decode thread with blank samples until it exits.
        // won't be waiting more than 3000 milliseconds, then return false.
        short[] tempSample = new short[300];
        // Each pass pushes the same 300-sample blank array and notifies, then checks for
        // termination. After more than 3000 ms it returns false, leaving the old thread in place.
        while (true) {
            synchronized (sampleQueue) {
                sampleQueue.add(tempSample);
                sampleQueue.notify();
            }
            if (isDecodeThreadDone()) {
                break;
            }
            if (SystemClock.elapsedRealtime() - startT > 3000) {
                Logger.logDebug(TAG, "waiting to long to changeBaudrate!");
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        ready = true;
        // rebuild decode thread with new baud rate
        SyncFindThread tempThread =
                DecodeFactory.createDecoder(sampleRate, baudRate, sampleQueue, this);
        // On null, the terminated thread remains in decodeThread and false is returned.
        if (tempThread != null) {
            decodeThread = tempThread;
            decodeThread.start();
            return true;
        } else {
            Logger.logDebug(TAG, "不支持当前波特率和采样率组合!");
            return false;
        }
    }

    /**
     * change the AudioTrack sample rate
     *
     * @param baudRate the baud rate mode to change the reader to.
     * @param sampleRate the sample rate to change the reader to.
     */
    public int changeSampleRate(int baudRate, int sampleRate) {
        // Only result 1 leads to refreshing and rebuilding the decoder. The return value is the
        // prepare result even if changeBaudrate then fails.
        int result = AudioUtils.prepare(sampleRate);
        String logStr = "切换采样率失败!";
        if (result == 1) {
            // 刷新发送与接收通道
            if (sendThread != null) {
                sendThread.refreshTrack();
            }
            if (receiveThread != null && receiveThread.getReader() != null) {
                receiveThread.getReader().refresh();
            }
            this.sampleRate = sampleRate;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean isSuccess = changeBaudrate(baudRate, sampleRate);

            if (isSuccess) {
                logStr = "切换采样率成功!";
            }
        }
        Logger.logDebug(TAG, logStr);
        return result;
    }

    public void sendZeroSamples() {
        if (waveEncoder != null) {
            // sampleCount is passed as the mode argument here.
            short[] samples = waveEncoder.buildInvertedPreamble(sampleCount, sampleRate);
            AudioUtils.baseTime = SystemClock.elapsedRealtime();
            sendThread.submitFrame(samples);
        }
    }

    public void regenerateSamples() {
        // Does nothing unless pcmData is null and a command was stored. transCommand sets pcmData,
        // so this re-encodes only after encodeData returned null.
        if (pcmData == null) {
            if (waveEncoder != null && commandBytes != null) {
                pcmData = waveEncoder.encodeData(commandBytes, sampleRate, sampleCount);
                sendSamples(pcmData);
            }
        }
    }
}
