/*
 * Reads sentences aloud with Android's TextToSpeech, in the language of a locale tag and at rate.
 * Sentences asked for before the engine is ready are read once it is.
 */
package app.animals;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;

final class Speaker implements TextToSpeech.OnInitListener {

    /** 0.9 normal, 0.7 slow. */
    float rate = 0.9f;
    private final TextToSpeech tts;
    private final Runnable noVoice;
    private boolean ready;
    private List<String> waiting;
    private String waitingLocale;

    Speaker(Context context, Runnable noVoice) {
        this.noVoice = noVoice;
        tts = new TextToSpeech(context, this);
    }

    @Override public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready && waiting != null) say(waiting, waitingLocale);
        waiting = null;
    }

    void say(List<String> sentences, String locale) {
        if (!ready) {
            waiting = sentences;
            waitingLocale = locale;
            return;
        }
        tts.stop();
        int voice = tts.setLanguage(Locale.forLanguageTag(locale));
        if (voice == TextToSpeech.LANG_MISSING_DATA || voice == TextToSpeech.LANG_NOT_SUPPORTED) {
            noVoice.run();
            return;
        }
        tts.setSpeechRate(rate);
        for (String s : sentences) tts.speak(s, TextToSpeech.QUEUE_ADD, null, null);
    }

    void stop() {
        waiting = null;
        tts.stop();
    }

    void close() { tts.shutdown(); }
}
