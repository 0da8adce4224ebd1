/*
 * Creates and upgrades the app's SQLite schema of five tables. onCreate runs only CREATE TABLE IF
 * NOT EXISTS statements, so calling it again adds just the tables that are absent. onUpgrade runs
 * each step whose threshold is above the stored version, in ascending order, so a database several
 * versions behind passes through every later step. Column changes go through migrateTable. It
 * renames the old table, calls onCreate to build the current layout, copies rows across by column
 * name and drops the renamed copy, all inside one transaction.
 */
package com.syvolin.mirrorlesscamera.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvolin.util.Logger;

import java.util.Arrays;

/**
 * 数据库管理类
 */
public class CameraDBHelper extends SQLiteOpenHelper{

    /**
     * The name is the database file name and the cursor factory is null, so default cursors are
     * used. A version above the stored one makes the helper call onUpgrade.
     */
    public CameraDBHelper(Context context, String name, int version){
        super(context, name, null, version);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS is what lets migrateTable reuse this method: after one table is renamed
        // away, only that table is recreated and every other statement is skipped.
        db.execSQL("CREATE TABLE IF NOT EXISTS `master_learn_detail_item` (\n" +
                "  `ds_id` varchar(50),\n" +
                "  `master_learn_id` varchar(128),\n" +
                "  `user_id`varchar(500),\n" +
                "  `item_json` int(4),\n" +
                "  `item_order` varchar(128),\n" +
                "  `item_version` varchar(128),\n" +
                "  `master_learn_file` varchar(128), \n" +
                "  `master_learn_version` varchar(128) \n" +
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS `master_learn_detail` (\n" +
                "  `ds_id` varchar(50),\n" +
                "  `master_learn_id` varchar(128),\n" +
                "  `img_json` varchar(500),\n" +
                "  `desc_json` varchar(1000), \n" +
                "  `param_json` varchar(500), \n" +
                "  `pic_type` varchar(50),\n" +
                "  `is_down` varchar(50),\n" +
                "  `pay_status` varchar(50),\n" +
                "  `version` varchar(50),\n" +
                "  `file_version` varchar(50)\n" +
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS `front_page_list` (\n" +
                "  `list_json` varchar,\n" +
                "  `create_time` datetime, \n" +
                "  `pic_id` varchar,\n" +
                "  `ds_id` varchar,\n" +
                "  `pic_name` varchar,\n" +
                "  `author` varchar,\n" +
                "  `label` varchar,\n" +
                "  `description` varchar,\n" +
                "  `pic_order` varchar,\n" +
                "  `list_url` varchar,\n" +
                "  `down_fileName` varchar,\n" +
                "  `version` varchar,\n" +
                "  `file_version` varchar,\n" +
                "  `pic_color` varchar,\n" +
                "  `pic_type` varchar,\n" +
                "  `pay_status` varchar\n" +
                ")");
        // This definition is repeated in the version-3 upgrade step; a fresh install gets this
        // copy and an upgraded one gets that copy, so both must stay identical.
        db.execSQL("CREATE TABLE IF NOT EXISTS `splash_list` (\n" +
                "  `_id` integer primary key autoincrement,\n" +
                "  `id` VARCHAR,\n" +
                "  `image` VARCHAR,\n" +
                "  `start_time` VARCHAR,\n" +
                "  `end_time` VARCHAR,\n" +
                "  `location` VARCHAR,\n" +
                "  `region` VARCHAR  ,\n" +
                "  `adsUrl` VARCHAR  ,\n" +
                "  `rate` VARCHAR,\n" +
                "  `name` VARCHAR,\n" +
                "  `type` VARCHAR,\n" +
                "  `product` VARCHAR, \n" +
                "  `updated_time` VARCHAR, \n" +
                "  `get_data_time` VARCHAR \n" +
                ")");
        // This definition is repeated in the version-4 upgrade step and must stay identical to it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `lens_firmware_list` (\n" +
                "  `_id` integer primary key autoincrement,\n" +
                "  `originMd5Code` VARCHAR,\n" +
                "  `firmwareMemo` VARCHAR,\n" +
                "  `firmwareCode` VARCHAR,\n" +
                "  `hardwareCode` VARCHAR,\n" +
                "  `firmwareSize` VARCHAR,\n" +
                "  `uploadTime` VARCHAR,\n" +
                "  `projectId` VARCHAR,\n" +
                "  `md5Code` VARCHAR,\n" +
                "  `firmwareUrl` VARCHAR \n" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("CameraDBHelper",
                oldVersion + "=========" + newVersion);
        // Each step rebuilds tables from onCreate's current definitions, not from those of the
        // step's version. A version-1 database therefore migrates master_learn_detail here and
        // again in the version-5 step; the second pass copies the same columns.
        if (oldVersion < 2) {
            migrateTable(db, "master_learn_detail_item", OPERATION_TYPE.ADD);
            migrateTable(db, "master_learn_detail", OPERATION_TYPE.ADD);
        }
        if (oldVersion < 3) {
            // A migration in an earlier step already runs onCreate, which makes this table. IF NOT
            // EXISTS then turns this statement into a no-op.
            db.execSQL("CREATE TABLE IF NOT EXISTS `splash_list` (\n" +
                    "  `_id` integer primary key autoincrement,\n" +
                    "  `id` VARCHAR,\n" +
                    "  `image` VARCHAR,\n" +
                    "  `start_time` VARCHAR,\n" +
                    "  `end_time` VARCHAR,\n" +
                    "  `location` VARCHAR,\n" +
                    "  `region` VARCHAR  ,\n" +
                    "  `adsUrl` VARCHAR  ,\n" +
                    "  `rate` VARCHAR,\n" +
                    "  `name` VARCHAR,\n" +
                    "  `type` VARCHAR,\n" +
                    "  `product` VARCHAR, \n" +
                    "  `updated_time` VARCHAR, \n" +
                    "  `get_data_time` VARCHAR \n" +
                    ")");
        }
        if(oldVersion < 4){
            db.execSQL("CREATE TABLE IF NOT EXISTS `lens_firmware_list` (\n" +
                    "  `_id` integer primary key autoincrement,\n" +
                    "  `originMd5Code` VARCHAR,\n" +
                    "  `firmwareMemo` VARCHAR,\n" +
                    "  `firmwareCode` VARCHAR,\n" +
                    "  `hardwareCode` VARCHAR,\n" +
                    "  `firmwareSize` VARCHAR,\n" +
                    "  `uploadTime` VARCHAR,\n" +
                    "  `projectId` VARCHAR,\n" +
                    "  `md5Code` VARCHAR,\n" +
                    "  `firmwareUrl` VARCHAR \n" +
                    ")");
        }
        // Brings front_page_list and master_learn_detail up to the columns declared in onCreate.
        if (oldVersion < 5) {
            migrateTable(db, "front_page_list", OPERATION_TYPE.ADD);
            migrateTable(db, "master_learn_detail", OPERATION_TYPE.ADD);
        }
    }
    /**
     * params table 要迁移的表
     *        type   字段是新增还是删除
     * function: 当表的参数改变后，自动更新表数据。 数据迁移
     */
    public void migrateTable(SQLiteDatabase db, String table,  OPERATION_TYPE type) {
        // Rename, recreate, copy and drop commit together. If any step throws,
        // setTransactionSuccessful is not reached and endTransaction rolls the changes back, so
        // the table keeps its old name and rows.
        db.beginTransaction();
        try {
            // For example, "front_page_list" is moved to "front_page_list_temp". A table of that
            // name must not already exist, or the rename fails and the migration rolls back.
            String tempTable = table + "_temp";
            String sql ="ALTER TABLE "+table+" RENAME TO "+tempTable;
            // The rename has to come before onCreate, otherwise the table still exists and its
            // CREATE statement is skipped.
            db.execSQL(sql);
            // 新建表
            onCreate(db);
            String cols ;
            // ADD means the new table only gains columns, so the old table's list names columns
            // present in both. DELETE means it only loses columns, so the new table's list is
            // used. Arrays.toString gives "[a, b, c]", and stripping the brackets leaves "a, b,
            // c", a usable SQL column list.
            if (type == OPERATION_TYPE.ADD) {
                cols = Arrays.toString(queryColumnNames(db, tempTable));
                cols = cols.replace("[", "").replace("]","");
            }
            else if (type == OPERATION_TYPE.DELETE) {
                cols = Arrays.toString(queryColumnNames(db, table));
                cols = cols.replace("[", "").replace("]","");
            }
            else {
                // Both enum values are handled above, so this is reached only with a null type;
                // the catch below then rolls the migration back.
                throw new IllegalArgumentException("OPERATION_TYPE error");
            }
            // 还原数据
            sql = "INSERT INTO " + table + " (" + cols + ") ";
            // The same list is used on both sides, so columns pair up by name rather than by
            // position. For example, with old (a, b) and new (a, b, c) this runs INSERT INTO t (a,
            // b) SELECT a, b FROM t_temp, and c is left NULL in every copied row.
            sql += " SELECT " + cols + " FROM " + tempTable;
            db.execSQL(sql);
            // 删除临时表
            db.execSQL("DROP TABLE IF EXISTS " + tempTable);
            // Marked successful only after the copy and drop, so a failure in either undoes the
            // rename too.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is printed, not rethrown, so onUpgrade carries on with its later
            // steps.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
    private String[] queryColumnNames(SQLiteDatabase db, String tableName) {
        Cursor c = null;
        String[] columnNames = null;
        try {
            c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (c == null) {
                return columnNames;
            }
            int columnIndex = c.getColumnIndex("name");
            if (columnIndex == -1) {
                return null;
            }
            int index = 0;
            // The array is sized from the row count; a table that does not exist yields zero rows
            // and an empty array.
            columnNames = new String[c.getCount()];
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                String columnName = c.getString(columnIndex);
                columnNames[index++] = columnName;
            }
            return columnNames;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on every exit, including the early returns.
            if (c != null) {
                c.close();
            }
        }
        return columnNames;
    }
    /**
     * Tells migrateTable whose column list to copy: the old table's for ADD, the new table's for
     * DELETE.
     */
    public enum OPERATION_TYPE {
        ADD, DELETE
    }

}
