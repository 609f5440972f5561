/*
 * onCreate derives host and domain from the school address resource. It also builds the shared
 * Gson, the engines and the image loader, and restores the saved token. bindUrl builds every
 * server request from schoolHost and that token, while saveToken keeps the token field and the
 * stored preference in step. The message methods only forward to MessageEngine. The play cache
 * server is a loopback HTTP server on a background thread with one thread per connection, and it
 * serves the files M3U8DownService wrote for whichever user is logged in when a request arrives.
 */
package com.weldemex.kuozhi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.weldemex.kuozhi.Service.M3U8DownService;
import com.weldemex.kuozhi.Service.WeldemexMainService;
import com.weldemex.kuozhi.core.CoreEngine;
import com.weldemex.kuozhi.core.MessageEngine;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.TokenResult;
import com.weldemex.kuozhi.model.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: the school address, the logged-in user and the objects the screens share.
 */
public class WeldemexApp extends Application {

    private static final String PREFS = "weldemex";
    /**
     * The port is fixed. If it is busy, the server thread ends and resets its started flag.
     */
    private static final int PLAY_CACHE_PORT = 8800;

    /**
     * This stays null until saveToken sets it, which includes after a start with a restored token.
     */
    public User loginUser;
    public String token;
    /** e.g. http://localhost:8765/mapi_v2/ */
    public String schoolHost;
    /** e.g. http://localhost:8765 */
    public String host;
    /** e.g. localhost:8765 */
    public String domain;
    public Gson gson;
    public CoreEngine mEngine;
    public DisplayImageOptions mOptions;
    public AppConfig config;
    public HashMap<String, String> mWeixinShareTransactions;

    private MessageEngine mMessageEngine;
    private WeldemexMainService mService;

    /**
     * This flag is set under the class lock in startPlayCacheServer and cleared when the server
     * thread dies, so only one server thread runs at a time.
     */
    private static boolean sPlayCacheServerStarted;
    /** The app whose downloads the local play server serves. */
    private static volatile WeldemexApp sPlayCacheApp;

    /** The user's settings. */
    public static class AppConfig {
        /** 0: video lessons only on Wi-Fi; 1: on any network. */
        public int offlineType = 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        schoolHost = getString(R.string.school_host);
        Uri uri = Uri.parse(schoolHost);
        // getAuthority keeps any port, so both domain and host carry it.
        domain = uri.getAuthority();
        host = uri.getScheme() + "://" + domain;
        gson = new Gson();
        mEngine = new CoreEngine();
        mMessageEngine = new MessageEngine();
        config = new AppConfig();
        mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(mOptions).build());
        // Only the token is restored here. loginUser stays null until a token login stores a user.
        token = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
    }

    /** A request for schoolHost + path, carrying the token header when asked and logged in. */
    public RequestUrl bindUrl(String path, boolean addToken) {
        RequestUrl url = new RequestUrl(schoolHost + path);
        // An empty token is treated the same as no token, so no header is sent.
        if (addToken && token != null && token.length() > 0) {
            url.heads.put("token", token);
        }
        return url;
    }

    public void registMsgSource(MessageEngine.MessageCallback source) {
        mMessageEngine.registMsgSource(source);
    }

    public void unRegistMsgSource(MessageEngine.MessageCallback source) {
        mMessageEngine.unRegistMsgSource(source);
    }

    public void sendMsgToTarget(int code, Bundle data, Class target) {
        mMessageEngine.sendMsgToTarget(code, data, target);
    }

    public void sendMessage(String type, Bundle data) {
        mMessageEngine.sendMessage(type, data);
    }

    /** Keeps the session of a login and saves its token for the next start. */
    public void saveToken(TokenResult result) {
        // An empty TokenResult clears both fields and removes the stored token. This is how a
        // failed token login logs the user out.
        token = result.token;
        loginUser = result.user;
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (token == null) {
            editor.remove("token");
        } else {
            editor.putString("token", token);
        }
        // apply writes in the background. The fields above are already updated, so callers see the
        // change at once.
        editor.apply();
    }

    public WeldemexMainService getService() {
        // The service is created on first use and then reused, so every caller shares one
        // instance.
        if (mService == null) {
            mService = new WeldemexMainService(this);
        }
        return mService;
    }

    /** POSTs the params as form fields to url. */
    public void logToServer(String url, Map<String, String> params, AjaxCallback<String> callback) {
        // AQuery sends a params map as a POST form, and the body is delivered to the callback as a
        // String.
        new AQuery(this).ajax(url, params, String.class, callback);
    }

    public boolean getNetIsWiFi() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // This is false when no network is active, when it is not connected, or when it is mobile
        // data.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Starts, once, the local server that plays downloaded lessons: GET /playlist/<lessonId> gives
     * the logged-in user's stored playlist of that lesson with its segments at
     * /segment/<lessonId>/<n>.ts on this server.
     */
    public void startPlayCacheServer(Activity activity) {
        // The app reference is updated on every call. Only the first call, or the first call after
        // the server has died, starts a thread.
        synchronized (WeldemexApp.class) {
            sPlayCacheApp = this;
            if (sPlayCacheServerStarted) {
                return;
            }
            sPlayCacheServerStarted = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server is bound to localhost only, so it accepts connections from this
                    // device alone, with a backlog of 50.
                    ServerSocket server = new ServerSocket(PLAY_CACHE_PORT, 50, InetAddress.getByName("localhost"));
                    while (true) {
                        final Socket socket = server.accept();
                        // Each connection gets its own thread, so a slow transfer never holds up
                        // accept.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                answerPlayCache(socket);
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    Log.e("WeldemexApp", "play cache server stopped", e);
                    // e.g. the port was busy: the next page that starts it tries again
                    sPlayCacheServerStarted = false;
                }
            }
        }, "play-cache-server").start();
    }

    private static void answerPlayCache(Socket socket) {
        try {
            // Only the request line is used. Header lines are read up to the blank line and then
            // discarded.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String requestLine = in.readLine();
            String header;
            do {
                header = in.readLine();
            } while (header != null && header.length() > 0);
            String[] request = requestLine == null ? new String[0] : requestLine.split(" ");
            // For example, "GET /playlist/42 HTTP/1.1" splits to ["", "playlist", "42"], and
            // "/segment/42/3.ts" splits to ["", "segment", "42", "3.ts"]. Any other method gives
            // an empty path and a 404.
            String[] path = request.length > 1 && "GET".equals(request[0]) ? request[1].split("/") : new String[0];
            WeldemexApp app = sPlayCacheApp;
            // With nobody logged in, the lookup uses user 0.
            int userId = app.loginUser == null ? 0 : app.loginUser.id;
            byte[] body = null;
            String type = null;
            // The digit check runs before parseInt. A digit string too long for an int still
            // throws there, and the exception is logged with no response sent.
            if (path.length >= 3 && path[2].matches("\\d+")) {
                int lessonId = Integer.parseInt(path[2]);
                File dir = M3U8DownService.getLessonDir(app, userId, lessonId);
                if (path.length == 3 && "playlist".equals(path[1])) {
                    File playlist = new File(dir, M3U8DownService.PLAYLIST);
                    if (playlist.isFile()) {
                        // The stored playlist names its segments "<n>.ts"; point them at this server.
                        StringBuilder text = new StringBuilder();
                        String base = "http://localhost:" + PLAY_CACHE_PORT + "/segment/" + lessonId + "/";
                        for (String line : new String(M3U8DownService.readAll(new FileInputStream(playlist)), "UTF-8").split("\n")) {
                            text.append(line.length() > 0 && !line.startsWith("#") ? base + line : line).append('\n');
                        }
                        body = text.toString().getBytes("UTF-8");
                        type = "application/vnd.apple.mpegurl";
                    }
                } else if (path.length == 4 && "segment".equals(path[1]) && path[3].matches("\\d+\\.ts")) {
                    File segment = new File(dir, path[3]);
                    if (segment.isFile()) {
                        body = M3U8DownService.readAll(new FileInputStream(segment));
                        type = "video/mp2t";
                    }
                }
            }
            OutputStream out = socket.getOutputStream();
            // Unknown paths, non-numeric ids and missing files all get this empty 404.
            if (body == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            } else {
                // Content-Length and Connection: close tell the player where the body ends, since
                // the socket serves only this one request.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(body);
            }
            out.flush();
        } catch (Exception e) {
            Log.e("WeldemexApp", "play cache request failed", e);
        } finally {
            try {
                // The socket is closed after every request, whether it succeeded or not.
                socket.close();
            } catch (Exception e) {
                // closed already
            }
        }
    }
}
