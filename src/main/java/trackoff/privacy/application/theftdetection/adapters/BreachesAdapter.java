/*
 * Feeds a swipe pager with one BreachesFragment per breach of a BreachedAccount, cycling through
 * the breaches without end. getItem reads the title, domain, date, impacted-data and description
 * lists at the same index, so those lists must be equally long.
 */
package trackoff.privacy.application.theftdetection.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import trackoff.privacy.application.theftdetection.fragments.BreachesFragment;
import trackoff.privacy.application.theftdetection.utilities.BreachedAccount;

public class BreachesAdapter extends FragmentStatePagerAdapter
{
    private Context context;

    BreachedAccount breachedAccount;

    /**
     * @param breachedAccount: The account we check.
     */

    public BreachesAdapter(FragmentManager fm, Context context, BreachedAccount breachedAccount)
    {
        super(fm);
        this.context = context;
        this.breachedAccount = breachedAccount;
    }

    @Override
    public Fragment getItem(int position)
    {
        // Wraps the position onto the breach lists, so at least one title is needed. For example,
        // 3 breaches and position 7 give 7 % 3 = 1, the second breach.
        position = position % breachedAccount.getTitles().size();

        BreachesFragment fragment = new BreachesFragment();
        fragment.setScreen(breachedAccount.getTitles().get(position),
                breachedAccount.getDomains().get(position),
                breachedAccount.getBreachDates().get(position),
                breachedAccount.getDataImpacted().get(position),
                breachedAccount.getDescriptions().get(position));

        return fragment;
    }

    @Override
    public int getCount()
    {
        // The huge page count lets swiping go on and on, since getItem wraps each position.
        return Integer.MAX_VALUE;
    }

    @Override
    public int getItemPosition(Object object){
        // POSITION_NONE makes the pager rebuild its pages whenever the data set changes.
        return POSITION_NONE;
    }
}
