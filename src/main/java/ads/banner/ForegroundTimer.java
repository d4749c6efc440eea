package ads.banner;

import ab.k_2;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.e_2;
import androidx.lifecycle.f_2;

import ba.d0_2;

import java.util.concurrent.Executor;

import qa.t_2;

/**
 * Counts time only while running. j pauses and q resumes, and the other callbacks use the e_2
 * defaults. Time adds up across pauses until reset or stop.
 */
public final class ForegroundTimer implements f_2 {
    private final Lifecycle lifecycle;
    private final k_2 timeSource;
    private final Executor mainThreadExecutor;
    private final Object lock;
    private ab.j_2 stopwatch;
    private State state;
    private long accumulatedMillis;

    public ForegroundTimer(Lifecycle lifecycle, k_2 timeSource, Executor mainThreadExecutor) {
        t_2.e(lifecycle, "lifecycle");
        t_2.e(timeSource, "timeSource");
        t_2.e(mainThreadExecutor, "mainThreadExecutor");
        this.lifecycle = lifecycle;
        this.timeSource = timeSource;
        this.mainThreadExecutor = mainThreadExecutor;
        this.lock = new Object();
        this.state = State.STOPPED;
        // Registration goes through mainThreadExecutor rather than running inline. Lifecycle
        // events before that task runs are not seen.
        mainThreadExecutor.execute(() -> addLifecycleObserver(this));
    }

    @Override
    public void a(LifecycleOwner owner) {
        e_2.a(this, owner);
    }

    @Override
    public void e(LifecycleOwner owner) {
        e_2.d(this, owner);
    }

    @Override
    public void f(LifecycleOwner owner) {
        e_2.c(this, owner);
    }

    @Override
    public void j(LifecycleOwner owner) {
        t_2.e(owner, "owner");
        pause();
    }

    @Override
    public void k(LifecycleOwner owner) {
        e_2.b(this, owner);
    }

    @Override
    public void q(LifecycleOwner owner) {
        t_2.e(owner, "owner");
        resume();
    }

    /**
     * start moves STOPPED to RUNNING, pause moves RUNNING to PAUSED, resume moves PAUSED to
     * RUNNING, and reset returns any state to STOPPED. resume never leaves STOPPED, so lifecycle
     * events alone cannot start the timer.
     */
    private enum State {
        STOPPED,
        RUNNING,
        PAUSED;

        private static final ja.a_2 entries = ja.b_2.a(values());
    }

    // Default-arguments constructor: bits of the mask select default values for the optional parameters.
    public ForegroundTimer(Lifecycle lifecycle,
        k_2 timeSource,
        Executor mainThreadExecutor,
        int mask,
        qa.k_2 marker) {
        // Mask bit 1 selects the process lifecycle, bit 2 the default time source, and bit 4
        // posting through a main-looper Handler.
        this(((mask & 1) != 0) ? ProcessLifecycleOwner.i.a().getLifecycle() : lifecycle,
            ((mask & 2) != 0) ? k_2.a_2.a : timeSource,
            ((mask & 4) != 0) ? (runnable -> postToMainThread(runnable)) : mainThreadExecutor);
    }

    private static final void addLifecycleObserver(ForegroundTimer foregroundTimer) {
        foregroundTimer.lifecycle.a(foregroundTimer);
    }

    private static final void removeLifecycleObserver(ForegroundTimer foregroundTimer) {
        foregroundTimer.lifecycle.c(foregroundTimer);
    }

    private static final void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public final void stop() {
        mainThreadExecutor.execute(() -> removeLifecycleObserver(this));
        // The reset takes effect at once, while observer removal is queued. Callbacks in between
        // find STOPPED, which neither pause nor resume changes.
        reset();
    }

    private final long getElapsedMillis() {
        long elapsed;
        // Reads the state, the mark and the total under one lock, so a concurrent pause cannot
        // count a segment twice. For example, 4000 ms stored plus 2500 ms running gives 6500.
        synchronized(lock) {
            ab.j_2 mark;
            if (state == State.RUNNING && (mark = stopwatch) != null) elapsed = ab.b_2.p(mark.a());
            else elapsed = 0L;
            return elapsed + accumulatedMillis;
        }
    }

    public final int getElapsedSeconds() {
        // Integer division truncates, so 6500 ms gives 6 seconds.
        return (int) (getElapsedMillis() / 1000L);
    }

    public final void pause() {
        synchronized(lock) {
            if (state == State.RUNNING) {
                ab.j_2 mark = stopwatch;
                // If RUNNING has no mark, the state stays unchanged.
                if (mark != null) {
                    accumulatedMillis += ab.b_2.p(mark.a());
                    stopwatch = null;
                    state = State.PAUSED;
                }
            }
            d0_2 unit = d0_2.a;
        }
    }

    public final void reset() {
        synchronized(lock) {
            accumulatedMillis = 0L;
            stopwatch = null;
            state = State.STOPPED;
            d0_2 unit = d0_2.a;
        }
    }

    public final void resume() {
        synchronized(lock) {
            if (state == State.PAUSED) {
                stopwatch = timeSource.a();
                state = State.RUNNING;
            }
            d0_2 unit = d0_2.a;
        }
    }

    public final void start() {
        synchronized(lock) {
            // Only a stopped timer starts. Calling it while running or paused neither restarts nor
            // clears the count.
            if (state == State.STOPPED) {
                stopwatch = timeSource.a();
                state = State.RUNNING;
            }
            d0_2 unit = d0_2.a;
        }
    }
}
