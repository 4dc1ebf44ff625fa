package weblogic.jaxrs.api.client.config;

import com.sun.jersey.api.client.config.DefaultClientConfig;

/**
 * The features and properties of a web or view resource, handed to the
 * OWSM filter that the {@link weblogic.jaxrs.api.client.Client} attaches to it.
 */
public class WebResourceConfig
extends DefaultClientConfig
{
}
