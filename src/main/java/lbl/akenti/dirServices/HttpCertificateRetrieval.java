package lbl.akenti.dirServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

/**
 * A service to retrieve policy/attribute certificates and X.509 CA
 * certificates over HTTP.
 */
public final class HttpCertificateRetrieval extends FileCertificateRetrieval
{
    /**
     * List all of the files at the given URL.
     *
     * @param serv The URL to list the files from.
     *
     * @return and array of the files listed at the given URL.
     */
    protected String[] listFiles(URL serv)
    {
        // Reads the listing page at the URL and takes each name from an upper-case HREF="..."
        // attribute, using only the first one on a line. Lines containing "DIR" are skipped. For
        // example, <A HREF="ab12.0"> gives "ab12.0".
        // The reader, and with it the connection's stream, is closed when the listing ends.
        try (BufferedReader reader =
                 new BufferedReader(new InputStreamReader(serv.openStream()))) {

            String temp;

            int idx1;
            int idx2;

            ArrayList list = new ArrayList();

            while((temp = reader.readLine()) != null) {
                if(temp.indexOf("DIR") != -1) {
                    continue;
                }

                if((idx1 = temp.indexOf("HREF=\"")) == -1) {
                    continue;
                }

                idx2 = temp.indexOf("\"", idx1 + 6);

                list.add(temp.substring(idx1 + 6, idx2));
            }

            return (String[])list.toArray(new String[0]);
        } catch(IOException ex) {
            // Null marks a failed listing, and the callers then return an empty array.
            return null;
        }
    }
}
