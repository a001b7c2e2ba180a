/*
 * Holds the text keys and values for the app's settings: each NAME_ constant is a setting key and
 * each VALUE_ constant is text a setting can hold. All members are public static final Strings, so
 * they are compile-time constants copied into the classes that use them, and changing one needs
 * those classes rebuilt. Changing the text of a value does not rewrite any text already saved
 * under it. Some values repeat, such as "off" for both auto power-off and alert threshold, so a
 * stored value only has meaning together with its key. All matching is case-sensitive on the whole
 * string.
 */
package cn.com.ixvorix.m3.ormlite;

/**
 * 该类存放一些常用的常量
 */
public final class SettingsConstant {

    /* 常量的 key值 */
    // 用户模式
    public static final String NAME_USERMODE = "usermode";
    // 泌尿系统（phantom），小儿泌尿（child）
    public static final String NAME_GENDER = "gender";
    // 系统语言
    public static final String NAME_LANGUAGE = "language";
    // 打印
    public static final String NAME_PRINT = "print";
    // 自动关机
    public static final String NAME_AUTOPOWEOFF = "autopoweroff";
    // 阈值剩余量
    public static final String NAME_ALERTTHRESHOLD = "alertthreshold";
    // 屏幕背光亮度
    public static final String NAME_BRIGHTNESS = "brightness";
    // 主题颜色
    public static final String NAME_THEMECOLOR = "themecolor";
    // 是否同意隐私安全声明
    public static final String NAME_PRIVACY_ACCEPTED = "privacy_accepted";
    // used wifi
    public static final String NAME_USED_WIFI = "used_wifi";
    // 打印机地址
    public static final String NAME_PRINTERADDRESS = "printeraddress";
    // 自动连接wifi
    public static final String NAME_WIFI_AUTO_CONNECT = "wifi_auto_connect";

    // 硬件版本
    public static final String NAME_HARDWAREVERSION = "hardwareversion";
    // 上传密码
    public static final String NAME_UPLOAD_PASSWORD = "upload_password";
    // 是否记住上传密码
    public static final String NAME_REMEMBER_UPLOAD_PASSWORD = "remember_upload_password";
    // 上传密码是否登录
    public static final String NAME_UPLOAD_LOGIN_STATE = "upload_login_state";
    // 管理员密码
    public static final String NAME_ADMIN_PASSWORD = "admin_password";
    // 超级密码
    public static final String NAME_SUPER_PASSWORD = "super_password";
    // 病患历史图片显示密码
    public static final String NAME_PATIENTS_HISTORY_PASSWORD = "history_password";
    // 病患历史图片是否记住密码
    public static final String NAME_REMEMBER_PATIENTS_HISTORY_PASSWORD = "remember_history_password";
    // 病患历史图片密码是否登录
    public static final String NAME_PATIENTS_HISTORY_LOGIN_STATE = "patients_history_login_state";
    // 是否使用wifi密码
    public static final String NAME_WIFI_USE_PASSWORD = "wifi_use_password";

    /**
     * 自动关机
     */
    // 5分钟
    public static final String VALUE_AUTO_POWER_OFF_5MIN = "5min";
    // 10分钟
    public static final String VALUE_AUTO_POWER_OFF_10MIN = "10min";
    // 15分钟
    public static final String VALUE_AUTO_POWER_OFF_15MIN = "15min";
    // 20分钟
    public static final String VALUE_AUTO_POWER_OFF_20MIN = "20min";
    // 关
    public static final String VALUE_AUTO_POWER_OFF_OFF = "off";

    /**
     * 阈值剩余量
     */
    // 200ml
    public static final String VALUE_THRESHOLD_200ML = "200ml";
    // 250ml
    public static final String VALUE_THRESHOLD_250ML = "250ml";
    // 300ml
    public static final String VALUE_THRESHOLD_300ML = "300ml";
    // 350ml
    public static final String VALUE_THRESHOLD_350ML = "350ml";
    // 400ml
    public static final String VALUE_THRESHOLD_400ML = "400ml";
    // off
    public static final String VALUE_THRESHOLD_OFF = "off";

    /**
     * 系统语言
     */
    // 英语
    public static final String VALUE_LANGUAGE_ENGLISH = "english";
    // 法语
    public static final String VALUE_LANGUAGE_FRENCH = "french";
    // 意大利
    public static final String VALUE_LANGUAGE_ITALIAN = "italian";
    // 中文
    public static final String VALUE_LANGUAGE_CHINESE_C = "chineseC";
    // 中文
    public static final String VALUE_LANGUAGE_CHINESE = "chinese";
    // 芬兰语
    public static final String VALUE_LANGUAGE_FINNISH = "finnish";
    // 挪威
    public static final String VALUE_LANGUAGE_NORWEGIAN = "norwegian";
    // 徳语
    public static final String VALUE_LANGUAGE_GERMAN = "german";
    // 西班牙语
    public static final String VALUE_LANGUAGE_SPANISH = "spanish";
    // 葡萄牙语
    public static final String VALUE_LANGUAGE_PORTUGUESE = "portuguese";
    // 丹麦
    public static final String VALUE_LANGUAGE_DANISH = "danish";
    // 瑞典
    public static final String VALUE_LANGUAGE_SWEDISH = "swedish";
    // 荷兰语
    public static final String VALUE_LANGUAGE_DUTCH = "dutch";

    /**
     * 主题颜色
     */
    // 黑色
    public static final String VALUE_THEME_COLOR_BLACK = "black";
    // 灰色
    public static final String VALUE_THEME_COLOR_GRAY = "gray";

    /**
     * 用户模式
     */
    // 简单模式
    public static final String VALUE_USERMODE_EASY = "easy";
    // 高级模式
    public static final String VALUE_USERMODE_EXPERT = "expert";
    // 智能模式
    public static final String VALUE_USERMODE_INTELLIGENT = "intelligent";

    /**
     * 泌尿系统（phantom），小儿泌尿（child）
     */
    public static final String VALUE_PHANTOM = "phantom";
    /**
     * child belongs to the same group as phantom, the two choices the comment on the gender key
     * lists.
     */
    public static final String VALUE_CHILD = "child";
    /**
     * male, female and femaleH continue that group; because matching is on the whole string,
     * femaleH is a separate value and never equals female.
     */
    public static final String VALUE_MALE = "male";
    public static final String VALUE_FEMALE = "female";
    public static final String VALUE_FEMALEH = "femaleH";

    //是，否
    public static final String VALUE_YES = "yes";
    /**
     * Flags are kept as the texts yes and no rather than booleans, so a check must compare against
     * these strings, and any other text matches neither.
     */
    public static final String VALUE_NO = "no";

    /**
     * This is the four-letter text "null", not a Java null reference. A null check does not detect
     * it, and equals against it does not match a missing value.
     */
    public static final String VALUE_NULL = "null";
    public static final String VALUE_HARDWARE_VERSION = "";

    /**
     * 密码
     */
    // 默认密码
    public static final String VALUE_DEFAULT_PASSWORD = "00000";

    // 超级密码
    public static final String VALUE_SUPER_PASSWORD = "<SUPER_PASSWORD>";

}
