/*
 * Runs the app's music playback as an Android service that clients can both bind to and start with
 * commands. It owns one MediaPlayer, with equalizer, bass boost and virtualizer effects attached
 * to its audio session. It also holds the song, playlist and genre lists read from MediaStore, and
 * a playing queue kept in two orders, shuffled and unshuffled. Activities reach it through
 * LocalBinder and call its public methods directly, while the notification, the two home-screen
 * widgets and headset handling send Intents whose boolean extras onStartCommand maps to play,
 * pause, skip, shuffle and repeat. Each playback change ends by rebuilding the notification and
 * both widgets from the shared current-song fields. Settings, favourites, ignored folders and both
 * queues are stored in SharedPreferences as index-keyed entries plus a count, loaded in onCreate
 * and written back on pause and in onDestroy.
 */
package renvania.musicplayer;

import android.support.v4.app.NotificationCompat;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.poweraudio.musicplayer.R;

/**
 * The service is its own completion, error and audio-focus listener, so the
 * setOnCompletionListener(this), setOnErrorListener(this) and requestAudioFocus(this, ...) calls
 * below all route back into this class.
 */
public class MainService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,android.media.AudioManager.OnAudioFocusChangeListener
{
    /**
     * Set only after the MediaPlayer is created in onCreate; onStartCommand ignores every command
     * while it is false.
     */
    boolean playerReady=false;
    /**
     * Session id of the MediaPlayer that the three audio effects attach to; it stays 0 if the
     * player could not be created.
     */
    int audioSessionId=0;
    /**
     * Posted with a 500 ms delay on each headset button press, so one run handles all presses
     * counted in headsetButtonPressCount.
     */
    Runnable headsetButtonRunnable;
    /**
     * Entry counts of the saved queues, read in onCreate to know how many index keys to load;
     * onDestroy writes the current list sizes back.
     */
    int playingQueueCount=0, unshuffleQueueCount=0;
    /**
     * Delay in milliseconds of the sleep timer as it was requested, not the time left; 0 when no
     * timer is set or after it fires.
     */
    long timerDelay=0;
    /**
     * Created once in onCreate and reused for every track through reset, setDataSource and
     * prepare; null if creation failed.
     */
    MediaPlayer mediaPlayer;
	android.media.audiofx.Equalizer equalizer;
	BassBoost bassBoost;
	Virtualizer virtualizer;
	/**
	 * Library songs loaded from MediaStore, filtered by ignored folders and minimum length and
	 * sorted by title; each loadSongs call replaces the list.
	 */
	ArrayList<Song> songs;
	ArrayList<SongGroup> playlists;
	ArrayList<Long> favourites;
	/**
	 * Song ids in play order, shuffled when shuffle is on; playNext and playPrevious walk it by
	 * locating currentSongId in it.
	 */
	ArrayList<Long> playingQueue;
	ArrayList<Playlist> genres;
	ArrayList<String> ignoreFolders;
	/**
	 * The same ids in the order the queue was set, so turning shuffle off can restore that order.
	 */
	ArrayList<Long> unshuffleQueue;
	/**
	 * Label of the current queue; it is reset to the songs label whenever a saved queue is empty
	 * and the whole library is used instead.
	 */
	String queueName;
	private IBinder binder=new LocalBinder();
	NotificationManager notificationManager;
	Notification notification;
	RemoteViews notifyRemoteViews, notifyBigRemoteViews;
	RemoteViews widget1Views, widget2Views;
    NotificationCompat.Builder compatBuilder;
	Notification.Builder notificationBuilder;
	ContentResolver contentResolver;
	HeadsetReceiver headsetPlugReceiver;
	IntentFilter headsetPlugFilter;
	AudioManager audioManager;
	ComponentName mediaButtonReceiver;
	TelephonyManager telephonyManager;
	PhoneStateListener phoneStateListener;
    /**
     * Id of the library song loaded in the player, -1 when none was saved; playSong moves the old
     * value into previousSongId.
     */
    long currentSongId, previousSongId;
    /**
     * Position in milliseconds to seek to on the next resumePlayback; set by pausePlayback and
     * seekTo, and cleared once applied.
     */
    int currentPosition;
    Timer timer;
    TimerTask timerTask;
    Handler timerHandler, headsetHandler;
	/**
	 * Number of favourites saved under keys "0" to favCount-1 in the favourites preferences; the
	 * add and remove methods change it together with the favourites list.
	 */
	int favCount;
	Uri songsUri;
	/**
	 * True while a Uri passed to playUri is playing rather than a library song; the text, cover
	 * and duration code reads the Uri metadata fields instead of songs.
	 */
	boolean playingFromUri=false;
	Uri currentUri;
	/**
	 * Metadata of the Uri being played, filled by playUri; for library songs the getters read
	 * songs instead.
	 */
	String albumName="", artistName="", trackTitle="";
	long albumId=0;
	/**
	 * albumArtUri is the MediaStore album-art base Uri; an album id is appended to it to open that
	 * album's cover.
	 */
	Uri albumArtUri, artUri;
	InputStream artInputStream;
	/**
	 * Decoding options for covers; onCreate sets inSampleSize to 2, so a 1000x1000 cover is
	 * decoded as 500x500.
	 */
	BitmapFactory.Options artOptions;
	/**
	 * albumArtBitmap holds the cover found by playUri; albumArt is re-read for the current library
	 * song on every widget or notification update.
	 */
	Bitmap albumArtBitmap=null, albumArt;
	/**
	 * Song queued by setPendingSong to be played by the next playNext call ahead of the queue
	 * order; -1 means none is pending.
	 */
	long pendingSongId=-1;
	boolean shuffle=false;
	/**
	 * repeatMode 0 is off, 1 replays the current song in onCompletion, and 2 lets playNext and
	 * playPrevious wrap around the queue. hideClipsShorterThan is in seconds.
	 */
	int repeatMode=0, eqToUse=1, hideClipsShorterThan=60, ignoreFoldersCount=0;
	/**
	 * Each list is stored in its own preferences file as index-keyed values, with its count kept
	 * in settingsPrefs.
	 */
	SharedPreferences favouritesPrefs, playingQueuePrefs, settingsPrefs, ignoreFoldersPrefs, unshuffleQueuePrefs;
	SharedPreferences.Editor favouritesEditor, playingQueueEditor, settingsEditor, ignoreFoldersEditor, unshuffleQueueEditor;
    String titleText="", albumText="", artistText="";
    boolean eqEnabled=false;
    /**
     * Action codes for one, two and three quick button presses: 1 toggles play and pause, 2 plays
     * the next song and 3 the previous one.
     */
    int headset1Press, headset2Press, headset3Press, headsetButtonPressCount=0;
    /**
     * resumeOnAudioFocus, wasPlayingBeforeInterrupt and interruptedByFocus must all be true before
     * regained focus or an ended call resumes playback.
     */
    boolean headsetControls=true, pauseOnHeadphones=true, resumeOnHeadphones=false, wasPlayingBeforeInterrupt=false, interruptedByFocus=false, resumeOnAudioFocus=true, pauseOnAudioFocus=false;
    /**
     * channelBalance runs from -100 to 100; leftVolume and rightVolume are percentages derived
     * from it and applied as player volumes divided by 100.
     */
    int channelBalance=0, rightVolume=100, leftVolume=100;

    /**
     * Preset names as reported by the equalizer in onCreate, indexed 0 to presetCount-1.
     */
    String presetNames[];
    int bandCenterFreqs[];
    /**
     * Current level of each band as read back from the equalizer, saved under the keys "band0",
     * "band1" and so on.
     */
    short bandLevels[];
    /**
     * currentPreset is whatever the equalizer last reported, and onCreate applies it again only if
     * it lies within 0 to presetCount-1.
     */
    int presetCount=0, currentPreset=0, bandCount=0;
    short bassBoostStrength=0, virtualizerStrength=0;
    /**
     * Minimum and maximum band level the equalizer accepts, or [0, 0] if the equalizer could not
     * be created.
     */
    short bandLevelRange[];
    boolean bassBoostEnabled=false, virtualizerEnabled=false;

    public int getBandCount() {
        return bandCount;
    }

    public short[] getBandLevelRange() {
        return bandLevelRange;
    }

    public boolean isBassBoostEnabled() {
        return bassBoostEnabled;
    }

    public short getBassBoostStrength() {
        return bassBoostStrength;
    }

    public boolean isVirtualizerEnabled() {
        return virtualizerEnabled;
    }

    public short getVirtualizerStrength() {
        return virtualizerStrength;
    }

    public int getHeadset1Press() {
        return headset1Press;
    }

    public int getHeadset2Press() {
        return headset2Press;
    }

    public int getHeadset3Press() {
        return headset3Press;
    }

    /**
     * Sort keys for the library screens, kept while the service runs and saved by pausePlayback
     * and onDestroy; onCreate always resets sortAlbumTracks and sortPlaylistSongs to fixed values.
     */
    String sortSongs="name", sortAlbums="name", sortAlbumTracks="track", sortArtists="name", sortFav="default", sortGenre="name", sortPlaylistSongs="default", sortFolder="name", sortFolderSong="name", sortArtistSong="name";

    /**
     * Returns the Uri title while playingFromUri, otherwise the title of the first library song
     * whose id matches currentSongId. The result is empty when the library is empty or no song
     * matches, and a found title is also cached in titleText.
     */
    public String getTitleText()
    {
        String result="";
        if(playingFromUri) result=trackTitle;
    	else
    	{
        	try
        	{
                if(songs!=null && songs.size()>0)
                {
                    titleText="";
                    for(int i=0;i<songs.size();i++)
                    {
                        if(currentSongId==songs.get(i).getId())
                        {
                            titleText=songs.get(i).getTitle();
                            break;
                        }
                    }
                    result=titleText;
                }
        	}
        	catch(Exception e){}
    	}
        return result;
    }

    /**
     * Same lookup as getTitleText, giving the album name; it is empty when the current song is not
     * in the loaded library.
     */
    public String getAlbumText()
    {
        String result="";
        if(playingFromUri) result=albumName;
    	else
    	{
        	try
        	{
                if(songs!=null && songs.size()>0)
                {
                    albumText="";
                    for(int i=0;i<songs.size();i++)
                    {
                        if(currentSongId==songs.get(i).getId())
                        {
                            albumText=songs.get(i).getAlbum();
                            break;
                        }
                    }
                    result=albumText;
                }
        	}
        	catch(Exception e){}
    	}
        return result;
    }

    /**
     * Same lookup as getTitleText, giving the artist name from the Uri metadata or from the
     * matching library song.
     */
    public String getArtistText()
    {
        String result="";
        if(playingFromUri) result=artistName;
    	else
    	{
        	try
        	{
                if(songs!=null && songs.size()>0)
                {
                    artistText="";
                    for(int i=0;i<songs.size();i++)
                    {
                        if(currentSongId==songs.get(i).getId())
                        {
                            artistText=songs.get(i).getArtist();
                            break;
                        }
                    }
                    result=artistText;
                }
        	}
        	catch(Exception e){}
    	}
        return result;
    }

    /**
     * For library songs the duration comes from the MediaStore row loaded into songs, not from the
     * player, and it is 0 when currentSongId is not in the list; for a Uri it is the prepared
     * player's duration.
     */
    public long getDuration()
    {
    	long result=0;
        if(playingFromUri)
        {
            if(mediaPlayer!=null)
            {
                result=mediaPlayer.getDuration();
            }
        }
        else
        {
            if(songs!=null && songs.size()>0)
            {
                long duration=0;
                for(int i=0;i<songs.size();i++)
                {
                    if(currentSongId==songs.get(i).getId())
                    {
                        duration=songs.get(i).getDuration();
                        break;
                    }
                }
                result=duration;
            }
        }
        return result;
    }

    public boolean isPlaying()
    {
        boolean result=false;
        if(mediaPlayer!=null)
        {
            result=mediaPlayer.isPlaying();
        }
        return result;
    }

    /**
     * Reports the player position only while it lies within 0..getDuration(), and 0 otherwise; a
     * 95000 ms position against a stored 90000 ms duration yields 0.
     */
    public int getCurrentPosition()
    {
    	int result=0;
        if(mediaPlayer!=null)
        {
            if(mediaPlayer.getCurrentPosition()>=0 && mediaPlayer.getCurrentPosition()<=getDuration())
            {
            	result=mediaPlayer.getCurrentPosition();
            }
        }
        return result;
    }

    public int getSeekPosition()
    {
        return currentPosition;
    }

    /**
     * While playing, the seek happens at once and any pending resume position is cleared.
     */
    public void seekTo(int position)
    {
        if(mediaPlayer!=null && isPlaying())
        {
            mediaPlayer.seekTo(position);
            currentPosition=0;
        }
        // while paused the position is kept and applied on resume
        else currentPosition=position;
    }

    public boolean isShuffle()
    {
        return shuffle;
    }

    /**
     * Turning shuffle on saves the current order into unshuffleQueue and shuffles playingQueue in
     * place; turning it off rebuilds playingQueue from unshuffleQueue. Both paths refresh the
     * widgets so their shuffle icon follows.
     */
    public void setShuffle(boolean val)
    {
        shuffle=val;
        if(shuffle)
        {
        	unshuffleQueue=new ArrayList<Long>();
        	for(int i=0;i<playingQueue.size();i++) unshuffleQueue.add(playingQueue.get(i));
        	Random rand=new Random();
            int randomIndex, val2;
            long swap;
            randomIndex=0;
            // Fisher-Yates shuffle: each slot i, from the end down to 1, is swapped with a random
            // slot in 0..i, so every ordering is equally likely.
            for(int i=playingQueue.size()-1;i>0;i--)
            {
                val2=rand.nextInt(i+1);
                swap=playingQueue.get(val2);
                playingQueue.set(val2,playingQueue.get(i));
                playingQueue.set(i,swap);
            }
            // Finds where the current song landed; if it is not in the queue, randomIndex stays 0
            // and the swap below changes nothing. For example, [A,B,C,D] shuffled to [B,D,C,A]
            // with C playing gives randomIndex 2 and then [C,D,B,A].
            for(int i=0;i<playingQueue.size();i++)
            {
            	if(getCurrentSongId()==playingQueue.get(i))
            	{
            		randomIndex=i;
            		break;
            	}
            }
            // the current song is moved to the front of the shuffled queue
            swap=playingQueue.get(0);
            playingQueue.set(0, playingQueue.get(randomIndex));
            playingQueue.set(randomIndex, swap);
        }
        else
        {
        	playingQueue=new ArrayList<Long>();
        	for(int i=0;i<unshuffleQueue.size();i++) playingQueue.add(unshuffleQueue.get(i));
        }
        updateWidget1(isPlaying());
        updateWidget2(isPlaying());
    }

    public int getRepeatMode()
    {
        return repeatMode;
    }

    /**
     * Mode values are 0, 1 and 2 as read by onCompletion, playNext and playPrevious; the widgets
     * pick one of three repeat icons from it.
     */
    public void setRepeatMode(int mode)
    {
        repeatMode=mode;
        updateWidget1(isPlaying());
        updateWidget2(isPlaying());
    }

    /**
     * Linear search of the loaded library by id; it returns null when no song matches or when
     * songs is not loaded, because the exception is swallowed.
     */
    public Song findSong(long songId)
    {
		Song result=null;
		try
		{
			for(int i=0;i<songs.size();i++)
			{
				if(songs.get(i).getId()==songId)
				{
					result=songs.get(i);
					break;
				}
			}
		}
		catch(Exception e){}
		return result;
    }

    /**
     * Linear search of the loaded playlists by id; callers such as addToPlaylist use a null result
     * to skip the change.
     */
    public SongGroup findPlaylistById(long playlistId)
    {
    	SongGroup result=null;
    	try
    	{
    		for(int i=0;i<playlists.size();i++)
    		{
    			if(playlistId==playlists.get(i).getId())
    			{
    				result=playlists.get(i);
    				break;
    			}
    		}
    	}
    	catch(Exception e){}
    	return result;
    }

    /**
     * Matches the title exactly, case included, and returns the first playlist with that title.
     */
    public SongGroup findPlaylistByName(String name)
    {
    	SongGroup result=null;
    	try
    	{
    		for(int i=0;i<playlists.size();i++)
    		{
    			if(name.equals(playlists.get(i).getTitle()))
    			{
    				result=playlists.get(i);
    				break;
    			}
    		}
    	}
    	catch(Exception e){}
    	return result;
    }

    /**
     * Rebuilds the first widget from scratch on each call (texts, cover, play, shuffle and repeat
     * icons, and all click intents), then pushes it to every instance of MainWidget.
     */
    public void updateWidget1(boolean playing)
    {
    	try
    	{
            AppWidgetManager widgetManager=AppWidgetManager.getInstance(this);
            widget1Views=new RemoteViews(this.getPackageName(),R.layout.widget1layout);
            ComponentName widget1ComponentName=new ComponentName(this,MainWidget.class);
            widget1Views.setTextViewText(R.id.widtxt1, getTitleText());
            widget1Views.setTextViewText(R.id.widtxt2, getArtistText());
            widget1Views.setTextViewText(R.id.widtxt3, getAlbumText());
            if(playingFromUri)
            {
                if(albumArtBitmap==null) widget1Views.setImageViewResource(R.id.widimg1, R.drawable.notify_albumart_big);
                else widget1Views.setImageViewBitmap(R.id.widimg1, albumArtBitmap);
            }
            else
            {
                // The library cover is read from the album-art Uri with the current album id; any
                // exception leaves albumArt null, so the default drawable is shown.
                try
                {
                	artUri=ContentUris.withAppendedId(albumArtUri,getCurrentAlbumId());
                    artInputStream=contentResolver.openInputStream(artUri);
                    albumArt =BitmapFactory.decodeStream(artInputStream,null,artOptions);
            		artInputStream.close();
                }
                catch (Exception e) {albumArt=null;}
                if(albumArt==null) widget1Views.setImageViewResource(R.id.widimg1, R.drawable.notify_albumart_big);
                else widget1Views.setImageViewBitmap(R.id.widimg1, albumArt);
            }
		    if(playing) widget1Views.setImageViewResource(R.id.widpause, R.drawable.pauseselector);
		    else widget1Views.setImageViewResource(R.id.widpause, R.drawable.playselector);
            if(isShuffle()) widget1Views.setImageViewResource(R.id.widshuffle, R.drawable.shuffleselector2);
            else widget1Views.setImageViewResource(R.id.widshuffle, R.drawable.shuffleselector);
            if(getRepeatMode()==0) widget1Views.setImageViewResource(R.id.widrepeat, R.drawable.repeatselector);
            else if(getRepeatMode()==1) widget1Views.setImageViewResource(R.id.widrepeat, R.drawable.repeatselector2);
            else if(getRepeatMode()==2) widget1Views.setImageViewResource(R.id.widrepeat, R.drawable.repeatselector3);
            // Tapping the widget body opens MainActivity with an extra telling it the launch came
            // from the widget.
            Intent mainIntent=new Intent(this,MainActivity.class);
    		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    		mainIntent.setAction(Intent.ACTION_MAIN);
    		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    		mainIntent.putExtra("intent","startfromwidget");
    		PendingIntent contentPendingIntent=PendingIntent.getActivity(this, 100, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		// The button Intents differ only in their boolean extra, and Android ignores extras
    		// when matching PendingIntents, so the distinct request codes 101 to 105 keep them
    		// from replacing each other; onStartCommand reads the extra back.
    		Intent prevIntent=new Intent(this,MainService.class);
    		prevIntent.putExtra("widprev", true);
    		PendingIntent prevPendingIntent=PendingIntent.getService(this, 101, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		Intent pauseIntent=new Intent(this,MainService.class);
    		pauseIntent.putExtra("widpause", true);
    		PendingIntent pausePendingIntent=PendingIntent.getService(this, 102, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		Intent nextIntent=new Intent(this,MainService.class);
    		nextIntent.putExtra("widnext", true);
    		PendingIntent nextPendingIntent=PendingIntent.getService(this, 103, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		Intent shuffleIntent=new Intent(this,MainService.class);
    		shuffleIntent.putExtra("widshuffle", true);
    		PendingIntent shufflePendingIntent=PendingIntent.getService(this, 104, shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		Intent repeatIntent=new Intent(this,MainService.class);
    		repeatIntent.putExtra("widrepeat", true);
    		PendingIntent repeatPendingIntent=PendingIntent.getService(this, 105, repeatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		widget1Views.setOnClickPendingIntent(R.id.widget1root, contentPendingIntent);
    		widget1Views.setOnClickPendingIntent(R.id.widprev, prevPendingIntent);
    		widget1Views.setOnClickPendingIntent(R.id.widpause, pausePendingIntent);
    		widget1Views.setOnClickPendingIntent(R.id.widnext, nextPendingIntent);
    		widget1Views.setOnClickPendingIntent(R.id.widshuffle, shufflePendingIntent);
    		widget1Views.setOnClickPendingIntent(R.id.widrepeat, repeatPendingIntent);
            widgetManager.updateAppWidget(widget1ComponentName, widget1Views);
    	}
    	catch(Exception e){}
    }

    /**
     * Same layout logic as updateWidget1 for the smaller Widget2 layout, which has no album text.
     * It reuses request codes 100 to 105 with identical Intents, so both widgets share the same
     * PendingIntents.
     */
    public void updateWidget2(boolean playing)
    {
    	try
    	{
            AppWidgetManager widgetManager2=AppWidgetManager.getInstance(this);
            widget2Views=new RemoteViews(this.getPackageName(),R.layout.widget2layout);
            ComponentName widget2ComponentName=new ComponentName(this,Widget2.class);
            widget2Views.setTextViewText(R.id.wid2txt1, getTitleText());
            widget2Views.setTextViewText(R.id.wid2txt2, getArtistText());
            if(playingFromUri)
            {
                if(albumArtBitmap==null) widget2Views.setImageViewResource(R.id.wid2img1, R.drawable.notify_albumart);
                else widget2Views.setImageViewBitmap(R.id.wid2img1, albumArtBitmap);
            }
            else
            {
                try
                {
                	artUri=ContentUris.withAppendedId(albumArtUri,getCurrentAlbumId());
                    artInputStream=contentResolver.openInputStream(artUri);
                    albumArt =BitmapFactory.decodeStream(artInputStream,null,artOptions);
            		artInputStream.close();
                }
                catch (Exception e) {albumArt=null;}
                if(albumArt==null) widget2Views.setImageViewResource(R.id.wid2img1, R.drawable.notify_albumart);
                else widget2Views.setImageViewBitmap(R.id.wid2img1, albumArt);
            }
		    if(playing) widget2Views.setImageViewResource(R.id.wid2pause, R.drawable.pauseselector);
		    else widget2Views.setImageViewResource(R.id.wid2pause, R.drawable.playselector);
            if(isShuffle()) widget2Views.setImageViewResource(R.id.wid2shuffle, R.drawable.shuffleselector2);
            else widget2Views.setImageViewResource(R.id.wid2shuffle, R.drawable.shuffleselector);
            if(getRepeatMode()==0) widget2Views.setImageViewResource(R.id.wid2repeat, R.drawable.repeatselector);
            else if(getRepeatMode()==1) widget2Views.setImageViewResource(R.id.wid2repeat, R.drawable.repeatselector2);
            else if(getRepeatMode()==2) widget2Views.setImageViewResource(R.id.wid2repeat, R.drawable.repeatselector3);
            Intent mainIntent=new Intent(this,MainActivity.class);
    		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    		mainIntent.setAction(Intent.ACTION_MAIN);
    		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    		mainIntent.putExtra("intent","startfromwidget");
    		PendingIntent contentPendingIntent=PendingIntent.getActivity(this, 100, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		Intent prevIntent=new Intent(this,MainService.class);
    		prevIntent.putExtra("widprev", true);
    		PendingIntent prevPendingIntent=PendingIntent.getService(this, 101, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		Intent pauseIntent=new Intent(this,MainService.class);
    		pauseIntent.putExtra("widpause", true);
    		PendingIntent pausePendingIntent=PendingIntent.getService(this, 102, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		Intent nextIntent=new Intent(this,MainService.class);
    		nextIntent.putExtra("widnext", true);
    		PendingIntent nextPendingIntent=PendingIntent.getService(this, 103, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		Intent shuffleIntent=new Intent(this,MainService.class);
    		shuffleIntent.putExtra("widshuffle", true);
    		PendingIntent shufflePendingIntent=PendingIntent.getService(this, 104, shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		Intent repeatIntent=new Intent(this,MainService.class);
    		repeatIntent.putExtra("widrepeat", true);
    		PendingIntent repeatPendingIntent=PendingIntent.getService(this, 105, repeatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		widget2Views.setOnClickPendingIntent(R.id.widget2root, contentPendingIntent);
    		widget2Views.setOnClickPendingIntent(R.id.wid2prev, prevPendingIntent);
    		widget2Views.setOnClickPendingIntent(R.id.wid2pause, pausePendingIntent);
    		widget2Views.setOnClickPendingIntent(R.id.wid2next, nextPendingIntent);
    		widget2Views.setOnClickPendingIntent(R.id.wid2shuffle, shufflePendingIntent);
    		widget2Views.setOnClickPendingIntent(R.id.wid2repeat, repeatPendingIntent);
            widgetManager2.updateAppWidget(widget2ComponentName, widget2Views);
    	}
    	catch(Exception e){}
    }

    /**
     * Builds the small and expanded notification views with the same texts, cover and play state
     * as the widgets, then posts them through startForeground with id 1234, which keeps the
     * service in the foreground and replaces the earlier notification on each call.
     */
    public void updateNotification(boolean playing)
    {
    	try
    	{
		    notifyRemoteViews=new RemoteViews(this.getPackageName(),R.layout.notifylayout);
		    notifyBigRemoteViews=new RemoteViews(this.getPackageName(),R.layout.notifylayoutbig);
		    notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    Intent mainIntent=new Intent(this,MainActivity.class);
		    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		    mainIntent.setAction(Intent.ACTION_MAIN);
		    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		    mainIntent.putExtra("intent","startfromnotify");
		    // Request codes 0 to 4 keep these PendingIntents apart from each other and from the
		    // widget ones, which are numbered from 100.
		    PendingIntent contentPendingIntent=PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    Intent prevIntent=new Intent(this,MainService.class);
		    prevIntent.putExtra("notprev", true);
		    PendingIntent prevPendingIntent=PendingIntent.getService(this, 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    Intent pauseIntent=new Intent(this,MainService.class);        
		    pauseIntent.putExtra("notpause", true);
		    PendingIntent pausePendingIntent=PendingIntent.getService(this, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    Intent nextIntent=new Intent(this,MainService.class);
		    nextIntent.putExtra("notnext", true);
		    PendingIntent nextPendingIntent=PendingIntent.getService(this, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    Intent closeIntent=new Intent(this,MainService.class);
		    closeIntent.putExtra("notclose", true);
		    PendingIntent closePendingIntent=PendingIntent.getService(this, 4, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    notifyRemoteViews.setOnClickPendingIntent(R.id.notifyprev, prevPendingIntent);
		    notifyRemoteViews.setOnClickPendingIntent(R.id.notifypause, pausePendingIntent);
		    notifyRemoteViews.setOnClickPendingIntent(R.id.notifynext, nextPendingIntent);
		    notifyRemoteViews.setOnClickPendingIntent(R.id.notifyclose, closePendingIntent);
		    notifyBigRemoteViews.setOnClickPendingIntent(R.id.notifyprevbig, prevPendingIntent);
		    notifyBigRemoteViews.setOnClickPendingIntent(R.id.notifypausebig, pausePendingIntent);
		    notifyBigRemoteViews.setOnClickPendingIntent(R.id.notifynextbig, nextPendingIntent);
		    notifyBigRemoteViews.setOnClickPendingIntent(R.id.notifyclosebig, closePendingIntent);
		    notifyRemoteViews.setTextViewText(R.id.notifytv1, getTitleText());
		    notifyRemoteViews.setTextViewText(R.id.notifytv2, getArtistText());
		    notifyRemoteViews.setTextViewText(R.id.notifytv3, getAlbumText());
		    notifyBigRemoteViews.setTextViewText(R.id.notifytv1big, getTitleText());
		    notifyBigRemoteViews.setTextViewText(R.id.notifytv2big, getArtistText());
		    notifyBigRemoteViews.setTextViewText(R.id.notifytv3big, getAlbumText());
		    if(playingFromUri)
		    {
		    	if(albumArtBitmap==null)
		    	{
		    		notifyRemoteViews.setImageViewResource(R.id.notifyimg, R.drawable.notify_albumart);
			        notifyBigRemoteViews.setImageViewResource(R.id.notifyimgbig, R.drawable.notify_albumart_big);
		    	}
		    	else
		    	{
		    		notifyRemoteViews.setImageViewBitmap(R.id.notifyimg, albumArtBitmap);
			        notifyBigRemoteViews.setImageViewBitmap(R.id.notifyimgbig, albumArtBitmap);
		    	}
		    }
		    else
		    {
		        try
		        {
		        	artUri=ContentUris.withAppendedId(albumArtUri,getCurrentAlbumId());
		            artInputStream=contentResolver.openInputStream(artUri);
		            albumArt =BitmapFactory.decodeStream(artInputStream,null,artOptions);
		    		artInputStream.close();
		        }
		        catch (Exception e) {albumArt=null;}
		        if(albumArt==null)
		        {
		        	notifyRemoteViews.setImageViewResource(R.id.notifyimg, R.drawable.notify_albumart);
			        notifyBigRemoteViews.setImageViewResource(R.id.notifyimgbig, R.drawable.notify_albumart_big);
		        }
		        else
		        {
		        	notifyRemoteViews.setImageViewBitmap(R.id.notifyimg, albumArt);
			        notifyBigRemoteViews.setImageViewBitmap(R.id.notifyimgbig, albumArt);
		        }
		    }
		    if(playing)
		    {
			    notifyRemoteViews.setImageViewResource(R.id.notifypause, R.drawable.pauseselector);
			    notifyBigRemoteViews.setImageViewResource(R.id.notifypausebig, R.drawable.pauseselector);
		    }
		    else
		    {
			    notifyRemoteViews.setImageViewResource(R.id.notifypause, R.drawable.playselector);
			    notifyBigRemoteViews.setImageViewResource(R.id.notifypausebig, R.drawable.playselector);
		    }
            // Android O and later require a channel id for notifications;
            // createNotificationChannel with an id that already exists does not add a second
            // channel, so calling it on every update keeps a single channel.
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)
            {
		    	notificationBuilder=new Notification.Builder(this,"poweraudio_pro");
    		    notificationBuilder.setContentIntent(contentPendingIntent);
    		    notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
    		    notificationBuilder.setTicker(getResources().getString(R.string.app_name));
    		    notificationBuilder.setOngoing(true);
    		    notificationBuilder.setPriority(Notification.PRIORITY_MAX);
    		    notificationBuilder.setContent(notifyRemoteViews);
                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                // IMPORTANCE_LOW together with a null sound keeps the frequent updates silent.
                NotificationChannel channel = new NotificationChannel("poweraudio_pro", "PowerAudio Pro Notification Channel", NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null,null);
                notificationManager.createNotificationChannel(channel);
    		    notification=notificationBuilder.build();
    		    notification.bigContentView=notifyBigRemoteViews;
    		    startForeground(1234, notification);
            }
            else
            {
    		    // Before O, the support-library builder is used without a channel.
    		    compatBuilder=new NotificationCompat.Builder(this);
    		    compatBuilder.setContentIntent(contentPendingIntent);
    		    compatBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
    		    compatBuilder.setTicker(getResources().getString(R.string.app_name));
    		    compatBuilder.setOngoing(true);
    		    compatBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
    		    compatBuilder.setContent(notifyRemoteViews);
    		    notification=compatBuilder.build();
    		    notification.bigContentView=notifyBigRemoteViews;
    		    startForeground(1234, notification);
            }
    	}
    	catch(Exception e){}
    }

    /**
     * Checks the id against the loaded playlists first, deletes the MediaStore playlist row by
     * _ID, then reloads playlists so the list reflects the deletion.
     */
    public void deletePlaylist(long playlistId)
    {
    	try
    	{
    		boolean playlistAvailable=false;
    		for(int i=0;i<getPlaylists().size();i++)
    		{
    			if(playlistId==getPlaylists().get(i).getId())
    			{
    				playlistAvailable=true;
    				break;
    			}
    		}
    		if(playlistAvailable==false) return;
            try
            {
                Uri uri=MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                contentResolver.delete(uri, MediaStore.Audio.Playlists._ID+ "=?", new String[] {Long.toString(playlistId)});
            }
            catch(Exception e){}
            loadPlaylists();
    	}
    	catch(Exception e){}
    }

    /**
     * Adds a folder path to the ignore list unless the exact string is already there, saving it
     * under the next index key with the new count, then reloads songs so that folder's files drop
     * out. loadSongs runs even when the folder was already present.
     */
    public void addIgnoreFolder(String name)
    {
    	try
    	{
    		boolean folderExists=false;
    		for(int i=0;i<ignoreFoldersCount;i++)
    		{
    			if(name.equals(ignoreFolders.get(i)))
    			{
    				folderExists=true;
    				break;
    			}
    		}
    		if(folderExists==false)
    		{
                ignoreFoldersEditor.putString(Integer.toString(ignoreFoldersCount), name);
                ignoreFoldersEditor.commit();
                ignoreFoldersCount++;
                settingsEditor.putInt("ignorefolderscount", ignoreFoldersCount);
                settingsEditor.commit();
                ignoreFolders.add(name);
                Toast.makeText(getApplicationContext(), getString(R.string.added_to_ignore_folders), Toast.LENGTH_SHORT).show();
    		}
    		loadSongs();
    	}
    	catch(Exception e){}
    }

    /**
     * Removes the first matching path and shifts later entries down one key so the keys stay
     * 0..count-1. For example, removing "a" from ["a","b","c"] rewrites key 0 to "b" and key 1 to
     * "c", deletes key 2 and saves count 2.
     */
    public void removeIgnoreFolder(String name)
    {
    	try
    	{
    		for(int i=0;i<ignoreFoldersCount;i++)
    		{
    			if(name.equals(ignoreFolders.get(i)))
    			{
    				ignoreFolders.remove(i);
    				ignoreFoldersCount--;
    				for(int i2=i;i2<ignoreFoldersCount;i2++)
    				{
    	                ignoreFoldersEditor.putString(Integer.toString(i2), ignoreFolders.get(i2));
    				}
        	        ignoreFoldersEditor.remove(Integer.toString(ignoreFoldersCount));
                    ignoreFoldersEditor.commit();
                    settingsEditor.putInt("ignorefolderscount", ignoreFoldersCount);
                    settingsEditor.commit();
                    break;
    			}
    		}
    		loadSongs();
    	}
    	catch(Exception e){}
    }

    /**
     * Compares only the file's direct parent folder with each ignored path, ignoring case, so
     * files in subfolders of an ignored folder are kept. A null path throws inside the try and
     * counts as not ignored.
     */
    public boolean isInIgnoredFolder(String filePath)
    {
    	boolean result=false;
    	try
    	{
    		File clipFile=new File(filePath);
    		String folder=clipFile.getParent();
    		for(int i=0;i<ignoreFolders.size();i++)
    		{
    			if(ignoreFolders.get(i).toUpperCase().equals(folder.toUpperCase()))
    			{
    				result=true;
    				break;
    			}
    		}
    	}
    	catch(Exception e){}
    	return result;
    }

    /**
     * Rejects a name already used by a loaded playlist (the match is case-sensitive), inserts a
     * new MediaStore playlist row stamped with System.currentTimeMillis() for both dates, and
     * reloads playlists whether or not the insert worked.
     */
    public void createPlaylist(String name)
    {
    	try
        {
    		boolean playlistExists=false;
    		for(int i=0;i<getPlaylists().size();i++)
    		{
    			if(name.equals(getPlaylists().get(i).getTitle()))
    			{
    				playlistExists=true;
    				break;
    			}
    		}
    		if(playlistExists==true)
    		{
    	        Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();
    	        return;
    		}
            try
            {
                ContentValues values=new ContentValues();
                values.put(MediaStore.Audio.Playlists.NAME,name);
                values.put(MediaStore.Audio.Playlists.DATE_ADDED,Long.valueOf(System.currentTimeMillis()));
                values.put(MediaStore.Audio.Playlists.DATE_MODIFIED,Long.valueOf(System.currentTimeMillis()));
                Uri rowUri=contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                if(rowUri!=null) Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_created), Toast.LENGTH_SHORT).show();
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_creating_playlist), Toast.LENGTH_SHORT).show();
            }
            loadPlaylists();
        }
    	catch(Exception e){}
    }

    /**
     * Renames by updating the NAME column of the row with this _ID; an id not among the loaded
     * playlists returns without a change or a reload.
     */
    public void renamePlaylist(long playlistId, String newName)
    {
    	try
    	{
    		boolean playlistAvailable=false;
    		for(int i=0;i<getPlaylists().size();i++)
    		{
    			if(playlistId==getPlaylists().get(i).getId())
    			{
    				playlistAvailable=true;
    				break;
    			}
    		}
    		if(playlistAvailable==false) return;
            try
            {
                ContentValues values=new ContentValues();
                values.put(MediaStore.Audio.Playlists.NAME,newName);
                Uri uri=MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                contentResolver.update(uri, values, MediaStore.Audio.Playlists._ID+"=?", new String[] {Long.toString(playlistId)});
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_renaming_playlist), Toast.LENGTH_SHORT).show();
            }
            loadPlaylists();
    	}
    	catch(Exception e){}
    }

    /**
     * Removes a library song everywhere: its MediaStore row, its file at the stored path and its
     * queue entries. It then reloads songs, playlists and genres, since all three may refer to it.
     * Ids not in the loaded library are ignored.
     */
    public void deleteSong(long songId)
    {
    	try
    	{
    		String filePath="";
    		boolean songFound=false;
    		for(int i=0;i<songs.size();i++)
    		{
    			if(songId==songs.get(i).getId())
    			{
    				filePath=songs.get(i).getPath();
    				songFound=true;
    				break;
    			}
    		}
    		if(songFound==false) return;
        	try
        	{
        		Uri uri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        		contentResolver.delete(uri, MediaStore.Audio.Media._ID+ "=?", new String[] {Long.toString(songId)});
    		    File file=new File(filePath);
    		    file.delete();
    		    removeFromQueue(songId);
        	}
    		catch(Exception e){}
    		loadSongs();
    		loadPlaylists();
    		loadGenres();
    	}
    	catch(Exception e){}
    }

    /**
     * Batch form of deleteSong: each picked id found in the library is removed from MediaStore,
     * from disk and from both queues, and the three lists are reloaded once at the end. Ids not
     * found are skipped, and the toast is shown regardless.
     */
    public void deleteSongs(ArrayList<Long> pickedSongIds)
    {
    	try
    	{
    		for(int i2=0;i2<pickedSongIds.size();i2++)
    		{
    			String filePath="";
        		boolean songFound=false;
        		for(int i=0;i<songs.size();i++)
        		{
        			if(pickedSongIds.get(i2)==songs.get(i).getId())
        			{
        				filePath=songs.get(i).getPath();
        				songFound=true;
        				break;
        			}
        		}
        		if(songFound==true)
        		{
                	try
                	{
                		Uri uri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                		contentResolver.delete(uri, MediaStore.Audio.Media._ID+ "=?", new String[] {Long.toString(pickedSongIds.get(i2))});
            		    File file=new File(filePath);
            		    file.delete();
            		    removeFromQueue(pickedSongIds.get(i2));
                	}
            		catch(Exception e){}
        		}
    		}
    		loadSongs();
    		loadPlaylists();
    		loadGenres();
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.songs_deleted), Toast.LENGTH_SHORT).show();
    	}
    	catch(Exception e){}
    }

    /**
     * Drops entries equal to the id from the playing queue and from unshuffleQueue, so the two
     * orders keep the same songs. Because i is an int, remove(i) removes by position, not by
     * value.
     */
    public void removeFromQueue(long songId)
    {
    	try
    	{
    		for(int i=0;i<playingQueue.size();i++)
        	{
        		if(songId==playingQueue.get(i)) playingQueue.remove(i);
        	}
    		for(int i=0;i<unshuffleQueue.size();i++)
        	{
        		if(songId==unshuffleQueue.get(i)) unshuffleQueue.remove(i);
        	}
    	}
    	catch(Exception e){}
    }

    /**
     * Appends each picked id that is not yet a favourite under key favCount, committing both
     * preferences files for each added song. The toast is shown even when every id was already a
     * favourite.
     */
    public void addFavouriteSongs(ArrayList<Long> pickedSongIds)
    {
    	try
    	{
    		long songId;
            for(int i2=0;i2<pickedSongIds.size();i2++)
            {
            	songId=pickedSongIds.get(i2);
            	boolean songAlreadyExists=false;
                for(int i=0;i<favCount;i++)
                {
                	if(songId==favourites.get(i))
                	{
                		songAlreadyExists=true;
                		break;
                	}
                }
                if(songAlreadyExists==false)
                {
                	favouritesEditor.putLong(Integer.toString(favCount), songId);
        	        favouritesEditor.commit();
        	        favCount++;
        	        settingsEditor.putInt("favcount", favCount);
                    settingsEditor.commit();
                    favourites.add(Long.valueOf(songId));
                }
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
        }
    	catch(Exception e){}
    }

    /**
     * For each picked id, removes its first match and compacts the saved keys the same way
     * removeIgnoreFolder does; ids that are not favourites are skipped. longValue() makes the
     * comparison by value rather than by Long reference.
     */
    public void removeFavouriteSongs(ArrayList<Long> pickedSongIds)
    {
    	try
    	{
            for(int i2=0;i2<pickedSongIds.size();i2++)
            {
                for(int i=0;i<favCount;i++)
                {
                	if(pickedSongIds.get(i2).longValue()==favourites.get(i).longValue())
                	{
                		favourites.remove(i);
                        favCount--;
                        for (int i3=i;i3<favCount;i3++)
                        {
                            favouritesEditor.putLong(Integer.toString(i3), favourites.get(i3));
                        }
                        favouritesEditor.remove(Integer.toString(favCount));
                        favouritesEditor.commit();
                        settingsEditor.putInt("favcount", favCount);
                        settingsEditor.commit();
                        break;
                	}
                }
            }
    	}
    	catch(Exception e){}
    }

    /**
     * Single-id form of removeFavouriteSongs; it returns right after the first match.
     */
    public void removeFromFav(long songId)
    {
    	try
    	{
            for(int i=0;i<favCount;i++)
            {
            	if(songId==favourites.get(i))
            	{
            		favourites.remove(i);
                    favCount--;
                    for (int i2=i;i2<favCount;i2++)
                    {
                        favouritesEditor.putLong(Integer.toString(i2), favourites.get(i2));
                    }
                    favouritesEditor.remove(Integer.toString(favCount));
                    favouritesEditor.commit();
                    settingsEditor.putInt("favcount", favCount);
                    settingsEditor.commit();
                    return;
            	}
            }
    	}
    	catch(Exception e){}
    }

    /**
     * Creates the MediaStore playlist, reloads playlists so the new row and its id can be found by
     * name, then adds the songs through addSongsToPlaylist. An existing name stops it with a
     * toast, and nothing is added.
     */
    public void createPlaylistWithSongs(ArrayList<Long> pickedSongIds, String name)
    {
    	try
    	{
    		boolean playlistExists=false;
    		for(int i=0;i<getPlaylists().size();i++)
    		{
    			if(name.equals(getPlaylists().get(i).getTitle()))
    			{
    				playlistExists=true;
    				break;
    			}
    		}
    		if(playlistExists==true)
    		{
    	        Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();
    	        return;
    		}
            try
            {
                ContentValues values=new ContentValues();
                values.put(MediaStore.Audio.Playlists.NAME,name);
                values.put(MediaStore.Audio.Playlists.DATE_ADDED,Long.valueOf(System.currentTimeMillis()));
                values.put(MediaStore.Audio.Playlists.DATE_MODIFIED,Long.valueOf(System.currentTimeMillis()));
                contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                loadPlaylists();
                if(findPlaylistByName(name)!=null) addSongsToPlaylist(pickedSongIds,findPlaylistByName(name).getId());
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_creating_playlist), Toast.LENGTH_SHORT).show();
            }
    	}
    	catch(Exception e){}
    }

    /**
     * Adds each picked song not yet in the playlist as a new member row. The playlist is looked up
     * again on every pass because loadPlaylists replaces the SongGroup objects that hold the
     * member list and getMaxIndex(). An unknown playlist id adds nothing, but the toast still
     * shows.
     */
    public void addSongsToPlaylist(ArrayList<Long> pickedSongIds, long playlistId)
    {
        try
        {
        	for(int i2=0;i2<pickedSongIds.size();i2++)
        	{
        		long songId=pickedSongIds.get(i2);
                SongGroup playlist=findPlaylistById(playlistId);
                if(playlist!=null)
                {
                	boolean songAlreadyExists=false;
                    for(int i=0;i<playlist.getCount();i++)
                    {
                    	if(songId==playlist.getSongIds().get(i))
                    	{
                    		songAlreadyExists=true;
                    		break;
                    	}
                    }
                    if(songAlreadyExists==false)
                    {
                    	 try
                         {
                              ContentValues values=new ContentValues();
                              Uri uri=MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                              values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,Long.valueOf(songId));
                              // The new member's play order is one past the loaded playlist's
                              // getMaxIndex(). The playlists are reloaded after each insert,
                              // so the next song of the batch goes after this one.
                              values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,Long.valueOf(playlist.getMaxIndex()+1L));
                              contentResolver.insert(uri, values);
                              loadPlaylists();
                         }
                    	 catch(Exception e)
                    	 {
                    	 }
                    }
                }
        	}
        	loadPlaylists();
        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e){}
    }

    /**
     * Deleting by AUDIO_ID removes every member row of that song in the playlist, not one
     * position; playlists are reloaded once after the batch.
     */
    public void removeSongsFromPlaylist(ArrayList<Long> songIds, long playlistId)
    {
        try
        {
            for(int i2=0;i2<songIds.size();i2++)
            {
            	SongGroup playlist=findPlaylistById(playlistId);
                if(playlist!=null)
                {
                   try
                   {
                       Uri uri=MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                       contentResolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID+ "=?", new String[] { Long.toString(songIds.get(i2))});
                   }
                   catch (Exception e) {}
                }
            }
            loadPlaylists();
        }
        catch(Exception e){}
    }

    /**
     * Single-song form of removeSongsFromPlaylist; it reloads only when the playlist was found.
     */
    public void removeFromPlaylist(long songId, long playlistId)
    {
        try
        {
            if(findPlaylistById(playlistId)!=null)
            {
                try
                {
                    Uri uri=MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                    contentResolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID+ "=?", new String[] { Long.toString(songId)});
                }
                catch (Exception e) {}
                loadPlaylists();
            }
        }
        catch(Exception e){}
    }

    /**
     * Appends the id under key favCount and saves the new count unless the id is already a
     * favourite; a duplicate gets no toast.
     */
    public void addToFav(long songId)
    {
    	try
    	{
            boolean songAlreadyExists=false;
            for(int i=0;i<favCount;i++)
            {
            	if(songId==favourites.get(i))
            	{
            		songAlreadyExists=true;
            		break;
            	}
            }
            if(songAlreadyExists==false)
            {
            	favouritesEditor.putLong(Integer.toString(favCount), songId);
    	        favouritesEditor.commit();
    	        favCount++;
    	        settingsEditor.putInt("favcount", favCount);
                settingsEditor.commit();
                favourites.add(Long.valueOf(songId));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
            }
    	}
    	catch(Exception e){}
    }

    /**
     * Appends one song as a member with play order one past getMaxIndex(); a song already in the
     * playlist gets the same added toast without a second row.
     */
    public void addToPlaylist(long songId, long playlistId)
    {
    	try
    	{
            SongGroup playlist=findPlaylistById(playlistId);
            if(playlist!=null)
            {
            	boolean songAlreadyExists=false;
                for(int i=0;i<playlist.getCount();i++)
                {
                	if(songId==playlist.getSongIds().get(i))
                	{
                		songAlreadyExists=true;
                		break;
                	}
                }
                if(songAlreadyExists==true)
                {
                	Toast.makeText(getApplicationContext(), getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
                	return;
                }
            	try
                {
                    ContentValues values=new ContentValues();
                    Uri uri=MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                    values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,Long.valueOf(songId));
                    values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,Long.valueOf(playlist.getMaxIndex()+1L));
                    contentResolver.insert(uri, values);
                    Toast.makeText(getApplicationContext(), getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
                }
                catch(Exception e)
                {
                	Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                loadPlaylists();
            }
    	}
    	catch(Exception e){}
    }

    /**
     * Applies a level only when the band index is below bandCount and the level lies within
     * bandLevelRange. It then reads the level and the current preset back from the equalizer, so
     * bandLevels and currentPreset match what the effect holds. An out-of-range level leaves the
     * band unchanged.
     */
    public void setBandLevel(short bandNumber, short level)
    {
    	try
    	{
    		if(equalizer!=null)
    		{
    			if(bandNumber>=0 && bandNumber<bandCount && level >=bandLevelRange[0] && level<=bandLevelRange[1]) equalizer.setBandLevel(bandNumber,level);
    			bandLevels[bandNumber]=equalizer.getBandLevel(bandNumber);
    			currentPreset=equalizer.getCurrentPreset();
    		}
    	}
    	catch(Exception e){}
    }

    /**
     * Selects a preset with index 0..presetCount-1 and refreshes every entry of bandLevels, since
     * a preset sets all bands at once.
     */
    public void usePreset(short index)
    {
    	try
    	{
    		if(equalizer!=null)
    		{
    			if(index>=0 && index<presetCount)
    			{
                    equalizer.usePreset(index);
                    currentPreset=equalizer.getCurrentPreset();
    			}
                for(int i=0;i<bandCount;i++) bandLevels[i]=equalizer.getBandLevel((short)i);
    		}
    	}
    	catch(Exception e){}
    }

    /**
     * eqEnabled is updated only when the equalizer exists and setEnabled returned without an
     * exception.
     */
    public void setEqualizerEnabled(boolean val)
    {
    	try
    	{
            if(equalizer!=null)
            {
            	equalizer.setEnabled(val);
            	eqEnabled=val;
            }
    	}
    	catch(Exception e){}
    }

    /**
     * Strength is accepted only within 0..1000, the scale of the Android BassBoost effect; other
     * values are ignored without a message.
     */
    public void setBassBoostStrength(short val)
    {
    	try
    	{
            if(bassBoost!=null)
            {
            	if(val>=0 && val<=1000)
            	{
                	bassBoost.setStrength(val);
                	bassBoostStrength=val;
            	}
            }
    	}
    	catch(Exception e){}
    }

    /**
     * The saved flag changes only when the bass boost effect was created in onCreate.
     */
    public void setBassBoostEnabled(boolean val)
    {
    	try
    	{
            if(bassBoost!=null)
            {
            	bassBoost.setEnabled(val);
            	bassBoostEnabled=val;
            }
    	}
    	catch(Exception e){}
    }

    /**
     * Same 0..1000 strength scale as bass boost; values outside it are ignored.
     */
    public void setVirtualizerStrength(short val)
    {
    	try
    	{
            if(virtualizer!=null)
            {
        		if(val>=0 && val<=1000)
        		{
                	virtualizer.setStrength(val);
                	virtualizerStrength=val;
        		}
            }
    	}
    	catch(Exception e){}
    }

    public void setVirtualizerEnabled(boolean val)
    {
    	try
    	{
            if(virtualizer!=null)
            {
            	virtualizer.setEnabled(val);
            	virtualizerEnabled=val;
            }
    	}
    	catch(Exception e){}
    }

    /**
     * Replaces only the playing order; unshuffleQueue and the shuffle flag are left as they are.
     */
    public void setPlayingQueue(long[] val)
    {
    	playingQueue=new ArrayList<Long>();
    	for(int i=0;i<val.length;i++) playingQueue.add(val[i]);
    }

    public String getQueueName()
    {
        return queueName;
    }

    public void setQueueName(String val)
    {
        queueName=val;
    }

    /**
     * Returns a new primitive array, so changing it does not change the queue.
     */
    public long[] getPlayingQueueIds()
    {
        long[] ids=new long[playingQueue.size()];
        for(int i=0;i<playingQueue.size();i++) ids[i]=playingQueue.get(i);
        return ids;
    }

    public Uri getCurrentUri()
    {
        if(playingFromUri) return currentUri;
        // placeholder uri when a library song is playing
    	return Uri.parse("one://one");
    }

    /**
     * Album id of the last content Uri played through playUri, not of the library song.
     */
    public long getAlbumId()
    {
        return albumId;
    }

    public boolean isPlayingFromUri()
    {
        return playingFromUri;
    }

    /**
     * Sets both queues to the given order and switches shuffle off, so the new queue starts
     * unshuffled.
     */
    public void setQueue(long[] songIds)
    {
    	playingQueue=new ArrayList<Long>();
    	unshuffleQueue=new ArrayList<Long>();
    	for(int i=0;i<songIds.length;i++)
    	{
    		playingQueue.add(songIds[i]);
    		unshuffleQueue.add(songIds[i]);
    	}
        shuffle=false;
        updateWidget1(isPlaying());
	    updateWidget2(isPlaying());
    }

    /**
     * Keeps the shuffle mode across a queue change: setQueue turns shuffle off, and
     * setShuffle(true) then saves the new order and shuffles it around the current song.
     */
    public void replaceQueue(long[] songIds)
    {
    	try
    	{
    		boolean wasShuffle=isShuffle();
			setQueue(songIds);
    		if(wasShuffle) setShuffle(wasShuffle);
    	}
    	catch(Exception e){}
    }

    /**
     * The sort getters and setters change only the fields; the values are written to storage when
     * pausePlayback or onDestroy runs.
     */
    public String getSortSongs()
    {
        return sortSongs;
    }

    public void setSortSongs(String val)
    {
        sortSongs=val;
    }

    public String getSortAlbums()
    {
        return sortAlbums;
    }

    public void setSortAlbums(String val)
    {
        sortAlbums=val;
    }

    public String getSortArtists()
    {
        return sortArtists;
    }

    public void setSortArtists(String val)
    {
        sortArtists=val;
    }

	public String getSortFav()
    {
        return sortFav;
    }

    public void setSortFav(String val)
    {
        sortFav=val;
    }

    public String getSortGenre()
    {
        return sortGenre;
    }

    public void setSortGenre(String val)
    {
        sortGenre=val;
    }

    public String getSortPlaylistSongs()
    {
        return sortPlaylistSongs;
    }

    public String getSortFolder()
    {
        return sortFolder;
    }

    public String getSortFolderSong()
    {
        return sortFolderSong;
    }

	public String getSortArtistSong()
	{
		return sortArtistSong;
	}

    public void setSortFolder(String val)
    {
        sortFolder=val;
    }

	public void setSortFolderSong(String val)
    {
        sortFolderSong=val;
    }

	public void setSortArtistSong(String val)
	{
		sortArtistSong=val;
	}

    /**
     * Returns the live list; loadSongs replaces it rather than editing it, so a caller holding it
     * keeps the old list after a reload.
     */
    public ArrayList<Song> getSongs()
    {
        return songs;
    }

    public ArrayList<SongGroup> getPlaylists()
    {
        return playlists;
    }

    /**
     * Values follow handleHeadsetButton's codes 1 to 3; each setter commits at once instead of
     * waiting for onDestroy.
     */
    public void setHeadset1Press(int val)
    {
    	try
    	{
    		headset1Press=val;
    		settingsEditor.putInt("headset1press", headset1Press);
    		settingsEditor.commit();
    	}
    	catch(Exception e){}
    }

    public void setHeadset2Press(int val)
    {
    	try
    	{
    		headset2Press=val;
    		settingsEditor.putInt("headset2press", headset2Press);
    		settingsEditor.commit();
    	}
    	catch(Exception e){}
    }

    public void setHeadset3Press(int val)
    {
    	try
    	{
    		headset3Press=val;
    		settingsEditor.putInt("headset3press", headset3Press);
    		settingsEditor.commit();
    	}
    	catch(Exception e){}
    }

    /**
     * Scans favourites by value; it returns false when the list is missing.
     */
    public boolean isFavourite(long songId)
    {
    	boolean result=false;
    	try
    	{
    		for(int i=0;i<favourites.size();i++)
    		{
    			if(songId==favourites.get(i))
    			{
    				result=true;
    				break;
    			}
    		}
    	}
    	catch(Exception e){}
    	return result;
    }

    /**
     * Plays a library song from its MediaStore content Uri, preparing it synchronously on the
     * calling thread. The song ids, position and UI change only after start() returns; if a step
     * throws, they keep their old values.
     */
    public void playSong(long songId)
    {
        try
        {
            if(mediaPlayer!=null && songs!=null && songs.size()>0)
            {
            	try
            	{
            		playingFromUri=false;
                    // reset() returns the player to its idle state, so a new data source can be
                    // set whatever state it was in.
                    mediaPlayer.reset();
                    Uri playUri=ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,songId);
                    mediaPlayer.setDataSource(getApplicationContext(), playUri);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mediaPlayer.setLooping(false);
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setOnErrorListener(this);
                    previousSongId=currentSongId;
                    currentSongId=songId;
                    currentPosition=0;
                    updateNotification(true);
    			    updateWidget1(true);
    				updateWidget2(true);
            	}
            	catch(Exception e){}
            }
        }
        catch(Exception e){}
        // These steps run even when the playback above failed. The media-button receiver is
        // unregistered and registered again, focus is requested again, and the balance volumes are
        // applied to the player.
        try
        {
        	audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        }
        catch(Exception e){}
        try
        {
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        }
        catch(Exception e){}
        try
        {
            audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        }
        catch(Exception e){}
        try
        {
        	// For example, channelBalance 30 gives leftVolume 70 and rightVolume 100, so the
        	// player volumes are 0.7 and 1.0.
        	mediaPlayer.setVolume((float)leftVolume/100, (float)rightVolume/100);
        }
        catch(Exception e){}
    }

    /**
     * Plays an arbitrary Uri and fills trackTitle, artistName, albumName and albumArtBitmap
     * according to its scheme: content Uris are queried for MediaStore columns, file Uris are read
     * with MediaMetadataRetriever, and any other scheme shows its path with empty artist and
     * album. A metadata failure is swallowed after playback has already started.
     */
    public void playUri(Uri uri)
    {
        try
        {
            if(mediaPlayer!=null)
            {
            	try
            	{
            		playingFromUri=true;
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(getApplicationContext(), uri);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mediaPlayer.setLooping(false);
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setOnErrorListener(this);
                    try
                    {
                        // A content Uri is queried as a MediaStore audio row, so its own columns
                        // and album id give the texts and the cover.
                        if(uri.getScheme().equals("content"))
                        {
                            Cursor uriCursor=contentResolver.query(uri, null, null, null, null);
                            uriCursor.moveToFirst();
                            trackTitle=uriCursor.getString(uriCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                            artistName=uriCursor.getString(uriCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                            albumName=uriCursor.getString(uriCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                            albumId=uriCursor.getLong(uriCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                            if(trackTitle==null) trackTitle=getResources().getString(R.string.unknown);
                            if(artistName==null) artistName=getResources().getString(R.string.unknown);
                            if(albumName==null) albumName=getResources().getString(R.string.unknown);
                            uriCursor.close();
                            try
                            {
                            	artUri=ContentUris.withAppendedId(albumArtUri,albumId);
                                artInputStream=contentResolver.openInputStream(artUri);
                                albumArtBitmap =BitmapFactory.decodeStream(artInputStream,null,artOptions);
                        		artInputStream.close();
                            }
                            catch(Exception e)
                            {
                                albumArtBitmap=null;
                            }
                        }
                        else if(uri.getScheme().equals("file"))
                        {
                            MediaMetadataRetriever mediaMetadataRetriever=new MediaMetadataRetriever();
                            mediaMetadataRetriever.setDataSource(uri.getPath());
                            byte[] albumArt =mediaMetadataRetriever.getEmbeddedPicture();
                            trackTitle=mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            artistName=mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                            albumName=mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                            try { mediaMetadataRetriever.release(); } catch (Exception e) { }
                            // A file with no title tag shows its path instead of the unknown
                            // label.
                            if(trackTitle==null) trackTitle=uri.getPath();
                            if(artistName==null) artistName=getResources().getString(R.string.unknown);
                            if(albumName==null) albumName=getResources().getString(R.string.unknown);
                            try
                            {
                                // With no embedded picture the array is null, reading its length
                                // throws, and the default art is used.
                                albumArtBitmap=BitmapFactory.decodeByteArray(albumArt , 0, albumArt.length, artOptions);
                            }
                            catch(Exception e)
                            {
                                albumArtBitmap=null;
                            }
                        }
                        else
                        {
                            trackTitle=uri.getPath();
                            artistName="";
                            albumName="";
                            albumArtBitmap=null;
                        }
                    }
                    catch(Exception e){}
                    // currentSongId is not touched here; the getters switch to the Uri fields
                    // through playingFromUri.
                    currentPosition=0;
                    currentUri=uri;
                    updateNotification(true);
                    updateWidget1(true);
    			    updateWidget2(true);
            	}
            	catch(Exception e){}
            }
        }
        catch(Exception e){}
        try
        {
        	audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        }
        catch(Exception e){}
        try
        {
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        }
        catch(Exception e){}
        try
        {
            audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        }
        catch(Exception e){}
        try
        {
        	mediaPlayer.setVolume((float)leftVolume/100, (float)rightVolume/100);
        }
        catch(Exception e){}
    }

    /**
     * Turns a balance of -100..100 into channel percentages: positive values lower the left side,
     * negative ones the right, and 0 leaves both at 100. For example, -25 gives left 100 and right
     * 75. An out-of-range value changes nothing, but the current balance is saved again either
     * way.
     */
    public void setChannelBalance(int val)
    {
    	try
    	{
    		if(val>=-100 && val<=100)
    		{
    	    	channelBalance=val;
    	    	if(channelBalance>=0)
    	    	{
    	    		rightVolume=100;
    	    		leftVolume=100-channelBalance;
    	    	}
    	    	if(channelBalance<=0)
    	    	{
    	    		leftVolume=100;
    	    		rightVolume=channelBalance+100;
    	    	}
    	    	// Only a playing player gets the new volumes here; otherwise playSong or
    	    	// resumePlayback applies them when playback starts.
    	    	if(isPlaying()) mediaPlayer.setVolume((float)leftVolume/100, (float)rightVolume/100);
    		}
	    	settingsEditor.putInt("channelbalance", channelBalance);
	    	settingsEditor.commit();
    	}
    	catch(Exception e){}
    }

    public int getChannelBalance()
    {
    	return channelBalance;
    }

    public boolean isPauseOnAudioFocus()
    {
    	return pauseOnAudioFocus;
    }

    public boolean isResumeOnAudioFocus()
    {
    	return resumeOnAudioFocus;
    }

    /**
     * Schedules a one-shot pause after delay milliseconds and replaces any running timer. The
     * Timer fires on its own thread, so the pause is posted to a Handler made on the calling
     * thread, which must have a Looper, and runs there.
     */
    public void startSleepTimer(long delay)
    {
    	try
    	{
            if(timer!=null)
            {
                timerTask.cancel();
                timer.cancel();
                timerTask=null;
                timer=null;
            }
    	}
    	catch(Exception e){}
    	try
    	{
            timer=new Timer();
            timerHandler=new Handler();
            timerTask=new TimerTask()
            {
            	@Override
				public void run()
				{
					timerHandler.post(new Runnable()
		             {
		            	@Override
						public void run()
		            	{
		            		// If playback is already paused when the timer fires, only the timer
		            		// state is cleared.
		            		if(isPlaying()) pausePlayback();
		                    timerTask.cancel();
		                    timer.cancel();
		                    timerDelay=0;
		            	}
		             });
				}
             };
             timer.schedule(timerTask, delay);
             timerDelay=delay;
    	}
    	catch(Exception e){}
    }

    public long getTimerDelay()
    {
    	return timerDelay;
    }

    public void cancelSleepTimer()
    {
    	try
    	{
            // The fields stay set, so a pause already posted by the timer's thread still finds them.
            if(timer!=null)
            {
                timerTask.cancel();
                timer.cancel();
            }
    	}
    	catch(Exception e){}
    	timerDelay=0;
    }

    /**
     * Steps back one entry from the current song in playingQueue, falling back to the first entry
     * when the current song is not in the queue. For example, in [A,B,C] with B playing it plays
     * A; with A playing it picks C, which the wrap rule below plays only in repeat mode 2.
     */
    public void playPrevious()
    {
        try
        {
            long previousSong=-1;
            if(playingQueue!=null && playingQueue.size()>0) previousSong=playingQueue.get(0);
            for(int i=0;i<playingQueue.size();i++)
            {
            	if(currentSongId==playingQueue.get(i))
            	{
            		if(i==0) previousSong=playingQueue.get(playingQueue.size()-1);
            		else previousSong=playingQueue.get(i-1);
            		break;
            	}
            }
            // wrapping around to the end of the queue only happens with repeat all
            if(previousSong==playingQueue.get(playingQueue.size()-1))
            {
            	if(getRepeatMode()==2) playSong(previousSong);
            }
            else playSong(previousSong);
        }
        catch(Exception e){}
    }

    /**
     * A song set by setPendingSong is played once and then cleared; otherwise playback steps
     * forward from the current song. For example, in [A,B,C] with B playing it plays C; with C
     * playing the next entry would be A, played only in repeat mode 2, and otherwise nothing new
     * starts.
     */
    public void playNext()
    {
        try
        {
            if(pendingSongId==-1)
            {
                long nextSong=-1;
                if(playingQueue!=null && playingQueue.size()>0) nextSong=playingQueue.get(0);
                for(int i=0;i<playingQueue.size();i++)
                {
                	if(currentSongId==playingQueue.get(i))
                	{
                		if(i==playingQueue.size()-1) nextSong=playingQueue.get(0);
                		else nextSong=playingQueue.get(i+1);
                		break;
                	}
                }
                // wrapping around to the start of the queue only happens with repeat all
                if(nextSong==playingQueue.get(0))
                {
                	if(getRepeatMode()==2) playSong(nextSong);
                }
                else playSong(nextSong);
            }
            else
            {
                playSong(pendingSongId);
                pendingSongId=-1;
            }
        }
        catch(Exception e){}
    }

    /**
     * More than 2000 ms into a song, it restarts the song instead of going back; seekTo(0) while
     * paused sets the resume position to 0.
     */
    public void playPreviousOrRestart()
    {
        try
        {
            if(getCurrentPosition()>2000) seekTo(0);
            else playPrevious();
        }
        catch(Exception e){}
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Returning false means onRebind is not called when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return false;
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
    }

    /**
     * Called by the player at the end of a track: the UI first shows the stopped state, then
     * repeat mode 1 replays the same library song or Uri, and any other mode hands over to
     * playNext. If playNext starts nothing, the paused UI stays.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        try
        {
            updateNotification(false);
            updateWidget1(false);
		    updateWidget2(false);
            if(repeatMode==1)
            {
            	if(playingFromUri) playUri(currentUri);
            	else playSong(currentSongId);
            }
            else playNext();
        }
        catch(Exception e){}
    }

    /**
     * Resets the player after an error and returns false, reporting the error as not handled by
     * this listener.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) 
    {
        try
        {
        	mp.reset();
        }
        catch(Exception e){}
        return false;
    }

    /**
     * Order matters here. Settings supply the list counts and filters, favourites and ignored
     * folders must exist before loadSongs filters by them, loadSongs sets the contentResolver that
     * loadPlaylists queries through, and the queues fall back to the loaded songs. Only then is
     * the player built, its session id handed to the effects, and the listeners and receivers
     * registered.
     */
    @Override
    public void onCreate()
    {
        try
        {
            // Each setting falls back to a default here when it is missing; for example, bass
            // boost defaults to on at strength 400.
            settingsPrefs=getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor=settingsPrefs.edit();
    		favCount=settingsPrefs.getInt("favcount", 0);
            currentSongId=settingsPrefs.getLong("cursongid", -1);
            currentPosition=settingsPrefs.getInt("cursongpos", 0);
            repeatMode=settingsPrefs.getInt("repeat", 0);
            shuffle=settingsPrefs.getBoolean("shuffle", false);
            eqEnabled=settingsPrefs.getBoolean("eqstatus", false);
            currentPreset=settingsPrefs.getInt("curpreset", 0);
            bassBoostEnabled=settingsPrefs.getBoolean("bbstatus", true);
            bassBoostStrength=(short)settingsPrefs.getInt("bblevel", 400);
            virtualizerEnabled=settingsPrefs.getBoolean("vrstatus", false);
            virtualizerStrength=(short)settingsPrefs.getInt("vrlevel", 0);
    		sortSongs=settingsPrefs.getString("sortsongs", "name");
            sortAlbums=settingsPrefs.getString("sortalbums", "name");
            sortAlbumTracks="track";
            sortArtists=settingsPrefs.getString("sortartists", "name");
            sortFav=settingsPrefs.getString("sortfav", "default");
            sortPlaylistSongs="default";
            sortGenre=settingsPrefs.getString("sortgenre", "name");
            sortFolder=settingsPrefs.getString("sortfolder", "name");
            sortFolderSong=settingsPrefs.getString("sortflsong", "name");
			sortArtistSong=settingsPrefs.getString("sortartistsong", "name");
            headset1Press=settingsPrefs.getInt("headset1press", 1);
            headset2Press=settingsPrefs.getInt("headset2press", 2);
            headset3Press=settingsPrefs.getInt("headset3press", 3);
            headsetControls=settingsPrefs.getBoolean("headsetcontrols", true);
            eqToUse=settingsPrefs.getInt("eqtouse", 1);
            hideClipsShorterThan=settingsPrefs.getInt("hideclipsshorterthan", 60);
            ignoreFoldersCount=settingsPrefs.getInt("ignorefolderscount", 0);
            pauseOnHeadphones=settingsPrefs.getBoolean("pauseonheadphones", true);
            resumeOnHeadphones=settingsPrefs.getBoolean("resumeonheadphones", false);
            channelBalance=settingsPrefs.getInt("channelbalance", 0);
            pauseOnAudioFocus=settingsPrefs.getBoolean("pauseonaudiofocus", true);
            resumeOnAudioFocus=settingsPrefs.getBoolean("resumeonaudiofocus", true);
            queueName=settingsPrefs.getString("queuename",getString(R.string.songs));
            playingQueueCount=settingsPrefs.getInt("playingqueuecount", 0);
            unshuffleQueueCount=settingsPrefs.getInt("unshufflequeuecount", 0);
            // servicerunning marks a live service in the shared settings; onDestroy sets it back
            // to false.
            settingsEditor.putBoolean("servicerunning", true);
            settingsEditor.commit();
        }
        catch(Exception e){}
        try
        {
        	favouritesPrefs=getApplicationContext().getSharedPreferences("favourites", MODE_PRIVATE);
            favouritesEditor=favouritesPrefs.edit();
            favourites=new ArrayList<Long>();
        	// Keys run from "0" to favCount-1, and a missing key reads as -1.
        	for(int i=0;i<favCount;i++) favourites.add(Long.valueOf(favouritesPrefs.getLong(Integer.toString(i), -1)));
        }
        catch(Exception e){}
        try
        {
            ignoreFoldersPrefs=getApplicationContext().getSharedPreferences("ignorefolders", MODE_PRIVATE);
            ignoreFoldersEditor=ignoreFoldersPrefs.edit();
            ignoreFolders=new ArrayList<String>();
        	for(int i=0;i<ignoreFoldersCount;i++) ignoreFolders.add(ignoreFoldersPrefs.getString(Integer.toString(i), ""));
        }
        catch(Exception e){}
        loadSongs();
        loadGenres();
        loadPlaylists();
        try
        {
        	playingQueuePrefs=getApplicationContext().getSharedPreferences("playingqueue", MODE_PRIVATE);
            playingQueueEditor=playingQueuePrefs.edit();
            playingQueue=new ArrayList<Long>();
        	// Saved queues are read by count, so stale higher keys left from a longer queue are
        	// ignored. An empty saved queue falls back to the whole library in title order, under
        	// the songs label.
        	for(int i=0;i<playingQueueCount;i++) playingQueue.add(Long.valueOf(playingQueuePrefs.getLong(Integer.toString(i), -1)));
        	if(playingQueue.size()==0)
        	{
        		playingQueue=new ArrayList<Long>();
        		for(int i=0;i<songs.size();i++) playingQueue.add(Long.valueOf(songs.get(i).getId()));
        		queueName=getString(R.string.songs);
        	}
        	unshuffleQueuePrefs=getApplicationContext().getSharedPreferences("unshufflequeue", MODE_PRIVATE);
            unshuffleQueueEditor=unshuffleQueuePrefs.edit();
            unshuffleQueue=new ArrayList<Long>();
        	for(int i=0;i<unshuffleQueueCount;i++) unshuffleQueue.add(Long.valueOf(unshuffleQueuePrefs.getLong(Integer.toString(i), -1)));
        	if(unshuffleQueue.size()==0)
        	{
        		unshuffleQueue=new ArrayList<Long>();
        		for(int i=0;i<songs.size();i++) unshuffleQueue.add(Long.valueOf(songs.get(i).getId()));
        		queueName=getString(R.string.songs);
        	}
        }
        catch(Exception e){}
        try
        {
            currentUri=Uri.parse("one://one");
        }
        catch(Exception e){}
        try
        {
        	// With no saved song, the first library song becomes current; previousSongId starts at
        	// -2.
        	if(currentSongId<0 && songs!=null&&songs.size()>0) currentSongId=songs.get(0).getId();
            previousSongId=-2;
            // A saved balance outside -100..100 is reset to 0 before the channel volumes are
            // derived with the same rule as setChannelBalance.
            if(channelBalance>100 || channelBalance<-100) channelBalance=0;
        	if(channelBalance>=0)
        	{
        		rightVolume=100;
        		leftVolume=100-channelBalance;
        	}
        	if(channelBalance<=0)
        	{
        		leftVolume=100;
        		rightVolume=channelBalance+100;
        	}
            artOptions=new BitmapFactory.Options();
            artOptions.inSampleSize=2;
            try
            {
            albumArtUri=Uri.parse("content://media/external/audio/albumart");
            }
            catch(Exception e){albumArtUri=null;}
            random=new Random();
        }
        catch(Exception e){}
        try
        {
            // A partial wake lock keeps the CPU running during playback with the screen off; the
            // session id read next is what the three effects attach to.
            mediaPlayer=new MediaPlayer();
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            playerReady=true;
            audioSessionId=mediaPlayer.getAudioSessionId();
        }
        catch(Exception e){mediaPlayer=null;}
        try
        {
        	// Creates the equalizer at the highest priority on the player's session and caches its
        	// preset names, band count, level range and centre frequencies, so the getters need no
        	// effect calls. Saved band levels are read from keys "band0" and up.
        	equalizer=new android.media.audiofx.Equalizer(Integer.MAX_VALUE,audioSessionId);
        	equalizer.setEnabled(eqEnabled);
        	presetCount=equalizer.getNumberOfPresets();
        	presetNames=new String[presetCount];
        	for(short i=0;i<presetCount;i++) presetNames[i]=equalizer.getPresetName(i);
        	bandCount=equalizer.getNumberOfBands();
        	bandLevelRange=equalizer.getBandLevelRange();
        	bandCenterFreqs=new int[bandCount];
        	bandLevels=new short[bandCount];
        	for(short i=0;i<bandCount;i++)
        	{
        		bandCenterFreqs[i]=equalizer.getCenterFreq(i);
        		bandLevels[i]=(short)settingsPrefs.getInt("band"+Integer.toString(i), 0);
        	}
        	// A saved preset within 0..presetCount-1 is applied, and the band levels are read back
        	// from it. Otherwise the saved per-band levels are applied one by one.
        	if(currentPreset>=0 && currentPreset<presetCount) usePreset((short)currentPreset);
            else for(short i=0;i<bandCount;i++) equalizer.setBandLevel(i, bandLevels[i]);
        }
        catch(Exception e)
        {
        	// On failure the equalizer is dropped, bandLevelRange is set to [0, 0] instead of
        	// staying null, and the user is told the equalizer could not load.
        	equalizer=null;
        	bandLevelRange=new short[2];
        	bandLevelRange[0]=0;
        	bandLevelRange[1]=0;
        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.equalizer_library_failed), Toast.LENGTH_SHORT).show();
        }
        try
        {
        	// Bass boost and the virtualizer attach to the same session; a failure leaves that
        	// effect null, which its setters check.
        	bassBoost=new BassBoost(Integer.MAX_VALUE,audioSessionId);
        	bassBoost.setEnabled(bassBoostEnabled);
        	bassBoost.setStrength(bassBoostStrength);
        }
        catch(Exception e)
        {
        	bassBoost=null;
        }
        try
        {
        	virtualizer=new Virtualizer(Integer.MAX_VALUE,audioSessionId);
        	virtualizer.setEnabled(virtualizerEnabled);
        	virtualizer.setStrength(virtualizerStrength);
        }
        catch(Exception e)
        {
        	virtualizer=null;
        }
        try
        {
    	    audioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	    // Focus is requested when the service is created, for the music stream, and again
    	    // each time playback starts, since another app may have taken it for good.
    	    audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        }
        catch(Exception e)
        {
        	audioManager=null;
        }
        try
        {
        	// Media and headset button events are directed to the headsetbuttondetect receiver
        	// component.
        	mediaButtonReceiver=new ComponentName(getPackageName(), headsetbuttondetect.class.getName());
    	    audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        }
        catch(Exception e){}
        try
        {
            // A ringing or answered call pauses playback like a focus loss and sets the same flag;
            // the idle state resumes playback under the same resumeOnAudioFocus rule.
            phoneStateListener=new PhoneStateListener()
            {
               	@Override
    			public void onCallStateChanged(int state, String incomingNumber)
    			{
    			    	if(state==TelephonyManager.CALL_STATE_RINGING)
    			    	{
    			    	    if(isPlaying())
    			    	    {
    			    	    	pausePlayback();
         			            interruptedByFocus=true;
    			    	    }
    			    	}
    			    	if(state==TelephonyManager.CALL_STATE_OFFHOOK)
    			    	{
    			    	    if(isPlaying())
    			    	    {
    			    	    	pausePlayback();
         			            interruptedByFocus=true;
    			    	    }
    			    	}
    			    	if(state==TelephonyManager.CALL_STATE_IDLE)
    			    	{
    			    		if(resumeOnAudioFocus && wasPlayingBeforeInterrupt && interruptedByFocus)
    			    		{
                                resumePlayback();
        		                wasPlayingBeforeInterrupt=false;
        		                interruptedByFocus=false;
    			    		}
    			    	}
    			 	super.onCallStateChanged(state, incomingNumber);
    			}
            };
            telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager!=null)
            {
            	telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        catch(Exception e){}
        try
        {
        	// Headset plug events go to HeadsetReceiver, which onDestroy unregisters.
        	headsetPlugReceiver=new HeadsetReceiver();
            headsetPlugFilter=new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetPlugReceiver,headsetPlugFilter);
        }
        catch(Exception e){}
        try
        {
        	headsetHandler=new Handler();
            // runs once the button presses counted within the delay are known
            headsetButtonRunnable=new Runnable()
            {
                @Override
                public void run() 
                {
                    handleHeadsetButton(headsetButtonPressCount);
                    headsetButtonPressCount=0;
                }
            };
        }
        catch(Exception e){}
        try
        {
            // The notification is posted at once with the current play state, which also puts the
            // service in the foreground.
            updateNotification(isPlaying());
        }
        catch(Exception e){}
	    updateWidget1(isPlaying());
	    updateWidget2(isPlaying());
    }

    /**
     * Cancels the timer, saves all settings, queues and band levels, then gives up focus and the
     * media-button receiver and releases the effects, the player, the call listener and the
     * headset receiver.
     */
    @Override
    public void onDestroy()
    {
        // A pending sleep timer would otherwise pause a destroyed service.
        cancelSleepTimer();
        try
        {
            // A Uri's position is not kept, since the saved song id refers to the library song.
            if(playingFromUri) currentPosition=0;
            settingsEditor.putLong("cursongid", currentSongId);
            settingsEditor.putInt("cursongpos", currentPosition);
            settingsEditor.putInt("repeat", repeatMode);
            settingsEditor.putBoolean("shuffle", shuffle);
            settingsEditor.putBoolean("eqstatus", eqEnabled);
            settingsEditor.putInt("curpreset", currentPreset);
            settingsEditor.putBoolean("bbstatus", bassBoostEnabled);
            settingsEditor.putInt("bblevel", bassBoostStrength);
            settingsEditor.putBoolean("vrstatus", virtualizerEnabled);
            settingsEditor.putInt("vrlevel", virtualizerStrength);
            settingsEditor.putString("sortsongs", sortSongs);
            settingsEditor.putString("sortalbums", sortAlbums);
            settingsEditor.putString("sortalbumtracks", sortAlbumTracks);
            settingsEditor.putString("sortartists", sortArtists);
            settingsEditor.putString("sortfav", sortFav);
            settingsEditor.putString("sortplsongs", sortPlaylistSongs);
            settingsEditor.putString("sortgenre", sortGenre);
            settingsEditor.putString("sortfolder", sortFolder);
            settingsEditor.putString("sortflsong", sortFolderSong);
            settingsEditor.putString("sortartistsong", sortArtistSong);
            settingsEditor.putBoolean("servicerunning", false);
            settingsEditor.putInt("headset1press", headset1Press);
            settingsEditor.putInt("headset2press", headset2Press);
            settingsEditor.putInt("headset3press", headset3Press);
            settingsEditor.putBoolean("headsetcontrols", headsetControls);
            settingsEditor.putInt("eqtouse", eqToUse);
            settingsEditor.putInt("hideclipsshorterthan", hideClipsShorterThan);
            settingsEditor.putBoolean("pauseonheadphones", pauseOnHeadphones);
            settingsEditor.putBoolean("resumeonheadphones", resumeOnHeadphones);
            settingsEditor.putInt("channelbalance", channelBalance);
            settingsEditor.putBoolean("pauseonaudiofocus", pauseOnAudioFocus);
            settingsEditor.putBoolean("resumeonaudiofocus", resumeOnAudioFocus);
            settingsEditor.putString("queuename", queueName);
            // Queue sizes are saved as the counts that onCreate uses to read back exactly that
            // many ids.
            settingsEditor.putInt("playingqueuecount", playingQueue.size());
            settingsEditor.putInt("unshufflequeuecount", unshuffleQueue.size());
            settingsEditor.commit();
            // Band levels and queue entries are written under index keys; keys beyond the new
            // counts stay in the files, but onCreate never reads them.
            for(int i=0;i<bandCount;i++) settingsEditor.putInt("band"+Integer.toString(i), bandLevels[i]);
            settingsEditor.commit();
            for(int i=0;i<playingQueue.size();i++) playingQueueEditor.putLong(Integer.toString(i), playingQueue.get(i));
            playingQueueEditor.commit();
            for(int i=0;i<unshuffleQueue.size();i++) unshuffleQueueEditor.putLong(Integer.toString(i), unshuffleQueue.get(i));
            unshuffleQueueEditor.commit();
        }
        catch(Exception e){}
        try
        {
            if(audioManager!=null)
            {
            	audioManager.abandonAudioFocus(this);
	            try
	            {
	                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
	            }
	            catch(Exception e){}
	            audioManager=null;
            }
            if(virtualizer!=null)
            {
        	    virtualizer.release();
        	    virtualizer=null;
            }
            if(bassBoost!=null)
            {
        	    bassBoost.release();
        	    bassBoost=null;
            }
            if(equalizer!=null)
            {
        	    equalizer.release();
        	    equalizer=null;
            }
            if(mediaPlayer!=null)
            {
                mediaPlayer.release();
                mediaPlayer=null;
            }
            if(telephonyManager!=null)
            {
            	telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
            }
            unregisterReceiver(headsetPlugReceiver);
        }
        catch(Exception e){}
        super.onDestroy();
    }

    /**
     * Handles command Intents from the notification, widgets and headset handling. Only the first
     * true extra in the chain below is acted on, and nothing happens before playerReady.
     * START_NOT_STICKY tells the system not to recreate the service after it is killed unless new
     * commands arrive.
     */
    @Override
    public int onStartCommand(Intent intent,int flags, int startId)
    {
        try
        {
            if(intent.getExtras()!=null)
            {
    		    if(playerReady==true)
    		    {
	                if(intent.getBooleanExtra("headphonespause", false))
	        	    {
	                	if(pauseOnHeadphones && isPlaying()) pausePlayback();
	        	    }
	                else if(intent.getBooleanExtra("headphonesplay", false))
	        	    {
	                	if(resumeOnHeadphones) resumePlayback();
	        	    }
	                else if(intent.getBooleanExtra("headsetbutton", false))
	        	    {
	                	// Each press bumps the count and restarts the 500 ms window, so the
	                	// runnable runs only once 500 ms pass with no press. For example, three
	                	// presses 300 ms apart give a single handleHeadsetButton(3) call.
	                	if(headsetControls)
	                	{
		                	headsetButtonPressCount++;
	                        headsetHandler.removeCallbacks(headsetButtonRunnable);
	                        headsetHandler.postDelayed(headsetButtonRunnable, 500);
	                	}
	        	    }
	                else if(intent.getBooleanExtra("media_play", false))
	                {
	                	if(isPlaying()==false) resumePlayback();
	                }
	                else if(intent.getBooleanExtra("media_pause", false))
	                {
	                	if(isPlaying()) pausePlayback();
	                }
	                else if(intent.getBooleanExtra("media_prev", false)) playPreviousOrRestart();
	                else if(intent.getBooleanExtra("media_next", false)) playNext();
					else if(intent.getBooleanExtra("notpause", false))
					{
						if(isPlaying()) pausePlayback();
						else resumePlayback();
					}
					else if(intent.getBooleanExtra("notprev", false)) playPreviousOrRestart();
					else if(intent.getBooleanExtra("notnext", false))playNext();
					else if(intent.getBooleanExtra("notclose", false))
					{
						// Closing pauses playback, then removes the notification and leaves the
						// foreground state.
						if(isPlaying()) pausePlayback();
						stopForeground(true);
					}
					else if(intent.getBooleanExtra("widpause", false))
	        	    {
	        		    if(isPlaying()) pausePlayback();
	        		    else resumePlayback();
	        	    }
	        	    else if(intent.getBooleanExtra("widprev", false))
	        	    {
	        		    playPreviousOrRestart();
	        	    }
	        	    else if(intent.getBooleanExtra("widnext", false))
	        	    {
	        		    playNext();
	        	    }
	        	    else if(intent.getBooleanExtra("widshuffle", false))
	        	    {
	        		    setShuffle(shuffle==false);
	        	    }
	        	    else if(intent.getBooleanExtra("widrepeat", false))
	        	    {
	          		    // Cycles repeat through 0, 1, 2 and back to 0, matching the three widget
	          		    // icons.
	          		    if(getRepeatMode()==0) setRepeatMode(1);
	        		    else if(getRepeatMode()==1) setRepeatMode(2);
	        		    else if(getRepeatMode()==2) setRepeatMode(0);
	        	    }
	        	    else if(intent.getBooleanExtra("widgetfilldetails", false)) updateWidget1(isPlaying());
	        	    else if(intent.getBooleanExtra("widgetfilldetails2", false)) updateWidget2(isPlaying());
    		    }
            }
        }
		catch(Exception e){}
	    return Service.START_NOT_STICKY;
	}
    
    /**
     * Each of these flag setters commits the value at once, so the choice is kept even if
     * onDestroy never runs.
     */
    public void setPauseOnHeadphones(boolean val)
	{
		try
		{
		this.pauseOnHeadphones=val;
		settingsEditor.putBoolean("pauseonheadphones", pauseOnHeadphones);
		settingsEditor.commit();
		}
		catch(Exception e){}
	}

	public void setResumeOnHeadphones(boolean val)
	{
		try
		{
		this.resumeOnHeadphones=val;
		settingsEditor.putBoolean("resumeonheadphones", resumeOnHeadphones);
		settingsEditor.commit();
		}
		catch(Exception e){}
	}

	public void setPauseOnAudioFocus(boolean val)
	{
		try
		{
		this.pauseOnAudioFocus=val;
		settingsEditor.putBoolean("pauseonaudiofocus", pauseOnAudioFocus);
		settingsEditor.commit();
		}
		catch(Exception e){}
	}

	public void setResumeOnAudioFocus(boolean val)
	{
		try
		{
		this.resumeOnAudioFocus=val;
		settingsEditor.putBoolean("resumeonaudiofocus", resumeOnAudioFocus);
		settingsEditor.commit();
		}
		catch(Exception e){}
	}

	public boolean isPauseOnHeadphones()
	{
		return pauseOnHeadphones;
	}

	public boolean isResumeOnHeadphones()
	{
		return resumeOnHeadphones;
	}

	/**
	 * Stores the player position for resumePlayback and pauses, setting wasPlayingBeforeInterrupt
	 * whenever a player exists. It then shows the paused UI and saves the current song, position,
	 * effects, sort keys and band levels.
	 */
	public void pausePlayback()
	{
		try
		{
    		if(mediaPlayer!=null)
    		{
		        if(mediaPlayer.getCurrentPosition()>=0 && mediaPlayer.getCurrentPosition()<=getDuration()) currentPosition=mediaPlayer.getCurrentPosition();
		        if(mediaPlayer.isPlaying()) mediaPlayer.pause();
                wasPlayingBeforeInterrupt=true;
    		}
		    updateNotification(false);
		    updateWidget1(false);
		    updateWidget2(false);
			settingsEditor.putLong("cursongid", currentSongId);
			settingsEditor.putInt("cursongpos", currentPosition);
			settingsEditor.putInt("repeat", repeatMode);
			settingsEditor.putBoolean("shuffle", shuffle);
			settingsEditor.putBoolean("eqstatus", eqEnabled);
			settingsEditor.putInt("curpreset", currentPreset);
			settingsEditor.putBoolean("bbstatus", bassBoostEnabled);
			settingsEditor.putInt("bblevel", bassBoostStrength);
			settingsEditor.putBoolean("vrstatus", virtualizerEnabled);
			settingsEditor.putInt("vrlevel", virtualizerStrength);
			settingsEditor.putString("sortsongs", sortSongs);
		    settingsEditor.putString("sortalbums", sortAlbums);
		    settingsEditor.putString("sortalbumtracks", sortAlbumTracks);
		    settingsEditor.putString("sortartists", sortArtists);
		    settingsEditor.putString("sortfav", sortFav);
		    settingsEditor.putString("sortplsongs", sortPlaylistSongs);
		    settingsEditor.putString("sortgenre", sortGenre);
		    settingsEditor.putString("sortfolder", sortFolder);
		    settingsEditor.putString("sortflsong", sortFolderSong);
		    settingsEditor.putString("sortartistsong", sortArtistSong);
			for(int i=0;i<bandCount;i++) settingsEditor.putInt("band"+Integer.toString(i), bandLevels[i]);
			settingsEditor.commit();
		}
		catch(Exception e){}
	}

	/**
	 * Restarts the current song or Uri from a fresh prepare instead of resuming the paused player,
	 * seeking to currentPosition when it lies strictly between 0 and the duration. For example, a
	 * pause at 45000 ms of a 200000 ms song resumes at 45000 and clears currentPosition. The
	 * library must hold at least one song for anything to play, even for a Uri.
	 */
	public void resumePlayback()
	{
	    try
	    {
	        if(mediaPlayer!=null && songs!=null && songs.size()>0)
	        {
	        	try
	        	{
	                mediaPlayer.reset();
	                Uri playUri=ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,currentSongId);
	                if(playingFromUri) mediaPlayer.setDataSource(getApplicationContext(), currentUri);
	                else mediaPlayer.setDataSource(getApplicationContext(), playUri);
	                mediaPlayer.prepare();
	                if(currentPosition>0 && currentPosition<getDuration())
	                {
	                    mediaPlayer.seekTo(currentPosition);
	                    currentPosition=0;
	                }
	                mediaPlayer.start();
	                mediaPlayer.setLooping(false);
	                mediaPlayer.setOnCompletionListener(this);
	                mediaPlayer.setOnErrorListener(this);
	                updateNotification(true);
	    		    updateWidget1(true);
	    			updateWidget2(true);
	        	}
	        	catch(Exception e){}
	        }
	    }
	    catch(Exception e){}
	    // As in playSong, the receiver, focus and volume steps run whether or not the restart
	    // worked.
	    try
	    {
	    	audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
	    }
	    catch(Exception e){}
	    try
	    {
	        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
	    }
	    catch(Exception e){}
	    try
	    {
	        audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
	    }
	    catch(Exception e){}
	    try
	    {
	    	mediaPlayer.setVolume((float)leftVolume/100, (float)rightVolume/100);
	    }
	    catch(Exception e){}
	}

	/**
	 * Stores which equalizer the screens use, as a plain code persisted at once; the service
	 * itself does not branch on it.
	 */
	public void setEqToUse(int val)
	{
		try
		{
			eqToUse=val;
            settingsEditor.putInt("eqtouse", eqToUse);
            settingsEditor.commit();
		}
		catch(Exception e){}
	}

	public int getEqToUse()
	{
		return eqToUse;
	}

	public int getHideClipsShorterThan()
	{
		return hideClipsShorterThan;
	}

	/**
	 * The value is in seconds: loadSongs keeps songs at least val*1000 ms long, so 60 drops
	 * anything under one minute. The library is reloaded at once.
	 */
	public void setHideClipsShorterThan(int val)
	{
		try
		{
			this.hideClipsShorterThan=val;
            settingsEditor.putInt("hideclipsshorterthan", hideClipsShorterThan);
            settingsEditor.commit();
            loadSongs();
		}
		catch(Exception e){}
	}

	public int getIgnoreFoldersCount()
	{
		return ignoreFoldersCount;
	}

	public ArrayList<String> getIgnoreFolders()
	{
		return ignoreFolders;
	}

	/**
	 * The song is played by the next playNext call instead of the next queue entry, including a
	 * playNext triggered by a finished track.
	 */
	public void setPendingSong(long songId)
	{
		pendingSongId=songId;
	}

	public boolean isEqEnabled()
	{
        return eqEnabled;
    }

    public boolean isHeadsetControls()
    {
    	return headsetControls;
    }

    public void setHeadsetControls(boolean val)
    {
    	try
    	{
    		headsetControls=val;
    		settingsEditor.putBoolean("headsetcontrols", headsetControls);
    		settingsEditor.commit();
    	}
    	catch(Exception e){}
    }

    /**
     * Returns the cached level, or 0 for a band index outside 0..bandCount-1.
     */
    public short getBandLevel(short bandNumber)
    {
    	short result=0;
    	if(bandNumber>=0 && bandNumber<bandCount) result=bandLevels[bandNumber];
        return result;
    }

    /**
     * Centre frequency as cached from the equalizer, or 0 for an invalid band.
     */
    public int getBandCenterFreq(int bandNumber)
    {
        int result=0;
        if(bandNumber>=0 && bandNumber<bandCount) result=bandCenterFreqs[bandNumber];
        return result;
    }

    public int getPresetCount()
    {
    	return presetCount;
    }

    /**
     * Returns an empty string for an index outside 0..presetCount-1.
     */
    public String getPresetName(int pos)
    {
    	String result="";
    	if(pos>=0 && pos<presetCount) result=presetNames[pos];
    	return result;
    }

    public int getCurrentPreset()
    {
    	return currentPreset;
    }

    public ArrayList<Long> getFavourites()
    {
        return favourites;
    }

    public long getCurrentSongId()
    {
    	return currentSongId;
    }

	/**
	 * Album id of the current library song, or -1 when the library is empty or the song is not in
	 * it; used to build the cover Uri.
	 */
	public long getCurrentAlbumId()
	{
		long albumId=-1;
		if(songs!=null && songs.size()>0)
		{
			for(int i=0;i<songs.size();i++)
			{
				if(currentSongId==songs.get(i).getId())
				{
					albumId=songs.get(i).getAlbumId();
					break;
				}
			}
		}
		return albumId;
	}

    public ArrayList<Playlist> getGenres()
    {
        return genres;
    }

    /**
     * Handed to bound clients by onBind; getService gives them this service instance so they can
     * call it directly.
     */
    public class LocalBinder extends Binder
    {
        MainService getService()
        {
            return MainService.this;
        }
    }

    /**
     * Rebuilds songs from all MediaStore audio rows, keeping only those outside ignored folders
     * and at least hideClipsShorterThan seconds long, then sorts them by title, ignoring case. It
     * also assigns contentResolver, which other methods rely on afterwards.
     */
    public void loadSongs()
    {
        try
        {
        	songs=new ArrayList<Song>();
            String[] projection=new String[] {MediaStore.MediaColumns.TITLE,MediaStore.MediaColumns._ID,MediaStore.Audio.AudioColumns.ARTIST,MediaStore.Audio.AlbumColumns.ALBUM,MediaStore.Audio.AudioColumns.ALBUM_ID,MediaStore.Audio.AudioColumns.DURATION,MediaStore.MediaColumns.DATA,MediaStore.MediaColumns.DATE_ADDED,MediaStore.Audio.Media.TRACK};
            contentResolver=getContentResolver();
            songsUri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor musicCursor=contentResolver.query(songsUri, projection, null, null, null);
            if(musicCursor!=null && musicCursor.moveToFirst())
            {
            	int titleColumn=musicCursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                int idColumn=musicCursor.getColumnIndex(MediaStore.MediaColumns._ID);
                int artistColumn=musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                int albumColumn=musicCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM);
                int albumIdColumn=musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                int durationColumn=musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
                int filePathColumn=musicCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int dateAddedColumn=musicCursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
                int trackColumn=musicCursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
                do
                {
                    long thisId=musicCursor.getLong(idColumn);
                    String thisTitle=musicCursor.getString(titleColumn);
                    String artistName=musicCursor.getString(artistColumn);
                    String albumName=musicCursor.getString(albumColumn);
                    long albumId=musicCursor.getLong(albumIdColumn);
                    long duration=musicCursor.getLong(durationColumn);
                    String filePath=musicCursor.getString(filePathColumn);
                    long dateAdded=musicCursor.getLong(dateAddedColumn);
                    int track=musicCursor.getInt(trackColumn);
                    // For example, with hideClipsShorterThan at 60, a 59000 ms clip fails duration
                    // >= 60000 and is left out.
                    if(isInIgnoredFolder(filePath)==false && duration>=(hideClipsShorterThan*1000)) songs.add(new Song(thisId,thisTitle,artistName,albumName,albumId,duration,filePath,dateAdded,track));
                }
                while (musicCursor.moveToNext());
            }
            if (musicCursor!=null) musicCursor.close();
        }
        catch(Exception e){}
        try
        {
        	Collections.sort(songs,new Comparator<Song>()
        	{
        		@Override
				public int compare(Song a, Song b)
        		{
                    // Upper-casing both titles makes the order ignore case, so "apple" sorts
                    // before "Banana".
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
        	});
        }
        catch(Exception e){}
    }

    /**
     * Rebuilds genres: for each MediaStore genre it queries that genre's members table and
     * collects the member ids into a Playlist with the genre id and name. Genres with no members
     * are kept with an empty list.
     */
    public void loadGenres()
    {
        try
        {
        	genres=new ArrayList<Playlist>();
        	String[] proj=new String[] {MediaStore.Audio.Genres.NAME,MediaStore.Audio.Genres._ID};
            Cursor musicCursor=getContentResolver().query( MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, proj, null, null, null);
        	if(musicCursor!=null && musicCursor.moveToFirst())
            {
        		int nameColumn=musicCursor.getColumnIndex(MediaStore.Audio.Genres.NAME),
                idColumn=musicCursor.getColumnIndex(MediaStore.Audio.Genres._ID);
        		do
                {
                    String genreName=musicCursor.getString(nameColumn);
                    String stringGenreId=musicCursor.getString(idColumn);
                    long genreId=Long.parseLong(stringGenreId);
                    ArrayList<Long> genreSongs=new ArrayList<Long>();
                    Uri genreUri=MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
                    Cursor membersCursor=getContentResolver().query(genreUri, new String[]{MediaStore.Audio.Genres.Members._ID},null, null, null);
                    if(membersCursor!=null && membersCursor.moveToFirst())
                    {
                    	int songIdIndex=membersCursor.getColumnIndex(MediaStore.Audio.Genres.Members._ID);
                        do
                        {
                            genreSongs.add(Long.valueOf(membersCursor.getLong(songIdIndex)));
                        }
                        while (membersCursor.moveToNext());
                    }
                    if(membersCursor!=null) membersCursor.close();
                    genres.add(new Playlist(genreId,genreName,genreSongs));
                }
                while (musicCursor.moveToNext());
            }
            if(musicCursor!=null) musicCursor.close();
        }
        catch(Exception e){}
    }

    /**
     * Rebuilds playlists from MediaStore: for each playlist it reads the member audio ids, play
     * orders and album ids into a SongGroup, then sorts the playlists by title, ignoring case. The
     * album id given to SongGroup is the last member's, or -1 for an empty playlist.
     */
    public void loadPlaylists()
    {
        try
        {
        	playlists=new ArrayList<SongGroup>();
            Uri playlistsUri=MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            Cursor playlistsCursor=contentResolver.query(playlistsUri, new String[] {MediaStore.Audio.Playlists.NAME,MediaStore.Audio.Playlists._ID}, null, null, null);
            if(playlistsCursor!=null && playlistsCursor.moveToFirst())
            {
                int nameColumn=playlistsCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
                int idColumn=playlistsCursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
                do 
                {
                    long thisId=playlistsCursor.getLong(idColumn);
                    String thisName=playlistsCursor.getString(nameColumn);
                    ArrayList<Long> songIds=new ArrayList<Long>();
                    ArrayList<Integer> playOrder=new ArrayList<Integer>();
                    long albumId=-1;
                    Uri membersUri=MediaStore.Audio.Playlists.Members.getContentUri("external", thisId);
                    Cursor membersCursor=contentResolver.query(membersUri, new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID,MediaStore.Audio.Playlists.Members.ALBUM_ID,MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null, null);
                    if(membersCursor!= null && membersCursor.moveToFirst())
                    {
                        int songIdIndex=membersCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID),
                        playOrderIndex=membersCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER),
                        albumIdIndex=membersCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID);
                        // For example, member album ids 5, 0, 7 end with albumId 7, and 5, 7, 0
                        // also end with 7, because the 0 takes the previous member's id.
                        long lastAlbumId=-1;
                        do 
                        {
                            long thisSongId=membersCursor.getLong(songIdIndex);
                            int thisPlayOrder=membersCursor.getInt(playOrderIndex);
                            albumId=membersCursor.getLong(albumIdIndex);
                            songIds.add(Long.valueOf(thisSongId));
                            playOrder.add(Integer.valueOf(thisPlayOrder));
                            // members without an album id keep the previous member's one
                            if(albumId<=0) albumId=lastAlbumId;
                            lastAlbumId=albumId;
                        } 
                        while (membersCursor.moveToNext());
                    }
                    if(membersCursor!=null) membersCursor.close();
                    playlists.add(new SongGroup(thisId,thisName,playOrder,songIds,albumId));
                }
                while (playlistsCursor.moveToNext());
            }
            if (playlistsCursor!=null) playlistsCursor.close();
        }
        catch(Exception e){}
        try
        {
        	Collections.sort(playlists,new Comparator<SongGroup>()
        	{
        		@Override
				public int compare(SongGroup a, SongGroup b)
        		{
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
        	});
        }
        catch(Exception e){}
    }

    /**
     * Any focus loss, whether permanent, transient or duckable, pauses playback when
     * pauseOnAudioFocus is set and marks it as a focus interruption. Regained focus resumes
     * playback only after such an interruption and a pause, and only with resumeOnAudioFocus set.
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        try
        {
            if(focusChange==AudioManager.AUDIOFOCUS_LOSS || focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
            {
        	    if(pauseOnAudioFocus && isPlaying())
        	    {
        	    	pausePlayback();
		            interruptedByFocus=true;
        	    }
            }
            else if(focusChange==AudioManager.AUDIOFOCUS_GAIN)
            {
            	if(resumeOnAudioFocus && wasPlayingBeforeInterrupt && interruptedByFocus)
            	{
                    resumePlayback();
	                wasPlayingBeforeInterrupt=false;
	                interruptedByFocus=false;
            	}
            }
        }
        catch(Exception e){}
    }

    Random random;

    /**
     * Maps a press count to the action chosen for it; counts other than 1 to 3, and action codes
     * other than 1 to 3, do nothing.
     */
    public void handleHeadsetButton(int headsetButtonPressCount)
    {
    	if(headsetButtonPressCount==1)
    	{
    		if(headset1Press==1)
        	{
    			if(isPlaying()) pausePlayback();
        		else resumePlayback();
        	}
    		else if(headset1Press==2) playNext();
    		else if(headset1Press==3) playPrevious();
    	}
    	else if(headsetButtonPressCount==2)
    	{
    		if(headset2Press==1)
        	{
    			if(isPlaying()) pausePlayback();
        		else resumePlayback();
        	}
    		else if(headset2Press==2) playNext();
    		else if(headset2Press==3) playPrevious();
    	}
    	else if(headsetButtonPressCount==3)
    	{
    		if(headset3Press==1)
        	{
    			if(isPlaying()) pausePlayback();
        		else resumePlayback();
        	}
    		else if(headset3Press==2) playNext();
    		else if(headset3Press==3) playPrevious();
    	}
    }
}
