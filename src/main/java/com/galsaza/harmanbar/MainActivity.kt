package com.galsaza.harmanbar

import android.os.Bundle
import android.view.View
import com.facebook.react.ReactActivity
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String? {
        return "rn_harmanbar"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreen.show(this, R.style.SplashScreenTheme, false)
        // The splash screen is shown before super.onCreate so it covers the window while React
        // Native starts loading.
        super.onCreate(savedInstanceState)
    }

    // Looks up a view by id, remembering the result for later calls
    fun getCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A cached null is indistinguishable from a missing entry, so an id that findViewById
        // cannot resolve is looked up again on every call.
        var view = viewCache!![resId]
        if (view == null) {
            view = findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }

    fun clearCachedViews() {
        viewCache?.clear()
    }
}
