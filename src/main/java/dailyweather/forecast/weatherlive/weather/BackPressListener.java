package dailyweather.forecast.weatherlive.weather;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Back handling of a fragment that may host child fragments: the top child gets the press first,
 * then the child back stack is popped. Returns false when there is nothing to go back to inside
 * the fragment, so the activity handles it.
 */
public class BackPressListener implements OnBackPressListener {
    private final Fragment parentFragment;

    public BackPressListener(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public boolean onBackPressed() {
        if (parentFragment == null || !parentFragment.isAdded()) {
            return false;
        }
        FragmentManager childManager = parentFragment.getChildFragmentManager();
        if (childManager.getBackStackEntryCount() == 0) {
            return false;
        }
        List<Fragment> children = childManager.getFragments();
        for (int i = children.size() - 1; i >= 0; i--) {
            Fragment child = children.get(i);
            if (child instanceof OnBackPressListener && child.isVisible()) {
                if (((OnBackPressListener) child).onBackPressed()) {
                    return true;
                }
                break;
            }
        }
        childManager.popBackStack();
        return true;
    }
}
