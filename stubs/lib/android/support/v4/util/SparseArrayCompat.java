// Stand-in for the support library's SparseArrayCompat: the platform SparseArray does the work.
package android.support.v4.util;

import android.util.SparseArray;

public class SparseArrayCompat<E> extends SparseArray<E> {
	public SparseArrayCompat() {
		super();
	}

	public SparseArrayCompat(int initialCapacity) {
		super(initialCapacity);
	}
}
