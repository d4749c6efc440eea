/*
 * Rotates banner ads inside a host RefreshingAdView by keeping spare AdViews loading in the
 * background and swapping one in after each refresh interval. loadAdViews creates and loads a view
 * and hands it to the AdViewPool, and each view's onAdLoaded marks it active in that pool.
 * refreshAd shows the first active view, starts loading its replacement, then polls until the new
 * view is visible. trackImpression then schedules the next refreshAd after the configured seconds.
 * The state and job fields carry this cycle between callbacks, and every coroutine runs on the
 * main dispatcher.
 */
package ads.banner

import android.os.Bundle
import android.util.Log
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BannerRefresher(
    private val bannerRefreshView: RefreshingAdView,
    private val configuration: RefreshConfiguration,
    private val adRequestBuilder: AdRequest.Builder
) {
    val loader = AdViewPool()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the other timers, retries and
     * polls in this scope.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Supplies the wait before each load retry, and is reset on every successful load.
     */
    val intervals = RefreshIntervals(configuration.maxAttempts, configuration.refreshRateSeconds)

    /**
     * READY_TO_ROTATE means the next loaded ad is swapped in at once, WAITING_FOR_IMPRESSION
     * covers the time after a swap until the view is seen, and ACTIVE means a refresh timer is
     * running.
     */
    enum class State {
        READY_TO_ROTATE, WAITING_FOR_IMPRESSION, ACTIVE
    }

    /**
     * Started when refreshAd finds no ready view, and reset after the next swap, so the elapsed
     * seconds sent with a replacement request cover only that wait.
     */
    private val metrics = ForegroundTimer()
    var state = State.READY_TO_ROTATE
        private set
    /**
     * The pending refresh timer, which trackImpression checks so it never runs two at once.
     */
    var job: Job? = null

    /**
     * Extras are read back from the shared builder and overwritten key by key, so values persist
     * between calls unless removed. A call with all three arguments sets brrp, brpi and brpas, and
     * a later call with none removes them.
     */
    private fun buildAdRequest(refreshRatePercentage: Int? = null, elapsedTime: Int? = null, adSourceId: String? = null) : AdRequest {
        val existingExtras = adRequestBuilder.build().getNetworkExtrasBundle(AdMobAdapter::class.java) ?: Bundle()
        existingExtras.putInt("_noRefresh", 1)
        existingExtras.putString("google-banner-refresh", "1.6.0")
        existingExtras.putInt("brb", configuration.maxAttempts)
        existingExtras.putInt("brrd", configuration.refreshRateSeconds)
        existingExtras.putBundle("brro", Bundle().apply {
            configuration.adSourceRefreshRates.forEach { (key, value) ->
                putInt(key, value)
            }
        })
        if (refreshRatePercentage != null) existingExtras.putInt("brrp", refreshRatePercentage) else existingExtras.remove("brrp")
        if (elapsedTime != null) existingExtras.putInt("brpi", elapsedTime) else existingExtras.remove("brpi")
        if (adSourceId != null) existingExtras.putString("brpas", adSourceId) else existingExtras.remove("brpas")

        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, existingExtras)
        adRequestBuilder.setRequestAgent("google-banner-refresh-1.6.0")
        return adRequestBuilder.build()
    }

    fun createAdListener(adView: AdView): AdListener {
        return object : AdListener() {
            override fun onAdClicked() {
                bannerRefreshView.adListener?.onAdClicked()
            }

            override fun onAdClosed() {
                bannerRefreshView.adListener?.onAdClosed()
            }

            /**
             * nextRetrySeconds is read before recordRetry, so the first retry waits for the count
             * of zero retries, and the same view is reloaded afterwards.
             */
            override fun onAdFailedToLoad(adError: LoadAdError) {
                scope.launch {
                    bannerRefreshView.adListener?.onAdFailedToLoad(adError)
                    val adRequest = buildAdRequest()
                    val waitTimeSeconds = intervals.nextRetrySeconds()
                    intervals.recordRetry()
                    delay(waitTimeSeconds * 1000L)
                    adView.loadAd(adRequest)
                }
            }

            override fun onAdImpression() {
                scope.launch {
                    trackImpression(adView)
                    bannerRefreshView.adListener?.onAdImpression()
                }
            }

            /**
             * Swaps in immediately only when an earlier refreshAd found nothing to show and left
             * the state READY_TO_ROTATE.
             */
            override fun onAdLoaded() {
                scope.launch {
                    intervals.resetAttempts()
                    loader.activate(adView)
                    if (state == State.READY_TO_ROTATE) {
                        if (loader.getActiveCount() > 0) {
                            refreshAd()
                        }
                    }
                    bannerRefreshView.adListener?.onAdLoaded()
                }
            }

            override fun onAdOpened() {
                bannerRefreshView.adListener?.onAdOpened()
            }

            override fun onAdSwipeGestureClicked() {
                bannerRefreshView.adListener?.onAdSwipeGestureClicked()
            }
        }
    }

    /**
     * Cancelling the scope also ends any pending refresh timer, load retry and visibility poll.
     */
    fun destroy() {
        loader.destroyAll()
        scope.cancel()
        job = null
        metrics.stop()
    }

    fun pause() {
        loader.pauseAll()
    }

    fun resume() {
        loader.resumeAll()
    }

    /**
     * Only the first view of a batch carries the refresh details, and the rest get a plain
     * request.
     */
    fun loadAdViews(count: Int = 1, refreshRatePercentage: Int? = null, elapsedTime: Int? = null, adSourceId: String? = null) {
        repeat(count) { index ->
            val adView = AdView(bannerRefreshView.context).apply {
                adUnitId = bannerRefreshView.adUnitId
                bannerRefreshView.adSize?.let { setAdSize(it) }
                adListener = createAdListener(this)
                setOnPaidEventListener(object : OnPaidEventListener {
                    override fun onPaidEvent(adValue: AdValue) {
                        bannerRefreshView.onPaidEventListener?.onPaidEvent(adValue)
                    }
                })
            }

            val adRequest = if (index == 0) {

                buildAdRequest(
                    refreshRatePercentage = refreshRatePercentage,
                    elapsedTime = elapsedTime,
                    adSourceId = adSourceId
                )

            } else {
                buildAdRequest()
            }

            adView.loadAd(adRequest)

            // Each view goes to the pool as soon as its load starts, and onAdLoaded activates it
            // later.
            scope.launch {
                loader.release(adView)
            }
        }
    }

    /**
     * Ignores views that are not currently shown, and impressions that arrive while a timer is
     * pending. The interval is the ad source's override if present, else the default. For example,
     * a source mapped to 45 waits 45 s.
     */
    fun trackImpression(adView: AdView) {
        if (adView !== bannerRefreshView.currentAdView) return
        if (job?.isActive == true) return
        val adSourceId = adView.responseInfo?.loadedAdapterResponseInfo?.adSourceId
        val refreshRateSeconds = if (adSourceId != null) {
            configuration.adSourceRefreshRates[adSourceId] ?: configuration.refreshRateSeconds
        } else {
            configuration.refreshRateSeconds
        }
        Log.d("BannerRefresh", "Refresh interval is set to $refreshRateSeconds seconds.")

        state = State.ACTIVE
        job = scope.launch {
            delay(refreshRateSeconds * 1000L)
            // Clearing the job first matters because this coroutine is still active while
            // refreshAd runs. Without it, the next impression's trackImpression would return
            // early.
            job = null
            refreshAd()
        }
    }

    suspend fun refreshAd() {
        state = State.READY_TO_ROTATE
        val newAdView = loader.takeFirstActive()
        // The state stays READY_TO_ROTATE, so the next onAdLoaded calls refreshAd again.
        if (newAdView == null) {
            metrics.start()
            return
        }
        val currentAdView = bannerRefreshView.currentAdView
        state = State.WAITING_FOR_IMPRESSION
        bannerRefreshView.showAdView(newAdView)

        // On the first swap there is no previous ad to report on, so a plain replacement is
        // loaded.
        if (currentAdView == null) {
            loadAdViews()

        } else {
            val adSourceId = currentAdView.responseInfo?.loadedAdapterResponseInfo?.adSourceId
            val refreshRatePercentage = if (adSourceId != null) {
                configuration.adSourceRefreshRates[adSourceId] ?: configuration.refreshRateSeconds
            } else {
                configuration.refreshRateSeconds
            }

            val elapsedTimeSeconds = metrics.getElapsedSeconds()
            loadAdViews(
                refreshRatePercentage = refreshRatePercentage,
                elapsedTime = elapsedTimeSeconds,
                adSourceId = adSourceId
            )
        }

        metrics.reset()

        val adSourceId = newAdView.responseInfo?.loadedAdapterResponseInfo?.adSourceId

        // Ads from these two ad sources are not watched for visibility.
        if (adSourceId != "5450213213286189855" && adSourceId != "1215381445328257950") {
            // The loop checks every 5 s and ends only once the view is visible or the scope is
            // cancelled.
            while (true) {
                if (VisibilityChecker.INSTANCE.isAdVisible(newAdView)) {
                    trackImpression(newAdView)
                    break
                }
                delay(5000L)
            }
        }
    }

    companion object
}
