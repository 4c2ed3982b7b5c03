/*
 * Plain holder for a deal's postal address and coordinates, linked by uberdeal_id.
 */
package com.velratra.android.models.dealbox;

public class UberDealAddress {
    String id;
    String address1;
    String address2;
    String city;
    String state;
    String country;
    String postal_code;
    Double lat;
    Double lng;
    String uberdeal_id;
}
