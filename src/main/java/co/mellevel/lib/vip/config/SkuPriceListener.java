/*
 * Handles a SKU details result: caches it through BillingPrefs and saves display prices in
 * VipPreferences. The month price is saved as given, year and six-month prices as per-month
 * amounts, and any other sku under its own id. The refresh time is stored on every successful
 * response. The callback gets year, month and currency, each null if its sku was absent.
 */
package co.mellevel.lib.vip.config;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.vip.billing.BillingPrefs;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;
import java.util.Locale;

public class SkuPriceListener implements SkuDetailsResponseListener {
    private Context appContext;
    private PricesCallback callback;

    public interface PricesCallback {
        void onPricesReady(final String yearPrice, final String monthPrice, final String currency);
    }

    public SkuPriceListener(Context context, PricesCallback callback) {
        this.appContext = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * Divides micro-units by 1,000,000 and then by the month count, using US locale for a dot
     * separator. Example: "$24.00" at 24,000,000 micros over 12 gives "$2.00".
     */
    private String formatPrice(SkuDetails detail, int monthForYear) {
        if (TextUtils.isEmpty(detail.getPrice())) {
            return "";
        } else {
            String currency = getCurrencyPrefix(detail);
            float price = (detail.getPriceAmountMicros() / 1000000F) / monthForYear;
            return currency + String.format(Locale.US, "%.2f", price);
        }
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        // A non-zero code returns before caching, so earlier prices and the earlier refresh time
        // stay in place.
        if (responseCode != 0) {
            return;
        }
        BillingPrefs.cacheSkuPrices(appContext, skuDetailsList);

        String currency = null;
        String monthPrice = null;
        String yearPrice = null;
        VipPreferences prefs = VipPreferences.getInstance(appContext);
        prefs.setRefreshSkuPricesTime(System.currentTimeMillis());
        for (SkuDetails detail : skuDetailsList) {
            // Either month sku id fills the month slot; if both are listed, the later one wins.
            if (TextUtils.equals(detail.getSku(), "vpn_sub_month1")
                    || TextUtils.equals(detail.getSku(), "vip_1_month")) {
                monthPrice = detail.getPrice();
                currency = getCurrencyPrefix(detail);
                prefs.setSubMonthPrice(monthPrice);

                prefs.setSubCurrency(currency);
            } else if (TextUtils.equals(detail.getSku(), "vpn_sub_year1")
                    || TextUtils.equals(detail.getSku(), "vip_12_months")) {
                // The year price is saved only if formatting produced text; an empty price keeps
                // the stored one.
                yearPrice = formatPrice(detail, 12);
                if (!TextUtils.isEmpty(yearPrice)) {
                    prefs.setSubYearPrice(yearPrice);
                }
            } else if (TextUtils.equals(detail.getSku(), "sub_6month")) {
                String price = formatPrice(detail, 6);
                if (!TextUtils.isEmpty(price)) {
                    prefs.setSub6MonthPrice(price);
                }
            } else {
                // Any other sku is saved under its own id with the raw price string.
                prefs.putString2(detail.getSku(), detail.getPrice());
            }
        }

        if (callback != null) {
            callback.onPricesReady(yearPrice, monthPrice, currency);
        }
    }


    /**
     * Returns the text before the first digit: "US$4.99" gives "US$", while "4,99 €" gives an
     * empty prefix. A price with no digits falls back to the currency code, and an empty price to
     * "US$".
     */
    private String getCurrencyPrefix(SkuDetails details) {
        String price = details.getPrice();
        if (TextUtils.isEmpty(price)) {
            return "US$";
        }
        int i = 0;
        while (i < price.length()) {
            if (Character.isDigit(price.charAt(i))) {
                break;
            }
            i++;
        }

        return i == price.length() ? details.getPriceCurrencyCode() : price.substring(0, i);
    }
}
