package lbl.akenti.tools;

/**
 * The start class for running the other classes. This class allows
 * the others classes to have a main declared and still not conflict with
 * each other. Plus that also allows one main class to handle all the user
 * interaction. The other classes should not consume any parameters and 
 * should only process the arguments passed to them.
 */
public class Akenti
{	
    /** "main" method. Only processes the arguments to it and then passes
     * the remaining arguments to the rest of the program.
     * 
     * @param args the command line arguments to the program.
     */
    public static void main(String[] args)
    {
        if (args.length == 0) {
            printUsage();
            System.exit(2);
        }
        String[] newArgs = new String[args.length - 1];
        // copy the rest of the args into the new parameter list.
        System.arraycopy(args, 1, newArgs, 0, (args.length - 1));
        
        if (args[0].equals("CA") || args[0].equals("CheckAccess")) {
            CheckAccess.main(newArgs);
        } else if (args[0].equals("CP") || args[0].equals("CheckPolicy")) {
            CheckPolicy.main(newArgs);
        } else if (args[0].equals("RB") || args[0].equals("ResourceBrowse")) {
            ResourceBrowse.main(newArgs);
        } else if (args[0].equals("CR") || args[0].equals("CreateResource")) {
            CreateResource.main(newArgs);
        } else if (args[0].equals("DR") || args[0].equals("DeleteResource")) {
            DeleteResource.main(newArgs);
        } else if (args[0].equals("UP") || args[0].equals("UploadPolCert")) {
            UploadPolCert.main(newArgs);
        } else if (args[0].equals("DP") || args[0].equals("DeletePolCert")) {
            DeletePolCert.main(newArgs);
                
            /* Remote versions */
        } else if (args[0].equals("RCA") || args[0].equals("RemoteCheckAccess")) {
            RemoteCheckAccess.main(newArgs);
        } else if (args[0].equals("RCP") || args[0].equals("RemoteCheckPolicy")) {
            RemoteCheckPolicy.main(newArgs);
        } else if (args[0].equals("RRB") || args[0].equals("RemoteResourceBrowse")) {
            RemoteResourceBrowse.main(newArgs);
        } else if (args[0].equals("RCR") || args[0].equals("RemoteCreateResource")) {
            RemoteCreateResource.main(newArgs);
        } else if (args[0].equals("RDR") || args[0].equals("RemoteDeleteResource")) {
            RemoteDeleteResource.main(newArgs);
        } else if (args[0].equals("RUP") || args[0].equals("RemoteUploadPolCert")) {
            RemoteUploadPolCert.main(newArgs);
        } else if (args[0].equals("RDP") || args[0].equals("RemoteDeletePolCert")) {
            RemoteDeletePolCert.main(newArgs);
            
            /* Here is cert utilities Start */
        } else if (args[0].equals("CG") || args[0].equals("CertGen")) {
            CertGen.main(newArgs);
        } else if (args[0].equals("PT") || args[0].equals("PrintAkentiCertTemplate")) {
            PrintAkentiCertTemplate.main(newArgs);
        } else if (args[0].equals("CO") || args[0].equals("ConvertAkentiCert")) {
            ConvertAkentiCert.main(newArgs);
        } else if (args[0].equals("VA") || args[0].equals("VerifyAkentiCert")) {
            VerifyAkentiCert.main(newArgs);
        } else if (args[0].equals("PP") || args[0].equals("PrettyPrintAkentiCert")) {
            PrettyPrintAkentiCert.main(newArgs);
        } else {
            System.err.println("Command '" + args[0] + "' not recognized.");
            printUsage();
            System.exit(2);
        }
    }
	
    /** Prints the generic usage message for the program. */
    private static void printUsage()
    {
        System.err.println("Recognized commands are:");
        System.err.println("Server side tools:");
        System.err.println("  CheckAccess             (CA)  - checks a user's access to a resource.");
        System.err.println("  CheckPolicy             (CP)  - checks a policy.");
        System.err.println("  ResourceBrowse          (RB)  - browse a resource");
        System.err.println("  CreateResource          (CR)  - creates a resource.");
        System.err.println("  DeleteResource          (DR)  - deletes a resource.");
        System.err.println("  UploadPolCert           (UP)  - uploads a policy certificate.");
        System.err.println("  DeletePolCert           (DP)  - deletes a policy certificate.");
        System.err.println("Remote tools:");
        System.err.println("  RemoteCheckAccess       (RCA) - checks a user's access to a remote resource.");
        System.err.println("  RemoteCheckPolicy       (RCP) - checks a remote policy.");
        System.err.println("  RemoteResourceBrowse    (RRB) - browses a remote resource.");
        System.err.println("  RemoteCreateResource    (RCR) - creates a remote resource.");
        System.err.println("  RemoteDeleteResource    (RDR) - deletes a remote resource.");
        System.err.println("  RemoteUploadPolCert     (RUP) - uploads a remote policy certificate.");
        System.err.println("  RemoteDeletePolCert     (RDP) - deletes a remote policy certificate.");
        System.err.println("Akenti Certificate tools:");
        System.err.println("  CertGen                 (CG)  - generates akenti certs from templates.");
        System.err.println("  PrintAkentiCertTemplate (PT)  - prints akenti cert template.");
        System.err.println("  ConvertAkentiCert       (CO)  - converts an akenti cert from and to XML/PEM.");
        System.err.println("  VerifyAkentiCert        (VA)  - verifies an akenti cert.");
        System.err.println("  PrettyPrintAkentiCert   (PP)  - pretty prints an akenti cert");
    }
}
