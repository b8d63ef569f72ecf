package feed.reader.app.ui.fragments;

import feed.reader.app.database.DatabaseReset;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import feed.reader.app.database.DatabaseHelper;

/** Test host for the shared dialogs: a plain AppCompatActivity, a fresh database, waiting. */
final class DialogHost {

    private DialogHost() {
    }

    static void resetDatabase() throws Exception {
        DatabaseReset.reset();
    }

    static AppCompatActivity startActivity() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    static <T extends DialogFragment> T show(AppCompatActivity activity, T dialog) {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // show commits its transaction asynchronously; running pending transactions makes the
        // dialog's view exist on return.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return dialog;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds (the dialogs write on background threads). */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // A 10-second wall-clock limit; the 20 ms sleep gives background writers time between
        // looper runs.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The first view of type in the tree under root (depth first), or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // The root itself is tested first, so a matching root is returned before any child.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
