/*
 * Turns a buffer of audio samples into frame bytes. call() first reduces sampleBuf to -1/0/1. It
 * then runs a state machine: detectSync finds a marker, and findNextPeek and advance walk the runs
 * of alternating sign. checkSegment turns each run's length into one to three ±1 symbols. Each
 * symbol goes through appendWindow into a six-slot buffer, where parseSymbols reads sync, data-bit
 * and stop patterns and packs the bits into frameBuffer with pushBit. A stop pattern hands the
 * bytes to the DecodeManager and sets result, which ends the call loop; a broken pattern goes
 * through reportError and restarts the sync search.
 */
package com.cylalix.audio.driver.core.D.decode;

import android.util.Log;

import com.cylalix.audio.driver.core.D.device.AudioUtils;
import com.cylalix.audio.driver.core.D.util.BufferUtil;
import com.cylalix.audio.driver.core.D.util.Clock;
import com.cylalix.audio.driver.core.D.util.Config;
import com.cylalix.audio.driver.core.D.util.DecodeHooks;
import com.cylalix.audio.driver.core.D.util.Log2;
import com.cylalix.audio.driver.core.D.util.PeekState;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

/**
 * 可控的解码回调
 *
 */
public class DecodeCallable implements Observer,Callable {
	
	/**
	 * advance returns NONE on every path; findNextPeek returns NOT_FOUND when it cannot close a
	 * run.
	 */
	public static final int NONE = 0;

	public static final int NOT_FOUND = -1;

	public static final int FOUND = 1;

	/**
	 * 解码结果: 需要更多数据 / 成功 / 失败
	 */
	public static int MOREDATA;
	/**
	 * MOREDATA has no initializer, so it is 0; call keeps looping while result is 0 and stops once
	 * SUCCESS (1) or FAILED (2) is set.
	 */
	public static int SUCCESS = 1;
	public static int FAILED = 2;
	
	/**
	 * 帧缓冲区
	 */
	 private static final int FRAME_BUFFER_SIZE = 2048;
	  /**
	   * Replaced as a whole by update with the list the observed source passes; the decoding
	   * methods here read sampleBuf, not this list.
	   */
	  public LinkedList samples = new LinkedList();
	  /**
	   * 默认窗口大小
	   */
	  protected int windowSpan = 3;
	  /**
	   * 最后一个结果
	   */
	  private int lastResult = -1;
	  /**
	   * 采样缓冲区
	   */
	  protected short[] sampleBuf = new short[8192];
	  /**
	   * 解码游标
	   */
	  protected int decodeIndex = 0;
	  /**
	   * 采样缓冲区大小
	   */
	  protected int bufferIndex = 0;
	  /**
	   * 状态标识
	   */
	  protected int mState = STATE_SEARCH;
	  /**
	   * 状态机
	   */
	  protected static final int STATE_SEARCH = 0;
	  protected static final int STATE_ADVANCE = 1;
	  protected static final int STATE_RESET = -1;
	  /**
	   * TAG
	   */
	  private String TAG = "DecodeCallable";
	  /**
	   * 当前窗口标识
	   */
	  protected PeekState curPeek = new PeekState();
	  /**
	   * 下一窗口标识
	   */
	  protected PeekState nextPeek = new PeekState();
	  
	  /**
	   * 结果
	   */
	 private int result = MOREDATA;
	 private static final int LARGE_BUFFER_SIZE = 4096;
	 private int retry = 0;
	protected DecodeManager dataReceiver;

	  /**
	   * Zeroes the receiver's shiftedSamples, because log lines report shiftedSamples plus
	   * decodeIndex as the absolute sample position.
	   */
	  public DecodeCallable(DecodeManager dataReceiver) {
	    this.dataReceiver = dataReceiver;
	    this.dataReceiver.shiftedSamples = 0;
	  }


		/**
		 * Maps every sample in place to 1, -1 or 0. A value whose magnitude exceeds
		 * Config.minAvailableAmplitude keeps only its sign, and the rest become 0; with a
		 * threshold of 100, 250 becomes 1, -300 becomes -1 and 50 becomes 0.
		 */
		public static void quantize(short[] buf) {
			for (int i=0;i<buf.length;i++) {
				try {
					buf[i] = (short) (Math.abs(buf[i]) > Config.minAvailableAmplitude
					? (buf[i] > 0
							? 1
									: -1)
									: 0);
				} catch (Exception e) {
					System.err.println("mCurrentIndex->"+i);
				}
			}
		}

		/**
		 * 比特流状态标识
		 */
		protected static final int KIND_NONE = 0;
		/**
		 * Parser phases: KIND_NONE looks for a sync pattern, KIND_ONE reads data-bit pairs, and
		 * KIND_TWO expects a sync or stop pattern after every four complete bytes.
		 */
		protected static final int KIND_ONE = 1;
		protected static final int KIND_TWO = 2;

		  /**
		   * 打印缓冲区
		   * @param SAMPLE_BUFFER
		   */
		private void dumpBuffer(short[] SAMPLE_BUFFER) {
			Log2.debug(TAG,"*********buf************");
			if(SAMPLE_BUFFER.length==0) {Log2.debug(TAG,"*********buf is empty*********");}
			for(int i = 0;i<SAMPLE_BUFFER.length;i++) {
				System.out.print(SAMPLE_BUFFER[i]);
			}
			Log2.debug(TAG,"*********end************");
			Log2.debug(TAG,"");
		}
	  
	  

	  /**
	   * 比特流输出缓冲区
	   */
	  protected byte[] frameBuffer = new byte[FRAME_BUFFER_SIZE];

	  /**
	   * 比特流写入缓冲区尾部游标
	   */
	  protected int bitCursor = 0;
	  
	  /**
	   * 比特流临时缓冲区尾部游标
	   */
	  protected int bufferIndex2 = 0;

	  private static final int BITS_PER_BYTE = 8;
	  
	  /**
	   * 缓冲区
	   */
	  private int[] buff = new int[8];
	  
	  /**
	   * 比特流写入方法
	   * @param b
	   */
	  private void pushBit(int b) {
		  //每次才缓冲区写入一个bit流
		  buff[bufferIndex2++]  = b;
		  // 当缓冲区写满8bit的时候,转换成Int值(0~255)  (表示一个有效字节)
		  if(bufferIndex2>=8) {
			  // Bits arrive least significant first: buff[7] ends up as the top bit and buff[0] as
			  // the lowest, so pushing 1,0,0,0,0,0,0,0 gives 0x01.
			  int value = 0;
			  for(int i =0;i<8;i++) {
				  //左移符号‘<<’的意义是向高位移动 ,如；1110<<1=11100
				  value = (value << 1) | buff[7-i];
			  }
			  // 数字转字符,并清空临时缓冲区
			  frameBuffer[bitCursor++] = (byte) value;
			  bufferIndex2 = 0;
		  } 
		  // 每写满4个字节后,等待下一个同步帧/停止帧
		  if(bitCursor != 0 && bitCursor % 4 == 0 && bufferIndex2 == 0) {
			  // The parser switches to KIND_TWO only right after a byte completes and the byte
			  // count is a multiple of four (4, 8, 12...), so the next four symbols must form a
			  // sync or stop pattern.
			  stream_phase = KIND_TWO;
		  }
	  }
	  
	  /**
	   * 指令流符号缓冲区大小
	   */
	  private static final int SYMBOL_SLOTS = 6;
	  /**
	   * 指令流符号消息缓冲区
	   */
	  private int[] symbolBuffer = new int[SYMBOL_SLOTS];
	  
	  /**
	   * 指令流缓冲区指针
	   */
	  protected int bufferIndex3 = 0;
	  
	  /**
	   * 起始指令流游标指针
	   */
	  protected int symbolStart = 0;
	  
	  /**
	   * 当前比特流状态
	   */
	  protected int stream_phase = KIND_NONE;
	  

		/**
		 * 最后一段数据结束
		 */
	  protected int lastETUEndWith = NONE;


		/**
		 * 压缩指令流
		 */
		private void compactSymbols() {
			  // Parse the frames before compacting.
			  parseSymbols();
			  
				// Copy the remaining stream buffer to the front
				int j=0;
				// parseSymbols has moved symbolStart past the symbols it consumed; the rest move
				// to slot 0 to free slots for the next appendWindow. For example, start 4 with 5
				// stored leaves one symbol at slot 0.
				for(int i =symbolStart;i<bufferIndex3;i++) {
					symbolBuffer[j++] = symbolBuffer[i];
				}
				bufferIndex3 -= symbolStart;
				symbolStart = 0;
				}
		
		/**
		 * 比特流解析
		 */
		private void parseSymbols() {
			// Consumes symbols from symbolStart according to stream_phase. An early return leaves
			// them for the next call, while a break out of the switch reports the collected error
			// and resets the frame.
			String error = null;
			switch(stream_phase) {
			case KIND_NONE:
				// 如果指令流缓冲区游标小于入组指令流下标+4,等待下一个指令
				if ((bufferIndex3 < symbolStart + 4)) {
					return;
				}
				// A sync pattern is four symbols a, a, b, -b with a and b non-zero and a != b, for
				// example 1, 1, -1, 1; its last symbol becomes lastETUEndWith.
				int k=symbolStart;
				/**
				 * 查找同步帧: 1和2相等且不为零, 3和4相反, 2和3不相等
				 */
			    for (; k <= bufferIndex3 - 4 ; k++) {
			    	// 同步帧判断
			    	if ((symbolBuffer[k] != 0)&&(symbolBuffer[k]==symbolBuffer[k+1]&&symbolBuffer[k+2]!=0&&symbolBuffer[k+2]+symbolBuffer[k+3]==0)) {

                      // 同步判断
			    		if ((symbolBuffer[k+1]!=symbolBuffer[k+2])) {
			    			symbolStart = k+4;
			    			lastETUEndWith = symbolBuffer[k+3];
			    			Log2.debug("tag","发现同步帧 dm.decodeIndex:"+(dataReceiver.shiftedSamples+decodeIndex)+" current->"+decodeIndex);
			    			stream_phase = KIND_ONE;
			    			break;
			    		}
			    	}
				}
			    // Without a sync, the scan leaves k at bufferIndex3-3 and drops zero symbols from
			    // there on. At most three symbols are kept, for a pattern that may continue into
			    // the next symbols.
			    if(stream_phase == KIND_NONE) {
					// Discard any insignificant symbols.
					for (; k < bufferIndex3; k++) {
						if (symbolBuffer[k] != 0) {
							symbolStart = k;
							return;
						}
					}
					symbolStart = k;
			    }
			    return;
			case KIND_ONE:
				// Data bits compare against the previous boundary symbol; a zero lastETUEndWith
				// means no sync has set it.
				if(lastETUEndWith==0) {
					error = "lastETUEndWith == NONE";
					break;
				}
			    if ((bufferIndex3 - symbolStart < 2)) {
					return;
				}
				// A pair a, -a is one bit: 1 when a equals the previous boundary, else 0, and -a
				// becomes the new boundary. With boundary 1, the pairs (1,-1) then (1,-1) give
				// bits 1 and then 0.
				if(symbolBuffer[symbolStart]!=0&&symbolBuffer[symbolStart+1]+symbolBuffer[symbolStart]==0) {
					if(symbolBuffer[symbolStart]==lastETUEndWith) {
						pushBit(1);
					}else {
						pushBit(0);
					}
					lastETUEndWith = symbolBuffer[symbolStart+1];
					symbolStart += 2;
					return;
				}else if(symbolBuffer[symbolStart]!=0) {
					if ((bufferIndex3 < symbolStart + 4)) {
						return;
					}
					// A stop pattern is a, a, a, -a with a non-zero; it finishes the frame and
					// returns to sync search.
					if(symbolBuffer[symbolStart+2]!=0&&symbolBuffer[symbolStart+2]+symbolBuffer[symbolStart+3]==0) {
						// 停止帧
						if(symbolBuffer[symbolStart+2]==symbolBuffer[symbolStart+1]) {
							onPushDataFinish();
							Log2.debug("tag","发现停止帧 dm.decodeIndex:"+(dataReceiver.shiftedSamples+decodeIndex)+" current->"+decodeIndex);
							symbolStart += 4;
							stream_phase=KIND_NONE;
							return;
						}else {
							error="等待停止帧出错 2和3不相等";
						}
					}else {
						error="等待停止帧出错 3和4不相反";
					}
				}else {
					error="buff none";
				}
				break;
			case KIND_TWO:
			    if ((bufferIndex3 - symbolStart < 4)) {
					return;
				}
			    // 等待下一个同步帧
			    if(symbolBuffer[symbolStart]!=0&&(symbolBuffer[symbolStart]+lastETUEndWith)==0&&symbolBuffer[symbolStart+1]==symbolBuffer[symbolStart]&&symbolBuffer[symbolStart+2]!=0&&(symbolBuffer[symbolStart+2]+symbolBuffer[symbolStart+3])==0) {
			    	// After four bytes, the next four symbols must be b, b, c, -c with b opposite
			    	// the last boundary. If c equals b the frame stops; otherwise a new sync
			    	// continues the data bits.
			    	if((symbolBuffer[symbolStart+1])==(symbolBuffer[symbolStart+2])) {
						Log2.debug("tag","发现停止帧 dm.decodeIndex:"+(dataReceiver.shiftedSamples+decodeIndex)+" current->"+decodeIndex);
			    		onPushDataFinish();
			    	}else {
		    			stream_phase=KIND_ONE;
						Log2.debug("tag","发现同步帧 dm.decodeIndex:"+(dataReceiver.shiftedSamples+decodeIndex)+" current->"+decodeIndex);
			    	}
			    	// Runs for both outcomes, so lastETUEndWith takes the fourth symbol even after
			    	// onPushDataFinish cleared it.
			    	lastETUEndWith = symbolBuffer[symbolStart+3];
					symbolStart += 4;
					return;
				}else {
					Log2.debug("tag","等待下一个同步帧出错 dm.decodeIndex:"+(dataReceiver.shiftedSamples+decodeIndex));
					error = "等待同步帧/停止帧 出错 12相等 34相反 不成立 , "+String.valueOf(lastETUEndWith)+" "+String.valueOf(symbolBuffer[symbolStart+0])+" "+String.valueOf(symbolBuffer[symbolStart+1])+" "+String.valueOf(symbolBuffer[symbolStart+2])+" "+String.valueOf(symbolBuffer[symbolStart+3]);
				}
				break;
			default:
				return;
			}
			
			// Return with failure
			reportError(error!=null?error:"");
		}
		
		
		/**
		 * 帧信号结束时，调用此方法
		 */
		private void onPushDataFinish() {
			// Called when a stop pattern is parsed; it ends the frame and sets result, which ends
			// the loop in call.
			Log.d(TAG,"onPushDataFinish");
			//若是缓冲区无数据,则表示为空帧
			if(bitCursor == 0) {
				//去最后一个数据解析
				if(bufferIndex2 == 1&&buff[0]!=0) {
					int lastBit = buff[0];
				}
				// No complete byte was collected, so the frame counts as failed and the search
				// restarts.
				setState(STATE_SEARCH);
				result = FAILED;
			}else {
				Log2.debug("tag","decodeCallable onPushDataFinish->>>buff:"+BufferUtil.toHex(frameBuffer,bitCursor));
				// STATE_RESET makes the next state-machine step zero the buffer indices. result is
				// SUCCESS only if the receiver returns a positive count for the bitCursor bytes.
				setState(STATE_RESET);
				if(dataReceiver.receiveResponse(frameBuffer,bitCursor)>0) {
					result = SUCCESS;
				}else {
					result = FAILED;
				}
				
			}
			// Clears the bit packing and the parser phase so the next frame starts from a sync
			// search.
			bitCursor   = 0;
			bufferIndex2 = 0;
			lastETUEndWith = NONE;
			stream_phase = KIND_NONE;
		}
		

		/**
		 * 检测错误信号,并调用此方法
		 * @param msg
		 */
		protected void reportError(String msg) {
			// Logs the message, the Clock report, the position and the collected bytes with their
			// CRC check, then drops the partial frame without handing it to the receiver.
			Log2.error(TAG,msg);
			Log2.error(TAG,Clock.report());
			Log2.debug("tag","onPushDataError->>>>>"+(dataReceiver.shiftedSamples+decodeIndex)+"--------->");
			Log2.debug("tag","has receive "+bitCursor +" byte, "+bufferIndex2+" bit");
			Log2.debug("tag","buff "+BufferUtil.toHex(frameBuffer,bitCursor));
			Log2.debug("tag","CRC "+BufferUtil.checkCrc(frameBuffer, frameBuffer.length));
			Log2.debug("tag","------------------------------------------------------------->");
			// Only a partial frame of more than eight bytes ends the call with FAILED; a shorter
			// one leaves result unchanged, so call keeps searching for the next sync.
			if(bitCursor>8) {
				result = FAILED;
			}
			setState(STATE_SEARCH);
			bitCursor   = 0;
			bufferIndex2 = 0;
			lastETUEndWith = NONE;
			stream_phase = KIND_NONE;
		}
		
		/**
		 * 等待下一个帧
		 */
		private void waitForFrame() {
			Log2.debug(TAG,"等待帧");
			AudioUtils.markTime();
		}
		

	  public int getResult() {
		  return result;
	  }
	  
	  /**
	   * mState is read and written under the object lock, the same lock that call and update hold.
	   */
	  public synchronized int getState() {
		  return mState;
	  }
	  
	  protected synchronized void setState(int state) {
		  mState = state;
	  }
	  /**
	   * Stores one symbol (1, -1 or 0) and parses at once, so a frame can complete in the middle
	   * of checkSegment or detectSync.
	   */
	  protected void appendWindow(int i) {
		    symbolBuffer[bufferIndex3++] = i;
		    compactSymbols();
	  }

	  /**
	   * Turns a run length (endIndex - startIndex) into that many copies of the peek's symbol:
	   * 9-17 samples give one, 18-30 two, 31-40 three. A run under 9 or over 40 appends a 0 symbol
	   * and returns 0, which sends the caller back to sync search.
	   */
	  protected int checkSegment(PeekState peek) {
		    // Track the length of the new peek segment.
		    int segmentLength = peek.endIndex
		        - peek.startIndex;
		    if (segmentLength < 9) {
		      appendWindow(0);
		      return 0;
		    } else if (segmentLength <= 17) {
		      // One symbol
		      appendWindow(peek.positive
		          ? 1
		          : -1);
		      peek.symbols = 1;
		    } else if (segmentLength <= 30) {
		      // Two symbols
		      appendWindow(peek.positive
		          ? 1
		          : -1);
		      appendWindow(peek.positive
		          ? 1
		          : -1);
		      peek.symbols = 2;
		    } else if (segmentLength <= 40) {
		      // Three symbols
		      appendWindow(peek.positive
		          ? 1
		          : -1);
		      appendWindow(peek.positive
		          ? 1
		          : -1);
		      appendWindow(peek.positive
		          ? 1
		          : -1);
		      peek.symbols = 3;
		    } else {
		      // Bail
		      appendWindow(0);
		      peek.symbols = 0;
		    }
		    return peek.symbols;
		  }

	  /**
	   * Extends decoding by one run: it finds the run in nextPeek, turns it into symbols, then
	   * swaps the two PeekState objects so the new run becomes curPeek. Any failure returns to
	   * STATE_SEARCH.
	   */
	  protected int advance() {
		    DecodeHooks.begin();

		    if (nextPeek == null) {
		      setState(STATE_SEARCH);
		      return NONE;
		    }

		    // Search for the next peek.
		    int found = findNextPeek();//nextPeek中存放当前的一个窗口的数据
		    
		    if (found == NOT_FOUND) {
		      Log2.debug("DecodeCallable","nextPeekIndex is -1!");
		      setState(STATE_SEARCH);
		      return NONE;
		    }

		    // 解码peek信号
		    if (checkSegment(nextPeek) == NONE) {
		      setState(STATE_SEARCH);
		      return NONE;
		    }

		    // Found success.
		    nextPeek.usable = true;//表示可以解码
		    // After the swap, nextPeek holds the previous run, so decodeIndex is set to the
		    // previous run's endIndex, not the new one's.
		    PeekState tmp = curPeek;
		    curPeek = nextPeek;//获取当前的peek
		    nextPeek = tmp;

		    // 更新解码游标
		    decodeIndex = nextPeek.endIndex;

		    DecodeHooks.end();

		    return NONE;
		  }

		/**
		 * Detect a synchronization header.
		 * @return true false
		 */
		protected boolean detectSync() {

			// Searches (windowSpan+3)*3 samples from decodeIndex, for example 18 for windowSpan 3,
			// and stops five samples before bufferIndex so that start+5 stays in range.
			int start = this.decodeIndex;
			int end = this.decodeIndex + (windowSpan + 3) * 3;
			boolean found;
			while (true) {
				found = true;
				//已经到达搜索窗口或缓冲区尾部
				if (start >= end || start >= bufferIndex - 5) {
					found = false;
					break;
				}

				short hb0 = sampleBuf[start];
				short hb1 = sampleBuf[start + 1];
				short hb2 = sampleBuf[start + 3];
				short hb3 = sampleBuf[start + 4];
				short hb4 = sampleBuf[start + 5];

				// Sync marker: samples start and start+1 are both 1 (or both -1) and start+5 has
				// the opposite sign. The peek then spans start+3..start+5 with positive set when
				// start+5 is 1, and the symbols 1, -1 (or -1, 1) are queued.
				if(hb0 == 1 
						&& hb1 == 1
						&& hb4 == -1) {

					// Setup the peek for the positive sync pattern.
					curPeek.peakIndex = start + 4;
					curPeek.peakValue = hb3;
					curPeek.startIndex = start + 3;
					curPeek.endIndex = start + 5;
					curPeek.symbols = 1;
					curPeek.usable = true;//开启解码模式
					curPeek.positive = false;
					// 标志值
					appendWindow(1);
					appendWindow(-1);
				} else if(hb0 == -1 
						&& hb1 == -1
						&& hb4 == 1) {

					// Setup the peek for the negative sync pattern.
					curPeek.peakIndex = start + 4;
					curPeek.peakValue = hb3;
					curPeek.startIndex = start + 3;
					curPeek.endIndex = start + 5;
					curPeek.symbols = 1;
					curPeek.usable = true;
					curPeek.positive = true;

					// 标志值
					appendWindow(-1);
					appendWindow(1);
				} else {
					start++;
					continue;
				}
				// Decoding continues right after the marker.
				this.decodeIndex = start + 5;
				break;
			}
			// Return false if no header was found.
			if(!found) {
				// With no marker, a 0 symbol is queued and decodeIndex moves on by windowSpan
				// samples, so the next search starts further along.
				appendWindow(0);
				this.decodeIndex += windowSpan;
			}
			return found;
		}
		
		/**
		 * 获取下一个peek信号位置
		 * @return
		 */
		protected int findNextPeek() {
		    // Returns NOT_FOUND when there is no usable current peek; detectSync or a previous
		    // advance sets one.
		    if(curPeek == null) {
		    	return NOT_FOUND;
		    }

		    // Check if the current peek is usable
		    if(!curPeek.usable) {
		      return NOT_FOUND;
		    }

		    // Range check the search.
		    int start = curPeek.endIndex;
		    int searchEndIndex = curPeek.endIndex;
		    // searchStartIndex is the exclusive end of the scan: (windowSpan+3)*3 samples past
		    // curPeek.endIndex, capped at the buffer length.
		    int searchStartIndex = curPeek.endIndex
		        + (windowSpan + 3) * 3;
		    if ( searchStartIndex > sampleBuf.length) {
		      searchStartIndex = sampleBuf.length;
		    }

		    int end = curPeek.endIndex + 1;
		    int trueIndex = curPeek.endIndex;
		    boolean set = true;
		    int lastPeek = 0;

		    // The run starts at the first ±1 whose sign matches curPeek.positive and ends one
		    // sample before the first ±1 of the other sign. Zeros inside the run are part of it.
		    for (; end < searchStartIndex
		        && (end < sampleBuf.length); end++) {

		      final short curValue = sampleBuf[end];
		      final int curQuan = Math.abs(curValue);
		      if (curQuan == 1) {
		        if(set
		            && (curValue > 0) == (curPeek.positive)) {
		          // Found the start of the segment.
		          set = false;
		          trueIndex = end;
		          lastPeek = (curValue > 0) ? 1 : 0;
		        } else if(!set
		            && lastPeek != ((curValue > 0) ? 1 : 0)) {
		          // Found the end of the segment.
		          searchEndIndex = end-1;
		          break;
		        }
		      }
		    }

		    // Reaching the limit without an opposite-sign sample means there is no closed run,
		    // even if a start was found.
		    if (end >= searchStartIndex) {
		      return NOT_FOUND;
		    }

		   
		    nextPeek.startIndex = trueIndex;
		    nextPeek.endIndex = searchEndIndex;
		    nextPeek.peakIndex = start;
		    nextPeek.peakValue = sampleBuf[start];
		    // nextPeek.positive is the opposite of curPeek's, so successive runs alternate between
		    // the two signs.
		    nextPeek.positive = !(curPeek.positive);
		    return start;
		  }
	  
	@Override
	public synchronized Object call() {
		// Each call quantizes the whole 8192-sample buffer and counts all of it as new data by
		// adding its length to bufferIndex.
		quantize(sampleBuf);
		int bytesWritten = sampleBuf.length;
		bufferIndex += bytesWritten;
		Log2.debug(TAG,"DecodeCallable calling :"+result +" "+bufferIndex);
		while(result == MOREDATA) {
		// Once decodeIndex has caught up with bufferIndex, result becomes FAILED; the state step
		// below still runs once before the loop ends.
		if(!(bufferIndex - decodeIndex>0)) {
			Log2.debug(TAG,"DecodeCallable BUFFER EMPTY EXIT! ");
			result = FAILED;
		}
		
			switch(mState) {
			case STATE_SEARCH:
				if(detectSync()) {
					setState(STATE_ADVANCE);
				}
				break;
			case STATE_ADVANCE:
				advance();
				break;
			// Entered after a frame was handed over; it rewinds to the start of the buffer.
			case STATE_RESET:
				Log2.debug(TAG,"解码开始,重置index");
				decodeIndex = 0;
				bufferIndex= 0;
				dataReceiver.shiftedSamples = 0;
				setState(STATE_SEARCH);
				break;
			}
		}
		return result;
	}
	
	@Override
	public synchronized void update(Observable o, Object arg) {
		// The argument must be a LinkedList, or the cast throws ClassCastException.
		this.samples = (LinkedList) arg;
		Log2.debug(TAG,"update data:"+samples.size());
	}

}
