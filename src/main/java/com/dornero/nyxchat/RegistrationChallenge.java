package com.dornero.nyxchat;

import static com.dornero.nyxchat.ChatUi.FILL;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.function.Consumer;

/**
 * The human check before an account is created: a sheet holding the Turnstile widget for the
 * community's site key. The widget's token, or null after Cancel, goes to done on the UI thread.
 */
final class RegistrationChallenge {
  static void show(MainActivity activity, String host, String siteKey, Consumer<String> done) {
    activity.showSheet("Confirm you are human", null);
    WebView page = new WebView(activity);
    page.getSettings().setJavaScriptEnabled(true);
    page.addJavascriptInterface(new Object() {
      @JavascriptInterface public void token(String value) {
        activity.runOnUiThread(() -> { activity.closeSheet(); done.accept(value); });
      }
    }, "challenge");
    page.loadDataWithBaseURL("https://" + host + "/",
        "<!doctype html><meta name='viewport' content='width=device-width'>"
            + "<script src='https://challenges.cloudflare.com/turnstile/v0/api.js' async defer></script>"
            + "<div class='cf-turnstile' data-theme='dark' data-callback='solved' data-sitekey='"
            + TextUtils.htmlEncode(siteKey) + "'></div>"
            + "<script>function solved(token) { challenge.token(token); }</script>",
        "text/html", "UTF-8", null);
    activity.add(activity.sheet, page, FILL, 300);
    activity.sheetAction("Cancel", () -> { activity.closeSheet(); done.accept(null); });
  }
}
