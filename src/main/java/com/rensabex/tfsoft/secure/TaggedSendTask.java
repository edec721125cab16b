package com.rensabex.tfsoft.secure;

import com.rensabex.tfsoft.socket.ConnectionState;

class TaggedSendTask implements Runnable {
    final SecureSocketClient owner;
    final byte tag;

    TaggedSendTask(SecureSocketClient owner, byte tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void run() {
        if(!(owner.socket != null && owner.socket.getState() == ConnectionState.Connected)){
            TraceLogger.error("InfoDES","sendTagged() 远程连接异常: 402");
            owner.callback.onError("sendTagged 远程连接异常", "402");
            return;
        }
        if(owner.sending) {
            owner.callback.onError("sendTagged 上一条数据未收到应答", "403");
            return;
        }
        owner.sending=true;
        owner.sendFrame(tag,new byte[0]);
    }
}
