package com.cylalix.device.facade;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.adiplugins.ADIPlugin;
import com.cylalix.adiplugins.ToolVersion;
import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.LogManager;
import com.cylalix.device.utils.LogUtil;
import com.cylalix.utils.tlv.libs.TLV;
import com.cylalix.utils.tlv.libs.TLVParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * <b>Description:全能力抽象类，持有音频或蓝牙连接，封装各查询与密钥指令</b><br>
 */
public abstract class AbsDeviceTotalAbility {
    private String tag = AbsDeviceTotalAbility.class.getSimpleName();

    protected IAbilityCommand cmdProvider;
    private Context context;
    private AndroidDeviceApi<Boolean, Context, Object> deviceApi;
    private TYDeviceType deviceType;
    private boolean connected = false;

    public AbsDeviceTotalAbility(IAbilityCommand cmdProvider, Context context) {
        this.cmdProvider = cmdProvider;
        this.context = context;
    }

    public abstract boolean confirmTransaction(String... message);

    public abstract HashMap<String, String> getEncPinblock(String pin, byte isNeedPin,
            Object... others);

    public abstract HashMap<String, String> swipeCard(String amount, String tradeTime,
            byte tradeType, byte timeout, Object... others);

    /**
     * 选择连接方式(音频/蓝牙)并初始化
     */
    public boolean initDevice(TYDeviceType type) {
        LogManager.printLog("d", tag, "init device type is " + type);
        deviceType = type;
        connected = false;
        deviceApi = new AndroidDeviceApi<Boolean, Context, Object>();
        Boolean ret = deviceApi.init(context, type);
        return ret != null && ret;
    }

    /**
     * 连接设备: 音频经 ADIPlugin.connectAudioDevice, 蓝牙经 ADIPlugin.connectBTDevice
     */
    public boolean connectDevice(String macAddress, boolean retry) {
        if (deviceApi == null) {
            LogUtil.error(tag, "device not initialized");
            return false;
        }
        if (deviceType == TYDeviceType.AUDIO_DEVICE) {
            connected = ADIPlugin.connectAudioDevice(deviceApi, context, retry);
        } else {
            connected = ADIPlugin.connectBTDevice(deviceApi, macAddress, context);
        }
        LogManager.printLog("d", tag, "connect device result is " + connected);
        return connected;
    }

    public boolean disconnectDevice() {
        if (deviceApi == null) {
            return true;
        }
        boolean ret = deviceApi.disConnect();
        connected = connected && !ret;
        return ret;
    }

    /**
     * 搜索蓝牙设备, timeout 毫秒后停止并返回找到的设备
     */
    public ArrayList<BluetoothDevice> scanDevice(int timeout) {
        if (deviceType != TYDeviceType.BT_DEVICE || deviceApi == null) {
            LogUtil.error(tag, "scan is only for bluetooth device");
            return null;
        }
        BlueToothManage<?, ?, ?> manage = (BlueToothManage<?, ?, ?>) deviceApi.getDelegate();
        manage.startDiscovery();
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        manage.cancelDiscovery();
        return new ArrayList<BluetoothDevice>(BlueToothConfig.getDeviceMap().values());
    }

    public boolean isDeviceConnected() {
        return deviceApi != null && connected;
    }

    public TYDeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * 指令交互, 返回应答长度(数据 + SW1 SW2); -3 超时, 小于 2 失败
     */
    public int transcommand(byte[] cmd, int len, byte[] resp, int timeout) {
        if (deviceApi == null) {
            return -1;
        }
        return deviceApi.transCommand(cmd, len, resp, timeout);
    }

    public String getAPIVersion() {
        return ToolVersion.TOOL_VERSION;
    }

    /** SN: 同 PN 的应答, TLV 01 中的字符串 */
    public String getDeviceSN() {
        byte[] data = exchange(IAbilityCommand.QUERY_DEVICESN, -1, null);
        if (data == null) {
            return null;
        }
        TLV[] tlvs = new TLVParser(new byte[] { 0x01 }).getTLVs(data);
        return tlvs.length == 0 ? null : new String(tlvs[0].getData()).trim();
    }

    public String getDeviceCSN() {
        byte[] data = exchange(IAbilityCommand.QUERY_DEVICECSN, -1, null);
        return data == null ? null : new String(data).trim();
    }

    /** 商户号(15 字节) + 终端号(8 字节), 同 UPDATE_TERMERNUM 的 23 字节 */
    public HashMap<String, String> getMerTerNum() {
        byte[] data = exchange(IAbilityCommand.QUERY_MERNUM_TERNUM, -1, null);
        if (data == null || data.length < 23) {
            return null;
        }
        HashMap<String, String> ret = new HashMap<String, String>();
        ret.put("merNum", new String(data, 0, 15).trim());
        ret.put("terNum", new String(data, 15, 8).trim());
        return ret;
    }

    /** 电量百分比, 失败返回 -1 */
    public int queryPower() {
        byte[] data = exchange(IAbilityCommand.QUERY_POWER, -1, null);
        return data == null || data.length == 0 ? -1 : data[0] & 0xFF;
    }

    public boolean queryMainKeyUpdated() {
        byte[] data = exchange(IAbilityCommand.QUERY_MAINKEY_UPDATED, -1, null);
        return data != null && data.length > 0 && data[0] == 0x01;
    }

    /** 工作密钥更新状态: PIK, MAK, TDK 各一字节 */
    public boolean[] queryWorkKeysUpdated() {
        byte[] data = exchange(IAbilityCommand.QUERY_WORKKEYS_UPDATED, -1, null);
        if (data == null || data.length < 3) {
            return null;
        }
        return new boolean[] { data[0] == 0x01, data[1] == 0x01, data[2] == 0x01 };
    }

    public boolean[] updateWorkKeys(String pik, String mak, String tdk) {
        String[] names = { IAbilityCommand.UPDATE_PIK, IAbilityCommand.UPDATE_MAK,
                IAbilityCommand.UPDATE_TDK };
        String[] keys = { pik, mak, tdk };
        boolean[] ret = new boolean[3];
        for (int i = 0; i < 3; i++) {
            ret[i] = keys[i] != null
                    && exchange(names[i], -1, GPMethods.str2bytes(keys[i])) != null;
        }
        return ret;
    }

    /**
     * 计算 MAC, data 为十六进制字符串或字节数组, flag 为 P2
     */
    public HashMap<String, String> calculateMac(Object data, byte flag) {
        HashMap<String, String> ret = new HashMap<String, String>();
        byte[] macData = data instanceof String ? GPMethods.str2bytes((String) data)
                : data instanceof byte[] ? (byte[]) data : null;
        if (macData == null) {
            LogUtil.error(tag, "mac data is not string or bytes");
            return ret;
        }
        byte[] mac = exchange(IAbilityCommand.CALCULATEMAC, flag & 0xFF, macData);
        if (mac != null) {
            ret.put("resultMac", GPMethods.bytesToHexString(mac));
        }
        return ret;
    }

    /** 交易应答, 成功返回设备应答数据(十六进制), 失败返回 null */
    public String tradeResponse(String responseCode) {
        byte[] data = exchange(IAbilityCommand.TRADE_RESPONSE, -1,
                GPMethods.str2bytes(responseCode));
        return data == null ? null : GPMethods.bytesToHexString(data);
    }

    /**
     * 发送一条指令, 数据附在其后并将长度写入第 5 字节; p2 不小于 0 时写入 P2.
     * 应答 90 00 时返回应答数据, 否则返回 null
     */
    private byte[] exchange(String name, int p2, byte[] data) {
        if (!isDeviceConnected()) {
            LogUtil.error(tag, "no connection avaliable");
            return null;
        }
        byte[] head = GPMethods.str2bytes(cmdProvider.getCommand(name));
        if (p2 >= 0) {
            head[3] = (byte) p2;
        }
        byte[] cmd = head;
        if (data != null) {
            cmd = Arrays.copyOf(head, 5 + data.length);
            cmd[4] = (byte) data.length;
            System.arraycopy(data, 0, cmd, 5, data.length);
        }
        byte[] recv = new byte[DeviceTotalAbility.SLEEP_TIME];
        int ret = transcommand(cmd, cmd.length, recv, 3000);
        if (ret < 2) {
            LogManager.printLog("d", tag, name + " failed ret is " + ret);
            return null;
        }
        if (recv[ret - 2] == (byte) 0x90 && recv[ret - 1] == (byte) 0x00) {
            return Arrays.copyOf(recv, ret - 2);
        }
        LogManager.printLog("d", tag, name + " error code is "
                + GPMethods.bytesToHexString(new byte[] { recv[ret - 2], recv[ret - 1] }));
        return null;
    }
}
