/*
 * Fills a list preference with one choice per item of the feature menu group, in the group's own
 * order. Each choice shows the item's label string and stores the item's ordinal as text, and the
 * first item's ordinal is the default value. ViewOption pairs that key with its label and can be
 * ordered by label then key, though the options are not sorted here.
 */
package com.melnerex.islandsar;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import org.apache.commons.lang3.builder.CompareToBuilder;

import java.util.ArrayList;
import java.util.List;

public class MyInitialViewPreference extends ListPreference {

    public MyInitialViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<ViewOption> options = buildOptions(context);
        initPreference(options, defaultOptionValue());
    }

    private static List<ViewOption> buildOptions(Context context) {
        List<ViewOption> options = new ArrayList<>();

        List<MenuActions.MenuInfo> tagsList = MenuActions.MenuGroup.GROUP_FEATURE.getItems();

        for (MenuActions.MenuInfo menuInfo : tagsList) {
            // The ordinal becomes its decimal text, so an item with ordinal 2 is stored as "2".
            options.add(new ViewOption("" + menuInfo.ordinal(), context.getString(menuInfo.getLabelResId())));
        }

        return options;
    }

    private static String defaultOptionValue() {
        // Throws if the feature group has no items, since index 0 is read.
        return "" + MenuActions.MenuGroup.GROUP_FEATURE.getItems().get(0).ordinal();
    }

    private CharSequence[] toEntries(List<ViewOption> options) {
        List<String> entries = new ArrayList<>();
        for (ViewOption option : options) {
            entries.add(option.getLabel());
        }
        // Labels keep the option order, so entry i and entry value i describe the same option.
        return entries.toArray(new CharSequence[entries.size()]);
    }

    private CharSequence[] toEntryValues(List<ViewOption> options) {
        List<String> entryValues = new ArrayList<>();
        for (ViewOption option : options) {
            entryValues.add(option.getKey());
        }
        return entryValues.toArray(new CharSequence[entryValues.size()]);
    }

    private void initPreference(List<ViewOption> options, String defaultOptionValue) {
        // Both arrays come from the same list, so they always have equal length and matching
        // positions.
        setEntries(toEntries(options));
        setEntryValues(toEntryValues(options));
        setDefaultValue(defaultOptionValue);
    }

    static class ViewOption implements Comparable<ViewOption> {

        private final String key;
        private final String label;

        ViewOption(String key, String label) {
            super();
            this.key = key;
            this.label = label;
        }

        @Override
        public int compareTo(ViewOption o) {
            // Delegates to compareWith, so natural ordering and the explicit comparison agree.
            return compareWith(o);
        }

        // Orders by label first, then by key
        public int compareWith(ViewOption another) {
            // Keys are strings, so ties on label compare them as text: options ("10","Map") and
            // ("9","Map") order "10" first, because '1' sorts before '9'.
            return new CompareToBuilder()
                    .append(getLabel(), another.getLabel())
                    .append(getKey(), another.getKey())
                    .toComparison();
        }

        String getKey() {
            return key;
        }

        String getLabel() {
            return label;
        }
    }
}
