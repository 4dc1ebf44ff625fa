/*
 * Tests the weblogic Client against a local HTTP server that echoes each request, checking which
 * OWSM filters sit in the handler chains of clients and resources and when they are destroyed. The
 * server is shared by the whole class, while each test gets its own Client from the instance
 * field. The owsm helper walks a chain from its head, and assertOwnFilterAtHead uses it to require
 * that a resource's head filter is not one of its parent's filters. PageProxy turns responses into
 * Page views and records the last async handler, so a test can reach the filter of a pending
 * request.
 */
package weblogic.jaxrs.api.client;

import static org.junit.Assert.*;

import com.sun.jersey.api.client.AsyncWebResource;
import com.sun.jersey.api.client.ClientHandler;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.async.AsyncClientHandler;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.client.filter.Filterable;
import com.sun.jersey.client.proxy.ViewProxy;
import com.sun.jersey.client.proxy.ViewProxyProvider;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.j2ee.ws.common.wsm.WSMJerseyClientBridge;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.jaxrs.api.client.config.WebResourceConfig;
import weblogic.jaxrs.internal.api.client.JerseyClientFilterWrapper;

public class ClientTest
{
  private static HttpServer server;
  private static String base;
  /**
   * JUnit makes a new instance for each test method, so each test starts with a fresh client whose
   * chain holds no OWSM filter yet, as the first test checks.
   */
  private final Client client = Client.create();

  // Answers each request with its method, path and query.
  @BeforeClass
  public static void startServer() throws Exception
  {
    // Port 0 lets the system pick a free port; the chosen port is read back when base is built.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // The reply echoes the raw request URI with its query, so a GET of base + "/a?q=1" answers
      // "GET /a?q=1", which the assertions compare against.
      byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI())
          .getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stopServer()
  {
    server.stop(0);
  }

  // A view built from the response's body.
  public static class Page
  {
    final String body;
    /**
     * Reads the whole entity as a String, so every assertion can compare Page.body directly with
     * the echoed request line.
     */
    Page(ClientResponse response) { body = response.getEntity(String.class); }
  }

  // The caller's view proxy, registered in META-INF/services.
  public static class PageProxyProvider implements ViewProxyProvider
  {
    @SuppressWarnings("unchecked")
    public <T> ViewProxy<T> proxy(com.sun.jersey.api.client.Client c,
        Class<T> type)
    {
      // Any type other than Page gets null, meaning no proxy; the last test expects view to fail
      // with IllegalArgumentException for Integer.
      return type == Page.class ? (ViewProxy<T>) new PageProxy() : null;
    }
  }

  static class PageProxy implements ViewProxy<Page>
  {
    /**
     * Static and shared across tests; asyncView writes it before returning, and the test at 244
     * reads it right after its asyncView call.
     */
    static Filterable lastAsync;
    public Page view(Class<Page> c, ClientRequest req, ClientHandler h)
    { return new Page(h.handle(req)); }
    public Page view(Page p, ClientRequest req, ClientHandler h)
    { return new Page(h.handle(req)); }
    public Future<Page> asyncView(Class<Page> c, ClientRequest req,
        AsyncClientHandler h)
    { return asyncView((Page) null, req, h); }
    public Future<Page> asyncView(Page p, ClientRequest req,
        AsyncClientHandler h)
    {
      // The cast assumes the async handler is Filterable, so the test can read its head handler
      // and reach the filter built for that one request.
      lastAsync = (Filterable) h;
      CompletableFuture<Page> page = new CompletableFuture<>();
      // The listener runs once the response future is done, so f.get() does not block; a failed
      // request completes the page exceptionally instead of leaving it pending.
      h.handle(req, f -> {
        try { page.complete(new Page(f.get())); }
        catch (ExecutionException e) { page.completeExceptionally(e); }
      });
      return page;
    }
    public Page view(Class<Page> c, ClientResponse r) { return new Page(r); }
    public Page view(Page p, ClientResponse r) { return new Page(r); }
  }

  // The OWSM filters in a chain, head first.
  private static List<JerseyClientFilterWrapper> owsm(Filterable f)
  {
    List<JerseyClientFilterWrapper> found = new ArrayList<>();
    // The walk stops at the first handler that is not a ClientFilter, which ends the chain; plain
    // filters such as the one added at 280 are skipped.
    for (ClientHandler h = f.getHeadHandler(); h instanceof ClientFilter;
        h = ((ClientFilter) h).getNext())
      if (h instanceof JerseyClientFilterWrapper)
        found.add((JerseyClientFilterWrapper) h);
    return found;
  }

  private static void assertOwnFilterAtHead(Filterable res, Filterable parent)
  {
    assertTrue(res.getHeadHandler() instanceof JerseyClientFilterWrapper);
    assertFalse(owsm(parent).contains(res.getHeadHandler()));
  }

  @Test
  public void plainCallsAddOneClientFilterOnFirstUse() throws Exception
  {
    // Before any call the client chain has no OWSM filter; after the first call it has one, and
    // the five calls that follow leave the count at one.
    assertTrue(owsm(client).isEmpty());
    assertEquals("GET /e", client.viewResource(base + "/e").get(Page.class).body);
    assertEquals(1, owsm(client).size());
    assertEquals("GET /a", client.resource(base + "/a").get(String.class));
    assertEquals("GET /b",
        client.asyncResource(base + "/b").get(String.class).get());
    assertEquals("GET /c", client.view(base + "/c", Page.class).body);
    assertEquals("GET /d", client.asyncView(base + "/d", Page.class).get().body);
    assertEquals(1, owsm(client).size());
  }

  @Test
  public void resourceWithConfigHasItsOwnFilter()
  {
    WebResource byString = client.resource(base + "/a", new WebResourceConfig());
    WebResource byUri =
        client.resource(URI.create(base + "/b"), new WebResourceConfig());
    assertEquals("GET /a", byString.get(String.class));
    assertEquals("GET /b", byUri.get(String.class));
    assertOwnFilterAtHead(byString, client);
    assertOwnFilterAtHead(byUri, client);
    // Resources built with their own config keep the client chain at a single OWSM filter.
    assertEquals(1, owsm(client).size());
  }

  @Test
  public void asyncResourceWithConfigYieldsTheAnswer() throws Exception
  {
    AsyncWebResource res = client.asyncResource(base + "/a?q=1",
        new WebResourceConfig());
    assertEquals("GET /a?q=1", res.get(String.class).get());
    assertOwnFilterAtHead(res, client);
  }

  @Test
  public void viewResourcesWithConfigBuildTheView() throws Exception
  {
    assertEquals("GET /v", client.viewResource(base + "/v",
        new WebResourceConfig()).get(Page.class).body);
    assertEquals("GET /w", client.asyncViewResource(base + "/w",
        new WebResourceConfig()).get(Page.class).get().body);
  }

  @Test
  public void oneShotViewsComeBack() throws Exception
  {
    assertEquals("GET /v",
        client.view(base + "/v", Page.class, new WebResourceConfig()).body);
    assertEquals("GET /w", client.asyncView(base + "/w", Page.class,
        new WebResourceConfig()).get().body);
  }

  @Test
  public void asyncViewDestroysItsFilterOnlyWhenTheRequestIsDone()
      throws Exception
  {
    // The single worker thread is held busy by the latch, so the async request waits in the queue
    // and its filter must still be alive.
    ExecutorService one = Executors.newSingleThreadExecutor();
    CountDownLatch hold = new CountDownLatch(1);
    one.submit(() -> { hold.await(); return null; });
    client.setExecutorService(one);
    Future<Page> page = client.asyncView(URI.create(base + "/w"), Page.class,
        new WebResourceConfig());
    WSMJerseyClientBridge filter =
        (WSMJerseyClientBridge) PageProxy.lastAsync.getHeadHandler();
    assertFalse(filter.isDestroyed());
    hold.countDown();
    assertEquals("GET /w", page.get().body);
    // A single thread runs tasks in order, so waiting for this empty task ensures that work queued
    // after the request has finished before the destroyed flag is checked.
    one.submit(() -> { }).get();
    assertTrue(filter.isDestroyed());
    one.shutdown();
  }

  @Test
  public void childResourcesCarryTheirOwnFilter()
  {
    WebResource parent = client.resource(base + "/a", new WebResourceConfig());
    MultivaluedMapImpl params = new MultivaluedMapImpl();
    params.add("x", "2");
    // Each child gets a filter of its own; none of them may reuse a filter from the parent's
    // chain.
    WebResource path = Client.path(parent, "b", new WebResourceConfig());
    WebResource param =
        Client.queryParam(parent, "q", "1", new WebResourceConfig());
    WebResource many = Client.queryParams(parent, params, new WebResourceConfig());
    assertEquals("GET /a/b", path.get(String.class));
    assertEquals("GET /a?q=1", param.get(String.class));
    assertEquals("GET /a?x=2", many.get(String.class));
    assertOwnFilterAtHead(path, parent);
    assertOwnFilterAtHead(param, parent);
    assertOwnFilterAtHead(many, parent);
  }

  @Test
  public void destroyReleasesTheRightFilter()
  {
    WebResource res = client.resource(base, new WebResourceConfig());
    // Both filters are captured before the extra filter is added, because after addFilter the
    // resource's own bridge is no longer at the head and destroy must still find it.
    WSMJerseyClientBridge own = (WSMJerseyClientBridge) res.getHeadHandler();
    WSMJerseyClientBridge clients = (WSMJerseyClientBridge) client.getHeadHandler();
    res.addFilter(new ClientFilter() {
      public ClientResponse handle(ClientRequest r) { return getNext().handle(r); }
    });
    Client.destroy(res);
    assertTrue(own.isDestroyed());
    assertFalse(clients.isDestroyed());
    // Only the client's destroy releases the client-level filter; destroying the resource left it
    // alive.
    client.destroy();
    assertTrue(clients.isDestroyed());
  }

  @Test
  public void destroyingAResourceWithoutOwnFilterDoesNothing()
  {
    // A resource made without config has no filter of its own, so destroying it must leave the
    // client's filter running.
    WebResource plain = client.resource(base);
    Client.destroy(plain);
    assertFalse(((WSMJerseyClientBridge) client.getHeadHandler()).isDestroyed());
  }

  @Test(expected = IllegalArgumentException.class)
  public void viewOfATypeWithoutProxyFails()
  {
    client.view(base, Integer.class, new WebResourceConfig());
  }
}
