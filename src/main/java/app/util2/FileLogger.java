/*
 * Writes log messages to Logcat with the tag "SampleLog" and can also append them to a daily CSV
 * file on external storage. All state is static: a level threshold and a file flag, both set by
 * setLevel, plus the open file and writer chain. Each public log method checks the threshold and
 * sends a message prefixed with the caller's class, method and line to Logcat. When file logging
 * is on, the bare message is passed to writeToFile, which opens the file, writes, flushes and
 * closes it each time.
 */
package app.util2;

import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import app.common.LogLevel;

/**
 * ファイルを作成してログ出力をおこなう
 */
public class FileLogger {

    // デフォルトログ出力レベル
    private static LogLevel level = LogLevel.DEFAULT;
    // ファイル出力フラグ
    private static boolean fileLogging = false;

    // ファイルクラス
    private static File logFile = null;
    // FileOutputStream
    private static FileOutputStream fileStream = null;
    // OutputStreamWriter
    private static OutputStreamWriter writerStream = null;
    // Writer
    private static BufferedWriter writer = null;

    /**
     * ログ出力ファイル作成
     */
    private static void prepareLogFile() throws IOException {
        // SDカードにログ保存フォルダ作成
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/TsubameFieldTestLog_" + Build.MODEL);
        // ログファイルオブジェクト作成
        File file = new File(dir, DateFormat.format("yyyyMMdd_log", Calendar.getInstance()).toString() + ".csv");
        // ファイルが存在しない場合は書き込み用ファイル新規作成
        if (!dir.exists()) {
            // Create the folder (named after the device model) and the file before opening, so the
            // append stream has a path.
            dir.mkdirs();
        }

        if (!file.exists()) {
            file.createNewFile();
        }

        // すでにStream情報が存在し、かつ、ログファイル名が同じ場合は何もしない
        if (writer != null && writerStream != null && fileStream != null) {
            // Streams that are already open are reused only when they point to a file with the
            // same dated name; on a new day the name changes and the file is reopened.
            if (logFile == null || logFile.getName().equals(file.getName())) {
                return;
            }
        }

        // 出力先ファイルの開封
        openLogFile(file);
    }

    /**
     * INFOレベルのログを出力する。
     */
    public static void info(String msg) {
        // A call is written when the configured level's number is at most this call's level
        // number; info takes no throwable.
        if (level.getLevel() <= LogLevel.INFO.getLevel()) {
            Log.i("SampleLog",formatMessage(msg));
            if(fileLogging) {
                writeToFile(msg, null);
            }
        }
    }

    /**
     * Closes the writer, then the stream writer, then the file stream, each in its own try so one
     * failure does not skip the rest. The fields are then cleared so that prepareLogFile sees
     * nothing open.
     */
    private static void closeQuietly() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (Throwable e) {
            logThrowable(e);
        }
        try {
            if (writerStream != null) {
                writerStream.close();
            }
        } catch (Throwable e) {
            logThrowable(e);
        }
        try {
            if (fileStream != null) {
                fileStream.close();
            }
        } catch (Throwable e) {
            logThrowable(e);
        }
        writer = null;
        writerStream = null;
        fileStream = null;
    }

    /**
     * DEBUGレベルのログを出力する。
     */
    public static void debug(String msg, Throwable t) {
        // Returns early when the threshold is above DEBUG.
        if (level.getLevel() > LogLevel.DEBUG.getLevel()) {
            return;
        }

        // Logcat gets the caller-prefixed message, while the file gets only the bare message.
        Log.d("SampleLog",formatMessage(msg));
        if(fileLogging) {
            writeToFile(msg, null);
        }
    }

    /**
     * ERRORレベルのログを出力する。
     */
    public static void logError(String msg, Throwable t) {
        if (level.getLevel() > LogLevel.ERROR.getLevel()) {
            return;
        }
        // formatMessage must be called directly from here, because it finds the caller by a fixed
        // stack depth.
        final String msgTmp = formatMessage(msg);
        if(t == null) {
            Log.e("SampleLog", msgTmp);
        } else {
            Log.e("SampleLog", msgTmp, t);
            // Also prints the stack trace to standard error, in addition to Logcat.
            t.printStackTrace();
        }
        if(fileLogging) {
            writeToFile(msg, t);
        }
    }

    public static void logThrowable(Throwable t) {
        logError(null, t);
    }

    /**
     * フォーマットに従った文字列を出力する
     */
    private static String formatMessage(String msg) {
        // [0] is formatMessage and [1] the public log method, so [2] is its caller. Adding a frame
        // in between shifts the reported class and line.
        StackTraceElement el = new Throwable().getStackTrace()[2];
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(el.getClassName());
        sb.append("#");
        sb.append(el.getMethodName());
        sb.append(":");
        sb.append(el.getLineNumber());
        sb.append("] ");
        if(msg != null) {
            sb.append(msg);
        }
        return sb.toString();
    }

    /**
     * ログファイルの変更があったとき、またはログファイルが開かれていない場合にログファイルを開き直す。
     */
    private static void openLogFile(File file) throws FileNotFoundException, UnsupportedEncodingException {
        // 現在開いているログファイルがあれば閉じる
        closeQuietly();

        // The stream is opened in append mode, so all writes on the same day add to one file.
        logFile = file;

        // FileOutputStreamオブジェクト作成
        fileStream = new FileOutputStream(logFile, true);
        writerStream = new OutputStreamWriter(fileStream, "UTF-8");
        writer = new BufferedWriter(writerStream);
    }

    /**
     * ファイル処理
     */
    private static void writeToFile(String msg, Throwable t) {
        try {
            // Any exception from preparing or writing the file is swallowed, so a log call never
            // fails because of file problems.
            prepareLogFile();
            if (writer != null) {
                if (msg != null) {
                    writer.write(msg);
                    writer.newLine();
                }
                if (t != null && t.getMessage() != null) {
                    writer.write(t.getMessage());
                    writer.newLine();
                }
                writer.flush();
            }

        } catch (Exception e) {
            // no operation
        } finally {
            // Closing after every write means the next write always reopens the file.
            closeQuietly();
        }
    }

    /**
     * ログ出力レベルを変更する。
     */
    public static void setLevel(LogLevel level, boolean enable) {
        // The level and file flag change together, and the new threshold applies to the very next
        // log call.
        FileLogger.level = level;
        fileLogging = enable;
    }

    /**
     * WARNレベルのログを出力する。
     */
    public static void warn(String msg, Throwable t) {
        // Like logError, a throwable goes to Logcat with its stack trace; only its message text
        // goes into the file.
        if (level.getLevel() > LogLevel.WARN.getLevel()) {
            return;
        }

        final String msgTmp = formatMessage(msg);
        if(t == null) {
            Log.w("SampleLog", msgTmp);
        } else {
            Log.w("SampleLog", msgTmp, t);
            t.printStackTrace();
        }

        if(fileLogging) {
            writeToFile(msg, t);
        }
    }
}
