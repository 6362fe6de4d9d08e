/*
 * Shows the device's songs grouped into folders, with a small now-playing bar underneath. onStart
 * starts and binds MainService. Once the service connects, refreshFolders pulls its song list,
 * groups the songs by parent directory, sorts the groups and hands them to the list adapter. A
 * Timer polls the service every 100 ms and updates the play button, the title and artist, and the
 * album art on the UI thread. The dots menu opens the sort and sleep-timer dialogs and the other
 * screens. Most service calls are gated by serviceBound and wrapped in try blocks that swallow
 * failures, so a missing service or view leaves the screen as it was.
 */
package renvania.musicplayer;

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
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class Folders extends AppCompatActivity {

    /**
     * Set from the binder in onServiceConnected; it is only meaningful while serviceBound is true,
     * which onStop resets on unbind.
     */
    MainService service;
    Intent serviceIntent;
    boolean serviceBound = false;

    ListView listView;
    FolderAdapter2 adapter;
    TextView headerText;
    TextView artistNameText;
    TextView songNameText;
    ImageView albumArtView;
    Intent intent;
    ImageView prevButton;
    ImageView playButton;
    ImageView nextButton;
    ImageView dotsButton;
    Timer timer;
    Handler handler;
    TimerTask refreshTask;
    Bitmap albumBitmap;
    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    /**
     * Local mirror of the service's play state; the play button flips it at once, and the refresh
     * task later overwrites it with service.isPlaying().
     */
    boolean playing = false;
    boolean isStreaming = false;
    /**
     * Starts at -1 so the first refresh tick sees a change and loads the title, artist and art.
     */
    long lastSongId = -1;
    /**
     * Holds the URI whose art is on screen; the refresh task compares it against the service's
     * current URI to decide whether to reload.
     */
    Uri artUri;
    LinearLayout rootLayout;
    ImageView backgroundImage;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    int themeIndex = 0;
    ArrayList<Song> songs;
    ArrayList<Folder> folders;
    Parcelable listState = null;
    boolean albumArtLoaded = false;
    int pendingCount = 0;
    boolean keepScreenOn = false;
    /**
     * Indexed by the theme preference in applyTheme; only indices 0 to 2 are valid, matching the
     * three entries here and in themeHeaders.
     */
    int[] themeBackgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};
    int[] themeHeaders = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3};

    /**
     * Completes the bind started in onStart and builds the folder list as soon as the service is
     * usable.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                // The cast only succeeds when the service runs in this process and returns its
                // LocalBinder; on failure service stays as it was.
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
            } catch (Exception e) {
            }
            // Runs before serviceBound is set, but refreshFolders does not check the flag, so the
            // list is still built on this first connection.
            refreshFolders();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Stores the chosen folder sort mode in the service, so it persists beyond this activity, then
     * rebuilds the list so the new order shows at once; it does nothing while unbound.
     */
    public void setSortOrder(String order) {
        try {
            if (serviceBound) {
                service.setSortFolder(order);
                refreshFolders();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tapping the now-playing bar brings up the player; REORDER_TO_FRONT reuses a PlayerActivity
     * already in the task instead of stacking a new one.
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
     * The tapped row's tag is expected to be a DetailViewHolder set by the adapter; its path is
     * passed to FolderSongs under the "folderpath" extra.
     */
    public void folderclicked(View view) {
        try {
            DetailViewHolder holder = (DetailViewHolder) view.getTag();
            String folderPath = holder.path;

            intent = new Intent(getApplicationContext(), FolderSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            intent.putExtra("folderpath", folderPath);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the folder list from the service's current songs, keeping the list's scroll
     * position across the adapter swap. Each stage has its own try block, so a failure in one
     * stage still lets the later stages run, using whatever the fields hold.
     */
    public void refreshFolders() {
        try {
            // Saved before the adapter is replaced, because setAdapter resets scrolling; it is
            // restored at the end.
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }

        // Load songs
        try {
            songs = service.getSongs();
            // Title order sets the order in which songs are added to each folder, and the first
            // song met in a folder supplies that folder's id.
            Collections.sort(songs, new Comparator() {
                public int compare(Object o1, Object o2) {
                    Song s1 = (Song) o1;
                    Song s2 = (Song) o2;
                    return s1.getTitle().toUpperCase().compareTo(s2.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {
        }

        // Group by folder
        try {
            // A list is searched linearly for each song, so grouping costs songs times folders
            // comparisons; folders are keyed by the exact parent path string.
            folders = new ArrayList<Folder>();
            for (int i = 0; i < songs.size(); i++) {
                String songPath = songs.get(i).getPath();
                File songFile = new File(songPath);
                // getParent returns null for a bare file name; folderPath.equals would then throw,
                // and the grouping block would stop partway through.
                String folderPath = songFile.getParent();

                boolean isFound = false;
                for (int j = 0; j < folders.size(); j++) {
                    // Example: songs at /m/a/x.mp3, /m/b/y.mp3 and /m/a/z.mp3 produce two folders;
                    // the first and third songs land in /m/a, named "a".
                    if (folderPath.equals(folders.get(j).getPath())) {
                        folders.get(j).addSong(songs.get(i));
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    File folderFile = new File(folderPath);
                    String folderName = folderFile.getName();
                    // The folder takes the id of its first song in title order, together with the
                    // last path segment as its display name.
                    folders.add(new Folder(songs.get(i).getId(), folderName, folderPath));
                    folders.get(folders.size() - 1).addSong(songs.get(i));
                }
            }

            // Sort by name
            Collections.sort(folders, new Comparator() {
                public int compare(Object o1, Object o2) {
                    Folder f1 = (Folder) o1;
                    Folder f2 = (Folder) o2;
                    // Name order is always applied first. Case is ignored by upper-casing both
                    // names, so "abc" and "ABC" compare equal.
                    return f1.getName().toUpperCase().compareTo(f2.getName().toUpperCase());
                }
            });

            // Check sort order
            String sortOrder = "";
            try {
                sortOrder = service.getSortFolder();
            } catch (Exception e) {
            }

            // Collections.sort is stable, so folders with equal counts keep the name order from
            // the earlier sort. Example: A(3), b(5), C(3) becomes b, A, C.
            if (sortOrder.equals("songscount")) {
                Collections.sort(folders, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Folder f1 = (Folder) o1;
                        Folder f2 = (Folder) o2;
                        // Subtracting f1 from f2 gives descending counts; the values are song
                        // counts, so the subtraction cannot overflow in practice.
                        return f2.getSongCount() - f1.getSongCount();
                    }
                });
            }
        } catch (Exception e) {
        }

        // Create adapter
        try {
            // A new adapter is built on each refresh, instead of updating the old one in place.
            adapter = new FolderAdapter2(this, folders);
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }

        // Set header count
        try {
            // Example: with 12 folders the header reads the localized "folders" label, then " :
            // 12".
            headerText.setText(getResources().getString(R.string.folders) + " : " + Integer.toString(folders.size()));
        } catch (Exception e) {
        }

        // Restore scroll position
        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the folder-sort choices as a radio group inside a dialog. Picking one applies it
     * through setSortOrder and closes the dialog.
     */
    public void showSortDialog() {
        try {
            RadioGroup sortFolderGroup = (RadioGroup) LayoutInflater.from(Folders.this).inflate(R.layout.sortfolders, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(Folders.this);
            builder.setTitle(getResources().getString(R.string.sort_folders));
            builder.setView(sortFolderGroup);

            // The dialog is shown first so the listener below can capture it and cancel it.
            final AlertDialog dialog = builder.show();
            String currentMode = "";
            try {
                currentMode = service.getSortFolder();
            } catch (Exception e) {
            }

            // The current mode is checked before the listener is attached, so this pre-selection
            // does not fire setSortOrder or close the dialog. The indices assume the layout lists
            // the name option first and the count option second.
            try {
                if (currentMode.equals("name")) {
                    ((android.widget.RadioButton) sortFolderGroup.getChildAt(0)).setChecked(true);
                } else if (currentMode.equals("songscount")) {
                    ((android.widget.RadioButton) sortFolderGroup.getChildAt(1)).setChecked(true);
                }
            } catch (Exception e) {
            }

            sortFolderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        // Both branches close the dialog after they apply; a checked id matching
                        // neither option closes it without changing anything.
                        if (checkedId == R.id.name) {
                            setSortOrder("name");
                        } else if (checkedId == R.id.songscount) {
                            setSortOrder("songscount");
                        }
                        dialog.cancel();
                    } catch (Exception e2) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * If a sleep timer is already running, asks whether to cancel it; "yes" cancels it and goes
     * straight on to the input dialog for a new one. With no timer running, the input dialog opens
     * directly. While unbound, nothing happens.
     */
    public void showSleepTimerDialog() {
        try {
            if (serviceBound) {
                // The service reports the delay in milliseconds, with 0 meaning no timer; the
                // message divides it into whole minutes, so 90000 ms shows as 1.
                if (service.getTimerDelay() != 0L) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Folders.this);
                    builder.setTitle(getResources().getString(R.string.timer_already_set));
                    builder.setMessage(getResources().getString(R.string.timer_is_running_for) + " " +
                            Long.toString(service.getTimerDelay() / 60000L) + " " +
                            getResources().getString(R.string.minutes) + ", " +
                            getResources().getString(R.string.do_you_want_to_cancel_timer));

                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            service.cancelSleepTimer();
                            showSleepTimerInput();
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
                    showSleepTimerInput();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a sleep time in whole minutes and starts the service timer when the value is from 1
     * to 600.
     */
    public void showSleepTimerInput() {
        try {
            final EditText timerInput = new EditText(Folders.this);
            timerInput.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                // The numeric keyboard limits what can be typed, but the value is still parsed and
                // range-checked on OK.
                timerInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception e) {
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(Folders.this);
            builder.setTitle(getResources().getString(R.string.sleep_timer_2));
            builder.setView(timerInput);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    long minutes = 0;
                    try {
                        // Text that does not parse, such as an empty field, throws here and leaves
                        // minutes at 0. No toast appears, no timer starts, and the dialog just
                        // closes.
                        minutes = Long.parseLong(timerInput.getText().toString());
                        // Values out of range, such as 0 or 601, get the range toast here; the
                        // check below then blocks them from starting a timer.
                        if (minutes < 1 || minutes > 600) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }

                    if (minutes > 0 && minutes <= 600) {
                        if (serviceBound) {
                            // Converts minutes to milliseconds; for example, 45 becomes 2,700,000.
                            service.startSleepTimer(minutes * 60000L);
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes),
                                    Toast.LENGTH_SHORT).show();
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
     * Reads the "theme" index and paints the background and the two bars. 0 to 2 pick the built-in
     * pairs, and -1 uses a custom wallpaper from external storage. Any other value falls back to
     * the first built-in pair.
     */
    public void applyTheme() {
        try {
            themeIndex = themePrefs.getInt("theme", 0);
            if (themeIndex >= 0 && themeIndex < 3) {
                backgroundImage.setImageResource(themeBackgrounds[themeIndex]);
                headerLayout.setBackgroundResource(themeHeaders[themeIndex]);
                bottomLayout.setBackgroundResource(themeHeaders[themeIndex]);
            } else if (themeIndex == -1) {
                // With -1, if the wallpaper file is missing, nothing is changed, so the views keep
                // whatever they showed before.
                File customWall = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                if (customWall.exists()) {
                    Bitmap wallBitmap = BitmapFactory.decodeFile(customWall.getAbsolutePath());
                    // The decoded bitmap is wrapped with the one-argument BitmapDrawable
                    // constructor, which takes no Resources and therefore no screen density.
                    BitmapDrawable wallDrawable = new BitmapDrawable(wallBitmap);
                    backgroundImage.setImageDrawable(wallDrawable);
                    headerLayout.setBackgroundResource(themeHeaders[0]);
                    bottomLayout.setBackgroundResource(themeHeaders[0]);
                }
            } else {
                backgroundImage.setImageResource(themeBackgrounds[0]);
                headerLayout.setBackgroundResource(themeHeaders[0]);
                bottomLayout.setBackgroundResource(themeHeaders[0]);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the views and controls and builds the repeating refresh task. The service is not
     * touched here; binding happens in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folders);

        try {
            // This placeholder differs from any real media URI, so the refresh task treats it as
            // "nothing shown yet". Later, while the service reports this same value, art is
            // fetched using the current album id.
            artUri = Uri.parse("one://one");
        } catch (Exception e) {
        }

        // Find views
        rootLayout = (LinearLayout) findViewById(R.id.root);
        backgroundImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        listView = (ListView) findViewById(R.id.list);

        try {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            // The key falls back to false when it is absent. The screen flag below is read only
            // once, at creation.
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e) {
        }

        try {
            if (keepScreenOn == true) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }

        // Player controls
        prevButton = (ImageView) findViewById(R.id.prev);
        playButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);

        // Each control below does nothing while unbound, so taps made before the service connects
        // are dropped.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        service.playPreviousOrRestart();
                    }
                } catch (Exception e) {
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        // The icon and flag change before the service call, so the button responds
                        // at once; the 100 ms refresh puts it back if the service disagrees.
                        if (playing) {
                            playing = false;
                            playButton.setImageResource(R.drawable.playselector);
                            service.pausePlayback();
                        } else {
                            playing = true;
                            playButton.setImageResource(R.drawable.pauseselector);
                            service.resumePlayback();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        service.playNext();
                    }
                } catch (Exception e) {
                }
            }
        });

        // Dots button
        dotsButton = (ImageView) findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final android.widget.PopupMenu popup = new android.widget.PopupMenu(Folders.this, view);
                    // The same item ids are checked below; an item matching none of them is
                    // ignored.
                    Folders.this.getMenuInflater().inflate(R.menu.popupmenu11, popup.getMenu());
                    popup.show();

                    popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            try {
                                if (menuItem.getItemId() == R.id.sortfolders) {
                                    showSortDialog();
                                } else if (menuItem.getItemId() == R.id.sleeptimer) {
                                    showSleepTimerDialog();
                                } else if (menuItem.getItemId() == R.id.equalizer) {
                                    try {
                                        int eqToUse = service.getEqToUse();
                                        // Mode 2 sends the audio to the system equalizer panel;
                                        // any other value opens the in-app Equalizer screen.
                                        if (eqToUse == 2) {
                                            intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e) {
                                            }
                                            // resolveActivity returns null when no installed app
                                            // handles the effect panel action; starting the
                                            // activity then would throw, so a toast is shown
                                            // instead.
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            intent = new Intent(getApplicationContext(), Equalizer.class);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e2) {
                                            }
                                            startActivity(intent);
                                        }
                                    } catch (Exception e3) {
                                    }
                                } else if (menuItem.getItemId() == R.id.settings) {
                                    try {
                                        intent = new Intent(getApplicationContext(), Settings.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e4) {
                                        }
                                        startActivity(intent);
                                    } catch (Exception e5) {
                                    }
                                } else if (menuItem.getItemId() == R.id.about) {
                                    try {
                                        intent = new Intent(getApplicationContext(), About.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e6) {
                                        }
                                        startActivity(intent);
                                    } catch (Exception e7) {
                                    }
                                }
                            } catch (Exception e8) {
                            }
                            // Returning false reports the click as not consumed, after it has
                            // already been handled above.
                            return false;
                        }
                    });
                } catch (Exception e9) {
                }
            }
        });

        // Header
        headerText = (TextView) findViewById(R.id.headertxt);

        // Album art and now playing
        albumArtView = (ImageView) findViewById(R.id.albumart);
        songNameText = (TextView) findViewById(R.id.songname);
        artistNameText = (TextView) findViewById(R.id.artistname);

        // Timer for updating player
        timer = new Timer();
        handler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs every 100 ms. It only redraws when the play state, song id or URI
                        // differ from the last values shown, so idle ticks cost one or two service
                        // calls.
                        if (serviceBound) {
                            // Update play button
                            try {
                                if (playing != service.isPlaying()) {
                                    playing = service.isPlaying();
                                    if (playing) {
                                        playButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // Update now playing info
                            try {
                                // A change in either the song id or the URI triggers a reload, so
                                // a stream replacing a file with the same id still refreshes.
                                if (lastSongId != service.getCurrentSongId() ||
                                        artUri.toString().equals(service.getCurrentUri().toString()) == false) {
                                    albumArtLoaded = false;
                                    lastSongId = service.getCurrentSongId();
                                    artUri = service.getCurrentUri();
                                    isStreaming = service.isPlayingFromUri();
                                    songNameText.setText(service.getTitleText());
                                    artistNameText.setText(service.getArtistText());

                                    if (!artUri.toString().equals("one://one")) {
                                        // For content URIs the art comes from the media store
                                        // album-art table, using the service's album id appended
                                        // as a path segment.
                                        if (artUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                                            Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver resolver = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 2 decodes at half width and half
                                            // height, a quarter of the pixels. For example,
                                            // 1000x1000 art becomes a 500x500 bitmap.
                                            options.inSampleSize = 2;

                                            Uri actualUri = ContentUris.withAppendedId(albumArtUri, service.getAlbumId());
                                            try {
                                                InputStream inputStream = resolver.openInputStream(actualUri);
                                                // decodeStream returns null for data it cannot
                                                // decode, and openInputStream throws if no art
                                                // exists; both cases end in the default image below.
                                                albumBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                                inputStream.close();
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }

                                            if (albumBitmap == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        } else if (artUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;

                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                            try {
                                                retriever.setDataSource(artUri.getPath());
                                            } catch (Exception e) {
                                            }

                                            // If the file has no embedded picture this returns
                                            // null, and artBytes.length then throws inside the try
                                            // below, which also ends in the default image.
                                            byte[] artBytes = retriever.getEmbeddedPicture();
                                            try { retriever.release(); } catch (Exception e) { }
                                            try {
                                                albumBitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }

                                            if (albumBitmap == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        } else {
                                            // Schemes other than content and file, such as a
                                            // network stream, always get the default art.
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        // This path runs while the URI is still the placeholder,
                                        // and uses getCurrentAlbumId rather than getAlbumId as the
                                        // content branch does.
                                        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver resolver = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;

                                        Uri actualUri = ContentUris.withAppendedId(albumArtUri, service.getCurrentAlbumId());
                                        try {
                                            InputStream inputStream = resolver.openInputStream(actualUri);
                                            albumBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                            inputStream.close();
                                        } catch (Exception e) {
                                            albumBitmap = null;
                                        }

                                        if (albumBitmap == null) {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        } else {
                                            albumArtView.setImageBitmap(albumBitmap);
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

        // Starts at once and repeats every 100 ms until onDestroy cancels the timer. A Timer
        // cannot be rescheduled after cancel, so the activity must be recreated to restart
        // polling.
        timer.schedule(refreshTask, 0L, 100L);
    }

    @Override
    public void onDestroy() {
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Zero resources for both arguments suppress the transition animation when this
            // activity leaves the screen.
            overridePendingTransition(0, 0);
        } catch (Exception e1) {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The theme is reapplied on every resume, so a change made in Settings shows on return
        // without recreating the activity.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // Starting the service, not only binding it, keeps playback alive after onStop unbinds.
        // From Android O onward it must be started as a foreground service.
        super.onStart();
        try {
            serviceIntent = new Intent(Folders.this, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // Binding is skipped only when already bound; onStop resets the flag, so each onStart
            // after a stop binds again.
            if (serviceBound == false) {
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                // The flag is cleared here by hand because onServiceDisconnected is not called for
                // a normal unbind.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Asks the service to rescan songs, playlists and genres, then rebuilds the list. The rebuild
     * runs even while unbound and then reuses the last song list.
     */
    public void refreshClicked(View view) {
        try {
            if (serviceBound) {
                service.loadSongs();
                service.loadPlaylists();
                service.loadGenres();
            }
            refreshFolders();
        } catch (Exception e) {
        }
    }

    public void searchClicked(View view) {
        try {
            // As with the player, REORDER_TO_FRONT brings an existing SearchActivity forward
            // instead of stacking a new one.
            intent = new Intent(getApplicationContext(), SearchActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }
}
