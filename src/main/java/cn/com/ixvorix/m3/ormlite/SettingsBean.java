package cn.com.ixvorix.m3.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 设置实体类: one name/value row of the settings table. The names are the NAME_ keys in SettingsConstant.
 */
@DatabaseTable(tableName = "settings")
public class SettingsBean {

    @DatabaseField(generatedId = true)
    private int key;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "value")
    private String value;

    /**
     * ORMLite needs this no-arg constructor to build objects from rows.
     */
    public SettingsBean() {
    }

    public SettingsBean(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
