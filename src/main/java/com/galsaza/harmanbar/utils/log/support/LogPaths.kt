package com.galsaza.harmanbar.utils.log.support

import com.galsaza.harmanbar.utils.AppUtil
import java.io.File

/**
 * Built on first use, so AppUtil.init must run first. The path ends with a separator.
 */
object LogPaths {
    /** The folder the app's logs are written to (and that feedback uploads). */
    @JvmField
    val LOG_ROOT_DIR: String = File(AppUtil.getContext().filesDir, "log").path + File.separator
}
