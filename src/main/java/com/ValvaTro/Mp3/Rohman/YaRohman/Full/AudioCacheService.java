/*
 * Runs an Android service that keeps a map of audio cache entries keyed by URI, exposes it through
 * CacheStore, and hands saving, loading, downloading and deleting to other services or a
 * background task. Commands arrive as intents in onStartCommand and go to saveCache, loadCache,
 * requestDownload or deleteCachedFile. Results come back as broadcasts to three inner receivers,
 * which update entry states and re-send them as AudioCache broadcasts. The shared state is the
 * cache field (replaced on each load, nulled on destroy) and the saving, loading, loaded and
 * pending file names, which match replies to requests and let setCurrentCache save one file before
 * loading another.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ValvaTro.Mp3.Rohman.YaRohman.Full.CacheItem.CacheItemState;
import com.ValvaTro.Mp3.Rohman.YaRohman.Full.DeleteTask.DeleteListener;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * Name of the save now in flight, or "" when none; saveCache skips a second request for this
	 * name, and saver replies for any other name are ignored.
	 */
	private String savingFileName;
	/**
	 * Name of the load now in flight, or ""; loadCache skips a repeat of it and loader replies
	 * must match it to be acted on.
	 */
	private String loadingFileName;
	/**
	 * File whose contents the cache currently holds; set only when a matching LOADED reply
	 * arrives, and saved back to by setCurrentCache and onDestroy.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the current save ends; set by setCurrentCache, cleared when its load
	 * starts or when it turns out to be loaded already.
	 */
	private String pendingFileName = "";
	/**
	 * Starts as a fresh map, is replaced by the map carried in each LOADED reply and is null after
	 * onDestroy, when every CacheStore method here returns its empty result.
	 */
	private CacheStore cache = new AudioCacheMap();
	/**
	 * Set true when a save starts and false on a matching saver reply or on teardown.
	 */
	private boolean saving = false;
	/**
	 * Set true when a load starts and false on a matching loader reply or on teardown.
	 */
	private boolean loading = false;
	
	/**
	 * Outside listener, told of each item-ready event after the STATUS_CHANGE broadcast for it is
	 * sent.
	 */
	private CacheStore.CacheListener listener;
	private final Handler handler = new Handler();
	/**
	 * Each receiver field is non-null only while registered, so onCreate registers only when null
	 * and onDestroy unregisters only when non-null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Bound clients get a ServiceBinder holding this instance, through which they can call its
		// public methods.
		return new ServiceBinder<AudioCacheService>(this);		
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind, rather than onBind, when clients bind
		// again later.
		return true;
	}
	
	@Override
	public void onCreate()
	{
		// Makes sure the cache is a live map of its own before the listener wrapper is attached to
		// it.
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		
		// Each item-ready event is first broadcast as STATUS_CHANGE, then passed to the outside
		// listener if one is set; the loader receiver attaches the same wrapper to every newly
		// loaded map.
		cache.setListener(new CacheStore.CacheListener()
		{	
			@Override
			public final void onItemReady(String uri, CacheItemState state)
			{
				broadcastStatus(uri, state);
				if(listener != null) 
				{
					listener.onItemReady(uri, state);
				}
			}
		});
		
		if(downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.FileDownloader.broadcast.ERROR");
			// The broadcasts matched here carry CATEGORY_DEFAULT, and a filter only matches an
			// intent whose categories it all holds, so each filter adds it too.
			filter.addCategory(Intent.CATEGORY_DEFAULT);	
			
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		if(saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				// A freshly registered saver receiver starts with no save in flight, so
				// saveCache's repeat guard cannot block the first save.
				saving = false;
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From Android 13 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED limits
		// delivery to broadcasts from this app, while older versions use the two-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
		
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName here, before saveCache below, keeps the final save from
			// being skipped as a repeat of a save that was still in flight.
			saving = false;
			savingFileName = "";
		}
		
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// Writes the loaded cache back to its file; nothing happens if no file was ever loaded,
		// and the SAVED reply is no longer received because the saver receiver was unregistered
		// above.
		saveCache(loadedFileName);
		
		if(cache != null)
		{
			// Detached so the map no longer calls back into this service.
			cache.setListener(null);
		}
		// After this point every CacheStore method falls back to its empty result instead of
		// touching a map.
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// An action that matches none of the branches, or SET_ITEM or START, does nothing beyond
		// keeping the service started.
		final String action = intent.getAction();
		if(action.equals("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.START"))
		{
		    // do nothing
		} 
		else if(action.equals("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME");
			if(fileName == null || fileName.length() == 0)
			{
				// A missing or empty FILENAME extra falls back to this default cache file name;
				// LOAD_CACHE uses the same name.
				fileName = "com.ValvaTro.Mp3.Rohman.YaRohman.Full_cache.dat";
			}
			
			saveCache(fileName);
		}
		else if(action.equals("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME");
			if(fileName == null || fileName.length() == 0)
			{
				fileName = "com.ValvaTro.Mp3.Rohman.YaRohman.Full_cache.dat";
			}
			
			loadCache(fileName);
		}
		else if("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.SET_ITEM".equals(action))
		{
		    // nothing to do
		}
		else if("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DOWNLOAD".equals(action))
		{
			// OVERWRITE and AUTOPLAY default to false when the extras are absent.
			requestDownload(intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI"),
					 		intent.getBooleanExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.OVERWRITE", false),
					 		intent.getBooleanExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", false));
		}
		else if("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DELETE".equals(action))
		{
			deleteCachedFile(intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI"));
		}
		
		// START_NOT_STICKY means Android does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}
	
	private void saveCache(String filename)
	{
		// Skips a null or empty name, a destroyed service and a repeat of the save already in
		// flight; the map goes to AudioCacheSaver as a Parcelable extra, so cache must be an
		// AudioCacheMap here.
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName))
		{
			final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME", filename);
			saving = true;
			// The name is stored before the saver starts so its reply can be matched against it.
			savingFileName = filename;
			startService(intent);
		}
	}
	
	final void loadCache(String filename)
	{
		// Same guards as saveCache, but checked against the load in flight; the loaded map
		// replaces cache only when the loader's LOADED reply arrives.
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName))
		{	
			final Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(loadIntent);
			
			// Starting the pending file's load fulfils the pending request, so it is cleared.
			if(filename.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * For example, with "a.dat" loaded, calling with "b.dat" sets pending to "b.dat" and saves
	 * "a.dat"; any saver reply for "a.dat" then loads "b.dat". With nothing loaded yet the load
	 * starts at once, and asking for the loaded file cancels any pending switch. An empty name is
	 * ignored and the name must not be null.
	 */
	public final void setCurrentCache(String filename)
	{
		if(filename.length() > 0)
		{
			if (loadedFileName != null && loadedFileName.length() != 0)
			{
				if(!filename.equals(loadedFileName))
				{
					// save the current cache first, the pending one is loaded once saving ends
					pendingFileName = filename;
					// If a save of the loaded file is already in flight this call is skipped, but
					// the pending load still starts when that save replies.
					saveCache(loadedFileName);
				}
				else
				{
					pendingFileName = "";
				}
			}
			else
			{
				loadCache(filename);
			}
		}
	}	
	
	@Override
    public final CacheItem getItem(String fromURI)
    {
		// Each CacheStore method from here on forwards to the map, returning an empty item, NONE,
		// "" or false, or dropping a write, once the service is destroyed.
		return (cache != null) ? cache.getItem(fromURI) : CacheItem.empty();
	}
	
	@Override
    public final void putInt(String key, int value)
    {
		if (cache != null) cache.putInt(key, value);
	}
	
	@Override
    public final void putIntTyped(String key, int position, CacheItemState state)
    {
		if (cache != null) cache.putIntTyped(key, position, state);
	}
	
	@Override
    public final void putItem(String key, CacheItemState state)
    {
		if (cache != null) cache.putItem(key, state);
	}
	
	@Override
    public final void putString(String key, String val)
    {
		if (cache != null) cache.putString(key, val);
	}
	
	@Override
    public final void putBoolean(String key, boolean val)
    {
		if (cache != null) cache.putBoolean(key, val);
	}
	
	@Override
	public final boolean contains(String key)
	{
		return cache != null ? cache.contains(key) : false;
	}
	
	@Override
	public final boolean remove(String key)
	{
		return cache != null ? cache.remove(key) : false;
	}
	
	@Override
	public final CacheItemState getItemType(String fromURI)    
	{
		return cache != null ? cache.getItemType(fromURI) : CacheItemState.NONE;
	}
	
	@Override
	public final String getString(String fromURI)
	{
		return cache != null ? cache.getString(fromURI) : "";
	}
	
	@Override
	public final String getFilePath(String fromURI)
	{
		return cache != null ? cache.getFilePath(fromURI) : "";
	}
	
	@Override
	public final String getDisplayName(String fromURI)
	{
		return cache != null ? cache.getDisplayName(fromURI) : "";
	}
	
	@Override
	public final void setListener(CacheListener cacheListener)
	{
		// Only stores the outside listener; the map keeps the wrapper from onCreate or the loader
		// receiver, which reads this field on each event.
		listener = cacheListener;
	}

	/**
     * Returns the folder that cached files are stored in.
     */
    @Override
    public final String getCachePath()
    {
        // Returns "" once the service is destroyed.
        return (cache != null) ? cache.getCachePath() : "";
    }

    /**
     * Helper to broadcast that loading or saving a cache file was cancelled.
     */
    final void broadcastCancelled(String file)
    {
        // Sent for both saver and loader cancellations, carrying the file name so clients can tell
        // which one stopped.
        final Intent _broadCastIntent = new Intent();
        _broadCastIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.broadcast.CANCELLED");
        _broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        _broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME", file);

        sendBroadcast(_broadCastIntent);
    }
    
    /**
     * Helper for broadcasting an error response back to client.
     */
    final void broadcastError()
    {
        final Intent _broadCastIntent = new Intent();
        _broadCastIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.broadcast.ERROR");
        _broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This generic error carries an empty FILE and no message, unlike the downloader and
        // delete errors, which send the URI and an ERROR_MESSAGE.
        _broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILE", "");
        
        sendBroadcast(_broadCastIntent);
    }
    
    /**
     * Helper for broadcasting current status of a cache entry 
     */
    final void broadcastStatus(String uri, CacheItemState state)
    {
		final Intent _broadCastIntent = new Intent();
		_broadCastIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.broadcast.STATUS_CHANGE");
		_broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state travels as its enum constant name, so state must not be null.
		_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.STATUS", state.name());
		_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILE", uri);
		
		sendBroadcast(_broadCastIntent);
	}
	
	/**
	 * Downloads a file from the given uri into the cache folder via FileDownloader.<br/>
	 * If the file is already cached and overwrite is not set, an "already in cache" broadcast is sent instead.
	 * @param uri the web url to download from
	 * @param overwrite <code>true</code> to download again even if the file is already cached
	 * @param autoLoad <code>true</code> to play the local file on completion
	 * @return <code>true</code> if the file was already cached or a download was started, otherwise <code>false</code>
	 */
    public final boolean requestDownload(String uri, boolean overwrite, boolean autoLoad) 
    {
		// Returns false without any broadcast for an empty URI or a destroyed service.
		if (cache == null || uri == null || uri.length() <= 0) 
			return false;
		
		// If file is on device already then report it as already in cache
		if (!overwrite && cache.contains(uri))
		{
			// Existing cache entry so try and get corresponding local file
			final String toPath = cache.getString(uri);
			// The stored string for an entry is its local file path; a known entry whose file is
			// missing falls through and is downloaded again.
			final File file = new File(toPath);
			if (file.exists())
			{
				// An existing file is marked READY and reported with its path, and true is
				// returned without checking storage.
				cache.putItem(uri, CacheItemState.READY);
				final Intent _broadCastIntent = new Intent();
				_broadCastIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.broadcast.ALREADY_IN_CACHE");
				_broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", uri);
				_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TO_PATH", toPath);
				_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", autoLoad);
				sendBroadcast(_broadCastIntent);
				return true;
			}
		}
		
		// Storage is checked only on the download path, so an already-cached file is still
		// reported when storage is unavailable.
		if (!AudioPreferences.isStorageAvailable()) return false;
		
		// The entry is marked QUEUED before the downloader starts; the downloader's DOWNLOADING
		// broadcast later moves it on, and cancelDownload sends nothing while it is QUEUED.
		cache.putItem(uri, CacheItemState.QUEUED);
		
		// Hand the download over to the FileDownloader service
		final File audioFolder = new File(cache.getCachePath());
		// Creates the cache folder and any missing parents; the result is ignored, so an existing
		// folder is fine.
		audioFolder.mkdirs();
		// The map derives the local file path for the URI and it is stored as the entry's string
		// so later lookups and deletes find the file.
		final String filename = cache.getFilePath(uri);
		cache.putString(uri, filename);
		
	    final Intent _dlIntent = new Intent(AudioCacheService.this, FileDownloader.class);
	    _dlIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", uri);
	    // TO_PATH is read back from the cache after putString, so the downloader gets whatever
	    // value the map stores for the file path.
	    _dlIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TO_PATH", cache.getString(uri));		
	    _dlIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.ACCEPT_HEADER", "audio/*"); // only allow audio files
	    _dlIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", autoLoad);
	    _dlIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.OVERWRITE", false);
	    final ArrayList<String> unacceptableTypes = new ArrayList<String>();
	    unacceptableTypes.add("text/html"); // reject HTML pages
	    _dlIntent.putStringArrayListExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
	    startService(_dlIntent);
	    
	    return true;
    }
   
    /**
     * Asks FileDownloader to cancel a download that is currently in progress.
     * @param uri web url that is currently being downloaded
     */
    public final void cancelDownload(String uri) 
    {
    	if (cache == null || uri == null || uri.length() <= 0) return;
    	
    	// Only a DOWNLOADING entry gets a cancel request; QUEUED, READY and every other state send
    	// nothing. The downloader then reports CANCELLED, which sets the entry's state.
    	final CacheItemState state = cache.getItemType(uri);
    	if (state != CacheItemState.QUEUED)
    	{
    		if(state == CacheItemState.DOWNLOADING)
    		{
    			// Cancelling intent
				final Intent _cancelIntent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				_cancelIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", uri);
				startService(_cancelIntent);
    		}
    	}
    }
    
    /**
     * Deletes a cached file from local storage; the delete itself runs in the background.
     * @param uri uri of the cached file to be deleted
     * @return <code>true</code> if the entry is cached and was handled, otherwise <code>false</code>
     */
    public final boolean deleteCachedFile(String uri)
    {
    	if (cache == null || uri == null || uri.length() <= 0) 
			return false;
    	
		// As in requestDownload, the entry must pass contains(uri) before anything is deleted.
		// Otherwise false is returned with no broadcast.
		if (!AudioPreferences.isStorageAvailable() || !cache.contains(uri)) 
			return false;
		
		// An entry with no stored path counts as handled and is left unchanged.
		final String path = cache.getString(uri);
		if (path == null || path.length() <= 0) 
			return true;
		
		// An existing file is deleted in the background, so true is returned before the delete
		// finishes and the result arrives later as DELETED or ERROR.
		final File file = new File(path);
		if (file.exists())
		{
            new DeleteTask(new DeleteListener()
            {
                @Override
                public final void onDeleteFinished(boolean success)
                {          
                    if(success) // file deleted
                    {
                    	// After a delete, the entry is kept but flagged false and set READY, so it
                    	// stays known to the cache without a local file. A service destroyed
                    	// meanwhile has no cache left to mark.
                    	if (cache != null)
                    	{
                    		cache.putBoolean(uri, false);
                    		cache.putItem(uri, CacheItemState.READY);
                    	}
        				
        				// Broadcast Intent - file successfully deleted
        				final Intent _broadCastIntent = new Intent();
        				_broadCastIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.broadcast.DELETED");
        				_broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", uri);
        				_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TO_PATH", path);
        				sendBroadcast(_broadCastIntent);
                    }
                    else
                    {
                    	// The error text is the string resource formatted with the path that could
                    	// not be deleted.
                    	final String error = getString(R.string.unable_to_delete_file, path);
                        
                    	final Intent _broadCastIntent = new Intent();
                        _broadCastIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.broadcast.ERROR");
                        _broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        _broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.ERROR_MESSAGE", error);
                        _broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILE", uri);
                        
                        sendBroadcast(_broadCastIntent);
                    }
                }
            }).execute(new String[]{path});
		}
		else
		{
			// A stored path whose file is already gone gets the same entry update as a successful
			// delete, but no DELETED broadcast.
			cache.putBoolean(uri, false);
			cache.putItem(uri, CacheItemState.READY);
		}
    	return true;
    }
    
    /**
     * Receives FileDownloader broadcasts, updates the cache entries and
     * forwards the results to clients.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver 
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
    		// Each branch acts only on URIs still in the cache, so replies for entries removed
    		// meanwhile are ignored; the receiver is unregistered before cache is nulled in
    		// onDestroy.
    		final String action = intent.getAction();
    		// Broadcasting -> downloading file
    		if("com.ValvaTro.Mp3.Rohman.YaRohman.Full.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
    			final String uri = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI");
    			if(uri != null && uri.length() > 0)
    			{
    				if (cache.contains(uri))
    				{
        				final String path = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TO_PATH");
        				// The entry moves to DOWNLOADING and the downloader's target path is
        				// re-sent to clients as an AudioCache broadcast.
        				cache.putItem(uri, CacheItemState.DOWNLOADING);
        				
        				// Broadcast Intent - file is downloading
        				final Intent _broadCastIntent = new Intent();
        				_broadCastIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.broadcast.DOWNLOADING");
        				_broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", uri);
        				_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TO_PATH", path);		
        				sendBroadcast(_broadCastIntent);
        			}
    			}
			}
    		// Broadcasting -> Downloaded file (mark as downloaded)
    		if("com.ValvaTro.Mp3.Rohman.YaRohman.Full.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
    			final String uri = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI");
    			if(uri != null && uri.length() > 0)
    			{
    				if (cache.contains(uri))
    				{
        				final String path = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TO_PATH");
        				// The boolean is set true when a download completes and false after a
        				// delete, so it records whether the local file was present.
        				cache.putBoolean(uri, true);
        				cache.putItem(uri, CacheItemState.DOWNLOADED);
        				
        				// The autoplay flag the downloader echoes back is passed on so clients can
        				// start playback of the new file.
        				final boolean autoPlay = intent.getBooleanExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", false);
        				
        				// Broadcast Intent - file is downloaded
        				final Intent _broadCastIntent = new Intent();
        				_broadCastIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.broadcast.DOWNLOADED");
        				_broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", uri);
        				_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TO_PATH", path);			
        				_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", autoPlay);
        				sendBroadcast(_broadCastIntent);
    				}
    			}
			}
			else if("com.ValvaTro.Mp3.Rohman.YaRohman.Full.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI");
    			if(uri != null && uri.length() > 0 && cache.contains(uri))
    			{
    				// A cancelled download only updates the entry state; unlike the other
    				// outcomes, clients get no AudioCache broadcast for it.
    				cache.putItem(uri, CacheItemState.CANCELLED);
    			}
			}
			else if("com.ValvaTro.Mp3.Rohman.YaRohman.Full.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI");
    			if(uri != null && uri.length() > 0 && cache.contains(uri))
    			{
    				// The entry moves to ERROR whatever the message; the downloader's message is
    				// forwarded when present, otherwise the generic error broadcast is sent.
    				cache.putItem(uri, CacheItemState.ERROR);    				
    				final String errorMessage = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.ERROR_MESSAGE");
    				if(errorMessage != null && errorMessage.length() > 0)
    				{
	    				final Intent _broadCastIntent = new Intent();
		    			_broadCastIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.broadcast.ERROR");
		    			_broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The downloader's error message is forwarded in ERROR_MESSAGE and the uri in
		    			// FILE, as the delete error sends them.
		    			_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.ERROR_MESSAGE", errorMessage);
		    			_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILE", uri);
		    			sendBroadcast(_broadCastIntent);
    				}
    				else
    				{
    					broadcastError();
    				}
    			}
			}
        }
    };
    
    public class AudioCacheSaverReceiver extends BroadcastReceiver 
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
    		// Each outcome, SAVED, CANCELLED or ERROR, counts only for the current save and ends
    		// it, then starts any pending load, so a file switch goes ahead even when saving
    		// failed.
    		final String action = intent.getAction();
    		// Broadcasting -> saving file
    		if("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
    			final String filename = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME");
    			// Replies naming any other file, such as one from an earlier save, are ignored.
    			if(filename != null && filename.equals(savingFileName))
    			{
    				final Intent _broadCastIntent = new Intent();
    				_broadCastIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.broadcast.SAVED");
    				_broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME", filename);		
    				sendBroadcast(_broadCastIntent);    	
    				
					saving = false;
					savingFileName = "";
					
        			// Continues a switch begun by setCurrentCache; the load runs only after the
        			// old file's save has ended.
        			if(pendingFileName != null && pendingFileName.length() > 0)
        			{
        				loadCache(pendingFileName);
        				// Cleared here as well because loadCache skips, leaving pending set, when
        				// that file is already loading.
        				pendingFileName = "";
        			}
    			}
			}
			else if("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME");
    			if(filename != null && filename.equals(savingFileName))
    			{
    				broadcastCancelled(filename);
    	        	
    				saving = false;
    				savingFileName = "";
    				
        			if(pendingFileName != null && pendingFileName.length() > 0)
        			{
        				loadCache(pendingFileName);
        				pendingFileName = "";
        			}
    			}
			}
			else if("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME");
    			if(filename != null && filename.equals(savingFileName))
    			{
    				broadcastError();
    	        	
    				saving = false;
    				savingFileName = "";
    				
        			if(pendingFileName != null && pendingFileName.length() > 0)
        			{
        				loadCache(pendingFileName);
        				pendingFileName = "";
        			}
    			}
			}
        }
    };
    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver 
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
    		final String action = intent.getAction();
    		// Broadcasting -> loading file
    		if("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
    			final String filename = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME");
    			// Only a reply for the load in flight is taken, so an earlier load cannot
    			// overwrite the cache.
    			if(filename != null && filename.equals(loadingFileName))
    			{
    				loadedFileName = filename;
    				// The map is replaced by the loaded one, so entries written to the old map
    				// after the load began are not carried over.
    				cache = (AudioCacheMap) intent.getParcelableExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUDIO_CACHE");
    				if(filename.equals(pendingFileName))
        			{
        				pendingFileName = "";
        			}
        			
        			// The new map has no listener yet, so the same wrapper as in onCreate is
        			// attached to keep STATUS_CHANGE broadcasts and the outside listener working.
        			cache.setListener(new CacheStore.CacheListener()
        			{	
        				@Override
        				public final void onItemReady(String uri, CacheItemState state)
        				{
        					broadcastStatus(uri, state);
        					if(listener != null) 
        					{
        						listener.onItemReady(uri, state);
        					}
        				}
        			});
    				
    				// Broadcast Intent - cache file is loaded
    				final Intent _broadCastIntent = new Intent();
    				_broadCastIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.broadcast.LOADED");
    				_broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				_broadCastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME", filename);
    				sendBroadcast(_broadCastIntent);    				
    				
    				// Cleared after the broadcast, so a later loadCache for the same file is no
    				// longer treated as a repeat.
    				loading = false;
    				loadingFileName = "";
    			}
			}
			else if("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME");
    			if(filename != null && filename.equals(loadingFileName))
    			{
    				// A cancelled or failed load leaves loadedFileName and the current map
    				// unchanged and only ends the load in flight.
    				broadcastCancelled(filename);
    	    		
    				loading = false;
    				loadingFileName = "";
    			}
			}
			else if("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME");
    			if(filename != null && filename.equals(loadingFileName))
    			{
    				broadcastError();
    	    		
    				loading = false;
    				loadingFileName = "";
    			}
			}
        }
    };
}
