/*
 * Drives the player screen under Robolectric against the four-song temporary library. Each test
 * starts the main screen on it, plays the first row of the first page, which is Alpha, and opens
 * the player through the now-playing bar. The tests then act on the player's views, on dialogs
 * through the Ui helpers and on other screens through Launcher. They read results back both from
 * the views and from the service taken from the launch. Launcher.settle sits between each action
 * and the checks that depend on it.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import renvania.poweraudio.musicplayer.R;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppRun {

    File music;
    MainActivity main;
    PlayerActivity player;

    /** Plays the library's song at the row, then opens the player from the now-playing bar. */
    @Before
    public void openPlayer() throws Exception {
        // Each test gets its own copy of the four-song library. The service is read from the
        // launcher only after the main screen has started.
        music = Music.library();
        main = Launcher.start(music);
        service = Launcher.service.get();
        playRow(0);
    }

    /**
     * Rows follow the first page's order: row 0 is Alpha and row 2 is Charlie, as the tests below
     * check. The player is whatever activity the bottom bar started.
     */
    void playRow(int row) {
        Ui.row((ListView) main.getPageView(0), row).performClick();
        Launcher.settle();
        main.findViewById(R.id.bottom).performClick();
        player = Launcher.open(Ui.started(main));
    }

    String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Compares drawables by the resource they were created from. This tells bundled drawables such
     * as albumart3 apart from an image made from embedded cover art.
     */
    int image(int id) {
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A horizontal fling on the album art, with down and up 100 ms apart at the same height. From
     * 400 to 100 the tests expect the next song, and from 100 to 400 the previous one.
     */
    void swipe(float fromX, float toX) {
        View art = player.findViewById(R.id.albumart);
        long t = SystemClock.uptimeMillis();
        art.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
        Launcher.settle();
    }

    @Test
    public void showsTheSongItsArtAndTimes() {
        assertEquals("Alpha", text(R.id.songname));
        assertEquals("Ann  •  First", text(R.id.artistname));
        // Alpha lasts 90 seconds, shown as 1:30.
        assertEquals("1:30", text(R.id.totaltime));
        // Alpha is the only song with embedded art, so it must not show the bundled albumart3 that
        // art-less Charlie shows below.
        assertNotEquals(R.drawable.albumart3, image(R.id.albumart));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        Launcher.settle();
        // After 45 of Alpha's 90 seconds the clock may read up to two seconds ahead. The seek bar
        // should sit halfway, at 500, within 25.
        assertTrue(text(R.id.elapsedtime).matches("0:4[5-7]"));
        assertEquals(500, ((SeekBar) player.findViewById(R.id.seekbar)).getProgress(), 25);
        player.finish();
        // Finishing the current player first lets playRow open a fresh one for the third row.
        playRow(2);
        assertEquals("Charlie", text(R.id.songname));
        assertEquals(R.drawable.albumart3, image(R.id.albumart));
    }

    @Test
    public void controlsSwipeSeekRepeatAndShuffle() {
        player.findViewById(R.id.next).performClick();
        assertEquals("Bravo", service.getTitleText());
        player.findViewById(R.id.prev).performClick();
        assertEquals("Alpha", service.getTitleText());
        swipe(400, 100);
        assertEquals("Bravo", service.getTitleText());
        swipe(100, 400);
        assertEquals("Alpha", service.getTitleText());
        player.findViewById(R.id.playpause).performClick();
        assertFalse(service.isPlaying());
        player.findViewById(R.id.playpause).performClick();
        assertTrue(service.isPlaying());
        SeekBar seekBar = player.findViewById(R.id.seekbar);
        Launcher.settle();
        // Calls the listener directly with fromUser true, as a drag would. 500 on the bar maps to
        // 45000 ms of Alpha's 90000, checked within half a second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Launcher.settle();
        assertEquals(45000, service.getCurrentPosition(), 500);
        // Each click advances the repeat mode 1, 2, then back to 0, that is mode % 3. The icons
        // array holds the expected image for each step in that order.
        int[] icons = {R.drawable.repeatselector2, R.drawable.repeatselector3, R.drawable.repeatselector};
        for (int mode = 1; mode <= 3; mode++) {
            player.findViewById(R.id.repeat).performClick();
            assertEquals(mode % 3, service.getRepeatMode());
            assertEquals(icons[mode - 1], image(R.id.repeat));
        }
        player.findViewById(R.id.shuffle).performClick();
        assertTrue(service.isShuffle());
        assertEquals(R.drawable.shuffleselector2, image(R.id.shuffle));
        // a swipe on the art before the service connects does nothing
        ActivityController<PlayerActivity> early = Robolectric.buildActivity(PlayerActivity.class).create();
        // Pointing player at an activity that was only created and never bound to the service
        // makes swipe act on that activity. Alpha must still be the song afterwards.
        player = early.get();
        swipe(400, 100);
        early.destroy();
        assertEquals("Alpha", service.getTitleText());
    }

    @Test
    public void favouriteToggleAndAddToPlaylist() {
        // Favouriting is checked in the service by song id. The button's image is fav_selector2
        // while the song is a favourite.
        long alpha = service.getCurrentSongId();
        player.findViewById(R.id.fav_button).performClick();
        assertTrue(service.isFavourite(alpha));
        assertEquals(R.drawable.fav_selector2, image(R.id.fav_button));
        player.findViewById(R.id.fav_button).performClick();
        assertFalse(service.isFavourite(alpha));
        player.findViewById(R.id.add_to_play__button).performClick();
        // Creating a playlist from this menu also puts the current song, Alpha, into it.
        Ui.choose(R.id.makeplaylist);
        Ui.type("Mix");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Mix", service.getPlaylists().get(0).getTitle());
        assertTrue(service.getPlaylists().get(0).getSongIds().contains(alpha));
        player.findViewById(R.id.next).performClick();
        Launcher.settle();
        player.findViewById(R.id.add_to_play__button).performClick();
        // Item 0 is the playlist Mix made above, so adding Bravo after Alpha makes its count 2.
        Ui.choose(0);
        assertEquals(2, service.getPlaylists().get(0).getCount());
    }

    @Test
    public void goesToAlbumArtistFolderAndTheQueue() {
        // screens left open on Bob's album, the Jazz genre and the jazz folder are brought to the front
        Launcher.open(Ui.intent(AlbumSongs.class).putExtra("albumid", service.findSong(Ui.id("Charlie")).getAlbumId()));
        Launcher.open(Ui.intent(Albums.class).putExtra("intentextra", "genre").putExtra("genreid", service.getGenres().get(0).getId()));
        Launcher.open(Ui.intent(FolderSongs.class).putExtra("folderpath", new File(music, "jazz").getPath()));
        // Each go-to call reuses the open screen of its type and shows it for Alpha instead: album
        // First, artist Ann with one album, and folder rock with its two songs.
        player.goToAlbum(null);
        AlbumSongs album = Launcher.bringToFront(Ui.started(player));
        assertEquals("First", Ui.text(album, R.id.this_album_txt));
        player.goToArtist(null);
        Albums artist = Launcher.bringToFront(Ui.started(player));
        assertEquals("Ann : 1 Album", Ui.text(artist, R.id.headertxt));
        player.goToFolder(null);
        FolderSongs folder = Launcher.bringToFront(Ui.started(player));
        assertEquals("rock (Folder) : 2 Songs", Ui.text(folder, R.id.headertxt));
        // The queue holds all four songs in list order, so row 3 is Delta.
        player.findViewById(R.id.playingqueue).performClick();
        PlayingSongs queue = Launcher.open(Ui.started(player));
        ListView list = queue.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        Ui.row(list, 3).performClick();
        assertEquals("Delta", service.getTitleText());
    }

    @Test
    public void overflowSetsTheSleepTimerAndOpensScreens() {
        // 0 is outside the accepted 1 to 600 minutes and only raises a toast. 5 minutes is stored
        // as 5 × 60000 = 300000 ms.
        player.findViewById(R.id.dots).performClick();
        Ui.choose(R.id.sleeptimer);
        Ui.type("0");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter between 1 and 600 minutes", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.dots).performClick();
        Ui.choose(R.id.sleeptimer);
        Ui.type("5");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5 * 60000, service.getTimerDelay());
        Ui.cancelSleepTimer(player);
        assertEquals(0, service.getTimerDelay());
        // screens and items are parallel arrays: the i-th overflow item must start the i-th
        // activity.
        String[] screens = {Equalizer.class.getName(), Settings.class.getName(), About.class.getName()};
        int[] items = {R.id.equalizer, R.id.settings, R.id.about};
        for (int i = 0; i < 3; i++) {
            player.findViewById(R.id.dots).performClick();
            Ui.choose(items[i]);
            assertEquals(screens[i], Ui.started(player).getComponent().getClassName());
        }
        player.searchClicked(null);
        assertEquals(SearchActivity.class.getName(), Ui.started(player).getComponent().getClassName());
    }
}
