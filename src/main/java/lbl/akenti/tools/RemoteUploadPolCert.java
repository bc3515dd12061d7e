/*
 * Command-line client that uploads a policy certificate file to a remote Akenti server. main
 * checks -F and -p, loads the config file and builds the server URL from system properties. It
 * then reads the certificate file through AkentiCertificateFactory and accepts it only if it is a
 * PolicyCertificate. Finally it sends an UploadPolicyCertificateRequest through a
 * RemoteProtocolHandler and exits with a status taken from the reply code.
 */
package lbl.akenti.tools;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.messaging.UploadPolicyCertificateRequest;
import lbl.akenti.messaging.UploadPolicyCertificateResponse;
import lbl.akenti.protocolHandler.RemoteProtocolHandler;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.ConfFileParser;

/**
 * This class allows the user to upload a new policy/cert
 * for the resource they provide.
 * 
 */
public class RemoteUploadPolCert {

    /**
	 * The main method
	 */
    public static void main(String[] args){
        String confFileName = null;
        String polCertName = null;
        boolean verbose = false;

        // Check options
        try {
            ArgumentParser parser = new ArgumentParser(args);
            if (args.length == 0) {
                printUsage();
                System.exit(2);
            }
            // This tool takes -p for the certificate file in place of the -r resource option used
            // by the other remote tools.
            parser.parseArgumentTokens(new char[]{'F', 'p', 'v','h'});
            confFileName = parser.getOptionArg('F');
            polCertName = parser.getOptionArg('p');
            verbose = parser.getOption('v');
            if (parser.getOption('h')) {
                printUsage();
                System.exit(2);
            }
            else if (confFileName == null || confFileName.equals("")) {
                System.err.println("Must provide a config file");
                System.exit(2);
            }
            else if(polCertName == null || polCertName.equals("")) {
                System.err.println("Must provide a Policy Certificate");
                System.exit(2);
            }
        }
        catch(IOException ex) {
            System.err.println( ex.getMessage());
            printUsage();
            System.exit(2);
        }

        try{
            ConfFileParser.loadFromFile(confFileName);
			Properties props = System.getProperties();
            String host = props.getProperty("AkentiHost", "localhost");
            String sslMode = props.getProperty("SslMode", "off");
            int port = 0;

            // As in the other remote tools, SslMode "on" defaults the port to 8443 and anything
            // else to 8444, with AkentiPort overriding both; a non-numeric port ends in exit 3.
            if (sslMode.equals("on")){
				port = (new Integer(props.getProperty("AkentiPort", "8443"))).intValue();
			} else {
				port = (new Integer(props.getProperty("AkentiPort", "8444"))).intValue();
			}
			
			URL url = new URL("http", host, port, "/");
            // The certificate is read with a null first argument and the -p path; exceptions
            // raised here fall to the handlers below and exit with 3.
            AkentiCertificate polCert = AkentiCertificateFactory.
                                     initCertFromFile(null, polCertName);
            // instanceof is false for null as well as for other certificate types, so both exit
            // with 2 before any connection is made; the cast below is reached only for a
            // PolicyCertificate.
            if (!(polCert instanceof PolicyCertificate)) {
                System.err.println("Must provide a Certificate of type Policy");
                System.exit(2);
            }
            
			RemoteProtocolHandler eng = new RemoteProtocolHandler(url);
            UploadPolicyCertificateRequest req = new UploadPolicyCertificateRequest(RemoteProtocolHandler.getID(),(PolicyCertificate)polCert);
            UploadPolicyCertificateResponse resp = null;
            try{
                resp = eng.process(req);
            }catch(Exception ex){
                // Any exception from process is reported as a connection error against the URL,
                // with code 3.
                System.err.println("There was an error connecting to " + url.toString());
                System.exit(3);
            }
            if (verbose) {
                System.out.println(resp.getMessage());
            }
            // A code below 200 exits 0 and 200 or more exits 1, after the reply message is printed
            // when -v is set.
            if (resp.getMessage().getCode() < 200) {
                System.exit(0);
            }
            else {
                System.exit(1);
            }
        }catch(RuntimeException ex){
            System.err.println("SHOULD NEVER HAPPEN");
            ex.printStackTrace();
            System.exit(3);
        }catch(Exception ex){
            ex.printStackTrace();
            System.exit(3);
        }
	}
    
    /**
     * This method prints out the useage the command line version
     */
    static void printUsage()
    {
        System.err.println("example: RemoteUploadPolCert -F conf.txt -r R1/S1");
        System.err.println("options:");
        System.err.println("  -F arg      - akenti client config file");
        System.err.println("  -p arg      - policy certificate file");
        System.err.println("  [-v]        - verbose");
        System.err.println("  [-h]        - prints this message");
    }
}
