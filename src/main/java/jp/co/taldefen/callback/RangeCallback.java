package jp.co.taldefen.callback;

/**
 * onRangeChanged receives a cmd string and a count. onRangeSet receives categoryId, productId and
 * age.
 */
public interface RangeCallback {
    void onRangeChanged(String cmd, int count);
    void onRangeSet(int categoryId, int productId, int age);
}
