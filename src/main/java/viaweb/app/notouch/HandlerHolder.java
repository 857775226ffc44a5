/*
 * Holds one Handler and one pending Runnable in static fields shared by the whole process. Both
 * stay null until set, each setter replaces the previous value, and nothing synchronizes access.
 */
package viaweb.app.notouch;

import android.os.Handler;

public final class HandlerHolder {
    private static Handler mainHandler;

    private static Runnable pendingTask;

    public static final Handler getMainHandler() {
        return mainHandler;
    }

    public static final void setMainHandler(Handler handler) {
        mainHandler = handler;
    }

    public static final void setPendingTask(Runnable pendingTask) {
        HandlerHolder.pendingTask = pendingTask;
    }

    public static final Runnable getPendingTask() {
        return pendingTask;
    }

}
