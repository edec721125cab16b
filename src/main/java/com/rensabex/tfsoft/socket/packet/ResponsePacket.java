package com.rensabex.tfsoft.socket.packet;

public class ResponsePacket {
    private final byte[] data;

    public ResponsePacket(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
