/*
 * Measures how long a banner has been running, and pauses and resumes that measurement when the
 * process goes to the background and back. The caller's start, pause, resume, reset and stop calls
 * and the lifecycle callbacks drive one three-state machine. The stopwatch, state and
 * accumulatedMillis fields are only read or written while holding lock, so any thread can read a
 * consistent total. Observer registration and removal are posted through the executor instead.
 */
package ads.banner;

import android.os.Handler;
import android.os.SystemClock;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.DefaultLifecycleObserver;

import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

/**
 * Counts time only while running. onStop pauses and onStart resumes; the other callbacks keep the
 * DefaultLifecycleObserver defaults. Time adds up across pauses until reset or stop. Time is read
 * from SystemClock.elapsedRealtime (kotlin.time's inline Duration/TimeMark cannot be called from Java).
 */
public final class ForegroundTimer implements DefaultLifecycleObserver {
    private final Lifecycle lifecycle;
    private final Executor mainThreadExecutor;
    private final Object lock;
    /** elapsedRealtime when the running segment began; null when no segment runs. */
    private Long stopwatch;
    private State state;
    private long accumulatedMillis;

    public ForegroundTimer(Lifecycle lifecycle, Executor mainThreadExecutor) {
        Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
        Intrinsics.checkNotNullParameter(mainThreadExecutor, "mainThreadExecutor");
        this.lifecycle = lifecycle;
        this.mainThreadExecutor = mainThreadExecutor;
        this.lock = new Object();
        // Starting in STOPPED means lifecycle onStart does nothing until start() is called,
        // because resume only acts from PAUSED.
        this.state = State.STOPPED;
        // Registration is posted because LifecycleRegistry requires addObserver on the main
        // thread, and this constructor may run on another thread.
        mainThreadExecutor.execute(() -> addLifecycleObserver(this));
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        pause();
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        // A foreground event after reset or before start is ignored, because resume only leaves
        // PAUSED.
        resume();
    }

    private enum State {
        STOPPED,
        RUNNING,
        PAUSED
    }

    /** The defaults: the process lifecycle, posting through a main-looper Handler. */
    public ForegroundTimer() {
        this(ProcessLifecycleOwner.get().getLifecycle(), runnable -> postToMainThread(runnable));
    }

    private static final void addLifecycleObserver(ForegroundTimer foregroundTimer) {
        foregroundTimer.lifecycle.addObserver(foregroundTimer);
    }

    private static final void removeLifecycleObserver(ForegroundTimer foregroundTimer) {
        foregroundTimer.lifecycle.removeObserver(foregroundTimer);
    }

    private static final void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public final void stop() {
        // Removal is asynchronous but reset is immediate. Any onStart delivered before removal
        // finds the timer STOPPED and does nothing.
        mainThreadExecutor.execute(() -> removeLifecycleObserver(this));
        reset();
    }

    private final long getElapsedMillis() {
        long elapsed;
        synchronized(lock) {
            Long mark;
            // Only an open segment adds live time. For example, a segment started at 10000, the
            // clock now at 13500 and 2000 already accumulated give 5500.
            if (state == State.RUNNING && (mark = stopwatch) != null) elapsed = SystemClock.elapsedRealtime() - mark;
            else elapsed = 0L;
            return elapsed + accumulatedMillis;
        }
    }

    public final int getElapsedSeconds() {
        // Truncates toward zero, so 5500 ms reads as 5 seconds.
        return (int) (getElapsedMillis() / 1000L);
    }

    public final void pause() {
        synchronized(lock) {
            if (state == State.RUNNING) {
                Long mark = stopwatch;
                if (mark != null) {
                    // Folds the open segment into the total. With a mark of 10000 and a clock of
                    // 13500, 3500 is added.
                    accumulatedMillis += SystemClock.elapsedRealtime() - mark;
                    stopwatch = null;
                    state = State.PAUSED;
                }
            }
        }
    }

    public final void reset() {
        synchronized(lock) {
            accumulatedMillis = 0L;
            stopwatch = null;
            state = State.STOPPED;
        }
    }

    public final void resume() {
        synchronized(lock) {
            if (state == State.PAUSED) {
                // Opens a fresh segment. Time spent paused is never counted because the old mark
                // was cleared in pause.
                stopwatch = SystemClock.elapsedRealtime();
                state = State.RUNNING;
            }
        }
    }

    public final void start() {
        synchronized(lock) {
            // Only leaves STOPPED. Calling start while PAUSED does nothing, so use resume there.
            if (state == State.STOPPED) {
                stopwatch = SystemClock.elapsedRealtime();
                state = State.RUNNING;
            }
        }
    }
}
