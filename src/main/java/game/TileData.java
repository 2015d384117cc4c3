/*
 * Stores one shared tile grid and reads a cell by column, then row.
 */
package game;

public final class TileData {
	/**
	 * 地图的矩阵数组
	 */
	public static short[][] tiles;
	public int frame, marker, kind;
	public static int getTile(int col, int row) {
		// Widens the short to int; throws if tiles is unassigned or indices fall outside.
		return tiles[col][row];
	}
}
