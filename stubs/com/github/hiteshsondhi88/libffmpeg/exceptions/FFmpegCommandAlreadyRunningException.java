// Stand-in for the FFmpegAndroid library's class of this name (see FFmpeg.java and README.md).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Thrown by FFmpeg.execute while an earlier command is still running. */
public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
