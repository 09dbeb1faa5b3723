/*
 * Builds an HTTP GET URL in a StringBuffer and returns the response body as a string. The buffer
 * starts at the OpenWeatherMap 2.5 API path; the type constructor appends "type?", setBaseUrl
 * replaces the whole buffer, and setUrlParams appends each entry as "&key=value" with the value
 * UTF-8 encoded. Because setBaseUrl discards parameters added earlier, it has to be called before
 * setUrlParams. getWeatherData returns null on a non-200 response or any failure.
 */
package com.selvitix.organizer.plugins.weatherandclock;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class WeatherHttpClient {
	
	@SuppressWarnings("unused")
	private static final String LOG_TAG = WeatherHttpClient.class.getSimpleName();

    private StringBuffer BASE_URL = new StringBuffer("http://api.openweathermap.org/data/2.5/");

    public WeatherHttpClient(){}
    
    public WeatherHttpClient(String type) {
    	BASE_URL.append(type + "?");
    }
    
    public void setBaseUrl(String baseUrl) {
    	BASE_URL = new StringBuffer(baseUrl);
    }
    
    /**
     * Keys are appended as given and only values are encoded, e.g. type "weather" with q set to
     * "New York" yields ".../2.5/weather?&q=New+York".
     */
    public void setUrlParams(Map<String, String> map) {
    	for(Map.Entry<String, String> entry : map.entrySet())
			try {
				BASE_URL.append("&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
    }

    public String getWeatherData() {
        HttpURLConnection con = null ;
        InputStream is = null;
        
        String s = null;

        try {
            con = (HttpURLConnection) ( new URL(BASE_URL.toString())).openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(true);
            // A read may block for up to 180,000 ms, which is 3 minutes, before timing out.
            con.setReadTimeout(3 * 60 * 1000);
            con.connect();

            //Response code
            int responseCode = con.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK) {
            	//read
	            StringBuffer buffer = new StringBuffer();
	            is = con.getInputStream();
	            BufferedReader br = new BufferedReader(new InputStreamReader(is));
	            String line = null;
	            // readLine strips line endings, so each line of the body, the last one included,
	            // is followed by "\r\n" in the result.
	            while (  (line = br.readLine()) != null )
	                buffer.append(line + "\r\n");
	            
	            
	            is.close();
	            con.disconnect(); 
	            s = buffer.toString();
	            return buffer.toString();
            }
        }
        catch(Exception t) {
            t.printStackTrace();
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        finally {
            try {
            	is.close();
            	con.disconnect();
            } catch(Throwable t) {}
        }
        return s;

    }
}
