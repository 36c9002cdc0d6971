/*
 * Plays an animal's recording: the file comes once from Wikimedia Commons into the app's files
 * and then plays from there with MediaPlayer. status gets what the line under the photo says.
 */
package app.animals;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

final class Sounds {

    private static final String COMMONS = "https://commons.wikimedia.org";
    private final Context context;
    private final Consumer<String> status;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /** Counts play and stop calls, so a download that ends after a newer call is not played. */
    private int calls;

    Sounds(Context context, Consumer<String> status) {
        this.context = context;
        this.status = status;
    }

    /** The page of the animal's recording, with who recorded it. */
    static String creditPage(Animal a) {
        return Pictures.server(COMMONS) + "/wiki/File:" + Uri.encode(a.audio.get(0));
    }

    void play(Animal a) {
        stop();
        int call = calls;
        String name = a.audio.get(0);
        File file = new File(context.getFilesDir(), "sounds/" + name);
        status.accept("Loading the sound…");
        new Thread(() -> {
            try {
                if (!file.exists()) Pictures.save(Pictures.load(Pictures.server(COMMONS)
                        + "/wiki/Special:FilePath/" + Uri.encode(name)), file);
                main.post(() -> { if (call == calls) start(file); });
            } catch (IOException e) {
                main.post(() -> {
                    if (call == calls)
                        status.accept("The sound could not be loaded - it needs the internet the first time.");
                });
            }
        }).start();
    }

    private void start(File file) {
        try {
            player = new MediaPlayer();
            player.setDataSource(file.getPath());
            player.setOnCompletionListener(p -> stop());
            player.prepare();
            player.start();
            status.accept("Playing…");
        } catch (IOException | RuntimeException e) {
            stop();
            status.accept("The sound could not be played.");
        }
    }

    void stop() {
        calls++;
        if (player != null) player.release();
        player = null;
        status.accept("");
    }
}
