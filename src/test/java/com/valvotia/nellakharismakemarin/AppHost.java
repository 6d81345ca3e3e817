package com.valvotia.nellakharismakemarin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part under Robolectric: every started service intent goes to the real
 * service (one instance per class, created once), binds are answered with the real service's
 * binder, and the main looper runs while the app's background threads work.
 */
final class AppHost {
    /**
     * The test's own Application; every service and screen runs in it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /** Every service intent delivered so far, in order */
    final List<Intent> delivered = new ArrayList<>();
    /**
     * Keyed by class name, so each service class has at most one live instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The start id of each class's latest request, compared with its stopSelf id in idle().
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Classes the app binds to; idle() never destroys them.
     */
    private final Set<String> bound = new HashSet<>();
    /**
     * Filled by tellMedia for the assets; the provider below checks it first.
     */
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * One counter for all services, so start ids only grow.
     */
    private int startId;

    AppHost() {
        // The phone has its storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An asset's descriptor is told apart by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // Walks the assets from the root.
        tellMedia("");
        // Other media: a sound file on the device plays for the length its header gives
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = media.get(source);
            if (info != null) return info;
            try {
                // Reads the private path of the data source, since DataSource has no getter for
                // it.
                Field name = DataSource.class.getDeclaredField("dataSource");
                name.setAccessible(true);
                File file = new File((String) name.get(source));
                // Anything that is not a file has no media info.
                return file.isFile() ? new ShadowMediaPlayer.MediaInfo(wavLength(Files.readAllBytes(file.toPath())), 0) : null;
            } catch (ReflectiveOperationException | IOException e) {
                return null;
            }
        });
    }

    /**
     * Tells the media shadows the length and the tags (RIFF INFO: INAM, IART, IPRD, ICRD) of
     * every sound file in the assets.
     */
    private void tellMedia(String folder) {
        try {
            for (String name : app.getAssets().list(folder)) {
                String path = folder.isEmpty() ? name : folder + "/" + name;
                // Anything not ending in .wav is walked as a folder.
                if (!name.endsWith(".wav")) {
                    tellMedia(path);
                    continue;
                }
                byte[] wav;
                try (InputStream in = app.getAssets().open(path)) {
                    wav = in.readAllBytes();
                }
                // The descriptor's offset builds the same "apk@" key the player gets for this
                // asset.
                AssetFileDescriptor afd = app.getAssets().openFd(path);
                DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                media.put(source, new ShadowMediaPlayer.MediaInfo(wavLength(wav), 0));
                ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
                // RIFF chunks follow the 12-byte header: an 8-byte header, the body, and one pad
                // byte for an odd size. A 5-byte chunk puts the next one 14 bytes on.
                for (int at = 12; at + 8 <= wav.length; at += 8 + buffer.getInt(at + 4) + (buffer.getInt(at + 4) & 1)) {
                    if (!new String(wav, at, 4, StandardCharsets.US_ASCII).equals("LIST")) continue;
                    // Sub-chunks start after the 4-byte list type and end with the LIST chunk's
                    // body.
                    for (int tag = at + 12; tag + 8 <= at + 8 + buffer.getInt(at + 4); ) {
                        int length = buffer.getInt(tag + 4);
                        Integer key = TAGS.get(new String(wav, tag, 4, StandardCharsets.US_ASCII));
                        if (key != null)
                            ShadowMediaMetadataRetriever.addMetadata(source, key,
                                    new String(wav, tag + 8, length, StandardCharsets.UTF_8).replace("\0", ""));
                        tag += 8 + length + (length & 1);
                    }
                }
            }
        } catch (IOException e) {
            // A broken asset folder fails the test setup at once.
            throw new IllegalStateException(e);
        }
    }

    /** The length in ms of a RIFF WAVE sound; 30 s for anything else. */
    private static int wavLength(byte[] wav) {
        // Assumes the 12-byte RIFF header; smaller arrays find no chunks and give 30000.
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0, dataSize = 0;
        for (int at = 12; at + 8 <= wav.length; at += 8 + buffer.getInt(at + 4) + (buffer.getInt(at + 4) & 1)) {
            String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
            // The byte rate sits 8 bytes into the fmt body.
            if (id.equals("fmt ")) byteRate = buffer.getInt(at + 16);
            if (id.equals("data")) dataSize = buffer.getInt(at + 4);
        }
        // Long math keeps dataSize * 1000 from overflowing: 1,764,000 bytes at 176,400 bytes/s
        // give 10000 ms.
        return byteRate > 0 ? (int) (dataSize * 1000L / byteRate) : 30000;
    }

    /**
     * RIFF INFO ids mapped to the retriever keys the app reads.
     */
    private static final Map<String, Integer> TAGS = Map.of(
            "INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "IART", MediaMetadataRetriever.METADATA_KEY_ARTIST,
            "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);

    /** Lets bindService reach the service of each intent the app binds with. */
    AppHost bindable(String action, Class<? extends Service> cls) {
        Intent intent = new Intent(action, null, app, cls);
        // onBind runs here once; later binds get this same binder.
        IBinder binder = service(cls).onBind(intent);
        // A bound class survives its own stopSelf in idle().
        bound.add(cls.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
        return this;
    }

    /** The running instance of a service, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            // create() runs onCreate, as the first start or bind would.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    /** Destroys a service; the next intent for its class creates a new instance. */
    void destroy(Class<? extends Service> cls) {
        // The next intent for this class creates a new instance through service().
        Service service = services.remove(cls.getName());
        if (service != null) service.onDestroy();
        idle();
    }

    /** Runs the main looper and hands started services their intents until nothing is left. */
    void idle() {
        // Repeats until a whole round posts nothing, starts nothing and stops nothing.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                delivered.add(intent);
                try {
                    Class<? extends Service> cls =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Each intent gets a fresh start id, as Android gives.
                    service(cls).onStartCommand(intent, 0, ++startId);
                    lastStartIds.put(cls.getName(), startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // A service that stopped itself after its latest request ends, unless it is bound (a
            // plain stopSelf() lets the requests it has finish first)
            for (Service service : new ArrayList<>(services.values())) {
                ShadowService shadow = shadowOf(service);
                String name = service.getClass().getName();
                // Whichever stopSelf variant the service called last gives the id to compare.
                int stopId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                if (shadow.isStoppedBySelf() && !bound.contains(name)
                        && stopId == lastStartIds.get(name)) {
                    services.remove(name);
                    service.onDestroy();
                    // Another round, so the work onDestroy posts runs too.
                    busy = true;
                }
            }
        }
    }

    /**
     * Starts a screen as the launcher does: from its MAIN/LAUNCHER intent in the manifest, with
     * its services bindable, then runs until it is idle.
     */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        return start(screen, new Bundle());
    }

    /** Starts a screen from its launcher intent with these extras. */
    <T extends Activity> ActivityController<T> start(Class<T> screen, Bundle extras) {
        // Registered before the screen starts, so binds made in its onCreate find the services.
        bindable("com.example.audioplayer.audio.action.START", AudioService.class);
        bindable("com.example.audioplayer.audio.action.PLAY", AudioService.class);
        bindable("com.example.audioplayer.AudioCache.action.START", AudioCacheService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent intent = null;
        // Only screens the manifest lists for MAIN/LAUNCHER are found.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0))
            if (info.activityInfo.name.equals(screen.getName()))
                intent = new Intent(launcher).setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(extras);
        if (intent == null) throw new IllegalStateException(screen.getName() + " is not a launcher screen");
        // setup() takes the screen through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        idle();
        return controller;
    }

    /** Records the local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        // Filled as broadcasts arrive, after this returns.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Matches senders that add CATEGORY_DEFAULT, as SetRingtoneService does.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return received;
    }

    /**
     * Ends the run: the screens and services are destroyed and the test's receivers unregistered,
     * since LocalBroadcastManager outlives a test.
     */
    void close() {
        // Screens end first, and idle() runs their unbinds and stops before the services are
        // destroyed.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        screens.clear();
        idle();
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (Service service : new ArrayList<>(services.values())) service.onDestroy();
        services.clear();
    }

    /** Idles until the condition holds, for at most ten seconds. */
    boolean waitFor(BooleanSupplier condition) {
        // Ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // Gives the app's background threads time to work between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
    }
}
