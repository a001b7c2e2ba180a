package cn.com.ixvorix.m3.sdcard;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files on the external storage (SD card).
 */
public class SDOperator {

    /**
     * The export folder: one file per patient is written here.
     */
    public static final String EXPORT_FOLDER = "M3Export";

    /**
     * Writes data as EXPORT_FOLDER/uuid.json, replacing a file of the same patient. Throws when the folder cannot be
     * made or the file cannot be written.
     */
    public static void save2(String uuid, byte[] data) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), EXPORT_FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, uuid + ".json"))) {
            out.write(data);
        }
    }
}
