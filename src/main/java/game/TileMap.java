/*
 * Holds tile-drawing tables and lazily loaded game data in one shared instance. loadBase reads the
 * tile hierarchy from resource d.x: groups of cells, cells of tile ids, tiles of parts, and parts
 * of image rectangles. It also reads the counts and byte offsets of the lazy entries. Callers mark
 * images, object grids, short tables and string lists with the request methods; loadQueued then
 * frees everything unmarked and reads what is marked. drawCell and drawObjectAt composite a tile's
 * parts through TileRenderer, so loadBase must run before any other call.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    private static TileMap instance = null;

    /**
     * Holds the whole r.x data, read on the first loadQueued and reused by every later call.
     */
    private byte[]                   bytes = null;       // input buffer
    // tiles
    private short[][]                tileGroups;         // start indices into tileIds
    /**
     * Cell ranges lie end to end in tileIds across all groups, so a cell ends where the next cell,
     * or the first cell of the next non-empty group, starts.
     */
    private short[]                  tileIds;            // index into tileStart
    private short[]                  tileStart;          // index into tileParts
    private short[]                  tileParts;          // index into partRects, dx, dy
    private short[]                  partRects;          // image, dxs, dys, dw, dh
    /**
     * Used only for groups with no cells of their own; flip 1 mirrors horizontally and 2
     * vertically when drawn.
     */
    private short[]                  altPairs;           // flip, tileGroup
    /**
     * For each object type, the row chosen by ObjectPool.score gives the group and cell to draw;
     * row counts come from ObjectPool.defaultLimits().
     */
    private short[][]                cellFlags;          // tileGroup, cell pairs; one array for each object type
    // graphics
    private Image[]                  images;             // [imageId]
    private int[][][]                imageMaps;
    // CRC32 lookup
    private long[]                   crcTable;
    // objects
    private Object[][][][]           objectGrids;        // [gridId]
    private short[][][]              shortGrids;         // [gridId]
    // strings
    private String[][]               strings;
    // other
    private int[]                    offsets;
    /**
     * Parallel to offsets, in the order images, objectGrids, shortGrids, strings; true means keep
     * or load on the next loadQueued().
     */
    private boolean[]                loaded;
    private ObjectPool               objects = new ObjectPool();


    public static TileMap getInstance()
    {
        if ( instance == null )
            instance = new TileMap();
        return instance;
    }

    private TileMap()
    {
    }


    /**
     * Reads must follow the file layout exactly; each count comes before its entries. Lazy entries
     * only get their offsets here, and loadQueued() reads the data.
     */
    public final void loadBase()
    {
        int imageCount, staticMapCount, miniMapCount, stringCount;

        DataInputStream in = null;
        try
        {
            in = new DataInputStream( GameCanvas.getInstance().midlet.getClass().getResourceAsStream( "d.x" ) );

            in.readInt();

            // tiles
            int i;
            // segments
            final int segmentCount = readShort( in );
            // Each group record holds its flip and target pair, then its cell count, then each
            // cell's start index into tileIds.
            tileGroups = new short[ segmentCount ][];
            altPairs   = new short[ segmentCount * 2 ];
            for ( i = 0; i < segmentCount; i++ )
            {
                altPairs[ i * 2 + 0 ] = readShort( in );
                altPairs[ i * 2 + 1 ] = readShort( in );
                final int mapCount = readShort( in );
                tileGroups[ i ] = new short[ mapCount ];
                for ( int j = 0; j < mapCount; j++ )
                    tileGroups[ i ][ j ] = readShort( in );
            }
            // mappings
            final int mappingCount = readShort( in );
            tileIds = new short[ mappingCount ];
            for ( i = 0; i < mappingCount; i++ )
                tileIds[ i ] = readShort( in );
            // mapping bounds
            final int mapCount = readShort( in );
            tileStart = new short[ mapCount ];
            // The first tile always starts at part 0, so the file holds only the starts of the
            // other tiles.
            tileStart[ 0 ] = 0;
            for ( i = 1; i < mapCount; i++ )
                tileStart[ i ] = readShort( in );
            // tile parts
            final int partCount = readShort( in );
            tileParts = new short[ partCount * 3 ];
            for ( i = 0; i < partCount; i++ )
            {
                tileParts[ i * 3 + 0 ] = readShort( in );
                // Offsets are stored with a bias of 64: a stored 60 gives -4 and a stored 70 gives
                // 6.
                tileParts[ i * 3 + 1 ] = (short)( readShort( in ) - 64 );
                tileParts[ i * 3 + 2 ] = (short)( readShort( in ) - 64 );
            }
            // part rectangles
            final int rectCount = readShort( in );
            partRects = new short[ rectCount * 5 ];
            for ( i = 0; i < rectCount; i++ )
            {
                partRects[ i * 5 + 0 ] = readShort( in );
                partRects[ i * 5 + 1 ] = readShort( in );
                partRects[ i * 5 + 2 ] = readShort( in );
                partRects[ i * 5 + 3 ] = readShort( in );
                partRects[ i * 5 + 4 ] = readShort( in );
            }

            // cell flags
            final int[] buffCounts = ObjectPool.defaultLimits();
            cellFlags = new short[ buffCounts.length ][];
            for ( i = 0; i < buffCounts.length; i++ )
                cellFlags[ i ] = new short[ buffCounts[ i ] * 2 ];
            for ( i = 0; i < cellFlags.length; i++ )
                for ( int j = 0; j < cellFlags[ i ].length; j++ )
                    cellFlags[ i ][ j ] = readShort( in );


            // --- lazy load ---

            imageCount      = readShort( in );
            // From here only counts are read; every lazy entry stays null until it is requested
            // and loaded.
            images          = new Image[ imageCount ];
            imageMaps       = new int[ imageCount ][][];
            for ( i = 0; i < imageCount; i++ )
            {
                images[ i ] = null;
                imageMaps[ i ] = null;
            }
            buildCrcTable();

            staticMapCount  = readShort( in );
            objectGrids     = new Object[ staticMapCount ][][][];
            for ( i = 0; i < staticMapCount; i++ )
                objectGrids[ i ] = null;

            miniMapCount    = readShort( in );
            shortGrids      = new short[ miniMapCount ][][];
            for ( i = 0; i < miniMapCount; i++ )
                shortGrids[ i ] = null;

            stringCount     = readShort( in );
            strings         = new String[ stringCount ][];
            for ( i = 0; i < stringCount; i++ )
                strings[ i ] = null;

            // offsets
            offsets = new int[ imageCount + staticMapCount + miniMapCount + stringCount ];
            // Holds one absolute offset into the r.x data per lazy entry, read as a plain int
            // rather than a compact short.
            loaded  = new boolean[ offsets.length ];
            for ( i = 0; i < offsets.length; i++ )
            {
                offsets[ i ] = in.readInt();
                loaded[ i ] = false;
            }
        }
        catch ( IOException e ) { GameCanvas.getInstance(); }
        finally
        { try { if ( in != null ) in.close(); } catch ( Exception e ) { GameCanvas.getInstance(); } }
    }

    /**
     * Example: with groups {0, 3}, {} and {5}, cell 0 of group 0 ends at 3, cell 1 ends at 5 by
     * skipping the empty group, and cell 0 of group 2 ends at tileIds.length.
     */
    private int cellEnd( int index, int i )
    { // exclusive end of a tileId range
        if ( i < tileGroups[ index ].length - 1 )
            return tileGroups[ index ][ i + 1 ];
        for ( index++; index < tileGroups.length; index++ )
            if ( tileGroups[ index ].length > 0 )
                return tileGroups[ index ][ 0 ];
        return tileIds.length;
    }

    /**
     * Exclusive end of tile seg's parts: the next tile's start, or the total part count for the
     * last tile.
     */
    private int segmentEnd( int seg )
    { // in tileParts terms
        if ( seg == tileStart.length - 1 )
            return tileParts.length / 3;
        return tileStart[ seg + 1 ];
    }

    /**
     * Marks the image of every part of every tile in every cell of group id, so a whole sprite is
     * ready after loadQueued. Images fill the first entries of loaded, so the image index is used
     * directly; a group with no cells marks nothing.
     */
    public final void requestSprite( int id )
    { // which images are required
        for ( int i = 0; i < tileGroups[ id ].length; i++ )
            for ( int j = tileGroups[ id ][ i ]; j < cellEnd( id, i ); j++ )
                for ( int k = tileStart[ tileIds[ j ] ]; k < segmentEnd( tileIds[ j ] ); k++ )
                    loaded[ partRects[ tileParts[ k * 3 ] * 5 ] ] = true;
    }

    public final void requestMap( int id )
    { // first entry after the images
        loaded[ id + images.length ] = true;
    }

    public final void requestTable( int id )
    {
        loaded[ id + images.length + objectGrids.length ] = true;
    }

    public final void requestText( int id )
    {
        loaded[ id + images.length + objectGrids.length + shortGrids.length ] = true;
    }

    /**
     * Unlike the request methods, this frees the strings at once and unmarks them, so the next
     * loadQueued neither keeps nor rereads them.
     */
    public final void releaseText( int id )
    {
        strings[ id ] = null;
        loaded[ id + images.length + objectGrids.length + shortGrids.length ] = false;
    }

    /**
     * Each getter returns null until its entry has been requested and loaded, and again after the
     * entry is freed.
     */
    public final Object[][][] getMap( int id ) { return objectGrids[ id ]; }
    public final short[][] getTable( int id ) { return shortGrids[ id ]; }
    public final String[] getText( int id ) { return strings[ id ]; }

    /**
     * Marks stay set after loading, so entries persist across calls until clear() or releaseText()
     * unmarks them; a marked entry that is already present is not read again.
     */
    public final void loadQueued()
    {
        int i, j;
        int k;

        // release unmarked
        k = 0;
        for ( i = 0; i < images.length; i++ )
        {
            if ( !loaded[ k ] )
                images[ i ] = null;
            k++;
        }
        for ( i = 0; i < objectGrids.length; i++ )
        {
            if ( !loaded[ k ] )
                objectGrids[ i ] = null;
            k++;
        }
        for ( i = 0; i < shortGrids.length; i++ )
        {
            if ( !loaded[ k ] )
                shortGrids[ i ] = null;
            k++;
        }
        for ( i = 0; i < strings.length; i++ )
        {
            if ( !loaded[ k ] )
                strings[ i ] = null;
            k++;
        }
        System.gc();

        // marked grids and strings
        DataInputStream in = null;
        try
        {
            // The first int of r.x is the data length.
            if ( bytes == null )
            {
                in = new DataInputStream( GameCanvas.getInstance().midlet.getClass().getResourceAsStream( "r.x" ) );
                bytes = new byte[ in.readInt() ];
                in.readFully( bytes );
                in.close();
            }
            in = new DataInputStream( new ByteArrayInputStream( bytes ) );

            int size1, size2, size3;
            // curBytes tracks the stream position from here, which only works while offsets
            // ascend.
            in.skipBytes( offsets[ 0 ] );
            int curBytes = offsets[ 0 ];
            int index = 0 + images.length;
            for ( i = 0; i < objectGrids.length; i++, index++ )
            {
                if ( objectGrids[ i ] == null )
                {
                    if ( !loaded[ index ] )
                        continue;

                    if ( offsets[ index ] != curBytes )
                        in.skipBytes( offsets[ index ] - curBytes );
                    size1 = readShort( in );
                    size2 = readShort( in );
                    size3 = readShort( in );

                    objectGrids[ i ] = new Object[ size1 ][ size2 ][ size3 ];
                    for ( j = 0; j < size1; j++ )
                        for ( k = 0; k < size2; k++ )
                            for ( int l = 0; l < size3; l++ )
                            {
                                // Each cell holds its pool type plus one. A non-null cell is
                                // followed by a field count and then one value per field.
                                int selected = readShort( in ) - 1; // store 0 as null
                                if ( selected < 0 )
                                    objectGrids[ i ][ j ][ k ][ l ] = null;
                                else
                                {
                                    Object o = ObjectPool.create( selected );

                                    final int fieldCount = readShort( in );
                                    for ( int m = 0; m < fieldCount; m++ )
                                    {
                                        final int set = readShort( in );
                                        // A value of 127 leaves field m as ObjectPool.create set
                                        // it.
                                        if ( set == 127 )
                                            continue;
                                        objects.setField( selected, o, m, set );
                                    }

                                    objectGrids[ i ][ j ][ k ][ l ] = o;
                                }
                            }
                    // An entry is taken to end exactly where the next one begins, so curBytes
                    // moves to the next offset.
                    if ( index < offsets.length - 1 )
                        curBytes = offsets[ index + 1 ];
                }
            }

            for ( i = 0; i < shortGrids.length; i++, index++ )
            {
                if ( shortGrids[ i ] == null )
                {
                    if ( !loaded[ index ] )
                        continue;

                    if ( offsets[ index ] != curBytes )
                        in.skipBytes( offsets[ index ] - curBytes );
                    // Table layout: row count, column count, then every value row by row.
                    size1 = readShort( in );
                    size2 = readShort( in );
                    shortGrids[ i ] = new short[ size1 ][ size2 ];
                    for ( j = 0; j < size1; j++ )
                        for ( k = 0; k < size2; k++ )
                            shortGrids[ i ][ j ][ k ] = readShort( in );
                    if ( index < offsets.length - 1 )
                        curBytes = offsets[ index + 1 ];
                }
            }

            for ( i = 0; i < strings.length; i++, index++ )
            {
                if ( strings[ i ] == null )
                {
                    if ( !loaded[ index ] )
                        continue;

                    if ( offsets[ index ] != curBytes )
                        in.skipBytes( offsets[ index ] - curBytes );
                    // String list layout: a count, then that many strings in the form
                    // DataInputStream.readUTF expects.
                    size1 = readShort( in );
                    strings[ i ] = new String[ size1 ];
                    for ( k = 0; k < size1; k++ )
                        strings[ i ][ k ] = in.readUTF();
                    if ( index < offsets.length - 1 )
                        curBytes = offsets[ index + 1 ];
                }
            }
        }
        catch ( IOException e ) { GameCanvas.getInstance(); }
        finally
        { try { if ( in != null ) in.close(); } catch ( Exception e ) { GameCanvas.getInstance(); } }

        // Images come from PNG resources named by index plus 10, so image 0 is /10.png; a failed
        // load leaves that entry null.
        for ( i = 0; i < images.length; i++ )
        {
            if ( images[ i ] == null && loaded[ i ] )
            {
                try { images[ i ] = Image.createImage( "/" + ( 10 + i ) + ".png" ); }
                catch ( IOException e ) { GameCanvas.getInstance(); }
            }
        }
    }


    /** Variable-length short: one byte when non-negative, otherwise two bytes
     * with bit 6 of the first byte as the sign.
     */
    private static short readShort( DataInputStream in ) throws IOException
    {
        // Example: first byte 0x81 has bit 6 clear, giving (1 << 8) | next, so a next byte of 0x05
        // gives 261. First byte 0xFF has bit 6 set and keeps its sign, so with 0x10 next it gives
        // -240. Two-byte values span -16384 to 16383.
        short a = (short)in.readByte();
        if ( a < 0 )
            a = (short)( ( ( a & 64 ) == 0 ? ( a & 127 ) : a ) << 8 | ( (short)in.readByte() ) & 255 );
        return a;
    }


    /**
     * Builds the standard reflected CRC-32 table: each entry is its byte index shifted right eight
     * times, with 0xEDB88320 XORed in whenever a 1 bit drops out. The entry is rewritten on every
     * step, so it keeps the value from the eighth.
     */
    private void buildCrcTable()
    {
        crcTable     = new long[ 256 ];
        for ( int n = 0; n < 256; n++ )
        {
            long c = n;
            for ( int k = 0; k < 8; k++ )
            {
                if ( ( c & 1 ) == 1 )
                    c = 0xedb88320L ^ ( c >> 1 );
                else
                    c = c >> 1;
                crcTable[ n ] = c;
            }
        }
    }

    /**
     * Unmarks everything without freeing anything; the next loadQueued then drops all lazy entries
     * except those requested again in between.
     */
    public final void clear()
    {
        for ( int i = 0; i < loaded.length; i++ )
            loaded[ i ] = false;
    }

    private int cellSpan( int index, int i )
    { // number of tileIds in the range
        return cellEnd( index, i ) - tileGroups[ index ][ i ];
    }

    /**
     * Unlike drawCell, this does not wrap j or follow an alternate group, so j must be below the
     * cell's length and the group must have cells. Here image holds a part rectangle index.
     * Example: parts at dx -4 with width 10 and dx 2 with width 4 give x -4 and width 10.
     */
    public final int[] getFrameRect( int exclusiveId, int i, int j )
    { // bounding box (x, y, w, h) of a tile
        int[] test = new int[ 4 ];
        int dx, dy;

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        short tileId = tileIds[ tileGroups[ exclusiveId ][ i ] + j ];

        for ( int k = tileStart[ tileId ]; k < segmentEnd( tileId ); k++ )
        {
            final short image = tileParts[ k * 3 ];
            dx = tileParts[ k * 3 + 1 ];
            dy = tileParts[ k * 3 + 2 ];
            if ( dx < minX )
                minX = dx;
            if ( dy < minY )
                minY = dy;
            if ( dx + partRects[ image * 5 + 3 ] > maxX )
                maxX = dx + partRects[ image * 5 + 3 ];
            if ( dy + partRects[ image * 5 + 4 ] > maxY )
                maxY = dy + partRects[ image * 5 + 4 ];
        }
        test[ 0 ] = minX;
        test[ 1 ] = minY;
        test[ 2 ] = maxX - minX;
        test[ 3 ] = maxY - minY;
        return test;
    }

    public final void drawObjectAt( Graphics g, int type, Object o, int frame, int x, int y )
    {
        // Both fields are reset to -1 first, and the chosen pair stays in them after the call.
        objects.selected = -1;
        objects.count = -1;

        if ( type < 0 )
            type = objects.indexOf( o );
        // score picks the cellFlags row, whose pair gives the group and cell to draw; a negative
        // type is first resolved from the object itself.
        int i = objects.score( type, o );
        objects.selected = cellFlags[ type ][ i * 2 ];
        objects.count = cellFlags[ type ][ i * 2 + 1 ];
        drawCell( g, objects.selected, objects.count, frame, x, y );
    }

    /**
     * index is a tile group, i is a cell in it and j is a frame, wrapped by the cell's length so
     * frames loop: with three tiles in the cell, j of 7 draws the second. A negative index or cell
     * draws nothing.
     */
    public final void drawCell( Graphics g, int index, int i, int j, int x, int y )
    {
        if ( index < 0 || i < 0 )
            return;

        short flip = 0;
        // This rebinding happens only once, so the target group must have cells.
        if ( tileGroups[ index ].length == 0 )
        { // rebind to a different tile
            flip  = altPairs[ index * 2 + 0 ];
            index = altPairs[ index * 2 + 1 ];
        }

        int span = cellSpan( index, i );
        short tileId = tileIds[ tileGroups[ index ][ i ] + ( j % span ) ];
        short image;
        int end = tileParts.length / 3;
        if ( tileId < tileStart.length - 1 )
            end = tileStart[ tileId + 1 ];
        for ( int k = tileStart[ tileId ]; k < end; k++ )
        {
            final short tile = tileParts[ k * 3 + 0 ];
            int dx = tileParts[ k * 3 + 1 ] + x, dy = tileParts[ k * 3 + 2 ] + y;
            image = partRects[ tile * 5 + 0 ];
            final short dxs = partRects[ tile * 5 + 1 ],  dys = partRects[ tile * 5 + 2 ];
            final short w = partRects[ tile * 5 + 3 ],  h = partRects[ tile * 5 + 4 ];
            // A flip mirrors each part about the draw point: with x at 100, offset 2 and width 5,
            // the part moves from 102..107 to 93..98. The flip is also passed on to
            // TileRenderer.drawImageClipped.
            switch ( flip )
            { // global adjustments
                case 1: dx = x - tileParts[ k * 3 + 1 ] - w; break;
                case 2: dy = y - tileParts[ k * 3 + 2 ] - h; break;
            }
            TileRenderer.drawImageClipped( g, images[ image ], dx, dy, dxs, dys, w, h, flip );
        }
    }
}
