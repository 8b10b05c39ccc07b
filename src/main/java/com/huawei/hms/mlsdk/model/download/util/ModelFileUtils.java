/*
 * Helpers for downloaded model files: SHA-256 of a single file or a whole folder tree as lowercase
 * hex, recursive delete, and zip extraction into a target directory. Folder hashing lists the
 * tree, hashes each file, joins the hex strings and hashes the joined text once more. Failures are
 * mostly logged through SmartLog and reported as a null or false result rather than thrown; only
 * an entry name containing "../" makes unzipFile throw.
 */
package com.huawei.hms.mlsdk.model.download.util;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.common.MLException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers for downloaded models: SHA-256 hashing, recursive delete and unzip.
 */
public class ModelFileUtils {

    private static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        String byteToHex;
        for (int index = 0; index < bytes.length; index++) {
            // Masking with 0xFF turns a signed byte into 0..255, so -1 becomes "ff" and not a
            // negative value's hex.
            byteToHex = Integer.toHexString(bytes[index] & 0xFF);
            // Single-digit results are padded, so byte 10 gives "0a"; each byte yields two
            // characters, and a 32-byte SHA-256 digest yields 64.
            if (byteToHex.length() == 1) {
                stringBuilder.append('0');
            }
            stringBuilder.append(byteToHex);
        }
        return stringBuilder.toString();
    }

    // Used to get the sha256 value of the specified file.
    public static String getFileSha256(File file) {
        String fileHash256 = null;
        // Null, missing or directory arguments skip hashing and return null.
        if (file != null && file.isFile()) {
            MessageDigest digest = null;
            FileInputStream input = null;
            byte[] bufferByte = new byte[1024];
            int len = 0;
            try {
                digest = MessageDigest.getInstance("SHA-256");
                input = new FileInputStream(file);
                // The file is fed to the digest in 1024-byte chunks, so large files are never held
                // in memory whole.
                while ((len = input.read(bufferByte, 0, 1024)) != -1) {
                    digest.update(bufferByte, 0, len);
                }
                fileHash256 = bytesToHex(digest.digest());
            } catch (NoSuchAlgorithmException | IOException e1) {
                SmartLog.e("MLSDK_MODEL_Sha256Utils", "getFileSha256 failed: " + e1.getMessage());
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e2) {
                    SmartLog.e("MLSDK_MODEL_Sha256Utils", "getFileSha256 failed " + e2.getMessage());
                }
            }
        }
        return fileHash256;
    }

    /**
     * recursively iterating through all files in the target folder,
     * and storing them into a List container
     */
    private static List<File> listFilesRecursive(File root) {
        List<File> result = new ArrayList<>();
        // listFiles returns null for a non-directory or unreadable path, which yields an empty
        // list.
        File[] children = root.listFiles();
        if (children == null) {
            return Collections.emptyList();
        }
        for (File child : children) {
            // Entries are added in pre-order: each directory comes before its own contents, and
            // directories themselves are included.
            result.add(child);
            if (child.isDirectory()) {
                result.addAll(listFilesRecursive(child));
            }
        }
        return result;
    }

    // Calculate the sha256 value of a folder.
    public static String getFolderSha256(File folder) {
        StringBuilder stringBuilder = new StringBuilder();
        List<File> fileList = listFilesRecursive(folder);
        for (File file : fileList) {
            // getFileSha256 returns null for a directory entry, and appending a null String adds
            // the four characters "null", so directories still affect the folder hash.
            String fileSha256 = getFileSha256(file);
            stringBuilder.append(fileSha256);
        }
        // An empty folder produces an empty string, which getSha256ByString turns into null.
        return getSha256ByString(stringBuilder.toString());
    }


    // Used to get the sha256 of a certain character.
    private static String getSha256ByString(String stringVal) {
        String stringSha256 = null;
        // Null or empty input skips hashing; the method then returns null.
        if (stringVal != null && !stringVal.isEmpty()) {
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-256");
                byte[] hashVal = digest.digest(stringVal.getBytes(StandardCharsets.UTF_8));
                stringSha256 = bytesToHex(hashVal);
            } catch (NoSuchAlgorithmException e) {
                SmartLog.e("MLSDK_MODEL_Sha256Utils", "getSha256ByString failed: " + e.getMessage());
            }
        }
        if (stringSha256 != null && !stringSha256.isEmpty()) {
            return stringSha256;
        }
        return null;
    }

    public static boolean deleteRecursively(File file) {
        // A missing path counts as already deleted. The argument must not be null.
        if (!file.exists()) {
            return true;
        }
        // If file file is directory, process the included contents, otherwise,
        // perform the delete directly
        if (file.isDirectory()) {
            String[] childNames = file.list();
            if (childNames != null) {
                for (String item : childNames) {
                    // The first child that cannot be deleted stops the walk with false; children
                    // removed before it stay removed.
                    if (deleteRecursively(new File(file, item))) {
                        continue;
                    }
                    return false;
                }
            }
        }
        // the directory has already been processed to be empty or is not a directory.
        // at this point, you can delete the file directly.
        return file.delete();
    }

    public static void unzipFile(File zipFile, File targetFile) throws MLException {
        // A null archive is a silent no-op; targetFile is expected to be an existing directory.
        if (zipFile == null) {
            return;
        }
        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;

        try {
            fileInputStream = new FileInputStream(zipFile);
            zipInputStream = new ZipInputStream(fileInputStream);

            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                String zipEntryName = zipEntry.getName();
                // Any entry whose name contains "../" aborts the whole extraction with MLException
                // code 2; files already written stay on disk.
                if (zipEntryName.contains("../")) {
                    SmartLog.w("MLSDK_MODEL_FileFolderUtils", "The unzip path invalid, stop unzip");
                    throw new MLException("The unzip path invalid, stop unzip", 2);
                }

                // The output path is built by string concatenation, so the entry name's own
                // slashes become subdirectories under targetFile.
                String fullFilePath = targetFile + File.separator + zipEntryName;
                if (!zipEntry.isDirectory()) {
                    extractFile(zipInputStream, fullFilePath);
                } else {
                    File dir = new File(fullFilePath);
                    // mkdir creates only one level, so a directory entry works only if its parent
                    // already exists. A false result ends the loop without an exception, and later
                    // entries are not extracted.
                    if (!dir.mkdir()) {
                        SmartLog.e("MLSDK_MODEL_FileFolderUtils", "unZipFile mkdir failed");
                        break;
                    }
                }

                // Closing the entry before getNextEntry advances the stream past any unread data
                // of the current entry.
                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }
        } catch (IOException e) {
            SmartLog.e("MLSDK_MODEL_FileFolderUtils", "unZipFile failed: " + e.getMessage());
        } finally {
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
            } catch (IOException e1) {
                SmartLog.e("MLSDK_MODEL_FileFolderUtils", "copyFile close failed: " + e1.getMessage());
            } finally {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e2) {
                    SmartLog.e("MLSDK_MODEL_FileFolderUtils", "copyFile close failed: " + e2.getMessage());
                }
            }
        }
    }

    private static void extractFile(ZipInputStream zipInputStream, String filePath) {
        if (zipInputStream == null) {
            SmartLog.e("MLSDK_MODEL_FileFolderUtils", "ZipInputStream can not null");
            return;
        }

        // The whole path, including the target directory, must consist only of letters, digits,
        // underscore, slash, hyphen and dot. For example "/data/models/a.bin" passes, but
        // "/data/my models/a.bin" fails because of the space, and that entry is skipped without an
        // error to the caller.
        if (!Pattern.matches("^[0-9A-Za-z_/\\-.]+$", filePath)) {
            SmartLog.e("MLSDK_MODEL_FileFolderUtils", "extractFile untrusted file: " + filePath);
            return;
        }

        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // FileOutputStream creates or truncates the file but not its parent directories, so
            // those must come from earlier directory entries.
            fileOutputStream = new FileOutputStream(filePath);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            byte[] buffer = new byte[1024];
            int length = 0;
            // Read returns -1 at the end of the current zip entry, not the archive, so only this
            // entry's bytes are copied.
            while ((length = zipInputStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            SmartLog.e("MLSDK_MODEL_FileFolderUtils", "extractFile failed");
        } finally {
            try {
                if (bufferedOutputStream != null) {
                    // Closing the buffered stream first flushes its remaining bytes to the file.
                    bufferedOutputStream.close();
                }
            } catch (IOException e1) {
                SmartLog.e("MLSDK_MODEL_FileFolderUtils", "copyFile close failed: " + e1.getMessage());
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e2) {
                    SmartLog.e("MLSDK_MODEL_FileFolderUtils", "copyFile close failed: " + e2.getMessage());
                }
            }
        }
    }
}
