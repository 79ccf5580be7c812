/*
 * Stand-in for the host platform's temporary file cache: saves the bytes as a file under the
 * folder set by the system property "bos.tempfile.dir" (default: brm-tempfile in java.io.tmpdir),
 * in a folder of its own, and returns the file's path relative to that folder, URL-encoded, as
 * its relative URL; getPath() is the host's way to find such a file again by its download URL. The
 * timeout is not enforced.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeout) {
        String folder = UUID.randomUUID().toString();
        Path file = root().resolve(folder).resolve(name);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file);
            return folder + '/' + URLEncoder.encode(name, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path getPath(String url) throws IOException {
        String[] segments = url.split("\\?")[0].split("/");
        return root().resolve(segments[segments.length - 2]).resolve(URLDecoder.decode(segments[segments.length - 1], "UTF-8"));
    }

    private static Path root() {
        return Paths.get(System.getProperty("bos.tempfile.dir", System.getProperty("java.io.tmpdir") + "/brm-tempfile"));
    }
}
