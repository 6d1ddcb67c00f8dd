/*
 * Codes for the result messages. UpdateChecker uses HTTP_RESP_EVENT as Message.what and an HE_
 * value as arg1. In arg2 it puts one of the negative EXCEPTION_ values for the exception that
 * ended the last attempt, or 0 on success.
 */
package com.skt.netmgr;

public class ProtoDef
{
    public static final int HTTP_RESP_EVENT  			    = 1000;
	public static final int HE_DATA_RESPONSE	    = 1;
	public static final int HE_UPDATE_CHECK	    = 2;	
	public static final int HE_ERR			    = 3;
	public static final int HE_TIMEOUT_ERR	    = 4;
	public static final int          EXCEPTION_TIMEOUT  = -10;
	public static final int          EXCEPTION_INTERRUPT  = -11;
	public static final int          EXCEPTION_PROTOCOL = -12;
	public static final int          EXCEPTION_IO       = -13;
	public static final int          EXCEPTION_SOCKET   = -14;
	public static final int          EXCEPTION_RUNTIME  = -15;
	public static final int          EXCEPTION       	= -16;
}
