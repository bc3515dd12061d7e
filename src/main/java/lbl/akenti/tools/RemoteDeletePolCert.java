/*
 * Command-line client that asks a remote Akenti server to delete the policy certificate held for
 * one resource. After the option checks and loading the config file, main builds an http URL from
 * the AkentiHost, SslMode and AkentiPort system properties and passes a
 * DeletePolicyCertificateRequest to a RemoteProtocolHandler for that URL. It reports the result
 * through the exit status, and prints the reply message only when -v is given.
 */
package lbl.akenti.tools;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import lbl.akenti.messaging.DeletePolicyCertificateRequest;
import lbl.akenti.messaging.DeletePolicyCertificateResponse;
import lbl.akenti.protocolHandler.RemoteProtocolHandler;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.ConfFileParser;

/**
 * This class allows the user to delete a policy file for the
 * resource they specify.
 * 
 */
public class RemoteDeletePolCert {

    /**
	 * The main method
	 */
    public static void main(String[] args){
        String confFileName = null;
        String resource = null;
        boolean verbose = false;

        // Check options
        try {
            ArgumentParser parser = new ArgumentParser(args);
            // An empty argument list ends the run with usage and code 2 before parseArgumentTokens
            // is called.
            if (args.length == 0) {
                printUsage();
                System.exit(2);
            }
            parser.parseArgumentTokens(new char[]{'F', 'r', 'v','h'});
            confFileName = parser.getOptionArg('F');
            resource = parser.getOptionArg('r');
            verbose = parser.getOption('v');
            // -h wins over the other checks; otherwise -F and then -r must each be present and
            // non-empty, or the run fails with code 2.
            if (parser.getOption('h')) {
                printUsage();
                System.exit(2);
            }
            else if (confFileName == null || confFileName.equals("")) {
                System.err.println("Must provide a config file");
                System.exit(2);
            }
            else if(resource == null || resource.equals("")) {
                System.err.println("Must provide a resource");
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
            // Defaults apply when the loaded config file leaves a key unset: host localhost,
            // SslMode off.
            String host = props.getProperty("AkentiHost", "localhost");
            String sslMode = props.getProperty("SslMode", "off");
            int port = 0;

            if (sslMode.equals("on")){
				port = (new Integer(props.getProperty("AkentiPort", "8443"))).intValue();
			} else {
				port = (new Integer(props.getProperty("AkentiPort", "8444"))).intValue();
			}
			
			URL url = new URL("http", host, port, "/");
			RemoteProtocolHandler eng = new RemoteProtocolHandler(url);
            
            
            DeletePolicyCertificateRequest req =
                new DeletePolicyCertificateRequest(RemoteProtocolHandler.getID(),
                                                   resource);
            
            DeletePolicyCertificateResponse resp = null;
            try{
                resp = eng.process(req);
            }catch(Exception ex){
                // Any failure inside process, not only a network one, is reported as a connection
                // error with code 3.
                System.err.println("There was an error connecting to " + url.toString());
                System.exit(3);
            }
            if (verbose) {
                System.out.println(resp.getMessage());
            }
            // Codes below 200 exit 0 and all others exit 1, so callers can tell a reply coded 200
            // or more (1) apart from a failure to get any reply (3) or a usage error (2).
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
        System.err.println("example: RemoteDeletePolCert -F conf.txt -r R1/S1");
        System.err.println("options:");
        System.err.println("  -F arg      - akenti client config file");
        System.err.println("  -r arg      - resource");
        System.err.println("  [-v]        - verbose");
        System.err.println("  [-h]        - prints this message");
    }
}
