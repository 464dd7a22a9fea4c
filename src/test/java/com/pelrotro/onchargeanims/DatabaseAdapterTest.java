/*
 * Checks the theme table through DatabaseAdapter on Robolectric's database. It covers saving,
 * reading every row or one by id, updating one column, and deleting a single row or all of them.
 */
package com.pelrotro.onchargeanims;

import android.database.Cursor;

import com.pelrotro.onchargeanims.storage.DataObjects;
import com.pelrotro.onchargeanims.storage.database.DatabaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

    private static DataObjects.DataObject_Theme theme(String id, String title) {
        // Builds a theme with the given id and title, a JSON body that holds only the id, and
        // fixed values for the last three arguments.
        return new DataObjects.DataObject_Theme(id, title, "{\"themeId\":\"" + id + "\"}", "", "0");
    }

    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }

    @Test
    public void themesAreSavedReadNewestFirstUpdatedAndDeleted() {
        DatabaseAdapter db = new DatabaseAdapter(Host.app()).open();
        db.saveTheme(theme("1", "Fire"));
        db.saveTheme(theme("2", "Blue"));
        // Saving id 1 a second time replaces its row instead of adding one, so two rows remain and
        // the title is the newer one.
        db.saveTheme(theme("1", "Fire again"));

        // With 0, every row comes back, and theme 2 is first even though theme 1 was saved last.
        Cursor all = db.getThemes(0);
        assertEquals(2, all.getCount());
        assertTrue(all.moveToFirst());
        assertEquals("2", column(all, DataObjects.KEY_THEME_ID));
        // A nonzero argument reads only that theme's row.
        Cursor one = db.getThemes(1);
        assertTrue(one.moveToFirst());
        assertEquals("Fire again", column(one, DataObjects.KEY_THEME_TITLE));

        assertTrue(db.updateTheme(DataObjects.KEY_THEME_LOCAL_IMAGE_URL, "1", "/files/fire.gif"));
        // Updating an id that has no row reports false and changes nothing.
        assertFalse(db.updateTheme(DataObjects.KEY_THEME_LOCAL_IMAGE_URL, "9", "/files/none.gif"));
        one = db.getThemes(1);
        assertTrue(one.moveToFirst());
        assertEquals("/files/fire.gif", column(one, DataObjects.KEY_THEME_LOCAL_IMAGE_URL));

        assertTrue(db.deleteItem(DataObjects.DATABASE_THEMES, "2"));
        // Deleting a row that is already gone reports false.
        assertFalse(db.deleteItem(DataObjects.DATABASE_THEMES, "2"));
        // deleteAll returns the number of rows it removed, which is one here because theme 2 was
        // already deleted.
        assertEquals(1, db.deleteAll(DataObjects.DATABASE_THEMES));
        assertEquals(0, db.getThemes(0).getCount());
    }
}
