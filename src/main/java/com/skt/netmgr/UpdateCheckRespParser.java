/*
 * Parses an update-check XML reply into public fields. A SAX parse with UpdateCheckSAXHandler
 * writes the text of the code, message, conn_info, server_ip and client_version elements straight
 * into this object. Fields stay null when their element is absent.
 */
package com.skt.netmgr;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class UpdateCheckRespParser
{
    private final String m_xml;
    public String m_code;
    public String m_message;
    public String m_conn_info;
    public String m_client_version;
    /**
     * The constructor does not reset it, so it starts null only as a field default.
     */
    public String m_server_ip;
    
    public UpdateCheckRespParser(String a_xml)
    {
        m_xml = a_xml;
        m_code = null;
        m_message = null;
        m_conn_info = null;
        m_client_version = null;
    }
    
    /**
     * Returns true whenever parsing finishes; malformed XML throws SAXException rather than
     * returning false. A second call appends the text again onto fields that are already set.
     */
    public boolean parse() throws ParserConfigurationException, SAXException, IOException
    {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true); // UpdateCheckSAXHandler reads localName
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        // never resolve external entities
        xr.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId)
            {
                // An empty source stands in for every external entity reference, so the parse
                // reads no outside content.
                return new InputSource(new StringReader(""));
            }
        });
        UpdateCheckSAXHandler handler = new UpdateCheckSAXHandler(this);
        xr.setContentHandler(handler);
        xr.parse(new InputSource(new StringReader(m_xml)));
        return true;
    }
}
