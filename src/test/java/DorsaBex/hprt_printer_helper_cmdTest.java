package DorsaBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric like the other tests that load a JNI library: it loads in one class loader per JVM
@RunWith(RobolectricTestRunner.class)
public class hprt_printer_helper_cmdTest {

    @Test
    public void buildsACommandWithItsLengthAndRefusesATooSmallBuffer() {
        hprt_printer_helper_cmd printer = new hprt_printer_helper_cmd();
        byte[] cmds = new byte[8];
        int[] realSize = new int[1];
        assertEquals(0, printer.hprt_cmd_print_and_feed_n_line_wrap(0, 3, cmds, cmds.length, realSize));
        assertEquals(3, realSize[0]);
        assertArrayEquals(new byte[] {0x1B, 0x64, 0x03, 0, 0, 0, 0, 0}, cmds);

        byte[] small = new byte[1];
        assertNotEquals(0, printer.hprt_cmd_initialize_printer_wrap(0, small, small.length, realSize));
        assertArrayEquals(new byte[1], small);
        assertEquals(3, realSize[0]);
    }
}
