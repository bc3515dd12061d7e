/*
 * Answers each kind of Akenti request in-process. Access and policy checks go to the policy engine
 * and policy checker, while browse, create, delete and policy-certificate upload or removal act
 * directly on directories under a root path read from the configuration file. Each filesystem
 * operation first runs the resource name through parseResource, whose first element names the
 * root, then looks up that root's path and joins the whole resource name onto it, so resource
 * "proj/sub" under root path "/data" maps to "/data/proj/sub". Failures come back as response
 * messages with an operation-specific code, not as exceptions, and the generic and array overloads
 * dispatch to the typed ones.
 */
package lbl.akenti.protocolHandler;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import lbl.akenti.certs.AkentiCertificateFactory;
import lbl.akenti.certs.PolicyCertificate;
import lbl.akenti.certs.UseCondCertificate;
import lbl.akenti.certs.elements.AkentiPrincipal;
import lbl.akenti.messaging.AkentiMessage;
import lbl.akenti.messaging.AkentiRequest;
import lbl.akenti.messaging.AkentiResponse;
import lbl.akenti.messaging.CertificateInfo;
import lbl.akenti.messaging.CheckAccessRequest;
import lbl.akenti.messaging.CheckAccessResponse;
import lbl.akenti.messaging.CheckPolicyRequest;
import lbl.akenti.messaging.CheckPolicyResponse;
import lbl.akenti.messaging.CreateResourceRequest;
import lbl.akenti.messaging.CreateResourceResponse;
import lbl.akenti.messaging.DeletePolicyCertificateRequest;
import lbl.akenti.messaging.DeletePolicyCertificateResponse;
import lbl.akenti.messaging.DeleteResourceRequest;
import lbl.akenti.messaging.DeleteResourceResponse;
import lbl.akenti.messaging.PolicyInfo;
import lbl.akenti.messaging.ResourceBrowseRequest;
import lbl.akenti.messaging.ResourceBrowseResponse;
import lbl.akenti.messaging.UploadPolicyCertificateRequest;
import lbl.akenti.messaging.UploadPolicyCertificateResponse;
import lbl.akenti.policyEngine.PolicyContext;
import lbl.akenti.policyEngine.ResourcePolicy;
import lbl.akenti.policyEngine.check.CertInfo;
import lbl.akenti.policyEngine.check.CertInfoCollector;
import lbl.akenti.policyEngine.check.PolicyChecker;
import lbl.akenti.policyEngine.impl.AkentiEngine;
import lbl.akenti.util.ConfFileParser;

/**
 * Handle messages on the local host
 */
public class LocalProtocolHandler extends ProtocolHandler {

  /**
   * Platform file separator, used both to build the policy-certificate path for deletion and to
   * reject resource segments that contain it.
   */
  private static final String ps = System.getProperty("file.separator");

  /**
   * Runs the engine for the request's principal, or for the first certificate of its X.509 chain,
   * limited to its desired actions (none or an empty list: all). The response carries the
   * engine's message, the capability when access is granted and, for a detailed request, the
   * attribute certificates and one PolicyInfo per policy (the policy and its use-conditions).
   */
  public CheckAccessResponse process(CheckAccessRequest req) throws
    IOException {
    // A principal supplied in the request takes precedence; the certificate chain is read only
    // when it is absent, and only the first certificate's subject and issuer form the user.
    AkentiPrincipal user = req.getAkentiPrincipal();
    if (user == null) {
      X509Certificate[] chain = req.getX509CertificateChain();
      // An empty chain is answered with code 430 without running the engine.
      if (chain.length == 0) {
        return new CheckAccessResponse(req.getID(), new AkentiMessage(430, "access denied: no X.509 certificate in the request"));
      }
      try {
        user = new AkentiPrincipal(chain[0].getSubjectDN(), chain[0].getIssuerDN());
      } catch (ParseException ex) {
        // The ParseException is rethrown as IOException so the method keeps the signature declared
        // by ProtocolHandler.
        throw new IOException(ex.getMessage());
      }
    }
    // A TreeSet sorts the actions and drops duplicates before they reach the engine.
    Set desiredActions = new TreeSet();
    if (req.getDesiredActions() != null) {
      desiredActions.addAll(Arrays.asList(req.getDesiredActions()));
    }
    AkentiEngine eng = new AkentiEngine();
    eng.setDesiredActions(desiredActions);
    eng.checkAccess(req.getResource(), user);
    // Non-detailed requests return just the message and capability; the policy context is read
    // only for detailed ones.
    if (!req.isDetailed()) {
      return new CheckAccessResponse(req.getID(), eng.getAkentiMessage(), eng.getCapabilityCertificate());
    }
    PolicyContext ctx = eng.getPolicyContext();
    ResourcePolicy[] rp = ctx.toResourcePolicies();
    PolicyInfo[] pinfos = new PolicyInfo[rp.length];
    for (int i = 0; i < rp.length; i++) {
      PolicyCertificate polCert = rp[i].getPolicyCertificate();
      String resource = polCert.getResource();
      UseCondCertificate[] ucs = rp[i].toUseCondCertificates();
      // Slot 0 holds the policy certificate and slots 1..n its use-conditions, so a policy with
      // two use-conditions yields a three-element array; every entry is built with no messages and
      // a true flag.
      CertificateInfo[] cinfos = new CertificateInfo[ucs.length + 1];
      cinfos[0] = new CertificateInfo(polCert, new AkentiMessage[0], resource, true);
      for (int j = 0; j < ucs.length; j++) {
        cinfos[j + 1] = new CertificateInfo(ucs[j], new AkentiMessage[0], resource, true);
      }
      pinfos[i] = new PolicyInfo(cinfos, resource, true);
    }
    return new CheckAccessResponse(req.getID(), eng.getAkentiMessage(), eng.getCapabilityCertificate(),
                                   ctx.toAttributeCertificates(), pinfos);
  }

  public CheckPolicyResponse process(CheckPolicyRequest req) throws
    IOException {
    PolicyChecker policyChecker = new PolicyChecker();
    CertInfoCollector ciCol = policyChecker.checkPolicy(req.getResource());
    // isStatus decides only the overall message, 150 when verification worked and 450 otherwise;
    // the per-certificate details are built either way.
    boolean worked = ciCol.isStatus();
    AkentiMessage mesg = (worked) ? new AkentiMessage(150, "Policy is OK") : 
                                    new AkentiMessage(450, "failed verifying policies");
    CertInfo[] cinfos = ciCol.getCertInfos();
    // With no certificate information the response carries only the status message.
    if (cinfos.length == 0) {
      return new CheckPolicyResponse(req.getID(),  mesg);
    }
    ArrayList pinfos = new ArrayList();
    for (int i = 0;i < cinfos.length; i++) {
      CertInfo certInfo = cinfos[i];
      String type = certInfo.getType();
      
      // A "dummy" entry becomes a PolicyInfo on its own, but if it carries exactly one message
      // that message alone is returned at once, discarding every PolicyInfo built so far and the
      // overall status message.
      if (type.equals("dummy")) {
        CertificateInfo info =  new CertificateInfo(certInfo.getAkentiCertificate(), certInfo.getAkentiMessages(), 
                                                    certInfo.getLocation(), certInfo.isUsed());
        PolicyInfo pinfo = new PolicyInfo(info, certInfo.getResource(), !certInfo.isError());
        pinfos.add(pinfo);
        if (certInfo.getAkentiMessages().length == 1) {
          AkentiMessage [] mesgs = certInfo.getAkentiMessages();
          return new CheckPolicyResponse(req.getID(),  mesgs[0]);
        }
      } else if(type.equals("Policy")) {
        ArrayList info = new ArrayList();
        info.add(new CertificateInfo(certInfo.getAkentiCertificate(), certInfo.getAkentiMessages(), 
                                     certInfo.getLocation(), certInfo.isUsed()));
        // Every UseCondition for the same resource is paired with its Policy. UseCondition entries
        // and entries of other types never get a PolicyInfo of their own.
        for (int j = 0; j < cinfos.length; j++) {
          CertInfo ucCertInfo = cinfos[j];
          String ucType = ucCertInfo.getType();
          // The inner scan rereads the whole array for each policy, so the work grows with the
          // number of policies times the number of entries.
          if (ucType.equals("UseCondition") && ucCertInfo.getResource().equals(certInfo.getResource())) {
            info.add(new CertificateInfo(ucCertInfo.getAkentiCertificate(), ucCertInfo.getAkentiMessages(), 
                                         ucCertInfo.getLocation(), ucCertInfo.isUsed()));
          }
        }
        CertificateInfo [] certs = (CertificateInfo[])info.toArray(new CertificateInfo[info.size()]);
        // The OK flag reflects only the policy entry's isError; errors on the paired
        // use-conditions do not clear it.
        PolicyInfo pinfo = new PolicyInfo(certs, certInfo.getResource(), !certInfo.isError());
        pinfos.add(pinfo);
      }
    }
    return new CheckPolicyResponse(req.getID(),  mesg, (PolicyInfo[])pinfos.toArray(new PolicyInfo[pinfos.size()]));
  }
  
  public ResourceBrowseResponse process(ResourceBrowseRequest req) throws IOException {
    String resource = req.getResource();

    // An empty name is the only input that lists the configured roots (code 162); parseResource
    // would reject it anyway.
    if (resource.equals("")) {
      //list the root resources and return
      String [] dirs = ConfFileParser.getResources();
      return new ResourceBrowseResponse(req.getID(), new AkentiMessage(162, "Resource Browse is OK, listing root resources"),dirs);
    }
    //do some sanity checking
    String [] resources = parseResource(resource);
    if (resources == null) {
      return new ResourceBrowseResponse(req.getID(),new AkentiMessage(701,"parsing resource name failed"));
    }

    //look up the root path of the resource
    String base = ConfFileParser.getResourcePath(resources[0]);
    // The lookup uses only the root segment; a null or empty path means the root is not
    // configured.
    if(base == null || base.equals("")) {
      return new ResourceBrowseResponse(req.getID(),new AkentiMessage(702,"cannot find RootPath in config file"));
    }
    // The full resource name, root segment included, is joined onto the root path; the result is
    // absolute only when the configured root path is.
    File dir = new File(base,resource);
    if (!dir.isAbsolute()) { //base is not an absolute path
      return new ResourceBrowseResponse(req.getID(), new AkentiMessage(703,"RootPath found in config is not absolute"));
    }
    if (!dir.isDirectory()) {
      return new ResourceBrowseResponse(req.getID(), new AkentiMessage(704,"resource does not exist"));
    }
    ArrayList dirs = new ArrayList();
    File contentObject;
    // dir.list returns names relative to dir; each is resolved against dir's absolute path to test
    // whether it is a directory, and plain files are left out of the listing.
    String [] contents = dir.list();
    for (int i = 0; i < contents.length; i++) {
      contentObject = new File(dir.getAbsolutePath(), contents[i]);
      if (contentObject.isDirectory()) {
        dirs.add(contentObject.getName());
      }
    }
    String [] d = (String[])dirs.toArray(new String[dirs.size()]);
    return new ResourceBrowseResponse(req.getID(),new AkentiMessage(161, "Resource Browse is OK"),d);
  }

  public CreateResourceResponse process(CreateResourceRequest req) throws IOException {
    String resource = req.getResource();
    //do some sanity checking
    String [] resources = parseResource(resource);
    if (resources == null) {
      return new CreateResourceResponse(req.getID(), new AkentiMessage(711,"parsing resource name failed"));
    }
    //look up the root path of the resource
    String base = ConfFileParser.getResourcePath(resources[0]);
    if(base == null || base.equals("")) {
      return new CreateResourceResponse(req.getID(), new AkentiMessage(712,"cannot find RootPath in config file"));
    }
    File dir = new File(base,resource);
    if (!dir.isAbsolute()) { //base is not an absolute path
      return new CreateResourceResponse(req.getID(), new AkentiMessage(713,"RootPath found in config is not absolute"));
    }
    // Existence is tested before the root check, so naming an existing root reports 714 rather
    // than 716.
    if (dir.exists()) {
      if (dir.isDirectory())
        return new CreateResourceResponse(req.getID(), new AkentiMessage(714,"resource already exists"));
      else
        return new CreateResourceResponse(req.getID(), new AkentiMessage(715,"resource name already in use"));
    }
    if (resources.length == 1) {
      return new CreateResourceResponse(req.getID(), new AkentiMessage(716, "root resource cannot be created through a request"));
    }
    // mkdir creates only the last level, so creating "proj/a/b" while "proj/a" is missing fails
    // with 717.
    if (dir.mkdir()) {
      return new CreateResourceResponse(req.getID(),new AkentiMessage(171, "Create Resource is OK"));
    } 
    return new CreateResourceResponse(req.getID(), new AkentiMessage(717, "resource could not be created"));
  }

  public DeleteResourceResponse process(DeleteResourceRequest req) throws IOException {
    String resource = req.getResource();
    //do some sanity checking
    String [] resources = parseResource(resource);
    if (resources == null) {
      return new DeleteResourceResponse(req.getID(), new AkentiMessage(751,"parsing resource name failed"));
    }

    //look up the root path of the resource
    String base = ConfFileParser.getResourcePath(resources[0]);
    if(base == null || base.equals("")) {
      return new DeleteResourceResponse(req.getID(),new AkentiMessage(752,"cannot find RootPath in config file"));
    }
    File dir = new File(base,resource);
    if (!dir.isAbsolute()) { //base is not an absolute path
      return new DeleteResourceResponse(req.getID(), new AkentiMessage(753,"RootPath found in config is not absolute"));
    }
    // Here the directory check runs before the root check, so a missing root reports 754 rather
    // than 755.
    if (!dir.isDirectory()) {
      return new DeleteResourceResponse(req.getID(), new AkentiMessage(754,"resource doesn't exists"));
    }
    if (resources.length == 1) {
      return new DeleteResourceResponse(req.getID(), new AkentiMessage(755,"root resource cannot be deleted through a request"));
    }
    // Only an empty directory is deleted; a directory holding a policy certificate file counts as
    // non-empty.
    if (dir.list().length != 0) {
      return new DeleteResourceResponse(req.getID(), new AkentiMessage(756,"resource could not be deleted, it is not empty"));
    }
    if (!dir.delete()) {
      return new DeleteResourceResponse(req.getID(), new AkentiMessage(757,"resource could not be deleted"));
    }
    return new DeleteResourceResponse(req.getID(),  new AkentiMessage(176,"Delete Resource is OK"));
  }

  public UploadPolicyCertificateResponse process(UploadPolicyCertificateRequest req) throws IOException {
    PolicyCertificate polCert = req.getCertificate();
    // The target resource is taken from the uploaded certificate itself, not from a field of the
    // request.
    String resource = polCert.getResource();
    //do some sanity checking
    String [] resources = parseResource(resource);
    if (resources == null) {
      return new UploadPolicyCertificateResponse(req.getID(), new AkentiMessage(721,"parsing resource name failed"));
    }

    //look up the root path of the resource
    String base = ConfFileParser.getResourcePath(resources[0]);
    if(base == null || base.equals("")) {
      return new UploadPolicyCertificateResponse(req.getID(), new AkentiMessage(722,"cannot find RootPath in config file"));
    }
    File dir = new File(base,resource);
    if (!dir.isAbsolute()) { //base is not an absolute path
      return new UploadPolicyCertificateResponse(req.getID(),new AkentiMessage(723,"RootPath found in config is not absolute"));
    }
    if (!dir.isDirectory()) {
      return new UploadPolicyCertificateResponse(req.getID(),new AkentiMessage(724,"resource does not exist"));
    }
    Properties props = System.getProperties();
    // The certificate file name and its encoding both come from JVM system properties
    // (PolicyFileName and AK_CERT_ENC_TYPE), so these must be set before uploads; the file is
    // written inside the resource's directory.
    String fileName = props.getProperty("PolicyFileName");

    File polFile = new File(dir, fileName);
    String encType = props.getProperty("AK_CERT_ENC_TYPE");
    try {
      AkentiCertificateFactory.writeCertToFile(encType, polCert, polFile.getAbsolutePath());
    } catch (CertificateException ex){
      // Only CertificateException maps to 725; an IOException from the write propagates to the
      // caller.
      return new UploadPolicyCertificateResponse(req.getID(),new AkentiMessage(725,"certificate could not be written"));
    }
    return new UploadPolicyCertificateResponse(req.getID(), new AkentiMessage(181, "Upload Certificate is OK"));
  }

  public DeletePolicyCertificateResponse process(DeletePolicyCertificateRequest req) throws IOException {
    String resource = req.getResource();
    //do some sanity checking
    String [] resources = parseResource(resource);
    if (resources == null) {
      return new DeletePolicyCertificateResponse(req.getID(),new AkentiMessage(731,"parsing resource name failed"));
    }

    //look up the root path of the resource
    String base = ConfFileParser.getResourcePath(resources[0]);
    if(base == null || base.equals("")) {
      return new DeletePolicyCertificateResponse(req.getID(),new AkentiMessage(732,"cannot find RootPath in config file"));
    }
    
    Properties props = System.getProperties();
    // Reads the same PolicyFileName property as upload, so both operations address the same file.
    String fileName = props.getProperty("PolicyFileName");
				
    // The path is built by string concatenation with the platform separator, and no separate
    // directory check is made: a missing resource directory shows up as 734 through isFile.
    File cert = new File(base + ps + resource, fileName);
    if (!cert.isAbsolute()) { //base is not an absolute path
      return new DeletePolicyCertificateResponse(req.getID(), new AkentiMessage(733,"RootPath found in config is not absolute"));
    }
    if (!cert.isFile()) {
      return new DeletePolicyCertificateResponse(req.getID(), new AkentiMessage(734,"resource policy certificate does not exist"));
    }
    if (!cert.delete()) {
      return new DeletePolicyCertificateResponse(req.getID(), new AkentiMessage(735,"resource policy certificate could not be deleted"));
    }
    return new DeletePolicyCertificateResponse(req.getID(), new AkentiMessage(191,"Delete Certificate is OK"));
  }

  public AkentiResponse process(AkentiRequest req) throws IOException {
    // Each instanceof test routes to the matching typed overload; a request of none of the seven
    // types raises IOException.
    if(req instanceof CheckAccessRequest)
      return process((CheckAccessRequest)req);
    if(req instanceof CheckPolicyRequest)
      return process((CheckPolicyRequest)req);
    if(req instanceof ResourceBrowseRequest)
      return process((ResourceBrowseRequest)req);
    if(req instanceof CreateResourceRequest)
      return process((CreateResourceRequest)req);
    if(req instanceof DeleteResourceRequest)
      return process((DeleteResourceRequest)req);
    if(req instanceof UploadPolicyCertificateRequest)
      return process((UploadPolicyCertificateRequest)req);
    if(req instanceof DeletePolicyCertificateRequest)
      return process((DeletePolicyCertificateRequest)req);
    throw new IOException("Unrecognized Akenti Request type");
  }

  public AkentiResponse[] process(AkentiRequest[] requests) throws IOException {
    // Responses line up index for index with requests; an IOException from any request aborts the
    // batch and discards the responses already produced.
    AkentiResponse[] responses = new AkentiResponse[requests.length];
    for(int i=0;i<requests.length;i++) {
      responses[i] = process(requests[i]);
    }
    return responses;
  }

  /**
   * Splits a slash-separated resource name into its cumulative prefixes, e.g. "proj/a/b" gives
   * ["proj", "proj/a", "proj/a/b"], so element 0 is the root and the length is the depth. It
   * returns null for an empty name, a leading, trailing or doubled slash, any space, a "." or ".."
   * segment, or a segment containing the file separator.
   */
  private static String [] parseResource(String str) {
      // Delimiters come back as tokens so that each segment must be followed by exactly one "/"
      // and a space can be detected and rejected.
      StringTokenizer st = new StringTokenizer(str, "/ ", true);
      boolean ret = false;
      String temp;
      StringBuffer name = new StringBuffer();
      ArrayList resourcesBuffer = new ArrayList();
      while (st.hasMoreTokens()) {
          temp = st.nextToken();
          if (temp.equals("/") || temp.equals(" "))
              break;
          if (temp.equals(".") || temp.equals("..") || temp.indexOf(ps) >= 0) {
              ret = false;
              break;
          }
          name.append(temp);
          resourcesBuffer.add(name.toString());
          // ret is true only right after a segment is accepted and is reset after each "/", so
          // input ending in a slash leaves the loop with ret false.
          ret = true;
          if (!st.hasMoreTokens())
              break;
          temp = st.nextToken();
          if (temp.equals(" ")) {
              ret = false;
              break;
          }
          name.append("/");
          ret = false;
      }
      if (ret == false)
          return null;
      return (String[])resourcesBuffer.toArray(new String[resourcesBuffer.size()]);
  }
}
