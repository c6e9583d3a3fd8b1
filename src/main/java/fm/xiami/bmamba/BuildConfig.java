package fm.xiami.bmamba;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
