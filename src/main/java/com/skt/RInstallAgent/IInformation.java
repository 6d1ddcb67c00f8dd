/*
 * Declares update, returning an int, and toXML, returning a string.
 */
package com.skt.RInstallAgent;

interface IInformation
{
	public int update();
	public String toXML();
}
