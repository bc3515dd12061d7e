/*
 * Command-line tool that lists resources through a LocalProtocolHandler instead of a network
 * connection. main reads -f and an optional -r, loads the config file and sends a
 * ResourceBrowseRequest. It prints each returned resource name on its own line and exits with 0 or
 * 1 by the reply code, 2 for bad options or 3 for errors.
 */
package lbl.akenti.tools;

import java.io.IOException;

import lbl.akenti.messaging.ResourceBrowseRequest;
import lbl.akenti.messaging.ResourceBrowseResponse;
import lbl.akenti.protocolHandler.LocalProtocolHandler;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.ConfFileParser;

/**
 * This class allows the user to gain a list of resources in Akenti.
 * 
 */
public class ResourceBrowse {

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
            // The config option is lower-case f here, while the remote tools use upper-case F.
            parser.parseArgumentTokens(new char[]{'f', 'r', 'v','h'});
            confFileName = parser.getOptionArg('f');
            resource = parser.getOptionArg('r');
            verbose = parser.getOption('v');
            // -h is honored before the -f check, so it works without a config file.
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
			//default resource to ""
            if(resource == null) {
                resource = "";
			}
			LocalProtocolHandler eng = new LocalProtocolHandler();
            ResourceBrowseRequest req = new ResourceBrowseRequest(LocalProtocolHandler.getID(), resource);
            // process is called outside any narrower try, so any exception it throws is caught by
            // the handlers below and ends with exit code 3.
            ResourceBrowseResponse resp = eng.process(req);
            if (verbose) {
                System.out.println(resp.getMessage());
            }
            // Names are printed whether or not -v is set, and before the exit code is chosen.
            String[] resources = resp.getResources();
            for (int i = 0; i < resources.length; i++) {
                System.out.println(resources[i]);
            }
            // A reply code of 100 exits 0; 200 or more exits 1.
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
        System.err.println("example: ResourceBrowse -f conf.txt -r R1/S1");
        System.err.println("options:");
        System.err.println("  -f arg      - akenti client config file");
        System.err.println("  [-r arg]    - resource");
        System.err.println("  [-v]        - verbose");
        System.err.println("  [-h]        - prints this message");
    }
}
