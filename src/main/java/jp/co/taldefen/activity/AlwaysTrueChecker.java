/*
 * Splash-screen keep condition that holds the splash screen on screen for as long as this
 * condition stays installed.
 */
package jp.co.taldefen.activity;

/**
 * Stateless singleton; shouldKeepOnScreen() always returns true.
 */
public final class AlwaysTrueChecker implements androidx.core.splashscreen.SplashScreen.KeepOnScreenCondition {

	public final static AlwaysTrueChecker INSTANCE 
		= new AlwaysTrueChecker();

	private AlwaysTrueChecker() {
	}

	@Override
	public boolean shouldKeepOnScreen() {
		return true;
	}
}
