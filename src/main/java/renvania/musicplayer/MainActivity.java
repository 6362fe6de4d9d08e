/*
 * Main library screen of the music player: a six-page pager of songs, albums, artists, genres,
 * playlists and folders, plus a now-playing bar and menus that pass actions on to a bound
 * MainService. Binding starts in onStart once storage read permission is held. The connection
 * callback plays any launch-intent URI once, then calls refreshLibrary, which pulls songs, genres
 * and playlists from the service, derives album, artist and folder groups, sorts each one and
 * rebuilds every adapter. A 100 ms timer posts to the main thread and copies the service's play
 * state, title, artist and cover into the bar. Dialogs for sorting, playlists, the sleep timer,
 * details, rating and updates write through the service or preferences, and call refreshLibrary
 * again when the library changed.
 */
package renvania.musicplayer;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import renvania.poweraudio.musicplayer.R;

/**
 * Implements the drawer listener so that navigation items switch pager tabs or open the favorites
 * screen.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Full song list from the service, sorted in refreshLibrary. Its order is also the order of
     * songIds, and so of the songs queue handed to the service.
     */
    ArrayList<Song> songs;
    /**
     * Albums derived in refreshLibrary by grouping songs whose album title is exactly equal.
     */
    ArrayList<Album> albumGroups;
    /**
     * Artists derived the same way, by exact artist-name match; each group is an Album2.
     */
    ArrayList<Album2> artistGroups;
    /**
     * Genres from the service with the empty ones removed, held as Playlist objects.
     */
    ArrayList<Playlist> genres;
    /**
     * Playlists exactly as the service returns them; findPlaylist and the playlists tab count read
     * this list.
     */
    ArrayList<SongGroup> playlists;
    /**
     * Folders derived from the parent directory path of each song's file.
     */
    ArrayList<Folder> folders;

    /**
     * Pager pages inflated once in onCreate without a parent. The pager adapter attaches and
     * detaches these same instances rather than creating new ones.
     */
    ListView songList , artistList, genreList, playlistList, folderList;
    GridView albumGrid;

    /**
     * Adapters are replaced, not updated, on every refreshLibrary call. That is why scroll state
     * is saved before the rebuild and restored after it.
     */
    SongCardAdapter songAdapter;
    AlbumAdapter albumAdapter;
    ArtistAdapter artistAdapter;
    GenreAdapter genreAdapter;
    PlaylistAdapter playlistAdapter;
    FolderAdapter2 folderAdapter;
    /**
     * Main-thread handler the refresh timer posts through. TimerTask runs on the timer's own
     * thread, and views may only be touched on the main thread.
     */
    Handler handler;
    /**
     * Last decoded album cover. It is null when opening or decoding failed, which selects the
     * placeholder drawable instead.
     */
    Bitmap albumArt;
    boolean artLoaded = false;

    MainPagerAdapter pagerAdapter;
    ViewPager viewPager;
    Typeface typeface;
    TextView headerText;

    /**
     * Backgrounds indexed by theme index 0 to 2 in applyTheme; the entry at the same index in
     * headerBackgrounds is its matching bar background.
     */
    int[] backgroundImages = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};

    /**
     * Header and bottom bar backgrounds, paired by index with backgroundImages. Index 0 also
     * serves the custom-wallpaper theme and unknown theme values.
     */
    int[] headerBackgrounds = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3};

    /**
     * The bind callbacks run on the main thread. On connect, the binder is cast to reach the
     * service, a launch-intent URI is played once and the library is built. Only after that is
     * serviceBound set, so tap handlers stay inactive until the lists exist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder bnd) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) bnd;
                service = binder.getService();
            }catch (Exception e){}
            // intentPlayed keeps the same launch intent from playing again when the activity is
            // recreated and binds anew. The flag survives recreation through the saved instance
            // state.
            try {
                if (getIntent().getData() != null && !intentPlayed) {
                    Uri uri = getIntent().getData();
                    service.playUri(uri);
                    intentPlayed = true;
                }
            }catch (Exception e){}
            // refreshLibrary calls the service directly without checking serviceBound, so it works
            // here even though the flag is still false.
            refreshLibrary();
            serviceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    int startTab = 0;
    ImageView prevButton, playPauseButton, nextButton, albumArtView, dotsButton, dotsIndicator;
    TextView songNameView, artistNameView;

    LinearLayout headerLayout, bottomLayout;

    /**
     * Scroll positions captured at the start of refreshLibrary and restored at its end, so that
     * replacing the adapters does not throw the lists back to the top.
     */
    Parcelable songListState, albumGridState, artistListState, genreListState, playlistListState, folderListState;

    LinearLayout rootLayout;
    ImageView backgroundImage;

    NavigationView navigationView;
    DrawerLayout drawerLayout;

    SharedPreferences themePrefs, settingsPrefs;
    SharedPreferences.Editor themeEditor, settingsEditor;
    LayoutInflater inflater;

    /**
     * Null until the connection callback runs; handlers check serviceBound before relying on it.
     */
    MainService service;
    /**
     * Set in onStart or in the permission callback; exitApp passes it to stopService.
     */
    Intent serviceIntent;
    Intent intent;
    /**
     * Last media URI seen from the service. It starts as the same marker string the poll compares
     * against, so the first poll registers a change as soon as the service reports a different
     * URI.
     */
    Uri currentUri;
    /**
     * Ids of the songs in displayed order, rebuilt in refreshLibrary and handed to the service as
     * the songs queue.
     */
    long[] songIds;
    /**
     * Gate for starting and binding the service in onStart. It is set by the permission check in
     * onCreate and by the permission callback.
     */
    boolean hasStoragePermission = false;
    boolean intentPlayed = false;
    /**
     * isPlaying mirrors the service: the play button sets it, and the poll corrects it. sameQueue
     * holds service.isPlayingFromUri() from the last track change; when it is true, tapping the
     * current song starts it afresh instead of resuming it.
     */
    boolean serviceBound = false, isPlaying = false, sameQueue = false;
    /**
     * Starts at -1 before any track is seen, so the first poll that reports a real id refreshes
     * the bar.
     */
    long currentSongId = -1;

    /**
     * rated and launchCount drive the rating prompt shown on quit and on back; launchCount is
     * stored under the getprocount key.
     */
    boolean rated = false;
    int launchCount = 0, appStartCount = 0;
    int themeIndex = 0;
    String versionName = "";
    /**
     * Tab index 0 to 5 that refreshLibrary moves the pager to. It is seeded from the
     * startup-screen setting and then updated on every page change, so a later refresh keeps the
     * user on the visible tab.
     */
    int startPage = 0;

    /**
     * True for 2 seconds after the first back press on the songs tab; a second press within that
     * window exits.
     */
    boolean backPressedOnce = false;
    String startupScreen = "songs";

    boolean keepScreenOn = false;

    /**
     * Wires up views, preferences, the permission check and listeners, then starts the store-page
     * check and the 100 ms poll. Binding to the service is left to onStart, which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The poll's last branch, which loads art by the service's current album id, runs when the
        // service reports a URI equal to this string.
        try {
            currentUri = Uri.parse("one://one");
        }catch (Exception e){}

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        rootLayout = (LinearLayout)findViewById(R.id.root);

        backgroundImage = (ImageView)findViewById(R.id.back_img);
        headerLayout = (LinearLayout)findViewById(R.id.header);
        bottomLayout = (LinearLayout)findViewById(R.id.bottom);

        // applyTheme reads themePrefs on every resume; if this fails, themePrefs stays null and
        // applyTheme's catch skips theming.
        try {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            themeEditor = themePrefs.edit();
        }catch (Exception e){}

        try {
            // Reads the display settings and launch counters in one block; an exception anywhere
            // here leaves the remaining defaults in place.
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
            startupScreen = settingsPrefs.getString("startupscreen", "songs");
            rated = settingsPrefs.getBoolean("rateapp", false);
            appStartCount = settingsPrefs.getInt("appstartcount", 0);
            launchCount = settingsPrefs.getInt("getprocount", 0);

            // Maps the startup-screen name to its pager index in tab order: songs, albums,
            // artists, genres, playlists, folders. For example, folders gives 5, and an unknown
            // name falls back to the songs tab.
            if(startupScreen.equals("albums")){
                startPage = 1;
            } else if (startupScreen.equals("artists")) {
                startPage = 2;
            } else if (startupScreen.equals("genres")) {
                startPage = 3;
            } else if (startupScreen.equals("playlists")) {
                startPage = 4;
            } else if (startupScreen.equals("folders")) {
                startPage = 5;
            } else {
                startPage = 0;
            }

            // Each counter goes up once per onCreate, and a stored negative value resets to 0
            // instead. For example, a stored 39 becomes 40 and is written back at once with
            // commit, so the new value persists even if the process is killed soon after.
            if (appStartCount < 0) {
                appStartCount = 0;
            } else {
                appStartCount++;
            }
            if (launchCount < 0) {
                launchCount = 0;
            } else {
                launchCount++;
            }
            settingsEditor.putInt("appstartcount", appStartCount);
            settingsEditor.putInt("getprocount", launchCount);
            settingsEditor.commit();
        } catch (Exception e) {}

        try {
            // FLAG_KEEP_SCREEN_ON holds the display on only while this window is visible.
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {}

        // Runtime permissions exist from API 23; below that the install-time grant applies, so
        // permission is assumed. The answer to the request comes back in
        // onRequestPermissionsResult under code 1234, which then starts and binds the service that
        // onStart skipped.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    hasStoragePermission = true;
                } else {
                    hasStoragePermission = false;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1234);
                }
            }else {
                hasStoragePermission = true;
            }
        }catch (Exception e){
            // If the check itself throws, the code carries on as if permission were held.
            hasStoragePermission = true;
        }

        prevButton = (ImageView)findViewById(R.id.prev);
        playPauseButton = (ImageView)findViewById(R.id.playpause);
        nextButton = (ImageView)findViewById(R.id.next);

        // The transport buttons do nothing until the service is bound.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        service.playPreviousOrRestart();
                    }
                }catch (Exception e){}
            }
        });
        // Flips the local flag and icon at once for immediate feedback, then tells the service.
        // The poll later corrects both if the service's real state differs.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        if (isPlaying) {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pausePlayback();
                        } else {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            service.resumePlayback();
                        }
                    }
                }catch (Exception e){}
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        service.playNext();
                    }
                }catch (Exception e){}
            }
        });
        // Overflow menu whose items depend on the tab: on the playlists tab (index 4) it offers
        // creating a playlist instead of sorting; on the other tabs it offers sorting instead.
        dotsButton = (ImageView)findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
                    getMenuInflater().inflate(R.menu.popupmenu5, popupMenu.getMenu());
                    try {
                        if (viewPager.getCurrentItem() == 4) {
                            popupMenu.getMenu().removeItem(R.id.sort);
                        } else {
                            popupMenu.getMenu().removeItem(R.id.makeplaylist);
                        }
                        // Quit is offered only while the quit button is on in settings.
                        if (!settingsPrefs.getBoolean("quitenabled", true)) {
                            popupMenu.getMenu().removeItem(R.id.quit);
                        }
                    }catch (Exception e){}
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                // Sort dispatches on the tab index; tab 4 has no branch because
                                // its menu has no sort item.
                                if (item.getItemId() == R.id.sort) {
                                    if (viewPager.getCurrentItem() == 0) {
                                        showSongSortDialog();
                                    } else if (viewPager.getCurrentItem() == 1) {
                                        showAlbumSortDialog();
                                    } else if (viewPager.getCurrentItem() == 2) {
                                        showArtistSortDialog();
                                    } else if (viewPager.getCurrentItem() == 3) {
                                        showGenreSortDialog();
                                    } else if (viewPager.getCurrentItem() == 5) {
                                        showFolderSortDialog();
                                    }
                                } else if (item.getItemId() == R.id.makeplaylist) {
                                    createPlaylist();
                                } else if (item.getItemId() == R.id.sleeptimer) {
                                    showSleepTimer();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    try {
                                        // A getEqToUse() value of 2 opens the system audio-effect
                                        // panel, checked first with resolveActivity so that a
                                        // device without one gets a toast instead of an exception.
                                        // Any other value opens the app's own Equalizer screen.
                                        if (service.getEqToUse() == 2) {
                                            intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e2) {}
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            intent = new Intent(getApplicationContext(), Equalizer.class);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            }catch (Exception e2){}
                                            startActivity(intent);
                                        }
                                    }catch (Exception e){}
                                } else if (item.getItemId() == R.id.settings) {
                                    try {
                                        intent = new Intent(getApplicationContext(), Settings.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }catch (Exception e2){}
                                        startActivity(intent);
                                    }catch (Exception e){}
                                } else if (item.getItemId() == R.id.about) {
                                    try {
                                        intent = new Intent(getApplicationContext(), About.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }catch (Exception e2){}
                                        startActivity(intent);
                                    }catch (Exception e){}
                                } else if (item.getItemId() == R.id.quit) {
                                    try {
                                        // The rating prompt fires when the app is not yet rated
                                        // and launchCount is a multiple of 5 from 40 up, for
                                        // example 40, 45 or 50. Raising launchCount here, say from
                                        // 40 to 41, keeps a second quit in the same session from
                                        // prompting again; the stored counter is not rewritten.
                                        if (!rated && launchCount >= 40 && launchCount % 5 == 0) {
                                            launchCount++;
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                                            dialog.setTitle(getResources().getString(R.string.feedback));
                                            dialog.setMessage(getResources().getString(R.string.feedback_discription));
                                            // Not cancelable, so the user must choose a button;
                                            // declining quits the app.
                                            dialog.setCancelable(false);
                                            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Opens the app's listing in the store app.
                                                    // setPackage limits the intent to that one app, so
                                                    // startActivity throws when it is absent and the
                                                    // toast shows instead. rated is saved only after the
                                                    // store actually opened.
                                                    intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse("market://details?id=renvania.poweraudio.musicplayer"));
                                                    intent.setPackage("com.android.vending");
                                                    try {
                                                        startActivity(intent);
                                                        rated = true;
                                                        settingsEditor.putBoolean("rateapp", rated);
                                                        settingsEditor.commit();
                                                    } catch (Exception e) {
                                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                                                    }
                                                    dialog.cancel();
                                                }
                                            });
                                            dialog.setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                    exitApp();
                                                }
                                            });
                                            dialog.show();
                                        } else {
                                            exitApp();
                                        }
                                    } catch (Exception e) {}
                                }
                            }catch (Exception e){}
                            return false;
                        }
                    });
                }catch (Exception e){}
            }
        });
        albumArtView = (ImageView)findViewById(R.id.albumart);
        songNameView = (TextView)findViewById(R.id.songname);
        artistNameView = (TextView)findViewById(R.id.artistname);
        headerText = (TextView)findViewById(R.id.headertxt);
        // The font is loaded from the app's assets; if that fails, the three views keep the
        // default font.
        try {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            songNameView.setTypeface(typeface);
            artistNameView.setTypeface(typeface);
            headerText.setTypeface(typeface);
        }catch (Exception e){}

        // Pages are inflated without a parent because the pager adds them itself in
        // instantiateItem. The same listview2 layout serves all five list pages.
        inflater = LayoutInflater.from(this);
        songList = (ListView)inflater.inflate(R.layout.listview2, null);
        genreList = (ListView)inflater.inflate(R.layout.listview2, null);
        albumGrid = (GridView)inflater.inflate(R.layout.gridview, null);
        artistList = (ListView)inflater.inflate(R.layout.listview2, null);
        playlistList = (ListView)inflater.inflate(R.layout.listview2, null);
        folderList = (ListView)inflater.inflate(R.layout.listview2, null);

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        // DepthPageTransformer animates swipes, and true asks the pager to draw its pages in
        // reverse order.
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        dotsIndicator = (ImageView)findViewById(R.id.dots4);
        // The empty listener makes the indicator clickable, so taps on it are consumed and go no
        // further.
        dotsIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        pagerAdapter = new MainPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Header text and the indicator are updated only once bound, because the lists they count
        // exist only after refreshLibrary. The multi-select control shows on the songs tab only,
        // whether or not the service is bound.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                try {
                    if (serviceBound) {
                        if (position == 0) {
                            startPage = 0;
                            dotsIndicator.setImageResource(R.drawable.dots61);
                            // The header shows the tab label and its item count; for example, a
                            // library of 312 songs reads as the songs label followed by " : 312".
                            headerText.setText(getResources().getString(R.string.songs) + " : " + Integer.toString(songs.size()));
                        } else if (position == 1) {
                            startPage = 1;
                            dotsIndicator.setImageResource(R.drawable.dots62);
                            headerText.setText(getResources().getString(R.string.albums) + " : " + Integer.toString(albumGroups.size()));
                        } else if (position == 2) {
                            startPage = 2;
                            dotsIndicator.setImageResource(R.drawable.dots63);
                            headerText.setText(getResources().getString(R.string.artists) + " : " + Integer.toString(artistGroups.size()));
                        } else if (position == 3) {
                            startPage = 3;
                            dotsIndicator.setImageResource(R.drawable.dots64);
                            headerText.setText(getResources().getString(R.string.genres) + " : " + Integer.toString(genres.size()));
                        } else if (position == 4) {
                            startPage = 4;
                            dotsIndicator.setImageResource(R.drawable.dots65);
                            headerText.setText(getResources().getString(R.string.playlists) + " : " + Integer.toString(playlists.size()));
                        } else if (position == 5) {
                            startPage = 5;
                            dotsIndicator.setImageResource(R.drawable.dots66);
                            headerText.setText(getResources().getString(R.string.folders) + " : " + Integer.toString(folders.size()));
                        }
                    }
                    if(position == 0){
                        findViewById(R.id.multi_select).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.multi_select).setVisibility(View.GONE);
                    }
                }catch (Exception e){}
            }
        });
        try {
            // With six pages, a limit of 5 keeps every page attached from any position. The
            // pre-inflated lists are therefore not detached on swipes and keep their scroll
            // positions.
            viewPager.setOffscreenPageLimit(5);
        }catch (Exception e){}
        try {
            // Sets the indicator for the pager's current page; refreshLibrary repeats this mapping
            // after it moves the pager to startPage.
            if (viewPager.getCurrentItem() == 0) {
                dotsIndicator.setImageResource(R.drawable.dots61);
            } else if (viewPager.getCurrentItem() == 1) {
                dotsIndicator.setImageResource(R.drawable.dots62);
            } else if (viewPager.getCurrentItem() == 2) {
                dotsIndicator.setImageResource(R.drawable.dots63);
            } else if (viewPager.getCurrentItem() == 3) {
                dotsIndicator.setImageResource(R.drawable.dots64);
            } else if (viewPager.getCurrentItem() == 4) {
                dotsIndicator.setImageResource(R.drawable.dots65);
            } else if (viewPager.getCurrentItem() == 5) {
                dotsIndicator.setImageResource(R.drawable.dots66);
            }
        }catch (Exception e){}

        // A long press on a song row opens the same action menu as openMenu; the song id comes
        // from the row's SongViewHolder tag.
        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    final PopupMenu popupMenu = new PopupMenu(MainActivity.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu1, popupMenu.getMenu());
                    popupMenu.show();
                    // Captured as final so the menu callback, which runs later, acts on the row
                    // that was pressed.
                    final long songId = ((SongViewHolder)view.getTag()).songId;
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.play) {
                                    playSong(songId, getString(R.string.songs));
                                } else if (item.getItemId() == R.id.playnext) {
                                    playNext(songId);
                                } else if (item.getItemId() == R.id.addtofav) {
                                    addToFav(songId);
                                } else if (item.getItemId() == R.id.addtoplaylist) {
                                    showSongMenu(songId, view);
                                } else if (item.getItemId() == R.id.setring) {
                                    setRingtone(songId);
                                } else if (item.getItemId() == R.id.share) {
                                    shareSong(songId);
                                } else if (item.getItemId() == R.id.details) {
                                    showDetails(songId);
                                } else if (item.getItemId() == R.id.delete) {
                                    deleteSong(songId);
                                }
                            }catch (Exception e){}
                            return false;
                        }
                    });
                }catch (Exception e){}
                // Consumed, so the release that ends the long press does not also tap the row.
                return true;
            }
        });
        // A long press on a playlist row offers rename and delete for the id in its PairViewHolder
        // tag.
        playlistList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    final PopupMenu popupMenu = new PopupMenu(MainActivity.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu3, popupMenu.getMenu());
                    popupMenu.show();
                    final long playlistId = ((PairViewHolder)view.getTag()).id;
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.rename) {
                                    renamePlaylist(playlistId);
                                } else if (item.getItemId() == R.id.delete) {
                                    deletePlaylist(playlistId);
                                }
                            }catch (Exception e){}
                            return false;
                        }
                    });
                }catch (Exception e){}
                // Consumed, so the release that ends the long press does not also tap the row.
                return true;
            }
        });

        // Reads the store page in the background and offers an update if a newer version is listed.
        try {
            // Created on the main thread, so runnables posted to it from the worker run there; the
            // worker never touches views itself.
            uiHandler = new Handler();
            new Thread() {
                @Override
                public void run() {
                    String latestVersion = "";
                    String whatsNew = "";
                    try {
                        // The network fetch runs off the main thread with a 30 s timeout. If the
                        // page cannot be fetched or has no version element, first() returns null,
                        // the exception is swallowed, and both strings stay empty, so no dialog
                        // appears.
                        // The store page address is a setting, "storepage", so that another page can
                        // stand in for the store.
                        String storePage = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE)
                                .getString("storepage", "https://play.google.com/store/apps/details?id=renvania.poweraudio.musicplayer&hl=en");
                        Document document = Jsoup.connect(storePage)
                                .timeout(30000).userAgent("Mozilla/5.0").referrer("http://www.google.com").get();
                        latestVersion = document.select("div[itemprop=softwareVersion]").first().text().trim();
                        Elements elements = document.select("div[class=recent-change]");
                        // Joins the recent-change entries with a newline between each pair and
                        // none after the last, so three entries give two line breaks.
                        for (int i = 0; i < elements.size(); i++) {
                            whatsNew += elements.get(i).text().trim();
                            if(i != (elements.size()-1)){
                                whatsNew += "\n";
                            }
                        }
                    } catch (Exception e) {}
                    // StringPairTask carries the two results into the main-thread runnable, where
                    // they are read as first and second.
                    uiHandler.post(new StringPairTask(latestVersion, whatsNew) {
                        @Override
                        public void run() {
                            try {
                                // versionName is read on the main thread just before the
                                // comparison. If it cannot be read, it stays empty, and any
                                // non-empty listed version then counts as different.
                                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            }catch (Exception e){}
                            // An update is offered only when a version was found, it differs from
                            // the installed version string as text, and it lacks the substring
                            // tested here. The strings are compared for equality, not for order,
                            // so any difference shows the dialog.
                            if (first != null && !first.equals("") && !first.equals(versionName) && !first.contains("007")) {
                                showUpdateDialog(first, second);
                            }
                        }
                    });
                }
            }.start();
        }catch (Exception e){}

        // Polls the service every 100 ms to keep the now-playing bar current.
        refreshTimer = new Timer();
        // This handler belongs to the main thread; the timer thread only posts to it.
        handler = new Handler();
        refreshTask= new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing in the bar changes until the service is bound; each tick still
                        // posts one runnable.
                        if(serviceBound) {
                            try {
                                // The icon is updated only when the state changes, so a steady
                                // state costs no view work.
                                if (isPlaying != service.isPlaying()) {
                                    isPlaying = service.isPlaying();
                                    if (isPlaying) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // A track change is detected either by a new song id or by a
                                // different URI string. Only then are the bar's text and cover
                                // rebuilt, not on every 100 ms tick.
                                if (currentSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString())) {
                                    artLoaded = false;
                                    currentSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    sameQueue = service.isPlayingFromUri();
                                    songNameView.setText(service.getTitleText());
                                    artistNameView.setText(service.getArtistText());

                                    // The cover source depends on the URI. Content URIs use the
                                    // album-art provider with service.getAlbumId(). File URIs read
                                    // the picture embedded in the file. Other schemes show the
                                    // placeholder, and the marker URI uses the provider with
                                    // getCurrentAlbumId().
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                            final ContentResolver resolver = getContentResolver();
                                            final BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 2 decodes at half the width and height,
                                            // a quarter of the pixels; a 600x600 cover becomes
                                            // 300x300.
                                            options.inSampleSize = 2;
                                            // The cover for an album sits at the provider path
                                            // with the album id appended; for example, id 42
                                            // appends /42.
                                            Uri artUri = ContentUris.withAppendedId(albumArtUri, service.getAlbumId());
                                            try {
                                                InputStream stream = resolver.openInputStream(artUri);
                                                albumArt = BitmapFactory.decodeStream(stream, null, options);
                                                stream.close();
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                            // A missing cover and a failed open both leave
                                            // albumArt null, which selects the placeholder.
                                            if (albumArt == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            final BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            // A failed setDataSource is ignored here. If there is
                                            // no embedded picture, data is null, reading
                                            // data.length throws, and the catch falls back to the
                                            // placeholder.
                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                            try {
                                                retriever.setDataSource(currentUri.getPath());
                                            }catch (Exception e){}
                                            byte[] data = retriever.getEmbeddedPicture();
                                            // The retriever is released before decoding, since
                                            // only the picture bytes are still needed.
                                            try { retriever.release(); } catch (Exception e) { }
                                            try {
                                                albumArt = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                            }catch (Exception e){albumArt = null;}
                                            if (albumArt == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                        } else {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                        final ContentResolver resolver = getContentResolver();
                                        final BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        Uri artUri = ContentUris.withAppendedId(albumArtUri, service.getCurrentAlbumId());
                                        try {
                                            InputStream stream = resolver.openInputStream(artUri);
                                            albumArt = BitmapFactory.decodeStream(stream, null, options);
                                            stream.close();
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
        // Runs at once and then every 100 ms until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTask, 0, 100);
    }

    /**
     * Starts the service before binding it, so the service keeps running after onStop unbinds. On
     * API 26 and later startForegroundService is used. Without read permission nothing starts
     * here; the permission callback does the same work once permission is granted.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (hasStoragePermission) {
                serviceIntent = new Intent(this, MainService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
                // The flag prevents a second bind if this runs while a binding made from the
                // permission callback is already connected.
                if (!serviceBound) {
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }catch (Exception e){}
    }

    /**
     * Unbinds whenever the screen leaves view while the started service keeps running. The next
     * onStart binds again, and its connection callback runs refreshLibrary once more.
     */
    @Override
    public void onStop() {
        try {
            if(serviceBound){
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }catch (Exception e){}
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Remembers whether the launch intent's data was already played.
        try {
            savedInstanceState.putBoolean("intentplayed", intentPlayed);
        }catch (Exception e){}
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs after onStart, but the connection callback is delivered later on the main thread, so it
     * normally sees the restored flag and skips replaying the launch URI.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            intentPlayed = savedInstanceState.getBoolean("intentplayed", false);
        }catch (Exception e){}
    }

    /**
     * The theme is applied again on every resume, so a theme stored while another screen was in
     * front shows on return.
     */
    @Override
    public void onResume() {
        try {
            applyTheme();
        }catch (Exception e){}
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Cancels the poll timer so that its thread does not outlive the activity.
     */
    @Override
    public void onDestroy() {
        try {
            refreshTimer.cancel();
        }catch (Exception e){}
        super.onDestroy();
    }

    /**
     * Back first closes an open drawer, then returns to the songs tab from any other tab. Only on
     * the songs tab does it lead toward exit: through the rating prompt when one is due, otherwise
     * through a guard that needs two presses within 2 seconds.
     */
    @Override
    public void onBackPressed() {
        try {
            if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }else {
                if(viewPager.getCurrentItem() != 0){
                    viewPager.setCurrentItem(0);
                }else {
                    // Same rating condition as the quit menu item; the increment limits this to
                    // one prompt per qualifying session.
                    if (!rated && launchCount >= 40 && launchCount % 5 == 0) {
                        try {
                            launchCount++;
                            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                            dialog.setTitle(getResources().getString(R.string.feedback));
                            dialog.setMessage(getResources().getString(R.string.feedback_discription));
                            dialog.setCancelable(false);
                            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=renvania.poweraudio.musicplayer"));
                                    intent.setPackage("com.android.vending");
                                    try {
                                        startActivity(intent);
                                        rated = true;
                                        settingsEditor.putBoolean("rateapp", rated);
                                        settingsEditor.commit();
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                                    }
                                    dialog.cancel();
                                }
                            });
                            dialog.setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    try {
                                        // Declining the prompt exits straight through the
                                        // superclass, skipping the double-press guard.
                                        MainActivity.super.onBackPressed();
                                    }catch (Exception e){}
                                }
                            });
                            dialog.show();
                        }catch (Exception e){}
                    } else {
                        if(!backPressedOnce) {
                            backPressedOnce = true;
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
                            // Clears the guard after 2000 ms; a second press before then reaches
                            // super.onBackPressed.
                            backHandler = new Handler();
                            backHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    backPressedOnce = false;
                                }
                            }, 2000);
                        }else {
                            super.onBackPressed();
                        }
                    }
                }
            }
        }catch (Exception e){
            // If anything fails, the default back handling runs, so back still works.
            super.onBackPressed();
        }
    }

    /**
     * Drawer items map to pager indices in the order used by getPageView, so folders is 5 and
     * playlists is 4. Favorites opens its own screen instead. Returning true marks the tapped item
     * as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        try {
            drawerLayout.closeDrawer(GravityCompat.START);
            if (item.getItemId() == R.id.nav_songs) {
                viewPager.setCurrentItem(0);
            } else if (item.getItemId() == R.id.nav_albums) {
                viewPager.setCurrentItem(1);
            } else if (item.getItemId() == R.id.nav_artists) {
                viewPager.setCurrentItem(2);
            } else if (item.getItemId() == R.id.nav_genres) {
                viewPager.setCurrentItem(3);
            } else if (item.getItemId() == R.id.nav_folders) {
                viewPager.setCurrentItem(5);
            } else if (item.getItemId() == R.id.nav_playlists) {
                viewPager.setCurrentItem(4);
            } else if (item.getItemId() == R.id.nav_favorites) {
                try {
                    intent = new Intent(getApplicationContext(), Favorites.class);
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    } catch (Exception e) {}
                    startActivity(intent);
                } catch (Exception e) {}
            }
        }catch (Exception e){}
        return true;
    }

    /**
     * Code 1234 is the read request made in onCreate. A grant starts and binds the service, then
     * asks for write permission under 1235 if it is not already held. A denial of either request
     * only shows a toast; after a read denial the library stays unloaded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        try {
            if (requestCode == 1234) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasStoragePermission = true;
                    serviceIntent = new Intent(this, MainService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                    if (!serviceBound) {
                        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1235);
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.grant_media_permission), Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 1235) {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.grant_storage_permission), Toast.LENGTH_LONG).show();
                }
            }
        }catch (Exception e){}
    }

    /**
     * Opens the start-edge drawer, or closes it when it is open; the View argument is not used.
     */
    public void navButtonClicked(View view){
        try {
            if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }catch (Exception e){}
    }

    /**
     * Rebuilds every tab from the service: songs first, then the derived album, artist and folder
     * groups, then genres and playlists. Each list is sorted by name and then by the key stored in
     * the service. Collections.sort is stable, so items tied under the second key keep their name
     * order; two albums with 12 songs each stay alphabetical. Each section has its own try, so a
     * failure in one leaves the others built.
     */
    public void refreshLibrary(){
        try{
            // Scroll states are captured before the adapters are replaced; on the first call the
            // lists are still empty.
            songListState = songList.onSaveInstanceState();
            albumGridState = albumGrid.onSaveInstanceState();
            artistListState = artistList.onSaveInstanceState();
            genreListState = genreList.onSaveInstanceState();
            playlistListState = playlistList.onSaveInstanceState();
            folderListState = folderList.onSaveInstanceState();
        }catch(Exception e){}

        try{
            songs = service.getSongs();
            // The base order compares upper-cased titles with String.compareTo, which ignores case
            // but orders accents and digits by character code.
            Collections.sort(songs, new Comparator<Song>() {
                public int byTitle(Song first, Song second) {
                    String songName1 = first.getTitle().toUpperCase();
                    String songName2 = second.getTitle().toUpperCase();
                    return songName1.compareTo(songName2);
                }
                @Override
                public int compare(Song firstTrack, Song secondTrack) {
                    return byTitle(firstTrack, secondTrack);
                }
            });

            String filter = "";
            try {
                filter = service.getSortSongs();
            }catch (Exception e){}
            // The date key sorts newest first, because second minus first is positive when the
            // first song was added earlier. The name key needs no second pass, since the base sort
            // is already by title.
            if(filter.equals("date")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int byDate(Song first, Song second) {
                        return (int)(second.getDateAdded()-first.getDateAdded());
                    }
                    @Override
                    public int compare(Song firstTrack, Song secondTrack) {
                        return byDate(firstTrack, secondTrack);
                    }
                });
            }else if(filter.equals("album")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int byAlbum(Song first, Song second) {
                        String albumName1 = first.getAlbum().toUpperCase();
                        String albumName2 = second.getAlbum().toUpperCase();
                        return albumName1.compareTo(albumName2);
                    }
                    @Override
                    public int compare(Song firstTrack, Song secondTrack) {
                        return byAlbum(firstTrack, secondTrack);
                    }
                });
            }else if(filter.equals("artist")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int byArtist(Song first, Song second) {
                        String artistName1 = first.getArtist().toUpperCase();
                        String artistName2 = second.getArtist().toUpperCase();
                        return artistName1.compareTo(artistName2);
                    }
                    @Override
                    public int compare(Song firstTrack, Song secondTrack) {
                        return byArtist(firstTrack, secondTrack);
                    }
                });
            }

        }catch(Exception e){}

        try{
            // songIds follows the final sorted order. If the service's current queue is the songs
            // queue, it is replaced so that next and previous follow the new order.
            songIds = new long[songs.size()];
            for(int i=0;i<songs.size();i++){
                songIds[i] = songs.get(i).getId();
            }
            if(service.getQueueName().equals(getString(R.string.songs))) {
                service.replaceQueue(songIds);
            }
        }catch(Exception e){}

        try{
            // Albums are keyed by exact album title. Songs sharing a title merge into one album
            // even across artists, while titles that differ only in case stay apart. The first
            // song seen for an album sets the album's id and artist.
            albumGroups = new ArrayList<Album>();
            boolean albumAdded = false;
            for(int i=0;i<songs.size();i++){
                albumAdded = false;
                // Linear search over the groups found so far, so the work grows with songs times
                // albums.
                for(int j=0;j<albumGroups.size();j++){
                    if(songs.get(i).getAlbum().equals(albumGroups.get(j).getName())) {
                        albumGroups.get(j).addSong(songs.get(i));
                        albumAdded = true;
                        break;
                    }
                }
                if(!albumAdded){
                    Album a = new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist());
                    albumGroups.add(a);
                    albumGroups.get(albumGroups.size()-1).addSong(songs.get(i));
                }
            }
            Collections.sort(albumGroups, new Comparator<Album>() {
                public int byName(Album first, Album second) {
                    String albumName1 = first.getName().toUpperCase();
                    String albumName2 = second.getName().toUpperCase();
                    return albumName1.compareTo(albumName2);
                }
                @Override
                public int compare(Album firstAlbum, Album secondAlbum) {
                    return byName(firstAlbum, secondAlbum);
                }
            });

            String filter = "";
            try {
                filter = service.getSortAlbums();
            }catch (Exception e){}
            // The date key uses each album's first song, which is its first song in the current
            // song order.
            if(filter.equals("date")) {
                Collections.sort(albumGroups, new Comparator<Album>() {
                    public int byDate(Album first, Album second) {
                        return (int)(second.getSong(0).getDateAdded()-first.getSong(0).getDateAdded());
                    }
                    @Override
                    public int compare(Album firstAlbum, Album secondAlbum) {
                        return byDate(firstAlbum, secondAlbum);
                    }
                });
            }else if(filter.equals("artist")) {
                Collections.sort(albumGroups, new Comparator<Album>() {
                    public int byArtist(Album first, Album second) {
                        String artist1 = first.getArtist().toUpperCase();
                        String artist2 = second.getArtist().toUpperCase();
                        return artist1.compareTo(artist2);
                    }
                    @Override
                    public int compare(Album firstAlbum, Album secondAlbum) {
                        return byArtist(firstAlbum, secondAlbum);
                    }
                });
            }else if(filter.equals("songscount")) {
                // The songscount key puts larger albums first, so an album of 14 songs comes
                // before one of 9.
                Collections.sort(albumGroups, new Comparator<Album>() {
                    public int byCount(Album first, Album second) {
                        return second.getSongCount()-first.getSongCount();
                    }
                    @Override
                    public int compare(Album firstAlbum, Album secondAlbum) {
                        return byCount(firstAlbum, secondAlbum);
                    }
                });
            }

        }catch(Exception e){}

        try{
            // Artist groups use the same exact-name rule and keep the album id of the artist's
            // first song. getDistinctCount supplies the number compared by the albumscount key.
            artistGroups = new ArrayList<Album2>();
            boolean artistAdded = false;
            for(int i=0;i<songs.size();i++){
                artistAdded = false;
                for(int j=0;j<artistGroups.size();j++){
                    if(songs.get(i).getArtist().equals(artistGroups.get(j).getName())) {
                        artistGroups.get(j).addSong(songs.get(i));
                        artistAdded = true;
                        break;
                    }
                }
                if(!artistAdded){
                    Album2 a = new Album2(songs.get(i).getAlbumId(), songs.get(i).getArtist());
                    artistGroups.add(a);
                    artistGroups.get(artistGroups.size()-1).addSong(songs.get(i));
                }
            }
            Collections.sort(artistGroups, new Comparator<Album2>() {
                public int byName(Album2 first, Album2 second) {
                    String artistName1 = first.getName().toUpperCase();
                    String artistName2 = second.getName().toUpperCase();
                    return artistName1.compareTo(artistName2);
                }
                @Override
                public int compare(Album2 firstArtist, Album2 secondArtist) {
                    return byName(firstArtist, secondArtist);
                }
            });

            String filter = "";
            try {
                filter = service.getSortArtists();
            }catch (Exception e){}
            if(filter.equals("songscount")) {
                Collections.sort(artistGroups, new Comparator<Album2>() {
                    public int bySongs(Album2 first, Album2 second) {
                        return second.getSongCount()-first.getSongCount();
                    }
                    @Override
                    public int compare(Album2 firstAlbum, Album2 secondAlbum) {
                        return bySongs(firstAlbum, secondAlbum);
                    }
                });
            }else if(filter.equals("albumscount")) {
                Collections.sort(artistGroups, new Comparator<Album2>() {
                    public int byAlbums(Album2 first, Album2 second) {
                        return second.getDistinctCount()-first.getDistinctCount();
                    }
                    @Override
                    public int compare(Album2 firstAlbum, Album2 secondAlbum) {
                        return byAlbums(firstAlbum, secondAlbum);
                    }
                });
            }
        }catch(Exception e){
        }

        try{
            // Genres with no songs are removed in place, and i-- rechecks the same index because
            // each removal shifts the next genre into it. For counts 3, 0, 0, 5 the loop removes
            // both zeros and keeps two genres.
            genres = service.getGenres();
            for(int i=0;i<genres.size();i++){
                if(genres.get(i).getSongCount() <= 0){
                    genres.remove(i);
                    i--;
                }
            }
            Collections.sort(genres, new Comparator<Playlist>() {
                public int byName(Playlist first, Playlist second) {
                    String genre1 = first.getName().toUpperCase();
                    String genre2 = second.getName().toUpperCase();
                    return genre1.compareTo(genre2);
                }
                @Override
                public int compare(Playlist firstGenre, Playlist secondGenre) {
                    return byName(firstGenre, secondGenre);
                }
            });

            String filter = "";
            try {
                filter = service.getSortGenre();
            }catch (Exception e){}
            if(filter.equals("tracks")) {
                Collections.sort(genres, new Comparator<Playlist>() {
                    public int byTracks(Playlist first, Playlist second) {
                        return second.getSongCount()-first.getSongCount();
                    }
                    @Override
                    public int compare(Playlist firstGenre, Playlist secondGenre) {
                        return byTracks(firstGenre, secondGenre);
                    }
                });
            }

        }catch(Exception e){}

        try{
            // Playlists stay in the service's order; no sort key applies to them.
            playlists = service.getPlaylists();
        }catch(Exception e){}

        try{
            // Folders are keyed by the full parent path, so two directories with the same name in
            // different places stay separate. The displayed name is only the last path segment:
            // Music/Rock/one.mp3 groups under Music/Rock and shows as Rock.
            folders = new ArrayList<Folder>();
            boolean folderAdded;
            String folderName;
            for(int i=0;i<songs.size();i++){
                folderName = new File(songs.get(i).getPath()).getParent();
                folderAdded = false;
                for(int j=0;j<folders.size();j++){
                    if(folderName.equals(folders.get(j).getPath())) {
                        folders.get(j).addSong(songs.get(i));
                        folderAdded = true;
                        break;
                    }
                }
                if(!folderAdded){
                    folderName = new File(folderName).getName();
                    Folder a = new Folder(songs.get(i).getAlbumId(), folderName, new File (songs.get(i).getPath()).getParent());
                    folders.add(a);
                    folders.get(folders.size()-1).addSong(songs.get(i));
                }
            }
            Collections.sort(folders, new Comparator<Folder>() {
                public int byName(Folder first, Folder second) {
                    String folder1 = first.getName().toUpperCase();
                    String folder2 = second.getName().toUpperCase();
                    return folder1.compareTo(folder2);
                }
                @Override
                public int compare(Folder firstFolder, Folder secondFolder) {
                    return byName(firstFolder, secondFolder);
                }
            });

            String filter = "";
            try {
                filter = service.getSortFolder();
            }catch (Exception e){}
            if(filter.equals("songscount")) {
                Collections.sort(folders, new Comparator<Folder>() {
                    public int bySongs(Folder first, Folder second) {
                        return second.getSongCount()-first.getSongCount();
                    }
                    @Override
                    public int compare(Folder firstFolder, Folder secondFolder) {
                        return bySongs(firstFolder, secondFolder);
                    }
                });
            }

        }catch(Exception e){
        }

        try{
            // New adapters wrap the freshly built lists; the previous lists are no longer
            // referenced here.
            songAdapter = new SongCardAdapter(this, songs);
            albumAdapter = new AlbumAdapter(this, albumGroups);
            artistAdapter = new ArtistAdapter(this, artistGroups);
            genreAdapter = new GenreAdapter(this, genres);
            playlistAdapter = new PlaylistAdapter(this, playlists);
            folderAdapter = new FolderAdapter2(this, folders);
            songList.setAdapter(songAdapter);
            albumGrid.setAdapter(albumAdapter);
            artistList.setAdapter(artistAdapter);
            genreList.setAdapter(genreAdapter);
            playlistList.setAdapter(playlistAdapter);
            folderList.setAdapter(folderAdapter);
        }catch(Exception e){}

        try{
            // Moves the pager to startPage, which after the first page change follows the visible
            // tab. It then sets the indicator and header count for whatever page is current.
            if(startPage == 0){
                viewPager.setCurrentItem(0);
            } else if(startPage == 1){
                viewPager.setCurrentItem(1);
            } else if(startPage == 2){
                viewPager.setCurrentItem(2);
            } else if(startPage == 3){
                viewPager.setCurrentItem(3);
            } else if(startPage == 4){
                viewPager.setCurrentItem(4);
            } else if(startPage == 5){
                viewPager.setCurrentItem(5);
            }
            if (viewPager.getCurrentItem() == 0) {
                dotsIndicator.setImageResource(R.drawable.dots61);
                headerText.setText(getResources().getString(R.string.songs) + " : " + Integer.toString(songs.size()));
            } else if (viewPager.getCurrentItem() == 1) {
                dotsIndicator.setImageResource(R.drawable.dots62);
                headerText.setText(getResources().getString(R.string.albums) + " : " + Integer.toString(albumGroups.size()));
            } else if (viewPager.getCurrentItem() == 2) {
                dotsIndicator.setImageResource(R.drawable.dots63);
                headerText.setText(getResources().getString(R.string.artists) + " : " + Integer.toString(artistGroups.size()));
            } else if (viewPager.getCurrentItem() == 3) {
                dotsIndicator.setImageResource(R.drawable.dots64);
                headerText.setText(getResources().getString(R.string.genres) + " : " + Integer.toString(genres.size()));
            } else if (viewPager.getCurrentItem() == 4) {
                dotsIndicator.setImageResource(R.drawable.dots65);
                headerText.setText(getResources().getString(R.string.playlists) + " : " + Integer.toString(playlists.size()));
            } else if (viewPager.getCurrentItem() == 5) {
                dotsIndicator.setImageResource(R.drawable.dots66);
                headerText.setText(getResources().getString(R.string.folders) + " : " + Integer.toString(folders.size()));
            }
        }catch (Exception e){}

        try{
            // Restoring the saved states puts each list back near its old scroll position; after a
            // re-sort, that position shows different items.
            songList.onRestoreInstanceState(songListState);
            genreList.onRestoreInstanceState(genreListState);
            albumGrid.onRestoreInstanceState(albumGridState);
            artistList.onRestoreInstanceState(artistListState);
            playlistList.onRestoreInstanceState(playlistListState);
            folderList.onRestoreInstanceState(folderListState);
        }catch(Exception e){}
    }

    /**
     * Shares the song by its media-store content URI rather than a file path; the chooser lets the
     * user pick the receiving app.
     */
    public void shareSong(long id) {
        try {
            Uri contentUri = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));
        }catch (Exception e){}
    }

    /**
     * Opens the multi-select screen at the songs list's current scroll position.
     */
    public void multiClicked(View view){
        openMultiSelect();
    }

    /**
     * Asks the service to reload songs, playlists and genres when bound. refreshLibrary runs even
     * when unbound.
     */
    public void refreshClicked(View view) {
        try {
            if (serviceBound) {
                service.loadSongs();
                service.loadPlaylists();
                service.loadGenres();
            }
            refreshLibrary();
        }catch (Exception e){}
    }

    /**
     * Opens the full player; REORDER_TO_FRONT brings an existing instance forward instead of
     * stacking another one.
     */
    public void bottomClicked(View view){
        try {
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {}
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Uses the same reuse flag for the search screen.
     */
    public void searchClicked(View view) {
        try {
            intent = new Intent(getApplicationContext(), SearchActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {}
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Handles a tap on a song row. If another queue is active, it first switches the service to
     * the songs queue. Tapping the current song resumes it if paused, unless playback came from a
     * URI (sameQueue); in that case, and for any other song, it plays the tapped song through
     * playSong.
     */
    public void songclicked(View view){
        try {
            if (serviceBound) {
                if(!service.getQueueName().equals(getString(R.string.songs))) {
                    service.setQueue(songIds);
                    service.setQueueName(getString(R.string.songs));
                }
                if (service.getCurrentSongId() == ((SongViewHolder) view.getTag()).songId && !sameQueue) {
                    if (!service.isPlaying()) {
                        service.resumePlayback();
                    }
                } else {
                    service.playSong(((SongViewHolder) view.getTag()).songId);
                }
            }
        }catch (Exception e){}
    }
    /**
     * Each row tag carries the key its detail screen needs: here the album id, and below the
     * artist name, genre id, folder path or playlist id.
     */
    public void albumclicked(View view){
        try {
            long id = ((ImageViewHolder) view.getTag()).id;
            intent = new Intent(getApplicationContext(), AlbumSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {}
            intent.putExtra("albumid", id);
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Artists are passed by name rather than id, and intentextra tells the Albums screen which
     * filter to apply.
     */
    public void artistclicked(View view){
        try {
            String artist = ((SongViewHolder)view.getTag()).extra;
            intent = new Intent(getApplicationContext(), Albums.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {}
            intent.putExtra("intentextra", "artist");
            intent.putExtra("artist", artist);
            startActivity(intent);
        }catch (Exception e){}
    }

    public void genreclicked(View view){
        try {
            long id = ((DetailViewHolder) view.getTag()).id;
            intent = new Intent(getApplicationContext(), Albums.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {}
            intent.putExtra("intentextra", "genre");
            intent.putExtra("genreid", id);
            startActivity(intent);
        }catch (Exception e){}
    }

    public void folderclicked(View view){
        try {
            String arg = ((DetailViewHolder) view.getTag()).path;
            intent = new Intent(getApplicationContext(), FolderSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {}
            intent.putExtra("folderpath", arg);
            startActivity(intent);
        }catch (Exception e){}
    }

    public void playlistclicked(View view){
        try {
            long id = ((PairViewHolder) view.getTag()).id;
            intent = new Intent(getApplicationContext(), Playlists2.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {}
            intent.putExtra("playlistid", id);
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * The menu button sits inside the song row, so the song id is read from its parent's tag; the
     * actions match the long-press menu.
     */
    public void openMenu(final View view){
        try {
            final PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.popupmenu1, popupMenu.getMenu());
            popupMenu.show();
            final long songId = ((SongViewHolder) ((View) view.getParent()).getTag()).songId;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(songId, getString(R.string.songs));
                        } else if (item.getItemId() == R.id.playnext) {
                            playNext(songId);
                        } else if (item.getItemId() == R.id.addtofav) {
                            addToFav(songId);
                        } else if (item.getItemId() == R.id.addtoplaylist) {
                            showSongMenu(songId, view);
                        } else if (item.getItemId() == R.id.setring) {
                            setRingtone(songId);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        } else if (item.getItemId() == R.id.details) {
                            showDetails(songId);
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSong(songId);
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch (Exception e){}
    }

    /**
     * Sets the system default ringtone to the song's content URI. On API 23 and later this needs
     * the write-settings grant. If the call throws and the grant is missing, the user is told and
     * taken to that settings screen for this package.
     */
    public void setRingtone(long id) {
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!android.provider.Settings.System.canWrite(this)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "renvania.poweraudio.musicplayer"));
                        startActivity(intent);
                    }
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Same actions as the playlist long-press menu, opened from a button whose parent row holds
     * the PairViewHolder.
     */
    public void openPlaylistMenu(final View view){
        try {
            final PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.popupmenu3, popupMenu.getMenu());
            popupMenu.show();
            final long playlistId = ((PairViewHolder) ((View) view.getParent()).getTag()).id;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.rename) {
                            renamePlaylist(playlistId);
                        } else if (item.getItemId() == R.id.delete) {
                            deletePlaylist(playlistId);
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch (Exception e){}
    }

    /**
     * Asks for confirmation first. The song is deleted and the library rebuilt only when the
     * service is bound.
     */
    public void deleteSong(final long id) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (serviceBound) {
                                service.deleteSong(id);
                                refreshLibrary();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }catch (Exception e){}
    }

    /**
     * Looks up the song in the current list by id and returns without a dialog if it is not there.
     * The fields come from the song object, the file on disk and the first track's format.
     */
    public void showDetails(final long id) {
        try {
            Song song = null;
            long dur;
            boolean songFound = false;
            String duration;

            for(int i=0;i<songs.size();i++){
                if(songs.get(i).getId() == id){
                    song = songs.get(i);
                    songFound = true;
                    break;
                }
            }
            if(!songFound){
                return;
            }
            LinearLayout layout = (LinearLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.detailslayout, null);
            TextView song_title = (TextView) layout.findViewById(R.id.name);
            TextView album_name = (TextView) layout.findViewById(R.id.album);
            TextView artist_name = (TextView) layout.findViewById(R.id.artist);
            TextView durationView = (TextView) layout.findViewById(R.id.dur);
            TextView sampleRate = (TextView) layout.findViewById(R.id.samplerate);
            TextView channelsView = (TextView) layout.findViewById(R.id.chnls);
            TextView bitrateView = (TextView) layout.findViewById(R.id.bitrate);
            TextView fileName = (TextView) layout.findViewById(R.id.file);
            TextView dirPath = (TextView) layout.findViewById(R.id.dir);
            TextView sizeView = (TextView) layout.findViewById(R.id.size);

            // Milliseconds are cut to whole seconds and shown as m:ss; 245000 ms gives 245 s and
            // 4:05. Hours are not split out, so long tracks show minutes above 59.
            dur = song.getDuration()/1000;
            duration = Long.toString(dur/60) + ":";
            long sec = (dur % 60);
            if (sec < 10) {
                duration += "0" + Long.toString(sec);
            } else { duration += Long.toString(sec);}

            song_title.setText(song.getTitle());
            album_name.setText(song.getAlbum());
            artist_name.setText(song.getArtist());
            durationView.setText(duration);
            File f = new File(song.getPath());
            long file_size = f.length();
            // Divides bytes by 104857, about a tenth of a MiB, truncates, then divides by 10 to
            // keep one decimal; 5242880 bytes gives 50, shown as 5.0 MB.
            String fileSize = Float.toString((((int) (file_size / 104857L)) / 10.0f)) + " MB";
            fileName.setText(f.getName());
            dirPath.setText(f.getParent());
            sizeView.setText(fileSize);
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(song.getPath());
            }catch (Exception e){}
            // Reads track 0. If setDataSource failed above there is no format, and the dialog
            // shows 0 for the sample rate and channels.
            MediaFormat mf = null;
            try { mf = extractor.getTrackFormat(0); } catch (Exception e) { }
            extractor.release();
            int sampleRateHz = 0, channels = 0, bitrate = 0;
            try {
                sampleRateHz = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }catch (Exception e){}
            try {
                channels = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }catch (Exception e){}
            try {
                // An average bitrate taken from file size and duration, not from the format: 8000
                // times bytes divided by milliseconds times 1024. For example, 5242880 bytes over
                // 327680 ms gives 125 kbps. A zero duration throws, and the catch leaves 0.
                bitrate = (int) ((8000L * file_size) / (song.getDuration() * 1024L));
            }catch (Exception e){}
            sampleRate.setText(Integer.toString(sampleRateHz) + " Hz");
            bitrateView.setText(Integer.toString(bitrate) + " kbps");
            channelsView.setText(Integer.toString(channels));
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.details));
            builder.setView(layout);
            builder.show();
        }catch (Exception e){}
    }

    /**
     * The service stores the favorite; nothing on this screen is refreshed.
     */
    public void addToFav(long id){
        try {
            if (serviceBound) {
                service.addToFav(id);
            }
        }catch (Exception e){}
    }
    /**
     * index is a position in the service's playlist list, arriving as the menu item id set in
     * showSongMenu. The library is rebuilt afterwards so the playlists tab reflects the change.
     */
    public void addToPlaylist(long songId, int index){
        try {
            if (serviceBound) {
                service.addToPlaylist(songId, service.getPlaylists().get(index).getId());
                refreshLibrary();
            }
        }catch (Exception e){}
    }
    /**
     * The service keeps this id as the pending next song; the current queue is not changed here.
     */
    public void playNext(long id){
        try {
            if (serviceBound) {
                service.setPendingSong(id);
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.will_be_played_next), Toast.LENGTH_SHORT).show();
        }catch (Exception e){}
    }
    /**
     * Same queue switch as songclicked. When the id is already current and playback did not come
     * from a URI, it calls resumePlayback without first checking whether the song is playing.
     */
    public void playSong(long id, String name){
        try {
            if (serviceBound) {
                if(!service.getQueueName().equals(getString(R.string.songs))) {
                    service.setQueue(songIds);
                    service.setQueueName(getString(R.string.songs));
                }
                if (service.getCurrentSongId() == id && !sameQueue) {
                    service.resumePlayback();
                } else {
                    service.playSong(id);
                }
            }
        }catch (Exception e){}
    }

    /**
     * Pauses playback, unbinds and stops the service, then finishes. A service that was both
     * started and bound ends only once it is stopped and has no bound clients, so both calls are
     * made.
     */
    public void exitApp(){
        try {
            if (isPlaying) {
                service.pausePlayback();
            }
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
            stopService(serviceIntent);
            finish();
        }catch (Exception e){}
    }

    /**
     * Adds one item per service playlist after the create-playlist item from popupmenu7, using the
     * playlist's index as the item id and index+1 as its order. Any chosen id other than
     * makeplaylist is treated as that index.
     */
    public void showSongMenu(long id, final View view){

        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.popupmenu7, popupMenu.getMenu());
            try {
                if (serviceBound) {
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        popupMenu.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + " " + service.getPlaylists().get(i).getTitle());
                    }
                }
            }catch (Exception e){}
            popupMenu.show();
            final long songId = id;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.makeplaylist) {
                            createPlaylistWithSong(songId);
                        } else {
                            addToPlaylist(songId, item.getItemId());
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch (Exception e){}
    }

    /**
     * Creates a playlist containing just this song; an empty name is ignored, and the dialog still
     * closes.
     */
    public void createPlaylistWithSong(final long id) {
        try {
            final ArrayList<Long> mIds = new ArrayList<Long>();
            mIds.add(id);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT));
            builder.setTitle(getResources().getString(R.string.create_playlist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            String name = input.getText().toString();
                            if (serviceBound && !name.equals("")) {
                                service.createPlaylistWithSongs(mIds, name);
                                refreshLibrary();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }catch (Exception e){}
    }

    /**
     * The field is pre-filled with the current title and fully selected, so typing replaces it; an
     * unknown id leaves the field blank.
     */
    public void renamePlaylist(final long id) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT));
            try {
                input.setText(findPlaylist(id).getTitle());
                input.selectAll();
            }catch (Exception e){}
            builder.setTitle(getResources().getString(R.string.rename_playlist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            String name = input.getText().toString();
                            if (serviceBound && !name.equals("")) {
                                service.renamePlaylist(id, name);
                                refreshLibrary();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }catch (Exception e){}
    }

    /**
     * Asks for confirmation; the playlist is deleted and the library rebuilt only when the service
     * is bound.
     */
    public void deletePlaylist(final long id) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_playlist));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (serviceBound) {
                                service.deletePlaylist(id);
                                refreshLibrary();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }catch (Exception e){}
    }

    /**
     * Creates an empty playlist from the typed name; an empty name does nothing.
     */
    public void createPlaylist() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT));
            builder.setTitle(getResources().getString(R.string.create_playlist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            String name = input.getText().toString();
                            if (serviceBound && !name.equals("")) {
                                service.createPlaylist(name);
                                refreshLibrary();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }catch (Exception e){}
    }

    /**
     * Linear search of the cached playlists; returns null when the id is absent or the list has
     * not been built yet.
     */
    public SongGroup findPlaylist(long playlistId){
        try{
            for(int i=0;i<playlists.size();i++){
                if(playlistId == playlists.get(i).getId()){
                    return playlists.get(i);
                }
            }
            return null;
        } catch(Exception e) { }
        return null;
    }

    /**
     * If a timer is already running, offers to cancel it; yes cancels it and opens the new-timer
     * dialog, so a running timer is replaced only by explicit choice. The remaining time is shown
     * in whole minutes, so 1500000 ms reads 25.
     */
    public void showSleepTimer() {
        try {
            if (serviceBound) {
                if (service.getTimerDelay() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.timer_already_set));
                    builder.setMessage(getResources().getString(R.string.timer_is_running_for) + " "
                            + Long.toString(service.getTimerDelay() / 60000) + " "
                            + getResources().getString(R.string.minutes) + ", "
                            + getResources().getString(R.string.do_you_want_to_cancel_timer));
                    builder.setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    service.cancelSleepTimer();
                                    showSleepTimerDialog();
                                    dialog.cancel();
                                }
                            });
                    builder.setNegativeButton(getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                } else {
                    showSleepTimerDialog();
                }
            }
        }catch (Exception e){}
    }

    /**
     * Accepts 1 to 600 minutes. Numbers outside that range show a toast and start nothing, while
     * text that does not parse leaves minutes at 0 and the dialog closes silently. For example, 30
     * minutes is passed to the service as 1800000 ms.
     */
    public void showSleepTimerDialog() {
        try {
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT));
            try {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            }catch (Exception e){}
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sleep_timer_2));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            long minutes = 0;
                            try {
                                minutes = Long.parseLong(input.getText().toString());
                                if (minutes < 1 || minutes > 600) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                                }
                            }catch (Exception e){}
                            if (minutes > 0 && minutes <= 600 && serviceBound) {
                                service.startSleepTimer(60000 * minutes);
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " "
                                        + Long.toString(minutes) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }catch (Exception e){}
    }

    /**
     * Theme index 0 to 2 selects a paired built-in background set. -1 loads a custom wallpaper
     * file from external storage with the first bar background, and leaves the current look
     * untouched if the file is missing. Any other value uses the first set.
     */
    public void applyTheme(){
        try{
            themeIndex = themePrefs.getInt("theme", 0);
            if(themeIndex >= 0 && themeIndex < 3){
                backgroundImage.setImageResource(backgroundImages[themeIndex]);
                headerLayout.setBackgroundResource(headerBackgrounds[themeIndex]);
                bottomLayout.setBackgroundResource(headerBackgrounds[themeIndex]);
            } else if(themeIndex == -1){
                File filePath = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                if (filePath.exists()) {
                    Bitmap bmp32 = BitmapFactory.decodeFile(filePath.getAbsolutePath());
                    backgroundImage.setImageDrawable(new BitmapDrawable(bmp32));
                    headerLayout.setBackgroundResource(headerBackgrounds[0]);
                    bottomLayout.setBackgroundResource(headerBackgrounds[0]);
                }
            } else {
                backgroundImage.setImageResource(backgroundImages[0]);
                headerLayout.setBackgroundResource(headerBackgrounds[0]);
                bottomLayout.setBackgroundResource(headerBackgrounds[0]);
            }
        }catch (Exception e){}
    }

    /**
     * Passes the first visible position and the top offset of its row, for example 20 and -35, so
     * the multi-select list can open at the same scroll point. With no rows, getChildAt(0) is
     * null, the exception is caught and no screen opens.
     */
    public void openMultiSelect(){
        try {
            int listPos1 = songList.getFirstVisiblePosition();
            int listPos2 = songList.getChildAt(0).getTop();
            intent = new Intent(getApplicationContext(), MultiSelect.class);
            try {
                intent.putExtra("tmp1", listPos1);
                intent.putExtra("tmp2", listPos2);
                intent.putExtra("intentextra", "songs");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Maps a pager index to its pre-inflated page; any index outside 0 to 5 falls back to the
     * songs list.
     */
    public View getPageView(int position){
        return (position == 0) ? songList : (position == 1) ? albumGrid : (position == 2) ? artistList : (position == 3) ? genreList : (position == 4) ? playlistList : (position == 5) ? folderList : songList;
    }

    /**
     * Fixed six-page adapter over views owned by the activity; pages are attached and detached but
     * never created here.
     */
    public class MainPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the view itself as the page key, which isViewFromObject matches by identity.
            View v = getPage(position);
            ((ViewPager)container).addView(v,0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == (View)arg1;
        }

        public View getPage(int position) {
            return MainActivity.this.getPageView(position);
        }
    }

    /**
     * Shows the listed version and its change notes. The dialog cannot be cancelled, so it closes
     * only through its buttons, and update opens the store listing.
     */
    public void showUpdateDialog(String latestVersion, String whatsNew) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.update_available));
            builder.setMessage(getResources().getString(R.string.new_version) + " : " + latestVersion + "\n\n" + getResources().getString(R.string.whats_new) + " : " + "\n\n" + whatsNew);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.update),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            MainActivity.this.intent = new Intent(Intent.ACTION_VIEW);
                            MainActivity.this.intent.setData(Uri.parse("market://details?id=renvania.poweraudio.musicplayer"));
                            MainActivity.this.intent.setPackage("com.android.vending");
                            try {
                                startActivity(MainActivity.this.intent);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.not_now),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }catch (Exception e){}
    }

    /**
     * Shows one radio button per song sort key. The current key is checked before the listener is
     * attached, so that check does not trigger a re-sort. Choosing a key stores it, rebuilds the
     * library and closes the dialog.
     */
    public void showSongSortDialog(){
        try {
            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
            final RadioGroup radioGroup = (RadioGroup) inflater.inflate(R.layout.sortsongs, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.sort_songs));
            builder.setView(radioGroup);

            final AlertDialog dialog = builder.show();

            String prevState = "";
            try {
                prevState = service.getSortSongs();
            } catch (Exception e) {
            }

            try{
                // The layout's child order must be name, date, album, artist for the right button
                // to be pre-checked.
                if(prevState.equals("name")){
                    ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
                } else if(prevState.equals("date")){
                    ((RadioButton)radioGroup.getChildAt(1)).setChecked(true);
                } else if(prevState.equals("album")){
                    ((RadioButton)radioGroup.getChildAt(2)).setChecked(true);
                } else if(prevState.equals("artist")){
                    ((RadioButton)radioGroup.getChildAt(3)).setChecked(true);
                }
            }catch (Exception e){}

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            setSongSort("name");
                        } else if (checkedId == R.id.date) {
                            setSongSort("date");
                        } else if (checkedId == R.id.album) {
                            setSongSort("album");
                        } else if (checkedId == R.id.artist) {
                            setSongSort("artist");
                        }
                        dialog.cancel();
                    }catch (Exception e){}
                }
            });
        }catch (Exception e){}
    }

    /**
     * Stores the key in the service and rebuilds; when unbound, the choice is dropped.
     */
    public void setSongSort(String val){
        try {
            if (serviceBound) {
                service.setSortSongs(val);
                refreshLibrary();
            }
        }catch (Exception e){}
    }

    /**
     * Same pattern for albums, with the keys name, date, artist and songscount in that child
     * order.
     */
    public void showAlbumSortDialog(){
        try {
            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
            final RadioGroup radioGroup = (RadioGroup) inflater.inflate(R.layout.sortalbums, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.sort_albums));
            builder.setView(radioGroup);

            final AlertDialog dialog = builder.show();

            String prevState = "";
            try {
                prevState = service.getSortAlbums();
            } catch (Exception e) {
            }

            try{
                if(prevState.equals("name")){
                    ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
                } else if(prevState.equals("date")){
                    ((RadioButton)radioGroup.getChildAt(1)).setChecked(true);
                } else if(prevState.equals("artist")){
                    ((RadioButton)radioGroup.getChildAt(2)).setChecked(true);
                } else if(prevState.equals("songscount")){
                    ((RadioButton)radioGroup.getChildAt(3)).setChecked(true);
                }
            }catch (Exception e){}

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            setAlbumSort("name");
                        } else if (checkedId == R.id.date) {
                            setAlbumSort("date");
                        } else if (checkedId == R.id.artist) {
                            setAlbumSort("artist");
                        } else if (checkedId == R.id.songscount) {
                            setAlbumSort("songscount");
                        }
                        dialog.cancel();
                    }catch (Exception e){}
                }
            });
        }catch (Exception e){}
    }

    /**
     * Stores the album key in the service and rebuilds the library, but only when bound.
     */
    public void setAlbumSort(String val){
        try {
            if (serviceBound) {
                service.setSortAlbums(val);
                refreshLibrary();
            }
        }catch (Exception e){}
    }

    /**
     * Same pattern for artists, with the keys name, songscount and albumscount.
     */
    public void showArtistSortDialog(){
        try {
            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
            final RadioGroup radioGroup = (RadioGroup) inflater.inflate(R.layout.sortartists, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.sort_artists));
            builder.setView(radioGroup);

            final AlertDialog dialog = builder.show();

            String prevState = "";
            try {
                prevState = service.getSortArtists();
            } catch (Exception e) {
            }

            try{
                if(prevState.equals("name")){
                    ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
                } else if(prevState.equals("songscount")){
                    ((RadioButton)radioGroup.getChildAt(1)).setChecked(true);
                } else if(prevState.equals("albumscount")){
                    ((RadioButton)radioGroup.getChildAt(2)).setChecked(true);
                }
            }catch (Exception e){}

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            setArtistSort("name");
                        } else if (checkedId == R.id.songscount) {
                            setArtistSort("songscount");
                        } else if (checkedId == R.id.albumscount) {
                            setArtistSort("albumscount");
                        }
                        dialog.cancel();
                    }catch (Exception e){}
                }
            });
        }catch (Exception e){}
    }

    /**
     * Stores the artist key and rebuilds the library when bound.
     */
    public void setArtistSort(String val){
        try {
            if (serviceBound) {
                service.setSortArtists(val);
                refreshLibrary();
            }
        }catch (Exception e){}
    }

    /**
     * Same pattern for genres, with the keys name and tracks.
     */
    public void showGenreSortDialog(){
        try {
            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
            final RadioGroup radioGroup = (RadioGroup) inflater.inflate(R.layout.sortgenre, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.sort_genres));
            builder.setView(radioGroup);

            final AlertDialog dialog = builder.show();

            String prevState = "";
            try {
                prevState = service.getSortGenre();
            } catch (Exception e) {
            }

            try{
                if(prevState.equals("name")){
                    ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
                } else if(prevState.equals("tracks")){
                    ((RadioButton)radioGroup.getChildAt(1)).setChecked(true);
                }
            }catch (Exception e){}

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            setGenreSort("name");
                        } else if (checkedId == R.id.tracks) {
                            setGenreSort("tracks");
                        }
                        dialog.cancel();
                    }catch (Exception e){}
                }
            });
        }catch (Exception e){}
    }

    /**
     * Stores the genre key and rebuilds the library when bound.
     */
    public void setGenreSort(String val){
        try {
            if (serviceBound) {
                service.setSortGenre(val);
                refreshLibrary();
            }
        }catch (Exception e){}
    }

    /**
     * Same pattern for folders, with the keys name and songscount.
     */
    public void showFolderSortDialog(){
        try {
            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
            final RadioGroup radioGroup = (RadioGroup) inflater.inflate(R.layout.sortfolders, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.sort_folders));
            builder.setView(radioGroup);

            final AlertDialog dialog = builder.show();

            String prevState = "";
            try {
                prevState = service.getSortFolder();
            } catch (Exception e) {
            }

            try{
                if(prevState.equals("name")){
                    ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
                } else if(prevState.equals("songscount")){
                    ((RadioButton)radioGroup.getChildAt(1)).setChecked(true);
                }
            }catch (Exception e){}

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            setFolderSort("name");
                        } else if (checkedId == R.id.songscount) {
                            setFolderSort("songscount");
                        }
                        dialog.cancel();
                    }catch (Exception e){}
                }
            });
        }catch (Exception e){}
    }

    /**
     * Stores the folder key and rebuilds the library when bound.
     */
    public void setFolderSort(String val){
        try {
            if (serviceBound) {
                service.setSortFolder(val);
                refreshLibrary();
            }
        }catch (Exception e){}
    }


    /**
     * Timer and task for the 100 ms poll, created in onCreate and cancelled in onDestroy.
     */
    Timer refreshTimer;
    TimerTask refreshTask;

    /**
     * backHandler times the press-again-to-exit window; uiHandler carries the update-check result
     * back to the main thread.
     */
    Handler backHandler;
    Handler uiHandler;
}
