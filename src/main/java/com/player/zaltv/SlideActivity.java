package com.player.zaltv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class SlideActivity
  extends AppCompatActivity
  implements View.OnClickListener
{
  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView.
    requestWindowFeature(1);
    // 1024 is FLAG_FULLSCREEN.
    getWindow().setFlags(1024, 1024);
    // 3846 combines hide-navigation, fullscreen, the stable and layout flags, and
    // immersive-sticky.
    getWindow().getDecorView().setSystemUiVisibility(3846);
    setContentView(R.layout.intro_first_slide);
    ((Button)findViewById(R.id.nextButton)).setOnClickListener(this);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // Reapplied on resume because these flags can be cleared while the activity is away.
    getWindow().getDecorView().setSystemUiVisibility(3846);
  }
  
  @Override
  public void onClick(View view)
  {
    Intent intent = new Intent(this, LoaderActivity.class);
    intent.putExtra("fromIntro", false);
    startActivity(intent);
    // Finishing means Back from the loader does not return to this slide.
    finish();
  }
}
