package com.cylalix.bluetooth.manage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetooth.util.ConfigUtils;
import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.util.Protocols;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import stubs.bluetooth.BluetoothReader;
import stubs.card.CardAnswers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlueToothManageTest {

	private static final byte[] PN_CMD = { (byte) 0xFE, 0x01, 0x01, 0x03, 0x00 };

	private final Context context = RuntimeEnvironment.getApplication();
	private final BlueToothManage<Boolean, Context, Object> manage = new BlueToothManage<Boolean, Context, Object>();
	private BluetoothDevice reader;

	@Before
	public void setUp() {
		reader = BluetoothReader.install();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
	}

	private void connect() {
		assertTrue(manage.init(context));
		assertTrue(manage.connect(reader));
	}

	private byte[] apdu(byte[] cmd) {
		byte[] resp = new byte[300];
		int len = manage.transCommand(cmd, cmd.length, resp, 3000);
		return len < 0 ? null : Arrays.copyOf(resp, len);
	}

	@Test
	public void initSwitchesOnAndTakesTheConfigOfThePnWithTheParamsOverIt() {
		assertTrue(manage.init(context, null, "3", "D20063240"));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(0x53, BlueToothConfig.getBtConnType()); // channel 5 of the PN's entry, way 3 of the params
		assertNotNull(ConfigUtils.readConfig(context, ConfigUtils.MOBILECONFIGS));
	}

	@Test
	public void setConnFromConfigPicksThePnsEntryOverTheStar() {
		assertTrue(manage.init(context));
		Class<?>[] types = { String.class };
		manage.callMethod(new Object[] { "setConnFromConfig", manage, new Object[] { "OTHER" }, types });
		assertEquals(0x51, BlueToothConfig.getBtConnType());
		manage.callMethod(new Object[] { "setConnFromConfig", manage, new Object[] { "D20063240" }, types });
		assertEquals(0x52, BlueToothConfig.getBtConnType());
	}

	@Test
	public void downloadedParamsReplaceTheCachedConfig() {
		assertTrue(manage.init(context));
		assertFalse(manage.checkBTParamsExistingState("X1"));
		assertTrue(manage.downloadNetParams(
				"<mobile model=\"m\"><deviceType>X1</deviceType><factory/><connType>21</connType></mobile>"));
		assertTrue(manage.checkBTParamsExistingState("x1"));
		assertFalse(manage.checkBTParamsExistingState("D20063240"));
	}

	@Test
	public void discoveryPutsTheReaderInTheDeviceMap() throws InterruptedException {
		assertTrue(manage.init(context));
		assertTrue(manage.startDiscovery());
		for (int i = 0; i < 400 && BlueToothConfig.getDeviceMap().isEmpty(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(reader, BlueToothConfig.getDeviceMap().get(BluetoothReader.ADDRESS));
		assertTrue(manage.cancelDiscovery());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void connectWaitsForTheAclLink() {
		connect();
		assertTrue(manage.isConnected());
		assertTrue(BlueToothUtil.ACL_BT_CONN_STATE);
		assertEquals(BluetoothReader.ADDRESS, BlueToothConfig.currentBtAddress);
	}

	@Test
	public void aWrongAddressDoesNotConnectAndTheReaderStillAnswers() {
		assertTrue(manage.init(context));
		assertFalse(manage.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11")));
		assertFalse(manage.isConnected());
		assertTrue(manage.connect(reader));
		assertArrayEquals(CardAnswers.answer(PN_CMD, PN_CMD.length), apdu(PN_CMD));
	}

	@Test
	public void connectKeepsToTheConfiguredWayWhenOthersAreForbidden() throws IOException {
		assertTrue(manage.init(context, null, "2"));
		// way 2 gets Robolectric's one socket of createRfcommSocketToServiceRecord: closed, it refuses
		reader.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
		manage.forbidMultiConnectTypes(true);
		try {
			assertFalse(manage.connect(reader));
			assertFalse(manage.isConnected());
		} finally {
			manage.forbidMultiConnectTypes(false);
		}
		assertTrue(manage.connect(reader)); // way 2 fails again, way 1 serves
	}

	@Test
	public void transCommandReturnsTheCardsAnswerAndCountsTheCalls() {
		connect();
		byte[] answer = CardAnswers.answer(PN_CMD, PN_CMD.length);
		assertArrayEquals(answer, apdu(PN_CMD));
		BluetoothReader.waitFrames = 1;
		assertArrayEquals(answer, apdu(PN_CMD));
		BluetoothReader.waitFrames = 0;
		BluetoothReader.pieceSize = 4;
		assertArrayEquals(answer, apdu(PN_CMD));
		BluetoothReader.pieceSize = 0;
		apdu(PN_CMD);
		apdu(PN_CMD);
		SharedPreferences stats = context.getSharedPreferences("TRANSCOMMAND_STATISTICS" + BluetoothReader.ADDRESS
				+ BlueToothConfig.getBtConnType(), Context.MODE_PRIVATE);
		assertEquals(5, stats.getInt("total", 0));
		assertEquals(5, stats.getInt("success", 0));
	}

	@Test
	public void powerOnGivesTheAtrAndPowerOffTheSlotStatus() {
		connect();
		assertArrayEquals(CardAnswers.ATR, manage.powerOn());
		assertTrue(manage.setDeviceParam());
		assertTrue(manage.powerOff());
	}

	@Test
	public void cancelGetsTheAbortsSlotStatus() {
		connect();
		assertTrue(manage.cancel());
		BlueToothApi.cancel(); // ends the current wait only: a raw command after it still waits for its answer
		byte[] cmd = Protocols.CCIDProtocol(PN_CMD, PN_CMD.length);
		byte[] resp = new byte[300];
		byte[] answer = CardAnswers.answer(PN_CMD, PN_CMD.length);
		assertEquals(answer.length, BlueToothApi.transCommand(cmd, cmd.length, resp));
		assertArrayEquals(answer, Arrays.copyOf(resp, answer.length));
	}

	@Test
	public void disConnectDropsTheLinkAndANewConnectionAnswers() {
		connect();
		assertTrue(manage.disConnect());
		assertFalse(manage.isConnected());
		assertFalse(BlueToothUtil.ACL_BT_CONN_STATE);
		assertTrue(manage.connect(reader));
		assertArrayEquals(CardAnswers.answer(PN_CMD, PN_CMD.length), apdu(PN_CMD));
		assertTrue(manage.closeBlueTooth());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}
}
