/*
 * Declares a single notifyChanged operation that returns an int.
 */
package com.skt.RInstallAgent;

interface IStateNotifier
{
	int notifyChanged();
}
