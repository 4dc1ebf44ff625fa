/*
 * Stand-in for Oracle Web Services Manager's Jersey client bridge, which is
 * not to be had here. It applies no security policy: it passes each request
 * on unchanged and only records whether it was destroyed.
 */
package oracle.j2ee.ws.common.wsm;

import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.core.util.FeaturesAndProperties;

import weblogic.jaxrs.internal.api.client.JerseyClientFilterWrapper;

public class WSMJerseyClientBridge
extends ClientFilter
implements JerseyClientFilterWrapper
{
  private boolean destroyed = false;

  public ClientFilter init(Object context, FeaturesAndProperties config,
      String uri)
  {
    return this;
  }

  @Override
  public ClientResponse handle(ClientRequest request)
  {
    return getNext().handle(request);
  }

  public void destroy()
  {
    destroyed = true;
  }

  public boolean isDestroyed()
  {
    return destroyed;
  }
}
