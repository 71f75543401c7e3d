// Stand-in for the FFmpegAndroid library's class of this name (see FFmpeg.java and README.md).
package com.github.hiteshsondhi88.libffmpeg;

/** Callbacks of FFmpeg.execute, delivered on the main thread; each does nothing unless overridden. */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
