/*
 * Sends POST requests through a caller-supplied HttpClient and hands back the response body. Both
 * public overloads wrap their data as a StringEntity (form pairs, or JSON text in UTF-8) and go
 * through the private method that builds the URL from scheme, authority and path.
 * getHttpResponseStream returns the body stream only for status 200 and null otherwise;
 * readInputStream turns such a stream into a string.
 */
package jp.mivero;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class HttpConnectionHandler {
	private final static String TAG = "HttpConnectionHandler";

	public static InputStream sendPostRequest(HttpClient client,String schema,String host,String path,List<NameValuePair> args)  throws UnsupportedEncodingException
    {
		return sendPostRequest(client,schema,host,path,new UrlEncodedFormEntity(args));
	}

	public static InputStream sendPostRequest(HttpClient client,String schema,String host,String path,JSONObject jsonObj)  throws UnsupportedEncodingException
    {
		return sendPostRequest(client,schema,host,path, new StringEntity(jsonObj.toString(),"UTF-8"));
	}

	private static InputStream sendPostRequest(HttpClient client,String schema,String host,String path,StringEntity entity){
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(schema);
		// The host is set as an already-encoded authority, so it may carry a port after a colon.
		uriBuilder.encodedAuthority(host);
		uriBuilder.path(path);

		HttpPost request  = new HttpPost(uriBuilder.build().toString());
		request.setEntity(entity);
		return getHttpResponseStream(client,request);
	}


	public static InputStream getHttpResponseStream(HttpClient client, HttpUriRequest request)
    {

	    HttpResponse httpResponse;
	    HttpEntity httpEntity;
	    try {
	    	httpResponse = client.execute(request);

			// Any other status, even 201, drains the body so the connection can be released, then
			// ends in null, as exceptions do.
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					// The caller must read and close this stream.
					return httpEntity.getContent();
				}
			} else if (httpResponse != null && httpResponse.getEntity() != null) {
				httpResponse.getEntity().consumeContent();
			}

	    }catch (Exception e) {
	         e.printStackTrace();
	    }

	    return null;
    }

	public static String readInputStream(InputStream is) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				is, "UTF-8"), 8);
		StringBuilder sb = new StringBuilder();
		String line = null;
	
		try
	    {
			while ((line = reader.readLine()) != null)
	        {
	        	// Each line, the last included, gets a newline, so a\r\nb becomes a\nb\n; an empty
	        	// stream gives an empty string.
	        	sb.append(line + "\n");
	        }
	      }finally
	      {
	    	  reader.close();
	      }
	    return sb.toString();
	}

}
