package com.syvetix.util;

import java.io.File;
import java.io.FilenameFilter;

public class FileUtils {

	/** Deletes the files in the folder that the filter accepts. */
	public static void deleteFiles(String dirPath, FilenameFilter filter) {
		// A null path, or one that is not a readable folder, deletes nothing.
		File[] files = dirPath == null ? null : new File(dirPath).listFiles(filter);
		if (files == null) {
			return;
		}
		for (File file : files) {
			file.delete();
		}
	}

	/** "crash-2020-01-01.log" gives "crash-2020-01-01". */
	public static String getFileNameWithoutExtension(String fileName) {
		// Only the last dot counts: "a.b.log" gives "a.b".
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}
}
