/*
 * Keeps a private SharedPreferences file named record and saves this device's model and
 * manufacturer into it.
 */
package com.cylalix.audio.manage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class ParamsRecorder {
    private static final String RECORDER = "record";

    /**
     * Maps indexes 0 to 3 to the rate strings 3675, 4900, 8820 and 14700; any other index gives
     * null.
     */
    private static String getBaudrateString(int baudrate) {
        switch (baudrate) {
            case 0:
                return "3675";
            case 1:
                return "4900";
            case 2:
                return "8820";
            case 3:
                return "14700";
            default:
                return null;
        }
    }

    public static SharedPreferences getParamRecoder(Context context) {
        return context.getSharedPreferences(RECORDER,
                Context.MODE_PRIVATE);
    }

    public static void saveParamsRecord(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(RECORDER,
                Context.MODE_PRIVATE).edit();
        editor.putString("model", Build.MODEL);
        editor.putString("factory", Build.MANUFACTURER);
        // commit writes synchronously and blocks until the data is stored.
        editor.commit();
    }
}
