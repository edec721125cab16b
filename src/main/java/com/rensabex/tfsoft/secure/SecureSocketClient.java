/*
 * Runs a card-backed secure channel over a TCP socket and hands decrypted server data to a
 * ResultCallback. After connect, the handshake chains card commands and frames: the card's hello
 * goes out as 0x80, and the card checks the server's 0x81 hello and certificate. The card's 0x83,
 * 0x84 and 0x85 frames then go out in one write, the server's 0x86 HMAC is verified, and a 0x87
 * HMAC is returned before the session key is made and onSuccess reports 200. Frames are a tag
 * byte, two length bytes and a payload, and each card reply ends in a status word that must read
 * 9000 for the chain to go on. The sending flag blocks a second exchange, and readyForNewFrame,
 * mergeType, pendingData and expectedLength hold a frame that arrives in pieces.
 */
package com.rensabex.tfsoft.secure;

import android.content.Context;

import com.rensabex.tfsoft.socket.ConnectionState;
import com.rensabex.tfsoft.socket.SocketClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecureSocketClient {
    /**
     * Payload of the server's 0x81 frame, kept so sendClientSign can pass it to the card after the
     * SE certificate is read.
     */
    private byte[] serverCert;
    /**
     * seCert, clientSign and masterKey each hold a complete outgoing frame (tag 0x83, 0x84 or 0x85
     * plus length header) and are sent together by exportMasterKey2.
     */
    private byte[] seCert;
    private byte[] clientSign;
    private byte[] masterKey;
    SocketClient socket;//网络连接
    ResultCallback callback;//请求结果回调
    private ExecutorService executor;//请求线程池
    /**
     * Selects the handler that finishes a pending frame: 1 is server hello and certificate, 2 is
     * HMAC, 3 is encrypted data, and 0 means none.
     */
    int mergeType=0;//数据合并类容
    private final byte flagRsa=1,flagEcc=(byte)2,flagSymmetric=4,flagMask50=50,flagMask100=100,flagMask40=40;
    private final String
            codeOk = "200",
            codeNoRsa = "202",
            codeNoSymmetric = "203",
            codeSocketConnected = "400",
            codeSocketDisconnected = "401",
            codeRemoteError = "402",
            codeForbidden = "403",
            codeIpError = "502",
            codePortError = "503",
            codeLengthError = "504";
    private Context context=null;
    /**
     * Bytes of a split frame received so far, with expectedLength as its full size including
     * headers; ConnectTask and a completed appendFragment clear both.
     */
    byte[] pendingData;
    int expectedLength;
    /**
     * While sending is true, sendClientHello and plaintext sends return without effect. It is set
     * at the client hello and cleared by the final handshake step, decryption, disconnect, connect
     * and some error paths.
     */
    boolean sending=false,reconnectPending=false;
    boolean readyForNewFrame=true;//是否准备接受新的数据
    CardCommander cardCommander;
    /**
     * Checks the port (0 to 65535) and the IPv4 text before creating anything, throwing
     * IllegalArgumentException with 503 or 502 in the message. It then gives the socket 30-second
     * timeouts and a ChannelListener and sizes the pool at processor count plus one; callback must
     * be set before any call that can report.
     */
    public SecureSocketClient(Context context, String ip, int port, int mergeType) {
        this.context=context;
        if(port<0||port>65535) {
            throw new IllegalArgumentException("input socket port error: "+codePortError);
        }
        if(!isValidIpv4(ip)){
            throw new IllegalArgumentException("input socket ip error: "+codeIpError);
        }
        cardCommander =new CardCommander();
        socket=new SocketClient(ip,port);
        socket.getSettings().setTimeout(30000L);
        socket.setConnectTimeout(30000);
        socket.setListener(new ChannelListener(this));
        this.executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()+1);
    }

    /**
     * Reads a tag-length-value length at offset: below 0x80 the byte itself is the length;
     * otherwise its low 7 bits count the big-endian bytes that follow, and that count is added so
     * callers get the whole element size by adding 2. For example, 0x82 0x01 0x00 gives 256 + 2 =
     * 258.
     */
    private int parseLength(byte[] data,int offset){
        if((data[offset]&0x80)==0x80){
            int len=data[offset]&0x7f;
            int length=0;
            for(int i=0;i<len;i++){
                length+= (int) (ByteUtils.toUnsigned(data[offset+1+i])*(Math.pow((double)256,len-i-1)));
            }
            length+=len;
            return length;
        }else{
            return ByteUtils.toUnsigned(data[offset]);
        }
    }

    /**
     * Prefixes a 3-byte header (tag, two length bytes) to data and writes it. 0xa0 places the
     * lengthToBytes bytes in the opposite order to 0x89, and any other tag leaves both length
     * bytes zero.
     */
    void sendFrame(byte tag,byte[] data){
        byte[] sendGradeData=new byte[data.length+3];
        sendGradeData[0]=tag;
        byte[] len=ByteUtils.lengthToBytes(data.length);
        if(tag==(byte)0xa0) {
            sendGradeData[1]=len[1];
            sendGradeData[2]=len[0];
        }else if(tag==(byte)0x89) {
            sendGradeData[1]=len[0];
            sendGradeData[2]=len[1];
        }
        System.arraycopy(data,0,sendGradeData,3,data.length);
        TraceLogger.debug("InfoDES","sendCryptoData() socket send server 89orA0: ");
        socket.send(sendGradeData);

    }

   /**
    * head is the whole 0x81 frame, so head[3] is the capability byte. A missing asymmetric bit
    * reports 202, and 203 is reported unless the symmetric bit or one of the three other masks is
    * fully present; only then does the second frame go to parseCert2.
    */
   private void parseHello2(byte[] head,byte[] aKi){
        //Bit0为1→支持RSA算法；
        //Bit1为1→支持ECC算法；
        //Bit2为1→支持对称加密算法；
        byte rule=head[3];
        if((rule&flagRsa)!=flagRsa&&(rule&flagEcc)!=flagEcc) {
                TraceLogger.error("InfoDES","parseHello() Remote Error not RSA、Ecc error:　"+codeNoRsa);
                callback.onError("Remote Error not RSA、Ecc error", codeNoRsa);
                return;
            }

            if((rule&flagSymmetric)!=flagSymmetric&&(rule&flagMask50)!=flagMask50&&(rule&flagMask100)!=flagMask100&&(rule&flagMask40)!=flagMask40) {
                TraceLogger.error("InfoDES","parseHello() Remote Error not symmetry error:　"+codeNoSymmetric);
                callback.onError("Remote Error not symmetry error", codeNoSymmetric);
                return;
            }
            parseCert2(aKi);
    }

    /**
     * Only an exact match with totalLength resets the buffer and dispatches. For example, with 500
     * expected and 300 stored, a 200-byte chunk completes the frame, while a 100-byte chunk is
     * stored as 400 to wait for more.
     */
    void appendFragment(byte[] pendingData,byte[] newFragment,int totalLength){
        byte[] mergeData=new byte[pendingData.length+newFragment.length];
        System.arraycopy(pendingData,0,mergeData,0,pendingData.length);
        System.arraycopy(newFragment,0,mergeData,pendingData.length,newFragment.length);
        if (mergeData.length == totalLength) {
            //reset
            this.pendingData =null;
            expectedLength=0;
            dispatchMergedData(mergeData);
        }else {
            this.pendingData =mergeData;
        }
    }

    /**
     * Rejects text outside 7 to 15 characters, then requires a regex hit and exactly four
     * dot-separated parts that each parse to 0..255. A non-numeric part makes parseInt throw,
     * which also yields false.
     */
    private boolean isValidIpv4(String ip) {
        if(ip.length()<7||ip.length()>15) {
            return false;
        }

        boolean valid=false;
        if("".equals(ip)){
            return valid;
        }
        String regex="([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern p= Pattern.compile(regex);
        Matcher m=p.matcher(ip);
        valid=m.find();
        if(valid){
            String[] arr=ip.split("\\.");
            if(arr.length==4){
                try {
                    for (String anArr : arr) {
                        if (Integer.parseInt(anArr) < 0) {
                            valid = false;
                            break;
                        }
                        if (Integer.parseInt(anArr) > 255) {
                            valid = false;
                            break;
                        }
                    }
                }catch (Exception e){
                    valid  = false;
                }
            }else{
                valid=false;
            }
        }
        return valid;
    }
    /**
     * Reopens the listener for new frames before handling, then routes by mergeType and resets it
     * to 0; type 3 strips the 3-byte header just as the unsplit 0x89 path does.
     */
    private void dispatchMergedData(byte[] aJf){
        readyForNewFrame=true;
        switch (mergeType){
            case 1:{
                mergeType =0;
                parseServerCert2(aJf);
                break;
            }
            case 2:{
                mergeType =0;
                verifyHmac(aJf);
                break;
            }
            case 3:{
                mergeType =0;
                byte[] datas=new byte[aJf.length-3];
                System.arraycopy(aJf,3,datas,0,datas.length);
                decryptServerData(datas);
                break;
            }
            default:
                break;
        }
    }
    /**
     * Wraps the card's hello in a 0x80 frame and sends it only if the socket is connected and no
     * exchange is running; the flag set here stays held through the rest of the handshake.
     */
    private void sendClientHello(byte[] data){
        byte[] sendGradeData=new byte[data.length+3];
        sendGradeData[0]=(byte)0x80;
        byte[] len=ByteUtils.lengthToBytes(data.length);
        sendGradeData[1]=len[0];
        sendGradeData[2]=len[1];
        System.arraycopy(data,0,sendGradeData,3,data.length);
        if(!(socket != null && socket.getState() == ConnectionState.Connected)){
            TraceLogger.error("InfoDES","clientHello() 远程连接异常: "+ codeRemoteError);
            callback.onError("clientHello 远程连接异常", codeRemoteError);
            return;
        }
        if(sending) {
            return;
        }
        sending=true;
        TraceLogger.debug("InfoDES","clientHello() socket send server 80: ");
        socket.send(sendGradeData);
    }

    /**
     * Splits the buffer where the first frame ends (its little-endian length plus 3). The first
     * frame's payload becomes serverCert, and the remainder, the second frame with its header,
     * goes to parseHello2.
     */
    final void parseServerCert2(byte[] data){
        int totalLength=ByteUtils.toUnsigned(data[2])*256+ByteUtils.toUnsigned(data[1]);
        byte[] head=new byte[totalLength+3];
        byte[] tail=new byte[data.length-totalLength-3];
        System.arraycopy(data,0,head,0,totalLength+3);
        System.arraycopy(data,totalLength+3,tail,0,data.length-totalLength-3);
        serverCert=new byte[head.length-3];
        System.arraycopy(head,3,serverCert,0,head.length-3);
        TraceLogger.debug("InfoDES","parseServerCert() 81 data: ");
        TraceLogger.debug("InfoDES","parseServerCert() 82 data: ");
        parseHello2(head,tail);


    }
    /**
     * head is the second frame with its header and holds tag-length-value elements from offset 7.
     * The element at 7 (len0+2 bytes) is sent after 0xC0 0x00 as card command 9. On 9000 the
     * element at 9+len0 is skipped, and the one at 11+len0+len1 (len2+2 bytes) goes out the same
     * way as command 10, after which the SE certificate is read.
     */
    private void parseCert2(byte[] head){
        int len0=parseLength(head,8);
        int totalLength=len0+4;
        byte[] verHeadCertCommand=new byte[totalLength];
        verHeadCertCommand[0]=(byte)0xC0;//0xC0
        verHeadCertCommand[1]=(byte)0x00;
        System.arraycopy(head,7,verHeadCertCommand,2,verHeadCertCommand.length-2);
        TraceLogger.debug("InfoDES","parseCert() hash server certificate, me send tf: ");
        byte[] retData=cardCommander.execute( 9, verHeadCertCommand);
        TraceLogger.debug("InfoDES","parseCert() hash server certificate, tf send me: ");
        String retCode = getStatusCode(retData);
        if (retCode.equals("9000")) {
            int len1=parseLength(head,10+len0);
            int len2=parseLength(head,12+len0+len1);
            byte[] verBodyCertCommand=new byte[len2+4];
            verBodyCertCommand[0]=(byte)0xC0;//0xC0
            verBodyCertCommand[1]=(byte)0x00;
            System.arraycopy(head,11+len0+len1,verBodyCertCommand,2,verBodyCertCommand.length-2);
            TraceLogger.debug("InfoDES","parseCert() verify server certtificate, me send tf: ");
            retData=cardCommander.execute( 10, verBodyCertCommand);
            TraceLogger.debug("InfoDES","parseCert() verify server certtificate, tf send me: ");
            retCode = getStatusCode(retData);
            if (retCode.equals("9000")) {
                readSeCert();
            } else {
                TraceLogger.error("InfoDES","VERIFY SERVER CERTIFICATE error: "+retCode);
                callback.onError("VERIFY SERVER CERTIFICATE error", retCode);
            }
        } else {
            TraceLogger.error("InfoDES","HASH SERVER CERTIFICATE error；"+retCode);
            callback.onError("HASH SERVER CERTIFICATE error", retCode);
        }
    }
    /**
     * Card command 8 returns the client hello followed by the status word, which is cut off before
     * sending.
     */
    private void getClientHello2(){
        TraceLogger.debug("InfoDES","getClientHello() get client hello, me send tf: ");
        byte[] retData = cardCommander.execute( 8);
        TraceLogger.debug("InfoDES","getClientHello() get client hello, tf send me: ");
        String retCode = getStatusCode(retData);
        if (retCode.equals("9000")) {
            byte[] snd0=new byte[retData.length-2];
            System.arraycopy(retData,0,snd0,0,retData.length-2);
            if (socket != null && socket.getState() == ConnectionState.Connected) {
                sendClientHello(snd0);
            }else{
                TraceLogger.error("InfoDES","getClientHello() 远程连接关闭: "+ codeSocketDisconnected);
                callback.onError("getClientHello 远程连接关闭", codeSocketDisconnected);
            }

        } else {
            TraceLogger.error("InfoDES","getClientHello() GET CLIENT HELLO error: " + retCode);
            callback.onError("GET CLIENT HELLO error", retCode);
        }
    }

    /**
     * Card command 11 receives the server certificate payload, and its result is stored as a 0x84
     * frame, where retData.length+1 equals payload plus 3 header bytes.
     */
    private void sendClientSign(byte[] serverCert){
        TraceLogger.debug("InfoDES","clientSign() client sign, me send tf: ");
        byte[] retData = cardCommander.execute( 11, serverCert);
        TraceLogger.debug("InfoDES","clientSign() client sign, tf send me: ");
        String retCode = getStatusCode(retData);
        if (retCode.equals("9000")) {
            this.clientSign=new byte[retData.length+1];
            clientSign[0]=(byte)0x84;
            byte[] len= ByteUtils.lengthToBytes(retData.length-2);
            clientSign[1]=len[0];
            clientSign[2]=len[1];
            System.arraycopy(retData,0,clientSign,3,retData.length-2);
            exportMasterKey2();
        } else {
            TraceLogger.error("InfoDES","CLIENT SIGN error："+retCode);
            callback.onError("CLIENT SIGN error", retCode);
        }
    }
    /**
     * Card command 7 with parameter 0x00 yields the SE certificate as a 0x83 frame, and it must
     * run before exportMasterKey2, which reads seCert.
     */
    private void readSeCert(){
        TraceLogger.debug("InfoDES","readSECert() read SE certificate, me send tf: ");
        byte[] retData = cardCommander.execute( 7, (byte)0x00);
        TraceLogger.debug("InfoDES","readSECert() read SE certificate, tf send me: ");
        String retCode = getStatusCode(retData);
        if (retCode.equals("9000")) {
            this.seCert=new byte[retData.length+1];
            seCert[0]=(byte)0x83;
            byte[] len= ByteUtils.lengthToBytes(retData.length-2);
            seCert[1]=len[0];
            seCert[2]=len[1];
            System.arraycopy(retData,0,seCert,3,retData.length-2);
            sendClientSign(serverCert);
        } else {
            TraceLogger.error("InfoDES","READ SE CERTIFICATE error："+retCode);
            callback.onError("READ SE CERTIFICATE error", retCode);
        }
    }

    /**
     * Takes a whole 0x86 frame, drops its 3-byte header and passes the rest to card command 13 in
     * mode 0x01; on 9000 the client's own HMAC is built next.
     */
    final void verifyHmac(byte[] aJf){
        byte[] data=new byte[aJf.length-3];
        System.arraycopy(aJf,3,data,0,data.length);
        TraceLogger.debug("InfoDES","verHmac() 验证HMAC, me send tf: ");
        byte[] retData = cardCommander.execute( 13, data, (byte)0x01);
        TraceLogger.debug("InfoDES","verHmac() 验证HMAC, tf send me: ");
        String retCode = getStatusCode(retData);
        if (retCode.equals("9000")) {
            buildHmac2();
        } else {
            TraceLogger.error("InfoDES","HMAC verify HMAC value error："+retCode);
            callback.onError("HMAC verify HMAC value error", retCode);
        }
    }
    /**
     * Card command 12 output becomes a 0x85 frame. This relies on seCert and clientSign from
     * earlier steps and sends 0x83, 0x84 and 0x85 back to back in one write, and the server's 0x86
     * answer arrives later through ChannelListener.
     */
    private void exportMasterKey2(){
        TraceLogger.debug("InfoDES","exportMasterKey() export masterkey, me send tf: ");
        byte[] retData = cardCommander.execute( 12);
        TraceLogger.debug("InfoDES","exportMasterKey() export masterkey, tf send me: ");
        String retCode = getStatusCode(retData);
        if (retCode.equals("9000")) {
            this.masterKey=new byte[retData.length+1];
            masterKey[0]=(byte)0x85;
            byte[] len= ByteUtils.lengthToBytes(retData.length-2);
            masterKey[1]=len[0];
            masterKey[2]=len[1];
            System.arraycopy(retData,0,masterKey,3,retData.length-2);
            byte[] clientAuthComd=new byte[seCert.length+clientSign.length+masterKey.length];
            System.arraycopy(seCert,0,clientAuthComd,0,seCert.length);
            System.arraycopy(clientSign,0,clientAuthComd,seCert.length,clientSign.length);
            System.arraycopy(masterKey,0,clientAuthComd,seCert.length+clientSign.length,masterKey.length);
            if (socket != null && socket.getState() == ConnectionState.Connected) {
                TraceLogger.debug("InfoDES","exportMasterKey() socket send server 838485: ");
                socket.send(clientAuthComd);
            }else{
                TraceLogger.error("InfoDES","exportMasterKey() 远程连接异常: "+ codeRemoteError);
                callback.onError("exportMasterKey 远程连接异常", codeRemoteError);
            }

        } else {
            sending=false;
            TraceLogger.error("InfoDES","EXPORT MASTERKEY error："+retCode);
            callback.onError("EXPORT MASTERKEY error", retCode);
        }
    }

    /**
     * data is the 0x89 payload without header. The card's command 14 result, minus its status
     * word, goes to onResponse, and sending is cleared on both outcomes so the next send can go
     * out.
     */
    final void decryptServerData(byte[] data){
        TraceLogger.debug("InfoDES","serverDecrypt() 解密服务器数据, me send tf:");
        byte[] retData = cardCommander.execute( 14, data);
        TraceLogger.debug("InfoDES","serverDecrypt() 解密服务器数据, tf send me:");
        String retCode = getStatusCode(retData);
        if (retCode.equals("9000")) {
            byte[] decryptServerData=new byte[retData.length-2];
            System.arraycopy(retData,0,decryptServerData,0,decryptServerData.length);
            sending=false;
            TraceLogger.debug("InfoDES","serverDecrypt() 解密服务器数据, onResponse: ");
            callback.onResponse( decryptServerData);
        } else {
            sending=false;
            TraceLogger.error("InfoDES","decrypt server error: "+retCode);
            callback.onError("decrypt server error", retCode);
        }
    }

    /**
     * The last two bytes of a card reply form the status word, and a reply shorter than two bytes
     * throws.
     */
    final String getStatusCode(byte[] analysisData){
        return ByteUtils.toStatusCode(analysisData[analysisData.length - 2], analysisData[analysisData.length - 1]);
    }
    /**
     * Command 13 in mode 0x00 yields the client HMAC, sent as a 0x87 frame; the session key step
     * then runs right after the write, without waiting for a server reply.
     */
    private void buildHmac2(){
        TraceLogger.debug("InfoDES","buildHmac() 握手完成产生HMAC, me send tf: ");
        byte[] retData = cardCommander.execute( 13, (byte)0x00);
        TraceLogger.debug("InfoDES","buildHmac() 握手完成产生HMAC, tf send me: ");
        String retCode = getStatusCode(retData);
        if (retCode.equals("9000")) {
            byte[] snd=new byte[retData.length+1];
            snd[0]=(byte)0x87;
            byte[] len= ByteUtils.lengthToBytes(retData.length-2);
            snd[1]=len[0];
            snd[2]=len[1];
            System.arraycopy(retData,0,snd,3,retData.length-2);
            if (socket != null && socket.getState() == ConnectionState.Connected) {
                TraceLogger.debug("InfoDES","buildHmac() socket send server 87: ");
                socket.send(snd);
                produceSessionKey();
            }else{
                TraceLogger.error("InfoDES","buildHmac() 远程连接异常: "+ codeRemoteError);
                callback.onError("buildHmac 远程连接异常", codeRemoteError);
            }
        } else {
            sending=false;
            TraceLogger.error("InfoDES","HMAC generate HMAC value error: "+retCode);
            callback.onError("HMAC generate HMAC value error", retCode);
        }
    }

    /**
     * Final handshake step, command 13 in mode 0x02: either outcome clears sending, and success
     * reports 200.
     */
    private void produceSessionKey(){
        TraceLogger.debug("InfoDES","proKey() HMAC算法产生回话秘钥, me send tf: ");
        byte[] retData = cardCommander.execute( 13, (byte)0x02);
        TraceLogger.debug("InfoDES","proKey() HMAC算法产生回话秘钥, tf send me: ");
        String retCode = getStatusCode(retData);
        if (retCode.equals("9000")) {
            sending=false;
            callback.onSuccess(codeOk);
        } else {
            sending=false;
            TraceLogger.error("InfoDES","HMAC produce session key error: "+retCode);
            callback.onError("HMAC produce session key error", retCode);
        }
    }


    public void disconnect(){
        disconnectRemote();
    }

    public void sendTagged(final byte tag){
        executor.execute(new TaggedSendTask(this,tag));
    }

    /**
     * Types 1 to 3 send card command 6 with parameter 0x20, 0x40 or 0x80, and type 4 sends command
     * 0. Other types do nothing, the reply is discarded, and the call runs on the caller's thread.
     */
    public void sendCommand(int type,byte[] data){
        switch (type) {
            case 1://tag 20
                cardCommander.execute(6, data, (byte) 0x20);
                break;
            case 2://tag 40
                cardCommander.execute(6, data, (byte) 0x40);
                break;
            case 3://tag 80
                cardCommander.execute(6, data, (byte) 0x80);
                break;
            case 4://tag 00
                cardCommander.execute(0, data);
                break;
        }
    }
    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }
    public void sendPlaintext(byte[] source){
        executor.execute(new PlaintextSendTask(this,source));
    }

    /**
     * send socket data
     *
     * @param cmdData data
     * @param cmdDataLength data length
     * @param socketRiskLevel 1 sends through sendEncrypted, 2 through sendPlaintext
     */
    public void sendData(byte[] cmdData,int cmdDataLength,int socketRiskLevel) {
        // Lengths outside 1 to 2000 report 504, and a cmdData shorter than cmdDataLength makes the
        // copy below throw.
        if(cmdDataLength<1||cmdDataLength>2000) {
            callback.onError("send data length error", codeLengthError);
            return;
        }
        byte[] cmd=new byte[cmdDataLength];
        System.arraycopy(cmdData,0,cmd,0,cmdDataLength);
        // Levels other than 1 and 2 drop the copy without any report.
        if(socketRiskLevel==1){
            sendEncrypted(cmd);
        }else if(socketRiskLevel==2){
            sendPlaintext(cmd);
        }
    }
    public void connect() {
        connectRemote();
    }

    public void sendEncrypted(byte[] source) {
        executor.execute(new EncryptedSendTask(this,source));
    }

    /**
     * Runs on the caller's thread; if the socket close throws, the card link is not closed and the
     * error reaches the callback as SDSC error.
     */
    public void closeSocket() {
        try {
            socket.disconnect();
            cardCommander.disconnect();
        } catch (Exception e) {
            TraceLogger.error("InfoDES","disSDConnect() 断开SD卡连接 failed, SDSC error"+e.getMessage());
            callback.onError("SDSC error", e.getMessage());
        }
    }

    public void connectRemote(){
        executor.execute(new ConnectTask(this));
    }
    public void disconnectRemote(){
        executor.execute(new DisconnectTask(this));
    }
    /**
     * ChannelListener.onConnected calls this; it re-checks the connection (401 if closed) and
     * starts the handshake with the card hello, turning any exception from it into an SDSC error.
     */
    public void setupSecureChannel(){
        if (socket.getState() != ConnectionState.Connected) {
            TraceLogger.error("InfoDES","setupWay() 建立安全通道, 远程连接关闭: "+ codeSocketDisconnected);
            callback.onError("setupWay, 远程连接关闭", codeSocketDisconnected);
            return;
        }
        try {
            TraceLogger.debug("InfoDES","setupWay() ===>> getClientHello()");
            getClientHello2();
        } catch (Exception e) {
            TraceLogger.error("InfoDES","setupWay() 建立安全通道 failed, SDSC error" + e.getMessage());
            callback.onError("SDSC error", e.getMessage());
        }
    }

}
