package com.dornero.nyxchat;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.CommunityServer;

/** Runs the app as the launcher starts it, against the stand-in server, and reads its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  static int members;
  CommunityServer server;
  ActivityController<MainActivity> controller;
  MainActivity app;

  @Before public void server() throws Exception {
    server = CommunityServer.start();
    server.liveDown = false;
    server.androidLevel = 2;
  }

  MainActivity launch() {
    controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    return app = controller.get();
  }

  /** A new member of the stand-in, named for this test. */
  CommunityServer.Member member(String age) throws Exception {
    members++;
    return server.member("member" + members, "Member " + members, "google", "member" + members + "@mail.example", age);
  }

  void until(String what, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean()) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what + "; screen: " + texts());
      try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  void later(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  List<View> views() {
    List<View> all = new ArrayList<>();
    collect(app.getWindow().getDecorView(), all);
    if (app.dialog != null) collect(app.dialog.getWindow().getDecorView(), all);
    return all;
  }

  static void collect(View view, List<View> all) {
    all.add(view);
    if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), all);
  }

  List<String> texts() {
    List<String> texts = new ArrayList<>();
    for (View view : views()) if (view instanceof TextView text && view.isShown() && text.length() > 0) texts.add(text.getText().toString());
    return texts;
  }

  boolean shows(String text) {
    return find(text) != null;
  }

  /** The last shown view whose text or label is the given one. */
  View find(String label) {
    View found = null;
    for (View view : views()) {
      if (!view.isShown()) continue;
      if (label.contentEquals(String.valueOf(view.getContentDescription())) || (view instanceof TextView text && label.contentEquals(text.getText()))) found = view;
    }
    return found;
  }

  void see(String text) { until("\"" + text + "\"", () -> shows(text)); }

  void tap(String label) {
    see(label);
    assertTrue(label + " is enabled", find(label).isEnabled());
    find(label).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Opens the conversation with handle from its inbox row. */
  void chat(String handle) {
    until("the row of @" + handle, () -> { for (View view : views()) if (view.isShown() && String.valueOf(view.getContentDescription()).startsWith("@" + handle + ",")) return view.performClick(); return false; });
    see("Conversation options");
  }

  EditText field(String hint) { see(hint); return (EditText) find(hint); }

  /** Types text at the cursor, as the keyboard does. */
  void type(String hint, String text) {
    EditText field = field(hint);
    field.getText().insert(Math.max(0, field.getSelectionStart()), text);
  }

  /** Waits for a toast with text, then clears the toasts so the next wait sees only new ones. */
  void toast(String text) {
    until("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    ShadowToast.reset();
  }

  Intent started() { return shadowOf(app).getNextStartedActivity(); }

  /** Plays the browser: opens the provider page as login and returns the link it redirects to. */
  Uri browse(Uri authorize, String login, String name) throws Exception {
    URL page = new URL(authorize.buildUpon().appendQueryParameter("login", login).appendQueryParameter("name", name).build().toString());
    HttpURLConnection connection = (HttpURLConnection) page.openConnection();
    connection.setInstanceFollowRedirects(false);
    assertTrue(connection.getResponseCode() == 302);
    return Uri.parse(connection.getHeaderField("Location"));
  }

  /** Taps a provider button and returns the provider page that it opens in the browser. */
  Uri provider(String button) {
    tap(button);
    until("the browser", () -> shadowOf(app).peekNextStartedActivity() != null);
    return started().getData();
  }

  /** Signs in with the named provider button as login, the way the browser hands the return back. */
  void signIn(String provider, String login, String name) throws Exception {
    controller.newIntent(new Intent(Intent.ACTION_VIEW, browse(provider("Continue with " + provider), login, name)));
  }

  /** Launches the app and signs in as member, ending in the inbox. */
  void enter(CommunityServer.Member member) throws Exception {
    launch();
    signIn("Google", member.identity, member.displayName);
    see("Messages");
  }
}
