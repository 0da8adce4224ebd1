/*
 * Keeps a local SQLite cache for a camera app: a recommended front-page picture list, per-user
 * master-learning items with their shared detail records, startup splash entries and lens firmware
 * entries. Every static method opens the database through the helper that init builds, so init
 * must run first, and the stored Context is passed only to the splash file helpers. The front-page
 * and detail saves replace rows outright. The splash and firmware saves compare the incoming list
 * with stored rows, then insert, update or delete to match it. Rows travel in and out as string
 * maps, and several detail fields are packed into JSON columns through the shared Gson instance.
 */
package com.syvolin.mirrorlesscamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so one database helper and one Context are shared by all callers in the
 * process.
 */
public class CameraDataCache {
    /**
     * Tag for every Logger call except the one in clearMasterLearnDetail, which passes the same
     * text as a literal.
     */
    private static final String TAG = "CameraDBUtil";
    /**
     * Set by init; every other method dereferences it, so calling any of them before init throws a
     * NullPointerException.
     */
    private static CameraDBHelper dbHelper;
    /**
     * Context kept from init and handed to the FileUtils splash image calls.
     */
    private static Context context;
    /**
     * Map key put on an incoming splash entry whose id is already stored but whose updated time
     * differs. The write phase tests it with TextUtils.isEmpty to choose an update over an insert.
     */
    private static String splashUpdateFlag = "splash_update_flag";
    /**
     * Same role as splashUpdateFlag, but for lens firmware entries, which are matched on projectId
     * and compared on uploadTime.
     */
    private static String lensUpdateFlag = "lens_update_flag";

    /**
     * Must run before any other method. A second call replaces both static fields, so every method
     * then uses the new helper and Context.
     */
    public static void init(Context c){
        dbHelper = new CameraDBHelper(c, "mirrorless_data.db", 5);
        context = c;
    }
    /**
     * 保存首页推荐列表
     * @param frontPages 首页推荐图片数据
     */
    public static void saveFrontPages(List<Map<String, String>> frontPages) {
        // Replaces the whole table: all rows are deleted first, then one row is inserted per map.
        // The delete and the inserts are separate statements with no transaction around them.
        SQLiteDatabase disp = dbHelper.getWritableDatabase();

        //清空全部记录
        disp.delete("front_page_list", null, null);

        // One ContentValues object is reused for every row. Clearing it at the top of each pass
        // keeps keys from the previous map out of the next row.
        ContentValues values = new ContentValues();
        for (Map<String, String> item : frontPages) {
            values.clear();
            // Each row takes the clock time at its own insert, so rows from one call can differ by
            // a few milliseconds.
            values.put("create_time", System.currentTimeMillis());
            values.put("pic_id", item.get("picId"));
            values.put("ds_id", item.get("dsId"));
            values.put("pic_name", item.get("picName"));
            values.put("author", item.get("author"));
            values.put("label", item.get("label"));
            values.put("description", item.get("description"));
            values.put("pic_order", item.get("picOrder"));
            values.put("list_url", item.get("listUrl"));
            values.put("down_fileName", item.get("downFileName"));
            values.put("version", item.get("version"));
            values.put("file_version", item.get("fileVersion"));
            values.put("pic_color", item.get("picColor"));
            values.put("pic_type", item.get("picType"));
            // A picType of "0" always stores pay_status "0", whatever payStatus says. Any other
            // picType, including a missing one, copies payStatus as given.
            if (TextUtils.equals(item.get("picType"), "0")) {
                values.put("pay_status", "0");
            } else {
                values.put("pay_status", item.get("payStatus"));
            }

            disp.insert("front_page_list", null, values);
        }
    }

    /**
     * 查找首页推荐列表
     *
     */
    public static List<Map<String, String>> getFrontPages() {
        // Reads every row into a map, using the same camelCase keys that saveFrontPages reads, so
        // every field except create_time round-trips. Returns null only when rawQuery gives no
        // cursor; an empty table gives an empty list.
        SQLiteDatabase disp = dbHelper.getReadableDatabase();
        Cursor cursor = disp.rawQuery("select * from front_page_list", null);
        if (cursor == null) {
            return null;
        }

        List<Map<String, String>> res = new ArrayList<Map<String, String>>();
        try {
            // The outer moveToNext only decides entry. The inner block rewinds to the first row
            // and walks to the end, after which the outer moveToNext returns false, so each row is
            // added once. With no rows, the outer test fails at once.
            while (cursor.moveToNext()) {
                if (cursor.moveToFirst()) {
                    // 遍历
                    while (!cursor.isAfterLast()) {
                        Map<String, String> item = new HashMap<String, String>();
                        item.put("picId", cursor.getString(cursor.getColumnIndex("pic_id")));
                        item.put("dsId", cursor.getString(cursor.getColumnIndex("ds_id")));
                        item.put("picName", cursor.getString(cursor.getColumnIndex("pic_name")));
                        item.put("author", cursor.getString(cursor.getColumnIndex("author")));
                        item.put("label", cursor.getString(cursor.getColumnIndex("label")));
                        item.put("description", cursor.getString(cursor.getColumnIndex("description")));
                        item.put("picOrder", cursor.getString(cursor.getColumnIndex("pic_order")));
                        item.put("listUrl", cursor.getString(cursor.getColumnIndex("list_url")));
                        item.put("downFileName", cursor.getString(cursor.getColumnIndex("down_fileName")));
                        item.put("version", cursor.getString(cursor.getColumnIndex("version")));
                        item.put("fileVersion", cursor.getString(cursor.getColumnIndex("file_version")));
                        item.put("picColor", cursor.getString(cursor.getColumnIndex("pic_color")));
                        item.put("picType", cursor.getString(cursor.getColumnIndex("pic_type")));
                        item.put("payStatus", cursor.getString(cursor.getColumnIndex("pay_status")));

                        res.add(item);

                        // Advancing here is what ends the inner loop once isAfterLast turns true.
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            // The cursor is closed even if a column lookup throws; the exception still reaches the
            // caller.
            cursor.close();
        }
        return res;
    }

    /**
     * 清空首页推荐列表
     *
     */
    public static void clearFrontPages() {
        // Empties front_page_list, so pay marks set by markPaid on these rows go with it.
        SQLiteDatabase disp = dbHelper.getWritableDatabase();
        //清空全部记录
        disp.delete("front_page_list", null, null);
    }

    /**
     * 保存专家学习列表信息
     *
     * @param masterLearnItem 专家学习列表相关信息
     * @param masterLearnDetail 专家学习相关信息
     * @param masterLearnDesFile 专家学习资源描述文件des
     */
    public static synchronized void saveMasterLearnItem(Map<String, String> masterLearnItem, Map<String, String> masterLearnDetail, String masterLearnDesFile) {
        // With no signed-in user, neither the item row nor the detail is written, and the caller
        // is not told.
        if (AppState.currentUser == null) {
            return;
        }
        // String.valueOf turns a missing picId into the text "null", which is then used as a key
        // like any other id.
        String masterLearnId = String.valueOf(masterLearnItem.get("picId"));

        // Deleting any row for this item and user before the insert leaves at most one row per
        // pair from this method. Because the method is synchronized, two calls of it cannot
        // interleave their delete and insert.
        SQLiteDatabase disp = dbHelper.getWritableDatabase();
        // update local cache
        disp.delete("master_learn_detail_item", "master_learn_id =? and user_id=?", new String[]{masterLearnId, AppState.currentUser.userId});
        ContentValues values = new ContentValues();
        values.put("ds_id", String.valueOf(masterLearnItem.get("dsId")));
        values.put("master_learn_id", masterLearnId);
        values.put("user_id", AppState.currentUser.userId);
        // The whole item map is stored as JSON. Readers rebuild it from item_json and add
        // master_learn_file to it.
        values.put("item_json", AppConfig.gson.toJson(masterLearnItem));
        values.put("item_order", String.valueOf(masterLearnItem.get("picOrder")));
        values.put("item_version", String.valueOf(masterLearnItem.get("version")));
        values.put("master_learn_version", String.valueOf(masterLearnItem.get("fileVersion")));
        // Some readers drop the first six characters of this value before using it as a file
        // system path.
        values.put("master_learn_file", masterLearnDesFile);
        disp.insert("master_learn_detail_item", null, values);

        // Sets isDown on the caller's own detail map before saving it, so the caller sees the
        // change too.
        masterLearnDetail.put("isDown", "1");
        saveMasterLearnDetail(masterLearnItem, masterLearnDetail);
    }

    /**
     * 获取专家学习列表信息
     *
     * @param userId 用户ID
     */
    public static List<Map<String, String>> getMasterLearnItems(String userId) {
        // Returns every item saved for the user, each rebuilt from item_json with
        // master_learn_file added. Unlike getDownloadedMasterLearnItems, it does not check the
        // files, and it returns an empty list rather than null when no cursor comes back.
        SQLiteDatabase disp = dbHelper.getReadableDatabase();
        Cursor cursor = disp.rawQuery("select * from master_learn_detail_item where user_id=?",
                new String[]{userId});
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Type maptype = null;
        if (cursor != null) {
            try {
                maptype = new TypeToken<Map<String, String>>() {
                }.getType();
                // Same single pass as in getFrontPages: the inner loop reads all rows from the
                // first, and then the outer moveToNext ends the loop.
                while (cursor.moveToNext()) {
                    if (cursor.moveToFirst()) {
                        // 遍历
                        while (!cursor.isAfterLast()) {
                            String itemJson = cursor.getString(cursor.getColumnIndex("item_json"));
                            String masterLearnFile = cursor.getString(cursor.getColumnIndex("master_learn_file"));

                            // Gson returns null for a null item_json, so the put on the next line
                            // would throw for such a row. The finally block still closes the
                            // cursor.
                            Map<String, String> map = AppConfig.gson.fromJson(itemJson, maptype);
                            map.put("master_learn_file", masterLearnFile);
                            list.add(map);

                            cursor.moveToNext();
                        }
                    }
                }
            } finally {
                cursor.close();
            }

        }

        return list;
    }

    /**
     * 获取已下载的专家学习列表
     *
     * @param userId 用户ID
     */
    public static List<Map<String, String>> getDownloadedMasterLearnItems(String userId) {
        // Returns null when no cursor comes back. Otherwise it returns the user's items whose
        // stored file still exists, each with master_learn_file added.
        SQLiteDatabase disp = dbHelper.getReadableDatabase();
        Cursor cursor = disp.rawQuery("select * from master_learn_detail_item where user_id=?",
                new String[]{userId});
        if (cursor == null) {
            return null;
        }

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Type maptype = new TypeToken<Map<String, String>>() {
        }.getType();
        try {
            while (cursor.moveToNext()) {
                String itemJson = cursor.getString(cursor.getColumnIndex("item_json"));
                String masterLearnFile = cursor.getString(cursor.getColumnIndex("master_learn_file"));

                Map<String, String> map = AppConfig.gson.fromJson(itemJson, maptype);
                map.put("master_learn_file", masterLearnFile);

                // Dropping the first six characters of master_learn_file gives the path to check.
                // A stored value shorter than six characters makes substring throw.
                if (FileUtils.isFile(masterLearnFile.substring(6))) {
                    list.add(map);
                }
            }
        } finally {
            cursor.close();
        }

        return list;
    }

    /**
     * 获取专家学习详细信息
     *
     * @param masterLearnId 专家学习ID
     */
    public static Map<String, String> getMasterLearnDetailById(String masterLearnId) {
        // Rebuilds one detail map from the first row with this master_learn_id. img_json gives the
        // base map, and desc_json and param_json are merged over it. The plain columns are written
        // last, so they win over any JSON keys of the same name. Returns null when no row matches.
        SQLiteDatabase disp = dbHelper.getReadableDatabase();
        Cursor cursor = disp.rawQuery("select * from master_learn_detail where master_learn_id=?",
                new String[]{masterLearnId});
        Map<String, String> masterLearnDetail = null;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Type maptype = new TypeToken<Map<String, String>>() {
                    }.getType();
                    String imgJson = cursor.getString(cursor.getColumnIndex("img_json"));
                    String descJson = cursor.getString(cursor.getColumnIndex("desc_json"));
                    String paramJson = cursor.getString(cursor.getColumnIndex("param_json"));

                    masterLearnDetail = AppConfig.gson.fromJson(imgJson, maptype);
                    Map<String, String> tmp = AppConfig.gson.fromJson(descJson, maptype);
                    Map<String, String> params = AppConfig.gson.fromJson(paramJson, maptype);

                    // When the stored shadowUrl still ends in .jpg, in any letter case, the two
                    // image files are rearranged once and img_json is rewritten. Later reads then
                    // see a .png shadowUrl and skip this block.
                    if (masterLearnDetail.get("shadowUrl").toLowerCase().endsWith(".jpg")) {
                        String originUrl = masterLearnDetail.get("picUrl");
                        String shadowUrl = masterLearnDetail.get("shadowUrl");

                        // Example: a shadowUrl ending in "/a.JPG" becomes one ending in "/a.png".
                        // The last four characters are cut whatever their case.
                        String newShadowUrl = shadowUrl.substring(0, shadowUrl.length() - 4) + ".png";
                        masterLearnDetail.put("shadowUrl", newShadowUrl);

                        // Order matters. The picUrl file moves to the new .png path first, which
                        // frees the picUrl path for the old .jpg shadow file moved next. Reversing
                        // the two calls would move the shadow file onto a path still held by the
                        // picUrl file.
                        FileUtils.moveFile(originUrl.substring(6), newShadowUrl.substring(6));
                        FileUtils.moveFile(shadowUrl.substring(6), originUrl.substring(6));

                        // Only img_json is rewritten, now holding the new shadowUrl. The merges
                        // below come afterwards, so desc and param keys stay out of this column.
                        SQLiteDatabase rep = dbHelper.getReadableDatabase();
                        ContentValues masterLearnValues = new ContentValues();
                        masterLearnValues.put("img_json", AppConfig.gson.toJson(masterLearnDetail));
                        rep.update("master_learn_detail", masterLearnValues, "master_learn_id=?", new String[]{masterLearnId});
                    }

                    // Later maps overwrite earlier keys of the same name: param_json wins over
                    // desc_json, which wins over img_json.
                    masterLearnDetail.putAll(tmp);
                    masterLearnDetail.putAll(params);

                    // Set last, so these columns override any JSON keys of the same name.
                    // payStatus reflects what saveMasterLearnDetail stored or what markPaid later
                    // set.
                    masterLearnDetail.put("picType", cursor.getString(cursor.getColumnIndex("pic_type")));
                    masterLearnDetail.put("isDown", cursor.getString(cursor.getColumnIndex("is_down")));
                    masterLearnDetail.put("payStatus", cursor.getString(cursor.getColumnIndex("pay_status")));

                    masterLearnDetail.put("version", cursor.getString(cursor.getColumnIndex("version")));
                    masterLearnDetail.put("fileVersion", cursor.getString(cursor.getColumnIndex("file_version")));

                }
            } finally {
                cursor.close();
            }
        }
        return masterLearnDetail;
    }

    /**
     * 获取专家学习详细信息
     *
     * @param masterLearnDsId 专家学习在数据库中的ID
     */
    public static Map<String, String> getMasterLearnDetailByDsId(String masterLearnDsId) {
        // Same steps as getMasterLearnDetailById, except that both the row lookup and the img_json
        // rewrite select on ds_id instead of master_learn_id.
        SQLiteDatabase disp = dbHelper.getReadableDatabase();
        Cursor cursor = disp.rawQuery("select * from master_learn_detail where ds_id=?",
                new String[]{masterLearnDsId});
        Map<String, String> masterLearnDetail = null;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Type maptype = new TypeToken<Map<String, String>>() {
                    }.getType();
                    String imgJson = cursor.getString(cursor.getColumnIndex("img_json"));
                    String descJson = cursor.getString(cursor.getColumnIndex("desc_json"));
                    String paramJson = cursor.getString(cursor.getColumnIndex("param_json"));

                    masterLearnDetail = AppConfig.gson.fromJson(imgJson, maptype);
                    Map<String, String> tmp = AppConfig.gson.fromJson(descJson, maptype);
                    Map<String, String> params = AppConfig.gson.fromJson(paramJson, maptype);

                    // The .jpg check, the file moves and the img_json rewrite match
                    // getMasterLearnDetailById, so a change to one needs the same change in the
                    // other.
                    if (masterLearnDetail.get("shadowUrl").toLowerCase().endsWith(".jpg")) {
                        String originUrl = masterLearnDetail.get("picUrl");
                        String shadowUrl = masterLearnDetail.get("shadowUrl");

                        String newShadowUrl = shadowUrl.substring(0, shadowUrl.length() - 4) + ".png";
                        masterLearnDetail.put("shadowUrl", newShadowUrl);

                        FileUtils.moveFile(originUrl.substring(6), newShadowUrl.substring(6));
                        FileUtils.moveFile(shadowUrl.substring(6), originUrl.substring(6));

                        SQLiteDatabase rep = dbHelper.getReadableDatabase();
                        ContentValues masterLearnValues = new ContentValues();
                        masterLearnValues.put("img_json", AppConfig.gson.toJson(masterLearnDetail));
                        rep.update("master_learn_detail", masterLearnValues, "ds_id=?", new String[]{masterLearnDsId});
                    }

                    masterLearnDetail.putAll(tmp);
                    masterLearnDetail.putAll(params);

                    masterLearnDetail.put("picType", cursor.getString(cursor.getColumnIndex("pic_type")));
                    masterLearnDetail.put("isDown", cursor.getString(cursor.getColumnIndex("is_down")));
                    masterLearnDetail.put("payStatus", cursor.getString(cursor.getColumnIndex("pay_status")));

                    masterLearnDetail.put("version", cursor.getString(cursor.getColumnIndex("version")));
                    masterLearnDetail.put("fileVersion", cursor.getString(cursor.getColumnIndex("file_version")));

                }
            } finally {
                cursor.close();
            }
        }

        return masterLearnDetail;
    }

    /**
     * 获取专家学习概要信息
     *
     * @param userId 用户ID
     */
    public static Map<String, Map<String, String>> getMasterLearnSummaries(String userId) {
        // A null or empty userId returns null. Otherwise the result is a map, which may be empty.
        if (TextUtils.isEmpty(userId)){
            return null;
        }
        Map<String, Map<String, String>> res = new HashMap<String, Map<String, String>>();

        SQLiteDatabase disp = dbHelper.getReadableDatabase();
        Cursor cursor = disp.rawQuery("select master_learn_id, master_learn_file, item_version, master_learn_version, item_json"
                + " from master_learn_detail_item where user_id=?", new String[]{userId});
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Each summary carries five fields. The last, listUrl, comes from the item's
                    // JSON rather than from a column.
                    Map<String, String> map = new HashMap<String, String>(4);
                    String masterLearnId = cursor.getString(cursor.getColumnIndex("master_learn_id"));
                    String masterLearnFile = cursor.getString(cursor.getColumnIndex("master_learn_file"));
                    String itemVersion = cursor.getString(cursor.getColumnIndex("item_version"));
                    String masterLearnVersion = cursor.getString(cursor.getColumnIndex("master_learn_version"));
                    String itemJson = cursor.getString(cursor.getColumnIndex("item_json"));
                    Type maptype = new TypeToken<Map<String, String>>() {
                    }.getType();
                    Map<String, String> temp = AppConfig.gson.fromJson(itemJson, maptype);

                    map.put("master_learn_id", masterLearnId);
                    map.put("master_learn_file", masterLearnFile);
                    map.put("item_version", itemVersion);
                    map.put("master_learn_version", masterLearnVersion);
                    map.put("listUrl", temp.get("listUrl"));

                    // Keyed by master_learn_id: if two of this user's rows shared an id, the later
                    // row in cursor order would replace the earlier one.
                    res.put(masterLearnId, map);
                }
            } finally {
                cursor.close();
            }
        }

        return res;
    }

    /**
     * 删除专家学习列表相关文件
     * @param userId 用户ID
     * @param masterLearnId 专家学习ID
     */
    public static boolean deleteMasterLearnItem(String userId, String masterLearnId) {
        // Deletes the listUrl file tree, the master_learn_file tree and the item row for this user
        // and id. Returns true only when a row was removed. The shared master_learn_detail row is
        // kept.
        SQLiteDatabase disp = dbHelper.getWritableDatabase();
        Cursor cursor = disp.rawQuery("select count(master_learn_id) from master_learn_detail_item"
                + " where master_learn_id=?", new String[]{masterLearnId});
        if (cursor != null) {
            try {
                // An aggregate count query always yields one row, even when the count is zero, so
                // this branch runs whenever a cursor exists. The real presence test is the
                // per-user query below.
                if (cursor.moveToFirst()) {
                    Cursor repCursor = disp.rawQuery("select item_json, master_learn_file"
                                    + " from master_learn_detail_item where master_learn_id=?"
                                    + " and user_id=?", new String[]{masterLearnId, userId}
                    );
                    if (repCursor != null) {
                        try {
                            // With no row for this user and id, the method falls through to return
                            // false without touching any file.
                            if (repCursor.moveToFirst()) {
                                String itemJson = repCursor.getString(repCursor.getColumnIndex("item_json"));
                                String masterLearnFile = repCursor.getString(repCursor.getColumnIndex("master_learn_file"));
                                // The values are parsed as Object, and String.valueOf turns the
                                // listUrl value into text before its first six characters are cut.
                                Type maptype = new TypeToken<Map<String, Object>>() {
                                }.getType();
                                Map<String, Object> temp = AppConfig.gson.fromJson(itemJson, maptype);

                                FileUtils.deleteRecursively(String.valueOf(temp.get("listUrl")).substring(6));
                                FileUtils.deleteRecursively(masterLearnFile.substring(6));

                                // delete returns the number of affected rows; any nonzero count
                                // gives true.
                                return disp.delete("master_learn_detail_item", "master_learn_id=? and user_id=?", new String[]{masterLearnId, userId}) != 0;
                            }
                        } finally {
                            repCursor.close();
                        }
                    }
                } else {
                    return false;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * 保存专家学习详细信息
     *
     * @param masterLearnItem 专家学习列表信息
     * @param detail 专家学习详情
     */
    public static void saveMasterLearnDetail(Map<String, String> masterLearnItem, Map<String, String> detail) {
        // Works on a copy of detail, so the removals below leave the caller's map unchanged.
        Map<String,String> map = new HashMap<>();
        map.putAll(detail);
        // The row is keyed by master_learn_id alone, not by user, so one detail row serves every
        // user. The delete just below makes each save a replace.
        String masterLearnId = String.valueOf(masterLearnItem.get("picId"));
        SQLiteDatabase disp = dbHelper.getWritableDatabase();

        // update local cache
        disp.delete("master_learn_detail", "master_learn_id =?", new String[]{masterLearnId});

        ContentValues values = new ContentValues();
        values.clear();
        values.put("ds_id", String.valueOf(masterLearnItem.get("dsId")));
        values.put("master_learn_id", masterLearnId);

        //图片资源
        Map<String, String> img = new HashMap<>();
        // img_json takes only shadowUrl and picUrl. toJson serializes the map at once, so clearing
        // and reusing the same map for desc_json does not change the string already stored.
        img.put("shadowUrl", map.get("shadowUrl"));
        img.put("picUrl", map.get("picUrl"));
        values.put("img_json", AppConfig.gson.toJson(img));

        //文字描述
        img.clear();
        img.put("picName", map.get("picName"));
        img.put("label", map.get("label"));
        img.put("description", map.get("description"));
        img.put("author", map.get("author"));
        values.put("desc_json", AppConfig.gson.toJson(img));

        //其他键值对
        values.put("pic_type", map.get("picType"));
        // is_down comes from the map as given. saveMasterLearnItem always sets it to "1" before
        // calling here.
        values.put("is_down", map.get("isDown"));
        // As in saveFrontPages, a picType of "0" forces pay_status "0".
        if (TextUtils.equals(map.get("picType"), "0")) {
            values.put("pay_status", "0");
        } else {
            values.put("pay_status", map.get("payStatus"));
        }

        values.put("version", map.get("version"));
        values.put("file_version", map.get("fileVersion"));

        //其他剩下的键值对
        map.remove("shadowUrl");
        // Every key already stored in a column or in one of the two JSON columns is removed, so
        // param_json holds only the rest. A key given its own column must also be removed here, or
        // it will be stored twice and merged back twice.
        map.remove("picUrl");
        map.remove("picName");
        map.remove("label");
        map.remove("description");
        map.remove("author");
        map.remove("picType");
        map.remove("isDown");
        map.remove("payStatus");
        map.remove("version");
        map.remove("fileVersion");

        values.put("param_json", AppConfig.gson.toJson(map));
        disp.insert("master_learn_detail", null, values);

    }

    /**
     * 清空本地专家学习
     */
    public static void clearMasterLearn() {
        // Empties both master-learning tables for every user. Files on disk are left as they are.
        SQLiteDatabase disp = dbHelper.getWritableDatabase();
        //清空全部记录
        disp.delete("master_learn_detail_item", null, null);
        disp.delete("master_learn_detail", null, null);
    }
    /**
     * 清空专家学习详情数据库
     */
    public static void clearMasterLearnDetail(){
        // Only the shared detail table is emptied. Item rows remain, so getMasterLearnItems still
        // lists them.
        Logger.debug("CameraDBUtil", "-----MasterLearn Detail Table Cleared!");
        SQLiteDatabase disp = dbHelper.getWritableDatabase();
        //清空全部记录
        disp.delete("master_learn_detail", null, null);
    }

    /**
     * 检测是否是最新的开机画面，并可以将最新的开机画面数据写入数据库
     */
    public static void saveSplashList(List<Map<String, String>> splashList) {
        // Syncs splash_list with the incoming list in three phases. It compares stored rows with
        // the list, applies inserts, updates and deletes in one transaction, then downloads and
        // deletes image files. The caller's list is changed in place: unchanged entries are
        // removed and changed ones get the update flag.
        SQLiteDatabase disp = dbHelper.getWritableDatabase();

        List<Map<String, String>> expiredList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = disp.query(
                    "splash_list",
                    new String[]{"id", "image", "updated_time"},
                    null,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor != null) {
                // For each stored row, the incoming list is searched from the end for the same id.
                // Walking backwards keeps the indexes valid when a match is removed, and break
                // stops at the first match.
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String image = cursor.getString(cursor.getColumnIndex("image"));
                    String timeStamp = cursor.getString(cursor.getColumnIndex("updated_time"));

                    boolean isExpired = true;
                    for (int i = splashList.size() - 1; i >= 0; i--) {
                        if (id.equals(splashList.get(i).get("id"))) {
                            isExpired = false;
                            // Same id and same updated time means the entry is unchanged. Its
                            // local image is checked through ensureSplashImage, and the entry is
                            // dropped so it is neither written nor downloaded again. Example: a
                            // stored id "7" at "100" drops an incoming "7" at "100", but flags an
                            // incoming "7" at "200" for update.
                            if (timeStamp.equals(splashList.get(i).get("updatedTime"))) {
                                Logger.debug(TAG, "-----Splash image already exists,id = " + id);
                                FileUtils.ensureSplashImage(context, image, id, TAG);
                                splashList.remove(i);
                            } else {
                                Logger.debug(TAG, "-----Splash image has been updated,id = " + id);
                                // Only the presence of a non-empty value under this key is tested
                                // later; the text itself is not read.
                                splashList.get(i).put(splashUpdateFlag, "splash_update_flag");
                            }
                            break;
                        }
                    }

                    // Stored ids that are absent from the incoming list are collected with their
                    // image, so both the row and the file can be removed later.
                    if (isExpired) {
                        Logger.debug(TAG, "-----Splash image expired,id = " + id);
                        Map<String, String > item = new LinkedHashMap<>();
                        item.put("id", id);

                        item.put("image", cursor.getString(cursor.getColumnIndex("image")));

                        expiredList.add(item);
                    }
                }
            }
        } catch (Exception e) {
            // A failure during the scan is only printed; the write phase still runs with the
            // entries collected up to that point.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Inserts, updates and deletes commit together or not at all.
        disp.beginTransaction();
        try {
            if (splashList != null) {
                for (Map<String, String> item : splashList) {
                    Logger.debug(TAG, (TextUtils.isEmpty(item.get(splashUpdateFlag)) ? "-----Splash image NOT exists,id = " : "-----Splash image exists but needs update,id = ") + item.get("id"));

                    ContentValues values = new ContentValues();
                    values.put("id", item.get("id"));
                    values.put("image", item.get("image"));
                    // startTime and endTime must be numeric text. Long.valueOf throws on null or
                    // non-numeric input, which rolls back the whole transaction and returns before
                    // any file work.
                    values.put("start_time", Long.valueOf(item.get("startTime")));
                    values.put("end_time", Long.valueOf(item.get("endTime")));
                    values.put("location", item.get("location"));
                    values.put("region", item.get("region"));
                    values.put("adsUrl", item.get("adsUrl"));
                    values.put("rate", item.get("rate"));
                    values.put("name", item.get("name"));
                    values.put("type", item.get("type"));
                    values.put("product", item.get("product"));
                    values.put("updated_time", item.get("updatedTime"));
                    // Entries without the flag matched no stored id, so they are inserted. Flagged
                    // entries update the existing row with that id.
                    if (TextUtils.isEmpty(item.get(splashUpdateFlag))) {
                        Logger.debug(TAG, "-----Add splash values to db: " + values.toString());
                        disp.insert("splash_list", null, values);
                    } else {
                        Logger.debug(TAG, "-----Update splash values in db: " + values.toString());
                        disp.update("splash_list", values, "id=?", new String[]{item.get("id")});
                    }
                }
            }

            for (Map<String, String> item : expiredList) {
                disp.delete("splash_list", "id=?", new String[]{item.get("id")});
                Logger.debug(TAG, "------delete expired splash record in db id: " + item.get("id"));
            }

            disp.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips both the downloads and the file deletions, so disk files stay
            // as they were when the database write fails.
            return;
        } finally {
            disp.endTransaction();
        }

        // Downloads and deletions run only after the transaction has committed. Only entries
        // that were new or changed get downloaded.
        if (splashList != null) {
            for (Map<String, String> item : splashList) {
                FileUtils.downloadSplashImage(context, item.get("image"), item.get("id"), TAG);
            }
        }

        // Expired images are deleted after their rows are gone, using the image value read from
        // each stored row.
        for (Map<String, String> item : expiredList) {
            FileUtils.deleteSplashImage(context, item.get("image"), item.get("id"), TAG);
        }
    }

    /**
     * 获取生效的开机画面
     */
    public static List<Map<String, String>> getActiveSplashes() {
        // Returns the entries whose start_time is at or before now and whose end_time is after
        // now. Returns null when none match or when the query fails.
        SQLiteDatabase disp = dbHelper.getWritableDatabase();

        String currentTime = "" + System.currentTimeMillis();
        Cursor cursor = null;
        List<Map<String, String>> list = null;
        try {
            cursor = disp.query(
                    "splash_list",
                    new String[]{"id", "rate", "image", "adsUrl"},
                    "start_time<=? and end_time>?",
                    new String[]{currentTime, currentTime},
                    null,
                    null,
                    null
            );
            // getCount is checked first, so an empty result gives null rather than an empty list.
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<>();
                int currentIndex = 0;
                while (cursor.moveToNext()) {
                    Map<String, String> item = new LinkedHashMap<>();
                    item.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    item.put("imageUrl", cursor.getString(cursor.getColumnIndex("image")));
                    item.put("adsUrl", cursor.getString(cursor.getColumnIndex("adsUrl")));

                    // Each entry gets a 1-based inclusive range whose width is its rate, and the
                    // ranges are laid end to end in cursor order. Example: rates 3 and 2 give
                    // ranges 1 to 3 and 4 to 5. A rate of 0 gives an end one below its start.
                    int rate = Integer.valueOf(cursor.getString(cursor.getColumnIndex("rate")));
                    item.put("start", "" + (currentIndex + 1));
                    currentIndex += rate;
                    item.put("end", "" + currentIndex);

                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a non-numeric rate, discards the entries already built and
            // returns null.
            list = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 清除开机画面数据库表和对应的文件
     */
    public static void clearSplashes() {
        // Deletes each stored splash image file first, then empties the table. A failure while
        // reading rows is printed, and the table is still emptied.
        SQLiteDatabase disp = dbHelper.getWritableDatabase();

        Cursor cursor = null;
        try {
            cursor = disp.query(
                    "splash_list",
                    new String[]{"id", "image"},
                    null,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String image = cursor.getString(cursor.getColumnIndex("image"));
                    FileUtils.deleteSplashImage(context, image, id, TAG);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        disp.delete("splash_list", null, null);
        Logger.debug(TAG, "splash table cleared!");
    }

    /**
     * 检测是否是最新的镜头固件信息列表，并将数据写入到数据库中
     */
    public static void saveLensFirmwareList(List<Map<String, String>> lensFirmwareList) {
        // Same compare-then-write scheme as saveSplashList, matched on projectId and compared on
        // uploadTime, but with no file work. The caller's list is trimmed and flagged in place.
        SQLiteDatabase disp = dbHelper.getWritableDatabase();

        List<Map<String, String>> expiredList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = disp.query(
                    "lens_firmware_list",
                    new String[]{"projectId", "uploadTime"},
                    null,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String projectId = cursor.getString(cursor.getColumnIndex("projectId"));
                    String uploadTime = cursor.getString(cursor.getColumnIndex("uploadTime"));

                    boolean isExpired = true;
                    for (int i = lensFirmwareList.size() - 1; i >= 0; i--) {
                        if (projectId.equals(lensFirmwareList.get(i).get("projectId"))) {
                            isExpired = false;
                            if (uploadTime.equals(lensFirmwareList.get(i).get("uploadTime"))) {
                                Logger.debug(TAG, "-----Lens Firmware already exists,projectId = " + projectId);
                                // Unchanged entries are dropped from the caller's list, so after
                                // the call it holds only new and changed entries.
                                lensFirmwareList.remove(i);
                            } else {
                                Logger.debug(TAG, "-----Lens Firmware has been updated,projectId = " + projectId);
                                lensFirmwareList.get(i).put(lensUpdateFlag, "lens_update_flag");
                            }
                            break;
                        }
                    }

                    // Stored projectIds missing from the incoming list are deleted inside the
                    // transaction below.
                    if (isExpired) {
                        Logger.debug(TAG, "-----Lens Firmware expired,projectId = " + projectId);
                        Map<String, String > item = new LinkedHashMap<>();
                        item.put("projectId", projectId);

                        expiredList.add(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        disp.beginTransaction();
        try {
            if (lensFirmwareList != null) {
                for (Map<String, String> item : lensFirmwareList) {
                    Logger.debug(TAG, (TextUtils.isEmpty(item.get(lensUpdateFlag)) ? "-----Lens Firmware NOT exists,projectId = " : "-----Lens Firmware exists but needs update,projectId = ") + item.get("projectId"));

                    ContentValues values = new ContentValues();
                    values.put("originMd5Code", item.get("originMd5Code"));
                    values.put("firmwareMemo", item.get("firmwareMemo"));
                    values.put("firmwareCode", item.get("firmwareCode"));
                    values.put("hardwareCode", item.get("hardwareCode"));
                    values.put("firmwareSize", item.get("firmwareSize"));
                    values.put("uploadTime", item.get("uploadTime"));
                    values.put("projectId", item.get("projectId"));
                    values.put("md5Code", item.get("md5Code"));
                    values.put("firmwareUrl", item.get("firmwareUrl"));

                    // Unflagged entries are inserted; flagged entries update the row with that
                    // projectId.
                    if (TextUtils.isEmpty(item.get(lensUpdateFlag))) {
                        Logger.debug(TAG, "-----Add lens firmware values to db: " + values.toString());
                        disp.insert("lens_firmware_list", null, values);
                    } else {
                        Logger.debug(TAG, "-----Update lens firmware values in db: " + values.toString());
                        disp.update("lens_firmware_list", values, "projectId=?", new String[]{item.get("projectId")});
                    }
                }
            }

            for (Map<String, String> item : expiredList) {
                disp.delete("lens_firmware_list", "projectId=?", new String[]{item.get("projectId")});
                Logger.debug(TAG, "------delete expired splash record in db projectId: " + item.get("projectId"));
            }

            disp.setTransactionSuccessful();
        } catch (Exception e) {
            // Nothing runs after the transaction, so a failure is only printed and the table keeps
            // its previous rows.
            e.printStackTrace();
        } finally {
            disp.endTransaction();
        }

    }

    /**
     * 获取镜头固件列表
     */
    public static List<Map<String, String>> getLensFirmwareList() {
        // Returns all stored firmware rows in query order. The list is empty, never null, when the
        // table is empty or the query fails.
        SQLiteDatabase disp = dbHelper.getWritableDatabase();

        List<Map<String, String>> lensFirmwareList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = disp.query(
                    "lens_firmware_list",
                    new String[]{"projectId", "firmwareUrl", "firmwareMemo",
                            "firmwareCode", "hardwareCode", "originMd5Code",
                            "md5Code", "uploadTime", "firmwareSize"},
                    null,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Map<String, String> lensFirmwareItem = new LinkedHashMap<>();
                    lensFirmwareItem.put("projectId", cursor.getString(cursor.getColumnIndex("projectId")));
                    lensFirmwareItem.put("firmwareUrl", cursor.getString(cursor.getColumnIndex("firmwareUrl")));
                    lensFirmwareItem.put("firmwareMemo", cursor.getString(cursor.getColumnIndex("firmwareMemo")));
                    lensFirmwareItem.put("firmwareCode", cursor.getString(cursor.getColumnIndex("firmwareCode")));
                    lensFirmwareItem.put("hardwareCode", cursor.getString(cursor.getColumnIndex("hardwareCode")));
                    lensFirmwareItem.put("originMd5Code", cursor.getString(cursor.getColumnIndex("originMd5Code")));
                    lensFirmwareItem.put("md5Code", cursor.getString(cursor.getColumnIndex("md5Code")));
                    lensFirmwareItem.put("uploadTime", cursor.getString(cursor.getColumnIndex("uploadTime")));
                    lensFirmwareItem.put("firmwareSize", cursor.getString(cursor.getColumnIndex("firmwareSize")));

                    lensFirmwareList.add(lensFirmwareItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lensFirmwareList;
    }

    /**
     * 根据项目ID获取固件
     */
    public static Map<String, String> getLensFirmwareByProjectId(String projectId) {
        // A linear search over the full list, read fresh from the database on each call. A null or
        // empty projectId, or no match, gives a new empty map rather than null.
        if (!TextUtils.isEmpty(projectId)) {
            try {
                for (Map<String, String> item : getLensFirmwareList()) {
                    if (projectId.equals(item.get("projectId"))) {
                        return item;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new HashMap<String, String>();
    }

    /**
     * 清除表中的数据
     */
    public static void clearLensFirmware() {
        SQLiteDatabase disp = dbHelper.getWritableDatabase();
        disp.delete("lens_firmware_list", null, null);
        Logger.debug(TAG, "Lens firmware table cleared!");
    }

    /**
     * 标记付费资源为已支付
     *
     * @param picId 专家学习/推荐图片Id
     */
    public static void markPaid(String picId) {
        // Sets pay_status "2" for this picture id in both front_page_list and master_learn_detail
        // inside one transaction. An id found in only one table updates just that table, and a
        // failure is printed and rolled back.
        SQLiteDatabase disp = dbHelper.getWritableDatabase();
        try {
            disp.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("pay_status", "2");
            disp.update("front_page_list", values, "pic_id=?", new String[]{picId});
            disp.update("master_learn_detail", values, "master_learn_id=?", new String[]{picId});

            disp.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            disp.endTransaction();
        }
    }
}
