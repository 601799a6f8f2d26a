/*
 * Checks what follows the end of a round at the name form. Cancel puts the score into the local
 * high-score list, which is saved and read again at the next start. Submit first checks the name
 * and the email, then sends the score over HTTP and shows either the returned list or an Alert.
 * Each test starts on an empty record store. The HTTP tests point the JVM's proxy properties at a
 * local listener, either the stubs/ScoreServer.java process or an in-test HttpServer, and keep it
 * in a field so that the @After method stops it.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HighScoreTest {

  ScoreMidlet midlet;
  Process standIn;
  HttpServer server;

  @Before
  public void startOnAnEmptyRecordStore() throws Exception {
    midlet = Phone.startNew();
  }

  @After
  public void stopServers() {
    if (standIn != null) { standIn.destroy(); }
    if (server != null) { server.stop(0); }
  }

  /**
   * Binding port 0 lets the system pick a free port; the socket is closed at once so that the
   * server started next can bind that number.
   */
  static int freePort() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  static void proxy(int port) {
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + port);
  }

  /** The stand-in of stubs/, as the README starts it, reached through the proxy settings. */
  void startStandIn() throws Exception {
    final int port = freePort();
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    standIn = new ProcessBuilder(java, "stubs/ScoreServer.java", "" + port).inheritIO().start();
    // The process returns before its server listens, so this polls until a connection succeeds,
    // for at most 400 tries 25 ms apart.
    Phone.waitFor("the stand-in", new Phone.Check() { public boolean ok() {
      try { new Socket("127.0.0.1", port).close(); return true; } catch (Exception e) { return false; } } });
    proxy(port);
  }

  /** A round ended with this score, at the name form with these entries typed in. */
  void atNameForm(int score, String name, String email) throws Exception {
    // Phone.start keeps the current record store, so scores the test saved stay in place.
    midlet = Phone.newGame(Phone.start());
    Phone.lastLifeLost(midlet, score);
    midlet.nameField.setString(name);
    midlet.emailField.setString(email);
  }

  /** A round ended with this score, at the name form; the entries typed in, then the command. */
  Displayable endRound(int score, String name, String email, boolean submit) throws Exception {
    atNameForm(score, name, email);
    Phone.command(midlet, submit ? midlet.submitCommand : midlet.cancelCommand);
    // Either answer ends the wait: an Alert for a rejected entry or a failed request, or the form
    // titled text(1) that holds the high-score list.
    Phone.waitFor("the answer", new Phone.Check() { public boolean ok() {
      Displayable d = midlet.display.getCurrent();
      return d instanceof Alert || d instanceof Form && midlet.text(1).equals(d.getTitle()); } });
    return midlet.display.getCurrent();
  }

  /**
   * A round ended with a submission that the game answers with an Alert. MicroEmulator shows an
   * Alert at once, but the screens asked for just before it later, through its event thread, and
   * those would cover it; so that thread waits until the Alert is up.
   */
  String submitForAlert() throws Exception {
    atNameForm(500, "anna", "anna@example.com");
    final CountDownLatch alertUp = new CountDownLatch(1);
    midlet.display.callSerially(new Runnable() { public void run() {
      try { alertUp.await(); } catch (InterruptedException e) { } } });
    try {
      Phone.command(midlet, midlet.submitCommand);
      return ((Alert) Phone.shown(midlet, Alert.class)).getString();
    }
    finally {
      // Released in finally, so the event thread is not left blocked when the Alert never comes
      // and shown times out.
      alertUp.countDown();
    }
  }

  static String highScores(Displayable d) {
    assertTrue(d instanceof Form);
    return Phone.text(d);
  }

  @Test
  public void cancelPutsTheScoreInItsPlaceAndItIsThereAtTheNextStart() throws Exception {
    midlet.insertScore(900, "ann");
    midlet.insertScore(100, "bob");
    // Saved to the record store so that the restart below reads these two scores.
    midlet.saveHighScores();

    // 500 goes between 900 and 100, and after Cancel its line has no name even though cy was
    // typed.
    assertEquals("ann 900\n 500\nbob 100\n", highScores(endRound(500, "cy", "c@d", false)));

    midlet = Phone.start();
    Phone.key(midlet, 53);
    Phone.choose(midlet, "High Scores");
    assertEquals("ann 900\n 500\nbob 100\n", highScores(Phone.shown(midlet, Form.class)));
  }

  @Test
  public void submitWithAShortNameOrAnEmailWithoutAtShowsTheAlertAndKeepsTheForm() throws Exception {
    Displayable d = endRound(500, "ab", "ab@example.com", true);
    assertEquals(midlet.text(204), ((Alert) d).getString());

    midlet.nameField.setString("anna");
    // A valid name with an email lacking @ gets the same Alert, and registerResult stays 0.
    midlet.emailField.setString("anna.example.com");
    Phone.command(midlet, midlet.submitCommand);
    assertEquals(midlet.text(204), ((Alert) midlet.display.getCurrent()).getString());
    assertEquals(0, midlet.registerResult);
    Phone.command(midlet, midlet.cancelCommand);
  }

  @Test
  public void submitSendsTheScoreToTheServerAndShowsItsList() throws Exception {
    startStandIn();
    // The server keeps each name's best score and lists the scores highest first, so anna's 1200
    // replaces her 500 and moves her above bob's 900.
    assertEquals("bob 900\n", highScores(endRound(900, "bob", "bob@example.com", true)));
    assertEquals("bob 900\nanna 500\n", highScores(endRound(500, "anna", "anna@example.com", true)));
    assertEquals("anna 1200\nbob 900\n", highScores(endRound(1200, "anna", "anna@example.com", true)));
  }

  @Test
  public void withNothingListeningTheAlertShowsText24() throws Exception {
    // Nothing listens on the port that freePort has just closed, so the request fails and the game
    // shows text(24).
    proxy(freePort());
    assertEquals(midlet.text(24), submitForAlert());
  }

  @Test
  public void anErrorAnswerIsShownInAnAlert() throws Exception {
    // Port 0 lets the system choose. The handler answers any path in the form of ScoreServer's
    // failure answers, a 0, a semicolon and then the message, and the game shows that message
    // alone in its Alert.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() { public void handle(HttpExchange exchange) {
      try {
        byte[] body = "0;Server closed".getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      } catch (Exception e) { }
    } });
    server.start();
    proxy(server.getAddress().getPort());
    assertEquals("Server closed", submitForAlert());
  }
}
