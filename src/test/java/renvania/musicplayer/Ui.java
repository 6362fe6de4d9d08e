package renvania.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import renvania.poweraudio.musicplayer.R;

/** What a user does on a screen: taps, long presses, menu choices, dialog buttons. */
final class Ui {

    private Ui() {}

    /** The library song's id by its title. */
    static long id(String title) {
        for (Song song : Launcher.service.get().getSongs()) if (song.getTitle().equals(title)) return song.getId();
        throw new AssertionError(title);
    }

    static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    static String text(Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    /** A row of a list as its adapter makes it, tag and onClick wiring included. */
    static View row(AbsListView list, int index) {
        return list.getAdapter().getView(index, null, list);
    }

    /** The row's own menu button, the last child of the row. */
    static View menuButton(View row) {
        return ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
    }

    /** Presses the laid-out row on show at the index for longer than a long press takes, then lifts. */
    static void longPress(Activity activity, AbsListView list, int index) {
        Launcher.layOut(activity);
        View row = list.getChildAt(index);
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PopupMenu popup() {
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Chooses the item of the latest popup menu. */
    static void choose(int itemId) {
        PopupMenu popup = popup();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        Launcher.settle();
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    static String title() {
        return ((android.widget.TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String message() {
        return ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Checks a radio button of the latest dialog's radio group, as a tap on it does. */
    static void check(int radio) {
        find(dialog().getWindow().getDecorView(), android.widget.RadioGroup.class).check(radio);
        Launcher.settle();
    }

    /** Types into the latest dialog's text field. */
    static void type(String text) {
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        Launcher.settle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * With a sleep timer running, opens the sleep timer from the screen's overflow, answers yes to
     * cancelling it, then dismisses the prompt for a new one.
     */
    static void cancelSleepTimer(Activity screen) {
        Launcher.service.get().startSleepTimer(60000);
        screen.findViewById(R.id.dots).performClick();
        choose(R.id.sleeptimer);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_NEGATIVE);
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
