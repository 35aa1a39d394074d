/*
 * A lazily created singleton that answers settings questions from a stored Context. It reads the
 * model type, model name and project name from a private preferences file, and takes the language
 * from the current locale. From these it builds the download address, and it maps a model type to
 * configuration and update file names under the download path.
 */
package com.landavia.winycam;

import android.content.Context;
import android.content.SharedPreferences;

import kr.co.cyvinia.dashcam.MyApplication;

public class WinySingleton {
	private static WinySingleton uniqueInstance;
    private static Context mContext = null;
    
	private WinySingleton() {
	}
    
    public static WinySingleton getInstance() {
        if (uniqueInstance == null) {
        	uniqueInstance = new WinySingleton();
        }
        return uniqueInstance;
    }
    
    /**
     * Must be called before any getter that reads preferences or resources, or mContext is still
     * null and those calls throw.
     */
    public void setContext(Context context) {
    	mContext = context;
    }
    
    private SharedPreferences getPreference() {
    	return mContext.getSharedPreferences("com.landavia.winycam", Context.MODE_PRIVATE);
    }
    
    public int getModelType() {
    	// Returns MODEL_NONE when no model type has been stored.
    	return getPreference().getInt("ModelType", MyApplication.MODEL_NONE);
    }
    
    public String getModelName() {
    	return getPreference().getString("ModelName", "");
    }
       
    public String getProjectName() {
    	return getPreference().getString("ProjectName", "");
    }
    
    public String getLanguage() {
    	return mContext.getResources().getConfiguration().locale.getLanguage();
    }
    
    /**
     * Example: project "P" and language "en" give ".../wifi/P/en/"; an unset project name leaves
     * an empty path segment.
     */
    public String getDownloadURI() {
    	return "http://download-server.example/download/wifi/" + getProjectName() + "/" + getLanguage() + "/";
    }
    
    public String getConfigurationName(int nType) {
        String strConfig = "config.dat";
        
        // MODEL_TYPE1 and any unlisted type keep "config.dat"; only MODEL_TYPE2 switches to
        // "setup.cfg".
        switch(nType) {
            case MyApplication.MODEL_TYPE1:
            	break;
            case MyApplication.MODEL_TYPE2:
            	strConfig = "setup.cfg";
            	break;
        }

        return strConfig;
    }
    
    public String getDownloadFullPath(int nType) {
        String strConfig = MyApplication.DOWNLOAD_PATH + "/" + "config.dat";
        
        // Uses the same type mapping as getConfigurationName, prefixed with DOWNLOAD_PATH.
        switch(nType) {
        	case MyApplication.MODEL_TYPE2:
        		strConfig = MyApplication.DOWNLOAD_PATH + "/" + "setup.cfg";
	        	break;
        }

        return strConfig;	
    }
    
    public String getUpdateFullPath(int nType) {
    	String strConfig = MyApplication.DOWNLOAD_PATH + "/" + "config.update";
    	
    	// Only MODEL_TYPE2 gets "setup.update"; every other type gets "config.update".
    	switch(nType) {
	    	case MyApplication.MODEL_TYPE2:
	    		strConfig = MyApplication.DOWNLOAD_PATH + "/" + "setup.update";
	        	break;
    	}

        return strConfig;
    }
}
