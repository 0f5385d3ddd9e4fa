package ke.co.satas.call;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ke.co.satas.call";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 210;
  public static final String VERSION_NAME = "1.0.210";
  public static final String API_BASE = "https://voip.provider.example/voip-api/v1/";
  public static final String TURN_HOST = "voip.provider.example";
  public static final int TURN_PORT = 3478;
  public static final String TURN_USER = "turnuser";
  public static final String TURN_PASSWORD = "PLACEHOLDER_USE_DYNAMIC_TURN_CREDS";
  public static final String SIP_DOMAIN = "voip.provider.example";
  public static final String WHATSAPP_SUPPORT = "15550100000";
}
