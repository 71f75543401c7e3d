/*
 * Hosts one fragment at a time in the container: Instagram on a fresh start, then whichever one a
 * button picks. Before that, onCreate sets up the notification channel and ffmpeg and asks for any
 * missing permissions.
 */
package com.dalritia.activities;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.dalritia.R;
import com.dalritia.fragments.Instagram;
import com.dalritia.fragments.Twitter;
import com.dalritia.utilities.Utills;

/**
 * The launcher activity: shows the Instagram or the Twitter fragment, one at a time, and sets up
 * what their downloads need.
 */
public class HomeActivity extends FragmentActivity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_home);
      Utills.createNotificationChannel(this, "Progress and result of each download.");
      Utills.initializeFFMpeg(this);
      if(!Utills.hasPermissions(this, Utills.PERMISSIONS)){
         ActivityCompat.requestPermissions(this, Utills.PERMISSIONS, Utills.PERMISSION_ALL);
      }
      // On recreation the fragment manager puts back the fragment that was shown, so only a fresh
      // start picks Instagram.
      if(savedInstanceState == null){
         show(new Instagram());
      }
   }

   public void showInstagram(View view) {
      show(new Instagram());
   }

   public void showTwitter(View view) {
      show(new Twitter());
   }

   /**
    * replace drops the fragment the container holds, and commit runs the change later on the main
    * thread rather than before this returns.
    */
   private void show(Fragment fragment) {
      getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
   }
}
