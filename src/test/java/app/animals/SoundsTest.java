/*
 * Checks the recording flow from the animal card and the message reported when a recording cannot
 * be loaded.
 */
package app.animals;

import static app.animals.App.tap;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {

    @Test public void recordingPlaysAndStops() {
        MainActivity a = App.open();
        tap(a, "Fåglar");
        tap(a, "Berguv");
        tap(a, "🎵");
        // Playback starts asynchronously, so the test waits for "Playing…"; Stop must remove it
        // and also stop speech.
        App.waitFor(() -> App.find(App.screen(a), "Playing…") != null);
        tap(a, "■ Stop");
        assertNull(App.find(App.screen(a), "Playing…"));
        assertTrue(SpeakerTest.tts().isStopped());
    }

    @Test public void unknownRecordingSaysWhy() throws Exception {
        MainActivity a = App.open();
        List<String> said = new ArrayList<>();
        // Sounds reports its messages through the given callback, collected here; an unknown file
        // name must lead to the internet message.
        new Sounds(a, said::add).play(new Animal(new JSONObject(
                "{id: ghost, emoji: '?', group: none, audio: ['No such sound.ogg'], name: {}}")));
        App.waitFor(() -> said.contains(
                "The sound could not be loaded - it needs the internet the first time."));
    }
}
