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

@SlingServlet(paths = { "/bin/assetClearance" }, methods = { "POST" })
public class RalmelorServlet extends SlingAllMethodsServlet {

	@Reference
	ARCConfig config;
	
	
	private static final long serialVersionUID = -3960692666512058118L;
	
    private static final Logger LOGGER = LoggerFactory.getLogger(RalmelorServlet.class);
	
    @Override
	protected void doPost(SlingHttpServletRequest request,
			SlingHttpServletResponse response) throws ServerException,
			IOException {
    	
    	
    	int responseCode = 0;
		// HTTP Response message
		String message = "";	
		
		try{
			
		
			String body = extractPostRequestBody(request);
		
			JSONObject obj = new JSONObject(body);
			String urlMethod = obj.getString("method");
			String requestProperty = obj.getString("contentType");
			String data = obj.getString("data");
			
			//set Authorization with USER and Pasw
			String credentials = config.getUserARC() + ':' + config.getPassARC();
		    byte[] bytesEncoded = Base64.encodeBase64(credentials.getBytes());
		    String encode = new String(bytesEncoded, "UTF-8");
		    String authorization = "Basic " + encode;
			
			String address = config.getBaseURL()+obj.getString("uri");   
			URL url = new URL(address);
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			conn.setRequestMethod(urlMethod);
			conn.setRequestProperty("Content-Type",requestProperty);
			conn.setRequestProperty("Authorization", authorization);
			
			if (urlMethod.equalsIgnoreCase("POST")){
				   // Triggers POST.
				conn.setDoOutput(true);
				
				conn.setRequestProperty("Accept", "application/json");
	
				if(data != null && !data.isEmpty() && data.length() > 2){
			        OutputStream os = conn.getOutputStream();
				    os.write(data.getBytes());
				    os.flush();
			       }
			    } 
			 else
			    {
				conn.setDoOutput(false);
				conn.setRequestProperty("Accept-Encoding", "application/json");
				conn.setRequestProperty("Accept", "application/json");
			    }
			// Called when server responses
			responseCode = conn.getResponseCode();
			
			//forward the "Result" header of the remote response
			if (conn.getHeaderFields() !=null){
			List<String> results = conn.getHeaderFields().get("Result");
				if (results != null && results.size() > 0) {
					response.setHeader("Result", conn.getHeaderFields().get("Result").get(0));
				  }
			}
			
			response.setStatus(responseCode);
			 switch(responseCode)
			    {
			    case 200:
			    	LOGGER.debug("Your {} request was successfully answered",  urlMethod);
			    	
			    	// read response body
					BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));							
					message = IOUtils.toString(br);
					
					response.getWriter().write(message);
							
			    break;
			    case 204:		
			    	LOGGER.debug("Response code & message");
			    	// Server returned response code 
			    	LOGGER.debug("Response Code = {}", Integer.toString(responseCode));

					// Server returned response message
					LOGGER.debug("Response Message = {}", conn.getResponseMessage());
			    	
			    break;
			    default:
			    	LOGGER.error("Error during Rights Cloud service communication.");
			    	// Server returned response code (hopefully error code)
					LOGGER.error("Response Code = {}", Integer.toString(responseCode));

					// Server returned response message
					LOGGER.error("Response Message = {}", conn.getResponseMessage());
					LOGGER.error("Error during Rights Cloud service communication.");

					// read response error; error statuses only provide the error stream
					InputStream errorStream = conn.getErrorStream();
					if (errorStream == null) {
						errorStream = conn.getInputStream();
					}
					BufferedReader brerror = new BufferedReader(new InputStreamReader(errorStream));							
					message = IOUtils.toString(brerror);
					
					response.getWriter().write(message);
					
			    break;
			    }
						
				
		}catch(Exception e){
			
			//If there is no response code we return an internal server error.
			if (responseCode == 0) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			
			LOGGER.error("Error during Rights Cloud service communication check all the proxy configurations in /system/console/configMgr.");
			LOGGER.error("HTTP request failed!", e);
			
		} 
		
    	
	}
    private String extractPostRequestBody(SlingHttpServletRequest request) throws IOException {
	    if ("POST".equalsIgnoreCase(request.getMethod())) {
	        Scanner s = new Scanner(request.getInputStream(), "UTF-8").useDelimiter("\\A");
	        
	        return s.hasNext() ? s.next() : "";
	    }
	    return "";
	}
    
    protected void bindConfig(final ARCConfig arcConfig) {

		config = arcConfig;

	}

	protected void unbindConfig(final ARCConfig arcConfig) {
		
		if (config == arcConfig) {

			config = null;
		}
	}
	
			
}
