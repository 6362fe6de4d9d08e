/*
 * Exercises the playlist and favourite screens on the four-song library. The service from the
 * launch sets up data directly through createPlaylistWithSongs and addFavouriteSongs, and it is
 * also where the tests check what each list action changed. Screens are opened with Launcher and
 * driven through their rows, row menu buttons, long presses and dialogs via Ui.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import renvania.poweraudio.musicplayer.R;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends AppRun {


    @Before
    public void start() throws Exception {
        Launcher.start(Music.library());
        service = Launcher.service.get();
    }

    /**
     * Looks up song ids by title and keeps the order given, so the result can be compared with
     * getSongIds as an ordered list.
     */
    ArrayList<Long> ids(String... titles) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (String title : titles) ids.add(Ui.id(title));
        return ids;
    }

    @Test
    public void playlistsAreListedOpenedCreatedRenamedAndDeleted() {
        Playlists playlists = Launcher.open(Ui.intent(Playlists.class));
        playlists.findViewById(R.id.dots).performClick();
        Ui.choose(R.id.makeplaylist);
        Ui.type("Road");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        // The header counts playlists and is updated while the screen stays open.
        assertEquals("Playlists : 1", Ui.text(playlists, R.id.headertxt));
        Ui.cancelSleepTimer(playlists);
        assertEquals(0, service.getTimerDelay());
        Ui.row(playlists.listView, 0).performClick();
        assertEquals(service.getPlaylists().get(0).getId(), Ui.started(playlists).getLongExtra("playlistid", -1));
        // A long press opens the row menu rather than the playlist, so no activity is started.
        Ui.longPress(playlists, playlists.listView, 0);
        assertEquals(null, Ui.started(playlists));
        Ui.choose(R.id.rename);
        Ui.type("Trip");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Trip", service.getPlaylists().get(0).getTitle());
        Ui.menuButton(Ui.row(playlists.listView, 0)).performClick();
        Ui.choose(R.id.delete);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Playlists : 0", Ui.text(playlists, R.id.headertxt));
    }

    @Test
    public void aPlaylistsSongsInTheirOrderPlayAsItsQueue() {
        // The playlist keeps the order given: Delta, Alpha, Charlie. This is neither title nor
        // track order, as rows 0 and 2 show.
        service.createPlaylistWithSongs(ids("Delta", "Alpha", "Charlie"), "Mix");
        long mix = service.getPlaylists().get(0).getId();
        Playlists2 songs = Launcher.open(Ui.intent(Playlists2.class).putExtra("playlistid", mix));
        assertEquals("Mix : 3 Songs", Ui.text(songs, R.id.headertxt));
        assertEquals(Ui.id("Delta"), songs.listView.getAdapter().getItemId(0));
        assertEquals(Ui.id("Charlie"), songs.listView.getAdapter().getItemId(2));
        Ui.cancelSleepTimer(songs);
        assertEquals(0, service.getTimerDelay());
        // Row 1 is Alpha. Long-pressing it must not start playback, and removing it leaves Delta
        // then Charlie.
        Ui.longPress(songs, songs.listView, 1);
        assertFalse(service.isPlaying());
        Ui.choose(R.id.remfromplaylist);
        assertEquals(ids("Delta", "Charlie"), service.getPlaylists().get(0).getSongIds());
        // After the removal row 1 is Charlie. Playing from this screen makes the two-song playlist
        // the queue, named after the playlist.
        Ui.row(songs.listView, 1).performClick();
        assertEquals("Charlie", service.getTitleText());
        assertEquals("Mix ( playlist )", service.getQueueName());
        assertEquals(2, service.getPlayingQueueIds().length);
        songs.multiClicked(null);
        Intent multi = Ui.started(songs);
        assertEquals("playlist", multi.getStringExtra("intentextra"));
        assertEquals(mix, multi.getLongExtra("playlistid", -1));
    }

    @Test
    public void favouritesSortPlayAndLeave() {
        // Charlie is added before Alpha. The default order keeps that, so Charlie is row 0 until
        // the list is sorted by name.
        service.addFavouriteSongs(ids("Charlie", "Alpha"));
        Favorites favourites = Launcher.open(Ui.intent(Favorites.class));
        assertEquals("Favourites : 2 Songs", Ui.text(favourites, R.id.headertxt));
        assertEquals(Ui.id("Charlie"), favourites.listView.getAdapter().getItemId(0));
        Ui.cancelSleepTimer(favourites);
        assertEquals(0, service.getTimerDelay());
        favourites.findViewById(R.id.dots).performClick();
        Ui.choose(R.id.sortfav);
        assertTrue(((RadioButton) Ui.dialog().findViewById(R.id.defaultorder)).isChecked());
        Ui.check(R.id.name);
        assertEquals(Ui.id("Alpha"), favourites.listView.getAdapter().getItemId(0));
        // After the name sort row 0 is Alpha and row 1 is Charlie. The row menu then removes
        // Alpha, and the header turns singular at one song.
        Ui.row(favourites.listView, 1).performClick();
        assertEquals("Charlie", service.getTitleText());
        assertEquals("Favourites", service.getQueueName());
        Ui.menuButton(Ui.row(favourites.listView, 0)).performClick();
        Ui.choose(R.id.removefav);
        assertEquals(Arrays.asList(Ui.id("Charlie")), service.getFavourites());
        assertEquals("Favourites : 1 Song", Ui.text(favourites, R.id.headertxt));
    }
}
