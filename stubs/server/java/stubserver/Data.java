// Part of the stand-in for the company's web server: its data, read from plain files.
// stubs/server/data/<name>.tsv holds a table (first line = column names, tab-separated; blank lines and lines starting with "#" skipped);
// stubs/server/files/ holds documents and photos served by path. System property stub.dir replaces stubs/server.
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Data {
    private static final Map<String, List<Map<String, String>>> tables = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> columns = new ConcurrentHashMap<>();

    private Data() {
    }

    /** The stub's folder: stubs/server, or the stub.dir system property. */
    public static File root() {
        return new File(System.getProperty("stub.dir", "stubs/server"));
    }

    /** The rows of data/<name>.tsv, kept in memory; a missing file gives an empty table. */
    public static List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name.toLowerCase(), k -> load(name));
    }

    /** Rows whose column (any case) equals value (any case). */
    public static List<Map<String, String>> rows(String name, String column, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : table(name))
            if (value != null && value.equalsIgnoreCase(get(row, column)))
                found.add(row);
        return found;
    }

    public static void append(String name, Map<String, String> row) {
        table(name).add(row);
    }

    /** The column names of a table in file order. */
    public static List<String> columns(String name) {
        table(name);
        List<String> c = columns.get(name.toLowerCase());
        return c == null ? Collections.<String>emptyList() : c;
    }

    public static boolean exists(String name) {
        return new File(root(), "data/" + name + ".tsv").isFile();
    }

    /** Names of the tables whose file name starts with prefix (any case). */
    public static List<String> tables(String prefix) {
        List<String> names = new ArrayList<>();
        String[] list = new File(root(), "data").list();
        if (list != null) {
            Arrays.sort(list);
            for (String f : list)
                if (f.endsWith(".tsv") && f.toLowerCase().startsWith(prefix.toLowerCase()))
                    names.add(f.substring(0, f.length() - 4));
        }
        return names;
    }

    /** A column's value looked up without regard to case, or null. */
    public static String get(Map<String, String> row, String column) {
        for (Map.Entry<String, String> e : row.entrySet())
            if (e.getKey().equalsIgnoreCase(column))
                return e.getValue();
        return null;
    }

    /** The bytes of files/<relPath>, or null when there is no such file (paths outside files/ are refused). */
    public static byte[] file(String relPath) {
        try {
            File base = new File(root(), "files").getCanonicalFile();
            File f = new File(base, relPath).getCanonicalFile();
            if (!f.getPath().startsWith(base.getPath() + File.separator) || !f.isFile())
                return null;
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            return null;
        }
    }

    private static List<Map<String, String>> load(String name) {
        List<Map<String, String>> rows = new CopyOnWriteArrayList<>();
        File f = new File(root(), "data/" + name + ".tsv");
        if (!f.isFile())
            return rows;
        try {
            List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            List<String> header = null;
            for (String line : lines) {
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                String[] cells = line.split("\t", -1);
                if (header == null) {
                    header = Arrays.asList(cells);
                    columns.put(name.toLowerCase(), header);
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.size(); i++)
                    row.put(header.get(i), i < cells.length ? cells[i] : "");
                rows.add(row);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + f, e);
        }
        return rows;
    }
}
