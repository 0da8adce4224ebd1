// Stand-in for the camera (a device), not part of the app.
// Answers the app's camera protocol on 127.0.0.1 from real state: GET /?data=<JSON command> and the
// multipart POST uploads (UpdateFW, UpdateLenFW, UploadML; part "file"); replies {"code":..,"data":..} with
// data values as strings. Its card is a working folder filled from stubs/data/camera/card; a file's details
// come from its own EXIF (CameraExif), its protection from its owner's write permission; settings and
// status live in memory; while remote control is on it streams live-view frames over UDP (LiveViewStreamer).
package com.syvolin.standin.camera;

import com.google.gson.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.*;
import java.util.regex.*;

public class CameraDevice {
    /** CheckPreUpdate and the update uploads answer 1504 below this battery level. */
    public static final int UPDATE_MIN_BATTERY = 50;
    /** CheckPreUpdate answers 1510 below this much free card space. */
    public static final long UPDATE_MIN_FREE = 16L << 20;
    /** The setters: command, key in the command, camera parameter it changes. */
    private static final String[][] SETTERS = {
            {"RCSwitchDialMode", "DialMode", "ExposureMode"}, {"RCMeteringModeSet", "MeteringMode", "MeteringMode"},
            {"RCFocusModeSet", "FocusMode", "FocusMode"}, {"RCImageQualitySet", "ImageQuality", "ImageQuality"},
            {"RCImageAspect", "ImageAspect", "ImageAspect"}, {"RCFileFormatSet", "FileFormat", "FileFormat"},
            {"RCDriveModeSet", "DriveMode", "DriveMode"}, {"RCFNSet", "Fnumber", "Fnumber"},
            {"RCShutterSpeedSet", "ShutterSpeed", "ShutterSpeed"}, {"RCEVSet", "EV", "EV"},
            {"RCISOSet", "ISO", "ISOSetting"}, {"RCWBSet", "WB", "WB"}, {"RCChooseColorMode", "ColorMode", "ColorMode"},
            {"RCDShootCntSet", "RCDShootCntSet", "DelayShootCnt"}};
    private static final Gson GSON = new Gson();
    /** This camera's maker and model, as its shots' EXIF names them. */
    private static final String MAKE = "Syvolin", MODEL = "M1";
    /** The lenses whose focus the app can drive (the ids it knows by name). */
    private static final List<String> FOCUS_BY_WIRE_LENSES = Arrays.asList("YI_42.5_1.8", "YI_12-40_3.5-5.6");

    private final File dataDir;
    private final CameraCard card;
    private final byte[] frame;
    /** Camera parameters as the live-view JSON reports them (CameraParamBean fields), all strings. */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final LiveViewStreamer liveView;
    private CameraHttp http;

    private int batteryLevel = 80;
    private long freeBytes = 4L << 30;
    private String firmwareVersion = "2.0.8", lensType = "YI_12-40_3.5-5.6", lensVersion = "1.2";
    private String nextFirmwareVersion, nextLensVersion;
    private boolean remoteControl;
    private int[] focusPoint;
    private final Object shutter = new Object();
    private boolean shotCancelled;

    /** A camera whose card is workDir (filled from the sample card when it holds none). */
    public CameraDevice(File workDir) throws IOException {
        this(new File(System.getProperty("camera.standin.data", "stubs/data/camera")), workDir);
    }

    public CameraDevice(File dataDir, File workDir) throws IOException {
        this.dataDir = dataDir;
        card = new CameraCard(workDir);
        card.fillFrom(new File(dataDir, "card"));
        frame = Files.readAllBytes(new File(dataDir, "liveview.jpg").toPath());
        params.putAll(map("WB", "Auto", "ShutterSpeed", "1/125s", "FocusMode", "S-AF", "Fnumber", "4.0",
                "FnumberMin", "3.5", "FnumberMax", "22", "ExposureMode", "P", "DriveMode", "Single", "DelayShootCnt", "0",
                "ISOSetting", "Auto", "ISOAutoValue", "200", "LensStatus", "1", "ImageQuality", "16", "ImageAspect", "4:3",
                "FileFormat", "JPG-M", "EV", "0.0", "ColorMode", "Standard", "MeteringMode", "Multi"));
        liveView = new LiveViewStreamer(this::liveViewParams, () -> frame);
    }

    // ---- life cycle ----

    /** Starts the HTTP side on 127.0.0.1:port (0 = any free port). */
    public synchronized CameraDevice start(int port) throws IOException {
        if (http == null) http = new CameraHttp(port, this::handle);
        return this;
    }

    public synchronized void stop() {
        liveView.stop();
        if (http != null) http.close();
        http = null;
    }

    public synchronized int port() {
        return http == null ? -1 : http.port();
    }

    /** "http://127.0.0.1:<port>/": the app's "http://192.168.0.10/" with this camera's address. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    // ---- state for tests and the BLE side ----

    public synchronized void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public synchronized void setFreeBytes(long bytes) {
        freeBytes = Math.max(0, bytes);
    }

    /** Full: no space left (CheckPreUpdate / RCDoShooting 1510, SurplusPhotoCnts 0); not full: 4 GiB free. */
    public void setCardFull(boolean full) {
        setFreeBytes(full ? 0 : 4L << 30);
    }

    /** Photos left: free space over the size of one shot, at most 999. */
    public synchronized int getShotsLeft() {
        return (int) Math.min(999, freeBytes / frame.length);
    }

    /** Puts a file on the card as the newest, e.g. addFile("IMG_0100.JPG", bytes); returns its camera path. */
    public synchronized String addFile(String name, byte[] data) throws IOException {
        File f = new File(card.root, CameraCard.MEDIA_DIR + "/" + name);
        Files.write(f.toPath(), data);
        f.setLastModified(CameraCard.wallClockMillis());
        freeBytes = Math.max(0, freeBytes - data.length);
        return card.pathOf(f);
    }

    /** Camera paths of the album, newest first. */
    public synchronized List<String> listFiles() throws IOException {
        List<String> out = new ArrayList<>();
        for (File f : card.media()) out.add(card.pathOf(f));
        return out;
    }

    public synchronized String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** Sets the installed firmware; next = what UpdateFW installs when the file names no version (null: raise it). */
    public synchronized void setFirmwareVersion(String version, String next) {
        firmwareVersion = version;
        nextFirmwareVersion = next;
    }

    public synchronized String getLensType() {
        return lensType;
    }

    public synchronized String getLensVersion() {
        return lensVersion;
    }

    /** The mounted lens (type null = none: no lenType/lenVer in GetCameraStatus); next as for the firmware. */
    public synchronized void setLens(String type, String version, String next) {
        lensType = type;
        lensVersion = version;
        nextLensVersion = next;
    }

    /** A live-view parameter (CameraParamBean field name) as the camera reports it. */
    public synchronized String getParam(String name) {
        return str(GSON.fromJson(liveViewParams(), JsonObject.class), name);
    }

    /** The last RCDoFocus point {Posx, Posy} (camera space 720x480), null before any. */
    public synchronized int[] getFocusPoint() {
        return focusPoint;
    }

    public synchronized boolean isRemoteControl() {
        return remoteControl;
    }

    public long getLiveViewFramesSent() {
        return liveView.framesSent;
    }

    // ---- protocol ----

    private synchronized String liveViewParams() {
        Map<String, String> m = new LinkedHashMap<>(params);
        m.put("BatteryLevel", String.valueOf(batteryLevel));
        m.put("SurplusPhotoCnts", String.valueOf(getShotsLeft()));
        // "2": the app may drive the manual focus; "0": it may pick the focus point; "1": only the camera's own area selection
        m.put("FocusSupport", !FOCUS_BY_WIRE_LENSES.contains(lensType) ? "1" : params.get("FocusMode").equals("MF") ? "2" : "0");
        return GSON.toJson(m);
    }

    private CameraHttp.Reply handle(CameraHttp.Request request) throws Exception {
        String data = request.param("data");
        if (data == null) return code(1000);
        JsonObject cmd = JsonParser.parseString(data).getAsJsonObject();
        String command = str(cmd, "command");
        if ("GetFile".equals(command)) return getFile(cmd);
        if ("RCDoShooting".equals(command)) return shoot();
        synchronized (this) {
            return command(command == null ? "" : command, cmd, request);
        }
    }

    private CameraHttp.Reply command(String command, JsonObject cmd, CameraHttp.Request request) throws Exception {
        for (String[] s : SETTERS) {
            if (s[0].equals(command)) {
                String value = str(cmd, s[1]);
                if (value == null || value.isEmpty()) return code(1000);
                params.put(s[2], value);
                if (command.equals("RCDriveModeSet")) params.put("DelayShootCnt", value.matches("\\d+SDelay") ? value.replace("SDelay", "") : "0");
                return code(200);
            }
        }
        switch (command) {
            case "GetFileList": {
                List<File> media = card.media();
                int start = num(cmd, "range_start", 0, 1e9), end = num(cmd, "range_end", 0, media.size());
                if (start < 1 || start > media.size()) return code(1506);
                if (end < start) return code(1502);
                List<Map<String, String>> list = new ArrayList<>();
                for (File f : media.subList(start - 1, end)) {
                    list.add(map("path", card.pathOf(f), "date", String.valueOf(f.lastModified() / 1000),
                            "protectStatus", String.valueOf(isProtected(f)), "filetype", CameraCard.type(f)));
                }
                return reply(200, list);
            }
            case "GetFileInfo": {
                File f = card.resolve(str(cmd, "path"));
                return f == null ? code(1500) : reply(200, CameraExif.fileInfo(f));
            }
            case "DeleteFile":
            case "DeleteMLFile": {
                for (JsonElement p : cmd.has("file_list") ? cmd.getAsJsonArray("file_list") : new JsonArray()) {
                    File f = card.resolve(p.getAsString()), pair = f == null ? null : CameraCard.sibling(f, "DNG");
                    if (f == null) return code(1501);
                    if (isProtected(f)) continue;   // kept, and still a success: an error would stop the app's other deletes
                    for (File d : command.equals("DeleteFile") && pair != null && !pair.equals(f) ? new File[]{f, pair} : new File[]{f}) {
                        long len = d.length();
                        if (!d.delete()) return code(1501);
                        freeBytes += len;
                    }
                }
                return code(200);
            }
            case "GetCameraStatus": {
                Map<String, String> m = map("batteryLevel", String.valueOf(batteryLevel), "SurplusPhotoCnts", String.valueOf(getShotsLeft()));
                if (lensType != null) m.putAll(map("lenVer", lensVersion, "lenType", lensType));
                return reply(200, m);
            }
            case "CheckPreUpdate":
                return code(updateBlocker());
            case "UpdateFW":
            case "UpdateLenFW": {
                byte[] part = request.part("file");
                if (part == null || part.length == 0) return code(1000);
                if (updateBlocker() != 200) return code(updateBlocker());
                boolean lens = command.equals("UpdateLenFW");
                if (lens && lensType == null) return code(1000);
                String installed = lens ? lensVersion : firmwareVersion;
                String version = versionIn(part, lens ? nextLensVersion : nextFirmwareVersion, installed);
                if (version.equals(installed)) return code(1509);
                if (lens) lensVersion = version;
                else firmwareVersion = version;
                remoteControl = false; // the camera restarts after installing
                liveView.stop();
                return code(200);
            }
            case "UploadML": {
                byte[] part = request.part("file");
                String name = str(cmd, "name");
                if (part == null || name == null || !name.matches("[\\w.\\-]+")) return code(1000);
                File f = new File(card.root, CameraCard.ML_DIR + "/" + name.toUpperCase(Locale.ROOT));
                if (f.exists()) return code(1511);
                if (freeBytes < part.length) return code(1510);
                Files.write(f.toPath(), part);
                freeBytes -= part.length;
                return code(200);
            }
            case "GetMLFileList": {
                List<Map<String, String>> list = new ArrayList<>();
                for (File f : card.templates()) list.add(map("path", card.pathOf(f)));
                return reply(200, list);
            }
            case "GetMLFileInfo": {
                File f = card.resolve(str(cmd, "path"));
                return f == null ? code(1000) : reply(200, CameraExif.templateInfo(f));
            }
            case "RCStartRemoteCtl":
            case "StartLiveview":
                remoteControl = true;
                liveView.start();
                return code(200);
            case "RCStopRemoteCtl":
                remoteControl = false;
                liveView.stop();
                return code(200);
            case "RCDoFocus": {
                int x = num(cmd, "Posx", 360, 720), y = num(cmd, "Posy", 240, 480);
                focusPoint = new int[]{x, y};
                return reply(200, "Auto".equals(str(cmd, "Mode")) ? map("Posx", String.valueOf(x), "Posy", String.valueOf(y)) : null);
            }
            case "RCMFAdjust": // moves the manual focus; nothing else to keep
                return reply(str(cmd, "Operation") == null ? 1000 : 200, null);
            case "RCCancelShooting":
            case "RCCancelShooting1":
                synchronized (shutter) {
                    shotCancelled = true;
                    shutter.notifyAll();
                }
                return code(200);
            default:
                return code(1000);
        }
    }

    /** 1504 when the battery is too low for an update, 1510 when the card has no room, else 200. */
    private int updateBlocker() {
        return batteryLevel < UPDATE_MIN_BATTERY ? 1504 : freeBytes < UPDATE_MIN_FREE ? 1510 : 200;
    }

    /**
     * The version an update file installs: its first line when that is text holding a "d.d" version
     * (e.g. "M1_2.1.0"), else the given next version, else the installed one with its last number raised.
     */
    static String versionIn(byte[] file, String next, String installed) {
        int n = 0;
        while (n < Math.min(file.length, 64) && file[n] >= 0x20 && file[n] < 0x7f) n++;
        String line = new String(file, 0, n, StandardCharsets.US_ASCII).trim();
        if ((n == file.length || file[n] == '\n' || file[n] == '\r') && line.matches(".*\\d\\.\\d.*")) return line;
        if (next != null) return next;
        Matcher m = Pattern.compile("(\\d+)(\\D*)$").matcher(installed);
        return m.find() ? installed.substring(0, m.start()) + (Integer.parseInt(m.group(1)) + 1) + m.group(2) : installed + ".1";
    }

    /** RCDoShooting: waits out a self-timer (RCCancelShooting cancels it), then writes the shot by FileFormat. */
    private CameraHttp.Reply shoot() throws Exception {
        int delay;
        synchronized (this) {
            if (freeBytes < frame.length) return code(1510);
            delay = Integer.parseInt(params.get("DelayShootCnt").replaceAll("\\D", "0"));
        }
        synchronized (shutter) {
            shotCancelled = false;
            long end = System.currentTimeMillis() + delay * 1000L;
            while (!shotCancelled && System.currentTimeMillis() < end) shutter.wait(Math.max(1, end - System.currentTimeMillis()));
            if (shotCancelled) return code(1000);
        }
        synchronized (this) {
            String format = params.get("FileFormat");
            File jpg = card.newMedia("JPG");
            List<File> written = new ArrayList<>();
            long now = CameraCard.wallClockMillis();
            Map<String, String> exif = CameraExif.ofShot(params, MAKE, MODEL, lensType, now);
            if (!format.equals("RAW")) {
                Files.write(jpg.toPath(), CameraExif.withExif(frame, exif));
                written.add(jpg);
            }
            if (format.startsWith("RAW")) {
                File dng = new File(jpg.getParentFile(), CameraCard.base(jpg.getName()) + ".DNG");
                CameraExif.writeDng(frame, exif, dng);
                written.add(dng);
            }
            for (File f : written) {
                f.setLastModified(now);
                freeBytes = Math.max(0, freeBytes - f.length());
            }
            return code(200);
        }
    }

    /** GetFile: Original = the file's bytes; Thumbnail / MidThumb = a JPEG at most 160 / 640 pixels a side. */
    private CameraHttp.Reply getFile(JsonObject cmd) throws IOException {
        File f;
        synchronized (this) {
            f = card.resolve(str(cmd, "path"));
        }
        if (f == null) return new CameraHttp.Reply(404, "application/json", json(1500, null));
        String res = str(cmd, "resulotion"), ext = CameraCard.ext(f);
        if (res == null || res.equals("Original")) {
            String type = ext.equals("JPG") ? "image/jpeg" : ext.equals("DNG") ? "image/x-adobe-dng" : "video/mp4";
            return new CameraHttp.Reply(200, type, Files.readAllBytes(f.toPath()));
        }
        int max = res.equals("Thumbnail") ? 160 : 640;
        File pair = ext.equals("DNG") ? CameraCard.sibling(f, "JPG") : null;
        byte[] img = CameraCard.jpeg(pair != null ? pair : f, max);
        if (img == null) img = CameraCard.jpeg(new File(dataDir, "liveview.jpg"), max); // a video: the camera's view
        return new CameraHttp.Reply(200, "image/jpeg", img);
    }

    /** A protected file: its owner may not write it (the permission bit itself, as root may write any file). */
    private static boolean isProtected(File f) throws IOException {
        return !Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE);
    }

    private static CameraHttp.Reply code(int code) {
        return reply(code, null);
    }

    private static CameraHttp.Reply reply(int code, Object data) {
        return new CameraHttp.Reply(200, "application/json;charset=utf-8", json(code, data));
    }

    /** The envelope; error replies carry {"msg":..} so callers that read data as a map still can. */
    private static byte[] json(int code, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        if (data != null) m.put("data", data);
        else if (code != 200) m.put("data", map("msg", "error " + code));
        return GSON.toJson(m).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject o, String key, double dflt, double max) {
        try {
            return (int) Math.round(Math.max(0, Math.min(max, Double.parseDouble(str(o, key)))));
        } catch (RuntimeException e) {
            return (int) dflt;
        }
    }
}
