/*
 * Checks speech through Robolectric's TextToSpeech shadow: reading on open, per-row reading in the
 * shown language, and the dialog for a missing voice.
 */
package app.animals;

import static app.animals.App.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {

    /**
     * Returns the shadow of the last TextToSpeech instance created; SoundsTest uses it too.
     */
    static ShadowTextToSpeech tts() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()); }

    @Test public void openingReadsTheStoryUnlessAutoReadIsOff() {
        MainActivity a = App.open();
        tap(a, "Fåglar");
        tap(a, "Berguv");
        assertEquals("Berguv", tts().getSpokenTextList().get(0));
        tap(a, "←");
        a.getSharedPreferences("animals", Context.MODE_PRIVATE).edit().putBoolean("auto", false).apply();
        // Clearing first means a null last text proves that nothing was said for Dront after auto
        // was set to false.
        tts().clearLastSpokenText();
        tap(a, "Dront");
        assertEquals(null, tts().getLastSpokenText());
    }

    @Test public void rowReadsItsSentenceInTheShownLanguage() {
        MainActivity a = App.open();
        tap(a, "Fåglar");
        tap(a, "Berguv");
        // The language tap switches from SV to EN, so the row sentence and the voice language must
        // both be English.
        tap(a, "SV");
        tap(a, "Lives in");
        assertTrue(tts().getLastSpokenText(), tts().getLastSpokenText().startsWith("It lives in "));
        assertEquals("en", tts().getCurrentLanguage().getLanguage());
    }

    @Test public void missingVoiceOpensTheDialog() {
        MainActivity a = App.open();
        // The static shadow state is reset after the app has started, and then opening an animal
        // must show the missing-voice dialog.
        ShadowTextToSpeech.reset();
        tap(a, "Fåglar");
        tap(a, "Berguv");
        assertEquals("No voice for this language",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
