package com.fentelin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Moves the task to the background and finishes itself right away.
 */
public class ApplicationCloseActivity extends Activity {

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // With true, the whole task moves back even though this activity is not its root.
      moveTaskToBack(true);
      finish();
   }

}
