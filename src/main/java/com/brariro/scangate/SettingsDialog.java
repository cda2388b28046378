/*
 * Shows a scrollable dialog that edits the stored workflow defaults: new-page filter, automatic
 * capture, automatic OCR, PDF page size and quality. Each control is preloaded from
 * Exporter.prefs. Only the confirm button writes all five values back, in a single apply, and
 * cancelling discards every change. The option lists are radio groups whose button ids encode the
 * option index, so index() reverses what group() assigned.
 */
package com.brariro.scangate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

/** Workflow defaults: capture, text recognition and export choices. */
final class SettingsDialog {

  private SettingsDialog() {
  }

  static void show(Activity context) {
    SharedPreferences prefs = Exporter.prefs(context);
    LinearLayout panel = Ui.column(context);
    int gap = Ui.dp(context, 22);
    panel.setPadding(gap, Ui.dp(context, 8), gap, 0);

    panel.addView(Ui.caption(context, "Neue Seiten"), Ui.margins(context, 0, 8, 0, 4));
    // When a key is absent, the fallbacks are Filters.ENHANCED, automatic capture off, automatic
    // OCR on, page size 0 and quality 1.
    RadioGroup filter = group(context, Filters.NAMES, prefs.getInt("default_filter", Filters.ENHANCED));
    panel.addView(filter);
    CheckBox auto = check(context, "Automatisch auslösen, wenn das Blatt ruhig erkannt ist",
      prefs.getBoolean("auto_capture", false));
    panel.addView(auto);
    CheckBox autoOcr = check(context, "Text automatisch erkennen (durchsuchbare PDFs)",
      prefs.getBoolean("auto_ocr", true));
    panel.addView(autoOcr);

    panel.addView(Ui.caption(context, "PDF-Seitengröße"), Ui.margins(context, 0, 14, 0, 4));
    RadioGroup format = group(context, Exporter.FORMAT_NAMES, prefs.getInt("pdf_format", 0));
    panel.addView(format);
    panel.addView(Ui.caption(context, "Qualität / Dateigröße"), Ui.margins(context, 0, 14, 0, 4));
    RadioGroup quality = group(context, Exporter.QUALITY_NAMES, prefs.getInt("quality", 1));
    panel.addView(quality);

    ScrollView scroll = new ScrollView(context);
    scroll.addView(panel);
    // The control states are read only when the confirm button is pressed; apply() commits the
    // editor asynchronously.
    Ui.show(Ui.dialog(context, "Einstellungen")
      .setView(scroll)
      .setPositiveButton("Übernehmen", (d, w) -> prefs.edit()
        .putInt("default_filter", index(filter))
        .putBoolean("auto_capture", auto.isChecked())
        .putBoolean("auto_ocr", autoOcr.isChecked())
        .putInt("pdf_format", index(format))
        .putInt("quality", index(quality))
        .apply())
      .setNegativeButton("Abbrechen", null));
  }

  // Radio button ids start at 1000, so the checked id maps back to the option index.
  private static RadioGroup group(Activity context, String[] labels, int checked) {
    RadioGroup group = new RadioGroup(context);
    for (int i = 0; i < labels.length; i++) {
      RadioButton button = new RadioButton(context);
      button.setText(labels[i]);
      button.setTextColor(Ui.TEXT);
      button.setButtonTintList(ColorStateList.valueOf(Ui.CYAN));
      button.setId(1000 + i);
      group.addView(button);
    }
    // A stored index outside the list is clamped to the nearest option; for example, 5 with three
    // labels checks id 1002.
    group.check(1000 + Math.max(0, Math.min(labels.length - 1, checked)));
    return group;
  }

  private static int index(RadioGroup group) {
    // When nothing is checked, RadioGroup returns -1, so the result falls back to 0; otherwise id
    // 1002 gives 2.
    return Math.max(0, group.getCheckedRadioButtonId() - 1000);
  }

  /**
   * A checkbox with the same text colour and tint as the radio buttons, preset to the stored
   * value.
   */
  private static CheckBox check(Activity context, String text, boolean checked) {
    CheckBox result = new CheckBox(context);
    result.setText(text);
    result.setTextColor(Ui.TEXT);
    result.setChecked(checked);
    result.setButtonTintList(ColorStateList.valueOf(Ui.CYAN));
    return result;
  }

}
