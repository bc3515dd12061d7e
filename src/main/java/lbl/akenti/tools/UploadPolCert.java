/*
 * Command-line tool that uploads a policy certificate file through a LocalProtocolHandler rather
 * than over the network. main checks -f and -p, loads the config file, loads the certificate
 * through AkentiCertificateFactory and rejects anything that is not a PolicyCertificate. It then
 * sends an UploadPolicyCertificateRequest and exits with 0 when the reply code is below 200, 1
 * otherwise, 2 for bad input and 3 for errors.
 */
package lbl.akenti.tools;

import java.io.IOException;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.messaging.UploadPolicyCertificateRequest;
import lbl.akenti.messaging.UploadPolicyCertificateResponse;
import lbl.akenti.protocolHandler.LocalProtocolHandler;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.ConfFileParser;

/**
 * This class allows the user to upload a new policy/cert
 * for the resource they provide.
 * 
 */
public class UploadPolCert {

    /**
	 * The main method
	 */
    public static void main(String[] args){
        String confFileName = null;
        String polCertName = null;
        boolean verbose = false;

        // Check options
        try {
            ArgumentParser parser = new ArgumentParser(args);
            if (args.length == 0) {
                printUsage();
                System.exit(2);
            }
            // Options are lower-case f for the config file and p for the certificate file; there
            // is no resource option.
            parser.parseArgumentTokens(new char[]{'f', 'p', 'v','h'});
            confFileName = parser.getOptionArg('f');
            polCertName = parser.getOptionArg('p');
            verbose = parser.getOption('v');
            if (parser.getOption('h')) {
                printUsage();
                System.exit(2);
            }
            else if (confFileName == null || confFileName.equals("")) {
                System.err.println("Must provide a config file");
                System.exit(2);
            }
            else if(polCertName == null || polCertName.equals("")) {
                System.err.println("Must provide a Policy Certificate");
                System.exit(2);
            }
        }
        catch(IOException ex) {
            System.err.println( ex.getMessage());
            printUsage();
            System.exit(2);
        }

        try{
            // The config file is loaded before the certificate is read and before the handler is
            // created.
            ConfFileParser.loadFromFile(confFileName);
            AkentiCertificate polCert = AkentiCertificateFactory.
                                     initCertFromFile(null, polCertName);
            // A null result also fails instanceof, so both a null result and another certificate
            // type exit with 2, and the cast below only sees a PolicyCertificate.
            if (!(polCert instanceof PolicyCertificate)) {
                System.err.println("Must provide a Certificate of type Policy");
                System.exit(2);
            }
            LocalProtocolHandler eng = new LocalProtocolHandler();
            UploadPolicyCertificateRequest req = new UploadPolicyCertificateRequest(LocalProtocolHandler.getID(),(PolicyCertificate)polCert);
            // Any exception thrown by process goes to the handlers below and exits with 3.
            UploadPolicyCertificateResponse resp = eng.process(req);
            if (verbose) {
                System.out.println(resp.getMessage());
            }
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
        System.err.println("example: UploadPolCert -f conf.txt -r R1/S1");
        System.err.println("options:");
        System.err.println("  -f arg      - akenti client config file");
        System.err.println("  -p arg      - policy certificate file");
        System.err.println("  [-v]        - verbose");
        System.err.println("  [-h]        - prints this message");
    }
}
