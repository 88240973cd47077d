package com.ralnorel.ralnorel;

public final class R {
  private R() {}

  public static final class drawable {
    public static int launch_background = 0x7f080097;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0024;

    private mipmap() {}
  }

  public static final class style {
    public static int LaunchTheme = 0x7f1100b0;
    public static int NormalTheme = 0x7f1100b1;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f130005;

    private xml() {}
  }
}
