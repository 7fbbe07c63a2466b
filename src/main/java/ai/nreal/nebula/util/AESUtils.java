/*
 * Encrypts and decrypts strings with AES in CBC mode. The key and IV are the UTF-8 bytes of caller
 * strings, and the ciphertext is handled as Base64 text. Because the cipher adds no padding,
 * encrypt first extends the plaintext with completionCodeFor16Bytes, which appends one to sixteen
 * copies of a marker picked from consult by the pad count. decrypt undoes this with restoreData,
 * which maps the last character back to that count. Both public methods return null on any
 * exception.
 */
package ai.nreal.nebula.util;

import ai.nreal.log.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    private static final String TAG = "AESUtils";
    //AES是加密方式 CBC是工作模式 NoPadding 不填充，由 completionCodeFor16Bytes 自行补位
    private static final String DEFAULT_CIPHER_ALGORITHM = "AES/CBC/NoPadding";
    //AES 是加密方式
    private static final String KEY_ALGORITHM = "AES";
    //字符编码格式
    public static final String CODE_TYPE = "UTF-8";

    /**
     * 加密字符串
     *
     * @param strData 要加密的字符串
     */
    public static String encrypt(String strData,String key,String iv) {//可供外部调用的加密方法
        try {
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            // The key's UTF-8 length must be 16, 24 or 32 bytes and the IV's must be 16 bytes, or
            // init throws and null is returned.
            byte[] raw = key.getBytes(CODE_TYPE);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, KEY_ALGORITHM);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(CODE_TYPE));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
            byte[] bytes = cipher.doFinal(completionCodeFor16Bytes(strData).getBytes(CODE_TYPE));
            return new String(Base64.getEncoder().encode(bytes));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 解密数据
     *
     * @param strData 要解密的字符串
     */
    public static String decrypt(String strData,String key,String iv) {//可供外部调用的解密方法
        try {

            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            byte[] raw = key.getBytes(CODE_TYPE);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, KEY_ALGORITHM);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(CODE_TYPE));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
            // The decrypted bytes are read as UTF-8 before the markers are stripped.
            byte[] base64Data = Base64.getDecoder().decode(strData);
            byte[] bytes = cipher.doFinal(base64Data);
            String s = new String(bytes, "utf-8");
            Log.e(TAG, "before restore length : " + s.length());
            return restoreData(s);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Index i is the marker for a pad of i+1 characters. restoreData reverses the lookup by
     * position.
     */
    private static final String[] consult = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
            "A", "B", "C", "D", "E", "F", File.separator, "\u001C", "utf-8"};


    public static String completionCodeFor16Bytes(String data) throws UnsupportedEncodingException {

        // For a 20-byte input, 16 - 20 % 16 = 12, so twelve "B" (index 11) are appended to reach
        // 32 bytes. An exact multiple, such as 16 bytes, still gets a full block of sixteen "F".
        int num = 16 - data.getBytes(CODE_TYPE).length % 16;

        // 标记字符 == 要补位的个数
        String markStr = consult[num - 1];
        StringBuffer builder = new StringBuffer(data);
        int i = 0;
        while (i < num) {
            builder.append(markStr);
            i++;
        }
        return builder.toString();

    }

    /**
     * 根据末尾的标记字符去掉补位
     *
     * @param data 传进来的数据
     */
    public static String restoreData(String data) {

        Log.d(TAG, "restoreData str.length = " + data.length());
        int num = 0;
        // For "abc", which was padded with thirteen "C", the last "C" is at index 12, so num is 13
        // and "abc" is returned. A last character that matches no marker leaves num at 0 and
        // returns the input unchanged, and an empty string makes substring throw.
        String markStr = data.substring(data.length() - 1);
        Log.d(TAG, "markStr's ASCII is " + (int) markStr.toCharArray()[0]);

        for (int i = 0; i < consult.length; i++) {
            if (consult[i].equals(markStr)) {
                num = i + 1;
                Log.d(TAG, "substring num = " + num);
                break;
            }
        }
        return data.substring(0, data.length() - num);
    }

}
