package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renvania.poweraudio.musicplayer.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void libraryOpensOnSixPagesOfTheFolder() throws Exception {
        MainActivity activity = Launcher.start(Music.library());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(6, pager.getAdapter().getCount());
        String screen = Launcher.screenText(activity);
        System.out.println(screen);
        assertTrue(screen, screen.startsWith("Songs : 4"));
    }
}
