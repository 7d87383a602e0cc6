package co.zw.niaxatechnologies.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.zw.niaxatechnologies.hotspot";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hotspot";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "3.0.1";
  public static final String START_URL = "https://hotspot.portal.example/portal?app=android";
  public static final boolean PLAY_CHANNEL = false;
  public static final String PRODUCT_ID = "hotspot";
  public static final String SIGNER_BUILD_SPKI = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyAUS/cfd7iEZapb5CHt2ojnoV722ntVXQ9fzqP7YtY/NCegz/wMpGvFPaOvZDLjcgr//x/XOUEaxqXxPlK+mFg==";
}
