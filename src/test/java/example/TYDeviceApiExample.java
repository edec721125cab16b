package example;

import android.content.Context;

import com.cylalix.device.api.TYDeviceApi;
import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.device.utils.GPMethods;

import java.util.Arrays;

import DorsaBex.hprt_printer_helper_cmd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.audio.AudioReaderStub;
import stubs.bluetooth.BluetoothReader;

/**
 * The library's example: the host app's part, under Robolectric, with the stand-in readers of stubs/.
 * Run: mvn -B test -Dtest=TYDeviceApiExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TYDeviceApiExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        TYDeviceApi api = new TYDeviceApi(context);

        AudioReaderStub.install(); // a reader on the headphone jack
        api.initDevice(TYDeviceType.AUDIO_DEVICE);
        System.out.println("example: audio connected: " + api.connectDevice(null));
        System.out.println("example: audio device SN: " + api.getDeviceSN());
        System.out.println("example: audio swipeCard: " + api.swipeCard("100", "240101120000", (byte) 0));
        api.disconnect();

        BluetoothReader.install(); // a reader in Bluetooth range
        api.initDevice(TYDeviceType.BT_DEVICE);
        System.out.println("example: bluetooth connected: " + api.connectDevice(BluetoothReader.ADDRESS));
        System.out.println("example: bluetooth device SN: " + api.getDeviceSN());
        System.out.println("example: bluetooth PIN block: " + api.requestPin());
        api.disconnect();

        hprt_printer_helper_cmd printer = new hprt_printer_helper_cmd(); // the printer's command builder
        byte[] cmds = new byte[16];
        int[] size = new int[1];
        printer.hprt_cmd_initialize_printer_wrap(0, cmds, cmds.length, size);
        System.out.println("example: printer initialize: " + GPMethods.bytesToHexString(Arrays.copyOf(cmds, size[0])));
        printer.hprt_cmd_print_and_feed_n_line_wrap(0, 3, cmds, cmds.length, size);
        System.out.println("example: printer feed 3 lines: " + GPMethods.bytesToHexString(Arrays.copyOf(cmds, size[0])));
    }
}
