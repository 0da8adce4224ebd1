/*
 * Decodes one 12-byte TIFF-style directory entry from raw bytes: a 2-byte tag, a 2-byte field
 * type, a 4-byte value count and a 4-byte value or offset, each read in the given byte order.
 * Setters let callers replace the parsed parts, and ImageFileDirectory groups these entries and
 * looks them up by tag using the TAG_ constants.
 */
package com.syvolin.mirrorlesscamera.bean;

import com.syvolin.mirrorlesscamera.util.ByteUtils;
import com.syvolin.util.Logger;

import java.nio.ByteOrder;

public class DirectoryEntry {
    private static final String TAG = "DirectoryEntry";
    private int mTag;
    private FieldType mFieldType;
    private int mValueCounts;
    private byte[] mValueOffset = new byte[VALUE_OFFSET_LENGTH];
    private ByteOrder mEndian;

    public static final int TAG_IMAGE_WIDTH = 0x0100;
    public static final int TAG_IMAGE_LENGTH = 0x0101;
    public static final int TAG_STRIP_OFFSET = 0x0111;
    public static final int TAG_ROWS_PER_STRIP = 0x0116;
    public static final int TAG_STRIP_BYTE_COUNTS = 0x0117;
    private static final int VALUE_OFFSET_LENGTH = 4;


    /**
     * bytes must hold at least 12 bytes from index 0; each field is copied out, put into
     * most-significant-first order by processByEndian, then read.
     */
    public DirectoryEntry(byte[] bytes, ByteOrder endian) {
        this.mEndian = endian;
        byte[] tag = ByteUtils.copyRange(bytes, 0, 2);
        processByEndian(tag);
        mTag = ByteUtils.readUnsignedShort(tag);
        byte[] fieldType = ByteUtils.copyRange(bytes, 2, 2);
        processByEndian(fieldType);
        // Type codes 1 to 5 map to the enum, for example 3 to SHORT; any other code leaves
        // mFieldType null.
        switch (ByteUtils.readUnsignedShort(fieldType)) {
            case 0x01:
                mFieldType = FieldType.BYTES;
                break;
            case 0x02:
                mFieldType = FieldType.ASCII;
                break;
            case 0x03:
                mFieldType = FieldType.SHORT;
                break;
            case 0x04:
                mFieldType = FieldType.LONG;
                break;
            case 0x05:
                mFieldType = FieldType.RATIONAL;
                break;
        }
        byte[] valueCounts = ByteUtils.copyRange(bytes, 4, 4);
        processByEndian(valueCounts);
        mValueCounts = ByteUtils.readUnsignedInt(valueCounts);

        byte[] valueOffset = ByteUtils.copyRange(bytes, 8, 4);
        processByEndian(valueOffset);
        // The value bytes are kept after reordering, so little-endian input 10 00 00 00 is stored
        // as 00 00 00 10.
        mValueOffset = ByteUtils.copyRange(valueOffset, 0, 4);
    }

    public void setTag(int tag) {
        this.mTag = tag;
    }

    public void setFieldType(FieldType fieldType) {
        this.mFieldType = fieldType;
    }

    public void setValueCounts(int valueCounts) {
        this.mValueCounts = valueCounts;
    }

    /**
     * Arrays that are not four bytes long are logged and ignored, leaving the previous value in
     * place.
     */
    public void setValueOffset(byte[] valueOffset) {
        if (valueOffset.length != VALUE_OFFSET_LENGTH) {
            Logger.warn(TAG, "value offset length must be " + VALUE_OFFSET_LENGTH + "...");
            return;
        }
        this.mValueOffset = valueOffset;
    }

    public int getTag() {
        return mTag;
    }

    public FieldType getFieldType() {
        return mFieldType;
    }

    public int getValueCounts() {
        return mValueCounts;
    }

    public byte[] getValueOffset() {
        return mValueOffset;
    }

    public ByteOrder getOrder() {
        return mEndian;
    }

    // Entry fields are stored in file byte order; reverse them when little-endian
    private void processByEndian(byte[] bytes) {
        if (mEndian == ByteOrder.LITTLE_ENDIAN) {
            ByteUtils.reverseBytes(bytes);
        }
    }

    private enum FieldType {
        BYTES, ASCII, SHORT, LONG, RATIONAL
    }
}
