/*
 * Checks TrieParser.parseTrie on a small encoded trie. Labels are stored reversed, and each node's
 * name is its own label followed by its ancestors' labels, with no dot. The test also checks that
 * a name occurring twice is rejected.
 */
package d.b.c.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.common.collect.ImmutableMap;

import org.junit.Test;

/** TrieParser.parseTrie reads a reversed-label trie into a map of names to PublicSuffixType kinds. */
public class TrieParserTest {

    @Test
    public void readsEveryKindOfNodeAndRefusesARepeatedName() {
        // "uk" is a registry node with one registry child; "net" only groups its children
        // ('&' stores nothing); "org" is a private node with a private child.
        ImmutableMap<String, PublicSuffixType> codes = TrieParser.parseTrie("ku!oc??ten&a?b,?gro:elpmaxe,,");

        assertEquals(ImmutableMap.builder()
                .put("uk", PublicSuffixType.REGISTRY)
                .put("couk", PublicSuffixType.REGISTRY)
                .put("anet", PublicSuffixType.REGISTRY)
                .put("bnet", PublicSuffixType.PRIVATE)
                .put("org", PublicSuffixType.PRIVATE)
                .put("exampleorg", PublicSuffixType.PRIVATE)
                .build(), codes);

        // "moc?moc?" yields com twice, and the repeated key makes parsing throw.
        assertThrows(IllegalArgumentException.class, () -> TrieParser.parseTrie("moc?moc?"));
    }
}
