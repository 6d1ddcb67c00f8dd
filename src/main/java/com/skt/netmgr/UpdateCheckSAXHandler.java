/*
 * SAX callbacks that copy element text into the fields of an UpdateCheckRespParser. startElement
 * records the local name of the element just opened, and characters appends text to the matching
 * field while that name is set. endElement clears the name, so text is captured only between a
 * start tag and the next start or end tag.
 */
package com.skt.netmgr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class UpdateCheckSAXHandler extends DefaultHandler
{
    private final UpdateCheckRespParser m_parser;
    /**
     * Local name of the element most recently opened, reset to null by any end tag, so text that
     * follows a nested element's end tag is dropped.
     */
    private String m_curElem;
    
    UpdateCheckSAXHandler(UpdateCheckRespParser a_parser)
    {
        m_parser = a_parser;
    }
    
    @Override
    public void endDocument() throws SAXException 
    {
        m_curElem = null;
    }
    
    @Override
    public void startDocument() throws SAXException 
    {
        m_curElem = null;
    }
    
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException 
    {
        // Names are matched case-sensitively at any depth. Example: <code>123</code> delivered as
        // "1" then "23" builds m_code as "1", then "123".
        if(m_curElem != null)
        {
        	if(m_curElem.equals("code")){
        		StringBuffer str = new StringBuffer();
        		if(m_parser.m_code != null) str.append(m_parser.m_code); // text may come in several calls
        		str.append(ch, start, length);
        		m_parser.m_code = str.toString();
        	} else if(m_curElem.equals("message")){
        		StringBuffer str = new StringBuffer();
        		if(m_parser.m_message != null) str.append(m_parser.m_message);
        		str.append(ch, start, length);
        		m_parser.m_message = str.toString();
        	}else if(m_curElem.equals("conn_info")){
				StringBuffer str = new StringBuffer();
				if(m_parser.m_conn_info != null) str.append(m_parser.m_conn_info);
				str.append(ch, start, length);
				m_parser.m_conn_info = str.toString();
			}else if(m_curElem.equals("server_ip")){ // server_ip set
				StringBuffer str = new StringBuffer();
				if(m_parser.m_server_ip != null) str.append(m_parser.m_server_ip);
				str.append(ch, start, length);
				m_parser.m_server_ip = str.toString();
			}else if(m_curElem.equals("client_version")){
				StringBuffer str = new StringBuffer();
				if(m_parser.m_client_version != null) str.append(m_parser.m_client_version);
				str.append(ch, start, length);
				m_parser.m_client_version = str.toString();
			}
        	
		}
        
        
    }
    
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException 
    {
        m_curElem = null;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException 
    {
        // localName is filled in because parse() turns on namespace awareness; without that it can
        // be empty.
        m_curElem = localName;
    }

}
