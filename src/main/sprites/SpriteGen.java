// SpriteGen: makes the placeholder sprite pack (src/main/assets/sprites.pack) from sprites.txt.
// Run from the repo root: java src/main/sprites/SpriteGen.java src/main/sprites/sprites.txt src/main/assets/sprites.pack
// The pack is GLLib's (u16 count, u16 1, u16 0, i32 offsets[count+1], then per sprite a type byte 0
// and the sprite data that ASprite.load reads; its format is described at the top of ASprite.java).
// Each module is one solid shape in its colour, with its label written on it; sprites.txt says how.
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

public class SpriteGen {
    /**
     * x and y are the module's place in the sprite's image, set by encode; color is ARGB.
     */
    static class Mod { int w, h, color, x, y; String shape = "box", label = ""; }
    /**
     * Each frame entry is {module index, flags, x, y}; each animation step is {frame index, time,
     * x, y}; modIx and frameIx map the names used in sprites.txt to list indexes.
     */
    static class Sprite {
        List<Mod> mods = new ArrayList<>();
        Map<String, Integer> modIx = new HashMap<>(), frameIx = new HashMap<>();
        List<List<int[]>> frames = new ArrayList<>(), anims = new ArrayList<>();
    }

    /**
     * Every command after a "sprite ID" line adds to that sprite, so a command before the first
     * sprite line finds s null.
     */
    public static void main(String[] args) throws IOException {
        TreeMap<Integer, Sprite> sprites = new TreeMap<>();
        Sprite s = null;
        int count = 0;
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] t = line.trim().split("\\s+");
            // A blank line splits to one empty token, so it is skipped here together with #
            // comments.
            if (t[0].isEmpty() || t[0].startsWith("#")) continue;
            switch (t[0]) {
            case "pack": count = Integer.parseInt(t[1]); break;
            // A repeated ID replaces the earlier sprite in the map.
            case "sprite": sprites.put(Integer.parseInt(t[1]), s = new Sprite()); break;
            // m NAME WxH COLOUR [SHAPE [LABEL]]; the label is a single token, as lines split on
            // whitespace.
            case "m": mod(s, t[1], t[2], t[3], t.length > 4 ? t[4] : "box", t.length > 5 ? t[5] : ""); break;
            case "f": {
                List<int[]> fm = frame(s, t[1]);
                for (int i = 2; i < t.length; i++) {
                    // A part is MOD[@X,Y][/FLAGS]: "key@4,2/1" splits to key, "4,2" and 1, so the
                    // offset must come before the flags, because xy reads p[1] and the flags come
                    // from the last piece.
                    String[] p = t[i].split("[@/]");
                    int[] xy = t[i].contains("@") ? xy(p[1]) : new int[2];
                    fm.add(new int[] {s.modIx.get(p[0]), t[i].contains("/") ? Integer.parseInt(p[p.length - 1]) : 0, xy[0], xy[1]});
                }
                break;
            }
            case "row": { // row FRAME X,Y WxH COLOUR LABEL... : labelled keys side by side
                int[] xy = xy(t[2]), wh = wh(t[3]);
                for (int i = 5; i < t.length; i++) {
                    String name = t[1] + "." + i;
                    // Each key is 2 px smaller than its cell and placed 1 px in: with 20x16 cells
                    // at 0,0, the keys are 18x14 at (1,1), (21,1) and so on.
                    mod(s, name, (wh[0] - 2) + "x" + (wh[1] - 2), t[4], "box", t[i]);
                    frame(s, t[1]).add(new int[] {s.modIx.get(name), 0, xy[0] + (i - 5) * wh[0] + 1, xy[1] + 1});
                }
                break;
            }
            case "series": { // series N WxH SHAPE X,Y : N frames, each one numbered shape of its own colour
                // Numbering continues from the frames already defined, so frame name "#k" matches
                // frame index k.
                int n = Integer.parseInt(t[1]), first = s.frames.size();
                int[] xy = xy(t[4]);
                for (int i = 0; i < n; i++) {
                    String name = "#" + (first + i);
                    // The hue steps by 0.13 per frame, about an eighth of the wheel; the mask
                    // drops the alpha so that mod adds an opaque ff again.
                    int c = Color.HSBtoRGB((first + i) * 0.13f, 0.6f, 0.9f);
                    mod(s, name, t[2], String.format("%06x", c & 0xffffff), t[3], "" + (first + i));
                    frame(s, name).add(new int[] {s.modIx.get(name), 0, xy[0], xy[1]});
                }
                break;
            }
            case "a": s.anims.add(steps(s, t, 2, 0)); break;
            case "aseries": // aseries N STEP... : animation k plays the steps with frame numbers + k
                // Frame names are resolved before k is added: with "aseries 2 0*2 4", animation 1
                // is frame 1 for 2 ticks, then frame 5.
                for (int k = 0; k < Integer.parseInt(t[1]); k++) s.anims.add(steps(s, t, 2, k));
                break;
            default: throw new IOException("bad line: " + line);
            }
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // A pack line can reserve more IDs than the sprites use; a file with no sprite line makes
        // lastKey throw NoSuchElementException.
        count = Math.max(count, sprites.lastKey() + 1);
        List<byte[]> data = new ArrayList<>();
        for (int id = 0; id < count; id++) data.add(sprites.containsKey(id) ? encode(sprites.get(id)) : new byte[0]);
        le(pack, count, 2); le(pack, 1, 2); le(pack, 0, 2);
        // Data starts after the 6-byte header and count+1 offsets of 4 bytes; for count 2 that is
        // 18.
        int off = 6 + 4 * (count + 1);
        for (int id = 0; id <= count; id++) {
            le(pack, off, 4);
            // An absent ID gets the same offset as the next one, so its length is zero; the extra
            // last offset marks the end of the data.
            if (id < count && data.get(id).length > 0) off += 1 + data.get(id).length;
        }
        for (byte[] d : data) if (d.length > 0) { pack.write(0); pack.write(d); }
        Files.write(Paths.get(args[1]), pack.toByteArray());
    }

    static void mod(Sprite s, String name, String size, String colour, String shape, String label) {
        Mod m = new Mod();
        int[] wh = wh(size);
        m.w = wh[0]; m.h = wh[1];
        // Six hex digits get an opaque ff alpha in front, eight are taken as ARGB; parseLong reads
        // values above the int range, and the cast keeps the low 32 bits.
        m.color = (int) Long.parseLong((colour.length() == 6 ? "ff" : "") + colour, 16);
        m.shape = shape; m.label = label;
        s.modIx.put(name, s.mods.size());
        s.mods.add(m);
    }

    static List<int[]> frame(Sprite s, String name) {
        // Returns the live list, so callers append to a frame; a new name makes an empty frame at
        // the next index.
        if (!s.frameIx.containsKey(name)) { s.frameIx.put(name, s.frames.size()); s.frames.add(new ArrayList<>()); }
        return s.frames.get(s.frameIx.get(name));
    }

    // STEP = FRAME[*TIME][@X,Y]; FRAME is a frame name or number
    static List<int[]> steps(Sprite s, String[] t, int from, int add) {
        List<int[]> a = new ArrayList<>();
        for (int i = from; i < t.length; i++) {
            String[] p = t[i].split("[*@]");
            String f = p[0];
            // A frame name is looked up first, anything else is read as a frame number;
            // "walk*3@2,0" gives walk's index, time 3, offset (2,0).
            int frame = s.frameIx.containsKey(f) ? s.frameIx.get(f) : Integer.parseInt(f);
            int time = t[i].contains("*") ? Integer.parseInt(p[1]) : 1;
            int[] xy = t[i].contains("@") ? xy(p[p.length - 1]) : new int[2];
            a.add(new int[] {frame + add, time, xy[0], xy[1]});
        }
        return a;
    }

    static byte[] encode(Sprite s) throws IOException {
        int x = 0, y = 0, rowH = 0, width = 1, height = 1;
        for (Mod m : s.mods) { // shelf layout, 256 px wide
            // Shelf packing: three 100x20 modules go to (0,0), (100,0) and then (0,20), as 200+100
            // passes 256; the image is 200x40.
            if (x + m.w > 256) { x = 0; y += rowH; rowH = 0; }
            m.x = x; m.y = y; x += m.w; rowH = Math.max(rowH, m.h);
            width = Math.max(width, x); height = Math.max(height, y + rowH);
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each module record is a type byte 0, then x, y, w and h as 16-bit values.
        le(out, s.mods.size(), 2);
        for (Mod m : s.mods) {
            g.setColor(new Color(m.color, true));
            switch (m.shape) {
            case "oval": g.fillOval(m.x, m.y, m.w, m.h); break;
            case "left": g.fillPolygon(new int[] {m.x + m.w, m.x, m.x + m.w}, new int[] {m.y, m.y + m.h / 2, m.y + m.h}, 3); break;
            case "right": g.fillPolygon(new int[] {m.x, m.x + m.w, m.x}, new int[] {m.y, m.y + m.h / 2, m.y + m.h}, 3); break;
            case "corner": g.fillPolygon(new int[] {m.x, m.x + m.w, m.x}, new int[] {m.y, m.y, m.y + m.h}, 3); break;
            case "down": g.fillPolygon(new int[] {m.x, m.x + m.w, m.x + m.w / 2}, new int[] {m.y, m.y, m.y + m.h}, 3); break;
            default: g.fillRect(m.x, m.y, m.w, m.h);
            }
            if (!m.label.isEmpty()) {
                // This Color ignores alpha; 3R+6G+B weights green most: yellow gives 2295, so its
                // text is black, and pure blue gives 255, so its text is white.
                Color c = new Color(m.color);
                g.setColor(c.getRed() * 3 + c.getGreen() * 6 + c.getBlue() > 1200 ? Color.BLACK : Color.WHITE);
                int size = Math.min(14, m.h - 2);
                FontMetrics fm;
                // The size is used and then decremented, so the loop stops once a 7-point font has
                // been tried; the clip keeps text that is still too wide inside the module.
                do { g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size--)); fm = g.getFontMetrics(); } while (fm.stringWidth(m.label) > m.w - 2 && size > 6);
                g.setClip(m.x, m.y, m.w, m.h);
                g.drawString(m.label, m.x + (m.w - fm.stringWidth(m.label)) / 2, m.y + (m.h + fm.getAscent() - fm.getDescent()) / 2);
                g.setClip(null);
            }
            out.write(0);
            le(out, m.x, 2); le(out, m.y, 2); le(out, m.w, 2); le(out, m.h, 2);
        }
        le(out, s.frames.size(), 2);
        for (List<int[]> f : s.frames) {
            le(out, f.size(), 2);
            // A frame entry is the low 8 bits of the module index, then the flags with bits 8 and
            // up of the index shifted in from bit 6; module 300 with flags 1 gives 44, then 65.
            for (int[] p : f) { out.write(p[0] & 0xff); out.write(p[1] | (p[0] >> 8) << 6); le(out, p[2], 2); le(out, p[3], 2); }
        }
        le(out, s.anims.size(), 2);
        for (List<int[]> a : s.anims) {
            le(out, a.size(), 2);
            // The time is written as one byte, so only its low 8 bits are kept.
            for (int[] p : a) { le(out, p[0], 2); out.write(p[1]); le(out, p[2], 2); le(out, p[3], 2); }
        }
        out.write(0); // no module mappings
        // The PNG follows straight after the tables, inside the same sprite data.
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static int[] xy(String v) { String[] p = v.split(","); return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])}; }
    static int[] wh(String v) { String[] p = v.split("x"); return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])}; }
    /**
     * Writes the low n bytes, lowest first; -1 in two bytes comes out as ff ff.
     */
    static void le(OutputStream o, int v, int n) throws IOException { for (int i = 0; i < n; i++) o.write(v >> (8 * i)); }
}
