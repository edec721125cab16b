package com.cylalix.audio.driver.core.impl.source;

import com.cylalix.audio.driver.core.impl.audio.AudioRecorder;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.util2.ByteUtils;
import com.cylalix.audio.driver.core.util2.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioSource {
    private static String TAG = "DataInput";
    public static final int MODE_RECORD = 0;
    public static final int MODE_FILE = 1;//文件获取数据模式
    private static int mode = 0;

    private static String filePath;
    private static FileInputStream inputStream;
    public static void setMode(int mode){
        AudioSource.mode = mode;
    }
    public static void openFile(String file){
        AudioSource.filePath = file;
        try{
            if(inputStream != null){
                inputStream.close();
            }
            inputStream = new FileInputStream(filePath);
        }catch(Exception e){
            Logger.debug(TAG,"创建fileinput失败");
            e.printStackTrace();
            inputStream = null;
        }
    }
    public static int getMode(){
        return mode;
    }
    private AudioRecorder audioRecord = null;

    private boolean ensureRecording(){
        if(audioRecord==null && !isRecorderReady()){
            Logger.error(TAG,"audioRecord is null!");
            return false;
        }else if(audioRecord.getRecordingState()==1){
            try{
                audioRecord.startRecording();
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private byte[] buffer = new byte[4096];
    public int read(short[] buff, int offset, int length){
        if(mode == MODE_RECORD){
            if(ensureRecording()) {
                return audioRecord.read(buff,offset,length);
            }
            return 0;
        }

        else if(mode == MODE_FILE){
            try{
                if(inputStream == null){
                    Logger.debug(TAG,"fis is null!");
                    return 0;
                }
                int res;
                int bytes = length * 2;
                if(bytes > buff.length) bytes = buff.length;
                if(bytes > buffer.length) bytes = buffer.length;
                res = inputStream.read(buffer,0,bytes);

                if(res != -1){
                    int i = offset;
                    for(int j = 0;j<res/2;j++){
                        buff[i++] = ByteUtils.toShort(buffer[j*2],buffer[j*2+1]);
                    }
                    return i - offset; //返回读取了多少short
                }
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        return 0;
    }
    public AudioRecorder getAudioRecord(){
        return audioRecord;
    }
    public void initRecorder(){
        audioRecord = AudioUtils.getRecorder();
    }
    public boolean isRecorderReady(){
        if(audioRecord == null)audioRecord = AudioUtils.getRecorder();
        return audioRecord != null;
    }
}
