/*
 * Extracts a thumbnail and a preview image from a camera DNG (TIFF-structured) file. The
 * constructor reads the whole file into memory and parses the 8-byte header with ImageFileHeader.
 * It then reads the first image file directory as a 2-byte entry count followed by 12-byte
 * DirectoryEntry records, which it keeps in an ImageFileDirectory. generateThumbnail writes the
 * byte range named by tags 273 (strip offset) and 279 (strip byte count). generatePreview writes a
 * fixed byte range. Both return false without writing anything unless parsing set isDNGFile.
 */
package com.syvolin.mirrorlesscamera.bean;

import com.syvolin.mirrorlesscamera.util.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

/**
 * 分析DNG文件结构，提取缩略图和预览图。
 */
public class YiMirrorlessDNG {
    private static final String TAG = "YiMirrorlessDNG";
    private ImageFileHeader mIFH;
    private ImageFileDirectory mIFD;
    private byte[] mBytes;

    /**
     * Stays false when getContent throws, because initialize never runs in that case.
     */
    private boolean isDNGFile;

    public YiMirrorlessDNG(String path) {
        try {
            // getContent returns null for files larger than Integer.MAX_VALUE bytes, and
            // initialize then marks the file as not a DNG.
            initialize(getContent(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initialize(byte[] bytes) {
        isDNGFile = true;
        this.mBytes = bytes;

        if (bytes == null || bytes.length < 8) {
            isDNGFile = false;
            return;
        }

        //read file header
        byte[] headerBytes = ByteUtils.copyRange(bytes, 0, 8);
        mIFH = new ImageFileHeader(headerBytes);
        if (!mIFH.isDNGHeader()) {
            isDNGFile = false;
            return;
        }

        //read first IFD
        mIFD = new ImageFileDirectory();
        int offset = mIFH.getFirstIFDOffset();
        // The offset must leave room for the 2-byte entry count.
        if (offset < 0 || offset > bytes.length - 2) {
            isDNGFile = false;
            return;
        }
        byte[] deNumberBytes = ByteUtils.copyRange(bytes, offset, 2);
        processByEndian(deNumberBytes, mIFH.getEndian());
        int deNumber = ByteUtils.readUnsignedShort(deNumberBytes);
        offset += 2;
        // Caps the count so that every 12-byte entry fits in the file. For example, with a
        // 100-byte file and an offset of 10 after the count, (100 - 10) / 12 = 7 entries at most.
        if (deNumber < 0 || deNumber > (bytes.length - offset) / 12) {
            isDNGFile = false;
            return;
        }
        mIFD.setDENumber(deNumber);
        for (int i = 0; i < mIFD.getDENumber(); i++) {
            byte[] deBytes = ByteUtils.copyRange(bytes, offset, 12);
            // Passes the header's byte order so that each entry's fields can be decoded in that
            // order.
            DirectoryEntry de = new DirectoryEntry(deBytes, mIFH.getEndian());
            mIFD.addDE2List(de);
            offset += 12;
        }
    }

    private void processByEndian(byte[] bytes, ByteOrder endian) {
        if (endian == ByteOrder.LITTLE_ENDIAN) {
            ByteUtils.reverseBytes(bytes);
        }
    }

    private byte[] getContent(String filePath) throws IOException {
        File file = new File(filePath);
        long longLen = file.length();
        if (longLen > Integer.MAX_VALUE) {
            System.out.println("file too big...");
            return null;
        }
        FileInputStream fs = new FileInputStream(file);
        byte[] buff = new byte[(int) longLen];
        int offset = 0;
        try {
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or read returns -1 at end of file. A short file then fails the check below.
            while (offset < buff.length) {
                int len = fs.read(buff, offset, buff.length - offset);
                if (len < 0 )
                    break;
                offset += len;
            }
            if (offset != buff.length)
                throw new IOException("Could not completely read file " + file.getName());
        } finally {
            fs.close();
        }
        return buff;
    }

    /**
     * 生成缩略图
     * @param dirPath  缩略图存储目录
     * @param fileName 缩略图文件名称
     * @return true - 缩略图生成成功，false - 缩略图生成失败
     */
    public boolean generateThumbnail(String dirPath, String fileName) {
        if (!isDNGFile) return false;
        File dir = new File(dirPath);
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // When no thumbnail is found, getThumbData returns an empty array, which produces
                // an empty file and still returns true.
                byte[] bytes = getThumbData();
                fos.write(bytes);
                fos.flush();
                fos.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                // Closes the stream on a write failure before falling through to return false.
                try { fos.close(); } catch (IOException ignored) { }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 生成预览图
     * @param dirPath  预览图存储目录
     * @param fileName 预览图文件名称
     * @return true - 预览图生成成功，false - 预览图生成失败
     */
    public boolean generatePreview(String dirPath, String fileName) {
        if (!isDNGFile) return false;
        File dir = new File(dirPath);
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                byte[] bytes = getPreviewData();
                fos.write(bytes);
                fos.flush();
                fos.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                try { fos.close(); } catch (IOException ignored) { }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Scans the directory entries for single-valued tags 273 and 279, reads each value from the
     * entry's value field, and stops as soon as both are found.
     */
    private byte[] getThumbData() {// thumb
        int offset = -1, len = -1;
        for (DirectoryEntry entry : mIFD.getDEList()) {
            // tag 273: data offset
            if (273 == entry.getTag() && entry.getValueCounts() == 1) {
                offset = ByteUtils.readUnsignedInt(entry.getValueOffset());
            }
            // tag 279: data byte count
            if (279 == entry.getTag() && entry.getValueCounts() == 1) {
                len = ByteUtils.readUnsignedInt(entry.getValueOffset());
            }
            if (offset >= 0 && len > 0) {// thumb data
                break;
            }
        }
        // Returns the data only when the range lies inside the loaded file; otherwise it returns
        // an empty array.
        if (offset >= 0 && len > 0 && offset <= mBytes.length && len <= mBytes.length - offset) {// thumb data
            return ByteUtils.copyRange(mBytes, offset, len);
        }
        return new byte[]{};
    }

    /**
     * The preview is taken from this fixed range, not located through the directory entries.
     */
    private static final int PREVIEW_OFFSET = 215808; // preview data offset.
    private static final int PREVIEW_SIZE = 1280000; // preview data length.

    private byte[] getPreviewData() {// preview
        // The check is strict: the file must be longer than 215808 + 1280000 = 1495808 bytes, so a
        // file of exactly that length gets an empty array.
        if (mBytes.length > PREVIEW_OFFSET + PREVIEW_SIZE) {
            return ByteUtils.copyRange(mBytes, PREVIEW_OFFSET, PREVIEW_SIZE);
        }
        return new byte[] {};
    }
}
