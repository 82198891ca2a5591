package jp.co.taldefen.activity;

/**
 * Stateless singleton; a() always returns true.
 */
public final class AlwaysTrueChecker implements a.f.g.b_2.c_2 {

	public final static AlwaysTrueChecker INSTANCE 
		= new AlwaysTrueChecker();

	private AlwaysTrueChecker() {
	}

	@Override
	public boolean a() {
		return true;
	}
}
