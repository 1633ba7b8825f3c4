// A plain stand-in for the Google Analytics v2 Transaction and its builders: accepts the values, sends nothing.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
    private final List<Item> mItems = new ArrayList<Item>();

    public void addItem(Item item) {
        mItems.add(item);
    }

    public static class Builder {

        public Builder(String transactionId, long totalCostInMicros) {
        }

        public Builder setCurrencyCode(String currencyCode) {
            return this;
        }

        /**
         * Both builders drop every argument; the real ones keep them in what they build.
         */
        public Transaction build() {
            return new Transaction();
        }
    }

    public static class Item {

        public static class Builder {

            public Builder(String sku, String name, long priceInMicros, long quantity) {
            }

            public Item build() {
                return new Item();
            }
        }
    }
}
