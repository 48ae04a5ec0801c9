/*
 * Tests BlogStore alone, without Spring, over a DataFolderFiles rooted in a folder JUnit creates
 * anew for each test. It covers the round trip of an entry and its per-language bodies, the checks
 * that stop bad ids and language codes, and a list that skips what it cannot read.
 */
package mx.raldaro.blog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.host.DataFolderFiles;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlogStoreTest {

    @TempDir
    Path data;

    BlogStore store() {
        return new BlogStore(new DataFolderFiles(data));
    }

    /**
     * No updatedAt is set, so a read copy compares equal once its stamp is cleared.
     */
    static BlogEntry entry(String id) {
        return new BlogEntry(id, Map.of("en", "Hello"), Map.of(), List.of("en"), "hi", Map.of("es", "hola"),
                null, true, "2026-03-01", "Ana", null);
    }

    @Test
    void savesReadsListsAndDeletesEntriesWithTheirBodies() throws Exception {
        BlogStore store = store();
        store.save("main", entry("post"), Map.of("en", "Hi", "es", "Hola"));
        BlogEntry read = store.read("main", "post").orElseThrow();
        // save stamps updatedAt; with it cleared, every other field must come back equal.
        assertThat(read.withUpdatedAt(null)).isEqualTo(entry("post"));
        assertThat(read.updatedAt()).isNotNull();
        assertThat(store.list("main")).extracting(BlogEntry::id).containsExactly("post");
        assertThat(store.bodyLangs("main", "post")).containsExactly("en", "es");
        assertThat(store.readBody("main", "post", "es")).isEqualTo("Hola");

        // A blank Spanish body removes that body, while English, absent from the map, is kept.
        Map<String, String> blank = new HashMap<>();
        blank.put("es", " ");
        store.save("main", entry("post"), blank);
        assertThat(store.bodyLangs("main", "post")).containsExactly("en");

        store.delete("main", "post");
        assertThat(store.list("main")).isEmpty();
        assertThat(data.resolve("main/blog/entries/post")).doesNotExist();
    }

    @Test
    void idsAndLanguageCodesAreCheckedBeforeAnyFileIsTouched() {
        BlogStore store = store();
        assertThatThrownBy(() -> store.save("main", entry("a:b"), null)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> store.save("main", entry("post"), Map.of("en-us", "Hi")))
                .isInstanceOf(IllegalArgumentException.class);
        // The second save had a valid id yet left no entry, so the language check runs before the
        // entry is written. A path-like id or an upper-case code reads as empty.
        assertThat(store.read("main", "post")).isEmpty();
        assertThat(store.read("main", "../post")).isEmpty();
        assertThat(store.readBody("main", "post", "EN")).isEmpty();
    }

    @Test
    void aBrokenEntryIsSkippedInTheList() throws Exception {
        BlogStore store = store();
        store.save("main", entry("good"), null);
        Path broken = data.resolve("main/blog/entries/broken");
        Files.createDirectories(broken);
        // Neither a malformed entry.yml nor a stray file beside the entry folders reaches the
        // list.
        Files.writeString(broken.resolve("entry.yml"), "title: [not, a, map");
        Files.writeString(data.resolve("main/blog/entries/stray.txt"), "x");
        assertThat(store.list("main")).extracting(BlogEntry::id).containsExactly("good");
    }
}
