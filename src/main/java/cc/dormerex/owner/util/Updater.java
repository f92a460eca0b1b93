/*
 * Checks for a newer app build off the main thread and asks the user on the main thread whether to
 * download it. checkUpdate fetches and parses the update JSON on an RxJava io thread. It then
 * compares the JSON's versionCode with the installed one from App.versionCode. The download button
 * opens the given URL with ACTION_VIEW. A failure in any step stays silent unless the check is
 * manual.
 */
package cc.dormerex.owner.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import cc.dormerex.owner.R;

import chihane.utils.App;
import chihane.utils.T;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads the update info, JSON {"versionCode": n, "url": "..."}, from update_url and offers the
 * download when its versionCode is above the installed one.
 */
public class Updater {
    private final Activity activity;

    public Updater(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param manual 手动检查时，已是最新版本或检查失败也给出提示
     */
    public void checkUpdate(boolean manual) {
        String updateUrl = activity.getString(R.string.update_url);
        // Building the JSONObject inside the callable sends network and parse errors alike to the
        // error handler.
        Single.fromCallable(() -> new JSONObject(read(updateUrl)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    // Only a strictly greater code offers the download; e.g. a remote 12 against
                    // an installed 12 counts as current and toasts only when manual.
                    if (info.getInt("versionCode") > App.versionCode(activity)) {
                        Uri url = Uri.parse(info.getString("url"));
                        new AlertDialog.Builder(activity)
                                .setTitle("发现新版本")
                                .setMessage("是否下载新版本？")
                                .setPositiveButton("下载", (dialog, which) ->
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, url)))
                                .setNegativeButton("以后再说", null)
                                .show();
                    } else if (manual) {
                        T.showShort(activity, "已是最新版本");
                    }
                }, e -> {
                    if (manual) {
                        T.showShort(activity, "检查更新失败，请稍后再试");
                    }
                });
    }

    private static String read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter matches only at the input's start, so next returns the whole body
            // as one token; an empty body makes next throw, which fails the check.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            connection.disconnect();
        }
    }
}
