/*
 * Checks what a freshly created database holds: five settings carry their expected default
 * strings, and the patient table holds exactly one row, named Demo with volume 215ml. That
 * patient's single bladder frame decodes to a 500-pixel-wide bitmap and carries 100
 * comma-separated points.
 */
package cn.com.ixvorix.m3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.com.ixvorix.m3.ormlite.BladderInfoBean;
import cn.com.ixvorix.m3.ormlite.BladderInfoDAO;
import cn.com.ixvorix.m3.ormlite.PatientBean;
import cn.com.ixvorix.m3.ormlite.PatientDAO;

import java.util.List;

import org.junit.Test;

/**
 * The first database holds the default settings and the demo patient from raw/.
 */
public class DatabaseTest extends AppTestCase {

    @Test
    public void firstDatabaseHasDefaultsAndTheDemoPatient() {
        assertEquals("no", setting("privacy_accepted"));
        assertEquals("chinese", setting("language"));
        assertEquals("00000", setting("history_password"));
        assertEquals("off", setting("alertthreshold"));
        assertEquals("null", setting("used_wifi"));

        List<PatientBean> patients = new PatientDAO(app).selectAll();
        assertEquals(1, patients.size());
        PatientBean demo = patients.get(0);
        assertEquals("Demo", demo.getName());
        assertEquals("215ml", demo.getVolume());

        // Frames are looked up through the patient's key, so a count of one also proves that the
        // seeded frame points at the seeded patient.
        List<BladderInfoBean> frames = new BladderInfoDAO(app).queryByForeignKey(demo.getKey());
        assertEquals(1, frames.size());
        byte[] image = frames.get(0).getImageBytes();
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertNotNull(bitmap);
        assertEquals(500, bitmap.getWidth());
        // The points are kept as one comma-joined string, so splitting it on commas yields the 100
        // values.
        assertEquals(100, frames.get(0).getPoints().split(",").length);
    }
}
