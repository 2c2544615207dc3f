/*
 * Keeps a weak handle to the activity currently resumed, updated by the lifecycle callbacks once
 * the object is registered with the Application. Separately stores per-post creation times in a
 * concurrent map so callers can ask whether a post is under ten minutes old.
 */
package com.norrator.getweatherAPP.report

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks the most-recently resumed Activity.
 * Also tracks post timestamps (postId → epochMs) and reports whether a post
 * was recorded within the last 10 minutes.
 */
object ActivityTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Weak so the tracker never keeps a closed activity in memory; volatile so reads on other
     * threads see the latest callback's write.
     */
    @Volatile private var resumedActivityRef: WeakReference<Activity>? = null

    val resumedActivity: Activity?
        get() = resumedActivityRef?.get()
            ?.takeIf { !it.isFinishing && !it.isDestroyed }

    // postId → epochMs of creation
    private val postTimestamps = ConcurrentHashMap<String, Long>()

    fun recordPost(postId: String) {
        postTimestamps[postId] = System.currentTimeMillis()
    }

    fun wasRecentlyPosted(postId: String): Boolean {
        val ts = postTimestamps[postId] ?: return false
        // The window is 600000 ms: recorded at 0, this returns true at 599999 and false at 600000.
        return System.currentTimeMillis() - ts < 10 * 60 * 1000L
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {
        // The identity check clears the reference only when the tracked activity pauses, leaving a
        // newer one alone.
        if (resumedActivityRef?.get() === activity) resumedActivityRef = null
    }
    override fun onActivityResumed(activity: Activity) {
        resumedActivityRef = WeakReference(activity)
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
}
