/*
 * Holds one charity partner read from a JSON object and exposes its profile image through
 * UberGivingIconize. The constructor copies each named key into a field, and getImageHash and
 * getIconUrl both derive from profileImageUrl.
 */
package com.velratra.android.models.ubergiving;

import com.solronex.helper.util.SimpleMD5;

import org.json.JSONException;
import org.json.JSONObject;

public class Charity implements UberGivingIconize {
    public int id;
    /**
     * Package-private, so only classes in this package can reach it.
     */
    int partnerType;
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

    public Charity(JSONObject charity) {
        // Keys are read in order and each is required; the first missing key ends parsing, leaves
        // the later fields null or 0, and its error is only printed.
        try {
            this.id = charity.getInt("id");
            this.partnerType = charity.getInt("partnerType");
            this.name = charity.getString("name");
            this.email = charity.getString("email");
            this.url = charity.getString("url");
            this.profileImageUrl = charity.getString("profileImageUrl");
            this.contact = charity.getString("contact");
            this.phone = charity.getString("phone");
            this.mission = charity.getString("mission");
            this.shortDescription = charity.getString("shortDescription");
            this.twitterHandle = charity.getString("twitterHandle");
            this.address1 = charity.getString("address1");
            this.address2 = charity.getString("address2");
            this.city = charity.getString("city");
            this.state = charity.getString("state");
            this.zipcode = charity.getString("zipcode");
            this.promotedBrand = charity.getString("promotedBrand");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getImageHash() {
        // Concatenating with "" turns a null URL into the text "null" before hashing, and the
        // "charity_" prefix keeps these keys apart from the "sponsor_" and "user_" ones.
        return "charity_" + SimpleMD5.MD5("" + this.profileImageUrl).toLowerCase();
    }

    @Override
    public String getIconUrl() {
        return profileImageUrl;
    }

    @Override
    public String toString() {
        return id + " name: " + name + " email: " + email + "  twitterHandle: " + twitterHandle + " promotedBrand: " + promotedBrand;
    }

}
