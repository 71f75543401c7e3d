// Stand-in for the FFmpegAndroid library's class of this name (see FFmpeg.java and README.md).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Thrown by FFmpeg.loadBinary where no ffmpeg program can be run at all. */
public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
