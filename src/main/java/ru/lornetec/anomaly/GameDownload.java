package ru.lornetec.anomaly;

import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Загрузка игры: архив по ссылке распаковывается в папку по мере того, как приходят байты; после
 * остановки или сбоя следующий run() продолжает с того же места.
 *
 * The archive is a .tar.xz. An .xz stream is read strictly front to back: its block header names
 * the LZMA2 dictionary, and each LZMA2 chunk header gives the chunk's packed and unpacked sizes,
 * which are LzmaDecoder's own steps (resetDict/setProps/resetState, begin(in, packed) and
 * decode(unpacked), copy for a stored chunk). The end of a chunk is a byte offset at which the
 * decoder's state can be saved and an HTTP Range request can go on. The tar inside gives each
 * file's name and size as it arrives. A .7z keeps its file list at the end of the archive, so
 * nothing could be unpacked before the last bytes had come.
 */
final class GameDownload {

    /** Что видит игрок: состояние и ход распаковки текущего файла (в байтах; total 0 — неизвестно). */
    interface Listener {
        void onStatus(String status);

        void onProgress(String file, long done, long total);
    }

    /**
     * First 6 bytes of the 12-byte xz stream header.
     */
    private static final byte[] XZ_MAGIC = {(byte) 0xFD, '7', 'z', 'X', 'Z', 0};

    /** Место остановки в папке игры: смещение в архиве, состояние tar и декодера. */
    static final String STATE = ".download";

    private final File dir;
    private final String link;
    private final SharedPreferences prefs;
    private final Listener listener;
    private final AtomicBoolean stop;
    /**
     * volatile because abort() reads it from another thread.
     */
    private volatile HttpURLConnection con;
    private final Sockets sockets = new Sockets();

    private DataInputStream in;
    /** Offset in the archive of the next byte of in. */
    private long pos;
    /** A chunk boundary: the offset of an LZMA2 control byte, where a saved state goes on. */
    private long mark;
    /** Offset of the current block's header, from which its padding is counted. */
    private long block;
    /** The stream's check type, whose bytes follow each block. */
    private int check;
    private int dictSize;
    private LzmaDecoder lz;
    private Tar tar = new Tar();
    /** False while a chunk is being decoded: the state is then between two boundaries. */
    private boolean clean = true;
    /**
     * Time of the last save(). unpack() saves again once a minute has passed.
     */
    private long savedAt;

    GameDownload(File dir, String link, SharedPreferences prefs, Listener listener, AtomicBoolean stop) {
        this.dir = dir;
        this.link = link;
        this.prefs = prefs;
        this.listener = listener;
        this.stop = stop;
    }

    void run() throws Exception {
        URL url = null;
        try {
            url = new URL(link);
        } catch (Exception ignored) {
            // checked below
        }
        // Only links whose protocol starts with "http" pass.
        if (url == null || !url.getProtocol().startsWith("http")) {
            throw new IOException("неверная ссылка на архив игры: " + link);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("не удалось создать папку " + dir);
        }
        File state = new File(dir, STATE);
        // The archive's length as stored at the last fresh start, or -1 when none is stored.
        long size = prefs.getLong("dl_size", -1);
        // Resume needs the same link and a state file that loads in full.
        boolean resume = link.equals(prefs.getString("dl_link", null)) && load(state);
        if (resume) listener.onStatus("Продолжаю с места остановки…");

        try {
            int code = connect(url, resume ? mark : 0);
            String range = con.getHeaderField("Content-Range");
            // A resumed reply must be 206 with the same total length. For example, a stored size
            // of 5000 needs a range like "bytes 1000-4999/5000".
            if (resume && (code != 206 || range == null || !range.endsWith("/" + size))) {
                // The server sent the whole archive, or another one: start over.
                con.disconnect();
                resume = false;
                code = connect(url, 0);
            }
            if (code == 404) throw new IOException("архива игры нет на сервере (HTTP 404)");
            if (code != 200 && code != 206) throw new IOException("сервер не отдал архив игры (HTTP " + code + ")");
            // A fresh start drops the old tar, decoder and state file. commit() stores the link
            // and length before any byte is unpacked.
            if (!resume) {
                tar.close();
                tar = new Tar();
                lz = null;
                state.delete();
                prefs.edit().putString("dl_link", link).putLong("dl_size", con.getContentLengthLong()).commit();
            }
            // On resume the stream starts at mark, the chunk boundary that was saved.
            pos = resume ? mark : 0;
            savedAt = System.currentTimeMillis();
            in = new DataInputStream(new BufferedInputStream(con.getInputStream(), 64 * 1024));
            unpack();
        } catch (IOException e) {
            // Saves only at a chunk boundary. Mid-chunk, the state file from the last save stays.
            if (clean && lz != null) {
                try {
                    save();
                } catch (IOException ignored) {
                    // the earlier saved place stays
                }
            }
            // After a stop, any failure reads as a stop, whatever abort() made the read throw.
            if (stop.get()) throw new IOException("загрузка остановлена");
            throw e;
        } finally {
            if (con != null) con.disconnect();
            // Closes the file being written. load() reopens it on resume.
            tar.close();
        }
        // Reached only after a full unpack, so no place is kept for next time.
        state.delete();
        prefs.edit().remove("dl_link").remove("dl_size").apply();
    }

    /** Обрывает соединение из другого потока, чтобы run() не ждал сети. */
    void abort() {
        // Closing the socket ends a blocked read at once, where disconnect() alone may wait for
        // it.
        Socket s = sockets.last;
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
            // closed already
        }
        HttpURLConnection c = con;
        if (c != null) c.disconnect();
    }

    private int connect(URL url, long from) throws IOException {
        if (stop.get()) throw new IOException("загрузка остановлена");
        try {
            con = (HttpURLConnection) url.openConnection();
            // Goes through Sockets so abort() can reach the socket.
            if (con instanceof HttpsURLConnection) ((HttpsURLConnection) con).setSSLSocketFactory(sockets);
            con.setConnectTimeout(15_000);
            con.setReadTimeout(30_000);
            if (from > 0) con.setRequestProperty("Range", "bytes=" + from + "-");
            return con.getResponseCode();
        } catch (IOException e) {
            // Any connection failure gives the same message.
            throw new IOException("нет связи с сервером, проверьте интернет");
        }
    }

    private void unpack() throws IOException {
        // On resume, load() has set lz, and pos is already past the stream and block headers.
        if (lz == null) {
            byte[] head = read(12);
            for (int i = 0; i < XZ_MAGIC.length; i++) {
                if (head[i] != XZ_MAGIC[i]) throw new IOException("по ссылке не архив игры");
            }
            // The low 4 bits of the second stream-flag byte give the check type.
            check = head[7] & 0x0F;
            if (!nextBlock()) throw new IOException("архив игры пуст");
        }
        while (true) {
            if (stop.get()) throw new IOException("загрузка остановлена");
            // A save at least once a minute keeps the place even if the process is killed.
            if (System.currentTimeMillis() - savedAt > 60_000) save();
            int control = read(1)[0] & 0xFF;
            if (control == 0) {
                // The block's end: padding to a multiple of 4 bytes, then its check (4, 8, 16, 32 or 64 bytes).
                read((int) (-(pos - block) & 3) + (check == 0 ? 0 : 4 << (check - 1) / 3));
                if (!nextBlock()) break;
                continue;
            }
            chunk(control);
            // mark now points at the next control byte.
            mark = pos;
        }
        // The index was reached without a tar end block.
        if (!tar.ended) throw new IOException("архив игры оборвался");
    }

    /** Заголовок следующего блока; false — дальше индекс, блоки кончились. */
    private boolean nextBlock() throws IOException {
        long start = pos;
        // A 0 here is the index indicator. The header is (size + 1) * 4 bytes including this one.
        // For example, 2 gives 12 bytes, so 11 are left to read.
        int size = read(1)[0] & 0xFF;
        if (size == 0) return false;
        DataInputStream h = new DataInputStream(new ByteArrayInputStream(read(size * 4 + 3)));
        int flags = h.readUnsignedByte();
        if ((flags & 0x40) != 0) varint(h); // packed size
        if ((flags & 0x80) != 0) varint(h); // unpacked size
        // one filter, LZMA2 (0x21), whose one property byte is the dictionary size
        if ((flags & 3) != 0 || varint(h) != 0x21 || varint(h) != 1) {
            throw new IOException("архив игры сжат не LZMA2");
        }
        int d = h.readUnsignedByte();
        // d = 0 gives 2 << 11 = 4 KiB, d = 1 gives 3 << 11 = 6 KiB, and d = 22 gives 2 << 22 = 8
        // MiB.
        int dict = (2 | (d & 1)) << (d / 2 + 11);
        // A block with the same dictionary size keeps the decoder. Its chunks' own reset bits
        // decide what is reset.
        if (lz == null || dict != dictSize) {
            lz = new LzmaDecoder(dict);
            // Properties until the first LZMA chunk sets its own: load() sizes the literal table
            // by them, so a state saved after stored chunks alone must have them too.
            lz.setProps(0);
            dictSize = dict;
        }
        // The block's end padding is counted from here.
        block = start;
        mark = pos;
        return true;
    }

    /** Один фрагмент LZMA2: весь читается из сети до того, как декодер его тронет. */
    private void chunk(int control) throws IOException {
        // A stored chunk holds u16 + 1 bytes, up to 65536.
        if (control == 1 || control == 2) {
            // stored bytes; 1 also resets the dictionary
            byte[] data = read(u16() + 1);
            // Cleared before the decoder changes, so a failure from here on is never saved.
            clean = false;
            if (control == 1) lz.resetDict();
            lz.copy(new ByteArrayInputStream(data), data.length, tar);
        } else if (control >= 0x80) {
            // Five bits above the u16, plus one, allow up to 2 MiB. For example, control 0xE1 with
            // u16 0 gives 65537.
            int unpacked = ((control & 0x1F) << 16) + u16() + 1;
            int packed = u16() + 1;
            // 1 resets the state, 2 also sets new properties, 3 also resets the dictionary
            int reset = control >>> 5 & 3;
            int props = reset >= 2 ? read(1)[0] & 0xFF : 0;
            byte[] data = read(packed);
            clean = false;
            if (reset == 3) lz.resetDict();
            if (reset >= 2) lz.setProps(props);
            if (reset >= 1) lz.resetState();
            lz.begin(new ByteArrayInputStream(data), packed);
            // The chunk must yield exactly unpacked bytes and use up all packed ones.
            if (!lz.decode(unpacked, tar) || lz.unread() != 0) throw new IOException("архив игры повреждён");
        } else {
            // Control bytes 3 to 0x7F are not valid.
            throw new IOException("архив игры повреждён");
        }
        // Every byte of the chunk reaches tar before the state counts as a boundary again.
        lz.flush(tar);
        clean = true;
    }

    private byte[] read(int n) throws IOException {
        byte[] b = new byte[n];
        try {
            in.readFully(b);
        } catch (EOFException e) {
            throw new IOException("архив игры оборвался");
        } catch (IOException e) {
            throw new IOException("связь с сервером прервалась");
        }
        // pos moves only after a full read, so it matches the bytes taken from in.
        pos += n;
        return b;
    }

    private int u16() throws IOException {
        byte[] b = read(2);
        // Big-endian.
        return (b[0] & 0xFF) << 8 | b[1] & 0xFF;
    }

    /**
     * 7 bits per byte, low bits first. A set high bit means more follows, so 0x80 0x01 gives 128.
     */
    private static long varint(DataInputStream h) throws IOException {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            int b = h.readUnsignedByte();
            v |= (long) (b & 0x7F) << shift;
            if (b < 0x80) return v;
        }
    }

    /** Сохраняет место на границе фрагментов (декодер там уже отдал все байты). */
    private void save() throws IOException {
        // Written aside and then renamed, so a failed write leaves the last saved place.
        File tmp = new File(dir, STATE + ".tmp");
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            // load() reads these fields in the same order.
            o.writeLong(mark);
            o.writeLong(block);
            o.writeInt(check);
            o.writeInt(dictSize);
            o.writeUTF(tar.name);
            o.writeLong(tar.size);
            o.writeLong(tar.done);
            o.writeLong(tar.skip);
            o.writeBoolean(tar.ended);
            o.writeInt(tar.headLen);
            // Only the part of a tar header gathered so far.
            o.write(tar.head, 0, tar.headLen);
            lz.save(o);
        }
        if (!tmp.renameTo(new File(dir, STATE))) throw new IOException("не удалось сохранить место остановки");
        savedAt = System.currentTimeMillis();
    }

    /** Читает сохранённое место; файл, который писался, обрезается до сохранённой длины. */
    private boolean load(File f) {
        try (DataInputStream d = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            mark = d.readLong();
            block = d.readLong();
            check = d.readInt();
            dictSize = d.readInt();
            tar.name = d.readUTF();
            tar.size = d.readLong();
            tar.done = d.readLong();
            tar.skip = d.readLong();
            tar.ended = d.readBoolean();
            tar.headLen = d.readInt();
            d.readFully(tar.head, 0, tar.headLen);
            lz = new LzmaDecoder(dictSize);
            lz.load(d);
            // The file being written is cut back to the saved length. Bytes written after the save
            // come again from mark.
            if (tar.done < tar.size) {
                tar.out = new RandomAccessFile(new File(dir, tar.name), "rw");
                tar.out.setLength(tar.done);
                tar.out.seek(tar.done);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            lz = null;
            tar = new Tar();
            return false;
        }
    }

    /**
     * The default TLS sockets, the last of which abort() closes: on a JVM, disconnect() waits for a
     * read in progress to end, while closing its socket ends it at once.
     */
    private static final class Sockets extends SSLSocketFactory {
        private final SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        volatile Socket last;

        private Socket keep(Socket s) {
            last = s;
            return s;
        }

        @Override public String[] getDefaultCipherSuites() { return tls.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return tls.getSupportedCipherSuites(); }
        @Override public Socket createSocket() throws IOException { return keep(tls.createSocket()); }
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return keep(tls.createSocket(s, host, port, autoClose));
        }
        @Override public Socket createSocket(String host, int port) throws IOException {
            return keep(tls.createSocket(host, port));
        }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return keep(tls.createSocket(host, port, local, localPort));
        }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return keep(tls.createSocket(host, port));
        }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return keep(tls.createSocket(host, port, local, localPort));
        }
    }

    /** Разбирает tar по мере распаковки и пишет его файлы в папку игры. */
    private final class Tar implements LzmaDecoder.Sink {
        /**
         * A tar header is gathered across write() calls; headLen bytes of it have arrived so far.
         */
        final byte[] head = new byte[512];
        int headLen;
        /** The file being written, its size and the bytes written so far. */
        String name = "";
        long size, done;
        /** Padding, or an entry that is not a file, to pass over. */
        long skip;
        /** A zero block ends the archive; what follows is its padding. */
        boolean ended;
        RandomAccessFile out;

        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            // After the end block, the rest (its padding) is ignored.
            while (len > 0 && !ended) {
                int n;
                if (done < size) {
                    n = (int) Math.min(size - done, len);
                    try {
                        out.write(buf, off, n);
                    } catch (IOException e) {
                        throw new IOException("не удалось записать " + name + ": " + e.getMessage());
                    }
                    done += n;
                    // Closed before the progress call, so the file is complete when done reaches
                    // size.
                    if (done == size) close();
                    listener.onProgress(name, done, size);
                } else if (skip > 0) {
                    n = (int) Math.min(skip, len);
                    skip -= n;
                } else {
                    n = Math.min(512 - headLen, len);
                    System.arraycopy(buf, off, head, headLen, n);
                    headLen += n;
                    if (headLen == 512) {
                        headLen = 0;
                        entry();
                    }
                }
                off += n;
                len -= n;
            }
        }

        private void entry() throws IOException {
            // A header whose first byte is 0 is taken as the end block.
            if (head[0] == 0) {
                ended = true;
                return;
            }
            long length;
            try {
                // Octal, e.g. "00000001750" is 1000.
                length = Long.parseLong(text(124, 12).trim(), 8);
            } catch (NumberFormatException e) {
                throw new IOException("архив игры повреждён");
            }
            String path = text(0, 100);
            // POSIX ustar (not GNU tar) keeps the start of a long path in its prefix field
            if (text(257, 6).equals("ustar") && !text(345, 155).isEmpty()) path = text(345, 155) + "/" + path;
            // '0' or NUL marks a regular file. Any other type is passed over.
            char type = (char) head[156];
            File f = new File(dir, path);
            if (type == '0' || type == 0) {
                f.getParentFile().mkdirs();
                out = new RandomAccessFile(f, "rw");
                // An existing file is cut to empty before it is written.
                out.setLength(0);
                name = path;
                size = length;
                done = 0;
                // Padding to 512 bytes, e.g. a length of 1000 gives 24.
                skip = -length & 511;
                // An empty file gets no write calls, so it is closed here.
                if (length == 0) close();
            } else {
                if (type == '5') f.mkdirs();
                // Directories are created. The data and padding of every other entry are skipped.
                skip = length + (-length & 511);
            }
        }

        private String text(int at, int max) {
            int end = at;
            while (end < at + max && head[end] != 0) end++;
            return new String(head, at, end - at, StandardCharsets.UTF_8);
        }

        void close() throws IOException {
            if (out != null) out.close();
            out = null;
        }
    }
}
