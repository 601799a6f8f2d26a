import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Manages a map with tiles
	 * 
	 */
	public class TileLayer {
		
		// The image to be used to draw all tiles from
		// (Single pic). The tile width and height says
		// how many tiles will fit into this picture.
		public Image image;
		
		// Width and height of a single tile
		int tileW;
		int tileH;
		
		// How many tiles per row / column can
		// be fit into the image.
		int columns;
		int rows;
		
		// How many rows / columns the map has
		int mapColumns;
		int mapRows;
		
		// The offset of the tile layer
		int offsetX;
		int offsetY;
		
		// Determines whether this layer is shown
		boolean visible = true;
		
		// Width and height of the viewable area
		int viewWidth;
		int viewHeight;
		
		// Tile index per map cell (0 = empty, n = image tile n - 1)
		byte[] tiles;
		
		/**
		 * Both pixel sizes are fixed at construction.
		 */
		int mapPixelHeight; // The total map's height in actual pixels
		int mapPixelWidth; // The total map's width in actual pixels

		public TileLayer(int columns, int rows, Image img, int tileWidth, int tileHeight,
						 byte[] tiles, int viewWidth, int viewHeight) {
			
			this.image = img;
			
			// Tile width and height in pixels
			this.tileW = tileWidth;
			this.tileH = tileHeight;
			
			// Calculate how many tiles can fit horizontally and vertically
			// from the width and height of provided img.
			this.columns = img.getWidth() / tileWidth;
			this.rows = img.getHeight() / tileHeight;
			
			// Map size in tiles
			this.mapColumns = columns;
			this.mapRows = rows;
			
			// Tileset is 2D - keep it in 1D but calculate
			// the actual index based on columns n rows
			if(tiles == null) {
				// With no tile array the map starts empty, since every cell is 0.
				tiles = new byte[rows * this.mapColumns];
			}
			this.tiles = tiles;
			
			// Viewable area width, height
			this.viewWidth = viewWidth;
			this.viewHeight = viewHeight;

			this.mapPixelHeight = tileHeight * rows;
			this.mapPixelWidth = tileWidth * columns;
		}

		public void setOffset(int x, int y) {offsetX = x;	offsetY = y;}
		
		public void setVisible(boolean vis) {visible = vis;}
		
		public boolean isVisible() {return visible;}
		
		public int getOffsetX() {return offsetX;}
		public int getOffsetY() {return offsetY;}
		
		/** Sets a tile on the map, flattening the 2D tile coordinates:
		 * index = y * mapColumns + x
		 * */
		public void setTile(int x, int y, int tile) {
			// Stored as a byte. Painting masks with 0xFF, so values up to 255 survive.
			this.tiles[y * this.mapColumns + x] = (byte) tile;
		}

		public int getMapWidth() {return this.mapColumns;}
		public int getPixelWidth() {return this.tileW * this.mapColumns;}
		public int getPixelHeight() {return this.tileH * this.mapRows;}
		
		public void paint(Graphics g) {
			paintRegion(g, 0, 0); // Draw the region with no offset
		}
		
		public void paintRegion(Graphics g, int rx, int ry) {
			try {
			  
			  // Factor in the provided offset and the layer offset
			  int xx = rx + this.offsetX;
			  int yy = ry + this.offsetY;
			  // Java's / and % keep the dividend's sign. For example, offsetX -40 with tileW 16
			  // gives start column 2 and relX -8, so column 2 is drawn partly off the left edge.
			  int startColumn = -xx / this.tileW; // the starting index for x
			  int row = -yy / this.tileH; // the starting index for y
			  int relY = yy % this.tileH; // Y coordinate of the first tile row on screen
				
			  int relX = xx % this.tileW;  // X coordinate of the first tile column on screen

			  // Store the original clip region
			  int clipX = g.getClipX();
			  int clipY = g.getClipY();
			  int clipWidth = g.getClipWidth();
			  int clipHeight = g.getClipHeight();

			  // Loop through all visible tiles of the map
			  for (int y = relY; y < this.viewHeight && row < this.mapRows; row++, y += this.tileH) {
			    // Y coordinates for drawing the current tile
			    if (row >= 0) {
			      // Negative columns and rows are stepped past without drawing, so positive
			      // offsets leave a gap.
			      for (int x = relX, tx = startColumn; x < this.viewWidth && tx < this.mapColumns; tx++, x += this.tileW) {
			        // X coordinates for drawing the current tile
			        if (tx >= 0) {
						// Determine which tile graphics need to be loaded
			            int tile = (tiles[row * this.mapColumns + tx] & 0xFF) - 1;
							
							// Only draw if there's a valid tile
							if (tile != -1) {
			                    // Clips to one cell, then draws the whole tileset shifted so the
			                    // wanted tile lands in it. For example, with 8 columns and 16 px
			                    // tiles, tile 10 is column 2, row 1, so the image is drawn at
			                    // x-32, y-16. 20 is Graphics.TOP | LEFT.
			                    g.setClip(
		                            x,
		                            y,
		                            this.tileW,
		                            this.tileH
		                        );
								// Convert a tile index to image coordinates.
								// Subtract the current position to view the correct image part
								// that was defined by the tile index.
		                        g.drawImage(
		                            this.image,
		                            x - tile % this.columns * this.tileW,
		                            y - tile / this.columns * this.tileH,
		                            20
		                        );
		                        
		                    }
			        }
			      } // end for
			    } // end if
			  } // end for

			  // Reset clip region
			  g.setClip(clipX, clipY, clipWidth, clipHeight);
			} catch (Exception ie) {
			}
		} // end method
	}
