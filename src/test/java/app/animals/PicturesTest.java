/*
 * Checks that Pictures fetches each wanted animal's photo from the server named by the
 * animals.server property, both from the screen and when driven directly. A failed fetch is not
 * repeated until retry(), and fetches run in the order given. The box helper finds an image view
 * by its content description.
 */
package app.animals;

import static app.animals.App.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    /**
     * FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches descriptions containing the name, ignoring case;
     * with no match, get(0) throws.
     */
    static ImageView box(MainActivity a, String name) {
        ArrayList<View> found = new ArrayList<>();
        App.screen(a).findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (ImageView) found.get(0);
    }

    @Test public void openingAnAnimalFetchesItsPhotoAndCredit() {
        MainActivity a = App.open();
        tap(a, "Fåglar");
        tap(a, "Kungsörn");
        App.waitFor(() -> App.find(App.screen(a), "Photo: Wikipedia · who took it?") != null);
        assertNotNull(box(a, "Kungsörn").getDrawable());
    }

    @Test public void cardShowsTheDrawingWithoutServer() {
        MainActivity a = App.open();
        // Port 1 on this machine has no listener, so no fetch can succeed, yet the Dront card
        // still has a drawable.
        System.setProperty("animals.server", "http://127.0.0.1:1");
        tap(a, "Fåglar");
        assertNotNull(box(a, "Dront").getDrawable());
    }

    @Test public void failuresWaitForRetry() throws Exception {
        MainActivity a = App.open();
        Animal.Book book = Animal.Book.load(a);
        Animal fox = book.filter("", "", "en", "Red fox").get(0), cat = book.filter("", "", "en", "Cat").get(0);
        Animal ghost = new Animal(new JSONObject(
                "{id: ghost, emoji: '?', group: none, photo: 'No such animal', name: {}}"));
        Pictures p = new Pictures(a, () -> { });
        System.setProperty("animals.server", "http://127.0.0.1:1");
        p.want(List.of(fox));
        // The sleep lets the first attempt for the fox fail before a working server starts;
        // otherwise that attempt could still be running and succeed.
        Thread.sleep(1000);
        App.server();
        p.want(List.of(fox, ghost, cat));
        App.waitFor(() -> p.has(cat));
        // The cat was never tried, so it loads. The fox failed earlier and the ghost's photo title
        // gives no picture, so both stay missing until retry().
        assertFalse(p.has(fox) || p.has(ghost));
        p.retry();
        App.waitFor(() -> p.has(fox));
        p.close();
    }

    @Test public void wantFetchesInTheOrderGiven() throws Exception {
        MainActivity a = App.open();
        Animal.Book book = Animal.Book.load(a);
        List<Animal> order = book.filter("mammals", "cold", "sv", "").subList(0, 4);
        Pictures p = new Pictures(a, () -> { });
        p.want(order);
        App.waitFor(() -> p.has(order.get(3)));
        FileTime last = FileTime.fromMillis(0);
        for (Animal x : order) {
            FileTime t = Files.getLastModifiedTime(new File(a.getFilesDir(), "photos/" + x.id).toPath());
            // Each photo file must be strictly newer than the one before, starting from epoch 0,
            // so the write times follow the list order.
            assertTrue(x.id, t.compareTo(last) > 0);
            last = t;
        }
        p.close();
    }
}
