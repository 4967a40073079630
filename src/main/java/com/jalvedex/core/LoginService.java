/*
 * Builds and queues the device login request and counts how many are in flight. tryLogin raises
 * the counter before start, and either delegate callback lowers it, so isLoggingin stays true from
 * the call until the main thread reports the outcome. The request is dispatchable, so the server
 * payloads are handled before requestFinished runs.
 */
package com.jalvedex.core;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;

/**
 * Logs this device in to the social server: posts the api key, the device id and the stored
 * account cache to json_login. The dispatched answer (payloads -3 and 0) fills the session.
 */
public final class LoginService implements HttpRequest.RequestCallback {
    /**
     * Login requests started but not yet answered, guarded by this object's lock; it rises above 1
     * when tryLogin is called again before an earlier one ends.
     */
    private int running;

    public LoginService() {
    }

    public synchronized boolean isLoggingin() {
        return running > 0;
    }

    public void tryLogin() {
        Context context = AppRuntime.getApplicationContext();
        HttpRequest request = new HttpRequest(JsonUtils.createURL("json_login"), true);
        request.addPostParam("api_key", ReflectUtil.getBytes(ReflectUtil.nullAsEmpty(UserSession.getInstance().getApiKey())), 0);
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        request.addPostParam("device", ReflectUtil.getBytes(ReflectUtil.nullAsEmpty(device)), 0);
        File cacheFile = new File(context.getFilesDir(), HostConstants.cacheFileName);
        if (cacheFile.exists()) {
            byte[] cache = new byte[(int) cacheFile.length()];
            FileInputStream in = null;
            try {
                in = new FileInputStream(cacheFile);
                int read = 0;
                // One read may return fewer bytes than asked, so the loop continues until the
                // buffer is full or the stream ends.
                for (int n; read < cache.length && (n = in.read(cache, read, cache.length - read)) > 0;) {
                    read += n;
                }
                // Sent as a binary part (type 1); if reading fails, the cache part is skipped and
                // the login is still sent.
                request.addPostParam("cache", cache, 1);
            } catch (Exception e) {
                Logger.w(e, "Failed to read the account cache");
            } finally {
                ZipUtil.close(in);
            }
        }
        request.setDispatchable(true);
        request.setDelegate(this);
        synchronized (this) {
            running++;
        }
        request.start(true);
    }

    @Override
    public synchronized void requestFailed(HttpRequest request, int errorCode) {
        running--;
        Logger.w("Failed to login: %d", errorCode);
    }

    @Override
    public synchronized void requestFinished(HttpRequest request) {
        running--;
    }
}
