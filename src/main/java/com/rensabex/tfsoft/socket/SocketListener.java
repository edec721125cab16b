package com.rensabex.tfsoft.socket;

import com.rensabex.tfsoft.socket.packet.ResponsePacket;

public interface SocketListener {
    void onConnected(SocketClient socketRequest);

    void onDisconnected(SocketClient socketRequest);

    void onResponse(SocketClient socketRequest, ResponsePacket socketResponse);
}
