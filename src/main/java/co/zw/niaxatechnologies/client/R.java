package co.zw.niaxatechnologies.client;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int nit_blue = 0x7f020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int bi_app_indicator = 0x7f040000;
    public static int bi_arrow_clockwise = 0x7f040001;
    public static int bi_arrow_left = 0x7f040002;
    public static int bi_bag = 0x7f040003;
    public static int bi_bar_chart = 0x7f040004;
    public static int bi_bell = 0x7f040005;
    public static int bi_bicycle = 0x7f040006;
    public static int bi_bookmark = 0x7f040007;
    public static int bi_box_arrow_right = 0x7f040008;
    public static int bi_calendar3 = 0x7f040009;
    public static int bi_car_front = 0x7f04000a;
    public static int bi_cash_coin = 0x7f04000b;
    public static int bi_chat_square_text = 0x7f04000c;
    public static int bi_check_circle = 0x7f04000d;
    public static int bi_chevron_right = 0x7f04000e;
    public static int bi_cloud_sun = 0x7f04000f;
    public static int bi_credit_card = 0x7f040010;
    public static int bi_download = 0x7f040011;
    public static int bi_exclamation_triangle = 0x7f040012;
    public static int bi_eye = 0x7f040013;
    public static int bi_gear = 0x7f040014;
    public static int bi_geo_alt = 0x7f040015;
    public static int bi_grid = 0x7f040016;
    public static int bi_heart = 0x7f040017;
    public static int bi_house_door = 0x7f040018;
    public static int bi_info_circle = 0x7f040019;
    public static int bi_link_45deg = 0x7f04001a;
    public static int bi_moon = 0x7f04001b;
    public static int bi_patch_check_fill = 0x7f04001c;
    public static int bi_person_circle = 0x7f04001d;
    public static int bi_phone = 0x7f04001e;
    public static int bi_plus_circle = 0x7f04001f;
    public static int bi_router = 0x7f040020;
    public static int bi_scooter = 0x7f040021;
    public static int bi_search = 0x7f040022;
    public static int bi_shield_check = 0x7f040023;
    public static int bi_sliders = 0x7f040024;
    public static int bi_sun = 0x7f040025;
    public static int bi_three_dots = 0x7f040026;
    public static int bi_truck = 0x7f040027;
    public static int bi_wifi = 0x7f040028;
    public static int bi_x_lg = 0x7f040029;
    public static int ic_nit = 0x7f040030;
    public static int nit_brand = 0x7f040031;
    public static int parcel_artwork = 0x7f04003f;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f080001;
  }

  public static final class style {
    private style() {}

    public static int MarketContentDark = 0x7f090000;
    public static int MarketContentDarkDialog = 0x7f090001;
    public static int MarketContentLight = 0x7f090002;
    public static int MarketContentLightDialog = 0x7f090003;
    public static int NitTheme = 0x7f090004;
    public static int StoreContentDark = 0x7f090005;
    public static int StoreContentDarkDialog = 0x7f090006;
    public static int StoreContentLight = 0x7f090007;
    public static int StoreContentLightDialog = 0x7f090008;
  }

  public static final class xml {
    private xml() {}

    public static int files = 0x7f0b0000;
  }
}
