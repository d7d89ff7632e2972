package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

	private a bus;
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
		bus = a.a;
		// Cached statically so getAppContext and other static callers can use them after onCreate
		// has run; before that they are null.
		resources = this.getResources();
    	appContext = getApplicationContext();
		
    	// Reading the holders creates the singletons up front
    	AppConfig appConfig = AppConfig.Holder.INSTANCE;
    	appConfig = AppConfig.Holder.INSTANCE;
    	appConfig = AppConfig.Holder.INSTANCE;
    	appConfig = AppConfig.Holder.INSTANCE;
    	
		com.flurry.android.a.a("5.0.11");
		
		// Only b and c are set on this config; the other fields are passed through with their
		// default values.
		com.flurry.android.a.a_2 config = new com.flurry.android.a.a_2();
	    config.b = false;
	    config.c = 2;
	    com.flurry.android.a.a_2.a = new FlurryListener();
	    com.flurry.android.a.a(com.flurry.android.a.a_2.a, config.b, config.c,
                config.d, config.e, config.f, config.g, config.h,
                AndromoApplication.this, "YOUR_FLURRY_API_KEY");
        
        // Ad setup and the Singleton holder run after analytics is configured.
        AdManager.init();
        Singleton singleton = Singleton.Holder.INSTANCE;
        singleton = Singleton.Holder.INSTANCE;
	}
}
