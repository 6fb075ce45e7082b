/*
 * Sends error log files to a fixed HTTPS endpoint and builds the device parameters that go with
 * them. uploadFiles collects the readable files, takes parameters from getOptions and drops some
 * of them, tags "t" with the SIP account of the first user agent it finds, and sizes a timeout
 * from the total file size. It then posts everything through HttpConnUtils and turns the server's
 * short reply into success or a logged reason. getKeyCode derives the "k" value from today's date,
 * so that value changes daily.
 */
package jp.dranorel.management;

import android.os.Build;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.dranorel.GlobalParam;
import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.ui.Receiver;

public class DLCenterUtils {
  private static final String SCHEME = "https";
  /**
   * Chosen once when the class initializes: the first host if the default locale language is
   * Korean ("ko"), otherwise the second; a later locale change does not move it.
   */
  private static final String SERVER_ADDR = "ko".equals(Locale.getDefault().getLanguage())
          ? "soft.service.example" : "phone.service.example";

  private static final String CMD_UPLOAD_FILE = "/errlog.aspx";

  private static String getUploadFileUri() {
    return new StringBuilder().append(SCHEME).append("://")
                       .append(SERVER_ADDR).append(CMD_UPLOAD_FILE).toString();
  }

  /**
   * エラーログファイルをアップロードする.
   * @return 正常にアップロードが完了した場合はtrue
   */
  public static boolean uploadFiles(File c, File l1, File l2, File ls) {
    // Only arguments that exist as regular files are sent; null or missing ones are left out, so
    // the map may be empty, and the fourth file goes under key "l3".
    Map<String, File> pair = new HashMap<String, File>(4);
    if (c != null && c.isFile()) { pair.put("c", c); }
    if (l1 != null && l1.isFile()) { pair.put("l1", l1); }
    if (l2 != null && l2.isFile()) { pair.put("l2", l2); }
    if (ls != null && ls.isFile()) { pair.put("l3", ls); }

    final Map<String, String> params = getOptions();
    params.remove("n");
    params.remove("w");
    params.remove("l");

    // The account comes from the active primary UA, then the active secondary UA, then the
    // transceiver UA; if none yields a profile, "t" stays the plain device model.
    SipdroidEngine engine = Receiver.engine();
    UserAgent ua = engine.getActivePrimaryUa();
    if (ua == null) {
      ua = engine.getActiveSecondaryUa();
    }
    if (ua == null) {
      ua = CallConnectionManager.getTransceiverUa();
    }
    UserAgentProfile profile = null;
    if (ua != null) {
      profile = ua.getUaProfile();
    }
    if (profile != null) {
      StringBuilder builder = new StringBuilder();
      builder.append(params.get("t"));
      builder.append("_").append(profile.username).append("@").append(profile.realm);
      params.put("t", builder.toString());
    }
    long sum = 0;
    for (String key : pair.keySet()) {
      File file = pair.get(key);
      sum += file.length();
    }
    // About one unit per 20000 bytes of upload, never below 60: 3,000,000 bytes give 150, while
    // 500,000 bytes give 25, which is raised to 60.
    int timeout = (int)(sum / 20000);
    if (timeout < 60) {
      timeout = 60;
    }
    HttpURLConnection httpConn = HttpConnUtils.sendPostRequest(getUploadFileUri(),
            "application/x-www-form-urlencoded",
            null,
            params, pair, timeout);
    if (httpConn != null) {
      String res = HttpConnUtils.getHttpResponse(httpConn);
      // Only reply "0" returns true; "1" to "3" are logged with their meaning, and any other or
      // missing reply is logged as unknown.
      if ("0".equals(res)) {
        return true;
      } else {
        String res_text = "";
        if (res != null) {
          switch (res) {
            case "1":
              res_text = "Authentication error.";
              break;
            case "2":
              res_text = "Failed to register in DB.";
              break;
            case "3":
              res_text = "Invalid access.";
              break;
            default:
              res_text = "(Unknown)";
          }
        } else {
          res_text = "(Unknown)";
        }
        LogUtils.put("SIP",
                "upload log files error: " + res_text);
      }
    } else {
      LogUtils.put("SIP",
                "upload log files error: Failed to connect server.");

    }
    return false;
  }

  public static HashMap<String, String> getOptions() {
    String versionNumber = DranoRelApp.getVersionNumber();
    String model = GlobalParam.MODEL;
    String deviceModel = GlobalParam.getPhoneModel();
    String osVersion = Build.VERSION.RELEASE;
    String deviceIdentifier = getKeyCode();
    String localeState = Locale.getDefault().getLanguage();

    HashMap<String, String> options = new HashMap<String, String>();
    options.put("k", deviceIdentifier);
    options.put("m", model);
    // Dots become underscores, so a release "12.1" is sent as "12_1"; the app version is changed
    // the same way.
    options.put("o", osVersion.replaceAll("\\.", "_"));
    options.put("t", deviceModel);
    options.put("v", versionNumber.replaceAll("\\.", "_"));
    options.put("l", localeState);
    return options;
  }

  private static String getKeyCode() {
    final char[] IDENTIFIER = { 'K', 'E', 'Y', 'C', 'H', 'A', 'R', 'S' };
    Calendar cal = Calendar.getInstance();
    // Today's date as a yyyymmdd number with the month made 1-based; it is subtracted from a fixed
    // constant and zero-padded to at least seven digits.
    int todayDate = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
        + cal.get(Calendar.DAY_OF_MONTH);
    String str = String.format("%07d", 30000000 - todayDate);
    char[] arg = str.toCharArray();

    // Interleave the identifier characters with the date digits in reverse order
    StringBuilder idBuilder = new StringBuilder(16);
    // With digits "1234567" the result is letter,7,letter,6,…,letter,1, and the eighth letter gets
    // no digit because the string has only seven.
    for (int i = 0; i < IDENTIFIER.length; i++) {

      idBuilder.append(IDENTIFIER[i]);
      if (i < arg.length) {
        idBuilder.append(arg[arg.length - 1 - i]);
      }
    }
    return idBuilder.toString();
  }
}
