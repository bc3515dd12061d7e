/*
 * Declares one process overload per Akenti request type, plus one for any request and one for an
 * array, all left to subclasses; it also hands out request IDs from a single counter shared across
 * the JVM.
 */
package lbl.akenti.protocolHandler;

import java.io.IOException;

import lbl.akenti.messaging.AkentiRequest;
import lbl.akenti.messaging.AkentiResponse;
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
import lbl.akenti.messaging.ResourceBrowseRequest;
import lbl.akenti.messaging.ResourceBrowseResponse;
import lbl.akenti.messaging.UploadPolicyCertificateRequest;
import lbl.akenti.messaging.UploadPolicyCertificateResponse;

/**
 * Abstract handler that processes each type of Akenti request.
 */

public abstract class ProtocolHandler {
  public abstract CheckAccessResponse process(CheckAccessRequest req) throws IOException;
  public abstract CheckPolicyResponse process(CheckPolicyRequest req) throws IOException;
  public abstract ResourceBrowseResponse process(ResourceBrowseRequest req) throws IOException;
  public abstract CreateResourceResponse process(CreateResourceRequest req) throws IOException;
  public abstract DeleteResourceResponse process(DeleteResourceRequest req) throws IOException;
  public abstract UploadPolicyCertificateResponse process(UploadPolicyCertificateRequest req) throws IOException;
  public abstract DeletePolicyCertificateResponse process(DeletePolicyCertificateRequest req) throws IOException;
  public abstract AkentiResponse process(AkentiRequest req) throws IOException;
  public abstract AkentiResponse[] process(AkentiRequest[] requests) throws IOException;
    
  /**
   * Synchronized so two concurrent callers cannot read the same value before it is incremented;
   * the first call returns 0, and past Integer.MAX_VALUE the counter wraps to negative values.
   */
  public static synchronized int getID() {
    return id++;
  }
  private static int id = 0;
}
