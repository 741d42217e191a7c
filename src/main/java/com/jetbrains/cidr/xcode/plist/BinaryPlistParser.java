/*
 * Decodes a binary plist held fully in memory into a Plist. parse checks the header, reads the
 * trailer at the end of the data, and cuts out the bytes between the header and the offset table.
 * parseObjects then decodes those bytes one marker at a time, adding values to myObjectTable in
 * the order they are found. Arrays and dictionaries are stored only as index lists into that
 * table. Once every object is in place, the root is looked up by index, and resolveValue and
 * convertDictionary replace the indexes with values, recursing into nested containers.
 */
package com.jetbrains.cidr.xcode.plist;

import com.intellij.openapi.util.io.StreamUtil;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.SpecParsingException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BinaryPlistParser {
    /**
     * The position of each entry is the reference number that arrays, dictionaries and the trailer
     * use to point at it.
     */
    private final List<Object> myObjectTable = new ArrayList<>();
    /**
     * True when the trailer counts more than 255 objects, so references need two bytes; for
     * example, 300 objects gives 2-byte references.
     */
    private boolean isBig;

    // 2001-01-01 00:00:00 UTC, the epoch of binary plist dates
    private static final long DATE_BASE = 978307200000L;

    public Plist parse(InputStream inputStream) throws IOException {
        final MyByteArrayInputStream bis = new MyByteArrayInputStream(StreamUtil.loadFromStream(inputStream));

        byte[] objStart;
        final int topObject;
        try (DataInputStream is = new DataInputStream(bis)) {
            final int magic1 = is.readInt();
            final int magic2 = is.readInt();

            if (magic1 != 0x62706c69 || magic2 != 0x73743030) { // "bplist00"
                throw new SpecParsingException("Not a binary plist");
            }

            // 40 bytes is the smallest size that holds the 8-byte header and the 32-byte trailer.
            if (bis.length() < 40) {
                throw new SpecParsingException("Truncated binary plist");
            }

            // The trailer is read as four 8-byte big-endian values, each narrowed to int.
            bis.setPos(bis.length() - 32);
            final int ofsSize = (int)is.readLong();
            final int numObjects = (int)is.readLong();
            topObject = (int)is.readLong();
            final int tableOffset = (int)is.readLong();

            // The offset table must start after the header and no later than the trailer, so the
            // object bytes cut out below form a non-negative range inside the buffer.
            if (tableOffset < 8 || tableOffset > bis.length() - 32) {
                throw new SpecParsingException("Invalid offset table position: " + tableOffset);
            }

            bis.setPos(8);
            // Only the object area is decoded, so the offset table and trailer are never read as
            // markers.
            objStart = bis.readNBytes(tableOffset - 8);
            isBig = numObjects > 0xFF;
        }

        // All objects are decoded before any reference is followed, because a container may point
        // at an object stored after it.
        parseObjects(new DataInputStream(new ByteArrayInputStream(objStart)));
        final Object root = getObject(topObject);
        if (root instanceof MyDictionary) {
            return convertDictionary((MyDictionary)root);
        }
        else if (root instanceof MyArray) {
            // just in case
            final Plist plist = new Plist();
            // An array root has no keys, so its elements are stored under Item0, Item1, and so on.
            final List<Object> array = (List<Object>)resolveValue(root);
            for (int i = 0; i < array.size(); ++i) {
                plist.setAttribute("Item" + i, array.get(i));
            }
            return plist;
        }
        throw new InvalidSpecException("Unknown root type: " + root);
    }

    private Plist convertDictionary(MyDictionary dictionary) {
        final Plist plist = new Plist();
        // The key and value index arrays run in parallel; an entry whose value resolves to null is
        // skipped, and keys are turned into text with toString.
        for (int i = 0; i < dictionary.keyRefs.length; ++i) {
            final Object value = resolveValue(getObject(dictionary.objectRefs[i]));
            if (value != null) {
                plist.put(getObject(dictionary.keyRefs[i]).toString(), value);
            }
        }
        return plist;
    }

    private Object getObject(int ref) {
        // Every index is bounds-checked against the decoded table, so a bad reference ends in
        // SpecParsingException instead of an index error.
        if (ref < 0 || ref >= myObjectTable.size()) {
            throw new SpecParsingException("Invalid object reference: " + ref);
        }
        return myObjectTable.get(ref);
    }

    /**
     * Scalars pass through unchanged, while containers are rebuilt recursively; null elements are
     * left out of arrays, so later elements move to lower positions.
     */
    private Object resolveValue(Object value) {
        if (value instanceof MyDictionary) {
            return convertDictionary((MyDictionary)value);
        }
        else if (value instanceof MyArray) {
            final MyArray array = (MyArray)value;
            final List<Object> objectList = new ArrayList<>(array.objectRefs.length);

            for (int i = 0; i < array.objectRefs.length; ++i) {
                final Object o = resolveValue(getObject(array.objectRefs[i]));
                if (o != null) {
                    objectList.add(o);
                }
            }

            return objectList;
        }
        else {
            return value;
        }
    }

    private static class MyArray {
        int[] objectRefs;
    }

    private static class MyDictionary {
        int[] keyRefs;
        int[] objectRefs;
    }

    private void parseObjects(DataInputStream is) throws IOException {
        int b;
        while ((b = is.read()) != -1) {
            // The high nibble of each marker selects the type and the low nibble holds a size or
            // detail; for example, 0x12 is type 1 with 1 << 2 = 4 bytes of integer.
            final int bType = (b & 0xF0) >> 4;

            switch (bType) {
                case 0:
                    final int token = b & 0xF;
                    addSingleByteObject(token);
                    break;
                case 1: {
                    final int numBytes  = 1 << (b & 0xF);
                    readInteger(is, numBytes);
                    break;
                }
                case 2: {
                    final int numBytes  = 1 << (b & 0xF);
                    readReal(is, numBytes);
                    break;
                }
                case 3:
                    if ((b & 0xF) != 0x3) {
                        throw new SpecParsingException("Invalid marker byte: " + Integer.toBinaryString(b));
                    }
                    readDate(is);
                    break;
                case 4: {
                    // Binary data
                    int numBytes = b & 0xF;
                    // A low nibble of 0xF means the real length is too big for the nibble and
                    // follows as a separate integer object.
                    if (numBytes == 0xF) {
                        numBytes = readExtendedSize(is);
                    }
                    readData(is, numBytes);
                    break;
                }
                case 5: {
                    // ASCII string
                    int len = b & 0xF;
                    if (len == 0xF) {
                        len = readExtendedSize(is);
                    }
                    readAsciiString(is, len);
                    break;
                }
                case 6: {
                    // Unicode string
                    int len = b & 0xF;
                    if (len == 0xF) {
                        len = readExtendedSize(is);
                    }
                    readUnicodeString(is, len);
                    break;
                }
                case 8:
                    // A UID holds the low nibble plus one bytes, so 0x81 reads two bytes.
                    readUid(is, (b & 0xF) + 1);
                    break;
                case 10: {
                    int numElems = b & 0xF;
                    if (numElems == 0xF) {
                        numElems = readExtendedSize(is);
                    }
                    readArray(is, numElems, isBig);
                    break;
                }
                case 13: {
                    int numElems = b & 0xF;
                    if (numElems == 0xF) {
                        numElems = readExtendedSize(is);
                    }
                    readDictionary(is, numElems, isBig);
                    break;
                }
                default:
                    throw new SpecParsingException("Invalid marker byte: " + Integer.toBinaryString(b));
            }
        }
    }

    /**
     * The size must be written as an integer marker; for example, 0x11 followed by 0x01 0x2C gives
     * 2 bytes and a size of 300.
     */
    private static int readExtendedSize(DataInputStream is) throws IOException {
        final int sizeBits = is.read();
        if (sizeBits == -1 || (sizeBits & 0xF0) >> 4 != 1) {
            throw new SpecParsingException("Cannot read size: " + Integer.toBinaryString(sizeBits));
        }

        final int numBytes = 1 << (sizeBits & 0xF);
        int numElems = 0;
        for (int i = 0; i < numBytes; ++i) {
            final int nextBits = is.read();
            if (nextBits == -1) {
                throw new SpecParsingException("Cannot read size at position" + i);
            }
            numElems = (numElems << 8) | nextBits;
        }

        // The size is checked against the bytes still unread, so a corrupt length fails before a
        // large array is allocated.
        if (numElems < 0 || numElems > is.available()) {
            throw new SpecParsingException("Invalid size: " + numElems);
        }

        return numElems;
    }

    private void addSingleByteObject(int b) {
        switch (b) {
            case 0x00:
                myObjectTable.add(null);
                break;
            case 0x08:
                myObjectTable.add(false);
                break;
            case 0x09:
                myObjectTable.add(true);
                break;
            case 0x0F:
                // fill byte
                break;
            default:
                throw new SpecParsingException("Invalid marker byte: " + Integer.toBinaryString(b));
        }
    }

    /**
     * The bytes are combined big-endian; 0x01 0x00 gives 256, and an 8-byte value sets the sign
     * bit of the long when its first byte is 0x80 or more.
     */
    private void readInteger(DataInputStream is, int numBytes) throws IOException {
        if (numBytes > 8) {
            throw new SpecParsingException("Unexpected int size: " + numBytes);
        }
        long intVal = 0L;

        for (int i = 0; i < numBytes; ++i) {
            final int b = is.read();
            if (b == -1) {
                throw new SpecParsingException("Cannot parse int in position: " + i);
            }
            intVal = (intVal << 8) | b;
        }
        myObjectTable.add(intVal);
    }

    private void readReal(DataInputStream is, int numBytes) throws IOException {
        switch (numBytes) {
            case 4:
                // A 4-byte float is widened, so every real ends up in the table as a Double.
                myObjectTable.add((double)is.readFloat());
                break;
            case 8:
                myObjectTable.add(is.readDouble());
                break;
            default:
                throw new SpecParsingException("Unexpected real size: " + numBytes);
        }
    }

    private void readData(DataInputStream is, int numBytes) throws IOException {
        final byte[] bytes = new byte[numBytes];
        // readFully throws EOFException when fewer bytes remain than the marker promised.
        is.readFully(bytes);
        // Binary data is kept as bytes, as the XML reader keeps <data>.
        myObjectTable.add(bytes);
    }

    private void readDate(DataInputStream is) throws IOException {
        final double timeDifference = is.readDouble();
        // The seconds are scaled before the cast, so 1.9 seconds adds 1900 ms.
        myObjectTable.add(new Date(DATE_BASE + (long)(timeDifference * 1000)));
    }

    private void readAsciiString(DataInputStream is, int len) throws IOException {
        final byte[] bytes = new byte[len];
        is.readFully(bytes);
        myObjectTable.add(new String(bytes, StandardCharsets.US_ASCII));
    }

    /**
     * len counts characters, and readChar takes two big-endian bytes for each one, so the string
     * uses 2 * len bytes.
     */
    private void readUnicodeString(DataInputStream is, int len) throws IOException {
        final char[] chars = new char[len];
        for (int i = 0; i < len; ++i) {
            chars[i] = is.readChar();
        }
        myObjectTable.add(new String(chars));
    }

    private void readUid(DataInputStream is, int numBytes) throws IOException {
        if (numBytes > 4) {
            throw new SpecParsingException("Unexpected uid size: " + numBytes);
        }

        final byte[] bytes = new byte[numBytes];
        is.readFully(bytes);
        // Passing 1 as the signum makes the bytes read as an unsigned number, so a leading 0xFF
        // does not turn the value negative.
        final BigInteger bigInteger = new BigInteger(1, bytes);
        myObjectTable.add(bigInteger.intValue());
    }

    private void readArray(DataInputStream is, int numElems, boolean isBig) throws IOException {
        final MyArray array = new MyArray();

        array.objectRefs = new int[numElems];
        for (int i = 0; i < numElems; ++i) {
            // Masking makes each reference unsigned, in the range 0 to 255 or 0 to 65535,
            // depending on isBig.
            array.objectRefs[i] = isBig ? is.readShort() & 0xFFFF : is.readByte() & 0xFF;

            if (array.objectRefs[i] == -1) {
                throw new SpecParsingException("Cannot read array of size: " + numElems + " at position: " + i);
            }
        }

        myObjectTable.add(array);
    }

    /**
     * All key references are read first and then all value references, so entry i pairs keyRefs[i]
     * with objectRefs[i].
     */
    private void readDictionary(DataInputStream is, int numElems, boolean b) throws IOException {
        final MyDictionary dictionary = new MyDictionary();
        dictionary.keyRefs = new int[numElems];
        dictionary.objectRefs = new int[numElems];

        for (int i = 0; i < numElems; ++i) {
            dictionary.keyRefs[i] = b ? is.readShort() & 0xFFFF : is.readByte() & 0xFF;

            if (dictionary.keyRefs[i] == -1) {
                throw new SpecParsingException("Cannot read dict of size: " + numElems + " at position: " + i);
            }
        }

        for (int i = 0; i < numElems; ++i) {
            dictionary.objectRefs[i] = b ? is.readShort() & 0xFFFF : is.readByte() & 0xFF;

            if (dictionary.objectRefs[i] == -1) {
                throw new SpecParsingException("Cannot read dict of size: " + numElems + " at position: " + i);
            }
        }

        myObjectTable.add(dictionary);
    }

    /**
     * Exposes ByteArrayInputStream's protected pos and count, so parse can jump to the trailer and
     * back; this works because the DataInputStream on top keeps no buffer of its own.
     */
    private static class MyByteArrayInputStream extends ByteArrayInputStream {
        MyByteArrayInputStream(byte[] buf) {
            super(buf);
        }

        public void setPos(int i) {
            pos = i;
        }

        public int length() {
            return count;
        }
    }
}
