/*
 * Runs a score-based game as a MIDlet: it wires a menu, info, options and high-score screens, a
 * name/e-mail registration form and a game canvas together. It keeps feature flags, a table of
 * maxEntries scores and string preferences in three XOR-masked record stores, and submits scores
 * to a web server over HTTP. startApp loads localized strings, parameters and a packed resource
 * file, then builds the commands and forms. Every command arrives in commandAction, which handles
 * registration and passes the rest on through handleCommand, handleNameBox and handleInfoCommand
 * in turn. runNameEntry blocks while the form is open, then sends the masked score with its CRC32
 * and replaces the local table with the server's list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScoreMidlet extends MIDlet implements CommandListener {

  /**
   * Index i of this string is the character for the 6-bit value i; encodeBase64 uses it without
   * any padding.
   */
  static final String BASE64_ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  // exponents of the CRC32 polynomial
  static final byte [] crcPolyBits = {0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26};

  /**
   * Each character here is replaced by the escape at the same index in urlEscapes; urlEncode
   * copies every other character as it is.
   */
  static final String urlSpecialChars = "\u00c4\u00e4\u00d6\u00f6\u00dc\u00fc\u00df@_-/ ";
  static final String [] urlEscapes =
    {"%C4", "%E4", "%D6", "%F6", "%DC", "%FC", "%DF", "%40", "%5F", "%2D", "%2F", "%20"};
    
  private int hashSeed = 1231423523;
  /**
   * Lookup table for crc32, filled by initCrcTable; until then every entry is zero.
   */
  private int [] crcTable = new int [256];

  private String error;

  public String extraText;
  
  /**
   * Builds the reflected (least significant bit first) CRC32 table. Exponent e sets bit 31-e, so
   * the x^0 term lands in bit 31. Each entry is its index shifted right eight times, XORing in the
   * polynomial whenever a 1 bit falls off. Runs from initialize, which the constructor reaches
   * through resetGame before crc32 is ever used.
   */
  public void initCrcTable() {
    long crcPoly = 0;

    for (int i=0; i < crcPolyBits.length; i++) {
      crcPoly |= 1L << (31-crcPolyBits[i]);
    }

    for (int i=0; i < 256; i++) {
      long k = i;
      for (int j=0; j < 8; j++) {
        if ((k & 1) > 0) {
          k = crcPoly ^ (k >> 1);
        }
        else {
          k = (k >> 1);
        }
      }
      crcTable[i] = (int) k;
    }
  }


  /**
   * Table-driven CRC32: start from all ones, fold in one character per step, invert at the end.
   * Only the low 8 bits of each char reach the table index, so chars differing only above bit 7
   * checksum alike. Empty text returns 0.
   */
  private int crc32(String text) {
    int crc = -1;

    for (int i=0; i < text.length(); i++) {
      crc = (crc >>> 8) ^ crcTable[(crc ^ text.charAt(i)) & 0xFF];
    }

    return ~ crc;
  }


  /**
   * Turns all 32 bits of value into exactly six alphabet characters, most significant bits first;
   * value 1 gives AAAAAQ.
   */
  String encodeBase64(int value) {
    StringBuffer buf = new StringBuffer();
    
    for (int i=0, n=26; i < 6; i++, n -= 6) {
      int cidx;
      
      if (i < 5) {
        // Five groups of six bits, from bits 31-26 down to bits 7-2; the mask drops the sign bits
        // that >> copies in.
        cidx = (value >> n) & 0x3F;
      }
      else {
        // The last two bits move to the top of the final 6-bit group with four zero bits below
        // them, which is how 32 bits fill six characters.
        cidx = (value << 4) & 0x3F;
      }
      
      buf.append( BASE64_ALPHABET.charAt( cidx ));
    }

    return buf.toString();
  }


  /**
   * Returns the pending message and clears it, so each message is reported once; sendRegistration
   * sets it to the server's text, or to x when the user aborts.
   */
  public String takeError() {
    String s = error;
    error = null;
    return s;
  }


  public final boolean isAllowed() {
    return true;
  }

  
  public boolean isUnlocked(int feature) {
    return true;
  }


  public boolean canSubmit() {
    return true;
  }


  /**
   * Performs a GET through Connector and returns the body with each byte mapped to the char of the
   * same value, 0 to 255. The stream and connection are closed even when reading fails.
   */
  private final String fetchUrl(String url, boolean binary)
  throws IOException
  {
    StringBuffer result = new StringBuffer();

    InputStream in;
    HttpConnection conn;

    Connection c = Connector.open(url);

    conn = (HttpConnection) c;
    in = conn.openInputStream();
    
    try {
      int length = -1;
      
      try {
        // getLength gives -1 when the server sends no length; the counter then only goes more
        // negative and never reaches zero, so reading ends at end of stream or at a zero byte.
        length = (int) conn.getLength();
      } catch (Exception ex) { }
      
      // read until the announced length, end of stream or a zero byte
      while (length-- != 0) {
        int v = in.read();
        
        if (v == -1 || v == 0) {
          break;
        }

        result.append( (char) v );
      }
    } finally {
      in.close();
      conn.close();
    }

    return result.toString();
  }

  
  /**
   * Splits on every semicolon and keeps empty fields: a;;b gives a, empty and b. Text without a
   * semicolon gives one field, and a trailing semicolon gives a trailing empty field.
   */
  public Vector splitFields(String serverResult) {
    Vector results = new Vector();
    int pos = 0;
    int nextpos;
    
    for (nextpos = serverResult.indexOf(';'); nextpos > -1;
         nextpos = serverResult.indexOf(';', pos))
    {
      results.addElement( serverResult.substring(pos, nextpos) );
      
      pos = 1 + nextpos;
    }

    results.addElement( serverResult.substring(pos, serverResult.length()) );

    return results;
  }


  public final boolean submitRegistration(int score) {
    return sendRegistration(score, false);
  }


  /**
   * Percent-escapes only the characters listed in urlSpecialChars; a null input becomes the
   * literal n/a.
   */
  public String urlEncode(String s) {
    if (s == null) {
      return "n/a";
    }
    
    StringBuffer buf = new StringBuffer();
    int i, idx;

    for (i=0; i < s.length(); i++) {
      char c = s.charAt(i);
      
      if ((idx = urlSpecialChars.indexOf(c)) != -1) {
        buf.append( urlEscapes[idx] );
      }
      else {
        buf.append( c );
      }
    }

    return buf.toString();
  }

  /**
   * Close command of the progress form shown during submission; handleInfoCommand compares against
   * it to detect an abort.
   */
  private Command infoCloseCommand;

  /**
   * Set from the command thread while fetchUrl blocks; sendRegistration checks it once the reply
   * arrives.
   */
  private boolean aborted;


  /**
   * Shows a progress form, sends name, e-mail, masked score plus checksum and platform, then turns
   * the reply into the local score table. Returns true only when the reply was parsed completely.
   * Failures return false, with error set to the server's text or to x.
   */
  public final boolean sendRegistration(int score, boolean binary)
  {
    try {
      // Cleared first, so only a close pressed during this submission counts.
      aborted = false;

      Form f = new Form("Info");
      
      f.append( text(127) );

      infoCloseCommand = new Command(text(9), Command.CANCEL, 0);
      f.addCommand( infoCloseCommand );
      
      f.setCommandListener(this);
      
      Display.getDisplay(this).setCurrent( f );
      
      // the score is sent XOR-masked together with its CRC32
      int cryptVal = score ^ 0xA1BFA7E3;
      
      // The CRC is taken over the decimal string of the masked value, so a negative result
      // includes its minus sign.
      int crcVal = crc32(cryptVal + "");
      String url = "http://www.telecom.example/sh?name="+urlEncode(getPlayerName())
        + "&email="+urlEncode(getEmail());
      url += "&data=";

      // The data parameter is 12 characters: six for the masked score, then six for its checksum.
      url += encodeBase64(cryptVal);
      url += encodeBase64(crcVal);

      if (! binary) {
        // Platform and locale are joined by an escaped underscore; urlEncode turns a missing
        // property into n/a.
        url += "&platform=" +urlEncode( System.getProperty("microedition.platform") )
          + "%5F" + urlEncode( System.getProperty("microedition.locale") );
      }

      System.gc();

      String serverResult = fetchUrl(url, binary);

      // If the user closed the progress form while fetchUrl ran, the reply is discarded, and the
      // marker x tells runNameEntry to show no alert.
      if (aborted) { error = "x"; return false; }
      

      // A reply starting with 0; is a failure, and the rest of the text becomes the error message.
      if (serverResult.startsWith("0;")) {
        error = serverResult.substring(2);
        return false;
      }

      // Otherwise the first field is the player's score and the rest are name;score pairs. For
      // example, 120;Ann;300;Bob;250 sets score 120 and inserts Ann 300 and Bob 250 into an
      // emptied table.
      Vector results = splitFields(serverResult);

      resetScores();
      setScore( Integer.parseInt( (String) results.elementAt(0) ));

      // An unpaired name or a non-numeric score throws, and the catch returns false with the table
      // already cleared.
      for (int j=1; j < results.size(); j+=2) {
        insertScore( Integer.parseInt( (String) results.elementAt(j+1) ),
          (String) results.elementAt(j) );
      }

      return true;
    }
    catch (Exception ex) {
      // Network and parse failures leave error untouched, so runNameEntry falls back to its
      // generic failure text.
      return false;
    }
  }

  
  /**
   * Last stop of the chain commandAction, handleCommand, handleNameBox. The progress form's close
   * command aborts submission and returns to the game screen. Any other OK or BACK command only
   * records statusMode 1 or 2.
   */
  public void handleInfoCommand(Command c, Displayable displayable) {
    if (c == infoCloseCommand) {
      aborted = true;
      goToScreen(SCREEN_GAME);
    }
    else if (c.getCommandType() == Command.OK) {
      statusMode = 1;
    }
    else if (c.getCommandType() == Command.BACK) {
      statusMode = 2;
    }
  }

  
  //
  // Texte laden...
  //
  
  public String userName;
  
  private String lastText;

  /**
   * 0 until a command reaches handleInfoCommand; then 1 after an OK type and 2 after a BACK type.
   */
  int statusMode;

  Alert alert;

  /**
   * Localized strings indexed by id. The array starts empty and only grows in loadStrings, so
   * text() throws for ids past the largest loaded index and returns null for gaps.
   */
  String [] texts = new String [0];

  /**
   * Reads a table of (language name, block offset) pairs and picks the first name that prefixes
   * the device locale, or else the last one. It then jumps to that block and stores its (index,
   * string) entries into texts.
   */
  public void loadStrings(DataInputStream in) {
    try {
      String curLangName;

      // A missing locale becomes empty, which no non-empty language name prefixes, so the last
      // table entry is chosen.
      if ( (curLangName = System.getProperty("microedition.locale")) == null) {
        curLangName = "";
      }
      
      int numLangs = in.readInt();
      int i = 0;
      String compLangName;
      int blockLen;

      // language table: stop at the matching language or at the last entry
      do {
        compLangName = in.readUTF();
        blockLen = in.readInt();
      } while (++i < numLangs && ! curLangName.startsWith( compLangName ));

      // Skips to absolute offset blockLen. The subtraction counts the 4-byte language count plus 8
      // bytes per entry read, which holds when each name is two bytes long in modified UTF-8.
      in.skip(blockLen - i*8 - 4);

      int numEntries = in.readInt();
      int maxIndex = in.readInt();

      // Grows the array to maxIndex+1 and keeps strings from earlier files.
      if (maxIndex > texts.length -1) {
        String [] newTexts = new String [maxIndex + 1];

        System.arraycopy(texts, 0, newTexts, 0, texts.length);

        texts = newTexts;
      }
      
      // Each entry overwrites any string already at its index, so a later file overrides an
      // earlier one.
      for (int j=0; j < numEntries; j++) {
        int index = in.readInt();
        texts[index] = in.readUTF();
      }
    }
    catch (Exception ex) {
      // A read error stops loading; entries read so far stay in texts.
      System.out.println("ERROR: loadString");
    }
  }


  public String text(int index) {
    return texts[index];
  }



  /**
   * Flat list of 4-byte records: a 16-bit big-endian id, then a 16-bit value, as scanned by
   * getParam.
   */
  byte[] paramData;

  
  // parameter laden
  public void loadParamFile(int paramID) {
    paramData = readPackedBytes(paramID);
    
    if (paramData == null) {
      System.out.println("Parameter file "+paramID+" is missing!");
    }
  }

  
  /**
   * Linear scan; loadParamFile must have found data first, or paramData is null. Values lie in 0
   * to 65535, so -1 marks an unknown id. For example, the bytes 00 07 01 2C give id 7 the value
   * 300.
   */
  public int getParam(int id) { 
    for (int i=0; i < paramData.length; i += 4) {
      if (id == ((paramData[i  ]&255)<<8) + (paramData[i+1]&255)) {
        return ((paramData[i+2]&255)<<8) + (paramData[i+3]&255);
      }
    }
    

    System.out.println("Parameter "+id+" not found!");
    
    return -1; 
  }
  
  /**
   * Order matters: strings first, since loadFeatureData builds UI text through createNameBox, then
   * saved data, then the packed resource file, and only then the ready flag.
   */
  public void loadResources() {
    loadStrings( new DataInputStream( getClass().getResourceAsStream("/sr.ini") ));
    
    // entryNames is first allocated by resetScores, which createNameBox inside loadFeatureData
    // calls, so saved data is read only while no score table exists.
    if (entryNames == null) {
      loadFeatureData();
    }

    loadResourceFile(this, "/res.raw");
    ready = true;
  }

  // set once the resource file is loaded: GameCanvas.loadSound reads packed bytes from it
  public boolean ready;

  /**
   * Grows without bound; nextSlot reduces it modulo 3.
   */
  private int slotCount;

  // hands out the slot numbers 0, 1 and 2 in turn
  public int nextSlot() {
    return slotCount++ % 3;
  }

  
  /**
   * Ids at or past the array length count as not set, and only the byte value 1 means set.
   */
  public boolean isFeatureSet(int feature) {
    if (feature >= featureFlags.length) { return false; }
    
    return featureFlags[feature] == 1;
  }

  
  /**
   * Sets the flag when isUnlocked allows it. Feature 0 is set in memory only, while any other id
   * is written to the feature record at once. Ids past the array give false.
   */
  public boolean enableFeature(int feature) {
    if (feature >= featureFlags.length) { return false; }
    
    if (isUnlocked(feature)) {
      featureFlags[feature] = 1;
      
      if (feature > 0) {
        saveFeatureData();
      }
      
      return true;
    }
    
    return false;
  }
  
  /**
   * Record store names: index 0 holds feature data, 1 the high scores and 2 the preferences, as
   * used by loadFeatureData and the three save methods.
   */
  private final String [] recordNames = { "RSF6", "RSHS7", "RSAD8"};


  //
  // --------------------- Grundlegende Daten -----------------
  //
  
  // zu speichernde Daten...
  
  // FEATURE
  public byte [] featureFlags = new byte [10];
  /**
   * Its bytes become xorKey on the first xorWithKey call, after which this field is null.
   */
  private String xorKeySource = "Afgh6Sg";  // default key
  
  
  // ADD. DATEN 
  Hashtable prefs = new Hashtable();


  /**
   * A null value removes the name. With immediate false, the change lives only in memory until a
   * later savePrefs call, for example through saveConfig.
   */
  public void putPref(String name, String value, boolean immediate) {

    if (value == null) {
      prefs.remove( name );
    }
    else {
      prefs.put(name, value);
    }
    
    if (immediate) {
      savePrefs();
    }
  }
  
  
  public String getPref(String name) {
    return (String) prefs.get(name);
  }


  /**
   * Stored under _ followed by the index, for example _3, as a String built from the bytes;
   * getBinaryPref converts it back.
   */
  public void putBinaryPref(int idx, byte[] value, boolean immediate) {
    putPref("_"+idx, new String(value), immediate);
  }


  public byte[] getBinaryPref(int idx) {
    String s = (String) prefs.get("_"+idx);
    
    if (s != null) {
      return s.getBytes();
    }
    
    return null;
  }

  
  /**
   * Returns a stream over the unmasked newest record of the named store. It returns null when the
   * store does not exist, is empty or cannot be read.
   */
  DataInputStream openRecord(String name) {
    try {
      RecordStore store;
      
      store = RecordStore.openRecordStore(name, false);
      
      if (store.getNumRecords() > 0) {
        // Reads the record with the highest id handed out so far, the same one saveRecord
        // overwrites.
        byte[] data = store.getRecord( store.getNextRecordID()-1 );
    
        store.closeRecordStore();
        // The store is closed before decoding; the stream reads from the decoded copy in memory.
        xorWithKey(data);
        
        return new DataInputStream( new ByteArrayInputStream(data) );
      }
      
      store.closeRecordStore();
    }
    catch (Exception ex) {
    } 

    return null;
  }
  
  /**
   * Loads the three records in turn, each under its own catch, so one bad record does not block
   * the others. The loaded data survives only when the feature record exists, names the same user
   * and was saved with this device's IMEI, or no IMEI is available. Otherwise scores and flags are
   * reset and rewritten.
   */
  public void loadFeatureData() {
    boolean resetData = true;
    RecordStore r = null;

    // createNameBox clears playerName and allocates an empty score table before the saved table is
    // read into it.
    createNameBox();
    
    try {
      DataInputStream in = openRecord( recordNames[0] );

      if (in != null) {
        String uName = in.readUTF();

        // A non-empty saved user name that differs from userName jumps to the catch with resetData
        // still true, which wipes the data below.
        if (uName.length() > 0 && ! uName.equals(userName)) {
          throw new IOException();
        }
        
        String myIMEI = in.readUTF();
        String imei;

        // data stays only if it was saved with this IMEI or no IMEI is available
        if ((imei = System.getProperty("com.siemens.IMEI")) == null) {
          resetData = false;
        }
        else {
          if (myIMEI.equals(imei)) {
            resetData = false;
          }
        }

        // Fills every flag byte, matching the layout saveFeatureData writes.
        in.readFully( featureFlags );
        featureValue = in.readInt();
      }
    }
    catch (Exception ex) {
      System.out.println("Error in loadData() / Feature "+ex);
    }

    try {
      DataInputStream in = openRecord( recordNames[1] );
      
      if (in != null) {
        // Start time is stored in whole seconds.
        startTime = 1000L*in.readInt();
        
        entryCount = in.readInt();
        bestScore = in.readInt();  
        score = in.readInt();
  
        // A stored count above maxEntries throws at that index; the catch keeps the entries read
        // so far.
        for (int i=0; i < entryCount; i++) {
          entryNames[i] = in.readUTF();
          entryScores[i] = in.readInt();
        }
  
        newBestFlag = in.readBoolean();
        playerName = in.readUTF();
      }
    }
    catch (Exception ex) {
      System.out.println("Error in loadData() / HiScore "+ex);
    }

    try {
      DataInputStream in = openRecord( recordNames[2] );
      
      if (in != null) {
        // prefs
        int prefCount = in.readInt();

        for (int i=0; i < prefCount; i++) {
          prefs.put(in.readUTF(), in.readUTF());
        }
      }
    }
    catch (Exception ex) {
      System.out.println("Error in loadData()/Additional Data "+ex);
    }

    // A reset clears the table, the start time and all feature flags, then writes both records;
    // bestScore, score, playerName and the prefs loaded above are kept.
    if (resetData) {
      System.out.println("falseIMEI oder new");

      try {
        r.closeRecordStore();
      }
      catch (Exception ex2) { }
      
      resetScores();

      for (int i=0; i < featureFlags.length; i++) {
        featureFlags[i] = 0;
      }

      saveFeatureData();
      saveHighScores();
    }
  }
  
  
  /**
   * Result of the latest saveRecord; verifyCanvas shows an error form while it is true.
   */
  boolean saveFailed;
  
  /**
   * Masks data in place, so the caller's array changes. Creates the store when needed and keeps a
   * single record by overwriting the newest one.
   */
  void saveRecord(String name, byte [] data) {
    RecordStore r=null;
    
    try {
      xorWithKey(data);

      r = RecordStore.openRecordStore(name, true);
      
      if (r.getNumRecords() == 0) {
        r.addRecord( data, 0, data.length );
      }
      else {
        r.setRecord( r.getNextRecordID()-1, data, 0, data.length);
      }

      r.closeRecordStore();

      saveFailed = false;
    }
    catch (Exception ex) {
      saveFailed = true;
      
      try { if (r!=null) r.closeRecordStore(); } catch (RecordStoreException ex2) { }
    }

  }

  /**
   * The layout must match the reads in loadFeatureData: user name, IMEI property or empty, all
   * flag bytes, then featureValue.
   */
  public void saveFeatureData() {
    try {
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(file);

      out.writeUTF( userName==null?"":userName );

      String imei;
      out.writeUTF( (imei = System.getProperty("com.siemens.IMEI")) == null?"":imei );

      out.write( featureFlags );
      out.writeInt( featureValue );

      saveRecord(recordNames[0], file.toByteArray() );
    }
    catch (Exception ex) {
      System.out.println("saveFeatureData failed "+ex);
    }
  }


  /**
   * Layout read back by loadFeatureData: start seconds, count, best, score, then count name/score
   * pairs, newBestFlag and player name.
   */
  public void saveHighScores() {
    try {
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(file);

      // loadFeatureData multiplies by 1000 again, so the milliseconds are lost.
      out.writeInt((int) (startTime / 1000L));
      out.writeInt(entryCount);
      out.writeInt(bestScore);
      out.writeInt(score);

      for (int i=0; i < entryCount; i++) {
        out.writeUTF( entryNames[i] );
        out.writeInt( entryScores[i] );
      }

      out.writeBoolean(newBestFlag);
      out.writeUTF( playerName==null?"":playerName );

      saveRecord(recordNames[1], file.toByteArray() );
    }
    catch (Exception ex) {
      System.out.println("saveFeatureData failed "+ex);
    }
  }


  /**
   * Writes the count, then each key followed by the element at the same enumeration position;
   * loadFeatureData reads them back as name/value pairs.
   */
  public void savePrefs() {
    try {
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(file);

      // prefs
      out.writeInt(prefs.size());
      
      if (! prefs.isEmpty()) {
        Enumeration names = prefs.keys();
        Enumeration values = prefs.elements();
        
        while (names.hasMoreElements()) {
          out.writeUTF((String)names.nextElement());
          out.writeUTF((String)values.nextElement());
        }
      }
      
      saveRecord(recordNames[2], file.toByteArray() );
    }
    catch (Exception ex) {
      System.out.println("saveFeatureData failed "+ex);
    }
  }


  byte [] xorKey;
  
  /**
   * XORs each byte with the key byte at j modulo key length and with the low 8 bits of j, so
   * applying it twice restores the data. This is how openRecord decodes what saveRecord encoded.
   * For example, byte 5 at j=1 with key byte 0x41 becomes 0x45.
   */
  private final void xorWithKey(byte [] data) {
    if (xorKeySource != null) {
      xorKey = xorKeySource.getBytes();
      xorKeySource = null;
    }

    for (int j=0; j < data.length; j++) {
      data[j] ^= xorKey[j % xorKey.length] ^ j;
    }
  }


  public final void setUserName(String s) { 
    userName = s; 
  }
  
  public Display display;
  
  
  /**
   * Sets display, which later screen switches need, then checks canvas readiness, permission and
   * the last save result. With isCanvasReady and isAllowed both returning true, only saveFailed
   * shows the error form.
   */
  public boolean verifyCanvas(Canvas canvas) {
    display = Display.getDisplay( this );
    
    String error;

    if (! isCanvasReady(canvas)) { 
      error = text(15) + " " + text(17);
    }
    else if (! isAllowed()) {
      error = takeError();

      if (error == null) {
        error = text(16) + " " + text(17);
      }
    }
    else if (saveFailed) {
      error = text(26);
    }
    else {
      error = null;
    }

    // Recreated on every call, even when no error form is shown.
    closeCommand = new Command(text(9), Command.CANCEL, 10);
      
    if (error == null) {
      return true;
    }

    if (! (display.getCurrent() instanceof Form)) {
      // nicht Error Form falls nochmal verifyCanvas aufgerufen wird !
      
      Form f = new Form( text(14) );
      f.append( error );

      f.setCommandListener(this);
      f.addCommand(closeCommand);

      display.setCurrent(f);
    }
    
    return false;
  }

  
  // Resourcen laden
  
  static Object resourceOwner;
  /**
   * Owner and jar path used to reopen the packed file when it is not cached.
   */
  static String resourceName;

  /**
   * Length of the entry last found by openResourceStream; readPackedBytes sizes its buffer from
   * it.
   */
  static int packedLength;
  /**
   * Kind byte of the last resource looked up, returned by getResourceKind.
   */
  static int resourceKind;

  /**
   * The whole packed file in memory when caching is on: a count byte, 10-byte directory entries,
   * then the data area.
   */
  static byte [] resourceBytes;
  /**
   * Entries of 3 bytes each (id, kind, record id), used together with recordStore.
   */
  static byte [] resourceIndex;

  static RecordStore recordStore;
  static boolean cacheEnabled = true;

  /**
   * Reads a file made of a 4-byte big-endian length followed by that many bytes, and returns just
   * those bytes; a missing file or short data gives null.
   */
  public static byte[] readResource(Object owner, String name) {
    try {
      DataInputStream in = new DataInputStream( owner.getClass().getResourceAsStream(name) );

      int length = in.readInt();
      
      System.gc();
      
      byte [] data = new byte [length];

      in.readFully(data);
      in.close();
      
      return data;
    }
    catch (Throwable t) {
      System.out.println("ERROR: Resource "+name+" not found!");
    }

    return null;
  }

  /**
   * Fills at most data.length bytes, fewer when the file's length prefix is smaller; the rest of
   * data keeps its old contents.
   */
  public static void readResourceInto (Object owner, String name, byte [] data) {
    DataInputStream in = new DataInputStream( owner.getClass().getResourceAsStream(name) );

    try { 
      int length = in.readInt();
    
      in.readFully (data, 0, Math.min(length, data.length) );
      
      in.close();
    }
    catch (Exception ex) {
      System.out.println("ERROR: Resource "+name+" not found!");
    }
  }


  public int getResourceKind() { return resourceKind; }


  static public void setCacheEnabled(boolean enable) { 
  	cacheEnabled = enable; 
  }
  	
  
  /**
   * Drops any previous cache first. With caching off, only the owner and name are kept, and every
   * lookup reopens the file.
   */
  static public void loadResourceFile(Object owner, String name) {
    releaseResources();
    
    resourceOwner = owner;
    resourceName = name;
    
    if (cacheEnabled) {
      resourceBytes = readResource(owner, name);
    }
  }

  static public void releaseResources() {
    resourceBytes = null;
    resourceIndex = null;
    
    if (recordStore != null) {
      try { 
        recordStore.closeRecordStore(); 
      } catch (Exception ex) { }
    }

    System.gc();
  }


  /**
   * Returns a stream positioned at the start of the resource's data and sets packedLength and
   * resourceKind; it returns null if the id is absent. Cached bytes are read as they are, while
   * the jar file is read after skipping its 4-byte length prefix, so both start at the count byte.
   */
  static public InputStream openResourceStream(int resourceID) {
  	int i;
  	
    try {
      DataInputStream in;
      
      if (resourceBytes != null) {
        in = new DataInputStream( new ByteArrayInputStream(resourceBytes) );
      }
      else {
        if (recordStore != null) {
          for (i=0; ((resourceIndex[i]&255) != resourceID) && (i < resourceIndex.length); i += 3);
          
          if (i < resourceIndex.length) {
            resourceKind = resourceIndex[i+1] & 255;
            return new DataInputStream( new ByteArrayInputStream(
              recordStore.getRecord( resourceIndex[i+2] & 255))); 
          }
          
          return null;
        }
        else {
          in = new DataInputStream( resourceOwner.getClass().getResourceAsStream(resourceName) );
          in.skipBytes(4);
        }
      }
  		
      // One unsigned count byte from read().
      int recCount = in.read();
      
      int id, kind, offset, length;
      
      // directory entries of 10 bytes: id, kind, offset, length
      i = 0;
      do {
        id = in.readByte() & 255;
        kind = in.readByte() & 255;
        offset = in.readInt();
        length = in.readInt();
      } while (++i < recCount && resourceID != id);
      
      // The loop stops at a match or after the last entry, so a mismatch here means the id is
      // absent.
      if (resourceID != id) { return null; }
  
      // After i entries the stream sits 10*(recCount-i) bytes before the directory end, and offset
      // counts from there. For example, recCount 3 with a match at the second entry skips 10 plus
      // offset.
      in.skipBytes( offset + 10*(recCount-i));

      packedLength = length;
      resourceKind = kind;
  	  
      return in;
    }
    catch (Exception ex) { 
      System.out.println("ERROR: getPackedResourceStream "+resourceID+" : "+ex);
    }
    
    return null;
  }

  /**
   * Returns a copy of one resource's bytes and sets resourceKind, looking first in the record
   * store, then in the cached file, then in the jar stream; an absent id or a read error gives
   * null.
   */
  public static byte[] readPackedBytes(int resourceID) {
  	int i, k, ofs;
  	
    try {
      if (recordStore != null) {
        for (i=0; ((resourceIndex[i]&255) != resourceID) && (i < resourceIndex.length); i += 3);
        
        if (i < resourceIndex.length) {
          resourceKind = resourceIndex[i+1] & 255;
          return recordStore.getRecord( resourceIndex[i+2] & 255); 
        }
        
        return null;
      }
      else if (resourceBytes != null) {
        // k is the entry count; ofs walks the 10-byte entries that follow it.
        k = resourceBytes[0];
        
        int id, kind, offset, len;

        i = 0;
        ofs = 1;
        do {
          id = resourceBytes[ofs] & 255;
          kind = resourceBytes[ofs+1] & 255;
          offset= ((resourceBytes[ofs+2]&255)<<24)+
                  ((resourceBytes[ofs+3]&255)<<16)+
                    ((resourceBytes[ofs+4]&255)<<8)+
                     (resourceBytes[ofs+5]&255);
          len   = ((resourceBytes[ofs+6]&255)<<24)+
                  ((resourceBytes[ofs+7]&255)<<16)+
                    ((resourceBytes[ofs+8]&255)<<8)+
                     (resourceBytes[ofs+9]&255);
          i++;
          ofs += 10;
        } while (i < k && resourceID != id);
      
        if (resourceID != id) { return null; }
      
        resourceKind = kind;
            
        byte [] data = new byte [len];
        // ofs is past entry i, so ofs+10*(k-i) is the directory end; k=3 with a match at the
        // second entry gives 21+10=31, which is 1+3*10. Offset then counts from there.
        System.arraycopy(resourceBytes, ofs+10*(k-i)+offset, data, 0, len);
          	
        return data;
      }
  	  
  	  // Reached only with no record store and no cache, so openResourceStream takes the jar
  	  // branch, which sets packedLength. An absent id gives a null stream, and the resulting
  	  // exception returns null here.
  	  DataInputStream in = (DataInputStream) openResourceStream(resourceID);
      byte [] data = new byte [packedLength];

      in.readFully(data);
      in.close();

      return data;
    }
    catch (Exception ex) { 
      System.out.println("ERROR: loadRAWFromPacked "+resourceID+" : "+ex);
    }
    
    return null;
  }  

    
  
  // Random number stuff...
  
  static long rngState = System.currentTimeMillis();

  public static int randomInt(int max) {
    // Linear congruential step; the mask keeps all 64 bits, so the state wraps modulo 2^64.
    rngState = (rngState * 1091289595L + 2542161L) & ~0L;

    // Bits 16 to 31 give 0 to 65535, scaled to 0 to max-1 for positive max; 32768 with max 10
    // gives 5.
    return (int) (((rngState >> 16) & 65535L) * max / 65536L);
  }

  
  
  // Utils: Player Profile..
  
  public String playerName;

  
  /**
   * Table size used by resetScores; a change takes effect at the next reset.
   */
  public int maxEntries = 5;
  
  public int entryCount;
  /**
   * Milliseconds at the last table reset; stored in seconds.
   */
  public long startTime;
  
  public String [] entryNames;
  public int [] entryScores;
  public int score;

  public int bestScore;
  /**
   * Cleared by recordBest on a new best, and set again after a successful submission.
   */
  public boolean newBestFlag = true;
  int featureValue;
  
  /**
   * Clears playerName, builds the name text box with its commands (submit only when canSubmit
   * allows it) and allocates an empty score table.
   */
  public void createNameBox() {
    playerName = "";
    
    nameBox = new TextBox(text(18), playerName, 12, TextField.EMAILADDR); 
    
    if (canSubmit()) {
      submitCommand = new Command(text(20), Command.OK, 0);
      nameBox.addCommand(submitCommand);
    } 
    
    startCommand = new Command(text(21), Command.OK, 0);
    cancelCommand = new Command(text(22), Command.BACK, 0);
    
    nameBox.addCommand(startCommand);
    nameBox.addCommand(cancelCommand);
    nameBox.setCommandListener(this);
    
    resetScores();
  }

  public Command submitCommand;
  public Command startCommand;
  public Command cancelCommand;
  
  private TextBox nameBox;
  private int nextState;


  
  /**
   * Reads up to a CR or end of stream and drops LF characters. A character 0 or 1 starts a 9-bit
   * code: its low bit becomes bit 8 and the next read supplies the low byte, so 1 then 0x41 gives
   * 0x141.
   */
  public static String readLine(InputStreamReader in) throws IOException {
    StringBuffer buf = new StringBuffer();
    int ch;
    
    for (ch = in.read(); 
         ch != -1 && ch != 0x0D; ch = in.read()) {
      if (ch == 0x0A) continue;
    
      // 0 or 1 introduces a two-byte character
      if (ch == 0 || ch == 1) {
        ch = (ch & 1) << 8;
        ch |= in.read();
      }
      
      buf.append( new String(new char [] { (char) ch }) );
    }

    return buf.toString();
  }


  public String getPlayerName() {
    return playerName;
  }


  public void setScore(int _score) {
    score = _score;
  }

  
  /**
   * Allocates fresh arrays of maxEntries, so all names and scores are dropped; bestScore and score
   * are left alone.
   */
  public void resetScores() {
    entryNames = new String [maxEntries];
    entryScores = new int [maxEntries];
    
    entryCount = 0;
    startTime = System.currentTimeMillis();
  }

  
  /**
   * Strictly greater only; a tie keeps the old best.
   */
  public final boolean recordBest(int score) {
    if (score > bestScore) {
      bestScore = score;
      newBestFlag = false;
      return true;
    }
    
    return false;
  }
  

  /**
   * A name with fewer than three allowed characters raises an alert. Otherwise the chosen target
   * screen is only stored in nextState.
   */
  public void handleNameBox(Command c, Displayable displayable) {
    if (c == submitCommand || c == startCommand) {
      playerName = filterAllowed( nameBox.getString() );

      if (playerName.length() < 3) {
        display.setCurrent( new Alert("Info", text(23), null, null ));
      }
      else {
        if (c == startCommand) {
          nextState = SCREEN_RESUME;
        }
        else {
          nextState = SCREEN_GAME;
        }
      }
    }
    else if (c == cancelCommand) {
      nextState = SCREEN_HIGH_SCORES;
    }
    else {
      handleInfoCommand(c, displayable);
    }
  }


  /**
   * Keeps the table in descending order, and an equal score goes after existing ones. With scores
   * 300 and 250, inserting 250 lands at index 2. Returns false when the table is full and the
   * score beats no entry.
   */
  public boolean insertScore(int score, String name) {
    int idx;
    
    for (idx=0; idx < entryCount && score <= entryScores[idx]; idx++) {
    }

    if (idx == maxEntries) {
      return false;
    }
    
    // On a full table the count stays at maxEntries, and the shift below pushes the last entry
    // out.
    if (entryCount < maxEntries) {
      entryCount++;
    }

    for (int i=entryCount-1; i > idx; i--) {
      entryNames[i] = entryNames[i-1];
      entryScores[i] = entryScores[i-1];
    }

    entryScores[idx] = score;
    entryNames[idx] = name;

    return true;
  }

  
  public void initialize() {
    initCrcTable();
  }
  
  /**
   * Tries the packed resource first, then a PNG named _ plus the id in upper-case hex; id 26 loads
   * /_1A.png. Returns null when neither exists, and id 0 is missing silently.
   */
  public Image loadImage(int resourceID) {
    Image image;
    
    byte [] imageData = readPackedBytes(resourceID);
    
    if (imageData != null) {
      image = Image.createImage(imageData, 0, imageData.length);
    }
    else {
      try {
        image = Image.createImage("/_"+Integer.toHexString(resourceID).toUpperCase()+".png");
      }
      catch (Exception ex) {
        image = null;
        
        if (resourceID != 0) {
          System.out.println("Image "+resourceID+" is missing!");
        }
      }
    }

    return image;
  }
  

  public void reinitialize() {
    initialize();
  }
    

  /**
   * loadResources fills prefs before cfg is read. cfg holds one 0/1 character per option, and the
   * default 111 turns all three on.
   */
  public void loadConfig() {
    loadResources();
    loadParamFile(0xFF);

    String data = getPref("cfg");
    
    if (data == null) {
      data = "111";
    }

    setOptions( 
      data.charAt(0)=='1',
      data.charAt(1)=='1',
      data.charAt(2)=='1');
  }


  /**
   * Writes, for example, 101 for A on, B off and C on, then saves the prefs record at once.
   */
  public void saveConfig(boolean immediate) {
    putPref("cfg",
      (optionAEnabled ? "1" : "0") + 
      (optionBEnabled ? "1" : "0") + 
      (optionCEnabled ? "1" : "0"), true);
  }
  

  // ===== "Optionen" ================
  

  public boolean optionAEnabled = true;
  public boolean optionBEnabled = true;
  public boolean optionCEnabled = true;
  

  public void setOptions(boolean optionA, boolean optionB, boolean optionC) {
    optionAEnabled = optionA;
    optionBEnabled = optionB;
    optionCEnabled = optionC;
  }
  
  
  public void restartGame() {
    reinitialize();
  }


  public GameCanvas getGame() {
    return game;
  }
  
  //
  // Screens...
  //


  // Name Eingabe..

  static final String emailChars = 
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.@_-0123456789";
  
  
  /**
   * Drops every character not in emailChars, so Jo Ann! becomes JoAnn.
   */
  public String filterAllowed(String text) {
    StringBuffer buf = new StringBuffer();

    for (int i=0; i < text.length(); i++) {
      char c = text.charAt(i);

      if (emailChars.indexOf(c) != -1) {
        buf.append( c );
      }
    }

    return buf.toString();
  }
  
  int mode = 1;


  public static final int SCREEN_NONE = 0;
  public static final int SCREEN_GAME = 1;
  public static final int SCREEN_RESUME = 2;
  public static final int SCREEN_HIGH_SCORES = 3;
  public static final int SCREEN_INFO = 4;
  public static final int SCREEN_ABOUT = 5;
  public static final int SCREEN_OPTIONS = 6;
  public static final int SCREEN_NEW_GAME = 7;

  
  GameCanvas game = null;
  Command newGameCommand;
  Command resumeCommand;
  Command infoCommand;
  Command okCommand;
  Command optionsCommand;
  Command aboutCommand;
  Command highScoresCommand;
  Command exitCommand;

  Form infoForm, aboutForm, optionsForm;
  ChoiceGroup optionsGroup;
  
  List menuList;
  
  public int currentState = SCREEN_NEW_GAME;
  public boolean gameStarted = false;
  
  /**
   * Pauses the canvas, records the old state and shows the screen for state; unknown states change
   * only the recorded state.
   */
  public void switchScreen(int state) {
    previousState = currentState;
    
    if (game != null) { game.pauseGame(); }

    switch (state) {
    case SCREEN_NONE : break;
    case SCREEN_INFO : {
      display.setCurrent(infoForm);

      break; 
    }
    // Shows the canvas, then menu() replaces it on screen with the menu list.
    case SCREEN_GAME : display.setCurrent(game); menu(); break;
    case SCREEN_RESUME : {
      // Coming from any other state re-shows the canvas; the -1 that startApp sets also passes.
      if (previousState != SCREEN_RESUME) {
        display.setCurrent(game);
      }
      
      // wurde current state mal aktiviert?
      if (! gameStarted) { // nein, dann starte Spiel
        display.setCurrent(game);
        // The first activation since the last name entry loads the level through loadAreaInfo.
        game.loadAreaInfo();
      }
      
      game.refreshScreen();
      gameStarted = true;
      break; 
    }
    case SCREEN_NEW_GAME : game.firstStart = true; display.setCurrent(game); game.refreshScreen(); break;
    case SCREEN_HIGH_SCORES : {
      // Built fresh each time from the current table, one line per entry.
      Form f = new Form( text(1) );

      for (int i=0; i < entryCount; i++) {
        f.append( new StringItem("", entryNames[i]+" "+entryScores[i]+"\n") );
      }

      f.addCommand(okCommand);
      f.setCommandListener(this);
      
      display.setCurrent(f); 
      break;
    }
    case SCREEN_ABOUT : {
      display.setCurrent(aboutForm);
      break;
    }
    case SCREEN_OPTIONS : {
      display.setCurrent(optionsForm);
      break;
    }
    }
    
    // Assigned after the switch, so the cases above still see the old state.
    currentState = state;
  }
  
  /**
   * State before the last switchScreen; the SCREEN_RESUME case checks it.
   */
  public int previousState;


  public String aboutText = 
    "\n(c) 2003\n" + 
    "Example Studio\n" + 
    "\n" +
    "www.studio.example\n" +
    "\n" +
    "Version: ";
  
  /**
   * Labels come from the commands, and handleCommand dispatches a selection by comparing the
   * chosen text with these labels. Resume replaces New game once a game has started.
   */
  public void menu () {
    menuList = new List("", List.IMPLICIT);
    
    if (gameStarted) {
      menuList.append(resumeCommand.getLabel(), null);
    } else {
      menuList.append(newGameCommand.getLabel(), null);
    }
    
    menuList.append(infoCommand.getLabel(), null);

    if (optionsEnabled) {
      menuList.append(optionsCommand.getLabel(), null);
    }

    if (highScoresEnabled) {
      menuList.append(highScoresCommand.getLabel(), null);
    }
    
    if (aboutEnabled) {
      menuList.append(aboutCommand.getLabel(), null);
    }
      
    menuList.append(exitCommand.getLabel(), null);

    menuList.setCommandListener(this);
      
    display.setCurrent(menuList);
  }
  

  /**
   * Entry point for every command of every screen. Submit and cancel end the registration wait in
   * runNameEntry by setting registerResult; everything else goes to handleCommand.
   */
  public void commandAction(Command c, Displayable displayable) {
    if (c == submitCommand) {
      playerName = filterAllowed( nameField.getString() );
      email = filterAllowed( emailField.getString() );
      
      // Name and address each need three allowed characters, and the address needs an @. On
      // failure the alert returns to the register form and registerResult stays 0.
      if (playerName.length() < 3 || email.length() < 3 || email.indexOf("@") == -1) {
        display.setCurrent( 
          new Alert(text(14), text(204),
          null, AlertType.ERROR), registerForm );
      }
      else {
        if (c == submitCommand) {
          registerResult = 1;
        }
      }
    }
    else if (c == cancelCommand) {
      registerResult = 2;
    }
    else {
      handleCommand(c, displayable);
    }
  }
  

  Form registerForm;
  TextField nameField, emailField;
  String email = "email@provider.de";

  boolean dirty = false;
  /**
   * startApp runs the full setup only while this is true.
   */
  boolean firstStart = true;


  private boolean highScoresEnabled = true;
  private boolean optionsEnabled = true;
  private boolean aboutEnabled = true;

  /**
   * The same canvas as game once createGame runs; goToScreen and runNameEntry use this reference.
   */
  GameCanvas gameCanvas = null;

  
  /**
   * resetGame reaches initialize, which fills the CRC table before any submission. The fixed user
   * name set here is what loadFeatureData compares with the saved one.
   */
  public ScoreMidlet () {
    super();

    resetGame();
  
    System.gc();
    
    setUserName("DEB00003");
    
    aboutText = 
      "\n(c) 2003\n" + 
      "Example Telecom\n" +
      "\n" +
      " developed by\n" +
      "Example Studio\n" + 
      "\n" +
      "www.studio.example\n" +
      "\n" +
      "Version: ";
  }
    
  public GameCanvas createGame() { 
    return gameCanvas = new GameCanvas(this); 
  }
  
  public void resetGame() {
    restartGame();
  }

  /**
   * The first call loads data, creates the canvas, checks it, builds all commands and forms and
   * opens the new-game screen. Later calls, after pauseApp, only re-show the current screen.
   */
  public void startApp() {
    if (firstStart) {
      firstStart = false;
    }
    else {
      // -1 makes a resume state re-show the canvas.
      previousState = -1;
      goToScreen(currentState);
      return;
    }
  
    // Strings, params and prefs must be loaded before createGame and before any text() call below.
    loadConfig();

    game = createGame();

    // On failure an error form is shown and the menu commands are never created.
    if (! verifyCanvas(game)) { return; }
    
    newGameCommand = new Command(text(31), Command.SCREEN, 0);
    resumeCommand = new Command(text(0), Command.SCREEN, 0);
    infoCommand = new Command(text(2), Command.SCREEN, 1);
    optionsCommand = new Command(text(19), Command.SCREEN, 2);
    highScoresCommand = new Command(text(1), Command.SCREEN, 5);
    aboutCommand = new Command(text(10), Command.SCREEN, 6);
    exitCommand = new Command(text(9), Command.SCREEN, 7);
    
    okCommand = new Command("OK", Command.OK, 0);

    infoForm = new Form(text(2));
    infoForm.append(text(200));
    infoForm.setCommandListener(this);
    infoForm.addCommand(okCommand);
        

    aboutForm = new Form(text(10));
    aboutForm.append(aboutText);

    String version;
    
    if ((version = getAppProperty("MIDlet-Version")) != null) {
      aboutForm.append( version );
    }

    aboutForm.setCommandListener(this);
    aboutForm.addCommand(okCommand);
    
    optionsForm = new Form(text(19));
    optionsGroup = new ChoiceGroup("", Choice.MULTIPLE, 
      new String [] {text(4),
                     text(6),
                     text(8)}, null);

    // The check boxes start from the options loaded by loadConfig.
    optionsGroup.setSelectedIndex(0, optionAEnabled);
    optionsGroup.setSelectedIndex(1, optionBEnabled);
    optionsGroup.setSelectedIndex(2, optionCEnabled);
    
    optionsForm.append(optionsGroup);
    optionsForm.setCommandListener(this);
    optionsForm.addCommand(okCommand);
    
    goToScreen(SCREEN_NEW_GAME);
  }



  /**
   * Switches screens, then plays sound 160 after switching to SCREEN_GAME.
   */
  public void goToScreen(int param) {
    switchScreen(param);
      
    if (param == SCREEN_GAME) { gameCanvas.playSound(160); }
  }


  /**
   * Handles the menu commands, then menu list selections by label. Commands from any other screen
   * pass on to handleNameBox.
   */
  public void handleCommand(Command c, Displayable displayable) {
    if (c == exitCommand) {
      destroyApp(false);
      notifyDestroyed();
    }
    else if (c == newGameCommand || c == resumeCommand) {
      goToScreen(SCREEN_RESUME);
    }
    else if (c == resumeCommand) {
      goToScreen(SCREEN_RESUME);
    }
    else if (c == infoCommand) {
      goToScreen(SCREEN_INFO);
    }
    else if (c == highScoresCommand) {
      goToScreen(SCREEN_HIGH_SCORES);
    }
    else if (c == aboutCommand) {
      goToScreen(SCREEN_ABOUT);
    }
    else if (c == okCommand) {
      if (displayable == optionsForm) {
        setOptions(
          optionsGroup.isSelected(0),
          optionsGroup.isSelected(1),
          optionsGroup.isSelected(2));
          
        // Option C also sets the canvas's paused state.
        game.setPaused(optionsGroup.isSelected(2));
      }
      
      goToScreen(SCREEN_GAME);
    }
    else if (c == optionsCommand) {
      goToScreen(SCREEN_OPTIONS);
    }

    // The menu list is IMPLICIT, so a selection arrives with the list as displayable and is
    // matched by its label text.
    if (displayable == menuList) {
      String text = menuList.getString( menuList.getSelectedIndex() );

      if (text.equals(resumeCommand.getLabel()) || text.equals(newGameCommand.getLabel())) {
        goToScreen(SCREEN_RESUME);
      }

      if (text.equals(infoCommand.getLabel())) {
        goToScreen(SCREEN_INFO);
      }

      if (text.equals(highScoresCommand.getLabel())) {
        goToScreen(SCREEN_HIGH_SCORES);
      }
      
      if (text.equals(aboutCommand.getLabel())) {
        goToScreen(SCREEN_ABOUT);
      }

      if (text.equals(optionsCommand.getLabel())) {
        goToScreen(SCREEN_OPTIONS);
      }

      if (text.equals(exitCommand.getLabel())) {
        destroyApp(false);
        notifyDestroyed();
      }
    }
    else {
      // Commands from other screens continue to handleNameBox and from there to handleInfoCommand.
      handleNameBox(c, displayable);
    }
  }


  /**
   * Shared by exit and pauseApp: pauses the canvas, clears the display and saves the option
   * string.
   */
  public void destroyApp(boolean unconditional) {
    if (game != null) { game.pauseGame(); }
    
    if (this.getGame() != null) {
      this.getGame().pauseGame();
    }
    
    display.setCurrent(null);
    
    saveConfig(unconditional);
  }


  public void pauseApp() {
    destroyApp(false);
  }


  /**
   * 0 while waiting, 1 after a valid submit, 2 after cancel; set by commandAction and polled by
   * runNameEntry.
   */
  int registerResult;

  public Command closeCommand;


  public String getEmail() {
    return email;
  }


  /**
   * Runs after a game ends: records the best score, shows the register form and blocks until it is
   * answered. It then stores the score locally and, if the user chose submit, sends it. Finally it
   * shows either an error alert over the game or the saved high-score table.
   */
  public void runNameEntry() {
    try {
      int score;
      
      gameStarted = false;
      score = gameCanvas.getScore();
      recordBest(score);
      
      registerResult = 0;
      
      registerForm = new Form(text(201));
      registerForm.append( nameField = new TextField(text(202), playerName, 12, 0)); 

      registerForm.append( emailField = new TextField(text(203), email, 80, 1)); 

      registerForm.addCommand(submitCommand);
      registerForm.addCommand(cancelCommand);
      registerForm.setCommandListener(this);
      
      display.setCurrent( registerForm );

      gameCanvas.resetLevelState();
      
      // wait until the register form is submitted or cancelled
      try {
        // Polls every 250 ms. This must run on a thread other than the one delivering
        // commandAction, or registerResult never changes. An interrupt leaves without recording
        // the score.
        while (registerResult == 0) {
          Thread.currentThread().sleep(250);
        }
      }
      catch (Exception ex_) { return; }

      try { Thread.currentThread().sleep(20); } catch (Exception ex_) { }

      // Clears any older message so only this submission's error is seen.
      String error = takeError();
      
      // Added locally first; a successful submission then replaces the whole table with the
      // server's list.
      insertScore(score, playerName);

      if (registerResult == 1) {
        // Kept in memory only until the next savePrefs.
        putPref("email", email, false);

        boolean adapted = submitRegistration(score);
        
        error = takeError();
        
        // No message but a false result means a network or parse failure, reported with a generic
        // text.
        if (error == null) {
          if (adapted) {
            newBestFlag = true;
          }
          else {
            error = text(24);
          }
        }

        if (error != null) {
          // x marks a user abort: no alert is shown and the high scores are not saved.
          if (! error.equals("x")) {
            goToScreen(SCREEN_GAME);

            display.setCurrent(
              new Alert(text(14), error, 
                        null, AlertType.ERROR), gameCanvas );
          }

          return;
        }
      }
      
      // Reached on cancel or after a successful submission.
      saveHighScores();

      goToScreen(SCREEN_HIGH_SCORES);
      // Set after the switch so the next resume shows the canvas again.
      previousState = SCREEN_GAME;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  public boolean isCanvasReady(Canvas screen) {
    return true;
  }


  static {
    System.gc();
  }

}
