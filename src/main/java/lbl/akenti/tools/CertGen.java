package lbl.akenti.tools;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Properties;

import lbl.akenti.certs.AkentiCertificate;
import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.certs.AttributeCertGenerator;
import lbl.akenti.certs.AttributeCertificate;
import lbl.akenti.certs.PolicyCertGenerator;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.UseCondCertGenerator;
import lbl.akenti.certs.UseCondCertificate;
import lbl.akenti.certs.elements.AkentiIssuer;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.certs.elements.CertificateAuthorityInfo;
import lbl.akenti.certs.elements.Condition;
import lbl.akenti.certs.elements.Directory;
import lbl.akenti.util.ArgumentParser;
import lbl.akenti.util.P12Reader;
import lbl.akenti.util.UTCTime;
import lbl.akenti.util.Util;

public class CertGen
{
	
	public static void main(String[] args)
	{
		String keyFileName = null;
		String passwordFileName = null;
		String outCertFile = null;
		String inCertFile = null;
		int period = -1;
		
		// STEP 1 parse the arguments
		// STEP 2 verify that the p12, password and xml inputs are given
		try {
			ArgumentParser parser = new ArgumentParser(args);
            if (args.length == 0) {
                printUsage();
                System.exit(2);
            }
			parser.parseArgumentTokens(new char[] {'d', 'k', 'p', 'o', 'i', 'h'});
			keyFileName = parser.getOptionArg('k');
			passwordFileName = parser.getOptionArg('p');
			outCertFile = parser.getOptionArg('o');
			inCertFile = parser.getOptionArg('i');
			if (parser.getOption('d'))  {
				period = new Integer(parser.getOptionArg('d')).intValue();
			}
			if (parser.getOption('h')) {
				printUsage();
				System.exit(2);
			} else {
				if ((keyFileName == null) || (keyFileName.equals(""))) {
					System.err.println("Must provide a p12 file");
					System.exit(2);
				}
				if ((passwordFileName == null) || (passwordFileName.equals(""))) {
					System.err.println("Must provide a password");	
					System.exit(2);
				}
				if ((inCertFile == null) || (inCertFile.equals(""))) {
					System.err.println("Must provide an xml input file");
					System.exit(2);
				}
			}
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
			printUsage();
			System.exit(2);
		}
		try {
			// STEP 3 setup security services
			Security.addProvider(new Provider());
			// ex.
			// MD2withRSA PKCS #1 with MD2 digest
			// MD5withRSA PKCS #1 with MD5 digest
			// SHA1withRSA   PKCS #1 with SHA-1 digest
			// SHA1withDSA   Digital Signature Algorithm
			Properties props = System.getProperties();
			props.setProperty("MD5withRSA", "RSA-MD5");
            // STEP 4 load private key
			P12Reader p12 = new P12Reader();
			// TODO: the next few lines possiblly should be another function.
     		File passwordFile = new File(passwordFileName);
			if (!passwordFile.canRead()) {
				System.err.println("Password cannot be read from file: " +
										 passwordFileName);
			}
			// STEP 5 get a file with the password in it
			BufferedReader in = new BufferedReader(new FileReader(passwordFile));
			String buffer = null;
			StringBuffer password = new StringBuffer();
			while ((buffer = in.readLine()) != null) {
				password.append(buffer);
			}
			in.close();
			System.err.println("Loading p12 file from: " + keyFileName);
			// STEP 6 load p12 file
			p12.readP12File(keyFileName, password.toString());
			// STEP 7 load xml template
			System.err.println("XML file being parsed: " + 
							   (new File(inCertFile)).getAbsolutePath());
			AkentiCertificate inCert = AkentiCertificateFactory.initCertFromFile("XML", inCertFile);
			AkentiCertificate outCert = null;
			// STEP 8 generate appriate new cert
			String type = inCert.getType();
			if (type.equals("Attribute")) {
				outCert = generateAttributeCertificate((AttributeCertificate) inCert, p12, period);
			} else if (type.equals("UseCondition")) {
				outCert = generateUseCondCertificate((UseCondCertificate) inCert, p12, period);
			} else if (type.equals("Policy")) {
				outCert = generatePolicyCertificate((PolicyCertificate) inCert, p12, period);
			} else {
				throw new IOException("Can't handle type " + type);
			}

			// Append the hash to the filename only if one is given and it is not a policy certificate.
			if (!type.equals("Policy") && outCertFile != null) {
				outCertFile += ("."+Util.createHashName(outCert.getHashString())+".");
				outCertFile = Util.createFileName(outCertFile);
			}
			// STEP 9 writes out cert to screen or file
			OutputStream fos = null;
			if (outCertFile != null) {
				System.err.println("Writing cert to " + 
								   (new File(outCertFile)).getAbsolutePath());
				fos = new FileOutputStream(new File(outCertFile));
			} else {
				System.err.println("Writing cert to screen");
				fos = System.out;
			}
			AkentiCertificateFactory.writeCertToStream("XML", outCert, fos);
			fos.close();
			// STEP 10 exit program
			System.exit(0);
		} catch (RuntimeException ex) {
			System.err.println("SHOULD NEVER HAPPEN");
			ex.printStackTrace();
			System.exit(3);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(3);
		}
	}
	
	private static AttributeCertificate generateAttributeCertificate(AttributeCertificate inCert, 
																	 P12Reader p12, 
																	 int period) 
	throws Exception
	{
		AttributeCertGenerator gen = new AttributeCertGenerator();
		gen.setVersionNumber(2);
		// STEP 1 set unique ID
		gen.setUniqueID(computeUniqueID(inCert));
		// STEP 2 set Issuer
		AkentiPrincipal issuer = new AkentiPrincipal(p12.getSubjectDN(), p12.getIssuerDN());
		gen.setIssuer(new AkentiIssuer(issuer));
		// STEP 3 set validity range
		UTCTime[] temp = computeValidityTimes(inCert, period);
		gen.setNotBefore(temp[0]);
		gen.setNotAfter(temp[1]);
		// STEP 4 set Principal
		gen.setPrincipal(inCert.getPrincipal());
		// STEP 5 set Attribute name
		gen.setAttribute(inCert.getAttribute());
		// STEP 6 set attribute value
		gen.setValue(inCert.getValue());
		// STEP 7 set condition
		Condition cond = inCert.getCondition();
		if (cond != null) {
			gen.setCondition(inCert.getCondition());	
		}
		// STEP 8 sign the certificate
		PrivateKey privateKey = p12.getPrivateKey();
		gen.sign("SHA256withRSA", privateKey);
		// STEP 9 generate the new certificate
		return (AttributeCertificate) gen.generate();
	}
	
	private static UseCondCertificate generateUseCondCertificate(UseCondCertificate inCert, 
																 P12Reader p12, 
																 int period) 
	throws Exception
	{
		UseCondCertGenerator gen = new UseCondCertGenerator();
		gen.setVersionNumber(2);
		// STEP 1 set unique ID
		gen.setUniqueID(computeUniqueID(inCert));
		// STEP 2 set issuer
		AkentiPrincipal issuer = new AkentiPrincipal(p12.getSubjectDN(), p12.getIssuerDN());
		gen.setIssuer(new AkentiIssuer(issuer));
		// STEP 3 set validity range
		UTCTime[] temp = computeValidityTimes(inCert, period);
		gen.setNotBefore(temp[0]);
		gen.setNotAfter(temp[1]);
		// STEP 4 set resource
		gen.setResource(inCert.getResource());
		// STEP 5 set critical
		gen.setCritical(inCert.isCritical());
		// STEP 6 set scope
		gen.setLocalScope(inCert.isScopeLocal());
		// STEP 7 set condition
		gen.setCondition(inCert.getCondition());
		// STEP 8 set action set
		gen.setActions(inCert.getActions());
		// STEP 9 sign certificate
		PrivateKey privateKey = p12.getPrivateKey();
		gen.sign("SHA256withRSA", privateKey);
		// STEP 10 generate certificate
		return (UseCondCertificate) gen.generate();
	}
	
	private static PolicyCertificate generatePolicyCertificate(PolicyCertificate inCert,
															   P12Reader p12,
															   int period)
	throws Exception
	{
		PolicyCertGenerator gen = new PolicyCertGenerator();
		gen.setVersionNumber(2);
		// STEP 1 set unique ID
		gen.setUniqueID(computeUniqueID(inCert));
		// STEP 2 set issuer
		AkentiPrincipal issuer = new AkentiPrincipal(p12.getSubjectDN(), p12.getIssuerDN());
		gen.setIssuer(new AkentiIssuer(issuer));
		// STEP 3 set validity range
		UTCTime[] temp = computeValidityTimes(inCert, period);
		gen.setNotBefore(temp[0]);
		gen.setNotAfter(temp[1]);
		// STEP 4 set resource
		gen.setResource(inCert.getResource());
		// STEP 5 set certificate authorities
		CertificateAuthorityInfo[] cais = inCert.getCertificateAuthorityInfos();
		if (cais.length != 0) {
			gen.setCertificateAuthorityInfos(cais);
		}
		// STEP 6 set use-condition issuer groups
		gen.setUseCondIssuerGroups(inCert.getUseCondIssuerGroups());
		// STEP 7 set attribute directories
		Directory[] attrDirs = inCert.getAttributeDirectories();
		if (attrDirs.length != 0) {
			gen.setAttributeDirectories(attrDirs);
		}
		// STEP 8 set cache time
		gen.setCacheTime(inCert.getCacheTime());
		// STEP 9 sign certificate
		PrivateKey privateKey = p12.getPrivateKey();
		gen.sign("SHA256withRSA", privateKey);
		// STEP 10 generate certificate
		return (PolicyCertificate) gen.generate();
	}
	
	private static UTCTime[] computeValidityTimes(AkentiCertificate cert, int period)
	throws Exception
	{
		UTCTime notBefore = null;
		UTCTime notAfter = null;
		UTCTime now = new UTCTime();
		long t1 = cert.getNotBefore().getTime();
		long t2 = cert.getNotAfter().getTime();
		if (period < 0) {  // use old times
			notBefore = cert.getNotBefore();
			if (notBefore.compareTo(now) < 0) {
				notBefore = now;
			}
			notAfter = cert.getNotAfter();
			if (notBefore.compareTo(notAfter) >= 0) {
				throw new Exception("Bad expiration time");
			}
		}  else {  // compute new start time as now.
			final long ONE_DAY = 24 * 3600 * 1000;  // hours * seconds * milseconds
			notBefore = now;
			notAfter = new UTCTime(now, (ONE_DAY * period));
		}
		UTCTime[] temp = {notBefore, notAfter};
		return temp;
	}
	
	private static String computeUniqueID(AkentiCertificate cert) 
	{
		return Util.createUniqueID(Util.createHashName(cert.getHashString()));
	}
	
    /** Prints the generic usage message for the program. */
    private static void printUsage()
    {
       	System.err.println("example: CertGen -k mykeyfile -p mypasswordfile -i xmlCertFile");
       	System.err.println("options:");
       	System.err.println("  -k   keyfile in p12 format");
       	System.err.println("  -p   file where passphrase is stored");
       	System.err.println("  -i   xml input file");
       	System.err.println("  [-o] friendly name to store file");
       	System.err.println("  [-d] number of days");
       	System.err.println("  [-v] verbose");
       	System.err.println("  [-h] prints this message");
    }
	
}
