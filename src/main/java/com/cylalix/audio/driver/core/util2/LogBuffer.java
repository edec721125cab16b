package com.cylalix.audio.driver.core.util2;

import java.util.LinkedList;
import java.util.Queue;

public class LogBuffer {
    private static Queue entries = new LinkedList();
    public static String dumpStack(){
        StringBuffer sb = new StringBuffer();
        synchronized (entries){
            while(!entries.isEmpty()){
                sb.append((String) entries.poll());
                sb.append(" ");
            }
        }
        return "stack:" + sb.toString();
    }
    public static void push(String log){
        synchronized (entries){
            entries.add(log);
            if(entries.size() > 20)entries.poll();
        }
    }
}
