/*
 * Shows the songs of one artist, named by the "artist" intent extra, with a mini-player bar at the
 * bottom and popup actions for each song. onStart starts and binds MainService. When the
 * connection arrives, refreshList pulls the library from the service, keeps this artist's songs,
 * sorts them, and rebuilds both the list adapter and the songIds array used as the play queue.
 * Song actions (play, play next, favourites, playlists, ringtone, share, details, delete) go
 * through musicService and most of them act only while serviceBound is true. A Timer posts to a
 * main-thread Handler every 100 ms to keep the play/pause icon, title, artist and album art in
 * step with the service. Almost every step catches and drops its own exceptions, so a failure
 * leaves the screen as it was instead of ending the activity.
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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

/**
 * Activity whose state lives in its fields. The list contents come from refreshList, and the
 * mini-player views are driven by the timer task set up at the end of onCreate.
 */
public class ArtistSongs  extends AppCompatActivity {

    /**
     * Inflated on its own in onCreate instead of being found in the activity layout, then handed
     * to the ViewPager as that pager's only page.
     */
    ListView listView;
    /**
     * Replaced with a new adapter on every refreshList, so it always wraps the current artistSongs
     * list.
     */
    SongImageAdapter songAdapter;

    TextView headerText;
    ImageView backImage;
    LinearLayout headerLayout,bottomLayout;
    LinearLayout rootLayout;
    Bitmap albumBitmap;
    SharedPreferences themePrefs,settingsPrefs;
    SharedPreferences.Editor prefsEditor;
    Typeface typeface;
    LayoutInflater inflater;

    ViewPager viewPager;
    PageAdapter pagerAdapter;

    /**
     * Mini-player controls. dotsButton opens the screen-level menu, and albumArt is filled by the
     * timer task whenever the playing song changes.
     */
    ImageView prevButton,playPauseButton,nextButton,albumArt,dotsButton;
    TextView songNameText,artistNameText;
    /**
     * Usable only between onServiceConnected and onStop or onServiceDisconnected, and serviceBound
     * tracks that window. isPlaying is the play state last shown on the button. keepCurrent
     * mirrors the service's isPlayingFromUri, and while it is true a tap on the current song id
     * restarts it through playSong instead of just resuming.
     */
    MainService musicService;
    boolean serviceBound=false,isPlaying=false,keepCurrent=false;
    Intent serviceIntent;
    Handler handler;
    Timer timer;
    TimerTask updateTask;
    /**
     * -1 matches no song id, so the first timer tick always counts as a change and fills in the
     * title, artist and art.
     */
    long lastSongId=-1;
    /**
     * 0 to 2 picks the matching entries of backgroundIds and headerIds. -1 selects the custom
     * wallpaper file. Any other value falls back to entry 0 (see applyTheme).
     */
    int themeIndex=0;
    /**
     * Scroll position of listView, saved before the adapter is replaced and restored after, so a
     * refresh does not jump back to the top.
     */
    Parcelable listState=null;
    boolean albumLoaded=false,keepScreenOn=false;
    int extraState=0;
    Intent intent;
    Uri currentUri;
    /**
     * allSongs is the whole library sorted by title. artistSongs is the subset for artistName, in
     * display order.
     */
    ArrayList<Song> allSongs,artistSongs;
    /**
     * Ids of artistSongs in the same order. The service gets this array as its queue when the
     * artist's queue is selected or refreshed.
     */
    long[] songIds;

    /**
     * Stays empty until onServiceConnected reads the intent extra, so a refresh before then would
     * match only songs whose artist is exactly "".
     */
    String artistName="";

    /**
     * Parallel to headerIds. Both are indexed by themeIndex, so the two arrays must keep the same
     * length and order.
     */
    int[] backgroundIds=new int[]{
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3
    };
    int[] headerIds=new int[]{
            R.drawable.z_h_1,
            R.drawable.z_h_2,
            R.drawable.z_h_3
    };


    /**
     * Delivers the service binder. The artist name and the first list build both wait for it,
     * because refreshList reads everything from musicService.
     */
    private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The binder is cast to the service's local binder, so this works only when the
                // service runs in the same process.
                MainService.LocalBinder binder=(MainService.LocalBinder) service;
                musicService=binder.getService();
            }
            catch(Exception ee)
            {
                // do-nothing
            }
            try {
                // The artist is read again on every connection, so each rebind after onStart
                // rebuilds the list for the same extra.
                Intent intent = getIntent();
                artistName = intent.getStringExtra("artist");
            }
            catch(Exception ee)
            {
                // do-nothing
            }
            // refreshList uses musicService without checking serviceBound, so it can run here
            // before the flag is set to true.
            refreshList();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the connection drops unexpectedly. Clearing the flag turns the
            // guarded song actions into no-ops until the next bind.
            serviceBound = false;
        }
    };
    /**
     * Asks for confirmation before deleting. OK deletes through the service and rebuilds the list
     * so the row disappears. If the service is not bound, the dialog just closes and nothing is
     * deleted.
     */
    public void showDeleteDialog(final long songId)
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ArtistSongs.this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (serviceBound) {
                                musicService.deleteSong(songId);
                                refreshList();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
        catch(Exception ee)
        {
            //do-nothing
        }
    }

    /**
     * Builds a popup with the static items of popupmenu7 plus one "Add to" item per service
     * playlist. Each added item has group 1, item id equal to the playlist index, and order
     * index+1. For playlists [A, B], the item "Add to B" has id 1, and choosing it calls
     * addToPlaylist(songId, 1).
     */
    public void showPlaylistMenu(final long songId,View viewClicked)
    {
        try {
            PopupMenu popup = new PopupMenu(ArtistSongs.this, viewClicked);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popupmenu7, popup.getMenu());
            try {
                if (serviceBound) {
                    // getPlaylists is called on every pass and for every title, so the items
                    // follow the list as the service holds it right now.
                    for (int pl = 0; pl < musicService.getPlaylists().size(); pl++) {
                        popup.getMenu().add(1, pl, pl + 1, getResources().getString(R.string.add_to) + " " + musicService.getPlaylists().get(pl).getTitle());
                    }
                }
            }
            catch(Exception ee)
            {
                // do nothing
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    try {
                        // Only the create-playlist item is matched by resource id. Any other
                        // chosen item id is treated as a playlist index.
                        if (item.getItemId() == R.id.makeplaylist) {

                            createPlaylist(songId);
                        } else {
                            addToPlaylist(songId, item.getItemId());
                        }
                    } catch (Exception e) {
                        // do-nothing
                    }
                    // Returning false reports the click as not handled. The popup still closes
                    // after the selection.
                    return false;
                }
            });
        }
        catch(Exception ee)
        {
            //do-nothing
        }
    }

    /**
     * Stores the order in the service, which keeps it across visits, then rebuilds the list.
     * refreshList acts on "date" and "album", and any other string keeps title order.
     */
    public void setSortOrder(String str)
    {
        try {
            if (serviceBound) {
                musicService.setSortArtistSong(str);
                refreshList();
            }
        }
        catch(Exception ee)
        {
            //do-nothing
        }
    }
    public void addToFav(long songId)
    {
        try {
            if (serviceBound)
                musicService.addToFav(songId);
        }
        catch(Exception ee)
        {
            //do-nothing
        }
    }
    /**
     * playlistIndex is a position in getPlaylists, mapped here to that playlist's id. An index
     * outside the list throws, and the catch drops it, so nothing is added.
     */
    public void addToPlaylist(long songId,int playlistIndex)
    {
        try {
            if (serviceBound)
                musicService.addToPlaylist(songId,musicService.getPlaylists().get(playlistIndex).getId());
        }
        catch(Exception ee)
        {
            //do-nothing
        }
    }
    /**
     * Row tap handler bound from the layout. The tapped row's tag must be a SongViewHolder. Uses
     * the same queue and resume rules as playSong(long), so a change to one must be made to the
     * other.
     */
    public void artistsongclicked(View songView)
    {
        try {
            if (serviceBound) {
                // The queue name is artistName + " (" + the localized artist word + ")". If the
                // service already plays this artist's queue, that queue is kept as it is;
                // otherwise it is replaced by songIds and renamed.
                if (!musicService.getQueueName().equals(artistName + " ("+getString(R.string.artist)+")")) {
                    musicService.setQueue(songIds);
                    musicService.setQueueName(artistName + " ("+getString(R.string.artist)+")");
                }
                // Tapping the song that is already current only resumes it if paused and never
                // restarts it. When keepCurrent is set, the current item came from a uri, so the
                // matching id is ignored and the song is played fresh.
                if (musicService.getCurrentSongId() == ((SongViewHolder) songView.getTag()).songId && !keepCurrent) {
                    if (!musicService.isPlaying())
                        musicService.resumePlayback();
                } else {
                    musicService.playSong(((SongViewHolder) songView.getTag()).songId);
                }
            }
        }
        catch(Exception ee)
        {
            //do-nothing
        }
    }
    /**
     * Pager adapter with exactly one page, which is the shared listView. It exists so the list
     * sits inside the ViewPager and gets its page transformer.
     */
    public class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // getPageView always returns the same listView object, so adding it again without
            // removing it first would fail because the view would already have a parent.
            View itemView=getItemView(position);
            ((ViewPager) container).addView(itemView,0);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check, since the page object returned by instantiateItem is the view
            // itself.
            return view==(View)object;
        }

        public View getItemView(int position) {
            return ArtistSongs.this.getPageView(position);
        }
    }
    /**
     * Both branches return listView, so every position maps to the one list page.
     */
    public View getPageView(int pageTag)
    {
        if(pageTag==0)
            return listView;
        else
            return listView;
    }
    /**
     * Finds the song in allSongs, not artistSongs, so any library id resolves. An unknown id
     * returns without showing anything. Fills detailslayout with tags, duration, file location,
     * size, sample rate, channels and an estimated bitrate.
     */
    public void showDetails(long songId) {
        try {
            Song selectedSong=null;
            boolean found=false;
            for(int index=0;index<allSongs.size();index++)
            {
                if(allSongs.get(index).getId()==songId)
                {
                    selectedSong=allSongs.get(index);
                    found=true;
                    break;
                }
            }
            if(!found)
                return;
            LayoutInflater inflater=LayoutInflater.from(this);
            LinearLayout detailView=(LinearLayout)inflater.inflate(R.layout.detailslayout,null);
            TextView name=(TextView)detailView.findViewById(R.id.name);
            TextView album=(TextView)detailView.findViewById(R.id.album);
            TextView artist=(TextView)detailView.findViewById(R.id.artist);
            TextView dur=(TextView)detailView.findViewById(R.id.dur);
            TextView samplerate=(TextView)detailView.findViewById(R.id.samplerate);
            TextView chnls=(TextView)detailView.findViewById(R.id.chnls);
            TextView bitrate=(TextView)detailView.findViewById(R.id.bitrate);
            TextView file=(TextView)detailView.findViewById(R.id.file);
            TextView dir=(TextView)detailView.findViewById(R.id.dir);
            TextView size=(TextView)detailView.findViewById(R.id.size);

            int samp=0,chan=0,bit=0;
            String durr="";
            String siz="";

            // Milliseconds to m:ss, with the seconds zero-padded. For example, 185000 ms gives 185
            // s, which is 3 min 5 s, shown as "3:05".
            long seconds=selectedSong.getDuration()/1000;
            long minutes=seconds/60;
            seconds%=60;
            if(seconds<10)
                durr=Long.toString(minutes)+":0"+Long.toString(seconds);
            else
                durr=Long.toString(minutes)+":"+Long.toString(seconds);

            name.setText(selectedSong.getTitle());
            album.setText(selectedSong.getAlbum());
            artist.setText(selectedSong.getArtist());
            dur.setText(durr);

            File fi=new File(selectedSong.getPath());

            long fileSize=fi.length();
            // size in tenths of a megabyte, shown with one decimal
            long fz=fileSize/104857;

            siz=Float.toString((((int)fz)/10.0f))+" MB";
            file.setText(fi.getName());
            dir.setText(fi.getParent());
            size.setText(siz);

            MediaExtractor extractor=new MediaExtractor();
            try {
                // If the path cannot be opened, the extractor has no tracks, getTrackFormat
                // throws, format stays null, and the lookups below fall back to 0.
                extractor.setDataSource(selectedSong.getPath());
            }
            catch(Exception ee)
            {
                // do nothing
            }
            // Only the first track's format is read. Sample rate and channels stay 0 when a key or
            // the format is absent.
            MediaFormat format=null;
            try { format=extractor.getTrackFormat(0); } catch (Exception e) { }
            // Released right after reading the format, because only the format is needed and not
            // the samples.
            extractor.release();

            try {
                samp = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            catch(Exception ee)
            {
                // do-nothing
            }
            try {
                chan = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
            catch(Exception ee)
            {
                // do-nothing
            }
            try {
                // Average bitrate from file size and duration: bytes*8/1024 kilobits over
                // duration/1000 seconds. For example, 5,000,000 bytes over 185000 ms gives
                // 40,000,000,000 / 189,440,000 = 211 kbps. A zero duration throws
                // ArithmeticException and leaves 0.
                bit=(int)(8000*fileSize/(selectedSong.getDuration()*1024));
            }
            catch(Exception ee)
            {
                // do-nothing
            }
            samplerate.setText(Integer.toString(samp)+" Hz");
            bitrate.setText(Integer.toString(bit)+" kbps");
            chnls.setText(Integer.toString(chan));

            AlertDialog.Builder builder=
                    new AlertDialog.Builder(ArtistSongs.this);
            builder.setTitle(getResources().getString(R.string.details));
            builder.setView(detailView);
            builder.show();
        }
        catch(Exception ee)
        {
            //do-nothing
        }
    }

    /**
     * Header back button from the layout. It closes this screen and returns to whatever opened it.
     */
    public void backClicked(View backView)
    {
        finish();
    }
    /**
     * Opens the full player. REORDER_TO_FRONT brings an existing PlayerActivity forward instead of
     * stacking a new one.
     */
    public void bottomClicked(View bottomView)
    {
        try {
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception ee) {
                // do-nothing
            }
            startActivity(intent);
        }
        catch(Exception ee)
        {
            //do-nothing
        }
    }
    /**
     * Menu version of artistsongclicked that takes the id directly. Switches the service to this
     * artist's queue if needed, then resumes or plays as described there.
     */
    public void playSong(long songId)
    {
        try {
            if(serviceBound) {
                if (!musicService.getQueueName().equals(artistName + " ("+getString(R.string.artist)+")")) {
                    musicService.setQueue(songIds);
                    musicService.setQueueName(artistName + " ("+getString(R.string.artist)+")");
                }
                if (musicService.getCurrentSongId() == songId && !keepCurrent) {
                    if (!musicService.isPlaying())
                        musicService.resumePlayback();
                } else {
                    musicService.playSong(songId);
                }
            }
        }
        catch(Exception ee)
        {
            // do-nothing
        }
    }
    /**
     * Sets the song's MediaStore audio uri as the default ringtone. On Android M and later this
     * fails without the write-settings permission. The catch then shows a toast and opens this
     * app's write-settings screen, and the user has to pick the action again afterwards.
     */
    public void setAsRingtone(long songId)
    {
        try {
            // The uri is built from the MediaStore external audio collection and the song id.
            Uri cUri= ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            RingtoneManager.setActualDefaultRingtoneUri(ArtistSongs.this, RingtoneManager.TYPE_RINGTONE,cUri);
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.ringtone_set),Toast.LENGTH_SHORT).show();
        }
        catch(Exception exc)
        {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.System.canWrite(this)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();

                    Intent permIntent=new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permIntent.setData(Uri.parse("package:renvania.poweraudio.musicplayer"));
                    startActivity(permIntent);
                }
            }
            catch(Exception ee)
            {
                // do-nothing
            }
        }
    }
    public void shareSong(long songId)
    {
        try {
            // Shares the MediaStore content uri rather than a file path, wrapped in a chooser so
            // the user picks the target app.
            Uri cUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, cUri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        }
        catch(Exception ee)
        {
            // do-nothing
        }
    }
    /**
     * Marks the song to play after the current one through the service's pending-song slot.
     */
    public void playNext(long songId)
    {
        try {
            if(serviceBound)
                musicService.setPendingSong(songId);
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.will_be_played_next),Toast.LENGTH_SHORT).show();
        }
        catch(Exception ee)
        {
            // do-nothing
        }
    }
    /**
     * Prompts for a name and creates a playlist that contains just this one song. An empty name or
     * an unbound service closes the dialog without creating anything.
     */
    public void createPlaylist(final long songId)
    {
        try {
            final ArrayList<Long> songIds=new ArrayList<Long>();
            songIds.add(songId);

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    ArtistSongs.this);

            final EditText etname = new EditText(ArtistSongs.this);
            etname.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            builder.setTitle(getResources().getString(R.string.create_playlist));
            builder.setView(etname);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int id) {
                    String plname = etname.getText().toString();
                    // Only the exact empty string is rejected, so a name made only of spaces is
                    // accepted.
                    if (serviceBound && !plname.equals("")) {
                        musicService.createPlaylistWithSongs(songIds,plname);
                        refreshList();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch(Exception ee)
        {
            //do-nothing
        }
    }

    /**
     * Rebuilds everything shown from the service's library. The order is: save scroll, sort the
     * library by title, filter to the artist, apply the chosen sort, rebuild songIds and refresh
     * the artist queue, replace the adapter, update the header count, restore scroll. Each stage
     * has its own catch, so a failure in one stage still lets the later ones run with the data
     * that is left.
     */
    public void refreshList()
    {
        try {
            // Must happen before setAdapter, which resets the scroll position.
            listState=listView.onSaveInstanceState();
        }
        catch(Exception ee)
        {
            // do nothing
        }

        try {
            allSongs = musicService.getSongs();

            // Collections.sort is stable, and the list is title-sorted first. The later "date" and
            // "album" sorts therefore leave songs with equal keys in title order, and "name" keeps
            // plain title order.
            Collections.sort(allSongs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        }
        catch(Exception ee)
        {
            // do nothing
        }

        try {
            artistSongs = new ArrayList<Song>();
            // The match is exact and case-sensitive, so "ABBA" and "Abba" count as different
            // artists.
            for (int songCount = 0; songCount < allSongs.size(); songCount++)
                if (allSongs.get(songCount).getArtist().equals(artistName))
                    artistSongs.add(allSongs.get(songCount));

            String sortOrder="";

            try {
                sortOrder = musicService.getSortArtistSong();
            }
            catch(Exception ee)
            {
                // do-nothing
            }

            if (sortOrder.equals("date")) {
                Collections.sort(artistSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        // Newest first: a larger dateAdded gives a negative result, so that song
                        // sorts earlier.
                        return (int) (b.getDateAdded() - a.getDateAdded());
                    }
                });
            } else if (sortOrder.equals("album")) {
                Collections.sort(artistSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });
            }
        }
        catch(Exception ee)
        {
            // do nothing
        }
        try {
            // Rebuilt after every refresh so that deletions and sort changes reach the queue.
            songIds=new long[artistSongs.size()];
            for(int songCount=0;songCount<artistSongs.size();songCount++)
                songIds[songCount]=artistSongs.get(songCount).getId();
            // Only a queue already named for this artist is replaced. Other queues playing
            // elsewhere are left alone.
            if (musicService.getQueueName().equals(artistName + " ("+getString(R.string.artist)+")"))
                musicService.replaceQueue(songIds);
        }
        catch(Exception ee)
        {
            // do-nothing
        }
        try {
            songAdapter = new SongImageAdapter(ArtistSongs.this, artistSongs);
            listView.setAdapter(songAdapter);
        }
        catch(Exception ee)
        {
            // do-nothing
        }

        try {
            String songsCount = "";

            // Singular only for exactly one song. Zero and two or more use the plural, giving a
            // header such as "Name : 12 " + the localized plural.
            if (artistSongs.size() == 1) {
                songsCount = Integer.toString(artistSongs.size())+" "+getResources().getString(R.string.song);

            } else {
                songsCount = Integer.toString(artistSongs.size())+" "+getResources().getString(R.string.songs);
            }
            headerText.setText(artistName+" : "+songsCount);
        }
        catch(Exception ee)
        {
            // do nothing
        }

        try {
            // Restores the position saved at the start, after the new adapter is set.
            listView.onRestoreInstanceState(listState);
        }
        catch(Exception ee)
        {
            // do nothing
        }
    }

    /**
     * Shows the sort options with the current choice checked. Children 0, 1 and 2 of the radio
     * group must stay in the order name, date, album to match the checks below. A stored value
     * that is none of these leaves nothing checked.
     */
    public void showSortDialog()
    {
        try {
            RadioGroup rg=(RadioGroup)LayoutInflater.from(ArtistSongs.this).inflate(R.layout.sortartistsongs,null);
            AlertDialog.Builder builder=new AlertDialog.Builder(ArtistSongs.this);
            builder.setTitle(getResources().getString(R.string.sort_songs));
            builder.setView(rg);
            final AlertDialog dialog=builder.show();
            String sort="";
            try {
                sort = musicService.getSortArtistSong();
            }
            catch(Exception ee)
            {
                // do-nothing
            }

            try {
                if (sort.equals("name")) {

                    RadioButton rb = (RadioButton) rg.getChildAt(0);
                    rb.setChecked(true);
                } else if (sort.equals("date")) {

                    RadioButton rb = (RadioButton) rg.getChildAt(1);
                    rb.setChecked(true);
                } else if (sort.equals("album")) {

                    RadioButton rb = (RadioButton) rg.getChildAt(2);
                    rb.setChecked(true);
                }
            }
            catch(Exception ee)
            {
                // do-nothing
            }
            // Attached after the preselection, so checking the current option does not fire a sort
            // change. Any new choice saves the order, rebuilds the list and closes the dialog.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            setSortOrder("name");
                        } else if (checkedId == R.id.date) {
                            setSortOrder("date");
                        } else if (checkedId == R.id.album) {
                            setSortOrder("album");
                        }

                        dialog.cancel();
                    }
                    catch(Exception ee)
                    {
                        // do-nothing
                    }
                }
            });
        }
        catch(Exception ee)
        {
            //do-nothing
        }
    }

    /**
     * Opens MultiSelect for this artist. It passes the first visible position and the top offset
     * of the first visible row, so the new screen can start at the same scroll. With no rows,
     * getChildAt(0) is null, the call throws, and nothing opens.
     */
    public void openMultiSelect()
    {
        try {
            int index,top;
            index=listView.getFirstVisiblePosition();
            top=listView.getChildAt(0).getTop();

            intent=new Intent(getApplicationContext(),MultiSelect.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra("intentextra", "artist");
                intent.putExtra("artist",artistName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception ee)
            {
                // do-nothing
            }
            startActivity(intent);
        }
        catch(Exception ee)
        {
            //do-nothing
        }
    }

    /**
     * A non-zero getTimerDelay means a timer is running. Minutes are shown truncated: for example,
     * 1,500,000 ms shows 25. Yes cancels it and asks for a new duration, No leaves it running.
     * With no timer running, the prompt opens directly.
     */
    public void showSleepTimer()
    {
        try {
            if(serviceBound) {
                if (musicService.getTimerDelay() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ArtistSongs.this);
                    builder.setTitle(getResources().getString(R.string.timer_already_set));
                    builder.setMessage(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(musicService.getTimerDelay() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));

                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Yes cancels the running timer, then opens the minutes
                                    // prompt for a new one.
                                    musicService.cancelSleepTimer();
                                    promptSleepMinutes();
                                    dialog.cancel();
                                }
                            });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                } else
                    promptSleepMinutes();
            }
        }
        catch(Exception ee)
        {
            // do-nothing
        }
    }

    /**
     * Asks for whole minutes on a numeric keypad. Only 1 to 600 starts the timer; for example, 45
     * becomes 2,700,000 ms. Text that does not parse leaves mins at 0, so nothing starts and no
     * warning appears. A parsed value out of range shows the warning.
     */
    public void promptSleepMinutes()
    {
        try {
            final EditText etxt = new EditText(ArtistSongs.this);
            etxt.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                etxt.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            catch(Exception ee)
            {
                // do-nothing
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ArtistSongs.this);
            builder.setTitle(getResources().getString(R.string.sleep_timer_2));
            builder.setView(etxt);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            long mins = 0;
                            try {
                                mins = Long.parseLong(etxt.getText().toString());
                                if (mins < 1 || mins > 600) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                //do-nothing
                            }
                            // Re-checks the range because the parse block above only warns and
                            // does not stop on a bad value.
                            if (mins > 0 && mins <= 600) {
                                if (serviceBound) {
                                    musicService.startSleepTimer(mins * 60000);
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(mins) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                                }
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
        catch(Exception ee)
        {
            // do-nothing
        }
    }

    /**
     * Layout button handler; it has the same effect as openMultiSelect.
     */
    public void multiClicked(View view)
    {
        openMultiSelect();
    }

    /**
     * Reads the theme index from the "themesettings" preferences. It is called from onResume, so a
     * theme picked on another screen appears on return. With index -1 and no wallpaper file
     * present, the current images stay as they are.
     */
    public void applyTheme()
    {
        try {
            themeIndex=themePrefs.getInt("theme",0);
            if(themeIndex>=0 && themeIndex<3)
            {
                backImage.setImageResource(backgroundIds[themeIndex]);
                headerLayout.setBackgroundResource(headerIds[themeIndex]);
                bottomLayout.setBackgroundResource(headerIds[themeIndex]);
            }
            else if(themeIndex==-1)
            {
                // The custom wallpaper is a fixed file under external storage. Only the background
                // uses it; the header and bottom bar use the first bundled header.
                File file=new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");
                if(file.exists())
                {
                    Bitmap bit= BitmapFactory.decodeFile(file.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(bit));
                    headerLayout.setBackgroundResource(headerIds[0]);
                    bottomLayout.setBackgroundResource(headerIds[0]);
                }

            }
            else
            {
                backImage.setImageResource(backgroundIds[0]);
                headerLayout.setBackgroundResource(headerIds[0]);
                bottomLayout.setBackgroundResource(headerIds[0]);
            }
        }
        catch(Exception ignored)
        {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the views, loads preferences, wires the mini-player and menus, and starts the 100 ms
     * sync timer. The service is not bound here; that happens in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_songs);

        try {
            // Starts with the same marker the timer compares against for library playback.
            currentUri = Uri.parse("one://one");
        }
        catch(Exception ee)
        {
            // do-nothing
        }

        rootLayout=(LinearLayout) findViewById(R.id.root);
        backImage=(ImageView)findViewById(R.id.back_img);
        headerLayout=(LinearLayout)findViewById(R.id.header);
        bottomLayout=(LinearLayout) findViewById(R.id.bottom);
        inflater=LayoutInflater.from(this);
        // Inflated with no parent so that PageAdapter can add it to the ViewPager as a page.
        listView = (ListView) inflater.inflate(R.layout.listview,null);

        viewPager=(ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        pagerAdapter= new ArtistSongs.PageAdapter();
        // Setting the adapter makes the pager create its only page, the listView.
        viewPager.setAdapter(pagerAdapter);

        try {
            // Two preference files: "themesettings" for applyTheme, and "mysettings" for options
            // such as keeping the screen on.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", Context.MODE_PRIVATE);
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            prefsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        }
        catch(Exception ee)
        {
            // do nothing
        }

        try {
            // Read once at creation, so changing the setting takes effect the next time this
            // screen is created.
            if (keepScreenOn)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch(Exception ee)
        {
            //do-nothing
        }

        prevButton=(ImageView)findViewById(R.id.prev);
        playPauseButton=(ImageView)findViewById(R.id.playpause);
        nextButton=(ImageView)findViewById(R.id.next);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound)
                        musicService.playPreviousOrRestart();
                }
                catch(Exception ee)
                {
                    //do-nothing
                }
            }
        });

        // Flips the local flag and icon first for immediate feedback. The timer task later
        // corrects both to match the service if the call did not take effect.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(serviceBound) {
                        if (isPlaying) {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            musicService.pausePlayback();
                        } else {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            musicService.resumePlayback();
                        }
                    }
                }
                catch(Exception ee)
                {
                    //do-nothing
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound)
                        musicService.playNext();
                }
                catch(Exception ee)
                {
                    //do-nothing
                }
            }
        });

        dotsButton=(ImageView)findViewById(R.id.dots);
        // Screen-level menu for sorting, sleep timer, equalizer, settings and about.
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PopupMenu popup = new PopupMenu(ArtistSongs.this, view);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.popupmenu12, popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            try {
                                if (item.getItemId() == R.id.sortflsongs) {
                                    showSortDialog();
                                } else if (item.getItemId() == R.id.sleeptimer) {
                                    showSleepTimer();
                                } else if (item.getItemId() == R.id.equalizer) {

                                    try {
                                        // When getEqToUse returns 2, the system's audio-effect
                                        // panel is launched. If no app handles that intent, a
                                        // toast says so. Any other value opens the in-app
                                        // Equalizer.
                                        if (musicService.getEqToUse() == 2) {
                                            intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception ee) {
                                                // do-nothing
                                            }

                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            intent = new Intent(getApplicationContext(), Equalizer.class);
                                            try {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            } catch (Exception ee) {
                                                // do-nothing
                                            }

                                            startActivity(intent);
                                        }
                                    }
                                    catch(Exception ee)
                                    {
                                        // do-nothing
                                    }
                                } else if (item.getItemId() == R.id.settings) {
                                    try {
                                        intent = new Intent(getApplicationContext(), Settings.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception ee) {
                                            // do-nothing
                                        }
                                        startActivity(intent);
                                    }
                                    catch(Exception ee)
                                    {
                                        // do-nothing
                                    }
                                } else if (item.getItemId() == R.id.about) {

                                    try {
                                        intent = new Intent(getApplicationContext(), About.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception ee) {
                                            // do-nothing
                                        }
                                        startActivity(intent);
                                    }
                                    catch(Exception ee)
                                    {
                                        // do-nothing
                                    }
                                }
                            }
                            catch(Exception ee)
                            {
                                // do-nothing
                            }
                            return false;
                        }
                    });
                }
                catch(Exception ee)
                {
                    //do-nothing
                }
            }
        });

        headerText=(TextView)findViewById(R.id.headertxt);
        albumArt=(ImageView)findViewById(R.id.albumart);
        songNameText=(TextView)findViewById(R.id.songname);
        artistNameText=(TextView)findViewById(R.id.artistname);

        try {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
            songNameText.setTypeface(typeface);
            artistNameText.setTypeface(typeface);
        }
        catch(Exception ee)
        {
            // do-nothing
        }

        // Long press opens the same song actions as openMenu, with the pressed row as the anchor.
        // The row's tag must be a SongViewHolder to get the id.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View id, int position, long x) {
                try {
                    PopupMenu popup = new PopupMenu(ArtistSongs.this, id);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.popupmenu1, popup.getMenu());
                    popup.show();
                    final SongViewHolder holder = (SongViewHolder) id.getTag();
                    final long songId=holder.songId;
                    // The row view is kept so that the follow-up playlist popup anchors to the
                    // same row.
                    final View popupId=id;
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.play) {
                                    playSong(songId);
                                } else if (item.getItemId() == R.id.playnext) {
                                    playNext(songId);
                                } else if (item.getItemId() == R.id.addtofav) {
                                    addToFav(songId);
                                } else if (item.getItemId() == R.id.addtoplaylist) {
                                    showPlaylistMenu(songId, popupId);
                                } else if (item.getItemId() == R.id.setring) {
                                    setAsRingtone(songId);
                                } else if (item.getItemId() == R.id.share) {
                                    shareSong(songId);
                                } else if (item.getItemId() == R.id.details) {
                                    showDetails(songId);
                                } else if (item.getItemId() == R.id.delete) {
                                    showDeleteDialog(songId);
                                }
                            }
                            catch(Exception ee)
                            {
                                // do-nothing
                            }
                            return false;
                        }
                    });
                }
                catch(Exception ee)
                {
                    // do-nothing
                }
                // Consumed, so the release that ends the long press does not also tap the row.
                return true;
            }
        });
        // The Handler is created on the main thread, so runnables posted from the timer thread run
        // where views can be touched.
        timer=new Timer();
        handler=new Handler();
        updateTask=new TimerTask() {
            @Override
            public void run() {

                // TimerTask.run executes on the Timer's own thread, so all view and service work
                // is posted to the main thread.
                handler.post(new Runnable() {
                    public void run() {
                        if (serviceBound) {
                            try {
                                // Syncs the button only when the state differs, so the icon is not
                                // reset every 100 ms.
                                if (isPlaying != musicService.isPlaying()) {
                                    isPlaying = musicService.isPlaying();
                                    if (isPlaying) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            }
                            catch(Exception ee)
                            {
                                // do-nothing
                            }

                            try {
                                // Art and titles reload only when the song id or the playing uri
                                // changes, so images are decoded once per song rather than on
                                // every tick.
                                if (lastSongId != musicService.getCurrentSongId() || !currentUri.toString().equals(musicService.getCurrentUri().toString())) {

                                    albumLoaded = false;

                                    lastSongId = musicService.getCurrentSongId();
                                    currentUri = musicService.getCurrentUri();
                                    // Refreshed together with the song so that taps on a row
                                    // reflect the current source.
                                    keepCurrent = musicService.isPlayingFromUri();

                                    songNameText.setText(musicService.getTitleText());
                                    artistNameText.setText(musicService.getArtistText());

                                    // "one://one" marks playback from the library rather than an external uri
                                    if (!currentUri.toString().equals("one://one")) {
                                        // Content-uri playback takes its art from the MediaStore
                                        // album-art entry for the service's getAlbumId. If the
                                        // stream fails to open or decode, the bundled default
                                        // image is shown.
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri albumartUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver resolver = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 2 halves width and height, so the
                                            // bitmap holds a quarter of the full pixels.
                                            options.inSampleSize = 2;
                                            Uri albumArtUri = ContentUris.withAppendedId(albumartUri, musicService.getAlbumId());
                                            try {
                                                InputStream inputStream = resolver.openInputStream(albumArtUri);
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
                                        } else if (currentUri.getScheme().equals("file")) {
                                            // File-uri playback uses the picture embedded in the
                                            // file. When there is none, getEmbeddedPicture gives
                                            // null, the decode throws, and the default art is
                                            // shown.
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;

                                            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                                            try {
                                                metadataRetriever.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {
                                                // do-nothing
                                            }
                                            byte[] dataArt = metadataRetriever.getEmbeddedPicture();
                                            try { metadataRetriever.release(); } catch (Exception e) { }
                                            try {
                                                albumBitmap = BitmapFactory.decodeByteArray(dataArt, 0, dataArt.length, options);
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }

                                            if (albumBitmap == null) {
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            } else {
                                                albumArt.setImageBitmap(albumBitmap);
                                            }
                                        } else {
                                            // Any other scheme has no art source, so the default
                                            // image is shown.
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        // Library playback looks up art by getCurrentAlbumId, not
                                        // by the getAlbumId used in the content-uri branch.
                                        Uri albumartUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver resolver = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;

                                        Uri albumArtUri = ContentUris.withAppendedId(albumartUri, musicService.getCurrentAlbumId());
                                        try {
                                            InputStream inputStream = resolver.openInputStream(albumArtUri);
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
                            }
                            catch(Exception ee)
                            {
                                //do-nothing
                            }

                        }
                    }
                });
            }
        };
        // No initial delay, then every 100 ms until the timer is cancelled in onDestroy.
        timer.schedule(updateTask,0,100);
    }
    @Override
    public void onDestroy()
    {
        try {
            // Stops further ticks so the task no longer posts work for a destroyed activity.
            timer.cancel();
        }
        catch(Exception ee)
        {
            // do nothing
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Turns off the transition animation when leaving this screen.
            overridePendingTransition(0, 0);
        }
        catch(Exception ee)
        {
            // do-nothing
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The theme is reapplied on every resume, which picks up any change made on another
        // screen.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts the service as a started service so playback continues after this screen unbinds,
     * then binds to it. The connection callback builds the list.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // The flag guard prevents a second bind while a connection is already held.
            if (!serviceBound)
                bindService(serviceIntent, serviceConnection, 1);
        }
        catch(Exception ee)
        {
            // do-nothing
        }
    }

    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                // The flag is cleared here because onServiceDisconnected does not run for an
                // explicit unbind.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch(Exception ee)
        {
            // do-nothing
        }
        super.onStop();
    }

    /**
     * Handler for the overflow button inside a row. The SongViewHolder is read from the button's
     * parent, so the button must be a direct child of the tagged row view. It offers the same
     * actions as the long-press menu.
     */
    public void openMenu(View viewClicked)
    {
        try {
            PopupMenu popup = new PopupMenu(ArtistSongs.this, viewClicked);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popupmenu1, popup.getMenu());
            popup.show();

            final SongViewHolder holder = (SongViewHolder) ((View) viewClicked.getParent()).getTag();
            final long songId=holder.songId;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(songId);
                        } else if (item.getItemId() == R.id.playnext) {
                            playNext(songId);
                        } else if (item.getItemId() == R.id.addtofav) {
                            addToFav(songId);
                        } else if (item.getItemId() == R.id.addtoplaylist) {
                            showPlaylistMenu(songId, viewClicked);
                        } else if (item.getItemId() == R.id.setring) {
                            setAsRingtone(songId);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        } else if (item.getItemId() == R.id.details) {
                            showDetails(songId);
                        } else if (item.getItemId() == R.id.delete) {
                            showDeleteDialog(songId);
                        }
                    }
                    catch(Exception ee)
                    {
                        // do-nothing
                    }
                    return false;
                }
            });
        }
        catch(Exception ee)
        {
            // do-nothing
        }
    }

    /**
     * Tells the service to reload songs, playlists and genres, then rebuilds this list from the
     * reloaded library.
     */
    public void refreshClicked(View refreshView)
    {
        try {
            if(serviceBound) {
                musicService.loadSongs();
                musicService.loadPlaylists();
                musicService.loadGenres();

            }
            refreshList();
        }
        catch(Exception ee)
        {
            //do-nothing
        }
    }

    /**
     * Opens search. REORDER_TO_FRONT reuses an existing SearchActivity instead of stacking a new
     * one.
     */
    public void searchClicked(View searchView)
    {
        try {
            intent = new Intent(getApplicationContext(), SearchActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception ee) {
                // do-nothing
            }
            startActivity(intent);
        }
        catch(Exception ex)
        {
            // do-nothing
        }
    }
}
