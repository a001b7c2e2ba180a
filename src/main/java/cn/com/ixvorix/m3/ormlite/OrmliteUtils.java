/*
 * Static helpers that turn screen-level actions into table operations through the patient, bladder
 * and settings DAOs. Patient lists are rebuilt into a caller-owned list, and saving a patient
 * writes one patient row followed by one frame row per image, each frame linked back by the new
 * patient's key. Settings are read and written by name, and the login checks are built on those
 * reads.
 */
package cn.com.ixvorix.m3.ormlite;

import android.content.Context;
import android.graphics.Color;

import cn.com.ixvorix.m3.bmp.BladderBMP;
import cn.com.ixvorix.m3.patientinfo.BladderImageInfo;
import cn.com.ixvorix.m3.patientinfo.PatientInfo;
import cn.com.ixvorix.m3.utils.DataUtils;

import java.util.List;
import java.util.UUID;

/**
 * Ormlite Utils
 */
public class OrmliteUtils {

    /**
     * 查询患者表中患者信息
     */
    public static void getPatientInfoList(Context context, String selectString, List<PatientInfo> patientInfoList) {

        List<PatientBean> patientInfos;

        // 查询所有表
        if (selectString.equals("")) {
            // An empty search string lists every patient; any other string is passed to the name
            // query.
            patientInfos = new PatientDAO(context.getApplicationContext()).selectAll();
        }
        // 根据条件查询表中数据
        else {
            patientInfos = new PatientDAO(context).selectByName(selectString);
        }

        // 清空患者信息表
        patientInfoList.clear();

        // 添加卡片数据
        for (int i = 0; i < patientInfos.size(); i++) {
            PatientBean bean = patientInfos.get(i);
            // Each record is inserted at index 0, so the list comes out reversed: records A, B, C
            // from the DAO appear as C, B, A.
            patientInfoList.add(0, new PatientInfo(
                    bean.getKey(),
                    bean.getName(),
                    bean.getId(),
                    bean.getAge(),
                    bean.getGender(),
                    bean.getVolume(),
                    bean.getDatetime(),
                    PatientInfo.CARD_DEFAULT_COLOR));
        }
    }

    /**
     * 保存患者信息
     *
     * @return 新增患者记录的主键
     */
    public static int savePatientInfo(Context context,
                                      String id, String name, String age, String gender, String volume, String datatime,
                                      List<BladderImageInfo> bladderImageInfoList) {
        // The random UUID has its hyphens removed, leaving a 32-character hex string.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        // 向患者信息表中添加一行数据
        PatientBean bean = new PatientBean(uuid, id, name, age, gender, volume, datatime);
        new PatientDAO(context).insert(bean);

        // 向膀胱信息表中添加数据
        for (int i = 0; i < bladderImageInfoList.size(); i++) {
            String points = "";
            // Always writes 50 points per frame, so each fringe row must hold at least 50 values.
            for (int j = 0; j < 50; j++) {
                // A frame with number 0 gets all-zero points, which gives "0,0," repeated 50
                // times.
                if (bladderImageInfoList.get(i).picNum == 0) {
                    points += "0,0,";
                } else {
                    // Coordinates are truncated toward zero by the int cast; for example x 12.7
                    // and y 30.2 give "12,30,".
                    points += (int) bladderImageInfoList.get(i).fringeData[0][j]
                            + "," + (int) bladderImageInfoList.get(i).fringeData[1][j] + ",";
                }
            }

            // Each frame is rendered at 500 by 400 with its fringe drawn in color rgb(4, 252, 4),
            // and the bitmap is stored as bytes.
            byte[] imageBytes = DataUtils.bitmapToBytes(BladderBMP.createBladderExpertModeBitmap(
                    bladderImageInfoList.get(i).imageData,
                    500, 400,
                    bladderImageInfoList.get(i).fringeData[0],
                    bladderImageInfoList.get(i).fringeData[1],
                    Color.rgb(4, 252, 4)
            ));

            BladderInfoBean infoBean = new BladderInfoBean(
                    bean,
                    bladderImageInfoList.get(i).picNum,
                    points,
                    imageBytes,
                    bladderImageInfoList.get(i).middle,
                    bladderImageInfoList.get(i).radius);

            // The patient row was inserted first, so each frame row points at an existing patient
            // key.
            new BladderInfoDAO(context).insert(infoBean);
        }

        // 返回外键,外键为当前添加数据的主键值
        return bean.getKey();
    }

    /**
     * 根据主键更新患者信息
     */
    public static void updatePatientInfo(Context context, int key, String id, String age, String name) {
        // The key must exist, because the found bean is changed without a null check; gender,
        // volume and datetime are kept as they are.
        PatientBean bean = new PatientDAO(context).queryBykey(key);
        bean.setId(id);
        bean.setAge(age);
        bean.setName(name);

        new PatientDAO(context).update(bean);
    }

    /**
     * 根据主键删除患者信息
     */
    public static void deletePatientInfo(Context context, int key) {
        // 根据外键在膀胱信息表中删除相关信息
        new BladderInfoDAO(context).deleteByForeignKey(key);

        // Frame rows are removed first by foreign key, so no frame is left pointing at a deleted
        // patient key.
        PatientDAO dao = new PatientDAO(context);
        // 在患者信息表中根据主键删除患者信息
        dao.deleteByKey(key);

    }

    /**
     * 更新设置中的某个参数值
     */
    public static void updateSettingsValue(Context context, String name, String value) {
        // A read, change and write on the row found by name; the setting must already exist, as
        // created in DatabaseHelper.
        SettingsDAO dao = new SettingsDAO(context);
        SettingsBean bean = dao.queryByName(name);
        bean.setValue(value);

        dao.update(bean);
    }

    /**
     * 查询名为name的设置中的参数值
     */
    public static String getSettingValueByName(Context context, String name) {
        // Returns the stored value text; the caller compares it with strings such as "yes" or a
        // language name.
        SettingsBean bean = new SettingsDAO(context).queryByName(name);
        return bean.getValue();
    }

    /**
     * 检查登录状态
     */
    public static boolean checkLoginState(Context context, String target) {
        // Logged in means that both the remember flag and the state flag equal "yes"; any other
        // target returns false.
        if (target.equals("patients_history_login_state")) {
            String remember = getSettingValueByName(context, "remember_history_password");
            String isLogin = getSettingValueByName(context, "patients_history_login_state");
            if (remember.equals("yes") && isLogin.equals("yes"))
                return true;
            else
                return false;
        } else if (target.equals("upload_login_state")) {
            String remember = getSettingValueByName(context, "remember_upload_password");
            String isLogin = getSettingValueByName(context, "upload_login_state");
            if (remember.equals("yes") && isLogin.equals("yes"))
                return true;
            else
                return false;
        }

        return false;
    }

    /**
     * 检查登录权限
     */
    public static boolean checkLoginAccess(Context context, String target, String input) {
        // Only these three targets are checked; any other target is refused.
        if (target.equals("admin_password") ||
                target.equals("history_password") ||
                target.equals("upload_password")) {
            String SUPER_PASSWORD = OrmliteUtils.getSettingValueByName(context, "super_password");
            String ADMIN_PASSWORD = OrmliteUtils.getSettingValueByName(context, "admin_password");
            String password = "";

            if (target.equals("admin_password")) {
                password = OrmliteUtils.getSettingValueByName(context, "admin_password");
            } else if (target.equals("history_password")) {
                password = OrmliteUtils.getSettingValueByName(context, "history_password");
            } else if (target.equals("upload_password")) {
                password = OrmliteUtils.getSettingValueByName(context, "upload_password");
            }

            // Accepts the target's own password, the super password or the admin password; for the
            // admin target the first and last checks read the same row.
            if (input.equals(password) || input.equals(SUPER_PASSWORD) || input.equals(ADMIN_PASSWORD))
                return true;
        }

        return false;
    }
}
