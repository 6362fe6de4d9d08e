/*
 * Shows one list page of music folders, made by grouping the songs from MainService by parent
 * directory, and sends a tapped folder's path to the service as an ignored folder before
 * rebuilding the list. onStart starts and binds MainService, and onStop unbinds it. refreshList
 * runs when the binding connects and after each folder is added. A Timer posts a check to the main
 * thread every 100 ms that, while bound, compares the service's current song id and URI with
 * cached copies and decodes new album art into albumArt. Theme preferences pick the background and
 * header drawables on each resume.
 */
package renvania.musicplayer;

import android.support.v7.app.AppCompatActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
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
import android.support.v4.view.PagerAdapter;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import renvania.poweraudio.musicplayer.R;

public class ChooseIgnoreFolders extends AppCompatActivity {

    LinearLayout rootLayout , headerLayout;

    ImageView backImage;

    /**
     * Null until onServiceConnected runs; calls made on it before then throw inside the
     * surrounding try blocks and are ignored.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Set true only after the first refreshList in onServiceConnected, and false on disconnect or
     * in onStop; the poll does nothing while it is false, and onStart binds only when it is false.
     */
    boolean serviceBound = false;

    TextView headerText;

    /**
     * Values 0 to 2 index backgroundIds and headerIds, -1 selects the custom wallpaper file, and
     * any other value falls back to index 0.
     */
    int themeIndex = 0;

    LayoutInflater inflater;

    SharedPreferences themePrefs , settingsPrefs;
    SharedPreferences.Editor prefsEditor;

    ListView listView;

    IgnoreFolderAdapter folderAdapter;

    File rootFolder;
    /**
     * Starts at rootFolder's path; onBackPressed moves it up one parent per press.
     */
    String currentPath = "";

    /**
     * tracks is sorted by title ignoring case; folderGroups holds one Folder per distinct parent
     * directory of those tracks.
     */
    ArrayList<Song> tracks;
    ArrayList<Folder> folderGroups;

    Typeface typeface;

    Parcelable listState = null;

    ViewPager viewPager;

    PageAdapter pagerAdapter;

    /**
     * The last song URI seen by the poll, compared as a string with service.getCurrentUri().
     */
    Uri currentUri;
    Bitmap albumArt;
    boolean keepScreenOn = false;

    boolean artLoaded = false;
    int artAttempts = 0;

    /**
     * Starts at -1, so the first poll that gets any other id from the service counts as a change.
     */
    long currentTrackId = -1;

    Timer scanTimer;
    Handler uiHandler;
    TimerTask refreshTask;

    /**
     * Parallel arrays: one themeIndex picks a matching background and header.
     */
    int backgroundIds [] = {R.drawable.z_bk_1 , R.drawable.z_bk_2 , R.drawable.z_bk_3};
    int headerIds [] = {R.drawable.z_h_1 , R.drawable.z_h_2 , R.drawable.z_h_3};

    /**
     * The clicked view's tag must be a DetailViewHolder carrying the folder path; a wrong tag or
     * an unbound service throws, and the click then does nothing.
     */
    public void addThisFolder(View v){
        try{
            String path = ((DetailViewHolder)v.getTag()).path;
            service.addIgnoreFolder(path);
            refreshList();
        }catch (Exception e){}
    }

    /**
     * Every position yields the same listView, because the pager has a single page.
     */
    public View getPageView(int position) {
        View theView = listView;

        switch (position) {
            case 0: theView = listView;
                break;
            default: theView = listView;
        }

        return theView;
    }

    public void backClicked(View v){
        finish();
    }

    /**
     * Rebuilds the folder list in three guarded steps. If the service is not bound yet, tracks
     * keeps its previous value. A new adapter is set each time, so the list is redrawn from the
     * new groups.
     */
    public void refreshList(){

        try{
            tracks = service.getSongs();
            Collections.sort(tracks, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        }catch (Exception e){}

        try{
            folderGroups = new ArrayList<Folder>();
            boolean exist = false;
            // Linear search over the groups found so far. Example: /m/a/x.mp3, /m/b/y.mp3 and
            // /m/a/z.mp3 give folder "a" with two songs and folder "b" with one.
            for(int i = 0; i < tracks.size(); i++){
                String thePath = (new File(tracks.get(i).getPath())).getParent();
                exist = false;
                for(int j = 0; j < folderGroups.size(); j++){
                    if(thePath.equals(folderGroups.get(j).getPath())){
                        folderGroups.get(j).addSong(tracks.get(i));
                        exist = true;
                        break;
                    }
                }
                if(!exist){
                    String name = (new File(thePath)).getName();
                    // The folder id is taken from its first song in title order, and its name is
                    // the last segment of the directory path.
                    Folder oneGroup = new Folder(tracks.get(i).getId() , name , thePath);
                    folderGroups.add(oneGroup);
                    folderGroups.get(folderGroups.size() - 1).addSong(tracks.get(i));
                }
            }

            // Folders are listed by name ignoring case, so "beats" sorts before "Chill".
            Collections.sort(folderGroups, new Comparator<Folder>() {
                public int compare(Folder a, Folder b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
        }catch (Exception e){}

        try {
            folderAdapter = new IgnoreFolderAdapter(this, folderGroups);
            listView.setAdapter(folderAdapter);
        } catch (Exception e){}
    }

    /**
     * Example: theme 1 shows z_bk_2 with z_h_2, and theme 7 falls back to z_bk_1 with z_h_1. With
     * theme -1 and no wallpaper file, both views stay as they were.
     */
    public void applyTheme(){
        try {
            themeIndex = themePrefs.getInt("theme", 0);
            if(themeIndex >= 0 && themeIndex < 3){
                backImage.setImageResource(backgroundIds[themeIndex]);
                headerLayout.setBackgroundResource(headerIds[themeIndex]);
            }else{
                if(themeIndex == -1){
                    // The wallpaper is read from ".poweraudio/customwall.png" under the external
                    // storage directory; the header always uses the first theme's drawable.
                    File customWallFile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                    if(customWallFile.exists()){
                        Bitmap myBitmap = BitmapFactory.decodeFile(customWallFile.getAbsolutePath());
                        backImage.setImageDrawable(new BitmapDrawable(myBitmap));
                        headerLayout.setBackgroundResource(headerIds[0]);
                    }
                }else{
                    backImage.setImageResource(backgroundIds[0]);
                    headerLayout.setBackgroundResource(headerIds[0]);
                }
            }
        }catch (Exception e){}
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            try {
                // The binder must be MainService.LocalBinder; a cast failure leaves service null,
                // but refreshList still runs and serviceBound still becomes true.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                ChooseIgnoreFolders.this.service = binder.getService();
            } catch (Exception ce) {

            }

            refreshList();

            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    public void onBackPressed(){
        try {
            // Example: from /storage/emulated/0/Music one press moves to /storage/emulated/0, and
            // the next press leaves the screen. Any exception, such as a null rootFolder, also
            // falls through to the default back behaviour.
            if (!currentPath.equals(rootFolder.getPath())) {
                currentPath = (new File(currentPath)).getParent();
                refreshList();
            } else {
                super.onBackPressed();
            }
        }catch (Exception e){
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chooseignorefolders);

        try{
            // The same literal is checked by the poll to choose how album art is looked up.
            currentUri = Uri.parse("one://one");
        }catch (Exception e){}

        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerText = (TextView) findViewById(R.id.headertxt);
        inflater = LayoutInflater.from(this);

        // Inflated with no parent so that PageAdapter can add it to the pager itself.
        listView = (ListView)inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        pagerAdapter = new PageAdapter();
        viewPager.setAdapter(pagerAdapter);

        try {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            prefsEditor = settingsPrefs.edit();
            // When true, the window flag below keeps the display awake while this screen is shown.
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon" , false);
        }catch (Exception ex){}

        try{
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
        }catch (Exception ex){}

        try{
            if(keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }catch (Exception ex){}

        try{
            // From Android N on, the root is the primary shared storage path; older versions start
            // at the filesystem root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rootFolder = new File("/storage/emulated/0");
            }
            else{
                rootFolder = new File("/");
            }
            currentPath = rootFolder.getPath();

        }catch (Exception ex){}

        scanTimer = new Timer();
        uiHandler = new Handler();

        // Polls the service for track changes and reloads the album art
        refreshTask = new TimerTask() {

            @Override
            public void run(){
                // The TimerTask runs on the timer's own thread, so the work is posted to uiHandler
                // and runs on the main thread, including bitmap decoding.
                uiHandler.post(new Runnable() {
                    public void run() {
                        if(serviceBound){
                            try {
                                // A change in either the song id or the URI string triggers a new
                                // art lookup.
                                if(currentTrackId != service.getCurrentSongId() || !(currentUri.toString()).equals(service.getCurrentUri().toString())){
                                    artLoaded = false;
                                    currentTrackId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();

                                    // A content URI gets art from the media store's album art
                                    // table, and a file URI gets the picture embedded in the audio
                                    // file.
                                    if(!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {

                                            Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 1;

                                            Uri albumArtUri = ContentUris.withAppendedId(artworkUri, service.getAlbumId());
                                            InputStream imgIn = null;
                                            try {
                                                imgIn = res.openInputStream(albumArtUri);
                                                albumArt = BitmapFactory.decodeStream(imgIn, null, options);
                                                imgIn.close();
                                            }catch (Exception e){
                                                albumArt = null;
                                            }

                                        } else {
                                            if (currentUri.getScheme().equals("file")) {

                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                options.inSampleSize = 1;

                                                MediaMetadataRetriever metaRetriver;
                                                byte [] art;
                                                metaRetriver = new MediaMetadataRetriever();
                                                try {
                                                    metaRetriver.setDataSource(currentUri.getPath());
                                                }catch (Exception ce){}

                                                // Returns null when the file has no embedded
                                                // picture; art.length then throws, and the catch
                                                // below sets albumArt to null.
                                                art = metaRetriver.getEmbeddedPicture();
                                                try { metaRetriver.release(); } catch (Exception e) { }
                                                try {
                                                    albumArt=BitmapFactory.decodeByteArray(art, 0, art.length,options);
                                                } catch (Exception ce) {
                                                    albumArt = null;
                                                }
                                            }
                                        }
                                    }else{
                                        // While the URI still equals the initial literal, art is
                                        // looked up by service.getCurrentAlbumId() instead of
                                        // getAlbumId().
                                        Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;

                                        Uri albumArtUri = ContentUris.withAppendedId(artworkUri, service.getCurrentAlbumId());
                                        InputStream imgIn = null;
                                        try {
                                            imgIn = res.openInputStream(albumArtUri);
                                            albumArt = BitmapFactory.decodeStream(imgIn, null, options);
                                            imgIn.close();
                                        }catch (Exception e){
                                            albumArt = null;
                                        }
                                    }
                                }
                            }catch (Exception e){}
                        }
                    }
                });
            }
        };

        // No initial delay, then a 100 ms period until onDestroy cancels the timer.
        scanTimer.schedule(refreshTask, 0 , 100);

    }

    /**
     * Serves exactly one page. instantiateItem adds the shared listView at index 0, and
     * isViewFromObject matches by identity.
     */
    public class PageAdapter extends PagerAdapter{

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = getPageView(position);
            ((ViewPager)container).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View)object);
        }

        public View getPageView(int position) {

            return ChooseIgnoreFolders.this.getPageView(position);
        }

    }

    @Override
    public void onDestroy() {
        try {
            // Stops the polling thread, which would otherwise outlive the screen.
            scanTimer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Passing 0 for both animations turns off the window transition when this activity is
            // left.
            ChooseIgnoreFolders.this.overridePendingTransition(0, 0);
        }catch (Exception e){}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Called on every resume, so theme changes made on another screen show when the user
        // returns.
        applyTheme();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try{

            // The service is started as well as bound so it keeps running after onStop unbinds. On
            // Android O and later it is started as a foreground service, which the platform
            // requires to call startForeground soon after.
            serviceIntent = new Intent(this, MainService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            }
            else{
                startService(serviceIntent);
            }

            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception e){}

    }

    @Override
    public void onStop() {

        try {
            // Unbinding and clearing the flag lets the next onStart bind again; until then the
            // poll skips its work.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }catch (Exception e){}

        super.onStop();
    }

}
