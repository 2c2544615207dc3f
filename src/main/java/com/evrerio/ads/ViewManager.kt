/*
 * Shares one View statically through a weak reference, so storing it does not keep the view alive.
 */
package com.evrerio.ads

import android.view.View
import java.lang.ref.WeakReference

class ViewManager {

    companion object {

        private var storedViewRef: WeakReference<View>? = null

        fun getStoredView(): View? {
            // Null if unset or already collected.
            return storedViewRef?.get()
        }

        fun setStoredView(storedView: View) {
            storedViewRef = WeakReference(storedView)
        }

    }

}
