/*
 * Builds its view in code, with no layout file: a FrameLayout holding one ProgressBar in the
 * platform's default spinner style.
 */
package app.welcome;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * A spinner in the middle of the first-download screen.
 */
public class ProgressFragment extends Fragment {

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      FrameLayout layout = new FrameLayout(inflater.getContext());
      // Wrap-content size with CENTER gravity keeps the spinner at its natural size in the middle
      // of the frame instead of stretched to fill it.
      layout.addView(new ProgressBar(inflater.getContext()), new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      return layout;
   }
}
