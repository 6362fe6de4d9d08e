package renvania.musicplayer;

import org.junit.After;

/** What every test of the app shares: the service it runs, and closing the app after each test. */
abstract class AppRun {

    MainService service;

    @After
    public void closeTheApp() {
        Launcher.stop();
    }
}
