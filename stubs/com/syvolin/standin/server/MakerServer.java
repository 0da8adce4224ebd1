// Stand-in for the maker's web server (API and template hosts); not part of the app.
package com.syvolin.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvolin.standin.camera.CameraExif;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the app's server endpoints on 127.0.0.1 from the JSON files in stubs/data/server (property
 * standin.data.dir overrides it); "{base}" in them becomes this server's base URL. Replies are
 * {"code":200,"data":...} (the photo editor's sticker and AI style endpoints answer their own shapes); 20200 record not found, 20401 parameter missing or bad sign, -10003 server
 * error. A "/v2" path prefix (template host) is ignored. Posts are kept in memory. Signed calls are
 * checked as the app signs them, keyed with the token that login handed out.
 */
public final class MakerServer {
    private static final int OK = 200, NOT_FOUND = 20200, BAD_PARAM = 20401, SERVER_ERROR = -10003;
    private static final byte[] SECRET = "maker-standin-secret".getBytes(UTF_8);
    private static final String[] TEMPLATE_LIST_KEYS = {"picId", "dsId", "picName", "author", "label", "description",
            "picOrder", "listUrl", "downFileName", "version", "fileVersion", "picColor", "picType", "payStatus", "updatedTime"};
    private static final String[] FIRMWARE_KEYS = {"firmwareCode", "hardwareCode", "firmwareUrl", "md5Code", "firmwareMemo",
            "uploadTime", "originMd5Code", "firmwareSize"};
    private static final String[] APP_KEYS = {"upgradeContent", "releaseTime", "upgradeTitle", "upgradeVersion", "upgradeType",
            "upgradeUrl", "upgradeOs"};
    private static final Pattern IMAGE = Pattern.compile("/files/img/(.+?)(?:_(\\d{1,4})x(\\d{1,4}))?\\.(png|jpg)");
    private static final Object NO_PATH = new Object();

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final List<JsonObject> splash, guides, banners, templates, messages, faqs, upgrades, bodyFirmware, lensFirmware,
            stickerCategories, stickers, algStyles;
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();   // path -> firmware / apk / styled picture bytes
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    // Kept from clients; guarded by this.
    private final List<JsonObject> comments;
    private int nextCommentId, uploadCount;
    private final Map<Integer, Integer> reads = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>(), postedComments = new ArrayList<>(),
            logUploads = new ArrayList<>(), payOrders = new ArrayList<>(), algUploads = new ArrayList<>();
    private final Map<String, BufferedImage> algPictures = new HashMap<>();   // objectName -> uploaded picture
    private final Map<String, String> pendingUploads = new HashMap<>(), userNames = new HashMap<>();
    private final Map<String, JsonObject> camerasByUser = new HashMap<>(), camerasByRef = new HashMap<>();
    private final Map<String, LinkedHashSet<String>> myPics = new HashMap<>();

    public static MakerServer start() {
        return start(0);
    }

    public static MakerServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            MakerServer server = new MakerServer(http);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private MakerServer(HttpServer http) throws IOException {
        this.http = http;
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        Path dir = Paths.get(System.getProperty("standin.data.dir", "stubs/data/server"));
        splash = rows(dir, "splash.json", null);
        guides = rows(dir, "guides.json", null);
        banners = rows(dir, "banners.json", null);
        templates = rows(dir, "templates.json", null);
        messages = rows(dir, "messages.json", null);
        faqs = rows(dir, "faq.json", null);
        upgrades = rows(dir, "app_upgrade.json", null);
        comments = rows(dir, "comments.json", null);
        bodyFirmware = rows(dir, "firmware.json", "body");
        lensFirmware = rows(dir, "firmware.json", "lens");
        stickerCategories = rows(dir, "stickers.json", "categories");
        stickers = rows(dir, "stickers.json", "items");
        algStyles = rows(dir, "alg_styles.json", null);
        List<JsonObject> firmware = new ArrayList<>(bodyFirmware);
        firmware.addAll(lensFirmware);
        for (JsonObject row : firmware) {
            // The first line names the firmware (as the camera reads it when installing); the rest is fixed by the row.
            byte[] bytes = fileBytes(str(row, "firmwareCode"), str(row, "hardwareCode") + " " + str(row, "projectId") + " "
                    + str(row, "firmwareCode"), row.get("firmwareSize").getAsInt());
            String md5 = String.format("%032x", new BigInteger(1, digest("MD5", bytes)));
            row.addProperty("md5Code", md5);
            row.addProperty("originMd5Code", md5);
            blobs.put(URI.create(str(row, "firmwareUrl")).getPath(), bytes);
        }
        for (JsonObject row : upgrades) {
            String apk = "STANDIN-APK " + str(row, "upgradeVersion");
            blobs.put(URI.create(str(row, "upgradeUrl")).getPath(), fileBytes(apk, apk, row.get("fileSize").getAsInt()));
        }
        for (JsonObject c : comments) {
            c.addProperty("id", ++nextCommentId);
            c.addProperty("receiverId", c.get("mediaId").getAsInt());
            c.addProperty("replyIcon", avatarUrl(str(c, "replyId")));
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "maker-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Feedback posts, the form fields as sent. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Comments posted: userId, mediaId, replyTo, content. */
    public synchronized List<Map<String, String>> comments() {
        return new ArrayList<>(postedComments);
    }

    /** Log files sent to an upload URL: serialNumber, method, contentType, size, content. */
    public synchronized List<Map<String, String>> logUploads() {
        return new ArrayList<>(logUploads);
    }

    /** Pay orders: userId, productId, paymentType, finalPrice, outTradeNo, amount. */
    public synchronized List<Map<String, String>> payOrders() {
        return new ArrayList<>(payOrders);
    }

    /** Pictures sent to the AI style server: style, width, height, objectName. */
    public synchronized List<Map<String, String>> algUploads() {
        return new ArrayList<>(algUploads);
    }

    /** The camera bound to the user (token "" once unbound), or null. */
    public synchronized Map<String, String> camera(String userId) {
        JsonObject rec = camerasByUser.get(userId);
        if (rec == null) return null;
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : rec.entrySet()) out.put(e.getKey(), e.getValue().getAsString());
        return out;
    }

    /** picIds the user acknowledged downloading and has not removed, oldest first. */
    public synchronized List<String> myPics(String userId) {
        return new ArrayList<>(myPics.getOrDefault(userId, new LinkedHashSet<>()));
    }

    // ---- dispatch: an endpoint returns its data (a JsonElement), null for none, or an Integer error code

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            path = path.startsWith("/v2/") ? path.substring(3) : path;
            if (path.startsWith("/files/")) {
                file(ex, path);
            } else if (path.startsWith("/log/upload/")) {
                logUpload(ex, path.substring(12));
            } else if (path.startsWith("/style/upload/")) {
                algUpload(ex, path.substring(14));
            } else {
                Map<String, String> q = params(ex);
                synchronized (this) {
                    Object r = page(ex, path, q) || editor(ex, path, q) ? null : api(path, q);
                    if (r == NO_PATH) {
                        send(ex, 404, "text/plain", ("no such path: " + path).getBytes(UTF_8));
                    } else if (r != null || !ex.getResponseHeaders().containsKey("Content-Type")) {
                        json(ex, r instanceof Integer ? (Integer) r : OK, r instanceof JsonElement ? (JsonElement) r : null);
                    }
                }
            }
        } catch (Exception e) {
            JsonObject o = new JsonObject();
            o.addProperty("code", SERVER_ERROR);
            o.addProperty("msg", String.valueOf(e));
            send(ex, 500, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private Object api(String path, Map<String, String> q) {
        switch (path) {
            case "/splash/list": return splashList(q);
            case "/guide/list": return guideList(q);
            case "/guide/banner/list": return array(banners);
            case "/comments": return commentList(q);
            case "/comments/add": return commentAdd(q);
            case "/templatepic/list": return page(templateItems(sortedTemplates()), q);
            case "/templatepic/detail": return templateDetail(q);
            case "/templatepic/download": return templateDownload(q);
            case "/myPic/list": return myPicList(q);
            case "/myPic/remove": return myPicRemove(q);
            case "/pushMsg/listdata": return page(sorted(messages, "pushTime"), q);
            case "/app/upgrade": return appUpgrade(q);
            case "/firmware/download": return "lens".equals(q.get("projectId")) ? lensFirmware(q) : bodyFirmware(q);
            case "/camera/bind": return cameraBind(q);
            case "/camera/unbind": return cameraUnbind(q);
            case "/camera/list": return signed(q, "userId") ? camerasByUser.get(q.get("userId")) : BAD_PARAM;   // no data if never bound
            case "/customer/feedback": return customerFeedback(q);
            case "/log/getUploadUrl": return logUploadUrl(q);
            case "/user/xmlogin": return login("xm", "Xiaomi user", XiaomiOAuthorize.accountOf(q.get("accessToken"), q.get("macKey")), q.get("macKey"));
            case "/user/wxlogin": return login("wx", "WeChat user", empty(q.get("openId")) ? q.get("token") : q.get("openId"), "");
            case "/user/fblogin": return login("fb", "Facebook user", q.get("token"), "");
            case "/pay/order": return payOrder(q);
            case "/faq/json": return faqJson(q);
            default: return NO_PATH;
        }
    }

    /** The plain HTML pages; false when path is none of them. */
    private boolean page(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/h5/guide/")) {
            JsonObject g = find(guides, "id", path.substring(10));
            if (g == null) {
                html(ex, 404, "Not found", "<p>No such article.</p>");
                return true;
            }
            reads.merge(g.get("id").getAsInt(), 1, Integer::sum);
            StringBuilder body = new StringBuilder("<p><small>" + esc(str(g, "createdByName")) + " &middot; "
                    + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(g.get("createdTime").getAsLong())) + "</small></p>");
            for (int i = 1; i <= 3; i++) {
                if (!empty(str(g, "iconUrl" + i))) body.append("<img style=\"max-width:100%\" src=\"").append(esc(str(g, "iconUrl" + i))).append("\">");
            }
            for (JsonElement p : g.getAsJsonArray("body")) body.append("<p>").append(esc(p.getAsString())).append("</p>");
            html(ex, 200, str(g, "title"), body.toString());
        } else if (path.equals("/faq")) {
            String lang = q.getOrDefault("language", "en");
            StringBuilder body = new StringBuilder("<ul>");
            for (JsonObject f : faqs) {
                if (str(f, "module").equals(q.get("module")) && lang.equals(str(f, "language"))) {
                    String link = base + "/faq/item?id=" + str(f, "id") + ("en".equals(lang) ? "&qid=" + str(f, "qid") : "") + "&language=" + lang;
                    body.append("<li><a href=\"").append(esc(link)).append("\">").append(esc(str(f, "title"))).append("</a></li>");
                }
            }
            html(ex, 200, "cn".equals(lang) ? "常见问题" : "Frequently asked questions", body.append("</ul>").toString());
        } else if (path.equals("/faq/item")) {
            JsonObject f = find(faqs, "id", q.get("id"));
            if (f == null || (q.containsKey("qid") && !str(f, "qid").equals(q.get("qid")))) {
                html(ex, 404, "Not found", "<p>No such question.</p>");
            } else {
                html(ex, 200, str(f, "title"), "<p>" + esc(str(f, "answer")) + "</p>");
            }
        } else {
            return false;
        }
        return true;
    }

    // ---- photo editor: sticker lists and AI styles (they answer their own JSON shapes)

    /** false when path is none of the editor's endpoints. */
    private boolean editor(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        JsonObject o = new JsonObject();
        JsonObject items = new JsonObject();
        switch (path) {
            case "/stickies/category":
                items.add("items", array(stickerCategories));
                o.add("result", items);
                break;
            case "/stickies/list": {
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject s : stickers) {
                    if (str(s, "categoryId").equals(q.get("categoryId"))) out.add(s);
                }
                items.add("items", array(out));
                o.add("result", items);
                break;
            }
            case "/style/list": {
                String etag = "\"styles-" + Integer.toHexString(algStyles.toString().hashCode()) + "\"";
                ex.getResponseHeaders().set("ETag", etag);
                if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                    send(ex, 304, "application/json; charset=utf-8", new byte[0]);
                } else {
                    json(ex, OK, array(algStyles));
                }
                return true;
            }
            case "/upload/url": {
                if (find(algStyles, "model", q.get("style")) == null) return false;
                String key = "A" + (++uploadCount);
                pendingUploads.put(key, q.get("style"));
                o.addProperty("uploadurl", base + "/style/upload/" + key);
                break;
            }
            case "/style/result": {
                String objectName = q.getOrDefault("objectName", "");
                long expires = q.getOrDefault("expires", "").matches("\\d{1,18}") ? Long.parseLong(q.get("expires")) : 0;
                boolean valid = algPictures.containsKey(objectName) && expires * 1000 > System.currentTimeMillis()
                        && hmac(SECRET, objectName + ":" + expires).equals(q.getOrDefault("signature", "").replace(' ', '+'));
                if (!valid || find(algStyles, "model", q.get("style")) == null) {
                    o.addProperty("code", BAD_PARAM);
                } else {
                    o.addProperty("code", OK);
                    o.addProperty("url", styled(objectName, q.get("style")));
                }
                break;
            }
            default:
                return false;
        }
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
        return true;
    }

    /** An upload URL takes one multipart POST of the picture ("file"); answers the styled result's url and the signed object. */
    private void algUpload(HttpExchange ex, String key) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        String raw = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
        int name = raw.indexOf("name=\"file\"");
        int start = name < 0 ? -1 : raw.indexOf("\r\n\r\n", name);
        int end = start < 0 || !b.find() ? -1 : raw.indexOf("\r\n--" + b.group(1), start + 4);
        BufferedImage picture = end < 0 ? null : ImageIO.read(new ByteArrayInputStream(body, start + 4, end - start - 4));
        synchronized (this) {
            String style = pendingUploads.get(key);
            if (style == null || !ex.getRequestMethod().equals("POST") || picture == null) {
                send(ex, 400, "text/plain", "no such upload or no picture".getBytes(UTF_8));
                return;
            }
            pendingUploads.remove(key);
            String objectName = "alg-" + key;
            long expires = System.currentTimeMillis() / 1000 + 600;
            algPictures.put(objectName, picture);
            Map<String, String> rec = new LinkedHashMap<>();
            rec.put("style", style);
            rec.put("width", String.valueOf(picture.getWidth()));
            rec.put("height", String.valueOf(picture.getHeight()));
            rec.put("objectName", objectName);
            algUploads.add(rec);
            JsonObject o = new JsonObject();
            o.addProperty("url", styled(objectName, style));
            o.addProperty("expires", String.valueOf(expires));
            o.addProperty("objectName", objectName);
            o.addProperty("signature", hmac(SECRET, objectName + ":" + expires));
            send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
        }
    }

    /** The uploaded picture in the style (a colour mapping per pixel), served as a JPEG; returns its URL. */
    private String styled(String objectName, String style) {
        BufferedImage in = algPictures.get(objectName);
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < in.getHeight(); y++) {
            for (int x = 0; x < in.getWidth(); x++) {
                int p = in.getRGB(x, y), r = (p >> 16) & 255, g = (p >> 8) & 255, bl = p & 255;
                int grey = (299 * r + 587 * g + 114 * bl) / 1000;
                int[] c = style.equals("negative") ? new int[]{255 - r, 255 - g, 255 - bl}
                        : style.equals("sepia") ? new int[]{(393 * r + 769 * g + 189 * bl) / 1000, (349 * r + 686 * g + 168 * bl) / 1000,
                        (272 * r + 534 * g + 131 * bl) / 1000} : new int[]{grey, grey, grey};
                out.setRGB(x, y, Math.min(255, c[0]) << 16 | Math.min(255, c[1]) << 8 | Math.min(255, c[2]));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(out, "jpeg", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String path = "/files/alg/" + objectName + "_" + style + ".jpg";
        blobs.put(path, bytes.toByteArray());
        return base + path;
    }

    // ---- discover feed, comments, splash

    private JsonArray splashList(Map<String, String> q) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : splash) {
            if (matches(q.get("location"), str(row, "location")) && matches(q.get("region"), str(row, "region"))
                    && row.get("endTime").getAsLong() > System.currentTimeMillis()) out.add(row);
        }
        return array(out);
    }

    private JsonArray guideList(Map<String, String> q) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : sorted(guides, "createdTime")) {
            JsonObject item = g.deepCopy();
            item.remove("body");
            int id = g.get("id").getAsInt();
            item.addProperty("readCnt", g.get("readCnt").getAsInt() + reads.getOrDefault(id, 0));
            item.addProperty("commentCnt", commentsOf(id).size());
            out.add(item);
        }
        return page(out, q);
    }

    private Object commentList(Map<String, String> q) {
        Integer mediaId = intOrNull(q.get("mediaId"));
        if (mediaId == null) return BAD_PARAM;
        JsonObject data = new JsonObject();
        data.addProperty("total", commentsOf(mediaId).size());
        data.add("comments", page(commentsOf(mediaId), q));
        return data;
    }

    private Object commentAdd(Map<String, String> q) {
        Integer mediaId = intOrNull(q.get("mediaId"));
        String userId = q.get("userId");
        if (mediaId == null || empty(userId) || empty(q.get("content"))) return BAD_PARAM;
        if (find(guides, "id", String.valueOf(mediaId)) == null) return NOT_FOUND;
        JsonObject c = new JsonObject();
        c.addProperty("mediaId", mediaId);
        c.addProperty("id", ++nextCommentId);
        c.addProperty("content", q.get("content"));
        c.addProperty("updatedTime", System.currentTimeMillis());
        c.addProperty("replyTo", q.getOrDefault("replyTo", ""));
        c.addProperty("replyId", intOrNull(userId) == null ? 0 : intOrNull(userId));
        c.addProperty("replyName", userNames.getOrDefault(userId, "User " + userId));
        c.addProperty("replyIcon", avatarUrl(userId));
        c.addProperty("receiverId", mediaId);
        c.addProperty("receiverType", 1);
        c.addProperty("status", 1);
        comments.add(c);
        postedComments.add(pick(q, "userId", "mediaId", "replyTo", "content"));
        return c;
    }

    private List<JsonObject> commentsOf(int mediaId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : comments) {
            if (c.get("mediaId").getAsInt() == mediaId) out.add(c);
        }
        return out;
    }

    // ---- templates and pay

    private List<JsonObject> sortedTemplates() {
        List<JsonObject> out = new ArrayList<>(templates);
        out.sort(Comparator.comparingInt(t -> t.get("picOrder").getAsInt()));
        return out;
    }

    private static List<JsonObject> templateItems(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : list) out.add(only(t, TEMPLATE_LIST_KEYS));
        return out;
    }

    /** The detail is the template without its list-only fields, with isDown for the user. */
    private Object templateDetail(Map<String, String> q) {
        JsonObject t = find(templates, "picId", q.get("picId"));
        if (t == null) return NOT_FOUND;
        t = t.deepCopy();
        for (String k : new String[]{"picOrder", "listUrl", "downFileName", "picColor", "updatedTime", "price"}) t.remove(k);
        // "0": the user has not downloaded it yet (not in their pics).
        t.addProperty("isDown", myPics.getOrDefault(q.get("userId"), new LinkedHashSet<>()).contains(q.get("picId")) ? "1" : "0");
        return t;
    }

    private Object templateDownload(Map<String, String> q) {
        if (!signed(q, "picId", "userId")) return BAD_PARAM;
        JsonObject t = find(templates, "picId", q.get("picId"));
        if (t == null) return NOT_FOUND;
        if ("1".equals(str(t, "picType"))) return BAD_PARAM;   // paid, and not bought: billing never confirms a payment here
        LinkedHashSet<String> mine = myPics.computeIfAbsent(q.get("userId"), k -> new LinkedHashSet<>());
        mine.remove(q.get("picId"));
        mine.add(q.get("picId"));
        return null;
    }

    private Object myPicList(Map<String, String> q) {
        if (!signed(q, "userId")) return BAD_PARAM;
        List<JsonObject> list = new ArrayList<>();
        for (String picId : myPics.getOrDefault(q.get("userId"), new LinkedHashSet<>())) {
            list.add(0, find(templates, "picId", picId));   // newest first
        }
        return page(templateItems(list), q);
    }

    private Object myPicRemove(Map<String, String> q) {
        if (!signed(q, "picId", "userId")) return BAD_PARAM;
        LinkedHashSet<String> mine = myPics.get(q.get("userId"));
        // The deletes that the app made offline come as one comma-separated list.
        return mine != null && mine.removeAll(Arrays.asList(q.get("picId").split(","))) ? null : NOT_FOUND;
    }

    private Object payOrder(Map<String, String> q) {
        if (!signed(q, "userId", "productId")) return BAD_PARAM;
        JsonObject t = find(templates, "picId", q.get("productId"));
        if (t == null) return NOT_FOUND;
        if (!"1".equals(str(t, "picType"))) return BAD_PARAM;   // free templates are not sold
        String tradeNo = "SO" + (100001 + payOrders.size());
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", tradeNo);
        biz.addProperty("total_amount", str(t, "price"));
        biz.addProperty("subject", str(t, "picName"));
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        // The order string uses sign_type HMAC-SHA1 and is signed with this server's own fixed key
        // under a fixed app_id. Alipay's alipay.trade.app.pay is different: its order strings are
        // signed with RSA or RSA2 using the merchant's private key.
        String order = "app_id=2016000000000001&biz_content=" + enc(biz.toString()) + "&charset=utf-8&method=alipay.trade.app.pay"
                + "&sign_type=HMAC-SHA1&timestamp=" + enc(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                + "&version=1.0";
        Map<String, String> rec = pick(q, "userId", "productId", "paymentType", "finalPrice");
        rec.put("outTradeNo", tradeNo);
        rec.put("amount", str(t, "price"));
        payOrders.add(rec);
        JsonObject data = new JsonObject();
        data.addProperty("alipaystring", order + "&sign=" + enc(hmac(SECRET, order)));
        return data;
    }

    // ---- app and firmware

    private Object appUpgrade(Map<String, String> q) {
        Integer versionCode = intOrNull(q.get("versionCode"));
        if (versionCode == null) return BAD_PARAM;
        JsonObject latest = null;
        for (JsonObject row : upgrades) {
            if (matches(q.getOrDefault("os", "1"), str(row, "upgradeOs")) && (latest == null || newer(row, latest, "versionCode"))) latest = row;
        }
        if (latest == null) return NOT_FOUND;
        JsonObject data = only(latest, APP_KEYS);
        if (versionCode >= latest.get("versionCode").getAsInt()) data.addProperty("upgradeType", 0);   // up to date
        return data;
    }

    /** The newest lens firmware (by uploadTime) of each projectId. */
    private JsonArray lensFirmware(Map<String, String> q) {
        Map<String, JsonObject> newest = new TreeMap<>();
        for (JsonObject row : lensFirmware) {
            JsonObject seen = newest.get(str(row, "projectId"));
            if (matches(q.get("hardwareCode"), str(row, "hardwareCode")) && (seen == null || newer(row, seen, "uploadTime"))) {
                newest.put(str(row, "projectId"), row);
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject row : newest.values()) {
            JsonObject item = only(row, FIRMWARE_KEYS);
            item.addProperty("projectId", str(row, "projectId"));
            out.add(item);
        }
        return out;
    }

    private Object bodyFirmware(Map<String, String> q) {
        String hardware = q.get("hardwareCode");
        if (empty(hardware)) return BAD_PARAM;
        JsonObject latest = null;
        for (JsonObject row : bodyFirmware) {
            if (hardware.equals(str(row, "hardwareCode")) && (latest == null || newer(row, latest, "uploadTime"))) latest = row;
        }
        if (latest == null) return NOT_FOUND;
        JsonObject data = only(latest, FIRMWARE_KEYS);
        if ("cn".equals(q.get("language")) && latest.has("firmwareMemo_cn")) data.addProperty("firmwareMemo", str(latest, "firmwareMemo_cn"));
        return data;
    }

    private static boolean newer(JsonObject a, JsonObject b, String key) {
        return a.get(key).getAsLong() > b.get(key).getAsLong();
    }

    // ---- users, cameras, feedback, logs

    /** The user id follows from the account (Xiaomi: the one its account service names for the token), and the token from the user id. */
    private Object login(String provider, String label, String key, String macKey) {
        if (empty(key)) return BAD_PARAM;
        BigInteger h = new BigInteger(1, digest("SHA-1", (provider + ":" + key).getBytes(UTF_8)));
        String userId = String.valueOf(10000000 + h.mod(BigInteger.valueOf(90000000)).intValue());
        String name = label + " " + userId.substring(4);
        userNames.put(userId, name);
        JsonObject user = new JsonObject();
        user.addProperty("userId", userId);
        user.addProperty("userCode", provider + "_" + userId);
        user.addProperty("userName", name);
        user.addProperty("sex", "0");
        user.addProperty("userImg", avatarUrl(userId));
        user.addProperty("token", tokenFor(userId));
        user.addProperty("macKey", macKey == null ? "" : macKey);
        return user;
    }

    private Object cameraBind(Map<String, String> q) {
        if (empty(q.get("refId"))) return BAD_PARAM;
        JsonObject rec = new JsonObject();
        for (String k : new String[]{"refId", "token", "lensFirmwareCode", "bodyFirmwareCode", "ssidName", "ssidPwd", "bleMac", "name"}) {
            rec.addProperty(k, q.getOrDefault(k, ""));
        }
        rec.addProperty("updatedTime", System.currentTimeMillis());
        camerasByRef.put(q.get("refId"), rec);   // a bind without a user only reports the camera
        if (!empty(q.get("userId"))) camerasByUser.put(q.get("userId"), rec);
        return null;
    }

    private Object cameraUnbind(Map<String, String> q) {
        if (!signed(q, "userId")) return BAD_PARAM;
        JsonObject rec = camerasByUser.get(q.get("userId"));
        if (rec == null) return NOT_FOUND;
        rec = rec.deepCopy();
        rec.addProperty("token", "");
        rec.addProperty("updatedTime", System.currentTimeMillis());
        camerasByUser.put(q.get("userId"), rec);
        return null;
    }

    private Object customerFeedback(Map<String, String> q) {
        if (empty(q.get("content"))) return BAD_PARAM;
        feedback.add(new LinkedHashMap<>(q));
        return null;
    }

    private Object logUploadUrl(Map<String, String> q) {
        String key = "L" + (++uploadCount);
        pendingUploads.put(key, q.getOrDefault("serialNumber", ""));
        JsonObject data = new JsonObject();
        data.addProperty("uploadUrl", base + "/log/upload/" + key);
        return data;
    }

    /** An upload URL takes one PUT or POST of the raw log file. */
    private void logUpload(HttpExchange ex, String key) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String method = ex.getRequestMethod();
        synchronized (this) {
            if (!pendingUploads.containsKey(key) || !(method.equals("PUT") || method.equals("POST"))) {
                send(ex, 404, "text/plain", "no such upload".getBytes(UTF_8));
                return;
            }
            Map<String, String> rec = new LinkedHashMap<>();
            rec.put("serialNumber", pendingUploads.remove(key));
            rec.put("method", method);
            rec.put("contentType", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
            rec.put("size", String.valueOf(body.length));
            rec.put("content", new String(body, UTF_8));
            logUploads.add(rec);
        }
        send(ex, 200, "text/plain", "OK".getBytes(UTF_8));
    }

    /** Hot questions, or those whose title holds every word searched. */
    private Object faqJson(Map<String, String> q) {
        boolean hot = "1".equals(q.get("isHotspot"));
        if (!hot && empty(q.get("title"))) return BAD_PARAM;
        String[] terms = hot ? new String[0] : q.get("title").trim().toLowerCase(Locale.ROOT).split("\\s+");
        JsonArray out = new JsonArray();
        for (JsonObject f : matches(q.get("productId"), "4") ? faqs : new ArrayList<JsonObject>()) {
            boolean all = matches(q.getOrDefault("language", "en"), str(f, "language")) && (!hot || f.get("hot").getAsBoolean());
            for (String term : terms) all &= str(f, "title").toLowerCase(Locale.ROOT).contains(term);
            if (all) out.add(only(f, new String[]{"id", "qid", "title"}));
        }
        return out;
    }

    // ---- plain downloads (byte ranges answered)

    private void file(HttpExchange ex, String path) throws IOException {
        byte[] bytes = blobs.get(path);
        JsonObject t = find(templates, "downUrl", base + path);
        Matcher m = IMAGE.matcher(path);
        if (bytes == null && t != null) {
            bytes = images.computeIfAbsent(path, p -> templateFile(t));
        } else if (bytes == null && m.matches()) {
            int w = m.group(2) == null ? 320 : Math.max(1, Math.min(2048, Integer.parseInt(m.group(2))));
            int h = m.group(3) == null ? 240 : Math.max(1, Math.min(2048, Integer.parseInt(m.group(3))));
            bytes = images.computeIfAbsent(path, p -> image(m.group(1), w, h, m.group(4)));
        } else if (bytes == null) {
            send(ex, 404, "text/plain", ("no such file: " + path).getBytes(UTF_8));
            return;
        }
        String type = path.endsWith(".png") ? "image/png" : path.matches(".*\\.(?i:jpg)") ? "image/jpeg" : "application/octet-stream";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (!range.matches()) {
            send(ex, 200, type, bytes);
            return;
        }
        long from = Long.parseLong(range.group(1));
        long to = range.group(2).isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Long.parseLong(range.group(2)));
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(ex, 416, type, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        send(ex, 206, type, Arrays.copyOfRange(bytes, (int) from, (int) to + 1));
    }

    /** A block of colour picked by the name; a "shadow" picture is a transparent composition outline. */
    private static byte[] image(String name, int w, int h, String fmt) {
        BufferedImage img = new BufferedImage(w, h, fmt.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        if (name.contains("shadow")) {
            g.setColor(new Color(255, 255, 255, 220));
            g.setStroke(new BasicStroke(Math.max(2, w / 160f)));
            for (int i = 1; i <= 2; i++) {
                g.drawLine(i * w / 3, 0, i * w / 3, h);
                g.drawLine(0, i * h / 3, w, i * h / 3);
            }
            g.drawOval(w / 4, h / 5, w / 2, h / 2);
        } else {
            Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.7f);
            g.setColor(c);
            g.fillRect(0, 0, w, h);
            g.setColor(c.brighter());
            g.fillRect(w / 6, h / 6, 2 * w / 3, 2 * h / 3);
            g.setColor(c.darker());
            g.fillOval(w / 3, h / 3, w / 3, h / 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, fmt.equals("png") ? "png" : "jpeg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * A template's picture carrying its template's values as EXIF, where the camera reads them back: the
     * name as ImageDescription, exposureProgram by its EXIF number, the lens in the maker note (as the camera
     * keeps it), the module (attachment) as UserComment.
     */
    private static byte[] templateFile(JsonObject t) {
        Map<String, String> exif = new LinkedHashMap<>();
        exif.put("ImageDescription", str(t, "picName"));
        exif.put("ExposureProgram", String.valueOf(Arrays.asList("Not defined", "Manual", "Normal program", "Aperture priority",
                "Shutter priority").indexOf(str(t, "exposureProgram"))));
        exif.put("FNumber", str(t, "fNumber"));
        exif.put("Flash", "Off".equals(str(t, "flash")) ? "0" : "1");
        exif.put("MakerNote", "Lens=" + str(t, "lensModel"));
        exif.put("FocalLength", str(t, "focalLength"));
        exif.put("ExposureTime", str(t, "exposureTime"));
        exif.put("ExposureBiasValue", str(t, "exposureBiasValue"));
        exif.put("Model", str(t, "model"));
        exif.put("UserComment", str(t, "module"));
        try {
            return CameraExif.withExif(image("template " + str(t, "picId"), 640, 480, "jpg"), exif);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A file of the given size: a header line, then bytes fixed by the seed. */
    private static byte[] fileBytes(String header, String seed, int size) {
        byte[] bytes = new byte[size];
        new Random(seed.hashCode()).nextBytes(bytes);
        byte[] head = (header + "\n").getBytes(UTF_8);
        System.arraycopy(head, 0, bytes, 0, Math.min(head.length, size));
        return bytes;
    }

    // ---- signing

    private String tokenFor(String userId) {
        return hmac(SECRET, "token:" + userId);
    }

    /** The required fields are present and the sign matches: sorted k=v joined by '&', HMAC-SHA1 keyed with the user's token, Base64. */
    private boolean signed(Map<String, String> q, String... required) {
        for (String k : required) {
            if (empty(q.get(k))) return false;
        }
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(q).entrySet()) {
            if (!e.getKey().equals("sign")) data.append(data.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        // An unescaped '+' in the sign arrives as a space.
        return hmac(tokenFor(q.get("userId")).getBytes(UTF_8), data.toString()).equals(q.getOrDefault("sign", "").replace(' ', '+'));
    }

    private static String hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP helpers

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        List<String> raw = new ArrayList<>(Collections.singletonList(ex.getRequestURI().getRawQuery()));
        if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("application/x-www-form-urlencoded")) {
            raw.add(new String(readAll(ex.getRequestBody()), UTF_8));
        }
        for (String form : raw) {
            for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int code, JsonElement data) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        if (data != null) o.add("data", data);
        else if (code != OK) o.addProperty("msg", code == NOT_FOUND ? "record not found" : "parameter missing or invalid");
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        send(ex, status, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    // ---- data helpers

    /** The rows of a data file (or of one of its fields), with "{base}" made this server's URL. */
    private List<JsonObject> rows(Path dir, String file, String field) throws IOException {
        JsonElement all = JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(file)), UTF_8).replace("{base}", base));
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : (field == null ? all : all.getAsJsonObject().get(field)).getAsJsonArray()) out.add(e.getAsJsonObject());
        return out;
    }

    /** Newest first by the given time field. */
    private static List<JsonObject> sorted(List<JsonObject> rows, String timeKey) {
        List<JsonObject> out = new ArrayList<>(rows);
        out.sort(Comparator.comparingLong((JsonObject r) -> r.get(timeKey).getAsLong()).reversed());
        return out;
    }

    /** Items begin (inclusive) to end (exclusive), as the app's begin/end parameters ask. */
    private static JsonArray page(List<JsonObject> all, Map<String, String> q) {
        Integer b = intOrNull(q.get("begin")), e = intOrNull(q.get("end"));
        int begin = Math.max(0, Math.min(all.size(), b == null ? 0 : b));
        return array(all.subList(begin, Math.max(begin, Math.min(all.size(), e == null ? begin + 20 : e))));
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray out = new JsonArray();
        for (JsonObject r : rows) out.add(r);
        return out;
    }

    private static JsonObject find(List<JsonObject> rows, String key, String value) {
        for (JsonObject r : rows) {
            if (value != null && value.equals(str(r, key))) return r;
        }
        return null;
    }

    private static JsonObject only(JsonObject row, String[] keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) {
            if (row.has(k)) out.add(k, row.get(k).deepCopy());
        }
        return out;
    }

    private static Map<String, String> pick(Map<String, String> q, String... keys) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String k : keys) out.put(k, q.get(k));
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** An absent parameter matches anything. */
    private static boolean matches(String param, String value) {
        return param == null || param.equals(value);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Integer intOrNull(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String avatarUrl(String userId) {
        return base + "/files/img/avatar_" + userId + "_128x128.png";
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
