/*
 * Turns :name: shortcodes into emoji text and shows a searchable emoji sheet, both drawing on one
 * JSON dictionary read lazily from the app's assets. The dictionary holds "emojis" keyed by name,
 * "aliases" mapping other names to those keys, and "categories" listing emoji names per tab.
 * show() loads the dictionary through activity.work, builds the sheet, and rebuilds the grid
 * whenever the search text, category tab or tone changes; a tap closes the sheet and passes the
 * chosen text to the callback. The category and tone fields persist between openings of the sheet.
 */
package com.dornero.nyxchat;

import static com.dornero.nyxchat.ChatUi.FILL;
import static com.dornero.nyxchat.ChatUi.WHITE;
import static com.dornero.nyxchat.ChatUi.WRAP;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class EmojiPicker {

    private final MainActivity activity;
    /**
     * Group tab labels, paired by index with TITLES as accessibility descriptions; only as many
     * tabs are built as both this array and the dictionary's categories allow.
     */
    private static final String[] GROUPS = {"\ud83d\ude00", "\ud83d\udc3e", "\ud83c\udf54", "\u26bd", "\ud83d\ude97",
            "\ud83d\udca1", "\u2665\ufe0f", "\ud83c\udff3\ufe0f"};
    private static final String[] TITLES = {
            "Smileys & people", "Animals & nature", "Food & drink", "Activities",
            "Travel & places", "Objects", "Symbols", "Flags"};
    /**
     * Labels for the skin-tone row; the tapped index becomes tone, which selects that entry of an
     * emoji's "variants" array.
     */
    private static final String[] TONES = {"\ud83d\udd90\ufe0f", "\ud83d\udd90\ud83c\udffb", "\ud83d\udd90\ud83c\udffc",
            "\ud83d\udd90\ud83c\udffd", "\ud83d\udd90\ud83c\udffe", "\ud83d\udd90\ud83c\udfff"};
    /**
     * Index of the category shown while the search is empty; set by tapping a group tab.
     */
    int category;
    /**
     * Index into "variants"; an emoji with fewer variants falls back to its first one.
     */
    int tone;
    private JSONObject data;

    EmojiPicker(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Synchronized so concurrent first callers parse the asset once and then share the same
     * object.
     */
    private synchronized JSONObject dictionary() throws Exception {
        if (data == null) data = new JSONObject(Community.read(
                activity.getAssets().open("emoji.json"), 5 << 20));
        return data;
    }

    String convert(String text) throws Exception {
        // Text without a colon cannot hold a shortcode, so it returns without loading the
        // dictionary.
        if (text.indexOf(':') < 0) return text;
        JSONObject data = dictionary();
        JSONObject emojis = Community.map(data.opt("emojis"));
        JSONObject aliases = Community.map(data.opt("aliases"));
        // Names may hold letters, digits, underscore, plus and hyphen; for example ":Thumbs_up:"
        // gives the name "thumbs_up" after lowercasing.
        Matcher match = Pattern.compile(":([+\\w-]+):").matcher(text);
        StringBuffer out = new StringBuffer();
        while (match.find()) {
            String name = match.group(1).toLowerCase(Locale.ROOT);
            JSONObject emoji = emojis.optJSONObject(name);
            // A direct key wins; only a name missing from emojis is looked up through the alias
            // table.
            if (emoji == null) emoji = emojis.optJSONObject(aliases.optString(name));
            // quoteReplacement keeps a $ or backslash in the emoji text from being read as a group
            // reference; unknown codes are copied back unchanged, and an emoji without variants
            // also keeps its original code.
            match.appendReplacement(out, Matcher.quoteReplacement(emoji == null ? match.group()
                    : Community.list(emoji, "variants").optString(0, match.group())));
        }
        return match.appendTail(out).toString();
    }

    void show(String title, Consumer<String> callback) {
        activity.work(this::dictionary, data -> {
            activity.showSheet(title, null);
            EditText search = activity.field("Search emojis", true);
            activity.add(activity.sheet, search, FILL, WRAP);
            LinearLayout groups = activity.row();
            activity.add(activity.sheet, groups, FILL, 44);
            GridView grid = new GridView(activity);
            grid.setNumColumns(GridView.AUTO_FIT);
            grid.setColumnWidth(activity.dp(42));
            activity.add(activity.sheet, grid, FILL, 216);
            LinearLayout tones = activity.row();
            activity.add(activity.sheet, tones, FILL, 42);
            JSONObject emojis = Community.map(data.opt("emojis"));
            JSONArray categories = Community.list(data, "categories");
            ArrayList<JSONObject> visible = new ArrayList<>();
            Runnable refresh = () -> {
                visible.clear();
                // Colons, underscores and hyphens become spaces, so "thumbs_up" or ":thumbs-up:"
                // searches as the two words "thumbs" and "up".
                String query = search.getText().toString().toLowerCase(Locale.ROOT)
                        .trim().replaceAll("[:_-]", " ");
                for (int category = 0; category < categories.length(); category++) {
                    // A non-empty query searches every category; an empty one shows only the
                    // selected category.
                    if (!query.isEmpty() || category == this.category) {
                        JSONArray names = Community.list(categories.optJSONObject(category), "emojis");
                        for (int emojiIndex = 0; emojiIndex < names.length(); emojiIndex++) {
                            JSONObject emoji = emojis.optJSONObject(names.optString(emojiIndex));
                            if (emoji == null) continue;
                            // Matching runs against the whole emoji JSON text, so any field can
                            // match, and every query word must appear as a substring; an empty
                            // query splits into one empty word, which every haystack contains.
                            String haystack = emoji.toString().toLowerCase(Locale.ROOT).replace('_', ' ');
                            boolean match = true;
                            for (String word : query.split("\\s+")) {
                                if (!haystack.contains(word)) { match = false; break; }
                            }
                            if (match) visible.add(emoji);
                        }
                    }
                }
                // A fresh adapter on each refresh makes the grid redraw from the rebuilt visible
                // list.
                grid.setAdapter(new BaseAdapter() {
                    public int getCount() { return visible.size(); }
                    public Object getItem(int index) { return visible.get(index); }
                    public long getItemId(int index) { return index; }
                    public View getView(int index, View old, ViewGroup parent) {
                        // Recycled cells are reused; only new cells are created, at text size 24.
                        TextView view = old instanceof TextView ? (TextView) old
                                : activity.txt("", 24, WHITE, null);
                        JSONObject emoji = visible.get(index);
                        JSONArray variants = Community.list(emoji, "variants");
                        view.setText(variants.optString(tone, variants.optString(0)));
                        view.setGravity(Gravity.CENTER);
                        view.setHeight(activity.dp(41));
                        view.setContentDescription(Community.str(emoji, "name"));
                        return view;
                    }
                });
            };
            for (int group = 0; group < Math.min(categories.length(), GROUPS.length); group++) {
                // Copying the loop index gives each click lambda its own fixed value.
                int desired = group;
                TextView tab = activity.link(GROUPS[group], () -> {
                    category = desired;
                    // Clearing the search makes the grid show only the newly chosen category.
                    search.setText("");
                    refresh.run();
                });
                activity.pad(tab, 0, 0, 0, 0);
                tab.setTextSize(19);
                tab.setContentDescription(TITLES[group]);
                activity.grow(groups, tab);
            }
            for (int skin = 0; skin < TONES.length; skin++) {
                int desired = skin;
                TextView tab = activity.link(TONES[skin], () -> {
                    tone = desired;
                    refresh.run();
                });
                tab.setContentDescription(new String[]{"Default", "Light", "Medium-light",
                        "Medium", "Medium-dark", "Dark"}[skin] + " skin tone");
                activity.grow(tones, tab);
            }
            // The tone current at tap time picks the variant sent to the callback, matching what
            // the grid displayed.
            grid.setOnItemClickListener((adapter, view, index, id) -> {
                JSONArray variants = Community.list(visible.get(index), "variants");
                activity.closeSheet();
                callback.accept(variants.optString(tone, variants.optString(0)));
            });
            activity.changed(search, text -> refresh.run());
            // The first refresh fills the grid before any tab or text change.
            refresh.run();
        }, activity::error);
    }
}
