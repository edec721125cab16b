/*
 * Static helpers that drive the audio driver, either through an AudioAgent instance or through the
 * static DovilaSDKInterface. They cover a link test, a device-name query, driver setup, parameter
 * reset, applying a MobileConfig and loading a config from the card. Most entry points turn the
 * command prefix off before sending raw commands, then turn it back on in a finally block, so
 * later callers see it enabled even after an exception. Several of them also put the timeout back
 * to 3000 there. The two query paths share the static parser and cmd bytes, and they treat a reply
 * whose last two bytes are 0x90 0x00 as success.
 */
package com.cylalix.audio.manage.util;

import android.util.Log;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.manage.AudioAgent;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.utils.tlv.libs.TLV;
import com.cylalix.utils.tlv.libs.TLVParser;

public class AgentUtil {
    public static final String TAG = "AgentUtil";
    /**
     * One static parser instance, reused by both device-info query paths to split a reply body
     * into TLV records.
     */
    private static TLVParser parser = new TLVParser(
            new byte[]{(byte) 0x01, (byte) 0x02,
                    (byte) 0x03, (byte) 0x04,
                    (byte) 0x05, (byte) 0x06,
                    (byte) 0x07, (byte) 0x08});

    /**
     * Raw command sent by both device-info query paths. It is static and never modified here, so
     * both paths send identical bytes.
     */
    private static byte[] cmd = new byte[]{(byte) 0xFE, 0x01,
            0x01, 0x03,
            0x00};

    /**
     * Returns true as soon as one of two probes gets a reply ending 0x90 0x00; the first probe is
     * built by Utils.getByteCmd(0) and the second by getByteCmd(4). Any exception gives false, and
     * the finally block turns the command prefix back on even after the early return.
     */
    public static boolean doCommTest(AudioAgent agent) {
        try {
            agent.setCmdPrefix(false);

            for (int j = 0; j < 2; j++) {
                byte[] buf = Utils.getByteCmd(4 * j);

                byte[] response = new byte[300];

                // len is the reply length written into response with a 3000 ms timeout; only the
                // first len bytes are meaningful.
                int len = agent.transCommand(buf, buf.length, response, 3000);

                if (response != null) {
                    System.out.println("response结果:" + Utils.bytesToHexString(response, len));
                    // A reply shorter than two bytes cannot hold the status pair, so the next
                    // probe is tried rather than indexing before the start of the array.
                    if (len < 2) {
                        continue;
                    }
                    // Worked example: a 5-byte reply AA BB CC 90 00 gives len 5, response[3] 0x90
                    // and response[4] 0x00, so the test passes.
                    byte state1 = response[len - 2];
                    if (state1 == (byte) 0x90) {
                        state1 = response[len - 1];
                        if (state1 == (byte) 0x00) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            agent.setCmdPrefix(true);
        }
    }

    /**
     * Sends cmd through the agent up to twice with a 1000 ms timeout and appends the first usable
     * device name to sb. If neither try yields one, sb is left unchanged. response is the caller's
     * 300-byte buffer, reused on both tries.
     */
    private static void doQueryDeviceInfo(
            AudioAgent agent, StringBuffer sb, byte[] response) {
        TLV[] tlvs;
        TLV tlv_detailInfo;
        int res;
        for (int j = 0; j < 2; j++) {
            res = agent.transCommand(cmd, cmd.length, response, 1000);

            // Requires at least one data byte before the two status bytes; a reply of exactly 2
            // bytes carries only status and is retried.
            if (res <= 2) {
                continue;
            }

            byte state1 = response[res - 2];
            if (state1 == (byte) 0x90) {
                state1 = response[res - 1];
                if (state1 == (byte) 0x00) {
                    // Strips the trailing status pair before TLV parsing, so a 10-byte reply gives
                    // an 8-byte body.
                    byte[] recvData = new byte[res - 2];
                    System.arraycopy(response, 0, recvData, 0, recvData.length);

                    tlvs = parser.getTLVs(recvData);

                    if (tlvs == null || tlvs.length == 0) {
                        Log.d(TAG, "设备类型不全！");
                        continue;
                    }

                    // Only the first TLV is read, and its value bytes are decoded with the
                    // platform default charset. If that TLV has no data, the loop falls through to
                    // the second try.
                    if (tlvs != null && tlvs[0].getData() != null && tlvs[0].getData().length > 0) {
                        tlv_detailInfo = tlvs[0];

                        String value = new String(tlv_detailInfo.getData());
                        // 去除字符串中的空格
                        String deviceName = value.replaceAll(" ", "");
                        sb.append(deviceName);
                        Log.d(TAG, "PN:" + deviceName);
                        // Stops retrying once a name has been appended.
                        break;
                    }
                }
            }
        }
    }

    // 使用默认参数发送命令：波特率、最小音量等
    private static void doQueryDeviceInfoByDefault(StringBuffer sb, byte[] response) {
        // Same flow as doQueryDeviceInfo, but through the static DovilaSDKInterface, whose timeout
        // is whatever the caller last set (1500 ms in queryDeviceInfo()).
        TLV[] tlvs;
        TLV tlv_detailInfo;
        int res;
        for (int j = 0; j < 2; j++) {
            res = DovilaSDKInterface.transCommand(cmd, cmd.length, response);

            if (res <= 2) {
                continue;
            }

            byte state1 = response[res - 2];
            if (state1 == (byte) 0x90) {
                state1 = response[res - 1];
                if (state1 == (byte) 0x00) {
                    byte[] recvData = new byte[res - 2];
                    System.arraycopy(response, 0, recvData, 0, recvData.length);

                    tlvs = parser.getTLVs(recvData);

                    if (tlvs == null || tlvs.length == 0) {
                        Log.d(TAG, "设备类型不全！");
                        continue;
                    }
                    if (tlvs != null && tlvs[0].getData() != null && tlvs[0].getData().length > 0) {
                        tlv_detailInfo = tlvs[0];

                        String value = new String(tlv_detailInfo.getData());
                        // 去除字符串中的空格
                        String deviceName = value.replaceAll(" ", "");
                        sb.append(deviceName);
                        Log.d(TAG, "PN:" + deviceName);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates and starts an agent, initialising the SDK before audio. For a non-default config,
     * the baud rate and the given minimum amplitude are set first and auto check is turned off.
     * runnableConfigs then applies the config: it sets the baud rate again and replaces the
     * minimum amplitude whenever the config's value is not "n". A default-SDK config returns the
     * agent with the SDK's own settings.
     */
    public static AudioAgent initDriver(MobileConfig mConfig, int availableAmplitude) {
        AudioAgent agent = new AudioAgent(mConfig);
        agent.initDovilaSDK();
        agent.initAudio();

        if (!mConfig.isDefaultSDK()) {
            Log.d(TAG, "切换至波特率" + mConfig.getBaudrate());
            agent.changeBaudrate(mConfig.getBaudrate());
            agent.setMinAvailableAmplitude(availableAmplitude);
            agent.setAutoCheck(false);
            runnableConfigs(agent, mConfig);
        }

        return agent;
    }

    // 使用 SDK 默认值
    public static String queryDeviceInfo() {
        // 在这里查询方案
        StringBuffer sb = new StringBuffer();

        // Audio is closed and reopened before the query, amplitude decoding is turned off and the
        // timeout is cut to 1500 ms. Returns an empty string when no valid reply arrives or an
        // exception is thrown.
        try {
            // 打开音频服务
            DovilaSDKInterface.uninitAudio();
            DovilaSDKInterface.initAudio();
            DovilaSDKInterface.setCmdPrefix(false);
            DovilaSDKInterface.setTimeOut(1500);
            // 禁止采样
            DovilaSDKInterface.setEnableAmpDecode(false);
            byte[] response = new byte[300];

            doQueryDeviceInfoByDefault(sb, response);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Restores the 3000 ms timeout and the prefix whether or not the query succeeded.
            DovilaSDKInterface.setTimeOut(3000);
            DovilaSDKInterface.setCmdPrefix(true);
        }

        return sb.toString();
    }

    public static String queryDeviceInfo(AudioAgent agent) {
        // 在这里查询方案
        StringBuffer sb = new StringBuffer();

        // Same sequence on a given agent. The timeout is passed per call inside doQueryDeviceInfo,
        // so only the prefix needs restoring. Returns an empty string on failure.
        try {
            // 打开音频服务
            agent.uninitAudio();
            agent.initAudio();
            agent.setCmdPrefix(false);

            byte[] response = new byte[300];

            doQueryDeviceInfo(agent, sb, response);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            agent.setCmdPrefix(true);
        }

        return sb.toString();
    }

    // 重置移动端参数，特别是EndLength
    public static void resetDeviceParams(AudioAgent agent) {
        // A null agent selects the static SDK path; otherwise the agent is used. Both branches
        // send the response-delay command built with 300 and the pre-length command built with
        // 100, at a 200 ms timeout, then set pre and end length to 100 locally. Replies are not
        // checked. Both close audio in finally, so audio is left uninitialised after this call.
        if (agent == null) {
            byte[] response = new byte[300];

            try {
                DovilaSDKInterface.setEnableAmpDecode(false);
                DovilaSDKInterface.initAudio();
                byte[] responseDelayCmd = Utils.buildResponseDelayCommand(300);
                byte[] responsePreLengthCmd = Utils.buildResponsePreLengthCommand(100);

                DovilaSDKInterface.setCmdPrefix(false);
                DovilaSDKInterface.setTimeOut(200);
                DovilaSDKInterface.transCommand(responseDelayCmd, responseDelayCmd.length, response);
                DovilaSDKInterface.transCommand(responsePreLengthCmd, responsePreLengthCmd.length, response);

                DovilaSDKInterface.setPreLength(100);
                DovilaSDKInterface.setEndLength(100);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DovilaSDKInterface.setTimeOut(3000);
                DovilaSDKInterface.setCmdPrefix(true);
                DovilaSDKInterface.uninitAudio();
            }

        } else {
            byte[] response = new byte[300];
            try {
                agent.initAudio();
                byte[] responseDelayCmd = Utils.buildResponseDelayCommand(300);
                byte[] responsePreLengthCmd = Utils.buildResponsePreLengthCommand(100);

                agent.setCmdPrefix(false);
                agent.transCommand(responseDelayCmd, responseDelayCmd.length, response, 200);
                agent.transCommand(responsePreLengthCmd, responsePreLengthCmd.length, response, 200);

                agent.setPreLength(100);
                agent.setEndLength(100);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                agent.setTimeOut(3000);
                agent.setCmdPrefix(true);
                agent.uninitAudio();
            }
        }
    }

    // 将配置中不为 "n" 的参数应用到 agent
    public static void runnableConfigs(final AudioAgent agent, MobileConfig mConfig) {
        // Does nothing when either argument is null.
        if (agent == null || mConfig == null) {
            return;
        }

        // The baud rate is applied unconditionally; every later setting is skipped when its string
        // is null or "n".
        agent.changeBaudrate(mConfig.getBaudrate());

        if (mConfig.getMinAmplitude() != null && !mConfig.getMinAmplitude().equals("n")) {
            // Integer.valueOf throws NumberFormatException for non-numeric text. That exception is
            // not caught here and reaches the caller, while settings applied before it stay
            // applied.
            int minAvailableAmplitude = Integer.valueOf(mConfig.getMinAmplitude());
            agent.setMinAvailableAmplitude(minAvailableAmplitude);
        }

        if (mConfig.getSampleRate() != null && !mConfig.getSampleRate().equals("n")) {
            int sampleRate = Integer.valueOf(mConfig.getSampleRate());
            agent.changeSampleRate(sampleRate);
        }

        if (mConfig.getPlayDelay() != null && !mConfig.getPlayDelay().equals("n")) {
            int playDelay = Integer.valueOf(mConfig.getPlayDelay());
            agent.setPlayDelay(playDelay);
        }

        if (mConfig.getMaxAmplitude() != null && !mConfig.getMaxAmplitude().equals("n")) {
            // The config's MaxAmplitude value is passed to setMaxAmpDecodeTime.
            int stableAmpMutilple = Integer.valueOf(mConfig.getMaxAmplitude());
            agent.setMaxAmpDecodeTime(stableAmpMutilple);
        }

        if (mConfig.getPreLength() != null && !mConfig.getPreLength().equals("n")) {
            int preLength = Integer.valueOf(mConfig.getPreLength());
            // Only values above 100 are applied: "150" sets 150, while "80" or "100" keep the
            // agent's current pre length.
            if (preLength > 100) {
                agent.setPreLength(preLength);
            }
        }
    }

    // 从卡片获取配置文件
    public static boolean setUpMobileConfig(AudioAgent agent) {
        // Returns true only when doConfig succeeds; a null agent, a false result or an exception
        // gives false.
        if (agent == null) {
            return false;
        }
        try {
            agent.setCmdPrefix(false);
            // 无回复
            agent.setTimeOut(10);
            // doConfig runs with a 10 ms timeout. The prefix and the 3000 ms timeout are restored
            // afterwards on every path.
            if (agent.doConfig()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            agent.setCmdPrefix(true);
            agent.setTimeOut(3000);
        }
        return false;
    }

}
