package com.music.AmritMaanSongs;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs AudioCacheService as the app runs it, with Robolectric as Android: creates and binds it, then
 * sends it each step of -Dsteps, runs the services that it starts and prints the broadcasts that it
 * sends; at the end prints each song and destroys the service. Steps, separated by spaces:
 * SELECT:name, LOAD_CACHE[:file], SAVE_CACHE[:file], DOWNLOAD:uri, DELETE:uri.
 * <pre>mvn -q test -Dtest=AudioCacheExample -Dsteps="SELECT:songs DOWNLOAD:http://127.0.0.1:8000/a.mp3"</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        AndroidHost.listen(broadcasts);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((AudioCacheBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        int startId = 0;
        // Without -Dsteps there is still one step, the empty one, which is sent as an action with
        // an empty name.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            String[] parts = step.split(":", 2);
            String value = parts.length > 1 ? parts[1] : null;
            System.out.println("> " + step);
            if (parts[0].equals("SELECT")) {
                service.selectCache(value, false);
            } else {
                Intent intent = new Intent("com.music.AmritMaanSongs.AudioCache.action." + parts[0]);
                // LOAD_CACHE and SAVE_CACHE take FILENAME, every other action takes FROM_URI, and
                // a step with no value puts a null extra.
                String extra = parts[0].endsWith("_CACHE") ? "FILENAME" : "FROM_URI";
                intent.putExtra("com.music.AmritMaanSongs.extra." + extra, value);
                // Called directly on the bound object, not through startService, with rising ids
                // as a real start would get.
                service.onStartCommand(intent, 0, ++startId);
            }
            AndroidHost.runStartedServices();
            for (Intent broadcast : broadcasts) {
                // broadcasts is cleared after every step, so each step prints only its own
                // broadcasts, with the package prefixes cut short.
                StringBuilder line = new StringBuilder(broadcast.getAction().replace("com.music.AmritMaanSongs.", "  "));
                Bundle extras = broadcast.getExtras();
                for (String key : extras.keySet()) {
                    line.append(' ').append(key.replace("com.music.AmritMaanSongs.extra.", "")).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
            broadcasts.clear();
        }
        System.out.println("songs:");
        // The keys are copied first, since reading items through the service may reorder the
        // access-ordered map while it is being iterated.
        for (String uri : new ArrayList<>(service.cache.keySet())) {
            File file = new File(service.getItemPath(uri));
            System.out.println("  " + uri + " " + service.getItem(uri).state + " downloaded=" + service.isDownloaded(uri)
                    + " " + file + " " + (file.isFile() ? file.length() + " bytes" : "no file"));
        }
        // Destroying queues the service's last starts, such as a save; running them lets their
        // broadcasts and files complete.
        controller.destroy();
        AndroidHost.runStartedServices();
    }
}
