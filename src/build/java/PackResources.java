/*
 * Turns the text descriptions in a data directory into the binary resource files the game reads,
 * written into an output directory. main reads each text file through lines, hands it to a builder
 * that returns bytes, and passes most results through lzma into writePacked. The builders share
 * static state: teams fills teamKits, the "kits" line fills kitColours, and Art reads both when it
 * draws team blocks and palettes. art fills maps, which texts appends to /o. Because of this, main
 * must run teams before art, and art before texts.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Build step, not game code: packs the readable files in src/main/data into the resource files
 * the game opens. Usage: PackResources DATA_DIR OUT_DIR.
 */
public class PackResources {
    /**
     * Output directory set by main. write resolves each resource name against it after dropping
     * the name's leading slash.
     */
    static File out;
    /**
     * RGB values from art.txt's "kits" line, parsed as hex. png team blocks index them by kit
     * number, and "pal ... kits" reduces them to palette entries, so the "kits" line must come
     * before either.
     */
    static int[] kitColours;
    /**
     * Home kit numbers of each team in teams.txt order. Art.teamBlocks draws one block per entry.
     */
    static List<int[]> teamKits = new ArrayList<>();
    /**
     * Stadium maps built by art's "map" lines, in file order. texts packs them into /o, so they
     * must exist before texts runs.
     */
    static List<byte[]> maps = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        File data = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // Built before art and only written later as /d, because art's team blocks read the
        // teamKits this call fills.
        byte[] teams = teams(lines(new File(data, "teams.txt"), false));
        // Writes its own files as each item ends and fills maps, which the next line's texts
        // needs.
        art(lines(new File(data, "art.txt"), true));
        writePacked("/o", texts(lines(new File(data, "texts.txt"), false)), false);
        writePacked("/a", tables(lines(new File(data, "tables.txt"), true)), false);
        writePacked("/d", teams, false);
        writePacked("/s", sounds(lines(new File(data, "sounds.txt"), true)), false);
        writePacked("/f7", new byte[1], false);
    }

    /** Non-empty lines without comments, split on blanks or kept whole. */
    static List<String[]> lines(File f, boolean split) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // Only a '#' in the first column marks a comment. A line holding only blanks is not
            // empty, so with split it comes through as one empty token.
            if (!l.isEmpty() && !l.startsWith("#")) {
                // Trimming first keeps split from producing an empty leading token. For example, "
                // a b" gives {"a", "b"}.
                result.add(split ? l.trim().split("\\s+") : new String[] { l });
            }
        }
        return result;
    }

    /**
     * Parses blank-separated integers, for example " 1 2 3" to {1, 2, 3}. A non-number throws
     * NumberFormatException.
     */
    static int[] ints(String s) {
        String[] p = s.trim().split("\\s+");
        int[] v = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            v[i] = Integer.parseInt(p[i]);
        }
        return v;
    }

    /** LZMA-alone with the real size in bytes 5..12, as openCompressedResource reads it. */
    static byte[] lzma(byte[] raw, boolean alsoSheet) throws IOException {
        LZMA2Options options = new LZMA2Options();
        // 1 << 16 is a 64 KiB window.
        options.setDictSize(1 << 16);
        if (alsoSheet) {
            // Properties byte 0 (lc=lp=pb=0), so the first four bytes also read as a big-endian
            // sheet length of 10: the sprite-sheet reader then sees 0 images and 0 parts.
            options.setLcLp(0, 0);
            options.setPb(0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Giving the known size makes the stream write the .lzma header: a properties byte, the
        // 4-byte little-endian dictionary size, and the 8-byte size.
        try (LZMAOutputStream lz = new LZMAOutputStream(bytes, options, raw.length)) {
            lz.write(raw);
        }
        byte[] packed = bytes.toByteArray();
        if (alsoSheet) {
            // Bytes 1..4 hold the little-endian dictionary size, 00 00 01 00 for 64 KiB. After the
            // overwrite they read 00 00 0A 00, or 655360. A larger window than the one used still
            // decodes the stream.
            packed[1] = 0;
            packed[2] = 0;
            packed[3] = 10;
        }
        return packed;
    }

    static void write(String name, byte[] b) throws IOException {
        // substring(1) turns "/o" into the file name "o".
        try (OutputStream o = new FileOutputStream(new File(out, name.substring(1)))) {
            o.write(b);
        }
    }

    static void writePacked(String name, byte[] raw, boolean alsoSheet) throws IOException {
        write(name, lzma(raw, alsoSheet));
    }

    /** /o: string table (loadStringTable) followed by the stadium maps (loadStadiumMap). */
    static byte[] texts(List<String[]> lines) throws IOException {
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(strings);
        List<byte[]> texts = new ArrayList<>();
        for (String[] l : lines) {
            // Splits only at the first tab into id and text, so the text may hold further tabs.
            // Ids must arrive as 0, 1, 2 in order.
            String[] p = l[0].split("\t", 2);
            if (Integer.parseInt(p[0]) != texts.size()) {
                throw new IOException("text ids must run 0, 1, 2...: " + p[0]);
            }
            texts.add(p[1].getBytes(StandardCharsets.UTF_8));
        }
        // DataOutputStream is big-endian. The header is a short count, then one int per entry: the
        // entry's end offset within the entry area.
        s.writeShort(texts.size());
        int end = 0;
        // Each entry is a 2-byte length plus its bytes, so texts "ab" and "xyz" give ends 4 and 9.
        // Entry 0 starts at 0 implicitly.
        for (byte[] t : texts) {
            end += 2 + t.length;
            s.writeInt(end);
        }
        for (byte[] t : texts) {
            s.writeShort(t.length);
            s.write(t);
        }
        ByteArrayOutputStream mapBlock = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(mapBlock);
        // Uses the same end-offset scheme as the strings. Each map is preceded by 12 zero bytes,
        // so a 15606-byte map adds 15618.
        m.writeShort(maps.size());
        end = 0;
        for (byte[] map : maps) {
            end += 12 + map.length;
            m.writeInt(end);
        }
        for (byte[] map : maps) {
            m.write(new byte[12]);
            m.write(map);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        // The outer header is a block count of 2, then the byte sizes of the string block and the
        // map block, which follow in that order.
        a.writeShort(2);
        a.writeInt(strings.size());
        a.writeInt(mapBlock.size());
        strings.writeTo(a);
        mapBlock.writeTo(a);
        return all.toByteArray();
    }

    /** /a: a count, the start of tables 1..n, then the tables (loadTables). */
    static byte[] tables(List<String[]> lines) throws IOException {
        List<ByteArrayOutputStream> tables = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (String[] l : lines) {
            // A "table" line opens a new table that the following lines fill, so the file must
            // start with one.
            if (l[0].equals("table")) {
                tables.add(new ByteArrayOutputStream());
                counts.add(0);
                continue;
            }
            DataOutputStream t = new DataOutputStream(tables.get(tables.size() - 1));
            int n = tables.size() - 1;
            // A "row" line writes its value count, then each value as a byte, and counts as one
            // entry. For example, "row 3 4" writes 02 03 04.
            if (l[0].equals("row")) {
                t.writeByte(l.length - 1);
                for (int i = 1; i < l.length; i++) {
                    t.writeByte(Integer.parseInt(l[i]));
                }
                counts.set(n, counts.get(n) + 1);
            } else {
                // Any other line is a list of raw values. The ninth table (index 8) stores them as
                // shorts, the rest as bytes, and each value counts as one entry.
                for (String v : l) {
                    if (n == 8) {
                        t.writeShort(Integer.parseInt(v));
                    } else {
                        t.writeByte(Integer.parseInt(v));
                    }
                }
                counts.set(n, counts.get(n) + l.length);
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        // Table 0's start is implicit, so starts are written for tables 1..n-1. Each start is the
        // previous start plus 1 count byte plus the data size. Tables with 4 and 6 data bytes give
        // a count of 1 and a start of 5.
        a.writeShort(tables.size() - 1);
        int start = 0;
        for (int i = 0; i < tables.size() - 1; i++) {
            start += 1 + tables.get(i).size();
            a.writeShort(start);
        }
        for (int i = 0; i < tables.size(); i++) {
            // The entry count is a single byte, so counts above 255 keep only their low 8 bits.
            a.writeByte(counts.get(i));
            tables.get(i).writeTo(a);
        }
        return all.toByteArray();
    }

    /** /d: ratings, 14-byte team records, 7-byte player records, then the name pool. */
    static byte[] teams(List<String[]> lines) throws IOException {
        // A fixed-size image: one rating byte per team from offset 0, 14-byte team records from
        // 94, 7-byte player records from 1410, and the name pool from 11938.
        byte[] d = new byte[23690];
        Map<String, Integer> pool = new LinkedHashMap<>();
        int poolEnd = 0;
        int team = -1;
        for (String[] l : lines) {
            String[] p = l[0].split(";");
            String name = p[2];
            // A name already pooled reuses its first offset. ISO-8859-1 is one byte per char, so
            // name.length() is the byte count, and records store the offset as two big-endian
            // bytes.
            if (!pool.containsKey(name)) {
                pool.put(name, poolEnd);
                System.arraycopy(name.getBytes(StandardCharsets.ISO_8859_1), 0, d, 11938 + poolEnd, name.length());
                poolEnd += name.length();
            }
            int at = pool.get(name);
            // A "T" line sets the current team, and the player lines after it fill that team's
            // slots.
            if (p[0].equals("T")) {
                team = Integer.parseInt(p[1]);
                // Team 2's record starts at 94 + 28 = 122.
                int r = 94 + 14 * team;
                int[] home = ints(p[5]);
                int[] away = ints(p[6]);
                int[] attr = ints(p[8]);
                teamKits.add(home);
                d[team] = (byte) Integer.parseInt(p[4]);
                d[r] = (byte) (at >> 8);
                d[r + 1] = (byte) at;
                d[r + 2] = (byte) name.length();
                System.arraycopy(p[3].getBytes(StandardCharsets.ISO_8859_1), 0, d, r + 3, 3);
                // Each of the four kit numbers packs the home value into the high nibble and the
                // away value into the low one.
                for (int k = 0; k < 4; k++) {
                    d[r + 6 + k] = (byte) (home[k] << 4 | away[k]);
                }
                d[r + 10] = (byte) Integer.parseInt(p[7]);
                // Attributes are stored inverted as 3 - value in 2-bit fields. For example, attr
                // 0..3 of {3, 2, 1, 0} gives byte 11 = 0x1B. Byte 12 takes attr 5 then attr 4 in
                // its top four bits, and byte 13 takes attr 6 and 7 as nibbles.
                d[r + 11] = (byte) ((3 - attr[0]) << 6 | (3 - attr[1]) << 4 | (3 - attr[2]) << 2 | (3 - attr[3]));
                d[r + 12] = (byte) ((3 - attr[5]) << 6 | (3 - attr[4]) << 4);
                d[r + 13] = (byte) (attr[6] << 4 | attr[7]);
            } else {
                // The length shares byte 2 with the position bits as its high nibble, so it must
                // fit in 4 bits.
                if (name.length() > 15) {
                    throw new IOException("player name longer than 15: " + name);
                }
                // Each team has 16 slots and numbers count from 1, so team 1, number 1 sits at
                // 1410 + 16 * 7 = 1522.
                int r = 1410 + (team * 16 + Integer.parseInt(p[1]) - 1) * 7;
                int positions = 0;
                // Positions are joined with "+": DF adds 1, MF 2, FW 4, and anything else 0. So
                // "DF+MF" gives 3.
                for (String pos : p[3].split("\\+")) {
                    positions |= pos.equals("DF") ? 1 : pos.equals("MF") ? 2 : pos.equals("FW") ? 4 : 0;
                }
                int[] skill = ints(p[4]);
                d[r] = (byte) (at >> 8);
                d[r + 1] = (byte) at;
                d[r + 2] = (byte) (name.length() << 4 | positions);
                // Skills are stored inverted in 2-bit fields in the order 2, 3, 1, 0. Byte 4 holds
                // skills 4 and 5 above p[5]'s low nibble, byte 5 holds p[6] and p[7] in its top
                // four bits, and byte 6 holds p[8] whole.
                d[r + 3] = (byte) ((3 - skill[2]) << 6 | (3 - skill[3]) << 4 | (3 - skill[1]) << 2 | (3 - skill[0]));
                d[r + 4] = (byte) ((3 - skill[4]) << 6 | (3 - skill[5]) << 4 | Integer.parseInt(p[5]));
                d[r + 5] = (byte) (Integer.parseInt(p[6]) << 6 | Integer.parseInt(p[7]) << 4);
                d[r + 6] = (byte) Integer.parseInt(p[8]);
            }
        }
        // The pool may fill the 23690 - 11938 = 11752 bytes after its start.
        if (poolEnd > 23690 - 11938) {
            throw new IOException("name pool too long: " + poolEnd);
        }
        return d;
    }

    /** /s: a count, offsets, then the sounds (loadSounds); little-endian. */
    static byte[] sounds(List<String[]> lines) throws IOException {
        List<byte[]> blobs = new ArrayList<>();
        for (String[] l : lines) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // "wav N" builds a RIFF/WAVE file: PCM, mono, 8000 Hz, 8000 bytes per second, 1-byte
            // blocks, 8 bits. The 36 + N size counts everything after the first 8 bytes.
            if (l[0].equals("wav")) {
                int n = Integer.parseInt(l[1]);
                b.write("RIFF".getBytes(StandardCharsets.US_ASCII));
                le(b, 36 + n, 4);
                b.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
                le(b, 16, 4);
                le(b, 1, 2);
                le(b, 1, 2);
                le(b, 8000, 4);
                le(b, 8000, 4);
                le(b, 1, 2);
                le(b, 8, 2);
                b.write("data".getBytes(StandardCharsets.US_ASCII));
                le(b, n, 4);
                // 0x80 is the silence level of unsigned 8-bit PCM, so the sound is N samples of
                // silence.
                for (int i = 0; i < n; i++) {
                    b.write(0x80);
                }
            } else if (l[0].equals("amr")) {
                // Writes the AMR file magic followed by a single frame header byte.
                b.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
                b.write(0x7C);
            } else {
                // Any other line is a standard MIDI file, format 0, one track, 96 ticks per
                // quarter note. Its tokens after the first are note numbers.
                DataOutputStream m = new DataOutputStream(b);
                m.write("MThd".getBytes(StandardCharsets.US_ASCII));
                m.writeInt(6);
                m.writeShort(0);
                m.writeShort(1);
                m.writeShort(96);
                ByteArrayOutputStream track = new ByteArrayOutputStream();
                for (int i = 1; i < l.length; i++) {
                    int note = Integer.parseInt(l[i]);
                    // Each note is a note-on at delta 0 with velocity 64, then a note-off at delta
                    // 0x60, one quarter note later.
                    track.write(new byte[] { 0, (byte) 0x90, (byte) note, 64, 0x60, (byte) 0x80, (byte) note, 0 });
                }
                track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
                m.write("MTrk".getBytes(StandardCharsets.US_ASCII));
                m.writeInt(track.size());
                track.writeTo(m);
            }
            blobs.add(b.toByteArray());
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // n sounds have n + 1 boundaries, a leading 0 plus each end, and the count gives that
        // number. Sounds of 10 and 20 bytes give 3, then 0, 10, 30.
        le(all, blobs.size() + 1, 4);
        int offset = 0;
        le(all, offset, 4);
        for (byte[] b : blobs) {
            offset += b.length;
            le(all, offset, 4);
        }
        for (byte[] b : blobs) {
            all.write(b);
        }
        return all.toByteArray();
    }

    /**
     * Writes the low n bytes of v, least significant first. write(int) keeps only the low 8 bits
     * of each shifted value.
     */
    static void le(ByteArrayOutputStream b, int v, int n) {
        for (int i = 0; i < n; i++) {
            b.write(v >> (8 * i));
        }
    }

    /** Runs of (run-1) << shift | index, the coding of decodeSprite, loadTileSet and SpriteSheet. */
    static byte[] rle(int[] pixels, int shift) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // run - 1 must fit in the bits above shift, so with shift 4 a run holds at most 16 pixels.
        // Pixel values must stay below 1 << shift, or they spill into the run bits.
        int max = (255 >> shift) + 1;
        for (int i = 0; i < pixels.length;) {
            int run = 1;
            while (i + run < pixels.length && pixels[i + run] == pixels[i] && run < max) {
                run++;
            }
            // With shift 4, pixels {3, 3, 3, 5} give 0x23, then 0x05.
            b.write((run - 1) << shift | pixels[i]);
            i += run;
        }
        return b.toByteArray();
    }

    /** Bits needed for a palette index: the shift the readers compute from the colour count. */
    static int bits(int colours) {
        int shift = 0;
        // Counts how many halvings take colours - 1 to zero: 16 colours need 4 bits, 17 need 5,
        // and 1 colour needs 0.
        for (int n = colours - 1; n != 0; n >>= 1) {
            shift++;
        }
        return shift;
    }

    /** Reads art.txt: images, PNGs, sheets and maps, writing each file when the next one starts. */
    static void art(List<String[]> lines) throws IOException {
        Art a = null;
        for (String[] l : lines) {
            switch (l[0]) {
                case "kits":
                    // Hex RGB values, kept for png team blocks and for "pal ... kits".
                    kitColours = new int[l.length - 1];
                    for (int i = 1; i < l.length; i++) {
                        kitColours[i - 1] = Integer.parseInt(l[i], 16);
                    }
                    break;
                case "packed":
                case "png":
                case "sheet":
                    // A new header ends the previous item, so each file is written when the next
                    // item starts, and the last one after the loop.
                    if (a != null) {
                        a.finish();
                    }
                    a = new Art(l);
                    break;
                case "map":
                    byte[] map = new byte[15606];
                    for (int i = 0; i < 7344; i++) {
                        // Fills the first 7344 bytes in stripes by column i % 144 divided by l[3]:
                        // even stripes get l[1], odd ones l[2]. With l[3] = 8, columns 0..7 get
                        // l[1] and 8..15 get l[2]. The next 7344 bytes are 0xFF and the rest stay
                        // zero.
                        map[i] = (byte) (i % 144 / Integer.parseInt(l[3]) % 2 == 0 ? Integer.parseInt(l[1]) : Integer.parseInt(l[2]));
                        map[7344 + i] = -1;
                    }
                    maps.add(map);
                    break;
                default:
                    // Any other keyword is a drawing or layout command for the current item.
                    a.command(l);
            }
        }
        a.finish();
    }

    /** One image, PNG or sheet being described. */
    static class Art {
        String kind;
        String name;
        boolean alsoSheet;
        /**
         * images and sizes are parallel lists, one entry per image. Commands draw on the last
         * image added.
         */
        List<int[]> palettes = new ArrayList<>();
        List<int[]> images = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        List<int[]> parts = new ArrayList<>();
        List<Integer> frames = new ArrayList<>();
        int anims;
        int animLength;

        Art(String[] l) {
            kind = l[0];
            name = l[1];
            // Any token after width and height asks finish, for a "packed" item, to give the .lzma
            // header the sheet-length reading as well.
            alsoSheet = l.length > 4;
            // A sheet's images come from "image" commands. Other kinds get their single image from
            // the header's width and height.
            if (!kind.equals("sheet")) {
                newImage(Integer.parseInt(l[2]), Integer.parseInt(l[3]));
            }
        }

        void newImage(int w, int h) {
            images.add(new int[w * h]);
            sizes.add(new int[] { w, h });
        }

        /**
         * Fills a rectangle of the latest image row by row without clipping, so a rectangle
         * outside the image throws.
         */
        void rect(int x, int y, int w, int h, int colour) {
            int[] px = images.get(images.size() - 1);
            int width = sizes.get(sizes.size() - 1)[0];
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {
                    px[j * width + i] = colour;
                }
            }
        }

        /**
         * png pixels hold hex RGB values, while other kinds hold decimal palette indices.
         */
        int colour(String s) {
            return kind.equals("png") ? Integer.parseInt(s, 16) : Integer.parseInt(s);
        }

        /** Team t's block t+1: upper half home shirt, lower half home shorts. */
        void teamBlocks(int w, int h) {
            for (int t = 0; t < teamKits.size(); t++) {
                int[] kit = teamKits.get(t);
                boolean png = kind.equals("png");
                // Block t + 1 belongs to team t. h / 2 and h - h / 2 split odd heights, so h = 7
                // gives 3 shirt rows and 4 shorts rows. In a png, the kit number is looked up in
                // kitColours.
                rect(0, (t + 1) * h, w, h / 2, png ? kitColours[kit[0]] : kit[0]);
                rect(0, (t + 1) * h + h / 2, w, h - h / 2, png ? kitColours[kit[1]] : kit[1]);
            }
        }

        void command(String[] l) {
            switch (l[0]) {
                case "pal":
                    List<Integer> pal = new ArrayList<>();
                    for (int i = 1; i < l.length; i++) {
                        if (l[i].equals("kits")) {
                            for (int c : kitColours) {
                                // Reduces each 0xRRGGBB kit colour to 4 bits per channel under an
                                // F alpha nibble, so 0xFF8040 becomes 0xFF84.
                                pal.add(0xF000 | (c >> 12 & 0xF00) | (c >> 8 & 0xF0) | (c >> 4 & 0xF));
                            }
                            continue;
                        }
                        String[] rep = l[i].split("\\*");
                        // "value*count" repeats an entry, so "0*3" adds three zeros.
                        // Long.parseLong accepts 8-digit hex such as FF000000, which the cast
                        // wraps to a negative int.
                        for (int k = 0; k < (rep.length > 1 ? Integer.parseInt(rep[1]) : 1); k++) {
                            pal.add((int) Long.parseLong(rep[0], 16));
                        }
                    }
                    palettes.add(pal.stream().mapToInt(Integer::intValue).toArray());
                    break;
                case "image":
                    newImage(Integer.parseInt(l[1]), Integer.parseInt(l[2]));
                    break;
                case "fill":
                    int[] size = sizes.get(sizes.size() - 1);
                    rect(0, 0, size[0], size[1], colour(l[1]));
                    break;
                case "rect":
                    rect(Integer.parseInt(l[1]), Integer.parseInt(l[2]), Integer.parseInt(l[3]), Integer.parseInt(l[4]), colour(l[5]));
                    break;
                case "teamflags":
                case "teamcrests":
                    teamBlocks(Integer.parseInt(l[1]), Integer.parseInt(l[2]));
                    break;
                case "part":
                    parts.add(new int[] { Integer.parseInt(l[1]), Integer.parseInt(l[2]), Integer.parseInt(l[3]) });
                    break;
                case "frames":
                    // "frames n f" adds n copies of frame value f, while "frame f" adds one.
                    for (int i = 0; i < Integer.parseInt(l[1]); i++) {
                        frames.add(Integer.parseInt(l[2]));
                    }
                    break;
                case "frame":
                    frames.add(Integer.parseInt(l[1]));
                    break;
                case "anims":
                    anims = Integer.parseInt(l[1]);
                    animLength = Integer.parseInt(l[2]);
                    break;
                default:
                    throw new IllegalArgumentException(name + ": " + l[0]);
            }
        }

        void finish() throws IOException {
            if (kind.equals("png")) {
                // A png uses its first image only, and the ints are written as RGB.
                int[] size = sizes.get(0);
                BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
                img.setRGB(0, 0, size[0], size[1], images.get(0), 0, size[0]);
                ImageIO.write(img, "png", new File(out, name.substring(1)));
            } else if (kind.equals("packed")) {
                // The packed sprite is the LZMA output of image(), with the sheet-length header
                // when alsoSheet is set.
                writePacked(name, image(), alsoSheet);
            } else {
                byte[] sheet = sheet();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // A sheet is stored uncompressed, prefixed with its length as a big-endian int.
                new DataOutputStream(b).writeInt(sheet.length);
                b.write(sheet);
                write(name, b.toByteArray());
            }
        }

        /** decodeSprite layout: 8 skipped, w, h, 10 skipped, palettes, codec, length, pixels. */
        byte[] image() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // The colour count, and from it the index bits, comes from the first palette, and
            // every palette is written with its own length.
            int colours = palettes.get(0).length;
            b.write(new byte[8], 0, 8);
            le(b, sizes.get(0)[0], 2);
            le(b, sizes.get(0)[1], 2);
            b.write(new byte[10], 0, 10);
            b.write(palettes.size());
            b.write(colours);
            for (int[] pal : palettes) {
                for (int c : pal) {
                    // Palette entries are 2 bytes here, while sheet() writes them as 4 bytes.
                    le(b, c, 2);
                }
            }
            // The same rle width as the readers use, derived from the colour count.
            byte[] pixels = rle(images.get(0), bits(colours));
            le(b, 0x64F0, 2);
            le(b, pixels.length, 2);
            b.write(pixels, 0, pixels.length);
            return b.toByteArray();
        }

        /** SpriteSheet.parse layout, little-endian. */
        byte[] sheet() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(new byte[6], 0, 6);
            le(b, images.size(), 2);
            for (int[] size : sizes) {
                // Width and height are a byte each, so both must stay below 256.
                b.write(size[0]);
                b.write(size[1]);
            }
            le(b, parts.size(), 2);
            for (int[] p : parts) {
                b.write(p[0]);
                b.write(p[1]);
                b.write(p[2]);
                // Keeps bit 8 of p[0] at bit 6 of the fourth byte. p[0] = 300 is written as 44,
                // then 0x40.
                b.write(p[0] >> 8 << 6);
            }
            le(b, frames.size(), 2);
            for (int f : frames) {
                b.write(1);
                le(b, f, 2);
            }
            le(b, animLength, 2);
            // Entries run over frames 0..animLength-1, with frame bit 8 carried at bit 6 of the
            // fifth byte, as in parts.
            for (int i = 0; i < animLength; i++) {
                // frame i, shown for 1 tick, no offset or flip
                b.write(new byte[] { (byte) i, 1, 0, 0, (byte) (i >> 8 << 6) }, 0, 5);
            }
            le(b, anims, 2);
            for (int i = 0; i < anims; i++) {
                // Each animation spans animLength entries starting at entry 0, so every animation
                // plays the same run.
                b.write(animLength);
                le(b, 0, 2);
            }
            int colours = palettes.get(0).length;
            b.write(new byte[2], 0, 2);
            b.write(palettes.size());
            b.write(colours);
            for (int[] pal : palettes) {
                for (int c : pal) {
                    // Palette entries take 4 little-endian bytes here.
                    le(b, c, 4);
                }
            }
            le(b, 0x64F0, 2);
            for (int[] px : images) {
                // Each image's RLE data is preceded by its own 2-byte length.
                byte[] pixels = rle(px, bits(colours));
                le(b, pixels.length, 2);
                b.write(pixels, 0, pixels.length);
            }
            return b.toByteArray();
        }
    }
}
