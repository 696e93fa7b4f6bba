package by.rendanor.piano;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MissionManager
{
	private final Activity activity;
	private final Map<String, String> map;
	/**
	 * Stays null unless setDefault is called, in which case unmatched languages produce no prompt.
	 */
	private String defaultApp;
	
	public MissionManager(Activity activity)
	{
		this.map = new HashMap<String, String>();
		this.activity = activity;
	}
	
	public void add(String language, String app)
	{
		this.map.put(language, app);
	}
	
	public void setDefault(String app)
	{
		this.defaultApp = app;
	}
	
	public void show()
	{
		try
		{
			Locale locale = this.activity.getResources().getConfiguration().locale;
            String language = locale.getLanguage();
            
            // The lookup uses only the language code, so a locale such as pt_BR matches the "pt"
            // entry.
            String app = this.map.get(language);
            if (app == null)
            {
            	app = this.defaultApp;
            }
            
            if (app != null)
            {
            	if (!isAppInstalled(app) && isOnline())
            	{
                    try 
                    {
                        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
                    } 
                    catch (ActivityNotFoundException anfe) 
                    {
                        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app)));
                    }
            	} 
            }
		}
		catch (Exception e) {}
	}
	
    private boolean isAppInstalled(String packageName) 
    {
    	 final PackageManager packageManager = this.activity.getPackageManager();
    	 
         try 
         {
        	 // Any installed package counts, whatever flags are given. Only NameNotFoundException
        	 // means the package is absent.
        	 packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
             return true;
         } 
         catch (PackageManager.NameNotFoundException e) 
         {
               return false;
         }
    }    
    
    private boolean isOnline() 
    {
    	 ConnectivityManager connMgr = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    	 // The active network is null when the device has none.
    	 NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	 return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }    
}
