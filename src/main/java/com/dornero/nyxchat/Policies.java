/*
 * Shows one policy page in the sheet, taken from the bundled policies.json asset, which is read
 * with a 64 KiB limit. Each page key maps to an array: its first entry is the sheet title, and
 * each later entry is a [heading, body] pair. An email action is added whose subject depends on
 * whether the page is "delete". Other pages also get a button that reopens the sheet on the
 * deletion page. Any failure, such as a missing page key or a malformed section, goes to
 * activity.error.
 */
package com.dornero.nyxchat;

import static com.dornero.nyxchat.ChatUi.FILL;
import static com.dornero.nyxchat.ChatUi.WHITE;
import static com.dornero.nyxchat.ChatUi.WRAP;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

final class Policies {
  static void show(MainActivity activity, String page) {
    try {
      java.io.InputStream input = activity.getAssets().open("policies.json");
      JSONObject document = new JSONObject(Community.read(input, 64 * 1024));
      JSONArray sections = document.getJSONArray(page);
      activity.showSheet(sections.getString(0), null);
      for (int i = 1; i < sections.length(); i++) {
        JSONArray section = sections.getJSONArray(i);
        activity.space(activity.sheet, 8);
        activity.add(
            activity.sheet,
            activity.txt(section.getString(0), 16, WHITE, activity.barlow),
            FILL,
            WRAP);
        activity.note(activity.sheet, section.getString(1));
      }
      activity.sheetAction(
          "Email Example Band",
          () -> {
            try {
              // If no app handles mailto, a notice shows the address instead.
              activity.startActivity(
                  new Intent(
                      Intent.ACTION_SENDTO,
                      Uri.parse(
                          "mailto:contact@band.example?subject="
                              + Uri.encode(
                                  page.equals("delete")
                                      ? "NYX-CHAT account deletion"
                                      : "NYX-CHAT support"))));
            } catch (ActivityNotFoundException ignored) {
              activity.notice("Email contact@band.example.");
            }
          });
      if (!page.equals("delete"))
        activity.sheetAction("Account deletion", () -> show(activity, "delete"));
    } catch (Exception exception) {
      activity.error(exception);
    }
  }
}
