/*
 * Builds the views for community messages: body text with tappable link ranges, avatar frames,
 * link cards with thumbnails and server-side previews, and inline media players. Image downloads
 * and preview requests run on a shared three-thread pool and post their results back with
 * runOnUiThread. Bitmaps are cached by URL, and preview JSON is cached by message id plus link
 * index. whenVisible holds back network work until a view is actually drawn on screen while the
 * activity is in the foreground. Created WebViews and VideoViews are kept in sets so that pause,
 * resume, clear and stop can act on them. After stop shuts the pool down, image and preview loads
 * return without doing anything.
 */
package com.dornero.nyxchat;

import static com.dornero.nyxchat.ChatUi.FILL;
import static com.dornero.nyxchat.ChatUi.PANEL;
import static com.dornero.nyxchat.ChatUi.QUIET;
import static com.dornero.nyxchat.ChatUi.WHITE;
import static com.dornero.nyxchat.ChatUi.WRAP;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds link, image and media cards for community messages. */
final class MediaCards {
  final MainActivity activity;
  /**
   * Shared by image downloads and preview fetches. Once stop calls shutdownNow, the isShutdown
   * checks make every later load return early.
   */
  final ExecutorService pool = Executors.newFixedThreadPool(3);
  /**
   * Bounded by total bytes rather than by entry count. Each entry is charged its bitmap's
   * allocation size against a budget of 6 * 1024 * 1024 = 6,291,456 bytes, so a bitmap allocated
   * at 1,400,000 bytes uses about a fifth of it.
   */
  final LruCache<String, Bitmap> images =
      new LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
          return value.getAllocationByteCount();
        }
      };
  /**
   * Counted by entries, up to 200, and keyed by "public_id/index", the same id used for reveal
   * confirmations.
   */
  final LruCache<String, JSONObject> previews = new LruCache<>(200);
  /**
   * Media ids the user confirmed through the reveal sheet. These confirmations last until clear
   * empties the set.
   */
  final Set<String> revealedMedia = new HashSet<>();
  /**
   * Entries remove themselves when their WebView detaches.
   */
  final Set<WebView> players = new HashSet<>();
  /**
   * Only emptied by clear.
   */
  final Set<VideoView> videos = new HashSet<>();

  MediaCards(MainActivity activity) {
    this.activity = activity;
  }

  /** Runs load once the view is first visible while the activity is in the foreground. */
  private void whenVisible(View view, Runnable load) {
    ViewTreeObserver.OnPreDrawListener listener =
        new ViewTreeObserver.OnPreDrawListener() {
          final Rect rect = new Rect();

          @Override
          public boolean onPreDraw() {
            // Pre-draw runs before every frame, so this check repeats on each draw until the view
            // has a non-empty visible rectangle. Returning true never cancels drawing.
            if (activity.foreground && view.isShown() && view.getGlobalVisibleRect(rect)) {
              if (view.getViewTreeObserver().isAlive()) {
                // The listener removes itself before loading, so load runs at most once. The
                // isAlive check is needed because a dead observer throws on removal.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
              }
              load.run();
            }
            return true;
          }
        };
    view.getViewTreeObserver().addOnPreDrawListener(listener);
    // If the view is detached before it ever became visible, the pre-draw listener is dropped and
    // load never runs, even if the view is attached again later. This listener also removes itself
    // on that first detach.
    view.addOnAttachStateChangeListener(
        new View.OnAttachStateChangeListener() {
          @Override
          public void onViewAttachedToWindow(View ignored) {}

          @Override
          public void onViewDetachedFromWindow(View detached) {
            if (detached.getViewTreeObserver().isAlive()) {
              detached.getViewTreeObserver().removeOnPreDrawListener(listener);
            }
            detached.removeOnAttachStateChangeListener(this);
          }
        });
  }

  static Uri http(String value) {
    try {
      Uri uri = Uri.parse(value);
      if (uri.getUserInfo() != null || uri.getHost() == null) return null;
      if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) return uri;
    } catch (Exception ignored) {
    }
    return null;
  }

  /** Renders the body with clickable spans over its link ranges. */
  TextView text(JSONObject item) {
    String body = Community.str(item, "body");
    TextView view = activity.txt("", 16, WHITE, null);
    view.setLineSpacing(activity.dp(2), 1);
    SpannableString text = new SpannableString(body);
    JSONArray links = Community.list(item, "links");
    for (int i = 0; i < links.length(); i++) {
      JSONObject link = links.optJSONObject(i);
      Uri url = http(Community.str(link, "url"));
      if (url == null) continue;
      try {
        // The link's start is counted in code points and is converted here to a UTF-16 index. In
        // "😀 see" the emoji takes two chars, so a start of 2 maps to index 3, the 's'. A bad
        // offset or a missing key throws, and that link is simply skipped.
        int start = body.offsetByCodePoints(0, link.getInt("start"));
        String label = Community.str(link, "text");
        // The span is applied only where the stored label really appears at that offset. Otherwise
        // the text stays plain.
        if (!label.isEmpty() && body.startsWith(label, start)) {
          text.setSpan(
              new ClickableSpan() {
                @Override
                public void onClick(View view) {
                  activity.external(url);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                  paint.setColor(WHITE);
                  paint.setUnderlineText(true);
                }
              },
              start,
              start + label.length(),
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      } catch (IndexOutOfBoundsException | JSONException ignored) {
      }
    }
    view.setText(text);
    // The movement method is needed for the spans to receive taps. It is set whenever the array is
    // non-empty, even if no span was applied.
    if (links.length() > 0) view.setMovementMethod(LinkMovementMethod.getInstance());
    return view;
  }

  /** Shows the handle's initials, with the avatar image loaded over them once visible. */
  FrameLayout avatar(JSONObject author) {
    FrameLayout frame = new FrameLayout(activity);
    frame.setBackground(activity.bg(0xff202026, 32));
    frame.setClipToOutline(true);
    String handle = Community.str(author, "handle");
    // Uses the first two chars of the handle, upper-cased with Locale.ROOT so the result does not
    // depend on the device language. An empty handle gives an empty label.
    TextView initials =
        activity.txt(
            handle.substring(0, Math.min(2, handle.length())).toUpperCase(Locale.ROOT),
            16,
            WHITE,
            activity.mono);
    initials.setGravity(Gravity.CENTER);
    frame.addView(initials, new FrameLayout.LayoutParams(FILL, FILL));
    String avatar = Community.str(author, "avatar_url");
    if (avatar.startsWith("/")) avatar = "https://" + activity.api.host + avatar;
    if (http(avatar) != null) {
      // Stacked above the initials but empty, so the initials show through until a bitmap arrives.
      ImageView image = new ImageView(activity);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      frame.addView(image, new FrameLayout.LayoutParams(FILL, FILL));
      String url = avatar;
      whenVisible(frame, () -> image(image, url));
    }
    return frame;
  }

  /**
   * Loads an https image off the UI thread, skipping local addresses and oversized bodies,
   * and caches the downsampled bitmap.
   */
  void image(ImageView view, String url) {
    // A cache hit is applied right away on the caller's thread, with no network work.
    Bitmap cached = images.get(url);
    if (cached != null) {
      view.setImageBitmap(cached);
      view.setVisibility(View.VISIBLE);
      return;
    }
    if (pool.isShutdown()) return;
    pool.execute(
        () -> {
          try {
            Uri uri = http(url);
            // Only https is downloaded, so plain http image links leave the view unchanged.
            if (uri == null || !"https".equals(uri.getScheme())) return;
            // Resolves the host and gives up if any of its addresses is any-local, loopback,
            // site-local, link-local or multicast.
            for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
              if (address.isAnyLocalAddress()
                  || address.isLoopbackAddress()
                  || address.isSiteLocalAddress()
                  || address.isLinkLocalAddress()
                  || address.isMulticastAddress()) return;
            }
            HttpsURLConnection connection =
                (HttpsURLConnection) new URL(url).openConnection();
            try {
              // Redirects are not followed, so a 3xx reply fails the 200 check below.
              connection.setInstanceFollowRedirects(false);
              connection.setConnectTimeout(3500);
              connection.setReadTimeout(5000);
              // An unknown length reports -1 and passes this check. The read loop below still
              // enforces the same 4 MiB limit on the actual body.
              if (connection.getResponseCode() != 200
                  || !String.valueOf(connection.getContentType()).startsWith("image/")
                  || connection.getContentLengthLong() > 4L * 1024 * 1024) return;
              byte[] bytes;
              try (InputStream stream = connection.getInputStream();
                  ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                  // For example, with 4,190,000 bytes held and 8,192 just read, the total of
                  // 4,198,192 exceeds 4,194,304, so the load stops. The streams are closed, and
                  // the finally block disconnects.
                  if (out.size() + read > 4 * 1024 * 1024) return;
                  out.write(buffer, 0, read);
                }
                bytes = out.toByteArray();
              }
              // This first decode reads only the dimensions and allocates no pixels, so
              // undecodable data is rejected cheaply.
              BitmapFactory.Options bounds = new BitmapFactory.Options();
              bounds.inJustDecodeBounds = true;
              BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
              if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
              BitmapFactory.Options options = new BitmapFactory.Options();
              options.inSampleSize = 1;
              // The sample size doubles until the longest side, after integer division, is at most
              // 700. A 3000 px side goes 3000, 1500, 750, 375, giving a sample size of 8.
              while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 700)
                options.inSampleSize *= 2;
              Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
              if (bitmap == null) return;
              // Cached before posting, so other views using the same URL get a hit even if this
              // view is gone.
              images.put(url, bitmap);
              activity.runOnUiThread(
                  () -> {
                    if (!activity.isDestroyed()) {
                      view.setImageBitmap(bitmap);
                      view.setVisibility(View.VISIBLE);
                    }
                  });
            } finally {
              connection.disconnect();
            }
          } catch (Exception ignored) {
          }
        });
  }

  /**
   * Adds one card per link that passes http, each separated by a 4 dp gap. A card shows the host
   * and the link text, plus a thumbnail that stays GONE until an image loads. The index i counts
   * skipped entries too, so mediaId and the preview path both follow the link's position in the
   * array.
   */
  void links(LinearLayout holder, JSONObject item) {
    JSONArray links = Community.list(item, "links");
    for (int i = 0; i < links.length(); i++) {
      JSONObject linkItem = links.optJSONObject(i);
      Uri url = http(Community.str(linkItem, "url"));
      if (url == null) continue;
      LinearLayout card = activity.col();
      card.setBackground(activity.bg(PANEL, 10));
      activity.pad(card, 11, 8, 11, 8);
      activity.space(holder, 4);
      // The card takes 75% of the screen width, capped at 300. A width of 360 gives 270, and 480
      // gives 300.
      int cardWidth = Math.min(300, (int) (activity.screenWidth() * .75f));
      activity.add(holder, card, cardWidth, WRAP);
      ImageView thumbnail = new ImageView(activity);
      thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
      thumbnail.setVisibility(View.GONE);
      activity.add(card, thumbnail, FILL, 125);
      activity.add(card, activity.txt(url.getHost(), 10, QUIET, activity.mono), FILL, WRAP);
      TextView title = activity.txt(Community.str(linkItem, "text"), 15, WHITE, activity.barlow);
      TextView detail = activity.txt("", 13, QUIET, null);
      title.setMaxLines(2);
      detail.setMaxLines(2);
      activity.add(card, title, FILL, WRAP);
      activity.add(card, detail, FILL, WRAP);
      activity.click(card, "Open " + url.getHost(), () -> activity.external(url));
      // For example, the third link of message "abc" becomes "abc/2".
      String mediaId = Community.str(item, "public_id") + "/" + i;
      String kind = Community.str(linkItem, "type");
      // Asks once per item for confirmation before showing media while sensitive gating is on.
      Consumer<Runnable> gate =
          load -> {
            // Only the play flavor gates media. There, load runs after the user taps Reveal, and
            // the recorded id skips the sheet for this item until clear. Other flavors load
            // directly.
            if (BuildConfig.FLAVOR.equals("play") && !revealedMedia.contains(mediaId)) {
              PlayContent.confirm(
                  activity,
                  () -> {
                    revealedMedia.add(mediaId);
                    load.run();
                  });
              return;
            }
            load.run();
          };
      if (kind.equals("video") || kind.equals("audio")) {
        // The player is built inside this card on tap, after the gate.
        TextView play =
            activity.link(
                kind.equals("video") ? "Play video" : "Play audio",
                () -> gate.accept(() -> player(card, linkItem, url)));
        activity.add(card, play, WRAP, WRAP);
      }
      Consumer<String> image =
          value -> {
            // In the play flavor, an unrevealed item gets a "Show media preview" link instead of a
            // download.
            if (value.isEmpty()) return;
            if (BuildConfig.FLAVOR.equals("play") && !revealedMedia.contains(mediaId)) {
              TextView button =
                  activity.link(
                      "Show media preview", () -> gate.accept(() -> image(thumbnail, value)));
              activity.add(card, button, WRAP, WRAP);
              return;
            }
            image(thumbnail, value);
          };
      // For image links, the link URL itself serves as the thumbnail.
      if (kind.equals("image")) image.accept(url.toString());
      Consumer<JSONObject> bind =
          preview -> {
            String previewTitle = Community.str(preview, "title");
            String description = Community.str(preview, "description");
            // restricted is always false outside the play flavor. It checks the title, the
            // description and the image URL text together.
            boolean restricted =
                PlayContent.restricted(
                    previewTitle + " " + description + " " + Community.str(preview, "image"));
            // Members without can_reveal_sensitive see the card emptied and made non-clickable,
            // leaving only a label. Members who may reveal keep the original link text, and the
            // image still goes through the gate.
            if (restricted && !activity.member.optBoolean("can_reveal_sensitive")) {
              card.removeAllViews();
              card.setOnClickListener(null);
              card.setContentDescription(null);
              activity.add(card, activity.txt("Sensitive content", 13, QUIET, activity.mono), FILL, WRAP);
              return;
            }
            if (!restricted) {
              if (!previewTitle.isEmpty()) title.setText(previewTitle);
              detail.setText(description);
            }
            image.accept(Community.str(preview, "image"));
          };
      // A cached preview binds immediately. Without one, only "link" entries or entries that carry
      // an embed are fetched; others keep just the basic card.
      JSONObject ready = previews.get(mediaId);
      if (ready != null) {
        bind.accept(ready);
      } else if (!kind.equals("link") && Community.str(linkItem, "embed").isEmpty()) {
        continue;
      } else {
        String path = "community/messages/" + Community.str(item, "public_id") + "/link-preview/" + i;
        // The fetch waits until the card is first visible. The result is cached even if the card
        // has since detached, but it is bound only to a card that is still attached in a live
        // activity.
        whenVisible(card, () -> {
          if (!pool.isShutdown())
            pool.execute(
                () -> {
                  try {
                    JSONObject preview = Community.map(activity.api.get(path));
                    previews.put(mediaId, preview);
                    activity.runOnUiThread(
                        () -> {
                          if (!activity.isDestroyed() && card.isAttachedToWindow()) bind.accept(preview);
                        });
                  } catch (Exception ignored) {
                  }
                });
        });
      }
    }
  }

  void player(LinearLayout card, JSONObject item, Uri url) {
    // The tag marks a card that already has a player, so repeated taps do nothing.
    if (card.getTag() != null) return;
    Uri embed = http(Community.str(item, "embed"));
    String host = url.getHost();
    boolean trusted =
        host != null
            && (host.equals("assets.band.example")
                || host.equals(activity.api.host)
                || host.endsWith(".r2.cloudflarestorage.com"));
    boolean allowed =
        embed != null
            && "https".equals(embed.getScheme())
            && Arrays.asList(
                    "www.youtube-nocookie.com",
                    "open.spotify.com",
                    "player.vimeo.com",
                    "fast.wistia.net")
                .contains(embed.getHost());
    // There are four outcomes. An allowed embed gets an iframe WebView. A trusted host with type
    // video gets a WebView video tag. Any other https URL gets a native VideoView. Anything else
    // is opened externally. For example, audio from the api host without an embed has !trusted
    // false but a type that is not "video", so it takes the VideoView path.
    if (!allowed && (!trusted || !"video".equals(Community.str(item, "type")))) {
      if ("https".equals(url.getScheme())) {
        VideoView video = new VideoView(activity);
        videos.add(video);
        card.setTag(video);
        MediaController controller = new MediaController(activity);
        video.setMediaController(controller);
        activity.add(card, video, FILL, 156);
        // The anchor is set after the video is added to the card, so the controls attach to the
        // laid-out view.
        controller.setAnchorView(video);
        video.setOnErrorListener(
            (ignoredPlayer, ignoredWhat, ignoredExtra) -> {
              activity.notice("Unable to play this media. Open the link to continue.");
              return true;
            });
        video.setVideoURI(url);
        video.start();
      } else {
        activity.external(url);
      }
      return;
    }
    WebView player = new WebView(activity);
    card.setTag(player);
    players.add(player);
    // JavaScript is on for the players, while file access, content access and DOM storage are off.
    player.getSettings().setJavaScriptEnabled(true);
    player.getSettings().setAllowFileAccess(false);
    player.getSettings().setAllowContentAccess(false);
    player.getSettings().setDomStorageEnabled(false);
    player.setWebViewClient(
        new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Sub-frame navigations, such as those inside the iframe, load in place. Main-frame
            // navigations are cancelled and passed to external.
            if (!request.isForMainFrame()) return false;
            activity.external(http(request.getUrl().toString()));
            return true;
          }
        });
    // URLs are HTML-encoded because they sit in single-quoted attributes. A ' becomes &#39;.
    String html =
        allowed
            ? "<iframe allow='encrypted-media; fullscreen' src='"
                + TextUtils.htmlEncode(embed.toString())
                + "'></iframe>"
            : "<video controls playsinline data-media-provider='r2' src='"
                + TextUtils.htmlEncode(url.toString())
                + "'></video><script type='module' src='/assets/js/r2-video.mjs'></script>";
    player.loadDataWithBaseURL(
        "https://" + activity.api.host + "/apps/nyx-chat/",
        "<!doctype html><meta name='viewport' content='width=device-width'>"
            + "<style>*{margin:0;border:0}body{background:black}iframe,video{width:100%;height:100vh;display:block}</style>"
            + html,
        "text/html",
        "UTF-8",
        null);
    activity.add(card, player, FILL, 160);
    player.addOnAttachStateChangeListener(
        new View.OnAttachStateChangeListener() {
          @Override
          public void onViewAttachedToWindow(View ignored) {}

          @Override
          public void onViewDetachedFromWindow(View ignored) {
            players.remove(player);
            player.stopLoading();
            player.onPause();
            // destroy is posted so it runs after the detach callback has returned.
            player.post(player::destroy);
          }
        });
  }

  /**
   * resume below restarts only WebViews. VideoViews stay paused until the user presses play in
   * their controller.
   */
  void pause() {
    for (WebView player : players) player.onPause();
    for (VideoView video : videos) video.pause();
  }

  void resume() {
    for (WebView player : players) player.onResume();
  }

  /**
   * Stops and forgets the native videos, and forgets previews and reveal confirmations. The bitmap
   * cache, the pool and the tracked WebViews are kept.
   */
  void clear() {
    pause();
    for (VideoView video : videos) video.stopPlayback();
    videos.clear();
    previews.evictAll();
    revealedMedia.clear();
  }

  /**
   * Final teardown: shutdownNow interrupts running tasks, and later image and preview requests
   * return early.
   */
  void stop() {
    clear();
    pool.shutdownNow();
    images.evictAll();
  }
}
