/*
 * Reads each text line, matches it to one parsed import rule by its field count, builds the row
 * key and cells, and hands them to emit, which a subclass can override to change what is written.
 * setup must run first: it fills the rules, the family and qualifier pairs, the separator, the
 * flags and any user handlers that map and toCells read on every line. Any unchecked failure on a
 * line goes to badLine, which opens the bad-lines file on first use and keeps it open until
 * cleanup closes it.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.nutz.lang.Lang;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default mapper of ImportData. Each line is split on import.separator and handled by the import
 * element of the XML whose column_num equals its field count: one cell per normal qualifier and
 * per composite, under the row key that the rowkey expression or the user rowkey class gives.
 * Each cell goes out as the row key and the cell's bytes, for ImportSortReducer. A line that no
 * import fits, whose fields do not parse as their types, or that the badlines expression marks,
 * is a bad line: it is counted, written to the bad-lines output when one is set, and fails the
 * task when import.skip.bad.lines is false.
 */
public class ImportDataMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, Object> {
    private static final Logger LOG = LoggerFactory.getLogger(ImportDataMapper.class);

    final static String COUNTER_GROUP = "ImportData";
    final static String BAD_LINES_COUNTER = "BAD_LINES";

    private RegulationDomain[] regulations;
    /**
     * Keyed by import id; entry i is {family, qualifier}, the first columnIndex.length entries for
     * the normal columns in order and the rest for the composites in order, as toCells reads them.
     */
    private final Map<String, List<byte[][]>> qualifiers = new HashMap<>();
    /**
     * Matched byte by byte in split, so a separator of several bytes works as one.
     */
    private byte[] separator;
    private boolean skipBadLines;
    private boolean skipEmptyColumns;
    private long timestamp;
    /**
     * When set, userRowkeyHandler replaces the rowkey expression for every line and
     * userCompositeHandler replaces every per-composite handler of the matched import.
     */
    private CompositeHandlerInterface userRowkeyHandler;
    private CompositeHandlerInterface userCompositeHandler;
    private OutputStream badLinesOut;

    @Override
    protected void setup(Context context) throws IOException {
        Configuration conf = context.getConfiguration();
        boolean userRowkey = conf.getBoolean(ImportData.USER_DEFINED_ROWKEY, false);
        boolean userComposite = conf.getBoolean(ImportData.USER_DEFINED_COMPOSITE_COLUMN, false);
        ImportData.Parser parser = new ImportData.Parser(conf);
        regulations = parser.getRegulations(userRowkey, userComposite);
        parser.getQualifiers(qualifiers);

        // The separator is stored Base64-encoded, so it can hold any bytes; when it is absent, the
        // UTF-8 bytes of the default separator are used.
        String encodedSeparator = conf.get(ImportData.SEPARATOR_CONF_KEY);
        separator = encodedSeparator == null ? Bytes.toBytes(ImportData.DEFAULT_SEPARATOR)
                : Base64.getDecoder().decode(encodedSeparator);
        skipBadLines = conf.getBoolean(ImportData.SKIP_LINES_CONF_KEY, true);
        skipEmptyColumns = conf.getBoolean(ImportData.SKIP_EMPTY_COLUMNS, false);
        timestamp = conf.getLong(ImportData.USER_DEFINED_TS, HConstants.LATEST_TIMESTAMP);
        if (userRowkey) {
            userRowkeyHandler = newUserHandler(conf.get(ImportData.ROWKEY_CLASS_KEY));
        }
        if (userComposite) {
            userCompositeHandler = newUserHandler(conf.get(ImportData.COMPOSITE_COLUMN_CLASS_KEY));
        }
    }

    /**
     * User classes come from the jars shipped with the job, which the task's context class loader
     * holds.
     */
    private static CompositeHandlerInterface newUserHandler(String className) throws IOException {
        // Initializing the class runs its static initializers; a missing class or a failing or
        // missing no-argument constructor becomes an IOException, which fails setup.
        try {
            return (CompositeHandlerInterface) Class.forName(className, true,
                    Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Fail to load the user class " + className, e);
        }
    }

    @Override
    protected void map(LongWritable offset, Text line, Context context) throws IOException, InterruptedException {
        // The backing array of a Text can hold stale bytes past getLength, so the length is passed
        // explicitly.
        String[] fields = split(line.getBytes(), line.getLength(), separator);
        byte[] row;
        List<KeyValue> cells;
        try {
            // Example: "a,b,c" with separator "," gives 3 fields, so the import whose column_num
            // is 3 is used; if none has 3, the line is bad.
            RegulationDomain regulation = findRegulation(fields.length);
            // Boolean.TRUE.equals counts a null or non-boolean result as not bad; the check runs
            // before the row key is built, so a marked line costs no further work.
            if (regulation.isHasBadlines() && Boolean.TRUE.equals(regulation.getBadlines().eval(
                    context(regulation.getBadlinesIndex(), regulation.getBadlinesReplacer(),
                            regulation.getBadlinesType(), fields)))) {
                throw new IllegalArgumentException("The badlines expression marks the line.");
            }
            row = userRowkeyHandler != null ? userRowkeyHandler.handle(fields)
                    : Bytes.toBytes(String.valueOf(regulation.getRowkey().eval(context(regulation.getRowkeyIndex(),
                    regulation.getRowkeyReplacer(), regulation.getRowkeyType(), fields))));
            cells = toCells(regulation, row, fields);
        } catch (RuntimeException e) {
            badLine(context, line, e);
            return;
        }
        if (!cells.isEmpty()) {
            emit(context, row, cells);
        }
    }

    /**
     * Writes the cells of one good line.
     */
    protected void emit(Context context, byte[] row, List<KeyValue> cells) throws IOException, InterruptedException {
        // One key object serves all cells of the line; each value is the whole KeyValue
        // serialization, which ImportSortReducer turns back into a cell with new KeyValue(bytes).
        ImmutableBytesWritable key = new ImmutableBytesWritable(row);
        for (KeyValue cell : cells) {
            context.write(key, new ImmutableBytesWritable(cell.getBuffer(), cell.getOffset(), cell.getLength()));
        }
    }

    /**
     * Rules are tried in array order, so when two imports share a column_num the earlier one
     * always wins.
     */
    private RegulationDomain findRegulation(int fieldCount) {
        for (RegulationDomain regulation : regulations) {
            if (regulation.getColumnsNum() == fieldCount) {
                return regulation;
            }
        }
        throw new IllegalArgumentException("No import has " + fieldCount + " columns.");
    }

    /**
     * Example: replacers {"a","b"}, indexes {0,3}, types {INT,STRING} on fields {"7","x","y","z"}
     * bind a to Integer 7 and b to "z"; a field that fails to parse throws and makes the line bad.
     */
    private static org.nutz.lang.util.Context context(Integer[] indexes, String[] replacers,
                                                      ColumnTypeEnum[] types, String[] fields) {
        org.nutz.lang.util.Context elContext = Lang.context();
        for (int i = 0; i < indexes.length; i++) {
            elContext.set(replacers[i], types[i].parse(fields[indexes[i]]));
        }
        return elContext;
    }

    private List<KeyValue> toCells(RegulationDomain regulation, byte[] row, String[] fields) {
        List<byte[][]> familyQualifiers = qualifiers.get(regulation.getId());
        Integer[] columnIndex = regulation.getColumnIndex();
        List<KeyValue> cells = new ArrayList<>(familyQualifiers.size());
        for (int i = 0; i < columnIndex.length; i++) {
            String field = fields[columnIndex[i]];
            // Only normal columns are skipped when empty; composites always get all their fields,
            // empty or not.
            if (skipEmptyColumns && field.isEmpty()) {
                continue;
            }
            byte[] value = ColumnTypeEnum.toBytes(regulation.getColumnType()[i].parse(field));
            cells.add(new KeyValue(row, familyQualifiers.get(i)[0], familyQualifiers.get(i)[1], timestamp, value));
        }
        Integer[][] compositeIndex = regulation.getCompositeColumnIndex();
        for (int i = 0; i < compositeIndex.length; i++) {
            String[] values = new String[compositeIndex[i].length];
            for (int j = 0; j < values.length; j++) {
                values[j] = fields[compositeIndex[i][j]];
            }
            CompositeHandlerInterface handler = userCompositeHandler != null ? userCompositeHandler
                    : regulation.getCompositeColumnHandler()[i];
            // Composite i uses the pair after the normal ones: with 3 normal columns, composite 0
            // takes entry 3.
            byte[][] familyQualifier = familyQualifiers.get(columnIndex.length + i);
            cells.add(new KeyValue(row, familyQualifier[0], familyQualifier[1], timestamp, handler.handle(values)));
        }
        return cells;
    }

    /**
     * Splits a line on a byte sequence, keeping empty fields; each field is read as UTF-8.
     */
    static String[] split(byte[] line, int length, byte[] separator) {
        List<String> fields = new ArrayList<>();
        int start = 0;
        // Example: "a||b|" with separator "|" gives "a", "", "b", ""; the final add keeps the
        // trailing empty field, and an empty line gives one empty field.
        for (int i = 0; i + separator.length <= length; i++) {
            if (Bytes.equals(line, i, separator.length, separator, 0, separator.length)) {
                fields.add(new String(line, start, i - start, StandardCharsets.UTF_8));
                start = i + separator.length;
                // Resumes right after the separator so matches never overlap: "|||" with "||"
                // gives "" and "|".
                i = start - 1;
            }
        }
        fields.add(new String(line, start, length - start, StandardCharsets.UTF_8));
        return fields.toArray(new String[0]);
    }

    private void badLine(Context context, Text line, RuntimeException reason) throws IOException {
        context.getCounter(COUNTER_GROUP, BAD_LINES_COUNTER).increment(1);
        Configuration conf = context.getConfiguration();
        String badLinesDir = conf.get(ImportData.BAD_LINES_OUTPUT_KEY);
        if (badLinesDir != null) {
            if (badLinesOut == null) {
                // One file per task attempt, named by its attempt id, so concurrent or retried
                // attempts never share a file; an older file of that name is overwritten.
                Path file = new Path(badLinesDir, ImportData.BADLINES + "_" + context.getTaskAttemptID());
                badLinesOut = FileSystem.get(file.toUri(), conf).create(file, true,
                        conf.getInt(ImportData.BADLINE_BUFFER_SIZE_CONF, ImportData.DEFAULT_BUFFER_SIZE));
            }
            badLinesOut.write(line.getBytes(), 0, line.getLength());
            badLinesOut.write('\n');
        }
        // The line has already been counted and written, so a failing task still leaves it in the
        // bad-lines output.
        if (!skipBadLines) {
            throw new IOException("Bad line: " + line, reason);
        }
        LOG.warn("Bad line skipped: {}", reason.getMessage());
    }

    @Override
    protected void cleanup(Context context) throws IOException {
        // Closing flushes the buffered bad lines; the stream is opened only by badLine, so it
        // stays null in tasks with no bad lines.
        if (badLinesOut != null) {
            badLinesOut.close();
        }
    }
}
