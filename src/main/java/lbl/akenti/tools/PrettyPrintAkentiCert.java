/*
 * Command-line tool that reads one certificate file and prints its text form to standard output.
 * Arguments are parsed and checked first, in a block that exits with status 2 on any usage
 * problem. The file is loaded and printed only after that block passes.
 */
package lbl.akenti.tools;

import java.io.IOException;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.util.ArgumentParser;

/**
 * Prints a certificate in readable text.
 */

public class PrettyPrintAkentiCert {

  /**
   * Exit status: 0 after the certificate is printed, 2 for usage errors, and 3 for any other
   * failure.
   */
  public static void main(String[] args) {
    String inFile = null;
    String inFormat = null;

    try {
      ArgumentParser parser = new ArgumentParser(args);

      // Checked right after the parser is built, so an empty command line prints the usage text
      // instead of reaching the required-option check.
      if (args.length == 0) {
        printUsage();
        System.exit(2);
      }

      parser.parseArgumentTokens(new char[] {'a', 'i', 'h'});

      inFile = parser.getOptionArg('a');
      inFormat = parser.getOptionArg('i');

      if(parser.getOption('h')) {
        printUsage();
        System.exit(2);
      }
      else if(inFile == null || inFile.equals("")) {
        System.err.println("You must specify a certificate");
        printUsage();
        System.exit(2);
      }
      else if((inFormat != null &&
               (inFormat.equals("XML") == false && inFormat.equals("PEM") == false))) {
        System.err.println("inFormat must be either 'XML' or 'PEM'");
        printUsage();
        System.exit(2);
      }
    }
    catch (IOException ex) {
      System.err.println(ex.getMessage());
      printUsage();
      System.exit(2);
    }

    try {
      // A null inFormat lets the factory try XML first and PEM second.
      AkentiCertificate cert = AkentiCertificateFactory.initCertFromFile(inFormat, inFile);
      System.out.print(cert.toText());
      System.exit(0);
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

  static void printUsage() {
    System.err.println("example: PrettyPrintAkentiCert -a mycertificate -i PEM");
    System.err.println("options:");
    System.err.println("  -a arg      - certificate file");
    System.err.println("  [-i arg]    - in format PEM or XML");
    System.err.println("  [-h]        - prints this message");
  }
}
