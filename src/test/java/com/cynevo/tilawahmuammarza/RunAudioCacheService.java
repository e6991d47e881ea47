package com.cynevo.tilawahmuammarza;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start. Android hosts AudioCacheService; here Robolectric does, and Host does the rest of the
 * host's part: it delivers start intents, starts each service that the code asks for and waits for
 * its work, and lets the broadcasts reach their receivers.
 *
 * mvn -q test -Dtest=RunAudioCacheService -Dintents="DOWNLOAD uri [overwrite] [autoplay];DELETE uri;SAVE_CACHE [file];LOAD_CACHE [file];RESTART"
 *
 * Steps are split by ';', and each waits for the work of the one before. Intents joined by '|'
 * are delivered together, so the later ones come while the work of the earlier still runs.
 * RESTART destroys the service and starts a new instance.
 */
@RunWith(RobolectricTestRunner.class)
public class RunAudioCacheService {
    static final String PACKAGE = "com.cynevo.tilawahmuammarza.";
    static final String EXTRA = PACKAGE + "extra.";
    static final String BROADCAST = PACKAGE + "AudioCache.broadcast.";

    @Test
    public void run() throws Exception {
        Host host = new Host();
        for (String step : System.getProperty("intents", "").split(";")) {
            if (!step.isBlank()) {
                host.deliver(step.split("\\|"));
            }
        }
        for (String event : host.events) {
            System.out.println(event);
        }
        AudioCache cache = host.bind();
        for (String uri : host.uris) {
            System.out.println("item " + uri + ": " + cache.getItemStatus(uri) + ", path " + cache.getItemPath(uri)
                    + ", cached " + cache.hasCachedFile(uri));
        }
    }

    static class Host {
        /**
         * What happened, in order: each intent delivered, each service started and each
         * AudioCache broadcast, with their extras.
         */
        final List<String> events = new ArrayList<String>();
        /**
         * The URIs that the commands named.
         */
        final Set<String> uris = new LinkedHashSet<String>();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        private final Application application = RuntimeEnvironment.getApplication();
        private int broadcastsSeen;
        private int startId;

        /**
         * Delivers the commands one after the other, then waits for all the work they start.
         */
        void deliver(String... commands) throws Exception {
            for (String command : commands) {
                events.add("> " + command.trim());
                String[] words = command.trim().split("\\s+");
                if (words[0].equals("RESTART")) {
                    controller.destroy();
                    settle();
                    controller = Robolectric.buildService(AudioCacheService.class).create();
                    continue;
                }
                Intent intent = new Intent(PACKAGE + "AudioCache.action." + words[0]);
                if (words.length > 1 && words[0].endsWith("_CACHE")) {
                    intent.putExtra(EXTRA + "FILENAME", words[1]);
                } else if (words.length > 1) {
                    intent.putExtra(EXTRA + "FROM_URI", words[1]);
                    uris.add(words[1]);
                }
                for (int i = 2; i < words.length; i++) {
                    intent.putExtra(EXTRA + words[i].toUpperCase(), true);
                }
                controller.get().onStartCommand(intent, 0, ++startId);
            }
            settle();
        }

        /**
         * Runs what the services asked for until nothing is left: background tasks, broadcasts
         * and started services.
         */
        void settle() throws Exception {
            while (true) {
                CountDownLatch tasksDone = new CountDownLatch(1);
                AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
                tasksDone.await(30, TimeUnit.SECONDS);
                shadowMainLooper().idle();
                List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
                for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
                    if (broadcasts.get(broadcastsSeen).getAction().startsWith(BROADCAST)) {
                        events.add(describe(broadcasts.get(broadcastsSeen)));
                    }
                }
                // Every service asked for so far starts before any of them runs, as their work
                // would overlap on Android.
                List<Intent> asked = new ArrayList<Intent>();
                for (Intent next; (next = shadowOf(application).getNextStartedService()) != null; ) {
                    events.add("started " + describe(next));
                    asked.add(next);
                }
                if (asked.isEmpty()) {
                    return;
                }
                for (Intent next : asked) {
                    Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                    ServiceController<? extends Service> started = Robolectric.buildService(type, next).create().startCommand(0, 1);
                    for (Looper looper : ShadowLooper.getAllLoopers()) {
                        if (looper != Looper.getMainLooper()) {
                            shadowOf(looper).idle();
                        }
                    }
                    started.destroy();
                }
            }
        }

        /**
         * The AudioCache that a client gets when it binds.
         */
        @SuppressWarnings("unchecked")
        AudioCache bind() {
            return ((ServiceBinder<AudioCache>) controller.get().onBind(new Intent())).getService();
        }

        /**
         * The AudioCache broadcasts sent so far under that name, such as DOWNLOADED.
         */
        List<Intent> broadcasts(String name) {
            List<Intent> found = new ArrayList<Intent>();
            for (Intent broadcast : shadowOf(application).getBroadcastIntents()) {
                if (broadcast.getAction().equals(BROADCAST + name)) {
                    found.add(broadcast);
                }
            }
            return found;
        }
    }

    static String describe(Intent intent) {
        String name = intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName();
        StringBuilder text = new StringBuilder(name.replace(PACKAGE, ""));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<String>(extras.keySet())) {
                Object value = extras.get(key);
                text.append(' ').append(key.replace(EXTRA, "")).append('=')
                        .append(value instanceof Parcelable ? value.getClass().getSimpleName() : value);
            }
        }
        return text.toString();
    }
}
