/*
 * Command-line client that lists resources held by a remote Akenti server. main reads -F and an
 * optional -r resource, loads the config file, builds the server URL from system properties and
 * sends a ResourceBrowseRequest through a RemoteProtocolHandler. It prints each returned resource
 * name on its own line of standard output, then exits with 0 or 1 by the reply code, 2 for bad
 * options or 3 for errors.
 */
package lbl.akenti.tools;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import lbl.akenti.messaging.ResourceBrowseRequest;
import lbl.akenti.messaging.ResourceBrowseResponse;
import lbl.akenti.protocolHandler.RemoteProtocolHandler;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.ConfFileParser;

/**
 * This class allows the user to gain a list of resources in Akenti.
 * 
 */
public class RemoteResourceBrowse {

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
            // -r is parsed but, unlike in the other remote tools, never required; only -F is
            // checked below.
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

            if (sslMode.equals("on")){
				port = (new Integer(props.getProperty("AkentiPort", "8443"))).intValue();
			} else {
				port = (new Integer(props.getProperty("AkentiPort", "8444"))).intValue();
			}
            
			// The scheme is always http; SslMode only switched the default port between 8443 and
			// 8444.
			URL url = new URL("http", host, port, "/");
            //default resource to ""
            if(resource == null) {
                resource = "";
			}

			RemoteProtocolHandler eng = new RemoteProtocolHandler(url);
            
            ResourceBrowseRequest req = new ResourceBrowseRequest(RemoteProtocolHandler.getID(), resource);
            ResourceBrowseResponse resp = null;
            
            try{
                resp = eng.process(req);
            }catch(Exception ex){
                // exit does not return, so resp is set when the listing below runs.
                System.err.println("There was an error connecting to " + url.toString());
                System.exit(3);
            }
            
            if (verbose) {
                System.out.println(resp.getMessage());
            }
            // The resource list is printed even when verbose is off and before the exit code is
            // chosen, so a reply coded 200 or more still prints whatever names it carries before
            // exiting 1.
            String[] resources = resp.getResources();
            for (int i = 0; i < resources.length; i++) {
                System.out.println(resources[i]);
            }
            // A reply code below 200, such as 100, exits 0; a code of 200 or above exits 1.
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
        System.err.println("example: RemoteResourceBrowse -F conf.txt -r R1/S1");
        System.err.println("options:");
        System.err.println("  -F arg      - akenti client config file");
        System.err.println("  [-r arg]    - resource");
        System.err.println("  [-v]        - verbose");
        System.err.println("  [-h]        - prints this message");
    }
}
