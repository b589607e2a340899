/*
 * Keeps an in-memory map of cached audio items for one cache file at a time. It starts
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater as separate services and
 * learns their results through local broadcasts, which four inner receivers turn into map updates
 * and this service's own broadcasts. Requests arrive either as started-service actions in
 * onStartCommand or as calls through the binder, and both paths act on the same cacheMap and
 * counters. The static cacheMaps registry ties a cache filename to its live map, so a map can be
 * reached by name. activeDownloads and pendingDownloads keep the download notification in the
 * foreground until the last download ends, and then the map is saved if lastChangeTime is newer
 * than lastSaveTime.
 */
package com.zalveto.akasi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves both started requests and bound clients, so the fields below are shared by
 * both paths and by the receivers.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
    /**
     * Static, so the registry outlives any one service instance. It stays null until the first
     * registerCacheMap call with a usable filename, and getCacheMap treats null as an empty
     * registry.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Number of downloads this service is waiting on. Each result handler that counts a download
     * down clamps it at 0, and reaching 0 is what triggers the save and drops the foreground
     * notification.
     */
    private int activeDownloads;
    /**
     * Set through setStatusListener. statusListener calls it after it has sent its own
     * STATUS_CHANGE broadcast, and null means nothing is forwarded.
     */
    private AudioCacheControl.CacheStatusListener externalListener;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is running, or empty when none. loadFile refuses to start
     * a second load of the same name while this holds it.
     */
    private String loadingFile;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs of downloads still in flight. The set is created on first use and set back to null once
     * it is emptied, and isPending treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;
    /**
     * A non-empty value is loaded by the saver receiver after the running save ends, and loadFile
     * clears it when it starts that same file.
     */
    private String queuedFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is running, or empty. startSave skips a second save of the
     * same name, and only saver results for this name are acted on.
     */
    private String savingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A null map removes the entry for filename, and a null or empty filename is ignored. The
     * ConcurrentHashMap is created lazily on the first valid call.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ( filename == null || filename.length()<=0 ) return;
        if ( cacheMaps == null )
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if ( cacheMaps != null ) {
            if ( map != null )
                cacheMaps.put( filename, map );
            else
                cacheMaps.remove( filename );
        }
    }
    /**
     * Given to each AudioCacheMap this service owns or adopts. A successful delete becomes a
     * DELETED broadcast, and a failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if ( success ) broadcastDeleted( uri, path );
            else
                broadcastErrorFor( uri, getString( R.string.unable_to_delete_file, path ) );
        }
    };
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Both hold System.currentTimeMillis values, and hasChanges compares them. lastChangeTime
     * moves on every status change and after a load, while lastSaveTime moves only when a save of
     * savingFile reports SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the cache file that cacheMap belongs to, and empty until switchCache sets it.
     * Downloads carry it so that their results can be matched against the current cache.
     */
    String currentFile = "";
    /**
     * Built with deleteListener when the object is constructed. onCreate replaces it only if it is
     * null or AudioCacheMap.EMPTY, and then attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap( deleteListener );
    /**
     * Attached to the current map. Each state change marks the map as changed, so a later
     * saveIfChanged will write it, and sends STATUS_CHANGE carrying the enum name and the uri
     * before the external listener hears of it.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            android.content.Intent statusIntent = new android.content.Intent();
            statusIntent.setAction("com.zalveto.akasi.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.zalveto.akasi.extra.STATUS", status.name());
            statusIntent.putExtra("com.zalveto.akasi.extra.FILE", uri);
            broadcaster.sendBroadcast(statusIntent);
            if (externalListener != null)
                externalListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Reads the "notfound_" flag that markNotFound writes in the private "AudioCacheService"
     * preferences. filename must not be null; an empty name returns false without reading
     * preferences.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean flag = false;

        if (filename.length() > 0) {
            SharedPreferences sharedpreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedpreferences != null)
                flag = sharedpreferences.getBoolean("notfound_" + filename, false);
        }
        return flag;
    }

    /**
     * Saves the current map under currentFile, but only when hasChanges is true. An empty
     * currentFile makes startSave return without doing anything.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Does nothing for a null or empty name, for a null map, or while a save of the same name is
     * still running. Registering first makes the map reachable through getCacheMap under the name
     * the saver receives, and savingFile is set before the start so results can be matched.
     */
    private void startSave(String cacheFilename, AudioCacheMap map) {
        if ((cacheFilename == null) || (cacheFilename.length()<=0) || (map == null) ||
                (cacheFilename.equals(this.savingFile))) {
            return;}
        android.content.Intent saverIntent = new android.content.Intent(this,
                AudioCacheSaver.class);
        registerCacheMap(cacheFilename, map);
        saverIntent.putExtra("com.zalveto.akasi.extra.FILENAME", cacheFilename);
        saverIntent.putExtra("com.zalveto.akasi.extra.TIMESTAMP", System.currentTimeMillis());
        this.savingFile = cacheFilename;
        // startForegroundService is used because the saver is started even when this service may
        // only be bound.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename == null) || (filename.length()<=0) || (cacheMaps == null))
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Sets the flag that wasNotFound reads, keyed as "notfound_" plus the filename. apply writes
     * it asynchronously, so a read made right away in this process still sees the new value in
     * memory.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length()>0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder holding this service.
     */
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }
    /**
     * broadcaster is fetched first because every receiver registration below needs it. Each
     * receiver is registered only while its field is null, so the same receiver is never
     * registered twice.
     */
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(getApplicationContext());
        this.notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        // The download notification stays silent and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mainChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mainChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mainChannel.setShowBadge(false);
            mainChannel.enableLights(false);
            mainChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(mainChannel);
        }
        // AudioCacheMap.EMPTY is replaced so that the state changes of this service never land in
        // that shared placeholder.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Without this listener, state changes made on the map would neither mark it changed nor
        // be broadcast.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Covers the five FileDownloader results that FileDownloaderReceiver handles:
            // downloaded, downloading, progress, cancelled and error.
            IntentFilter filter = new IntentFilter("com.zalveto.akasi.FileDownloader.broadcast." +
                    "DOWNLOADED");
            filter.addAction("com.zalveto.akasi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalveto.akasi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalveto.akasi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalveto.akasi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalveto.akasi.AudioCacheSaver." +
                    "broadcast.SAVED");
            filter.addAction("com.zalveto.akasi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalveto.akasi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // No save can be running for a receiver that was just created, so the guard in
                // startSave starts out clear.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalveto.akasi.AudioCacheLoader." +
                    "broadcast.LOADED");
            filter.addAction("com.zalveto.akasi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalveto.akasi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalveto.akasi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Clears the loadFile guard in the same way for the new loader receiver.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalveto.akasi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalveto.akasi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalveto.akasi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     * The receivers are unregistered before the final save, so the saver's result for that save
     * never reaches this instance.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was cleared just above, so the guard in startSave cannot block this last
        // save.
        saveIfChanged();
        // The map may still sit in the static registry after this service is gone. Detaching both
        // listeners stops it from calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    public void onLowMemory() {
        super.onLowMemory();
    }
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * For example, a save started at time 900 reports SAVED with 900 as its stamp. If an item
     * changed at 1000, then 1000 > 900 and the map still counts as changed.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The intent and its action must not be null. START_NOT_STICKY means the system does not
     * restart the service after killing it unless new start requests are waiting.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String cacheFilename = "";
        if (action.equals("com.zalveto.akasi.AudioCache.action.START")){
            // nothing to do
        } else if ( action.equals("com.zalveto.akasi.AudioCache.action.SAVE_CACHE") ) {
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSave
            // ignores the request.
            cacheFilename = intent.getStringExtra("com.zalveto.akasi.extra.FILENAME");
            if ((cacheFilename == null) || (cacheFilename.length()<=0) ) {
                if ((currentFile != null) && (currentFile.length()>0) ) {
                    cacheFilename = currentFile;
                }
            }
            // Without ONLY_IF_CHANGED the save always runs. With the flag set, it runs only when
            // hasChanges is true.
            if ( !( intent.getBooleanExtra("com.zalveto.akasi.extra.ONLY_IF_CHANGED", false) ) ||
                 ( hasChanges() ) ) {
                saveCache(cacheFilename);
            }
        } else if ( action.equals("com.zalveto.akasi.AudioCache.action.LOAD_CACHE") ) {
            // The name falls back to currentFile here as well. Only loadFile is called, and
            // currentFile does not change, so the loaded map becomes current only if its name
            // already equals currentFile when LOADED arrives.
            cacheFilename = intent.getStringExtra("com.zalveto.akasi.extra.FILENAME");
            if ((cacheFilename == null) || (cacheFilename.length()<=0) ) {
                if ((currentFile != null) && (currentFile.length()>0) ) {
                    cacheFilename = currentFile;
                }
            }
            loadFile(cacheFilename);
        } else if ( action.equals("com.zalveto.akasi.AudioCache.action.SET_ITEM") ) {
            // nothing to do
        } else if ( action.equals("com.zalveto.akasi.AudioCache.action.DOWNLOAD") ) {
            // AUTOPLAY_INTENT is passed on unchanged. It is fired later, when the downloaded
            // result arrives, and only if AUTOPLAY is set.
            String uri = intent.getStringExtra("com.zalveto.akasi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalveto.akasi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalveto.akasi.extra.AUTOPLAY", false);
            PendingIntent pendingintent =
                intent.getParcelableExtra("com.zalveto.akasi.extra.AUTOPLAY_INTENT");
            download( uri, overwrite, autoplay, pendingintent );
        } else if ( action.equals("com.zalveto.akasi.AudioCache.action.DELETE") ) {
            String uri = intent.getStringExtra("com.zalveto.akasi.extra.FROM_URI");
            deleteCachedFile( uri );
        }
        return START_NOT_STICKY;
    }//onStartCommand

    /**
     * Built once and then reused, so PROGRESS updates only change the text and the progress bar.
     * setOnlyAlertOnce keeps those repeated notify calls quiet, and setOngoing keeps the user from
     * swiping the notification away.
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new android.support.v4.app.NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")).setContentTitle(
                            getString(R.string.status_downloading)).setCategory(android.app.Notification.CATEGORY_SERVICE).setSmallIcon(
                                    android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a uri that is already in the set changes nothing, so a download that is reported
     * twice is still tracked only once.
     */
    private void trackPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no ERROR_MESSAGE. It is used when there is
     * nothing specific to report.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.zalveto.akasi.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.zalveto.akasi.extra.FILE", "");
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Saves the current map under cacheFilename even if that name differs from currentFile, and
     * startSave then registers the map under that name as well.
     */
    final void saveCache(String cacheFilename) {
        startSave(cacheFilename, cacheMap);
    }

    /**
     * When cacheMap is null, as it is after onDestroy, the call does nothing.
     */
    public final void setProgress2(String uri, int progress) {
        if ( cacheMap != null ) cacheMap.setProgress( uri, progress );
    }

    /**
     * Only one external listener is kept, so a new one replaces the last, and passing null stops
     * forwarding.
     */
    public final void setStatusListener(CacheStatusListener listener) {
        externalListener = listener;
    }

    public final void setItemState(String uri, CacheItem.CacheState status) {
        if ( cacheMap != null )
            cacheMap.setState( uri, status );
    }

    /**
     * TO_PATH carries whatever path the caller has. The receivers pass on the TO_PATH or PATH
     * extra they were given.
     */
    final void broadcastDownloaded(String uri, String shortpath) {
        android.content.Intent downloadedIntent = new android.content.Intent();
        downloadedIntent.setAction(
                "com.zalveto.akasi.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(
                "com.zalveto.akasi.extra.FROM_URI", uri);
        downloadedIntent.putExtra(
                "com.zalveto.akasi.extra.TO_PATH", shortpath);
        broadcaster.sendBroadcast(downloadedIntent);
    }

    /**
     * Makes the map registered for cacheFilename the current one. If none is registered, it starts
     * with a fresh map, registers it and asks the loader to fill it. If one is registered and merge
     * is true, the outgoing map is merged into it before the swap, so items set on the old map are
     * not lost.
     */
    final void switchCache(String cacheFilename, boolean merge) {
        AudioCacheMap cache = getCacheMap( cacheFilename );
        if ( cache == null ) {
            // No map is registered under this name yet, so an empty one takes over at once. When
            // LOADED later arrives for this name, the loader receiver calls switchCache again with
            // merge set to true, and whichever map is registered under the name then takes over
            // and absorbs this one if the two differ.
            cacheMap = new AudioCacheMap( deleteListener );
            cacheMap.statusListener =
                    statusListener;
            registerCacheMap(cacheFilename, cacheMap);
            loadFile( cacheFilename );
        } else {
            // An adopted map may still hold listeners from another service instance, so this
            // instance's listeners replace them.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if ( ( merge ) && ( cacheMap != null ) && ( cache != cacheMap ) )
                cache.merge(cacheMap);
            cacheMap = cache;
        }
        // This is set in both branches, so download results that carry the new name count as
        // results for the current cache from here on.
        currentFile = cacheFilename;
    }

    /**
     * Returns true when a download is already pending, when the file is already on disk, or when a
     * new download was started. It returns false for a null map, an empty uri, or no connectivity,
     * and in that last case nothing is changed.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        android.app.Notification notification = null;
        String filename = "";
        String shortpath = "";
        if ( isPending(uri) ) {
            return true;
        }
        if ( ( cacheMap == null ) || ( uri == null ) || ( uri.length() <= 0 ) ) {
            return false;
        }
        // The overwrite argument only decides whether this shortcut is tried. If the map knows the
        // file but it is gone from disk, the code falls through and downloads it again.
        if ( ( !overwrite ) && ( cacheMap.hasFile( uri ) ) ) {
            filename = cacheMap.getFilePath(uri);
            if ( (new File(filename)).exists() ) {
                cacheMap.setState( uri, CacheItem.CacheState.READY );
                Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.zalveto.akasi.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.zalveto.akasi.extra.FROM_URI", uri);
                cachedIntent.putExtra("com.zalveto.akasi.extra.TO_PATH", filename);
                broadcaster.sendBroadcast(cachedIntent);
                return true;
            }
        }
        if ( ConnectivityChecker.isConnected() ) {
            Intent downloadIntent;
            // createPath gives the short path and setPath stores it, so the getFilePath call just
            // below returns the full destination for TO_PATH. mkdirs makes sure the cache
            // directory exists before the download writes into it.
            cacheMap.setState( uri, CacheItem.CacheState.QUEUED );
            File cacheDir = new File( cacheMap.getDirectory() );
            cacheDir.mkdirs();
            shortpath = cacheMap.createPath(uri);
            cacheMap.setPath( uri, shortpath );
            downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.zalveto.akasi.extra.FROM_URI", uri);
            downloadIntent.putExtra("com.zalveto.akasi.extra.TO_PATH", cacheMap.getFilePath(uri));
            downloadIntent.putExtra("com.zalveto.akasi.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.zalveto.akasi.extra.AUTOPLAY", autoplay);
            // Results echo this name back. FileDownloaderReceiver compares it with currentFile to
            // decide between updating this map and passing the result to AudioCacheUpdater.
            downloadIntent.putExtra("com.zalveto.akasi.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloadIntent.putExtra("com.zalveto.akasi.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                downloadIntent.putExtra("com.zalveto.akasi.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader always gets OVERWRITE false, whatever overwrite argument was passed
            // in.
            downloadIntent.putExtra("com.zalveto.akasi.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.zalveto.akasi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

            // The text stays empty until the first PROGRESS broadcast fills in the file name.
            notification = getNotificationBuilder().setContentText("").build();
            // The counter goes up before startForeground, and every exit through the receivers
            // brings it back down. Only a started download counts, since nothing else ends it.
            activeDownloads++;
            // The same notification id is used later by PROGRESS updates, so those updates replace
            // this notification rather than adding new ones.
            startForeground(R.id.audio_download_notification, notification);
            startService(downloadIntent);
            // The uri must be pending before the DOWNLOADING result is handled, otherwise that
            // handler would count this download a second time.
            trackPendingDownload( uri );
            return true;
        }
        return false;
    }
    /**
     * Downloads without overwrite, without autoplay and with no autoplay intent.
     */
    public final boolean downloadSimple(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * A null or empty name is ignored, and so is a name whose load is already running. loadingFile
     * is set before the loader starts so that a repeated request is caught.
     */
    final void loadFile(String cacheFilename) {
        if ((cacheFilename == null) || (cacheFilename.length() <= 0) || (cacheFilename.equals(loadingFile))) {
            return;
        }

        android.content.Intent loaderIntent = new android.content.Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.zalveto.akasi.extra.FILENAME", cacheFilename);
        loadingFile = cacheFilename;
        startService(loaderIntent);
        // This stops the saver receiver from loading the same file a second time after a save
        // ends.
        if (cacheFilename.equals(queuedFile))
            queuedFile = "";
    }

    final void broadcastDeleted(String uri, String shortpath) {
        android.content.Intent deletedIntent = new android.content.Intent();
        deletedIntent.setAction(
                "com.zalveto.akasi.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(
                "com.zalveto.akasi.extra.FROM_URI", uri);
        deletedIntent.putExtra(
                "com.zalveto.akasi.extra.TO_PATH", shortpath);
        broadcaster.sendBroadcast(deletedIntent);
    }

    /**
     * keep is stored as the item's downloaded flag, the same flag that a finished download sets to
     * true.
     */
    public final void setKeep(String uri, boolean keep) {
        if (cacheMap != null)
            cacheMap.setDownloaded(uri, keep);
    }

    /**
     * Returns false when there is no map, the uri is empty, the device is offline, or the map does
     * not know the uri. Returns true once the case has been handled. For a file that exists, true
     * only means the deletion has started, and its outcome comes later through the callback.
     */
    public final boolean deleteCachedFile(final String uri) {
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) && (ConnectivityChecker.isConnected())) {
            boolean fileKnown = cacheMap.hasFile(uri);

            if (fileKnown) {
                final String path = cacheMap.getFilePath(uri);

                // There is no stored path, so there is nothing on disk to delete, and the call
                // counts as handled.
                if ((path == null) || (path.length() <= 0)) {
                    return true;
                }

                boolean exists = new File(path).exists();
                boolean handled = false;
                // The file is already gone, so the item is reset at once, without a DELETED
                // broadcast.
                if (!exists) {
                    cacheMap.setDownloaded( uri, false );
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    handled = true;
                } else {
                    handled = true;
                    (new FileDeleter(new FileDeleter.DeleteCallback() {
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setState(uri,
                                        CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                                return;
                            } else {
                                broadcastErrorFor(uri,
                                        getString(R.string.unable_to_delete_file, path));
                                return;
                            }
                        }
                    })).execute(path);
                }
                return handled;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }//deleteCachedFile

    /**
     * Carries the cache filename, which in the merge case is the name of the file that was merged
     * and deleted.
     */
    final void broadcastLoaded(String cacheFilename) {
        android.content.Intent loadedIntent = new android.content.Intent();
        loadedIntent.setAction(
                "com.zalveto.akasi.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(
                "com.zalveto.akasi.extra.FILENAME", cacheFilename);
        broadcaster.sendBroadcast(loadedIntent);
    }

    /**
     * Sent for a load or save that was cancelled, but only when the name matches the one being
     * loaded or saved.
     */
    final void broadcastCancelled(String cacheFilename) {
        android.content.Intent cancelledIntent = new android.content.Intent();
        cancelledIntent.setAction(
                "com.zalveto.akasi.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(
                "com.zalveto.akasi.extra.FILENAME", cacheFilename);
        broadcaster.sendBroadcast(cancelledIntent);
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        return CacheItem.empty();
    }

    /**
     * Asks the map whether it contains the uri. Without a map, the answer is false.
     */
    public final boolean isDownloaded(String uri) {
        if (cacheMap != null)
            return cacheMap.contains(uri);
        return false;
    }

    public final boolean hasFile(String filename) {
        if (cacheMap != null)
            return cacheMap.hasFile(filename);
        return false;
    }

    /**
     * Returns an empty string rather than null when there is no map.
     */
    public final String getFilePath(String uri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(uri);
        return "";
    }

    /**
     * The FILE extra takes whatever identifier the caller passes. Delete failures and download
     * errors pass the uri.
     */
    final void broadcastErrorFor(String filename,
                                 String errorstring) {
        android.content.Intent errorIntent = new android.content.Intent();
        errorIntent.setAction(
                "com.zalveto.akasi.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.zalveto.akasi.extra.ERROR_MESSAGE", errorstring);
        errorIntent.putExtra(
                "com.zalveto.akasi.extra.FILE", filename);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * A null set or a null uri counts as not pending.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri));
    }

    /**
     * Handles AudioCacheLoader results. A plain load is acted on only when its name matches the
     * load this service is waiting for; a merge-and-delete load merges a separate cache file into
     * the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = "";
            if ("com.zalveto.akasi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.zalveto.akasi.extra.FILENAME");
                if ((filename != null) && (filename.length()>0)) {
                    boolean mergeanddelete = intent.getBooleanExtra("com.zalveto.akasi.extra.MERGE_AND_DELETE", false);
                    // A merge is acted on only for a file other than currentFile, and only if a
                    // map is registered under its name. The registered map takes over, absorbs the
                    // current map, and is registered under currentFile, so the merged content now
                    // lives under the current name.
                    if (mergeanddelete) {
                        if ((filename != null) && (filename.length()>0) && !(filename.equals(currentFile))) {
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    if ((cache != cacheMap) && (cacheMap != null))
                                        cache.merge(cacheMap);
                                    cacheMap = cache;
                                    AudioCacheService.registerCacheMap(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The old file is deleted asynchronously, and its
                                // result is not checked.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        public final void onDeleted(boolean deleted) {
                                            // result is ignored
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Flagging the name as not found and dropping it from the registry
                                // keeps the old file from coming back. The new lastChangeTime
                                // makes the next saveIfChanged write the merged map under
                                // currentFile.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length()>0) &&
                                        (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        if ( filename.equals( currentFile ) )  {
                            // true merges anything recorded while loading into the loaded
                            // map.
                            switchCache( filename, true );
                            if ( filename.equals( queuedFile ) )
                                queuedFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded( filename );
                            loadingFile = "";
                        } else if ( filename.equals( loadingFile ) ) {
                            // Its load is over, so that file can be loaded again.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.zalveto.akasi.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                filename = intent.getStringExtra("com.zalveto.akasi.extra.FILENAME");
                if (filename != null && filename.equals( loadingFile )) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.zalveto.akasi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.zalveto.akasi.extra.FILENAME");
                boolean mergeanddelete = intent.getBooleanExtra("com.zalveto.akasi.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file only sets the not-found flag and sends no error. For
                // a plain load, the error is reported only when it matches loadingFile.
                if (mergeanddelete) {
                    markNotFound( AudioCacheService.this, filename );
                } else {
                    if (( filename != null ) && ( filename.equals( loadingFile ) )) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ( "com.zalveto.akasi.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                filename = intent.getStringExtra("com.zalveto.akasi.extra.FILENAME");
                boolean mergeanddelete = intent.getBooleanExtra("com.zalveto.akasi.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored, and only the load being waited on reports
                // an error.
                if (!(mergeanddelete) && ( filename != null ) &&
                        ( filename.equals( loadingFile ) ) ) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results. Only a result whose filename matches savingFile is acted
     * on, so results from an earlier save that no longer matches are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = "";
            if ( "com.zalveto.akasi.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                filename = intent.getStringExtra("com.zalveto.akasi.extra.FILENAME");
                if ( ( filename != null ) && ( filename.equals( savingFile ) ) ) {
                    // Only this stamp advances lastSaveTime. It is the time the save started,
                    // echoed by the saver, so a change made while the save ran is still unsaved.
                    lastSaveTime = intent.getLongExtra("com.zalveto.akasi.extra.TIMESTAMP", 0L);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.zalveto.akasi.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.zalveto.akasi.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);

                    // Clearing savingFile lets the next save of this file start. The waiting load
                    // starts only after that, so a load never begins while this save is still
                    // running.
                    savingFile = "";
                    if ( ( queuedFile != null ) && ( queuedFile.length() > 0 ) ) {
                        loadFile( queuedFile );
                        queuedFile = "";
                    }
                }
            } else if ( "com.zalveto.akasi.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                // A cancelled or failed save leaves lastSaveTime unchanged, so hasChanges stays
                // true and the next saveIfChanged tries again.
                filename = intent.getStringExtra("com.zalveto.akasi.extra.FILENAME");
                if ( ( filename != null ) && ( filename.equals( savingFile ) ) ) {
                    broadcastCancelled( filename );
                    savingFile = "";
                    if ( ( queuedFile != null ) && ( queuedFile.length() > 0) ) {
                        loadFile( queuedFile );
                        queuedFile = "";
                    }
                }
            } else if ( "com.zalveto.akasi.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                filename = intent.getStringExtra("com.zalveto.akasi.extra.FILENAME");
                if ( ( filename != null ) && ( filename.equals( savingFile ) ) ) {
                    broadcastError();
                    savingFile = "";
                    if ( ( queuedFile != null ) && ( queuedFile.length() > 0) ) {
                        loadFile( queuedFile );
                        queuedFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader results. A result counts for this map when it belongs to the current
     * cache file, or when the map already contains the uri, even if the result came from a
     * download made for another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        public void onReceive(android.content.Context context, Intent intent)
        {
            boolean isCurrentCache = false;
            boolean isTracked = true;
            Intent statusIntent = null;
            String filename = "";
            String uri = "";
            String shortpath = "";
            String action = "";
            String errorstring = "";
            action = intent.getAction();
            filename = intent.getStringExtra("com.zalveto.akasi.extra.AUDIO_CACHE_FILENAME");
            // A result with no AUDIO_CACHE_FILENAME never counts as belonging to the current
            // cache.
            if ((filename == null) || (!(filename.equals(currentFile)))) {
                isCurrentCache = false;
            } else {
                isCurrentCache = true;
            }

            if ("com.zalveto.akasi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.zalveto.akasi.extra.FROM_URI");
                if ((uri != null) && (uri.length()>0)) {
                    // This branch does not return, so control goes on to the checks below, and
                    // none of those match this action.
                    if ((!(isCurrentCache)) && (!(cacheMap.contains(uri)))) {
                        isTracked = false;
                    } else {
                        isTracked = true;
                    }
                    if (isTracked) {
                        shortpath = intent.getStringExtra("com.zalveto.akasi.extra.TO_PATH");
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        // Also covers downloads started by another service instance or client, so
                        // later results can find them as pending. Those are counted here, since
                        // their results count down.
                        if (!isPending(uri))
                            activeDownloads++;
                        trackPendingDownload(uri);
                        statusIntent = new android.content.Intent();
                        statusIntent.setAction(
                                "com.zalveto.akasi.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(
                                "com.zalveto.akasi.extra.FROM_URI", uri);
                        statusIntent.putExtra(
                                "com.zalveto.akasi.extra.TO_PATH", shortpath);
                        broadcaster.sendBroadcast(statusIntent);
                    }
                }
            }
            // For example, two downloads are started and activeDownloads is 2. The first
            // DOWNLOADED brings it to 1 and the notification stays. The second brings it to 0,
            // which saves the map and calls stopForeground(true), and that also removes the
            // notification.
            if ("com.zalveto.akasi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra(
                        "com.zalveto.akasi.extra.FROM_URI");
                if ((uri != null) && (uri.length()>0)) {
                    if ((isCurrentCache) || (cacheMap.contains(uri)) ) {
                        shortpath =
                                intent.getStringExtra("com.zalveto.akasi.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setState(uri,
                                CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay =
                                intent.getBooleanExtra("com.zalveto.akasi.extra.AUTOPLAY", false);
                        // For another cache file, autoplay waits for AudioCacheUpdater's SAVED.
                        if (autoplay && isCurrentCache) {
                            PendingIntent pendingintent =
                                    intent.getParcelableExtra("com.zalveto.akasi.extra.AUTOPLAY_INTENT");
                            if (pendingintent != null) {
                                try {
                                    pendingintent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                    // ignored
                                }
                            }
                        }
                        // This must be worked out before the uri is removed from pendingDownloads,
                        // because isPending would return false afterwards and the counter would
                        // never come down.
                        boolean ispending = isPending(uri) || isCurrentCache;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, shortpath);
                        if (ispending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the map also contains the uri, both blocks run. The uri is no longer
                    // pending by then, so the updater's later SAVED only broadcasts DOWNLOADED
                    // again and does not change the counter.
                    if (!isCurrentCache) {
                        // downloads for another cache file are recorded by AudioCacheUpdater
                        shortpath = intent.getStringExtra("com.zalveto.akasi.extra.TO_PATH");
                        // If the cache filename, the uri or the path is missing, the result is
                        // dropped and the updater is never started.
                        if ( (filename == null) || (filename.isEmpty()) ) return;
                        if ( (uri == null) || (uri.isEmpty()) ) return;
                        if ( (shortpath == null) || (shortpath.isEmpty()) ) return;
                        Intent updaterintent = new Intent(
                                "com.zalveto.akasi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // Copying every extra hands AUTOPLAY and AUTOPLAY_INTENT over to the
                        // updater, which is why autoplay for another cache waits for its SAVED.
                        if (intent != null)
                            updaterintent.putExtras(intent.getExtras());
                        updaterintent.putExtra("com.zalveto.akasi.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterintent.putExtra("com.zalveto.akasi.extra.KEY", uri);
                        updaterintent.putExtra("com.zalveto.akasi.extra.PATH", shortpath);
                        ContextCompat.startForegroundService(
                                AudioCacheService.this, updaterintent);
                    }
                }
                return;
            } else if ("com.zalveto.akasi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.zalveto.akasi.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) &&
                        ( (isCurrentCache) || (cacheMap.contains(uri)) ) ) {
                    // A missing extra reads as 0. A total of 0 with determinate progress shows no
                    // progress bar.
                    long progress_bytes = intent.getLongExtra("com.zalveto.akasi.extra.PROGRESS_BYTES", 0L);
                    long total_bytes = intent.getLongExtra("com.zalveto.akasi.extra.TOTAL_BYTES", 0L);
                    shortpath = intent.getStringExtra("com.zalveto.akasi.extra.TO_PATH");
                    // the notification shows only the file name part of the path
                    if (shortpath != null) {
                        // Only the last path segment is shown. For example, "a/b/c.mp3" shows
                        // "c.mp3".
                        int slashindex = shortpath.lastIndexOf('/');
                        // Paths written with backslashes are also handled. For example, "a\\b.mp3"
                        // shows "b.mp3", and a path with no separator is shown whole.
                        if (slashindex < 0)
                            slashindex = shortpath.lastIndexOf('\\');
                        if (slashindex >= 0) {
                            slashindex++;
                            // action is reused here to hold the display text, since its value is
                            // not read again after this point.
                            action = shortpath.substring(slashindex);
                        } else {
                            action = shortpath;
                        }
                    } else {
                        action = "";
                    }
                    // Byte counts are cast to int for setProgress, so the bar works only for sizes
                    // that fit in an int.
                    Notification notification =
                            getNotificationBuilder().setContentText(action).setProgress(
                                    (int) total_bytes,
                                    (int) progress_bytes, false).build();
                    // Reusing the id from startForeground updates the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            } else if ("com.zalveto.akasi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.zalveto.akasi.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) &&
                        ((isCurrentCache) || (cacheMap.contains(uri)))) {
                    // The state is set to CANCELLED whenever the result counts for this map. The
                    // counter goes down only for the current cache or for a pending uri, and it is
                    // clamped at 0.
                    cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                    if ( ( isCurrentCache ) || ( isPending(uri) ) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            } else if ("com.zalveto.akasi.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.zalveto.akasi.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) &&
                        ((isCurrentCache) || (cacheMap.contains(uri)))) {
                    // The server's message is passed on together with the uri when one was given,
                    // and otherwise a generic error is sent.
                    cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                    errorstring = intent.getStringExtra("com.zalveto.akasi.extra.ERROR_MESSAGE");
                    if ((errorstring != null) && (errorstring.length()>0)) {
                        broadcastErrorFor(uri, errorstring);
                    } else {
                        broadcastError();
                    }
                    // The counter is handled the same way as for a cancelled download, and the
                    // last download to end triggers the save and drops the notification.
                    if ( ( isCurrentCache ) || ( isPending(uri) ) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads that belong to cache files other than the
     * current one. None of its branches change cacheMap.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.zalveto.akasi.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String uri = intent.getStringExtra("com.zalveto.akasi.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String shortpath = intent.getStringExtra("com.zalveto.akasi.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.zalveto.akasi.extra.AUTOPLAY", false);
                    // Autoplay for such a download fires here, whether or not the uri is still
                    // pending.
                    if (autoplay) {
                        PendingIntent pendingintent = intent.getParcelableExtra("com.zalveto.akasi.extra.AUTOPLAY_INTENT");
                        if (pendingintent != null) {
                            try {
                                pendingintent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                                // ignored
                            }
                        }
                    }
                    // A uri that is still pending is counted down and removed here. A uri that is
                    // not pending only gets DOWNLOADED broadcast again.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, shortpath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else if (uri != null && uri.length()>0) {
                        broadcastDownloaded(uri, shortpath);
                    }
                    return;
                } else {
                    return;
                }
            } else if ( "com.zalveto.akasi.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                // A cancelled update for a pending uri only ends the pending download and counts
                // it down; no broadcast is sent.
                String uri = intent.getStringExtra("com.zalveto.akasi.extra.KEY");
                if ((uri != null) && (uri.length() > 0) && (isPending(uri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                } else {
                    return;
                }
            } else if ( "com.zalveto.akasi.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                // A failed update for a pending uri is handled the same way as a cancelled one: it
                // ends the download and counts it down, with no error broadcast.
                String uri = intent.getStringExtra("com.zalveto.akasi.extra.KEY");
                if ((uri != null) && (uri.length() > 0) && (isPending(uri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

}
