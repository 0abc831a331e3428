package d.b.c.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.common.collect.ImmutableMap;

import org.junit.Test;

/** Job 20: c_2.b reads a reversed-label trie into a map of names to b_2 kinds. */
public class TrieReaderTest {

    @Test
    public void readsEveryKindOfNodeAndRefusesARepeatedName() {
        // "uk" is a registry node with one registry child; "net" only groups its children
        // ('&' stores nothing); "org" is a private node with a private child.
        ImmutableMap<String, b_2> codes = c_2.b("ku!oc??ten&a?b,?gro:elpmaxe,,");

        assertEquals(ImmutableMap.builder()
                .put("uk", b_2.REGISTRY)
                .put("couk", b_2.REGISTRY)
                .put("anet", b_2.REGISTRY)
                .put("bnet", b_2.PRIVATE)
                .put("org", b_2.PRIVATE)
                .put("exampleorg", b_2.PRIVATE)
                .build(), codes);

        assertThrows(IllegalArgumentException.class, () -> c_2.b("moc?moc?"));
    }
}
