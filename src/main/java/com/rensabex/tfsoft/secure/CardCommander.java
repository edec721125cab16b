package com.rensabex.tfsoft.secure;

import com.QUALARO.TFSCSD.SDSCException;
import com.QUALARO.TFSCSD.SDSCObj;

import java.util.Vector;

/**
 * 通过 SDSCObj 向 TF 卡安全芯片发送指令, 返回卡的应答 (以 SW1 SW2 结尾)。
 * APDU: 80 INS P1 00, 有数据时再加 00 Lc1 Lc2 和数据 (扩展长度, 高位在前);
 * INS 是指令号 (7 读SE证书, 8 client hello, 9 hash服务器证书, 10 验证服务器证书, 11 签名, 12 导出主密钥,
 * 13 HMAC, 14 解密, 15 加密, 6 和 0 为 sendCommand 的卡指令), P1 是参数字节 (没有时为 00)。
 */
class CardCommander {
    private final SDSCObj sdsc = new SDSCObj();
    private int handle = -1;

    byte[] execute(int cmd) {
        return execute(cmd, new byte[0], (byte) 0x00);
    }

    byte[] execute(int cmd, byte p1) {
        return execute(cmd, new byte[0], p1);
    }

    byte[] execute(int cmd, byte[] data) {
        return execute(cmd, data, (byte) 0x00);
    }

    synchronized byte[] execute(int cmd, byte[] data, byte p1) {
        byte[] apdu = new byte[data.length == 0 ? 4 : data.length + 7];
        apdu[0] = (byte) 0x80;
        apdu[1] = (byte) cmd;
        apdu[2] = p1;
        if (data.length > 0) {
            apdu[5] = (byte) (data.length >> 8);
            apdu[6] = (byte) data.length;
            System.arraycopy(data, 0, apdu, 7, data.length);
        }
        if (handle < 0) {
            Vector<String> devs = sdsc.SDSCListDevs();
            if (devs.isEmpty()) {
                throw new SDSCException("SDSCListDevs error", SDSCObj.SDSC_DEV_NOT_EXIST_ERROR);
            }
            handle = sdsc.SDSCConnectDev(devs.get(0));
        }
        byte[] answer = new byte[4096];
        int len = sdsc.SDSCTransmitEx(handle, apdu, 0, apdu.length, 0, answer);
        byte[] ret = new byte[len];
        System.arraycopy(answer, 0, ret, 0, len);
        return ret;
    }

    /** 断开SD卡连接 */
    synchronized void disconnect() {
        if (handle >= 0) {
            int h = handle;
            handle = -1;
            sdsc.SDSCDisconnectDev(h);
        }
    }
}
