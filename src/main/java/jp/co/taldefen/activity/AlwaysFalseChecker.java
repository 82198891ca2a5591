/*
 * Splash-screen keep condition that lets the splash screen be removed at its first check, shared
 * through one instance.
 */
package jp.co.taldefen.activity;

/**
 * Stateless singleton; shouldKeepOnScreen() always returns false.
 */
public final class AlwaysFalseChecker implements androidx.core.splashscreen.SplashScreen.KeepOnScreenCondition {

	public final static AlwaysFalseChecker INSTANCE 
		= new AlwaysFalseChecker();

	private AlwaysFalseChecker() {
	}

	@Override
	public boolean shouldKeepOnScreen() {
		return false;
	}
}
