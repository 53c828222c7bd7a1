/*
 * Full-screen intro slide whose next button opens the loader activity and closes the slide.
 */
package com.player.zaltv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SlideActivity
  extends AppCompatActivity
  implements View.OnClickListener
{
  /**
   * The layout flags let content extend behind the bars, the hide flags remove the status and
   * navigation bars, and IMMERSIVE keeps them hidden during touches until the user swipes from an
   * edge.
   */
  private static final int SYSTEM_UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_IMMERSIVE
      | View.SYSTEM_UI_FLAG_FULLSCREEN;

  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // Window features must be requested before setContentView, or the framework throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAGS);
    setContentView(R.layout.intro_first_slide);
    findViewById(R.id.nextButton).setOnClickListener(this);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // Reapplied on each resume because the system clears the hide flags once the bars are
    // revealed.
    getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAGS);
  }
  
  @Override
  public void onClick(View view)
  {
    Intent intent = new Intent(this, LoaderActivity.class);
    intent.putExtra("fromIntro", false);
    startActivity(intent);
    // Finishing takes the slide off the back stack, so pressing back does not return to it.
    finish();
  }
}
