/*
 * Starts the app on a test music library and checks the main screen's pager: six pages, the song
 * count on the first and how pages 1 to 5 group the four songs. A tap on a song row is expected to
 * start playback in MainService and show the title on the main screen.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renvania.poweraudio.musicplayer.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {
    @Test
    public void libraryOpensOnSixPagesOfTheFolder() throws Exception {
        MainActivity activity = Launcher.start(Music.library());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(6, pager.getAdapter().getCount());
        String screen = Launcher.screenText(activity);
        // The message argument prints the whole screen text when the header does not match.
        assertTrue(screen, screen.startsWith("Songs : 4"));
    }

    @Test
    public void pagesGroupTheSongsAndATapPlaysOne() throws Exception {
        File music = Music.library();
        MainActivity activity = Launcher.start(music);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        StringBuilder pages = new StringBuilder();
        // Each page is brought on show before reading, since screenText reads only the child laid
        // out at the current item.
        for (int page = 1; page < 6; page++) {
            pager.setCurrentItem(page);
            pages.append(Launcher.screenText(activity));
        }
        // Folder rows show the absolute path, so the expected text is built from this run's
        // library folder.
        assertEquals("Albums : 2\nFirst\nSecond\n"
                + "Artists : 2\nAnn | 1 Album | 2 Songs\nBob | 1 Album | 2 Songs\n"
                + "Genres : 2\nJazz | 2 Songs\nRock | 2 Songs\n"
                + "Playlists : 0\n"
                + "Folders : 2\njazz | " + music + "/jazz | 2 Songs\nrock | " + music + "/rock | 2 Songs\n", pages.toString());
        ListView songs = (ListView) activity.getPageView(0);
        // The row is built by the adapter with its click wiring, so its click acts without the
        // list being laid out.
        songs.getAdapter().getView(2, null, songs).performClick();
        // Playback starts through posted work, so the main looper must run before the service is
        // asked.
        Launcher.settle();
        MainService service = Launcher.service.get();
        assertTrue(service.isPlaying());
        assertEquals("Charlie", service.getTitleText());
        assertEquals("Charlie", ((TextView) activity.findViewById(R.id.songname)).getText().toString());
    }
}
