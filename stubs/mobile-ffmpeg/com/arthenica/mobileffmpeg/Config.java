/*
 * Stand-in for mobile-ffmpeg's Config class: return codes and the last command's result, as kept
 * by the FFmpeg stand-in that runs Debian's ffmpeg.
 */
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private static int lastReturnCode;
    private static String lastCommandOutput;

    static synchronized void setLast(int returnCode, String output) {
        lastReturnCode = returnCode;
        lastCommandOutput = output;
    }

    public static synchronized int getLastReturnCode() {
        return lastReturnCode;
    }

    public static synchronized String getLastCommandOutput() {
        return lastCommandOutput;
    }
}
