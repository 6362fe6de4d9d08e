/*
 * Shows the songs of one playlist in a single-page list and drives playback through a bound
 * MainService. onStart starts and binds the service; once it connects, the playlist id is read
 * from the launching intent and refreshSongs builds the ordered song list, the id array and the
 * queue name that playSong and plsongclicked hand to the service. A timer task, posted to the UI
 * thread every 100 ms, keeps the play/pause icon, title, artist and album art in step with the
 * service. Row menus, the overflow menu and the header buttons open dialogs or other activities,
 * and onStop unbinds, so each return to the screen rebinds and reloads the list.
 */
package renvania.musicplayer;

import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import renvania.poweraudio.musicplayer.R;

public class Playlists2 extends AppCompatActivity {

	LinearLayout rootLayout;
	LinearLayout headerLayout;
	LinearLayout bottomLayout;
	ImageView backImage;

	TextView headerText;

	ArrayList<Song> allSongs;
	ArrayList<Song> playlistSongs;
	ArrayList<Integer> playlistOrder;
	SongGroup playlist;

	MainService service;
	boolean serviceBound = false;
	/**
	 * Local copy of the service's play state. The update task corrects it from service.isPlaying()
	 * whenever the two differ.
	 */
	boolean playing = false;
	/**
	 * Set from service.isPlayingFromUri() on each track change. When true, tapping the song that
	 * is already current plays it again by id instead of only resuming.
	 */
	boolean needsReload = false;
	/**
	 * -1 before the first sync, so the first tick after binding always counts as a track change.
	 */
	long currentSongId = -1;
	/**
	 * Filled from the "playlistid" intent extra when the service connects. It stays -1 if the
	 * extra is missing.
	 */
	long playlistId = -1;
	int themeIndex = 0;

	Intent intent;
	Uri currentUri;

	ImageView prevButton;
	ImageView playPauseButton;
	ImageView nextButton;

	ImageView albumArt;
	TextView songNameText;
	TextView artistNameText;
	ImageView dotsButton;
	Bitmap albumBitmap;

	LayoutInflater inflater;
	ListView listView;
	ViewPager viewPager;
	PlaylistPagerAdapter pagerAdapter;
	SongListAdapter songAdapter;

	Timer timer;
	Handler handler;
	TimerTask updateTask;

	Typeface typeface;
	SharedPreferences settingsPrefs;
	SharedPreferences themePrefs;
	SharedPreferences.Editor settingsEditor;
	Parcelable listState = null;
	boolean artLoaded = false;
	int savedIndex = 0;
	boolean keepScreenOn = false;

	Intent serviceIntent;
	/**
	 * Ids in the order shown, rebuilt by refreshSongs and sent as the service queue when a song in
	 * this playlist is played.
	 */
	long[] songIds;
	/**
	 * Label that marks the service queue as belonging to this playlist. It is compared with
	 * getQueueName() before the queue is switched or replaced.
	 */
	String playlistName;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlists2);

		try {

			// Starts at the marker the update task tests for, so its string comparison has a
			// non-null value before the first sync.
			currentUri = Uri.parse("one://one");

		} catch (Exception e) {
		}

		rootLayout = (LinearLayout)findViewById(R.id.root);
		headerLayout = (LinearLayout)findViewById(R.id.header);
		bottomLayout = (LinearLayout)findViewById(R.id.bottom);
		backImage = (ImageView)findViewById(R.id.back_img);

		inflater = LayoutInflater.from(this);
		// Inflated with no parent. It becomes the pager's only page through getPageView, and the
		// same instance is refilled on every refresh.
		listView = (ListView)(inflater.inflate(R.layout.listview , null));

		viewPager = (ViewPager)findViewById(R.id.viewpager);
		viewPager.setPageTransformer(true, new DepthPageTransformer());

		pagerAdapter = new PlaylistPagerAdapter();
		viewPager.setAdapter(pagerAdapter);

		try {

			themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
			settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
			settingsEditor = settingsPrefs.edit();
			// Read once at creation, so changing the setting later only takes effect when this
			// activity is created again.
			keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);

		} catch (Exception e){
		}

		try {

			if (keepScreenOn) {

				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			}

		} catch (Exception e){
		}

		prevButton = (ImageView)findViewById(R.id.prev);
		playPauseButton = (ImageView)findViewById(R.id.playpause);
		nextButton = (ImageView)findViewById(R.id.next);

		prevButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View view){
				
				try {
				if (serviceBound) {
					
					service.playPreviousOrRestart();
					
				}
				} catch (Exception e){
				}
				
				
			}
		});
		playPauseButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View view){
				
				try {
					if (serviceBound) {
						// The flag and icon flip at once for quick feedback. Within 100 ms the
						// update task resets them from the service if playback did not actually
						// change.
						if (playing) {
							playing = false;
							playPauseButton.setImageResource(R.drawable.playselector);
							service.pausePlayback();
							
						} else {
							
							playing = true;
							playPauseButton.setImageResource(R.drawable.pauseselector);
							service.resumePlayback();
							
						}
						
						
					}
 				} catch (Exception e){
 				}
				
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View view){
				
				try {
				if (serviceBound) {
					
					service.playNext();
					
				}
				} catch (Exception e){
				}
				
				
			}
		});


		dotsButton = (ImageView)findViewById(R.id.dots);
		dotsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){

				try {

					PopupMenu popupMenu = new PopupMenu(Playlists2.this , v);
					getMenuInflater().inflate(R.menu.popupmenu16 , popupMenu.getMenu());
					popupMenu.show();

					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

						@Override
						public boolean onMenuItemClick(MenuItem item){

							try { 

							if (item.getItemId() == R.id.sleeptimer) {
								
								toggleSleepTimer();
								
							} else if (item.getItemId() == R.id.equalizer){
								
								try {

									// A value of 2 sends the user to the system effects panel. Any
									// other value opens the in-app Equalizer activity.
									if (service.getEqToUse() == 2) {

										intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

										try {

											intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

										} catch (Exception e){
										}

										// resolveActivity returns null when no installed app
										// handles the panel intent. In that case a toast is shown
										// instead of calling startActivity, which would throw.
										if (intent.resolveActivity(getPackageManager()) != null) {

											startActivity(intent);

										} else {

											Toast.makeText(getApplicationContext() , getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();

										}

									} else {

										intent = new Intent(getApplicationContext() , Equalizer.class);

										try {

											intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

										} catch (Exception e){
										}

										startActivity(intent);

									}
								} catch (Exception e){
								}
								
								
							} else if (item.getItemId() == R.id.settings){
								
								try {

									intent = new Intent(getApplicationContext() , Settings.class);

									try {

										intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

									} catch (Exception e){
									}

									startActivity(intent);

								} catch (Exception e){
								}
								
							} else if (item.getItemId() == R.id.about){
								
								try {

									intent = new Intent(getApplicationContext() , About.class);

									try {

										intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

									} catch (Exception e){
									}

									startActivity(intent);

								} catch (Exception e){
								}
								
								
							}

							} catch (Exception e){
							}

							return false;

						}
					});
				} catch (Exception e) {

				}
			}

		});

		
		headerText = (TextView)findViewById(R.id.headertxt);
		albumArt = (ImageView)findViewById(R.id.albumart);
		songNameText = (TextView)findViewById(R.id.songname);
		artistNameText = (TextView)findViewById(R.id.artistname);

		try {

			typeface = Typeface.createFromAsset(getAssets() , "fonts/ubuntu.ttf");
			headerText.setTypeface(typeface);
			songNameText.setTypeface(typeface);
			artistNameText.setTypeface(typeface);

		} catch (Exception e){
		}

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				@Override 
				public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {

					try {
						PopupMenu popupMenu = new PopupMenu(Playlists2.this , itemView);
						getMenuInflater().inflate(R.menu.popupmenu4 , popupMenu.getMenu());
						popupMenu.show();

						// The row's tag holds its SongViewHolder. The id is captured as final, so
						// the menu acts on the row that was pressed even if the list is rebuilt
						// before an item is chosen.
						SongViewHolder viewHolder = (SongViewHolder)itemView.getTag();
						final long songId = viewHolder.songId;

						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

								@Override
								public boolean onMenuItemClick(MenuItem item){

									try {
									if (item.getItemId() == R.id.play) {

										playSong(songId);

									} else if (item.getItemId() == R.id.playnext){

										playNext(songId);

									} else if (item.getItemId() == R.id.remfromplaylist) {

										if (serviceBound) {

											service.removeFromPlaylist(songId, playlistId);
											// Reloads the list. If the service queue belongs to
											// this playlist, refreshSongs also replaces that
											// queue, so the removed song leaves it too.
											refreshSongs();

										}

									} else if (item.getItemId() == R.id.addtofav) {

										if (serviceBound) {

											service.addToFav(songId);

										}

									} else if (item.getItemId() == R.id.setring) {

										setAsRingtone(songId);

									} else if (item.getItemId() == R.id.share) {

										shareSong(songId);

									} else if (item.getItemId() == R.id.details) {

										showDetails(songId);

									} else if (item.getItemId() == R.id.delete) {

										deleteSong(songId);

									}
									} catch (Exception e){
									}

									return false;
								}
							});

					} catch (Exception e){
					}

					// Consumed, so the release that ends the long press does not also tap the row.
					return true;
				}
			});

		// The Handler is made on the UI thread, so its posted runnables run there. The TimerTask
		// runs on the Timer's own thread and only posts; it never touches views directly.
		timer = new Timer();
		handler = new Handler();
		updateTask = new TimerTask(){

			public void run(){

				handler.post(new Runnable(){
						public void run(){

							if (serviceBound){

								try {

									if (playing != service.isPlaying()){
										
										playing = service.isPlaying();
										if (playing) {
											playPauseButton.setImageResource(R.drawable.pauseselector);
										} else {
											playPauseButton.setImageResource(R.drawable.playselector);
										}
									
									}
								} catch (Exception e){
								}

								try {
									// A track change is detected by song id or by URI string.
									// Texts and art are reloaded once per change, not on every 100
									// ms tick.
									if (currentSongId != service.getCurrentSongId()
									|| !currentUri.toString().equals(service.getCurrentUri().toString())){
										
										artLoaded = false;
										currentSongId = service.getCurrentSongId();
										currentUri = service.getCurrentUri();
										needsReload = service.isPlayingFromUri();
										songNameText.setText(service.getTitleText());
										artistNameText.setText(service.getArtistText());

										// When the service URI is not the marker, the art comes
										// from that URI's scheme. Otherwise it comes from the
										// service's current album id.
										if (!currentUri.toString().equals("one://one")) {

											if (currentUri.getScheme().equals("content")) {

												Uri metaUri = Uri.parse("content://media/external/audio/albumart");
												ContentResolver contentResolver = getContentResolver();
												BitmapFactory.Options options = new BitmapFactory.Options();
												// A sample size of 2 decodes at half width and half
												// height, a quarter of the pixels, which is enough
												// for the small art view.
												options.inSampleSize = 2;
												Uri uri = ContentUris.withAppendedId(metaUri, service.getAlbumId());
												try {
													
													InputStream ins = contentResolver.openInputStream(uri);
													albumBitmap = BitmapFactory.decodeStream(ins, null , options);
													ins.close();

												} catch (Exception e){
													
													albumBitmap = null;
													
												}
												if (albumBitmap == null){

													albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));

												} else {

													albumArt.setImageBitmap(albumBitmap);

												}

											} else if (currentUri.getScheme().equals("file")) {

												// For file URIs the picture embedded in the audio
												// file is used. If there is none, getEmbeddedPicture
												// returns null and reading its length throws, which
												// leaves albumBitmap null and shows the default art.
												BitmapFactory.Options options = new BitmapFactory.Options();
												options.inSampleSize = 2;
												MediaMetadataRetriever retriever = new MediaMetadataRetriever();
												try {
													
													retriever.setDataSource(currentUri.getPath());

												} catch (Exception e){
													
												}

												byte[] imgBytes = retriever.getEmbeddedPicture();
												try { retriever.release(); } catch (Exception e) { }
												try {
													
													albumBitmap = BitmapFactory.decodeByteArray(imgBytes , 0, imgBytes.length , options);

												} catch (Exception e){

													albumBitmap = null;

												}
												if (albumBitmap == null){

													albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));

												} else {

													albumArt.setImageBitmap(albumBitmap);

												}

											} else {

												// Any other scheme has no art lookup and gets the
												// default image.
												albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));

											}

										} else {

											Uri metaUri = Uri.parse("content://media/external/audio/albumart");
											ContentResolver contentResolver = getContentResolver();
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inSampleSize = 2;
											Uri uri = ContentUris.withAppendedId(metaUri, service.getCurrentAlbumId());
											try {
												
												InputStream ins = contentResolver.openInputStream(uri);
												albumBitmap = BitmapFactory.decodeStream(ins, null , options);
												ins.close();

											} catch (Exception e){
												
												albumBitmap = null;
												
											}
											if (albumBitmap == null){

												albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));

											} else {

												albumArt.setImageBitmap(albumBitmap);

											}

										}
									}
								} catch (Exception e){
								}



							}



						}

					});

			}


		};

		// First run is immediate, then every 100 ms until onDestroy cancels the timer.
		timer.schedule(updateTask, 0 , 100);

	}

	/**
	 * Each bind, made in onStart, ends here and reloads the list. The flag is set only after
	 * refreshSongs, and refreshSongs uses the service field directly instead of checking the flag.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){


			@Override 
			public void onServiceConnected(ComponentName className, IBinder binder){

				try {

					MainService.LocalBinder serviceBinder = (MainService.LocalBinder)binder;
					service = serviceBinder.getService();

				} catch (Exception e){
				}

				try { 

					playlistId = getIntent().getLongExtra("playlistid" , -1);

				} catch (Exception e){
				}
				

				refreshSongs();
				serviceBound = true;

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only clears the flag. The next onStart binds again because the flag is false.
				serviceBound = false;
			}
		};

    /**
     * Asks for confirmation first. OK deletes through the service and rebuilds the list; nothing
     * happens if the service is not bound at that moment.
     */
    public void deleteSong(final long songId){

		try {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getResources().getString(R.string.delete_song));
			alert.setPositiveButton(getResources().getString(R.string.ok) , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						if (serviceBound) {

							service.deleteSong(songId);
							refreshSongs();

						}

						dialog.cancel();
					}
				});
			alert.setNegativeButton(getResources().getString(R.string.cancel) , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			alert.show();

		} catch (Exception e){
		}

	}

    /**
     * The adapter reports a single page, and every position maps to the one shared list view.
     */
    public View getPageView(int position){

		if (position == 0) {

			return listView;

		} else {

			return listView;

		}

	}

    /**
     * Finds the song by linear search in allSongs and returns silently when the id is not there.
     * It then fills a details layout with text, file and media facts and shows it in a dialog.
     */
    public void showDetails(long songId){

		try {

			boolean itemFound = false;
			Song song = null;

			for (int x = 0; x < allSongs.size(); x++) {

				if (allSongs.get(x).getId() == songId) {

					song = allSongs.get(x);
					itemFound = true;
					break;

				}

			}

			if (!itemFound) {

				return; 

			}

			LinearLayout layout = (LinearLayout)(LayoutInflater.from(Playlists2.this)).inflate(R.layout.detailslayout, null);

			TextView dName = (TextView)layout.findViewById(R.id.name);
			TextView dAlbum = (TextView)layout.findViewById(R.id.album);
			TextView dArtist = (TextView)layout.findViewById(R.id.artist);
			TextView dDuration = (TextView)layout.findViewById(R.id.dur);
			TextView dSampleRate = (TextView)layout.findViewById(R.id.samplerate);
			TextView dChannel = (TextView)layout.findViewById(R.id.chnls);
			TextView dBitRate = (TextView)layout.findViewById(R.id.bitrate);
			TextView dFile = (TextView)layout.findViewById(R.id.file);
			TextView dLocation = (TextView)layout.findViewById(R.id.dir);
			TextView dSize = (TextView)layout.findViewById(R.id.size);

			// getDuration is in milliseconds. For example, 185000 ms gives 185 s, which is 3
			// minutes and 5 seconds, and the zero padding below shows it as "3:05".
			long totalDuration = song.getDuration() / 1000;
			long durMinutes = totalDuration / 60;
			long durSeconds = totalDuration % 60;
			String sDuration = "";

			if (durSeconds < 10) {

				sDuration = Long.toString(durMinutes) + ":" + "0" + Long.toString(durSeconds);

			} else {

				sDuration = Long.toString(durMinutes) + ":" + Long.toString(durSeconds);

			}

			dName.setText(song.getTitle());
			dAlbum.setText(song.getAlbum());
			dArtist.setText(song.getArtist());
			dDuration.setText(sDuration);

			File songFile = new File(song.getPath());
			long songSize = songFile.length();
			// 1024*1024/10 is 104857 under integer division, so the size is truncated to tenths of
			// a MB. For example, 3,500,000 bytes / 104857 = 33, and 33 / 10f = 3.3 MB.
			float mbSize = ((int)(songSize / (1024 * 1024 / 10))) / 10f;

			String dfileSize = Float.toString(mbSize) + " MB";

			dFile.setText(songFile.getName());
			dLocation.setText(songFile.getParent());
			dSize.setText(dfileSize);

			MediaExtractor extractor = new MediaExtractor();

			try {

				extractor.setDataSource(song.getPath());

			} catch (Exception e){

			}

			// Reads only the first track. If setDataSource failed above there is no format, and
			// the dialog shows 0 for the sample rate and channels.
			MediaFormat format = null;
			try { format = extractor.getTrackFormat(0); } catch (Exception e) { }
			extractor.release();
			int tmpSampleRate = 0;
			int chnl = 0;
			int tmpBitRate = 0;

			try {

				tmpSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

			} catch (Exception e){

			}

			try {

				chnl = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

			} catch (Exception e){

			}

			try {

				// Average bitrate from file size and duration in ms. For example, 5,242,880 bytes
				// over 180,000 ms gives 41,943,040,000 / 184,320,000 = 227 kbps. A zero duration
				// makes the long division throw, so the value stays 0.
				tmpBitRate = (int)((songSize * 8000) / (song.getDuration() * 1024));

			} catch (Exception e) {

			}



			dSampleRate.setText(Integer.toString(tmpSampleRate) + " Hz");
			dBitRate.setText(Integer.toString(tmpBitRate)  + " kbps");
			dChannel.setText(Integer.toString(chnl));


			AlertDialog.Builder alert = new AlertDialog.Builder(Playlists2.this);
			alert.setTitle(getResources().getString(R.string.details));
			alert.setView(layout);
			alert.show();

		} catch (Exception e){
		}


	}

    
    public void backClicked(View view){
		// Closes this screen and returns to the previous activity in the task.
		finish();
	}

    public void bottomClicked(View view){

		try {
			
			intent = new Intent(getApplicationContext() , PlayerActivity.class);

			try {

				// REORDER_TO_FRONT brings an existing player activity forward instead of stacking
				// a new one. NO_ANIMATION skips the transition.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);

			} catch (Exception e){
			}

			startActivity(intent);
			
		} catch (Exception e){
			
		}
		
	}

    /**
     * Asks the service to reload its song, playlist and genre data, then rebuilds this list from
     * the result.
     */
    public void refreshClicked(View view){
	
		try {

			if (serviceBound){

				service.loadSongs();
				service.loadPlaylists();
				service.loadGenres();

			}

			refreshSongs();

		} catch (Exception e){
		}
	
	}

    public void multiClicked(View view){
		
		openMultiSelect();
		
	}

    public void searchClicked(View view){
		
		try {

			intent = new Intent(getApplicationContext() , SearchActivity.class);

			try {

				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);

			} catch (Exception e){
			}

			startActivity(intent);

		} catch (Exception e){
		}
		
	}

    /**
     * If the service queue is not this playlist, the current ids and label are installed first.
     * Then the song either resumes, when it is already current and no reload is needed, or is
     * played by id.
     */
    public void playSong(long id){
		
		try {

			if (serviceBound){
				if (!service.getQueueName().equals(playlistName)){

					service.setQueue(songIds);
					service.setQueueName(playlistName);

				}
				if (service.getCurrentSongId() == id && !needsReload){

					// When the song is current and already playing, nothing is done, so a second
					// tap does not restart it.
					if (!service.isPlaying()) {
					
					service.resumePlayback();
					
					}

				} else {

					service.playSong(id);

				}

			}

		} catch (Exception e){
		}
	
	}

    public void setAsRingtone(long songId){

		try {

			// Points the default ringtone at the song's MediaStore content URI, built from its id.
			RingtoneManager.setActualDefaultRingtoneUri(this , RingtoneManager.TYPE_RINGTONE , ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI , songId));
			Toast.makeText(getApplicationContext() , getResources().getString(R.string.ringtone_set) , Toast.LENGTH_SHORT).show();

		} catch (Exception e){

			try {
				
				// On API 23 and up, a failure is taken to need the write-settings permission. The
				// user sees a toast and the system screen for granting it to this package.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

					if (!android.provider.Settings.System.canWrite(this)){

						Toast.makeText(getApplicationContext() , getResources().getString(R.string.write_settings_permission_required) , Toast.LENGTH_LONG).show();

						Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:renvania.poweraudio.musicplayer"));
						startActivity(settingsIntent);

					}

				}

			} catch (Exception e2){
			}

		}

	}

    public void shareSong(long songId){

		try {

			// Shares by MediaStore content URI built from the id, not by file path. The chooser
			// lets the user pick the receiving app.
			Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI , songId);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("audio/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, songUri);
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));

		} catch (Exception e){
		}

	}

    /**
     * Hands the id to the service as the pending song. The toast is shown whether or not the
     * service is bound.
     */
    public void playNext(long songId){

		try {

			if (serviceBound) {

				service.setPendingSong(songId);

			}

			Toast.makeText(getApplicationContext() , getResources().getString(R.string.will_be_played_next) , Toast.LENGTH_SHORT).show();

		} catch (Exception e){
		}

	}

    public void openMenu(View view){
	
		try {


			PopupMenu popupMenu = new PopupMenu(Playlists2.this , view);
			getMenuInflater().inflate(R.menu.popupmenu4 , popupMenu.getMenu());
			popupMenu.show();

			// The menu button sits inside the row, so the SongViewHolder tag is read from the
			// button's parent view.
			final View finalView = (View)view.getParent();
			View view1 = finalView;
			SongViewHolder viewHolder = (SongViewHolder)view1.getTag();
			final long songId = viewHolder.songId;

			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

					@Override
					public boolean onMenuItemClick(MenuItem item){

						try {
							if (item.getItemId() == R.id.play) {

								playSong(songId);

							} else if (item.getItemId() == R.id.playnext){

								playNext(songId);

							} else if (item.getItemId() == R.id.remfromplaylist) {

								if (serviceBound) {

									service.removeFromPlaylist(songId, playlistId);
									refreshSongs();

								}

							} else if (item.getItemId() == R.id.addtofav) {

								if (serviceBound) {

									service.addToFav(songId);

								}

							} else if (item.getItemId() == R.id.setring) {

								setAsRingtone(songId);

							} else if (item.getItemId() == R.id.share) {

								shareSong(songId);

							} else if (item.getItemId() == R.id.details) {

								showDetails(songId);

							} else if (item.getItemId() == R.id.delete) {

								deleteSong(songId);

							}
						} catch (Exception e){
						}

						return false;
					}
				});

		} catch (Exception e){
		}

	}

    /**
     * Same play-or-resume logic as playSong, with the id taken from the tapped row's
     * SongViewHolder tag.
     */
    public void plsongclicked(View view){
		
		try {

			if (serviceBound){
				if (!service.getQueueName().equals(playlistName)){

					service.setQueue(songIds);
					service.setQueueName(playlistName);

				}
				if (service.getCurrentSongId() == ((SongViewHolder)view.getTag()).songId && !needsReload){

					if (!service.isPlaying()) {
					
					service.resumePlayback();
					
					}

				} else {

					service.playSong(((SongViewHolder)view.getTag()).songId);

				}

			}

		} catch (Exception e){
		}
		
	}

    public void openMultiSelect(){

		try {

			// The first visible row and its top offset are passed along, so MultiSelect can open
			// scrolled to the same place as this list.
			int index = listView.getFirstVisiblePosition();
			int top = listView.getChildAt(0).getTop();

			intent = new Intent(getApplicationContext() , MultiSelect.class);

			try {

				intent.putExtra("tmp1" , index);
				intent.putExtra("tmp2" , top);
				intent.putExtra("intentextra" , "playlist");
				intent.putExtra("playlistid" , playlistId);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
			} catch (Exception e){
			}

			startActivity(intent);

		} catch (Exception e){
		}
		
	}

    @Override
	public void onBackPressed(){
		super.onBackPressed();
	}

    /**
     * Rebuilds everything derived from the service: the sorted library, this playlist's songs in
     * the chosen order, the queue ids and label, the adapter and the header count. Each step sits
     * in its own try, so one failing step does not stop the later ones.
     */
    public void refreshSongs(){

		try {

			// Saved before the adapter is replaced and restored at the end, so the list keeps its
			// scroll position after a refresh.
			listState = listView.onSaveInstanceState();

		} catch (Exception e){
		}

		try {

			allSongs = service.getSongs();
			Collections.sort(allSongs , new Comparator<Song>() {
					public int compare(Song a, Song b){
						return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
					}
				});

		} catch (Exception e){
		}

		try { 

			// Song ids and stored positions are read as parallel lists. Index i of one pairs with
			// index i of the other.
			playlist = service.findPlaylistById(playlistId);
			playlistOrder = new ArrayList<Integer>();
			playlistSongs = new ArrayList<Song>();

			// Keeps the playlist's id order. Ids with no match in allSongs are left out, and so are
			// their positions.
			for (int i = 0; i < playlist.getSongIds().size(); i++) {

				for (int x = 0; x < allSongs.size(); x++) {

					if (playlist.getSongIds().get(i) == allSongs.get(x).getId()) {

						playlistSongs.add(allSongs.get(x));
						playlistOrder.add(playlist.getPositions().get(i));
						break;

					}

				}

			}

			String orderTmp = "";

			try {

				orderTmp = service.getSortPlaylistSongs();

			} catch (Exception e){
			}

			// The service setting picks name, date, album or artist order. Any other value,
			// including an empty string when the read fails, falls through to the stored
			// positions.
			if (orderTmp.equals("name")) {

				Collections.sort(playlistSongs , new Comparator<Song>() {
						public int compare(Song a, Song b){
							return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
						}
					});

			} else if (orderTmp.equals("date")) {

				Collections.sort(playlistSongs , new Comparator<Song>() {
						public int compare(Song a, Song b){
							// Larger dateAdded values sort first, so the newest songs are at the
							// top.
							return (int)(b.getDateAdded() - a.getDateAdded());
						}
					});

			} else if (orderTmp.equals("album")) {

				Collections.sort(playlistSongs , new Comparator<Song>() {
						public int compare(Song a, Song b){
							return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
						}
					});

			} else if (orderTmp.equals("artist")) {

				Collections.sort(playlistSongs , new Comparator<Song>() {
						public int compare(Song a, Song b){
							return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
						}
					});

			} else {

				// Default: bubble-sort the songs by their stored playlist positions
				int[] pOrderTmp = new int[playlistOrder.size()];

				for (int i = 0; i < playlistOrder.size(); i++) {

					pOrderTmp[i] = playlistOrder.get(i);

				}

				// Each pass swaps neighbours, moving positions and songs together. Example:
				// positions [3,1,2] with songs [A,B,C] become [1,2,3] with [B,C,A] after the first
				// pass.
				for (int i = 0; i < playlistSongs.size(); i++) {

					for (int x = 0; x < playlistSongs.size() - 1; x++) {

						if (pOrderTmp[x] > pOrderTmp[x+1]) {

							int orderTmp2 = pOrderTmp[x];
							pOrderTmp[x] = pOrderTmp[x+1];
							pOrderTmp[x+1] = orderTmp2;

							Song tmp = playlistSongs.get(x);
							playlistSongs.set(x , playlistSongs.get(x+1));
							playlistSongs.set(x+1 , tmp);

						}

					}

				}

			}

		} catch (Exception e){
		}

		try {

			// Taken from the final sorted list, so the queue plays in the order the user sees.
			songIds = new long[playlistSongs.size()];
			for (int i = 0; i < playlistSongs.size(); i++) {

				songIds[i] = playlistSongs.get(i).getId();

			}
			// The title plus the localized word for playlist in parentheses. This label is how a
			// service queue is recognised as coming from this playlist.
			playlistName = playlist.getTitle() + " ( " + getString(R.string.playlist) + " )";
			// The service queue is replaced only when it already belongs to this playlist. Another
			// playlist's queue is left alone until a song here is played.
			if (service.getQueueName().equals(playlistName)) {

				service.replaceQueue(songIds);
				
			}

		} catch (Exception e){
		}

		try {

			songAdapter = new SongListAdapter(Playlists2.this , playlistSongs);
			listView.setAdapter(songAdapter);

		} catch (Exception e){
		}

		try {

			String songCount = Integer.toString(playlistSongs.size());
			// Exactly one song takes the singular string. Zero and two or more take the plural.
			if (playlistSongs.size() == 1){

				songCount = songCount + " " + getResources().getString(R.string.song);

			} else {

				songCount = songCount + " " + getResources().getString(R.string.songs);

			}

			headerText.setText(playlist.getTitle() + " : " + songCount);

		} catch (Exception e){
		}

		try {

			listView.onRestoreInstanceState(listState);

		} catch (Exception e){
		}

	}

    /**
     * A nonzero value from getSleepTimer means a timer is running. Its remaining time is shown in
     * whole minutes, and Yes cancels it and opens the entry dialog again.
     */
    public void toggleSleepTimer(){

		try {

			if (serviceBound) {

				if (service.getTimerDelay() != 0) {

					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(getResources().getString(R.string.timer_already_set));
					alert.setMessage(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getTimerDelay() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
					alert.setPositiveButton(getResources().getString(R.string.yes) , new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								service.cancelSleepTimer();
								showSleepTimerDialog();

								dialog.cancel();
							}
						});
					alert.setNegativeButton(getResources().getString(R.string.no) , new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
					alert.show();

				} else {

					showSleepTimerDialog();

				}

			}
		} catch (Exception e){
		}
	}

    /**
     * Takes whole minutes in a numeric field. Only values from 1 to 600 start the timer.
     */
    public void showSleepTimerDialog(){

		try {

			final EditText input = new EditText(this);
			input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			try {

				input.setInputType(InputType.TYPE_CLASS_NUMBER);

			} catch (Exception e){
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getResources().getString(R.string.sleep_timer_2));
			alert.setView(input);
			alert.setPositiveButton(getResources().getString(R.string.ok) , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						long sleepTime = 0;

						try {

							// Text that is not a number makes parseLong throw. sleepTime then
							// stays 0, no toast is shown and no timer starts.
							sleepTime = Long.parseLong(input.getText().toString());

							if (sleepTime < 1 || sleepTime > 600) {

								Toast.makeText(getApplicationContext() , getResources().getString(R.string.enter_between_1_600_minutes) , Toast.LENGTH_SHORT).show();

							}

						} catch (Exception e){
						}

						if (sleepTime > 0 && sleepTime <= 600 && serviceBound) {

							// Minutes are converted to milliseconds. For example, 30 gives 30 * 60
							// * 1000 = 1,800,000.
							service.startSleepTimer(sleepTime * 60 * 1000);

							Toast.makeText(getApplicationContext() , getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(sleepTime) + " " + getResources().getString(R.string.minutes) , Toast.LENGTH_SHORT).show();

						}

						dialog.cancel();
					}
				});
			alert.setNegativeButton(getResources().getString(R.string.cancel) , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			alert.show();

		} catch (Exception e){
		}


	}

    /**
     * The two arrays hold three entries each, matching the 0 to 2 range that applyTheme checks
     * before indexing.
     */
    int[] backgroundImages = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};
	int[] headerImages = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3};
	/**
	 * Reads the "theme" index. 0 to 2 selects matching background and bar images, and -1 uses a
	 * custom wallpaper file. Any other value falls back to the first set.
	 */
	public void applyTheme(){

		try {

			themeIndex = themePrefs.getInt("theme", 0);

			if (themeIndex >= 0 && themeIndex < 3) {

				backImage.setImageResource(backgroundImages[themeIndex]);
				headerLayout.setBackgroundResource(headerImages[themeIndex]);
				bottomLayout.setBackgroundResource(headerImages[themeIndex]);

			} else if (themeIndex == -1) {

				// The custom wallpaper is read from a fixed path on external storage. If the file
				// is missing, nothing changes and the current images stay.
				File cusWall = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");

				if (cusWall.exists()) {

					Bitmap bitmap = BitmapFactory.decodeFile(cusWall.getAbsolutePath()); 

					backImage.setImageDrawable(new BitmapDrawable(bitmap));
					headerLayout.setBackgroundResource(headerImages[0]);
					bottomLayout.setBackgroundResource(headerImages[0]);

				}

			} else {

				backImage.setImageResource(backgroundImages[0]);
				headerLayout.setBackgroundResource(headerImages[0]);
				bottomLayout.setBackgroundResource(headerImages[0]);

			}
		} catch (Exception e) {
		}

	}

    @Override
	public void onStart(){

		super.onStart();

		try {

			// Starting the service as well as binding lets it outlive this activity. On API 26 and
			// up it has to be started as a foreground service.
			serviceIntent = new Intent(this , MainService.class);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

				startForegroundService(serviceIntent);

			} else {

				startService(serviceIntent);

			}

			if (!serviceBound) {

				bindService(serviceIntent, serviceConnection , Context.BIND_AUTO_CREATE);

			}

		} catch (Exception e){
		}

	}

    @Override
	public void onDestroy(){
		
		try {
			// Stops the 100 ms update task so it no longer posts work to this activity.
			timer.cancel();
		} catch (Exception e){
		}
		
		super.onDestroy();
		
	}

    @Override
	public void onPause(){
		super.onPause();
		
		try {

			// Passing 0 for both animations removes the exit transition when another activity
			// covers this one.
			overridePendingTransition(0,0);

		} catch (Exception e){
		}
	}

    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override 
	public void onResume(){

		// Runs on every resume, so a theme chosen in Settings shows as soon as the user comes
		// back.
		applyTheme();

		super.onResume();
	}

    @Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

    @Override
	public void onStop(){

		try {

			if (serviceBound) {

				// Unbinding here, paired with binding in onStart, means every return to the screen
				// reconnects and refreshes the list.
				unbindService(serviceConnection);
				serviceBound = false;

			}

		} catch (Exception e){
		}

		super.onStop();
	}

    /**
     * Single-page adapter whose page is the activity's list view.
     */
    public class PlaylistPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			return 1;

		}

		@Override
		public Object instantiateItem(ViewGroup container , int position) {

			// The view comes from the activity, so the same list view instance is added each time
			// the pager asks for the page.
			View view = getPageView(position);
			((ViewPager)container).addView(view , 0);
			return view;

		}

		@Override
		public void destroyItem(ViewGroup container , int position , Object item) {

			((ViewPager)container).removeView((View)item);

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == (View)object;

		}

		public View getPageView(int position) {

			return Playlists2.this.getPageView(position);

		}


	}

}
