/*
 * Runs the app as the device would: the stub server from stubs/ on a free port behind the server
 * setting, voices for sv, en and ru, a MediaPlayer that plays what it is given; then finds and
 * taps views by their text.
 */
package app.animals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

final class App {

    /** Starts a stub server answering from the folder stubs and returns its address. */
    static String stub(String stubs) {
        try {
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java")
                    .toString(), "-Dstubs=" + stubs, "stubs/WikiServer.java", "0").start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            return "http://127.0.0.1:"
                    + new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Points the server setting at the stub server, started once for all tests. */
    static void server() {
        if (System.getProperty("stub") == null) System.setProperty("stub", stub("stubs"));
        System.setProperty("animals.server", System.getProperty("stub"));
    }

    static ActivityController<MainActivity> start() {
        server();
        for (String tag : new String[]{"sv-SE", "en-GB", "ru-RU"})
            ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(tag));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        return c;
    }

    static MainActivity open() { return start().get(); }

    static View screen(Activity a) { return a.getWindow().getDecorView(); }

    static List<TextView> texts(View v) {
        List<TextView> all = new ArrayList<>();
        if (v instanceof TextView) all.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                all.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return all;
    }

    /** The first text that starts with start, or null. */
    static TextView find(View root, String start) {
        for (TextView t : texts(root))
            if (t.getText().toString().startsWith(start)) return t;
        return null;
    }

    /** Taps the text, or what holds it when the text itself takes no taps. */
    static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no " + text + " in " + shown(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void tap(Activity a, String text) { tap(screen(a), text); }

    static List<String> shown(View root) {
        List<String> s = new ArrayList<>();
        for (TextView t : texts(root)) if (t.isShown()) s.add(t.getText().toString());
        return s;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the main looper and its clock run until done holds, for at most 10 seconds. */
    static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
