package cn.com.ixvorix.m3.patientinfo;

import java.io.Serializable;

/**
 * Serializable holder for one patient's text fields, a color code, and flags for checkbox
 * visibility and selection.
 */
public class PatientInfo implements Serializable {

    public int key;
    public String name;
    public String id;
    public String age;
    public String gender;
    public String volume;
    public String datetime;
    public boolean showCheckBox;
    public boolean isSelected;
    public int color;
    /**
     * Values for the color field: 0 for the default card color, and 1 (the next field) for an
     * unread card.
     */
    public static int CARD_DEFAULT_COLOR = 0;
    public static int CARD_UNREAD_COLOR = 1;

    public PatientInfo(int key, String name, String id, String age, String gender, String volume, String datetime, int color) {
        this.key = key;
        this.name = name;
        this.id = id;
        this.age = age;
        this.gender = gender;
        this.volume = volume;
        this.datetime = datetime;
        this.color = color;
        // New entries start unselected with their checkbox hidden.
        this.isSelected=false;
        this.showCheckBox=false;
    }
}
