// Stand-in for PRDownloader's DownloadRequest: one HTTP download into dirPath/fileName. Bytes go to
// "<fileName>.temp" first (continued with a Range request after a pause) and the file is renamed on success.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final int downloadId;
    private volatile Status status = Status.UNKNOWN;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;
    private OnDownloadListener onDownloadListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        downloadId = (url + File.separator + dirPath + File.separator + fileName).hashCode();
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    // Queues the download and returns its id (the same url, dir and name give the same id).
    public int start(OnDownloadListener listener) {
        onDownloadListener = listener;
        PRDownloader.submit(this);
        return downloadId;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    // A running download stops at its next chunk and then reports the pause.
    public synchronized void pause() {
        if (status == Status.QUEUED) {
            status = Status.PAUSED;
            postPause();
        } else if (status == Status.RUNNING) {
            status = Status.PAUSED;
        }
    }

    public synchronized void cancel() {
        if (status != Status.RUNNING) tempFile().delete();
        status = Status.CANCELLED;
        mainHandler.post(() -> {
            if (onCancelListener != null) onCancelListener.onCancel();
        });
    }

    private synchronized boolean begin() {
        if (status != Status.QUEUED) return false;
        status = Status.RUNNING;
        return true;
    }

    private void postPause() {
        mainHandler.post(() -> {
            if (onPauseListener != null) onPauseListener.onPause();
        });
    }

    private File tempFile() {
        return new File(dirPath, fileName + ".temp");
    }

    // Runs on a worker thread; stops between chunks when paused or cancelled.
    public void run() {
        if (!begin()) return;
        mainHandler.post(() -> {
            if (onStartOrResumeListener != null) onStartOrResumeListener.onStartOrResume();
        });
        File temp = tempFile();
        HttpURLConnection connection = null;
        try {
            new File(dirPath).mkdirs();
            long written = temp.length();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (written > 0) connection.setRequestProperty("Range", "bytes=" + written + "-");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                Error error = new Error();
                error.setServerError(true);
                fail(error);
                return;
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) written = 0;
            long length = connection.getContentLengthLong();
            long total = length < 0 ? -1 : length + written;
            byte[] buffer = new byte[8192];
            long lastProgress = 0;
            int read;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp, append)) {
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                    if (status != Status.RUNNING) break;
                    long now = System.currentTimeMillis();
                    if (onProgressListener != null && now - lastProgress >= 100) {
                        lastProgress = now;
                        final Progress progress = new Progress(written, total);
                        mainHandler.post(() -> onProgressListener.onProgress(progress));
                    }
                }
            }
            if (status == Status.CANCELLED) {
                temp.delete();
                return;
            }
            if (read != -1) {
                postPause();
                return;
            }
            File file = new File(dirPath, fileName);
            file.delete();
            if (!temp.renameTo(file)) throw new IOException("cannot rename " + temp);
            status = Status.COMPLETED;
            PRDownloader.finish(this);
            mainHandler.post(() -> {
                if (onDownloadListener != null) onDownloadListener.onDownloadComplete();
            });
        } catch (IOException e) {
            if (status == Status.CANCELLED) {
                temp.delete();
                return;
            }
            Error error = new Error();
            error.setConnectionError(true);
            fail(error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void fail(Error error) {
        status = Status.FAILED;
        PRDownloader.finish(this);
        mainHandler.post(() -> {
            if (onDownloadListener != null) onDownloadListener.onError(error);
        });
    }
}
