package com.brariro.scangate;

/**
 * Ressourcen-Konstanten der App.
 */
public final class R {

  public static final class style {
    public static final int Neo        = 0x7f050000;
    public static final int Neo_Black  = 0x7f050001;
    public static final int NeoDialog  = 0x7f050002;
    public static final int NeoPopup   = 0x7f050003;
  }

  public static final class string {
    public static final int app_name = 0x7f040000;
  }

  public static final class color {
    public static final int bg      = 0x7f010000;
    public static final int panel   = 0x7f010004;
    public static final int icon_bg = 0x7f010002;
    public static final int cyan    = 0x7f010001;
    public static final int violet  = 0x7f010006;
    public static final int text    = 0x7f010005;
    public static final int muted   = 0x7f010003;
  }

  public static final class drawable {
    public static final int ic_launcher_background  = 0x7f020015;
    public static final int ic_launcher_foreground  = 0x7f020016;
    public static final int ic_launcher_monochrome  = 0x7f020017;
    public static final int ic_add    = 0x7f020003;
    public static final int ic_photo  = 0x7f02001b;
    public static final int ic_text   = 0x7f020020;
    public static final int ic_more   = 0x7f020019;
    public static final int ic_copy   = 0x7f020009;
    public static final int ic_delete = 0x7f02000b;
    public static final int ic_flash  = 0x7f020010;
    public static final int ic_left   = 0x7f020018;
    public static final int ic_back   = 0x7f020005;
    public static final int ic_check  = 0x7f020007;
    public static final int ic_filter = 0x7f02000f;
    public static final int ic_rotate = 0x7f02001d;
    public static final int ic_search = 0x7f02001e;
    public static final int ic_flash_off = 0x7f020011;
    public static final int ic_fullscreen = 0x7f020012;
    public static final int ic_pdf    = 0x7f02001a;
    public static final int ic_share  = 0x7f02001f;
    public static final int ic_right = 0x7f02001c;
    public static final int ic_doc       = 0x7f02000c;
    public static final int ic_gallery   = 0x7f020013;
    public static final int ic_download  = 0x7f02000d;
    public static final int popup_bg = 0x7f020021;
    public static final int dialog_bg = 0x7f020002;
    public static final int ic_camera = 0x7f020006;
    public static final int ic_edit = 0x7f02000e;
    public static final int ic_close = 0x7f020008;
    public static final int ic_crop = 0x7f02000a;
    public static final int ic_auto = 0x7f020004;
    public static final int ic_info = 0x7f020014;
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f030000;
  }

}
