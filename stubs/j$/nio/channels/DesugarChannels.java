// Stand-in for the class that Android's library desugaring generates (in no published jar). On a
// JVM the channel needs no conversion, so it is handed back as it is.
package j$.nio.channels;

import java.nio.channels.FileChannel;

public final class DesugarChannels {
    private DesugarChannels() {
    }

    public static FileChannel convertMaybeLegacyFileChannelFromLibrary(FileChannel channel) {
        return channel;
    }
}
