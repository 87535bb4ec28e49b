/*
 * Checks when DataBase copies the bundled thoughts.db asset over the app's database file. The copy
 * happens when the db_ver preference is missing or differs from 1, and is skipped when it already
 * reads 1. The steps share one file and one set of preferences, so each step depends on what the
 * one before left.
 */
package pro.jaltalix.thoughts;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

    @Test
    public void assetIsCopiedAgainUnlessThisVersionIsRecorded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        File file = context.getDatabasePath("thoughts.db");
        byte[] asset = context.getAssets().open("thoughts.db").readAllBytes();

        // First start: no version is stored, so the whole asset is copied and version 1 is
        // recorded. Sizes are compared rather than contents.
        new DataBase(context);
        assertEquals(1, preferences.getInt("db_ver", 0));
        assertEquals(asset.length, Files.readAllBytes(file.toPath()).length);

        // Overwriting the file with a short marker shows whether the next constructor copies
        // again; with db_ver already 1 the marker must stay.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("in use".getBytes());
        }
        new DataBase(context);
        assertEquals("in use", new String(Files.readAllBytes(file.toPath())));

        // A copy that stopped partway records no version.
        Files.write(file.toPath(), Arrays.copyOf(asset, asset.length / 2));
        preferences.edit().remove("db_ver").commit();
        new DataBase(context);
        assertEquals(asset.length, Files.readAllBytes(file.toPath()).length);

        // A recorded version other than 1 (here 2) also forces a fresh copy, after which db_ver is
        // written back as 1.
        preferences.edit().putInt("db_ver", 2).commit();
        new DataBase(context);
        assertEquals(1, preferences.getInt("db_ver", 0));
        assertEquals(asset.length, Files.readAllBytes(file.toPath()).length);
    }
}
