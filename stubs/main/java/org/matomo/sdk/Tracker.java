// Replacement for the Matomo SDK's Tracker: sends requests of Matomo's HTTP tracking API to the tracker URL.
package org.matomo.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tracker {
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "matomo-sender");
        thread.setDaemon(true);
        return thread;
    });

    private final Random random = new SecureRandom();
    private final String apiUrl;
    private final int siteId;
    /**
     * A new random visitor id for each tracker and each app start; the Matomo SDK keeps its
     * visitor id in shared preferences across starts.
     */
    private final String visitorId = String.format("%016x", random.nextLong());
    /** Screens are tracked as paths under https://<package name>/. */
    private final String appUrl;
    /** The app install counts as a download of https://<package name>/<version code>. */
    private final String downloadUrl;

    @SuppressWarnings("deprecation") // versionCode: getLongVersionCode needs API 28
    Tracker(Context context, String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        appUrl = "https://" + context.getPackageName() + "/";
        int version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            version = 0;
        }
        downloadUrl = appUrl + version;
    }

    /** Queues one tracking request: the given parameters plus site, visitor and URL (the screen path or the download). */
    public void track(String screenPath, boolean download, Map<String, String> params) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("idsite", String.valueOf(siteId));
        query.put("rec", "1");
        query.put("url", download ? downloadUrl : appUrl + (screenPath == null ? "" : screenPath.replaceFirst("^/", "")));
        if (download) {
            query.put("download", downloadUrl);
        }
        query.putAll(params);
        query.put("_id", visitorId);
        query.put("apiv", "1");
        query.put("rand", String.valueOf(random.nextInt(Integer.MAX_VALUE)));
        SENDER.execute(() -> send(query));
    }

    /** One GET with the query string; a failed send is dropped. */
    private void send(Map<String, String> query) {
        try {
            StringBuilder url = new StringBuilder(apiUrl);
            char separator = '?';
            for (Map.Entry<String, String> parameter : query.entrySet()) {
                url.append(separator).append(parameter.getKey()).append('=')
                        .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
                separator = '&';
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            try {
                connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // dropped
        }
    }
}
