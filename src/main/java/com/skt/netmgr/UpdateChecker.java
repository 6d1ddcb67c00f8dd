/*
 * A worker thread that builds an update-check XML document, deflate-compresses it, POSTs it to
 * Env.DATA_URL and reports the outcome to a Handler. run() serializes the request first, then
 * beforeRun resets the result fields and builds a pooled HTTP client. It makes up to three
 * attempts and stops at the first one that gets any HTTP response. The status, body or error text
 * and exception code are posted as one message no sooner than two seconds after the start, and
 * then the client is shut down.
 */
package com.skt.netmgr;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.skt.RInstallAgent.Env;
import com.skt.RInstallAgent.UpdateCheck;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlSerializer;

public class UpdateChecker extends Thread 
{
	private final Context m_context;
	private final Handler m_handler; 
	/**
	 * Set by beforeRun and cleared by exit() or afterRun(). Both the retry loop and the final
	 * message check it.
	 */
	private boolean m_bRun;
	private DefaultHttpClient m_httpClient;
	
	/**
	 * Total attempts, not extra retries: the loop runs at most 3 times.
	 */
	private final int RETRY_COUNT = 3;

	/* Http Transport Timeout */
	private final int HTTP_TIME_OUT = 10000;
	
	/* Http Response Event */
	private String	http_resp_msg = null;
	/**
	 * Stays 0 when no attempt gets a response, since only a successful execute sets it.
	 */
	private int		http_resp_code = 0;
	/**
	 * 0 after a successful attempt, otherwise the EXCEPTION_ code of the last failed attempt.
	 */
	private int http_exception = 0;
	
	public UpdateChecker(Context a_context, Handler a_handler)
	{
		super("UpdateChecker");
		m_context = a_context;
		m_handler = a_handler;
	}
	
	/**
	 * Builds the client only when none exists: at most 20 pooled connections, 10 per route,
	 * HTTP/1.1 with UTF-8, and plain http on Env.HTTP_PORT. The library retry handler gets 0
	 * retries, so all retrying comes from run()'s loop. It always returns true.
	 */
	private boolean init_session()
	{
		if( m_httpClient == null )
		{
			HttpParams params = new BasicHttpParams();
			ConnManagerParams.setMaxTotalConnections(params, 20);
			
	        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(10);
	        HttpHost host = new HttpHost(Env.HTTP_HOST,Env.HTTP_PORT);
	        connPerRoute.setMaxForRoute(new HttpRoute(host), 10);
	        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
	        
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	        SchemeRegistry schemeRegistry = new SchemeRegistry();
	        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), Env.HTTP_PORT));

	        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			m_httpClient = new DefaultHttpClient(cm, params);
			m_httpClient.setKeepAliveStrategy(new SessionKeepAliveStrategy());
			m_httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		}
		return true;
	}
	
	private void beforeRun()
	{
		m_bRun = true;
		http_resp_msg = null;
		http_resp_code = 0;
		http_exception = 0;
		this.init_session();
	}
	
	/**
	 * Shutting down the connection manager releases pooled connections. Clearing the field makes
	 * the next init_session build a new client.
	 */
	private void afterRun()
	{
		m_bRun = false;

		if( m_httpClient != null )
		{
			m_httpClient.getConnectionManager().shutdown();
			m_httpClient = null;
		}
	}
	
	/**
	 * Returns null if serialization throws. makeMethod's getBytes on that null then throws
	 * NullPointerException, which run() records as EXCEPTION_RUNTIME.
	 */
	private String getUpdateCheckData()
    {
		String result = null;
        XmlSerializer xml = Xml.newSerializer();
        StringWriter out = new StringWriter();
        
        try
        {
        	xml.setOutput(out);
        	UpdateCheck update = new UpdateCheck(m_context, xml, out);
        	result = update.toXML();
        }
        catch( IllegalArgumentException e )
        {
			e.printStackTrace();
		}
        catch( IllegalStateException e )
        {
			e.printStackTrace();
        }
        catch( IOException e )
        {
			e.printStackTrace();
        }
        
        return result;
    }
	
	
	/**
	 * Called once per attempt. It sets 10-second connect and read timeouts on the client's shared
	 * params and turns off Expect: 100-continue. It adds ID and PWD headers, and the body is the
	 * data's default-charset bytes compressed by DeflaterOutputStream.
	 */
	private HttpPost makeMethod(String a_data) throws IOException
	{
		HttpParams params = m_httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, HTTP_TIME_OUT);
		HttpConnectionParams.setSoTimeout(params, HTTP_TIME_OUT);
		HttpConnectionParams.setTcpNoDelay(params, true);

		HttpProtocolParams.setUseExpectContinue(params, false);

		HttpPost httpPost = new HttpPost(Env.DATA_URL);
		httpPost.setParams(params);
		httpPost.addHeader("ID", "YOUR_ID");
		httpPost.addHeader("PWD", "YOUR_PASSWORD");
        
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DeflaterOutputStream dout = new DeflaterOutputStream(bout);
        dout.write(a_data.getBytes());
        // finish() writes the compressed tail into bout before toByteArray reads it; without it
        // the body would be cut short.
        dout.finish();
        ByteArrayEntity baEntity = new ByteArrayEntity(bout.toByteArray());
        dout.close();
        
        httpPost.setEntity(baEntity);
        
        return httpPost;
	}
	

	@Override
	public void run()
	{
		String data = this.getUpdateCheckData();
		this.beforeRun();

		long startTime = System.currentTimeMillis();
		int i = 0;
		// i starts at 0, so i++ < RETRY_COUNT lets attempts 1, 2 and 3 through. exit() clearing
		// m_bRun stops the loop before the next attempt.
		while(m_bRun && i++ < RETRY_COUNT)
		{
			HttpPost httpPost = null;
			
			try
			{
				httpPost = this.makeMethod(data);
				HttpResponse response = m_httpClient.execute(httpPost);
				http_resp_code = response.getStatusLine().getStatusCode();
				
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null)
				{
					http_resp_msg = EntityUtils.toString(resEntity);
					resEntity.consumeContent();
				}
				// Any HTTP status, 4xx and 5xx included, ends the loop; only an exception leads to
				// another attempt.
				http_exception = 0;
				break;
			}
			catch( SocketException e )
			{
				http_exception = ProtoDef.EXCEPTION_SOCKET;
				http_resp_msg = e.getMessage();
				Log.i("RInstallAgent" , "SocketException: " + http_resp_msg);
			}
			catch( SocketTimeoutException e )
			{
				http_exception = ProtoDef.EXCEPTION_TIMEOUT;
				http_resp_msg = e.getMessage();
				Log.i("RInstallAgent" , "SocketTimeoutException: " + http_resp_msg );
			}
			catch( ClientProtocolException e )
			{
				// ClientProtocolException and SocketTimeoutException both extend IOException, so
				// their catches must come before the IOException catch to keep their own codes.
				http_exception = ProtoDef.EXCEPTION_PROTOCOL;
				http_resp_msg = e.getMessage();
				Log.i("RInstallAgent" , "ClientProtocolException: " + http_resp_msg );
			}
			catch (IOException e)
			{
				http_exception = ProtoDef.EXCEPTION_IO;
				http_resp_msg = e.getMessage();
				Log.i("RInstallAgent" , "IOException: " + http_resp_msg );
			}
			catch (RuntimeException e)
			{
				http_exception = ProtoDef.EXCEPTION_RUNTIME;
				http_resp_msg = e.getMessage();
				Log.i("RInstallAgent" , "RuntimeException: " + http_resp_msg );
			}
			catch (Exception e)
			{
				http_exception = ProtoDef.EXCEPTION;
				http_resp_msg = e.getMessage();
				Log.i("RInstallAgent" , "Exception: " + http_resp_msg );
			}
			finally 
			{
				if( httpPost != null )
				{
					// Runs after every attempt, whether it succeeded or failed, releasing its
					// connection; on success the entity has already been read in full.
					httpPost.abort();
				}
			}
		}
		
		// Skipped when exit() has been called, so a cancelled check sends no message.
		if( m_handler != null && m_bRun )
		{
			long elapsedTime = System.currentTimeMillis() - startTime;
			EvObj ev = new EvObj(http_resp_code, http_resp_msg);
			// The handler gets what = HTTP_RESP_EVENT, arg1 = HE_UPDATE_CHECK, arg2 = the
			// exception code, and obj = the status with the body or error text.
			Message msg = m_handler.obtainMessage(ProtoDef.HTTP_RESP_EVENT, ProtoDef.HE_UPDATE_CHECK, http_exception, ev);
			// Elapsed time counts from before the first attempt, so retries are included. Example:
			// a result at 500 ms is posted 1500 ms later, while one at 2500 ms is sent at once.
			if( elapsedTime < 2000 )
			{
				m_handler.sendMessageDelayed(msg, 2000-elapsedTime);
			}
			else
			{
				m_handler.sendMessage(msg);		
			}
		}
		
		this.afterRun();
	}
	
	/**
	 * Meant to be called from another thread. It stops further attempts, suppresses the result
	 * message and shuts the client down, which can make an execute in progress fail. A call made
	 * before run() reaches beforeRun has no lasting effect, since beforeRun sets m_bRun back to
	 * true.
	 */
	public void exit()
	{
		m_bRun = false;

		if( m_httpClient != null )
		{
			m_httpClient.getConnectionManager().shutdown();
			m_httpClient = null;
		}
	}
	
	public boolean isRun()
	{ 
		return m_bRun; 
	}
	
	/**
	 * Holds the response body after a success, otherwise the last exception's message, which may
	 * be null.
	 */
	public String getResponse()
	{
		return http_resp_msg;
	}
	
	public int getResponseCode()
	{
		return http_resp_code;
	}
	
	public int getResponseException()
	{
		return http_exception;
	}
}
