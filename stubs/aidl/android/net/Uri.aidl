// Declares the framework's Uri parcelable for Debian's aidl, which does not ship it.
package android.net;

parcelable Uri;
