package com.rensabex.tfsoft.socket;

import com.rensabex.tfsoft.socket.packet.ResponsePacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * TCP 客户端: connect() 在自己的线程里连接, 回调 onConnected, 然后循环读取, 每段数据交给 onResponse;
 * 连接失败、读超时(settings 的 timeout 毫秒内没有数据)、对端关闭或 disconnect() 都回调一次 onDisconnected。
 */
public class SocketClient {
    public static class Settings {
        long timeout;

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }
    }

    private final String ip;
    private final int port;
    private final Settings settings = new Settings();
    private int connectTimeout;
    private SocketListener listener;
    private volatile ConnectionState state = ConnectionState.Disconnected;
    private volatile Socket socket;

    public SocketClient(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setListener(SocketListener listener) {
        this.listener = listener;
    }

    public ConnectionState getState() {
        return state;
    }

    public void connect() {
        final Socket s = new Socket();
        synchronized (this) {
            if (state != ConnectionState.Disconnected) {
                return;
            }
            state = ConnectionState.Connecting;
            socket = s;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(s);
            }
        }, "SocketClient").start();
    }

    private void readLoop(Socket s) {
        try {
            s.connect(new InetSocketAddress(ip, port), connectTimeout);
            s.setSoTimeout((int) settings.timeout);
            state = ConnectionState.Connected;
            listener.onConnected(this);
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                listener.onResponse(this, new ResponsePacket(Arrays.copyOf(buf, n)));
            }
        } catch (IOException e) {
            // 连接失败、读超时或连接已关闭
        }
        close(s);
    }

    public void send(byte[] data) {
        Socket s = socket;
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            close(s);
        }
    }

    public void disconnect() {
        close(socket);
    }

    private void close(Socket s) {
        synchronized (this) {
            if (s == null || s != socket || state == ConnectionState.Disconnected) {
                return;
            }
            state = ConnectionState.Disconnected;
        }
        try {
            s.close();
        } catch (IOException e) {
            // 已关闭
        }
        listener.onDisconnected(this);
    }
}
