/*
 * The About dialog: the app's emoji and name, its version and its tagline.
 */
package app.animals;

import android.app.Activity;
import android.app.AlertDialog;

final class About {

    private About() { }

    static void show(Activity a, String emoji, String name, String version, String tagline) {
        new AlertDialog.Builder(a, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(emoji + " " + name)
                .setMessage("Version " + version + "\n\n" + tagline)
                .setPositiveButton("OK", null)
                .show();
    }
}
