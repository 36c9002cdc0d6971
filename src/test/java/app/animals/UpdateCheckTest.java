/*
 * Checks UpdateCheck's result dialog and version line against a reachable server with a newer
 * latest.txt, the default server and a dead port. It also checks that the menu opens the terms and
 * about dialogs.
 */
package app.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Remembers the current latest dialog and waits for a different one, so status must show a new
     * AlertDialog on every call.
     */
    static String checked(MainActivity a) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        UpdateCheck.status(a);
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test public void newerVersionIsShownAndRemembered() throws Exception {
        MainActivity a = App.open();
        Path dir = Files.createTempDirectory("stubs");
        // The first line of latest.txt is the version and the second the download path; App.stub
        // serves this directory as the server.
        Files.writeString(dir.resolve("latest.txt"), "9.0\n/app/animals.apk\n");
        System.setProperty("animals.server", App.stub(dir.toString()));
        assertEquals("Version 9.0 is out", checked(a));
        // versionLine must keep the newer version found by the check.
        assertTrue(UpdateCheck.versionLine(a), UpdateCheck.versionLine(a).contains("9.0 is out"));
    }

    @Test public void sameVersionIsUpToDate() {
        assertEquals("Up to date", checked(App.open()));
    }

    @Test public void serverDownCouldNotCheck() {
        MainActivity a = App.open();
        // The connection is refused, so both the dialog title and the version line report that the
        // check failed.
        System.setProperty("animals.server", "http://127.0.0.1:1");
        assertEquals("Could not check for updates", checked(a));
        assertTrue(UpdateCheck.versionLine(a).endsWith("could not check"));
    }

    @Test public void menuOpensTermsAndAbout() {
        MainActivity a = App.open();
        MainActivityTest.menu(a, "Terms of use");
        assertEquals("Terms of use", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        MainActivityTest.menu(a, "About");
        // The About text must contain the version 1.7.1.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.7.1"));
    }
}
