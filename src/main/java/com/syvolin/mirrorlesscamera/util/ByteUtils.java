/*
 * Static helpers for binary parsing: copying a byte range, reading big-endian unsigned 16- and
 * 32-bit values, decoding bytes as ISO-8859-1 text and reversing an array in place.
 */
package com.syvolin.mirrorlesscamera.util;

import java.io.UnsupportedEncodingException;

public class ByteUtils {

    /**
     * 将原字节数组拷贝出需要长度的结果
     * @param srcBytes      原字节数组
     * @param offset        要拷贝的开始位置
     * @param length        要拷贝的长度
     */
    public static byte[] copyRange(byte[] srcBytes, int offset, int length) {
        // A negative length throws before the try; a bad offset is only logged, and the
        // zero-filled array is returned.
        byte[] rangeBytes = new byte[length];
        try {
            System.arraycopy(srcBytes, offset, rangeBytes, 0, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rangeBytes;
    }

    /**
     * 将字节数组转换为16位无符号数的大端表示，并以整型保存
     * @param nsBytes       包含无符号数的字节数组
     * @return              int 以int类型保存返回
     */
    public static int readUnsignedShort(byte[] nsBytes) {
        int unsignedShort = 0;
        for (int i = 0; i < nsBytes.length; i++) {
            // Masking with 0xFF stops sign extension, e.g. {0x12, 0x34} gives 0x1234 = 4660.
            unsignedShort += (nsBytes[i] & 0xFF) << ((1 - i) * 8);
        }
        return unsignedShort & 0xFFFF;
    }

    /**
     * 将字节数组转换为32位无符号数的大端表示，并以int类型保存
     * @param niBytes       包含无符号数的字节数组
     * @return              int 以int类型保存返回
     */
    public static int readUnsignedInt(byte[] niBytes) {
        int unsignedInt = 0;
        for (int i = 0; i < niBytes.length; i++) {
            // Big-endian: {0x00, 0x00, 0x01, 0x00} gives 256, and values of 2^31 or more come out
            // negative in an int.
            unsignedInt += (niBytes[i] & 0xFF) << ((3 - i) * 8);
        }
        return unsignedInt;
    }

    /**
     * 字节数组转换为"ISO8859-1" 字符串
     * @param bytes  字节数组
     * @param offset  从哪开始
     * @param length  拷贝多少
     */
    public static String readString(byte[] bytes,int offset,int length){
        String target = null;
        // Returns null for a null or empty array, a non-positive length or a range past the end.
        if(bytes ==null || bytes.length==0 || offset <0  || length<=0 || offset >= bytes.length || bytes.length-offset < length){
            return target;
        }
        byte[] strBytes = new byte[length];
        System.arraycopy(bytes,offset,strBytes,0,length);
        try {
            // ISO-8859-1 maps each byte to exactly one char.
            target =  new String(strBytes,"ISO8859-1");
        }catch (UnsupportedEncodingException e){
        }
        return target;
    }

    public static String readAsciiString(byte[] bytes) {
        // An empty array gives null here, because a length of 0 is rejected by readString.
        return readString(bytes, 0, bytes.length);
    }

    /**
     * 字节数组翻转处理
     * @param bytes 字节数组
     */
    public static void reverseBytes(byte[] bytes){
        int len = bytes.length;
        byte temp ;
        // Swaps ends toward the middle; with an odd length the middle byte stays, e.g. {1,2,3}
        // becomes {3,2,1}.
        for(int i=0;i<len/2;i++){
            temp = bytes[i];
            bytes[i] = bytes[len-i-1];
            bytes[len-i-1] = temp;
        }
    }

}
