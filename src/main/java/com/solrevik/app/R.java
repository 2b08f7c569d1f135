package com.solrevik.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int launch_background = 2131165374;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class raw {
    public static int neshan = 2131689472;

    private raw() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131820836;
    public static int NormalTheme = 2131820858;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131951618;

    private xml() {}
  }
}
