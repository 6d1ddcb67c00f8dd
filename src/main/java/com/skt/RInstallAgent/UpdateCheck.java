/*
 * Builds an XML update-check request with the mode, line number, device model and brand, an
 * installer marker, firmware and build versions, a client version made from three packages'
 * version codes, and a commercial flag. update() stores the text in strRet. The serializer and
 * writer are supplied by the caller, and the version string and phone number are computed once and
 * then reused.
 */
package com.skt.RInstallAgent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class UpdateCheck implements IInformation{
	
	/**
	 * Only the three-argument constructor sets these, and toXML needs both.
	 */
	private XmlSerializer mSerializer;
	private StringWriter mWriter;
	
  	/**
  	 * Holds the result of the last update() call.
  	 */
  	public String strRet;
  	/**
  	 * Cached after the first toXML call, so later calls do not see packages installed in between.
  	 */
  	private String myVersion = null;
  	private String mPhoneNumber = null;
  	private String COMMERCIAL = "0"; //not commercial
  	private String REMOTE_INSTALLER = "1"; //Remote Installer


    public Context mParentContext;


    public UpdateCheck(Context context, XmlSerializer a_serializer, StringWriter   a_writer){
    	strRet = null;
        mParentContext = context;
        mSerializer = a_serializer;
        mWriter = a_writer;
    }
    /**
     * Leaves the serializer and writer null, so a toXML call on this object throws a
     * RuntimeException.
     */
    public UpdateCheck(Context context){
        mParentContext = context;
    }

    @Override
    public int update(){
    	// The return value is always 0; the result is read from strRet.
    	strRet = toXML();
		return 0;
    }
      
   
    @Override
   	public String toXML()      
       {
   		if(myVersion == null)
		{
    		PackageInfo mPackage;
    		int RDiagno_v = 0, screen_v = 0, input_v = 0;
    		
    		mPackage = Env.getPackageInfo(mParentContext, "com.skt.RDiagno");
    		// A package that is not found keeps version code 0.
    		if(mPackage != null) RDiagno_v = mPackage.versionCode;
    			
    		mPackage = Env.getPackageInfo(mParentContext, "com.rsupport.engine.screen");
    		if(mPackage != null) screen_v = mPackage.versionCode;
    			
    		// Env.checkRSInputVersion4Embedded decides which input package's version code is
    		// reported.
    		if(Env.checkRSInputVersion4Embedded(mParentContext)) {
    			mPackage = Env.getPackageInfo(mParentContext, "com.rsupport.engine.input");
    		} else {
    			mPackage = Env.getPackageInfo(mParentContext, "com.rsupport.engine.input2");
    		}
    		if(mPackage != null) input_v = mPackage.versionCode;
    			
	    	// Example: version codes 12, 3 and a missing input package give "012.003.000"; values
	    	// above 999 print in full.
	    	myVersion = String.format("%03d.%03d.%03d", RDiagno_v, screen_v, input_v);
		}
        if(mPhoneNumber == null)
        {
			TelephonyManager mTelephonyMgr = (TelephonyManager)mParentContext.getSystemService(Context.TELEPHONY_SERVICE);
			mPhoneNumber = mTelephonyMgr.getLine1Number();
        }
		// A null line number is cached as an empty string, so serializer.text always gets a
		// non-null value and the lookup is not repeated.
		if(mPhoneNumber == null){
			mPhoneNumber = "";
		}
		
    	try {

    		// Clearing the buffer makes the returned string hold only this call's document rather
    		// than earlier ones.
    		mWriter.getBuffer().setLength(0);
    		        
    		mSerializer.startDocument("UTF-8", true);
    		mSerializer.startTag("","rcm_info");

            
    		mSerializer.startTag("","Mode");
            mSerializer.text("UC");
            mSerializer.endTag("","Mode");
            
    		mSerializer.startTag("","phone_number"); //phone number from phone
            mSerializer.text(mPhoneNumber);
            mSerializer.endTag("","phone_number");
                  			    
    		mSerializer.startTag("","model_name");		//extract from phone like check v_release
            mSerializer.text(Env.getModel());
            mSerializer.endTag("","model_name");
    		            
    		mSerializer.startTag("","phone_comp");		//extract from phone like check v_release
            mSerializer.text(Env.getBrand());
            mSerializer.endTag("","phone_comp");

		    mSerializer.startTag("", "gubun");         // remote installer
            mSerializer.text(REMOTE_INSTALLER);
            mSerializer.endTag("", "gubun");
    		
    		// Firmware, client, build and commercial values are nested inside Update_check.
    		mSerializer.startTag("","Update_check");
    		mSerializer.startTag("","firmware_version");			//extract from phone like check v_release
            mSerializer.text(Env.getVersionRelease());
            mSerializer.endTag("","firmware_version");
                    			
    		mSerializer.startTag("","client_version");
			if(myVersion !=null)
			{
	            mSerializer.text(myVersion);
			}
			else
			{
	            mSerializer.text("null");
			}
            mSerializer.endTag("","client_version");	            

    		mSerializer.startTag("","build_version");				//extract from phone like check v_release
            mSerializer.text(Env.getVersionIncremental());
            mSerializer.endTag("","build_version");

            mSerializer.startTag("","commercial_yn");
            mSerializer.text(COMMERCIAL);
            mSerializer.endTag("","commercial_yn");
            
            mSerializer.endTag("","Update_check");
            mSerializer.endTag("","rcm_info");
            mSerializer.endDocument();
            return mWriter.toString();
    	} catch (Exception e) {
    		// Serializer errors are rethrown unchecked, so update() callers receive a
    		// RuntimeException.
    		throw new RuntimeException(e);
    	}
       }          
}
