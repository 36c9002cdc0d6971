/*
 * Asks the update server for the newest version of the app: a text whose first line is the
 * version and whose second is the link to get it (relative to the server). The last answer is kept
 * in the "animals" preferences, under update_latest ("" when the check failed) and update_link.
 */
package app.animals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class UpdateCheck {

    /** The update server has no public address, so only the server setting gives it one. */
    private static final String SERVER = "";

    private UpdateCheck() { }

    /** Checks in the background and tells once about each newer version. */
    static void auto(Activity a) {
        check(a, () -> {
            SharedPreferences p = prefs(a);
            String latest = p.getString("update_latest", "");
            if (newer(a, latest) && !latest.equals(p.getString("update_told", ""))) {
                p.edit().putString("update_told", latest).apply();
                status(a, latest);
            }
        });
    }

    static String versionLine(Context c) {
        SharedPreferences p = prefs(c);
        String latest = p.getString("update_latest", null);
        return installed(c) + (latest == null ? " · not checked yet"
                : latest.isEmpty() ? " · could not check"
                : newer(c, latest) ? " · " + latest + " is out" : " · up to date");
    }

    static void status(Activity a) { check(a, () -> status(a, prefs(a).getString("update_latest", ""))); }

    private static void status(Activity a, String latest) {
        if (a.isFinishing() || a.isDestroyed()) return;
        AlertDialog.Builder d = new AlertDialog.Builder(a, android.R.style.Theme_Material_Dialog_Alert)
                .setNegativeButton("Close", null);
        if (latest.isEmpty()) d.setTitle("Could not check for updates")
                .setMessage("It needs the internet. Try again later.");
        else if (!newer(a, latest)) d.setTitle("Up to date")
                .setMessage("Version " + installed(a) + " is the newest.");
        else {
            String link = prefs(a).getString("update_link", "");
            d.setTitle("Version " + latest + " is out")
                    .setMessage("You have " + installed(a) + ". Get the new version here:\n" + link)
                    .setPositiveButton("Get it", (dialog, w) -> {
                        try {
                            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        } catch (RuntimeException e) {
                            Toast.makeText(a, "No browser found.", Toast.LENGTH_LONG).show();
                        }
                    });
        }
        d.show();
    }

    /** Asks the server in the background, keeps its answer, then runs done on the main thread. */
    private static void check(Activity a, Runnable done) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String latest = "", link = "";
            try {
                String address = Pictures.server(SERVER) + "/app/latest.txt";
                String[] lines = new String(Pictures.load(address), StandardCharsets.UTF_8)
                        .trim().split("\\s*\n\\s*");
                link = lines.length > 1 ? new URL(new URL(address), lines[1]).toString() : "";
                latest = lines[0];
            } catch (IOException e) {
                // latest stays "": could not check
            }
            prefs(a).edit().putString("update_latest", latest).putString("update_link", link).apply();
            main.post(done);
        }).start();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("animals", Context.MODE_PRIVATE);
    }

    private static String installed(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /** Is version newer than the installed one, compared number by number? */
    private static boolean newer(Context c, String version) {
        String[] v = version.split("\\."), have = installed(c).split("\\.");
        for (int i = 0; i < Math.max(v.length, have.length); i++) {
            int diff = number(v, i) - number(have, i);
            if (diff != 0) return diff > 0;
        }
        return false;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
