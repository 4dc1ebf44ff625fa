import com.sun.jersey.api.client.WebResource;

import weblogic.jaxrs.api.client.Client;
import weblogic.jaxrs.api.client.config.WebResourceConfig;

// Fetches the URL given on the command line and prints its body.
public class ClientExample
{
  public static void main(String[] args)
  {
    Client client = Client.create();
    WebResource res = client.resource(args[0], new WebResourceConfig());
    System.out.println(res.get(String.class));
    // Releases only the filter this resource's config gave it; the client's own filter stays until
    // client.destroy().
    Client.destroy(res);
    client.destroy();
  }
}
