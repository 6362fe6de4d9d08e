/*
 * Tests the playback service through paths outside the app's screens: notification and widget
 * buttons, headset and media-key broadcasts, audio focus and call state, end-of-song rules, and a
 * restart. Every test starts with Alpha playing from the first row of the main screen. Helpers
 * follow each click or broadcast with Launcher.deliverServiceStarts before the service is checked.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import renvania.poweraudio.musicplayer.R;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends AppRun {

    Application app;
    MainActivity main;

    @Before
    public void playAlpha() throws Exception {
        app = RuntimeEnvironment.getApplication();
        main = Launcher.start(Music.library());
        service = Launcher.service.get();
        Ui.row((ListView) main.getPageView(0), 0).performClick();
        Launcher.settle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a button of a notification's or widget's views, then hands the service what it sent. */
    static void tap(View views, int id) {
        views.findViewById(id).performClick();
        Launcher.deliverServiceStarts();
    }

    /**
     * Idling the main looper runs the receivers, and the service starts they asked for are then
     * handed over, in that order.
     */
    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Launcher.deliverServiceStarts();
    }

    /**
     * Each press is a separate key-down broadcast, and the 600 ms wait comes after the last one,
     * before any check. As the test below shows, two presses skip forward, three go back, and one
     * pauses unless setHeadset1Press(2) makes it skip.
     */
    void headsetButton(int presses) {
        for (int i = 0; i < presses; i++) {
            broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsWork() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("poweraudio_pro"));
        // Both layouts of the last foreground notification are inflated into real views, so their
        // texts can be read and their buttons clicked.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        View small = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Alpha", text(small, R.id.notifytv1));
        assertEquals("Ann", text(small, R.id.notifytv2));
        assertEquals("First", text(small, R.id.notifytv3));
        View big = notification.bigContentView.apply(app, new FrameLayout(app));
        assertEquals("Alpha", text(big, R.id.notifytv1big));
        tap(small, R.id.notifynext);
        assertEquals("Bravo", service.getTitleText());
        tap(small, R.id.notifyprev);
        assertEquals("Alpha", service.getTitleText());
        tap(big, R.id.notifypausebig);
        assertFalse(service.isPlaying());
        tap(small, R.id.notifypause);
        assertTrue(service.isPlaying());
        // Close pauses and also takes the service out of the foreground.
        tap(small, R.id.notifyclose);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void widgetsShowTheSongAndTheirButtonsWork() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int first = widgets.createWidget(MainWidget.class, R.layout.widget1layout);
        int second = widgets.createWidget(Widget2.class, R.layout.widget2layout);
        // Creating the widgets asks for service starts, and delivering them fills both widgets
        // with Alpha.
        Launcher.deliverServiceStarts();
        assertEquals("Alpha", text(widgets.getViewFor(first), R.id.widtxt1));
        assertEquals("Ann", text(widgets.getViewFor(second), R.id.wid2txt2));
        tap(widgets.getViewFor(first), R.id.widnext);
        assertEquals("Bravo", service.getTitleText());
        // A press on one widget also updates the other one.
        assertEquals("Bravo", text(widgets.getViewFor(second), R.id.wid2txt1));
        tap(widgets.getViewFor(second), R.id.wid2prev);
        assertEquals("Alpha", service.getTitleText());
        tap(widgets.getViewFor(second), R.id.wid2shuffle);
        assertTrue(service.isShuffle());
        tap(widgets.getViewFor(first), R.id.widrepeat);
        assertEquals(1, service.getRepeatMode());
        tap(widgets.getViewFor(first), R.id.widpause);
        assertFalse(service.isPlaying());
        widgets.getViewFor(second).findViewById(R.id.widget2root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // a service start the system refuses, as in the background from Android 12, leaves the buttons set
        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent intent) {
                throw new ForegroundServiceStartNotAllowedException("background");
            }
        };
        // A new id bound to MainWidget is updated through a context whose startForegroundService
        // throws. Its root must still open MainActivity.
        widgets.bindAppWidgetId(second + 1, new ComponentName(app, MainWidget.class));
        new MainWidget().onUpdate(refusing, AppWidgetManager.getInstance(app), new int[] {second + 1});
        widgets.getViewFor(second + 1).findViewById(R.id.widget1root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headsetPlugAndButtons() {
        // State 0 is an unplug, which pauses. Plugging back in resumes only after
        // setResumeOnHeadphones(true).
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(service.isPlaying());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(service.isPlaying());
        service.setResumeOnHeadphones(true);
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(service.isPlaying());
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertEquals("Bravo", service.getTitleText());
        // Two presses go from Bravo to Charlie, and three go from Charlie back to Bravo.
        headsetButton(2);
        assertEquals("Charlie", service.getTitleText());
        headsetButton(3);
        assertEquals("Bravo", service.getTitleText());
        headsetButton(1);
        assertFalse(service.isPlaying());
        // After setHeadset1Press(2) a single press acts like two, skipping from the paused Bravo
        // to Charlie.
        service.setHeadset1Press(2);
        headsetButton(1);
        assertEquals("Charlie", service.getTitleText());
    }

    @Test
    public void focusLossAndCallsPauseAndResume() {
        // With both focus settings on, a transient loss pauses and a gain resumes. A ringing call
        // and its end do the same through the telephony state.
        service.setPauseOnAudioFocus(true);
        service.setResumeOnAudioFocus(true);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Launcher.settle();
        assertFalse(service.isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Launcher.settle();
        assertTrue(service.isPlaying());
        // after another app takes focus for good, playing again asks for it again
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Launcher.settle();
        assertFalse(service.isPlaying());
        // The focus request held before play is pressed is kept, and play must then issue a
        // different request object.
        Object lost = shadowOf(audio).getLastAudioFocusRequest();
        main.findViewById(R.id.playpause).performClick();
        assertTrue(service.isPlaying());
        assertNotSame(lost, shadowOf(audio).getLastAudioFocusRequest());
    }

    @Test
    public void repeatAndShuffleDecideWhatPlaysAtTheEnd() {
        // Repeat mode 1 replays the one song: 91 s passes Alpha's 90 s end, and Alpha is the song
        // again and still playing.
        service.setRepeatMode(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertEquals("Alpha", service.getTitleText());
        assertTrue(service.isPlaying());
        // Repeat mode 2 wraps the queue. Index 3 is Delta at 70 s, so after 71 s playback is back
        // at Alpha, index 0.
        service.setRepeatMode(2);
        service.playSong(service.getPlayingQueueIds()[3]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(71));
        assertEquals("Alpha", service.getTitleText());
        service.setRepeatMode(0);
        // Shuffling puts the current song first in the new order. With repeat off, Alpha ending
        // after 91 s moves on to shuffled[1].
        service.setShuffle(true);
        long[] shuffled = service.getPlayingQueueIds();
        assertEquals(service.getCurrentSongId(), shuffled[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertEquals(shuffled[1], service.getCurrentSongId());
    }

    @Test
    public void queueSongPositionAndSettingsSurviveARestart() {
        // Index 2 is Charlie. The position after 30 s and a pause, the settings and the shuffled
        // queue are all recorded before the service is destroyed.
        service.playSong(service.getPlayingQueueIds()[2]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        service.pausePlayback();
        int position = service.getSeekPosition();
        service.setRepeatMode(2);
        service.setEqToUse(2);
        service.setShuffle(true);
        long[] queue = service.getPlayingQueueIds();
        Launcher.service.destroy();
        // A new service instance must restore every recorded value. Resuming must land within 500
        // ms of the saved position.
        MainService again = Robolectric.buildService(MainService.class).create().get();
        assertEquals("Charlie", again.getTitleText());
        assertEquals(position, again.getSeekPosition());
        assertEquals(2, again.getRepeatMode());
        assertTrue(again.isShuffle());
        assertEquals(2, again.getEqToUse());
        assertEquals(java.util.Arrays.toString(queue), java.util.Arrays.toString(again.getPlayingQueueIds()));
        again.resumePlayback();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(position, again.getCurrentPosition(), 500);
    }
}
