package com.cylalix.audio.driver.core.util2;

import android.util.Log;

public class Logger {
    public static void debug(String tag,String msg){
        if(Config.DEBUG){
            Log.d(tag,msg);
        }
    }
    public static void error(String tag,String msg){
        if(Config.DEBUG)Log.e(tag,msg);
    }
}
