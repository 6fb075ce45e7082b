/*
 * Decides whether a "New" mark should show for announcements. It fetches an RSS feed at most once
 * every ten minutes, takes the pubDate of the first item it can parse, and stores it when it is
 * newer than the stored time. It then compares the stored time with the time the user last opened
 * the announcement page. The result is broadcast. A lazily created singleton holds the last check
 * time and the dialog flag, and a static flag makes a call that arrives during a running check
 * return without checking. startCheckAnnounce starts an intent service for this, except in OEM
 * package builds.
 */
package jp.dranorel.management;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.DranoRelIntentService;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PackageUtils;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.preference.MotSettings;

import org.xmlpull.v1.XmlPullParser;

public class CheckAnnounceManager {
  private static final String TAG = "CheckAnnounceManager";

  private static final String USER_AGENT;
  static {
    USER_AGENT = new StringBuilder()
            .append("MOT/Phone ")
            .append(DranoRelApp.getVersionName())
            .append(" (Android OS ")
            .append(Build.VERSION.RELEASE)
            .append(")")
            .toString();
  }

  private boolean hasNew = false;
  /**
   * Kept only in memory and starts at 0, so the first check after the process starts always
   * fetches the feed.
   */
  private long lastCheckTime;
  private boolean showNewAnnounceDialog = true;

  private static CheckAnnounceManager sInstance = null;
  private static boolean sProgress = false;

  private static CheckAnnounceManager getInstance() {
    if (sInstance == null) {
      sInstance = new CheckAnnounceManager();
    }
    return sInstance;
  }

  public static void setShowNewAnnounceDialog(boolean showNewAnnounceDialog) {
    CheckAnnounceManager inst = getInstance();
    inst.showNewAnnounceDialog = showNewAnnounceDialog;
  }

  public static boolean isShowNewAnnounceDialog() {
    CheckAnnounceManager inst = getInstance();
    return inst.showNewAnnounceDialog;
  }

  public static void checkNewAnnounce() {
    // Returns without setting the in-progress flag and without sending any broadcast.
    if (!NetworkMonitor.hasNetworkConnection()) {
      // ネットワークに接続されていない場合は処理中とせずすぐに戻る
      return;
    }

    // 処理中の場合は何もしない
    if (sProgress) {
      return;
    }
    // 処理中をセット
    sProgress = true;
    CheckAnnounceManager inst = getInstance();
    boolean ret = inst.checkNewAnnounceImpl();
    // Listeners get the decision for the "New" mark, whether or not the feed was fetched this
    // time.
    LocalBroadcastReceiver.sendNewAnnounceCheckedIntent(ret);

    // 処理完了をセット
    sProgress = false;
  }

  private boolean checkNewAnnounceImpl() {
    long now = System.currentTimeMillis();
    long serverUpdateTime = MotSettings.AnnounceInfo.getLastServerUpdateTime();

    // 600000 ms is ten minutes. For example, with lastCheckTime 1,000,000 and now 1,500,000, the
    // sum 1,600,000 is not below now, so the stored time is reused. A stored time of 0 means no
    // fetch has succeeded yet and forces a fetch.
    if (lastCheckTime + 600000L < now  || serverUpdateTime == 0L) {
      // サーバから最新のアナウンス取得時間を取得する場合
      Map<String, String> requestProperty = new HashMap<>();
      requestProperty.put("User-Agent", USER_AGENT);

      String rssUrl = "https://news.example/category/news/feed";
      HttpURLConnection conn = HttpConnUtils.sendGetRequest(rssUrl, requestProperty, null);
      InputStream iStream = null;
      XmlPullParser xpp = Xml.newPullParser();
      String curTag = null;
      long updateTime = 0;
      int event = XmlPullParser.END_DOCUMENT;

      try {
        if (conn != null) {
          LogUtils.put(null, "url: " + rssUrl + ", response: " + conn.getResponseCode() + " " + conn.getResponseMessage());
          // A body from a non-200 response is still parsed; it usually holds no item with a
          // pubDate, so updateTime stays 0.
          if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            iStream = conn.getInputStream();
          }
          else {
            iStream = conn.getErrorStream();
          }

          if (iStream != null) {
            xpp.setInput(iStream, "UTF-8");
            event = xpp.getEventType();
            // curTag marks being inside an item, so a channel-level pubDate outside any item is
            // ignored.
            while (event != XmlPullParser.END_DOCUMENT) {
              if (event == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if ("item".equals(name)) {
                  curTag = "item";
                }
                else if ("pubDate".equals(name) && "item".equals(curTag)) {
                  String text = xpp.nextText();
                  updateTime = parseToEpochTime(text);
                }
              } else if (event == XmlPullParser.END_TAG) {
                if ("item".equals(xpp.getName())) {
                  curTag = null;
                }
              }
              // The loop stops at the first item whose pubDate parses to a positive time; that
              // leaves event short of END_DOCUMENT for the drain below.
              if (updateTime > 0) {
                break;
              }
              event = xpp.next();
            }
          }

        }
      } catch (Exception e) {
        // On any error the stored time is left as it is, unless updateTime was already set before
        // the failure.
        LogUtils.put(null, "checkNewAnnounce error: " + Log.getStackTraceString(e));
      } finally {
        if (conn != null) {
          // 残りを読み捨ててから切断する
          while (event != XmlPullParser.END_DOCUMENT) {
            try {
              event = xpp.next();
            } catch (Exception ignore) {
              break;
            }
          }
          conn.disconnect();
        }
      }

      // The stored server time only moves forward; an older or zero result leaves it unchanged.
      if (updateTime > serverUpdateTime) {
        // 取得したアナウンスの更新時間を保存しておく
        MotSettings.AnnounceInfo.setLastServerUpdateTime(updateTime);
        serverUpdateTime = updateTime;
      }

      // This is updated even when the fetch failed, so the next try waits ten minutes unless the
      // stored time is still 0.
      lastCheckTime = now;
    }

    // The mark shows when the page was last opened before the newest announcement, or when no
    // server time has been stored yet.
    long checkedTime = MotSettings.AnnounceInfo.getCheckAnnouncePageTime();
    // アナウンス情報をユーザが閲覧するページを開いたことがあるかどうか、
    // アナウンス自体が最新であるかどうかでNewマークの表示有無を検討する
    if (checkedTime < serverUpdateTime || serverUpdateTime == 0L) {
      // Newマークを表示する
      return true;
    }

    return false;
  }

  /**
   * Parses an RSS pubDate into epoch milliseconds, or returns 0 when the text does not match the
   * pattern. Group 2 is the day, 3 the month name, 4 the year, 5 to 7 the time and 8 the zone. The
   * day and the time fields need exactly two digits.
   */
  private long parseToEpochTime(String pubDate) {
    // 形式: Day, DD Mon YYYY HH:MM:SS Zone
    Pattern pattern = Pattern.compile("^(.+), (\\d{2}) (.+?) (\\d{4}) (\\d{2}):(\\d{2}):(\\d{2}) (.+)$");
    Matcher matcher = pattern.matcher(pubDate);

    if (matcher.matches()) {
      String zone = matcher.group(8);
      // For example, "+0900" becomes "GMT+0900". Names such as "GMT" pass through unchanged, and
      // an ID that TimeZone does not recognize falls back to GMT.
      if (zone.startsWith("+") || zone.startsWith("-")) {
        // 数値オフセット (+hhmm / -hhmm) は GMT を付けて TimeZone の ID 形式にする
        zone = "GMT" + zone;
      }
      // The calendar starts at the current time, so a month name that matches none of the twelve
      // keeps the current month.
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zone));
      calendar.set(Calendar.YEAR, Integer.parseInt(matcher.group(4)));

      String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
      for (int i = 0; i < 12; i++) {
        if (month[i].equals(matcher.group(3))) {
          calendar.set(Calendar.MONTH, i);
        }
      }

      calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(2)));
      calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(5)));
      calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(6)));
      calendar.set(Calendar.SECOND, Integer.parseInt(matcher.group(7)));
      // Milliseconds are cleared so the result has no leftover milliseconds from the current time.
      calendar.set(Calendar.MILLISECOND, 0);

      return calendar.getTimeInMillis();
    }
    return 0;
  }

  /**
   * アナウンスをチェックするIntentServiceを開始する。
   */
  public static void startCheckAnnounce() {
    Context context = DranoRelApp.getInstance();
    Intent intent = null;
    // For OEM package types no intent is built, so nothing is started.
    if(!PackageUtils.isPackageTypeOEM()) {
      intent = new Intent(context, DranoRelIntentService.class);
      intent.setAction("checkAnnouncement");
    }

    if (intent != null) {
      ContextCompat.startForegroundService(context, intent);
    }
  }
}
