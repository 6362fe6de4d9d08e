package renvania.musicplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app on the folder named by -Dmusic, prints what the library screen shows and saves a
 * screenshot as target/screenshot.png. Run it with: mvn -q -B test -Dtest=Launch -Dmusic=DIR
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        MainActivity activity = Launcher.start(new File(System.getProperty("music", "music")));
        System.out.println(Launcher.screenText(activity));
        System.out.println("screenshot: " + Launcher.screenshot(activity, new File("target/screenshot.png")).getAbsolutePath());
        Launcher.stop();
    }
}
