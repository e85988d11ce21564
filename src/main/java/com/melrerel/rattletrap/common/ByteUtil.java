package com.melrerel.rattletrap.common;

import java.util.ArrayList;
import java.util.List;

/**
 * byte utilities, use to convert from hex string to byte and int
 */
public class ByteUtil {

    /**
     * little bytes
     *
     * @param num    int
     * @param length length
     * @return byte[]
     */
    public static byte[] getLbs(long num, int length) {
        // Writes the lowest byte first. Example: getLbs(0x1234, 3) gives {0x34, 0x12, 0x00}. The
        // shift keeps the sign, so a negative num fills extra bytes with 0xFF. A length shorter
        // than the value drops its high-order bytes.
        byte[] tsb = new byte[length];
        for (int i = 0; i < length; i++) {
            tsb[i] = (byte) (num & 0x00ff);
            num = num >> 8;
        }
        return tsb;
    }

    /**
     * big bytes
     *
     * @param num    int
     * @param length length
     * @return byte[]
     */
    public static byte[] getBbs(int num, int length) {
        // Writes the highest byte last. Example: getBbs(0x1234, 3) gives {0x00, 0x12, 0x34}. A
        // length shorter than the value drops its high-order bytes.
        byte[] byteNumber = new byte[length];
        for (int i = 0; i < length; i++) {
            byteNumber[length - 1 - i] = (byte) (num & 0xff);
            num >>= 8;
        }
        return byteNumber;
    }

    /**
     * convert byte array to hex string
     *
     * @param bytes bytes
     * @return hex string
     */
    public static String bytesToHexString(byte... bytes) {
        // Null or empty input returns null, not an empty string.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 4);
        for (byte b : bytes) {
            // This overload yields upper-case digits. The List overload below yields lower case.
            stringBuilder.append(String.format("%02x", b & 0xff).toUpperCase());
        }
        return stringBuilder.toString().trim();
    }

    /**
     * convert byte list to hex string
     *
     * @param bytes bytes
     * @return hex string
     */
    public static String bytesToHexString(List<Byte> bytes) {
        if (bytes == null || bytes.size() == 0) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder(bytes.size() * 4);
        for (byte b : bytes) {
            // Lower-case digits, unlike the array overload.
            stringBuilder.append(String.format("%02x", b & 0xff));
        }
        return stringBuilder.toString().trim();
    }

    /**
     * convert bytes array to hex string list, for debug, as log
     *
     * @param bytes bytes
     * @return hex string list
     */
    public static List<String> byteArrayToHexStrings(byte[] bytes) {
        // A null array throws NullPointerException here.
        List<String> hexStringList = new ArrayList<>(bytes.length);
        if (bytes.length == 0) {
            return hexStringList;
        }
        String hexString;
        for (byte b : bytes) {
            // A negative byte prints as its unsigned value, so (byte) -6 gives "0xFA".
            hexString = String.format("0x%02X", b);
            hexStringList.add(hexString);
        }
        return hexStringList;
    }

    /**
     * convert hex string to byte,
     * exp: 0xFA will be converted to (byte)250
     *
     * @param hexString hex string
     * @return one byte
     */
    public static byte hexStringToOneByte(String hexString) {
        int res;
        // Only a lower-case "0x" prefix is stripped. Values above 0xFF keep only their low byte:
        // "0x1FA" gives (byte) 0xFA.
        if (hexString.contains("0x")) {
            res = Integer.parseInt(hexString.split("0x")[1], 16);
        } else {
            res = Integer.parseInt(hexString, 16);
        }
        return (byte) res;
    }

    /**
     * convert hex string list to byte list
     *
     * @param hexString hex string list
     * @return byte list
     */
    public static List<Byte> hexStringsToByteList(List<String> hexString) {
        List<Byte> byteList = new ArrayList<>(hexString.size());
        for (String hex : hexString) {
            byteList.add(hexStringToOneByte(hex));
        }
        return byteList;
    }

    /**
     * convert hex string list to byte array
     *
     * @param hexString hex string list
     * @return byte array
     */
    public static byte[] hexStringsToByteArray(List<String> hexString) {
        byte[] byteArray = new byte[hexString.size()];
        int i = 0;
        for (String hex : hexString) {
            byteArray[i++] = hexStringToOneByte(hex);
        }
        return byteArray;
    }

    /**
     * convert big bytes to int
     *
     * @param data data
     * @return big int
     */
    public static int bigBytesToInt(byte[] data) {
        // Example: {0x12, 0x34} gives 0x1234. With more than four bytes, the leading bytes are
        // shifted out. Four bytes with the top bit set give a negative int.
        int res = 0;
        for (int i = 0; i < data.length; i++) {
            res = (res << 8) | (data[i] & 0xFF);
        }
        return res;
    }

    /**
     * convert big bytes to int array
     *
     * @param data data
     * @param num int num
     * @return big int
     */
    public static int[] bigBytesToIntArr(byte[] data, int num) {
        // Reads num unsigned 16-bit big-endian values from the first num * 2 bytes. Example:
        // {0x01, 0x02, 0xFF, 0xFF} with num 2 gives {258, 65535}. Shorter data throws
        // ArrayIndexOutOfBoundsException.
        int[] res = new int[num];
        int index = 0;
        byte[] byteArr;
        for (int i = 0; i < num * 2; i += 2) {
            byteArr = new byte[2];
            byteArr[0] = data[i];
            byteArr[1] = data[i + 1];
            res[index++] = ByteUtil.bigBytesToInt(byteArr);
        }
        return res;
    }

    /**
     * convert le bytes to int
     *
     * @param data data
     * @return le int
     */
    public static int bytesToIntLe(byte[] data) {
        int res = 0;
        // Walks the array from the end. Example: {0x34, 0x12} gives 0x1234.
        for (int i = data.length - 1; i >= 0; i--) {
            res = (res << 8) | (data[i] & 0xFF);
        }
        return res;
    }

    /**
     * convert le bytes to int
     *
     * @param data data
     * @return le int
     */
    public static int littleBytesToInt(byte[] data) {
        int res = 0;
        for (int i = 0; i < data.length; i++) {
            // The int shift uses only the low five bits of i * 8. A fifth byte is therefore ORed
            // into bits 0-7 again.
            res = res | (data[i] & 0xFF) << (i * 8);
        }
        return res;
    }

    /**
     * convert le bytes to int array
     *
     * @param data data
     * @param num  num
     * @return le int array
     */
    public static int[] littleBytesToIntArr(byte[] data, int num) {
        // Same as bigBytesToIntArr, but each pair is read low byte first. Example: {0x01, 0x02}
        // gives 513.
        int[] res = new int[num];
        int index = 0;
        byte[] byteArr;
        for (int i = 0; i < num * 2; i += 2) {
            byteArr = new byte[2];
            byteArr[0] = data[i];
            byteArr[1] = data[i + 1];
            res[index++] = ByteUtil.littleBytesToInt(byteArr);
        }
        return res;
    }
}
