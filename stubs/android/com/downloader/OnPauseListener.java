// Stand-in for PRDownloader's OnPauseListener: told on the main thread when a download has paused.
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
