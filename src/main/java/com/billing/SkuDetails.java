package com.billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    String itemType;
    String json;
    String price;
    String productId;
    String title;
    String type;
    String description;

    /**
     * Constructor. Takes the product type and the json from the market
     *
     * @param itemType type of the product
     * @param jsonSkuDetails json of the product
     * @throws JSONException
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    @Override
    public final String toString() {
        return "SkuDetails:" + json;
    }
}
