/*
 * Keeps a per-URI record of audio downloads (status, progress, local path, cached flag) and does
 * the work around it by starting other services: a downloader for single files, and a saver and a
 * loader for the whole record set. Requests arrive through onStartCommand or through the
 * AudioCacheStore methods, which forward to the current cache object. Replies from the helper
 * services come back as broadcasts to three receivers registered in onCreate. These receivers
 * update the cache and the saving and loading fields, then re-broadcast the results under
 * AudioCache action names. Loads and saves are ordered through pendingSave and pendingLoad: before
 * a different file is loaded, the file loaded last is saved, and the waiting load starts once that
 * save reports saved, cancelled or error.
 */
package com.lorribex.zm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as a store, with each interface method delegating to cache, and also as the coordinator
 * that owns the receivers and the load and save bookkeeping below.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Held so that onDestroy can unregister it; onCreate creates and registers it only while it is
     * null, so it is never registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    
    /**
     * Name of the file whose save was last started, or "" when none is running; saver replies are
     * handled only when their filename matches it, and saveCache will not start a second save of
     * the same name while it is set.
     */
    String savingFile;   
    /**
     * Set to true when a save starts and to false when a reply for savingFile arrives or the
     * service is destroyed.
     */
    boolean saving;
    
    /**
     * Name of the file whose load is running, or "" when none is; loader replies for any other
     * filename are ignored, and startLoad will not start the same file twice.
     */
    String loadingFile;
    boolean loading;
    
    // File the current cache was loaded from; it is saved back before another one is loaded
    String pendingSave = "";
    // File to load once the running save has finished
    String pendingLoad = "";
    
    /**
     * Holds what callers pass to setListener; the cache's own listener is the ServiceCacheListener
     * attached in onCreate and after each load.
     */
    AudioCacheListener listener;
    
    /**
     * Starts as a fresh map, is replaced by the map received from a finished load, and is set to
     * null in onDestroy, which is why every delegating method checks it for null.
     */
    AudioCacheStore cache = new AudioCacheMap();
    
    private final Handler handler = new Handler();

    /**
     * From API 33 (TIRAMISU) a receiver registered at runtime must state whether it is exported;
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, while older versions only offer
     * the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Generic error with an empty FILE extra and no message; sent for loader and saver errors, and
     * for downloader errors that carry no message.
     */
    void broadcastError()    {
        Intent i = new Intent();

        i.setAction("com.example.zm.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.zm.extra.FILE", "");

        sendBroadcast(i);
    }

    /**
     * Error that names the file and carries the downloader's message, so listeners can tell which
     * item failed and why.
     */
    void broadcastErrorMessage(String filename, String message)    {
        Intent i = new Intent();

        i.setAction("com.example.zm.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.zm.extra.ERROR_MESSAGE", message);
        i.putExtra("com.example.zm.extra.FILE", filename);

        sendBroadcast(i);
    }

    void broadcastSaved(String filename)    {
        Intent i = new Intent();

        i.setAction("com.example.zm.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.zm.extra.FILENAME", filename);

        sendBroadcast(i);
    }

    /**
     * The autoPlay flag is the one the download request carried, passed on through the
     * downloader's reply.
     */
    void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay)    {
        Intent i = new Intent();

        i.setAction("com.example.zm.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.zm.extra.FROM_URI", fromUri);
        i.putExtra("com.example.zm.extra.TO_PATH", toPath);
        i.putExtra("com.example.zm.extra.AUTOPLAY", autoPlay);

        sendBroadcast(i);
    }

    void broadcastLoaded(String filename)    {
        Intent i = new Intent();

        i.setAction("com.example.zm.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.zm.extra.FILENAME", filename);

        sendBroadcast(i);
    }

    void broadcastDownloading(String fromUri, String toPath)    {
        Intent i = new Intent();

        i.setAction("com.example.zm.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.zm.extra.FROM_URI", fromUri);
        i.putExtra("com.example.zm.extra.TO_PATH", toPath);

        sendBroadcast(i);
    }

    void broadcastFileError(String filename)    {
        Intent i = new Intent();

        i.setAction("com.example.zm.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.zm.extra.FILE", filename);

        sendBroadcast(i);
    }

    void broadcastCancelled(String filename)    {
        Intent i = new Intent();

        i.setAction("com.example.zm.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.zm.extra.FILENAME", filename);

        sendBroadcast(i);
    }

    void broadcastDeleted(String fromUri, String toPath)    {
        Intent i = new Intent();

        i.setAction("com.example.zm.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.zm.extra.FROM_URI", fromUri);
        i.putExtra("com.example.zm.extra.TO_PATH", toPath);

        sendBroadcast(i);
    }

    /**
     * The status travels as the enum constant's name, so a receiver can rebuild it with
     * CacheStatus.valueOf.
     */
    void broadcastStatusChange(String fromUri, CacheStatus status)    {
        Intent i = new Intent();

        i.setAction("com.example.zm.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.zm.extra.STATUS", status.name());
        i.putExtra("com.example.zm.extra.FILE", fromUri);

        sendBroadcast(i);
    }

    /**
     * Each getter below forwards to cache; once onDestroy has nulled it they return defaults
     * instead: an empty item, false, "" or NONE.
     */
    @Override
    public CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return (cache != null) ? cache.hasItem(fromUri) : false;
    }
    
    @Override
    public String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }
    
    @Override
    public boolean isCached(String fromUri) {
        return (cache != null) ? cache.isCached(fromUri) : false;
    }

    @Override
    public CacheStatus getStatus(String fromUri) {
        return (cache != null) ? cache.getStatus(fromUri) : CacheStatus.NONE;
    }

    @Override
    public String getLocalPath(String fromUri) {
        return cache != null ? cache.getLocalPath(fromUri) : "";
    }
    
    @Override
    public String getSourceUrl(String toPath) {
        return (cache != null) ? cache.getSourceUrl(toPath) : "";
    }
    
    @Override
    public String getTempPath(String fromUri) {
        return (cache != null) ? cache.getTempPath(fromUri) : "";
    }
    
    @Override
    public void setListener(AudioCacheListener listen) {
        listener = listen;
    }
    
    /**
     * Each setter below forwards to cache and silently does nothing when cache is null.
     */
    @Override
    public void setProgress(String fromUri, int percent) {
        if(cache != null) {
            cache.setProgress(fromUri, percent);
        }
    }
    
    @Override
    public void setProgressStatus(String fromUri, int percent, CacheStatus status) {
        if(cache != null) {
            cache.setProgressStatus(fromUri, percent, status);
        }
    }
    
    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        if(cache != null) {
            cache.setStatus(fromUri, status);
        }
    }
    
    @Override
    public void setCached(String fromUri, boolean iscached) {
        if(cache != null) {
            cache.setCached(fromUri, iscached);
        }
    }
    
    @Override
    public void setPath(String fromUri, String toPath) {
        if(cache != null) {
            cache.setPath(fromUri, toPath);
        }
    }

    /**
     * Loads a cache file, first saving the one loaded last if it differs. Example: with
     * pendingSave "a.dat", a request for "b.dat" sets pendingLoad to "b.dat" and saves "a.dat",
     * and the saver receiver starts the load when that save ends. A request for "a.dat" itself
     * only clears pendingLoad, since that file is already current. Null or empty names are
     * ignored.
     */
    public void requestCacheFile(String filename) {
        if(filename != null && filename.length() > 0) {
            if(pendingSave == null || pendingSave.length() == 0) {
                startLoad(filename);
            }
            else {
                if(!filename.equals(pendingSave)) {
                    pendingLoad = filename;
                    // If a save of this same file is already running, saveCache does nothing here,
                    // but pendingLoad is still set, so the running save's reply starts the load.
                    saveCache(pendingSave);
                }
                else {
                    pendingLoad = "";
                }
            }
        }
    }
    
    /**
     * Sends the whole map to AudioCacheSaver; the cast means cache must be an AudioCacheMap. Skips
     * empty names, a null cache, and a file that is already being saved.
     */
    private void saveCache(String filename) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent i = new Intent(this, AudioCacheSaver.class);

            i.putExtra("com.example.zm.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            i.putExtra("com.example.zm.extra.FILENAME", filename);

            saving = true;
            savingFile = filename;

            startService(i);
        }
    }
    
    /**
     * Asks AudioCacheLoader to read the file; the loaded map arrives later in
     * AudioCacheLoaderReceiver, which swaps it in only if the filename still equals loadingFile.
     */
    void startLoad(String filename) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);

            i.putExtra("com.example.zm.extra.FILENAME", filename);

            loading = true;
            loadingFile = filename;

            startService(i);
            
            // Clears the request when it is the file now loading, so a later save reply does not
            // start it a second time.
            if(filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }
    
    /**
     * Returns true when the file is already present (status READY and an ALREADY_IN_CACHE
     * broadcast) or a download was started. Returns false for a null or empty URI, a null cache,
     * or no network. A cached item whose file no longer exists falls through to a fresh download
     * even when overwrite is false.
     */
    public boolean startDownload(String fromuri, boolean overwrite, boolean autoplay) {
        if(cache != null && fromuri != null && fromuri.length() > 0) {
            if(!overwrite && cache.isCached(fromuri)) {
                String topath = cache.getLocalPath(fromuri);

                File file = new File(topath);

                if(file.exists()) {
                    cache.setStatus(fromuri, CacheStatus.READY);

                    Intent i = new Intent();

                    i.setAction("com.example.zm.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    i.putExtra("com.example.zm.extra.FROM_URI", fromuri);
                    i.putExtra("com.example.zm.extra.TO_PATH", topath);
                    i.putExtra("com.example.zm.extra.AUTOPLAY", autoplay);

                    sendBroadcast(i);

                    return true;
                }
            }

            if(NetworkUtils.isAvailable()) {
                // The status stays QUEUED until the downloader's DOWNLOADING broadcast moves it
                // on.
                cache.setStatus(fromuri, CacheStatus.QUEUED);

                // Creates the cache directory and any missing parents before the downloader writes
                // into it.
                File filedir = new File(cache.getCacheDirPath());

                filedir.mkdirs();

                String topath = cache.getTempPath(fromuri);

                // The item's path is set to the temp path first, and TO_PATH is then read back
                // from the cache through getLocalPath.
                cache.setPath(fromuri, topath);

                Intent i = new Intent(this, FileDownloader.class);

                i.putExtra("com.example.zm.extra.FROM_URI", fromuri);

                i.putExtra("com.example.zm.extra.TO_PATH", cache.getLocalPath(fromuri));
                i.putExtra("com.example.zm.extra.ACCEPT_HEADER", "audio/*");

                i.putExtra("com.example.zm.extra.AUTOPLAY", autoplay);
                i.putExtra("com.example.zm.extra.OVERWRITE", false);

                // text/html is passed as a MIME type the downloader must not accept for this file.
                ArrayList<String> unacceptableTypes = new ArrayList<String>();

                unacceptableTypes.add("text/html");

                i.putStringArrayListExtra("com.example.zm.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(i);

                return true;
            }
        }

        return false;
    }
    
    /**
     * Sends a CANCEL action to the running FileDownloader; the item's status changes only when the
     * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public void cancelDownload(String fromuri) {
        if(cache != null && fromuri != null && fromuri.length() > 0) {
            CacheStatus status = cache.getStatus(fromuri);
        
            // Only a running download can be cancelled
            if(status != CacheStatus.QUEUED && status == CacheStatus.DOWNLOADING){
                Intent i = new Intent("com.example.zm.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

                i.putExtra("com.example.zm.extra.FROM_URI", fromuri);

                startService(i);
            }
        }
    }
    
    /**
     * Returns true whenever the URI is cached and the network check passes, even if the stored
     * path is empty or the file is gone. A file that still exists is handed to a FileCheckTask
     * built around a CachedFilePlayer; a missing one only has its record marked not cached and
     * READY.
     */
    public boolean deleteItem(String fromuri) {
        if(cache != null && fromuri != null && fromuri.length() > 0  && NetworkUtils.isAvailable() && cache.isCached(fromuri)) {
        	String localpath = cache.getLocalPath(fromuri);
        	
        	if(localpath != null && localpath.length() > 0) {
        		File file = new File(localpath);
        		
        		if(file.exists()) {
        			CachedFilePlayer fileDeleter = new CachedFilePlayer(this, fromuri, localpath);
        			
                    FileCheckTask task = new FileCheckTask(fileDeleter);

                    task.execute(new String[] { localpath });
        		}
        		else {
        			cache.setCached(fromuri, false);
        			cache.setStatus(fromuri, CacheStatus.READY);
        		}
        	}
            
            return true;
        }
        
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new CacheBinder wrapping this service.
        return new CacheBinder(this);
    }

    @Override
    public boolean onUnbind(Intent i) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A service instance may still hold the shared EMPTY map, which is replaced with a fresh,
        // writable map.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
        	cache = new AudioCacheMap();
        }
        
        // Status changes made in the cache reach the service through this listener.
        cache.setListener(new ServiceCacheListener(this));
        
        if(downloaderReceiver == null)	{
            IntentFilter filter = new IntentFilter("com.example.zm.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.example.zm.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.zm.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.zm.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);

            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        
        if(saverReceiver == null)  {
            IntentFilter filter = new IntentFilter("com.example.zm.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.example.zm.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.zm.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);

            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // Clears any save bookkeeping so that the first reply compared against savingFile
                // starts from a known state.
                saving = false;
                savingFile = "";
            }
        }

        if(loaderReceiver == null)  {
            IntentFilter filter = new IntentFilter("com.example.zm.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.example.zm.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.zm.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);

            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Unregisters the receivers, then writes back the loaded file and detaches the listener.
     * Because savingFile has been reset to "" just before, the guard in saveCache cannot block
     * this final save. saveCache must run before cache is nulled, or it would skip. Replies from
     * that save are not received, since the saver receiver is already unregistered.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }
        
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);

            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        
        saveCache(pendingSave);
        
        if(cache != null) {
        	cache.setListener(null);
        }
        
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Every branch below compares against action, so each start intent is expected to carry an
    	// action.
    	String action = intent.getAction(); 

        // No work is done here; starting the service runs onCreate, which registers the receivers.
        if (action.equals("com.example.zm.AudioCache.action.START")) {
        }
        else if(action.equals("com.example.zm.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.zm.extra.FILENAME");
            
            if(filename == null || filename.length() == 0) {
                // Same default name as in the load branch, so a save and a later load without
                // names use the same file.
                filename = "com.example.zm_cache.dat";
            }
            
            saveCache(filename);
        }
        else if(action.equals("com.example.zm.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.zm.extra.FILENAME");

            if(filename == null || filename.length() == 0) {
                filename = "com.example.zm_cache.dat";
            }

            startLoad(filename);
        }
        else if(action.equals("com.example.zm.AudioCache.action.SET_ITEM")) {
            String uri = intent.getStringExtra("com.example.zm.extra.FROM_URI");
            String path = intent.getStringExtra("com.example.zm.extra.TO_PATH");

            // The file is already on the device: it is recorded as startDownload finds a cached one.
            if(uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                setPath(uri, path);
                setCached(uri, true);
                setStatus(uri, CacheStatus.READY);
            }
        }
        else if(action.equals("com.example.zm.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.zm.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.example.zm.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.zm.extra.AUTOPLAY", false);

            // A null or empty URI makes startDownload return false without doing anything.
            startDownload(uri, overwrite, autoplay);
        }
        else if(action.equals("com.example.zm.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.zm.extra.FROM_URI");

            deleteItem(uri);
        }

        // If the process is killed, the system does not recreate the service unless start intents
        // are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Handles loader replies, but only those for the file in loadingFile; stale replies for other
     * names are dropped. On LOADED the received map replaces cache, and the filename becomes
     * pendingSave, so it is saved back before a different file is loaded or when the service is
     * destroyed. On CANCELLED or ERROR the old cache and pendingSave stay as they were.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        private final AudioCacheService service;
        
        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(); 
            
            if("com.example.zm.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.zm.extra.FILENAME");
                
                if(filename != null && filename.equals(service.loadingFile)) {
                    service.pendingSave = filename;
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.example.zm.extra.AUDIO_CACHE");
                    
                    if(filename.equals(service.pendingLoad)) {
                        service.pendingLoad = "";
                    }
                    
                    // The received map is a new object, so it needs its own listener to keep
                    // reporting changes to the service.
                    service.cache.setListener(new ServiceCacheListener(service));
                    
                    service.broadcastLoaded(filename);
                    
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
            else if("com.example.zm.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.zm.extra.FILENAME");

                if(filename != null && filename.equals(service.loadingFile)) {
        
                    service.broadcastCancelled(filename);
                    
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
            else if("com.example.zm.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.zm.extra.FILENAME");

                if(filename != null && filename.equals(service.loadingFile)) {
        
                    service.broadcastError();
                    
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles saver replies for the file in savingFile. Saved, cancelled and error outcomes all
     * clear the save bookkeeping and then start any waiting pendingLoad, so a failed save does not
     * block the load that was queued behind it.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        private final AudioCacheService service;
        
        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(); 
            
            if("com.example.zm.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.zm.extra.FILENAME");
                
                if(filename != null && filename.equals(service.savingFile)) {
        
                    service.broadcastSaved(filename);
                    
                    service.saving = false;
                    service.savingFile = "";
                    
                    if(service.pendingLoad != null && service.pendingLoad.length() > 0) {
                        service.startLoad(service.pendingLoad);
                        
                        // startLoad already clears pendingLoad when it starts that file; clearing
                        // it here also drops a request that startLoad refused, for example one
                        // whose load is already running.
                        service.pendingLoad = "";
                    }
                }
            }
            else if("com.example.zm.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.zm.extra.FILENAME");

                if(filename != null && filename.equals(service.savingFile)) {
        
                    service.broadcastCancelled(filename);
                    
                    service.saving = false;
                    service.savingFile = "";
                    
                    if(service.pendingLoad != null && service.pendingLoad.length() > 0) {
                        service.startLoad(service.pendingLoad);
                        
                        service.pendingLoad = "";
                    }
                }
            }
            else if("com.example.zm.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.zm.extra.FILENAME");

                if(filename != null && filename.equals(service.savingFile)) {
        
                    service.broadcastError();
                    
                    service.saving = false;
                    service.savingFile = "";
                    
                    if(service.pendingLoad != null && service.pendingLoad.length() > 0) {
                        service.startLoad(service.pendingLoad);
                        
                        service.pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Turns downloader replies into cache updates and AudioCache broadcasts. Replies for URIs that
     * the current cache has no item for are dropped, for example after a load has replaced the map
     * during a download.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        private final AudioCacheService service;
        
        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.example.zm.FileDownloader.broadcast.DOWNLOADING".equals(action)){
            	
                String fromUri = intent.getStringExtra("com.example.zm.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.example.zm.extra.TO_PATH");
                    
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);

                    service.broadcastDownloading(fromUri, toPath);
                }
            }
            
            if("com.example.zm.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                
                String fromUri = intent.getStringExtra("com.example.zm.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.example.zm.extra.TO_PATH");
                    
                    // Marked cached before the status changes, so a listener reacting to
                    // DOWNLOADED already sees the item as cached.
                    service.cache.setCached(fromUri, true);
                    	
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.example.zm.extra.AUTOPLAY", false);
                    
                    service.broadcastDownloaded(fromUri, toPath, autoPlay);
                }
            }
            else if("com.example.zm.FileDownloader.broadcast.CANCELLED".equals(action)){
                
            	String fromUri = intent.getStringExtra("com.example.zm.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    // No AudioCache broadcast is sent for a cancelled download; only the item's
                    // status records it.
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
            	}
            }
            else if("com.example.zm.FileDownloader.broadcast.ERROR".equals(action)){
            	
                String fromUri = intent.getStringExtra("com.example.zm.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.example.zm.extra.ERROR_MESSAGE");

                    // With a message the error broadcast names the URI; without one the generic
                    // error carries an empty FILE, so listeners cannot tell which item failed.
                    if(errorMessage != null && errorMessage.length() > 0) 	{
                        service.broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else {
                        service.broadcastError();
                    }
            	}
            }
        }
    }
}
