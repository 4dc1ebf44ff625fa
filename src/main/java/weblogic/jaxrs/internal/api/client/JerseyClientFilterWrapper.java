package weblogic.jaxrs.internal.api.client;

import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.core.util.FeaturesAndProperties;

/**
 * A security filter that the client adds to a chain and destroys again.
 */
public interface JerseyClientFilterWrapper
{
  /**
   * Prepares the filter for a client or resource.
   *
   * @return the filter to add to the chain, or null where none applies.
   */
  ClientFilter init(Object context, FeaturesAndProperties config, String uri);

  /**
   * Releases the filter.
   */
  void destroy();
}
