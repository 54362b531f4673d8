/*
 * Drives the signed-in messenger end to end through AppTest's helpers. Each test gets two new
 * members on the CommunityServer, has the peer send messages through the server, signs in as me
 * and works the screen by visible text and labels. conversation and options open a chat and a
 * message's menu, while grid and offered read the emoji picker through its adapter. until idles
 * the main looper in real time, and later advances looper time so the app's delayed work runs
 * without sleeping.
 */
package com.dornero.nyxchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stubs.CommunityServer;

public class MessagesTest extends AppTest {
  CommunityServer.Member me, peer;

  /**
   * member() bumps AppTest's static counter on each call, so me and peer get distinct handles and
   * the peer is always the other side of one direct conversation.
   */
  @Before public void members() throws Exception {
    me = member("ok");
    peer = member("ok");
  }

  @Test public void inboxShowsPreviewsFiltersAndPolls() throws Exception {
    server.send(peer.handle, me.handle, "first");
    server.send(peer.handle, me.handle, "hello again");
    enter(me);
    see("hello again");
    // The count of the peer's two unread messages shows as its own text.
    see("2");
    type("Search conversations", "nobody");
    see("No matching conversations.");
    // Upper-casing the display name checks that the inbox filter ignores case.
    field("Search conversations").setText(peer.displayName.toUpperCase(Locale.ROOT));
    see("hello again");
    CommunityServer.Member third = member("ok");
    server.send(third.handle, me.handle, "late news");
    field("Search conversations").setText("");
    // Advances looper time by 6.5 seconds; the conversation from the third member was made on the
    // server after sign-in, so it only shows if the inbox refreshes by itself within that time.
    later(6500);
    see("late news");
  }

  @Test public void newMessageFindsAContactAndOpensTheConversation() throws Exception {
    enter(me);
    tap("New message");
    type("Find a community handle", peer.handle);
    // Advances looper time before the result row is tapped, so delayed work started by typing the
    // handle can finish.
    later(210);
    tap("@" + peer.handle + ", Offline");
    see("Start your conversation with @" + peer.handle + ".");
  }

  @Test public void conversationShowsDaysReadStatePagingAndBack() throws Exception {
    // Sends 125 messages plus one of mine, more than the conversation first shows, so early ones
    // such as number 5 stay hidden until Load earlier messages is tapped.
    for (int i = 1; i <= 125; i++) server.send(peer.handle, me.handle, "number " + i);
    JSONObject mine = server.send(me.handle, peer.handle, "mine");
    enter(me);
    chat(peer.handle);
    // Formats my message's server time as HH:mm in the device zone; the status line is that time,
    // two spaces, then Sent or Read.
    String stamp = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()).format(Instant.parse(mine.getString("created_at")).atZone(ZoneId.systemDefault()));
    see(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", Locale.getDefault()).format(Instant.now().atZone(ZoneId.systemDefault())));
    see(stamp + "  Sent");
    assertFalse(shows("number 5"));
    tap("Load earlier messages");
    see("number 5");
    // Marks the conversation read on the server; the status changes from Sent to Read only after
    // the 6.5-second advance lets the app fetch again.
    server.read(peer.handle, me.handle);
    later(6500);
    see(stamp + "  Read");
    tap("Back to messages");
    see("Messages");
    // Leaving the conversation must clear the messenger's open channel.
    assertNull(app.messenger.channel);
  }

  @Test public void sendConvertsEmojiCodesAndRefusesBlankText() throws Exception {
    enter(me);
    tap("New message");
    later(210);
    tap("@" + peer.handle + ", Offline");
    // Three spaces count as blank, so Send stays disabled.
    type("Message", "   ");
    assertFalse(find("Send message").isEnabled());
    server.send(peer.handle, me.handle, "posted before the send");
    type("Message", "hi :smile: :+1: :nope:");
    tap("Send message");
    // :smile: and :+1: become emoji, while :nope: matches none and stays as typed.
    see("hi 😄 👍 :nope:");
    assertEquals("", field("Message").getText().toString());
    later(250);
    // The peer's message was posted before mine, so this checks that it appears within 250 ms of
    // looper time after the send.
    see("posted before the send");
  }

  @Test public void emojiPickerOffersCategoriesSearchAndTones() throws Exception {
    conversation("hello");
    type("Message", "ab");
    // Puts the cursor between a and b, so the picked emoji lands in the middle, giving a👋🏿b.
    field("Message").setSelection(1);
    tap("Choose emoji");
    tap("Animals & nature");
    assertTrue(offered().contains("🐱"));
    assertFalse(offered().contains("😀"));
    type("Search emojis", "hand");
    // Searching hand gives exactly these three emoji, in this order.
    assertEquals(List.of("👋", "👍", "👏"), offered());
    tap("Dark skin tone");
    assertEquals("👋🏿", offered().get(0));
    // Clicks grid position 0 with no view, as a tap on the first offered emoji.
    grid().performItemClick(null, 0, 0);
    assertEquals("a👋🏿b", field("Message").getText().toString());
  }

  @Test public void mentionsOfferMatchingHandles() throws Exception {
    conversation("hello");
    // Types only the first seven characters of the handle after @, so the suggestion must come
    // from a prefix match; picking it completes the handle and adds a space.
    type("Message", "hey @" + peer.handle.substring(0, 7));
    tap("@" + peer.handle);
    assertEquals("hey @" + peer.handle + " ", field("Message").getText().toString());
  }

  @Test public void reactionsAreAddedFromThePickerAndToggledByChip() throws Exception {
    conversation("react to me");
    options("react to me");
    tap("Add a reaction");
    type("Search emojis", "fire");
    grid().performItemClick(null, 0, 0);
    see("🔥 1");
    tap("🔥 1");
    // Tapping my own reaction's chip removes it, and with its count at zero the chip disappears.
    until("the chip to go", () -> !shows("🔥 1"));
  }

  @Test public void copyTextPutsTheBodyOnTheClipboard() throws Exception {
    conversation("copy me");
    options("copy me");
    tap("Copy text");
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void reportsNeedAReason() throws Exception {
    JSONObject message = conversation("rude words");
    int before = server.reports.size();
    options("rude words");
    tap("Report message");
    tap("Send report");
    toast("Choose a reason.");
    // Without a chosen reason no report reaches the server.
    assertEquals(before, server.reports.size());
    ((RadioButton) find("Spam or scam")).setChecked(true);
    tap("Send report");
    toast("Report sent to community moderators.");
    JSONObject report = server.reports.get(server.reports.size() - 1);
    assertEquals(message.getString("public_id"), report.getString("message_public_id"));
    assertEquals("spam_scam", report.getString("category"));
    tap("Conversation options");
    tap("Report member");
    ((RadioButton) find("Hate")).setChecked(true);
    tap("Send report");
    // The member report is sent without a toast to wait on, so this polls the server's report list
    // until it holds both new reports.
    until("the member report", () -> server.reports.size() == before + 2);
    assertEquals(peer.publicId, server.reports.get(before + 1).optString("account_public_id"));
  }

  @Test public void blockingClosesTheConversationUntilUnblocked() throws Exception {
    conversation("hello");
    tap("Conversation options");
    tap("Block member");
    // The first tap picks the menu item and the second confirms it in the dialog.
    tap("Block member");
    toast("@" + peer.handle + " blocked.");
    // With the peer blocked, the inbox falls back to its empty-state hint.
    until("the inbox without the peer", () -> shows("Find a community handle to send your first message."));
    tap("Settings");
    tap("Blocked members");
    tap("Unblock @" + peer.handle);
    toast("@" + peer.handle + " unblocked.");
    see("hello");
  }

  @Test public void linksAreClickableWithPreviewCardsAndPlayers() throws Exception {
    conversation("see https://" + Community.LIVE + "/apps/nyx-chat/ and https://" + Community.LIVE + "/media/clip.mp4");
    TextView body = null;
    for (View view : views()) if (view instanceof TextView text && text.getText().toString().startsWith("see https")) body = text;
    Spanned text = (Spanned) body.getText();
    ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
    // Exactly the two URLs become clickable spans; the first starts at 4, right after "see ".
    assertEquals(2, spans.length);
    assertEquals(4, text.getSpanStart(spans[0]));
    see("NYX-CHAT for Android");
    tap("Play video");
    // The player is detected by any WebView in the window or dialog.
    until("the player", () -> { for (View view : views()) if (view instanceof WebView) return true; return false; });
  }

  /** The peer sends body, then the member signs in and opens their conversation. */
  JSONObject conversation(String body) throws Exception {
    JSONObject message = server.send(peer.handle, me.handle, body);
    enter(me);
    chat(peer.handle);
    return message;
  }

  /** Opens a message's options with a long press on its text. */
  void options(String body) {
    see(body);
    find(body).performLongClick();
  }

  GridView grid() {
    for (View view : views()) if (view instanceof GridView grid) return grid;
    // Fails the test when the picker is not open.
    throw new AssertionError("no emoji grid");
  }

  List<String> offered() {
    GridView grid = grid();
    assertNotNull(grid.getAdapter());
    List<String> shown = new ArrayList<>();
    // Asks the adapter for each cell with no view to reuse and reads it as a TextView, so the list
    // matches what the grid would draw.
    for (int i = 0; i < grid.getAdapter().getCount(); i++) shown.add(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString());
    return shown;
  }
}
