package app.welcome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fentelin.R;

/**
 * Shows an error message with either a retry button or a report button, never both.
 */
public class ErrorFragment extends Fragment implements View.OnClickListener {
	public View rootView;
	public Button retryButton, reportButton;
	public DownloadListener listener;
	public String errorText;
	public View.OnClickListener reportListener;
	public ViewGroup layout;

	/**
	 * The text is passed under the key err_text, the same key that is read back later.
	 */
	public static ErrorFragment newInstance (String errorText) {
		// Prepare fragment initial arguments
		Bundle args = new Bundle ();
		args.putString ("err_text",errorText);

		// Create fragment
		ErrorFragment f = new ErrorFragment ();
		f.setArguments (args);
		return f;
	}

	@Override
	public void onAttach (Context context) {
		super.onAttach (context);
		
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the WelcomeInterface so we can send events to the host
			listener = (DownloadListener) context;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString()
					+ " must implement WelcomeInterface");
		}
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		// Get args
		errorText = getArguments ().getString ("err_text");
	}

	@Override
	public View onCreateView (LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate (R.layout.first_radars_error_fragment,container,false);
		layout = (ViewGroup) rootView.findViewById (R.id.layoutError);
		retryButton = (Button) rootView.findViewById (R.id.buttonRetry);
		retryButton.setOnClickListener (this);

		reportButton = (Button) rootView.findViewById (R.id.buttonReport);

		// Set initial text
		((TextView) rootView.findViewById (R.id.tvError)).setText (errorText);
		
		// Hide report button
		reportButton.setVisibility (View.GONE);
		// The buttons are reset first, so a view created without a report listener shows only
		// retry.
		reportButton.setOnClickListener (null);
		retryButton.setVisibility (View.VISIBLE);

		// If a report listener is set
		if (this.reportListener != null) {
			reportButton.setVisibility (View.VISIBLE);
			reportButton.setOnClickListener (this.reportListener);
			retryButton.setVisibility (View.GONE);
		}

		// Return layout
		return rootView;
	}
	
	@Override
	public void onDetach () {
		super.onDetach ();
		
		// Remove event listener
		listener = null;
	}
	
	@Override
	public void onClick (View v) {
		// Retry
		if (v == retryButton) {
			// Notify to retry
			if (this.listener != null)
				this.listener.showDownloadFragment ();
		}
	}
}
