package com.cylalix.audio.driver.core.D.decode;

import android.os.SystemClock;
import android.util.Log;

import com.cylalix.audio.driver.core.D.device.AudioUtils;
import com.cylalix.audio.driver.core.D.sender.AudioSender;
import com.cylalix.audio.driver.core.D.util.BufferUtil;
import com.cylalix.audio.driver.core.D.util.Config;
import com.cylalix.audio.driver.core.D.util.Log2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Observable;

public class DecodeManager extends Observable {
    private static final String TAG = "DecodeManager";

    public static final int STATE_IDLE         = 0;
    public static final int STATE_RECEIVED     = 1;
    public static final int STATE_PROCESSING   = 2;
    public static final int STATE_FAILED       = 3;
    public static final int STATE_TIMEOUT      = -1;
    public static final int STATE_BUFFER_ERROR = -3;
    public static final int STATE_RESEND       = 4;

    private static final int RETRY_LIMIT = 5;

    public int sendCount = 0;
    public int retriesLeft = 0;
    public int decodeState = 0;
    public int workState = 0;
    public int shiftedSamples = 0;

    private static byte sendId;
    private byte[] recvBuffer = new byte[2048];
    private int decodedLength;

    private int codecType;
    private short[] encodedSamples;
    private byte[] commandBytes;
    private int sampleRate;

    public LinkedList sampleQueue      = new LinkedList();
    private LinkedList decodedChunks   = new LinkedList();

    public boolean ready  = true;
    public Object sampleLock = new Object();

    private SyncSearchThread worker = null;
    private SendThread sendThread = new SendThread(this);
    private ReceiveThread receiveThread = new ReceiveThread(this);
    private PulseEncoder encoder = new PulseEncoder();

    public int firstSyncIndex = 0;
    public boolean idle = true;
    public Object bufferLock = new Object();

    public DecodeManager(int sampleRate) {
        codecType = 0;
        encodedSamples = null;
        commandBytes = null;
        Log2.info(TAG, "create DM!" + this);
        this.sampleRate = sampleRate;
    }

    private void submitSamples(short[] samples) {
        AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
        Log.d(TAG, "addCmdTask SET setDecodeState 0");
        setDecodeState(STATE_IDLE);
        sendThread.enqueue(samples);
    }

    private int runDecodeLoop(byte[] out, int offset) {
        while (true) {
            int state;

            if (workState == STATE_IDLE) {
                long elapsed = SystemClock.elapsedRealtime() - AudioUtils.lastTimestamp;
                if (elapsed > Config.timeOut) {
                    setDecodeState(STATE_TIMEOUT);
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                state = workState;
                if (state == STATE_BUFFER_ERROR) {
                    sendId++;
                    return STATE_BUFFER_ERROR;
                }
                if (workState == STATE_RECEIVED) {
                    decodedLength -= offset;
                    System.arraycopy(recvBuffer, offset, out, 0, decodedLength);
                    int len = decodedLength;
                    sendId++;
                    return len;
                }
                if (workState == STATE_TIMEOUT) {
                    worker.queue.clear();
                    if (isReceiverWaiting()) {
                        worker.setDecodeState(STATE_TIMEOUT);
                        Log2.info(TAG, "Transcommand TimeOut!\r\n*************************************");
                    }
                    sendId++;
                    return STATE_BUFFER_ERROR;
                }
                if (workState == STATE_FAILED) {
                    if (isReceiverTimedOut()) {
                        setWorkState(STATE_TIMEOUT);
                    }
                } else if (workState == STATE_RESEND && isReceiverTimedOut()) {
                    setWorkState(STATE_IDLE);
                }
            }
            if (decodeState == STATE_TIMEOUT) {
                if (Config.cmdPrefix && retriesLeft > 0) {
                    rebootAudio();
                    Log2.info(TAG, "通信超时   剩余重发次数:" + retriesLeft);
                    retriesLeft--;
                    submitSamples(encodedSamples);
                    setWorkState(STATE_RESEND);
                    continue;
                }

                Log2.debug(TAG, "in TIMEOUT PATH:" + firstSyncIndex);
                if (Config.amplitudeRetry) {
                    synchronized (bufferLock) {
                        Log.d(TAG, "振幅数据整理开始:" + SystemClock.elapsedRealtime());
                        long start = SystemClock.elapsedRealtime();
                        ArrayList amplitudeList = new ArrayList();
                        for (int c = 0; c < decodedChunks.size(); c++) {
                            short[] chunk = (short[]) decodedChunks.get(c);
                            for (int j = 0; j < chunk.length; j++) {
                                amplitudeList.add(Short.valueOf(chunk[j]));
                            }
                        }
                        short[] merged = new short[amplitudeList.size()];
                        for (int k = 0; k < merged.length; k++) {
                            merged[k] = ((Short) amplitudeList.get(k)).shortValue();
                        }
                        BufferUtil.scanAmplitude(merged, 0, merged.length);
                        Log.d(TAG, "振幅数据整理耗时:" + (SystemClock.elapsedRealtime() - start));
                        int step = Config.amplitudeStep;
                        int maxAttempts = Config.maxAmplitude / Config.amplitudeStep / 1;
                        Log.d(TAG, "波形最大振幅:" + Config.maxAmplitude + " 振幅解码尝试次数:" + maxAttempts);
                        int attempt = 0;
                        while (attempt < maxAttempts) {
                            AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
                            if (SystemClock.elapsedRealtime() - start > Config.amplitudeTimeLimit) {
                                Log.d(TAG, "振幅解码时间结束");
                                break;
                            }
                            DecodeCallable callable = null;
                            if (codecType == 3) {
                                callable = new SyncDecoder14700(this);
                                Log2.debug(TAG, ">>>>>>>>>>>>>>>>>创建14700振幅解码<<<<<<<<<<<<<<<<<");
                            } else if (codecType == 0) {
                                callable = new SyncDecoder3675(this);
                                Log2.debug(TAG, ">>>>>>>>>>>>>>>>>创建3675振幅解码<<<<<<<<<<<<<<<<<");
                            }
                            int amplitude = attempt * step;
                            Log2.debug(TAG, ">>>>>>>>>>>>>>>>>尝试振幅 " + amplitude + "<<<<<<<<<<<<<<<<<");
                            callable.sampleBuf = merged.clone();
                            Log2.debug(TAG, ">>>>>>>>>>>>>>>>>尝试振幅 拷贝结束<<<<<<<<<<<<<<<<<");
                            Config.minAvailableAmplitude = amplitude;
                            int result = ((Integer) callable.call()).intValue();
                            if (result == DecodeCallable.SUCCESS) {
                                Log.e(TAG,"callable decode success and minAMP=" + Config.minAvailableAmplitude);
                                Log.d(TAG, "after callable ending:" + decodeState);
                                break;
                            }
                            attempt++;
                        }
                    }
                }

                Log.d(TAG, "after callable end:" + decodeState);
                if (decodeState == STATE_RECEIVED) {
                    continue;
                }
                setWorkState(STATE_FAILED);
                Log.d(TAG, "TIMEOUT  SET setDecodeState 0");
                setDecodeState(STATE_IDLE);
                Log2.info(TAG, "通讯超时");
                continue;
            }
            if (this.decodeState == STATE_PROCESSING) {
                if (isReceiverTimedOut()) {
                    setDecodeState(STATE_IDLE);
                    resendSamples();
                }
            }
        }
    }

    private boolean isWorkerTerminated() {
        return worker == null || worker.getState() == Thread.State.TERMINATED;
    }

    private void resetState() {
        firstSyncIndex = 0;
        idle = true;
        decodedChunks.clear();
        Config.maxAmplitude = 0;
    }

    private boolean isReceiverWaiting() {
        return receiveThread.getState() == Thread.State.WAITING;
    }

    private boolean isReceiverTimedOut() {
        return receiveThread.getStatus() == -1 &&
                receiveThread.getState() == Thread.State.WAITING;
    }

    private void retryOrFail() {
        rebootAudio();
        if (retriesLeft > 0) {
            Log2.info(TAG, " 剩余重发次数:" + retriesLeft);
            retriesLeft--;
            setDecodeState(STATE_PROCESSING);
        } else {
            setWorkState(STATE_FAILED);
            setDecodeState(STATE_IDLE);
            Log2.info(TAG, "通讯失败");
        }
    }

    private void rebootAudio() {
        if (retriesLeft == 3) {
            synchronized (AudioUtils.recordLock) {
                Log2.info(TAG, "重启音频.....");
                try {
                    AudioUtils.stopAll();
                    Log2.info(TAG, "卸载完毕.....");
                    Thread.sleep(10L);
                    Log2.info(TAG, "准备启动.....");
                    AudioUtils.startAll();
                    Log2.info(TAG, "启动完毕.....");
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public int getDecodeState() {
        return decodeState;
    }

    public int initDecoder(int codecType, int sampleRate) {
        int state = AudioUtils.prepare(sampleRate);
        this.codecType = codecType;
        worker = DecodeFactory.create(sampleRate, codecType, sampleQueue, this);
        if (worker == null) {
            Log2.error(TAG, "不支持当前波特率和采样率组合!");
            return STATE_FAILED;
        }
        sendThread.start();
        sendThread.refreshTrack();
        receiveThread.start();
        worker.start();
        synchronized (this) {
            try {
                if (sendThread.getState() != Thread.State.TIMED_WAITING) {
                    wait(10L);
                }
                if (receiveThread.getState() != Thread.State.BLOCKED) {
                    wait(10L);
                }
                if (receiveThread.getState() != Thread.State.BLOCKED) {
                    wait(10L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                state = -4;
            }
        }
        return state;
    }

    public synchronized int receiveData(byte[] data, int length) {
        if (data == null || length <= 0) {
            Log2.debug(TAG, "outBuf is null");
            setDecodeState(STATE_BUFFER_ERROR);
            return 0;
        }

        Log2.debug(TAG, "接收到数据: length = " + length + ",data = " + BufferUtil.toHex(data, length));

        if (!BufferUtil.checkCrc(data, length)) {
            Log2.debug(TAG, "crc check false");
            retryOrFail();
            return 0;
        }

        if (Config.cmdPrefix && !BufferUtil.checkSendId(sendId, data)) {
            Log2.debug(TAG, "sendId check false");
            retryOrFail();
            return 0;
        }

        setDecodeState(STATE_RECEIVED);
        System.arraycopy(data, 0, recvBuffer, 0, length);
        decodedLength = length - 2;
        return 0;
    }

    public int transmitCommand(byte[] inBuf, int inputLength, byte[] outBuf, int codecType, int sampleRate) {
        resetState();
        sendCount = 0;
        setWorkState(STATE_IDLE);
        Log.d(TAG, "transCommand SET setDecodeState 0");
        setDecodeState(STATE_IDLE);
        retriesLeft = RETRY_LIMIT;

        int offset = 0;
        byte[] payload;
        if (Config.cmdPrefix) {
            payload = BufferUtil.addSendId(inBuf, inputLength, sendId);
            offset = 2;
        } else {
            payload = new byte[inputLength];
            System.arraycopy(inBuf, 0, payload, 0, inputLength);
        }

        byte[] requestData = BufferUtil.addCrc(payload, payload.length);
        Log2.debug(TAG, "sendCommand:" + BufferUtil.toHex(requestData, requestData.length));
        commandBytes = requestData;

        encodedSamples = encoder.encodeFrame(requestData, this.sampleRate, codecType);
        Log2.debug(TAG, " transcommand : resetTime");
        AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
        AudioSender.onCommand(inputLength, codecType);
        sendThread.enqueue(encodedSamples);
        return runDecodeLoop(outBuf, offset);
    }

    public void setDecodeState(int state) {
        Log2.debug(TAG, "set  decodeState:" + state);
        decodeState = state;
    }

    public void enqueueSamples(short[] samples) {
        decodedChunks.add(samples.clone());
        synchronized (sampleQueue) {
            sampleQueue.add(samples);
            sampleQueue.notify();
        }
    }

    public synchronized int getWorkState() { return workState; }

    public synchronized int receiveResponse(byte[] data, int length) {
        if (data == null || length <= 0) {
            Log2.debug(TAG, "outBuf is null");
            setDecodeState(STATE_BUFFER_ERROR);
            return STATE_BUFFER_ERROR;
        }

        Log2.debug(TAG, "接收到数据: length = " + length + ",data = " + BufferUtil.toHex(data, length));

        if (!BufferUtil.checkCrc(data, length)) {
            Log2.debug(TAG, "crc check false");
            Arrays.fill(recvBuffer, (byte) 0);
            decodedLength = 0;
            return STATE_TIMEOUT;
        }

        setDecodeState(STATE_RECEIVED);
        System.arraycopy(data, 0, recvBuffer, 0, length);
        decodedLength = length - 2;
        return decodedLength;
    }

    public void setWorkState(int state) {
        workState = state;
    }

    public boolean changeBaudrate(int codecType, int sampleRate) {
        ready = false;
        long timeout = SystemClock.elapsedRealtime();
        String msg = "";
        short[] dummy = new short[300];

        while (true) {
            synchronized (sampleQueue) {
                sampleQueue.add(dummy);
                sampleQueue.notify();
            }
            if (isWorkerTerminated()) {
                ready = true;
                SyncSearchThread newWorker = DecodeFactory.create(sampleRate, codecType, sampleQueue, this);
                if (newWorker != null) {
                    this.codecType = codecType;
                    worker = newWorker;
                    worker.start();
                    return true;
                }
                msg = "不支持当前波特率和采样率组合!";
                break;
            }
            if (SystemClock.elapsedRealtime() - timeout > 3000L) {
                msg = "waiting to long to changeBaudrate!";
                break;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log2.debug(TAG, msg);
        return false;
    }

    public int switchSampleRate(int codecType, int sampleRate) {
        int state = AudioUtils.prepare(sampleRate);
        String msg = "";
        if (state != 1) {
            msg = "切换采样率失败!";
        } else {
            if (sendThread != null) {
                sendThread.refreshTrack();
            }
            if (receiveThread != null && receiveThread.getReader() != null) {
                receiveThread.getReader().reset();
            }
            this.sampleRate = sampleRate;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (changeBaudrate(codecType, sampleRate)) {
                msg = "切换采样率成功!";
            } else {
                msg = "切换采样率失败!";
            }
        }
        Log2.debug(TAG, msg);
        return state;
    }

    public void resendSamples() {
        if (encoder != null) {
            short[] samples = encoder.buildInvertedPreamble(this.codecType, this.sampleRate);
            AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
            sendThread.enqueue(samples);
        }
    }

    public void reencodeCommand() {
        if (encodedSamples == null && encoder != null && commandBytes != null) {
            encodedSamples = encoder.encodeFrame(commandBytes, sampleRate, codecType);
            submitSamples(encodedSamples);
        }
    }
}
