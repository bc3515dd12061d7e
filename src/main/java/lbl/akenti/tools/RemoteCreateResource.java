/*
 * Command-line client that asks a remote Akenti server to create one resource. main reads the
 * options, loads the config file, takes host and port from the system properties, sends a
 * CreateResourceRequest through a RemoteProtocolHandler aimed at that address, and turns the
 * outcome into an exit status: 0 when the reply code is below 200, 1 for any other reply, 2 for
 * bad options, 3 for connection or unexpected errors.
 */
package lbl.akenti.tools;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import lbl.akenti.messaging.CreateResourceRequest;
import lbl.akenti.messaging.CreateResourceResponse;
import lbl.akenti.protocolHandler.RemoteProtocolHandler;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.ConfFileParser;

/**
 * This class allows the user to create a new resource.
 * 
 */
public class RemoteCreateResource {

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
            parser.parseArgumentTokens(new char[]{'F', 'r', 'v','h'});
            confFileName = parser.getOptionArg('F');
            resource = parser.getOptionArg('r');
            verbose = parser.getOption('v');
            // Help is checked before the required options, so -h alone prints usage; an empty -F
            // or -r value counts as missing.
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
            // These values are read only after loadFromFile, so the config file is expected to
            // have placed them in the system properties; otherwise the defaults apply.
            String host = props.getProperty("AkentiHost", "localhost");
            String sslMode = props.getProperty("SslMode", "off");
            int port = 0;

            // Exactly "on" selects the default port 8443 and anything else 8444, and an AkentiPort
            // setting overrides both; the URL scheme is http in either case. A non-numeric
            // AkentiPort makes new Integer throw NumberFormatException, which ends in exit code 3.
            if (sslMode.equals("on")){
				port = (new Integer(props.getProperty("AkentiPort", "8443"))).intValue();
			} else {
				port = (new Integer(props.getProperty("AkentiPort", "8444"))).intValue();
			}
			
			URL url = new URL("http", host, port, "/");
			RemoteProtocolHandler eng = new RemoteProtocolHandler(url);
            
            CreateResourceRequest req = new CreateResourceRequest(RemoteProtocolHandler.getID(),
                                                                  resource);
            CreateResourceResponse resp = null;
            try{
                resp = eng.process(req);
            }catch(Exception ex){
                // System.exit does not return, so resp is non-null in the code below.
                System.err.println("There was an error connecting to " + url.toString());
                System.exit(3);
            }
            if (verbose) {
                System.out.println(resp.getMessage());
            }
            // For example a reply code of 100 exits with 0, while 200 or 500 exits with 1.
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
        System.err.println("example: RemoteCreateResource -F conf.txt -r R1/S1");
        System.err.println("options:");
        System.err.println("  -F arg      - akenti client config file");
        System.err.println("  -r arg      - resource");
        System.err.println("  [-v]        - verbose");
        System.err.println("  [-h]        - prints this message");
    }
}
