/*
 * Checks one certificate given on the command line. The arguments are parsed and validated first,
 * and any usage problem ends the process there. Then the certificate and its issuer's X.509
 * certificate are read, the signature is checked with the issuer's public key, and the validity
 * period is compared with the current time. Both results are printed to standard output before the
 * exit status is chosen.
 */
package lbl.akenti.tools;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.UTCTime;
import lbl.akenti.util.X509CertReader;

/**
 * Verifies a certificate: its signature against the public key of its issuer's X.509
 * certificate, and its validity period against the current time.
 */

public class VerifyAkentiCert {

  /**
   * Exit status: 0 when both the signature and the validity period hold, 1 when either fails, 2
   * for usage errors, and 3 for any other failure.
   */
  public static void main(String[] args) {
    String inFile = null;
    String inFormat = null;
    String issuerFile = null;

    try {
      ArgumentParser parser = new ArgumentParser(args);

      // Tested after the parser is built but before parsing, so an empty command line prints only
      // the usage text and not the missing-certificate message.
      if (args.length == 0) {
        printUsage();
        System.exit(2);
      }

      // A token that is not one of these flags, or a stray argument that no flag takes, throws the
      // IOException handled below.
      parser.parseArgumentTokens(new char[] {'a', 'i', 'x', 'h'});

      // A flag given with no argument, such as a bare -a, yields null here, which the checks below
      // treat like a missing flag.
      inFile = parser.getOptionArg('a');
      inFormat = parser.getOptionArg('i');
      issuerFile = parser.getOptionArg('x');

      // -h is checked before everything else, so it prints usage even when -a or -x is missing.
      if(parser.getOption('h')) {
        printUsage();
        System.exit(2);
      }
      else if(inFile == null || inFile.equals("")) {
        System.err.println("You must specify a certificate");
        printUsage();
        System.exit(2);
      }
      else if(issuerFile == null || issuerFile.equals("")) {
        System.err.println("You must specify the issuer's x509 certificate");
        printUsage();
        System.exit(2);
      }
      else if((inFormat != null &&
               (inFormat.equals("XML") == false && inFormat.equals("PEM") == false))) {
        // The comparison is case-sensitive, so 'xml' is rejected, while leaving out -i is allowed.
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
      // The issuer file may hold PEM or DER, and only its first certificate is used.
      X509Certificate issuerCert = new X509CertReader().readX509Cert(issuerFile);

      boolean signatureOk = false;
      String reason = "";
      // An unsigned certificate fails the signature check without verify being called, and the
      // reason is appended to the FAILED line.
      if(cert.getSignature() == null) {
        reason = " (certificate is not signed)";
      }
      else {
        try {
          signatureOk = cert.verify(issuerCert.getPublicKey());
        }
        catch (GeneralSecurityException ex) {
          // e.g. an unknown signature algorithm or a key of another kind
          reason = " (" + ex.getMessage() + ")";
        }
      }
      // One timestamp serves both the check and the printed line, so the printed 'now' is the time
      // that was actually compared.
      UTCTime now = new UTCTime();
      boolean timeOk = cert.checkValidity(now);

      System.out.println("Signature: " + (signatureOk ? "OK" : "FAILED" + reason));
      System.out.println("Validity:  " + (timeOk ? "OK" : "FAILED") +
                         " (not before " + cert.getNotBefore() +
                         ", not after " + cert.getNotAfter() + ", now " + now + ")");
      if(signatureOk && timeOk) {
        System.exit(0);
      }
      else {
        System.exit(1);
      }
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
    System.err.println("example: VerifyAkentiCert -a mycertificate -x issuercert.pem");
    System.err.println("options:");
    System.err.println("  -a arg      - certificate file");
    System.err.println("  -x arg      - issuer's x509 certificate (PEM or DER)");
    System.err.println("  [-i arg]    - in format PEM or XML");
    System.err.println("  [-h]        - prints this message");
  }
}
