/*
 * Shows a welcome screen whose next button continues only when a listener is held and the terms
 * box is ticked. Otherwise it shows a dialog with the license message. onAttach requires the host
 * context to implement WelcomeInterface and keeps it as the listener until onDetach, and a
 * successful next click calls its proceed. Tapping the license text, on the screen or in the
 * dialog, opens LegalWebActivity.
 */
package app.welcome2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fentelin.LegalWebActivity;
import com.fentelin.R;

public class WelcomeFragment extends Fragment implements View.OnClickListener {

   public WelcomeInterface listener;

   public CheckBox termsCheckBox;


   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      try {
         // A host that does not implement the interface fails here, at attach time, with a message
         // naming the context, rather than later on a click.
         listener = (WelcomeInterface) context;
      } catch (ClassCastException e) {
         throw new ClassCastException(context.toString() + " must implement WelcomeInterface");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.hello_fragment, container, false);
      // next button
      view.findViewById(R.id.buttonNext).setOnClickListener(this);

      TextView messageView = view.findViewById(R.id.message);
      messageView.setText(R.string.acceptLicense);
      messageView.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            Intent intent = new Intent(getContext(),LegalWebActivity.class);
            startActivity(intent);
         }
      });

      // This is the only place termsCheckBox is set, so onClick depends on this view having been
      // created.
      termsCheckBox = view.findViewById(R.id.checkBoxTerms);
      return view;
   }

   @Override
   public void onDetach() {
      super.onDetach();
      // Once the listener is cleared, a later next click shows the dialog instead of calling a
      // detached host.
      listener = null;
   }

   @Override
   public void onClick(View view) {
      final int id = view.getId();

      // next button
      if (id == R.id.buttonNext) {
         if ((listener == null) || !termsCheckBox.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            TextView messageView = new TextView(getContext());
            messageView.setPadding(30, 40, 30, 40);
            messageView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            messageView.setTextSize(20f);

            messageView.setText(R.string.acceptLicense);
            messageView.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  Intent intent = new Intent(getContext(), LegalWebActivity.class);
                  startActivity(intent);
               }
            });
            builder.setView(messageView);
            // A null listener means OK only closes the dialog.
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            // Returning here means proceed is never reached while either check fails.
            return;
         }
         listener.proceed();
      }
   }

}
