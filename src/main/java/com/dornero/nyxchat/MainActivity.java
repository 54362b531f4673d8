/*
 * Drives the whole app flow from one activity. It boots the Community client on a single
 * background thread, then shows a sign-in page, a handle registration form, a messenger session
 * step or the messages inbox, based on stored vault records and server replies. Every background
 * call goes through work(), which hands results back on the UI thread only while the activity is
 * alive. Sign-in is a round trip: startProvider saves a short-lived pending record and opens an
 * external authorize page, receive captures the returning link, and finishLogin checks that link
 * against the pending record before posting its ticket.
 */
package com.dornero.nyxchat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends ChatUi {
    /**
     * These parallel arrays share one provider index, so they must keep the same order and length;
     * login, startProvider and deletionStatus read each of them by that index.
     */
    static final String[] PROVIDERS = {"google", "facebook", "discord", "apple", "patreon", "fanvue"};
    static final String[] NAMES = {"Google", "Facebook", "Discord", "Apple", "Patreon", "Fanvue"};
    static final String[] HOSTS = {"accounts.google.com", "www.facebook.com", "discord.com", "appleid.apple.com", "www.patreon.com", "auth.fanvue.com"};
    static final int[] FILLS = {0xff222224, 0xff0866ff, 0xff5865f2, 0xffffffff, 0xfffb171d, 0xff49f264};
    static final int[] MARKS = {R.drawable.auth_google, R.drawable.auth_facebook, R.drawable.auth_discord, R.drawable.auth_apple, R.drawable.auth_patreon, R.drawable.auth_fanvue};
    /**
     * A single thread runs queued calls one at a time in submission order; after onDestroy shuts
     * it down, work() drops new tasks.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    Community api;
    Messenger messenger;
    /**
     * oauthStarting blocks a second provider tap while an authorize request is in flight;
     * openedAnnouncement is set by receive and consumed once by announcementTap.
     */
    boolean ready = false, foreground = false, oauthStarting = false, openedAnnouncement;
    /**
     * Holds a sign-in return link until boot has finished, so finishLogin runs against the loaded
     * api host.
     */
    Uri returning;
    LinearLayout entry;
    TextView status;
    /**
     * screen is "entry" while an entry-style page shows and "messages" once the inbox is open;
     * error and onNewIntent branch on it.
     */
    String chatTarget = "", screen = "", loginMessage = "";
    JSONObject member = new JSONObject();
    /**
     * Constructed disabled, so it intercepts back presses only after it is enabled.
     */
    final OnBackPressedCallback conversationBack = new OnBackPressedCallback(false) {
        @Override public void handleOnBackPressed() {
            messenger.back();
        }
    };

    /**
     * api must exist before receive, because receive reads api.vault and api.host. boot runs last,
     * so a return link captured by receive is seen when boot succeeds.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = new Community(this);
        // Clear the legacy playAgeV1 entry.
        if (!api.vault.get("playAgeV1").isEmpty()) api.vault.put("playAgeV1", "");
        messenger = new Messenger(this);
        getOnBackPressedDispatcher().addCallback(this, conversationBack);
        receive(getIntent());
        boot();
    }

    /**
     * A relaunch with a sign-in link finishes login at once only if boot already completed;
     * otherwise boot's success handler picks up returning.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent); receive(intent);
        if (ready && returning != null) finishLogin();
        else if (screen.equals("messages")) {
            announcementTap();
            if (!chatTarget.isEmpty()) messenger.refresh();
        }
    }
    private void receive(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // A link counts as a sign-in return only when its scheme is the package name and its host
        // is "signin"; its path then names the provider.
        if (data != null && getPackageName().equals(data.getScheme()) && "signin".equals(data.getHost())) returning = data;
        if (intent != null && "com.dornero.nyxchat.NOTIFICATION".equals(intent.getAction())) {
            String channel = intent.getStringExtra("channel");
            // The channel is accepted only as 36 lowercase hex digits and hyphens, the shape of a
            // UUID string.
            if (channel != null && channel.matches("[0-9a-f-]{36}")) chatTarget = channel;
            // Only trust an activation that matches the stored announcement key and push settings.
            String activation = intent.getStringExtra("activation");
            // A missing or malformed activation stops here, so only the channel extra takes
            // effect.
            if (activation == null || !activation.matches("[a-f0-9-]{36}")) return;
            JSONObject push = stored("push");
            if (!activation.equals(api.vault.get("announcementKey")) || !push.optBoolean("announcements")
                    || !api.host.equals(Community.str(push, "host"))
                    || !api.vault.get("member").equals(Community.str(push, "member"))) return;
            // Past every check, the tap is flagged for a one-time click event. The address may
            // override chatTarget only if it is on the current host, at that exact path, with a
            // well-formed chat parameter.
            openedAnnouncement = true;
            Uri address = MediaCards.http(intent.getStringExtra("address"));
            if (address != null && api.host.equals(address.getHost()) && "/apps/nyx-chat/".equals(address.getPath())) {
                String deep = address.getQueryParameter("chat");
                if (deep != null && deep.matches("[a-f0-9-]{36}")) chatTarget = deep;
            }
        }
    }

    /**
     * The flag is cleared before tracking, so each notification counts at most once, even though
     * both onNewIntent and enter call this.
     */
    void announcementTap() {
        if (!openedAnnouncement) return;
        openedAnnouncement = false;
        track("click", "button:9");
    }

    @Override protected void onResume() { super.onResume(); foreground = true; if (messenger != null) { messenger.cards.resume(); messenger.arm(300); } }
    @Override protected void onPause() { foreground = false; messenger.pause(); super.onPause(); }
    /**
     * shutdownNow interrupts any running task; any later work() call returns without queuing.
     */
    @Override protected void onDestroy() { messenger.stop(); io.shutdownNow(); super.onDestroy(); }

    <T> void work(Callable<T> task, Consumer<T> done, Consumer<Exception> fail) {
        // Once the executor is shut down, execute would reject the task, so it is dropped quietly
        // instead.
        if (io.isShutdown()) return;
        io.execute(() -> {
            // Both callbacks are posted to the UI thread and skipped if the activity is finishing
            // or destroyed. Handlers can therefore touch views freely, but they may never run at
            // all.
            try { T value = task.call(); runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) done.accept(value); }); }
            catch (Exception e) { runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) fail.accept(e); }); }
        });
    }
    void error(Exception e) {
        // A 401 on the messages screen means the session expired, so local state is cleared and
        // sign-in is shown instead of an error.
        if (e instanceof Community.Failure f && f.status == 401 && screen.equals("messages")) {
            clearSession();
            login("Your session ended. Sign in again.");
            return;
        }
        String message = e.getLocalizedMessage();
        if (message == null || message.trim().isEmpty()) message = "Unable to reach the community. Try again.";
        // The message goes into the entry page's status line only while that line is attached and
        // no dialog is open; otherwise it appears as a notice.
        if (status == null || status.getParent() == null || dialog != null) notice(message);
        else {
            status.setVisibility(View.VISIBLE);
            status.setTextColor(RED);
            status.setText(message);
        }
    }

    /**
     * After api.boot succeeds, routing is checked in this order: a pending return link, a
     * server-required messenger session, a saved registration still before its until time, an
     * existing member, and finally the login page. On failure a retry link calls boot again.
     */
    void boot() {
        ready = false;
        entry("Opening NYX-CHAT…");
        work(() -> { api.boot(); return true; }, value -> {
            ready = true;
            if (returning != null) finishLogin();
            else if (api.needsMessengerSession()) openMessengerSession();
            else {
                JSONObject registration = stored("registration");
                if (registration.optLong("until") > System.currentTimeMillis()) registration(registration);
                else if (api.hasMember()) enter();
                else login("");
            }
        }, e -> { entry(e.getMessage() == null ? "Unable to reach the community." : e.getMessage()); add(entry, link("Try again", this::boot), WRAP, WRAP); });
    }
    /**
     * A missing or unparsable vault value yields an empty object. Callers then get defaults, e.g.
     * optLong("until") gives 0, which is earlier than any current time.
     */
    JSONObject stored(String key) { try { return new JSONObject(api.vault.get(key)); } catch (Exception ignored) { return new JSONObject(); } }

    /**
     * Rebuilds the page from scratch and resets screen. The new status line is attached here only
     * for a non-empty message; footer attaches it otherwise.
     */
    void entry(String message) {
        screen = "entry"; closeSheet();
        ScrollView s = scroll(); s.setFillViewport(true); backdrop(s);
        LinearLayout page = col(); page.setGravity(Gravity.CENTER); pad(page, 36, 36, 36, 22); s.addView(page);
        // The content width is screenWidth() minus 72, clamped to between 1 and 589: 400 gives
        // 328, and 1000 gives the 589 cap.
        entry = col(); entry.setGravity(Gravity.CENTER_HORIZONTAL); add(page, entry, Math.max(1, Math.min(589, screenWidth() - 72)), WRAP);
        add(entry, logo(), 90, 90); space(entry, 9);
        // The wordmark size is 10% of screenWidth(), clamped to 48..73: 600 gives 60, and 300
        // gives 48.
        TextView wordmark = titleMark(Math.min(73, Math.max(48, Math.round(screenWidth() * 0.10f)))); wordmark.setGravity(Gravity.CENTER); add(entry, wordmark, WRAP, WRAP);
        status = txt(message, 12, QUIET, mono); status.setGravity(Gravity.CENTER); clearPage(s);
        if (!message.isEmpty()) add(entry, status, FILL, WRAP);
    }
    void footer() {
        // Attaches the status line with a top margin if entry left it detached, then hides it when
        // empty so it takes no space.
        if (status.getParent() == null) { LinearLayout.LayoutParams sp = lp(FILL, WRAP); sp.topMargin = dp(14); entry.addView(status, sp); }
        if (status.length() == 0) status.setVisibility(View.GONE);
        LinearLayout links = row();
        add(links, link("Terms", () -> legal("terms")), WRAP, WRAP); space(links, 2); add(links, link("Privacy", () -> legal("privacy")), WRAP, WRAP);
        space(entry, 24); add(entry, links, WRAP, WRAP);
    }
    void login(String message) {
        entry("");
        TextView header = txt("SINNER TRANSMISSION\nAPPROVED", 10, VIOLET, mono); header.setLetterSpacing(0.31f);
        if (Build.VERSION.SDK_INT >= 28) header.setLineHeight(Math.round(header.getTextSize())); else header.setLineSpacing(0, .8f);
        header.setGravity(Gravity.CENTER); space(entry, 7); add(entry, header, WRAP, WRAP); space(entry, 20);
        // The "direct" flavor shows every provider; other flavors drop the last array entry.
        int count = BuildConfig.FLAVOR.equals("direct") ? PROVIDERS.length : PROVIDERS.length - 1;
        LinearLayout row = null;
        for (int index = 0; index < count; index++) {
            // Buttons go two per row: each row has weightSum 2 and each button weight 1, with a
            // 9-unit gap before the second button.
            if (index % 2 == 0) {
                if (index > 0) space(entry, 9);
                row = row(); row.setWeightSum(2); add(entry, row, FILL, WRAP);
            } else space(row, 9);
            // Compact mode starts when the clamped width is 430 or less. For example,
            // screenWidth() 500 gives 428, so the "Continue with " prefix is dropped and the label
            // padding shrinks.
            boolean icon = Math.min(589, screenWidth() - 72) <= 430;
            FrameLayout button = new FrameLayout(this);
            button.setBackground(bg(FILLS[index], 4));
            TextView label = txt((icon ? "" : "Continue with ") + NAMES[index], 16, index >= 3 ? BLACK : 0xffffffff, barlow);
            label.setGravity(icon ? Gravity.CENTER_VERTICAL : Gravity.CENTER); pad(label, icon ? 41 : 38, 0, icon ? 4 : 12, 0);
            button.addView(label, new FrameLayout.LayoutParams(FILL, FILL));
            FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.START | Gravity.CENTER_VERTICAL);
            markParams.setMarginStart(dp(10)); button.addView(pic(MARKS[index]), markParams);
            int provider = index; click(button, "Continue with " + NAMES[index], () -> startProvider(provider, false));
            // The button is enabled only when the loaded config marks this provider configured;
            // otherwise it is disabled and drawn at 55% alpha.
            boolean enabled = Community.map(Community.map(api.config.opt("providers")).opt(PROVIDERS[index])).optBoolean("configured");
            button.setEnabled(enabled); button.setAlpha(enabled ? 1 : .55f);
            row.addView(button, new LinearLayout.LayoutParams(0, dp(40), 1));
            // When the last button starts a row alone, e.g. the fifth of five, a trailing gap is
            // added; with weightSum 2 that button still takes half the row.
            if (index == count - 1 && index % 2 == 0) space(row, 9);
        }
        status.setText(message); footer();
    }
    /**
     * With erasure true, the same authorize round trip re-verifies identity before account
     * deletion, using a different endpoint and request body.
     */
    void startProvider(int index, boolean erasure) {
        if (oauthStarting) return;
        oauthStarting = true;
        String provider = PROVIDERS[index];
        JSONObject request = erasure ? Community.obj("provider", provider, "confirm_start", true, "android_package", getPackageName())
                : Community.obj("client", "nyx-chat", "return_to_community", true, "android_package", getPackageName());
        work(() -> Community.map(api.write("POST", erasure ? "members/erasure/start" : "auth/" + provider + "/start", request, !erasure)), data -> {
            // The guard is cleared on success and on failure, so the user can tap again either
            // way.
            oauthStarting = false;
            Uri uri = Uri.parse(data.optString("authorize_url"));
            // The authorize URL must be https on the host listed in HOSTS at the same index;
            // anything else, including an empty authorize_url, is refused before it opens
            // externally.
            if (!"https".equals(uri.getScheme()) || !HOSTS[index].equals(uri.getHost())) {
                notice("The sign-in address is unavailable.");
                return;
            }
            // The pending record ties the return to this provider, host and erase flag, with a
            // 10-minute expiry (600000 ms) that finishLogin enforces.
            api.vault.put("pending", Community.obj("provider", provider, "host", api.host, "erase", erasure, "until", System.currentTimeMillis() + 600000L).toString());
            // Only sign-ins are tracked, as index + 1; index 0 gives "button:1".
            if (!erasure) track("click", "button:" + (index + 1));
            external(uri);
        }, e -> { oauthStarting = false; error(e); });
    }
    void finishLogin() {
        // Consumes the link and replaces the activity intent, so a later onNewIntent or recreation
        // cannot replay the same return.
        Uri uri = returning; returning = null; setIntent(new Intent(this, MainActivity.class));
        JSONObject pending = stored("pending"); String provider = pending.optString("provider"); String ticket = uri.getFragment();
        // The return is rejected unless the provider is known, the path is "/" plus that provider,
        // the host and expiry match, and the fragment ticket is 20–16500 URL-safe characters. A
        // loaded member stays on the current screen; otherwise the login page shows.
        if (!Arrays.asList(PROVIDERS).contains(provider) || !("/" + provider).equals(uri.getPath()) || !api.host.equals(pending.optString("host")) || pending.optLong("until") < System.currentTimeMillis() || ticket == null || !ticket.matches("[A-Za-z0-9_-]{20,16500}")) {
            notice("This sign-in expired. Start again."); if (member.length() == 0) login(""); return;
        }
        // The pending record is cleared before the network call, so one stored record can back
        // only one ticket submission.
        api.vault.put("pending", ""); boolean erasure = pending.optBoolean("erase");
        // Erasure returns lead to the deletion sheet; sign-in returns go through authState.
        work(() -> Community.map(api.write("POST", "auth/" + provider + "/android-return", Community.obj("ticket", ticket), false)), response -> {
            if (erasure) deletionStatus(); else authState(response, provider);
        }, error -> { if (!erasure) login(""); error(error); });
    }
    /**
     * Maps the server's state to the next screen; an unknown state shows the server message, or
     * the fallback text if there is none.
     */
    void authState(JSONObject response, String provider) {
        switch (response.optString("state")) {
            case "authenticated" -> { api.vault.put("registration", ""); enter(); }
            // openMessengerSession feeds its own response back into this switch with an empty
            // provider.
            case "age_pending" -> { api.vault.put("registration", ""); openMessengerSession(); }
            case "age_blocked" -> { clearSession(); login("This community account is unavailable."); }
            case "registration_required" -> {
                Object source = response.has("google_profile") ? response.opt("google_profile") : response.opt("profile");
                // The seed keeps only letters, digits and underscores, then drops leading
                // non-letters: "4 blue-fox" gives "4bluefox", then "bluefox". Under 3 characters
                // falls back to "Sinner".
                JSONObject profile = Community.map(source); String seed = profile.optString("name").replaceAll("[^A-Za-z0-9_]", "").replaceFirst("^[^A-Za-z]+", ""); if (seed.length() < 3) seed = "Sinner";
                // The handle is up to 18 seed characters, an underscore and a random value below
                // 65536 in base 36 (at most 4 characters). That is at most 23 characters, within
                // the form's 24 limit. The record expires after 15 minutes (900000 ms), which boot
                // checks before resuming it.
                JSONObject registration = Community.obj("provider", provider, "token", response.optString("registration_token"), "handle", seed.substring(0, Math.min(18, seed.length())) + "_" + Integer.toString(new SecureRandom().nextInt(65536), 36), "until", System.currentTimeMillis() + 900000L);
                api.vault.put("registration", registration.toString()); registration(registration);
            }
            default -> login(response.optString("message", "Sign-in did not finish. Please try again."));
        }
    }
    void registration(JSONObject pending) {
        entry(""); space(entry, 18);
        TextView title = txt("Choose your handle", 23, WHITE, barlow); add(entry, title, FILL, WRAP);
        note(entry, "This creates your Venomous Sin community account. People can find you by this handle.");
        EditText handle = field("Community handle", true); handle.setText(pending.optString("handle")); handle.setFilters(new InputFilter[] {new InputFilter.LengthFilter(24)}); add(entry, handle, FILL, WRAP);
        CheckBox terms = new CheckBox(this); terms.setText(R.string.accept_community_terms); add(entry, terms, FILL, WRAP);
        CheckBox newsletter = new CheckBox(this); newsletter.setText(R.string.email_updates); add(entry, newsletter, FILL, WRAP);
        TextView continueButton = action("Create community account", () -> {
            String name = handle.getText().toString().trim();
            // The rule is a letter followed by 2–23 letters, digits or underscores, i.e. 3–24
            // characters in total, matching the 24-character input filter.
            if (!name.matches("[A-Za-z][A-Za-z0-9_]{2,23}")) { handle.setError("Use 3–24 letters, numbers or underscores, starting with a letter."); return; }
            if (!terms.isChecked()) { terms.setError("Accept the terms to create your account."); return; }
            String provider = pending.optString("provider"), siteKey = Community.map(api.config.opt("turnstile")).optString("site_key");
            RegistrationChallenge.show(this, api.host, siteKey, token -> {
                // A null challenge token ends the attempt without any request.
                if (token == null) return;
                // The "google" provider posts to the shared register path; every other provider
                // posts to its own path. The reply is routed through authState like a sign-in
                // return.
                work(() -> Community.map(api.write("POST", provider.equals("google") ? "auth/register" : "auth/" + provider + "/register", Community.obj("client", "nyx-chat", "registration_token", pending.optString("token"), "handle", name, "terms_accepted", true, "newsletter_opt_in", newsletter.isChecked(), "turnstile_token", token, "timezone", TimeZone.getDefault().getID()), true)), response -> authState(response, provider), MainActivity.this::error);
            });
        });
        add(entry, continueButton, FILL, WRAP); footer();
    }
    void openMessengerSession() {
        work(() -> Community.map(api.write("POST", "community/nyx-chat/android/session", Community.obj(), false)), session -> authState(session, ""), error -> {
            // 401 or 403 means the sign-in is no longer valid, so the session is cleared. Other
            // failures show a retry page, and error() then writes the failure into its status
            // line.
            if (error instanceof Community.Failure failure && (failure.status == 401 || failure.status == 403)) {
                clearSession(); login("Your sign-in expired. Sign in again.");
                return;
            }
            entry("Could not open your messages."); add(entry, link("Try again", MainActivity.this::boot), WRAP, WRAP); error(error);
        });
    }
    void enter() {
        work(() -> Community.map(api.get("community/nyx-chat/inbox")), inbox -> {
            // The member's public_id is stored in the vault for receive's notification check.
            // status is set to null so later errors fall back to notices.
            member = Community.map(inbox.opt("member")); api.vault.put("member", member.optString("public_id")); screen = "messages"; status = null;
            messenger.enter(inbox); track("visit", ""); announcementTap(); ChatNotifications.reconcile(this);
        }, error -> {
            if (error instanceof Community.Failure f && (f.status == 401 || f.status == 403)) {
                clearSession(); login("Your session ended. Sign in again.");
            } else error(error);
        });
    }
    void settings() {
        showSheet("Settings", "@" + member.optString("handle"));
        sheetAction("Push notifications", () -> ChatNotifications.settings(this));
        sheetAction("Blocked members", messenger::blocked);
        sheetAction("Privacy choices", () -> {
            showSheet("Privacy choices", null);
            // Analytics consent is stored as "yes". Turning it on records a visit, plus an install
            // event if none has yet succeeded, before the settings sheet reopens.
            boolean recorded = "yes".equals(api.vault.get("analytics"));
            note(sheet, "Optional first-party analytics records app visits, installs, sign-in button clicks and notification opens. Your messages and handles are excluded.");
            sheetAction(recorded ? "Turn analytics off" : "Allow analytics", () -> { api.vault.put("analytics", recorded ? "" : "yes"); if (!recorded) { track("visit", ""); if (api.vault.get("installTracked").isEmpty()) track("app_install", ""); } settings(); });
        });
        sheetAction("Terms", () -> legal("terms"));
        sheetAction("Privacy", () -> legal("privacy"));
        sheetAction("Delete account", this::deletionStatus);
        // detach sits in try and logout in finally, so logout is still attempted if detach throws.
        // The local session is cleared on success and on failure alike.
        sheetAction("Sign out", () -> work(() -> { try { ChatNotifications.detach(this); } finally { api.write("POST", "auth/logout", Community.obj(), false); } return true; }, value -> { clearSession(); login(""); }, e -> { clearSession(); login("Signed out on this device. The server could not confirm every sign-out request."); }));
    }
    void clearSession() {
        ChatNotifications.clear(this); messenger.leave(); member = new JSONObject(); api.forget(); chatTarget = "";
    }
    /**
     * A verified status asks for the typed confirmation. Otherwise each linked provider is offered
     * for re-verification through startProvider with erasure set, and that return comes back here.
     */
    void deletionStatus() {
        work(() -> Community.map(api.get("members/erasure/status")), status -> {
            showSheet("Delete your NYX-CHAT account", null);
            note(sheet, "Deleting your shared Venomous Sin community account removes access to NYX-CHAT and the community. This action is permanent.");
            if (status.optBoolean("verified")) {
                EditText confirmation = field("Type DELETE MY ACCOUNT", true); add(sheet, confirmation, FILL, WRAP);
                sheetAction("Permanently delete account", () -> {
                    // contentEquals makes the check exact and case-sensitive, with no trimming.
                    if (!"DELETE MY ACCOUNT".contentEquals(confirmation.getText())) { confirmation.setError("Type DELETE MY ACCOUNT exactly."); return; }
                    work(() -> api.write("POST", "members/erasure/confirm", Community.obj("confirmation", "DELETE MY ACCOUNT"), false), value -> { clearSession(); login("Your account deletion request was accepted."); }, this::error);
                });
            } else {
                work(() -> Community.map(api.get("auth/providers/linked")), linked -> {
                    // Skips building buttons if the sheet was closed while the request ran.
                    if (dialog == null) return;
                    JSONArray providers = Community.list(linked, "linked");
                    // Linked provider ids that are not in PROVIDERS are skipped.
                    for (int i = 0; i < providers.length(); i++) { int index = Arrays.asList(PROVIDERS).indexOf(providers.optString(i)); if (index >= 0) sheetAction("Verify with " + NAMES[index], () -> startProvider(index, true)); }
                    sheetAction("Contact account support", () -> legal("delete"));
                }, this::error);
            }
        }, this::error);
    }
    void legal(String id) { Policies.show(this, id); }
    void track(String event, String target) {
        // Does nothing unless analytics is allowed, and failures are ignored. installTracked is
        // set only after an app_install event succeeds, so a failed one is retried later.
        if (!"yes".equals(api.vault.get("analytics"))) return; work(() -> api.observe(event, target), value -> { if (event.equals("app_install")) api.vault.put("installTracked", "yes"); }, ignored -> {});
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Only the first result is checked; an empty results array, as from a cancelled request,
        // counts as denied.
        super.onRequestPermissionsResult(code, permissions, results); if (code == ChatNotifications.PERMISSION) ChatNotifications.permissionResult(this, results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }
}
