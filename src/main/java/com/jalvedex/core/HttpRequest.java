/*
 * Builds and runs one HTTP request. Callers set the URL, post params, delegate and flags, then
 * call start, which either queues the request on AppRuntime.requestPoller or spawns a thread, so
 * execute always does the network work off the main thread. Execute attaches the session key as a
 * cookie and optionally as a sid query parameter, and sends multipart form data for POSTs. It
 * reads the body only on HTTP 200 and posts the outcome to the main thread. There a dispatchable
 * body is first split into server payloads, and only then does onFinished tell the delegate.
 */
package com.jalvedex.core;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * One HTTP request to the social server. It runs on the worker of AppRuntime.requestPoller and
 * calls its delegate on the main thread. A dispatchable response is a JSON array: each array in it
 * is a server payload for SocialManager.handleResponse, any other element is the request's own
 * result (getOriginalString).
 */
public class HttpRequest {

    /**
     * Exactly one of the two methods is called per execute; requestFinished comes only after any
     * payloads of a dispatchable response were handed to SocialManager.
     */
    public static interface RequestCallback {
        public void requestFailed(HttpRequest request, int errorCode);

        public void requestFinished(HttpRequest request);
    }

    protected URL url;
    protected boolean post;
    private RequestCallback delegate;
    private boolean requireSid;
    private boolean dispatchable;
    /**
     * Each entry is {name, bytes, Integer type}, kept in the order added; multipart writes the
     * parts in that order.
     */
    private final ArrayList<Object[]> postParams = new ArrayList<Object[]>();
    /**
     * Volatile because execute writes it on the main thread after a worker run while callers may
     * read it from elsewhere.
     */
    private volatile byte[] data;

    /**
     * @param post true to send a POST even without post params
     */
    public HttpRequest(URL url, boolean post) {
        this.url = url;
        this.post = post;
    }

    /**
     * The request's own result in a dispatched response (the first element that is not a payload
     * array); a response that is no JSON array is returned as it is.
     */
    public static String getOriginalString(String response) {
        if (response == null) {
            return null;
        }
        try {
            // Example: for [[5],"ok"] the inner array is skipped and "ok" is returned; an array
            // made only of payload arrays gives null, and text that does not parse as an array
            // comes back unchanged.
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                Object element = array.get(i);
                if (!(element instanceof JSONArray)) {
                    return element.toString();
                }
            }
            return null;
        } catch (Exception e) {
            return response;
        }
    }

    /**
     * A multipart POST field; type 0 is a text field, 1 a binary file, 2 a JPEG image.
     */
    public void addPostParam(String name, byte[] value, int type) {
        // The value array is stored as given and written to the body only when execute runs, so
        // later changes to it before then are sent.
        postParams.add(new Object[] { name, value, type });
    }

    public byte[] getData() {
        return data;
    }

    public void setDelegate(RequestCallback delegate) {
        this.delegate = delegate;
    }

    public void setDispatchable(boolean dispatchable) {
        this.dispatchable = dispatchable;
    }

    /**
     * Adds the session key as the "sid" parameter of the URL (besides the session cookie that every
     * request carries), for URLs that are stored and sent again later.
     */
    public void setRequireSid(boolean requireSid) {
        this.requireSid = requireSid;
    }

    /**
     * @param queued true to run after the requests queued before it, false to run at once on its
     *            own thread
     */
    public void start(boolean queued) {
        // Cleared before every run so getData returns null until this run succeeds.
        data = null;
        if (queued) {
            AppRuntime.requestPoller.add(this);
        } else {
            new Thread(new Runnable() {
                public void run() {
                    execute();
                }
            }, "HttpRequest").start();
        }
    }

    /**
     * Called on the main thread with the response in getData(); tells the delegate.
     */
    protected void onFinished() {
        if (delegate != null) {
            delegate.requestFinished(this);
        }
    }

    /**
     * Called on the main thread with the HTTP status, or -1 when the server could not be reached.
     */
    protected void onFailed(int errorCode) {
        if (delegate != null) {
            delegate.requestFailed(this, errorCode);
        }
    }

    /**
     * Runs the request on the calling (worker) thread and posts the outcome to the main thread.
     */
    final void execute() {
        HttpURLConnection connection = null;
        int code = -1;
        byte[] body = null;
        try {
            // Read at execution time, so a queued request carries the session current when it
            // runs, not when it was built.
            String sessionKey = UserSession.getInstance().getSessionKey();
            URL target = url;
            if (requireSid && sessionKey != null) {
                // Example: .../page?x=1 becomes .../page?x=1&sid=KEY, and .../page becomes
                // .../page?sid=KEY.
                target = new URL(url.toString() + (url.getQuery() == null ? "?" : "&") + "sid=" + Uri.encode(sessionKey));
            }
            connection = (HttpURLConnection) target.openConnection();
            // 15 s to connect and 30 s per read; a timeout throws and is reported as -1.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (sessionKey != null) {
                connection.setRequestProperty("Cookie", "sid=" + sessionKey);
            }
            // A POST is sent when asked for or when any param exists; with post true and no params
            // the body holds only the closing boundary.
            if (post || !postParams.isEmpty()) {
                String boundary = "----ppy" + System.nanoTime();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream out = connection.getOutputStream();
                out.write(multipart(boundary));
                out.close();
            }
            code = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, leaves body null, so the main
            // thread reports that status through onFailed.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0;) {
                    buffer.write(chunk, 0, n);
                }
                in.close();
                body = buffer.toByteArray();
            }
        } catch (Exception e) {
            // Every exception, from building the URL to reading the body, ends as error code -1.
            Logger.w(e, "Failed to request %s", url);
            code = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final byte[] response = body;
        final int errorCode = code;
        // post always queues the runnable on the main looper, since execute is running on a worker
        // thread here.
        PapayaUtils.post(new Runnable() {
            public void run() {
                if (response == null) {
                    onFailed(errorCode);
                    return;
                }
                // data is set before dispatch and onFinished so payload handlers and the delegate
                // can both read getData().
                data = response;
                if (dispatchable) {
                    dispatch(ReflectUtil.utf8String(response, null));
                }
                onFinished();
            }
        });
    }

    /**
     * Each element that is a JSON array goes to SocialManager.handleResponse in array order; other
     * elements are left for getOriginalString. A body that is not an array is logged, and the
     * delegate still gets requestFinished.
     */
    private void dispatch(String response) {
        try {
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONArray payload = array.optJSONArray(i);
                if (payload != null) {
                    SocialManager.getInstance().handleResponse(payload);
                }
            }
        } catch (Exception e) {
            Logger.w("Not a dispatchable response: %s", response);
        }
    }

    /**
     * For each param it writes a boundary line and a Content-Disposition header, then for types 1
     * and 2 a filename (the name plus .jpg or .bin) and a Content-Type. A blank line, the raw
     * bytes and CRLF follow, and a final boundary with trailing dashes closes the body.
     */
    private byte[] multipart(String boundary) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object[] param : postParams) {
            String name = (String) param[0];
            int type = (Integer) param[2];
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"").append(name).append('"');
            if (type == 0) {
                head.append("\r\n\r\n");
            } else {
                head.append("; filename=\"").append(name).append(type == 2 ? ".jpg" : ".bin").append("\"\r\n");
                head.append("Content-Type: ").append(type == 2 ? "image/jpeg" : "application/octet-stream").append("\r\n\r\n");
            }
            out.write(head.toString().getBytes("UTF-8"));
            out.write((byte[]) param[1]);
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }
}
