/*
 * Builds and upgrades a SQLite database from SQL kept in app assets under sql/create, sql/drop and
 * sql/update, each holding a file named as passed to the constructor. Creation runs the create
 * script. Upgrading backs data up, drops and recreates the tables, lets a subclass migrate data,
 * then restores it. A failing statement is logged and skipped, so the rest still run.
 */
package jp.dranorel.management;

import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;

/**
 * SQLiteOpenHelperの実装クラス.
 */
public class MotDBOpenHelper extends SQLiteOpenHelper {
  /**
   * Asset file name looked up under each SQL directory; the constructor sets it.
   */
  private static String SQL_FILE_NAME;
  private static final String DIR_CREATESQL = "sql/create";
  private static final String DIR_DROPSQL = "sql/drop";
  private static final String DIR_UPDATESQL = "sql/update";

  protected MotDBOpenHelper(String dbFileName, String dbName, int version) {
    super(DranoRelApp.getInstance(), dbName, null, version);
    SQL_FILE_NAME = dbFileName;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    try {
      execSql(db, DIR_CREATESQL + "/" + SQL_FILE_NAME);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Backup must run before the drop to keep the rows, and restore runs last into the recreated
    // tables; an IOException from a missing asset stops the remaining steps and is only printed.
    try {
      // 現在の状態をバックアップ
      execSql(db, DIR_UPDATESQL + "/backup_" + SQL_FILE_NAME);
      // テーブルを削除
      execSql(db, DIR_DROPSQL + "/" + SQL_FILE_NAME);
      // 最新のテーブルを作成
      onCreate(db);
      // データを最新状態に更新
      updateData(db, oldVersion);
      // データを復元
      execSql(db, DIR_UPDATESQL + "/restore_" + SQL_FILE_NAME);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * アップグレードでのデータの移行.
   * サブクラスでオーバーライドして実装
   * @param db データベース
   * @param oldVersion 前のバージョン
   */
  protected void updateData(SQLiteDatabase db, int oldVersion) {
  }

  /**
   * SQLファイルを実行する.
   * 指定したパスがディレクトリの場合は中のファイルを全て実行する。
   * @param db SQLiteDatabase
   * @param dirPath SQLファイルまたはその格納ディレクトリのパス
   * @throws IOException SQLファイルが存在しない場合の例外
   */
  private static void execSql(SQLiteDatabase db, String dirPath) throws IOException {
    AssetManager mang = DranoRelApp.getInstance().getResources().getAssets();
    // A file path lists as empty, so the else branch opens the path itself; for a directory each
    // entry runs in listing order, and entries that cannot be opened as files are skipped.
    String[] fileList = mang.list(dirPath);
    InputStream sqlIs;
    if (fileList.length > 0) {
      for (int i = 0; i < fileList.length; i++) {
        try {
          sqlIs = mang.open(dirPath + "/" + fileList[i]);
          // Every "/" in the text ends a statement, so no statement may contain one; empty pieces
          // are not run.
          for (String sql: readFile(sqlIs).split("/")) {
            if (!TextUtils.isEmpty(sql)) {
              safeExecSQL(db, sql);
            }
          }
        } catch (FileNotFoundException e) {
          continue;
        }
      }
    } else {
      sqlIs = mang.open(dirPath);
      for (String sql: readFile(sqlIs).split("/")) {
        if (!TextUtils.isEmpty(sql)) {
          safeExecSQL(db, sql);
        }
      }
    }
  }

  /**
   * SQLを実行する.
   * 実行時の例外時も処理を中断することなく続行する。
   * @param db SQLiteDatabase
   * @param sql SQLクエリ
   */
  private static void safeExecSQL(SQLiteDatabase db, String sql) {
    try {
      db.execSQL(sql);
    } catch (Exception e) {
      LogUtils.put("DB", "safeExecSQL(): " +  e);
    }
  }

  /**
   * SQLファイルを読み込む.
   * @param is SQLファイルの入力ストリーム
   * @return 中身のSQL
   * @throws IOException 読み込み時の例外
   */
  private static String readFile(InputStream is) throws IOException {
    BufferedReader br = null;
    try {
      br = new BufferedReader(new InputStreamReader(is, "UTF8"));
      StringBuilder builder = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) {
        // Lines are rejoined with "\n" so multi-line statements keep their breaks; closing the
        // reader also closes the asset stream.
        builder.append(line + "\n");
      }
      return builder.toString();
    } finally {
      if (br != null) {
        br.close();
      }
    }
  }
}
