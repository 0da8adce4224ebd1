/*
 * Parses the 8-byte TIFF header at the start of a file: a two-letter byte-order mark, the 16-bit
 * TIFF magic number 42, and the 32-bit offset of the first image file directory. The constructor
 * does all the parsing and stops at the first bad field, clearing isDNGHeader and leaving any
 * later fields unset. Callers must check isDNGHeader() before trusting getEndian() or
 * getFirstIFDOffset().
 */
package com.syvolin.mirrorlesscamera.bean;

import com.syvolin.mirrorlesscamera.util.ByteUtils;
import com.syvolin.util.Logger;

import java.nio.ByteOrder;

/**
 * Camera Tiff File Header Data.
 */
public class ImageFileHeader {
    private static final String TAG = "ImageFileHeader";

    private static final int FILE_FORMAT_TIFF = 42;

    private ByteOrder mEndian;
    private int mFileFormat;
    private int mFirstIFDOffset;

    /**
     * Starts true and is cleared only by a failed check in the constructor.
     */
    private boolean isDNGHeader = true;

    public void setFileFormat(int fileFormat) {
        mFileFormat = fileFormat;
    }

    public void setFirstIFDOffset(int offset) {
        mFirstIFDOffset = offset;
    }

    public int getFileFormat() {
        return mFileFormat;
    }

    public int getFirstIFDOffset() {
        return mFirstIFDOffset;
    }

    public ByteOrder getEndian() {
        return mEndian;
    }

    public boolean isDNGHeader() {
        return isDNGHeader;
    }

    public ImageFileHeader(byte[] header) {
        //read byte order
        byte[] orderBytes = ByteUtils.copyRange(header, 0, 2);
        String order = ByteUtils.readAsciiString(orderBytes);
        if ("II".equals(order)) {
            mEndian = ByteOrder.LITTLE_ENDIAN;
        } else if ("MM".equals(order)) {
            mEndian = ByteOrder.BIG_ENDIAN;
        } else {
            Logger.warn(TAG, "wrong file type... endian: " + order);
            // mEndian stays null here, so the rest of the header is not read.
            isDNGHeader = false;
            return;
        }

        //read file format
        byte[] fileTypeBytes = ByteUtils.copyRange(header, 2, 2);
        // Must run after the byte order is known, because multi-byte fields are reordered
        // according to mEndian.
        processByEndian(fileTypeBytes);
        int fileFormat = ByteUtils.readUnsignedShort(fileTypeBytes);
        if (fileFormat != FILE_FORMAT_TIFF) {
            Logger.warn(TAG, "wrong file type... fileFormat: " + fileFormat);
            isDNGHeader = false;
            return;
        }
        this.mFileFormat = fileFormat;

        //read first IFD offset
        byte[] firstIDFBytes = ByteUtils.copyRange(header, 4, 4);
        processByEndian(firstIDFBytes);
        // Left at 0 when an earlier check fails.
        mFirstIFDOffset = ByteUtils.readUnsignedInt(firstIDFBytes);
    }

    /**
     * Reverses a field in place only for "II" files; "MM" fields are read as stored.
     */
    private void processByEndian(byte[] bytes) {
        if (mEndian == ByteOrder.LITTLE_ENDIAN) {
            ByteUtils.reverseBytes(bytes);
        }
    }
}
