package com.cylalix.device.facade;

/**
 * 设备连接方式: 音频 / 蓝牙
 */
public enum TYDeviceType {
    AUDIO_DEVICE, BT_DEVICE
}
