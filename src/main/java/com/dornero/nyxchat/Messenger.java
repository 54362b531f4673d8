/*
 * Runs a direct-message screen: it holds the inbox list, the open conversation's messages, drafts
 * and read receipts, and rebuilds Android views from that state. enter() resets everything through
 * leave(), records the signed-in member's id, builds the screen with layout() and starts a poll.
 * arm() keeps one refresh() pending on activity.main; refresh() reloads the inbox and, when a
 * channel is open, prunes stale messages and merges new ones into records before re-rendering. The
 * generation counter rises whenever the visible context changes, and async callbacks check the
 * value they captured through valid() so late responses are dropped. Both render paths compare a
 * signature string with the last one drawn to skip identical rebuilds.
 */
package com.dornero.nyxchat;

import static com.dornero.nyxchat.ChatUi.BLACK;
import static com.dornero.nyxchat.ChatUi.FILL;
import static com.dornero.nyxchat.ChatUi.QUIET;
import static com.dornero.nyxchat.ChatUi.RED;
import static com.dornero.nyxchat.ChatUi.WHITE;
import static com.dornero.nyxchat.ChatUi.WRAP;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Messenger {
    final MainActivity activity;
    final Community api;
    final MediaCards cards;
    final EmojiPicker emoji;

    /**
     * Messages keyed by numeric id in ascending order, so render() draws oldest to newest,
     * firstKey() is the oldest for paging back and descendingKeySet() yields the newest first.
     */
    final TreeMap<Long, JSONObject> records = new TreeMap<>();
    /**
     * Ids the server last reported in read_receipts; absorb() replaces the whole set on every
     * response rather than adding to it.
     */
    final Set<Long> receipts = new HashSet<>();
    /**
     * Unsent composer text keyed by channel public_id; an empty draft removes its key and leave()
     * clears them all.
     */
    final Map<String, String> drafts = new HashMap<>();
    /**
     * Public ids of sensitive messages the user chose to show; back() keeps them, leave() clears
     * them.
     */
    final Set<String> revealed = new HashSet<>();
    JSONArray dms = new JSONArray();
    JSONArray blocks = new JSONArray();

    /**
     * An empty value means no session: arm() then schedules nothing and valid() rejects every
     * callback.
     */
    String activeMember = "";
    String filter = "";
    /**
     * Last signature drawn by render(); layout() resets it to "" so freshly built views are always
     * filled.
     */
    String rendered = "";
    /**
     * Last filter-plus-inbox signature drawn by renderList(), reset by layout() for the same
     * reason.
     */
    String renderedList = "";
    JSONObject channel;
    boolean loading = false;
    boolean sending = false;
    /**
     * Whether the "Load earlier messages" link is shown; set when a page came back at least as
     * long as a full page.
     */
    boolean more;
    /**
     * Guards previous() so only one page of older messages is requested at a time.
     */
    boolean requestOpen = false;
    /**
     * Newest id the server has listed; polls continue after it, not after a message just sent.
     */
    long cursor;

    /**
     * Raised by leave(), back() and open(); each async call captures it so a response for an
     * earlier conversation or session is ignored.
     */
    int generation;
    /**
     * Raised on each keystroke in the compose search so only the latest query's timer and response
     * can update the results.
     */
    int searchGeneration;

    LinearLayout list;
    LinearLayout detail;
    LinearLayout recipients;
    LinearLayout messages;
    LinearLayout mentions;
    ScrollView history;
    EditText input;
    EditText search;
    ImageView send;

    /**
     * One shared Runnable so removeCallbacks(poll) cancels exactly the poll that arm() posted.
     */
    final Runnable poll = this::refresh;

    Messenger(MainActivity activity) {
        this.activity = activity;
        api = activity.api;
        cards = new MediaCards(activity);
        emoji = new EmojiPicker(activity);
    }

    /**
     * Stops polling and pauses the media cards; stop() also stops them.
     */
    void pause() { activity.main.removeCallbacks(poll); cards.pause(); }
    void stop() { pause(); cards.stop(); }

    /**
     * Returns to the signed-out state: disables the conversation back handler, stops the poll and
     * drops all cached inbox and message data.
     */
    void leave() {
        activity.conversationBack.setEnabled(false);
        pause();
        // Makes every in-flight response from the previous session fail valid().
        generation++;
        activeMember = "";
        channel = null;
        drafts.clear();
        revealed.clear();
        dms = new JSONArray();
        blocks = new JSONArray();
        records.clear();
        filter = "";
        cards.clear();
    }

    /**
     * Starts a session from an inbox payload: clears old state, stores the member id that
     * refresh() later verifies, builds the screen, opens any pending target and schedules the
     * first poll.
     */
    void enter(JSONObject state) {
        leave();
        activeMember = Community.str(activity.member, "public_id");
        applyInbox(state);
        layout();
        openTarget();
        arm(6500);
    }

    void applyInbox(JSONObject state) {
        dms = Community.list(state, "dms");
        blocks = Community.list(state, "blocked");
    }

    String id() { return Community.str(channel, "public_id"); }

    /**
     * Linear scan of the inbox for an entry with this public_id; returns null when none matches,
     * and id must not be null.
     */
    JSONObject find(String id) {
        for (int index = 0; index < dms.length(); index++) {
            JSONObject candidate = dms.optJSONObject(index);
            if (id.equals(Community.str(candidate, "public_id"))) return candidate;
        }
        return null;
    }

    /**
     * Removes before posting so at most one poll is pending; when backgrounded or signed out
     * nothing is posted and polling stops until arm() is called again.
     */
    void arm(int delay) {
        activity.main.removeCallbacks(poll);
        if (activity.foreground && !activeMember.isEmpty()) {
            activity.main.postDelayed(poll, delay);
        }
    }

    /**
     * True only if no leave(), back() or open() ran since current was captured and a member is
     * still signed in.
     */
    boolean valid(int current) {
        return generation == current && !activeMember.isEmpty();
    }

    /**
     * One poll cycle: loads the inbox plus, for an open channel, messages newer than cursor, then
     * reconciles local records with the server's view.
     */
    void refresh() {
        // A busy or inactive poll is rescheduled instead of dropped, so the loop keeps running.
        if (loading || activeMember.isEmpty() || !activity.foreground) {
            arm(6500);
            return;
        }
        int current = generation;
        loading = true;
        String open = id();
        // Sends up to the 180 newest local ids as known so the server can say which still exist
        // and return their current reactions.
        List<Long> known = new ArrayList<>(records.descendingKeySet());
        if (known.size() > 180) known = known.subList(0, 180);
        // With nothing loaded the request starts from 0; otherwise it continues after the newest
        // id the server has listed.
        long lastId = records.isEmpty() ? 0 : cursor;
        String retained = TextUtils.join(",", known);
        // known is reassigned above, so this effectively final copy is what the callback uses to
        // walk the same ids that were sent.
        List<Long> observed = known;
        // result[0] is the inbox; result[1] is the message page, or null when no conversation is
        // open.
        activity.work(() -> new JSONObject[]{
                Community.map(api.get("community/nyx-chat/inbox")),
                open.isEmpty() ? null : Community.map(api.get("community/channels/" + open +
                        "/messages?after=" + lastId + "&known=" + retained))
        }, result -> {
            loading = false;
            if (!valid(current)) {
                arm(6500);
                return;
            }
            JSONObject account = Community.map(result[0].opt("member"));
            // If the server reports a different member than the one this session started with, the
            // session is cleared and the user is sent back to sign in.
            if (!activeMember.equals(Community.str(account, "public_id"))) {
                activity.clearSession();
                activity.login("Your account changed. Sign in again.");
                return;
            }
            applyInbox(result[0]);
            if (!open.isEmpty()) {
                // The open conversation no longer appears in the inbox, so the thread is closed.
                JSONObject live = find(open);
                if (live == null) {
                    back();
                } else {
                    channel = live;
                    if (result[1] != null) {
                        // Drop messages the server no longer knows and refresh reactions on the rest.
                        JSONObject remote = Community.map(result[1].opt("known"));
                        // For example, if ids 105, 104 and 103 were sent and known holds only
                        // "105" and "103", message 104 is removed and the other two get fresh
                        // reactions; ids not sent are untouched.
                        for (long messageId : observed) {
                            String key = Long.toString(messageId);
                            if (remote.has(key)) {
                                if (records.containsKey(messageId)) {
                                    try { records.get(messageId).put("reactions", remote.opt(key)); }
                                    catch (JSONException ignored) { }
                                }
                            } else {
                                records.remove(messageId);
                            }
                        }
                        // Merging comes after pruning, so newly arrived messages, which were not
                        // in observed, cannot be removed by the loop above.
                        absorb(result[1]);
                        render(false);
                    }
                }
            }
            if (recipients != null) renderList();
            openTarget();
            // A page of 120 or more messages suggests a backlog, so the next poll runs after 200
            // ms instead of 6500 ms until the pages get shorter.
            int interval = result[1] != null &&
                    Community.list(result[1], "messages").length() >= 120 ? 200 : 6500;
            arm(interval);
        }, error -> {
            loading = false;
            if (valid(current)) {
                // A 403 or 404 while a conversation is open means it is no longer reachable, so
                // the thread is closed.
                if (error instanceof Community.Failure failure && (failure.status == 403 || failure.status == 404) && channel != null) {
                    back();
                }
                // Host lookup failures are not shown, so being offline does not raise an error on
                // every poll; the poll is still rescheduled.
                if (!(error instanceof UnknownHostException)) activity.error(error);
            }
            arm(6500);
        });
    }

    /**
     * Opens the conversation named by activity.chatTarget, clearing it first so the target is
     * acted on at most once even if it is not in the inbox yet.
     */
    void openTarget() {
        String id = activity.chatTarget;
        activity.chatTarget = "";
        if (id.isEmpty()) return;
        JSONObject target = find(id);
        if (target != null) {
            activity.track("click", "button:8");
            existing(target);
        }
    }

    /**
     * Saves the composer text under the open channel; no-op when no composer or channel exists.
     */
    void rememberDraft() {
        if (input == null || id().isEmpty()) return;
        String draft = input.getText().toString();
        if (draft.isEmpty()) drafts.remove(id());
        else drafts.put(id(), draft);
    }

    /**
     * Closes the open conversation and returns whether one was open; the draft is saved first, and
     * the short arm(300) brings the inbox up to date soon after.
     */
    boolean back() {
        if (channel == null) return false;
        rememberDraft();
        channel = null;
        records.clear();
        receipts.clear();
        generation++;
        cards.clear();
        layout();
        arm(300);
        return true;
    }

    /**
     * Decides whether the list and the thread are shown side by side.
     */
    boolean wide() { return activity.screenWidth() > 720; }

    /**
     * Rebuilds the whole page from current state, so every view reference from the previous layout
     * is replaced or reset.
     */
    void layout() {
        activity.conversationBack.setEnabled(channel != null);
        // Nulling these stops renderList() and rememberDraft() from touching views that are no
        // longer on screen.
        recipients = null;
        input = null;
        rendered = "";
        renderedList = "";
        LinearLayout screen = activity.row();
        screen.setGravity(Gravity.TOP);
        screen.setBackgroundColor(BLACK);
        activity.clearPage(screen);

        // On a narrow screen only the list or only the thread is built; on a wide screen both are.
        if (channel == null || wide()) {
            list = activity.col();
            // The list takes a third of the width, clamped to 286..350: 900 gives 300, 1200 gives
            // 350 and 780 gives 286.
            int width = wide() ? Math.min(350, Math.max(286, activity.screenWidth() / 3)) : ViewGroup.LayoutParams.MATCH_PARENT;
            activity.add(screen, list, width, ViewGroup.LayoutParams.MATCH_PARENT);
            inbox();
        }
        if (channel == null && !wide()) return;
        detail = activity.col();
        // Weight 1 with zero width lets the detail pane take whatever width the list leaves.
        screen.addView(detail, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        if (channel != null) thread();
        else empty();
    }

    /**
     * Builds the inbox column: top bar, title with compose button, search field, scrolling
     * conversation rows and the member's handle at the bottom.
     */
    void inbox() {
        LinearLayout interfaceHeader = activity.row();
        activity.pad(interfaceHeader, 18, 0, 14, 0);
        activity.add(interfaceHeader, activity.logo(), 34, 34);
        activity.space(interfaceHeader, 9);
        activity.grow(interfaceHeader, activity.titleMark(28));
        activity.add(interfaceHeader, activity.icon(R.drawable.ui_settings,
                "Settings", WHITE, activity::settings), 44, 44);
        activity.add(list, interfaceHeader, FILL, 66);

        LinearLayout header = activity.row();
        activity.pad(header, 19, 7, 19, 7);
        TextView title = activity.txt("Messages", 16, WHITE, activity.mono);
        title.setLetterSpacing(.08f);
        activity.grow(header, title);
        ImageView compose = activity.icon(R.drawable.ui_edit, "New message", BLACK, this::compose);
        compose.setBackground(activity.bg(RED, 24));
        activity.add(header, compose, 42, 42);
        activity.add(list, header, FILL, 68);

        LinearLayout searchWrap = activity.row();
        activity.pad(searchWrap, 16, 0, 16, 12);
        LinearLayout searchLine = activity.row();
        searchLine.setBackground(activity.bg(0xFF131315, 12));
        activity.pad(searchLine, 12, 0, 8, 0);
        activity.add(searchLine, activity.pic(R.drawable.ui_search), 20, 20);
        search = activity.field("Search conversations", true);
        search.setBackgroundColor(Color.TRANSPARENT);
        // Restores the filter, so the search survives a rebuild by layout().
        search.setText(filter);
        activity.grow(searchLine, search);
        activity.add(searchWrap, searchLine, FILL, 44);
        activity.add(list, searchWrap, FILL, ViewGroup.LayoutParams.WRAP_CONTENT);

        ScrollView scroll = activity.scroll();
        recipients = activity.col();
        activity.pad(recipients, 8, 0, 8, 0);
        scroll.addView(recipients);
        activity.grow(list, scroll);
        TextView accountName = activity.txt("@" + Community.str(activity.member, "handle"), 11, QUIET, activity.mono);
        activity.pad(accountName, 20, 14, 20, 14);
        activity.add(list, accountName, FILL, WRAP);

        activity.changed(search, value -> {
            filter = value;
            renderList();
        });
        renderList();
    }

    /**
     * Redraws inbox rows for the current filter, skipping the rebuild when neither the filter nor
     * the inbox JSON changed since the last draw.
     */
    void renderList() {
        if (recipients == null) return;
        String signature = filter + "|" + dms.toString();
        if (signature.equals(renderedList)) return;
        renderedList = signature;
        recipients.removeAllViews();
        for (int index = 0; index < dms.length(); index++) {
            JSONObject entry = dms.optJSONObject(index);
            JSONObject peer = Community.map(entry.opt("peer"));
            // Case-insensitive substring match on handle and display name; an empty filter matches
            // every row.
            String query = filter.toLowerCase(Locale.ROOT);
            String searchable = (Community.str(peer, "handle") + " " + Community.str(peer, "display_name")).toLowerCase(Locale.ROOT);
            if (!searchable.contains(query)) continue;
            String preview = Community.str(entry, "preview");
            // Previews that PlayContent.restricted flags are masked before being shown.
            if (PlayContent.restricted(preview)) preview = "Sensitive content";
            if (entry.optBoolean("preview_mine") && !preview.isEmpty()) preview = "You: " + preview;
            activity.add(recipients, person(peer, preview,
                    when(Community.str(entry, "preview_at"), false),
                    entry.optInt("unread_count"), () -> existing(entry)), FILL, WRAP);
        }
        // With no rows the note differs: an empty filter means an empty inbox, otherwise nothing
        // matched.
        if (recipients.getChildCount() == 0) activity.note(recipients,
                filter.isEmpty() ? "Find a community handle to send your first message." : "No matching conversations.");
    }

    /**
     * Builds one person row used for inbox entries, contact search results and the thread header;
     * a null action leaves the row not clickable.
     */
    LinearLayout person(JSONObject peer, String line, String stamp, int unread, Runnable action) {
        LinearLayout profile = activity.row();
        activity.pad(profile, 10, 10, 10, 10);
        profile.setMinimumHeight(activity.dp(66));
        View avatar = cards.avatar(peer);
        activity.add(profile, avatar, 44, 44);
        activity.space(profile, 12);
        LinearLayout details = activity.col();
        LinearLayout identity = activity.row();
        TextView handle = activity.txt("@" + Community.str(peer, "handle"), 16, WHITE, Typeface.DEFAULT_BOLD);
        handle.setSingleLine(true);
        handle.setEllipsize(TextUtils.TruncateAt.END);
        activity.grow(identity, handle);
        // The AI badge shows for peers flagged ai_only or whose profile_kind is ai_sinner.
        if (peer.optBoolean("ai_only") || "ai_sinner".equals(Community.str(peer, "profile_kind"))) {
            activity.add(identity, badge(), 25, 18);
        }
        if (!stamp.isEmpty()) {
            activity.space(identity, 6);
            activity.add(identity, activity.txt(stamp, 11, QUIET, activity.mono), WRAP, WRAP);
        }
        activity.add(details, identity, FILL, WRAP);
        if (!line.isEmpty()) {
            activity.space(details, 4);
            // Only the exact line "Online" is drawn in green; all other lines use the quiet color.
            TextView preview = activity.txt(line, 14, line.equals("Online") ? 0xFF39FF14 : QUIET, null);
            preview.setSingleLine(true);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            activity.add(details, preview, FILL, WRAP);
        }
        activity.grow(profile, details);
        if (unread > 0) {
            TextView count = activity.txt(String.valueOf(unread), 11, BLACK, activity.mono);
            activity.pad(count, 7, 4, 7, 4);
            count.setBackground(activity.bg(RED, 20));
            activity.add(profile, count, WRAP, WRAP);
        }
        if (action != null) {
            // The click label combines handle and line, for example "@name, Online".
            String label = "@" + Community.str(peer, "handle") +
                    (line.isEmpty() ? "" : ", " + line);
            activity.click(profile, label, action);
        }
        return profile;
    }

    /**
     * Small outlined "AI" tag with an accessibility description, shared by person rows and message
     * bubbles.
     */
    TextView badge() {
        TextView badge = activity.txt("AI", 10, 0xFFFFFFFF, activity.mono);
        badge.setGravity(Gravity.CENTER);
        badge.setContentDescription("AI-generated");
        badge.setTypeface(activity.mono, Typeface.BOLD);
        GradientDrawable outline = activity.bg(BLACK, 0);
        outline.setStroke(activity.dp(1), RED);
        badge.setBackground(outline);
        return badge;
    }

    /**
     * Opens a sheet that searches contacts as the user types and opens or creates a DM with the
     * chosen one.
     */
    void compose() {
        activity.showSheet("New message", null);
        EditText query = activity.field("Find a community handle", true);
        activity.add(activity.sheet, query, FILL, WRAP);
        LinearLayout results = activity.col();
        activity.add(activity.sheet, results, FILL, WRAP);
        Dialog dialog = activity.dialog;
        Consumer<String> open = value -> {
            // Each change raises searchGeneration; after the 210 ms delay and again on response
            // the value must still match and the same dialog must be open, so only the query typed
            // last updates the results.
            int current = ++searchGeneration;
            activity.main.postDelayed(() -> {
                if (current != searchGeneration || activity.dialog != dialog) return;
                activity.work(() -> api.get("community/nyx-chat/contacts?q=" + Uri.encode(value)), found -> {
                    if (current != searchGeneration || activity.dialog != dialog) return;
                    results.removeAllViews();
                    // A response that is not an array is treated as an empty result list.
                    JSONArray contacts = found instanceof JSONArray rows ? rows : new JSONArray();
                    for (int index = 0; index < contacts.length(); index++) {
                        JSONObject person = contacts.optJSONObject(index);
                        activity.add(results, person(person, person.optBoolean("online") ? "Online" : "Offline", "", 0, () -> contact(person)), FILL, WRAP);
                    }
                    if (contacts.length() == 0) activity.note(results, "No matching handles.");
                }, activity::error);
            }, 210);
        };
        activity.changed(query, open);
        // Runs the empty query at once so the sheet shows results before any typing.
        open.accept("");
    }

    /**
     * Opens an inbox entry unless it is already the open conversation.
     */
    void existing(JSONObject entry) {
        if (id().equals(Community.str(entry, "public_id"))) return;
        open(entry, false);
    }

    void contact(JSONObject person) { open(person, true); }

    /**
     * With create the DM is posted and the returned channel used; otherwise the inbox entry itself
     * becomes the channel and its messages are fetched.
     */
    private void open(JSONObject subject, boolean create) {
        rememberDraft();
        // Raising generation here discards any earlier open() or poll that is still in flight.
        int current = ++generation;
        String id = Community.str(subject, "public_id");
        activity.work(() -> Community.map(create
                ? api.write("POST", "community/dms/" + id, Community.obj(), false)
                : api.get("community/channels/" + id + "/messages")), response -> {
            if (!valid(current)) return;
            activity.closeSheet();
            channel = create ? Community.map(response.opt("channel")) : subject;
            // Keeps the peer on a created channel so the thread header and mention suggestions can
            // read it.
            if (create && !channel.has("peer")) {
                try { channel.put("peer", subject); } catch (JSONException ignored) { }
            }
            records.clear();
            receipts.clear();
            // Reset before absorb() so cursor tracks only this conversation's ids.
            cursor = 0;
            absorb(response);
            // A full first page, 80 rows after create and 120 otherwise, is taken to mean older
            // messages may exist.
            more = records.size() >= (create ? 80 : 120);
            cards.clear();
            sending = false;
            layout();
            arm(800);
        }, error -> {
            if (valid(current)) activity.error(error);
        });
    }

    /**
     * Merges a page into records, replacing any message with the same id, and advances cursor to
     * the highest id seen; receipts are replaced by the page's list.
     */
    void absorb(JSONObject response) {
        JSONArray rows = Community.list(response, "messages");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject message = rows.optJSONObject(index);
            records.put(message.optLong("id"), message);
            cursor = Math.max(cursor, message.optLong("id"));
        }
        receipts.clear();
        JSONArray seen = Community.list(response, "read_receipts");
        for (int index = 0; index < seen.length(); index++) {
            receipts.add(seen.optJSONObject(index).optLong("message_id"));
        }
    }

    /**
     * Placeholder for the detail pane on a wide screen when no conversation is open.
     */
    void empty() {
        detail.setGravity(Gravity.CENTER);
        activity.add(detail, activity.logo(), 72, 72);
        activity.space(detail, 12);
        activity.add(detail, activity.txt("Open a conversation", 24, WHITE, activity.barlow), WRAP, WRAP);
        activity.add(detail, activity.link("New message", this::compose), WRAP, WRAP);
    }

    /**
     * Builds the open conversation: header with the peer, scrolling history, mention suggestions
     * and the composer, then draws the messages and scrolls to the end.
     */
    void thread() {
        JSONObject peer = Community.map(channel.opt("peer"));
        LinearLayout headerRow = activity.row();
        activity.pad(headerRow, 7, 0, 10, 0);
        if (!wide()) activity.add(headerRow, activity.icon(R.drawable.ui_back,
                "Back to messages", WHITE, this::back), 42, 44);
        activity.grow(headerRow, person(peer, peer.optBoolean("online") ? "Online" : "Offline", "", 0, null));
        activity.add(headerRow, activity.icon(R.drawable.ui_more,
                "Conversation options", WHITE, () -> peerOptions(peer)), 44, 44);
        activity.add(detail, headerRow, FILL, 70);

        history = activity.scroll();
        history.setFillViewport(true);
        messages = activity.col();
        messages.setGravity(Gravity.BOTTOM);
        activity.pad(messages, 12, 12, 12, 14);
        history.addView(messages);
        activity.grow(detail, history);
        mentions = activity.col();
        activity.add(detail, mentions, FILL, WRAP);
        LinearLayout composerRow = activity.row();
        activity.pad(composerRow, 8, 5, 8, 7);
        activity.add(composerRow, activity.icon(R.drawable.ui_emoji, "Choose emoji", WHITE,
                () -> emoji.show("Choose emoji", this::insert)), 44, 44);
        input = activity.field("Message", false);
        input.setMaxLines(6);
        // Caps the composer at 2000 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        // Restores this channel's saved draft and puts the caret at its end.
        input.setText(drafts.getOrDefault(id(), ""));
        input.setSelection(input.length());
        activity.grow(composerRow, input);
        activity.space(composerRow, 6);
        send = activity.icon(R.drawable.ui_send, "Send message", BLACK, this::send);
        send.setBackground(activity.bg(RED, 24));
        activity.add(composerRow, send, 44, 44);
        activity.add(detail, composerRow, FILL, WRAP);
        activity.changed(input, value -> {
            syncSend();
            suggest(value);
        });
        syncSend();
        render(true);
    }

    /**
     * Shows up to four handle suggestions while the text before the caret ends in an @ word.
     */
    void suggest(String value) {
        mentions.removeAllViews();
        int cursor = input.getSelectionStart();
        if (cursor < 0 || cursor > value.length()) return;
        // The @ must start the text or follow whitespace: for "hi @ab" with the caret at 6, the
        // query is "ab".
        Matcher start = Pattern.compile("(?:^|\\s)@([A-Za-z0-9_]*)$").matcher(value.substring(0, cursor));
        if (!start.find()) return;
        String query = start.group(1).toLowerCase(Locale.ROOT);
        // The peer's handle comes first, then inbox peers; the linked set drops duplicates but
        // keeps that order.
        Set<String> handles = new LinkedHashSet<>();
        handles.add(Community.str(Community.map(channel.opt("peer")), "handle"));
        for (int index = 0; index < dms.length(); index++) {
            handles.add(Community.str(Community.map(dms.optJSONObject(index).opt("peer")), "handle"));
        }
        for (String handle : handles) {
            if (!handle.toLowerCase(Locale.ROOT).startsWith(query) || mentions.getChildCount() >= 4) continue;
            activity.add(mentions, activity.link("@" + handle, () ->
                    input.getText().replace(start.start(1), cursor, handle + " ")), FILL, WRAP);
        }
    }

    /**
     * Replaces the current selection, or inserts at the caret, with the chosen emoji text.
     */
    void insert(String value) {
        if (input == null) return;
        // A missing selection reports -1, so both ends are clamped to stay in range.
        int start = Math.max(0, input.getSelectionStart());
        int end = Math.max(start, input.getSelectionEnd());
        input.getText().replace(start, end, value);
    }

    /**
     * Send is enabled only with non-blank text and no send in flight, and is dimmed to 0.47 alpha
     * otherwise.
     */
    void syncSend() {
        boolean enabled = !sending && input != null && !input.getText().toString().trim().isEmpty();
        send.setEnabled(enabled);
        send.setAlpha(enabled ? 1 : .47f);
    }

    /**
     * Posts the trimmed composer text to the open channel after emoji.convert.
     */
    void send() {
        String body = input.getText().toString().trim();
        if (body.isEmpty() || sending) return;
        int current = generation;
        String open = id();
        // The untrimmed text is kept so the composer is cleared only if the user has not edited it
        // while the send ran.
        String original = input.getText().toString();
        sending = true;
        syncSend();
        activity.work(() -> Community.map(api.write("POST", "community/channels/" + open +
                "/messages", Community.obj("body", emoji.convert(body)), false)), message -> {
            if (!valid(current)) return;
            sending = false;
            if (original.contentEquals(input.getText())) input.setText("");
            syncSend();
            // The sent message is shown at once; cursor is not moved, so the next poll still asks
            // for everything after the last listed id.
            records.put(message.optLong("id"), message);
            render(true);
            // A quick poll picks up the server's view soon after sending.
            arm(250);
        }, error -> {
            // On failure the composer text is kept and Send is re-enabled.
            if (valid(current)) {
                sending = false;
                syncSend();
                activity.error(error);
            }
        });
    }

    /**
     * Loads the page before the oldest loaded id and keeps the reader's place in the history.
     */
    void previous() {
        if (records.isEmpty() || requestOpen) return;
        int current = generation;
        int scrolled = history.getScrollY();
        int height = messages.getHeight();
        String path = "community/channels/" + id() + "/messages?before=" + records.firstKey();
        requestOpen = true;
        activity.work(() -> Community.map(api.get(path)), response -> {
            // Cleared before the validity check so a stale response still frees the guard.
            requestOpen = false;
            if (!valid(current)) return;
            absorb(response);
            more = Community.list(response, "messages").length() >= 120;
            render(false);
            // Scrolls by the height the older messages added: scrolled 40, height 1000 and a new
            // height of 1600 gives 640.
            history.post(() -> history.scrollTo(0, scrolled + messages.getHeight() - height));
        }, error -> {
            requestOpen = false;
            activity.error(error);
        });
    }

    /**
     * Redraws the message list; with follow it always redraws and scrolls to the end, otherwise it
     * skips an unchanged signature.
     */
    void render(boolean follow) {
        if (messages == null || channel == null) return;
        // The signature covers messages, the peer's read mark, receipts and the paging flag, so a
        // change in any of them forces a redraw.
        String signature = records.toString() + ":" + channel.optLong("peer_read_id") + receipts + more;
        if (!follow && signature.equals(rendered)) return;
        rendered = signature;
        // The view is kept pinned to the bottom only if the user was within 65 dp of it, so
        // reading older messages is not interrupted.
        boolean bottom = follow || messages.getHeight() - history.getScrollY() - history.getHeight() < activity.dp(65);
        messages.removeAllViews();
        if (more) activity.add(messages, activity.link("Load earlier messages", this::previous), FILL, WRAP);
        String day = "";
        for (JSONObject message : records.values()) {
            String current = when(Community.str(message, "created_at"), true);
            // A day divider is inserted whenever the formatted date differs from the previous
            // message's.
            if (!day.equals(current)) {
                TextView divider = activity.txt(current, 11, QUIET, activity.mono);
                divider.setGravity(Gravity.CENTER);
                activity.pad(divider, 0, 12, 0, 7);
                activity.add(messages, divider, FILL, WRAP);
                day = current;
            }
            boolean own = activeMember.equals(Community.str(Community.map(message.opt("author")), "public_id"));
            LinearLayout line = activity.col();
            line.setGravity(own ? Gravity.END : Gravity.START);
            activity.pad(line, own ? 24 : 0, 3, own ? 0 : 24, 3);
            // Restricted messages stay hidden unless revealed; only members with
            // can_reveal_sensitive get a reveal link, and all members can report.
            if (PlayContent.restricted(Community.str(message, "body")) &&
                    !revealed.contains(Community.str(message, "public_id"))) {
                activity.add(line, activity.member.optBoolean("can_reveal_sensitive")
                        ? activity.link("Sensitive content", () -> PlayContent.confirm(activity, () -> {
                    revealed.add(Community.str(message, "public_id"));
                    // Clearing rendered makes the following render(false) redraw even though
                    // nothing else changed.
                    rendered = "";
                    render(false);
                })) : activity.txt("Sensitive content", 13, QUIET, activity.mono), WRAP, WRAP);
                activity.add(line, activity.link("Report message",
                        () -> report("message_public_id", Community.str(message, "public_id"))), WRAP, WRAP);
                activity.add(messages, line, FILL, WRAP);
                continue;
            }
            LinearLayout bubble = activity.row();
            bubble.setGravity(Gravity.TOP);
            activity.pad(bubble, 13, 9, 13, 10);
            bubble.setBackground(activity.bg(own ? 0xFF31090B : 0xFF19191C, 15));
            if (message.optBoolean("ai")) {
                activity.add(bubble, badge(), 25, 18);
                activity.space(bubble, 5);
            }
            TextView text = cards.text(message);
            text.setOnLongClickListener(view -> {
                messageOptions(message);
                return true;
            });
            bubble.setOnClickListener(view -> messageOptions(message));
            activity.add(bubble, text, WRAP, WRAP);
            activity.add(line, bubble, WRAP, WRAP);
            cards.links(line, message);
            JSONArray reactions = Community.list(message, "reactions");
            if (reactions.length() > 0) {
                LinearLayout reactionRow = activity.row();
                for (int index = 0; index < reactions.length(); index++) {
                    JSONObject reaction = reactions.optJSONObject(index);
                    String value = Community.str(reaction, "value");
                    // The "shoot" reaction value is shown as a target emoji; other values are
                    // shown as they are.
                    String label = (value.equals("shoot") ? "🎯" : value) + " " + reaction.optInt("total");
                    activity.add(reactionRow, activity.link(label, () -> react(message, value)), WRAP, WRAP);
                }
                activity.add(line, reactionRow, WRAP, WRAP);
            }
            String stamp = when(Community.str(message, "created_at"), false);
            if (own) {
                // Precedence is Held for review, then Read, then Sent; with peer_read_id 50,
                // message 48 shows Read even without a receipt.
                String state = "quarantined".equals(Community.str(message, "moderation_state")) ? "Held for review" :
                        channel.optLong("peer_read_id") >= message.optLong("id") ||
                                receipts.contains(message.optLong("id")) ? "Read" : "Sent";
                stamp += "  " + state;
            }
            activity.add(line, activity.txt(stamp, 11, QUIET, activity.mono), WRAP, WRAP);
            activity.add(messages, line, FILL, WRAP);
        }
        if (records.isEmpty()) {
            JSONObject peer = Community.map(channel.opt("peer"));
            activity.note(messages, "Start your conversation with @" + Community.str(peer, "handle") + ".");
        }
        // Scrolling is posted so it runs after the new views are laid out.
        if (bottom) history.post(() -> { if (history != null) history.fullScroll(View.FOCUS_DOWN); });
    }

    /**
     * Formats an ISO instant in the device zone, as a full date when day is true or as HH:mm
     * otherwise; an empty value gives "" and an unparsable one is returned as is.
     */
    String when(String value, boolean day) {
        if (value.isEmpty()) return "";
        try {
            return Instant.parse(value).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern(day ? "EEE, MMM d, yyyy" : "HH:mm", Locale.getDefault()));
        } catch (Exception ignored) { return value; }
    }

    /**
     * Sheet of actions for one message: react, copy its body to the clipboard, or report it.
     */
    void messageOptions(JSONObject message) {
        activity.showSheet("Message", null);
        activity.sheetAction("Add a reaction", () -> emoji.show("React to message", value -> react(message, value)));
        activity.sheetAction("Copy text", () -> {
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Message", Community.str(message, "body")));
            activity.closeSheet();
        });
        activity.sheetAction("Report message", () -> report("message_public_id", Community.str(message, "public_id")));
    }

    /**
     * Toggles a reaction: if the member's own reaction with this value is present it is removed,
     * otherwise it is added.
     */
    void react(JSONObject message, String value) {
        JSONArray reactions = Community.list(message, "reactions");
        boolean active = false;
        for (int index = 0; index < reactions.length(); index++) {
            JSONObject reaction = reactions.optJSONObject(index);
            // If the value appears more than once, the last match decides.
            if (value.equals(Community.str(reaction, "value"))) active = reaction.optBoolean("mine");
        }
        JSONObject body = Community.obj("value", value, "active", !active);
        int current = generation;
        activity.work(() -> Community.map(api.write("PUT", "community/messages/" +
                Community.str(message, "public_id") + "/reactions", body, false)), response -> {
            if (!valid(current)) return;
            // Updates the same object held in records, so the following render shows the server's
            // reaction list.
            try { message.put("reactions", Community.list(response, "reactions")); }
            catch (JSONException ignored) { }
            activity.closeSheet();
            render(false);
        }, activity::error);
    }

    /**
     * Sheet for the peer; blocking needs a second confirmation sheet.
     */
    void peerOptions(JSONObject peer) {
        activity.showSheet("@" + Community.str(peer, "handle"), null);
        activity.sheetAction("Report member", () -> report("account_public_id", Community.str(peer, "public_id")));
        activity.sheetAction("Block member", () -> {
            activity.showSheet("Block @" + Community.str(peer, "handle") + "?", null);
            activity.note(activity.sheet, "This stops direct messages between your accounts.");
            activity.sheetAction("Block member", () -> block(peer, true));
        });
    }

    /**
     * Collects a reason and optional details, then posts a report on the given field and id.
     */
    void report(String field, String value) {
        activity.showSheet("Report to moderators", null);
        // values and labels are parallel arrays; each button's tag carries the value sent to the
        // server.
        String[] values = {"child_safety", "real_violence", "hate", "bullying", "spam_scam", "other"};
        String[] labels = {"Child safety", "Violence", "Hate", "Harassment or bullying", "Spam or scam", "Other"};
        RadioGroup reasons = new RadioGroup(activity);
        for (int index = 0; index < values.length; index++) {
            RadioButton option = new RadioButton(activity);
            option.setId(View.generateViewId());
            option.setText(labels[index]);
            option.setTag(values[index]);
            reasons.addView(option);
        }
        activity.add(activity.sheet, reasons, FILL, WRAP);
        EditText details = activity.field("Additional details (optional)", false);
        activity.add(activity.sheet, details, FILL, WRAP);
        activity.sheetAction("Send report", () -> {
            RadioButton selected = reasons.findViewById(reasons.getCheckedRadioButtonId());
            // With no reason selected nothing is sent and the user is asked to choose.
            if (selected == null) {
                activity.notice("Choose a reason.");
                return;
            }
            JSONObject body = Community.obj(field, value, "category",
                    selected.getTag(), "details", details.getText().toString());
            activity.work(() -> api.write("POST", "community/reports", body, false), response -> {
                activity.closeSheet();
                activity.notice("Report sent to community moderators.");
            }, activity::error);
        });
    }

    /**
     * Sets or clears a block; after blocking, the open conversation is closed and the inbox is
     * refreshed at once.
     */
    void block(JSONObject peer, boolean blocked) {
        activity.work(() -> api.write("PUT", "community/blocks/" + Community.str(peer, "public_id"),
                Community.obj("blocked", blocked), false), response -> {
            activity.closeSheet();
            if (blocked && channel != null) back();
            // If a poll is already loading, refresh() only reschedules itself.
            refresh();
            activity.notice("@" + Community.str(peer, "handle") + (blocked ? " blocked." : " unblocked."));
        }, activity::error);
    }

    /**
     * Lists blocked members from the last inbox payload, each with an unblock action.
     */
    void blocked() {
        activity.showSheet("Blocked members", null);
        if (blocks.length() == 0) activity.note(activity.sheet, "No blocked members.");
        for (int index = 0; index < blocks.length(); index++) {
            JSONObject blocked = blocks.optJSONObject(index);
            activity.sheetAction("Unblock @" + Community.str(blocked, "handle"), () -> block(blocked, false));
        }
    }
}
