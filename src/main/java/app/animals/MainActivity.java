/*
 * Builds the whole animal catalogue screen in code and rebuilds it from scratch through build()
 * whenever the navigation state changes: the chosen group and sub-group, the search query, or the
 * opened animal. build() chooses between the list page (buildList and fillGrid) and the animal
 * page (buildAnimal), depending on whether open is null. Every picture box registers its ImageView
 * in boxes; fillPictures puts in whatever Pictures already has, and wantVisible, posted after
 * scrolling or new pictures, asks Pictures for the boxes on screen in reading order. Speaker reads
 * text and Sounds plays recordings. Choices persist in the "animals" preferences under lang, slow,
 * auto and screen.
 */
package app.animals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class MainActivity extends Activity {

    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    private SharedPreferences prefs;
    /**
     * Loaded once in onCreate; the source of the groups, animals, labels and sentences used on
     * every page.
     */
    Animal.Book book;
    private Pictures pictures;
    private Speaker speaker;
    private Sounds sounds;
    private TextView soundNote;
    /**
     * The animal whose page is shown; null means the list page, and build(), fillPictures and
     * wantVisible all branch on it.
     */
    Animal open;
    private String group = null;       // current group or null
    /**
     * Besides a sub-group id, "*" stands for the whole group with no sub-group filter; with a
     * group set, null means its chooser page.
     */
    private String sub = null;         // current sub-group or null
    /**
     * Any non-blank query switches the list to search results, whatever group is chosen.
     */
    private String query = "";
    /**
     * Both are null while the animal page is shown, which makes fillGrid and wantVisible return
     * early.
     */
    private ScrollView list;
    private LinearLayout grid;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("animals", MODE_PRIVATE);
        try {
            // Without the animal data nothing can be shown, so a load failure ends the activity
            // with an exception instead of carrying on empty.
            book = Animal.Book.load(this);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("animals.json", e);
        }
        // fillPictures is handed to Pictures as its callback, so the current boxes are refilled
        // from there.
        pictures = new Pictures(this, this::fillPictures);
        pictures.know(book.animals);
        speaker = new Speaker(this, this::noVoice);
        // The status text can arrive while no animal page exists, and soundNote is only created by
        // buildAnimal, hence the null check.
        sounds = new Sounds(this, text -> {
            if (soundNote != null) soundNote.setText(text);
        });
        // 0.7 is the slow speed and 0.9 the normal one; the menu's speed toggle sets the same two
        // values.
        speaker.rate = prefs.getBoolean("slow", false) ? 0.7f : 0.9f;
        build();
    }

    @Override protected void onStart() {
        super.onStart();
        UpdateCheck.auto(this);
        // Retry first, then fill the boxes with whatever pictures are already available.
        pictures.retry();
        fillPictures();
    }

    @Override protected void onStop() {
        super.onStop();
        // Speech and recordings stop when the screen is no longer visible.
        speaker.stop();
        sounds.stop();
    }

    @Override protected void onDestroy() {
        // Pending askVisible posts are dropped before Pictures is closed, so no queued wantVisible
        // asks a closed Pictures for more.
        later.removeCallbacksAndMessages(null);
        speaker.close();
        sounds.stop();
        pictures.close();
        super.onDestroy();
    }

    /** Rotation or multiwindow: rebuild everything for the new window size. */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        build();
    }

    /**
     * Defaults to "sv"; the language button cycles sv → en → ru → sv.
     */
    String lang() { return prefs.getString("lang", "sv"); }

    /**
     * Screen mode from the settings; in auto mode a smallest width of 600dp
     * or more counts as a tablet.
     */
    private boolean tablet() {
        String mode = prefs.getString("screen", "auto");
        if (mode.equals("phone")) return false;
        if (mode.equals("tablet")) return true;
        // For example, a device whose smallest width is 411dp counts as a phone, and one of 800dp
        // counts as a tablet.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private void build() {
        // Ui.scale multiplies text sizes such as the back arrow's 26, making everything 25 % bigger
        // in tablet mode.
        Ui.scale = tablet() ? 1.25f : 1.0f;
        // The scroll position is saved before the old list is dropped, so buildList can restore it
        // on the new one.
        if (list != null) listScroll = list.getScrollY();
        list = null; grid = null;
        credit = null;
        // The map still holds ImageViews from the layout being replaced; clearing it stops
        // fillPictures and wantVisible from touching them.
        boxes.clear();

        LinearLayout root = column();
        root.setBackgroundColor(Ui.BG);
        // keyboard appears: the screen shrinks, the search stays visible
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, in) -> {
            Insets s = in.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            int ime = in.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            // The bottom padding takes the larger of the navigation bar and the keyboard, e.g. a
            // 48 px bar and an 800 px keyboard give 800 px.
            view.setPadding(s.left, s.top, s.right, Math.max(s.bottom, ime));
            return in;
        });

        if (open == null) buildList(root);
        else buildAnimal(root);

        setContentView(root);
        // The new boxes start empty, so pictures already available are put in straight away.
        fillPictures();
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private LinearLayout row() {
        LinearLayout l = new LinearLayout(this);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    private TextView languageButton() {
        TextView b = Ui.button(this, lang().toUpperCase(Locale.ROOT), Ui.BTN, Ui.TEXT,
                v -> {
                    // Cycles sv → en → ru → sv; any other stored value goes to sv.
                    prefs.edit().putString("lang",
                            lang().equals("sv") ? "en" : lang().equals("en") ? "ru" : "sv").apply();
                    // The running speech was in the old language, so it is stopped before the page
                    // is rebuilt with the new one.
                    speaker.stop();
                    sounds.stop();
                    build();
                });
        b.setContentDescription("Language");
        return b;
    }

    // ── the list of groups ────────────────────────────────────────────────────

    private boolean searching() { return !query.trim().isEmpty(); }

    /**
     * A group with sub-groups and more than 24 animals opens a chooser page of
     * its sub-groups instead of showing all of its animals at once.
     */
    private boolean wantsChooser(Animal.Book.Group g) {
        // The count uses "sv" and an empty query so it covers the whole group whatever the
        // language or search; e.g. 30 animals with sub-groups gives a chooser, and 20 opens the
        // list straight away.
        return g != null && !g.subs.isEmpty()
                && book.filter(g.id, "", "sv", "").size() > 24;
    }

    /** Are animals shown, or the choice between groups? */
    private boolean showsAnimals() {
        // A search overrides the group pages; otherwise animals show only once a sub-group or "*"
        // is chosen.
        return searching() || (group != null && sub != null);
    }

    private List<Animal> shown() {
        String g = group == null ? "" : group;
        // Both null and "*" mean no sub-group filter, passed on as an empty string.
        String s = sub != null && !sub.equals("*") ? sub : "";
        return book.filter(g, s, lang(), query);
    }

    /** Back one step: from a sub-group to its chooser page, otherwise to the start. */
    private void goUp() {
        query = "";
        list = null; listScroll = 0;
        // From a sub-group of a group that has a chooser, this goes back to that chooser; from
        // anywhere else it goes to the start.
        if (sub == null || !wantsChooser(book.groupById(group))) {
            group = null; sub = null;
        } else sub = null;           // to the group page, keep the group
        build();
    }

    private String pageTitle() {
        if (group == null) return getString(R.string.app_name);
        Animal.Book.Group g = book.groupById(group);
        // An unknown group id is shown as it stands.
        if (g == null) return group;
        String t = g.name(lang());
        if (sub != null && !sub.equals("*"))
            for (Animal.Book.Sub s : g.subs)
                if (s.id.equals(sub)) t += " › " + s.name(lang());
        return t;
    }

    private void buildList(LinearLayout root) {
        int pad = Ui.dp(this, 8);

        // ── top bar: back, title, language, menu
        LinearLayout bar = row();
        bar.setPadding(pad, pad, pad, 0);
        // The back arrow appears only inside a group; the start page gets a wider left padding in
        // its place.
        if (group != null) {
            TextView back = Ui.button(this, "←", Ui.BG, Ui.TEXT, v -> goUp());
            back.setContentDescription("Back");
            back.setTextSize(Ui.scale * 26f);
            bar.addView(back);
        } else bar.setPadding(Ui.dp(this, 14), pad, pad, 0);

        TextView title = Ui.text(this, pageTitle(), group == null ? 22 : 20,
                group == null ? Ui.TEXT : Ui.ACCENT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 with zero width lets the title take the space left over and be cut with an
        // ellipsis.
        bar.addView(title, Ui.lpMargin(this, 0, WRAP, 1, group == null ? 0 : 6, 0, 6, 0));

        bar.addView(languageButton());
        // The menu button is only offered on the start page.
        if (group == null) {
            TextView menu = Ui.button(this, "⋮", Ui.BG, Ui.TEXT, v -> menu());
            menu.setContentDescription("Menu");
            bar.addView(menu);
        }
        root.addView(bar);

        // ── search
        FixedCursorEditText edit = new FixedCursorEditText(this);
        Animal.Book.Group gc = book.groupById(group == null ? "" : group);
        // When groupById finds no group for the id, the hint counts all animals.
        edit.setHint(gc == null
                ? "Search all " + book.animals.size() + " animals (SV, EN, RU)"
                : "Search here (SV, EN, RU)");
        edit.setHintTextColor(Ui.DIM);
        edit.setTextColor(Ui.TEXT);
        edit.setTextSize(Ui.scale * 16);
        edit.setSingleLine(true);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edit.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        edit.setBackground(Ui.round(Ui.BTN, 12, this));
        // The text is set before the watcher is added, so restoring the query does not refill the
        // grid a second time.
        edit.setText(query);
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable e) {
                // Only the grid is refilled, not the whole screen, because build() would replace
                // this field while the user is typing in it.
                query = e.toString();
                listScroll = 0;
                fillGrid();
            }
        });
        root.addView(edit, Ui.lpMargin(this, MATCH, WRAP, 0, 10, 6, 10, 4));

        // ── the list; scrolling asks for the visible pictures once it settles
        list = new ScrollView(this);
        grid = column();
        grid.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), Ui.dp(this, 12));
        list.addView(grid);
        list.setOnScrollChangeListener((v, a, b, c, d) -> {
            // Each scroll event cancels the pending request and posts it again, so wantVisible
            // runs once, 250 ms after scrolling stops.
            later.removeCallbacks(askVisible);
            later.postDelayed(askVisible, 250);
        });
        // Height 0 with weight 1 gives the list all the height left under the bar and the search
        // field.
        root.addView(list, new LinearLayout.LayoutParams(MATCH, 0, 1));
        fillGrid();
        final ScrollView sv = list;
        final int to = listScroll;
        // The scroll is restored in a post, after layout, since scrolling an unmeasured view does
        // not move it; the values are copied because the fields can change before the post runs.
        sv.post(() -> sv.scrollTo(0, to));
    }

    /**
     * Wrap views into rows. Every row gets its own LinearLayout, and the last
     * row is filled up with empty views so all cells keep the same width.
     */
    private void rows(List<View> tiles, int columns, boolean stretch) {
        LinearLayout current = null;
        for (int i = 0; i < tiles.size(); i++) {
            // A new row starts every `columns` tiles, e.g. with 3 columns at tiles 0, 3, 6.
            if (i % columns == 0) {
                current = row();
                grid.addView(current, new LinearLayout.LayoutParams(MATCH, WRAP));
            }
            current.addView(tiles.get(i),
                    Ui.lpMargin(this, 0, stretch ? MATCH : WRAP, 1, 4, 4, 4, 4));
        }
        // Pads the last row: 5 tiles in 3 columns leave 5 % 3 = 2, so one empty view is added; a
        // full last row gives 0 and no padding, and no tiles leave current null.
        for (int i = tiles.size() % columns; current != null && i != 0 && i < columns; i++)
            current.addView(new View(this),
                    Ui.lpMargin(this, 0, stretch ? MATCH : 1, 1, 4, 0, 4, 0));
    }

    private void fillGrid() {
        // On the animal page there is no grid to fill.
        if (grid == null) return;
        grid.removeAllViews();
        // The cards made below register fresh boxes, so the old entries go first.
        boxes.clear();

        boolean tablet = tablet();
        int width = getResources().getConfiguration().screenWidthDp;

        List<View> tiles = new ArrayList<>();
        if (showsAnimals()) {
            List<Animal> found = shown();
            for (Animal a : found) tiles.add(card(a));
            // Columns for animal cards: a 360dp phone gives 360 / 125 = 2, a 411dp one gives 3, an
            // 800dp tablet gives 800 / 190 = 4; never fewer than 2.
            rows(tiles, Math.max(2, width / (tablet ? 190 : 125)), false);
            // rows() adds nothing for an empty list, so the message stands alone in the grid.
            if (found.isEmpty()) {
                TextView none = Ui.text(this, "No animal with that name.", 16, Ui.DIM, false);
                none.setPadding(Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12), 0);
                grid.addView(none);
            }
        } else if (group == null) {
            for (Animal.Book.Group g : book.groups)
                tiles.add(tile(g.emoji, g.name(lang()),
                        book.filter(g.id, "", "sv", ""), v -> {
                    group = g.id;
                    // A tapped group opens its chooser only when wantsChooser says so; otherwise
                    // it goes straight to all of its animals.
                    sub = wantsChooser(g) ? null : "*";
                    query = "";
                    list = null; listScroll = 0;
                    build();
                }));
            // Tile columns: 360 / 165 = 2 on a phone, 1280 / 260 = 4 on a wide tablet.
            rows(tiles, Math.max(2, width / (tablet ? 260 : 165)), true);
        } else {
            Animal.Book.Group g = book.groupById(group);
            // "All", then the sub-groups, each with its count
            tiles.add(tile(g.emoji, lang().equals("sv") ? "Alla"
                    : lang().equals("ru") ? "Все" : "All",
                    book.filter(g.id, "", "sv", ""), v -> {
                sub = "*";
                list = null; listScroll = 0;
                build();
            }));
            for (Animal.Book.Sub s : g.subs) {
                List<Animal> inside = book.filter(g.id, s.id, "sv", "");
                // Sub-groups with no animals get no tile.
                if (inside.isEmpty()) continue;
                tiles.add(tile("", s.name(lang()), inside, v -> {
                    sub = s.id;
                    list = null; listScroll = 0;
                    build();
                }));
            }
            rows(tiles, Math.max(2, width / (tablet ? 260 : 165)), true);
        }
        // The new cards need their pictures, and the call also schedules a request for the visible
        // ones.
        fillPictures();
    }

    /** A group tile or a sub-group tile: emoji, name, count, and music if any. */
    private View tile(String emojiText, String name, List<Animal> inside,
                      View.OnClickListener onClick) {
        int n = inside.size();
        boolean music = false;
        // The note is shown when at least one animal in the tile has a recording.
        for (Animal a : inside) if (!a.audio.isEmpty()) music = true;

        LinearLayout tile = column();
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 12));
        Ui.pressable(tile, Ui.CARD, 14, this);
        if (!emojiText.isEmpty()) {
            TextView e = Ui.text(this, emojiText, 38, Ui.TEXT, false);
            e.setGravity(Gravity.CENTER);
            tile.addView(e);
        }
        TextView t = Ui.text(this, name, 17, Ui.TEXT, true);
        t.setGravity(Gravity.CENTER);
        // Two lines minimum keep tiles with one-line names as tall as those with two lines.
        t.setMinLines(2);
        tile.addView(t);
        TextView count = Ui.text(this, n + (music ? "  🎵" : ""), 13, Ui.DIM, false);
        count.setGravity(Gravity.CENTER);
        tile.addView(count);
        tile.setOnClickListener(onClick);
        return tile;
    }

    /**
     * Scroll position of the list, reset to 0 when navigating or searching and restored by
     * buildList.
     */
    private int listScroll;
    /**
     * Runs the delayed visibility check on the main thread.
     */
    private final Handler later = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks can cancel a request that is still waiting.
     */
    private final Runnable askVisible = this::wantVisible;
    /**
     * Maps each ImageView of the current layout to its animal; filled by pictureBox and cleared
     * whenever the layout or grid is rebuilt.
     */
    private final Map<ImageView, Animal> boxes = new HashMap<>();

    /**
     * Ask for the pictures of the boxes that are visible on screen, top-left
     * first, so pictures fill in reading order.
     */
    private void wantVisible() {
        // Only the list page asks for visible pictures, and never after the activity is destroyed.
        if (open != null || list == null || isDestroyed()) return;
        List<Animal> seen = new ArrayList<>();
        Rect rect = new Rect();
        List<Map.Entry<ImageView, Animal>> visible = new ArrayList<>();
        for (Map.Entry<ImageView, Animal> e : boxes.entrySet())
            if (e.getKey().getGlobalVisibleRect(rect)) visible.add(e);
        Collections.sort(visible, (a, b) -> {
            int[] pa = new int[2], pb = new int[2];
            a.getKey().getLocationOnScreen(pa);
            b.getKey().getLocationOnScreen(pb);
            // Sorts by top edge, then by left edge, so a row is asked for left to right before the
            // next row.
            return pa[1] != pb[1] ? Integer.compare(pa[1], pb[1])
                    : Integer.compare(pa[0], pb[0]);
        });
        for (Map.Entry<ImageView, Animal> e : visible) seen.add(e.getValue());
        // The animals go to Pictures in that reading order.
        pictures.want(seen);
    }

    /**
     * A frame with the emoji as text fallback behind the picture, so the box is
     * never empty before a picture is there.
     */
    private FrameLayout pictureBox(Animal a, float emojiSize, ImageView.ScaleType type) {
        FrameLayout box = new FrameLayout(this);
        box.setBackground(Ui.round(Ui.BTN, 12, this));
        // Clips the picture to the rounded background.
        box.setClipToOutline(true);
        TextView fallback = Ui.text(this, a.emoji, emojiSize, Ui.TEXT, false);
        fallback.setGravity(Gravity.CENTER);
        // The fallback must be child 0, since fillPictures hides the child at index 0 once a
        // picture arrives.
        box.addView(fallback, new FrameLayout.LayoutParams(MATCH, MATCH));
        ImageView pic = new ImageView(this);
        pic.setScaleType(type);
        pic.setContentDescription(a.name(lang()));
        box.addView(pic, new FrameLayout.LayoutParams(MATCH, MATCH));
        // Registering the ImageView lets fillPictures and wantVisible find it.
        boxes.put(pic, a);
        return box;
    }

    private View card(Animal a) {
        LinearLayout c = column();
        c.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 6));
        Ui.pressable(c, Ui.CARD, 14, this);
        FrameLayout pic = pictureBox(a, 46, ImageView.ScaleType.CENTER_CROP);
        // a note in the corner marks an animal that has a sound
        if (!a.audio.isEmpty()) {
            TextView note = Ui.text(this, "🎵", 14, Ui.TEXT, false);
            // A translucent black round behind the note keeps it readable on any photo.
            note.setBackground(Ui.round(0xAA000000, 10, this));
            note.setPadding(Ui.dp(this, 4), Ui.dp(this, 1),
                    Ui.dp(this, 4), Ui.dp(this, 1));
            FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(WRAP, WRAP,
                    Gravity.END | Gravity.TOP);
            at.setMargins(0, Ui.dp(this, 3), Ui.dp(this, 3), 0);
            pic.addView(note, at);
        }
        c.addView(pic, new LinearLayout.LayoutParams(MATCH, Ui.dp(this, 100)));
        TextView name = Ui.text(this, a.name(lang()), 15, Ui.TEXT, true);
        name.setGravity(Gravity.CENTER);
        // Exactly two lines keep every card in a row the same height.
        name.setLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(name);
        c.setOnClickListener(v -> openAnimal(a));
        return c;
    }

    // ── one animal ────────────────────────────────────────────────────────────

    void openAnimal(Animal a) {
        // The list scroll is saved here, so closing the animal returns to the same place.
        if (list != null) listScroll = list.getScrollY();
        list = null;
        open = a;
        pictures.first(a);
        speaker.stop();
        sounds.stop();
        build();
        // Reading on open is on unless the setting is turned off.
        if (prefs.getBoolean("auto", true)) readAloud();
    }

    private void step(int direction) {
        List<Animal> animals = shown();
        // indexOf gives -1 when the open animal is not among those shown, and stepping then goes
        // to the first one.
        int at = animals.indexOf(open);
        if (animals.isEmpty()) return;
        openAnimal(animals.get(at < 0 ? 0
                : Math.floorMod(at + direction, animals.size())));
    }

    private void hear() {
        // The recording replaces any speech, and the old status line is cleared first.
        speaker.stop();
        soundNote.setText("");
        sounds.play(open);
    }

    private void readAloud() {
        sounds.stop();
        // Any recording stops first; the story is a list of sentences read with the locale word of
        // the current language.
        speaker.say(open.story(book, lang()), book.word(lang(), "locale"));
    }

    /** Tap a row -> that single line is read aloud. */
    private void sayOne(String sentence) {
        speaker.say(Collections.singletonList(sentence), book.word(lang(), "locale"));
    }

    /**
     * The photo credit line on the animal page, whose text fillPictures sets once it knows whether
     * a photo is there.
     */
    private TextView credit;

    private void buildAnimal(LinearLayout root) {
        Animal a = open;
        String l = lang();
        Configuration cfg = getResources().getConfiguration();
        // a wide window puts the photo and the text side by side
        boolean wide = cfg.screenWidthDp > cfg.screenHeightDp;

        // top bar
        LinearLayout bar = row();
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
        TextView back = Ui.button(this, "←", Ui.BG, Ui.TEXT, v -> closeAnimal());
        back.setContentDescription("All animals");
        back.setTextSize(Ui.scale * 26f);
        bar.addView(back);
        TextView title = Ui.text(this, a.name(l), 24, Ui.ACCENT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(title, Ui.lpMargin(this, 0, WRAP, 1, 8, 0, 8, 0));
        bar.addView(languageButton());
        root.addView(bar);

        // photo + facts, side by side on a wide screen
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // the photo, with the credit lines below it, aligned to the right
        LinearLayout photo = column();
        photo.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        FrameLayout pic = pictureBox(a, 90, ImageView.ScaleType.FIT_CENTER);
        // The photo takes 34 % of the screen height upright, or 55 % when wide; e.g. 800dp upright
        // gives 272dp.
        int share = cfg.screenHeightDp * (wide ? 55 : 34) / 100;
        photo.addView(pic, new LinearLayout.LayoutParams(MATCH, Ui.dpFixed(this, share)));
        credit = Ui.text(this, "", 12, Ui.DIM, false);
        credit.setGravity(Gravity.END);
        credit.setPadding(0, Ui.dp(this, 2), Ui.dp(this, 4), Ui.dp(this, 2));
        credit.setOnClickListener(v -> show(pictures.creditPage(a)));
        photo.addView(credit, new LinearLayout.LayoutParams(MATCH, WRAP));
        // a drawing used in the list links to who drew it
        if (pictures.hasArt(a)) {
            TextView draw = Ui.text(this, "Drawing in the list: who drew it?", 12, Ui.DIM, false);
            draw.setGravity(Gravity.END);
            draw.setPadding(0, 0, Ui.dp(this, 4), Ui.dp(this, 2));
            draw.setOnClickListener(v -> show(a.artPage));
            photo.addView(draw, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        // Created on every animal page for the Sounds callback, and added below the credit lines.
        soundNote = Ui.text(this, "", 12, Ui.DIM, false);
        soundNote.setGravity(Gravity.END);
        soundNote.setPadding(0, 0, Ui.dp(this, 4), Ui.dp(this, 2));
        if (!a.audio.isEmpty()) {
            TextView heard = Ui.text(this, "Sound: Wikimedia Commons · who recorded it?",
                    12, Ui.DIM, false);
            heard.setGravity(Gravity.END);
            heard.setPadding(0, 0, Ui.dp(this, 4), Ui.dp(this, 2));
            heard.setOnClickListener(v -> show(Sounds.creditPage(a)));
            photo.addView(heard, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        photo.addView(soundNote, new LinearLayout.LayoutParams(MATCH, WRAP));
        // In a wide window the photo and the facts each get weight 1, so they split the width
        // equally.
        body.addView(photo, wide
                ? new LinearLayout.LayoutParams(0, WRAP, 1)
                : new LinearLayout.LayoutParams(MATCH, WRAP));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = column();
        content.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 10));

        for (String key : a.rows()) {
            // label | value; tapping the row reads it aloud as a sentence
            LinearLayout line = row();
            line.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            Ui.pressable(line, Ui.CARD, 10, this);
            // The extinct flag goes to book.word, so the label wording can depend on it.
            TextView label = Ui.text(this, book.word(l, "label_" + key, a.extinct), 14, Ui.DIM, false);
            line.addView(label, Ui.lp(0, WRAP, 2));
            TextView value = Ui.text(this, a.get(l, key), 18, Ui.TEXT, true);
            line.addView(value, Ui.lp(0, WRAP, 3));
            // Tapping reads the row as one sentence that the book builds from the key and the
            // value.
            line.setOnClickListener(v -> sayOne(book.sentence(l, key, a.get(l, key), a.extinct)));
            content.addView(line, Ui.lpMargin(this, MATCH, WRAP, 0, 0, 0, 0, 6));
        }
        TextView more = Ui.text(this, book.word(l, "label_facts"), 16, Ui.ACCENT, true);
        more.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 6));
        content.addView(more);
        for (String fact : a.facts(l)) {
            TextView t = Ui.text(this, fact, 17, Ui.TEXT, false);
            t.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            Ui.pressable(t, Ui.CARD, 10, this);
            t.setOnClickListener(v -> sayOne(fact));
            content.addView(t, Ui.lpMargin(this, MATCH, WRAP, 0, 0, 0, 0, 6));
        }
        scroll.addView(content);
        body.addView(scroll, wide
                ? new LinearLayout.LayoutParams(0, MATCH, 1)
                : new LinearLayout.LayoutParams(MATCH, 0, 1));
        // The body takes all the height between the top bar and the buttons.
        root.addView(body, new LinearLayout.LayoutParams(MATCH, 0, 1));

        // read aloud / stop / previous / next
        LinearLayout buttons = row();
        buttons.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 8));
        TextView prev = Ui.button(this, "‹", Ui.CARD, Ui.TEXT, v -> step(-1));
        prev.setContentDescription("Previous animal");
        buttons.addView(prev, Ui.lpMargin(this, 0, WRAP, 1, 0, 0, 4, 0));
        // Read and Stop have weight 2, twice as wide as the arrows.
        buttons.addView(Ui.button(this, "🔊 Read", Ui.ACCENT, 0xFF000000,
                        v -> readAloud()),
                Ui.lpMargin(this, 0, WRAP, 2, 4, 0, 4, 0));
        // The sound button exists only for animals with a recording.
        if (!a.audio.isEmpty())
            buttons.addView(Ui.button(this, "🎵", Ui.CARD, Ui.TEXT, v -> hear()),
                    Ui.lpMargin(this, 0, WRAP, 1, 4, 0, 4, 0));
        buttons.addView(Ui.button(this, "■ Stop", Ui.CARD, Ui.TEXT, v -> {
                    speaker.stop(); sounds.stop();
                }),
                Ui.lpMargin(this, 0, WRAP, 2, 4, 0, 4, 0));
        TextView next = Ui.button(this, "›", Ui.CARD, Ui.TEXT, v -> step(1));
        next.setContentDescription("Next animal");
        buttons.addView(next, Ui.lpMargin(this, 0, WRAP, 1, 4, 0, 0, 0));
        root.addView(buttons);
    }

    private void fillPictures() {
        // Pictures can call back after the activity is gone.
        if (isDestroyed()) return;
        int width = getResources().getDisplayMetrics().widthPixels;
        for (Map.Entry<ImageView, Animal> e : boxes.entrySet()) {
            Animal an = e.getValue();
            // a big picture for the animal page, a small one for the list
            Bitmap got = open == null
                    ? pictures.getForList(an, Ui.dp(this, 120))
                    : pictures.get(an, Math.min(960, width));
            // No picture yet leaves the emoji fallback showing.
            if (got == null) continue;
            e.getKey().setImageBitmap(got);
            // the fallback text gives way to the picture
            if (e.getKey().getParent() instanceof FrameLayout) {
                FrameLayout holder = (FrameLayout) e.getKey().getParent();
                // Child 0 is the emoji fallback that pictureBox added first.
                holder.getChildAt(0).setVisibility(View.GONE);
                // drawings get a light background in the list
                if (open == null && pictures.hasArt(an))
                    holder.setBackground(Ui.round(0xFFEEF1F5, 12, this));
            }
            // a drawing stands complete; a photo takes the square
            if (open == null)
                e.getKey().setScaleType(pictures.hasArt(an)
                        ? ImageView.ScaleType.FIT_CENTER
                        : ImageView.ScaleType.CENTER_CROP);
        }
        // The credit line tells whether the photo is there or still has to be fetched.
        if (open != null && credit != null)
            credit.setText(pictures.has(open)
                    ? "Photo: Wikipedia · who took it?"
                    : "The photo comes from Wikipedia - it needs the internet the first time");
        // pictures arrive -> ask again for the visible ones
        if (open == null) {
            // Pictures that arrive in a burst lead to one visibility request, 200 ms after the
            // last of them.
            later.removeCallbacks(askVisible);
            later.postDelayed(askVisible, 200);
        }
    }

    private void closeAnimal() {
        open = null;
        speaker.stop();
        sounds.stop();
        // Rebuilding the list page restores the scroll saved when the animal was opened.
        build();
    }

    @Override public void onBackPressed() {
        // Steps back one level at a time: animal page, then group pages, then a search, and only
        // then the default back behaviour.
        if (open != null) closeAnimal();
        else if (group != null) goUp();        // sub -> group -> start, one step at a time
        else if (searching()) { query = ""; build(); }
        else super.onBackPressed();
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private void show(String url) {
        // An empty address means there is no page to open.
        if (url.isEmpty()) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException e) { toast("No browser found."); }
    }

    /** The speech settings screen does not exist everywhere - and when missing, say so plainly. */
    private void noVoice() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("No voice for this language")
                .setMessage("The phone has no voice for this language yet. Open the speech "
                        + "settings, then install the voice (Swedish, English or Russian) for "
                        + "the speech engine.")
                .setPositiveButton("Speech settings", (d, w) -> {
                    try {
                        // Opens the system speech settings; where that screen is missing, the
                        // toast explains how to find it.
                        startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                    } catch (RuntimeException e) {
                        toast("Open the phone settings and search for: speech.");
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    private void menu() {
        LinearLayout form = column();
        int pad = Ui.dp(this, 16);
        form.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setView(scroll)
                .setNegativeButton("Close", null)
                .create();

        // Both values are read when the menu opens, and each item stores the opposite of that
        // value.
        boolean auto = prefs.getBoolean("auto", true);
        boolean slow = prefs.getBoolean("slow", false);
        item(form, dialog, "Read when an animal opens: " + (auto ? "yes" : "no"),
                () -> prefs.edit().putBoolean("auto", !auto).apply());
        item(form, dialog, "Voice speed: " + (slow ? "slow" : "normal"), () -> {
            prefs.edit().putBoolean("slow", !slow).apply();
            // The new speed takes effect on the speaker at once, with the same values as in
            // onCreate.
            speaker.rate = slow ? 0.9f : 0.7f;
        });
        item(form, dialog, "Fetch all photos now", this::fetchAll);
        form.addView(Ui.text(this, "Screen", 13, Ui.DIM, false));
        LinearLayout row = row();
        for (String[] choice : new String[][]{
                {"auto", "Auto"}, {"phone", "Phone"}, {"tablet", "Tablet"}}) {
            row.addView(Ui.chip(this, choice[1],
                            prefs.getString("screen", "auto").equals(choice[0]), v -> {
                        prefs.edit().putString("screen", choice[0]).apply();
                        dialog.dismiss();
                        build();
                    }),
                    Ui.lpMargin(this, WRAP, WRAP, 0, 0, 6, 8, 6));
        }
        form.addView(row);
        item(form, dialog, "Updates of this app · " + UpdateCheck.versionLine(this),
                () -> UpdateCheck.status(this));
        item(form, dialog, "Terms of use", () -> License.show(this));
        item(form, dialog, "About", () -> About.show(this, "🐾", getString(R.string.app_name),
                "1.7.1", getString(R.string.about_tagline)));
        dialog.show();
    }

    private void item(LinearLayout into, AlertDialog dialog, String label, Runnable run) {
        into.addView(Ui.button(this, label, Ui.BTN, Ui.TEXT, v -> {
                    // The menu closes before the action runs, so a dialog opened by the action is
                    // not stacked on top of the menu.
                    dialog.dismiss();
                    run.run();
                }),
                Ui.lpMargin(this, MATCH, WRAP, 0, 0, 8, 0, 0));
    }

    // Fetch every missing picture.
    // Shows what is happening, because it takes a while.
    private void fetchAll() {
        // Earlier failures are retried before the missing photos are counted.
        pictures.retry();
        int missing = 0;
        for (Animal a : book.animals) if (!pictures.has(a)) missing++;
        if (missing > 0) pictures.fetchAll(book.animals);
        toast(missing == 0 ? "All photos are already in the app."
                : "Fetching " + missing + " photos… (about "
                        + Math.max(1, missing * 3 / 2 / 60) + " minutes)");
    }
}
