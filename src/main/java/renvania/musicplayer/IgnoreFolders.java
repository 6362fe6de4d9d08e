/*
 * Shows the folders that the music service is told to ignore, and lets the user remove one or open
 * another screen to add more. The folder list lives in a single ListView, which a one-page
 * ViewPager shows. On start the activity starts and binds MainService. Once the service connects,
 * the list is reloaded from it and reloaded again after each removal. A 100 ms timer, run only
 * while bound, asks the service for the current track and reloads the album art into a field
 * whenever the song id or URI changes.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import renvania.poweraudio.musicplayer.R;

public class IgnoreFolders extends android.support.v7.app.AppCompatActivity
{
    LinearLayout rootLayout,headerLayout;
    ImageView backImage;
    LayoutInflater inflater;
    ViewPager viewPager;
    FolderPagerAdapter pagerAdapter;
    TextView headerText;
    Intent serviceIntent,chooseIntent;
    boolean serviceBound= false;
    MainService service;
    SharedPreferences themePrefs,settingsPrefs;
    SharedPreferences.Editor prefsEditor;
    FolderAdapter adapter;
    ArrayList<String> ignoredFolders;
    Typeface typeface;
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    /**
     * Paired with headerImages by index: theme value n in 0..2 uses entry n of both arrays.
     */
    int[] backgroundImages = {R.drawable.z_bk_1,R.drawable.z_bk_2,R.drawable.z_bk_3};
    int[] headerImages = {R.drawable.z_h_1,R.drawable.z_h_2,R.drawable.z_h_3};
    int themeIndex=0;
    /**
     * ListView scroll state, saved just before the adapter is swapped and restored right after, so
     * reloading the list keeps the user's position.
     */
    Parcelable listState = null;
    ListView listView;
    boolean keepScreenOn=false;
    Bitmap albumBitmap;
    boolean artLoaded = false;
    int pendingCount=0;
    /**
     * Starts at -1 so that the first poll sees a change, as long as the service reports a
     * different id.
     */
    long currentSongId = -1;
    Uri currentUri;

    /**
     * Opens the picker for new ignored folders. When this screen comes back after being stopped,
     * onStart rebinds the service and onServiceConnected reloads the list.
     */
    public void addClicked(View v)
    {
        try
        {
            chooseIntent = new Intent(getApplicationContext(),ChooseIgnoreFolders.class);

            try
            {
                // Together with overridePendingTransition in onPause, this makes the switch
                // between the two screens happen without animation.
                chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch (Exception ex){}

            startActivity(chooseIntent);
        }
        catch (Exception ex){}
    }

    /**
     * Both branches return the same ListView, so every page position the adapter asks for gets the
     * one list.
     */
    public View getPageView(int position)
    {
        if(position==0)
        {
            return listView;
        }

        return listView;
    }


    public void backClicked(View v)
    {
        finish();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            try
            {
                // If the cast fails, service stays null. The refresh below then keeps the old
                // list, because its service call throws and is caught.
                MainService.LocalBinder mBinder = (MainService.LocalBinder) iBinder;
                service = mBinder.getService();
            }
            catch (Exception ex){}

            // Runs before serviceBound is set, so the timer does not poll until the first list
            // load has been attempted.
            refreshFolderList();

            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Uses the ListView built in onCreate and the bound service, and is called on connect and
     * after each removal.
     */
    public void refreshFolderList()
    {
        try
        {
            listState = listView.onSaveInstanceState();
        }
        catch (Exception ex){}


        try
        {
            // If service is null or the call throws, ignoredFolders keeps its previous value (null
            // on the first load), and the adapter below is built from that.
            ignoredFolders = service.getIgnoreFolders();
        }
        catch (Exception ex){}



        try
        {
            adapter = new FolderAdapter(this,ignoredFolders);
            listView.setAdapter(adapter);
        }
        catch (Exception ex){}

        try
        {
            listView.onRestoreInstanceState(listState);
        }
        catch (Exception ex){}
    }

    /**
     * Reads the saved theme on every onResume, so a theme changed on another screen shows when the
     * user returns here.
     */
    public void applyTheme()
    {
        try
        {
            themeIndex = themePrefs.getInt("theme",0);

            // For example, theme 2 gives z_bk_3 as background and z_h_3 as header.
            if(themeIndex>=0&& themeIndex<3)
            {
                backImage.setImageResource(backgroundImages[themeIndex]);
                headerLayout.setBackgroundResource(headerImages[themeIndex]);
            }

            // -1 selects the user's custom wallpaper
            else if(themeIndex==-1)
            {
                File customizedImage = new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");
                // If the file is missing, neither view is changed, so whatever was set before
                // stays.
                if(customizedImage.exists() )
                {
                    Bitmap bmp = BitmapFactory.decodeFile(customizedImage.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(bmp));
                    headerLayout.setBackgroundResource(headerImages[0]);
                }

            }

            else
            {
                // Any other stored value falls back to the first theme's images.
                backImage.setImageResource(backgroundImages[0]);
                headerLayout.setBackgroundResource(headerImages[0]);
            }
        }

        catch (Exception ex){}
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ignorefolders);

        // placeholder uri until the service reports the current track
        try
        {
            currentUri = Uri.parse("one://one");
        }
        catch (Exception ex){}


        rootLayout = findViewById(R.id.root);
        backImage = findViewById(R.id.back_img);
        headerLayout = findViewById(R.id.header);

        inflater = LayoutInflater.from(this);
        // Inflated with no parent, because the pager adapter adds it to the ViewPager itself. It
        // must exist before setAdapter below, as instantiateItem returns this view.
        listView = (ListView) inflater.inflate(R.layout.listview,null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true,new DepthPageTransformer());
        pagerAdapter = new FolderPagerAdapter();
        viewPager.setAdapter(pagerAdapter);


        try
        {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            prefsEditor = settingsPrefs.edit();

            keepScreenOn = settingsPrefs.getBoolean("keepscreenon",false);
        }
        catch (Exception ex){}



        try
        {
            headerText = (TextView) findViewById(R.id.headertxt);
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
        }
        catch (Exception ex){}


        try
        {
            if(keepScreenOn)
            {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception ex){}


        timer = new Timer();
        // Created on the UI thread, so the posted Runnable runs there and touches the fields and
        // the service only from that thread.
        handler = new Handler();


        // polls the service and reloads the album art whenever the track changes
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(serviceBound)
                        {
                            try
                            {
                                // Either a new song id or a different URI string starts a reload.
                                // If the service returns a null URI, the outer catch skips this
                                // tick.
                                if(currentSongId!=service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString()))
                                {
                                    // Cleared on every track change. No shown code sets it to
                                    // true.
                                    artLoaded = false;
                                    currentSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();

                                    // While the URI is still the placeholder, art is looked up by
                                    // the service's current album id in the else branch, not by
                                    // the track's scheme.
                                    if(!currentUri.toString().equals("one://one"))
                                    {
                                        if (currentUri.getScheme().equals("content"))
                                        {
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            InputStream in = null;
                                            BitmapFactory.Options bfo = new BitmapFactory.Options();

                                            bfo.inSampleSize = 1;
                                            // content URIs get the art from the media store's
                                            // album-art path, using the album id appended to that
                                            // base URI.
                                            Uri trackArt = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());

                                            try
                                            {
                                                in = res.openInputStream(trackArt);

                                                albumBitmap = BitmapFactory.decodeStream(in, null, bfo);
                                                in.close();
                                            }
                                            catch (Exception ex)
                                            {
                                                albumBitmap = null;
                                            }
                                        }
                                        else if (currentUri.getScheme().equals("file"))
                                        {
                                            BitmapFactory.Options bfo = new BitmapFactory.Options();
                                            bfo.inSampleSize = 1;

                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();

                                            try
                                            {
                                                mmr.setDataSource(currentUri.getPath());
                                            }
                                            catch (Exception ex){}

                                            byte[] art = null;

                                            // When the track has no embedded picture, art is null.
                                            // art.length then throws, and the catch below sets
                                            // albumBitmap to null.
                                            art = mmr.getEmbeddedPicture();
                                            try { mmr.release(); } catch (Exception e) { }

                                            try
                                            {
                                                albumBitmap = BitmapFactory.decodeByteArray(art, 0, art.length, bfo);
                                            }
                                            catch (Exception ex)
                                            {
                                                albumBitmap = null;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        InputStream in = null;
                                        BitmapFactory.Options bfo = new BitmapFactory.Options();

                                        bfo.inSampleSize = 1;
                                        Uri trackArt = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());

                                        try
                                        {
                                            in = res.openInputStream(trackArt);

                                            albumBitmap = BitmapFactory.decodeStream(in, null, bfo);
                                            in.close();
                                        }
                                        catch (Exception ex)
                                        {
                                            albumBitmap = null;
                                        }
                                    }

                                }
                            }
                            catch (Exception ex){}
                        }
                    }
                });
            }
        };

        // Starts at once and repeats every 100 ms on the Timer's own thread. Each run only posts
        // work to the handler.
        timer.schedule(timerTask, 0, 100);
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Stops the polling thread, which would otherwise outlive the screen.
            timer.cancel();
        }
        catch (Exception e)
        {
        }
        super.onDestroy();
    }



    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            overridePendingTransition(0, 0);
        }
        catch (Exception ex){}
    }

    /**
     * Only acts while bound, and then reloads the list so the removed folder goes away.
     */
    public void onRemoveIgnoreFoldersClicked(View v)
    {
        try
        {
            // The tapped row carries a DetailViewHolder with the folder path. A missing or different
            // tag is swallowed by the catch.
            DetailViewHolder tag = (DetailViewHolder) v.getTag();

            String folderpath = tag.path;

            if(serviceBound)
            {
                service.removeIgnoreFolder(folderpath);

                refreshFolderList();
            }
        }
        catch (Exception ex){}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume()
    {
        // Runs before super.onResume so the wallpaper is set before the screen shows.
        applyTheme();
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            serviceIntent = new Intent(this, MainService.class);

            // From API 26, a background-started service must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                startForegroundService(serviceIntent);
            }
            else
            {
                startService(serviceIntent);
            }

            // Binding also delivers onServiceConnected, which loads the list. The flag check
            // avoids binding twice.
            if (!serviceBound)
            {
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        catch (Exception ex){}
    }

    @Override
    public void onStop()
    {
        try
        {
            if(serviceBound)
            {
                // serviceBound is cleared here, so the timer skips its polling while the screen is
                // stopped.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch (Exception ex){}

        super.onStop();
    }


    /**
     * Holds a single page. The page object is the view itself, which is why isViewFromObject can
     * compare by identity.
     */
    public class FolderPagerAdapter extends android.support.v4.view.PagerAdapter
    {
        @Override
        public int getCount()
        {
            return 1;

        }

        @Override
        public Object instantiateItem(ViewGroup parent, int position)
        {
            View view = getPageView(position);
            ((ViewPager) parent).addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup parent, int position, Object object)
        {
            ((ViewPager) parent).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == ((View) object);
        }
        public View getPageView(int position)
        {
            return IgnoreFolders.this.getPageView(position);
        }
    }

}
