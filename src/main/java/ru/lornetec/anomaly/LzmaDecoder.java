/*
 * Decodes raw LZMA1 data into a ring window and hands the filled part of that window to a Sink,
 * and can save and restore its whole state. Callers set lc/lp/pb with setProps, clear
 * probabilities with resetState and the window with resetDict, attach compressed input with begin,
 * then call decode and finally flush to emit the tail. The range-coder helpers bit, direct, tree
 * and reverse pull bytes through readByte from a buffer bounded by inLeft, and decode combines
 * them with the probability arrays and the four rep distances to emit literals and matches through
 * put and get. copy pushes stored bytes through the same window so later matches can refer to
 * them.
 */
package ru.lornetec.anomaly;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Потоковый декодер «сырого» LZMA1 с кольцевым словарём и сохраняемым
 * состоянием. Большой блок {@link #literal} выделяется под текущие
 * lc/lp в {@link #setProps}.
 */
final class LzmaDecoder {
    /**
     * Sizes isMatch and isRep0Long for the largest pb of 4, giving 16 position states per state.
     */
    private static final int POS_BITS_MAX = 4;
    private static final int LEN_TO_POS_STATES = 4;
    /**
     * posSpec gets 128 - 14 + 1 = 115 entries, enough for all reverse trees of slots 4 to 13.
     */
    private static final int FULL_DISTANCES = 128;
    private static final int ALIGN_BITS = 4;
    private static final int STATES = 12;
    private static final int MATCH_MIN = 2;
    /**
     * Slots below 14 read their low distance bits from posSpec; slots from 14 up read direct bits
     * plus ALIGN_BITS aligned bits.
     */
    private static final int END_POS_MODEL = 14;
    /**
     * Probabilities are 11-bit, so 1024 is half of 1 << 11, i.e. even odds.
     */
    private static final short PROB_INIT = 1024;

    /** Приёмник распакованных байтов. */
    interface Sink {
        /** Пишет {@code len} байтов из {@code buf[off...]} в порядке. */
        void write(byte[] buf, int off, int len) throws IOException;
    }

    private final int dictSize;
    private final byte[] win;
    private InputStream in;
    /**
     * Compressed bytes of the current stream not yet read from in; bytes already in inBuf have
     * been subtracted.
     */
    private long inLeft;
    private final byte[] inBuf = new byte[64 * 1024];
    private int inPos;
    private int inLen;
    /**
     * range and code are treated as unsigned 32-bit values; begin sets range to -1, i.e.
     * 0xFFFFFFFF.
     */
    private int range;
    private int code;
    private int lc, lp, pb;
    private final short[] isMatch = new short[STATES << POS_BITS_MAX];
    private final short[] isRep = new short[STATES];
    private final short[] isRepG0 = new short[STATES];
    private final short[] isRepG1 = new short[STATES];
    private final short[] isRepG2 = new short[STATES];
    private final short[] isRep0Long = new short[STATES << POS_BITS_MAX];
    /**
     * Stays empty until setProps sizes it to 0x300 probabilities per literal context.
     */
    private short[] literal = new short[0];
    /**
     * Four 6-bit slot trees, one per length group, each with 64 entries.
     */
    private final short[] posSlot =
            new short[LEN_TO_POS_STATES << 6];
    private final short[] posSpec =
            new short[FULL_DISTANCES - END_POS_MODEL + 1];
    private final short[] align = new short[1 << ALIGN_BITS];
    private final Len len = new Len();
    private final Len repLen = new Len();
    /**
     * Stored as distance minus one: get(rep0) with rep0 = 0 reads the byte just written.
     */
    private int rep0, rep1, rep2, rep3, state;
    /**
     * Becomes true once the window has wrapped, after which all dictSize bytes are valid history.
     */
    private boolean full;
    private int winPos;
    /**
     * Index in win up to which bytes have already been given to the sink.
     */
    private int flushed;
    /**
     * Both counters advance in put; resetDict clears pos but not total, and decode measures its
     * limit against total.
     */
    long total;
    private long pos;

    LzmaDecoder(int dictSize) {
        // The window is at least 4096 bytes whatever is requested.
        this.dictSize = Math.max(dictSize, 4096);
        this.win = new byte[this.dictSize];
    }

    /** Устанавливает свойства (lc/lp/pb); пересоздаёт только
     *  {@link #literal} при смене размера, остальное сбрасывается
     *  отдельно через {@link #resetState}. */
    void setProps(int props) throws IOException {
        // Valid values are 0 to 224; for example 93 gives lc = 3, remainder 10, lp = 0, pb = 2,
        // and literal gets 0x300 << 3 = 2304 entries.
        if (props < 0 || props >= 9 * 5 * 5)
            throw new IOException("LZMA: неверные свойства потока");
        lc = props % 9;
        int remainder = props / 9;
        lp = remainder % 5;
        pb = remainder / 5;
        int size = 0x300 << (lc + lp);
        // A new array is all zeros, so resetState or load must follow before decoding.
        if (literal.length != size) {
            literal = new short[size];
        }
    }

    /** Сброс всех вероятностей и счётчиков состояния LZMA. */
    void resetState() {
        // Covers the current literal array, so it must run after any setProps that reallocated it.
        for (short[] probs : allProbs()) {
            Arrays.fill(probs, PROB_INIT);
        }
        rep0 = rep1 = rep2 = rep3 = 0;
        state = 0;
    }

    /** Сброс кольцевого словаря. */
    void resetDict() {
        winPos = 0;
        flushed = 0;
        full = false;
        pos = 0;
    }

    /** Привязывает декодер к новому потоку сжатых байтов и
     *  инициализирует range-декодер по его первым пяти байтам. */
    void begin(InputStream input, long length) throws IOException {
        in = input;
        // length bounds how many bytes are ever read from input, so data after this stream stays
        // unread.
        inLeft = length;
        inPos = 0;
        inLen = 0;
        range = -1;
        code = 0;
        // The first byte must be zero; the next four form the initial code, big-endian.
        if (readByte() != 0) {
            throw new IOException("LZMA: повреждённое начало потока");
        }
        for (int i = 0; i < 4; i++) {
            code = (code << 8) | readByte();
        }
    }

    /**
     * The order here fixes the serialized order used by both save and load.
     */
    private short[][] allProbs() {
        return new short[][]{
                isMatch, isRep, isRepG0, isRepG1, isRepG2, isRep0Long,
                literal, posSlot, posSpec, align,
                len.choice, len.low, len.mid, len.high,
                repLen.choice, repLen.low, repLen.mid, repLen.high};
    }

    /**
     * Сериализует состояние декодера (версия 1): параметры, счётчики,
     * все массивы вероятностей и заполненную часть окна.
     */
    void save(DataOutputStream out) throws IOException {
        out.writeInt(1);
        out.writeInt(dictSize);
        out.writeInt(lc);
        out.writeInt(lp);
        out.writeInt(pb);
        out.writeInt(winPos);
        out.writeBoolean(full);
        out.writeLong(total);
        out.writeLong(pos);
        out.writeInt(state);
        out.writeInt(rep0);
        out.writeInt(rep1);
        out.writeInt(rep2);
        out.writeInt(rep3);
        for (short[] probs : allProbs()) {
            out.writeInt(probs.length);
            for (short value : probs) {
                out.writeShort(value);
            }
        }
        // Only valid window bytes are written: all of it once wrapped, otherwise the first winPos
        // bytes; flushed is not saved.
        out.write(win, 0, full ? dictSize : winPos);
    }

    /**
     * Восстанавливает состояние, записанное {@link #save}, проверяя
     * версию, размер словаря и длины массивов вероятностей.
     */
    void load(DataInputStream data) throws IOException {
        if (data.readInt() != 1) {
            throw new IOException("LZMA: состояние другой версии");
        }
        if (data.readInt() != dictSize) {
            throw new IOException(
                    "LZMA: состояние для другого словаря");
        }
        lc = data.readInt();
        lp = data.readInt();
        pb = data.readInt();
        // Rebuilds props as lc + lp * 9 + pb * 45, the inverse of the split in setProps, so the
        // range check runs and literal gets the length the check below expects.
        setProps(lc + lp * 9 + pb * 45);
        winPos = data.readInt();
        // Restored window bytes count as already delivered, so the next flush emits only newly
        // decoded bytes.
        flushed = winPos;
        full = data.readBoolean();
        total = data.readLong();
        pos = data.readLong();
        state = data.readInt();
        rep0 = data.readInt();
        rep1 = data.readInt();
        rep2 = data.readInt();
        rep3 = data.readInt();
        for (short[] probs : allProbs()) {
            if (data.readInt() != probs.length) {
                throw new IOException("LZMA: состояние не сходится");
            }
            for (int i = 0; i < probs.length; i++) {
                probs[i] = data.readShort();
            }
        }
        // Checked before readFully uses winPos as a length.
        if (winPos < 0 || winPos > dictSize) {
            throw new IOException("LZMA: состояние не сходится");
        }
        data.readFully(win, 0, full ? dictSize : winPos);
    }

    /** Пропускает оставшиеся сжатые байты текущего потока. */
    void skipRest() throws IOException {
        // The buffered but unused bytes were already taken off inLeft when they were read, so
        // dropping the buffer and reading inLeft more bytes reaches the end of the stream.
        inPos = inLen = 0;
        while (inLeft > 0) {
            int read = in.read(inBuf, 0,
                    (int) Math.min(inBuf.length, inLeft));
            // A non-positive read means input ended before the declared stream length.
            if (read <= 0) throw new IOException("архив оборвался");
            inLeft -= read;
        }
    }

    /** Сколько байтов сжатого потока ещё не использовано декодером. */
    long unread() {
        // For example inLeft 100 with 64 buffered bytes of which 10 are consumed gives 154.
        return inLeft + (inLen - inPos);
    }

    private int readByte() throws IOException {
        if (inPos == inLen) {
            if (inLeft <= 0) {
                throw new IOException(
                        "LZMA: сжатые данные кончились раньше времени");
            }
            // Refills never ask for more than inLeft, so bytes past the current stream are left in
            // in.
            int read = in.read(inBuf, 0,
                    (int) Math.min(inBuf.length, inLeft));
            if (read <= 0) throw new IOException("архив оборвался");
            inLeft -= read;
            inPos = 0;
            inLen = read;
        }
        return inBuf[inPos++] & 0xFF;
    }

    /** Декодирует один бит с адаптивной вероятностью {@code probs[index]}. */
    private int bit(short[] probs, int index) throws IOException {
        int prob = probs[index];
        // For range 0xFFFFFFFF and prob 1024, bound is 0x1FFFFF * 1024 = 0x7FFFFC00; code is
        // compared unsigned.
        int bound = (range >>> 11) * prob;
        int symbol;
        if (Integer.compareUnsigned(code, bound) < 0) {
            range = bound;
            // Bit 0 moves prob up by 1/32 of the gap to 2048: 1024 becomes 1056; bit 1 instead
            // gives 1024 - 32 = 992.
            probs[index] = (short) (prob +
                    ((1 << 11) - prob >>> 5));
            symbol = 0;
        } else {
            range -= bound;
            code -= bound;
            probs[index] = (short) (prob - (prob >>> 5));
            symbol = 1;
        }
        // Once range drops below 2^24 one more input byte is shifted in, keeping at least 24 bits
        // of precision.
        if (range >>> 24 == 0) {
            range <<= 8;
            code = (code << 8) | readByte();
        }
        return symbol;
    }

    /**
     * Декодирует {@code bits} бит с фиксированной вероятностью 1/2,
     * старший бит первым.
     */
    private int direct(int bits) throws IOException {
        int value = 0;
        while (bits-- > 0) {
            range >>>= 1;
            // subtracted is 1 when code - range is negative, meaning bit 0; the mask subtracted -
            // 1 is then 0, so code is reduced by range only for bit 1, without a branch.
            int subtracted = (code - range) >>> 31;
            code -= range & (subtracted - 1);
            value = (value << 1) | (1 - subtracted);
            if (range >>> 24 == 0) {
                range <<= 8;
                code = (code << 8) | readByte();
            }
        }
        return value;
    }

    /** Декодирует {@code bits}-битное значение по дереву вероятностей, старший бит первым. */
    private int tree(short[] probs, int base, int bits)
            throws IOException {
        // Node indexes start at 1, so the final index carries a leading 1; with bits 3 and decoded
        // 1, 0, 1 the index goes 1, 3, 6, 13 and 13 - 8 gives 5.
        int index = 1;
        for (int i = 0; i < bits; i++) {
            index = (index << 1) | bit(probs, base + index);
        }
        return index - (1 << bits);
    }

    /** Декодирует {@code bits}-битное значение по дереву вероятностей, младший бит первым. */
    private int reverse(short[] probs, int base, int bits)
            throws IOException {
        // The node walk matches tree, but bit i lands at position i: decoded 1, 1, 0 gives value
        // 3, where tree would give 6.
        int index = 1;
        int value = 0;
        for (int i = 0; i < bits; i++) {
            int symbol = bit(probs, base + index);
            index = (index << 1) | symbol;
            value |= symbol << i;
        }
        return value;
    }

    /** Пишет байт в окно; когда окно заполнено, отдаёт его несброшенную часть приёмнику. */
    private void put(byte b, Sink out) throws IOException {
        win[winPos++] = b;
        total++;
        pos++;
        // On wrap everything from flushed to the end goes to the sink before the write index
        // restarts at zero.
        if (winPos == dictSize) {
            out.write(win, flushed, dictSize - flushed);
            flushed = 0;
            winPos = 0;
            full = true;
        }
    }

    private byte get(int distance) {
        // With dictSize 4096, winPos 2 and distance 5 the index is -4, wrapped to 4092.
        int index = winPos - distance - 1;
        if (index < 0) index += dictSize;
        return win[index];
    }

    /** Отдаёт приёмнику байты окна от {@link #flushed} до текущей позиции. */
    void flush(Sink out) throws IOException {
        if (winPos > flushed) {
            out.write(win, flushed, winPos - flushed);
        }
        flushed = winPos;
    }

    /**
     * Копирует {@code length} несжатых байтов из потока через окно,
     * чтобы они были доступны последующим ссылкам.
     */
    void copy(InputStream stream, int length, Sink out)
            throws IOException {
        // A zero length skips the loop; every byte goes through put so window, total and pos
        // advance as for decoded data.
        byte[] tmp = new byte[Math.min(length, 64 * 1024)];
        while (length > 0) {
            int chunk = stream.read(tmp, 0,
                    Math.min(tmp.length, length));
            if (chunk <= 0) throw new IOException("архив оборвался");
            for (int i = 0; i < chunk; i++) {
                put(tmp[i], out);
            }
            length -= chunk;
        }
    }

    /**
     * Распаковывает до {@code limit} байтов (при отрицательном значении —
     * без ограничения); возвращает {@code false}, если встречен маркер
     * конца потока.
     */
    boolean decode(long limit, Sink out) throws IOException {
        final int posMask = (1 << pb) - 1;
        final int lpMask = (1 << lp) - 1;
        // The limit is relative to total; a negative limit removes the bound.
        long endPos = limit < 0 ? Long.MAX_VALUE : total + limit;
        while (total < endPos) {
            // pos is reset by resetDict, so position states restart with each dictionary reset.
            int posState = (int) pos & posMask;
            if (bit(isMatch, (state << POS_BITS_MAX) + posState)
                    == 0) {
                // With an empty window the previous byte counts as zero.
                int prev = (!full && winPos <= 0) ? 0 : (get(0) & 0xFF);
                // With lc = 3, lp = 0 and previous byte 0x41, 0x41 >>> 5 = 2, so probBase is 2 *
                // 0x300 = 1536.
                int litState = (((int) pos & lpMask) << lc) +
                        (prev >>> (8 - lc));
                int probBase = litState * 0x300;
                int symbol = 1;
                // States 7 and up follow a match, so the byte at rep0 steers the tree through the
                // 0x100 or 0x200 offset until the first bit that differs, after which the plain
                // tree below finishes.
                if (state >= 7) {
                    int match = get(rep0) & 0xFF;
                    do {
                        int matchBit = (match >>> 7) & 1;
                        match <<= 1;
                        int bit = bit(literal, probBase +
                                ((1 + matchBit) << 8) + symbol);
                        symbol = (symbol << 1) | bit;
                        if (matchBit != bit) break;
                    } while (symbol < 0x100);
                }
                while (symbol < 0x100) {
                    symbol = (symbol << 1) |
                            bit(literal, probBase + symbol);
                }
                put((byte) symbol, out);
                // After a literal, states 0 to 3 go to 0, 4 to 9 drop by 3, and 10 to 11 drop by
                // 6.
                state = state < 4 ? 0 : (state < 10 ? state - 3 : state - 6);
                continue;
            }
            int length;
            if (bit(isRep, state) != 0) {
                // A rep needs at least one byte of history.
                if (!full && winPos == 0) {
                    throw new IOException(
                            "LZMA: повтор в начале потока");
                }
                if (bit(isRepG0, state) == 0) {
                    if (bit(isRep0Long,
                            (state << POS_BITS_MAX) + posState) == 0) {
                        // A short rep copies one byte from rep0 and ends the step without a
                        // length.
                        state = state < 7 ? 9 : 11;
                        put(get(rep0), out);
                        continue;
                    }
                } else {
                    int distance;
                    if (bit(isRepG1, state) == 0) {
                        distance = rep1;
                    } else {
                        if (bit(isRepG2, state) == 0) {
                            distance = rep2;
                        } else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    // The chosen distance moves to the front: picking rep2 gives rep0 = old rep2,
                    // rep1 = old rep0, rep2 = old rep1, rep3 unchanged.
                    rep1 = rep0;
                    rep0 = distance;
                }
                length = repLen.decode(posState);
                state = state < 7 ? 8 : 11;
            } else {
                // Shifting the reps first keeps the old rep0 as rep1 while rep0 is replaced below.
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                length = len.decode(posState);
                state = state < 7 ? 7 : 10;
                // length is still the decoded length minus 2, so min(length, 3) picks one of four
                // slot trees for lengths 2, 3, 4 and 5 or more.
                int slot = tree(posSlot,
                        Math.min(length, LEN_TO_POS_STATES - 1) << 6, 6);
                if (slot < 4) {
                    rep0 = slot;
                } else {
                    // For slot 9, bits is 3 and the base is 3 << 3 = 24, with the posSpec tree
                    // starting at 24 - 9 = 15; for slot 14 the base is 2 << 6 = 128 plus 2 direct
                    // bits shifted by 4 and 4 align bits.
                    int bits = (slot >>> 1) - 1;
                    rep0 = ((2 | (slot & 1)) << bits);
                    if (slot < END_POS_MODEL) {
                        rep0 += reverse(posSpec,
                                rep0 - slot, bits);
                    } else {
                        rep0 += direct(bits - ALIGN_BITS) << ALIGN_BITS;
                        rep0 += reverse(align, 0, ALIGN_BITS);
                    }
                }
                // A distance of 0xFFFFFFFF is the end-of-stream marker.
                if (rep0 == -1) {
                    return false;
                }
                // The unsigned compare also rejects negative distances; before the window wraps
                // the distance must point inside the bytes written so far.
                if (Integer.compareUnsigned(rep0, dictSize) >= 0 ||
                        (!full && rep0 >= winPos)) {
                    throw new IOException(
                            "LZMA: ссылка за пределы окна");
                }
            }
            length += MATCH_MIN;
            // The copy is capped so total never passes endPos.
            int toCopy = (int) Math.min(length,
                    endPos - total);
            for (int i = 0; i < toCopy; i++) {
                put(get(rep0), out);
            }
        }
        return true;
    }

    /**
     * Lengths use two choice bits: low covers 0 to 7 and mid 8 to 15, each with an 8-entry tree
     * per position state, and high covers 16 to 271 with one shared 8-bit tree.
     */
    private final class Len {
        final short[] choice = new short[2];
        final short[] low = new short[1 << POS_BITS_MAX << 3];
        final short[] mid = new short[1 << POS_BITS_MAX << 3];
        final short[] high = new short[256];

        int decode(int posState) throws IOException {
            if (bit(choice, 0) == 0) {
                return tree(low, posState << 3, 3);
            }
            if (bit(choice, 1) == 0) {
                return 8 + tree(mid, posState << 3, 3);
            }
            return 16 + tree(high, 0, 8);
        }
    }
}
