/*
 * Extracts each non-directory entry of a zip held in the app's private files directory into that
 * same directory, keeping only each entry's base file name. unzip reads the archive twice. The
 * first pass adds up the entry sizes and reports the total through the callback. The second pass
 * streams each file out through unzipEntry, which reports every chunk's byte count. The static
 * waitFlag, while set, pauses the copy loop between chunks.
 */
package com.skt.RInstallAgent;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip util
 * 
 */
public class ZipUtil
{
    /**
     * While true, unzipEntry sleeps in one-second steps after each chunk it writes, so setting it
     * from another thread pauses extraction until it is cleared.
     */
    static boolean waitFlag = false;
    private static final int BUFFER_SIZE = 2048;

    /**
     * unzip 
     * 
     * @param zipFile filename
     * @return ArrayList<String> unzipFiles, or null if zipFile does not exist
     * @throws Exception error
     */
    public static ArrayList<String> unzip(Context a_context, String zipFile, ZipUtilCallback a_cb) throws Exception
    {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        ArrayList<String> unzipFiles = null;

        long total_size = 0;
        
        try
        {
            if( a_context.getFileStreamPath(zipFile).exists() )
            {
                fis = a_context.openFileInput(zipFile);
                zis = new ZipInputStream(fis);
            
                //get total size
                for(ZipEntry zEntry = null; (zEntry = zis.getNextEntry()) != null; total_size += zEntry.getSize()) ;
                if(zis != null) zis.close();
                if(fis != null) fis.close();
                if(a_cb != null) a_cb.onZipTotalSize(total_size);
    
                fis = a_context.openFileInput(zipFile);
                zis = new ZipInputStream(fis);
                unzipFiles = new ArrayList<String>();
                for(ZipEntry zEntry = null; (zEntry = zis.getNextEntry()) != null;) 
                {                    
                  String fileNameToUnzip = new File(zEntry.getName()).getName(); // into the files folder, without the entry's folders
                  // Directory entries are skipped. Two entries with the same base name in
                  // different folders write to the same file, the later one replacing the earlier,
                  // and the name appears twice in the list.
                  if(!zEntry.isDirectory()){
                      if( a_cb != null ) a_cb.onZipEntryChanged(fileNameToUnzip);
                      unzipEntry(a_context, zis, fileNameToUnzip, a_cb);
                      unzipFiles.add(fileNameToUnzip);
                  }
                }
            }
        } 
        finally 
        {
            if( zis != null ) zis.close();
            if( fis != null ) fis.close();
        }
        
        // Null when the zip file does not exist; an empty list when the archive holds no file
        // entries.
        return unzipFiles;
    }

    /**
     * Copies the remaining bytes of zis's current entry into targetFile in reads of up to 2048
     * bytes, replacing any existing file. The caller positions zis with getNextEntry and closes
     * it.
     */
    protected static void unzipEntry(Context a_context, ZipInputStream zis, String targetFile, ZipUtilCallback a_cb) throws IOException
    {        
        FileOutputStream fos = null;
        try 
        {
            fos = a_context.openFileOutput(targetFile, Context.MODE_WORLD_READABLE);
            byte[] buf = new byte[BUFFER_SIZE];
            int len = 0;
            while( (len = zis.read(buf)) != -1 )
            {
                fos.write(buf, 0, len);
                while(waitFlag)
                {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if( a_cb != null ) a_cb.onZipExtractedSize(len);
            }
        } 
        finally
        {
            if( fos != null ) fos.close();
        }
    }

}
