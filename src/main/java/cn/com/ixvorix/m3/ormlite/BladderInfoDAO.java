/*
 * Wraps the ORMLite DAO for BladderInfoBean with insert, update, delete and query calls. The DAO
 * comes from the shared DatabaseHelper cache. Every SQLException is printed and swallowed, so
 * callers get no failure signal apart from a null query result.
 */
package cn.com.ixvorix.m3.ormlite;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * 膀胱信息表数据访问对象
 */
public class BladderInfoDAO {

    private Context context;
    private Dao<BladderInfoBean, Integer> dao;

    public BladderInfoDAO(Context context) {
        this.context = context;
        try {
            // The DAO comes from the shared helper's cache, so every BladderInfoDAO instance uses
            // the same underlying DAO; it stays null if getDao throws.
            this.dao = DatabaseHelper.getInstance(context).getDao(BladderInfoBean.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void insert(BladderInfoBean bladderInfoBean) {
        try {
            dao.create(bladderInfoBean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void delete(BladderInfoBean bladderInfoBean) {
        try {
            dao.delete(bladderInfoBean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteByForeignKey(int foreignKey) {
        try {
            // Deletes every frame of one patient; for example, a foreignKey of 5 runs "delete from
            // bladder_info where foreign_key=5".
            dao.executeRaw("delete from bladder_info where " + BladderInfoBean.COLUMNNAME_FOREIGN_KEY + "=" + foreignKey);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteAll() {
        try {
            dao.executeRaw("delete from bladder_info");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(BladderInfoBean bladderInfoBean) {
        try {
            dao.update(bladderInfoBean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<BladderInfoBean> queryByForeignKey(int foreignKey) {
        try {
            // Returns the frames whose foreign key equals the given patient key.
            return dao.queryBuilder().orderBy(BladderInfoBean.COLUMNNAME_FOREIGN_KEY, true).where().eq(BladderInfoBean.COLUMNNAME_FOREIGN_KEY, foreignKey).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only when the query threw, so callers must allow for null as well as an empty
        // list.
        return null;
    }
}
