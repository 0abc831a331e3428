/*
 * Two suffix kinds, each with the pair of marker characters that TrieParser matches to tag a
 * parsed entry with its kind.
 */
package d.b.c.a;

import com.google.common.annotations.Beta;
import com.google.common.annotations.GwtCompatible;

@Beta
@GwtCompatible
public enum PublicSuffixType {
	/**
	 * The first char marks a code whose node has children, the second a code that is a leaf.
	 */
	PRIVATE(':', ','),

	REGISTRY('!', '?');

	public final char innerNodeCode;
	public final char leafNodeCode;

	private PublicSuffixType(char startCode, char endCode) {
		this.innerNodeCode = startCode;
		this.leafNodeCode = endCode;
	}
}
