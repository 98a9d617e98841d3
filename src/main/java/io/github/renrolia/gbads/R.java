package io.github.renrolia.gbads;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 0x7f010000;
    private mipmap() {}
  }


  public static final class string {
    public static int app_name      = 0x7f020000;
    public static int files_not_now = 0x7f020001;
    public static int files_open    = 0x7f020002;
    public static int files_title   = 0x7f020003;
    public static int files_why     = 0x7f020004;
    public static int need_files    = 0x7f020005;
    private string() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f030000;
    private xml() {}
  }
}
