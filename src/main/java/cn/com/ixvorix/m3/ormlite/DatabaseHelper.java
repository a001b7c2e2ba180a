/*
 * Creates and owns the single SQLite database (version 2) holding the patient, bladder_info and
 * settings tables. One instance is shared, and it also caches one DAO per entity class for the DAO
 * wrappers. On creation, and on any upgrade, all three tables are dropped and recreated, the
 * default settings are written, and one demo patient with a single frame is loaded from raw JSON
 * resources. An upgrade therefore erases every stored record.
 */
package cn.com.ixvorix.m3.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.com.ixvorix.m3.R;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * DatabaseHelper Class
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "ixvorix-m3.db";

    /**
     * Keyed by the entity's simple class name, so each entity class gets one DAO that is reused
     * for the life of the helper.
     */
    private Map<String, Dao> daos = new HashMap<String, Dao>();

    private static DatabaseHelper instance;

    private Context context;

    private DatabaseHelper(Context context) {
        // Bumping this version number makes onUpgrade run on existing installs, which rebuilds
        // every table from scratch.
        super(context, DATABASE_NAME, null, 2);
        this.context = context;
    }

    /**
     * Every caller gets the same helper, so all DAOs share one database connection; the Context
     * given on the first call is the one kept.
     */
    public static DatabaseHelper getInstance(Context context) {
        synchronized (DatabaseHelper.class) {
            if (instance == null) {
                synchronized (DatabaseHelper.class) {
                    if (instance == null) {
                        instance = new DatabaseHelper(context);
                    }
                }
            }
            return instance;
        }
    }

    @Override
    public synchronized Dao getDao(Class clazz) throws SQLException {
        Dao dao = null;
        String className = clazz.getSimpleName();

        if (daos.containsKey(className)) {
            dao = daos.get(className);
        }
        if (dao == null) {
            dao = super.getDao(clazz);
            daos.put(className, dao);
        }
        return dao;

    }

    /**
     * Reads one patient object and one array of frames from raw JSON resources, inserts the
     * patient and then only the first frame linked to it.
     */
    private void insertDemoData() {
        // 读取文本文件中的json字符串
        InputStream patientstream = context.getResources().openRawResource(R.raw.patient);
        InputStreamReader patientreader = new InputStreamReader(patientstream);
        BufferedReader patientbufferedreader = new BufferedReader(patientreader);
        String patientreadline = null;
        try {
            // Only the first line is read, so each resource must hold its whole JSON value on one
            // line.
            patientreadline = patientbufferedreader.readLine();
            patientbufferedreader.close();
            patientreader.close();
            patientstream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        JSONObject patientjsonObject = JSON.parseObject(patientreadline);

        InputStream stream = context.getResources().openRawResource(R.raw.bladder_info);
        InputStreamReader reader = new InputStreamReader(stream);
        BufferedReader bufferedreader = new BufferedReader(reader);
        String readline = patientreadline;
        try {
            readline = bufferedreader.readLine();
            bufferedreader.close();
            reader.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        JSONArray jsonArray = JSON.parseArray(readline);

        // The demo patient keeps the uuid from the resource instead of a freshly generated one as
        // in savePatientInfo.
        PatientBean patientBean = new PatientBean(patientjsonObject.getString("uuid"), patientjsonObject.getString("id"), patientjsonObject.getString("name"), patientjsonObject.getString("age"), patientjsonObject.getString("gender"), patientjsonObject.getString("volume"), patientjsonObject.getString("datetime"));

        // The patient is inserted before the frame so that the frame's foreign key refers to an
        // existing row.
        new PatientDAO(context).insert(patientBean);

        // 仅插入第一帧演示数据
        for (int i = 0; i < 1; i++) {
            // The bound of 1 limits the import to index 0, even when the array holds more frames.
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            BladderInfoBean bladderInfoBean = new BladderInfoBean(patientBean, jsonObject.getInteger("frame_id"), jsonObject.getString("points"), jsonObject.getBytes("image"), jsonObject.getInteger("middle"), jsonObject.getInteger("radius"));

            new BladderInfoDAO(context).insert(bladderInfoBean);
        }

        // Logs how many frames the resource contains, not how many were inserted.
        Log.i("SIZE", "" + jsonArray.size());
    }

    /**
     * Rebuilds the schema and seeds it; onCreate and onUpgrade call it, and any other call also
     * erases all patients and frames.
     */
    public void initDatabaseData() {
        try {
            // Passing true ignores errors, so dropping a table that does not exist yet, as on
            // first creation, does not throw.
            TableUtils.dropTable(connectionSource, PatientBean.class, true);
            TableUtils.dropTable(connectionSource, BladderInfoBean.class, true);
            TableUtils.dropTable(connectionSource, SettingsBean.class, true);

            TableUtils.createTable(connectionSource, PatientBean.class);
            TableUtils.createTable(connectionSource, BladderInfoBean.class);
            TableUtils.createTable(connectionSource, SettingsBean.class);
            // Seeds every setting that OrmliteUtils reads by name, since its lookups use the found
            // row without a null check.
            new SettingsDAO(context).insert(new SettingsBean("privacy_accepted", "no"));
            new SettingsDAO(context).insert(new SettingsBean("brightness", "no"));
            new SettingsDAO(context).insert(new SettingsBean("language", "chinese"));
            new SettingsDAO(context).insert(new SettingsBean("themecolor", "gray"));
            new SettingsDAO(context).insert(new SettingsBean("printeraddress", "00:00:00:00:00:00"));
            new SettingsDAO(context).insert(new SettingsBean("hardwareversion", ""));
            new SettingsDAO(context).insert(new SettingsBean("gender", "male"));
            new SettingsDAO(context).insert(new SettingsBean("usermode", "expert"));
            new SettingsDAO(context).insert(new SettingsBean("autopoweroff", "off"));
            new SettingsDAO(context).insert(new SettingsBean("super_password", "21650"));
            new SettingsDAO(context).insert(new SettingsBean("admin_password", "00000"));
            new SettingsDAO(context).insert(new SettingsBean("history_password", "00000"));
            new SettingsDAO(context).insert(new SettingsBean("upload_password", "00000"));
            new SettingsDAO(context).insert(new SettingsBean("remember_history_password", "no"));
            new SettingsDAO(context).insert(new SettingsBean("remember_upload_password", "no"));
            new SettingsDAO(context).insert(new SettingsBean("patients_history_login_state", "no"));
            new SettingsDAO(context).insert(new SettingsBean("upload_login_state", "no"));
            new SettingsDAO(context).insert(new SettingsBean("alertthreshold", "off"));
            new SettingsDAO(context).insert(new SettingsBean("used_wifi", "null"));
            new SettingsDAO(context).insert(new SettingsBean("wifi_auto_connect", "no"));
            new SettingsDAO(context).insert(new SettingsBean("wifi_use_password", "no"));
            // Runs after the tables exist, because it inserts through the patient and frame DAOs.
            insertDemoData();
            Log.i("Database", "OnCreate");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        initDatabaseData();
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Dropping here and then again inside initDatabaseData is harmless, because errors are
        // ignored on drop.
        try {
            TableUtils.dropTable(connectionSource, PatientBean.class, true);
            TableUtils.dropTable(connectionSource, BladderInfoBean.class, true);
            TableUtils.dropTable(connectionSource, SettingsBean.class, true);

            this.onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        super.close();
    }

}
