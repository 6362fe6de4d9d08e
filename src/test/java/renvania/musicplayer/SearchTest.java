/*
 * Checks the search screen against the four-song library plus Echo, a Jazz song by "Jay - Z" on
 * album Third in jazz/. Queries go in through the search box. Each test then reads the adapters of
 * the four result lists, the pager position and the service.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import renvania.poweraudio.musicplayer.R;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppRun {

    SearchActivity search;

    @Before
    public void openSearch() throws Exception {
        File music = Music.library();
        Music.song(new File(music, "jazz/e.wav"), "Echo", "Jay - Z", "Third", 1, "Jazz", 80);
        MainActivity main = Launcher.start(music);
        service = Launcher.service.get();
        main.searchClicked(null);
        search = Launcher.open(Ui.started(main));
    }

    /**
     * Sets the text without submitting it, so the results come from filtering as text is typed.
     */
    void type(String query) {
        ((SearchView) search.findViewById(R.id.searchbox)).setQuery(query, false);
        Launcher.settle();
    }

    /** The result counts of the four tabs: songs, albums, artists, genres. */
    String counts() {
        return search.songList.getAdapter().getCount() + " " + search.albumGrid.getAdapter().getCount() + " "
                + search.artistList.getAdapter().getCount() + " " + search.genreList.getAdapter().getCount();
    }

    @Test
    public void filtersTheFourTabsAsTheTextIsTyped() {
        // "an" matches Ann's two songs, album First and artist Ann through the artist name. A
        // single letter gives no results at all. "jay z" still finds "Jay - Z" despite the dash.
        // "jaz" finds only the Jazz genre, not the songs in it.
        type("an");
        assertEquals("2 1 1 0", counts());
        type("a");
        assertEquals("0 0 0 0", counts());
        type("jay z");
        assertEquals("1 1 1 0", counts());
        type("jaz");
        assertEquals("0 0 0 1", counts());
        // With only the genre tab holding results, the pager is on that tab. Back first returns to
        // tab 0, and a second back closes the screen.
        assertEquals(3, search.pager.getCurrentItem());
        search.onBackPressed();
        assertEquals(0, search.pager.getCurrentItem());
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }

    @Test
    public void resultsPlayAndOpenTheirScreens() {
        // "bob" lists Charlie and Delta. After Delta plays, next gives Echo, so the queue named
        // Songs runs past the search results.
        type("bob");
        Ui.row(search.songList, 1).performClick();
        Launcher.settle();
        assertEquals("Delta", service.getTitleText());
        assertEquals("Songs", service.getQueueName());
        assertEquals("Delta", ((TextView) search.findViewById(R.id.songname)).getText().toString());
        search.findViewById(R.id.next).performClick();
        assertEquals("Echo", service.getTitleText());
        Ui.row(search.albumGrid, 0).performClick();
        assertEquals(AlbumSongs.class.getName(), Ui.started(search).getComponent().getClassName());
        Ui.row(search.artistList, 0).performClick();
        assertEquals("Bob", Ui.started(search).getStringExtra("artist"));
        type("jaz");
        Ui.row(search.genreList, 0).performClick();
        assertEquals(service.getGenres().get(0).getId(), Ui.started(search).getLongExtra("genreid", -1));
    }

    @Test
    public void songMenuFromLongPressAndTheRowButton() {
        // "ann" gives Alpha then Bravo. The long press only opens a menu. Row 1's play-next item
        // then lines up Bravo for playNext.
        type("ann");
        Ui.longPress(search, search.songList, 0);
        assertFalse(service.isPlaying());
        Ui.choose(R.id.addtofav);
        assertTrue(service.isFavourite(search.songList.getAdapter().getItemId(0)));
        Ui.menuButton(Ui.row(search.songList, 1)).performClick();
        Ui.choose(R.id.playnext);
        assertEquals("Will be played next", ShadowToast.getTextOfLatestToast());
        service.playNext();
        assertEquals("Bravo", service.getTitleText());
    }
}
