/*
 * Loads palette, frame-table, scene and image resources into static tables and draws scene entries
 * from them with MIDP Graphics calls. Each scene is held as three parallel arrays: entry ids, each
 * entry's start offset, and one flat short array of encoded ops. Every walker steps from an
 * entry's offset to getEntryEnd using getOpSize as the stride. Drawing assumes loadPalette,
 * loadFrames and loadScenes have succeeded, and that the images the frames point at sit in their
 * slots via loadImage; an empty slot is skipped without error. Bit 0x4000 of a scene id selects
 * mirrored drawing in drawScene and is masked off by the accessors.
 */
package lanleto;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static loaders and renderers for the scene, palette, frame, and image resources.
 */
public final class SceneData implements ShortCodeTable {
    /**
     * RGB triples, three bytes per colour index, read whole from one resource; setPaletteColor
     * reads colour idx from bytes idx*3 to idx*3+2.
     */
    private static byte[] palette;
    /**
     * 234 rows of five shorts: image slot, then source x, y, width and height of the region drawn
     * from that slot's image.
     */
    private static short[][] frames;
    /**
     * A single row of 61 slots; a slot's index is the position of its image id in
     * ShortCodeTable.slotImageIds, and null means not loaded.
     */
    private static javax.microedition.lcdui.Image[][] images = new javax.microedition.lcdui.Image[1][61];
    /**
     * Per scene, the id stored for each entry, returned as-is by getEntryValue.
     */
    private static short[][] entryIds;
    /**
     * Per scene, the index in entryData where each entry's ops begin; entries are contiguous, so
     * the next offset is this entry's end.
     */
    private static short[][] entryOffsets;
    /**
     * Per scene, every entry's ops back to back; each op is its opcode followed by operands,
     * getOpSize(opcode) shorts long.
     */
    private static short[][] entryData;

    /**
     * Holds only static members, so no instance is ever made.
     */
    private SceneData() {
    }

    /**
     * Loads the global scene palette.
     */
    public static final boolean loadPalette(ResourceLoader loader) {
        // Reads from stream index 56, with the size taken from the resource table; readFully fills
        // the whole array or fails.
        DataInputStream d = new DataInputStream(loader.openResource(56));
        // The array is assigned before reading, so a failed read leaves a new, partly filled
        // palette in place rather than the previous one.
        palette = new byte[ResourceTable.sizes[56]];
        try {
            d.readFully(palette);
            d.close();
            return true;
        } catch (Throwable t) {
            return false;
        }

    }

    /**
     * Applies the requested palette color to the active graphics context.
     */
    public static final void setPaletteColor(javax.microedition.lcdui.Graphics g, int idx) {
        // Masking with 0xFF turns the signed bytes into 0..255; a stored byte of -1 becomes 255.
        // There is no range check, so idx must be below palette.length / 3, e.g. idx 2 reads bytes
        // 6, 7 and 8.
        g.setColor(palette[idx * 3] & 0xFF, palette[idx * 3 + 1] & 0xFF, palette[idx * 3 + 2] & 0xFF);

    }

    /**
     * Loads sprite frame metadata from the frame resource.
     */
    public static final boolean loadFrames(ResourceLoader loader) {
        try {
            // Rows are filled into a local table and published only after all 234 are read, so a
            // failure keeps the previous frames table.
            short[][] frameTable = new short[234][5];
            DataInputStream d = new DataInputStream(loader.openResource(76));
            for (int i = 0; i < 234; i++) {
                short frame[] = frameTable[i];
                // The slot is stored unsigned (0..255); the other four fields are signed 16-bit
                // values.
                frame[0] = (short) d.readUnsignedByte();
                frame[1] = d.readShort();
                frame[2] = d.readShort();
                frame[3] = d.readShort();
                frame[4] = d.readShort();
            }

            frames = frameTable;
            d.close();
            return true;
        } catch (Throwable t) {
            return false;
        }

    }

    /**
     * Loads scene descriptors and opcode data from the main scene resource.
     * The resource is read twice: once to size the arrays, once to fill them.
     */
    public static final boolean loadScenes(ResourceLoader loader) {

        int textSize = 0;
        try {
            DataInputStream d = new DataInputStream(loader.openResource(0));
            // 156 scenes. On disk each scene is an unsigned-byte entry count, then per entry a
            // short id and an unsigned-byte op count, then per op an opcode byte and its operand
            // bytes.
            short ids[][] = new short[156][];
            short offsets[][] = new short[156][];
            short data[][] = new short[156][];
            // First pass: reads nothing into tables, it only counts entries and the stored shorts
            // needed per scene.
            for (int offset = 0; offset != 156; offset++) {
                int len = 0;
                int elementCount = d.readUnsignedByte();
                for (int i = 0; i < elementCount; i++) {
                    d.readShort();
                    int op1Count = d.readUnsignedByte();
                    for (int i1 = 0; i1 < op1Count; i1++) {
                        int op = d.readUnsignedByte();
                        int skip;
                        // skip is the operand byte count on disk: three shorts for 0 and 11, two
                        // for 7, one byte for 10, four shorts for the rest of the listed opcodes.
                        // Any other opcode has no operands.
                        switch (op) {
                            case 0: // '\0'
                            case 11: // '\013'
                                skip = 6;
                                break;
                            case 7: // '\007'
                                skip = 4;
                                break;
                            case 10: // '\n'
                                skip = 1;
                                break;
                            case 1: // '\001'
                            case 2: // '\002'
                            case 3: // '\003'
                            case 4: // '\004'
                            case 5: // '\005'
                            case 6: // '\006'
                            case 8: // '\b'
                            case 12: // '\f'
                                skip = 8;
                                break;
                            default:
                                skip = 0;
                                break;
                        }
                        for (int b = 0; b < skip; b++) {
                            d.readByte();
                        }

                        // Stored size differs from bytes on disk: op 10's single byte becomes one
                        // short plus the opcode, size 2. An entry holding ops 10 then 0 takes 2 +
                        // 7 bytes on disk and 2 + 4 = 6 shorts in entryData.
                        len += getOpSize(op);
                    }

                }

                ids[offset] = new short[elementCount];
                offsets[offset] = new short[elementCount];
                data[offset] = new short[len];
            }

            // The empty arrays are published now; the second pass fills them in place through the
            // same references.
            entryIds = ids;
            entryOffsets = offsets;
            entryData = data;
            d.close();
            // The second pass reopens the same resource and must see the same bytes, since every
            // array length came from the first pass.
            DataInputStream stream = new DataInputStream(loader.openResource(0));
            for (int scene = 0; scene != 156; scene++) {
                int entryDataOffset = 0;
                short sceneData[] = entryData[scene];
                short sceneIds[] = entryIds[scene];
                short sceneOffsets[] = entryOffsets[scene];

                int elementCount1 = stream.readUnsignedByte();
                for (int j1 = 0; j1 < elementCount1; j1++) {
                    sceneIds[j1] = stream.readShort();
                    // Each entry starts where the previous one ended, which is what getEntryEnd
                    // relies on.
                    sceneOffsets[j1] = (short) entryDataOffset;
                    int opCount = stream.readUnsignedByte();
                    for (int k1 = 0; k1 < opCount; k1++) {
                        int op = stream.readUnsignedByte();
                        switch (op) {
                            default:
                                break;

                            case 0: // '\0'
                            case 11: // '\013'
                                // On disk the order is frame index, x, y, but it is stored as x at
                                // +1, y at +2 and frame index at +3, the layout drawScene and the
                                // size helpers read.
                                sceneData[entryDataOffset + 3] = stream.readShort();
                                sceneData[entryDataOffset + 1] = stream.readShort();
                                sceneData[entryDataOffset + 2] = stream.readShort();
                                break;

                            case 7: // '\007'
                                sceneData[entryDataOffset + 1] = stream.readShort();
                                sceneData[entryDataOffset + 2] = stream.readShort();
                                break;

                            case 10: // '\n'
                                // Palette index for op 10, read unsigned so it ranges 0..255.
                                sceneData[entryDataOffset + 1] = (short) stream.readUnsignedByte();
                                break;

                            case 1: // '\001'
                            case 2: // '\002'
                            case 3: // '\003'
                            case 4: // '\004'
                            case 5: // '\005'
                            case 6: // '\006'
                            case 8: // '\b'
                            case 12: // '\f'
                                // Four signed operands in file order; for shapes they are left,
                                // top, width and height, and for ops 8 and 12 two x,y points.
                                sceneData[entryDataOffset + 1] = stream.readShort();
                                sceneData[entryDataOffset + 2] = stream.readShort();
                                sceneData[entryDataOffset + 3] = stream.readShort();
                                sceneData[entryDataOffset + 4] = stream.readShort();
                                break;
                        }
                        // The opcode goes in the op's first short after its operands, so every op
                        // starts with its code.
                        sceneData[entryDataOffset] = (short) op;
                        // Advancing by getOpSize keeps this pass aligned with the lengths counted
                        // in the first pass.
                        entryDataOffset += getOpSize(op);
                    }

                }

            }

            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the stored size in shorts of one op, its opcode included.
     */
    private static final int getOpSize(int op) {
        // Example: op 0 holds the opcode plus three operands, so it takes 4 shorts.
        switch (op) {
            case 0: // '\0'
            case 11: // '\013'
                return 4;

            case 7: // '\007'
                return 3;

            case 10: // '\n'
                return 2;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 8: // '\b'
            case 12: // '\f'
                return 5;
        }
        // Any other opcode, 9 included, takes no room.
        return 0;
    }

    /**
     * Returns the exclusive end offset for one entry within a scene.
     */
    private static final int getEntryEnd(int scene, int entry) {
        short offsets[] = entryOffsets[scene];

        // The last entry ends at the end of the scene's data; any other ends where the next one
        // starts. With offsets {0, 4, 9} and 14 shorts of data, entry 1 ends at 9 and entry 2 at
        // 14.
        return entry >= offsets.length - 1 ? entryData[scene].length : offsets[entry + 1];
    }

    /**
     * Loads the image for the given id into its slot, scaling it down first when the
     * id's flags request a smaller copy of another image resource.
     */
    public static final boolean loadImage(ResourceLoader loader, int id) {
        int metaSlot;
        // The slot is the position of id in slotImageIds. If id is not found, metaSlot ends at 61.
        for (metaSlot = 0; metaSlot < 61 && id != ShortCodeTable.slotImageIds[metaSlot]; metaSlot++);

        ResourceLoader.resourcePath(id);
        // An id missing from slotImageIds has no slot, so nothing is loaded and false is returned.
        if (61 == metaSlot) {
            return false;
        }
        // Already-filled slots are kept, so a second call costs nothing. Call unloadImage(int) first
        // to force a reload.
        if ((images)[0][metaSlot] == null) {
            int metaSlot2;
            long l;
            // The asset flags map to another resource id, or to -1 when no mapping applies; that
            // id is the source image for scaling.
            if ((metaSlot2 = RaceCanvas.levelFromFlags(l = RaceCanvas.getAssetFlag(id))) != -1) {
                // When the mapping points back at id itself, the image is loaded unscaled.
                if (metaSlot2 == id) {
                    (images)[0][metaSlot] = ResourceLoader.loadImage(id);
                } else {
                    // 16.16 fixed-point scale selected by the flag bits
                    int scale = 0x10000;
                    // Only the first bit found in this order counts. In 16.16 the values are
                    // 0.875, 0.75, 0.625, 0.5, 0.375, 0.25 and 0.125.
                    if ((l & 0x4000L) != 0L) {
                        scale = 57344;
                    } else if ((l & 0x8000L) != 0L) {
                        scale = 49152;
                    } else if ((l & 0x10000L) != 0L) {
                        scale = 40960;
                    } else if ((l & 0x20000L) != 0L) {
                        scale = 32768;
                    } else if ((l & 0x40000L) != 0L) {
                        scale = 24576;
                    } else if ((l & 0x80000L) != 0L) {
                        scale = 16384;
                    } else if ((l & 0x100000L) != 0L) {
                        scale = 8192;
                    }
                    // No size bit was set, so the scale stays 1.0 and the id's own image is loaded
                    // directly.
                    if (scale == 0x10000) {
                        (images)[0][metaSlot] = ResourceLoader.loadImage(id);
                    } else {
                        // The loader keeps one raw resource cached, so several scaled copies of
                        // one source read it only once.
                        if (metaSlot2 != loader.cachedResourceId) {
                            loader.cachedResourceId = metaSlot2;
                            loader.cachedResource = loader.readResource(metaSlot2);
                        }
                        // A missing source leaves the slot empty; the method still returns true on
                        // this path.
                        if (loader.cachedResource == null) {
                            (images)[0][metaSlot] = null;
                        } else {
                            byte png[] = loader.cachedResource;
                            // PNG signature
                            if ((0xff & png[0]) != 137 || (0xff & png[1]) != 80 || (0xff & png[2]) != 78
                                    || (0xff & png[3]) != 71 || (0xff & png[4]) != 13 || (0xff & png[5]) != 10
                                    || (0xff & png[6]) != 26 || (0xff & png[7]) != 10) {
                                (images)[0][metaSlot] = null;
                            } else {
                                // Chunks begin after the 8-byte signature.
                                int pos = 8;
                                int ihdrPos = 0;
                                int ihdrLen = 0;
                                int pltePos = 0;
                                int plteLen = 0;
                                int trnsPos = 0;
                                int trnsLen = 0;
                                int idatPos = 0;
                                int iendPos = 0;
                                int iendLen = 0;
                                int chunkLen;
                                // Each chunk is a 4-byte length, 4-byte type, its data and a
                                // 4-byte CRC, so the next one is chunkLen + 12 further on. The
                                // walk stops once IEND is seen or the data runs out.
                                for (; pos < png.length && iendPos == 0; pos += chunkLen + 12) {
                                    chunkLen = ResourceLoader.readInt(png, pos);
                                    int type;
                                    if ((type = ResourceLoader.readInt(png, pos + 4)) == 0x49484452) { // IHDR
                                        ihdrPos = pos;
                                        ihdrLen = chunkLen;
                                    } else if (type == 0x504c5445) { // PLTE
                                        pltePos = pos;
                                        plteLen = chunkLen;
                                    } else if (type == 0x74524e53) { // tRNS
                                        trnsPos = pos;
                                        trnsLen = chunkLen;
                                    } else if (type == 0x49444154) { // IDAT
                                        idatPos = pos;
                                    } else if (type == 0x49454e44) { // IEND
                                        iendPos = pos;
                                        iendLen = chunkLen;
                                    }
                                }

                                // IHDR data starts 8 bytes into the chunk, past length and type:
                                // width first, then height.
                                int srcWidth = ResourceLoader.readInt(png, ihdrPos + 8);
                                int srcHeight = ResourceLoader.readInt(png, ihdrPos + 8 + 4);
                                // Adding 32768 (one half) before the shift rounds to nearest. With
                                // mul16 as a 16.16 product, a 40-pixel width at scale 49152 (0.75)
                                // gives 30.
                                int dstWidth = FixedMath.mul16(srcWidth << 16, scale) + 32768 >> 16;
                                int dstHeight = FixedMath.mul16(srcHeight << 16, scale) + 32768 >> 16;
                                if (dstWidth <= 0)
                                    dstWidth = 1;
                                if (dstHeight <= 0)
                                    dstHeight = 1;
                                // zlib header, stored block header, one filter byte per row, Adler-32
                                int idatLen = 7 + (dstWidth * dstHeight + dstHeight) + 4;
                                // IHDR, PLTE, IDAT and IEND, plus tRNS when present; each chunk
                                // adds 12 bytes of length, type and CRC.
                                int chunkCount = 4;
                                int total = ihdrLen + plteLen + idatLen + iendLen;
                                if (trnsLen > 0) {
                                    chunkCount++;
                                    total += trnsLen;
                                }
                                // Room for the 8-byte signature.
                                total += 8;
                                byte out[] = new byte[total + chunkCount * 12];
                                // Copies the signature, IHDR length and type and IHDR data, but
                                // not its CRC, which changes with the new size.
                                System.arraycopy(png, 0, out, 0, ihdrLen + 8 + 8);
                                int outPos = 0 + (ihdrLen + 8 + 8);
                                // Offsets 16 and 20 are the width and height fields: 8 signature
                                // bytes, 4 length and 4 type bytes come first.
                                ResourceLoader.writeInt(dstWidth, out, 16);
                                ResourceLoader.writeInt(dstHeight, out, 20);
                                // The CRC covers the chunk type and data, from offset 12 over
                                // ihdrLen + 4 bytes.
                                ResourceLoader.writeInt(loader.crc32(out, 12, ihdrLen + 4), out, outPos);
                                outPos += 4;
                                // PLTE is copied whole, CRC included; resampling only moves
                                // palette indices, so the palette stays valid.
                                System.arraycopy(png, pltePos, out, outPos, plteLen + 12);
                                outPos += plteLen + 12;
                                if (trnsLen > 0) {
                                    System.arraycopy(png, trnsPos, out, outPos, trnsLen + 12);
                                    outPos += trnsLen + 12;
                                }
                                // The IDAT chunk gets a new length and type; its data begins at
                                // dataStart.
                                ResourceLoader.writeInt(idatLen, out, outPos);
                                outPos += 4;
                                ResourceLoader.writeInt(0x49444154, out, outPos);
                                outPos += 4;
                                int dataStart = outPos;

                                // The source pixels are read as one stored (uncompressed) deflate block.
                                int src = idatPos + 8;
                                int dst = dataStart;
                                // The first three bytes are the two zlib header bytes and the
                                // stored block's final/type byte, reused from the source. This
                                // path expects the source IDAT to be one stored block with one
                                // byte per pixel.
                                System.arraycopy(png, src, out, dst, 3);
                                dst += 3;
                                int rawLen;
                                // LEN and its one's complement NLEN; the cast means the raw data
                                // (height × (width + 1)) must fit in 16 bits.
                                ResourceLoader.writeShort((short) (rawLen = dstWidth * dstHeight + dstHeight), out, dst);
                                dst += 2;
                                ResourceLoader.writeShort((short) ~rawLen, out, dst);
                                dst += 2;
                                // src now points at the first source row's filter byte.
                                src += 7;

                                // Nearest-neighbour resampling with error accumulators.
                                int srcWidth2 = srcWidth << 1;
                                int srcHeight2 = srcHeight << 1;
                                int srcRow = 0;
                                int srcStride = srcWidth + 1;
                                int dstWidth2 = dstWidth << 1;
                                int dstHeight2 = dstHeight << 1;
                                int dstRow = 0;
                                int dstStride = dstWidth + 1;
                                int yError = srcHeight;
                                boolean done = false;
                                while (!done) {
                                    yError += dstHeight2;
                                    while (yError > srcHeight2) {
                                        yError -= srcHeight2;
                                        int srcCol = 0;
                                        int dstCol = 0;
                                        int xError = srcWidth;
                                        boolean rowDone = false;
                                        while (!rowDone) {
                                            xError += dstWidth2;
                                            while (xError > srcWidth2) {
                                                xError -= srcWidth2;
                                                // The + 1 skips each row's filter byte on both
                                                // sides, and both strides include that byte. Output
                                                // filter bytes are never written and stay 0 from the
                                                // new array, meaning filter type None.
                                                out[dst + dstCol + dstRow * dstStride + 1] = png[src + srcCol
                                                        + srcRow * srcStride + 1];
                                                // Stopping at dstWidth keeps the row from writing
                                                // into the next row's filter byte.
                                                if (++dstCol >= dstWidth) {
                                                    rowDone = true;
                                                    break;
                                                }
                                            }
                                            srcCol++;
                                        }
                                        // Leaving once every output row is written keeps src from
                                        // reading past the source rows that are needed.
                                        if (++dstRow >= dstHeight) {
                                            done = true;
                                            break;
                                        }
                                    }
                                    srcRow++;
                                }

                                // Adler-32 of the raw scanlines
                                int adlerPos = dst + rawLen;
                                // The checksum covers the raw scanlines only, so p skips the 7
                                // header bytes.
                                int remaining = rawLen;
                                int p = dataStart + 7;
                                int sum1 = 1;
                                int sum2 = 0;
                                while (remaining-- > 0) {
                                    sum1 = (sum1 + (out[p++] & 0xff)) % 65521;
                                    sum2 = (sum2 + sum1) % 65521;
                                }
                                // Adler-32 stores sum2 in the high half and sum1 in the low half;
                                // the sums start at 1 and 0 and are kept modulo 65521.
                                ResourceLoader.writeInt(sum2 << 16 | sum1, out, adlerPos);
                                // The IDAT CRC covers its type and data, from dataStart - 4 over
                                // idatLen + 4 bytes.
                                int crc = loader.crc32(out, dataStart - 4, idatLen + 4);
                                int endPos = dataStart + idatLen;
                                ResourceLoader.writeInt(crc, out, endPos);
                                endPos += 4;
                                // IEND is copied whole, CRC included, to end the file.
                                System.arraycopy(png, iendPos, out, endPos, iendLen + 12);
                                (images)[0][metaSlot] = Image.createImage(out, 0, out.length);
                            }
                        }
                    }
                }
            } else {
                (images)[0][metaSlot] = ResourceLoader.loadImage(id);
                // Only this path, with no flag mapping, reports a failed load as false.
                if ((images)[0][metaSlot] == null)
                    return false;
            }
        }
        // Also true when the slot was already filled, or when a scaled copy left it empty.
        return true;
    }

    /**
     * Frees the image slot belonging to the given id.
     */
    public static final boolean unloadImage(int id) {
        int slot;
        // Same lookup as loadImage, so ids map to the same slot.
        for (slot = 0; slot < 61 && id != ShortCodeTable.slotImageIds[slot]; slot++) {
            ;
        }
        if (61 == slot) {
            return false;
        }
        // Drops the slot's reference; a later loadImage loads it again.
        images[0][slot] = null;
        return true;
    }

    /**
     * Renders one scene entry at the requested position. Flag 0x4000 on the scene id
     * draws the entry mirrored around x.
     */
    public static final void drawScene(
            javax.microedition.lcdui.Graphics g,
            int sceneId,
            int entryIndex,
            int x,
            int y) {
        // A negative scene id draws nothing.
        if (sceneId < 0) {
            return;
        }
        if ((sceneId & 0x4000) != 0) {
            // -16385 is ~0x4000, so this clears the mirror bit to get the scene index.
            int scene = sceneId & -16385;
            Image slotImages[] = images[0];
            short frameTable[][] = frames;
            short ops[] = entryData[scene];
            int l = entryOffsets[scene][entryIndex];
            int end = getEntryEnd(scene, entryIndex);
            // Each op is read at l and skipped by its stored size until the entry's end.
            for (; l < end; l += getOpSize(ops[l])) {
                short op;
                if ((op = ops[l]) == 0 || op == 11) {
                    // Operand +3 is the frame index; the frame row gives the image slot and the
                    // source region.
                    short frame[] = frameTable[ops[l + 3]];
                    // A frame whose image slot is empty is skipped.
                    Image image = slotImages[frame[0] & 0xffff];
                    if (image != null) {
                        // Mirroring places the region's right edge at x - offset: x 100, offset 10
                        // and width 20 give 70, so the region spans 70..90.
                        int imageX = x - ops[l + 1] - frame[3];
                        int imageY = y + ops[l + 2];
                        // 2 = mirrored region, 0 = untransformed
                        int transform = op == 0 ? 2 : 0;
                        g.drawRegion(image, frame[1], frame[2], frame[3], frame[4], transform, imageX, imageY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else if (op != 2 && op != 7) {
                    switch (op) {
                        case 10: // '\n'
                            // The colour stays set on g for every later op in the entry, and after
                            // it.
                            setPaletteColor(g, ops[l + 1]);
                            break;

                        case 3: // '\003'
                        case 5: // '\005'
                        {
                            // A mirrored box starts at x minus its right edge, left + width.
                            int i3 = x - (ops[l + 1] + ops[l + 3]);
                            int i4 = y + ops[l + 2];
                            // MIDP outlines cover width + 1 by height + 1 pixels, so subtracting 1
                            // makes an outline match the filled size of ops 4 and 6.
                            int i5 = ops[l + 3] - 1;
                            int l2 = ops[l + 4] - 1;
                            if (op == 3)
                                g.drawRect(i3, i4, i5, l2);
                            else
                                g.drawArc(i3, i4, i5, l2, 0, 360);
                            break;
                        }

                        case 4: // '\004'
                        case 6: // '\006'
                        {
                            int j3 = x - (ops[l + 1] + ops[l + 3]);
                            int j4 = y + ops[l + 2];
                            int j5 = ops[l + 3];
                            int j2 = ops[l + 4];
                            if (op == 4)
                                g.fillRect(j3, j4, j5, j2);
                            else
                                g.fillArc(j3, j4, j5, j2, 0, 360);
                            break;
                        }

                        case 8: // '\b'
                            // Each end of the line is mirrored on its own.
                            g.drawLine(x - ops[l + 1], y + ops[l + 2], x - ops[l + 3], y + ops[l + 4]);
                            break;
                    }
                }
            }
            return;
        }
        {
            Image slotImages[] = images[0];
            short frameTable[][] = frames;
            short ops[] = entryData[sceneId];
            int l = entryOffsets[sceneId][entryIndex];
            int end = getEntryEnd(sceneId, entryIndex);
            for (; l < end; l += getOpSize(ops[l])) {
                short op;
                if ((op = ops[l]) == 0 || op == 11) {
                    short frame[] = frameTable[ops[l + 3]];
                    Image image = slotImages[frame[0] & 0xffff];
                    if (image != null) {
                        // Unmirrored ops simply add their offsets to x and y.
                        int imageX = x + ops[l + 1];
                        int imageY = y + ops[l + 2];
                        // 0 = untransformed, 2 = mirrored region
                        int transform = op == 0 ? 0 : 2;
                        g.drawRegion(image, frame[1], frame[2], frame[3], frame[4], transform, imageX, imageY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else if (op != 2 && op != 7) {
                    switch (op) {
                        case 10: // '\n'
                            setPaletteColor(g, ops[l + 1]);
                            break;

                        case 3: // '\003'
                        case 5: // '\005'
                        {
                            int i3 = x + ops[l + 1];
                            int i4 = y + ops[l + 2];
                            // The same minus-one adjustment as in the mirrored branch keeps
                            // outline and fill sizes equal.
                            int i5 = ops[l + 3] - 1;
                            int l2 = ops[l + 4] - 1;
                            if (op == 3)
                                g.drawRect(i3, i4, i5, l2);
                            else
                                g.drawArc(i3, i4, i5, l2, 0, 360);
                            break;
                        }

                        case 4: // '\004'
                        case 6: // '\006'
                        {
                            int j3 = x + ops[l + 1];
                            int j4 = y + ops[l + 2];
                            int j5 = ops[l + 3];
                            int j2 = ops[l + 4];
                            if (op == 4)
                                g.fillRect(j3, j4, j5, j2);
                            else
                                g.fillArc(j3, j4, j5, j2, 0, 360);
                            break;
                        }

                        case 8: // '\b'
                            // Both points are offset from x,y with no change.
                            g.drawLine(x + ops[l + 1], y + ops[l + 2], x + ops[l + 3], y + ops[l + 4]);
                            break;
                    }
                }
            }
        }

    }

    /**
     * Returns the directory entry count for the requested scene/mode.
     */
    public static final int getEntryCount(int sceneId) {
        // Masking the mirror bit lets a mirrored id query the same scene.
        return entryIds[sceneId & -16385].length;
    }

    /**
     * Returns the raw directory value for the requested scene/mode.
     */
    public static final short getEntryValue(int sceneId, int entryIndex) {
        // Returns the id read from the scene resource for that entry.
        return entryIds[sceneId & -16385][entryIndex];
    }

    /**
     * Returns the left edge used for sprite layout.
     */
    private static final int getOpLeft(short[] elemOps, int l) {
        // The four layout helpers give an op's box in scene units from its stored operands;
        // drawing ops use operand +1 as left.
        switch (elemOps[l]) {
            case 0: // '\0'
            case 11: // '\013'
                return elemOps[l + 1];

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 12: // '\f'
                return elemOps[l + 1];

            case 8: // '\b'
                // A line's left edge is the smaller of its two x values.
                short first = elemOps[l + 1];
                short second = elemOps[l + 3];
                if (first < second) {
                    return first;
                }
                return second;

            case 7: // '\007'
                return elemOps[l + 1];

            case 9: // '\t'
                return elemOps[l + 1];
        }
        // Any other opcode, 10 included, counts as 0.
        return 0;
    }

    /**
     * Returns the top edge used for sprite layout.
     */
    private static final int getOpTop(short[] elemOps, int l) {
        switch (elemOps[l]) {
            case 0: // '\0'
            case 11: // '\013'
                return elemOps[l + 2];

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 12: // '\f'
                return elemOps[l + 2];

            case 8: // '\b'
                // A line's top is the smaller of its two y values.
                return elemOps[l + 2] >= elemOps[l + 4] ? elemOps[l + 4] : elemOps[l + 2];

            case 7: // '\007'
                return elemOps[l + 2];

            case 9: // '\t'
                return elemOps[l + 2];
        }
        return 0;
    }

    /**
     * Returns the width used for sprite layout.
     */
    private static final int getOpWidth(short[] elemOps, int l) {
        switch (elemOps[l]) {
            case 0: // '\0'
            case 11: // '\013'
                short frameIndex = elemOps[l + 3];
                // An image op is as wide as its frame region, column 3 of the frame row.
                return frames[frameIndex & 0xffff][3];

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                return elemOps[l + 3];

            case 8: // '\b'
                // A line's width is the distance between its x values, never negative.
                int i = Math.abs(elemOps[l + 1] - elemOps[l + 3]);
                return i;

            case 12: // '\f'
                // For op 12 this is the signed span from the first x to the second, which
                // drawSceneFlipped uses as the triangle's horizontal leg.
                return elemOps[l + 3] - elemOps[l + 1];

            case 9: // '\t'
                return 0;

            case 7: // '\007'
                return 0;
        }
        // Any other opcode has no width.
        return 0;
    }

    /**
     * Returns the height used for sprite layout.
     */
    private static final int getOpHeight(short[] elemOps, int l) {
        switch (elemOps[l]) {
            case 0: // '\0'
            case 11: // '\013'
                short frameIndex = elemOps[l + 3];
                // An image op is as tall as its frame region, column 4 of the frame row.
                return frames[frameIndex & 0xffff][4];

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                return elemOps[l + 4];

            case 8: // '\b'
                int i = Math.abs(elemOps[l + 2] - elemOps[l + 4]);
                return i;

            case 12: // '\f'
                // Signed span from the first y to the second, as with the width of op 12.
                return elemOps[l + 4] - elemOps[l + 2];

            case 9: // '\t'
                return 0;

            case 7: // '\007'
                return 0;
        }
        return 0;
    }

    /**
     * Returns the horizontal extent of the first entry of scene 120.
     */
    public static final int getContentWidth() {
        // Extremes start at the opposite limits so the first op sets both.
        int left = 0x7fffffff;
        int right = 0x80000000;
        short ops[] = entryData[120];
        int j = entryOffsets[120][0];
        int k = getEntryEnd(120, 0);
        // An empty entry gives 0 rather than the difference of the two limits.
        if (j == k) return 0;
        while (j < k) {
            // Colour ops have no box and are skipped. A box at left 5 width 10 plus a line from x
            // 2 to x 8 give left 2, right 15, width 13.
            if (ops[j] != 10) {
                int l = getOpLeft(ops, j);
                int opright = l + getOpWidth(ops, j);
                if (l < left)
                    left = l;
                if (opright > right)
                    right = opright;
            }
            j += getOpSize(ops[j]);
        }
        return right - left;
    }

    /**
     * Returns the vertical extent of one scene entry.
     */
    public static final int getFrameHeight(int sceneId, int entryIndex) {
        // This gives the vertical extent: bottom minus top over every non-colour
        // op.
        sceneId &= -16385;
        // As in getContentWidth, the first op sets both extremes.
        int top = 0x7fffffff;
        int bottom = 0x80000000;
        short ops[] = entryData[sceneId];
        int l = entryOffsets[sceneId][entryIndex];
        int opEnd = getEntryEnd(sceneId, entryIndex);
        // An empty entry gives 0 rather than the difference of the limits.
        if (l == opEnd) return 0;
        for (int i3 = l; i3 < opEnd; i3 += getOpSize(ops[i3])) {
            if (ops[i3] != 10) {
                int j = getOpTop(ops, i3);
                int opBottom = j + getOpHeight(ops, i3);
                if (j < top)
                    top = j;
                if (opBottom > bottom)
                    bottom = opBottom;
            }
        }
        return bottom - top;
    }

    /**
     * Returns the first image referenced by the given entry of scene 125.
     */
    public static final javax.microedition.lcdui.Image getFrameImage(int entryIndex) {
        // Index of the single row of image slots.
        int i = 0;
        short ops[] = entryData[125];
        int k = entryOffsets[125][entryIndex];
        int opEnd = getEntryEnd(125, entryIndex);
        for (; k < opEnd; k += getOpSize(ops[k])) {
            short op;
            // The first image op in the entry decides the result.
            if ((op = ops[k]) == 0 || op == 11) {
                short frameIndex = ops[k + 3];
                short slot = frames[frameIndex][0];
                return images[i][slot];
            }
        }

        // Also null when the entry holds no image op; a found slot that is empty returns null as
        // well.
        return null;
    }

    /**
     * Renders a scene with runtime scaling and optional horizontal flip.
     */
    public static final void drawSceneFlipped(
            javax.microedition.lcdui.Graphics g,
            int sceneId,
            int x,
            int y,
            int scaledWidth,
            int scale,
            boolean mirrored) {
        if (sceneId < 0) {
            return;
        }
        // The clip is saved here and set back at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        short words[] = entryData[sceneId];
        // Only entry 0 of the scene is drawn.
        int pos = entryOffsets[sceneId][0];
        int end = getEntryEnd(sceneId, 0);
        for (; pos < end; pos += getOpSize(words[pos])) {
            short op;
            // Image ops 0 and 11 are skipped; this method draws only colours and shapes.
            if ((op = words[pos]) != 0 && op != 11) {
                if (op == 10) {
                    setPaletteColor(g, words[pos + 1]);
                    continue;
                }
                if (op == 2 || op == 7) {
                    continue;
                }
                // scaledWidth is the horizontal 16.16 factor and scale the vertical one. Adding
                // 0xffff before the shift rounds positive values up: left 3 at 0.5 is 1.5 and
                // becomes 2.
                int left = FixedMath.mul16(getOpLeft(words, pos) << 16, scaledWidth) + 0xffff >> 16;
                int top = FixedMath.mul16(getOpTop(words, pos) << 16, scale) + 0xffff >> 16;
                int width = FixedMath.mul16(getOpWidth(words, pos) << 16, scaledWidth) + 0xffff >> 16;
                int height = FixedMath.mul16(getOpHeight(words, pos) << 16, scale) + 0xffff >> 16;
                // Lines and triangles negate both left and their signed span. Boxes are shifted so
                // their right edge lands at -left: left 5 with width 10 becomes -15, spanning
                // -15..-5.
                if (mirrored) {
                    if (op == 8 || op == 12) {
                        left = -left;
                        width = -width;
                    } else {
                        left = -left - width;
                    }
                }
                switch (op) {
                    case 3: // '\003'
                        g.drawRect(x + left, y + top, width, height);
                        break;

                    case 4: // '\004'
                        g.fillRect(x + left, y + top, width, height);
                        break;

                    case 5: // '\005'
                        g.drawArc(x + left, y + top, width, height, 0, 360);
                        break;

                    case 6: // '\006'
                        g.fillArc(x + left, y + top, width, height, 0, 360);
                        break;

                    case 8: // '\b'
                        g.drawLine(x + left, y + top, x + left + width, y + top + height);
                        break;

                    case 12: // '\f'
                        // The vertices are the first point, the second point and the point below
                        // the first, so the right angle sits at the bottom-left corner, or
                        // bottom-right when mirrored.
                        g.fillTriangle(x + left, y + top, x + left + width, y + top + height, x + left, y + top + height);
                        break;
                }
            }
        }

        // Puts back the clip saved at the start.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

}
