// Stand-in for PRDownloader's OnDownloadListener: told on the main thread when a download finished or failed.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();
    void onError(Error error);
}
