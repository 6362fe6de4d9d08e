/*
 * Runs a search screen over the music library held by a bound MainService, showing matches as
 * songs, albums, artists and genres on four pager pages, with a small now-playing bar at the
 * bottom. Once the service connects, loadLibrary copies and sorts its songs, groups them into
 * albums and artists, and loads genres; applyQuery then filters these into the lists behind each
 * page's adapter. Two timers post to main-thread Handlers: one applies a changed query at most
 * every 300 ms, the other polls the service every 100 ms to keep the play button, titles and album
 * art current. Row taps and popup menus send play, queue, playlist, ringtone, share, details and
 * delete actions to the service, and most of them check the shared bound flag first.
 */
package renvania.musicplayer;

import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import android.widget.SearchView;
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

public class SearchActivity extends AppCompatActivity
{

    /**
     * Set in onServiceConnected from the local binder; it is only usable while bound is true,
     * which the tap handlers and the progress tick check before calling it.
     */
    MainService service;
    /**
     * Inflated once in onCreate and kept for the activity's life; the pager shows these same
     * instances as its pages instead of creating new views.
     */
    ListView songList, artistList, genreList;
    LinearLayout bottom, header;
    ImageView backImg, playPauseButton, nextButton, prevButton, albumArtView;
    TextView songName, artistName;
    /**
     * Most recently decoded album art; it is overwritten on every song change and set to null
     * whenever decoding fails, so the placeholder drawable is shown.
     */
    Bitmap albumBitmap;
    /**
     * timer drives the 100 ms now-playing poll and searchTimer drives the 300 ms query check; both
     * run tasks on background threads that only post work to the Handlers.
     */
    Timer timer, searchTimer;
    /**
     * Both are created on the main thread in onCreate, so the Runnables posted to them run on the
     * UI thread and can touch views.
     */
    Handler handler, searchHandler;
    TimerTask progressTask, searchTask;
    Intent serviceIntent, intent;
    /**
     * bound gates every service call; playing mirrors the service's play state for the button
     * icon; queued is the service's isPlayingFromUri value, which forces a restart on a tap of the
     * same song; queryChanged is set by the search box and cleared by the search tick.
     */
    boolean bound = false, playing = false, queued = false, queryChanged = false, artLoaded = false, keepScreenOn = false;
    /**
     * -1 starts as "nothing seen yet", so the first progress tick after binding differs from the
     * service's id and fills in the bottom bar.
     */
    long currentSongId = -1;
    /**
     * Ids of the whole library in the same title order as songs; used as the service queue
     * whenever playback starts from this screen.
     */
    long[] songIds;
    LayoutInflater inflater;
    GridView albumGrid;
    /**
     * songs, albums, artists and genres hold the full library from loadLibrary; the filtered lists
     * are rebuilt by every applyQuery and handed to fresh adapters.
     */
    ArrayList<Song> songs, filteredSongs;
    ArrayList<Album> albums, filteredAlbums;
    ArrayList<Album2> artists, filteredArtists;
    ArrayList<Playlist> genres, filteredGenres;
    SongCardAdapter songAdapter;
    AlbumAdapter albumAdapter;
    ArtistAdapter artistAdapter;
    GenreAdapter genreAdapter;
    SearchPagerAdapter pagerAdapter;
    ViewPager pager;
    Typeface typeface;
    /**
     * Always stored trimmed and lowercased by applyQuery; the listener writes the raw text here
     * first, and the next search tick normalizes it.
     */
    String query = "";
    /**
     * Starts at a marker URI that the progress tick compares against the service's URI; when the
     * service reports the same marker, art is loaded by the current album id instead of by URI
     * scheme.
     */
    Uri currentUri;
    SearchView searchBox;

    SharedPreferences themePrefs, settingsPrefs;
    SharedPreferences.Editor themeEditor, settingsEditor;
    /**
     * backgroundIds and headerIds are parallel: theme 0 to 2 picks the same index in both, and
     * index 0 is the fallback for any other theme value.
     */
    int themeIndex = 0, backgroundIds[] = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3}, headerIds[] = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3};

    LinearLayout root;

    int tabIndex = 0;
    /**
     * Scroll positions saved just before each applyQuery swaps adapters, and restored right after,
     * so refreshing results does not jump the lists back to the top.
     */
    Parcelable songListState = null, albumGridState = null, artistListState = null, genreListState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before any findViewById call below, or each lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        try
        {
            // Sets the marker URI before the first progress tick compares currentUri with the
            // service's URI; without it that comparison would dereference null.
            currentUri = Uri.parse("one://one");
        } catch (Exception e)
        {

        }

        searchBox = (SearchView) findViewById(R.id.searchbox);
        root = (LinearLayout) findViewById(R.id.root);
        backImg = (ImageView) findViewById(R.id.back_img);
        header = (LinearLayout) findViewById(R.id.header);
        bottom = (LinearLayout) findViewById(R.id.bottom);
        pager = (ViewPager) findViewById(R.id.viewpager);

        try
        {
            // Theme prefs are read again in applyTheme on every resume; the settings prefs here
            // are only used for the keep-screen-on choice.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", Context.MODE_PRIVATE);
            themeEditor = themePrefs.edit();
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e)
        {
        }

        try
        {
            // The flag only applies while this window is visible; it defaults to off when the
            // preference is missing or the prefs failed to load.
            if (keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } catch (Exception e)
        {
        }

        // Neither callback filters anything itself; they only store the text and raise
        // queryChanged, so fast typing results in at most one applyQuery per 300 ms search tick.
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Returning false leaves the SearchView's default handling in place.
                SearchActivity.this.query = query;
                queryChanged = true;
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                SearchActivity.this.query = newText;
                queryChanged = true;
                return false;
            }

        });

        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);

        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Calls made while unbound are ignored, so a tap before the service connects
                    // does nothing.
                    if (bound)
                        service.playPreviousOrRestart();
                } catch (Exception e)
                {

                }
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // The icon and the playing flag flip right away on tap; if the service ends up
                    // in the other state, the next 100 ms progress tick sees the mismatch and sets
                    // the icon back.
                    if (bound)
                    {
                        if (playing)
                        {
                            playing = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pausePlayback();
                        } else
                        {
                            playing = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            service.resumePlayback();
                        }
                    }
                } catch (Exception e)
                {
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (bound)
                        service.playNext();
                } catch (Exception e)
                {

                }
            }
        });


        albumArtView = (ImageView) findViewById(R.id.albumart);
        songName = (TextView) findViewById(R.id.songname);
        artistName = (TextView) findViewById(R.id.artistname);

        try
        {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            songName.setTypeface(typeface);
            artistName.setTypeface(typeface);
        } catch (Exception e)
        {
        }


        // The transformer's true argument draws pages in reverse order, which depth-style
        // transitions need so the incoming page sits on top.
        pager.setPageTransformer(true, new DepthPageTransformer());
        pagerAdapter = new SearchPagerAdapter();
        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {

            @Override
            public void onPageSelected(int position)
            {
                try
                {
                    boolean isBound = bound;
                } catch (Exception e)
                {
                }
            }

        });

        try
        {
            // With four pages and a limit of 3, every other page stays within range of any current
            // page, so the pager keeps all four views attached rather than removing and adding
            // them again as the user swipes.
            pager.setOffscreenPageLimit(3);
        } catch (Exception e)
        {

        }

        // The four page views are inflated with no parent and are attached later by
        // SearchPagerAdapter.instantiateItem.
        inflater = LayoutInflater.from(SearchActivity.this);
        songList = (ListView) inflater.inflate(R.layout.listview2, null);
        genreList = (ListView) inflater.inflate(R.layout.listview2, null);
        albumGrid = (GridView) inflater.inflate(R.layout.gridview, null);
        artistList = (ListView) inflater.inflate(R.layout.listview2, null);

        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           final View view, int position, long id)
            {
                try
                {
                    // The popup is anchored to the pressed row so it appears beside the song.
                    PopupMenu popup = new PopupMenu(SearchActivity.this, view);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.popupmenu1, popup.getMenu());
                    popup.show();

                    // Read once, before any menu item is picked, from the SongViewHolder the
                    // adapter stores as the row's tag; the listener below captures this id.
                    final long songId = ((SongViewHolder) view.getTag()).songId;


                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {

                        public boolean onMenuItemClick(MenuItem item)
                        {
                            try
                            {
                                // Each item forwards the id to the same helpers used by openMenu,
                                // so both menus act the same way.
                                if (item.getItemId() == R.id.play)
                                    playSong(songId, SearchActivity.this.getString(R.string.songs));
                                else if (item.getItemId() == R.id.playnext)
                                    playNext(songId);
                                else if (item.getItemId() == R.id.addtofav)
                                    addToFav(songId);
                                else if (item.getItemId() == R.id.addtoplaylist)
                                    showSongMenu(songId, view);
                                else if (item.getItemId() == R.id.setring)
                                    setAsRingtone(songId);
                                else if (item.getItemId() == R.id.share)
                                    shareSong(songId);
                                else if (item.getItemId() == R.id.details)
                                    showDetails(songId);
                                else if (item.getItemId() == R.id.delete)
                                    confirmDelete(songId);

                            } catch (Exception e)
                            {
                            }
                            return false;
                        }
                    });

                } catch (Exception e)
                {
                }
                // Consumed, so the release that ends the long press does not also tap the row.
                return true;
            }
        });

        // The search tick reads query and queryChanged, which are written by the listener on the
        // UI thread; posting to searchHandler keeps both the read and applyQuery on that thread.
        searchTimer = new Timer();
        searchHandler = new Handler();


        searchTask = new TimerTask()
        {
            @Override
            public void run()
            {
                searchHandler.post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // The flag is cleared before applyQuery runs, so a change typed while
                            // filtering is still seen on the next tick.
                            if (queryChanged)
                            {
                                queryChanged = false;
                                applyQuery(query);
                            }
                        } catch (Exception e)
                        {
                        }
                    }
                });
            }
        };

        // Starts right away and repeats every 300 ms until onDestroy cancels searchTimer.
        searchTimer.schedule(searchTask, 0, 300);


        timer = new Timer();
        handler = new Handler();

        progressTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // While unbound the tick does nothing, so the bar keeps its last values
                        // between onStop and the next connect.
                        if (bound)
                        {
                            //Play & Pause

                            try
                            {
                                // Polls the service instead of waiting for callbacks; this also
                                // corrects the optimistic icon change made by the play/pause
                                // button.
                                if (playing != service.isPlaying())
                                {
                                    playing = service.isPlaying();
                                    if (playing)
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    else
                                        playPauseButton.setImageResource(R.drawable.playselector);

                                }
                            } catch (Exception e)
                            {
                            }

                            // Song Change

                            try
                            {
                                // A new track is detected by a change in either the song id or the
                                // URI string, so playing a different external URI with the same id
                                // still refreshes titles and art.
                                if (currentSongId != service.getCurrentSongId() ||
                                        !currentUri.toString().equals(service.getCurrentUri().toString()))
                                {
                                    artLoaded = false;
                                    currentSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    // Kept for songclicked and playSong: while the service plays
                                    // from a URI, a tap on a song with a matching id still starts
                                    // playback.
                                    queued = service.isPlayingFromUri();
                                    songName.setText(service.getTitleText());
                                    artistName.setText(service.getArtistText());

                                    // Three art sources: a content URI looks up album art by the
                                    // service's album id, a file URI reads the picture embedded in
                                    // the file, and any other scheme gets the placeholder; the
                                    // marker URI uses the current library album id.
                                    if (!currentUri.toString().equals("one://one"))
                                    {
                                        if (currentUri.getScheme().equals("content"))
                                        {
                                            // Album art for an album id is read from this
                                            // MediaStore content URI with the id appended.
                                            final Uri sArtworkUri = Uri
                                                    .parse("content://media/external/audio/albumart");

                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options o = new BitmapFactory.Options();
                                            // A sample size of 2 halves both dimensions, so a 600
                                            // x 600 cover decodes to 300 x 300 and takes a quarter
                                            // of the memory.
                                            o.inSampleSize = 2;

                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());

                                            InputStream in = null;
                                            try
                                            {
                                                in = res.openInputStream(uri);
                                                // A missing art entry makes openInputStream throw,
                                                // which lands in the catch and selects the
                                                // placeholder below.
                                                albumBitmap = BitmapFactory.decodeStream(in, null, o);
                                                in.close();
                                            } catch (Exception e)
                                            {
                                                albumBitmap = null;
                                            }

                                            if (albumBitmap == null)
                                            {
                                                albumArtView.setImageDrawable(getResources()
                                                        .getDrawable(R.drawable.albumart2));
                                            } else
                                            {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        } else if (currentUri.getScheme().equals("file"))
                                        {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            byte[] raw = null;
                                            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                                            try
                                            {
                                                // If the file cannot be opened the error is
                                                // swallowed, and getEmbeddedPicture then yields no
                                                // bytes.
                                                metaRetriver.setDataSource(currentUri.getPath());
                                            } catch (Exception e)
                                            {

                                            }

                                            raw = metaRetriver.getEmbeddedPicture();
                                            // The retriever is released as soon as the bytes are
                                            // read, whether or not a picture was found.
                                            try { metaRetriver.release(); } catch (Exception e) { }

                                            try
                                            {
                                                // When no picture was embedded, raw is null,
                                                // raw.length throws, and the catch leaves
                                                // albumBitmap null so the placeholder is used.
                                                albumBitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
                                            } catch (Exception e)
                                            {
                                                albumBitmap = null;
                                            }

                                            if (albumBitmap == null)
                                            {
                                                albumArtView.setImageDrawable(getResources()
                                                        .getDrawable(R.drawable.albumart2));
                                            } else
                                            {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        } else
                                        {
                                            albumArtView
                                                    .setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else
                                    {
                                        final Uri sArtworkUri = Uri
                                                .parse("content://media/external/audio/albumart");

                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options o = new BitmapFactory.Options();
                                        o.inSampleSize = 2;

                                        // Same lookup as the content case, but keyed by
                                        // getCurrentAlbumId, the id the service reports for the
                                        // current library song.
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());

                                        InputStream in = null;
                                        try
                                        {
                                            in = res.openInputStream(uri);
                                            albumBitmap = BitmapFactory.decodeStream(in, null, o);
                                            in.close();
                                        } catch (Exception e)
                                        {
                                            albumBitmap = null;
                                        }

                                        if (albumBitmap == null)
                                        {
                                            albumArtView.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.albumart2));
                                        } else
                                        {
                                            albumArtView.setImageBitmap(albumBitmap);
                                        }
                                    }
                                }
                            } catch (Exception e)
                            {
                            }
                        }
                    }
                });
            }
        };

        // Starts right away and repeats every 100 ms; this is what keeps the bottom bar in step
        // with the service.
        timer.schedule(progressTask, 0, 100);

    }

    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            // Starting the service as well as binding keeps it alive after onStop unbinds; on
            // Android O and later a background start must go through startForegroundService.
            serviceIntent = new Intent(this, MainService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(serviceIntent);
            else startService(serviceIntent);

            // bound is cleared in onStop, so each return to the foreground binds again and
            // loadLibrary runs again on connect.
            if (!bound)
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e)
        {
        }

        try
        {
            // Opening the search box is delayed by 200 ms so it happens after the layout is shown;
            // onActionViewExpanded opens the field as if it had been tapped.
            searchBox.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {

                    searchBox.onActionViewExpanded();
                }
            }, 200);
        } catch (Exception e)
        {
        }

    }

    @Override
    public void onResume()
    {
        // The theme is applied on every resume, so a theme picked on another screen shows here
        // when the user comes back.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStop()
    {
        try
        {
            // Unbinding here and binding in onStart pair up, so the connection only exists while
            // the activity is visible.
            if (bound)
            {
                unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception e)
        {

        }
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Both timers are cancelled only here, so their ticks keep running between onStop and
            // onDestroy; with bound false they have no effect.
            timer.cancel();
        } catch (Exception e)
        {
        }
        try
        {
            searchTimer.cancel();
        } catch (Exception e)
        {
        }
        super.onDestroy();
    }

    /**
     * Connects the local service instance to this screen; the library is loaded inside
     * onServiceConnected because it needs the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            try
            {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                // The binder is cast to MainService.LocalBinder, so this works only for the
                // in-process service started in onStart.
                service = localBinder.getService();
            } catch (Exception e)
            {
            }

            // loadLibrary runs before bound is set; it uses service directly and ends by applying
            // the current query, so text typed before connecting is used once the library is
            // loaded.
            loadLibrary();

            bound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; service and the loaded lists stay as they were until the
            // next connect.
            bound = false;
        }
    };

    /**
     * Rebuilds all four library lists from the service and then reapplies the current query. Each
     * section has its own try, so a failure in one leaves the others usable; since albums and
     * artists are built from songs, they stay empty if the songs failed to load.
     */
    public void loadLibrary()
    {
        try
        {
            songs = service.getSongs();

            // Sorted by uppercased title, so "apple" and "Apple" compare equal and lowercase
            // titles are not pushed after all uppercase ones.
            Collections.sort(songs, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    Song s1 = (Song) o1;
                    Song s2 = (Song) o2;
                    return s1.getTitle().toUpperCase().compareTo(s2.getTitle().toUpperCase());
                }
            });
        } catch (Exception e)
        {
        }


        try
        {
            // songIds takes the sorted order, so a queue built from it plays in the same order the
            // Songs list shows.
            songIds = new long[songs.size()];

            for (int i = 0; i < songs.size(); i++)
                songIds[i] = songs.get(i).getId();

            // Only a queue already named as the all-songs queue is replaced, so that it picks up
            // added or deleted songs; other queues are left alone.
            if (service.getQueueName().equals(getString(R.string.songs)))
                service.replaceQueue(songIds);

        } catch (Exception e)
        {
        }


        // Groups songs by exact album name with a linear search through the albums found so far;
        // for n songs and a albums this is about n times a compares.
        try
        {
            albums = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++)
            {
                boolean found = false;

                for (int j = 0; j < albums.size(); j++)
                    if (songs.get(i).getAlbum().equals(albums.get(j).getName()))
                    {
                        albums.get(j).addSong(songs.get(i));
                        found = true;
                        break;
                    }

                if (!found)
                {
                    // Each album takes its id and artist from the first song found under that
                    // name; later songs with the same name are added even if their album id
                    // differs.
                    Album album = new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist());
                    albums.add(album);
                    albums.get(albums.size() - 1).addSong(songs.get(i));
                }
            }

            Collections.sort(albums, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    Album s1 = (Album) o1;
                    Album s2 = (Album) o2;
                    return s1.getName().toUpperCase().compareTo(s2.getName().toUpperCase());
                }
            });

        } catch (Exception e)
        {
        }


        // Groups songs by exact artist name the same way; each artist entry is an Album2 carrying
        // the album id of that artist's first song.
        try
        {
            artists = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++)
            {
                boolean found = false;

                for (int j = 0; j < artists.size(); j++)
                    if (songs.get(i).getArtist().equals(artists.get(j).getName()))
                    {
                        artists.get(j).addSong(songs.get(i));
                        found = true;
                        break;
                    }

                if (!found)
                {
                    Album2 album = new Album2(songs.get(i).getAlbumId(), songs.get(i).getArtist());
                    artists.add(album);
                    artists.get(artists.size() - 1).addSong(songs.get(i));
                }
            }

            Collections.sort(artists, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    Album2 s1 = (Album2) o1;
                    Album2 s2 = (Album2) o2;
                    return s1.getName().toUpperCase().compareTo(s2.getName().toUpperCase());
                }
            });

        } catch (Exception e)
        {
        }


        try
        {
            // Genres with no songs are removed in place, so they never show as results.
            genres = service.getGenres();

            for (int i = 0; i < genres.size(); i++)
                if (genres.get(i).getSongCount() <= 0)
                {
                    genres.remove(i);
                    // Removing shifts the next genre into index i, so i steps back to check that
                    // index again; with counts 0, 0, 5, both empty genres go and the third stays.
                    i--;
                }

            Collections.sort(genres, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    Playlist s1 = (Playlist) o1;
                    Playlist s2 = (Playlist) o2;
                    return s1.getName().toUpperCase().compareTo(s2.getName().toUpperCase());
                }
            });

        } catch (Exception e)
        {
        }


        // Refreshes the four result pages from the new data while keeping the current text; after
        // a delete this takes the deleted song out of the results.
        applyQuery(query);
    }

    /**
     * Filters the loaded library by a trimmed, lowercased query and replaces all four page
     * adapters. A query shorter than two characters gives four empty lists. A name matches if
     * either its lowercased form or its normalize form contains the query, so "running" matches a
     * title spelled "Runnin'".
     */
    public void applyQuery(String query)
    {
        try
        {
            // Only spaces are trimmed: "  love " becomes "love", while tabs or other whitespace
            // are kept.
            while (query.length() > 0 && query.charAt(0) == ' ')
                query = query.substring(1);

            while (query.length() > 0 && query.charAt(query.length() - 1) == ' ')
                query = query.substring(0, query.length() - 1);

        } catch (Exception e)
        {
        }

        // Titles are lowercased too before matching, so the search ignores case.
        query = query.toLowerCase();

        this.query = query;

        try
        {
            // Saved before the adapters change; setting a new adapter resets a list's scroll, and
            // the restore at the end puts it back.
            songListState = songList.onSaveInstanceState();

            albumGridState = albumGrid.onSaveInstanceState();

            artistListState = artistList.onSaveInstanceState();

            genreListState = genreList.onSaveInstanceState();

        } catch (Exception e)
        {
        }

        // New lists every time, so the old adapters keep their own data and the new adapters below
        // get only the current matches.
        filteredSongs = new ArrayList<Song>();
        filteredAlbums = new ArrayList<Album>();
        filteredArtists = new ArrayList<Album2>();
        filteredGenres = new ArrayList<Playlist>();

        // The length test already excludes the empty string; queries like "a" show nothing.
        if (!query.equals("") && query.length() >= 2)
        {
            // The passes rank results: songs matching by title come first, then by album, then by
            // artist, and isSongInResults skips a song already added by an earlier pass.
            try
            {
                // SONGS

                // 1 - Find songs with matching names

                for (int i = 0; i < songs.size(); i++)
                    if (songs.get(i).getTitle().toLowerCase().contains(query) || normalize(songs.get(i).getTitle()).contains(query))
                        filteredSongs.add(songs.get(i));

                // 2 - Find songs with matching albums

                for (int i = 0; i < songs.size(); i++)
                    if ((songs.get(i).getAlbum().toLowerCase().contains(query) || normalize(songs.get(i).getAlbum()).contains(query))
                            && !isSongInResults(songs.get(i).getId()))
                        filteredSongs.add(songs.get(i));

                // 3 - Find songs with matching artists

                for (int i = 0; i < songs.size(); i++)
                    if ((songs.get(i).getArtist().toLowerCase().contains(query) || normalize(songs.get(i).getArtist()).contains(query))
                            && !isSongInResults(songs.get(i).getId()))
                        filteredSongs.add(songs.get(i));


                // ALBUMS

                // 1 - Find albums with matching names

                for (int i = 0; i < albums.size(); i++)
                    if (albums.get(i).getName().toLowerCase().contains(query) || normalize(albums.get(i).getName()).contains(query))
                        filteredAlbums.add(albums.get(i));

                // 2 - Find albums with matching artists

                for (int i = 0; i < albums.size(); i++)
                    if ((albums.get(i).getArtist().toLowerCase().contains(query) || normalize(albums.get(i).getArtist()).contains(query))
                            && !isAlbumInResults(albums.get(i).getId()))
                        filteredAlbums.add(albums.get(i));

                // ARTISTS

                // 1 - Find artists with matching names

                for (int i = 0; i < artists.size(); i++)
                    if (artists.get(i).getName().toLowerCase().contains(query) || normalize(artists.get(i).getName()).contains(query))
                        filteredArtists.add(artists.get(i));

                // GENRES

                // 1 - Find genres with matching names

                for (int i = 0; i < genres.size(); i++)
                    if (genres.get(i).getName().toLowerCase().contains(query) || normalize(genres.get(i).getName()).contains(query))
                        filteredGenres.add(genres.get(i));

            } catch (Exception e)
            {
            }

        }

        // Page 3 is genres; when a query finds no songs but finds genres, that page is shown; when
        // there are no genres, a view left on page 3 goes back to songs.
        try
        {
            // For example "jazz" with no song hits but a Jazz genre moves to the genres page, and
            // a later "jazz piano" with no genre hit returns to page 0.
            if (filteredSongs.size() == 0 && filteredGenres.size() > 0)
                pager.setCurrentItem(3);

            if (filteredGenres.size() == 0 && pager.getCurrentItem() == 3)
                pager.setCurrentItem(0);

        } catch (Exception e)
        {

        }

        try
        {
            // One adapter per page, each built on its own filtered list; the views were inflated
            // once in onCreate, so only their adapters change.
            songAdapter = new SongCardAdapter(SearchActivity.this, filteredSongs);
            albumAdapter = new AlbumAdapter(SearchActivity.this, filteredAlbums);
            artistAdapter = new ArtistAdapter(SearchActivity.this, filteredArtists);
            genreAdapter = new GenreAdapter(SearchActivity.this, filteredGenres);

            songList.setAdapter(songAdapter);
            albumGrid.setAdapter(albumAdapter);
            artistList.setAdapter(artistAdapter);
            genreList.setAdapter(genreAdapter);

        } catch (Exception e)
        {
        }


        try
        {
            if (pager.getCurrentItem() != 0 && pager.getCurrentItem() != 1 &&
                    pager.getCurrentItem() != 2)
            {
                pager.getCurrentItem();
            }
        } catch (Exception e)
        {
        }

        try
        {
            // Restoring onto the new adapters puts the scroll back where it was; if a list now has
            // fewer rows, the list view clamps the position itself.
            songList.onRestoreInstanceState(songListState);
            genreList.onRestoreInstanceState(genreListState);
            albumGrid.onRestoreInstanceState(albumGridState);
            artistList.onRestoreInstanceState(artistListState);

        } catch (Exception e)
        {
        }
    }


    /**
     * Maps four fixed page positions onto the four views made in onCreate: 0 songs, 1 albums, 2
     * artists, 3 genres. Pages are never rebuilt; they are only attached to and detached from the
     * pager.
     */
    public class SearchPagerAdapter extends PagerAdapter
    {

        @Override
        public int getCount()
        {
            // Must match the four cases in createPage and the page numbers used by applyQuery and
            // onBackPressed.
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Returns one of the shared views instead of inflating one; the view is also the key
            // object that isViewFromObject compares.
            View view = createPage(position);
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        public View createPage(int position)
        {

            // Any position other than 1, 2 or 3 falls through to the songs list, so position 0
            // shows songs.
            return (position == 1 ? albumGrid : (position == 2 ? artistList : (position == 3 ? genreList : songList)));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            // Pages are their own key objects, so identity is enough to match a view to a page.
            return view == (View) o;
        }

    }


    /**
     * Click handler that opens the songs of the tapped album; the album id comes from the
     * ImageViewHolder that the album grid stores as each cell's tag.
     */
    public void albumclicked(View v)
    {
        try
        {
            long albumId = ((ImageViewHolder) v.getTag()).id;

            intent = new Intent(getApplicationContext(), AlbumSongs.class);

            try
            {
                // No animation, so the new screen replaces this one without a transition.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e)
            {
            }

            intent.putExtra("albumid", albumId);

            startActivity(intent);

        } catch (Exception e)
        {
        }
    }


    /**
     * Opens the Albums screen filtered to one artist; the artist name is taken from the tag's
     * extra field, and the "artist" intent extra tells that screen which filter to use.
     */
    public void artistclicked(View v)
    {
        try
        {
            String artist = ((SongViewHolder) v.getTag()).extra;

            intent = new Intent(getApplicationContext(), Albums.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e)
            {
            }

            intent.putExtra("intentextra", "artist");
            intent.putExtra("artist", artist);

            startActivity(intent);

        } catch (Exception e)
        {
        }
    }

    /**
     * Opens the Albums screen in genre mode; the genre id comes from the DetailViewHolder tag on
     * the tapped row.
     */
    public void genreclicked(View v)
    {
        try
        {
            long genreId = ((DetailViewHolder) v.getTag()).id;

            intent = new Intent(getApplicationContext(), Albums.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e)
            {
            }

            intent.putExtra("intentextra", "genre");
            intent.putExtra("genreid", genreId);

            startActivity(intent);

        } catch (Exception e)
        {
        }
    }


    /**
     * Plays the tapped song within the whole library queue. If another queue is active, it is
     * first replaced by every song id in title order and renamed, so next and previous then walk
     * the library.
     */
    public void songclicked(View v)
    {
        try
        {
            if (bound)
            {
                if (!service.getQueueName().equals(getString(R.string.songs)))
                {
                    service.setQueue(songIds);
                    service.setQueueName(getString(R.string.songs));
                }

                // A different song, or any tap while the service plays from a URI, starts that
                // song; tapping the song already loaded only resumes when paused and does not
                // restart it.
                if (service.getCurrentSongId() != ((SongViewHolder) v.getTag()).songId || queued)
                    service.playSong(((SongViewHolder) v.getTag()).songId);
                else if (!service.isPlaying())
                    service.resumePlayback();
            }
        } catch (Exception e)
        {
        }
    }


    /**
     * Picks background and bar images from the saved theme index: 0 to 2 select built-in pairs, -1
     * loads a custom image from external storage, and any other value uses theme 0.
     */
    public void applyTheme()
    {
        try
        {
            themeIndex = themePrefs.getInt("theme", 0);

            // Top and bottom bars share the header drawable, so they always match.
            if (themeIndex >= 0 && themeIndex < 3)
            {
                backImg.setImageResource(backgroundIds[themeIndex]);
                header.setBackgroundResource(headerIds[themeIndex]);
                bottom.setBackgroundResource(headerIds[themeIndex]);
            } else if (themeIndex == -1)
            {
                // The custom wallpaper file lives in a hidden folder on external storage; if it is
                // missing, the images already on screen stay unchanged.
                File wf = new File(Environment.getExternalStorageDirectory().toString() + "/" +
                        ".poweraudio/" + "customwall.png");

                if (wf.exists())
                {
                    Bitmap b = BitmapFactory.decodeFile(wf.getAbsolutePath());

                    // The bars use theme 0's header with a custom wallpaper, since only the
                    // background is customized.
                    backImg.setImageDrawable(new BitmapDrawable(b));
                    header.setBackgroundResource(headerIds[0]);
                    bottom.setBackgroundResource(headerIds[0]);
                }
            } else
            {

                backImg.setImageResource(backgroundIds[0]);
                header.setBackgroundResource(headerIds[0]);
                bottom.setBackgroundResource(headerIds[0]);
            }

        } catch (Exception e)
        {
        }
    }

    public void backClicked(View v)
    {
        // Ends this screen; the service keeps running because it was started as well as bound.
        finish();
    }

    public void bottomClicked(View v)
    {
        try
        {
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try
            {
                // REORDER_TO_FRONT brings an existing player screen forward instead of stacking a
                // new copy of it.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e)
            {
            }
            startActivity(intent);
        } catch (Exception e)
        {
        }
    }

    /**
     * Same song menu as the long-press on a row, but opened from a button inside the row. The song
     * id is read from the parent view's tag, so v must sit directly inside the row view that holds
     * the SongViewHolder.
     */
    public void openMenu(final View v)
    {
        try
        {
            PopupMenu popup = new PopupMenu(SearchActivity.this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popupmenu1, popup.getMenu());
            popup.show();

            // The id is read after show() is called; if the parent has no SongViewHolder tag, the
            // cast throws and the listener below is never set.
            final long songId = ((SongViewHolder) ((View) v.getParent()).getTag()).songId;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {

                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        if (item.getItemId() == R.id.play)
                            playSong(songId, SearchActivity.this.getString(R.string.songs));
                        else if (item.getItemId() == R.id.playnext)
                            playNext(songId);
                        else if (item.getItemId() == R.id.addtofav)
                            addToFav(songId);
                        else if (item.getItemId() == R.id.addtoplaylist)
                            showSongMenu(songId, v);
                        else if (item.getItemId() == R.id.setring)
                            setAsRingtone(songId);
                        else if (item.getItemId() == R.id.share)
                            shareSong(songId);
                        else if (item.getItemId() == R.id.details)
                            showDetails(songId);
                        else if (item.getItemId() == R.id.delete)
                            confirmDelete(songId);
                    } catch (Exception e)
                    {
                    }
                    return false;
                }
            });

        } catch (Exception e)
        {
        }
    }

    /**
     * Same play logic as songclicked, for the menu path; it switches to the whole library queue if
     * another is active, then plays or resumes the given id.
     */
    public void playSong(long songId, String queueName)
    {
        try
        {
            if (bound)
            {
                if (!service.getQueueName().equals(getString(R.string.songs)))
                {
                    service.setQueue(songIds);
                    service.setQueueName(getString(R.string.songs));
                }

                // For example, with song 42 paused as the current song, picking Play on 42 resumes
                // it, and picking Play on 43 starts 43 from the beginning.
                if (service.getCurrentSongId() != songId || queued)
                    service.playSong(songId);
                else if (!service.isPlaying())
                    service.resumePlayback();
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Only runs while bound; otherwise nothing happens and nothing is shown.
     */
    public void addToFav(long songId)
    {
        try
        {
            if (bound)
            {
                service.addToFav(songId);
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Second-level menu for adding one song to a playlist: a create-playlist entry from the menu
     * resource plus one entry per existing playlist.
     */
    public void showSongMenu(final long songId, final View v)
    {
        try
        {
            final PopupMenu popup = new PopupMenu(SearchActivity.this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popupmenu7, popup.getMenu());

            try
            {
                if (bound)
                {
                    // Each added item's id is its playlist's index in service.getPlaylists(), in
                    // group 1 and ordered after the resource items; three playlists get ids 0, 1
                    // and 2.
                    for (int i = 0; i < service.getPlaylists().size(); i++)
                        popup.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + " "
                                + service.getPlaylists().get(i).getTitle());
                }
            } catch (Exception e)
            {
            }

            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {

                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        // Any item that is not the create entry is treated as a playlist index and
                        // passed to addToPlaylist.
                        if (item.getItemId() == R.id.makeplaylist)
                            createPlaylist(songId);
                        else
                            addToPlaylist(songId, item.getItemId());

                    } catch (Exception e)
                    {
                    }
                    return false;
                }
            });

        } catch (Exception e)
        {
        }
    }


    /**
     * Turns a menu index back into a playlist id by indexing the service's list again, so it
     * relies on that list keeping the order it had when showSongMenu built the menu.
     */
    public void addToPlaylist(long songId, int index)
    {
        try
        {
            if (bound)
                service.addToPlaylist(songId, service.getPlaylists().get(index).getId());
        } catch (Exception e)
        {
        }
    }

    /**
     * Sets the system default ringtone to the song's MediaStore URI. On failure, if Android M or
     * later shows this app cannot write system settings, the user is told and sent to the screen
     * that grants that right.
     */
    public void setAsRingtone(long songId)
    {
        try
        {
            // The URI is built from the MediaStore external audio table and the song id, so songs
            // not in MediaStore cannot be set this way.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
                    ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
        } catch (Exception e)
        {
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (!Settings.System.canWrite(this))
                    {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:renvania.poweraudio.musicplayer"));
                        startActivity(intent);
                    }
                }
            } catch (Exception e2)
            {
            }
        }
    }

    /**
     * Shares by MediaStore content URI rather than by file path, and lets the user pick the
     * receiving app in a chooser.
     */
    public void shareSong(long songId)
    {
        try
        {
            Uri sURI = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);

            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("audio/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, sURI);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_song)));
        } catch (Exception e)
        {
        }
    }

    /**
     * Asks before deleting; only the OK button touches the service, and cancel just closes the
     * dialog.
     */
    public void confirmDelete(final long songId)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(R.string.delete_song));

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if (SearchActivity.this.bound)
                    {
                        service.deleteSong(songId);
                        // Reloading rebuilds the library lists and reapplies the query, so the
                        // deleted song disappears from results and from the songs queue if that
                        // queue is active.
                        loadLibrary();
                    }

                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception e)
        {
        }
    }

    /**
     * Shows a details dialog for a song looked up in the full library, not the filtered results.
     * It returns silently when the id is not found. Audio fields that cannot be read show as 0.
     */
    public void showDetails(long songId)
    {
        try
        {
            Song song = null;
            boolean found = false;

            for (int i = 0; i < songs.size(); i++)
                if (songs.get(i).getId() == songId)
                {
                    song = songs.get(i);
                    found = true;
                    break;
                }

            if (!found) return;

            LinearLayout layout = (LinearLayout) LayoutInflater.from(SearchActivity.this).inflate(R.layout.detailslayout, null);

            TextView mName = (TextView) layout.findViewById(R.id.name);
            TextView mAlbum = (TextView) layout.findViewById(R.id.album);
            TextView mArtist = (TextView) layout.findViewById(R.id.artist);
            TextView mDur = (TextView) layout.findViewById(R.id.dur);
            TextView mSamplerate = (TextView) layout.findViewById(R.id.samplerate);
            TextView mChannels = (TextView) layout.findViewById(R.id.chnls);
            TextView mBitrate = (TextView) layout.findViewById(R.id.bitrate);
            TextView mFile = (TextView) layout.findViewById(R.id.file);
            TextView mDir = (TextView) layout.findViewById(R.id.dir);
            TextView mSize = (TextView) layout.findViewById(R.id.size);

            // Duration is in milliseconds: 185000 ms is 185 s, shown as "3:05" because seconds
            // under ten get a leading zero.
            long seconds = song.getDuration() / 1000;
            long minutes = seconds / 60;
            long out_seconds = seconds % 60;
            String formatted = "";

            if (out_seconds < 10)
                formatted = Long.toString(minutes) + ":" + "0" + Long.toString(out_seconds);
            else
                formatted = Long.toString(minutes) + ":" + Long.toString(out_seconds);

            mName.setText(song.getTitle());
            mAlbum.setText(song.getAlbum());
            mArtist.setText(song.getArtist());
            mDur.setText(formatted);

            File f = new File(song.getPath());
            long sizeBytes = f.length();
            // 104857 is about a tenth of 1048576, so the integer quotient counts tenths of a MiB:
            // 5,000,000 bytes gives 47, shown as "4.7 MB".
            float mbs = (int) (sizeBytes / 104857L) / (float) 10;
            String sizeText = Float.toString(mbs) + " MB";

            mFile.setText(f.getName());
            mDir.setText(f.getParent());
            mSize.setText(sizeText);

            // Only the first track's format is read; if the file cannot be opened, getTrackFormat
            // throws, format stays null and the rate and channel count stay 0.
            MediaExtractor extractor = new MediaExtractor();

            try
            {
                extractor.setDataSource(song.getPath());
            } catch (Exception e)
            {
            }

            MediaFormat format = null;
            try { format = extractor.getTrackFormat(0); } catch (Exception e) { }
            extractor.release();

            int rate = 0, chnls = 0, bitrate = 0;

            try
            {
                rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception e)
            {
            }

            try
            {
                chnls = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch (Exception e)
            {
            }

            // Bitrate is estimated from file size and duration, not read from the stream: bytes
            // times 8 bits times 1000 ms, over 1024 times milliseconds gives kbit/s.
            long bps = (sizeBytes * 8000);
            long pow = (1024 * song.getDuration());

            try
            {
                // For 4,000,000 bytes over 240000 ms this is 32,000,000,000 / 245,760,000, about
                // 130 kbps; a zero duration throws in the division and bitrate stays 0.
                bitrate = (int) (bps / pow);
            } catch (Exception e)
            {
            }

            mSamplerate.setText(Integer.toString(rate) + " Hz");
            mBitrate.setText(Integer.toString(bitrate) + " kbps");
            mChannels.setText(Integer.toString(chnls));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(R.string.details));

            builder.setView(layout);

            builder.show();

        } catch (Exception e)
        {
        }

    }

    /**
     * Asks the service to play this song after the current one; the queue itself is not replaced.
     */
    public void playNext(long songId)
    {

        try
        {
            if (bound)
                service.setPendingSong(songId);

            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.will_be_played_next), Toast.LENGTH_SHORT).show();
        } catch (Exception e)
        {
        }

    }

    // Loose form for matching: lowercased, separators trimmed and turned into single spaces, "in'" read as "ing"
    public String normalize(String txt)
    {
        try
        {
            // Worked example: "--Rock_n.Roll  Runnin'" lowercases, loses the leading dashes, turns
            // "_" and "." into spaces, collapses the double space, and ends as "rock n roll
            // running".
            txt = txt.toLowerCase();

            // Spaces, dashes, underscores and dots are trimmed from both ends before the inner
            // ones are replaced.
            while (txt.length() > 0 && (txt.charAt(0) == ' ' || txt.charAt(0) == '-'
                    || txt.charAt(0) == '_' || txt.charAt(0) == '.'))
                txt = txt.substring(1);

            while (txt.length() > 0 && (txt.charAt(txt.length() - 1) == ' '
                    || txt.charAt(txt.length() - 1) == '-' || txt.charAt(txt.length() - 1) == '_'
                    || txt.charAt(txt.length() - 1) == '.'))
                txt = txt.substring(0, txt.length() - 1);

        } catch (Exception e)
        {
        }

        // Each inner dash, underscore or dot becomes one space; the string keeps its length, so
        // the loop index needs no adjustment.
        try
        {
            for (int i = 0; i < txt.length(); i++)
                if (txt.charAt(i) == '-' || txt.charAt(i) == '_' || txt.charAt(i) == '.')
                    txt = txt.substring(0, i) + new String(" ") + txt.substring(i + 1);
        } catch (Exception e)
        {
        }

        try
        {
            // Removing the first space of a pair shortens the string, so the index steps back to
            // look again at the character that slid into place; a run becomes one space.
            for (int i = 1; i < txt.length(); i++)
                if (txt.charAt(i) == ' ' && txt.charAt(i - 1) == ' ')
                {
                    txt = txt.substring(0, i - 1) + txt.substring(i);
                    i--;
                }
        } catch (Exception e)
        {
        }

        try
        {
            // Only the apostrophe right after "in" is replaced, so "runnin'" becomes "running"
            // while "rock 'n' roll" keeps its apostrophes.
            for (int i = 2; i < txt.length(); i++)
                if (txt.charAt(i) == '\'' && txt.charAt(i - 1) == 'n' && txt.charAt(i - 2) == 'i')
                    txt = txt.substring(0, i) + new String("g") + txt.substring(i + 1);
        } catch (Exception e)
        {
        }

        return txt;
    }

    /**
     * Linear scan used to avoid duplicates between the song passes of applyQuery; matching is by
     * song id, not by title.
     */
    public boolean isSongInResults(long songId)
    {
        boolean found = false;

        for (int i = 0; i < filteredSongs.size(); i++)
            if (filteredSongs.get(i).getId() == songId)
            {
                found = true;
                break;
            }

        return found;
    }

    /**
     * Same check for albums, by album id; each album's id is the album id of its first song.
     */
    public boolean isAlbumInResults(long albumId)
    {
        boolean found = false;

        for (int i = 0; i < filteredAlbums.size(); i++)
            if (filteredAlbums.get(i).getId() == albumId)
            {
                found = true;
                break;
            }

        return found;
    }

    /**
     * Prompts for a name and creates a new playlist holding just this song. An empty name does
     * nothing, and the dialog closes either way.
     */
    public void createPlaylist(long songId)
    {
        try
        {
            final ArrayList<Long> selectedIds = new ArrayList<>();

            // The service call takes a list of ids, so the single song is wrapped in a one-element
            // list.
            selectedIds.add(Long.valueOf(songId));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final EditText nameInput = new EditText(this);
            nameInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            builder.setTitle(getResources().getString(R.string.create_playlist));

            builder.setView(nameInput);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    String name = nameInput.getText().toString();

                    if (SearchActivity.this.bound && !name.equals(""))
                    {
                        service.createPlaylistWithSongs(selectedIds, name);
                        // Reloads the library after the playlist is created, which also reapplies
                        // the current query.
                        loadLibrary();
                    }

                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception e)
        {
        }

    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // Only the framework's default state is saved here; the query and the list scroll states
        // are not saved.
        super.onSaveInstanceState(state);
    }

    @Override
    public void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // Back first returns to the songs page; only a back press while on page 0 leaves the
            // screen.
            if (pager.getCurrentItem() != 0)
                pager.setCurrentItem(0);
            else
                super.onBackPressed();
        } catch (Exception e)
        {
            // If the pager lookup throws, back still closes the screen.
            super.onBackPressed();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Zero for both animations removes the transition when this screen leaves, matching
            // the no-animation flags used when opening other screens.
            overridePendingTransition(0, 0);
        } catch (Exception e)
        {

        }
    }

}
