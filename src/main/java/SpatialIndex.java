/*
 * Maps each cell to the index (PieceList.index) of the region covering it, over the box that
 * holds every region's bounds. Where regions overlap, the first in the list wins, as in a walk of
 * the list. lookup gives 0 for cells outside every region and before build.
 */
public final class SpatialIndex {
  private int left, top, columns, rows;
  private int[] cells;

  public final void build(NodeList regions) {
    int right = 0, bottom = 0;

    left = Integer.MAX_VALUE;
    top  = Integer.MAX_VALUE;
    for (ListNode node = regions.head; node != null; node = node.next) {
      Rect bounds = ((PieceList)node).bounds;

      left   = Math.min(left, bounds.x);
      top    = Math.min(top, bounds.y);
      right  = Math.max(right, bounds.x+bounds.width);
      bottom = Math.max(bottom, bounds.y+bounds.height);
    }
    columns = Math.max(right-left, 0);
    rows    = Math.max(bottom-top, 0);
    cells   = new int[columns*rows];

    for (ListNode node = regions.head; node != null; node = node.next) {
      PieceList region = (PieceList)node;
      Rect bounds = region.bounds;

      for (int row = bounds.y; row < bounds.y+bounds.height; row++) {
        for (int col = bounds.x; col < bounds.x+bounds.width; col++) {
          int i = (row-top)*columns+col-left;

          if (cells[i] == 0) {
            cells[i] = region.index;
          }
        }
      }
    }
  }

  public final int lookup(int col, int row) {
    if (cells == null || col < left || row < top || col >= left+columns || row >= top+rows) {
      return 0;
    }
    return cells[(row-top)*columns+col-left];
  }

  public final void clear() {
    cells = null;
  }
}
