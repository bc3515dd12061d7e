package lbl.akenti.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads a config file of "Key value" lines ('#' starts a comment). Every key becomes a system
 * property, and "RootResourceName name path" lines name the root resources and their paths.
 */
public final class ConfFileParser {

    private static final String ROOT_RESOURCE_NAME = "RootResourceName";

    private static ArrayList resources = new ArrayList();
    private static Map paths = new HashMap();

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
                        String resource = st.nextToken();
                        if (!resources.contains(resource)) {
                            resources.add(resource);
                        }
                        paths.put(resource, st.nextToken("").trim());
                    }
                }
            }
        } finally {
            br.close();
        }
    }

    public static String[] getResources() {
        return (String[])resources.toArray(new String[resources.size()]);
    }

    public static String getResourcePath(String root) {
        return (String)paths.get(root);
    }
}
