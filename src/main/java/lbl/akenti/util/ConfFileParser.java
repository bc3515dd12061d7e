package lbl.akenti.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads a config file of "Key value" lines ('#' starts a comment). Every key becomes a system
 * property, and "RootResourceName name path" lines name the root resources and their paths.
 */
public final class ConfFileParser {

    private static final String ROOT_RESOURCE_NAME = "RootResourceName";

    // root resource -> path, in order of first appearance
    private static Map paths = new LinkedHashMap();

    private ConfFileParser() {
    }

    public static void loadFromFile(String name) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(name));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                StringTokenizer st = new StringTokenizer(line, " \t");
                String key = st.nextToken();
                String value = st.hasMoreTokens() ? st.nextToken("").trim() : "";
                System.setProperty(key, value);
                if (key.equals(ROOT_RESOURCE_NAME)) {
                    st = new StringTokenizer(value, " \t");
                    if (st.countTokens() >= 2) {
                        paths.put(st.nextToken(), st.nextToken("").trim());
                    }
                }
            }
        } finally {
            br.close();
        }
    }

    public static String[] getResources() {
        return (String[])paths.keySet().toArray(new String[paths.size()]);
    }

    public static String getResourcePath(String root) {
        return (String)paths.get(root);
    }
}
