package com.skt.netmgr;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Keeps a connection of the update session alive for the time the server's Keep-Alive header
 * gives, or for KEEP_ALIVE_TIME when it gives none.
 */
class SessionKeepAliveStrategy implements ConnectionKeepAliveStrategy
{
	private static final long KEEP_ALIVE_TIME = 30 * 1000;

	public long getKeepAliveDuration(HttpResponse a_response, HttpContext a_context)
	{
		HeaderElementIterator it = new BasicHeaderElementIterator(a_response.headerIterator(HTTP.CONN_KEEP_ALIVE));
		while( it.hasNext() )
		{
			HeaderElement he = it.nextElement();
			if( "timeout".equalsIgnoreCase(he.getName()) && he.getValue() != null )
			{
				try
				{
					return Long.parseLong(he.getValue()) * 1000;
				}
				catch( NumberFormatException e )
				{
				}
			}
		}
		return KEEP_ALIVE_TIME;
	}
}
