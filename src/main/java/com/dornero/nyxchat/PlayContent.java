/*
 * Gates sensitive content for the play build flavor. restricted tests text against a
 * case-insensitive, Unicode-aware whole-word pattern. confirm shows a sheet whose reveal action
 * closes the sheet before running the callback.
 */
package com.dornero.nyxchat;

import java.util.regex.Pattern;

final class PlayContent {
  private static final Pattern SENSITIVE =
      Pattern.compile(
          "(?iu)\\b(?:nsfw|porn(?:ography|ographic)?|nudes?|nakenbilder|onlyfans|fanvue|"
              + "pornhub|xvideos|xhamster|redtube|uncensored|sin[-_ ]?bin|sexually explicit)\\b");

  /**
   * Other flavors and null text give false. Because of the word boundaries, "nsfw art" matches but
   * "nsfwx" does not.
   */
  static boolean restricted(String text) {
    return BuildConfig.FLAVOR.equals("play") && text != null && SENSITIVE.matcher(text).find();
  }

  static void confirm(MainActivity activity, Runnable reveal) {
    activity.showSheet("View sensitive content?", null);
    activity.note(activity.sheet, "This member shared content that may be explicit. Reveal it only if you want to see it.");
    activity.sheetAction("Reveal this item", () -> { activity.closeSheet(); reveal.run(); });
    activity.sheetAction("Keep hidden", activity::closeSheet);
  }
}
