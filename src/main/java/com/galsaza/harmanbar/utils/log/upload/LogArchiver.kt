package com.galsaza.harmanbar.utils.log.upload

import com.galsaza.harmanbar.utils.AppUtil
import java.io.File

/**
 * Freezes the log folder for an upload: a copy of it in ARCHIVE_DIR, so the upload reads a fixed set of files while
 * the app goes on logging.
 */
class LogArchiver {
    companion object {
        /**
         * Evaluated on first use of LogArchiver, so AppUtil.init must run before.
         */
        @JvmField
        val ARCHIVE_DIR: String = File(AppUtil.getContext().cacheDir, "log_archive").path
    }

    /** Replaces the archive with a copy of root; with no root folder the archive is left absent. */
    fun archive(root: String): File {
        val archive = File(ARCHIVE_DIR)
        // Deleting first keeps files removed from root since the last archive out of this one.
        archive.deleteRecursively()
        val source = File(root)
        if (source.isDirectory) source.copyRecursively(archive, overwrite = true)
        return archive
    }
}
