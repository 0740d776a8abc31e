/*
 * Shows one audio playlist as a scrolling list with transport controls, and drives a separately
 * bound playback service by sending it start-service intents for play, pause, stop, next and
 * previous, while mirroring its state, position, title and errors from broadcasts. The playlist is
 * either built at once from resource arrays or, when those arrays call for expansion, loaded or
 * expanded by a background playlist manager that reports back by broadcast; a non-null result
 * replaces the field, is synced into the service and rebinds the list adapter. Shuffle and repeat
 * choices persist in shared preferences and are pushed into both the activity's playlist and the
 * service's. Per-track context menu items set ringtones, share text, show track info through two
 * managed dialogs, and queue, cancel or delete cached downloads. onStart binds the service and
 * registers the receivers and onStop undoes both, so code running between those points must
 * tolerate a null audioService.
 */
package com.galtevik.dering.keren.terlengkap;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The list adapter calls back into this activity through onItemClick and onCreateTrackContextMenu,
 * and the transport buttons share the single onClick dispatcher below, which tells them apart by
 * view id.
 */
public class Audio225549 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * When true, the first of onServiceConnected or refreshPlaylistAdapter that finds both a
     * playlist and a service plays track 0 and clears the flag; onCreate resets it to false on
     * every creation.
     */
    private boolean autoplayPending;
    /**
     * Holds the toolbar swatch handed to onToolbarSwatchReady, which also paints the
     * music-controls bar with it.
     */
    private int toolbarSwatchColor;
    /**
     * Looked up lazily from the layout; updatePlayPauseButtons keeps exactly one of playButton and
     * pauseButton visible whenever both are found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached on first lookup by setCurrentTimeText; the progress blinker toggles this view's
     * visibility.
     */
    private TextView currentTimeView;
    /**
     * Cached by setTrackTitle. onStop and playTrackAt set it back to null, and updateSeekBar only
     * re-reads the service's now-playing text while it is null, so nulling it is what forces a
     * title refresh.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    
    // Playlist data
    private static boolean initialLoad = true;
    /**
     * True when the resource track arrays need expansion; it decides whether onRestart and onStop
     * go through the playlist manager, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * The activity's own playlist. onServiceConnected may swap it for the service's instance when
     * both describe the same playlist, after which both sides share one object and one current
     * index.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in onSaveInstanceState and shown again in onCreate.
     */
    private String statusText;

    /**
     * Stays -1 until onCreate resolves the app name resource; the share actions use it for
     * fallback text when no track text is available.
     */
    int appNameRes = -1;
    private boolean retainingInstance;
    
    // Ringtone request waiting for a permission
    private int pendingRequestCode = -1;
    /**
     * Codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, matching the switch
     * in requestStoragePermission; -1 in either field means no request is waiting. Both are
     * cleared on cancel, on denial and once the request is carried out.
     */
    private int pendingTrackIndex = -1;
    
    // Player settings
    private PlayerType playerType = PlayerType.STREAM;
    
    // Menu items
    private MenuItem refreshMenuItem;
    
    /**
     * Records a request to show the refresh spinner before the options menu exists;
     * onCreateOptionsMenu starts the spinner and startRefreshAnimation clears the flag once it can
     * attach it.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen; its OK button and cancel
     * clear it, and onCreate reads it back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Found again by every updateSeekBar call and set to null in onStop, so handlers that run
     * while the activity is stopped skip it.
     */
    private SeekBar seekBar;
    /**
     * A single toast is reused so quick taps on shuffle or repeat replace the message instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;
    
    // UI colors
    private int activeTint = 0xdfffffff;
    /**
     * activeTint colours enabled controls and turned-on indicators; inactiveTint colours shuffle
     * and repeat when they are off. applyToolbarColors recomputes both.
     */
    private int inactiveTint = 0xdfffffff;
    
    /**
     * serviceBound is set by the connection callback; serviceBinding covers the gap between
     * bindService and that callback. Checking both stops onStart from binding twice and lets
     * onStop unbind a bind that is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * When cacheService is null, the download, enqueue and delete actions fall back to sending
     * intents straight to the cache service instead of calling it.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * These flags gate both the creation of context menu items and their handling in
     * onContextItemSelected; all start enabled here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;

    // Intent handlers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only between onStart and onStop, and the null checks in
     * onStart keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    
    // <TrackInfoDialog>
    View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState reads it live from the dialog
     * and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the track-info dialog and are saved in onSaveInstanceState so a recreated
     * activity can redraw it.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value after recreation means a fetch was
     * under way, which onCreate turns into trackInfoPending.
     */
    AudioItem trackInfoItem;

    /**
     * The running metadata fetch, if any; onDestroy and cancelling the progress dialog cancel it,
     * and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewBadHtml: when a live stream's URL equals this value, onPrepareDialog skips the
     * metadata fetch and shows empty metadata. It is volatile so a value written from another
     * thread is seen here.
     */
    volatile String lastBadHtml;
    // </TrackInfoDialog>
    
    // <ProgressBlinker>
    private boolean blinkVisible = false;
    /**
     * Used to post track-info results and error runnables onto the thread that created the
     * activity, which is where dialogs must be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Starts at -1 and is set in onCreate to the display's current rotation.
     */
    private int lastRotation = -1;

    /**
     * Each run flips the elapsed-time view between visible and invisible, which makes it blink
     * while playback is paused. The Paused paths start it; Preparing, Playing and Stopped stop it
     * and force the view visible again so it is never left hidden.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied; starting from false, the first run
                // hides the view and the next one shows it.
                blinkVisible = ! blinkVisible;
            }
        }
    });
    // </ProgressBlinker>

    // <Receivers>
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs once the playback service is bound. It reconciles the two playlists: an empty
        // service gets ours without starting playback, while a service already holding the same
        // playlist has its instance adopted here and in the adapter, so list highlights follow the
        // service's index.
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through its serviceReference field rather than
            // through a method.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            
            // The seek bar can only be enabled now that a service exists; before this it was left
            // disabled.
            updateSeekBar();
            
            // If the service was already paused, for example across a rotation, the elapsed time
            // resumes blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Every hand-off of a playlist in this class sets trackIndex to 0 alongside it
                    // and turns off startPlayback, so handing over a playlist never starts audio
                    // by itself.
                    audioService.trackIndex = 0;
                    audioService.setStartPlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setStartPlayback(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // Autoplay only happens here when a playlist already exists; otherwise
                // refreshPlaylistAdapter handles it once the playlist arrives.
                if (autoplayPending) {
                    playTrackAt(0);
                    autoplayPending = false;
                }
            }
            
            // Indicators come from preferences rather than from the service, so the stored choice
            // is what the buttons show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * Connection for the cache service. On connect it asks the service to load this activity's
     * cache file by name; on disconnect it drops the bound flag and the cache store.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            
            cacheService.requestCache("Audio225549_cache.dat");
        }
        
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };
    
    /**
     * Polls the service once a second while it plays, updating the bar and the elapsed-time text.
     * It only reposts itself while isPlaying is true, so polling ends by itself after a pause or
     * stop. A position of -1 is treated as unknown and shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    // </Receivers>
    
	private String getListeningToText(AudioItem audioItem) {
		// Builds the share text for one item: the title, then artist, album and year in
		// parentheses (only those present, comma separated), then the URL when the item allows it.
		// With no title, the URL alone is used. For title "Song", no artist, album "Best" and year
		// "1999" the item text becomes "Song (Best, 1999)" before being placed into the
		// listening_to string resource.
		String itemInfo = "";

		if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean haveArtist = ((artist != null) && (artist.length() > 0));
			boolean haveAlbum = ((album != null) && (album.length() > 0));
			boolean haveYear = ((year != null) && (year.length() > 0));
			
			itemInfo = audioItem.title;
			
			// The parentheses are only added when at least one of artist, album or year is
			// non-empty, so a title with none of them has no empty "()" after it.
			if (haveArtist || haveAlbum || haveYear) {
				itemInfo = itemInfo + " (";
	
				if (haveArtist) {
					itemInfo += artist;
	
					if (haveAlbum) {
						itemInfo += ", " + album;
					}
	
					if (haveYear) {
						itemInfo += ", " + year;
					}
				} else if (haveAlbum) {
					itemInfo += album;
	
					if (haveYear) {
						itemInfo += ", " + year;
					}
				} else if (haveYear) {
					itemInfo += year;
				}
	
				itemInfo += ")";
			}
			
			// The length check keeps a leading space off when the title part is empty, though a
			// non-empty title always leaves it non-empty here.
			if (audioItem.isUrlVisible()) {
				if (itemInfo.length() > 0) {
					itemInfo = itemInfo + " ";
				}

				itemInfo += audioItem.url;
			}
		} else if ((audioItem != null) && (audioItem.url != null) && (audioItem.url.length() > 0)) {
			itemInfo = audioItem.url;
		}
		
		return getString(R.string.listening_to, itemInfo);
	}
	
	/**
	 * Second step of setting a ringtone, after write-settings access. It stores the request, then
	 * asks for storage access with or without a rationale dialog; when access is already granted
	 * it acts at once. The asynchronous branches finish in onRequestPermissionsResult, which reads
	 * the stored track index because the callback does not carry it.
	 */
	private void requestStoragePermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK re-issues the request with pendingRequestCode, which
                // is the same code stored at the start of this method; cancel, back or any other
                // button drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                		new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which) {
                				switch (which) {
	                				case DialogInterface.BUTTON_POSITIVE:
	                					ActivityCompat.requestPermissions(Audio225549.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
	                					break;
	                					
	                				case DialogInterface.BUTTON_NEGATIVE:
	                				default:
	                					pendingRequestCode = -1;
	                					pendingTrackIndex = -1;
	                					break;
                				}
                			}
                		},
                		new DialogInterface.OnCancelListener() {
                			public void onCancel(DialogInterface dialog) {
                				pendingRequestCode = -1;
                				pendingTrackIndex = -1;
                			}
                		}
                );
			} else {
				// The result arrives in onRequestPermissionsResult, which reads pendingTrackIndex
				// for the track index.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Already granted, so the ringtone type is chosen from the request code right away and
			// the pending fields are cleared, as no permission callback will come.
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One click listener serves both buttons; callers tell OK from Cancel by the which argument.
	 * Dismissing with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Context menu items carry the track position as their item id and the action as their group
	 * id, as added in onCreateTrackContextMenu. An item id of -1 is not a track action and goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		boolean handled = true;
		if (trackIndex == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
			case 1: // Set as ringtone
	    		if (ringtoneMenuEnabled) {
	            	// Ringtone, notification and alarm all need write-settings access first;
	            	// without it the flow detours through the system settings screen and resumes
	            	// in onActivityResult before asking for storage access.
	            	if (canWriteSettings()) {
	            		requestStoragePermission(1, trackIndex);
	            	} else {
	            		requestWriteSettingsPermission(1, trackIndex);
	            	}
	    		}
				break;
				
			case 2: // Set as notification sound
	    		if (notificationMenuEnabled) {
	            	if (canWriteSettings()) {
	            		requestStoragePermission(2, trackIndex);
	            	} else {
	            		requestWriteSettingsPermission(2, trackIndex);
	            	}
	    		}
				break;
				
			case 3: // Set as alarm sound
	    		if (alarmMenuEnabled) {
	            	if (canWriteSettings()) {
	            		requestStoragePermission(3, trackIndex);
	            	} else {
	            		requestWriteSettingsPermission(3, trackIndex);
	            	}
	    		}
				break;
	            
		        // Shares the selected track's text through the system chooser as plain text; a
		        // missing playlist or item gives an error toast instead and no intent is sent.
		        case 4: // Share
		        	if (shareMenuEnabled) {
			        	Intent shareIntent = null;

			            if (playlist != null) {
			                final AudioItem audioItem = playlist.getItem(trackIndex);
			                
			                if (audioItem != null) {
			                	String listeningTo = getListeningToText(audioItem);
			                	
			                	// A fallback naming the app is used when the built text is empty.
			                	if (listeningTo.length() == 0) {
			                		listeningTo = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameRes));
			                	}

			        	    	shareIntent = new Intent(Intent.ACTION_SEND);
			        	    	shareIntent.setType("text/plain");
			        	    	shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			                } else {
			                	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			                }
			            } else {
			                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			            }
			            
			            if (shareIntent != null) {
			            	startActivity(shareIntent);
			            }
		        	}
		        	break;
		        	
		    	// Shows the progress dialog only; onPrepareDialog for id 3 reads trackInfoItem and
		    	// starts the matching fetch, so the item must be stored before showDialog is
		    	// called.
		    	case 6: // Track info
		    		if (playlist != null) {
		    			final AudioItem audioItem = playlist.getItem(trackIndex);
		    			
		    			if (audioItem != null) {
		    				audioItem.source.isLiveStream();
		    	    		trackInfoItem = audioItem;
		    				showDialog(3);
		    			}
		    		}
					break;
		    		
	    	// Download and enqueue differ only in the autoplay flag: download asks the cache to
	    	// play when finished, enqueue does not. Live streams and items not marked downloadable
	    	// are skipped.
	    	case 11: // Download
	    		if (playlist != null) {
	    			final AudioItem audioItem = playlist.getItem(trackIndex);
	    			
					if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.source.isLiveStream())) {
						// When the cache service is not bound, the same request is sent as an
						// intent with the URI and autoplay extras so the service handles it once
						// started.
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, true);
						} else {
				            Intent downloadIntent = new Intent("com.galtevik.dering.keren.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            downloadIntent.putExtra("com.galtevik.dering.keren.terlengkap.extra.FROM_URI", audioItem.url);
				            downloadIntent.putExtra("com.galtevik.dering.keren.terlengkap.extra.AUTOPLAY", true);
				            startService(downloadIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
	    		}
				break;
				
	    	case 12: // Enqueue
	    		if (playlist != null) {
	    			final AudioItem audioItem = playlist.getItem(trackIndex);
	    			
					if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.source.isLiveStream())) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, false);
						} else {
				            Intent downloadIntent = new Intent("com.galtevik.dering.keren.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            downloadIntent.putExtra("com.galtevik.dering.keren.terlengkap.extra.FROM_URI", audioItem.url);
				            downloadIntent.putExtra("com.galtevik.dering.keren.terlengkap.extra.AUTOPLAY", false);
				            startService(downloadIntent);
						}
					}
	    		}
				break;
				
	    	// Cancelling needs the bound cache service; there is no intent fallback, so without it
	    	// nothing happens.
	    	case 13: // Cancel
	    		if ((playlist != null) && (cacheService != null)) {
	    			final AudioItem audioItem = playlist.getItem(trackIndex);
	    			
	    			if (audioItem != null) {
	    				cacheService.cancelDownload(audioItem.url);
	    			}
	    		}
				break;
				
	        case 14: // Play
	        	playTrackAt(trackIndex);
	        	getAnalyticsEventName();
	        	getActivityTitleForAnalytics();
	        	break;
	
	    	case 15: // Stream
	    		playTrackAt(trackIndex);
	    		getAnalyticsEventName();
	    		getActivityTitleForAnalytics();
	    		break;
	    		
			// Pause and stop act on the service as a whole, and only when the service holds this
			// same playlist and the chosen track is playable; for any other playlist the menu item
			// is ignored.
			case 16: // Pause
				if ((audioService != null) && (playlist != null)) {
					boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist())
										  && playlist.isPlayable(trackIndex);

					if (servicePlaying) {
						audioService.trackIndex = 0;
						audioService.setStartPlayback(false);
						
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
				
			case 17: // Stop
				if ((audioService != null) && (playlist != null)) {
					boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist())
										  && playlist.isPlayable(trackIndex);

					if (servicePlaying) {
						audioService.trackIndex = 0;
						audioService.setStartPlayback(false);
						
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
				
			// Rewinds the track: when the service is on this playlist it seeks to 0, and in both
			// cases the cached resume position for that track's URI is reset to 0. The list is
			// redrawn only when something changed.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist())
										  && playlist.isPlayable(trackIndex);
					boolean needRefresh = false;

					if (servicePlaying) {
						audioService.trackIndex = 0;
						audioService.setStartPlayback(false);
						
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						
						needRefresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						needRefresh = true;
					}

					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
					
			// Deletes the cached copy of the track, directly through the bound cache service or by
			// a DELETE intent when it is not bound.
			case 19: // Delete
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null) {
						if (cacheService != null) {
			    			cacheService.deleteCache(audioItem.url);
						} else {
				            Intent deleteIntent = new Intent("com.galtevik.dering.keren.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				            deleteIntent.putExtra("com.galtevik.dering.keren.terlengkap.extra.FROM_URI", audioItem.url);
				            startService(deleteIntent);
						}
					}
				}
				break;
	
			default:
	            handled = super.onContextItemSelected(item);
			}
		}

		return handled;
	}

    /**
     * Always yields "audio_event"; the lowercase call runs on the fixed string "Audio".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Parent reachability is decided by the shared checker for the "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * First step of setting a ringtone when the app may not write system settings. The dialog is
     * shown every time; OK opens the system write-settings screen for this package with request
     * code 50, and the flow resumes in onActivityResult. Cancel, back or any other button clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				switch (which) {
	        				case DialogInterface.BUTTON_POSITIVE:
                			    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                			    // The package: URI points the settings screen at this app's own
                			    // entry.
                			    permissionIntent.setData(Uri.parse("package:com.galtevik.dering.keren.terlengkap"));
                			    startActivityForResult(permissionIntent, 50);
	                			break;
	                			
	        				case DialogInterface.BUTTON_NEGATIVE:
	        				default:
	        					pendingRequestCode = -1;
	        					pendingTrackIndex = -1;
	        					break;
        				}
        			}
        		},
        		new DialogInterface.OnCancelListener() {
        			public void onCancel(DialogInterface dialog) {
        				pendingRequestCode = -1;
        				pendingTrackIndex = -1;
        			}
        		}
        );
	}

	/**
	 * The settings screen returns no useful result code, so access is checked again on return. If
	 * granted and a request is still waiting, it moves on to the storage permission step with the
	 * stored code and track; if not, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and indicator buttons by view id; a null view is ignored.
	 */
	@Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist; nothing happens without a bound service.
            if (id == R.id.play) {
                if (audioService != null) {
                	audioService.setPlaylist(playlist);
                	audioService.trackIndex = 0;
	                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                playIntent.putExtra("com.galtevik.dering.keren.terlengkap.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
	            	playIntent.putExtra("com.galtevik.dering.keren.terlengkap.extra.PLAYER_TYPE", 0);
	                startService(playIntent);
	                getAnalyticsEventName();
	                getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
	                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
	                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(stopIntent);
                }
            } else if (id == R.id.prev) {
            	if (isServicePlayingPlaylist()) {
	                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
	                startService(prevIntent);
            	} else if (playlist != null) {
            		playlist.previous();
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
            	} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            } else if (id == R.id.next) {
            	if (isServicePlayingPlaylist()) {
	                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(nextIntent);
            	} else if (playlist != null) {
            		playlist.advance(Playlist.AdvanceReason.MANUAL);
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();

	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
            	} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            } else if (id == R.id.indicator_shuffle) {
            	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	} else {
            		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            } else if (id == R.id.indicator_repeat) {
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	
            	switch (repeatMode) {
            		case OFF:
                		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            			break;
            			
            		case ONE_TRACK:
            			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            			break;

            		case ALL_TRACKS:
                		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            			break;
            	}
            }
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return ringtoneTypeName;
    }
    
    /**
     * Final step of setting a ringtone, once permissions are in place. It needs mounted external
     * storage, a playlist and a valid index, and refuses live streams. A ringtone also needs a
     * device with a phone radio, while notification and alarm sounds do not. The item, playlist
     * folder and type go to the ringtone service, whose result comes back as a broadcast.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // The index is checked first, since a pending index of -1 can reach this method.
                AudioItem audioItem = ((playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null);
                
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((isCellularPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.galtevik.dering.keren.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
        	    getString(R.string.unable_to_set_no_external_storage,
        			getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    // Called when screen orientation changes
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the track-info dialog and fetch state plus the playlist and refresh flags. onCreate
     * reads these keys back, so a key renamed here must be renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
        	// Only saved while a fetch is pending; a null item on restore means no fetch was under
        	// way.
        	outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live dialog view and only while the dialog is
        // showing; otherwise the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // refreshPending is saved under the key StartProgressWhenActionReady.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Everything saved in onSaveInstanceState is read back in onCreate instead, so nothing extra
     * is needed here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * For expandable playlists, the manager's saved status decides what to do on return: an
     * EXPANDED status re-runs expansion, while a SAVED one reloads the saved file if it is younger
     * than 86400000 ms, which is 24 hours.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
        if (playlistExpandable) {
    		AdHelper.reload();
    		PlaylistStatus status = Audio225549_PlaylistManager.readStatus(this);
    		
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylistWithMaxAge(86400000L);
    		}
        }
    }
    
    /**
     * maxAgeMillisecs is the maximum age of the saved playlist file, in milliseconds. onCreate
     * passes 0 when restoring the track-info dialog.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        // The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the receiver
        // answers the second by expanding from resources.
        Intent loadIntent = new Intent("com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.action.LOAD", null, this, Audio225549_PlaylistManager.class);
        loadIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME", "Audio225549_playlist.json");
        loadIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }
    
    /**
     * Saves the list scroll position and playback bookkeeping on every pause, so
     * refreshPlaylistAdapter can restore the position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
		savePlaylistState();
        
        retainingInstance = false;
    }

    /**
     * Cancels a running metadata fetch so its result is not applied after the activity is gone,
     * then drops the item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }
    
    /**
     * Refreshes the player type, binds the playback service unless already bound or binding, and
     * registers the three receivers. Binding with BIND_AUTO_CREATE creates the service if needed;
     * the bind intent also carries the START action and a player type.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        // serviceBinding is set before bindService because the connection callback arrives later;
        // without it a second onStart in that gap would bind twice.
        if (! serviceBound && ! serviceBinding) {
        	serviceBinding = true;

            Intent playIntent = new Intent("com.galtevik.dering.keren.terlengkap.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.galtevik.dering.keren.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Create service intent receiver
        if (audioServiceReceiver == null) {
            // The receiver listens for state, now-playing text, position, track-change and error
            // broadcasts from the playback service.
            IntentFilter filter = new IntentFilter("com.galtevik.dering.keren.terlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Create ringtone intent receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtevik.dering.keren.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galtevik.dering.keren.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        // Create playlist manager intent receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // Runs with the stale reference until the connection callback arrives, then runs again
        // from onServiceConnected.
        updateSeekBar();
    }
    
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
	 * unbinds the playback service and unregisters all receivers. Views cached for updates are
	 * dropped so handlers that run later skip them.
	 */
	@Override
    protected void onStop() {
        super.onStop();

    	if (playlistExpandable && (! Audio225549_PlaylistManager.isSaving(this))) {
    		savePlaylist();
    	}

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // A bind still in flight is also released; the flags are then cleared so the next onStart
        // binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Nulling trackTitleView makes the next updateSeekBar re-read the now-playing text;
        // nulling seekBar stops the broadcast handlers from writing to it until it is found again.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }

    /**
     * A toolbar swatch of -1 means none was found and the music controls keep their background;
     * the accent swatch goes to applyToolbarColors, where -1 means use the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
        if (toolbarSwatch != -1) {
            toolbarSwatchColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(accentSwatch);
    }
    
    /**
     * The pause button shows only when the service is playing and is on this playlist; in every
     * other case the play button shows. So audio from another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean serviceAndPlaylistReady = playing && isServicePlayingPlaylist();
    	
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
        	if (serviceAndPlaylistReady) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
      
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
        	if (serviceAndPlaylistReady) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * True for any non-null URL that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && ! url.equals(lastBadHtml);
    }
    
    /**
     * Inflates the controls, wires buttons, restores saved state, then obtains a playlist: from
     * the manager when it is already working, by loading the saved file when the playlist is
     * expandable, or by building it directly from resources otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio225549_activity_title);
        
        // Create UI controls after main view is inflated
        ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);

        if (playerControls != null) {
	        playerControls.setLayoutResource(R.layout.music_controls);
	        playerControls.setInflatedId(-1);
	        
	        View inflatedView = playerControls.inflate();
	        
	        if (inflatedView == null) {
	            playerControls.setVisibility(View.GONE);
	        }
        }
        
        // Every transport and indicator button uses this activity's onClick; missing buttons are
        // simply not wired.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
      
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved once per instance; -1 marks it as not yet looked up.
        if (appNameRes == -1) {
            appNameRes = AppInfoHelper.getNameRes(this);
        }

        boolean trackInfoPending = false;

        // Restore saved state
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A showing dialog or a fetch under way means the track-info state must survive, so
            // the playlist is then loaded with a maximum age of 0 instead of 24 hours.
            trackInfoPending = showingTrackInfo || (trackInfoItem != null);
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen before the service reconnects.
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoplayPending = false;
        
        // When the manager is not already loading, expandability is recomputed from the track type
        // and file arrays. Expandable playlists come from the manager; the others are built here
        // synchronously and bound to the list immediately.
        if (! Audio225549_PlaylistManager.isLoading(this)) {
            // Load the playlist from a static resource if it isn't expandable.
            playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio225549_track_types,
                                                R.array.Audio225549_track_files);
            
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(trackInfoPending ? 0 : 86400000L);
            } else {
	            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
	            playlistBuilder.playlistId = "Audio225549/playlist_705398_633959_225549";
	            playlistBuilder = playlistBuilder.fromResources(this,
	                            R.array.Audio225549_track_files,
	                            R.array.Audio225549_track_titles,
	                            R.array.Audio225549_track_descriptions,
	                            R.array.Audio225549_track_types);
	            // The built playlist takes its shuffle and repeat modes from preferences, so the
	            // stored choice applies from the first display.
	            playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	            playlistBuilder.shuffleMode = getShuffleMode();
	            playlistBuilder.repeatMode = getRepeatMode();
	            playlistBuilder.className = getClass().getName();
        	
	            playlist = playlistBuilder.build();
	            
	            refreshPlaylistAdapter();
            }
		} else { 
			// The playlist manager is loading/expanding the playlist in the background.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio225549_track_types, R.array.Audio225549_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the spinner; if the menu is not built yet, this only
            // sets refreshPending.
            if (Audio225549_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
		}
        
        // Configure volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Save current screen rotation
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);           
        Display d = w.getDefaultDisplay();
        
        if (d != null) {
            lastRotation = d.getRotation();
        }
        
        // Applies theme colours at start; onToolbarSwatchReady may later apply swatch colours over
        // them.
        applyToolbarColors(-1);
    }

    /**
     * With color -1 the active tint is read from the toolbar theme, otherwise the given colour is
     * used. The inactive tint starts equal to it and is then derived from the theme and the active
     * tint. Transport controls and time texts get the active tint, and shuffle and repeat the
     * inactive one until their indicators update them.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.readColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            activeTint = color;
        }

        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.readInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeTint);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }
    
    /**
     * Creates dialog 2, the track-info sheet, and dialog 3, an indeterminate progress dialog shown
     * while the info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            
	            // Cancelling the progress dialog aborts the fetch and removes the dialog, so the
	            // next showDialog(3) builds it fresh; this only happens while a task exists.
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                    if (trackInfoTask != null) {
	                        trackInfoTask.cancel(true);
	                        trackInfoTask = null;
	                        trackInfoItem = null;
	                        removeDialog(3);
	                    }
	                }
	            });
	            
	            dialog = progressDialog;
            	break;

            default:
                dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo strings, hiding each section when its text is empty.
     * Dialog 3 starts the fetch that fits the pending item, so preparing it has the side effect of
     * launching work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    	
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string resource.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section follows the same pattern: heading, divider and text
                    // are all shown when the value is non-empty and all hidden otherwise, so no
                    // orphan heading remains.
                    boolean hasArtist = ((trackInfoArtist != null)
                                                    && (trackInfoArtist.length() > 0));

                    if (hasArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = ((trackInfoAlbum != null)
                                                    && (trackInfoAlbum.length() > 0));

                    if (hasAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = ((trackInfoYear != null)
                            && (trackInfoYear.length() > 0));

                    if (hasYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        
                        if (yearText != null) {
                        	yearText.setText(trackInfoYear);
                        	yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        
                        if (yearText != null) {
                        	yearText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast metadata
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0));

                    if (hasShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        
                        if (shoutcastText != null) {
                        	shoutcastText.setText(trackInfoShoutcast);
                        	shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        
                        if (shoutcastText != null) {
                        	shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    
                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0));

                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored only when a description is present, and it is
                            // posted so it runs after the view has been laid out with the new
                            // text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() { 
                                    public void run() { 
                                        scrollView.scrollTo(0, trackInfoScrollY); 
                                    } 
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
                
            // Starts the fetch for the pending item. Live streams get a metadata task, except when
            // their URL equals lastBadHtml, which shows empty metadata at once. Assets are opened
            // from the app's assets, and anything else goes through the local-file task. Results
            // return through the callbacks, which end in showTrackInfo.
            case 3:
                final AudioItem trackInfoItem = this.trackInfoItem;

                if (trackInfoItem != null) {
                    if (trackInfoItem.source.isLiveStream()) {
                        if (isNewBadHtml(trackInfoItem.url)) {
                            this.trackInfoItem = trackInfoItem;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new ShoutcastResultCallback(this, trackInfoItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(trackInfoItem.url);
                        } else {
                            showTrackInfo(trackInfoItem, StreamMetadata.empty());
                        }
                    } else {
                        this.trackInfoItem = trackInfoItem;
                        MetadataCallback listener = new Audio225549MetadataCallback(this, trackInfoItem);

                        if (trackInfoItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            
                            try {
                                String fileName = trackInfoItem.url;
                                
                                // A non-empty playlist folder is prefixed to the asset path; for
                                // folder "tracks" and URL "a.mp3" the file opened is
                                // "tracks/a.mp3".
                                if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                                    fileName = playlist.folder + "/" + fileName;
                                }
                                
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.trackInfoItem = null;
                                
                                if (handler != null) {
	                                handler.post(new BlankTrackInfoRunnable(this, trackInfoItem));
                                }
                            }
                        } else {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                            trackInfoTask = localTask;
                            localTask.execute(trackInfoItem.url);
                        }
                    }
                } else {
                    // No pending item, for example after the progress dialog was cancelled, posts
                    // a runnable that reports the info could not be obtained.
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }
    
    // The track-info satellites' steps: drop the pending item, reset the scroll, drop the task.
    static void clearPendingTrackInfo(Audio225549 activity) {
        // Called from the helper classes, which cannot reach the package-private fields through
        // the instance in any other way.
        activity.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio225549 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio225549 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Receives fetch results. The pending task and item are cleared immediately, then the dialog
     * work is posted to the handler: the progress dialog is removed, the title and stream
     * statistics are built, artist, album and year are cleared, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        
        if (handler != null) {
	        handler.post(new Runnable() {
	        	public void run() {
		            removeDialog(3);
		
		            // The empty metadata is compared by identity, so only a result that is not
		            // that exact empty instance produces the status and listener lines.
		            if ((metadata != null) && (metadata != StreamMetadata.empty())) {
		            	String newline = System.getProperty("line.separator");
		                // An online value of 0 shows the offline status string; any other value
		                // shows online.
		                String shoutCastStatus = (metadata.online == 0)
		                						? getString(R.string.metadata_status_offline)
		                                        : getString(R.string.metadata_status_online);
		                
		                // A non-empty stream title is placed below the track title after a blank
		                // line; for title "Radio" and stream title "News" the text is "Radio", two
		                // line separators, then "News".
		                if (metadata.getStreamTitle().length() > 0) {
		                	trackInfoTitle = audioItem.title + newline + newline + metadata.getStreamTitle();
		                } else {
		                	trackInfoTitle = audioItem.title;
		                }
		                
		                trackInfoShoutcast = shoutCastStatus
		                					+ newline
		                                    + getString(R.string.metadata_current_listeners,
		                                                metadata.currentListeners,
		                                                metadata.uniqueListeners)
		                                    + newline
		                                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
		                                    + newline
		                                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
		                                    + newline
		                                    + getString(R.string.metadata_bitrate, metadata.bitrate);
		            } else {
		            	trackInfoTitle = audioItem.title;
		            	trackInfoShoutcast = "";
		            }
		        
		            trackInfoArtist = "";
		            trackInfoAlbum = "";
		            trackInfoYear = "";
		            
		            trackInfoDescription = audioItem.description;
		            
		            trackInfoScrollY = 0;
		            
		            showingTrackInfo = true;
		            showDialog(2);
		            isNewBadHtml(audioItem.url);
	        	}
	      	});
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and any
     * other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (shuffleButton != null) {
        	switch (shuffleMode) {
        		case SEQUENTIAL:
        			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        			shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        			break;
        			
        		case SHUFFLE:
        			shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        			break;
        			
        		default:
        			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        			shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        			break;
        	}
        }
    }
    
	/**
	 * Applies the mode to the activity's playlist and the service's, reshuffling the service
	 * playlist only if its order differs from ours. When both fields hold the same object it was
	 * shuffled once just above and hasSameOrder keeps it from being shuffled twice. The mode is
	 * then stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (! servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
				
	    updateShuffleIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.galtevik.dering.keren.terlengkap.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}

		// Show toast
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
    		showToast(toastMessage);
		}
	}

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable;
     * both use the active tint, while OFF and any other mode use the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (repeatButton != null) {
        	switch (repeatMode) {
        		case OFF:
        			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        			repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        			break;
        			
        		case ONE_TRACK:
        			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        			repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        			break;
        			
        		case ALL_TRACKS:
        			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        			repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        			repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        			break;
        			
        		default:
        			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        			repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        			break;
        	}
        }
    }
    
    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
     * mode under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        
		SharedPreferences preferences = getSharedPreferences("com.galtevik.dering.keren.terlengkap.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show toast.
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
    		showToast(toastMessage);
		}
	}
    
    /**
     * Empty or null messages are ignored; the toast is created lazily on first use.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        
	        if (toast != null) {
	            toast.setText(message);
	            toast.show();
	        }
        }
    }
    
    /**
     * Pins share to the action bar when enabled, or removes it. The refresh item is kept only for
     * expandable playlists, and a spinner requested before the menu existed is started here now
     * that the item does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem action = menu.findItem(R.id.share);
            
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The superclass overload receives the inflater and false along with the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below Android M there is no separate write-settings permission, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        
        return canWrite;
    }

    /**
     * Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing telephony
     * service also leaves it true.
     */
    private boolean isCellularPhone() {
        boolean cellular = true;
    	
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tel != null) {
            int phoneType = tel.getPhoneType();
            cellular = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        
        return cellular;
    }
    
    /**
     * Negative positions, such as -1 for an item that has no position, are ignored.
     */
    @Override
	public void onItemClick(final int trackIndex) {
		if (trackIndex >= 0) {
		    playTrackAt(trackIndex);
		    getAnalyticsEventName();
		    getActivityTitleForAnalytics();
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes, so the radio
	 * items reflect preferences each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		SubMenu submenu = null;
		MenuItem modeItem = null;
		int menuItemId;
		
		// Select current shuffle mode
		if (shuffleModeItem != null) {
			submenu = shuffleModeItem.getSubMenu();
			
			if (submenu != null) {
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();

		        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
		            menuItemId = R.id.shuffle_mode_off;
		        } else {
		            menuItemId = R.id.shuffle_mode_on;
		        }
		        
		        modeItem = submenu.findItem(menuItemId);
		        if (modeItem != null) {
		            modeItem.setChecked(true);
		        }
			}
		}
		
		// Select current repeat mode
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			submenu = repeatModeItem.getSubMenu();
			
			if (submenu != null) {
		        Playlist.RepeatMode repeatMode = getRepeatMode();

		        switch (repeatMode) {
			        case OFF:
			        	menuItemId = R.id.repeat_mode_off;
			        	break;
			        	
			        case ONE_TRACK:
			        	menuItemId = R.id.repeat_mode_single;
			        	break;
			        	
			        case ALL_TRACKS:
			        	menuItemId = R.id.repeat_mode_all;
			        	break;
			        	
			        default:
			            menuItemId = R.id.repeat_mode_off;
		        }
		        
		        modeItem = submenu.findItem(menuItemId);
		        if (modeItem != null) {
		            modeItem.setChecked(true);
		        }
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles share, stop, refresh, the shuffle and repeat submenu choices and the
	 * go-to-current-track item; any case left unhandled falls to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        switch (item.getItemId()) {
            case R.id.share:
                String listeningTo = "";
                    
                // A prepared service supplies the now-playing text and, if visible, the URL;
                // otherwise the playlist's current item is used. The app-name sentence is the last
                // fallback.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    
                    // The placeholder "no track" text is not shared as a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && ! trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    
                    AudioItem audioItem = audioService.getCurrentItem();
                        
                    if ((audioItem != null) && audioItem.isUrlVisible()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        
                        listeningTo = listeningTo + audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }
                
                if (listeningTo.length() == 0) {
                	listeningTo = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;
                
            case R.id.stop:
                if (audioService != null) {
	                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(stopIntent);
                }
                break;
                
            // Saves the list position first so the rebuilt list can scroll back, then starts
            // expansion, which shows the spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
                
            // Shuffle choices return false after acting, so the superclass also sees the
            // selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat choices need a playlist; without one they are passed to the superclass
            // instead.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
		}
        
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    /**
     * Finishes the storage-permission step: codes 1 to 3 set the ringtone, notification or alarm
     * sound for the stored track when access was granted, while a denial does nothing more. Other
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The track index comes from pendingTrackIndex, which requestStoragePermission
                    // stored. Both pending fields are reset afterwards, whatever the result.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reads the stored mode, defaulting to OFF. The playlist and service fallbacks only run when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
    	
        SharedPreferences preferences = getSharedPreferences("com.galtevik.dering.keren.terlengkap.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
    	
		if (repeatMode == null) {
	        if (playlist != null) {
	            repeatMode = playlist.repeatMode;
	        } else if (audioService != null) {
	            repeatMode = audioService.getRepeatMode();
	        } else {
				repeatMode = Playlist.RepeatMode.OFF;
	        }
		}
    
		return repeatMode;
    }
    
    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE and defaulting
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
    	
        SharedPreferences preferences = getSharedPreferences("com.galtevik.dering.keren.terlengkap.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
    	
		if (shuffleMode == null) {
			if (playlist != null) {
	            shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
			    shuffleMode = audioService.getShuffleMode();
		    } else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		    }
		}
    
		return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playback state and current track, in this activity's private preferences.
     * refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
        }
    }
    
    /**
     * Marks the track as current, then, when the adapter has an item there and the service exists,
     * hands the playlist to the service and starts playback at that index. Without a service only
     * the index moves. An unbound service is bound again with the same intent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = ((adapter != null) ? adapter.getItem(trackIndex) : null);

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setStartPlayback(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galtevik.dering.keren.terlengkap.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            
            // Clearing the cached title view makes updateSeekBar pick up the new now-playing text.
            trackTitleView = null;
            
            if (! serviceBound) {
            	serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    /**
     * statusText is recorded even when the view is missing, so the title survives to
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaylistState and handles any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225549));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    		if (preferences != null) {
    			int trackIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                	layoutManager.scrollToPosition(trackIndex);
                }
    		}
			
			if (autoplayPending && (playlist != null) && (audioService != null)) {
				boolean servicePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Autoplay starts track 0 only when the service is stopped, or paused on another
				// playlist; a pause on this same playlist is left as it is.
				if (audioService.isStopped()
					|| (audioService.isPaused() && ! servicePlaylist)) {
					playTrackAt(0);
				}

				autoplayPending = false;
			}
        }
    }
    
    /**
     * Publishes a skeleton playlist carrying the id, expand mode and stored modes through the
     * manager's static slot, then sends the resource array ids and the save file name. The manager
     * saves after expanding and answers with PLAYLIST_EXPANDED or an error; the spinner runs until
     * one of them.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225549_PlaylistManager.class);
        
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio225549/playlist_705398_633959_225549";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        
        // Make playlist available to the playlist manager
        Audio225549_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        
        // Pass expansion parameters
        expandIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225549_track_files);
        expandIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225549_track_titles);
        expandIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225549_track_descriptions);
        expandIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225549_track_types);
        expandIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME", "Audio225549_playlist.json");
        expandIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }
    
    /**
     * The playlist must be published through the static slot before the SAVE intent is sent,
     * because the manager reads it from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.action.SAVE", null, this, Audio225549_PlaylistManager.class);
        saveIntent.putExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.FILENAME", "Audio225549_playlist.json");
        
        Audio225549_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(saveIntent);
    }
    
    /**
     * Without a menu item yet the request is only remembered, and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }
    
    /**
     * Clears the pending flag even when there is no item, so a later menu build does not start a
     * stale spinner.
     */
    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
    	}
        refreshPending = false;
    }
    
    /**
     * Both time setters look their view up lazily and do nothing if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Re-finds the seek bar and enables it only when the service holds this playlist. For a
     * prepared track it sets the range to the duration, shows the position and total time (with -1
     * shown as 0:00), and starts polling while playing. The change listener seeks only for user
     * drags and only on this playlist, but always updates the elapsed text.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null)
                            && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared()) {
	                seekBar.setMax(audioService.getDuration());
	                
	                if (trackTitleView == null) {
	                    setTrackTitle(audioService.getNowPlayingText());
	                }
	                
	                int currentTime = audioService.getPosition();
	                
	                if (currentTime != -1) {
	                    seekBar.setProgress(currentTime);
	                    setCurrentTimeText(TimeFormatter.format(currentTime));
	                } else {
	                    seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
	                }
	
	                int totalTime = audioService.getDuration();
	                
	                if (totalTime != -1) {
	                    setTotalTimeText(TimeFormatter.format(totalTime));
	                } else {
	                    setTotalTimeText("0:00");
	                }
	                
	                if (audioService.isPlaying()) {
	                    seekBar.postDelayed(progressRunnable, 1000);
	                }
                } else {
                	// An unprepared track gets a zero bar; the range and time texts are left as
                	// they were.
                	seekBar.setProgress(0);
                }
                
                seekBar.setOnSeekBarChangeListener(
                                new SeekBar.OnSeekBarChangeListener() {
                                    public void onProgressChanged(SeekBar seekBar,
                                                    int progress,
                                                    boolean fromUser) {
                                        if (fromUser && (audioService != null)) {
                                        	if (isServicePlayingPlaylist()) {
                                        		audioService.seekTo(progress);
                                        	}
                                        	
                                            setCurrentTimeText(TimeFormatter.format(progress));
                                        }
                                    }
                                    
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                    }
                                    
                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                    }
                                }
                );
                
                // The buttons are only updated when the service holds this playlist; otherwise
                // just the enabled state changes.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Carries the service's current track and state over to the new playlist, then hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns early, without handing the playlist over, when the service's playlist matches
        // neither the current nor the new one. When the current track has to be located, the item
        // is looked up first and then its URL, and only a valid index is applied.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.syncState();

                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // Recovery is needed when the service has no current index or the item at that
                    // index is not the item it reports as playing; for example, if index 3 holds a
                    // different track, the playing track is looked up in the new playlist.
                    if ((trackIndex == -1)
                                    || ! AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Track index does not match; look the track up in the new playlist.
                        AudioItem track = audioService.getCurrentItem();

                        if (track != null) {
                            trackIndex = newPlaylist.indexOf(track);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(track.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied so the new playlist shows the same
                // playing or paused status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
     * the stored modes, sync it into the service and rebind the list; NOT_LOADED falls back to
     * expanding from resources; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean resetService = true;
                
                // resetService stays true only when a service exists and either holds no playlist
                // or holds the same one, so a service busy with an unrelated playlist is not
                // handed this one.
                if ((audioService == null)
                		|| ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSameAs(playlist))) {
                	resetService = false;
                }
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio225549_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Stored preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
            	
                    // Save the new playlist to the file system.
                    savePlaylist();

                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();
                
                    // A paused service on this playlist resumes the blinking elapsed time after
                    // the reload.
                    if ((audioService != null) && isServicePlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resetService = true;
                
                if ((audioService == null)
                		|| ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSameAs(playlist))) {
                	resetService = false;
                }
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio225549_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galtevik.dering.keren.terlengkap.Audio225549.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.PlaylistManager.extra.STATUS");
                
                if (status != null) {
                    // Only ERROR_EXPANDING has a visible effect; other statuses are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio225549_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }

    /**
     * Adds items whose group id selects the action in onContextItemSelected and whose item id is
     * the track position. Track info is offered only when the item exists, and the ringtone entry
     * only on devices with a phone radio.
     */
    @Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
	    	if ((playlist != null) && playlist.isValidIndex(position)) {
	            final AudioItem audioItem = playlist.getItem(position);
	
	            if (audioItem != null) {
	                menu.setHeaderTitle(audioItem.title);
	                
	                String trackInfo = getString(R.string.audio_context_menu_track_info);
	                menu.add(6, position, 0, trackInfo);
	            } else {
	                menu.setHeaderTitle(R.string.audio_context_menu_title);
	            }
	
	            if (ringtoneMenuEnabled && isCellularPhone()) {
	            	String ringtone = getString(R.string.audio_context_menu_ringtone);
	            	menu.add(1, position, 0, ringtone);
	            }

	            if (notificationMenuEnabled) {
	            	String notifications = getString(R.string.audio_context_menu_notification_sound);
	            	menu.add(2, position, 0, notifications);
	            }

	            if (alarmMenuEnabled) {
	            	String alarms = getString(R.string.audio_context_menu_alarm_sound);
	            	menu.add(3, position, 0, alarms);
	            }

	            if (shareMenuEnabled) {
	            	String share = getString(R.string.audio_context_menu_share);
	            	menu.add(4, position, 0, share);
	            }
	        }
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Background pass that reconciles cache entries with the playlist: it unmarks downloads whose
     * files are gone or that auto-save no longer keeps, starts queued downloads when auto-download
     * is on, and sets the playing, streaming or paused state on the current track. onPostExecute
     * redraws the list when anything changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio225549 activity;
        
        CacheSyncTask(Audio225549 activity) {
            this.activity = activity;
        }
        
        @Override
        protected Object doInBackground(Object... argArray) {
            boolean playlistChanged = false;
        	
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean autoSave = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isQueueEnabled();
        		
                if (activity.audioService != null) {
                    boolean servicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, matchingItem is computed against an
                    // empty item, and the current-track update below does not run.
                    AudioItem audioItem = (servicePlaylist
                                                ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numTracks = activity.playlist.size();

                    for (int trackIndex = 0; (trackIndex < numTracks) && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        
                        if (item != null) {
                            String uri = item.url;
                            boolean matchingItem = item.matches(audioItem);
                            
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                
                                // Remove downloaded files that don't exist
                                if (cacheItem.downloaded) {
                                    // A downloaded entry stays marked only when auto-save is on
                                    // and its file exists at the cache path; otherwise the flag is
                                    // cleared and the list marked as changed.
                                    boolean needCacheFile = autoSave && ((activity.cacheService != null)
                                												&& (uri != null)
                                												&& (uri.length() > 0)
                                												&& (new File(activity.cacheService.getPath(uri)).exists()));
                                    boolean prunable = ! needCacheFile;
                                    
                                    if (prunable) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        playlistChanged = true;
                                    }
                                }

                                CacheState cacheState = cacheItem.state;
                                
                                // Queued entries are started without autoplay, skipping live
                                // streams and items not marked downloadable.
                                if (autoDownload && (cacheState == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (! item.source.isLiveStream())) {
	                                    activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING)
                                				|| (cacheState == CacheState.STREAMING)) {
                                    if (! servicePlaylist || ! matchingItem) {
                                        activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            
                            // Update currently playing item cache state
                            if (servicePlaylist && matchingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the stale-download cleanup runs.
                    int numTracks = activity.playlist.size();

                    for (int trackIndex = 0; (trackIndex < numTracks) && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        
                        if (item != null) {
                            String uri = item.url;
                            
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                
                                // Remove downloaded files that don't exist
                                if (cacheItem.downloaded) {
                                    boolean needCacheFile = autoSave && ((activity.cacheService != null)
                                												&& (uri != null)
                                												&& (uri.length() > 0)
                                												&& (new File(activity.cacheService.getPath(uri)).exists()));
                                    boolean prunable = ! needCacheFile;
                                    
                                    if (prunable) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            return new Boolean(playlistChanged);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            boolean playlistChanged = ((Boolean)result).booleanValue();
            
            // Cancellation is checked again because onStop may cancel the task after the
            // background work has finished.
            if (! isCancelled()
                            && playlistChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Supplies the activity's main layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Mirrors the service's broadcasts into the controls, but only while the service holds this
	 * playlist; broadcasts about any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isServicePlayingPlaylist()) {
				if ("com.galtevik.dering.keren.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.extra.STATE");
					intent.getIntExtra("com.galtevik.dering.keren.terlengkap.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

					switch (playbackState) {
					// Preparing resets the bar and elapsed time, shows the new title and the pause
					// button, and stops blinking with the time left visible.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (progressBlinker != null) {
							progressBlinker.stop();
							if (currentTimeView != null) {
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					// Stopped re-finds the seek bar if needed, resets it, shows play and blanks
					// the title unless it is already the placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (progressBlinker != null) {
							progressBlinker.stop();
							if (currentTimeView != null) {
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing reloads the whole bar through updateSeekBar, which also restarts the
					// one-second polling.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (progressBlinker != null) {
			                progressBlinker.stop();
							if (currentTimeView != null) {
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					}

					// The list is redrawn after any state change so row indicators follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.galtevik.dering.keren.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.galtevik.dering.keren.terlengkap.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.galtevik.dering.keren.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String playingTitle = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.extra.NOW_PLAYING_TEXT");

					// An empty title becomes the placeholder. A real title arriving while the
					// service is stopped and a real title is already shown is replaced by an empty
					// string, so a stopped player does not show stale text.
					if ((playingTitle == null) || (playingTitle.length() == 0)) {
						playingTitle = getString(R.string.no_track);
					} else if ((audioService != null)
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& !((statusText == null) || statusText.equals(getString(R.string.no_track)))) {
						playingTitle = "";
					}

					setTrackTitle(playingTitle);
				} else if ("com.galtevik.dering.keren.terlengkap.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.galtevik.dering.keren.terlengkap.broadcast.ERROR".equals(action)) {
					// Service errors are shown in the title area in place of the track title.
					String errorMessage = intent.getStringExtra("com.galtevik.dering.keren.terlengkap.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; both branches
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.galtevik.dering.keren.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galtevik.dering.keren.terlengkap.SetRingtoneService.ERROR".equals(action)) {
            }
		}
    }
}
