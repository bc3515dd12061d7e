/*
 * Checks from the command line that the policy for one resource holds together. After validating
 * the flags, main loads the config file, sends a CheckPolicyRequest for the resource to a
 * LocalProtocolHandler, and passes the response to report. report prints the findings for each
 * certificate at the chosen detail level and ends the process. Exit status is 0 when the response
 * code is below 200, 1 otherwise, 2 for usage errors and 3 for unexpected exceptions.
 */
package lbl.akenti.tools;

import java.io.IOException;

import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.messaging.AkentiMessage;
import lbl.akenti.messaging.CertificateInfo;
import lbl.akenti.messaging.CheckPolicyRequest;
import lbl.akenti.messaging.CheckPolicyResponse;
import lbl.akenti.messaging.PolicyInfo;
import lbl.akenti.protocolHandler.LocalProtocolHandler;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.ConfFileParser;
import lbl.akenti.util.LDAPSearchUtil;

/**
 * This is the tool to assist Akenti administrators in making
 * sure policies are OK.
 *
 */

public class CheckPolicy {
  public static void main(String[] args) {
    String confFileName = null;
    String resource = null;
    // This detail level applies when neither -l nor -a is given.
    int level = 2;
    boolean verbose = false;

    try {
      ArgumentParser parser = new ArgumentParser(args);

      if (args.length == 0) {
	printUsage();
	System.exit(2);
      }

      char[] flags = {'f', 'r', 'a', 'l', 'v', 'h'};

      parser.parseArgumentTokens(flags);

      confFileName = parser.getOptionArg('f');
      resource = parser.getOptionArg('r');
      // -l takes precedence because -a is consulted only without -l, so "-l 1 -a" gives level 1.
      if(parser.getOptionArg('l') != null) {
	try {
	  // A non-numeric -l exits with 2 here; a number outside 1..3 parses fine and is rejected by
	  // the range test below.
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
      LDAPSearchUtil.init();
      ConfFileParser.loadFromFile(confFileName);
      LocalProtocolHandler eng = new LocalProtocolHandler();
      // The request carries the local handler's ID along with the resource name.
      CheckPolicyRequest req = new CheckPolicyRequest
	(LocalProtocolHandler.getID(), resource);
      CheckPolicyResponse resp = eng.process(req);
      // report calls System.exit on every path, so main never continues past this call.
      report(resp, level, verbose);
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
   * Prints the response as CheckPolicy and RemoteCheckPolicy do, and exits: 0 when the response
   * code is below 200, 1 otherwise.
   */
  static void report(CheckPolicyResponse resp, int level, boolean verbose) throws Exception {
    if(verbose) {
	System.out.println(resp.getMessage());
    }
    // Level 1 ends the run here with WORKED or FAILED alone.
    if(level == 1) {
	System.out.println(resp.getMessage().getCode() < 200 ? "WORKED" : "FAILED");
	System.exit(resp.getMessage().getCode() < 200 ? 0 : 1);
    }
    // Every certificate info of every policy info is printed as its own block, headed by a dashed
    // line.
    PolicyInfo[] pis = resp.toPolicyInfosArray();
    for(int i = 0; i < pis.length; i++) {
	String pisRes = pis[i].getResource();
	CertificateInfo[] cis = pis[i].toCertificateInfosArray();
	for(int j = 0; j < cis.length; j++) {
	  System.out.println("----------------------");
	  String type = null;
	  // An info with no certificate is tagged "dummy" and reported as a top-level error instead of
	  // by type.
	  if(cis[j].getAkentiCertificate() != null) {
	    type = cis[j].getAkentiCertificate().getType();
	  }
	  else {
	    type = "dummy";
	  }
	  System.out.print("Resource = " + pisRes + 
			   ", Used = " + cis[j].isUsed());
	  if(type.equals("dummy")) {
	    System.out.println(", Top Level Error");
	  }
	  else {
	    System.out.println(", Type = " + type);
	  }
	  // The location is shown only for UseCondition certificates.
	  if(type.equals("UseCondition")) {
	    System.out.println("Location = " + cis[j].getLocation());
	  }
	  AkentiMessage[] ams = cis[j].getAkentiMessages();
	  for(int k = 0; k < ams.length; k++) {
	    System.out.println(ams[k].toString());
	  }
	  // Level 3 also writes the certificate as XML; dummy entries are skipped because they hold no
	  // certificate to write.
	  if(level == 3 && type.equals("dummy") == false) {
	    AkentiCertificateFactory.writeCertToStream
	      ("XML", cis[j].getAkentiCertificate(), System.out);
	  }
	}
    }
    // Reached at levels 2 and 3 only, since level 1 has already exited.
    if(resp.getMessage().getCode() < 200) {
	System.exit(0);
    }
    else {
	System.exit(1);
    }
  }

  static void printUsage () {
    System.err.println("example: CheckPolicy -f conf.txt -r R1");
    System.err.println("options:");
    System.err.println("  -f arg       - akenti engine config file");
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
