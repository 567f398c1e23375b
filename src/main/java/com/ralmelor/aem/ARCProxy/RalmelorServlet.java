package com.ralmelor.aem.ARCProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.ServerException;
import java.util.List;
import java.util.Scanner;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/assetClearance", methods = "POST")
public class RalmelorServlet extends SlingAllMethodsServlet {
	
	@Reference
	ARCConfig config;
	private static final long serialVersionUID = -3960692666512058118L;
	private static final Logger LOGGER = LoggerFactory.getLogger(RalmelorServlet.class);

	/**
	 * Forward the request described in the JSON body to the Rights Cloud service
	 * and pass its status, Result header and body back to the caller
	 * 
	 * @throws ServerException
	 * @throws IOException
	 */
	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServerException, IOException {
		int responseCode = 0;

		try {
			//trim the body to a String and use the JSON format in it
			String body = extractPostRequestBody(request);
			//Extract the object from the String and use with JSON format
			JSONObject obj = new JSONObject(body);
			
			//extract the desired parameters of the JSON object
			String urlMethod = obj.getString("method");
			String requestProperty = obj.getString("contentType");
			String data = obj.getString("data");

			//user and passW in Base64 for Auth
			String credentials = config.getUserARC()+':'+config.getPassARC();
			byte[] bytesEncoded = Base64.encodeBase64(credentials.getBytes());
			String encode = new String(bytesEncoded,"UTF-8");            
			String authorization = "Basic "+encode;

			//prepare the URL getting the base and the path 
			String address = config.getBaseURL()+obj.getString("uri");
			
			String message = "";

			URL url = new URL(address);
			if (!isSameServer(new URL(config.getBaseURL()), url)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				LOGGER.error("Requested uri does not point to the configured Rights Cloud base URL.");
				return;
			}
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(urlMethod);
			conn.setRequestProperty("Content-Type", requestProperty);
			conn.setRequestProperty("Authorization", authorization); 

			if (urlMethod.equalsIgnoreCase("POST")) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Accept", "application/json");

				if (data != null && !data.isEmpty()  && data.length() > 2) {
					// send the data only if it is a POST request
					OutputStream os = conn.getOutputStream();
					os.write(data.getBytes());
					os.flush();
					os.close();
				}
			} else {
				conn.setDoOutput(false);
				conn.setRequestProperty("Accept-Encoding", "application/json");
				conn.setRequestProperty("Accept", "application/json");

			}

			// get the HTTP response code
			responseCode = conn.getResponseCode();

			if (conn.getHeaderFields() != null) {
				List<String> results = conn.getHeaderFields().get("Result");
				if (results != null && results.size() > 0) {
					// add response header if any
					response.setHeader("Result", results.get(0));
				}
			}
			// set the HTTP response code into the AEM servlet response code
			response.setStatus(responseCode);

			switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					LOGGER.debug("Your {} request was successfully answered", urlMethod);
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					message = IOUtils.toString(br);
					br.close();
					response.getWriter().write(message);
					break;
				case HttpURLConnection.HTTP_NO_CONTENT:
					LOGGER.debug("Response code & message");
					LOGGER.debug("Response Code = {}", Integer.toString(responseCode));
					LOGGER.debug("Response Message = {}", conn.getResponseMessage());
					break;
				default:
					LOGGER.error("Error during Rights Cloud service communication.");
					LOGGER.error("Response Code = {}", Integer.toString(responseCode));
					LOGGER.error("Response Message = {}", conn.getResponseMessage());
					LOGGER.error("Error during Rights Cloud service communication.");
					// error responses carry their body in the error stream
					InputStream errorStream = conn.getErrorStream();
					br = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : conn.getInputStream()));
					message = IOUtils.toString(br);
					br.close();
					response.getWriter().write(message);
					break;
			}

		} catch (Exception e) {
			if (responseCode == 0) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			LOGGER.error("Error during Rights Cloud service communication check all the proxy configurations in /system/console/configMgr.");
			LOGGER.error("HTTP request failed!", e);
		}
	}

	private static boolean isSameServer(URL base, URL target) {
		int basePort = base.getPort() != -1 ? base.getPort() : base.getDefaultPort();
		int targetPort = target.getPort() != -1 ? target.getPort() : target.getDefaultPort();
		return base.getProtocol().equalsIgnoreCase(target.getProtocol())
				&& base.getHost().equalsIgnoreCase(target.getHost())
				&& basePort == targetPort
				&& (base.getUserInfo() == null ? target.getUserInfo() == null : base.getUserInfo().equals(target.getUserInfo()));
	}

	private String extractPostRequestBody(SlingHttpServletRequest request) throws IOException {
		if ("POST".equalsIgnoreCase(request.getMethod())) {
			Scanner s = new Scanner(request.getInputStream(), "UTF-8").useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		}
		return "";
	}
	

	protected void bindConfig(ARCConfig config) {
		this.config = config;
	}

	protected void unbindConfig(ARCConfig config) {
		if (this.config == config) {
			this.config = null;
		}
	}
}
