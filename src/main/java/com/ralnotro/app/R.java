package com.ralnotro.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 2130968608;
    public static int ic_launcher_foreground = 2130968609;
    public static int ic_logo_loop = 2130968610;
    public static int ic_sr_alert = 2130968615;
    public static int ic_sr_back = 2130968616;
    public static int ic_sr_calendar = 2130968617;
    public static int ic_sr_caption = 2130968618;
    public static int ic_sr_check = 2130968619;
    public static int ic_sr_chevron = 2130968620;
    public static int ic_sr_chevron_left = 2130968621;
    public static int ic_sr_folder = 2130968622;
    public static int ic_sr_image = 2130968623;
    public static int ic_sr_info = 2130968624;
    public static int ic_sr_key = 2130968625;
    public static int ic_sr_library = 2130968626;
    public static int ic_sr_lock = 2130968627;
    public static int ic_sr_pin = 2130968628;
    public static int ic_sr_play = 2130968629;
    public static int ic_sr_upload = 2130968630;
    public static int ic_sr_video = 2130968631;
    public static int ic_sr_x = 2130968632;

    private drawable() {}
  }

  public static final class font {
    public static int erode_500 = 2131034112;
    public static int erode_600 = 2131034113;
    public static int hanken_grotesk_400 = 2131034114;
    public static int hanken_grotesk_500 = 2131034115;
    public static int hanken_grotesk_600 = 2131034116;
    public static int hanken_grotesk_700 = 2131034117;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;
    public static int ic_launcher_round = 2131296257;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131427331;

    private string() {}
  }

  public static final class style {
    public static int Theme_RalnoTro = 2131492874;

    private style() {}
  }
}
