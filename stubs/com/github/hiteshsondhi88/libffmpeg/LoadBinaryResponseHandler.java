// Stand-in for the FFmpegAndroid library's class of this name (see FFmpeg.java and README.md).
package com.github.hiteshsondhi88.libffmpeg;

/** Callbacks of FFmpeg.loadBinary; each does nothing unless overridden. */
public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
