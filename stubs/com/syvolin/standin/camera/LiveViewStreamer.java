// Stand-in for the camera (a device), not part of the app: the camera's live-view UDP stream in the
// firmware < 3.2 layout that view/LiveView reads on its Java path: one datagram per frame = RTP header
// (12 bytes) + 2048 bytes of camera-parameter JSON (space padded) + a JPEG.
package com.syvolin.standin.camera;

import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

final class LiveViewStreamer {
    static final int PARAMS_SIZE = 2048;
    /** The app's frame receiver listens here; a frame every 200 ms. */
    private static final int PORT = 54321;
    private static final long INTERVAL_MS = 200;

    private final Callable<String> params;
    private final Callable<byte[]> frame;
    private volatile Thread thread;
    volatile long framesSent;

    LiveViewStreamer(Callable<String> params, Callable<byte[]> frame) {
        this.params = params;
        this.frame = frame;
    }

    synchronized void start() {
        if (thread != null) return;
        thread = new Thread(this::run, "camera-standin-liveview");
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) t.interrupt();
    }

    private void run() {
        int seq = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            while (thread == Thread.currentThread()) {
                byte[] json = params.call().getBytes(StandardCharsets.UTF_8);
                byte[] jpeg = frame.call();
                ByteBuffer b = ByteBuffer.allocate(12 + PARAMS_SIZE + jpeg.length);
                b.put((byte) 0x80).put((byte) 26).putShort((short) seq++) // RTP v2, payload type 26 (JPEG)
                        .putInt((int) (System.nanoTime() / 11111)).putInt(0x43414d31); // 90 kHz clock, SSRC
                byte[] block = new byte[PARAMS_SIZE];
                Arrays.fill(block, (byte) ' ');
                System.arraycopy(json, 0, block, 0, Math.min(json.length, PARAMS_SIZE));
                b.put(block).put(jpeg);
                socket.send(new DatagramPacket(b.array(), b.capacity(), loopback, PORT));
                framesSent++;
                Thread.sleep(INTERVAL_MS);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
