/*
 * Registers the app's React Native native modules, including RNBLEManager, each built with the
 * same ReactApplicationContext.
 */
package com.galsaza.harmanbar.rn

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * 包管理
 */
class RNBLEPackage :ReactPackage{
    /**
     * A new set of module instances is created on every call, in this order.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val modules = mutableListOf<NativeModule>()
        modules.add(RNAlexaManager(reactContext))
        modules.add(RNAppManager(reactContext))
        modules.add(RNBLEManager(reactContext))
        modules.add(RNSetupManager(reactContext))
        modules.add(LPNetworkObserverRN(reactContext))
        modules.add(FeedBackRNManager(reactContext))
        return modules
    }

    /**
     * No native views are exposed, so this list is empty.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
