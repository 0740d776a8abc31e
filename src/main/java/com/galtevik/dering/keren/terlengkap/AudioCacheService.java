/*
 * Keeps a map from remote audio URIs to local cache files and their download state, and hands the
 * heavy work to other services: FileDownloader fetches files, AudioCacheSaver writes the map to a
 * named file, and AudioCacheLoader reads one back. Requests come in as start intents or as direct
 * calls through the binder. Results return as broadcasts, which the three inner receivers
 * registered in onCreate turn into map updates. Every status change in the map is rebroadcast as
 * ACTION_STATUS_CHANGE and passed to an optional listener. Switching cache files goes through
 * requestCache, which saves the current map before loading the next; loadedName, savingName,
 * loadingName and pendingName track that sequence.
 */
package com.galtevik.dering.keren.terlengkap;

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

public class AudioCacheService extends Service
implements AudioCacheStore
{
	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again after all
	 * of them have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{	return true;}

	/**
	 * Clients get a ServiceBinder around this instance, so they call the public methods directly
	 * on the running service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{	return new ServiceBinder<AudioCacheService>(this);}

	/**
	 * Gets each status change in addition to the broadcast. It still works after the map is
	 * replaced, because the forwarding listener on every map reads this field at call time.
	 */
	private CacheStateListener listener;
	@Override
	public final void setListener(CacheStateListener listener){this.listener=listener;}

	/**
	 * Every AudioCacheStore method delegates here. The map is replaced when a load completes and
	 * set to null in onDestroy, so each delegate checks for null and falls back to an empty item,
	 * NONE, false or "".
	 */
	private AudioCacheStore cache=new AudioCacheMap();

	/**
	 * Name of the file the current map was loaded from, empty until a load completes; requestCache
	 * compares keys against it and onDestroy saves back to it.
	 */
	private String loadedName="";
	private boolean loading;
	/**
	 * Name of the load in flight. Loader replies with any other name are ignored, and a repeat
	 * request for this name is dropped until it finishes.
	 */
	private String loadingName;

	private boolean saving;
	/**
	 * Same role as loadingName, for the save in flight and AudioCacheSaver replies.
	 */
	private String savingName;

	/**
	 * File to load once the current save ends; set by requestCache and cleared when that load
	 * starts.
	 */
	private String pendingName="";
	private final Handler handler=new Handler();

	@Override
	public final CacheItem getItem(String key)
	{	return cache!=null?cache.getItem(key):CacheItem.empty();}
	@Override
	public final void setProgress(String key, int value)
	{
		if(cache!=null)
		{	cache.setProgress(key,value);}
	}
	@Override
	public final void setProgressStatus(String key, int value, CacheState state)
	{
		if(cache!=null)
		{	cache.setProgressStatus(key,value,state);}
	}
	@Override
	public final void setStatus(String key, CacheState state)
	{
		if(cache!=null)
		{	cache.setStatus(key,state);}
	}
	@Override
	public final void setPath(String key, String value)
	{
		if(cache!=null)
		{	cache.setPath(key,value);}
	}
	@Override
	public final void setDownloaded(String key, boolean value)
	{
		if(cache!=null)
		{	cache.setDownloaded(key,value);}
	}
	/**
	 * Returns true when the file is already cached (after broadcasting ALREADY_IN_CACHE) or when a
	 * download was handed to FileDownloader. Returns false for an empty path, a missing map or
	 * unavailable storage. The download's real outcome arrives later through
	 * FileDownloaderReceiver.
	 */
	public final boolean download(String filepath, boolean overwrite, boolean autoplay)
	{
		final String fpath=filepath;
		if(cache==null || fpath==null || fpath.length()<=0)
		{	return false;}

		// A cached entry is used only if its file still exists on disk; if the file is gone,
		// control falls through to a new download.
		if(!overwrite && cache.isCached(fpath))	//return cached file to requesting component
		{
			String cfile=cache.getPath(fpath);
			if((new File(cfile)).exists())
			{
				// Setting READY fires the status listener, so clients receive ACTION_STATUS_CHANGE
				// before ALREADY_IN_CACHE.
				cache.setStatus(fpath,CacheState.READY);
				//broadcast cached file has already been downloaded
				Intent broadcast=new Intent();
				broadcast.setAction(ACTION_ALREADY_IN_CACHE);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Extras.FROM_URI,fpath);
				broadcast.putExtra(Extras.TO_PATH,cfile);
				broadcast.putExtra(Extras.AUTOPLAY,autoplay);
				sendBroadcast(broadcast);
				return true;
			}
		}
		if(ServiceHelper.isStorageAvailable())	//request download to downloader service
		{
			// The entry stays QUEUED until the downloader reports DOWNLOADING, and cancelDownload
			// leaves QUEUED entries alone.
			cache.setStatus(fpath,CacheState.QUEUED);
			(new File(cache.getCacheDirPath())).mkdirs();
			// A new path is generated and stored on every download, so a re-download may change
			// the entry's local path.
			String cfile=cache.generatePath(fpath);
			cache.setPath(fpath,cfile);
			Intent downloader=new Intent(this,FileDownloader.class);
			downloader.putExtra(Extras.FROM_URI,fpath);
			// TO_PATH is read back from the map, so it carries whatever setPath stored for this
			// key.
			downloader.putExtra(Extras.TO_PATH,cache.getPath(fpath));
			downloader.putExtra(Extras.ACCEPT_HEADER,"audio/*");
			downloader.putExtra(Extras.AUTOPLAY,autoplay);
			// The caller's overwrite flag only decides whether the cache check above is skipped;
			// the downloader always receives false.
			downloader.putExtra(Extras.OVERWRITE,false);
			ArrayList<String> mime=new ArrayList<String>();
			mime.add("text/html");
			downloader.putStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES,mime);
			startService(downloader);

			return true;
		}
		return false;
	}
	/**
	 * Only a DOWNLOADING entry leads to a cancel request; other states do nothing. The change to
	 * CANCELLED comes back later through FileDownloaderReceiver, not from this method.
	 */
	public final void cancelDownload(String filepath)
	{
		if(cache==null || filepath==null || filepath.length()<=0)
		{	return;}
		CacheState state=cache.getStatus(filepath);
		if(state==CacheState.QUEUED)	//queued requests are not cancelled
		{}
		else if(state==CacheState.DOWNLOADING)
		{
			// The cancel intent names the same URI used as FROM_URI when the download started,
			// which is how the downloader's request is matched.
			Intent cancel=new Intent("com.galtevik.dering.keren.terlengkap.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
			cancel.putExtra(Extras.FROM_URI,filepath);
			startService(cancel);
		}
	}
	/**
	 * Returns true whenever storage is available and the entry is cached, even though the file is
	 * removed asynchronously and may still fail; such a failure shows up only as ACTION_ERROR.
	 * Returns false for uncached entries or no storage.
	 */
	public final boolean deleteCache(String filepath)
	{
		final String fpath=filepath;
		if(cache==null || fpath==null || fpath.length()<=0)
		{	return false;}

		if(ServiceHelper.isStorageAvailable() && cache.isCached(fpath))	//delete cached file from the storage
		{
			final String cfile=cache.getPath(fpath);
			// An entry marked cached but with no path is treated as already deleted and left
			// unchanged.
			if(cfile==null || cfile.length()<=0)
			{	return true;}
			if((new File(cfile)).exists())
			{	//request the cached file to be removed to FileDeleteTask
				(new FileDeleteTask(new FileDeleteCallback(){
					@Override
					public final void onResult(boolean success)
					{
						if(success)
						{
							//update cache map, unless the service has been destroyed since
							setDownloaded(fpath,false);
							setStatus(fpath,CacheState.READY);
							//broadcast cached file has been deleted
							broadcastDeleted(fpath,cfile);
						}
						else
						{
							// FILE carries the source URI here, and the message embeds the cached
							// file path through a formatted string resource.
							broadcastError(fpath,getString(R.string.unable_to_delete_file,cfile));
						}
					}
				})).execute(cfile);
			}
			else
			{
				//update cache map
				cache.setDownloaded(fpath,false);
				// When the file is already gone, the map is updated at once and no DELETED
				// broadcast is sent.
				cache.setStatus(fpath,CacheState.READY);
			}
			return true;
		}
		return false;
	}

	private void broadcastDeleted(String fromPath, String path)
	{
		Intent broadcast=new Intent();
		broadcast.setAction(AudioCacheService.ACTION_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.Extras.FROM_URI,fromPath);
		broadcast.putExtra(AudioCacheService.Extras.TO_PATH,path);
		sendBroadcast(broadcast);
	}
	/**
	 * Shared by the saver and loader receivers; it names only the cache file, not which operation
	 * was cancelled.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent broadcast=new Intent();
		broadcast.setAction(AudioCacheService.ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.Extras.FILENAME,filename);
		sendBroadcast(broadcast);
	}
	/**
	 * Sends ACTION_ERROR with an empty FILE and no message, so receivers cannot tell which item or
	 * operation failed.
	 */
	final void broadcastError()
	{
		Intent broadcast=new Intent();
		broadcast.setAction(AudioCacheService.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.Extras.FILE,"");
		sendBroadcast(broadcast);
	}
	/**
	 * Used by deleteCache; FILE holds the source URI and ERROR_MESSAGE holds the text.
	 */
	private void broadcastError(String path, String message)
	{
		Intent broadcast=new Intent();
		broadcast.setAction(AudioCacheService.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.Extras.ERROR_MESSAGE,message);
		broadcast.putExtra(AudioCacheService.Extras.FILE,path);
		sendBroadcast(broadcast);
	}

	@Override
	public final boolean contains(String filepath)
	{	return cache!=null?cache.contains(filepath):false;}
	@Override
	public final boolean isCached(String filepath)
	{	return cache!=null?cache.isCached(filepath):false;}
	@Override
	public final CacheState getStatus(String filepath)
	{	return cache!=null?cache.getStatus(filepath):CacheState.NONE;}
	@Override
	public final String getPath(String fromPath)
	{	return cache!=null?cache.getPath(fromPath):"";}
	@Override
	public final String getTempPath(String fromPath)
	{	return cache!=null?cache.getTempPath(fromPath):"";}
	@Override
	public final String getCacheDirPath()
	{	return cache!=null?cache.getCacheDirPath():"";}

	@Override
	public final String generatePath(String filepath)
	{	return cache!=null?cache.generatePath(filepath):"";}

	@Override
	public void onCreate()
	{
		// Null or AudioCacheMap.EMPTY is replaced by a fresh map, so the delegates have a writable
		// store before any load.
		if(cache==null || cache==AudioCacheMap.EMPTY)
		{	cache=new AudioCacheMap();}

		// This forwarding listener is installed again on every loaded map, so status broadcasts
		// continue after the map is swapped.
		cache.setListener(new CacheStateListener(){
			@Override
			public final void onStatusChanged(String fromPath, CacheState state)
			{
				broadcastStatus(fromPath,state);
				if(AudioCacheService.this.listener!=null)
				{	AudioCacheService.this.listener.onStatusChanged(fromPath,state);}
			}
		});

		// Each receiver is registered at most once. The null checks here and the reset to null in
		// onDestroy keep register and unregister calls paired.
		if(downloaderReceiver==null)
		{
			IntentFilter filter=new IntentFilter("com.galtevik.dering.keren.terlengkap.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.galtevik.dering.keren.terlengkap.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.galtevik.dering.keren.terlengkap.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.galtevik.dering.keren.terlengkap.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver=new FileDownloaderReceiver();
			if(downloaderReceiver!=null)
			{
				registerAppReceiver(downloaderReceiver,filter);
			}
		}
		if(saverReceiver==null)
		{
			IntentFilter filter=new IntentFilter("com.galtevik.dering.keren.terlengkap.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.galtevik.dering.keren.terlengkap.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.galtevik.dering.keren.terlengkap.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver=new AudioCacheSaverReceiver();
			if(saverReceiver!=null)
			{
				registerAppReceiver(saverReceiver,filter);
				// A newly registered saver receiver starts with no save in flight, so the first
				// saveCache is never dropped as a repeat.
				saving=false;
				savingName="";
			}
		}
		if(loaderReceiver==null)
		{
			IntentFilter filter=new IntentFilter("com.galtevik.dering.keren.terlengkap.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.galtevik.dering.keren.terlengkap.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.galtevik.dering.keren.terlengkap.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver=new AudioCacheLoaderReceiver();
			if(loaderReceiver!=null)
			{
				registerAppReceiver(loaderReceiver,filter);
				loading=false;
				loadingName="";
			}
		}
	}
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From Android 13 (TIRAMISU) a receiver registered at runtime must declare whether it is
		// exported; RECEIVER_NOT_EXPORTED limits delivery to this app. Older versions use the
		// overload without flags.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
		{	registerReceiver(receiver,filter,Context.RECEIVER_NOT_EXPORTED);}
		else
		{	registerReceiver(receiver,filter);}
	}
	/**
	 * The receivers are unregistered before saveCache runs, so this instance never handles the
	 * final SAVED reply. The map travels as a parcel in the saver intent. If nothing was ever
	 * loaded, loadedName is empty and no save happens.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver!=null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}
		if(saverReceiver!=null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver=null;
			saving=false;
			savingName="";
		}
		if(loaderReceiver!=null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			loading=false;
			loadingName="";
		}
		//save cache
		saveCache(loadedName);

		// Detaching the listener and dropping the map turns later delegate calls, such as a late
		// FileDeleteTask callback, into no-ops.
		if(cache!=null)
		{	cache.setListener(null);}
		cache=null;
	}
	/**
	 * Dispatches each action to the matching method. START and SET_ITEM only start or keep the
	 * service running. A missing or empty FILENAME falls back to DEFAULT_FILENAME for both save
	 * and load.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int id)
	{
		String action=intent.getAction();
		if(action.equals(ACTION_START))
		{}
		else if(action.equals(ACTION_SAVE_CACHE))
		{
			String filename=intent.getStringExtra(Extras.FILENAME);
			saveCache(filename==null || filename.length()==0?DEFAULT_FILENAME:filename);
		}
		else if(action.equals(ACTION_LOAD_CACHE))
		{
			String filename=intent.getStringExtra(Extras.FILENAME);
			loadCache(filename==null || filename.length()==0?DEFAULT_FILENAME:filename);
		}
		else if(action.equals(ACTION_SET_ITEM))
		{}
		else if(action.equals(ACTION_DOWNLOAD))
		{
			download(intent.getStringExtra(Extras.FROM_URI),intent.getBooleanExtra(Extras.OVERWRITE,false),intent.getBooleanExtra(Extras.AUTOPLAY,false));
		}
		else if(action.equals(ACTION_DELETE))
		{
			deleteCache(intent.getStringExtra(Extras.FROM_URI));
		}
		return START_NOT_STICKY;	//do not restart the service on termination
	}


	private FileDownloaderReceiver downloaderReceiver;
	//receiver for FileDownloader service events
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Every branch ignores URIs the current map does not contain, so replies for downloads
		 * begun under a previously loaded map add no entries to this one.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action=intent.getAction();
			if("com.galtevik.dering.keren.terlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromPath=intent.getStringExtra(Extras.FROM_URI);
				if(fromPath==null || fromPath.length()<=0 || !cache.contains(fromPath)){return;}
				final String path=intent.getStringExtra(Extras.TO_PATH);

				// Moving to DOWNLOADING fires ACTION_STATUS_CHANGE first; ACTION_DOWNLOADING then
				// adds the local path.
				cache.setStatus(fromPath,CacheState.DOWNLOADING);
				broadcastDownloading(fromPath,path);
			}
			// This test is a plain if, not else-if; an intent carries one action, so at most one
			// branch runs.
			if("com.galtevik.dering.keren.terlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromPath=intent.getStringExtra(Extras.FROM_URI);
				if(fromPath==null || fromPath.length()<=0 || !cache.contains(fromPath)){return;}
				final String path=intent.getStringExtra(Extras.TO_PATH);

				// The downloaded flag is set before the status, so a listener reacting to
				// DOWNLOADED already finds the entry marked downloaded.
				cache.setDownloaded(fromPath,true);
				cache.setStatus(fromPath,CacheState.DOWNLOADED);

				// AUTOPLAY is relayed from the downloader's reply, which got it from the flag
				// passed to download.
				broadcastDownloaded(fromPath,path,
					intent.getBooleanExtra(Extras.AUTOPLAY,false));
			}
			else if("com.galtevik.dering.keren.terlengkap.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromPath=intent.getStringExtra(Extras.FROM_URI);
				if(fromPath==null || fromPath.length()<=0 || !cache.contains(fromPath)){return;}

				// A cancelled download is reported only through the status-change broadcast;
				// ACTION_CANCELLED is used for save and load.
				cache.setStatus(fromPath,CacheState.CANCELLED);
			}
			else if("com.galtevik.dering.keren.terlengkap.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromPath=intent.getStringExtra(Extras.FROM_URI);
				if(fromPath==null || fromPath.length()<=0 || !cache.contains(fromPath)){return;}

				// ERROR status is set before the error broadcast, so listeners see the state
				// change first.
				cache.setStatus(fromPath,CacheState.ERROR);
				String message=intent.getStringExtra(Extras.ERROR_MESSAGE);
				if(message!=null && message.length()>0)
				{
					//the error message is sent as the file extra
					Intent broadcast=new Intent();
					broadcast.setAction(AudioCacheService.ACTION_ERROR);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.Extras.FILE,message);
					sendBroadcast(broadcast);
				}
				else
				{	broadcastError();}
			}
		}
	}

	private void broadcastDownloading(final String fileUri, final String resultPath)
	{
		//broadcast file download has started
		Intent broadcast=new Intent();
		broadcast.setAction(AudioCacheService.ACTION_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.Extras.FROM_URI,fileUri);
		broadcast.putExtra(AudioCacheService.Extras.TO_PATH,resultPath);
		sendBroadcast(broadcast);
	}
	private void broadcastDownloaded(final String fileUri, final String resultPath, final boolean autoplay)
	{
		//broadcast file has just been downloaded
		Intent broadcast=new Intent();
		broadcast.setAction(AudioCacheService.ACTION_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.Extras.FROM_URI,fileUri);
		broadcast.putExtra(AudioCacheService.Extras.TO_PATH,resultPath);
		broadcast.putExtra(AudioCacheService.Extras.AUTOPLAY,autoplay);
		sendBroadcast(broadcast);
	}

	/**
	 * The status travels as the enum constant's name, for example "QUEUED", with the item's URI in
	 * FILE.
	 */
	final void broadcastStatus(final String fileUri, final CacheState status)
	{
		//broadcast item status is changed
		Intent broadcast=new Intent();
		broadcast.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.Extras.STATUS,status.name());
		broadcast.putExtra(AudioCacheService.Extras.FILE,fileUri);
		sendBroadcast(broadcast);
	}

	//cache save & load methods
	private void saveCache(String filename)
	{
		// Skips an empty name, a missing map, and a repeat of the save already in flight. The cast
		// requires the store to be an AudioCacheMap, and the map is parceled into the intent at
		// this moment.
		final String fname=filename;
		if(fname!=null && fname.length()>0 && cache!=null)
		{
			if(fname.equals(savingName)){return;}
			Intent saver=new Intent(this, AudioCacheSaver.class);
			saver.putExtra("com.galtevik.dering.keren.terlengkap.extra.AUDIO_CACHE",(AudioCacheMap)cache);
			saver.putExtra(Extras.FILENAME,fname);
			saving=true;
			savingName=fname;
			startService(saver);
		}
	}
	/**
	 * Only starts the loader; the map is replaced later by AudioCacheLoaderReceiver. A pending
	 * request for the same name is cleared because it is now under way.
	 */
	final void loadCache(String filename)
	{
		final String fname=filename;
		if(fname!=null && fname.length()>0 && cache!=null)
		{
			if(fname.equals(loadingName)){return;}
			Intent loader=new Intent(this, AudioCacheLoader.class);
			loader.putExtra(Extras.FILENAME,fname);
			loading=true;
			loadingName=fname;
			startService(loader);
			if(fname.equals(pendingName))
			{	pendingName="";}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;
	//receiver for AudioCacheSaver service events
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action=intent.getAction();
			if("com.galtevik.dering.keren.terlengkap.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				//save current cache is complete
				final String fname=intent.getStringExtra(Extras.FILENAME);
				// Only the reply for the save in flight counts; a stale or unnamed reply leaves
				// savingName set.
				if(fname==null || !fname.equals(savingName)){return;}

				//broadcast saving complete
				Intent broadcast=new Intent();
				broadcast.setAction(AudioCacheService.ACTION_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(AudioCacheService.Extras.FILENAME,fname);
				sendBroadcast(broadcast);

				// Every save outcome (saved, cancelled or error) clears the save state and then
				// starts any pending load, so a file switch from requestCache goes ahead even if
				// the save failed.
				saving=false;
				savingName="";
				//now load pending data
				if(pendingName!=null && pendingName.length()>0)
				{	loadCache(pendingName); pendingName="";}
			}
			else if("com.galtevik.dering.keren.terlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String fname=intent.getStringExtra(Extras.FILENAME);
				if(fname==null || !fname.equals(savingName)){return;}

				//broadcast saving cancelled
				broadcastCancelled(fname);

				saving=false;
				savingName="";
				//now load pending data
				if(pendingName!=null && pendingName.length()>0)
				{	loadCache(pendingName); pendingName="";}
			}
			else if("com.galtevik.dering.keren.terlengkap.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String fname=intent.getStringExtra(Extras.FILENAME);
				if(fname==null || !fname.equals(savingName)){return;}

				//broadcast saving error
				broadcastError();

				saving=false;
				savingName="";
				//now load pending data
				if(pendingName!=null && pendingName.length()>0)
				{	loadCache(pendingName); pendingName="";}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	//receiver for AudioCacheLoader service events
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action=intent.getAction();
			if("com.galtevik.dering.keren.terlengkap.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fname=intent.getStringExtra(Extras.FILENAME);
				// Replies not matching loadingName are ignored, so an older load finishing late
				// cannot overwrite a newer request's map.
				if(fname==null || !fname.equals(loadingName)){return;}
				loadedName=fname;
				// The parceled map replaces the current one entirely, and loadedName switches to
				// its file, which onDestroy and requestCache will use from now on.
				cache=(AudioCacheMap)intent.getParcelableExtra("com.galtevik.dering.keren.terlengkap.extra.AUDIO_CACHE");

				if(fname.equals(pendingName))
				{	pendingName="";}

				cache.setListener(new CacheStateListener(){
					@Override
					public final void onStatusChanged(String fromPath, CacheState state)
					{
						broadcastStatus(fromPath,state);
						if(AudioCacheService.this.listener!=null)
						{	AudioCacheService.this.listener.onStatusChanged(fromPath,state);}
					}
				});

				//broadcast cache is loaded
				Intent broadcast=new Intent();
				broadcast.setAction(AudioCacheService.ACTION_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(AudioCacheService.Extras.FILENAME,fname);
				sendBroadcast(broadcast);

				loading=false;
				loadingName="";
			}
			else if("com.galtevik.dering.keren.terlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fname=intent.getStringExtra(Extras.FILENAME);
				// A cancelled or failed load leaves the previous map and loadedName in place.
				if(fname==null || !fname.equals(loadingName)){return;}

				//broadcast loading cancelled
				broadcastCancelled(fname);

				loading=false;
				loadingName="";
			}
			else if("com.galtevik.dering.keren.terlengkap.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fname=intent.getStringExtra(Extras.FILENAME);
				if(fname==null || !fname.equals(loadingName)){return;}

				//broadcast loading error
				broadcastError();

				loading=false;
				loadingName="";
			}
		}
	}

	/**
	 * The key must not be null. Example: with "a" loaded, requestCache("b") sets pendingName to
	 * "b" and saves "a". The SAVED reply for "a" calls loadCache("b"), and the LOADED reply for
	 * "b" installs the new map and sets loadedName to "b".
	 */
	public final void requestCache(String key)
	{
		if(key.length()<=0){return;}
		if(loadedName==null || loadedName.length()==0)
		{
			//no cache loaded yet
			loadCache(key);
		}
		else if(!key.equals(loadedName))
		{
			//different key loaded in current cache: save it first, then load the requested one
			pendingName=key;
			saveCache(loadedName);
		}
		else
		{
			//same as current loaded key
			pendingName="";
		}
	}



	//startup
	public static final String ACTION_START="com.galtevik.dering.keren.terlengkap.AudioCache.action.START";
	//broadcasts
	public static final String ACTION_STATUS_CHANGE="com.galtevik.dering.keren.terlengkap.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Actions this service broadcasts; each is sent with CATEGORY_DEFAULT.
	 */
	public static final String ACTION_DOWNLOADING="com.galtevik.dering.keren.terlengkap.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_ALREADY_IN_CACHE="com.galtevik.dering.keren.terlengkap.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_DOWNLOADED="com.galtevik.dering.keren.terlengkap.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_CANCELLED="com.galtevik.dering.keren.terlengkap.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_DELETED="com.galtevik.dering.keren.terlengkap.AudioCache.broadcast.DELETED";
	public static final String ACTION_ERROR="com.galtevik.dering.keren.terlengkap.AudioCache.broadcast.ERROR";
	public static final String ACTION_SAVED="com.galtevik.dering.keren.terlengkap.AudioCache.broadcast.SAVED";
	public static final String ACTION_LOADED="com.galtevik.dering.keren.terlengkap.AudioCache.broadcast.LOADED";

	//load & save
	public static final String DEFAULT_FILENAME="com.galtevik.dering.keren.terlengkap_cache.dat";
	/**
	 * Actions accepted by onStartCommand, along with ACTION_START.
	 */
	public static final String ACTION_SAVE_CACHE="com.galtevik.dering.keren.terlengkap.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE="com.galtevik.dering.keren.terlengkap.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM="com.galtevik.dering.keren.terlengkap.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD="com.galtevik.dering.keren.terlengkap.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE="com.galtevik.dering.keren.terlengkap.AudioCache.action.DELETE";

	/**
	 * Keys used by the intents this service sends and receives; FROM_URI is the map key for an
	 * item throughout.
	 */
	public static final class Extras
	{
		//download
		public static final String FROM_URI="com.galtevik.dering.keren.terlengkap.extra.FROM_URI";	//download from uri
		public static final String TO_PATH="com.galtevik.dering.keren.terlengkap.extra.TO_PATH";		//local copy path
		public static final String ACCEPT_HEADER="com.galtevik.dering.keren.terlengkap.extra.ACCEPT_HEADER";
		public static final String AUTOPLAY="com.galtevik.dering.keren.terlengkap.extra.AUTOPLAY";
		public static final String UNACCEPTABLE_MIME_TYPES="com.galtevik.dering.keren.terlengkap.extra.UNACCEPTABLE_MIME_TYPES";
		public static final String OVERWRITE="com.galtevik.dering.keren.terlengkap.extra.OVERWRITE";

		//cache
		public static final String FILE="com.galtevik.dering.keren.terlengkap.extra.FILE";
		/**
		 * FILE holds the item URI in status and delete-error broadcasts, but the message text when
		 * a downloader error is relayed.
		 */
		public static final String ERROR_MESSAGE="com.galtevik.dering.keren.terlengkap.extra.ERROR_MESSAGE";
		public static final String STATUS="com.galtevik.dering.keren.terlengkap.extra.STATUS";
		/**
		 * Names a cache map file for save and load, not an audio file.
		 */
		public static final String FILENAME="com.galtevik.dering.keren.terlengkap.extra.FILENAME";
	}
}
