package prirato.zdarma.matcher.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * A simple class to show toasts from other threads than the ui-thread.
 *
 */
public class ToastHandler {

    private Context mContext;
    private Handler mHandler;

    /**
     * Constructor
     *
     * @param _context The context for the toast
     */
    public ToastHandler(Context _context) {
        mContext = _context;
        // new Handler() binds to the Looper of the constructing thread. Build this on the main
        // thread so toasts show there; a thread without a Looper makes this throw.
        mHandler = new Handler();
    }

    /**
     * Runs a specified Runnable in a new Thread but gives it the
     * possibility to post to the main handler.
     *
     * @param _runnable Runnable to run in the new Thread
     */
    private void runRunnable(final Runnable _runnable) {
        // The worker only posts the runnable, so the toast itself always runs on the handler's
        // thread. Interrupting it only sets a flag that post never checks, so the toast is still
        // delivered.
        Thread thread = new Thread() {
            @Override
            public void run() {
                mHandler.post(_runnable);
            }
        };

        thread.start();
        thread.interrupt();
    }

    /**
     * Shows a toast on the ui-thread
     *
     * @param _resID    The Id of the string
     * @param _duration Duration of toast message
     */
    public void showToast(final int _resID, final int _duration) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final String text = mContext.getResources().getString(_resID);
                Toast.makeText(mContext, text, _duration).show();

            }
        };
        runRunnable(runnable);
    }

    /**
     * Shows a toast on the ui-thread
     *
     * @param _text     Text which will be shown
     * @param _duration Duration of toast message
     */
    public void showToast(final CharSequence _text, final int _duration) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, _text, _duration).show();
            }
        };

        runRunnable(runnable);
    }
}
