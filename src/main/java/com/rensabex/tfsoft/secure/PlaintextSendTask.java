/*
 * Sends the stored payload through the owning client as a frame tagged 0xa0, but only while the
 * owner's socket is connected and no earlier send is still pending; otherwise it reports an error
 * through the owner's callback.
 */
package com.rensabex.tfsoft.secure;

import com.rensabex.tfsoft.socket.ConnectionState;

class PlaintextSendTask implements Runnable {
    final SecureSocketClient owner;
    final byte[] payload;

    PlaintextSendTask(SecureSocketClient owner, byte[] payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        // A null or unconnected socket reports code 402 and sends nothing.
        if(!(owner.socket != null && owner.socket.getState() == ConnectionState.Connected)){
            TraceLogger.error("InfoDES","plaintextEncryption() 远程连接异常: 402");
            owner.callback.onError("plaintextEncryption 远程连接异常", "402");
            return;
        }
        if(owner.sending) {
            owner.callback.onError("plaintextEncryption 上一条数据未收到应答", "403");
            return;
        }
        // The flag is set before sending, so any later run reports 403 while it stays true.
        owner.sending=true;
        owner.sendFrame((byte)0xa0,payload);
    }
}
