/*
 * Checks push notifications, analytics consent and account deletion through Settings. registered
 * signs a new member in with a conversation and taps the onboarding choice that allows both kinds
 * of push, after granting the notification permission. push hands a RemoteMessage straight to a
 * ChatNotifications service built by Robolectric, and dm fills its data from the member and the
 * first conversation the messenger holds. Registrations and analytics events are read back from
 * the server's pushes map and observed list.
 */
package com.dornero.nyxchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.CommunityServer;

public class SettingsTest extends AppTest {
  static final String BOTH = "Allow messages and promotional announcements";

  /** Enters as a new member with a conversation, and registers for both kinds of push. */
  CommunityServer.Member registered(boolean staging) throws Exception {
    // With live down the app falls back to the staging host, which changes which push environment
    // it accepts.
    server.liveDown = staging;
    CommunityServer.Member me = member("ok"), peer = member("ok");
    server.send(peer.handle, me.handle, "hello");
    // Granting the permission first means tapping the choice completes without a system prompt, so
    // the saved toast follows at once.
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    enter(me);
    tap(BOTH);
    toast("Notification choices saved.");
    return me;
  }

  /**
   * The registered push token lives in the JSON stored under push; it reads as empty once
   * unregistered.
   */
  String token() { return Community.str(app.stored("push"), "token"); }

  List<Notification> notifications() { return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications(); }

  void push(String id, Map<String, String> data) {
    Robolectric.setupService(ChatNotifications.class).onMessageReceived(new RemoteMessage(id, data));
  }

  Map<String, String> dm(CommunityServer.Member to, String environment) throws Exception {
    // The channel is the public id of the messenger's first conversation, so a tap on the
    // notification must open it; a random event id keeps each payload distinct.
    return Map.of("kind", "nyx-chat-dm", "recipient", to.publicId, "environment", environment,
        "channel", app.messenger.dms.getJSONObject(0).getString("public_id"), "event", UUID.randomUUID().toString());
  }

  @Test public void pushChoicesRegisterAndUnregisterTheDevice() throws Exception {
    CommunityServer.Member me = registered(false);
    // The server keys registrations by device token, recording the member and both choices.
    JSONObject registration = server.pushes.get(token());
    assertEquals(me.publicId, registration.getString("member"));
    assertTrue(registration.toString(), registration.getBoolean("messages") && registration.getBoolean("announcements"));
    String token = token();
    tap("Settings");
    tap("Push notifications");
    ((CheckBox) find(app.getString(R.string.enable_dm_alerts))).setChecked(false);
    ((CheckBox) find(app.getString(R.string.enable_announcements))).setChecked(false);
    tap("Turn off notifications");
    toast("Notification choices saved.");
    // Unticking both choices deletes the server registration and clears the stored token.
    assertFalse(server.pushes.containsKey(token));
    assertEquals("", token());
  }

  @Test public void onboardingShowsOnceAndADeclinedPermissionDropsTheChoice() throws Exception {
    CommunityServer.Member me = member("ok");
    enter(me);
    tap(BOTH);
    // Without the permission, tapping the choice asks Android for POST_NOTIFICATIONS, and the
    // choice is held in the vault until the answer comes.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
    assertFalse(app.api.vault.get("pushChoice").isEmpty());
    // Delivers a denial as the system would.
    app.onRequestPermissionsResult(ChatNotifications.PERMISSION, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
    toast("Android notification permission was declined.");
    assertEquals("", app.api.vault.get("pushChoice"));
    launch();
    see("@" + me.handle);
    // A second launch goes straight to the inbox without the onboarding dialog.
    assertNull(app.dialog);
  }

  @Test public void directMessagePushesNotifyAndOpenTheChat() throws Exception {
    CommunityServer.Member me = registered(false);
    // A push for another member is dropped, and so is a dev push while the app is on the live
    // host.
    push("x1", dm(member("ok"), "live"));
    push("x2", dm(me, "dev"));
    assertTrue(notifications().isEmpty());
    Map<String, String> data = dm(me, "live");
    push("x3", data);
    Notification shown = notifications().get(0);
    assertEquals(ChatNotifications.DMS, shown.getChannelId());
    assertEquals("You have a new direct message.", shown.extras.getString(Notification.EXTRA_TEXT));
    // Replays the notification's saved tap intent into the running activity.
    controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
    see("Conversation options");
    assertEquals(data.get("channel"), app.messenger.id());
  }

  @Test public void stagingDirectMessagesSayDev() throws Exception {
    // Here the host is staging, so only dev pushes notify and live ones are dropped.
    CommunityServer.Member me = registered(true);
    assertEquals(Community.STAGE, app.api.host);
    push("s1", dm(me, "live"));
    assertTrue(notifications().isEmpty());
    push("s2", dm(me, "dev"));
    assertEquals(1, notifications().size());
  }

  @Test public void announcementTapsCountAClickWithAnalyticsOn() throws Exception {
    registered(false);
    tap("Settings");
    tap("Privacy choices");
    tap("Allow analytics");
    // An announcement carries its own title, body and link, and lands on the news channel.
    push("a1", Map.of("kind", "announcement", "title", "Big night", "body", "Doors at nine", "click_url", "https://" + Community.LIVE + "/apps/nyx-chat/"));
    Notification shown = notifications().get(0);
    assertEquals(ChatNotifications.NEWS, shown.getChannelId());
    assertEquals("Big night", shown.extras.getString(Notification.EXTRA_TITLE));
    int before = server.observed.size();
    controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
    until("the click", () -> server.observed.size() > before);
    // With analytics allowed, opening the announcement records one event whose control field is
    // button:9.
    assertEquals("button:9", server.observed.get(before).optString("control"));
  }

  @Test public void aNewTokenReplacesTheOldRegistration() throws Exception {
    registered(false);
    String old = token();
    // A token refresh registers the new token on the server, drops the old registration and stores
    // the new token.
    Robolectric.setupService(ChatNotifications.class).onNewToken("fresh-token");
    assertTrue(server.pushes.containsKey("fresh-token"));
    assertFalse(server.pushes.containsKey(old));
    assertEquals("fresh-token", token());
  }

  @Test public void analyticsSendsOnlyWhenAllowed() throws Exception {
    int before = server.observed.size();
    enter(member("ok"));
    tap("Settings");
    tap("Privacy choices");
    // Nothing is sent while consent has not been given.
    assertEquals(before, server.observed.size());
    tap("Allow analytics");
    // Allowing analytics sends two events at once, a visit and then an app_install, each with
    // consent set.
    until("the visit and install", () -> server.observed.size() == before + 2);
    assertEquals("visit", server.observed.get(before).optString("kind"));
    assertEquals("app_install", server.observed.get(before + 1).optString("kind"));
    assertTrue(server.observed.get(before).optBoolean("consent"));
    tap("Privacy choices");
    tap("Turn analytics off");
    launch();
    see("Messages");
    // After analytics is turned off, a fresh launch sends no further events.
    assertEquals(before + 2, server.observed.size());
  }

  @Test public void deletingTheAccountNeedsVerificationAndThePhrase() throws Exception {
    CommunityServer.Member me = member("ok");
    enter(me);
    tap("Settings");
    tap("Delete account");
    // Deletion first needs a new provider sign-in, returned through the same browser flow as
    // login.
    controller.newIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW, browse(provider("Verify with Google"), me.identity, me.displayName)));
    type("Type DELETE MY ACCOUNT", "delete my account");
    tap("Permanently delete account");
    // The phrase check is case-sensitive, so the lowercase phrase is refused with a field error.
    assertEquals("Type DELETE MY ACCOUNT exactly.", String.valueOf(field("Type DELETE MY ACCOUNT").getError()));
    field("Type DELETE MY ACCOUNT").setText("DELETE MY ACCOUNT");
    tap("Permanently delete account");
    see("Your account deletion request was accepted.");
    // The accepted request removes the member from the server.
    assertNull(server.find(me.handle));
  }
}
