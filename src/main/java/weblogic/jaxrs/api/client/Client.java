/*
 * Extends the Jersey client so that filters made by WSMJerseyClientBridge are added both to the
 * client itself and to single resources. The client-level filter is added lazily: the first
 * resource, view or config call runs the bridge once with the constructor's config and clears a
 * pending flag. Overloads and static helpers that take a WebResourceConfig add a further filter to
 * the new resource, using that config and a URI string. Teardown walks a filterable's handler
 * chain to its first JerseyClientFilterWrapper and destroys it. The view and asyncView methods
 * that take a config destroy their resource's filter after the request, and async ones wait on the
 * Future first.
 */
package weblogic.jaxrs.api.client;

import com.sun.jersey.api.client.AsyncViewResource;
import com.sun.jersey.api.client.AsyncWebResource;
import com.sun.jersey.api.client.ClientHandler;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.ViewResource;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.client.filter.Filterable;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.util.FeaturesAndProperties;

import java.net.URI;
import java.util.concurrent.Future;

import javax.ws.rs.core.MultivaluedMap;

import oracle.j2ee.ws.common.wsm.WSMJerseyClientBridge;

import weblogic.jaxrs.api.client.config.WebResourceConfig;
import weblogic.jaxrs.internal.api.client.JerseyClientFilterWrapper;

public class Client
extends com.sun.jersey.api.client.Client
{
  /**
   * True until the client-level filter init has run once; every constructor leaves it true, so the
   * bridge is never called during construction.
   */
  private boolean clientLevelOwsmFilterInitPending=true;
  /**
   * Config passed to the bridge for the client-level filter; stays null when a constructor without
   * a ClientConfig was used.
   */
  private ClientConfig clientLevelConfig = null;
  
  /**
   * clientLevelConfig stays null here, so the first client-level init hands the bridge a null
   * config.
   */
  public Client() {
    super();
  }
  /**
   * Creates an instance of Client.
   *
   * @param ch the filtered client handler to be used for the invocation of
   *        resources.
   */
  public Client(ClientHandler ch) {
    // As with the no-argument constructor, the client-level filter will be built with a null
    // config.
    super(ch);
  }

  /**
   * Creates an instance of Client with the {@link ClientConfig}.
   *
   * @param ch the filtered client handler to be used for the invocation of
   *        resources.
   * @param config the client configuration.
   */
  public Client(ClientHandler ch, ClientConfig config) {
    super(ch,config);
    // The filter is still not built here; it waits for the first resource or view call, which then
    // uses this config.
    clientLevelOwsmFilterInitPending = true;
    clientLevelConfig = config;
  }

  /**
   * Creates an instance of Client with the {@link ClientConfig} and
   * {@link IoCComponentProviderFactory}.
   *
   * @param ch the filtered client handler to be used for the invocation of
   *        resources.
   * @param config the client configuration.
   * @param componentProviderFactory the IoC component provider factory.
   */
  public Client(ClientHandler ch, ClientConfig config,
      IoCComponentProviderFactory componentProviderFactory) {
    super(ch,config,componentProviderFactory);
    clientLevelOwsmFilterInitPending = true;
    clientLevelConfig = config;
  }
  
  @Override
  public void destroy() {
    // The wrapper destroyed is the one found on this client's own chain; filters added to
    // resources through the config overloads live on those resources and need the static destroy
    // overloads.
    super.destroy();
    destroyOwsmFilter(this);
  }
  
  public AsyncWebResource asyncResource(String uri,WebResourceConfig config) 
  {
    AsyncWebResource async= super.asyncResource(uri);
    // Runs the pending client-level init, if any, and then adds a filter built from config to this
    // resource only.
    initClientFilters(async, config, uri);
    return async;
  }
  
  public WebResource resource(String uri,WebResourceConfig config)
  {
    WebResource res = super.resource(uri);
    initClientFilters(res, config, uri);
    return res;
  }
  
  /**
   * Create a new web resource.
   * <p>
   *
   * @param uri the URI.
   * @return the web resource.
   */
  @Override
  public WebResource resource(String uri) {
    // Overrides without a config only trigger the pending client-level init; the returned resource
    // gets no filter of its own.
    checkInitClientLevelFilters(uri);
    return super.resource(uri);
  }
  
  /**
   * Create a new web resource.
   * <p>
   *
   * @param uri the URI.
   * @return the web resource.
   */
  @Override
  public WebResource resource(URI uri) {
    checkInitClientLevelFilters(uri);
    return super.resource(uri);
  }
  
  public AsyncWebResource asyncResource(URI uri,WebResourceConfig config) 
  {
    AsyncWebResource async= super.asyncResource(uri);
    // The bridge always takes the URI as a string, so URI overloads pass uri.toString().
    initClientFilters(async, config, uri.toString());
    return async;
  }
  
  public WebResource resource(URI uri,WebResourceConfig config)
  {
    WebResource res = super.resource(uri);
    initClientFilters(res, config, uri.toString());
    return res;
  }

  public AsyncViewResource asyncViewResource(String uri,WebResourceConfig config)
  {
    AsyncViewResource async= super.asyncViewResource(uri);
    initClientFilters(async, config, uri);
    return async;
  }
  
  public AsyncViewResource asyncViewResource(URI uri,WebResourceConfig config)
  {
    AsyncViewResource async= super.asyncViewResource(uri);
    initClientFilters(async, config, uri.toString());
    return async;
  }
  
  @Override
  public ViewResource viewResource(String uri)
  {
    checkInitClientLevelFilters(uri);
    return super.viewResource(uri);
  }

  @Override
  public ViewResource viewResource(URI uri)
  {
    checkInitClientLevelFilters(uri);
    return super.viewResource(uri);
  }

  public ViewResource viewResource(String uri,WebResourceConfig config)
  {
    ViewResource res = super.viewResource(uri);
    initClientFilters(res, config, uri);
    return res;
  }
  
  public ViewResource viewResource(URI uri,WebResourceConfig config)
  {
    ViewResource res = super.viewResource(uri);
    initClientFilters(res, config, uri.toString());
    return res;
  }
  
  private void initClientFilters(Filterable filterable,
      FeaturesAndProperties config,String uri)
  {
    initOwsmFilter(filterable,config,uri);
  }
  
  private static void staticInitClientFilters(Filterable filterable,
      FeaturesAndProperties config,String uri)
  {
    staticInitOwsmFilter(filterable,config,uri);
  }

  private void initOwsmFilter(Filterable filterable, 
       FeaturesAndProperties config,String uri)
  {
   // Client level first, then the resource; both calls get the same uri, but the client filter
   // uses clientLevelConfig while the resource filter uses the config passed in.
   checkInitClientLevelOwsmFilter(uri);
   staticInitOwsmFilter(filterable, config, uri);
  }

  private void checkInitClientLevelFilters(String uri)
  {
    // Once the flag is false, every later call costs only this field read.
    if(clientLevelOwsmFilterInitPending)
      checkInitClientLevelOwsmFilter(uri);
  }
  
  private void checkInitClientLevelFilters(URI uri)
  {
    // Converts to a string so both overloads share the same flag handling.
    checkInitClientLevelFilters(uri.toString());
  }
  
  private void checkInitClientLevelOwsmFilter(String uri)
  {
    if (clientLevelOwsmFilterInitPending)
    {
      // The flag is cleared only after this call returns; if the bridge throws, it stays true and
      // the next call tries again.
      staticInitOwsmFilter(this, clientLevelConfig, uri);
      clientLevelOwsmFilterInitPending = false;
    }

  }
  
  // Adds the OWSM filter created by the bridge, if it provides one.
  private static void staticInitOwsmFilter(Filterable filterable,
      FeaturesAndProperties config,String uri)
  {
    // A new bridge is made per call; init gets null as its first argument, and a null result
    // leaves filterable unchanged.
    JerseyClientFilterWrapper bridge = new WSMJerseyClientBridge();
    
    ClientFilter filter = bridge.init(null, config, uri);
    
    if (filter != null)
      filterable.addFilter(filter);
  }

  private static JerseyClientFilterWrapper getOwsmFilter(
      Filterable filterable) {
    // The first wrapper in the chain is returned only if filterable.isFilterPreset accepts it;
    // otherwise null, and nothing is destroyed.
    JerseyClientFilterWrapper filter = 
      getFirstOwsmFilterInTheWholeChain(filterable);
    if(filter != null)
    {
      if(filterable.isFilterPreset((ClientFilter)filter))
        return filter;
    }
    return null;
  }
  private static JerseyClientFilterWrapper getFirstOwsmFilterInTheWholeChain(
      Filterable filterable) 
      
   {
       // A null filterable yields no filter instead of failing on getHeadHandler.
       if(filterable == null)
         return null;
    
       ClientFilter cFilter=null;
       // Walks from the head handler through getNext; e.g. for a chain of filter F, then wrapper
       // W, then a plain handler, the first step moves past F and the second returns W.
       for(ClientHandler handler = filterable.getHeadHandler();
         handler != null;handler = cFilter.getNext())
       {
         if(JerseyClientFilterWrapper.class.isAssignableFrom(
              handler.getClass()))
         {
           return (JerseyClientFilterWrapper)handler;
         }
         else if(!ClientFilter.class.isAssignableFrom(handler.getClass()))
         {
           return null;
         }
         
         // Set here so the loop update can call getNext; a null next ends the loop and the method
         // returns null.
         cFilter = (ClientFilter)handler;
       }
       
       return null;
  }

  private static void destroyOwsmFilter(Filterable filterable)
  {
    // When no wrapper is found, this does nothing and raises no error.
    JerseyClientFilterWrapper filter = getOwsmFilter(filterable);
    if(filter != null)
      filter.destroy();
  }
  
  /**
   * For resources made by the config overloads or static helpers; call once the resource is no
   * longer used so its filter is destroyed.
   */
  public static void destroy(WebResource res)
  {
    destroyOwsmFilter(res);
  }
  
  public static void destroy(ViewResource res)
  {
    destroyOwsmFilter(res);
  }
  
  public static void destroy(AsyncWebResource res)
  {
    destroyOwsmFilter(res);
  }
  
  public static void destroy(AsyncViewResource res)
  {
    destroyOwsmFilter(res);
  }

  // Destroys the filter of res once the request behind ret is done.
  private void destroyWhenDone(AsyncViewResource res, Future<?> ret)
  {
    // ret is null when vr.get threw before assignment, so there is no request to wait for and the
    // filter is destroyed at once.
    if(ret == null)
      destroy(res);
    else
      getExecutorService().submit(() -> {
        try
        { ret.get(); }
        catch(Exception e)
        { } // the caller sees it through ret
        finally
        { destroy(res); }
      });
  }
  
  public <T> Future<T> asyncView(String uri,
      Class<T> type,WebResourceConfig config) {
    AsyncViewResource vr = null;
    Future<T> ret = null;
    // The finally runs on both return and throw; vr is null only if asyncViewResource threw,
    // leaving no filter to destroy.
    try
    { vr = this.asyncViewResource(uri,config);
      ret = vr.get(type);
      return ret;
      
    }
    finally
    {if(vr!=null)
        destroyWhenDone(vr, ret);
    }
  }

  public <T> Future<T> asyncView(URI uri,
      Class<T> type,WebResourceConfig config) {
    AsyncViewResource vr = null;
    Future<T> ret = null;
    // Same flow as the String overload; only the form of the URI differs.
    try
    { vr = this.asyncViewResource(uri,config);
      ret = vr.get(type);
      return ret;
      
    }
    finally
    {if(vr!=null)
        destroyWhenDone(vr, ret);
    }
  }

  public <T> Future<T> asyncView(String uri, T type,WebResourceConfig config) {
    AsyncViewResource vr = null;
    Future<T> ret = null;
    // Same flow as the Class overload; the type argument is passed to vr.get as given.
    try
    { vr = this.asyncViewResource(uri,config);
      ret = vr.get(type);
      return ret;
      
    }
    finally
    {if(vr!=null)
        destroyWhenDone(vr, ret);
    }
  }

  public <T> Future<T> asyncView(URI uri, T type,WebResourceConfig config) {
    AsyncViewResource vr = null;
    Future<T> ret = null;
    try
    { vr = this.asyncViewResource(uri,config);
      ret = vr.get(type);
      return ret;
      
    }
    finally
    {if(vr!=null)
        destroyWhenDone(vr, ret);
    }
  }

  public <T> T view(String uri, Class<T> type,WebResourceConfig config) {
    // URI.create throws IllegalArgumentException on a malformed string before any resource or
    // filter is made.
    return view(URI.create(uri), type,config);
  }

  public <T> T view(String uri, T type,WebResourceConfig config) {
    return view(URI.create(uri), type,config);
  }
  
  public <T> T view(URI uri, Class<T> type,WebResourceConfig config) {
    ViewResource vr = null;
    try
    { vr = this.viewResource(uri,config);
      // Synchronous, so the finally destroys the resource filter right after get returns or
      // throws.
      return vr.get(type);
      
    }
    finally
    {if(vr!=null)
        destroy(vr);
    }
  }

  public <T> T view(URI uri, T type,WebResourceConfig config) {
    ViewResource vr = null;
    try
    { vr = this.viewResource(uri,config);
      // As in the Class overload, the filter is destroyed whether get succeeds or fails.
      return vr.get(type);
      
    }
    finally
    {if(vr!=null)
        destroy(vr);
    }
  }
  
  public static WebResource path(WebResource parent,String path,
      WebResourceConfig config)
  {
    // Helpers for deriving a child resource with a filter of its own; the bridge gets the parent's
    // URI string, not the child's longer one.
    WebResource child = parent.path(path);
    // Static, so no client-level init happens here; only the child receives a filter.
    staticInitClientFilters(child, config,parent.getURI().toString());
    return child;
  }
  
  public static WebResource queryParam(WebResource parent,String key,String value,
      WebResourceConfig config)
  {
    WebResource child = parent.queryParam(key, value);
    staticInitClientFilters(child, config,parent.getURI().toString());
    return child;
  }

  public static WebResource queryParams(WebResource parent,
      MultivaluedMap<String, String> params,WebResourceConfig config)
  {
    WebResource child = parent.queryParams(params);
    staticInitClientFilters(child, config,parent.toString());
    return child;
  }
  
  public static ViewResource path(ViewResource parent,String path,
      WebResourceConfig config)
  {
    // Same pattern for view resources: derive the child, then add a filter built from config.
    ViewResource child = parent.path(path);
    staticInitClientFilters(child, config,parent.getURI().toString());
    return child;
  }

  public static ViewResource queryParam(ViewResource parent,String key,String value,
      WebResourceConfig config)
  {
    ViewResource child = parent.queryParam(key, value);
    staticInitClientFilters(child, config,parent.getURI().toString());
    return child;
  }

  public static ViewResource queryParams(ViewResource parent,
      MultivaluedMap<String, String> params,WebResourceConfig config)
  {
    ViewResource child = parent.queryParams(params);
    staticInitClientFilters(child, config,parent.getURI().toString());
    return child;
  }
  
  public static AsyncWebResource path(AsyncWebResource parent,String path,
      WebResourceConfig config)
  {
    // Async resources follow the same steps; the parent keeps its own filters unchanged.
    AsyncWebResource child = parent.path(path);
    staticInitClientFilters(child, config,parent.getURI().toString());
    return child;
  }

  public static AsyncWebResource queryParam(AsyncWebResource parent,String key,String value,
      WebResourceConfig config)
  {
    AsyncWebResource child = parent.queryParam(key, value);
    staticInitClientFilters(child, config,parent.getURI().toString());
    return child;
  }

  public static AsyncWebResource queryParams(AsyncWebResource parent,
      MultivaluedMap<String, String> params,WebResourceConfig config)
  {
    AsyncWebResource child = parent.queryParams(params);
    staticInitClientFilters(child, config,parent.getURI().toString());
    return child;
  }
  
  public static AsyncViewResource path(AsyncViewResource parent,String path,
      WebResourceConfig config)
  {
    // As with the other helpers, destroying the child later goes through the static destroy
    // overload for its type.
    AsyncViewResource child = parent.path(path);
    staticInitClientFilters(child, config,parent.getURI().toString());
    return child;
  }

  public static AsyncViewResource queryParam(AsyncViewResource parent,String key,String value,
      WebResourceConfig config)
  {
    AsyncViewResource child = parent.queryParam(key, value);
    staticInitClientFilters(child, config,parent.getURI().toString());
    return child;
  }

  public static AsyncViewResource queryParams(AsyncViewResource parent,
      MultivaluedMap<String, String> params,WebResourceConfig config)
  {
    AsyncViewResource child = parent.queryParams(params);
    staticInitClientFilters(child, config,parent.getURI().toString());
    return child;
  }


  // --- Static Factory Methods------------------------------------------------
  public static Client create() {
    // URLConnectionClientHandler is the terminal handler; no config is given, so the client-level
    // filter is built with a null config.
    return new Client( createDefaultClientHandler());
  }
  
  private static ClientHandler createDefaultClientHandler()
  {
    // A new handler per client, so clients made by these factories share no handler.
    return new URLConnectionClientHandler();
  }
  public static Client create(ClientConfig cc) {
    // cc becomes clientLevelConfig and is handed to the bridge on the first resource or view call.
    return new Client( createDefaultClientHandler(), cc);
  }

  public static Client create(ClientConfig cc,
      IoCComponentProviderFactory f) {
    return new Client( createDefaultClientHandler(), cc, f);
  }
  
  @Override
  public AsyncWebResource asyncResource(String uri)
  {
    // Async overrides without a config do only the lazy client-level init, like their sync
    // counterparts.
    checkInitClientLevelFilters(uri);
    return super.asyncResource(uri);
  }
  
  @Override
  public AsyncWebResource asyncResource(URI uri)
  {
    checkInitClientLevelFilters(uri);
    return super.asyncResource(uri);
  }

  @Override
  public <T> Future<T> asyncView(String uri, Class<T> type)
  {
    checkInitClientLevelFilters(uri);
    // The async view overrides without a config also do only the lazy client-level init; no
    // per-request filter is added or destroyed.
    return super.asyncView(uri, type);
  }

  @Override
  public <T> Future<T> asyncView(String uri, T type)
  {
    checkInitClientLevelFilters(uri);
    return super.asyncView(uri, type);
  }

  @Override
  public <T> Future<T> asyncView(URI uri, Class<T> type)
  {
    checkInitClientLevelFilters(uri);
    return super.asyncView(uri, type);
  }

  @Override
  public <T> Future<T> asyncView(URI uri, T type)
  {
    checkInitClientLevelFilters(uri);
    return super.asyncView(uri, type);
  }

  @Override
  public AsyncViewResource asyncViewResource(String uri)
  {
    checkInitClientLevelFilters(uri);
    return super.asyncViewResource(uri);
  }
  
  @Override
  public AsyncViewResource asyncViewResource(URI uri)
  {
    checkInitClientLevelFilters(uri);
    return super.asyncViewResource(uri);
  }
  
  @Override
  public <T> T view(Class<T> type, ClientResponse response)
  {
    // A response-based view has no URI, so "unknown" is passed; if this is the first call, the
    // client-level filter is built with that string.
    checkInitClientLevelFilters("unknown");
    return super.view(type, response);
  }
  
  @Override
  public <T> T view(String uri, Class<T> type)
  {
   // Only the pending client-level init happens here; the per-call filter and teardown are handled
   // by the overloads that take a WebResourceConfig.
   checkInitClientLevelFilters(uri);
   return super.view(uri,type);
  }
  
  @Override
  public <T> T view(String uri, T type)
  {
   checkInitClientLevelFilters(uri);
   return super.view(uri,type);
  }
  
  @Override
  public <T> T view(T type, ClientResponse response)
  {
    checkInitClientLevelFilters("unknown");
    return super.view(type, response);
  }


  @Override
  public <T> T view(URI uri, Class<T> type)
  {
   checkInitClientLevelFilters(uri);
   return super.view(uri,type);
  }  

  @Override
  public <T> T view(URI uri, T type)
  {
   checkInitClientLevelFilters(uri);
   return super.view(uri,type);
  }  
}
