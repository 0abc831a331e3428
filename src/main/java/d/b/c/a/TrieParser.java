/*
 * Turns a compact string encoding of a label tree into a map from each marked path to its
 * PublicSuffixType. parseTrie walks the top-level nodes. parseNode reads one label, stores the
 * joined path when the label's terminator is a type marker, recurses into the label's children and
 * then pops the label again, using one shared list as a stack.
 */
package d.b.c.a;

import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

@GwtCompatible
public final class TrieParser {
	public static final Joiner JOINER = Joiner.on("");

	// Reads one node starting at offset, stores every completed code in the builder
	// and returns how many characters were consumed.
	public static int parseNode(List<CharSequence> parentCodes, CharSequence sequence, int offset, ImmutableMap.Builder<String, PublicSuffixType> codes) {
		int toReturn;
		int length = sequence.length();
		char code = 0;
		for (toReturn = offset; toReturn < length; toReturn++) {
			code = sequence.charAt(toReturn);
			// '&' is the only terminator that stores nothing: it opens children under a label that
			// is not an entry itself.
			if (code == '&' || code == '?' || code == '!' || code == ':' || code == ',')
				break;
		}
		// Deepest label goes in front, so joining the list yields the whole path reversed.
		parentCodes.add(0, new StringBuilder(sequence.subSequence(offset, toReturn)).reverse());
		lookup:
		if (code == '!' || code == '?' || code == ':' || code == ',') {
			String finalCode = JOINER.join(parentCodes);
			// The empty path is never stored.
			if (finalCode.length() > 0) {
				for (PublicSuffixType type : PublicSuffixType.values()) {
					if (type.innerNodeCode == code || type.leafNodeCode == code) {
						codes.put(finalCode, type);
						break lookup;
					}
				}
				// Reached only if the terminators tested above and the enum's chars disagree.
				throw new IllegalArgumentException("No enum corresponding to given code: " + code);
			}
		}
		// Skips the terminator. If the scan hit the end, this passes length, which ends the loop
		// in parseTrie.
		toReturn++;
		// '?' and ',' close a leaf. '&', '!' and ':' open a child list that ends at the next extra
		// '?' or ','.
		if (code != '?' && code != ',') {
			while (toReturn < length) {
				toReturn += parseNode(parentCodes, sequence, toReturn, codes);
				if (sequence.charAt(toReturn) == '?' || sequence.charAt(toReturn) == ',') {
					toReturn++;
					break;
				}
			}
		}
		// Pops this node's label so siblings start from the parent's path.
		parentCodes.remove(0);
		// Example: "ab&c,d??" returns 8. Label "ba" opens children; "c" ends with ',' and stores
		// "cba" as PRIVATE; "d" ends with '?' and stores "dba" as REGISTRY; the extra '?' then
		// closes the list.
		return toReturn - offset;
	}

	public static ImmutableMap<String, PublicSuffixType> parseTrie(CharSequence string) {
		ImmutableMap.Builder<String, PublicSuffixType> codes = ImmutableMap.builder();
		int i = 0;
		int length = string.length();
		while (i < length) {
			// A fresh list per top-level node keeps an earlier root's label out of the next keys.
			i += parseNode(Lists.<CharSequence>newLinkedList(), string, i, codes);
		}
		// build() throws IllegalArgumentException if the same key was put twice.
		return codes.build();
	}
}
