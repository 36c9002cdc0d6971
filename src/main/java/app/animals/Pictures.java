/*
 * The animals' pictures. A photo is the lead image of the animal's English Wikipedia article: one
 * background thread fetches one at a time, in the order asked for, and keeps it in the app's files,
 * so it needs the internet only the first time; changed runs on the main thread when one arrives.
 * A drawing is an asset that comes with the app.
 */
package app.animals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class Pictures {

    private static final String WIKIPEDIA = "https://en.wikipedia.org";

    /**
     * The server setting: the system property animals.server, where set, stands in for the real
     * address of every server the app talks to.
     */
    static String server(String real) { return System.getProperty("animals.server", real); }

    private final Context context;
    private final Runnable changed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final File dir;
    /** Animals whose photo is in dir. */
    private final Set<String> saved = ConcurrentHashMap.newKeySet();
    private final Set<Animal> failed = ConcurrentHashMap.newKeySet();
    /** What to fetch, the next one first; the worker waits on it. */
    private final LinkedList<Animal> queue = new LinkedList<>();
    /** Decoded pictures by file and size, used on the main thread only. */
    private final Map<String, Bitmap> decoded = new HashMap<>();
    private volatile boolean closed;
    private final Thread worker = new Thread(this::work, "pictures");

    Pictures(Context context, Runnable changed) {
        this.context = context;
        this.changed = changed;
        dir = new File(context.getFilesDir(), "photos");
        dir.mkdirs();
        worker.setDaemon(true);
        worker.start();
    }

    void know(List<Animal> all) {
        for (Animal a : all) if (new File(dir, a.id).exists()) saved.add(a.id);
    }

    boolean has(Animal a) { return saved.contains(a.id); }

    boolean hasArt(Animal a) { return !a.art.isEmpty(); }

    /** The page of the photo's file, with who took it; "" while there is no photo. */
    String creditPage(Animal a) {
        try {
            return server(WIKIPEDIA) + "/wiki/File:" + Uri.encode(new String(
                    Files.readAllBytes(new File(dir, a.id + ".txt").toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return "";
        }
    }

    Bitmap getForList(Animal a, int px) {
        if (!hasArt(a)) return get(a, px);
        return decoded.computeIfAbsent(a.art, k -> {
            try (InputStream in = context.getAssets().open(a.art)) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        });
    }

    /** The photo scaled down to no less than width px wide, or null while there is none. */
    Bitmap get(Animal a, int width) {
        if (!has(a)) return null;
        String path = new File(dir, a.id).getPath();
        return decoded.computeIfAbsent(path + "@" + width, k -> {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            o.inJustDecodeBounds = false;
            o.inSampleSize = 1;
            while (o.outWidth / (o.inSampleSize * 2) >= width) o.inSampleSize *= 2;
            return BitmapFactory.decodeFile(path, o);
        });
    }

    /** These go first, in this order. */
    void want(List<Animal> animals) {
        synchronized (queue) {
            List<Animal> front = new ArrayList<>(animals);
            Collections.reverse(front);
            for (Animal a : front) {
                queue.remove(a);
                queue.addFirst(a);
            }
            queue.notify();
        }
    }

    void first(Animal a) { want(Collections.singletonList(a)); }

    void fetchAll(List<Animal> animals) {
        synchronized (queue) {
            for (Animal a : animals) if (!has(a) && !queue.contains(a)) queue.add(a);
            queue.notify();
        }
    }

    /** The photos that failed are tried again. */
    void retry() {
        List<Animal> again = new ArrayList<>(failed);
        failed.clear();
        fetchAll(again);
    }

    void close() {
        closed = true;
        worker.interrupt();
        main.removeCallbacksAndMessages(null);
    }

    private void work() {
        while (!closed) {
            Animal a;
            synchronized (queue) {
                try {
                    while (queue.isEmpty()) queue.wait();
                } catch (InterruptedException e) {
                    return;
                }
                a = queue.removeFirst();
            }
            if (has(a) || failed.contains(a)) continue;
            try {
                fetch(a);
                main.post(() -> { if (!closed) changed.run(); });
            } catch (IOException | JSONException e) {
                failed.add(a);
            }
        }
    }

    private void fetch(Animal a) throws IOException, JSONException {
        JSONObject pages = new JSONObject(new String(load(server(WIKIPEDIA)
                + "/w/api.php?action=query&format=json&prop=pageimages&piprop=thumbnail%7Cname"
                + "&pithumbsize=960&titles=" + Uri.encode(a.photo)), StandardCharsets.UTF_8))
                .getJSONObject("query").getJSONObject("pages");
        JSONObject page = pages.getJSONObject(pages.keys().next());
        byte[] photo = load(page.getJSONObject("thumbnail").getString("source"));
        save(page.getString("pageimage").getBytes(StandardCharsets.UTF_8), new File(dir, a.id + ".txt"));
        save(photo, new File(dir, a.id));
        saved.add(a.id);
    }

    static byte[] load(String address) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /** Writes data to file whole, or leaves no file. */
    static void save(byte[] data, File file) throws IOException {
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(data);
        }
        if (!part.renameTo(file)) throw new IOException("cannot save " + file);
    }
}
