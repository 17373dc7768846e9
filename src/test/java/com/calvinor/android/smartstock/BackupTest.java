/*
 * Robolectric tests of backups: export and import through the settings' backup header, an upload
 * when the test server asks for one, and conversion of older backup files on upgrade. data()
 * serialises portfolios, alarms, notes and transactions into one JSON string with
 * Application.objectMapper, so stored state before and after can be compared as text. All backup
 * files live in BackupFiles.getBackupDir(app). Older formats are written with Java serialisation
 * and then encoded to text with EncodingUtils. The upload test turns a server setting on and
 * resets it in a finally block so other tests see the default.
 */
package com.calvinor.android.smartstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.smartstock.activity.SettingsTest;
import com.calvinor.android.smartstock.model.Alarm;
import com.calvinor.android.smartstock.model.Alarms;
import com.calvinor.android.smartstock.model.ExportedData;
import com.calvinor.android.smartstock.model.Notes;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.utils.BackupFiles;
import com.calvinor.android.smartstockcn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {

    /** Portfolios, alarms, notes and transactions as one text, to compare what was saved with what came back. */
    static String data(DataManager store) throws Exception {
        // A list of the four parts, written as JSON; equal strings are taken as equal data.
        return Application.objectMapper.writeValueAsString(Arrays.asList(store.getPortfolios(), store.getAlarms(),
                store.getNotes(), store.transactionStore.getAllTransactions()));
    }

    static String message(Dialog dialog) {
        // Reads the dialog's message view, where the export, import and remove results are
        // reported.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Job 13: export from the settings, import into a fresh install and see the same data; the list is newest first; a file that is not a backup is refused and changes nothing; Remove backups. */
    @Test
    public void exportThenImportIntoAFreshInstall() throws Exception {
        Host host = new Host();
        SettingsTest.home(host);
        Application app = (Application) RuntimeEnvironment.getApplication();
        DataManager store = app.dataStore;
        // the user's data: a second portfolio, two notes, two alarms and a purchase
        List<PositionV2> watchlist = store.getPortfolios().get(0).getPositions();
        String first = watchlist.get(0).getSymbol();
        String second = watchlist.get(1).getSymbol();
        PortfolioV2 tech = new PortfolioV2();
        tech.setName("Tech");
        tech.getPositions().add(new PositionV2(second, watchlist.get(1).getName()));
        tech.reorder();
        store.getPortfolios().add(tech);
        store.savePortfolios();
        store.getNotes().put(first, "buy below 10");
        store.getNotes().put(second, "dividend in May");
        store.saveNotes();
        store.getAlarms().put(first, new HashSet<Alarm>(Arrays.asList(new Alarm(first, Alarm.TYPE_GT_PRICE, 99.5))));
        store.getAlarms().put(second, new HashSet<Alarm>(Arrays.asList(new Alarm(second, Alarm.TYPE_LT_PRICE, 3.2))));
        store.saveAlarms();
        store.transactionStore.insertTransaction("Tech", second, 0, 100, 10.5f, 5, 1055, 1700000000000L);
        // Snapshot taken after every save, so it is what storage holds.
        String saved = data(store);

        // the next start of the app reads them back from storage
        app.dataStore = new DataManager(app);
        // A new DataManager reads the saved data back, and the app is started again on top of it.
        host.launch();
        host.follow();
        ActivityController<?> homeController = host.current;
        // Header 4 of the settings is the backup screen.
        PreferenceFragment backup = SettingsTest.openHeader(host, 4);
        SettingsTest.tap(backup, "__EXPORT");
        host.settle(1000);
        File dir = BackupFiles.getBackupDir(app);
        File[] exported = dir.listFiles();
        // Exactly one file after one export; its name begins with ALL_V3_ and the result dialog
        // mentions it.
        assertEquals(1, exported.length);
        assertTrue(exported[0].getName().startsWith("ALL_V3_"));
        assertTrue(message(SettingsTest.latestDialog()).contains(exported[0].getName()));
        host.screenshot("backup-exported");
        SettingsTest.back(host, homeController);

        // an older backup, a file that only looks like one, and a file that is no backup at all
        File older = new File(dir, "ALL_V3_20250101_120000");
        // Same content as the export, but dated a day earlier.
        copy(exported[0], older);
        older.setLastModified(System.currentTimeMillis() - 86400000L);
        // The name matches the backup pattern but the content is plain text; dated an hour
        // earlier.
        File notBackup = new File(dir, "ALL_V3_notes");
        write(notBackup, "shopping list: milk, eggs");
        notBackup.setLastModified(System.currentTimeMillis() - 3600000L);
        // notes.txt does not match the backup names, so it is never listed and survives removal.
        write(new File(dir, "notes.txt"), "hello");

        // a fresh install: no stored data, a new data store
        app.getSharedPreferences("stock_data", 0).edit().clear().commit();
        store.transactionStore.clearAll();
        app.dataStore = new DataManager(app);
        assertFalse(saved.equals(data(app.dataStore)));

        backup = SettingsTest.openHeader(host, 4);
        SettingsTest.tap(backup, "__IMPORT");
        Dialog choose = SettingsTest.latestDialog();
        ListView names = ((android.support.v7.app.AlertDialog) choose).getListView();
        // Three files listed, newest first by modification time: the export (now), notBackup (an
        // hour ago), older (a day ago); notes.txt is left out.
        assertEquals(3, names.getAdapter().getCount());
        assertEquals(exported[0].getName(), names.getAdapter().getItem(0));
        assertEquals(notBackup.getName(), names.getAdapter().getItem(1));
        assertEquals(older.getName(), names.getAdapter().getItem(2));
        host.screenshot("backup-import-list");
        // Pressing OK with no choice made imports the first, newest entry, and the snapshot comes
        // back unchanged.
        SettingsTest.press(choose, DialogInterface.BUTTON_POSITIVE);
        host.settle(1000);
        assertEquals(app.getString(R.string.import_ok), message(SettingsTest.latestDialog()));
        assertEquals(saved, data(app.dataStore));

        // the file that is not a backup: an error, and the data stays
        SettingsTest.tap(backup, "__IMPORT");
        choose = SettingsTest.latestDialog();
        // Picks entry 1, the plain-text file, which is refused with import_error_decode.
        SettingsTest.item(choose, 1);
        SettingsTest.press(choose, DialogInterface.BUTTON_POSITIVE);
        host.settle(1000);
        assertEquals(app.getString(R.string.import_error_decode), message(SettingsTest.latestDialog()));
        host.screenshot("backup-not-a-backup");
        assertEquals(saved, data(app.dataStore));

        // Remove backups deletes the backup files only
        SettingsTest.tap(backup, "__REMOVE_EXPORT");
        SettingsTest.press(SettingsTest.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.remove_exports_ok), message(SettingsTest.latestDialog()));
        // All three ALL_V3_ files go, including the plain-text one; only notes.txt remains.
        assertEquals(Arrays.asList("notes.txt"), Arrays.asList(dir.list()));
    }

    /** Job 13: when the app's server asks for it, the home screen uploads the backup data, which the server keeps. */
    @Test
    public void homeScreenUploadsTheBackup() throws Exception {
        // The server is reached by reflection; setSetting, backups and lastBackupData are looked
        // up on whatever object startServer returns.
        Object server = Host.startServer();
        server.getClass().getMethod("setSetting", String.class, String.class).invoke(server, "config.test_backup_data", "true");
        try {
            Application app = (Application) RuntimeEnvironment.getApplication();
            Host host = new Host();
            SettingsTest.home(host);
            // a user of three days
            app.userTime = System.currentTimeMillis() - 3 * 86400000L;
            app.dataStore.getNotes().put(app.dataStore.getPortfolios().get(0).getPositions().get(0).getSymbol(), "check the report");
            app.dataStore.saveNotes();
            // The server's backup count before the launch; exactly one more must arrive.
            int before = ((List<?>) server.getClass().getMethod("backups").invoke(server)).size();
            host.launch();
            host.follow();
            host.settle(3000);
            List<?> backups = (List<?>) server.getClass().getMethod("backups").invoke(server);
            assertEquals(before + 1, backups.size());
            String json = (String) server.getClass().getMethod("lastBackupData").invoke(server);
            assertNotNull(json);
            // The uploaded JSON is read as ExportedData; portfolios are compared as serialised
            // text and notes with equals.
            ExportedData uploaded = Application.objectMapper.readValue(json, ExportedData.class);
            assertEquals(Application.objectMapper.writeValueAsString(app.dataStore.getPortfolios()),
                    Application.objectMapper.writeValueAsString(uploaded.getPortfolios()));
            assertEquals(app.dataStore.getNotes(), uploaded.getNotes());
            // A successful upload stores its time under test_backup_time_success in the stock
            // preferences.
            assertTrue(app.dataStore.stockPrefs.getLong("test_backup_time_success", 0) > 0);
        } finally {
            server.getClass().getMethod("setSetting", String.class, String.class).invoke(server, "config.test_backup_data", "false");
        }
    }

    /** An upgrade from a version before V3 turns its backups (portfolios-only P_ files, three-line ALL_V2 files) into V3 files that import; an unreadable one is dropped. */
    @Test
    public void oldBackupsAreConvertedOnUpgrade() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        File dir = BackupFiles.getBackupDir(app);
        ArrayList<PortfolioV2> portfolios = new ArrayList<PortfolioV2>(app.dataStore.getPortfolios());
        Notes notes = new Notes();
        notes.put(portfolios.get(0).getPositions().get(0).getSymbol(), "old note");
        // Old formats: P_V2 holds portfolios only; ALL_V2 holds three lines (portfolios, alarms,
        // notes), each serialised and encoded; the 2013 file has three lines of plain text.
        write(new File(dir, "P_V2_20110101"), serialized(portfolios));
        write(new File(dir, "ALL_V2_20120101"), serialized(portfolios) + "\n" + serialized(new Alarms()) + "\n" + serialized(notes));
        write(new File(dir, "ALL_V2_20130101"), "not\na\nbackup");
        // Version 0 in stock_data makes the next DataManager run the upgrade.
        app.getSharedPreferences("stock_data", 0).edit().putInt("version", 0).commit();

        DataManager upgraded = new DataManager(app);
        BackupNameFilter backups = new BackupNameFilter(upgraded);
        // Polls up to 100 × 50 ms, about five seconds, until no listed backup name still contains
        // V2.
        for (int i = 0; i < 100 && Arrays.toString(dir.list(backups)).contains("V2"); i++) {
            Thread.sleep(50);
        }
        String[] names = dir.list(backups);
        Arrays.sort(names);
        // The date part of each name is kept (P_V2_20110101 becomes ALL_V3_20110101), and the
        // unreadable 2013 file is dropped.
        assertEquals(Arrays.asList("ALL_V3_20110101", "ALL_V3_20120101"), Arrays.asList(names));
        String expected = Application.objectMapper.writeValueAsString(portfolios);
        // readImportFile reports through valid whether the file decoded; the portfolios must match
        // the originals in both converted files.
        DataManager.ImportResult fromP = upgraded.readImportFile(new File(dir, "ALL_V3_20110101"));
        assertTrue(fromP.valid);
        assertEquals(expected, Application.objectMapper.writeValueAsString(fromP.portfolios));
        DataManager.ImportResult fromAll = upgraded.readImportFile(new File(dir, "ALL_V3_20120101"));
        assertTrue(fromAll.valid);
        assertEquals(expected, Application.objectMapper.writeValueAsString(fromAll.portfolios));
        assertEquals(notes, fromAll.notes);
    }

    static String serialized(Object value) throws Exception {
        // Java object serialisation into memory, then EncodingUtils turns the bytes into the text
        // the old backup files held.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return com.calvinor.android.common.utils.EncodingUtils.encode(bytes.toByteArray());
    }

    static void write(File file, String text) throws Exception {
        // Replaces any earlier content of the file and writes the text as UTF-8.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    static void copy(File from, File to) throws Exception {
        // Copies by text: reads with BackupFiles.readFile, then writes through write().
        write(to, BackupFiles.readFile(from));
    }
}
