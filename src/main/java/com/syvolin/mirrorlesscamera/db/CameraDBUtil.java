/*
 * Keeps the app's local caches in SQLite: one JSON snapshot of the front page list, the current
 * user's downloaded master learn items with their split detail records, and splash screen entries
 * together with their image files. init must run before any other method, because every method
 * uses the helper and context that it stores. Lists and maps go in and come out as Gson JSON text.
 * save2db writes an item row and then calls cacheMasterLearnDetail, which splits the detail map
 * into image, description and parameter JSON columns; the detail readers merge those columns back
 * into one flat map. The splash methods reconcile the table with a server list and then download
 * or delete the image files through FileUtils.
 */
package com.syvolin.mirrorlesscamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.syvolin.mirrorlesscamera.common.ConstantValue;
import com.syvolin.mirrorlesscamera.common.GlobalParams;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CameraDBUtil {

    private static final String TAG = "CameraDBUtil";

    /**
     * Set only by init. Until init runs it is null, so every database method fails with a
     * NullPointerException.
     */
    private static CameraDBHelper mCameraDBHelper;
    /**
     * Kept only for the FileUtils splash image calls.
     */
    private static Context mContext;

    public static void init(Context context){
        // Each call builds a new helper that replaces the earlier one, using this file name and
        // version number.
        mCameraDBHelper = new CameraDBHelper(context, "mirrorless_data.db", 3);
        mContext = context;
    }

    /**
     * 保存首页缓存
     * */
    public static void saveFrontpageCache(List<Map<String, Object>> lists){

        // The list is serialized before the read so the new text can be compared directly with the
        // stored text.
        SQLiteDatabase db = mCameraDBHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select list_json from front_page_list", null);
        String listJson = ConstantValue.mGson.toJson(lists);

        if (cursor != null){
            try {
                // Only the first row is compared, which is enough because every save deletes all
                // rows before inserting one.
                if (cursor.moveToFirst()){
                    String oldListJson = cursor.getString(cursor.getColumnIndex("list_json"));
                    //如果新老数据一致，直接return
                    if (listJson.equals(oldListJson))
                        return;
                }
            }finally {
                cursor.close();
            }
        }

        // All rows are removed, so the table holds only this latest snapshot.
        db.delete("front_page_list", null, null);

        ContentValues values = new ContentValues();
        values.put("list_json", listJson);
        // The save time is stored as epoch milliseconds.
        values.put("create_time", System.currentTimeMillis());
        db.insert("front_page_list", null, values);
    }

    /**
     * 获取首页缓存
     * */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getFrontpageCache(){
        SQLiteDatabase db = mCameraDBHelper.getReadableDatabase();
        // Stays null when the table is empty or the stored JSON is empty, so callers must handle
        // null as well as a list.
        List<Map<String, Object>> lists = null;
        Cursor cursor = db.rawQuery("select * from front_page_list", null);

        if (cursor != null){
            try {
                if (cursor.moveToFirst()){
                    String listJson = cursor.getString(cursor.getColumnIndex("list_json"));
                    Logger.debug(TAG, "本地缓存-->" + listJson);
                    // The anonymous TypeToken keeps the generic type, so Gson builds a List of Map
                    // instead of raw objects; with Gson's default handling, JSON numbers in the
                    // Object values come back as Double.
                    Type type = new TypeToken<List<Map<String, Object>>>() {
                    }.getType();
                    if(!TextUtils.isEmpty(listJson))
                        lists = ConstantValue.mGson.fromJson(listJson, type);
                }
            }finally {
                cursor.close();
            }
        }

        return lists;
    }

    /**
     * 清除首页缓存
     * */
    public static void clearFrontpageCache(){

        SQLiteDatabase db = mCameraDBHelper.getWritableDatabase();
        // Removes every row; the next getFrontpageCache returns null.
        db.delete("front_page_list", null, null);
    }

    /**
     * 保存master learn详情列表缓存
     * @param itemMap 总表项信息
     * @param detailMap 详情项条目信息
     * @param downFile 下载到本地的文件
     * */
    public static void save2db(Map<String, Object> itemMap, Map<String, String> detailMap, String downFile){

        // If itemMap has no picId, String.valueOf yields the text "null", and that text is used as
        // the id in the delete and the insert below.
        String id = String.valueOf(itemMap.get("picId"));
        // The delete below runs before the insert, so each picId and user pair keeps a single item
        // row and saving again replaces it. The rows are scoped to GlobalParams.user.userId, so
        // that user must be set.
        SQLiteDatabase db = mCameraDBHelper.getWritableDatabase();

        //为插入的数据column赋值
        ContentValues values;

        //清除master_learn_detail_item表中对应id的数据
        db.delete("master_learn_detail_item",
                "master_learn_id =? and user_id=?",
                new String[]{id, GlobalParams.user.userId});
        values = new ContentValues();
        values.put("ds_id", String.valueOf(itemMap.get("dsId")));
        values.put("master_learn_id", id);
        values.put("user_id", GlobalParams.user.userId);
        values.put("item_json", ConstantValue.mGson.toJson(itemMap));
        // These values are stored as text from String.valueOf, so a Double value 3.0 is stored as
        // "3.0" and a missing key is stored as "null".
        values.put("item_order", String.valueOf(itemMap.get("picOrder")));
        values.put("item_version", String.valueOf(itemMap.get("version")));
        values.put("master_learn_version", String.valueOf(itemMap.get("fileVersion")));
        // The path is stored exactly as given. Readers drop its first six characters before
        // touching the file.
        values.put("master_learn_file", downFile);
        //向表内插入数据
        db.insert("master_learn_detail_item", null, values);

        //修改下载状态为已下载
        detailMap.put("isDown", "1");
        // The caller's detailMap is changed here: isDown is set to "1", and cacheMasterLearnDetail
        // then removes its image and description keys.
        cacheMasterLearnDetail(itemMap, detailMap);
    }

    /**
     * 通过userId获取其对应的master learn列表缓存
     * @param userId 用户ID
     * @return list
     * */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getMasterLearnItemByUserId(String userId){

        SQLiteDatabase db = mCameraDBHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from master_learn_detail_item where user_id=?",
                new String[]{userId});
        // The result is never null; it is empty when the user has no rows.
        List<Map<String, Object>> list = new ArrayList<>();

        if (cursor != null){
            try {
                // The first moveToNext lands on the first row. The inner loop rewinds, walks every
                // row and leaves the cursor after the last row, so the outer loop then ends and
                // each row is read once.
                while(cursor.moveToNext()){
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast()){
                        String itemJson = cursor.getString(cursor.getColumnIndex("item_json"));
                        String masterLearnFile = cursor.getString(cursor.getColumnIndex("master_learn_file"));
                        Type type = new TypeToken<Map<String, Object>>(){}.getType();
                        Map<String, Object> map = ConstantValue.mGson.fromJson(itemJson, type);
                        //将下载的文件路径添加到map中
                        map.put("master_learn_file", masterLearnFile);
                        list.add(map);
                        cursor.moveToNext();
                    }
                }
            }finally {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * 通过userId获取本地真实存在的master learn列表缓存
     * @param userId 用户ID
     * @return list
     * */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getLocalExistMasterLearnByUserId(String userId){

        SQLiteDatabase db = mCameraDBHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from master_learn_detail_item where user_id=?",
                new String[]{userId});
        // The result is null only when the cursor itself is null; otherwise it is a list, which
        // may be empty.
        List<Map<String, Object>> list = null;

        if (cursor != null){
            list = new ArrayList<>();
            try {
                // The Type is built once, outside the loop, and reused for every row.
                Type type = new TypeToken<Map<String, Object>>(){}.getType();
                while(cursor.moveToNext()){
                    String itemJson = cursor.getString(cursor.getColumnIndex("item_json"));
                    String masterLearnFile = cursor.getString(cursor.getColumnIndex("master_learn_file"));
                    Map<String, Object> map = ConstantValue.mGson.fromJson(itemJson, type);
                    // The existence check below looks at the path after its first six characters.
                    // Rows whose file is missing are left out of the result but stay in the
                    // database.
                    map.put("master_learn_file", masterLearnFile);
                    //判断文件是否存在
                    if (FileUtils.isFile(masterLearnFile.substring(6)))
                        list.add(map);
                }
            }finally {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Reads the first master_learn_detail row for the id and parses its three JSON columns as
     * String maps. It converts a .jpg shadow once, then returns the merged map, or null when no
     * row matches. The image JSON must contain shadowUrl, because its value is lower-cased without
     * a null check.
     */
    public static Map<String,String> getMasterLearnDetailById(String id) {
        SQLiteDatabase db = mCameraDBHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from master_learn_detail where master_learn_id=?",
                new String[]{id});
        Map<String,String> map = null;

        if (cursor != null){
            try {
                if (cursor.moveToFirst()){

                    Type type = new TypeToken<Map<String,String>>(){}.getType();
                    String imgJson = cursor.getString(cursor.getColumnIndex("img_json"));
                    String descJson = cursor.getString(cursor.getColumnIndex("desc_json"));
                    String parJson = cursor.getString(cursor.getColumnIndex("param_json"));

                    // The image map becomes the returned map; the description and parameter maps
                    // are merged into it at the end.
                    map = ConstantValue.mGson.fromJson(imgJson, type);
                    Map<String, String> descMap = ConstantValue.mGson.fromJson(descJson, type);
                    Map<String, String> parMap = ConstantValue.mGson.fromJson(parJson, type);

                    // A stored shadow path ending in .jpg is converted once. The picture file
                    // moves to the new .png shadow path first, which frees the picture path before
                    // the old shadow file moves into it. Only the extension changes, so
                    // "/A/Shadow.JPG" becomes "/A/Shadow.png".
                    if(map.get("shadowUrl").toLowerCase().endsWith(".jpg")){
                        String picUrl = map.get("picUrl");
                        String shadowPicUrl = map.get("shadowUrl");

                        String newShadowPicUrl = shadowPicUrl.substring(0, shadowPicUrl.length() - 4) + ".png";
                        map.put("shadowUrl",newShadowPicUrl);
                        // Both moves work on the paths after their first six characters, which is
                        // the same form in which save2db paths are stored.
                        FileUtils.moveFile(picUrl.substring(6),newShadowPicUrl.substring(6));
                        FileUtils.moveFile(shadowPicUrl.substring(6), picUrl.substring(6));

                        // The new img_json is written back so later reads see the .png path and
                        // skip the conversion.
                        SQLiteDatabase writableDatabase = mCameraDBHelper.getReadableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("img_json", ConstantValue.mGson.toJson(map));
                        writableDatabase.update("master_learn_detail", values, "master_learn_id=?",new String[]{id});
                    }

                    // putAll overwrites existing keys, so on a duplicate key a parameter value
                    // wins over a description value, and a description value wins over an image
                    // value.
                    map.putAll(descMap);
                    map.putAll(parMap);
                }
            }finally {
                cursor.close();
            }
        }

        return map;
    }

    /**
     * Works like getMasterLearnDetailById but matches on ds_id. Only the first matching row is
     * read, yet the update below rewrites img_json on every row that shares this ds_id.
     */
    public static Map<String,String> getMasterLearnDetailByDsId(String dsId) {
        SQLiteDatabase db = mCameraDBHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from master_learn_detail where ds_id=?",
                new String[]{dsId});
        Map<String,String> map = null;

        if (cursor != null){
            try {
                if (cursor.moveToFirst()){

                    Type type = new TypeToken<Map<String,String>>(){}.getType();
                    String imgJson = cursor.getString(cursor.getColumnIndex("img_json"));
                    String descJson = cursor.getString(cursor.getColumnIndex("desc_json"));
                    String parJson = cursor.getString(cursor.getColumnIndex("param_json"));

                    map = ConstantValue.mGson.fromJson(imgJson, type);
                    Map<String, String> descMap = ConstantValue.mGson.fromJson(descJson, type);
                    Map<String, String> parMap = ConstantValue.mGson.fromJson(parJson, type);

                    // The same one-time .jpg to .png shadow conversion and file swap as in
                    // getMasterLearnDetailById.
                    if(map.get("shadowUrl").toLowerCase().endsWith(".jpg")){
                        String picUrl = map.get("picUrl");
                        String shadowPicUrl = map.get("shadowUrl");

                        String newShadowPicUrl = shadowPicUrl.substring(0, shadowPicUrl.length() - 4) + ".png";
                        map.put("shadowUrl",newShadowPicUrl);
                        FileUtils.moveFile(picUrl.substring(6),newShadowPicUrl.substring(6));
                        FileUtils.moveFile(shadowPicUrl.substring(6),picUrl.substring(6));

                        SQLiteDatabase writableDatabase = mCameraDBHelper.getReadableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("img_json", ConstantValue.mGson.toJson(map));
                        writableDatabase.update("master_learn_detail",values,"ds_id=?",new String[]{dsId});
                    }

                    // The later maps win on duplicate keys, in the same way as in
                    // getMasterLearnDetailById.
                    map.putAll(descMap);
                    map.putAll(parMap);
                }
            }finally {
                cursor.close();
            }
        }

        return map;
    }

    /**
     * 通过userId获取此用户对应的master learn中每条详情项条目的版本信息，以及文件下载本地所在路径
     * @param userId 用户ID
     * @return dataMap
     * see {@link #save2db(Map, Map, String)}
     * */
    public static Map<String, Map<String, String>> getMasterLearnVersionInfoByUserId(String userId){
        // Returns null for a null or empty userId. For a valid user with no rows it returns an
        // empty map.
        if (TextUtils.isEmpty(userId)) return null;

        Map<String, Map<String, String>> dataMap = new HashMap<>();
        SQLiteDatabase db = mCameraDBHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select master_learn_id, master_learn_file, item_version, master_learn_version, item_json" +
                " from master_learn_detail_item where user_id=?", new String[]{userId});

        if (cursor != null){
            try {
                while (cursor.moveToNext()){
                    Map<String, String> map = new HashMap<>(4);

                    String masterLearnId = cursor.getString(cursor.getColumnIndex("master_learn_id"));
                    String masterLearnFile = cursor.getString(cursor.getColumnIndex("master_learn_file"));
                    String itemVersion = cursor.getString(cursor.getColumnIndex("item_version"));
                    String masterLearnVersion = cursor.getString(cursor.getColumnIndex("master_learn_version"));
                    String itemJson = cursor.getString(cursor.getColumnIndex("item_json"));
                    //master learn每条数据包含的信息
                    Type type = new TypeToken<Map<String, String>>(){}.getType();
                    // The item JSON is parsed here only to read listUrl.
                    Map<String, String> m = ConstantValue.mGson.fromJson(itemJson, type);
                    //缓存id、下载本地地址、item版本、文件版本信息
                    map.put("master_learn_id", masterLearnId);
                    map.put("master_learn_file", masterLearnFile);
                    map.put("item_version", itemVersion);
                    map.put("master_learn_version", masterLearnVersion);
                    // 缓存master learn预览图路径
                    map.put("listUrl", m.get("listUrl"));
                    // The outer map is keyed by master_learn_id, so if two rows share an id the
                    // later row replaces the earlier one.
                    dataMap.put(masterLearnId, map);
                }
            }finally {
                cursor.close();
            }
        }

        return dataMap;
    }

    /**
     * 通过userId和master learn id删除对应master learn列表项key-value
     * @param userId        用户ID
     * @param masterLearnId master learn ID
     * @return boolean 删除成功---true/删除失败---false
     */
    public static boolean delMasterLearnByUserId(String userId, String masterLearnId){

        // Stays false unless the delete below removes at least one row.
        boolean deleteResult = false;
        SQLiteDatabase db = mCameraDBHelper.getWritableDatabase();
        //查询master learn id对应的item条目数
        Cursor cursor = db.rawQuery("select count(master_learn_id) from master_learn_detail_item" +
                " where master_learn_id=?", new String[]{masterLearnId});
        if (null != cursor){
            try {
                if (cursor.moveToFirst()){
                    // Only the first row for this id and user supplies the file paths, but the
                    // delete below removes every matching row.
                    Cursor itemCursor = db.rawQuery("select item_json, master_learn_file from master_learn_detail_item" +
                            " where master_learn_id=? and user_id=?", new String[]{masterLearnId, userId});
                    if (null != itemCursor){
                        try {
                            if (itemCursor.moveToFirst()){
                                String jsonStr = itemCursor.getString(itemCursor.getColumnIndex("item_json"));
                                String masterLearnFilePath = itemCursor.getString(itemCursor.getColumnIndex("master_learn_file"));
                                //get master learn listUrl to delete list picture file
                                Type type = new TypeToken<Map<String, Object>>() {}.getType();
                                Map<String, Object> map = ConstantValue.mGson.fromJson(jsonStr, type);
                                // A missing listUrl becomes the text "null" before the substring
                                // call.
                                String listUrl = String.valueOf(map.get("listUrl"));
                                //delete master learn listUrl picture file
                                FileUtils.deleteRecursively(listUrl.substring(6));
                                //delete master learn file
                                FileUtils.deleteRecursively(masterLearnFilePath.substring(6));
                                //delete the figure item key-value in db
                                int num = db.delete("master_learn_detail_item",
                                        "master_learn_id=? and user_id=?",
                                        new String[]{masterLearnId, userId});
                                // db.delete returns the number of rows removed, so zero means
                                // nothing matched and the result stays false.
                                if (num != 0) deleteResult = true;
                            }
                        } finally {
                            //close the second cursor
                            itemCursor.close();
                        }
                    }
                }
            } finally {
                //close the first cursor
                cursor.close();
            }
        }

        return deleteResult;
    }

    /**
     * 通过dsId获取master learn列表项条目预览图、图说、参数信息
     * @param dsId dsId
     * @return map
     * */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getMasterLearnDesByDsId(String dsId){

        SQLiteDatabase db = mCameraDBHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select img_json, desc_json, param_json from master_learn_detail where" +
                " ds_id=?", new String[]{dsId});
        // The result is never null. It is empty when no row has this dsId.
        Map<String, String> map = new HashMap<>();

        if (cursor != null){
            try {
                // An empty cursor returns the empty map at once; the finally block still closes
                // the cursor.
                if (cursor.getCount() <= 0) return map;
                if (cursor.moveToFirst()){
                    Type type = new TypeToken<Map<String, String>>() {
                    }.getType();
                    String picJson = cursor.getString(cursor.getColumnIndex("img_json"));
                    String descJson = cursor.getString(cursor.getColumnIndex("desc_json"));
                    String paramJson = cursor.getString(cursor.getColumnIndex("param_json"));
                    Map<String, String> picMap = ConstantValue.mGson.fromJson(picJson, type);
                    Map<String, String> descMap = ConstantValue.mGson.fromJson(descJson, type);
                    Map<String, String> paramMap = ConstantValue.mGson.fromJson(paramJson, type);

                    // The same one-time .jpg shadow conversion, file swap and img_json write-back,
                    // keyed on ds_id.
                    if(picMap.get("shadowUrl").toLowerCase().endsWith(".jpg")){
                        String picUrl = picMap.get("picUrl");
                        String shadowPicUrl = picMap.get("shadowUrl");

                        String newShadowPicUrl = shadowPicUrl.substring(0, shadowPicUrl.length() - 4) + ".png";
                        picMap.put("shadowUrl",newShadowPicUrl);
                        FileUtils.moveFile(picUrl.substring(6),newShadowPicUrl.substring(6));
                        FileUtils.moveFile(shadowPicUrl.substring(6),picUrl.substring(6));

                        SQLiteDatabase writableDatabase = mCameraDBHelper.getReadableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("img_json", ConstantValue.mGson.toJson(picMap));
                        writableDatabase.update("master_learn_detail", values,"ds_id=?",new String[]{dsId});
                    }

                    // The image, description and parameter maps are merged in that order, so later
                    // maps win on duplicate keys.
                    map.putAll(picMap);
                    map.putAll(descMap);
                    map.putAll(paramMap);
                }
            } finally {
                cursor.close();
            }
        }

        return map;
    }

    /**
     * 缓存master learn列表项预览图信息、图说信息、参数信息
     * @param itemMap 总表项信息
     * @param detailMap 当前item自身的详细信息
     * see {@link #save2db(Map, Map, String)}
     * */
    public static void cacheMasterLearnDetail(Map<String, Object> itemMap, Map<String, String> detailMap){

        // The old detail row is deleted by master_learn_id alone, without a user filter, so all
        // users share one detail row per id.
        String id = String.valueOf(itemMap.get("picId"));
        SQLiteDatabase writableDatabase = mCameraDBHelper.getWritableDatabase();
        writableDatabase.delete("master_learn_detail",
                "master_learn_id =?", new String[]{id});
        ContentValues values = new ContentValues();

        //清空Values
        values.clear();
        values.put("ds_id", String.valueOf(itemMap.get("dsId")));
        values.put("master_learn_id", id);

        //预览图及图说图层
        Map<String, String> cMap = new HashMap<>();
        cMap.put("shadowUrl", detailMap.get("shadowUrl"));
        cMap.put("picUrl", detailMap.get("picUrl"));
        values.put("img_json", ConstantValue.mGson.toJson(cMap));

        //图说部分字段
        cMap.clear();
        cMap.put("picName", detailMap.get("picName"));
        cMap.put("label", detailMap.get("label"));
        cMap.put("description", detailMap.get("description"));
        cMap.put("author", detailMap.get("author"));
        values.put("desc_json", ConstantValue.mGson.toJson(cMap));

        //剩余的可调参数部分字段
        detailMap.remove("shadowUrl");
        detailMap.remove("picUrl");
        detailMap.remove("picName");
        detailMap.remove("label");
        detailMap.remove("description");
        detailMap.remove("author");
        values.put("param_json", ConstantValue.mGson.toJson(detailMap));

        // master_learn_id is unique in this table because of the delete above.
        writableDatabase.insert("master_learn_detail", null, values);
    }

    /**
     * 清除本地数据库master learn表全部数据
     * */
    public static void clearMasterLearnTable(){

        // Both tables are emptied for all users. No files are deleted here.
        SQLiteDatabase db = mCameraDBHelper.getWritableDatabase();

        //清除master learn列表表table
        db.delete("master_learn_detail_item", null, null);
        //清除单个master learn表table
        db.delete("master_learn_detail", null, null);
    }

    /**
     * 保存闪屏图片信息
     */
    public static void saveSplashCache(List<Map<String, String>> list) {

        SQLiteDatabase db = mCameraDBHelper.getWritableDatabase();
        Cursor cursor = null;
        // Collects the existing rows whose id no longer appears in the new list; these are treated
        // as expired.
        List<Map<String, String>> delList = new ArrayList<>();

        try {
            cursor = db.query("splash_list", new String[]{"id", "image"}, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    boolean needAdd = false;
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String image = cursor.getString(cursor.getColumnIndex("image"));
                    // The loop runs backwards so that remove(i) cannot shift entries that are
                    // still to be checked. Each matched entry is removed, so afterwards list holds
                    // only the ids that are not yet stored.
                    for (int i = list.size()-1; i >= 0; i--) {
                        if (id.equals(list.get(i).get("id"))) {
                            Logger.debug(TAG, "-----Splash image already exists,id = " + id);
                            // Here needAdd marks a matched row, which is kept. Its image is
                            // ensured on disk, and the row itself is not rewritten.
                            needAdd = true;
                            FileUtils.ensureSplashImage(mContext, image, id, TAG);
                            list.remove(i);
                            break;
                        }
                    }
                    if (!needAdd) {
                        Logger.debug(TAG, "-----Splash image expired,id = " + id);
                        Map<String, String> map = new LinkedHashMap<>();
                        map.put("id", id);
                        map.put("image", cursor.getString(cursor.getColumnIndex("image")));
                        delList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        boolean committed = false;
        // Inserts and deletes run in one transaction, so either all of them are applied or none
        // are.
        db.beginTransaction();
        try {
            if (list != null) {
                for (Map<String, String> map : list) {
                    Logger.debug(TAG, "-----Splash image NOT exists,id = " + map.get("id"));
                    ContentValues values = new ContentValues();
                    values.put("id", map.get("id"));
                    values.put("image", map.get("image"));
                    // Long.valueOf throws when startTime or endTime is missing or not numeric. The
                    // catch below then skips setTransactionSuccessful, the transaction rolls back
                    // and committed stays false.
                    values.put("start_time", Long.valueOf(map.get("startTime")));
                    values.put("end_time", Long.valueOf(map.get("endTime")));
                    values.put("location", map.get("location"));
                    values.put("region", map.get("region"));
                    values.put("adsUrl", map.get("adsUrl"));
                    values.put("rate", map.get("rate"));
                    values.put("name", map.get("name"));
                    values.put("type", map.get("type"));
                    values.put("product", map.get("product"));
                    values.put("updated_time", map.get("updatedTime"));
                    Logger.debug(TAG, "-----Add splash values to db: " + values.toString());
                    db.insert("splash_list", null, values);
                }
            }

            for (Map<String, String> map : delList) {
                db.delete("splash_list", "id=?", new String[]{map.get("id")});
                Logger.debug(TAG, "------delete expired splash record in db id: " + map.get("id"));
            }
            // The flag is set only after every insert and delete has succeeded.
            db.setTransactionSuccessful();
            committed = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            cursor.close();
        }

        // File downloads and deletions happen only after the commit, so the image files follow the
        // stored rows.
        if (!committed) return;
        // 下载闪屏图片
        if (list != null) {
            for (Map<String, String> map : list) {
                // Only entries that are not yet stored are downloaded; entries that are already
                // stored were ensured in the first loop.
                FileUtils.downloadSplashImage(mContext, map.get("image"), map.get("id"), TAG);
            }
        }
        // 删除过期闪屏图片
        for (Map<String, String> map : delList) {
            // Images of expired rows are deleted once their rows are gone.
            FileUtils.deleteSplashImage(mContext, map.get("image"), map.get("id"), TAG);
        }
    }

    /**
     * 获取展示的闪屏列表
     */
    public static List<Map<String, String>> getSplashImageList() {

        SQLiteDatabase db = mCameraDBHelper.getWritableDatabase();
        // The current time is bound as the argument for both bounds, so a row is shown when
        // start_time <= now < end_time.
        String time = "" + System.currentTimeMillis();
        Cursor cursor = null;
        List<Map<String, String>> list = null;
        try {
            cursor = db.query("splash_list", new String[]{"id", "rate", "image", "adsUrl"},
                    "start_time<=? and end_time>?", new String[]{time, time}, null, null, null);
            // Returns null, not an empty list, when no splash entry is active.
            if (cursor == null || cursor.getCount() <= 0)
                return null;
            list = new ArrayList<>();
            // Each entry gets a cumulative range based on its rate. For rates 30 and 70 the ranges
            // are start 1, end 30 and start 31, end 100, so each number from 1 to the total falls
            // in exactly one range. A rate of 0 gives start greater than end, which is an empty
            // range.
            int range = 0;
            while (cursor.moveToNext()) {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("id", cursor.getString(cursor.getColumnIndex("id")));
                map.put("imageUrl", cursor.getString(cursor.getColumnIndex("image")));
                map.put("adsUrl", cursor.getString(cursor.getColumnIndex("adsUrl")));
                // A missing or non-numeric rate throws here, and the catch then returns null for
                // the whole list.
                int rate = Integer.valueOf(cursor.getString(cursor.getColumnIndex("rate")));
                map.put("start", (range+1)+"");
                range = range + rate;
                map.put("end",range+"");
                list.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 清空闪屏列表
     */
    public static void clearSplashTable() {

        SQLiteDatabase db = mCameraDBHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Image files are deleted first, while the ids and image names can still be read from
            // the rows.
            cursor = db.query("splash_list", new String[]{"id", "image"}, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String image = cursor.getString(cursor.getColumnIndex("image"));
                    FileUtils.deleteSplashImage(mContext, image, id, TAG);
                }
            }
        } catch (Exception e) {
            // If reading fails, some files may be left behind, but the rows below are still
            // deleted.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.delete("splash_list", null, null);
        Logger.debug(TAG, "splash table cleared!");
    }
}
