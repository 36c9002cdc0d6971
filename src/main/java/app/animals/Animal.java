/*
 * One animal of the catalogue as assets/animals.json gives it, and Book, the whole catalogue: its
 * groups with their sub-groups, every animal, and per language the words and the sentence
 * templates that the animal page shows and reads aloud.
 */
package app.animals;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Animal {

    final String id, emoji, group, sub;
    /** Title of the English Wikipedia article whose lead image is the photo. */
    final String photo;
    /** The bundled drawing's asset ("" when none) and the address of its page. */
    final String art, artPage;
    /** File names of the recordings on Wikimedia Commons; empty when there are none. */
    final List<String> audio;
    final boolean extinct;
    private final JSONObject names, rows, facts;

    Animal(JSONObject o) throws JSONException {
        id = o.getString("id");
        emoji = o.getString("emoji");
        group = o.getString("group");
        sub = o.optString("sub");
        photo = o.optString("photo");
        art = o.optString("art");
        artPage = o.optString("artPage");
        audio = strings(o.optJSONArray("audio"));
        extinct = o.optBoolean("extinct");
        names = o.getJSONObject("name");
        rows = o.has("rows") ? o.getJSONObject("rows") : new JSONObject();
        facts = o.has("facts") ? o.getJSONObject("facts") : new JSONObject();
    }

    String name(String lang) { return names.optString(lang); }

    /** The keys of this animal's rows, in the order of the data. */
    List<String> rows() {
        List<String> keys = new ArrayList<>();
        rows.keys().forEachRemaining(keys::add);
        return keys;
    }

    String get(String lang, String key) { return rows.optJSONObject(key).optString(lang); }

    List<String> facts(String lang) { return strings(facts.optJSONArray(lang)); }

    /** What 🔊 Read reads: the name, every row as its sentence, then the facts. */
    List<String> story(Book book, String lang) {
        List<String> all = new ArrayList<>();
        all.add(name(lang));
        for (String key : rows()) all.add(book.sentence(lang, key, get(lang, key), extinct));
        all.addAll(facts(lang));
        return all;
    }

    private static List<String> strings(JSONArray a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optString(i));
        return l;
    }

    public static class Book {

        final List<Animal> animals = new ArrayList<>();
        final List<Group> groups = new ArrayList<>();
        private final JSONObject words;

        private Book(JSONObject o) throws JSONException {
            words = o.getJSONObject("words");
            JSONArray g = o.getJSONArray("groups");
            for (int i = 0; i < g.length(); i++) groups.add(new Group(g.getJSONObject(i)));
            JSONArray a = o.getJSONArray("animals");
            for (int i = 0; i < a.length(); i++) animals.add(new Animal(a.getJSONObject(i)));
        }

        static Book load(Context context) throws IOException, JSONException {
            try (InputStream in = context.getAssets().open("animals.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return new Book(new JSONObject(out.toString("UTF-8")));
            }
        }

        /** The group with this id, or null for "" and an unknown id. */
        Group groupById(String id) {
            for (Group g : groups) if (g.id.equals(id)) return g;
            return null;
        }

        /**
         * The animals of a group and sub-group ("" for any) whose name in any language contains
         * the query, sorted by their names in lang.
         */
        List<Animal> filter(String groupId, String subId, String lang, String query) {
            String q = query.trim().toLowerCase(Locale.ROOT);
            List<Animal> found = new ArrayList<>();
            for (Animal a : animals)
                if ((groupId.isEmpty() || a.group.equals(groupId))
                        && (subId.isEmpty() || a.sub.equals(subId))
                        && (a.name("sv") + "\n" + a.name("en") + "\n" + a.name("ru"))
                                .toLowerCase(Locale.ROOT).contains(q))
                    found.add(a);
            Collator order = Collator.getInstance(new Locale(lang));
            found.sort((x, y) -> order.compare(x.name(lang), y.name(lang)));
            return found;
        }

        String word(String lang, String key) { return word(lang, key, false); }

        /** An extinct animal's wording where the language has one, else the plain word. */
        String word(String lang, String key, boolean extinct) {
            JSONObject w = words.optJSONObject(lang);
            return extinct && w.has(key + "_extinct") ? w.optString(key + "_extinct")
                    : w.optString(key, key);
        }

        /** The sentence read aloud for a row: the language's template with the value put in. */
        String sentence(String lang, String key, String value, boolean extinct) {
            return word(lang, "say_" + key, extinct).replace("%s", value);
        }

        public static class Group {
            final String id, emoji;
            final List<Sub> subs = new ArrayList<>();
            private final JSONObject names;

            Group(JSONObject o) throws JSONException {
                id = o.getString("id");
                emoji = o.getString("emoji");
                names = o.getJSONObject("name");
                JSONArray s = o.optJSONArray("subs");
                for (int i = 0; s != null && i < s.length(); i++) subs.add(new Sub(s.getJSONObject(i)));
            }

            String name(String lang) { return names.optString(lang); }
        }

        public static class Sub {
            final String id;
            private final JSONObject names;

            Sub(JSONObject o) throws JSONException {
                id = o.getString("id");
                names = o.getJSONObject("name");
            }

            String name(String lang) { return names.optString(lang); }
        }
    }
}
