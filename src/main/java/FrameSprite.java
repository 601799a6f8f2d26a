import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite cut from a sheet of equal frames, numbered row by row. Collisions use a separate clip
 * rect.
 */
public class FrameSprite {
		// Animation
		
		/**
		 * The source image for the sprite
		 * */
		public Image image;
		
		/**
		 * Width and height of each individual frame (e.g. creatures vary in a few sizes)
		 * */
		int frameWidth;
		int frameHeight;
		
		// Frames
		int columns;	// Number of horizontal frames in the animation
		int rows;		// Number of vertical frames in the animation
		
		// State
		boolean visible = true;		// The visibility of the current animation
		int frameIndex;				// The current frame index - describes the sprite's image rect to use for drawing
		int x, y;					// Current x, y position on the screen
							
		// Collision rectangle relative to the sprite position
		public int clipX, clipY, clipW, clipH;

		// Constructor: Initialize with image and dimensions
		public FrameSprite(Image img, int frameW, int frameH) {
			this.image = img;
			this.frameWidth = frameW;
			this.frameHeight = frameH;
			
			// Calculate columns and rows based on image size
			this.columns = img.getWidth() / this.frameWidth;
			this.rows = img.getHeight() / this.frameHeight;
			
			// Default collision rectangle covers the whole frame
			this.clipY = 0;
			this.clipX = 0;

			this.clipW = this.frameWidth;
			this.clipH = this.frameHeight;
		}

		public FrameSprite(FrameSprite sp) {
			// Initialize from another sprite
			this.image = sp.image;
			this.frameWidth = sp.frameWidth;
			this.frameHeight = sp.frameHeight;
			this.columns = sp.columns;
			this.rows = sp.rows;
			this.setClipRect(sp.clipX, sp.clipY, sp.clipW, sp.clipH);
		}

		// Set current frame index
		public void setFrame(int frame) {frameIndex = frame;}
		public void setPosition(int x, int y) {this.x = x;this.y = y;}

		public void setVisible(boolean vis) {visible = vis;}
		public boolean isVisible() {return visible;}

		// Check if this sprite collides with another sprite
		public boolean collidesWith(FrameSprite sprite) {
			// Strict comparisons, so clip rects that only touch edges do not collide.
			return  sprite.getX() + sprite.clipX + sprite.clipW > this.x + this.clipX && 
					this.x + this.clipX + this.clipW > sprite.getX() + sprite.clipX && 
					sprite.getY() + sprite.clipY + sprite.clipH > this.y + this.clipY && 
					this.y + this.clipY + this.clipH > sprite.getY() + sprite.clipY;
		}
		
		// Check if a point is inside the sprite
		public boolean containsPoint(int px, int py) {
			// Uses the whole frame, inclusive on all sides, so it spans frameWidth + 1 pixels.
			return (px >= x) && 
				   (px <= x + frameWidth) &&
				   (py >= y) &&
				   (py <= y + frameHeight);
		}

		// Getters for position
		public int getX() {return x;}
		public int getY() {return y;}
		
		// set clipping of the sprite
		public void setClipRect(int x, int y, int w, int h) {
			this.clipX = x;
			this.clipY = y;

			this.clipW = w;
			this.clipH = h;
		}

		// Draw the sprite at (0,0)
		public void paint(Graphics g) {
			paintAt(g, 0, 0);
		}

		// Draw the sprite at (x,y) current (x,y) coordinates
		// by factoring in the current image coordinates and the relative 
		// position on screen.
		public void paintAt(Graphics g, int xx, int yy) {
			if (!this.visible)
				return;
			
			// Save current clipping area
			int savedClipX = g.getClipX();
			int savedClipY = g.getClipY();
			int savedClipWidth = g.getClipWidth();
			int savedClipHeight = g.getClipHeight();
			
			// Set up the clipping region for this sprite's frame
			g.setClip(
				this.x + xx,
				this.y + yy,
				this.frameWidth,
				this.frameHeight
			);
			
			// Draw the sprite image with offset based on current frame index and position
			g.drawImage(
				this.image, 
				this.x + xx - this.frameIndex % this.columns * this.frameWidth, 
				this.y + yy - this.frameIndex / this.columns * this.frameHeight, 20
			);
			
			// Restore previous clipping area
			g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		}
	}
