/*
 * Converts game data between plain text and the string forms in which it is stored or sent. Number
 * lists are turned into pairs of integers derived from each value and an int key. Their digits are
 * then swapped through the paired GameData.numberGlyphs and GameData.fontKeys tables. The
 * unpacking methods reverse the swap, recompute the value from both halves of each pair and write
 * "0" where the halves disagree. parseCoordinates writes its results into GameData.mapNames
 * instead of returning them, while the Base64-style, hex, digest and AES helpers stand alone apart
 * from the static lookup tables.
 */
package soft.game.battle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class DataCodec {
  /**
   * Indexed by 6-bit values from 0 to 63 in encodeBase64, so each output character is chosen by
   * its position in this table.
   */
  private static final char[] encodeTable = "".toCharArray();
  /**
   * Indexed by 4-bit nibbles from 0 to 15 in md5Hex.
   */
  private static final char[] hexDigits = {};

  /**
   * Follows the standard Base64 alphabet order: A–Z give 0–25, a–z give 26–51, 0–9 give 52–61, '+'
   * gives 62 and '/' gives 63. Padding '=' leaves the switch and yields 0, so it adds no bits, and
   * any other character throws.
   */
  private static int decodeBase64Char(char c) {
    if (c >= 'A' && c <= 'Z')
      return c - 65;
    if (c >= 'a' && c <= 'z')
      return c - 97 + 26;
    if (c >= '0' && c <= '9')
      return 26 + 26 + (c - 48);
    switch (c) {
      default:
        throw new RuntimeException("unexpected code: "+ c);
      case '+':
        return 62;
      case '/':
        return 63;
      case '=':
    }
    return 0;
  }

  // Each positive value v becomes "(v+key)*7+110606-(v+key)*3+key"; digits are then swapped via the GameData tables.
  public static String packCoordinates(String data, int key) {
    // Null or empty input returns "" before any splitting.
    if (data == null || data.isEmpty())
      return "";
    // Groups are separated by "|" and the values inside a group by "&". Splitting without a limit
    // drops trailing empty groups and values.
    String[] groups = data.split("\\|");
    int i = groups.length - 1;
    data = "";
    for (int j = 0; j <= i; j++) {
      String[] items = groups[j].split("&");
      int k = items.length - 1;
      String str = "";
      int m = 0;
      while (true) {
        if (m > k) {
          if (j == i) {
            data = data + str;
            break;
          }
          data = data + str + "|";
          break;
        }
        // Only values above zero are encoded, and a zero or negative value leaves an empty slot
        // between separators. With key 2, the group "4&0&1" becomes "110648-20&&110627-11": 4
        // gives 6*7+110606 and 6*3+2, and 1 gives 3*7+110606 and 3*3+2.
        if (Integer.parseInt(items[m]) > 0) {
          int n = (key + Integer.parseInt(items[m])) * 7 + 110606;
          int i1 = (key + Integer.parseInt(items[m])) * 3 + key;
          if (m == k) {
            str = str + n + "-" + i1;
          } else {
            str = str + n + "-" + i1 + "&";
          }
        } else {
          if (m == k) {
            str = str + "";
          } else {
            str = str + "&";
          }
        }
        m++;
      }
    }
    // The fourteen replacements run over the whole string in index order, so a later pair also
    // sees characters produced by an earlier one. The unpacking methods apply the reverse pairs,
    // also in index order.
    return data.replace(GameData.numberGlyphs[0], GameData.fontKeys[0]).replace(GameData.numberGlyphs[1], GameData.fontKeys[1]).replace(GameData.numberGlyphs[2], GameData.fontKeys[2]).replace(GameData.numberGlyphs[3], GameData.fontKeys[3]).replace(GameData.numberGlyphs[4], GameData.fontKeys[4]).replace(GameData.numberGlyphs[5], GameData.fontKeys[5]).replace(GameData.numberGlyphs[6], GameData.fontKeys[6]).replace(GameData.numberGlyphs[7], GameData.fontKeys[7]).replace(GameData.numberGlyphs[8], GameData.fontKeys[8]).replace(GameData.numberGlyphs[9], GameData.fontKeys[9]).replace(GameData.numberGlyphs[10], GameData.fontKeys[10]).replace(GameData.numberGlyphs[11], GameData.fontKeys[11]).replace(GameData.numberGlyphs[12], GameData.fontKeys[12]).replace(GameData.numberGlyphs[13], GameData.fontKeys[13]);
  }

  public static String decryptAes(String seed, String hexText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // The seed string's bytes, in the platform default charset, seed the random source from which
    // the 128-bit key is drawn. setSeed runs before init and generateKey read from that source.
    byte[] seedBytes = seed.getBytes();
    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
    SecureRandom random = SecureRandom.getInstance("");
    random.setSeed(seedBytes);
    keyGenerator.init(128, random);
    byte[] keyBytes = keyGenerator.generateKey().getEncoded();
    // Each two hex characters become one byte, and an odd trailing character is ignored.
    int j = hexText.length() / 2;
    byte[] cipherBytes = new byte[j];
    for (int k = 0; k < j; k++) {
      cipherBytes[k] = Integer.valueOf(hexText.substring(k * 2, k * 2 + 2), 16).byteValue();
    }
    SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
    // "AES" alone leaves the mode and padding to the provider's defaults, so the data must have
    // been encrypted with the same transformation.
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE, keySpec);
    byte[] plainBytes = cipher.doFinal(cipherBytes);
    // The plaintext bytes are decoded with the platform default charset.
    return new String(plainBytes);
  }

  public static String encodeBase64(byte[] data) {
    int i = data.length;
    StringBuffer buffer = new StringBuffer(data.length * 3 / 2);
    // j is the last index at which a full three-byte group can start, so input shorter than three
    // bytes skips the loop.
    int j = i - 3;
    GameData.mapOffsetY = GameData.mapOffsetY + 1;
    int k = 0;
    int m = 0;
    while (m <= j) {
      // Three bytes are packed into a 24-bit value, which is then cut into four 6-bit indexes,
      // high bits first.
      int n = (data[m] & 0xFF) << 16 | (data[(m + 1)] & 0xFF) << 8 | data[(m + 2)] & 0xFF;
      buffer.append(encodeTable[(n >> 18 & 0x3F)]);
      buffer.append(encodeTable[(n >> 12 & 0x3F)]);
      buffer.append(encodeTable[(n >> 6 & 0x3F)]);
      buffer.append(encodeTable[(n & 0x3F)]);
      m += 3;
      // a space after every 15 groups
      if (k++ >= 14) {
        buffer.append(" ");
        k = 0;
      }
    }
    // One or two leftover bytes are zero-filled into a final group: two bytes give three
    // characters plus "=", and one byte gives two characters plus "==". For 5 bytes the loop
    // handles bytes 0–2 and m ends at 3, which equals i-2, so the first branch runs.
    if (m == i - 2) {
      int i5 = (data[m] & 0xFF) << 16 | (data[(m + 1)] & 0xFF) << 8;
      buffer.append(encodeTable[(i5 >> 18 & 0x3F)]);
      buffer.append(encodeTable[(i5 >> 12 & 0x3F)]);
      buffer.append(encodeTable[(i5 >> 6 & 0x3F)]);
      buffer.append("=");
    } else if (m == i - 1) {
      int i2 = (data[m] & 0xFF) << 16;
      buffer.append(encodeTable[(i2 >> 18 & 0x3F)]);
      buffer.append(encodeTable[(i2 >> 12 & 0x3F)]);
      buffer.append("==");
    }

    return buffer.toString();
  }

  private static void decodeBase64Into(String text, OutputStream out) throws IOException {
    int i = 0;
    int j = text.length();
    while (true) {
      // Characters up to ' ' are skipped between groups, which lets the spaces inserted by
      // encodeBase64 through.
      if ((i < j) && (text.charAt(i) <= ' ')) {
        i++;
        continue;
      }
      if (i == j)
        return;
      // Each group needs four characters, and a shorter tail raises
      // StringIndexOutOfBoundsException.
      int m = (decodeBase64Char(text.charAt(i)) << 18) + (decodeBase64Char(text.charAt(i + 1)) << 12) + (decodeBase64Char(text.charAt(i + 2)) << 6) + decodeBase64Char(text.charAt(i + 3));
      int n = m >> 16 & 0xFF;

      out.write(n);
      // A '=' in the third position means the group held one byte, and in the fourth position two
      // bytes. Decoding stops at the first padded group.
      if (text.charAt(i + 2) == '=')
        return;

      out.write(m >> 8 & 0xFF);
      if (text.charAt(i + 3) == '=')
        return;
      out.write(m & 0xFF);
      i += 4;
    }
  }

  public static byte[] decodeBase64(String text) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      // Writes to a ByteArrayOutputStream do not throw, so this catch only satisfies the
      // signature.
      decodeBase64Into(text, stream);
    } catch (IOException e) {
      throw new RuntimeException();
    }
    byte[] bytes = stream.toByteArray();
    try {
      stream.close();
    } catch (IOException e) {
    }
    return bytes;
  }

  public static String md5Hex(String plainText)
  {
    String resultString = "";
    try
    {
      // If the named algorithm is unavailable, the stack trace is printed and the empty result is
      // returned.
      MessageDigest md = MessageDigest.getInstance("");
      md.update(plainText.getBytes());
      byte[] md5Digest = md.digest();

      StringBuilder buf = new StringBuilder(md5Digest.length * 2);
      for(int i = 0; i < md5Digest.length; i++)
      {
        // The high nibble comes first, then the low nibble, giving two characters for each digest
        // byte.
        buf.append(hexDigits[((md5Digest[i] & 0xF0) >>> 4)]);
        buf.append(hexDigits[(md5Digest[i] & 0xF)]);
      }
      resultString += buf.toString();

      // Uppercase A to G are rewritten as fixed digits, so two different characters can end up as
      // the same digit.
      resultString = resultString.replace('A', '8').replace('B', '5').replace('C', '7').replace('D', '3').replace('E', '2').replace('F', '1').replace('G', '0');
    }
    catch(NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }

    return resultString;
  }

  // Decodes every group after the first into GameData.mapNames; the first group is stored as is.
  // Returns "Y" once the rows are in, which loadGame checks for.
  public static String parseCoordinates(String data, int key) {
    // Null or empty input leaves GameData.mapNames untouched and returns "".
    if (data == "" || data == null)
      return "";
    data = data.replace(GameData.fontKeys[0], GameData.numberGlyphs[0]).replace(GameData.fontKeys[1], GameData.numberGlyphs[1]).replace(GameData.fontKeys[2], GameData.numberGlyphs[2]).replace(GameData.fontKeys[3], GameData.numberGlyphs[3]).replace(GameData.fontKeys[4], GameData.numberGlyphs[4]).replace(GameData.fontKeys[5], GameData.numberGlyphs[5]).replace(GameData.fontKeys[6], GameData.numberGlyphs[6]).replace(GameData.fontKeys[7], GameData.numberGlyphs[7]).replace(GameData.fontKeys[8], GameData.numberGlyphs[8]).replace(GameData.fontKeys[9], GameData.numberGlyphs[9]).replace(GameData.fontKeys[10], GameData.numberGlyphs[10]).replace(GameData.fontKeys[11], GameData.numberGlyphs[11]).replace(GameData.fontKeys[12], GameData.numberGlyphs[12]).replace(GameData.fontKeys[13], GameData.numberGlyphs[13]);
    // Limit -1 keeps empty groups, so each position becomes one mapNames row.
    String[] groups = data.split("\\|", -1);
    int i = groups.length - 1;

    if (groups[0].length() > 0)
      GameData.mapNames[0] = groups[0];
    else {
      GameData.mapNames[0] = "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&";
    }

    for (int j = 1; j <= i; j++) {
      String str = "";

      // Limit -1 keeps the empty slots that packCoordinates leaves for non-positive values, and
      // they decode as "0".
      String[] items = groups[j].split("&", -1);
      int k = items.length;
      for (int m = 0; m < k; m++) {
        if (items[m] != null && items[m].length() > 0) {
          String[] parts = items[m].split("-");
          int n = Integer.parseInt(parts[0]);
          int i1 = Integer.parseInt(parts[1]);
          // Both halves must give the same value. With key 2, "110648-20" gives
          // (110648-110606)/7-2=4 and (20-2)/3-2=4, so "4" is kept, while a mismatched pair
          // becomes "0".
          int i2 = (n - 110606) / 7 - key;
          int i3 = (i1 - key) / 3 - key;
          if (i2 == i3) {
            if (m == k - 1) {
              str = str + i2;
            } else {
              str = str + i2 + "&";
            }
          }
          else {
            if (m == k - 1) {
              str = str + "0";
            } else {
              str = str + "0&";
            }}
        } else {
          if (m == k - 1) {
            str = str + "0";
          } else {
            str = str + "0&";
          }
        }
      }
      // Row j is overwritten, so mapNames needs at least as many rows as there are groups.
      GameData.mapNames[j] = str;
    }
    return "Y";
  }

  public static String packIndices(String data, int key) {
    if (data == null || data.isEmpty())
      return "";
    // An empty value in the middle is encoded as 0, while split drops trailing empties.
    String[] items = data.split("\\|");
    int i = items.length - 1;
    data = "";
    for (int j = 0; j <= i; j++) {
      int k = (items[j] == null || items[j].isEmpty()) ? 0 : Integer.parseInt(items[j]);

      // The key is added before both halves are derived. For key 5 and value 3, the pair is
      // 8*7+110606=110662 and 8*3+5=29.
      k += key;

      int m = k * 7 + 110606;
      int n = k * 3 + key;
      if (j == i)
        data = data + m + "-" + n;
      else
        data = data + m + "-" + n + "|";
    }
    return data.replace(GameData.numberGlyphs[0], GameData.fontKeys[0]).replace(GameData.numberGlyphs[1], GameData.fontKeys[1]).replace(GameData.numberGlyphs[2], GameData.fontKeys[2]).replace(GameData.numberGlyphs[3], GameData.fontKeys[3]).replace(GameData.numberGlyphs[4], GameData.fontKeys[4]).replace(GameData.numberGlyphs[5], GameData.fontKeys[5]).replace(GameData.numberGlyphs[6], GameData.fontKeys[6]).replace(GameData.numberGlyphs[7], GameData.fontKeys[7]).replace(GameData.numberGlyphs[8], GameData.fontKeys[8]).replace(GameData.numberGlyphs[9], GameData.fontKeys[9]).replace(GameData.numberGlyphs[10], GameData.fontKeys[10]).replace(GameData.numberGlyphs[11], GameData.fontKeys[11]).replace(GameData.numberGlyphs[12], GameData.fontKeys[12]).replace(GameData.numberGlyphs[13], GameData.fontKeys[13]);
  }

  public static byte[] hexToBytes(String hex)
  {
    String str = "0123456789ABCDEF";
    int i = hex.length() / 2;
    byte[] bytes = new byte[i];
    char[] chars = hex.toCharArray();
    for (int j = 0; j < i; j++) {
      int k = j * 2;
      // Only uppercase hex digits are found in the table. The high nibble is shifted up four bits
      // and ORed with the low one, so "3F" becomes 0x3F, and an odd trailing character is ignored.
      int m = (byte)str.indexOf(chars[k]) << 4;
      bytes[j] = (byte)((byte)str.indexOf(chars[(k + 1)]) | m);
    }
    return bytes;
  }

  public static String unpackIndices(String data, int key) {
    if (data == null || data.isEmpty())
      return "";
    data = data.replace(GameData.fontKeys[0], GameData.numberGlyphs[0]).replace(GameData.fontKeys[1], GameData.numberGlyphs[1]).replace(GameData.fontKeys[2], GameData.numberGlyphs[2]).replace(GameData.fontKeys[3], GameData.numberGlyphs[3]).replace(GameData.fontKeys[4], GameData.numberGlyphs[4]).replace(GameData.fontKeys[5], GameData.numberGlyphs[5]).replace(GameData.fontKeys[6], GameData.numberGlyphs[6]).replace(GameData.fontKeys[7], GameData.numberGlyphs[7]).replace(GameData.fontKeys[8], GameData.numberGlyphs[8]).replace(GameData.fontKeys[9], GameData.numberGlyphs[9]).replace(GameData.fontKeys[10], GameData.numberGlyphs[10]).replace(GameData.fontKeys[11], GameData.numberGlyphs[11]).replace(GameData.fontKeys[12], GameData.numberGlyphs[12]).replace(GameData.fontKeys[13], GameData.numberGlyphs[13]);

    // Limit -1 keeps empty items, and each item must hold a "-" between two integers or parsing
    // throws.
    String[] items = data.split("\\|", -1);
    int i = items.length - 1;
    data = "";
    for (int j = 0; j <= i; j++) {
      String[] parts = items[j].split("-");
      int k = Integer.parseInt(parts[0]);
      int m = Integer.parseInt(parts[1]);
      // With key 5, "110662-29" gives (110662-110606)/7-5=3 and (29-5)/3-5=3, so 3 is written.
      int n = (k - 110606) / 7 - key;
      int i1 = (m - key) / 3 - key;
      if (n == i1) {
        // Output values are joined with "&" rather than the "|" of the input, and a mismatched
        // pair becomes "0".
        if (j == i) {
          data = data + n;
        } else
          data = data + n + "&";
      }
      else if (j == i) {
        data = data + "0";
      } else
        data = data + "0&";
    }
    return data;
  }
}
