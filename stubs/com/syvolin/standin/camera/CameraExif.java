// Stand-in for the camera (a device), not part of the app: the EXIF that the card's photos and templates
// carry. Written with the JDK's TIFF writer (a RAW shot's .DNG is that TIFF; a JPEG carries it as its APP1
// "Exif" segment), because ExifInterface 28 keeps exposure times only to 1/10000 s (1/4000 s would read
// 1/5000 s); GetFileInfo and GetMLFileInfo are read back from a file's own EXIF with the support library's
// ExifInterface. Tags are given by their EXIF names; rational values as "numerator/denominator" or as a
// decimal (kept in tenths). What ExifInterface 28 reads no standard tag for, a shot's focus mode and a
// template's lens, is plain "key=value;..." text in the maker note; a template's attachment is its user
// comment. The server stand-in writes its templates' files with withExif too.
package com.syvolin.standin.camera;

import android.support.media.ExifInterface;

import javax.imageio.*;
import javax.imageio.plugins.tiff.*;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.text.*;
import java.util.*;

public final class CameraExif {
    /** The camera's names of the EXIF ExposureProgram values 0..8 (5..8 are scene programs). */
    private static final String[] PROGRAMS = {"Auto", "Manual", "Program", "Aperture", "Shutter", "Scene", "Scene", "Scene", "Scene"};
    /** The camera's white balances and their EXIF LightSource values. */
    private static final Map<String, Integer> LIGHT_SOURCES = new LinkedHashMap<>();

    static {
        LIGHT_SOURCES.put("Sunny", 1);
        LIGHT_SOURCES.put("Incandescent", 3);
        LIGHT_SOURCES.put("Cloudy", 10);
        LIGHT_SOURCES.put("Shadow", 11);
    }

    private CameraExif() {
    }

    /** The EXIF of a shot taken now with these live-view parameters, by this camera and lens. */
    static Map<String, String> ofShot(Map<String, String> params, String make, String model, String lensType, long wallClockMillis) {
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put(ExifInterface.TAG_MAKE, make);
        tags.put(ExifInterface.TAG_MODEL, model);
        tags.put(ExifInterface.TAG_DATETIME_ORIGINAL, format().format(new Date(wallClockMillis)));
        tags.put(ExifInterface.TAG_F_NUMBER, params.get("Fnumber"));
        String shutter = params.get("ShutterSpeed").replace("s", "");   // "1/125s", "1/1.3s", "15s"; not TIME or BULB
        if (shutter.matches("1/[\\d.]+")) tags.put(ExifInterface.TAG_EXPOSURE_TIME, "10/" + Math.round(Double.parseDouble(shutter.substring(2)) * 10));
        else if (shutter.matches("[\\d.]+")) tags.put(ExifInterface.TAG_EXPOSURE_TIME, shutter);
        String iso = params.get("ISOSetting");
        tags.put(ExifInterface.TAG_ISO_SPEED_RATINGS, iso.equals("Auto") ? params.get("ISOAutoValue") : iso);
        tags.put(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, params.get("EV"));
        if (lensType != null && lensType.matches("[^_]*_[\\d.]+.*")) {   // the lens at its widest: "YI_12-40_3.5-5.6" is at 12 mm
            tags.put(ExifInterface.TAG_FOCAL_LENGTH, lensType.replaceFirst("[^_]*_([\\d.]+).*", "$1"));
        }
        String wb = params.get("WB");
        tags.put(ExifInterface.TAG_WHITE_BALANCE, wb.equals("Auto") ? "0" : "1");
        if (LIGHT_SOURCES.containsKey(wb)) tags.put(ExifInterface.TAG_LIGHT_SOURCE, String.valueOf(LIGHT_SOURCES.get(wb)));
        tags.put(ExifInterface.TAG_MAKER_NOTE, "FocusMode=" + params.get("FocusMode"));
        return tags;
    }

    /** The JPEG with the tags as its EXIF segment, right after its start-of-image marker. */
    public static byte[] withExif(byte[] jpeg, Map<String, String> tags) throws IOException {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        writeTiff(new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY), tags, tiff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 2 + 6 + tiff.size();
        out.write(jpeg, 0, 2);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length, 'E', 'x', 'i', 'f', 0, 0});
        tiff.writeTo(out);
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }

    /** A RAW shot: the JPEG's image stored as a TIFF-based .DNG with the tags. */
    static void writeDng(byte[] jpeg, Map<String, String> tags, File to) throws IOException {
        writeTiff(ImageIO.read(new ByteArrayInputStream(jpeg)), tags, to);
    }

    /** A TIFF of the image with the tags: IFD0's own there, the others in its EXIF IFD. */
    private static void writeTiff(BufferedImage image, Map<String, String> tags, Object to) throws IOException {
        TIFFTagSet baseline = BaselineTIFFTagSet.getInstance(), exifTags = ExifTIFFTagSet.getInstance();
        TIFFTag pointer = ExifParentTIFFTagSet.getInstance().getTag(ExifParentTIFFTagSet.TAG_EXIF_IFD_POINTER);
        TIFFDirectory ifd = new TIFFDirectory(new TIFFTagSet[]{baseline, ExifParentTIFFTagSet.getInstance()}, null);
        TIFFDirectory exifIfd = new TIFFDirectory(new TIFFTagSet[]{exifTags}, pointer);
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            TIFFTag own = baseline.getTag(tag.getKey());
            if (own != null) ifd.addTIFFField(field(own, tag.getValue()));
            else exifIfd.addTIFFField(field(exifTags.getTag(tag.getKey()), tag.getValue()));
        }
        ifd.addTIFFField(new TIFFField(pointer, TIFFTag.TIFF_LONG, 1L, exifIfd));
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(to)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, ifd.getAsMetadata()), null);
        } finally {
            writer.dispose();
        }
    }

    private static TIFFField field(TIFFTag tag, String value) {
        if (value.matches("[-+]?[\\d.]+(/\\d+)?") && (tag.isDataTypeOK(TIFFTag.TIFF_RATIONAL) || tag.isDataTypeOK(TIFFTag.TIFF_SRATIONAL))) {
            String[] ratio = value.split("/");
            long numerator = ratio.length == 2 ? Long.parseLong(ratio[0]) : Math.round(Double.parseDouble(value) * 10);
            long denominator = ratio.length == 2 ? Long.parseLong(ratio[1]) : 10;
            return tag.isDataTypeOK(TIFFTag.TIFF_SRATIONAL)
                    ? new TIFFField(tag, TIFFTag.TIFF_SRATIONAL, 1, new int[][]{{(int) numerator, (int) denominator}})
                    : new TIFFField(tag, TIFFTag.TIFF_RATIONAL, 1, new long[][]{{numerator, denominator}});
        } else if (value.matches("\\d+") && tag.isDataTypeOK(TIFFTag.TIFF_SHORT)) {
            return new TIFFField(tag, TIFFTag.TIFF_SHORT, 1, new char[]{(char) Integer.parseInt(value)});
        } else if (tag.isDataTypeOK(TIFFTag.TIFF_ASCII)) {
            return new TIFFField(tag, TIFFTag.TIFF_ASCII, 1, new String[]{value});
        }
        byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        return new TIFFField(tag, TIFFTag.TIFF_UNDEFINED, bytes.length, bytes);
    }

    /**
     * GetFileInfo: the file's date (EXIF's, else the file's), size and pixels, and what its EXIF holds.
     * Without EXIF (a video): no make, model, shutter, ISO or focus mode; FNumber and FocalLength "0" and
     * WB "" (PhotoDetailActivity parses the one and switches on the other).
     */
    static Map<String, String> fileInfo(File f) throws IOException {
        ExifInterface exif = new ExifInterface(f.getPath());
        Map<String, String> m = new LinkedHashMap<>();
        long date = f.lastModified();
        String taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (taken != null) {
            try {
                date = format().parse(taken).getTime();
            } catch (ParseException ignored) {
            }
        }
        int[] size = CameraCard.size(f);
        m.put("capture_date", String.valueOf(date / 1000));
        m.put("size", String.valueOf(f.length()));
        m.put("width", String.valueOf(size == null ? 1920 : size[0]));
        m.put("height", String.valueOf(size == null ? 1080 : size[1]));
        m.put("Make", exif.getAttribute(ExifInterface.TAG_MAKE));
        m.put("model", exif.getAttribute(ExifInterface.TAG_MODEL));
        m.put("FNumber", number(exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0)));
        m.put("shutter_speed", shutter(exif));
        m.put("FocalLength", number(exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0)));
        int lightSource = exif.getAttributeInt(ExifInterface.TAG_LIGHT_SOURCE, 0);
        String wb = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) == null ? ""
                : exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, 0) == 0 ? "Auto" : "Manual";
        for (Map.Entry<String, Integer> source : LIGHT_SOURCES.entrySet()) {
            if (source.getValue() == lightSource) wb = source.getKey();
        }
        m.put("WB", wb);
        m.put("ISO", exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
        m.put("focus_mode", note(exif, "FocusMode"));
        return m;
    }

    /** GetMLFileInfo: the template's values from its EXIF; its aspect from its pixels; "NULL" for no attachment. */
    static Map<String, String> templateInfo(File f) throws IOException {
        ExifInterface exif = new ExifInterface(f.getPath());
        int program = exif.getAttributeInt(ExifInterface.TAG_EXPOSURE_PROGRAM, 0);
        int[] size = CameraCard.size(f);
        String aspect = "";
        if (size != null) {
            int w = Math.max(size[0], size[1]), h = Math.min(size[0], size[1]);
            int gcd = java.math.BigInteger.valueOf(w).gcd(java.math.BigInteger.valueOf(h)).intValue();
            aspect = w / gcd + ":" + h / gcd;
        }
        String attachment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("picName", orEmpty(exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)));
        m.put("ExposureMode", PROGRAMS[program >= 0 && program < PROGRAMS.length ? program : 0]);
        m.put("FNumber", number(exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0)));
        m.put("Flashing", (exif.getAttributeInt(ExifInterface.TAG_FLASH, 0) & 1) == 1 ? "On" : "Off");
        m.put("Lens", orEmpty(note(exif, "Lens")));
        m.put("FocalLength", number(exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0)) + "mm");
        m.put("ShutterSpeed", orEmpty(shutter(exif)));
        m.put("EV", String.format(Locale.ROOT, "%.1f", exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, 0)));
        m.put("ImageAspect", aspect);
        m.put("Model", orEmpty(exif.getAttribute(ExifInterface.TAG_MODEL)));
        m.put("Attachment", attachment == null || attachment.isEmpty() ? "NULL" : attachment);
        return m;
    }

    /** The exposure time as the camera writes shutter speeds ("1/125s", "1/1.3s", "15s"), or null. */
    private static String shutter(ExifInterface exif) {
        double t = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0);
        return t <= 0 ? null : t >= 1 ? number(t) + "s" : "1/" + number(1 / t) + "s";
    }

    /** A value that the maker note holds, or null. */
    private static String note(ExifInterface exif, String key) {
        for (String pair : String.valueOf(exif.getAttribute(ExifInterface.TAG_MAKER_NOTE)).split(";")) {
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        }
        return null;
    }

    /** To one decimal, without a trailing ".0": 4.0 → "4", 5.6 → "5.6". */
    private static String number(double d) {
        return BigDecimal.valueOf(Math.round(d * 10) / 10.0).stripTrailingZeros().toPlainString();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** EXIF's date form, in the camera's wall time (kept as UTC, as the app reads it). */
    private static DateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }
}
