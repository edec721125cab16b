/*
 * Runs a command/response exchange over audio. sendCommand frames the bytes, adding a sendId
 * header when Config.enableAgc is set and then a CRC. It encodes them with WaveformGenerator,
 * hands the samples to SendThread and blocks in runLoop. runLoop returns according to mode, while
 * state carries write timeouts, resends and the response request. onDataReceived checks a reply's
 * CRC and sendId and either stores it or spends a retry. startDecoding starts the worker threads,
 * and changeSampleRate and changeBaudrate replace the decode thread.
 */
package com.cylalix.audio.driver.core.decode4;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.IV.audio.AudioUtils;
import com.cylalix.audio.driver.core.IV.common.ByteUtils;
import com.cylalix.audio.driver.core.IV.common.Config;
import com.cylalix.audio.driver.core.IV.common.Logger;
import com.cylalix.audio.driver.core.IV.reflect.ReflectFileUtils;

import java.util.LinkedList;

/**
 * 解码管理器,负责解码各种采样率下的波形.
 */
public class DecodeManager {
	
	  private static final String LOG_TAG = "DecodeManager";

	public static final int STATE_IDLE = 0;

	  public static final int STATE_READY = 1;

	  public static final int STATE_SENDING = 2;

	  public static final int STATE_FAILED = 3;

	  public static final int STATE_RESEND = 4;

	  public static final int STATE_TIMEOUT = -1;

	  public static final int STATE_ERROR = -3;
	  /**
	   * sendCommand resets retriesLeft to this value. runLoop timeouts and retryTransmit draw from
	   * the same counter.
	   */
	  private static final int MAX_RETRIES = 5;
	  public int sendAttempts = 0;

	  public int retriesLeft = 0;

	  public int state = 0;

	  public int mode = 0;

	  public int errorCount = 0;
	  /**
	   * Holds the last accepted reply; a reply longer than 2048 bytes makes the copy in
	   * onDataReceived throw.
	   */
	  private byte[] receiveBuffer = new byte[2048];
	  private int receivedLength;
	  /**
	   * Static, so every DecodeManager shares it. runLoop increments it on each return, and as a
	   * byte it wraps from 127 to -128.
	   */
	  private static byte sendId = 0;
	  private int sampleRate;
	public boolean ready=true;
	private FrameFindThread decodeThread = null;
	private SendThread playThread;
	private ReceiveThread receiveThread;
	private WaveformGenerator waveGenerator;

	/**
	 * Starts at 0 and is not reassigned in this class, so sendResponse and prepareSamples pass
	 * TYPE_0 where a baud type is expected.
	 */
	private int frameSize = 0;
	public LinkedList sampleQueue;
	public Object lock=new Object();
	
	private short[] allData = null;

	private byte[] lastCmd = null;

	public DecodeManager(int sampleRate){
		super();
		sampleQueue=new LinkedList();
		playThread=new SendThread(this);
		receiveThread=new ReceiveThread(this);
		waveGenerator = new WaveformGenerator();
		Logger.error(LOG_TAG,"create DM!"+this);
		this.sampleRate=sampleRate;
	}

	/**
	 * Resetting lastTimestamp restarts the write-timeout clock, and state 0 clears the pending
	 * TIMEOUT before the samples are queued again.
	 */
	private void sendSamples(short[] data){
	      AudioUtils.lastTimestamp=SystemClock.elapsedRealtime();
	      setState(0);
	      playThread.replaceSamples(data);
	}
	/**
	 * Loops until mode becomes READY, ERROR or TIMEOUT; sendCommand returns whatever this returns.
	 */
	private int runLoop(byte[] outBuf,int rxOffset){
		while (true) {
		if(mode!=WaveformGenerator.TYPE_0){
			if(mode==STATE_ERROR){
				sendId += 1;
				return STATE_ERROR  ;
			}else if(mode==STATE_READY){

				// With AGC, a 10-byte reply leaves receivedLength at 8 after onDataReceived. Here
				// 6 bytes starting at receiveBuffer[2] are then copied into outBuf.
				receivedLength-=rxOffset;
				System.arraycopy(receiveBuffer, rxOffset, outBuf, 0, receivedLength);
				sendId += 1;
				return receivedLength;
			}else if(mode==STATE_TIMEOUT){
				decodeThread.sampleQueue.clear();
			    
				if(isReceiveWaiting()){
	                decodeThread.setCurrentState(-1); 
	                Logger.error(LOG_TAG,"Transcommand TimeOut!\r\n*************************************");
				}
				sendId += 1;
				
				return STATE_ERROR;
			}else if(mode==STATE_FAILED){
			    // FAILED turns into TIMEOUT once the receive thread is stalled, and the next pass
			    // returns -3.
			    if(isReceiveStalled()){
                    this.setMode(STATE_TIMEOUT);
                }
			}else if(mode==STATE_RESEND){
			    if(isReceiveStalled()){
			        this.setMode(STATE_IDLE);
                }
			    
			}
		}else{
			// This check runs only while mode is IDLE.
			if(SystemClock.elapsedRealtime() - AudioUtils.lastTimestamp > Config.writeTimeout){
				setState(STATE_TIMEOUT);
			}
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                
                e.printStackTrace();
            }
		}
		
		if(state==STATE_TIMEOUT){
			if(Config.enableAgc){
				// Starting from 5, resends happen at 5, 4, 3, 2 and 1, and the audio is restarted
				// on the pass at 3. At 0 the command fails.
				if(retriesLeft>0){
	                 restartAudioDevice();
	                 Logger.error(LOG_TAG,"通信超时   剩余重发次数:"+retriesLeft);
	                 retriesLeft-=1;
	                 
	                 sendSamples(allData);
	                 setMode(STATE_RESEND);
	                 continue;
				}else{
					setMode(STATE_FAILED);
					setState(STATE_IDLE) ;
					Logger.error(LOG_TAG,"通讯超时");
				}
			}else{
				setMode(STATE_FAILED);
				setState(STATE_IDLE); 
				Logger.error(LOG_TAG,"通讯超时");
			}
			
		}else if(state==STATE_SENDING){
		    // The response waveform plays only once reception has stalled.
		    if(isReceiveStalled()){
		        setState(STATE_IDLE);
	            sendResponse();
		    }
		}
		}//while
	}
	private boolean isDecodeThreadDone(){
        if(decodeThread==null){
            return true;
        }
        if(decodeThread.getState()==Thread.State.TERMINATED){
            return true;
        }
        return false;
    }
	 private boolean isReceiveWaiting() {
	        Thread.State curState = receiveThread.getState();
	        return curState == Thread.State.WAITING;

	    }

	    private boolean isReceiveStalled() {
	        return receiveThread.getStatus() == -1 && receiveThread.getState() == Thread.State.WAITING;
	    }
	/**
	 * Called by onDataReceived when the CRC or sendId does not match. It spends one retry and sets
	 * SENDING, or marks FAILED when no retries remain.
	 */
	private void retryTransmit(){

        restartAudioDevice();

        if(retriesLeft>0){
            Logger.error(LOG_TAG," 剩余重发次数:"+retriesLeft);
            retriesLeft-=1;
            setState(STATE_SENDING);
        }else{
            setMode(STATE_FAILED);
            setState(STATE_IDLE); 
            Logger.error(LOG_TAG,"通讯失败");
        }
    }
	
	/**
	 * Acts only when retriesLeft is 3, so the audio restarts at most once per command.
	 * AudioUtils.recordLock is held during both stop and start.
	 */
	private void restartAudioDevice(){
        if(retriesLeft == MAX_RETRIES-2){
            synchronized (AudioUtils.recordLock) {
                Logger.error(LOG_TAG,"重启音频.....");
                try {
                    AudioUtils.stop();
                    Logger.error(LOG_TAG,"卸载完毕.....");
                    Thread.sleep(10);
                    Logger.error(LOG_TAG,"准备启动.....");
                    AudioUtils.start();
                    Logger.error(LOG_TAG,"启动完毕.....");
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
	 * The local sampleRate hides the field, so this.sampleRate keeps the constructor's value. The
	 * decoder is chosen from mediaSampleRate, and an interrupt makes the method return -4.
	 */
	public int startDecoding(int baudRate, int mediaSampleRate){		
	    int sampleRate=AudioUtils.prepare(mediaSampleRate);
		playThread.start();
		playThread.refreshTrack();
		receiveThread.start();
		decodeThread = DecodeFactory.create(mediaSampleRate, baudRate, sampleQueue, this);
		if (decodeThread != null) {
			decodeThread.start();
		}

		synchronized (this) {
			// 短暂等待播放线程和接收线程就绪
			try {
				// Each wait(10) releases this monitor and lasts up to 10 ms. The method returns
				// whatever state the threads are in.
				if (playThread.getState() != Thread.State.TIMED_WAITING) {
					wait(10);
				}
				if (receiveThread.getState() != Thread.State.BLOCKED) {
					wait(10);
				}
				if (receiveThread.getState() != Thread.State.BLOCKED) {
					wait(10);
				}
			} catch (InterruptedException e) {
				sampleRate = -4;
				e.printStackTrace();
			}
		}
		return sampleRate;
	}
	public synchronized int onDataReceived(byte[] outBuf,int outLen){
		if(outBuf==null||outLen<=0){
			Logger.debug(LOG_TAG,"outBuf is null");
	        setState(DecodeManager.STATE_ERROR);		
			return 0;
		}
		StringBuffer inLogBytes=new StringBuffer();
		inLogBytes.append(outBuf);
		  Logger.debug(LOG_TAG, "接收到数据: length = " + outLen + ",data = " + ByteUtils.toHex(outBuf, outLen));
		if(!ByteUtils.verifyCrc(outBuf, outLen)){
		    Logger.debug(LOG_TAG, "crc check false");
		    retryTransmit();
            return 0;
	     }
	     
	      // With AGC, the reply must pass ByteUtils.matchesHeader for the current sendId.
	      if (Config.enableAgc && !ByteUtils.matchesHeader(sendId, outBuf)) {
	        Logger.debug(LOG_TAG, "sendId check false");
	        retryTransmit();
	        return 0;
	      }
	      
	      setState(DecodeManager.STATE_READY);
	      System.arraycopy(outBuf, 0, receiveBuffer, 0, outLen);
	      // receivedLength leaves out the last two bytes, so outLen 10 gives 8; runLoop later
	      // subtracts rxOffset from it.
	      this.receivedLength=outLen-2;
	    return 0;
	}
	public int sendCommand(byte[] cmdBuf, int len, byte[] outBuf, int waveType, int offset) {
		sendAttempts = 0;
		setMode(STATE_IDLE);
		setState(STATE_IDLE);
		retriesLeft = MAX_RETRIES;
		
		byte[] cmdBufWithSend;
		int rxOffset=0;
		// With AGC the packet gets a sendId header, and runLoop skips the first 2 bytes of the
		// reply. Otherwise the first len bytes are copied unchanged.
		if(Config.enableAgc){
			 cmdBufWithSend=ByteUtils.wrapPacket(cmdBuf, len, sendId);
			 rxOffset=2;
		}else{
			cmdBufWithSend=new byte[len];
		      System.arraycopy(cmdBuf, 0, cmdBufWithSend, 0, len);
		}
		cmdBuf=ByteUtils.appendCrc(cmdBufWithSend,cmdBufWithSend.length);
		Logger.debug(LOG_TAG, "sendCommand:" +ByteUtils.toHex(cmdBuf,cmdBuf.length));
		lastCmd = cmdBuf;
		// encode returns null unless waveType is TYPE_3, or TYPE_0 at 44100, 22050 or 11025 Hz.
		allData = waveGenerator.encode(cmdBuf,sampleRate,waveType);
		 Logger.debug(LOG_TAG," transcommand : resetTime");
		AudioUtils.lastTimestamp=SystemClock.elapsedRealtime();
		
		ReflectFileUtils.createInstance(len,waveType);
		playThread.replaceSamples(allData);

		return runLoop(outBuf,rxOffset);
	
	}

	public void setState(int state) {
		this.state=state;
	}
	public synchronized int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode=mode;
	}
	
	/**
	 * Returns false if the old thread is still alive after 3 s or the pair is unsupported. Only
	 * the timeout case leaves ready false.
	 */
	public boolean changeBaudrate(int baudRate,int sampleRate) {
        ready=false;
		long startTime=SystemClock.elapsedRealtime();
        // The same 300-sample zero buffer is queued every 100 ms, and notify wakes any thread
        // waiting on sampleQueue.
        short[] nullBuffer = new short[300];
        while(true){
			// 循环向解码缓冲区放入空样本
            synchronized (sampleQueue) {
                sampleQueue.add(nullBuffer);
                sampleQueue.notify();
            }
				

			 if (isDecodeThreadDone()) {// 解码线程已结束时创建新的解码线程
			     ready=true;
                FrameFindThread result=DecodeFactory.create(sampleRate, baudRate,sampleQueue,this);
                if(result==null){// 不支持的采样率
                    Logger.debug(LOG_TAG, "不支持当前波特率和采样率组合!");
                    return false;
                }else{
                    decodeThread =result;
                    decodeThread.start();
                    break;
                }
			}
             else if(SystemClock.elapsedRealtime()-startTime>3*1000){
                Logger.debug(LOG_TAG, "waiting to long to changeBaudrate!");
                return false;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
			 
         }
		
		return true;
	}
	/**
	 * 切换采样率时调用.
	 * 等待解码线程结束后创建新的解码线程.
	 * 
	 * @param baudRate
	 * @param sampleRate
	 * @return 音频准备结果
	 */
	  public int changeSampleRate(int baudRate, int sampleRate)
	  {
	    // Only a prepare result of 1 counts as success, and that value is returned whether or not
	    // changeBaudrate succeeds.
	    int realSampleRate = AudioUtils.prepare(sampleRate);
	    if (realSampleRate == 1)
	    {
	      if (playThread != null) {
	        playThread.refreshTrack();
	      }
	      if ((receiveThread != null) && (receiveThread.getCapture() != null)) {
	        receiveThread.getCapture().release();
	      }
	      this.sampleRate = sampleRate;
	      try
	      {
	        Thread.sleep(100L);
	      }
	      catch (InterruptedException e) {
	        e.printStackTrace();
	      }
	      if (changeBaudrate(baudRate, sampleRate))
	      {
	        Logger.debug(LOG_TAG, "切换采样率成功!");
	      }
	      else {
	        Logger.debug(LOG_TAG, "切换采样率失败!");
	      }
	    }
	    else {
	      Logger.debug(LOG_TAG, "切换采样率失败!");
	    }
	    return realSampleRate;
	  }
	public void sendResponse() {
		if(waveGenerator!=null){
			short[] data;

			// frameSize goes in as the baud type and sampleRate as the rate, so this yields
			// samples only at 44100, 22050 or 11025 Hz and null otherwise.
			data = waveGenerator.generateInverted(frameSize, sampleRate);
			AudioUtils.lastTimestamp=SystemClock.elapsedRealtime();
			playThread.replaceSamples(data);
		}
		
	}
	public void prepareSamples() {
		// sendCommand sets allData and lastCmd together, so this encodes only when that earlier
		// encode returned null, and it uses baud type frameSize.
		if(allData==null&&waveGenerator!=null&&lastCmd!=null){
			allData = waveGenerator.encode(lastCmd, sampleRate, frameSize);
			sendSamples(allData);
		}
	}
	

}
