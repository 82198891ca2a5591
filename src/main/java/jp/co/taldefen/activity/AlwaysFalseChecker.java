package jp.co.taldefen.activity;

/**
 * Stateless singleton; a() always returns false.
 */
public final class AlwaysFalseChecker implements a.f.g.b_2.c_2 {

	public final static AlwaysFalseChecker INSTANCE 
		= new AlwaysFalseChecker();

	private AlwaysFalseChecker() {
	}

	@Override
	public boolean a() {
		return false;
	}
}
