// Stand-in for the com.zgwangbo.framework library (not served by any registry): a pair of values.
package com.zgwangbo.framework.util;

public class Pair<A, B> {
	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public String toString() {
		return first + ":" + second;
	}
}
