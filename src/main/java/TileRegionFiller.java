/**
 * Fills the tile rectangle from startX..endX by startY..endY, inclusive. The caller sets these and
 * fillValue, since the constructor only sets the region fields.
 */
class TileRegionFiller {

	  public static int fillerCount = 0;

	  // Number of the switch and its map cell
	  public int index;
	  public int column;
	  public int row;

	  // Fill area in tiles (inclusive bounds) and the value to fill with
	  public int endX;
	  public int fillValue;
	  public int endY;
	  public int startX;
	  public int startY;

	  // Reference to the main game
	  public GameCanvas game;

	  boolean done = false;

	  public TileRegionFiller(GameCanvas game, int index, int column, int row) {
		
	    this.index = index;
	    this.column = column;
	    this.row = row;
	    this.game = game;
	  }

	  // Writes the fill value into every tile of the area, both in the
	  // tile layer and in the level's tile data
	  public void fill() {
	    if (done) return;
	    for (int i = startY; i < endY + 1; i++) {
	      for (int j = startX; j < endX + 1; j++) {
	        // The layer and tileData both get fillValue - 2, which keeps drawing and collision in
	        // step.
	        game.tileMap.setTile(j, i, fillValue - 2);
	        game.redrawAll = true;
	        game.tileData[j + i * game.levelColumns] = (byte) (fillValue - 2);
			
	      }
	    }
	  }
	}
