/*
 * Stands in for AEM 6.5, the host that loads this bundle, which no registry serves. On a wcm.io AEM Mocks context it
 * uploads a folder into the DAM, registers the QueryBuilder stand-in, wires the bundle's components through their
 * generated SCR descriptors and serves HTTP on 127.0.0.1, handing each request whose path is a servlet's
 * sling.servlet.paths to that servlet.
 * Arguments: <port> <folder> [key=value ...], the key=value pairs being ARCConfig's properties.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import com.day.cq.search.QueryBuilder;
import com.ralmelor.aem.ARCProxy.ARCConfigImpl;
import com.ralmelor.aem.ARCProxy.RalmelorServlet;
import com.ralmelor.aem.ExportTool.ExportServlet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.wcm.testing.mock.aem.context.AemContextImpl;

public class AemStandIn extends AemContextImpl {

	private final Map<String, Servlet> servlets = new HashMap<>();

	public static void main(String[] args) throws Exception {
		AemStandIn aem = new AemStandIn(Arrays.copyOfRange(args, 2, args.length));
		for (String path : aem.upload(Paths.get(args[1]))) {
			System.out.println("Uploaded " + path);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", aem::exchange);
		server.start();
		System.out.println("AEM stand-in serving on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public AemStandIn(String... config) throws InvalidSyntaxException {
		setResourceResolverType(ResourceResolverType.RESOURCERESOLVER_MOCK);
		setUp();
		registerService(QueryBuilder.class, QueryBuilderStandIn.adaptedFrom(resourceResolver()));
		registerAdapter(ResourceResolver.class, QueryBuilder.class, (Function<ResourceResolver, QueryBuilder>) QueryBuilderStandIn::adaptedFrom);
		Map<String, Object> properties = new HashMap<>();
		for (String pair : config) {
			String[] keyValue = pair.split("=", 2);
			properties.put(keyValue[0], keyValue[1]);
		}
		registerInjectActivateService(new ARCConfigImpl(), properties);
		registerInjectActivateService(new RalmelorServlet());
		registerInjectActivateService(new ExportServlet());
		for (ServiceReference<Servlet> reference : bundleContext().getServiceReferences(Servlet.class, null)) {
			for (String path : PropertiesUtil.toStringArray(reference.getProperty("sling.servlet.paths"), new String[0])) {
				servlets.put(path, bundleContext().getService(reference));
			}
		}
	}

	/** Uploads every file below the folder as a DAM asset, with its SHA-1 as dam:sha1, and commits. */
	public List<String> upload(Path folder) throws IOException {
		List<String> paths = new ArrayList<>();
		try (Stream<Path> files = Files.walk(folder)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				byte[] bytes = Files.readAllBytes(file);
				String mimeType = Files.probeContentType(file);
				String path = "/content/dam/" + folder.relativize(file).toString().replace(File.separatorChar, '/');
				create().asset(path, new ByteArrayInputStream(bytes), mimeType != null ? mimeType : "application/octet-stream",
						"dam:sha1", DigestUtils.sha1Hex(bytes));
				paths.add(path);
			}
		}
		resourceResolver().commit();
		return paths;
	}

	/** Hands a request to the servlet registered at its path, as AEM's servlet resolver does; 404 where there is none. */
	public MockSlingHttpServletResponse answer(String method, String path, String query, byte[] body) throws ServletException, IOException {
		return answer(resourceResolver(), method, path, query, body);
	}

	/** As answer(), for a caller whose requests carry its own resource resolver. */
	public MockSlingHttpServletResponse answer(ResourceResolver caller, String method, String path, String query, byte[] body) throws ServletException, IOException {
		MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
		Servlet servlet = servlets.get(path);
		if (servlet == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return response;
		}
		// adaptTo() finds the adapter factories through a thread-local bundle context, which the HTTP server's thread lacks
		MockSling.setAdapterManagerBundleContext(bundleContext());
		MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(caller, bundleContext());
		request.setMethod(method);
		if (query != null) {
			request.setQueryString(query);
		}
		request.setContent(body);
		servlet.service(request, response);
		return response;
	}

	private void exchange(HttpExchange exchange) throws IOException {
		try {
			MockSlingHttpServletResponse response = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					exchange.getRequestURI().getRawQuery(), IOUtils.toByteArray(exchange.getRequestBody()));
			for (String name : response.getHeaderNames()) {
				exchange.getResponseHeaders().put(name, new ArrayList<>(response.getHeaders(name)));
			}
			byte[] output = response.getOutput();
			exchange.sendResponseHeaders(response.getStatus(), output.length == 0 ? -1 : output.length);
			exchange.getResponseBody().write(output);
		} catch (ServletException e) {
			exchange.sendResponseHeaders(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, -1);
		} finally {
			exchange.close();
		}
	}
}
