/*
 * Loads binary sprite sheets and draws their animations at twice the logical size. load reads a
 * length-prefixed resource, parse splits it into frame sizes, part and animation tables, palettes
 * and run-length pixel data, and load then turns frames into cached doubled Images and frees the
 * packed data, except for sheet types that decode at draw time. Drawing runs drawFrame, drawParts,
 * drawPart, drawImage, each level adding offsets and XORing flip bits. Static state is shared by
 * all sheets: the first sheet parsed with frames supplies sourcePalette, from which colorTable
 * slots and altImages are built.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * Positions passed in are logical pixels; drawImage doubles them and culls against a 352 by 440
 * physical area.
 */
public final class SpriteSheet {
    public static SpriteSheet[] sheets;
    /**
     * Shared decode buffer returned by unpackPixels, so a frame's width times height must not
     * exceed 2775, and each result must be used before the next decode overwrites it.
     */
    public static int[] scratchPixels = new int[2775];
    /**
     * Four times scratchPixels, because doubledImage writes each source pixel as a 2x2 block.
     */
    private static int[] scaledPixels = new int[2775 * 4];
    /**
     * Decides what load prepares and which drawImage path is taken: type 0, type 1 or any other
     * type.
     */
    public int frameType;
    public int frameCount;
    public byte[] frameWidths;
    public byte[] frameHeights;
    public byte[] partCounts;
    public short[] partStarts;
    public byte[] partData;
    public byte[] animLengths;
    public short[] animStarts;
    public byte[] frameData;
    public int[][] palettes;
    public int variantCount;
    /**
     * Picks the palettes entry, imageCache row or colorTable slot used for drawing; bit 128 is a
     * one-shot flag that drawParts reads and clears.
     */
    public int currentVariant;
    /**
     * Set when palettes are read into sourcePalette, or when any colour of this sheet's own
     * palettes is not fully opaque; used for draw-time decodes.
     */
    public boolean hasAlpha;
    public short codec;
    /**
     * The low lookupShift bits of a packed byte, taken with lookupMask, index the palette; the
     * bits above them are the repeat count.
     */
    public int lookupMask;
    public int lookupShift;
    public byte[] packedPixels;
    public int[] packedOffsets;
    public Image[][] imageCache;
    /**
     * Filled from the first sheet parsed with frames and not replaced afterwards.
     */
    public static int[][] sourcePalette;
    /**
     * Slots are selected by currentVariant for type 0 sheets; buildColorTable writes only entries
     * 0 to 31 of a slot.
     */
    private static int[][] colorTable = new int[50][44];
    /**
     * The first frameCount images are built with colorTable slot 2, the next frameCount with slot
     * 3.
     */
    public static Image[] altImages;

    public final void release() {
        this.frameWidths = null;
        this.frameHeights = null;
        this.partCounts = null;
        this.partStarts = null;
        this.partData = null;
        this.animLengths = null;
        this.animStarts = null;
        this.frameData = null;
        if (this.palettes != null) {
            for (int i = 0; i < this.palettes.length; i++)
                this.palettes[i] = null;
            this.palettes =  null;
        }
        this.imageCache =  null;
        this.clearPacked();
    }

    /**
     * Types for which load builds no images, so they keep their packed data and decode at draw
     * time.
     */
    private boolean isDrawable() {
        return this.frameType != 13 && this.frameType != 12 && this.frameType != 7 && this.frameType != 8 && this.frameType != 9;
    }

    public final void load(String path) {
        try {
            // The stream begins with a big-endian int length followed by that many bytes; a
            // relative path would resolve against String's package.
            DataInputStream resource = new DataInputStream(path.getClass().getResourceAsStream(path));
            byte[] data = new byte[resource.readInt()];
            resource.readFully(data);
            resource.close();
            this.parse(data, 0);
            // Types 14, 15 and 16 stop after parsing, so the 15 to 19 branch below only serves 17
            // to 19.
            if (this.frameType < 14 || this.frameType >= 17) {
                // Type 0 keeps its packed data because drawImage decodes its frames at draw time
                // with colorTable; initColorTables needs sourcePalette to be set already.
                if (this.frameType == 0)
                    initColorTables();
                // Sheet 1 is built from colorTable slots 2 and 3 as they are now; it is loaded
                // again when the kits change.
                else if (this.frameType == 1)
                    this.buildAltImages();
                else if (this.frameType != 1 && this.isDrawable()) {
                    if (this.frameType == 3) {
                        // A skyIndex of 4 is first replaced by a random pick, and only that one
                        // variant is decoded.
                        if (GameCanvas.skyIndex == 4)
                            GameCanvas.skyIndex = GameCanvas.randomInRange(0, 3);
                        prepareImages(GameCanvas.skyIndex, 0, -1, -1);
                    } else if (this.frameType >= 15 && this.frameType <= 19) {
                        this.prepareImages(0, 0, -1, -1);
                        this.prepareImages(1, 0, -1, -1);
                    } else
                        prepareImages(0, 0, -1, -1);
                    if (this.frameType == 2)
                        this.prepareImages(1, 0, -1, -1);
                    // From here only cached images can be drawn: unpackPixels returns null without
                    // packed data, so uncached frames are skipped.
                    clearPacked();
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * All counts are little-endian 16-bit values, read in this order: frame sizes, part records,
     * part index, animation records, animation index, palettes, codec, packed frames. Any
     * exception ends parsing and leaves the fields not yet reached as they were.
     */
    private void parse(byte[] buffer, int offset) {
        try {
            System.gc();
            offset += 6;
            this.frameCount = (buffer[offset++] & 0xFF) + ((buffer[offset++] & 0xFF) << 8);
            if (this.frameCount > 0) {
                this.frameWidths = new byte[this.frameCount];
                this.frameHeights = new byte[this.frameCount];
                for (int k = 0; k < this.frameCount; k++) {
                    this.frameWidths[k] = buffer[offset++];
                    this.frameHeights[k] = buffer[offset++];
                }
            }
            int dataLen;
            if ((dataLen = (buffer[offset++] & 0xFF) + ((buffer[offset++] & 0xFF) << 8)) > 0) {
                // The count is of 4-byte records, so 10 records give 40 bytes.
                this.partData = new byte[dataLen <<= 2];
                System.arraycopy(buffer, offset, this.partData, 0, this.partData.length);
                offset += this.partData.length;
            }
            int partCount;
            if ((partCount = (buffer[offset++] & 0xFF) + ((buffer[offset++] & 0xFF) << 8)) > 0) {
                this.partCounts = new byte[partCount];
                this.partStarts = new short[partCount];
                for (int k = 0; k < partCount; k++) {
                    this.partCounts[k] = buffer[offset++];
                    // Each part entry is 3 bytes: a record count and the 16-bit index of its first
                    // record.
                    this.partStarts[k] = (short)((buffer[offset++] & 0xFF) + ((buffer[offset++] & 0xFF) << 8));
                }
            }
            int frameDataLen;
            if ((frameDataLen = (buffer[offset++] & 0xFF) + ((buffer[offset++] & 0xFF) << 8)) > 0) {
                // Five bytes per animation record, so 12 records make 60 bytes.
                this.frameData = new byte[frameDataLen *= 5];
                System.arraycopy(buffer, offset, this.frameData, 0, this.frameData.length);
                offset += this.frameData.length;
            }
            int animCount;
            if ((animCount = (buffer[offset++] & 0xFF) + ((buffer[offset++] & 0xFF) << 8)) > 0) {
                this.animLengths = new byte[animCount];
                this.animStarts = new short[animCount];
                for (int k = 0; k < animCount; k++) {
                    this.animLengths[k] = buffer[offset++];
                    this.animStarts[k] = (short)((buffer[offset++] & 0xFF) + ((buffer[offset++] & 0xFF) << 8));
                }
            }
            // A sheet without frames holds only tables, so palettes and pixel data are not read.
            if (this.frameCount <= 0) {
                System.gc();
                return;
            }
            offset++;
            offset++;
            this.variantCount = buffer[offset++] & 0xFF;
            int paletteSize = buffer[offset++] & 0xFF;
            // Only colours whose top byte is 0xFF are kept in sourcePalette; any other colour is
            // stored as 0.
            if (sourcePalette == null) {
                sourcePalette = new int[this.variantCount][paletteSize];
                for (int v = 0; v < this.variantCount; v++) {
                    this.hasAlpha = true;
                    for (int k = 0; k < paletteSize; k++) {
                        int color;
                        if (((color = (buffer[offset++] & 0xFF) + ((buffer[offset++] & 0xFF) << 8) + ((buffer[offset++] & 0xFF) << 16) + ((buffer[offset++] & 0xFF) << 24)) & 0xFF000000) != -16777216)
                            color = 0;
                        sourcePalette[v][k] = color;
                    }
                }
            } else if (this.frameType == 1)
                offset += this.variantCount * paletteSize * 4;
            else {
                // Later type 1 sheets skip their palette bytes, four per colour per variant, since
                // their images come from colorTable; other later sheets keep their own palettes
                // here.
                this.palettes = new int[this.variantCount][];
                for (int v = 0; v < this.variantCount; v++) {
                    this.palettes[v] = new int[paletteSize];
                    for (int k = 0; k < paletteSize; k++) {
                        int color;
                        if (((color = (buffer[offset++] & 0xFF) + ((buffer[offset++] & 0xFF) << 8) + ((buffer[offset++] & 0xFF) << 16) + ((buffer[offset++] & 0xFF) << 24)) & 0xFF000000) != -16777216)
                            this.hasAlpha = true;
                        this.palettes[v][k] = color;
                    }
                }
            }
            this.codec = (short)((buffer[offset++] & 0xFF) + ((buffer[offset++] & 0xFF) << 8));
            // With 32 colours the mask is 31 and the shift 5, as it also is for 20 colours; a
            // single colour gives mask 0 and shift 0, making each byte a pure repeat count.
            int mask = paletteSize - 1;
            this.lookupShift = 0;
            this.lookupMask = 1;
            for (; mask != 0; this.lookupShift++) {
                mask >>= 1;
                this.lookupMask <<= 1;
            }
            this.lookupMask--;
            if (this.frameCount > 0) {
                this.packedOffsets = new int[this.frameCount];
                int totalSize = 0;
                // The first pass, with its own cursor p, only sums the 16-bit sizes to place each
                // frame in one array; the second pass reads the same records again with offset and
                // copies the bytes.
                int p = offset;
                for (int i = 0; i < this.frameCount; i++) {
                    int size;
                    size = (buffer[p++] & 0xFF) + ((buffer[p++] & 0xFF) << 8);
                    this.packedOffsets[i] = totalSize;
                    p += size;
                    totalSize += size;
                }
                this.packedPixels = new byte[totalSize];
                for (int i = 0; i < this.frameCount; i++) {
                    int size;
                    size = (buffer[offset++] & 0xFF) + ((buffer[offset++] & 0xFF) << 8);
                    System.arraycopy(buffer, offset, this.packedPixels, this.packedOffsets[i], size);
                    offset += size;
                }
            }
            System.gc();
        } catch (Exception ignored) {}
    }

    private void clearPacked() {
        this.packedPixels = null;
        this.packedOffsets = null;
        System.gc();
    }

    /**
     * Fills imageCache[paletteIndex] for frames startFrame to endFrame, where -1 means the last
     * frame. With sourcePaletteIndex 0 or more it only shares that row's Image references;
     * otherwise it decodes each frame with palettes[paletteIndex], leaving zero-sized frames null.
     * paletteIndex must be below variantCount.
     */
    private void prepareImages(int paletteIndex, int startFrame, int endFrame, int sourcePaletteIndex) {
        if (this.frameCount == 0)
            return;
        if (endFrame == -1)
            endFrame = this.frameCount - 1;
        if (this.imageCache == null)
            this.imageCache = new Image[this.variantCount][];
        if (this.imageCache[paletteIndex] == null)
            this.imageCache[paletteIndex] = new Image[this.frameCount];
        if (sourcePaletteIndex >= 0)
            for (int i = startFrame; i <= endFrame; i++)
                this.imageCache[paletteIndex][i] = this.imageCache[sourcePaletteIndex][i];
        else {
            int savedPal = this.currentVariant;
            this.currentVariant = paletteIndex;
            System.gc();
            for (int i = startFrame; i <= endFrame; i++) {
                int width;
                width = this.frameWidths[i] & 255;
                int height;
                height = this.frameHeights[i] & 255;
                int[] pixels;
                if (width > 0 && height > 0 && (pixels = this.unpackPixels(i, 0, this.palettes[this.currentVariant])) != null) {
                    boolean alpha = false;
                    int n = width * height;
                    // Alpha is decided per frame: only a frame with some pixel whose alpha byte is
                    // not 0xFF becomes an alpha image.
                    for (int k = 0; k < n; k++)
                        if ((pixels[k] & -16777216) != -16777216) {
                            alpha = true;
                            break;
                        }
                    this.imageCache[paletteIndex][i] = doubledImage(pixels, width, height, alpha);
                }
            }
            System.gc();
            this.currentVariant = savedPal;
        }
        System.gc();
    }

    /**
     * An animation record: byte 0 holds the low 8 bits of the part index, bytes 2 and 3 signed x
     * and y offsets, and byte 4 flags whose top two bits are part index bits 8 and 9 and whose low
     * four bits toggle the flip mask.
     */
    public final void drawFrame(Graphics g, int animIndex, int frameIndex, int x, int y, int flipMask, int offsetX, int offsetY) {
        int base;
        int flagsAt = (base = (this.animStarts[animIndex] + frameIndex) * 5) + 4;
        // Flags 0x41 with byte 0 at 0x10 give part (0x40 << 2) | 0x10 = 272, and with flipMask 1
        // the flips become 1 ^ 1 = 0.
        int partIndex = ((this.frameData[flagsAt] & 0xC0) << 2) | (this.frameData[base] & 0xFF);
        int dx;
        // The offset is subtracted, but added on a flipped axis so the frame mirrors around x and
        // y.
        if ((flipMask & 0x1) != 0)
            dx = offsetX + this.frameData[base + 2];
        else
            dx = offsetX - this.frameData[base + 2];
        int dy;
        if ((flipMask & 0x2) != 0)
            dy = offsetY + this.frameData[base + 3];
        else
            dy = offsetY - this.frameData[base + 3];
        // & binds tighter than ^, so only the low 4 flag bits are toggled into flipMask.
        int flips = flipMask ^ this.frameData[flagsAt] & 0xF;
        // The live match is recorded for the action replay, which draws it back with drawSprite.
        if (GameCanvas.drawingMatch)
            GameCanvas.recordSprite(this.frameType, x - dx, y - dy, (flips & 1) != 0, (flips & 2) != 0, partIndex, this.currentVariant);
        this.drawParts(g, partIndex, x - dx, y - dy, flips, dx, dy);
    }

    public final void drawFrame(Painter p, int animIndex, int frameIndex, int x, int y, int flipMask, int offsetX, int offsetY) {
        this.drawFrame(Painter.getGraphics(), animIndex, frameIndex, x, y, flipMask, offsetX, offsetY);
    }

    public final void drawParts(Graphics g, int partIndex, int x, int y, int flipMask, int offsetX, int offsetY) {
        int count = this.partCounts[partIndex] & 255;
        // Clearing bit 128 here makes the hide flag last for this call only; on type 1 sheets it
        // skips parts whose first record byte is 82. Records are read at (start + i) << 2, so
        // start 5 and i 2 read partData[28].
        int hideFlag = this.currentVariant & 128;
        this.currentVariant &= -129;
        for (int i = 0; i < count; i++)
            if (hideFlag == 0 || this.frameType != 1 || (this.partData[this.partStarts[partIndex] + i << 2] & 255) != 82)
                this.drawPart(g, partIndex, i, x, y, flipMask);
    }

    public final void drawParts(Painter p, int partIndex, int x, int y, int flipMask, int offsetX, int offsetY) {
        this.drawParts(Painter.getGraphics(), partIndex, x, y, flipMask, offsetX, offsetY);
    }

    /**
     * A part record: byte 0 holds the low 8 bits of the image frame, bytes 1 and 2 signed offsets,
     * byte 3 frame bits 8 and 9 on top and flip bits in the low four.
     */
    private void drawPart(Graphics g, int partIndex, int subIndex, int x, int y, int flipMask) {
        int base = this.partStarts[partIndex] + subIndex << 2;
        int flipBits = this.partData[base + 3] & 255;
        int frame = ((flipBits & 0xC0) << 2) | (this.partData[base] & 255);
        if ((flipMask & 0x1) != 0)
            x -= this.partData[base + 1];
        else
            x += this.partData[base + 1];
        if ((flipMask & 0x2) != 0)
            y -= this.partData[base + 2];
        else
            y += this.partData[base + 2];
        // On a flipped axis the offset is negated and the width taken off, mirroring the image
        // about the anchor: with x 100, offset 10 and width 20 it spans 110 to 130 unflipped and
        // 70 to 90 flipped.
        if ((flipMask & 0x1) != 0)
            x -= this.frameWidths[frame] & 255;
        if ((flipMask & 0x2) != 0)
            y -= this.frameHeights[frame] & 255;
        this.drawImage(g, frame, x, y, flipMask ^ flipBits & 0xF);
    }

    /**
     * Type 0 decodes with colorTable[currentVariant] on each draw, type 1 draws from altImages,
     * and every other type uses imageCache or decodes with its own palette.
     */
    private void drawImage(Graphics g, int frameIndex, int x, int y, int flipMask) {
        Image img = null;
        int width;
        width = this.frameWidths[frameIndex] & 255;
        int height;
        height = this.frameHeights[frameIndex] & 255;
        // The screen is drawn at 2x: positions are doubled here and images are twice the frame size.
        x *= 2;
        y *= 2;
        // Frames lying wholly left of or above the screen, or starting past its right or bottom
        // edge, are skipped, using doubled sizes.
        if (width > 0 && height > 0 && x + width * 2 >= 0 && x < 352 && y + height * 2 >= 0 && y < 440)
            if (this.frameType != 0 && this.frameType != 1) {
                if (this.imageCache != null && this.imageCache[this.currentVariant] != null)
                    img = this.imageCache[this.currentVariant][frameIndex];
                if (img != null) {
                    int iw = img.getWidth();
                    int ih = img.getHeight();
                    if ((flipMask & 0x1) != 0)
                        if ((flipMask & 0x2) != 0)
                            g.drawRegion(img, 0, 0, iw, ih, Sprite.TRANS_ROT180, x, y, 0);
                        else
                            g.drawRegion(img, 0, 0, iw, ih, Sprite.TRANS_MIRROR, x, y, 0);
                    else if ((flipMask & 0x2) != 0)
                        g.drawRegion(img, 0, 0, iw, ih, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
                    else
                        g.drawRegion(img, 0, 0, iw, ih, Sprite.TRANS_NONE, x, y, 0);
                } else {
                    // Without a cached image the frame is decoded now, with unpackPixels applying
                    // the horizontal flip itself; a null result draws nothing.
                    int[] pixels;
                    if ((pixels = this.unpackPixels(frameIndex, flipMask, this.palettes[this.currentVariant])) == null)
                        return;
                    g.drawImage(doubledImage(pixels, width, height, this.hasAlpha), x, y, 0);
                }
            } else if (this.frameType == 1) {
                // Variant 2 takes the images made with colorTable slot 2; any other variant takes
                // those made with slot 3.
                int idx = frameIndex + (this.currentVariant == 2 ? 0 : this.frameCount);
                g.drawRegion(altImages[idx], 0, 0, width * 2, height * 2, flipFlags((flipMask & 0x1) != 0, (flipMask & 0x2) != 0), x, y, 0);
            } else
                g.drawImage(doubledImage(this.unpackPixels(frameIndex, flipMask, colorTable[this.currentVariant]), width, height, true), x, y, 0);
    }

    /**
     * Returns the shared scratchPixels filled row by row, or null when the packed data is gone or
     * no palette is given.
     */
    private int[] unpackPixels(int index, int flipMask, int[] palette) {
        if (this.packedPixels != null && this.packedOffsets != null) {
            int width;
            width = this.frameWidths[index] & 255;
            int height;
            height = this.frameHeights[index] & 255;
            int[] buffer = scratchPixels;
            if (palette == null)
                return null;
            byte[] src = this.packedPixels;
            int srcPos;
            srcPos = this.packedOffsets[index];
            int dstPos = 0;
            int total = width * height;
            // run-length data: low bits pick the palette entry, high bits give the extra repeat count
            if (this.codec == 25840)
                if ((flipMask & 0x1) == 0) {
                    while (dstPos < total) {
                        // With a 5-bit lookup, byte 0x45 gives palette entry 5 and repeat 2, so
                        // the do-while writes three pixels.
                        int code = src[srcPos++] & 255;
                        int color;
                        color = palette[code & this.lookupMask];
                        int runLength = code >> this.lookupShift;
                        do {
                            buffer[dstPos++] = color;
                            runLength--;
                        } while (runLength >= 0);
                    }
                } else {
                    // Each row is filled right to left, column counting down from width; once
                    // column 0 is written the row base moves on by width. Here total counts the
                    // pixels left to write.
                    int column = width;
                    while (total > 0) {
                        int code = src[srcPos++] & 255;
                        int color;
                        color = palette[code & this.lookupMask];
                        int runLength = code >> this.lookupShift;
                        total -= runLength + 1;
                        do {
                            column--;
                            buffer[dstPos + column] = color;
                            runLength--;
                            if (column <= 0) {
                                column = width;
                                dstPos += width;
                            }
                        } while (runLength >= 0);
                    }
                }
            return buffer;
        }
        return null;
    }

    /**
     * Slots 4 and 5 read variant 20 and every slot reads entries up to 31, so sourcePalette needs
     * at least 21 variants of 32 colours.
     */
    public static void initColorTables() {
        buildColorTable(0, 19, 0, 0, 0, 0, 0, false, true, 0, 0);
        buildColorTable(1, 19, 4, 4, 4, 4, 0, false, true, 4, 0);
        buildColorTable(2, 9, 9, 9, 9, 9, 9, false, false, -1, 0);
        buildColorTable(3, 9, 9, 9, 9, 9, 9, false, false, -1, 0);
        buildColorTable(4, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
        buildColorTable(5, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
    }

    /**
     * Negative baseIndex values fill whole slots: -1 gives opaque black with entry 31 transparent,
     * -2 zeros plus ranges from colorA, colorC and colorB, and -3 one colour with entry 31
     * transparent.
     */
    public static void buildColorTable(int slot, int baseIndex, int colorA, int colorB, int colorC, int colorD, int colorE, boolean mirrorAS, boolean mirrorBS, int colorOverride, int idxSrcP) {
        int index;
        if (baseIndex == -1) {
            for (index = 0; index < 32; index++)
                colorTable[slot][index] = -16777216;
            colorTable[slot][31] = 0;
        } else if (baseIndex == -2) {
            for (index = 0; index < 32; index++)
                colorTable[slot][index] = 0;
            System.arraycopy(sourcePalette[colorA], 2, colorTable[slot], 2, 8);
            System.arraycopy(sourcePalette[colorC], 21, colorTable[slot], 21, 3);
            System.arraycopy(sourcePalette[colorB], 24, colorTable[slot], 24, 6);
        } else if (baseIndex == -3) {
            for (index = 0; index < 32; index++)
                colorTable[slot][index] = -11184811;
            colorTable[slot][31] = 0;
        } else {
            // The slot mixes ranges from several source variants, and order matters: later writes
            // replace entries 2, 9, 10 and 12 set earlier, and entry 7 when mirrorBS is false.
            System.arraycopy(sourcePalette[baseIndex], 10, colorTable[slot], 10, 3);
            System.arraycopy(sourcePalette[colorD], 13, colorTable[slot], 13, 4);
            System.arraycopy(sourcePalette[colorE], 17, colorTable[slot], 17, 3);
            colorTable[slot][9] = sourcePalette[baseIndex][13];
            colorTable[slot][30] = sourcePalette[idxSrcP][30];
            colorTable[slot][31] = sourcePalette[baseIndex][31];
            if (slot == 2 || slot == 3)
                colorTable[slot][1] = sourcePalette[6][1];
            else
                colorTable[slot][1] = sourcePalette[colorD][1];
            System.arraycopy(sourcePalette[colorA], 2, colorTable[slot], 2, 7);
            System.arraycopy(sourcePalette[colorC], 22, colorTable[slot], 22, 3);
            System.arraycopy(sourcePalette[colorB], 25, colorTable[slot], 25, 5);
            // mirrorAS takes entries 20 and 21 from colorE; otherwise they come from baseIndex
            // entry 31 and colorA entry 8.
            if (mirrorAS) {
                colorTable[slot][20] = sourcePalette[colorE][17];
                colorTable[slot][21] = sourcePalette[colorE][19];
            } else {
                colorTable[slot][20] = sourcePalette[baseIndex][31];
                colorTable[slot][21] = sourcePalette[colorA][8];
            }
            // With mirrorBS, entries 2 and 9 take colorOverride entry 2, or colorA entry 8 when
            // colorOverride is below 0; without it, entries 7 and 9 take colorD entry 14 and only
            // entry 2 follows that rule.
            if (mirrorBS)
                if (colorOverride >= 0) {
                    colorTable[slot][2] = sourcePalette[colorOverride][2];
                    colorTable[slot][9] = sourcePalette[colorOverride][2];
                } else {
                    colorTable[slot][2] = sourcePalette[colorA][8];
                    colorTable[slot][9] = sourcePalette[colorA][8];
                }
            else {
                colorTable[slot][7] = sourcePalette[colorD][14];
                colorTable[slot][9] = sourcePalette[colorD][14];
                if (colorOverride >= 0)
                    colorTable[slot][2] = sourcePalette[colorOverride][2];
                else
                    colorTable[slot][2] = sourcePalette[colorA][8];
            }
            // Entries 0, 10 and 12 depend on infoPage, so the tables have to be rebuilt if it
            // changes.
            if (GameCanvas.infoPage == 1) {
                colorTable[slot][0] = sourcePalette[0][0];
                colorTable[slot][10] = sourcePalette[0][10];
                colorTable[slot][12] = sourcePalette[0][12];
            } else {
                colorTable[slot][0] = sourcePalette[1][0];
                colorTable[slot][10] = sourcePalette[1][10];
                colorTable[slot][12] = sourcePalette[1][12];
            }
        }
    }

    /**
     * Vertical-only uses TRANS_MIRROR_ROT180, a mirror plus a half turn, which equals a vertical
     * flip.
     */
    public static int flipFlags(boolean horizontal, boolean vertical) {
        if (horizontal) {
            if (vertical)
                return Sprite.TRANS_ROT180;
            return Sprite.TRANS_MIRROR;
        }
        if (vertical)
            return Sprite.TRANS_MIRROR_ROT180;
        return Sprite.TRANS_NONE;
    }

    /**
     * In state 11 drawing is clipped to the band from physical y 48 to 392. The recorded variant
     * can carry the bit 128 hide flag, because drawFrame records it before drawParts clears it.
     */
    public final void drawSprite(Graphics g, int x, int y, boolean flipX, boolean flipY, int partIndex, int variant) {
        if (GameState.state == 11)
            g.setClip(0, 48, 352, 344);
        else
            g.setClip(0, 0, 352, 440);
        if (this.frameType == 0 || this.frameType == 1 || this.frameType == 2 || this.frameType == 3 || this.frameType >= 15 && this.frameType <= 19)
            this.currentVariant = variant;
        this.drawParts(g, partIndex, x, y, (flipX ? 1 : 0) | (flipY ? 2 : 0), 0, 0);
    }

    public final void drawSprite(Painter p, int x, int y, boolean flipX, boolean flipY, int partIndex, int variant) {
        this.drawSprite(Painter.getGraphics(), x, y, flipX, flipY, partIndex, variant);
    }

    /**
     * Same clipping as drawSprite, but a whole animation frame goes through drawFrame, which also
     * records it while GameCanvas.drawingMatch is set; only types 0 to 3 take the variant.
     */
    public final void drawSpriteAt(Graphics g, int animIndex, int frameIndex, int x, int y, int flipMask, int variant) {
        if (GameState.state == 11)
            g.setClip(0, 48, 352, 344);
        else
            g.setClip(0, 0, 352, 440);
        if (this.frameType == 0 || this.frameType == 1 || this.frameType == 2 || this.frameType == 3)
            this.currentVariant = variant;
        this.drawFrame(g, animIndex, frameIndex, x, y, flipMask, 0, 0);
    }

    /**
     * colorTable slots 2 and 3 must already be built by initColorTables; the packed data is freed
     * afterwards.
     */
    public final void buildAltImages() {
        altImages = new Image[this.frameCount * 2];
        for (int i = this.frameCount - 1; i >= 0; i--) {
            int width;
            width = this.frameWidths[i] & 255;
            int height;
            height = this.frameHeights[i] & 255;
            altImages[i] = doubledImage(this.unpackPixels(i, 0, colorTable[2]), width, height, true);
            altImages[i + this.frameCount] = doubledImage(this.unpackPixels(i, 0, colorTable[3]), width, height, true);
        }
        this.clearPacked();
    }

    /**
     * The width*height pixels as an image of twice the size, each pixel a 2x2 block. Drawn with
     * drawImage rather than drawRGB, which in MicroEmulator ignores the clip, the translation and
     * alpha.
     */
    private static Image doubledImage(int[] pixels, int width, int height, boolean alpha) {
        int[] out = scaledPixels;
        int row = width * 2;
        for (int k = width * height - 1; k >= 0; k--) {
            // Pixel k lands at row k / width, column k % width of the doubled grid: with width 3,
            // k 4 maps to index 1 * 12 + 2 = 14 and also fills 15, 20 and 21.
            int i = k / width * row * 2 + k % width * 2;
            out[i] = out[i + 1] = out[i + row] = out[i + row + 1] = pixels[k];
        }
        return Image.createRGBImage(out, row, height * 2, alpha);
    }

    public static void drawPixels(Painter p, short[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean alpha) {
        drawPixels(Painter.getGraphics(), pixels, offset, scanLength, x, y, width, height, alpha);
    }

    /**
     * Draws ARGB 4444 pixels. x and y are logical and get doubled; width, height and scanLength
     * are physical, as the pixel arrays are held at 2x.
     */
    public static void drawPixels(Graphics g, short[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean alpha) {
        DirectUtils.getDirectGraphics(g).drawPixels(pixels, alpha, offset, scanLength, x * 2, y * 2, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * drawPixels with scan length = width and a Nokia manipulation (0x2000 mirrors).
     */
    public static void drawRgbTransformed(Painter p, short[] pixels, int offset, int x, int y, int width, int height, boolean alpha, int manipulation) {
        DirectUtils.getDirectGraphics(Painter.getGraphics()).drawPixels(pixels, alpha, offset, width, x * 2, y * 2, width, height, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Fills the triangle at logical vertices in the RGB color, leaving the current color as it was.
     */
    public static void fillTriangle(Painter p, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        Graphics g = Painter.getGraphics();
        int saved = g.getColor();
        g.setColor(color);
        g.fillTriangle(x1 * 2, y1 * 2, x2 * 2, y2 * 2, x3 * 2, y3 * 2);
        g.setColor(saved);
    }

    /**
     * The Nokia DirectGraphics manipulation: FLIP_HORIZONTAL 0x2000, FLIP_VERTICAL 0x4000, both
     * together 0x6000. Not flipFlags, which gives the MIDP Sprite transforms.
     */
    public static int transformFlags(boolean horizontal, boolean vertical) {
        return (horizontal ? DirectGraphics.FLIP_HORIZONTAL : 0) | (vertical ? DirectGraphics.FLIP_VERTICAL : 0);
    }

    /**
     * Converts ARGB 4444 pixels (already at the physical size) to an Image.
     */
    public static Image toImage(short[] pixels, int width, int height, boolean alpha) {
        int[] argb = new int[width * height];
        for (int i = argb.length - 1; i >= 0; i--) {
            int c = pixels[i];
            // Multiplying each 4-bit channel by 0x11 widens it to 8 bits, so 0xF80F becomes
            // 0xFF8800FF; masking after the shifts drops the short's sign extension.
            argb[i] = (c >> 12 & 15) * 0x11000000 | (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
        }
        return Image.createRGBImage(argb, width, height, alpha);
    }
}
