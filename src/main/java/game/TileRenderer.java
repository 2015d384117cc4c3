package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 各个引擎可能需要的功能
 *
 */
public final class TileRenderer {

	/**
	 * 私有化该構造方法
	 */
	private TileRenderer() {
	}

	/**
	 * 绘制图片，并指定裁剪范围
	 * 
	 * @param g          画笔
	 * @param img        图像
	 * @param x          x位置
	 * @param y          y位置
	 * @param rx         源图像x位置
	 * @param ry         源图像y位置
	 * @param rw         源图像宽度
	 * @param rh         源图像高度
	 * @param rotate     变换方式：0 不变换，1 水平翻转，2 垂直翻转
	 */
	public static final void drawImageClipped(Graphics g, Image img, int x, int y, int rx,
			int ry, int rw, int rh, int rotate) {
		// The caller's clip is saved here because setClip below replaces it, and every exit after
		// that point puts it back.
		int lx = g.getClipX();
		int ly = g.getClipY();
		int lw = g.getClipWidth();
		int lh = g.getClipHeight();

		// Strict comparisons mean a destination rectangle that only touches the clip edge draws
		// nothing.
		if ((x + rw > lx && x < lx + lw && y + rh > ly && y < ly + lh)) {
			int dx = x, dy = y;
			if (dx < lx)
				dx = lx;
			if (dy < ly)
				dy = ly;

			int dw = x + rw - dx;
			int dh = y + rh - dy;

			if (dx + dw > lx + lw)
				dw = lx + lw - dx;
			if (dy + dh > ly + lh)
				dh = ly + lh - dy;

			if (dw == 0 || dh == 0) {
				return;
			}
			g.setClip(dx, dy, dw, dh);

			if (rotate == 0) {
				// The whole image is offset so that source point (rx, ry) lands at (x, y), and the
				// clip limits the output to the rw by rh region.
				g.drawImage(img, x - rx, y - ry, Graphics.LEFT | Graphics.TOP);
			} else {
				int state;
				switch (rotate) {
				case 1: {
					state = Sprite.TRANS_MIRROR;
					break;
				}
				case 2: {
					state = Sprite.TRANS_MIRROR_ROT180;
					break;
				}
				default: {
					// 其他变换方式不绘制，只恢复裁剪范围
					g.setClip(lx, ly, lw, lh);
					return;
				}
				}

				g.drawRegion(img, rx, ry, rw, rh, state, x, y, Graphics.TOP
						| Graphics.LEFT);
			}
		} else {
			// 不在裁剪范围内，不绘制
			return;
		}
		// This restores the caller's clip after any drawing.
		g.setClip(lx, ly, lw, lh);
	}

	/**
	 * 创建一个辅助数组，用于处理画面拖动滚屏。
	 * 
	 * @param moveOffX 初始x方向移动偏量
	 * @param moveOffY 初始y方向移动偏量
	 * @param imgW 图像宽度
	 * @param imgH 图像高度
	 * @param ScreenW 画面宽度
	 * @param ScreenH 画面高度
	 * 
	 * data[0]、data[1] 代表初始x、y方向偏量
	 * data[2]、data[3] 代表图像宽度、高度
	 * data[4]、data[5] 代表画面宽度、高度
	 * data[6]、data[7] 代表当前x、y方向绘制偏量
	 * 
	 */
	public static final int[] createBounds(int moveOffX, int moveOffY, int imgW, int imgH,
			int ScreenW, int ScreenH) {

		int[] data = new int[8];
		// 初始二维数组的偏量
		data[0] = moveOffX;
		data[1] = moveOffY;

		data[2] = imgW;	// 图片宽度
		data[3] = imgH;	//图片高度
		data[4] = ScreenW;	// 画面宽度
		data[5] = ScreenH;	// 画面高度

		// 如果图像宽度大于画面宽度，将偏量加上两者差值的一半
		if (imgW > ScreenW) {
			// For example, imgW 300 and ScreenW 240 add 30 to the x offset.
			moveOffX += (imgW - ScreenW) / 2;
		}
		// 如果图像高度大于画面高度，将偏量加上两者差值的一半
		if (imgH > ScreenH) {
			moveOffY += (imgH - ScreenH) / 2;
		}
		// 用初始移动量修正偏量
		data[6] = moveOffX;
		data[7] = moveOffY;

		return data;
	}

	/**
	 * 将移动量限制在 0 到画面与图像尺寸差之间，并更新绘制偏量（仅在图像小于画面时）。
	 */
	private static void clampScroll(int[] data, int physicalX,
			int physicalY) {
		final int imgW = data[2];
		final int imgH = data[3];
		final int ScreenW = data[4];
		final int ScreenH = data[5];

		// Offsets change only when the image is smaller than the screen. For example, ScreenW 240
		// and imgW 200 keep physicalX within 0 to 40.
		if (imgW < ScreenW) {
			final int offsetEX = ScreenW - imgW;

			if (physicalX > offsetEX)
				physicalX = offsetEX;

			if (physicalX < 0)
				physicalX = 0;
			data[6] = data[0] - physicalX;
		}

		if (imgH < ScreenH) {
			final int offsetEY = ScreenH - imgH;

			if (physicalY > offsetEY)
				physicalY = offsetEY;
			if (physicalY < 0)
				physicalY = 0;
			data[7] = data[1] - physicalY;
		}
	}

	/**
	 * 显示画面移动
	 * 
	 * @param data 原始数据
	 * @param targetX x方向的屏幕位置
	 * @param targetY y方向的屏幕位置
	 */
	public static final void centerOn(int[] data, int targetX, int targetY) {
		// 以目标位置减去图像尺寸的一半作为移动量
		clampScroll(data, targetX - data[2] / 2, targetY - data[3] / 2);
	}

	/**
	 * 创建缓存图像。
	 */
	public static final Object[] createBuffer(int tileSize) {
		// int 数组 - 缓存的参数
		final int[] data = new int[5];
		data[0] = tileSize;// tile的尺寸
		// Integer.MAX_VALUE marks the cache as empty, so the next drawTiles sees every cell's
		// index as changed and repaints the whole cache.
		data[1] = Integer.MAX_VALUE;// 地图缓存上一次的绘制偏移量X
		data[2] = Integer.MAX_VALUE;// 地图缓存上一次的绘制偏移量Y
		// Integer division leaves a remainder strip, which drawTiles paints directly each frame. A
		// tileSize of zero throws ArithmeticException.
		data[3] = GameCanvas.getInstance().width / tileSize;// 缓存图像宽度（tile 个数）
		data[4] = GameCanvas.getInstance().height / tileSize;// 缓存图像高度（tile 个数）

		Image i = Image.createImage(tileSize * data[3], tileSize * data[4]);// 创建指定尺寸的Image

		Graphics g = i.getGraphics();// 创建缓存的Graphics

		// 返回数据（int 数组、 图像和其Graphics）
		final Object[] ret = new Object[3];
		ret[0] = data;
		ret[1] = i;
		ret[2] = g;

		return ret;
	}

	/**
	 * 重置缓存上一次的绘制偏移量。
	 */
	public static final void resetBuffer(Object[] dat) {
		final int[] data = (int[]) dat[0];
		data[1] = Integer.MAX_VALUE;
		data[2] = Integer.MAX_VALUE;
	}

	/**
	 * 显示缓存图像。
	 */
	public static final void drawTiles(Graphics g, final int[] e, Object[] cache,
			int snapshotId, Object[][] snapshot) {
		// int 数组、 图像和其Graphics
		final int[] data = (int[]) cache[0];
		final Image img = (Image) cache[1];
		final Graphics pg = (Graphics) cache[2];

		final int x = e[6];// 屏幕数据中的绘制偏移量X
		final int y = e[7];// 屏幕数据中的绘制偏移量Y
		final int WALL_SIZE = data[0];
		final int px = data[1];// 上一次的绘制偏移量X
		final int py = data[2];// 上一次的绘制偏移量Y
		final int sw = data[3];// 缓存图片宽度（tile 个数）
		final int sh = data[4];// 缓存图片高度（tile 个数）

		final int cx = (0 - x) / WALL_SIZE;// 屏幕左边的快照数组x索引
		final int cy = (0 - y) / WALL_SIZE;// 屏幕上边的快照数组y索引
		final int cw = (GameCanvas.getInstance().width - 1 - x) / WALL_SIZE;// 屏幕右边的快照数组x索引
		final int ch = (GameCanvas.getInstance().height - 1 - y) / WALL_SIZE;// 屏幕下边的快照数组y索引
		final int colCount = cw - cx + 1;// 屏幕可见的列数
		final int rowCount = ch - cy + 1;// 屏幕可见的行数

		final int snapshotW = snapshot.length;
		final int snapshotH = snapshot[0].length;

		// The cache is a ring buffer: a cell in column i only holds snapshot columns whose index
		// modulo sw equals i. Only cells whose index changed are repainted.
		for (int i = 0; i < sw; ++i) {
			for (int j = 0; j < sh; ++j) {
				// 将缓存坐标转换为快照数组坐标
				final int bcx = toSnapshotIndex(data, 0 - x, i, sw, snapshotW);
				final int bcy = toSnapshotIndex(data, 0 - y, j, sh, snapshotH);
				final int pbcx = toSnapshotIndex(data, px, i, sw, snapshotW);
				final int pbcy = toSnapshotIndex(data, py, j, sh, snapshotH);

				// 如果列表索引有所变化，需要重绘该格缓存
				if ((bcx != pbcx) || (bcy != pbcy))
					TileMap.getInstance().drawObjectAt(pg, snapshotId, snapshot[bcx][bcy], 0,
							i * WALL_SIZE + WALL_SIZE / 2,
							j * WALL_SIZE + WALL_SIZE / 2);
			}
		}

		// 更改绘制偏移量
		final int nx = 0 - x;
		final int ny = 0 - y;
		data[1] = nx;
		data[2] = ny;

		// 计算偏移量和绘制区域分块
		final int offCX = nx % WALL_SIZE;
		final int offCY = ny % WALL_SIZE;

		// For example, tile size 16, sw 10 and nx 48 give dx 3, w1 48 and w2 112.
		final int dx = (nx / WALL_SIZE) % sw;
		final int dy = (ny / WALL_SIZE) % sh;

		final int w1 = dx * WALL_SIZE;
		final int h1 = dy * WALL_SIZE;
		final int w2 = (sw - dx) * WALL_SIZE;
		final int h2 = (sh - dy) * WALL_SIZE;

		// Drawing the four quadrants stitches the wrapped ring buffer back into screen order.
		// Cache columns 48 to 159 land at screen x 0, and columns 0 to 47 follow at screen x 112.
		drawImageClipped(g, img, 0 - offCX, 0 - offCY, w1, h1, w2, h2, 0);
		drawImageClipped(g, img, w2 - offCX, 0 - offCY, 0, h1, w1, h2, 0);
		drawImageClipped(g, img, 0 - offCX, h2 - offCY, w1, 0, w2, h1, 0);
		drawImageClipped(g, img, w2 - offCX, h2 - offCY, 0, 0, w1, h1, 0);

		for (int i = 0; i < colCount; ++i) {
			for (int j = 0; j < rowCount; ++j) {

				// 超出缓存范围的格子直接绘制到屏幕上
				if (!((i < sw) && (j < sh))) {
					final int cbx = i + cx;
					final int cby = j + cy;

					// Cells past the end of the snapshot are skipped.
					if ((cbx < snapshot.length)
							&& (cby < snapshot[cbx].length)) {
						TileMap.getInstance().drawObjectAt(g, snapshotId, snapshot[cbx][cby], 0,
								WALL_SIZE * cbx + WALL_SIZE / 2 + x,
								WALL_SIZE * cby + WALL_SIZE / 2 + y);
					}
				}

			}
		}
	}

	/**
	 * 将缓存格子坐标转换为快照数组索引
	 */
	private static int toSnapshotIndex(final int[] data, final int nx, final int x,
			final int sw, final int length) {
		// This returns the first index at or after nx / tileSize that is congruent to x modulo sw.
		// For example, nx 48, tile 16, sw 10 and x 1 give 11.
		int nd = nx / data[0];
		final int mod = nd % sw;
		if (x > mod) {
			nd += x - mod;
		}

		if (x < mod) {
			nd += x + sw - mod;
		}

		// Stepping back one period keeps the index inside the snapshot.
		if (nd >= length) {
			nd -= sw;
		}

		return nd;
	}
}
