/*
 * Shows the appearance settings and keeps their summaries in step with storage. Font, background
 * and colour are stored as index strings into string-array resources, and each summary shows the
 * array entry at that index, both on start and whenever the key changes. On start the
 * launcher-items list is rebuilt from the symbol and name of every position in every portfolio in
 * the application's data store. The two clear-history rows call into the hosting
 * PreferenceActivity, so this fragment has to live inside that activity.
 */
package com.calvinor.android.smartstock.fragment;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.PreferenceActivity;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstockcn.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi(value = Build.VERSION_CODES.HONEYCOMB)
public class PrefAppearanceFragment extends PrefBaseFragment {

    Preference fontPreference;
    Preference backgroundPreference;
    Preference colorPreference;
    ListPreference launcherItemsPreference;
    Preference clearSearchPreference;
    Preference clearRecentPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_appearance);

        backgroundPreference = findPreference("BACKGROUND");
        fontPreference = findPreference("FONT");
        colorPreference = findPreference("COLOR");
        launcherItemsPreference = (ListPreference) findPreference("LAUNCHER_ITEMS");
        clearSearchPreference = findPreference("CLEAR_SEARCH_HISTORY");
        clearRecentPreference = findPreference("CLEAR_RECENT_HISTORY");
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        // The cast means only a PreferenceActivity can host this fragment; with no activity
        // attached the click is left unhandled.
        PreferenceActivity activity = (PreferenceActivity) getActivity();
        if(activity == null){
            return false;
        }

        activity.getApplication();


        if (preference == clearSearchPreference) {
                activity.clearSearchHistory();
        }

        if (preference == clearRecentPreference) {
            activity.clearRecentHistory();
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }


    @Override
    public void onStart() {
        super.onStart();

        if (sharedPreferences != null) {
            String[] values = getResources().getStringArray(R.array.entries_font);
            // The stored value is a string index, e.g. the default "0" selects the first entry; a
            // non-numeric value or one past the end of the array would throw here.
            int index = Integer.parseInt(sharedPreferences.getString("FONT", "0"));
            fontPreference.setSummary(values[index]);

            String[] backgroundValues = getResources().getStringArray(R.array.entries_background);
            int backgroundIndex = Integer.parseInt(sharedPreferences.getString("BACKGROUND", "0"));
            backgroundPreference.setSummary(backgroundValues[backgroundIndex]);

            String[] colorValues = getResources().getStringArray(R.array.entries_color);
            int colorIndex = Integer.parseInt(sharedPreferences.getString("COLOR", "0"));
            colorPreference.setSummary(colorValues[colorIndex]);

            if (launcherItemsPreference != null) {
                //load summary
                String items = sharedPreferences.getString("LAUNCHER_ITEMS", "");
                launcherItemsPreference.setSummary(items);
                launcherItemsPreference.setValue(items);

                //load entries and values
                List<PortfolioV2> list = ((Application) getActivity().getApplication()).dataStore.getPortfolios();
                // A HashSet collects the positions, so duplicates are dropped only as far as SN's
                // equality allows, and the list order follows the set's iteration order rather
                // than portfolio order.
                Set<SN> set = new HashSet<SN>();
                for(PortfolioV2 p : list){
                    for(PositionV2 pos : p.getPositions()){
                        SN sn = new SN(pos.getSymbol(), pos.getName());
                        set.add(sn);
                    }
                }

                String[] entries = new String[set.size()];
                String[] entryValues = new String[set.size()];

                // Each entry shows the name while its value joins symbol and name, e.g. symbol
                // "ABC" and name "Foo" give "ABC | Foo", which is what the summary later displays.
                int i = 0;
                for(SN sn : set){
                    entries[i] = sn.name;
                    entryValues[i] = sn.symbol + " | " + sn.name;
                    i++;
                }

                launcherItemsPreference.setEntries(entries);
                launcherItemsPreference.setEntryValues(entryValues);
            }
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (sharedPreferences != null) {

            if (key.equals("FONT")) {
                String[] values = getResources().getStringArray(R.array.entries_font);
                int index = Integer.parseInt(sharedPreferences.getString("FONT", "0"));
                fontPreference.setSummary(values[index]);
            }

            if (key.equals("BACKGROUND")) {
                String[] values = getResources().getStringArray(R.array.entries_background);
                int index = Integer.parseInt(sharedPreferences.getString("BACKGROUND", "0"));
                backgroundPreference.setSummary(values[index]);
            }

            if (key.equals("COLOR")) {
                String[] values = getResources().getStringArray(R.array.entries_color);
                int index = Integer.parseInt(sharedPreferences.getString("COLOR", "0"));
                colorPreference.setSummary(values[index]);
            }


            // Only the summary is refreshed; the entries built in onStart stay until the next
            // start.
            if(key.equals("LAUNCHER_ITEMS")){
                if(launcherItemsPreference != null){
                    String items = sharedPreferences.getString("LAUNCHER_ITEMS", "");
                    launcherItemsPreference.setSummary(items);
                }
            }
        }
    }

}
