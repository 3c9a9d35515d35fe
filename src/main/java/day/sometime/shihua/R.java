package day.sometime.shihua;

public final class R {
  private R() {}

  public static final class style { private style() {} public static int AppTheme = 2131361792; }

  public static final class color {
    private color() {}
    public static int ink   = 0x7F020000;
    public static int paper = 0x7F020003;
    public static int zhu   = 0x7F020006;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_fg   = 0x7F040000;
    public static int ic_mono = 0x7F040001;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher    = 0x7F080000;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules         = 0x7F0C0000;
    public static int data_extraction_rules = 0x7F0C0001;
    public static int share_paths          = 0x7F0C0002;
  }
}
