package com.dornero.nyxchat;

public final class R {
  private R() {}

  public static final class drawable {
    public static int chat_emblem = 2130968582;
    public static int chat_monochrome = 2130968584;
    public static int chat_maskable = 2130968583;
    public static int notification_icon = 2130968619;
    public static int auth_google = 2130968580;
    public static int auth_apple = 2130968576;
    public static int auth_facebook = 2130968578;
    public static int auth_patreon = 2130968581;
    public static int auth_discord = 2130968577;
    public static int auth_fanvue = 2130968579;
    public static int ui_back = 2130968626;
    public static int ui_close = 2130968627;
    public static int ui_edit = 2130968628;
    public static int ui_emoji = 2130968629;
    public static int ui_more = 2130968630;
    public static int ui_search = 2130968631;
    public static int ui_send = 2130968632;
    public static int ui_settings = 2130968633;

    private drawable() {}
  }

  public static final class font {
    public static int barlow = 2131034112;
    public static int mono = 2131034113;
    public static int wordmark = 2131034114;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;

    private mipmap() {}
  }

  public static final class string {
    public static int email_updates = 2131427355;
    public static int enable_dm_alerts = 2131427357;
    public static int enable_announcements = 2131427356;
    public static int accept_community_terms = 2131427328;
    public static int google_app_id = 2131427361;
    public static int gcm_defaultSenderId = 2131427359;
    public static int google_api_key = 2131427360;
    public static int project_id = 2131427362;

    private string() {}
  }

  public static final class style {
    public static int ChatTheme = 2131492864;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131623936;

    private xml() {}
  }
}
