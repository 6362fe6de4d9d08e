/*
 * Robolectric tests of MainActivity, the library screen. They cover its pager pages, the playback
 * bar, the song and playlist menus, the sort and sleep-timer dialogs, the other screens reached
 * from the overflow and drawer, quitting, the rating prompt and the update offer. Setup only
 * writes the song files and each test calls start itself, so preferences or extra files can be set
 * before launch. As the tests use them, pages are 0 songs, 1 albums, 2 artists, 3 genres, 4
 * playlists and 5 folders, and the songs page lists Alpha, Bravo, Charlie and Delta.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import renvania.poweraudio.musicplayer.R;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppRun {

    File music;
    MainActivity activity;
    ViewPager pager;

    @Before
    public void makeSongs() throws Exception {
        music = Music.library();
    }

    /**
     * Launches the activity on the library and reads the service and pager; calling it again
     * relaunches and replaces all three fields.
     */
    void start() {
        activity = Launcher.start(music);
        service = Launcher.service.get();
        pager = activity.findViewById(R.id.viewpager);
    }

    /**
     * The page view is cast so its rows and adapter can be read.
     */
    AbsListView page(int index) {
        return (AbsListView) activity.getPageView(index);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the song menu from the row's button and chooses the item. */
    void songMenu(int row, int item) {
        Ui.menuButton(Ui.row(page(0), row)).performClick();
        Ui.choose(item);
    }

    void overflow(int item) {
        activity.findViewById(R.id.dots).performClick();
        Ui.choose(item);
    }

    @Test
    public void opensOnTheChosenPageAndMovesByDrawerAndSwipe() {
        // The startup-screen preference is written before start, so the pager opens on page 3 with
        // the genres header.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0).edit().putString("startupscreen", "genres").commit();
        start();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Genres : 2", text(R.id.headertxt));
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Choosing Folders in the drawer moves the pager to page 5; going to page 1 switches the
        // header to albums.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_folders));
        assertEquals(5, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals("Albums : 2", text(R.id.headertxt));
    }

    /**
     * The artist line's height check below needs real text measurement, which native graphics mode
     * supplies.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void barPlaysNextPreviousAndPauses() {
        start();
        Ui.row(page(0), 0).performClick();
        activity.findViewById(R.id.next).performClick();
        // Playing Alpha and pressing next must show Bravo in both the service and the bar.
        Launcher.settle();
        assertEquals("Bravo", service.getTitleText());
        assertEquals("Bravo", text(R.id.songname));
        TextView artist = activity.findViewById(R.id.artistname);
        Launcher.layOut(activity);
        // the bar has room for the artist's line under the title
        assertEquals("Ann", artist.getText().toString());
        assertTrue(artist.getHeight() >= artist.getLineHeight() + artist.getTotalPaddingTop() + artist.getTotalPaddingBottom());
        activity.findViewById(R.id.prev).performClick();
        assertEquals("Alpha", service.getTitleText());
        // Each playpause tap toggles: the first pauses and the second resumes.
        activity.findViewById(R.id.playpause).performClick();
        assertFalse(service.isPlaying());
        activity.findViewById(R.id.playpause).performClick();
        assertTrue(service.isPlaying());
    }

    @Test
    public void viewIntentPlaysTheFile() {
        // jazz/b1.wav is Charlie; a file Uri in a VIEW intent plays it as a Uri source.
        File file = new File(music, "jazz/b1.wav");
        activity = Launcher.start(music, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        service = Launcher.service.get();
        assertTrue(service.isPlayingFromUri());
        assertTrue(service.isPlaying());
        assertEquals("Charlie", service.getTitleText());
        // A second launch with Delta's media-store content Uri plays that library song and fills
        // the bar with its title and artist.
        Uri delta = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Ui.id("Delta"));
        activity = Launcher.start(music, new Intent(Intent.ACTION_VIEW, delta));
        assertTrue(Launcher.service.get().isPlaying());
        assertEquals("Delta", text(R.id.songname));
        assertEquals("Bob", text(R.id.artistname));
    }

    @Test
    public void longPressOpensTheSongMenuAndPlaysNothing() {
        start();
        // Row 1 is Bravo; the long press shows a popup and leaves playback stopped until Play is
        // chosen.
        Ui.longPress(activity, page(0), 1);
        assertNotNull(Ui.popup());
        assertFalse(service.isPlaying());
        Ui.choose(R.id.play);
        assertEquals("Bravo", service.getTitleText());
    }

    @Test
    public void songMenuPlaysNextAndAddsToFavouritesAndPlaylists() {
        start();
        Ui.row(page(0), 0).performClick();
        // With Alpha playing, play-next on row 3 (Delta) puts Delta ahead of Bravo.
        songMenu(3, R.id.playnext);
        activity.findViewById(R.id.next).performClick();
        assertEquals("Delta", service.getTitleText());
        songMenu(1, R.id.addtofav);
        assertTrue(service.isFavourite(Ui.id("Bravo")));
        // Charlie goes into a new playlist, Mix, made from the dialog; Alpha then goes into the
        // existing Mix, so it ends with 2 songs.
        songMenu(2, R.id.addtoplaylist);
        Ui.choose(R.id.makeplaylist);
        Ui.type("Mix");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        songMenu(0, R.id.addtoplaylist);
        Ui.choose(0);
        SongGroup mix = service.getPlaylists().get(0);
        assertEquals("Mix", mix.getTitle());
        assertEquals(2, mix.getCount());
        assertTrue(mix.getSongIds().contains(Ui.id("Charlie")) && mix.getSongIds().contains(Ui.id("Alpha")));
    }

    @Test
    public void songMenuSetsRingtoneSharesAndShowsDetails() throws Exception {
        // Two MP3s by Cy are added before launch and sort after the four library songs, with Echo
        // at row 4 and Foxtrot at row 5.
        Music.mp3(new File(music, "mp3/e.mp3"), "Echo", "Cy", 3, 70);
        Music.mp3(new File(music, "mp3/f.mp3"), "Foxtrot", "Cy", 1, 70);
        start();
        Uri bravo = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Ui.id("Bravo"));
        songMenu(1, R.id.setring);
        // Set as ringtone stores Bravo's media-store Uri as the default ringtone.
        assertEquals(bravo, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        songMenu(1, R.id.share);
        // Share starts a chooser whose wrapped intent is a SEND with Bravo's Uri as its stream.
        Intent chooser = Ui.started(activity);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(bravo, send.getParcelableExtra(Intent.EXTRA_STREAM));
        songMenu(1, R.id.details);
        assertTrue(Ui.dialog().isShowing());
        assertEquals("Bravo", ((TextView) Ui.dialog().findViewById(R.id.name)).getText().toString());
        // The details dialog reads the file: Bravo lasts 2:00, is sampled at 1000 Hz and is named
        // a2.wav.
        assertEquals("2:00", ((TextView) Ui.dialog().findViewById(R.id.dur)).getText().toString());
        assertEquals("1000 Hz", ((TextView) Ui.dialog().findViewById(R.id.samplerate)).getText().toString());
        assertEquals("a2.wav", ((TextView) Ui.dialog().findViewById(R.id.file)).getText().toString());
        // an MP3's channel mode gives its channels: mono 1, joint stereo 2
        songMenu(4, R.id.details);
        assertEquals("1", ((TextView) Ui.dialog().findViewById(R.id.chnls)).getText().toString());
        songMenu(5, R.id.details);
        assertEquals("2", ((TextView) Ui.dialog().findViewById(R.id.chnls)).getText().toString());
    }

    @Test
    public void songMenuDeletesAfterConfirmation() {
        start();
        songMenu(2, R.id.delete);
        // Cancelling keeps all 4 songs; confirming deletes row 2's file, jazz/b1.wav, and drops
        // both the header and the page to 3.
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, service.getSongs().size());
        songMenu(2, R.id.delete);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Songs : 3", text(R.id.headertxt));
        assertFalse(new File(music, "jazz/b1.wav").exists());
        assertEquals(3, page(0).getAdapter().getCount());
    }

    @Test
    public void groupRowsOpenTheirScreens() {
        start();
        // A playlist made directly in the service shows up only after refreshLibrary reloads the
        // pages.
        service.createPlaylistWithSongs(new java.util.ArrayList<Long>(java.util.Arrays.asList(Ui.id("Alpha"))), "Mix");
        activity.refreshLibrary();
        // Albums row 1 is Charlie's album, which opens in AlbumSongs by albumid.
        Ui.row(page(1), 1).performClick();
        Intent album = Ui.started(activity);
        assertEquals(AlbumSongs.class.getName(), album.getComponent().getClassName());
        assertEquals(service.findSong(Ui.id("Charlie")).getAlbumId(), album.getLongExtra("albumid", -1));
        Ui.row(page(2), 0).performClick();
        Intent artist = Ui.started(activity);
        // Artist and genre rows start the same kind of screen with different intentextra modes and
        // extra keys.
        assertEquals("artist", artist.getStringExtra("intentextra"));
        assertEquals("Ann", artist.getStringExtra("artist"));
        Ui.row(page(3), 0).performClick();
        Intent genre = Ui.started(activity);
        assertEquals("genre", genre.getStringExtra("intentextra"));
        assertEquals(service.getGenres().get(0).getId(), genre.getLongExtra("genreid", -1));
        // Folders row 1 is rock, and playlists row 0 passes the new playlist's id.
        Ui.row(page(5), 1).performClick();
        assertEquals(new File(music, "rock").getPath(), Ui.started(activity).getStringExtra("folderpath"));
        Ui.row(page(4), 0).performClick();
        assertEquals(service.getPlaylists().get(0).getId(), Ui.started(activity).getLongExtra("playlistid", -1));
    }

    @Test
    public void playlistsAreCreatedRenamedAndDeleted() {
        start();
        pager.setCurrentItem(4);
        // On the playlists page the overflow offers making a playlist, and the header counts it.
        overflow(R.id.makeplaylist);
        Ui.type("Road");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Playlists : 1", text(R.id.headertxt));
        // A long press on a playlist offers Rename, and its row button offers Delete, which needs
        // confirming.
        Ui.longPress(activity, page(4), 0);
        Ui.choose(R.id.rename);
        Ui.type("Trip");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Trip", service.getPlaylists().get(0).getTitle());
        Ui.menuButton(Ui.row(page(4), 0)).performClick();
        Ui.choose(R.id.delete);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, service.getPlaylists().size());
        assertEquals("Playlists : 0", text(R.id.headertxt));
    }

    @Test
    public void sortDialogsResortThePages() {
        start();
        // The sort dialog acts on the current page: date on songs puts Delta first, and name on
        // artists stores the artists sort.
        overflow(R.id.sort);
        Ui.check(R.id.date);
        assertEquals("date", service.getSortSongs());
        assertEquals("Delta", service.findSong(page(0).getAdapter().getItemId(0)).getTitle());
        pager.setCurrentItem(2);
        overflow(R.id.sort);
        Ui.check(R.id.name);
        assertEquals("name", service.getSortArtists());
    }

    @Test
    public void sleepTimerIsSetReportedAndPausesWhenItFires() throws Exception {
        start();
        overflow(R.id.sleeptimer);
        // 700 minutes is outside 1 to 600, so it is refused and no timer runs; 30 minutes gives a
        // delay of 30 × 60000 = 1,800,000 ms.
        Ui.type("700");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter between 1 and 600 minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.getTimerDelay());
        overflow(R.id.sleeptimer);
        Ui.type("30");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(30 * 60000, service.getTimerDelay());
        assertEquals("Music will stop after 30 minutes", ShadowToast.getTextOfLatestToast());
        overflow(R.id.sleeptimer);
        assertEquals("Timer already set", Ui.title());
        // yes cancels the running timer; the prompt for a new one may be dismissed
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, service.getTimerDelay());
        Ui.row(page(0), 0).performClick();
        // With Alpha playing, a timer started directly with 50 must fire within the 300 ms wait,
        // pause playback and reset the delay to 0.
        service.startSleepTimer(50);
        Thread.sleep(300);
        Launcher.settle();
        assertFalse(service.isPlaying());
        assertEquals(0, service.getTimerDelay());
    }

    @Test
    public void overflowAndButtonsOpenTheOtherScreens() {
        start();
        overflow(R.id.equalizer);
        assertEquals(Equalizer.class.getName(), Ui.started(activity).getComponent().getClassName());
        // After setEqToUse(2), the equalizer item shows a toast instead of starting the Equalizer
        // screen.
        service.setEqToUse(2);
        overflow(R.id.equalizer);
        assertEquals("System equalizer not found", ShadowToast.getTextOfLatestToast());
        overflow(R.id.settings);
        assertEquals(Settings.class.getName(), Ui.started(activity).getComponent().getClassName());
        overflow(R.id.about);
        assertEquals(About.class.getName(), Ui.started(activity).getComponent().getClassName());
        activity.searchClicked(null);
        assertEquals(SearchActivity.class.getName(), Ui.started(activity).getComponent().getClassName());
        // Multi-select from the songs page passes songs mode.
        activity.findViewById(R.id.multi_select).performClick();
        Intent multi = Ui.started(activity);
        assertEquals(MultiSelect.class.getName(), multi.getComponent().getClassName());
        assertEquals("songs", multi.getStringExtra("intentextra"));
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_favorites));
        assertEquals(Favorites.class.getName(), Ui.started(activity).getComponent().getClassName());
    }

    @Test
    public void quitStopsTheServiceAndBackTwiceLeaves() {
        start();
        // The first back press only warns and the second finishes.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // After a fresh start with Alpha playing, Quit stops playback, stops MainService and
        // finishes the activity.
        start();
        Ui.row(page(0), 0).performClick();
        Launcher.settle();
        overflow(R.id.quit);
        assertFalse(service.isPlaying());
        assertEquals(MainService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingPromptComesOnItsLaunchCount() {
        // With getprocount stored as 39, back shows the Feedback prompt; accepting opens the store
        // page and stores rateapp as true.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0).edit().putInt("getprocount", 39).commit();
        start();
        activity.onBackPressed();
        assertEquals("Feedback", Ui.title());
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=renvania.poweraudio.musicplayer", Ui.started(activity).getDataString());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0).getBoolean("rateapp", false));
    }

    @Test
    public void updateIsOfferedWhenTheStoreListsAnotherVersion() {
        // When the store lists 1.0, no dialog shows. Listing 2.0 with notes makes the next launch
        // offer an update whose message holds the version and each note on its own line.
        StorePageStandIn.list("renvania.poweraudio.musicplayer", "1.0");
        try {
            start();
            assertNull(Ui.dialog());
            StorePageStandIn.list("renvania.poweraudio.musicplayer", "2.0", "Faster search", "New themes");
            start();
            assertEquals("Update available", Ui.title());
            assertTrue(Ui.message().contains("2.0\n\nWhat's new : \n\nFaster search\nNew themes"));
        } finally {
            // The listing is removed in finally, so later tests find no store entry for the
            // package.
            StorePageStandIn.unlist("renvania.poweraudio.musicplayer");
        }
    }
}
