/*
 * Reads one Akenti certificate from a file and writes it to standard output in XML or PEM. main
 * validates the flags, loads the certificate through AkentiCertificateFactory using the given
 * input format or none, and writes it in the requested output format. Progress notes go to
 * standard error, so standard output holds only the certificate. Exit status is 0 on success, 2
 * for usage errors and 3 for any exception.
 */
package lbl.akenti.tools;

import java.io.IOException;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.util.ArgumentParser;

/**
 * Converts an Akenti certificate between the XML and PEM formats.
 */

public class ConvertAkentiCert {

  public static void main(String[] args) {
    String inFile = null;
    String inFormat = null;
    String outFormat = null;
    boolean verbose = false;
    
    try {
      ArgumentParser parser = new ArgumentParser(args);
      
      if (args.length == 0) {
	printUsage();
	System.exit(2);
      }

      // The certificate file is given with -a, the input format with -i and the output format with
      // -o.
      parser.parseArgumentTokens(new char[] {'a', 'i', 'o', 'v', 'h'});
      
      inFile = parser.getOptionArg('a');
      inFormat = parser.getOptionArg('i');
      outFormat = parser.getOptionArg('o');
      verbose = parser.getOption('v');
      
      if(parser.getOption('h')) {
	printUsage();
	System.exit(2);
      }
      else if(inFile == null || inFile.equals("")) {
	System.err.println("You must specify a certificate");
	System.exit(2);
      }
      else if(outFormat == null || outFormat.equals("")) {
	System.err.println("You must specify an outFormat");
	System.exit(2);
      }
      else if((inFormat != null && 
	       (inFormat.equals("XML") == false && inFormat.equals("PEM") == false))) {
	System.err.println("inFormat must be either 'XML' or 'PEM'");
	System.exit(2);
      }
      else if(outFormat.equals("XML") == false && outFormat.equals("PEM") == false) {
	System.err.println("outFormat must be either 'XML' or 'PEM'");
	System.exit(2);
      }
    }
    catch (IOException ex) {
      System.err.println(ex.getMessage());
      printUsage();
      System.exit(2);
    }
    
    try {      
      // first load the aknetiCert in the appropriate form
      if(verbose == true) {
	System.err.println("Loading Certificate...");
	if(inFormat == null) {
	  System.err.println
	    ("In-format not specified. Trying XML first and PEM second...");
	}
      }
      // A null inFormat is passed through unchanged; the verbose note says XML is then tried
      // before PEM.
      AkentiCertificate cert = AkentiCertificateFactory.initCertFromFile(inFormat, inFile);

      if(verbose == true) {
	System.err.println("Certificate loaded. Writing stream.");
      }
      // Only the certificate reaches standard output, so the result can be redirected straight to
      // a file.
      AkentiCertificateFactory.writeCertToStream(outFormat, cert, System.out);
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
    System.err.println("example: ConvertAkentiCert -a mycertificate -i PEM -o 'XML'");
    System.err.println("options:");
    System.err.println("  -a arg      - akenti certificate");
    System.err.println("  -o arg      - out format PEM or XML");
    System.err.println("  [-i arg]    - in format PEM or XML");
    System.err.println("  [-v]        - verbose");
    System.err.println("  [-h]        - prints this message");
  }
}
