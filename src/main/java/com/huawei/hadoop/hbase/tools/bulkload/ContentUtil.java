package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.lang.model.SourceVersion;

/**
 * Small string and list checks shared by the import tools.
 */
public final class ContentUtil {
    private ContentUtil() {
    }

    /**
     * @return true for null or "".
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * @return true for null, "" or a string of white space only.
     */
    public static boolean isEmptyOrNullString(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNullList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEqual(String first, String second) {
        return Objects.equals(first, second);
    }

    /**
     * @return true when the name is a dotted sequence of Java identifiers, none of them a keyword,
     *         e.g. "my.pkg.Handler" but not "1bad.Name".
     */
    public static boolean isValidJavaClassName(String className) {
        return className != null && SourceVersion.isName(className);
    }

    /**
     * Drops tabs and line breaks, so that a message from outside prints as one line.
     */
    public static String replaceBlank(String str) {
        return str == null ? "" : str.replaceAll("[\t\r\n]", "");
    }

    public static IOException fixExceptionToIOE(Exception e) {
        return e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
    }
}
