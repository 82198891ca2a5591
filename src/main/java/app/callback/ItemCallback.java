package app.callback;

/**
 * Called once per item, with processed counted out of total.
 */
public interface ItemCallback<T> {

	public void onItem(int total, int processed, T obj);

}
