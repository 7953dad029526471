/*
 * Encrypts or decrypts the files under a path in place with one fixed key, using AesCrypto's file
 * methods. Encryption writes each file to a sibling named "AES" plus the original name and then
 * deletes the original. Decryption strips every "AES" from the name, writes the plain file beside
 * the encrypted one and deletes the encrypted one. Both walk subdirectories recursively and skip
 * any whose lowercased name contains "firmware"; the "AES" marker in a file name decides which
 * pass touches it.
 */
package com.zentalia.statisticslibrary.utils;

import java.io.File;

public class DirectoryCipher {

    /**
     * Passed as fileKey to AesCrypto, which pads it if it is shorter than 16 characters; both
     * directions must use the same value.
     */
    private final static String KEY = "REPLACE_WITH_KEY";
    private final static String ALGORITHM = "AES";


    public void decryptFilesIn(String path) {
        File input = new File(path);

        if (input.isFile()) {
            String tempDir = input.getParent() + File.separator;
            // Names without the marker are treated as plain and left alone. replace removes every
            // occurrence, so "AESlog.txt" decrypts to "log.txt".
            if (!input.getName().contains("AES")) {
                return;
            }
            AesCrypto.decryptFile(input, input.getName().replace("AES", ""), tempDir, this.KEY);

            // The encrypted source is removed once decryptFile returns.
            input.delete();
        } else {
            File[] children = input.listFiles();
            // listFiles returns null for a non-directory or unreadable path, so a path that does
            // not exist results in no work.
            int len = children == null ? 0 : children.length;
            for (int i = 0; i < len; i++) {
                File file = children[i];
                if (file == null) {
                    continue;
                }
                if (file.isFile()) {
                    if (!file.getName().contains("AES")) {
                        continue;
                    }
                    String tempDir = file.getParent() + File.separator;
                    AesCrypto.decryptFile(file, file.getName().replace("AES", ""), tempDir, this.KEY);
                    file.delete();
                } else {
                    // Only child directories are checked for "firmware"; the starting path is
                    // always walked.
                    if (file.getName().toLowerCase().contains("firmware")) {
                        continue;
                    }
                    decryptFilesIn(file.getAbsolutePath());
                }
            }

        }

    }

    public void encryptFilesIn(String path) {
        File input = new File(path);
        if (input.isFile()) {
            if (input.getName().contains("AES")) {
                return;
            }
            // tempDir ends in "AES" with no trailing separator, so encryptFile's tempDir+fileName
            // puts the prefix on the name in the same folder: /logs/a.txt becomes /logs/AESa.txt.
            String tempDir = input.getParent() + File.separator + "AES";
            AesCrypto.encryptFile(input, input.getName(), tempDir, this.KEY);
            input.delete();
        } else {
            File[] children = input.listFiles();
            int len = children == null ? 0 : children.length;
            for (int i = 0; i < len; i++) {
                File file = children[i];
                if (file == null) {
                    continue;
                }

                if (file.isFile()) {
                    // Files that already carry the marker are skipped, so a second pass does not
                    // encrypt earlier output again.
                    if (file.getName().contains("AES")) {
                        continue;
                    }
                    String tempDir = file.getParent() + File.separator + "AES";
                    AesCrypto.encryptFile(file, file.getName(), tempDir, this.KEY);
                    file.delete();
                } else {
                    if (file.getName().toLowerCase().contains("firmware")) {
                        continue;
                    }
                    encryptFilesIn(file.getAbsolutePath());
                }
            }

        }
    }
}
