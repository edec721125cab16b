/*
 * Closes the client's socket on an executor thread, so disconnectRemote returns without waiting.
 */
package com.rensabex.tfsoft.secure;

class DisconnectTask implements Runnable {
    final SecureSocketClient owner;

    DisconnectTask(SecureSocketClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TraceLogger.debug("InfoDES","disconnectRemote() ===>> disconnect()");
        owner.socket.disconnect();
    }
}
