// Stand-in for the maker's asset tool: packs the page script into the masked layout that
// Util.readCompressedAsset reads. The script is gzipped; eight random key bytes then stand at
// positions 9, 19, ..., 79, and every other byte is XORed with keys[its output index % 8].
// The build runs it: java stubs/PackAsset.java <script> <asset>
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.zip.GZIPOutputStream;

public class PackAsset {
    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(Files.readAllBytes(Path.of(args[0])));
        }
        byte[] data = gzip.toByteArray();
        byte[] keys = new byte[8];
        new SecureRandom().nextBytes(keys);
        byte[] packed = new byte[data.length + 8];
        for (int i = 0, pos = 0, skip = 0; i < packed.length; i++) {
            if (i % 10 == 9 && skip < 8) {
                packed[i] = keys[skip++];
            } else {
                packed[i] = (byte) (data[pos] ^ keys[pos++ % 8]);
            }
        }
        Files.write(Path.of(args[1]), packed);
    }
}
