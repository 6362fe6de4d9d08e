/*
 * Shows the music library's playlists from a bound MainService and keeps a bottom now-playing bar
 * in step with that service. Every playlist change (create, rename, delete, reload) goes through
 * the service and then through refreshPlaylists, which rebuilds the list from the service's copy.
 * A timer polls the service every tick and redraws the play button, titles and album art when they
 * change. The lifecycle sets the order: onCreate builds views and starts the timer, onStart starts
 * and binds the service, onServiceConnected fills the list, onResume applies the theme, onStop
 * unbinds and onDestroy stops the timer. The serviceBound flag gates most service calls between
 * these steps.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import java.util.Timer;
import java.util.TimerTask;

import renvania.poweraudio.musicplayer.R;

public class Playlists extends AppCompatActivity {
    TextView headerText;
    TextView songName;
    TextView artistName;
    MainService service;
    /**
     * Holds the list last fetched by refreshPlaylists. It is replaced on each refresh, and
     * findPlaylistById searches it.
     */
    ArrayList<SongGroup> playlists;
    /**
     * Scroll position of the list, saved just before a new adapter is set and restored just after,
     * so a refresh does not jump back to the top.
     */
    Parcelable listState ;
    ListView listView ;
    PlaylistAdapter playlistAdapter;
    LinearLayout rootLayout;
    /**
     * True only from onServiceConnected until onStop or onServiceDisconnected. Buttons, dialogs
     * and the poll check it before they touch the service.
     */
    boolean serviceBound = false;
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    /**
     * The activity's own copy of the play state. The play/pause handler flips it at once, and the
     * poll overwrites it whenever the service reports something different.
     */
    boolean isPlaying = false;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView dotsButton;
    /**
     * Together with currentSongId, this records the track the bottom bar shows. A mismatch with
     * the service on either value makes the poll redraw the bar.
     */
    Uri currentUri ;
    long currentSongId = -1;
    boolean playingFromUri = false;
    Bitmap albumBitmap;
    boolean artLoaded = false;
    ImageView albumArtView;
    /**
     * Values 0 to 2 index backgroundIds and headerIds. -1 selects the custom wallpaper, and any
     * other value falls back to index 0.
     */
    int themeIndex = 0;
    SharedPreferences themePrefs;
    ImageView backImage ;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    boolean keepScreenOn = false;
    /**
     * Parallel to headerIds and indexed by themeIndex. Each header drawable is used for both the
     * top and the bottom bar.
     */
    int[] backgroundIds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};
    int[] headerIds = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3};
    /**
     * One Intent field reused for every activity this screen launches.
     */
    Intent intent;
    Intent serviceIntent;


    /**
     * Linear scan by id that returns the first match. For example, with ids [3, 7], asking for 7
     * returns the second entry. If no entry matches it returns null, and it also returns null when
     * playlists is still null, because the exception is swallowed.
     */
    public SongGroup findPlaylistById(long id){
        SongGroup result = null;
        try {
            for (int i = 0; i < playlists.size(); i++){
                if (id==playlists.get(i).getId()){
                    return playlists.get(i);
                }
            }
        } catch (Exception e){

        }
        return result;
    }


    /**
     * Receives the bound service. On connect it stores the service reference and then loads the
     * playlists into the list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serv) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) serv;
                service = binder.getService();
            } catch (Exception e){

            }
            // This runs before serviceBound becomes true. It still works because refreshPlaylists
            // calls the service directly and does not check the flag.
            refreshPlaylists();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The stale service reference stays, but every guarded call
            // skips it.
            serviceBound = false;
        }
    };

    /**
     * Asks for confirmation before deleting. OK deletes only if the service is still bound at that
     * moment and then reloads the list. Cancel just closes the dialog.
     */
    public void showDeleteDialog(final long id){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_playlist));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (serviceBound){
                        service.deletePlaylist(id);
                        refreshPlaylists();
                    }
                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    dialogInterface.cancel();
                }
            });

            builder.show();
        } catch (Exception e){

        }
    }

    /**
     * Opens a text dialog prefilled with the playlist's current title.
     */
    public void showRenameDialog(final long playlistId){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                // If findPlaylistById returns null, getTitle throws, the catch ignores it, and the
                // field simply starts empty.
                input.setText(findPlaylistById(playlistId).getTitle());
                // Selecting the whole prefilled title lets the first keystroke replace it.
                input.selectAll();
            } catch (Exception e){

            }
            builder.setTitle(getResources().getString(R.string.rename_playlist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String newName = input.getText().toString();
                    if (serviceBound) {
                        // An empty name leaves the playlist unchanged and just closes the dialog.
                        // A name made only of spaces is not empty and is passed on.
                        if (!newName.equals("")) {
                            service.renamePlaylist(playlistId, newName);
                            refreshPlaylists();
                        }
                    }
                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });

            builder.show();
        } catch (Exception e){

        }
    }

    /**
     * Same flow as rename, but with an empty field, and OK calls createPlaylist followed by a
     * refresh.
     */
    public void showCreatePlaylistDialog(){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            builder.setTitle(getResources().getString(R.string.create_playlist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String name = input.getText().toString();
                    if (serviceBound){
                        if (!name.equals("")){
                            service.createPlaylist(name);
                            refreshPlaylists();
                        }
                    }
                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    dialogInterface.cancel();
                }
            });

            builder.show();
        } catch (Exception e){

        }
    }

    /**
     * Asks for a whole number of minutes. Only values from 1 to 600 start the service's sleep
     * timer.
     */
    public void showSleepTimerDialog(){
        try {
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                // A number-only keyboard keeps most non-digit input out, and anything that still
                // fails to parse is handled by the catch below.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception e){

            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sleep_timer_2));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Starting at 0 means a failed parse (an empty field or a number too long for
                    // a long) fails the range check below, so no timer starts and no toast
                    // appears.
                    long minutes = 0;
                    try {
                        minutes = Long.parseLong(input.getText().toString());
                        // This toast covers only parsed values out of range, such as 0 or 700.
                        if (minutes < 1 || minutes > 600){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e){

                    }

                    if (minutes>0 && minutes<=600){
                        if (serviceBound){
                            // Converts minutes to milliseconds. For example, 45 becomes 2,700,000,
                            // and the maximum of 600 gives 36,000,000, well inside a long.
                            service.startSleepTimer(minutes*60000);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes),Toast.LENGTH_SHORT).show();
                        }
                    }
                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    dialogInterface.cancel();
                }
            });

            builder.show();
        } catch (Exception e){

        }
    }

    /**
     * A non-zero getTimerDelay means a timer is already running, so the user is asked whether to
     * cancel it first. With no timer, the input dialog opens directly. If the service is unbound,
     * nothing happens.
     */
    public void toggleSleepTimer(){
        try {
            if (serviceBound){
                if (service.getTimerDelay()!=0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.timer_already_set));
                    // Integer division rounds down, so a 90,000 ms delay is shown as 1 minute.
                    builder.setMessage(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getTimerDelay()/60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            service.cancelSleepTimer();
                            // Cancelling moves straight on to asking for a new duration.
                            showSleepTimerDialog();
                            dialogInterface.cancel();
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            dialogInterface.cancel();
                        }
                    });

                    builder.show();
                } else {
                    showSleepTimerDialog();
                }
            }
        } catch (Exception e){

        }
    }

    /**
     * Reloads the playlists from the service. The three steps run in order (save scroll, swap
     * adapter, restore scroll) and each is wrapped separately, so a failure in one still lets the
     * others run.
     */
    public void refreshPlaylists(){
        try {
            // This must run before setAdapter, because a new adapter resets the list to the top.
            listState = listView.onSaveInstanceState();
        } catch (Exception e){
        }

        try {
            // If service is still null this throws, the adapter and header stay as they were, and
            // the restore below still runs.
            playlists = service.getPlaylists();
            playlistAdapter = new PlaylistAdapter(this, playlists);
            listView.setAdapter(playlistAdapter);
            // For example, with four playlists the header reads the "playlists" string followed by
            // " : 4".
            headerText.setText(getResources().getString(R.string.playlists) + " : " + Integer.toString(playlists.size()));
        } catch (Exception e){

        }

        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e){

        }

    }

    /**
     * Reads the "theme" key from the themesettings preferences on every resume, so a theme picked
     * elsewhere shows up when the user returns here.
     */
    public void applyTheme(){
        try {
            themeIndex = themePrefs.getInt("theme", 0);
            if (themeIndex>=0 && themeIndex<3){
                backImage.setImageResource(backgroundIds[themeIndex]);
                headerLayout.setBackgroundResource(headerIds[themeIndex]);
                bottomLayout.setBackgroundResource(headerIds[themeIndex]);
            } else if (themeIndex == -1){
                // -1 selects a user-supplied wallpaper from external storage
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                // If the wallpaper file is missing, no view is changed and the previous background
                // stays.
                if (file.exists()){
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(myBitmap));
                    // The custom wallpaper is paired with the first header drawable.
                    headerLayout.setBackgroundResource(headerIds[0]);
                    bottomLayout.setBackgroundResource(headerIds[0]);
                }
            } else {
                // Any value outside 0 to 2 and not -1, such as 3 or -2, uses the first theme.
                backImage.setImageResource(backgroundIds[0]);
                headerLayout.setBackgroundResource(headerIds[0]);
                bottomLayout.setBackgroundResource(headerIds[0]);
            }
        } catch (Exception e){

        }

    }

    /**
     * The mysettings preferences. In this activity only the "keepscreenon" key is read from them.
     */
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls find nothing.
        setContentView(R.layout.activity_playlists);
        // "one://one" stands for "no URI", so the first poll always refreshes the bottom bar
        try {
            currentUri = Uri.parse("one://one");
        } catch (Exception e){

        }
        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        listView = (ListView) findViewById(R.id.list);
        try {
            // Both preference files are opened from the application context. "themesettings" is
            // read again by applyTheme, and "mysettings" supplies keepScreenOn.
            themePrefs = this.getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settingsPrefs = this.getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e){

        }
        try {
            // The flag is read only when the activity is created, so changing the setting affects
            // this screen only after it is created again.
            if (keepScreenOn){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e){

        }

        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);

        // Previous, play/pause and next all do nothing while the service is unbound.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound){
                        service.playPrevious();
                    }
                } catch (Exception e){

                }

            }
        });

        // The icon and flag are updated before the service call so the button responds at once.
        // The poll corrects them if the service ends up in a different state.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound){
                        if (isPlaying){
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pausePlayback();
                        } else {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            service.resumePlayback();
                        }
                    }
                } catch (Exception e){

                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound){
                        service.playNext();
                    }
                } catch (Exception e){

                }
            }
        });

        dotsButton = (ImageView) findViewById(R.id.dots);
        // The overflow menu offers create playlist, sleep timer, equalizer, settings and about.
        // Each is matched against the clicked item's id below.
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    PopupMenu popupMenu = new PopupMenu(Playlists.this, view);
                    Playlists.this.getMenuInflater().inflate(R.menu.popupmenu8, popupMenu.getMenu());
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            try {
                                if (menuItem.getItemId()== R.id.makeplaylist) {
                                    showCreatePlaylistDialog();
                                } else if (menuItem.getItemId()== R.id.sleeptimer) {
                                    toggleSleepTimer();
                                } else if (menuItem.getItemId()==R.id.equalizer) {
                                    try {
                                        // 2 selects the system equalizer instead of the built-in one
                                        if (service.getEqToUse()==2){
                                            intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e2){

                                            }
                                            // resolveActivity is null when no installed app
                                            // handles the equalizer intent. In that case a toast
                                            // is shown instead of calling startActivity, which
                                            // would throw.
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // Any other value of getEqToUse opens the app's own
                                            // Equalizer screen.
                                            intent = new Intent(getApplicationContext(), Equalizer.class);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception e2){

                                            }
                                            startActivity(intent);
                                        }
                                    } catch (Exception ex2){

                                    }
                                } else if (menuItem.getItemId()==R.id.settings) {
                                    try {
                                        intent = new Intent(getApplicationContext(), Settings.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e2){

                                        }
                                        startActivity(intent);
                                    } catch (Exception ex2){

                                    }
                                } else if (menuItem.getItemId()==R.id.about) {
                                      try {
                                          intent = new Intent(getApplicationContext(), About.class);
                                          try {
                                              intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                          } catch (Exception e2){

                                          }
                                          startActivity(intent);
                                      } catch (Exception e2){

                                      }
                                }
                            } catch (Exception e){

                            }

                            // Returning false leaves the click unconsumed. The chosen action has
                            // already run by this point.
                            return false;
                        }
                    });
                } catch (Exception e){

                }

            }
        });
        headerText = (TextView) findViewById(R.id.headertxt);
        albumArtView = (ImageView) findViewById(R.id.albumart);
        songName = (TextView) findViewById(R.id.songname);
        artistName = (TextView) findViewById(R.id.artistname);

        // Opens a rename/delete menu for a row. The playlist id comes from the row view's
        // PairViewHolder tag, not from the position or id arguments, so callers may pass any
        // values for those.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
                try {
                    PopupMenu popupMenu = new PopupMenu(Playlists.this, view);
                    Playlists.this.getMenuInflater().inflate(R.menu.popupmenu3, popupMenu.getMenu());
                    popupMenu.show();
                    // Captured as final so the menu listener can use it after this method returns.
                    final long playlistId = ((PairViewHolder)view.getTag()).id;
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            try {
                                if (menuItem.getItemId()==R.id.rename) {
                                    showRenameDialog(playlistId);
                                } else if (menuItem.getItemId()==R.id.delete){
                                    showDeleteDialog(playlistId);
                                }
                            } catch (Exception e2) {

                            }
                            return false;
                        }
                    });
                } catch (Exception e){

                }

                // Consumed, so the release that ends the long press does not also tap the row.
                return true;
            }
        });
        // Polls the service every 100 ms to keep the bottom bar in sync
        timer = new Timer();
        handler = new Handler();
        // TimerTask runs on the Timer's background thread. Posting to handler, which was created
        // on the main thread in onCreate, moves the view updates onto the main thread, where views
        // may be touched.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // While unbound, for example after onStop, each tick does nothing.
                        if (serviceBound) {
                            try {
                                // The icon is swapped only when the state actually differs, not on
                                // every tick.
                                if (isPlaying!=service.isPlaying()){
                                    isPlaying = service.isPlaying();
                                    if (isPlaying){
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e){

                            }
                            try {
                                // Detects a track change by comparing the service's song id and
                                // URI string with the last ones shown. On a change it copies the
                                // new values and redraws the titles and album art once.
                                if (currentSongId!=service.getCurrentSongId() || (!currentUri.toString().equals(service.getCurrentUri().toString()))){
                                    artLoaded = false;
                                    currentSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    playingFromUri = service.isPlayingFromUri();
                                    songName.setText(service.getTitleText());
                                    artistName.setText(service.getArtistText());
                                    if (!currentUri.toString().equals("one://one")){
                                        // For content URIs, album art is read from the media
                                        // store's albumart table using the service's getAlbumId.
                                        if (currentUri.getScheme().equals("content")){
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options bfo=new BitmapFactory.Options();
                                            // A sample size of 2 decodes at half width and half
                                            // height, so a 500x500 cover becomes 250x250 and uses
                                            // a quarter of the memory.
                                            bfo.inSampleSize = 2;
                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                                            InputStream in;
                                            try
                                            {
                                                in = res.openInputStream(uri);
                                                albumBitmap = BitmapFactory.decodeStream(in, null, bfo);
                                                in.close();
                                                in = null;
                                            }
                                            catch (Exception e)
                                            {
                                                albumBitmap = null;
                                            }
                                            // Missing or unreadable art shows the albumart2
                                            // placeholder instead.
                                            if (albumBitmap==null){
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        } else if (currentUri.getScheme().equals("file")){
                                            BitmapFactory.Options bfo=new BitmapFactory.Options();
                                            bfo.inSampleSize = 2;
                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try {
                                                // A failed setDataSource is ignored.
                                                // getEmbeddedPicture then yields no bytes, the
                                                // decode below throws, and its catch leaves
                                                // albumBitmap null, so the placeholder is shown.
                                                mmr.setDataSource(currentUri.getPath());
                                            } catch (Exception e){

                                            }
                                            byte[] art = mmr.getEmbeddedPicture();
                                            // The retriever is released as soon as the bytes are
                                            // read, before decoding.
                                            try { mmr.release(); } catch (Exception e) { }
                                            try {
                                                albumBitmap = BitmapFactory.decodeByteArray(art, 0, art.length, bfo);
                                            }  catch (Exception e){
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap==null){
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArtView.setImageBitmap(albumBitmap);
                                            }
                                        } else {
                                            // Any other URI scheme gets the placeholder.
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        // With no URI, the track comes from the library, so art is
                                        // looked up by getCurrentAlbumId rather than getAlbumId.
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options bfo=new BitmapFactory.Options();
                                        bfo.inSampleSize = 2;
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                        InputStream in;
                                        try
                                        {
                                            in = res.openInputStream(uri);
                                            albumBitmap = BitmapFactory.decodeStream(in, null, bfo);
                                            in.close();
                                            in = null;
                                        }
                                        catch (Exception e)
                                        {
                                            albumBitmap = null;
                                        }
                                        if (albumBitmap==null){
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        } else {
                                            albumArtView.setImageBitmap(albumBitmap);
                                        }
                                    }
                                 }
                            } catch (Exception e){

                            }
                        }
                    }
                });
            }

        };
        // The first run starts immediately and then repeats every 100 ms for the life of the
        // activity, including while it is stopped.
        timer.schedule(timerTask,0,100);
    }

    @Override
    public void onDestroy(){
        try {
            // Cancelling stops further ticks. A runnable already posted to the handler may still
            // run once.
            timer.cancel();
        } catch (Exception e){

        }
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        try {
            // A zero/zero transition removes the exit animation, matching the NO_ANIMATION flag
            // used on the intents this screen launches.
            overridePendingTransition(0, 0);
        } catch (Exception e){

        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume(){
        // Applied on every resume so a wallpaper or theme chosen on another screen shows up when
        // the user comes back.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    /**
     * The service is started as well as bound, so it keeps running after onStop unbinds it.
     */
    @Override
    public void onStart(){
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // From API 26 on, a background app must start a service with startForegroundService.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                this.startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // The guard prevents binding twice if onStart runs while the activity is still bound.
            if (!serviceBound){
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e){

        }
    }

    @Override
    public void onStop(){
        try {
            // Unbinding clears the flag, so the poll and the buttons go idle until onStart binds
            // again.
            if (serviceBound){
                unbindService(this.serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e){

        }
        super.onStop();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }


    /**
     * Opens the player screen. REORDER_TO_FRONT brings an existing player instance forward rather
     * than stacking a new one.
     */
    public void bottomClicked(View v){
        try {
            intent = new Intent(this.getApplicationContext(), PlayerActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e2){

            }
            startActivity(intent);
        } catch (Exception e){

        }
    }

    /**
     * The menu button of a row (playlistlayout) does what a long press on the row does, with the
     * popup anchored to the row.
     */
    public void openPlaylistMenu(View v){
        View row = (View) v.getParent();
        // Passes the row, whose tag holds the playlist id, and -1 for the position and id, which
        // that listener does not read.
        listView.getOnItemLongClickListener().onItemLongClick(listView, row, -1, -1);
    }

    /**
     * Opens Playlists2 for the tapped row and passes the row tag's id as the long extra
     * "playlistid".
     */
    public void playlistclicked(View v){
        try {
            long playlistid = ((PairViewHolder)v.getTag()).id;
            intent = new Intent(this.getApplicationContext(), Playlists2.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception e2){

            }
            intent.putExtra("playlistid", playlistid);
            startActivity(intent);
        } catch (Exception e){

        }
    }

    /**
     * Asks the service to reload songs, playlists and genres, then rebuilds the list. The refresh
     * also runs when unbound, and any failure from a missing service is caught.
     */
    public void refreshClicked(View v){
        try {
            if (serviceBound) {
                service.loadSongs();
                service.loadPlaylists();
                service.loadGenres();
            }
            refreshPlaylists();
        } catch (Exception e){

        }
    }

    /**
     * Opens search, reusing an existing search screen through REORDER_TO_FRONT when one is already
     * open.
     */
    public void searchClicked(View v){
        try {
            intent = new Intent(this.getApplicationContext(), SearchActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e2){

            }
            startActivity(intent);
        } catch (Exception e){

        }
    }

}
