package com.huawei.hadoop.hbase.tools.common.expression;

import java.util.ArrayList;
import java.util.List;

import org.nutz.el.El;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites a rowkey or badlines expression of the XML mapping, which names columns by their
 * names, into a nutz El expression over variables that stand for the fields of a line. The
 * variable of a column is named after its 0-based field position, so two expressions that use
 * the same fields in the same way assemble to the same text. Names inside string literals, before
 * "(" (functions) and after "." (members) are left alone.
 */
public class AssembleHandler {
    private static final Logger LOG = LoggerFactory.getLogger(AssembleHandler.class);

    private final static String VARIABLE_PREFIX = "c_";

    /**
     * @param expr    the expression, e.g. "name + '_' + id"
     * @param columns the declared column names
     * @param types   their types, parallel to columns
     * @param indexs  their 1-based field indexes, parallel to columns
     * @return the assembled expression text, or null when it uses no column or cannot be read
     */
    public String assemble(String expr, List<String> columns, List<String> types, List<String> indexs) {
        return assemble(expr, columns, types, indexs, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Like the four-argument form, and fills, once for each column the expression uses, its type,
     * its 0-based field position and the variable that stands for it.
     *
     * @return the nutz El expression, or null when it uses no column or does not compile
     */
    public String assemble(String expr, List<String> allColumn, List<String> allType, List<String> allIndex,
                           List<String> types, List<Integer> indexs, List<String> replacers) {
        if (expr == null) {
            return null;
        }
        try {
            StringBuilder result = new StringBuilder(expr.length());
            int pos = 0;
            while (pos < expr.length()) {
                char ch = expr.charAt(pos);
                if (ch == '\'' || ch == '"') {
                    int end = endOfLiteral(expr, pos);
                    result.append(expr, pos, end);
                    pos = end;
                } else if (Character.isJavaIdentifierStart(ch)) {
                    int end = pos + 1;
                    while (end < expr.length() && Character.isJavaIdentifierPart(expr.charAt(end))) {
                        end++;
                    }
                    String name = expr.substring(pos, end);
                    int column = allColumn.indexOf(name);
                    if (column < 0 || isMember(expr, pos) || isFunction(expr, end)) {
                        result.append(name);
                    } else {
                        int index = Integer.parseInt(allIndex.get(column).trim()) - 1;
                        String replacer = VARIABLE_PREFIX + index;
                        if (!replacers.contains(replacer)) {
                            replacers.add(replacer);
                            indexs.add(index);
                            types.add(allType.get(column));
                        }
                        result.append(replacer);
                    }
                    pos = end;
                } else {
                    result.append(ch);
                    pos++;
                }
            }
            if (replacers.isEmpty()) {
                LOG.warn("Expression {} uses no column.", expr);
                return null;
            }
            String assembled = result.toString();
            new El(assembled);
            return assembled;
        } catch (RuntimeException e) {
            LOG.warn("Failed to assemble expression {}.", expr, e);
            return null;
        }
    }

    private static int endOfLiteral(String expr, int start) {
        char quote = expr.charAt(start);
        for (int i = start + 1; i < expr.length(); i++) {
            if (expr.charAt(i) == '\\') {
                i++;
            } else if (expr.charAt(i) == quote) {
                return i + 1;
            }
        }
        throw new IllegalArgumentException("Unclosed string literal in " + expr);
    }

    private static boolean isMember(String expr, int start) {
        int i = start - 1;
        while (i >= 0 && Character.isWhitespace(expr.charAt(i))) {
            i--;
        }
        return i >= 0 && expr.charAt(i) == '.';
    }

    private static boolean isFunction(String expr, int end) {
        int i = end;
        while (i < expr.length() && Character.isWhitespace(expr.charAt(i))) {
            i++;
        }
        return i < expr.length() && expr.charAt(i) == '(';
    }
}
