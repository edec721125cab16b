package com.rensabex.tfsoft.secure;

import com.rensabex.tfsoft.socket.ConnectionState;

class EncryptedSendTask implements Runnable {
    final SecureSocketClient owner;
    final byte[] payload;

    EncryptedSendTask(SecureSocketClient owner, byte[] payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        if(!(owner.socket != null && owner.socket.getState() == ConnectionState.Connected)){
            TraceLogger.error("InfoDES","encryption() 远程连接异常: 402");
            owner.callback.onError("encryption 远程连接异常", "402");
            return;
        }
        if(owner.sending) {
            owner.callback.onError("encryption 上一条数据未收到应答", "403");
            return;
        }
        owner.sending=true;
        try {
            TraceLogger.debug("InfoDES","encryption() 加密数据, me send tf: ");
            byte[] retData = owner.cardCommander.execute(15, payload);
            TraceLogger.debug("InfoDES","encryption() 加密数据, tf send me: ");
            String retCode = owner.getStatusCode(retData);
            if (retCode.equals("9000")) {
                byte[] encrypted=new byte[retData.length-2];
                System.arraycopy(retData,0,encrypted,0,encrypted.length);
                owner.sendFrame((byte)0x89,encrypted);
            } else {
                owner.sending=false;
                TraceLogger.error("InfoDES","encrypt error: "+retCode);
                owner.callback.onError("encrypt error", retCode);
            }
        } catch (Exception e) {
            owner.sending=false;
            TraceLogger.error("InfoDES","encryption() SDSC error: "+e.getMessage());
            owner.callback.onError("SDSC error", e.getMessage());
        }
    }
}
