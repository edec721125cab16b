/*
 * Turns queued audio chunks into frame bytes on its own thread. run() smooths each chunk,
 * quantizes it to -1, 0 or +1 and appends it to sampleBuffer. It then either scans for a sync
 * pattern (state 0) or measures the next run of like-signed samples (state 1). Each run length
 * becomes zero to three signed symbols, and every pushSymbol call drives processSymbols, a phase
 * machine that finds the start group, turns symbol pairs into bits, checks a sync group after
 * every four bytes and ends on a stop group. A finished frame goes to owner.onReceive; a pattern
 * error drops it.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.util2.AudioFrame;
import com.cylalix.audio.driver.core.util2.ByteUtils;
import com.cylalix.audio.driver.core.util2.Config;
import com.cylalix.audio.driver.core.util2.LogBuffer;
import com.cylalix.audio.driver.core.util2.Logger;
import com.cylalix.audio.driver.core.util2.PerfTimer;

import java.util.LinkedList;

/**
 * Decodes the received sample stream into frame payload bytes.
 * This class keeps the low-level sample tracking and bit reconstruction logic in one place.
 */
public class FrameDecodeThread extends Thread {

    /**
     * Capacity of symbolBuf; pushSymbol writes a symbol before compactSymbols runs, so the
     * unconsumed symbols plus the new one must fit here.
     */
    private static final int SYM_BUF_SIZE = 6;
    private static final int BYTE_BUF_SIZE = 2048;
    private static final int SAMPLE_HALF_BUF_SIZE = 4096;
    private static final int BITS_PER_BYTE = 8;

    /**
     * Base span in samples: the search window in scanSyncPattern and findNextSegment is (bitSpan +
     * 3) * 3, which is 45 for 12, and a failed sync scan advances decodeIndex by bitSpan.
     */
    protected static int bitSpan = 12;

    //解码状态
    public static final int STATE_RESET = -1;
    /**
     * run() state in which advanceFrame follows segments once a sync pattern was found.
     */
    public static final int STATE_FIND = 1;
    /**
     * run() state that scans for a sync pattern; the setState(0) calls elsewhere select this
     * value.
     */
    public static final int STATE_DECODE = 0;
    /**
     * Chunks of short samples; also the monitor that run() waits on and holds while decoding, so
     * the clear() in finishFrame runs under this lock.
     */
    public LinkedList sampleQueue = null;
    private int pendingResult = -1;
    /**
     * Quantized samples; entries before decodeIndex are consumed and dropped when run() compacts,
     * and sampleCount marks the end of valid data.
     */
    protected short[] sampleBuffer = new short[SAMPLE_HALF_BUF_SIZE * 2];
    /**
     * Scan position in sampleBuffer; owner.frameCounter + decodeIndex is the sample position since
     * the last reset, as printed in the logs.
     */
    protected int decodeIndex = 0;
    protected int sampleCount = 0;
    //当前状态
    protected int state = 0;
    /**
     * advanceFrame swaps these two: currentFrame is the last accepted segment and nextFrame is
     * filled by findNextSegment. Their size, index and length fields are positions in
     * sampleBuffer.
     */
    protected AudioFrame currentFrame = new AudioFrame();
    protected AudioFrame nextFrame = new AudioFrame();
    private String logTag = "FindThread";

    /**
     * Symbols -1, 0 or +1 not yet consumed, from symbolStart up to symbolCount.
     */
    private int[] symbolBuf = new int[SYM_BUF_SIZE];
    //待解码的符号 缓冲区
    protected int symbolCount = 0;
    //待解码的字索引

    protected int symbolStart = 0;

    protected static final int STEP_IDLE = 0;
    protected static final int STEP_SYNC = 1;
    protected static final int STEP_ERROR = -1;
    /**
     * Position in the frame grammar: PHASE_START looks for the start group, PHASE_ONE decodes bit
     * pairs, and PHASE_TWO expects a sync or stop group after every four bytes.
     */
    protected int phase = 0;

    protected static final int PHASE_START = 0;//等待开始帧
    protected static final int PHASE_ONE = 1;//开始帧后,等待第一个同步帧
    protected static final int PHASE_TWO = 2;//一个同步帧后,等待第二个
    /**
     * Last symbol of the previous pair or group; PHASE_ONE compares the next symbol with it to
     * choose the bit, and PHASE_TWO needs the next group to open with its opposite.
     */
    protected int lastSymbol = 0;

    /**
     * Completed bytes of the frame in progress; only the first byteCount are valid.
     */
    protected byte[] dataBuf = new byte[BYTE_BUF_SIZE];
    //待解码的字节缓冲区
    protected int byteCount = 0;
    //待解码的字节索引

    protected int bitCount = 0;
    /**
     * Bits of the byte in progress, bitCount of them filled.
     */
    private int[] bitBuf = new int[BITS_PER_BYTE];
    //owner
    protected DecodeManager owner;

    private int frameCount = 0;

    /**
     * Resets owner.frameCounter so logged positions count from this thread's start.
     */
    public FrameDecodeThread(LinkedList q, DecodeManager dm) {
        this.sampleQueue = q;
        owner = dm;
        owner.frameCounter = 0;
    }

    /**
     * Reduces each sample in place to its sign, +1 or -1, when its magnitude exceeds
     * Config.READ_TIMEOUT, and to 0 otherwise; the scans below compare only against these three
     * values.
     */
    public static void quantizeSamples(short[] buf) {
        for(int i=0;i<buf.length;i++) {
            try {
                if(Math.abs(buf[i])>Config.READ_TIMEOUT) {
                    buf[i]=(short)((buf[i]>0)?1:-1);
                }
                else {
                    buf[i]=0;
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->"+i);
            }
        }
    }

    /**
     * Prints the samples back to back, with no separators, on standard output between two debug
     * markers.
     */
    private void dumpBuffer(short[] buf) {
        Logger.debug(logTag, "*********buf************");
        for (int i = 0; i < buf.length; i++) {
            System.out.print(buf[i]);
        }
        Logger.debug(logTag, "*********end************");
        Logger.debug(logTag, "");
    }

    /**
     * Packs every eight bits into one byte with the first received bit as the least significant:
     * bits 1,1,0,0,0,0,0,0 give 0x03.
     */
    private void appendBit(int bit) {
        bitBuf[bitCount++] = bit;
        if (bitCount >= BITS_PER_BYTE) {
            int byteVal = 0;
            for(int i=0; i<BITS_PER_BYTE; ++i) {
                byteVal = (byteVal << 1) | bitBuf[BITS_PER_BYTE - 1 - i];
            }
            dataBuf[byteCount++] = (byte)byteVal;
            bitCount = 0;
        }
        // After each fourth completed byte (byteCount 4, 8, ...) with no partial bits, the next
        // symbols must form a sync or stop group, so the phase switches to PHASE_TWO.
        if (byteCount != 0 && byteCount % 4 == 0
                && bitCount == 0) {
            phase = PHASE_TWO;
        }
    }

    /**
     * One processSymbols pass consumes at most one pair or group; the rest wait in the buffer for
     * the next push. Unconsumed symbols then move to the front. For example, with symbolStart 4
     * and symbolCount 5, one symbol moves to index 0 and symbolCount becomes 1.
     */
    private void compactSymbols() {
        processSymbols();
        for (int i = symbolStart,j=0; i < symbolCount; ++i) {
            symbolBuf[j]=symbolBuf[i];
            j++;
        }
        symbolCount -= symbolStart;
        symbolStart = 0;
    }

    /**
     * Handles at most one pattern per call, chosen by phase, and advances symbolStart past what it
     * consumes; with too few symbols it returns to wait for more. A mismatch sets a reason and
     * ends in reportError, which leaves symbolStart unchanged, so the same symbols are scanned
     * again under PHASE_START.
     */
    private void processSymbols() {
        String reason = "";
        switch (phase) {
            case PHASE_START://0
                boolean success = false;
                // A start group needs four symbols.
                if(symbolCount < symbolStart + 4)
                    break;
                int i = symbolStart;
                // Start group: two equal nonzero symbols, then the opposite one, then its
                // opposite; with symbols in {-1, 0, 1} that is a a -a a, such as 1 1 -1 1. The
                // fourth symbol seeds lastSymbol.
                for (; i <= symbolCount - 4; ++i) {
                    //1 1 0 -1 0 1 1 -1 0 1
                    if (symbolBuf[i] != 0
                            && symbolBuf[i] == symbolBuf[i + 1]
                            && symbolBuf[i + 2] != 0
                            && symbolBuf[i + 2] + symbolBuf[i + 3] == 0
                            && symbolBuf[i + 1] != symbolBuf[i + 2]) {
                        success = true;
                        //记录索引, //开始帧较为特殊,无返回值 i+3就是取得开始位
                        symbolStart = i + 4;
                        lastSymbol = symbolBuf[i + 3];

                        Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (owner.frameCounter + decodeIndex) + " current->" + decodeIndex);
                        phase = PHASE_ONE;
                        break;
                    }
                }
                // No start group: the loop left i at symbolCount - 3, so only the last three
                // symbols are kept, since a match could still begin there. Leading zeros among
                // them are then skipped because they cannot begin one. With 6 symbols symbolStart
                // becomes 3, or 4 if symbolBuf[3] is 0.
                if (!success) {
                    //找不到开始帧 ,异常处理
                    for (;;) {
                        symbolStart = i;
                        if (symbolStart >= symbolCount)
                            return;
                        if (symbolBuf[symbolStart] != 0)
                            return;
                        i = symbolStart + 1;
                    }
                }
                break;
            // A bit is a pair x -x: it is 1 when x equals lastSymbol, else 0, and -x becomes
            // lastSymbol. For example, lastSymbol 1 and pair -1 1 append 0 and keep lastSymbol at
            // 1. A nonzero first symbol without its opposite next can only begin a stop group.
            case PHASE_ONE:
                //buff: 1 -1 1    1 -1 1   -1 1 0
                if(lastSymbol == 0) reason = "lastETUEndWith == NONE";
                else if (symbolCount - symbolStart < 2) {//开始帧还没有那么长的字符
                    break;
                }
                else if (symbolBuf[symbolStart] != 0
                        && symbolBuf[symbolStart + 1] + symbolBuf[symbolStart] == 0) {//找到特征字符串了
                    if (symbolBuf[symbolStart] == lastSymbol) //判断为1
                        appendBit(1);
                    else
                        appendBit(0);
                    lastSymbol = symbolBuf[symbolStart + 1];
                    symbolStart += 2;
                }
                else if(symbolBuf[symbolStart] != 0){//是正常模式;判断是否为停止帧
                    // Stop group x y z -z with z equal to y: the frame ends and four symbols are
                    // consumed; any other shape is an error. With only two or three symbols it
                    // waits.
                    if (symbolCount >= symbolStart + 4) {//不只2个字符了
                        //进入停止帧
                        // 1 -1 1 -1 0 1 0
                        if (symbolBuf[symbolStart + 2] != 0
                                && symbolBuf[symbolStart + 2] + symbolBuf[symbolStart + 3]==0) {
                            if (symbolBuf[symbolStart + 2] == symbolBuf[symbolStart + 1]) {//同步帧相等,代表停止帧
                                finishFrame();
                                Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (owner.frameCounter + decodeIndex) + " current->" + decodeIndex);
                                symbolStart += 4;
                                phase = PHASE_START;
                                break;
                            }
                            else
                                reason = "等待停止帧出错 2和3不相等";
                        }
                        else
                            reason = "等待停止帧出错 3和4不相反";
                    }
                }
                else
                    reason = "buff none";

                break;

            // After four bytes the next group must be x x z -z with x opposite lastSymbol. z equal
            // to x marks a stop and ends the frame; otherwise it is a sync and bit decoding
            // resumes. With lastSymbol 1, -1 -1 1 -1 is a sync and -1 -1 -1 1 a stop.
            case PHASE_TWO:
                //-1 -1 1 1 -1 -1 1 1 同步帧
                //1 1 1 1 -1 -1 -1 -1
                if (symbolCount - symbolStart >= 4) {//最少4个
                    if (symbolBuf[symbolStart] != 0
                            && symbolBuf[symbolStart] + lastSymbol == 0 //1后的符号状态必须是反的
                            && symbolBuf[symbolStart + 1] == symbolBuf[symbolStart] //1,2符号相等
                            && symbolBuf[symbolStart + 2] != 0 &&
                            symbolBuf[symbolStart + 2] + symbolBuf[symbolStart + 3] == 0) {//2 3必须是反的
                        if (symbolBuf[symbolStart + 1] == symbolBuf[symbolStart + 2]) {//符号2与3相等,代表停止帧
                            Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (owner.frameCounter + decodeIndex) + " current->" + decodeIndex);
                            finishFrame();
                        }
                        else
                        {
                            phase = PHASE_ONE;
                            Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (owner.frameCounter + decodeIndex) + " current->" + decodeIndex);
                        }
                        lastSymbol = symbolBuf[symbolStart + 3];
                        symbolStart += 4;
                        break;
                    }
                    else{
                        Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (owner.frameCounter + decodeIndex));
                        reason = "等待同步帧/停止帧 出错 12相等 34相反 不成立"
                                + " , " + lastSymbol + " " + symbolBuf[symbolStart] + " " + symbolBuf[symbolStart + 1]
                                + " " + symbolBuf[symbolStart + 2] + " " + symbolBuf[symbolStart + 3];
                    }
                }
                break;
        }
        if(!reason.equals(""))
            reportError(reason);
    }

    /**
     * With no complete byte, it logs a wait when exactly one 0 bit was collected and returns run()
     * to sync scanning. Otherwise it hands the first byteCount bytes of dataBuf to
     * owner.onReceive, drops queued chunks and sets STATE_RESET so run() restarts from an empty
     * buffer. Both paths clear the bit, byte and phase state.
     */
    private void finishFrame() {//接收帧完成, 或停止帧出错
        if (byteCount == 0) {
            if (bitCount == 1//停止帧出错,也算完成一帧
                    ) {
                if(bitBuf[0]==0) { // 停止位为0,接下来再等帧
                    waitForFrame();
                }
                else {            // 停止位为1,
                }
            }
            setState(0);
        } else {
            Logger.debug("tag", "onPushDataFinish->>>buff:"+ByteUtils.toHex(dataBuf,byteCount));
            owner.onReceive(dataBuf, byteCount);
            Logger.error(this.getName(),LogBuffer.dumpStack());

            frameCount++;
            sampleQueue.clear();
            setState(STATE_RESET);
        }
        byteCount = 0;
        bitCount = 0;
        lastSymbol = 0;
        phase = PHASE_START;
    }
//------------------------------------------------------------------------------//

    private void waitForFrame() {
        Logger.debug(this.getName(),"等待帧");
        AudioUtils.markTime();
    }

    /**
     * One tracking step: finds the next run after currentFrame, turns its length into symbols and,
     * if it gave at least one, makes it currentFrame. A missing run or an out-of-range length
     * sends run() back to sync scanning. Always returns 0.
     */
    protected int advanceFrame() {
        PerfTimer.markAnalyseStart();
        if (nextFrame == null) {
            setState(0);
            return 0;
        }

        //充分利用前面扫描的数据.边界超过了扫描窗口
        int pos = findNextSegment();
        if (pos == -1) {
            Logger.debug("FindThread", "nextPeekIndex is -1!");
            setState(0);
            return 0;
        }
        //探测后续的数据,组装帧的直接信息.
        boolean b = decodeSegmentBits(nextFrame)==0;
        if (b) {
            setState(0);
            return 0;
        }
        nextFrame.valid = true;

        AudioFrame tmp = currentFrame;
        currentFrame = nextFrame;
        nextFrame = tmp;
        // After the swap nextFrame holds the previous segment, so decodeIndex moves only to that
        // segment's last sample; the newly accepted segment's samples stay in the buffer when
        // run() compacts.
        decodeIndex = nextFrame.index;
        PerfTimer.markAnalyseEnd();
        return 0;
    }


    /**
     * Classifies a segment by frame.index - frame.size, the distance from its first to its last
     * sample. Under 9 or over 40 it pushes one 0 symbol and returns 0; 9 to 17 gives one symbol,
     * 18 to 30 two and 31 to 40 three. The sign is +1 when frame.finished is set, else -1. For
     * size 100 and index 122, 22 pushes two symbols and returns 2.
     */
    protected int decodeSegmentBits(AudioFrame frame) {
        int codeLen = 0;
        // 根据两个音调之间点的间隔来确定逻辑值
        while (true) {//newindex - oldindex
            int elapse = frame.index - frame.size;//这个应该就是几个码值.样本数
            if (elapse < 9) {
                pushSymbol(0);
                return 0;
            }
            if (elapse <= 17) {
                if (frame.finished) {
                    codeLen = 1;
                    pushSymbol(1);
                } else {
                    codeLen = 1;
                    pushSymbol(-1);
                }
                frame.offset = 1;
                break;
            }
            if (elapse >= 18 && elapse <= 30) {
                if (frame.finished) {
                    codeLen = 2;
                    pushSymbol(1);
                    pushSymbol(1);
                } else {
                    codeLen = 2;
                    pushSymbol(-1);
                    pushSymbol(-1);
                }
                frame.offset = 2;
                break;
            }
            if (elapse > 30 && elapse <= 40) {
                if (frame.finished) {
                    codeLen = 3;
                    pushSymbol(1);
                    pushSymbol(1);
                    pushSymbol(1);
                } else {
                    codeLen = 3;
                    pushSymbol(-1);
                    pushSymbol(-1);
                    pushSymbol(-1);
                }
                frame.offset = 3;
                break;
            }
            pushSymbol(0);
            frame.offset = 0;
            return 0;

        }
        return codeLen;
    }

    /**
     * Synchronized so that getDecodeState on another thread sees the current value.
     */
    protected synchronized void setState(int s) {
        state = s;
    }

    /**
     * Logs the reason and the partial frame, then drops it: back to sync scanning with byte, bit,
     * lastSymbol and phase cleared. symbolBuf and symbolStart are left to the caller.
     */
    protected void reportError(String err) {
        Logger.error(this.getName(), err);
        Logger.error(this.getName(),LogBuffer.dumpStack());

        Logger.debug("tag", "onPushDataError->>>>>"+(owner.frameCounter+decodeIndex) + "--------->");
        Logger.debug("tag", "has receive " + byteCount + " byte, "+bitCount+" bit");
        Logger.debug("tag", "buff "+ByteUtils.toHex(dataBuf,byteCount));
        Logger.debug("tag", "CRC "+ByteUtils.verifyCrc(dataBuf,dataBuf.length));
        Logger.debug("tag", "------------------------------------------------------------->");
        setState(0);
        byteCount = 0;
        bitCount = 0;
        lastSymbol = 0;
        phase = PHASE_START;
    }

    public int getResult() {
        return pendingResult;
    }

    /**
     * Each symbol is processed at once, so a push may append bits, finish a frame or report an
     * error.
     */
    protected void pushSymbol(int symbol) {
        symbolBuf[symbolCount++] = symbol;
        compactSymbols();
    }

    public synchronized int getDecodeState() {
        return state;
    }

    /**
     * Searches 45 samples after currentFrame.index (with bitSpan 12). The first nonzero sample
     * whose sign matches frontLevel, negative when currentFrame.finished is false and positive
     * when true, marks the front. The first later nonzero sample of the other sign ends the run at
     * the sample before it, and zeros are skipped. On success nextFrame gets the front, the run
     * end and a flipped finished flag, and currentFrame.index is returned. If the run does not end
     * in the window, it returns -1.
     */
    protected int findNextSegment() {
        if (currentFrame == null)
            return -1;
        if (!currentFrame.valid)
            return -1;
        //记住头位置
        int start = currentFrame.index;
        //当前的间隔宽度..
        //记起始位置,
        int end = currentFrame.index + (bitSpan + 3) * 3;

        boolean b = true;
        int endIndex = currentFrame.index;
        int i = currentFrame.index + 1;

        int frontPos = currentFrame.index;
        int frontLevel = currentFrame.finished ? 1 : 0;
        int pt = 0;
        for (; i < end; ++i) {//如果新扫描的采样超过了 -> nextPeekIndex = findNextSegment() == -1
            pt = sampleBuffer[i];
            if (Math.abs(pt) == 1) {
                if ((b && (pt > 0 ? 1 : 0) == frontLevel)) { //以最大值作为结束.//上一个停止了,这一个是开始的点.
                    frontPos = i;
                    b = false;
                    frontLevel = pt > 0 ? 1 : 0;
                } else {
                    if (!b) {
                        if ((pt > 0 ? 1 : 0) != frontLevel) {//找到下一个断开点
                            endIndex = i - 1;
                            break;
                        }
                    }
                }
            }
        }
        if (i < end) {
            nextFrame.size = frontPos;
            nextFrame.index = endIndex;
            nextFrame.length = start;
            nextFrame.code = sampleBuffer[start];
            nextFrame.finished = !currentFrame.finished;
            return start;
        }
        return -1;
    }

    /**
     * Searches up to 45 samples from decodeIndex, never reading past sampleCount, for two equal
     * nonzero samples followed by the opposite sign three, four or five samples after the first. A
     * positive pair sets finished false and pushes 1, -1; a negative pair sets it true and pushes
     * -1, 1. A match at start puts size at start + 3 and index at start + 5, where scanning
     * resumes. Without a match it pushes 0 and skips bitSpan samples.
     */
    protected boolean scanSyncPattern() {//查找同步音调
        PerfTimer.markFindStart();
        boolean b = false;
        //记住头(相对于start 4到6的时间间隔)
        int start = decodeIndex;
        //记起始位置,第3个音调起始点,
        int end = decodeIndex + (bitSpan + 3) * 3;
        //Init frame struct
        for (; start < end && start < (sampleCount - 5); ++start) {
            if (sampleBuffer[start] == 1 && sampleBuffer[start + 1] == 1) {
                if (sampleBuffer[start + 3] == -1
                        || sampleBuffer[start + 4] == -1
                        || sampleBuffer[start + 5] == -1) {
                    b = true;
                    currentFrame.length = start + 4;
                    currentFrame.code = sampleBuffer[start + 4];
                    currentFrame.size = start + 3;
                    currentFrame.index = start + 5;
                    currentFrame.offset = 1;
                    currentFrame.valid = true;
                    currentFrame.finished = false;
                    pushSymbol(1);
                    pushSymbol(-1);
                    break;
                }
            }

            if (sampleBuffer[start] == -1 && sampleBuffer[start + 1] == -1) {
                if (sampleBuffer[start + 3] == 1
                        || sampleBuffer[start + 4] == 1
                        || sampleBuffer[start + 5] == 1) {
                    b = true;
                    currentFrame.length = start + 4;
                    currentFrame.code = sampleBuffer[start + 4];
                    currentFrame.size = start + 3;
                    currentFrame.index = start + 5;
                    currentFrame.offset = 1;
                    currentFrame.valid = true;
                    currentFrame.finished = true;
                    pushSymbol(-1);
                    pushSymbol(1);
                    break;
                }
            }
        }
        if (!b) {
            pushSymbol(0);
            decodeIndex += bitSpan;
        } else {
            decodeIndex = start + 5;
        }
        PerfTimer.markFindEnd();
        return b;
    }

    @Override
    public void run() {
        // Each pass holds the sampleQueue lock: it may wait for data, takes in at most one chunk,
        // then takes one decode step for the current state.
        while (owner.running) {
            boolean b = false;
            synchronized (sampleQueue) {
                try {
                    // Waits only when no chunk is queued and fewer than 100 unread samples remain.
                    if (sampleQueue.isEmpty() && sampleCount - decodeIndex < 100) {
                        sampleQueue.wait();// 没有数据的时候，等待
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // Compaction: unread samples move to index 0, decodeIndex is added to
                // owner.frameCounter, and currentFrame's positions shift by the same amount so
                // they still name the same samples. With decodeIndex 4000 and sampleCount 4060, 60
                // samples move to 0..59 before the next chunk is appended.
                if (sampleCount - decodeIndex < 100) {//如果采样器读取太快,会优先消费 decodeIndex之前的数据.
                    PerfTimer.markReadStart();
                    owner.frameCounter += decodeIndex;
                    for (int i = decodeIndex, j = 0; i < sampleCount; ++i, ++j) {//把decodeIndex后面的数据读出覆盖到采样数据的最前面.
                        sampleBuffer[j] = sampleBuffer[i];
                    }
                    currentFrame.length -= decodeIndex;
                    currentFrame.size -= decodeIndex;
                    currentFrame.index -= decodeIndex;
                    sampleCount -= decodeIndex;
                    decodeIndex = 0;
                    try {
                        if (!sampleQueue.isEmpty()) {
                            short[] pv = (short[]) sampleQueue.poll();
                            ByteUtils.smooth(pv, 0, pv.length);//数据进行平滑处理.
                            quantizeSamples(pv);
                            System.arraycopy(pv, 0, sampleBuffer, sampleCount, pv.length);
                            sampleCount += pv.length;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A chunk that fails here also skips this pass's decode step.
                        continue;
                    }
                    PerfTimer.markReadEnd();
                }
                switch (state) {
                    case STATE_DECODE:
                        b = scanSyncPattern();//每次处理前进1个同步帧
                        if (b)
                            setState(STATE_FIND);
                        break;
                    case STATE_FIND:
                        advanceFrame();
                        break;
                    // Set by finishFrame after a delivered frame: all buffered samples are
                    // discarded and scanning starts over from an empty buffer.
                    case STATE_RESET:
                        Logger.debug(this.getName(), "解码开始,重置index");
                        decodeIndex = 0;
                        sampleCount = 0;
                        owner.frameCounter = 0;
                        setState(STATE_DECODE);
                        break;
                }
            }
        }

        Logger.error("findThread", "findThread exit!");
    }
}
