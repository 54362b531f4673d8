/*
 * Keeps this device's push registration in line with the signed-in member's choices for direct
 * messages and announcements, and shows the notifications that arrive. Choices are saved as JSON
 * under a key built from host and member id, and a choice waiting on the Android permission prompt
 * is parked under pushChoice until permissionResult resumes it. The last successful registration
 * is kept under push; sync compares against it to skip repeat calls, and onNewToken and
 * onMessageReceived check it against the current member and host before acting. Every registration
 * change goes through sync under one lock.
 */
package com.dornero.nyxchat;

import static com.dornero.nyxchat.ChatUi.FILL;
import static com.dornero.nyxchat.ChatUi.RED;
import static com.dornero.nyxchat.ChatUi.WRAP;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the messaging service the system starts for token refreshes and incoming
 * messages, and as a holder of static helpers the activity calls directly.
 */
public final class ChatNotifications extends FirebaseMessagingService {
  /**
   * Request code passed with the notification permission prompt started in select.
   */
  static final int PERMISSION = 2460;
  /**
   * Channel id for direct messages, created at high importance in channels.
   */
  static final String DMS = "community_messages";
  /**
   * Channel id for announcements, created at default importance.
   */
  static final String NEWS = "push_sinners";
  /**
   * Lock shared by every sync call, so background updates from the activity and from onNewToken
   * never interleave their reads and writes of push.
   */
  private static final Object UPDATE = new Object();

  /**
   * True only when notifications are enabled for the app and, from API 33 on, the runtime
   * POST_NOTIFICATIONS permission is granted; below 33 there is no runtime permission, so the
   * second test passes.
   */
  static boolean permitted(Context context) {
    return context.getSystemService(NotificationManager.class).areNotificationsEnabled()
        && (Build.VERSION.SDK_INT < 33
            || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * Recreating an existing channel is allowed by Android, so this runs before each use instead of
   * once at startup.
   */
  private static void channels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(
        new NotificationChannel(DMS, "Direct messages", NotificationManager.IMPORTANCE_HIGH));
    manager.createNotificationChannel(new NotificationChannel(
        NEWS, "PUSH SINNERS announcements", NotificationManager.IMPORTANCE_DEFAULT));
  }

  static void settings(MainActivity app) {
    settings(app, false);
  }

  /**
   * Scopes saved choices per server and account, e.g. host h and member p give
   * notificationPrefs:h:p, so switching either starts with no saved choice.
   */
  private static String preferenceKey(MainActivity app) {
    return "notificationPrefs:"
        + app.api.host
        + ":"
        + Community.str(app.member, "public_id");
  }

  /**
   * Member and host travel inside the choice so sync and permissionResult can reject a choice made
   * for another account or server.
   */
  private static JSONObject choices(MainActivity app, boolean messages, boolean announcements) {
    return Community.obj(
        "messages",
        messages,
        "announcements",
        announcements,
        "member",
        Community.str(app.member, "public_id"),
        "host",
        app.api.host);
  }

  /**
   * Both boxes start checked when nothing is saved. With onboarding true the sheet adds quick
   * "direct messages only" and "not now" actions; otherwise it links to the system's notification
   * page for this app.
   */
  private static void settings(MainActivity app, boolean onboarding) {
    app.showSheet("Push notifications", null);
    app.note(app.sheet, "Choose which native notifications this device receives through PUSH SINNERS. "
        + "You can change either choice at any time.");
    JSONObject stored = app.stored(preferenceKey(app));
    CheckBox dms = new CheckBox(app);
    dms.setText(R.string.enable_dm_alerts);
    dms.setChecked(stored.optBoolean("messages", true));
    CheckBox news = new CheckBox(app);
    news.setText(R.string.enable_announcements);
    news.setChecked(stored.optBoolean("announcements", true));
    app.add(app.sheet, dms, FILL, WRAP);
    app.add(app.sheet, news, FILL, WRAP);
    // Label starts empty and is filled by copies below; the click reads both boxes at that moment.
    TextView apply = app.action("", () -> select(app, dms.isChecked(), news.isChecked()));
    // Relabels the button for each of the four box combinations, e.g. only announcements checked
    // gives "Allow promotional announcements" and neither gives "Turn off notifications"; the
    // content description is set too so screen readers hear the same text.
    Runnable copies =
        () -> {
          String text =
              news.isChecked()
                  ? (dms.isChecked()
                      ? "Allow messages and promotional announcements"
                      : "Allow promotional announcements")
                  : (dms.isChecked() ? "Allow direct messages" : "Turn off notifications");
          apply.setText(text);
          apply.setContentDescription(text);
        };
    // Run once so the label is right before either box changes.
    copies.run();
    dms.setOnCheckedChangeListener((b, checked) -> copies.run());
    news.setOnCheckedChangeListener((b, checked) -> copies.run());
    app.add(app.sheet, apply, FILL, WRAP);
    app.space(app.sheet, 7);
    if (onboarding) {
      app.sheetAction("Direct messages only", () -> select(app, true, false));
      app.sheetAction("Not now", app::closeSheet);
    } else {
      app.sheetAction(
          "Android notification settings",
          () ->
              app.startActivity(
                  new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                      .putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName())));
    }
  }

  /**
   * The choice is saved locally before anything else, so it survives a declined prompt or a failed
   * network call and reconcile can act on it later.
   */
  private static void select(MainActivity app, boolean messages, boolean announcements) {
    JSONObject choices = choices(app, messages, announcements);
    app.api.vault.put(preferenceKey(app), choices.toString());
    channels(app);
    // Turning everything off needs no permission, so it goes straight to apply, which unregisters.
    if (messages || announcements) {
      if (permitted(app)) {
        apply(app, choices);
      } else {
        // Parked here until permissionResult learns how the prompt ended.
        app.api.vault.put("pushChoice", choices.toString());
        if (Build.VERSION.SDK_INT >= 33) {
          app.requestPermissions(
              new String[] {"android.permission.POST_NOTIFICATIONS"}, PERMISSION);
        } else {
          app.notice("Enable notifications for NYX-CHAT in Android settings.");
        }
      }
    } else {
      apply(app, choices);
    }
  }

  /**
   * On denial the parked choice is dropped and reconcile withdraws any existing registration,
   * since nothing could be shown. On grant the parked choice is applied only if it still names the
   * current member and host, guarding against an account or server change while the prompt was
   * open.
   */
  static void permissionResult(MainActivity app, boolean granted) {
    if (!granted) {
      app.api.vault.put("pushChoice", "");
      app.closeSheet();
      reconcile(app);
      app.notice("Android notification permission was declined.");
    } else {
      JSONObject choices = app.stored("pushChoice");
      if (choices.length() > 0
          && Community.str(app.member, "public_id").equals(Community.str(choices, "member"))
          && app.api.host.equals(Community.str(choices, "host"))) {
        apply(app, choices);
      }
    }
  }

  /**
   * Runs sync through work; on success the parked choice is cleared and the sheet closed, while
   * failures such as refused permission or a token timeout go to app.error.
   */
  static void apply(MainActivity app, JSONObject choices) {
    app.work(
        () -> {
          sync(app, app.api, choices, null);
          return true;
        },
        value -> {
          app.api.vault.put("pushChoice", "");
          app.closeSheet();
          app.notice("Notification choices saved.");
        },
        app::error);
  }

  /**
   * Does nothing without a signed-in member.
   */
  static void reconcile(MainActivity app) {
    if (Community.str(app.member, "public_id").isEmpty()) {
      return;
    }
    String key = preferenceKey(app);
    JSONObject choices = app.stored(key);
    JSONObject registration = app.stored("push");
    boolean registered =
        Community.str(app.member, "public_id").equals(Community.str(registration, "member"))
            && app.api.host.equals(Community.str(registration, "host"))
            && !Community.str(registration, "token").isEmpty();
    // No saved choice but a live registration for this member and host: rebuild the choice from
    // the registration's flags so it is not lost.
    if (choices.length() == 0 && registered) {
      choices =
          choices(
              app,
              registration.optBoolean("messages"),
              registration.optBoolean("announcements"));
      app.api.vault.put(key, choices.toString());
    }
    // Nothing saved and nothing registered: show the onboarding sheet once, remembered by the
    // :offered key, so dismissing it does not bring it back.
    if (choices.length() == 0) {
      if (app.api.vault.get(key + ":offered").isEmpty()) {
        app.api.vault.put(key + ":offered", "yes");
        settings(app, true);
      }
    } else if (permitted(app)) {
      if (registered
          || choices.optBoolean("messages")
          || choices.optBoolean("announcements")) {
        applyQuiet(app, choices);
      }
    } else if (registered) {
      applyQuiet(app, choices(app, false, false));
    }
  }

  /**
   * Same work as apply but silent: no sheet change, no message, and errors are dropped.
   */
  private static void applyQuiet(MainActivity app, JSONObject choices) {
    app.work(
        () -> {
          sync(app, app.api, choices, null);
          return true;
        },
        value -> {},
        ignored -> {});
  }

  /**
   * Sends an all-off choice only when a token was stored; runs on the calling thread and passes on
   * any exception from sync.
   */
  static void detach(MainActivity app) throws Exception {
    if (!Community.str(app.stored("push"), "token").isEmpty()) {
      sync(
          app,
          app.api,
          Community.obj(
              "messages",
              false,
              "announcements",
              false,
              "member",
              Community.str(app.member, "public_id"),
              "host",
              app.api.host),
          null);
    }
  }

  /**
   * Wipes local push state and cancels shown notifications; turning off auto-init stops the
   * messaging library from creating a new token by itself, and the getApps check avoids
   * getInstance on an uninitialised app.
   */
  static void clear(Context context) {
    Vault vault = new Vault(context);
    vault.put("push", "");
    vault.put("pushChoice", "");
    vault.put("announcementKey", "");
    context.getSystemService(NotificationManager.class).cancelAll();
    if (!FirebaseApp.getApps(context).isEmpty()) {
      FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    }
  }

  /**
   * supplied is a token handed in by onNewToken; null means ask the messaging library for the
   * current one.
   */
  private static void sync(
      Context context, Community community, JSONObject choices, String supplied)
      throws Exception {
    synchronized (UPDATE) {
      String member = community.vault.get("member");
      // Choices for a member or host other than the one now stored are ignored, e.g. a stale
      // background call after a sign-out.
      if (member.isEmpty()
          || !member.equals(Community.str(choices, "member"))
          || !community.host.equals(Community.str(choices, "host"))) {
        return;
      }
      JSONObject stored;
      // A missing or malformed push entry counts as no registration.
      try {
        stored = new JSONObject(community.vault.get("push"));
      } catch (Exception ignored) {
        stored = new JSONObject();
      }
      boolean messages = choices.optBoolean("messages");
      boolean announcements = choices.optBoolean("announcements");
      String storedToken = Community.str(stored, "token");
      String token = storedToken;
      if (messages || announcements) {
        if (!permitted(context)) {
          throw new IllegalStateException("Allow notifications in Android settings first.");
        }
        // Firebase is initialised on demand; initializeApp returns null when no configuration
        // exists for this package.
        if (FirebaseApp.getApps(context).isEmpty() && FirebaseApp.initializeApp(context) == null) {
          throw new IllegalStateException("The Firebase configuration for this Android package is unavailable.");
        }
        FirebaseMessaging firebase = FirebaseMessaging.getInstance();
        // Waits at most 30 seconds; Tasks.await throws on timeout or failure, which ends the sync
        // before anything is stored.
        token = supplied != null ? supplied : Tasks.await(firebase.getToken(), 30, TimeUnit.SECONDS);
        // Same token, flags, member and host as the last registration means the server already
        // matches, so nothing is sent.
        if (token.equals(storedToken)
            && messages == stored.optBoolean("messages")
            && announcements == stored.optBoolean("announcements")
            && member.equals(Community.str(stored, "member"))
            && community.host.equals(Community.str(stored, "host"))) {
          return;
        }
      }
      // With both flags false this is the unregistration of the stored token.
      if (!token.isEmpty()) {
        register(context, community, token, messages, announcements);
      }
      // After a token change the old token is also sent with both flags false, so the server stops
      // targeting it.
      if (!storedToken.isEmpty() && !storedToken.equals(token)) {
        register(context, community, storedToken, false, false);
      }
      // All off: local state is wiped, then the token is deleted so no further messages arrive.
      if (!messages && !announcements) {
        clear(context);
        if (!FirebaseApp.getApps(context).isEmpty()) {
          Tasks.await(FirebaseMessaging.getInstance().deleteToken(), 25, TimeUnit.SECONDS);
        }
      } else {
        // Records what the server now holds, so an identical later call returns early above.
        community.vault.put(
            "push",
            Community.obj(
                    "member",
                    member,
                    "host",
                    community.host,
                    "messages",
                    messages,
                    "announcements",
                    announcements,
                    "token",
                    token)
                .toString());
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
      }
    }
  }

  private static void register(
      Context context, Community community, String token, boolean messages, boolean announcements)
      throws Exception {
    // consent_version is a fixed label sent with every registration.
    community.write(
        "POST",
        "community/nyx-chat/android/push",
        Community.obj(
            "package",
            context.getPackageName(),
            "device_token",
            token,
            "consent_version",
            "nyx-chat-android-1",
            "messages",
            messages,
            "announcements",
            announcements),
        false);
  }

  @Override
  public void onNewToken(String token) {
    Community community = new Community(this);
    try {
      JSONObject stored = new JSONObject(community.vault.get("push"));
      if (permitted(this)
          && community.host.equals(Community.str(stored, "host"))) {
        JSONObject choices = stored;
        String preferences =
            community.vault.get(
                "notificationPrefs:"
                    + community.host
                    + ":"
                    + Community.str(stored, "member"));
        if (!preferences.isEmpty()) {
          choices = new JSONObject(preferences);
        }
        community.boot();
        sync(this, community, choices, token);
      }
    } catch (Exception error) {
      // Token refresh failures are ignored.
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Vault vault = new Vault(this);
    JSONObject registration;
    try {
      registration = new JSONObject(vault.get("push"));
    } catch (Exception error) {
      return;
    }
    // The registration must belong to the stored member and its host must equal the stored origin.
    if (!permitted(this)
        || vault.get("member").isEmpty()
        || !vault.get("member").equals(Community.str(registration, "member"))
        || !vault.get("origin").equals(Community.str(registration, "host"))) {
      return;
    }
    Map<String, String> data = message.getData();
    boolean dm = "nyx-chat-dm".equals(data.get("kind"));
    // A direct message also needs messages turned on, the recipient to be this member, and
    // environment to read "dev" when the registered host is the staging host and "live"
    // otherwise.
    if (dm
        && (!registration.optBoolean("messages")
            || !vault.get("member").equals(data.get("recipient"))
            || !(Community.STAGE.equals(Community.str(registration, "host"))
                    ? "dev"
                    : "live")
                .equals(data.get("environment")))) {
      return;
    }
    if (!dm && !registration.optBoolean("announcements")) {
      return;
    }
    // A saved preference can veto a kind even while the registration still has it on; an
    // unreadable preference drops the message.
    String preferences =
        vault.get(
            "notificationPrefs:"
                + Community.str(registration, "host")
                + ":"
                + Community.str(registration, "member"));
    if (!preferences.isEmpty()) {
      try {
        if (!new JSONObject(preferences).optBoolean(dm ? "messages" : "announcements")) {
          return;
        }
      } catch (JSONException ignored) {
        return;
      }
    }
    // Direct messages need channel and event ids of 36 hex digits and dashes; announcements carry
    // an empty channel and use the message id as event.
    String room = dm ? data.get("channel") : "";
    String event = dm ? data.get("event") : message.getMessageId();
    if (dm && (room == null || !room.matches("[0-9a-f-]{36}")
        || event == null || !event.matches("[0-9a-f-]{36}"))) {
      return;
    }
    channels(this);
    Intent open =
        new Intent(this, MainActivity.class)
            .setAction("com.dornero.nyxchat.NOTIFICATION")
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("channel", room);
    String destination = "";
    if (!dm) {
      destination = data.getOrDefault("click_url", "");
      String shown =
          destination
              + " "
              + data.getOrDefault("title", "")
              + " "
              + data.getOrDefault("body", "");
      // Announcements whose link, title or body is flagged by PlayContent.restricted are not
      // shown.
      if (PlayContent.restricted(shown)) {
        return;
      }
      // Random per-install value made on the first announcement and sent in the intent with the
      // click URL; clear resets it.
      String activation = vault.get("announcementKey");
      if (activation.isEmpty()) {
        activation = UUID.randomUUID().toString();
        vault.put("announcementKey", activation);
      }
      open.putExtra("activation", activation).putExtra("address", destination);
    }
    // Request code from the event's hash keeps intents of different notifications apart, and
    // UPDATE_CURRENT refreshes extras when an event repeats; a null message id becomes the text
    // "null".
    PendingIntent pending =
        PendingIntent.getActivity(
            this,
            String.valueOf(event).hashCode(),
            open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Direct-message text is fixed and never includes content; announcements use the sent title
    // and body.
    String title = dm ? "NYX-CHAT" : data.getOrDefault("title", "NYX-CHAT");
    String body = dm ? "You have a new direct message." : data.getOrDefault("body", "");
    Notification.Builder notification =
        new Notification.Builder(this, dm ? DMS : NEWS)
            .setSmallIcon(R.drawable.notification_icon)
            .setColor(RED)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(dm ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_EVENT)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(pending);
    // Tag and id both come from the event, so a repeat delivery replaces the earlier notification,
    // and setOnlyAlertOnce keeps it from alerting again.
    getSystemService(NotificationManager.class)
        .notify(String.valueOf(event), String.valueOf(event).hashCode(), notification.build());
  }
}
