/*
 * Checks that ArtProvider, once Robolectric registers it under ArtProvider.AUTHORITY, serves each
 * of the PAIR, BUD_LEFT, BUD_RIGHT and CASE names byte for byte as the file of that name under
 * src/main/res/raw. It also checks that a name the provider does not know gets the PAIR bytes. The
 * read helper drains and closes each stream the resolver opens.
 */
package io.github.zenrovel.flymeears.popup;

import static org.junit.Assert.assertArrayEquals;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArtProviderTest {

    private static byte[] read(InputStream in) throws Exception {
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesEachArtAndThePairForAnUnknownName() throws Exception {
        Robolectric.setupContentProvider(ArtProvider.class, ArtProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String name : new String[]{ArtProvider.PAIR, ArtProvider.BUD_LEFT, ArtProvider.BUD_RIGHT, ArtProvider.CASE}) {
            // The relative path resolves against the working directory, so the test expects to run
            // from the module's root.
            byte[] expected = Files.readAllBytes(Path.of("src/main/res/raw", name));
            assertArrayEquals(name, expected, read(resolver.openInputStream(ArtProvider.uri(name))));
        }
        assertArrayEquals(read(resolver.openInputStream(ArtProvider.uri(ArtProvider.PAIR))),
                read(resolver.openInputStream(Uri.parse("content://" + ArtProvider.AUTHORITY + "/nothing.png"))));
    }
}
