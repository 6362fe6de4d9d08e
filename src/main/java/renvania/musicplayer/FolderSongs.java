/*
 * Shows the songs of one folder from the music service's library, with a mini player bar at the
 * bottom. onStart starts and binds MainService, and onServiceConnected reads the "folderpath"
 * extra and calls refreshSongs. refreshSongs filters the library by parent directory, sorts the
 * result and builds the id array that becomes the service's queue when a row is played. A 100 ms
 * timer polls the service's play state and current track and updates the bar on the main thread.
 * Row taps, long presses and the overflow menus call methods that reach the service only while the
 * bound flag is set.
 */
package renvania.musicplayer;

import android.support.v7.app.AppCompatActivity;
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
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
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

public class FolderSongs extends AppCompatActivity {
    LinearLayout rootLayout;
    ImageView backImage;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    Bitmap albumArt;
    TextView headerText;
    SharedPreferences themePrefs;
    Typeface typeface;
    /**
     * Index into themeBackgrounds and themeHeaders. 0 to 2 pick a bundled theme, -1 asks for a
     * custom wallpaper, and any other value falls back to entry 0.
     */
    int theme = 0;
    MainService service;
    Intent intent;
    LayoutInflater inflater;
    ListView listView;
    SongAdapter2 adapter;
    /**
     * Whole library from the service, sorted by title in refreshSongs. showDetails looks songs up
     * by id here.
     */
    ArrayList<Song> allSongs;
    /**
     * Songs whose parent directory equals folderPath, in the order the list shows them.
     */
    ArrayList<Song> folderSongs;
    /**
     * Ids of folderSongs in the same order. This array is handed to the service as the queue, so
     * queue order matches list order.
     */
    long[] songIds;
    /**
     * Scroll state saved before refreshSongs installs a new adapter, and restored afterwards so
     * the list does not jump to the top.
     */
    Parcelable listState = null;
    /**
     * Set only after the first refreshSongs in onServiceConnected, and cleared in onStop and
     * onServiceDisconnected. Button handlers and the timer check it before touching service.
     */
    boolean bound = false;
    String folderPath;
    ImageView prevButton, playPauseButton, nextButton, albumArtView, dotsButton;
    /**
     * playing mirrors the service and is corrected by the timer. repeatOn holds
     * service.isPlayingFromUri() from the last track change; when true, tapping the current song
     * calls playSong again instead of resuming.
     */
    boolean playing = false, repeatOn = false;
    boolean albumArtPending = false;
    /**
     * Compared by string with the service's URI on every tick. The value set in onCreate is the
     * one the timer treats as library playback.
     */
    Uri currentUri;
    /**
     * Starts at -1, so the first tick sees a change for any other id and fills in the bar.
     */
    long lastSongId = -1;
    TextView songNameView, artistNameView;
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    Intent serviceIntent;
    ViewPager viewPager;
    FolderPagerAdapter pagerAdapter;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    boolean keepScreenOn = false;

    /**
     * Three entries each, indexed by theme. applyTheme only indexes them for values 0 to 2 and
     * otherwise uses entry 0.
     */
    int[] themeBackgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};
    int[] themeHeaders = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3};

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Order matters: service is stored, the folder path is read, and the list is built before
        // bound becomes true. refreshSongs uses service without checking bound, so it works here
        // even though bound is still false.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
            } catch (Exception e) {
            }
            try {
                // Read from getIntent, which onNewIntent replaces. A rebind after onStart
                // therefore picks up a newly requested folder.
                folderPath = getIntent().getStringExtra("folderpath");
            } catch (Exception e) {
            }
            // Must run after folderPath is set, because the filter and the queue name both depend
            // on it.
            refreshSongs();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference is kept but every guarded call stops until the next
            // onServiceConnected.
            bound = false;
        }
    };

    /**
     * Builds the views and the button handlers, then starts the polling timer. The list itself
     * fills in only once the service connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_songs);
        try {
            // Seeds currentUri so the first timer tick can call toString on it safely.
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {
        }

        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        // The list is inflated on its own and is not part of the activity layout. It appears on
        // screen only as the single page that FolderPagerAdapter adds to the ViewPager.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        pagerAdapter = new FolderSongs.FolderPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        try {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            // Defaults to false when the key was never saved, so the screen may sleep as usual.
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e) {
        }

        try {
            if (keepScreenOn) {
                // Applied only when the setting is on and only at creation. Changing the setting
                // later has no effect on this window until it is recreated.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }

        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (bound) {
                        service.playPreviousOrRestart();
                    }
                } catch (Exception e) {
                }
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (bound) {
                        // The icon and flag flip at once for quick feedback. If the service ends
                        // in another state, the timer's next tick sets them back to match.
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
                } catch (Exception e) {
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (bound) {
                        service.playNext();
                    }
                } catch (Exception e) {
                }
            }
        });
        dotsButton = (ImageView) findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The listener is attached after show but before the user can pick an item, so
                    // no click is missed.
                    PopupMenu popupMenu = new PopupMenu(FolderSongs.this, v);
                    getMenuInflater().inflate(R.menu.popupmenu12, popupMenu.getMenu());
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.sortflsongs) {
                                    showSortDialog();
                                } else if (item.getItemId() == R.id.sleeptimer) {
                                    showSleepTimer();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    try {
                                        // An equalizer choice of 2 opens the system audio-effect
                                        // panel. Any other value opens the in-app Equalizer
                                        // screen.
                                        if (service.getEqToUse() == 2) {
                                            intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e) {
                                            }
                                            // resolveActivity returns null when no installed app
                                            // handles the panel action, and then a toast is shown
                                            // instead of starting an activity that would throw.
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            intent = new Intent(getApplicationContext(), Equalizer.class);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e) {
                                            }
                                            startActivity(intent);
                                        }
                                    } catch (Exception e) {
                                    }
                                } else if (item.getItemId() == R.id.settings) {
                                    try {
                                        intent = new Intent(getApplicationContext(), Settings.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e) {
                                        }
                                        startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                } else if (item.getItemId() == R.id.about) {
                                    try {
                                        intent = new Intent(getApplicationContext(), About.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e) {
                                        }
                                        startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // Returning false leaves the menu to close itself in the usual way.
                            return false;
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
        headerText = (TextView) findViewById(R.id.headertxt);
        albumArtView = (ImageView) findViewById(R.id.albumart);
        songNameView = (TextView) findViewById(R.id.songname);
        artistNameView = (TextView) findViewById(R.id.artistname);
        try {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
            songNameView.setTypeface(typeface);
            artistNameView.setTypeface(typeface);
        } catch (Exception e) {
        }
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    PopupMenu popupMenu = new PopupMenu(FolderSongs.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu1, popupMenu.getMenu());
                    popupMenu.show();
                    // The row's tag is its SongViewHolder, and its id is captured as final so the
                    // menu listener below can use it after this method returns.
                    final long songId = ((SongViewHolder) view.getTag()).songId;
                    popupMenu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.play) {
                                    playSong(songId);
                                } else if (item.getItemId() == R.id.playnext) {
                                    playNext(songId);
                                } else if (item.getItemId() == R.id.addtofav) {
                                    addToFav(songId);
                                } else if (item.getItemId() == R.id.addtoplaylist) {
                                    showPlaylistMenu(songId, view);
                                } else if (item.getItemId() == R.id.setring) {
                                    setAsRingtone(songId);
                                } else if (item.getItemId() == R.id.share) {
                                    shareSong(songId);
                                } else if (item.getItemId() == R.id.details) {
                                    showDetails(songId);
                                } else if (item.getItemId() == R.id.delete) {
                                    confirmDelete(songId);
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
        });
        // The Timer fires on a background thread. handler is created here on the main thread, so
        // the runnable it posts touches views on the UI thread.
        timer = new Timer();
        handler = new Handler();
        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The timer keeps running while the activity is stopped. bound is false
                        // then, so each tick does nothing.
                        if (bound) {
                            try {
                                // The icon is changed only when the state differs, which avoids
                                // resetting the drawable ten times a second.
                                if (!(playing == service.isPlaying())) {
                                    playing = service.isPlaying();
                                    if (playing) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // A new track is detected when either the song id or the URI
                                // string changes. Playing a URI can keep the same id while the URI
                                // moves, and library songs the reverse.
                                if ((!(lastSongId == service.getCurrentSongId())) || (!(currentUri.toString().equals(service.getCurrentUri().toString())))) {
                                    albumArtPending = false;
                                    lastSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    // Sampled only on track change, so it reflects the source of
                                    // the song now shown.
                                    repeatOn = service.isPlayingFromUri();
                                    songNameView.setText(service.getTitleText());
                                    artistNameView.setText(service.getArtistText());
                                    // A URI other than the initial one means the service is
                                    // playing from a URI. Its scheme picks the art source: content
                                    // goes to MediaStore album art, file goes to the picture
                                    // embedded in the file, and anything else shows the default
                                    // image.
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri uri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 2 halves each dimension, so a
                                            // 600x600 cover decodes as 300x300 with a quarter of
                                            // the memory.
                                            options.inSampleSize = 2;
                                            Uri uriWithId = ContentUris.withAppendedId(uri, service.getAlbumId());
                                            InputStream in;
                                            try {
                                                in = res.openInputStream(uriWithId);
                                                albumArt = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                // No art stored for the album, or any read error,
                                                // ends here and falls through to the default image.
                                                albumArt = null;
                                            }
                                            if (albumArt == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                            try {
                                                retriever.setDataSource(currentUri.getPath());
                                            } catch (Exception e){}
                                            // getEmbeddedPicture returns null when the file has no
                                            // picture. The decode below then throws on
                                            // bytes.length, which is caught, and the default image
                                            // is shown.
                                            byte[] bytes = retriever.getEmbeddedPicture();
                                            // Released as soon as the bytes are read so the
                                            // retriever's native resources do not wait for garbage
                                            // collection.
                                            try { retriever.release(); } catch (Exception e) { }
                                            try {
                                                albumArt = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                            if (albumArt == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                        } else {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        // Library playback: the art comes from the service's
                                        // current album id in the same MediaStore album-art table.
                                        Uri uri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        Uri uriWithId = ContentUris.withAppendedId(uri, service.getCurrentAlbumId());
                                        InputStream in;
                                        try {
                                            in = res.openInputStream(uriWithId);
                                            albumArt = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            albumArt = null;
                                        }
                                        if (albumArt == null) {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        } else {
                                            albumArtView.setImageBitmap(albumArt);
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
        // Starts at once and repeats every 100 ms, about ten ticks a second. The timer is stopped
        // only in onDestroy.
        timer.schedule(updateTask, 0, 100);
    }

    /**
     * Click handler named from the layout, which opens the multi-select screen for this folder.
     */
    public void multiClicked(View view) {
        openMultiSelect();
    }

    /**
     * Called from every onResume, so a theme changed in another screen shows as soon as the user
     * returns here.
     */
    public void applyTheme() {
        try {
            theme = themePrefs.getInt("theme", 0);
            if (theme >= 0 && theme < 3) {
                backImage.setImageResource(themeBackgrounds[theme]);
                headerLayout.setBackgroundResource(themeHeaders[theme]);
                bottomLayout.setBackgroundResource(themeHeaders[theme]);
            } else if (theme == -1) {
                // Used only if the file exists. If it is missing, the background and header keep
                // whatever they last showed.
                File wall = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                if (wall.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(wall.getAbsolutePath());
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

    /**
     * Both branches return the same listView. With getCount at 1, only position 0 is ever
     * requested.
     */
    public View getPageView(int position) {
        if (position == 0) {
            return listView;
        }
        return listView;
    }

    /**
     * Cancelling stops the polling thread so it no longer posts work for a destroyed activity. A
     * cancelled Timer cannot be rescheduled, and onCreate builds a new one.
     */
    @Override
    public void onDestroy() {
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Passing 0 for both animations removes the exit transition when this screen leaves.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }

    /** Brought to the front for another folder: the next connection reads the new intent. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The theme is applied before super.onResume.
     */
    @Override
    public void onResume() {
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The service is started, not only bound, so it keeps running after onStop unbinds. From
     * Android O on, a background app must use startForegroundService.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            }
            else {
                startService(serviceIntent);
            }
            // onStop clears the flag, so a return from the background binds again and
            // onServiceConnected reloads the list.
            if (!bound) {
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unbinding here pairs with the bind in onStart. Clearing bound at once stops the timer and
     * buttons before the disconnect callback could arrive.
     */
    @Override
    public void onStop() {
        try {
            if (bound) {
                unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Back button in the header, which closes this screen.
     */
    public void backClicked(View view) {
        finish();
    }


    /**
     * Asks the service to rescan songs, playlists and genres, then rebuilds this list. If not
     * bound, refreshSongs still runs and its calls on the service are caught.
     */
    public void refreshClicked(View view) {
        try {
            if (bound) {
                service.loadSongs();
                service.loadPlaylists();
                service.loadGenres();
            }
            refreshSongs();
        } catch (Exception e) {
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing search screen forward instead of stacking a new one.
     */
    public void searchClicked(View view) {
        try {
            intent = new Intent(getApplicationContext(), SearchActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * The bottom bar opens the full player, again reusing an existing instance if one is in the
     * task.
     */
    public void bottomClicked(View view) {
        try {
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Handler for a view inside a list row. The song id comes from the tag on the view's parent
     * row, unlike the long-press handler, which reads the row itself.
     */
    public void openMenu(final View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(FolderSongs.this, view);
            getMenuInflater().inflate(R.menu.popupmenu1, popupMenu.getMenu());
            popupMenu.show();
            final long songId = ((SongViewHolder) ((View) view.getParent()).getTag()).songId;
            popupMenu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(songId);
                        } else if (item.getItemId() == R.id.playnext) {
                            playNext(songId);
                        } else if (item.getItemId() == R.id.addtofav) {
                            addToFav(songId);
                        } else if (item.getItemId() == R.id.addtoplaylist) {
                            showPlaylistMenu(songId, view);
                        } else if (item.getItemId() == R.id.setring) {
                            setAsRingtone(songId);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        } else if (item.getItemId() == R.id.details) {
                            showDetails(songId);
                        } else if (item.getItemId() == R.id.delete) {
                            confirmDelete(songId);
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The queue is named after the folder, for example "/storage/Music (Folder)". If the service's
     * queue has another name, songIds becomes its queue first. Then a different song, or repeatOn,
     * starts playback of ide; tapping the song already loaded only resumes it if it was paused.
     */
    public void playSong(long ide) {
        try {
            if (bound) {
                if (!service.getQueueName().equals(folderPath + " (" + getString(R.string.folder) + ")")) {
                    service.setQueue(songIds);
                    service.setQueueName(folderPath + " (" + getString(R.string.folder) + ")");
                }
                if ((!(service.getCurrentSongId() == ide)) || (repeatOn)) {
                    service.playSong(ide);
                } else {
                    if (!service.isPlaying()) {
                        service.resumePlayback();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * On failure, and only on Android M or later when this app may not write system settings, the
     * user gets a toast and is sent to the system page that grants that right. Other failures are
     * silent.
     */
    public void setAsRingtone(long id) {
        try {
            RingtoneManager.setActualDefaultRingtoneUri(FolderSongs.this, RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.System.canWrite(FolderSongs.this)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:renvania.poweraudio.musicplayer"));
                    startActivity(intent);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Shares the MediaStore content URI for the id rather than a file path, through a chooser with
     * a localized title.
     */
    public void shareSong(long id) {
        try {
            Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        } catch (Exception e) {
        }
    }

    public void addToFav(long id) {
        try {
            if (bound) {
                service.addToFav(id);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only records the song as pending in the service. The toast appears even when not bound, in
     * which case nothing was queued.
     */
    public void playNext(long id) {
        try {
            if (bound) {
                service.setPendingSong(id);
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.will_be_played_next), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * position is an index into service.getPlaylists(). showPlaylistMenu gives each added menu
     * item that index as its id.
     */
    public void addToPlaylist(long id, int position) {
        try {
            if (bound) {
                service.addToPlaylist(id, service.getPlaylists().get(position).getId());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wraps the single id in a list for createPlaylistWithSongs. An empty name is ignored and the
     * dialog just closes; a non-empty name creates the playlist and rebuilds the list.
     */
    public void showCreatePlaylist(long id) {
        try {
            final ArrayList<Long> selected = new ArrayList<Long>();
            selected.add(id);
            AlertDialog.Builder builder = new AlertDialog.Builder(FolderSongs.this);
            final EditText input = new EditText(FolderSongs.this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            builder.setTitle(getResources().getString(R.string.create_playlist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String playlist = input.getText().toString();
                    if (bound) {
                        if (!playlist.equals("")) {
                            service.createPlaylistWithSongs(selected, playlist);
                            refreshSongs();
                        }
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * The XML menu holds the create entry. One item per playlist is added in group 1 with item id
     * i and order i+1, so item ids 0 to n-1 match playlist indexes when an item is picked.
     */
    public void showPlaylistMenu(final long id, View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(FolderSongs.this, view);
            getMenuInflater().inflate(R.menu.popupmenu7, popupMenu.getMenu());
            try {
                if (bound) {
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        final int mi = i;
                        popupMenu.getMenu().add(1, mi, (mi + 1), getResources().getString(R.string.add_to) + " " + service.getPlaylists().get(mi).getTitle());
                    }
                }
            } catch (Exception e) {
            }
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.makeplaylist) {
                            showCreatePlaylist(id);
                        } else {
                            // Every item other than the create entry is a playlist row, so its id
                            // is used directly as the playlist index.
                            addToPlaylist(id, item.getItemId());
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * A non-zero delay means a timer is already running. The dialog shows it in whole minutes, so
     * 150000 ms shows as 2, and "yes" cancels it before asking for a new time.
     */
    public void showSleepTimer() {
        try {
            if (bound) {
                if (!(service.getTimerDelay() == 0)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FolderSongs.this);
                    builder.setTitle(getResources().getString(R.string.timer_already_set));
                    builder.setMessage(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getTimerDelay() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            service.cancelSleepTimer();
                            setSleepTimer();
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {
                    setSleepTimer();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads a whole number of minutes and starts the service's timer in milliseconds, so 45
     * minutes becomes 2,700,000.
     */
    public void setSleepTimer() {
        try {
            final EditText input = new EditText(FolderSongs.this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception e) {
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(FolderSongs.this);
            builder.setTitle(getResources().getString(R.string.sleep_timer_2));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    long minutes = 0;
                    try {
                        minutes = Long.parseLong(input.getText().toString());
                        // Values outside 1 to 600 show a warning and fall through without starting
                        // a timer. Text that is not a number throws, leaving minutes at 0, and
                        // nothing happens.
                        if (minutes < 1 || minutes > 600) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                    // The same range is checked again because an out-of-range value was only
                    // warned about above.
                    if ((minutes > 0 && minutes <= 600) && bound) {
                        service.startSleepTimer(minutes * 60000);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * The radio buttons are expected in the order name, date, album, artist as children 0 to 3.
     */
    public void showSortDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(FolderSongs.this);
            RadioGroup linearLayout = (RadioGroup) inflater.inflate(R.layout.sortflsongs, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(FolderSongs.this);
            builder.setTitle(getResources().getString(R.string.sort_songs));
            builder.setView(linearLayout);
            final AlertDialog dialog = builder.show();
            String sort = "";
            try {
                sort = service.getSortFolderSong();
            } catch (Exception e) {
            }
            try {
                // The saved choice is checked before the change listener is attached, so
                // pre-selecting it does not re-save the order or close the dialog. An unknown
                // value leaves all buttons unchecked.
                if (sort.equals("name")) {
                    ((RadioButton) linearLayout.getChildAt(0)).setChecked(true);
                } else if (sort.equals("date")) {
                    ((RadioButton) linearLayout.getChildAt(1)).setChecked(true);
                } else if (sort.equals("album")) {
                    ((RadioButton) linearLayout.getChildAt(2)).setChecked(true);
                } else if (sort.equals("artist")) {
                    ((RadioButton) linearLayout.getChildAt(3)).setChecked(true);
                }
            } catch (Exception e) {
            }
            linearLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        // Any new choice saves the order, rebuilds the list and closes the dialog
                        // in one step.
                        if (checkedId == R.id.name) {
                            setSortOrder("name");
                        } else if (checkedId == R.id.date) {
                            setSortOrder("date");
                        } else if (checkedId == R.id.album) {
                            setSortOrder("album");
                        } else if (checkedId == R.id.artist) {
                            setSortOrder("artist");
                        }
                        dialog.cancel();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Stores the order in the service and rebuilds the list. Nothing changes while not bound.
     */
    public void setSortOrder(String sort) {
        try {
            if (bound) {
                service.setSortFolderSong(sort);
                refreshSongs();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Finds the song by a linear search of allSongs and returns quietly if the id is not there.
     */
    public void showDetails(long id) {
        try {
            int position = 0;
            boolean menuShowing = false;
            Song song = null;
            for (int i = 0; i < allSongs.size(); i++) {
                if (allSongs.get(i).getId() == id) {
                    position = i;
                    song = allSongs.get(position);
                    menuShowing = true;
                    break;
                }
            }
            if (!menuShowing) {
                return;
            }
            // Minutes and seconds are derived from whole seconds. For example, 185,400 ms gives
            // 185 s, shown as 3:05, with the zero padding from the branch below.
            long durSec = (song.getDuration() / 1000);
            long minutes = durSec / 60;
            long seconds = durSec % 60;
            String dur;
            if (seconds < 10) {
                dur = Long.toString(minutes) + ":0" + Long.toString(seconds);
            } else {
                dur = Long.toString(minutes) + ":" + Long.toString(seconds);
            }
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(FolderSongs.this).inflate(R.layout.detailslayout, null);
            TextView name = (TextView) linearLayout.findViewById(R.id.name);
            TextView album = (TextView) linearLayout.findViewById(R.id.album);
            TextView artist = (TextView) linearLayout.findViewById(R.id.artist);
            TextView duration = (TextView) linearLayout.findViewById(R.id.dur);
            TextView samplerate = (TextView) linearLayout.findViewById(R.id.samplerate);
            TextView channels = (TextView) linearLayout.findViewById(R.id.chnls);
            TextView bitrate = (TextView) linearLayout.findViewById(R.id.bitrate);
            TextView fle = (TextView) linearLayout.findViewById(R.id.file);
            TextView dir = (TextView) linearLayout.findViewById(R.id.dir);
            TextView siz = (TextView) linearLayout.findViewById(R.id.size);
            name.setText(song.getTitle());
            album.setText(song.getAlbum());
            artist.setText(song.getArtist());
            duration.setText(dur);
            File file = new File(song.getPath());
            // size in tenths of a megabyte
            int size = (int) (file.length() / 104857);
            // Integer division truncates, so 5,000,000 bytes gives 47, shown as 4.7 MB.
            float flSize = size;
            float sze = flSize / 10;
            String fileSize = Float.toString(sze) + " MB";
            fle.setText(file.getName());
            dir.setText(file.getParent());
            siz.setText(fileSize);
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(song.getPath());
            } catch (Exception e) {
            }
            // Only the first track is read. If setDataSource failed there is no format. A missing
            // format, sample-rate or channel key shows 0.
            MediaFormat format = null;
            // Reads track 0 only.
            try { format = extractor.getTrackFormat(0); } catch (Exception e) { }
            // The extractor is freed here, after the format is read but before its fields are
            // used.
            extractor.release();
            int sRate = 0;
            int chnls = 0;
            int bRate = 0;
            try {
                sRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception e) {
            }
            try {
                chnls = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch (Exception e) {
            }
            // Bitrate is bytes × 8000 / (duration in ms × 1024). For example, 4,000,000 bytes over
            // 200,000 ms gives 32,000,000,000 / 204,800,000, which truncates to 156 kbps. A zero
            // duration throws on division and leaves 0.
            long fileSiz = file.length();
            fileSiz = fileSiz * 8000;
            try {
                bRate = (int) (fileSiz / (song.getDuration() * 1024));
            } catch (Exception e) {
            }
            String smplRate = Integer.toString(sRate) + " Hz";
            String btRate = Integer.toString(bRate) + " kbps";
            String chnl = Integer.toString(chnls);
            samplerate.setText(smplRate);
            bitrate.setText(btRate);
            channels.setText(chnl);
            AlertDialog.Builder builder = new AlertDialog.Builder(FolderSongs.this);
            builder.setTitle(getResources().getString(R.string.details));
            builder.setView(linearLayout);
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Deletion goes through the service only after the user confirms, and the list is rebuilt so
     * the row disappears.
     */
    public void confirmDelete(final long id) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(FolderSongs.this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (bound) {
                        service.deleteSong(id);
                        refreshSongs();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Passes the first visible position and the top offset of the first visible row, along with
     * the folder path. With an empty list there is no first child, the lookup throws, and the
     * screen does not open.
     */
    public void openMultiSelect() {
        try {
            int index = listView.getFirstVisiblePosition();
            int top = (listView.getChildAt(0)).getTop();
            intent = new Intent(getApplicationContext(), MultiSelect.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra("intentextra", "folder");
                intent.putExtra("folderpath", folderPath);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Row tap handler named from the layout. It mirrors playSong, with the id taken from the
     * tapped row's SongViewHolder tag.
     */
    public void flsongclicked(View view) {
        try {
            if (bound) {
                if (!service.getQueueName().equals(folderPath + " (" + getString(R.string.folder) + ")")) {
                    service.setQueue(songIds);
                    service.setQueueName(folderPath + " (" + getString(R.string.folder) + ")");
                }
                if ((!(service.getCurrentSongId() == ((SongViewHolder) view.getTag()).songId)) || (repeatOn)) {
                    service.playSong(((SongViewHolder) view.getTag()).songId);
                } else {
                    if (!service.isPlaying()) {
                        service.resumePlayback();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each stage runs in its own try, so a failure in one stage does not stop the later ones.
     */
    public void refreshSongs() {
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            allSongs = service.getSongs();
            // Title order is the base order. Collections.sort is stable, so songs that tie under a
            // date, album or artist sort keep their alphabetical order.
            Collections.sort(allSongs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {
        }
        try {
            folderSongs = new ArrayList<Song>();
            for (int i = 0; i < allSongs.size(); i++) {
                File file = new File(allSongs.get(i).getPath());
                String parent = file.getParent();
                // Exact string match on the parent directory, so songs in subfolders are excluded.
                // folderPath must be written in the same form File.getParent returns.
                if (parent.equals(folderPath)) {
                    folderSongs.add(allSongs.get(i));
                }
            }
            String sort = "";
            try {
                sort = service.getSortFolderSong();
            } catch (Exception e) {
            }
            // "name" or any unknown value keeps the title order from above.
            if (sort.equals("date")) {
                Collections.sort(folderSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        // Larger dates come first, so the newest songs head the list.
                        return (int) (b.getDateAdded() - a.getDateAdded());
                    }
                });
            } else if (sort.equals("album")) {
                Collections.sort(folderSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });
            } else if (sort.equals("artist")) {
                Collections.sort(folderSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });
            }
        } catch (Exception e) {
        }
        try {
            songIds = new long[folderSongs.size()];
            for (int i = 0; i < folderSongs.size(); i++) {
                songIds[i] = folderSongs.get(i).getId();
            }
            // Only when the service is already playing this folder's queue is it replaced, so a
            // new order or a deleted song reaches playback without switching another queue.
            if (service.getQueueName().equals(folderPath + " (" + getString(R.string.folder) + ")")) {
                service.replaceQueue(songIds);
            }
        } catch (Exception e) {
        }
        try {
            // A new adapter each time, which is why the scroll state is saved first and restored
            // at the end.
            adapter = new SongAdapter2(this, folderSongs);
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }
        try {
            String bxt = "";
            String count = Integer.toString(folderSongs.size());
            // Exactly one song takes the singular word; zero and two or more take the plural, for
            // example "Music (Folder) : 12 songs".
            if (folderSongs.size() == 1) {
                bxt = count + " " + getResources().getString(R.string.song);
            } else {
                bxt = count + " " + getResources().getString(R.string.songs);
            }
            File file = new File(folderPath);
            String name = file.getName();
            headerText.setText(name + " (" + getResources().getString(R.string.folder) + ")" + " : " + bxt);
        } catch (Exception e) {
        }
        try {
            // Put back last, after the new adapter has rows, so the saved position can be applied.
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    /**
     * Single-page adapter that places the activity's list view in the ViewPager.
     */
    public class FolderPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same list view instance is added each time.
            View view = getPageView(position);
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        /**
         * Removes the view that instantiateItem added, keyed by the object it returned.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == (View) object;
        }

        public View getPageView(int position) {
            return FolderSongs.this.getPageView(position);
        }
    }
}
