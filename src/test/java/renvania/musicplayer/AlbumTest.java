/*
 * Robolectric tests of the album screens: Albums filtered by an artist or a genre, AlbumSongs and
 * ArtistSongs. Each test starts the app on Music.library() and keeps the bound MainService. It
 * drives views by tap, long press and menu, then checks the service's queue, favourites and sort
 * settings and the intents the screen starts. Per the assertions, Ann has one album, First,
 * holding Alpha and Bravo, and the genre Jazz has one album, Second.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import renvania.poweraudio.musicplayer.R;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest extends AppRun {


    @Before
    public void start() throws Exception {
        Launcher.start(Music.library());
        service = Launcher.service.get();
    }

    @Test
    public void albumsOfAnArtistOrAGenre() {
        // The intentextra value picks the filter; in artist mode the artist extra names whose
        // albums are listed.
        Albums artist = Launcher.open(Ui.intent(Albums.class).putExtra("intentextra", "artist").putExtra("artist", "Ann"));
        assertEquals("Ann : 1 Album", Ui.text(artist, R.id.headertxt));
        Ui.cancelSleepTimer(artist);
        assertEquals(0, service.getTimerDelay());
        // The all-songs button shows only in artist mode; the genre screen below expects it gone.
        assertEquals(View.VISIBLE, artist.findViewById(R.id.all_songs).getVisibility());
        Ui.row(artist.grid, 0).performClick();
        // Tapping the album row starts a screen whose albumid extra is Alpha's album; -1 would
        // mean the extra was missing.
        assertEquals(service.findSong(Ui.id("Alpha")).getAlbumId(), Ui.started(artist).getLongExtra("albumid", -1));
        artist.allSongsClicked(null);
        assertEquals(ArtistSongs.class.getName(), Ui.started(artist).getComponent().getClassName());
        long jazz = service.getGenres().get(0).getId();
        Albums genre = Launcher.open(Ui.intent(Albums.class).putExtra("intentextra", "genre").putExtra("genreid", jazz));
        assertEquals("Jazz : 1 Album", Ui.text(genre, R.id.headertxt));
        assertEquals(View.GONE, genre.findViewById(R.id.all_songs).getVisibility());
        assertEquals("Second", ((TextView) Ui.row(genre.grid, 0).findViewById(R.id.txt1)).getText().toString());
    }

    @Test
    public void anAlbumsSongsInTrackOrderPlayAsItsQueue() throws Exception {
        AlbumSongs album = Launcher.open(Ui.intent(AlbumSongs.class).putExtra("albumid", service.findSong(Ui.id("Alpha")).getAlbumId()));
        assertEquals("First", Ui.text(album, R.id.this_album_txt));
        assertEquals("Ann", Ui.text(album, R.id.this_artist_txt));
        // Bravo ahead of Alpha shows the list is in track order, not by title.
        assertEquals("2 Songs", Ui.text(album, R.id.tracks_txt));
        Ui.cancelSleepTimer(album);
        assertEquals(0, service.getTimerDelay());
        assertNotEquals(R.drawable.albumart1, shadowOf(((ImageView) album.findViewById(R.id.img1)).getDrawable()).getCreatedFromResId());
        assertEquals(Ui.id("Bravo"), album.songList.getAdapter().getItemId(0));
        // A long press on row 1 (Alpha) opens the song menu without playing, and the menu's
        // add-to-favourites then acts on Alpha.
        Ui.longPress(album, album.songList, 1);
        assertFalse(service.isPlaying());
        Ui.choose(R.id.addtofav);
        assertTrue(service.isFavourite(Ui.id("Alpha")));
        Ui.row(album.songList, 0).performClick();
        assertEquals("Bravo", service.getTitleText());
        // Playing from the album names the queue after the album with an (Album) suffix, and next
        // follows track order to Alpha.
        assertEquals("First (Album)", service.getQueueName());
        album.findViewById(R.id.next).performClick();
        assertEquals("Alpha", service.getTitleText());
        album.multiClicked(null);
        Intent multi = Ui.started(album);
        assertEquals(MultiSelectAlbumSongs.class.getName(), multi.getComponent().getClassName());
        album.findViewById(R.id.dots).performClick();
        Ui.choose(R.id.equalizer);
        assertEquals(Equalizer.class.getName(), Ui.started(album).getComponent().getClassName());
        // a new song of the album, once listed, joins the album's queue
        File more = Files.createTempDirectory("more").toFile();
        Music.song(new File(more, "a3.wav"), "Echo", "Ann", "First", 3, "Rock", 80);
        Launcher.store.index(more);
        // refreshClicked rebuilds the queue from the re-indexed library, taking it from 2 ids to
        // 3.
        album.refreshClicked(null);
        assertEquals(3, service.getPlayingQueueIds().length);
    }

    @Test
    public void anArtistsSongsSortAndPlay() {
        ArtistSongs artist = Launcher.open(Ui.intent(ArtistSongs.class).putExtra("artist", "Bob"));
        assertEquals("Bob : 2 Songs", Ui.text(artist, R.id.headertxt));
        Ui.cancelSleepTimer(artist);
        assertEquals(0, service.getTimerDelay());
        // Charlie heads Bob's list before sorting; choosing date sort stores "date" and moves
        // Delta to row 0, so row 1 becomes Charlie.
        assertEquals(Ui.id("Charlie"), artist.listView.getAdapter().getItemId(0));
        artist.findViewById(R.id.dots).performClick();
        Ui.choose(R.id.sortflsongs);
        Ui.check(R.id.date);
        assertEquals("date", service.getSortArtistSong());
        assertEquals(Ui.id("Delta"), artist.listView.getAdapter().getItemId(0));
        Ui.row(artist.listView, 1).performClick();
        assertEquals("Charlie", service.getTitleText());
        // Queues played from an artist carry the (Artist) suffix.
        assertEquals("Bob (Artist)", service.getQueueName());
        Ui.menuButton(Ui.row(artist.listView, 0)).performClick();
        Ui.choose(R.id.addtofav);
        assertTrue(service.isFavourite(Ui.id("Delta")));
        // The multi-select screen receives artist as its mode.
        artist.multiClicked(null);
        assertEquals("artist", Ui.started(artist).getStringExtra("intentextra"));
    }
}
