/*
 * Splash-screen keep condition that behaves the same as AlwaysFalseChecker, letting the splash be
 * removed at its first check through INSTANCE.
 */
package jp.co.taldefen.activity;

/**
 * Stateless singleton; shouldKeepOnScreen() always returns false.
 */
public final class SplashFlagFalseChecker implements androidx.core.splashscreen.SplashScreen.KeepOnScreenCondition {

	public final static SplashFlagFalseChecker INSTANCE 
		= new SplashFlagFalseChecker();

	private SplashFlagFalseChecker() {
	}

	@Override
	public boolean shouldKeepOnScreen() {
		return false;
	}
}
