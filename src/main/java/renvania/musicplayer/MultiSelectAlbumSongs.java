/*
 * Shows the songs of one album, taken from the bound playback service, as a checkable list inside
 * a one-page ViewPager. The user can act on the checked set: play it as a new queue, add it to
 * favourites or a playlist, share it, or delete it. The album id arrives as an intent extra; when
 * the service connects, onServiceConnected loads the header art and calls loadAlbumSongs to filter
 * and sort the service's songs, and only then marks the service bound. selectedIds is the state
 * every action reads, and multiselect, toggleSelectAll and refreshSelectionCount edit it while
 * keeping the header count in step. A timer posts to the main thread every 100 ms to mirror the
 * service's play state and its now-playing title, artist and art in the bottom bar.
 */
package renvania.musicplayer;

import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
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
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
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

/**
 * Nearly every step sits in its own try with an empty catch, so when one step fails, for example
 * because a view is missing or mainService is not set yet, that step is skipped and the following
 * ones still run.
 */
public class MultiSelectAlbumSongs extends AppCompatActivity
{
    Uri currentUri;
    Handler handler;
    /**
     * Created and scheduled in onCreate and cancelled in onDestroy; it drives the 100 ms poll.
     */
    Timer timer;
    TimerTask timerTask;
    Intent serviceIntent;
    Intent playerIntent;
    /**
     * Set true only at the end of onServiceConnected, after the list is loaded, and set false
     * again in onStop or on disconnect. The buttons, the poll and the dialogs check it before they
     * use mainService.
     */
    boolean serviceBound = false;
    MainService mainService;
    TextView songNameText;
    TextView artistNameText;
    MultiSelectSongAdapter adapter;
    ListView listView;
    LayoutInflater inflater;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView dotsButton;
    ImageView albumArt;
    LinearLayout rootLayout;
    ImageView backImage;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    ArrayList<Song> allSongs;
    TextView headerText;
    /**
     * Ids of the checked songs, in the order they were checked. multiselect adds an id only when
     * isSelected finds it absent, so no id appears twice. playSelected uses this order as the
     * queue order.
     */
    ArrayList<Long> selectedIds;
    ArrayList<Song> albumSongs;
    /**
     * Changed only by toggleSelectAll. Single taps leave it alone, so it records the last
     * select-all or deselect-all choice, and that choice sets the title of the first menu item.
     */
    boolean allSelected = false;
    ImageView topAlbumArt;
    TextView artistText;
    TextView tracksText;
    TextView albumText;
    /**
     * Local copy of the play state. The play button flips it at once, and the poll overwrites it
     * from the service whenever the two differ.
     */
    boolean isPlaying=false;
    /**
     * Starts at -1. The poll reloads the now-playing block whenever this value or currentUri
     * differs from what the service reports.
     */
    long currentSongId=-1;
    boolean repeatEnabled=false;
    Bitmap albumBitmap;
    int themeIndex=0;
    /**
     * Parallel to themeHeaders. applyTheme indexes both arrays with the stored theme value when it
     * is 0, 1 or 2.
     */
    int[] themeBackgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};
    int[] themeHeaders = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3};
    Typeface typeface;
    /**
     * Overwritten in onServiceConnected from the intentextra extra.
     */
    String sourceType="songs";
    boolean artLoaded = false;
    ViewPager viewPager;
    AlbumPagerAdapter pagerAdapter;
    int pendingIndex=0;
    boolean keepScreenOn = false;
    SharedPreferences settingsPrefs, themePrefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Album being shown. It is read from the albumid extra in onServiceConnected and is -1 when
     * the extra is absent.
     */
    long albumId=0;
    /**
     * Filled by loadAlbumSongs from the first song that carries albumId, then used as the key for
     * filtering albumSongs.
     */
    String albumName="";
    String artistName="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_album_songs);
        try {
            // Uses the same value the poll compares against, so the now-playing block is refreshed
            // only once the service reports a different URI or song id.
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {
        }
        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        // The list is not placed in the layout. getPageView hands it to AlbumPagerAdapter, which
        // adds it to the ViewPager as the only page.
        listView = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        pagerAdapter = new AlbumPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        try {
            // Theme and settings are stored in two separate private preference files. themePrefs
            // is read again in applyTheme on every resume.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", getApplicationContext().MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", getApplicationContext().MODE_PRIVATE);
            prefsEditor = settingsPrefs.edit();
            keepScreenOn=settingsPrefs.getBoolean("keepscreenon",false);
        } catch (Exception e) {
        }
        try {
            // When keepscreenon is set, this window flag keeps the display awake while this
            // activity is visible.
            if(keepScreenOn) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        } catch (Exception e) {
        }
        try {
            selectedIds = new ArrayList();
        } catch (Exception e) {
        }
        albumArt = (ImageView) findViewById(R.id.albumart);
        headerText = (TextView) findViewById(R.id.headertxt);
        songNameText = (TextView) findViewById(R.id.songname);
        artistNameText = (TextView) findViewById(R.id.artistname);
        // The header starts at zero. multiselect, toggleSelectAll and refreshSelectionCount
        // rewrite it in the same "selected : n" form.
        headerText.setText(getResources().getString(R.string.selected) + " : " + "0");
        topAlbumArt = (ImageView) findViewById(R.id.img1);
        artistText = (TextView) findViewById(R.id.this_artist_txt);
        albumText = (TextView) findViewById(R.id.this_album_txt);
        tracksText = (TextView) findViewById(R.id.tracks_txt);
        try {
            // If the font cannot be loaded, the exception skips every setTypeface call in this
            // try, so all six views keep the default typeface.
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            songNameText.setTypeface(typeface);
            artistNameText.setTypeface(typeface);
            headerText.setTypeface(typeface);
            artistText.setTypeface(typeface);
            albumText.setTypeface(typeface);
            tracksText.setTypeface(typeface);
        } catch (Exception e) {
        }
        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        mainService.playPreviousOrRestart();
                    }
                } catch (Exception e) {
                }
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        // The icon and isPlaying change before the service call, so the button
                        // responds at once. If the service ends up in the other state, the next
                        // poll sets both back within about 100 ms.
                        if (isPlaying) {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            mainService.pausePlayback();
                        } else {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            mainService.resumePlayback();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        mainService.playNext();
                    }
                } catch (Exception e) {
                }
            }
        });
        dotsButton = (ImageView) findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    // Builds the same selection menu as openMenu and the long-press handler:
                    // popupmenu6, with the first item's title chosen by allSelected and the two
                    // remove entries taken out.
                    PopupMenu optionsMenu = new PopupMenu(MultiSelectAlbumSongs.this, view);
                    MenuInflater menuInflater = getMenuInflater();
                    menuInflater.inflate(R.menu.popupmenu6, optionsMenu.getMenu());
                    try {
                        if (allSelected == true) {
                            // Relies on the select-all entry being item 0 of popupmenu6.
                            optionsMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all));
                        } else {
                            optionsMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all));
                        }
                        optionsMenu.getMenu().removeItem(R.id.removefromfav);
                        optionsMenu.getMenu().removeItem(R.id.removefromplaylist);
                    } catch (Exception e) {
                    }
                    optionsMenu.show();
                    optionsMenu.setOnMenuItemClickListener(
                            new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    try {
                                        if (item.getItemId() == R.id.selectall) {
                                            toggleSelectAll();
                                        } else if (item.getItemId() == R.id.playselected) {
                                            playSelected();
                                        } else if (item.getItemId() == R.id.addtofav) {
                                            addToFav();
                                        } else if (item.getItemId() == R.id.addtoplaylist) {
                                            // The dots view itself anchors the playlist chooser
                                            // popup.
                                            openPlaylistChooser((View) view);
                                        } else if (item.getItemId() == R.id.share) {
                                            shareSelected();
                                        } else if (item.getItemId() == R.id.delete) {
                                            deleteSelected();
                                        }
                                    } catch (Exception e) {
                                    }
                                    return false;
                                }
                            });
                } catch (Exception e) {
                }
            }
        });
        timer = new Timer();
        // The Handler is created here on the main thread. Runnables posted to it from the Timer's
        // background thread therefore run on the main thread, where views may be changed.
        handler = new Handler();
        // Polls the service every 100 ms to keep the play button and the now-playing info in sync
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (serviceBound) {
                            try {
                                // The icon is redrawn only when the state changes, so ten polls a
                                // second do not reset the image each time.
                                if (isPlaying != mainService.isPlaying()) {
                                    isPlaying = mainService.isPlaying();
                                    if (isPlaying) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // A change is detected by the song id or by the URI string. The
                                // title, artist and art are therefore refreshed once per change of
                                // either value, not on every tick.
                                if ((currentSongId != mainService.getCurrentSongId()) || (!currentUri.toString().equals(mainService.getCurrentUri().toString()))) {
                                    artLoaded = false;
                                    currentSongId = mainService.getCurrentSongId();
                                    currentUri = mainService.getCurrentUri();
                                    repeatEnabled = mainService.isPlayingFromUri();
                                    songNameText.setText(mainService.getTitleText());
                                    artistNameText.setText(mainService.getArtistText());
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            final Uri sArtworkUri = Uri
                                                    .parse("content://media/external/audio/albumart");
                                            final ContentResolver musicResolver = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 2 decodes at half the width and half
                                            // the height, a quarter of the pixels. For example, a
                                            // 600×600 cover is decoded as 300×300 for the small
                                            // bottom-bar image.
                                            options.inSampleSize = 2;
                                            final Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, mainService.getAlbumId());
                                            InputStream inputStream = null;
                                            try {
                                                inputStream = musicResolver.openInputStream(albumArtUri);
                                                albumBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                                // Any failure to open or decode lands in the catch,
                                                // leaves albumBitmap null, and shows the albumart2
                                                // drawable instead.
                                                inputStream.close();
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            final MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                                            try {
                                                metaRetriver.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {
                                            }
                                            // When the file has no embedded picture, art is null.
                                            // The art.length call below then throws, and its catch
                                            // falls back to the default image.
                                            byte[] art = metaRetriver.getEmbeddedPicture();
                                            // Released right after the bytes are read, before
                                            // decoding, because nothing else here needs the
                                            // retriever.
                                            try { metaRetriver.release(); } catch (Exception e) { }
                                            try {
                                                albumBitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        } else {
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        final Uri sArtworkUri = Uri
                                                .parse("content://media/external/audio/albumart");
                                        final ContentResolver musicResolver = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        final Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, mainService.getCurrentAlbumId());
                                        InputStream inputStream = null;
                                        try {
                                            inputStream = musicResolver.openInputStream(albumArtUri);
                                            albumBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                            inputStream.close();
                                        } catch (Exception e) {
                                            albumBitmap = null;
                                        }
                                        if (albumBitmap == null) {
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        } else {
                                            albumArt.setImageBitmap(albumBitmap);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        };
        // Runs at once, then repeats every 100 ms until onDestroy cancels the timer. Runs that
        // happen while the activity is stopped do nothing, because onStop clears serviceBound.
        timer.schedule(timerTask, 0, 100);
    }

    @Override
    public void onDestroy() {
        try {
            // Stops further polls. Without this call, the timer thread would keep posting updates
            // for the views of a destroyed activity.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Passing 0 and 0 removes the transition animation when this activity is left.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        // The theme is applied on every resume, so a theme chosen on another screen shows when the
        // user returns here.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // On Android O and later the service is started with startForegroundService, and
            // before that with startService. Starting the service, and not only binding to it,
            // keeps it running after onStop unbinds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // The check avoids binding a second time if onStart runs while still bound.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                // The flag is cleared here because onServiceDisconnected is not called on a normal
                // unbind. This stops the poll and the buttons from using the service until onStart
                // binds again.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // The cast succeeds only when the service returns its LocalBinder, which happens
                // when it runs in this process.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                mainService = binder.getService();
            } catch (Exception e) {
            }
            try {
                // These extras are read again on every connection, so every rebind uses the same
                // album.
                sourceType = getIntent().getStringExtra("intentextra");
                albumId = getIntent().getLongExtra("albumid",-1);
            } catch (Exception e) {
            }
            try {
                final Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");
                final ContentResolver musicResolver = getContentResolver();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A full-size decode (inSampleSize 1) is used for the larger header image, while
                // the bottom-bar art is halved.
                options.inSampleSize = 1;
                final Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                Bitmap artBitmap;
                InputStream inputStream = null;
                try {
                    inputStream = musicResolver.openInputStream(albumArtUri);
                    artBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                } catch (Exception e) {
                    artBitmap = null;
                }
                if (artBitmap == null) {
                    // The header falls back to albumart1, while the bottom bar uses albumart2.
                    topAlbumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart1));
                } else {
                    topAlbumArt.setImageBitmap(artBitmap);
                }
            } catch (Exception e) {
            }
            // Runs on every connection. After each return from onStop, the list is rebuilt from
            // the service's current songs and selections no longer in the album are dropped.
            loadAlbumSongs();
            try {
                // tmp1 and tmp2 give the first visible row and its pixel offset from the top,
                // restoring a scroll position passed in by the starting intent. Both default to 0,
                // the top of the list.
                int index = getIntent().getIntExtra("tmp1",0);
                int top = getIntent().getIntExtra("tmp2",0);
                listView.setSelectionFromTop(index,top);
            } catch (Exception e) {
            }
            // Set last, so the poll and the buttons start using the service only after the list is
            // ready.
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's connection is lost unexpectedly. The next onStart binds
            // again.
            serviceBound = false;
        }
    };

    /**
     * Same menu as the dots button and the long press. The given view anchors this popup and also
     * the playlist chooser opened from it.
     */
    public void openMenu(final View view) {
        try {
            PopupMenu optionsMenu = new PopupMenu(MultiSelectAlbumSongs.this, view);
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.popupmenu6, optionsMenu.getMenu());
            try {
                if (allSelected == true) {
                    optionsMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all));
                } else {
                    optionsMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all));
                }
                optionsMenu.getMenu().removeItem(R.id.removefromfav);
                optionsMenu.getMenu().removeItem(R.id.removefromplaylist);
            } catch (Exception e) {
            }
            optionsMenu.show();
            optionsMenu.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.selectall) {
                                    toggleSelectAll();
                                } else if (item.getItemId() == R.id.playselected) {
                                    playSelected();
                                } else if (item.getItemId() == R.id.addtofav) {
                                    addToFav();
                                } else if (item.getItemId() == R.id.addtoplaylist) {
                                    openPlaylistChooser((View) view);
                                } else if (item.getItemId() == R.id.share) {
                                    shareSelected();
                                } else if (item.getItemId() == R.id.delete) {
                                    deleteSelected();
                                }
                            } catch (Exception e) {
                            }
                            return false;
                        }
                    });
        } catch (Exception e) {
        }
    }

    public void openPlaylistChooser(final View view) {
        try {
            // With nothing checked, only a toast is shown and no menu opens.
            if (selectedIds.size() > 0) {
                PopupMenu optionsMenu = new PopupMenu(MultiSelectAlbumSongs.this, view);
                MenuInflater menuInflater = getMenuInflater();
                menuInflater.inflate(R.menu.popupmenu7, optionsMenu.getMenu());
                try {
                    if (serviceBound) {
                        // Each playlist becomes an item in group 1 whose item id is its index in
                        // getPlaylists() and whose order is that index plus 1. addToPlaylist can
                        // then turn the clicked id straight back into a playlist; for example, the
                        // third playlist gets id 2. When not bound, only the entries from
                        // popupmenu7 appear.
                        for (int i = 0; i < mainService.getPlaylists().size(); i++) {
                            optionsMenu.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + " " + mainService.getPlaylists().get(i).getTitle());
                        }
                    }
                } catch (Exception e) {
                }
                optionsMenu.show();
                optionsMenu.setOnMenuItemClickListener(
                        new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    // Any item whose id is not makeplaylist is treated as a
                                    // playlist index.
                                    if (item.getItemId() == R.id.makeplaylist) {
                                        showCreatePlaylistDialog();
                                    } else {
                                        addToPlaylist(item.getItemId());
                                    }
                                } catch (Exception e) {
                                }
                                return false;
                            }
                        });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds albumSongs from the service's song list. It finds the album's name and artist by
     * albumId, collects every song with that album name, and orders them by track number. It then
     * prunes the selection, installs a new adapter, and fills the header labels. Each stage has
     * its own try, so a failure leaves later stages working with whatever earlier stages produced.
     */
    public void loadAlbumSongs() {
        try {
            allSongs = mainService.getSongs();
            // Sorts by upper-cased title, so letter case does not affect the order. This order
            // decides which song the album-name search below meets first.
            Collections.sort(allSongs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {
        }
        try {
            // The first song in title order with this album id supplies albumName and artistName.
            // For example, "Blue" by A and "Azure" by B in album 7 give artist B, from "Azure". If
            // no song matches, both keep their previous values.
            for (int i=0; i<allSongs.size(); i++) {
                if (allSongs.get(i).getAlbumId() == albumId) {
                    albumName=allSongs.get(i).getAlbum();
                    artistName=allSongs.get(i).getArtist();
                    break;
                }
            }
        } catch (Exception e) {
        }
        try {
            albumSongs = new ArrayList<Song>();
            for (int i=0;i<allSongs.size();i++) {
                // Songs are matched by album name, not by id. Songs from any album whose name
                // string equals albumName are therefore included.
                if (allSongs.get(i).getAlbum().equals(albumName)) {
                    albumSongs.add(allSongs.get(i));
                }
            }
            // Sorts by ascending track number, so 3, 1, 2 becomes 1, 2, 3. Collections.sort is
            // stable, so songs with equal track numbers keep their title order from above.
            Collections.sort(albumSongs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return (a.getTrackNumber() - b.getTrackNumber());
                }
            });
        } catch (Exception e) {
        }
        // Must run after albumSongs is rebuilt, because refreshSelectionCount checks each selected
        // id against it.
        refreshSelectionCount();
        try {
            // A new adapter is created on each load and bound to the new albumSongs.
            // toggleSelectAll later calls notifyDataSetChanged on it.
            adapter = new MultiSelectSongAdapter(MultiSelectAlbumSongs.this, albumSongs);
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }
        try {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                                    @Override
                                                    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                                                        try {
                                                            // The long press opens the same selection menu,
                                                            // anchored at the pressed row.
                                                            PopupMenu optionsMenu = new PopupMenu(MultiSelectAlbumSongs.this, view);
                                                            MenuInflater menuInflater = getMenuInflater();
                                                            menuInflater.inflate(R.menu.popupmenu6, optionsMenu.getMenu());
                                                            try {
                                                                if (allSelected == true) {
                                                                    optionsMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all));
                                                                } else {
                                                                    optionsMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all));
                                                                }
                                                                optionsMenu.getMenu().removeItem(R.id.removefromfav);
                                                                optionsMenu.getMenu().removeItem(R.id.removefromplaylist);
                                                            } catch (Exception e) {
                                                            }
                                                            optionsMenu.show();
                                                            optionsMenu.setOnMenuItemClickListener(
                                                                    new PopupMenu.OnMenuItemClickListener() {
                                                                        @Override
                                                                        public boolean onMenuItemClick(MenuItem item) {
                                                                            try {
                                                                                if (item.getItemId() == R.id.selectall) {
                                                                                    toggleSelectAll();
                                                                                } else if (item.getItemId() == R.id.playselected) {
                                                                                    playSelected();
                                                                                } else if (item.getItemId() == R.id.addtofav) {
                                                                                    addToFav();
                                                                                } else if (item.getItemId() == R.id.addtoplaylist) {
                                                                                    // Here view is the long-pressed row, so the playlist
                                                                                    // chooser pops up at that row.
                                                                                    openPlaylistChooser((View) view);
                                                                                } else if (item.getItemId() == R.id.share) {
                                                                                    shareSelected();
                                                                                } else if (item.getItemId() == R.id.delete) {
                                                                                    deleteSelected();
                                                                                }
                                                                            } catch (Exception e) {
                                                                            }
                                                                            return false;
                                                                        }
                                                                    });
                                                        } catch (Exception e) {
                                                        }
                                                        // Consumed, so the release that ends the long press does not also tap the row.
                                                        return true;
                                                    }
                                                }
            );
        } catch (Exception e) {
        }
        try {
            // The singular string is used only for exactly one song. Zero and two or more use the
            // plural; for example, 5 gives "5 " followed by the songs string.
            String number = Integer.toString(albumSongs.size());
            String numberText = "";
            if (albumSongs.size() == 1) {
                numberText = number + " " + getResources().getString(R.string.song);
            } else {
                numberText = number + " " + getResources().getString(R.string.songs);
            }
            albumText.setText(albumName);
            artistText.setText(artistName);
            tracksText.setText(numberText);
        } catch (Exception e) {
        }
    }

    public void addToFav() {
        try {
            // With an empty selection, only a toast is shown and the screen stays. Otherwise every
            // checked id goes to favourites and the activity closes.
            if (selectedIds.size() > 0) {
                mainService.addFavouriteSongs(selectedIds);
                finish();
            }  else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void addToPlaylist(int pos) {
        try {
            // pos is the menu item id from openPlaylistChooser, which equals the playlist's index.
            // The playlist list is read again here, so it must still be in the same order it had
            // when the menu was built.
            mainService.addSongsToPlaylist(selectedIds, mainService.getPlaylists().get(pos).getId());
            finish();
        } catch (Exception e) {
        }
    }

    public void showCreatePlaylistDialog() {
        try {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            final EditText playlistNameInput = new EditText(this);
            // FILL_PARENT makes the name field span the dialog.
            playlistNameInput.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT));
            builder.setTitle(getResources().getString(R.string.create_playlist));
            builder.setView(playlistNameInput);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String playlistName = playlistNameInput.getText().toString();
                            if (serviceBound) {
                                // If the service is not bound or the name is empty, nothing is
                                // created and the dialog only closes. Otherwise a playlist with
                                // every checked song is created and the activity finishes.
                                if (!playlistName.equals("")) {
                                    mainService.createPlaylistWithSongs(selectedIds, playlistName);
                                    finish();
                                }
                            }
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception e) {
        }
    }

    public void multiselect(View view) {
        try {
            // The tapped row's tag holds a DetailViewHolder whose id is the song id. Each tap
            // toggles that id in selectedIds, ticks or unticks the row's checkbox to match, and
            // rewrites the header count; for example, ticking a third song shows "selected : 3".
            if (isSelected(((DetailViewHolder) view.getTag()).id) == true) {
                // The cast to Long makes remove(Object) drop the matching id. A plain long would
                // call remove(int) and treat the id as a list index.
                selectedIds.remove((Long) ((DetailViewHolder) view.getTag()).id);
                CheckBox ch = (CheckBox) view.findViewById(R.id.checkbox);
                ch.setChecked(false);
            } else {
                selectedIds.add(((DetailViewHolder) view.getTag()).id);
                CheckBox ch = (CheckBox) view.findViewById(R.id.checkbox);
                ch.setChecked(true);
            }
            headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
        } catch (Exception e) {
        }
    }

    public boolean isSelected(long id) {
        try {
            for (int i = 0; i < selectedIds.size(); i++) {
                // Each Long is unboxed before the comparison, so == compares values, not object
                // identity.
                if (id == selectedIds.get(i)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isInAlbum(long id) {
        try {
            // Linear scan of albumSongs by song id. If albumSongs is null, the exception is caught
            // and the result is false.
            for (int i=0; i<albumSongs.size(); i++) {
                if (id == albumSongs.get(i).getId()) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    // Drops selected ids that are no longer part of this album
    public void refreshSelectionCount() {
        try {
            for (int i=0; i<selectedIds.size(); i++) {
                if (isInAlbum(selectedIds.get(i)) == false) {
                    // remove(int) removes by index here, and i-- rechecks the element that shifted
                    // into slot i. For example, with ids [5, 9, 11] and 9 no longer in the album,
                    // 11 moves to index 1 and is still checked.
                    selectedIds.remove(i);
                    i--;
                }
            }
            headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
        } catch (Exception e) {
        }
    }

    public void toggleSelectAll() {
        try {
            if (allSelected == true) {
                selectedIds.clear();
                adapter.notifyDataSetChanged();
                allSelected = false;
            } else {
                // Both branches clear the list first, so select-all never adds duplicates.
                // Select-all fills the ids in album track order.
                selectedIds.clear();
                for (int i = 0; i < albumSongs.size(); i++) {
                    selectedIds.add(albumSongs.get(i).getId());
                }
                adapter.notifyDataSetChanged();
                allSelected = true;
            }
            headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
        } catch (Exception e) {
        }
    }

    public void playSelected() {
        try {
            if (selectedIds.size() > 0) {
                // The ids are copied into a long[] in selection order. For example, ids checked as
                // 42 then 7 give {42, 7}: shuffle is turned off, repeat mode is set to 0, song 42
                // starts playing, and the queue becomes {42, 7} under the custom name.
                long[] list = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    list[i] = selectedIds.get(i);
                }
                mainService.setShuffle(false);
                mainService.setRepeatMode(0);
                mainService.playSong(list[0]);
                mainService.setQueue(list);
                mainService.setQueueName(getString(R.string.custom));
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void openPlayer() {
        try {
            playerIntent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                // REORDER_TO_FRONT brings an existing player activity forward instead of stacking
                // a new one, and NO_ANIMATION skips the transition.
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(playerIntent);
        } catch (Exception e) {
        }
    }

    public void applyTheme() {
        try {
            themeIndex = themePrefs.getInt("theme",0);
            // Stored values 0 to 2 select the matching background and bar images. -1 selects a
            // custom wallpaper file on external storage, shown with the first bar image. Any other
            // value, for example 7, falls back to theme 0.
            if ((themeIndex>=0) && (themeIndex<3)) {
                backImage.setImageResource(themeBackgrounds[themeIndex]);
                headerLayout.setBackgroundResource(themeHeaders[themeIndex]);
                bottomLayout.setBackgroundResource(themeHeaders[themeIndex]);
            } else if (themeIndex==-1) {
                File f = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                // If the custom file is missing, nothing is changed, and the views keep whatever
                // they showed before.
                if(f.exists()) {
                    // The wallpaper is decoded at full size on the main thread, on every resume.
                    final Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(myBitmap));
                    headerLayout.setBackgroundResource(themeHeaders[0]);
                    bottomLayout.setBackgroundResource(themeHeaders[0]);
                }
            } else {
                backImage.setImageResource(themeBackgrounds[0]);
                headerLayout.setBackgroundResource(themeHeaders[0]);
                bottomLayout.setBackgroundResource(themeHeaders[0]);
            }
        } catch (Exception e) {
        }
    }

    public void refreshClicked(View view) {
        try {
            if (serviceBound) {
                // When bound, the service reloads its songs, playlists and genres before the list
                // is rebuilt. When not bound, only loadAlbumSongs runs, without that reload.
                mainService.loadSongs();
                mainService.loadPlaylists();
                mainService.loadGenres();
            }
            loadAlbumSongs();
        } catch (Exception e) {
        }
    }

    public void backClicked(View view) {
        finish();
    }

    public void shareSelected() {
        try {
            if (selectedIds.size() > 0) {
                ArrayList<Uri> uriList= new ArrayList<Uri>();
                for (int i=0;i<selectedIds.size();i++) {
                    long currentId = selectedIds.get(i);
                    // Each id becomes a MediaStore external audio content URI with the id
                    // appended; for example, id 42 gives that URI ending in /42.
                    Uri contentUri = ContentUris.withAppendedId(
                            android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentId);
                    uriList.add(contentUri);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uriList);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void searchClicked(View view) {
        try {
            playerIntent = new Intent(getApplicationContext(), SearchActivity.class);
            try {
                // Uses the same flags as openPlayer and reuses the playerIntent field for the
                // search screen.
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(playerIntent);
        } catch (Exception e) {
        }
    }

    public void bottomClicked(View view) {
        try {
            openPlayer();
        } catch (Exception e) {
        }
    }

    public void deleteSelected() {
        try {
            if (selectedIds.size() > 0) {
                // Deletion waits for confirmation. OK deletes only when the service is bound, and
                // Cancel only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (serviceBound) {
                                    removeSongs();
                                }
                                dialog.cancel();
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void removeSongs() {
        try {
            // Passes every checked id to the service and then closes the screen without updating
            // the list here.
            mainService.deleteSongs(selectedIds);
            finish();
        } catch (Exception e) {
        }
    }

    public View getPageView(int position) {
        View view;
        // Every position returns the single listView.
        switch (position) {
            case 0: view=listView; break;
            default: view=listView;  break;
        }
        return view;
    }

    /**
     * Single-page adapter whose only page is the song list view.
     */
    public class AlbumPagerAdapter extends PagerAdapter {
        @Override
        public int getCount()
        {
            // One page, so the ViewPager shows only the list.
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // addView throws if the child already has a parent. That does not happen here, because
            // listView was inflated with a null root and destroyItem removes it again.
            View view = getPageView(position);
            ((ViewPager) collection).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Uses identity comparison, because instantiateItem returns the view itself as the
            // page key.
            return view == ((View) object);
        }

        public View getPageView(int position) {
            // Delegates to the outer activity's method of the same name.
            return MultiSelectAlbumSongs.this.getPageView(position);
        }
    }
}
