/*
 * Runs a loop that asks an AudioSource for bufferLength samples at a time and, while the
 * DecodeManager state is 0, queues a fresh copy of each non-empty read for the decoder. Every pass
 * runs while holding AudioUtils.trackLock. If audio is not ready, or the session reports state 1
 * or 2 or command 3 or 4, the thread notifies and waits on that lock until another thread wakes
 * it. waitState is set to -1 before each wait and to 1 after the not-ready wait returns.
 * requestStop sets the volatile flag and interrupts the thread.
 */
package com.cylalix.audio.driver.core.VI.thread;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.input.AudioSource;
import com.cylalix.audio.driver.core.VI.reflect.FileUtilsReflector;
import com.cylalix.audio.driver.core.VI.util.Constants;
import com.cylalix.audio.driver.core.VI.util.Logger;
import com.cylalix.audio.driver.core.VI.util.Profiler;

/**
 * Takes the input from the audiobuffer and hands it to the decoder queue.
 */
public class ReceiveThread extends Thread {

	public static final int READ_SUCCESS = 1;
	public static final int READ_FAILURE = -1;
	public static final int READ_EMPTY = 0;
	private static final String TAG = "ReceiveThread";	
	private int readResult = READ_FAILURE;
	private AudioSource recorder = new AudioSource();
	private DecodeManager session = null;
	private boolean paused = false;
	private int bufferLength =  44;
	
	private int waitState = 0;
	/**
	 * Sized from bufferLength, which is declared and initialized first, and reused on every read.
	 */
	short[] readBuffer =  new short[bufferLength] ;  
	private volatile boolean stopped = false;
    
	public ReceiveThread(DecodeManager context) {
		
		session = context; 
		
	}
	
	public void run() {
			
			while (!stopped) {
				synchronized (AudioUtils.trackLock) {
					// BeforeWait --> write ok
					// Wait --> write data
					if (!AudioUtils.isReady()) {
						try {
							//writing-->no data
							setWaitState(-1);
							// Wait releases trackLock until another thread notifies on it; once it
							// returns, whether woken or interrupted, the read follows without
							// rechecking isReady.
							AudioUtils.trackLock.wait();
							setWaitState(1);
							//no data --> writing
						} catch (InterruptedException e) {
							e.printStackTrace();
						}						
					} 
					
					Profiler.markReceiveStart();
					synchronized (AudioUtils.recordLock) {
					}
					
					int sp =recorder.readSamples(readBuffer, 0, bufferLength);
					if(sp > 0){
						Profiler.extraCount ++;
						if (Profiler.extraCount % 2000 == 0) {
							String debug = "read buffer:"+sp;
		                    Logger.debug(TAG,debug);
						}						
					}else {
						Profiler.extraCount ++;
						if (Profiler.extraCount % 2000 == 0) {
							String debug = "read buffer:"+sp;
		                    Logger.debug(TAG,debug);
						}						
					}
					// Samples are delivered before the state checks, so a read made in the same
					// pass as a state change is still queued if state was 0 when checked.
					deliverSamples(sp);					
					// State 2 and command 4 pause and restart the loop, skipping the success and
					// timeout checks; state 1 and command 3 can both match in one pass and pause
					// twice.
					if (handleResendFrame()) {
						continue;
					}

					if (handleRetransmission()) {
						continue;
					}
					handleDecodeSuccess();
					handleTimeout();
			}
		}
	}

	private void deliverSamples(int samplesCount) {
		if (session.state == 0 && samplesCount > 0) {	 
			// Adds samples delivered, not failures; three full reads of 44 add 132.
			session.errorCount += samplesCount;

			short[] newBuffer = new short[samplesCount];
			// Copies only the filled part, since readBuffer is overwritten by the next read.
			System.arraycopy(readBuffer, 0, newBuffer, 0, samplesCount);
			if(Constants.defaultSourceType!=Constants.sourceType){
				try {
					FileUtilsReflector.appendData( newBuffer.clone());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			
			Profiler.markReceiveEnd();			

			synchronized (session.queue) {				
				session.queue.add(newBuffer);
				session.queue.notify();				
			}				

		}
	}
	
 
	private boolean handleResendFrame() {
		if (session.state == 2) { // 重发帧
			Logger.error("ReceiveThread", "处理重发帧,暂停接收线程");
			pauseReceive();
			return true;
		}
		return false;
	}

	private boolean handleRetransmission() {
		if (session.getCommand() == 4) { // 重发
			Logger.error("ReceiveThread",  "处理重发,暂停接收线程");
			pauseReceive();
			return true;
		}
		return false;
	}

	private void handleTimeout() {
		if (session.getCommand() == 3) { // 超时
			
			Logger.debug("ReceiveThread","do Timeout!");
			// Clearing readiness makes the next pass wait at the top after this pause ends.
			AudioUtils.setReady(false);
			Logger.error("ReceiveThread", "通讯超时");
			Profiler.markDecodeEnd(); 				
			Profiler.markSingleEnd();			
		    pauseReceive();		   
		}
	}

	private void handleDecodeSuccess() {
		if (session.state == 1) {// 解码成功
			Logger.debug("ReceiveThread", "decode success");
			session.setCommand(1);
			Profiler.markDecodeEnd(); 
			Profiler.markSingleEnd();
			pauseReceive();  
		}
	}
 
	/**
	 * Every caller runs inside run's trackLock block, which notify and wait require; notifying
	 * first wakes a waiting thread before wait releases the lock.
	 */
	private void pauseReceive() {
		//暂停解码
		AudioUtils.trackLock.notify();
		try {
			setWaitState(-1);
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}				
	}
 
	public AudioSource getRecorder() {
		return recorder;
	}
 
	public synchronized void setWaitState(int wait) {
		this.waitState = wait;
	}
 
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	public synchronized int getWaitState(){
		return waitState;
	}
	public void requestStop() {
		stopped = true;
		// The loop tests stopped only at the top of each pass.
		interrupt();
	}

	public boolean isStopped() {
		return stopped;
	}

	public int getReadResult() {
		return readResult;
	}

	public boolean isPaused() {
		return paused;
	}
}
