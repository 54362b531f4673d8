/*
 * Covers starting the app and signing in: choosing the live or staging host, the check that the
 * community has enabled the app, provider buttons, the browser round trip, registration of a new
 * identity and leaving the session. Each test launches through AppTest, and signIn or browse
 * returns from the provider page as a given login, whose return link is fed back with
 * controller.newIntent.
 */
package com.dornero.nyxchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

import stubs.CommunityServer;

public class SignInTest extends AppTest {
  @Test public void startShowsTheLoginScreenFromTheLiveConfig() {
    launch();
    see("Continue with Google");
    assertEquals(Community.LIVE, app.api.host);
  }

  @Test public void startFallsBackToStagingWhenLiveDoesNotAnswer() {
    server.liveDown = true;
    launch();
    see("Continue with Google");
    assertEquals(Community.STAGE, app.api.host);
  }

  @Test public void startWithoutTheAppEnabledOffersTryAgain() {
    // Level 1 on the server makes the app show the not-enabled message; raising it to 2 lets Try
    // again reach the login screen.
    server.androidLevel = 1;
    launch();
    see("The community has not enabled NYX-CHAT for Android here yet.");
    server.androidLevel = 2;
    tap("Try again");
    see("Continue with Google");
  }

  @Test public void loginScreenDimsUnconfiguredProviders() {
    launch();
    see("Continue with Google");
    assertTrue(find("Continue with Google").isEnabled());
    assertFalse(find("Continue with Apple").isEnabled());
    // Providers without configuration are disabled and drawn at 0.55 alpha.
    assertEquals(0.55f, find("Continue with Fanvue").getAlpha(), 0.001f);
  }

  @Test public void knownMemberSignsInToTheInbox() throws Exception {
    CommunityServer.Member member = member("ok");
    enter(member);
    // The vault's member entry holds the member's public id.
    assertEquals(member.publicId, app.api.vault.get("member"));
    assertTrue(app.api.hasMember());
    // The member is remembered: a new start goes straight to the inbox.
    launch();
    see("@" + member.handle);
  }

  @Test public void aReturnWithAnotherPathOrAfterExpiryIsRefused() throws Exception {
    CommunityServer.Member member = member("ok");
    launch();
    Uri back = browse(provider("Continue with Google"), member.identity, member.displayName);
    // Replaying the return with its path changed to /discord is refused as if expired.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, back.buildUpon().path("/discord").build()));
    toast("This sign-in expired. Start again.");
    // Rewrites the pending sign-in with an until of 1, long past, so the otherwise valid return is
    // refused too.
    app.api.vault.put("pending", Community.obj("provider", "google", "host", app.api.host, "erase", false, "until", 1L).toString());
    controller.newIntent(new Intent(Intent.ACTION_VIEW, back));
    toast("This sign-in expired. Start again.");
    see("Continue with Google");
  }

  @Test public void newIdentityRegistersAfterTheHumanCheck() throws Exception {
    // Uses the counter for a unique identity without creating a server member, so sign-in leads to
    // registration.
    members++;
    String identity = "fresh" + members + "@mail.example";
    launch();
    signIn("Google", identity, "4ever Nyx!");
    see("Choose your handle");
    EditText handle = (EditText) find("Community handle");
    // The suggested handle is built from the name "4ever Nyx!", keeping everNyx, followed by an
    // underscore and one to four lowercase letters or digits.
    assertTrue(handle.getText().toString().matches("everNyx_[0-9a-z]{1,4}"));
    // A handle starting with a digit gets a field error and no challenge sheet opens.
    handle.setText("9lives");
    tap("Create community account");
    assertTrue(handle.getError() != null);
    assertNull(app.dialog);
    handle.setText("Nova" + members);
    tap("Create community account");
    CheckBox terms = (CheckBox) find(app.getString(R.string.accept_community_terms));
    assertTrue(terms.getError() != null);
    assertNull(app.dialog);
    terms.setChecked(true);
    tap("Create community account");
    // Cancelling the challenge creates no account.
    tap("Cancel");
    assertNull(app.dialog);
    assertNull(server.find("Nova" + members));
    tap("Create community account");
    WebView page = null;
    for (android.view.View view : views()) if (view instanceof WebView web) page = web;
    Object widget = shadowOf(page).getJavascriptInterface("challenge");
    // The interface is an anonymous class, so its token method is called by reflection, as the
    // page's callback would.
    widget.getClass().getMethod("token", String.class).invoke(widget, "solved-by-test");
    see("Messages");
    assertEquals(identity, server.find("Nova" + members).identity);
  }

  @Test public void ageStatesOpenTheMessengerOrRefuse() throws Exception {
    CommunityServer.Member pending = member("pending");
    enter(pending);
    // A pending age state still signs in and needs no separate messenger session.
    assertFalse(app.api.needsMessengerSession());
    CommunityServer.Member blocked = member("blocked");
    app.clearSession();
    app.login("");
    signIn("Google", blocked.identity, blocked.displayName);
    see("This community account is unavailable.");
    // A blocked member sees the unavailable message and no member is stored.
    assertFalse(app.api.hasMember());
  }

  @Test public void policyPagesOpenWithTheEmailAction() {
    launch();
    tap("Terms");
    see("Terms of Use");
    see("Conduct");
    tap("Account deletion");
    see("Account deletion");
    assertNull(find("Account deletion").getContentDescription());
    tap("Email Example Band");
    Intent email = started();
    assertEquals(Intent.ACTION_SENDTO, email.getAction());
    // The deletion email opens as a mailto intent with the subject percent-encoded.
    assertEquals("mailto:contact@band.example?subject=NYX-CHAT%20account%20deletion", email.getDataString());
  }

  @Test public void signOutAndAnEndedSessionReturnToLogin() throws Exception {
    enter(member("ok"));
    tap("Settings");
    tap("Sign out");
    see("Continue with Google");
    assertFalse(app.api.hasMember());
    enter(member("ok"));
    // Storing "" removes the host's jar entry, and after 6.5 seconds of looper time the app
    // reports the session as ended.
    app.api.vault.put("jar:" + app.api.host, "");
    later(6500);
    see("Your session ended. Sign in again.");
  }
}
