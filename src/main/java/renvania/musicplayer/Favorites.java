/*
 * Shows the user's favourite songs as a one-page list and drives playback through a bound
 * MainService. onStart starts and binds the service. Once it connects, refreshList reads all songs
 * and the favourite ids from it, builds the favourites in the saved sort order, replaces the
 * service queue when favourites is the active queue, and fills the list. A timer posts a poll to
 * the main thread every 100 ms to match the play/pause icon, title, artist and album art to the
 * service. Header and row menus route to helpers for playing, queueing, playlists, ringtones,
 * sharing, deleting, details, sorting and the sleep timer.
 */
package renvania.musicplayer;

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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

/**
 * Holds the view references and the playback state copied from the service. The timer thread only
 * posts a Runnable, and the service callbacks arrive on the main thread, so these fields are read
 * and written on the main thread.
 */
public class Favorites extends AppCompatActivity
{
	/**
	 * isPlaying is the icon state that the poll keeps equal to service.isPlaying(). isQueueMode
	 * copies service.isPlayingFromUri(), and playSong uses it to decide whether a tap on the
	 * current song only resumes it.
	 */
	boolean isBound, isPlaying, isQueueMode;
	/**
	 * Starts at -1 until the first poll copies the service's id. A change in either this id or
	 * currentUri makes the poll reload the song text and art.
	 */
	long currentSongId;
	int themeIndex;
	Intent serviceIntent, launchIntent;
	SharedPreferences themePrefs, settingsPrefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Last URI read from the service. The poll compares string forms, so a new URI that carries
	 * the same song id still triggers a reload.
	 */
	Uri currentUri;
	MainService service;
	ArrayList<Song> allSongs, favoriteSongs;
	ArrayList<Long> songIds;
	/**
	 * Ids of favoriteSongs in the order shown, rebuilt by every refreshList. It is handed to the
	 * service as the favourites queue, so playback order follows the displayed sort.
	 */
	long[] favoriteIds;
	LinearLayout rootLayout, headerLayout, bottomLayout;
	ImageView backImage, prevButton, playPauseButton, nextButton, albumArtView, menuButton;
	Bitmap albumBitmap;
	TextView headerText, songNameView, artistNameView;
	/**
	 * Scroll position taken at the start of refreshList and restored after the new adapter is set,
	 * so a rebuild keeps the user's place in the list.
	 */
	Parcelable listState;
	Timer timer;
	Handler handler;
	TimerTask updateTask;
	boolean artLoaded;
	int savedIndex;
	LayoutInflater inflater;
	Typeface typeface;
	/**
	 * Inflated with no parent and kept here. The pager adapter adds this single instance as its
	 * only page.
	 */
	ListView listView;
	ViewPagerAdapter pagerAdapter;
	ViewPager viewPager;
	SongImageListAdapter adapter;
	boolean keepScreenOn;
	
	/**
	 * Both arrays are indexed by the saved theme, 0 to 2. Index 0 also serves the custom wallpaper
	 * and any out-of-range theme value.
	 */
	int[] backgroundResIds = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};
	int[] headerResIds = new int[]{R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3};
	
	{
		// isBound stays false until onServiceConnected. The buttons and most helpers check it, so
		// they do not call a null service before binding.
		isBound = false;
		isPlaying = false;
		isQueueMode = false;
		currentSongId = -1;
		themeIndex = 0;
		listState = null;
		artLoaded = false;
		savedIndex = 0;
		keepScreenOn = false;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        try
        { 
        	// Initial URI that the poll compares against. While the service reports this same
        	// string, the art comes from getCurrentAlbumId and not from the URI.
        	currentUri = Uri.parse("one://one"); 
        }
        catch(Exception e){}
        
        rootLayout = (LinearLayout)findViewById(R.id.root); 
        backImage = (ImageView)findViewById(R.id.back_img);
        headerLayout = (LinearLayout)findViewById(R.id.header);
        bottomLayout = (LinearLayout)findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        listView = (ListView)inflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        pagerAdapter = new ViewPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        
        try
        {
        	// Themes and settings live in two private preference files. applyTheme reads the theme
        	// on every resume, but keepscreenon is read only here, so a change to it takes effect
        	// the next time this screen is created.
        	themePrefs = this.getApplicationContext().getSharedPreferences("themesettings", Context.MODE_PRIVATE); 
        	settingsPrefs = this.getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE); 
        	prefsEditor = settingsPrefs.edit(); 
        	keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        }
        catch(Exception e){}
        
        try
        {
        	if (keepScreenOn)
            {
            	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
            }
        }
        catch(Exception e){}
        
        prevButton = (ImageView)findViewById(R.id.prev);
        playPauseButton = (ImageView)findViewById(R.id.playpause);
        nextButton = (ImageView)findViewById(R.id.next);
        
        prevButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View view) 
			{
				try
				{
					if (isBound)
					{
						// Before binding the tap does nothing. The service decides what previous
						// means for the current track.
						service.playPreviousOrRestart();
					}
				}
				catch(Exception e){}
			}
		});
        
        playPauseButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View view) 
			{
				try
				{
					if (isBound)
					{
						// The flag and icon flip at once, without waiting for the poll. If the
						// service ends up in another state, the next poll sets both back within
						// about 100 ms.
						if (isPlaying)
						{
							isPlaying = false;
							playPauseButton.setImageResource(R.drawable.playselector);
							service.pausePlayback();
						}
						else 
						{
							isPlaying = true;
							playPauseButton.setImageResource(R.drawable.pauseselector);
							service.resumePlayback();
						}
					}
				}
				catch(Exception e){}
			}
		});
        
        nextButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View view) 
			{
				try
				{
					if (isBound)
					{
						service.playNext();
					}
				}
				catch(Exception e){}
			}
		});
        
        menuButton = (ImageView)findViewById(R.id.dots);
        menuButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View anchor) 
			{
				try
				{
					PopupMenu popup = new PopupMenu(Favorites.this, anchor);
	                MenuInflater inflater = getMenuInflater();
	                inflater.inflate(R.menu.popupmenu9, popup.getMenu());
	                popup.show();
	                
	                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
	                {
	                	@Override
	                	public boolean onMenuItemClick(MenuItem item) 
	                	{
	                		try
	                		{
	                    		if (item.getItemId() == R.id.sortfav)
	                        	{
	                        		showSortDialog();
	                        	}
	                    		else if (item.getItemId() == R.id.sleeptimer)
	                        	{
	                        		showSleepTimer();
	                        	}
	                    		else if (item.getItemId() == R.id.equalizer)
	                        	{
	                    			try
	                    			{
	                    				// 2 selects the system equalizer instead of the built-in one
	                    				if (service.getEqToUse() == 2)
	                    				{
	                    					// resolveActivity checks that some app handles the
	                    					// effect-panel intent before startActivity. Without
	                    					// such an app a toast is shown, and startActivity is
	                    					// not called with an unresolved intent.
	                    					launchIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
	            							try
	            							{
	            								launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            							} 
	            				            catch(Exception e){}
	            				            if (launchIntent.resolveActivity(getPackageManager()) != null)
	                    					{
	            				            	startActivity(launchIntent);
	                    					}
	            				            else
	            				            {
	            				            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
	            				            }
	                    				}
	                    				else
	                    				{
	                    					launchIntent = new Intent(getApplicationContext(), Equalizer.class);
	    	            					try
	    	            					{
	    	            						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	            					} 
	    	            					catch(Exception e){}
	    	            					startActivity(launchIntent);	
	                    				}
	                    			}
	                    			catch(Exception e){}
	                        	}
	                    		else if (item.getItemId() == R.id.settings)
	                        	{
	                    		    try
	                    			{	
	                    				launchIntent = new Intent(getApplicationContext(), Settings.class);
	                					try
	                					{
	                						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                					} 
	                					catch(Exception e){}
	                					startActivity(launchIntent);	
	                    			}
	                    			catch(Exception e){}
	                        	}
	                    		else if (item.getItemId() == R.id.about)
	                        	{
	                    			try
	                    			{	
	                    				launchIntent = new Intent(getApplicationContext(), About.class);
	                					try
	                					{
	                						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                					} 
	                					catch(Exception e){}
	                					startActivity(launchIntent);	
	                    			}
	                    			catch(Exception e){}
	                        	}
	                		}
	                		catch(Exception e){}
	                		// Returns false after every branch has already run its action, so the
	                		// return value has no effect on what the menu did.
	                		return false;
	                	}
	                });
				}
				catch(Exception e){}
			}
		});
        
        headerText = (TextView)findViewById(R.id.headertxt);
        albumArtView = (ImageView)findViewById(R.id.albumart);
        songNameView = (TextView)findViewById(R.id.songname);
        artistNameView = (TextView)findViewById(R.id.artistname);
        try
        {
        	typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
        	headerText.setTypeface(typeface);
        	songNameView.setTypeface(typeface);
        	artistNameView.setTypeface(typeface);
        }
        catch(Exception e){}
        
        // Long-pressing a row opens the same menu as openMenu and sends each item to the same
        // helpers. Only the way the song id is found differs.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{
				try
				{
					PopupMenu popup = new PopupMenu(Favorites.this, view);
	                MenuInflater inflater = getMenuInflater();
	                inflater.inflate(R.menu.popupmenu2, popup.getMenu());
	                popup.show();
	                
	                // The row's tag must be a SongViewHolder. Its songId is captured now because
	                // the menu callback runs later, after the row may have been reused.
	                final long songId = ((SongViewHolder)view.getTag()).songId;
	                final View anchor = view;
	                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
	                {
	                	@Override
	                	public boolean onMenuItemClick(MenuItem item) 
	                	{
	                		try
	                		{
	                    		if (item.getItemId() == R.id.play)
	                        	{
	                        		playSong(songId);
	                        	}
	                    		else if (item.getItemId() == R.id.playnext)
	                        	{
	                        		playNext(songId);
	                        	}
	                    		else if (item.getItemId() == R.id.removefav)
	                        	{
	                        		removeFavorite(songId);
	                        	}
	                    		else if (item.getItemId() == R.id.addtoplaylist)
	                        	{
	                        		showSongMenu(songId,anchor);
	                        	}
	                    		else if (item.getItemId() == R.id.setring)
	                        	{
	                        		setAsRingtone(songId);
	                        	}
	                    		else if (item.getItemId() == R.id.share)
	                        	{
	                        		shareSong(songId);
	                        	}
	                    		else if (item.getItemId() == R.id.details)
	                        	{
	                        		showDetails(songId);
	                        	}
	                    		else if (item.getItemId() == R.id.delete)
	                        	{
	                        		confirmDelete(songId);
	                        	}
	                		}
	                		catch(Exception e){}
	                		return false;
	                	}
	                });
				}
				catch(Exception e){}
				// Consumed, so the release that ends the long press does not also tap the row.
				return true;
			}
		});
        
        // polls the service to keep the play button, song info and album art up to date
        timer = new Timer();
        // Created on the main thread, so Runnables posted from the Timer thread run there and may
        // touch the views.
        handler = new Handler();
        updateTask = new TimerTask() 
        {
            public void run() 
            {
                handler.post(new Runnable() 
                {
                    public void run() 
                    {
                    	if (isBound)
                    	{
                    		try
                        	{
                        		// The icon changes only when the service's state differs from the
                        		// local flag. This corrects an optimistic tap toggle and avoids
                        		// resetting the image every 100 ms.
                        		if (isPlaying != service.isPlaying())
                        		{
                        			isPlaying = service.isPlaying();
                        			if (isPlaying)
                            		{
                            			playPauseButton.setImageResource(R.drawable.pauseselector);
                            		}
                            		else
                            		{
                            			playPauseButton.setImageResource(R.drawable.playselector);
                            		}
                        		}
                        	}
                        	catch(Exception e){}
                        	
                        	try
                        	{
                        		// Reloads only when the song id or the URI changes, so art is
                        		// decoded once per track and not on every tick.
                        		if (currentSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString()))
                        		{
                        			artLoaded = false;
                        			currentSongId = service.getCurrentSongId();
                        			currentUri = service.getCurrentUri();
                        			isQueueMode = service.isPlayingFromUri();
                        			songNameView.setText(service.getTitleText());
                            		artistNameView.setText(service.getArtistText());
                            		
                            		// Art comes from one of three sources. A content URI uses
                            		// MediaStore album art for service.getAlbumId(), and a file
                            		// URI uses the picture embedded in the file. Any other scheme
                            		// gets the default drawable, and the initial URI string goes
                            		// to the else branch below.
                            		if (!currentUri.toString().equals("one://one"))
                            		{
                						if (currentUri.getScheme().equals("content"))
                						{
                							Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                							Uri albumArtUri = null;
                							ContentResolver cr=getContentResolver();
                							BitmapFactory.Options options = new BitmapFactory.Options();
            								InputStream in = null;
                							// inSampleSize 2 decodes at half width and half
                							// height, a quarter of the pixels. For example,
                							// 600x600 art becomes 300x300.
                							options.inSampleSize=2;
                							albumArtUri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                							try 
                							{
            								    in = cr.openInputStream(albumArtUri);
            								    albumBitmap = BitmapFactory.decodeStream(in, null, options);
            								    in.close();
            								} 
                							catch(Exception e) 
                							{ 
            									albumBitmap = null; 
            								}
                							// A missing album-art entry either throws from
                							// openInputStream or yields a null bitmap. Both cases
                							// end with the default albumart2 drawable.
                							if (albumBitmap == null)
                							{
                								albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                							}
                							else
                							{
                								albumArtView.setImageBitmap(albumBitmap);
                							}
                						}
                						else if (currentUri.getScheme().equals("file"))
                						{
                							BitmapFactory.Options options = new BitmapFactory.Options();
        									options.inSampleSize=2;
                							MediaMetadataRetriever rawart= new MediaMetadataRetriever();
                        					byte[] art=null;
                        					try
                                        	{
                        						rawart.setDataSource(currentUri.getPath());
                        					}
                                        	catch(Exception e){}
                        					// A file with no embedded picture returns null. Then
                        					// art.length throws inside the try, albumBitmap
                        					// becomes null, and the default drawable is shown.
                        					art = rawart.getEmbeddedPicture();
                        					try { rawart.release(); } catch (Exception e) { }
                        					try 
                        					{
                        						albumBitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options);
        									} 
                        					catch(Exception e) 
                        					{ 
        										albumBitmap = null;
        									}
                        					if (albumBitmap == null)
                        					{
                        						albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                        					}
                        					else
                        					{
                        						albumArtView.setImageBitmap(albumBitmap);
                        					}
                						}
                						else
                						{
                							albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                						}
                					}
                					else
                					{
                						Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                						Uri albumArtUri = null;
                						ContentResolver cr=getContentResolver();
                						BitmapFactory.Options options = new BitmapFactory.Options();
            							InputStream in = null;
                						options.inSampleSize=2;
                						albumArtUri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                						try 
                						{
                							in = cr.openInputStream(albumArtUri);
                							albumBitmap = BitmapFactory.decodeStream(in, null, options);
                							in.close();
                						} 
                						catch(Exception e) 
                						{ 
        									albumBitmap = null; 
        								}
                						if (albumBitmap == null)
                						{
                							albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                						}
                						else
                						{
                							albumArtView.setImageBitmap(albumBitmap);
                						}
                					}
                        		}
                        	}
                        	catch(Exception e){}
                    	}
                    }
                });
            }
        };
        // First run is immediate, then repeats every 100 ms until onDestroy cancels the timer.
        timer.schedule(updateTask, 0, 100);    	   	
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// Starting the service as well as binding it keeps it running after onStop unbinds, so
			// playback continues away from this screen. From Android O the foreground variant is
			// used.
			serviceIntent = new Intent(this, MainService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
			{
				startForegroundService(serviceIntent);
			} 
			else 
			{
				startService(serviceIntent);
			}
    		// The isBound check avoids a second bind when onStart runs while the connection is
    		// still held.
    		if(!isBound)
    		{
    			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    		}
		}
		catch(Exception e){}
	}
	
	/**
	 * The binder is the service's LocalBinder, so service is a direct object reference and is
	 * usable only in this process.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder iService) 
		{
			try
			{
				MainService.LocalBinder binder = (MainService.LocalBinder) iService;
				service = binder.getService();
			}
			catch(Exception e){}
			// refreshList calls the service without checking isBound. That is why it can run here,
			// before the flag is set to true, and still fill the list on connect.
			refreshList();
			isBound = true;
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			// Android calls this when the service's process is lost, not on unbindService. For
			// that reason onStop clears the flag itself.
			isBound = false;
		}
	};
	
	@Override
    public void onStop() 
    {
		try
		{
    		if(isBound)
    		{
    			// Unbinding on every stop pairs with the bind in onStart, so each visible period
    			// holds exactly one binding.
    			unbindService(serviceConnection);
    			isBound = false;
    		}
		}
		catch(Exception e){}
    	super.onStop();
    }
	
	@Override
	public void onDestroy()
	{
		try
		{
			// Stops the 100 ms poll. Otherwise the timer thread would keep posting updates for an
			// activity that no longer exists.
			timer.cancel();
		}
		catch(Exception e){}
		super.onDestroy();
	}
	
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public void onPause() 
	{
		super.onPause();
		try
        {
        	// Zero enter and exit animations make leaving this screen instant, in line with the
        	// FLAG_ACTIVITY_NO_ANIMATION used on the launches here.
        	overridePendingTransition(0, 0);
        }
        catch(Exception e){}
	}
	
	@Override
	public void onResume() 
	{ 
		// The theme is reapplied on every resume, so a theme picked on another screen shows as
		// soon as the user returns.
		this.applyTheme(); 
		super.onResume(); 
	}
	
	@Override
    public void onBackPressed() 
	{
        super.onBackPressed(); 
    }
	
	/**
	 * One-page pager adapter. instantiateItem adds listView to the pager, and destroyItem removes
	 * it again.
	 */
	public class ViewPagerAdapter extends PagerAdapter 
	{
		@Override
	    public int getCount() 
	    {
	        return 1;
	    }
		
		@Override
	    public Object instantiateItem(ViewGroup container, int position) 
	    {
	        View v = getPage(position);
	        ((ViewPager) container).addView(v, 0);
	        return v;
	    }
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object view) 
		{
			((ViewPager) container).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			return view == ((View) object);
		}
		
		public View getPage(int index) 
		{
			return getPageView(index);
		}
	}
	
	/**
	 * Every index returns the same listView instance. With getCount at 1, the pager asks only for
	 * index 0.
	 */
	public View getPageView(int index) 
	{
		if (index == 0) 
		{
			return listView;
		} 
		else
		{
			return listView;
		}
	}
	
	public void applyTheme()
	{
		try
		{	
			// Values 0 to 2 index the resource arrays, and -1 loads the custom wallpaper file. Any
			// other value falls back to theme 0.
			themeIndex = themePrefs.getInt("theme", 0);
			if (themeIndex >= 0 && themeIndex < 3)
			{
				backImage.setImageResource(backgroundResIds[themeIndex]);
				headerLayout.setBackgroundResource(headerResIds[themeIndex]);
				bottomLayout.setBackgroundResource(headerResIds[themeIndex]);
			}
			else if (themeIndex == -1)
			{
				// -1 means a custom wallpaper chosen by the user
				File f = new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");
  			
				// If the custom file does not exist, nothing is changed and the previous
				// background stays.
				if (f.exists())
				{
					Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
					backImage.setImageDrawable(new BitmapDrawable(myBitmap)); 
					headerLayout.setBackgroundResource(headerResIds[0]);
					bottomLayout.setBackgroundResource(headerResIds[0]);
				}
			}
			else
			{
				backImage.setImageResource(backgroundResIds[0]);
				headerLayout.setBackgroundResource(headerResIds[0]);
				bottomLayout.setBackgroundResource(headerResIds[0]);
			}
		}
		catch(Exception e){}	
	}
	
	public void bottomClicked(View v)
    {
    	try
    	{	
    		launchIntent = new Intent(getApplicationContext(), PlayerActivity.class);
			try
			{
				// REORDER_TO_FRONT brings an existing PlayerActivity forward instead of stacking a
				// new copy on top of this screen.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} 
			catch(Exception e){}
			startActivity(launchIntent);	
    	}
    	catch(Exception e){}
    }
	
	public void refreshClicked(View v)
    {
    	try
    	{
    		// The service reloads songs, playlists and genres only while bound. refreshList runs
    		// in either case and rebuilds from the lists the service currently holds.
    		if (isBound)
        	{
    			service.loadSongs();
    			service.loadPlaylists();
    			service.loadGenres();
        	}
    		refreshList();
    	}
    	catch(Exception e){}
    }
	
	public void searchClicked(View v)
    {
    	try
    	{
    		launchIntent = new Intent(getApplicationContext(), SearchActivity.class);
			try
			{
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}
			catch(Exception e){}
			startActivity(launchIntent);
    	}
    	catch(Exception e){}
    }
	
	public void multiClicked(View v)
    {
    	this.openMultiSelect();
    }
	
	public void backClicked(View v)
    {
    	this.finish();
    }
	
	public void openMenu(final View v) 
	{
		try
		{
			PopupMenu popup = new PopupMenu(Favorites.this, v);
	        MenuInflater inflater=getMenuInflater();
	        inflater.inflate(R.menu.popupmenu2, popup.getMenu());
	        popup.show();
	        
	        // v is a child of the row. The row itself, v's parent, carries the SongViewHolder tag
	        // with the song id.
	        final long songId = ((SongViewHolder)((View)v.getParent()).getTag()).songId;
	        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
	        {
	        	@Override
	        	public boolean onMenuItemClick(MenuItem item) 
	        	{
	        		try
	        		{
	            		if (item.getItemId() == R.id.play)
	                	{
	                		playSong(songId);
	                	}
	            		else if (item.getItemId() == R.id.playnext)
	                	{
	                		playNext(songId);
	                	}
	            		else if (item.getItemId() == R.id.removefav)
	                	{
	                		removeFavorite(songId);
	                	}
	            		else if (item.getItemId() == R.id.addtoplaylist)
	                	{
	                		showSongMenu(songId, v);
	                	}
	            		else if (item.getItemId() == R.id.setring)
	                	{
	                		setAsRingtone(songId);
	                	}
	            		else if (item.getItemId() == R.id.share)
	                	{
	                		shareSong(songId);
	                	}
	            		else if (item.getItemId() == R.id.details)
	                	{
	                		showDetails(songId);
	                	}
	            		else if (item.getItemId() == R.id.delete)
	                	{
	                		confirmDelete(songId);
	                	}
	        		}
	        		catch(Exception e){}
	        		return false;
	        	}
	        });
		}
		catch(Exception e){}
    }
	
	public void playSong(long songId) 
	{
		try
		{
			if (isBound)
			{
				// Favourites becomes the service queue only when another queue is active, so
				// tapping within favourites keeps the queue the service already has.
				if (!service.getQueueName().equals(getString(R.string.favorites)))
				{
					service.setQueue(favoriteIds);
					service.setQueueName(getString(R.string.favorites));
				}
				// Tapping the loaded song resumes it if it is paused and never restarts it. When
				// the service plays from a URI, the id match is ignored and the song is played
				// again.
				if (service.getCurrentSongId() == songId && !isQueueMode)
				{
					if (!service.isPlaying())
					{
						service.resumePlayback();
					}
				}
				else
				{	
					service.playSong(songId);
				}
			}
		}
		catch(Exception e){}
	}
	
	public void setAsRingtone(final long songId) 
	{
		try
		{
			// Writing the default ringtone needs the WRITE_SETTINGS grant. From Android M the call
			// throws without it, which leads into the catch below.
			RingtoneManager.setActualDefaultRingtoneUri(this,RingtoneManager.TYPE_RINGTONE,ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{
			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
				{
		            // Opens the system screen where the user can grant write-settings to this
		            // package. The ringtone is not set here, so the user must choose the action
		            // again afterwards.
		            if (!android.provider.Settings.System.canWrite(this)) 
		            {
		            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
		        		Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		        		myIntent.setData(Uri.parse("package:renvania.poweraudio.musicplayer"));
		        		startActivity(myIntent);
		            }
		        }
			}
			catch(Exception e1){}
		}
	}
	
	public void shareSong(final long songId) 
	{
		try
		{
			// Shares the MediaStore content URI built from the id, not a file path, through a
			// chooser listing apps that accept audio.
			Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("audio/*");
			intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));
		}
		catch(Exception e){}
	}
	
	public void playNext(long songId) 
	{
		try
		{
			if (isBound)
			{
				service.setPendingSong(songId);
			}
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.will_be_played_next), Toast.LENGTH_SHORT).show();
		}
		catch(Exception e){}
	}
	
	/**
	 * Row tap with the same queue and resume logic as playSong. v itself must carry the
	 * SongViewHolder tag.
	 */
	public void favsongclicked(View v)
	{
		try
		{
			if (isBound)
			{
				if (!service.getQueueName().equals(getString(R.string.favorites)))
				{
					service.setQueue(favoriteIds);
					service.setQueueName(getString(R.string.favorites));
				}
				if (service.getCurrentSongId() == ((SongViewHolder)v.getTag()).songId && !isQueueMode)
				{
					if (!service.isPlaying())
					{
						service.resumePlayback();
					}
				}
				else
				{	
					service.playSong(((SongViewHolder)v.getTag()).songId);
				}
			}
		}
		catch(Exception e){}
	}
	
	public void removeFavorite(long songId) 
	{
		try
		{
			if (isBound)
			{
				// Rebuilding the list right after also replaces the service queue when favourites
				// is active, so the removed song drops out of playback order.
				service.removeFromFav(songId);
				refreshList();
			}
		}
		catch(Exception e){}
	}
	
	public void openMultiSelect() 
	{
		try
		{
			// The first visible row and its top offset go to MultiSelect so it can open at the
			// same scroll spot. With no rows, getChildAt(0) is null, the catch runs, and nothing
			// is launched.
			int index = listView.getFirstVisiblePosition();
			int top = listView.getChildAt(0).getTop();
			launchIntent = new Intent(getApplicationContext(), MultiSelect.class);
			try
			{
				launchIntent.putExtra("tmp1", index);
				launchIntent.putExtra("tmp2", top);
				launchIntent.putExtra("intentextra", "favorites");
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} 
			catch(Exception e){}
			startActivity(launchIntent);
		}
		catch(Exception e){}
	}
	
	public void confirmDelete(long songId) 
	{
		try
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	alert.setTitle(getResources().getString(R.string.delete_song));
	    	alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int button) 
	    		{ 
	    			// Deletion happens only after OK and only while bound. The list is then
	    			// rebuilt so the row disappears.
	    			if (isBound)
	    			{
	    				service.deleteSong(songId);
	    				refreshList();
	    			}
	    			dialog.cancel();
	    		 }
	    	});
	 
	    	alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int button) 
	    		{ 
	    			dialog.cancel(); 
	    		}
	    	});
	    	alert.show();
		}
		catch(Exception e){}
	}
	
	public void createPlaylist(long songId) 
	{
		try 
		{
			// The new playlist starts with just this song. An empty name is ignored, and the
			// dialog still closes.
			final ArrayList<Long> playlistSongIds = new ArrayList<Long>();
			playlistSongIds.add(songId);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final EditText input = new EditText(this);
	    	input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    	alert.setTitle(getResources().getString(R.string.create_playlist));
	    	alert.setView(input);
	    	alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int button) 
	    		{ 
	    			String playlistName = input.getText().toString(); 
	    			if (isBound && !playlistName.equals(""))
	    			{
		    			service.createPlaylistWithSongs(playlistSongIds, playlistName);
		    			refreshList();
	    			}
	    			dialog.cancel();
	    		}
	    	});
	    	alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int button) 
	    		{ 
	    			dialog.cancel(); 
	    		}
	    	});
	    	alert.show();
		}
		catch(Exception e){}
	}
	
	public void refreshList() 
	{
		// Each step has its own try block, so one failing step still lets the later steps update
		// the adapter, header and scroll position.
		try
		{
			listState = listView.onSaveInstanceState();
		}
		catch(Exception e){}
		
		try
		{
			allSongs = service.getSongs();
			// allSongs is kept sorted by title for lookups such as showDetails. The favourites
			// order does not depend on it, because matching walks the id list.
			Collections.sort(allSongs, new Comparator<Song>() 
			{
				public int compare(Song a, Song b) 
				{
					return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
				}
			});
		}
		catch(Exception e){}
		
		try
		{
			favoriteSongs = new ArrayList<Song>();
			songIds = service.getFavourites();
		
			// The outer loop over favourite ids keeps the service's favourites order. An id with
			// no matching song is dropped, and an id listed twice appears twice. Cost is ids times
			// songs, for example up to 250,000 comparisons for 50 favourites among 5,000 songs.
			for (int i=0; i<songIds.size(); i++)
			{
				for(int k=0; k<allSongs.size(); k++)
				{
					if (songIds.get(i).longValue() == allSongs.get(k).getId())
					{
						favoriteSongs.add(allSongs.get(k));
						break;
					}
				}
			}
			
			// If the sort setting can't be read, or is "default", the service's favourites
			// order is kept.
			String sortFavOrder = "";
			try
			{
				sortFavOrder = service.getSortFav();
			}
			catch(Exception e){}
			
			// Name, album and artist orders compare upper-cased strings, so case does not split
			// the order, and "abc" sorts next to "ABC".
			if (sortFavOrder.equals("name"))
			{
				Collections.sort(favoriteSongs, new Comparator<Song>() 
				{
					public int compare(Song a, Song b) 
					{
						return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
					}
				});
			}
			else if (sortFavOrder.equals("date"))
			{
				Collections.sort(favoriteSongs, new Comparator<Song>() 
				{
					public int compare(Song a, Song b) 
					{
						// b minus a sorts descending, newest first. For example, a song added at
						// 200 comes before one added at 100.
						return (int)(b.getDateAdded() - a.getDateAdded());
					}
				});
			}
			else if (sortFavOrder.equals("album"))
			{
				Collections.sort(favoriteSongs, new Comparator<Song>() 
				{
					public int compare(Song a, Song b) 
					{
						return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
					}
				});
			}
			else if (sortFavOrder.equals("artist"))
			{
				Collections.sort(favoriteSongs, new Comparator<Song>() 
				{
					public int compare(Song a, Song b) 
					{
						return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
					}
				});
			}	
		}
		catch(Exception e){}
		
		try
		{
			favoriteIds = new long[favoriteSongs.size()];
			for (int i=0; i<favoriteSongs.size(); i++)
			{
				favoriteIds[i] = favoriteSongs.get(i).getId();
			}
			// The queue is replaced only when favourites is the active queue, so a new sort or a
			// removal updates playback order. Other queues are left untouched.
			if (service.getQueueName().equals(getString(R.string.favorites)))
			{
				service.replaceQueue(favoriteIds);
			}
		}
		catch(Exception e){}
		
		try
		{
			// A fresh adapter is built on every refresh. The listState restore at the end keeps
			// the scroll position across it.
			adapter = new SongImageListAdapter(this, favoriteSongs);
			listView.setAdapter(adapter);
		}
		catch(Exception e){}
		
		try 
		{
			String songsText = Integer.toString(favoriteSongs.size());
			// The singular word is used only for exactly one song. Zero and every other count take
			// the plural.
			if (favoriteSongs.size() == 1)
			{
				songsText += (" " + getResources().getString(R.string.song));
			}
			else
			{
				songsText += (" " + getResources().getString(R.string.songs));
			}
			
			headerText.setText(getResources().getString(R.string.favorites) + " : " + songsText);
		}
		catch(Exception e){}
		
		try
		{
			listView.onRestoreInstanceState(listState);
		}
		catch(Exception e){}
	}
	
	public void setSleepTimer() 
	{
		try
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final EditText input = new EditText(this);
	    	input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    	try
	    	{
	    		// A numeric keyboard doesn't block empty input; an empty field fails parsing,
	    		// leaves minutes at 0, and closes the dialog without a message.
	    		input.setInputType(InputType.TYPE_CLASS_NUMBER);
	    	}
	    	catch(Exception e){}
	    	alert.setTitle(getResources().getString(R.string.sleep_timer_2));
	    	alert.setView(input);
	    	alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int button) 
	    		{ 
	    			long minutes = 0;
	    			try
	    			{
		    			minutes = Long.parseLong(input.getText().toString());
		    			// Out-of-range numbers get a toast, and the check below then starts
		    			// nothing. For example, 700 only warns, while 30 starts a 1,800,000 ms
		    			// timer.
		    			if (minutes < 1 || minutes > 600)
					    {
		    				Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
					    }
	    			}
	    			catch(Exception e){}
	    			
	    			if (minutes > 0 && minutes <= 600)
	    			{
		    			if (isBound)
		    			{
			    			service.startSleepTimer(minutes*60000);
			    			Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
		    			}
		    		}
	    			dialog.cancel();	
	    		}
	    	});
	    	alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int button) 
	    		{ 
	    			dialog.cancel(); 
	    		}
	    	});
	    	alert.show();
		}
		catch(Exception e){}
	}
	
	public void showSortDialog() 
	{
		try
		{
			RadioGroup rg = (RadioGroup)LayoutInflater.from(this).inflate(R.layout.sortfav, null);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	alert.setTitle(getResources().getString(R.string.sort_favorites));
	    	alert.setView(rg);
	    	// show() returns the dialog, so the change listener can close it once an order is
	    	// picked.
	    	final AlertDialog dialog = alert.show();
	    	
	    	String orderText = "";
			try
			{
				orderText = service.getSortFav();
			}
			catch(Exception e){}
	    	
			try
			{
				// The RadioGroup's children 0 to 4 must be in the order default, name, date,
				// album, artist. An unknown saved value leaves none checked.
				if (orderText.equals("default"))
				{
					((RadioButton)rg.getChildAt(0)).setChecked(true);
				}
				else if (orderText.equals("name"))
				{
					((RadioButton)rg.getChildAt(1)).setChecked(true);
				}
				else if (orderText.equals("date"))
				{
					((RadioButton)rg.getChildAt(2)).setChecked(true);
				}
				else if (orderText.equals("album"))
				{
					((RadioButton)rg.getChildAt(3)).setChecked(true);
				}
				else if (orderText.equals("artist"))
				{
					((RadioButton)rg.getChildAt(4)).setChecked(true);
				}
			}
			catch(Exception e){}
			
			// The listener is attached after the initial check, so preselecting the saved order
			// does not fire setSortOrder and close the dialog.
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
			{
		        @Override
		        public void onCheckedChanged(RadioGroup rg, int checkedId) 
		        {
		        	try
		        	{
		        		if (checkedId == R.id.defaultorder)
						{
		        			setSortOrder("default");
						}
						else if (checkedId == R.id.name)
						{
							setSortOrder("name");
						}
						else if (checkedId == R.id.date)
						{
							setSortOrder("date");
						}
						else if (checkedId == R.id.album)
						{
							setSortOrder("album");
						}
						else if (checkedId == R.id.artist)
						{
							setSortOrder("artist");
						}
						dialog.cancel();
		        	}
		        	catch(Exception e){}
		        }
		    });
		}
		catch(Exception e){}
	}
	
	public void setSortOrder(String sortOrder) 
	{
		try
		{
			if (isBound)
			{
				// The service stores the order, and refreshList reads it back through getSortFav
				// to sort the list.
				service.setSortFav(sortOrder);
				refreshList();
			}
		}
		catch(Exception e){}
	}
	
	public void addToPlaylist(long songId, int index) 
	{
		try
		{
			if (isBound)
			{
				// index is the playlist's position in the service list, matching the item ids
				// assigned when the menu was built.
				service.addToPlaylist(songId, service.getPlaylists().get(index).getId());
			}
		}
		catch(Exception e){}
	}
	
	public void showSongMenu(final long songId, View anchor)
	{
		try
		{
			// The menu is built fresh on every call, so it lists the service's current playlists.
			PopupMenu popup = new PopupMenu(Favorites.this, anchor);  
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.popupmenu7, popup.getMenu());
		    try
		    {
		    	if (isBound)
		    	{
		    		// item ids are the playlist indexes
		    		for (int i=0; i<service.getPlaylists().size(); i++)
			    	{
		    			// Each playlist is added in group 1 with item id i and order i+1. The
		    			// click handler treats any id other than makeplaylist as such a list
		    			// index.
		    			popup.getMenu().add(1, i, i+1, getResources().getString(R.string.add_to) + " " + service.getPlaylists().get(i).getTitle());
			    	}
		    	}
		    }
		    catch(Exception e){}
		    popup.show();
		    
		    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
		    {
		    	@Override
		    	public boolean onMenuItemClick(MenuItem item) 
		    	{
		    		try
		    		{
		        		if (item.getItemId() == R.id.makeplaylist)
		            	{
		        			createPlaylist(songId);
		            	}
		        		else
		            	{
		        			addToPlaylist(songId, item.getItemId());
		            	}
		    		}
		    		catch(Exception e){}
		    		return false;
		    	}
		    });
		}
		catch(Exception e){}
	}
	
	public void showSleepTimer() 
	{
		try
		{
			if (isBound)
			{
				// A non-zero delay means a timer is running. Its millisecond value is shown in
				// whole minutes, for example 1,800,000 as 30 and 90,000 as 1.
				if (service.getTimerDelay() != 0)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
			    	alert.setTitle(getResources().getString(R.string.timer_already_set));
			    	alert.setMessage(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getTimerDelay()/60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
			    	alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
			    	{
			    		public void onClick(DialogInterface dialog, int button) 
			    		{ 
			    			// Yes cancels the running timer and opens the entry dialog for a new one.
			    			service.cancelSleepTimer();
			    			setSleepTimer();
			    			dialog.cancel();	
			    		}
			    	});
			    	alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
			    	{
			    		public void onClick(DialogInterface dialog, int button) 
			    		{ 
			    			dialog.cancel(); 
			    		}
			    	});
			    	alert.show();
				}
				else
				{
					setSleepTimer();
				}
			}
		}
		catch(Exception e){}
	}
	
	public void showDetails(long songId) 
	{
		try
		{
			Song song = null;
			boolean found = false;
			// Searches allSongs as loaded at the last refresh. If the id is not there, no dialog
			// opens.
			for (int i=0; i<allSongs.size(); i++)
			{
				if (allSongs.get(i).getId() == songId)
				{
					song = allSongs.get(i);
					found = true;
					break;
				}
			}
			if (!found) return;
			LayoutInflater inflater = LayoutInflater.from(this);
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.detailslayout, null);
			
			TextView nametxt = (TextView) view.findViewById(R.id.name);
			TextView albumtxt = (TextView) view.findViewById(R.id.album);
			TextView artisttxt = (TextView) view.findViewById(R.id.artist);
			TextView durationtxt = (TextView) view.findViewById(R.id.dur);
			TextView sampleratetxt = (TextView) view.findViewById(R.id.samplerate);
			TextView channelstxt = (TextView) view.findViewById(R.id.chnls);
			TextView bitratetxt = (TextView) view.findViewById(R.id.bitrate);
			TextView filetxt = (TextView) view.findViewById(R.id.file);
			TextView dirtxt = (TextView) view.findViewById(R.id.dir);
			TextView sizetxt = (TextView) view.findViewById(R.id.size);
			
			// getDuration is in milliseconds, and dividing by 1000 gives whole seconds. For
			// example, 215000 gives 215 s, shown as "3:35", and 185000 shows as "3:05" through the
			// zero pad.
			long mseconds=song.getDuration()/1000;
			long minutes = mseconds/60;
			long seconds = mseconds % 60;
			String duration = "";
			if (seconds < 10) 
			{
				duration = Long.toString(minutes) + ":0" + Long.toString(seconds);
			} 
			else 
			{
				duration = Long.toString(minutes) + ":" + Long.toString(seconds);
			}
			
			nametxt.setText(song.getTitle());
			albumtxt.setText(song.getAlbum());
			artisttxt.setText(song.getArtist());
			durationtxt.setText(duration);
			
			File myMP3 = new File(song.getPath());
			// File.length() returns 0 for a missing file, so the size and bitrate then show as 0.
			long fileSize = myMP3.length();
			// size in tenths of a megabyte
			int showsize = (int)(fileSize/104857);
			// 104857 is about a tenth of 1,048,576. For example, 5,242,880 bytes gives 50, which
			// is shown as 5.0 MB.
			float sizef = (float)((float)showsize / 10.0f);
			String resultsize = Float.toString(sizef) + " MB";
			
			filetxt.setText(myMP3.getName());
			dirtxt.setText(myMP3.getParent());
			sizetxt.setText(resultsize);
			
			MediaExtractor ame = new MediaExtractor();
			try
			{
				// If the source can't be set there is no format, and the dialog shows 0 for the
				// sample rate and channels.
				ame.setDataSource(song.getPath());
			}
			catch(Exception e){}
			MediaFormat format = null;
			// Only track 0 is read for the sample rate and channel count.
			try { format = ame.getTrackFormat(0); } catch (Exception e) { }
			ame.release();
			int samplerate = 0;
			int channels = 0;
			int bitrate = 0;
			try
			{
				samplerate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			}
			catch(Exception e){}
			try
			{
				channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			}
			catch(Exception e){}
			// 8000 turns bytes into bits and milliseconds into seconds, and 1024 scales to kilo.
			// For example, 5,242,880 bytes over 327,680 ms gives 125 kbps, and a zero duration
			// throws and leaves the value at 0.
			try
			{
				// average bitrate in kbps from file size and duration in ms
				bitrate = (int)(((long)8000 * fileSize) / (1024 * song.getDuration()));
			}
			catch(Exception e){}
			
			sampleratetxt.setText(Integer.toString(samplerate) + " " + "Hz");
			bitratetxt.setText(Integer.toString(bitrate) + " " + "kbps");
			channelstxt.setText(Integer.toString(channels));
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getResources().getString(R.string.details));
			alert.setView(view);
	    	alert.show();
		}
		catch(Exception e){}
	}
	
}
