/* Stand-in for the VPN core's guard that keeps one live instance of an activity. */
package com.github.shadowsocks.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

object SingleInstanceActivity {
    private val active = HashSet<Class<*>>()

    /** Null, with the new activity finished, while one of its class is alive; the activity otherwise. */
    fun check(activity: AppCompatActivity): AppCompatActivity? {
        if (!active.add(activity.javaClass)) {
            activity.finish()
            return null
        }
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) active.remove(activity.javaClass)
        })
        return activity
    }
}
