package com.syvetix.file;

import com.syvetix.util.DateUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends log text to one file a day, named after the date ("2020-01-02.log"), in the given folder.
 */
public class LogFileWriter {
	private final String logDirPath;

	public LogFileWriter(String logDirPath) {
		this.logDirPath = logDirPath;
	}

	public void write(String text) {
		File dir = new File(logDirPath);
		// A folder that cannot be made drops the text without an error.
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		// Opened in append mode and closed on every call, so each write of the day adds to the
		// same file.
		try (FileWriter writer = new FileWriter(new File(dir, DateUtils.getCurrentDate() + ".log"), true)) {
			writer.write(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
