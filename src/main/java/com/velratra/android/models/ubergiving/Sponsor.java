/*
 * Parses a campaign sponsor entry whose partner details sit in a nested "sponsor" object, and
 * exposes its image through UberGivingIconize. getList turns a JSON array into Sponsor objects,
 * and LoyaltyCampaign feeds it from its "loyaltyCampaignSponsors" array.
 */
package com.velratra.android.models.ubergiving;

import com.solronex.helper.util.SimpleMD5;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sponsor  implements UberGivingIconize {
    /**
     * The outer entry's id, distinct from sponsor_id, which comes from the nested object.
     */
    int id;
    int partnerType;
    int sponsor_id;
    public String name;
    public String email;
    public String url;
    public String profileImageUrl;
    public String contact;
    public String phone;
    public String mission;
    public String shortDescription;
    public String twitterHandle;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String zipcode;
    public String promotedBrand;

    public Sponsor(JSONObject jsonObject) {
        // The outer "id" is read before the nested object, so it is kept even when "sponsor" is
        // absent; any missing key stops parsing there and is only printed.
        try {
            this.id = jsonObject.getInt("id");

            JSONObject sponsor = jsonObject.getJSONObject("sponsor");
            this.partnerType = sponsor.getInt("partnerType");
            this.sponsor_id = sponsor.getInt("id");
            this.name = sponsor.getString("name");
            this.email = sponsor.getString("email");
            this.url = sponsor.getString("url");
            this.profileImageUrl = sponsor.getString("profileImageUrl");
            this.contact = sponsor.getString("contact");
            this.phone = sponsor.getString("phone");
            this.mission = sponsor.getString("mission");
            this.shortDescription = sponsor.getString("shortDescription");
            this.twitterHandle = sponsor.getString("twitterHandle");
            this.address1 = sponsor.getString("address1");
            this.address2 = sponsor.getString("address2");
            this.city = sponsor.getString("city");
            this.state = sponsor.getString("state");
            this.zipcode = sponsor.getString("zipcode");
            this.promotedBrand = sponsor.getString("promotedBrand");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Sponsor> getList(JSONArray loyaltyCampaignSponsors) {
        ArrayList<Sponsor> result = new ArrayList<Sponsor>();
        for (int i=0; i < loyaltyCampaignSponsors.length(); i++) {
            // Unlike LoyaltyCampaign.getList, this catches a non-object element and skips it, so
            // the returned list may be shorter than the array.
            try {
                result.add(new Sponsor(loyaltyCampaignSponsors.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public String getImageHash() {
        // A null profileImageUrl is hashed as the text "null", so every sponsor without an image
        // gets the same key.
        return "sponsor_" + SimpleMD5.MD5("" + this.profileImageUrl).toLowerCase();
    }

    @Override
    public String getIconUrl() {
        return profileImageUrl;
    }
}
