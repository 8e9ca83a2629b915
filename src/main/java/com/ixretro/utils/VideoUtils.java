/*
 * Squares a video by running a bundled ffmpeg binary as a child process. makeSquare asks
 * getFfmpegPath for the executable, which on first use copies it out of the app's assets into the
 * private files directory and marks it executable. It then builds one command line, runs it
 * through execCommand and swaps the output file over the input. Everything is synchronous and
 * blocks the caller until ffmpeg exits.
 */
package com.ixretro.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class VideoUtils {
    private static final String TAG = VideoUtils.class.getSimpleName();

    /**
     * Relative path used both as the asset name and under getFilesDir for the extracted copy.
     */
    private static final String FFMPEG_BINARY_PATH = "bin/ffmpeg";

    private VideoUtils() {
        // utility class; do nothing
    }

    /**
     * Scales the shorter side down to newWidthHeight with aspect kept, then crops a square, which
     * ffmpeg centres by default. For example, 1920x1080 at 480 becomes about 853x480 and then
     * 480x480. A shorter side below the target shrinks the square and never upscales. This runs
     * synchronously; the square video replaces the given file, and the result tells whether it did.
     */
    public static boolean makeSquare(Context context, File videoFile, int oldWidth, int oldHeight,
            int newWidthHeight) {
        String ffmpegPath = getFfmpegPath(context);
        if (ffmpegPath != null) {
            int smallestSide = Math.min(oldWidth, oldHeight);
            String scaleFilter = "";
            if (smallestSide > newWidthHeight) {
                // -1 tells the ffmpeg scale filter to derive that side from the other and keep the
                // aspect ratio, so only the shorter side is fixed to the target.
                int newWidth = -1;
                int newHeight = -1;
                if (oldWidth < oldHeight) { // portrait
                    newWidth = newWidthHeight;
                } else { // landscape
                    newHeight = newWidthHeight;
                }
                scaleFilter = String.format("scale=%d:%d,", newWidth, newHeight);
            } else if (smallestSide < newWidthHeight) {
                newWidthHeight = smallestSide;
            }
            // Output goes beside the input with a suffix. -y lets ffmpeg overwrite a leftover file
            // from an earlier run, and -c:a copy passes audio through without re-encoding. For
            // 1920x1080 at 480 the filter reads scale=-1:480,crop=480:480.
            File squareFile = new File(videoFile.getPath() + ".square.mp4");
            String cmdString = String.format(ffmpegPath
                            + " -y -i %s -filter:v %scrop=%d:%d -c:a copy %s",
                    videoFile.getPath(), scaleFilter, newWidthHeight, newWidthHeight, squareFile.getPath());
            long startTime = System.currentTimeMillis();
            // The rename is tried only after ffmpeg exits with code 0; if either step fails the
            // result is false and the original file stays in place.
            boolean squared = execCommand(cmdString) != null && squareFile.renameTo(videoFile);
            LogUtils.i(TAG, String.format("Time to transcode video: %f s",
                    ((float) (System.currentTimeMillis() - startTime)) / 1000));
            return squared;
        }
        return false;
    }

    /**
     * Returns the absolute path of a usable binary or null on any failure. An existing copy is
     * reused as is; a missing one is written to a .tmp sibling and then renamed, so a copy cut
     * short never sits at the final path.
     */
    private static String getFfmpegPath(Context context) {
        String ffmpegPath = null;

        try {
            File ffmpegFile = new File(context.getFilesDir(), FFMPEG_BINARY_PATH);
            if (!ffmpegFile.exists()) {
                // Create parent directories if necessary
                if (!ffmpegFile.getParentFile().exists() && !ffmpegFile.getParentFile().mkdirs()) {
                    LogUtils.i(TAG, "Unable to create parent directories");
                    return ffmpegPath;
                }

                // Copy binary from assets directory to a temporary file, then move it into place
                File tmpFile = new File(ffmpegFile.getParentFile(), ffmpegFile.getName() + ".tmp");
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = context.getAssets().open(FFMPEG_BINARY_PATH);
                    fos = new FileOutputStream(tmpFile);

                    byte[] data = new byte[4096];
                    int count;

                    while ((count = is.read(data)) > 0) {
                        fos.write(data, 0, count);
                    }

                    fos.close();
                    is.close();
                } finally {
                    closeQuietly(fos);
                    closeQuietly(is);
                }
                if (!tmpFile.renameTo(ffmpegFile)) {
                    LogUtils.i(TAG, "Unable to move binary into place");
                    return ffmpegPath;
                }
            }

            // Runs on every call, also for an existing copy; the false argument grants execute and
            // read to all users, not only the owner.
            if (!ffmpegFile.setExecutable(true, false) || !ffmpegFile.setReadable(true, false)) {
                LogUtils.i(TAG, "Unable to set binary as executable");
                return ffmpegPath;
            }

            ffmpegPath = ffmpegFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ffmpegPath;
    }

    /**
     * Arguments are split on single spaces, so no path may contain one. Returns stdout merged with
     * stderr, or null on IOException, interrupt or a non-zero exit code.
     */
    private static String execCommand(String cmdString) {
        StringBuilder outstr = null;
        Process pro = null;
        BufferedReader ins = null;
        BufferedReader err = null;
        try {
            LogUtils.i(TAG, "Running command: " + cmdString);
            pro = new ProcessBuilder(cmdString.split(" ")).redirectErrorStream(true).start();
            ins = new BufferedReader(new InputStreamReader(pro.getInputStream()));
            char[] buf = new char[4096];
            outstr = new StringBuilder();
            while (true) {
                // Reading stdout to the end before waiting keeps the child from blocking on a full
                // pipe.
                int read = ins.read(buf);
                if (read <= 0) {
                    break;
                }
                outstr.append(buf, 0, read);
            }
            ins.close();
            if (outstr.length() > 0) {
                LogUtils.i(TAG, "Command output: " + outstr.toString());
            }

            // With redirectErrorStream set, this stream is an empty one that ends at once, so
            // errstr stays empty and all output was already read above.
            err = new BufferedReader(new InputStreamReader(pro.getErrorStream()));
            StringBuilder errstr = new StringBuilder();
            while (true) {
                int read = err.read(buf);
                if (read <= 0) {
                    break;
                }
                errstr.append(buf, 0, read);
            }
            err.close();
            if (errstr.length() > 0) {
                LogUtils.i(TAG, "Command error output: " + errstr.toString());
            }

            // Waits only after both streams reach EOF.
            int exitCode = pro.waitFor();
            pro.destroy();
            return exitCode == 0 ? outstr.toString() : null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(ins);
            closeQuietly(err);
            if (pro != null) {
                pro.destroy();
            }
        }

        return null;
    }

    /**
     * Closes a non-null stream and prints rather than throws an IOException, so finally blocks can
     * call it on streams already closed or never opened.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
