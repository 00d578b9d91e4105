/*
 * Runs the radar settings screen: every country in the radar catalog is listed as a checkbox row,
 * and clicking a row asks whether to download or delete that country's radars. Confirming starts a
 * RadarsDownloadTask or a RadarCleanupTask, which report back through onProgress, onFinished and
 * onFailed. These callbacks find the affected row through selectedIndex and selectedPreference,
 * set at click time, and update the row, its installed flag and activeCountryCount. Dialog and
 * task fields are shared by the listeners and callbacks and are dismissed or cancelled and nulled
 * before being replaced. A separate last-update row asks the host to reload and refreshes its
 * summary after a random delay.
 */
package app.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import app.radar.model.CountryDescriptor;
import app.errors.RetryAction;
import app.radar.RadarDatabase;
import app.radar.DialogBuilder;
import app.radars.RadarsDownloadTask;
import app.radars.RadarCleanupTask;
import app.radars.RadarsBaseTask;
import app.radars.RadarsTaskListener;
import app.sorting.CountryComparator;
import app.radar.BaseActivity;
import app.geo.GeoUtils;

import com.fentelin.AsyncExecutor;
import com.fentelin.R;
import com.fentelin.preferences.CheckBoxPreference;
import com.fentelin.preferences.PreferencesActivity;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class RadarsPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, RadarsTaskListener {

    /**
     * Suffix " / N" holding the selected country's radar count, appended to the progress counter,
     * for example "0 / 120".
     */
    public String radarCountText;
    public RadarsDownloadTask downloadTask;
    public RadarCleanupTask deleteTask;
    public RadarListCallback preferencesCallback;
    
    public AlertDialog downloadDialog;
    public TextView downloadingProgressText;
    public TextView percentageText;
    /**
     * percentPerRadar and progressScale are set in startDownload from the selected country's
     * counts and read in onProgress.
     */
    public float percentPerRadar;
    public float progressScale;
    public ProgressBar downloadProgressBar;
    public ViewGroup downloadingLayout;

    public AlertDialog retryDialog;
    
    public AlertDialog deleteDialog;
    
    /**
     * Sorted with CountryComparator in loadCountries; each entry's index equals the order of its
     * checkbox row.
     */
    public CountryDescriptor[] countries;
    public String selectedCountryCode;
    public String selectedCountryName;
    /**
     * Index into countries of the row clicked last; the dialogs and task callbacks act on this row
     * and on selectedPreference.
     */
    public int selectedIndex;
    public CheckBoxPreference selectedPreference;
    public PreferenceCategory countryCategory;
    public Preference lastUpdatePreference;
    
    /**
     * Counts silent restarts after a reason-2 download failure; onFinished resets it to 0.
     */
    public int retryCount = 0;
    /**
     * Number of installed countries, recounted in loadCountries and adjusted in onFinished;
     * deletion is refused while it is below 2.
     */
    public int activeCountryCount = 0;
    
    public RadarsPreferenceFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.radars);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preference preference;
        preference = findPreference("radarUpdates");
        preference.setTitle(getString(R.string.updates).toUpperCase());

        preference = findPreference("radarNotifications");
        preference.setTitle(getString(R.string.notifications).toUpperCase());

        lastUpdatePreference = findPreference("radarLastUpdate");
        updateLastUpdateSummary();
        lastUpdatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                BaseActivity activity = (BaseActivity) getActivity();

                // The check runs only after the result is cast to BaseActivity, and it limits the
                // refresh to a PreferencesActivity host.
                if (activity != null && activity instanceof PreferencesActivity) {
                    preference.setSummary(
                            preference.getContext().getString(R.string.checkingForUpdates));

                    // reload goes to the host through preferencesCallback, which is set in
                    // onAttach and cleared in onDetach.
                    preferencesCallback.reload();
                    if (!preferencesCallback.isUpdateStarted()) {
                        // nextInt(3500) + 1500 gives a delay from 1500 to 4999 ms before
                        // refreshRunnable rewrites the summary.
                        int delay = new Random().nextInt(5000 - 1500) + 1500;
                        AsyncExecutor.mainHandler.postDelayed(refreshRunnable, delay);
                    }
                }

                return true;
            }

        });

        // Show the section title in the action bar
        BaseActivity activity = (BaseActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.radars);
    }
    
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        
        try {
            // The host activity has to implement RadarListCallback; any other host makes
            // attachment fail with a ClassCastException naming the context.
            preferencesCallback = (RadarListCallback)context;
            
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PreferencesInterface");
        }        
    }
    
    public final void updateLastUpdateSummary() {
        if (lastUpdatePreference != null) {
            DateFormat format;
            format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            // Stored milliseconds; when the key is missing, the default 0 formats as the epoch
            // instant.
            long lastUpdate = PreferenceManager.getDefaultSharedPreferences(
                    getActivity()).getLong("configurationLastUpdate", 0L);
            lastUpdatePreference.setSummary(getString(R.string.lastUpdate) + " " +
                    format.format(new Date(lastUpdate)));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the old host.
        preferencesCallback = null;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        HashMap<String, String> preferenceMap;
        String preferenceName;
        String key;
        
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        key = preference.getKey();
        preferenceName = "preference_" + (key != null ? key : "noKey");
        preferenceMap = new HashMap<String, String>();
        preferenceMap.put("Click", preferenceName);

        // Country rows are recognised by the key prefix that loadCountries gives them; other rows
        // only return true.
        if (key != null && key.contains("radarsCountryPreferenceKey")) {

            // Retain the clicked preference for callback when the download thread is finished
            selectedPreference = (CheckBoxPreference) preference;
            // The order matches the row's index in countries because loadCountries sets order i
            // for countries[i].
            selectedIndex = preference.getOrder();
 
            // An installed country gets a delete confirmation and an uninstalled one gets a
            // download confirmation; both fill selectedCountryCode, selectedCountryName and
            // radarCountText for later dialogs.
            if (!countries[selectedIndex].installed) {
                selectedCountryCode = countries[selectedIndex].countryIso;
                selectedCountryName = new Locale("", selectedCountryCode).getDisplayCountry();
                radarCountText = " / " + countries[selectedIndex].numRadars;
                
                View contentView = View.inflate(getActivity(), R.layout.layout_dialog_download, null);
                // OK and Cancel both go to cancelDownloadListener, which starts the download only
                // for the positive button.
                downloadDialog =
                        DialogBuilder.create(
                                getActivity(),
                                R.string.downloadRadars,
                                R.drawable.icon_updates,
                                contentView,
                                getString(android.R.string.ok), cancelDownloadListener,
                                getString(android.R.string.cancel), cancelDownloadListener,
                                null, null);

                final TextView textView = (TextView) contentView.findViewById(R.id.message);
                String text = getString(R.string.downloadRadarsForCountry);
                // The "$$" placeholder in the string resource is replaced by the bold country
                // name, then rendered with Html.fromHtml.
                text = text.replace("$$", "<b>" + selectedCountryName + "</b>");
                textView.setText(Html.fromHtml(text));
                
                downloadDialog.show();
                
            } else {
                View contentView = View.inflate(getActivity(), R.layout.layout_dialog_download, null);
                // OK and Cancel both go to deleteListener, which acts only on the positive button.
                deleteDialog =
                        DialogBuilder.create(
                                getActivity(),
                                R.string.deleteRadars,
                                R.drawable.icon_delete,
                                contentView,
                                getString(android.R.string.ok), deleteListener,
                                getString(android.R.string.cancel), deleteListener,
                                null, null);

                selectedCountryCode = countries[selectedIndex].countryIso;
                selectedCountryName = new Locale("", selectedCountryCode).getDisplayCountry();
                final TextView textView = (TextView) contentView.findViewById(R.id.message);
                String text = getString(R.string.deleteRadarsDialogMessage);
                text = text.replace("$$", "<b>" + selectedCountryName + "</b>");
                textView.setText(Html.fromHtml(text));
                radarCountText = " / " + countries[selectedIndex].numRadars;
                        
                deleteDialog.show();
            }            
        }

        return true;
    }
    
    public final void startDownload() {

        // Progress UI is built only while the fragment is attached and not being removed, because
        // it needs the activity and its resources.
        if (isAdded() && !isRemoving()) {
            if (getActivity() == null) {
                return;
            }

            final FragmentActivity activity = getActivity();

            // The confirmation dialog is replaced by a progress dialog that has only a Cancel
            // button.
            if (downloadDialog != null) {
                downloadDialog.dismiss();
                downloadDialog = null;
            }

            View contentView = View.inflate(getActivity(), R.layout.layout_dialog_download, null);
            downloadDialog = DialogBuilder.create(
                    activity,
                    R.string.downloadRadars, R.drawable.icon_updates,
                    contentView,
                    null, null,
                    getString(android.R.string.cancel), cancelDownloadListener,
                    null, null);

            downloadDialog.setCanceledOnTouchOutside(false);
                        
            final TextView textView = (TextView) contentView.findViewById(R.id.message);
            textView.setVisibility(View.GONE);

            downloadingLayout = 
                    (ViewGroup)contentView.findViewById(R.id.layoutDownloadingRadars);
            downloadingLayout.setVisibility(View.VISIBLE);

            TextView downloadingText = (TextView)contentView.findViewById(R.id.textDownloading);
            String message = getString(R.string.downloadingText);
            message = message.replace("$$", "<b>" + selectedCountryName + "</b>");            
            downloadingText.setText(Html.fromHtml(message));
            
            downloadingProgressText = 
                    (TextView)contentView.findViewById(R.id.textDownloadingProgress);
            downloadingProgressText.setText("0" + radarCountText);
            downloadProgressBar =
                    (ProgressBar)contentView.findViewById(R.id.progressDownloadingRadars);
            downloadProgressBar.setProgress(0);
            percentageText = (TextView)contentView.findViewById(R.id.textDownloadingPercentage);
            percentageText.setText("0 %");
            
            // For example, numRadars 200 and numPins 400 give percentPerRadar 0.5 and
            // progressScale 0.5; the bar's maximum is the radar count, not the pin count.
            percentPerRadar = 100.0f / countries[selectedIndex].numRadars;
            progressScale = 
                    (float)countries[selectedIndex].numRadars / countries[selectedIndex].numPins;
            downloadProgressBar.setMax(countries[selectedIndex].numRadars);

            // The task gets the progress dialog and runs on AsyncTask's thread pool with the
            // country ISO code as its argument.
            downloadTask = new RadarsDownloadTask(getActivity(), this);
            downloadTask.progressDialog = downloadDialog;
        
            downloadTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, selectedCountryCode);
        }
    }

    public final DialogInterface.OnClickListener cancelDownloadListener =
            new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // cancel(true) allows the running download thread to be interrupted.
            if (downloadTask != null) {
                downloadTask.cancel(true);
                downloadTask = null;
            }
            if (downloadDialog != null) {
                downloadDialog.dismiss();
                downloadDialog = null;
            }
            
            // Only the confirmation dialog has a positive button; the progress dialog's Cancel
            // just stops the task and closes the dialog.
            switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                startDownload();
                break;
            }
        }
    };
    
    public final DialogInterface.OnClickListener cancelRetryListener =
            new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            
            if (retryDialog != null) {
                retryDialog.dismiss();
                retryDialog = null;
            }
            
            if (downloadTask != null) {
                // cancel(false) marks the task cancelled without interrupting it; a positive click
                // then starts a new download for the same selected country.
                downloadTask.cancel(false);
                downloadTask = null;
            }

            switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                startDownload();
                break;
            }
        }
    };

    /**
     * Posted on AsyncExecutor.mainHandler by the last-update row's click listener.
     */
    public final AsyncExecutor.PrioritizedTask refreshRunnable = new AsyncExecutor.PrioritizedTask() {

        @Override
        public final void run() {

            // Passing false re-enables the country rows, because setCategoryUpdating inverts its
            // argument.
            setCategoryUpdating(false);

            if (isAdded() && !isRemoving())
                updateLastUpdateSummary();
        }
    };

    /**
     * The argument is inverted: true disables the country rows and false enables them. The call
     * does nothing before loadCountries has found the category.
     */
    public void setCategoryUpdating(boolean enabled) {

        if (countryCategory != null) {
            enabled = !enabled;

            countryCategory.setEnabled(enabled);
        }
    }

    public final DialogInterface.OnClickListener deleteListener =
            new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            
            if (deleteDialog != null) {
                deleteDialog.dismiss();
                deleteDialog = null;
            }            
            if (deleteTask != null) {
                deleteTask.cancel(false);
                deleteTask = null;
            }
            
            switch(which) {
            case DialogInterface.BUTTON_POSITIVE:

                // Deletion is refused while fewer than two countries are installed, so the last
                // installed country stays. For example, activeCountryCount 1 only shows the toast.
                if (activeCountryCount < 2) {

                    CharSequence message = getActivity().getResources().getText(
                            R.string.deletingRadarsAtLeastOne);
                    GeoUtils.showToast(getActivity(), message, Toast.LENGTH_LONG);

                } else {
                    View contentView;
                    
                    contentView = View.inflate(getActivity(), R.layout.layout_dialog_delete, null);

                    // The progress dialog has no buttons and cannot be cancelled; onFinished
                    // dismisses it after the delete task ends.
                    deleteDialog = DialogBuilder.create(
                            getActivity(),
                            R.string.deleteRadars, R.drawable.icon_delete,
                            contentView,
                            null, null,
                            null, null,
                            null, null);    

                    deleteDialog.setCanceledOnTouchOutside(false);
                    deleteDialog.setCancelable(false);

                    final TextView textView = (TextView) contentView.findViewById(R.id.message);
                    String text = getString(R.string.deletingRadarsForCountry);
                    text = text.replace("$$", "<b>" + selectedCountryName + "</b>");            
                    textView.setText(Html.fromHtml(text));
                    contentView.findViewById(R.id.progressSpinner).setVisibility(View.VISIBLE);

                    // execute() uses AsyncTask's default serial executor, unlike the download,
                    // which runs on the thread pool.
                    deleteTask = new RadarCleanupTask(getActivity(), RadarsPreferenceFragment.this);
                    deleteTask.execute(selectedCountryCode);

                    deleteDialog.show();
                    
                }
                break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume rebuilds the rows and activeCountryCount from the catalog's
        // current installed flags.
        loadCountries();
    }
    
    public final void loadCountries() {

        RadarDatabase radarDatabase;
        
        // The database is opened only to read the catalog and is released right away.
        radarDatabase = new RadarDatabase(getActivity());
        countries = radarDatabase.loadCatalog().countries;
        radarDatabase.release();

        for (int i = 0; i < countries.length; ++i) {
            // The display name is the country's name for its ISO code in the current locale.
            countries[i].displayName =
                    new Locale("",countries[i].countryIso).getDisplayCountry();            
        }
        
        Arrays.sort(countries, CountryComparator.INSTANCE);
        
        countryCategory = findPreference("radarCountries");
        if (countryCategory != null) {

            countryCategory.setTitle(getString(R.string.countries).toUpperCase());
            // Rows are cleared and rebuilt, so repeated loads do not add duplicate rows.
            countryCategory.removeAll();

            String countryName;
            String preferenceSummary;
            DateFormat format;

            // The installed countries are counted again on every load
            activeCountryCount = 0;

            CheckBoxPreference checkBoxPreference;
            for (int i = 0; i < countries.length; i++) {
                checkBoxPreference = new CheckBoxPreference(getActivity(), null, 0);
                // The index in the key and the order tie each row to countries[i], which
                // onPreferenceClick reads back through getOrder.
                checkBoxPreference.setKey("radarsCountryPreferenceKey " + i);
                checkBoxPreference.setOrder(i);
                
                countryName = countries[i].displayName;
                format = DateFormat.getDateInstance();
                // The version is formatted as a millisecond timestamp and shown as the last update
                // date, but only on installed rows.
                preferenceSummary = "\n" + getString(R.string.lastUpdate) + " " + format.format(new Date(countries[i].version));
                
                checkBoxPreference.setTitle(countryName);
                checkBoxPreference.setSummary(countries[i].numRadars + 
                        " " + getString(R.string.radars));
                checkBoxPreference.setChecked(countries[i].installed);
                if (countries[i].installed) {
                    checkBoxPreference.setSummary(checkBoxPreference.getSummary() + preferenceSummary);
                }
                checkBoxPreference.setOnPreferenceClickListener(this);
                checkBoxPreference.setOnPreferenceChangeListener(this);
                // Not persisted: the checked state comes from the catalog's installed flag, not
                // from SharedPreferences.
                checkBoxPreference.setPersistent(false);
                countryCategory.addPreference(checkBoxPreference);
                if (countries[i].installed) {
                    ++activeCountryCount;
                }
            }
        }
    }
    
    /**
     * A country row is ticked or unticked in onFinished, once its download or deletion has run.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    // RadarsTaskListener Interface methods
    
    @Override
    public void onProgress(RadarsBaseTask<?, ?, ?> task,
            int progress) {

        if (isAdded() && !isRemoving()) {
            if (getActivity() == null) {
                return;
            }

            // Progress arrives in pins and is scaled to radars. With progressScale 0.5 and
            // percentPerRadar 0.5, a progress of 100 shows 50 radars and 25 %.
            int number = Math.round(progress * progressScale);

            downloadingProgressText.setText(String.valueOf(number) + radarCountText);
            percentageText.setText(String.valueOf((int)(number * percentPerRadar)) + " %");
            downloadProgressBar.setProgress(number);
        }
    }

    @Override
    public void onFinished(RadarsBaseTask<?, ?, ?> task, Object result) {

        String preferenceSummary;
        DateFormat format;

        // Callbacks that arrive after the fragment is detached or being removed change nothing.
        if (isAdded() && !isRemoving()) {
            if (getActivity() == null) {
                return;
            }
            retryCount = 0;

            // The reporting task is matched by identity against the current download and delete
            // task fields to decide which row update applies.
            if (task == downloadTask) {
                format = DateFormat.getDateInstance();
                preferenceSummary = "\n" + getString(R.string.lastUpdate) + " " +
                        format.format(new Date(countries[selectedIndex].version));
                selectedPreference.setSummary(countries[selectedIndex].numRadars + " " +
                        getString(R.string.radars) +
                        preferenceSummary);
                // The row is ticked here because onPreferenceChange returns false and keeps a
                // click from changing it.
                selectedPreference.setChecked(true);
                
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                    downloadDialog = null;
                }

                countries[selectedIndex].installed = true;
                // This keeps activeCountryCount in step with the installed flag without reloading
                // the catalog.
                ++activeCountryCount;
                
            } else if (task == deleteTask) {
                selectedPreference.setChecked(false);
                selectedPreference.setSummary(countries[selectedIndex].numRadars + " "
                        + getString(R.string.radars));
                
                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                    deleteDialog = null;
                }

                countries[selectedIndex].installed = false;
                --activeCountryCount;
            }
            if (task == downloadTask || task == deleteTask) {
                HashMap<String, String> countryMap;

                countryMap = new HashMap<String, String>();
                countryMap.put("Number ISOs", String.valueOf(activeCountryCount));
            }

            // Both task fields are cleared whichever task finished.
            downloadTask = null;
            deleteTask = null;
        }
    }
    
    @Override
    public void onCancelled(RadarsBaseTask<?, ?, ?> task) {
        Log.d("taskcancelled", "task ");
    }

    @Override
    public void onFailed(RadarsBaseTask<?, ?,
            ?> task, int reason, Exception exception) {

        if (isAdded() && !isRemoving()) {
            if (getActivity() == null) {
                return;
            }
            if (task == downloadTask) {

                // A first reason-2 failure restarts the download without asking. retryCount then
                // blocks a second silent restart until a success resets it.
                if (reason == 2) {
                    if (retryCount < 1) {
                        ++retryCount;
                        startDownload();
                        
                        return;
                    } 
                } 
                
                // The progress dialog is replaced by a retry dialog whose Retry and Cancel buttons
                // go to cancelRetryListener.
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                    downloadDialog = null;
                }

                View contentView = View.inflate(getActivity(), R.layout.layout_dialog_download, null);
                retryDialog = DialogBuilder.create(
                        getActivity(),
                        R.string.downloadRadars, R.drawable.icon_updates,
                        contentView,
                        getString(R.string.retry), cancelRetryListener,
                        getString(android.R.string.cancel), cancelRetryListener,
                        null, null);

                final TextView textView = (TextView) contentView.findViewById(R.id.message);
                
                // The message depends on the failure reason; any other reason keeps the layout's
                // default message text.
                if (reason == 2) {
                    String text = getString(R.string.downloadRadarsError);
                    text = text.replace("$$", "<b>" + selectedCountryName + "</b>");            
                    textView.setText(Html.fromHtml(text));
                    
                } else if (reason == 1) {
                    // For reason 1 the retry dialog is replaced by one whose positive button
                    // offers a report, which runs RetryAction with the failed task and its
                    // exception.
                    textView.setText(R.string.internalErrorText);
                    final FragmentActivity activity = getActivity();                    
                    String reportText = getString(R.string.report);
                    final DialogInterface.OnClickListener reportListener =
                            new DialogInterface.OnClickListener() {
                        
                            @Override
                            public void onClick(DialogInterface dialog,
                                int which) {

                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    new RetryAction(activity, task, exception).onClick(null);
                                }
                            }
                    };
                    String cancelText = getString(android.R.string.cancel);
                    int accentColor = ContextCompat.getColor(activity, R.color.colorAccent);
                    Drawable icon = ContextCompat.getDrawable(activity, R.drawable.icon_updates);
                    // The icon is tinted with the accent color before it is set on the dialog.
                    icon.setTint(accentColor);
                    retryDialog = 
                            new AlertDialog.Builder(activity)
                                .setTitle(R.string.downloadRadars)
                                .setView(contentView)
                                .setIcon(icon)
                                .setPositiveButton(
                                        reportText, reportListener)
                                .setNegativeButton(
                                        cancelText, cancelRetryListener)
                                .setNeutralButton(null, null)
                                .create();
                    
                    String message;
                    
                    if (exception.getMessage() != null) {
                        message = exception.getMessage();
                    }
                } else if (reason == 3) {
                    textView.setText(R.string.storageErrorText);
                }
                // Whichever dialog the reason picked is shown here.
                retryDialog.show();
            }
        }
    }    
}
