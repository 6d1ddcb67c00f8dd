/*
 * Pairs an HTTP status code with a response body or error message.
 */
package com.skt.netmgr;

public class EvObj
{
    public int m_error;
    public String m_message;
    
    public EvObj(int a_error, String a_message)
    { 
        m_error = a_error;
        m_message = a_message; 
    }
}
