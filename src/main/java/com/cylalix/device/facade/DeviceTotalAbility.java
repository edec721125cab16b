/*
 * Drives a card reader and PIN device through three operations: confirming a transaction, reading
 * an encrypted PIN block, and reading card data. Each operation takes a command template from
 * cmdProvider and turns it into bytes. It rebuilds a five-byte header whose fifth byte carries the
 * payload length, appends the payload, and exchanges the frame through the inherited transcommand.
 * A reply succeeds only if it ends in 90 00; the bytes before that are parsed into result maps,
 * and failures are reported through a package-scoped broadcast. State is shared through the static
 * isCancel flag and the swipe-card P2 byte held in TYDeviceParams. A swipe that returns no card
 * data leaves P2 at 0x42 or 0x44. The next swipe sends that value and then resets it to 0x80,
 * while a confirm resets it to 0x87.
 */
package com.cylalix.device.facade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.LogManager;
import com.cylalix.device.utils.LogUtil;
import com.cylalix.utils.tlv.libs.TLV;
import com.cylalix.utils.tlv.libs.TLVParser;

import java.util.HashMap;
import java.util.Locale;

/**
 * <b>Description:全能力类，封装各种类型设备的支持指令</b><br>
 *
 */
public class DeviceTotalAbility extends AbsDeviceTotalAbility{
    /**
     * Log tag passed to LogUtil, LogManager and android.util.Log in every method here.
     */
    private String tag = DeviceTotalAbility.class.getSimpleName();
    /**
     * Besides its named purpose, this value sizes every receive buffer in this class, so it caps
     * how many response bytes one exchange can hold. Changing it changes those buffers as well.
     */
    public final static int SLEEP_TIME = 300; //发指令的时间间隔
    /**
     * Public and static, so every instance shares one flag and any code can set it. The PIN and
     * swipe methods clear it when they start and read it after a failed exchange to choose a
     * cancel code or a plain failure code.
     */
    public static boolean isCancel = false;
    
    /**
     * Kept only for sendBroadCast, which needs the package name and the sendBroadcast call.
     */
    private Context mContext;

    /**
     * Creates a new instance of DeviceTotalAbility.
     *
     * @param cmdProvider
     * @param context
     */
    public DeviceTotalAbility(IAbilityCommand cmdProvider, Context context) {
        // The command templates used below come through cmdProvider, which this class reads from
        // the superclass instead of declaring it.
        super(cmdProvider, context);
        mContext = context;
    }

    /**
     * <b>Description:[confirmTransaction，确认交易。当用户完成确认交易后，调用该接口进行下一步交易]</b>
     * <br>
     *
     * @param message
     * @return <br>
     *         <ul>
     *         <li>boolean:true:确认交易成功; false:确认交易失败,</li>
     *         </ul>
     */
    private boolean doConfirmTransaction(String...message) {
        // The result comes from a fixed sequence: check the connection, load the
        // CONFIRM_TRANSACTION template, optionally splice in a message, exchange with a 3000 ms
        // timeout, and return true only when the reply ends in 90 00. Broadcasts go out for
        // timeouts, device status errors and exceptions; a missing connection or a non-timeout
        // transport failure only logs.
        try {
            LogManager.printLog("d", tag,"prepare to confirm transaction");
            if(!isDeviceConnected()){
                LogUtil.error(tag, "no connection avaliable");
                return false;
            }
            
            // The template is a hex string decoded to bytes. When a message is spliced in, only
            // its first five header bytes survive in the frame.
            byte[] bytes = GPMethods.str2bytes(cmdProvider
                    .getCommand("CONFIRM_TRANSACTION"));
            // Only message[0] is used and any further arguments are ignored. With no message, the
            // template bytes are sent unchanged.
            if (message != null && message.length > 0) {
                LogManager.printLog("d", tag,"confirm transaction message is " + message[0]);
                StringBuffer sb = new StringBuffer();

                // 默认采用GBK编码
                String msg = message[0];
                // The limit counts characters, not encoded bytes. Under GBK a double-byte
                // character takes two bytes, so ten such characters produce a 20-byte payload.
                if (msg == null || msg.length() > 10) {
                    LogUtil.error(tag, "message length is not consistent with format");
                    LogManager.printLog("d", tag, "message length is not consistent with format");
                    return false;
                }
                // Each GBK byte becomes two uppercase hex digits, so "OK" appends "4F4B".
                sb.append(str2HexStr(msg));

                // Length is the template length plus one byte per hex pair; a 5-byte template with
                // "OK" gives 7 bytes.
                byte[] message_bytes = new byte[bytes.length + sb.length() / 2];
                LogUtil.error(tag, "message:" + sb.toString());

                // Copies the five header bytes, which assumes the template is at least five bytes
                // long.
                System.arraycopy(bytes, 0, message_bytes, 0, 5);
                // For "OK" the header's bytes 3 and 4 become 01 and 02, followed by 4F 4B at
                // offset 5.
                if (sb.length() > 0 && sb.length() % 2 == 0) {
                    byte[] messageHex = GPMethods.str2bytes(sb.toString());
                    System.arraycopy(messageHex, 0, message_bytes, 5, messageHex.length);
                    message_bytes[3] = 0x01;
                    message_bytes[4] = (byte) messageHex.length;
                }
                else if (sb.length() == 0) {
                    message_bytes[3] = 0x02;
                }
                bytes = message_bytes;
            }

            // 300-byte receive buffer (SLEEP_TIME); transcommand returns how many bytes it filled.
            byte[] recv = new byte[SLEEP_TIME];
            // A return below 2 means no status word arrived. The value -3 is handled as a timeout
            // below.
            int ret = transcommand(bytes, bytes.length, recv, 3000);

            // This runs before the result is checked, so it applies on success and failure alike.
            // A pending 0x42 or 0x44 left by doSwipeCard becomes 0x87, and the next swipe sends
            // 0x87.
            if (TYDeviceParams.getSwipeCardP2() == 0x42
                    || TYDeviceParams.getSwipeCardP2() == 0x44) {
                TYDeviceParams.setSwipeCardP2((byte) 0x87);
            }
            // Only the -3 case broadcasts; any other short return just logs and yields false.
            if (ret < 2) {
                LogManager.printLog("d", tag, "order interaction failed ret is " + ret);
                LogUtil.error(tag, "order interaction failed");
                if(ret==-3){
                    LogUtil.debug(tag, "command interaction timeout!");
                    sendBroadCast("ERROR_CONFIRMTRANSACTION", "interaction timeout");
                }
                return false;
            }
            else {
                // The last two received bytes form the status word; any value other than 90 00 is
                // broadcast as its hex text under ERROR_CONFIRMTRANSACTION.
                if (recv[ret - 2] == (byte) 0x90 && recv[ret - 1] == (byte) 0x00) {
                    LogUtil.info(tag, "operation executed success.");
                    LogManager.printLog("d", tag, "operation executed success.");
                    return true;
                }
                else {
                    LogManager.printLog("d", tag, "confirm transaction error code is " + GPMethods.bytesToHexString(new byte[]{recv[ret-2],recv[ret-1]}));
                    sendBroadCast("ERROR_CONFIRMTRANSACTION", GPMethods.bytesToHexString(new byte[]{recv[ret-2],recv[ret-1]}));
                    return false;
                }
            }
        }
        catch (Exception e) {
            // Any exception, including a short template in the arraycopy, ends here with an
            // "execute error" broadcast and a false result.
            LogManager.printLog("d", tag, "error occurs trying to confirm transaction");
            LogUtil.error(tag, "error occurs trying to confirm transaction");
            e.printStackTrace();
            sendBroadCast("ERROR_CONFIRMTRANSACTION", "execute error");
        }
        return false;
    }

    /**
     * <b>Description:[输入密码，获取加密后的PinBlock]</b> <br>
     *
     * @param pin
     *            输入的密码
     * @param isNeedPin
     *            加密模式，0x00 带密码加密，0x01 不带密码加密
     * @return <br>
     *         <ul>
     *         <li>HashMap(encPinblock,generalRandom,pinErrorCode)</li>
     *         </ul>
     */
    private HashMap<String, String> doGetEncPinblock(String pin, byte isNeedPin,
            Object ...others) {
        // Returns null for a missing connection or invalid input. Otherwise it returns a map that
        // always holds encPinblock, generalRandom and pinErrorCode. A pinErrorCode of "9000" marks
        // success; 0020 and 0021 mark failed exchanges, 0022 marks an exception, and any other
        // value is the device's status word.
        HashMap<String, String> ret = new HashMap<String, String>();
        // Clearing the flag first stops a cancel left over from an earlier call from turning this
        // call's failure into 0021.
        isCancel = false;
        try {
            LogManager.printLog("d", tag, "prepare to get enc pinblock");
            // The PIN itself is never logged, only whether it is null.
            LogManager.printLog("d", tag, "get enc pinblock pin is " + (pin == null ? "null" : "******"));
            LogManager.printLog("d", tag, "get enc pinblock mode is " + GPMethods.bytesToHexString(new byte[]{isNeedPin}));
            if(!isDeviceConnected()){
                LogUtil.error(tag, "failed:no connection avaliable");
                LogManager.printLog("d", tag, "failed:no connection avaliable");
                return null;
            }
            
            String encPinblock = "";
            String generalRandom = "";
            String pinErrorCode = "9000";
            // These keys are preset so every map returned carries all three keys, even on early
            // error returns.
            ret.put("encPinblock", encPinblock);
            ret.put("generalRandom", generalRandom);
            ret.put("pinErrorCode", pinErrorCode); 

            // 判断当前是音频还是蓝牙的逻辑
            if (this.getDeviceType() == TYDeviceType.AUDIO_DEVICE) {// 音频
                // The audio path requires a 16-character PIN after trimming; null, blank or any
                // other length returns null.
                if (pin == null || pin.trim().length() == 0) {
                    LogUtil.error(
                            tag,
                            "failed:no pin input detected");
                    return null;
                }
                if (pin.trim().length() != 16) {
                    LogUtil.error(tag, "failed:length error");
                    return null;
                }
                byte[] inputPinCmd;
                // All three branches load the same INPUT_AUDIOPIN template. The mode takes effect
                // only through byte 2 below, so the branches differ just in what they log.
                if (isNeedPin == 0) {
                    LogUtil.info(
                            tag,
                            "style:encryption with pin");
                    inputPinCmd = GPMethods
                            .str2bytes(cmdProvider
                                    .getCommand("INPUT_AUDIOPIN"));
                    
                }
                else if (isNeedPin == 1) {
                    LogUtil.info(
                            tag,
                            "style:encryption without pin");
                    inputPinCmd = GPMethods
                            .str2bytes(cmdProvider
                                    .getCommand("INPUT_AUDIOPIN"));
                   
                }
                else {
                    LogUtil.error(tag, "unknown encryption mode,currently only support 0x00 and 0x01");
                    inputPinCmd = GPMethods
                            .str2bytes(cmdProvider
                                    .getCommand("INPUT_AUDIOPIN"));
                }
                // Byte 2 of the header carries the mode byte as given, including values other than
                // 0x00 and 0x01.
                inputPinCmd[2] = isNeedPin;
                // The PIN is a hex string, so 16 characters decode to 8 bytes, which are appended
                // after the full template.
                byte[] pinBytes = GPMethods.str2bytes(pin);
                byte[] bytes = new byte[inputPinCmd.length + pinBytes.length];
                int inputPinCmdLen = inputPinCmd.length;
                System.arraycopy(inputPinCmd, 0, bytes, 0, inputPinCmdLen);
                System.arraycopy(pinBytes, 0, bytes, inputPinCmdLen, pinBytes.length);
                byte[] data = new byte[SLEEP_TIME];
                LogUtil.info(
                        tag,
                        "prepare to get audio pin");
                // 3000 ms exchange timeout, the same as in the confirm call.
                int ret_err = transcommand(bytes, bytes.length, data, 3000);

                // In the audio path any transport failure, timeout or not, is reported as 0021,
                // with no check of isCancel.
                if (ret_err < 2) {
                    LogUtil.error(tag, "failed fetching pinblock");
                    if(ret_err==-3){
                        LogUtil.debug(tag, "command interaction timeout!");
                        sendBroadCast("ERROR_GETENCPINBLOCK", "interaction timeout");
                    }
                    ret.put("pinErrorCode", "0021");
                    return ret;
                }
                else {
                    // On 90 00 every byte before the status word becomes the encPinblock hex.
                    // generalRandom stays empty on this path.
                    if (data[ret_err - 2] == (byte) 0x90
                            && data[ret_err - 1] == (byte) 0x00) {
                        String bt_str = Utils.bytesToHexString(data,
                                ret_err - 2);
                        bt_str = (bt_str == null || bt_str.trim().length() == 0) ? ""
                                : bt_str;
                        LogUtil.info(tag, "encPinblock:"
                                + bt_str);
                        ret.put("encPinblock", bt_str);
                        return ret;
                    }
                    // Any other status word is stored as its hex text in pinErrorCode and
                    // broadcast under ERROR_GETENCPINBLOCK.
                    String errorCode=GPMethods.bytesToHexString(new byte[]{data[ret_err - 2],data[ret_err - 1]});
                    ret.put("pinErrorCode", errorCode);
                    sendBroadCast("ERROR_GETENCPINBLOCK", errorCode);
                    return ret;
                }
            }
            else if (getDeviceType() == TYDeviceType.BT_DEVICE) { // Bluetooth
                byte[] bytes;
                // A 16-character PIN selects GETPIN_WITHPINBLOCK and is carried in the payload.
                // Any other PIN, including null, selects INPUT_PIN and the PIN is not sent.
                if (pin != null && pin.trim().length() == 16) {
                    bytes = GPMethods
                            .str2bytes(cmdProvider
                                    .getCommand("GETPIN_WITHPINBLOCK"));
                }
                else {
                    bytes = GPMethods.str2bytes(cmdProvider
                            .getCommand("INPUT_PIN"));
                }

                // The mode byte goes into header byte 2 for every value; unknown modes are only
                // logged, not rejected.
                bytes[2] = isNeedPin;

                if (isNeedPin == 0) {
                    LogUtil.info(tag, "style:encryption with pin");
                }
                else if (isNeedPin == 1) {
                    LogUtil.info(tag, "style:encryption without pin");
                }
                else {
                    LogUtil.error(tag, "unknown encryption mode,currently only support 0x00 and 0x01");
                }
                // 附加的内容（超时时间、随机数）
                StringBuffer orderCmdStrBuffer = new StringBuffer();
                // 拼成完整的字符串-----Start
                if (pin != null && pin.trim().length() == 16) {
                    // The payload is built as one hex string in a fixed order: PIN first (when 16
                    // characters), then the timeout byte, then the random number.
                    orderCmdStrBuffer.append(pin);
                }
                
                
                // Extras are read by position. otherParamIndex moves past the timeout only when
                // one is configured and taken, so the random number is others[0] without a timeout
                // slot and others[1] with one.
                if (others != null && others.length > 0) {
                    int otherParamIndex=0;
                    // The timeout slot exists only when getInputPinTimeoutLen() is above zero. It
                    // must be a boxed Byte: a cast literal such as (byte) 0x3C passes, while a
                    // plain int literal arrives as Integer and makes the call return null.
                    if(TYDeviceParams.getInputPinTimeoutLen()>0){
                        if (1 <= others.length) {
                            Object otherParameter = others[otherParamIndex];
                            if (otherParameter instanceof Byte) {
                                LogManager.printLog("d", tag, "input pin other param is " + GPMethods.bytesToHexString(new byte[]{(Byte)otherParameter}));
                                orderCmdStrBuffer.append(GPMethods
                                        .bytesToHexString(new byte[] { (Byte) otherParameter }));
                                LogManager.printLog("d", tag, "detect input pin timeout input.");
                                LogUtil.debug(tag, "detect input pin timeout input.");
                                otherParamIndex++;
                            }
                            else {
                                LogUtil.debug(
                                        tag,
                                        "input pin timeout formate error,only byte is permitted.");
                                return null;
                            }
                        }
                        else {
                            LogUtil.debug(tag, "user didn't set input pin timeout");
                            LogManager.printLog("d", tag, "user didn't set input pin timeout");
                        }
                    }
                    
                    // The random number may be a hex String of exactly twice the configured length
                    // or a byte[] of exactly that length. With a length of 8, that means a
                    // 16-character string or an 8-byte array; any other type returns null.
                    if(TYDeviceParams.getInputPinRandomLen()>0){
                        Object msg = others[otherParamIndex];
                        String randomStr="";
                        if (msg instanceof String) {
                            randomStr = (String) msg;
                            LogManager.printLog("d", tag, "input pin string random is " + randomStr);
                            if (randomStr.trim().length()%2!=0) {
                                LogUtil.debug(
                                        tag,
                                        "input invalid:input random number length error.");
                                LogManager.printLog("d", tag, "input invalid:input random number length error.");
                                return null;
                            }
                            if(randomStr.trim().length()!=TYDeviceParams.getInputPinRandomLen()*2){
                                LogUtil.debug(
                                        tag,
                                        "input invalid:input random number length not consistent with cmd format");
                                LogManager.printLog("d", tag, "input invalid:input random number length not consistent with cmd format");
                                return null;
                            }
                        }
                        else if(msg instanceof byte[]){
                            byte[] randomBytes=(byte[]) msg;
                            LogManager.printLog("d", tag, "input pin byte random is " + GPMethods.bytesToHexString(randomBytes));
                            if(randomBytes.length!=TYDeviceParams.getInputPinRandomLen()){
                                LogUtil.debug(
                                        tag,
                                        "input invalid:input random number length not consistent with cmd format");
                                LogManager.printLog("d", tag, "input invalid:input random number length not consistent with cmd format");
                                return null;
                            }
                            else{
                                randomStr=GPMethods.bytesToHexString(randomBytes);
                            }
                            
                        }
                        else{
                            LogUtil.debug(
                                    tag,
                                    "input random number formate error,only String and byte[] is permitted.");
                            LogManager.printLog("d", tag, "input random number formate error,only String and byte[] is permitted.");
                            return null;
                        }
                        LogManager.printLog("d", tag, "detect valid random number input.");
                        LogUtil.debug(tag, "detect valid random number input.");
                        orderCmdStrBuffer.append(randomStr);
                    }
                    
                    
                    
                }
                else if (TYDeviceParams.getInputPinTimeoutLen() + TYDeviceParams.getInputPinRandomLen() > 0) {
                    LogUtil.debug(
                            tag,
                            "no random number or input pin timeout input detected.");
                    LogManager.printLog("d", tag, "no random number or input pin timeout input detected.");
                    return null;
                }
                
                // 拼成完整的字符串 ------End

                byte[] msg = new byte[orderCmdStrBuffer.length() / 2 + 5];

                // Only the five header bytes of the template are kept. For a 16-character PIN, one
                // timeout byte and an 8-byte random number, the payload is 16+2+16 = 34 hex
                // characters, which is 17 bytes. That gives a 22-byte frame with byte 4 set to 17;
                // an empty payload leaves the template's own length byte.
                System.arraycopy(bytes, 0, msg, 0, 5);
                if (orderCmdStrBuffer.length() != 0
                        && orderCmdStrBuffer.length() % 2 == 0) {
                    byte[] msgHex = GPMethods
                            .str2bytes(orderCmdStrBuffer.toString());
                    msg[4] = (byte) msgHex.length;
                    System.arraycopy(msgHex, 0, msg, 5, msgHex.length);
                }
                byte[] data = new byte[SLEEP_TIME];
                // 3000 ms exchange timeout.
                int ret_err = transcommand(msg, msg.length, data, 3000);

                // A short return broadcasts only when it is -3. It then waits, chooses 0021 if
                // isCancel became true or 0020 otherwise, and clears the flag for the next call.
                if (ret_err < 2) {
                    LogManager.printLog("d", tag, "failed fetching pinblock ret is " + ret_err);
                    LogUtil.error(tag, "failed fetching pinblock");
                    if(ret_err==-3){
                        LogUtil.debug(tag, "command interaction timeout!");
                        sendBroadCast("ERROR_GETENCPINBLOCK", "interaction timeout");
                    }
                    
                    Thread.currentThread().sleep(300);//睡眠300毫秒，等待设备传来取消键的广播
                    if(isCancel){//如果是点击取消键之后
                        ret.put("pinErrorCode", "0021");
                    }else{
                        ret.put("pinErrorCode", "0020");
                    }
                    isCancel = false;//处理完之后要变为false
                    return ret;
                }
                else {
                    // On 90 00 the reply's data turns into hex text. The first 16 hex characters
                    // (8 bytes) become encPinblock and the rest become generalRandom; for example,
                    // 12 data bytes give 24 characters, split 16 and 8. With fewer than 16
                    // characters both values stay empty. This path does not return early: it falls
                    // to the final return with pinErrorCode still "9000".
                    if (data[ret_err - 2] == (byte) 0x90
                            && data[ret_err - 1] == (byte) 0x00) {
                        LogManager.printLog("d", tag, "get enc pinblock error code is 9000" );
                        String bt_str = Utils.bytesToHexString(data,
                                ret_err - 2);

                        String encPinblockTemp = "";
                        String generalRandomTemp = "";
                        if (bt_str == null
                                || bt_str.trim().length() == 0) {
                            encPinblockTemp = "";
                        }
                        else {
                            if (bt_str.length() >= 16) {
                                encPinblockTemp = bt_str.substring(0, 16);
                                LogUtil.info(tag,
                                        "encPinblock:"
                                                + encPinblockTemp);
                                LogManager.printLog("d", tag,
                                        "get enc Pinblock is "
                                                + encPinblockTemp);
                                if (bt_str.length() > 16) {
                                    generalRandomTemp = bt_str.substring(16);
                                    LogUtil.info(tag,
                                            "generalRandom:"
                                                    + generalRandomTemp);
                                    LogManager.printLog("d", tag,
                                            "get general random is "
                                                    + generalRandomTemp);
                                }
                            }
                        }
                        ret.put("encPinblock", encPinblockTemp);
                        ret.put("generalRandom", generalRandomTemp);
                    }
                    else {
                        // The device's status word becomes pinErrorCode and is broadcast. The key
                        // values set before the exchange stay in the map.
                        ret.put("pinErrorCode",GPMethods.bytesToHexString(new byte[]{data[ret_err - 2],data[ret_err - 1]}));
                        LogManager.printLog("d", tag, "get enc pinblock error code is " + GPMethods.bytesToHexString(new byte[]{data[ret_err - 2],data[ret_err - 1]}));
                        sendBroadCast("ERROR_GETENCPINBLOCK", GPMethods.bytesToHexString(new byte[]{data[ret_err - 2],data[ret_err - 1]}));
                        return ret;
                    }
                }

            }
        }
        catch (Exception e) {
            // Exceptions set pinErrorCode to 0022 and return the partly filled map rather than
            // null.
            LogUtil.error(tag, "error occurs trying to get pinblock");
            LogManager.printLog("d", tag, "error occurs trying to get pinblock");
            e.printStackTrace();
            ret.put("pinErrorCode", "0022");
            sendBroadCast("ERROR_GETENCPINBLOCK", "execute error");
        }
        // Reached after a Bluetooth success, for other device types, and after an exception.
        return ret;
    }
    /**
     * <b>Description:[金额长度不是12的倍数时左补0]</b>
     * <br>
     * @param money
     * @return
     */
    private String paddingLeft(String money) {
    	// Pads on the left with zeros up to the next multiple of 12 characters. "100" needs 12-3 =
    	// 9 zeros and becomes "000000000100", which decodes to six bytes. A 13-character amount
    	// gets 11 zeros and becomes 24 characters.
    	int len = 12 - money.length()%12;
    	// A length of 0, 12, 24 and so on gives 12 here, so the string is returned unchanged; an
    	// empty string stays empty.
    	if (len == 12) return money;
    	else {	
    		String zeros = "";
    		for (int i = 0; i < len; i++) {
    			zeros += "0";
    		}
    		money = zeros + money;
    	}
    	return money;
    }


    /**
     * <b>Description: [swipeCard，获取刷卡后的信息]</b> <br>
     *
     * @param amount
     *            行业使用，交易金额
     * @param tradeTime
     *            交易时间
     * @param tradeType
     *            行业使用，交易类型
     * @param timeout
     *            超时时间
     * @return <br>
     *         <ul>
     *         <li>errorCode 错误码：</li>
     *         <li>9000 刷卡成功</li>
     *         </ul>
     *         <li>cardType 卡类型（00 磁卡信息，01,02 IC卡信息）</li>
     *         <li>cardNumber 卡号</li>
     *         <li>cardholderName 客户名</li>
     *         <li>expiryDate 行业使用，过期时间</li>
     *         <li>serviceCode 行业使用，服务码</li>
     *         <li>encTrack1Ex 加密一磁道</li>
     *         <li>encTrack2Ex 加密二磁道</li>
     *         <li>encTrack3Ex 加密三磁道</li>
     *         <li>cardSeqNum IC卡序列化</li>
     *         <li>icData 行业使用，IC卡数据</li>
     */
    private HashMap<String, String> doSwipeCard(String amount, String tradeTime,
            byte tradeType, byte timeout, Object ... others) {
        // After padding, the amount decodes from hex. Only its first six bytes are copied into the
        // body below, so digits past twelve are never sent. This and the next conversion run
        // before the try block, so an exception in them reaches the caller instead of producing
        // 0012.
        byte[] amountByte = GPMethods.str2bytes(paddingLeft(String.valueOf(amount)));
        // tradeTime must hold at least 12 hex digits. A shorter value makes the six-byte copy
        // below throw, which ends in the catch with 0012.
        byte[] timeByte = GPMethods.str2bytes(tradeTime);
        // Cleared for the same reason as in doGetEncPinblock: a stale cancel must not turn this
        // call's failure into 0011.
        isCancel = false;
        HashMap<String, String> ret = new HashMap<String, String>();
        try {
            LogManager.printLog("d", tag, "prepare to swipe card");
            LogManager.printLog("d", tag, "swipe card amount is " + amount);
            LogManager.printLog("d", tag, "swipe card time is " + tradeTime);
            LogManager.printLog("d", tag, "swipe card trade type is " + GPMethods.bytesToHexString(new byte[]{tradeType}));
            LogManager.printLog("d", tag, "swipe card timeout  is " + GPMethods.bytesToHexString(new byte[]{timeout}));
            if(!isDeviceConnected()){
                LogUtil.error(tag, "no connection avaliable");
                LogManager.printLog("d", tag, "swipe card no connection avaliable");
                return null;
            }
            
            // Byte 3 of the header is the P2 value kept in TYDeviceParams. It may carry the 0x42
            // or 0x44 left by an earlier empty swipe reply.
            byte[] orderCmd = GPMethods.str2bytes(cmdProvider
                    .getCommand("SWIPE_CARD"));
            orderCmd[3] = TYDeviceParams.getSwipeCardP2();
            // Fixed 14-byte body: amount in bytes 0-5, trade time in bytes 6-11, trade type in
            // byte 12, timeout in byte 13.
            byte[] cmd = new byte[14];
            System.arraycopy(amountByte, 0, cmd, 0, 6);
            System.arraycopy(timeByte, 0, cmd, 6, 6);
            cmd[12] = tradeType;
            cmd[13] = timeout;
            StringBuffer buffer = new StringBuffer();
            // Extras are read by position. They are the random number (when
            // getSwipeCardRandomLen() > 0), then an optional downgrade flag (when its length is >
            // 0), then an optional P2 adjustment. With neither length configured, others[0] is the
            // P2 adjustment.
            if (others != null && others.length > 0) {
                int otherParamIndex=0;
                // Validation matches the PIN random number: a hex String of twice the length or a
                // byte[] of the length, and anything else returns null.
                if(TYDeviceParams.getSwipeCardRandomLen()>0){
                    Object part0 = others[otherParamIndex];
                    String randomStr="";
                    if (part0 instanceof String) {
                        randomStr = (String) part0;
                        LogManager.printLog("d", tag, "swipe card random is " + randomStr);
                        if (randomStr.trim().length()%2!=0) {
                            LogUtil.debug(
                                    tag,
                                    "input invalid:input random number length error.");
                            LogManager.printLog("d", tag,
                                    "input invalid:input random number length error.");
                            return null;
                        }
                        if(randomStr.trim().length()!=TYDeviceParams.getSwipeCardRandomLen()*2){
                            LogUtil.debug(
                                    tag,
                                    "input invalid:input random number length not consistent with cmd format");
                            LogManager.printLog("d", tag, "input invalid:input random number length not consistent with cmd format");
                            return null;
                        }
                    }
                    else if(part0 instanceof byte[]){
                        byte[] randomBytes=(byte[]) part0;
                        LogManager.printLog("d", tag, "swipe card random is " + GPMethods.bytesToHexString(randomBytes));
                        if(randomBytes.length!=TYDeviceParams.getSwipeCardRandomLen()){
                            LogUtil.debug(
                                    tag,
                                    "input invalid:input random number length not consistent with cmd format");
                            LogManager.printLog("d", tag, "input invalid:input random number length not consistent with cmd format");
                            return null;
                        }
                        else{
                            randomStr=GPMethods.bytesToHexString(randomBytes);
                        }
                        
                    }
                    else{
                        LogUtil.debug(
                                tag,
                                "input random number formate error,only String and byte[] is permitted.");
                        return null;
                    }
                    LogUtil.debug(tag, "detect valid random number input.");
                    LogManager.printLog("d", tag, "detect valid random number input.");
                    buffer.append(randomStr);
                    otherParamIndex++;
                }
                
                
                // A missing downgrade flag is only logged. A present one must be a boxed Byte, or
                // the call returns null.
                if(TYDeviceParams.getSwipeCardDownGradeTransactionLen()>0){
                    if (otherParamIndex + 1 > others.length) {
                        LogUtil.debug(tag, "user didn't input downgrade transaction flag");
                        LogManager.printLog("d", tag, "user didn't input downgrade transaction flag");
                    }
                    else{
                        Object part1 = others[otherParamIndex];
                        if(part1 instanceof Byte){
                            buffer.append(GPMethods.bytesToHexString(new byte[] { (Byte) part1 }));
                            LogUtil.debug(tag, "detect valid downgrade flag input.");
                            LogManager.printLog("d", tag, "detect valid downgrade flag input.");
                            otherParamIndex++;
                        }
                        else{
                            LogUtil.debug(
                                    tag,
                                    "input downgrade transaction flag formate error,only byte is permitted.");
                            return null;
                        }
                    }
                }
                
                
                // Any remaining extra must be a Byte, but it changes P2 only when P2 is 0x00 or
                // 0x80. For example, 0x00 plus 0x05 gives 0x05, and 0x80 plus 0x02 gives byte
                // -126, which is 0x82. 0x80 plus 0x01 wraps to -127 and is then forced to 0x01.
                if(others.length>otherParamIndex){
                    Object part2 = others[otherParamIndex];
                    if(part2 instanceof Byte){
                        byte p2 = TYDeviceParams.getSwipeCardP2();
                        if(p2 == 0x00 || p2 == (byte) 0x80){
                            p2 += (Byte) part2;
                            if(p2 == -127){
                                p2 = 0x01;
                            }
                            orderCmd[3]=p2;
                        }
                        
                    }
                    else{
                        LogUtil.debug(
                                tag,
                                "input swipe card P2 flag formate error,only byte is permitted.");
                        return null;
                    }
                }
                    
            }
            else if(TYDeviceParams.getSwipeCardRandomLen()+TYDeviceParams.getSwipeCardDownGradeTransactionLen()>0){
                LogUtil.debug(
                        tag,
                        "no random number or downgrade transaction flag input detected.");
                return null;
            }
            // A P2 still at 0x80 at this point, with no adjustment or an adjustment of zero, is
            // sent as 0x87.
            if(orderCmd[3]==(byte) 0x80){
                orderCmd[3]=(byte) 0x87;
            }
            // The frame is 5 header bytes, then the 14-byte body, then the extras. With an 8-byte
            // random number and a downgrade flag, the extras are 18 hex characters (9 bytes), so
            // the frame is 28 bytes with byte 4 set to 23. Without extras, byte 4 keeps the
            // template's value.
            byte[] data = new byte[cmd.length + 5 + buffer.length() / 2];
            System.arraycopy(orderCmd, 0, data, 0, 5);
            System.arraycopy(cmd, 0, data, 5, 14);
            if (buffer.length() != 0 && buffer.length() % 2 == 0) {
                byte[] bufferHex = GPMethods.str2bytes(buffer.toString());
                data[4] = (byte) (14 + bufferHex.length);
                System.arraycopy(bufferHex, 0, data, 19, bufferHex.length);
            }

            byte[] recv = new byte[SLEEP_TIME];
            // This exchange waits up to 7000 ms, longer than the 3000 ms used by the other two
            // operations.
            int recvLen = transcommand(data, data.length, recv,7000);
            // The 0x42 or 0x44 from an empty reply applies to one swipe only. Whatever the result,
            // it returns to 0x80 after this exchange.
            if (TYDeviceParams.getSwipeCardP2() == 0x42
                    || TYDeviceParams.getSwipeCardP2() == 0x44) {
                TYDeviceParams.setSwipeCardP2((byte) 0x80);
            }
            // Short returns broadcast only on -3. After a 300 ms wait, the code is 0011 if
            // isCancel was set meanwhile and 0010 otherwise, and the flag is cleared.
            if (recvLen < 2) {
                LogUtil.error(tag, "error occurs,ret=" + recvLen);
                LogManager.printLog("d", tag, "error occurs,ret=" + recvLen);
                Log.e(tag, "error occurs,ret=" + recvLen);
                if(recvLen==-3){
                    LogUtil.debug(tag, "command interaction timeout!");
                    LogManager.printLog("d", tag, "command interaction timeout!");
                    sendBroadCast("ERROR_SWIPECARD", "interaction timeout");
                }
                
                
                Thread.currentThread().sleep(300);
                Log.e(tag, "isCancel = "+isCancel);
                if(isCancel){
                    ret.put("errorCode","0011");
                }else{
                    ret.put("errorCode","0010");
                }
                isCancel = false;
                return ret;
            }
            
            // Copies just the received bytes so the index arithmetic below works on the true reply
            // length.
            byte[] swipeCardBackData = new byte[recvLen];
            System.arraycopy(recv, 0, swipeCardBackData, 0, recvLen);

            // A successful reply is laid out as one card-type byte, then TLV data, then the two
            // status bytes.
            if (swipeCardBackData[recvLen - 2] == (byte) 0x90
                    && swipeCardBackData[recvLen - 1] == (byte) 0x00) {
                // The TLV section is everything between the type byte and the status word; a
                // 3-byte reply [type, 90, 00] leaves it empty.
                byte[] cardData = new byte[recvLen - 3];
                // An empty TLV section gives 9001 and sets P2 to 0x42 when the type byte is 0x01,
                // and 9002 with P2 0x44 for any other type. The next doSwipeCard sends that P2
                // once.
                if (cardData.length == 0) {
                    if (swipeCardBackData[0] == 0x01) {
                        ret.put("errorCode", "9001");
                        TYDeviceParams
                                .setSwipeCardP2((byte) 0x42);
                    }
                    else {
                        ret.put("errorCode", "9002");
                        TYDeviceParams
                                .setSwipeCardP2((byte) 0x44);
                    }
                    return ret;
                }
                System.arraycopy(swipeCardBackData, 1, cardData, 0, recvLen - 3);

                // 磁卡
                LogManager.printLog("d", tag, "check card type is " + swipeCardBackData[0]);
                if (swipeCardBackData[0] == 0x00) {
                    // The parser is given tags 1 through 10; this branch's switch maps tags 1 to
                    // 9.
                    TLVParser parser = new TLVParser(new byte[] {
                            0x01,// 1
                            0x02,// 2
                            0x03,// 3
                            0x04,// 4
                            0x05,// 5
                            0x06,// 6
                            0x07,// 7
                            0x08,// 8
                            0x09,// 9
                            0x0a,// 10
                    });
                    String cardNumber = "";
                    String cardholderName = "";
                    String expiryDate = "";
                    String serviceCode = "";
                    String encTrack1Ex = "";
                    String encTrack2Ex = "";
                    String encTrack3Ex = "";
                    String randomNum = "";
                    String batchFlowNum = "";
                    String field36 = "";
                    TLV[] tlvs = parser.getTLVs(cardData);
                    // Fewer than four TLVs is only logged. The map is still filled with empty
                    // strings and errorCode 9000.
                    if (tlvs == null || tlvs.length < 4) {
                        LogUtil.debug(tag, "track data back is not enough！");
                        LogManager.printLog("d", tag,
                                "track data back is not enough,tlv len is "+tlvs.length);
                    }
                    else {
                        String innerRet;
                        // Entries with no data are skipped. A tag repeated later overwrites the
                        // earlier value.
                        for (int i = 0; i < tlvs.length; i++) {
                            if(tlvs[i].getData() == null || tlvs[i].getData().length==0){
                                continue;
                            }
                            innerRet = Utils.bytesToHexString(tlvs[i].getData(),
                                    tlvs[i].getData().length);
                            
                            // The configurable batch-flow tag is checked before the switch. If it
                            // equals one of the case tags, that tag's data goes to batchFlowNum
                            // instead of its usual key.
                            if(Integer.valueOf(tlvs[i].getTag())==TYDeviceParams.getBatchflowTag()){
                                LogUtil.debug(tag, "checkCard batchFlowNum:" + innerRet);
                                LogManager.printLog("d", tag, "checkCard batchFlowNum:" + innerRet);
                                batchFlowNum = innerRet;
                                continue;
                            }
                            
                            
                            switch (Integer.valueOf(tlvs[i].getTag())) {
                            case 1:
                                // When a lowercase "f" appears anywhere past index 0, the last
                                // character is dropped; an odd-length number padded as "...5f"
                                // loses its trailing f.
                                if(innerRet.indexOf("f")>0){
                                    innerRet = innerRet.substring(0,
                                            innerRet.length() - 1);
                                }
                                LogUtil.debug(tag, "checkCard cardNumber:"+maskCardNumber(innerRet));
                                LogManager.printLog("d", tag, "checkCard cardNumber:"+maskCardNumber(innerRet));
                                cardNumber = innerRet;
                                break;
                            case 2:
                                // The trailing "f" is stripped from track data only when
                                // getEncTrackType() is 1; other types keep the full hex.
                                if(TYDeviceParams.getEncTrackType()==1 && innerRet.endsWith("f")){
                                    innerRet = innerRet.substring(0,
                                            innerRet.length() - 1);
                                }
                                LogUtil.debug(tag, "checkCard encTrack2Ex length:"+innerRet.length());
                                LogManager.printLog("d", tag, "checkCard encTrack2Ex length:"+innerRet.length());
                                encTrack2Ex = innerRet;
                                break;
                            case 3:
                                if(TYDeviceParams.getEncTrackType()==1 && innerRet.endsWith("f")){
                                    innerRet = innerRet.substring(0,
                                            innerRet.length() - 1);
                                }
                                LogUtil.debug(tag, "checkCard encTrack3Ex length:"+innerRet.length());
                                LogManager.printLog("d", tag, "checkCard encTrack3Ex length:"+innerRet.length());
                                encTrack3Ex = innerRet;
                                break;
                            case 4:
                                LogUtil.debug(tag, "checkCard expiryDate length:"+innerRet.length());
                                LogManager.printLog("d", tag, "checkCard expiryDate length:"+innerRet.length());
                                expiryDate = innerRet;
                                break;
                            case 5:
                                LogUtil.debug(tag, "checkCard serviceCode:"+innerRet);
                                LogManager.printLog("d", tag, "checkCard serviceCode:"+innerRet);
                                serviceCode = innerRet;
                                break;
                            case 6:
                                LogUtil.debug(tag, "checkCard randomNum:"+innerRet);
                                LogManager.printLog("d", tag, "checkCard randomNum:"+innerRet);
                                randomNum = innerRet;
                                break;
                            case 7:
                                LogUtil.debug(tag, "checkCard batchFlowNum:"+innerRet);
                                LogManager.printLog("d", tag, "checkCard batchFlowNum:"+innerRet);
                                batchFlowNum = innerRet;
                                break;
                            case 8:
                                // With getEncTrackType() 1, the hex is decoded and each byte read
                                // as a char, so "4142" becomes "AB". Other types keep the hex
                                // string.
                                if(TYDeviceParams.getEncTrackType()==1){
                                    if(innerRet!=null){
                                        byte[] temp = GPMethods.str2bytes(innerRet);
                                        StringBuffer tempStr=new StringBuffer();
                                        for(int index=0;index<temp.length;index++){
                                            tempStr.append((char)temp[index]);
                                        }
                                        innerRet=tempStr.toString();
                                    }
                                }
                                LogUtil.debug(tag, "checkCard encTrack1Ex length:"+innerRet.length());
                                LogManager.printLog("d", tag, "checkCard encTrack1Ex length:"+innerRet.length());
                                encTrack1Ex = innerRet;
                                break;
                            case 9:
                                LogUtil.debug(tag, "checkCard field36 length:"+innerRet.length());
                                LogManager.printLog("d", tag, "checkCard field36 length:"+innerRet.length());
                                field36 = innerRet;
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    // The magnetic result is built in ret and returned by the return after the
                    // if-else chain, not inside this branch.
                    ret.put("errorCode", "9000");
                    ret.put("cardType", "00");
                    ret.put("cardNumber", cardNumber);
                    ret.put("cardholderName", cardholderName);
                    ret.put("expiryDate", expiryDate);
                    ret.put("serviceCode", serviceCode);
                    ret.put("encTrack1Ex", encTrack1Ex);
                    ret.put("encTrack2Ex", encTrack2Ex);
                    ret.put("encTrack3Ex", encTrack3Ex);
                    ret.put("randomNum", randomNum);
                    ret.put("batchFlowNum", batchFlowNum);
                    ret.put("field36", field36);

                }
                else if (swipeCardBackData[0] == 0x01) {
                    // The IC branches return their own maps directly, and their key set differs
                    // from the magnetic one. Callers must check cardType before reading keys such
                    // as serviceCode or icData.
                    HashMap<String, String> R1 = new HashMap<String, String>();
                    // Tags with no case below, such as 8, 10, 11 and 12 here, are parsed and then
                    // dropped by the default case.
                    TLVParser parser = new TLVParser(new byte[] {
                            0x01,// 1 卡片序列号中心编号
                            0x02,// 2 卡号
                            0x03,// 3 ic卡信息，服务点发基本信息数据，等待联机
                            0x04,// 4 二加密磁序列（ENCTRACK2EX）
                            0x05,// 5 有效期
                            0x06,// 6 随机数
                            0x07,// 7 交易序列号
                            0x08,// 8
                            0x09,// 9,域36
                            0x0a,// 10
                            0x0b,// 11
                            0x0c,// 12
                            (byte) 0x99
                    });
                    String cardSeqNum = "";
                    String cardNumber = "";
                    String icData = "";
                    String encTrack2Ex = "";
                    String expiryDate = "";
                    String randomNum = "";
                    String batchFlowNum = "";
                    String field36 = "";
                    String signTicketInfo = "";
                    TLV[] tlvs = parser.getTLVs(cardData);
                    if (tlvs == null || tlvs.length < 4) {
                        LogUtil.debug(tag, "IC card data back is not enough！");
                        LogManager.printLog("d", tag,
                                "IC card data back is not enough,tlv len is "+tlvs.length);
                    }
                    else {
                        String innerRet;
                        for (int i = 0; i < tlvs.length; i++) {
                            if (tlvs[i].getData() == null || tlvs[i].getData().length == 0) {
                                continue;
                            }
                            innerRet = Utils.bytesToHexString(tlvs[i].getData(),
                                    tlvs[i].getData().length);
                            if(Integer.valueOf(tlvs[i].getTag())==TYDeviceParams.getBatchflowTag()){
                                LogUtil.debug(tag, "checkCard batchFlowNum:" + innerRet);
                                LogManager.printLog("d", tag, "checkCard batchFlowNum:" + innerRet);
                                batchFlowNum = innerRet;
                                continue;
                            }
                            switch (Integer.valueOf(tlvs[i].getTag()).intValue()) {
                            case 1:
                                LogUtil.debug(tag, "checkCard cardSeqNum:" + innerRet);
                                LogManager.printLog("d", tag, "checkCard cardSeqNum:" + innerRet);
                                cardSeqNum = innerRet;
                                break;
                            case 2:
                                if(innerRet.indexOf("f")>0){
                                    innerRet = innerRet.substring(0,
                                            innerRet.length() - 1);
                                }
                                LogUtil.debug(tag, "checkCard cardNumber:" + maskCardNumber(innerRet));
                                LogManager.printLog("d", tag, "checkCard cardNumber:" + maskCardNumber(innerRet));
                                cardNumber = innerRet;
                                break;
                            case 3:
                                // IC data is uppercased with the default locale, while the other
                                // values keep the case produced by Utils.bytesToHexString.
                                icData = innerRet.toUpperCase(Locale.getDefault());
                                LogUtil.debug(tag, "checkCard icData length:" + icData.length());
                                LogManager.printLog("d", tag, "checkCard icData length:" + icData.length());
                                break;
                            case 4:
                                LogUtil.debug(tag, "checkCard encTrack2Ex length:" + innerRet.length());
                                LogManager.printLog("d", tag, "checkCard encTrack2Ex length:" + innerRet.length());
                                encTrack2Ex = innerRet;
                                break;
                            case 5:
                                LogUtil.debug(tag, "checkCard expiryDate length:" + innerRet.length());
                                LogManager.printLog("d", tag, "checkCard expiryDate length:" + innerRet.length());
                                expiryDate = innerRet;
                                break;
                            case 6:
                                LogUtil.debug(tag, "checkCard randomNum:" + innerRet);
                                LogManager.printLog("d", tag, "checkCard randomNum:" + innerRet);
                                randomNum = innerRet;
                                break;
                            case 7:
                                LogUtil.debug(tag, "checkCard batchFlowNum:" + innerRet);
                                LogManager.printLog("d", tag, "checkCard batchFlowNum:" + innerRet);
                                batchFlowNum = innerRet;
                                break;
                            case 9:
                                LogUtil.debug(tag, "checkCard field36 length:" + innerRet.length());
                                LogManager.printLog("d", tag, "checkCard field36 length:" + innerRet.length());
                                field36 = innerRet;
                                break;
                            // The label (byte) 0x99 is the int -103, and the switch value is
                            // compared against that signed number.
                            case (byte) 0x99:
                                LogUtil.debug(tag, "checkCard signTicketInfo:" + innerRet);
                                LogManager.printLog("d", tag, "checkCard signTicketInfo:" + innerRet);
                                signTicketInfo = innerRet;
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    R1.put("errorCode", "9000");
                    R1.put("cardType", "01");
                    R1.put("cardSeqNum", cardSeqNum);
                    R1.put("cardNumber", cardNumber);
                    R1.put("icData", icData);
                    R1.put("encTrack2Ex", encTrack2Ex);
                    R1.put("expiryDate", expiryDate);
                    R1.put("randomNum", randomNum);
                    R1.put("batchFlowNum", batchFlowNum);

                    R1.put("signTicketInfo", signTicketInfo);

                    R1.put("field36", field36);
                    return R1;
                } else if (swipeCardBackData[0] == 0x02) {
                    // The 0x02 type uses the same tags and keys as 0x01 and differs only in
                    // cardType "02".
                    HashMap<String, String> R2 = new HashMap<String, String>();
                    TLVParser parser = new TLVParser(new byte[] {
                            0x01,// 卡片序列号中心编号
                            0x02,// 卡号
                            0x03,// ic卡信息，服务点发基本信息数据，等待联机
                            0x04,// 二加密磁序列（ENCTRACK2EX）
                            0x05,// 有效期
                            0x06,// 随机数
                            0x07,// 交易序列号
                            0x08,
                            0x09,// 域36
                            0x0a,
                            0x0b,
                            0x0c,
                            (byte) 0x99 });
                    String cardSeqNum = "";
                    String cardNumber = "";
                    String icData = "";
                    String encTrack2Ex = "";
                    String expiryDate = "";
                    String randomNum = "";
                    String batchFlowNum = "";
                    String field36 = "";
                    String signTicketInfo = "";
                    TLV[] tlvs = parser.getTLVs(cardData);
                    if (tlvs == null || tlvs.length < 4) {
                        LogUtil.debug(tag, "IC card data back is not enough！");
                        LogManager.printLog("d", tag,
                                "IC card data back is not enough,tlv len is "+tlvs.length);
                    }
                    else {
                        String innerRet;
                        for (int i = 0; i < tlvs.length; i++) {
                            if (tlvs[i].getData() == null || tlvs[i].getData().length == 0) {
                                continue;
                            }
                            innerRet = Utils.bytesToHexString(tlvs[i].getData(),
                                    tlvs[i].getData().length);
                            if(Integer.valueOf(tlvs[i].getTag())==TYDeviceParams.getBatchflowTag()){
                                LogUtil.debug(tag, "checkCard batchFlowNum:" + innerRet);
                                LogManager.printLog("d", tag, "checkCard batchFlowNum:" + innerRet);
                                batchFlowNum = innerRet;
                                continue;
                            }
                            switch (Integer.valueOf(tlvs[i].getTag()).intValue()) {
                            case 1:
                                LogUtil.debug(tag, "checkCard cardSeqNum:" + innerRet);
                                LogManager.printLog("d", tag, "checkCard cardSeqNum:" + innerRet);
                                cardSeqNum = innerRet;
                                break;
                            case 2:
                                if(innerRet.indexOf("f")>0){
                                    innerRet = innerRet.substring(0,
                                            innerRet.length() - 1);
                                }
                                LogUtil.debug(tag, "checkCard cardNumber:" + maskCardNumber(innerRet));
                                LogManager.printLog("d", tag, "checkCard cardNumber:" + maskCardNumber(innerRet));
                                cardNumber = innerRet;
                                break;
                            case 3:
                                icData = innerRet.toUpperCase(Locale.getDefault());
                                LogUtil.debug(tag, "checkCard icData length:" + icData.length());
                                LogManager.printLog("d", tag, "checkCard icData length:" + icData.length());
                                break;
                            case 4:
                                LogUtil.debug(tag, "checkCard encTrack2Ex length:" + innerRet.length());
                                LogManager.printLog("d", tag, "checkCard encTrack2Ex length:" + innerRet.length());
                                encTrack2Ex = innerRet;
                                break;
                            case 5:
                                LogUtil.debug(tag, "checkCard expiryDate length:" + innerRet.length());
                                LogManager.printLog("d", tag, "checkCard expiryDate length:" + innerRet.length());
                                expiryDate = innerRet;
                                break;
                            case 6:
                                LogUtil.debug(tag, "checkCard randomNum:" + innerRet);
                                LogManager.printLog("d", tag, "checkCard randomNum:" + innerRet);
                                randomNum = innerRet;
                                break;
                            case 7:
                                LogUtil.debug(tag, "checkCard batchFlowNum:" + innerRet);
                                LogManager.printLog("d", tag, "checkCard batchFlowNum:" + innerRet);
                                batchFlowNum = innerRet;
                                break;
                            case 8:
                                LogUtil.debug(tag, "checkCard isSignAndPin:" + batchFlowNum);
                                LogManager.printLog("d", tag, "checkCard isSignAndPin:" + batchFlowNum);
                                
                                break;
                            case 9:
                                LogUtil.debug(tag, "checkCard field36 length:" + innerRet.length());
                                LogManager.printLog("d", tag, "checkCard field36 length:" + innerRet.length());
                                field36 = innerRet;
                                break;
                            // As in the 0x01 branch, this label is the int -103.
                            case (byte) 0x99:
                                LogUtil.debug(tag, "checkCard signTicketInfo:" + innerRet);
                                LogManager.printLog("d", tag, "checkCard signTicketInfo:" + innerRet);
                                signTicketInfo = innerRet;
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    R2.put("errorCode", "9000");
                    R2.put("cardType", "02");
                    R2.put("cardSeqNum", cardSeqNum);
                    R2.put("cardNumber", cardNumber);
                    R2.put("icData", icData);
                    R2.put("encTrack2Ex", encTrack2Ex);
                    R2.put("expiryDate", expiryDate);
                    R2.put("randomNum", randomNum);
                    R2.put("batchFlowNum", batchFlowNum);

                    R2.put("signTicketInfo", signTicketInfo);

                    R2.put("field36", field36);
                    return R2;
                }
            }
            else {
                // A non-90 00 status word is returned as its hex text in errorCode and broadcast
                // under ERROR_SWIPECARD.
                LogUtil.debug(tag, "failed fetching card information");
                
                String errCode=GPMethods.bytesToHexString(new byte[]{
                        swipeCardBackData[swipeCardBackData.length - 2],
                        swipeCardBackData[swipeCardBackData.length - 1] });
                ret.put("errorCode",errCode );
                
                if("8510".equals(errCode)){
                    // For status 8510, limitAmt is the hex of every byte before the status word,
                    // including byte 0. A reply 00 00 00 01 00 00 85 10 yields limitAmt
                    // "000000010000".
                    ret.put("limitAmt", Utils.bytesToHexString(swipeCardBackData,swipeCardBackData.length-2));
                }
                LogManager.printLog("d", tag, 
                        "failed fetching card information error code is "+errCode);
                sendBroadCast("ERROR_SWIPECARD", errCode);
                return ret;
            }

            // Returns the magnetic map. After a 90 00 reply whose type byte is not 0x00, 0x01 or
            // 0x02, it returns an empty map.
            return ret;
        }
        catch (Exception e) {
            // Exceptions set errorCode 0012 and broadcast "execute error"; the map may already
            // hold keys set before the failure.
            LogUtil.error(tag, "error occurs trying to get swipe card Information.");
            LogManager.printLog("d", tag, "error occurs trying to get swipe card Information.");
            e.printStackTrace();
            ret.put("errorCode", "0012");
            sendBroadCast("ERROR_SWIPECARD", "execute error");
        }
        return ret;
    }
    /**
     * Every error goes out as an INTENT_ERROR broadcast limited to this app's package. The
     * operation is identified by the extra's key, for example ERROR_SWIPECARD mapped to
     * "interaction timeout", so receivers must test which key is present.
     */
    private void sendBroadCast(String code, String value) {
        Intent intent = new Intent("INTENT_ERROR");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(code, value);
        mContext.sendBroadcast(intent);
    }

    /**
     * Encodes the text as GBK and writes each byte as two uppercase hex digits, so "A1" gives
     * "4131". It returns null if GBK encoding throws; the trim has no effect on hex output.
     */
    private String str2HexStr(String str) {
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = null;
        try {
            bs = str.getBytes("GBK"); // 默认采用GBK编码
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        int bit;

        for (int i = 0; i < bs.length; i++) {
            // Masking with 0xF0 before the shift drops the sign bits of negative bytes; byte 0xB0
            // (-80) gives nibble 0xB rather than a negative index.
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
        }
        return sb.toString().trim();
    }

    /**
     * Keeps the first six and last four characters, so "1234567890123456" logs as
     * "123456******3456". Ten characters or fewer are fully masked, since six plus four would
     * reveal the whole number.
     */
    private String maskCardNumber(String cardNumber) {
        if (cardNumber == null || cardNumber.length() <= 10) {
            return "******";
        }
        return cardNumber.substring(0, 6) + "******"
                + cardNumber.substring(cardNumber.length() - 4);
    }

    @Override
    public boolean confirmTransaction( String... message) {
        // Public entry that adds call and result logging around doConfirmTransaction and returns
        // its boolean unchanged.
        LogUtil.verbose(tag, "confirmTransaction invoked");
        boolean ret = doConfirmTransaction( message);
        LogUtil.debug(tag, "result:" + ret);
        LogUtil.verbose(tag, "confirmTransaction invoked over");
        return ret;
    }

    @Override
    public HashMap<String, String> getEncPinblock(String pin, byte isNeedPin,
            Object ...others) {
        // Delegates to doGetEncPinblock and returns its map unchanged, which may be null for
        // invalid input or no connection.
        LogUtil.verbose(tag, "getEncPinblock invoked");
        HashMap<String, String> ret = doGetEncPinblock(pin, isNeedPin ,others);
        LogUtil.debug(tag, "result:" + ret);
        LogUtil.verbose(tag, "getEncPinblock invoked over");
        return ret;
    }

    @Override
    public HashMap<String, String> swipeCard(String amount, String tradeTime,
            byte tradeType, byte timeout, Object ...others) {
        // Delegates to doSwipeCard. Only errorCode is logged, and a null result is handled by
        // logging null.
        LogUtil.verbose(tag, "swipeCard invoked");
        HashMap<String, String> ret = doSwipeCard(amount, tradeTime, tradeType,
                timeout, others);
        LogUtil.debug(tag, "result errorCode:" + (ret == null ? null : ret.get("errorCode")));
        LogUtil.verbose(tag, "swipeCard invoked over");
        return ret;
    }

}
