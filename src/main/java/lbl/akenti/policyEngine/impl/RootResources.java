/*
 * Reads a text file into a static table from root resource names to paths and answers lookups from
 * that table.
 */
package lbl.akenti.policyEngine.impl;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

class RootResources  {
    /**
     * The map is static, so entries from every loadFromFile call accumulate, and a repeated
     * resource name keeps its last path.
     */
    static Map map = new HashMap();
    static String ROOT_RESOURCE_NAME = "RootResourceName ";

    static boolean loadFromFile(String fileName) throws IOException {
	FileInputStream fis = new FileInputStream(fileName);
	BufferedReader br = new BufferedReader(new InputStreamReader(fis));
	try {
	    while(true) {
		String line = br.readLine();
		if(line == null) {
		    break;
		}
		// A line counts only if it starts with the prefix and has at least three space-separated
		// tokens; "RootResourceName web /data/my dir" maps web to "/data/my dir", with runs of
		// spaces collapsed to one.
		if(line.startsWith(ROOT_RESOURCE_NAME)) {
		    StringTokenizer st = new StringTokenizer(line, " ", false);
		    if(st.countTokens() >= 3) {
			st.nextToken(); // first one is ROOT_RESOURCE_NAME
			String resource = st.nextToken();
			StringBuffer path = new StringBuffer(st.nextToken());
			while(st.hasMoreTokens()){
			    path.append(' ');
			    path.append(st.nextToken());
			}
			map.put(resource, path.toString());
		    }
		}
	    }
	} finally {
	    br.close();
	}
	// True when the shared map holds any entry, including entries from earlier loads.
	return map.size() > 0;
    }

    static String getRootResourcePath(String root) {
	// Returns null for a root name that no loaded line listed.
	return (String)map.get(root);
    }
}
