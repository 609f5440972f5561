/*
 * Each start request runs on its own thread. The thread asks the server for the lesson, fetches
 * the playlist the lesson names and rewrites that playlist's segment lines to local numbered
 * names. It then fetches the segments one at a time in playlist order. The download row is reset
 * before the first segment and updated after each one, so a listener can read progress as
 * downloadNum of totalNum, and finished is set only after the last segment is written.
 * WeldemexApp's local play server reads this same directory through getLessonDir and PLAYLIST, so
 * both classes must keep the same layout.
 */
package com.weldemex.kuozhi.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.weldemex.kuozhi.WeldemexApp;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.LessonItem;
import com.weldemex.kuozhi.model.m3u8.M3U8DbModle;
import com.weldemex.kuozhi.util.M3U8Uitl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Downloads a video lesson for the logged-in user: its m3u8 playlist and every segment, into
 * files/m3u8/<userId>/<lessonId>/ as playlist.m3u8 and <n>.ts. Progress goes to the lesson's
 * download row and out as the broadcast DOWNLOAD_STATUS with extra lessonId.
 */
public class M3U8DownService extends Service {

    public static final String ACTION_DOWNLOAD_STATUS = "android.intent.action.DOWNLOAD_STATUS";
    public static final String PLAYLIST = "playlist.m3u8";

    /**
     * The ids reach onStartCommand as intent extras, and each call leads to its own download
     * thread there.
     */
    public static void startDown(Context context, int lessonId, int courseId, String title) {
        Intent intent = new Intent(context, M3U8DownService.class);
        intent.putExtra("lessonId", lessonId);
        intent.putExtra("courseId", courseId);
        context.startService(intent);
    }

    /** Where a user's download of a lesson is stored. */
    public static File getLessonDir(Context context, int userId, int lessonId) {
        // The path is under the app's private files directory and is split by user, so one user's
        // lookups never reach another user's files; for example, user 7 and lesson 42 give
        // files/m3u8/7/42.
        return new File(context.getFilesDir(), "m3u8/" + userId + "/" + lessonId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing extra reads as 0.
                    download(intent.getIntExtra("lessonId", 0), intent.getIntExtra("courseId", 0));
                } catch (Exception e) {
                    Log.e("M3U8DownService", "download failed", e);
                } finally {
                    // Stopping with this request's own id leaves the service running if a later
                    // start request has arrived since then.
                    stopSelf(startId);
                }
            }
        }).start();
        // If the process is killed, the download is not restarted on its own.
        return START_NOT_STICKY;
    }

    /**
     * Any network, status or file failure throws out of this method. The row is then left with
     * downloadNum at the last segment written and finished still 0.
     */
    private void download(int lessonId, int courseId) throws IOException {
        WeldemexApp app = (WeldemexApp) getApplication();
        int userId = app.loginUser.id;
        RequestUrl url = app.bindUrl("Lesson/getLesson", true);
        // Because params are set, fetch sends this request as a form POST, with the token header
        // that bindUrl added.
        url.setParams(new String[]{"courseId", String.valueOf(courseId), "lessonId", String.valueOf(lessonId)});
        LessonItem lesson = app.gson.fromJson(new String(fetch(url.url, url.getParams(), url.getHeads()), "UTF-8"), LessonItem.class);

        // Segments are stored as <n>.ts, and the stored playlist names them so.
        URL playlistUrl = new URL(lesson.mediaUri);
        ArrayList<URL> segments = new ArrayList<URL>();
        StringBuilder playlist = new StringBuilder();
        // Lines may end in LF or CRLF. Tag lines starting with # are kept unchanged.
        for (String line : new String(fetch(lesson.mediaUri, null, null), "UTF-8").split("\r?\n")) {
            line = line.trim();
            // A segment line is resolved against the playlist URL, so relative names work. It is
            // then replaced by its index: the third segment becomes 2.ts.
            if (line.length() > 0 && !line.startsWith("#")) {
                segments.add(new URL(playlistUrl, line));
                line = (segments.size() - 1) + ".ts";
            }
            playlist.append(line).append('\n');
        }
        File dir = getLessonDir(this, userId, lessonId);
        // This creates the user and lesson directories if they are missing. Files from an earlier
        // download of the lesson are overwritten.
        dir.mkdirs();
        write(new File(dir, PLAYLIST), playlist.toString().getBytes("UTF-8"));

        // The row is saved first and then read back for this user, lesson and domain. The counters
        // below are written on the object read back.
        M3U8Uitl.saveM3U8Model(this, lessonId, app.domain, userId);
        M3U8DbModle model = M3U8Uitl.queryM3U8Modle(this, userId, lessonId, app.domain, 2);
        model.totalNum = segments.size();
        model.downloadNum = 0;
        model.finished = 0;
        // The counters are reset before any segment is fetched, so a repeated download starts from
        // 0 of n.
        update(model);
        for (int i = 0; i < segments.size(); i++) {
            write(new File(dir, i + ".ts"), fetch(segments.get(i).toString(), null, null));
            // Once segment i is written the count becomes i + 1; for example, writing 0.ts makes
            // it 1.
            model.downloadNum = i + 1;
            update(model);
        }
        model.finished = 1;
        update(model);
    }

    /**
     * The row is written before the broadcast goes out, so a receiver that reads the row on the
     * broadcast sees the new counts. setPackage keeps the broadcast inside this app.
     */
    private void update(M3U8DbModle model) {
        M3U8Uitl.updateM3U8Model(this, model);
        sendBroadcast(new Intent(ACTION_DOWNLOAD_STATUS).setPackage(getPackageName()).putExtra("lessonId", model.lessonId));
    }

    /** The body of a GET, or of a form POST when form is given. */
    private static byte[] fetch(String address, Map<String, String> form, Map<String, String> heads) throws IOException {
        // Request headers are set before getOutputStream or getResponseCode, because both of those
        // connect.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            if (heads != null) {
                for (Map.Entry<String, String> head : heads.entrySet()) {
                    connection.setRequestProperty(head.getKey(), head.getValue());
                }
            }
            if (form != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> field : form.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // Fields are URL-encoded and joined with &; for example, a field a with the
                    // value "x y" is sent as a=x+y.
                    body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(field.getValue(), "UTF-8"));
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200 throws, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(address + " answered " + connection.getResponseCode());
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * This replaces any earlier contents of the file, and the stream is closed even when the write
     * fails.
     */
    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        // The whole body is held in memory, and an empty stream gives an empty array. The play
        // server in WeldemexApp uses this method too.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
