/*
 * The terms of use, shown from the menu.
 */
package app.animals;

import android.app.Activity;
import android.app.AlertDialog;

final class License {

    private License() { }

    static void show(Activity a) {
        new AlertDialog.Builder(a, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Terms of use")
                .setMessage("This app is free to use. It collects nothing about you or your "
                        + "child and shows no ads.\n\n"
                        + "The photos come from Wikipedia and the recordings from Wikimedia "
                        + "Commons. They belong to their authors and are used under the "
                        + "authors' licences; each animal page credits them: tap the credit "
                        + "line to see who took the photo or made the recording, and under which "
                        + "licence.\n\n"
                        + "The app is given as it is, without warranty of any kind.")
                .setPositiveButton("OK", null)
                .show();
    }
}
