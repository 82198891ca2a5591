/*
 * Answers two yes/no questions about the device: whether an active network is connected and
 * whether external storage is mounted; both are stateless static checks.
 */
package jp.co.taldefen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * ネットワークと外部ストレージの状態を確認する
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * ネットワークに接続しているか（HttpRequestTaskと同じ判定）
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no default network, getActiveNetworkInfo returns null, so the null check below
        // yields false instead of throwing.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 外部ストレージがマウントされているか
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
