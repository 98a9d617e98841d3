package io.github.renrolia.gbads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Checks and stores the RetroAchievements server override for the receiver. */
final class RetroAchievementsHostOverride
{
    static final String FILE_NAME = "ra-host-override";
    static final String ALLOW_FILE = "ra-host-allow";

    static String normalize(String value) {
        if (value == null) return null;
        value = value.trim();
        if (value.isEmpty()) return null;

        final String uriText = value.contains("://") ? value
            : "http://" + value;
        final URI uri;
        try {
            uri = new URI(uriText);
        }
        catch (URISyntaxException e) {
            return null;
        }

        final String scheme = uri.getScheme() == null
            ? null : uri.getScheme().toLowerCase(Locale.US);
        final String host = uri.getHost() == null
            ? null : uri.getHost().toLowerCase(Locale.US);
        if (!"http".equals(scheme) || host == null
            || (!host.equals("127.0.0.1") && !host.equals("localhost"))
            || uri.getPort() < 1 || uri.getPort() > 65535
            || uri.getUserInfo() != null
            || uri.getRawQuery() != null
            || uri.getRawFragment() != null)
            return null;

        final String path = uri.getRawPath();
        if (path != null && !path.isEmpty() && !path.equals("/")
            && !path.equals("/dorequest.php"))
            return null;

        return "http://" + host + ":" + uri.getPort();
    }

    static boolean allowed(File dir) {
        return new File(dir, ALLOW_FILE).exists();
    }

    static boolean set(File dir, String value) {
        if (!allowed(dir))
            return false;

        final String normalized = normalize(value);
        if (normalized == null)
            return false;

        // Writing to the part file first and then renaming means that a failed write leaves any
        // earlier override file as it was.
        final File tmp = new File(dir, FILE_NAME + ".part");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write((normalized + "\n").getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e) {
            tmp.delete();
            return false;
        }

        if (!tmp.renameTo(new File(dir, FILE_NAME))) {
            tmp.delete();
            return false;
        }
        return true;
    }

    /**
     * Clearing does not check the allow file, and a missing override file is not reported.
     */
    static void clear(File dir) {
        new File(dir, FILE_NAME).delete();
    }

    private RetroAchievementsHostOverride() {}
}
