package com.huawei.hadoop.hbase.tools;

import java.io.File;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/**
 * Helpers shared by the HBase tools.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * @param file   the file or directory to create
     * @param isFile true for a file (owner read and write), false for a directory (owner all)
     * @return the owner-only permissions for creating it
     */
    public static FileAttribute<Set<PosixFilePermission>> getDefaultFileAttribute(File file, boolean isFile) {
        return PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(isFile ? "rw-------" : "rwx------"));
    }
}
