/*
 * Shows a checkable list of songs from the bound MainService, filtered by a mode passed in the
 * launching intent (whole library, favorites, one playlist, one folder or one artist), and applies
 * batch actions on the ticked songs through the service. onStart starts and binds the service;
 * onServiceConnected then reads the intent extras, calls loadSongs to build and sort visibleSongs
 * and attach the adapter, restores the scroll position and only then sets isBound. Row taps and
 * the select-all toggle edit the shared selectedIds list, and every action reads that list, calls
 * the service and usually finishes the activity. A bottom mini-player bar is kept in step with the
 * service by a timer task that polls every 100 ms on the main thread.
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
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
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
 * Row taps arrive in multiselect and the header and dots buttons call the public handlers below;
 * all work that needs the library goes through the bound service field, which is null until the
 * first connection.
 */
public class MultiSelect extends AppCompatActivity {

    ListView songList;
    CheckableSongAdapter songAdapter;
    /**
     * The full library as last returned by the service; the filtered modes pick their rows out of
     * it by id, path or artist.
     */
    ArrayList<Song> allSongs;
    /**
     * The rows on screen, in display order; the adapter, select-all and pruneSelection all read
     * this list.
     */
    ArrayList<Song> visibleSongs;
    /**
     * Ids of ticked songs in the order they were ticked; this order becomes the play queue order
     * in playSelected.
     */
    ArrayList<Long> selectedIds;
    ArrayList<Long> favoriteIds;
    /**
     * Stored playlist position of each entry, parallel to visibleSongs by index when built in
     * playlist mode; used only to restore the saved playlist order.
     */
    ArrayList<Integer> playlistOrder;
    SongGroup playlist;
    TextView headerText;
    SharedPreferences themePrefs;
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    int themeIndex = 0;
    MainService service;
    Intent serviceIntent;
    Intent activityIntent;
    /**
     * True only between the end of onServiceConnected and unbinding or disconnection; buttons,
     * dialogs and the poller check it before using the service.
     */
    boolean isBound = false;
    /**
     * One of songs, favorites, playlist, folder or artist; any other value falls to the
     * whole-library branch of loadSongs.
     */
    String listMode = "songs";
    String folderPath = "";
    long playlistId = 0;
    String artistName = "";
    /**
     * Flipped only by toggleSelectAll, so ticking rows by hand never changes it and the menu title
     * can lag the real selection.
     */
    boolean allSelected = false;
    ImageView backImage;
    TextView songNameView;
    TextView artistNameView;
    ImageView dotsButton;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView albumArt;
    Bitmap albumBitmap;
    boolean artworkPending = false;
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    /**
     * Last play state shown on the play/pause button; the poller overwrites it when the service
     * reports a different state.
     */
    boolean isPlaying = false;
    Uri currentUri;
    /**
     * Starts at -1 so the first poll normally sees a change and fills in the title, artist and
     * artwork.
     */
    long currentSongId = -1;
    Typeface typeface;
    int listPosition = 0;
    ViewPager viewPager;
    PageAdapter pagerAdapter;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor prefsEditor;
    boolean keepScreenOn = false;
    LayoutInflater inflater;
    boolean isExternal = false;
    /**
     * Indexed by the theme number 0 to 2 read in applyTheme; headerIds is used for both the header
     * and the bottom bar.
     */
    int [] backgroundIds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};
    int [] headerIds = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3};


    /**
     * All list loading waits for this callback, because loadSongs needs the service; it runs again
     * after each rebind in onStart, so the list, selection pruning and scroll restore are redone
     * every time the screen comes back.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // A failed cast is swallowed and leaves service null; every later service call then
            // throws inside its own try and does nothing.
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
            }
            catch(Exception e) {}

            try {
                // If the mode extra is missing, listMode becomes null and equals throws here, so
                // the folder, playlist and artist extras are not read.
                listMode = getIntent().getStringExtra("intentextra");

                if(listMode.equals("folder")) {
                    folderPath = getIntent().getStringExtra("folderpath");
                }
                else if(listMode.equals("playlist")) {
                    playlistId = getIntent().getLongExtra("playlistid", 0);
                }
                else if(listMode.equals("artist")) {
                    artistName = getIntent().getStringExtra("artist");
                }
            }
            catch(Exception e) {}

            loadSongs();

            try {
                // Scroll state handed over by the launching screen: the first visible row and its
                // pixel offset.
                int index = getIntent().getIntExtra("tmp1", 0);
                int top = getIntent().getIntExtra("tmp2", 0);
                // The scroll is applied only after loadSongs has attached the adapter. index is the
                // row and top its pixel offset from the top, and both default to 0, meaning the
                // top of the list.
                songList.setSelectionFromTop(index, top);
            }
            catch(Exception  e) {}

            // Set last, so the poller and buttons stay idle until the list has been built.
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isBound = false;
        }
    };


    /**
     * Linear scan of the selection; each Long element is unboxed for the comparison, and a null
     * list yields false through the catch.
     */
    public boolean isSelected(long id) {
        try {
            for (int i = 0; i < selectedIds.size(); i++) {
                if (id == selectedIds.get(i))
                    return true;
            }
        }
        catch(Exception e) {}

        return false;
    }


    /**
     * With nothing ticked only a toast is shown and the screen stays open; otherwise the ids are
     * handed to the service and the activity closes.
     */
    public void addToFav() {
        try {
            if (selectedIds.size() > 0) {
                service.addFavouriteSongs(selectedIds);
                finish();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e) {}
    }


    /**
     * i is the position in service.getPlaylists(), which openPlaylistChooser uses as the menu item
     * id; an index out of range throws and is swallowed, leaving the screen open.
     */
    public void addToPlaylist(int i) {
        try {
            service.addSongsToPlaylist(selectedIds, service.getPlaylists().get(i).getId());
            finish();
        }
        catch(Exception e) {}
    }


    /**
     * Pager with exactly one page, the standalone songList inflated in onCreate.
     */
    public  class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same ListView instance is added each time, so it must be detached in destroyItem
            // before the pager can add it again.
            View page = createPageView(position);
            ((ViewPager) container).addView(page, 0);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity, since the page object returned is the view itself.
            return view == (View) object;
        }

        public View createPageView(int position) {
            return getPageView(position);
        }
    }

    /**
     * Both branches return the single list, which is all a one-page pager can request.
     */
    public View getPageView(int position) {
        if(position == 0)
            return songList;
        else
            return songList;
    }


    /**
     * Tells whether an id is still among the displayed rows; used by pruneSelection, and a null
     * visibleSongs counts as absent.
     */
    public boolean isInList(long id) {
        try {
            for (int i = 0; i < visibleSongs.size(); i++) {
                if (id == visibleSongs.get(i).getId())
                    return true;
            }
        }
        catch(Exception e) {}

        return false;
    }


    public void backClicked(View view) {
        finish();
    }


    /**
     * Any failure to start the player screen is ignored.
     */
    public void bottomClicked(View view) {
        try {
            openPlayer();
        }
        catch (Exception e) {}
    }


    /**
     * Rebuilds visibleSongs for the current mode, sorts it by that mode's saved sort key, drops
     * selections that fell out of the list and attaches a fresh adapter. Each mode reads its own
     * sort setting from the service; an unknown or empty key leaves the build order. The whole
     * body is one try, so any exception stops the rebuild and keeps the previous visibleSongs.
     */
    public void loadSongs() {
        try {
            allSongs = service.getSongs();
        }
        catch (Exception e) {}

        try {
            if (listMode.equals("favorites")) {
                visibleSongs = new ArrayList<Song>();

                // Favorites are shown in the order the service stores their ids, unless a sort key
                // applies.
                favoriteIds = service.getFavourites();

                for (int i = 0; i < favoriteIds.size(); i++) {
                    for (int j = 0; j < allSongs.size(); j++) {
                        // The break makes each favorite id yield at most one row, and ids missing
                        // from the library produce none.
                        if (favoriteIds.get(i) == allSongs.get(j).getId()) {
                            visibleSongs.add(allSongs.get(j));
                            break;
                        }
                    }
                }

                String sort = "";

                try {
                    sort = service.getSortFav();
                }
                catch(Exception e) {}

                // Name, album and artist sorts compare upper-cased strings, so letter case does
                // not affect the order.
                if(sort.equals("name")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByName(Song a, Song b) {
                            return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByName(a, b);
                        }
                    });
                }
                else if(sort.equals("date")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByDate(Song a, Song b) {
                            // Newest first: for a added at 100 and b at 250 the result is 150,
                            // positive, so b sorts before a.
                            return (int)(b.getDateAdded() - a.getDateAdded());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByDate(a, b);
                        }
                    });
                }
                else if(sort.equals("album")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByAlbum(Song a, Song b) {
                            return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByAlbum(a, b);
                        }
                    });
                }
                else if(sort.equals("artist")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByArtist(Song a, Song b) {
                            return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByArtist(a, b);
                        }
                    });
                }
            } else if (listMode.equals("playlist")) {
                // Looks up the playlist by the id taken from the intent; a missing playlist throws
                // on the next use and the catch ends the rebuild.
                playlist = service.findPlaylistById(playlistId);
                playlistOrder = new ArrayList<Integer>();

                visibleSongs = new ArrayList<Song>();

                // A member missing from the library is skipped together with its position.
                for (int i = 0; i < playlist.getSongIds().size(); i++) {
                    for (int j = 0; j < allSongs.size(); j++) {
                        if (playlist.getSongIds().get(i).longValue() == allSongs.get(j).getId()) {
                            visibleSongs.add(allSongs.get(j));
                            // Position is taken at the same index i as the song id, so
                            // visibleSongs and playlistOrder stay aligned one to one.
                            playlistOrder.add(playlist.getPositions().get(i));
                            break;
                        }
                    }
                }

                String sort = "";

                try {
                    sort = service.getSortPlaylistSongs();
                }
                catch(Exception e) {}

                // The named sorts reorder visibleSongs only, so playlistOrder no longer matches it
                // afterwards; it is used only in the else branch below.
                if(sort.equals("name")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByName(Song a, Song b) {
                            return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByName(a, b);
                        }
                    });
                }
                else if(sort.equals("date")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByDate(Song a, Song b) {
                            return (int)(b.getDateAdded() - a.getDateAdded());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByDate(a, b);
                        }
                    });
                }
                else if(sort.equals("album")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByAlbum(Song a, Song b) {
                            return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByAlbum(a, b);
                        }
                    });
                }
                else if(sort.equals("artist")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByArtist(Song a, Song b) {
                            return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByArtist(a, b);
                        }
                    });
                }
                else {
                    // restore the playlist's stored order by sorting on the saved positions
                    int [] tmp = new int[playlistOrder.size()];

                    // Positions are copied to an array so they can be swapped in step with the
                    // songs.
                    for(int i=0;i< playlistOrder.size();i++) {
                        tmp[i] = playlistOrder.get(i);
                    }

                    // Bubble sort that swaps positions and songs together; for positions [3, 1, 2]
                    // over songs [A, B, C] the first pass gives [1, 2, 3] and [B, C, A].
                    // visibleSongs.size() passes always suffice to finish.
                    for (int i = 0; i < visibleSongs.size(); i++) {
                        for (int j = 0; j < visibleSongs.size() - 1; j++) {
                            if (tmp[j] > tmp[j + 1]) {
                                int t = tmp[j];
                                tmp[j] = tmp[j + 1];
                                tmp[j + 1] = t;

                                Song temp = visibleSongs.get(j);
                                visibleSongs.set(j, visibleSongs.get(j + 1));
                                visibleSongs.set(j + 1, temp);
                            }
                        }
                    }
                }
            } else if (listMode.equals("folder")) {
                visibleSongs = new ArrayList<Song>();

                for (int i = 0; i < allSongs.size(); i++) {
                    // Exact string match on the parent directory: a song at /m/a/x.mp3 has parent
                    // /m/a, which matches /m/a but not /m/a/ with a trailing slash.
                    if (new File(allSongs.get(i).getPath()).getParent().equals(folderPath))
                        visibleSongs.add(allSongs.get(i));
                }

                String sort = "";

                try {
                    sort = service.getSortFolderSong();
                }
                catch(Exception e) {}

                if(sort.equals("name")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByName(Song a, Song b) {
                            return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByName(a, b);
                        }
                    });
                }
                else if(sort.equals("date")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByDate(Song a, Song b) {
                            return (int)(b.getDateAdded() - a.getDateAdded());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByDate(a, b);
                        }
                    });
                }
                else if(sort.equals("album")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByAlbum(Song a, Song b) {
                            return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByAlbum(a, b);
                        }
                    });
                }
                else if(sort.equals("artist")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByArtist(Song a, Song b) {
                            return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByArtist(a, b);
                        }
                    });
                }
            } else if (listMode.equals("artist")) {
                visibleSongs = new ArrayList<Song>();

                for (int i = 0; i < allSongs.size(); i++) {
                    // Exact, case-sensitive artist match; there is no artist sort here since every
                    // row has the same artist.
                    if (allSongs.get(i).getArtist().equals(artistName))
                        visibleSongs.add(allSongs.get(i));
                }

                String sort = "";

                try {
                    sort = service.getSortArtistSong();
                }
                catch(Exception e) {}

                if(sort.equals("name")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByName(Song a, Song b) {
                            return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByName(a, b);
                        }
                    });
                }
                else if(sort.equals("date")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByDate(Song a, Song b) {
                            return (int)(b.getDateAdded() - a.getDateAdded());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByDate(a, b);
                        }
                    });
                }
                else if(sort.equals("album")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByAlbum(Song a, Song b) {
                            return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByAlbum(a, b);
                        }
                    });
                }
            } else {
                // Whole-library mode sorts the list returned by the service directly rather than a
                // filtered copy.
                visibleSongs = service.getSongs();

                // Sorted by title first because Collections.sort is stable: a later date, album or
                // artist sort keeps title order among equal keys, so two songs on album X titled b
                // and a end up as a, b.
                Collections.sort(visibleSongs, new Comparator<Song>() {
                    public int compareByName(Song a, Song b) {
                        return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                    }

                    @Override
                    public int compare(Song a, Song b) {
                        return (int) compareByName(a, b);
                    }
                });

                String sort = "";

                try {
                    sort = service.getSortSongs();
                }
                catch(Exception e) {}

                if(sort.equals("date")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByDate(Song a, Song b) {
                            return (int)(b.getDateAdded() - a.getDateAdded());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByDate(a, b);
                        }
                    });
                }
                else if(sort.equals("album")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByAlbum(Song a, Song b) {
                            return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByAlbum(a, b);
                        }
                    });
                }
                else if(sort.equals("artist")) {
                    Collections.sort(visibleSongs, new Comparator<Song>() {
                        public int compareByArtist(Song a, Song b) {
                            return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                        }

                        @Override
                        public int compare(Song a, Song b) {
                            return (int) compareByArtist(a, b);
                        }
                    });
                }
            }
        }
        catch(Exception e) {}

        // After a reload, ids of songs no longer shown are dropped, so actions never include rows
        // the user cannot see.
        pruneSelection();

        try {
            // A new adapter per load, so a refresh always shows the current visibleSongs even if
            // the list object changed.
            songAdapter = new CheckableSongAdapter(this, visibleSongs);
            songList.setAdapter(songAdapter);
        }
        catch (Exception e) {}


        try {
            // Long-press on any row opens the same action menu as the dots button; the listener is
            // replaced on every load.
            songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                    try {
                        PopupMenu popup = new PopupMenu(MultiSelect.this, view);
                        MenuInflater inflater = getMenuInflater();
                        inflater.inflate(R.menu.popupmenu6, popup.getMenu());

                        try {
                            // The first entry of popupmenu6 is retitled as the select-all toggle,
                            // so that entry must stay first in the menu file.
                            if (allSelected)
                                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all));
                            else
                                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all));


                            // Only one of add and remove is offered: favorites mode offers removal
                            // from favorites, playlist mode removal from this playlist, every
                            // other mode the add entries.
                            if (!listMode.equals("favorites")) {
                                popup.getMenu().removeItem(R.id.removefromfav);
                            } else {
                                popup.getMenu().removeItem(R.id.addtofav);
                            }

                            if (!listMode.equals("playlist")) {
                                popup.getMenu().removeItem(R.id.removefromplaylist);
                            } else {
                                popup.getMenu().removeItem(R.id.addtoplaylist);
                            }
                        }
                        catch(Exception e) {}

                        popup.show();

                        // Setting the listener after show still works because item clicks can only
                        // arrive later.
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    int i = item.getItemId();
                                    if (i == R.id.selectall)
                                        toggleSelectAll();
                                    else if (i == R.id.playselected)
                                        playSelected();
                                    else if (i == R.id.addtofav)
                                        addToFav();
                                    else if (i == R.id.removefromfav)
                                        removeFromFavorites();
                                    else if (i == R.id.addtoplaylist)
                                        openPlaylistChooser(view);
                                    else if (i == R.id.removefromplaylist)
                                        removeFromPlaylist();
                                    else if (i == R.id.share)
                                        shareSelected();
                                    else if (i == R.id.delete)
                                        confirmDelete();
                                    return false;
                                }
                                catch(Exception e) {}
                                return false;
                            }
                        });
                    }
                    catch(Exception e) {}
                    // Consumed, so the release that ends the long press does not also tap the row.
                    return true;
                }
            });
        }
        catch (Exception e) {}
    }


    /**
     * Selects every displayed row or clears the selection, based on allSelected rather than on the
     * current count, then refreshes the header count.
     */
    public void toggleSelectAll() {
        try {
            if (!allSelected) {
                selectedIds.clear();

                for (int i = 0; i < visibleSongs.size(); i++) {
                    selectedIds.add(visibleSongs.get(i).getId());
                }

                // Tells the adapter its rows changed so every visible checkbox is redrawn from the
                // new selection.
                songAdapter.notifyDataSetChanged();
                allSelected = true;
            } else {
                selectedIds.clear();
                songAdapter.notifyDataSetChanged();
                allSelected = false;
            }

            headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
        }
        catch(Exception e) {}
    }


    /**
     * Plays the ticked songs as a new queue in tick order: ticking C then A queues [C, A] and
     * starts C.
     */
    public void playSelected() {
        try {
            if (selectedIds.size() > 0) {
                long[] temp = new long[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); i++) {
                    temp[i] = selectedIds.get(i);
                }

                // Shuffle off and repeat mode 0 are applied before playback starts, so the new
                // queue plays as given.
                service.setShuffle(false);
                service.setRepeatMode(0);

                service.playSong(temp[0]);
                service.setQueue(temp);
                // The queue is labelled with the custom-queue string so other screens can show its
                // source.
                service.setQueueName(getString(R.string.custom));

                finish();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e) {}
    }


    public void removeFromFavorites() {
        try {
            if (selectedIds.size() > 0) {
                service.removeFavouriteSongs(selectedIds);
                finish();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e) {}
    }


    /**
     * Uses the playlist id from the intent; the menu offers this action only in playlist mode,
     * where that id is set.
     */
    public void removeFromPlaylist() {
        try {
            if (selectedIds.size() > 0) {
                service.removeSongsFromPlaylist(selectedIds, playlistId);
                finish();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e) {}
    }


    /**
     * Row tap handler: the song id comes from the SongViewHolder tag on the row, and the checkbox
     * is set directly instead of redrawing the whole list. allSelected is not touched here.
     */
    public void multiselect(View view) {
        try {
            if (isSelected(((SongViewHolder) view.getTag()).songId)) {
                // Long.valueOf forces the remove(Object) overload, so the id is removed by value
                // and not treated as an index.
                selectedIds.remove(Long.valueOf(((SongViewHolder) view.getTag()).songId));
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                checkBox.setChecked(false);
            } else {
                selectedIds.add(Long.valueOf(((SongViewHolder) view.getTag()).songId));
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                checkBox.setChecked(true);
            }

            headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
        }
        catch(Exception e) {}
    }


    /**
     * Shares the ticked songs by their media-store content URIs; for id 42 the stream URI is the
     * external audio content URI with /42 appended.
     */
    public void shareSelected() {
        try {
            if (selectedIds.size() > 0) {
                ArrayList<Uri> shareUris = new ArrayList<Uri>();
                for (int i = 0; i < selectedIds.size(); i++) {
                    Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i));
                    shareUris.add(contentUri);
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
                // A chooser is always shown, so the user picks the receiving app, and the screen
                // closes right after launching it.
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));

                finish();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e) {}
    }


    /**
     * Deletion happens only after the OK button, and only if the service is still bound at that
     * moment.
     */
    public void confirmDelete() {
        try {
            if (selectedIds.size() > 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MultiSelect.this);
                alertDialogBuilder.setTitle(getResources().getString(R.string.delete_songs));
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isBound)
                            deleteSongs();
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.show();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e) {}
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_multi_select);

        try {
            // placeholder until the service reports a real uri
            currentUri = Uri.parse("one://one");
        }
        catch(Exception e) {}

        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);
        // The list is inflated on its own without a parent and shown only when the pager's single
        // page adds it.
        songList = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());

        pagerAdapter = new PageAdapter();
        viewPager.setAdapter(pagerAdapter);

        try {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            prefsEditor = settingsPrefs.edit();
            // Defaults to false when the setting has never been saved.
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        }
        catch (Exception e) {}

        try {
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception e) {}

        try {
            // Created here, before binding, so row taps and loadSongs always find a list.
            selectedIds = new ArrayList<Long>();
        }
        catch(Exception e) {}

        albumArt = (ImageView) findViewById(R.id.albumart);
        headerText = (TextView) findViewById(R.id.headertxt);
        songNameView = (TextView) findViewById(R.id.songname);
        artistNameView = (TextView) findViewById(R.id.artistname);

        // Initial count; every later change to selectedIds rewrites this header with the new size.
        headerText.setText(getResources().getString(R.string.selected) + " : 0");

        try {
            // If the font asset fails to load, the three text views keep their default typeface.
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            songNameView.setTypeface(typeface);
            artistNameView.setTypeface(typeface);
            headerText.setTypeface(typeface);
        }
        catch (Exception e) {}

        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (isBound)
                        service.playPreviousOrRestart();
                } catch (Exception e) {
                }
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (isBound) {
                        // Switches the icon and local state at once; the poller corrects both
                        // within about 100 ms if the service disagrees.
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
                } catch (Exception e) {
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (isBound) {
                        service.playNext();
                    }
                } catch (Exception e) {
                }
            }
        });

        dotsButton = (ImageView) findViewById(R.id.dots);

        // Header dots button: builds the same action menu as the row long-press and openMenu.
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PopupMenu popup = new PopupMenu(MultiSelect.this, view);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.popupmenu6, popup.getMenu());

                    try {
                        if(allSelected)
                            popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all));
                        else
                            popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all));


                        if (!listMode.equals("favorites")) {
                            popup.getMenu().removeItem(R.id.removefromfav);
                        } else {
                            popup.getMenu().removeItem(R.id.addtofav);
                        }

                        if (!listMode.equals("playlist")) {
                            popup.getMenu().removeItem(R.id.removefromplaylist);
                        } else {
                            popup.getMenu().removeItem(R.id.addtoplaylist);
                        }
                    }
                    catch(Exception e) {}

                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                int i = item.getItemId();
                                if (i == R.id.selectall)
                                    toggleSelectAll();
                                else if (i == R.id.playselected)
                                    playSelected();
                                else if (i == R.id.addtofav)
                                    addToFav();
                                else if (i == R.id.removefromfav)
                                    removeFromFavorites();
                                else if (i == R.id.addtoplaylist)
                                    openPlaylistChooser(view);
                                else if (i == R.id.removefromplaylist)
                                    removeFromPlaylist();
                                else if (i == R.id.share)
                                    shareSelected();
                                else if (i == R.id.delete)
                                    confirmDelete();
                                return false;
                            }
                            catch(Exception e) {}
                            return false;
                        }
                    });
                }
                catch(Exception e) {}
            }
        });


        // The timer runs on its own thread, so each tick posts to a Handler created on the main
        // thread, where views may be changed.
        timer = new Timer();
        handler = new Handler();

        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isBound) {
                            try {
                                // The button image changes only when the state flips, not on every
                                // 100 ms tick.
                                if (isPlaying != service.isPlaying()) {
                                    isPlaying = service.isPlaying();
                                    if (isPlaying)
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    else
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                }
                            } catch (Exception e) {}

                            try {
                                // A new track is detected by id or by URI text, so playback from
                                // an external URI with no library id is still noticed.
                                if (currentSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString())) {
                                    artworkPending = false;
                                    currentSongId = service.getCurrentSongId();
                                    currentUri = service.getCurrentUri();
                                    isExternal = service.isPlayingFromUri();
                                    songNameView.setText(service.getTitleText());
                                    artistNameView.setText(service.getArtistText());

                                    // The placeholder URI means a library song is playing, handled
                                    // in the else branch by current album id.
                                    if (!currentUri.toString().equals("one://one")) {
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri contentUri = Uri.parse("content://media/external/audio/albumart");

                                            ContentResolver contentResolver = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // Decodes at half width and height, a quarter of the
                                            // pixels; a 600 by 600 cover becomes 300 by 300.
                                            options.inSampleSize = 2;

                                            Uri albumArtUri = ContentUris.withAppendedId(contentUri, service.getAlbumId());
                                            try {
                                                InputStream inputStream = contentResolver.openInputStream(albumArtUri);
                                                albumBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                                inputStream.close();
                                            }
                                            catch (Exception e) {
                                                albumBitmap = null;
                                            }

                                            if (albumBitmap == null) {
                                                // The bundled default cover is shown whenever the
                                                // art cannot be opened or decoded.
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        }
                                        else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;


                                            // For a file URI the picture embedded in the audio
                                            // file is read; if there is none, art is null,
                                            // art.length throws and the catch falls back to the
                                            // default cover.
                                            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                                            try {
                                                metaRetriver.setDataSource(currentUri.getPath());
                                            }
                                            catch (Exception e) {}

                                            byte[] art = metaRetriver.getEmbeddedPicture();
                                            // The retriever is released before decoding, as only
                                            // the byte array is needed from here on.
                                            try { metaRetriver.release(); } catch (Exception e) { }

                                            try {
                                                albumBitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                                            }
                                            catch (Exception e) {
                                                albumBitmap = null;
                                            }

                                            if (albumBitmap == null) {
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        }
                                        else {
                                            // Any other scheme gets the default cover without
                                            // trying to read art.
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    }
                                    else {
                                        Uri contentUri = Uri.parse("content://media/external/audio/albumart");

                                        ContentResolver contentResolver = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;

                                        // Library playback uses the current album id from the
                                        // service, while the content branch above uses getAlbumId.
                                        Uri albumArtUri = ContentUris.withAppendedId(contentUri, service.getCurrentAlbumId());
                                        try {
                                            InputStream inputStream = contentResolver.openInputStream(albumArtUri);
                                            albumBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                            inputStream.close();
                                        }
                                        catch (Exception e) {
                                            albumBitmap = null;
                                        }

                                        if (albumBitmap == null) {
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        } else {
                                            albumArt.setImageBitmap(albumBitmap);
                                        }
                                    }
                                }
                            } catch (Exception e) {}
                        }
                    }
                });
            }
        };

        // First tick at once, then every 100 ms until onDestroy cancels the timer.
        timer.schedule(updateTask, 0, 100);
    }


    @Override
    public void onDestroy () {
        try {
            // Stops the poller; without this it would keep posting UI updates for the destroyed
            // activity.
            timer.cancel();
        }
        catch(Exception e) {}

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Passing 0 for both animations turns off the transition when this screen is left.
            overridePendingTransition(0, 0);
        }
        catch (Exception e) {}
    }

    @Override
    public void onResume() {
        // Re-read on every resume, so a theme changed on another screen shows when the user
        // returns.
        applyTheme();

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // The service is started as well as bound, so it keeps running after onStop unbinds
            // it.
            serviceIntent = new Intent(this, MainService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8 and later restrict starting plain services from the background, so the
                // foreground variant is used there; the platform then expects the service to call
                // startForeground soon.
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }

            if (!isBound) {
                // The guard avoids a second binding if onStart runs while still bound.
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        catch(Exception e) {}
    }

    @Override
    public void onStop() {
        try
        {
            if(isBound) {
                // Unbinding in onStop and clearing the flag puts buttons and the poller in their
                // idle path while the screen is hidden.
                unbindService(serviceConnection);
                isBound = false;
            }
        }
        catch(Exception e)
        {}

        super.onStop();
    }

    /**
     * Public handler for a view's click; builds the same action menu as the dots button.
     */
    public void openMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popupmenu6, popup.getMenu());

            try {
                if(allSelected)
                    popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all));
                else
                    popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all));


                if (!listMode.equals("favorites")) {
                    popup.getMenu().removeItem(R.id.removefromfav);
                } else {
                    popup.getMenu().removeItem(R.id.addtofav);
                }

                if (!listMode.equals("playlist")) {
                    popup.getMenu().removeItem(R.id.removefromplaylist);
                } else {
                    popup.getMenu().removeItem(R.id.addtoplaylist);
                }
            }
            catch(Exception e) {}

            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        int i = item.getItemId();
                        if (i == R.id.selectall)
                            toggleSelectAll();
                        else if (i == R.id.playselected)
                            playSelected();
                        else if (i == R.id.addtofav)
                            addToFav();
                        else if (i == R.id.removefromfav)
                            removeFromFavorites();
                        else if (i == R.id.addtoplaylist)
                            openPlaylistChooser(view);
                        else if (i == R.id.removefromplaylist)
                            removeFromPlaylist();
                        else if (i == R.id.share)
                            shareSelected();
                        else if (i == R.id.delete)
                            confirmDelete();
                        return false;
                    }
                    catch(Exception e) {}
                    return false;
                }
            });
        }
        catch(Exception e) {}
    }


    /**
     * Lists one entry per playlist after the fixed entries of popupmenu7; each item id is the
     * playlist's index, which addToPlaylist uses directly, and the order i + 1 keeps them in list
     * order. When unbound only the fixed entries appear.
     */
    public void openPlaylistChooser(View view) {
        try {
            if (selectedIds.size() > 0) {
                PopupMenu popup2 = new PopupMenu(this, view);
                MenuInflater inflater2 = getMenuInflater();
                inflater2.inflate(R.menu.popupmenu7, popup2.getMenu());

                try {
                    if(isBound) {
                        for (int i = 0; i < service.getPlaylists().size(); i++) {
                            popup2.getMenu().add(Menu.FIRST, i, i + 1, getResources().getString(R.string.add_to) + " " + service.getPlaylists().get(i).getTitle());
                        }
                    }
                } catch (Exception e) {}

                popup2.show();

                popup2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.makeplaylist)
                                showCreatePlaylistDialog();
                            else
                                addToPlaylist(item.getItemId());
                        }
                        catch(Exception e) {}
                        return false;
                    }
                });
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e) {}
    }


    /**
     * Called only from the delete confirmation, after isBound was checked.
     */
    public void deleteSongs() {
        try {
            service.deleteSongs(selectedIds);
            finish();
        }
        catch(Exception e) {}
    }


    /**
     * Creates a playlist named from the text field holding all ticked songs; an empty name just
     * closes the dialog and keeps the screen open.
     */
    public void showCreatePlaylistDialog() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MultiSelect.this);
            final EditText input = new EditText(MultiSelect.this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            input.setLayoutParams(lp);
            alertDialogBuilder.setTitle(getResources().getString(R.string.create_playlist));
            alertDialogBuilder.setView(input);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = input.getText().toString();
                    if (isBound && !name.equals("")) {
                        service.createPlaylistWithSongs(selectedIds, name);
                        finish();
                    }
                    dialog.cancel();
                }
            });

            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertDialogBuilder.show();
        }
        catch(Exception e) {}
    }



    /**
     * Removes selected ids whose songs are not displayed, then updates the header count.
     */
    public void pruneSelection() {
        try {
            int i = 0;
            // The index advances only when an id is kept, because remove shifts later ids left:
            // for [5, 7, 9] with 7 absent, i goes 0 to 1, 7 is removed giving [5, 9], and 9 is
            // checked at the same index 1.
            while (i < selectedIds.size()) {
                if (!isInList(selectedIds.get(i))) {
                    selectedIds.remove(i);
                } else
                    i++;
            }

            headerText.setText(getResources().getString(R.string.selected) + " : " + Integer.toString(selectedIds.size()));
        }
        catch (Exception e) {}
    }


    /**
     * Asks the service to rescan songs, playlists and genres when bound, then rebuilds this list
     * either way.
     */
    public void refreshClicked(View view) {
        try {
            if(isBound)
            {
                service.loadSongs();
                service.loadPlaylists();
                service.loadGenres();
            }

            loadSongs();
        }
        catch (Exception e) {}
    }


    public void openPlayer() {
        try {
            activityIntent = new Intent(getApplicationContext(), PlayerActivity.class);

            try {
                // REORDER_TO_FRONT brings an existing player activity forward instead of stacking
                // a new one, and NO_ANIMATION skips the transition.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e) {}

            startActivity(activityIntent);
        }
        catch(Exception e) {}
    }


    /**
     * Opens search the same way, reusing an existing search activity if one is in the task.
     */
    public void searchClicked(View view) {
        try {
            activityIntent = new Intent(getApplicationContext(), SearchActivity.class);

            try {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e) {}

            startActivity(activityIntent);
        }
        catch (Exception e) {}
    }


    /**
     * Applies the saved theme to the background image and to the header and bottom bar
     * backgrounds.
     */
    public void applyTheme() {
        try {
            themeIndex = themePrefs.getInt("theme", 0);

            // Themes 0 to 2 index the two resource arrays directly.
            if(themeIndex >= 0 && themeIndex < 3) {
                backImage.setImageResource(backgroundIds[themeIndex]);
                headerLayout.setBackgroundResource(headerIds[themeIndex]);
                bottomLayout.setBackgroundResource(headerIds[themeIndex]);
            }
            else if(themeIndex == -1) {
                // Theme -1 uses a custom wallpaper image from external storage; if that file is
                // missing nothing is changed.
                File imgFile = new  File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");
                if(imgFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(bitmap));
                    headerLayout.setBackgroundResource(headerIds[0]);
                    bottomLayout.setBackgroundResource(headerIds[0]);
                }
            }
            else {
                // Any other stored value falls back to theme 0.
                backImage.setImageResource(backgroundIds[0]);
                headerLayout.setBackgroundResource(headerIds[0]);
                bottomLayout.setBackgroundResource(headerIds[0]);
            }
        }
        catch (Exception e) {}
    }
}
