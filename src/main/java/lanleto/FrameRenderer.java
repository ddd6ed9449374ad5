package lanleto;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and draws the command-based parts.
 * <p>
 * Command ids: 0 draws an image region, 11 draws an image region flipped, 3 draws a rectangle,
 * 4 fills a rectangle, 5 draws an ellipse, 6 fills an ellipse, 7 holds the anchor, 8 draws a line,
 * 10 sets the palette color, 12 fills a right triangle. 1, 2 and 9 draw nothing.
 */
public final class FrameRenderer implements LookupTable
{
    // Declaration of static fields.:
    private static byte[] palette;        // Memory for the palette (RGB triples).
    private static short[][] regions;     // Memory for the regions: image index, x, y, width, height.
    private static Image[][] images = new Image[1][34]; // Loaded images, indexed like LookupTable.slotImageIds.

    private static short[][] frameDurations;  // Piece (frame) durations. Indexed by partId.
    private static short[][] partOffsets; // Memory for the part offsets. Indexed by partId.

    private static short[][] commands;    // Collection of the interpreted commands per part.
    // Size is variable per part.

    // A static class: the private constructor keeps it from being instantiated.
    private FrameRenderer() // Declared with "private" so no one can instantiate us.
    {
    }

    public final static boolean loadPalette(ResourceLoader imageLoader)
    {
        // color.bin: Assets 36 is ResourceTable 56.
        DataInputStream dataInputStream = new DataInputStream(imageLoader.openResource(56));

        palette = new byte[Assets.sizes[36]];
        try
        {
            dataInputStream.read(palette);
            dataInputStream.close();
        } catch (Throwable e)
        {
            return false;
        }

        return true;
    }

    /**
     * Each palette entry is three bytes, red then green then blue. For example, index 2 reads
     * bytes 6, 7 and 8. The & 0xFF turns signed Java bytes into 0..255.
     */
    final static public void setPaletteColor(Graphics g, int colorIndex)
    {
        colorIndex *= 3;
        g.setColor(palette[colorIndex] & 0xFF, palette[colorIndex + 1] & 0xFF, palette[colorIndex + 2] & 0xFF);
    }

    public final static boolean loadRegions(ResourceLoader imageLoader)
    {
        try
        {
            // There are 304 region records, each 9 bytes in the file: an unsigned byte image index
            // and four shorts.
            short[][] localRegions = new short[ // Image region Id and
                    304][ // corresponding dimensions
                    5];

            // Get DataInputStream on JAR file.
            // image.bin: Assets 56 is ResourceTable 76.
            DataInputStream dataInputStream = new DataInputStream(imageLoader.openResource(76));

            for (int regionIndex = 0; regionIndex < 304; ++regionIndex)
            {
                localRegions[regionIndex][0] = (short) (dataInputStream.readUnsignedByte()); // Image Id
                localRegions[regionIndex][1] = dataInputStream.readShort(); // x
                localRegions[regionIndex][2] = dataInputStream.readShort(); // y
                localRegions[regionIndex][3] = dataInputStream.readShort(); // width
                localRegions[regionIndex][4] = dataInputStream.readShort(); // height
            }

            // The field is set only after every record is read, so a short file leaves the
            // previous table in use.
            regions = localRegions;

            // Close DataInputStream.
            dataInputStream.close();
        } catch (Throwable throwable)
        {
            return false;
        }

        return true;
    }

    public final static boolean loadCommands(ResourceLoader imageLoader)
    {
        int partIndex, cmdCount;
        DataInputStream dataInputStream;
        int pieceCount, pieceIndex, cmdIndex, cmdSize; // A part consists of pieces, a piece
        int buf; // consists of commands (commandId and
        int commandId; // its values).
        short[][] localPartIds, localPartOffsets, localCommands;

        try
        {
            dataInputStream = new DataInputStream(imageLoader.openResource(0));
            localPartIds = new short[271][];
            localPartOffsets = new short[271][];
            localCommands = new short[271][];

            // Determine the total command length of every part.
            for (partIndex = 0; ; ++partIndex)
            {
                // Stop if we reached the last part.
                if (partIndex == 271)
                {
                    break;
                }
                cmdCount = 0;

                // Get the number of pieces of this part.
                pieceCount = dataInputStream.readUnsignedByte();

                for (pieceIndex = 0; pieceIndex < pieceCount; ++pieceIndex)
                {
                    // Skip the duration of this piece.
                    dataInputStream.readShort();

                    for (cmdIndex = dataInputStream.readUnsignedByte(); cmdIndex > 0; --cmdIndex)
                    {
                        // Get the number of bytes this command holds in the file.
                        commandId = dataInputStream.readUnsignedByte();
                        switch (commandId)
                        {
                            case 0:
                            case 11:
                                cmdSize = 6;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 8:
                            case 12:
                                cmdSize = 8;
                                break;
                            case 7:
                                cmdSize = 4;
                                break;
                            case 10:
                                cmdSize = 1;
                                break;
                            default:
                                cmdSize = 0;
                        }
                        // Skip this command.
                        for (; cmdSize > 0; --cmdSize)
                        {
                            dataInputStream.readByte();
                        }

                        // Add the length of the command in shorts, its id included.
                        cmdCount += FrameRenderer.commandSize(commandId);

                    }

                }
                localPartIds[partIndex] = new short[pieceCount];
                localPartOffsets[partIndex] = new short[pieceCount];
                localCommands[partIndex] = new short[cmdCount];

            }

            // The fields are assigned only after the whole sizing pass succeeds. A failed read
            // leaves the earlier tables in place.
            frameDurations = localPartIds;
            partOffsets = localPartOffsets;
            commands = localCommands;

            // Close the stream
            dataInputStream.close();

        } catch (IOException e)
        {
            return false;
        }

        // Open the stream again and read the commands.
        try
        {
            dataInputStream = new DataInputStream(imageLoader.openResource(0));
            for (partIndex = 0; ; ++partIndex)
            {
                // Stop if we reached the last part.
                if (partIndex == 271)
                {
                    break;
                }
                // buf advances by commandSize for every command. It must end exactly at
                // commands[partIndex].length, which the first pass computed with the same rule.
                buf = 0; // write position within the command block of this part
                short[] partCommands = commands[partIndex];
                short[] piecesPartIds = frameDurations[partIndex];
                short[] piecesPartOffsets = partOffsets[partIndex];

                // Get the number of pieces of this part.
                pieceCount = dataInputStream.readUnsignedByte();

                for (pieceIndex = 0; pieceIndex < pieceCount; ++pieceIndex)
                {
                    piecesPartIds[pieceIndex] = dataInputStream.readShort();
                    // Each piece records where its commands start. partEnd treats the next piece's
                    // start as this piece's end, so offsets must rise in piece order.
                    piecesPartOffsets[pieceIndex] = (short) buf;

                    for (cmdCount = dataInputStream.readUnsignedByte(); cmdCount > 0; --cmdCount)
                    {
                        commandId = dataInputStream.readUnsignedByte();

                        switch (commandId)
                        {
                            // The file stores the region id before x and y. It goes to slot 3 so
                            // that every image command reads as id, x, y, region in memory.
                            case 0: // Image commands: the region Id comes first,
                            case 11: // then the x and y offsets.
                                partCommands[buf + 3] = dataInputStream.readShort();
                                partCommands[buf + 1] = dataInputStream.readShort();
                                partCommands[buf + 2] = dataInputStream.readShort();
                                break;
                            case 1: // These commands hold 4 values.
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 8:
                            case 12:
                                partCommands[buf + 1] = dataInputStream.readShort();
                                partCommands[buf + 2] = dataInputStream.readShort();
                                partCommands[buf + 3] = dataInputStream.readShort();
                                partCommands[buf + 4] = dataInputStream.readShort();
                                break;
                            case 7: // The anchor holds 2 values.
                                partCommands[buf + 1] = dataInputStream.readShort();
                                partCommands[buf + 2] = dataInputStream.readShort();
                                break;
                            case 10: // The palette color index.
                                partCommands[buf + 1] = (short) (dataInputStream.readUnsignedByte());
                                break;
                            default:
                                break;
                        }

                        // The id is written after its operands. The operands never touch slot buf,
                        // so the order does not matter.
                        partCommands[buf] = (short) commandId;
                        buf += FrameRenderer.commandSize(commandId);

                    }
                }
            }

            dataInputStream.close();

        } catch (IOException e)
        {
            return false;
        }

        return true;
    }


    final static private int commandSize(int commandId)
    {
        // Determine the size of the current command, including the command id.
        // Return 0 for an unknown command id.

        switch (commandId)
        {
            case 0:
            case 11:
                return 4;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 12:
                return 5;
            case 7:
                return 3;
            case 10:
                return 2;
            default:
                return 0;
        }
    }


    /**
     * frameId indexes the pieces of a part. For example, with offsets {0, 9, 14} and 20 commands,
     * frame 1 covers 9..13 and frame 2 covers 14..19.
     */
    private final static int partEnd(int partId, int frameId)
    {
        // The end offset of a frame is the start offset of the next frame, or the end of
        // the command block for the last frame.
        return ((frameId < (partOffsets[partId].length - 1))
                ?
                partOffsets[partId][frameId + 1]
                :
                commands[partId].length);
    }


    /**
     * Loads an image specified by identifier.
     *
     * @param imageId Resource Id of the image. Treat this as a final constant.
     * @return false if the id is unknown or the image could not be created.
     */
    public final static boolean loadImage(int imageId)
    {
        // The position in LookupTable.slotImageIds is the slot in images. After a full search without a
        // match, imageIndex is 34.
        int imageIndex = 0;
        Image image;

        // get index for image id from lookup table.
        while (imageIndex < 34)
        {
            if (imageId == LookupTable.slotImageIds[imageIndex])
            {
                break;
            }
            ++imageIndex;
        }

        // imagePath runs before the id check, so it also runs for unknown ids.
        ResourceLoader.imagePath(imageId);

        // Check for valid imageIndex. If we don't find a corresponding item, return an error.
        if (34 == imageIndex)
        {
            return false;
        }
        // Create a new image for index imageIndex.
        if (images[0][imageIndex] == null)
        {
            image = ResourceLoader.loadImage(imageId);
            images[0][imageIndex] = image;
            if (image == null)
            {
                return false;
            }
        }

        // Return true to indicate success
        return true;
    }


    /**
     * @param imageId Resource Id of the image. Treat this as a final constant.
     * @return success.
     */
    public final static boolean releaseImage(int imageId)
    {
        new StringBuffer().append(ResourceLoader.imagePath(imageId)).append(" resId=").append(imageId);
        int imageIndex = 0;

        // get index for image id from lookup table
        while (imageIndex < 34)
        {
            if (imageId == LookupTable.slotImageIds[imageIndex])
            {
                break;
            }
            ++imageIndex;
        }

        // check for valid imageIndex
        if (34 == imageIndex)
        {
            return false;
        }
        // Releasing an id that was never loaded, or already released, returns false.
        if (images[0][imageIndex] == null)
        {
            return false;
        }
        images[0][imageIndex] = null;
        return true;
    }


    /**
     * @param g           Graphics context.
     * @param partId      The part to draw. A negative id draws nothing.
     * @param frameId     The frame to draw.
     * @param screenPartX x coordinate of the part.
     * @param screenPartY y coordinate of the part.
     */
    public final static void drawPart(
            final Graphics g,
            final int partId,      // part ID to draw. If bit 0x4000 is
            // set, the part is mirrored along y-axis.
            final int frameId,     // The frame to draw.
            final int screenPartX, // x coordinate of the part.
            final int screenPartY  // y coordinate of the part.
    )
    {
        int partId_2;          // partId without the mirror bit
        short[] cmdBlock;
        int cmdIndex;      // the pointer within the command block
        int tmpCommandId;
        boolean mirror;        // flags whether the part should be mirrored along the y-axis
        short[][] regionsTab;    // memory of regions
        int tmpPosX, tmpPosY,  // x or y position on the screen.
        tmpWidth, tmpHeight; // width or height of the rect, ellipsis, ...
        int partEndFrame;
        int transform;
        Image[] tmpImages;
        short tmpImageRegion[];

        // Negative ids mean no part. The check must come before the mirror bit is tested, since a
        // negative int also has bit 0x4000 set.
        if (partId < 0)
        {
            return;
        }

        // Mirror the part if the mirror bit is set.
        if ((partId & 0x4000) != 0)
        {
            mirror = true;
            partId_2 = partId & ~0x4000;
        } else
        {
            mirror = false;
            partId_2 = partId;
        }

        // Local variable assignment
        tmpImages = images[0];
        regionsTab = regions;
        cmdBlock = commands[partId_2];
        cmdIndex = partOffsets[partId_2][frameId];
        partEndFrame = FrameRenderer.partEnd(partId_2, frameId);

        // Process all commands per frame
        //////////////////////////////////////////////////////////
        for (; cmdIndex < partEndFrame; cmdIndex += commandSize(tmpCommandId))
        {
            tmpCommandId = cmdBlock[cmdIndex];
            switch (tmpCommandId)
            {
                case 0:
                case 11:
                    tmpImageRegion = regionsTab[cmdBlock[cmdIndex + 3]];
                    // Regions whose image is not loaded are skipped silently, so frames can be
                    // drawn while their images are still loading.
                    if (null != (tmpImages[tmpImageRegion[0] & 0xFFFF]))
                    {
                        if (mirror)
                        {
                            // Mirroring reflects the region about screenPartX, so its right edge
                            // lands where the left edge was reflected. For example, x 100, offset
                            // 10, width 20 draws at 70..90 instead of 110..130.
                            tmpPosX = screenPartX - cmdBlock[cmdIndex + 1] - tmpImageRegion[3];
                        } else
                        {
                            tmpPosX = screenPartX + cmdBlock[cmdIndex + 1];
                        }
                        tmpPosY = screenPartY + cmdBlock[cmdIndex + 2];
                        // Command 11 draws the region flipped; mirroring the part toggles the flip.
                        transform = ((tmpCommandId == 0) == mirror) ? 2 : 0;
                        g.drawRegion(tmpImages[tmpImageRegion[0] & 0xFFFF],
                                tmpImageRegion[1], tmpImageRegion[2],
                                tmpImageRegion[3], tmpImageRegion[4],
                                transform, // Transformation
                                tmpPosX,
                                tmpPosY,
                                Graphics.TOP | Graphics.LEFT
                        );
                    }
                    break;
                case 10:
                    setPaletteColor(g, cmdBlock[cmdIndex + 1]);
                    break;
                case 3: // Here begins the shape stuff
                case 4:
                case 5:
                case 6:
                    tmpWidth = cmdBlock[cmdIndex + 3];
                    tmpHeight = cmdBlock[cmdIndex + 4];
                    if (mirror)
                    {
                        // This follows the same reflection rule as images. The shape's right edge
                        // is placed at screenPartX minus its offset.
                        tmpPosX = screenPartX - (cmdBlock[cmdIndex + 1] + tmpWidth);
                    } else
                    {
                        tmpPosX = screenPartX + cmdBlock[cmdIndex + 1];
                    }
                    tmpPosY = screenPartY + cmdBlock[cmdIndex + 2];
                    switch (tmpCommandId)
                    {
                        case 3:
                            // MIDP outlines cover width+1 by height+1 pixels, so 1 is subtracted
                            // to keep the outline the same size as the filled shape.
                            g.drawRect(tmpPosX, tmpPosY, tmpWidth - 1, tmpHeight - 1);
                            break;
                        case 4:
                            g.fillRect(tmpPosX, tmpPosY, tmpWidth, tmpHeight);
                            break;
                        case 5:
                            g.drawArc(tmpPosX, tmpPosY, tmpWidth - 1, tmpHeight - 1, 0, 360);
                            break;
                        case 6:
                            g.fillArc(tmpPosX, tmpPosY, tmpWidth, tmpHeight, 0, 360);
                            break;
                    }
                    break;
                case 8:
                    if (mirror)
                    {
                        // Both end points are reflected about screenPartX, while y is unchanged.
                        g.drawLine(screenPartX - cmdBlock[cmdIndex + 1],
                                screenPartY + cmdBlock[cmdIndex + 2],
                                screenPartX - cmdBlock[cmdIndex + 3],
                                screenPartY + cmdBlock[cmdIndex + 4]);
                    } else
                    {
                        g.drawLine(screenPartX + cmdBlock[cmdIndex + 1],
                                screenPartY + cmdBlock[cmdIndex + 2],
                                screenPartX + cmdBlock[cmdIndex + 3],
                                screenPartY + cmdBlock[cmdIndex + 4]);
                    }
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * Returns the number of pieces of a part. The mirror bit 0x4000 is ignored.
     */
    public final static int getFrameCount(int partId)
    {
        // This is the number of pieces, which is also the number of valid frameId values for
        // drawPart.
        return frameDurations[partId & ~0x4000].length;
    }

    /**
     * Returns how long the piece shows, from {@link #frameDurations}.
     *
     * @param partIndex      The part. The mirror bit 0x4000 is ignored.
     * @param partListOffset The piece index. Call <code>getFrameCount(partId)</code> to determine the number
     *                       of pieces.
     */
    public final static short getFrameDuration(int partIndex, int partListOffset)
    {
        return frameDurations[partIndex & ~0x4000][partListOffset];
    }


    /**
     * This returns the vertical start offset, which is slot 2. For a line it
     * returns the smaller of its two y values. Ids not listed give 0.
     */
    final static private int commandTop(short[] frameCmds, int cmdPos)
    {
        // Read the vertical start offset of the current command.
        switch (frameCmds[cmdPos])
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 11:
            case 12:
                return frameCmds[cmdPos + 2];
            case 8:
                return (frameCmds[cmdPos + 2] < frameCmds[cmdPos + 4]
                        ? frameCmds[cmdPos + 2] : frameCmds[cmdPos + 4]);
        }
        return 0;
    }


    /**
     * This returns the vertical extent. For image commands it is the region
     * height, slot 4 of the region. For a line it is the distance between its y values. For
     * command 12 it is y2 - y1, which can be negative.
     */
    final static private int commandHeight(short[] frameCmds, int cmdPos)
    {
        // Read the vertical extent of the command.
        switch (frameCmds[cmdPos])
        {
            case 0:
            case 11:
                return regions[frameCmds[cmdPos + 3] & 0xFFFF][4];
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return frameCmds[cmdPos + 4];
            case 8:
                return Math.abs(frameCmds[cmdPos + 2] - frameCmds[cmdPos + 4]);
            case 9:
                return 0;
            case 12:
                return frameCmds[cmdPos + 4] - frameCmds[cmdPos + 2];

        }
        return 0;
    }


    /**
     * This scans only frame 0 of part 226 and returns the smallest vertical start. An empty frame
     * gives 0. A frame holding only color commands leaves the result at Integer.MAX_VALUE.
     */
    final static public int getTopMargin()
    {
        int minLeft = Integer.MAX_VALUE;
        short[] cmds = commands[226];
        int idxCmd = partOffsets[226][0];
        int cmdBlockEnd = partEnd(226, 0);
        int left;

        if (idxCmd == cmdBlockEnd)
        {
            return 0;
        }

        while (idxCmd < cmdBlockEnd)
        {
            switch (cmds[idxCmd])
            {
                // Color commands have no position, so they are kept out of the minimum.
                case 10:
                    break;
                default:
                    left = commandTop(cmds, idxCmd);
                    if (left < minLeft)
                    {
                        minLeft = left;
                    }
            }
            idxCmd += commandSize(cmds[idxCmd]);
        }

        return minLeft;
    }


    /**
     * See also {@link #partEnd(int, int)}.
     *
     * @param partId  The part ID. The mirror bit 0x4000 is ignored.
     * @param frameId The frame.
     * @return the vertical extent of the frame, 0 for an empty frame.
     */
    final static public int getExtent(final int partId, final int frameId)
    {
        final int CMD_POS = 0;
        int extent, width;
        int commandWidth;
        int idxCmd, cmdBlockEnd, partId_2;

        short[] cmds;

        // Only the part's geometry matters here. Mirroring is horizontal, so the bit is dropped.
        partId_2 = partId & ~0x4000;

        cmds = commands[partId_2];
        extent = Integer.MAX_VALUE;
        width = Integer.MIN_VALUE;
        idxCmd = partOffsets[partId_2][frameId];
        cmdBlockEnd = partEnd(partId_2, frameId);
        if (idxCmd == cmdBlockEnd)
        {
            return 0;
        }

        while (idxCmd < cmdBlockEnd)
        {
            switch (cmds[CMD_POS + idxCmd])
            {
                case 10:
                    break;
                default:
                    // extent tracks the smallest top and width tracks the largest bottom, despite
                    // their names. For example, commands at top 5 with height 10 and at top 2 with
                    // height 4 give 15 - 2 = 13.
                    commandWidth = FrameRenderer.commandTop(cmds, idxCmd);
                    if (commandWidth < extent)
                    {
                        extent = commandWidth;
                    }
                    commandWidth += FrameRenderer.commandHeight(cmds, idxCmd);
                    if (commandWidth > width)
                    {
                        width = commandWidth;
                    }

            }
            idxCmd += commandSize(cmds[CMD_POS + idxCmd]);
        }

        return width - extent;
    }


    /**
     * Only the first anchor command of the frame counts. When the part is mirrored, its x is
     * negated to match drawPart. If no anchor is found, anchor is set to 0,0 and false is
     * returned.
     */
    final static public boolean getAnchor(final int anchor[],
                                           final int partId, // part ID to draw. If bit 0x4000 is
                                           // set, the part is mirrored along y-axis.
                                           final int frameId)
    {
        final int ANCHOR_ID = 7;
        int idxCmd, cmdBlockEnd, partId_2;
        short[] cmdBlock;
        boolean mirror;

        // Mirror the anchor if the mirror bit is set.
        if ((partId & 0x4000) != 0)
        {
            mirror = true;
            partId_2 = partId & ~0x4000;
        } else
        {
            mirror = false;
            partId_2 = partId;
        }

        // Local variable assignment
        cmdBlock = commands[partId_2];
        idxCmd = partOffsets[partId_2][frameId];
        cmdBlockEnd = FrameRenderer.partEnd(partId_2, frameId);

        // Process all commands per frame
        //////////////////////////////////////////////////////////
        while (idxCmd < cmdBlockEnd)
        {
            if (ANCHOR_ID == cmdBlock[idxCmd])
            {
                anchor[0] = cmdBlock[idxCmd + 1];
                anchor[1] = cmdBlock[idxCmd + 2];
                if (mirror)
                {
                    anchor[0] = -anchor[0];
                }
                return true;
            }
            idxCmd += commandSize(cmdBlock[idxCmd]);
        }
        anchor[0] = 0;
        anchor[1] = 0;
        return false;
    }

    // Other part methods.

    public final static void drawScaledPart(
            final Graphics g,
            final int partId,      // part ID to draw. A negative id draws nothing.
            final int x, // x coordinate of the part.
            final int y, // y coordinate of the part.
            int scaleWidth,
            int scaleHeight,
            boolean mirror
    )
    {
        final int FIXED_POINT_PRECISION = 16;
        int idxCmd; // the pointer within the command block
        short cmd;
        int l, t,  // scaled x or y offset of the shape.
                w, h; // scaled width or height of the rect, ellipsis, ...
        int clipX, clipY, clipW, clipH; // coordinates and extent of clipping
        short[] cmds; // Command block
        int cmdBlockEnd; // end of current block

        if (partId < 0)
        {
            return;
        }

        // save clipping rectangle
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();

        cmds = commands[partId];
        idxCmd = partOffsets[partId][0];
        cmdBlockEnd = partEnd(partId, 0);
        // Process all commands of the first frame; images are not drawn.
        //////////////////////////////////////////////////////////
        while (idxCmd < cmdBlockEnd)
        {
            cmd = cmds[idxCmd];
            // Image commands are skipped entirely, as are commands 2 and 7, which have nothing to
            // draw.
            if (cmd != 0 && cmd != 11)
            {
                if (cmd == 10)
                {
                    setPaletteColor(g, cmds[idxCmd + 1]);
                } else if (cmd != 2 && cmd != 7)
                {
                    // Horizontal start offset of the command.
                    switch (cmd)
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                        case 11:
                        case 12:
                            l = cmds[idxCmd + 1];
                            break;
                        case 8:
                            l = cmds[idxCmd + 1] < cmds[idxCmd + 3] ? cmds[idxCmd + 1] : cmds[idxCmd + 3];
                            break;
                        default:
                            l = 0;
                    }
                    // Adding 65535 before the shift rounds any fraction up for non-negative
                    // values. For example, 0x28001 becomes 3.
                    l = (FixedMath.mul16(l << FIXED_POINT_PRECISION, scaleWidth) + 65535) >> FIXED_POINT_PRECISION;
                    t = (FixedMath.mul16(commandTop(cmds, idxCmd) << FIXED_POINT_PRECISION, scaleHeight)
                            + 65535) >> FIXED_POINT_PRECISION;

                    // Horizontal extent of the command.
                    switch (cmd)
                    {
                        case 0:
                        case 11:
                            w = regions[cmds[idxCmd + 3] & 0xFFFF][3];
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            w = cmds[idxCmd + 3];
                            break;
                        case 8:
                            w = Math.abs(cmds[idxCmd + 1] - cmds[idxCmd + 3]);
                            break;
                        case 9:
                            w = 0;
                            break;
                        case 12:
                            w = cmds[idxCmd + 3] - cmds[idxCmd + 1];
                            break;
                        default:
                            w = 0;
                    }
                    w = (FixedMath.mul16(w << FIXED_POINT_PRECISION, scaleWidth) + 65535) >> FIXED_POINT_PRECISION;
                    h = (FixedMath.mul16(commandHeight(cmds, idxCmd) << FIXED_POINT_PRECISION, scaleHeight)
                            + 65535) >> FIXED_POINT_PRECISION;

                    if (mirror)
                    {
                        if (cmd != 8 && cmd != 12)
                        {
                            // A shape with a width is reflected whole, so its right edge moves to
                            // -l.
                            l = -l - w;
                        } else
                        {
                            // Lines and triangles keep their start point and run the other way.
                            l = -l;
                            w = -w;
                        }
                    }
                    switch (cmd)
                    {
                        case 3:
                            g.drawRect(x + l, y + t,
                                    w, h);
                            break;
                        case 4:
                            g.fillRect(x + l, y + t,
                                    w, h);
                            break;
                        case 5:
                            g.drawArc(x + l, y + t,
                                    w, h,
                                    0, 360);
                            break;
                        case 6:
                            g.fillArc(x + l, y + t,
                                    w, h,
                                    0, 360);
                            break;
                        case 8:
                            g.drawLine(x + l, y + t,
                                    x + l + w, y + t + h);
                            break;
                        case 12:
                        {
                            int x0, y0,
                                    x1, y1;
                            boolean positiveGradient;
                            x0 = x + l;
                            x1 = x + l + w;
                            y0 = y + t;
                            y1 = y0 + h;
                            // The sign of w times h picks the corner of the right angle. A
                            // positive gradient puts the corner at (x0, y1), otherwise at (x1,
                            // y0). Mirroring flips the choice so the corner stays on the same
                            // visual side.
                            positiveGradient = (w > 0) && (h > 0)
                                    || (w < 0) && (h < 0);
                            if (mirror)
                            {
                                positiveGradient = !positiveGradient;
                            }
                            if (positiveGradient)
                            {
                                g.fillTriangle(x0, y0, x1, y1, x0, y1);
                                break;
                            }
                            g.fillTriangle(x0, y0, x1, y1, x1, y0);
                            break;
                        }
                        default:
                    }
                }
            }

            // Commands with an unknown id have size 0 and do not move idxCmd.
            idxCmd += commandSize(cmd);
        }
        // restore clipping rectangle
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
