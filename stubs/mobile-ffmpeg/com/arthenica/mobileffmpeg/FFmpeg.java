/*
 * Stand-in for mobile-ffmpeg's FFmpeg class (no registry serves mobile-ffmpeg and its native code
 * cannot run here). It hands each command to Debian's ffmpeg, run with -nostdin, and keeps its exit
 * code and output in Config.
 */
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static Process running;
    private static boolean cancelled;

    /**
     * Runs "ffmpeg -nostdin" with the command's space-separated arguments and waits for it.
     *
     * @return the exit code, also kept as Config.getLastReturnCode()
     */
    public static int execute(String command) {
        List<String> arguments = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        for (String argument : command.trim().split("\\s+")) {
            if (!argument.isEmpty()) {
                arguments.add(argument);
            }
        }
        int returnCode;
        String output;
        try {
            Process process;
            synchronized (FFmpeg.class) {
                cancelled = false;
                process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
                running = process;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(buffer);
            }
            returnCode = process.waitFor();
            output = buffer.toString();
            synchronized (FFmpeg.class) {
                running = null;
                if (cancelled) {
                    returnCode = Config.RETURN_CODE_CANCEL;
                }
            }
        } catch (Exception e) {
            returnCode = 1;
            output = String.valueOf(e.getMessage());
        }
        Config.setLast(returnCode, output);
        return returnCode;
    }

    /**
     * Stops the running command, if any.
     */
    public static synchronized void cancel() {
        if (running != null) {
            cancelled = true;
            running.destroy();
        }
    }
}
