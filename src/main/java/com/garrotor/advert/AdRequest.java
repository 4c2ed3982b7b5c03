package com.garrotor.advert;

import java.util.HashMap;
import java.util.Map;

/**
 * Targeting parameters sent with an ad request.
 */
public class AdRequest {
    private final Map<String, String> parameters = new HashMap<>();

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
