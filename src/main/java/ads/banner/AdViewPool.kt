/*
 * Keeps AdView objects in an idle list and an active list, with a coroutine mutex guarding the
 * suspend methods. release adds a view to the idle list, and activate moves it to the active list.
 * takeFirstActive hands back the oldest active view. pause, resume and destroy are passed on to
 * every view in both lists.
 */
package ads.banner

import com.google.android.gms.ads.AdView
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AdViewPool {
    private val mutex = Mutex()
    private val idleViews = mutableListOf<AdView>()
    private val activeViews = mutableListOf<AdView>()

    suspend fun activate(view: AdView) {
        mutex.withLock {
            // A view that is not idle is ignored, so a repeated activate adds it to the active
            // list only once.
            if (idleViews.remove(view)) {
                activeViews.add(view)
            }
        }
    }

    suspend fun release(view: AdView) {
        mutex.withLock {
            idleViews.add(view)
        }
    }


    fun destroyAll() {
        idleViews.forEach { it.destroy() }
        activeViews.forEach { it.destroy() }
        idleViews.clear()
        activeViews.clear()
    }

    suspend fun getActiveCount(): Int = mutex.withLock { activeViews.size }

    fun pauseAll() {
        idleViews.forEach { it.pause() }
        activeViews.forEach { it.pause() }
    }

    suspend fun takeFirstActive(): AdView? {
        return mutex.withLock {
            // Gives null instead of throwing when the active list is empty.
            if (activeViews.isNotEmpty()) activeViews.removeAt(0) else null
        }
    }

    fun resumeAll() {
        idleViews.forEach { it.resume() }
        activeViews.forEach { it.resume() }
    }
}
