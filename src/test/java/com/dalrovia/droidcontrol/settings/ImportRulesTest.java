/*
 * Imports bundles made from the demo profile with ProfileManager.importFile and checks which
 * ImportError the import reports. Each bundle has its id and label set and is then changed by an
 * edit, so each test alters only the field it checks. importError turns slashes in the id into
 * underscores for the file name, so even an id such as "../escape" gives a file inside the
 * temporary folder. The last test runs three imports in turn: it checks that importing a known id
 * again succeeds, while a new id is refused for the profile count.
 */
package com.dalrovia.droidcontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrovia.droidcontrol.ProfileImportResult;
import com.dalrovia.droidcontrol.ProfileImportResult.ImportError;
import com.dalrovia.droidcontrol.ProfileManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks a bundle passes on import, with no licence stored (BASIC edition). */
@RunWith(RobolectricTestRunner.class)
public class ImportRulesTest {

    /**
     * Each test gets a fresh folder, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ImportError importError(String id, AppDriver.Edit edit) throws Exception {
        ProfileImportResult result = ProfileManager.importFile(
                AppDriver.bundle(new File(folder.getRoot(), id.replace('/', '_') + ".a3z"), id, "Test", edit));
        return result.getError();
    }

    private static JSONObject profile(JSONObject root) throws Exception {
        return root.getJSONObject("profile");
    }

    @Test
    public void idThatIsNoPlainFolderNameIsRefused() throws Exception {
        assertEquals(ImportError.INVALID_PROFILE_DATA, importError("../escape", root -> { }));
        // The refusal must come before anything is written, so no "escape" folder appears beside
        // the bundle.
        assertFalse(new File(folder.getRoot(), "escape").exists());
    }

    @Test
    public void newerProfileVersionIsRefused() throws Exception {
        // Setting meta.version to 9 must give an unsupported-version error rather than a generic
        // data error.
        assertEquals(ImportError.UNSUPPORTED_PROFILE_VERSION, importError("villa", root -> root.getJSONObject("meta").put("version", 9)));
    }

    @Test
    public void profileWithoutRoomsForAnyDeviceIsRefused() throws Exception {
        assertEquals(ImportError.PROFILE_EMPTY, importError("villa", root -> {
            JSONArray rooms = profile(root).getJSONArray("rooms");
            for (int i = 0; i < rooms.length(); i++) {
                // Every room gets an empty layout list, so no room shows any device.
                rooms.getJSONObject(i).put("layouts", new JSONArray());
            }
        }));
    }

    @Test
    public void connectionKindTheEditionLacksIsRefused() throws Exception {
        assertEquals(ImportError.NOT_LICENSE_CONFORM, importError("villa", root -> {
            // Adds a SONOS connection and points the first address at it with type PLAY; the BASIC
            // edition must refuse this.
            profile(root).getJSONArray("connections").put(new JSONObject("{\"id\":\"sonos\",\"name\":\"Player\","
                    + "\"protocol\":\"SONOS\",\"addresses\":[{\"address\":\"127.0.0.1\",\"port\":1400}]}"));
            profile(root).getJSONArray("addresses").getJSONObject(0).put("connectionId", "sonos").put("type", "PLAY");
        }));
    }

    @Test
    public void moreControlsThanTheEditionAllowsAreRefused() throws Exception {
        assertEquals(ImportError.NOT_LICENSE_CONFORM, importError("villa", root -> {
            JSONArray controls = profile(root).getJSONArray("controls");
            JSONObject grid = profile(root).getJSONArray("pages").getJSONObject(0).getJSONObject("component");
            // Five grid rows make room for the three copies placed at rows 2, 3 and 4 of column 0,
            // so only the control count breaks the rule.
            grid.getJSONObject("params").put("rows", 5);
            for (int i = 0; i < 3; i++) {
                // Each copy is parsed from the first control's JSON text and given a fresh id,
                // from extra-0 to extra-2.
                JSONObject copy = new JSONObject(controls.getJSONObject(0).toString()).put("id", "extra-" + i);
                controls.put(copy);
                grid.getJSONArray("components").put(new JSONObject()
                        .put("component", new JSONObject().put("type", "control").put("controlId", "extra-" + i))
                        .put("extent", new JSONObject().put("row", 2 + i).put("col", 0)));
            }
        }));
    }

    @Test
    public void reimportNeedsNoFreeSlot() throws Exception {
        assertTrue(ProfileManager.importFile(AppDriver.bundle(folder.getRoot(), "villa", "Villa")).isSuccess());
        // A new folder keeps this bundle from overwriting the first villa.a3z.
        ProfileImportResult again = ProfileManager.importFile(AppDriver.bundle(folder.newFolder(), "villa", "Villa 2"));
        assertTrue(again.isSuccess());
        // On success the result's message is the imported profile's label.
        assertEquals("Villa 2", again.getMessage());
        // With villa imported, a profile with a new id is refused for the profile count.
        assertEquals(ImportError.NUMBER_PROFILES_EXCEEDED,
                ProfileManager.importFile(AppDriver.bundle(folder.getRoot(), "cottage", "Cottage")).getError());
    }
}
