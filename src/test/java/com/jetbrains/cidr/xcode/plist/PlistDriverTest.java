/*
 * Checks the plist reader and writer. readAnyFormat is run on a binary resource and on a
 * hand-built binary stream. A plist written by XMLPlistDriver is read back with readAnyFormat, and
 * readAnyFormatSafe is tried on a broken file and an absent one. Each value is compared with its
 * expected Java type, for example Count as a Long but Ref as an Integer.
 */
package com.jetbrains.cidr.xcode.plist;

import com.jetbrains.cidr.xcode.Dictionary;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PlistDriverTest {
  @Test
  void readsBinaryPlist() throws Exception {
    final Plist plist;
    try (InputStream stream = getClass().getResourceAsStream("sample.bplist")) {
      plist = PlistDriver.readAnyFormat(stream);
    }
    assertEquals("com.example.Sample", plist.getNotNullString("CFBundleIdentifier"));
    // 300L, not 300: an int literal would box to Integer and not equal the Long that is read.
    assertEquals(300L, plist.get("Count"));
    assertEquals(0.5, plist.get("Ratio"));
    assertTrue(plist.getBoolean("Enabled"));
    assertEquals(Date.from(Instant.parse("2024-01-05T12:00:00Z")), plist.get("Created"));
    assertArrayEquals(new byte[]{1, 2, (byte)0xFF}, (byte[])plist.get("Blob"));
    // Ref is compared with an Integer, unlike Count, so this entry is read into a different Java
    // type.
    assertEquals(200, plist.get("Ref"));
    // The array mixes a non-ASCII string with a number, so element types are kept inside one
    // array.
    assertEquals(List.of("a", "\u00e9t\u00e9", 1L), plist.getAttributeList("Items", Object.class));
    assertEquals("Value", plist.getDictionary("Nested", Dictionary.EMPTY_DICTIONARY).getString("Key"));
  }

  @Test
  void binaryRootIsTheTrailersTopObject() throws Exception {
    // objects: 0 = "x" (not the root), 1 = {2: 3}, 2 = "k", 3 = "v"
    final byte[] bytes = {
      'b', 'p', 'l', 'i', 's', 't', '0', '0',
      0x51, 'x', (byte)0xD1, 2, 3, 0x51, 'k', 0x51, 'v',
      8, 10, 13, 15,
      0, 0, 0, 0, 0, 0, 1, 1,
      0, 0, 0, 0, 0, 0, 0, 4,
      0, 0, 0, 0, 0, 0, 0, 1,
      0, 0, 0, 0, 0, 0, 0, 17,
    };
    // Copying into a LinkedHashMap makes equals follow the plain Map contract, whatever equality
    // Plist itself defines.
    final Plist plist = PlistDriver.readAnyFormat(new ByteArrayInputStream(bytes));
    assertEquals(Map.of("k", "v"), new LinkedHashMap<>(plist));
  }

  @Test
  void xmlPlistWrittenReadsBackTheSame(@TempDir Path dir) throws Exception {
    final Plist plist = new Plist();
    plist.setAttribute("Label", "com.example.agent");
    plist.setAttribute("RunAtLoad", false);
    plist.setAttribute("Port", 8080L);
    plist.setAttribute("Scale", 1.5);
    // A date on a whole second, so the comparison after the round trip does not depend on
    // sub-second precision the XML form may drop.
    plist.setAttribute("Date", Date.from(Instant.parse("2001-01-01T00:00:00Z")));
    plist.setAttribute("Data", new byte[]{0, 1, 2, 3});
    plist.setAttribute("Args", List.of("--a", "b c"));
    final Plist inner = new Plist();
    // The nested plist is filled with put rather than setAttribute and still comes back as a
    // dictionary.
    inner.put("com.example.Service", true);
    plist.setAttribute("MachServices", inner);

    final File file = dir.resolve("agent.plist").toFile();
    new XMLPlistDriver().write(plist, file);
    final String text = Files.readString(file.toPath());
    // The standard plist DOCTYPE and a key element show the file was written in the XML form, not
    // binary.
    assertTrue(text.contains("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\""), text);
    assertTrue(text.contains("<key>RunAtLoad</key>"), text);

    // Here readAnyFormat gets a File rather than a stream and must detect the XML form by itself.
    final Plist read = PlistDriver.readAnyFormat(file);
    assertEquals("com.example.agent", read.getString("Label"));
    assertEquals(Boolean.FALSE, read.get("RunAtLoad"));
    assertEquals(8080L, read.get("Port"));
    assertEquals(1.5, read.get("Scale"));
    assertEquals(plist.get("Date"), read.get("Date"));
    assertArrayEquals(new byte[]{0, 1, 2, 3}, (byte[])read.get("Data"));
    assertEquals(List.of("--a", "b c"), read.get("Args"));
    assertEquals(Boolean.TRUE, read.getDictionary("MachServices").get("com.example.Service"));
  }

  @Test
  void unreadablePlistGivesNullFromSafeRead(@TempDir Path dir) throws Exception {
    final Path file = dir.resolve("broken.plist");
    Files.writeString(file, "<notplist/>");
    // A file that is not a plist and one that does not exist both give null rather than an
    // exception.
    assertNull(PlistDriver.readAnyFormatSafe(file));
    assertNull(PlistDriver.readAnyFormatSafe(dir.resolve("missing.plist")));
  }
}
