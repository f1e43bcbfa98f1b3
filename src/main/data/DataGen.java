// DataGen: makes the game's data packs under src/main/assets from the readable sources here.
// Run from the repo root: java src/main/data/DataGen.java src/main/data src/main/assets
//   texts.txt -> text.pack  (resource 0: the text table GLLib.loadText reads)
//   forms.txt -> form.pack  (resources 0..108 main forms, 109..194 sub-forms, as CGame.getFormData reads)
//   tables.txt -> data.pack (resources 0..4: records, data rows, objects, table 0, table 1, as CGame.readTable reads;
//                 5..9 the item record tables, as CGame.loadItemTables hands them to their classes)
//   (computed) -> math.pack (resource 0: GLLib's sine table, sin of 0..90 degrees in 65 steps, 8-bit fixed point)
// A pack is GLLib's: u16 count, u16 1, u16 0, i32 offsets[count+1] (from the file start), then per
// resource a type byte 0 and its data; an empty resource has no bytes at all.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class DataGen {
    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]), out = Paths.get(args[1]);
        writePack(out.resolve("text.pack"), Collections.singletonList(texts(src.resolve("texts.txt"))));
        writePack(out.resolve("form.pack"), blocks(src.resolve("forms.txt"), 109 + 86, true));
        writePack(out.resolve("data.pack"), blocks(src.resolve("tables.txt"), 10, false));
        writePack(out.resolve("math.pack"), Collections.singletonList(sineTable()));
    }

    // "id<TAB>text" lines ("\n" in the text is a line break); ids with no line are empty strings.
    // Table: i32 count, i32 end offsets[count] (string n spans end[n-1]..end[n]), then the UTF-8 bytes; all LE.
    static byte[] texts(Path file) throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            texts.put(Integer.parseInt(line.substring(0, tab)), line.substring(tab + 1).replace("\\n", "\n"));
        }
        int count = texts.lastKey() + 1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        writeInt(table, count);
        for (int id = 0; id < count; id++) {
            String text = texts.get(id);
            if (text != null) data.write(text.getBytes(StandardCharsets.UTF_8));
            writeInt(table, data.size());
        }
        table.write(data.toByteArray());
        return table.toByteArray();
    }

    // Blocks start with "[n]" (forms: "[main n]" or "[sub n]"); each other line is one record of ints.
    // Forms: a record is a byte N then N LE shorts. Tables: i32 row count, then per row i32 length and LE ints.
    // "[record n fields...]" is a record table (s16 version 1, s16 count, u16 offsets from the first record,
    // the records): per field u8, u16 (LE), x<k> (k zero bytes, no value) or str (u16 byte length, UTF-16LE).
    static List<byte[]> blocks(Path file, int count, boolean forms) throws IOException {
        List<List<int[]>> records = new ArrayList<>();
        for (int i = 0; i < count; i++) records.add(new ArrayList<>());
        Map<Integer, byte[]> recordTables = new HashMap<>();
        List<int[]> current = null;
        String[] fields = null;
        int tableIndex = -1;
        ByteArrayOutputStream table = null, offsets = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (text.isEmpty()) continue;
            if (text.startsWith("[")) {
                String[] head = text.substring(1, text.indexOf(']')).trim().split("\\s+");
                fields = null;
                if (head[0].equals("record")) {
                    fields = Arrays.copyOfRange(head, 2, head.length);
                    table = new ByteArrayOutputStream();
                    offsets = new ByteArrayOutputStream();
                    tableIndex = Integer.parseInt(head[1]);
                    current = records.get(tableIndex);
                    continue;
                }
                int index = Integer.parseInt(head[head.length - 1]);
                current = records.get(head[0].equals("sub") ? 109 + index : index);
                continue;
            }
            if (fields != null) {
                writeShort(offsets, table.size());
                String[] t = text.split("\\s+");
                for (int f = 0, v = 0; f < fields.length; f++) {
                    if (fields[f].startsWith("x")) {
                        table.write(new byte[Integer.parseInt(fields[f].substring(1))]);
                    } else if (fields[f].equals("str")) {
                        byte[] str = t[v++].getBytes(StandardCharsets.UTF_16LE);
                        writeShort(table, str.length);
                        table.write(str);
                    } else if (fields[f].equals("u8")) {
                        table.write(Integer.parseInt(t[v++]));
                    } else {
                        writeShort(table, Integer.parseInt(t[v++]));
                    }
                }
                current.add(null);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                writeShort(data, 1);
                writeShort(data, current.size());
                data.write(offsets.toByteArray());
                data.write(table.toByteArray());
                recordTables.put(tableIndex, data.toByteArray());
                continue;
            }
            String[] t = text.split("\\s+");
            int[] values = new int[t.length];
            for (int i = 0; i < t.length; i++) values[i] = Integer.parseInt(t[i]);
            current.add(values);
        }
        List<byte[]> resources = new ArrayList<>();
        for (List<int[]> block : records) {
            if (recordTables.containsKey(resources.size())) {
                resources.add(recordTables.get(resources.size()));
                continue;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (!forms && !block.isEmpty()) writeInt(data, block.size());
            for (int[] values : block) {
                if (forms) {
                    data.write(values.length);
                    for (int v : values) { data.write(v & 0xFF); data.write(v >> 8 & 0xFF); }
                } else {
                    writeInt(data, values.length);
                    for (int v : values) writeInt(data, v);
                }
            }
            resources.add(data.toByteArray());
        }
        return resources;
    }

    // GLLib.readIntArray's format: a header byte (element type 1 = LE shorts, bit 3 clear = byte count), the count, the values.
    static byte[] sineTable() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x10);
        out.write(65);
        for (int i = 0; i <= 64; i++) writeShort(out, (int) Math.round(Math.sin(Math.PI / 2 * i / 64) * 256));
        return out.toByteArray();
    }

    static void writePack(Path file, List<byte[]> resources) throws IOException {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        int n = resources.size();
        writeShort(pack, n);
        writeShort(pack, 1);
        writeShort(pack, 0);
        int offset = 6 + 4 * (n + 1);
        for (byte[] r : resources) {
            writeInt(pack, offset);
            offset += r.length == 0 ? 0 : r.length + 1;
        }
        writeInt(pack, offset);
        for (byte[] r : resources) {
            if (r.length == 0) continue;
            pack.write(0);
            pack.write(r);
        }
        Files.write(file, pack.toByteArray());
    }

    static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write(v >> 8 & 0xFF);
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v & 0xFFFF);
        writeShort(out, v >>> 16);
    }
}
