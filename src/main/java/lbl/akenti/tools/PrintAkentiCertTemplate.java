package lbl.akenti.tools;

import java.io.IOException;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.certs.AttributeCertificate;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.UseCondCertificate;
import lbl.akenti.util.ArgumentParser;

/**
 * Prints an unsigned XML template of a certificate, to be edited and then
 * signed with CertGen.
 */

public class PrintAkentiCertTemplate {

  /**
   * Exit status: 0 after the template is written, 2 for usage errors, and 3 for any other
   * failure.
   */
  public static void main(String[] args) {
    String type = null;

    try {
      ArgumentParser parser = new ArgumentParser(args);

      if (args.length == 0) {
        printUsage();
        System.exit(2);
      }

      parser.parseArgumentTokens(new char[] {'t', 'h'});

      type = parser.getOptionArg('t');

      if(parser.getOption('h')) {
        printUsage();
        System.exit(2);
      }
      else if(type == null) {
        System.err.println("You must specify a certificate type");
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
      // The default constructors fill every field with a placeholder, valid from now for a year.
      AkentiCertificate cert = null;
      if(type.equals("Attribute")) {
        cert = new AttributeCertificate();
      }
      else if(type.equals("UseCondition")) {
        cert = new UseCondCertificate();
      }
      else if(type.equals("Policy")) {
        cert = new PolicyCertificate();
      }
      else {
        System.err.println("type must be 'Attribute', 'UseCondition' or 'Policy'");
        printUsage();
        System.exit(2);
      }
      AkentiCertificateFactory.writeCertToStream("XML", cert, System.out);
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
    System.err.println("example: PrintAkentiCertTemplate -t UseCondition > template.xml");
    System.err.println("options:");
    System.err.println("  -t arg      - certificate type: Attribute, UseCondition or Policy");
    System.err.println("  [-h]        - prints this message");
  }
}
