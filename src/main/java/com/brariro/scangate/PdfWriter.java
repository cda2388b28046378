/*
 * Turns scanned pages into a PDF byte stream in a single forward pass. Callers first build each
 * Page with page(), which sizes the sheet and places the image, then call write or toBytes. Each
 * call makes a fresh instance whose out, pos and offsets record where every object starts as raw
 * and begin emit bytes. run writes the fixed objects, then a page, image and content object per
 * page, and ends with a cross-reference table and trailer built from those offsets. With PDF/A
 * enabled it inserts XMP metadata and a generated ICC profile, which moves every per-page object
 * id up by two.
 */
package com.brariro.scangate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A minimal PDF writer for scanned pages.
 *
 * Every page holds one JPEG image and an optional invisible text layer. With
 * PDF/A enabled, the document also gets XMP metadata and an sRGB output intent.
 */
final class PdfWriter {

  /**
   * A recognised word box in image pixels, with y counting down from the top edge; content()
   * converts it to page points.
   */
  static final class Word {
    final String text;
    final int x;
    final int y;
    final int w;
    final int h;

    Word(String text, int x, int y, int w, int h) {
      this.text = text; this.x = x; this.y = y; this.w = w; this.h = h;
    }
  }

  /**
   * A page's JPEG and pixel size, its sheet size and image rectangle in points, and the words that
   * feed the invisible text layer.
   */
  static final class Page {
    byte[] jpeg;
    int pixelWidth;
    int pixelHeight;
    double width;     // PDF points
    double height;
    // Where the picture sits on the page, in points from the bottom-left.
    double imgX;
    double imgY;
    double imgW;
    double imgH;
    List<Word> words = new ArrayList<>();
  }

  /** Producer name, written into the document info and the XMP metadata. */
  static final String PRODUCER = "ScanGate - Example Works";

  private OutputStream out;
  /**
   * Count of bytes written so far; begin records it as each object's offset, and run reuses it for
   * startxref.
   */
  private long pos;
  /**
   * Byte offset of object id n is kept at index n-1, and the cross-reference entries are written
   * from this list in order.
   */
  private final List<Integer> offsets = new ArrayList<>();

  /** Writes the pages as a finished PDF to {@code outputStream}. */
  static void write(OutputStream outputStream, List<Page> pages, String title) throws IOException {
    write(outputStream, pages, title, false, ZonedDateTime.now());
  }

  /**
   * pdfA2 switches to PDF 1.7 with metadata and output intent; created fills the info dates and
   * the XMP dates.
   */
  static void write(OutputStream outputStream, List<Page> pages, String title,
                    boolean pdfA2, ZonedDateTime created) throws IOException {
    new PdfWriter().run(outputStream, pages, title, pdfA2, created);
  }

  /**
   * Format 0 gives a borderless page shaped like the image. Other formats give a fixed sheet that
   * turns to landscape for wide images, with the image fitted inside an 18-point margin and
   * centred.
   */
  static Page page(byte[] jpeg, int pixelWidth, int pixelHeight, int format) {
    Page p = new Page();
    p.jpeg = jpeg;
    p.pixelWidth = pixelWidth;
    p.pixelHeight = pixelHeight;

    double aspect = (double) pixelHeight / pixelWidth;
    double width = 595.28; // A4 short side
    if (format == 0) {
      // Original: no margins, the page follows the picture's aspect ratio
      // at A4 width (842 points for landscape pictures).
      p.width = pixelWidth > pixelHeight ? 842.0 : width;
      // Example: 2000 by 1000 pixels gives 842 by 421 points.
      p.height = p.width * aspect;
      p.imgX = 0; p.imgY = 0; p.imgW = p.width; p.imgH = p.height;
      return p;
    }
    // 2 is US Letter, every other format A4.
    if (format == 2) width = 612;
    double height = format == 2 ? 792 : 841.89;
    // Wide images swap the sheet sides; square images stay portrait.
    if (pixelWidth > pixelHeight) {
      double swap = height;
      height = width;
      width = swap;
    }
    p.width = width;
    p.height = height;
    double margin = 18; // 0.25 inch
    // Example: 1000 by 2000 pixels on A4 gives min(559.28/1000, 805.89/2000) = 0.4029, so the
    // image is 402.9 by 805.9 points, 96.2 from the left and 18 from the bottom.
    double scale = Math.min((width - 2 * margin) / pixelWidth, (height - 2 * margin) / pixelHeight);
    p.imgW = pixelWidth * scale;
    p.imgH = pixelHeight * scale;
    p.imgX = (width - p.imgW) / 2;
    p.imgY = (height - p.imgH) / 2;
    return p;
  }

  private void raw(String s) throws IOException {
    raw(s.getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * Every byte passes through here, so pos always equals the number of bytes written to out.
   */
  private void raw(byte[] b) throws IOException {
    out.write(b);
    pos += b.length;
  }

  private void begin(int id) throws IOException {
    // Objects are written in ascending id order, one pass, so the xref is just
    // the list of offsets.
    while (offsets.size() < id) offsets.add(0);
    // Any lower ids that are missing are filled with zero first, so setting index id-1 stays in
    // range.
    offsets.set(id - 1, (int) pos);
    raw(id + " 0 obj\n");
  }

  private void run(OutputStream os, List<Page> pages, String title, boolean a2, ZonedDateTime created)
    throws IOException {
    out = os;
    // The bytes above 127 on the second line mark the file as binary, following the usual PDF
    // convention.
    raw(a2 ? "%PDF-1.7\n%âãÏÓ\n" : "%PDF-1.4\n%âãÏÓ\n");

    int pageCount = pages.size();
    // Fixed top objects: 1 catalog, 2 pages node, 3 font, 4 info, and for PDF/A
    // 5 metadata and 6 ICC profile. Then three per page.
    int firstPageObj = a2 ? 7 : 5;

    begin(1);
    raw(a2
      ? "<< /Type /Catalog /Pages 2 0 R /Metadata 5 0 R /OutputIntents [<< /Type /OutputIntent /S /GTS_PDFA1 /OutputConditionIdentifier (sRGB IEC61966-2.1) /Info (sRGB IEC61966-2.1) /DestOutputProfile 6 0 R >>] >>\nendobj\n"
      : "<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
    StringBuilder kids = new StringBuilder();
    // Page object ids are computed in advance from the fixed three-per-page layout, because the
    // pages node is written before any page. With PDF/A, page 0 is object 7 and page 1 is object
    // 10.
    for (int i = 0; i < pageCount; i++) kids.append(firstPageObj + i * 3).append(" 0 R ");
    begin(2);
    raw("<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>\nendobj\n");
    begin(3);
    raw("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>\nendobj\n");
    // One timestamp string serves as both the creation and modification date, and it also feeds
    // the document ID.
    String now = pdfDate(created);
    begin(4);
    // The title goes through textString, so any character survives in the info dictionary; title
    // must not be null.
    raw("<< /Producer (" + PRODUCER + ") /Creator (ScanGate) /Title " + textString(title)
      + " /CreationDate (" + now + ") /ModDate (" + now + ") >>\nendobj\n");
    if (a2) {
      // The length is counted over the same UTF-8 bytes that are written, so /Length matches the
      // stream.
      byte[] xmp = xmp(title, created).getBytes(StandardCharsets.UTF_8);
      begin(5);
      raw("<< /Type /Metadata /Subtype /XML /Length " + xmp.length + " >>\nstream\n");
      raw(xmp);
      raw("\nendstream\nendobj\n");
      byte[] icc = srgbProfile();
      begin(6);
      raw("<< /N 3 /Length " + icc.length + " >>\nstream\n");
      raw(icc);
      raw("\nendstream\nendobj\n");
    }

    for (int i = 0; i < pageCount; i++) {
      Page p = pages.get(i);
      // Example: the third page (i = 2) in PDF/A uses ids 13, 14 and 15 for its page, image and
      // content objects.
      int pageObj = firstPageObj + i * 3;
      int imgObj = pageObj + 1;
      int contentObj = pageObj + 2;
      begin(pageObj);
      raw(String.format(Locale.ROOT,
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.2f %.2f] /Resources << /XObject << /Im0 %d 0 R >> /Font << /F0 3 0 R >> >> /Contents %d 0 R >>\nendobj\n",
        p.width, p.height, imgObj, contentObj));

      begin(imgObj);
      // The JPEG bytes are embedded unchanged and are decoded by the viewer through DCTDecode.
      raw("<< /Type /XObject /Subtype /Image /Width " + p.pixelWidth + " /Height " + p.pixelHeight +
        " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + p.jpeg.length + " >>\nstream\n");
      raw(p.jpeg);
      raw("\nendstream\nendobj\n");

      byte[] content = content(p);
      begin(contentObj);
      raw("<< /Length " + content.length + " >>\nstream\n");
      raw(content);
      raw("\nendstream\nendobj\n");
    }

    // size counts object 0 too, so it is one more than the highest id; two pages without PDF/A
    // give 11.
    int size = firstPageObj + pageCount * 3;
    long xref = pos;
    // Entry 0 is the head of the free list with generation 65535; the loop then adds one in-use
    // entry per real object.
    raw("xref\n0 " + size + "\n0000000000 65535 f \n");
    for (int i = 0; i < size - 1; i++) {
      // Each entry is exactly 20 bytes: a ten-digit offset, the generation, n, and space plus
      // newline.
      raw(String.format(Locale.ROOT, "%010d 00000 n \n", offsets.get(i)));
    }
    // The ID hashes the title, date, file length and the current time.
    String id = documentId(title, now, pos);
    raw("trailer\n<< /Size " + size + " /Root 1 0 R /Info 4 0 R /ID [<" + id + "> <" + id + ">] >>\n"
      + "startxref\n" + xref + "\n%%EOF\n");
    // The stream is flushed but never closed; the caller owns it.
    out.flush();
  }

  /**
   * The offset is turned into minutes and written as sign, hours and minutes: -330 minutes gives
   * -05'30', and zero gives Z.
   */
  static String pdfDate(ZonedDateTime t) {
    int offset = t.getOffset().getTotalSeconds() / 60;
    String tz = offset == 0 ? "Z" : String.format(Locale.ROOT, "%c%02d'%02d'",
      offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60);
    return t.format(DateTimeFormatter.ofPattern("'D:'yyyyMMddHHmmss", Locale.ROOT)) + tz;
  }

  /**
   * Nanoseconds are dropped so both dates carry whole seconds; the title is XML-escaped, while
   * PRODUCER is inserted as it is.
   */
  static String xmp(String title, ZonedDateTime created) {
    return "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n"
      + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n"
      + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n"
      + "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n"
      + "<dc:format>application/pdf</dc:format>\n"
      + "<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">" + xml(title) + "</rdf:li></rdf:Alt></dc:title>\n"
      + "<xmp:CreatorTool>ScanGate</xmp:CreatorTool>\n"
      + "<xmp:CreateDate>" + created.withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "</xmp:CreateDate>\n"
      + "<xmp:ModifyDate>" + created.withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "</xmp:ModifyDate>\n"
      + "<pdf:Producer>" + PRODUCER + "</pdf:Producer>\n"
      + "<pdfaid:part>2</pdfaid:part>\n"
      + "<pdfaid:conformance>U</pdfaid:conformance>\n"
      + "</rdf:Description>\n</rdf:RDF>\n</x:xmpmeta>\n<?xpacket end=\"w\"?>";
  }
  /**
   * Escapes &, < and > and drops characters below 0x20 other than tab, so line breaks disappear
   * from the title.
   */
  private static String xml(String s) {
    StringBuilder b = new StringBuilder();
    for (char c : s.toCharArray()) {
      if (c == '&') b.append("&amp;");
      else if (c == '<') b.append("&lt;");
      else if (c == '>') b.append("&gt;");
      else if (c >= 0x20 || c == '\t') b.append(c);
    }
    return b.toString();
  }
  /** Encodes the value as a UTF-16BE hex string with byte order mark; control characters become spaces. */
  static String textString(String value) {
    // Each UTF-16 unit becomes four hex digits, so "A" gives <FEFF0041>; characters outside the
    // BMP arrive as two surrogate units.
    StringBuilder b = new StringBuilder("<FEFF");
    for (char c : value.toCharArray()) {
      if (c < 32) c = ' ';
      b.append(String.format(Locale.ROOT, "%04X", (int) c));
    }
    return b.append('>').toString();
  }

  private static String documentId(String title, String now, long bytes) {
    try {
      // The 16-byte MD5 digest is printed as 32 upper-case hex digits, and run places the same
      // value in both ID entries.
      byte[] hash = MessageDigest.getInstance("MD5")
        .digest((title + "|" + now + "|" + bytes + "|" + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
      StringBuilder b = new StringBuilder();
      for (byte value : hash) b.append(String.format(Locale.ROOT, "%02X", value & 0xff));
      return b.toString();
    } catch (NoSuchAlgorithmException e) {
      // MD5 is required on every Java platform, so this branch is not expected to run.
      throw new IllegalStateException(e);
    }
  }


  /** A compact display sRGB profile with the mandatory ICC primaries/TRCs. */
  static byte[] srgbProfile() {
    ByteArrayOutputStream tags = new ByteArrayOutputStream();
    String[] names = {"desc", "cprt", "wtpt", "rXYZ", "gXYZ", "bXYZ", "rTRC", "gTRC", "bTRC"};
    ByteArrayOutputStream desc = new ByteArrayOutputStream();
    // desc tag: a type signature, a reserved word, an ASCII count of 18 (17 characters plus the
    // terminating zero), the text, and then zeroed sections.
    ascii(desc, "desc"); u32(desc, 0); u32(desc, 18); ascii(desc, "sRGB IEC61966-2.1"); desc.write(0);
    u32(desc, 0); u32(desc, 0); desc.write(0); desc.write(0); desc.write(0);
    for (int i = 0; i < 67; i++) desc.write(0);
    ByteArrayOutputStream cprt = new ByteArrayOutputStream();
    // text tag: a type signature, a reserved word, and the zero-terminated ASCII text.
    ascii(cprt, "text"); u32(cprt, 0); ascii(cprt, "No copyright, use freely"); cprt.write(0);
    byte[][] produced = {
      desc.toByteArray(), cprt.toByteArray(), xyz(0xF6D6, 0x10000, 0xD32D),
      xyz(0x6FA2, 0x38F5, 0x0390), xyz(0x6299, 0xB785, 0x18DA), xyz(0x24A0, 0x0F84, 0xB6CF)
    };
    ByteArrayOutputStream curve = new ByteArrayOutputStream();
    ascii(curve, "curv"); u32(curve, 0); u32(curve, 1024);
    // Samples the piecewise formula at 1024 evenly spaced inputs into 16-bit big-endian values: i
    // = 0 gives 0, and i = 1023 gives 65535.
    for (int i = 0; i < 1024; i++) {
      double value = i / 1023.0;
      double srgb = value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
      int encoded = (int) Math.round(srgb * 65535);
      curve.write(encoded >> 8); curve.write(encoded & 255);
    }
    byte[] sharedCurve = curve.toByteArray();
    int[] offsets = new int[9], lengths = new int[9];
    // Tag data starts after the 128-byte header, the tag count and nine 12-byte tag entries.
    int cursor = 128 + 4 + 9 * 12;
    for (int i = 0; i < 7; i++) {
      byte[] tag = i < 6 ? produced[i] : sharedCurve;
      offsets[i] = cursor; lengths[i] = tag.length;
      tags.write(tag, 0, tag.length); cursor += tag.length;
      // Pads each tag to a 4-byte boundary, so the offsets stay aligned and cursor ends at the
      // full profile size.
      while (cursor % 4 != 0) { tags.write(0); cursor++; }
    }
    // Only seven blocks are written; the last two curve entries reuse the first curve's offset and
    // length.
    for (int i = 7; i < 9; i++) { offsets[i] = offsets[6]; lengths[i] = lengths[6]; }

    ByteArrayOutputStream header = new ByteArrayOutputStream();
    // The first header field is the total profile size, which is known only after the tag layout,
    // so the tags are built before the header.
    u32(header, cursor); u32(header, 0); u32(header, 0x02100000);
    ascii(header, "mntr"); ascii(header, "RGB "); ascii(header, "XYZ ");
    int[] date = {2026, 10, 21, 0, 0, 0};
    for (int value : date) { header.write(value >> 8); header.write(value & 255); }
    ascii(header, "acsp"); for (int i = 0; i < 6; i++) u32(header, 0); u32(header, 0);
    u32(header, 0xF6D6); u32(header, 0x10000); u32(header, 0xD32D); u32(header, 0);
    for (int i = 0; i < 44; i++) header.write(0);
    u32(header, 9);
    // Nine 12-byte entries (signature, offset, length) in the order of names; the offsets count
    // from the profile start because the header and tags are joined.
    for (int i = 0; i < 9; i++) { ascii(header, names[i]); u32(header, offsets[i]); u32(header, lengths[i]); }
    byte[] out = tags.toByteArray();
    header.write(out, 0, out.length);
    return header.toByteArray();
  }
  private static byte[] xyz(int x, int y, int z) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ascii(out, "XYZ "); u32(out, 0); u32(out, x); u32(out, y); u32(out, z);
    return out.toByteArray();
  }
  private static void ascii(ByteArrayOutputStream out, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.US_ASCII); out.write(bytes, 0, bytes.length);
  }
  /**
   * Writes big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of each int.
   */
  private static void u32(ByteArrayOutputStream out, int value) {
    out.write(value >>> 24); out.write((value >> 16) & 255);
    out.write((value >> 8) & 255); out.write(value & 255);
  }

  private static byte[] content(Page p) {
    StringBuilder c = new StringBuilder();
    // Draw the scanned image across its placement rectangle.
    c.append(String.format(Locale.ROOT,
      "q %.3f 0 0 %.3f %.3f %.3f cm /Im0 Do Q\n", p.imgW, p.imgH, p.imgX, p.imgY));
    if (!p.words.isEmpty()) {
      // Points per pixel in each direction, used to convert word boxes into page space.
      double sx = p.imgW / p.pixelWidth;
      double sy = p.imgH / p.pixelHeight;
      // Render text invisibly (Tr 3): selectable, searchable and copyable over the image.
      c.append("BT 3 Tr\n");
      for (Word w : p.words) {
        String text = w.text.trim();
        if (text.isEmpty()) continue;
        // The font size is 92% of the box height in points, with a minimum of 1.
        double fontSize = Math.max(1, w.h * sy * 0.92);
        double fontUnits = helveticaWidth(text);
        double naturalWidth = fontUnits * fontSize / 1000.0;
        // Tz stretches the text to span the box width, clamped to 10–400%. Example: a 100-point
        // box holding "ab" at 12 points (1080 units, 12.96 points natural width) would need 772%,
        // so it gets 400.
        double scale = naturalWidth <= 0 ? 100 : Math.max(10, Math.min(400, (w.w * sx) / naturalWidth * 100));
        double left = p.imgX + w.x * sx;
        // Flips y, because pixel rows count from the top and PDF counts from the bottom, then
        // lifts the baseline 15% of the box height above the bottom edge.
        double baseline = p.imgY + p.imgH - (w.y + w.h) * sy + w.h * sy * 0.15;
        // Each word sets its own absolute text matrix, so no word's position depends on another
        // word.
        c.append(String.format(Locale.ROOT, "/F0 %.2f Tf %.1f Tz 1 0 0 1 %.2f %.2f Tm ",
          fontSize, scale, left, baseline));
        c.append(pdfString(text)).append(" Tj\n");
      }
      c.append("ET\n");
    }
    return c.toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Example: "a(b" becomes (a\(b), and a letter outside WinAnsi becomes ?.
   */
  static String pdfString(String text) {
    StringBuilder s = new StringBuilder("(");
    for (char c : text.toCharArray()) {
      // Helvetica's code page is WinAnsi, so most of Latin-1 is representable.
      // Anything beyond it becomes '?' rather than the wrong glyph.
      if (c == '€') c = 128; else if (c == '„') c = 132; else if (c == '“') c = 147;
      else if (c == '”') c = 148; else if (c == '–') c = 150; else if (c == '—') c = 151;
      else if (c == '’') c = 146; else if (c == '\t') c = ' ';
      else if (c > 255 || c < 0x20 || (c >= 0x7F && c <= 0x9F)) c = '?';
      // Parentheses and backslash are escaped; every other kept character goes in literally,
      // because content() encodes the result as ISO-8859-1.
      if (c == '(' || c == ')' || c == '\\') s.append('\\');
      s.append(c);
    }
    return s.append(')').toString();
  }

  /** A crude Helvetica width table - good enough to keep the text layer aligned. */
  static double helveticaWidth(String text) {
    double w = 0;
    for (char c : text.toCharArray()) {
      if ("il.,;:'!|".indexOf(c) >= 0) w += 250;
      else if ("fjrt()[]".indexOf(c) >= 0) w += 300;
      else if ("mwMW".indexOf(c) >= 0) w += 850;
      else if (Character.isUpperCase(c)) w += 680;
      else if (Character.isDigit(c)) w += 556;
      else if (c == ' ') w += 278;
      else w += 540;
    }
    return w;
  }

  /**
   * Builds the whole document in memory, stamped with the current time.
   */
  static byte[] toBytes(List<Page> pages, String title, boolean pdfA2) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    write(b, pages, title, pdfA2, ZonedDateTime.now());
    return b.toByteArray();
  }

}
