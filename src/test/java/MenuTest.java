/*
 * Checks the main menu of a freshly started MIDlet: loading ends and a key opens the list, and the
 * Info and About forms return to it with OK. Option choices are written to preferences only at
 * Exit and are read again at the next start. Exit ends the MIDlet and its game thread.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

  @Test
  public void startLoadsAndAKeyOpensTheMenu() throws Exception {
    ScoreMidlet midlet = Phone.startNew();
    // Phone.startNew returns once loading is over, and a loadProgress of 0 marks a load that ran
    // to its end.
    assertEquals(0, midlet.game.loadProgress);
    assertSame(midlet.game, midlet.display.getCurrent());

    Phone.key(midlet, 53);
    List menu = (List) Phone.shown(midlet, List.class);
    assertArrayEquals(new String[] {"New Game", "Info", "Options", "High Scores", "About", "Exit"},
      Phone.entries(menu));
  }

  @Test
  public void infoAndAboutShowTheirTextsAndOkGoesBack() throws Exception {
    ScoreMidlet midlet = Phone.startNew();
    Phone.key(midlet, 53);

    Phone.choose(midlet, "Info");
    Form info = (Form) Phone.shown(midlet, Form.class);
    assertTrue(Phone.text(info).startsWith("Collect the coins"));
    Phone.command(midlet, midlet.okCommand);

    Phone.choose(midlet, "About");
    Form about = (Form) Phone.shown(midlet, Form.class);
    assertTrue(Phone.text(about).endsWith("Version: 1.0.0"));
    Phone.command(midlet, midlet.okCommand);
    Phone.shown(midlet, List.class);
  }

  @Test
  public void optionsAreSavedAtExitAndReadAtTheNextStart() throws Exception {
    ScoreMidlet midlet = Phone.startNew();
    Phone.key(midlet, 53);
    Phone.choose(midlet, "Options");
    Phone.shown(midlet, Form.class);
    midlet.optionsGroup.setSelectedIndex(1, false);
    Phone.command(midlet, midlet.okCommand);
    // OK applies the choice at once, but cfg stays unset until Exit writes it.
    assertFalse(midlet.optionBEnabled);
    assertNull(midlet.getPref("cfg"));

    Phone.choose(midlet, "Exit");
    assertEquals("101", midlet.getPref("cfg"));

    // Phone.start keeps the record store, so the new MIDlet reads cfg and shows it in the options
    // form.
    ScoreMidlet again = Phone.start();
    assertTrue(again.optionAEnabled);
    assertFalse(again.optionBEnabled);
    assertFalse(((ChoiceGroup) again.optionsForm.get(0)).isSelected(1));
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    ScoreMidlet midlet = Phone.startNew();
    Phone.key(midlet, 53);
    Phone.choose(midlet, "Exit");
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    assertNull(midlet.game.gameThread);
  }
}
