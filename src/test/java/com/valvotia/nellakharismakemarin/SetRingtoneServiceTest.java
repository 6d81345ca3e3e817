/*
 * Drives SetRingtoneService the way a screen would, then checks the broadcast action it sends back
 * and the toast it shows. An AppHost listens for the two result actions and collects them into
 * results. set() notes the list size and toast count before each request, so it can wait for and
 * read only the broadcast that request caused.
 */
package com.valvotia.nellakharismakemarin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * This prefix is shared by the extra keys and both result actions, and set() strips it so
     * tests compare bare names such as RINGTONE_SET.
     */
    private static final String P = "com.example.audioplayer.SetRingtoneService.";
    private final AppHost host = new AppHost();
    /**
     * The listener is registered when the test object is built, before any test starts the
     * service, and it is released in tearDown.
     */
    private final List<Intent> results = host.listen(P + "RINGTONE_SET", P + "ERROR");

    @After
    public void tearDown() {
        host.close();
    }

    /** Sends the request as a screen does, waits for its broadcast and toast, and returns the broadcast's action. */
    private String set(AudioItem item, int type) {
        // Counting before the start means an earlier test's broadcast or toast cannot satisfy the
        // wait, and results.get(before) is the first broadcast after this request.
        int before = results.size();
        int toasts = ShadowToast.shownToastCount();
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio478796")
                .putExtra(P + "RINGTONE_TYPE", type));
        // The wait needs both the broadcast and the toast, so the caller can read the toast text
        // right after set() returns.
        assertTrue(host.waitFor(() -> results.size() > before && ShadowToast.shownToastCount() > toasts));
        return results.get(before).getAction().substring(P.length());
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        AudioItem chime = new AudioItem("Morning Chime", "", "chime.wav", AudioItem.Type.ASSET);
        // The types run in order, so the last toast checked below comes from TYPE_ALARM, the final
        // request.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            assertEquals("RINGTONE_SET", set(chime, type));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            assertNotNull(sound);
            // Opening the stored default URI shows the sound data itself can be read, not only
            // that a URI was saved.
            try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
                assertEquals(12142, in.readAllBytes().length);
            }
        }
        assertEquals("Morning Chime is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCantBeReadIsAnError() {
        AudioItem missing = new AudioItem("Missing", "", "missing.wav", AudioItem.Type.ASSET);
        // A title with no readable asset gives the ERROR action and a toast that uses the word for
        // TYPE_RINGTONE.
        assertEquals("ERROR", set(missing, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set Missing as the ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
