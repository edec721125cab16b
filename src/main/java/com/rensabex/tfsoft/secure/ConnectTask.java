/*
 * Runs on the client's executor: after a 300 ms pause it resets frame reassembly to idle and opens
 * the socket, and an interrupted sleep skips the connect.
 */
package com.rensabex.tfsoft.secure;

class ConnectTask implements Runnable {
    final SecureSocketClient owner;

    ConnectTask(SecureSocketClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(300);
            owner.readyForNewFrame=true;
            owner.expectedLength=0;
            owner.pendingData=null;
            owner.mergeType =0;
            TraceLogger.debug("InfoDES","connectRemote() ===>> connect()");
            owner.socket.connect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
