/*
 * Holds the local database's name and version, the names of its four tables, and the CREATE TABLE
 * statements built from them. Each statement splices in its column names from the matching nested
 * interface, so renaming a constant there also changes the schema text, and the same constants can
 * be used when reading or writing rows. Every statement uses CREATE TABLE IF NOT EXISTS, so
 * running it against a database that already has the table leaves that table as it is.
 */
package com.syvolin.mirrorlesscamera.db;

public class DBConstant {

    public static final int DB_VERSION = 3;
    public static final String DB_NAME = "mirrorless_data.db";

    public static final String TB_NAME_SPLASH_LIST = "splash_list";
    public static final String TB_NAME_FRONT_PAGE_LIST = "front_page_list";

    public static final String TB_NAME_MASTER_LEARN_DETAIL = "master_learn_detail";
    public static final String TB_NAME_MASTER_LEARN_DETAIL_ITEM = "master_learn_detail_item";

    /**
     * Splash table: _id is a local autoincrementing key, while the server's own identifier is kept
     * separately in the column named id (SERVER_ID); every other column, including the start, end
     * and update times and the rate, is declared as plain VARCHAR text.
     */
    public static final String CREATE_TABLE_SPLASH_LIST = "CREATE TABLE IF NOT EXISTS `"
            + TB_NAME_SPLASH_LIST
            + "` (\n"
            + "  `" + SplashColumns.ID + "` integer primary key autoincrement,\n"
            + "  `" + SplashColumns.SERVER_ID + "` VARCHAR,\n"
            + "  `" + SplashColumns.IMAGE + "` VARCHAR,\n"
            + "  `" + SplashColumns.START_TIME + "` VARCHAR,\n"
            + "  `" + SplashColumns.END_TIME + "` VARCHAR,\n"
            + "  `" + SplashColumns.LOCATION + "` VARCHAR,\n"
            + "  `" + SplashColumns.REGION + "` VARCHAR  ,\n"
            + "  `" + SplashColumns.ADS_URL + "` VARCHAR  ,\n"
            + "  `" + SplashColumns.RATE + "` VARCHAR,\n"
            + "  `" + SplashColumns.NAME + "` VARCHAR,\n"
            + "  `" + SplashColumns.TYPE + "` VARCHAR,\n"
            + "  `" + SplashColumns.PRODUCT + "` VARCHAR, \n"
            + "  `" + SplashColumns.UPDATE_TIME + "` VARCHAR, \n"
            + "  `" + SplashColumns.GET_DATA_TIME + "` VARCHAR \n"
            + ")";

    /**
     * Detail rows have no primary key or uniqueness constraint, so inserting the same ds_id and
     * master_learn_id twice stores two separate rows.
     */
    public static final String CREATE_TABLE_MASTER_LEARN_DETAIL = "CREATE TABLE IF NOT EXISTS `"
            + TB_NAME_MASTER_LEARN_DETAIL
            + "` (\n"
            + "  `" + MasterLearnDetailColumns.DS_ID + "` varchar(50),\n"
            + "  `" + MasterLearnDetailColumns.MASTER_LEARN_ID + "` varchar(128),\n"
            + "  `" + MasterLearnDetailColumns.IMG_JSON + "` varchar(500),\n"
            + "  `" + MasterLearnDetailColumns.DESC_JSON + "` varchar(1000), \n"
            + "  `" + MasterLearnDetailColumns.PARAM_JSON + "` varchar(500) \n"
            + ")";

    /**
     * Item rows use the same ds_id and master_learn_id column names as the detail table, again
     * with no key, plus ordering and version columns for the item and for the master-learn file.
     */
    public static final String CREATE_TABLE_MASTER_LEARN_DETAIL_ITEM = "CREATE TABLE IF NOT EXISTS `"
            + TB_NAME_MASTER_LEARN_DETAIL_ITEM
            + "` (\n"
            + "  `" + MasterLearnDetailItemColumns.DS_ID + "` varchar(50),\n"
            + "  `" + MasterLearnDetailItemColumns.MASTER_LEARN_ID + "` varchar(128),\n"
            + "  `" + MasterLearnDetailItemColumns.USER_ID + "`varchar(500),\n"
            + "  `" + MasterLearnDetailItemColumns.ITEM_JSON + "` int(4),\n"
            + "  `" + MasterLearnDetailItemColumns.ITEM_ORDER + "` varchar(128),\n"
            + "  `" + MasterLearnDetailItemColumns.ITEM_VERSION + "` varchar(128),\n"
            + "  `" + MasterLearnDetailItemColumns.MASTER_LEARN_FILE + "` varchar(128), \n"
            + "  `" + MasterLearnDetailItemColumns.MASTER_LEARN_VERSION + "` varchar(128) \n"
            + ")";

    /**
     * Front-page table stores a list as one JSON text column plus its creation time; with no key,
     * each insert adds a new row rather than replacing an earlier one.
     */
    public static final String CREATE_TABLE_FRONT_PAGE_LIST = "CREATE TABLE IF NOT EXISTS `"
            + TB_NAME_FRONT_PAGE_LIST
            + "` (\n"
            + "  `" + FrontPageListColumns.LIST_JSON + "` varchar" +
            ",\n"
            + "  `" + FrontPageListColumns.CREATE_TIME + "` datetime \n"
            + ")";

    public interface SplashColumns {

        String SERVER_ID = "id";
        String IMAGE = "image";
        String NAME = "name";
        String PRODUCT = "product";
        String RATE = "rate";
        String REGION = "region";
        String LOCATION = "location";
        String ADS_URL = "adsUrl";
        String TYPE = "type";
        String START_TIME = "start_time";
        String END_TIME = "end_time";
        String UPDATE_TIME = "updated_time";
        /**
         * Local autoincrement key, a different column from the server id stored under SERVER_ID.
         */
        String ID = "_id";
        String GET_DATA_TIME = "get_data_time";
    }

    public interface MasterLearnDetailColumns {

        String DS_ID = "ds_id";
        String MASTER_LEARN_ID = "master_learn_id";
        String IMG_JSON = "img_json";
        String DESC_JSON = "desc_json";
        String PARAM_JSON = "param_json";
    }

    /**
     * DS_ID and MASTER_LEARN_ID use the same strings as in MasterLearnDetailColumns, so both
     * tables name these columns identically.
     */
    public interface MasterLearnDetailItemColumns {
        String DS_ID = "ds_id";
        String MASTER_LEARN_ID = "master_learn_id";
        String USER_ID = "user_id";
        String ITEM_JSON = "item_json";
        String ITEM_ORDER = "item_order";
        String ITEM_VERSION = "item_version";
        String MASTER_LEARN_FILE = "master_learn_file";
        String MASTER_LEARN_VERSION = "master_learn_version";
    }

    public interface FrontPageListColumns {
        String LIST_JSON = "list_json";
        String CREATE_TIME = "create_time";
    }

}
