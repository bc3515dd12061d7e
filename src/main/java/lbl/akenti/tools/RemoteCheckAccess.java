/*
 * Command-line tool that asks a remote engine whether a user may access a resource. It parses and
 * checks the options, exiting with status 2 on any usage problem, then loads the config file. It
 * builds a check-access request that names the user either by an X.509 chain file or by a DN and
 * CA DN pair, and sends it through a RemoteProtocolHandler. The response decides what is printed
 * and the exit status: 0 when a capability certificate comes back, 1 when none does.
 */
package lbl.akenti.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.certs.CapabilityCertificate;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.messaging.CertificateInfo;
import lbl.akenti.messaging.CheckAccessRequest;
import lbl.akenti.messaging.CheckAccessResponse;
import lbl.akenti.messaging.PolicyInfo;
import lbl.akenti.messaging.RestrictedAttribute;
import lbl.akenti.protocolHandler.RemoteProtocolHandler;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.ConfFileParser;
import lbl.akenti.util.X509CertReader;

/**
 * This is the tool to assist Akenti administrators in asking a
 * remote AkentiEngine for a user's access to a resource.
 *
 */

class RemoteCheckAccess {
  /**
   * Exit status: 0 when access is granted, 1 when it is denied, 2 for usage errors, and 3 when
   * the server cannot be reached or for any unexpected exception.
   */
  public static void main(String[] args) {
    String confFileName = null;
    String resource = null;
    String x509CertFileName = null;
    String dn = null;
    String cadn = null;
    // A TreeSet, so repeated -R values collapse into one and the actions are kept in sorted order.
    Set desiredActions = new TreeSet();
    String[] attribute = null;
    String[] value = null;
    String output = null;
    boolean detailed = false;
    boolean concise = false;
    boolean verbose = false;

    try {
      ArgumentParser parser = new ArgumentParser(args);

      if (args.length == 0) {
	printUsage();
	System.exit(2);
      }

      // The way each flag is read below shows its use: -F, -r, -x, -u, -c and -o take one
      // argument, -R, -A and -V may repeat, and -P, -q, -v and -h are switches.
      char[] flags = {'F', 'r', 'x', 'u', 'c', 'R', 'A', 'V', 'o',
		      'P', 'q', 'v', 'h'};

      parser.parseArgumentTokens(flags);

      confFileName = parser.getOptionArg('F');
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

      // -h takes precedence over the other checks. It prints the usage text and exits with status
      // 2.
      if(parser.getOption('h')) {
	printUsage();
	System.exit(2);
      }
      else if(confFileName == null || confFileName.equals("")) {
	System.err.println("Must provide a config file");
	System.exit(2);
      }

      // The user must be named by a certificate file or by both a DN and a CA DN. A DN given
      // without a CA DN fails here unless -x is set.
      if((x509CertFileName == null || x509CertFileName.equals("")) &&
	 (dn == null || dn.equals("") || cadn == null || cadn.equals(""))) {
	System.err.println("Must proide a user's x509 certificate or " +
			   "DN/CADN pair");
	System.exit(2);
      }

      // This test uses flag presence, not argument values, so -x with an empty argument still
      // conflicts with -u or -c.
      if(parser.getOption('x') &&
	 (parser.getOption('u') || parser.getOption('c'))) {
	System.err.println("Must proide either a user's x509 certificate "+
			   "or DN/CADN pair but not both");
	System.exit(2);
      }

      // Attributes and values pair up by position, so each -A needs exactly one -V.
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
      ConfFileParser.loadFromFile(confFileName);
      // Host and port are read from the system properties after the config file is loaded, as
      // the other Remote tools do.
      Properties props = System.getProperties();
      String host = props.getProperty("AkentiHost", "localhost");
      String sslMode = props.getProperty("SslMode", "off");
      int port = 0;

      // With SslMode on, the default port is 8443, otherwise 8444, and an AkentiPort property
      // overrides either. A non-numeric port throws NumberFormatException and ends with status 3
      // through the RuntimeException handler.
      if (sslMode.equals("on")) {
	port = (new Integer(props.getProperty("AkentiPort", "8443"))).intValue();
      } else {
	port = (new Integer(props.getProperty("AkentiPort", "8444"))).intValue();
      }

      URL url = new URL("http", host, port, "/");
      RemoteProtocolHandler eng = new RemoteProtocolHandler(url);

      // The request's actions follow the set's order. For example, -R write -R read -R write sends
      // read, write.
      String[] actions = (String[])desiredActions.toArray(new String[desiredActions.size()]);
      RestrictedAttribute[] resAttrs = new RestrictedAttribute[attribute.length];
      // Each -A is paired with the -V at the same position. For example, -A role -V admin -A group
      // -V dev gives (role, admin) and (group, dev).
      for(int i = 0; i < attribute.length; i++) {
	resAttrs[i] = new RestrictedAttribute(attribute[i], value[i]);
      }

      CheckAccessRequest req = null;
      // The checks above guarantee that dn and cadn are both set whenever -x is absent.
      if(x509CertFileName != null) {
	if(verbose) {
	  System.err.println("Reading user's cert chain from " +
			     x509CertFileName);
	}
	X509Certificate[] chain = new X509CertReader().
	  readX509Certs(new File(x509CertFileName).toURI().toURL());
	if(verbose) {
	  // The first certificate in the chain is taken as the user's own: its subject gives the user
	  // DN and its issuer the CA DN. The principal built here is used only for this printout.
	  AkentiPrincipal user = new AkentiPrincipal(chain[0].getSubjectDN(),
						     chain[0].getIssuerDN());
	  System.err.println("User DN is " + user.getName().to500String());
	  System.err.println("CaDN is " + user.getGuarantor().to500String());
	}
	// This request carries the whole chain, with the sorted actions, the attribute pairs and the
	// -P flag.
	req = new CheckAccessRequest(RemoteProtocolHandler.getID(), chain, resource,
				     actions, resAttrs, detailed);
      }
      else {
	// Without a chain, the principal built from the two DN strings names the user in the request.
	AkentiPrincipal user = new AkentiPrincipal(dn, cadn);
	if(verbose) {
	  System.err.println("User DN is " + user.getName().to500String());
	  System.err.println("CaDN is " + user.getGuarantor().to500String());
	}
	req = new CheckAccessRequest(RemoteProtocolHandler.getID(), user, resource,
				     actions, resAttrs, detailed);
      }

      if(verbose) {
	System.err.println("Sending the request for resource " + resource + " to " + url);
      }
      CheckAccessResponse resp = null;
      try {
	resp = eng.process(req);
      }
      catch(Exception ex) {
	// Any failure inside process is reported as a connection error.
	System.err.println("There was an error connecting to " + url.toString());
	System.exit(3);
      }
      // Access counts as granted exactly when the response carries a capability certificate. The
      // same flag chooses the exit status at the end.
      boolean ret = resp.hasCapabilityCertificate();
      // The server's message goes to stderr on every run, whether or not -v is set.
      System.err.println(resp.getMessage());

      OutputStream os = null;
      if (output != null && !output.equals("")) {
	// A named -o file is created or truncated and receives every certificate written below.
	// Otherwise the certificates go to standard output.
	os = new FileOutputStream(new File(output));
      }
      else {
	os = System.out;
      }

      // This is fetched before the branch but used only when ret is true.
      CapabilityCertificate capabilityCert = resp.getCapabilityCertificate();

      // -q takes precedence over -P, and the action lists go to standard output.
      if (concise) {
	// Concise mode passes the unconditional actions, then the conditional ones, to
	// CheckAccess.printActions, and only on a grant. A denial prints nothing beyond the server
	// message.
	if (ret) {
	  CheckAccess.printActions(capabilityCert.getUnConditionalActions());
	  CheckAccess.printActions(capabilityCert.getConditionalActions());
	}
      } else {

	// Policy, use-condition and attribute certificates are written whether access was granted or
	// not.
	if (detailed) {
	  // Each policy's certificates are written in the order the response lists them, then the
	  // response's remaining certificates follow.
	  PolicyInfo[] pis = resp.getPolicyInfos();
	  for(int i = 0; i < pis.length; i++) {
	    CertificateInfo[] cis = pis[i].toCertificateInfosArray();
	    for(int j = 0; j < cis.length; j++) {
	      AkentiCertificateFactory.
		writeCertToStream("XML", cis[j].getAkentiCertificate(), os);
	    }
	  }
	  AkentiCertificate[] attrs = resp.getCertificates();
	  for(int i = 0; i < attrs.length; i++) {
	    AkentiCertificateFactory.
	      writeCertToStream("XML", attrs[i], os);
	  }
	}

	// On a grant, the capability certificate is written last, after any -P output, to the same
	// stream.
	if (ret) {
	  AkentiCertificateFactory.writeCertToStream
	    ("XML", capabilityCert, os);
	}
      }

      if (ret) {
	System.exit(0);
      } else {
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

  /**
   * Writes to standard error, keeping standard output free for certificates and action lists.
   */
  private static void printUsage () {
    System.err.println("example: RemoteCheckAccess -F conf.txt -r 'R1' " +
		       "-x cert -R read -R write");
    System.err.println("options:");
    System.err.println("  -F arg           - akenti client config file");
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
}
