/*
 * Registers with React Native as a package that adds nothing: both factory methods return empty
 * lists, so no native module or view manager comes from it.
 */
package com.galsaza.harmanbar.view.rnView

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The app's own native views: none so far.
 */
class RnViewPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
