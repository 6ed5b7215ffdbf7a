package com.taobao.vipserver.client.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Reads and replaces whole files under a file lock, so that processes sharing the cache folder
 * never see half a file. The methods are synchronized since one JVM may not lock a file twice.
 */
public class ConcurrentDiskUtil {

    public static synchronized String getFileContent(File file, String charsetName) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            FileChannel channel = raf.getChannel();
            FileLock lock = channel.lock(0L, Long.MAX_VALUE, true);
            try {
                ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
                while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
                }
                return new String(buffer.array(), 0, buffer.position(), charsetName);
            } finally {
                lock.release();
            }
        } finally {
            raf.close();
        }
    }

    public static synchronized void writeFileContent(File file, String content, String charsetName)
        throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            FileChannel channel = raf.getChannel();
            FileLock lock = channel.lock();
            try {
                channel.truncate(0L);
                channel.write(ByteBuffer.wrap(content.getBytes(charsetName)));
            } finally {
                lock.release();
            }
        } finally {
            raf.close();
        }
    }
}
