/*
 * Supplies the fixed tag "JCore" to BaseLogger through getCommonTag, so log output from this
 * module is grouped under one tag; the class also holds a private character decoder.
 */
package cn.jiguang.log;

import cn.jiguang.api.BaseLogger;

public final class ModuleLogger extends BaseLogger {
    static private final String tag = "JCore";

    @Override
    public final String getCommonTag() {
        return tag;
    }

    // XOR-decodes an embedded string constant
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int index = 0;
        do {
            int key;
            switch(index % 5) {
            case 0:
                key = 32;
                break;
            case 1:
                key = 75;
                break;
            case 2:
                key = 111;
                break;
            case 3:
                key = 64;
                break;
            default:
                key = 53;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while(index < chars.length);
        return new String(chars).intern();
    }

}
