/*
 * Holds one account name and its breaches as five lists, where index i of each list belongs to the
 * same breach. The JSON constructor fills them from an array of breach objects; the name-only
 * constructor leaves the lists null. It is Serializable so a fragment can put it in its saved
 * state.
 */
package trackoff.privacy.application.theftdetection.utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreachedAccount implements Serializable {

    private String accountName;

    private List<String> titles;

    private List<String> domains;

    private List<String> breachDates;

    private List<String> dataImpacted;

    private List<String> descriptions;

    public BreachedAccount(String accountName) {
        this.accountName = accountName;
    }

    /**
     * The lists are created before the null check, so a null array gives an account with five
     * empty lists.
     */
    public BreachedAccount(JSONArray breaches, String accountName) {
        this.accountName = accountName;

        titles = new ArrayList<>();
        domains = new ArrayList<>();
        breachDates = new ArrayList<>();
        dataImpacted =  new ArrayList<>();
        descriptions =  new ArrayList<>();

        if (breaches == null) {
            return;
        }

        for (int i = 0; i < breaches.length(); i++) {
            try {
                JSONObject breach = breaches.getJSONObject(i);

                // Every field is read before any list grows, so a breach that throws adds to none.
                String title = breach.getString("Title");
                String domain = breach.getString("Domain");

                String breachDate = breach.getString("BreachDate");

                String description = breach.getString("Description");

                JSONArray breachData = breach.getJSONArray("DataClasses");

                StringBuilder data = new StringBuilder();
                // Joins the data classes with ", " and none after the last, e.g. ["Email
                // addresses", "Passwords"] gives "Email addresses, Passwords"; an empty array
                // gives "".
                for (int j = 0; j < breachData.length(); j++) {
                    if ((j+1) == breachData.length()) {
                        data.append(breachData.getString(j));
                        continue;
                    }
                    data.append(breachData.getString(j) + ", ");
                }

                titles.add(title);
                domains.add(domain);
                breachDates.add(breachDate);
                descriptions.add(description);
                dataImpacted.add(data.toString());

            } catch (JSONException e) {
                e.printStackTrace();
                // Stops at the first malformed breach; breaches read before it are kept and the
                // lists stay the same length.
                break;
            }
        }
    }

    /**
     * Each getter returns the list itself, not a copy.
     */
    public List<String> getTitles() { return titles; }

    public List<String> getDomains() { return domains; }

    public List<String> getBreachDates() { return breachDates; }

    public List<String> getDataImpacted() { return dataImpacted; }

    public List<String> getDescriptions() { return descriptions; }

    public String getAccountName() { return accountName; }

}
