package upgrade;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class DiaminiUpgradeApp extends SingleFrameApplication {
	/**
	 * At startup create and show the main frame of the application.
	 */
	@Override
	protected void startup() {
		show(new DiaminiUpgradeView(this));		 
	}

	/**
	 * Windows shown in this application need no additional configuration.
	 */
	protected void configureWindow(Window root) 
	{}	

	/**
	 * A convenient static getter for the application instance.
	 * @return the instance of DiaminiUpgradeApp
	 */
	public static DiaminiUpgradeApp getApplication() {
		// Returns the instance that launch in main created; startup shows the main view on it.
		return Application.getInstance(DiaminiUpgradeApp.class);
	}
	/**
	 * Main method launching the application.
	 */
	public static void main(String[] args) {
		launch(DiaminiUpgradeApp.class, args);
		
	}
}
