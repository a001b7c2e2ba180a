/*
 * Applies the language stored in the settings table to the app's resources. The stored name is
 * mapped to a Locale, and the Resources configuration is then updated so that later resource
 * lookups use that locale.
 */
package cn.com.ixvorix.m3.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import cn.com.ixvorix.m3.ormlite.OrmliteUtils;

import java.util.Locale;

public class LanguageUtil {

    /**
     * 设置应用语言
     */
    public static void setAppLanguage(Context context) {
        /*获取设置表中对应的语言设置*/
        Locale locale = Locale.getDefault();
        // The stored value is one of the lowercase names matched below; "chinese" is the default
        // written when the database is created.
        String language = OrmliteUtils.getSettingValueByName(context, "language");

        /*根据不同的value设置不同的语言*/
        switch (language) {
            case "english":
                // "chineseC" below maps to zh_TW, while "chinese" maps to zh_CN; other names set
                // only a language code.
                locale = new Locale("en");
                break;

            case "chinese":
                locale = new Locale("zh", "CN");
                break;

            case "chineseC":
                locale = new Locale("zh", "TW");
                break;

            case "danish":
                locale = new Locale("da");
                break;

            case "spanish":
                locale = new Locale("es");
                break;

            case "french":
                locale = new Locale("fr");
                break;

            case "italian":
                locale = new Locale("it");
                break;

            case "norwegian":
                locale = Locale.ENGLISH;
                break;

            case "portuguese":
                locale = new Locale("pt");
                break;

            case "finnish":
                locale = new Locale("fi");
                break;

            case "swedish":
                locale = new Locale("sv");
                break;

            case "dutch":
                locale = new Locale("nl");
                break;
            case "german":
                locale = new Locale("de");
                break;

        }

        /*更新Locale语言参数为指定语言*/
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();//获取对应上下文对象的屏幕尺寸信息和资源信息。
        Configuration config = resources.getConfiguration();// 获取对应的context的配置信息
        // The configuration object is changed in place and then pushed back, so the new locale
        // affects resources read after this call.
        config.locale = locale;//设置使用的语言
        resources.updateConfiguration(config, dm);//更新配置
    }


}
