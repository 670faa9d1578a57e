// Host stand-in: under Robolectric 4.18.1 android.system.Os.rename does nothing and Os.open of a
// directory fails, so the offline store cannot commit a snapshot. This shadow does the real rename
// and the directory open, fsync and close on the JVM. Registered in robolectric.properties.
package com.altevel.player.host

import android.system.Os
import java.io.FileDescriptor
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Os::class)
class ShadowOs {
    companion object {
        private val channels: MutableMap<FileDescriptor, FileChannel> = Collections.synchronizedMap(IdentityHashMap())

        @JvmStatic
        @Implementation
        fun rename(oldPath: String, newPath: String) {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }

        @JvmStatic
        @Implementation
        fun open(path: String, flags: Int, mode: Int): FileDescriptor {
            val descriptor = FileDescriptor()
            channels[descriptor] = FileChannel.open(Paths.get(path), StandardOpenOption.READ)
            return descriptor
        }

        @JvmStatic
        @Implementation
        fun fsync(descriptor: FileDescriptor) {
            channels[descriptor]?.force(true)
        }

        @JvmStatic
        @Implementation
        fun close(descriptor: FileDescriptor) {
            channels.remove(descriptor)?.close()
        }
    }
}
