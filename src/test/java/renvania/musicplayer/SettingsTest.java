/*
 * Drives the settings, headset, equalizer, themes and about screens as a user would, then checks
 * what each choice leaves in the shared preferences, in the running MainService and on the
 * screens. Each test opens its screen over a MainActivity that start() launches on a fresh music
 * library, so the service and main screen are live underneath. Dialog choices go through Ui, and
 * the tests settle the main looper after them. Results such as image picks are fed back to the
 * screen through Robolectric's activity shadow.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import renvania.poweraudio.musicplayer.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppRun {

    File music;
    MainActivity main;
    SharedPreferences settings;

    @Before
    public void start() throws Exception {
        // Each test gets its own library folder; the field keeps it so the equalizer test can
        // start the app again on the same songs.
        music = Music.library();
        main = Launcher.start(music);
        // The service field is inherited, not declared here; it holds the MainService that
        // Launcher built and bound for this start.
        service = Launcher.service.get();
        // The same "mysettings" file Launcher writes the store page into, read here to see what
        // the settings screen saved.
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0);
    }

    <T extends Activity> T open(Class<T> screen) {
        // Builds and resumes the screen over the running app and lets it settle, rather than only
        // recording a start.
        return Launcher.open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Taps the settings row that holds the view. */
    static void tapRow(Activity screen, int id) {
        ((View) screen.findViewById(id).getParent()).performClick();
    }

    /** A picked image, as a gallery hands it back. */
    static Intent pickedImage() throws Exception {
        File png = Files.createTempFile("wall", ".png").toFile();
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        return new Intent().setData(Uri.fromFile(png));
    }

    /**
     * Fails unless the screen's latest result request was a content pick, then answers that
     * request with RESULT_OK and a real PNG file.
     */
    static void pick(Activity screen) throws Exception {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, pickedImage());
    }

    @Test
    public void settingsRowsChangeAndShowTheirSettings() throws Exception {
        Settings screen = open(Settings.class);
        screen.onStartupScreenClicked(null);
        Ui.check(R.id.albums);
        // The saved key is lower case while the row's second line shows the label, so both are
        // checked.
        assertEquals("albums", settings.getString("startupscreen", ""));
        assertEquals("Albums", Ui.text(screen, R.id.startupscreentxt2));
        tapRow(screen, R.id.keepscreenoncheckbox);
        assertTrue(((CheckBox) screen.findViewById(R.id.keepscreenoncheckbox)).isChecked());
        assertTrue(settings.getBoolean("keepscreenon", false));
        screen.onHideClipsClicked(null);
        Ui.check(R.id.seconds_120);
        assertEquals(120, service.getHideClipsShorterThan());
        // With clips under 120 seconds hidden, the test expects only one song of the library to
        // remain.
        assertEquals(1, service.getSongs().size());
        assertEquals("120 seconds", Ui.text(screen, R.id.hideclipstxt2));
        screen.onEqualizerToUseClicked(null);
        Ui.check(R.id.systemeq);
        assertEquals(2, service.getEqToUse());
        // The four flags are read first because their starting values are not fixed here; each tap
        // must flip its own flag.
        boolean[] before = {service.isPauseOnHeadphones(), service.isResumeOnHeadphones(), service.isPauseOnAudioFocus(), service.isResumeOnAudioFocus()};
        tapRow(screen, R.id.pauseonheadphonescheckbox);
        tapRow(screen, R.id.resumeonheadphonescheckbox);
        tapRow(screen, R.id.pauseonaudiofocuscheckbox);
        tapRow(screen, R.id.resumeonaudiofocuscheckbox);
        assertEquals(!before[0], service.isPauseOnHeadphones());
        assertEquals(!before[1], service.isResumeOnHeadphones());
        assertEquals(!before[2], service.isPauseOnAudioFocus());
        assertEquals(!before[3], service.isResumeOnAudioFocus());
        assertEquals(!before[1], ((CheckBox) screen.findViewById(R.id.resumeonheadphonescheckbox)).isChecked());
        tapRow(screen, R.id.quitbuttoncheckbox);
        assertFalse(settings.getBoolean("quitenabled", true));
        // Opening the overflow builds a fresh popup, so each check reads the menu as it stands
        // after the last toggle.
        main.findViewById(R.id.dots).performClick();
        assertNull(Ui.popup().getMenu().findItem(R.id.quit));
        tapRow(screen, R.id.quitbuttoncheckbox);
        main.findViewById(R.id.dots).performClick();
        assertNotNull(Ui.popup().getMenu().findItem(R.id.quit));
        screen.onIgnorefoldersClicked(null);
        assertEquals(IgnoreFolders.class.getName(), Ui.started(screen).getComponent().getClassName());
        screen.onThemesClicked(null);
        assertEquals(Themes.class.getName(), Ui.started(screen).getComponent().getClassName());
        screen.onBackgroundWallpaperClicked(null);
        pick(screen);
        // The picked image is expected to be copied under .poweraudio on external storage, not
        // referenced by its temp path.
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".poweraudio/customwall.png").exists());
        assertTrue(quietAfterClosing());
    }

    @Test
    public void headsetPressesAreSet() throws Exception {
        Settings_headset screen = open(Settings_headset.class);
        boolean controls = service.isHeadsetControls();
        tapRow(screen, R.id.headsetcontrolscheckbox);
        assertEquals(!controls, service.isHeadsetControls());
        screen.onSinglePressClicked(null);
        Ui.check(R.id.nextsong);
        screen.onDoublePressClicked(null);
        Ui.check(R.id.previoussong);
        screen.onTriplePressClicked(null);
        Ui.check(R.id.playpause);
        assertEquals(2, service.getHeadset1Press());
        assertEquals(3, service.getHeadset2Press());
        assertEquals(1, service.getHeadset3Press());
        assertEquals("Next song", Ui.text(screen, R.id.singlepresstxt2));
        assertTrue(quietAfterClosing());
    }

    @Test
    public void equalizerBandsPresetsEffectsAndBalance() {
        Equalizer screen = open(Equalizer.class);
        LinearLayout bands = screen.findViewById(R.id.eqframe);
        assertEquals(5, bands.getChildCount());
        assertEquals("60 Hz", ((TextView) ((LinearLayout) bands.getChildAt(0)).getChildAt(2)).getText().toString());
        assertEquals("14.0 Khz", ((TextView) ((LinearLayout) bands.getChildAt(4)).getChildAt(2)).getText().toString());
        assertEquals(300, service.getBandLevel((short) 0));
        // The expected levels fit progress × 150 − 1500 millibels: progress 12 gives 300 (the
        // Normal preset's first band), 15 gives 750, 16 gives 900.
        assertEquals(12, ((SeekBar) ((LinearLayout) bands.getChildAt(0)).getChildAt(1)).getProgress());
        screen.onProgressChanged((SeekBar) ((LinearLayout) bands.getChildAt(2)).getChildAt(1), 15, true);
        assertEquals(750, service.getBandLevel((short) 2));
        // Settles first so posts from the band change have run before the spinner is touched.
        Launcher.settle();
        ((Spinner) screen.findViewById(R.id.eqpresetspinner)).setSelection(3);
        Launcher.layOut(screen);
        Launcher.settle();
        assertEquals(3, service.getCurrentPreset());
        assertEquals(500, service.getBandLevel((short) 2));
        ((Switch) screen.findViewById(R.id.eq_switch)).setChecked(!service.isEqEnabled());
        ((Switch) screen.findViewById(R.id.bb_switch)).setChecked(!service.isBassBoostEnabled());
        ((Switch) screen.findViewById(R.id.vr_switch)).setChecked(!service.isVirtualizerEnabled());
        // Bass boost's state is left unchecked here; only the equalizer and virtualizer are
        // expected on after the three flips.
        assertTrue(service.isEqEnabled() && service.isVirtualizerEnabled());
        SeekBar bass = screen.findViewById(R.id.bbsb);
        shadowOf(bass).getOnSeekBarChangeListener().onProgressChanged(bass, 5, true);
        // Bass progress 5 is expected to become strength 500, and balance progress 150 a balance
        // of 50.
        assertEquals(500, service.getBassBoostStrength());
        SeekBar balance = screen.findViewById(R.id.cbsb);
        shadowOf(balance).getOnSeekBarChangeListener().onProgressChanged(balance, 150, true);
        assertEquals(50, service.getChannelBalance());
        screen.findViewById(R.id.cbreset).performClick();
        assertEquals(0, service.getChannelBalance());
        // a band dragged by hand makes the preset custom, and so holds over a restart
        screen.onProgressChanged((SeekBar) ((LinearLayout) bands.getChildAt(0)).getChildAt(1), 16, true);
        Launcher.stop();
        Launcher.start(music);
        // The service after the restart must read back the hand-set 900, since the custom preset
        // is not reset to a named one.
        assertEquals(900, Launcher.service.get().getBandLevel((short) 0));
        screen = open(Equalizer.class);
        assertEquals(5, ((Spinner) screen.findViewById(R.id.eqpresetspinner)).getSelectedItemPosition());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void themesAndCustomWallpaperShowOnEveryScreen() throws Exception {
        Themes themes = open(Themes.class);
        Ui.row(themes.themeGrid, 2).performClick();
        // Picking a theme closes the themes screen; its choice takes effect only when
        // main.applyTheme reads it again.
        assertTrue(themes.isFinishing());
        assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("themesettings", 0).getInt("theme", 0));
        main.applyTheme();
        ImageView back = main.findViewById(R.id.back_img);
        // Theme index 2 is expected to use the drawables numbered 3, here for the background and
        // below for the album header.
        assertEquals(R.drawable.z_bk_3, shadowOf(back.getDrawable()).getCreatedFromResId());
        Albums albums = Launcher.open(new Intent(RuntimeEnvironment.getApplication(), Albums.class).putExtra("intentextra", "artist").putExtra("artist", "Ann"));
        assertEquals(R.drawable.z_h_3, shadowOf(albums.findViewById(R.id.header).getBackground()).getCreatedFromResId());
        themes = open(Themes.class);
        themes.customWallClicked(null);
        pick(themes);
        // A custom wallpaper is saved as theme -1, outside the built-in indices.
        assertEquals(-1, RuntimeEnvironment.getApplication().getSharedPreferences("themesettings", 0).getInt("theme", 0));
        main.applyTheme();
        assertNotEquals(R.drawable.z_bk_3, shadowOf(back.getDrawable()).getCreatedFromResId());
        // on each theme's background the three tiles show
        for (int theme = 0; theme < 3; theme++) {
            RuntimeEnvironment.getApplication().getSharedPreferences("themesettings", 0).edit().putInt("theme", theme).commit();
            themes = open(Themes.class);
            Bitmap screen = Launcher.draw(themes);
            for (int tile = 0; tile < 3; tile++) {
                ImageView preview = Ui.find(themes.themeGrid.getChildAt(tile), ImageView.class);
                int[] at = new int[2];
                preview.getLocationInWindow(at);
                int x = at[0] + preview.getWidth() / 2;
                // At each tile's centre column, the pixel mid-tile must differ from the background
                // pixel at y 640, half of the 1280 window height, so the tile shows on that theme.
                assertNotEquals(screen.getPixel(x, 640), screen.getPixel(x, at[1] + preview.getHeight() / 2));
            }
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensStoreAndMail() throws Exception {
        About about = open(About.class);
        // The version line and the mail subject below both carry the same version string.
        assertEquals("Version 1.0", Ui.text(about, R.id.appvertxt));
        assertEquals(2, about.gridView.getAdapter().getCount());
        Ui.row(about.gridView, 0).performClick();
        Intent store = Ui.started(about);
        assertTrue(store.getDataString().startsWith("market://details?id="));
        about.findViewById(R.id.dots).performClick();
        Ui.choose(R.id.report);
        Intent mail = Ui.started(about);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Report Power Audio Version 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Sending the report leaves the about screen open behind the mail app.
        assertFalse(about.isFinishing());
        assertTrue(quietAfterClosing());
    }
}
