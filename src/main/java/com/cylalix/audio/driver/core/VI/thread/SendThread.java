/*
 * Plays the most recently submitted sample block through the track player and then hands trackLock
 * to the receiving thread. run idles while the session state is not 0 and waits for both a block
 * and a usable track. It writes the block to the track in chunks, then stops the track.
 * pauseAndWait marks audio ready, notifies trackLock and waits there until the receiver pauses and
 * notifies back.
 */
package com.cylalix.audio.driver.core.VI.thread;

import android.os.Process;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.audio.Player;
import com.cylalix.audio.driver.core.VI.util.Constants;
import com.cylalix.audio.driver.core.VI.util.Logger;
import com.cylalix.audio.driver.core.VI.util.Profiler;

import java.util.LinkedList;

public class SendThread extends Thread   {
	private LinkedList pendingBlocks = new LinkedList();
	private int sendState = -1;
	DecodeManager session = null;
	int loopCount = 0;
	private volatile Player track = AudioUtils.getTrackPlayer();
	private String TAG = "SendThread" ;
	
	public SendThread(DecodeManager context){
		session = context;
	}

	/**
	 * The caller must hold trackLock. Setting ready before notify lets the woken receiver get past
	 * its isReady check instead of waiting again.
	 */
	private void pauseAndWait() {
		AudioUtils.setReady(true);
		
		Profiler.markSendEnd();
		Profiler.markDecodeStart();
		AudioUtils.trackLock.notify();
		
		try {
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public int getSendState() {
		return sendState;
	}

	/**
	 * Clearing first keeps at most one block queued, so a block not yet sent is replaced. No
	 * notify is issued, which is why run waits only 2 ms at a time.
	 */
	public synchronized void submit(short[] buffer) {
		synchronized (pendingBlocks) {
			pendingBlocks.clear();
			pendingBlocks.add(buffer);
		}
	}
	

     
	public void refreshTrack(){
		track = AudioUtils.getTrackPlayer();		
		if(track == null){
			Logger.error(getName(), "track is null");
		}
	}
	
	@Override
	public void run() {
		int offset = 0;
		int writeLength = 0,byteCount=0,bufferSize = 0;
		int writeRet = 0;	
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		short[] pending = null;
		while (true) {
			loopCount ++ ;
			if(session.getState()!=0){
				try {
					sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			synchronized (pendingBlocks) {
				if(pendingBlocks.size()==0){
					try {
						pendingBlocks.wait(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Without a track, the block is left in the queue and the player is fetched again
				// on the next pass.
				if(track==null){
					track = AudioUtils.getTrackPlayer();
					continue;
				}else{
					pending = (short[]) pendingBlocks.poll();
				}
			}
			// A local copy of the volatile field keeps one player for the whole send, even if
			// refreshTrack swaps it meanwhile.
			Player track = this.track;
			if(track!=null){
				if(track.getState()==-1){
					continue;
				}
			}
			
			if(pending == null){
				continue;
			}
			
			if(track == null){
				continue;
			}
			
			
			
			synchronized (AudioUtils.trackLock) {
				Logger.debug(TAG, "send");
				Profiler.markSingleStart();
				Profiler.markSendStart(); 	
				offset =0;
				writeLength =0;
				byteCount =0;
				bufferSize = 0;
				session.pending = 0;	
				bufferSize = pending.length;
				session.setCommand(0);
				track.play(); 
				
				 
				byteCount = pending.length;
				bufferSize = pending.length;
				// Each write may accept only part of the block. For example, with 1000 samples, if
				// the first write returns 600, the next write sends the remaining 400 from offset
				// 600. A return of -2 or -3, or a play state other than 3, ends the loop early.
				while(offset < byteCount){
					if(track == null){
						break;
					}
					
		    		if(track.getPlayState()!= 3){
		    			break;
		    		}
		    		
					writeLength = bufferSize - offset;
					writeRet = track.write(pending, offset, writeLength);
		    		 
					
					Logger.debug(TAG,"writeRet:"+writeRet);
					
					if(-3 == writeRet || -2 == writeRet){
						break ;
					}
					offset += writeRet;
				
				}
				// After flushing, the thread optionally sleeps Constants.counter ms before
				// stopping the track and yielding the lock.
				track.flush();
				if(Constants.counter>0){
					try {
						sleep( Constants.counter);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}		
				track.stop();
				pauseAndWait();
			}
		}
	}
}
