package com.veldetec.autodev;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int window_background = 0x7f05005f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_notice = 0x7f07005d;

    public static int splash_icon_transparent = 0x7f07006b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_WudaoDev = 0x7f0e010e;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;

    public static int camera_paths = 0x7f100001;

    public static int data_extraction_rules = 0x7f100002;

    public static int network_security_config = 0x7f100004;
  }
}
