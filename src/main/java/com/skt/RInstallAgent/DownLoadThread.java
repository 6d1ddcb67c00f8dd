/*
 * A worker thread that fetches a file over HTTP POST into the app's private files storage, unzips
 * it with ZipUtil, and reports everything to the handler given to the constructor. Message codes
 * are 0 for download percent in arg1, 1 for unzip percent in arg1, 2 for the list of extracted
 * file names in obj, and 3 for an error string in obj. The constructor sets only the handler, so
 * downLoadUrl, apkName and context must be assigned before start(). Setting waitFlag from outside
 * pauses the download between chunks.
 */
package com.skt.RInstallAgent;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

class DownLoadThread extends Thread implements ZipUtilCallback
{
	/**
	 * Not set by the constructor; the caller must fill this, apkName and context before start().
	 */
	String downLoadUrl = null;
	String apkName = null;
	Handler dHandler = null;
	Context context = null;
	/**
	 * While true, the download loop sleeps in one-second steps after each chunk, holding the
	 * transfer.
	 */
	boolean waitFlag = false;
	
	/**
	 * Unzip progress state. onZipTotalSize resets it, and onZipExtractedSize accumulates into it.
	 */
	long m_totalSize;
	long m_extractedSize;
	int m_percent;
	
	DownLoadThread(Handler handler){
		dHandler = handler;
	}
	
	
	/**
	 * The extracted list is sent as code 2 only when ZipUtil.unzip returned normally. On an
	 * exception result stays false, nothing is sent, and the exception is rethrown so run reports
	 * it as code 3.
	 */
	private void unzipPackage(String a_zipFile) throws Exception
	{
		ArrayList<String> apkFiles = null;
		
		boolean result = false;
		try
		{
			apkFiles = ZipUtil.unzip(context, a_zipFile, this);
			result = true;
		}
		catch(Exception ex)
		{
			Log.i(Env.APP_NAME, "unzip Exception : " + ex);
			throw ex;
		}finally
		{
			if(result)
			{
				Message msg = Message.obtain(dHandler, 2, 0, 0, apkFiles);
				dHandler.sendMessage(msg);
			}
		}
	}
	
	public void onZipEntryChanged(String aEntry) {
	}

	/**
	 * Percent is cumulative bytes times 100 over the total. With a total of 2000, chunks of 500
	 * and 600 give 25 and then 55. A message is sent only when the integer changes. onZipTotalSize
	 * must have set a nonzero total first, or the long division throws ArithmeticException.
	 */
	public void onZipExtractedSize(long aExtractedSize) {
		m_extractedSize += aExtractedSize;
		int cur = (int) (m_extractedSize * 100 / m_totalSize);
		if (cur != m_percent) {
			m_percent = cur;
			Message msg = Message.obtain(dHandler, 1, m_percent, 0);
			dHandler.sendMessage(msg);
		}
	}

	public void onZipTotalSize(long aTotalSize) {
		m_totalSize = aTotalSize;
		m_extractedSize = 0;
		// Starting at -1 guarantees the first size callback sends a message, even one at 0%.
		m_percent = -1;
	}

	
	private void downloadFile() throws MalformedURLException, IOException, Exception
	{
		URL url = new URL(downLoadUrl);
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		
		BufferedInputStream in = new BufferedInputStream(con.getInputStream());
		
		// World-readable mode lets another app, such as the package installer that InstallApk
		// points at this file, read it.
		FileOutputStream fos = context.openFileOutput(apkName, Context.MODE_WORLD_READABLE);
		BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
		byte [] data = new byte[1024];
		
		int count = 0;
		int nReturn = 0;
		int nReturnDiff = -1;
		
		// total is in KB and num is the percent per KB. For a 2048-byte body, total is 2.0 and num
		// is 50, so each full 1024-byte read adds 50 * 1024 / 1024 = 50 to the percent.
		float total=con.getContentLength()/1024.0f;
		
		float i = 0.0f;
		float num = 100.0f/total;

		while((count = in.read(data, 0, 1024)) != -1){
			bout.write(data, 0, count);
			
			i += num * count / 1024.0f; // per byte read
			nReturn = (int)i;
			// Pausing happens after the chunk is written, so no data is lost while waiting. An
			// interrupt is only printed, and the loop keeps waiting.
			while(true == waitFlag){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Values over 100 and repeats of the last sent value are skipped, so the handler gets
			// each integer percent at most once.
			if(nReturn > 100){
				continue;
			}else if(nReturnDiff == nReturn){
				continue;
			}else{
				Message msg = Message.obtain(dHandler, 0, nReturn, 0);
				dHandler.sendMessage(msg);
			}
			
			nReturnDiff = nReturn;
		}
		
		// Forces a final 100 when the float accumulation ended short, for example at 99.
		if(nReturn != 100){
			nReturn = 100;
			Message msg = Message.obtain(dHandler, 0, nReturn, 0);
			dHandler.sendMessage(msg);
		}
		
		bout.close();
		fos.close();
		in.close();
		con.disconnect();
	}
	
	/**
	 * Runs download, unzip and cleanup in order. The zip is deleted at a fixed path under the
	 * app's files directory, whatever apkName is. Any failure is sent to the handler as code 3
	 * with the exception text.
	 */
	public void run()
	{
		try {
			downloadFile();
			unzipPackage(apkName);
			File zipFile = new File("/data/data/com.skt.RInstallAgent/files/package.zip");
			zipFile.delete();
		} catch (MalformedURLException mue) {
            mue.printStackTrace();
            Message msg = Message.obtain(dHandler, 3, mue.toString());
    		dHandler.sendMessage(msg);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Message msg = Message.obtain(dHandler, 3, ioe.toString());
    		dHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = Message.obtain(dHandler, 3, e.toString());
    		dHandler.sendMessage(msg);
        }
	}
}
