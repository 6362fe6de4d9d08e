/*
 * Shows the songs of one album, picked by the "albumid" intent extra, as a single list page and
 * forwards every playback and song action to the bound MainService. onStart starts and binds the
 * service. Once connected, the album art is loaded and refreshList builds the album's song list,
 * its id array and the header texts before serviceBound is set. A Timer polls the service every
 * 100 ms on the main thread to keep the play/pause icon, the now-playing title and the small album
 * art in step. Every service call is gated on serviceBound, which onStop clears when it unbinds.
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
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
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

public class AlbumSongs extends AppCompatActivity{
	SharedPreferences themePrefs,settingsPrefs;
	SharedPreferences.Editor prefsEditor;
    LayoutInflater layoutInflater;
    /**
     * allSongs is the service's whole song list sorted by title, and albumSongs is the subset
     * shown here, sorted by track number.
     */
    ArrayList<Song> allSongs,albumSongs;
    SongListAdapter2 songAdapter;
	Uri currentUri; 
    Intent serviceIntent,intent;
    MainService service;
    TimerTask updateTask;
    Handler handler;
    Timer timer;
    /**
     * Ids of albumSongs in displayed order; this array becomes the service queue, so queue order
     * matches list order.
     */
    long[] albumSongIds;
    Bitmap albumBitmap;
    
    /**
     * isPlaying mirrors the service state through the poller, and isStreamMode copies
     * service.isPlayingFromUri() whenever the current song changes.
     */
    boolean serviceBound=false,isPlaying=false,isStreamMode=false,artLoaded;
    int themeIndex=0,pendingCount=0;
    /**
     * currentSongId is compared with service.getCurrentSongId() on every poll, and a difference
     * triggers a title and art refresh. albumId stays -1 when the intent carries no extra.
     */
    long currentSongId=-1,albumId=-1;
    /**
     * Scroll state of songList, saved before the adapter is replaced and restored afterwards.
     */
    Parcelable listState=null;
    /**
     * albumName is taken from the first song whose album id matches albumId. albumArtist stays ""
     * until such a song is found.
     */
    String albumName,albumArtist="";
    
    ListView songList;
    ViewPager viewPager;
    AlbumPagerAdapter pagerAdapter;
    ImageView backImage,dotsButton,prevButton,playPauseButton,nextButton,albumArtView,albumArtTop;
    LinearLayout rootLayout,headerLayout,bottomLayout;
    TextView headerText,songNameText,artistNameText,artistText,albumText,tracksText;
     
    Typeface typeface;
    boolean keepScreenOn=false;
    
    /**
     * backgroundImages and headerImages are indexed by the theme number 0 to 2, and slot 0 is also
     * the fallback used by applyTheme.
     */
    int[] backgroundImages=new int[] {R.drawable.z_bk_1,R.drawable.z_bk_2,R.drawable.z_bk_3};
    int[] headerImages=new int[] {R.drawable.z_h_1,R.drawable.z_h_2,R.drawable.z_h_3};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_album_songs);
	    try{
	    // Starts as the same marker string the poller checks for, so currentUri is never null when
	    // the poller first calls toString on it.
	    currentUri=Uri.parse("one://one"); 
	    }catch(Exception e){}
		 
	    rootLayout=(LinearLayout)findViewById(R.id.root);
	    backImage=(ImageView)findViewById(R.id.back_img);
	    headerLayout=(LinearLayout)findViewById(R.id.header);
	    bottomLayout=(LinearLayout)findViewById(R.id.bottom);
	    
	    layoutInflater=LayoutInflater.from(this);
	    // Inflated without a parent because getPageView hands this list to the pager as its only
	    // page.
	    songList=(ListView)layoutInflater.inflate(R.layout.listview,null); 
	    
	    viewPager=(ViewPager)findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
	    pagerAdapter=new AlbumPagerAdapter();
	    viewPager.setAdapter(pagerAdapter);
	    
	    try{
		    //settings
	        themePrefs=getApplicationContext().getSharedPreferences("themesettings",MODE_PRIVATE);
			settingsPrefs=getApplicationContext().getSharedPreferences("mysettings",MODE_PRIVATE);
			prefsEditor=settingsPrefs.edit();
			// Read only once here, so a changed keep-screen-on setting takes effect the next time
			// the activity is created.
			keepScreenOn=settingsPrefs.getBoolean("keepscreenon",false);
	    }
	    catch(Exception e){}
	    
	    try{
	    	if(keepScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }catch(Exception e){}
	    
	    prevButton=(ImageView)findViewById(R.id.prev);
		playPauseButton=(ImageView)findViewById(R.id.playpause);
		nextButton=(ImageView)findViewById(R.id.next);
		prevButton.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View arg0) 
			{
				try
				{
					// Taps before the service connects, or after onStop, are silently ignored.
					if(serviceBound)
						service.playPreviousOrRestart();	
				}
				catch(Exception e){}				
			}
		});
		
		playPauseButton.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View arg0) 
			{
				try
				{
					if(serviceBound)
					{
						// The local flag and the icon flip before the service call so the button
						// reacts at once. The poller later resets both if the service reports a
						// different state.
						if(isPlaying)
						{
							isPlaying=false;
							playPauseButton.setImageResource(R.drawable.playselector);
							service.pausePlayback();		
						}
						else
						{
							isPlaying=true;
							playPauseButton.setImageResource(R.drawable.pauseselector);	
							service.resumePlayback();
						}
					}	
				}
				catch(Exception e){}
			}
		});
		
		nextButton.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View arg0) 
			{
				try
				{
					if(serviceBound)
						service.playNext();	
				}
				catch(Exception e){}				
			}
		});
		
		dotsButton=(ImageView)findViewById(R.id.dots);
		dotsButton.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				try
				{
					PopupMenu popup=new PopupMenu(AlbumSongs.this,v);
					getMenuInflater().inflate(R.menu.popupmenu16,popup.getMenu());	
					popup.show();
					
					popup.setOnMenuItemClickListener(new OnMenuItemClickListener() 
				    {
				   	@Override
				    public boolean onMenuItemClick(MenuItem item) 
				    {
				   		try
						{ 
				   			if (item.getItemId()==R.id.sleeptimer) 
				   			{
				   				showSleepTimer();
							}	
				   			else if (item.getItemId()==R.id.equalizer) 
				   			{
				   				try
								{ 
									// An equalizer choice of 2 opens the system audio-effect
									// panel, and any other value opens the in-app Equalizer
									// activity.
									if(service.getEqToUse()==2)
				   					{
										intent=new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
					        			try
									    {
					        			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									    }catch(Exception e){}
					        			// resolveActivity returns null when no installed app
					        			// handles the effect panel intent, and a toast is shown
					        			// instead of starting it.
					        			if(intent.resolveActivity(getPackageManager())!=null)
					        				startActivity(intent);
					        			else
					        				Toast.makeText(getApplicationContext(),getResources().getString(R.string.system_equalizer_not_found),Toast.LENGTH_SHORT).show();
				   					}
				   					else
				   					{
				   						intent=new Intent(getApplicationContext(),Equalizer.class); 
					        			try
									    {
					        			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									    }catch(Exception e){}
					        			startActivity(intent);
				   					} 
								}catch(Exception e){}
				   			}
				   			else if (item.getItemId()==R.id.settings) 
				   			{
				   				try 
							    {	
				   				intent=new Intent(getApplicationContext(),Settings.class);
				   				try
							    {
				   				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							    }catch(Exception e){}
								startActivity(intent);
							    }catch(Exception e){}
				   			} 
				   			else if (item.getItemId()==R.id.about) 
				   			{
				   				try 
							    {	
				   				intent=new Intent(getApplicationContext(),About.class);
				   				try
							    {
				   				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							    }catch(Exception e){}
								startActivity(intent);
							    }catch(Exception e){}
				   			} 
						}catch(Exception e){}
				    return false;
				    } 
				    });
				}catch(Exception e){}
			}
		});
		headerText=(TextView)findViewById(R.id.headertxt); 
		albumArtView=(ImageView)findViewById(R.id.albumart);
		albumArtTop=(ImageView)findViewById(R.id.img1);
		songNameText=(TextView)findViewById(R.id.songname);
		artistNameText=(TextView)findViewById(R.id.artistname);
		artistText=(TextView)findViewById(R.id.this_artist_txt);
		albumText=(TextView)findViewById(R.id.this_album_txt);
		tracksText=(TextView)findViewById(R.id.tracks_txt);
		
		try
		{
		    // All six typefaces are set inside one try block, so if the font asset fails to load
		    // every view keeps its default font.
		    typeface=Typeface.createFromAsset(getAssets(),"fonts/ubuntu.ttf");
			headerText.setTypeface(typeface);
			songNameText.setTypeface(typeface);
			artistNameText.setTypeface(typeface);
			artistText.setTypeface(typeface);
			albumText.setTypeface(typeface);
			tracksText.setTypeface(typeface);
		}catch(Exception e){}
	    
	    songList.setOnItemLongClickListener(new OnItemLongClickListener() 
	    {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent,View view,int pos,long id) 
		{
			try
			{
				PopupMenu popup=new PopupMenu(AlbumSongs.this,view);
				getMenuInflater().inflate(R.menu.popupmenu1,popup.getMenu());	
				popup.show();
				// The id comes from the row's DetailViewHolder tag. If the tag is missing the cast
				// throws after the menu is shown, and that menu then has no click listener.
				final long songId=((DetailViewHolder)view.getTag()).id;
				
				popup.setOnMenuItemClickListener(new OnMenuItemClickListener() 
			    {
			   	@Override
			    public boolean onMenuItemClick(MenuItem item) 
			    {
			   		try
					{ 
			   			if (item.getItemId()==R.id.play) 
			   			{
			   				playSong(songId);
						}
			   			else if (item.getItemId()==R.id.playnext) 
			   			{
			   				playNext(songId);
			   			}
			   			else if (item.getItemId()==R.id.addtofav) 
			   			{
			   				if(serviceBound)
			   					service.addToFav(songId);
			   			}
			   			else if (item.getItemId()==R.id.addtoplaylist) 
			   			{
			   				showSongMenu(songId,view);		   				
			   			}
			   			else if (item.getItemId()==R.id.setring) 
			   			{
			   				setAsRingtone(songId);			   				
			   			}
			   			else if (item.getItemId()==R.id.share) 
			   			{
			   				shareSong(songId);			   				
			   			}
			   			else if (item.getItemId()==R.id.details) 
			   			{
			   				showDetails(songId);			   				
			   			}
			   			else if (item.getItemId()==R.id.delete) 
			   			{
			   				confirmDelete(songId);
			   			} 
					}catch(Exception e){}
					return false;
				    } 
				    });
			}catch(Exception e)
			{
			
			}
		// Consumed, so the release that ends the long press does not also tap the row.
		return true;
		}
	    });
	    
	    // TimerTask.run executes on the Timer's background thread. The Handler is created here on
	    // the main thread, so the posted Runnable can safely touch views.
	    timer=new Timer(); 
        handler=new Handler(); 
        updateTask = new TimerTask() 
        {
		public void run() 
		{
			handler.post(new Runnable() {
			public void run() 
			{
				// Nothing is polled while unbound, so the controls freeze between onStop and the
				// next connection.
				if(serviceBound)
				{
					try 
					{
					// The icon is reset only when the service state differs from the cached flag,
					// not on every 100 ms tick.
					if(isPlaying!=service.isPlaying())
					{
					isPlaying=service.isPlaying();
					if(isPlaying)
					{
					playPauseButton.setImageResource(R.drawable.pauseselector);
					}
					else
					{
					playPauseButton.setImageResource(R.drawable.playselector);
					}
					}
					}catch(Exception e){}
					
					try 
					{
					// Either a new song id or a new URI string counts as a change. For example,
					// the same id with the URI switching from a content URI to a file URI still
					// reloads the title and art.
					if(currentSongId!=service.getCurrentSongId()||!currentUri.toString().equals(service.getCurrentUri().toString()))
					{
					artLoaded=false;
					currentSongId=service.getCurrentSongId(); 
					currentUri=service.getCurrentUri();
					isStreamMode=service.isPlayingFromUri();
					songNameText.setText(service.getTitleText()); 
					artistNameText.setText(service.getArtistText()); 
					// A URI from the service picks the art source by its scheme: content URIs use
					// the media album-art provider with getAlbumId(), file URIs use the embedded
					// picture, and any other scheme uses the default image. The marker URI falls
					// through to the provider with getCurrentAlbumId().
					if(!currentUri.toString().equals("one://one"))
					{
					if(currentUri.getScheme().equals("content"))
					{ 
					final Uri sArtworkUri=Uri.parse("content://media/external/audio/albumart"); 
					ContentResolver res=getContentResolver(); 
					BitmapFactory.Options options=new BitmapFactory.Options();
					// A sample size of 2 decodes at half width and half height, so 500x500 art
					// becomes 250x250 and uses a quarter of the memory.
					options.inSampleSize=2;
					Uri albumArtUri=ContentUris.withAppendedId(sArtworkUri,service.getAlbumId()); 
					InputStream in=null;  
						try 
						{
							in=res.openInputStream(albumArtUri);
							albumBitmap=BitmapFactory.decodeStream(in,null,options);
							in.close();
						}
						catch(Exception e) 
						{ 
							// A missing art entry or a failed decode both end here and show the
							// default albumart2 drawable.
							albumBitmap=null;
						}
					if(albumBitmap==null)
					{
					albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
					}
					else
					{
					albumArtView.setImageBitmap(albumBitmap);	
					}
					}
					else if(currentUri.getScheme().equals("file"))
					{
					BitmapFactory.Options options=new BitmapFactory.Options();
				    options.inSampleSize=2;
					MediaMetadataRetriever retriever=new MediaMetadataRetriever();
					
					try 
					{
					retriever.setDataSource(currentUri.getPath());
					}catch(Exception e)
					{
					
					}
					// getEmbeddedPicture returns null when the file has no picture. data.length
					// then throws, the catch below nulls the bitmap, and the default art is shown.
					byte[] data=retriever.getEmbeddedPicture();
					// The retriever is released before decoding because the picture bytes are
					// already held in data.
					try { retriever.release(); } catch (Exception e) { }
					try
					{
					albumBitmap=BitmapFactory.decodeByteArray(data,0,data.length,options);
					}
					catch(Exception e) 
					{
					   albumBitmap=null;					
					}
					
					if(albumBitmap==null)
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
					final Uri sArtworkUri=Uri.parse("content://media/external/audio/albumart"); 
					ContentResolver res=getContentResolver(); 
					BitmapFactory.Options options=new BitmapFactory.Options();
					options.inSampleSize=2;
					Uri albumArtUri=ContentUris.withAppendedId(sArtworkUri,service.getCurrentAlbumId()); 
					InputStream in=null;  
						try 
						{
							in=res.openInputStream(albumArtUri);
							albumBitmap=BitmapFactory.decodeStream(in,null,options);
							in.close();
						}
						catch(Exception e) 
						{ 
							albumBitmap=null;
						}
					if(albumBitmap==null)
					{
					albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
					}
					else
					{
					albumArtView.setImageBitmap(albumBitmap);	
					}
					}
					}	
					}catch(Exception e){}	
				}
			}
		});
			
		}
	  };
    // The first poll runs immediately and then every 100 ms, about ten times a second, until
    // onDestroy cancels the timer.
    timer.schedule(updateTask, 0, 100);     
    }
    
    private ServiceConnection serviceConnection=new ServiceConnection() 
    {
	@Override
	public void onServiceConnected(ComponentName name,IBinder iBinder) 
	{
	try
	{	
		MainService.LocalBinder binder=(MainService.LocalBinder)iBinder;
		service=binder.getService();
	}catch(Exception e){}
	
	try 
	{
		// The album id is read again on every connection, so after onNewIntent has replaced the
		// intent, the next bind shows the new album.
		albumId=getIntent().getLongExtra("albumid",-1);
    }catch(Exception e)
    {}	
	try 
	{
	Uri sArtworkUri=Uri.parse("content://media/external/audio/albumart"); 
	ContentResolver res=getContentResolver(); 
	BitmapFactory.Options options=new BitmapFactory.Options();
	// Unlike the poller's half-size decode, the large top art is decoded at full resolution.
	options.inSampleSize=1;
	Uri albumArtUri=ContentUris.withAppendedId(sArtworkUri,albumId); 
	// This local variable hides the field, so the top art never replaces the bitmap the poller
	// keeps.
	Bitmap albumBitmap;
	InputStream in=null;  
		try 
		{
			in=res.openInputStream(albumArtUri);
			albumBitmap=BitmapFactory.decodeStream(in,null,options);
			in.close();
		}
		catch(Exception e) 
		{ 
		   albumBitmap=null;
		}
	if(albumBitmap==null)
	{
	albumArtTop.setImageDrawable(getResources().getDrawable(R.drawable.albumart1));
	}
	else
	{
	albumArtTop.setImageBitmap(albumBitmap);	
	}	
	}catch(Exception e){}
		
	// The list and the album id array are built before serviceBound turns true, so taps and the
	// poller never see a bound service with no queue ids.
	refreshList(); 
	serviceBound=true;
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
	    // Only the flag is cleared, and the stale service reference stays in the field.
	    serviceBound=false;
	}
    };
    
    public void refreshList()
    { 
    	try{
    	// Saving the scroll position first lets a refresh replace the adapter without jumping back
    	// to the top.
    	listState=songList.onSaveInstanceState();
    	}catch(Exception e){}
    	   
    	try{
        allSongs=service.getSongs();    
        // The comparator upper-cases both titles, so the sort ignores case: "abba" and "ABBA"
        // compare equal.
        Collections.sort(allSongs,new Comparator() 
        {
		public int compareByTitle(Song a,Song b) {return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());}
        public int compare(Object a,Object b) {return compareByTitle((Song)a,(Song)b);}
        });
    	}catch(Exception e){}
    	
    	try{
    	// a failed lookup still rebuilds the album list below
    	try{
    	// If no song has this album id, albumName keeps its previous value, which is null on the
    	// first run.
    	for(int i=0;i<allSongs.size();i++)
    	{
    		if(allSongs.get(i).getAlbumId()==albumId)
    		{
    			albumName=allSongs.get(i).getAlbum();
    			albumArtist=allSongs.get(i).getArtist();
    			break;
    		}
    	}
    	}catch(Exception e){}
    	
        albumSongs=new ArrayList<Song>();
       
        for(int j=0;j<allSongs.size();j++)
        {
        	// Songs are matched by album name, not by id, so any song whose album title equals
        	// albumName is included. A null albumName matches nothing and gives an empty list.
        	if(allSongs.get(j).getAlbum().equals(albumName))
        	albumSongs.add(allSongs.get(j));
        }
        
        Collections.sort(albumSongs,new Comparator() 
        {
    	// Track numbers are subtracted, so the list is in ascending track order: 3 minus 5 is
    	// negative and puts track 3 first.
    	public int compareByTrack(Song a,Song b) {return a.getTrackNumber()-b.getTrackNumber();}
        public int compare(Object a,Object b) {return compareByTrack((Song)a,(Song)b);}
        });
    	}catch(Exception e){}  
    	
        try{
        albumSongIds=new long[albumSongs.size()];
        for(int i=0;i<albumSongIds.length;i++)
			albumSongIds[i]=albumSongs.get(i).getId(); 
        
        // The queue is replaced only when it is this album's own queue, named as playSong names it.
        // A queue belonging to another list is left alone.
        if(service.getQueueName().equals(albumName+" ("+getString(R.string.album)+")"))
			service.replaceQueue(albumSongIds);
        
        }catch(Exception e){}
    	  
        try{
        // A new adapter is built on every refresh, for example after a delete or a playlist
        // change.
        songAdapter=new SongListAdapter2(this,albumSongs);
        songList.setAdapter(songAdapter);
        }catch(Exception e){}
           
        try
        {
        // The singular word is used only for exactly one song, so zero songs reads "0" with the
        // plural word.
        String nsongs=Integer.toString(albumSongs.size());
        if(albumSongs.size()==1)
        nsongs=nsongs+" "+getResources().getString(R.string.song);
        else
        nsongs=nsongs+" "+getResources().getString(R.string.songs);
        
        headerText.setText(albumName);
        albumText.setText(albumName);
		artistText.setText(albumArtist);
		tracksText.setText(nsongs);

        }catch(Exception e){}
        
        try{
        songList.onRestoreInstanceState(listState); 
       }catch(Exception e){}
   }
    
   @Override
   public void onStart() 
   {
    super.onStart(); 
    try
    {    
    serviceIntent=new Intent(this,MainService.class);
    // From API 26 the service has to be started with startForegroundService. Starting it before
    // binding keeps it running after this activity unbinds.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
    {
	startForegroundService(serviceIntent);
    }
    else
    {
    startService(serviceIntent); 	
    }
    
    // Binding only when not yet bound avoids a second connection if onStart runs again while still
    // bound.
    if(!serviceBound)
    bindService(serviceIntent,serviceConnection,Context.BIND_AUTO_CREATE);
    
    }catch(Exception e){}
   } 
 
    
   @Override
   public void onDestroy()
   {
    try
    {      
    // Stops further polls. Without this, the timer thread would keep posting to the handler after
    // the activity is gone.
    timer.cancel();
    }
    catch(Exception e){}
    super.onDestroy();
   }
    
    /**
     * Pager adapter with exactly one page, the song list.
     */
    public class AlbumPagerAdapter extends PagerAdapter 
    { 
       
        public AlbumPagerAdapter() { super(); }
        
        @Override
      	public int getCount() { return 1; }
        
        @Override
      	public Object instantiateItem(ViewGroup container,int position) 
      	{
         View v=getPageView(position);
         ((ViewPager)container).addView(v,0);
         return v;
        }
        
        @Override
      	public void destroyItem(ViewGroup container,int position,Object obj)
        {
         ((ViewPager)container).removeView((View)obj);  
        }
        
        @Override   
      	public boolean isViewFromObject(View view,Object obj) { return view==(View)obj; }
        
        public View getPageView(int position)
        {
         return AlbumSongs.this.getPageView(position);
        }
    }
    
    /**
     * Every position, including 0, returns the same songList instance.
     */
    public View getPageView(int position)
    {
    switch(position)
	{
	case 0 :
	return songList;		    
	default :
	return songList;
	}
    }
    
    /**
     * Adds one item per service playlist below the menu's own items, with item id j and order j+1.
     * A chosen id that is not makeplaylist is treated as that playlist index: the third playlist
     * has id 2 and resolves to getPlaylists().get(2).
     */
    public void showSongMenu(final long songId,View view)
    { 
    	try{
    		PopupMenu songmenu=new PopupMenu(this,view);
    		getMenuInflater().inflate(R.menu.popupmenu7,songmenu.getMenu());	 
    		try{
    		if (serviceBound)
			{
		    for (int j=0;j<service.getPlaylists().size();j++)
			songmenu.getMenu().add(1,j,j+1,getResources().getString(R.string.add_to)+" "+service.getPlaylists().get(j).getTitle());
			}
    		}catch(Exception e){}
    		
    		songmenu.show();
    		
    		songmenu.setOnMenuItemClickListener(new OnMenuItemClickListener() 
		    {
		   	@Override
		    public boolean onMenuItemClick(MenuItem item) 
		    {
		   		try
				{ 
		   			if (item.getItemId()==R.id.makeplaylist) 
		   			{
		   				createPlaylist(songId);
					}	
		   			else
		   			{
		   				addToPlaylist(songId,item.getItemId());	
		   			}	
				}catch(Exception e){}
			    return false;
		    } 
		    });
    		
    	}catch(Exception e){}
    }
    
    public void confirmDelete(final long songId)
    {
    	try{
    	// A confirmed delete calls refreshList at once so the removed row disappears.
    	AlertDialog.Builder dialog=new AlertDialog.Builder(this); 
      	dialog.setTitle(getResources().getString(R.string.delete_song)); 
    	dialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() 
        {
        @Override   
		public void onClick(DialogInterface dialog,int whichButton)
		{
        	if(serviceBound)
        	{
        		service.deleteSong(songId);
        		refreshList();
        	}	
        	dialog.cancel();
		}
	    });
     dialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() 
     {
     @Override 
     public void onClick(DialogInterface dialog,int whichButton)
     {
	 dialog.cancel(); 
	 }
	 }); 
     dialog.show();
     }catch(Exception e){}
    } 
    
    public void addToPlaylist(long songId,int index)
    {
    	try{
	    	// The index must still be valid against the current playlist list; an out-of-range
	    	// index throws and is swallowed.
	    	if (serviceBound)
			service.addToPlaylist(songId,service.getPlaylists().get(index).getId()); 
    	}catch(Exception e){}
    }
    
    
    /**
     * Row tap handler that follows the same steps as playSong, taking the id from the tapped
     * view's DetailViewHolder tag. The album queue is installed only when the service's queue has
     * a different name. Tapping the current song while paused resumes it, tapping it while it
     * plays does nothing, and in stream mode it always restarts through playSong.
     */
    public void albumsongclicked(View v)
    {
    	try
    	{
    	if(serviceBound)
		{
		if(!service.getQueueName().equals(albumName+" ("+getString(R.string.album)+")"))
		{
			service.setQueue(albumSongIds);
			service.setQueueName(albumName+" ("+getString(R.string.album)+")");
		}
		if((service.getCurrentSongId()==((DetailViewHolder)v.getTag()).id)&&(!isStreamMode))
		{
			if(!service.isPlaying())
			{
			  service.resumePlayback();
			}
		}
		else
		{
		service.playSong(((DetailViewHolder)v.getTag()).id);
		}	
		}
    	}catch(Exception e){}
    }
    
    public void openMenu(View v) 
    { 
    	try
    	{
    		PopupMenu popup=new PopupMenu(this,v);
			getMenuInflater().inflate(R.menu.popupmenu1,popup.getMenu());	
			popup.show();
			// v is the menu button inside a row, so the DetailViewHolder tag is read from its
			// parent row view.
			final long songId=((DetailViewHolder)((View)v.getParent()).getTag()).id;
			
			popup.setOnMenuItemClickListener(new OnMenuItemClickListener() 
		    {
		   	@Override
		    public boolean onMenuItemClick(MenuItem item) 
		    {
		   		try
				{ 
		   			if (item.getItemId()==R.id.play) 
		   			{
		   				playSong(songId);
					}
		   			else if (item.getItemId()==R.id.playnext) 
		   			{
		   				playNext(songId);
		   			}
		   			else if (item.getItemId()==R.id.addtofav) 
		   			{
		   				if(serviceBound)
		   				service.addToFav(songId);
		   			}
		   			else if (item.getItemId()==R.id.addtoplaylist) 
		   			{
		   				showSongMenu(songId,v);		   				
		   			}
		   			else if (item.getItemId()==R.id.setring) 
		   			{
		   				setAsRingtone(songId);
		   			}
		   			else if (item.getItemId()==R.id.share) 
		   			{
		   				shareSong(songId);			   				
		   			}
		   			else if (item.getItemId()==R.id.details) 
		   			{
		   				showDetails(songId);			   				
		   			}
		   			else if (item.getItemId()==R.id.delete) 
		   			{
		   				confirmDelete(songId);
		   			} 
				}catch(Exception e){}
								
			return false;
			} 
			});
    	}catch(Exception e){}
    }
    

    public void showDetails(long songId) 
	{
    	try
    	{
		Song songe=null;
			int flag=0;
			
			    // The song is found in allSongs by id. When no song matches, flag stays 0 and no
			    // dialog is shown.
			    for(int j=0;j<allSongs.size();j++)
			    {
			    	if(allSongs.get(j).getId()==songId)
			    	{
			    		songe=allSongs.get(j);
			    		flag=1;
			    		break;
			    	}
			    }
			
			if(flag==0)
			{
				
			}
			else
			{
				LayoutInflater inflater=LayoutInflater.from(AlbumSongs.this);
			    LinearLayout dialog_layout=(LinearLayout)inflater.inflate(R.layout.detailslayout,null);
			    
			    TextView name=(TextView)dialog_layout.findViewById(R.id.name);
			    TextView album=(TextView)dialog_layout.findViewById(R.id.album);
			    TextView artist=(TextView)dialog_layout.findViewById(R.id.artist);
			    TextView dur=(TextView)dialog_layout.findViewById(R.id.dur); 
			    TextView s=(TextView)dialog_layout.findViewById(R.id.samplerate);
			    TextView c=(TextView)dialog_layout.findViewById(R.id.chnls); 
			    TextView b=(TextView)dialog_layout.findViewById(R.id.bitrate);
			    TextView file=(TextView)dialog_layout.findViewById(R.id.file);
			    TextView directory=(TextView)dialog_layout.findViewById(R.id.dir);
			    TextView size=(TextView)dialog_layout.findViewById(R.id.size); 
			    
			    MediaExtractor mex=new MediaExtractor();
				try 
			    {
				mex.setDataSource(songe.getPath());
			    }catch(Exception e)
			    {
			    }
			    // Only the first track is read. If setDataSource failed there is no format, and the
			    // dialog shows 0 for the sample rate and channels.
			    MediaFormat mf=null;
			    try { mf=mex.getTrackFormat(0); } catch (Exception e) { }
			    mex.release();
			    
			    int bitRate=0,sampleRate=0,channels=0;
			    try
			    {
			    sampleRate=mf.getInteger(mf.KEY_SAMPLE_RATE);
			    }catch(Exception e){}
			    
			    try
			    {
			    channels=mf.getInteger(mf.KEY_CHANNEL_COUNT);
			    }catch(Exception e){}
			    
			    File mp3file=new File(songe.getPath());
				// length() is in bytes. actSize keeps the bytes and sizekb becomes the bit count
				// after the multiply by 8.
				long sizekb=mp3file.length();
			    long actSize=sizekb;
			    sizekb=sizekb*8L;
			    // tenths of a megabyte
			    int len=(int)(actSize/104857L);
			    Float ActualSize=len/10f;
			    String sz=Float.toString(ActualSize)+" MB";
			    long milliSecond=songe.getDuration();
			    // 185,000 ms becomes 185 s, which is 3 min and 5 s, shown as "3:05" because
			    // seconds under 10 get a leading zero.
			    long second=milliSecond/1000;
			    long min=second/60;
			    second=second%60;
			    String duration;
			    if(second<10)
			    {
				duration=Long.toString(min)+":"+"0"+Long.toString(second);
			    }
			    else
			    {
				duration=Long.toString(min)+":"+Long.toString(second);
			    }
			    
				try
			    {
			    // Bits times 1000 divided by ms times 1024 gives kbit/s with 1024 bits to the
			    // kilobit. 5,242,880 bytes over 185,000 ms gives 221 kbps. A zero duration throws
			    // an ArithmeticException, which is caught, and 0 is shown.
			    bitRate=(int)((sizekb*1000L)/(songe.getDuration()*1024L));
				}catch(Exception e){}

			    s.setText(Integer.toString(sampleRate)+" Hz");
			    b.setText(Integer.toString(bitRate)+" kbps");
	            c.setText(Integer.toString(channels));
			   
	            name.setText(songe.getTitle());
			    album.setText(songe.getAlbum());
			    artist.setText(songe.getArtist());
				dur.setText(duration);

				file.setText(mp3file.getName());
				directory.setText(mp3file.getParent());
				size.setText(sz);
				
				AlertDialog.Builder dialog=new AlertDialog.Builder(AlbumSongs.this); 
				dialog.setTitle(getResources().getString(R.string.details)); 
				dialog.setView(dialog_layout);
				dialog.show();
			}
    	}catch(Exception e){}
	}
    
    public void setAsRingtone(long songId)
    {
    	try
    	{
			// Points the default ringtone at the MediaStore audio entry with this id. Without the
			// write-settings permission this throws and the catch below handles it.
			RingtoneManager.setActualDefaultRingtoneUri(AlbumSongs.this,RingtoneManager.TYPE_RINGTONE,ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,songId));
		    Toast.makeText(getApplicationContext(),getResources().getString(R.string.ringtone_set),Toast.LENGTH_SHORT).show();	
    	}
    	catch (Exception e) 
	   	{
	   		try
	   		{
		   		// From API 23, a missing write-settings grant shows a toast and opens the system
		   		// screen for granting it. Any other failure is dropped silently.
		   		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
		   		{
		   			if (!android.provider.Settings.System.canWrite(this))
		   			{
		   				Toast.makeText(getApplicationContext(),getResources().getString(R.string.write_settings_permission_required),Toast.LENGTH_LONG).show();
		   				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		   				intent.setData(Uri.parse("package:renvania.poweraudio.musicplayer"));
		   				startActivity(intent);
		   			}
		   		}
	   		}
	   		catch(Exception ex){}
	   	}
    }
    
    public void shareSong(long songId)
    {
    	try
    	{
    	// Shares the song as a MediaStore content URI with the generic audio type, through a
    	// chooser.
    	Uri uri=ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);   
	    Intent shareIntent=new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM,uri) ;
        startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.share_song)));	
    	}catch(Exception e){}
    }
    
    public void playNext(long songId)
    {
    	try
    	{
			// The id is handed to the service's pending-song slot and is not added to this
			// activity's queue array.
			if(serviceBound)
			service.setPendingSong(songId);
			
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.will_be_played_next),Toast.LENGTH_SHORT).show();

    	}catch(Exception e){}    	
    }
    
    /**
     * Installs this album's queue, named "<album> (<album word>)", when the service holds another
     * queue. It then either resumes the current non-stream song or asks the service to play the
     * chosen id.
     */
    public void playSong(long songId)
    {
    	try{
    		if(serviceBound)
			{
    		if(!service.getQueueName().equals(albumName+" ("+getString(R.string.album)+")"))
    		{
    		service.setQueue(albumSongIds);
    		service.setQueueName(albumName+" ("+getString(R.string.album)+")");
    		}
    		if((service.getCurrentSongId()==songId)&&(!isStreamMode))
    		{
    		if(!service.isPlaying())
    		{
    		service.resumePlayback();
    		}
    		}
    		else
    		{
    		service.playSong(songId);
    		}	
    		}
    	}catch(Exception ex){}			
    }
    
    public void createPlaylist(long songId)
    {
    	try{
    	// The new playlist starts with just this one song.
    	final ArrayList<Long> songIds=new ArrayList<Long>();
    	songIds.add(songId);
    	AlertDialog.Builder dialog=new AlertDialog.Builder(AlbumSongs.this); 
		final EditText input=new EditText(AlbumSongs.this);
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setTitle(getResources().getString(R.string.create_playlist)); 
		dialog.setView(input);
	    dialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() 
	    {
	    @Override   
	    public void onClick(DialogInterface dialog,int whichButton)
	    {
		    String playlistName=input.getText().toString();
		    if (serviceBound)
		    {
		    	// An empty name creates nothing, but the dialog still closes.
		    	if(!playlistName.equals(""))
		    	{
		    	service.createPlaylistWithSongs(songIds,playlistName);
		    	refreshList();
		    	}
		    }
		    dialog.cancel();
	    }
	    });
	
	    dialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() 
	    {
	    @Override    
	    public void onClick(DialogInterface dialog,int whichButton)
	    {
		dialog.cancel(); 
	    }
	    }); 
	    dialog.show();  
   }catch(Exception e){}
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    super.onNewIntent(intent);
    // Brought to the front for another album: the next connection reads the new intent.
    setIntent(intent);
    }
    
    @Override
    public void onResume()
    {
		 // The theme is reapplied on every resume, so a change made in Settings shows when this
		 // screen returns.
		 applyTheme();
		 super.onResume();
    }
    
    public void applyTheme()
    {
    try
    {
    themeIndex=themePrefs.getInt("theme",0);
	// Themes 0 to 2 use the built-in images. Theme -1 uses a custom wallpaper file with the first
	// header image, and leaves the current images in place if that file is missing. Any other
	// value falls back to theme 0.
	if ((themeIndex>=0)&&(themeIndex<3))
	{
		backImage.setImageResource(backgroundImages[themeIndex]); 
		headerLayout.setBackgroundResource(headerImages[themeIndex]);
		bottomLayout.setBackgroundResource(headerImages[themeIndex]);
	}
	else if (themeIndex==-1)
	{
		File f=new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio"+"/customwall.png");
		if(f.exists())
		{ 
			Bitmap myBitmap=BitmapFactory.decodeFile(f.getAbsolutePath());
			Drawable bg=new BitmapDrawable(myBitmap); 
			backImage.setImageDrawable(bg);
			
			headerLayout.setBackgroundResource(headerImages[0]);
			bottomLayout.setBackgroundResource(headerImages[0]); 
		}
	}
    else
    {
	backImage.setImageResource(backgroundImages[0]);
	headerLayout.setBackgroundResource(headerImages[0]);
	bottomLayout.setBackgroundResource(headerImages[0]);
	}
    }catch(Exception e){} 
    }
    
    
    public void searchClicked(View v)
    {
    	try
    	{
    	intent=new Intent(getApplicationContext(),SearchActivity.class);
    	try
	    {
		// REORDER_TO_FRONT brings an existing instance of the activity forward instead of stacking
		// a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    }catch(Exception e){}
		startActivity(intent);
    	}catch(Exception e){}
    }
    
    public void refreshClicked(View v)
    {
    	try
    	{
    	if(serviceBound)
		{
		// The service reloads songs, playlists and genres before the list is rebuilt from its new
		// data.
		service.loadSongs();
		service.loadPlaylists();
		service.loadGenres();
		}
    	refreshList();
    	}catch(Exception e){}
    }
    
    public void bottomClicked(View v)
    {
    	try
    	{
    	intent=new Intent(getApplicationContext(),PlayerActivity.class);  
        try
	    {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    }catch(Exception e){}
	    startActivity(intent);
    	}catch(Exception e){}
    } 
    
    public void multiClicked(View v)
    {
    	openMultiSelect();
    }
    
    public void openMultiSelect()
    { 
    	try 
        {
    	// The first visible row and its pixel offset are passed on with the album id. On an empty
    	// list getChildAt(0) is null, the call throws, and nothing opens.
    	int index=songList.getFirstVisiblePosition(); 
        int top=songList.getChildAt(0).getTop(); 
    	intent=new Intent(getApplicationContext(),MultiSelectAlbumSongs.class);
    	try
	    {
	    intent.putExtra("tmp1",index);
		intent.putExtra("tmp2",top);
	    intent.putExtra("intentextra","album");
	    intent.putExtra("albumid",albumId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    }catch(Exception e){}
	    
	    startActivity(intent);
        }catch(Exception e){}
    }
    
    public void backClicked(View v)
    {
    	try
    	{
        finish();	
    	}catch(Exception e){}
    }
    
    public void showSleepTimer()
    {
        try 
        {
    	if(serviceBound)
       	{
   	    // A nonzero delay means a timer is already running. It is shown in whole minutes, so
   	    // 90,000 ms reads as 1 minute. Answering yes cancels it and asks for a new one.
   	    if (service.getTimerDelay()!=0)
   	    {
   	    	AlertDialog.Builder dialog=new AlertDialog.Builder(AlbumSongs.this); 
			dialog.setTitle(getResources().getString(R.string.timer_already_set));
			dialog.setMessage(getResources().getString(R.string.timer_is_running_for)+" "+Long.toString(service.getTimerDelay()/(60*1000))+" "+getResources().getString(R.string.minutes)+", "+getResources().getString(R.string.do_you_want_to_cancel_timer));
			dialog.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() 
			{
			@Override   
		    public void onClick(DialogInterface dialog,int whichButton)
	        {
			service.cancelSleepTimer();
			setSleepTimer();
			dialog.cancel();  
			}
			});
	        dialog.setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() 
	        {
			@Override   
		    public void onClick(DialogInterface dialog,int whichButton)
	        {
			dialog.cancel();  
			}
			}); 
		    dialog.show();
   	    }
        else
        {
        setSleepTimer();
        }      
       	}
        }catch(Exception e){}
    }
    
    public void setSleepTimer()
    {
        try 
        {
        final EditText minutes=new EditText(AlbumSongs.this);
        minutes.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		try
		{
		minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
		}catch(Exception e){}
        
        AlertDialog.Builder dialog=new AlertDialog.Builder(AlbumSongs.this); 
		dialog.setTitle(getResources().getString(R.string.sleep_timer_2));
		dialog.setView(minutes);
        dialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() 
        {
        @Override   
		public void onClick(DialogInterface dialog,int whichButton)
		{
		long min=0;
		try 
		 {
		 // Non-numeric input throws here and leaves min at 0, so nothing starts and no toast is
		 // shown. "700" shows the range toast, and "30" starts a timer of 1,800,000 ms.
		 min=Long.parseLong(minutes.getText().toString());
		 if ((min<1)||(min>600))
		 {
		 Toast.makeText(getApplicationContext(),getResources().getString(R.string.enter_between_1_600_minutes),Toast.LENGTH_SHORT).show();
		 }
		 }catch(Exception e){}
		 if((min>0)&&(min<=600)) 
		 {
		 if(serviceBound)
		 {
		 service.startSleepTimer(min*60*1000);
		 Toast.makeText(getApplicationContext(),getResources().getString(R.string.music_will_stop_after)+" "+Long.toString(min)+" "+getResources().getString(R.string.minutes),Toast.LENGTH_SHORT).show();
		 }
		 }
		 dialog.cancel();  
		 }
		});
	    dialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() 
	    {
			@Override  
		    public void onClick(DialogInterface dialog,int whichButton)
	        {
			dialog.cancel();  
			}
		}); 
		dialog.show();
        }catch(Exception e){}
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    { 
	 super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    { 
	super.onSaveInstanceState(savedInstanceState);
    } 
    
      
    @Override
    public void onStop() 
    {
	try
    {
    // The poll timer keeps running after unbinding, but every tick skips its work once
    // serviceBound is false.
    if(serviceBound)
    {
    unbindService(serviceConnection);
    serviceBound=false;
    }  
    }catch(Exception e){} 
    super.onStop();
    }
    
    @Override  
    public void onBackPressed() 
    {
	    super.onBackPressed();
    }
    
    @Override  
    public void onPause()
    {
    super.onPause(); 
	try{
    // Zero resources for both animations turn off the transition when leaving this screen.
    overridePendingTransition(0,0);
	}catch(Exception e){}
    }
}
