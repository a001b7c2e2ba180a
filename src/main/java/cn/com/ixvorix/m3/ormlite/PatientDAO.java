/*
 * Reads and writes PatientBean rows through ORMLite. The constructor gets an Integer-keyed Dao
 * from the DatabaseHelper singleton, and every other method forwards one call to it. Each method
 * catches SQLException, prints the stack trace and carries on, so the void methods give no sign of
 * failure and the query methods return null instead of throwing.
 */
package cn.com.ixvorix.m3.ormlite;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class PatientDAO {
    private Context context;
    /**
     * Stays null if getDao throws in the constructor, so each later call throws
     * NullPointerException, which the SQLException catches do not handle.
     */
    private Dao<PatientBean, Integer> patientDaoOpe;

    public PatientDAO(Context context) {
        this.context = context;
        try {
            patientDaoOpe = DatabaseHelper.getInstance(context).getDao(PatientBean.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 增加一个PatientBean
     *
     * @param patientBean
     */
    public void insert(PatientBean patientBean) {
        try {
            patientDaoOpe.create(patientBean);
            Log.i("Insert", "SUCCEED");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除一条PatientBean
     *
     * @param patientBean
     */
    public void delete(PatientBean patientBean) {

        try {
            patientDaoOpe.delete(patientBean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清空表中的所有数据
     */
    public void deleteAll() {
        try {
            // Raw SQL skips the bean mapping, so the literal table name patient must match the
            // table PatientBean maps to.
            patientDaoOpe.executeRaw("delete from patient");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除一条PatientBean
     *
     * @param key
     */
    public void deleteByKey(int key) {
        try {
            patientDaoOpe.deleteById(key);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新一个PatientBean
     *
     * @param patientBean
     */
    public void update(PatientBean patientBean) {
        try {
            patientDaoOpe.update(patientBean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询本表中的所有信息
     *
     * @return
     */
    public List<PatientBean> selectAll() {
        List<PatientBean> list = null;
        try {
            // Null, rather than an empty list, is what the caller sees when the query fails.
            list = patientDaoOpe.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 根据病患名字查询病患信息
     *
     * @return
     */
    public List<PatientBean> selectByName(String patietName) {
        List<PatientBean> patientBeanList = null;
        try {
            // Exact match on the name column, so "Li" does not find "Li Ming"; no match gives an
            // empty list.
            patientBeanList = patientDaoOpe.queryBuilder().where().eq("name", patietName).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return patientBeanList;
    }

    /**
     * 根据主键，查询，返回一个PatientBean
     *
     * @param key
     * @return
     */
    public PatientBean queryBykey(int key) {
        PatientBean patientBean = null;
        try {
            // ORMLite returns null when no row has this key, so null means either not found or a
            // failed query.
            patientBean = patientDaoOpe.queryForId(key);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return patientBean;
    }
}
