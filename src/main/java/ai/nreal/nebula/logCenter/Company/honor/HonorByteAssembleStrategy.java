/*
 * Turns device events, device errors and internal SDK/Unity error codes into fixed-length byte
 * records, hex-encodes them and forwards them to LogDumpServiceProxyHelper. Each device handler
 * filters first by category ID, then by whether the code is in a "common" set or a "special" map.
 * Common codes copy category and code into the record. Special codes instead take a translated
 * byte from the map and pack param1/param2. Records for codes in the need-to-cache sets are also
 * passed to LogWriteOption before the main log call. The static tables are shared by all
 * instances, and the two need-to-cache sets are handed out by reference.
 */
package ai.nreal.nebula.logCenter.Company.honor;

import ai.nreal.dump.LogDumpServiceProxyHelper;
import ai.nreal.nebula.logCenter.IByteAssembleStrategy;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

public class HonorByteAssembleStrategy implements IByteAssembleStrategy {

    private static final String TAG = "HonorByteAssemble";
    /**
     * Second argument to LogWriteOption for cached event records; DEVICE_ERROR_SP plays the same
     * part for error records.
     */
    private static String DEVICE_EVENT_SP = "event";
    private static String DEVICE_ERROR_SP = "error";
    /**
     * Incoming category IDs accepted by the error (0x01) and event (0x05) handlers; any other
     * category is dropped. The byte-typed constants replace that category in byte 3 of a
     * common-code record.
     */
    private static final int DEVICE_ERROR_COMMON_CATEGORY_ID = 0x01;
    private static final byte HONOR_DEVICE_ERROR_COMMON_CATEGORY_ID = (byte) 0x95;

    private static final int DEVICE_EVENT_COMMON_CATEGORY_ID = 0x05;
    private static final byte HONOR_DEVICE_EVENT_COMMON_CATEGORY_ID = (byte) 0x45;

    /**
     * Error codes 0x01–0x12, copied through unchanged into bytes 6–7; none is a key of the special
     * error map, so no code matches both paths.
     */
    private static final HashSet<Integer> DEVICE_ERROR_COMMON_CODE_SET = new HashSet<Integer>() {{
        add(0x01);
        add(0x02);
        add(0x03);
        add(0x04);
        add(0x05);
        add(0x06);
        add(0x07);
        add(0x08);
        add(0x09);
        add(0x0A);
        add(0x0B);
        add(0x0C);
        add(0x0D);
        add(0x0E);
        add(0x0F);
        add(0x10);
        add(0x11);
        add(0x12);
    }};


    /**
     * Special error codes and the single byte each becomes at index 3 of the record; the params
     * then fill bytes 4–7 in place of category and code.
     */
    private static final HashMap<Integer, Byte> DEVICE_ERROR_SPECIAL_CODE_TO_HONOR_MAP = new HashMap<Integer, Byte>() {{
        put(0x20, (byte) 0x02); // 手柄震动状态
        put(0x21, (byte) 0x05); // 键盘心跳
        put(0x22, (byte) 0x06); // 鼠标心跳
        put(0x23, (byte) 0x07); // 手柄心跳
        put(0x24, (byte) 0x01); // 键盘校验和
        put(0x25, (byte) 0x03); // 鼠标校验和
        put(0x26, (byte) 0x04); // 手柄校验和
    }};

    /**
     * Error codes whose record is also passed to LogWriteOption; every entry is a key of the
     * special error map, so only special-path records are cached.
     */
    private static final HashSet<Integer> ERROR_NEED_CACHE_SET = new HashSet<Integer>() {{
        add(0x20);// 手柄震动状态
        add(0x21); // 键盘心跳
        add(0x22); // 鼠标心跳
        add(0x23); // 手柄心跳
    }};

    /**
     * Event codes sent in the common 10-byte layout; none of them is a key of the special event
     * map.
     */
    private static final HashSet<Integer> DEVICE_EVENT_COMMON_CODE_SET = new HashSet<Integer>() {{
        add(0x27); // 相机事件
        add(0x28); // tslam事件
        add(0x2A); // 打transport层log
        add(0x05); // 红外左眼曝光
        add(0x06); // 彩色camera曝光
        add(0x07); // 红外右眼曝光
        add(0x08); // 灰度camera曝光
        add(0x09); // 眼镜心跳
    }};

    /**
     * Special event codes mapped to the byte placed at index 3; code 0x45 also switches the
     * handler to the combined-timestamp layout.
     */
    private static final HashMap<Integer, Byte> DEVICE_EVENT_SPECIAL_CODE_TO_HONOR_MAP = new HashMap<Integer, Byte>() {{
        put(0x40, (byte) 0x05); // 彩色camera曝光
        put(0x41, (byte) 0x06); // 红外左眼曝光
        put(0x42, (byte) 0x07); // 红外右眼曝光
        put(0x43, (byte) 0x08); // 灰度camera曝光
        put(0x44, (byte) 0x01); // 系统外设注册
        put(0x46, (byte) 0x03); // 系统外设注销
        put(0x47, (byte) 0x04); // 眼镜心跳
        put(0x45, (byte) 0x02); // nrme命令回包

    }};

    /**
     * Event codes whose record is also written through LogWriteOption; all are special-map keys.
     */
    private static final HashSet<Integer> EVENT_NEED_CACHE_SET = new HashSet<Integer>() {{
        add(0x40);// 彩色camera曝光
        add(0x41); // 红外左眼曝光
        add(0x42); // 红外右眼曝光
        add(0x43); // 灰度camera曝光
        add(0x45); // nrme命令回包
    }};

    /**
     * Native SDK error codes translated to the byte at index 2 of a getNativeSDKResult record;
     * unmapped codes give null.
     */
    private static final HashMap<Integer, Byte> INTERNAL_NATIVE_SDK_ERROR_TO_HONOR_MAP = new HashMap<Integer, Byte>() {{
        put(0x07, (byte) 0x01); // shared memory init
        put(0x09, (byte) 0x02); // map open failed
        put(0x0a, (byte) 0x03); // file is not exit
        put(0x0b, (byte) 0x04); // create shared memory failed
        put(0x0c, (byte) 0x05); // get data error
        put(0x64, (byte) 0x06); // failed to create thread
        put(0x65, (byte) 0x07); // detach system thread fail
        put(0x66, (byte) 0x08); // main loop is end
        put(0xc8, (byte) 0x09); // echo time thread process sleep
        put(0xc9, (byte) 0x0A); // echo time thread timeout expired
        put(0xca, (byte) 0x0B); // echo time thread num large than MAX_THREAD_LEN
        put(0xcb, (byte) 0x0C); // echo time thread failed
        put(0x12c, (byte) 0x0D); // Runtime hand serial number zero
        put(0x12d, (byte) 0x0E); // Runtime none slam or eye track
        put(0x12e, (byte) 0x0F); // Runtime kernal interface fail
        put(0x12f, (byte) 0x10); // Runtime point interface fail
        put(0x1f4, (byte) 0x12); // system path fail
    }};


    /**
     * Only one Unity code is mapped, so getUnityResult returns null for every other code.
     */
    private static final HashMap<Integer, Byte> INTERNAL_UNITY_ERROR_TO_HONOR_MAP = new HashMap<Integer, Byte>() {{
        put(0x3e8, (byte) 0x01); // Unity load mono_so error
    }};

    /**
     * Layout bytes for the 4-byte internal records: CATE_LOG_ID at index 0, the source byte
     * (native SDK or Unity) at index 1, RFU as the trailing zero at index 3.
     */
    private static byte INFO1_BYTE_NATIVE_SDK = (byte) 0x01;
    private static byte RFU = (byte) 0x00;
    private static byte INFO1_BYTE_UNITY = (byte) 0x02;
    private static byte CATE_LOG_ID = (byte) 0x96;

    /**
     * Builds a 10-byte event record and logs it; nothing is logged when categoryID is not 0x05 or
     * the code is in neither the common set nor the special map. Example: eventId 0x27, categoryID
     * 5, timeOffset 70000, param1 0x1234 gives hex "ea004645000500271234".
     */
    @Override
    public void handleDeviceEventResult(int eventId, int param1, int param2, int timeOffset, int categoryID, String description) {
        Log.d(TAG, "getDeviceEventResult() invoke ");
        // 返回的字节
        byte[] resultByte = new byte[10];

        if (DEVICE_EVENT_COMMON_CATEGORY_ID != categoryID) {
            Log.d(TAG, "current category_id=" + categoryID + "not equal CATEGORY_ID(0x05)");
            return;
        }


        // 如果既不包含在通用的code set 中，也不包含在map中，就直接return
        if ((!DEVICE_EVENT_COMMON_CODE_SET.contains(eventId)) && (!DEVICE_EVENT_SPECIAL_CODE_TO_HONOR_MAP.containsKey(eventId))) {
            Log.d(TAG, "current error_code not include in DEVICE_EVENT_COMMON_CODE_SET" +
                    " && not include in DEVICE_EVENT_SPECIAL_CODE_TO_HONOR_MAP");
            return;
        }

        // The common check runs first, but the two code groups do not overlap, so the order does
        // not change which branch runs.
        if (DEVICE_EVENT_COMMON_CODE_SET.contains(eventId)) {
            Log.d(TAG, "event_code in DEVICE_EVENT_COMMON_CODE_SET");
            // 设置 info_1
            resultByte[0] = (byte) 0xEA;

            // 设置 info2-info3 通用的
            int seconds = timeOffset / 1000;
            // Only the low 16 bits of the seconds survive, so offsets of 65,536 s or more wrap,
            // and negative offsets keep just their low two bytes.
            resultByte[1] = (byte) ((seconds >> 8) & 0xff);
            resultByte[2] = (byte) ((seconds) & 0xff);

            // 设置info4 的中华字节，这里我们对齐为0x45
            resultByte[3] = (byte) HONOR_DEVICE_EVENT_COMMON_CATEGORY_ID;

            // 设置info5-8，通用的都是category_id+error_code
            resultByte[4] = (byte) ((categoryID >> 8) & 0xff);
            resultByte[5] = (byte) ((categoryID) & 0xff);
            resultByte[6] = (byte) ((eventId >> 8) & 0xff);
            resultByte[7] = (byte) ((eventId) & 0xff);


            // 设置info9-10 ，通用的都是param_1
            resultByte[8] = (byte) ((param1 >> 8) & 0xff);
            resultByte[9] = (byte) ((param1) & 0xff);

        } else if (DEVICE_EVENT_SPECIAL_CODE_TO_HONOR_MAP.containsKey(eventId)) {
            Log.d(TAG, "error_code in DEVICE_ERROR_SPECIAL_CODE_TO_HONOR_MAP");
            // 设置 info_1
            resultByte[0] = (byte) 0xED;

            // 设置 info2-info3 ，都是0xff
            resultByte[1] = (byte) 0xff;
            resultByte[2] = (byte) 0xff;

            // 设置info4 的中华字节，使用Map 映射而来
            resultByte[3] = DEVICE_EVENT_SPECIAL_CODE_TO_HONOR_MAP.get(eventId);

            // 因为唯一的一个事件码0x45，param_1，param_2的出现方式与其它不同
            if (HONOR_DEVICE_EVENT_COMMON_CATEGORY_ID == eventId) {
                // Reached only for eventId 0x45, compared through the byte constant of the same
                // value. param2 becomes the high 32 bits and param1 the low 32 bits, and the
                // result is divided by 1,000,000,000. Only the low 32 bits go into bytes 4–7, and
                // bytes 8–9 are zero. Example: param2 1, param1 0 gives 4294967296 / 1e9 = 4,
                // stored as 00 00 00 04.
                Log.d(TAG, "special device event code=45");


                // 这里需要注意的时，iTime和CPUTime已经是int了，因此如果按要求redio输出，肯定是不对的
                // 因此redio是除以了1000,000,000 最高精度到秒,这里统一改为秒似乎也是可以的
                long devEventTime = encodeTwoIntToLong(
                        param2,
                        param1) / 1000000000;
                resultByte[4] = (byte) ((devEventTime >>> 24) & 0xFFl);
                resultByte[5] = (byte) ((devEventTime >>> 16) & 0xFFl);
                resultByte[6] = (byte) ((devEventTime >>> 8) & 0xFFl);
                resultByte[7] = (byte) (devEventTime & 0xFFl);
                resultByte[8] = 0;
                resultByte[9] = 0;

            } else {
                // Other special events keep all 32 bits of param1 in bytes 4–7 but only the low 16
                // bits of param2 in bytes 8–9.
                resultByte[4] = (byte) ((param1 >> 24) & 0xff);
                resultByte[5] = (byte) ((param1 >> 16) & 0xff);
                resultByte[6] = (byte) ((param1 >> 8) & 0xff);
                resultByte[7] = (byte) ((param1) & 0xff);

                resultByte[8] = (byte) ((param2 >> 8) & 0xff);
                resultByte[9] = (byte) ((param2) & 0xff);
            }
        }

        // 首先把 返回的bytes 转成 hexString
        String result_repsonse_event_data = HonorByteAssembleStrategy.byte2Hex(resultByte);
        Log.d(TAG, "getDeviceEventResult() Event byte2Hex result=" + result_repsonse_event_data);

        if (result_repsonse_event_data == null) {
            Log.d(TAG, "BYTE_ASSEMBLE_STRATEGY.getDeviceEventResult() null");
            return;
        }

        // Caching happens before LogDeviceEvent, keyed by the decimal string of the code, so 0x40
        // becomes "64".
        if (eventIdNeedToCache(eventId)) {
            Log.d(TAG, "LogDeviceEvent() event_code=" + eventId + " need to cache " +
                    "Integer.toHexString(event_code)=" + Integer.toHexString((int) (eventId)));
            LogDumpServiceProxyHelper.LogWriteOption((String.valueOf(eventId)), DEVICE_EVENT_SP, result_repsonse_event_data);
        }
        Log.d(TAG, "logDevice Event byte2Hex result=" + result_repsonse_event_data);
        LogDumpServiceProxyHelper.LogDeviceEvent(result_repsonse_event_data, description);
    }

    /**
     * Builds an 8-byte error record the same way as the event handler. Byte 0 is 0xEB on both
     * paths, category 0x01 is the filter, and there are no trailing param bytes. Example:
     * errorCode 0x03, category 1, timeOffset 5000 gives "eb00059500010003".
     */
    @Override
    public void handleDeviceErrorResult(int deviceType, int errorCode, int param1, int param2, int timeOffset, int categoryID, String description, String solution) {
        Log.d(TAG, "getDeviceErrorResult() invoke ");
        // 返回的字节
        byte[] resultByte = new byte[8];

        // 设置 info_1
        resultByte[0] = (byte) 0xEB;

        if (DEVICE_ERROR_COMMON_CATEGORY_ID != categoryID) {
            Log.d(TAG, "current category_id=" + categoryID + "not equal CATEGORY_ID(0x01)");
            return;
        }


        // 如果既不包含在通用的code set 中，也不包含在map中，就直接return
        if ((!DEVICE_ERROR_COMMON_CODE_SET.contains(errorCode)) && (!DEVICE_ERROR_SPECIAL_CODE_TO_HONOR_MAP.containsKey(errorCode))) {
            Log.d(TAG, "current error_code not include in DEVICE_ERROR_COMMON_CODE_SET" +
                    " && not include in DEVICE_ERROR_SPECIAL_CODE_TO_HONOR_MAP");
            return;
        }

        if (DEVICE_ERROR_COMMON_CODE_SET.contains(errorCode)) {
            Log.d(TAG, "error_code in DEVICE_ERROR_COMMON_CODE_SET");

            // 设置 info2-info3 通用的
            int seconds = timeOffset / 1000;
            // As in the event path, the seconds are truncated to 16 bits.
            resultByte[1] = (byte) ((seconds >> 8) & 0xff);
            resultByte[2] = (byte) ((seconds) & 0xff);

            // 设置info4 的中华字节，这里我们对齐为0x95
            resultByte[3] = (byte) HONOR_DEVICE_ERROR_COMMON_CATEGORY_ID;

            // 设置info5-8，通用的都是category_id+error_code
            resultByte[4] = (byte) ((categoryID >> 8) & 0xff);
            resultByte[5] = (byte) ((categoryID) & 0xff);
            resultByte[6] = (byte) ((errorCode >> 8) & 0xff);
            resultByte[7] = (byte) ((errorCode) & 0xff);

        } else if (DEVICE_ERROR_SPECIAL_CODE_TO_HONOR_MAP.containsKey(errorCode)) {
            Log.d(TAG, "error_code in DEVICE_ERROR_SPECIAL_CODE_TO_HONOR_MAP");

            // 设置 info2-info3 ，都是0xff
            resultByte[1] = (byte) 0xff;
            resultByte[2] = (byte) 0xff;

            // 设置info4 的中华字节，使用Map 映射而来
            resultByte[3] = DEVICE_ERROR_SPECIAL_CODE_TO_HONOR_MAP.get(errorCode);

            // 错误码0x20 的 param_2、param_1 合成64位时间后除以1000000，取低32位写入info5-8
            if (0x20 == errorCode) {
                // Error 0x20 combines param2 (high) and param1 (low) into 64 bits and divides by
                // 1,000,000 rather than 1,000,000,000. The low 32 bits go to bytes 4–7; for
                // example, param2 0 and param1 5,000,000 give 5, stored as 00 00 00 05. Other
                // special codes store the low 16 bits of param1, then those of param2.
                Log.d(TAG, "special device error code=20");

                long devErrorTime = encodeTwoIntToLong(
                        param2,
                        param1) / 1000000;

                resultByte[4] = (byte) ((devErrorTime >>> 24) & 0xFFl);
                resultByte[5] = (byte) ((devErrorTime >>> 16) & 0xFFl);
                resultByte[6] = (byte) ((devErrorTime >>> 8) & 0xFFl);
                resultByte[7] = (byte) (devErrorTime & 0xFFl);

            } else {
                // 设置info5-8 ，都是param_1+param_2

                resultByte[4] = (byte) ((param1 >> 8) & 0xff);
                resultByte[5] = (byte) ((param1) & 0xff);
                resultByte[6] = (byte) ((param2 >> 8) & 0xff);
                resultByte[7] = (byte) ((param2) & 0xff);
            }
        }

        // 首先把 返回的bytes 转成 hexString
        String result_repsonse_error_data = HonorByteAssembleStrategy.byte2Hex(resultByte);
        Log.d(TAG, "getDeviceErrorResult() Error byte2Hex result=" + result_repsonse_error_data);

        if (result_repsonse_error_data == null) {
            Log.d(TAG, "BYTE_ASSEMBLE_STRATEGY.getDeviceErrorResult() null");
            return;
        }

        // Cached with the decimal code string as key and DEVICE_ERROR_SP as the second argument,
        // before the record is sent with deviceType to LogDeviceError.
        if (errorIdNeedToCache(errorCode)) {
            Log.d(TAG, "LogDeviceError() error_code=" + errorCode + " need to cache " +
                    "Integer.toHexString(error_code)=" + Integer.toHexString((int) (errorCode)));
            LogDumpServiceProxyHelper.LogWriteOption((String.valueOf(errorCode)), DEVICE_ERROR_SP, result_repsonse_error_data);
        }

        Log.d(TAG, "logDevice Error byte2Hex result=" + result_repsonse_error_data);
        LogDumpServiceProxyHelper.LogDeviceError(deviceType, result_repsonse_error_data, description, solution);
    }


    /**
     * Returns the 8-digit hex of CATE_LOG_ID, 0x02, the mapped code and 0x00; the type argument is
     * not read. Code 0x3e8 gives "96020100".
     */
    @Override
    public String getUnityResult(int type, int errorCode) {
        // 首先看一下Map中是否包含key
        if (!INTERNAL_UNITY_ERROR_TO_HONOR_MAP.containsKey(errorCode)) {
            Log.d(TAG, "INTERNAL_UNITY_ERROR_TO_HONOR_MAP not include the key=" + errorCode);
            return null;
        }
        byte[] result_byte = new byte[4];
        result_byte[0] = CATE_LOG_ID;
        result_byte[1] = INFO1_BYTE_UNITY;
        result_byte[2] = INTERNAL_UNITY_ERROR_TO_HONOR_MAP.get(errorCode);
        result_byte[3] = RFU;

        return HonorByteAssembleStrategy.byte2Hex(result_byte);
    }

    /**
     * Same 4-byte layout with 0x01 as the source byte; code 0x0c maps to 0x05 and gives
     * "96010500". The type argument is not read.
     */
    @Override
    public String getNativeSDKResult(int type, int errorCode) {
        // 首先看一下Map中是否包含key
        if (!INTERNAL_NATIVE_SDK_ERROR_TO_HONOR_MAP.containsKey(errorCode)) {
            Log.d(TAG, "INTERNAL_NATIVE_SDK_ERROR_TO_HONOR_MAP not include the key=" + errorCode);
            return null;
        }

        byte[] result_byte = new byte[4];
        result_byte[0] = CATE_LOG_ID;
        result_byte[1] = INFO1_BYTE_NATIVE_SDK;
        result_byte[2] = INTERNAL_NATIVE_SDK_ERROR_TO_HONOR_MAP.get(errorCode);
        result_byte[3] = RFU;

        return HonorByteAssembleStrategy.byte2Hex(result_byte);
    }

    // --------------- 以下为一些公用的函数 ------------------
    // byte转为16进制的String
    private static String byte2Hex(byte[] buf) {
        // Null input yields null; an empty array yields an empty string.
        if (buf == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (byte b : buf) {
            int data = b & 0xff;
            // Adding 0x100 guarantees three hex digits, so substring(1) keeps a zero-padded pair:
            // 0x0A becomes "10a", then "0a". Digits come out lowercase.
            String hex = Integer.toString(data + 0x100, 16).substring(1);
            result.append(hex);
        }
        return result.toString();
    }

    @Override
    public boolean errorIdNeedToCache(int errorCode) {
        return ERROR_NEED_CACHE_SET.contains(errorCode);
    }

    @Override
    public boolean eventIdNeedToCache(int eventId) {
        return EVENT_NEED_CACHE_SET.contains(eventId);
    }

    /**
     * Both getters return the static set itself, so changes a caller makes affect
     * errorIdNeedToCache and eventIdNeedToCache for every instance.
     */
    @Override
    public HashSet<Integer> getErrorNeedToCacheSet() {
        return ERROR_NEED_CACHE_SET;
    }

    @Override
    public HashSet<Integer> getEventNeedToCacheSet() {
        return EVENT_NEED_CACHE_SET;
    }

    /**
     * Masks b as unsigned so its sign does not spill into the high word: a=1, b=-1 gives
     * 0x1FFFFFFFF. The sign of a carries into the sign of the result.
     */
    private long encodeTwoIntToLong(int a, int b) {
        return (long) b & 0xFFFFFFFFL |
                ((long) a << 32);
    }

}
