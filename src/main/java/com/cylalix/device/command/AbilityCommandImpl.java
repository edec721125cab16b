/*
 * Stores device command strings in a map keyed by command name and can rewrite them from a 12-byte
 * format descriptor. setCommandFormat logs around applyCommandFormat, which validates the
 * descriptor and splices its first four bytes into the third byte of five commands. It then hands
 * the remaining eight bytes to static setters on TYDeviceParams. Edits are made in place one after
 * another, so a failure partway leaves earlier commands changed and the parameters untouched.
 */
package com.cylalix.device.command;

import com.cylalix.device.facade.TYDeviceParams;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.LogUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class AbilityCommandImpl implements IAbilityCommand {

    /**
     * One string per key, so putCommand replaces any earlier entry. The map is unsynchronized, so
     * concurrent callers must coordinate.
     */
    protected final Map<String, String> commands = new HashMap<String, String>();
    private String logTag = AbilityCommandImpl.class.getSimpleName();

    // 输入为 24 位十六进制字符串或 12 字节: 依次为各指令的 P1 与各项交易参数
    private boolean applyCommandFormat(Object cmd) {
        // Descriptor layout in hex pairs: byte 0 is the swipe P1, byte 1 is shared by both PIN
        // commands, byte 2 is the MAC P1, byte 3 is the main-key P1, and bytes 4 to 11 are the
        // transaction parameters parsed at the end.
        try {
            if (null == cmd) {
                LogUtil.d(logTag, "command format is null");
                return false;
            } else {
                String combinedcmd = null;
                if (cmd instanceof String) {
                    combinedcmd = (String) cmd;
                    // Only the length is checked here. Non-hex characters pass this check, are
                    // spliced into the commands as they are, and fail only at the Integer.valueOf
                    // parses, after all five commands are rewritten.
                    if (combinedcmd.trim().length() != 24) {
                        LogUtil.d(logTag, "length of the input string is not 24");
                        return false;
                    }
                } else if (cmd instanceof byte[]) {
                    byte[] cmdbytes = (byte[]) cmd;
                    if (cmdbytes.length != 12) {
                        LogUtil.d(logTag, "length of the input bytes is not 12");
                        return false;
                    } else {
                        // Turning the bytes into hex text lets both input forms share the string
                        // path below.
                        combinedcmd = GPMethods.bytesToHexString(cmdbytes);
                    }
                } else {
                    LogUtil.d(logTag, "input command type is not string or bytes");
                    return false;
                }
                // Upper-casing keeps spliced digits in the same case as the stored command
                // strings.
                String target = combinedcmd.toUpperCase(Locale.getDefault());
                // All five originals are read before any is changed, but the checks below still
                // stop at the first missing one.
                String swipecmdstr = getCommand(IAbilityCommand.SWIPE_CARD);
                String inputpincmdstr = getCommand(IAbilityCommand.INPUT_PIN);
                String getpinwithpinblockcmdstr = getCommand(IAbilityCommand.GETPIN_WITHPINBLOCK);
                String calculatemaccmdstr = getCommand(IAbilityCommand.CALCULATEMAC);
                String updatemainkeycmdstr = getCommand(IAbilityCommand.UPDATE_MAINKEY);
                if (null == swipecmdstr) {
                    LogUtil.log(logTag, "swipe command not exists,can not set command format");
                    return false;
                } else if (swipecmdstr.trim().length() < 10) {
                    LogUtil.log(logTag, "current swipe command wrong,can not set command format");
                    return false;
                } else {
                    // The length test guarantees substring(6) is valid. Example: "F0F000000E" with
                    // a descriptor starting "01" gives "F0F0" + "01" + "000E" = "F0F001000E".
                    String newswipecmdstr = swipecmdstr.substring(0, 4) + target.substring(0, 2)
                            + swipecmdstr.substring(6);
                    putCommand(IAbilityCommand.SWIPE_CARD, newswipecmdstr);
                }
                if (null == inputpincmdstr) {
                    LogUtil.log(logTag, "input pin command not exists,can not set commond format");
                    return false;
                } else if (inputpincmdstr.trim().length() < 10) {
                    LogUtil.log(logTag,
                            "current input pin command wrong,can not set command format");
                    return false;
                } else {
                    String newinputpincmdstr = inputpincmdstr.substring(0, 4) + target.substring(2, 4)
                            + inputpincmdstr.substring(6);
                    putCommand(IAbilityCommand.INPUT_PIN, newinputpincmdstr);
                }
                if (null == getpinwithpinblockcmdstr) {
                    LogUtil.log(logTag, "input pin command not exists,can not set commond format");
                    return false;
                } else if (getpinwithpinblockcmdstr.trim().length() < 10) {
                    LogUtil.log(logTag,
                            "current input pin command wrong,can not set command format");
                    return false;
                } else {
                    // This reuses byte 1, so the two PIN commands always get the same P1. For
                    // example, "02" turns "F0F1000000" into "F0F1020000" and "F0F100FF00" into
                    // "F0F102FF00".
                    String newgetpinwithpinblockcmdstr = getpinwithpinblockcmdstr
                            .substring(0, 4) + target.substring(2, 4)
                            + getpinwithpinblockcmdstr.substring(6);
                    putCommand(IAbilityCommand.GETPIN_WITHPINBLOCK, newgetpinwithpinblockcmdstr);
                }
                if (null == calculatemaccmdstr) {
                    LogUtil.log(logTag,
                            "current calculate mac command not exists,can not set command format");
                    return false;
                } else if (calculatemaccmdstr.trim().length() < 10) {
                    LogUtil.log(logTag,
                            "current calculate mac command wrong,can not set command format");
                    return false;
                } else {
                    String newcalculatemaccmdstr = calculatemaccmdstr.substring(0, 4)
                            + target.substring(4, 6) + calculatemaccmdstr.substring(6);
                    putCommand(IAbilityCommand.CALCULATEMAC, newcalculatemaccmdstr);
                }
                if (null == updatemainkeycmdstr) {
                    LogUtil.log(logTag,
                            "current update main key command not exists,can not set command format");
                    return false;
                } else if (updatemainkeycmdstr.trim().length() < 10) {
                    LogUtil.log(logTag,
                            "current update main key command wrong,can not set command format");
                    return false;
                } else {
                    String newupdatemainkeycmdstr = updatemainkeycmdstr.substring(0, 4)
                            + target.substring(6, 8) + updatemainkeycmdstr.substring(6);
                    putCommand(IAbilityCommand.UPDATE_MAINKEY, newupdatemainkeycmdstr);
                }
                // 再设置各项交易参数
                byte transactionflag = Integer.valueOf(target.substring(8, 10), 16).byteValue();
                TYDeviceParams.setSwipeCardP2(transactionflag);
                byte swiperandomlength = Integer.valueOf(target.substring(10, 12), 16).byteValue();
                TYDeviceParams.setSwipeCardRandomLen(swiperandomlength);
                byte downgradetransactionlength = Integer.valueOf(target.substring(12, 14), 16)
                        .byteValue();
                TYDeviceParams.setSwipeCardDownGradeTransactionLen(downgradetransactionlength);
                byte inputpintimeout = Integer.valueOf(target.substring(14, 16), 16).byteValue();
                TYDeviceParams.setInputPinTimeoutLen(inputpintimeout);
                byte inputpinrandomlength = Integer.valueOf(target.substring(16, 18), 16).byteValue();
                TYDeviceParams.setInputPinRandomLen(inputpinrandomlength);
                byte calculatemacrandomlength = Integer.valueOf(target.substring(18, 20), 16)
                        .byteValue();
                TYDeviceParams.setCalculateMacRandomLen(calculatemacrandomlength);
                byte batchflowtag = Integer.valueOf(target.substring(20, 22), 16).byteValue();
                TYDeviceParams.setBatchflowTag(batchflowtag);
                byte encrypttype = Integer.valueOf(target.substring(22, 24), 16).byteValue();
                TYDeviceParams.setEncTrackType(encrypttype);
                // Reached only after all five commands and all eight parameters were applied.
                return true;
            }
        } catch (Exception e) {
            // Any parse failure ends here as false, and commands already rewritten are not
            // restored.
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String getCommand(String key) {
        // Returns null for a key that was never stored.
        return commands.get(key);
    }

    @Override
    public void putCommand(String key, String value) {
        commands.put(key, value);
    }

    @Override
    public boolean setCommandFormat(Object cmd) {
        LogUtil.e(logTag, "setCommandFormat invoked");
        // Validation and edits all happen in applyCommandFormat, which catches exceptions from
        // parsing and reports them as false.
        boolean result = applyCommandFormat(cmd);
        LogUtil.log(logTag, "result:" + result);
        LogUtil.e(logTag, "setCommandFormat invoked over");
        return result;
    }

}
