package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {

	private Bus bus;
	private static Resources resources;
	private static Context appContext;

    @SuppressWarnings("unused")
    public static Context getAppContext() {
		return AndromoApplication.appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded when onCreate runs.
        MultiDex.install(this);
    }
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		bus = new Bus();
		// Cached statically so getAppContext and other static callers can use them after onCreate
		// has run; before that they are null.
		resources = this.getResources();
    	appContext = getApplicationContext();
		
    	// Reading the holders creates the singletons up front
    	Singleton appConfig = Singleton.InstanceHolder.instance;
    	
		FlurryAgent.setVersionName("5.0.11");
		
		// Only the log settings and the listener are set on this config; the other settings keep
		// their default values.
		FlurryAgent.Builder config = new FlurryAgent.Builder();
	    config.withLogEnabled(false);
	    config.withLogLevel(2);
	    config.withListener(new AppLaunchListener());
	    config.build(AndromoApplication.this, "YOUR_FLURRY_API_KEY");
        
        // Ad setup and the Singleton holder run after analytics is configured.
        AdManager.init();
        Singleton singleton = Singleton.InstanceHolder.instance;
	}
}
