/*
 * Parses a loyalty campaign from JSON, nesting a Charity and its Sponsor list and converting the
 * start and end strings to Date. getList maps a JSON array onto campaigns one element at a time.
 */
package com.velratra.android.models.ubergiving;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyCampaign {
    private final String TAG = "models::ubergiving::LoyaltyCampaign";
    public int id;
    public Charity charity;
    public ArrayList<Sponsor> loyaltyCampaignSponsors;
    Date startDate;
    Date endDate;
    double totalDonation;

    /**
     * Parse errors are only printed, so the first failing step leaves its own field and each later
     * field at null or 0.
     */
    public LoyaltyCampaign(JSONObject loyaltyCampaign) {
        try {
            this.id = loyaltyCampaign.getInt("id");
            this.charity = new Charity(loyaltyCampaign.getJSONObject("charity"));
            this.loyaltyCampaignSponsors = Sponsor.getList(loyaltyCampaign.getJSONArray("loyaltyCampaignSponsors"));
            // An unparseable date string makes Date.parse throw IllegalArgumentException, which
            // is caught below.
            this.startDate = new Date(Date.parse(loyaltyCampaign.getString("startDate")));
            this.endDate = new Date(Date.parse(loyaltyCampaign.getString("endDate")));
            this.totalDonation = loyaltyCampaign.getDouble("totalDonation");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<LoyaltyCampaign> getList(JSONArray loyaltyCampaigns) throws JSONException {
        ArrayList<LoyaltyCampaign> result = new ArrayList<LoyaltyCampaign>();

        // The constructor swallows element-level failures, but a non-object element makes
        // getJSONObject throw out of this method, and the partial list is discarded.
        for(int i=0; i < loyaltyCampaigns.length(); i++) {
            result.add(new LoyaltyCampaign(loyaltyCampaigns.getJSONObject(i)));
        }

        return result;
    }

    @Override
    public String toString() {
        return id + " from: " + startDate + " endDate: " + endDate + "  totalDonation: " + totalDonation + " charity: " + charity.toString();
    }

}
