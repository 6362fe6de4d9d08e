/*
 * Robolectric tests of the multi-select screens: MultiSelect in songs, favorites and playlist
 * modes, and MultiSelectAlbumSongs for one album. Each test opens a screen by intent, taps rows to
 * select them and runs an action from the overflow menu. It then checks the service (the queue it
 * plays, favourites, playlists, library size), the files left on disk or the share intent. Tapping
 * a row toggles its checkbox, and the header counts the selection.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import renvania.poweraudio.musicplayer.R;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectTest extends AppRun {

    File music;

    @Before
    public void start() throws Exception {
        music = Music.library();
        Launcher.start(music);
        service = Launcher.service.get();
    }

    /**
     * The mode goes in intentextra; key and value are added only when value is a Long or a String,
     * so a null value, as songs and favorites modes use, adds nothing.
     */
    MultiSelect open(String mode, String key, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiSelect.class).putExtra("intentextra", mode);
        if (value instanceof Long) intent.putExtra(key, (Long) value);
        if (value instanceof String) intent.putExtra(key, (String) value);
        return Launcher.open(intent);
    }

    void menu(Activity screen, int item) {
        screen.findViewById(R.id.dots).performClick();
        Ui.choose(item);
    }

    @Test
    public void rowsAreSelectedOneByOneOrAll() {
        MultiSelect multi = open("songs", null, null);
        assertEquals(4, multi.songList.getAdapter().getCount());
        // Row 2's tap checks its box and makes the count 1.
        android.view.View row = Ui.row(multi.songList, 2);
        row.performClick();
        assertTrue(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        assertEquals("Selected : 1", Ui.text(multi, R.id.headertxt));
        // A long press does not select; it opens the menu, whose Select all then selects all 4
        // rows.
        Ui.longPress(multi, multi.songList, 0);
        assertEquals("Selected : 1", Ui.text(multi, R.id.headertxt));
        Ui.choose(R.id.selectall);
        assertEquals("Selected : 4", Ui.text(multi, R.id.headertxt));
        multi.findViewById(R.id.dots).performClick();
        // With every row selected, the same item reads Deselect all and clears the selection.
        assertEquals("Deselect all", Ui.popup().getMenu().getItem(0).getTitle().toString());
        Ui.choose(R.id.selectall);
        assertEquals("Selected : 0", Ui.text(multi, R.id.headertxt));
    }

    @Test
    public void selectionPlaysSharesAndDeletes() {
        MultiSelect multi = open("songs", null, null);
        // Playing with nothing selected only shows a toast.
        menu(multi, R.id.playselected);
        assertEquals("No song selected", ShadowToast.getTextOfLatestToast());
        // Delta (row 3) is tapped before Bravo (row 1) and plays first, so tap order sets queue
        // order; the queue, named Custom, holds just those 2 and the screen closes.
        Ui.row(multi.songList, 3).performClick();
        Ui.row(multi.songList, 1).performClick();
        menu(multi, R.id.playselected);
        assertEquals("Delta", service.getTitleText());
        assertEquals("Custom", service.getQueueName());
        assertEquals(2, service.getPlayingQueueIds().length);
        assertTrue(multi.isFinishing());
        multi = open("songs", null, null);
        Ui.row(multi.songList, 0).performClick();
        Ui.row(multi.songList, 1).performClick();
        // Two selected rows are shared as one SEND_MULTIPLE with two stream Uris.
        menu(multi, R.id.share);
        Intent send = Ui.started(multi).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        multi = open("songs", null, null);
        Ui.row(multi.songList, 0).performClick();
        // Deleting the selected Alpha removes rock/a1.wav and leaves 3 songs.
        menu(multi, R.id.delete);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, service.getSongs().size());
        assertFalse(new File(music, "rock/a1.wav").exists());
    }

    @Test
    public void selectionGoesToAndFromFavouritesAndPlaylists() {
        MultiSelect multi = open("songs", null, null);
        // Alpha and Charlie become favourites; favorites mode then lists exactly those 2, and
        // removing row 0 unfavourites Alpha.
        Ui.row(multi.songList, 0).performClick();
        Ui.row(multi.songList, 2).performClick();
        menu(multi, R.id.addtofav);
        assertTrue(service.isFavourite(Ui.id("Alpha")) && service.isFavourite(Ui.id("Charlie")));
        multi = open("favorites", null, null);
        assertEquals(2, multi.songList.getAdapter().getCount());
        Ui.row(multi.songList, 0).performClick();
        menu(multi, R.id.removefromfav);
        assertFalse(service.isFavourite(Ui.id("Alpha")));
        multi = open("songs", null, null);
        // Delta and then Bravo go into a new playlist, Mix, whose ids keep tap order.
        Ui.row(multi.songList, 3).performClick();
        Ui.row(multi.songList, 1).performClick();
        menu(multi, R.id.addtoplaylist);
        Ui.choose(R.id.makeplaylist);
        Ui.type("Mix");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        SongGroup mix = service.getPlaylists().get(0);
        assertEquals(Arrays.asList(Ui.id("Delta"), Ui.id("Bravo")), mix.getSongIds());
        // Playlist mode needs the playlistid; removing its first row, Delta, leaves only Bravo.
        multi = open("playlist", "playlistid", mix.getId());
        assertEquals(Ui.id("Delta"), multi.songList.getAdapter().getItemId(0));
        Ui.row(multi.songList, 0).performClick();
        menu(multi, R.id.removefromplaylist);
        assertEquals(Arrays.asList(Ui.id("Bravo")), service.getPlaylists().get(0).getSongIds());
    }

    @Test
    public void albumSongsSelectAndAct() {
        // Album mode takes the albumid of Charlie's album; Charlie leads its list of 2, and row 1,
        // Delta, is selected and favourited.
        MultiSelectAlbumSongs multi = Launcher.open(new Intent(RuntimeEnvironment.getApplication(), MultiSelectAlbumSongs.class)
                .putExtra("intentextra", "album").putExtra("albumid", service.findSong(Ui.id("Charlie")).getAlbumId()));
        ListView list = multi.listView;
        assertEquals(Ui.id("Charlie"), list.getAdapter().getItemId(0));
        assertEquals("2 Songs", ((TextView) multi.findViewById(R.id.tracks_txt)).getText().toString());
        Ui.row(list, 1).performClick();
        assertEquals("Selected : 1", Ui.text(multi, R.id.headertxt));
        menu(multi, R.id.addtofav);
        assertTrue(service.isFavourite(Ui.id("Delta")));
    }
}
