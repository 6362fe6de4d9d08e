/*
 * Shows a grid of albums for either one artist or one genre, with a playback bar and a menu for
 * the sleep timer, equalizer, settings and about screens. onStart starts MainService and binds to
 * it. When the connection arrives, it reads the intent extras that choose the artist or genre mode
 * and calls loadAlbums. loadAlbums builds albums from the service's songs, filters them, and fills
 * the grid and header. A Timer posts to the UI thread every 100 ms to mirror the service's play
 * state, current song text and album art. onStop unbinds, and onDestroy stops the timer.
 */
package renvania.musicplayer;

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
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class Albums extends AppCompatActivity {
	
	LinearLayout root,header,bottom;
	ImageView backImg,prevButton,playPauseButton,nextButton,albumArt,dotsButton;
	TextView headerText,songName,artistName,allSongsText;
	Typeface typeface;
	GridView grid;
	
	/**
	 * Set in onServiceConnected. It is still used after unbinding wherever code calls it without
	 * checking serviceBound, such as loadAlbums from refreshClicked.
	 */
	MainService service;
	Intent serviceIntent,intent;
	
	/**
	 * The Timer runs its task on a background thread, so every view change is posted through this
	 * handler to the UI thread.
	 */
	Handler uiHandler;
	TimerTask refreshTask;
	Timer timer;
	AlbumAdapter adapter;
	
	SharedPreferences themePrefs,settingsPrefs;
	SharedPreferences.Editor settingsEditor;
	
	Uri currentUri;
	Bitmap albumBitmap;
	
	ArrayList<Song> songs;
	ArrayList<Playlist> genres;
	ArrayList<Album> albums,artistAlbums,filteredAlbums;
	Playlist currentGenre;
	/**
	 * True only between onServiceConnected and onStop or a disconnect. Every playback button and
	 * the poll check it before touching the service.
	 */
	boolean serviceBound=false;
	boolean isPlaying=false;
	boolean isRepeat=false;
	/**
	 * Compared with the service's current song id on each poll; a change in the id or the URI
	 * reloads the title, artist and art.
	 */
	long currentSongId=-1;
	/**
	 * Empty unless an artist intent set it; allSongsClicked does nothing while it is empty.
	 */
	String artistFilter="";
	int themeIndex=0;
	/**
	 * -1 selects artist mode in loadAlbums; any other value is matched against the service's genre
	 * ids.
	 */
	long genreId=-1;
	/**
	 * Holds the grid scroll position across a reload, so a refresh does not jump back to the top.
	 */
	Parcelable listState=null;
	boolean albumArtLoaded=false;
	int loadCount=0;
	boolean keepScreenOn = false;
	String intentExtra = "";
	
	/**
	 * Linear search of the current genre's song ids. If currentGenre is still null, the caught
	 * exception makes the answer false, so no album passes the genre filter.
	 */
	public boolean isInGenre(long songId){
		try{
			ArrayList<Long> ids = currentGenre.getSongIds();
			for(int a=0;a<ids.size();a++){
				if(songId==ids.get(a)){
					return true;
				}
			}
			return false;
		}
		catch(Exception e){}
		return false;
	}
	
	/**
	 * Matches on album name only, ignoring artist. An album named X by one artist blocks a later
	 * album named X by another artist from the genre list.
	 */
	public boolean hasAlbumNamed(String name){
		try{
			for(int a=0;a<filteredAlbums.size();a++){
				if(filteredAlbums.get(a).getName().equals(name)){
					return true;
				}
			}
		}
		catch(Exception e){}
		return false;
	}
	
	/**
	 * The clicked view's tag must be an ImageViewHolder set by the adapter; its id goes to
	 * AlbumSongs under the key albumid.
	 */
	public void albumclicked(View view){
		try{
			long id=((ImageViewHolder)view.getTag()).id;
			intent = new Intent(getApplicationContext(),AlbumSongs.class);
			try{intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}
			catch(Exception ex){}
			intent.putExtra("albumid",id);
			startActivity(intent);
		}
		catch(Exception e){}
	}
	
	/**
	 * Offered only in artist mode, where onServiceConnected makes the all-songs text visible;
	 * opens every song by this artist.
	 */
	public void allSongsClicked(View view){
		try{
			if(!artistFilter.equals("")){
				intent = new Intent(getApplicationContext(),ArtistSongs.class);
				try{intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}
				catch(Exception ex){}
				intent.putExtra("artist",artistFilter);
				startActivity(intent);
			}
		}
		catch(Exception e){}
	}
	
	public void backClicked(View view){
		finish();
	}
	
	/**
	 * REORDER_TO_FRONT brings an existing player screen forward instead of stacking a new one.
	 */
	public void bottomClicked(View view){
		try{
			intent = new Intent(getApplicationContext(),PlayerActivity.class);
			try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);}
			catch(Exception ex){}
			startActivity(intent);
		}
		catch(Exception e){}
	}
	
	/**
	 * Rebuilds the whole album list from the service each time, so it must run after the service
	 * is bound. The steps run in a fixed order: save the scroll position, sort songs, group, sort
	 * albums, filter, set the adapter, set the header, then restore the scroll position. A failing
	 * step is caught and the later steps still run with whatever lists exist.
	 */
	public void loadAlbums(){
		try{
			listState = grid.onSaveInstanceState();
		}
		catch(Exception e){}
		try{
			// Songs are sorted by upper-cased title first, so each album's songs stay in title
			// order and getSong(0) is the alphabetically first title.
			songs = service.getSongs();
			Collections.sort(songs, new Comparator<Song>(){
				public int compare(Song a, Song b){
					return (a.getTitle().toUpperCase()).
						compareTo(b.getTitle().toUpperCase());
				}
			});
		}
		catch(Exception e){}
		try{
			// Group the songs into albums by album name and artist
			albums = new ArrayList<Album>();
			for(int a=0;a<songs.size();a++){
				boolean update=false;
				for(int b=0;b<albums.size();b++){
					if(songs.get(a).getAlbum().equals(albums.get(b).
						getName()) && songs.get(a).getArtist().equals(
						albums.get(b).getArtist())){
						albums.get(b).addSong(songs.get(a));
						update=true;
						break;
					}
				}
				// No album has this name and artist yet, so a new one takes the album id of its
				// first song. Example: Intro (X, P), Outro (X, P) and Song (X, Q) give X/P with
				// two songs and X/Q with one.
				if(!update){
					Album album=new Album(songs.get(a).getAlbumId(),
						songs.get(a).getAlbum(),songs.get(a).
						getArtist());
					albums.add(album);
					albums.get(albums.size()-1).addSong(songs.get(a));
				}
			}
			// Name order is the default; the date sort below replaces it when the service's album
			// sort setting is date.
			Collections.sort(albums, new Comparator<Album>(){
				public int compare(Album a, Album b){
					return a.getName().toUpperCase().compareTo(b.getName().
						toUpperCase());
				}
			});
			String albumSort="";
			try{albumSort=service.getSortAlbums();}catch(Exception ex){}
			// Newest first by the date added of each album's first song, because the comparator
			// subtracts a from b. Example: dates 100 and 200 give 200 first.
			if(albumSort.equals("date")){
				Collections.sort(albums, new Comparator<Album>(){
					public int compare(Album a, Album b){
						return (int)(b.getSong(0).getDateAdded()-a.getSong(0).getDateAdded());
					}
				});
			}
		}
		catch(Exception e){}
		// Genre mode: finds the genre object by id, then keeps every album with at least one song
		// in it. The inner loop may match several songs, and hasAlbumNamed keeps each name once.
		if(genreId!=-1){
			genres = service.getGenres();
            for(int a=0;a<genres.size();a++){
                if(genreId==genres.get(a).getId()){
                    currentGenre=genres.get(a);
                    break;
                }
            }
			filteredAlbums=new ArrayList<Album>();
			for(int a=0;a<albums.size();a++){
				for(int b=0;b<albums.get(a).getSongCount();b++){
					if(isInGenre(albums.get(a).getSong(b).getId())){
						if(!hasAlbumNamed(albums.get(a).getName())){
							filteredAlbums.add(albums.get(a));
						}
					}	
				}
			}
		}
		else{
			// Artist mode keeps albums whose artist string equals the filter exactly, so case or
			// spelling differences exclude an album.
			try{
				artistAlbums=new ArrayList<Album>();
				for(int a=0;a<albums.size();a++){
					if(albums.get(a).getArtist().equals(artistFilter)){
						artistAlbums.add(albums.get(a));
					}
				}
			}
			catch(Exception e){}
		}
		// The grid gets whichever list matches the mode; the other list may be null or left over
		// from an earlier load.
		try{
			if(genreId==-1){adapter = new AlbumAdapter(this,artistAlbums);}
			else{adapter = new AlbumAdapter(this,filteredAlbums);}
			grid.setAdapter(adapter);
		}
		catch(Exception e){}
		try{
			if(genreId==-1){
				// Singular string for exactly one album, plural otherwise, including zero.
				// Example: 3 albums by P gives "P : 3 " followed by the plural word.
				String title1=Integer.toString(artistAlbums.size());
				String title2="";
				if(artistAlbums.size()==1){title2=title1+" "+getResources().
					getString(R.string.album);}
				else{title2=title1+" "+getResources().
					getString(R.string.albums);}
				headerText.setText(artistFilter+" : "+title2);
			}
			else{
				String title1=Integer.toString(filteredAlbums.size());
				String title2="";
				if(filteredAlbums.size()==1){title2=title1+" "+getResources().
					getString(R.string.album);}
				else{title2=title1+" "+getResources().
					getString(R.string.albums);}
				headerText.setText(currentGenre.getName()+" : "+title2);
			}
		}
		catch(Exception e){}
		// Restores the position saved at the start, after the new adapter is set, so the grid
		// keeps its scroll across refreshes.
		try{
			grid.onRestoreInstanceState(listState);
		}
		catch(Exception e){}
	}
	
	/**
	 * A nonzero delay means a timer is already running. The dialog shows the remaining time in
	 * whole minutes, e.g. 1,800,000 ms / 60000 = 30. Does nothing while unbound.
	 */
	public void showSleepTimer(){
		try{
			if(serviceBound){
				if(service.getTimerDelay()!=0){
					AlertDialog.Builder builder=new AlertDialog.Builder(this);
					builder.setTitle(getResources().
							getString(R.string.timer_already_set));
					builder.setMessage(getResources().
							getString(R.string.timer_is_running_for)+" "+Long.
							toString(service.getTimerDelay()/60000)+" "+
							getResources().getString(R.string.minutes)+", "+
							getResources().
							getString(R.string.do_you_want_to_cancel_timer));
					builder.setPositiveButton(getResources().
							getString(R.string.yes),new DialogInterface.
							OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, 
									int which){
							// Choosing yes cancels the running timer, then opens the prompt for
							// a new delay.
							service.cancelSleepTimer();
							promptSleepTimer();
							dialog.cancel();
						}
					});
					builder.setNegativeButton(getResources().
							getString(R.string.no),new DialogInterface.
							OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, 
									int which){
							dialog.cancel();
						}
					});
					builder.show();
				}
				else{
					promptSleepTimer();
				}
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Asks for a number of minutes in a numeric field and starts the service's sleep timer when
	 * the value is valid.
	 */
	public void promptSleepTimer(){
		try{
			final EditText input=new EditText(this);
			LinearLayout.LayoutParams 
					lp=new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			input.setLayoutParams(lp);
			try{input.setInputType(InputType.TYPE_CLASS_NUMBER);}
			catch(Exception ex){}
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.sleep_timer_2));
			builder.setView(input);
			builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which){
					// Stays 0 when the text is empty or not a number. A value of 0 then fails the
					// check below without a toast, and the dialog just closes.
					long minutes=0;
					try{
						minutes=Long.parseLong(input.getText().toString());
						if(minutes<1 || minutes>600){
							Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.enter_between_1_600_minutes),
								Toast.LENGTH_SHORT).show();
						}
					}
					catch(Exception e){}
					if(minutes>0 && minutes<=600){
						if(serviceBound){
							// Minutes to milliseconds, e.g. 30 * 60 * 1000 = 1,800,000. The
							// 600-minute cap keeps this at most 36,000,000.
							service.startSleepTimer(minutes*60*1000);
							Toast.makeText(getApplicationContext(),
								getResources().
								getString(R.string.music_will_stop_after)+" "+
								Long.toString(minutes)+" "+getResources().
								getString(R.string.minutes),
								Toast.LENGTH_SHORT).show();
						}
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which){
					dialog.cancel();
				}
			});
			builder.show();
		}
		catch(Exception e){}
	}
	
	/**
	 * Reads the theme index saved in themesettings. Indexes 0 to 2 pick matching entries from
	 * backgrounds and headers, and -1 loads a wallpaper file from external storage. Any other
	 * value falls back to theme 0.
	 */
	public void applyTheme(){
		try{
			themeIndex=themePrefs.getInt("theme",0);
			if(themeIndex>=0 && themeIndex<3){
				backImg.setImageResource(backgrounds[themeIndex]);
				header.setBackgroundResource(headers[themeIndex]);
				bottom.setBackgroundResource(headers[themeIndex]);
			}
			else if(themeIndex==-1){
				// Custom wallpaper chosen by the user
				File imgFile=new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");
				// If the wallpaper file is missing, nothing is changed and the views keep their
				// layout defaults or the earlier theme.
				if(imgFile.exists()){
					Bitmap bitmap=BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					Drawable drawable=new BitmapDrawable(bitmap);
					backImg.setImageDrawable(drawable);
					header.setBackgroundResource(headers[0]);
					bottom.setBackgroundResource(headers[0]);
				}
			}
			else{
				// Any unknown index is treated as theme 0.
				backImg.setImageResource(backgrounds[0]);
				header.setBackgroundResource(headers[0]);
				bottom.setBackgroundResource(headers[0]);
			}
		}
		catch(Exception e){}
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_albums);
		// Seeds currentUri so the poll can call toString on it before any song is seen.
		try{currentUri=Uri.parse("one://one");}
		catch(Exception e){}
		root=(LinearLayout)findViewById(R.id.root);
		backImg=(ImageView)findViewById(R.id.back_img);
		header=(LinearLayout)findViewById(R.id.header);
		bottom=(LinearLayout)findViewById(R.id.bottom);
		grid=(GridView)findViewById(R.id.grid);
		// mysettings holds the keep-screen-on choice, read once per creation, so a change applies
		// when the activity is next created.
		try{
			themePrefs=getApplicationContext().getSharedPreferences("themesettings",Context.MODE_PRIVATE);
			settingsPrefs=getApplicationContext().getSharedPreferences("mysettings",Context.MODE_PRIVATE);
			settingsEditor=settingsPrefs.edit();
			keepScreenOn=settingsPrefs.getBoolean("keepscreenon",false);
		}
		catch(Exception e){}
		try{if(keepScreenOn){getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}}
		catch(Exception e){}
		prevButton=(ImageView)findViewById(R.id.prev);
		playPauseButton=(ImageView)findViewById(R.id.playpause);
		nextButton=(ImageView)findViewById(R.id.next);
		prevButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				try{
					if(serviceBound){
						service.playPreviousOrRestart();
					}
				}
				catch(Exception ex){}
			}
		});
		// Flips the icon and local flag before calling the service; the poll corrects the icon if
		// the service ends up in another state.
		playPauseButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				try{
					if(serviceBound){
						if(isPlaying){
							isPlaying=false;
							playPauseButton.setImageResource(R.drawable.playselector);
							service.pausePlayback();
						}
						else{
							isPlaying=true;
							playPauseButton.setImageResource(R.drawable.pauseselector);
							service.resumePlayback();
						}
					}
				}
				catch(Exception ex){}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				try{
					if(serviceBound){
						service.playNext();
					}
				}
				catch(Exception ex){}
			}
		});
		dotsButton=(ImageView)findViewById(R.id.dots);
		dotsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v){
				try{
					// The menu is built on each tap; listener actions are chosen by item id.
					PopupMenu menu=new PopupMenu(Albums.this,v);
					getMenuInflater().inflate(R.menu.popupmenu16,menu.getMenu());
					menu.show();
					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
						public boolean onMenuItemClick(MenuItem item){
							try{
								if(item.getItemId()==R.id.sleeptimer){
									showSleepTimer();
								}
								else if(item.getItemId()==R.id.equalizer){
									try{
										// 2 selects the system equalizer
										if(service.getEqToUse()==2){
											intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
											try{intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}
											catch(Exception ex){}
											// Only starts the system panel if some installed app
											// handles the action; otherwise a toast is shown
											// instead.
											if (intent.resolveActivity(getPackageManager()) != null) {
												startActivity(intent);
											}
											else{
												Toast.makeText(getApplicationContext(),
													getResources().getString(R.string.system_equalizer_not_found),
													Toast.LENGTH_SHORT).show();
											}
										}
										else{
											intent = new Intent(getApplicationContext(),Equalizer.class);
											try{intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}
											catch(Exception ex){}
											startActivity(intent);
										}
									}
									catch(Exception e){}
								}
								else if(item.getItemId()==R.id.settings){
									try{
										intent = new Intent(getApplicationContext(),Settings.class);
										try{intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}
										catch(Exception ex){}
										startActivity(intent);
									}
									catch(Exception e){}
								}
								else if(item.getItemId()==R.id.about){
									try{
										intent = new Intent(getApplicationContext(),About.class);
										try{intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);}
										catch(Exception ex){}
										startActivity(intent);
									}
									catch(Exception e){}
								}
							}
							catch(Exception ex){}
							// Returning false reports the click as not consumed; the chosen action
							// has already run.
							return false;
						}
					});
				}
				catch(Exception e){}
			}
		});
		headerText=(TextView)findViewById(R.id.headertxt);
		albumArt=(ImageView)findViewById(R.id.albumart);
		songName=(TextView)findViewById(R.id.songname);
		artistName=(TextView)findViewById(R.id.artistname);
		allSongsText=(TextView)findViewById(R.id.all_songs);
		try{
			typeface=Typeface.createFromAsset(getAssets(),"fonts/ubuntu.ttf");
			headerText.setTypeface(typeface);
			songName.setTypeface(typeface);
			artistName.setTypeface(typeface);
			allSongsText.setTypeface(typeface);
		}
		catch(Exception e){}
		// The task is scheduled at the end of onCreate with no delay and a 100 ms period. It keeps
		// running while unbound, and the serviceBound check inside skips all work then.
		timer=new Timer();
		uiHandler=new Handler();
		// Polls the service every 100 ms and refreshes the playback bar on the UI thread
		refreshTask=new TimerTask(){
			@Override
			public void run(){
				uiHandler.post(new Runnable(){
					public void run(){
						if(serviceBound){
							try{
								// Redraws the icon only when the service's state differs from the
								// local flag, so a button tap is not undone until the service
								// reports otherwise.
								if(isPlaying!=service.isPlaying()){
									isPlaying=service.isPlaying();
									if(isPlaying){
										playPauseButton.setImageResource(R.drawable.pauseselector);
									}
									else{
										playPauseButton.setImageResource(R.drawable.playselector);
									}
								}
							}
							catch(Exception ex){}
							try{
								// Text and art reload only when the song id or URI changes, not
								// every 100 ms; albumArtLoaded is reset here but not read again.
								if(currentSongId!=service.getCurrentSongId() ||
										!currentUri.toString().equals(
										service.getCurrentUri().
										toString())){
									albumArtLoaded=false;
									currentSongId=service.
											getCurrentSongId();
									currentUri=service.getCurrentUri();
									isRepeat=service.isPlayingFromUri();
									songName.setText(service.getTitleText());
									artistName.setText(service.getArtistText());
									// A real URI picks the art source by scheme: content uses the
									// MediaStore album art for service.getAlbumId(), and file
									// reads the picture embedded in the file. Other schemes get
									// the default art.
									if(!currentUri.
											toString().equals("one://one")){
										if(currentUri.getScheme().equals("content")){
											Uri albumArtUri=Uri.
													parse("content://media/external/audio/albumart");
											ContentResolver resolver=
													getContentResolver();
											BitmapFactory.Options options=new BitmapFactory.Options();
											// A sample size of 2 decodes half the width and half
											// the height, a quarter of the pixels.
											options.inSampleSize=2;
											Uri uri=ContentUris.
													withAppendedId(albumArtUri,
													service.getAlbumId());
											try{
												InputStream stream=resolver.
														openInputStream(uri);
												albumBitmap=BitmapFactory.
														decodeStream(stream,
														null,options);
												stream.close();
											}
											catch(Exception ex){
												albumBitmap=null;
											}
											if(albumBitmap==null){
												albumArt.setImageDrawable(getResources().
														getDrawable(R.drawable.albumart2));
											}
											else{
												albumArt.setImageBitmap(albumBitmap);
											}
										}
										else if(currentUri.getScheme().
												equals("file")){
											// When the file has no embedded picture, the decode
											// fails inside the try and the default art is shown.
											BitmapFactory.Options options=
													new BitmapFactory.Options();
											options.inSampleSize=2;
											MediaMetadataRetriever md=
													new MediaMetadataRetriever();
											try{md.setDataSource(currentUri.getPath());}
											catch(Exception ex){}
											byte[] data=md.getEmbeddedPicture();
											try { md.release(); } catch (Exception e) { }
											try{albumBitmap=BitmapFactory.
													decodeByteArray(data,0,data.length,options);}
											catch(Exception ex){
												albumBitmap=null;
											}
											if(albumBitmap==null){
												albumArt.setImageDrawable(getResources().
														getDrawable(R.drawable.albumart2));
											}
											else{
												albumArt.setImageBitmap(albumBitmap);
											}
										}
										else{
											albumArt.setImageDrawable(getResources().
													getDrawable(R.drawable.albumart2));
										}
									}
									else{
										Uri albumArtUri=Uri.
												parse("content://media/external/audio/albumart");
										ContentResolver resolver=
												getContentResolver();
										BitmapFactory.Options options=new BitmapFactory.Options();
										options.inSampleSize=2;
										Uri uri=ContentUris.
												withAppendedId(albumArtUri,
												service.getCurrentAlbumId());
										try{
											InputStream stream=resolver.openInputStream(uri);
											albumBitmap=BitmapFactory.decodeStream(stream,null,options);
											stream.close();
										}
										catch(Exception ex){
											albumBitmap=null;
										}
										if(albumBitmap==null){
											albumArt.setImageDrawable(getResources().
													getDrawable(R.drawable.albumart2));
										}
										else{
											albumArt.setImageBitmap(albumBitmap);
										}
									}
								}
							}
							catch(Exception ex){}
						}
					}
				});
			}
		};
		// First run right away, then every 100 ms until onDestroy cancels the timer.
		timer.schedule(refreshTask,0,100);
	}
	
	@Override
	public void onDestroy(){
		// Without cancel, the timer thread would keep posting to views of a finished activity.
		try{timer.cancel();}
		catch(Exception ex){}
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Passing 0 and 0 removes the exit animation, matching the NO_ANIMATION flags used when
		// starting screens.
		try{overridePendingTransition(0,0);}
		catch(Exception ex){}
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Brought to the front for another artist or genre: the next connection reads the new
		// intent, and an artist intent finds no genre id left from an earlier genre intent.
		setIntent(intent);
		genreId=-1;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume(){
		// Runs on every return, so a theme picked in Settings shows as soon as this screen is
		// visible again.
		applyTheme();
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// On Android O and later the service is started as a foreground service, otherwise as a
		// plain started service. Binding then reaches the running instance.
		try{
			serviceIntent=new Intent(this,MainService.class);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(serviceIntent);
            }
            else{
                startService(serviceIntent);
            }
			// Skips a second bind if the connection is still live from an earlier start.
			if(!serviceBound){
				bindService(serviceIntent,connection,Context.BIND_AUTO_CREATE);
			}
		}
		catch(Exception e){}
	}
	
	@Override
	public void onStop(){
		try{
			// Unbinding only when bound avoids unbindService failing for a connection that was
			// never made; the poll then goes idle.
			if(serviceBound){
				unbindService(connection);
				serviceBound=false;
			}
		}
		catch(Exception e){}
		super.onStop();
	}
	
	/**
	 * Asks the service to rescan songs, playlists and genres while bound, then regroups; unbound,
	 * it regroups whatever songs the last service reference returns.
	 */
	public void refreshClicked(View view){
		try{
			if(serviceBound){
				service.loadSongs();
				service.loadPlaylists();
				service.loadGenres();
			}
			loadAlbums();
		}
		catch(Exception e){}
	}
	
	public void searchClicked(View view){
		try{
			// REORDER_TO_FRONT reuses an open search screen instead of stacking a new one.
			intent = new Intent(getApplicationContext(),SearchActivity.class);
			try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);}
			catch(Exception ex){}
			startActivity(intent);
		}
		catch(Exception e){}
	}
	
	/**
	 * The only place the service reference and the mode extras are set. This happens on each bind,
	 * so onNewIntent's setIntent takes effect at the next onStart.
	 */
	private ServiceConnection connection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name,IBinder service){
			try{
				MainService.LocalBinder binder = (MainService.LocalBinder)service;
				Albums.this.service=binder.getService();
			}
			catch(Exception e){}
			try{
				// Either the albums of one artist or the albums of one genre are shown
				intentExtra=getIntent().getStringExtra("intentextra");
                // Any extra other than artist, or a missing extra (null throws and is caught),
                // falls to genre mode or leaves the earlier mode in place.
                if(intentExtra.equals("artist")){
                    artistFilter=getIntent().getStringExtra("artist");
                    allSongsText.setVisibility(View.VISIBLE);
                }
                else{
                    genreId=getIntent().getLongExtra("genreid",-1);
                    allSongsText.setVisibility(View.GONE);
                }
			}
			catch(Exception e){}
			// Called before serviceBound turns true, so loadAlbums must not depend on the flag,
			// and the poll cannot act until the first list is built.
			loadAlbums();
			serviceBound=true;
		}
		@Override
		public void onServiceDisconnected(ComponentName name){
			serviceBound=false;
		}
	};
	
	/**
	 * Both arrays are indexed by the theme index 0 to 2 in applyTheme and must stay the same
	 * length and order.
	 */
	int[] backgrounds=new int[]{R.drawable.z_bk_1,R.drawable.z_bk_2,R.drawable.z_bk_3};
	int[] headers=new int[]{R.drawable.z_h_1,R.drawable.z_h_2,R.drawable.z_h_3};
}
