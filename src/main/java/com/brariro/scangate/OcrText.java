package com.brariro.scangate;

import java.util.ArrayList;
import java.util.List;

/**
 * Ergebnis der Texterkennung: Text, mittlere Konfidenz und Wort-Boxen.
 * Reine Logik ohne Android-Abhängigkeit.
 */
final class OcrText {
    final String text;
    final int averageConfidence;
    final List<PdfWriter.Word> words = new ArrayList<>();

    private OcrText(String text, int averageConfidence) {
        this.text = text;
        this.averageConfidence = averageConfidence;
    }

    /**
     * Baut das Ergebnis aus der Ausgabe der nativen Brücke: "#LINE" beendet eine
     * Zeile, "#PARA" einen Absatz, andere "#"-Zeilen werden übergangen. Jede
     * Wortzeile hat die Form "x y w h konfidenz text".
     */
    static OcrText parse(String raw) {
        StringBuilder text = new StringBuilder();
        List<PdfWriter.Word> words = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        long confidence = 0;
        // A null input is treated as empty and yields empty text, confidence 0 and no words.
        for (String row : (raw == null ? "" : raw).split("\n")) {
            if (row.equals("#LINE")) {
                // Empty lines add nothing, so repeated #LINE markers produce no blank lines.
                if (line.length() > 0) {
                    text.append(line.toString().trim()).append('\n');
                }
                line.setLength(0);
            } else if (row.equals("#PARA")) {
                // #PARA adds at most one blank line: "a\n" becomes "a\n\n", and a second #PARA
                // changes nothing.
                if (text.length() > 0 && !text.toString().endsWith("\n\n")) {
                    text.append('\n');
                }
            } else if (!row.startsWith("#") && !row.isEmpty()) {
                // "x y w h konfidenz text" — der Wort-Text darf Leerzeichen tragen
                String[] f = row.split(" ", 6);
                // The split limit of 6 keeps spaces in the word text: "10 20 30 8 91 New York"
                // gives the word "New York".
                if (f.length >= 6) {
                    try {
                        words.add(new PdfWriter.Word(
                                f[5], Integer.parseInt(f[0]), Integer.parseInt(f[1]),
                                Integer.parseInt(f[2]), Integer.parseInt(f[3])));
                        confidence += Integer.parseInt(f[4]);
                        if (line.length() > 0) {
                            line.append(' ');
                        }
                        line.append(f[5]);
                    } catch (NumberFormatException skipped) {
                        // unlesbare Zahl — der Rest der Zeile entfällt
                    }
                }
            }
        }
        // A last line without a closing #LINE is still kept.
        if (line.length() > 0) {
            text.append(line.toString().trim()).append('\n');
        }
        OcrText out = new OcrText(text.toString().trim(),
                words.isEmpty() ? 0 : (int) (confidence / words.size()));
        out.words.addAll(words);
        return out;
    }

    /** Skaliert Wort-Boxen mit einem Faktor (gerundet). */
    static List<PdfWriter.Word> scale(List<PdfWriter.Word> boxes, double factor) {
        List<PdfWriter.Word> scaled = new ArrayList<>();
        for (PdfWriter.Word w : boxes) {
            // Math.round rounds half up: x = 101 with factor 0.5 gives 50.5, which becomes 51.
            scaled.add(new PdfWriter.Word(w.text,
                    (int) Math.round(w.x * factor), (int) Math.round(w.y * factor),
                    (int) Math.round(w.w * factor), (int) Math.round(w.h * factor)));
        }
        return scaled;
    }
}
