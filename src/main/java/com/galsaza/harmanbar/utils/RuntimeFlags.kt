package com.galsaza.harmanbar.utils

/**
 * Switches read at run time. One flag picks the discovery path: NSD (the default) or the LPServiceManager engine;
 * the system property "harmanbar.nsd" set to false picks the latter. Mock mode ("harmanbar.mock") is off by default.
 */
object RuntimeFlags {
    @JvmStatic
    val isNsdEnabled: Boolean
        get() = System.getProperty("harmanbar.nsd", "true").toBoolean()

    @JvmStatic
    fun isEnabled(): Boolean = isNsdEnabled

    @JvmStatic
    fun isMockMode(): Boolean = System.getProperty("harmanbar.mock", "false").toBoolean()
}
