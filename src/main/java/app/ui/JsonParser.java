/*
 * Sends an HTTP request with url-encoded parameters and parses the whole response body as one
 * JSONObject. request builds the query string, opens either a POST connection that writes it as
 * the body or a GET connection that appends it to the URL, then reads the response line by line;
 * serverUrl can redirect any target to another server. Connection, buffers and result live in
 * instance fields that each call resets, so one instance serves one request at a time.
 */
package app.ui;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	 HttpURLConnection connection;
     DataOutputStream outputStream;
     URL url;

     String requestBody;
     StringBuilder requestParams;
	 String charset = "UTF-8";
     StringBuilder sb = new StringBuilder();
     JSONObject jObj = null;
	
	public JSONObject request(String requestURL, String methodType, HashMap<String, String> requestParamsMap){

		requestParams = new StringBuilder();
		sb = new StringBuilder();
		jObj = null;
		int queryIdx = 0;
		
		//create url-encoded data
		for(String key : requestParamsMap.keySet()){
			try{
				if(queryIdx != 0){
					//append "&" if not first request parameter
					requestParams.append("&");
				}
					
				// Only the value is URL-encoded with charset; the key is appended as given, and
				// HashMap iteration gives no fixed parameter order.
				this.requestParams.append(key).append("=").append(URLEncoder.encode(requestParamsMap.get(key), this.charset));
			}catch (UnsupportedEncodingException e){
		        e.printStackTrace();	
			}
			
			queryIdx++;
		}
		
		if(methodType.equals("POST")){	
		try {
			
		        this.url = new URL(serverUrl(requestURL));
		 
		        connection = (HttpURLConnection) this.url.openConnection();
		        connection.setDoOutput(true);
		        connection.setRequestMethod("POST");
		 
		        connection.setRequestProperty("Accept-Charset", charset);		 
		        // Timeouts are in milliseconds; the GET branch below sets only a 30 s connect
		        // timeout and no read timeout.
		        connection.setReadTimeout(35000);
		        connection.setConnectTimeout(40000);
		        
		        connection.connect();
		        this.requestBody = this.requestParams.toString();
		 
		        // The body is written and the stream closed before the response is read below.
		        this.outputStream = new DataOutputStream(connection.getOutputStream());
		        outputStream.writeBytes(this.requestBody);
		        outputStream.flush();
		        outputStream.close();
			} catch (IOException e) {
		        e.printStackTrace();
		        return null;
			}
		}else if(methodType.equals("GET")){
			
			String requestURLGet = requestURL;
			
			// With no parameters the URL is used without a trailing "?".
			if(this.requestParams.length() != 0)
				requestURLGet += "?" + this.requestParams.toString();
			
			try {
				//create the http connection
                this.url = new URL(serverUrl(requestURLGet));
		        connection = (HttpURLConnection) this.url.openConnection();
		        connection.setDoOutput(false);
		        connection.setRequestMethod("GET");
		        connection.setRequestProperty("Accept-Charset", charset);
		        connection.setConnectTimeout(30000);
		        
		        connection.connect();
			} catch (IOException e1) {
		        e1.printStackTrace();
		        return null;
			}
		}
		
			InputStream inputStream = null;
        	
			try {
				//Get the InputStream                        
				inputStream = new BufferedInputStream(connection.getInputStream());
			        
			    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			 
			    String line;
			    // Lines are joined without separators; an IOException here is only printed,
			    // leaving sb with whatever was read, so parsing may fail and null be returned.
			    while ((line = reader.readLine()) != null) {
			        sb.append(line);
			    }
			    Log.d("JSON Parser", "result: "+sb.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
			 
			connection.disconnect();

			// try parse the string to a JSON object
			try {
				// If parsing fails, the method returns null.
				jObj = new JSONObject(sb.toString());
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}
		
		return jObj;
	}

	/**
	 * With the system property witze.server set (for example http://127.0.0.1:8080), the scheme
	 * and host of url are replaced by it; unset, url stays as written.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("witze.server");
		if (server == null || server.isEmpty()) return url;
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}
}
