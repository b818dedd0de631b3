/*
 * Drives a card reader object and receives its callbacks through the a.a.b.e interface. Every
 * callback only posts a numbered message to a ReaderHandler bound to the main looper, so
 * ValvoNixDeviceHandler events arrive on the main thread. Swipe data is parsed here into a masked
 * Card that keeps the raw bytes. The static serialNumber is shared with Charge.getSerialNumber and
 * ReaderHandler, which clears it on message 2.
 */
package com.ralnenor.models;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnenor.interfaces.ValvoNixDeviceHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CardReader
  implements a.a.b.e
{
  ValvoNixDeviceHandler deviceHandler;
  private Context context;
  com.a.a.a.a_2 reader = null;

  private boolean attached = false;

  /**
   * Static, so it is shared by all CardReader instances and is overwritten by whichever one last
   * parsed a serial response.
   */
  public static String serialNumber = "";

  private Handler handler = new ReaderHandler(this, Looper.getMainLooper());

  public CardReader(Context context, ValvoNixDeviceHandler deviceHandler) {
    this.context = context;
    this.deviceHandler = deviceHandler;

    if (this.reader != null) {
      this.reader.b();
      this.reader.c();
      this.reader = null;
    }

    // The config file must be written before its path is passed to reader.a(String). If copying
    // failed, that path is null.
    this.reader = new com.a.a.a.a_2(this, context);
    this.reader.a(true);
    this.reader.a();
    String configPath = extractConfigPath();
    this.reader.a(configPath);
    this.reader.b(false);
  }

  /**
   * When no attach callback has come yet, this reports a disconnect (message 2) to the device
   * handler, but reader.d() is still called.
   */
  public final void beginSwipe() {
    if (!this.attached) {
      this.handler.sendMessage(this.handler.obtainMessage(2));
    }
    this.reader.d();
  }

  public final void disconnect() {
    if (this.reader != null) {
      this.reader.c();
      this.reader.b();
    }
  }

  @Override
  public final void a(byte type, byte[] data)
  {
    String str = null;
    // Masking with 0x4 leaves only 0 or 4, and both branches decode the bytes with the platform
    // charset, so str always holds the decoded data.
    byte flag = (byte)(type & 0x4);

    if (flag == 0) {
      str = new String(data);
    }

    if (flag == 4) {
      str = new String(data);
    }

    // The Card keeps its own copy of the received bytes for later hex encoding.
    byte[] rawData = new byte[data.length];
    System.arraycopy(data, 0, rawData, 0, data.length);

    Card card;
    // Track fields are separated by '^': number, name, expiry
    String[] fields = str.split("\\^");

    // Fewer than three '^' fields, a number under 4 characters or an expiry under 4 characters is
    // reported as a failed swipe instead of a card.
    if (fields.length < 3 || fields[0].length() < 4 || fields[2].length() < 4) {
      card = null;
    }
    else {
      // The mask here has no space before the last 4 digits.
      String maskedNumber = "**** **** ****" + fields[0].substring(fields[0].length() - 4, fields[0].length());
      String[] nameParts = fields[1].split("/");
      StringBuilder nameBuilder = new StringBuilder(nameParts.length);
      // Reverse the name parts separated by '/'
      for (int k = nameParts.length - 1; k >= 0; k--) {
        nameBuilder.append(nameParts[k]);
        nameBuilder.append(" ");
      }
      // For a name field "DOE/JOHN" this gives "JOHN DOE ", with a trailing space. A field without
      // '/' is kept whole with a space added.
      String personName = nameBuilder.toString();

      // The first 4 expiry characters are read as YYMM: characters 2-3 become the month and 0-1
      // the year. The CVV is left empty because a swipe does not supply it.
      String expireDate = fields[2].substring(0, 4);
      String expireMonth = expireDate.substring(2, 4);
      String expireYear = expireDate.substring(0, 2);

      Card swipedCard = new Card(personName, maskedNumber, "", expireMonth, expireYear);
      swipedCard.setRawData(rawData);

      card = swipedCard;
    }

    if (card == null)
    {
      this.handler.sendMessage(this.handler.obtainMessage(5));
    }
    else this.handler.sendMessage(this.handler.obtainMessage(4, card));
  }

  @Override
  public final void b()
  {
    this.attached = true;
    this.handler.sendMessage(this.handler.obtainMessage(1));
  }

  @Override
  public final void c() {
    this.handler.sendMessage(this.handler.obtainMessage(2));
    this.attached = false;
  }

  @Override
  public final void d() {
    this.handler.sendMessage(this.handler.obtainMessage(6));
  }

  @Override
  public final void a()
  {
    this.handler.sendMessage(this.handler.obtainMessage(0));
  }

  @Override
  public final void e() {
    this.handler.sendMessage(this.handler.obtainMessage(3));
  }

  @Override
  public final boolean b(int value)
  {
    // Returns true for 0, 2 and 4, and false for 1, 3 and any other value.
    boolean bool = false;
    switch (value) { case 0:
      bool = true;
      break;
    case 1:
      bool = false;
      break;
    case 2:
      bool = true;
      break;
    case 3:
    default:
      break;
    case 4:
      bool = true;
    }

    return bool;
  }

  @Override
  public final void a(int value) {
    if (value == 2)
      this.handler.sendMessage(this.handler.obtainMessage(7));
  }

  @Override
  public final void a(int command, byte[] response)
  {
    // A response is accepted only for command 7 with bytes 6 and 2 at the start and byte 3 second
    // from the end. The first two and last two bytes are dropped, and the rest is decoded as the
    // serial number. Any other response leaves serialNumber unchanged.
    if ((command == 7) && (6 == response[0]) && (2 == response[1]) && (3 == response[(response.length - 2)])) {
      byte[] serialBytes = new byte[response.length - 4];
      System.arraycopy(response, 2, serialBytes, 0, response.length - 4);
      serialNumber = new String(serialBytes);
    }
  }

  // Copies the bundled reader config to internal storage and returns its path
  private String extractConfigPath() {
    String fileName = "valvonix.xml";

    String configPath = null;
    try
    {
      InputStream inputStream = CardReader.class.getClassLoader().getResourceAsStream("com/ralnenor/valvonix.xml");

      // Reads the whole resource until end of stream, then rewrites the config file
      // from scratch.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int i;
      while ((i = inputStream.read(chunk)) != -1) {
        buffer.write(chunk, 0, i);
      }
      byte[] bytes = buffer.toByteArray();
      inputStream.close();

      // Deleting first means an earlier copy is never kept; mode 0 is Context.MODE_PRIVATE.
      this.context.deleteFile(fileName);

      FileOutputStream outputStream = this.context.openFileOutput(fileName, 0);
      outputStream.write(bytes);
      outputStream.close();

      File filesDir = this.context.getFilesDir();
      // The parent path joined with the directory name is the files directory's own path. The
      // returned value is therefore the full path of the copied file.
      String dirPath = filesDir.getParent() + File.separator + filesDir.getName();
      configPath = dirPath + File.separator + fileName; } catch (Exception e) {
      // Any I/O failure, including a missing resource, is only printed, and null is returned as
      // the path.
      e.printStackTrace();
    }
    return configPath;
  }
}
