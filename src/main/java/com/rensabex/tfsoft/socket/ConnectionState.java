package com.rensabex.tfsoft.socket;

public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected
}
