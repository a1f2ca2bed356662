/*
 * Stand-in for the product's redirect and sync server (test code, never part of the app): the line-based
 * sync text of the binary protocol. The server side writes what the app's sync/InputReader reads
 * (VERSION=, CMD=, T=, TF=, RO=, V=, #!#!--END--!#!#; "|?|" between values, "$#!NL!#$" for a newline in a
 * value, RO=3 deletes, any other RO upserts) and reads what the app's sync/OutputWriter and
 * app/AppSyncProcessDb.unload* write (VERSION=2, LASTUPDATED=, then per table TH=, T=, TF=, TFT=, TKF=, TKT=
 * and RO=0 / V= / VK= per row). Table and column names are lower-cased, as InputReader does.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class SyncText {

    static final String SEP = "|?|";
    static final String END = "#!#!--END--!#!#";
    static final String NL = "$#!NL!#$";

    private SyncText() {
    }

    /** One table row held by the server, with the store version it was last changed at. */
    static final class Row {
        final Map<String, String> values;
        final long version;
        final boolean deleted;

        Row(Map<String, String> values, long version, boolean deleted) {
            this.values = values;
            this.version = version;
            this.deleted = deleted;
        }
    }

    /** A table the server sends: its columns (union of all rows, in order), key columns and rows by key. */
    static final class Table {
        final List<String> columns = new ArrayList<>();
        final List<String> keys = new ArrayList<>();
        final Map<String, Row> rows = new LinkedHashMap<>();

        String keyOf(Map<String, String> values) {
            StringBuilder sb = new StringBuilder();
            for (String k : keys) {
                sb.append(values.getOrDefault(k, "")).append(SEP);
            }
            return sb.toString();
        }
    }

    /** Parsed rows of one table of an incoming payload: upserts (RO other than 3) and deletes (RO=3). */
    static final class Block {
        final String table;
        final List<String> keys = new ArrayList<>();
        final List<Map<String, String>> upserts = new ArrayList<>();
        final List<Map<String, String>> deletes = new ArrayList<>();

        Block(String table) {
            this.table = table;
        }
    }

    /**
     * Reads sync text in either direction's form: T starts a table, TF names the columns, TKF the keys,
     * RO sets the operation for the following V lines; other lines (VERSION, LASTUPDATED, TH, TFT, TKT,
     * VK, CMD, the end marker) carry nothing to store. A V line whose value count differs from TF fails.
     */
    static List<Block> parse(String text) {
        List<Block> blocks = new ArrayList<>();
        Block block = null;
        List<String> columns = null;
        int op = -1;
        for (String line : text.split("\n")) {
            if (line.startsWith("T=")) {
                block = new Block(line.substring(2).trim().toLowerCase());
                blocks.add(block);
                columns = null;
                op = -1;
            } else if (block != null && line.startsWith("TF=")) {
                columns = lower(split(line.substring(3)));
            } else if (block != null && line.startsWith("TKF=")) {
                block.keys.addAll(lower(split(line.substring(4))));
            } else if (block != null && line.startsWith("RO=")) {
                op = Integer.parseInt(line.substring(3).trim());
            } else if (line.startsWith("V=")) {
                List<String> values = split(line.substring(2));
                if (block == null || columns == null || op < 0 || values.size() != columns.size()) {
                    throw new IllegalArgumentException("bad sync text line: " + line);
                }
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    row.put(columns.get(i), values.get(i).replace(NL, "\n"));
                }
                (op == 3 ? block.deletes : block.upserts).add(row);
            }
        }
        return blocks;
    }

    /** Appends one table in InputReader's form: T, TF, then an RO line before each run of upserts or deletes. */
    static void writeTable(StringBuilder sb, String name, List<String> columns, List<Row> rows) {
        if (rows.isEmpty()) {
            return;
        }
        sb.append("T=").append(name).append('\n');
        sb.append("TF=").append(String.join(SEP, columns)).append('\n');
        int op = -1;
        for (Row row : rows) {
            int rowOp = row.deleted ? 3 : 1;
            if (rowOp != op) {
                sb.append("RO=").append(rowOp).append('\n');
                op = rowOp;
            }
            sb.append("V=");
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    sb.append(SEP);
                }
                sb.append(row.values.getOrDefault(columns.get(i), "").replace("\n", NL));
            }
            sb.append('\n');
        }
    }

    static String begin(boolean deleteAll) {
        return "VERSION=2\n" + (deleteAll ? "CMD=DELETE_ALL\n" : "");
    }

    static String end(StringBuilder sb) {
        return sb.append(END).append('\n').toString();
    }

    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        int from = 0;
        int at;
        while ((at = s.indexOf(SEP, from)) >= 0) {
            out.add(s.substring(from, at));
            from = at + SEP.length();
        }
        out.add(s.substring(from));
        return out;
    }

    private static List<String> lower(List<String> names) {
        List<String> out = new ArrayList<>(names.size());
        for (String n : names) {
            out.add(n.trim().toLowerCase());
        }
        return out;
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    static String gunzip(byte[] data) throws IOException {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new String(gz.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static List<String> list(String... names) {
        return new ArrayList<>(Arrays.asList(names));
    }
}
