/*
 * Tests PingUtil.Execute under Robolectric by running it through ping, which records each
 * callback's result and thread while pumping the main looper. The tests cover a loopback port that
 * accepts and then closes, a URL with no port, and an empty address.
 */
package com.brasafen.css.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PingUtilTest {

    // Runs Execute as the engine does and waits on the main looper for its one callback
    private static boolean ping(String address) throws InterruptedException {
        List<Boolean> results = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        PingUtil.Execute(address, success -> { results.add(success); threads.add(Thread.currentThread()); });
        // Polls at 10 ms for at most 1000 turns, about ten seconds, and idles the main looper each
        // turn so a callback posted there can run. The loop stops at the first result.
        for (int wait = 0; results.isEmpty() && wait < 1000; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A further wait and idle gives a second callback the chance to arrive, so the size check
        // below fails if Execute answers twice.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // The callback is expected on the main looper's thread, not on the thread that did the
        // check.
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
        return results.get(0);
    }

    private static ServerSocket listen(int port) throws Exception {
        // Backlog 1, bound to loopback only; port 0 asks the system for any free port, read back
        // with getLocalPort.
        return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
    }

    @Test
    public void reachableOnlyWhileThePortAccepts() throws Exception {
        ServerSocket server = listen(0);
        String address = "http://127.0.0.1:" + server.getLocalPort() + "/";
        assertTrue(ping(address));
        server.close();
        // After close the same address must report unreachable, so a true result above comes from
        // the open port and not from the URL alone.
        assertFalse(ping(address));
    }

    @Test
    public void noPortMeansTheProtocolsDefaultPort() throws Exception {
        try (ServerSocket server = listen(80)) {
            // With no port in the URL, Execute is expected to reach 80, the http default, which
            // the server holds for this block.
            assertTrue(ping("http://127.0.0.1/"));
        }
    }

    @Test
    public void emptyAddressIsNotReachable() throws Exception {
        assertFalse(ping(""));
    }
}
