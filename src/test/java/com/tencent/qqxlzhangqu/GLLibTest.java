/*
 * Builds a three-resource pack in memory and serves it to GLLib through an anonymous subclass
 * whose getResourceAsStream returns the pack for any name. The tests then check that plain and
 * LZMA entries read in either order, that a UTF-8 text table splits into strings, and that records
 * are saved, replaced, deleted and sliced through RecordStore. setUp rebuilds the pack and sets
 * GLLib.context before each test.
 */
package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLLibTest {
    static final String PACKED = "pack data, pack data, pack data!";
    // PACKED in the .lzma layout (lc 3, lp 0, pb 2) with its size written in
    static final byte[] LZMA = {93, 0, 0, 1, 0, 32, 0, 0, 0, 0, 0, 0, 0, 0, 56, 24, 72, -103, -54, 12, 118, -17, -96,
            93, 7, -44, -41, -41, -82, 29, 48, 40, -77, -1, -2, 39, 40, 0};

    byte[] pack;

    // a pack of three resources: plain bytes, LZMA bytes and a text table
    static byte[] makePack() {
        // Two strings of 2 and 5 UTF-8 bytes (é takes 2, 好 takes 3) follow three ints, so 12 + 7 =
        // 19 fills the buffer exactly.
        byte[] text = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putInt(2).putInt(7)
                .put("hi\u00e9\u597d".getBytes(StandardCharsets.UTF_8)).array();
        // Each resource starts with a type byte: 0 marks the plain entries and 127 the compressed
        // one.
        byte[][] resources = {{0, 'a', 'b', 'c'}, concat((byte) 127, LZMA), concat((byte) 0, text)};
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 3).putShort((short) 1).putShort((short) 0);
        // Six header bytes and four offset ints put the first resource at 22. With the LZMA entry
        // at 39 bytes and the text at 20, the table reads 22, 26, 65 and 85.
        int offset = 6 + 4 * 4;
        for (byte[] r : resources) {
            b.putInt(offset);
            offset += r.length;
        }
        // The extra offset closes the last resource, so each length is the next offset minus its
        // own.
        b.putInt(offset);
        for (byte[] r : resources) {
            b.put(r);
        }
        // Only the 85 written bytes are copied out of the 200-byte buffer.
        byte[] out = new byte[b.position()];
        System.arraycopy(b.array(), 0, out, 0, out.length);
        return out;
    }

    static byte[] concat(byte type, byte[] data) {
        byte[] out = new byte[data.length + 1];
        out[0] = type;
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }

    @Before
    public void setUp() {
        pack = makePack();
        GLLib.context = RuntimeEnvironment.getApplication();
        new GLLib() {
            public InputStream getResourceAsStream(String name) {
                return new ByteArrayInputStream(pack);
            }
        };
    }

    @Test
    public void packReadsPlainAndCompressedResourcesInAnyOrder() {
        GLLib.packOpen("test.pack");
        // Reading index 1 first makes the pack move past resource 0 before the test goes back to
        // it.
        assertEquals(PACKED, new String(GLLib.packReadData(1), StandardCharsets.US_ASCII));
        // going back reopens the pack
        assertArrayEquals(new byte[] {'a', 'b', 'c'}, GLLib.packReadData(0));
        GLLib.packClose();
    }

    @Test
    public void textTableDecodesEachString() {
        GLLib.loadText("test.pack", 2);
        assertEquals("hi", GLLib.getString(0));
        assertEquals("\u00e9\u597d", GLLib.getString(1));
    }

    @Test
    public void savedRecordIsReadBackReplacedAndDeleted() {
        RecordStore.initRootPath();
        assertEquals(0, GLLib.saveRecord("save", new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, GLLib.loadRecord("save"));
        assertEquals(0, GLLib.saveRecord("save", new byte[] {4}));
        assertArrayEquals(new byte[] {4}, GLLib.loadRecord("save"));
        assertEquals(4, GLLib.deleteRecord("save"));
        assertEquals(5, GLLib.deleteRecord("save"));
    }

    @Test
    public void aReplacedRecordKeepsOnlyTheSliceGiven() throws Exception {
        RecordStore.initRootPath();
        RecordStore store = RecordStore.open("slice", true);
        store.addRecord(new byte[] {1}, 0, 1);
        // Offset 1 and length 2 of {1, 2, 3, 4} select {2, 3}. Record 1 is the one added just
        // above.
        store.setRecord(1, new byte[] {1, 2, 3, 4}, 1, 2);
        assertArrayEquals(new byte[] {2, 3}, store.getRecord(1));
        store.close();
    }
}
