package app.callback;

/**
 * Called once with a request's result: type is always 0, statusCode is the HTTP status, or -1 or
 * -2 when no reply came, and obj is the parsed reply or null.
 */
public interface ItemCallback<T> {

	public void onItem(int type, int statusCode, T obj);

}
