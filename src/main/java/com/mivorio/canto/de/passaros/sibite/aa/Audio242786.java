/*
 * Drives the player screen for one bundled playlist. It shows the tracks in a RecyclerView,
 * mirrors the state of a bound AudioService in the seek bar, time labels and play/pause buttons,
 * and sends every playback command to that service as an Intent. The playlist comes either
 * straight from resource arrays or, when expandable, from Audio242786_PlaylistManager, which is
 * started with LOAD, EXPAND or SAVE intents, exchanges the Playlist object through its static
 * loaded-playlist slot and reports back by local broadcast. onStart binds the audio and cache
 * services and registers three receivers, and onStop undoes all of it, so every service reference
 * is null-checked between those calls. The track context menu puts the action in its group id and
 * the track position in its item id. Shuffle and repeat modes are persisted in a named preferences
 * file and pushed to both the screen's and the service's playlist.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio242786 extends MivorioActivity implements android.view.View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Swatch colour from onToolbarSwatchReady, also painted on the music-controls background; it
	 * stays 0 until a swatch other than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Resource id of the app label used in share text; -1 means not looked up yet, and onCreate
	 * fills it once through AppLabels.getLabelId.
	 */
	int labelId = -1;
	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it with
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker sReachability = new MivorioActivity.ParentChecker();
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1 when
	 * none. It is paired with pendingPermissionTrack, and every finished, declined or cancelled
	 * step resets both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another toast behind it.
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTrackTitleText. Other code compares it with the no_track string to
	 * decide whether the title may be overwritten, and it is saved across recreation as
	 * StatusText.
	 */
	private String statusText;
	/**
	 * Colour for the transport icons, the title and the time labels; applyThemeColors recomputes
	 * it from the theme or from the toolbar text colour.
	 */
	private int defaultIconColor = 0xDFFFFFFF;
	/**
	 * Colour applied to the shuffle and repeat indicators in their OFF and SEQUENTIAL states;
	 * applyThemeColors derives it from defaultIconColor through ThemeUtils.getInactiveColor.
	 */
	private int activeIconColor = 0xDFFFFFFF;

	// Service
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onStop or a disconnect. Together with
	 * serviceBindRequested it stops onStart and playTrackAt from calling bindService twice for one
	 * connection.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is issued, before the connection callback arrives, so onStart
	 * does not bind again while a bind is in flight; onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches read by the context menu and its handler; each entry is offered and acted
	 * on only while its flag is true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Bound cache service, set in AudioCacheServiceConnection and cleared in onStop or on
	 * disconnect. While it is null, download and delete requests reach the service through
	 * startService instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheLoader cacheServiceConnection;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * All three receivers are registered with this local manager, so only broadcasts sent inside
	 * the app reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The playlist this screen shows. After the audio service connects it may be replaced by the
	 * service's own instance when both are the same playlist, so later changes to it then reach
	 * the service directly.
	 */
	private Playlist playlist;

	/**
	 * Phase of the blink: true means the next tick makes the elapsed-time label visible again.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Blinks the elapsed-time label while playback of this playlist is paused; onServiceConnected,
	 * the Paused broadcast and a newly loaded playlist start it, and stopBlinking and onDestroy
	 * stop it.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the current-time label between visible and invisible. This is
			// started for the Paused state and stopped by `stopBlinking`.
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	// Views
	private SeekBar seekBar;
	/**
	 * Shared with saveListPosition and refreshPlaylistAdapter, which store and restore the first
	 * fully visible row under listIndex.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, set only when needRefreshAction keeps it in the menu; while it is
	 * null a spinner request is deferred through progressStartPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * These view fields are looked up lazily by their setters; onStop nulls trackTitleView and
	 * seekBar so they are found again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * Whether the track list must be built by the playlist manager instead of read from resource
	 * arrays; it controls the refresh action, saving in onStop and reloading in onRestart, and is
	 * saved across recreation.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;

	// State
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Keeps the refresh action in the options menu; onCreate sets it whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Track index from the AutoPlayTrack intent extra, read only on a fresh start; -1 means none.
	 * It is cleared after the first attempt so a later reconnect does not restart playback.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request to start from track 0; onCreate resets it to false, and the adapter and connection
	 * code clear it once it has been used.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * True while the track info dialog should be on screen; its OK button and cancel clear it, and
	 * it is saved so the dialog content can be rebuilt.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info text, captured on save and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by the track info dialog; a null or empty field hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. Preparing the progress dialog starts the fetch for it,
	 * and it is saved as GettingTrackInfo.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	MetadataTask metadataTask;
	/**
	 * Uri of a live stream whose info is not fetched again; isNewStream compares against it and it
	 * is saved under the key LastBad7Html. Volatile, so a write from another thread is seen by the
	 * UI thread.
	 */
	volatile String lastFailedStream;
	/**
	 * Cache reconciliation task; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Progress runner
	private Runnable progressRunner = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs once a second while the service reports playing: each run copies the position
			// into the seek bar and label, then reposts itself only if still playing, so a pause
			// or stop ends the loop.
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int pos = audioService.getPosition();
					// -1 from getPosition means no position is known; the label then shows 0:00.
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunner, 1000);
					}
				}
			}
		}
	};

	/**
	 * With -1 the colour comes from the text colour of the toolbar theme; if that theme attribute
	 * does not resolve, defaultIconColor keeps its earlier value. Any other value is used as it
	 * is. Transport icons and labels take defaultIconColor, while shuffle and repeat take
	 * activeIconColor, which the indicator updates reuse later.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		if(toolbarColor == -1)
		{
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeRes != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
				defaultIconColor = toolbarColor;
			}
		} else
		{
			defaultIconColor = toolbarColor;
		}
		// Starts equal to defaultIconColor, so both colours stay the same when the toolbar theme
		// is missing.
		activeIconColor = defaultIconColor;
		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeRes != 0)
		{
			activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), defaultIconColor);
		}
		ImageView imgView = (ImageView)findViewById(R.id.play);
		if(imgView != null)
		{
			imgView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView)findViewById(R.id.pause);
		if(imgView != null)
		{
			imgView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txtView = (TextView)findViewById(R.id.track_title);
		if(txtView != null)
		{
			txtView.setTextColor(defaultIconColor);
		}
		txtView = (TextView)findViewById(R.id.time_current);
		if(txtView != null)
		{
			txtView.setTextColor(defaultIconColor);
		}
		imgView = (ImageView)findViewById(R.id.prev);
		if(imgView != null)
		{
			imgView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView)findViewById(R.id.next);
		if(imgView != null)
		{
			imgView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imgView != null)
		{
			imgView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imgView != null)
		{
			imgView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		txtView = (TextView)findViewById(R.id.time_total);
		if(txtView != null)
		{
			txtView.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Brings the seek bar, time labels, title and buttons in line with the service. The bar is
	 * live only when the service holds this screen's playlist; otherwise everything resets to 0:00
	 * and no_track, the blink stops and the list is redrawn.
	 */
	private void updateSeekBarState()
	{
		// Looked up on each call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text is applied only when no title is set yet or
					// the title shows no_track, so a status or error line set by a broadcast is
					// not overwritten.
					if(trackTitleView == null || statusText == null || statusText.equals(
							getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					String curTimeText;
					int currentTime;
					currentTime = audioService.getPosition();
					if(currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						curTimeText = TimeFormatter.format(currentTime);
					} else
					{
						seekBar.setProgress(0);
						curTimeText = "0:00";
					}
					setCurrentTimeText(curTimeText);
					int totalTime;
					totalTime = audioService.getDuration();
					if(totalTime != -1)
					{
						curTimeText = TimeFormatter.format(totalTime);
					} else
					{
						curTimeText = "0:00";
					}
					setTotalTimeText(curTimeText);
					// Starts the one-second progress loop only when the service is actually
					// playing.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunner, 1000);
					}
				} else
				{
					seekBar.setProgress(0);
				}
				// A fresh listener is attached on each call. A user drag seeks the service only if
				// it still holds this playlist, but the elapsed label follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							if(isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}
		}
	}

	private void stopBlinking()
	{
		if(blinkRunner != null && currentTimeView != null)
		{
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the caller allows it and the
	 * service holds this playlist. Each button is looked up lazily, and a button not in the layout
	 * is skipped.
	 */
	private void updatePlayPauseButtons(boolean canShowPause)
	{
		boolean showPause = false;
		if(canShowPause)
		{
			if(isPlayingCurrentPlaylist())
			{
				showPause = true;
			}
		}
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
	 * keeps one adapter. It then scrolls to the row saved under listIndex and runs a pending
	 * auto-play once the service is known.
	 */
	private void refreshPlaylistAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio242786));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Activity-private preferences, the same store saveListPosition writes to.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		// Auto-play needs both the list and the service; if the service connects later,
		// onServiceConnected runs the same step.
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as `isStopped() || (isPaused() && !activePlaylist)`. A stopped service always
				// auto-plays. A paused one auto-plays only if it is paused on another playlist, so
				// a paused session of this playlist is not restarted.
				if(audioService.isStopped() || audioService.isPaused() && !activePlaylist)
				{
					playTrackAt(autoPlayTrack);
				}
				// Cleared after one attempt, whether or not playback started.
				autoPlayTrack = -1;
			} else if(autoPlayPending)
			{
				boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !activePlaylist)
				{
					playTrackAt(0);
				}
			} else
			{
				// Nothing pending, so return without touching autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so the title can be
	 * restored after recreation.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and to save
	 * it afterwards. The template playlist with folder, modes and id is placed in the manager's
	 * static slot before the service is started. The answer is PLAYLIST_EXPANDED or ERROR, and
	 * both hide the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio242786_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio242786/playlist_720932_688754_242786";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The id is the class name, the same id given to the resource-built playlist in onCreate.
		builder.id = getClass().getName();
		Audio242786_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio242786_track_files);
		expandIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio242786_track_titles);
		expandIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio242786_track_descriptions);
		expandIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio242786_track_types);
		expandIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
				"Audio242786_playlist.json");
		expandIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		showRefreshIcon();
	}

	/**
	 * Starts the track at trackIndex through the service. The item is taken from the adapter, so
	 * nothing plays before refreshPlaylistAdapter has set one, though the playlist cursor moves
	 * even then. The service gets this playlist and a PLAY intent with the index.
	 */
	private void playTrackAt(int trackIndex)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		// The adapter holds the same playlist, so its item at trackIndex is the track just made
		// current.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null)
		{
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						Audio242786.this,
						audioService.getClass());
				intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
						trackIndex);
				startService(intent);
				// Cleared so the next title update looks the view up again.
				trackTitleView = null;
				// Not yet bound: bind with the same intent so onServiceConnected refreshes the
				// controls; otherwise refresh them now.
				if(!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent,
							serviceConnection,
							BIND_AUTO_CREATE);
				} else
				{
					updateSeekBarState();
				}
			}
		}
	}

	/**
	 * The fetch has ended: a recreation does not restart it.
	 */
	void clearPendingTrackInfo()
	{
		metadataTask = null;
		pendingTrack = null;
	}

	/**
	 * The track info dialog opens at its top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Shows info for item, either fetched data or TrackInfo2.empty() for a stream in
	 * lastFailedStream. The fetch state ends at once; the dialog work is posted so it runs on the
	 * UI thread, closing the progress dialog (id 3), filling the trackInfo fields and opening the
	 * info dialog (id 2), which onPrepareDialog renders.
	 */
	void showTrackInfo(final AudioItem item,
							   final TrackInfo2 info)
	{
		metadataTask = null;
		pendingTrack = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String title;
					String separator = System.getProperty("line.separator");
					removeDialog(3);
					// TrackInfo2.empty() is checked by reference, so only that instance means no
					// data. Example: item title Birds and song title Dawn give Birds, two line
					// separators, then Dawn.
					if(info != null && info != TrackInfo2.empty())
					{
						if(info.getSongTitle().length() > 0)
						{
							title = item.title + separator + separator + info.getSongTitle();
						} else
						{
							title = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// A non-zero status reads as online, zero as offline.
						sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(separator);
						sb.append(getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners));
						sb.append(separator);
						sb.append(getString(R.string.metadata_peak_listeners,
								info.peakListeners));
						sb.append(separator);
						sb.append(getString(R.string.metadata_max_listeners,
								info.maxListeners));
						sb.append(separator);
						sb.append(getString(R.string.metadata_bitrate,
								info.bitrate));
						trackInfoShoutcast = sb.toString();
					} else
					{
						title = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoTitle = title;
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * False for a null uri or the uri held in lastFailedStream, so a stream once marked there is
	 * not fetched again.
	 */
	private boolean isNewStream(String uri)
	{
		return uri != null && !uri.equals(lastFailedStream);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if(position < 0)
		{
			return;
		}
		playTrackAt(position);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Builds the per-track menu. Every entry carries the track position as its item id and the
	 * action as its group id, which onContextItemSelected switches on; an invalid position or a
	 * missing playlist leaves the menu empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemPosition)
	{
		if(playlist != null)
		{
			if(playlist.isValidIndex(itemPosition))
			{
				AudioItem item = playlist.getItem(itemPosition);
				if(item != null)
				{
					menu.setHeaderTitle(item.title);
					// Track info (group 6) is offered only when the item exists.
					menu.add(6, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
				} else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// A ringtone needs telephony; notification and alarm sounds do not.
				if(ringtoneAllowed && isPhoneAvailable())
				{
					menu.add(1, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if(notificationSoundAllowed)
				{
					menu.add(2, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if(alarmSoundAllowed)
				{
					menu.add(3, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if(shareAllowed)
				{
					menu.add(4, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
				}
				// Offline play, inline or background play, pause, stop and mark as unlistened,
				// read back under groups 11 to 19 in `onContextItemSelected`.
				if(item != null && item.isCacheable())
				{
					menu.add(11, itemPosition, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, itemPosition, Menu.NONE, R.string.audio_context_menu_download);
					menu.add(13, itemPosition, Menu.NONE, R.string.audio_context_menu_cancel_download);
					menu.add(19, itemPosition, Menu.NONE, R.string.audio_context_menu_delete_download);
				}
				menu.add(14, itemPosition, Menu.NONE, R.string.audio_context_menu_play_inline);
				menu.add(15, itemPosition, Menu.NONE, R.string.audio_context_menu_play_background);
				// Pause and stop appear only when the service holds this playlist and the row is
				// its current track.
				if(isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemPosition))
				{
					menu.add(16, itemPosition, Menu.NONE, R.string.audio_context_menu_pause);
					menu.add(17, itemPosition, Menu.NONE, R.string.audio_context_menu_stop);
				}
				menu.add(18, itemPosition, Menu.NONE, R.string.audio_context_menu_mark_unlistened);
			}
		}
	}

	/**
	 * `ringtoneType` (1 ringtone, 2 notification, 3 alarm) becomes both the pending request and the
	 * permission request code. With storage access already granted it acts immediately. Every
	 * finished path resets the pending pair to -1.
	 */
	private void requestRingtonePermission(final int ringtoneType,
										   final int trackIndex)
	{
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = trackIndex;
		// Storage permission missing: either explain first or ask at once. Either way the result
		// comes back in onRequestPermissionsResult with the type as request code, and nothing more
		// happens here.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
				.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									// Uses the stored request code, which still holds `ringtoneType`
									// here. `onRequestPermissionsResult` maps it back to a sound
									// type.
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio242786.this,
												new String[]{Manifest
														.permission
														.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
			return;
		}
		// Permission already held: act on the stored pair immediately.
		switch(pendingPermissionRequest)
		{
			case 1:
				setAsRingtone(pendingPermissionTrack,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(pendingPermissionTrack,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(pendingPermissionTrack,
						RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index with an item,
	 * not a live stream, and a phone for the ringtone type. The first failed check picks the
	 * message for one long toast. Passing them all hands item, folder and type to
	 * SetRingtoneService; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
	 */
	private void setAsRingtone(final int trackIndex,
							   final int type)
	{
		String errMsg;
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						errMsg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
					} else if(!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						errMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
					} else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
						return;
					}
				} else
				{
					errMsg = getString(R.string.error_could_not_get_selected_item);
				}
			} else
			{
				errMsg = getString(R.string.error_no_playlist);
			}
		} else
		{
			errMsg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
		}
		Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * and setAsRingtone only receives the three RingtoneManager constants.
	 */
	private String getTypeLabel(int type)
	{
		int labelId;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	/**
	 * Before Android M there is no runtime grant for system settings, so this reports true.
	 */
	private boolean canWriteSettings()
	{
		boolean granted = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports that there is
	 * no phone.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the pending pair, then asks the user to open the system write-settings page. The page
	 * is started for result with code 50; onActivityResult checks the grant again and, if given,
	 * continues with requestRingtonePermission. Declining or cancelling clears the pair.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType,
												final int trackIndex)
	{
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = trackIndex;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings
										.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: uri opens the settings page for this app's package.
								intent.setData(Uri.parse("package:com.mivorio.canto.de.passaros.sibite.aa"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons, and callers tell them apart by the which argument;
	 * dismissal by back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String msg,
								   final DialogInterface.OnClickListener
										   clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, then persists its enum name
	 * under REPEAT_MODE so getRepeatMode returns it later. commit writes synchronously on the
	 * calling thread.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE",
						mode.name());
				prefsEditor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Turning shuffle on reshuffles the screen's playlist. The service's playlist is reshuffled
	 * only when the screen has no playlist or the two are not in the same order. Switching to
	 * SEQUENTIAL only changes the mode fields here. The mode name is persisted under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
								String toastMessage)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if(audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if(audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if(playlist == null || !audioPlaylist.hasSameOrder(playlist))
				{
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE",
						mode.name());
				prefsEditor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in activeIconColor; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in defaultIconColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatImage != null)
		{
			Drawable drawable;
			switch(mode)
			{
				case OFF:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatImage.setImageDrawable(drawable);
					repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatImage.setImageDrawable(drawable);
					repeatImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatImage.setImageDrawable(drawable);
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatImage.setImageDrawable(drawable);
					repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to defaultIconColor; SEQUENTIAL resets
	 * the icon in activeIconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			Drawable drawable;
			switch(mode)
			{
				case SEQUENTIAL:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(drawable);
					shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(drawable);
					shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * The stored name wins. With nothing stored the default SEQUENTIAL comes back, and valueOf
	 * does not return null, so the fallback to playlist, service or SEQUENTIAL runs only when the
	 * preferences object is null. A stored name that is not a ShuffleMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String defMode = Playlist.ShuffleMode.SEQUENTIAL.name();
			String mode = prefs.getString("PLAYLIST_MODE",
					defMode);
			result = Playlist.ShuffleMode.valueOf(mode);
		}
		if(result == null)
		{
			if(playlist != null)
			{
				result = playlist.shuffleMode;
			} else if(audioService != null)
			{
				result = audioService.getShuffleMode();
			} else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * playback state and current index in the activity's own preferences. It runs in onPause and
	 * before a refresh, so refreshPlaylistAdapter can scroll back to the same row.
	 */
	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * getPreferences store used for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.canto.de.passaros.sibite.aa.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Same lookup as getShuffleMode with OFF as default; a stored ONE_TRACK gives ONE_TRACK,
	 * nothing stored gives OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String defMode = Playlist.RepeatMode.OFF.name();
			String mode = prefs.getString("REPEAT_MODE",
					defMode);
			result = Playlist.RepeatMode.valueOf(mode);
		}
		if(result == null)
		{
			if(playlist != null)
			{
				result = playlist.repeatMode;
			} else if(audioService != null)
			{
				result = audioService.getRepeatMode();
			} else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Places the current playlist in the manager's static slot, then starts a SAVE request for
	 * Audio242786_playlist.json; the slot is set first so it is in place when the service runs.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.action.SAVE",
				null, Audio242786.this, Audio242786_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
				"Audio242786_playlist.json");
		Audio242786_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	// Aligns the given playlist with the one the audio service is currently using
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service. When the service's playlist does not match the
		// screen's but is the same playlist as newPlaylist, the current index is carried over: its
		// own index if that slot still holds the service's current item, else that item's position
		// in newPlaylist by identity, then by uri. A service on an unrelated playlist is left
		// untouched; otherwise the state is copied and newPlaylist installed.
		if(audioService != null && newPlaylist != null)
		{
			Playlist sourcePlaylist = audioService.getPlaylist();
			if(sourcePlaylist != null)
			{
				if(!sourcePlaylist.matches(playlist))
				{
					if(!sourcePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int newIndex = sourcePlaylist.getCurrentIndex();
					if(newIndex == -1 || !AudioItem.isSame(sourcePlaylist.getItem(newIndex), audioService
							.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							newIndex = newPlaylist.indexOf(item);
							if(newIndex == -1)
							{
								newIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else
						{
							newIndex = -1;
						}
					}
					// An index of -1 (item not found) leaves newPlaylist's own cursor where it
					// was.
					if(newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio242786_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isParentReachable()
	{
		return sReachability.isReachable(this, "material");
	}

	/**
	 * Builds the controls, restores saved state, then gets the playlist one of three ways: from
	 * resource arrays when not expandable, through a LOAD request when expandable, or, if the
	 * manager is already loading or expanding, from its later broadcast. Services and receivers
	 * are attached later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio242786_activity_title);
		// Inflates the music controls into the stub; NO_ID leaves the inflated root with the id
		// from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if(inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Every control routes its clicks to onClick, which switches on the view id.
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton imgButton = (ImageButton)findViewById(R.id.prev);
		if(imgButton != null)
		{
			imgButton.setOnClickListener(this);
		}
		imgButton = (ImageButton)findViewById(R.id.next);
		if(imgButton != null)
		{
			imgButton.setOnClickListener(this);
		}
		imgButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imgButton != null)
		{
			imgButton.setOnClickListener(this);
		}
		imgButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(imgButton != null)
		{
			imgButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending = false;
		// Looked up only once per instance.
		if(labelId == -1)
		{
			labelId = AppLabels.getLabelId(this);
		}
		// Restores the fields onSaveInstanceState wrote; a non-null GettingTrackInfo means a fetch
		// was under way.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStream = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrack != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitleText(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		// The auto-play extra is honoured only on a fresh start, not on recreation.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
					-1);
		}
		autoPlayPending = false;
		// Manager idle, so the playlist source is decided now.
		if(!Audio242786_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio242786_track_types,
					R.array.Audio242786_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = 0;
				// A day's max age is allowed only when no track info dialog is shown or pending;
				// otherwise 0 is passed.
				if(!showingTrackInfo && !trackInfoPending)
				{
					maxAge = 86400000; // 24 hrs
				}
				startPlaylistLoad(maxAge);
			} else
			{
				// Fixed list: built directly from the four resource arrays with the stored modes
				// and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio242786/playlist_720932_688754_242786";
				Playlist.PlaylistBuilder resourceBuilder = builder
						.fromResources(this,
								R.array.Audio242786_track_files,
								R.array.Audio242786_track_titles,
								R.array.Audio242786_track_descriptions,
								R.array.Audio242786_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else
		{
			// Manager busy: its broadcast will deliver the playlist. Only a fresh start recomputes
			// the expandable flag, and the spinner shows while expansion runs.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio242786_track_types,
						R.array.Audio242786_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio242786_PlaylistManager.isExpanding(this))
			{
				showRefreshIcon();
			}
		}
		// This makes sure that the volume control will control music even when your activity is
		// not in the foreground!
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take colours from the theme until a toolbar swatch arrives.
		applyThemeColors(-1);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Share is pinned to the action bar while shareMenuVisible is set; the refresh item stays only
	 * while needRefreshAction, and a spinner requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu);
		if(shareMenuVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressStartPending)
			{
				showRefreshIcon();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens, so changes
	 * made with the indicator buttons show up here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu shuffleMenu = item.getSubMenu();
			if(shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R
						.id.shuffle_mode_on;
				MenuItem child = shuffleMenu.findItem(id);
				if(child != null)
				{
					child.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu repeatMenu = item.getSubMenu();
			if(repeatMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(mode)
				{
					case OFF:
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

				}
				MenuItem child = repeatMenu.findItem(id);
				if(child != null)
				{
					child.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reads the track position from the item id and the action from the group id set in
	 * onCreateContextMenu. Item id -1 and unknown groups go to the superclass; every handled group
	 * returns true even when its conditions fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if(position == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch(groupId)
		{
			case 1:
				// Ringtone, notification and alarm share one path: without write-settings access
				// the user goes to the settings page first, otherwise storage permission is
				// checked and the sound set.
				if(ringtoneAllowed)
				{
					if(canWriteSettings())
					{
						requestRingtonePermission(1,
								position);
					} else
					{
						requestWriteSettingsPermission(1,
								position);
					}
				}
				break;
			case 2:
				if(notificationSoundAllowed)
				{
					if(canWriteSettings())
					{
						requestRingtonePermission(2,
								position);
					} else
					{
						requestWriteSettingsPermission(2,
								position);
					}
				}
				break;
			case 3:
				if(alarmSoundAllowed)
				{
					if(canWriteSettings())
					{
						requestRingtonePermission(3,
								position);
					} else
					{
						requestWriteSettingsPermission(3,
								position);
					}
				}
				break;
			case 4:
				if(shareAllowed)
				{
					Intent sendIntent = null;
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							// buildTrackTitle already wraps its text in listening_to, so this
							// fallback applies only if that wrapped result is empty.
							String shareMsg = buildTrackTitle(audioItem);
							if(shareMsg.length() == 0)
							{
								shareMsg = getString(R.string.listening_to,
										AppLabels.getLabel(this,
												labelId));
							}
							sendIntent = new Intent(android.content.Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT,
									shareMsg);
						} else
						{
							Toast.makeText(this, R.string
									.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else
					{
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if(sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						// Preparing the progress dialog starts the fetch for pendingTrack, and
						// showTrackInfo later swaps it for the info dialog.
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					// Download-and-play is only for remote, non-live items. The play request is
					// wrapped in a PendingIntent for the cache service, and a second PendingIntent
					// carrying the playlist LOAD intent travels inside it as an extra.
					if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code. Otherwise a matching
						// PendingIntent already in the system would be reused with its old extras,
						// so this keeps each play request's track index and playlist distinct.
						int requestCode = IdGenerator.next();
						Playlist plist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
								position);
						playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE",
								0);
						if(plist != null)
						{
							playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_ID",
									plist.id);
						}
						String prefix = Audio242786_PlaylistManager.getActionPrefix();
						playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_MANAGER_PREFIX",
								prefix);
						if(title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TITLE",
									title);
						}
						Intent loadIntent = Audio242786_PlaylistManager.newLoadIntent(this,
								"Audio242786_playlist.json");
						playIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										loadIntent,
										PendingIntent.FLAG_IMMUTABLE));
						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode,
								playIntent,
								PendingIntent.FLAG_IMMUTABLE);
						if(pendingIntent != null)
						{
							// With the cache service bound it is called directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
							if(audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri,
										false,
										true,
										pendingIntent);
							} else
							{
								Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY",
										true);
								intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent);
							}
						} else
						{
							Toast.makeText(this,
									R.string
											.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			}
			case 12:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					// Plain download: the same filter as group 11, but no play request and
					// AUTOPLAY false.
					if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						} else
						{
							Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if(playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Inline and background play both start the track the same way here.
			case 14:
			case 15:
			{
				playTrackAt(position);
				break;
			}
			case 16:
			{
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds.
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							Audio242786.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							Audio242786.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
			{
				// Marking unlistened resets the stored progress to 0, and for the current track
				// also seeks the service to the start. Without a bound cache service only the
				// current track is affected.
				if(audioService != null && playlist != null)
				{
					boolean needUpdate = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if(audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}
						needUpdate = true;
					} else if(audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						needUpdate = true;
					}
					if(needUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
				// Deletion goes to the bound cache service, or as a DELETE intent when it is not
				// bound.
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteCacheFile(audioItem.uri);
						} else
						{
							Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Formats share text. A titled item becomes its title plus a bracketed list of the artist,
	 * album and year present, then the uri for a remote item; an untitled item uses its uri.
	 * Example: title Song, artist A, album B and no year give Song (A, B), wrapped in
	 * listening_to; a null item wraps an empty string.
	 */
	private String buildTrackTitle(AudioItem item)
	{
		String title = "";
		if(item != null)
		{
			title = item.title;
			if(title != null && title.length() > 0)
			{
				String artistName = item.artist;
				String albumName = item.album;
				String year = item.year;
				boolean hasArtist = (artistName != null && artistName.length() > 0);
				boolean hasAlbum = (albumName != null && albumName.length()
						> 0);
				boolean hasYear = (year != null && year.length() > 0);
				if(hasArtist || hasAlbum || hasYear)
				{
					String divider = " (";
					title += divider;
					if(hasArtist)
					{
						title += artistName;
						if(hasAlbum)
						{
							title += ", " + albumName;
						}
						if(hasYear)
						{
							title += ", " + year;
						}
					} else
					{
						if(hasAlbum)
						{
							title += albumName;
							if(hasYear)
							{
								title += ", " + year;
							}
						} else if(hasYear)
						{
							title += year;
						}
					}
					title += ")";
				}
				if(item.isRemote())
				{
					if(title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
			} else
			{
				title = item.uri;
				if(title == null || title.length() == 0)
				{
					title = "";
				}
			}
		}
		title = getString(R.string.listening_to, title);

		return title;
	}

	/**
	 * Items not consumed here fall through to the superclass. The shuffle entries set consumed to
	 * false, so the superclass also receives them, and repeat entries are consumed only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		switch(item.getItemId())
		{
			case R.id.share:
			{
				String status = "";
				// With a track loaded in the service, share its now-playing text, ignoring
				// no_track, plus the uri of a remote item; otherwise describe the playlist's
				// current item.
				if(audioService != null && audioService.hasTrack())
				{
					status = audioService.getNowPlayingText();
					if(status != null && status.length() > 0 && !status.equals(getString(R.string.no_track)))
					{
						status = getString(R.string.listening_to, status);
					} else
					{
						status = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null)
					{
						if(currentItem.isRemote())
						{
							if(status.length() > 0)
							{
								status += " ";
							}
							String url = currentItem.uri;
							status += url;
						}
					}
				} else
				{
					// Get current track
					int trackIndex = -1;
					if(playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					if(trackIndex != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						status = buildTrackTitle(currentItem);
					}
				}
				// Last fallback: listening to the app label.
				if(status.length() == 0)
				{
					status = getString(R.string.listening_to,
							AppLabels.getLabel(this,
									labelId));
				}
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(sendIntent);
				consumed = true;
				break;
			}
			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.stop:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							Audio242786.this,
							audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
			// Saves the scroll position first so the rebuilt list can return to the same row.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				consumed = true;
				break;
			}
		}
		if(!consumed)
		{
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset is taken from the dialog only while
	 * it is shown; otherwise TrackInfoScrollY is not written and the restore reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastFailedStream);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while info is
	 * fetched. Both are managed dialogs, so onPrepareDialog runs each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog retVal = null;
		switch(id)
		{
			case 2:
			{
				Context context = Audio242786.this;
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// views.
				trackInfoView = LayoutInflater.from(context).inflate(R.layout
						.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
				builder.setTitle(R.string.audio_context_menu_track_info);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				retVal = builder.create();
				break;
			}
			case 3:
			{
				Context context = Audio242786.this;
				ProgressDialog dlg = new ProgressDialog(context);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog; with no
				// task running the dialog is only dismissed.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				retVal = dlg;
				break;
			}
			default:
				retVal = super.onCreateDialog(id);
		}
		return retVal;
	}

	/**
	 * For id 2, each section is filled from its trackInfo field, hiding heading, divider and text
	 * when the field is empty. For id 3, the fetch for pendingTrack starts, with callbacks given
	 * this activity and the track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case 2:
			{
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(textView != null)
					{
						// An empty title shows track_has_no_title instead.
						String title = "";
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title = trackInfoTitle;
						} else
						{
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}
					View header = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if(header != null)
						{
							header.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if(header != null)
						{
							header.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if(header != null)
						{
							header.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if(header != null)
						{
							header.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView
									.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Posted so the stored offset is applied after layout, once the
								// ScrollView knows its content height.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if(header != null)
						{
							header.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3:
			{
				final AudioItem trackItem = pendingTrack;
				if(trackItem != null)
				{
					boolean isLive = false;
					isLive = trackItem.type.isLiveStream();
					if(isLive)
					{
						// A live stream whose last fetch came back empty (`lastFailedStream`) is not
						// fetched again. Empty info is shown straight away instead.
						boolean request = isNewStream(trackItem.uri);
						if(request)
						{
							pendingTrack = trackItem;
							LiveStreamInfoTask task = new LiveStreamInfoTask(new TrackInfoAudioCallback(this, trackItem));
							metadataTask = task;
							task.execute(new String[]{trackItem.uri});
						} else
						{
							showTrackInfo(trackItem, TrackInfo2.empty());
						}
					} else
					{
						// Non-live items: bundled assets are read from the playlist folder,
						// everything else is fetched by uri.
						pendingTrack = trackItem;
						if(trackItem.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(new TrackInfoResultCallback242786(this, trackItem));
							metadataTask = task;
							try
							{
								String filename = trackItem.uri;
								// Example: uri a.mp3 with folder F opens F/a.mp3; an empty folder
								// leaves the uri as it is.
								String prefix = playlist != null ? playlist.folder
										: "Audio242786/playlist_720932_688754_242786";
								if(prefix != null && !"".equals(prefix))
								{
									filename = prefix + "/" + filename;
								}
								AssetManager manager = getAssets();
								AssetFileDescriptor afd = manager.openFd(filename);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch(IOException e)
							{
								e.printStackTrace();
								metadataTask = null;
								pendingTrack = null;
								if(handler != null)
								{
									handler.post(new ShowTrackInfoRunnable242786(this, trackItem));
								}
							}
						} else
						{
							RemoteInfoTask task = new RemoteInfoTask(new TrackInfoResultCallback242786(this, trackItem));
							metadataTask = task;
							task.execute(new String[]{trackItem.uri});
						}
					}
				} else
				{
					if(handler != null)
					{
						// With no pending track there is nothing to load. The progress dialog is
						// removed in a posted runnable so it happens after this preparation
						// returns, with a toast that no info came.
						handler.post(new TrackInfoErrorRunnable242786(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * One connection object, so unbindService in onStop matches the bind made in onStart or
	 * playTrackAt.
	 */
	private AudioServiceConnection serviceConnection = new AudioServiceConnection();

	/**
	 * On connect it takes the service instance from the binder, refreshes the controls and starts
	 * the blink when paused on this playlist. It then reconciles playlists: an empty service list
	 * receives the screen's playlist, and a service already on the same playlist lends its
	 * instance to the screen and adapter. Pending auto-play runs last, and the indicators are
	 * redrawn from the stored modes.
	 */
	class AudioServiceConnection implements ServiceConnection
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Bound to the audio service, cast the IBinder and get the service instance
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateSeekBarState();
			if(audioService != null)
			{
				if(isPlayingCurrentPlaylist())
				{
					if(audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinkRunner != null)
						{
							blinkRunner.start();
						}
					}
				}
			}
			if(playlist != null && audioService != null)
			{
				Playlist sourcePlaylist = audioService.getPlaylist();
				if(sourcePlaylist == null || sourcePlaylist.size() == 0)
				{
					// Initialize the playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if(playlist.isSameAs(sourcePlaylist))
				{
					playlist = sourcePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = null;
					adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(sourcePlaylist);
					}
				}
				if(autoPlayTrack >= 0)
				{
					// Same rule as in refreshPlaylistAdapter: start only if stopped, or paused on
					// a different playlist.
					if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending)
				{
					// Unlike the adapter path, auto-play from track 0 here does not check the
					// service state.
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/**
		 * Only the flag is cleared; audioService keeps its reference until onDestroy.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, final Intent intent)
		{
		}
	}

	/**
	 * Reacts to service broadcasts only while the service holds this playlist, so playback of
	 * another playlist does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(isPlayingCurrentPlaylist())
			{
				if("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.STATE");
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					SeekBar bar;
					switch(state)
					{
						// Preparing: show the new title and the pause button, stop the blink and
						// reset the time to 0:00.
						case Preparing:
							if(audioService != null)
							{
								String title = audioService.getNowPlayingText();
								setTrackTitleText(title);
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							bar = seekBar;
							if(bar != null)
							{
								bar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Paused: show play and blink the elapsed time.
						case Paused:
							updatePlayPauseButtons(false);
							if(blinkRunner != null)
							{
								blinkRunner.start();
							}
							break;
						case Playing:
							updateSeekBarState();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Stopped: reset bar and label, show play; a real title is blanked, while
						// no_track is left as it is.
						case Stopped:
							bar = seekBar;
							if(bar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
								bar = seekBar;
							}
							if(bar != null)
							{
								bar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							if(statusText != null && !statusText.equals(getString(
									R.string.no_track)))
							{
								setTrackTitleText("");
							}
							break;
					}
					// The list is redrawn after every state change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else if("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						int newPosition = intent.getIntExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.SEEK_POSITION",
								0);
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
				} else if("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty text shows no_track; while stopped, a screen showing a real title gets
					// an empty title instead of the new text.
					String status = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.NOW_PLAYING_TEXT");
					if(status == null || status.length() == 0)
					{
						status = getString(R.string.no_track);
					} else
					{
						if(audioService != null)
						{
							if(audioService.getState() == AudioService.PlaybackState.Stopped)
							{
								if(statusText != null && !statusText.equals(getString(
										R.string.no_track)))
								{
									status = "";
								}
							}
						}
					}
					setTrackTitleText(status);
				} else if("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED".equals(action))
				{
				} else if("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR".equals(action))
				{
					// A service error replaces the title; a missing message leaves it.
					String error = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE");
					if(error != null)
					{
						setTrackTitleText(error);
					}
				}
			}
		}
	}

	/**
	 * Applies playlists delivered by the manager. serviceUsesPlaylist is computed before playlist
	 * is replaced, so it tells whether the service had no playlist or the old one, and only then
	 * is the new instance handed to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();
			final boolean serviceUsesPlaylist;
			if("com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() ==
						null || audioService
						.getPlaylist()
						.isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio242786_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null)
				{
					// The loaded playlist takes the stored modes, is aligned with the service,
					// shown and saved back; the controls then refresh and the blink restarts if
					// paused.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if(serviceUsesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBarState();
					if(audioService != null)
					{
						if(isPlayingCurrentPlaylist())
						{
							if(audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if(blinkRunner != null)
								{
									blinkRunner.start();
								}
							}
						}
					}
				}
			} else if("com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No usable saved playlist, so it is built by expansion instead.
				expandPlaylist();
			} else if("com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() ==
						null || audioService
						.getPlaylist()
						.isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio242786_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(serviceUsesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when no playlist arrived.
				hideRefreshIcon();
			} else if("com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String statusCode = intent.getStringExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.STATUS");
				if(statusCode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					// Only an expansion error has a visible effect, hiding the spinner; save and
					// load errors change nothing here.
					switch(status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshIcon();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();
			if(!"com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Marks a retain across a configuration change; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The list position is saved each time the screen pauses.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds the audio service with a START intent unless bound or binding, binds the cache service
	 * and registers the three local receivers, each only if not already done; onStop reverses
	 * every step. The controls are then refreshed, showing the reset state until the service
	 * connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// Bind service
			Intent intent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE",
					0);
			bindService(intent,
					serviceConnection,
					BIND_AUTO_CREATE);
		}
		if(!cacheBound)
		{
			// bindService's result becomes cacheBound, so a failed bind leaves it false and is
			// tried again on the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}
		updateSeekBarState();
	}

	/**
	 * Asks the manager to load the saved JSON file, passing maxAge as the max-age extra; the
	 * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expansion.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent startIntent = new Intent("com.mivorio.canto.de.passaros.sibite.aa.Audio242786.PlaylistManager.action.LOAD",
				null, Audio242786.this, Audio242786_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.FILENAME",
				"Audio242786_playlist.json");
		startIntent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(startIntent);
	}

	/**
	 * Puts a progress view into the refresh item; with no item yet the request stays in
	 * progressStartPending for onCreateOptionsMenu.
	 */
	private void showRefreshIcon()
	{
		progressStartPending = true;
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressStartPending = false;
		}
	}

	/**
	 * Removes the progress view and drops any deferred spinner request.
	 */
	private void hideRefreshIcon()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStartPending = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
	 * both services, unregisters the receivers and drops cached views and the spinner. Both
	 * binding flags reset so onStart binds afresh.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable)
		{
			if(!Audio242786_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind still in flight.
		if(serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		hideRefreshIcon();
	}

	/**
	 * One connection object, matched by unbindService in onStop.
	 */
	private AudioCacheServiceConnection cacheConnection = new AudioCacheServiceConnection();

	class AudioCacheServiceConnection implements ServiceConnection
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Opens audio_cache.dat through the service, then merges Audio242786_cache.dat into
			// it.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio242786_cache.dat");
		}

		/**
		 * Clearing the reference makes the menu actions fall back to startService.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheServiceConnection = null;
			audioCacheService = null;
		}

	}

	/**
	 * Cancels the fetch and the blink and drops the service reference before the superclass tears
	 * down.
	 */
	@Override
	protected void onDestroy()
	{
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if(blinkRunner != null)
		{
			blinkRunner.stop();
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Request codes 1 to 3 are the ringtone types from requestRingtonePermission. A grant sets the
	 * sound for the stored track and a denial does nothing; the pending pair is cleared whatever
	 * the outcome, and other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		boolean granted = true;
		switch(requestCode)
		{
			case 1:
				granted = (grantResults.length > 0 && grantResults[0]
						== PackageManager
						.PERMISSION_GRANTED);
				if(granted)
				{
					setAsRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				granted = (grantResults.length > 0 && grantResults[0]
						== PackageManager
						.PERMISSION_GRANTED);
				if(granted)
				{
					setAsRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				granted = (grantResults.length > 0 && grantResults[0]
						== PackageManager
						.PERMISSION_GRANTED);
				if(granted)
				{
					setAsRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data)
	{
		// 50 is the request code used by requestWriteSettingsPermission.
		if(requestCode == 50)
		{
			// We don't get a result code, so have to check for permission
			if(canWriteSettings())
			{
				// Write access now granted: continue to the storage permission step for the stored
				// pair.
				if(pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
				{
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode,
				resultCode,
				data);
	}

	/**
	 * Transport buttons send intents to the service; prev and next only move the screen's cursor
	 * when the service is on another playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if(v == null)
		{
			return;
		}
		int id = v.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// Play hands this playlist to the service and starts at its current index, or at 0
				// without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.canto.de.passaros.sibite.aa.extra.PLAYER_TYPE",
						0);
				startService(intent);
			}
		} else if(id == R.id.pause)
		{
			// Pause it
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
						null,
						Audio242786.this,
						audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.stop)
		{
			// Stop it
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						Audio242786.this,
						audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.prev)
		{
			// Service on this playlist: let it skip. Otherwise step the local cursor and redraw
			// the list.
			if(isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
						null,
						Audio242786.this,
						audioService.getClass());
				startService(intent);
			} else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next)
		{
			if(isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
						null,
						Audio242786.this,
						audioService.getClass());
				startService(intent);
			} else if(playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String shuffleModeText = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode,
						shuffleModeText);
			} else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String shuffleModeText = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode,
						shuffleModeText);
			}
		} else if(id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			String repeatModeText = "";
			switch(repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					repeatModeText = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode,
							repeatModeText);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					repeatModeText = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode,
							repeatModeText);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					repeatModeText = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode,
							repeatModeText);
					break;
			}
		}
	}

	/**
	 * True when the service holds this playlist, whatever its playback state; most control updates
	 * depend on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Reconciles the cache records of the playlist's tracks with the files on disk and with
	 * playback, off the UI thread, then redraws the list if any record changed. Everything is read
	 * through activity.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Object>
	{
		Audio242786 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Void[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Needs a playlist and the cache service; otherwise it reports no change.
			if(playlist != null && activity.audioCacheService != null)
			{
				boolean cacheAllowed = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem activeItem;
					if(isActive)
					{
						activeItem = activity.audioService.getCurrentItem();
					} else
					{
						activeItem = AudioItem.empty();
					}
					for(int i = 0, songCount = activity.playlist.size(); i < songCount; i++)
					{
						if(isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
						{
							continue;
						}
						String url = item.uri;
						CacheItem.CacheState oldState;
						// With no active playlist activeItem is AudioItem.empty(), so no track
						// counts as active.
						boolean isActiveItem = item.isSameAs(activeItem);
						if(activity.audioCacheService.hasItem(url))
						{
							boolean fileExists = false;
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A downloaded record whose file is missing, or any downloaded record
							// while caching is disabled, loses its downloaded flag.
							if(cacheItem.downloaded)
							{
								fileExists = (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName
										.length
										() > 0) && new File(activity.audioCacheService
										.getCachePath(cacheItem.fileName)).exists();
								if(!fileExists)
								{
									activity.audioCacheService.setDownloadFlag(url, false);
									changed = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED state without the flag gets the flag when the file
								// exists, otherwise it drops to NONE.
								fileExists = (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName
										.length
										() > 0) && new File(activity.audioCacheService
										.getCachePath(cacheItem.fileName)).exists();
								if(fileExists)
								{
									activity.audioCacheService.setDownloadFlag(url, true);
								} else
								{
									activity.audioCacheService.updateStatus(url,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							oldState = cacheItem.state;
							// With auto-download on, queued remote non-live items are downloaded
							// now.
							if(autoDownload && oldState == CacheItem.CacheState.QUEUED)
							{
								if(item.isRemote() && !item.type.isLiveStream())
								{
									activity.audioCacheService.download(item.uri);
								}
							} else if((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem
									.CacheState.STREAMING) && (!isActive || !isActiveItem))
							{
								// A track marked playing or streaming that is no longer the
								// service's current one becomes STOPPED.
								activity.audioCacheService.updateStatus(url,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The active track's state follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused, and unchanged otherwise.
						if(isActive && isActiveItem)
						{
							CacheItem.CacheState newState;
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
								{
									newState = CacheItem.CacheState.STREAMING;
								} else
								{
									newState = CacheItem.CacheState.PLAYING;
								}
							} else if(activity.audioService.isPaused())
							{
								newState = CacheItem.CacheState.PAUSED;
							} else
							{
								continue;
							}
							activity.audioCacheService.updateStatus(url,
									newState);
							changed = true;
						}
					}
				} else
				{
					// Without the audio service only the file checks run; playback states are left
					// alone.
					for(int i = 0, songCount = activity.playlist.size(); i < songCount; i++)
					{
						if(isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
						{
							continue;
						}
						String url = item.uri;
						if(activity.audioCacheService.hasItem(url))
						{
							boolean fileExists = false;
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if(cacheItem.downloaded)
							{
								fileExists = (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName
										.length
										() > 0) && new File(activity.audioCacheService
										.getCachePath(cacheItem.fileName)).exists();
								if(fileExists)
								{
									continue;
								}
								activity.audioCacheService.setDownloadFlag(url, false);
							} else
							{
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								fileExists = (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName
										.length
										() > 0) && new File(activity.audioCacheService
										.getCachePath(cacheItem.fileName)).exists();
								if(fileExists)
								{
									activity.audioCacheService.setDownloadFlag(url, true);
								} else
								{
									activity.audioCacheService.updateStatus(url,
											CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// Boxed for the Object result type that onPostExecute casts back.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changedResult = (Boolean)result;
			// A cancelled task skips the redraw.
			if(!isCancelled())
			{
				boolean changed = changedResult.booleanValue();
				if(changed)
				{
					if(activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * For an expandable playlist, refreshes ads and acts on the manager's last status: EXPANDED
	 * expands again and SAVED reloads with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio242786_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int toolBarSwatch, int textColor)
	{
		// -1 means no toolbar swatch. Icons are recoloured either way, from `textColor` or,
		// when that is -1, from the theme.
		if(toolBarSwatch != -1)
		{
			toolbarColor = toolBarSwatch;
			// The swatch also becomes the background of the music controls.
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

}
