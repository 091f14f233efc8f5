package dev.pages.slgrace_piano_pro.twa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

/**
 * The start screen, built in code: settings and advert switches first, then the engine, then a
 * header, the About button, the stage presets, the circle of fifths and the keyboard.
 */
public final class MainActivity extends Activity {

  private ProKeyboardView keys;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    Prefs.init(this);
    AdsSwitches.init(this);
    ProEngine engine = ProEngine.get(this);
    if (!engine.start()) Toast.makeText(this, ProEngine.SOUND_NOTICE, Toast.LENGTH_LONG).show();

    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(0xFFF7EFDD);
    page.addView(Ui.header(this, "Slgrace Piano Pro", "Play, learn and perform", false));

    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    Button about = Ui.navyButton(this, "About");
    about.setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));
    body.addView(about, Ui.cardParams(this, 10));

    keys = new ProKeyboardView(this);
    for (StagePresets.P p : StagePresets.FACTORY) {
      Button btn = Ui.goldButton(this, p.premium ? p.name + " (Premium)" : p.name);
      btn.setOnClickListener(v -> {
        if (p.premium) {
          Toast.makeText(this, "Premium opens soon; no payment is taken today.", Toast.LENGTH_LONG).show();
          return;
        }
        StagePresets.apply(engine, p);
        keys.setSplitPoint(p.mode == ProEngine.MODE_SPLIT ? p.split : -1);
      });
      body.addView(btn, Ui.cardParams(this, 6));
    }

    // The wheel lists keys a fifth apart, so index i is pitch class 7*i; its major scale is lit
    // from the middle-C octave.
    CircleOfFifthsView circle = new CircleOfFifthsView(this);
    circle.setPick(i -> {
      keys.clearGuided();
      for (int n : Theory.scaleNotes(60 + (7 * i) % 12, 0, 1)) keys.setGuided(n, 0xFFF3D98B);
    });
    body.addView(circle, Ui.cardParams(this, 12));

    ScrollView sc = new ScrollView(this);
    sc.addView(body);
    page.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    keys.setListener(new ProKeyboardView.Listener() {
      @Override public void onNoteOn(int midi, float velocity) { engine.noteOn(midi, velocity); }
      @Override public void onNoteOff(int midi) { engine.noteOff(midi); }
    });
    // The window can be centred only once the view knows its width.
    keys.post(() -> keys.centreOn(60));
    page.addView(keys, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 180)));
    setContentView(page);
  }

  @Override protected void onPause() { keys.releaseAll(); super.onPause(); }
}
