/*
 * Tests the engine's key-value storage: reads and writes through the adapter registered with
 * WXSDKManager, MWXStorage saving to weex_storage.json in the app files folder, and MService's
 * periodic save loop. Saves are observed only through the file's contents on disk, which waitFor()
 * polls.
 */
package com.quatanor.weex.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quatanor.yyf.AppTestBase;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

public class StorageTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file that MWXStorage saves to. Both persistence tests read it directly.
     */
    private final File file = new File(app.getFilesDir(), "weex_storage.json");

    private static Answers get(IWXStorageAdapter storage, String key) {
        Answers answers = new Answers();
        storage.getItem(key, answers);
        return answers;
    }

    @Test
    public void engineStorageSetsReadsAndRemovesItems() {
        IWXStorageAdapter storage = WXSDKManager.getInstance().getIWXStorageAdapter();
        Answers set = new Answers();
        storage.setItem("token", "abc", set);
        assertEquals("success", set.map().get("result"));
        assertEquals("abc", get(storage, "token").map().get("data"));

        Answers removed = new Answers();
        storage.removeItem("token", removed);
        assertEquals("success", removed.map().get("result"));
        // Once the key is removed, a read answers result "failed" with data "undefined".
        assertEquals("failed", get(storage, "token").map().get("result"));
        assertEquals("undefined", get(storage, "token").map().get("data"));
    }

    @Test
    public void saveAllWritesOnlyChangesUnlessForcedAndRestartReadsThemBack() {
        MWXStorage storage = MWXStorage.getInstance(null);
        // With nothing changed, saveAll(false) writes no file, while saveAll(true) writes one
        // anyway.
        storage.saveAll(false);
        assertFalse(file.exists());
        storage.saveAll(true);
        assertTrue(file.exists());

        storage.setItem("user", "u1", null);
        storage.saveAll(false);
        // The instance obtained with the application must read u1 back from the saved file.
        MWXStorage restarted = MWXStorage.getInstance(app);
        assertEquals("u1", get(restarted, "user").map().get("data"));
    }

    @Test
    public void serviceSavesEveryThreeSecondsUntilDestroyed() throws Exception {
        ServiceController<MService> service = Robolectric.buildService(MService.class).create();
        MWXStorage.getInstance(null).setItem("a", "1", null);
        // 4500 ms covers one three-second save period plus a margin.
        assertTrue(waitFor("\"a\"", 4500));

        service.destroy();
        Thread.sleep(3500); // the save the loop still makes after destroy
        MWXStorage.getInstance(null).setItem("b", "2", null);
        // After destroy and that last save, a new item must not reach the file within another 3500
        // ms.
        assertFalse(waitFor("\"b\"", 3500));
    }

    /**
     * Re-reads the file as UTF-8 every 100 ms until it contains the text or the time runs out.
     */
    private boolean waitFor(String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(text)) return true;
            Thread.sleep(100);
        }
        return false;
    }
}
