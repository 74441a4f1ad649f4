package weldelia.marungbaehr.de.weldelia.utils;

/**
 * Stand-in, part of the billing stand-in in stubs/billing (see IabHelper): one purchase, the
 * product id (SKU) and the token that proves it to the data server.
 */
public class Purchase {
    private final String mSku;
    private final String mToken;

    public Purchase(String sku, String token) {
        mSku = sku;
        mToken = token;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
