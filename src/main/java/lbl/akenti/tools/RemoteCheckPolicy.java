/*
 * Checks the policies of one resource on a remote Akenti server from the command line. It parses
 * the flags into a config file, a resource, a report level (1 to 3, default 2) and a verbose
 * switch, then loads the config file into the system properties. From those properties it builds
 * the server URL and sends a CheckPolicyRequest for the resource through RemoteProtocolHandler.
 * The response goes to CheckPolicy.report with the chosen level and verbosity.
 */
package lbl.akenti.tools;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import lbl.akenti.messaging.CheckPolicyRequest;
import lbl.akenti.messaging.CheckPolicyResponse;
import lbl.akenti.protocolHandler.RemoteProtocolHandler;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.ConfFileParser;

/**
 * This is the tool to assist Akenti administrators in making
 * sure policies on a remote server are OK.
 *
 */

public class RemoteCheckPolicy {
  /**
   * Exit status: 0 when the response code is below 200, 1 otherwise, 2 for usage errors, and 3
   * when the server cannot be reached or for unexpected exceptions.
   */
  public static void main(String[] args) {
    String confFileName = null;
    String resource = null;
    int level = 2;
    boolean verbose = false;

    try {
      ArgumentParser parser = new ArgumentParser(args);

      if (args.length == 0) {
	printUsage();
	System.exit(2);
      }

      // ArgumentParser throws IOException for any other flag, or for a token that follows no flag;
      // the catch below then prints usage and exits with status 2.
      char[] flags = {'F', 'r', 'a', 'l', 'v', 'h'};

      parser.parseArgumentTokens(flags);

      confFileName = parser.getOptionArg('F');
      resource = parser.getOptionArg('r');
      // -l wins over -a when both are given, and with neither the level stays 2. A value such as
      // "-l 4" parses here but fails the range check below.
      if(parser.getOptionArg('l') != null) {
	try {
	  level = (new Integer(parser.getOptionArg('l'))).intValue();
	}
	catch(NumberFormatException ex) {
	  System.out.println("could not parse level number");
	  System.exit(2);
	}
      }
      else if(parser.getOption('a')) {
	level = 3;
      }
      verbose = parser.getOption('v');

      // Help is checked before the required options, so -h exits with status 2 even when -F or -r
      // is missing.
      if(parser.getOption('h')) {
	printUsage();
	System.exit(2);
      }
      else if(confFileName == null || confFileName.equals("")) {
	System.err.println("Must provide a config file");
	System.exit(2);
      }
      else if(resource == null || resource.equals("")) {
	System.err.println("Must provide a resource");
	System.exit(2);
      }
      else if(level < 1 || level > 3) {
	System.err.println("level must be between either 1, 2, or 3");
	System.exit(2);
      }
    }
    catch (IOException ex) {
      System.err.println(ex.getMessage());
      printUsage();
      System.exit(2);
    }

    try {
      ConfFileParser.loadFromFile(confFileName);
      // Host and port are read from the system properties after the config file is loaded, as
      // the other Remote tools do.
      Properties props = System.getProperties();
      String host = props.getProperty("AkentiHost", "localhost");
      String sslMode = props.getProperty("SslMode", "off");
      int port = 0;

      if (sslMode.equals("on")) {
	port = (new Integer(props.getProperty("AkentiPort", "8443"))).intValue();
      } else {
	port = (new Integer(props.getProperty("AkentiPort", "8444"))).intValue();
      }

      URL url = new URL("http", host, port, "/");
      RemoteProtocolHandler eng = new RemoteProtocolHandler(url);
      CheckPolicyRequest req = new CheckPolicyRequest
	(RemoteProtocolHandler.getID(), resource);
      CheckPolicyResponse resp = null;
      try {
	// Any exception from the exchange ends the run with status 3 before a report is printed.
	resp = eng.process(req);
      }
      catch(Exception ex) {
	System.err.println("There was an error connecting to " + url.toString());
	System.exit(3);
      }
      CheckPolicy.report(resp, level, verbose);
    }
    catch (RuntimeException ex) {
      System.err.println("SHOULD NEVER HAPPEN");
      ex.printStackTrace();
      System.exit(3);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      System.exit(3);
    }
  }

  static void printUsage () {
    System.err.println("example: RemoteCheckPolicy -F conf.txt -r R1");
    System.err.println("options:");
    System.err.println("  -F arg       - akenti client config file");
    System.err.println("  -r arg       - resource");
    System.err.println("  [-l arg]     - level 1, 2, or 3");
    System.err.println("  [-a]         - use level 3");
    System.err.println("  [-v]         - verbose");
    System.err.println("  [-h]         - prints this message");
    System.err.println("where each level is as follows:");
    System.err.println(" 1 - prints WORKED/FAILED only");
    System.err.println(" 2 - prints all messages collected (this is " +
		       "the default level)");
    System.err.println(" 3 - prints level 3 and all the certificates as " +
		       "well, same as -a option");
  }
}
