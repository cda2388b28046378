/*
 * Unit-level checks of the helpers the screens rely on: corner detection on a downscaled gray
 * copy, the pixel filters, Store's save and load, Text's string rules, MiniJson's flat parser and
 * the OCR line format. Each test feeds hand-made input, often a Support.sheet picture with known
 * corners, and compares the result against exact values or values within a tolerance.
 */
package com.brariro.scangate;

import static com.brariro.scangate.Support.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: detection, filters, storage, text helpers, JSON and OCR output. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void detectFindsTheSheetCornersClockwiseAndNothingOnAFlatFrame() {
        // Images.gray returns the gray bytes followed by their width and height, here with 320 as
        // the size limit.
        Object[] gray = Images.gray(sheet("Text"), 320);
        float[] found = Detect.find((byte[]) gray[0], (int) gray[1], (int) gray[2]);
        assertNotNull(found);
        // A shuffled corner order comes back clockwise from the top-left.
        float[] shuffled = {found[4], found[5], found[0], found[1], found[6], found[7], found[2], found[3]};
        // Detect.order restores clockwise order from the top-left; the corners are fractions of
        // the picture, compared with SHEET over 1200 and 1600.
        float[] quad = Detect.order(shuffled);
        for (int i = 0; i < 8; i++) assertEquals(SHEET[i] / (i % 2 == 0 ? 1200 : 1600), quad[i], 0.03);

        Bitmap flat = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        flat.eraseColor(0xFF808080);
        Object[] plain = Images.gray(flat, 320);
        // A uniform gray frame has no edges, so detection returns null rather than a guess.
        assertNull(Detect.find((byte[]) plain[0], (int) plain[1], (int) plain[2]));
    }

    @Test
    public void blackAndWhiteGivesTwoValuesAndGrayStaysGray() {
        Bitmap picture = sheet("Schwarz auf Weiß");
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] bw = pixels.clone();
        Filters.apply(Filters.BW, bw, w, h);
        Set<Integer> values = new HashSet<>();
        for (int p : bw) values.add(p);
        // Black and white leaves exactly two colours, the dark 0xFF111111 and pure white.
        assertEquals(Set.of(0xFF111111, 0xFFFFFFFF), values);

        int[] gray = pixels.clone();
        Filters.apply(Filters.GRAY, gray, w, h);
        int darkest = 255, lightest = 0;
        for (int p : gray) {
            // Every gray pixel has equal red, green and blue bytes.
            assertTrue((p & 0xFF) == (p >> 8 & 0xFF) && (p & 0xFF) == (p >> 16 & 0xFF));
            darkest = Math.min(darkest, p & 0xFF);
            lightest = Math.max(lightest, p & 0xFF);
        }
        // Stretched to the full range.
        assertTrue(darkest < 10 && lightest > 245);
    }

    @Test
    public void storeRoundTripsPagesAndSkipsBrokenFolders() throws Exception {
        Store.Doc doc = doc("Runde", sheet("A"));
        Store.Page page = doc.pages.get(0);
        page.rotation = 270;
        page.filter = Filters.GRAY;
        page.ocrText = "Zeile";
        page.ocrWords = "1 2 3 4 0 Zeile\n";
        // Each field set here is compared again after loading back through Store.all.
        page.f35 = 26;
        Store.save(doc);

        File broken = new File(Store.root(context()), "kaputt");
        broken.mkdirs();
        // A folder whose doc.json cannot be parsed.
        Files.write(new File(broken, "doc.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        Store.Doc imageless = Store.create(context());
        imageless.pages.add(new Store.Page());
        // A document whose only page has no image is saved too; neither it nor the broken folder
        // may show up in the list.
        Store.save(imageless);

        List<Store.Doc> all = Store.all(context());
        assertEquals(1, all.size());
        Store.Doc back = all.get(0);
        Store.Page loaded = back.pages.get(0);
        assertEquals(doc.id, back.id);
        assertEquals("Runde", back.name);
        assertArrayEquals(page.quad, loaded.quad, 0f);
        assertEquals(270, loaded.rotation);
        assertEquals(Filters.GRAY, loaded.filter);
        assertEquals("Zeile", loaded.ocrText);
        assertEquals("1 2 3 4 0 Zeile\n", loaded.ocrWords);
        assertEquals(page.width, loaded.width);
        assertEquals(26, loaded.f35, 0);
        // The broken folder's name cannot be opened as a document either.
        assertNull(Store.find(context(), "kaputt"));
    }

    @Test
    public void textFoldsComparesVersionsAndMakesSafeNames() {
        // Folding lower-cases, drops accents and spells ß as ss.
        assertEquals("mussig strasse ao", Text.fold("Müßig STRASSE Åö"));
        // Missing version parts count as zero, and parts compare as numbers, so 10 beats 9; a
        // suffix like -beta sorts before the next patch.
        assertEquals(0, Text.compareVersions("1.2", "1.2.0"));
        assertTrue(Text.compareVersions("1.10", "1.9") > 0);
        assertTrue(Text.compareVersions("1.2-beta", "1.2.1") < 0);
        // Slashes and colons become dashes, runs of spaces collapse to one, and the ends are
        // trimmed.
        assertEquals("a-b-c d", Text.safeName(" a/b:c   d "));
        // A leading dot gets an underscore in front, a blank name becomes Scan, and longer names
        // are cut to 80 characters.
        assertEquals("_.hidden", Text.safeName(".hidden"));
        assertEquals("Scan", Text.safeName("   "));
        assertEquals(80, Text.safeName("x".repeat(120)).length());
        // Sizes use a decimal comma: 1536 * 1024 bytes is 1.5 MB, written 1,5 MB, while 1536 bytes
        // round to 2 KB.
        assertEquals("1,5 MB", Text.size(1536 * 1024));
        assertEquals("2 KB", Text.size(1536));
    }

    @Test
    public void miniJsonReadsFlatObjectsAndSkipsNestedValues() {
        Map<String, Object> json = MiniJson.parse(
                "{ \"a\": \"M\\u00fcller \\\"X\\\"\", \"n\": 3, \"f\": -1.5e3, \"t\": true, \"o\": {\"x\": [1, \"}\"]}, \"z\": null }");
        assertEquals("Müller \"X\"", MiniJson.str(json, "a"));
        // Numbers read through str come back as text, so 3 gives "3", while -1.5e3 is held as the
        // Double -1500.0.
        assertEquals("3", MiniJson.str(json, "n"));
        assertEquals(-1500.0, json.get("f"));
        assertEquals(Boolean.TRUE, json.get("t"));
        // A nested object is skipped, including the brace inside its string, but its key remains
        // with a null value.
        assertTrue(json.containsKey("o") && json.get("o") == null);
        // A JSON null reads as an empty string through str.
        assertEquals("", MiniJson.str(json, "z"));
        // A top-level array, a missing colon and an unterminated string are all refused with a
        // runtime exception.
        for (String bad : new String[] {"[1]", "{\"a\" 1}", "{\"a\": \"offen}"}) {
            try {
                MiniJson.parse(bad);
                fail(bad);
            } catch (RuntimeException expected) {
                // refused
            }
        }
    }

    @Test
    public void ocrOutputBecomesLinesParagraphsAndScaledBoxes() {
        // Each word line holds x, y, width, height, confidence and text. #LINE ends a line, and
        // #PARA ends a paragraph, which puts a blank line before the next one. The malformed
        // kaputt line is dropped.
        OcrText ocr = OcrText.parse("10 20 30 8 90 Guten\n50 20 30 8 70 Tag\n#LINE\n#PARA\n"
                + "10 40 60 8 80 New York\n#LINE\n#PARA\nkaputt\n");
        assertEquals("Guten Tag\n\nNew York", ocr.text);
        // The average confidence is (90 + 70 + 80) / 3 = 80.
        assertEquals(80, ocr.averageConfidence);
        assertEquals(3, ocr.words.size());
        // Scaling by 1.5 maps x 10 to 15 and width 60 to 90.
        PdfWriter.Word york = OcrText.scale(ocr.words, 1.5).get(2);
        assertEquals("New York", york.text);
        assertEquals(15, york.x);
        assertEquals(90, york.w);
        // Serialising the words and reading them back keeps their text.
        assertEquals("Guten", Ocr.words(Ocr.serialize(ocr.words)).get(0).text);
    }
}
