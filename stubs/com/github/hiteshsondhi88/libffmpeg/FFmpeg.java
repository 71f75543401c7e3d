// Stand-in for the FFmpegAndroid library (com.writingminds:FFmpegAndroid), whose own ffmpeg
// binaries and CPU probe run only on Android devices. It hands the work on to the ffmpeg program
// of this machine (Debian's ffmpeg package), and has only the members that the app calls.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.AsyncTask;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs ffmpeg commands one at a time off the main thread and reports them to a handler on the
 * main thread.
 */
public class FFmpeg {
    private static FFmpeg instance;
    private String binary = "ffmpeg";
    private Command command;

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Looks for the ffmpeg program in the folders of PATH; with no PATH no program can be found
     * at all.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        String path = System.getenv("PATH");
        if (path == null) {
            throw new FFmpegNotSupportedException("No PATH to look for ffmpeg in.");
        }
        handler.onStart();
        File found = null;
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.isFile() && file.canExecute()) {
                found = file;
                break;
            }
        }
        if (found != null) {
            binary = found.getPath();
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
    }

    /** Runs ffmpeg with exactly these arguments. */
    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (command != null && command.getStatus() != AsyncTask.Status.FINISHED) {
            throw new FFmpegCommandAlreadyRunningException("An FFmpeg command is already running.");
        }
        command = new Command(cmd, handler);
        command.execute();
    }

    private class Command extends AsyncTask<Void, String, Integer> {
        private final String[] cmd;
        private final ExecuteBinaryResponseHandler handler;
        private final StringBuilder output = new StringBuilder();

        Command(String[] cmd, ExecuteBinaryResponseHandler handler) {
            this.cmd = cmd;
            this.handler = handler;
        }

        @Override
        protected void onPreExecute() {
            handler.onStart();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            List<String> args = new ArrayList<>();
            args.add(binary);
            args.addAll(Arrays.asList(cmd));
            try {
                Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    publishProgress(line);
                }
                return process.waitFor();
            } catch (Exception e) {
                output.append(e).append('\n');
                return -1;
            }
        }

        @Override
        protected void onProgressUpdate(String... lines) {
            handler.onProgress(lines[0]);
        }

        @Override
        protected void onPostExecute(Integer exitCode) {
            if (exitCode == 0) {
                handler.onSuccess(output.toString());
            } else {
                handler.onFailure(output.toString());
            }
            handler.onFinish();
        }
    }
}
