package renvania.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import renvania.poweraudio.musicplayer.R;

/**
 * The host's part of a device, played on Robolectric: it registers the media store stand-in over a
 * folder of songs, grants the manifest's permissions, lets bindService reach the real MainService,
 * tells Robolectric's MediaPlayer, MediaExtractor and MediaMetadataRetriever what a decoder would
 * know of each song, points the update check at the store page stand-in, then starts an activity
 * as Android would. It also prints what a screen shows and saves screenshots.
 */
public final class Launcher {

    public static MediaStoreStandIn store;
    public static ServiceController<MainService> service;
    private static final List<ActivityController<?>> ACTIVITIES = new ArrayList<ActivityController<?>>();

    private Launcher() {}

    /** Starts the app on the songs of the folder, as the launcher icon does. */
    public static MainActivity start(File music) {
        return start(music, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Starts MainActivity with the given intent (a VIEW intent, say) on the songs of the folder. */
    public static MainActivity start(File music, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        store = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
        store.index(music);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.WRITE_SETTINGS, Manifest.permission.INTERNET);
        for (MediaStoreStandIn.SongFile song : store.songFiles()) {
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo((int) song.duration, 0);
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), media);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(song.path))), media);
            MediaFormat format = MediaFormat.createAudioFormat("audio/raw", song.sampleRate, song.channels);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.path), format, new byte[0]);
            ShadowMediaMetadataRetriever.addMetadata(song.path, MediaMetadataRetriever.METADATA_KEY_TITLE, song.title);
            ShadowMediaMetadataRetriever.addMetadata(song.path, MediaMetadataRetriever.METADATA_KEY_ARTIST, song.artist);
            ShadowMediaMetadataRetriever.addMetadata(song.path, MediaMetadataRetriever.METADATA_KEY_ALBUM, song.album);
        }
        try {
            // The update check reads the store page from this setting; here it is the stand-in.
            app.getSharedPreferences("mysettings", 0).edit().putString("storepage", StorePageStandIn.address(app.getPackageName())).commit();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        service = Robolectric.buildService(MainService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.get().onBind(new Intent(app, MainService.class)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ACTIVITIES.add(controller);
        settle();
        return controller.get();
    }

    /** Starts the activity an intent names, as Android would for startActivity, and lets it settle. */
    public static <T extends Activity> T open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            ACTIVITIES.add(controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Brings the open screen that the intent names to the front, as FLAG_ACTIVITY_REORDER_TO_FRONT
     * does on a device: the screen, stopped behind the one that sent the intent, gets the intent in
     * onNewIntent and starts again. Robolectric does not reorder tasks itself.
     */
    public static <T extends Activity> T bringToFront(Intent intent) {
        for (ActivityController<?> controller : ACTIVITIES) {
            if (controller.get().getClass().getName().equals(intent.getComponent().getClassName()) && !controller.get().isFinishing()) {
                controller.pause().stop().newIntent(intent).restart().resume();
                settle();
                @SuppressWarnings("unchecked")
                T screen = (T) controller.get();
                return screen;
            }
        }
        return open(intent);
    }

    /**
     * Closes what start and open opened, last first, and the service, as Android does when the
     * app goes away: their timers stop, so nothing they posted outlives the run.
     */
    public static void stop() {
        for (int i = ACTIVITIES.size() - 1; i >= 0; i--) {
            try {
                ACTIVITIES.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished and destroyed
            }
        }
        ACTIVITIES.clear();
        try {
            service.destroy();
        } catch (RuntimeException e) {
            // already destroyed
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the service the start commands sent to it since the last call (by receivers, widgets,
     * the notification's buttons and the screens), as Android does, then lets them take effect.
     */
    public static void deliverServiceStarts() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            if (start.getComponent() != null && start.getComponent().getClassName().equals(MainService.class.getName())) {
                service.withIntent(start).startCommand(0, 1);
            }
        }
        settle();
    }

    /**
     * Lets half a second pass: the screens' timers tick on their own threads, and the main thread's
     * clock moves on as far and runs what was posted to it.
     */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
    }

    /** The header line and the rows of the page on show, one line a row, its texts joined by " | ". */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        TextView header = activity.findViewById(R.id.headertxt);
        if (header != null) out.append(header.getText()).append('\n');
        layOut(activity);
        View page = activity.findViewById(R.id.viewpager);
        if (page instanceof ViewPager) {
            // The page on show is the child laid out at the current item's offset.
            ViewPager pager = (ViewPager) page;
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) page = pager.getChildAt(i);
            }
        }
        if (!(page instanceof AbsListView)) page = activity.findViewById(R.id.list);
        if (page instanceof AbsListView) {
            AbsListView list = (AbsListView) page;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                out.append(row).append('\n');
            }
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder row) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            if (row.length() > 0) row.append(" | ");
            row.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
        }
    }

    /** Measures and lays out the activity's window at 720 x 1280, as a screen would. */
    public static View layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    /** Draws the activity's window at 720 x 1280, as a screen shows it in native graphics mode. */
    public static Bitmap draw(Activity activity) {
        View root = layOut(activity);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the activity's window at 720 x 1280 into a PNG file. */
    public static File screenshot(Activity activity, File png) throws IOException {
        Bitmap bitmap = draw(activity);
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return png;
    }
}
