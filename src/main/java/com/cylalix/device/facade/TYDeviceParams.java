package com.cylalix.device.facade;

/**
 * 各指令的交易参数, 由 setDeviceComParams 设置
 */
public class TYDeviceParams {

    private static byte swipeCardP2 = (byte) 0x80;
    private static byte swipeCardRandomLen = 0;
    private static byte swipeCardDownGradeTransactionLen = 0;
    private static byte inputPinTimeoutLen = 0;
    private static byte inputPinRandomLen = 0;
    private static byte calculateMacRandomLen = 0;
    private static byte batchflowTag = 0;
    private static byte encTrackType = 0;

    public static byte getSwipeCardP2() {
        return swipeCardP2;
    }

    public static void setSwipeCardP2(byte p2) {
        swipeCardP2 = p2;
    }

    public static byte getSwipeCardRandomLen() {
        return swipeCardRandomLen;
    }

    public static void setSwipeCardRandomLen(byte len) {
        swipeCardRandomLen = len;
    }

    public static byte getSwipeCardDownGradeTransactionLen() {
        return swipeCardDownGradeTransactionLen;
    }

    public static void setSwipeCardDownGradeTransactionLen(byte len) {
        swipeCardDownGradeTransactionLen = len;
    }

    public static byte getInputPinTimeoutLen() {
        return inputPinTimeoutLen;
    }

    public static void setInputPinTimeoutLen(byte len) {
        inputPinTimeoutLen = len;
    }

    public static byte getInputPinRandomLen() {
        return inputPinRandomLen;
    }

    public static void setInputPinRandomLen(byte len) {
        inputPinRandomLen = len;
    }

    public static byte getCalculateMacRandomLen() {
        return calculateMacRandomLen;
    }

    public static void setCalculateMacRandomLen(byte len) {
        calculateMacRandomLen = len;
    }

    public static byte getBatchflowTag() {
        return batchflowTag;
    }

    public static void setBatchflowTag(byte tag) {
        batchflowTag = tag;
    }

    public static byte getEncTrackType() {
        return encTrackType;
    }

    public static void setEncTrackType(byte type) {
        encTrackType = type;
    }
}
