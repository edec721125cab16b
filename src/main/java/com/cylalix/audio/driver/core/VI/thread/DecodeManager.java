/*
 * Runs a command-and-reply exchange carried over audio. sendCommand frames the bytes, encodes them
 * to samples with SampleEncoder and queues them on the send thread, then blocks in receiveLoop
 * polling the command and state fields until it returns a reply length or STATE_ERROR. receiveData
 * takes a decoded reply, checks its CRC and, when Constants.filterEnabled, its send id, then
 * stores it in buffer for receiveLoop to copy out. The public command and state fields and the
 * shared queue link this object with its SendThread, its ReceiveThread and the decoder chosen by
 * DecodeFactory. startDecoding must run first so the decoder exists and the threads are started;
 * switchSampleRate and changeBaudrate replace the decoder later.
 */
package com.cylalix.audio.driver.core.VI.thread;

import android.os.SystemClock;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.debug.FileUtilsReflector;
import com.cylalix.audio.driver.core.VI.util.Constants;
import com.cylalix.audio.driver.core.VI.util.FrameUtils;
import com.cylalix.audio.driver.core.VI.util.Logger;

import java.lang.Thread.State;
import java.util.LinkedList;

public class DecodeManager
{
	/**
	 * Cleared at the start of each sendCommand; nothing in this class increments it.
	 */
	public int errorCount;
	/**
	 * Resends left for the current command: sendCommand sets it to MAX_RETRIES, and retrySend and
	 * the timeout path of receiveLoop each use one up.
	 */
	public int retriesLeft;
	/**
	 * receiveLoop reads both fields on every pass: command decides how the exchange ends, and
	 * state selects the resend handling.
	 */
	public int state;
	public int command;
	public int pending;
    private static final String TAG                 = "DecodeManager";
    public static final int     STATE_ERROR         = -3;
    public static final int     STATE_TIMEOUT       = -1;
    public static final int     STATE_IDLE          = 0;
    public static final int     STATE_RECEIVED      = 1;
    public static final int     STATE_SENDING       = 2;
    public static final int     STATE_RESET         = 3;
    public static final int     STATE_RETRY         = 4;
    private static final int    MAX_RETRIES         = 5;
    /**
     * Frame id shared by all instances; it is bumped each time receiveLoop returns, so each
     * exchange gets a new value, and as a byte it wraps after 127.
     */
    private static byte         sendId              = 0;
    /**
     * Reply length minus its last two bytes, set by receiveData and reduced by the header size in
     * receiveLoop.
     */
    private int                 length;
    /**
     * Holds the last accepted reply; receiveData needs a length of at most 2048 for its copy to
     * fit.
     */
    private byte[]              buffer          = new byte[2048];
    /**
     * Sample blocks shared with the decoder thread; changeBaudrate writes to it while holding its
     * monitor.
     */
    public LinkedList queue      = new LinkedList();
    public boolean ready               = true;
    public Object lock               = new Object();
    private int sampleRate;
    private SyncFindThread         decoder;
    private SendThread        sender;
    private ReceiveThread     receiver;
    private SampleEncoder     encoder;
    
    /**
     * Always 0 here, and passed to the encoder as its mode argument, where 0 is MODE_ZERO.
     */
    private int                   sampleCount = 0;
    /**
     * Samples of the last command, kept so a timeout can resend them without encoding again.
     */
    private short[]               lastSamples = null;
    private byte[]              lastCommand = null;
    
    /**
     * Builds the send and receive threads but does not start them; startDecoding starts them once
     * a decoder exists.
     */
    public DecodeManager(int sampleRate) {
    	this.errorCount = 0;
    	this.retriesLeft = 0;
    	this.state = STATE_IDLE;
    	this.command = STATE_IDLE;
    	this.pending = STATE_IDLE;
		decoder = null;
	    sender = new SendThread(this);
	    receiver = new ReceiveThread(this);
		encoder = new SampleEncoder();
		
		Logger.error(TAG, "create DM!" + this);
		this.sampleRate = sampleRate;
	}
    
    /**
     * Restarts the timeout clock that receiveLoop measures against, then queues the samples on the
     * send thread.
     */
    private void sendSamples(short[] samples)
    {
    	AudioUtils.timestamp = SystemClock.elapsedRealtime();
    	setState(STATE_IDLE);
        sender.submit(samples);
    }
    
    
    /**
     * Polls until command becomes ERROR, RECEIVED or TIMEOUT, and returns the reply length or
     * STATE_ERROR. RESET and RETRY are steps in between that move on only once the receiver thread
     * is stalled. j is the number of leading reply bytes to skip.
     */
    private int receiveLoop(byte[] outBuf, int j)
    {
        while (true)
        {
            if (command != 0)
            {
                if (command == STATE_ERROR)
                {
                    // Every exit advances sendId, so the next frame and its expected reply use a
                    // new id.
                    sendId++;
                    return STATE_ERROR;
                }
                else if (command == STATE_RECEIVED)
                {
                    // Example: with filtering on, a 10-byte reply leaves length 8 after
                    // receiveData; taking away j = 2 copies 6 bytes, starting at buffer[2].
                    length -= j;
                    System.arraycopy(buffer, j, outBuf, 0, length);
                    sendId++;
                    return length;
                }
                else if (command == STATE_TIMEOUT)
                {
                    // Drops the samples still queued in the decoder before reporting failure;
                    // decoder must already be set, which startDecoding ensures.
                    decoder.sampleQueue.clear();
                    if (isSenderWaiting())
                    {
                        decoder.setDecodeState(DecodeManager.STATE_TIMEOUT);
                        Logger.error(TAG, "Transcommand TimeOut!\r\n*************************************");

                    }
                    sendId++;
                    return STATE_ERROR;
                }
                else if (command == STATE_RESET)
                {
                    // RESET turns into TIMEOUT, which ends the loop on a later pass, only after
                    // the receiver is parked in its timeout wait.
                    if (isReceiverStalled())
                    {
                        setCommand(STATE_TIMEOUT);
                    }
                }
                else if (command == STATE_RETRY)
                {
                    // RETRY falls back to 0 once the receiver stalls, which turns the timeout
                    // check below back on for the resent samples.
                    if (isReceiverStalled())
                    {
                        setCommand(STATE_IDLE);
                    }
                }
            }
            else
            {
                // Every send resets AudioUtils.timestamp, so this measures the time since the last
                // samples went out.
                if (SystemClock.elapsedRealtime() - AudioUtils.timestamp > Constants.writeTimeout)
                {
                	setState(STATE_TIMEOUT);
                    
                }

                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                	ThrowableExtension.printStackTrace(e);
                }
            }
            
            if (state == STATE_TIMEOUT)
            {
                // Resends happen only with filtering on. Since retriesLeft starts at 5, resetAudio
                // restarts audio on the third resend, when the count reads 3.
                if (Constants.filterEnabled && retriesLeft > 0)
                {
                    resetAudio();
                    Logger.error(TAG, "通信超时   剩余重发次数:" + retriesLeft);
                    retriesLeft--;
                    sendSamples(lastSamples);
                    setCommand(STATE_RETRY);
                }
                else
                {
                    // With no resend left, RESET lets the loop end through TIMEOUT once the
                    // receiver stalls, and IDLE keeps this branch from firing again.
                    setCommand(STATE_RESET);
                    setState(STATE_IDLE);
                    Logger.error(TAG, "通讯超时");
                }
            }
            else if (state == STATE_SENDING)
            {
                // retrySend sets SENDING; once the receiver stalls, one tone frame goes out in
                // place of a full resend.
                if (isReceiverStalled())
                {
                	setState(STATE_IDLE);
                    sendSilence();
                }
            }
        }
    }

    private boolean isDecoderTerminated()
    {
        return decoder == null || decoder.getState() == State.TERMINATED;
    }

    /**
     * Tests the receive thread, not the send thread, for WAITING.
     */
    private boolean isSenderWaiting()
    {
		return receiver.getState() == State.WAITING;
    }

    private boolean isReceiverStalled()
    {
        // True only when the receiver is parked in WAITING and also reports its own wait state as
        // STATE_TIMEOUT.
        return receiver.getWaitState() == STATE_TIMEOUT && receiver.getState() == State.WAITING;
    }

    /**
     * Called from receiveData on a bad CRC or id. With retries left it sets SENDING for
     * receiveLoop to act on; with none left it sets RESET, so the pending sendCommand returns
     * STATE_ERROR.
     */
    private void retrySend()
    {
        resetAudio();
        if (retriesLeft > 0)
        {
            Logger.error(TAG, " 剩余重发次数:" + retriesLeft);
            retriesLeft--;
            setState(STATE_SENDING);
        }
        else
        {
        	setCommand(STATE_RESET);
        	setState(STATE_IDLE);
            Logger.error(TAG, "通讯失败");
        }
    }
    
    /**
     * Runs only when exactly 3 retries remain, so audio restarts at most once per command. Holding
     * AudioUtils.recordLock makes code synchronized on that lock wait during the release and
     * restart.
     */
    private void resetAudio()
    {
        if (retriesLeft == 3)
        {
            synchronized (AudioUtils.recordLock)
            {
            	Logger.error(TAG, "重启音频.....");
                try
                {
                    AudioUtils.releaseAudio();
                    Logger.error(TAG, "卸载完毕.....");
                    Thread.sleep(10);
                    Logger.error(TAG, "准备启动.....");
                    AudioUtils.startAudio();
                    Logger.error(TAG, "启动完毕.....");
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    public int getState()
    {
        return state;
    }

    /**
     * Returns the code from AudioUtils.prepare, or -4 if interrupted while waiting. It returns
     * STATE_ERROR when DecodeFactory has no decoder for the pair, and in that case no thread is
     * started.
     */
    public int startDecoding(int freq, int sampleRate)
    {
        int rcode = AudioUtils.prepare(sampleRate);

        decoder = DecodeFactory.create(sampleRate, freq, queue, this);
        if (decoder == null)
        {
            Logger.error(TAG, "不支持当前波特率和采样率组合!");
            return STATE_ERROR;
        }

        sender.start();
        sender.refreshTrack();

        receiver.start();

        decoder.start();

        // Gives the threads up to three 10 ms waits to reach the expected states; a wait is
        // skipped if its state is already reached, and the states are not checked afterwards.
        synchronized (this)
        {
            try
            {
                if (sender.getState() != State.TIMED_WAITING)
                    wait(10);
                if (receiver.getState() != State.BLOCKED)
                    wait(10);
                if (receiver.getState() != State.BLOCKED)
                    wait(10);
            }
            catch (InterruptedException e)
            {
                rcode = -4;
                ThrowableExtension.printStackTrace(e);
            }
        }

        return rcode;
    }
    /**
     * 接收数据
     * @param outBuf   数据
     * @param length   数据长度
     * @return 0
     */
    public synchronized int receiveData(byte[] outBuf, int length)
    {
        // The outcome is reported through state, with an accepted frame left in buffer and length;
        // a null buffer or a non-positive length sets STATE_ERROR.
        if (outBuf == null || length <= 0)
        {
            Logger.debug(TAG, "outBuf is null");
            setState(STATE_ERROR);
            return 0;
        }
        else
        {
            StringBuffer sb = new StringBuffer();
            sb.append(outBuf);
            Logger.debug(TAG, "接收到数据: length = " + length + ",data = " + FrameUtils.toHex(outBuf, length));
            
            // The CRC is checked over the whole length as received; a failure uses up a retry
            // through retrySend instead of finishing the exchange.
            if (!FrameUtils.verifyCrc(outBuf, length))
            {
            	Logger.debug(TAG, "crc check false");
                retrySend();
                return 0;
            }

            // The id is checked only with filtering on, because only then does sendCommand put
            // sendId into the frame.
            if (Constants.filterEnabled && !FrameUtils.matchesCommand(sendId, outBuf))
            {
            	Logger.debug(TAG, "sendId check false");
                retrySend();
                return 0;
            }
            
            setState(STATE_RECEIVED);
            System.arraycopy(outBuf, 0, buffer, 0, length);
            // Drops the two trailing bytes from the stored length; receiveLoop removes the leading
            // ones.
            this.length = length - 2;
            
        }
        return 0;
    }
    /**
     * 发送指令
     * @param inBuf    指令数据
     * @param inSize   指令长度
     * @param outBuf   应答数据
     * @param mode     编码模式
     * @param maxDelay 未使用
     * @return 应答长度或错误码
     */
    public int sendCommand(byte[] inBuf, int inSize, byte[] outBuf, int mode, int maxDelay)
    {
        // Resets command, state and the retry budget before any audio goes out, so flags left from
        // the last exchange cannot end this one.
        byte[] payloadBuf = null;
        int payloadSize = 0;

        errorCount = 0;

        setCommand(0);
        setState(STATE_IDLE);
        retriesLeft = MAX_RETRIES;

        if (Constants.filterEnabled)
        {
            payloadBuf = FrameUtils.buildFrame(inBuf, inSize, sendId);
            // Makes receiveLoop skip the first two reply bytes when it copies the reply.
            payloadSize = 2;        
        }
        else
        {
            payloadBuf = new byte[inSize];
            System.arraycopy(inBuf, 0, payloadBuf, 0, inSize);
        }
        
        byte[] cmdBuf = FrameUtils.appendCrc(payloadBuf, payloadBuf.length);

        Logger.debug(TAG, "sendCommand:" + FrameUtils.toHex(cmdBuf, cmdBuf.length));

        // Kept for resends after a timeout and for prepareSamples.
        lastCommand = cmdBuf;
        lastSamples = encoder.encodeBytes(cmdBuf, sampleRate, mode);
        
        Logger.debug(TAG," transcommand : resetTime");
        // Starts the timeout clock just before the samples go to the send thread.
        AudioUtils.timestamp = SystemClock.elapsedRealtime();
        FileUtilsReflector.createFileUtils(inSize, mode);
        sender.submit(lastSamples);
        return receiveLoop(outBuf, payloadSize);
    }

    public void setCommand(int cmd)
    {
        this.command = cmd;
    }
    public synchronized int getCommand()
    {
    	return this.command;
    }
    /**
     * Swaps in a decoder for freq and sampleRate. Each 100 ms pass adds a 300-sample block of
     * zeros to the queue and notifies it, so a waiting decoder wakes. This repeats until the old
     * decoder is null or TERMINATED, or until 3000 ms pass. ready stays false in the meantime and
     * is set back to true only on the path where the old decoder ended, even if no new decoder can
     * be made.
     */
    public boolean changeBaudrate(int freq, int sampleRate)
    {
    	ready = false;
        long timestamp = SystemClock.elapsedRealtime();
        short[] emptyByte = new short[300];
        String msg = "";

        while (true)
        {
            synchronized (queue)
            {
                queue.add(emptyByte);
                queue.notify();
            }

            if (isDecoderTerminated())
            {
                ready = true;
                SyncFindThread newDecoder = DecodeFactory.create(sampleRate, freq, queue, this);
                if (newDecoder != null)
                {
                    decoder = newDecoder;
                    decoder.start();
                    return true;
                }
                msg = "不支持当前波特率和采样率组合!";
                break;
            }

            if (SystemClock.elapsedRealtime() - timestamp > 3000)
            {
                msg = "waiting to long to changeBaudrate!";
                break;
            }

            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
            	ThrowableExtension.printStackTrace(e);
            }
        }
        
        Logger.debug(TAG, msg);
        return false;
    }
    /**
     * Acts only when AudioUtils.prepare returns 1: it refreshes the output track and the recorder,
     * stores the rate, pauses 100 ms and then replaces the decoder. It returns prepare's code
     * whatever changeBaudrate does.
     */
    public int switchSampleRate(int freq, int sampleRate)
    {
        int rcode = AudioUtils.prepare(sampleRate);
        String msg = "切换采样率失败!";

        if (rcode == 1)
        {
            if (sender != null)
            {
                sender.refreshTrack();
            }
            if (receiver != null && receiver.getRecorder() != null)
            {
                receiver.getRecorder().refresh();
            }
            this.sampleRate = sampleRate;

            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
            	ThrowableExtension.printStackTrace(e);
            }

            if (changeBaudrate(freq, sampleRate))
            {
                msg = "切换采样率成功!";
            }
        }

        Logger.debug(TAG, msg);
        return rcode;
    }
    
    /**
     * Sends a short tone frame rather than zeros: a preamble, a header, one 1 bit and an end
     * marker, built with sampleCount as the mode. It also restarts the timeout clock.
     */
    public void sendSilence()
    {
        if (encoder != null)
        {
            short[] tones = encoder.generateOneTone(sampleCount , sampleRate);
            AudioUtils.timestamp = SystemClock.elapsedRealtime();
            sender.submit(tones);
        }
    }

    /**
     * Encodes and sends lastCommand again only when lastSamples is null but a command was
     * recorded; sampleCount serves as the mode.
     */
    public void prepareSamples()
    {
        if (lastSamples == null && encoder != null && lastCommand != null)
        {
        	lastSamples = encoder.encodeBytes(lastCommand, sampleRate, sampleCount);
            sendSamples(lastSamples);
        }
    }
    
    
    
    public void setState(int state)
    {
        this.state = state;
    }
}
