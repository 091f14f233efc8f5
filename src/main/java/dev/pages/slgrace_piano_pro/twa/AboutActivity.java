/*
 * Builds the about screen in code as a header above a scrolling column of cards: an app
 * description, the user guide, a list of limits, an advert-based support button and a school card
 * with a website link. The guide buttons copy a bundled PDF into the cache directory and hand it
 * to another app through a content URI, either to view or to share. Every outside action is
 * wrapped in a catch that shows a toast instead of crashing. The visible state is reported to Ui
 * through the resume and pause pair.
 */
package dev.pages.slgrace_piano_pro.twa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The about page: what the app is, the user guide, a plain statement of its
 * limits, the rewarded-advert support button (falling back to a plain thank
 * you when no advert is shown), and the school card.
 */
public final class AboutActivity extends Activity {

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Runs before any view is built, so the shared preferences are ready for the Ui helpers below.
    Prefs.init(this);

    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(0xFFF7EFDD);
    page.addView(Ui.header(this, "About Slgrace Piano Pro",
        "Application 01 of the Slgrace family", true));

    ScrollView sc = new ScrollView(this);
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    // Only top and bottom padding is set; the side margins come from the card layout params.
    body.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 20));
    sc.addView(body);

    LinearLayout brand = Ui.card(this);
    brand.addView(Ui.heading(this, "About this app"));
    brand.addView(Ui.body(this,
        "Slgrace Piano Pro is a real piano you can play, learn on and perform with: "
            + "32 instruments, each synthesized with its own character, layer and split "
            + "playing, a full sound-editing panel, recording with WAV and MIDI export, "
            + "USB and Bluetooth MIDI keyboards, and a three-level academy that listens "
            + "to your practice and answers honestly. It works offline; your recordings "
            + "never leave your phone unless you share them."));
    brand.addView(Ui.small(this, "Version 1.0.0", 0xFF5A6478));
    body.addView(brand, Ui.cardParams(this, 10));

    // The user guide, opened as a PDF or shared.
    { LinearLayout g=Ui.card(this); g.addView(Ui.heading(this,"User guide (PDF)"));
      g.addView(Ui.body(this,"The complete guide to every section of this app, as a downloadable PDF you can keep and share."));
      LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
      // Both buttons share one routine; the boolean alone picks a view intent or a send intent.
      Button read=Ui.goldButton(this,"Read the guide"); read.setOnClickListener(vw->openGuide(false));
      Button share=Ui.navyButton(this,"Share the guide"); share.setOnClickListener(vw->openGuide(true));
      row.addView(read); row.addView(share); g.addView(row); body.addView(g,Ui.cardParams(this,12)); }

    LinearLayout stated = Ui.card(this);
    stated.addView(Ui.heading(this, "Stated plainly"));
    stated.addView(Ui.body(this,
        "· MIDI features need a real MIDI keyboard; the app cannot invent one.\n"
            + "· Exports are WAV and MIDI in this version; MP3 export is not built in yet.\n"
            + "· Premium opens soon; no payment is taken today.\n"
            + "· Adverts never appear while you play, record, practise or learn, and "
            + "Premium will remove the rest."));
    body.addView(stated, Ui.cardParams(this, 12));

    LinearLayout support = Ui.card(this);
    support.addView(Ui.heading(this, "Support Slgrace Piano Pro"));
    support.addView(Ui.body(this,
        "If this piano has blessed you, you may watch a short advert to support its "
            + "makers. The thank-you is yours whether or not an advert is available."));
    Button watch = Ui.navyButton(this, "Support with an advert");
    watch.setOnClickListener(v -> {
      boolean shown = false;
      try {
        // When the advert is shown, the thanks come from these callbacks. Both of them call
        // thankYou, so if a reward fires and the advert is then closed, the toast appears twice.
        shown = HouseAds.showRewarded(this, new HouseAds.RewardCallback() {
          @Override public void onReward() { thankYou(); }
          @Override public void onClosed() { thankYou(); }
        });
      } catch (Throwable ignored) { }
      // A false return or a caught exception means no advert ran and no callback will come. The
      // thank-you is still given here, as the card text promises.
      if (!shown) thankYou();
    });
    support.addView(watch);
    body.addView(support, Ui.cardParams(this, 12));

    // School card
    LinearLayout school = Ui.card(this);
    school.setBackground(Ui.cardBg(0xFF14246C, 18, this));
    TextView schoolName = new TextView(this);
    schoolName.setText("Bright Path Academy");
    schoolName.setTextSize(19);
    schoolName.setTypeface(Typeface.SERIF, Typeface.BOLD);
    schoolName.setTextColor(Color.WHITE);
    school.addView(schoolName);
    TextView schoolText = Ui.small(this, "A real online school for ages 2 to adult: live classes, "
            + "real teachers, and lessons that build true understanding, from early years "
            + "to university level.", 0xFFF3D98B);
    schoolText.setTextColor(0xFFF3D98B);
    school.addView(schoolText);
    school.addView(Ui.gap(this, 10));
    Button visit = Ui.goldButton(this, "Visit our school");
    visit.setOnClickListener(v -> {
      try {
        // On a phone with no app for web links, startActivity throws and the catch below tells the
        // user to open the site by hand.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://brightpath.example")));
      } catch (Throwable t) {
        Toast.makeText(this, "Visit brightpath.example in your browser.", Toast.LENGTH_LONG).show();
      }
    });
    school.addView(visit);
    body.addView(school, Ui.cardParams(this, 12));

    // A height of zero with weight 1 makes the scroll view fill whatever space the header leaves,
    // so only the body scrolls.
    page.addView(sc, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(page);
  }

  /**
   * The single thank-you message, shared by every support path.
   */
  private void thankYou() {
    Toast.makeText(this, "Thank you for supporting Slgrace Piano Pro.", Toast.LENGTH_LONG).show();
  }


  // Open the bundled user-guide PDF (or share it) via the ShareProvider.
  private void openGuide(boolean share){ try{
    // The file sits in cache under a fixed name, so later taps reuse it instead of copying it
    // again.
    File out=new File(getCacheDir(),"Slgrace-Piano-Pro-User-Guide.pdf");
    // The asset is copied only when the cache file is missing or empty. A file left empty by an
    // earlier failed copy is therefore written again.
    if(!out.exists()||out.length()==0){ try(InputStream in=getAssets().open("user-guide.pdf");
        FileOutputStream o=new FileOutputStream(out)){ byte[] b=new byte[65536]; int n;
          // read returns -1 at end of stream. The buffer is never empty, so it never returns 0,
          // and the > 0 test ends the loop only at the end of the stream.
          while((n=in.read(b))>0) o.write(b,0,n); } }
    // The other app gets a content URI, not a file path, so the PDF can be read without access to
    // this app's storage.
    Uri u=ShareProvider.uriFor(this,"cache",out.getName());
    if(share){ Intent i=new Intent(Intent.ACTION_SEND); i.setType("application/pdf");
      // The read grant lets the app chosen in the chooser open the URI; without it, opening the
      // stream fails.
      i.putExtra(Intent.EXTRA_STREAM,u); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(i,"Share the user guide")); }
    else{ Intent i=new Intent(Intent.ACTION_VIEW); i.setDataAndType(u,"application/pdf");
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(i,"Read the user guide")); }
  }catch(Throwable t){ Toast.makeText(this,"The guide could not be opened on this phone.",Toast.LENGTH_LONG).show(); } }
  /**
   * The flag is set while this screen is in the foreground.
   */
  @Override protected void onResume() { super.onResume(); Ui.setLightActive(true); }
  /**
   * The flag is cleared before super.onPause, so it is already false by the time the pause
   * completes.
   */
  @Override protected void onPause() { Ui.setLightActive(false); super.onPause(); }
}
