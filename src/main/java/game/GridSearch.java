/*
 * Searches a width-by-height grid whose size comes from the second and third dimensions of the
 * constructor's array. computeCosts spreads a movement budget from a start cell in four-way steps,
 * storing in dist the budget left on arrival and a parent link for each cell. tracePath turns
 * those links into the reusable path array. markRange flags the cells in a stepped-distance band
 * around a source, along with those near a blocked cell, and snapToTarget moves a coordinate to
 * the nearest noted cell.
 */
package game;

public final class GridSearch
{
    private int                      width, height;

    // cost to get to, currently at coordinates (x, y), direction iterator:
    // [ G cost, parentX, parentY, dir ][ x ][ y ]
    private int[][][]                dist;
    /**
     * Reused by tracePath and replaced by a longer array when a path does not fit; it starts with
     * width plus half of height rows.
     */
    public int[][]                   path;
    // [ x ][ y ][ inRange, inRangeAndNextToMarkedCell ]

    public boolean[][][]             reachable;
    /**
     * Indexed by the direction iterator in dist[3], where 4 means every step from that cell was
     * tried; snapToTarget's dir uses the same order.
     */
    public static final int[][]      crossDirs        = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } },
                                     // center, (0, -1), (0, 1), (-1, 0), (1, 0)
                                     centerCrossDirs  = { { 0, 0 }, { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } },
                                     // center, cross, diagonals
                                     allDirs          = { { 0, 0 }, { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 }, { -1, -1 }, { -1, 1 }, { 1, -1 }, { 1, 1 } };
    private static final int[][]     noDirs           = { { 0, 0 } };


    public GridSearch( final Object[][][] combinedGrid )
    {
        width           = combinedGrid[ 0 ].length;
        height          = combinedGrid[ 0 ][ 0 ].length;
        dist            = new int[ 4 ][ width ][ height ];
        path            = new int[ width + height / 2 ][ 2 ];
        reachable       = new boolean[ width ][ height ][ 2 ];
    }

    public final void release()
    {
        dist            = null;
        path            = null;
        reachable       = null;
    }

    // depth-first relaxation: each step into a cell subtracts its cost
    public final void computeCosts( int[][] costs, int startX, int startY, int startCost )
    {
        int x, y;
        for ( x = 0; x < width; x++ )
            for ( y = 0; y < height; y++ )
            {
                dist[ 0 ][ x ][ y ] = -1;
                dist[ 1 ][ x ][ y ] = -1;
                dist[ 2 ][ x ][ y ] = -1;
                dist[ 3 ][ x ][ y ] = -1;
            }
        // The start holds the full budget and parent -1, which is how backtracking knows it has
        // returned.
        dist[ 0 ][ startX ][ startY ] = startCost;
        dist[ 1 ][ startX ][ startY ] = -1;
        dist[ 2 ][ startX ][ startY ] = -1;
        x = startX;
        y = startY;
        dist[ 3 ][ x ][ y ] = 0;
        while ( true )
        {
            while ( dist[ 3 ][ x ][ y ] != 4 ) // for 4 directions
            {
                final int newX = x + crossDirs[ dist[ 3 ][ x ][ y ] ][ 0 ],
                          newY = y + crossDirs[ dist[ 3 ][ x ][ y ] ][ 1 ];
                // A step is taken only if it leaves more budget than the neighbour already holds;
                // unreached cells hold -1, so at least 0 must remain. Example: with startCost 5, a
                // neighbour costing 2 gets 3, and a cell costing 4 beyond it would get -1 and is
                // skipped. A cell reached again by a better route restarts its iterator, so its
                // own neighbours are tried again.
                if ( inBounds( newX, newY ) && dist[ 0 ][ x ][ y ] - costs[ newX ][ newY ] > dist[ 0 ][ newX ][ newY ] )
                { // found a better route; step
                    dist[ 0 ][ newX ][ newY ]    = dist[ 0 ][ x ][ y ] - costs[ newX ][ newY ];

                    // parent of the new cell
                    dist[ 1 ][ newX ][ newY ]    = x;
                    dist[ 2 ][ newX ][ newY ]    = y;

                    // direction iterator
                    dist[ 3 ][ newX ][ newY ]    = 0;

                    x = newX;
                    y = newY;
                }
                else // try the next direction
                    dist[ 3 ][ x ][ y ]++;
            }
            // All four steps from this cell were tried, so the search goes back to the parent and
            // advances the parent's iterator.
            if ( dist[ 1 ][ x ][ y ] != -1 && dist[ 2 ][ x ][ y ] != -1 ) // still more cells to test
            { // back to the parent, next direction
                final int parentX = dist[ 1 ][ x ][ y ], parentY = dist[ 2 ][ x ][ y ];
                x = parentX;
                y = parentY;
                dist[ 3 ][ x ][ y ]++;
            }
            else // also at starting point
                break;
        }
    }


    public final int[][] getDistances()
    {
        return dist[ 0 ];
    }

    /**
     * Follows the parent links from the last computeCosts twice: first to count cells, then to
     * write them from index count - 1 down to 0. Example: with path length 10 and 3 cells, the
     * start lands at 0, the destination at 2, and rows 3 to 9 become -1. An unreached destination
     * yields a one-cell path.
     */
    public final void tracePath( int destX, int destY )
    { // the array runs from source to destination, padded with -1
        int count = 0;
        int x = destX, y = destY;
        while ( x != -1 && y != -1 )
        {
            count++;
            final int oldx = x, oldy = y;
            x = dist[ 1 ][ oldx ][ oldy ];
            y = dist[ 2 ][ oldx ][ oldy ];
        }
        if ( count > path.length )
            path = new int[ count ][ 2 ];

        x = destX; y = destY;
        for ( int i = path.length; i > 0; i-- )
        { // take the parent records from the backwards costs computed
            if ( i > count )
            {
                path[ i - 1 ][ 0 ] = -1;
                path[ i - 1 ][ 1 ] = -1;
                continue;
            }
            path[ i - 1 ][ 0 ] = x;
            path[ i - 1 ][ 1 ] = y;
            final int oldx = x, oldy = y;
            x = dist[ 1 ][ oldx ][ oldy ];
            y = dist[ 2 ][ oldx ][ oldy ];
        }
    }

    /**
     * Any mode other than 0, 1 or 2 gives null, so markRange needs one of those whenever a cell is
     * in range.
     */
    private static int[][] getDirs( int mode )
    {
        switch ( mode )
        {
            default: return null;
            case 0: return noDirs;
            case 1: return centerCrossDirs;
            case 2: return allDirs;
        }
    }

    public final void markRange( boolean[][] blocked, final int srcX, final int srcY, final int minRange, final int maxRange, final int dirMode )
    {
        int mag;
        for ( int x = 0; x < width; x++ )
            for ( int y = 0; y < height; y++ )
            {
                reachable[ x ][ y ][ 0 ] = false;
                reachable[ x ][ y ][ 1 ] = false;
                // Twice the Manhattan distance less two, plus one on the source's row or column.
                // Examples: an offset of (2, 0) gives 3, (1, 1) gives 2, a direct neighbour gives
                // 1 and the source itself gives -1.
                mag = ( Math.abs( x - srcX ) + Math.abs( y - srcY ) - 1 ) * 2;
                if ( x == srcX || y == srcY )
                    mag++;
                if ( mag < minRange || mag > maxRange )
                    continue;
                int[][] dirs = getDirs( dirMode );
                reachable[ x ][ y ][ 0 ] = true;
                for ( int i = 0; i < dirs.length; i++ )
                {
                    final int newX = x + dirs[ i ][ 0 ];
                    final int newY = y + dirs[ i ][ 1 ];
                    // Flag 1 is set once any in-bounds cell of the pattern is blocked; mode 0
                    // tests only the cell itself.
                    if ( inBounds( newX, newY ) && blocked[ newX ][ newY ] )
                    {
                        reachable[ x ][ y ][ 1 ] = true;
                        break;
                    }
                }
            }
    }
    /**
     * bestX..leftX and bestY..rightY are the inclusive search bounds. dir 0 keeps cells with a
     * smaller y than coord, 1 a larger y, 2 a smaller x, 3 a larger x, and any other value keeps
     * the whole grid.
     */
    public final void snapToTarget( int[] coord, int dir )
    { // move coord to the nearest cell with reachable[][][ 1 ] set, limited to the side given by dir
        int snapX = 0, snapY = 0, mag;
        int bestX = 0, leftX = width - 1;
        int bestY = 0, rightY = height - 1;

        switch ( dir )
        {
            default: break;

            case 0: rightY = coord[ 1 ] - 1; break;
            case 1: bestY =  coord[ 1 ] + 1; break;
            case 2: leftX = coord[ 0 ] - 1; break;
            case 3: bestX = coord[ 0 ] + 1; break;
        }

        snapX = coord[ 0 ];
        snapY = coord[ 1 ];
        // This value exceeds any squared distance inside the grid, so any flagged cell wins, and
        // ties keep the first one found. With no flagged cell, coord stays as given. This local
        // hides the dist field.
        int dist = width * width + height * height;
        for ( int x = bestX; x <= leftX; x++ )
            for ( int y = bestY; y <= rightY; y++ )
                if ( reachable[ x ][ y ][ 1 ] &&
                    ( mag = Math.abs( x - coord[ 0 ] ) * Math.abs( x - coord[ 0 ] ) +
                            Math.abs( y - coord[ 1 ] ) * Math.abs( y - coord[ 1 ] )
                    ) < dist )
                {
                    snapX = x;
                    snapY = y;
                    dist  = mag;
                }
        coord[ 0 ] = snapX;
        coord[ 1 ] = snapY;
    }

    // helpers
    public final boolean inBounds( int x, int y )
    {
        if( x < 0 || x >= width || y < 0 || y >= height )
            return false;
        return true;
    }
}
