import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One enemy or projectile. The static per-type tables must be filled by loadTables before any
 * creature is built. Each creature owns one FrameSprite, which init adds to the main layer and
 * deactivate removes.
 */
public class Creature {

	// Tile coordinates
	public int tileCol;
	public int tileRow;

	// Pixel position
	public int posX;
	public int posY;

	// Type of creature (index into the per-type tables)
	public int type;

	// Whether this creature is active (on screen)
	boolean active = false;

	// Horizontal patrol bounds
	int leftLimit;
	int rightLimit;

	// Initial vertical position
	int startY;

	// Vertical velocity (for jumping creatures)
	int verticalSpeed;

	// Current direction (0 = left, 1 = right)
	int direction;

	// Current animation frame
	int frameIndex;

	// Health
	int hitPoints;

	// Visual sprite
	FrameSprite sprite;

	// Movement delta for homing creatures
	byte deltaX;
	byte deltaY;

	// Internal frame counter
	int frameCounter;

	// Cooldown for shooting behavior
	int cooldown = 0;

	static final int FLAG_LIMIT = 20;
	/**
	 * In every scan below, tile values 1..MAX_SOLID_TILE (inclusive) count as solid.
	 */
	static final int MAX_SOLID_TILE = 30;

	// Animation state indices
	static final int ANIM_WALK_LEFT = 0;
	static final int ANIM_WALK_RIGHT = 1;
	static final int ANIM_DIE = 2;
	static final int STATE_HIT = 3;

	// Special creature types
	static final int TYPE_BULLET = 4;
	static final int TYPE_DROP = 5;
	static final int TYPE_SHOOTER = 6;

	// Total creature types
	static final int TYPE_COUNT = 7;

	// Alternative shooter type index
	static final int TYPE_ALT_SHOOTER = 6;

	// Animation frame definitions per type
	static byte[][] frameStart;
	static byte[][] frameEnd;

	// Collision rectangles
	static byte[][] clipRects;

	// Sprite dimensions
	static byte[] widthTable;
	static byte[] heights;

	// Extra per-type parameter (not used here)
	static byte[] spareTable;

	// Damage dealt to player
	static byte[] damageTable;

	// Base health values per type
	static final int[] initialHits = { 4, 4, 8, 1000, 1, 1, 200 };

	// Score values per type
	static final int[] scoreValues = { 25, 50, 75, 100, 5, 5, 1500 };

	// Shared images
	static Image[] images;

	// Reference to main game
	GameCanvas game;

	public Creature() {
	}

	/**
	 * posY puts the sprite's bottom on the bottom edge of tileRow. For example, with tileHeight
	 * 16, row 5 and height 24: 5*16 - 24 + 16 = 72, so the bottom is at 96.
	 */
	public Creature(GameCanvas game, int type, int tileCol, int tileRow) {
		try {
			this.game = game;
			this.type = type;
			this.tileCol = tileCol;
			this.tileRow = tileRow;
			this.posX = tileCol * game.tileWidth;
			this.posY = tileRow * game.tileHeight - heights[this.type] + game.tileHeight;
		}
		catch (Exception e) {
		  e.printStackTrace();
		}
	}

	/**
	 * Call once after construction. For projectiles, set direction first, because the scan below
	 * follows it. Leaves the creature inactive until activate or updateScreenPos turns it on.
	 */
	public void init() {
	  
		// Work out the horizontal bounds the creature may move within.
		// Projectiles fly until they reach a solid tile (at most one screen width),
		// other creatures walk along the solid ground below them.
		int leftBound = tileCol;
		
		// For bullets and drops
		if (type == TYPE_BULLET || type == TYPE_DROP) {
		  int tileId = tileRow * game.levelColumns + tileCol; // Start scanning the tile where the creature lies
		  int x = 0;

		  // Scan to the right of the creature's position if it points that way,
		  // otherwise scan to the left
		  if (this.direction == 1) {
		    // If creature is pointed right, scan the tiles to the right
			  // We're going to scan by screen length
			  for (x = 0; x < this.game.getWidth() / game.tileWidth; x++) {
			    // The scan covers at most one screen width of tiles along the flat tile index.
			    int tileIdRight = tileId + x; // the creature's tile id + x tiles to the right.
			    if (game.tileData[tileIdRight] >= 1 && game.tileData[tileIdRight] <= MAX_SOLID_TILE) break;
			  }
			  // The bound is the left edge of the stopping tile minus one, minus the sprite width.
			  // For example, with tileWidth 16, tileCol 3, x 5 and width 12: 8*16 - 1 - 12 = 115.
			  this.rightLimit = (x + tileCol) * game.tileWidth - 1;
			  this.rightLimit -= widthTable[type];
			  this.rightLimit = Math.min(this.rightLimit, game.levelWidth);
		  }
		  else {
		    for (x = 0; x < this.game.getWidth() / game.tileWidth; x++) {
			    int tileIdLeft = tileId - x; // the creature's tile id minus x to the left
			    if (game.tileData[tileIdLeft] >= 1 && game.tileData[tileIdLeft] <= MAX_SOLID_TILE) break;
			  }
			  // Only the bound in the flight direction is set. Projectiles never turn, so the
			  // other bound keeps its default and is never checked.
			  this.leftLimit = (tileCol - x + 1) * game.tileWidth;
			  this.leftLimit = Math.max(this.leftLimit, 0);
		  }
		} else {
		  // A column is walkable when the tile below is solid and the creature's own tile is 0, 1
		  // or at least MAX_SOLID_TILE.
		  this.active = false;

		  // Scan left while there is solid ground below and free space at the creature's row
		  while (game.tileData[leftBound + (this.tileRow + 1) * game.levelColumns] >= 1 &&
				  game.tileData[leftBound + (this.tileRow + 1) * game.levelColumns] <= MAX_SOLID_TILE &&
				  (game.tileData[leftBound + this.tileRow * game.levelColumns] <= 1 ||
				  game.tileData[leftBound + this.tileRow * game.levelColumns] >= MAX_SOLID_TILE)) {
			  leftBound--;
		  }
		  // Step back to the last walkable tile
		  this.leftLimit = (leftBound + 1) * game.tileWidth;

		  // Scan right to find the right patrol boundary
		  int rightBound = tileCol;
		  while (game.tileData[rightBound + (this.tileRow + 1) * game.levelColumns] >= 1 &&
				  game.tileData[rightBound + (this.tileRow + 1) * game.levelColumns] <= MAX_SOLID_TILE &&
								 (game.tileData[rightBound + this.tileRow * game.levelColumns] <= 1 ||
								 game.tileData[rightBound + this.tileRow * game.levelColumns] >= MAX_SOLID_TILE)) {
		    // rightBound ends on the first unwalkable column. The limit below keeps the sprite's
		    // right edge inside the last walkable tile. For example, with rightBound 10, tileWidth
		    // 16 and width 12: 159 - 12 = 147.
		    rightBound++;
		  }

		  // Account for sprite width so the bbox doesn't peek over the edge
		  this.rightLimit = (rightBound * game.tileWidth - 1) - widthTable[type];

		  // If player is to the left, face left; otherwise face right
		  if (game.playerX < posX) {
		    this.direction = 0;
		  } else {
		    this.direction = 1;
		  }
		}

		// The walking state follows the direction (0 = left, 1 = right)
		this.stateIndex = this.direction;
		// States index frameStart and frameEnd: 0 walk left, 1 walk right, 2 die, 3 hit. Walking
		// states equal the direction.
		this.frameIndex = frameStart[type][this.stateIndex];

		try {
			// widthTable / heights give the size of one frame inside the sprite sheet
			sprite = new FrameSprite(images[type], widthTable[type], heights[type]);
		} catch (Exception e) {
		}

		// Initially inactive
		this.sprite.setVisible(false);
		this.sprite.setFrame(this.frameIndex);
		this.sprite.setPosition(this.posX, this.posY);
		// The clip rect is x, y, w, h relative to the sprite position, and collidesWith tests
		// against it.
		this.sprite.setClipRect(clipRects[type][0], clipRects[type][1], clipRects[type][2], clipRects[type][3]);
		game.addToLayer(game.mainLayer, this.sprite);

		// startY is the ground level a jump falls back to.
		this.startY = this.posY;
		this.verticalSpeed = 0;
		this.hitPoints = initialHits[this.type];
		this.active = false;
	}

	// Face right helper
	private void faceRight() {
	  // These reset the animation to the walk start. update calls them only in its walking branch,
	  // before collisions can change the state.
	  this.direction = 1;
		  this.stateIndex = this.direction;
		  this.frameIndex = frameStart[type][this.stateIndex];
	}

	// Face left  helper
	private void faceLeft() {
	  this.direction = 0;
		  this.stateIndex = this.direction;
		  this.frameIndex = frameStart[type][this.stateIndex];
	}

	/**
	 * Runs once per frame. Returns false when the caller should drop the creature: after a hit or
	 * death animation ends, or once a bullet or drop is inactive.
	 */
	public boolean update() {
		// Only update active creatures
		if(active) {
			// Only process creatures that are still walking (not dying)
			if(this.stateIndex <= ANIM_WALK_RIGHT)
			{
				// Shooting creatures turn to face the player
				if( type == 2 ||
					type == TYPE_ALT_SHOOTER)
				{
					// Interval overlap with the player spanning playerY - spriteHeight up to
					// playerY, so playerY acts as the player's bottom edge.
					if (  	// the creature overlaps the player's vertical span
							this.posY + this.heights[type] > (this.game.playerY - this.game.spriteHeight) &&
							this.posY < this.game.playerY
					   )
					{
					 	if(this.game.playerX > this.posX)		// Player is to the right
						{
					 		if(this.direction != 1)     		// Creature is not facing right
					 		{
					 			// Turning is skipped at the bound, because the movement step would
					 			// turn the creature straight back.
					 			if(this.posX < this.rightLimit)	// The creature isn't already flush against the right bound
					 				// Turn the creature to face right
					 				faceRight();
					 		}
						}
					 	else 									// Player is to the left
						{
					 		if(this.direction != 0) 			// Creature is not facing left
					 		{					
					 			if(this.posX > this.leftLimit) 	// The creature isn't already flush against the left bound
								// Turn the creature to face left
								faceLeft();
							}
						}
					} // end if - overlapping the player's vertical span
				} // if - check the creature type, must be 2 or TYPE_ALT_SHOOTER

				// Shooting creatures
				if( type == 2 ||
						type >= TYPE_ALT_SHOOTER ) {
					// cooldown counts frames; firing is only checked at 0.
					if(this.cooldown == 0)   // if  we're not in the middle of a shooter's cooldown
					{
						// Fire when the player overlaps the creature vertically,
						// is within 10 tiles horizontally and the creature faces the player.
						if( (posY + heights[type] > (game.playerY - game.spriteHeight)) &&
							posY < game.playerY &&
							Math.abs(game.playerX - posX) <  10 * game.tileWidth &&
							((game.playerX < posX && direction == 0) || // player is left, creature is facing left
									(game.playerX > posX && direction == 1)) // player is right, creature is facing right
						)
						{
							// Spawn the projectile at the edge of the creature it faces
						 	int startX; 
						 	// The projectile starts at the leading edge. Facing right, its right
						 	// edge lines up with the creature's, using game.spriteWidths[0] as its
						 	// width.
						 	if (this.direction == 0) // The creature is facing left
								startX = posX;
						 	else
						 	  startX = posX + this.widthTable[type] - this.game.spriteWidths[0];
							
						 	// Vertical offset of the projectile
						 	int y;
						 	int shotOffsetY = 0;
						 	if (type == TYPE_ALT_SHOOTER)
						 	    shotOffsetY = 10;
						 	else
						 	  shotOffsetY = 5;
						 	y = this.posY + shotOffsetY;

							int creatureType = TYPE_BULLET;
						 	Creature shot; // instantiate a bullet
							// The constructor snaps the projectile to the tile holding startX and
							// y, and bottom-aligns it in that row.
							if (type == TYPE_ALT_SHOOTER) { // type 6 fires drops
							  creatureType = TYPE_DROP;
							  shot = new Creature(this.game, creatureType, startX/game.tileWidth, y/game.tileHeight);
							}
							else {
							  shot = new Creature(this.game, creatureType, startX/game.tileWidth, y/game.tileHeight);
							}

							// Set the direction of the newly created bullet
							// this will set the direction of the moving bullet
							shot.direction = this.direction;
							// direction must be set before init, which scans toward it.
							shot.init();  // Set up bounds and sprite
							// Shows the projectile at once, without waiting for the on-screen
							// check.
							shot.activate();   // Force creature activation
							this.game.creatures.addElement(shot);	// Add the shot to the game's creatures

							// Shooters wait 25 frames between shots; type 6 waits 15.
							this.cooldown = 25;   // Set the 'cooldown' between shooter's shot
							if (type == TYPE_ALT_SHOOTER)
								this.cooldown = 15;

						}
					}
					else {
					  // Decrement the waiting time
					  this.cooldown--;
					}
				}

				// Jumping creature
				if(type == 8)
				{
					// Negative speed moves up, and gravity adds 2*scale per frame. With scale 1
					// the steps are -9, -7, -5, -3, -1, which gives a peak 25 px above startY
					// before it falls back and snaps to startY.
					if(verticalSpeed != 0)
					{
						posY += verticalSpeed;
						verticalSpeed += 2	* game.scale;

						// Reset if we reached the limit
						if(posY > startY)
						{
							verticalSpeed = 0;
							posY = startY;
						}
					}
					else {
					  // Start a jump at random
						if(ScoreMidlet.randomInt(5) == 1) {
							verticalSpeed = -9	* game.scale;
							cooldown = 5;
						}
					}
				}

				// Horizontal movement for non-projectile creatures
				if (this.type != TYPE_BULLET && 			// Creature is not a bullet (has its own movement)
					this.type != TYPE_DROP && 				// Nor a drop
					this.type != 1)   {						// Nor the homing creature

					// Walkers move scale px per frame and turn only after passing a bound, so they
					// can overshoot it by up to scale px.
					if(this.direction == 0)		// Facing left
					{
						this.posX -= this.game.scale;
						if(this.posX < this.leftLimit) // Creature's current position has passed the left bound
							faceRight();
					}
					else
					{
						this.posX += this.game.scale;
						if(this.posX > this.rightLimit)
							faceLeft();
					}
				}
				else if (this.type == TYPE_BULLET || this.type == TYPE_DROP) {

					// If this creature is a TYPE_DROP
					if(this.type == TYPE_DROP) {
					  // Drops also fall scale px per frame with no floor check. Only the
					  // horizontal bound ends them.
					  posY += this.game.scale;  // increment the y position
					}

					// Projectiles move four times as fast and die at their bound
					if(this.direction == 0) { // facing left
						// Projectiles move 4*scale per frame. Passing the bound calls setState,
						// which also adds the type's score.
						this.posX -= 4 * this.game.scale;
						if(this.posX < this.leftLimit)
							setState(ANIM_DIE);
					}
					else {  // facing right
						this.posX += 4 * this.game.scale;
						if(this.posX > this.rightLimit)
							setState(ANIM_DIE);
					}
				}

				if(this.type == 1) {
					// Homing behavior
					// Chase the player
					if (this.game.playerX < this.posX) {
						// The step toward the player is ±scale per axis. After the jitter the net
						// step is -3..3 times scale, and it is stored in a byte, so 3*scale must
						// stay below 128.
						deltaX = (byte)(-1 * game.scale);
					}
					else {
						deltaX = (byte) game.scale;
					}

					if (this.game.playerY - this.game.spriteHeight < this.posY) {
						deltaY = (byte)(-1 * game.scale);
					}
					else {
						deltaY = (byte) game.scale;
					}

					// Add a random jitter of -2..2 times the scale
					deltaX += (2 - ScoreMidlet.randomInt(5)) * game.scale;
					deltaY += (2 - ScoreMidlet.randomInt(5)) * game.scale;

					// Keep inside the level
					if (this.posY + deltaY < 0) {
						deltaY = 0;
					}
					if (this.posY + deltaY + this.heights[type] > this.game.levelHeight) {
						deltaY = 0;
					}

					if (this.posX + deltaX < 0) {
						deltaX = 0;
					}
					if (this.posX + deltaX + this.widthTable[type] > this.game.levelWidth) {
						deltaX = 0;
					}

					// Stop the creature from moving into a wall:
					// check every tile covered by the creature at its new position
					int boxOrigin = ((this.posY + deltaY) / game.tileHeight) * game.levelWidth;
					for (int innerTileY = 0; innerTileY < (this.heights[type] / game.tileHeight)+1; innerTileY++) {
						// Short-circuit if we have 0 delta in x and y
						if (deltaX == 0 && deltaY == 0) break;

						int tileIndex = (this.posX + deltaX +
							   boxOrigin + (innerTileY * game.levelWidth)) / game.tileWidth;

						for (int innerTileX = 0; innerTileX < (this.widthTable[type] / game.tileWidth)+1; innerTileX++) {
							int index = tileIndex++; // This tile, then move on to the next
							// Any solid tile cancels movement on both axes for this frame.
							if (game.tileData[index] >= 1 && game.tileData[index] <= MAX_SOLID_TILE) {
								deltaX = 0;
								deltaY = 0;
								break;
							}
						}
					}

					// Perform movement
					this.posX += deltaX;
					this.posY += deltaY;
				}

				if (this.sprite.collidesWith(this.game.player)) {
					// If the player lands on the creature from above, the creature is hit;
					// otherwise the player takes damage

					if (damageTable[this.type] >= MAX_SOLID_TILE ||
						(game.playerY - game.velocityY > posY + clipRects[this.type][1] || game.velocityY <= 0)) {
						this.game.applyDamage(damageTable[this.type]);
						this.hitPoints--;
						if (this.hitPoints <= 0) {
							setState(ANIM_DIE);  // Perform death state
						}
					} else {
						// A stomp goes to STATE_HIT. Like death, it ends in removal once its
						// animation runs out.
						setState(STATE_HIT);
					}

				}

				if (this.game.shotSprite != null) {
					if (this.sprite.collidesWith(this.game.shotSprite)) {
						// The player's weapon subtracts weaponDamage hit points per contact, and
						// releaseShot is called after any hit.
						this.hitPoints -= this.game.weaponDamage;
						if(this.hitPoints <= 0) {
							setState(ANIM_DIE);
						}
						this.game.releaseShot();
					}
				}
			}

			this.sprite.setPosition(this.posX, this.posY);

			// When the animation of the current state has ended,
			// loop walking states and remove dying ones
			if (frameIndex > frameEnd[type][stateIndex]) {
				if(stateIndex <= ANIM_WALK_RIGHT) {
					frameIndex = frameStart[type][stateIndex];
				}

				if(stateIndex >= ANIM_DIE) {
					if (type == 8) {
						game.ledgeHold = true;
					}

					this.deactivate();
					return false;
				}
			}
			this.frameIndex = Math.max(0, this.frameIndex);
			this.sprite.setFrame(this.frameIndex);
			this.frameCounter++;

			// && binds tighter than ||, so projectiles advance a frame only every second update.
			if(type != TYPE_BULLET && type != TYPE_DROP || this.frameCounter % 2 == 0)
				this.frameIndex++;
		}

		// Update screen position and visibility
		updateScreenPos();

		// Remove inactive projectiles, and their sprites
		if((this.type == TYPE_BULLET || this.type == TYPE_DROP) && !this.active) {
			this.deactivate();
			return false;
		}

		return true;
	}

	// Switches to a hit or dying state and awards the creature's score.
	public void setState(int state) {
		// Score is added on every state change, including STATE_HIT and a projectile reaching its
		// bound.
		game.score += scoreValues[this.type];   // Add the score based on the creature's type
		game.drawHud();

		this.stateIndex = state;
		this.frameIndex = frameStart[type][stateIndex];

		// If the type is a bullet or a drop
		if(this.type == TYPE_BULLET || type == TYPE_DROP) {
			// Projectiles skip the death animation, the sound and pauseTimer.
			this.deactivate();  // Bullets / drops are removed right away
		}
		else {
			// Play death effect
			game.playSoundIfIdle(163);
			game.pauseTimer = 10;
		}
	}

	// Remove from scene
	public void deactivate() {
		// Unlike leaving the screen, this also takes the sprite out of the main layer.
		active = false;
		this.sprite.setVisible(false);

		// Remove from the main screen layer
		game.removeFromLayer(game.mainLayer, this.sprite);
	}

	// Activate with coordinates
	private void activate() {
		this.active = true;
		this.sprite.setPosition(this.posX, this.posY);
		this.sprite.setVisible(true);
	}

	// Computes the creature's centre on screen and activates it
	// while it is on (or near) the screen.
	private void updateScreenPos() {
		// Screen position of the centre. The creature is active within a 20 px margin around the
		// screen.
		this.screenX = this.posX + this.game.cameraX + (this.widthTable[this.type] >> 1);
		this.screenY = this.posY + this.game.cameraY + (this.heights[this.type] >> 1);

		// Activate if visible on screen
		if(screenX > -20 && screenX < game.getWidth() + 20 &&
		   screenY > -20 && screenY < game.getHeight() + 20) {
			
			if(!this.active)
				activate();
		}
		// Deactivate if off-screen
		else if(this.active) {
			// Leaving the screen only hides the sprite; it stays in the layer and reactivates when
			// back in view.
			this.active = false;
			this.sprite.setVisible(false);
		}
	}

	int screenX;
	int screenY;
	public int stateIndex;

	public static void loadBossImage(ScoreMidlet midlet) {
		// loadTables leaves images[6] unset, so this must run before any type 6 creature's init.
		System.gc();
		// Load the sprite of the last creature type
		images[6] = midlet.loadImage(70);
	}

	// 2D stream tile reader
	private static byte[][] readTable2D(InputStream stream, int rows, int cols) throws IOException {
		byte[][] bs = new byte[cols][rows];
		for(int row = 0; row < cols; row++)
			new DataInputStream(stream).readFully(bs[row]);
		return bs;
	}

	private static byte[] readBytes(InputStream stream, int count) throws IOException {
		byte[] bs = new byte[count];
		new DataInputStream(stream).readFully(bs);
		return bs;
	}

	// Loads creature animation, dimensions, collision data
	// from external data.
	/** Reads 16 parameters per creature type and fills out the per-type tables:
	 * 4 frame starts, 4 frame ends, 4 clip values, width, height, spare value, damage.
	 * */
	public static void loadTables(ScoreMidlet midlet) throws Exception {
		// Type t reads parameters t*16 .. t*16+15; type 2, for example, uses 32..47. Each value is
		// cast to a byte, so it must fit in -128..127.
		images = new Image[TYPE_COUNT];

		// Load the sprite sheets of the first 6 creature types
		for(int typeIndex = 0; typeIndex < 6; typeIndex++) {
			// Types 0..5 use images 64..69.
			Image img = midlet.loadImage(64 + typeIndex);
			images[typeIndex] = img;
		}

		// Construct the 2D array of bytes
		frameStart = new byte[7][4];
		frameEnd = new byte[7][4];
		clipRects = new byte[7][4];
		widthTable = new byte[7];
		heights = new byte[7];
		spareTable = new byte[7];
		damageTable = new byte[7];

		for(int typeIndex = 0; typeIndex < 7; typeIndex++) {
			for(int k = 0; k < 4; k++)
			{
				frameStart[typeIndex][k] = (byte) midlet.getParam(typeIndex * 16 + k);
				frameEnd[typeIndex][k] = (byte) midlet.getParam(typeIndex * 16 + k + 4);
				clipRects[typeIndex][k] = (byte) midlet.getParam(typeIndex * 16 + k + 8);
			}
			widthTable[typeIndex] = (byte) midlet.getParam(typeIndex * 16 + 12);
			heights[typeIndex] = (byte) midlet.getParam(typeIndex * 16 + 13);
			spareTable[typeIndex] = (byte) midlet.getParam(typeIndex * 16 + 14);
			damageTable[typeIndex] = (byte) midlet.getParam(typeIndex * 16 + 15);
		}
	}
}
