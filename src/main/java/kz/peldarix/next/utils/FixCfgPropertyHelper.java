/*
 * Shared singleton holding the lines of a key=value text file in memory. load replaces them with
 * the file's lines, getProperty and setProperty read and edit them, and save writes them back one
 * per line. Before load the list is empty, so lookups give null and edits do nothing.
 */
package kz.peldarix.next.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FixCfgPropertyHelper {
    private List<String> lines;

    public FixCfgPropertyHelper() {
        lines = new CopyOnWriteArrayList<>();
    }

    private static final FixCfgPropertyHelper instance;

    public static FixCfgPropertyHelper getInstance() {
        return instance;
    }

    static {
        instance = new FixCfgPropertyHelper();
    }

    public synchronized void load(String path) {
        try (Stream<String> stream = Files.lines(Paths.get(path))) {
            // On IOException the previous lines stay, and the stack trace is only printed.
            this.lines = stream.collect(Collectors.toList());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void save(String path) {
        try {
            FileWriter writer = new FileWriter(new File(path));
            for (String line : lines) {
                writer.write(line + "\n");
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized String getProperty(String key) {
        for (String line : lines) {
            // Matches by substring anywhere in the line, so the first line containing key wins.
            // The value is the text between the first and second =; for example, key Port on
            // "SocketConnectPort=9876" gives "9876", and "a=b=c" gives "b". A line with nothing
            // after = gives null.
            if (line.contains(key)) {
                String[] v = line.split("=");
                if (v.length > 1) {
                    return v[1];
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public synchronized void setProperty(String key, String value) {
        for (int i = 0; i < lines.size(); i++) {
            // Every line containing key is rewritten whole as key=value, and nothing is added when
            // no line contains it.
            if (lines.get(i).contains(key)) {
                lines.set(i, key + "=" + value);
            }
        }
    }
}
