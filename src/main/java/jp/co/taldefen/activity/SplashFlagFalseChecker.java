package jp.co.taldefen.activity;

/**
 * Stateless singleton; a() always returns false.
 */
public final class SplashFlagFalseChecker implements a.f.g.b_2.c_2 {

	public final static SplashFlagFalseChecker INSTANCE 
		= new SplashFlagFalseChecker();

	private SplashFlagFalseChecker() {
	}

	@Override
	public boolean a() {
		return false;
	}
}
