/*
 * Reads and writes SettingsBean rows through an Integer-keyed ORMLite Dao, which the constructor
 * gets from the DatabaseHelper singleton. Each method makes one call on that Dao, catches
 * SQLException and prints it, so failures leave the void methods silent and the query methods
 * return null.
 */
package cn.com.ixvorix.m3.ormlite;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class SettingsDAO {
    private Context context;
    /**
     * Stays null if getDao throws, and every later method then throws NullPointerException.
     */
    private Dao<SettingsBean, Integer> settingsDaoOpe;

    public SettingsDAO(Context context) {
        this.context = context;
        try {
            settingsDaoOpe = DatabaseHelper.getInstance(context).getDao(SettingsBean.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 增加一个SettingsBean
     *
     * @param settingsBean
     */
    public void insert(SettingsBean settingsBean) {
        try {
            settingsDaoOpe.create(settingsBean);
            Log.i("Insert", "SUCCEED");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除一条SettingsBean
     *
     * @param settingsBean
     */
    public void delete(SettingsBean settingsBean) {

        try {
            settingsDaoOpe.delete(settingsBean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清空表中的所有数据
     */
    public void deleteAll() {
        try {
            // Raw SQL skips the bean mapping, so the table name settings must match the table
            // SettingsBean maps to.
            settingsDaoOpe.executeRaw("delete from settings");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除一条SettingsBean
     *
     * @param key
     */
    public void deleteByKey(int key) {
        try {
            settingsDaoOpe.deleteById(key);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新一个SettingsBean
     *
     * @param settingsBean
     */
    public void update(SettingsBean settingsBean) {
        try {
            settingsDaoOpe.update(settingsBean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询本表中的所有信息
     *
     * @return
     */
    public List<SettingsBean> selectAll() {
        List<SettingsBean> list = null;
        try {
            // Null here means the query failed; an empty table gives an empty list.
            list = settingsDaoOpe.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * 根据name，查询返回一个SettingsBean
     *
     * @param name
     * @return
     */
    public SettingsBean queryByName(String name) {
        SettingsBean settingsBean = null;
        try {
            // queryForFirst returns only the first row whose name matches, so further rows with
            // the same name are never returned; no match gives null.
            settingsBean = settingsDaoOpe.queryBuilder().where().eq("name", name).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return settingsBean;
    }
}
