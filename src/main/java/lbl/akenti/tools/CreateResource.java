/*
 * Asks the local protocol handler to create one resource. main requires a config file and a
 * resource name, loads the config, and sends a CreateResourceRequest carrying the handler's ID. It
 * exits with 0 when the response code is below 200 and 1 otherwise; usage errors exit with 2 and
 * unexpected exceptions with 3.
 */
package lbl.akenti.tools;

import java.io.IOException;

import lbl.akenti.messaging.CreateResourceRequest;
import lbl.akenti.messaging.CreateResourceResponse;
import lbl.akenti.protocolHandler.LocalProtocolHandler;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.ConfFileParser;

/**
 * This is the tool to assist Akenti administrators in creating
 * resources.
 *
 */

public class CreateResource {
  public static void main(String[] args) {
    String confFileName = null;
    String resource = null;
    boolean verbose = false;

    try {
      ArgumentParser parser = new ArgumentParser(args);

      // An empty command line prints usage and exits with 2 before any flag is read.
      if (args.length == 0) {
	printUsage();
	System.exit(2);
      }

      parser.parseArgumentTokens(new char[] {'f', 'r', 'v', 'h'});

      confFileName = parser.getOptionArg('f');
      resource = parser.getOptionArg('r');
      verbose = parser.getOption('v');

      // -h is tested first, so it prints usage even when -f or -r is missing.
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
    }
    catch (IOException ex) {
      System.err.println(ex.getMessage());
      printUsage();
      System.exit(2);
    }

    try {
      ConfFileParser.loadFromFile(confFileName);
      LocalProtocolHandler eng = new LocalProtocolHandler();
      CreateResourceRequest req = new CreateResourceRequest
	(LocalProtocolHandler.getID(), resource);
      CreateResourceResponse resp = eng.process(req);
      // -v prints the full response message; without it, the exit status is the only result.
      if(verbose) {
	System.out.println(resp.getMessage());
      }
      // Codes below 200 count as success; for example, 100 exits with 0 and 200 exits with 1.
      if(resp.getMessage().getCode() < 200) {
	System.exit(0);
      }
      else {
	System.exit(1);
      }
    }
    catch (RuntimeException ex) {
      // This clause must precede the general Exception clause, which would also match a
      // RuntimeException.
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
    System.err.println("example: CreateResource -f conf.txt -r R1/S1");
    System.err.println("options:");
    System.err.println("  -f arg      - akenti client config file");
    System.err.println("  -r arg      - resource");
    System.err.println("  [-v]        - verbose");
    System.err.println("  [-h]        - prints this message");
  }
}
