/*
 * Defines the ORMLite entity for the bladder_info table, where each row holds one image frame for
 * a patient. Rows are linked to PatientBean through the foreign_key column, and the patient's lazy
 * collection reads them back from that side. The column-name constants are shared with
 * BladderInfoDAO, which uses them in queries and raw SQL.
 */
package cn.com.ixvorix.m3.ormlite;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 膀胱信息实体类
 */

@DatabaseTable(tableName = "bladder_info")
public class BladderInfoBean {

    /**
     * These names are the real column names; raw SQL in BladderInfoDAO relies on them matching the
     * table.
     */
    public static final String COLUMNNAME_KEY = "key";
    public static final String COLUMNNAME_FOREIGN_KEY = "foreign_key";
    public static final String COLUMNNAME_FRAMEID = "frame_id";
    public static final String COLUMNNAME_POINTS = "points";
    public static final String COLUMNNAME_IMAGE = "image";
    public static final String COLUMNNAME_MIDDLE = "middle";
    public static final String COLUMNNAME_RADIUS = "radius";

    @DatabaseField(columnName = COLUMNNAME_KEY, generatedId = true, unique = true, useGetSet = true)
    private int key;
    /**
     * Stores the patient's key column; auto-refresh loads the full patient when a row is read, and
     * auto-create inserts the patient first if it has no key yet.
     */
    @DatabaseField(columnName = COLUMNNAME_FOREIGN_KEY, foreign = true, foreignAutoRefresh = true, foreignColumnName = PatientBean.COLUMNNAME_KEY, foreignAutoCreate = true)
    private PatientBean patientBean;
    @DatabaseField(columnName = COLUMNNAME_FRAMEID, useGetSet = true)
    private int frameid;
    /**
     * Written by OrmliteUtils.savePatientInfo as 50 "x,y," pairs, for example "12,30,13,31,..."
     * ending with a comma, or "0,0," repeated for frame number 0.
     */
    @DatabaseField(columnName = COLUMNNAME_POINTS, useGetSet = true)
    private String points;
    /**
     * Holds the rendered frame bitmap as bytes in a BLOB column.
     */
    @DatabaseField(columnName = COLUMNNAME_IMAGE, useGetSet = true, dataType = DataType.BYTE_ARRAY)
    private byte[] imageBytes;
    @DatabaseField(columnName = COLUMNNAME_MIDDLE, useGetSet = true)
    private int middle;
    @DatabaseField(columnName = COLUMNNAME_RADIUS, useGetSet = true)
    private int radius;

    /**
     * ORMLite needs this no-argument constructor to build objects when reading rows.
     */
    public BladderInfoBean(){

    }

    public BladderInfoBean(PatientBean patientBean, int frameid, String points, byte[] imageBytes, int middle, int radius) {
        this.patientBean = patientBean;
        this.frameid = frameid;
        this.points = points;
        this.imageBytes = imageBytes;
        this.middle = middle;
        this.radius = radius;
    }

    public PatientBean getPatientBean() {
        return patientBean;
    }

    public void setPatientBean(PatientBean patientBean) {
        this.patientBean = patientBean;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public int getFrameid() {
        return frameid;
    }

    public void setFrameid(int frameid) {
        this.frameid = frameid;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public int getMiddle() {
        return middle;
    }

    public void setMiddle(int middle) {
        this.middle = middle;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
