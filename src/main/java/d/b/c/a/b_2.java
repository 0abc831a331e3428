package d.b.c.a;

import com.google.common.annotations.Beta;
import com.google.common.annotations.GwtCompatible;

@Beta
@GwtCompatible
public enum b_2 {
	/**
	 * The first char marks a code whose node has children, the second a code that is a leaf.
	 */
	PRIVATE(':', ','),

	REGISTRY('!', '?');

	public final char b;
	public final char c;

	private b_2(char startCode, char endCode) {
		this.b = startCode;
		this.c = endCode;
	}
}
