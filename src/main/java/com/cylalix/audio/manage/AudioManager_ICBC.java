/*
 * Picks and installs the AudioAgent for a connected audio device. With no device info, doConnect
 * probes the configurations in the inherited configList. It prefers the entry for the first of two
 * fixed device types, then the second. Otherwise it falls back to the driver's static interface,
 * trying two baud-rate codes in turn and building an agent from the default config that matches
 * the reported product number. The agent it settles on is stored in the inherited static agent
 * field, which setCmdPrefix uses.
 */
package com.cylalix.audio.manage;

import android.content.Context;
import android.util.Log;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.manage.model.Baudrate;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.util.AgentUtil;
import com.cylalix.audio.manage.util.XmlUtil;

public class AudioManager_ICBC extends AudioManager<Boolean,Context,Object>{

	private static String TAG = "AudioManager_ICBC";

	/**
	 * Does nothing while agent is null, for example before any connect has stored one.
	 */
	public static void setCmdPrefix(boolean enable) {
		if (agent != null) {
			agent.setCmdPrefix(enable);
		}
	}
	
	public AudioManager_ICBC(){
		super();
	}
	
	@Override
	protected boolean doConnect(String deviceInfo) {
		if (deviceInfo == null) {
			Log.d(TAG,
					"<><><><><><><><><><>1 deviceInfo:"
							+ deviceInfo);
			try {
					// A null or empty configList skips all probing and returns false.
					if ((configList != null) && (configList.size() > 0)) {
						
						MobileConfig deviceConfig = getConfigByArgs("A10071623");
						MobileConfig deviceConfigone = getConfigByArgs("A100071142");
						
						if (deviceConfig != null) {
							Log.e(TAG,
									"<><><><><><><><><><>71623:");
							AudioAgent agent = new AudioAgent(deviceConfig);
							AgentUtil.runnableConfigs(agent, deviceConfig);
							// A null pn makes pn.equals throw, and the outer catch turns that into
							// false.
							String pn = AgentUtil.queryDeviceInfo(agent);
							Log.e(TAG, "pn:" + pn);
							AudioManager_ICBC.agent = agent;
							// A non-empty pn that matches neither type keeps the first agent
							// without setUpMobileConfig, and the method still returns true.
							if (pn.equals("A10071623")) {
								AgentUtil.setUpMobileConfig(agent);
							} else if (pn.equals("A100071142")) {
								if (deviceConfigone != null) {
									// the device answered as the other model: switch to its configuration
									agent.uninitAudio();
									AudioAgent agent1 = new AudioAgent(
											deviceConfigone);
									agent1.initAudio();
									AgentUtil.setUpMobileConfig(agent1);
									// If deviceConfigone is null, the first agent stays installed
									// even though pn named the other type.
									AudioManager_ICBC.agent = agent1;
								}
							}
							if (!pn.equals("")) {
								return true;
							}
						} else if (deviceConfigone != null) {
							Log.e(TAG,
									"<><><><><><><><><><>71142:");
							AudioAgent agent = new AudioAgent(deviceConfigone);
							
							AgentUtil.runnableConfigs(agent, deviceConfigone);
							String pn = AgentUtil.queryDeviceInfo(agent);
							Log.e(TAG, "pn:" + pn);
							AudioManager_ICBC.agent = agent;
							if (!pn.equals("")) {
								return true;
							}
						} else {
							Log.e(TAG,
									"<><><><><><><><><><>default:");
							// The amplitude is set to 3000 and amp decoding is turned off first.
							// Then code BAUD_RATE_14700 (3) is tried, and BAUD_RATE_3675 (0) only
							// if that change fails or gives no non-empty pn.
							DovilaSDKInterface
									.setMinAvailableAmplitude(3000);
							DovilaSDKInterface.setEnableAmpDecode(false);
							if (DovilaSDKInterface
									.changeBaudrate(Baudrate.BAUD_RATE_14700)) {
								Log.e(TAG,
										"<><><><><><><><><><>14700:");
								String pn = AgentUtil
										.queryDeviceInfo();
								if (pn != null) {
									MobileConfig defaultConfig = XmlUtil
											.getDefaultDeviceConfig(configList,
													pn);
									// Assigns the inherited field directly, whereas the branches
									// above build a local agent and then store it through
									// AudioManager_ICBC.agent.
									agent = new AudioAgent(defaultConfig);
									try {
										agent.setEnableAmpDecode(false);
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (!pn.equals("")) {
										return true;
									}
								}
							}
							if (DovilaSDKInterface
									.changeBaudrate(Baudrate.BAUD_RATE_3675)) {
								Log.e(TAG,
										"<><><><><><><><><><>3675:");
								String pn = AgentUtil
										.queryDeviceInfo();

								if (pn != null) {
									MobileConfig defaultConfig = XmlUtil
											.getDefaultDeviceConfig(configList,
													pn);
									agent = new AudioAgent(defaultConfig);
									try {
										agent.setEnableAmpDecode(false);
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (!pn.equals("")) {
										return true;
									}
								}
							}
						}
					}
					return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		else
		{
			Log.e(TAG, "<><><><><><><><><><>else deviceInfo:" + deviceInfo);
			// Sets music volume to the stream's maximum with flags 0, so no volume UI is shown,
			// then connects with a 3000 timeout.
			android.media.AudioManager am = (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE); 
			am.setStreamVolume (android.media.AudioManager.STREAM_MUSIC,  am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC),0);
			return tryToConnect(deviceInfo, 3000);
		}
	}
	
	/**
	 * Scans in list order and returns the first non-default entry whose deviceType equals the
	 * argument, so with duplicates the earliest wins. It returns null when the list is null or
	 * nothing matches.
	 */
	protected MobileConfig getConfigByArgs(String deviceType) {
		if (configList != null) {
			for (int i = 0; i < configList.size(); i++) {
				MobileConfig config = configList.get(i);
				if (config.getDeviceType() != null
						&& config.getDeviceType().equals(deviceType)
						&& !config.isDefaultSDK()) {
					return config;
				}
			}
		}
		return null;
	}
}
