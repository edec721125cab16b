/*
 * Runs one request-reply exchange over audio. sendCommand frames and checksums a command, encodes
 * it to samples with WaveEncoder and queues them on the sender. It then blocks in runReceiveLoop,
 * which polls the state and pendingAction fields until a reply, an error or a final timeout ends
 * it. onDataReceived checks a reply's checksum and, with autoFlush, its header against the static
 * sendId, then stores it in receiveBuffer. Timeouts and bad replies spend the shared retriesLeft
 * budget, and the audio devices are restarted on the retry taken while it equals 3.
 */
package com.cylalix.audio.driver.core.decode;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.device.AudioUtils;
import com.cylalix.audio.driver.core.dovila.utils.FileUtilsBridge;
import com.cylalix.audio.driver.core.util.AudioConfig;
import com.cylalix.audio.driver.core.util.DataUtils;
import com.cylalix.audio.driver.core.util.Logger;

import java.util.LinkedList;

public class DecodeManager {

    //0：全局标识，当前空闲中
    // -3：全局标识，当前读thread报错返回
    // -1：全局标识，当前读thread超时
    //2：全局标识，当前写thread发送命令中
    //1: 全局标识，当前读thread数据读取完成，数据可用
    //3: 全局标识，当前读写重试全部失败
    public static final int STATE_IDLE = 0;
    public static final int STATE_ERROR = -3;
    public static final int STATE_TIMEOUT = -1;
    public static final int STATE_SENDING = 2;
    public static final int STATE_READY = 1;
    public static final int STATE_FAILED = 3;
    /**
     * Set as pendingAction after a timed-out send is queued again; runReceiveLoop returns it to
     * idle once the receiver reports a timeout while waiting.
     */
    public static final int STATE_RETRY = 4;

    private static final int MAX_RETRIES = 5;

    private static final String TAG = "DecodeManager";
    public int errorCount = 0;
    /**
     * Static, so every manager shares one counter. It advances after each finished exchange and
     * wraps from 127 to -128, and with autoFlush it is framed into each packet and checked against
     * each reply header.
     */
    private static byte sendId = 0x00;
    /**
     * Shared by both retry paths; sendCommand sets it to 5 for each command, and reinitAudio acts
     * only when it equals 3.
     */
    public int retriesLeft = 0;
    /**
     * state carries send-side conditions (timeout, resend needed, reply ready), while
     * pendingAction is what runReceiveLoop reacts to before it returns.
     */
    public int state = STATE_IDLE;
    public int pendingAction = STATE_IDLE;
    public int reserved = STATE_IDLE;
    /**
     * Holds the last accepted reply; a reply longer than 2048 bytes makes the copy in
     * onDataReceived throw.
     */
    private byte[] receiveBuffer = new byte[2048];
    /**
     * Reply length minus its last two bytes, set in onDataReceived; runReceiveLoop then subtracts
     * the header length.
     */
    private int payloadLength;
    public boolean ready = true;
    public Object lock = new Object();
    public LinkedList sampleQueue = new LinkedList();;
    private FindThread decoder = null;
    private SendThread sender;
    private ReceiveThread receiver;
    private WaveEncoder encoder;
    /**
     * Passed as the format argument when samples are regenerated in resendSamples and
     * prepareResend.
     */
    private int offset = 0;
    private short[] lastSamples = null;
    private byte[] lastCommand = null;
    private int sampleRate;


    public DecodeManager(int sampleRate) {
        this.sender = new SendThread(this);
        this.receiver = new ReceiveThread(this);
        this.encoder = new WaveEncoder();
        Logger.logError(TAG, "create DM!" + this);
        this.sampleRate = sampleRate;
    }

    /**
     * Resets the write-timeout clock and clears state before queuing, so runReceiveLoop measures
     * the timeout from this send.
     */
    private void sendSamples(short[] samples) {
        AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
        setState(STATE_IDLE);
        sender.enqueue(samples);
    }

    /**
     * Loops until pendingAction becomes error, ready or timeout, each of which advances sendId and
     * returns. It sleeps 10 ms only while pendingAction is idle, so the failed and retry states
     * are polled without a pause.
     */
    private int runReceiveLoop(byte[] outBuf, int headerLen) {
        while (true) {
            int action = pendingAction;
            if (action != STATE_IDLE) {
                if (action == STATE_ERROR) {
                    sendId++;
                    return STATE_ERROR;
                }
                // Example: a 12-byte reply with autoFlush leaves payloadLength 10, and minus
                // headerLen 2 that gives 8 bytes copied from receiveBuffer[2] into outBuf.
                if (pendingAction == STATE_READY) {
                    payloadLength -= headerLen;
                    System.arraycopy(receiveBuffer, headerLen, outBuf, 0, payloadLength);
                    sendId++;
                    return payloadLength;
                }
                // A final timeout drops pending decoder input and reports STATE_ERROR, not
                // STATE_TIMEOUT, to the caller.
                if (pendingAction == STATE_TIMEOUT) {
                    decoder.queue.clear();
                    if (isReceiverWaiting()) {
                        decoder.setSyncState(STATE_TIMEOUT);
                        Logger.logError(TAG, "Transcommand TimeOut!\r\n*************************************");
                    }
                    sendId++;
                    return STATE_ERROR;
                }
                // Failed and retry both wait for the receiver to time out while waiting. Failure
                // then becomes a timeout that returns on the next pass, and retry goes back to
                // idle so the write-timeout check runs again.
                if (pendingAction == STATE_FAILED) {
                    if (isRecvTimedOut()) {
                        setPendingAction(STATE_TIMEOUT);
                    }
                } else if (pendingAction == STATE_RETRY && isRecvTimedOut()) {
                    setPendingAction(STATE_IDLE);
                }
            } else {
                long now = SystemClock.elapsedRealtime();
                // No reply within AudioConfig.writeTimeout of the last send marks a timeout, which
                // is handled further down in the same pass.
                if (now - AudioUtils.lastTimestamp > AudioConfig.writeTimeout) {
                    setState(STATE_TIMEOUT);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (state == STATE_TIMEOUT) {
                // Retry trace from 5: the first two timeouts resend at 5 and 4, and the third also
                // restarts audio because retriesLeft is 3. After the fifth resend the next timeout
                // fails the command. Without autoFlush the first timeout fails at once.
                if (AudioConfig.autoFlush && retriesLeft > 0) {
                    reinitAudio();
                    Logger.logError(TAG, "通信超时   剩余重发次数:" + retriesLeft);
                    retriesLeft--;
                    sendSamples(lastSamples);
                    setPendingAction(STATE_RETRY);
                } else {
                    setPendingAction(STATE_FAILED);
                    setState(STATE_IDLE);
                    Logger.logError(TAG, "通讯超时");
                }
            } else if (state == STATE_SENDING) {
                if (isRecvTimedOut()) {
                    setState(STATE_IDLE);
                    resendSamples();
                }
            }
        }
    }

    /**
     * Also true when no decoder exists, so changeBaudrate can create the first one.
     */
    private boolean isDecoderFinished() {
        if (decoder != null) {
            if (decoder.getState() == Thread.State.TERMINATED) {
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean isReceiverWaiting() {
        return receiver.getState() == Thread.State.WAITING;
    }

    /**
     * True only when the receiver reports STATE_TIMEOUT and its thread is waiting.
     */
    private boolean isRecvTimedOut() {
        return receiver.getStatus() == STATE_TIMEOUT && receiver.getState() == Thread.State.WAITING;
    }

    /**
     * Called for bad replies. With retries left it only flags STATE_SENDING and leaves the resend
     * to runReceiveLoop; otherwise it marks the command failed.
     */
    private void retryOrFail() {
        reinitAudio();
        if (retriesLeft > 0) {
            Logger.logError(TAG, " 剩余重发次数:" + retriesLeft);
            retriesLeft--;
            setState(STATE_SENDING);
            return;
        }
        setPendingAction(STATE_FAILED);
        setState(STATE_IDLE);
        Logger.logError(TAG, "通讯失败");
    }

    /**
     * Restarts all audio under AudioUtils.sourceLock, only on the retry taken while retriesLeft is
     * 3; an interrupt during either sleep is printed and ends the restart early.
     */
    private void reinitAudio() {
        if (retriesLeft == 3) {
            synchronized (AudioUtils.sourceLock) {
                Logger.logError(TAG, "重启音频.....");
                try {
                    AudioUtils.stopAll();
                    Logger.logError(TAG, "卸载完毕.....");
                    Thread.sleep(10);
                    Logger.logError(TAG, "准备启动.....");
                    AudioUtils.startAll();
                    Logger.logError(TAG, "启动完毕.....");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public int getState() {
        return this.state;
    }

    /**
     * Starts the sender, the receiver and, if the factory finds one, the decoder, then waits on
     * this object up to three times for 10 ms. The factory takes the rate first and the mode
     * second. Returns AudioUtils.prepare's result, or -4 if interrupted.
     */
    public int startDecoding(int format, int sampleRate) {
        int prepareResult = AudioUtils.prepare(sampleRate);
        sender.start();
        sender.refreshTrack();
        receiver.start();
        decoder = DecodeFactory.create(sampleRate, format, sampleQueue, this);
        if (decoder != null) {
            decoder.start();
        } else {
            Logger.logDebug(TAG, "不支持当前波特率和采样率组合!");
        }

        synchronized (this) {
            try {
                if (sender.getState() != Thread.State.TIMED_WAITING) {
                    wait(10);
                }

                if (receiver.getState() != Thread.State.BLOCKED) {
                    wait(10);
                }

                if (receiver.getState() != Thread.State.BLOCKED) {
                    wait(10);
                }
            } catch (InterruptedException e) {
                prepareResult = -4;
                e.printStackTrace();
            }
        }
        return prepareResult;
    }


    /**
     * Always returns 0. A null or empty buffer leaves STATE_ERROR, and a good reply leaves
     * STATE_READY. A failed checksum or header spends a retry instead.
     */
    public synchronized int onDataReceived(byte[] outBuf, int outLen) {
        if (outBuf != null && outLen > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(outBuf);
            Logger.logDebug(TAG, "接收到数据: length = " + outLen + ",data = " + DataUtils.toHex(outBuf, outLen));

            boolean crcOk = DataUtils.checkCrc(outBuf, outLen);
            if (!crcOk) {
                Logger.logDebug(TAG, "crc check false");
                retryOrFail();
                return 0;
            }

            if (AudioConfig.autoFlush && !DataUtils.matchesHeader(sendId, outBuf)) {
                Logger.logDebug(TAG, "sendId check false");
                retryOrFail();
                return 0;
            }

            setState(STATE_READY);

            // Copies the whole reply, header included; runReceiveLoop strips the header later.
            System.arraycopy(outBuf, 0, receiveBuffer, 0, outLen);

            // Drops the reply's last two bytes from the counted length.
            payloadLength = outLen - 2;
            return 0;
        }
        Logger.logDebug(TAG, "outBuf is null");
        setState(STATE_ERROR);
        return 0;
    }

    /**
     * Blocks the caller until runReceiveLoop returns: the payload length on success, or
     * STATE_ERROR on error or timeout. Encoding uses the rate stored on this manager.
     */
    public int sendCommand(byte[] inBuf, int inLen, byte[] outBuf, int format, int sampleRate) {
        int headerLen = 0;
        errorCount = 0;
        setPendingAction(STATE_IDLE);
        setState(STATE_IDLE);
        // A fresh retry budget for each command; reinitAudio triggers when it falls to 3.
        retriesLeft = 5;
        byte[] payload;
        if (AudioConfig.autoFlush) {
            // buildPacket takes sendId, and headerLen 2 is the count runReceiveLoop strips from
            // the front of the reply.
            payload = DataUtils.buildPacket(inBuf, inLen, sendId);
            headerLen = 2;
        } else {
            payload = new byte[inLen];
            System.arraycopy(inBuf, 0, payload, 0, inLen);
        }
        byte[] withCrc = DataUtils.appendCrc(payload, payload.length);
        Logger.logDebug(TAG, "sendCommand:" + DataUtils.toHex(withCrc, withCrc.length));
        // lastCommand and lastSamples are kept for prepareResend and for timeout resends.
        this.lastCommand = withCrc;
        this.lastSamples = encoder.encode(withCrc, this.sampleRate, format);
        Logger.logDebug(TAG, " transcommand : resetTime");
        // Starts the write-timeout clock that runReceiveLoop checks.
        AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
        FileUtilsBridge.createInstance(inLen, format);
        sender.enqueue(lastSamples);
        return runReceiveLoop(outBuf, headerLen);
    }

    public void setState(int state) {
        this.state = state;
    }

    public synchronized int getPendingAction() {
        return this.pendingAction;
    }

    public void setPendingAction(int action) {
        this.pendingAction = action;
    }

    /**
     * Makes the running decoder finish and starts a new one for the given mode and rate. Every 100
     * ms it queues the same 300-sample dummy block and notifies the queue, for up to 3 seconds.
     * ready stays false if that time runs out. A mode and rate with no decoder returns false with
     * ready set true.
     */
    public boolean changeBaudrate(int format, int sampleRate) {
        this.ready = false;
        long start = SystemClock.elapsedRealtime();
        short[] dummy = new short[300];
        String msg;
        while (true) {
            synchronized (this.sampleQueue) {
                this.sampleQueue.add(dummy);
                this.sampleQueue.notify();
            }

            if (isDecoderFinished()) {
                this.ready = true;
                FindThread thread = DecodeFactory.create(sampleRate, format, this.sampleQueue, this);
                if (thread == null) {
                    msg = "不支持当前波特率和采样率组合!";
                    break;
                }
                this.decoder = thread;
                this.decoder.start();
                return true;
            } else if (SystemClock.elapsedRealtime() - start > 3000) {
                msg = "waiting to long to changeBaudrate!";
                break;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.logDebug(TAG, msg);
        return false;
    }

    /**
     * Only a prepare result of 1 goes on to refresh the output track and input reader, store the
     * new rate and swap the decoder. The return value is the prepare result even if the decoder
     * swap fails.
     */
    public int changeSampleRate(int format, int newSampleRate) {
        int prepareResult = AudioUtils.prepare(newSampleRate);
        String msg;
        if (prepareResult == 1) {
            if (sender != null) {
                sender.refreshTrack();
            }
            if (receiver != null && receiver.getReader() != null) {
                receiver.getReader().refresh();
            }
            this.sampleRate = newSampleRate;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (changeBaudrate(format, newSampleRate)) {
                msg = "切换采样率成功!";
            } else {
                msg = "切换采样率失败!";
            }

        } else {
            msg = "切换采样率失败!";
        }

        Logger.logDebug(TAG, msg);
        return prepareResult;
    }

    /**
     * Queues generateInverted's short pattern, not the command, and resets the write-timeout
     * clock; nothing is sent without an encoder.
     */
    public void resendSamples() {
        if (this.encoder != null) {
            short[] inverted = this.encoder.generateInverted(offset, sampleRate);
            AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
            sender.enqueue(inverted);
        }
    }

    /**
     * Acts only when no samples are cached but a command is, for example after encode returned
     * null, and re-encodes with offset as the format.
     */
    public void prepareResend() {
        if (lastSamples == null && encoder != null && lastCommand != null) {
            lastSamples = encoder.encode(lastCommand, sampleRate, offset);
            sendSamples(lastSamples);
        }
    }
}
