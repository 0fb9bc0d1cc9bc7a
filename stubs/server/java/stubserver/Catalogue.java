/*
 * Part of the small working replacement for the app's server (see StubServer): the catalogue read from
 * the TSV files in stubs/server/data, the JSON shapes the client parses for it, and the page, thumbnail
 * and audio files made in code (PNG of a colour, MP3 of silence).
 */
package stubserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Catalogue {

    static class Book {
        int id, ver, ageMin, ageMax;
        String title, date, summary, description;
        List<String[]> authors = new ArrayList<String[]>(); // {author id, role}
        List<String> themes;
        int[] pageColours;
        boolean[] audio;
    }

    final List<String[]> themes, authors, dashboard, menu;
    final List<Book> books = new ArrayList<Book>();

    Catalogue(File dir) throws IOException {
        themes = read(new File(dir, "themes.tsv"));
        authors = read(new File(dir, "authors.tsv"));
        dashboard = read(new File(dir, "dashboard.tsv"));
        menu = read(new File(dir, "menu.tsv"));
        for (String[] r : read(new File(dir, "books.tsv"))) {
            Book b = new Book();
            b.id = Integer.parseInt(r[0]);
            b.ver = Integer.parseInt(r[1]);
            b.title = r[2];
            for (String a : r[3].split(";")) {
                b.authors.add(a.split(":", 2));
            }
            b.themes = Arrays.asList(r[4].split(";"));
            String[] ages = r[5].split("-");
            b.ageMin = Integer.parseInt(ages[0]);
            b.ageMax = Integer.parseInt(ages[1]);
            b.date = r[6];
            String[] pages = r[7].split(" ");
            b.pageColours = new int[pages.length];
            b.audio = new boolean[pages.length];
            for (int i = 0; i < pages.length; i++) {
                b.audio[i] = pages[i].endsWith("*");
                b.pageColours[i] = colour(pages[i].replace("*", ""));
            }
            b.summary = r[8];
            b.description = r[9];
            books.add(b);
        }
    }

    private static List<String[]> read(File file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    rows.add(line.split("\t"));
                }
            }
        } finally {
            in.close();
        }
        return rows;
    }

    static int colour(String hex) {
        return Integer.parseInt(hex.substring(1), 16);
    }

    Book book(long id) {
        for (Book b : books) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    String[] author(String id) {
        for (String[] a : authors) {
            if (a[0].equals(id)) {
                return a;
            }
        }
        return null;
    }

    String themeLabel(String key) {
        for (String[] t : themes) {
            if (t[0].equals(key)) {
                return t[1];
            }
        }
        return key;
    }

    /** BookDescription: the date is the registration date unless the caller passes another. */
    Map<String, Object> description(Book b, String base, String date, int count) {
        List<Object> authorList = new ArrayList<Object>();
        for (String[] a : b.authors) {
            authorList.add(Json.m("role", a[1], "name", author(a[0])[1]));
        }
        List<Object> themaList = new ArrayList<Object>();
        for (String t : b.themes) {
            themaList.add(Json.m("type_jp", themeLabel(t), "thema", t));
        }
        String age = (b.ageMin == 1 ? "0" : String.valueOf(b.ageMin)) + (b.ageMax == b.ageMin ? "" : "〜" + b.ageMax) + "歳";
        return Json.m("book_id", b.id, "name", b.title, "summary", b.summary, "tn", thumbnailURL(b, base),
                "date", date == null ? b.date : date, "target_age", age, "description", b.description,
                "authors", authorList, "themas", themaList, "count", count);
    }

    static String thumbnailURL(Book b, String base) {
        return base + "/img/tn/" + b.id + ".png";
    }

    Map<String, Object> authorJSON(String[] a, String base) {
        return Json.m("author_id", a[0], "name", a[1], "tn", base + "/img/author/" + a[0] + ".png",
                "message", a[4], "description", a[5]);
    }

    List<Object> themeList() {
        List<Object> list = new ArrayList<Object>();
        for (String[] t : themes) {
            list.add(Json.m("label", t[1], "type", "thema", "thema", t[0], "color", t[2], "label_color", t[3],
                    "icon", "-".equals(t[4]) ? null : t[4]));
        }
        return list;
    }

    List<Object> dashboardList() {
        List<Object> list = new ArrayList<Object>();
        for (String[] d : dashboard) {
            list.add(Json.m("label", d[0], "type", d[1], "color", d[2], "label_color", d[3],
                    "icon", "-".equals(d[4]) ? null : d[4], "columns", Integer.parseInt(d[5])));
        }
        return list;
    }

    List<Object> menuList(String base) {
        List<Object> list = new ArrayList<Object>();
        for (String[] e : menu) {
            list.add(Json.m("class", e[0], "url", base + e[1], "desc", e[2], "auth", e[3]));
        }
        return list;
    }

    /** A PNG of one colour with a lighter lower third, so that neighbouring pages differ. */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
            int light = ((rgb >> 1) & 0x7F7F7F) + 0x808080;
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                int c = y < height * 2 / 3 ? rgb : light;
                for (int x = 0; x < width; x++) {
                    deflater.write(c >> 16);
                    deflater.write(c >> 8);
                    deflater.write(c);
                }
            }
            deflater.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[] { 8, 2, 0, 0, 0 });
            chunk(data, "IHDR", header.toByteArray());
            chunk(data, "IDAT", pixels.toByteArray());
            chunk(data, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        out.writeInt(body.length);
        out.write(name);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.writeInt((int) crc.getValue());
    }

    /** About a second of silence: 28 MPEG-1 layer III frames, 32 kbit/s, 32 kHz, mono, all-zero data. */
    static byte[] mp3() {
        byte[] out = new byte[28 * 144];
        for (int i = 0; i < out.length; i += 144) {
            out[i] = (byte) 0xFF;
            out[i + 1] = (byte) 0xFB;
            out[i + 2] = 0x18;
            out[i + 3] = (byte) 0xC0;
        }
        return out;
    }
}
