/*
 * Defines the ORMLite entity for the patient table, where one row holds one patient's details as
 * text. Frames in bladder_info point back to a patient through its generated key, and the lazy
 * foreign collection reads them on demand. The getters turn null text into an empty string, while
 * toString prints the raw fields.
 */
package cn.com.ixvorix.m3.ormlite;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 患者信息实体类
 */
@DatabaseTable(tableName = "patient")
public class PatientBean {

    /**
     * The generated key column; BladderInfoBean's foreign key refers to this column name.
     */
    public static final String COLUMNNAME_KEY = "key";
    public static final String COLUMNNAME_UUID = "uuid";
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_NAME = "name";
    public static final String COLUMNNAME_AGE = "age";
    public static final String COLUMNNAME_GENDER = "gender";
    public static final String COLUMNNAME_VOLUME = "volume";
    public static final String COLUMNNAME_DATETIME = "datetime";

    /**
     * Not loaded when the patient is read; the frames whose foreign_key equals this patient's key
     * are fetched when the collection is used.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<BladderInfoBean> bladerFringes;
    /**
     * The key is assigned by the database on insert; a new bean keeps 0 until then.
     */
    @DatabaseField(columnName = COLUMNNAME_KEY, generatedId = true, unique = true, useGetSet = true)
    private int key;
    /**
     * A 32-character hex id from savePatientInfo, or the value from the demo resource.
     */
    @DatabaseField(columnName = COLUMNNAME_UUID, useGetSet = true)
    private String uuid;
    @DatabaseField(columnName = COLUMNNAME_ID, useGetSet = true)
    private String id;
    @DatabaseField(columnName = COLUMNNAME_NAME, useGetSet = true)
    private String name;
    @DatabaseField(columnName = COLUMNNAME_AGE, useGetSet = true)
    private String age;
    @DatabaseField(columnName = COLUMNNAME_GENDER, useGetSet = true)
    private String gender;
    @DatabaseField(columnName = COLUMNNAME_VOLUME, useGetSet = true)
    private String volume;
    @DatabaseField(columnName = COLUMNNAME_DATETIME, useGetSet = true)
    private String datetime;

    public PatientBean() {
    }

    public PatientBean(String uuid, String id, String name, String age, String gender, String volume, String datetime) {
        this.uuid = uuid;
        this.id = id;
        this.name = name;
        this.age = age;
        this.gender = gender;
        this.volume = volume;
        this.datetime = datetime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    /**
     * The text getters never return null, so list cards built from them show an empty field
     * instead of "null".
     */
    public String getId() {
        return id == null ? "" : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age == null ? "" : age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGender() {
        return gender == null ? "" : gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getVolume() {
        return volume == null ? "" : volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getDatetime() {
        return datetime == null ? "" : datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public ForeignCollection<BladderInfoBean> getBladerFringes() {
        return bladerFringes;
    }

    public void setBladerFringes(ForeignCollection<BladderInfoBean> bladerFringes) {
        this.bladerFringes = bladerFringes;
    }

    @Override
    public String toString() {
        // Reads the fields directly, so a missing value prints as null here, unlike the getters
        // above.
        return "PatientBean{" +
                "key=" + key +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", age='" + age + '\'' +
                ", gender='" + gender + '\'' +
                ", volume='" + volume + '\'' +
                ", datetime='" + datetime + '\'' +
                ", bladerFringes=" + bladerFringes +
                '}';
    }
}
