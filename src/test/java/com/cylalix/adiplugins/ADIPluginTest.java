package com.cylalix.adiplugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.device.inter.AndroidDeviceApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

import stubs.audio.AudioReaderStub;
import stubs.bluetooth.BluetoothReader;
import stubs.server.DeviceConfigsServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ADIPluginTest {

	private static final String MAC = BluetoothReader.ADDRESS;
	private static final String PARAMS = "<mobileConfig>"
			+ "<mobile model=\"other\"><deviceType>A10071623</deviceType></mobile>"
			+ "<mobile model=\"robolectric\"><deviceType>A10071623</deviceType><factory>n</factory>"
			+ "<MinAmplitude>2000</MinAmplitude><PCMBuffer>4</PCMBuffer><SampleRate>44100</SampleRate>"
			+ "<ResponseDelayFir>n</ResponseDelayFir><Timeout>3000</Timeout><PlayDelay>0</PlayDelay>"
			+ "<InitTrackArgs>1</InitTrackArgs><MaxAmplitude>16383</MaxAmplitude><PreLength>100</PreLength>"
			+ "<EndLength>100</EndLength><ResponseDelay>10</ResponseDelay><ResponsePreLength>20</ResponsePreLength>"
			+ "<_support_3675_only>n</_support_3675_only><immediate>n</immediate></mobile>"
			+ "</mobileConfig>";
	private static final String BT_DEVICES = "<btdevices><version>2</version>"
			+ "<device type=\"P20071220\"><from>AABBCC000000</from><to>AABBCCFFFFFF</to></device></btdevices>";

	private final Context context = RuntimeEnvironment.getApplication();
	private final AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<Boolean, Context, Object>();
	private DeviceConfigsServer server;

	@Before
	public void setUp() throws Exception {
		server = new DeviceConfigsServer(PARAMS, BT_DEVICES);
		ADIPlugin.setDefaultServerIP("127.0.0.1");
		ADIPlugin.setDefaultServerPort(String.valueOf(server.getPort()));
		ADIPlugin.setAllowOnlineInteraction(false);
		ADIPlugin.setAudioDevicePN("D20063240");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private File failFile() {
		return new File(context.getFilesDir(), "fail.xml");
	}

	@Test
	public void audioConnectsThroughTheApi() {
		AudioReaderStub.install();
		assertTrue(api.init(context, AndroidDeviceApi.AUDIO_DEVICE));
		assertTrue(ADIPlugin.connectAudioDevice(api, context, false));
		assertFalse(failFile().exists());
	}

	@Test
	public void afterAFailureAudioConnectsOnlyWhenTheDialogIsConfirmed() throws Exception {
		AudioReaderStub.install();
		api.init(context, AndroidDeviceApi.AUDIO_DEVICE);
		assertTrue(failFile().createNewFile());
		assertFalse(ADIPlugin.connectAudioDevice(api, context, false));

		final boolean[] result = new boolean[1];
		Thread caller = new Thread(new Runnable() {
			public void run() {
				result[0] = ADIPlugin.connectAudioDevice(api, context, true);
			}
		});
		caller.start();
		AlertDialog dialog = null;
		for (int i = 0; i < 6000 && dialog == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		}
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		caller.join(60000);
		assertTrue(result[0]);
		assertFalse(failFile().exists());
	}

	@Test
	public void aFailedAudioConnectWritesFailXmlAndUploadsThePhone() throws Exception {
		AudioReaderStub.install();
		AudioReaderStub.silent = true;
		ADIPlugin.setAllowOnlineInteraction(true);
		ADIPlugin.setAudioDevicePN("X10000001");
		api.init(context, AndroidDeviceApi.AUDIO_DEVICE);
		assertFalse(ADIPlugin.connectAudioDevice(api, context, false));
		assertTrue(failFile().exists());
		for (int i = 0; i < 3000 && server.uploads("uploadUnsupportPhone").isEmpty(); i++) {
			Thread.sleep(10);
		}
		List<Map<String, String>> uploads = server.uploads("uploadUnsupportPhone");
		assertEquals("X10000001", uploads.get(0).get("deviceType"));
		assertEquals("robolectric", uploads.get(0).get("model"));
	}

	@Test
	public void audioParamsMissingForThePnAreDownloadedAndUsed() {
		AudioReaderStub.install();
		ADIPlugin.setAllowOnlineInteraction(true);
		ADIPlugin.setAudioDevicePN("A10071623");
		api.init(context, AndroidDeviceApi.AUDIO_DEVICE);
		AudioManager<?, ?, ?> manager = (AudioManager<?, ?, ?>) api.getDelegate();
		assertFalse(manager.checkAudioParamsExistingState("A10071623"));
		assertTrue(ADIPlugin.connectAudioDevice(api, context, false));
		assertTrue(manager.checkAudioParamsExistingState("A10071623"));
	}

	@Test
	public void bluetoothConnectsWithAnUntriedTypeAndSavesIt() {
		BluetoothReader.install();
		assertTrue(api.init(context, AndroidDeviceApi.BT_DEVICE));
		assertTrue(ADIPlugin.connectBTDevice(api, MAC, context));
		assertEquals(0x51, BluetoothParamHelper.getSavedParam(context, MAC));
	}

	@Test
	public void aLowSuccessTypeIsReportedAndTheServersTypeIsUsed() {
		BluetoothReader.install();
		api.init(context, AndroidDeviceApi.BT_DEVICE);
		BluetoothParamHelper.saveParam(context, MAC, 0x51, true);
		for (int type : new int[] { 0x51, 0x52 }) {
			context.getSharedPreferences("TRANSCOMMAND_STATISTICS" + MAC + type, Context.MODE_PRIVATE).edit()
					.putInt("total", 10).putInt("success", 2).commit();
		}
		server.putBtParam(MAC, "53");
		assertTrue(ADIPlugin.connectBTDevice(api, MAC, context));
		assertEquals(0x53, BluetoothParamHelper.getSavedParam(context, MAC));
		Map<String, String> low = server.uploads("uploadLowSuccessPhone").get(0);
		assertEquals("81", low.get("commType"));
		assertEquals("0.2", low.get("percent"));
		assertTrue(BluetoothParamHelper.isUploaded(context, MAC, 0x51));
	}

	@Test
	public void macMapsToThePnOfTheAssetThenOfTheServersNewerList() {
		assertEquals("D20063240", ADIPlugin.getBtPnFromMac(MAC, context, null));
		assertNull(ADIPlugin.getBtPnFromMac("AA:BB:CC:00:00:01", context, null));
		ADIPlugin.setAllowOnlineInteraction(true);
		assertEquals("P20071220", ADIPlugin.getBtPnFromMac("AA:BB:CC:00:00:01", context, null));
		assertNull(ADIPlugin.getBtPnFromMac(MAC, context, null));
	}

	@Test
	public void setAdiBtPNAppliesThePnsConnType() {
		BluetoothReader.install();
		api.init(context, AndroidDeviceApi.BT_DEVICE);
		assertTrue(ADIPlugin.setAdiBtPN(api, "D20063240"));
		assertEquals(0x52, BlueToothConfig.getBtConnType());
	}
}
