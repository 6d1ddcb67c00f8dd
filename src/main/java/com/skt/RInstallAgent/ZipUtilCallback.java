/*
 * Progress hooks that ZipUtil.unzip calls while it extracts an archive.
 */
package com.skt.RInstallAgent;

interface ZipUtilCallback
{
    public void onZipTotalSize(long total_size);
    public void onZipEntryChanged(String filename);
    public void onZipExtractedSize(long extracted_bytes);
}
