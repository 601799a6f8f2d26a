import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test harness: starts ScoreMidlet in MicroEmulator's headless mode inside the test JVM and
 * drives it as a player does, with keys on the canvas and the commands of the screen shown.
 */
public class Phone {

  static boolean emulatorUp;
  static ScoreMidlet last;

  /** Starts the MIDlet on a new, empty record store. */
  public static ScoreMidlet startNew() throws Exception {
    if (last != null) {
      // ends the last MIDlet as the phone's end key does, without its saving on exit
      last.notifyDestroyed();
    }
    String[] stores = emulatorUp ? RecordStore.listRecordStores() : null;
    for (int i = 0; stores != null && i < stores.length; i++) {
      RecordStore.deleteRecordStore(stores[i]);
    }
    return start();
  }

  /** Starts the MIDlet again on the record store that the last one used. */
  public static ScoreMidlet start() throws Exception {
    // MicroEmulator's repaint queue is not thread-safe: once in a while a repaint of the loading
    // thread dies in it, and that start never ends loading; the phone is then started again.
    for (int attempt = 1; ; attempt++) {
      // a new start on a phone begins with fresh class state
      ScoreMidlet.setCacheEnabled(true);
      if (!emulatorUp) {
        emulatorUp = true;
        Headless.main(new String[] {"--appclassloader", "system", "ScoreMidlet",
          "--propertiesjad", "src/main/manifest/MANIFEST.MF"});
      }
      else {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      }
      waitFor("loading", new Check() { public boolean ok() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == last || !(midlet instanceof ScoreMidlet) || ((ScoreMidlet) midlet).game == null) {
          return false;
        }
        GameCanvas game = ((ScoreMidlet) midlet).game;
        return game.loadProgress == 0 || game.splashThread != null && !game.splashThread.isAlive(); } });
      last = (ScoreMidlet) MIDletBridge.getCurrentMIDlet();
      if (last.game.loadProgress == 0 || attempt == 3) {
        return last;
      }
    }
  }

  /** Leaves the loading screen of a MIDlet just started with a key and chooses New Game. */
  public static ScoreMidlet newGame(ScoreMidlet midlet) throws Exception {
    key(midlet, 53);
    choose(midlet, "New Game");
    return midlet;
  }

  public interface Check { boolean ok() throws Exception; }

  public static void waitFor(String what, Check check) throws Exception {
    for (int i = 0; i < 400; i++) {
      if (check.ok()) { return; }
      Thread.sleep(25);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  public static Displayable shown(final ScoreMidlet midlet, final Class type) throws Exception {
    waitFor(type.getName(), new Check() { public boolean ok() {
      return type.isInstance(midlet.display.getCurrent()); } });
    return midlet.display.getCurrent();
  }

  public static void key(ScoreMidlet midlet, int code) {
    midlet.game.keyPressed(code);
    midlet.game.keyReleased(code);
  }

  /** Picks an entry of the menu list shown, as the phone's select key does. */
  public static void choose(ScoreMidlet midlet, String label) throws Exception {
    List list = (List) shown(midlet, List.class);
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(label)) {
        list.setSelectedIndex(i, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
        return;
      }
    }
    throw new AssertionError("no " + label + " in the menu");
  }

  public static String[] entries(List list) {
    String[] result = new String[list.size()];
    for (int i = 0; i < result.length; i++) { result[i] = list.getString(i); }
    return result;
  }

  public static void command(ScoreMidlet midlet, Command c) {
    midlet.commandAction(c, midlet.display.getCurrent());
  }

  /** The text of a form. */
  public static String text(Displayable d) {
    StringBuffer buf = new StringBuffer();
    Form f = (Form) d;
    for (int i = 0; i < f.size(); i++) {
      if (f.get(i) instanceof StringItem) { buf.append(((StringItem) f.get(i)).getText()); }
    }
    return buf.toString();
  }

  /** Stops the game thread, so that a test steps the game loop itself. */
  public static GameCanvas hold(ScoreMidlet midlet) throws Exception {
    final GameCanvas game = midlet.game;
    waitFor("the game loop", new Check() { public boolean ok() { return game.gameThread != null; } });
    Thread loop = game.gameThread;
    game.stopThreads();
    loop.join(3000);
    return game;
  }

  public static void frames(GameCanvas game, int count) {
    for (int i = 0; i < count; i++) { game.updateGame(125); }
  }

  /** Holds a key down for some frames of the game loop. */
  public static void hold(GameCanvas game, int code, int count) {
    game.keyPressed(code);
    frames(game, count);
    game.keyReleased(code);
  }

  /**
   * Plays a new game to its end: on level 1 with the given score the last life is lost on the
   * spikes, and a key leaves the game-over screen. Returns the name form that the game shows.
   */
  public static Form lastLifeLost(ScoreMidlet midlet, int score) throws Exception {
    final GameCanvas game = hold(midlet);
    frames(game, 1);
    key(midlet, 53);
    game.score = score;
    game.lives = 1;
    game.playerX = 18 * game.tileWidth;
    game.playerY = 10 * game.tileHeight;
    game.refreshScreen();
    waitFor("game over", new Check() { public boolean ok() { return game.levelDone; } });
    key(midlet, 53);
    return (Form) shown(midlet, Form.class);
  }
}
