/*
 * Robolectric tests of the folder screens: the Folders list, one folder's songs in FolderSongs,
 * and ignoring folders through IgnoreFolders and ChooseIgnoreFolders. Setup adds a third song to
 * the rock folder before launching, so rock holds 3 songs and jazz 2. That difference lets the
 * song-count sort reorder the folders and lets ignoring a folder change the library size.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import renvania.poweraudio.musicplayer.R;

@RunWith(RobolectricTestRunner.class)
public class FolderTest extends AppRun {

    File music;

    @Before
    public void start() throws Exception {
        music = Music.library();
        // Echo joins album First as track 3 in genre Rock, written after Music.library() has made
        // the rest.
        Music.song(new File(music, "rock/a3.wav"), "Echo", "Ann", "First", 3, "Rock", 65);
        Launcher.start(music);
        service = Launcher.service.get();
    }

    /**
     * Reads the folder name from a row's first text view.
     */
    String folder(ListView list, int row) {
        return ((TextView) Ui.row(list, row).findViewById(R.id.txt1)).getText().toString();
    }

    @Test
    public void foldersListSortAndOpen() {
        Folders folders = Launcher.open(Ui.intent(Folders.class));
        assertEquals("Folders : 2", ((TextView) folders.findViewById(R.id.headertxt)).getText().toString());
        // Before sorting, jazz is at row 0; sorting by song count stores songscount and puts rock,
        // with 3 songs, first.
        assertEquals("jazz", folder(folders.listView, 0));
        folders.findViewById(R.id.dots).performClick();
        Ui.choose(R.id.sortfolders);
        Ui.check(R.id.songscount);
        assertEquals("songscount", service.getSortFolder());
        assertEquals("rock", folder(folders.listView, 0));
        Ui.cancelSleepTimer(folders);
        assertEquals(0, service.getTimerDelay());
        Ui.row(folders.listView, 0).performClick();
        // The folder row hands its full path, not its name, to the next screen.
        assertEquals(new File(music, "rock").getPath(), Ui.started(folders).getStringExtra("folderpath"));
    }

    @Test
    public void aFoldersSongsSortPlayAndSelect() {
        String rock = new File(music, "rock").getPath();
        FolderSongs songs = Launcher.open(Ui.intent(FolderSongs.class).putExtra("folderpath", rock));
        // The header shows only the folder name, while the queue name below uses the full path.
        assertEquals("rock (Folder) : 3 Songs", ((TextView) songs.findViewById(R.id.headertxt)).getText().toString());
        songs.findViewById(R.id.dots).performClick();
        Ui.choose(R.id.sortflsongs);
        Ui.check(R.id.date);
        assertEquals("date", service.getSortFolderSong());
        // Under date sort, Echo, the file written last in setup, is expected at row 0.
        assertEquals(Ui.id("Echo"), songs.listView.getAdapter().getItemId(0));
        Ui.cancelSleepTimer(songs);
        assertEquals(0, service.getTimerDelay());
        // Row 1 under date sort is Bravo, and the long press only opens the menu.
        Ui.longPress(songs, songs.listView, 1);
        assertFalse(service.isPlaying());
        Ui.choose(R.id.addtofav);
        assertTrue(service.isFavourite(Ui.id("Bravo")));
        Ui.row(songs.listView, 2).performClick();
        assertEquals("Alpha", service.getTitleText());
        assertEquals(rock + " (Folder)", service.getQueueName());
        // Multi-select receives folder mode and the same path.
        songs.multiClicked(null);
        Intent multi = Ui.started(songs);
        assertEquals("folder", multi.getStringExtra("intentextra"));
        assertEquals(rock, multi.getStringExtra("folderpath"));
    }

    @Test
    public void ignoredFoldersLeaveTheLibraryUntilRemoved() throws Exception {
        IgnoreFolders ignored = Launcher.open(Ui.intent(IgnoreFolders.class));
        ignored.addClicked(null);
        ChooseIgnoreFolders choose = Launcher.open(Ui.started(ignored));
        // Both folders are offered; choosing row 0 ignores it, dropping the library from 5 songs
        // to 3 and leaving one folder to choose.
        assertEquals(2, choose.listView.getAdapter().getCount());
        Ui.row(choose.listView, 0).performClick();
        assertEquals("Added to ignored folders", ShadowToast.getTextOfLatestToast());
        assertEquals(3, service.getSongs().size());
        assertEquals(1, choose.listView.getAdapter().getCount());
        ignored = Launcher.open(Ui.intent(IgnoreFolders.class));
        assertEquals(1, ignored.listView.getAdapter().getCount());
        // Tapping the ignored folder takes it off the list and brings its 2 songs back.
        Ui.row(ignored.listView, 0).performClick();
        assertEquals(5, service.getSongs().size());
        assertEquals(0, ignored.listView.getAdapter().getCount());
        // Ignoring and restoring a folder must leave no Timer- thread alive once the app is
        // closed.
        assertTrue(quietAfterClosing());
    }
}
