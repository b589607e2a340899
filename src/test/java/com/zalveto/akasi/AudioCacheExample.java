package com.zalveto.akasi;

import static com.zalveto.akasi.Host.EXTRA;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/**
 * The start: Robolectric hosts AudioCacheService and this class does the host's part. It runs the
 * steps in the system property "steps", separated by ';'. "SWITCH name" is the bound call
 * switchCache(name, true); "MERGE name" starts AudioCacheLoader with FILENAME and MERGE_AND_DELETE,
 * as another part of the app does; any other word is an AudioCache action (START, DOWNLOAD, DELETE,
 * SAVE_CACHE, LOAD_CACHE) sent with its argument as FROM_URI or FILENAME. After each step the
 * services that were started run, and the AudioCache broadcasts are printed. At the end the service
 * is destroyed, which saves what changed.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
    @Test
    public void run() {
        Host host = new Host();
        // Drops whatever was broadcast while the host was set up, so the first step prints only
        // its own answers.
        host.broadcasts.clear();
        for (String step : System.getProperty("steps", "").split(";")) {
            // The limit of 2 keeps everything after the first word as one argument. An empty step
            // gives words[0] as "" and only runs the started services.
            String[] words = step.trim().split("\\s+", 2);
            String argument = (words.length > 1) ? words[1] : null;
            System.out.println("> " + step.trim());
            if (words[0].equals("SWITCH")) {
                host.service.switchCache(argument, true);
            } else if (words[0].equals("MERGE")) {
                host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                        .putExtra(EXTRA + "FILENAME", argument).putExtra(EXTRA + "MERGE_AND_DELETE", true));
            } else if (!words[0].isEmpty()) {
                // DOWNLOAD and DELETE take a URI; the other actions take a file name.
                boolean byUri = words[0].equals("DOWNLOAD") || words[0].equals("DELETE");
                host.start(Host.action(words[0]).putExtra(EXTRA + (byUri ? "FROM_URI" : "FILENAME"), argument));
            }
            host.runStartedServices();
            print(host);
        }
        // Destroying saves through started services, so they must run once more before the files
        // folder is listed.
        host.controller.destroy();
        host.runStartedServices();
        System.out.println("> destroyed; the files folder holds " + String.join(", ", host.app.fileList()));
    }

    private static void print(Host host) {
        for (Intent broadcast : host.broadcasts) {
            // The prefixes are stripped and the keys sorted so that each printed line is short and
            // in a fixed order.
            StringBuilder line = new StringBuilder(broadcast.getAction().substring(Host.BROADCAST.length()));
            Bundle extras = broadcast.getExtras();
            for (String key : new TreeSet<>(extras.keySet()))
                line.append(' ').append(key.substring(EXTRA.length())).append('=').append(extras.get(key));
            System.out.println(line);
        }
        host.broadcasts.clear();
    }
}
