/*
 * Drives MainActivity under Robolectric as a user would, tapping texts and reading the strings
 * App.shown lists for the screen. Small helpers find the title, the search field, the page root,
 * the first scroll view and items of the ⋮ menu. Each test starts from App.open(). It then checks
 * what appears after taps, back presses, a configuration change and menu choices, plus the toasts
 * shown and the values stored in the "animals" shared preferences.
 */
package app.animals;

import static app.animals.App.find;
import static app.animals.App.open;
import static app.animals.App.shown;
import static app.animals.App.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static List<String> screen(Activity a) { return shown(App.screen(a)); }

    /**
     * Index 1 of the shown list serves as the page title: after Däggdjur then Skogen it reads
     * "Däggdjur › Skogen".
     */
    static String title(Activity a) { return screen(a).get(1); }

    /**
     * Returns the first EditText among App.texts of the screen, or null; on a page without one,
     * search(a).setText throws a NullPointerException.
     */
    static EditText search(Activity a) {
        for (TextView t : App.texts(App.screen(a))) if (t instanceof EditText) return (EditText) t;
        return null;
    }

    static View content(Activity a) {
        // The android.R.id.content frame holds the view given to setContentView, so child 0 is the
        // page root; the rotation test compares it by identity.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Searches depth-first, testing the view itself before its children in order, so the first
     * ScrollView placed wins; a view that is not a ViewGroup fails the loop condition at once.
     */
    static ScrollView list(View v) {
        if (v instanceof ScrollView) return (ScrollView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (list(((ViewGroup) v).getChildAt(i)) != null)
                return list(((ViewGroup) v).getChildAt(i));
        return null;
    }

    static void menu(Activity a, String item) {
        // Items are looked up in the latest dialog's decor view, so the ⋮ tap must show the menu
        // as a Dialog.
        tap(a, "⋮");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
    }

    @Test public void startListsGroupsWithCounts() {
        MainActivity a = open();
        List<String> s = screen(a);
        assertEquals("Animals", s.get(0));
        assertTrue(s.toString(), s.containsAll(List.of("Däggdjur", "28  🎵", "Fåglar", "8  🎵")));
        tap(a, "Fåglar");
        assertTrue(screen(a).contains("Berguv"));
    }

    @Test public void backGoesUpOneLevelAtATime() {
        MainActivity a = open();
        tap(a, "Däggdjur");
        assertTrue(screen(a).containsAll(List.of("Alla", "Skogen", "Is och hav")));
        // Scrolling to 300 first lets the next check prove that opening a sub-group resets the
        // list to the top.
        list(content(a)).scrollTo(0, 300);
        tap(a, "Skogen");
        assertEquals("Däggdjur › Skogen", title(a));
        assertEquals(0, list(content(a)).getScrollY());
        assertTrue(screen(a).contains("Rödräv"));
        assertFalse(screen(a).contains("Katt"));
        tap(a, "Rödräv");
        tap(a, "←");
        assertEquals("Däggdjur › Skogen", title(a));
        list(content(a)).scrollTo(0, 300);
        // The system back key goes up one level, from Skogen to the Däggdjur list, and the scroll
        // is 0 again.
        a.onBackPressed();
        assertTrue(screen(a).contains("Skogen"));
        assertEquals(0, list(content(a)).getScrollY());
        tap(a, "←");
        assertTrue(screen(a).contains("Fåglar"));
        // At the top level, a back press with text in the field only empties it; the start page
        // stays.
        search(a).setText("Varg");
        a.onBackPressed();
        assertEquals("", search(a).getText().toString());
        assertTrue(screen(a).contains("Fåglar"));
    }

    @Test public void searchFindsNamesInEveryLanguage() {
        MainActivity a = open();
        search(a).setText("lion");
        assertTrue(screen(a).contains("Lejon"));
        search(a).setText("xyzzy");
        assertTrue(screen(a).contains("No animal with that name."));
    }

    @Test public void previousAndNextWrapAtTheEnds() {
        MainActivity a = open();
        tap(a, "Fåglar");
        tap(a, "Berguv");
        // Berguv's ‹ wraps round to Rödhake and › wraps back, so these are the two ends of the
        // bird list.
        find(App.screen(a), "‹").performClick();
        assertEquals("Rödhake", title(a));
        find(App.screen(a), "›").performClick();
        assertEquals("Berguv", title(a));
    }

    @Test public void languageButtonCyclesAndRebuilds() {
        MainActivity a = open();
        // The button shows the current language code; taps cycle SV → EN → RU → SV, e.g. Däggdjur,
        // Mammals, Млекопитающие.
        tap(a, "SV");
        assertTrue(screen(a).containsAll(List.of("EN", "Mammals")));
        tap(a, "EN");
        assertTrue(screen(a).containsAll(List.of("RU", "Млекопитающие")));
        tap(a, "RU");
        assertTrue(screen(a).containsAll(List.of("SV", "Däggdjur")));
    }

    @Test public void rotationRebuildsThePageAndKeepsTheSearch() {
        ActivityController<MainActivity> c = App.start();
        MainActivity a = c.get();
        search(a).setText("Lej");
        View before = content(a);
        // A 470 × 320 dp landscape configuration goes through the controller; the root must be a
        // new view, yet "Lej" stays with the cursor at 3, its end.
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        land.screenWidthDp = 470;
        land.screenHeightDp = 320;
        c.configurationChange(land);
        assertNotSame(before, content(a));
        EditText s = search(a);
        assertEquals("Lej", s.getText().toString());
        assertEquals(3, s.getSelectionStart());
    }

    @Test public void creditLinkWithoutBrowserSaysSo() {
        MainActivity a = open();
        // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing handles the intent, so the link must catch it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(a, "Däggdjur");
        tap(a, "Skogen");
        tap(a, "Varg");
        tap(a, "Sound: Wikimedia Commons");
        assertEquals("No browser found.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void menuItemsStoreTheirOppositeAndCountPhotos() {
        MainActivity a = open();
        // Each label shows the current value and a tap stores the opposite: auto goes yes → no →
        // yes and ends true, and slow becomes true.
        menu(a, "Read when an animal opens: yes");
        menu(a, "Voice speed: normal");
        menu(a, "Read when an animal opens: no");
        android.content.SharedPreferences p = a.getSharedPreferences("animals", Context.MODE_PRIVATE);
        assertTrue(p.getBoolean("auto", false));
        assertTrue(p.getBoolean("slow", false));
        menu(a, "Fetch all photos now");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fetching "));
    }

    @Test public void tabletChipScalesTheText() {
        MainActivity a = open();
        float phone = find(App.screen(a), "Animals").getTextSize();
        menu(a, "Tablet");
        assertEquals("tablet", a.getSharedPreferences("animals", 0).getString("screen", ""));
        assertEquals(1.25f, Ui.scale, 0);
        // The Animals title grows by the same factor within 0.01, e.g. 20 px becomes 25 px.
        assertEquals(phone * 1.25f, find(App.screen(a), "Animals").getTextSize(), 0.01);
    }
}
