/*
 * Receives socket events for a SecureSocketClient and drives its handshake and data steps from
 * incoming bytes. A connect starts the handshake, and a disconnect reports 401. Each response is
 * routed by its first byte: 0x88 is a remote error, 0x81 a server hello with certificate, 0x86 an
 * HMAC frame and 0x89 encrypted data. A frame that arrives short is parked in the owner's
 * pendingData, expectedLength and mergeType, with readyForNewFrame cleared, and later chunks are
 * appended through appendFragment.
 */
package com.rensabex.tfsoft.secure;

import com.rensabex.tfsoft.socket.SocketClient;
import com.rensabex.tfsoft.socket.SocketListener;
import com.rensabex.tfsoft.socket.packet.ResponsePacket;

class ChannelListener implements SocketListener {
    final SecureSocketClient owner;
    /**
     * Start of a 0x81 frame too short to reveal the second frame's length. It is prepended to the
     * next chunk and cleared on use and on every connect.
     */
    private byte[] certPrefix;

    ChannelListener(SecureSocketClient owner) {
        this.owner = owner;
    }

    @Override
    public void onDisconnected(SocketClient socketRequest) {
        owner.callback.onError("socket disConnection", "401");
        TraceLogger.error("InfoDES","socket disConnection:　401");
        owner.sending = false;
        // Closing the socket and card link happens only when a reconnect was flagged, and the flag
        // is cleared first so it acts once.
        if (owner.reconnectPending) {
            owner.reconnectPending = false;
            owner.closeSocket();
        }
    }

    @Override
    public void onResponse(SocketClient socketRequest, ResponsePacket socketResponse) {
        byte[] data= socketResponse.getData();
        TraceLogger.debug("InfoDES","onResponse() revc data: ");
        try {
            if(certPrefix!=null){
                byte[] merged=new byte[certPrefix.length+data.length];
                System.arraycopy(certPrefix,0,merged,0,certPrefix.length);
                System.arraycopy(data,0,merged,certPrefix.length,data.length);
                data=merged;
                certPrefix=null;
            }
            // A frame is mid-assembly, so every chunk goes to appendFragment whatever its first
            // byte, because continuation bytes carry no tag.
            if(!owner.readyForNewFrame){
                if(owner.mergeType ==0){
                    return;
                }
                owner.appendFragment(owner.pendingData,data, owner.expectedLength);
                TraceLogger.debug("InfoDES","数据长度不够 "+" mergeDataType: "+ owner.mergeType +" isMergeData： ");
                return;
            }
            if(data[0]==(byte)0x88){
                TraceLogger.error("InfoDES","remote error: " + ByteUtils.toHexString(data) );
                owner.callback.onError("remote error ", ByteUtils.toHexString(data));
                owner.sending = false;
                return;
            }
            if(data[0]==(byte)0x81) {
                byte[] head=data;
                // Length is little-endian in bytes 1 and 2. For example, head[1]=0x10 and
                // head[2]=0x01 give 1*256+16 = 272, so the 0x81 frame ends at 275 and the next
                // frame's length bytes sit at 276 and 277.
                int totalLength=ByteUtils.toUnsigned(head[2])*256+ ByteUtils.toUnsigned(head[1]);
                int expectLength=totalLength+3;
                // Reading those two length bytes needs expectLength+3 bytes. With fewer, the chunk
                // is held in certPrefix rather than entering the reassembly state.
                if(data.length<expectLength+3){
                    //证书长度未到达，等待后续数据
                    certPrefix=data;
                    return;
                }
                int certificateLength=ByteUtils.toUnsigned(head[2+expectLength])*256+ ByteUtils.toUnsigned(head[1+expectLength]);
                int expectLength2=expectLength+3+certificateLength;

                // Only an exact size is parsed now; any other length is parked with mergeType 1
                // and finished by dispatchMergedData.
                if(expectLength2==data.length){
                    owner.parseServerCert2(data);
                }else{
                    //数据不完整，等待后续数据
                    owner.mergeType =1;
                    owner.readyForNewFrame=false;
                    owner.expectedLength=expectLength2;
                    owner.pendingData=data;
                    TraceLogger.debug("InfoDES","数据长度不够"+" mergeDataType: "+ owner.mergeType +" 长度不相等： ");
                }
            }else if(data[0]==(byte)0x86){
                //解析数据体
                int expectLength2=ByteUtils.toUnsigned(data[2])*256+ ByteUtils.toUnsigned(data[1])+3;
                if(expectLength2==data.length){
                    owner.verifyHmac(data);
                }else{
                    //数据不完整，等待后续数据
                    owner.mergeType =2;
                    owner.readyForNewFrame=false;
                    owner.expectedLength=expectLength2;
                    owner.pendingData=data;
                    TraceLogger.debug("InfoDES","数据长度不够"+" mergeDataType: "+ owner.mergeType +" 长度不相等： ");
                }
            }else if(data[0]==(byte)0x89) {
                int expectLength2 = ByteUtils.toUnsigned(data[2]) * 256 + ByteUtils.toUnsigned(data[1]) + 3;
                if (expectLength2 == data.length) {
                    // The 3-byte header is removed because decryptServerData takes only the
                    // payload.
                    byte[] datas=new byte[data.length-3];
                    System.arraycopy(data,3,datas,0,datas.length);
                    owner.decryptServerData(datas);
                } else {
                    //数据不完整，等待后续数据
                    owner.mergeType =3;
                    owner.readyForNewFrame=false;
                    owner.expectedLength=expectLength2;
                    owner.pendingData=data;
                    TraceLogger.debug("InfoDES","数据长度不够"+" mergeDataType: "+ owner.mergeType +" 长度不相等： ");
                }
            }else{
                if(owner.mergeType ==0){
                    return;
                }
                owner.appendFragment(owner.pendingData,data, owner.expectedLength);
                TraceLogger.debug("InfoDES","数据长度不够"+" mergeDataType: "+ owner.mergeType +" 意外数据 isMergeData： ");
            }
        } catch (Exception e) {
            TraceLogger.error("InfoDES","SDSC error: "+e.getMessage());
            owner.callback.onError("SDSC error", e.getMessage());
        }
    }

    @Override
    public void onConnected(SocketClient socketRequest) {
        TraceLogger.debug("InfoDES","socket connection:　400");
        owner.sending = false;
        // Drops a partial 0x81 start left from the previous connection before the new handshake
        // begins.
        certPrefix = null;
        owner.setupSecureChannel();
    }
}
