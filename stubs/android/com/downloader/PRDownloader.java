// Stand-in for PRDownloader: downloads over HTTP on worker threads, files by download id, with
// pause/resume/cancel; listeners are called on the main thread.
package com.downloader;

import android.content.Context;

import com.downloader.request.DownloadRequest;
import com.downloader.request.DownloadRequestBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PRDownloader {
    private static final ConcurrentHashMap<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, Object> locks = new ConcurrentHashMap<>();
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    // Nothing to set up: files go where each request says.
    public static void initialize(Context context) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    // A finished, failed or cancelled download is forgotten and reads UNKNOWN.
    public static Status getStatus(int downloadId) {
        DownloadRequest request = requests.get(downloadId);
        return request == null ? Status.UNKNOWN : request.getStatus();
    }

    public static void pause(int downloadId) {
        DownloadRequest request = requests.get(downloadId);
        if (request != null) request.pause();
    }

    // Continues a paused download from the bytes already written.
    public static void resume(int downloadId) {
        DownloadRequest request = requests.get(downloadId);
        if (request != null && request.getStatus() == Status.PAUSED) submit(request);
    }

    public static void cancel(int downloadId) {
        DownloadRequest request = requests.remove(downloadId);
        if (request != null) request.cancel();
    }

    public static void submit(DownloadRequest request) {
        DownloadRequest old = requests.put(request.getDownloadId(), request);
        if (old != null && old != request) old.pause();
        request.setStatus(Status.QUEUED);
        // Runs of one id (one file) take turns, so a new run never meets an ending run's temp file.
        Object lock = locks.computeIfAbsent(request.getDownloadId(), id -> new Object());
        executor.execute(() -> {
            synchronized (lock) {
                request.run();
            }
        });
    }

    public static void finish(DownloadRequest request) {
        requests.remove(request.getDownloadId(), request);
    }
}
