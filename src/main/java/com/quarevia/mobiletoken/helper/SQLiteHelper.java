/*
 * Stores one-time-password tokens in an SQLite file with three tables. Service rows, keyed by
 * service id, hold company name, logo blob, address and port. Token rows, identified by service id
 * plus serial, hold a hex seed, time step, password length, expiry, a display index and flags, and
 * link to an account row (name, issuer) through account_id. Activation codes and cloud tokens
 * enter through the updateData methods, which update a matching token or insert service, account
 * and token rows in one transaction, while readers get tokens sorted by token_index and joined
 * with their account. Most methods share the lazily opened database field, which checkDatabase
 * fills from the singleton, so getInstance must have run first.
 */
package com.quarevia.mobiletoken.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.bean.CloudToken;
import com.quarevia.mobiletoken.bean.CommonActivatedCode;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.bean.TOTPToken;
import com.quarevia.mobiletoken.bean.wrapper.CommonActivatedCodeWrapper;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;

/**
 * Callers use the public COL_ constants both as column names in ContentValues and to look up
 * columns in the cursors the query methods return.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Holds company data per service id; saveNewToken inserts a row here only when no row with
     * that id exists yet.
     */
    private final static String TABLE_SERVICE_INFO = "t_service_info";

    /**
     * Token rows; every update, rename, reorder and delete selects a token by the pair
     * (service_id, serial), never by _id.
     */
    private final static String TABLE_TOKEN_INFO = "t_token_info";

    /**
     * Account rows; a token stores the row's _id in its account_id column, and
     * queryAllRowsInTokenInfoOrderByIndex joins them back on it.
     */
    private final static String TABLE_ACCOUNT_INFO = "t_account_info";

    public final static String COL_ID = "_id";

    public final static String COL_COMPANY_NAME = "company_name";

    public final static String COL_COMPANY_LOGO = "company_logo";

    public final static String COL_SERVICE_ADDRESS = "service_address";

    public final static String COL_SERVICE_PORT = "service_port";

    public final static String COL_SERIAL = "serial";

    public final static String COL_TIME_STEP = "time_step";

    /**
     * Kept as a hex string: activation-code seeds are hex-encoded before saving, while cloud-token
     * seeds are written exactly as the cloud token returns them.
     */
    public final static String COL_SEED = "seed";

    public final static String COL_PASSWORD_LENGTH = "password_length";

    /**
     * getAllMobileTokens reads this back as 0 when the stored value is NULL, empty or the text
     * null.
     */
    public final static String COL_EXPIRE_TIME = "expire_time";

    public final static String COL_CREATE_TIME = "create_time";

    /**
     * Display position counted from 1 at the top; the index query sorts ascending on it, and
     * inserting at the top shifts every listed token down by one.
     */
    public final static String COL_TOKEN_INDEX = "token_index";

    public final static String COL_SERVICE_ID = "service_id";

    public final static String COL_LABEL = "label";

    public final static String COL_VERSION = "version";

    public final static String COL_TENANT_ID = "tenant_id";

    /**
     * Present in both the service and token tables; token rows default to -1 when no method was
     * saved.
     */
    public final static String COL_ACTIVATION_METHOD = "activation_method";

    public final static String COL_ACCOUNT_ID = "account_id";

    public final static String COL_ACCOUNT_NAME = "name";

    public final static String COL_CRYPTO = "crypto";

    public final static String COL_ACCOUNT_ISSUER = "issuer";

    public final static String COL_CLOUD_SYNC_ENABLED = "cloud_sync_enabled";

    /**
     * Starts at 0 by column default on upgraded rows; updateTokenInvalidFlag sets it to 1 without
     * deleting the row.
     */
    public final static String COL_INVALID_FLAG = "invalid_flag";

    public final static String COL_ACTIVATION_APP_VERSION = "activation_app_version";


    // 当初始化的时候，默认就是最新版
    private final static int DATABASE_VERSION = 8;
    /**
     * Version 1 kept everything in the key-value table mt_config; updateDatabaseFromV1ToV2 copies
     * it into the new tables and drops it.
     */
    private final static int DB_VERSION_INIT = 1; // 初始版本
    private final static int DB_VERSION_OPTIME = 2; // 修复一些bug
    private final static int DB_VERSION_MULT_TOKENS = 3; // 支持多token
    private final static int DB_VERSION_COMPAC_GOOGLE_QR_CODE = 4; // 支持账户信息及兼容Google二维码规范
    private final static int DB_VERSION_SUPPORT_MS3 = 5; // 增加Crypto字段
    private final static int DB_VERSION_SUPPORT_CLOUD_TOKEN = 6; // 支持云Token
    private final static int DB_VERSION_SUPPORT_INVALID_TOKEN = 7; // 支持失效Token
    /**
     * Same value as DATABASE_VERSION, so a database already at this version needs no migration and
     * onUpgrade has no branch for it.
     */
    private final static int DB_VERSION_SUPPORT_SAVE_ACTIVATION_METHOD = 8; // 记录token的来源

    /**
     * Shared connection; onCreate sets it during first creation, otherwise setDatabase fills it
     * when checkDatabase finds it null. Each query method uses this one object, so transactions
     * started here cover the nested calls too.
     */
    private SQLiteDatabase database;
    /**
     * Created on the first getInstance call and read by setDatabase, which opens through it rather
     * than through this.
     */
    private static SQLiteHelper mInstance = null;

    /**
     * Only names the file and schema version; the platform opens the file and calls onCreate or
     * onUpgrade later, on the first getWritableDatabase call.
     */
    public SQLiteHelper(Context context) {
        super(context, "mobile_token.db", null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two first calls cannot build two helpers; after the first call the context
     * argument is ignored.
     */
    public synchronized static SQLiteHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SQLiteHelper(context);
        }
        return mInstance;
    }

    /**
     * Returns null until onCreate or checkDatabase has set the field.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Requires getInstance to have run, since the connection is opened through mInstance; that
     * first open may run onCreate or onUpgrade.
     */
    public void setDatabase() {
        database = mInstance.getWritableDatabase();
    }

    /**
     * Runs only for a fresh file, building the latest schema directly so no migration step runs,
     * and keeps the connection so checkDatabase will not reopen it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogHelper.i("### 创建数据库 ###");
        createTables(db);
        database = db;
    }

    /**
     * Order does not matter here: the tables declare no foreign keys, only matching id columns.
     */
    private void createTables(SQLiteDatabase db) {
        createServiceInfoTable(db);
        createTokenInfoTable(db);
        createAccountInfoTable(db);
    }

    private void createServiceInfoTable(SQLiteDatabase db) {
        // Dropping first lets migration reuse this method to rebuild the table; any rows already
        // in it are lost.
        db.execSQL(" DROP TABLE IF EXISTS " + TABLE_SERVICE_INFO);
        db.execSQL("CREATE TABLE " + TABLE_SERVICE_INFO //
                + " ( "
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + COL_SERVICE_ID + " TEXT , "
                + COL_COMPANY_NAME + " TEXT , "
                + COL_COMPANY_LOGO + " BLOB , "
                + COL_TENANT_ID + " TEXT , "
                + COL_ACTIVATION_METHOD + " INTEGER , "
                + COL_SERVICE_ADDRESS + " TEXT , "
                + COL_SERVICE_PORT + " INTEGER , "
                + COL_VERSION + " TEXT " //
                + " ); ");
    }

    private void createTokenInfoTable(SQLiteDatabase db) {
        // Same drop-then-create pattern; the v1 migration relies on it to get an empty table in
        // the latest layout.
        db.execSQL(" DROP TABLE IF EXISTS " + TABLE_TOKEN_INFO);
        // Latest token layout, including every column later migrations add with ALTER TABLE; a new
        // column has to go both here and into a new migration step.
        db.execSQL("CREATE TABLE " + TABLE_TOKEN_INFO //
                + " ( "
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + COL_SERVICE_ID + " TEXT , " //
                + COL_SERIAL + " TEXT , "
                + COL_TIME_STEP + " INTEGER , "
                + COL_PASSWORD_LENGTH + " INTEGER , "
                + COL_SEED + " TEXT , "
                + COL_EXPIRE_TIME + " INTEGER , "
                + COL_CREATE_TIME + " INTEGER , "
                + COL_LABEL + " TEXT , "
                + COL_CRYPTO + " INTEGER , "
                + COL_TOKEN_INDEX + " INTEGER , "
                + COL_ACCOUNT_ID + " TEXT, "
                + COL_ACTIVATION_APP_VERSION + " TEXT, "
                + COL_INVALID_FLAG + " INTEGER, "
                + COL_ACTIVATION_METHOD + " INTEGER DEFAULT -1, "
                + COL_CLOUD_SYNC_ENABLED + " INTEGER " //
                + " ); ");

    }


    private void createAccountInfoTable(SQLiteDatabase db) {
        // Also called by the v3 to v4 step, where the drop removes nothing because the table did
        // not exist before.
        db.execSQL(" DROP TABLE IF EXISTS " + TABLE_ACCOUNT_INFO);
        db.execSQL(" CREATE TABLE " + TABLE_ACCOUNT_INFO //
                + " ( "
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + COL_SERVICE_ID + " TEXT , " //
                + COL_ACCOUNT_NAME + " TEXT , "
                + COL_ACCOUNT_ISSUER + " TEXT " //
                + " ); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The recursive call below raises oldVersion by one each time, and this test ends it once
        // oldVersion reaches newVersion.
        if (oldVersion == newVersion) {
            return;
        }
        LogHelper.i("### 数据库升级了 ###");
        if (oldVersion == DB_VERSION_INIT) {
            updateDatabaseFromV1ToV2(db);
            // createTables has already built the current tables, so no later step may run.
            return;
        } else if (oldVersion == DB_VERSION_OPTIME) {
            updateDatabaseFromV2ToV3(db);
        } else if (oldVersion == DB_VERSION_MULT_TOKENS) {
            updateDatabaseFromV3ToV4(db);
        } else if (oldVersion == DB_VERSION_COMPAC_GOOGLE_QR_CODE) {
            updateDatabaseFromV4ToV5(db);
        } else if (oldVersion == DB_VERSION_SUPPORT_MS3) {
            // Example: a v5 database runs this step, then the recursion runs v6 to v7 and v7 to v8
            // before returning at 8.
            updateDatabaseFromV5ToV6(db);
        } else if (oldVersion == DB_VERSION_SUPPORT_CLOUD_TOKEN) {
            updateDatabaseFromV6ToV7(db);
        } else if (oldVersion == DB_VERSION_SUPPORT_INVALID_TOKEN) {
            updateDatabaseFromV7ToV8(db);
        }

        // Each branch runs one migration step, then recursion raises oldVersion by one, so a v3
        // database runs 3→4, 4→5 and so on up to newVersion. Every step except 1→2 (which
        // builds the current tables) must therefore move exactly one version, and a new version
        // needs both a branch and a bump of DATABASE_VERSION.
        onUpgrade(db, oldVersion + 1, newVersion);

    }

    /**
     * Builds the latest schema, then, when mt_config holds a serial, service id and seed, turns
     * its key/value rows into one service row and one token row. mt_config must exist in a v1
     * file, since both this method and checkOldTableHasToken query it unchecked; it is dropped
     * whether or not anything was copied.
     */
    private void updateDatabaseFromV1ToV2(SQLiteDatabase db) {

        // Drops and recreates all three tables, so the result already has the v8 layout and
        // onUpgrade must stop after this step.
        createTables(db);

        // Without all three values there is no usable token, so no rows are written and only the
        // drop below runs.
        if (checkOldTableHasToken(db)) {
            // 获取老版本的数据
            Cursor c = db.query("mt_config", new String[]{"conf_key", "conf_value", "conf_blob_value"},
                    null, null, null, null, null, null);

            String key;
            String value;
            ContentValues tokenInfoValues = new ContentValues();
            ContentValues serviceValues = new ContentValues();

            // Each row is one key/value pair; keys match regardless of case, unknown keys are
            // skipped, and a repeated key overwrites the earlier value.
            while (c.moveToNext()) {
                key = c.getString(c.getColumnIndex("conf_key"));
                value = c.getString(c.getColumnIndex("conf_value"));
                if (key.equalsIgnoreCase("companyName")) {
                    serviceValues.put(COL_COMPANY_NAME, value);
                    // The logo bytes live in the blob column of the same row that holds the
                    // company name.
                    serviceValues.put(COL_COMPANY_LOGO, c.getBlob(c.getColumnIndex("conf_blob_value")));
                } else if (key.equalsIgnoreCase("tenantId")) {
                    serviceValues.put(COL_TENANT_ID, value);
                } else if (key.equalsIgnoreCase("serviceAddress")) {
                    serviceValues.put(COL_SERVICE_ADDRESS, value);
                } else if (key.equalsIgnoreCase("servicePort")) {
                    // An empty string leaves the column NULL instead of reaching Integer.parseInt;
                    // text that is not a number would still throw NumberFormatException and fail
                    // the upgrade.
                    if (!value.isEmpty()) {
                        serviceValues.put(COL_SERVICE_PORT, Integer.parseInt(value));
                    }
                } else if (key.equalsIgnoreCase("serviceId")) {
                    serviceValues.put(COL_SERVICE_ID, value);
                    // Written to both rows so the migrated token points at its service.
                    tokenInfoValues.put(COL_SERVICE_ID, value);
                } else if (key.equalsIgnoreCase("activationMethod")) {
                    if (!value.isEmpty()) {
                        serviceValues.put(COL_ACTIVATION_METHOD, Integer.parseInt(value));
                    }
                } else if (key.equalsIgnoreCase("version")) {
                    serviceValues.put(COL_VERSION, value);
                } else if (key.equalsIgnoreCase("seed")) {
                    tokenInfoValues.put(COL_SEED, value);
                } else if (key.equalsIgnoreCase("timeStep")) {
                    if (!value.isEmpty()) {
                        tokenInfoValues.put(COL_TIME_STEP, Integer.parseInt(value));
                    }
                } else if (key.equalsIgnoreCase("serial")) {
                    tokenInfoValues.put(COL_SERIAL, value);
                } else if (key.equalsIgnoreCase("passwordLength")) {
                    if (!value.isEmpty()) {
                        tokenInfoValues.put(COL_PASSWORD_LENGTH, Integer.parseInt(value));
                    }
                } else if (key.equalsIgnoreCase("expireTime")) {
                    if (!value.isEmpty()) {
                        // The text null in any case becomes 0, e.g. NULL is stored as 0, while
                        // 5000 is stored as 5000.
                        value = ("null".equalsIgnoreCase(value)) ? "0" : value;
                        tokenInfoValues.put(COL_EXPIRE_TIME, Long.parseLong(value));
                    }
                }
            }

            c.close();

            // Fills columns the old table lacks: create time 0, an empty label, index 1 since this
            // is the only token, and a fixed activation app version.
            tokenInfoValues.put(COL_CREATE_TIME, 0);
            tokenInfoValues.put(COL_LABEL, "");
            tokenInfoValues.put(COL_TOKEN_INDEX, 1);
            tokenInfoValues.put(COL_ACTIVATION_APP_VERSION, "2.3.1");

            db.insert(TABLE_SERVICE_INFO, null, serviceValues);
            db.insert(TABLE_TOKEN_INFO, null, tokenInfoValues);

        }

        // 删除老版本的表
        db.execSQL(" DROP TABLE IF EXISTS mt_config");

    }

    /**
     * Removes tokens with an empty serial, then renumbers token_index from 1, visiting rows by old
     * index descending and create time ascending. Example: rows with old index 2 (created 30), 1
     * (created 10) and 1 (created 20) get 1, 2 and 3 in that order.
     */
    private void updateDatabaseFromV2ToV3(SQLiteDatabase db) {

        // Matches only serials equal to the empty string; SQL NULL serials do not match = '' and
        // are kept.
        String sql = "DELETE FROM " + TABLE_TOKEN_INFO + " WHERE " + COL_SERIAL + " = ''";
        db.execSQL(sql);

        Cursor c = db.rawQuery(
                "SELECT * FROM " + TABLE_TOKEN_INFO + " ORDER BY " + COL_TOKEN_INDEX + " DESC, " + COL_CREATE_TIME + " ASC;",
                null
        );

        String updateSql;
        int count = 1;
        while (c.moveToNext()) {
            String serviceId = c.getString(c.getColumnIndex(COL_SERVICE_ID));
            String serial = c.getString(c.getColumnIndex(COL_SERIAL));
            // count is built into the SQL text while service id and serial are bound; rows sharing
            // the same pair all end up with the last count written for that pair.
            updateSql = "UPDATE " + TABLE_TOKEN_INFO + " SET " + COL_TOKEN_INDEX + "=" + String.valueOf(count)
                    + " WHERE " + COL_SERVICE_ID + " = ? AND " + COL_SERIAL + " = ?";
            db.execSQL(updateSql, new Object[]{serviceId, serial});
            count++;
        }
        c.close();

    }

    /**
     * Existing tokens get a NULL account_id, so the join finds no account for them.
     */
    private void updateDatabaseFromV3ToV4(SQLiteDatabase db) {
        LogHelper.i("Update database from 3 to 4");
        String sql = " ALTER TABLE " + TABLE_TOKEN_INFO + " ADD COLUMN " + COL_ACCOUNT_ID + " TEXT ";
        LogHelper.d("SQL:" + sql);
        db.execSQL(sql);

        createAccountInfoTable(db);
    }

    /**
     * Existing tokens take crypto 1 from the column default.
     */
    private void updateDatabaseFromV4ToV5(SQLiteDatabase db) {
        LogHelper.i("Update database from 4 to 5");
        String sql = " ALTER TABLE " + TABLE_TOKEN_INFO + " ADD COLUMN " + COL_CRYPTO + " INTEGER DEFAULT 1";
        LogHelper.d("SQL:" + sql);
        db.execSQL(sql);
    }

    /**
     * Existing tokens start with cloud sync off (0).
     */
    private void updateDatabaseFromV5ToV6(SQLiteDatabase db) {
        LogHelper.i("Update database from 5 to 6");
        String sql = " ALTER TABLE " + TABLE_TOKEN_INFO + " ADD COLUMN " + COL_CLOUD_SYNC_ENABLED
                + " INTEGER DEFAULT 0";
        LogHelper.d("SQL:" + sql);
        db.execSQL(sql);

    }

    /**
     * Existing tokens start with invalid_flag 0.
     */
    private void updateDatabaseFromV6ToV7(SQLiteDatabase db) {
        LogHelper.i("Update database from 6 to 7");
        String sql = " ALTER TABLE " + TABLE_TOKEN_INFO + " ADD COLUMN " + COL_INVALID_FLAG
                + " INTEGER DEFAULT 0";
        db.execSQL(sql);
    }

    /**
     * Existing tokens get -1, the same default createTokenInfoTable declares for new files.
     */
    private void updateDatabaseFromV7ToV8(SQLiteDatabase db) {
        LogHelper.i("Update database from 7 to 8");
        String sql = " ALTER TABLE " + TABLE_TOKEN_INFO + " ADD COLUMN " + COL_ACTIVATION_METHOD
                + " INTEGER DEFAULT -1";
        LogHelper.d("SQL:" + sql);
        db.execSQL(sql);
    }


    /**
     * Scans every mt_config row and remembers the last serviceId, seed and serial values seen, so
     * a repeated key takes its final row's value.
     */
    private boolean checkOldTableHasToken(SQLiteDatabase db) {
        // 获取老版本的数据
        Cursor c = db.query("mt_config", new String[]{"conf_key", "conf_value", "conf_blob_value"},
                null, null, null, null, null, null);

        String key;
        String value;
        String serial = null;
        String serviceId = null;
        String seed = null;
        while (c.moveToNext()) {
            key = c.getString(c.getColumnIndex("conf_key"));
            value = c.getString(c.getColumnIndex("conf_value"));
            LogHelper.d("[key= " + key + "]");
            if (key.equalsIgnoreCase("serviceId")) {
                serviceId = value;
            } else if (key.equalsIgnoreCase("seed")) {
                seed = value;
            } else if (key.equalsIgnoreCase("serial")) {
                serial = value;
            }
        }
        c.close();

        // TextUtils.isEmpty is true for null and for "", so a missing key counts as empty.
        return !(TextUtils.isEmpty(serial) || TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(seed));
    }


    /**
     * Returns every token row, empty serials included, oldest create time first; the caller must
     * close the cursor. getMobileTokenCount uses it only for the row count.
     */
    public Cursor queryAllRowsInTokenInfoOrderByCreateTime() {

        checkDatabase();

        String Q = "SELECT * FROM " + TABLE_TOKEN_INFO + " ORDER BY " + COL_CREATE_TIME + " ASC; ";

        return database.rawQuery(Q, null);

    }

    /**
     * The left join keeps tokens without an account, whose name and issuer come back NULL, and
     * each column is aliased to its bare name so COL_ lookups work on the result. The WHERE drops
     * rows whose serial is '' and also NULL ones, because NULL != '' is not true in SQL. The
     * caller must close the cursor.
     */
    public Cursor queryAllRowsInTokenInfoOrderByIndex() {

        checkDatabase();

        String Q = "SELECT a." + COL_SERVICE_ID + " AS " + COL_SERVICE_ID + " , " +
                "a." + COL_SERIAL + " AS " + COL_SERIAL + " , " +
                "a." + COL_TIME_STEP + " AS " + COL_TIME_STEP + " , " +
                "a." + COL_PASSWORD_LENGTH + " AS " + COL_PASSWORD_LENGTH + " , " +
                "a." + COL_SEED + " AS " + COL_SEED + " , " +
                "a." + COL_CRYPTO + " AS " + COL_CRYPTO + " , " +
                "a." + COL_EXPIRE_TIME + " AS " + COL_EXPIRE_TIME + " , " +
                "a." + COL_CREATE_TIME + " AS " + COL_CREATE_TIME + " , " +
                "a." + COL_LABEL + " AS " + COL_LABEL + " , " +
                "a." + COL_TOKEN_INDEX + " AS " + COL_TOKEN_INDEX + " , " +
                "a." + COL_INVALID_FLAG + " AS " + COL_INVALID_FLAG + " , " +
                "a." + COL_CLOUD_SYNC_ENABLED + " AS " + COL_CLOUD_SYNC_ENABLED + " , " +
                "a." + COL_ACCOUNT_ID + " AS " + COL_ACCOUNT_ID + " , " +
                "a." + COL_ACTIVATION_METHOD + " AS " + COL_ACTIVATION_METHOD + " , " +
                "a." + COL_ACTIVATION_APP_VERSION + " AS " + COL_ACTIVATION_APP_VERSION + " , " +
                "b." + COL_ACCOUNT_NAME + " AS " + COL_ACCOUNT_NAME + " , " +
                "b." + COL_ACCOUNT_ISSUER + " AS " + COL_ACCOUNT_ISSUER +
                " FROM " + TABLE_TOKEN_INFO + " AS a " +
                " LEFT OUTER JOIN " + TABLE_ACCOUNT_INFO + " AS b " +
                " ON a." + COL_ACCOUNT_ID + " = b." + COL_ID +
                " WHERE a." + COL_SERIAL + " !='' " +
                " ORDER BY a." + COL_TOKEN_INDEX + " ASC; ";
        LogHelper.w("sql: " + Q);

        return database.rawQuery(Q, null);

    }


    /**
     * 把logo图片存入数据库中。
     * @param blob logo图片的二进制
     */
    public void updateLogoImageData(byte[] blob) {
        // Writes into the blob of the companyName row of the key-value table mt_config; on any
        // exception setTransactionSuccessful is skipped, so endTransaction rolls back and the
        // error is only printed.
        checkDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("conf_blob_value", blob);
            database.update("mt_config", values, "conf_key=?", new String[]{"companyName"});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * query the common information in mt_config table only.
     *
     * @param key the key by which to get the data
     */
    public String queryRowByConfigKey(String key) {
        // Returns conf_value from the first mt_config row whose conf_key equals key, or null when
        // no row matches.
        checkDatabase();
        String values = null;
        Cursor c = database.rawQuery("Select conf_value from mt_config where conf_key =?",
                new String[]{key});
        c.moveToFirst();
        if (c.moveToFirst()) {
            int confValId = c.getColumnIndex("conf_value");
            values = c.getString(confValId);
        }
        c.close();

        return values;
    }

    /**
     * 判断数据库是否连接
     */
    private void checkDatabase() {
        // Opens the writable connection on first use, which may itself create or upgrade the
        // schema.
        if (database == null) {
            setDatabase();
        }
    }


    /**
     * 清除存储在数据库中的logo图片
     */
    public void clearLogoImageData() {
        // Stores SQL NULL into the companyName row's blob in mt_config; errors are printed and
        // rolled back.
        checkDatabase();

        ContentValues values = new ContentValues();

        database.beginTransaction();

        try {
            // The cast picks the byte[] overload of put, so a NULL blob value is stored.
            values.put("conf_blob_value", (byte[]) null);
            database.update("mt_config", values, "conf_key=?", new String[]{"companyName"});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Binds value as a parameter but pastes key and TABLE_NAME into the SQL as identifiers, so
     * callers pass the class's COL_ and TABLE_ constants. It reads the database field directly, so
     * an earlier call must have opened it; the caller closes the cursor.
     */
    public Cursor queryByKeyWithTable(String key, String value, String TABLE_NAME) {

        String Q = "SELECT * FROM " + TABLE_NAME + " WHERE "
                + key + " =? ";

        return database.rawQuery(Q, new String[]{value});
    }

    /**
     * Keyed by service id and token serial: a matching token has its secret and settings
     * overwritten, otherwise new rows are inserted with the token placed at index 1.
     */
    public void updateDataByActivatedCode(CommonActivatedCode activatedCode) {

        // isMobileTokenExist uses the database field without opening it, so the connection must
        // already be open when this runs.
        boolean isExistToken = isMobileTokenExist(activatedCode.getServiceId(),
                activatedCode.getToken().getSerial());

        if (isExistToken) {
            LogHelper.w("更新token");
            updateToken(activatedCode);
        } else {
            LogHelper.w("新建token");
            saveNewToken(activatedCode, true);
        }

    }

    /**
     * Same insert-or-update choice for a cloud token; the update path also turns cloud sync on for
     * that row.
     */
    public void updateDataByCloudToken(CloudToken cloudToken) {
        boolean isExistToken = isMobileTokenExist(cloudToken.getServiceId(),
                cloudToken.getSerial());

        if (isExistToken) {
            LogHelper.w("更新token");
            updateToken(cloudToken);
        } else {
            LogHelper.w("新建token");
            saveNewToken(cloudToken, true);
        }
    }

    /**
     * The service row carries only the id, so a cloud token adds no company data; an account row
     * is added only for a non-empty account name, and the token's create time is its activation
     * time.
     */
    private void saveNewToken(CloudToken cloudToken, boolean moveToTop) {
        // Service Info
        ContentValues values = new ContentValues();
        values.put(COL_SERVICE_ID, cloudToken.getServiceId());

        //account info
        boolean insertNewAccount = !TextUtils.isEmpty(cloudToken.getAccountName());
        ContentValues accountValues = new ContentValues();
        if (insertNewAccount) {
            accountValues.put(COL_ACCOUNT_NAME, cloudToken.getAccountName());
            accountValues.put(COL_ACCOUNT_ISSUER, cloudToken.getIssuer());
        }

        //token info
        ContentValues tokenValues = new ContentValues();
        tokenValues.put(COL_SERVICE_ID, cloudToken.getServiceId());
        tokenValues.put(COL_SERIAL, cloudToken.getSerial());
        tokenValues.put(COL_SEED, cloudToken.getSeed());
        tokenValues.put(COL_EXPIRE_TIME, cloudToken.getExpireTime());
        tokenValues.put(COL_PASSWORD_LENGTH, cloudToken.getPasswordLength());
        tokenValues.put(COL_TIME_STEP, cloudToken.getTimeStep());
        tokenValues.put(COL_CRYPTO, cloudToken.getCrypto());
        tokenValues.put(COL_CREATE_TIME, cloudToken.getActivationTime());
        tokenValues.put(COL_LABEL, cloudToken.getLabel());

        saveNewToken(cloudToken.getServiceId(), values, insertNewAccount, accountValues, tokenValues, moveToTop);
    }

    /**
     * Builds full service, account and token rows from an activation code; whether an account row
     * is added is decided by CommonActivatedCodeWrapper.isAccountNameValid.
     */
    private void saveNewToken(CommonActivatedCode activatedCode, boolean moveToTop) {

        CommonActivatedCodeWrapper wrapper = new CommonActivatedCodeWrapper(activatedCode);

        // Service Info
        ContentValues values = new ContentValues();
        values.put(COL_SERVICE_ID, activatedCode.getServiceId());
        values.put(COL_COMPANY_NAME, activatedCode.getCompanyName());
        values.put(COL_TENANT_ID, activatedCode.getTenantId());
        values.put(COL_ACTIVATION_METHOD, activatedCode.getActivationMethod());
        values.put(COL_SERVICE_ADDRESS, activatedCode.getServiceAddress());
        values.put(COL_SERVICE_PORT, activatedCode.getServicePort());
        values.put(COL_VERSION, activatedCode.getVersion());

        //account info
        boolean insertNewAccount = wrapper.isAccountNameValid();
        ContentValues accountValues = new ContentValues();
        if (insertNewAccount) {
            accountValues.put(COL_ACCOUNT_NAME, activatedCode.getAccountName());
            accountValues.put(COL_ACCOUNT_ISSUER, activatedCode.getAccountIssuer());
        }

        //token info
        ContentValues tokenValues = new ContentValues();

        TOTPToken token = activatedCode.getToken();

        tokenValues.put(COL_SERVICE_ID, activatedCode.getServiceId());
        tokenValues.put(COL_SERIAL, token.getSerial());
        // Hex.toHexString writes two lowercase hex digits per byte, e.g. bytes 0x0A and 0xFF
        // become 0aff.
        tokenValues.put(COL_SEED, Hex.toHexString(token.getSeed()));
        tokenValues.put(COL_EXPIRE_TIME, token.getExpireTime());
        tokenValues.put(COL_PASSWORD_LENGTH, token.getPasswordLength());
        tokenValues.put(COL_TIME_STEP, token.getTimeStep());
        tokenValues.put(COL_CRYPTO, token.getCrypto());
        // Milliseconds since the epoch; tokens migrated from v1 carry create time 0 instead.
        tokenValues.put(COL_CREATE_TIME, Calendar.getInstance().getTimeInMillis());
        tokenValues.put(COL_LABEL, "");
        //保存token来源方式
        tokenValues.put(COL_ACTIVATION_METHOD, activatedCode.getActivationMethod());
        //保存云同步使能
        tokenValues.put(COL_CLOUD_SYNC_ENABLED, activatedCode.getCloudSyncEnabled());

        saveNewToken(activatedCode.getServiceId(), values, insertNewAccount, accountValues, tokenValues, moveToTop);
    }

    /**
     * Runs in one transaction: a service row if the id is new, an account row if asked, then the
     * token row with its account id and index. Any exception is printed and the whole transaction
     * rolls back, leaving no partial service or account row, while the method still returns
     * normally.
     */
    private void saveNewToken(String serviceId, ContentValues values, boolean insertNewAccount, ContentValues accountValues, ContentValues tokenValues,
                              boolean moveToTop) {

        checkDatabase();

        // The listener only logs begin, commit and rollback; it does not change the outcome.
        database.beginTransactionWithListener(new SQLiteTransactionListener() {
            @Override
            public void onBegin() {
                LogHelper.d("SQLiteTransactionListener onBegin");
            }

            @Override
            public void onCommit() {
                LogHelper.d("SQLiteTransactionListener onCommit");
            }

            @Override
            public void onRollback() {
                LogHelper.d("SQLiteTransactionListener onRollback");
            }
        });

        try {

            // An empty service id skips the service table, but the token row is still inserted
            // with that id.
            if (!TextUtils.isEmpty(serviceId)) {
                Cursor cursor = queryByKeyWithTable(COL_SERVICE_ID, serviceId, TABLE_SERVICE_INFO);
                // Later tokens of an existing service keep that service's first company data and
                // logo; nothing here updates it.
                if (cursor.getCount() == 0) {
                    database.insertOrThrow(TABLE_SERVICE_INFO, null, values);
                }
                cursor.close();
            }

            long accountId = -1;
            if (insertNewAccount) {
                // insertOrThrow throws on failure instead of returning -1, so a failed account
                // insert jumps to the outer catch and rolls back everything.
                accountId = database.insertOrThrow(TABLE_ACCOUNT_INFO, null, accountValues);
                if (-1 == accountId) {
                    LogHelper.e("fail insert account info :" + accountId);
                }
            }

            // Without a new account the column holds '', which matches no account _id in the join.
            if (-1 != accountId) {
                tokenValues.put(COL_ACCOUNT_ID, accountId);
            } else {
                tokenValues.put(COL_ACCOUNT_ID, "");
            }

            // Counts every token row, empty serials included, before the new row exists.
            int begin = getMobileTokenCount();
            // With moveToTop the new row takes index 1 and each listed token moves down one, e.g.
            // indexes 1, 2, 3 become 2, 3, 4.
            if (moveToTop) {
                tokenValues.put(COL_TOKEN_INDEX, 1);
                if (begin > 0) {
                    // These updates run on the same connection and so inside this transaction,
                    // rolling back with it; rows with an empty serial are not listed and keep
                    // their index.
                    List<MobileToken> list = getAllMobileTokens();
                    for (MobileToken token : list) {
                        updateMobileTokenIndex(token.getServiceId(), token.getSerial(), token.getTokenIndex() + 1);
                    }
                }
            } else {
                // Appends at the end, e.g. with 3 existing rows the new one gets index 4, and with
                // none it gets 1.
                if (begin > 0) {
                    tokenValues.put(COL_TOKEN_INDEX, begin + 1);
                } else {
                    tokenValues.put(COL_TOKEN_INDEX, 1);
                }
            }

            // A failure to read the app version only leaves that column unset; the insert still
            // goes ahead.
            try {
                tokenValues.put(COL_ACTIVATION_APP_VERSION, UpdateHelper.getAppVersion(AppContext.getInstance()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            database.insertOrThrow(TABLE_TOKEN_INFO, null, tokenValues);

            // Reached only when every step succeeded; endTransaction then commits, otherwise it
            // rolls back.
            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The row stays in the table and getAllMobileTokens still returns it, now with invalid flag 1.
     */
    public void updateTokenInvalidFlag(MobileToken mobileToken) {
        ContentValues values = new ContentValues();
        values.put(COL_INVALID_FLAG, 1);
        updateToken(mobileToken.getServiceId(), mobileToken.getSerial(), values);
    }

    /**
     * 用激活码更新已有的token
     */
    public void updateToken(CommonActivatedCode activatedCode) {
        // Overwrites the secret and settings but not label, create time, token index or account
        // id, so a re-activated token keeps its name and place in the list.
        ContentValues tokenValues = new ContentValues();
        tokenValues.put(COL_SERVICE_ID, activatedCode.getServiceId());
        tokenValues.put(COL_SERIAL, activatedCode.getToken().getSerial());
        tokenValues.put(COL_SEED, Hex.toHexString(activatedCode.getToken().getSeed()));
        tokenValues.put(COL_EXPIRE_TIME, activatedCode.getToken().getExpireTime());
        tokenValues.put(COL_PASSWORD_LENGTH, activatedCode.getToken().getPasswordLength());
        tokenValues.put(COL_TIME_STEP, activatedCode.getToken().getTimeStep());
        tokenValues.put(COL_CRYPTO, activatedCode.getToken().getCrypto());
        tokenValues.put(COL_CLOUD_SYNC_ENABLED, activatedCode.getCloudSyncEnabled());
        tokenValues.put(COL_ACTIVATION_METHOD, activatedCode.getActivationMethod());
        updateToken(activatedCode.getServiceId(), activatedCode.getToken().getSerial(), tokenValues);
    }


    /**
     * Unlike the activation-code update, this also takes label and create time from the cloud copy
     * and sets cloud sync to 1; index and account stay.
     */
    public void updateToken(CloudToken cloudToken) {
        ContentValues tokenValues = new ContentValues();
        tokenValues.put(COL_SERVICE_ID, cloudToken.getServiceId());
        tokenValues.put(COL_SERIAL, cloudToken.getSerial());
        tokenValues.put(COL_SEED, cloudToken.getSeed());
        tokenValues.put(COL_EXPIRE_TIME, cloudToken.getExpireTime());
        tokenValues.put(COL_PASSWORD_LENGTH, cloudToken.getPasswordLength());
        tokenValues.put(COL_TIME_STEP, cloudToken.getTimeStep());
        tokenValues.put(COL_CRYPTO, cloudToken.getCrypto());
        tokenValues.put(COL_LABEL, cloudToken.getLabel());
        tokenValues.put(COL_CREATE_TIME, cloudToken.getActivationTime());
        tokenValues.put(COL_CLOUD_SYNC_ENABLED, 1);
        updateToken(cloudToken.getServiceId(), cloudToken.getSerial(), tokenValues);


    }

    /**
     * Updates every row with this pair; matching no row is not an error, and exceptions are
     * printed and rolled back without reaching the caller.
     */
    private void updateToken(String serviceId, String serial, ContentValues values) {
        checkDatabase();
        database.beginTransaction();
        try {
            String where = COL_SERVICE_ID + "=? and " + COL_SERIAL + "=? ";
            database.update(TABLE_TOKEN_INFO, values, where, new String[]{serviceId, serial});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    //*******************	Token管理	*****************

    private int getMobileTokenCount() {
        // Counts rows through a full query of the token table, so rows with an empty serial are
        // included, unlike the list from getAllMobileTokens.
        int result = 0;

        // 统计现有token的数量
        Cursor c = queryAllRowsInTokenInfoOrderByCreateTime();
        result = c.getCount();
        c.close();

        return result;

    }

    /**
     * True when at least one row has this exact pair; a null argument throws, since rawQuery bind
     * arguments cannot be null.
     */
    public boolean isMobileTokenExist(String serviceId, String serial) {
        boolean exists = true;

        String query = "SELECT * FROM " + TABLE_TOKEN_INFO + " WHERE "
                + COL_SERVICE_ID + " =? AND "
                + COL_SERIAL + " =? ";

        Cursor c = database.rawQuery(query,
                new String[]{serviceId, serial});

        int count = c.getCount();

        c.close();

        if (0 == count) {
            exists = false;
        }

        return exists;

    }

    /**
     * 获取表中所有数据
     *
     * @return all data in t_token_info
     */
    public List<MobileToken> getAllMobileTokens() {

        // Builds one MobileToken per row of the joined query, in token_index order; rows with an
        // empty serial are skipped here as well.
        List<MobileToken> result = new ArrayList<>();

        Cursor c = queryAllRowsInTokenInfoOrderByIndex();

        while (c.moveToNext()) {

            String serial = c.getString(c.getColumnIndex("serial"));
            if (TextUtils.isEmpty(serial)) {
                continue;
            }
            MobileToken localTokenInfo = new MobileToken();

            int activationMethodIndex = c.getColumnIndex(COL_ACTIVATION_METHOD);
            // Optional columns are copied only when the cursor reports them at a positive index;
            // otherwise the bean keeps its own default.
            if (activationMethodIndex > 0) {
                localTokenInfo.setActivationMethod(c.getInt(activationMethodIndex));
            }

            int invalidFlagIndex = c.getColumnIndex(COL_INVALID_FLAG);
            if (invalidFlagIndex > 0) {
                localTokenInfo.setInvalidFlag(c.getInt(invalidFlagIndex));
            }

            int cloudSyncEnabledIndex = c.getColumnIndex(COL_CLOUD_SYNC_ENABLED);
            if (cloudSyncEnabledIndex > 0) {
                localTokenInfo.setCloudSyncEnabled(c.getInt(cloudSyncEnabledIndex));
            }

            int accountNameColIndex = c.getColumnIndex(COL_ACCOUNT_NAME);
            if (accountNameColIndex > 0) {
                localTokenInfo.setAccountName(c.getString(accountNameColIndex));
            }
            int accountIssuerColIndex = c.getColumnIndex(COL_ACCOUNT_ISSUER);
            if (accountIssuerColIndex > 0) {
                localTokenInfo.setAccountIssuer(c.getString(accountIssuerColIndex));
            }

            // Read first as text so NULL, empty and the text null all give 0; otherwise the same
            // column is read again as a long.
            String expireTime = c.getString(c.getColumnIndex(COL_EXPIRE_TIME));
            if (!("null".equalsIgnoreCase(expireTime)) && null != expireTime && !TextUtils.isEmpty(expireTime)) {
                localTokenInfo.setExpireTime(c.getLong(c.getColumnIndex(COL_EXPIRE_TIME)));
            } else {
                localTokenInfo.setExpireTime(0);
            }

            localTokenInfo.setTimeStep(c.getInt(c.getColumnIndex(COL_TIME_STEP)));
            // The seed is passed on as the stored hex string, not decoded into bytes here.
            localTokenInfo.setSeedInHexStr(c.getString(c.getColumnIndex(COL_SEED)));
            localTokenInfo.setPasswordLength(c.getInt(c.getColumnIndex(COL_PASSWORD_LENGTH)));
            localTokenInfo.setSerial(c.getString(c.getColumnIndex(COL_SERIAL)));
            localTokenInfo.setServiceId(c.getString(c.getColumnIndex(COL_SERVICE_ID)));
            localTokenInfo.setCreateTime(c.getLong(c.getColumnIndex(COL_CREATE_TIME)));
            localTokenInfo.setTokenLabel(c.getString(c.getColumnIndex(COL_LABEL)));
            localTokenInfo.setTokenIndex(c.getInt(c.getColumnIndex(COL_TOKEN_INDEX)));
            localTokenInfo.setCrypto(c.getInt(c.getColumnIndex(COL_CRYPTO)));

            LogHelper.d("token Service Id:" + localTokenInfo.getServiceId());

            // MobileTokenWrapper computes a digest from the filled token for this log line; the
            // result is not stored.
            LogHelper.d("token Digest: " + new MobileTokenWrapper(localTokenInfo).getDigest());

            result.add(localTokenInfo);

            LogHelper.d("LocalTokenInfo：" + localTokenInfo.toString());
        }

        c.close();

        return result;
    }

    /**
     * 重命名token名字
     *
     * @param serviceId 服务标识
     * @param serial    Token的SN
     * @param label     Token的名字
     */
    public void saveMobileTokenLabel(String serviceId, String serial, String label) {

        // Sets the label on every row with this pair; a pair with no row leaves the table
        // unchanged and no error is raised.
        checkDatabase();

        String sql = "UPDATE " + TABLE_TOKEN_INFO + " SET " + COL_LABEL + " = ?"
                + " WHERE " + COL_SERVICE_ID + " = ? AND " + COL_SERIAL + " = ?";
        database.execSQL(sql, new Object[]{label, serviceId, serial});

    }

    /**
     * 更新token排位
     *
     * @param serviceId 服务标识
     * @param serial    Token的SN
     * @param index     新的排位
     * @return 执行成功返回true
     */
    public boolean updateMobileTokenIndex(String serviceId, String serial, int index) {
        // Writes the given index without shifting other rows, so callers keep indexes unique
        // themselves; returns false only when execSQL throws, not when no row matched.
        boolean result = true;

        checkDatabase();
        try {
            String sql = "UPDATE " + TABLE_TOKEN_INFO + " SET " + COL_TOKEN_INDEX + "=" + String.valueOf(index)
                    + " WHERE " + COL_SERVICE_ID + " = ? AND " + COL_SERIAL + " = ?";
            database.execSQL(sql, new Object[]{serviceId, serial});
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 删除token
     *
     * @param serviceId 服务标识
     * @param serial    token的SN
     * @return 执行成功返回true
     */
    public boolean deleteMobileToken(String serviceId, String serial) {
        // Deletes only the token row; its service and account rows stay, and other tokens keep
        // their indexes, so deleting index 2 of 1, 2, 3 leaves 1 and 3.
        boolean result = true;
        checkDatabase();

        try {
            String sql = "DELETE FROM " + TABLE_TOKEN_INFO + " WHERE " + COL_SERVICE_ID + " = ? AND "
                    + COL_SERIAL + " = ?";
            database.execSQL(sql, new Object[]{serviceId, serial});
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * 在数据库中获取公司logo的图片
     *
     * @return 返回logo图片
     */
    public Bitmap getCompanyLogoBitmap(String serviceId) {
        // When several service rows share the id the last one read wins; null comes back for no
        // row, a NULL or empty blob, or bytes BitmapFactory cannot decode.
        checkDatabase();

        byte[] blob = null;
        Cursor cursor = queryByKeyWithTable(COL_SERVICE_ID, serviceId, TABLE_SERVICE_INFO);
        while (cursor.moveToNext()) {
            blob = cursor.getBlob(cursor.getColumnIndex(COL_COMPANY_LOGO));
        }
        cursor.close();
        if (blob != null && blob.length > 0) {
            return BitmapFactory.decodeByteArray(blob, 0, blob.length);
        }
        return null;
    }


    /**
     * Replaces the logo on every service row with this id; no match changes nothing, and errors
     * are printed and rolled back.
     */
    public void updateLogoImageData(String serviceId, byte[] blob) {
        checkDatabase();

        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COL_COMPANY_LOGO, blob);
            database.update(TABLE_SERVICE_INFO, values, COL_SERVICE_ID + "=?", new String[]{serviceId});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

}
