package renvania.musicplayer;

import org.junit.After;

/** What every test of the app shares: the service it runs, and closing the app after each test. */
abstract class AppRun {

    MainService service;

    @After
    public void closeTheApp() {
        Launcher.stop();
    }

    /** Closes the app and lets its timers wind down: true when no timer thread of the app is left. */
    static boolean quietAfterClosing() throws InterruptedException {
        Launcher.stop();
        Thread.sleep(300);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith("Timer-")) return false;
        }
        return true;
    }
}
