/*
 * Wraps javax.crypto AES three ways: ECB decryption with a raw string key, CBC encryption and
 * decryption of Base64 text where the 16-character key also serves as the IV, and packet
 * encryption. encryptPacket keeps the first 24 bytes as a header, encrypts the rest with ECB under
 * a key from deriveToken, and writes the new total length into the header. That key's seed comes
 * from TimeSource for version 1 or from the value last given to setSeed for version 0, and the key
 * is kept in token for getToken.
 */
package cn.jiguang.task.crypto;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.jiguang.core.config.TimeSource;
import cn.jiguang.util.KeyUtils;

public final class AesCrypto {
    /**
     * Seed for version 0 packets; stays 0 until setSeed is called.
     */
    private static int seed;
    /**
     * Last key produced by deriveToken, overwritten on every packet encryption.
     */
    private static String token;
    private static final String[] strings;

    static {
        AesCrypto.token = "";
        strings = new String[]{"AES/ECB/PKCS5Padding", "UTF-8", "AES", "AES/ECB/PKCS5Padding", "UTF-8", "AES/CBC/PKCS5Padding", "JCore"};
    }

    // Mixes the seed with a factor chosen by its last two digits and derives the packet key from the result
    private static String deriveToken(long value) {
        String suffix;
        long modulus;
        long product;
        String digits = String.valueOf(value);
        int length = digits.length();
        if(length >= 2) {
            suffix = digits.substring(length - 2, length);
        }
        else {
            suffix = digits;
        }

        // Only the last digit matters for non-negative values: 1234 gives suffix "34", remainder
        // 4, so product 13*1234 = 16042 and modulus 96; 1234 % 96 = 82, giving 16124 and a key
        // derived from "JCore16124". A negative single-digit value such as -5 keeps suffix "-5",
        // whose remainder -5 falls to the default case.
        switch(Integer.parseInt(suffix) % 10) {
        case 1: {
            product = 5 * value;
            modulus = 88;
            break;
        }
        case 2: {
            product = 23 * value;
            modulus = 15;
            break;
        }
        case 3: {
            product = 3 * value;
            modulus = 73;
            break;
        }
        case 4: {
            product = 13 * value;
            modulus = 96;
            break;
        }
        case 5: {
            product = 17 * value;
            modulus = 49;
            break;
        }
        case 6: {
            product = 7 * value;
            modulus = 68;
            break;
        }
        case 7: {
            product = 31 * value;
            modulus = 39;
            break;
        }
        case 8: {
            product = 29 * value;
            modulus = 41;
            break;
        }
        case 9: {
            product = 37 * value;
            modulus = 91;
            break;
        }
        default: {
            product = 8 * value;
            modulus = 74;
            break;
        }
        }

        // Long arithmetic wraps silently on overflow for very large seeds.
        value = product + value % modulus;
        AesCrypto.token = KeyUtils.deriveKey(AesCrypto.strings[6] + String.valueOf(value));
        return AesCrypto.token;
    }

    public static byte[] decrypt(String key, byte[] data) {
        byte[] result;
        try {
            SecretKeySpec sk = new SecretKeySpec(key.getBytes(AesCrypto.strings[1]), AesCrypto.strings[2]);
            Cipher cp = Cipher.getInstance(AesCrypto.strings[3]);
            // Mode 2 is Cipher.DECRYPT_MODE; the key's UTF-8 bytes must number 16, 24 or 32 for
            // AES, and any failure, including a wrong key or bad padding, returns null.
            cp.init(2, sk);
            result = cp.doFinal(data);
        } catch(Exception e) {
            result = null;
        }

        return result;
    }

    public static String decryptWithIv(String cipherText, String key) {
        String result;
        if(key == null) {
            return null;
        }

        try {
            result = null;
            // A null key or one not exactly 16 chars long returns null; the key text is reused as
            // the IV, and the input is Base64-decoded with flag 2, NO_WRAP.
            if(key.length() != 16) {
                return result;
            }

            SecretKeySpec sk = new SecretKeySpec(key.getBytes(AesCrypto.strings[4]), AesCrypto.strings[2]);
            Cipher cp = Cipher.getInstance(AesCrypto.strings[5]);
            cp.init(2, sk, new IvParameterSpec(key.getBytes()));
            result = new String(cp.doFinal(Base64.decode(cipherText, 2)));
        } catch(Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Counterpart of decryptWithIv: returns null unless the key is 16 chars, uses the key's bytes
     * as both key and IV and emits NO_WRAP Base64, but lets cipher exceptions propagate instead of
     * returning null.
     */
    public static String encryptWithIv(String plainText, String secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String result = null;
        if(secretKey.length() == 16) {
        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), AesCrypto.strings[2]);
        Cipher cipher = null;
        cipher = Cipher.getInstance(AesCrypto.strings[5]);
        cipher.init(1, key, new IvParameterSpec(secretKey.getBytes()));
        byte[] encrypted = cipher.doFinal(plainText.getBytes());
        result = Base64.encodeToString(encrypted, 2);
        }
        return result;
    }
    public static String getToken() {
        return AesCrypto.token;
    }

    public static byte[] encryptPacket(byte[] data, int version) {
        // data must hold at least the 24-byte header, or the body array gets a negative size.
        byte[] body = new byte[data.length - 24];
        byte[] header = new byte[24];
        System.arraycopy(data, 0, header, 0, 24);
        System.arraycopy(data, 24, body, 0, body.length);
        String key = "";
        if(version == 1) {
            key = AesCrypto.deriveToken(TimeSource.getSeed());
        }
        else if(version == 0) {
            key = AesCrypto.deriveToken(((long)AesCrypto.seed));
        }

        byte[] packet = null;
        try {
            SecretKeySpec sk = new SecretKeySpec(key.getBytes(AesCrypto.strings[1]), AesCrypto.strings[2]);
            Cipher cp = Cipher.getInstance(AesCrypto.strings[0]);
            // Mode 1 is Cipher.ENCRYPT_MODE; PKCS5 padding grows the body to the next multiple of
            // 16, adding a full block when already aligned, so a 64-byte input (40-byte body to
            // 48) becomes a 72-byte packet.
            cp.init(1, sk);
            body = cp.doFinal(body);
            packet = new byte[body.length + 24];
            System.arraycopy(header, 0, packet, 0, 24);
            System.arraycopy(body, 0, packet, 24, body.length);
            // the first two header bytes carry the new total length, with the high bit set
            packet[0] = ((byte)(packet.length >>> 8 & 0xFF));
            packet[1] = ((byte)(packet.length & 0xFF));
            // For 72 bytes this leaves byte 0 as 0x80 and byte 1 as 0x48; on any exception the
            // stack trace is printed and null is returned.
            packet[0] |= 0xFFFFFF80;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return packet;
    }

    public static void setSeed(int aseed) {
        AesCrypto.seed = aseed;
    }

    // XOR-decodes an embedded string constant
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int index = 0;
        do {
            int key;
            switch(index % 5) {
            case 0:
                key = 60;
                break;
            case 1:
                key = 52;
                break;
            case 2:
                key = 74;
                break;
            case 3:
                key = 45;
                break;
            default:
                key = 102;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while(index < chars.length);
        return new String(chars).intern();
    }
}
