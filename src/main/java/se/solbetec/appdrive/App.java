/*
 * Application subclass that prepares process-wide services in onCreate: it installs the crash
 * handler built in the constructor as the default uncaught-exception handler, routes Logger to a
 * file writer, creates the AppAdmin singleton and refreshes widgets. The static enabled flag, read
 * through isEnabled, turns on the toasts AppAdmin shows for ignored events.
 */
package se.solbetec.appdrive;

import android.app.Application;
import android.content.Context;

import java.util.Date;

import se.solbetec.appdrive.widget.WidgetProvider;
import se.solbetec.util.LogWriter;
import se.solbetec.util.Logger;

public class App extends Application {
	static final String TAG = App.class.getSimpleName();
	
	private static App instance;

    private Context appContext;
    private Thread.UncaughtExceptionHandler uncaughtHandler;
    
    public static boolean enabled = true;

    public App() {
        uncaughtHandler = new CrashHandler(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        appContext = getApplicationContext();
        
        // Set before the first Logger.info call so that this startup line already reaches the file
        // writer.
        Logger.fileLogger = LogWriter.getInstance(appContext);
 		Logger.info(TAG, "000020::onCreate(Apprite):"+new Date());
 		
        // Setup AppAdmin
        AppAdmin.init(appContext);
        
    	// Setup widgets
        WidgetProvider.refreshWidgets(appContext, false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    public static boolean isEnabled() {
    	return App.enabled;
    }
}
