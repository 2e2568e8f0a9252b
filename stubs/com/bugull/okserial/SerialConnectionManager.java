// Stand-in for okserial's SerialConnectionManager (okserial is served by no registry): only what this
// project calls. A serial port is stood in for by a TCP connection to that port number on this machine's
// loopback address, where the Acuma module stand-in (or a test) listens.
package com.bugull.okserial;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.Consumer;

public class SerialConnectionManager {
    private final Socket socket;

    /**
     * Opens the port and starts reading it: each message that the parser finds goes to the receiver
     * on the main thread.
     */
    public SerialConnectionManager(String port, IParser parser, Consumer<SerialData> receiver) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
        Handler main = new Handler(Looper.getMainLooper());
        Thread reader = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            byte[] chunk = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                for (int n; (n = in.read(chunk, 0, Math.min(chunk.length, buffer.remaining()))) > 0; ) {
                    buffer.put(chunk, 0, n);
                    List<SerialData> messages = parser.parse(buffer);
                    if (messages != null) {
                        for (SerialData message : messages) {
                            main.post(() -> receiver.accept(message));
                        }
                    }
                }
            } catch (IOException e) {
                Log.w("SerialConnectionManager", "port " + port + " closed", e);
            }
        }, "serial-" + port);
        reader.setDaemon(true);
        reader.start();
    }

    public void send(ISendable sendable) {
        try {
            socket.getOutputStream().write(sendable.parse());
        } catch (IOException e) {
            Log.e("SerialConnectionManager", "write failed", e);
        }
    }
}
