package com.cylalix.audio.driver.core.decode2;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.reflect.FileUtilsReflector;
import com.cylalix.audio.driver.core.util2.ByteUtils;
import com.cylalix.audio.driver.core.util2.Config;
import com.cylalix.audio.driver.core.util2.Logger;

import java.lang.Thread.State;
import java.util.LinkedList;

public class DecodeManager {
	public static final int STATE_TIMEOUT = -1;
	public static final int STATE_ERROR   = -3;
	public static final int STATE_IDLE    =  0;
	public static final int STATE_READY  =  1;
	public static final int STATE_RESPONSE =  2;
	public static final int STATE_SEND    =  3;
	public static final int STATE_WAIT    =  4;
	
	public int errorCount = 0;
	public int retryCount = 0;
	public int state    = 0;
	private static final String TAG = "DecodeManager";
	private static final int DEFAULT_RETRY_COUNT = 5;
	
	public int pendingCommand = STATE_IDLE;
	private static byte sequenceId = 0;
	public int frameCounter = 0;

	private byte[] buffer = new byte[2048]; 
	
	public boolean running = true; 

	public Object lock = new Object(); 
	public LinkedList<short[]> queue = new LinkedList<short[]>();
	private int dataLength;
	private FrameDecodeThread decodeThread = null;
	private SendThread senderThread = new SendThread(this);
	private ReceiveThread receiverThread = new ReceiveThread(this);
	private WaveformGenerator waveformGenerator = new WaveformGenerator();
	private int pulseCount = 0;
	private short[] lastWave = null;
	private byte[] lastCommand = null;
	private int sampleRate;
	
	public DecodeManager(int sampleRate){
		Logger.error(TAG, "create DM!"+this);
		this.sampleRate = sampleRate;
	}
	
	
	public int initialize(int baudRate,int sampleRate){
		int code = AudioUtils.prepare(sampleRate);
		senderThread.start();
		senderThread.refreshTrack();
		receiverThread.start();
		decodeThread = DecodeFactory.createDecoder(sampleRate, baudRate, queue, this);
		if (decodeThread != null) {
			decodeThread.start();
		} else {
			Logger.debug(TAG, "不支持当前波特率和采样率组合!");
		}
		
		synchronized(this) {
			try {
				// give the worker threads a moment to reach their idle states
				if (senderThread.getState() != State.TIMED_WAITING) {
					this.wait(10);
				}
				if (receiverThread.getState() != State.BLOCKED) {
					this.wait(10);
				}
				if (receiverThread.getState() != State.BLOCKED) {
					this.wait(10);
				}
				
			} catch (InterruptedException e) {
				code = -4;
				e.printStackTrace();
			}
		}
		return code;
		
	}
	public synchronized int onReceive(byte[] inBuf,int inLen){
		if(inBuf!=null&&inLen>0){
			StringBuffer t = new StringBuffer();
			t.append(inBuf);
	
			if(inLen>inBuf.length||inLen>buffer.length||inLen<2){
				Logger.debug(TAG, "length check false: length = "+inLen);
				retryOrFail();
				return 0;
			}
			Logger.debug(TAG, "接收到数据: length = "+inLen+",data = "+ByteUtils.toHex(inBuf,inLen));
			if(!ByteUtils.verifyCrc(inBuf,inLen)){
				Logger.debug(TAG, "crc check false");
				retryOrFail();
				return 0;
			}else{
				if(Config.ENABLE_TIMING&&!ByteUtils.matchesType(sequenceId,inBuf)){
					Logger.debug(TAG, "sendId check false");
					retryOrFail();
					return 0;
				}
			}
			
			setState(DecodeManager.STATE_READY);
			System.arraycopy(inBuf, 0, buffer, 0, inLen);
			dataLength = inLen - 2;
			return 0;
		}else{
			Logger.debug(TAG, "outBuf is null");
			setState(DecodeManager.STATE_ERROR);
			return 0;
		}
		
	}

	
	public int sendCommand(
			byte[] command,int dataLen, byte[] response, int baudRate, int timeout) {
		errorCount = 0;
		setCommand(DecodeManager.STATE_IDLE);
		setState(DecodeManager.STATE_IDLE);
		retryCount = DEFAULT_RETRY_COUNT;
		byte[] cmdBuf = null;
		int resetTime = 0;
		
		if(Config.ENABLE_TIMING){
			cmdBuf = ByteUtils.packFrame(command, dataLen, sequenceId);
			resetTime = 2;
		}else{
			cmdBuf = new byte[dataLen];
			System.arraycopy(command, 0, cmdBuf, 0, dataLen);
		}

		byte[] wave = ByteUtils.appendCrc(cmdBuf, cmdBuf.length);
		Logger.debug(TAG, "sendCommand:"+ByteUtils.toHex(wave, wave.length));
		lastCommand = wave;
		lastWave = waveformGenerator.encodeFrame(wave, sampleRate, baudRate);
		Logger.debug(TAG, " transcommand : resetTime");
		AudioUtils.timestamp = SystemClock.elapsedRealtime();
		FileUtilsReflector.newInstance(dataLen, baudRate);
		senderThread.offerSamples(lastWave);
		return processLoop(response,resetTime);
	}

	
	// waits until a response, an error or a final timeout ends the exchange
	private int processLoop(byte[] response,int resetTime){
        while(true){
        	if(pendingCommand!=DecodeManager.STATE_IDLE){
        	if(pendingCommand==DecodeManager.STATE_ERROR){
        		sequenceId ++;
        		return DecodeManager.STATE_ERROR;
        	}else if(pendingCommand==DecodeManager.STATE_READY){
        		dataLength-=resetTime;
        		if(dataLength<0||response==null||dataLength>response.length){
        			sequenceId ++;
        			return DecodeManager.STATE_ERROR;
        		}
        		System.arraycopy(buffer, resetTime, response, 0, dataLength);
        		sequenceId ++;
        		return dataLength;
        	}else if(pendingCommand==DecodeManager.STATE_TIMEOUT){
        		decodeThread.queue.clear();
        		if(isReceiverWaiting()){
        			decodeThread.setState(DecodeManager.STATE_TIMEOUT);
        			Logger.error(TAG, "Transcommand TimeOut!\r\n*************************************");
        		}
        		sequenceId ++;
        		return DecodeManager.STATE_ERROR;
        	}else if(pendingCommand==DecodeManager.STATE_SEND){
        		if(isAckTimeout()){
        			setCommand(DecodeManager.STATE_TIMEOUT);
        		}
        	}else if(pendingCommand==DecodeManager.STATE_WAIT){
        		if(isAckTimeout()){
        			setCommand(DecodeManager.STATE_IDLE);
        		}
        	}
        	}else{
        		if (SystemClock.elapsedRealtime() - AudioUtils.timestamp > Config.WRITE_TIMEOUT) {
					setState(STATE_TIMEOUT);
				}
        		try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}
        	if(state == DecodeManager.STATE_TIMEOUT){
        		if (!Config.ENABLE_TIMING || retryCount <= 0) {
        			setCommand(DecodeManager.STATE_SEND);
        			setState(DecodeManager.STATE_IDLE);
        			Logger.error(TAG, "通讯超时");
        		}else{
        			resetAudioDevice();
        			Logger.error(TAG, "通信超时   剩余重发次数:"+retryCount);
        			retryCount--;
        			this.sendSamples(lastWave);
    				setCommand(DecodeManager.STATE_WAIT);
        		}
        		
        	}else if(state==DecodeManager.STATE_RESPONSE){
        		if(isAckTimeout()){
        			setState(DecodeManager.STATE_IDLE);
        			sendBuffer();
        		}
        	}
        }		
	}
	
	
	public void setCommand(int i) {
		pendingCommand = i;
	}
	
	private boolean isReceiverWaiting(){
		return receiverThread.getState()==State.WAITING;
	}
	private boolean isAckTimeout(){
		return receiverThread.getStateCode() == DecodeManager.STATE_TIMEOUT
				&& receiverThread.getState() == State.WAITING;
	}
	
	private void retryOrFail(){
		resetAudioDevice();
		if (retryCount > 0) {
			Logger.error(TAG, " 剩余重发次数:"+retryCount);
			retryCount--;
			setState(DecodeManager.STATE_RESPONSE);
		} else {
			setCommand(DecodeManager.STATE_SEND);
			setState(DecodeManager.STATE_IDLE);
			Logger.error(TAG, "通讯失败");
		}
		
	}

	private void resetAudioDevice() {
		if (retryCount == 3) {
			synchronized (AudioUtils.recordLock) {
				Logger.error(TAG, "重启音频.....");
				try {
					AudioUtils.closeAll();
					Logger.error(TAG, "卸载完毕.....");
					Thread.sleep(10);
					Logger.error(TAG, "准备启动.....");
					AudioUtils.openAll();
					Logger.error(TAG, "启动完毕.....");
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public void setState(int nextState) {
		this.state = nextState;
	}
	public int getState() {
		return state;
	}
	public synchronized int getCommand() {
		return pendingCommand;
	}
	
	private boolean isThreadStopped(){
		if(decodeThread==null){
			return true;
		}
		
		if(decodeThread.getState() == State.TERMINATED){
			return true;
		}
		
		return false;
	}
	
	public boolean changeBaudrate(int baudRate,int sampleRate){
		running = false;
		long t = SystemClock.elapsedRealtime();
		String errorMsg ="changeBaudrate";
		// dummy block that wakes the decoder so it can see running == false
		short[] fake = new short[300];
		while(true){
			synchronized(queue){
				queue.add(fake);
				queue.notify();
			}
			if(isThreadStopped()){
				running = true;
				FrameDecodeThread dt = DecodeFactory.createDecoder(sampleRate, baudRate, queue, this);
				if(dt!=null){
					decodeThread = dt;
					decodeThread.start();
					return true;
				}else{
					errorMsg = "不支持当前波特率和采样率组合!";
					break;
				}
			}else if(SystemClock.elapsedRealtime()-t>3000){
				errorMsg = "waiting to long to changeBaudrate!";
				break;
			}else{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		Logger.debug(TAG, errorMsg);
		return false;
		
	}
	public int changeSampleRate(int baudrate,int sampleRate){
		int ret = AudioUtils.prepare(sampleRate);
		String errorMsg ="切换采样率失败!";
		if(ret==1){
			if(senderThread!=null){
				senderThread.refreshTrack();
			}
			if(receiverThread!=null&&receiverThread.getAudioReader()!=null){
				receiverThread.getAudioReader().refresh();
			}
			this.sampleRate = sampleRate;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(changeBaudrate(baudrate, sampleRate)){
				errorMsg ="切换采样率成功!";
			}
		}
		Logger.debug(TAG, errorMsg);
		return ret;
	}
	
	public void sendBuffer() {
		if(waveformGenerator!=null){
			short[] data = waveformGenerator.generateSignal(pulseCount, sampleRate);
			AudioUtils.timestamp = SystemClock.elapsedRealtime();
			senderThread.offerSamples(data);	
		}
	}
	public void prepareWave(){
		if(lastWave == null && waveformGenerator!=null&&lastCommand!=null){
			lastWave = waveformGenerator.encodeFrame(lastCommand, sampleRate, pulseCount);
			sendSamples(lastWave);
		}
	}
	
	private void sendSamples(short[] samples){
		AudioUtils.timestamp = SystemClock.elapsedRealtime();
		setState(DecodeManager.STATE_IDLE);
		senderThread.offerSamples(samples);
	}
}
