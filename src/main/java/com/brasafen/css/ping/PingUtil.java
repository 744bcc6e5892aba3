/*
 * Tests whether the host and port named by a URL accept a TCP connection, and reports true or
 * false. The probe runs on a background thread and the answer is posted back to the Android main
 * thread.
 */
package com.brasafen.css.ping;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

class PingUtil {
    public interface Callback {
        void Result(boolean success);
    }

    /**
     * Returns at once and starts a new single-thread executor on each call. The callback gets
     * false on any failure, including a malformed URL.
     */
    public static void Execute(String address, final Callback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final AtomicBoolean success = new AtomicBoolean(false);
                try {
                    URL url = new URL(address);
                    // A host that can't be resolved throws here, so the result stays false.
                    String ipAddress = InetAddress.getByName(url.getHost()).getHostAddress();
                    // URLs without an explicit port fall back to the protocol's default port
                    int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                    Socket socket = new Socket();
                    // Waits at most 3000 ms. A refused or timed-out connection throws.
                    socket.connect(new InetSocketAddress(ipAddress, port), 3000);
                    socket.close();
                    success.set(true);
                } catch (Exception e) {
                    // unreachable or invalid address: result stays false
                }
                // Because the handler is bound to the main looper, the callback runs on the main
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.Result(success.get());
                    }
                });
            }
        });
        // Lets the submitted task finish, then frees the worker thread.
        executor.shutdown();
    }


}
