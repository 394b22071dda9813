/*
 * Shows the settings screen, reading the saved language and song-history count from the app
 * preferences into summary rows and opening pickers that write new values back. The preferences
 * and the count entries are loaded in onCreate, before onViewCreated binds the rows and fills in
 * their summaries. A single onClick dispatches by view id to the language picker, the count
 * picker, a feedback email, an about dialog showing the installed version name, or the store page
 * of a separate package. A language change is only stored and shown with a toast; nothing else on
 * screen is reloaded.
 */
package com.music.video.player.hdxo.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bsoft.core.PackageChecker;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.DialogUtils;
import com.music.video.player.hdxo.media.ToastUtil;

import java.util.Locale;

public class SettingFragment extends Fragment implements View.OnClickListener {
    private SharedPreferences prefs;
    /**
     * The count choices as strings, the same array the dialog lists, so a dialog index maps
     * straight to an entry; onNumOfSongSelected parses each chosen entry as an integer.
     */
    private String[] numOfSongEntries;
    private TextView languageSummary;
    private TextView numOfSongText;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both must be ready before onViewCreated, which reads them through showLanguage,
        // showNumOfSongs and the dialogs.
        prefs = AppUtils.getPreferences(getActivity());
        numOfSongEntries = getResources().getStringArray(R.array.entries_num_of_songs);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        bindViews(view);
        showLanguage();
        showNumOfSongs();
    }

    private void setupToolbar(View view) {
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void bindViews(View view) {
        languageSummary = view.findViewById(R.id.language_summary);
        numOfSongText = view.findViewById(R.id.num_of_song);
        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.num_of_song_history).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.enable_lock_screen).setOnClickListener(this);
        // Hide the upgrade entry when the pro version is already installed
        if (PackageChecker.isInstalled("com.music.video.player.hdxo.pro", requireContext())) {
            view.findViewById(R.id.buy_pro).setVisibility(View.GONE);
            view.findViewById(R.id.divider_buy_pro).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.buy_pro).setOnClickListener(this);
        }
    }

    /**
     * With no saved language the device language is shown. Locale.getDisplayLanguage names the
     * language in the default locale, so the code "fr" reads "French" on an English device. Any
     * exception is printed and the summary is left unchanged.
     */
    private void showLanguage() {
        try {
            String lang = prefs.getString("pref_language", null);
            if (lang == null) {
                lang = Locale.getDefault().getLanguage();
            }
            Locale locale = new Locale(lang);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNumOfSongs() {
        // 50 is shown until the user picks a value.
        int numOfSongs = prefs.getInt("pref_num_of_song_history", 50);
        numOfSongText.setText(String.valueOf(numOfSongs));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.language:
                showLanguageDialog();
                break;

            case R.id.num_of_song_history:
                showNumOfSongsDialog();
                break;

            case R.id.feedback:
                AppUtils.sendEmail(requireActivity(), getString(R.string.app_name), "feedback@app.example");
                break;

            case R.id.about:
                try {
                    // Reads this app's own package info; NameNotFoundException must be caught, and
                    // when thrown no dialog appears.
                    String versionName = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
                    String message = getString(R.string.msg_about) + ": " + versionName;
                    DialogUtils.showConfirmDialog(getActivity(), getString(R.string.menu_about), message, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.buy_pro:
                AppUtils.openAppPage(requireContext(), "com.music.video.player.hdxo.pro");
                break;
        }
    }

    /**
     * The entry equal to the currently shown text is pre-checked, so "50" checks the entry "50";
     * if nothing matches, the first entry is checked.
     */
    private void showNumOfSongsDialog() {
        String currentValue = numOfSongText.getText().toString();
        int checkedIndex = 0;
        for (int i = 0; i < numOfSongEntries.length; i++) {
            if (numOfSongEntries[i].equalsIgnoreCase(currentValue)) {
                checkedIndex = i;
                break;
            }
        }

        AlertDialog numOfSongsDialog = new AlertDialog.Builder(requireActivity(),
                R.style.AppCompatAlertDialogStyle)
                .setSingleChoiceItems(R.array.entries_num_of_songs, checkedIndex, this::onNumOfSongSelected)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        // The animation is set after create and before show, only when the dialog has a window.
        if (numOfSongsDialog.getWindow() != null)
            numOfSongsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        numOfSongsDialog.show();
    }

    /**
     * Saving happens on tap, with no OK button; an entry that is not a whole number makes parseInt
     * throw NumberFormatException.
     */
    private void onNumOfSongSelected(DialogInterface dialog, int which) {
        numOfSongText.setText(numOfSongEntries[which]);
        prefs.edit().putInt("pref_num_of_song_history", Integer.parseInt(numOfSongEntries[which])).apply();
        dialog.dismiss();
    }

    /**
     * entries_list_language holds language codes, each turned into its display name for the list.
     * The code equal to the saved (or device) language, ignoring case, is pre-checked; with no
     * match the first entry stays checked.
     */
    private void showLanguageDialog() {
        try {
            String currentLanguage = prefs.getString("pref_language", null);
            if (currentLanguage == null) {
                currentLanguage = Locale.getDefault().getLanguage();
            }
            String[] languages = getResources().getStringArray(R.array.entries_list_language);
            int checkedIndex = 0;
            String[] items = new String[languages.length];
            for (int i = 0; i < languages.length; i++) {
                items[i] = new Locale(languages[i]).getDisplayLanguage();
                if (currentLanguage.equalsIgnoreCase(languages[i])) {
                    checkedIndex = i;
                }
            }

            AlertDialog languageDialog = new AlertDialog.Builder(requireActivity(),
                    R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(items, checkedIndex, (dialog, which) -> onLanguageSelected(languages, items, dialog, which))
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .create();
            if (languageDialog.getWindow() != null)
                languageDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            languageDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLanguageSelected(String[] languageCodes, String[] items, DialogInterface dialog, int which) {
        // The language code is stored, not the display name, so showLanguage can rebuild the label
        // from it.
        prefs.edit().putString("pref_language", languageCodes[which]).apply();
        languageSummary.setText(items[which]);
        ToastUtil.showToast(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
        dialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
