/*
 * Exercises the game rules on the level maps while the test holds the game loop. Phone.hold stops
 * the game thread, and each Phone.frames step then calls updateGame with 125 ms, so the tests
 * advance the game frame by frame. Most tests place the player in tile units with standAt, then
 * check score, lives, tiles or creatures. Setting game to null makes the next standAt start a new
 * game.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class PlayTest {

  ScoreMidlet midlet;
  GameCanvas game;

  /** A new game, its loop held by the test, at the level 1 intro. */
  void level1() throws Exception {
    midlet = Phone.newGame(Phone.startNew());
    game = Phone.hold(midlet);
    Phone.frames(game, 1);
  }

  /** Level 1 after its intro, the player standing in column col of the floor. */
  void standAt(int col) throws Exception {
    standAt(col, 10);
  }

  /**
   * Without a game yet, a new one is started and key 53 dismisses the level intro. The velocities
   * are zeroed, and the frame below lets whatever lies at the given spot take effect.
   */
  void standAt(int col, int floorRow) throws Exception {
    if (game == null) {
      level1();
      Phone.key(midlet, 53);
    }
    game.playerX = col * game.tileWidth;
    game.playerY = floorRow * game.tileHeight;
    game.velocityX = 0;
    game.velocityY = 0;
    Phone.frames(game, 1);
  }

  int tile(int col, int row) {
    // tileData is row-major with levelColumns entries per row, so column 11 of row 9 is index 9 *
    // levelColumns + 11.
    return game.tileData[row * game.levelColumns + col];
  }

  @Test
  public void aNewGameShowsTheLevelIntroAndFiveDismissesIt() throws Exception {
    level1();
    assertEquals(1, game.currentLevel);
    assertEquals(2, game.gameStage);
    assertEquals(midlet.text(211), game.message);

    Phone.key(midlet, 53);
    assertEquals(0, game.gameStage);
  }

  @Test
  public void walkingOverCoinsScoresAndCountsDownTheExit() throws Exception {
    standAt(2);
    // Holding key 54 for 16 frames from column 2 takes four coins, so coinsNeeded goes from 12 to
    // 8 and the score to 100.
    Phone.hold(game, 54, 16);
    assertEquals(12 - 4, game.coinsNeeded);
    assertEquals(10 + 20 + 30 + 40, game.score);
  }

  @Test
  public void theExitOpensOnlyWhenTheCoinsAreTakenAndLeadsToLevel2() throws Exception {
    standAt(46);
    assertEquals(midlet.text(205), game.popupText);
    assertEquals(1, game.currentLevel);
    assertEquals(0, game.score);

    // With no coins left, two frames take the player through the exit: level 2 starts, 500 is
    // added and the count is back at 12.
    game.coinsNeeded = 0;
    Phone.frames(game, 2);
    assertEquals(2, game.currentLevel);
    assertEquals(500, game.score);
    assertEquals(12, game.coinsNeeded);
  }

  @Test
  public void aLethalTileCostsALifeAndTheLevelRestartsWithItsCrumbledTiles() throws Exception {
    standAt(11, 9);
    // Standing on the tile at column 11, row 9 for four frames clears it to 0.
    Phone.frames(game, 4);
    assertEquals(0, tile(11, 9));

    standAt(18);
    // The death drops lives to 2 and restarts level 1 with full health at the start position, with
    // the cleared tile back at 28.
    Phone.frames(game, 6);
    assertEquals(2, game.lives);
    assertEquals(1, game.currentLevel);
    assertEquals(100, game.health);
    assertEquals(game.startX, game.playerX);
    assertEquals(28, tile(11, 9));
  }

  @Test
  public void theLastLifeLostEndsTheGameAndAKeyLeadsToTheNameForm() throws Exception {
    midlet = Phone.newGame(Phone.startNew());
    Form form = Phone.lastLifeLost(midlet, 0);
    assertEquals(midlet.text(201), form.getTitle());
    Phone.command(midlet, midlet.cancelCommand);
    Phone.waitFor("high scores", new Phone.Check() { public boolean ok() {
      return midlet.text(1).equals(midlet.display.getCurrent().getTitle()); } });
  }

  @Test
  public void leavingLevel7WinsWith10000() throws Exception {
    level1();
    game.nextLevel = 7;
    game.startLevelPending = true;
    Phone.frames(game, 1);
    assertEquals(7, game.currentLevel);
    Phone.key(midlet, 53);

    Phone.hold(game, 54, 20);
    assertTrue(game.levelDone);
    // The expected total is 40 + 3500 + 10000 = 13540.
    assertEquals(40 + 7 * 500 + 10000, game.score);
  }

  @Test
  public void aSwitchFillsItsRegion() throws Exception {
    standAt(21);
    assertEquals(0, tile(25, 10));
    // Stepping from column 21 to 22 sets columns 24 to 27 of row 10 to tile 1, and tile (22, 9) to
    // 66.
    standAt(22);
    for (int col = 24; col <= 27; col++) {
      assertEquals(1, tile(col, 10));
    }
    assertEquals(66, tile(22, 9));
  }

  Creature creature(int type) {
    for (int i = 0; i < game.creatures.size(); i++) {
      Creature c = (Creature) game.creatures.elementAt(i);
      if (c.type == type) { return c; }
    }
    return null;
  }

  @Test
  public void theHomingCreatureStopsAtAWallOnItsLeft() throws Exception {
    standAt(1);
    Creature homer = creature(1);
    // Placed one pixel right of column 0, the homer must not move into that column in any of 12
    // frames.
    homer.posX = game.tileWidth + 1;
    homer.posY = 6 * game.tileHeight;
    for (int i = 0; i < 12; i++) {
      Phone.frames(game, 1);
      assertTrue(homer.posX >= game.tileWidth);
    }
  }

  /** The shooter's next shot, fired at the player left of it. */
  Creature shot() {
    for (int i = 0; i < 30 && creature(Creature.TYPE_BULLET) == null; i++) { Phone.frames(game, 1); }
    return creature(Creature.TYPE_BULLET);
  }

  @Test
  public void aShotDiesAtTheWallItMeetsAndIsTakenOffTheScreenWhenItLeavesIt() throws Exception {
    standAt(22);
    // A wall at column 27, row 9, placed after the visit to column 22, lies in the path of the
    // shot.
    game.tileData[9 * game.levelColumns + 27] = 1;
    standAt(25);
    Creature bullet = shot();
    for (int i = 0; i < 20 && bullet.stateIndex != Creature.ANIM_DIE; i++) { Phone.frames(game, 1); }
    assertEquals(Creature.ANIM_DIE, bullet.stateIndex);
    assertTrue(bullet.posX > 27 * game.tileWidth);

    game.tileData[9 * game.levelColumns + 27] = 0;
    Phone.frames(game, 5);
    bullet = shot();
    // Walking far to the left takes the shot off the screen, so it leaves both the creature list
    // and the main layer.
    standAt(2);
    assertFalse(game.creatures.contains(bullet));
    assertFalse(((Vector) game.layers.elementAt(game.mainLayer)).contains(bullet.sprite));
  }

  @Test(timeout = 10000)
  public void aWordWiderThanTheLineBreaksBeforeTheGlyphThatOverflows() throws Exception {
    game = Phone.startNew().game;
    Graphics g = Image.createImage(176, 176).getGraphics();
    // drawText returns the height it drew: each line but the last takes line pixels and the last
    // only fontRows * scale. The 21 glyphs make three lines, and "A B" with its newline adds a
    // fourth.
    int line = (game.fontRows + 1) * game.scale;
    String word = "XXXXXXXXXXXXXXXXXXXXX"; // 21 glyphs, 10 to a line of 60 px
    assertEquals(2 * line + game.fontRows * game.scale, game.drawText(g, word, 0, 0, 60));
    assertEquals(3 * line + game.fontRows * game.scale, game.drawText(g, "A B\n" + word, 0, 0, 60));
  }

  @Test
  public void touchingACreatureHurtsAndAStompOrAShotRemovesIt() throws Exception {
    standAt(12);
    Creature creature = creature(0);
    game.playerX = creature.posX;
    // Two frames on the walker lower health but leave it alive.
    Phone.frames(game, 2);
    assertTrue(game.health < 100);
    assertTrue(game.creatures.contains(creature));

    // a stomp: falling onto it from above
    game.playerY = creature.posY - 10;
    game.velocityY = 7;
    Phone.frames(game, 3);
    assertFalse(game.creatures.contains(creature));
    assertEquals(25, game.score);

    // a shot: level 1 again, weapon taken, fired at the walker
    game = null;
    standAt(9);
    // Column 9 holds the weapon pickup, so key 53 then fires, and eight frames let the shot reach
    // the walker for another 25.
    standAt(12);
    creature = creature(0);
    Phone.hold(game, 53, 1);
    Phone.frames(game, 8);
    assertFalse(game.creatures.contains(creature));
    assertEquals(25, game.score);
  }

  @Test
  public void aWeaponPickupLetsFiveFire() throws Exception {
    standAt(8);
    Phone.hold(game, 53, 1);
    assertFalse(game.shotActive);

    standAt(9);
    assertEquals(0, game.selectedWeapon);
    Phone.hold(game, 53, 1);
    assertTrue(game.shotActive);
    assertTrue(((Vector) game.layers.elementAt(game.mainLayer)).contains(game.shotSprite));
  }

  @Test
  public void theLeftSoftKeyOpensTheMenuAndResumeGoesOn() throws Exception {
    standAt(5);
    game.refreshScreen();
    int x = game.playerX;
    // Key -6 opens the in-game menu. Resume restarts the game thread that Phone.hold stopped, and
    // the level and position are unchanged.
    Phone.key(midlet, -6);
    Phone.choose(midlet, "Resume");
    Phone.waitFor("the game", new Phone.Check() { public boolean ok() {
      return game.gameThread != null && midlet.display.getCurrent() == game; } });
    assertEquals(1, game.currentLevel);
    assertEquals(x, game.playerX);
  }

  @Test
  public void aSavedAreaShowsTheHintPageWhereTwoStartsLevel4() throws Exception {
    midlet = Phone.startNew();
    // Saved before New Game, so the game shows the hint page with text(230) in stage 1, and key 50
    // there starts level 4.
    midlet.putPref("area", "4", true);
    Phone.key(midlet, 53);
    Phone.choose(midlet, "New Game");
    game = midlet.game;
    Phone.waitFor("the hint page", new Phone.Check() { public boolean ok() {
      return game.gameStage == 1 && midlet.text(230).equals(game.message); } });

    Phone.key(midlet, 50);
    Phone.waitFor("level 4", new Phone.Check() { public boolean ok() { return game.currentLevel == 4; } });
  }
}
