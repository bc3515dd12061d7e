/*
 * Command-line client that asks a remote Akenti server to remove one named resource. main
 * validates -F and -r, loads the config file, derives the server address from system properties,
 * sends a DeleteResourceRequest through a RemoteProtocolHandler and exits with a status derived
 * from the reply code; printUsage lists the options on standard error.
 */
package lbl.akenti.tools;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import lbl.akenti.messaging.DeleteResourceRequest;
import lbl.akenti.messaging.DeleteResourceResponse;
import lbl.akenti.protocolHandler.RemoteProtocolHandler;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.ConfFileParser;

/**
 * This class allows the user to remove a resource.
 * 
 */
public class RemoteDeleteResource {

    /**
	 * The main method to invoke through the command line
     * see printUsage for a list of options
	 */
    public static void main(String[] args){
        String confFileName = null;
        String resource = null;
        boolean verbose = false;

        // Check options
        try {
            ArgumentParser parser = new ArgumentParser(args);
            if (args.length == 0) {
                printUsage();
                System.exit(2);
            }
            // The option letters given here are F, r, v and h; F and r are read back as values, v
            // and h as flags.
            parser.parseArgumentTokens(new char[]{'F', 'r', 'v','h'});
            confFileName = parser.getOptionArg('F');
            resource = parser.getOptionArg('r');
            verbose = parser.getOption('v');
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
            // A parse failure prints its message and the usage, then exits with 2 like the
            // missing-option cases.
            System.err.println( ex.getMessage());
            printUsage();
            System.exit(2);
        }

        try{
            // The config file must be loaded before the properties are read, since the host and
            // port lookups below read the system properties it is expected to fill.
            ConfFileParser.loadFromFile(confFileName);
			Properties props = System.getProperties();
            String host = props.getProperty("AkentiHost", "localhost");
            String sslMode = props.getProperty("SslMode", "off");
            int port = 0;

            // Only the exact string "on" counts, so "ON" or "true" fall to the 8444 default.
            // AkentiPort, when set, replaces either default, and a non-numeric value leads to exit
            // 3 through the RuntimeException handler.
            if (sslMode.equals("on")){
				port = (new Integer(props.getProperty("AkentiPort", "8443"))).intValue();
			} else {
				port = (new Integer(props.getProperty("AkentiPort", "8444"))).intValue();
			}
			
			URL url = new URL("http", host, port, "/");
			RemoteProtocolHandler eng = new RemoteProtocolHandler(url);
            
            DeleteResourceRequest req = new DeleteResourceRequest(RemoteProtocolHandler.getID(),
                                                                  resource);
            DeleteResourceResponse resp = null;
            try{
                resp = eng.process(req);
            }catch(Exception ex){
                // The process exits here on any exception from process, so resp is never null
                // below.
                System.err.println("There was an error connecting to " + url.toString());
                System.exit(3);
            }
            if (verbose) {
                System.out.println(resp.getMessage());
            }
            // The verbose print happens before this test, so the reply message is shown whether
            // the run exits 0 (code below 200) or 1.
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
        System.err.println("example: RemoteDeleteResource -F conf.txt -r R1/S1");
        System.err.println("options:");
        System.err.println("  -F arg      - akenti client config file");
        System.err.println("  -r arg      - resource");
        System.err.println("  [-v]        - verbose");
        System.err.println("  [-h]        - prints this message");
    }
}
