package lbl.akenti.dirServices;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.util.X509CertReader;

/**
 * A service to retrieve policy/attribute certificates and X.509 CA
 * certificates from files.
 */
public class FileCertificateRetrieval extends CertificateRetrieval {
    /*
     * Create a <code>FilenameFilter</code> that will accept
     * only certificate files that contain a specific has code.
     */
    private FilenameFilter createFilenameFilter(final String hash)
    {
        // Accepts the hash only as a whole dot-separated part of the name. With hash "ab12", the
        // names "ab12", "ab12.0" and "x.ab12" pass, while "xab12.0" and "ab123" fail. A null hash
        // accepts every name.
        return new FilenameFilter() {
            public boolean accept(File dir, String name)
            {
                if(hash == null) {
                    return true;
                }

                int idx = name.indexOf(hash);
                
                if(idx == -1) {
                    return false;
                }

                // Check left bounds.
                if(idx != 0 && !name.substring(idx - 1, idx).equals(".")) {
                    return false;
                }

                idx += hash.length();

                // Check right bounds.
                if(idx == name.length()) {
                    return true;
                }

                if(!name.substring(idx, idx + 1).equals(".")) {
                    return false;
                }

                return true;
            }
        };
    }

    /*
     * List all of the files in the given directory.
     */
    protected String[] listFiles(URL serv)
    {
        // The URL's path is read as a local directory path; host and port play no part. list()
        // returns null when the path is not a readable directory.
        File dir = new File(serv.getFile());

        return dir.list();
    }

    /*
     * List all of the files in the given directory with a given hash code.
     */
    private String[] listFiles(URL serv, String hash)
    {
        // Calls the overridable listFiles, so a subclass's listing is filtered the same way. A
        // null listing means the listing failed and is passed on unchanged.
        String[] ret = listFiles(serv);

        if(ret == null || hash == null) {
            return ret;
        }

        ArrayList list = new ArrayList();
        FilenameFilter fnf = createFilenameFilter(hash);

        for(int i = 0; i < ret.length; i ++) {
            // The filter never uses its directory argument, so null is passed.
            if(fnf.accept(null, ret[i])) {
                list.add(ret[i]);
            }
        }

        return (String[])list.toArray(new String[0]);
    }

    /**
     * Retrieve X.509 CA certificates from a directory.
     *
     * @param serv The URL base location of the X.509 CA certificates.
     * @param args Any additional arguments for retrieval.
     *
     * @return The list of X.509 CA certificates.
     */
    public final X509Certificate[]
        retrieveX509Certificates(URL serv, Map args)
    {
        // args must not be null. Its "hash" entry, if present, limits which files are read.
        String[] fileNames = listFiles(serv, (String)args.get("hash"));

        if(fileNames == null) {
            return new X509Certificate[0];
        }

        URL temp;
        X509Certificate[] certs;
        
        ArrayList list = new ArrayList();
        X509CertReader xcr = new X509CertReader();

        for(int i = 0; i < fileNames.length; i ++) {
            try {
                // Each file URL keeps the base protocol, host and port and appends the name. For
                // example, path "/certs" and name "ab12.0" give "/certs/ab12.0" where the
                // separator is "/".
                temp =
                    new URL(serv.getProtocol(), serv.getHost(), serv.getPort(),
                            serv.getFile() + File.separator + fileNames[i]);
                
                certs = xcr.readX509Certs(temp);

                for(int j = 0; j < certs.length; j ++) {
                    list.add(certs[j]);
                }
            } catch(MalformedURLException ex) {
                // A bad URL is rethrown unchecked. Unreadable or unparsable files are skipped, so
                // one bad file does not lose the rest.
                throw new RuntimeException(ex);
            } catch(IOException ex) {
                continue;
            } catch(CertificateException ex) {
                continue;
            }
        }

        return (X509Certificate[])list.toArray(new X509Certificate[0]);
    }
    
    /**
     * Retrieve Akenti certificates from a directory.
     *
     * @param serv The URL base location of the Akenti certificates.
     * @param args Any additional arguments for retrieval.
     *
     * @return The list of Akenti certificates.
     */
    public final AkentiCertificate[] 
        retrieveAkentiCertificates(URL serv, Map args)
    {
        String[] fileNames = listFiles(serv, (String)args.get("hash"));

        if(fileNames == null) {
            return new AkentiCertificate[0];
        }

        // "encType" is handed to the certificate parser. "type", when set, keeps only certificates
        // whose getType() equals it.
        String encType = (String)args.get("encType");
        String type = (String)args.get("type");

        URL temp;
        AkentiCertificate ac;
        
        ArrayList list = new ArrayList(fileNames.length);
        // Called once before the loop; its return value is not used.
        AkentiCertificateFactory.getInstance();

        for(int i = 0; i < fileNames.length; i ++) {
            try {
                temp =
                    new URL(serv.getProtocol(), serv.getHost(), serv.getPort(),
                            serv.getFile() + File.separator + fileNames[i]);

                ac = AkentiCertificateFactory.initCertFromURL(encType, temp);

                if(type == null || ac.getType().equals(type)) {
                    list.add(ac);
                }
            } catch(MalformedURLException ex) {
                throw new RuntimeException(ex);
            } catch(IOException ex) {
                continue;
            } catch(ParseException ex) {
                continue;
            }
        }

        return (AkentiCertificate[])list.toArray(new AkentiCertificate[0]);
    }
}
