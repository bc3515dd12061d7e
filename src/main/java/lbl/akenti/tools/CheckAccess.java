/*
 * Checks from the command line whether one user may perform actions on one resource under the
 * Akenti engine. main parses and validates the flags, initialises LDAP search and the engine from
 * the config file, and builds the user principal from either an X.509 certificate's subject and
 * issuer or a DN/CA DN pair. It then calls checkAccess, prints the engine's message to standard
 * error, and writes the capability certificate as XML, optionally preceded by every policy,
 * use-condition and attribute certificate consulted. Exit status is 0 when access is granted, 1
 * when access is denied or engine init fails, 2 for usage errors and 3 for unexpected exceptions.
 */
package lbl.akenti.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.TreeSet;

import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.certs.AttributeCertificate;
import lbl.akenti.certs.CapabilityCertificate;
import lbl.akenti.certs.UseCondCertificate;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.certs.elements.ConditionalActions;
import lbl.akenti.policyEngine.PolicyContext;
import lbl.akenti.policyEngine.ResourcePolicy;
import lbl.akenti.policyEngine.impl.AkentiEngine;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.LDAPSearchUtil;
import lbl.akenti.util.X509CertReader;

/**
 * This is the tool to assist Akenti administrators in using the
 * AkentiEngine
 *
 */

class CheckAccess {
  public static void main(String[] args) {
    String confFileName = null;
    String resource = null;
    String x509CertFileName = null;
    String dn = null;
    String cadn = null;
    // A TreeSet keeps the requested actions sorted and drops repeats, so "-R read -R read" yields
    // a single entry.
    Set desiredActions = new TreeSet();
    String[] attribute = null;
    String[] value = null;
    String output = null;
    boolean detailed = false;
    boolean concise = false;
    boolean verbose = false;

    try {
      ArgumentParser parser = new ArgumentParser(args);

      // Tested after the parser is built but before any flag is read; exit status 2 marks every
      // usage error in this tool.
      if (args.length == 0) {
	printUsage();
	System.exit(2);
      }

      // Only these letters are recognised; the usage text marks R and the A/V pair as repeatable,
      // and those are read through getOptionArgs.
      char[] flags = {'f', 'r', 'x', 'u', 'c', 'R', 'A', 'V', 'o',
		      'P', 'q', 'v', 'h'};

      parser.parseArgumentTokens(flags);

      confFileName = parser.getOptionArg('f');
      resource = parser.getOptionArg('r');
      x509CertFileName = parser.getOptionArg('x');
      dn = parser.getOptionArg('u');
      cadn = parser.getOptionArg('c');
      String[] temp = parser.getOptionArgs('R');
      for(int i = 0; i < temp.length; i++) {
	desiredActions.add(temp[i]);
      }
      attribute = parser.getOptionArgs('A');
      value = parser.getOptionArgs('V');
      output = parser.getOptionArg('o');
      detailed = parser.getOption('P');
      concise = parser.getOption('q');
      verbose = parser.getOption('v');

      // -h is tested before any other requirement, so it prints usage even when required flags are
      // missing.
      if(parser.getOption('h')) {
	printUsage();
	System.exit(2);
      }
      else if(confFileName == null || confFileName.equals("")) {
	System.err.println("Must provide a config file");
	System.exit(2);
      }

      // The user must be named one way: a certificate file, or both a DN and a CA DN that are
      // non-empty; giving -u without -c fails here.
      if((x509CertFileName == null || x509CertFileName.equals("")) &&
	 (dn == null || dn.equals("") || cadn == null || cadn.equals(""))) {
	System.err.println("Must proide a user's x509 certificate or " +
			   "DN/CADN pair");
	System.exit(2);
      }

      // This tests flag presence rather than values, so "-x file -u dn" is rejected even though
      // the previous test passed.
      if(parser.getOption('x') &&
	 (parser.getOption('u') || parser.getOption('c'))) {
	System.err.println("Must proide either a user's x509 certificate "+
			   "or DN/CADN pair but not both");
	System.exit(2);
      }

      // Each -A pairs by position with a -V, so the counts must agree; for example, two -A with
      // one -V exits with 2.
      if(attribute.length != value.length) {
	System.err.println("The number of attributes must match the " +
			   "number of values.");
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
      LDAPSearchUtil.init();
      if(verbose) {
	System.err.println("Initializaing AkentEngine from " + confFileName);
      }
      StringBuffer sb = new StringBuffer();
      // init collects its diagnostics into sb, which is shown only with -v; a false return exits
      // with 1 before any engine instance is created.
      boolean ret = AkentiEngine.init(confFileName, sb);
      if(verbose) {
	System.err.println(sb);
      }
      if(ret == false) {
	System.exit(1);
      }
      AkentiEngine eng = new AkentiEngine();
      eng.setDesiredActions(desiredActions);

      AkentiPrincipal user = null;

      // Earlier validation guarantees that when no certificate file was given, dn and cadn are
      // both non-empty.
      if(x509CertFileName != null) {
 	if(verbose) {
 	  System.err.println("Reading user's cert chain from " +
			     x509CertFileName);
 	}
 	X509CertReader x509Reader = new X509CertReader();
 	X509Certificate x509Cert = x509Reader.readX509Cert(x509CertFileName);

 	// The certificate's subject becomes the user name and its issuer becomes the guarantor.
 	user = new AkentiPrincipal(x509Cert.getSubjectDN(),
 				   x509Cert.getIssuerDN());
      }
      else {
	user = new AkentiPrincipal(dn, cadn);
      }

      if(verbose) {
	System.err.println("User DN is " + user.getName().to500String());
	System.err.println("CaDN is " + user.getGuarantor().to500String());
	System.err.println("Calling eng.process for resource " + resource);
      }

      // ret is true when access is granted; it later chooses both what is printed and the exit
      // status.
      ret = eng.checkAccess(resource, user);
      // The engine's message is printed whatever the outcome.
      System.err.println (eng.getAkentiMessage());

      OutputStream os = null;
      // An empty -o value falls back to standard output, the same as giving no -o.
      if (output != null && !output.equals("")) {
	os = new FileOutputStream(new File(output));
      }
      else {
	os = System.out;
      }

      CapabilityCertificate capabilityCert = eng.getCapabilityCertificate();

      // Concise mode writes plain text through printActions, which always prints to System.out
      // even when -o names a file, and it prints nothing when access is denied.
      if (concise) {
	// Print out response information only.
	if (ret) {
	  // Print out all applicable actions
	  printActions(capabilityCert.getUnConditionalActions());
	  printActions(capabilityCert.getConditionalActions());
	}
      } else {

	// With -P, each resource policy's policy certificate and its use-condition certificates are
	// written, followed by all attribute certificates, whether or not access was granted.
	if (detailed) {
	  // Print policy, usecondition and attribute certs
	  PolicyContext ctx = eng.getPolicyContext();
	  ResourcePolicy[] rp = ctx.toResourcePolicies();
	  for(int i = 0; i < rp.length; i++) {
	    AkentiCertificateFactory.
	      writeCertToStream("XML",
				rp[i].getPolicyCertificate(), os);
	    UseCondCertificate[] ucs = rp[i].toUseCondCertificates();
	    for(int j = 0; j < ucs.length; j++) {
	      AkentiCertificateFactory.
		writeCertToStream("XML", ucs[j], os);
	    }
	  }
	  AttributeCertificate[] attrs = ctx.toAttributeCertificates();
	  for(int i = 0; i < attrs.length; i++) {
	    AkentiCertificateFactory.
	      writeCertToStream("XML", attrs[i], os);
	  }
	}

	// Print out the capability (detailed or not)
	if (ret) {
	  // The capability certificate is written only when access was granted.
	  AkentiCertificateFactory.writeCertToStream
	    ("XML", capabilityCert, os);
	}
      }

      // System.exit never returns, so 0 (granted) or 1 (denied) is final here.
      if (ret) {
	System.exit(0);
      } else {
	System.exit(1);
      }

    }
    catch (RuntimeException ex) {
      // RuntimeException must be caught before Exception, which would also match it; both clauses
      // end with status 3.
      System.err.println("SHOULD NEVER HAPPEN");
      ex.printStackTrace();
      System.exit(3);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      System.exit(3);
    }
  }

  private static void printUsage () {
    System.err.println("example: CheckAccess -f conf.txt -r 'R1' " +
		       "-x cert -R read -R write");
    System.err.println("options:");
    System.err.println("  -f arg           - akenti engine config file");
    System.err.println("  -r arg           - resource");
    System.err.println("  [-x arg]         - user's x509 cert chain");
    System.err.println("  [-u arg -c arg]  - user's DN and user's CADN");
    System.err.println("  [-R arg]*        - a specific action(s) ");
    System.err.println("  [-A arg -V arg]* - attribute/value pair");
    System.err.println("  [-o arg]         - certs' output file "+
		       "(defaults to stdout)");
    System.err.println("  [-P]             - show all certs used in making" +
		       " the decision");
    System.err.println("  [-q]             - show concise output");
    System.err.println("  [-v]             - verbose");
    System.err.println("  [-h]             - prints this message");
    System.err.println("*multiple instances of this flag allowed");
  }

  /**
   * Prints the unconditional actions on one comma-separated line; for example, {read, write} gives
   * "Allowed actions: read, write". An empty array prints NONE.
   */
  static void printActions(String[] _actions) {
    System.out.print("Allowed actions: ");
    if (_actions.length == 0) {
      System.out.println("NONE");
      return;
    }
    System.out.print(_actions[0]);
    for(int i = 1; i < _actions.length; i++){
      System.out.print(", " + _actions[i]);
    }
    System.out.println("");
  }

  /**
   * Prints each conditional action on its own indented line through toLogString, with a blank line
   * before and after; an empty array prints NONE instead.
   */
  static void printActions(ConditionalActions[] _actions) {
    System.out.print("Conditional actions are: ");
    if (_actions.length == 0) {
      System.out.println("NONE");
      return;
    }

    System.out.println("");
    for(int i = 0; i < _actions.length; i++){
      System.out.println("    " + _actions[i].toLogString());
    }
    System.out.println("");
  }
}
