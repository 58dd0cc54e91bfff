package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers for the outputs of the import jobs.
 */
public final class PackageUtil {
    private static final Logger LOG = LoggerFactory.getLogger(PackageUtil.class);

    private PackageUtil() {
    }

    /**
     * Merges the files directly under dir, such as the bad-line files of each task, into one file
     * named fileName in the same directory. A directory that does not exist is left alone.
     *
     * @param deleteParts whether the merged files are removed afterwards
     */
    public static void combineFiles(Configuration conf, String dir, String fileName, boolean deleteParts)
            throws IOException {
        Path dirPath = new Path(dir);
        FileSystem fs = dirPath.getFileSystem(conf);
        if (!fs.exists(dirPath)) {
            LOG.info("Nothing to combine in {}.", dir);
            return;
        }
        Path target = new Path(dirPath, fileName);
        FileStatus[] parts = fs.listStatus(dirPath, path -> !path.getName().equals(fileName));
        try (OutputStream out = fs.create(target, false)) {
            for (FileStatus part : parts) {
                if (part.isFile()) {
                    try (InputStream in = fs.open(part.getPath())) {
                        IOUtils.copyBytes(in, out, conf, false);
                    }
                }
            }
        }
        if (deleteParts) {
            for (FileStatus part : parts) {
                if (part.isFile()) {
                    fs.delete(part.getPath(), false);
                }
            }
        }
        LOG.info("Combined {} files into {}.", parts.length, target);
    }
}
